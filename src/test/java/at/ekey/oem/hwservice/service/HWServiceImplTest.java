/*
 * Robolectric tests that drive HWService calls over Bluetooth to the scanner set up by
 * ScannerStandIn.install, then check the scanner's state through scanner.state() and the app's
 * state through BundleSettings and BluetoothManager. connect() runs before each test: it clears
 * the cached singletons, installs the scanner, stores its serial and MAC, builds the service and
 * logs in with the coupling code. Each asynchronous call reports into an AtomicReference box, and
 * await() waits for that box by running the main looper. A success shows up as OK, and a failure
 * as the HWException whose error type is compared.
 */
package at.ekey.oem.hwservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.data.Access;
import at.ekey.oem.data.BtDevice;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.data.Relay;
import at.ekey.oem.data.User;
import at.ekey.oem.data.enums.BrightnessEnum;
import at.ekey.oem.data.enums.FingerEnum;
import at.ekey.oem.data.enums.HWExceptionEnum;
import at.ekey.oem.database.DatabaseManager;
import at.ekey.oem.hwservice.bluetooth.BluetoothManager;
import at.ekey.oem.hwservice.bluetooth.BluetoothState;
import at.ekey.oem.hwservice.bluetooth.OnBtStatusChangedListener;
import at.ekey.oem.hwservice.handler.HWException;
import at.ekey.oem.hwservice.handler.ResultDeviceHandler;
import at.ekey.oem.hwservice.handler.ResultUserHandler;
import at.ekey.oem.hwservice.handler.ResultVoidHandler;
import standin.ScannerStandIn;

/**
 * HWServiceImpl over BluetoothManager's RFCOMM path against the scanner stand-in: codes, LED and
 * Bluetooth visibility, reset, the heartbeat, and the scanner's error codes as HWException types.
 */
@RunWith(RobolectricTestRunner.class)
public class HWServiceImplTest {

    /**
     * SERIAL is both the installed scanner's serial and the serial stored in BundleSettings, so
     * the service finds this scanner. CODE is the scanner's starting coupling code, and login
     * sends it.
     */
    private static final String SERIAL = "80012345678901";
    private static final String CODE = "123456";
    /**
     * into() stores this marker on success, so a box holding OK means the call succeeded; any
     * other non-null value is the Exception given to onError.
     */
    private static final Object OK = "ok";

    private ScannerStandIn scanner;
    private HWService service;
    private BtDevice device;

    @Before
    public void connect() throws Exception {
        // These singletons keep their static instance across tests; setting the fields to null
        // through reflection makes each test build fresh ones.
        for (Class<?> c : new Class<?>[] {DatabaseManager.class, BluetoothManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null); // bound to an earlier test's application
        }
        // The same reset for the HWServiceImpl_ singleton, whose field is named instance_.
        Field f = HWServiceImpl_.class.getDeclaredField("instance_");
        f.setAccessible(true);
        f.set(null, null);
        // The scanner is installed first because its MAC is written to BundleSettings on the next
        // lines.
        scanner = ScannerStandIn.install(SERIAL, "00:80:25:12:34:56", CODE, true);
        BundleSettings.setSerialnumber(SERIAL);
        BundleSettings.setDeviceMac(scanner.mac());
        EkeyApplication.getApp().setDemoMode(false);
        HWServiceManager.createInstance();
        service = HWServiceManager.getInstance();
        final AtomicReference<Object> box = new AtomicReference<>();
        // Every test needs a logged-in device, so this waits for onResult; if login gives no
        // result within 15 s, device stays null.
        service.loginSecCode(SERIAL, CODE, new ResultDeviceHandler() {
            @Override
            protected void onResult(BtDevice result) {
                box.set(result);
            }
        });
        device = (BtDevice) await(box);
    }

    @After
    public void tearDown() {
        scanner.uninstall();
    }

    @Test
    public void changedCouplingCodeIsTheScannersCode() {
        assertEquals(OK, call(box -> service.changeAppAndHWCode("654321", "", "", into(box))));
        assertEquals("654321", scanner.state().couplingCode());
    }

    @Test
    public void brightnessAndBluetoothVisibilityReachTheScanner() {
        device.setBrightness(BrightnessEnum.BrightnessOff);
        assertEquals(OK, call(box -> service.updateDimmed(device, into(box))));
        // The scanner stores the LED setting as the enum's ordinal, so BrightnessOff must arrive
        // as that same position.
        assertEquals(BrightnessEnum.BrightnessOff.ordinal(), scanner.state().brightness());
        device.setBluetoothOn(0);
        assertEquals(OK, call(box -> service.updateBluetoothOn(device, into(box))));
        assertFalse(scanner.state().isBluetoothAlwaysVisible());
    }

    @Test
    public void resetClearsScannerAndAppAndDropsTheLink() {
        // A user is seeded first, so an empty user list afterwards shows that the reset reached
        // the scanner.
        scanner.state().addUser("Anna");
        assertEquals(OK, call(box -> service.resetScanSystem(SERIAL, into(box))));
        assertTrue(scanner.state().users().isEmpty());
        assertEquals("-1", BundleSettings.getSerialnumber());
        assertEquals("", BundleSettings.getSecureDeviceCode());
        assertEquals(BluetoothState.Disconnected, BluetoothManager.getInstance().getBtState());
    }

    @Test
    public void heartbeatIsSentAndItsAnswerEndsTheProgress() {
        final AtomicReference<Object> box = new AtomicReference<>();
        // A one-element array lets the anonymous listener record the send. The box is filled only
        // in onReceiveAnswer, so await returns OK only once an answer came back.
        final boolean[] sent = new boolean[1];
        BluetoothManager bt = BluetoothManager.getInstance();
        bt.setOnBtStatusChangedListener(new OnBtStatusChangedListener() {
            public void onStatusChanged(BluetoothState oldState, BluetoothState newState) {
            }

            public void onSendRequest() {
                sent[0] = true;
            }

            public void onReceiveAnswer() {
                box.set(OK);
            }
        });
        bt.startHeartBeat();
        assertEquals(OK, await(box));
        assertTrue(sent[0]);
        bt.stopHeartBeat();
    }

    @Test
    public void scannerErrorCodesArriveAsTheirTypes() {
        // No user 42 was added in this test, so deleting it gives NotFound.
        assertEquals(HWExceptionEnum.NotFound, error(call(box -> service.deleteUser(42, into(box)))));
        assertEquals(HWExceptionEnum.CodeIdentical,
                error(call(box -> service.changeAppAndHWCode("", "", CODE, into(box)))));
        // The next enrolment ends in a scan timeout; Anna is added straight on the scanner so that
        // createAccessRight gets as far as the scan.
        scanner.state().failNextScan();
        User anna = new User(scanner.state().addUser("Anna"), "Anna");
        Relay door = new Relay(0, "", false, true, 3, Relay.RelayType.Door);
        assertEquals(HWExceptionEnum.ScanTimeout, error(call(box -> service.createAccessRight(
                new Access(anna, FingerEnum.FingerLeftThumb, door), into(box)))));
        // Memory for one user: Anna already fills it, so creating Bert gives MaxReached.
        scanner.state().setMemory(1, 10);
        // createUser takes a ResultUserHandler rather than into(), so its own onError fills the
        // box; only an error sets it here.
        assertEquals(HWExceptionEnum.MaxReached, error(call(box -> service.createUser(new User(0, "Bert"),
                new ResultUserHandler() {
                    @Override
                    protected void onError(Exception e) {
                        box.set(e);
                    }
                }))));
    }

    private interface Call {
        void run(AtomicReference<Object> box);
    }

    /**
     * Gives the request a fresh box and blocks until its handler fills it or await times out.
     */
    private static Object call(Call call) {
        AtomicReference<Object> box = new AtomicReference<>();
        call.run(box);
        return await(box);
    }

    /**
     * A success answer (OK) is not an HWException, so the cast fails and the test with it.
     */
    private static HWExceptionEnum error(Object answer) {
        return ((HWException) answer).getErrorType();
    }

    /**
     * The loop idles the main looper so posted callbacks run, then sleeps 10 ms, for up to 15000
     * ms; it returns null if nothing arrived in time.
     */
    private static Object await(AtomicReference<Object> box) {
        long end = System.currentTimeMillis() + 15000;
        while (box.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop keeps polling until the result or the
                // deadline.
                Thread.currentThread().interrupt();
            }
        }
        return box.get();
    }

    private static ResultVoidHandler into(final AtomicReference<Object> box) {
        return new ResultVoidHandler(0L) {
            @Override
            protected void onResult(Void v) {
                // compareAndSet keeps the first outcome, so a later callback cannot overwrite a
                // result already stored.
                box.compareAndSet(null, OK);
            }

            @Override
            protected void onError(Exception e) {
                box.compareAndSet(null, e);
            }
        };
    }
}
