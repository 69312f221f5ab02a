/*
 * Extends TitlePageIndicator with a flag, true by default. When the flag is false, onTouchEvent
 * returns false without passing the event to the indicator, so drags and title taps do nothing.
 */
package at.ekey.oem.gui.screens.homeviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.viewpagerindicator.TitlePageIndicator;

/**
 * Title indicator whose dragging and title taps can be switched off, together with the pager.
 */
public class CustomTitlePageIndicator extends TitlePageIndicator {

    private boolean mPagingEnabled = true;

    public CustomTitlePageIndicator(Context context) {
        super(context);
    }

    public CustomTitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The && short-circuits: when the flag is off, super is never called, and false tells the
        // parent the touch was not consumed.
        return mPagingEnabled && super.onTouchEvent(event);
    }
}
