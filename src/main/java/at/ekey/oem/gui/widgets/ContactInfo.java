package at.ekey.oem.gui.widgets;

import android.graphics.Bitmap;

/**
 * A contact's name and photo, one row of the contact-photo chooser.
 */
public class ContactInfo {

    private String mName;
    private Bitmap mImg;

    public ContactInfo(String name, Bitmap img) {
        mName = name;
        mImg = img;
    }

    public String getName() {
        return mName;
    }

    public Bitmap getImg() {
        return mImg;
    }
}
