/*
 * Makes Bluetooth and location available to the activities built on it. During onCreate it
 * optionally applies the edge-to-edge layout and asks the system to switch Bluetooth on. It then
 * requests the runtime permissions that Bluetooth scanning needs on the running Android version,
 * checks the location switch and, when it is off, asks Google Play services for a dialog to turn
 * it on. Permission answers arrive in onRequestPermissionsResult, which either retries the
 * Bluetooth prompt or shows a dialog leading to the app's settings page. The check methods call
 * EkeyApplication.doNotClose() whenever they find something missing, before prompting.
 */
package at.ekey.oem.gui.base;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import at.ekey.oem.R;
import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.gui.common.EdgeToEdgeDesignHelper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * This class contains all methods for restrcting the app usage without
 * allowance of location service and bluetooth permissions.
 * */

public abstract class PermissionActivity extends AppCompatActivity
{
    /**
     * Request code for the location-settings resolution; its result comes back through
     * onActivityResult, so it does not clash with the permission request code of the same value,
     * which is answered in onRequestPermissionsResult.
     */
    protected static final int REQUEST_CHECK_SETTINGS               = 1;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION_FINE_LOCATION = 1;
    private static final int PERMISSION_REQUEST_BLUETOOTH_SCAN_CONNECT        = 2;
    /**
     * Static, so it is shared across all instances; once set, nothing in this class clears it, so
     * the location settings request is started at most once per process from here.
     */
    public static boolean dialogIsShown           = false;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Subclasses can return false from this hook to keep the default window layout.
        if (applyEdgeToEdgeDesignCompatibilityInOnCreate())
        {
            EdgeToEdgeDesignHelper.applyEdgeToEdgeDesignCompatibility(this);
        }

        // On Android 12 and later the enable prompt can fail before BLUETOOTH_CONNECT is granted;
        // the permission result handler calls showEnableBluetoothDialog again once both Bluetooth
        // permissions are granted.
        showEnableBluetoothDialog();
        checkRequiredPermissions();
        this.locationEnabled();

    }


    protected void showEnableBluetoothDialog()
    {

        BluetoothAdapter bluetoothAdapter = getSystemService(
                android.bluetooth.BluetoothManager.class).getAdapter();

        // A null adapter means the device has no Bluetooth, so nothing is shown; an already
        // enabled adapter needs no prompt.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled())
        {

            EkeyApplication.doNotClose();
            // On Android 12 and later ACTION_REQUEST_ENABLE requires BLUETOOTH_CONNECT; without it
            // startActivity throws SecurityException, which is swallowed here, and the prompt is
            // tried again after the permission is granted.
            try
            {
                Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivity(enableBluetoothIntent);
            }
            catch (SecurityException se)
            {
            }
        }
    }


    private void checkRequiredPermissions()
    {
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist from Android 12 (S); older versions need
        // location permission to scan for Bluetooth devices instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
        {
            checkLegacyBluetoothPermission();
        }
        else
        {
            checkBluetoothPermission();
        }
    }


    private void checkLegacyBluetoothPermission()
    {
        int isCoarsePermissionGranted = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        int isFinePermissionGranted   = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);

        //if device has not permission get missing permission
        if (isCoarsePermissionGranted != PackageManager.PERMISSION_GRANTED
                || isFinePermissionGranted != PackageManager.PERMISSION_GRANTED)
        {

            // Both permissions are requested together even if only one is missing; unlike the
            // Bluetooth path, no rationale dialog is shown first.
            EkeyApplication.doNotClose();

            requestPermissions(new String[] {
                                       Manifest.permission.ACCESS_COARSE_LOCATION,
                                       Manifest.permission.ACCESS_FINE_LOCATION },
                               PERMISSION_REQUEST_COARSE_LOCATION_FINE_LOCATION);
        }
    }


    private void locationEnabled()
    {
        // Checks the device-wide location switch, which is separate from the permission.
        if (!isLocationEnabled(getApplicationContext()))
        {

            EkeyApplication.doNotClose();
            if (!dialogIsShown)
            {
                dialogIsShown = true;
                displayLocationSettingsRequest(this);
            }
        }
    }


    @SuppressWarnings({ "deprecation", "RedundantSuppression" })
    private boolean isLocationEnabled(Context context)
    {
        // If the setting cannot be read, locationMode stays LOCATION_MODE_OFF, so location counts
        // as disabled.
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;

        try
        {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        }
        catch (Settings.SettingNotFoundException e)
        {
            e.printStackTrace();
        }
        // Any mode other than off, for example battery saving or high accuracy, counts as enabled.
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }


    private void displayLocationSettingsRequest(Context context)
    {
        // High accuracy with a 10000 ms interval and a 1000 ms fastest interval; the request only
        // describes the required settings to checkLocationSettings, and no location updates are
        // requested here.
        LocationRequest locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                                                         .setInterval(10000).setFastestInterval(1000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(
                locationRequest);
        builder.setAlwaysShow(true);

        LocationServices.getSettingsClient(this).checkLocationSettings(builder.build())
                        .addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>()
                        {
                            @Override
                            public void onComplete(@NonNull Task<LocationSettingsResponse> task)
                            {
                                try
                                {
                                    // getResult returns normally when the settings already satisfy
                                    // the request, and then nothing else happens; an unmet setting
                                    // surfaces as an ApiException whose status code is handled
                                    // below.
                                    task.getResult(ApiException.class);
                                }
                                catch (ApiException ex)
                                {

                                    // Only RESOLUTION_REQUIRED leads to any action: the Play
                                    // services dialog asking the user to turn location on.
                                    switch (ex.getStatusCode())
                                    {
                                        case LocationSettingsStatusCodes.SUCCESS:
                                            // All location settings are satisfied. The client can initialize
                                            // location requests here.
                                            break;
                                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

                                            try
                                            {
                                                // Cast to a resolvable exception.
                                                ResolvableApiException resolvable = (ResolvableApiException) ex;
                                                // Show the dialog by calling startResolutionForResult(),
                                                // and check the result in onActivityResult().
                                                resolvable.startResolutionForResult(PermissionActivity.this,
                                                                                    REQUEST_CHECK_SETTINGS);
                                            }
                                            catch (IntentSender.SendIntentException e)
                                            {
                                                // Ignore the error.
                                            }
                                            break;
                                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                            // Location settings are not satisfied. However, we have no way
                                            // to fix the settings so we won't show the dialog.
                                            break;
                                        default:
                                            // Do nothing
                                            break;
                                    }

                                }
                            }
                        });
    }


    private void checkBluetoothPermission()
    {

        // Both Android 12 permissions are needed; one missing triggers the whole request.
        int isBTScanPermissionGranted    = checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN);
        int isBTConnectPermissionGranted = checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);


        //if device has not permission get missing permission
        if (isBTScanPermissionGranted != PackageManager.PERMISSION_GRANTED
                || isBTConnectPermissionGranted != PackageManager.PERMISSION_GRANTED)
        {

            EkeyApplication.doNotClose();
            // shouldShowRequestPermissionRationale is true after the user has denied a permission
            // before; in that case the settings dialog is shown instead of a new system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_SCAN)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_CONNECT))
                showBluetoothNotEnabledOrPermittedMessage();

            else
                requestPermissions(new String[] {
                                           Manifest.permission.BLUETOOTH_SCAN,
                                           Manifest.permission.BLUETOOTH_CONNECT },
                                   PERMISSION_REQUEST_BLUETOOTH_SCAN_CONNECT);

        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {

        switch (requestCode)
        {
            case PERMISSION_REQUEST_COARSE_LOCATION_FINE_LOCATION:

                // An empty grantResults means the request was interrupted, so nothing is shown.
                if (grantResults.length > 0)
                {
                    // The indices follow the request array. The message appears only when both
                    // location permissions are denied; either one alone is enough.
                    boolean isCoarsePermissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean isFinePermissionGranted   = grantResults[1] == PackageManager.PERMISSION_GRANTED;

                    if (!isCoarsePermissionGranted && !isFinePermissionGranted)
                        showBluetoothNotEnabledOrPermittedMessage();
                }
                break;

            case PERMISSION_REQUEST_BLUETOOTH_SCAN_CONNECT:

                if (grantResults.length > 0)
                {
                    // Indices follow the request array: 0 is BLUETOOTH_SCAN, 1 is
                    // BLUETOOTH_CONNECT.
                    boolean isBTScanPermissionGranted    = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean isBTConnectPermissionGranted = grantResults[1] == PackageManager.PERMISSION_GRANTED;

                    // With both granted, the Bluetooth enable prompt is tried again, since it may
                    // have failed earlier for lack of BLUETOOTH_CONNECT; if either is denied, the
                    // settings dialog appears.
                    if (isBTScanPermissionGranted && isBTConnectPermissionGranted)
                        showEnableBluetoothDialog();
                    else
                        showBluetoothNotEnabledOrPermittedMessage();
                }
                break;
            default:
                break;
        }
    }


    private void showBluetoothNotEnabledOrPermittedMessage()
    {
        // No dialog is built for an activity that is finishing, since its window is going away.
        if (isFinishing())
        {
            return;
        }

        DialogInterface.OnClickListener positiveButtonClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // go to settings
                Context context                = PermissionActivity.this;
                Intent intentOpenAppSettings   = new Intent();
                String appPackageName = context.getPackageName();

                // notify the system to open the app's settings
                intentOpenAppSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intentOpenAppSettings.addCategory(Intent.CATEGORY_DEFAULT);

                // The package: URI selects this app's details page in the system settings.
                Uri uri = Uri.parse("package:" + appPackageName);

                // add extra information to the intent to convey the 'app' for which the
                // settings are being opened
                intentOpenAppSettings.setData(uri);
                // start the settings screen in a new task
                intentOpenAppSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentOpenAppSettings);
            }
        };

        // With no listener the Cancel button only dismisses the dialog.
        DialogInterface.OnClickListener negativeButtonClickListener = null;

        new AlertDialog.Builder(this).setMessage(getString(R.string.info_bt_needs_activation_and_permission))
                                     .setPositiveButton(R.string.settings, positiveButtonClickListener)
                                     .setNegativeButton(R.string.cancel, negativeButtonClickListener).create().show();
    }


    protected boolean applyEdgeToEdgeDesignCompatibilityInOnCreate()
    {
        // Activities that should not use the edge-to-edge design override this method.
        return true;
    }
}
