/*
 * Presenter behind a comment list for one topic: it loads pages of comments from the comment
 * service, puts a block of hot comments in front of the first page, and posts likes, deletions,
 * new comments and replies, handing each result to the ICommentsView. The paging state (mPage,
 * mIsCanLoad, mIsLoading) is shared by loadAllCommentData, loadCommentsData and
 * handleCommentResult. checkNetworkBeforeLoad marks a load as running, handleCommentResult
 * advances the page after a non-empty result, and page_count decides whether more pages exist. Hot
 * comments parsed by handleFirstLoad stay in mHotCommentTypeBeanList until the page-1 result
 * places them in front of the list and then clears it. A non-empty channel is added to every
 * request and changes some analytics labels.
 */
package com.torbedor.iReader.ChatStory.presenter;

import android.text.TextUtils;
import android.view.View;

import com.vellelor.iReader.ChatStory.R;
import com.torbedor.iReader.ChatStory.bean.CommentBean;
import com.torbedor.iReader.ChatStory.bean.CommentMoreReplyBean;
import com.torbedor.iReader.ChatStory.bean.CommentReplyBean;
import com.torbedor.iReader.ChatStory.bean.CommentTypeBean;
import com.torbedor.iReader.ChatStory.fragment.ChatStoryFragmentBase;
import com.torbedor.iReader.ChatStory.ui.BookDetailCommentOnWindow;
import com.torbedor.iReader.ChatStory.ui.I.ICommentsView;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.httpCache.OnHttpsEventCacheListener;
import com.torbedor.iReader.tools.RequestUtil;
import com.torbedor.iReader.tools.SimpleMsgDialogUtil;
import com.torbedor.iReader.ui.extension.view.listener.Listener_CompoundChange;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.net.OnHttpsEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentsPresenter extends ChatFragmentPresenterBase {
    /**
     * 根据评论数据时间降序
     */
    public static final int ORDER_BY_TIME = 1;
    /**
     * 根据评论热点降序
     */
    public static final int ORDER_BY_HOT = 2;
    /**
     * 按作者排序
     */
    public static final int ORDER_BY_AUTHOR = 3;
    /**
     * 默认每页回复评论的数量
     */
    public static final int DEFAULT_REPLY_PAGE_SIZE = 5;

    /**
     * 默认热门评论占一页
     */
    private static final int HOT_PAGE_SIZE = 10;

    /**
     * 写评论和写回复窗口的id
     */
    public static final int WINDOW_COMMENT = 900000012;
    public static final int WINDOW_REPLY = 900000014;

    /**
     * Cleared in destroyUI. Most network callbacks check isViewAttached before they call it.
     */
    private ICommentsView mICommentsView;
    /**
     * Holds the hot block, with its header, from the time handleFirstLoad parses it until
     * handleCommentResult merges it into page 1. It is null again after the merge.
     */
    private ArrayList<CommentTypeBean> mHotCommentTypeBeanList;
    /**
     * Set by checkNetworkBeforeLoad and cleared when a page result or an error is handled. While
     * it is true, listScrollLoadCommentsData does not start another load.
     */
    private boolean mIsLoading = false;
    /**
     * Becomes false when page_count is not greater than mPage or when a page comes back empty.
     * Only resetLoadComment sets it back to true.
     */
    private boolean mIsCanLoad = true;
    /**
     * The next page to request, counted from 1. It moves forward only after a page that held at
     * least one entry.
     */
    private int mPage = 1;

    private String mTopicId;

    /**
     * Used only by loadCommentsData. The first load requests HOT_PAGE_SIZE instead.
     */
    private int mSize = 10;
    /**
     * Caps how many replies parseCommentJson puts inline under each comment.
     */
    private int mReplyPageSize = DEFAULT_REPLY_PAGE_SIZE;
    /**
     * Read only when mOrder is ORDER_BY_AUTHOR. If it is empty, the author order sends the same
     * request as the time order.
     */
    private String mAuthorUserName;

    /**
     * ORDER_BY_TIME adds no order parameter, so the request uses whatever order the server applies
     * by default.
     */
    private int mOrder = CommentsPresenter.ORDER_BY_TIME;
    /**
     * The draft is shared by the comment window and the reply window, so text saved in one appears
     * in the other.
     */
    private String mPreEditContent; // 需要单独保存一下输入框正在编辑的内容，在显示评论窗口和回复窗口的时候需要预添加上去。
    /**
     * When it is non-empty, it is sent as the channel parameter with every request and selects the
     * homecomment analytics labels.
     */
    private String mChannel;


    public CommentsPresenter(ICommentsView commentsView, String topicId) {
        // The view is cast to ChatStoryFragmentBase, so any ICommentsView passed here must also be
        // that fragment type, or the constructor throws a ClassCastException.
        super((ChatStoryFragmentBase) commentsView);
        this.mICommentsView = commentsView;
        this.mTopicId = topicId;
    }

    public void setChannel(String channel) {
        this.mChannel = channel;
    }

    /**
     * Takes effect from the next paged request onward. It does not reset mPage.
     */
    public void setLoadCommentPageSize(int size) {
        this.mSize = size;
    }

    /**
     * Does not reset paging. resetLoadComment does that separately.
     */
    public void setOrder(int order) {
        this.mOrder = order;
    }

    public int getOrder() {
        return mOrder;
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public void setReplyPageSize(int pageSize) {
        this.mReplyPageSize = pageSize;
    }

    public void setAuthorUserName(String authorUserName) {
        this.mAuthorUserName = authorUserName;
    }

    public void listScrollLoadCommentsData(int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // Loads once the last visible row reaches the end of the list. For example, first 15 plus
        // visible 5 is 20, which is at least a total of 20, so it loads. The two flags keep it to
        // one request at a time and stop it after the last page.
        if (firstVisibleItem + visibleItemCount >= totalItemCount
                && mIsCanLoad && !mIsLoading) {
            loadCommentsData();
        }
    }

    /**
     * 丢弃之前有关分页加载的相关变量。
     * 因为重新开始动态评论刷新操作。
     */
    public void resetLoadComment() {
        // Only the paging flags are reset. mHotCommentTypeBeanList and mOrder are left as they
        // are.
        mPage = 1;
        mIsCanLoad = true;
    }

    /**
     * 点赞功能
     *
     * @param commentId 目标评论的id
     */
    public void thumbsUp(final String commentId) {
        // The same id is sent as both comment_id and root_comment_id.
        Map<String, String> params = new HashMap<>();
        params.put("comment_id", commentId);
        params.put("topic_id", mTopicId);
        if (!TextUtils.isEmpty(mChannel)) {
            params.put("channel", mChannel);
        }
        params.put("root_comment_id", commentId);
        // The listener ignores every event, so neither success nor failure of the like reaches the
        // view.
        RequestUtil.onPostData(
                "https://api.store.example/store/comment/like", params, new OnHttpsEventListener() {

                    @Override
                    public void onHttpEvent(int eventType, Object data) {
                    }
                });

        BEvent.gaEvent("ChatStory", "comment_like", mTopicId, null);
    }

    /**
     * 删除评论功能
     *
     * @param commentId 目标评论的id
     * @param position  目标评论所在列表的位置
     */
    public void deleteComment(final String commentId, final int position) {
        // Only shows a confirmation dialog. The request is sent from the dialog callback.
        SimpleMsgDialogUtil.showMsgSelectDialog(APP.getCurrActivity(),
                APP.getString(R.string.local_item_delete),
                APP.getString(R.string.comment_confirm_delete_tip), R.array.alert_btn_d,
                new Listener_CompoundChange() {

                    @Override
                    public void onCompoundChangeListener(View v, CharSequence id, int itemPosition,
                            Object obj) {
                        // Deletes only when the dialog passes back a Boolean true. Any other
                        // object, or false, does nothing.
                        if (obj instanceof Boolean) {
                            boolean confirm = (boolean) obj;
                            if (confirm) {
                                requestDeleteComment(commentId, position);
                            }
                        }

                    }
                });

        // Logged when the dialog opens, before the user confirms or cancels.
        BEvent.gaEvent("ChatStory", "comment_delete", mTopicId, null);
    }

    /**
     * 请求删除评论的网络请求
     *
     * @param commentId 目标评论的id
     * @param position  目标评论所在列表的位置
     */
    private void requestDeleteComment(final String commentId, final int position) {
        Map<String, String> params = new HashMap<>();
        params.put("comment_id", commentId);
        params.put("topic_id", mTopicId);
        if (!TextUtils.isEmpty(mChannel)) {
            params.put("channel", mChannel);
        }
        APP.showProgressDialog(APP.getString(R.string.comment_deleting_progress));
        RequestUtil.onPostData(
                "https://api.store.example/store/comment/delete", params, new OnHttpsEventListener() {

                    @Override
                    public void onHttpEvent(int eventType, Object data) {
                        // Event type 0 reports an error to the view. Event type 5 carries the
                        // response text. Any other event type is ignored.
                        switch (eventType) {
                            case 0:
                                if (isViewAttached()) {
                                    mICommentsView.showDeleteCommentError(commentId, position);
                                }
                                break;
                            case 5:
                                if (isViewAttached()) {
                                    String result = (String) data;
                                    try {
                                        JSONObject json = new JSONObject(result);
                                        int code = json.optInt("code");
                                        // Only code 0 counts as success. A non-zero code, or text
                                        // that cannot be parsed, falls through to
                                        // showDeleteCommentError.
                                        if (code == 0) {
                                            mICommentsView.showDeleteCommentSuccess(commentId,
                                                    position);
                                            // Leaves the switch, so the error call below is
                                            // skipped after a success.
                                            break;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    mICommentsView.showDeleteCommentError(commentId,
                                            position);
                                }

                                break;

                            default:
                                break;
                        }
                    }
                });

        // The analytics label depends on whether a channel is set.
        if (!TextUtils.isEmpty(mChannel)) {
            BEvent.gaEvent("NativeStoreActivity", "homecomment",
                    "homecomment_delete_" + mTopicId, null);
        } else {
            BEvent.gaEvent("NativeStoreActivity", "bookdetail_del_comment",
                    "bookdetail_del_comment_" + mTopicId, null);
        }
    }

    /**
     * 首次加载全部评论的数据
     */
    public void loadAllCommentData() {
        // First load. One request returns both hot_comments and all_comments in its body.
        if (!checkNetworkBeforeLoad()) {
            return;
        }
        // The page is fixed at 1 and mPage is not read here. handleCommentResult still uses mPage
        // to decide whether to merge the hot block (only on page 1) and whether more pages exist.
        String requestUrl = "https://api.store.example/store/comment/list/withhot" + "?need_reply=1&type=hot"
                + "&topic_id=" + mTopicId + "&page=" + 1 + "&size=" + HOT_PAGE_SIZE;
        if (!TextUtils.isEmpty(mChannel)) {
            requestUrl += "&channel=" + mChannel;
        }

        RequestUtil.onGetData(false, requestUrl, new OnHttpsEventCacheListener() {
            @Override
            public void onHttpEvent(boolean fromCache, int eventType, Object data) {
                switch (eventType) {
                    case 0:
                        if (isViewAttached()) {
                            mIsLoading = false;
                            // On a network error, the view gets an empty list with loading more
                            // turned off.
                            mICommentsView.showComments(false, false,
                                    null);
                        }
                        break;
                    case 5:
                        if (isViewAttached()) {
                            String result = (String) data;
                            handleFirstLoad(result);
                        }
                        break;

                    default:
                        break;
                }

            }
        });
    }

    /**
     * Parses hot_comments into the hot list and puts a hot header in front if it is not empty. It
     * then passes all_comments on with isTryReadHotData true, so handleCommentResult treats the
     * text as the all-comments object itself and not as a wrapped response.
     */
    private void handleFirstLoad(String result) {
        try {
            JSONObject json = new JSONObject(result);
            JSONObject bodyJSONObject = json.optJSONObject("body");
            if (bodyJSONObject != null) {
                // getJSONObject throws if the key is missing, and the catch below then gives the
                // same empty result as a missing body.
                JSONObject hotJSONObject = bodyJSONObject.getJSONObject("hot_comments");
                mHotCommentTypeBeanList = parseCommentJson(hotJSONObject);
                if (mHotCommentTypeBeanList != null && mHotCommentTypeBeanList.size() != 0) {
                    mHotCommentTypeBeanList.add(0, CommentTypeBean.create(CommentTypeBean.TYPE_HOT_HEADER));
                }
                JSONObject allCommentJsonObject = bodyJSONObject.getJSONObject("all_comments");
                handleCommentResult(true, allCommentJsonObject.toString());
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when there is no body or when parsing fails.
        mIsLoading = false;
        mICommentsView.showComments(false, false, null);
    }

    /**
     * 加载评论的数据，分页
     */
    public void loadCommentsData() {
        if (!checkNetworkBeforeLoad()) {
            return;
        }
        // Uses mPage and mSize, so each successful non-empty page moves the next request forward.
        // For example, after pages 1 and 2 it requests page 3.
        String requestUrl = "https://api.store.example/store/comment/list/withhot" + "?need_reply=1" + "&topic_id=" + mTopicId + "&page=" + mPage + "&size=" + mSize;
        // Only the hot order and the author filter add parameters. ORDER_BY_TIME and an author
        // order with no name send the plain request.
        if (mOrder == ORDER_BY_HOT) {
            requestUrl += "&order=hot";
        } else if (mOrder == ORDER_BY_AUTHOR && !TextUtils.isEmpty(mAuthorUserName)) {
            requestUrl += "&user_names=" + mAuthorUserName;
        }
        if (!TextUtils.isEmpty(mChannel)) {
            requestUrl += "&channel=" + mChannel;
        }
        RequestUtil.onGetData(false, requestUrl, new OnHttpsEventCacheListener() {
            @Override
            public void onHttpEvent(boolean fromCache, int eventType, Object data) {
                switch (eventType) {
                    case 0:
                        if (isViewAttached()) {
                            mIsLoading = false;
                            // Passes the failed page number, so the view can tell a first-page
                            // failure from a failure while loading more.
                            mICommentsView.showNetErrorPage(mPage);
                        }
                        break;
                    case 5:
                        // A response with no data is skipped without clearing mIsLoading.
                        if (!isViewAttached() || data == null) {
                            break;
                        }
                        String result = (String) data;
                        handleCommentResult(false, result);
                        break;

                    default:
                        break;
                }
            }
        });
    }

    /**
     * 加载更多回复的评论的数据
     *
     * @param commentId  目标评论id
     * @param page       当前页数
     * @param pageSize   分页的每页大小
     * @param commentPos 当前评论在列表中的位置
     */
    public void loadMoreReplyComment(final String commentId, int page, int pageSize,
            final int commentPos) {
        // Reply paging is separate from comment paging, so mPage and mIsLoading are not touched.
        // parseCommentJson starts the reply paging at page 2, and handleMoreReplyResult returns
        // the next page to use.
        String requestUrl = "https://api.store.example/store/comment/info"
                + "?need_reply=1&comment_id=" + commentId + "&page=" + page + "&size=" + pageSize;
        if (!TextUtils.isEmpty(mChannel)) {
            requestUrl += "&channel=" + mChannel;
        }
        RequestUtil.onGetData(false, requestUrl, new OnHttpsEventCacheListener() {

            @Override
            public void onHttpEvent(boolean fromCache, int eventType, Object data) {
                switch (eventType) {
                    case 0:
                        if (isViewAttached()) {
                            mICommentsView.showMoreReplyError(commentPos);
                        }
                        break;
                    case 5:
                        if (isViewAttached()) {
                            String result = (String) data;
                            handleMoreReplyResult(commentId, commentPos, result);
                        }
                        break;

                    default:
                        break;
                }
            }
        });

        BEvent.gaEvent("ChatStory", "comment_more", mTopicId, null);
    }

    /**
     * 打开写评论的编辑框
     */
    public void toWriteComment() {
        // The WindowControl is created lazily on the view. The reply window and both send-result
        // handlers use the same one.
        if (getView().mControl == null) {
            getView().mControl = new WindowControl(getActivity());
        }
        BookDetailCommentOnWindow commentOnWindow = new BookDetailCommentOnWindow(getContext());
        // With a channel set, the window is switched to comment type 3. Otherwise it keeps its
        // default type.
        if (!TextUtils.isEmpty(mChannel)) {
            commentOnWindow.setCommentType(3);
        }
        commentOnWindow.setSendCommentListener(new BookDetailCommentOnWindow.SendCommentListener() {
            @Override
            public void sendComment(String commentContent, int vote) {
                // Sending only starts the request. The window stays open until
                // handleWriteCommentResult closes it after a success.
                writeComment(commentContent);
                BEvent.gaEvent("ChatStory", "input_send_id", mTopicId, null);
            }

            @Override
            public void dismiss() {
                if (getView().mControl != null) {
                    if (getView().mControl.isShowing(WINDOW_COMMENT)) {
                        getView().mControl.dissmiss(WINDOW_COMMENT);
                    }
                }
            }

            @Override
            public void save(String preEditContent) {
                // Saves the unsent text so the next comment or reply window can be filled with it.
                mPreEditContent = preEditContent;
            }
        });
        commentOnWindow.setEditContent(mPreEditContent);
        // Showing is skipped if the window is already open, so repeated taps do not stack windows.
        // The analytics event is logged only when the window is actually shown.
        if (!getView().mControl.isShowing(WINDOW_COMMENT)) {
            getView().mControl.show(WINDOW_COMMENT, commentOnWindow);
            BEvent.gaEvent("ChatStory", "comment_input", mTopicId, null);
        }
    }

    /**
     * 打开写回复评论的编辑框
     *
     * @param commentTitle  回复目标评论的文字标题
     * @param rootCommentId 目标根评论的id
     * @param commentId     回复目标评论的id
     * @param replyBean     回复目标评论的bean
     */
    public void toWriteReplyComment(final String commentTitle, final String rootCommentId,
            final String commentId, final CommentReplyBean replyBean, final int parentPosition) {
        if (getView().mControl == null) {
            getView().mControl = new WindowControl(getActivity());
        }
        BookDetailCommentOnWindow replyCommentOnWindow = new BookDetailCommentOnWindow(getContext());
        // Reply windows always use comment type 2 and show the target comment's title.
        replyCommentOnWindow.setCommentType(2);
        replyCommentOnWindow.setCommentTitle(commentTitle);
        replyCommentOnWindow
                .setSendCommentListener(new BookDetailCommentOnWindow.SendCommentListener() {
                    @Override
                    public void sendComment(String commentContent, int vote) {
                        BEvent.gaEvent("ChatStory", "input_send_id", mTopicId, null);
                        // The target ids, the replied bean and the list position are passed
                        // through to the result handler, which uses them to build the new reply.
                        writeReplyComment(commentContent, rootCommentId, commentId, replyBean, parentPosition);
                    }

                    @Override
                    public void dismiss() {
                        // Closes only the reply window, identified by WINDOW_REPLY. The comment
                        // window is left untouched.
                        WindowControl control = getView().mControl;
                        if (control != null) {
                            if (control.isShowing(WINDOW_REPLY)) {
                                control.dissmiss(WINDOW_REPLY);
                            }
                        }
                    }

                    @Override
                    public void save(String preEditContent) {
                        mPreEditContent = preEditContent;
                    }
                });
        replyCommentOnWindow.setEditContent(mPreEditContent);
        if (!getView().mControl
                .isShowing(WINDOW_REPLY)) {
            getView().mControl
                    .show(WINDOW_REPLY, replyCommentOnWindow);
            BEvent.gaEvent("ChatStory", "comment_reply", mTopicId, null);
        }
    }

    /**
     * 提交评论
     *
     * @param commentContent 评论内容
     */
    public void writeComment(String commentContent) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("topic_id", mTopicId);
        paramsMap.put("content", commentContent);
        if (!TextUtils.isEmpty(mChannel)) {
            paramsMap.put("channel", mChannel);
        }

        // The progress dialog is hidden either in the error branch or at the start of
        // handleWriteCommentResult.
        APP.showProgressDialog(APP.getString(R.string.book_comment_sending));
        RequestUtil.onPostData(
                "https://api.store.example/store/comment/add", paramsMap, new OnHttpsEventListener() {
                    @Override
                    public void onHttpEvent(int eventType, Object data) {
                        switch (eventType) {
                            case 0:
                                if (isViewAttached()) {
                                    APP.hideProgressDialog();
                                    APP.showToast(APP.getString(R.string.book_comment_send_error));
                                }
                                break;
                            case 5:
                                if (isViewAttached()) {
                                    handleWriteCommentResult(data);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });

        // Without a channel, no analytics event is logged here. The success event is logged in
        // handleWriteCommentResult.
        if (!TextUtils.isEmpty(mChannel)) {
            BEvent.gaEvent("NativeStoreActivity", "homecomment",
                    "homecomment_publishmaincomm_" + mTopicId, null);
        }
    }

    /**
     * Builds the new comment locally from the response body. Like, reply and vote counts start at
     * 0 and liking is allowed. The avatar comes from the current account, not from the response.
     */
    private void handleWriteCommentResult(Object data) {
        APP.hideProgressDialog();
        try {
            String result = (String) data;
            JSONObject json = new JSONObject(result);
            int code = json.optInt("code");
            if (code == 0) {
                // 构建评论结果的对象
                JSONObject bodyJSONObject = json.optJSONObject("body");
                CommentBean commentBean = new CommentBean();
                commentBean.mId = bodyJSONObject.optString("id");
                commentBean.mCreateTime = bodyJSONObject.optString("create_time");
                commentBean.mUserName = bodyJSONObject.optString("user_name");
                commentBean.mUserNick = bodyJSONObject.optString("user_nick");
                commentBean.mIsVip = bodyJSONObject.optBoolean("is_vip", false);
                commentBean.mContent = bodyJSONObject.optString("content");
                String authorId = bodyJSONObject.optString("author_id");
                // The comment is marked as the author's when author_id equals the returned
                // user_name.
                commentBean.mIsAuthor = authorId.equals(commentBean.mUserName);
                commentBean.mIsCanAgree = true;
                commentBean.mAgree = 0;
                commentBean.mReplyAll = 0;
                commentBean.mReply = 0;
                commentBean.mVote = 0;
                commentBean.mUserAvatar = Account.getInstance().getUserAvatar();

                APP.showToast(APP.getString(R.string.book_comment_send_succ));
                // Posted to the application handler, so the window closes and the list updates
                // after this callback returns. The view is checked again because it may have
                // finished in the meantime.
                IreaderApplication.getInstance().getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        if (getView() != null && !getView().isFinish()) {
                            if (getView().mControl == null) {
                                getView().mControl = new WindowControl(getActivity());
                            }
                            // 隐藏自己
                            if (getView().mControl
                                    .isShowing(WINDOW_COMMENT)) {
                                getView().mControl
                                        .dissmiss(WINDOW_COMMENT);
                            }

                            mICommentsView.showAddComment(commentBean);
                        }
                    }
                });
                BEvent.gaEvent("NativeStoreActivity", "bookdetail_comment_suc",
                        "bookdetail_comment_suc_" + mTopicId, null);
                // Returns so the failure toast below is not shown after a success. A non-zero code
                // or any exception, such as a missing body, ends at that toast.
                return;
            }
        } catch (Exception e) {

        }
        APP.showToast(APP.getString(R.string.book_comment_send_error));
    }

    /**
     * comment_id is the comment or reply being answered. root_comment_id is the top-level comment
     * it belongs to.
     */
    private void writeReplyComment(String commentContent, String rootCommentId, final String commentId,
            final CommentReplyBean replyBean, final int parentPosition) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("topic_id", mTopicId);
        paramsMap.put("content", commentContent);
        paramsMap.put("comment_id", commentId);
        paramsMap.put("root_comment_id", rootCommentId);
        if (!TextUtils.isEmpty(mChannel)) {
            paramsMap.put("channel", mChannel);
        }

        APP.showProgressDialog(APP.getString(R.string.book_comment_sending));
        RequestUtil.onPostData(
                "https://api.store.example/store/comment/add", paramsMap, new OnHttpsEventListener() {
                    @Override
                    public void onHttpEvent(int eventType, Object data) {
                        switch (eventType) {
                            case 0:
                                if (isViewAttached()) {
                                    APP.hideProgressDialog();
                                    APP.showToast(APP.getString(R.string.book_comment_send_error));
                                }
                                break;
                            case 5:
                                if (isViewAttached()) {
                                    handleWriteReplyCommentResult(commentId, replyBean, data, parentPosition);
                                }
                                break;

                            default:
                                break;
                        }
                    }
                });
        if (!TextUtils.isEmpty(mChannel)) {
            BEvent.gaEvent("NativeStoreActivity", "homecomment",
                    "homecomment_replyadditionalcomm_" + mTopicId, null);
        } else {
            BEvent.gaEvent("NativeStoreActivity", "bookdetail_comment",
                    "bookdetail_reply_" + mTopicId, null);
        }

    }

    /**
     * The new reply's parentId is the comment that was answered. When answering another reply, it
     * takes that reply's parentId as its parentCommentId and records who was answered. When
     * answering a top-level comment directly, parentCommentId equals that comment's id.
     */
    private void handleWriteReplyCommentResult(String commentId, CommentReplyBean replyBean,
            Object data, int parentPosition) {
        APP.hideProgressDialog();
        try {
            String result = (String) data;
            JSONObject json = new JSONObject(result);
            int code = json.optInt("code");
            if (code == 0) {
                JSONObject body = json.optJSONObject("body");
                CommentReplyBean newReplyBean = new CommentReplyBean();
                newReplyBean.id = body.optString("id");
                newReplyBean.createTime = body.optString("create_time");
                newReplyBean.userName = body.optString("user_name");
                newReplyBean.nickName = body.optString("user_nick");
                newReplyBean.content = body.optString("content");
                newReplyBean.parentId = commentId;
                if (replyBean != null) {
                    newReplyBean.parentCommentId = replyBean.parentId;
                    newReplyBean.repliedNickName = replyBean.nickName;
                    newReplyBean.repliedUserName = replyBean.userName;
                } else {
                    newReplyBean.parentCommentId = newReplyBean.parentId;
                }
                APP.showToast(APP.getString(R.string.book_comment_send_succ));
                // Posted to the application handler, like the comment case. It closes the reply
                // window and inserts the new reply under the comment at parentPosition.
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() != null && !getView().isFinish()) {
                            if (getView().mControl == null) {
                                getView().mControl = new WindowControl(getActivity());
                            }
                            // 隐藏自己
                            if (getView().mControl
                                    .isShowing(WINDOW_REPLY)) {
                                getView().mControl
                                        .dissmiss(WINDOW_REPLY);
                            }
                            mICommentsView.showAddCommentReply(newReplyBean, parentPosition);
                        }
                    }
                });

                return;
            }
        } catch (Exception e) {

        }

        APP.showToast(APP.getString(R.string.book_comment_send_error));
    }

    /**
     * Sets mIsLoading before the check, so scroll events during the request do not start another
     * load. A network type of -1 shows the error page for mPage and clears the flag again.
     */
    private boolean checkNetworkBeforeLoad() {
        mIsLoading = true;
        if (DeviceInfor.getNetType(APP.getAppContext()) == -1) {
            mICommentsView.showNetErrorPage(mPage);
            mIsLoading = false;
            return false;
        } else {
            mICommentsView.hideNetErrorPage();
            return true;
        }
    }

    /**
     * Replaces the hot list with the entries parsed from the body. When replies are wanted and the
     * list is not empty, it adds a hot header in front and an all header at the end. A parse
     * failure is swallowed and leaves the previous hot list in place.
     */
    private void handleHotCommentData(boolean isNeedReply, String data) {
        try {
            JSONObject json = new JSONObject(data);
            JSONObject bodyJSONObject = json.optJSONObject("body");
            if (bodyJSONObject != null) {
                mHotCommentTypeBeanList = parseCommentJson(bodyJSONObject);
                if (isNeedReply &&
                        mHotCommentTypeBeanList != null && mHotCommentTypeBeanList.size() != 0) {
                    mHotCommentTypeBeanList.add(0, CommentTypeBean.create(CommentTypeBean.TYPE_HOT_HEADER));
                    mHotCommentTypeBeanList.add(CommentTypeBean.create(CommentTypeBean.TYPE_ALL_HEADER));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 解析评论的结果并加载到列表中
     *
     * @param isTryReadHotData 是否为首次加载，此时传入的json即为全部评论的数据
     * @param result           解析评论的json
     */
    private void handleCommentResult(boolean isTryReadHotData, String result) {
        JSONObject json;
        try {
            json = new JSONObject(result);

            JSONObject bodyJSONObject;
            // On the first load, the text passed in is already the all_comments object. Paged
            // loads pass the full response, which must be unwrapped through body and all_comments.
            if (isTryReadHotData) {
                bodyJSONObject = json;
            } else {
                bodyJSONObject = json.optJSONObject("body");
            }

            if (bodyJSONObject != null) {
                JSONObject allCommentJsonObject;
                if (isTryReadHotData) {
                    allCommentJsonObject = bodyJSONObject;
                } else {
                    allCommentJsonObject = bodyJSONObject.getJSONObject("all_comments");
                }
                ArrayList<CommentTypeBean> commentTypeBeanList = parseCommentJson(allCommentJsonObject);
                JSONObject pageObject = allCommentJsonObject.optJSONObject("page");
                int totalRecord = 0;
                if (pageObject != null) {
                    int pageCount = pageObject.optInt("page_count");
                    totalRecord = pageObject.optInt("record_count");
                    // For example, with page_count 3, mPage 2 can still load more and mPage 3
                    // cannot. If there is no page object, mIsCanLoad keeps its previous value.
                    if (pageCount > mPage) {
                        mIsCanLoad = true;
                    } else {
                        mIsCanLoad = false;
                    }
                }

                // On the first load, an all-comments header is added after the hot block when the
                // all list has entries. If the hot list is empty, the header appears on its own.
                if (isTryReadHotData && commentTypeBeanList != null && !commentTypeBeanList.isEmpty()) {
                    mHotCommentTypeBeanList.add(CommentTypeBean.create(CommentTypeBean.TYPE_ALL_HEADER));
                }

                // The hot block is merged only into page 1 and then cleared, so it is not merged
                // again into a later result.
                if (mPage == 1 && mHotCommentTypeBeanList != null
                        && commentTypeBeanList != null) {
                    commentTypeBeanList.addAll(0, mHotCommentTypeBeanList);
                    mHotCommentTypeBeanList = null;
                }
                // An empty page always stops further loading, whatever page_count says.
                if (commentTypeBeanList == null || commentTypeBeanList.size() == 0) {
                    mIsCanLoad = false;
                }

                // The second argument is true for pages after the first, so the view can append
                // them instead of replacing the list.
                mICommentsView.showComments(mIsCanLoad, mPage != 1,
                        commentTypeBeanList);
                mICommentsView.showCommentCount(totalRecord);
                // The page advances only when entries came back. An empty result leaves mPage
                // unchanged.
                if (commentTypeBeanList != null && commentTypeBeanList.size() > 0) {
                    mPage++;
                }
                mIsLoading = false;
                return;
            }
        } catch (Exception e) {
        }
        // Reached on a parse error or when there is no body. The view is shown the error page for
        // the current page.
        mIsLoading = false;
        mICommentsView.showNetErrorPage(mPage);
    }

    /**
     * 加载更多回复的评论的结果处理
     *
     * @param commentId  目标评论id
     * @param commentPos 当前评论在列表中的位置
     * @param result     服务器返回的结果
     */
    private void handleMoreReplyResult(String commentId, int commentPos, String result) {
        // On a non-zero code or a parse failure, both values stay null and are passed to the view
        // as they are.
        CommentMoreReplyBean moreReplyBean = null;
        List<CommentTypeBean> replyBeanList = null;
        try {
            JSONObject json = new JSONObject(result);
            int code = json.optInt("code");
            if (code == 0) {
                JSONObject bodyJSONObject = json.optJSONObject("body");
                String authorId = bodyJSONObject.optString("author_id");
                JSONArray jsonArray = bodyJSONObject.optJSONArray("reply_list");
                replyBeanList = new ArrayList<CommentTypeBean>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject replyJSON = jsonArray.getJSONObject(i);
                    CommentReplyBean replyBean = CommentReplyBean.parse(replyJSON);
                    replyBean.parentCommentId = commentId;
                    // A reply is marked as the author's when its userName equals the author_id at
                    // the top of the body.
                    replyBean.mIsAuthor = replyBean.userName.equals(authorId);
                    replyBean.mAuthor = authorId;
                    if (replyBean != null) {
                        replyBeanList.add(CommentTypeBean.create(replyBean));
                    }
                }

                JSONObject pageObject = bodyJSONObject.optJSONObject("page");
                int pageIndex = pageObject.optInt("current_page");
                int pageCount = pageObject.optInt("page_count");
                moreReplyBean = new CommentMoreReplyBean();
                // Stores the next page to request, for example current page 2 gives 3. pageCount
                // lets the view tell when the last page has been shown.
                moreReplyBean.page = pageIndex + 1;
                moreReplyBean.pageCount = pageCount;
                moreReplyBean.isLoadingMore = false;
            }
        } catch (Exception e) {
        }

        mICommentsView.showMoreReply(commentPos, moreReplyBean, replyBeanList);
    }


    /**
     * Turns the data array into one flat list: each comment is followed by its inline replies, and
     * then by a more-replies entry when some replies are left out. Replies carry the root comment
     * id and the author flag taken from author_id.
     */
    private ArrayList<CommentTypeBean> parseCommentJson(JSONObject jsonObject) throws Exception {
        ArrayList<CommentTypeBean> commentTypeBeanList = new ArrayList<CommentTypeBean>();
        JSONArray jsonArray = jsonObject.optJSONArray("data");
        CommentBean commentBean;
        CommentReplyBean replyBean;

        String authorId = jsonObject.optString("author_id");

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject dataJSON = jsonArray.optJSONObject(i);
            commentBean = new CommentBean();
            commentBean.mContent = dataJSON.optString("content");
            commentBean.mId = dataJSON.optString("id");
            commentBean.mAgree = dataJSON.optInt("agree");
            commentBean.mReplyAll = dataJSON.optInt("reply_all");
            commentBean.mVote = dataJSON.optInt("vote");
            commentBean.mReply = dataJSON.optInt("reply");
            commentBean.mCreateTime = dataJSON.optString("create_time");
            commentBean.mStatus = dataJSON.optString("status");

            JSONObject userObj = dataJSON.optJSONObject("user");
            if (userObj != null) {
                commentBean.mUserNick = userObj.optString("nick");
                commentBean.mUserAvatar = userObj.optString("avatar");
                commentBean.mUserName = userObj.optString("name");
                if (!TextUtils.isEmpty(commentBean.mUserName)) {
                    // The author flag is set only when the user name is not empty. Otherwise it
                    // keeps the CommentBean default.
                    commentBean.mIsAuthor = commentBean.mUserName.equals(authorId);
                }

                commentBean.mIsVip = userObj.optBoolean("is_vip", false);
            }
            CommentTypeBean commentTypeBean = CommentTypeBean.create(commentBean);
            commentTypeBeanList.add(commentTypeBean);

            JSONArray replyJSONArray = dataJSON.optJSONArray("reply_list");
            if (replyJSONArray != null) {
                int replyCount;
                // Caps the inline replies. For example, 8 listed replies with mReplyPageSize 5
                // gives 5 inline.
                if (replyJSONArray.length() > mReplyPageSize) {
                    replyCount = mReplyPageSize;
                } else {
                    replyCount = replyJSONArray.length();
                }

                for (int j = 0; j < replyCount; j++) {
                    replyBean = CommentReplyBean.parse(replyJSONArray.getJSONObject(j));
                    replyBean.parentCommentId = commentBean.mId;
                    replyBean.mAuthor = authorId;
                    replyBean.mIsAuthor = authorId.equals(replyBean.userName);
                    CommentTypeBean replyTypeBean = CommentTypeBean.create(replyBean);
                    commentTypeBeanList.add(replyTypeBean);
                }

                // 判断是否需要显示全部，数目不足时不显示。
                if (replyCount > 0 && replyCount < commentBean.mReplyAll) {
                    CommentMoreReplyBean moreReplyBean = new CommentMoreReplyBean();
                    moreReplyBean.page = 2;
                    moreReplyBean.pageSize = replyCount;
                    moreReplyBean.parentId = commentBean.mId;
                    commentTypeBeanList.add(CommentTypeBean.create(moreReplyBean));
                }
            }
        }
        return commentTypeBeanList;
    }

    @Override
    public void destroyUI() {
        // The base cleanup runs first, then the view reference is dropped.
        super.destroyUI();
        mICommentsView = null;
    }
}
