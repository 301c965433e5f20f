// Stand-in for the iReader host: HTTP requests; https://api.store.example/ goes to the in-process store server.
package com.torbedor.iReader.tools;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.httpCache.OnHttpsEventCacheListener;
import com.torbedor.net.OnHttpsEventListener;
import com.torbedor.net.StoreServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

public class RequestUtil {

    private static final String STORE_URL = "https://api.store.example/";
    private static final int EVENT_FAIL = 0;
    private static final int EVENT_OK = 5;

    public static void onGetData(boolean useCache, String url, final OnHttpsEventCacheListener listener) {
        send(url, null, null, new OnHttpsEventListener() {
            @Override
            public void onHttpEvent(int eventType, Object data) {
                listener.onHttpEvent(false, eventType, data);
            }
        });
    }

    public static void onPostData(String url, Map<String, String> params, OnHttpsEventListener listener) {
        send(url, params, null, listener);
    }

    public static void onUploadFile(String url, Map<String, String> params, String filePath, OnHttpsEventListener listener) {
        send(url, params, filePath, listener);
    }

    /** answers later on the main thread; post == null is a GET */
    private static void send(final String url, final Map<String, String> post, final String filePath,
            final OnHttpsEventListener listener) {
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                String answer = null;
                try {
                    if (url.startsWith(STORE_URL)) {
                        byte[] upload = filePath == null ? null : Files.readAllBytes(new File(filePath).toPath());
                        answer = StoreServer.handle(url, post, upload);
                    }
                } catch (Exception e) {
                    // a server error is answered as a failure
                }
                if (answer == null) {
                    listener.onHttpEvent(EVENT_FAIL, null);
                } else {
                    listener.onHttpEvent(EVENT_OK, answer);
                }
            }
        });
    }
}
