package at.ekey.oem.hwservice.handler;

import android.graphics.Bitmap;

/**
 * Receives a picked image (Dialogs.showContactImgChooser) on the thread that created it.
 */
public class ResultBitmapHandler extends ResultHandler<Bitmap> {
}
