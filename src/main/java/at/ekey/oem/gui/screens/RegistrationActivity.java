package at.ekey.oem.gui.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import at.ekey.oem.R;
import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.data.BtDevice;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.database.DatabaseHelper;
import at.ekey.oem.database.DatabaseManager;
import at.ekey.oem.debug.BluetoothTestActivity_;
import at.ekey.oem.gui.base.BaseActivity;
import at.ekey.oem.hwservice.handler.ResultDeviceHandler;
import at.ekey.oem.hwservice.service.HWServiceManager;

import java.sql.SQLException;

/**
 * Launcher screen. The fingerscanner is picked in the device search, the coupling code is asked
 * for in SecCodeActivity, and after the login the main screen opens. A scanner registered before
 * (stored serial other than "-1" and its address) is logged in at once. Demo mode runs without a
 * scanner.
 */
public class RegistrationActivity extends BaseActivity {

	private static final int REQUEST_DISCOVER = 1;
	private static final int REQUEST_SECCODE = 2;

	TextView mSerialnumber;

	Button mBtnBtTest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.bg_actionbar_top));
		super.onCreate(savedInstanceState);
		useActionBarLogoOnly();
	}

	void afterViews() {
		findViewById(R.id.activity_registration_btndemo).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				demoClicked();
			}
		});

		// a returning user does not pair again; demo mode leaves a serial but no scanner address
		String serial = BundleSettings.getSerialnumber();
		if (!serial.equals("-1") && !BundleSettings.getDeviceMac().equals("")) {
			mSerialnumber.setText(serial);
			login();
		}
	}

	void onSerialNumberClicked() {
		DiscoverDevicesActivity_.intent(this).startForResult(REQUEST_DISCOVER);
	}

	/**
	 * Without a picked scanner the device search opens first.
	 */
	void loginClicked() {
		String serial = mSerialnumber.getText().toString();
		if (serial.length() == 0) {
			onSerialNumberClicked();
			return;
		}
		SecCodeActivity_.IntentBuilder_ builder = SecCodeActivity_.intent(this);
		builder.get().setData(Uri.parse(serial));
		builder.startForResult(REQUEST_SECCODE);
	}

	void bttestClicked() {
		BluetoothTestActivity_.intent(this).start();
	}

	/**
	 * Demo mode: HWServiceTestImpl answers from the dummy device and data seeded here.
	 */
	void demoClicked() {
		EkeyApplication.getApp().setDemoMode(true);
		HWServiceManager.createInstance();

		DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
		helper.fillBtDeviceData();
		helper.fillDummyData();
		try {
			BtDevice device = DatabaseManager.getInstance().getDevice();
			BundleSettings.setSerialnumber(device.getSerialNumber());
		} catch (SQLException e) {
			handleSQLError(e);
			return;
		}
		goToMain();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null) {
			return;
		}

		if (requestCode == REQUEST_DISCOVER) {
			String serial = data.getStringExtra("serial");
			String mac = data.getStringExtra("mac");

			mSerialnumber.setText(serial);
			BundleSettings.setDeviceMac(mac);
			mBtManager.setCurrentDeviceName(serial);
			mBtManager.setCurrentDeviceMac(mac);
		} else if (requestCode == REQUEST_SECCODE) {
			BundleSettings.setSerialnumber(data.getData().toString());
			login();
		}
	}

	public void login() {
		HWServiceManager.getInstance().login(BundleSettings.getSerialnumber(), new ResultDeviceHandler() {

			@Override
			protected void onResult(BtDevice result) {
				goToMain();
			}

			@Override
			protected void onError(Exception e) {
				super.onError(e);
				if (!handleBtError(e)) {
					handleUnknownError(e);
				}
			}
		});
	}

	private void goToMain() {
		MainTabActivity_.intent(this).start();
		finish();
	}
}
