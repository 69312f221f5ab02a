package at.ekey.oem.gui.screens;

import android.content.Intent;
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

	private static final int REQUEST_ADMINISTRATION = 1;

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
		HomeViewPagerActivity_.intent(this).startForResult(REQUEST_ADMINISTRATION);
	}

	/**
	 * Relays may have been changed in the administration: the grid is built anew.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ADMINISTRATION) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.activity_main_tab_content, OpenRelayFragment_.builder().build())
					.commit();
		}
	}
}
