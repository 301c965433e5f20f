// Stand-in for the iReader host: dialog choice listener.
package com.torbedor.iReader.ui.extension.view.listener;

import android.view.View;

public interface Listener_CompoundChange {
    void onCompoundChangeListener(View v, CharSequence id, int position, Object obj);
}
