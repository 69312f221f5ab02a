/*
 * Restarts the app when it comes back after having been hidden. onStop records in the static
 * applicationVisible whether the app is still in view: the screen must be on and the top task must
 * belong to this app or to the system settings. onResume then restarts the app if that record says
 * it was hidden, unless onceDisableSecurity was called, which skips a single check. The background
 * variants mark the app hidden or restart it unconditionally. In demo mode a restart also resets
 * demo data and opens registration.
 */
package at.ekey.oem.gui.common;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.List;

import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.application.Foreground;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.database.DatabaseHelper;
import at.ekey.oem.gui.screens.RegistrationActivity_;
import at.ekey.oem.hwservice.service.HWServiceManager;

public class SecurityGuard
{
    private static boolean applicationVisible = true;
    private static boolean securityEnable     = true;


    /**
     * Skips only the next onResume check: that call sets securityEnable back to true without
     * restarting, even if the app was hidden.
     */
    public static void onceDisableSecurity()
    {
        securityEnable = false;
    }


    public static void onResume(Context context)
    {
        // Restarts the application when it returns after having been hidden,
        // unless security was disabled once.

        if (!securityEnable)
        {
            securityEnable = true;
        }
        else if (!applicationVisible)
        {
            restartApplication(context);
        }
        applicationVisible = true;
    }


    public static void onResumeBackground(Context context)
    {
        restartApplication(context);
    }


    private static void restartApplication(Context context)
    {
        Intent i = getApplicationIntent(context);
        // NEW_TASK lets the intent start from any Context, and CLEAR_TOP clears activities above
        // the target in its task.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }


    private static Intent getApplicationIntent(Context context)
    {
        Intent intent;
        // Demo mode is switched off before the restart: the database is reset, the app code is
        // enabled again, the disclaimer is marked unread, HWServiceManager.createInstance() is
        // called, and then the registration screen is opened.
        if (EkeyApplication.getApp().isDemoMode())
        {
            EkeyApplication.getApp().setDemoMode(false);
            new DatabaseHelper(EkeyApplication.getApp().getApplicationContext()).resetDatabase();
            BundleSettings.setAppCodeEnabled(true);
            BundleSettings.setDisclaimerRead(false);
            HWServiceManager.createInstance();
            intent = RegistrationActivity_.intent(context).get();
        }
        else
        {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        return intent;
    }


    public static void onStop(Context context)
    {
        if (isScreenOn(context) && isApplicationForegrounded(context))
        {
            applicationVisible = true;
        }
        else
        {
            applicationVisible = false;
        }
    }


    public static void onStopBackground(Context context)
    {
        applicationVisible = false;
    }


    private static boolean isScreenOn(Context context)
    {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }


    private static boolean isApplicationForegrounded(Context context)
    {

        try
        {
            ActivityManager am  = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // On newer Android, getRunningTasks reports only the caller's own tasks, so the own
            // package also needs one of its activities started. Any exception here counts as not
            // foregrounded.
            List<ActivityManager.RunningTaskInfo>            taskInfo = am.getRunningTasks(1);
            ComponentName                                    topActivity
                                                                      = taskInfo.get(0).topActivity;
            String packageName            = topActivity.getPackageName();
            String ownPackageName = context.getPackageName();
            // The system settings app on top counts as foregrounded, so leaving for it, for
            // example from the permission settings dialog, does not mark the app hidden.
            if (packageName.equals("com.android.settings"))
            {
                return true;
            }
            return packageName.equals(ownPackageName) && Foreground.get().isForeground();
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
