// Stand-in for the iReader host: app-wide helpers (current activity, context, toasts, progress dialog).
package com.torbedor.iReader.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class APP {

    private static Context mAppContext;
    private static Activity mCurrActivity;
    private static ProgressDialog mProgressDialog;

    public static void setAppContext(Context context) {
        mAppContext = context;
    }

    public static Context getAppContext() {
        return mAppContext;
    }

    public static void setCurrActivity(Activity activity) {
        mCurrActivity = activity;
    }

    public static Activity getCurrActivity() {
        return mCurrActivity;
    }

    public static String getString(int resId) {
        return mAppContext.getString(resId);
    }

    public static String getPackageName() {
        return mAppContext.getPackageName();
    }

    public static void startActivity(Intent intent) {
        mCurrActivity.startActivity(intent);
    }

    public static void showToast(int resId) {
        showToast(getString(resId));
    }

    public static void showToast(final String msg) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mAppContext, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showProgressDialog(final String msg) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                dismissDialog();
                if (mCurrActivity != null && !mCurrActivity.isFinishing()) {
                    mProgressDialog = new ProgressDialog(mCurrActivity);
                    mProgressDialog.setMessage(msg);
                    mProgressDialog.show();
                }
            }
        });
    }

    public static void hideProgressDialog() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                dismissDialog();
            }
        });
    }

    private static void dismissDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
