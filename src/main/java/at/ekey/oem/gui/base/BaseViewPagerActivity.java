/*
 * Base activity for screens that talk to the hardware over Bluetooth, built on the permission
 * checks of PermissionActivity. On each resume it resets its ProgressHelper, registers itself with
 * the BluetoothManager for status and error callbacks, and stores its own simple class name under
 * "last_activity" in the default shared preferences. Request and answer callbacks raise and lower
 * the progress count. Connection state changes become short toasts, and errors go to
 * HWServiceManager.handleBtError with this activity as context.
 */
package at.ekey.oem.gui.base;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import at.ekey.oem.R;
import at.ekey.oem.data.enums.CompanyEnum;
import at.ekey.oem.data.enums.HWExceptionEnum;
import at.ekey.oem.gui.common.ProgressHelper;
import at.ekey.oem.hwservice.bluetooth.BluetoothManager;
import at.ekey.oem.hwservice.bluetooth.BluetoothState;
import at.ekey.oem.hwservice.bluetooth.OnBtErrorListener;
import at.ekey.oem.hwservice.bluetooth.OnBtStatusChangedListener;
import at.ekey.oem.hwservice.handler.HWException;
import at.ekey.oem.hwservice.service.HWServiceManager;

import java.util.concurrent.TimeoutException;

public abstract class BaseViewPagerActivity extends PermissionActivity implements OnBtStatusChangedListener,
        OnBtErrorListener
{
    /**
     * Not assigned in this class; it must be set before onResume, which calls reset on it, and
     * before any request callback arrives.
     */
    protected ProgressHelper mProgressHelper;

    protected BluetoothManager mBtManager;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mBtManager = BluetoothManager.getInstance();
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        // Zeroing the count here discards any starts left unmatched while the activity was paused,
        // so the indicator begins hidden.
        mProgressHelper.reset();
        mBtManager.setOnBtStatusChangedListener(this);
        mBtManager.setOnBtErrorListener(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        String lastActivity = getClass().getSimpleName();
        editor.putString("last_activity", lastActivity);
        // commit writes synchronously, so the name is stored before onResume returns.
        editor.commit();
    }


    protected void showToast(String text)
    {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called when a request is sent to the hardware.
     */
    @Override
    public void onSendRequest()
    {
        // Each call adds one to the progress count and onReceiveAnswer removes one, so the
        // indicator stays visible while any request is unanswered.
        mProgressHelper.startInProgress();
    }


    @Override
    protected void onPause()
    {
        super.onPause();

        mProgressHelper.stopInProgress();
    }


    @Override
    protected void onStart()
    {
        super.onStart();
    }


    /**
     * Called when an answer from the hardware is received.
     */
    @Override
    public void onReceiveAnswer()
    {
        mProgressHelper.stopInProgress();
    }


    @Override
    public void onBluetoothError(Exception e)
    {
    }


    @Override
    public void onStatusChanged(BluetoothState oldState, BluetoothState currentState)
    {
        if (currentState == BluetoothState.Searching)
            showToast(getString(R.string.bluetooth_conn_searching));

        else if (currentState == BluetoothState.Connecting)
            showToast(getString(R.string.bluetooth_conn_connecting));

        else if (currentState == BluetoothState.Connected)
            showToast(getString(R.string.bluetooth_conn_est));

        else if (currentState == BluetoothState.Disconnected)
        {
            // A drop to Disconnected is told apart by the state it left: from Connecting the
            // connection failed, from Searching no device was found, and from any other state,
            // such as Connected, the link was lost.
            if (oldState == BluetoothState.Connecting)
                showToast(getString(R.string.bluetooth_conn_failed));
            else if (oldState == BluetoothState.Searching)
                showToast(getString(R.string.bluetooth_conn_notFound));
            else
                showToast(getString(R.string.bluetooth_conn_lost));
        }
    }


    protected boolean handleBtError(Exception e)
    {
        return HWServiceManager.handleBtError(e, this);
    }


    protected void handleUnknownError(Exception e)
    {
        // A TimeoutException becomes a ConnectionTimeout HWException and anything else an Unkown
        // one, both handed to HWServiceManager.handleBtError; unlike handleBtError, no result is
        // returned.
        if (e instanceof TimeoutException)
        {
            Log.w(this.getClass().getName(), "Timeout detected in hanler", e);
            HWServiceManager.handleBtError(new HWException(HWExceptionEnum.ConnectionTimeout), this);
        }
        else
        {
            e.printStackTrace();

            HWServiceManager.handleBtError(new HWException(HWExceptionEnum.Unkown), this);
        }
    }


    public void setWithDividerTheme(CompanyEnum company)
    {

    }


    public void setWithoutDividerTheme(CompanyEnum companyEnum)
    {

    }
}
