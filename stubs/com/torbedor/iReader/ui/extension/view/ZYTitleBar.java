// Stand-in for the iReader host: a title row with a left icon (with the word "Back" on it) and a title.
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ZYTitleBar extends LinearLayout {

    private final ImageView mLeftIconView;
    private final TextView mTitleView;

    public ZYTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        mLeftIconView = new ImageView(context);
        mTitleView = new TextView(context);
        FrameLayout left = new FrameLayout(context);
        left.addView(mLeftIconView);
        TextView back = new TextView(context);
        back.setText("Back");
        left.addView(back, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(left);
        addView(mTitleView);
    }

    public ImageView getLeftIconView() {
        return mLeftIconView;
    }

    public TextView getTitleView() {
        return mTitleView;
    }

    public void setTitleText(CharSequence text) {
        mTitleView.setText(text);
    }

    public void setTitleTextColor(int color) {
        mTitleView.setTextColor(color);
    }
}
