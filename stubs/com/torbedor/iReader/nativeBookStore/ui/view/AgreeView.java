// Stand-in for the iReader host: the like button (selected = liked).
package com.torbedor.iReader.nativeBookStore.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AgreeView extends ImageView {

    public AgreeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void reset(boolean canAgree) {
        setSelected(!canAgree);
    }

    public void startAgree() {
        setSelected(true);
    }
}
