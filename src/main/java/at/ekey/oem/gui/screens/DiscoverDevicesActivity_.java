/*
 * Wires DiscoverDevicesActivity to its layout and runs selected methods on the main thread.
 * onCreate first sets up the progress helper, then calls the parent onCreate and setContentView.
 * Every setContentView override binds the list and progress views, hooks list clicks to
 * onDeviceSelected, finishes the progress helper, and calls initViews last. connectAndSwitchFS,
 * showToast and onBluetoothError are posted to a handler, so callers on any thread reach the
 * parent code on the handler's thread, and runtime exceptions are logged instead of propagated.
 * IntentBuilder_ builds the intent that opens this screen.
 */
package at.ekey.oem.gui.screens;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import at.ekey.oem.R;
import at.ekey.oem.gui.common.ProgressHelper_;

import com.googlecode.androidannotations.api.SdkVersionHelper;

public final class DiscoverDevicesActivity_
    extends DiscoverDevicesActivity
{

    /**
     * Created while the activity is constructed, so it posts to the looper of the constructing
     * thread, normally the main thread.
     */
    private Handler handler = new Handler();

    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover_devices);
    }

    private void init_(Bundle savedInstanceState) {
        mProgressHelper = ProgressHelper_.getInstance_(this);
    }

    private void afterSetContentView_() {
        mLstDevices = ((ListView) findViewById(R.id.discovered_device_list));
        mViewProgress = findViewById(R.id.progress_view);
        {
            View view = findViewById(R.id.discovered_device_list);
            if (view != null) {
                AdapterView adapterView = ((AdapterView) view);
                adapterView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The item comes from the adapter, so it is the BluetoothDevice shown in
                        // the clicked row.
                        onDeviceSelected(((BluetoothDevice) parent.getAdapter().getItem(position)));
                    }

                });
            }
        }
        ((ProgressHelper_) mProgressHelper).afterSetContentView_();
        // Must run last, because initViews uses mViewProgress and mLstDevices, which are bound
        // above. Calling it earlier would hit null fields.
        initViews();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        afterSetContentView_();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only below SDK level 5 is a first, non-repeated Back press turned into onBackPressed.
        // Later levels call it without help.
        if ((SdkVersionHelper.getSdkInt()< 5)&&(keyCode == KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount() == 0)) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    public static DiscoverDevicesActivity_.IntentBuilder_ intent(Context context) {
        return new DiscoverDevicesActivity_.IntentBuilder_(context);
    }

    @Override
    public void connectAndSwitchFS(final BluetoothDevice device) {
        // Posting makes the call return at once. The work runs later on the handler's thread, even
        // when the caller is already on that thread.
        handler.post(new Runnable() {


            @Override
            public void run() {
                try {
                    DiscoverDevicesActivity_.super.connectAndSwitchFS(device);
                } catch (RuntimeException e) {
                    Log.e("DiscoverDevicesActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void showToast(final String message) {
        handler.post(new Runnable() {


            @Override
            public void run() {
                try {
                    DiscoverDevicesActivity_.super.showToast(message);
                } catch (RuntimeException e) {
                    Log.e("DiscoverDevicesActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void onBluetoothError(final Exception ex) {
        handler.post(new Runnable() {


            @Override
            public void run() {
                try {
                    DiscoverDevicesActivity_.super.onBluetoothError(ex);
                } catch (RuntimeException e) {
                    Log.e("DiscoverDevicesActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    public static class IntentBuilder_ {

        private Context context;
        private final Intent intent;

        public IntentBuilder_(Context context) {
            this.context = context;
            intent = new Intent(context, DiscoverDevicesActivity_.class);
        }

        public Intent get() {
            return intent;
        }

        public DiscoverDevicesActivity_.IntentBuilder_ flags(int flags) {
            intent.setFlags(flags);
            return this;
        }

        public void start() {
            context.startActivity(intent);
        }

        /**
         * A context that is not an Activity cannot receive a result, so it falls back to a plain
         * start and requestCode is dropped.
         */
        public void startForResult(int requestCode) {
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                context.startActivity(intent);
            }
        }

    }

}
