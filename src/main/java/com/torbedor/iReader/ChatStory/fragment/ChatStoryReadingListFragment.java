/*
 * Lists the stories the user has read, fetched from the server when the view is created. The
 * response body is taken through ChatFragmentPresenterBase.getBody, and its "stories" array
 * becomes one row per story, each tagged with its JSON object. A tap copies that object's fields
 * into a Bundle and opens the story detail screen.
 */
package com.torbedor.iReader.ChatStory.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReader.ChatStory.R;
import com.torbedor.iReader.ChatStory.ChatStoryFragmentManager;
import com.torbedor.iReader.ChatStory.presenter.ChatFragmentPresenterBase;
import com.torbedor.iReader.httpCache.OnHttpsEventCacheListener;
import com.torbedor.iReader.tools.RequestUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 在读列表: the stories the user has read, from the store server (type 10)
 */
public class ChatStoryReadingListFragment extends ChatStoryFragmentBase implements View.OnClickListener {

    private static final String URL_READING_LIST = "https://api.store.example/chatstory/reading/list";

    @Override
    public void initScreenTag() {
        mScreenTag = "ChatStoryReadingListFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getGuestureView(inflater.inflate(R.layout.fragment_chat_story_reading_layout, null));
        RequestUtil.onGetData(false, URL_READING_LIST, new OnHttpsEventCacheListener() {
            @Override
            public void onHttpEvent(boolean fromCache, int eventType, Object data) {
                JSONObject body = ChatFragmentPresenterBase.getBody(eventType, data);
                // A null body leaves stories null, which then shows the no-data view.
                JSONArray stories = body == null ? null : body.optJSONArray("stories");
                // The reply can arrive after the user has left, so isFinish skips updating a
                // fragment whose views are gone or going.
                if (!isFinish()) {
                    showStories(stories);
                }
            }
        });
        return mRootView;
    }

    private void showStories(JSONArray stories) {
        // The no-data view shows for a null or empty array; an empty array then adds no rows.
        findViewById(R.id.chat_reading_no_data).setVisibility(stories == null || stories.length() == 0 ? View.VISIBLE : View.GONE);
        if (stories == null) {
            return;
        }
        LinearLayout list = (LinearLayout) findViewById(R.id.chat_story_reading_list);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < stories.length(); i++) {
            JSONObject story = stories.optJSONObject(i);
            View item = inflater.inflate(R.layout.chat_story_reading_item_layout, list, false);
            ((TextView) item.findViewById(R.id.reading_story_name)).setText(story.optString("name"));
            ((TextView) item.findViewById(R.id.reading_story_author)).setText(getString(R.string.story_author) + story.optString("author"));
            ((TextView) item.findViewById(R.id.reading_story_uv)).setText(getString(R.string.chat_story_reading_uv_text, story.optInt("uv")));
            // Remote stories have no local cover path, so only the small cover URL is passed.
            ChatStoryUserFragment.showCover((ImageView) item.findViewById(R.id.reading_story_cover), null, story.optString("cover_small"));
            // The JSON object stays on the row for onClick to read.
            item.setTag(story);
            item.setOnClickListener(this);
            list.addView(item);
        }
    }

    @Override
    public void onClick(View v) {
        // Only story rows use this listener, so the tag is always a JSONObject.
        JSONObject story = (JSONObject) v.getTag();
        Bundle bundle = new Bundle();
        bundle.putString("id", story.optString("id"));
        bundle.putString("book_name", story.optString("name"));
        bundle.putString("author_name", story.optString("author"));
        bundle.putString("des", story.optString("desc"));
        bundle.putInt("chapter_count", story.optInt("chapter_count"));
        bundle.putString("uv", story.optString("uv"));
        bundle.putString("cover_small", story.optString("cover_small"));
        bundle.putString("cover_normal", story.optString("cover_normal"));
        ChatStoryFragmentManager.getInstance().startFragment(ChatStoryFragmentManager.TYPE_CHAT_DETAIL, bundle);
    }
}
