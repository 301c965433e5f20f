// Stand-in for the iReader host: the camera permission screen; finishes at once (asking and the camera are the host's part).
package com.torbedor.iReader.catchGift;

import android.app.Activity;
import android.os.Bundle;

public class ActivityUserCameraPermission extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
