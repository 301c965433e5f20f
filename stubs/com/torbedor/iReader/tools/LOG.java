// Stand-in for the iReader host: logging (a null message is logged as "null").
package com.torbedor.iReader.tools;

import android.util.Log;

public class LOG {

    public static void E(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void I(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
