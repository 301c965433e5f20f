/*
 * Shows a story's chapter list fetched from the server. onCreateView builds the title bar and an
 * inline adapter over mChapters, then requests the list for the "tid" argument. The response
 * replaces mChapters and refreshes the adapter. Tapping a row closes this page through
 * ChatStoryFragmentManager with a result Bundle carrying RESULT_LIST and that row's chapter_id.
 */
package com.torbedor.iReader.ChatStory.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.iReader.ChatStory.R;
import com.torbedor.iReader.ChatStory.ChatStoryFragmentManager;
import com.torbedor.iReader.ChatStory.presenter.ChatFragmentPresenterBase;
import com.torbedor.iReader.httpCache.OnHttpsEventCacheListener;
import com.torbedor.iReader.tools.RequestUtil;
import com.torbedor.iReader.ui.extension.view.ZYTitleBar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 章节列表(类型3): 选中的章节序号返回给阅读页
 */
public class ChatChapterListFragment extends ChatStoryFragmentBase {

    /**
     * Starts empty, so the list shows no rows until a response arrives.
     */
    private JSONArray mChapters = new JSONArray();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getGuestureView stores the root view, which the findViewById calls below rely on.
        View view = getGuestureView(inflater.inflate(R.layout.fragment_chapter_list_layout, container, false));
        ZYTitleBar titleBar = (ZYTitleBar) findViewById(R.id.chat_chapter_list_title);
        titleBar.setTitleText(getString(R.string.chat_story_list_title_text));
        titleBar.getLeftIconView().setImageResource(R.mipmap.chat_story_back);
        titleBar.getLeftIconView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeTopFragment();
            }
        });
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.chat_chapter_list_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.chat_chapter_item_layout, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final JSONObject chapter = mChapters.optJSONObject(position);
                ((TextView) holder.itemView).setText(chapter.optInt("chapter_id") + ". " + chapter.optString("name"));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle result = new Bundle();
                        // The "type" key tells the fragment receiving the result which page
                        // produced it.
                        result.putInt("type", ChatStoryDetailFragment.RESULT_LIST);
                        result.putInt(ChatStoryDetailFragment.CHAPTER_ID, chapter.optInt("chapter_id"));
                        ChatStoryFragmentManager.getInstance().removeTopFragment(true, result);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return mChapters.length();
            }
        };
        recyclerView.setAdapter(mAdapter);
        // The story id comes from the "tid" argument, so the arguments must be set before the view
        // is created.
        requestChapterList(getArguments().getString("tid"));
        return view;
    }

    private void requestChapterList(String storyId) {
        RequestUtil.onGetData(false, "https://api.store.example/chatstory/chapter/list?id=" + storyId, new OnHttpsEventCacheListener() {
            @Override
            public void onHttpEvent(boolean fromCache, int eventType, Object data) {
                // Cached and network responses are handled the same way. A missing body or
                // chapters array leaves the list unchanged, and so does a finishing fragment,
                // which keeps a late response away from a dead view.
                JSONObject body = ChatFragmentPresenterBase.getBody(eventType, data);
                JSONArray chapters = body == null ? null : body.optJSONArray("chapters");
                if (chapters == null || isFinish()) {
                    return;
                }
                mChapters = chapters;
                mAdapter.notifyDataSetChanged();
            }
        });
    }
}
