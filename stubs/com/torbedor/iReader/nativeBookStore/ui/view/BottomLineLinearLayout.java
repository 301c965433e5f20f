// Stand-in for the iReader host: a LinearLayout that draws a line along its bottom.
package com.torbedor.iReader.nativeBookStore.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class BottomLineLinearLayout extends LinearLayout {

    private final Paint mPaint = new Paint();
    private int mLineHeight = 1;
    private int mLinePaddingRight;
    private boolean mLineEnable = true;

    public BottomLineLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(0xffdddddd);
    }

    public void setLineColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public void setLineHeight(int px) {
        mLineHeight = px;
        invalidate();
    }

    public void setLineEnable(boolean enable) {
        mLineEnable = enable;
        invalidate();
    }

    public void setLinePaddingRight(int px) {
        mLinePaddingRight = px;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mLineEnable) {
            canvas.drawRect(0, getHeight() - mLineHeight, getWidth() - mLinePaddingRight, getHeight(), mPaint);
        }
    }
}
