/*
 * Exercises HWServiceImpl, outside demo mode, through HWServiceManager against a scanner installed
 * by ScannerStandIn; only the connection-loss test builds a screen. Each request gets a handler,
 * from deviceInto, from voidInto or inline, that writes its first result or exception into an
 * AtomicReference box. await then runs the main looper until the box is filled or 15 s have
 * passed, and the test checks the returned value and the scanner's state. A box is set back to
 * null before it is reused, because await takes any non-null content as the answer.
 */
package at.ekey.oem.hwservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import at.ekey.oem.R;
import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.data.Access;
import at.ekey.oem.data.BtDevice;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.data.Relay;
import at.ekey.oem.data.User;
import at.ekey.oem.data.enums.FingerEnum;
import at.ekey.oem.data.enums.HWExceptionEnum;
import at.ekey.oem.database.DatabaseManager;
import at.ekey.oem.gui.screens.RegistrationActivity_;
import at.ekey.oem.hwservice.bluetooth.BluetoothManager;
import at.ekey.oem.hwservice.handler.FirmwareResultHandler;
import at.ekey.oem.hwservice.handler.HWException;
import at.ekey.oem.hwservice.handler.ResultDeviceHandler;
import at.ekey.oem.hwservice.handler.ResultListAccessHandler;
import at.ekey.oem.hwservice.handler.ResultListRelayHandler;
import at.ekey.oem.hwservice.handler.ResultListUserHandler;
import at.ekey.oem.hwservice.handler.ResultUserHandler;
import at.ekey.oem.hwservice.handler.ResultVoidHandler;
import at.ekey.oem.hwservice.service.HWService;
import at.ekey.oem.hwservice.service.HWServiceImpl_;
import at.ekey.oem.hwservice.service.HWServiceManager;
import at.ekey.oem.hwservice.service.HWService.ServiceRqMode;
import standin.ScannerStandIn;

/**
 * HWServiceImpl (not demo mode) over BluetoothManager's real RFCOMM path against the scanner stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerLinkTest {

    private static final String SERIAL = "80012345678901";
    private static final String CODE = "123456";
    /**
     * Written by the void handlers on success, so a box holds either OK or an exception.
     */
    private static final Object OK = "ok";

    private ScannerStandIn scanner;
    private HWService service;

    @Before
    public void setUp() throws Exception {
        // singletons bound to an earlier test's application
        clear(DatabaseManager.class, "instance");
        clear(BluetoothManager.class, "instance");
        clear(HWServiceImpl_.class, "instance_");
        // Installed with the coupling code CODE; only the tests that need a stored code call
        // setSecureDeviceCode.
        scanner = ScannerStandIn.install(SERIAL, "00:80:25:12:34:56", CODE, true);
        BundleSettings.setSerialnumber(SERIAL);
        BundleSettings.setDeviceMac(scanner.mac());
        EkeyApplication.getApp().setDemoMode(false);
        HWServiceManager.createInstance();
        // The one service that every request in a test goes through, created after demo mode is
        // off and the device is set.
        service = HWServiceManager.getInstance();
    }

    @After
    public void tearDown() {
        scanner.uninstall();
    }

    @Test
    public void wrongCouplingCodeIsDeniedRightOneLogsIn() {
        AtomicReference<Object> box = new AtomicReference<>();
        // A wrong coupling code comes back through onError as an HWException of type AccessDenied.
        service.loginSecCode(SERIAL, "654321", deviceInto(box));
        assertEquals(HWExceptionEnum.AccessDenied, ((HWException) await(box)).getErrorType());

        box.set(null);
        service.loginSecCode(SERIAL, CODE, deviceInto(box));
        assertEquals(SERIAL, ((BtDevice) await(box)).getSerialNumber());
        // A successful loginSecCode stores the code in BundleSettings; the plain login with the
        // serial alone then succeeds too.
        assertEquals(CODE, BundleSettings.getSecureDeviceCode());

        box.set(null);
        service.login(SERIAL, deviceInto(box));
        assertEquals(SERIAL, ((BtDevice) await(box)).getSerialNumber());
    }

    @Test
    public void usersRelaysAccessRightsAndOpeningRoundTrip() {
        // Stored up front, so the requests here log in with the correct code.
        BundleSettings.setSecureDeviceCode(CODE);
        scanner.state().addUser("Bert");
        final AtomicReference<Object> box = new AtomicReference<>();
        // The id passed in (0) is not kept: with Bert already on the scanner, the created user
        // comes back with id 1.
        service.createUser(new User(0, "Anna"), new ResultUserHandler() {
            @Override
            protected void onResult(User user) {
                box.set(user);
            }
        });
        User anna = (User) await(box);
        assertEquals(1, anna.getId());
        box.set(null);
        service.getUser(new ResultListUserHandler() {
            @Override
            protected void onResult(List<User> users) {
                List<String> names = new ArrayList<>();
                for (User u : users) {
                    names.add(u.getName());
                }
                box.set(names);
            }
        }, ServiceRqMode.Bluetooth);
        // containsAll, because the order of the returned users is not checked.
        assertTrue(((List<?>) await(box)).containsAll(List.of("Anna", "Bert")));

        Relay gate = new Relay(1, "Gate", true, true, 2.5, Relay.RelayType.Garage);
        box.set(null);
        service.updateRelay(gate, voidInto(box));
        assertEquals(OK, await(box));
        // The scanner stores 5 for a switch time of 2.5, and getRelays turns it back into 2.5, so
        // the value is scaled by two in each direction.
        assertEquals(5, scanner.state().relaySwitchTime(1));
        box.set(null);
        service.getRelays(new ResultListRelayHandler() {
            @Override
            protected void onResult(List<Relay> relays) {
                box.set(relays);
            }
        }, ServiceRqMode.Bluetooth);
        assertEquals(2.5, ((List<Relay>) await(box)).get(1).getSwitchTime(), 0.01);

        Access finger = new Access(anna, FingerEnum.FingerRightPointer, gate);
        box.set(null);
        // Passes 0 as the handler timeout instead of the default.
        service.createAccessRight(finger, voidInto(box, 0));
        assertEquals(OK, await(box));
        box.set(null);
        service.getAccessRightsByUser(anna.getId(), new ResultListAccessHandler() {
            @Override
            protected void onResult(List<Access> rights) {
                box.set(rights);
            }
        }, ServiceRqMode.Bluetooth);
        List<Access> rights = (List<Access>) await(box);
        assertEquals(1, rights.size());
        assertEquals(FingerEnum.FingerRightPointer, rights.get(0).getFingerId());

        // the user's last right: the scanner reports it and forgets the user
        box.set(null);
        service.deleteAccessRight(finger, voidInto(box));
        assertEquals(HWExceptionEnum.LastAccessDeleted, ((HWException) await(box)).getErrorType());
        assertFalse(scanner.state().users().containsValue("Anna"));

        box.set(null);
        // The scanner counts one opening of relay 0.
        service.openRelay(0, voidInto(box));
        assertEquals(OK, await(box));
        assertEquals(1, scanner.state().relayOpenings(0));
    }

    @Test
    public void cancelledEnrolmentEndsWithoutAccessRight() {
        BundleSettings.setSecureDeviceCode(CODE);
        User bert = new User(scanner.state().addUser("Bert"), "Bert");
        // Enrolment would take 60 s, so it is still running when the cancel arrives.
        scanner.state().setEnrolmentMillis(60000);
        AtomicReference<Object> open = new AtomicReference<>();
        service.openRelay(0, voidInto(open)); // connects: the app keeps only one request while connecting
        assertEquals(OK, await(open));
        AtomicReference<Object> enrol = new AtomicReference<>();
        // Not awaited yet, so the cancel below is sent while this enrolment is still waiting.
        service.createAccessRight(new Access(bert, FingerEnum.RFID, new Relay(0, "", true, true, 3, null)),
                voidInto(enrol, 0));
        AtomicReference<Object> cancel = new AtomicReference<>();
        service.cancelAccessRightCreation(voidInto(cancel));
        assertEquals(OK, await(cancel));
        // The cancelled enrolment ends with ScanTimeout and leaves no right on the scanner.
        assertEquals(HWExceptionEnum.ScanTimeout, ((HWException) await(enrol)).getErrorType());
        assertTrue(scanner.state().accessRights().isEmpty());
    }

    @Test
    public void firmwareImageGoesInPackages() {
        BundleSettings.setSecureDeviceCode(CODE);
        byte[] image = new byte[3072]; // a whole number of packages
        new Random(4).nextBytes(image);
        final List<Integer> progress = new ArrayList<>();
        final AtomicReference<Object> box = new AtomicReference<>();
        // onProgress is called once per package with the number sent so far; 3072 bytes give three
        // calls, so each package here carries 1024 bytes.
        service.updateFirmware(image, new FirmwareResultHandler() {
            @Override
            protected void onProgress(int size, int done) {
                progress.add(done);
            }

            @Override
            protected void onResult(Void v) {
                box.set(OK);
            }
        }, 1);
        assertEquals(OK, await(box));
        assertEquals(List.of(1, 2, 3), progress);
        assertEquals(3, scanner.state().firmwarePackages());
        assertArrayEquals(image, scanner.state().firmwareImage());
    }

    @Test
    public void losingTheConnectionShowsToastAndNotification() {
        BundleSettings.setSecureDeviceCode(CODE);
        BundleSettings.setSerialnumber("-1"); // no login of its own: the screen only listens
        // The registration screen is built only so that its listeners show the toast and the
        // notification when the connection is lost.
        Robolectric.buildActivity(RegistrationActivity_.class).setup();
        Context app = EkeyApplication.getApp();
        String lost = app.getString(R.string.bluetooth_conn_lost);
        // out of range, then the scanner ending the link itself
        for (Runnable breakLink : new Runnable[]{scanner::dropConnection, scanner::closeConnection}) {
            AtomicReference<Object> box = new AtomicReference<>();
            // Each round connects first with openRelay, since the link of the previous round is
            // broken.
            service.openRelay(0, voidInto(box));
            assertEquals(OK, await(box));

            ShadowToast.reset();
            breakLink.run();
            long end = System.currentTimeMillis() + 5000;
            // Polls for up to 5 s until the lost-connection toast appears.
            while (!lost.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
                idle();
            }
            assertEquals(lost, ShadowToast.getTextOfLatestToast());
        }
        // After the losses, the notification with id 0 carries the off message.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.notification_off_message),
                shadowOf(nm).getNotification(0).tickerText.toString());
    }

    // ---- helpers

    private static void clear(Class<?> type, String field) throws Exception {
        // Sets a static field to null, even a private one.
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Runs the due main-looper tasks, then sleeps 10 ms so the Bluetooth threads can answer.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the main looper until the handler answered (result or exception). */
    private static Object await(AtomicReference<Object> box) {
        // Returns null if nothing arrives within 15 s, and the caller's cast or assertion then
        // reports it.
        long end = System.currentTimeMillis() + 15000;
        while (box.get() == null && System.currentTimeMillis() < end) {
            idle();
        }
        return box.get();
    }

    private static ResultDeviceHandler deviceInto(final AtomicReference<Object> box) {
        return new ResultDeviceHandler() {
            @Override
            protected void onResult(BtDevice device) {
                // compareAndSet keeps the first answer, so a later error or timeout does not
                // overwrite a result.
                box.compareAndSet(null, device);
            }

            @Override
            protected void onError(Exception e) {
                box.compareAndSet(null, e);
            }
        };
    }

    private static ResultVoidHandler voidInto(AtomicReference<Object> box) {
        // Uses ResultVoidHandler's default timeout.
        return voidInto(box, ResultVoidHandler.getDefaultTimeout());
    }

    private static ResultVoidHandler voidInto(final AtomicReference<Object> box, long timeout) {
        return new ResultVoidHandler(timeout) {
            @Override
            protected void onResult(Void v) {
                box.compareAndSet(null, OK);
            }

            @Override
            protected void onError(Exception e) {
                box.compareAndSet(null, e);
            }
        };
    }
}
