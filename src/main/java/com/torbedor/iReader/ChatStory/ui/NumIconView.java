/*
 * Draws a number over the image. For type 1 it is on the right, centred vertically. For any other
 * type it is below the icon, centred horizontally. Each type has its own text size.
 */
package com.torbedor.iReader.ChatStory.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.vellelor.iReader.ChatStory.R;

/**
 * 图标加数字: 类型0数字在图标下方,类型1在右侧
 */
public class NumIconView extends ImageView {

    private int mNum;
    private int mType;
    private boolean mIsHideNum;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NumIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextSize(getResources().getDimension(R.dimen.num_icon_text_size));
        mPaint.setColor(getResources().getColor(R.color.public_black));
    }

    public void setNum(int num) {
        mNum = num;
        invalidate();
    }

    public int getNum() {
        return mNum;
    }

    public void setType(int type) {
        mType = type;
        // Type 1 uses the horizontal text size. Every other value uses the default size, the same
        // one the constructor sets.
        mPaint.setTextSize(getResources().getDimension(type == 1 ? R.dimen.num_icon_text_hor_size : R.dimen.num_icon_text_size));
        invalidate();
    }

    public void setTextColor(int colorResId) {
        mPaint.setColor(getResources().getColor(colorResId));
        invalidate();
    }

    /**
     * Nothing here clears the flag, so once hidden the number stays hidden.
     */
    public void hideNum() {
        mIsHideNum = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mIsHideNum) {
            return;
        }
        String text = String.valueOf(mNum);
        if (mType == 1) {
            mPaint.setTextAlign(Paint.Align.LEFT);
            // The left-aligned text starts at the right padding edge, so it sits inside the right
            // padding. Adding a third of the text size to the vertical middle roughly centres the
            // baseline.
            canvas.drawText(text, getWidth() - getPaddingRight(), getHeight() / 2f + mPaint.getTextSize() / 3, mPaint);
        } else {
            mPaint.setTextAlign(Paint.Align.CENTER);
            // The baseline sits one text size below the bottom padding edge, which puts the number
            // inside the bottom padding.
            canvas.drawText(text, getWidth() / 2f, getHeight() - getPaddingBottom() + mPaint.getTextSize(), mPaint);
        }
    }
}
