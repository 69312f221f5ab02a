package at.ekey.oem.gui.screens.homeviewpager;

import androidx.fragment.app.Fragment;

/**
 * One page of the administration pager: its fragment and the title the indicator shows.
 */
public class ViewPagerFragment {

    private Fragment mFragment;
    private String mTitle;

    public ViewPagerFragment(Fragment fragment, String title) {
        mFragment = fragment;
        mTitle = title;
    }

    public Fragment getFragment() {
        return mFragment;
    }

    public String getTitle() {
        return mTitle;
    }
}
