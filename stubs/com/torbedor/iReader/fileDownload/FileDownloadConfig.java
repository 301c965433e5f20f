// Stand-in for the iReader host: where downloaded images are cached.
package com.torbedor.iReader.fileDownload;

import com.torbedor.iReader.app.APP;

import java.io.File;

public class FileDownloadConfig {

    /** a file under the app's cache dir named by the url's hash ("null" for a null url) */
    public static String getDownloadFullIconPathHashCode(String url) {
        String name = url == null ? "null" : String.valueOf(url.hashCode());
        return new File(APP.getAppContext().getCacheDir(), name).getPath();
    }
}
