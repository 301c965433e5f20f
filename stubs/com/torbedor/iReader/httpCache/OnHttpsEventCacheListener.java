// Stand-in for the iReader host: answer of a GET request (eventType 5 with the JSON text, 0 on failure).
package com.torbedor.iReader.httpCache;

public interface OnHttpsEventCacheListener {
    void onHttpEvent(boolean fromCache, int eventType, Object data);
}
