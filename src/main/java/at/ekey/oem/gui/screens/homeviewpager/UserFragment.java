package at.ekey.oem.gui.screens.homeviewpager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import at.ekey.oem.data.User;
import at.ekey.oem.gui.base.BaseFragment;
import at.ekey.oem.gui.common.CommonListCell;
import at.ekey.oem.gui.screens.UserDetailsActivity_;
import at.ekey.oem.hwservice.handler.ResultListUserHandler;
import at.ekey.oem.hwservice.service.HWService;
import at.ekey.oem.hwservice.service.HWServiceManager;
import at.ekey.oem.interfaces.delegate.IsInEditSearchMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Users page of the administration: lists the users, filtered by the name typed into the search
 * field, and opens the user details for a tapped user or a new one.
 */
public class UserFragment extends BaseFragment {

    private final int USER_DETAIL = 1;

    /**
     * Static, so the screen holding the pager sets it once for every users page it shows.
     */
    private static IsInEditSearchMode mDelegate;

    ListView mList;
    EditText mTxtSearch;
    Button mBtnNewUser;

    private ArrayAdapter<User> mListAdapter;
    /**
     * All users of the last answer; the adapter holds those matching the search text.
     */
    private List<User> mUsers = new ArrayList<>();

    public static void setDelegate(IsInEditSearchMode delegate) {
        mDelegate = delegate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * The Up arrow leaves the administration, as on the scanner page.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        getActivity().finish();
        return true;
    }

    protected void afterViews() {
        mListAdapter = new ArrayAdapter<User>(getActivity(), 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                User user = getItem(position);
                CommonListCell cell = new CommonListCell(getActivity(), user.getImg(), user.getName(), "", false, null);
                cell.inflate();
                return cell;
            }
        };
        mList.setAdapter(mListAdapter);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openDetails(mListAdapter.getItem(position));
            }
        });

        mBtnNewUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetails(null);
            }
        });

        mTxtSearch.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterList();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        // The page is in search mode exactly while the search field has the focus.
        mTxtSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (mDelegate == null) {
                    return;
                }
                if (hasFocus) {
                    mDelegate.isInEditSearchMode();
                } else {
                    mDelegate.isNotInEditSearchMode();
                }
            }
        });

        // The keyboard's action key ends the search; the filter stays.
        mTxtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mTxtSearch.getWindowToken(), 0);
                mTxtSearch.clearFocus();
                return true;
            }
        });

        updateList();
    }

    private void openDetails(User user) {
        UserDetailsActivity_.IntentBuilder_ builder = UserDetailsActivity_.intent(getActivity());
        if (user != null) {
            builder.mUser(user);
        }
        startActivityForResult(builder.get(), USER_DETAIL);
    }

    private void updateList() {
        // In Both mode the database answer comes first and the device answer replaces it.
        HWServiceManager.getInstance().getUser(new ResultListUserHandler() {
            @Override
            protected void onError(Exception ex) {
                super.onError(ex);
                if (!handleBtError(ex)) {
                    handleUnknownError(ex);
                }
            }

            @Override
            protected void onDbResult(List<User> result) {
                super.onDbResult(result);
                setUsers(result);
            }

            @Override
            protected void onResult(List<User> result) {
                super.onResult(result);
                setUsers(result);
            }
        }, HWService.ServiceRqMode.Both);
    }

    private void setUsers(List<User> users) {
        mUsers = users;
        filterList();
    }

    /**
     * Shows the users whose name contains the search text, ignoring case. An empty search shows
     * all.
     */
    private void filterList() {
        String search = mTxtSearch.getText().toString().trim().toLowerCase();
        mListAdapter.setNotifyOnChange(false);
        mListAdapter.clear();
        for (User user : mUsers) {
            if (user.getName().toLowerCase().contains(search)) {
                mListAdapter.add(user);
            }
        }
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == USER_DETAIL && resultCode == Activity.RESULT_OK) {
            updateList();
        }
    }
}
