package at.ekey.oem.gui.screens.admin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.Spinner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowDialog;

import at.ekey.oem.R;
import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.data.BtDevice;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.data.Relay;
import at.ekey.oem.data.enums.FingerEnum;
import at.ekey.oem.database.DatabaseManager;
import at.ekey.oem.gui.screens.AccessRightDetailActivity_;
import at.ekey.oem.gui.screens.RelayDetailActivity_;
import at.ekey.oem.hwservice.bluetooth.BluetoothManager;
import at.ekey.oem.hwservice.handler.ResultDeviceHandler;
import at.ekey.oem.hwservice.handler.ResultListRelayHandler;
import at.ekey.oem.hwservice.service.HWService;
import at.ekey.oem.hwservice.service.HWServiceImpl_;
import at.ekey.oem.hwservice.service.HWServiceManager;
import standin.ScannerStandIn;

/**
 * A relay's access rights against the scanner stand-in: listed from the device, and a new one added
 * for the relay with a finger scan.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RelayRightsScannerTest {

    private ScannerStandIn scanner;

    @Before
    public void setUp() throws Exception {
        for (Class<?> c : new Class<?>[]{DatabaseManager.class, BluetoothManager.class, HWServiceImpl_.class}) {
            Field f = c.getDeclaredField(c == HWServiceImpl_.class ? "instance_" : "instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        scanner = ScannerStandIn.install("80012345678901", "00:80:25:12:34:56", "123456", true);
        BundleSettings.setSerialnumber(scanner.serial());
        BundleSettings.setDeviceMac(scanner.mac());
        BundleSettings.setSecureDeviceCode("123456");
        EkeyApplication.getApp().setDemoMode(false);
        HWServiceManager.createInstance();
    }

    @After
    public void tearDown() {
        BluetoothManager.getInstance().stopHeardBeat();
        scanner.uninstall();
    }

    @Test
    public void relayDetailsListItsRightsAndAddOne() throws Exception {
        int anna = scanner.state().addUser("Anna");
        scanner.state().addAccessRight(anna, FingerEnum.FingerLeftThumb.getFingerId(), 0);
        // Logged in as the coupling-code screen does; the relays then come into the database.
        final List<Relay> loaded = new ArrayList<>();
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

        RelayDetailActivity_ relay = Robolectric.buildActivity(RelayDetailActivity_.class,
                RelayDetailActivity_.intent(EkeyApplication.getApp()).mRelay(DatabaseManager.getInstance().getRelaysDao().queryForId(0)).get()).setup().get();
        ListView rights = relay.findViewById(R.id.activity_relay_detail_accesslist);
        await(() -> rights.getAdapter().getCount() == 1);

        relay.findViewById(R.id.activity_relay_detail_btn_newaccess).performClick();
        ShadowActivity.IntentForResult started = shadowOf(relay).getNextStartedActivityForResult();
        AccessRightDetailActivity_ right = Robolectric.buildActivity(AccessRightDetailActivity_.class, started.intent).setup().get();
        Spinner relays = right.findViewById(R.id.activity_userdetail_rightdetail_spinner_relay);
        Spinner fingers = right.findViewById(R.id.activity_userdetail_rightdetail_spinner_finger);
        // Anna is picked, and her first free finger: the left small one (the thumb is taken).
        await(() -> FingerEnum.FingerLeftSmall.equals(fingers.getSelectedItem()));
        assertFalse(relays.isEnabled());

        right.findViewById(R.id.activity_useradministration_rightdetail_btn_scanfinger).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_dialogbuttons_ok).performClick();
        await(() -> shadowOf(right).getResultCode() == Activity.RESULT_OK);
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_dialogbuttons_ok).performClick();
        assertTrue(right.isFinishing());

        shadowOf(relay).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(right).getResultIntent());
        await(() -> rights.getAdapter().getCount() == 2);
        boolean onDevice = false;
        for (int[] r : scanner.state().accessRights()) {
            onDevice |= Arrays.equals(new int[]{anna, FingerEnum.FingerLeftSmall.getFingerId(), 0}, r);
        }
        assertTrue(onDevice);
    }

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
