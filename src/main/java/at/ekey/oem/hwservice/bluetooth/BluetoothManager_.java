/*
 * Subclass of BluetoothManager that keeps a context and reruns init_ when rebound, and moves
 * onConnected onto the thread that built this object through handler_, logging any
 * RuntimeException instead of throwing it.
 */
package at.ekey.oem.hwservice.bluetooth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

public final class BluetoothManager_
    extends BluetoothManager
{

    private Context context_;
    /**
     * A no-argument Handler binds to the looper of the constructing thread, so construction needs
     * a looper thread, and posted onConnected calls run there.
     */
    private Handler handler_ = new Handler();

    private BluetoothManager_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (context_ instanceof Activity) {
        }
    }

    /**
     * Casts context_ to Activity, so a non-Activity context throws ClassCastException.
     */
    public View findViewById(int id) {
        return ((Activity) context_).findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
        }
    }

    public static BluetoothManager_ getInstance_(Context context) {
        // Each call builds a new object; BluetoothManager.getInstance keeps the first one.
        return new BluetoothManager_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void onConnected() {
        handler_.post(new Runnable() {


            public void run() {
                try {
                    BluetoothManager_.super.onConnected();
                } catch (RuntimeException e) {
                    Log.e("BluetoothManager_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

}
