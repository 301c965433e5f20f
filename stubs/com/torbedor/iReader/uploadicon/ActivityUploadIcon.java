// Stand-in for the iReader host: the album picker; finishes at once (picking and its result are the host's part).
package com.torbedor.iReader.uploadicon;

import android.app.Activity;
import android.os.Bundle;

public class ActivityUploadIcon extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
