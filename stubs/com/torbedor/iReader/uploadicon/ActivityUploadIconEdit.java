// Stand-in for the iReader host: the picture crop screen; finishes at once (results EDIT_EN 157 / EDIT_RE 156 are the host's part).
package com.torbedor.iReader.uploadicon;

import android.app.Activity;
import android.os.Bundle;

public class ActivityUploadIconEdit extends Activity {

    /** the edited picture, read after EDIT_EN */
    public static String mIconPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
