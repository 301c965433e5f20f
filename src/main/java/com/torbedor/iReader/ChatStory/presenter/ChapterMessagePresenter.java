/*
 * Sends a written chapter to the server, either as a new chapter ("publish") or as an update,
 * through one shared postChapter. It turns the view's role map and the message list into two JSON
 * array strings and posts them with the book id, the chapter id and the chapter name. The
 * presenter is marked busy until the reply arrives. A reply with a positive chapter_id is written
 * into the chapter bean and saved locally even if the view is gone; success or failure is reported
 * only while the view is attached.
 */
package com.torbedor.iReader.ChatStory.presenter;

import android.support.v4.util.LongSparseArray;

import com.torbedor.iReader.ChatStory.bean.ChatChapterBean;
import com.torbedor.iReader.ChatStory.bean.ChatRoleBean;
import com.torbedor.iReader.ChatStory.bean.ChatStoryInfoBean;
import com.torbedor.iReader.ChatStory.bean.StoryWriteMessageItemBean;
import com.torbedor.iReader.ChatStory.db.ChatDBAdapter;
import com.torbedor.iReader.ChatStory.fragment.ChatStoryFragmentBase;
import com.torbedor.iReader.ChatStory.ui.I.IChapterWriteMessageView;
import com.torbedor.iReader.tools.RequestUtil;
import com.torbedor.net.OnHttpsEventListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发布/更新章节
 */
public class ChapterMessagePresenter extends ChatFragmentPresenterBase {

    private static final String URL_CHAPTER = "https://api.store.example/chatstory/chapter/";

    /**
     * Refers to the same object as the base class's view, typed as the interface so the role map
     * and result callbacks can be called.
     */
    private IChapterWriteMessageView mView;
    /**
     * True from the moment a post is sent until its callback runs. The callback clears it for
     * every event type, whether the post succeeded or failed.
     */
    private boolean mIsPublishing = false;

    public ChapterMessagePresenter(IChapterWriteMessageView view) {
        super((ChatStoryFragmentBase) view);
        mView = view;
    }

    public boolean isPublishing() {
        return mIsPublishing;
    }

    public void createChapterInServer(ChatStoryInfoBean story, ChatChapterBean chapter, List<StoryWriteMessageItemBean> messages) {
        postChapter("publish", story, chapter, messages);
    }

    public void updateChapterInServer(ChatStoryInfoBean story, ChatChapterBean chapter, List<StoryWriteMessageItemBean> messages) {
        postChapter("update", story, chapter, messages);
    }

    /**
     * The action is appended to URL_CHAPTER, so creating posts to .../publish and updating posts
     * to .../update. Both callers share the same request building and reply handling.
     */
    private void postChapter(String action, ChatStoryInfoBean story, final ChatChapterBean chapter, List<StoryWriteMessageItemBean> messages) {
        Map<String, String> params = new HashMap<>();
        params.put("book_id", String.valueOf(story.bookId));
        // chapter_id is sent only when positive, so a chapter that has no server id yet (0) goes
        // without it.
        if (chapter.chapterId > 0) {
            params.put("chapter_id", String.valueOf(chapter.chapterId));
        }
        params.put("name", chapter.name);

        JSONArray roles = new JSONArray();
        JSONArray messageArray = new JSONArray();
        try {
            LongSparseArray<ChatRoleBean> roleMap = mView.getChatRoleSparseMap();
            // A null role map yields an empty roles array, sent as "[]".
            for (int i = 0; roleMap != null && i < roleMap.size(); i++) {
                ChatRoleBean role = roleMap.valueAt(i);
                roles.put(new JSONObject().put("role_name", role.roleName).put("role_type", role.roleType));
            }
            for (StoryWriteMessageItemBean message : messages) {
                messageArray.put(new JSONObject().put("role_name", message.mRoleName)
                        .put("role_type", message.mType).put("content", message.getContent()));
            }
        } catch (JSONException e) {
            // The JSONException is only logged. The arrays keep the entries added before the
            // failure, and the request is still sent.
            e.printStackTrace();
        }
        params.put("roles", roles.toString());
        params.put("messages", messageArray.toString());

        // Set just before the request goes out, so isPublishing reports true for as long as the
        // reply is pending.
        mIsPublishing = true;
        RequestUtil.onPostData(URL_CHAPTER + action, params, new OnHttpsEventListener() {
            @Override
            public void onHttpEvent(int eventType, Object data) {
                // Cleared before the reply is parsed, so even a malformed reply ends the busy
                // state.
                mIsPublishing = false;
                JSONObject body = getBody(eventType, data);
                // A missing body or a chapter_id of 0 counts as failure. For example, a body of
                // {"chapter_id":12} sets chapter.chapterId to 12 and saves the chapter.
                int chapterId = body == null ? 0 : body.optInt("chapter_id");
                if (chapterId > 0) {
                    chapter.chapterId = chapterId;
                    // The local database is updated before the view check, so the stored chapter
                    // id stays in step with the server even if the screen has closed.
                    ChatDBAdapter.getInstance().updateChapter(chapter);
                }

                if (!isViewAttached()) {
                    return;
                }
                if (chapterId > 0) {
                    mView.showChapterSuccess();
                } else {
                    mView.showChapterFailure();
                }
            }
        });
    }
}
