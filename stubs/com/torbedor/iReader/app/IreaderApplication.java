// Stand-in for the iReader host: the host's Application, with its main-thread Handler.
package com.torbedor.iReader.app;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

public class IreaderApplication extends Application {

    private static IreaderApplication mInstance;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        APP.setAppContext(getApplicationContext());
    }

    public static IreaderApplication getInstance() {
        return mInstance;
    }

    public Handler getHandler() {
        return mHandler;
    }
}
