/*
 * Lays an activity's window out edge to edge. Content is drawn behind the system bars, and the
 * status bar icons are set to the non-light appearance. The content view is padded by the
 * system-bar and display-cutout insets, and a strip with a drawable background is added on top of
 * the window to cover the status bar area. The steps run in that order, and a null activity is
 * ignored.
 */
package at.ekey.oem.gui.common;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import at.ekey.oem.R;

public class EdgeToEdgeDesignHelper
{

    public static void applyEdgeToEdgeDesignCompatibility(Activity activity)
    {
        if (activity == null)
        {
            return;
        }

        enableFullSystemWindowSizeRendering(activity);

        setStatusBarIconsColor(activity);

        applyWindowInsets(activity);

        fillUpStatusBarContent(activity);
    }


    private static void fillUpStatusBarContent(Activity activity)
    {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        View      view      = new View(activity);
        view.setClickable(false);
        view.setFocusable(false);
        view.setBackground(ResourcesCompat.getDrawable(activity.getResources(),
                                                       R.drawable.abs__cab_background_top_holo_dark,
                                                       activity.getTheme()));
        // Starts at height 0; the insets listener below sets it to the status bar height, so a top
        // inset of 63 px gives a 63 px strip.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, Gravity.TOP);
        decorView.addView(view, params);

        ViewCompat.setOnApplyWindowInsetsListener(decorView, (v, insets) ->
        {
            params.height = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            view.setLayoutParams(params);
            // Returning the insets unconsumed lets them continue on to the decor view's children,
            // including the content view padded in applyWindowInsets.
            return insets;
        });
    }


    @SuppressWarnings("deprecation")
    private static void applyWindowInsets(Activity activity)
    {
        ViewCompat.setOnApplyWindowInsetsListener(activity.findViewById(android.R.id.content), (v, insets) ->
        {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // Padding with all four insets keeps content out from under the bars and any cutout.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
    }


    private static void setStatusBarIconsColor(Activity activity)
    {
        WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(activity.getWindow(), activity.getWindow().getDecorView());
        boolean                      isLightBackroundColor  = false;
        windowInsetsController.setAppearanceLightStatusBars(isLightBackroundColor);
    }


    private static void enableFullSystemWindowSizeRendering(Activity activity)
    {
        // Passing false lets the window draw behind the status and navigation bars, which the
        // insets handling then offsets.
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
    }

}
