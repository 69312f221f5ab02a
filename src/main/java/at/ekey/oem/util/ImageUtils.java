package at.ekey.oem.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class ImageUtils {

    /**
     * Scales the bitmap down so its longer side is at most maxSize, keeping the aspect ratio. A
     * bitmap that already fits is returned as it is. For example 600x400 with 300 gives 300x200.
     */
    public static Bitmap downscaleImage(Bitmap bmp, int maxSize) {
        int longer = Math.max(bmp.getWidth(), bmp.getHeight());
        if (longer <= maxSize) {
            return bmp;
        }
        float scale = (float) maxSize / longer;
        return Bitmap.createScaledBitmap(bmp, Math.round(bmp.getWidth() * scale), Math.round(bmp.getHeight() * scale), true);
    }

    /**
     * Returns a copy turned clockwise by the given degrees. 0 returns the bitmap itself.
     */
    public static Bitmap rotate(Bitmap bmp, int degrees) {
        if (degrees == 0) {
            return bmp;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }
}
