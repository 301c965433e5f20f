// Stand-in for the iReader host: device facts (screen width, network type).
package com.torbedor.iReader.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DeviceInfor {

    public static int DisplayWidth() {
        return APP.getAppContext().getResources().getDisplayMetrics().widthPixels;
    }

    /** -1: no network, else the ConnectivityManager type of the active network */
    public static int getNetType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info == null ? -1 : info.getType();
    }
}
