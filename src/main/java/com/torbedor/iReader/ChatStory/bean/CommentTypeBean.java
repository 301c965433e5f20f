/*
 * One row of the comment list, tagged by mType, with the matching payload field filled. The typed
 * create overloads all go through create(int), so a comment, reply or more-replies row always gets
 * the type that matches its payload. Header rows are made with create(int) alone and carry no
 * payload.
 */
package com.torbedor.iReader.ChatStory.bean;

/**
 * 评论列表的一行
 */
public class CommentTypeBean {
    public static final int TYPE_COMMENT = 0;
    public static final int TYPE_REPLY = 1;
    public static final int TYPE_MORE_REPLY = 2;
    public static final int TYPE_HOT_HEADER = 3;
    public static final int TYPE_ALL_HEADER = 4; // 5: 加载中的尾部

    public static final int LOADING_FINISH = 2; // mLoadingStatus: 没有更多, 其他值为加载中

    public int mType;
    public int mLoadingStatus;
    public CommentBean mCommentBean;
    public CommentReplyBean mCommentReplyBean;
    public CommentMoreReplyBean mCommentMoreReplyBean;

    /**
     * Base factory: only mType is set, and every payload field stays null.
     */
    public static CommentTypeBean create(int type) {
        CommentTypeBean bean = new CommentTypeBean();
        bean.mType = type;
        return bean;
    }

    public static CommentTypeBean create(CommentBean commentBean) {
        CommentTypeBean bean = create(TYPE_COMMENT);
        bean.mCommentBean = commentBean;
        return bean;
    }

    public static CommentTypeBean create(CommentReplyBean replyBean) {
        CommentTypeBean bean = create(TYPE_REPLY);
        bean.mCommentReplyBean = replyBean;
        return bean;
    }

    public static CommentTypeBean create(CommentMoreReplyBean moreReplyBean) {
        CommentTypeBean bean = create(TYPE_MORE_REPLY);
        bean.mCommentMoreReplyBean = moreReplyBean;
        return bean;
    }
}
