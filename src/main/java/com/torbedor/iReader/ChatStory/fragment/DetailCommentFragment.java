/*
 * Lists a story's comments, with sorting, paging and reply loading driven by CommentsPresenter,
 * which calls back through the ICommentsView methods here. onCreateView configures the presenter
 * from the arguments, wires up the list and buttons, selects time order and starts the first load.
 * The show callbacks fill or patch CommentAdapter's flat list, in which reply and more-reply rows
 * follow their comment and header rows separate hot comments from all comments. This fragment
 * tracks the author name for author-only order, the comment count for the title, and whether a
 * comment was posted, which close() reports.
 */
package com.torbedor.iReader.ChatStory.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.iReader.ChatStory.R;
import com.torbedor.iReader.ChatStory.ChatStoryFragmentManager;
import com.torbedor.iReader.ChatStory.bean.CommentBean;
import com.torbedor.iReader.ChatStory.bean.CommentMoreReplyBean;
import com.torbedor.iReader.ChatStory.bean.CommentReplyBean;
import com.torbedor.iReader.ChatStory.bean.CommentTypeBean;
import com.torbedor.iReader.ChatStory.presenter.CommentsPresenter;
import com.torbedor.iReader.ChatStory.ui.CommentAdapter;
import com.torbedor.iReader.ChatStory.ui.I.ICommentsView;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.extension.view.ZYTitleBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 故事的评论页 (type 11), 参数 topicId, channel
 */
public class DetailCommentFragment extends ChatStoryFragmentBase implements ICommentsView, View.OnClickListener {
    private CommentsPresenter mPresenter;
    private CommentAdapter mAdapter;
    private ZYTitleBar mTitleBar;
    private View mStateView; // 网络错误或没有评论
    private ImageView mStateIcon;
    private TextView mStateText;
    private TextView[] mOrderViews;
    private String mAuthorName;
    /**
     * Mirrors the title count, so adds and deletes can adjust it by one without a reload.
     */
    private int mCommentCount;
    /**
     * Set once a comment is posted on this page; close() then passes RESULT_COMMENT back.
     */
    private boolean mIsCommentAdded;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getGuestureView(inflater.inflate(R.layout.book_detail_comment_list, container, false));
        mPresenter = new CommentsPresenter(this, getArguments().getString("topicId"));
        mPresenter.setChannel(getArguments().getString("channel"));
        mPresenter.setReplyPageSize(2); // 与列表内显示的回复数一致

        mTitleBar = (ZYTitleBar) findViewById(R.id.public_title);
        mTitleBar.setTitleText(getString(R.string.comment_detail_title));
        mTitleBar.getLeftIconView().setImageResource(R.mipmap.back_icon);
        mTitleBar.getLeftIconView().setOnClickListener(this);

        ListView listView = (ListView) findViewById(R.id.book_detail_comment_list);
        mAdapter = new CommentAdapter(getActivity(), mPresenter);
        listView.setAdapter(mAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Every scroll event hands the visible range to the presenter for paging.
                mPresenter.listScrollLoadCommentsData(firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });

        mStateView = findViewById(R.id.net_error_container);
        mStateIcon = (ImageView) findViewById(R.id.net_error_iv);
        mStateText = (TextView) findViewById(R.id.net_error_tv);
        mStateView.setOnClickListener(this);
        findViewById(R.id.to_comment).setOnClickListener(this);
        // The array order matters, because selectOrder highlights index i for order value i + 1.
        mOrderViews = new TextView[] {(TextView) findViewById(R.id.comment_time_condition),
                (TextView) findViewById(R.id.comment_hot_condition), (TextView) findViewById(R.id.comment_author_condition)};
        for (TextView orderView : mOrderViews) {
            orderView.setOnClickListener(this);
        }
        selectOrder(CommentsPresenter.ORDER_BY_TIME);

        mPresenter.loadAllCommentData();
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.to_comment) {
            mPresenter.toWriteComment();
        } else if (id == R.id.net_error_container) {
            reload();
        } else if (v == mTitleBar.getLeftIconView()) {
            close();
        } else if (!mPresenter.isLoading()) {
            selectOrder(id == R.id.comment_hot_condition ? CommentsPresenter.ORDER_BY_HOT
                    : id == R.id.comment_author_condition ? CommentsPresenter.ORDER_BY_AUTHOR : CommentsPresenter.ORDER_BY_TIME);
            // Until an author name has been learned from loaded comments, author order shows an
            // empty list and a count of 0 locally instead of requesting.
            if (mPresenter.getOrder() == CommentsPresenter.ORDER_BY_AUTHOR && mAuthorName == null) {
                // 作者未知时请求会返回全部评论
                showComments(false, false, new ArrayList<CommentTypeBean>());
                showCommentCount(0);
            } else {
                reload();
            }
        }
    }

    private void selectOrder(int order) {
        mPresenter.setOrder(order);
        for (int i = 0; i < mOrderViews.length; i++) {
            // For example, order value 2 gives mOrderViews[1] the selected color and the other two
            // the default color.
            mOrderViews[i].setTextColor(getResources().getColor(
                    i + 1 == order ? R.color.md_text_color : R.color.book_detail_comment_text_def));
        }
    }

    // 时间排序带热门评论
    private void reload() {
        mPresenter.resetLoadComment();
        if (mPresenter.getOrder() == CommentsPresenter.ORDER_BY_TIME) {
            mPresenter.loadAllCommentData();
        } else {
            mPresenter.loadCommentsData();
        }
    }

    private void showStateView(int iconId, int textId) {
        mStateIcon.setImageResource(iconId);
        mStateText.setText(textId);
        mStateView.setVisibility(View.VISIBLE);
    }

    private void setCommentCount(int count) {
        mCommentCount = count;
        // Every count change goes through here, which keeps mCommentCount and the title in step.
        mTitleBar.setTitleText(getString(R.string.comment_detail_all_title, count));
    }

    @Override
    public void showComments(boolean canLoadMore, boolean isAppend, ArrayList<CommentTypeBean> list) {
        if (isAppend) {
            mAdapter.addList(list);
        } else {
            mAdapter.setData(list);
        }
        // 0 when more pages can load, otherwise LOADING_FINISH.
        mAdapter.setLoadingStatus(canLoadMore ? 0 : CommentTypeBean.LOADING_FINISH);
        // A null list means the load failed, so the page-1 error state is shown.
        if (list == null) {
            showNetErrorPage(1);
            return;
        }
        // An empty first page shows the no-comment state, whose text depends on whether author
        // order is active.
        if (!isAppend && list.isEmpty()) {
            showStateView(R.mipmap.story_no_comment, mPresenter.getOrder() == CommentsPresenter.ORDER_BY_AUTHOR
                    ? R.string.comment_only_editor_no_content : R.string.book_comment_empty);
        }
        // The author name comes from a reply's mAuthor or from a comment flagged mIsAuthor. When
        // several items match, the last one wins, and the result is handed to the presenter for
        // author order.
        for (CommentTypeBean item : list) {
            if (item.mCommentReplyBean != null && !TextUtils.isEmpty(item.mCommentReplyBean.mAuthor)) {
                mAuthorName = item.mCommentReplyBean.mAuthor;
            } else if (item.mCommentBean != null && item.mCommentBean.mIsAuthor) {
                mAuthorName = item.mCommentBean.mUserName;
            }
        }
        mPresenter.setAuthorUserName(mAuthorName);
    }

    @Override
    public void showCommentCount(int count) {
        setCommentCount(count);
    }

    @Override
    public void showNetErrorPage(int page) {
        // Only page 1 shows the full error state; later pages just show a toast and keep the
        // loaded comments visible.
        if (page == 1) {
            showStateView(R.mipmap.plugin_online_error, R.string.chat_story_load_more_error);
        } else {
            APP.showToast(R.string.chat_story_load_more_error);
        }
    }

    @Override
    public void hideNetErrorPage() {
        mStateView.setVisibility(View.GONE);
    }

    @Override
    public void showMoreReply(int commentPos, CommentMoreReplyBean moreReplyBean, List<CommentTypeBean> replies) {
        // A null result is handled as a failure.
        if (moreReplyBean == null) {
            showMoreReplyError(commentPos);
            return;
        }
        // 保留原来的 pageSize 和 parentId
        CommentMoreReplyBean more = mAdapter.getComments().get(commentPos + 1).mCommentMoreReplyBean;
        more.isLoadingMore = false;
        more.page = moreReplyBean.page;
        more.pageCount = moreReplyBean.pageCount;
        mAdapter.addList(replies, commentPos);
    }

    @Override
    public void showMoreReplyError(int commentPos) {
        // This is the same row as in showMoreReply, the more-reply bean at commentPos + 1.
        mAdapter.getComments().get(commentPos + 1).mCommentMoreReplyBean.isLoadingMore = false;
        mAdapter.notifyDataSetChanged();
        APP.showToast(R.string.chat_story_load_more_error);
    }

    @Override
    public void showAddComment(CommentBean bean) {
        List<CommentTypeBean> list = mAdapter.getComments();
        int allHeader = -1;
        boolean hasHot = false;
        for (int i = 0; i < list.size(); i++) {
            // Finds the last all-comments header and whether a hot header exists. For example,
            // [hot header, c1, all header, c2] gives allHeader 2 and hasHot true.
            allHeader = list.get(i).mType == CommentTypeBean.TYPE_ALL_HEADER ? i : allHeader;
            hasHot |= list.get(i).mType == CommentTypeBean.TYPE_HOT_HEADER;
        }
        CommentTypeBean item = CommentTypeBean.create(bean);
        // If there are hot comments but no all-comments section, a new all-comments header is
        // appended along with the comment. Otherwise the comment is passed with the header index,
        // which is -1 when the list has neither header.
        if (allHeader < 0 && hasHot) {
            mAdapter.addList(new ArrayList<>(Arrays.asList(CommentTypeBean.create(CommentTypeBean.TYPE_ALL_HEADER), item)));
        } else {
            mAdapter.addList(Collections.singletonList(item), allHeader);
        }
        // Hides any empty or error state and raises the count by one.
        mStateView.setVisibility(View.GONE);
        setCommentCount(mCommentCount + 1);
        mIsCommentAdded = true;
    }

    @Override
    public void showAddCommentReply(CommentReplyBean bean, int parentPosition) {
        mAdapter.addCommentReplyItem(bean, parentPosition);
    }

    @Override
    public void showDeleteCommentSuccess(String commentId, int position) {
        APP.hideProgressDialog();
        APP.showToast(R.string.comment_delete_success);
        // 热门和全部评论里可能各有一份
        List<CommentTypeBean> list = mAdapter.getComments();
        boolean isComment = false;
        int root = -1;
        // root holds the index of the latest comment row, so a matching reply decrements the reply
        // total of the comment it belongs to.
        for (int i = 0; i < list.size(); i++) {
            CommentTypeBean item = list.get(i);
            if (item.mType == CommentTypeBean.TYPE_COMMENT) {
                root = i;
                if (commentId.equals(item.mCommentBean.mId)) {
                    isComment = true;
                    // Removing a comment also removes the reply and more-reply rows directly after
                    // it. The i-- then revisits the index that now holds the next row, and the
                    // scan continues so a second copy is removed as well.
                    list.remove(i);
                    while (i < list.size() && (list.get(i).mType == CommentTypeBean.TYPE_REPLY
                            || list.get(i).mType == CommentTypeBean.TYPE_MORE_REPLY)) {
                        list.remove(i);
                    }
                    i--;
                }
            } else if (item.mType == CommentTypeBean.TYPE_REPLY && commentId.equals(item.mCommentReplyBean.id)) {
                list.remove(i--);
                list.get(root).mCommentBean.mReplyAll--;
            }
        }
        // The count drops by one even when two copies were removed, since both are the same
        // comment.
        if (isComment) {
            setCommentCount(mCommentCount - 1);
        }
        // The list was changed in place, so one full refresh covers all the removals.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void showDeleteCommentError(String commentId, int position) {
        APP.hideProgressDialog();
        APP.showToast(R.string.comment_delete_failure);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        // Back closes the comment window first, then the reply window, and only then the page; it
        // always reports the key as handled.
        if (mControl != null && mControl.isShowing(CommentsPresenter.WINDOW_COMMENT)) {
            mControl.dissmiss(CommentsPresenter.WINDOW_COMMENT);
        } else if (mControl != null && mControl.isShowing(CommentsPresenter.WINDOW_REPLY)) {
            mControl.dissmiss(CommentsPresenter.WINDOW_REPLY);
        } else {
            close();
        }
        return true;
    }

    // 发过评论时通知阅读页评论数加1
    private void close() {
        // RESULT_COMMENT is sent only if a comment was posted here; otherwise the page closes with
        // no result.
        if (mIsCommentAdded) {
            Bundle result = new Bundle();
            result.putInt("type", ChatStoryDetailFragment.RESULT_COMMENT);
            ChatStoryFragmentManager.getInstance().removeTopFragment(true, result);
        } else {
            removeTopFragment();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPresenter.destroyUI();
    }
}
