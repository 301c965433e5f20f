/*
 * Paging state that a "more replies" row keeps between requests for the replies of one root
 * comment.
 */
package com.torbedor.iReader.ChatStory.bean;

/**
 * "更多回复"行
 */
public class CommentMoreReplyBean {
    public int page;          // 下一次请求的页
    public int pageCount = -1; // 未知
    public int pageSize;
    public String parentId;   // 根评论
    public boolean isLoadingMore;

    public void resetMoreReply() {
        // The next request asks for page 2 again, and the row can start a new load.
        page = 2;
        isLoadingMore = false;
    }
}
