/*
 * Sets up the registration screen on top of RegistrationActivity. onCreate runs init_ first, then
 * the superclass onCreate, then loads the registration layout. The setContentView override fills
 * mSerialnumber and mBtnBtTest, links the progress helper to the views and calls afterViews last.
 * Calls to login, showToast and onBluetoothError return at once, and the superclass code runs
 * later from the message queue. The nested IntentBuilder_ builds the Intent that opens this
 * screen.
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
import android.widget.TextView;

import at.ekey.oem.R;
import at.ekey.oem.gui.common.ProgressHelper_;

import com.googlecode.androidannotations.api.SdkVersionHelper;

/**
 * Subclass of RegistrationActivity. It looks up views and attaches click handlers after each
 * setContentView call, and it moves login, showToast and onBluetoothError onto the handler's
 * thread.
 */
public final class RegistrationActivity_
    extends RegistrationActivity
{

    /**
     * Created during construction with no arguments, so it is bound to the looper of the thread
     * that builds the activity. Runnables posted here run on that looper after the current message
     * finishes.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before anything that reaches afterSetContentView_, because that method casts
        // mProgressHelper to ProgressHelper_ and calls it.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Dispatches to the override below, so views are bound and afterViews runs as part of
        // onCreate.
        setContentView(R.layout.activity_registration);
    }

    private void init_(Bundle savedInstanceState) {
        mProgressHelper = ProgressHelper_.getInstance_(this);
    }

    /**
     * The two fields are assigned even when findViewById returns null. Listeners are only attached
     * to views that exist in the layout.
     */
    private void afterSetContentView_() {
        mSerialnumber = ((TextView) findViewById(R.id.activity_registration_edittext));
        mBtnBtTest = ((Button) findViewById(R.id.activity_registration_btnbttest));
        {
            View view = findViewById(R.id.activity_registration_btnlogin);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        loginClicked();
                    }

                }
                );
            }
        }
        {
            // The background view and the text field both call onSerialNumberClicked, so a tap on
            // either area has the same effect.
            View view = findViewById(R.id.activity_registration_bg_edittext);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onSerialNumberClicked();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.activity_registration_edittext);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onSerialNumberClicked();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.activity_registration_btnbttest);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        bttestClicked();
                    }

                }
                );
            }
        }
        ((ProgressHelper_) mProgressHelper).afterSetContentView_();
        // Runs last, so afterViews can rely on every field and listener set above.
        afterViews();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // This runs after every setContentView call, so loading a second layout binds the fields
        // again, attaches the listeners again and repeats afterViews.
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
        // Below API level 5 the platform does not call onBackPressed
        // itself, so it is called here once per press. A repeat count of 0 ignores auto-repeat.
        if (SdkVersionHelper.getSdkInt()<5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void login() {
        // The caller does not wait for the login code. The superclass login runs on a later turn
        // of the handler's looper. A RuntimeException it throws is logged and never reaches the
        // caller.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    RegistrationActivity_.super.login();
                } catch (RuntimeException e) {
                    Log.e("RegistrationActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    public static RegistrationActivity_ .IntentBuilder_ intent(Context context) {
        return new RegistrationActivity_ .IntentBuilder_(context);
    }

    @Override
    public void showToast(final String msg) {
        // msg is captured as final, so the posted Runnable shows the value that was passed in at
        // call time.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    RegistrationActivity_.super.showToast(msg);
                } catch (RuntimeException e) {
                    Log.e("RegistrationActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void onBluetoothError(final Exception ex) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    RegistrationActivity_.super.onBluetoothError(ex);
                } catch (RuntimeException e) {
                    Log.e("RegistrationActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    /**
     * Builds the Intent that targets RegistrationActivity_ and keeps the Context it was created
     * with, for starting the activity.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, RegistrationActivity_ .class);
        }

        /**
         * Returns the same Intent the builder keeps changing, so calling flags() later also
         * changes an Intent that was already handed out.
         */
        public Intent get() {
            return intent_;
        }

        public RegistrationActivity_ .IntentBuilder_ flags(int flags) {
            // setFlags replaces any flags set earlier instead of adding to them.
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        /**
         * Only an Activity can receive a result. For any other Context, the activity is started
         * normally, requestCode is ignored and no result comes back.
         */
        public void startForResult(int requestCode) {
            if (context_ instanceof Activity) {
                ((Activity) context_).startActivityForResult(intent_, requestCode);
            } else {
                context_.startActivity(intent_);
            }
        }

    }

}
