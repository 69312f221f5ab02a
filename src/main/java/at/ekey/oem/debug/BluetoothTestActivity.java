/*
 * Each button first calls targetSerial, which points the shared Bluetooth link at the typed
 * scanner or stops the click with an error dialog. The Users and Relays buttons store the first
 * entry of their answer in mUser and mRelay. The update, delete, access and access-create buttons
 * need those, so they only work after Users or Relays has run. Every answer is shown through one
 * of the handler factories at the end, which turn a result or an exception into a dialog.
 */
package at.ekey.oem.debug;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.widget.EditText;

import at.ekey.oem.R;
import at.ekey.oem.data.Access;
import at.ekey.oem.data.BtDevice;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.data.Relay;
import at.ekey.oem.data.User;
import at.ekey.oem.data.enums.BrightnessEnum;
import at.ekey.oem.data.enums.FingerEnum;
import at.ekey.oem.database.DatabaseManager;
import at.ekey.oem.gui.base.BaseActivity;
import at.ekey.oem.gui.widgets.Dialogs;
import at.ekey.oem.hwservice.handler.HWException;
import at.ekey.oem.hwservice.handler.ResultDeviceHandler;
import at.ekey.oem.hwservice.handler.ResultListAccessHandler;
import at.ekey.oem.hwservice.handler.ResultListRelayHandler;
import at.ekey.oem.hwservice.handler.ResultListUserHandler;
import at.ekey.oem.hwservice.handler.ResultVoidHandler;
import at.ekey.oem.hwservice.service.HWService;
import at.ekey.oem.hwservice.service.HWServiceManager;

import java.sql.SQLException;
import java.util.List;

/**
 * Debug screen: each button runs one HWService call for the fingerscanner whose serial is typed
 * in and shows the answer or the error. The user and relay calls work on the first user and relay
 * of the last Users and Relays answers.
 */
public class BluetoothTestActivity extends BaseActivity {

	/**
	 * Finger enrolled by the access-create button.
	 */
	private static final FingerEnum TEST_FINGER = FingerEnum.FingerRightPointer;

	/**
	 * The serial typed or prefilled by afterViews; targetSerial reads it for every call.
	 */
	EditText mTxtSerial;

	/**
	 * First user of the last Users answer. It is null before that button ran or when the answer
	 * was empty, and hasUser checks it before any call that needs it.
	 */
	private User mUser;
	/**
	 * First relay of the last Relays answer, null under the same rules as mUser and checked by
	 * hasRelay.
	 */
	private Relay mRelay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		useActionBarLogoAndString(getString(R.string.bt_test_title), true);
	}

	/**
	 * Offers the scanner registered or just picked on the registration screen.
	 */
	void afterViews() {
		String serial = mBtManager.getCurrentDeviceName();
		// A current name of "-1" leaves the field empty instead of prefilling it.
		if (!serial.equals("-1")) {
			mTxtSerial.setText(serial);
		}
	}

	/**
	 * Couples with the stored coupling code (a new app holds the factory default), so the other
	 * calls are served on this link.
	 */
	void clickConnect() {
		String serial = targetSerial();
		if (serial != null) {
			HWServiceManager.getInstance().loginSecCode(serial, BundleSettings.getSecureDeviceCode(),
					deviceHandler(getString(R.string.bt_test_connect)));
		}
	}

	void clickLogin() {
		String serial = targetSerial();
		if (serial != null) {
			HWServiceManager.getInstance().login(serial, deviceHandler(getString(R.string.bt_test_login)));
		}
	}

	void clickUser() {
		final String title = getString(R.string.bt_test_user);
		// getUser takes no serial: the call goes over the link that targetSerial just pointed at
		// the scanner, so a failed lookup must stop the click here.
		if (targetSerial() == null) {
			return;
		}
		HWServiceManager.getInstance().getUser(new ResultListUserHandler() {

			@Override
			protected void onResult(List<User> result) {
				// An empty answer clears the stored user, so the user-dependent buttons ask for
				// Users again.
				mUser = result.isEmpty() ? null : result.get(0);
				StringBuilder text = new StringBuilder();
				for (User user : result) {
					text.append(user.getId()).append(": ").append(user.getName()).append('\n');
				}
				showResponse(title, text.toString());
			}

			@Override
			protected void onError(Exception e) {
				// The base handler runs first; the dialog is shown after it.
				super.onError(e);
				showError(title, e);
			}
		}, HWService.ServiceRqMode.Bluetooth);
	}

	void clickUpdateUser() {
		String title = getString(R.string.bt_test_updateuser);
		if (targetSerial() != null && hasUser(title)) {
			HWServiceManager.getInstance().updateUser(mUser, voidHandler(title));
		}
	}

	void clickDeleteUser() {
		String title = getString(R.string.bt_test_deleteuser);
		if (targetSerial() != null && hasUser(title)) {
			HWServiceManager.getInstance().deleteUser(mUser.getId(), voidHandler(title));
		}
	}

	void clickAccessUser() {
		String title = getString(R.string.bt_test_accessuser);
		if (targetSerial() != null && hasUser(title)) {
			HWServiceManager.getInstance().getAccessRightsByUser(mUser.getId(), accessHandler(title), HWService.ServiceRqMode.Bluetooth);
		}
	}

	void clickAccessRelay() {
		String title = getString(R.string.bt_test_accessrelay);
		if (targetSerial() != null && hasRelay(title)) {
			HWServiceManager.getInstance().getAccessRightsByRelay(mRelay.getId(), accessHandler(title), HWService.ServiceRqMode.Bluetooth);
		}
	}

	void clickAccessCreate() {
		String title = getString(R.string.bt_test_accesscreate);
		if (targetSerial() != null && hasUser(title) && hasRelay(title)) {
			// The new right ties mUser's id, TEST_FINGER and mRelay's id, the three ids the device
			// keys an access by.
			HWServiceManager.getInstance().createAccessRight(new Access(mUser, TEST_FINGER, mRelay), voidHandler(title));
		}
	}

	void clickGetRelays() {
		final String title = getString(R.string.bt_test_getrelays);
		if (targetSerial() == null) {
			return;
		}
		HWServiceManager.getInstance().getRelays(new ResultListRelayHandler() {

			@Override
			protected void onResult(List<Relay> result) {
				// As in clickUser, an empty answer clears mRelay.
				mRelay = result.isEmpty() ? null : result.get(0);
				StringBuilder text = new StringBuilder();
				for (Relay relay : result) {
					text.append(relay.getId()).append(": ").append(relay.getName()).append('\n');
				}
				showResponse(title, text.toString());
			}

			@Override
			protected void onError(Exception e) {
				super.onError(e);
				showError(title, e);
			}
		}, HWService.ServiceRqMode.Bluetooth);
	}

	void clickUpdateRelay() {
		String title = getString(R.string.bt_test_updaterelay);
		if (targetSerial() != null && hasRelay(title)) {
			HWServiceManager.getInstance().updateRelay(mRelay, voidHandler(title));
		}
	}

	/**
	 * Sends the stored coupling code as the new one, so the pairing stays valid.
	 */
	void clickChangeCode() {
		if (targetSerial() != null) {
			HWServiceManager.getInstance().changeAppAndHWCode(BundleSettings.getSecureDeviceCode(), null, null,
					voidHandler(getString(R.string.bt_test_changecode)));
		}
	}

	/**
	 * Steps the stored device (of the last Connect or Login) to the next LED brightness.
	 */
	void clickChangeBrightness() {
		String title = getString(R.string.bt_test_changebrightness);
		if (targetSerial() == null) {
			return;
		}
		try {
			// Uses the device row stored by the last Connect or Login. A read failure goes to the
			// catch below and is shown as an error.
			BtDevice device = DatabaseManager.getInstance().getDevice();
			BrightnessEnum[] values = BrightnessEnum.values();
			// The brightness steps cyclically through the constants, for example BrightnessOff
			// (ordinal 2) gives (2 + 1) % 3 = 0, BrightnessOn.
			device.setBrightness(values[(device.getBrightness().ordinal() + 1) % values.length]);
			// The dialog title carries the new brightness, so each press shows which level was
			// sent.
			HWServiceManager.getInstance().updateDimmed(device, voidHandler(title + ": " + device.getBrightness()));
		} catch (SQLException e) {
			showError(title, e);
		}
	}

	void clickReset() {
		String serial = targetSerial();
		if (serial != null) {
			HWServiceManager.getInstance().resetScanSystem(serial, voidHandler(getString(R.string.bt_test_reset)));
		}
	}

	public void showResponse(String title, String message) {
		Dialogs.showTextOnlyDialog(this, title, message, null, null, getString(R.string.ok), null);
	}

	@Override
	public void onBluetoothError(Exception ex) {
		showError(getString(R.string.error), ex);
	}

	/**
	 * Points the Bluetooth link at the paired scanner named like the typed serial. Returns null,
	 * after saying so, when no such scanner is paired and the link has no address for it.
	 */
	private String targetSerial() {
		String serial = mTxtSerial.getText().toString().trim();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			// The first bonded device whose name equals the typed serial wins. Its name and
			// address become the link's current target. With no adapter the loop is skipped.
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				if (serial.equals(device.getName())) {
					mBtManager.setCurrentDeviceName(serial);
					mBtManager.setCurrentDeviceMac(device.getAddress());
					return serial;
				}
			}
		}
		// Without a bonded match the serial is still accepted when the link already holds it as
		// its current name with a non-empty address. An example is "1234" set earlier by the
		// registration screen.
		if (!serial.equals(mBtManager.getCurrentDeviceName()) || mBtManager.getCurrentDeviceMac().equals("")) {
			showResponse(getString(R.string.error), getString(R.string.bt_test_not_paired, serial));
			return null;
		}
		return serial;
	}

	/**
	 * Shows the ask-for-Users message when no user is stored, and returns false so the caller
	 * skips its call.
	 */
	private boolean hasUser(String title) {
		if (mUser == null) {
			showResponse(title, getString(R.string.bt_test_user_first));
		}
		return mUser != null;
	}

	private boolean hasRelay(String title) {
		if (mRelay == null) {
			showResponse(title, getString(R.string.bt_test_relay_first));
		}
		return mRelay != null;
	}

	private void showError(String title, Exception e) {
		// A device error shows its type name, such as ScanTimeout; any other exception shows its
		// toString.
		String reason = e instanceof HWException ? ((HWException) e).getErrorType().name() : e.toString();
		showResponse(title, getString(R.string.bt_test_failed, reason));
	}

	private ResultDeviceHandler deviceHandler(final String title) {
		return new ResultDeviceHandler() {

			@Override
			protected void onResult(BtDevice device) {
				// Lists the scanner's and the controller's serial numbers and software versions,
				// then the brightness and company constants.
				showResponse(title, getString(R.string.bt_test_device, device.getSerialNumber(), device.getSwVersion(),
						device.getDeviceSerialNumber(), device.getDeviceSwVersion(), device.getBrightness(), device.getCompany()));
			}

			@Override
			protected void onError(Exception e) {
				super.onError(e);
				showError(title, e);
			}
		};
	}

	private ResultVoidHandler voidHandler(final String title) {
		return new ResultVoidHandler() {

			@Override
			protected void onResult(Void result) {
				showResponse(title, getString(R.string.ok));
			}

			@Override
			protected void onError(Exception e) {
				super.onError(e);
				showError(title, e);
			}
		};
	}

	private ResultListAccessHandler accessHandler(final String title) {
		return new ResultListAccessHandler() {

			@Override
			protected void onResult(List<Access> result) {
				StringBuilder text = new StringBuilder();
				for (Access access : result) {
					// The finger is appended through FingerEnum.toString, so it shows as the
					// readable finger and hand. A finger the device sent with an unknown id
					// appends as "null".
					text.append(access.getUserId()).append(" / ").append(access.getFingerId())
							.append(" / ").append(access.getRelayId()).append('\n');
				}
				showResponse(title, text.toString());
			}

			@Override
			protected void onError(Exception e) {
				super.onError(e);
				showError(title, e);
			}
		};
	}
}
