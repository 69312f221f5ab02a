/*
 * Keeps the HWService that the rest of the app uses and turns hardware errors into short toast
 * messages. getInstance builds the service on first use through createInstance, which picks the
 * simulated HWServiceTestImpl_ in demo mode and HWServiceImpl_ otherwise. The result stays in a
 * static field until createInstance runs again. handleBtError maps an HWException's error type to
 * a string resource, shows it on the activity's UI thread and tells the caller whether the error
 * was handled.
 */
package at.ekey.oem.hwservice.service;

import android.app.Activity;
import android.widget.Toast;

import at.ekey.oem.R;
import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.hwservice.handler.HWException;

public class HWServiceManager {

    private static HWService service;

    public static HWService getInstance() {
        if (service == null) {
            createInstance();
        }
        return service;
    }

    /**
     * Demo mode is read on each call, so calling this again after the mode changes replaces the
     * cached service. Both factories get the application context, not an activity.
     */
    public static void createInstance() {
        boolean isDemo = EkeyApplication.getApp().isDemoMode();
        if (isDemo) {
            service = HWServiceTestImpl_.getInstance_(EkeyApplication.getApp().getApplicationContext());
        } else {
            service = HWServiceImpl_.getInstance_(EkeyApplication.getApp().getApplicationContext());
        }
    }

    /**
     * Returns true for each error type named in the switch, and false for any other type or for an
     * exception that is not an HWException. A null act only skips the toast; the return value
     * stays the same.
     */
    public static boolean handleBtError(Exception ex, Activity act) {
        if (ex instanceof HWException) {
            HWException exception = (HWException) ex;

            // Show warning message to the user
            switch (exception.getErrorType()) {
                case NoConnection:
                    showToastById(R.string.error_no_bt_connection, act);
                    return true;
                case ConnectionTimeout:
                    showToastById(R.string.error_bt_timeout, act);
                    return true;
                // Shows its toast, then falls through to the ScanTimeout case to return true.
                // ScanTimeout on its own returns true with no toast.
                case FunctionNotAllowed:
                    showToastById(R.string.error_function_not_allowed, act);
                    // do the same as ScanTimeout
                case ScanTimeout:
                    return true;
                case LastAccessDeleted:
                    showToastById(R.string.notification_last_access_deleted, act);
                    return true;
                case Unkown:
                    showToastById(R.string.error_unknown, act);
                    return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Resolves the resource id through the activity, so nothing is shown when there is no
     * activity.
     */
    private static void showToastById(final int id, final Activity act) {
        if (act != null) {
            String errorMessage = act.getResources().getString(id);
            showToast(errorMessage, act);
        }
    }

    private static void showToast(final String message, final Activity act) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (act != null) {
                    Toast.makeText(act, message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
