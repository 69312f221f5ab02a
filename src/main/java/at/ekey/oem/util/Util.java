package at.ekey.oem.util;

import android.content.res.Resources;

public class Util {

    /**
     * Converts dp to pixels with the system density, truncated: 62 dp at density 1.5 give 93 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
