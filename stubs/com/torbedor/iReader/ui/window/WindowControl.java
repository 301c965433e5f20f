// Stand-in for the iReader host: overlay windows over the activity's content, by id.
package com.torbedor.iReader.ui.window;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

public class WindowControl {

    private final ViewGroup mContent;
    private final SparseArray<View> mWindows = new SparseArray<View>();

    public WindowControl(Activity activity) {
        mContent = (ViewGroup) activity.findViewById(android.R.id.content);
    }

    public void show(int id, View window) {
        mContent.addView(window, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mWindows.put(id, window);
    }

    public boolean isShowing(int id) {
        return mWindows.get(id) != null;
    }

    public void dissmiss(int id) {
        mContent.removeView(mWindows.get(id));
        mWindows.remove(id);
    }
}
