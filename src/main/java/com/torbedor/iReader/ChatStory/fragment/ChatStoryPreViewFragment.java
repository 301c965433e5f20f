/*
 * Previews a chapter from the local database as readers see it. The arguments give storyTid,
 * chapterTid and firstMsgTid, and all messages from that first one on are loaded at creation. The
 * adapter starts empty; showNext appends the next loaded message and scrolls to it. It runs once
 * at creation and again on every tap of the read view, so the preview grows by one message per
 * tap.
 */
package com.torbedor.iReader.ChatStory.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.iReader.ChatStory.R;
import com.torbedor.iReader.ChatStory.adapter.StoryChatMessageAdapter;
import com.torbedor.iReader.ChatStory.bean.StoryWriteMessageItemBean;
import com.torbedor.iReader.ChatStory.db.ChatDBAdapter;
import com.torbedor.iReader.ChatStory.ui.ItemSpace;
import com.torbedor.iReader.ChatStory.ui.ReadRecycleView;
import com.torbedor.iReader.ui.extension.view.ZYTitleBar;

import java.util.List;

/**
 * 预览(类型9): 数据库中的章节按读者看到的样子显示,每点一次多显示一条
 */
public class ChatStoryPreViewFragment extends ChatStoryFragmentBase {

    private List<StoryWriteMessageItemBean> mBeans;
    private StoryChatMessageAdapter mAdapter;
    private ReadRecycleView mReadView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getGuestureView(inflater.inflate(R.layout.chat_story_read_layout, container, false));
        Bundle arguments = getArguments();
        // Loaded once, so later database changes don't show until the fragment is created again.
        mBeans = ChatDBAdapter.getInstance().queryMessageFromPosition(arguments.getLong("storyTid"),
                arguments.getLong("chapterTid"), arguments.getLong("firstMsgTid"));
        ZYTitleBar titleBar = (ZYTitleBar) findViewById(R.id.chat_story_title);
        titleBar.setTitleText(getString(R.string.chat_story_preview));
        titleBar.getLeftIconView().setImageResource(R.mipmap.chat_story_back);
        titleBar.getLeftIconView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeTopFragment();
            }
        });
        // The bottom options row is hidden, leaving only the title bar and the messages.
        findViewById(R.id.read_bottom_option).setVisibility(View.GONE);
        mAdapter = new StoryChatMessageAdapter(getActivity());
        mReadView = (ReadRecycleView) findViewById(R.id.message_recycleview);
        mReadView.addItemDecoration(new ItemSpace());
        mReadView.setAdapter(mAdapter);
        // Only taps matter here; move, long press and down are ignored.
        mReadView.setReadTouchListener(new ReadRecycleView.TouchListener() {
            @Override
            public void onClick() {
                showNext();
            }

            @Override
            public void onMove(boolean isUp) {
            }

            @Override
            public void onLongClick() {
            }

            @Override
            public void onDown() {
            }
        });
        showNext();
        return view;
    }

    private void showNext() {
        // getCurrentPosition is -1 when the adapter is empty, so the first call shows index 0;
        // with 3 messages shown the next is index 3, and past the last message taps do nothing.
        int position = mAdapter.getCurrentPosition() + 1;
        if (position < mBeans.size()) {
            mAdapter.addBean(mBeans.get(position));
            // Keeps the newest message in view.
            mReadView.scrollToPosition(position);
        }
    }
}
