/*
 * Publishes a story, updates it, or uploads its cover on the server, reading the story from the
 * IStoryWriteInfoView. All three requests share the mIsPublishing flag, which is set before each
 * request and cleared in its callback. Each reports success or failure to the view only while the
 * view is attached. Only publishing writes anything back locally: the server's book_id and the
 * account user name go into the bean, which is then saved to the chat database.
 */
package com.torbedor.iReader.ChatStory.presenter;

import com.torbedor.iReader.ChatStory.bean.ChatStoryInfoBean;
import com.torbedor.iReader.ChatStory.db.ChatDBAdapter;
import com.torbedor.iReader.ChatStory.fragment.ChatStoryFragmentBase;
import com.torbedor.iReader.ChatStory.ui.I.IStoryWriteInfoView;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.tools.RequestUtil;
import com.torbedor.net.OnHttpsEventListener;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 发布/更新故事信息, 上传封面
 */
public class StoryInfoPresenter extends ChatFragmentPresenterBase {

    private static final String URL_STORY = "https://api.store.example/chatstory/story/";

    private IStoryWriteInfoView mView;
    /**
     * One flag is shared by all three requests, so a reply to any of them clears it even if
     * another request is still in flight.
     */
    private boolean mIsPublishing = false;

    public StoryInfoPresenter(IStoryWriteInfoView view) {
        super((ChatStoryFragmentBase) view);
        mView = view;
    }

    public boolean isPublishing() {
        return mIsPublishing;
    }

    public void publishStoryToServer() {
        // final so the callback writes the server's book id into the same bean object the view
        // handed out.
        final ChatStoryInfoBean bean = mView.getStoryInfoBean();
        Map<String, String> params = new HashMap<>();
        params.put("name", bean.name);
        params.put("desc", bean.desc);
        mIsPublishing = true;
        RequestUtil.onPostData(URL_STORY + "publish", params, new OnHttpsEventListener() {
            @Override
            public void onHttpEvent(int eventType, Object data) {
                mIsPublishing = false;
                JSONObject body = getBody(eventType, data);
                if (body != null) {
                    // A reply without book_id stores 0.
                    bean.bookId = body.optInt("book_id");
                    bean.creator = Account.getInstance().getUserName();
                    // The story is saved before the view check, so the local copy gets the book id
                    // even if the screen has closed.
                    ChatDBAdapter.getInstance().updateStoryInfo(bean);
                }
                if (isViewAttached()) {
                    if (body != null) {
                        // Publish callbacks pass false and update callbacks pass true, so the view
                        // receives which kind of request finished.
                        mView.publishSuccess(false);
                    } else {
                        mView.publishFailure(false);
                    }
                }
            }
        });
    }

    public void updateStoryInServer() {
        ChatStoryInfoBean bean = mView.getStoryInfoBean();
        Map<String, String> params = new HashMap<>();
        // Unlike publish, update sends the bean's book_id. For updates, the reply body is only
        // checked for presence.
        params.put("book_id", String.valueOf(bean.bookId));
        params.put("name", bean.name);
        params.put("desc", bean.desc);
        mIsPublishing = true;
        RequestUtil.onPostData(URL_STORY + "update", params, new OnHttpsEventListener() {
            @Override
            public void onHttpEvent(int eventType, Object data) {
                mIsPublishing = false;
                JSONObject body = getBody(eventType, data);
                if (isViewAttached()) {
                    if (body != null) {
                        mView.publishSuccess(true);
                    } else {
                        mView.publishFailure(true);
                    }
                }
            }
        });
    }

    public void uploadStoryCover(int bookId, String coverPath) {
        Map<String, String> params = new HashMap<>();
        params.put("book_id", String.valueOf(bookId));
        mIsPublishing = true;
        // The file at coverPath is uploaded together with book_id. On success the view gets the
        // normal and the small cover URLs, in that order; a missing field arrives as "".
        RequestUtil.onUploadFile(URL_STORY + "cover", params, coverPath, new OnHttpsEventListener() {
            @Override
            public void onHttpEvent(int eventType, Object data) {
                mIsPublishing = false;
                JSONObject body = getBody(eventType, data);
                if (isViewAttached()) {
                    if (body != null) {
                        mView.showUploadCoverSuccess(body.optString("cover_normal"), body.optString("cover_small"));
                    } else {
                        mView.showUploadCoverFailure();
                    }
                }
            }
        });
    }
}
