/*
 * Container for the role bar and the add-role bar. It adds nothing to FrameLayout;
 * ChatAddRoleLayout looks up the role bar inside it by id.
 */
package com.torbedor.iReader.ChatStory.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 角色栏和添加角色栏的容器
 */
public class ChatAddRoleRootLayout extends FrameLayout {

    public ChatAddRoleRootLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
