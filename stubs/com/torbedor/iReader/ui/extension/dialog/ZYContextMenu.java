// Stand-in for the iReader host: a dialog listing menu items; a tapped item's view has its Aliquot as tag.
package com.torbedor.iReader.ui.extension.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.listener.ListenerSlideText;

import java.util.ArrayList;

public class ZYContextMenu extends Dialog {

    public ZYContextMenu(Context context) {
        super(context);
    }

    /** gravity: of the item texts (19 = left | center_vertical) */
    public void build(ArrayList<Aliquot> items, int gravity, final ListenerSlideText listener) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        for (Aliquot item : items) {
            TextView itemView = new TextView(getContext());
            itemView.setText(item.mName);
            itemView.setTag(item);
            itemView.setGravity(gravity);
            itemView.setPadding(48, 36, 48, 36);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onSlideClick(v);
                }
            });
            layout.addView(itemView);
        }
        setContentView(layout);
    }
}
