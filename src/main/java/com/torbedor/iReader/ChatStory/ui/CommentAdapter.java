/*
 * Turns comments, their replies, "more replies" rows, section headers and an optional loading
 * footer into one flat list that a pinned-section ListView renders. The mutators keep the loading
 * footer as the last row: addList inserts before it and setData appends it again. getView
 * dispatches on each row's mType to a builder for that type, which reuses convertView through
 * holder tags and checks the next row to choose the divider and bottom padding. Click listeners
 * capture the row position at bind time and pass it to the presenter for thumbs up, reply, delete
 * and loading more replies, while collapse edits the list directly, so every list change must be
 * followed by notifyDataSetChanged.
 */
package com.torbedor.iReader.ChatStory.ui;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.vellelor.iReader.ChatStory.R;
import com.torbedor.iReader.ChatStory.bean.CommentBean;
import com.torbedor.iReader.ChatStory.bean.CommentMoreReplyBean;
import com.torbedor.iReader.ChatStory.bean.CommentReplyBean;
import com.torbedor.iReader.ChatStory.bean.CommentTypeBean;
import com.torbedor.iReader.ChatStory.presenter.CommentsPresenter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.nativeBookStore.ui.view.AgreeView;
import com.torbedor.iReader.nativeBookStore.ui.view.BottomLineLinearLayout;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.MaterialProgressBar;
import com.torbedor.iReader.ui.extension.view.PinnedSectionListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Each row's mType is also its ListView view type. Both header types are reported as pinned
 * sections.
 */
public class CommentAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
    /**
     * The six row types also serve as view type ids, so they must stay in 0..5 to match
     * getViewTypeCount.
     */
    private static final int TYPE_ITEM_COMMENT = 0;
    private static final int TYPE_ITEM_COMMENT_REPLY = 1;
    private static final int TYPE_ITEM_COMMENT_MORE_REPLY = 2;
    private static final int TYPE_ITEM_COMMENT_HOT_HEADER = 3;
    private static final int TYPE_ITEM_COMMENT_ALL_HEADER = 4;
    private static final int TYPE_ITEM_COMMENT_LOADING = 5;
    private Context mContext;
    /**
     * A single footer instance is created per adapter and appended again by setData, so its
     * mLoadingStatus carries over from one setData call to the next.
     */
    private CommentTypeBean mLoadingBean;
    private CommentsPresenter mBookCommentsPresenter;
    private int mReplyLinePaddingLeft = Util.dipToPixel(APP.getAppContext(), 54);
    /**
     * These sizes are converted from dp to pixels once, at construction. This one is the right
     * inset of the divider under a reply that is not the last one in its thread.
     */
    private int mReplyLinePaddingRight = Util.dipToPixel(APP.getAppContext(), 16);
    /**
     * Bottom padding of the last reply in a thread, before the next comment or header.
     */
    private int mReplyLastPaddingBottom = Util.dipToPixel(APP.getAppContext(), 15);
    /**
     * Bottom padding of a comment that has no reply rows under it.
     */
    private int mItemPaddingBottom = Util.dipToPixel(APP.getAppContext(), 9);
    /**
     * Smaller bottom padding of a comment that is followed by its replies, so the replies sit
     * close to it.
     */
    private int mCommentToReplyPaddingB = Util.dipToPixel(APP.getAppContext(), 5);

    /**
     * Rows are kept in display order: a header, then each comment followed by its reply rows and
     * an optional more-reply row, with the loading footer last when it is present.
     */
    private ArrayList<CommentTypeBean> mComments = new ArrayList<>();

    /**
     * Caps the inline replies under a comment and also sets the page size of the more-reply row
     * that addCommentReplyItem creates.
     */
    private static final int MAX_DISPLAY_REPLY_COUNT = 2;
    private boolean mIsHideRatingBar = true;

    public CommentAdapter(Context context, CommentsPresenter bookCommentsPresenter) {
        this(context, bookCommentsPresenter, true);
    }

    /**
     * When hasLoading is true, the footer starts as the only row, so the list shows a spinner
     * before any data arrives.
     */
    public CommentAdapter(Context context, CommentsPresenter bookCommentsPresenter, boolean hasLoading) {
        mContext = context;
        mBookCommentsPresenter = bookCommentsPresenter;
        mLoadingBean = new CommentTypeBean();
        if (hasLoading) {
            mLoadingBean.mType = TYPE_ITEM_COMMENT_LOADING;
            mComments.add(mLoadingBean);
        }
    }

    public void setHideRatingBar(boolean isHide) {
        mIsHideRatingBar = isHide;
    }

    /**
     * Changes the status only when the last row is the footer; an empty list or a list without a
     * footer is ignored. The list is redrawn only when the status actually changes.
     */
    public void setLoadingStatus(int status) {
        if (mComments.size() > 0) {
            CommentTypeBean comment = mComments.get(mComments.size() - 1);
            if (comment.mType == TYPE_ITEM_COMMENT_LOADING) {
                int oldLoadingStatus = comment.mLoadingStatus;
                comment.mLoadingStatus = status;
                if (oldLoadingStatus != comment.mLoadingStatus) {
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Removes the last row only if it is the footer, so calling this twice is harmless.
     */
    public void removeLoadingStatus() {
        if (mComments.size() > 0) {
            CommentTypeBean comment = mComments.get(mComments.size() - 1);
            if (comment.mType == TYPE_ITEM_COMMENT_LOADING) {
                mComments.remove(mComments.size() - 1);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * A null list is ignored. If the footer is last, the new rows go before it, so [c1, footer]
     * plus [c2, c3] becomes [c1, c2, c3, footer].
     */
    public void addList(ArrayList<CommentTypeBean> list) {
        if (list != null) {
            if (!mComments.isEmpty() && mComments.get(mComments.size() - 1).mType == TYPE_ITEM_COMMENT_LOADING) {
                mComments.addAll(mComments.size() - 1, list);
            } else {
                mComments.addAll(list);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces every row and always appends the footer again, so a null list leaves only the
     * footer.
     */
    public void setData(ArrayList<CommentTypeBean> list) {
        mComments.clear();
        if (list != null) {
            mComments.addAll(list);
        }
        mComments.add(mLoadingBean);
        notifyDataSetChanged();
    }

    /**
     * Appends after the footer if one is present, and does not notify; the caller has to call
     * notifyDataSetChanged.
     */
    public void addCommentTypeBean(CommentTypeBean commentTypeBean) {
        mComments.add(commentTypeBean);
    }

    /**
     * parentPosition must be the index of a comment row. The new reply goes directly under the
     * comment and the comment's reply count is increased. The loop then keeps at most
     * MAX_DISPLAY_REPLY_COUNT inline replies. If nothing is trimmed and the list ends after the
     * replies, the new reply simply stays.
     */
    public void addCommentReplyItem(CommentReplyBean bean, int parentPosition) {
        if (parentPosition < mComments.size()) {
            if (mComments.get(parentPosition).mCommentBean != null) {
                mComments.get(parentPosition).mCommentBean.mReplyAll++;
            }

            CommentTypeBean commentTypeBean = CommentTypeBean.create(bean);
            mComments.add(parentPosition + 1, commentTypeBean);

            // Example: a comment at 5 with replies at 6 and 7 and the next comment at 8. The new
            // reply goes to 6, so the replies fill 6 to 8 and the next comment moves to 9. At i=9,
            // 9-6=3 is greater than 2, so a more-reply row is inserted at 9 and the reply at 8 is
            // removed.
            for (int i = parentPosition + 1; i < mComments.size(); i++) {
                if (mComments.get(i).mCommentReplyBean != null) {
                    continue;
                } else if (mComments.get(i).mCommentMoreReplyBean != null) {
                    // An existing more-reply row already stands for the hidden replies, so the
                    // reply just above it is dropped to keep the inline count the same.
                    if (i > parentPosition + 1) {
                        mComments.remove(i - 1);
                    }
                    break;
                } else {
                    if (i - (parentPosition + 1) > MAX_DISPLAY_REPLY_COUNT) {
                        CommentMoreReplyBean moreReplyBean = new CommentMoreReplyBean();
                        moreReplyBean.isLoadingMore = false;
                        // The first two replies are already shown inline, so loading starts from
                        // page 2, fetching pageSize replies per page.
                        moreReplyBean.page = 2;
                        moreReplyBean.pageSize = MAX_DISPLAY_REPLY_COUNT;
                        moreReplyBean.parentId = mComments.get(parentPosition).mCommentBean.mId;
                        mComments.add(i, CommentTypeBean.create(moreReplyBean));
                        mComments.remove(i - 1);
                    }
                    break;
                }
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Inserts the rows directly after parentPosition, ahead of whatever row was at
     * parentPosition+1, such as a more-reply row.
     */
    public void addList(List<CommentTypeBean> typeBeanList, int parentPosition) {
        mComments.addAll(parentPosition + 1, typeBeanList);
        notifyDataSetChanged();
    }

    /**
     * Removes only this one row; reply rows under a removed comment stay unless they are removed
     * separately.
     */
    public void removeItem(int position) {
        mComments.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list rather than a copy, so any outside change must be followed by
     * notifyDataSetChanged.
     */
    public List<CommentTypeBean> getComments() {
        return mComments;
    }

    @Override
    public int getCount() {
        return mComments.size();
    }

    @Override
    public Object getItem(int position) {
        return mComments.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The id is the row position, so ids change whenever rows are inserted or removed above a
        // row.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each known type maps to itself; any other mType is treated as a comment row.
        switch (mComments.get(position).mType) {
        case TYPE_ITEM_COMMENT:
            return TYPE_ITEM_COMMENT;
        case TYPE_ITEM_COMMENT_REPLY:
            return TYPE_ITEM_COMMENT_REPLY;
        case TYPE_ITEM_COMMENT_MORE_REPLY:
            return TYPE_ITEM_COMMENT_MORE_REPLY;
        case TYPE_ITEM_COMMENT_HOT_HEADER:
            return TYPE_ITEM_COMMENT_HOT_HEADER;
        case TYPE_ITEM_COMMENT_ALL_HEADER:
            return TYPE_ITEM_COMMENT_ALL_HEADER;
        case TYPE_ITEM_COMMENT_LOADING:
            return TYPE_ITEM_COMMENT_LOADING;
        }
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of row types above, or recycled views could be handed to the wrong
        // builder.
        return 6;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentTypeBean commentTypeBean = mComments.get(position);
        switch (commentTypeBean.mType) {
        case TYPE_ITEM_COMMENT:
            convertView = getCommentView(convertView, position, commentTypeBean.mCommentBean);
            break;
        case TYPE_ITEM_COMMENT_REPLY:
            convertView = getCommentReplyView(convertView, position, commentTypeBean.mCommentReplyBean);
            break;
        case TYPE_ITEM_COMMENT_MORE_REPLY:
            convertView = getCommentMoreReplyView(convertView, position, commentTypeBean.mCommentMoreReplyBean);
            break;
        case TYPE_ITEM_COMMENT_HOT_HEADER:
        case TYPE_ITEM_COMMENT_ALL_HEADER:
            convertView = getCommentHeaderView(convertView, commentTypeBean);
            break;
        case TYPE_ITEM_COMMENT_LOADING:
            if (convertView == null) {
                // The footer is inflated only once per recycled view, because the ListView reuses
                // only views of the same view type.
                convertView = View.inflate(mContext, R.layout.book_detail_list_footer, null);
            }
            // status 2: loading finished, show the end text instead of the progress
            if (commentTypeBean.mLoadingStatus == CommentTypeBean.LOADING_FINISH) {
                convertView.findViewById(R.id.loading_progress).setVisibility(View.GONE);
                convertView.findViewById(R.id.loading_tv).setVisibility(View.VISIBLE);
            } else {
                // Any status other than LOADING_FINISH, the default included, shows the spinner
                // and hides the end text.
                convertView.findViewById(R.id.loading_progress).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.loading_tv).setVisibility(View.GONE);
            }
            break;
        default:
            break;
        }

        return convertView;
    }

    /**
     * Binds a top-level comment row. All visible state is reset on each bind because the view may
     * be recycled from another comment.
     */
    private View getCommentView(View convertView, int position, final CommentBean comment) {
        final ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            // A new view gets a holder stored as its tag, so later binds skip findViewById.
            convertView = View.inflate(mContext, R.layout.book_detail_comment_item, null);

            holder.commentRootLayout = (BottomLineLinearLayout) convertView.findViewById(R.id.comment_root_layout);
            holder.commentIcon = (VipAvatarCircleImageView) convertView.findViewById(R.id.comment_icon);
            holder.commentUserName = (TextView) convertView.findViewById(R.id.comment_user_name);
            holder.authorTag = convertView.findViewById(R.id.comment_author_tag);
            holder.commentStatus = (TextView) convertView.findViewById(R.id.comment_status);
            holder.commentText = (TextView) convertView.findViewById(R.id.comment_text);
            holder.commentZan = (TextView) convertView.findViewById(R.id.comment_zan);
            holder.ratingBar = (RatingBar) convertView.findViewById(R.id.comment_ratingbar);
            holder.agreeView = (AgreeView) convertView.findViewById(R.id.comment_agreeview);

            holder.replyLayout = (LinearLayout) convertView.findViewById(R.id.comment_reply);
            holder.replyNumText = (TextView) convertView.findViewById(R.id.comment_reply_text);

            holder.commentDelete = convertView.findViewById(R.id.comment_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // If the next row is a reply or a more-reply row, the divider is hidden and the 5dp
        // padding is used so the replies look attached. Otherwise the divider shows and 9dp is
        // used. The last row of the list always takes the second case. Padding is set only when it
        // differs, to avoid needless layout passes.
        if (mComments.size() > position + 1
                && (mComments.get(position + 1).mType == TYPE_ITEM_COMMENT_REPLY || mComments
                        .get(position + 1).mType == TYPE_ITEM_COMMENT_MORE_REPLY)) {
            holder.commentRootLayout.setLineEnable(false);
            if (holder.commentRootLayout.getPaddingBottom() != mCommentToReplyPaddingB) {
                holder.commentRootLayout.setPadding(holder.commentRootLayout.getPaddingLeft(), holder.commentRootLayout.getPaddingTop(), holder.commentRootLayout.getPaddingRight(),mCommentToReplyPaddingB);
            }
        } else {
            holder.commentRootLayout.setLineEnable(true);
            if (holder.commentRootLayout.getPaddingBottom() != mItemPaddingBottom) {
                holder.commentRootLayout.setPadding(holder.commentRootLayout.getPaddingLeft(), holder.commentRootLayout.getPaddingTop(), holder.commentRootLayout.getPaddingRight(),mItemPaddingBottom);
            }
        }

        // INVISIBLE rather than GONE keeps the tag's space, so names line up whether or not the
        // tag shows.
        holder.authorTag.setVisibility(comment.mIsAuthor ? View.VISIBLE : View.INVISIBLE);

        holder.agreeView.reset(comment.mIsCanAgree);
        // The listener is set again on every bind so it holds this row's comment and holder. After
        // one agree, mIsCanAgree is false and further taps do nothing. The count and color change
        // locally before the presenter is told.
        holder.agreeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (comment.mIsCanAgree) {
                    comment.mAgree++;
                    comment.mIsCanAgree = false;

                    holder.commentZan.setText(String.valueOf(comment.mAgree));
                    holder.commentZan.setTextColor(mContext.getResources().getColor(R.color.md_text_color));

                    holder.agreeView.startAgree();
                    mBookCommentsPresenter.thumbsUp(comment.mId);
                }
            }
        });

        // The count color shows whether the user has already agreed.
        holder.commentZan.setTextColor(mContext.getResources().getColor(comment.mIsCanAgree ? R.color.book_detail_comment_text_def : R.color.md_text_color));
        holder.commentUserName.setText(comment.mUserNick);
        holder.commentStatus.setText(comment.getShowTime());
        // A deleted comment shows a placeholder text instead of its content.
        holder.commentText.setText(comment.isDeleted() ? APP.getString(R.string.comment_is_deleted_text) : comment.mContent);
        holder.commentZan.setText(String.valueOf(comment.mAgree));
        if (mIsHideRatingBar) {
            holder.ratingBar.setVisibility(View.GONE);
        } else {
            holder.ratingBar.setVisibility(View.VISIBLE);
            holder.ratingBar.setRating(comment.mVote);
        }
        // The icon is reset to the placeholder and its tag cleared, so a recycled view never keeps
        // another user's avatar and an earlier load callback is ignored.
        holder.commentIcon.setImageResource(R.mipmap.comment_item_user_icon);
        holder.commentIcon.setTag(null);
        holder.replyNumText.setText(String.valueOf(comment.mReplyAll));

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comment id is passed as both the thread root and the reply target, with no
                // reply bean and this row's bind-time position.
                mBookCommentsPresenter.toWriteReplyComment(
                        String.format(APP.getString(R.string.comment_reply_window_title), comment.mUserNick),
                        comment.mId, comment.mId, null,position);
            }
        });

        // The delete button shows only for the current user's own comment that is not deleted; a
        // null user name hides it.
        if (comment.isDeleted() || comment.mUserName == null
                || !comment.mUserName.equals(Account.getInstance().getUserName())) {
            holder.commentDelete.setVisibility(View.GONE);
        } else {
            holder.commentDelete.setVisibility(View.VISIBLE);
            holder.commentDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBookCommentsPresenter.deleteComment(comment.mId, position);
                }
            });
        }

        holder.commentIcon.setVip(comment.mIsVip);
        if (!TextUtils.isEmpty(comment.mUserAvatar)) {
            final String filePath = FileDownloadConfig.getDownloadFullIconPathHashCode(comment.mUserAvatar);
            // The tag records which avatar this view now expects, and the load callback checks it.
            holder.commentIcon.setTag(filePath);
            VolleyLoader.getInstance().get(comment.mUserAvatar, filePath, new ImageListener() {
                @Override
                public void onErrorResponse(ErrorVolley error) {
                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    if (response.getBitmap() != null && !response.getBitmap().isRecycled()) {
                        // If the view was bound to another comment before the load finished, its
                        // tag no longer matches, or is null, and the bitmap is dropped. On error
                        // the placeholder simply stays.
                        if (filePath.equals(holder.commentIcon.getTag())) {
                            holder.commentIcon.setImageBitmap(response.getBitmap());
                        }
                    }
                }
            });
        }

        return convertView;
    }

    /**
     * Binds one reply row under a comment. The nick names, the author tag and the reply-to form
     * come from the reply bean.
     */
    private View getCommentReplyView(View convertView, int position, final CommentReplyBean replyBean) {
        ReplyViewHolder holder;
        if (convertView == null) {
            holder = new ReplyViewHolder();
            convertView = View.inflate(mContext, R.layout.book_detail_comment_reply_item, null);
            holder.replyRootLayout = (BottomLineLinearLayout) convertView.findViewById(R.id.reply_comment_root_layout);
            holder.replyViewLayout = (LinearLayout) convertView.findViewById(R.id.reply_comment_view_layout);
            holder.replyContentTextView = (TextView) convertView.findViewById(R.id.reply_content_text);
            holder.replyDelete = convertView.findViewById(R.id.comment_reply_delete);
            convertView.setTag(holder);
        } else {
            holder = (ReplyViewHolder) convertView.getTag();
        }

        // A reply whose next row is neither a reply nor a more-reply row ends its thread: its
        // divider runs to the right edge and it gets 15dp bottom padding. Other replies, including
        // one that is the very last list row, get an inset divider and no padding.
        if (mComments.size() > position + 1
                && mComments.get(position + 1).mType != TYPE_ITEM_COMMENT_REPLY
                && mComments.get(position + 1).mType != TYPE_ITEM_COMMENT_MORE_REPLY) {
            holder.replyRootLayout.setLinePaddingRight(0);
            if (holder.replyRootLayout.getPaddingBottom() != mReplyLastPaddingBottom) {
                holder.replyRootLayout.setPadding(0, 0, 0, mReplyLastPaddingBottom);
            }
        } else {
            holder.replyRootLayout.setLinePaddingRight(mReplyLinePaddingRight);
            if (holder.replyRootLayout.getPaddingBottom() != 0) {
                holder.replyRootLayout.setPadding(0, 0, 0, 0);
            }
        }

        // The same rule as for comments: only the current user's own reply that is not deleted can
        // be deleted.
        if (replyBean.isDeleted() || replyBean.userName == null || !replyBean.userName.equals(Account.getInstance().getUserName())) {
            holder.replyDelete.setVisibility(View.GONE);
        } else {
            holder.replyDelete.setVisibility(View.VISIBLE);
            holder.replyDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBookCommentsPresenter.deleteComment(replyBean.id,position);
                }
            });
        }

        String replyNick = replyBean.nickName;
        String replyNickBy = replyBean.repliedNickName;
        // An author suffix is added to either name whose user name equals the reply's mAuthor.
        if (!TextUtils.isEmpty(replyBean.userName) && replyBean.userName.equals(replyBean.mAuthor)) {
            replyNick = replyNick + "(" + APP.getAppContext().getResources().getString(R.string.chat_comment_author) +")";
        }
        if (!TextUtils.isEmpty(replyBean.repliedUserName) && replyBean.repliedUserName.equals(replyBean.mAuthor)) {
            replyNickBy = replyNickBy + "(" + APP.getAppContext().getResources().getString(R.string.chat_comment_author) +")";
        }

        String content;
        // A reply whose parentId differs from parentCommentId answers another reply; a null
        // parentId is treated as a direct reply.
        if (replyBean.parentId != null && !replyBean.parentId.equals(replyBean.parentCommentId)) {
            // reply to another reply: show both nick names
            content = String.format(APP.getString(R.string.comment_reply_other_name), replyNick, replyNickBy,
                    replyBean.isDeleted() ? APP.getString(R.string.comment_is_deleted_text) : replyBean.content);
        } else {
            // direct reply to the comment
            content = String.format(APP.getString(R.string.comment_reply_name), replyNick,
                    replyBean.isDeleted() ? APP.getString(R.string.comment_is_deleted_text) : replyBean.content);
        }

        // The formatted text is parsed as HTML before it is shown.
        holder.replyContentTextView.setText(Html.fromHtml(content));

        holder.replyViewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping your own reply does nothing.
                if (Account.getInstance().getUserName().equals(replyBean.userName)) {
                    return;
                }

                // Walks upward to the nearest comment row to find the thread's parent. For
                // example, with a comment at 3 and replies at 4 and 5, tapping 5 checks 4 and then
                // settles on 3. If no comment row is found, the tap is ignored.
                int parentPosition = position - 1;
                while (parentPosition >= 0 && mComments.get(parentPosition).mType != TYPE_ITEM_COMMENT) {
                    parentPosition--;
                }

                if (parentPosition < 0) {
                    return;
                }

                // parentCommentId is the thread root and the reply's own id is the target, so the
                // new reply is addressed to this reply.
                mBookCommentsPresenter.toWriteReplyComment(
                        String.format(APP.getString(R.string.comment_reply_window_title), replyBean.nickName),
                        replyBean.parentCommentId, replyBean.id, replyBean, parentPosition);
            }
        });

        return convertView;
    }

    /**
     * Binds the row under a comment's inline replies. While loading, only the spinner shows.
     * Otherwise it offers to load the next page or reports that none remain, and offers collapse
     * once extra pages have been loaded.
     */
    private View getCommentMoreReplyView(View convertView, int position, final CommentMoreReplyBean moreReplyBean) {
        MoreReplyViewHolder holder;
        if (convertView == null) {
            holder = new MoreReplyViewHolder();
            convertView = View.inflate(mContext, R.layout.book_detail_comment_more_reply_item, null);
            holder.loadMoreView = (TextView) convertView.findViewById(R.id.more_reply_text);
            holder.collapseView = (TextView) convertView.findViewById(R.id.collapse_text);
            holder.loadBar = (MaterialProgressBar) convertView.findViewById(R.id.comment_loading_bar);
            convertView.setTag(holder);
        } else {
            holder = (MoreReplyViewHolder) convertView.getTag();
        }

        if (moreReplyBean.isLoadingMore) {
            holder.loadMoreView.setVisibility(View.GONE);
            holder.loadMoreView.setOnClickListener(null);

            holder.collapseView.setVisibility(View.GONE);

            holder.loadBar.setVisibility(View.VISIBLE);
        } else {
            holder.loadMoreView.setVisibility(View.VISIBLE);
            holder.loadBar.setVisibility(View.GONE);

            // A negative pageCount is treated as an unknown total, so loading stays available.
            // With page 3 and pageCount 2, the "no more" text shows and taps do nothing.
            if (moreReplyBean.pageCount >= 0 && moreReplyBean.page > moreReplyBean.pageCount) {
                holder.loadMoreView.setText(R.string.comment_no_more_reply);
                holder.loadMoreView.setOnClickListener(null);
            } else {
                holder.loadMoreView.setText(R.string.comment_show_more_reply);
                // The bean travels in the view tag, so the listener reads the bean that is current
                // at click time.
                holder.loadMoreView.setTag(moreReplyBean);
                holder.loadMoreView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommentMoreReplyBean bean = (CommentMoreReplyBean) v.getTag();
                        // Marks the row as loading and redraws at once so the spinner replaces the
                        // text before the request starts. position - 1 is the row just above this
                        // one.
                        bean.isLoadingMore = true;
                        notifyDataSetChanged();

                        mBookCommentsPresenter.loadMoreReplyComment(bean.parentId, bean.page, bean.pageSize,position - 1);
                    }
                });
            }

            // Page 2 means only the inline replies are shown, so there is nothing to collapse.
            // INVISIBLE keeps the row's layout steady.
            if (moreReplyBean.page == 2) {
                holder.collapseView.setVisibility(View.INVISIBLE);
            } else {
                holder.collapseView.setVisibility(View.VISIBLE);
                holder.collapseView.setTag(moreReplyBean);
                holder.collapseView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CommentMoreReplyBean bean = (CommentMoreReplyBean) v.getTag();
                        // (page-2)*pageSize estimates how many loaded rows lie above; the loop
                        // then walks up to the nearest comment row. For example, with a comment at
                        // 10, pageSize 2, page 4 and this row at 17, the walk starts at 13 and
                        // stops at 10.
                        int parentCommentPosition = position - 1;
                        if (bean.page > 2 && bean.pageSize > 0) {
                            parentCommentPosition = position - (bean.page - 2) * bean.pageSize;
                        }
                        while (parentCommentPosition >= 0 && mComments.get(parentCommentPosition).mType != TYPE_ITEM_COMMENT) {
                            parentCommentPosition--;
                        }

                        if (parentCommentPosition >= 0) {
                            // Only the first pageSize replies are kept. In the example, the first
                            // removed index is 13, and 17-13=4 rows are removed there one by one,
                            // so this row moves up to 13.
                            int collapseFirstPosition = parentCommentPosition + 1 + bean.pageSize;
                            for (int i = collapseFirstPosition; i < position; i++) {
                                mComments.remove(collapseFirstPosition);
                            }
                            // The bean's paging state is reset before the redraw so the row shows
                            // again as it did before anything was loaded.
                            bean.resetMoreReply();
                            notifyDataSetChanged();
                        }
                        // The event is sent on every collapse tap, even when no parent comment row
                        // was found.
                        BEvent.gaEvent("ChatStory", "comment_stop", moreReplyBean.parentId, null);
                    }
                });
            }
        }

        return convertView;
    }

    /**
     * Hot and recent headers share one layout; only the title text depends on the row type.
     */
    private View getCommentHeaderView(View convertView, CommentTypeBean commentTypeBean) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = View.inflate(mContext, R.layout.comment_detail_header_item, null);
            holder.titleView = (TextView) convertView.findViewById(R.id.comment_header_title);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        if (commentTypeBean.mType == TYPE_ITEM_COMMENT_HOT_HEADER) {
            holder.titleView.setText(R.string.book_detail_hot_comment);
        } else if (commentTypeBean.mType == TYPE_ITEM_COMMENT_ALL_HEADER) {
            holder.titleView.setText(R.string.book_detail_recent_comment);
        }
        return convertView;
    }

    /**
     * Cached child views of a comment row, stored as the row view's tag.
     */
    static class ViewHolder {
        BottomLineLinearLayout commentRootLayout;
        VipAvatarCircleImageView commentIcon;
        TextView commentUserName;
        View authorTag;
        TextView commentStatus;
        TextView commentText;
        TextView commentZan;
        RatingBar ratingBar;
        AgreeView agreeView;
        LinearLayout replyLayout;
        TextView replyNumText;
        View commentDelete;
    }

    /**
     * Cached child views of a reply row.
     */
    static class ReplyViewHolder {
        BottomLineLinearLayout replyRootLayout;
        LinearLayout replyViewLayout;
        TextView replyContentTextView;
        View replyDelete;
    }

    /**
     * Cached child views of a more-reply row: the load text, the collapse text and the spinner.
     */
    static class MoreReplyViewHolder {
        TextView loadMoreView;
        TextView collapseView;
        MaterialProgressBar loadBar;
    }

    static class HeaderViewHolder {
        TextView titleView;
    }

    /**
     * Later binds need mContext to inflate views and read colors, so call this only once the list
     * is no longer drawn.
     */
    public void clearContext() {
        this.mContext = null;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Both header types stay pinned at the top while their section scrolls.
        return viewType == TYPE_ITEM_COMMENT_ALL_HEADER || viewType == TYPE_ITEM_COMMENT_HOT_HEADER;
    }
}
