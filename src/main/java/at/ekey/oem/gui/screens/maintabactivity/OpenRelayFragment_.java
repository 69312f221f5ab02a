/*
 * Extends OpenRelayFragment with lifecycle hooks and a builder. onCreate runs the empty init_
 * before the base onCreate, and onCreateView keeps the inflated view in contentView_.
 * onViewCreated then calls afterViews, and findViewById searches the stored view. builder()
 * returns a FragmentBuilder_, whose build creates an instance with an empty arguments Bundle.
 */
package at.ekey.oem.gui.screens.maintabactivity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class OpenRelayFragment_
    extends OpenRelayFragment
{

    private View contentView_;

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
    }

    private void afterSetContentView_() {
        afterViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        afterSetContentView_();
    }

    public View findViewById(int id) {
        // Until onCreateView has stored a view there is nothing to search, so this returns null.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public OpenRelayFragment build() {
            OpenRelayFragment_ fragment_ = new OpenRelayFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

    }

}
