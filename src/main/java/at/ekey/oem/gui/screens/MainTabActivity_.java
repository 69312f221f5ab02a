/*
 * Wraps MainTabActivity so that creating it sets the progress helper, sets the tab layout and then
 * runs afterViews. Each setContentView overload leads into afterSetContentView_, so afterViews
 * runs after whichever one is called. The options menu is inflated here, and the administration
 * item is dispatched to administrationClicked. IntentBuilder_ builds and starts the intent for
 * this class.
 */
package at.ekey.oem.gui.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import at.ekey.oem.R;
import at.ekey.oem.gui.common.ProgressHelper_;

import com.googlecode.androidannotations.api.SdkVersionHelper;

/**
 * Launched subclass of MainTabActivity: sets the layout, the progress helper and the options menu,
 * and posts showToast and onBluetoothError to the thread that created it.
 */
public final class MainTabActivity_
    extends MainTabActivity
{

    /**
     * A Handler built without arguments binds to the Looper of the thread that constructs the
     * activity, and both posting overrides below go through it.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ runs before super.onCreate, so mProgressHelper is already set when the superclass
        // onCreate and afterViews run.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // This call goes through the override below, so afterViews runs inside onCreate, after the
        // layout exists.
        setContentView(R.layout.activity_main_tab);
    }

    private void init_(Bundle savedInstanceState) {
        mProgressHelper = ProgressHelper_.getInstance_(this);
    }

    /**
     * The progress helper gets its views first, so it is ready by the time afterViews runs.
     */
    private void afterSetContentView_() {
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
        // onBackPressed only exists from API level 5. Below that, the first back press (repeat
        // count 0) is routed to it by hand, and the event still goes on to super.onKeyDown.
        if (SdkVersionHelper.getSdkInt()<5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * RegistrationActivity.goToMain starts this screen with intent(this).start().
     */
    public static MainTabActivity_ .IntentBuilder_ intent(Context context) {
        return new MainTabActivity_ .IntentBuilder_(context);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.activity_main_tab, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass handles the item first. Only if it declines is the administration id
        // checked, and any other id returns false so the system keeps handling it.
        boolean handled = super.onOptionsItemSelected(item);
        if (handled) {
            return true;
        }
        int itemId_ = item.getItemId();
        if (itemId_ == R.id.menu_main_tab_administration) {
            administrationClicked();
            return true;
        }
        return false;
    }

    @Override
    public void showToast(final String text) {
        // The call returns at once and the toast is shown when the handler runs the Runnable. A
        // RuntimeException thrown there is logged instead of escaping into the handler's loop.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    MainTabActivity_.super.showToast(text);
                } catch (RuntimeException e) {
                    Log.e("MainTabActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void onBluetoothError(final Exception ex) {
        // The error is handled later on the handler's thread, not on the caller's. A
        // RuntimeException from the superclass is logged and dropped.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    MainTabActivity_.super.onBluetoothError(ex);
                } catch (RuntimeException e) {
                    Log.e("MainTabActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            // The intent targets MainTabActivity_ rather than the superclass, so a launch runs the
            // setup above.
            intent_ = new Intent(context, MainTabActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public MainTabActivity_ .IntentBuilder_ flags(int flags) {
            // setFlags replaces any flags set before, so calling flags twice keeps only the last
            // value.
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        /**
         * startActivityForResult exists only on Activity. From any other Context this falls back
         * to a plain start, and the request code is dropped, so no result comes back.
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
