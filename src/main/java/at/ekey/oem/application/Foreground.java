package at.ekey.oem.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells whether one of the app's activities is visible and notifies its listeners when the last
 * visible activity stops (the app went to the background) and when an activity starts again
 * afterwards. Moving between the app's own activities or recreating one on a configuration change
 * notifies nobody.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    public interface Listener {

        void onBecameForeground();

        void onBecameBackground(Activity activity);
    }

    private static Foreground instance;

    private final Application mApplication;
    private final List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();
    private int mStartedActivities = 0;
    private boolean mInBackground = false;

    private Foreground(Application application) {
        mApplication = application;
    }

    /**
     * Returns the instance for this application, registering it for the activity callbacks on
     * the first call.
     */
    public static Foreground get(Application application) {
        if (instance == null || instance.mApplication != application) {
            instance = new Foreground(application);
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    /**
     * Returns the instance created by {@link #get(Application)} (EkeyApplication.onCreate).
     */
    public static Foreground get() {
        return instance;
    }

    public boolean isForeground() {
        return mStartedActivities > 0;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStartedActivities++;
        if (mInBackground) {
            mInBackground = false;
            for (Listener listener : mListeners) {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (mStartedActivities > 0) {
            mStartedActivities--;
        }
        if (mStartedActivities == 0 && !activity.isChangingConfigurations()) {
            mInBackground = true;
            for (Listener listener : mListeners) {
                listener.onBecameBackground(activity);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
