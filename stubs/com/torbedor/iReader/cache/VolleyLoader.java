// Stand-in for the iReader host: image loader; fetches images from the store server stand-in into files.
package com.torbedor.iReader.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.net.StoreServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class VolleyLoader {

    private static final VolleyLoader mInstance = new VolleyLoader();

    public static VolleyLoader getInstance() {
        return mInstance;
    }

    public Bitmap get(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    public Bitmap get(Context context, String path) {
        return BitmapFactory.decodeFile(path);
    }

    public void get(String url, String path, ImageListener listener) {
        get(url, path, listener, 0, 0);
    }

    public void get(final String url, final String path, final ImageListener listener, final int width, final int height) {
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                byte[] data = TextUtils.isEmpty(url) ? null : StoreServer.getFile(url);
                if (data != null) {
                    try {
                        Files.write(new File(path).toPath(), data);
                    } catch (IOException e) {
                        data = null;
                    }
                }
                if (data == null) {
                    listener.onErrorResponse(new ErrorVolley());
                } else {
                    listener.onResponse(new ImageContainer(getCachedBitmap(path, width, height)), false);
                }
            }
        });
    }

    public Bitmap getCachedBitmap(String path) {
        return getCachedBitmap(path, 0, 0);
    }

    /** decodes the stored file (null if none), halved while it stays at least width x height (0: full size) */
    public Bitmap getCachedBitmap(String path, int width, int height) {
        if (!new File(path).exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (width > 0 && height > 0 && options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
