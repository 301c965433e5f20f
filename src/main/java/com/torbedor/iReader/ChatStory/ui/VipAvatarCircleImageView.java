/*
 * Clips the image to a circle centred in the view. For VIP users it also draws a badge over the
 * bottom-right corner, outside the clip.
 */
package com.torbedor.iReader.ChatStory.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.vellelor.iReader.ChatStory.R;

/**
 * 圆形头像, VIP 用户在右下角加标志
 */
public class VipAvatarCircleImageView extends ImageView {
    private boolean mIsVip;
    private Path mPath = new Path();

    public VipAvatarCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVip(boolean isVip) {
        mIsVip = isVip;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        mPath.reset();
        // The radius is half the shorter side, so a 100x80 view gets a 40 px circle centred at
        // (50, 40).
        mPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mPath);
        super.onDraw(canvas);
        // Restoring the canvas before drawing the badge keeps the badge from being clipped to the
        // circle.
        canvas.restore();
        if (mIsVip) {
            Drawable vip = getResources().getDrawable(R.mipmap.vip_head_icon);
            // The badge fills the bottom-right third. For a 90x90 view its bounds run from (60,
            // 60) to (90, 90).
            vip.setBounds(w * 2 / 3, h * 2 / 3, w, h);
            vip.draw(canvas);
        }
    }
}
