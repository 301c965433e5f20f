/*
 * A vertical list that turns touch gestures into listener callbacks for a tap, the direction of
 * the first scroll and a long press. Each gesture begins on ACTION_DOWN, which clears the moved
 * flag. While auto play is on, that down is reported through onDown and the whole gesture is
 * consumed, so it only stops playback. Otherwise events go to a GestureDetector and then on to
 * normal RecyclerView scrolling.
 */
package com.torbedor.iReader.ChatStory.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * 阅读列表: 点击、滑动、长按和自动播放时的按下
 */
public class ReadRecycleView extends RecyclerView {

    public interface TouchListener {
        void onClick();

        void onMove(boolean isUp);

        void onLongClick();

        void onDown();
    }

    private TouchListener mTouchListener;
    private boolean mIsAutoPlay;
    private boolean mIsMoved;
    private boolean mIsStopTouch; // 自动播放时按下,本次手势只用来停止
    private GestureDetector mGestureDetector;

    public ReadRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The listener must be set before gestures arrive. onTouchEvent only feeds the
                // detector while the listener is non-null.
                mTouchListener.onClick();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                mTouchListener.onLongClick();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Only the first scroll callback of a gesture reports a direction. distanceY is
                // the previous y minus the current y, so a finger moving up gives a positive value
                // and onMove(true).
                if (!mIsMoved) {
                    mIsMoved = true;
                    mTouchListener.onMove(distanceY > 0);
                }
                return false;
            }
        });
        mGestureDetector.setOnDoubleTapListener(null); // 连续点击不当作双击
    }

    public void setReadTouchListener(TouchListener listener) {
        mTouchListener = listener;
    }

    public boolean isAutoPlay() {
        return mIsAutoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        mIsAutoPlay = autoPlay;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (mTouchListener != null) {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mIsMoved = false;
                // The auto-play state is read once per gesture, so changing it mid-gesture does
                // not affect the rest of that gesture's events.
                mIsStopTouch = mIsAutoPlay;
                if (mIsStopTouch) {
                    mTouchListener.onDown();
                }
            }
            if (mIsStopTouch) {
                return true;
            }
            mGestureDetector.onTouchEvent(e);
        }
        return super.onTouchEvent(e);
    }
}
