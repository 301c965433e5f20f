/*
 * One comment as the UI reads it, with a display-time helper and a deleted check whose
 * STATUS_DELETED constant replies share.
 */
package com.torbedor.iReader.ChatStory.bean;

/**
 * 一条评论
 */
public class CommentBean {
    public static final String STATUS_DELETED = "deleted";

    public String mId;
    public String mContent;
    public int mAgree;
    public int mReplyAll;
    public int mVote;
    public int mReply;
    public String mCreateTime;
    public String mStatus;
    public String mUserNick;
    public String mUserAvatar;
    public String mUserName;
    public boolean mIsAuthor;
    public boolean mIsVip;
    public boolean mIsCanAgree = true; // 服务器不返回是否已赞

    /**
     * "yyyy-MM-dd HH:mm:ss" 显示到分钟
     */
    public String getShowTime() {
        // A null time shows as an empty string rather than failing.
        if (mCreateTime == null) {
            return "";
        }
        // The 19-character "yyyy-MM-dd HH:mm:ss" keeps its first 16 characters, dropping ":ss";
        // strings of 16 characters or fewer are returned as they are.
        return mCreateTime.length() > 16 ? mCreateTime.substring(0, 16) : mCreateTime;
    }

    public boolean isDeleted() {
        // Calling equals on the constant makes a null status count as not deleted.
        return STATUS_DELETED.equals(mStatus);
    }
}
