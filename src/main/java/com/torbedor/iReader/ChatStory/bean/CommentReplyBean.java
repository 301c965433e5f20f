/*
 * One reply under a comment, built from a JSON object by parse; the deleted check shares
 * CommentBean's status constant.
 */
package com.torbedor.iReader.ChatStory.bean;

import org.json.JSONObject;

/**
 * 评论下的一条回复
 */
public class CommentReplyBean {
    public String id;
    public String createTime;
    public String userName;
    public String nickName;
    public String content;
    public String parentId;          // 直接回复的对象(评论或回复)
    public String parentCommentId;   // 根评论
    public String repliedNickName;
    public String repliedUserName;
    public boolean mIsAuthor;
    public String mAuthor;
    public String status;

    public static CommentReplyBean parse(JSONObject json) {
        CommentReplyBean bean = new CommentReplyBean();
        // optString gives an empty string for a missing key, so none of the parsed text fields are
        // left null.
        bean.id = json.optString("id");
        bean.content = json.optString("content");
        bean.createTime = json.optString("create_time");
        bean.status = json.optString("status");
        bean.userName = json.optString("user_name");
        bean.nickName = json.optString("user_nick");
        bean.parentId = json.optString("parent_id");
        bean.repliedUserName = json.optString("replied_user_name");
        bean.repliedNickName = json.optString("replied_user_nick");
        // parentCommentId, mIsAuthor and mAuthor are not read from JSON and keep their defaults
        // until a caller sets them.
        return bean;
    }

    public boolean isDeleted() {
        return CommentBean.STATUS_DELETED.equals(status);
    }
}
