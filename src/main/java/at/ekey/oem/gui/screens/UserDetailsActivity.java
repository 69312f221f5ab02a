/*
 * Provides the screen for creating or editing a user, with a name field, an active/inactive switch
 * and a list of the user's access rights that can be added, opened or deleted. Saving goes through
 * the action bar finish button. It needs a non-blank name and, for a new user, at least one access
 * right; it then asks the hardware service manager to update the user and closes with RESULT_OK.
 * The access list is filled in two stages: relays are fetched first, then the user's access rights
 * are fetched in the same read mode and linked to those relays. The flags mIsNewUser and
 * mHasUserAccessRights are set in afterViews and onActivityResult. They decide whether saving is
 * allowed and whether leaving first offers to delete a new user that already has access rights.
 */
package at.ekey.oem.gui.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.OnBackPressedCallback;

import at.ekey.oem.R;
import at.ekey.oem.data.Access;
import at.ekey.oem.data.Relay;
import at.ekey.oem.data.User;
import at.ekey.oem.data.enums.HWExceptionEnum;
import at.ekey.oem.data.enums.UserStateEnum;
import at.ekey.oem.database.DatabaseManager;
import at.ekey.oem.gui.base.BaseActivity;
import at.ekey.oem.gui.common.CommonListCell;
import at.ekey.oem.gui.widgets.Dialogs;
import at.ekey.oem.hwservice.handler.HWException;
import at.ekey.oem.hwservice.handler.ResultListAccessHandler;
import at.ekey.oem.hwservice.handler.ResultListRelayHandler;
import at.ekey.oem.hwservice.handler.ResultListUserHandler;
import at.ekey.oem.hwservice.handler.ResultVoidHandler;
import at.ekey.oem.hwservice.service.HWService;
import at.ekey.oem.hwservice.service.HWServiceManager;
import at.ekey.oem.util.ImageUtils;
import at.ekey.oem.util.Util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.List;

public class UserDetailsActivity extends BaseActivity {

    /**
     * Request code for AccessRightDetailActivity_. onActivityResult reloads the list only when
     * that screen returns RESULT_OK. The same code is also sent as an extra when an existing
     * access is opened.
     */
    private final int REQUEST_ACCESSRIGHT_DETAIL = 0;
    /**
     * Request codes that select the camera and gallery branches of onActivityResult.
     */
    private final int REQUEST_PHOTO_TAKE = 1;
    private final int REQUEST_PHOTO_GALLERY = 2;
    private final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;

    /**
     * Only one of these two callbacks is ever assigned, depending on the API level checked in
     * createAndRegisterBackCallback.
     */
    private OnBackPressedCallback backCallbackLegacy;
    private OnBackInvokedCallback backCallbackModern;

    /**
     * Stays true unless afterViews finds a user already set, which marks the screen as editing an
     * existing user.
     */
    private boolean mIsNewUser = true;
    /**
     * Becomes true when an existing user is loaded or when an access right detail screen returns
     * RESULT_OK. While it is false, saving is refused if the list is empty, and leaving skips the
     * delete-user warning.
     */
    private boolean mHasUserAccessRights = false;

    /**
     * If this is still null when afterViews runs, the screen treats the user as new and puts an
     * empty User here.
     */
    User mUser = null;

    ListView mAccessList = null;

    Button mBtnNewAccess = null;

    Button mBtnNewAdminAccess = null;

    Switch mCompatSwitch;

    Button mBtnDeleteUser = null;

    EditText mTxtName = null;

    ImageView mTxtUnderline = null;

    UserImgAdapter mUserImageAdapter = null;

    /**
     * Backs mAccessList and is rebuilt as a whole by updateAccessRights each time access rights
     * arrive.
     */
    private ArrayAdapter<Access> mAccessListAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so that it applies to the views created
        // there.
        setTheme(R.style.EKeyWithoutDividerTheme);
        super.onCreate(savedInstanceState);

        useActionBarFinishButtonOnly(getString(R.string.title_userdetail), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A name made only of whitespace is rejected by the trimmed check, but the
                // untrimmed text is what gets stored on the user.
                if (mTxtName.getText().toString().trim().length() != 0) {
                    mUser.setName(mTxtName.getText().toString());
                    // A new user with an empty list cannot be saved. An existing user always
                    // passes, because afterViews has already set mHasUserAccessRights.
                    if (!mHasUserAccessRights && mAccessListAdapter.getCount() == 0) {
                        Dialogs.showTextOnlyDialog(UserDetailsActivity.this, getString(R.string.error), getString(R.string.error_missing_accessrights), "OK", null, null, null);
                    } else {
                        try {
                            // The device update is started only from inside the callback of this
                            // database user query, so it runs after that query has reported back.
                            DatabaseManager.getInstance().getUser(new ResultListUserHandler() {
                                @Override
                                protected void onDbResult(List<User> result) {
                                    super.onDbResult(result);

                                    HWServiceManager.getInstance().updateUser(mUser, new ResultVoidHandler() {

                                        @Override
                                        protected void onError(Exception e) {
                                            super.onError(e);
                                            // When handleBtError returns true, nothing more is
                                            // shown. A NotFound hardware error gets its own
                                            // user-not-found dialog, and every other error goes to
                                            // handleUnknownError.
                                            if (handleBtError(e)) {
                                                // nothing to do
                                            } else if (e instanceof HWException && ((HWException) e).getErrorType() == HWExceptionEnum.NotFound) {
                                                Dialogs.showTextOnlyDialog(UserDetailsActivity.this, getString(R.string.error), getString(R.string.dialog_textonly_message_usernotfound), null, null, getString(R.string.ok), null);
                                            } else {
                                                handleUnknownError(e);
                                            }
                                        }

                                        @Override
                                        protected void onResult(Void result) {
                                            super.onResult(result);

                                            try {
                                                // After a successful update, the user list is
                                                // queried from the database once more, and then the
                                                // screen closes with RESULT_OK.
                                                DatabaseManager.getInstance().getUser(new ResultListUserHandler() {
                                                    @Override
                                                    protected void onDbResult(List<User> result) {
                                                        super.onDbResult(result);
                                                    }
                                                });
                                            } catch (SQLException e) {
                                                e.printStackTrace();
                                            }

                                            setResult(Activity.RESULT_OK, null);
                                            finish();
                                        }
                                    });
                                }
                            });
                        } catch (SQLException e) {
                            // If the first query fails, the error goes through
                            // DatabaseManager.handleSQLError, no update is sent and the screen
                            // stays open.
                            e.printStackTrace();
                            DatabaseManager.handleSQLError(e, UserDetailsActivity.this);
                        }
                    }
                } else {
                    Dialogs.showTextOnlyDialog(UserDetailsActivity.this, getString(R.string.error), getString(R.string.error_missing_username), getString(R.string.ok), null, null, null);
                }
            }
        });

        // The resource id 0 is never used for inflating, because getView builds every row itself
        // as a CommonListCell.
        mAccessListAdapter = new ArrayAdapter<Access>(this, 0) {

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                final Access access = getItem(position);

                // An access that found no matching relay in setRelaysAndUserForAccess gets a
                // placeholder Relay with id 0 and an empty name. This keeps the getName and
                // getImgResId calls below from acting on null.
                if (access.getRelay() == null) {
                    access.setRelay(new Relay(0, "", false, false, 0.0, Relay.RelayType.Undefined));
                }

                // Tapping the bin only opens a warning. The access of this row is deleted only
                // when OK is chosen, and cancel leaves it untouched.
                View.OnClickListener binClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Dialogs.showTextOnlyDialog(UserDetailsActivity.this, getString(R.string.warning), getString(R.string.warning_access_delete), getString(R.string.cancel), null, getString(R.string.ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deleteAccessRight(access);
                            }
                        });
                    }
                };

                CommonListCell cell;
                // A recycled CommonListCell is refilled with this row's relay name, finger name,
                // image and bin listener. Any other convertView is ignored and a new cell is built
                // from the same values.
                if (convertView != null && convertView instanceof CommonListCell) {
                    cell = (CommonListCell) convertView;
                    cell.setText(access.getRelay().getName());
                    cell.setTitle(access.getFingerName());
                    cell.setResId(access.getRelay().getImgResId());
                    cell.setCustomDividerVisible(false);
                    cell.setBinButtonListener(binClickListener);
                } else {
                    cell = new CommonListCell(UserDetailsActivity.this, access.getRelay().getImgResId(), access.getFingerName(), access.getRelay().getName(), false, binClickListener);
                }

                // inflate is called on both paths, after the cell has received this row's values.
                cell.inflate();

                return cell;
            }
        };

        // Registers the single back callback that fits the running API level, so that every back
        // press goes through confirmUserDeletion.
        createAndRegisterBackCallback();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // For a new user that already has access rights, any menu item is consumed and answered
        // with a warning whose OK calls deleteUser. In every other case the base class handles the
        // item.
        if (mIsNewUser) {
            if (mHasUserAccessRights) {
                Dialogs.showTextOnlyDialog(
                        UserDetailsActivity.this,
                        getString(R.string.warning),
                        getString(R.string.warning_notsaving),
                        getString(R.string.cancel), null,
                        getString(R.string.ok),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                deleteUser();
                            }
                        });
                return false;
            } else {
                return super.onOptionsItemSelected(item);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Exactly one back callback is registered, chosen by API level, and the other field stays
     * null. unregisterAndTriggerBackCallback relies on the same version check to touch only the
     * one that exists.
     */
    private void createAndRegisterBackCallback() {
        // From API level TIRAMISU on, the platform OnBackInvokedDispatcher is used. Older levels
        // go through the AndroidX dispatcher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backCallbackModern = new OnBackInvokedCallback() {

                @Override
                public void onBackInvoked() {
                    confirmUserDeletion();
                }
            };

            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallbackModern);
        } else {

            backCallbackLegacy = new OnBackPressedCallback(true) {

                @Override
                public void handleOnBackPressed() {
                    confirmUserDeletion();
                }
            };

            // Passing this activity as lifecycle owner ties the callback to the activity's
            // lifecycle, so the dispatcher removes it when the activity is destroyed.
            this.getOnBackPressedDispatcher().addCallback(this, backCallbackLegacy);
        }
    }

    /**
     * The callback has to be removed or disabled before dispatching back again. Otherwise the
     * dispatcher would route this press straight back into confirmUserDeletion and show the dialog
     * in a loop. With no enabled callback left, the default back handling closes the screen. Both
     * branches must match the branch taken in createAndRegisterBackCallback.
     */
    private void unregisterAndTriggerBackCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallbackModern);
            getOnBackPressedDispatcher().onBackPressed();
        } else {
            backCallbackLegacy.setEnabled(false);
            getOnBackPressedDispatcher().onBackPressed();
        }
    }


    private void confirmUserDeletion() {
        // Applies the same rule as onOptionsItemSelected. Cancelling the warning leaves the
        // callback registered, so the next back press asks again; OK deletes the user, which
        // closes the screen on success.
        if (mIsNewUser) {
            if (mHasUserAccessRights) {
                Dialogs.showTextOnlyDialog(
                        UserDetailsActivity.this,
                        getString(R.string.warning),
                        getString(R.string.warning_notsaving),
                        getString(R.string.cancel), null,
                        getString(R.string.ok),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                deleteUser();
                            }
                        });
            } else {
                unregisterAndTriggerBackCallback();
            }
        } else {
            unregisterAndTriggerBackCallback();
        }
    }

    // called after the views are loaded to initialise the form with the correct values
    protected void afterViews() {
        // The adapter is attached here, after the views exist. Rows appear once updateList
        // delivers access rights.
        mAccessList.setAdapter(mAccessListAdapter);

        boolean hasAdminFinger = false;
        try {
            // If the device cannot be loaded, hasAdminFinger stays false and the admin access
            // button is hidden.
            hasAdminFinger = DatabaseManager.getInstance().getDevice().isHasAdminFinger();
        } catch (SQLException e) {
            Log.e(this.getClass().getName(), "Could not load current device from Database", e);
        }
        mBtnNewAdminAccess.setVisibility(hasAdminFinger ? View.VISIBLE : View.GONE);

        // A user that is already present means editing an existing user with rights. Both flags
        // flip, the name is filled in, the list is loaded and the delete button is wired up.
        if (mUser != null) {
            mIsNewUser = false;
            mHasUserAccessRights = true;
            mTxtName.setText(mUser.getName());
            updateList();
            mBtnDeleteUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Dialogs.showTextOnlyDialog(UserDetailsActivity.this, getString(R.string.warning), getString(R.string.warning_user_delete, mUser.getName()), getString(R.string.cancel), null, getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteUser();
                        }
                    });
                }
            });
        } else {
            mBtnDeleteUser.setVisibility(View.GONE);
            // A new empty User gives setName, getState, setState and getId an object to work on
            // for the rest of the screen.
            mUser = new User();

            // disable new access buttons before name input; an user must have a name
            mBtnNewAccess.setEnabled(false);
            mBtnNewAdminAccess.setEnabled(false);
            // SHOW_IMPLICIT asks for the keyboard on the name field without forcing it.
            InputMethodManager imm = (InputMethodManager) UserDetailsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mTxtName, InputMethodManager.SHOW_IMPLICIT);
        }

        // activate new access buttons correctly when editing user name
        mTxtName.addTextChangedListener(new TextWatcher() {

            // Both add buttons become enabled as soon as the field holds any character, spaces
            // included, and are disabled again when it is emptied. This is the only place that
            // enables them for a new user.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mTxtName.getText().length() != 0) {
                    mBtnNewAccess.setEnabled(true);
                    mBtnNewAdminAccess.setEnabled(true);
                } else {
                    mBtnNewAccess.setEnabled(false);
                    mBtnNewAdminAccess.setEnabled(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        // hide keyboard on back or enter press
        mTxtName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events act. Returning false on every path lets the field and the
                // activity still handle the key, so Back keeps navigating after the keyboard
                // hides.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    return false;
                }

                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager) getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mTxtName.getWindowToken(), 0);
                    return false;
                }
                return false;
            }
        });

        ((TextView) findViewById(R.id.layout_header_txt)).setText(getString(R.string.header_accessrights));

        // Opens the detail screen for an ordinary access right on the current user.
        mBtnNewAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNewAccess(mUser, false);
            }
        });

        mBtnNewAdminAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The admin access screen opens only after the admin warning is confirmed with the
                // continue button.
                Dialogs.showTextOnlyDialog(UserDetailsActivity.this, getString(R.string.dialog_textonly_title_admin), getString(R.string.dialog_textonly_message_admin), getString(R.string.cancel), null, getString(R.string.goon), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        openNewAccess(mUser, true);
                    }
                });
            }
        });

        // The row index i is the adapter position that openModifyAccess uses to pick the Access.
        mAccessList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                openModifyAccess(i);
            }
        });

        mTxtName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            // Gaining focus sets the input type, switches the underline to its selected drawable
            // and moves the cursor to the end of the name. Losing focus restores the default
            // underline.
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setTextInputType(mTxtName);
                    mTxtUnderline.setBackgroundResource(R.drawable.textfield_search_selected);
                    mTxtName.setSelection(mTxtName.getText().length());
                } else {
                    mTxtUnderline.setBackgroundResource(R.drawable.textfield_search_default);
                }
            }
        });

        // Runs last, when mUser is certain to be non-null, because the switch reads and writes its
        // state.
        initCompatSwitch();
    }

    private void initCompatSwitch() {
        // The switch is checked only for ACTIVE. Every other state shows as unchecked.
        mCompatSwitch.setChecked(
                mUser.getState() == UserStateEnum.ACTIVE
        );

        // Toggling changes only the in-memory mUser. The new state reaches the device when the
        // finish button sends updateUser.
        mCompatSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                mUser.setState(UserStateEnum.ACTIVE);
            } else {
                mUser.setState(UserStateEnum.INACTIVE);
            }
        });
    }


    private void deleteAccessRight(Access access) {

        HWServiceManager.getInstance().deleteAccessRight(access, new ResultVoidHandler() {

            @Override
            protected void onError(Exception e) {
                super.onError(e);
                if (handleBtError(e)) {
                    // After handleBtError has dealt with the error, a LastAccessDeleted type
                    // triggers back handling. For a new user with rights, that raises the
                    // delete-user warning through the registered callback.
                    if (((HWException) e).getErrorType() == HWExceptionEnum.LastAccessDeleted) {
                        onBackPressed();
                    }
                } else if (e instanceof HWException) {
                    // Among the remaining hardware errors, only NotFound shows a dialog.
                    if (((HWException) e).getErrorType() == HWExceptionEnum.NotFound) {
                        Dialogs.showTextOnlyDialog(UserDetailsActivity.this, getString(R.string.error), getString(R.string.dialog_textonly_message_usernotfound), null, null, getString(R.string.ok), null);
                    }
                } else {
                    handleUnknownError(e);
                }
            }

            @Override
            protected void onResult(Void o) {
                super.onResult(o);
                // On success the whole list is reloaded from relays and access rights, rather than
                // the row being removed locally.
                updateList();
            }
        });
    }

    private void deleteUser() {
        // The user is deleted by id. On success the screen closes with RESULT_OK, the same result
        // that saving gives.
        HWServiceManager.getInstance().deleteUser(mUser.getId(), new ResultVoidHandler() {
            @Override
            protected void onError(Exception e) {
                super.onError(e);
                if (handleBtError(e)) {
                    // nothing to do
                } else if (e instanceof HWException && ((HWException) e).getErrorType() == HWExceptionEnum.NotFound) {
                    Dialogs.showTextOnlyDialog(UserDetailsActivity.this, getString(R.string.error), getString(R.string.dialog_textonly_message_usernotfound), null, null, getString(R.string.ok), null);
                } else {
                    handleUnknownError(e);
                }
            }

            @Override
            protected void onResult(Void result) {
                super.onResult(result);
                setResult(Activity.RESULT_OK, null);
                finish();
            }
        });
    }

    private void openNewAccess(User user, boolean isAdminRight) {
        // The current text of the name field is copied into the user before it is handed to the
        // detail screen, so that screen sees the name even though it has not been saved.
        user.setName(mTxtName.getText().toString());

        Intent intent = new Intent(this, AccessRightDetailActivity_.class);
        intent.putExtra("at.bluesource.ekey.accessdetails_user", user);

        if (isAdminRight) intent.putExtra("at.bluesource.ekey.accessdetails_adminright", true);
        // This extra is set only while the user has no access rights yet. For an existing user
        // that never happens, because afterViews sets mHasUserAccessRights.
        if (!mHasUserAccessRights) intent.putExtra("at.bluesource.ekey.accessdetails_isnewuser", true);

        startActivityForResult(intent, REQUEST_ACCESSRIGHT_DETAIL);
    }

    private void openModifyAccess(int position) {
        Intent intent = new Intent(this, AccessRightDetailActivity_.class);
        intent.putExtra("at.bluesource.ekey.accessdetails_user", mUser);
        // The Access at the tapped position goes along with the user and the request code.
        intent.putExtra("at.bluesource.ekey.accessdetails_access", mAccessListAdapter.getItem(position));
        intent.putExtra("at.bluesource.ekey.accessdetails_requestcode", REQUEST_ACCESSRIGHT_DETAIL);
        startActivityForResult(intent, REQUEST_ACCESSRIGHT_DETAIL);
    }

    /**
     * Asks for relays in Both mode. onDbResult and onResult can each fire, and each one starts its
     * own access query in the matching mode, so the list can be filled first from the database and
     * then again over Bluetooth.
     */
    private void updateList() {
        HWServiceManager.getInstance().getRelays(new ResultListRelayHandler() {

            @Override
            protected void onError(Exception e) {
                if (handleBtError(e)) {
                    // nothing to do
                } else {
                    handleUnknownError(e);
                }
            }

            @Override
            protected void onDbResult(List<Relay> result) {
                super.onDbResult(result);
                updateListWithRelays(result, HWService.ServiceRqMode.Database);
            }

            @Override
            protected void onResult(List<Relay> result) {
                super.onResult(result);
                updateListWithRelays(result, HWService.ServiceRqMode.Bluetooth);
            }

        }, HWService.ServiceRqMode.Both);
    }

    private void updateListWithRelays(final List<Relay> relays, HWService.ServiceRqMode modeRead) {
        // The access query uses the read mode of the relay result that started it. Database relays
        // are paired with database access rights, and Bluetooth relays with Bluetooth ones.
        HWServiceManager.getInstance().getAccessRightsByUser(mUser.getId(), new ResultListAccessHandler() {
            @Override
            protected void onError(Exception e) {
                super.onError(e);
                if (handleBtError(e)) {
                    // nothing to do
                } else {
                    handleUnknownError(e);
                }
            }

            @Override
            protected void onDbResult(List<Access> result) {

                setRelaysAndUserForAccess(result, relays);
                updateAccessRights(result);
            }

            @Override
            protected void onResult(List<Access> result) {
                setRelaysAndUserForAccess(result, relays);
                updateAccessRights(result);
            }
        }, modeRead);
    }

    private void setRelaysAndUserForAccess(List<Access> result, List<Relay> relays) {
        // Each access gets mUser and the first relay with the same id. If no relay matches, the
        // access keeps the relay it had. The matching is a nested loop: for example, 5 rights and
        // 4 relays take at most 20 comparisons.
        for (Access a : result) {
            a.setUser(mUser);
            for (Relay r : relays) {
                if (a.getRelayId() == r.getId()) {
                    a.setRelay(r);
                    break;
                }
            }
        }
    }

    private void updateAccessRights(List<Access> result) {
        // Change notification is turned off so that clearing and the adds end in a single
        // notifyDataSetChanged, instead of one notification for each change.
        mAccessListAdapter.setNotifyOnChange(false);
        mAccessListAdapter.clear();

        for (Access a : result) {
            mAccessListAdapter.add(a);
        }

        mAccessListAdapter.notifyDataSetChanged();
        // The height is set to 62 dp per row so that every row is laid out at once. For example, 3
        // rights give 186 dp converted to pixels. An empty result gives height 0 and hides the
        // list.
        mAccessList.getLayoutParams().height = Util.dpToPx(62 * result.size());
        mAccessList.setVisibility(result.size() > 0 ? View.VISIBLE : View.GONE);
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result for AccessRightDetailActivity
        if (requestCode == REQUEST_ACCESSRIGHT_DETAIL && resultCode == Activity.RESULT_OK) {

            // The detail screen may return an updated user under the user extra. It replaces mUser
            // before the reload, and the flag makes saving and leaving treat the user as having
            // rights.
            if (data != null) {
                mUser = data.getParcelableExtra("user");
            }
            updateList();
            mHasUserAccessRights = true;

            // Result for camera
        } else if (requestCode == REQUEST_PHOTO_TAKE) {

            if (data != null) {
                // get bundle
                Bundle extras = data.getExtras();
                // get image Uri
                Uri uri = data.getData();
                // The camera's bitmap is read from the data extra and downscaled with the limit
                // 300. It is then passed to ImageUtils.rotate together with the orientation read
                // from the returned Uri. Any exception in these steps is caught and ignored.
                if (extras != null) {
                    // get bitmap
                    Bitmap bmp = extras.getParcelable("data");

                    // downscale the bitmap
                    try {
                        bmp = ImageUtils.downscaleImage(bmp, 300);
                        int orientation = getOrientation(uri);
                        ImageUtils.rotate(bmp, orientation);
                    } catch (Exception e) {
                    }
                }
            }

            // Result for gallery
        } else if (requestCode == REQUEST_PHOTO_GALLERY) {

            if (data != null) {
                try {
                    Bundle extras = data.getExtras(); // Get Gallery Bundle
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected void setDisplayOrientation(Camera camera, int angle) {
        Method setDisplayOrientation;
        try {
            // The method is looked up by reflection and invoked with the given angle only if it is
            // found. Every exception, including a missing method, is caught and ignored.
            setDisplayOrientation = camera.getClass().getMethod("setDisplayOrientation", new Class[]{int.class});
            if (setDisplayOrientation != null) {
                setDisplayOrientation.invoke(camera, new Object[]{angle});
            }
        } catch (Exception e1) {
        }
    }

    private int getOrientation(Uri photoUri) {
        // Queries the file path and orientation columns for the Uri and reads the orientation from
        // the first row.
        String[] orientationColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION};
        Cursor cur = getContentResolver().query(photoUri, orientationColumn, null, null, null);
        cur.moveToFirst();
        int orientation = cur.getInt(cur.getColumnIndex(orientationColumn[1]));

        cur.close();

        // fall back to the EXIF orientation of the file
        if (orientation == 0)
        {
            // A media store orientation of 0 triggers the EXIF fallback. The EXIF tag holds an
            // orientation code, with ORIENTATION_NORMAL when the tag is missing, so the value
            // returned may be in either form. An IO or out-of-memory error leaves it at 0.
            try {
                File imageFile = new File(photoUri.getPath());
                ExifInterface exif = new ExifInterface(imageFile.getPath());
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                System.out.println("orientation still 0: " + orientation);

            } catch (IOException e) {
                System.out.println("-- Error in setting image");
            } catch (OutOfMemoryError oom) {
                System.out.println("-- OOM Error in setting image");
            }
        }

        System.out.println("orientation: " + orientation);

        return orientation;
    }

}
