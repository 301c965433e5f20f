/*
 * Adds the same top gap above every RecyclerView item, reading it from a dimension resource once
 * and caching it.
 */
package com.torbedor.iReader.ChatStory.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.vellelor.iReader.ChatStory.R;

/**
 * 消息间距
 */
public class ItemSpace extends RecyclerView.ItemDecoration {

    /**
     * -1 means the dimension has not been loaded yet. reset() sets it back so that the next layout
     * pass reads the resource again.
     */
    private int mSpace = -1;

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (mSpace < 0) {
            mSpace = parent.getResources().getDimensionPixelSize(R.dimen.chat_story_read_padding);
        }
        outRect.set(0, mSpace, 0, 0);
    }

    public void reset() {
        mSpace = -1;
    }
}
