/*
 * Hosts the administration screen: a swipeable pager with user, access and fingerscan pages under
 * a styled title indicator. afterViews must run once mPager and mIndicator are bound. It builds
 * the pages and opens the one at mPageIndex. The activity registers itself as UserFragment's
 * static delegate, so that fragment can call isInEditSearchMode and isNotInEditSearchMode to lock
 * and unlock paging and Up navigation.
 */
package at.ekey.oem.gui.screens;

import android.content.res.Resources;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import at.ekey.oem.R;
import at.ekey.oem.gui.base.BaseViewPagerActivity;
import at.ekey.oem.gui.screens.homeviewpager.CustomTitlePageIndicator;
import at.ekey.oem.gui.screens.homeviewpager.CustomViewPager;
import at.ekey.oem.gui.screens.homeviewpager.FingerscanFragment_;
import at.ekey.oem.gui.screens.homeviewpager.RelaysFragment_;
import at.ekey.oem.gui.screens.homeviewpager.UserFragment;
import at.ekey.oem.gui.screens.homeviewpager.UserFragment_;
import at.ekey.oem.gui.screens.homeviewpager.ViewPagerAdapter;
import at.ekey.oem.gui.screens.homeviewpager.ViewPagerFragment;
import at.ekey.oem.interfaces.delegate.IsInEditSearchMode;

import com.viewpagerindicator.TitlePageIndicator;

import java.util.List;
import java.util.Vector;

public class HomeViewPagerActivity extends BaseViewPagerActivity implements IsInEditSearchMode {
	
	public CustomViewPager mPager;
	public CustomTitlePageIndicator mIndicator;
	public ViewPagerAdapter mAdapter;
	
	/**
	 * The page to show first. An index at or beyond the page count is ignored, and the pager keeps
	 * its default page.
	 */
	int mPageIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies to the views created
		// afterwards.
		setTheme(R.style.EKeyWithoutDividerTheme);
		super.onCreate(savedInstanceState);
		useViewPagerActionBar();
		UserFragment.setDelegate(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	protected void afterViews() {
		initViewpager();
	}

	private void initViewpager() {
		// The order of additions fixes each page's index. User is 0, access is 1 and fingerscan is
		// 2, which is what mPageIndex refers to.
		List<ViewPagerFragment> vector = new Vector<>();

		Fragment page1 = Fragment.instantiate(this, UserFragment_.class.getName());
		ViewPagerFragment elem1 = new ViewPagerFragment(page1, getResources().getString(R.string.title_usermgmt));

		vector.add(elem1);

		Fragment page2 = Fragment.instantiate(this, RelaysFragment_.class.getName());
		ViewPagerFragment elem2 = new ViewPagerFragment(page2, getResources().getString(R.string.title_accessmgmt));

		vector.add(elem2);
		
		Fragment page3 = Fragment.instantiate(this, FingerscanFragment_.class.getName());
		ViewPagerFragment elem3 = new ViewPagerFragment(page3, getResources().getString(R.string.title_fingerscan));

		vector.add(elem3);
		
		mAdapter = new ViewPagerAdapter(getSupportFragmentManager(), vector);

		mPager.setAdapter(mAdapter);
		
		if (mPageIndex < vector.size()) {
			mPager.setCurrentItem(mPageIndex);
		}

		final int DPIPadding                 = (int)(10 * Resources.getSystem().getDisplayMetrics().density);
		final float DPIFooterIndicatorHeight  = 4 * Resources.getSystem().getDisplayMetrics().density;
		final float DPIFooterLineHeight      = 1.5f * Resources.getSystem().getDisplayMetrics().density;
		final float DPIClipPadding           = 50f * Resources.getSystem().getDisplayMetrics().density;
		
		/* viewpager customizations */
		mIndicator.setPadding(DPIPadding, DPIPadding, DPIPadding, DPIPadding);
		mIndicator.setTextColor(ContextCompat.getColor(this, R.color.ekey_green_transparent));
		mIndicator.setFooterColor(ContextCompat.getColor(this, R.color.ekey_green));
		mIndicator.setFooterIndicatorHeight(DPIFooterIndicatorHeight);
		mIndicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Underline);
		mIndicator.setFooterLineHeight(DPIFooterLineHeight);
		mIndicator.setSelectedBold(true);
		mIndicator.setSelectedColor(ContextCompat.getColor(this, R.color.ekey_green));
		mIndicator.setClipPadding(DPIClipPadding);
		mIndicator.setViewPager(mPager);
	}

	protected void useViewPagerActionBar() {
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.administration);
	}

	@Override
	public void isInEditSearchMode() {
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		mPager.setPagingEnabled(false);
		mIndicator.setPagingEnabled(false);
	}
	
	@Override
	public void isNotInEditSearchMode() {
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mPager.setPagingEnabled(true);
		mIndicator.setPagingEnabled(true);
	}
}
