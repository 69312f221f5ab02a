/*
 * Extends ViewPager with a flag, true by default. When the flag is false, both interception and
 * touch handling return false before the superclass sees the event, so no swipe can start.
 */
package at.ekey.oem.gui.screens.homeviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping can be switched off. Pages can still be changed in code.
 */
public class CustomViewPager extends ViewPager {

    private boolean mPagingEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Short-circuits when off: the pager's own drag handling never runs, and false marks the
        // touch as unconsumed.
        return mPagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Refusing to intercept leaves touches with the child views, so page contents still get
        // taps and scrolls while swiping is off.
        return mPagingEnabled && super.onInterceptTouchEvent(event);
    }
}
