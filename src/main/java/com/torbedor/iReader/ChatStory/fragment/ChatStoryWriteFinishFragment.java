/*
 * Shows the page reached after a story is published. onCreate reads the story bean from the
 * fragment arguments, and onCreateView shows the success text with the story name, plus the local
 * cover when that file exists. The share button hands the story fields to ShareUtils. The back
 * icon goes through the overridden removeTopFragment, which closes several fragments in one call
 * instead of one.
 */
package com.torbedor.iReader.ChatStory.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.iReader.ChatStory.R;
import com.torbedor.iReader.ChatStory.ChatStoryFragmentManager;
import com.torbedor.iReader.ChatStory.bean.ChatStoryInfoBean;
import com.torbedor.iReader.ChatStory.util.ShareUtils;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.FILE;

/**
 * 故事发布完成页面
 */
public class ChatStoryWriteFinishFragment extends ChatStoryFragmentBase implements View.OnClickListener {

    /**
     * Set in onCreate from the "story_bean" argument and read by onCreateView and onClick, so this
     * fragment must be started with that argument.
     */
    private ChatStoryInfoBean mStoryInfoBean;

    @Override
    public void initScreenTag() {
        mScreenTag = "ChatStoryWriteFinishFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStoryInfoBean = (ChatStoryInfoBean) getArguments().getSerializable("story_bean");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Gesture handling is switched off before getGuestureView wraps the layout for this page.
        setGuestureEnable(false);
        getGuestureView(inflater.inflate(R.layout.fragment_chat_story_write_finish_layout, null));

        TextView finishText = (TextView) findViewById(R.id.chat_finish_text);
        // The text has two lines: the success string, then the story name.
        finishText.setText(APP.getString(R.string.chat_story_publish_succ) + "\n" + mStoryInfoBean.name);
        // The cover is shown only from a local file. Without one, the image view keeps whatever
        // the layout gives it.
        if (!TextUtils.isEmpty(mStoryInfoBean.coverPath) && FILE.isExist(mStoryInfoBean.coverPath)) {
            ImageView cover = (ImageView) findViewById(R.id.iv_cover);
            cover.setImageBitmap(VolleyLoader.getInstance().get(APP.getAppContext(), mStoryInfoBean.coverPath));
        }
        findViewById(R.id.chat_write_share).setOnClickListener(this);
        findViewById(R.id.back_icon).setOnClickListener(this);
        return mRootView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.chat_write_share) {
            // bookId is sent as text, and the last argument is the literal "write".
            ShareUtils.toShare(String.valueOf(mStoryInfoBean.bookId), mStoryInfoBean.name, mStoryInfoBean.desc,
                    mStoryInfoBean.smallCoverUrl, "write");
        } else if (v.getId() == R.id.back_icon) {
            removeTopFragment();
        }
    }

    /**
     * 一次关闭写作的三个页面: 编辑章节、故事信息和本页, 并刷新用户主页
     */
    @Override
    public void removeTopFragment() {
        // All three fragments go in one call with the right-push animations, and
        // refreshUserStoryData runs only after they are removed.
        ChatStoryFragmentManager.getInstance().removeFragments(0, 3, R.anim.push_right_in, R.anim.push_right_out);
        refreshUserStoryData();
    }
}
