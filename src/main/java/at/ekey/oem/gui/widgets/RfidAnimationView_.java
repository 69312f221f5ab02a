/*
 * Subclass of RfidAnimationView with a post-inflation hook that runs once. The first
 * onFinishInflate call sets mAlreadyInflated_ and runs the empty afterSetContentView_, and later
 * calls only reach super.onFinishInflate. build constructs an instance outside XML inflation and
 * calls onFinishInflate directly.
 */
package at.ekey.oem.gui.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

public final class RfidAnimationView_
    extends RfidAnimationView
{

    private Context context_;

    private boolean mAlreadyInflated_ = false;

    public RfidAnimationView_(Context context, AttributeSet attrs) {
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
    public static RfidAnimationView build(Context context, AttributeSet attrs) {
        RfidAnimationView_ instance = new RfidAnimationView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

}
