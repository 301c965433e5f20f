// Stand-in for the iReader host: base activity of host screens (current activity, progress dialog, flags).
package com.torbedor.iReader.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.torbedor.iReader.app.APP;

public class FragmentActivityBase extends FragmentActivity {

    private static final int MSG_APP_SHOW_PROGRESS_DIALOG = 3;

    private boolean mIsInitBaseStatusBar = true;
    private boolean mIsGuestureEnable = true;

    protected Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_APP_SHOW_PROGRESS_DIALOG) {
                APP.showProgressDialog((String) msg.obj);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        APP.setCurrActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        APP.setCurrActivity(this);
    }

    public void setInitBaseStatusBar(boolean init) {
        mIsInitBaseStatusBar = init;
    }

    /** swipe-back switch of the host */
    public void setGuestureEnable(boolean enable) {
        mIsGuestureEnable = enable;
    }

    public void cancelProgressDialog() {
        APP.hideProgressDialog();
    }

    public void finishNoAnim() {
        super.finish();
        overridePendingTransition(0, 0);
    }
}
