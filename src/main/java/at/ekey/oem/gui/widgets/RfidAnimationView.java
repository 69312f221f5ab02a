package at.ekey.oem.gui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that shows the RFID enrollment animation. Use RfidAnimationView_ in layouts.
 */
public class RfidAnimationView extends ImageView {

    public RfidAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
