// Stand-in for the iReader host: a loaded image.
package com.torbedor.iReader.cache;

import android.graphics.Bitmap;

public class ImageContainer {

    private final Bitmap mBitmap;

    public ImageContainer(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
