/*
 * Keeps the private folder for story covers and builds a camera intent that saves the captured
 * photo there. initStoryDir must run before getPhotoIntent, because it creates the folder and sets
 * mCameraPhotoPath.
 */
package com.torbedor.iReader.ChatStory.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.torbedor.iReader.app.APP;

import java.io.File;

public class UploadImageUtil {

    public static String mCameraPhotoPath; // 拍照图片的路径

    /**
     * 故事封面的目录,以分隔符结尾
     */
    public static String getStoryCoverPath() {
        return APP.getAppContext().getFilesDir().getAbsolutePath() + "/ChatStory/";
    }

    public static void initStoryDir() {
        new File(getStoryCoverPath()).mkdirs();
        mCameraPhotoPath = getStoryCoverPath() + "camera_photo.jpg";
    }

    public static Intent getPhotoIntent(Activity activity) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 相机应用经 FileProvider 写入私有目录
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(mCameraPhotoPath));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }
}
