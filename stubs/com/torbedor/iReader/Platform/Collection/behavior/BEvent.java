// Stand-in for the iReader host: analytics, written to the log.
package com.torbedor.iReader.Platform.Collection.behavior;

import android.util.Log;

import java.util.Map;

public class BEvent {

    public static void gaEvent(String category, String action, String label, Map<String, String> extra) {
        Log.i("BEvent", category + " " + action + " " + label);
    }

    public static void gaSendScreen(String screen) {
        Log.i("BEvent", "screen " + screen);
    }
}
