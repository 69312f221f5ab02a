/*
 * Wraps UserDetailsActivity and reads the optional user extra into mUser before the layout is set.
 * After any setContentView it looks up seven view fields by id, readies the progress helper and
 * runs afterViews. setIntent reads the extra again. showToast and onBluetoothError are posted to
 * the Handler of the creating thread. IntentBuilder_.mUser writes the extra that injectExtras_
 * reads, so a screen opened without it works on a new user.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import at.ekey.oem.R;
import at.ekey.oem.data.User;
import at.ekey.oem.gui.common.ProgressHelper_;

import com.googlecode.androidannotations.api.SdkVersionHelper;

public final class UserDetailsActivity_
    extends UserDetailsActivity
{

    /**
     * Bound to the Looper of the thread that constructs the activity, and used by showToast and
     * onBluetoothError.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The extras are injected before setContentView, because setContentView ends in
        // afterViews, which tells a new user from an edited one by mUser.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_details);
    }

    /**
     * Both steps run before super.onCreate, so mUser and mProgressHelper are set before any
     * superclass code or afterViews uses them.
     */
    private void init_(Bundle savedInstanceState) {
        injectExtras_();
        mProgressHelper = ProgressHelper_.getInstance_(this);
    }

    /**
     * Every field afterViews relies on is looked up here first. If a layout lacks one of these
     * ids, that field stays null. If a view of another type has that id, the cast throws
     * ClassCastException.
     */
    private void afterSetContentView_() {
        mAccessList = ((ListView) findViewById(R.id.activity_user_details_accesslist));
        mBtnNewAccess = ((Button) findViewById(R.id.activity_user_details_btn_newaccess));
        mBtnNewAdminAccess = ((Button) findViewById(R.id.activity_user_details_btn_newadminaccess));
        mCompatSwitch = ((Switch) findViewById(R.id.activity_user_details_switch_active));
        mBtnDeleteUser = ((Button) findViewById(R.id.activity_user_details_btn_deleteuser));
        mTxtName = ((EditText) findViewById(R.id.activity_user_details_txt_name));
        mTxtUnderline = ((ImageView) findViewById(R.id.activity_user_details_underline));
        ((ProgressHelper_) mProgressHelper).afterSetContentView_();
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
        // Below API level 5 there is no onBackPressed dispatch, so the first back press is routed
        // to it by hand, and the event still reaches super.onKeyDown.
        if (SdkVersionHelper.getSdkInt()<5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    public static UserDetailsActivity_ .IntentBuilder_ intent(Context context) {
        return new UserDetailsActivity_ .IntentBuilder_(context);
    }

    /**
     * Without the user extra mUser stays null and the screen creates a new user. A value of the
     * wrong type is logged and ignored.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // containsKey passes even when the key maps to null, in which case mUser is set to null
        // and the screen treats it as a new user.
        if (extras_!= null && extras_.containsKey("at.bluesource.ekey.userdetails_user")) {
            try {
                // cast_ checks nothing itself. The explicit (User) cast here is what throws
                // ClassCastException for a value of another type.
                mUser = ((User) cast_(extras_.get("at.bluesource.ekey.userdetails_user")));
            } catch (ClassCastException e) {
                Log.e("UserDetailsActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
            }
        }
    }

    @Override
    public void setIntent(Intent intent) {
        // If the new intent lacks the key, mUser keeps its previous value, because injectExtras_
        // only assigns when the key is present.
        super.setIntent(intent);
        injectExtras_();
    }

    @Override
    public void onBluetoothError(final Exception ex) {
        // Returns at once, and the superclass handles the error on the handler's thread. A
        // RuntimeException there is logged, not rethrown.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    UserDetailsActivity_.super.onBluetoothError(ex);
                } catch (RuntimeException e) {
                    Log.e("UserDetailsActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void showToast(final String msg) {
        // The message is shown later when the Runnable runs, and a RuntimeException from the
        // superclass is logged and dropped.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    UserDetailsActivity_.super.showToast(msg);
                } catch (RuntimeException e) {
                    Log.e("UserDetailsActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    /**
     * The cast to a type variable is erased and checks nothing here, so a wrong type only fails at
     * the caller's explicit cast.
     */
    private <T> T cast_(Object object) {
        return ((T) object);
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            // The intent targets UserDetailsActivity_, so a launch injects the extras and binds
            // the views above.
            intent_ = new Intent(context, UserDetailsActivity_ .class);
        }

        public Intent get() {
            return intent_;
        }

        public UserDetailsActivity_ .IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        public void startForResult(int requestCode) {
            // Only an Activity can receive a result. From any other Context the screen starts
            // plainly and the request code is lost.
            if (context_ instanceof Activity) {
                ((Activity) context_).startActivityForResult(intent_, requestCode);
            } else {
                context_.startActivity(intent_);
            }
        }

        public UserDetailsActivity_ .IntentBuilder_ mUser(User mUser) {
            // This key must match the one read in injectExtras_, or mUser stays unset.
            intent_.putExtra("at.bluesource.ekey.userdetails_user", mUser);
            return this;
        }

    }

}
