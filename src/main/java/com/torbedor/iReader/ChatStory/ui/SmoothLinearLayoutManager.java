/*
 * LinearLayoutManager whose smooth scrolls use a LinearSmoothScroller with a custom speed. The
 * speed starts at the default and can be switched to four times slower.
 */
package com.torbedor.iReader.ChatStory.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

/**
 * 可以放慢平滑滚动速度的LinearLayoutManager
 */
public class SmoothLinearLayoutManager extends LinearLayoutManager {

    private float mMillisPerInch = 25f; // LinearSmoothScroller的默认速度

    public SmoothLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public void setSpeedSlow() {
        // 100 ms per inch instead of 25 makes each smooth scroll take four times as long. This
        // class never sets the value back.
        mMillisPerInch = 100f;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Gives milliseconds per pixel. For example, 100 / 480 dpi is about 0.21 ms per
                // pixel, so scrolling 1000 px takes about 208 ms.
                return mMillisPerInch / displayMetrics.densityDpi;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
