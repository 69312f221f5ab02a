/*
 * Checks the scanner settings page of the home pager, and the firmware update it drives, against a
 * ScannerStandIn scanner and a FirmwareServer that offers one controller image. setUp clears the
 * service singletons, points WebService's base URL at the server, and goes through registration
 * and the main screen, whose login stores the firmware settings. It then opens the pager on page 2
 * and waits for the list there. Rows are looked up by FScannerInfoItemType through the list
 * adapter, whose items are the row views themselves. This await runs the main looper one task at a
 * time and simply returns at its time limit, leaving any failure to the assertions that follow.
 */
package at.ekey.oem.gui.screens.homeviewpager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import at.ekey.oem.R;
import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.database.DatabaseManager;
import at.ekey.oem.gui.screens.HomeViewPagerActivity_;
import at.ekey.oem.gui.screens.MainTabActivity_;
import at.ekey.oem.gui.screens.RegistrationActivity_;
import at.ekey.oem.gui.screens.homeviewpager.FingerscanFragment.FScannerInfoItem;
import at.ekey.oem.gui.screens.homeviewpager.FingerscanFragment.FScannerInfoItemType;
import at.ekey.oem.hwservice.bluetooth.BluetoothManager;
import at.ekey.oem.hwservice.service.HWServiceImpl_;
import at.ekey.oem.hwservice.service.HWServiceManager;
import at.ekey.oem.webservice.WebService;
import standin.FirmwareServer;
import standin.ScannerStandIn;

/**
 * Scanner settings page and firmware update against the scanner and firmware server stand-ins. The
 * server holds another controller version with a 2500-byte image (3 packages).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w400dp-h1400dp")
public class FingerscanFragmentTest {

    private static final String SERIAL = "80012345678901";
    /**
     * Serial of the controller the server has an image for; the page shows it in the controller
     * text.
     */
    private static final String CONTROLLER = "80002345678901";
    /**
     * Filled in setUp and compared against the image the scanner receives.
     */
    private static final byte[] IMAGE = new byte[2500];

    /**
     * Holds the image file the server serves.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final EkeyApplication app = EkeyApplication.getApp();
    private ScannerStandIn scanner;
    private FirmwareServer server;
    /**
     * Assigned inside setUp's wait, once the scanner page has laid out rows.
     */
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // Clears the service singletons so they are rebuilt for this test's application.
        for (Class<?> c : new Class<?>[]{DatabaseManager.class, BluetoothManager.class, HWServiceImpl_.class}) {
            Field f = c.getDeclaredField(c == HWServiceImpl_.class ? "instance_" : "instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        scanner = ScannerStandIn.install(SERIAL, "00:80:25:12:34:56", "123456", true);
        BundleSettings.setSerialnumber(SERIAL);
        BundleSettings.setDeviceMac(scanner.mac());
        BundleSettings.setSecureDeviceCode("123456");
        app.setDemoMode(false);
        HWServiceManager.createInstance();
        // A fixed seed of 7 gives the same bytes on every run, so a failure can be repeated.
        new Random(7).nextBytes(IMAGE);
        File image = tmp.newFile();
        Files.write(image.toPath(), IMAGE);
        // The server offers version 1500000 for CONTROLLER, read from the temporary file.
        server = new FirmwareServer().put(CONTROLLER, "1500000", image).start();
        // WebService reads its base URL from the default preferences, so the app's firmware
        // queries reach this server.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(WebService.PREF_BASE_URL, server.getBaseUrl()).apply();

        // A returning user: registration logs in and goes on to the main screen, whose login asks
        // the firmware server once.
        RegistrationActivity_ registration = Robolectric.buildActivity(RegistrationActivity_.class).setup().get();
        await(() -> shadowOf(registration).peekNextStartedActivity() != null);
        Intent main = shadowOf(registration).getNextStartedActivity();
        assertEquals(MainTabActivity_.class.getName(), main.getComponent().getClassName());
        Robolectric.buildActivity(MainTabActivity_.class, main).setup();
        // The main screen's query is done once the SE version file exists; isFirmwareAvailable
        // then reports 1.
        await(() -> BundleSettings.getFirmwareSettings(app).versionNumberSE().exists());
        assertEquals(1, BundleSettings.isFirmwareAvailable(app));
        // The pager is built directly; page 2 holds the scanner fragment, and its list exists only
        // after that page has been created.
        HomeViewPagerActivity_ home = Robolectric.buildActivity(HomeViewPagerActivity_.class).setup().get();
        home.mPager.setCurrentItem(2);
        await(() -> (list = home.findViewById(R.id.fragment_fscanner_list)) != null && list.getChildCount() > 0);
    }

    @After
    public void tearDown() {
        BluetoothManager.getInstance().stopHeartBeat();
        scanner.uninstall();
        server.stop();
    }

    @Test
    public void pageShowsVersionsSerialsAndTheControllerUpdate() throws Exception {
        // The version row shows the installed app's versionName.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals(app.getString(R.string.app_version_txt, version), title(row(FScannerInfoItemType.Version)));
        assertEquals(app.getString(R.string.fingerscanner_fingerscanner_txt, SERIAL, "6150100"), text(row(FScannerInfoItemType.Text)));
        assertTrue(text(row(FScannerInfoItemType.FirmwareSE)).contains("1500000"));
        // No FS firmware is offered, so there is no such row and row() returns null.
        assertNull(row(FScannerInfoItemType.FirmwareFS));
        String texts = "";
        // The controller line may be in any row, so the texts of all rows are joined before the
        // search.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts += text((FScannerInfoItem) list.getAdapter().getItem(i));
        }
        assertTrue(texts.contains(app.getString(R.string.fingerscanner_controller_txt, CONTROLLER, "1493231")));

        // Rows shown again after the list is rebuilt hold their cell once.
        ((ArrayAdapter<?>) list.getAdapter()).notifyDataSetChanged();
        // Runs the relayout that notifyDataSetChanged requested before the children are counted.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(1, ((FScannerInfoItem) list.getChildAt(i)).getChildCount());
        }
    }

    @Test
    public void ledBarAndBluetoothSwitchChangeTheScanner() {
        // The LED bar is enabled only after the scanner's current brightness, 1, has been read.
        SeekBar bar = row(FScannerInfoItemType.Brightness).findViewById(R.id.cell_fragment_fscanner_led_dimmer);
        await(bar::isEnabled);
        assertEquals(1, bar.getProgress());
        // setProgress fires the bar's listener, which sends the new level to the scanner.
        bar.setProgress(2);
        await(() -> scanner.state().brightness() == 2);
        assertEquals(2, scanner.state().brightness());

        // The switch is checked when the scanner is not always visible: unchecked at first, then
        // checked after the click turns that visibility off.
        Switch invisible = row(FScannerInfoItemType.Bluetooth).findViewById(R.id.widget_switch);
        await(() -> invisible.getVisibility() == View.VISIBLE);
        assertFalse(invisible.isChecked());
        invisible.performClick();
        await(() -> !scanner.state().isBluetoothAlwaysVisible());
        assertFalse(scanner.state().isBluetoothAlwaysVisible());
        assertTrue(invisible.isChecked());

        // Refused after another phone changed the coupling code: the switch goes back, once.
        long answered = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > answered);
        // The scanner now expects a coupling code other than the one the app holds, so the next
        // request is refused.
        scanner.state().setCouplingCode("654321");
        ShadowToast.reset();
        invisible.performClick();
        // Waits the full 1.5 s rather than for a condition, so that a second revert or a second
        // toast would show up too.
        long end = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > end);
        assertTrue(invisible.isChecked());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void updateAsksSendsEveryPackageThenHidesRowAndHintsPowerReset() {
        // startUpdate confirms the question and returns the bar of the progress dialog.
        FScannerInfoItem update = row(FScannerInfoItemType.FirmwareSE);
        SeekBar progress = startUpdate(update);
        // The row still holds a single child while the update runs.
        assertEquals(1, update.getChildCount());
        // Waits for both the scanner's package count and the bar's progress, which advance on
        // different threads.
        await(() -> scanner.state().firmwarePackages() == 3 && progress.getProgress() >= 80);
        assertArrayEquals(IMAGE, scanner.state().firmwareImage());
        assertEquals(BundleSettings.FIRMWARE_TYPE_CONTROL_UNIT, scanner.state().firmwareType());
        // When the update is done the row is hidden, the bar ends at 100, a dialog asks for a
        // power reset of the control unit, and no update is offered any more.
        await(() -> update.getVisibility() == View.GONE);
        assertEquals(100, progress.getProgress());
        assertEquals(app.getString(R.string.info_power_reset_control_unit), message(ShadowDialog.getLatestDialog()));
        assertEquals(0, BundleSettings.isFirmwareAvailable(app));
    }

    @Test
    public void cancelStopsAfterThePackageInFlight() {
        SeekBar progress = startUpdate(row(FScannerInfoItemType.FirmwareSE));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancels once the bar reaches 20; the package already being sent still completes, so
        // exactly one arrives.
        await(() -> progress.getProgress() >= 20);
        dialog.findViewById(R.id.layout_dialogbuttons_cancel).performClick();
        // After the cancel the heartbeat timer runs again, and the update is still offered.
        await(this::heartbeat);
        assertTrue(heartbeat());
        assertEquals(1, scanner.state().firmwarePackages());
        assertEquals(1, BundleSettings.isFirmwareAvailable(app));
    }

    @Test
    public void stoppedServerShowsErrorAndHeartbeatResumes() {
        // With the server stopped, the image cannot be downloaded.
        server.stop();
        SeekBar progress = startUpdate(row(FScannerInfoItemType.FirmwareSE));
        // Just after the start the heartbeat is off; it comes back once the update gives up with
        // an error toast, and nothing has reached the scanner.
        assertFalse(heartbeat());
        await(this::heartbeat);
        assertEquals(app.getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast());
        assertEquals(0, progress.getProgress());
        assertEquals(0, scanner.state().firmwarePackages());
    }

    /** Taps the row's update button, checks the question and goes on; returns the progress bar. */
    private SeekBar startUpdate(FScannerInfoItem row) {
        row.findViewById(R.id.cell_fragment_fscanner_btnfirmwareupdate).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_textonly_message_updatefirmware, "1500000"), message(ask));
        ask.findViewById(R.id.layout_dialogbuttons_ok).performClick();
        return ShadowDialog.getLatestDialog().findViewById(R.id.dialog_seekbar_seek);
    }

    /**
     * Linear search by type over the adapter's items; returns null when the page has no such row.
     */
    private FScannerInfoItem row(FScannerInfoItemType type) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            FScannerInfoItem item = (FScannerInfoItem) list.getAdapter().getItem(i);
            if (item.getType() == type) {
                return item;
            }
        }
        return null;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.cell_fragment_fscanner_titel)).getText().toString();
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.cell_fragment_fscanner_text)).getText().toString();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialog_textonly_tvMessage)).getText().toString();
    }

    /**
     * Reads BluetoothManager's private mHBTimer, and a non-null timer counts as a running
     * heartbeat; a reflection error becomes an AssertionError, so the test fails rather than
     * seeing false.
     */
    private boolean heartbeat() {
        try {
            Field timer = BluetoothManager.class.getDeclaredField("mHBTimer");
            timer.setAccessible(true);
            return timer.get(BluetoothManager.getInstance()) != null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper one task at a time, so a test can act between two answers. */
    private static void await(BooleanSupplier done) {
        // Runs a single task whenever one is pending and then checks again; only when the looper
        // is idle does it sleep 5 ms for the other threads. After 20 s it returns without failing.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                continue;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
