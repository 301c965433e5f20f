/*
 * Clears all system UI visibility flags on the activity's decor view, which shows the system bars
 * again.
 */
package com.torbedor.iReader.ChatStory.util;

import android.app.Activity;
import android.view.View;

public class SystemBarUtil {

    /**
     * 恢复非全屏的状态栏
     */
    public static void setSystemBarNoFull(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }
}
