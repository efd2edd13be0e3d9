/*
 * Holds one device row for the scan list: the label to show and the drawable resource id.
 */
package com.eltato.mavilira;

public class BtList {
    String Name;
    private int PicResID;

    public BtList(String name, int resId) {
        Name = name;
        PicResID = resId;
    }

    public String getName() {
        return Name;
    }

    public int getPictureResourceID()
    {
        return PicResID;
    }
}
