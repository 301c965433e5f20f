// Stand-in for the iReader host: the like button (selected = liked), the word "Like" on a pale or a strong pink.
package com.torbedor.iReader.nativeBookStore.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AgreeView extends TextView {

    public AgreeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable(0xfff06292));
        background.addState(new int[0], new ColorDrawable(0xfff8bbd0));
        setBackground(background);
        setGravity(Gravity.CENTER);
        setText("Like");
    }

    public void reset(boolean canAgree) {
        setSelected(!canAgree);
    }

    public void startAgree() {
        setSelected(true);
    }
}
