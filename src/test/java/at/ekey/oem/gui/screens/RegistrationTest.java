/*
 * Walks the first-start and later-start flows with Robolectric: pairing, coupling-code entry, demo
 * mode and the main relay grid. Most tests install a ScannerStandIn, build RegistrationActivity_
 * and move from screen to screen. Each step takes the next started intent from the shadow activity
 * and builds the target activity from it. Results of child screens are handed back by hand with
 * receiveResult. Background work is waited on with await, which idles the main looper until a
 * condition holds or ten seconds of wall time pass. setUp must run before every activity is built,
 * and tearDown uninstalls any scanner a test installed.
 */
package at.ekey.oem.gui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import at.ekey.oem.R;
import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.data.enums.BrightnessEnum;
import at.ekey.oem.database.DatabaseManager;
import at.ekey.oem.hwservice.bluetooth.BluetoothManager;
import at.ekey.oem.hwservice.service.HWServiceImpl_;
import at.ekey.oem.hwservice.service.HWServiceManager;
import standin.ScannerStandIn;

/**
 * Registration, demo mode and the main screen's relay grid, against the scanner stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Set by the tests that need a scanner and uninstalled in tearDown; the demo-mode test leaves
     * it null.
     */
    private ScannerStandIn scanner;

    @Before
    public void setUp() throws Exception {
        // singletons bound to an earlier test's application
        clear(DatabaseManager.class, "instance");
        clear(BluetoothManager.class, "instance");
        clear(HWServiceImpl_.class, "instance_");
        clear(HWServiceManager.class, "service");
        // Grants scan, connect and location permissions up front, so the search and pairing code
        // finds them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        // The demo-mode test never installs a scanner, so there is nothing to uninstall.
        if (scanner != null) {
            scanner.uninstall();
        }
    }

    @Test
    public void pairsRejectsWrongCodeAndLogsInToRelayGrid() {
        scanner = ScannerStandIn.install();
        RegistrationActivity_ reg = Robolectric.buildActivity(RegistrationActivity_.class).setup().get();
        SecCodeActivity_ sec = codeScreen(reg);
        // A wrong code first; the same code screen is then reused for the second attempt below.
        enterCode(sec, "654321");
        await(() -> dialogSays(sec.getString(R.string.dialog_textonly_message_invalidcode)));

        // The correct code; loggedIn hands the code screen's result back and waits for
        // registration to finish.
        enterCode(sec, "123456");
        loggedIn(reg, sec);
        // Logging in leaves the scanner's serial in BundleSettings, which later starts read to
        // skip pairing.
        assertEquals(scanner.serial(), BundleSettings.getSerialnumber());

        GridView grid = startMain(reg).findViewById(R.id.fragment_openrelay_gridview);
        // The grid is filled asynchronously from the scanner, so the four cells are polled for.
        await(() -> grid.getAdapter().getCount() == 4);
    }

    @Test
    public void codeOfFourDigitsIsReplacedByNewCouplingCodeUsedOnNextStart() throws Exception {
        // Installed with a four-digit coupling code, which the app does not keep: entering it
        // leads to the replace-code dialog.
        scanner = ScannerStandIn.install("80012345678901", "00:80:25:12:34:56", "1234", false);
        RegistrationActivity_ reg = Robolectric.buildActivity(RegistrationActivity_.class).setup().get();
        SecCodeActivity_ sec = codeScreen(reg);
        enterCode(sec, "1234");
        // The dialog counts as open only once it contains the second secure field, where the new
        // code is typed.
        await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.widget_securedialog_securetv3) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.widget_securedialog_securetv3)
                .findViewById(R.id.widget_securetextfield_editPin1)).setText("567890");
        // OK is enabled only once the new code has been filled in.
        assertTrue(dialog.findViewById(R.id.layout_dialogbuttons_ok).isEnabled());
        dialog.findViewById(R.id.layout_dialogbuttons_ok).performClick();
        loggedIn(reg, sec);
        // After OK the scanner holds the new six-digit code, not the four-digit one.
        assertEquals("567890", scanner.state().couplingCode());
        startMain(reg);

        // Simulates a fresh start: the connection drops and setUp resets the singletons, but the
        // scanner stays installed with the new code and BundleSettings keeps serial and code.
        scanner.dropConnection();
        setUp();
        RegistrationActivity_ again = Robolectric.buildActivity(RegistrationActivity_.class).setup().get();
        // With stored settings, registration finishes by itself and starts the main screen, which
        // shows the replaced code is used.
        await(again::isFinishing);
        startMain(again);
    }

    @Test
    public void thirdWrongCodeInARowShowsBlockedDialog() {
        scanner = ScannerStandIn.install();
        SecCodeActivity_ sec = codeScreen(Robolectric.buildActivity(RegistrationActivity_.class).setup().get());
        // Each of the first two wrong codes shows the invalid-code dialog. That dialog is
        // dismissed so dialogSays does not match the stale one on the next pass.
        for (String code : new String[] {"111111", "222222"}) {
            enterCode(sec, code);
            await(() -> dialogSays(sec.getString(R.string.dialog_textonly_message_invalidcode)));
            ShadowDialog.getLatestDialog().dismiss();
        }
        // The third wrong code in a row brings a different message instead of the invalid-code
        // one.
        enterCode(sec, "333333");
        await(() -> dialogSays(sec.getString(R.string.dialog_textonly_message_codeoftenwrong)));
        // Being blocked keeps the code screen open instead of finishing it with a result.
        assertFalse(sec.isFinishing());
    }

    /** First start: the device search pairs the scanner, then Login opens the coupling-code screen. */
    private SecCodeActivity_ codeScreen(RegistrationActivity_ reg) {
        // Tapping the serial field starts the device search for a result. Its intent is kept below
        // so the result can be returned with it.
        reg.findViewById(R.id.activity_registration_edittext).performClick();
        Intent search = shadowOf(reg).getNextStartedActivityForResult().intent;
        ActivityController<DiscoverDevicesActivity_> searchScreen = Robolectric.buildActivity(DiscoverDevicesActivity_.class, search).setup();
        DiscoverDevicesActivity_ discover = searchScreen.get();
        final ListView devices = discover.findViewById(R.id.discovered_device_list);
        // The search is expected to find exactly one device, the installed scanner.
        await(() -> devices.getAdapter().getCount() == 1);
        // The system's pairing prompt covers the screen while the scanner bonds.
        AtomicBoolean bonded = new AtomicBoolean();
        // Registered on the registration activity, so bond-state broadcasts reach it while the
        // search screen is paused.
        reg.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any state other than bonded, or a missing extra (default 0), leaves the flag
                // false.
                bonded.set(intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0) == BluetoothDevice.BOND_BONDED);
            }
        }, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        shadowOf(devices).performItemClick(0);
        // Pausing reproduces the pairing prompt covering the search screen. Resuming after the
        // bond lets the search screen finish with its result.
        searchScreen.pause();
        await(bonded::get);
        searchScreen.resume();
        await(discover::isFinishing);
        // Returns the search result by hand; the serial field then shows the paired scanner's
        // serial.
        shadowOf(reg).receiveResult(search, shadowOf(discover).getResultCode(), shadowOf(discover).getResultIntent());
        assertEquals(scanner.serial(), text(reg.findViewById(R.id.activity_registration_edittext)));

        reg.findViewById(R.id.activity_registration_btnlogin).performClick();
        ShadowActivity.IntentForResult code = shadowOf(reg).getNextStartedActivityForResult();
        // Login starts the coupling-code screen for a result, with the serial carried as the
        // intent's data.
        assertEquals(scanner.serial(), code.intent.getData().toString());
        return Robolectric.buildActivity(SecCodeActivity_.class, code.intent).setup().get();
    }

    private static void enterCode(SecCodeActivity_ sec, String code) {
        ((EditText) sec.findViewById(R.id.widget_securetextfield_editPin1)).setText(code);
        // Next must be enabled by the entered code; a code that leaves it disabled fails here
        // rather than silently doing nothing.
        assertTrue(sec.findViewById(R.id.activity_sec_code_btnnext).isEnabled());
        sec.findViewById(R.id.activity_sec_code_btnnext).performClick();
    }

    /** The coupling-code screen finishes with its result, and registration logs in and leaves. */
    private static void loggedIn(RegistrationActivity_ reg, SecCodeActivity_ sec) {
        await(sec::isFinishing);
        shadowOf(reg).receiveResult(sec.getIntent(), shadowOf(sec).getResultCode(), shadowOf(sec).getResultIntent());
        await(reg::isFinishing);
    }

    @Test
    public void secondStartGoesToMainWhereSliderOpensRelayAndTapOpensDetails() {
        scanner = ScannerStandIn.install("80012345678901", "00:80:25:12:34:56", "123456", true);
        // Serial, MAC and code stored beforehand make registration skip pairing and start the next
        // screen on its own.
        BundleSettings.setSerialnumber(scanner.serial());
        BundleSettings.setDeviceMac(scanner.mac());
        BundleSettings.setSecureDeviceCode("123456");
        RegistrationActivity_ reg = Robolectric.buildActivity(RegistrationActivity_.class).setup().get();
        await(() -> shadowOf(reg).peekNextStartedActivity() != null);
        assertTrue(reg.isFinishing());

        MainTabActivity_ main = startMain(reg);
        GridView grid = main.findViewById(R.id.fragment_openrelay_gridview);
        await(() -> grid.getAdapter().getCount() == 4);
        View cell = grid.getAdapter().getView(0, null, grid);
        ((SeekBar) cell.findViewById(R.id.cell_grid_openrelay_lockseekleft)).setProgress(100);
        await(() -> scanner.state().relayOpenings(0) == 1);
        // The slider hides right after opening and comes back only after the main looper advances
        // three seconds.
        assertEquals(View.INVISIBLE, slider(grid).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, slider(grid).getVisibility());

        // A plain tap on the cell opens the relay details instead of the relay.
        cell.performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(RelayDetailActivity_.class.getName(), details.getComponent().getClassName());

        // Another phone changed the coupling code: opening is refused with the invalid-code dialog alone.
        scanner.state().setCouplingCode("654321");
        // Clears earlier toasts, so the count below covers only this refused opening.
        ShadowToast.reset();
        ((SeekBar) grid.getAdapter().getView(0, null, grid).findViewById(R.id.cell_grid_openrelay_lockseekleft)).setProgress(100);
        await(() -> dialogSays(main.getString(R.string.dialog_textonly_message_invalidcode)));
        // Drains pending work, so any toast posted after the dialog would be counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void demoModeShowsDummyRelaysWithoutScanner() {
        RegistrationActivity_ reg = Robolectric.buildActivity(RegistrationActivity_.class).setup().get();
        // Demo mode is a flag on the application and needs no scanner.
        reg.findViewById(R.id.activity_registration_btndemo).performClick();
        assertTrue(EkeyApplication.getApp().isDemoMode());

        MainTabActivity_ main = startMain(reg);
        GridView grid = main.findViewById(R.id.fragment_openrelay_gridview);
        await(() -> grid.getAdapter().getCount() == 4); // the admin relay 14 is not shown
        View cell = grid.getAdapter().getView(0, null, grid);
        // The first cell shows the first dummy relay's name from resources.
        assertEquals(reg.getString(R.string.dummy_relay_1), text(cell.findViewById(R.id.cell_grid_openrelay_name)));
        ((SeekBar) cell.findViewById(R.id.cell_grid_openrelay_lockseekleft)).setProgress(100);
        assertEquals(View.INVISIBLE, slider(grid).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, slider(grid).getVisibility());

        // The scanner page answers from the demo device: LED bar usable, Bluetooth switch shown.
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_main_tab_administration));
        HomeViewPagerActivity_ home = Robolectric.buildActivity(HomeViewPagerActivity_.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        // Index 2 is the scanner page; the list below exists only once the pager has created that
        // page.
        home.mPager.setCurrentItem(2);
        await(() -> home.findViewById(R.id.fragment_fscanner_list) != null);
        ListView rows = home.findViewById(R.id.fragment_fscanner_list);
        rows.setSelection(rows.getAdapter().getCount() - 1); // scrolled down to the LED bar
        // row searches only laid-out children, so the LED row is waited for after scrolling.
        await(() -> row(rows, home.getString(R.string.fingerscanner_led_title)) != null);
        SeekBar led = row(rows, home.getString(R.string.fingerscanner_led_title)).findViewById(R.id.cell_fragment_fscanner_led_dimmer);
        // The bar is enabled once the demo device has answered. Its progress is the ordinal of the
        // brightness value, dimmed at first.
        await(led::isEnabled);
        assertEquals(BrightnessEnum.BrightnessDimmed.ordinal(), led.getProgress());
        led.setProgress(BrightnessEnum.BrightnessOn.ordinal());
        Switch invisible = row(rows, home.getString(R.string.fingerscanner_bluetooth_settings_title)).findViewById(R.id.widget_switch);
        assertEquals(View.VISIBLE, invisible.getVisibility());
        assertTrue(invisible.isEnabled());
        assertFalse(invisible.isChecked()); // the demo device keeps Bluetooth always on
        // Switching it on needs no confirmation: afterwards it is checked and no dialog was ever
        // shown.
        invisible.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(invisible.isChecked());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    private static MainTabActivity_ startMain(RegistrationActivity_ reg) {
        // Each call consumes one started intent in order, so the search and coupling-code intents
        // are skipped until the main screen's.
        Intent main = shadowOf(reg).getNextStartedActivity();
        // passes the device search and the coupling-code screen started before (null: never started)
        while (!main.getComponent().getClassName().equals(MainTabActivity_.class.getName())) {
            main = shadowOf(reg).getNextStartedActivity();
        }
        MainTabActivity_ activity = Robolectric.buildActivity(MainTabActivity_.class, main).setup().get();
        // Runs the main screen's posted startup work before callers read its views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The scanner page's row with this title, while the list shows it. */
    private static View row(ListView rows, String title) {
        // Looks only at the list's current child views, not at adapter positions, so callers
        // scroll and await first.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (title.equals(text(rows.getChildAt(i).findViewById(R.id.cell_fragment_fscanner_titel)))) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    private static View slider(GridView grid) {
        // Builds a fresh view for position 0, so its visibility follows the adapter's current
        // state rather than an older view's.
        return grid.getAdapter().getView(0, null, grid).findViewById(R.id.cell_grid_openrelay_lockseekleft);
    }

    public static String text(View view) {
        // Fails with ClassCastException when the view is not a TextView.
        return ((TextView) view).getText().toString();
    }

    public static boolean dialogSays(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // False while no dialog exists or the latest one is dismissed, so it can be polled by
        // await.
        return dialog != null && dialog.isShowing()
                && message.equals(text(dialog.findViewById(R.id.dialog_textonly_tvMessage)));
    }

    public static void await(BooleanSupplier done) {
        // Ten-second wall-clock deadline. The loop idles the main looper every 10 ms so posted
        // callbacks and results from background threads get handled.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // Checks once more after the loop, so a condition first met at the deadline still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    public static void clear(Class<?> owner, String name) throws Exception {
        // Resets a static field through reflection; a wrong name throws NoSuchFieldException and
        // fails setUp.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
