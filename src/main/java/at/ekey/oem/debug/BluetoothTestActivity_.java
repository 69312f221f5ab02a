/*
 * Subclass of BluetoothTestActivity that supplies its dependencies, binds its views and moves
 * three callbacks onto a handler thread. onCreate first assigns mProgressHelper, then calls the
 * superclass, then sets the layout. Every setContentView override ends in afterSetContentView_,
 * which binds the serial field, attaches a click listener to each button found, lets the progress
 * helper bind its own views, and finally calls afterViews. showResponse, showToast and
 * onBluetoothError are reposted through handler_ so the superclass versions run on the handler's
 * looper. IntentBuilder_ builds and launches intents that target this class.
 */
package at.ekey.oem.debug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import at.ekey.oem.gui.common.ProgressHelper_;

public final class BluetoothTestActivity_
    extends BluetoothTestActivity {
    /**
     * Created during construction, so it is bound to the looper of the thread that constructed the
     * activity; the three overridden callbacks post to it instead of running on the caller's
     * thread.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so mProgressHelper is already assigned when the superclass's
        // onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Goes through the setContentView override below, so view binding and afterViews both
        // happen inside onCreate.
        setContentView(at.ekey.oem.R.layout.activity_bluetooth_test);
    }

    private void init_(Bundle savedInstanceState) {
        mProgressHelper = ProgressHelper_.getInstance_(this);
    }

    /**
     * Runs after every setContentView variant; calling setContentView again rebinds the field,
     * re-attaches all listeners and runs afterViews a second time.
     */
    private void afterSetContentView_() {
        // findViewById returns null when the id is not in the current layout, so mTxtSerial can be
        // null.
        mTxtSerial = ((EditText) findViewById(at.ekey.oem.R.id.activity_bluetooth_test_serial));
        {
            View view = findViewById(at.ekey.oem.R.id.activity_bluetooth_test_btnreset);
            // Each button block checks for null, so a layout without that button simply gets no
            // listener instead of throwing.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The qualified this is needed because a plain this inside the anonymous
                        // listener would be the listener itself.
                        BluetoothTestActivity_.this.clickReset();
                    }
                });
            }
        }
        {
            View view = findViewById(at.ekey.oem.R.id.activity_bluetooth_test_btnchangecode);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BluetoothTestActivity_.this.clickChangeCode();
                    }
                });
            }
        }
        {
            View view = findViewById(at.ekey.oem.R.id.activity_bluetooth_test_btnchangebrightness);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BluetoothTestActivity_.this.clickChangeBrightness();
                    }
                });
            }
        }
        {
            View view = findViewById(at.ekey.oem.R.id.activity_bluetooth_test_btnaccessrelay);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BluetoothTestActivity_.this.clickAccessRelay();
                    }
                });
            }
        }
        {
            View view = findViewById(at.ekey.oem.R.id.activity_bluetooth_test_btngetrelays);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BluetoothTestActivity_.this.clickGetRelays();
                    }
                });
            }
        }
        {
            View view = findViewById(at.ekey.oem.R.id.activity_bluetooth_test_btndeleteuser);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BluetoothTestActivity_.this.clickDeleteUser();
                    }
                });
            }
        }
        {
            View view = findViewById(at.ekey.oem.R.id.activity_bluetooth_test_btnlogin);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BluetoothTestActivity_.this.clickLogin();
                    }
                });
            }
        }
        {
            View view = findViewById(at.ekey.oem.R.id.activity_bluetooth_test_btnupdateuser);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BluetoothTestActivity_.this.clickUpdateUser();
                    }
                });
            }
        }
        {
            View view = findViewById(at.ekey.oem.R.id.activity_bluetooth_test_btnaccessuser);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BluetoothTestActivity_.this.clickAccessUser();
                    }
                });
            }
        }
        {
            View view = findViewById(at.ekey.oem.R.id.activity_bluetooth_test_btnupdaterelay);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BluetoothTestActivity_.this.clickUpdateRelay();
                    }
                });
            }
        }
        {
            View view = findViewById(at.ekey.oem.R.id.activity_bluetooth_test_btnconnect);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BluetoothTestActivity_.this.clickConnect();
                    }
                });
            }
        }
        {
            View view = findViewById(at.ekey.oem.R.id.activity_bluetooth_test_btnuser);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BluetoothTestActivity_.this.clickUser();
                    }
                });
            }
        }
        {
            View view = findViewById(at.ekey.oem.R.id.activity_bluetooth_test_btnaccesscreate);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BluetoothTestActivity_.this.clickAccessCreate();
                    }
                });
            }
        }
        ((ProgressHelper_) mProgressHelper).afterSetContentView_();
        // Called last so that the superclass's afterViews sees mTxtSerial, every listener and the
        // progress helper's views already bound.
        afterViews();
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
        // onBackPressed exists only from SDK 5 on, so on older platforms the first non-repeated
        // back press calls it by hand; the key event is still passed to super in every case.
        if (com.googlecode.androidannotations.api.SdkVersionHelper.getSdkInt() <5) {
            if ((keyCode == KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount() == 0)) {
                onBackPressed();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Static entry point; callers chain flags(...) and then start() or startForResult(...).
     */
    public static BluetoothTestActivity_ .IntentBuilder_ intent(Context context) {
        return new BluetoothTestActivity_ .IntentBuilder_(context);
    }

    @Override
    public void showResponse(final String title, final String message) {
        // post returns at once; the superclass method runs later on the handler's thread, in
        // posting order.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Class.super invokes the superclass version from inside the inner class;
                    // calling showResponse directly would re-enter this override and post again
                    // endlessly.
                    BluetoothTestActivity_.super.showResponse(title, message);
                } catch (RuntimeException e) {
                    // A RuntimeException thrown by the superclass method is logged here and not
                    // rethrown out of the posted Runnable.
                    Log.e("BluetoothTestActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void showToast(final String message) {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothTestActivity_.super.showToast(message);
                } catch (RuntimeException e) {
                    Log.e("BluetoothTestActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void onBluetoothError(final Exception ex) {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothTestActivity_.super.onBluetoothError(ex);
                } catch (RuntimeException e) {
                    Log.e("BluetoothTestActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    /**
     * Small builder that keeps the launching context and an explicit intent for this class.
     */
    public static class IntentBuilder_ {
        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            // Targets this class rather than BluetoothTestActivity, so the launched screen gets
            // the binding done above.
            intent_ = new Intent(context, BluetoothTestActivity_ .class);
        }

        public Intent get() {
            return intent_;
        }

        /**
         * setFlags replaces any earlier flags instead of adding to them; for example
         * flags(A).flags(B) leaves only B.
         */
        public BluetoothTestActivity_ .IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        /**
         * Launches with the stored context; the intent carries no extras.
         */
        public void start() {
            context_.startActivity(intent_);
        }

        public void startForResult(int requestCode) {
            // Only an Activity context can deliver a result; any other context falls back to a
            // plain start, and requestCode is then unused.
            if (context_ instanceof Activity) {
                ((Activity) context_).startActivityForResult(intent_, requestCode);
            } else {
                context_.startActivity(intent_);
            }
        }
    }

}
