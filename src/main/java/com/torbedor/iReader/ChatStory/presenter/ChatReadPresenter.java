/*
 * Loads a story for reading. requestStoryInfo fetches the story's details and requestMessageList
 * fetches one chapter's messages; both parse the reply with getBody, build beans and hand them to
 * the IChatStoryReadView. The reading position is kept in the local chat database:
 * requestMessageList can restore the chapter and message index from it, and saveReadPosition
 * writes it. Replies that arrive after the view is detached are dropped, and postLike ignores its
 * reply.
 */
package com.torbedor.iReader.ChatStory.presenter;

import com.torbedor.iReader.ChatStory.bean.ChatStoryInfoBean;
import com.torbedor.iReader.ChatStory.bean.StoryMessageBean;
import com.torbedor.iReader.ChatStory.bean.StoryMessageItemBean;
import com.torbedor.iReader.ChatStory.db.ChatDBAdapter;
import com.torbedor.iReader.ChatStory.fragment.ChatStoryFragmentBase;
import com.torbedor.iReader.ChatStory.ui.I.IChatStoryReadView;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.httpCache.OnHttpsEventCacheListener;
import com.torbedor.iReader.tools.RequestUtil;
import com.torbedor.net.OnHttpsEventListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChatReadPresenter extends ChatFragmentPresenterBase {

    private static final String URL_STORY = "https://api.store.example/chatstory/";

    private IChatStoryReadView mReadView;
    /**
     * Set only through setPrePageInfo; no method in this class reads it.
     */
    private String mPrePageInfo;

    public ChatReadPresenter(IChatStoryReadView view) {
        super((ChatStoryFragmentBase) view);
        mReadView = view;
    }

    public void setPrePageInfo(String prePageInfo) {
        mPrePageInfo = prePageInfo;
    }

    /**
     * 请求故事信息
     */
    public void requestStoryInfo(String storyId) {
        RequestUtil.onGetData(false, URL_STORY + "story/info?id=" + storyId, new OnHttpsEventCacheListener() {
            @Override
            public void onHttpEvent(boolean fromCache, int eventType, Object data) {
                if (!isViewAttached()) {
                    return;
                }
                JSONObject body = getBody(eventType, data);
                if (body == null) {
                    // The failure path closes the progress dialog before reporting the failure to
                    // the view.
                    APP.hideProgressDialog();
                    mReadView.showStoryDetailFailure();
                    return;
                }
                // A fresh bean is filled only from these reply fields. Missing strings become ""
                // and missing numbers become 0 through the opt getters.
                ChatStoryInfoBean bean = new ChatStoryInfoBean();
                bean.name = body.optString("name");
                bean.desc = body.optString("desc");
                bean.author = body.optString("author");
                bean.chapterCount = body.optInt("chapter_count");
                bean.readUv = body.optInt("uv");
                bean.smallCoverUrl = body.optString("cover_small");
                bean.normalCoverUrl = body.optString("cover_normal");
                mReadView.showStoryDetailView(bean);
            }
        });
    }

    /**
     * 请求一章的消息, chapterId为-1时从阅读记录恢复
     */
    public void requestMessageList(String storyId, int chapterId) {
        int position = 0;
        // -1 asks for the saved position: element 0 of the history array is the chapter id and
        // element 1 is the message index.
        if (chapterId == -1) {
            int[] history = ChatDBAdapter.getInstance().queryReadHistoryPosition(storyId);
            chapterId = history[0];
            position = history[1];
        }
        // Copied into finals because the anonymous listener reads them after this method has
        // returned.
        final int chapter = chapterId;
        final int startPosition = position;
        // The loading view is shown before the request. On success it is hidden after setMessages;
        // on failure the error view is shown instead.
        mReadView.showLoadingView();
        String url = URL_STORY + "chapter/content?id=" + storyId + "&chapter_id=" + chapter;
        RequestUtil.onGetData(false, url, new OnHttpsEventCacheListener() {
            @Override
            public void onHttpEvent(boolean fromCache, int eventType, Object data) {
                if (!isViewAttached()) {
                    return;
                }
                JSONObject body = getBody(eventType, data);
                if (body == null) {
                    mReadView.showErrorView();
                    return;
                }
                StoryMessageBean bean = new StoryMessageBean();
                // The chapter id comes from the request, not from the reply, so a restored chapter
                // keeps the id read from history.
                bean.mChapterID = String.valueOf(chapter);
                bean.mChapterName = body.optString("chapter_name");
                bean.mCommentCount = body.optInt("comment_count");
                bean.mVoteCount = body.optInt("vote_count");
                bean.mIsVote = body.optBoolean("is_vote");
                bean.mExtBean.mNeedPay = body.optBoolean("need_pay");
                bean.mExtBean.mFinished = body.optBoolean("finished");
                bean.mBeans = new ArrayList<>();
                JSONArray messages = body.optJSONArray("messages");
                // A missing messages array leaves an empty message list, not an error.
                for (int i = 0; messages != null && i < messages.length(); i++) {
                    JSONObject message = messages.optJSONObject(i);
                    StoryMessageItemBean item = new StoryMessageItemBean();
                    item.mRoleName = message.optString("role_name");
                    item.mType = message.optInt("role_type");
                    item.setContent(message.optString("content"));
                    bean.mBeans.add(item);
                }
                // The saved index is clamped to the list. For example, position 25 with 10
                // messages gives 9; with no messages, min(25, -1) is -1 and max makes it 0.
                bean.mStartPosition = Math.max(0, Math.min(startPosition, bean.mBeans.size() - 1));
                mReadView.setMessages(bean);
                mReadView.hideLoadingView();
            }
        });
    }

    /**
     * 保存阅读位置, 还没有读到章节时不保存
     */
    public void saveReadPosition(String storyId, int chapterId, int position) {
        // Chapter ids below 1, such as 0 or -1, are not stored.
        if (chapterId < 1) {
            return;
        }
        ChatDBAdapter.getInstance().insertReadHistoryPosition(storyId, chapterId, position);
    }

    public void postLike(String storyId) {
        Map<String, String> params = new HashMap<>();
        params.put("id", storyId);
        // The like is sent without any callback work, so the view is not told about success or
        // failure.
        RequestUtil.onPostData(URL_STORY + "story/like", params, new OnHttpsEventListener() {
            @Override
            public void onHttpEvent(int eventType, Object data) {
            }
        });
    }
}
