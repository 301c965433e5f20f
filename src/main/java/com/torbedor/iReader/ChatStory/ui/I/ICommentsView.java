/*
 * Callbacks a comments screen implements for loading and paging comments, expanding replies,
 * adding comments and replies, and deleting. Each result arrives as a dedicated success or error
 * method, and the position-based ones carry the list position the change refers to.
 */
package com.torbedor.iReader.ChatStory.ui.I;

import com.torbedor.iReader.ChatStory.bean.CommentBean;
import com.torbedor.iReader.ChatStory.bean.CommentMoreReplyBean;
import com.torbedor.iReader.ChatStory.bean.CommentReplyBean;
import com.torbedor.iReader.ChatStory.bean.CommentTypeBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 评论页面, CommentsPresenter 的回调
 */
public interface ICommentsView {

    // list 为空: 首次加载失败
    void showComments(boolean canLoadMore, boolean isAppend, ArrayList<CommentTypeBean> list);

    void showCommentCount(int count);

    /**
     * The page number that failed is passed, so the view can offer a retry for that page.
     */
    void showNetErrorPage(int page);

    void hideNetErrorPage();

    // commentPos: "更多回复"行之前的位置; 失败时 bean 和 replies 为空
    void showMoreReply(int commentPos, CommentMoreReplyBean moreReplyBean, List<CommentTypeBean> replies);

    void showMoreReplyError(int commentPos);

    void showAddComment(CommentBean bean);

    void showAddCommentReply(CommentReplyBean bean, int parentPosition);

    /**
     * Success and error both carry the comment id and its position, so the view can find the same
     * row in either case.
     */
    void showDeleteCommentSuccess(String commentId, int position);

    void showDeleteCommentError(String commentId, int position);
}
