/*
 * Cover image for the detail page. It fades in when the page opens and fades out when it closes.
 * startFlyAnim records that an animation ran, sets the bitmap and fades from 0 to 1. startBackAnim
 * fades back from 1 to 0, but only after a fly animation and while the bitmap is still usable.
 */
package com.torbedor.iReader.ChatStory.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * 详情页封面: 打开时淡入,关闭时淡出
 */
public class ChatFlyCoverView extends ImageView {

    private static final int ANIM_DURATION = 300;

    private Bitmap mBitmap;
    /**
     * Set by startFlyAnim and never cleared in this class.
     */
    private boolean mHasAnimation;

    public ChatFlyCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startFlyAnim(Bitmap cover, int fromLeft, int fromTop, float fromWidth, float fromHeight, int scaleLeft,
            int scaleTop, float scaleWidth, float scaleHeight, Animation.AnimationListener listener) {
        mHasAnimation = true;
        changeBitmapCover(cover);
        fade(0, 1, listener);
    }

    public boolean startBackAnim(Animation.AnimationListener listener) {
        // Returns false without animating when no fly animation ran or the bitmap is null or
        // recycled, so the caller must close without the fade.
        if (!mHasAnimation || mBitmap == null || mBitmap.isRecycled()) {
            return false;
        }
        fade(1, 0, listener);
        return true;
    }

    private void fade(float from, float to, Animation.AnimationListener listener) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setDuration(ANIM_DURATION);
        // fillAfter keeps the final alpha, so after a fade-out the view stays hidden.
        animation.setFillAfter(true);
        animation.setAnimationListener(listener);
        startAnimation(animation);
    }

    public boolean hasAnimation() {
        return mHasAnimation;
    }

    public boolean isRunning() {
        // Running means an animation is attached and has not yet ended; with none attached it
        // returns false.
        return getAnimation() != null && !getAnimation().hasEnded();
    }

    public void changeBitmapCover(Bitmap bitmap) {
        mBitmap = bitmap;
        setImageBitmap(bitmap);
    }

    /**
     * Sets the bitmap the same way as changeBitmapCover and leaves mHasAnimation as it was.
     */
    public void setBitmapNoAnimation(Bitmap bitmap) {
        changeBitmapCover(bitmap);
    }
}
