/*
 * Drives the chapter editor list, where adapter position 0 is the chapter-name field, positions 1
 * to N show the N saved messages in mBeans, and the last position is the input row bound to
 * mInputBean. ItemHolder's text watcher copies typed text into each row's bean, and its focus
 * listener records which bean is being edited. saveFocusItemData writes a changed chapter name and
 * any edited messages through ChatDBAdapter. It then turns non-blank input into a new message,
 * linked onto the end of the chapter's chain of message tids. Every database write also sets
 * mIsUpdateChapter, which callers read through isUpdateChapter.
 */
package com.torbedor.iReader.ChatStory.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReader.ChatStory.R;
import com.torbedor.iReader.ChatStory.bean.ChatChapterBean;
import com.torbedor.iReader.ChatStory.bean.ChatStoryInfoBean;
import com.torbedor.iReader.ChatStory.bean.StoryWriteMessageItemBean;
import com.torbedor.iReader.ChatStory.db.ChatDBAdapter;
import com.torbedor.iReader.ChatStory.fragment.ChapterWriteMessageFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 编辑章节的消息列表: 第一项是章节名, 中间是已保存的消息, 最后一项是正在输入的消息。
 * 输入框的内容随输入同步到bean中, 保存时写入数据库。
 */
public class ChatWriteMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Only position 0 uses TYPE_HEADER; every other position, including the input row, uses
     * TYPE_MESSAGE.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_MESSAGE = 1;

    private ChapterWriteMessageFragment mFragment;
    /**
     * Used to look up bound holders so a single row can be refreshed; setChatRecyclerView must be
     * called before notifyFocusItem or addMessage run.
     */
    private RecyclerView mRecyclerView;
    private List<StoryWriteMessageItemBean> mBeans = new ArrayList<>(); // 已保存的消息, 按链表顺序
    private StoryWriteMessageItemBean mInputBean = new StoryWriteMessageItemBean(); // 正在输入的消息
    private StoryWriteMessageItemBean mFocusBean = mInputBean; // 正在编辑的消息, 为空表示章节名
    private List<StoryWriteMessageItemBean> mEditedBeans = new ArrayList<>(); // 修改了内容还未保存的消息
    private String mChapterName; // 章节名输入框的内容
    /**
     * Set by every database write in this adapter and never reset here.
     */
    private boolean mIsUpdateChapter = false;

    /**
     * The beans are copied into a new list, so adds and removals here leave the caller's list
     * alone; a null list starts an empty chapter.
     */
    public ChatWriteMessageAdapter(ChapterWriteMessageFragment fragment, List<StoryWriteMessageItemBean> beans) {
        mFragment = fragment;
        if (beans != null) {
            mBeans.addAll(beans);
        }
    }

    public void setChatRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    public List<StoryWriteMessageItemBean> getBeans() {
        return mBeans;
    }

    public boolean isMsgEmpty() {
        return mBeans.isEmpty();
    }

    public boolean isUpdateChapter() {
        return mIsUpdateChapter;
    }

    public StoryWriteMessageItemBean getEditingBean() {
        return mFocusBean;
    }

    /**
     * Null gives -1 and the input bean gives the last position; a saved bean at list index i gives
     * i + 1, so index 0 is position 1, just below the header.
     */
    public int getFocusItemPosition() {
        if (mFocusBean == null) {
            return -1;
        }
        if (mFocusBean == mInputBean) {
            return getItemCount() - 1;
        }
        return mBeans.indexOf(mFocusBean) + 1;
    }

    /**
     * 正在编辑的消息换了角色
     */
    public void notifyFocusItem() {
        // Only a saved message (tid above 0) has a row to write; the unsaved input bean just has
        // its row redrawn with the new role.
        if (mFocusBean.tid > 0) {
            ChatDBAdapter.getInstance().updateMessage(mFocusBean);
            mIsUpdateChapter = true;
        }
        // The holder is null when the row is not laid out; that row picks up the role on its next
        // bind instead.
        ItemHolder holder = (ItemHolder) mRecyclerView.findViewHolderForAdapterPosition(getFocusItemPosition());
        if (holder != null) {
            bindRole(holder);
        }
    }

    /**
     * 保存章节名、修改过的消息, 并把输入的消息存为新消息
     */
    public void saveFocusItemData() {
        // mChapterName stays null until the header field reports a text change, and while it is
        // null the stored name is not touched.
        if (mChapterName != null) {
            String name = mChapterName.trim();
            ChatChapterBean chapter = mFragment.getChapterBeanNoCreate();
            // The trimmed text is compared with the stored name, and a missing chapter or name
            // counts as empty, so " Ch1 " against "Ch1" writes nothing. getChapterBeanNoCreate is
            // used for the comparison, and getChapterBean only once the name differs.
            if (!name.equals(chapter == null || chapter.name == null ? "" : chapter.name)) {
                chapter = mFragment.getChapterBean();
                chapter.name = name;
                ChatDBAdapter.getInstance().updateChapter(chapter);
                mIsUpdateChapter = true;
            }
        }

        for (StoryWriteMessageItemBean bean : mEditedBeans) {
            ChatDBAdapter.getInstance().updateMessage(bean);
            mIsUpdateChapter = true;
        }
        // Cleared after flushing, so the same beans are not written again on the next save.
        mEditedBeans.clear();

        // Blank or whitespace-only input creates no message, and the new message stores the
        // trimmed text.
        String content = mInputBean.getContent() == null ? "" : mInputBean.getContent().trim();
        if (content.length() > 0) {
            addMessage(content);
        }
    }

    private void addMessage(String content) {
        ChatStoryInfoBean story = mFragment.getStoryInfoBean(); // 第一条消息时创建故事和章节
        ChatChapterBean chapter = mFragment.getChapterBean();

        // The new message takes the input row's type and role, and originRoleName starts equal to
        // that role name.
        StoryWriteMessageItemBean bean = new StoryWriteMessageItemBean();
        bean.storyTid = story.tid;
        bean.chapterTid = chapter.tid;
        bean.mType = mInputBean.mType;
        bean.mRoleName = mInputBean.mRoleName;
        bean.originRoleName = bean.mRoleName;
        bean.setContent(content);
        // The tid returned by the insert is needed below to link this message into the chapter.
        bean.tid = ChatDBAdapter.getInstance().insertMessage(bean);

        // 接到链表末尾
        if (mBeans.isEmpty()) {
            // An empty list means this is the chapter's first message, so the chapter points to
            // it; otherwise the previous tail's nextMsgTid does.
            chapter.firstMessageTid = bean.tid;
            ChatDBAdapter.getInstance().updateChapter(chapter);
        } else {
            StoryWriteMessageItemBean last = mBeans.get(mBeans.size() - 1);
            last.nextMsgTid = bean.tid;
            ChatDBAdapter.getInstance().updateMessage(last);
        }
        mIsUpdateChapter = true;

        // 输入项保持原角色, 清空内容
        ItemHolder inputHolder = (ItemHolder) mRecyclerView.findViewHolderForAdapterPosition(getItemCount() - 1);
        // inputHolder was looked up at getItemCount() - 1 before mBeans grows, while that position
        // is still the input row.
        mInputBean.setContent(null);
        if (inputHolder != null) {
            inputHolder.mContent.setText(null);
        }
        mBeans.add(bean);
        // After the add, the new bean sits at list index size - 1, which is adapter position size.
        // With two saved messages, the third is inserted at position 3 and the input row moves to
        // 4.
        notifyItemInserted(mBeans.size());
        mRecyclerView.scrollToPosition(getItemCount() - 1);
    }

    /**
     * 删除正在编辑的消息
     */
    public void removeEditingBean() {
        // indexOf gives -1 for the input bean or a null focus, so only a saved message can be
        // removed.
        int index = mBeans.indexOf(mFocusBean);
        if (index < 0) {
            return;
        }
        StoryWriteMessageItemBean bean = mBeans.remove(index);
        // Before the row is deleted, the chapter head or the previous message is relinked to the
        // removed message's next tid, which keeps the chain unbroken.
        if (index == 0) {
            ChatChapterBean chapter = mFragment.getChapterBean();
            chapter.firstMessageTid = bean.nextMsgTid;
            ChatDBAdapter.getInstance().updateChapter(chapter);
        } else {
            StoryWriteMessageItemBean prev = mBeans.get(index - 1);
            prev.nextMsgTid = bean.nextMsgTid;
            ChatDBAdapter.getInstance().updateMessage(prev);
        }
        ChatDBAdapter.getInstance().deleteMessage(bean.tid);
        // Dropped from the pending edits so a later save does not pass the deleted message to
        // updateMessage.
        mEditedBeans.remove(bean);
        mIsUpdateChapter = true;

        mFocusBean = mInputBean;
        mFragment.setDeleteMessageVisible(false);
        // The removed row's adapter position is its list index plus one for the header.
        notifyItemRemoved(index + 1);
    }

    @Override
    public int getItemCount() {
        // The header and the input row are always present, so an empty chapter still shows 2 rows.
        return mBeans.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_MESSAGE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = viewType == TYPE_HEADER ? R.layout.chat_write_detail_chapter_item : R.layout.chat_story_write_item;
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new ItemHolder(view, viewType == TYPE_HEADER);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ItemHolder holder = (ItemHolder) viewHolder;
        if (position == 0) {
            ChatChapterBean chapter = mFragment.getChapterBeanNoCreate();
            // Text typed into the header but not yet saved takes precedence over the stored
            // chapter name.
            holder.mContent.setText(mChapterName != null ? mChapterName : chapter == null ? null : chapter.name);
            return;
        }
        // Positions 1 to mBeans.size() are saved messages, and the position after them is the
        // input row.
        holder.mBean = position <= mBeans.size() ? mBeans.get(position - 1) : mInputBean;
        // mBean is set before setText because setText fires afterTextChanged; the equality check
        // there then sees matching content and does not mark the bean edited.
        holder.mContent.setText(holder.mBean.getContent());
        bindRole(holder);
    }

    private void bindRole(ItemHolder holder) {
        boolean isMainRole = holder.mBean.mType == 1; // 主角在右边
        holder.mName.setText(holder.mBean.mRoleName);
        ((LinearLayout) holder.itemView).setGravity(isMainRole ? Gravity.RIGHT : Gravity.LEFT);
        holder.mContent.setBackgroundResource(isMainRole ? R.drawable.chat_write_main_item_bg : R.drawable.chat_write_other_item_bg);
    }

    /**
     * One holder class serves both the header and the message rows, listening to its own EditText
     * for text, focus and IME actions. The listeners stay attached while mBean is swapped on each
     * bind.
     */
    private class ItemHolder extends RecyclerView.ViewHolder implements TextWatcher, View.OnFocusChangeListener, TextView.OnEditorActionListener {

        private boolean mIsHeader;
        private TextView mName;
        private EditText mContent;
        private StoryWriteMessageItemBean mBean;

        ItemHolder(View view, boolean isHeader) {
            super(view);
            mIsHeader = isHeader;
            mName = (TextView) view.findViewById(R.id.chat_write_item_name);
            mContent = (EditText) view.findViewById(isHeader ? R.id.chat_chapter_name_text : R.id.chat_write_item_content);
            mContent.addTextChangedListener(this);
            mContent.setOnFocusChangeListener(this);
            mContent.setOnEditorActionListener(this);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            // Header text only updates mChapterName, while message text is copied into the bean.
            if (mIsHeader) {
                mChapterName = text;
            } else if (mBean != null && !TextUtils.equals(text, mBean.getContent())) {
                mBean.setContent(text);
                // Only saved messages are queued for the next save, and the contains check keeps
                // each one in the queue only once.
                if (mBean.tid > 0 && !mEditedBeans.contains(mBean)) {
                    mEditedBeans.add(mBean);
                }
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // The header's holder has no bean, so focusing it stores null; the delete action
                // is offered only for saved messages.
                mFocusBean = mBean;
                mFragment.setDeleteMessageVisible(mBean != null && mBean.tid > 0);
            }
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the input row sends on the IME action; returning false elsewhere leaves the
            // action to default handling.
            if (mIsHeader || mBean != mInputBean) {
                return false;
            }
            saveFocusItemData(); // 发送输入的消息
            return true;
        }
    }
}
