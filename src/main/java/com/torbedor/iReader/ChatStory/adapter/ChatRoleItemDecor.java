/*
 * Gives every item of a RecyclerView an 8 dp gap on its right, converted to pixels with the
 * parent's context on each offset query; the other sides stay zero.
 */
package com.torbedor.iReader.ChatStory.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torbedor.iReader.tools.Util;

/**
 * 角色之间的间距
 */
public class ChatRoleItemDecor extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.right = Util.dipToPixel(parent.getContext(), 8);
    }
}
