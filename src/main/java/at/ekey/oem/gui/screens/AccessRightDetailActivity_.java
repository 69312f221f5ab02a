/*
 * Connects AccessRightDetailActivity to its intent and layout. onCreate first reads the user,
 * access, relay and two flags from the extras, runs afterInject and takes the ProgressHelper_
 * instance, and only then sets the layout. Each setContentView variant then looks up the spinners,
 * the ten finger images, the RFID image and the image map, wires the scan button and calls
 * afterViews. A later setIntent reads the extras into the same fields again. onBluetoothError and
 * showToast are queued on a Handler, so they run after the caller returns, and a RuntimeException
 * thrown inside them is logged instead of passed on.
 */
package at.ekey.oem.gui.screens;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import at.ekey.oem.R;
import at.ekey.oem.data.Access;
import at.ekey.oem.data.Relay;
import at.ekey.oem.data.User;
import at.ekey.oem.gui.common.ProgressHelper_;
import at.ekey.oem.util.ImageMap;

import com.googlecode.androidannotations.api.SdkVersionHelper;

public final class AccessRightDetailActivity_
    extends AccessRightDetailActivity
{

    /**
     * Bound to the Looper of the thread that constructs the activity. Runnables posted by
     * onBluetoothError and showToast run there, one after another, in the order they were posted.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The extras are injected and afterInject run before setContentView, because
        // setContentView ends in afterViews, which reads the extras.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accessright_detail);
    }

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
        afterInject();
        // Assigned after afterInject, so afterInject runs while mProgressHelper is still unset.
        mProgressHelper = ProgressHelper_.getInstance_(this);
    }

    private void afterSetContentView_() {
        mBtnScanfinger = ((Button) findViewById(R.id.activity_useradministration_rightdetail_btn_scanfinger));
        mSpinnerUser = ((Spinner) findViewById(R.id.activity_userdetail_rightdetail_spinner_user));
        mSpinnerFinger = ((Spinner) findViewById(R.id.activity_userdetail_rightdetail_spinner_finger));
        mSpinnerRelay = ((Spinner) findViewById(R.id.activity_userdetail_rightdetail_spinner_relay));
        mLeftFinger1 = ((ImageView) findViewById(R.id.finger_left_1));
        mLeftFinger2 = ((ImageView) findViewById(R.id.finger_left_2));
        mLeftFinger3 = ((ImageView) findViewById(R.id.finger_left_3));
        mLeftFinger4 = ((ImageView) findViewById(R.id.finger_left_4));
        mLeftFinger5 = ((ImageView) findViewById(R.id.finger_left_5));
        mRightFinger1 = ((ImageView) findViewById(R.id.finger_right_1));
        mRightFinger2 = ((ImageView) findViewById(R.id.finger_right_2));
        mRightFinger3 = ((ImageView) findViewById(R.id.finger_right_3));
        mRightFinger4 = ((ImageView) findViewById(R.id.finger_right_4));
        mRightFinger5 = ((ImageView) findViewById(R.id.finger_right_5));
        mRfid = ((ImageView) findViewById(R.id.rfid));
        mImageMap = ((ImageMap) findViewById(R.id.mImageMap));
        {
            // The button is looked up again by id rather than through mBtnScanfinger. The null
            // check lets a layout without this button skip the click wiring instead of failing.
            View view = findViewById(R.id.activity_useradministration_rightdetail_btn_scanfinger);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onButtonClick();
                    }

                }
                );
            }
        }
        ((ProgressHelper_) mProgressHelper).afterSetContentView_();
        // Called last, so afterViews finds every view field and the progress helper already bound
        // to the current layout.
        afterViews();
    }

    /**
     * Each of the three overloads hands the layout to super first and then binds it, so any way of
     * setting the layout fills the fields. Setting a layout a second time binds the views again
     * and runs afterViews again.
     */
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
        // Below API level 5 the platform does not call onBackPressed itself, so a first,
        // unrepeated back press calls it here. The key event is still passed on to super in every
        // case.
        if (SdkVersionHelper.getSdkInt()<5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each extra missing keeps its field's default. The request code some callers add has no
     * field and is not read. A value of the wrong type is logged and ignored.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey("at.bluesource.ekey.accessdetails_user")) {
                try {
                    mUser = ((User) cast_(extras_.get("at.bluesource.ekey.accessdetails_user")));
                } catch (ClassCastException e) {
                    Log.e("AccessRightDetailActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("at.bluesource.ekey.accessdetails_access")) {
                try {
                    mAccess = ((Access) cast_(extras_.get("at.bluesource.ekey.accessdetails_access")));
                } catch (ClassCastException e) {
                    Log.e("AccessRightDetailActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("at.bluesource.ekey.accessdetails_relay")) {
                try {
                    mRelay = ((Relay) cast_(extras_.get("at.bluesource.ekey.accessdetails_relay")));
                } catch (ClassCastException e) {
                    Log.e("AccessRightDetailActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("at.bluesource.ekey.accessdetails_adminright")) {
                try {
                    mIsAdminRight = ((Boolean) extras_.get("at.bluesource.ekey.accessdetails_adminright"));
                } catch (ClassCastException e) {
                    Log.e("AccessRightDetailActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("at.bluesource.ekey.accessdetails_isnewuser")) {
                try {
                    mIsNewUser = ((Boolean) extras_.get("at.bluesource.ekey.accessdetails_isnewuser"));
                } catch (ClassCastException e) {
                    Log.e("AccessRightDetailActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
        }
    }

    /**
     * Only the fields are refreshed from the new intent's extras; views that afterViews already
     * filled are not updated by this method.
     */
    @Override
    public void setIntent(Intent intent) {
        super.setIntent(intent);
        injectExtras_();
    }

    @Override
    public void onBluetoothError(final Exception ex) {
        // Posting returns at once, so the error is handled after the current message on the
        // handler's thread finishes, not on the caller's thread.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    // The qualified super call reaches AccessRightDetailActivity's method rather
                    // than this override, so the work is not posted a second time.
                    AccessRightDetailActivity_.super.onBluetoothError(ex);
                } catch (RuntimeException e) {
                    Log.e("AccessRightDetailActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void showToast(final String msg) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    // Same pattern as onBluetoothError: the toast is shown from the handler's
                    // thread, whatever thread called showToast.
                    AccessRightDetailActivity_.super.showToast(msg);
                } catch (RuntimeException e) {
                    Log.e("AccessRightDetailActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    /**
     * The cast inside is unchecked because of erasure. The real type check happens at the caller's
     * cast to User, Access or Relay, where a wrong type raises the ClassCastException that the
     * caller catches.
     */
    private <T> T cast_(Object object) {
        return ((T) object);
    }

}
