/*
 * Reference-counts outstanding work and shows an indeterminate progress indicator while the count
 * is above zero; each start should be paired with a stop. The indicator is a custom view when one
 * is set, otherwise a setSupportProgressBarIndeterminateVisibility method found by reflection on
 * the activity, otherwise the platform window progress bar. init needs mRootContext set first.
 */
package at.ekey.oem.gui.common;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.Window;

import java.lang.reflect.Method;

public class ProgressHelper {

    Activity mRootContext;

    private int mProgressCount;

    private View mCustomView;

    private Method mSetSupportProgress;

    void init() {

        // requestWindowFeature only takes effect before the activity sets its content view, so
        // init must run before that.
        mRootContext.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        try {
            // getMethod finds only public methods, including inherited ones; if none exists the
            // field stays null and the platform progress bar is used.
            mSetSupportProgress = mRootContext.getClass().getMethod(
                    "setSupportProgressBarIndeterminateVisibility", boolean.class);
        } catch (NoSuchMethodException e) {
            Log.w(ProgressHelper.class.getName(), "Could not find support name for action bar progress", e);
        }

        updateProgressBarVisibility();
    }

    public void setCustomView(View customView) {
        mCustomView = customView;
    }

    public synchronized void startInProgress() {
        mProgressCount++;
        updateProgressBarVisibility();
    }

    public synchronized void stopInProgress() {
        mProgressCount--;
        // Extra stops clamp at zero: two starts and three stops leave the count at 0, not -1.
        if (mProgressCount < 0) {
            mProgressCount = 0;
            Log.w(ProgressHelper.class.getName(), "Progress count less than zero");
        }
        updateProgressBarVisibility();
    }

    void updateProgressBarVisibility() {

        boolean progressVisible = mProgressCount != 0;

        //custom view
        if (mCustomView != null) {
            mRootContext.setProgressBarIndeterminateVisibility(false);
            mCustomView.setVisibility(progressVisible ? View.VISIBLE : View.GONE);
        }
        //use support
        else if (mSetSupportProgress != null) {

            try {
                mSetSupportProgress.invoke(mRootContext, progressVisible);
            } catch (Exception e) {
                Log.w(ProgressHelper.class.getName(), "Could not set progress", e);
            }
        }
        //use default
        else {

            mRootContext.setProgressBarIndeterminateVisibility(progressVisible);
        }
    }

    public void reset() {
        mProgressCount = 0;
        updateProgressBarVisibility();
    }
}
