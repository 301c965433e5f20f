package com.torbedor.iReader.ChatStory.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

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
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraPhotoPath)));
        return intent;
    }
}
