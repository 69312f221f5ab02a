/*
 * Drives the relay and user administration screens against a scanner installed by ScannerStandIn,
 * over the app's real Bluetooth service, with Robolectric's main looper paused. Each setUp clears
 * the service singletons, installs a scanner with a fixed serial, MAC address and coupling code,
 * and stores that device in BundleSettings before HWServiceManager is created. Each screen is
 * built from the intent its predecessor started for a result, and its result is handed back with
 * receiveResult. Work runs on other threads and posted tasks, so the tests wait through await,
 * which idles the main looper until a condition holds. Outcomes are then checked both in the views
 * and in the scanner's own state.
 */
package at.ekey.oem.gui.screens.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import at.ekey.oem.R;
import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.data.BtDevice;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.data.Relay;
import at.ekey.oem.data.User;
import at.ekey.oem.data.enums.FingerEnum;
import at.ekey.oem.database.DatabaseManager;
import at.ekey.oem.gui.screens.AccessRightDetailActivity_;
import at.ekey.oem.gui.screens.HomeViewPagerActivity_;
import at.ekey.oem.gui.screens.MainTabActivity_;
import at.ekey.oem.gui.screens.RegistrationActivity_;
import at.ekey.oem.gui.screens.RelayDetailActivity_;
import at.ekey.oem.gui.screens.UserDetailsActivity_;
import at.ekey.oem.hwservice.bluetooth.BluetoothManager;
import at.ekey.oem.hwservice.handler.ResultDeviceHandler;
import at.ekey.oem.hwservice.handler.ResultListRelayHandler;
import at.ekey.oem.hwservice.service.HWService;
import at.ekey.oem.hwservice.service.HWServiceImpl_;
import at.ekey.oem.hwservice.service.HWServiceManager;
import standin.ScannerStandIn;

/**
 * Access rights against the scanner stand-in: a relay's rights listed from the device and a new one
 * added for the relay with a finger scan; users from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RelayRightsScannerTest {

    /**
     * Replaced in each setUp and uninstalled in tearDown; the tests seed and read its state()
     * directly.
     */
    private ScannerStandIn scanner;

    @Before
    public void setUp() throws Exception {
        // Clears the singletons of the database, the Bluetooth manager and the hardware service,
        // so each test builds fresh ones for its own application; HWServiceImpl_ keeps its
        // instance in a field named instance_, the other two in instance.
        for (Class<?> c : new Class<?>[]{DatabaseManager.class, BluetoothManager.class, HWServiceImpl_.class}) {
            Field f = c.getDeclaredField(c == HWServiceImpl_.class ? "instance_" : "instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        EkeyApplication app = EkeyApplication.getApp();
        // Grants every permission the app's manifest requests, so the app's permission checks pass
        // without prompting.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        scanner = ScannerStandIn.install("80012345678901", "00:80:25:12:34:56", "123456", true);
        BundleSettings.setSerialnumber(scanner.serial());
        BundleSettings.setDeviceMac(scanner.mac());
        BundleSettings.setSecureDeviceCode("123456");
        // With demo mode off, the service created next talks to the scanner over Bluetooth; it is
        // created last, once the device settings above are in place.
        EkeyApplication.getApp().setDemoMode(false);
        HWServiceManager.createInstance();
    }

    @After
    public void tearDown() {
        // Stops the heartbeat timer before the scanner is removed, so the timer does not outlive
        // the test.
        BluetoothManager.getInstance().stopHeartBeat();
        scanner.uninstall();
    }

    @Test
    public void relayDetailsListItsRightsAndAddOne() throws Exception {
        // Anna gets the left thumb on relay 0 directly on the scanner, which is the one right the
        // relay screen should list.
        int anna = scanner.state().addUser("Anna");
        scanner.state().addAccessRight(anna, FingerEnum.FingerLeftThumb.getFingerId(), 0);
        // Logged in as the coupling-code screen does; the relays then come into the database.
        final List<Relay> loaded = new ArrayList<>();
        // getRelays is called only inside the login callback, after the device has accepted the
        // coupling code; its handler fills loaded, which await polls.
        HWServiceManager.getInstance().loginSecCode(scanner.serial(), "123456", new ResultDeviceHandler() {
            @Override
            protected void onResult(BtDevice device) {
                HWServiceManager.getInstance().getRelays(new ResultListRelayHandler() {
                    @Override
                    protected void onResult(List<Relay> relays) {
                        loaded.addAll(relays);
                    }
                }, HWService.ServiceRqMode.Bluetooth);
            }
        });
        await(() -> !loaded.isEmpty());

        // Relay 0 is read back from the database that getRelays filled, then handed to the detail
        // screen through its intent builder.
        RelayDetailActivity_ relay = Robolectric.buildActivity(RelayDetailActivity_.class,
                RelayDetailActivity_.intent(EkeyApplication.getApp()).mRelay(DatabaseManager.getInstance().getRelaysDao().queryForId(0)).get()).setup().get();
        ListView rights = relay.findViewById(R.id.activity_relay_detail_accesslist);
        // Anna's thumb is the only right on relay 0, so the list holds one row once the screen has
        // asked the scanner.
        await(() -> rights.getAdapter().getCount() == 1);

        relay.findViewById(R.id.activity_relay_detail_btn_newaccess).performClick();
        // The screen starts the access-right editor for a result; the test builds that activity
        // itself from the captured intent and later returns its result with receiveResult.
        ShadowActivity.IntentForResult started = shadowOf(relay).getNextStartedActivityForResult();
        AccessRightDetailActivity_ right = Robolectric.buildActivity(AccessRightDetailActivity_.class, started.intent).setup().get();
        Spinner relays = right.findViewById(R.id.activity_userdetail_rightdetail_spinner_relay);
        Spinner fingers = right.findViewById(R.id.activity_userdetail_rightdetail_spinner_finger);
        // Anna is picked, and her first free finger: the left small one (the thumb is taken).
        await(() -> FingerEnum.FingerLeftSmall.equals(fingers.getSelectedItem()));
        // An editor opened from a relay keeps that relay fixed, so its spinner is disabled.
        assertFalse(relays.isEnabled());

        // A full scanner: the scan dialog closes and says that no more rights fit.
        scanner.state().setMemory(99, 1);
        right.findViewById(R.id.activity_useradministration_rightdetail_btn_scanfinger).performClick();
        // The OK of the confirmation dialog starts the scan; the dialog shown after it is kept as
        // video, so the test can see it being replaced.
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_dialogbuttons_ok).performClick();
        Dialog video = ShadowDialog.getLatestDialog();
        // Waits for a newer dialog, which here is the error caused by the full scanner.
        await(() -> ShadowDialog.getLatestDialog() != video);
        assertEquals(right.getString(R.string.dialog_textonly_message_maxrightsreached), ((TextView)
                ShadowDialog.getLatestDialog().findViewById(R.id.dialog_textonly_tvMessage)).getText().toString());
        // The scan dialog has been closed, not merely covered by the error.
        assertFalse(video.isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // Gives the scanner room again, so that the second scan can store the right.
        scanner.state().setMemory(99, 200);

        right.findViewById(R.id.activity_useradministration_rightdetail_btn_scanfinger).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_dialogbuttons_ok).performClick();
        // RESULT_OK is set once the scanner has stored the right; the OK of the success dialog
        // then finishes the editor.
        await(() -> shadowOf(right).getResultCode() == Activity.RESULT_OK);
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_dialogbuttons_ok).performClick();
        assertTrue(right.isFinishing());

        // Delivers the editor's result to the relay screen as Android would, and the screen
        // reloads its list: Anna's thumb plus the new left small finger.
        shadowOf(relay).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(right).getResultIntent());
        await(() -> rights.getAdapter().getCount() == 2);
        // the rows, one a recycled cell, hold their cell once
        await(() -> rights.getChildCount() == 2);
        // Each row must have exactly one child; a recycled row that added its cell again would
        // have two.
        for (int i = 0; i < 2; i++) {
            assertEquals(1, ((ViewGroup) rights.getChildAt(i)).getChildCount());
        }
        boolean onDevice = false;
        // The scanner's rights are [user id, finger id, relay id] triples; the new one must be
        // Anna, left small finger, relay 0.
        for (int[] r : scanner.state().accessRights()) {
            onDevice |= Arrays.equals(new int[]{anna, FingerEnum.FingerLeftSmall.getFingerId(), 0}, r);
        }
        assertTrue(onDevice);
    }

    @Test
    public void newUserFromTheStartIsScannedSavedInactiveThenARightAndAUserDeleted() {
        // Bert has two rights on different relays, so after one of them is deleted he still has a
        // right.
        int bert = scanner.state().addUser("Bert");
        scanner.state().addAccessRight(bert, FingerEnum.FingerRightThumb.getFingerId(), 0);
        scanner.state().addAccessRight(bert, FingerEnum.FingerRightPointer.getFingerId(), 1);
        // Goes through registration and the main screen, which loads the relays, to the
        // administration pager.
        HomeViewPagerActivity_ home = administration();
        ListView users = home.findViewById(R.id.fragment_user_list);
        // The users page shows only Bert, as read from the scanner.
        await(() -> users.getAdapter().getCount() == 1 && "Bert".equals(((User) users.getAdapter().getItem(0)).getName()));

        // New user Anna: the left thumb on the hand picture, relay 1, scanned onto the scanner.
        home.findViewById(R.id.fragment_user_btn_newuser).performClick();
        ShadowActivity.IntentForResult newUser = shadowOf(home).getNextStartedActivityForResult();
        UserDetailsActivity_ details = Robolectric.buildActivity(UserDetailsActivity_.class, newUser.intent).setup().get();
        scanAnnasLeftThumb(details);
        int anna = bert + 1; // the scanner gives the lowest free id
        assertEquals("Anna", scanner.state().users().get(anna));
        // The right landed on relay 1, the spinner position chosen in scanAnnasLeftThumb.
        assertTrue(hasRight(anna, FingerEnum.FingerLeftThumb, 1));

        // Inactive and saved: on the scanner and, reloaded, on the users page.
        details.findViewById(R.id.activity_user_details_switch_active).performClick();
        details.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_finish_only).performClick();
        await(details::isFinishing);
        assertFalse(scanner.state().isUserActive(anna));
        // The users page reloads only when it gets this result, after which it lists both Anna and
        // Bert.
        shadowOf(home).receiveResult(newUser.intent, Activity.RESULT_OK, null);
        await(() -> users.getAdapter().getCount() == 2);

        // Bert loses one of his two rights, then he is deleted.
        users.performItemClick(null, 1, 1);
        Intent edit = shadowOf(home).getNextStartedActivityForResult().intent;
        UserDetailsActivity_ bertDetails = Robolectric.buildActivity(UserDetailsActivity_.class, edit).setup().get();
        ListView bertRights = bertDetails.findViewById(R.id.activity_user_details_accesslist);
        await(() -> bertRights.getAdapter().getCount() == 2);
        // getView with a null convertView builds a fresh row for item 1, the pointer on relay 1,
        // so its delete button can be clicked without scrolling the list.
        bertRights.getAdapter().getView(1, null, bertRights).findViewById(R.id.cell_common_access_delete).performClick();
        // Confirms the delete question; the scanner drops that right and the list reloads to one
        // row.
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_dialogbuttons_ok).performClick();
        await(() -> bertRights.getAdapter().getCount() == 1);
        assertFalse(hasRight(bert, FingerEnum.FingerRightPointer, 1));
        assertTrue(hasRight(bert, FingerEnum.FingerRightThumb, 0));
        // Deleting Bert, again after a confirmation, leaves only Anna on the scanner.
        bertDetails.findViewById(R.id.activity_user_details_btn_deleteuser).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_dialogbuttons_ok).performClick();
        await(bertDetails::isFinishing);
        assertEquals(Collections.singleton(anna), scanner.state().users().keySet());
    }

    @Test
    public void backLeavesSavedAndEmptyNewUsersButAsksBeforeDroppingANewUserWithARight() {
        // the host's part of the manifest's enableOnBackInvokedCallback, which Robolectric does not read
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        // Bert exists so that an editor can be opened for a saved user.
        int bert = scanner.state().addUser("Bert");
        // Called for its effects only: the login and the loaded relays that the editor's spinners
        // need.
        administration();
        Intent newUser = UserDetailsActivity_.intent(EkeyApplication.getApp()).get();
        // First a new user with no name and no right, then the saved Bert; Back closes both
        // screens at once.
        for (Intent leaves : new Intent[]{newUser,
                UserDetailsActivity_.intent(EkeyApplication.getApp()).mUser(new User(bert, "Bert")).get()}) {
            // windowFocusChanged(true) gives the window focus before pressBack sends keys into it.
            UserDetailsActivity_ details = Robolectric.buildActivity(UserDetailsActivity_.class, leaves).setup().windowFocusChanged(true).get();
            pressBack(details);
            assertTrue(details.isFinishing());
        }

        // The same new-user intent again, this time filled with Anna and a scanned right, which
        // already puts her on the scanner as the second user.
        UserDetailsActivity_ details = Robolectric.buildActivity(UserDetailsActivity_.class, newUser).setup().windowFocusChanged(true).get();
        scanAnnasLeftThumb(details);
        assertEquals(2, scanner.state().users().size());
        pressBack(details);
        // With a right already on the scanner, Back does not close the screen but asks first.
        assertFalse(details.isFinishing());
        assertEquals(details.getString(R.string.warning_notsaving), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.dialog_textonly_tvMessage)).getText().toString());
        // Confirming drops the new user: the screen closes and only Bert is left on the scanner.
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_dialogbuttons_ok).performClick();
        await(details::isFinishing);
        assertEquals(Collections.singleton(bert), scanner.state().users().keySet());
    }

    /** A returning user: registration -> main screen, whose login loads the relays -> administration. */
    private static HomeViewPagerActivity_ administration() {
        // With the device already stored, the registration screen goes straight on to the main
        // screen.
        RegistrationActivity_ reg = Robolectric.buildActivity(RegistrationActivity_.class).setup().get();
        await(() -> shadowOf(reg).peekNextStartedActivity() != null);
        Intent started = shadowOf(reg).getNextStartedActivity();
        assertEquals(MainTabActivity_.class.getName(), started.getComponent().getClassName());
        MainTabActivity_ main = Robolectric.buildActivity(MainTabActivity_.class, started).setup().get();
        GridView grid = main.findViewById(R.id.fragment_openrelay_gridview);
        // The open-relay grid lists the scanner's four relays once the login has loaded them.
        await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
        // The administration item starts the pager for a result, and the pager is built from that
        // intent.
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_main_tab_administration));
        return Robolectric.buildActivity(HomeViewPagerActivity_.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    }

    /** The system Back key, as the window's input stages take it. */
    private static void pressBack(Activity activity) {
        // Sends the key through ViewRootImpl rather than calling onBackPressed, so it passes the
        // input stages where back-invoked callbacks are handled.
        ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Runs the tasks the key posted before the caller checks isFinishing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new user Anna gets the left thumb on relay 1, tapped on the hand picture and scanned. */
    private static void scanAnnasLeftThumb(UserDetailsActivity_ details) {
        ((EditText) details.findViewById(R.id.activity_user_details_txt_name)).setText("Anna");
        details.findViewById(R.id.activity_user_details_btn_newaccess).performClick();
        ShadowActivity.IntentForResult newRight = shadowOf(details).getNextStartedActivityForResult();
        AccessRightDetailActivity_ right = Robolectric.buildActivity(AccessRightDetailActivity_.class, newRight.intent).setup().get();
        Spinner relays = right.findViewById(R.id.activity_userdetail_rightdetail_spinner_relay);
        // The relay spinner fills asynchronously; four entries mean the relays have arrived.
        await(() -> relays.getCount() == 4);
        // Taps the hand picture at the given point to pick the finger.
        AdministrationTest.tapArea(right.findViewById(R.id.mImageMap), 132, 121);
        // Position 1 is the relay that the callers check the new right against.
        relays.setSelection(1);
        right.findViewById(R.id.activity_useradministration_rightdetail_btn_scanfinger).performClick();
        // The OK of the confirmation dialog starts the scan on the scanner.
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_dialogbuttons_ok).performClick();
        await(() -> shadowOf(right).getResultCode() == Activity.RESULT_OK);
        // Hands the editor's result back so that the user screen lists the new right.
        shadowOf(details).receiveResult(newRight.intent, Activity.RESULT_OK, shadowOf(right).getResultIntent());
        ListView rights = details.findViewById(R.id.activity_user_details_accesslist);
        await(() -> rights.getAdapter().getCount() == 1);
    }

    /**
     * Searches all rights on the scanner for the exact [user, finger, relay] triple.
     */
    private boolean hasRight(int userId, FingerEnum finger, int relayId) {
        for (int[] r : scanner.state().accessRights()) {
            if (Arrays.equals(new int[]{userId, finger.getFingerId(), relayId}, r)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Polls done on the test thread. Between checks it runs all due main-looper tasks and sleeps
     * 10 ms so the Bluetooth threads can answer, and it fails the test after 20 s.
     */
    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached");
            }
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
        }
    }
}
