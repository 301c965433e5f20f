/*
 * Reports whether the current activity's window has a display cutout.
 */
package com.torbedor.iReader.ChatStory.util;

import android.app.Activity;
import android.os.Build;
import android.view.WindowInsets;

import com.torbedor.iReader.app.APP;

public final class DeviceUtil {

    /**
     * 是否刘海屏
     */
    public static boolean isNotchScreen() {
        Activity activity = APP.getCurrActivity();
        // The display cutout API needs API level 28. On older devices, or when there is no current
        // activity, the result is false.
        if (Build.VERSION.SDK_INT < 28 || activity == null) {
            return false;
        }
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        // Root insets are null until the decor view is attached, and that case also returns false.
        return insets != null && insets.getDisplayCutout() != null;
    }
}
