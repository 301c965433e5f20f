/*
 * Shows one of the user's stories with its cover, name, description and chapter rows, and opens
 * the editor screens from them. The story bean arrives in the arguments under "story_bean"; the
 * refresh methods requery it from ChatDBAdapter by tid and replace it, so later clicks pass the
 * fresh copy on. The chapter LinearLayout holds two fixed header rows followed by one row per
 * chapter, and refreshChapterData rebuilds only the rows after the headers. Taps on the
 * description edit button, the create-chapter button and the chapter rows open screens through
 * ChatStoryFragmentManager.
 */
package com.torbedor.iReader.ChatStory.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReader.ChatStory.R;
import com.torbedor.iReader.ChatStory.ChatStoryFragmentManager;
import com.torbedor.iReader.ChatStory.bean.ChatChapterBean;
import com.torbedor.iReader.ChatStory.bean.ChatStoryInfoBean;
import com.torbedor.iReader.ChatStory.db.ChatDBAdapter;

/**
 * 故事的章节详情: cover, name, description and the chapters of one of the user's stories (type 7)
 */
public class ChatStoryChapterDetailFragment extends ChatStoryFragmentBase implements View.OnClickListener {

    /**
     * refreshChapterData keeps children 0 and 1, so adding or removing a header row means changing
     * this count too.
     */
    private static final int HEADER_COUNT = 2; // info item + create-chapter item

    private ChatStoryInfoBean mStoryInfoBean;
    private LinearLayout mChapterList;
    private ImageView mCoverImage;
    private TextView mStoryName;
    private TextView mStoryDesc;

    @Override
    public void initScreenTag() {
        mScreenTag = "ChatStoryChapterDetailFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must carry "story_bean"; every refresh reads its tid.
        mStoryInfoBean = (ChatStoryInfoBean) getArguments().getSerializable("story_bean");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before any findViewById here, because that searches the mRootView this call
        // stores.
        getGuestureView(inflater.inflate(R.layout.fragment_chat_story_chapter_detail_layout, null));
        findViewById(R.id.chat_back_image).setOnClickListener(this);
        mCoverImage = (ImageView) findViewById(R.id.tool_image);
        mChapterList = (LinearLayout) findViewById(R.id.chat_story_chapter_list);

        // The header rows are added before refreshChapterData runs, since it expects them at
        // indices 0 and 1.
        View info = inflater.inflate(R.layout.chat_chapter_detail_info_item_layout, mChapterList, false);
        mStoryName = (TextView) info.findViewById(R.id.chat_story_book_name);
        mStoryDesc = (TextView) info.findViewById(R.id.chat_story_book_desc);
        info.findViewById(R.id.chat_story_book_desc_edit).setOnClickListener(this);
        mChapterList.addView(info);
        View control = inflater.inflate(R.layout.chat_chapter_detail_control_item_layout, mChapterList, false);
        control.findViewById(R.id.chat_write_create_chapter).setOnClickListener(this);
        mChapterList.addView(control);

        refreshStoryInfo();
        reloadStoryCover();
        refreshChapterData();
        return mRootView;
    }

    public void refreshStoryInfo() {
        // Reloads from the database by tid and replaces the bean, so the name and description show
        // saved changes; an empty name shows the no-title string.
        mStoryInfoBean = ChatDBAdapter.getInstance().queryStoryInfo(mStoryInfoBean.tid);
        mStoryName.setText(TextUtils.isEmpty(mStoryInfoBean.name)
                ? getString(R.string.chat_story_no_title_story) : mStoryInfoBean.name);
        mStoryDesc.setText(mStoryInfoBean.desc);
    }

    public void reloadStoryCover() {
        mStoryInfoBean = ChatDBAdapter.getInstance().queryStoryInfo(mStoryInfoBean.tid);
        // The local cover path and the small cover URL are both handed over, and showCover decides
        // which one to use.
        ChatStoryUserFragment.showCover(mCoverImage, mStoryInfoBean.coverPath, mStoryInfoBean.smallCoverUrl);
    }

    public void refreshChapterData() {
        // Removes everything after the headers: with 5 children it removes 3, starting at index 2.
        mChapterList.removeViews(HEADER_COUNT, mChapterList.getChildCount() - HEADER_COUNT);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (ChatChapterBean chapter : ChatDBAdapter.getInstance().queryChapterList(mStoryInfoBean.tid)) {
            View item = inflater.inflate(R.layout.chat_write_chapter_item_layout, mChapterList, false);
            ((TextView) item.findViewById(R.id.chat_write_chapter_name)).setText(TextUtils.isEmpty(chapter.name)
                    ? getString(R.string.chat_story_no_title_chapter) : chapter.name);
            // 已发布的章节有服务器章节id
            item.findViewById(R.id.chat_write_chapter_control).setVisibility(chapter.chapterId > 0 ? View.VISIBLE : View.GONE);
            // The chapter is kept on the row so onClick can pass it on as chapter_bean.
            item.setTag(chapter);
            item.setOnClickListener(this);
            mChapterList.addView(item);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.chat_back_image) {
            removeTopFragment();
            return;
        }
        // Every tap other than back starts from a bundle holding the current story with
        // is_next_step set to false.
        Bundle bundle = new Bundle();
        bundle.putSerializable("story_bean", mStoryInfoBean);
        bundle.putBoolean("is_next_step", false);
        if (v.getId() == R.id.chat_story_book_desc_edit) {
            ChatStoryFragmentManager.getInstance().startFragment(ChatStoryFragmentManager.TYPE_CHAT_WRITE_DESC, bundle);
        } else {
            // 章节行: edit that chapter; create-chapter row (no tag): a new chapter
            bundle.putBoolean("is_next_step", mStoryInfoBean.bookId <= 0); // 草稿: next step publishes the story
            bundle.putSerializable("chapter_bean", (ChatChapterBean) v.getTag());
            ChatStoryFragmentManager.getInstance().startFragment(ChatStoryFragmentManager.TYPE_CHAT_WRITE_DETAIL, bundle);
        }
    }
}
