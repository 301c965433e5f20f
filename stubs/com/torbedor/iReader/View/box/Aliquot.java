// Stand-in for the iReader host: a menu item.
package com.torbedor.iReader.View.box;

public class Aliquot {

    public int mAliquotId;
    public String mName;

    public Aliquot(int id, String name) {
        mAliquotId = id;
        mName = name;
    }
}
