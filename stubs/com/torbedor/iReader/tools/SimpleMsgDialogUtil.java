// Stand-in for the iReader host: a two-button message dialog.
package com.torbedor.iReader.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.torbedor.iReader.ui.extension.view.listener.Listener_CompoundChange;

public class SimpleMsgDialogUtil {

    /** buttons from the array: index 0 cancels (Boolean.FALSE), index 1 confirms (Boolean.TRUE) */
    public static void showMsgSelectDialog(Activity activity, String title, String msg, int buttonsArrayResId,
            final Listener_CompoundChange listener) {
        String[] buttons = activity.getResources().getStringArray(buttonsArrayResId);
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean confirm = which == DialogInterface.BUTTON_POSITIVE;
                listener.onCompoundChangeListener(null, null, confirm ? 1 : 0, Boolean.valueOf(confirm));
            }
        };
        new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
                .setNegativeButton(buttons[0], click).setPositiveButton(buttons[1], click).show();
    }
}
