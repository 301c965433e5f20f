// Stand-in for the iReader host: small helpers.
package com.torbedor.iReader.tools;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;

public class Util {

    private static long mLastClickTime;

    /** true when called again within ms of the last accepted call */
    public static boolean doubleClickFilter(long ms) {
        long now = SystemClock.elapsedRealtime();
        if (now - mLastClickTime < ms) {
            return true;
        }
        mLastClickTime = now;
        return false;
    }

    public static void overridePendingTransition(Activity activity, int enterAnim, int exitAnim) {
        activity.overridePendingTransition(enterAnim, exitAnim);
    }

    public static void close(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    public static int dipToPixel(Context context, int dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
