/*
 * Binds a ProgressHelper to a Context: getInstance_ and rebind store the context, take it as
 * mRootContext when it is an Activity, and run init. Visibility updates are posted to a Handler,
 * so they run later and read the count as it is at that time.
 */
package at.ekey.oem.gui.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

public final class ProgressHelper_
    extends ProgressHelper
{
    private Context context_;
    /**
     * The no-argument Handler posts to the Looper of the thread that builds the object; as a field
     * initializer it already exists when the constructor's init_ triggers the first update.
     */
    private Handler handler_ = new Handler();

    public void afterSetContentView_() {
        if (context_ instanceof Activity) {
        }
    }

    public View findViewById(int id) {
        return ((Activity) context_).findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
        }
        if (context_ instanceof Activity) {
            mRootContext = (Activity) context_;
        }
        init();
    }

    private ProgressHelper_(Context context) {
        context_ = context;
        init_();
    }

    public static ProgressHelper_ getInstance_(Context context) {
        return new ProgressHelper_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void updateProgressBarVisibility() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    ProgressHelper_.super.updateProgressBarVisibility();
                } catch (RuntimeException e) {
                    Log.e("ProgressHelper_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }
}
