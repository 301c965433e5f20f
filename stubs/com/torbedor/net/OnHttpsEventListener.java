// Stand-in for the iReader host: answer of a request (eventType 5 with the JSON text, 0 on failure).
package com.torbedor.net;

public interface OnHttpsEventListener {
    void onHttpEvent(int eventType, Object data);
}
