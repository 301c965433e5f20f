// Stand-in for the iReader host: menu constants (status bar height, cover picture menu).
package com.torbedor.iReader.app.ui;

import android.content.res.Resources;

import com.torbedor.iReader.View.box.Aliquot;

import java.util.ArrayList;

public class IMenu {

    public static int MENU_HEAD_HEI = Resources.getSystem().getDimensionPixelSize(
            Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android"));

    public static ArrayList<Aliquot> initIconButton() {
        ArrayList<Aliquot> items = new ArrayList<Aliquot>();
        items.add(new Aliquot(1, "Take photo"));
        items.add(new Aliquot(2, "Choose from album"));
        return items;
    }
}
