/*
 * Lets the operator pick a user, a relay and a finger or RFID slot, then asks the hardware service
 * to enroll that slot as an access right. afterViews loads relays and users through
 * HWServiceManager, and each database or live result rebuilds the matching spinner. Choosing a
 * user fetches that user's access rights, and updateAccessRights turns them into free, used and
 * disabled finger lists. Those lists drive which spinner entries are enabled and which hand images
 * are drawn. The scan button creates the user first when needed, shows a video dialog and calls
 * createAccessRight, whose callback closes the dialog and shows a result message. All of this
 * works on shared fields (chosen user, finger and relay, and the finger lists) that callbacks
 * change in whatever order results arrive.
 */
package at.ekey.oem.gui.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.ViewById;

import at.ekey.oem.R;
import at.ekey.oem.data.Access;
import at.ekey.oem.data.Relay;
import at.ekey.oem.data.User;
import at.ekey.oem.data.enums.FingerEnum;
import at.ekey.oem.data.enums.HWExceptionEnum;
import at.ekey.oem.database.DatabaseManager;
import at.ekey.oem.gui.base.BaseActivity;
import at.ekey.oem.gui.widgets.Dialogs;
import at.ekey.oem.hwservice.handler.HWException;
import at.ekey.oem.hwservice.handler.ResultListAccessHandler;
import at.ekey.oem.hwservice.handler.ResultListRelayHandler;
import at.ekey.oem.hwservice.handler.ResultListUserHandler;
import at.ekey.oem.hwservice.handler.ResultUserHandler;
import at.ekey.oem.hwservice.handler.ResultVoidHandler;
import at.ekey.oem.hwservice.service.HWService;
import at.ekey.oem.hwservice.service.HWServiceManager;
import at.ekey.oem.util.ImageMap;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AccessRightDetailActivity extends BaseActivity {

    public static final String RETURN_ACCESS = "RETURN_ACCESS";

    /**
     * User the access right is created for. It is set from the user spinner and by
     * updateSpinnerUser, and for a new user it is replaced by the user object returned from
     * createUser.
     */
    protected User mChosenUser;
    @ViewById(R.id.activity_useradministration_rightdetail_btn_scanfinger)
    Button mBtnScanfinger;

    @ViewById(R.id.activity_userdetail_rightdetail_spinner_user)
    Spinner mSpinnerUser;

    @ViewById(R.id.activity_userdetail_rightdetail_spinner_finger)
    Spinner mSpinnerFinger;

    @ViewById(R.id.activity_userdetail_rightdetail_spinner_relay)
    Spinner mSpinnerRelay;

    /**
     * showFingerPic maps each hand to views 1 to 5 as thumb, pointer, middle, ring and small
     * finger.
     */
    @ViewById(R.id.finger_left_1)
    ImageView mLeftFinger1;
    @ViewById(R.id.finger_left_2)
    ImageView mLeftFinger2;
    @ViewById(R.id.finger_left_3)
    ImageView mLeftFinger3;
    @ViewById(R.id.finger_left_4)
    ImageView mLeftFinger4;
    @ViewById(R.id.finger_left_5)
    ImageView mLeftFinger5;

    @ViewById(R.id.finger_right_1)
    ImageView mRightFinger1;
    @ViewById(R.id.finger_right_2)
    ImageView mRightFinger2;
    @ViewById(R.id.finger_right_3)
    ImageView mRightFinger3;
    @ViewById(R.id.finger_right_4)
    ImageView mRightFinger4;
    @ViewById(R.id.finger_right_5)
    ImageView mRightFinger5;

    @ViewById(R.id.rfid)
    ImageView mRfid;

    /**
     * Clickable hand map. The "name" attribute of each area holds a FingerEnum ordinal, which the
     * click handler in afterViews reads.
     */
    @ViewById
    ImageMap mImageMap;

    /**
     * Preselection values read in afterViews. When mAccess is set, it fixes the user, finger and
     * relay. mUser and mRelay otherwise preselect the spinners and are updated as the choice
     * changes.
     */
    Access mAccess = null;
    User mUser = null;
    Relay mRelay = null;

    /**
     * Finger or RFID slot to scan. null means nothing is chosen yet, and selectFirstFreeFinger
     * then fills it.
     */
    private FingerEnum mChosenFinger;
    private FingerEnum mAccessFinger;
    private Relay mChosenRelay;

    /**
     * Display names backing the spinner adapters. They are kept index-parallel to mRelayList and
     * mUserList, so a spinner position indexes straight into those lists.
     */
    private ArrayList<String> mRelayStrings;
    private ArrayList<String> mUserStrings;
    /**
     * Access rights of the current user on every relay. The list stays null until the first fetch,
     * and both updateAccessRights and updateUsedFinger do nothing while it is null.
     */
    private ArrayList<Access> mUsedAccessList;

    /**
     * Used fingers have a right on the chosen relay and may be overwritten. Disabled fingers are
     * enrolled elsewhere and cannot be chosen. Free fingers have no right. mFingerList is the
     * spinner content, ordered by getSortOrder.
     */
    private List<FingerEnum> mUsedFingerList;
    private List<FingerEnum> mDisabledFingerList;
    private List<FingerEnum> mFreeFingerList;
    private List<FingerEnum> mFingerList;
    private List<Relay> mRelayList;
    private List<User> mUserList;

    /**
     * Set by the cancel button of a video dialog. It stops menu handling and suppresses error
     * dialogs from the scan that is still pending.
     */
    private boolean mIsVideoCanceled;
    /**
     * Becomes true once the current user's rights have been applied. Until then the finger spinner
     * listener ignores selections (except for new users), so selections made during setup do not
     * recompute the lists.
     */
    private boolean mIsUserSelected;
    /**
     * True when the chosen slot is already in mUsedFingerList. getDialogMessage then uses the
     * overwrite wording.
     */
    private boolean mIsFingerOverwritten;
    /**
     * When true, only the admin relay is offered and RFID is removed from every finger list.
     * afterViews also sets it when the preset access uses relay 14.
     */
    boolean mIsAdminRight = false;
    /**
     * The user does not exist on the device yet. The user list then holds only mUser, no access
     * rights are fetched, and the scan first calls createUser.
     */
    boolean mIsNewUser = false;

    /**
     * Selects the drawable variant in showFingerPic: SELECTED uses the plain image, ENROLLED the
     * _active one, ENROLLED_AND_SELECTED the _selected one, and any other state the _disabled one.
     */
    enum FingerState {
        SELECTED, ENROLLED, DISABLED, ENROLLED_AND_SELECTED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.EKeyWithoutDividerTheme);
        useActionBarLogoAndString(getString(R.string.title_accesrightdetail), true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // After a cancel click, finish() has already been called, so menu selections are consumed
        // here instead of reaching the base class.
        if (!mIsVideoCanceled) {
            return super.onOptionsItemSelected(item);
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @AfterInject
    protected void afterInject() {

        // Clears both flags before the views are bound and before any service callback can read
        // them.
        mIsUserSelected = false;
        mIsVideoCanceled = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @AfterViews
    protected void afterViews() {

        // A preselected user locks the user spinner, and the relay spinner is enabled only in that
        // case.
        final boolean userPreselected = (mUser != null);

        mSpinnerUser.setEnabled(!userPreselected);
        mSpinnerRelay.setEnabled(userPreselected);

        // Created here because updateUsedFinger and the click handler read mUsedFingerList and
        // mDisabledFingerList without null checks.
        mRelayStrings = new ArrayList<String>();
        mUserStrings = new ArrayList<String>();
        mUsedFingerList = new ArrayList<FingerEnum>();
        mDisabledFingerList = new ArrayList<FingerEnum>();

        TextView tv_header = (TextView) findViewById(R.id.layout_header_txt);
        tv_header.setText(getString(R.string.activity_accessright_layoutheader));

        // The lists are built on first bind. mIsAdminRight is only widened from mAccess further
        // down, so updateAccessRights rebuilds both lists later with the final flag.
        if (mFreeFingerList == null) {
            resetFreeFingerList();
        }
        if (mFingerList == null) {
            resetFingerList();
        }

        mImageMap.addOnImageMapClickedHandler(new ImageMap.OnImageMapClickedHandler() {
            @Override
            public void onImageMapClicked(int id) {

                // The area name is parsed as a FingerEnum ordinal, and that finger's sort order is
                // used directly as the spinner position. For example, a name of "3" selects the
                // position equal to FingerEnum.values()[3].getSortOrder().
                int fingerPosition = FingerEnum.values()[Integer.valueOf(mImageMap.getAreaAttribute(id, "name"))].getSortOrder();
                // Clicks on disabled fingers are ignored, matching the disabled entries in the
                // spinner dropdown.
                if (!mDisabledFingerList.contains(FingerEnum.values()[Integer.valueOf(mImageMap.getAreaAttribute(id, "name"))])) {
                    // Rfid is only selectable when available and not an admin right
                    if (fingerPosition == FingerEnum.RFID.getSortOrder()) {
                        if (!mIsAdminRight && isRfidAvailable()) {
                            mSpinnerFinger.setSelection(fingerPosition);
                        }
                    } else {
                        mSpinnerFinger.setSelection(fingerPosition);
                    }
                }
            }

            @Override
            public void onBubbleClicked(int id) {
                // when bubble is clicked

            }

            @Override
            public void onImageMapClicked(int id, ImageMap imageMap) {
            }
        });

        // A preset access right fixes the relay, so the relay spinner later selects it by name.
        if (mAccess != null) {
            mRelay = mAccess.getRelay();
            // relay id 14 is the admin relay
            mIsAdminRight |= mRelay.getId() == 14;
        }
        if (!mIsAdminRight) {
            // ServiceRqMode.Both can deliver a database result and a live result, and each one
            // replaces the list and rebuilds the relay spinner.
            HWServiceManager.getInstance().getRelays(new ResultListRelayHandler() {
                @Override
                protected void onError(Exception exception) {
                    super.onError(exception);

                    // handleBtError returns false when it did not handle the exception, and only
                    // then does the generic handler run.
                    if (!handleBtError(exception)) {
                        handleUnknownError(exception);
                    }
                }

                @Override
                protected void onDbResult(List<Relay> relays) {

                    updateRelayList(relays);
                    updateSpinnerRelay();
                }

                @Override
                protected void onResult(List<Relay> relays) {

                    updateRelayList(relays);
                    updateSpinnerRelay();
                }
            }, HWService.ServiceRqMode.Both);

        } else {
            // For admin rights, a local list with a single relay id 14 named from resources is
            // used and locked. updateSpinnerRelay then sets mChosenRelay to it.
            mRelayList = new ArrayList<Relay>();
            Relay adminRelay = new Relay();
            adminRelay.setId(14);
            adminRelay.setName(getString(R.string.dialog_textonly_title_admin));
            mRelayList.add(adminRelay);
            updateSpinnerRelay();
            mSpinnerRelay.setEnabled(false);
        }
        // mUsedAccessList is still null here, so updateUsedFinger changes nothing and
        // selectFirstFreeFinger takes the first entry of the full free list.
        if (mIsNewUser) {
            List<User> userList = new ArrayList<User>();
            userList.add(mUser);
            updateUserList(userList);
            updateSpinnerUser();
            updateUsedFinger();
            selectFirstFreeFinger();
        } else {
            // For existing users, each database or live user list rebuilds the user and finger
            // spinners.
            HWServiceManager.getInstance().getUser(new ResultListUserHandler() {
                @Override
                protected void onError(Exception exception) {
                    super.onError(exception);

                    if (!handleBtError(exception)) {
                        handleUnknownError(exception);
                    }
                }

                @Override
                protected void onResult(List<User> users) {

                    updateUserList(users);
                    updateSpinnerUser();
                }

                @Override
                protected void onDbResult(List<User> users) {

                    updateUserList(users);
                    updateSpinnerUser();
                }
            }, HWService.ServiceRqMode.Both);
        }

    }

    /**
     * Builds the spinner entries from every enum value in ascending getSortOrder. RFID is dropped
     * when this is an admin right or the device has no reader.
     */
    private void resetFingerList() {
        if (mFingerList == null) {
            mFingerList = new ArrayList<FingerEnum>();
        } else {
            mFingerList.clear();
        }
        for (int i = 0; i < FingerEnum.values().length; i++) {
            mFingerList.add(FingerEnum.values()[i]);
            Collections.sort(mFingerList, new Comparator<FingerEnum>() {
                @Override
                public int compare(FingerEnum lhs, FingerEnum rhs) {
                    return lhs.getSortOrder() - rhs.getSortOrder();
                }
            });
        }
        if (mIsAdminRight || !isRfidAvailable())
            this.mFingerList.remove(FingerEnum.RFID);
    }

    /**
     * Starts from every enum value in declaration order, minus RFID under the same rule.
     * updateFreeFingerList then removes the enrolled slots.
     */
    private void resetFreeFingerList() {
        if (mFreeFingerList == null) {
            mFreeFingerList = new ArrayList<FingerEnum>();
        } else {
            mFreeFingerList.clear();
        }
        for (int i = 0; i < FingerEnum.values().length; i++) {
            mFreeFingerList.add(FingerEnum.values()[i]);
        }
        if (mIsAdminRight || !isRfidAvailable())
            mFreeFingerList.remove(FingerEnum.RFID);
    }

    /**
     * Video dialog for a finger scan. A cancel click marks the scan as canceled, asks the hardware
     * to cancel, and finishes at once without waiting. The cancel callback only stops the progress
     * indicator.
     */
    private void showFingerVideoDialog() {
        Dialogs.showVideoDialog(this, false, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mIsVideoCanceled = true;
                HWServiceManager.getInstance().cancelAccessRightCreation(new ResultVoidHandler() {
                    @Override
                    protected void onError(Exception exception) {
                        super.onError(exception);

                        if (!handleBtError(exception)) {
                            handleUnknownError(exception);
                        }

                        mProgressHelper.stopInProgress();
                    }

                    @Override
                    protected void onResult(Void aVoid) {
                        mProgressHelper.stopInProgress();
                    }
                });

                finish();
            }
        });
        // Cleared right after showing the dialog, so only a cancel click on this dialog sets the
        // flag.
        mIsVideoCanceled = false;

    }

    /**
     * Same flow as showFingerVideoDialog, except that the dialog is shown with the flag true.
     */
    private void showRfidVideoDialog() {
        Dialogs.showVideoDialog(this, true, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mIsVideoCanceled = true;
                HWServiceManager.getInstance().cancelAccessRightCreation(new ResultVoidHandler() {
                    @Override
                    protected void onError(Exception exception) {
                        super.onError(exception);

                        if (!handleBtError(exception)) {
                            handleUnknownError(exception);
                        }

                        mProgressHelper.stopInProgress();
                    }

                    @Override
                    protected void onResult(Void aVoid) {
                        mProgressHelper.stopInProgress();
                    }
                });

                finish();
            }
        });
        mIsVideoCanceled = false;

    }

    /**
     * A confirmation dialog whose Start button runs the scan. A new user is created on the device
     * first, and only after that succeeds does the video dialog and access right creation start.
     * Existing users go straight to the scan.
     */
    @Click(R.id.activity_useradministration_rightdetail_btn_scanfinger)
    void onButtonClick() {

        // alert user to scan his finger or tag
        Dialogs.showTextOnlyDialog(this, getDialogTitle(), getDialogMessage(), getString(R.string.cancel), null,
                getString(R.string.start), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (mIsNewUser) {
                            HWServiceManager.getInstance().createUser(mChosenUser, new ResultUserHandler() {
                                @Override
                                protected void onError(Exception exception) {
                                    super.onError(exception);

                                    if (!handleBtError(exception)) {
                                        if (exception instanceof HWException
                                                && ((HWException) exception).getErrorType() == HWExceptionEnum.MaxReached) {
                                            Dialogs.showTextOnlyDialog(AccessRightDetailActivity.this, getString(R.string.error),
                                                    getString(R.string.dialog_textonly_message_maxuserreached), null, null,
                                                    getString(R.string.ok), null);
                                        } else {
                                            handleUnknownError(exception);
                                        }
                                    }
                                }

                                @Override
                                protected void onResult(User user) {
                                    super.onResult(user);
                                    // The access right is built from the user object the service
                                    // returned rather than the local one.
                                    mChosenUser = user;
                                    if (mChosenFinger == FingerEnum.RFID)
                                        showRfidVideoDialog();
                                    else
                                        showFingerVideoDialog();

                                    checkCreateFingerAccessNull();
                                }
                            });
                        } else { // when Access right of an existing user
                            if (mChosenFinger == FingerEnum.RFID)
                                showRfidVideoDialog();
                            else
                                showFingerVideoDialog();

                            // The video dialog is shown before the request is sent, so the
                            // request's callback can close it.
                            checkCreateFingerAccessNull();
                        }

                    }
                });
    }

    /**
     * The title depends only on whether RFID is chosen. getDialogMessage supplies the user, finger
     * and hand.
     */
    private String getDialogTitle() {
        if (mChosenFinger == FingerEnum.RFID)
            return getString(R.string.dialog_textonly_title_scanrfid);
        else
            return getString(R.string.dialog_textonly_title_scanfinger);
    }

    private void checkCreateFingerAccessNull() {
        // CREATE accessright
        createAccessRight();
    }

    /**
     * The access right is built from the current user, finger and relay choices. On success, the
     * chosen user goes back to the caller and a confirmation dialog appears. On failure, the video
     * dialog closes and a timeout, limit or generic failure message is shown.
     */
    private void createAccessRight() {
        Access access = new Access(mChosenUser, mChosenFinger, mChosenRelay);
        HWServiceManager.getInstance().createAccessRight(access, new ResultVoidHandler(0L) {

            @Override
            protected void onError(Exception exception) {
                // After a cancel click the activity is already finishing, so errors from the
                // aborted scan produce no dialogs.
                if (!mIsVideoCanceled) {
                    super.onError(exception);

                    handleBtError(exception);

                    Dialogs.closeVideoDialog();

                    if (exception instanceof HWException) {
                        HWException innerException = (HWException) exception;
                        if (innerException.getErrorType() == HWExceptionEnum.ScanTimeout) {
                            showTimeoutError();
                            return;
                        } else if (innerException.getErrorType() == HWExceptionEnum.MaxReached) {
                            showMaxReachedError();
                            return;
                        }
                    }
                    showScanFailureError();
                }
            }

            @Override
            protected void onResult(Void aVoid) {
                Dialogs.closeVideoDialog();

                super.onResult(aVoid);
                // Reuses the intent that started this activity as the result, adding the chosen
                // user under "user".
                Intent resultIntent = getIntent();
                resultIntent.putExtra("user", mChosenUser);
                setResult(RESULT_OK, resultIntent);
                returnWithFingerScanSuccess();
            }
        });
    }

    private void showScanFailureError() {
        Dialogs.showTextOnlyDialog(AccessRightDetailActivity.this, getString(R.string.dialog_textonly_title_scanfinger),
                getString(R.string.dialog_textonly_message_scanfingerfailure), null, null, getString(R.string.ok), null);
    }

    private void showTimeoutError() {
        Dialogs.showTextOnlyDialog(AccessRightDetailActivity.this, getString(R.string.dialog_textonly_title_scanfinger),
                getString(R.string.dialog_textonly_message_scanfingertimeout), null, null, getString(R.string.ok), null);
    }

    private void showMaxReachedError() {
        Dialogs.showTextOnlyDialog(AccessRightDetailActivity.this, getString(R.string.dialog_textonly_title_scanfinger),
                getString(R.string.dialog_textonly_message_maxrightsreached), null, null, getString(R.string.ok), null);
    }

    /**
     * The activity finishes only when OK is pressed, so the success message stays on screen until
     * it is confirmed.
     */
    private void returnWithFingerScanSuccess() {

        String title;
        String message;

        if (mChosenFinger != FingerEnum.RFID) {
            title = getString(R.string.dialog_textonly_title_scanfinger);
            message = getString(R.string.dialog_textonly_message_scanfingersuccess);
        } else {
            title = getString(R.string.dialog_textonly_title_scanrfid);
            message = getString(R.string.dialog_textonly_message_scanrfidsuccess);
        }

        Dialogs.showTextOnlyDialog(AccessRightDetailActivity.this, title, message, null, null, getString(R.string.ok),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
    }

    /**
     * Fills the scan prompt with the user name, finger name and hand, or with the user name and
     * transponder label for RFID. mChosenFinger and mChosenUser must be non-null, because a switch
     * on a null enum throws.
     */
    private String getDialogMessage() {

        if (mChosenFinger != FingerEnum.RFID) {
            String fingerString = "";
            String handString = "";
            // Any enum constant not listed below leaves both strings empty.
            switch (mChosenFinger) {
                case FingerLeftMiddle:
                    fingerString = getString(R.string.finger_middle);
                    handString = getString(R.string.hand_left);
                    break;
                case FingerLeftPointer:
                    fingerString = getString(R.string.finger_pointer);
                    handString = getString(R.string.hand_left);
                    break;
                case FingerLeftRing:
                    fingerString = getString(R.string.finger_ring);
                    handString = getString(R.string.hand_left);
                    break;
                case FingerLeftSmall:
                    fingerString = getString(R.string.finger_small);
                    handString = getString(R.string.hand_left);
                    break;
                case FingerLeftThumb:
                    fingerString = getString(R.string.finger_thumb);
                    handString = getString(R.string.hand_left);
                    break;
                case FingerRightMiddle:
                    fingerString = getString(R.string.finger_middle);
                    handString = getString(R.string.hand_right);
                    break;
                case FingerRightPointer:
                    fingerString = getString(R.string.finger_pointer);
                    handString = getString(R.string.hand_right);
                    break;
                case FingerRightRing:
                    fingerString = getString(R.string.finger_ring);
                    handString = getString(R.string.hand_right);
                    break;
                case FingerRightSmall:
                    fingerString = getString(R.string.finger_small);
                    handString = getString(R.string.hand_right);
                    break;
                case FingerRightThumb:
                    fingerString = getString(R.string.finger_thumb);
                    handString = getString(R.string.hand_right);
                    break;
            }
            // The overwrite wording is used when the slot is already enrolled on the chosen relay,
            // as set by the finger spinner listener.
            if (mIsFingerOverwritten) {
                return String.format(getString(R.string.dialog_textonly_message_scanfinger_overwrite), mChosenUser.getName(),
                        fingerString, handString);
            } else {
                return String.format(getString(R.string.dialog_textonly_message_scanfinger), mChosenUser.getName(), fingerString,
                        handString);
            }
        } else {
            if (mIsFingerOverwritten)
                return String.format(getString(R.string.dialog_textonly_message_scanrfid_overwrite), mChosenUser.getName(),
                        getString(R.string.rfid_transponder));
            else
                return String.format(getString(R.string.dialog_textonly_message_scanrfid), mChosenUser.getName(),
                        getString(R.string.rfid_transponder));
        }

    }

    /**
     * Counts spinner entries whose toString() returns null. For example, 11 entries with one null
     * name give 1.
     */
    private int getCountEmptyCell() {
        int counter = 0;
        for (FingerEnum finger : mFingerList) {
            if (finger.toString() == null)
                counter++;
        }

        return counter;
    }

    /**
     * Rebuilds the user adapter and the finger adapter, installs both selection listeners, then
     * preselects a user. It runs again on every user list result, replacing the earlier adapters
     * and listeners.
     */
    private void updateSpinnerUser() {
        mUserStrings.clear();
        for (User user : mUserList) {
            mUserStrings.add(user.getName());
        }

        // Creating adapter for user spinner
        ArrayAdapter<String> userAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mUserStrings);
        // Drop down layout style - list view with radio button
        userAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        mSpinnerUser.setAdapter(userAdapter);

        // Creating adapter for finger spinner
        ArrayAdapter<FingerEnum> fingerAdapter = new ArrayAdapter<FingerEnum>(this, android.R.layout.simple_spinner_item, mFingerList) {
            // Disabled fingers cannot be picked in the dropdown.
            @Override
            public boolean isEnabled(int position) {

                return !mDisabledFingerList.contains(mFingerList.get(position));
            }

            @Override
            public int getCount() {
                // Reduces the item count by the null-named entries, so the adapter shows only the
                // first size minus N entries of mFingerList.
                return mFingerList.size() - getCountEmptyCell();
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView textView = (TextView) view;
                // Disabled fingers are drawn grey so they read as not selectable.
                if (mDisabledFingerList.contains(mFingerList.get(position))) {
                    // Set the disable item text color
                    textView.setTextColor(getResources().getColor(R.color.picker_grey));
                } else {
                    textView.setTextColor(getResources().getColor(R.color.font_main));
                }

                return view;
            }
        };
        // Drop down layout style - list view with radio button
        fingerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        mSpinnerFinger.setAdapter(fingerAdapter);

        // listen to changing of user spinner
        mSpinnerUser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Both user fields follow the spinner. mIsUserSelected is cleared so finger
                // selections are ignored until this user's rights arrive. The chosen finger is
                // kept only for a preset access right or a new user.
                mUser = mChosenUser = mUserList.get(position);
                mIsUserSelected = false;
                // reset chosen finger & get new user's next free finger
                if (mAccess == null && !mIsNewUser)
                    mChosenFinger = null;
                getAccessRightsByUser();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // listen to changing of finger spinner
        mSpinnerFinger.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This only acts once rights are loaded, or for a new user, whose lists never
                // depend on fetched rights.
                if (mIsUserSelected || mIsNewUser) {
                    // The images and lists are recomputed for the current relay before the new
                    // selection is applied.
                    resetAllFinger();
                    if (!mIsNewUser) {
                        resetFreeFingerList();
                        updateFreeFingerList();
                    }
                    updateUsedFinger();

                    // Maps the selected spinner item back to its enum constant.
                    for (FingerEnum finger : mFingerList) {
                        if (mSpinnerFinger.getSelectedItem().equals(finger)) {
                            mChosenFinger = finger;
                            break;
                        }
                    }
                    getActiveFingerAndHand(mChosenFinger);
                    // When the used list is empty the loop does not run, and mIsFingerOverwritten
                    // keeps its previous value. Otherwise the flag is true only if the chosen
                    // finger is in the list.
                    for (FingerEnum usedFinger : mUsedFingerList) {
                        if (mChosenFinger == usedFinger) {
                            mIsFingerOverwritten = true;
                            break;
                        } else {
                            mIsFingerOverwritten = false;
                        }
                    }

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // set selected user and finger from finger management
        if (mAccess != null) {
            // The preset access right determines the user and finger. The user is matched by id,
            // and setSelection fires the user listener, which fetches that user's rights. With no
            // match, the selection is left unchanged.
            mUser = mAccess.getUser();
            mChosenFinger = mAccess.getFingerId();
            for (int i = 0; i < mUserList.size(); i++) {
                if (mUserList.get(i).getId() == mAccess.getUser().getId()) {
                    mSpinnerUser.setSelection(i, true);
                    break;
                }
            }
            // set selected user
        } else if (mUser != null) {
            for (int i = 0; i < mUserList.size(); i++) {
                if (mUserList.get(i).getId() == mUser.getId()) {
                    mSpinnerUser.setSelection(i, true);
                    break;
                }
            }
        } else if (mUserList.size() > 0) {
            // With no preset and at least one user, the first user becomes the default.
            mUser = mUserList.get(0);
        }
        // mChosenUser follows mUser. An empty user list leaves it null and disables the scan
        // button.
        mIsFingerOverwritten = false;
        mChosenUser = mUser;
        if (mChosenUser == null) {
            mBtnScanfinger.setEnabled(false);
        } else {
            mBtnScanfinger.setEnabled(true);
        }
    }

    /**
     * Rebuilds the relay adapter and listener. A relay change fetches nothing and recomputes the
     * finger lists from the already loaded rights. It then preselects the preset relay and finally
     * copies mRelay into mChosenRelay.
     */
    private void updateSpinnerRelay() {
        mRelayStrings.clear();
        for (Relay relay : mRelayList) {
            mRelayStrings.add(relay.getName());
        }

        // Creating adapter for relay spinner
        ArrayAdapter<String> relayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mRelayStrings);
        // Drop down layout style - list view with radio button
        relayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        mSpinnerRelay.setAdapter(relayAdapter);

        // listen to changing of relay spinner
        mSpinnerRelay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                mChosenRelay = mRelayList.get(position);
                updateAccessRights();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        if (mAccess != null) {
            mRelay = mAccess.getRelay();
            mChosenFinger = mAccess.getFingerId();
            for (int i = 0; i < mRelayStrings.size(); i++) {
                // Relays are matched by name, not id, so when two relays share a name the first
                // one is selected.
                if (mRelayStrings.get(i).equals(mAccess.getRelay().getName())) {
                    mSpinnerRelay.setSelection(i, true);
                    break;
                }
            }
        } else if (mRelay != null) {
            for (int i = 0; i < mRelayStrings.size(); i++) {
                if (mRelayStrings.get(i).equals(mRelay.getName())) {
                    mSpinnerRelay.setSelection(i, true);
                    break;
                }
            }
            // With a preset relay but no preset access, the user's rights are fetched here as
            // well.
            getAccessRightsByUser();
        } else if (mRelayList.size() > 0) {
            mRelay = mRelayList.get(0);
        }
        // If no relay is preset and the list is empty, this stays null, and updateUsedFinger then
        // does nothing.
        mChosenRelay = mRelay;
    }

    /**
     * Fetches the access rights of the current existing user. Both the database and live results
     * replace mUsedAccessList and recompute the finger state. The service must deliver an
     * ArrayList, because the cast fails on any other List.
     */
    private void getAccessRightsByUser() {
        if (mUser != null && !mIsNewUser) {// when existing user
            HWServiceManager.getInstance().getAccessRightsByUser(mUser.getId(), new ResultListAccessHandler() {
                @Override
                protected void onError(Exception exception) {

                    super.onError(exception);

                    if (!handleBtError(exception)) {
                        handleUnknownError(exception);
                    }
                }

                @Override
                protected void onDbResult(List<Access> accessList) {
                    mUsedAccessList = (ArrayList<Access>) accessList;
                    updateAccessRights();
                }

                @Override
                protected void onResult(List<Access> accessList) {
                    mUsedAccessList = (ArrayList<Access>) accessList;
                    updateAccessRights();
                }
            }, HWService.ServiceRqMode.Both);
        }
    }

    private void getActiveFingerAndHand(FingerEnum chosenFinger) {
        // The spinner's first child is used as the text view of the selected item. Before the
        // spinner is laid out there is none, and nothing changes.
        TextView selectedItemText = (TextView) mSpinnerFinger.getChildAt(0);
        if (selectedItemText != null) {
            selectedItemText.setTextColor(getResources().getColor(R.color.font_main));
            mBtnScanfinger.setEnabled(true);
            // A free slot is drawn as SELECTED and a used slot as ENROLLED_AND_SELECTED. Anything
            // else, including null, greys the text and disables the scan button.
            if (mFreeFingerList.contains(chosenFinger)) {
                showFingerPic(chosenFinger, FingerState.SELECTED); // set corresponding image view visible
            } else if (mUsedFingerList.contains(chosenFinger)) {
                showFingerPic(chosenFinger, FingerState.ENROLLED_AND_SELECTED); // set corresponding image view visible
            } else {
                mBtnScanfinger.setEnabled(false);
                selectedItemText.setTextColor(getResources().getColor(R.color.picker_grey));
            }

        }
    }

    /**
     * Sets the drawable for one slot's view according to its state. Finger views are also made
     * visible, which undoes resetAllFinger for that finger. Constants not listed change nothing.
     */
    private void showFingerPic(FingerEnum finger, FingerState fingerState) {

        switch (finger) {
            case FingerLeftMiddle:
                if (fingerState == FingerState.SELECTED) {
                    mLeftFinger3.setImageResource(R.drawable.finger_l3);
                } else if (fingerState == FingerState.ENROLLED) {
                    mLeftFinger3.setImageResource(R.drawable.finger_l3_active);
                } else if (fingerState == FingerState.ENROLLED_AND_SELECTED) {
                    mLeftFinger3.setImageResource(R.drawable.finger_l3_selected);
                } else {
                    mLeftFinger3.setImageResource(R.drawable.finger_l3_disabled);
                }
                mLeftFinger3.setVisibility(View.VISIBLE);
                break;
            case FingerLeftPointer:
                if (fingerState == FingerState.SELECTED) {
                    mLeftFinger2.setImageResource(R.drawable.finger_l2);
                } else if (fingerState == FingerState.ENROLLED) {
                    mLeftFinger2.setImageResource(R.drawable.finger_l2_active);
                } else if (fingerState == FingerState.ENROLLED_AND_SELECTED) {
                    mLeftFinger2.setImageResource(R.drawable.finger_l2_selected);
                } else {
                    mLeftFinger2.setImageResource(R.drawable.finger_l2_disabled);
                }
                mLeftFinger2.setVisibility(View.VISIBLE);
                break;
            case FingerLeftRing:
                if (fingerState == FingerState.SELECTED) {
                    mLeftFinger4.setImageResource(R.drawable.finger_l4);
                } else if (fingerState == FingerState.ENROLLED) {
                    mLeftFinger4.setImageResource(R.drawable.finger_l4_active);
                } else if (fingerState == FingerState.ENROLLED_AND_SELECTED) {
                    mLeftFinger4.setImageResource(R.drawable.finger_l4_selected);
                } else {
                    mLeftFinger4.setImageResource(R.drawable.finger_l4_disabled);
                }
                mLeftFinger4.setVisibility(View.VISIBLE);
                break;
            case FingerLeftSmall:
                if (fingerState == FingerState.SELECTED) {
                    mLeftFinger5.setImageResource(R.drawable.finger_l5);
                } else if (fingerState == FingerState.ENROLLED) {
                    mLeftFinger5.setImageResource(R.drawable.finger_l5_active);
                } else if (fingerState == FingerState.ENROLLED_AND_SELECTED) {
                    mLeftFinger5.setImageResource(R.drawable.finger_l5_selected);
                } else {
                    mLeftFinger5.setImageResource(R.drawable.finger_l5_disabled);
                }
                mLeftFinger5.setVisibility(View.VISIBLE);
                break;
            case FingerLeftThumb:
                if (fingerState == FingerState.SELECTED) {
                    mLeftFinger1.setImageResource(R.drawable.finger_l1);
                } else if (fingerState == FingerState.ENROLLED) {
                    mLeftFinger1.setImageResource(R.drawable.finger_l1_active);
                } else if (fingerState == FingerState.ENROLLED_AND_SELECTED) {
                    mLeftFinger1.setImageResource(R.drawable.finger_l1_selected);
                } else {
                    mLeftFinger1.setImageResource(R.drawable.finger_l1_disabled);
                }
                mLeftFinger1.setVisibility(View.VISIBLE);
                break;
            case FingerRightMiddle:
                if (fingerState == FingerState.SELECTED) {
                    mRightFinger3.setImageResource(R.drawable.finger_r3);
                } else if (fingerState == FingerState.ENROLLED) {
                    mRightFinger3.setImageResource(R.drawable.finger_r3_active);
                } else if (fingerState == FingerState.ENROLLED_AND_SELECTED) {
                    mRightFinger3.setImageResource(R.drawable.finger_r3_selected);
                } else {
                    mRightFinger3.setImageResource(R.drawable.finger_r3_disabled);
                }
                mRightFinger3.setVisibility(View.VISIBLE);

                break;
            case FingerRightPointer:
                if (fingerState == FingerState.SELECTED) {
                    mRightFinger2.setImageResource(R.drawable.finger_r2);
                } else if (fingerState == FingerState.ENROLLED) {
                    mRightFinger2.setImageResource(R.drawable.finger_r2_active);
                } else if (fingerState == FingerState.ENROLLED_AND_SELECTED) {
                    mRightFinger2.setImageResource(R.drawable.finger_r2_selected);
                } else {
                    mRightFinger2.setImageResource(R.drawable.finger_r2_disabled);
                }
                mRightFinger2.setVisibility(View.VISIBLE);
                break;
            case FingerRightRing:
                if (fingerState == FingerState.SELECTED) {
                    mRightFinger4.setImageResource(R.drawable.finger_r4);
                } else if (fingerState == FingerState.ENROLLED) {
                    mRightFinger4.setImageResource(R.drawable.finger_r4_active);
                } else if (fingerState == FingerState.ENROLLED_AND_SELECTED) {
                    mRightFinger4.setImageResource(R.drawable.finger_r4_selected);
                } else {
                    mRightFinger4.setImageResource(R.drawable.finger_r4_disabled);
                }
                mRightFinger4.setVisibility(View.VISIBLE);
                break;
            case FingerRightSmall:
                if (fingerState == FingerState.SELECTED) {
                    mRightFinger5.setImageResource(R.drawable.finger_r5);
                } else if (fingerState == FingerState.ENROLLED) {
                    mRightFinger5.setImageResource(R.drawable.finger_r5_active);
                } else if (fingerState == FingerState.ENROLLED_AND_SELECTED) {
                    mRightFinger5.setImageResource(R.drawable.finger_r5_selected);
                } else {
                    mRightFinger5.setImageResource(R.drawable.finger_r5_disabled);
                }
                mRightFinger5.setVisibility(View.VISIBLE);
                break;
            case FingerRightThumb:
                if (fingerState == FingerState.SELECTED) {
                    mRightFinger1.setImageResource(R.drawable.finger_r1);
                } else if (fingerState == FingerState.ENROLLED) {
                    mRightFinger1.setImageResource(R.drawable.finger_r1_active);
                } else if (fingerState == FingerState.ENROLLED_AND_SELECTED) {
                    mRightFinger1.setImageResource(R.drawable.finger_r1_selected);
                } else {
                    mRightFinger1.setImageResource(R.drawable.finger_r1_disabled);
                }
                mRightFinger1.setVisibility(View.VISIBLE);
                break;
            case RFID:
                if (fingerState == FingerState.SELECTED) {
                    mRfid.setImageResource(R.drawable.rfid);
                } else if (fingerState == FingerState.ENROLLED) {
                    mRfid.setImageResource(R.drawable.rfid_active);
                } else if (fingerState == FingerState.ENROLLED_AND_SELECTED) {
                    mRfid.setImageResource(R.drawable.rfid_selected);
                } else {
                    mRfid.setImageResource(R.drawable.rfid_disabled);
                }

                break;
            default:
                break;
        }
    }

    /**
     * All finger images are hidden here. showFingerPic shows again only those it draws. The RFID
     * image is not hidden when available, only reset, because showFingerPic never changes its
     * visibility.
     */
    private void resetAllFinger() {

        mLeftFinger1.setVisibility(View.GONE);
        mLeftFinger2.setVisibility(View.GONE);
        mLeftFinger3.setVisibility(View.GONE);
        mLeftFinger4.setVisibility(View.GONE);
        mLeftFinger5.setVisibility(View.GONE);

        mRightFinger1.setVisibility(View.GONE);
        mRightFinger2.setVisibility(View.GONE);
        mRightFinger3.setVisibility(View.GONE);
        mRightFinger4.setVisibility(View.GONE);
        mRightFinger5.setVisibility(View.GONE);
        // show rfid only when the device has a reader and this is no admin right
        if (isRfidAvailable() && !mIsAdminRight) {
            mRfid.setImageResource(R.drawable.rfid_enabled);
        } else {
            mRfid.setVisibility(View.GONE);
        }

    }

    /**
     * Reads the device record from the database on every call and treats an SQLException as having
     * no reader.
     */
    private boolean isRfidAvailable() {

        try {
            return DatabaseManager.getInstance().getDevice().hasRFID();
        } catch (SQLException e) {
        }

        return false;
    }

    /**
     * Keeps a reference to the list it is given and removes from it the first relay with id 14.
     * The break ends the loop right after the removal, so the for-each loop never continues over a
     * list it has changed.
     */
    private void updateRelayList(List<Relay> relays) {
        mRelayList = relays;

        // the admin relay (id 14) is not selectable
        for (Relay relay : mRelayList) {
            if (relay.getId() == 14) {
                mRelayList.remove(relay);
                break;
            }
        }
    }

    /**
     * The list is kept by reference, and positions in it must match mUserStrings.
     */
    private void updateUserList(List<User> users) {
        mUserList = users;
    }

    private void updateAccessRights() {

        // Everything is rebuilt in dependency order: hide images, rebuild the spinner and free
        // lists, drop enrolled slots, classify used and disabled slots, then pick a slot.
        // mIsUserSelected is set last, so the finger listener reacts only after this pass.
        if (mUsedAccessList != null) {
            resetAllFinger();
            resetFingerList();
            resetFreeFingerList();
            updateFreeFingerList();
            updateUsedFinger();
            selectFirstFreeFinger();
            mIsUserSelected = true;
        }
    }

    private void selectFirstFreeFinger() {
        // The current choice is kept unless it is null or disabled. The fallback is the first free
        // slot, then the first used one, then null. For example, with no free slots and a used
        // list of [FingerLeftThumb], the left thumb is chosen.
        if (mChosenFinger == null || mDisabledFingerList.contains(mChosenFinger)) {
            if (mFreeFingerList.isEmpty()) {
                if (mUsedFingerList.isEmpty()) {
                    mChosenFinger = null;
                } else {
                    mChosenFinger = mUsedFingerList.get(0);
                }
            } else {
                mChosenFinger = mFreeFingerList.get(0);
            }
        }
        getActiveFingerAndHand(mChosenFinger);
        if (mChosenFinger != null) {
            // The spinner position is looked up in mFingerList, and setSelection fires the finger
            // listener, which updates mIsFingerOverwritten.
            for (int i = 0; i < mFingerList.size(); i++) {
                if (mFingerList.get(i) == mChosenFinger) {
                    mSpinnerFinger.setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * Removes every slot that has a right on any relay, and also every null-named entry. For
     * example, rights on the thumb at relay A and the pointer at relay B remove both, whatever
     * relay is chosen. updateUsedFinger may add RFID back.
     */
    private void updateFreeFingerList() {
        if (mUsedAccessList != null) {
            for (Access access : mUsedAccessList) {
                mFreeFingerList.remove(access.getFingerId());
            }
            for (FingerEnum finger : mFingerList) {
                if (finger.toString() == null)
                    mFreeFingerList.remove(finger);
            }
        }
    }

    private void updateUsedFinger() {
        // All three inputs are required, so a new user (no rights) or a missing relay leaves the
        // lists and images unchanged.
        if (mUsedAccessList != null && mFreeFingerList != null && mChosenRelay != null) {
            mUsedFingerList.clear();
            mDisabledFingerList.clear();
            // write all finger in both lists
            for (int i = 0; i < FingerEnum.values().length; i++) {
                // Both lists start with every slot, and the loops below subtract from them.
                mUsedFingerList.add(FingerEnum.values()[i]);
                mDisabledFingerList.add(FingerEnum.values()[i]);

            }
            // remove finger not available on device
            for (FingerEnum finger : mFingerList) {
                if (finger.toString() == null)
                    mUsedFingerList.remove(finger);
            }
            // remove rfid when not available
            if (mIsAdminRight || !isRfidAvailable()) {
                mUsedFingerList.remove(FingerEnum.RFID);
                mDisabledFingerList.remove(FingerEnum.RFID);
            }
            // The result is that a finger with a right only on the chosen relay stays used, one
            // with a right only on other relays stays disabled, and one with rights on both ends
            // up in neither list.
            for (Access access : mUsedAccessList) {
                // access on another relay: remove non-Rfid finger from used list
                if (access.getRelay().getId() != mChosenRelay.getId()) {
                    if (access.getFingerId() != FingerEnum.RFID) {
                        mUsedFingerList.remove(access.getFingerId());
                    }

                } else {
                    // access on chosen relay: finger is not disabled
                    mDisabledFingerList.remove(access.getFingerId());
                }
            }
            // remove Rfid from disabled list and add to free list:
            if (mDisabledFingerList.contains(FingerEnum.RFID)) {
                mDisabledFingerList.remove(FingerEnum.RFID);
                if (!mFreeFingerList.contains(FingerEnum.RFID)) {
                    mFreeFingerList.add(FingerEnum.RFID);

                }
            }

            // remove from used and disabled list all free finger
            for (int i = 0; i < mFreeFingerList.size(); i++) {
                for (int j = 0; j < mUsedFingerList.size(); j++) {
                    if (mUsedFingerList.get(j) == mFreeFingerList.get(i)) {
                        mUsedFingerList.remove(j);
                    }
                }
                for (int j = 0; j < mDisabledFingerList.size(); j++) {
                    if (mDisabledFingerList.get(j) == mFreeFingerList.get(i)) {
                        mDisabledFingerList.remove(j);
                    }
                }
            }

            // loop used list and set image view finger to used (selectable)
            for (FingerEnum usedFinger : mUsedFingerList) {
                // Disabled slots are drawn after used ones, so a slot that is in both lists shows
                // the disabled image.
                showFingerPic(usedFinger, FingerState.ENROLLED);
            }
            // loop disabled list and set image view finger to disabled
            for (FingerEnum disabledFinger : mDisabledFingerList) {
                showFingerPic(disabledFinger, FingerState.DISABLED);
            }

        }

    }
}
