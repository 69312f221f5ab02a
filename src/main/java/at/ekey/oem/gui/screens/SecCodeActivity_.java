/*
 * Subclass that completes SecCodeActivity's setup. onCreate installs the progress helper, runs the
 * base onCreate, then sets the layout. Each setContentView overload then binds the views, wires
 * the Next click, lets the progress helper attach and calls afterViews. Toast and Bluetooth error
 * calls are reposted onto the handler's thread, and IntentBuilder_ builds the explicit intent that
 * starts this class.
 */
package at.ekey.oem.gui.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import at.ekey.oem.R;
import at.ekey.oem.gui.common.ProgressHelper_;
import at.ekey.oem.gui.widgets.SecureTextField;

import com.googlecode.androidannotations.api.SdkVersionHelper;

public final class SecCodeActivity_
        extends SecCodeActivity
{

    /**
     * Bound to the looper of the thread constructing the activity, which for an activity is the
     * main thread.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs first so mProgressHelper is already set while the base onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Calling setContentView here triggers afterSetContentView_, so views and afterViews run
        // only after the base onCreate has registered the back callbacks.
        setContentView(R.layout.activity_sec_code);
    }

    private void init_(Bundle savedInstanceState) {
        mProgressHelper = ProgressHelper_.getInstance_(this);
    }

    /**
     * Order matters: fields are bound before the click listener and afterViews, which dereference
     * mBtnNext and mSecureTextfield.
     */
    private void afterSetContentView_() {
        mBtnNext = ((Button) findViewById(R.id.activity_sec_code_btnnext));
        mSecureTextfield = ((SecureTextField) findViewById(R.id.activity_sec_code_securetv1));
        {
            View view = findViewById(R.id.activity_sec_code_btnnext);
            // If the layout lacks the button, no click listener is attached and nextClicked is
            // never reached.
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        SecCodeActivity_.this.nextClicked();
                    }

                }); 
            }
        }
        ((ProgressHelper_) mProgressHelper).afterSetContentView_();
        afterViews();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // All three overloads rebind views, so any later setContentView call repeats binding and
        // afterViews.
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
        // On SDK below 5 only, the first press of the back key is routed to onBackPressed.
        // The key is still passed on to super.
        if (SdkVersionHelper.getSdkInt() < 5 && keyCode == KeyEvent.KEYCODE_BACK && 0 == event.getRepeatCount()) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    @Override
    public void showToast(final String msg) {
        // Posting lets callers on any thread show a toast; a RuntimeException inside is logged,
        // not propagated.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    SecCodeActivity_.super.showToast(msg);
                } catch (final RuntimeException e) {
                    Log.e("SecCodeActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void onBluetoothError(final Exception ex) {
        // Same reposting as showToast, so the base error handling always runs on the handler's
        // thread.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    SecCodeActivity_.super.onBluetoothError(ex);
                } catch (final RuntimeException e) {
                    Log.e("SecCodeActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    public static class IntentBuilder_ {

        private final Intent intent_;
        private Context context_;

        public IntentBuilder_(Context context) {
            context_ = context;
            // Explicit intent that always targets this subclass.
            intent_ = new Intent(context, SecCodeActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public IntentBuilder_ flags(int flags) {
            // setFlags replaces any flags set earlier rather than adding to them.
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        public void startForResult(int requestCode) {
            // Only an Activity context can receive a result; any other context starts the screen
            // normally and gets no result back.
            if (context_ instanceof Activity) {
                ((Activity) context_).startActivityForResult(intent_, requestCode);
            } else {
                context_.startActivity(intent_);
            }
        }

    }

}
