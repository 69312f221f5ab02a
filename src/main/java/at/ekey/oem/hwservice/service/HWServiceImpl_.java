/*
 * Provides one lazily created HWServiceImpl instance bound to the application context:
 * getInstance_ builds it on the first call and returns the same object afterwards. The remaining
 * hooks only check whether the stored context is an Activity.
 */
package at.ekey.oem.hwservice.service;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class HWServiceImpl_
    extends HWServiceImpl
{

    private Context context_;
    private static HWServiceImpl_ instance_;

    public static HWServiceImpl_ getInstance_(Context context) {
        if (instance_ == null) {
            // Stores the application context rather than the caller's context, so the instance
            // does not hold on to the Activity that first requested it.
            instance_ = new HWServiceImpl_(context.getApplicationContext());
        }
        return instance_;
    }

    private HWServiceImpl_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
            return;
        }
    }

    public void rebind(Context context) {
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
    }

    public View findViewById(int id) {
        return ((Activity) context_).findViewById(id);
    }

}
