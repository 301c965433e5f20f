/*
 * RecyclerView for the role list; it only passes its context and attributes to RecyclerView, so it
 * can be declared in layouts.
 */
package com.torbedor.iReader.ChatStory.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * 角色列表
 */
public class ChatRoleRecyclerView extends RecyclerView {

    public ChatRoleRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
