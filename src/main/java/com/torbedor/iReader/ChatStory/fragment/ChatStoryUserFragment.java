/*
 * Builds the signed-in user's story page. onCreateView inflates the layout, shows the account's
 * user name, wires the create and reading-list entries, and fills the published list through
 * refreshStoryList, which reads every story from the local chat database. Each story row carries
 * its bean as the view tag, and onClick passes that bean on through ChatStoryFragmentManager.
 * showCover is a static, package-visible helper that prefers an existing local cover file and
 * otherwise loads the cover from its URL.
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
import com.torbedor.iReader.ChatStory.bean.ChatStoryInfoBean;
import com.torbedor.iReader.ChatStory.db.ChatDBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.tools.FILE;

import java.util.List;

/**
 * 用户主页: the signed-in user's stories, the create entry and the reading list entry (type 2)
 */
public class ChatStoryUserFragment extends ChatStoryFragmentBase implements View.OnClickListener {

    private LinearLayout mStoryList;
    private View mNoStoryText;

    @Override
    public void initScreenTag() {
        mScreenTag = "ChatStoryUserFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout goes through getGuestureView, and the method returns mRootView
        // rather than the inflated view, so the findViewById calls below come after this step.
        getGuestureView(inflater.inflate(R.layout.fragment_chat_story_user_layout, null));
        ((TextView) findViewById(R.id.chat_user_name)).setText(Account.getInstance().getUserName());
        mStoryList = (LinearLayout) findViewById(R.id.chat_published_list);
        mNoStoryText = findViewById(R.id.chat_published_no_data);
        findViewById(R.id.chat_create_layout).setOnClickListener(this);
        findViewById(R.id.chat_story_more_read_list).setOnClickListener(this);
        // The first fill happens at view creation. refreshStoryList is public and rebuilds every
        // row from scratch each time it is called.
        refreshStoryList();
        return mRootView;
    }

    public void refreshStoryList() {
        // Clearing all rows first keeps a repeated refresh from appending the same stories a
        // second time.
        mStoryList.removeAllViews();
        List<ChatStoryInfoBean> stories = ChatDBAdapter.getInstance().queryAllStoryInfoList();
        // The empty-state text shows only when the query returns no stories. With three stories it
        // is GONE and three rows are added below.
        mNoStoryText.setVisibility(stories.isEmpty() ? View.VISIBLE : View.GONE);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (ChatStoryInfoBean story : stories) {
            // Passing the parent with attachToRoot false gives the row the list's layout params,
            // while addView below attaches it exactly once.
            View item = inflater.inflate(R.layout.chat_story_reading_item_layout, mStoryList, false);
            ((TextView) item.findViewById(R.id.reading_story_name)).setText(TextUtils.isEmpty(story.name)
                    ? getString(R.string.chat_story_no_title_story) : story.name);
            ((TextView) item.findViewById(R.id.reading_story_uv)).setText(ChatDBAdapter.getInstance().queryChapterList(story.tid).size() + getString(R.string.story_chapter));
            // Each row's chapter count above comes from a separate chapter query per story, so a
            // list of n stories makes n extra database queries.
            showCover((ImageView) item.findViewById(R.id.reading_story_cover), story.coverPath, story.smallCoverUrl);
            // onClick's fallback branch casts the tag back to ChatStoryInfoBean, so any clickable
            // view that is not one of the two entries must carry a story bean as its tag.
            item.setTag(story);
            item.setOnClickListener(this);
            mStoryList.addView(item);
        }
    }

    @Override
    public void onClick(View v) {
        Bundle bundle = null;
        // Chapter detail is the default because any click that matches neither entry id is treated
        // as a story row.
        int type = ChatStoryFragmentManager.TYPE_CHAT_CHAPTER_DETAIL; // 点击故事
        if (v.getId() == R.id.chat_create_layout) {
            type = ChatStoryFragmentManager.TYPE_CHAT_WRITE_DETAIL;
        } else if (v.getId() == R.id.chat_story_more_read_list) {
            type = ChatStoryFragmentManager.TYPE_CHAT_READING_LIST;
        } else {
            bundle = new Bundle();
            // Only story rows get a bundle; the create and reading-list entries start their
            // screens with a null bundle.
            bundle.putSerializable("story_bean", (ChatStoryInfoBean) v.getTag());
        }
        ChatStoryFragmentManager.getInstance().startFragment(type, bundle);
    }

    /**
     * 显示封面: the local cover file if there is one, else the cover url
     */
    static void showCover(final ImageView view, String coverPath, String coverUrl) {
        // Checking that the file exists as well as the path lets a path to a deleted file fall
        // through to the URL branch.
        if (!TextUtils.isEmpty(coverPath) && FILE.isExist(coverPath)) {
            // The local file is read through VolleyLoader's context-and-path overload and set at
            // once, with no listener.
            view.setImageBitmap(VolleyLoader.getInstance().get(view.getContext(), coverPath));
        } else if (!TextUtils.isEmpty(coverUrl)) {
            // The cache file path for the download is derived from the URL through
            // FileDownloadConfig. The listener skips responses without a bitmap, so the view keeps
            // whatever it already showed.
            VolleyLoader.getInstance().get(coverUrl, FileDownloadConfig.getDownloadFullIconPathHashCode(coverUrl), new ImageListener() {
                @Override
                public void onResponse(ImageContainer container, boolean isImmediate) {
                    if (container.getBitmap() != null) {
                        view.setImageBitmap(container.getBitmap());
                    }
                }

                // Load errors are ignored. If both the path and the URL are empty, no image is set
                // at all.
                @Override
                public void onErrorResponse(ErrorVolley error) {
                }
            });
        }
    }
}
