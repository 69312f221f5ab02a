package at.ekey.oem.gui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that shows the finger enrollment animation. Use FingerAnimationView_ in layouts.
 */
public class FingerAnimationView extends ImageView {

    public FingerAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
