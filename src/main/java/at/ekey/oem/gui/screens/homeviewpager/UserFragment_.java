/*
 * Gives UserFragment its layout and binds its views during the fragment lifecycle. onCreateView
 * keeps the parent's view if there is one, otherwise it inflates the user layout. onViewCreated
 * then looks the three views up in that root and calls afterViews. The builder creates instances
 * with an empty argument bundle.
 */
package at.ekey.oem.gui.screens.homeviewpager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import at.ekey.oem.R;

/**
 * Binds the search field, the new-user button and the list after the content view exists and
 * then runs afterViews.
 */
public final class UserFragment_ extends UserFragment {

    /**
     * Root view searched by findViewById. It is set in onCreateView, so lookups made earlier
     * return null.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
    }

    private void afterSetContentView_() {
        mList = ((ListView) findViewById(R.id.fragment_user_list));
        mTxtSearch = ((EditText) findViewById(R.id.fragment_user_txt_search));
        mBtnNewUser = ((Button) findViewById(R.id.fragment_user_btn_newuser));
        // afterViews sets the adapter and the listeners on the list, the search field and the
        // button, so all three must be bound first or it fails on a null view.
        afterViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Inflated without attaching, because the fragment manager adds the returned view to
            // the container itself.
            contentView_ = inflater.inflate(R.layout.fragment_user, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        afterSetContentView_();
    }

    public View findViewById(int id) {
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

        public UserFragment build() {
            // Returns the subclass so that the binding above runs. No arguments are put into the
            // bundle.
            UserFragment_ fragment_ = new UserFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }
    }
}
