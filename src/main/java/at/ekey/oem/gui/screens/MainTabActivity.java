package at.ekey.oem.gui.screens;

import android.os.Bundle;

import androidx.core.content.ContextCompat;

import at.ekey.oem.R;
import at.ekey.oem.gui.base.BaseViewPagerActivity;
import at.ekey.oem.gui.screens.maintabactivity.OpenRelayFragment_;

/**
 * Main screen: the relay grid of OpenRelayFragment, with the way to the administration screen in
 * the action bar.
 */
public class MainTabActivity extends BaseViewPagerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.bg_actionbar_top));
		super.onCreate(savedInstanceState);
	}

	/**
	 * Adds the relay grid once; after a re-creation the fragment manager restores it.
	 */
	void afterViews() {
		if (getSupportFragmentManager().findFragmentById(R.id.activity_main_tab_content) == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.activity_main_tab_content, OpenRelayFragment_.builder().build())
					.commit();
		}
	}

	void administrationClicked() {
		HomeViewPagerActivity_.intent(this).start();
	}
}
