/*
 * Shows reading progress by scaling the view horizontally from its left edge, so progress 0.5
 * shows half the width.
 */
package com.torbedor.iReader.ChatStory.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 阅读进度条: 背景色按进度横向缩放
 */
public class ReadProgressView extends View {

    public ReadProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With the pivot at x=0 the left edge stays fixed while scaling, and the starting scale of
        // 0 shows nothing.
        setPivotX(0);
        setScaleX(0);
    }

    public void setProgress(float progress) {
        setProgress(progress, true);
    }

    public void setProgress(float progress, boolean animate) {
        setScaleX(progress);
    }
}
