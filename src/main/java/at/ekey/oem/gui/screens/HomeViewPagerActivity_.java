/*
 * Wires HomeViewPagerActivity to its layout, reads the start page from the launch intent, and runs
 * toasts and Bluetooth errors on the main thread. onCreate reads extras and sets up the progress
 * helper, calls the parent onCreate, then calls setContentView. Its overrides bind the pager and
 * indicator before calling afterViews. IntentBuilder_ writes the page index under the same key
 * that injectExtras_ reads.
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

import at.ekey.oem.R;
import at.ekey.oem.gui.common.ProgressHelper_;
import at.ekey.oem.gui.screens.homeviewpager.CustomTitlePageIndicator;
import at.ekey.oem.gui.screens.homeviewpager.CustomViewPager;

import com.googlecode.androidannotations.api.SdkVersionHelper;

public final class HomeViewPagerActivity_
    extends HomeViewPagerActivity
{

    private Handler handler = new Handler();

    public void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate and before the layout is set, so mPageIndex is
        // ready when afterViews builds the pager.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_viewpager);
    }

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
        mProgressHelper = ProgressHelper_.getInstance_(this);
    }

    private void afterSetContentView_() {
        // Both views must be bound here before afterViews runs, because it configures them.
        mPager = ((CustomViewPager) findViewById(R.id.activity_home_viewpager_pager));
        mIndicator = ((CustomTitlePageIndicator) findViewById(R.id.activity_home_viewpager_indicator));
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
        // Maps a first Back press to onBackPressed only on SDK levels below 5. Every other key
        // event goes straight to the parent.
        if ((SdkVersionHelper.getSdkInt()< 5)&&(keyCode == KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount() == 0)) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    public static HomeViewPagerActivity_ .IntentBuilder_ intent(Context context) {
        return new HomeViewPagerActivity_ .IntentBuilder_(context);
    }

    /**
     * When there are no extras or the key is absent, mPageIndex stays at 0. A value of another
     * type is logged and also leaves the field unchanged.
     */
    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey("at.bluesource.ekey.viewpager_page_index")) {
                try {
                    mPageIndex = ((Integer) extras_.get("at.bluesource.ekey.viewpager_page_index"));
                } catch (ClassCastException e) {
                    Log.e("HomeViewPagerActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Only the field is refreshed here. The pager does not move until afterViews runs again.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void showToast(final String message) {
        // Posted to the handler so the parent's toast runs on the thread that built the activity.
        // Runtime exceptions are logged instead of thrown.
        handler.post(new Runnable() {


            @Override
            public void run() {
                try {
                    HomeViewPagerActivity_.super.showToast(message);
                } catch (RuntimeException e) {
                    Log.e("HomeViewPagerActivity_", "A runtime exception was thrown while executing code in a runnable", e);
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
                    HomeViewPagerActivity_.super.onBluetoothError(ex);
                } catch (RuntimeException e) {
                    Log.e("HomeViewPagerActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    public static class IntentBuilder_ {

        private Context context;
        private final Intent intent;

        public IntentBuilder_(Context context) {
            this.context = context;
            intent = new Intent(context, HomeViewPagerActivity_.class);
        }

        public Intent get() {
            return intent;
        }

        public HomeViewPagerActivity_ .IntentBuilder_ flags(int flags) {
            intent.setFlags(flags);
            return this;
        }

        public void start() {
            context.startActivity(intent);
        }

        /**
         * Without an Activity context no result can come back, so a plain start is used and
         * requestCode is ignored.
         */
        public void startForResult(int requestCode) {
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                context.startActivity(intent);
            }
        }

        /**
         * Sets the page that opens first. With three pages, an index of 3 or more leaves the pager
         * on its default page.
         */
        public HomeViewPagerActivity_ .IntentBuilder_ mPageIndex(int mPageIndex) {
            intent.putExtra("at.bluesource.ekey.viewpager_page_index", mPageIndex);
            return this;
        }

    }

}
