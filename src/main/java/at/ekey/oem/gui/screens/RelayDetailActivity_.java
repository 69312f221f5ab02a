/*
 * Sets up the relay detail screen on top of RelayDetailActivity. onCreate first reads the relay
 * from the launching Intent's extras and sets the progress helper, then runs the superclass
 * onCreate and loads the relay-detail layout. Each setContentView override binds the view fields,
 * connects the new-access button to onButtonClick, links the progress helper and calls afterViews,
 * which needs mRelay already set. setIntent reads the extras again. onBluetoothError and showToast
 * return at once, and the superclass code runs later from the message queue. The nested
 * IntentBuilder_ stores the relay under the same key that injectExtras_ reads.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import at.ekey.oem.R;
import at.ekey.oem.data.Relay;
import at.ekey.oem.gui.common.ProgressHelper_;

import com.googlecode.androidannotations.api.SdkVersionHelper;

public final class RelayDetailActivity_
    extends RelayDetailActivity
{

    /**
     * Bound to the looper of the constructing thread. Posted calls run later on that looper, not
     * inside the caller.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView at the end of onCreate, because that call leads to
        // afterViews, which reads mRelay at once.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_relay_detail);
    }

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
        mProgressHelper = ProgressHelper_.getInstance_(this);
    }

    /**
     * The fields are assigned even when an id is missing from the layout. Only the click listener
     * is guarded against a null view.
     */
    private void afterSetContentView_() {
        mSpinnerImg = ((Spinner) findViewById(R.id.activity_relay_detail_spinner_img));
        mTxtUnderline = ((ImageView) findViewById(R.id.activity_relay_details_underline));
        mSeekbar = ((SeekBar) findViewById(R.id.activity_relay_detail_seek));
        mTvPercent = ((TextView) findViewById(R.id.activity_relay_detail_tvPercent));
        mEdittext = ((EditText) findViewById(R.id.activity_relay_detail_txt_name));
        mLayoutHeader1 = ((LinearLayout) findViewById(R.id.layout_header1));
        mAccessList = ((ListView) findViewById(R.id.activity_relay_detail_accesslist));
        mTvText = ((TextView) findViewById(R.id.activity_relay_detail_tvMessage));
        mSpinnerZnR = ((Spinner) findViewById(R.id.activity_relay_detail_spinner_znr));
        mLayoutHeader2 = ((LinearLayout) findViewById(R.id.layout_header2));
        {
            View view = findViewById(R.id.activity_relay_detail_btn_newaccess);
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
        // Called last, once every field that afterViews reads has been assigned.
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
        // Below API level 5 onBackPressed is not called by the
        // platform, so it is called here once per press.
        if (SdkVersionHelper.getSdkInt()<5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    public static RelayDetailActivity_ .IntentBuilder_ intent(Context context) {
        return new RelayDetailActivity_ .IntentBuilder_(context);
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // If there are no extras or the key is absent, mRelay keeps its current value, which is
        // null on first creation. An extra of the wrong type is logged instead of thrown, so
        // mRelay is also left unchanged.
        if (extras_!= null && extras_.containsKey("at.bluesource.ekey.relaydetail_relay")) {
            try {
                mRelay = ((Relay) cast_(extras_.get("at.bluesource.ekey.relaydetail_relay")));
            } catch (ClassCastException e) {
                Log.e("RelayDetailActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
            }
        }
    }

    @Override
    public void setIntent(Intent intent) {
        super.setIntent(intent);
        // Reading the extras again lets mRelay follow the Intent that replaced the original one.
        injectExtras_();
    }

    @Override
    public void onBluetoothError(final Exception ex) {
        // The superclass handler runs on a later turn of the handler's looper. A RuntimeException
        // from it is logged and does not reach the caller.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    RelayDetailActivity_.super.onBluetoothError(ex);
                } catch (RuntimeException e) {
                    Log.e("RelayDetailActivity_", "A runtime exception was thrown while executing code in a runnable", e);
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
                    RelayDetailActivity_.super.showToast(msg);
                } catch (RuntimeException e) {
                    Log.e("RelayDetailActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    /**
     * This generic cast is erased at runtime, so it never fails here. The type check happens at
     * the explicit (Relay) cast in injectExtras_.
     */
    private <T> T cast_(Object object) {
        return ((T) object);
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, RelayDetailActivity_ .class);
        }

        public Intent get() {
            return intent_;
        }

        public RelayDetailActivity_ .IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        public void startForResult(int requestCode) {
            // Only an Activity can receive a result. For any other Context, the activity is
            // started normally and requestCode is ignored.
            if (context_ instanceof Activity) {
                ((Activity) context_).startActivityForResult(intent_, requestCode);
            } else {
                context_.startActivity(intent_);
            }
        }

        public RelayDetailActivity_ .IntentBuilder_ mRelay(Relay mRelay) {
            // Uses the same key that injectExtras_ reads, so a relay set here becomes mRelay in
            // the started activity.
            intent_.putExtra("at.bluesource.ekey.relaydetail_relay", mRelay);
            return this;
        }

    }

}
