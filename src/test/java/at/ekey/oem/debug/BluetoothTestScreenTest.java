/*
 * Reaches the Bluetooth test screen from registration, then connects, logs in, lists a user,
 * deletes it, asks for its rights, and logs in with a serial the scanner does not have. Each step
 * clicks a button and waits for a new answer dialog, whose message is checked. The steps build on
 * one another: the rights query answers NotFound only because the delete step removed Anna.
 */
package at.ekey.oem.debug;

import static at.ekey.oem.gui.screens.RegistrationTest.await;
import static at.ekey.oem.gui.screens.RegistrationTest.clear;
import static at.ekey.oem.gui.screens.RegistrationTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import at.ekey.oem.R;
import at.ekey.oem.database.DatabaseManager;
import at.ekey.oem.gui.screens.RegistrationActivity_;
import at.ekey.oem.hwservice.bluetooth.BluetoothManager;
import at.ekey.oem.hwservice.service.HWServiceImpl_;
import at.ekey.oem.hwservice.service.HWServiceManager;
import standin.ScannerStandIn;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTestScreenTest {

    private ScannerStandIn scanner;

    /**
     * The installed scanner is uninstalled after the test, even after a failed one.
     */
    @After
    public void tearDown() {
        scanner.uninstall();
    }

    @Test
    public void connectAndLoginShowDeviceUsersListAndUnknownUserIsAnError() throws Exception {
        // Resets these static fields so that the managers and the hardware service are built again
        // for this test.
        clear(DatabaseManager.class, "instance");
        clear(BluetoothManager.class, "instance");
        clear(HWServiceImpl_.class, "instance_");
        clear(HWServiceManager.class, "service");
        // Both Bluetooth permissions are granted up front, so scanning and connecting are not
        // refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        // paired, still holding its factory code, which a new app also holds
        scanner = ScannerStandIn.install("80012345678901", "00:80:25:12:34:56", "9999", true);
        // The returned id appears in the user query's answer as "id: name".
        int anna = scanner.state().addUser("Anna");

        RegistrationActivity_ reg = Robolectric.buildActivity(RegistrationActivity_.class).setup().get();
        reg.findViewById(R.id.activity_registration_btnbttest).performClick();
        // The button starts the test activity; its recorded intent builds that activity here.
        Intent intent = shadowOf(reg).getNextStartedActivity();
        BluetoothTestActivity_ test = Robolectric.buildActivity(BluetoothTestActivity_.class, intent).setup().get();
        ((EditText) test.findViewById(R.id.activity_bluetooth_test_serial)).setText(scanner.serial());

        click(test, R.id.activity_bluetooth_test_btnconnect, "Scanner " + scanner.serial());
        click(test, R.id.activity_bluetooth_test_btnlogin, "Scanner " + scanner.serial());
        click(test, R.id.activity_bluetooth_test_btnuser, anna + ": Anna");
        click(test, R.id.activity_bluetooth_test_btndeleteuser, test.getString(R.string.ok));
        assertTrue(scanner.state().users().isEmpty());
        // Anna is gone since the previous step, so asking for her rights gives the failure text
        // with NotFound.
        click(test, R.id.activity_bluetooth_test_btnaccessuser, test.getString(R.string.bt_test_failed, "NotFound"));

        ((EditText) test.findViewById(R.id.activity_bluetooth_test_serial)).setText("80099999999999");
        // A serial the scanner does not carry gets the not-paired text naming that serial.
        click(test, R.id.activity_bluetooth_test_btnlogin,
                test.getString(R.string.bt_test_not_paired, "80099999999999"));
    }

    /** Clicks the button and waits for the answer dialog, whose message starts with the text. */
    private static void click(BluetoothTestActivity_ test, int button, String answer) {
        // The dialog shown before the click is kept, so the wait ends only when a new one appears
        // and not on the last step's answer.
        Dialog before = ShadowDialog.getLatestDialog();
        test.findViewById(button).performClick();
        await(() -> ShadowDialog.getLatestDialog() != before);
        String message = text(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_textonly_tvMessage));
        // Only the start must match, so the answer may add detail after it; a failure shows the
        // whole message.
        assertTrue(message, message.startsWith(answer));
    }
}
