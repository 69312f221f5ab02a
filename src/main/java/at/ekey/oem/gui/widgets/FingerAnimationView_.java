/*
 * Subclass of FingerAnimationView that adds a one-time hook after inflation. onFinishInflate sets
 * mAlreadyInflated_ on its first call, so afterSetContentView_, which has no statements, runs
 * once, while super.onFinishInflate runs on every call. build creates an instance in code and
 * calls onFinishInflate itself, since no layout inflation does it.
 */
package at.ekey.oem.gui.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

public final class FingerAnimationView_
    extends FingerAnimationView
{

    private Context context_;

    private boolean mAlreadyInflated_ = false;

    public FingerAnimationView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    private void init_() {
        context_ = getContext();
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
    }

    @Override
    public void onFinishInflate() {
        if (!mAlreadyInflated_) {
            mAlreadyInflated_ = true;
            afterSetContentView_();
        }
        super.onFinishInflate();
    }

    private void afterSetContentView_() {
    }

    /**
     * Creates the view and finishes its inflation.
     */
    public static FingerAnimationView build(Context context, AttributeSet attrs) {
        FingerAnimationView_ instance = new FingerAnimationView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

}
