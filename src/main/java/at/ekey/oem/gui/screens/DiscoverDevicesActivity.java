/*
 * Scans for nearby Bluetooth devices, lists those whose names match supported patterns, and
 * returns the chosen one to the caller as a result carrying a serial and a MAC. onResume registers
 * the inner receiver and starts a scan. The receiver fills mFoundDevices, which backs the list
 * adapter directly, and records 14-digit names per MAC in mDeviceMap. Picking an unbonded device
 * requests bonding, and either the bond-state broadcast or the next onResume then calls
 * goToRegistrationActivity. onPause cancels the scan and unregisters the receiver, so broadcasts
 * are handled only while the screen is in front.
 */
package at.ekey.oem.gui.screens;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import at.ekey.oem.R;
import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.data.BtDevice;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.gui.base.BaseActivity;
import at.ekey.oem.gui.common.CommonListCell;
import at.ekey.oem.gui.widgets.Dialogs;
import at.ekey.oem.hwservice.bluetooth.BluetoothManager;
import at.ekey.oem.hwservice.handler.ResultDeviceHandler;
import at.ekey.oem.hwservice.service.HWServiceManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiscoverDevicesActivity extends BaseActivity {

	/**
	 * Dispatches on the broadcast action. Each branch reads and writes the outer activity's
	 * fields, and it runs on the main thread, where a receiver registered without a handler gets
	 * its broadcasts.
	 */
	private class BluetoothBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				Log.d(getClass().getName(), "Bluetooth discovery device found");

				try {
					final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

					Log.d(getClass().getName(), "Device: " + device.getName());
					Log.d(getClass().getName(), "Device MAC: " + device.getAddress());

					if (device != null && device.getName() != null) {

						// only keep devices whose name looks like a supported fingerscanner
						String name = device.getName();
						// A name made only of 7 to 14 digits also qualifies, because matches()
						// must cover the whole name.
						if (name.contains("ekey") || name.contains("BM+SR") || name.contains("BlueMod+SR") || name.matches("[0-9]{7,14}+") || name.contains("glutz") || name.contains("msl") || name.contains("bks")) {

							// ACTION_FOUND can repeat for one device during a scan. contains()
							// relies on BluetoothDevice equality, which is by address, so each
							// device is listed once.
							if (!mFoundDevices.contains(device)) {
								mFoundDevices.add(device);
							}

							// A name of exactly 14 digits is remembered against its MAC, and the
							// first name seen wins. goToRegistrationActivity later reports it as
							// the serial in place of whatever name the device has by then.
							if (name.matches("\\d{14}") && !mDeviceMap.containsKey(device.getAddress())) {
								mDeviceMap.put(device.getAddress(), name);
							}

							mListAdapter.notifyDataSetChanged();
						}
					}
				} catch (Exception e) {
					// Any failure while reading the device abandons this screen. The Bluetooth
					// connection is reset, demo mode is switched off, the service manager is
					// recreated, and the screen is left as if Back were pressed.
					Log.e(getClass().getName(), "Exception while getting BT device info", e);
					HWServiceManager.getInstance().resetBTConnection();
					EkeyApplication.getApp().setDemoMode(false);
					HWServiceManager.createInstance();
					getOnBackPressedDispatcher().onBackPressed();
				}
			}

			if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				// Lets the finished branch tell a scan seen to start from a finish broadcast with
				// no start seen since the last pause or finish.
				mDiscoveryStarted = true;
				Log.d(getClass().getName(), "Bluetooth discovery started");
			}

			if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				Log.d(getClass().getName(), "Bluetooth discovery finished");
				mViewProgress.setVisibility(View.INVISIBLE);

				// The dialog appears only when a started scan ended with nothing matched. The flag
				// is cleared afterwards, so a second finish does not show the dialog again.
				if (mFoundDevices.isEmpty() && mDiscoveryStarted) {
					showNoDeviceFoundDialog();
				}

				mDiscoveryStarted = false;
			}

			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Reached after onDeviceSelected requested bonding. Only BONDED of the selected
				// device moves on, and other states and devices are ignored.
				if (device.equals(mSelectedDevice) && device.getBondState() == BluetoothDevice.BOND_BONDED) {
					goToRegistrationActivity(device);
				}
			}
		}
	}

	/**
	 * May be null on hardware without Bluetooth, and every use checks for that.
	 */
	private BluetoothAdapter mBtAdapter;
	/**
	 * Set only when onDeviceSelected requests a bond. The bond broadcast and onResume read it to
	 * continue that flow.
	 */
	private BluetoothDevice mSelectedDevice;
	private boolean mDiscoveryStarted;
	private ArrayAdapter<BluetoothDevice> mListAdapter;

	/**
	 * Maps a MAC address to the 14-digit name seen during discovery. It is cleared at each new
	 * scan.
	 */
	private Map<String, String> mDeviceMap;

	ListView mLstDevices;

	private BluetoothBroadcastReceiver mReceiver;
	View mViewProgress;

	/**
	 * Backs mListAdapter directly, so changes made here show up after notifyDataSetChanged.
	 */
	private List<BluetoothDevice> mFoundDevices;

	public DiscoverDevicesActivity() {
		super();
		mReceiver = new BluetoothBroadcastReceiver();
		mFoundDevices = new ArrayList<>();
		mDeviceMap = new HashMap<>();
		// getDefaultAdapter returns null when the device has no Bluetooth.
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.bg_actionbar_top));
		super.onCreate(savedInstanceState);
		useActionBarLogoOnly();

	}

	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothDevice.ACTION_UUID);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// Registered here and unregistered in onPause, so the two calls must stay paired.
		this.registerReceiver(mReceiver, filter);

		// The system's pairing prompt pauses this screen, so a bond it completed then was not
		// received; it moves on here.
		if (mSelectedDevice != null && mSelectedDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
			goToRegistrationActivity(mSelectedDevice);
			return;
		}

		// Every other resume starts a fresh scan and clears the previous results.
		startDiscovery();
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			if (mBtAdapter != null && mBtAdapter.isDiscovering()) {
				mBtAdapter.cancelDiscovery();
			}
			// Once the flag is reset, a finish broadcast cannot show the empty-result dialog until
			// a new start is seen.
			mDiscoveryStarted = false;
		} catch (SecurityException e) {
			//NOOP
		}
		unregisterReceiver(mReceiver);
	}

	/**
	 * Cancels any running scan before starting a new one and empties both the list and the MAC
	 * map, so results from different scans never mix. mListAdapter must already exist, which
	 * initViews ensures. A SecurityException, such as one raised for a missing Bluetooth
	 * permission, is swallowed, and every step after the call that threw is skipped.
	 */
	protected void startDiscovery() {
		try {

			if (mBtAdapter != null && mBtAdapter.isDiscovering()) {
				mBtAdapter.cancelDiscovery();
			}

			if (mViewProgress != null && mViewProgress.getVisibility() == View.INVISIBLE) {
				mViewProgress.setVisibility(View.VISIBLE);
			}

			if (mBtAdapter != null) {
				mBtAdapter.startDiscovery();
			}

			mDeviceMap.clear();

			mFoundDevices.clear();
			mListAdapter.notifyDataSetChanged();
		} catch (SecurityException e) {
			//NOOP
		}
	}

	void initViews() {
		mViewProgress.setVisibility(View.VISIBLE);
		// Resource id 0 is passed because getView builds every row itself. A recycled row is
		// reused only when it is a CommonListCell. Each row shows the MAC as its title and the
		// name as its text.
		mListAdapter = new ArrayAdapter<BluetoothDevice>(this, 0, mFoundDevices) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				BluetoothDevice item = getItem(position);

				CommonListCell cell = null;
				if (convertView != null && convertView instanceof CommonListCell) {
					cell = (CommonListCell) convertView;
				} else {
					cell = new CommonListCell(DiscoverDevicesActivity.this);
				}

				cell.setTitle(item.getAddress());

				cell.setText(item.getName());
				cell.setResId(R.drawable.icon_lock);
				cell.setCustomDividerVisible(false);

				cell.inflate();

				return cell;
			}

		};

		mLstDevices.setAdapter(mListAdapter);
	}

	/**
	 * Passes the device name to the Bluetooth manager, drops its current connection, then logs in
	 * by that name. Whether login succeeds or fails, the stored serial is reset to "-1", the bond
	 * is removed, and a new scan starts.
	 */
	protected void connectAndSwitchFS(final BluetoothDevice device) {
		BluetoothManager.getInstance().setCurrentDeviceName(device.getName());
		BluetoothManager.getInstance().onConnectionLost();
		HWServiceManager.getInstance().login(device.getName(), new ResultDeviceHandler() {

			@Override
			protected void onResult(BtDevice btDevice) {
				Log.d(getClass().getName(), "switch FS started");
				BluetoothManager.getInstance().onConnectionLost();
				BundleSettings.setSerialnumber("-1");
				unpairDevice(device);
				startDiscovery();
			}

			@Override
			protected void onError(Exception error) {
				super.onError(error);
				BundleSettings.setSerialnumber("-1");
				unpairDevice(device);
				startDiscovery();
			}
		});
	}

	/**
	 * Any failure, including the method being absent, is only logged.
	 */
	private void unpairDevice(BluetoothDevice device) {
		try {
			// removeBond is hidden API, so it is called via reflection
			Method m = device.getClass().getMethod("removeBond", (Class[]) null);
			m.invoke(device, (Object[]) null);
		} catch (Exception e) {
			Log.e(DiscoverDevicesActivity.this.getClass().getName(), e.getMessage());
		}
	}

	/**
	 * An unbonded device starts bonding, and the next step is left to the bond broadcast or to
	 * onResume. A device that is already bonded or bonding goes straight to the result. So does an
	 * unbonded one whose bond request threw.
	 */
	void onDeviceSelected(BluetoothDevice device) {
		if (device.getBondState() == BluetoothDevice.BOND_NONE) {
			try {
				mSelectedDevice = device;
				mBtManager.createBond(device);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		goToRegistrationActivity(device);
	}

	/**
	 * Finishes with RESULT_OK and the extras "serial" and "mac". For example, a device reporting
	 * name N at MAC M, where discovery recorded M with the 14-digit name S, returns serial S.
	 * Without a map entry it returns N.
	 */
	private void goToRegistrationActivity(BluetoothDevice device) {
		String serial = device.getName();
		String mac = device.getAddress();

		if (mDeviceMap.containsKey(mac)) {
			String mappedSerial = mDeviceMap.get(mac);
			Log.d(DiscoverDevicesActivity.this.getClass().getName(), "SN Updated: " + serial + " to " + mappedSerial);
			serial = mappedSerial;
		}

		mBtManager.setCurrentBtDevice(device);

		Intent resultIntent = new Intent();
		resultIntent.putExtra("serial", serial);
		resultIntent.putExtra("mac", mac);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * The OK button closes the screen without setting a result, so the caller receives
	 * RESULT_CANCELED.
	 */
	public void showNoDeviceFoundDialog() {
		Dialogs.showTextOnlyDialog(this, getString(R.string.bluetooth_conn_notFound),
				getString(R.string.info_no_bt_fingerscanner_found), null, null, getString(R.string.ok),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}
}
