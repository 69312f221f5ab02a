/*
 * Ties FingerscanFragment to its layout. It inflates fragment_fingerscan when the base class gives
 * no view, then, once the view exists, finds the ListView into mList and calls afterViews so that
 * the adapter filled in onCreate is attached. findViewById searches this inflated view, and
 * builder() creates instances with an empty argument bundle.
 */
package at.ekey.oem.gui.screens.homeviewpager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import at.ekey.oem.R;

public final class FingerscanFragment_ extends FingerscanFragment {

    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ runs before the base onCreate builds the list rows.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
    }

    private void afterSetContentView_() {
        mList = ((ListView) findViewById(R.id.fragment_fscanner_list));
        afterViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Uses the base view when one is returned; otherwise fragment_fingerscan is inflated
        // without attaching it to the container.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_fingerscan, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view is stored in contentView_ by then, so the list lookup in afterSetContentView_
        // can find it.
        afterSetContentView_();
    }

    public View findViewById(int id) {
        // Returns null before onCreateView has produced a view.
        return (contentView_ == null ? null : contentView_.findViewById(id));
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public FingerscanFragment build() {
            FingerscanFragment_ fragment_ = new FingerscanFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }
    }
}
