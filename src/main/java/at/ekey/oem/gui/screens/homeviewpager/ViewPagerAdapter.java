/*
 * Serves pages from a list of page entries. Position n gives the fragment and the title of the nth
 * entry, and the page count is the size of the list.
 */
package at.ekey.oem.gui.screens.homeviewpager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Serves the pages in list order. The page titles are what the title indicator draws.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

    /**
     * Kept as passed, so getItem hands back the same fragment objects each time.
     */
    private List<ViewPagerFragment> mFragments;

    public ViewPagerAdapter(FragmentManager fm, List<ViewPagerFragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragments.get(position).getTitle();
    }
}
