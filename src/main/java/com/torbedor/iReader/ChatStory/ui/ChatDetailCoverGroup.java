/*
 * Switches between the cover layer and the story beneath it by animating this view's alpha.
 * toCoverView fades it in with animation; toStoryView fades it out, with or without animation. The
 * state flags and the visibility change only in the animation's end action, and the listener is
 * told after that.
 */
package com.torbedor.iReader.ChatStory.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 封面层: 淡出显示阅读页,淡入回到封面
 */
public class ChatDetailCoverGroup extends FrameLayout {

    public interface OnCoverStoryViewChangeListener {
        void onChange(boolean isCoverView);

        void quit();
    }

    private static final int ANIM_DURATION = 300;

    /**
     * Public fields that this class itself never reads.
     */
    public String mID;
    public String mFromPage;
    private OnCoverStoryViewChangeListener mListener;
    /**
     * Starts true and changes only in the end action, so it describes the last finished switch.
     */
    private boolean mIsInCover = true;
    private boolean mIsAnimation;

    public ChatDetailCoverGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCoverStoryViewChangeListener(OnCoverStoryViewChangeListener listener) {
        mListener = listener;
    }

    public boolean isInCover() {
        return mIsInCover;
    }

    public boolean isAnimation() {
        return mIsAnimation;
    }

    public void toCoverView() {
        change(true, true);
    }

    public void toStoryView(boolean animate) {
        change(false, animate);
    }

    private void change(final boolean toCover, boolean animate) {
        // True from the start of a switch until its end action runs, so callers can check
        // isAnimation in between.
        mIsAnimation = true;
        // Made visible before fading, so a fade-in is actually seen and a fade-out starts from a
        // shown view.
        setVisibility(VISIBLE);
        // With animate false the duration is 0, but the end action still runs; for example,
        // toStoryView(false) still ends GONE and notifies the listener.
        animate().alpha(toCover ? 1 : 0).setDuration(animate ? ANIM_DURATION : 0).withEndAction(new Runnable() {
            @Override
            public void run() {
                mIsAnimation = false;
                mIsInCover = toCover;
                // After a fade-out the layer is GONE, so it no longer takes touches or space.
                setVisibility(toCover ? VISIBLE : GONE);
                if (mListener != null) {
                    mListener.onChange(toCover);
                }
            }
        });
    }
}
