/*
 * Application subclass that keeps a static handle to itself and decides whether the Bluetooth link
 * is dropped when the app goes to the background. A receiver registered in onCreate records
 * Bluetooth being switched on, a location provider being enabled and bond transitions into
 * instance flags. A Foreground listener reads those flags together with the static shouldClose
 * switch, which other code flips through doNotClose and doClose, and then calls into SecurityGuard
 * and HWServiceManager. setLocked spares a single background disconnect.
 */
package at.ekey.oem.application;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import at.ekey.oem.data.enums.CompanyEnum;
import at.ekey.oem.gui.common.SecurityGuard;
import at.ekey.oem.hwservice.service.HWServiceManager;

public class EkeyApplication extends Application {

	private static EkeyApplication application;
	/**
	 * Static so that doNotClose and doClose work without an instance; true means the next
	 * background transition disconnects Bluetooth and the next return runs the resume hook.
	 */
	private static boolean shouldClose = true;
	private CompanyEnum company;
	private boolean isDemoMode;
	/**
	 * Set through setLocked and cleared on every background transition, so it spares only one
	 * disconnect.
	 */
	private boolean mLocked;
	private boolean btTurnedOn = false;
	private boolean locationTurnedOn = false;
	/**
	 * Starts true; a BONDED to NONE transition sets it false, after which each return to the
	 * foreground leaves shouldClose false.
	 */
	private boolean wasBonded = true;

	private Thread thread = null;

	@Override
	public void onCreate() {

		super.onCreate();

		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		this.registerReceiver(mBroadcastReceiver, filter);
		
		// BundleSettings and other static callers reach a Context through getApp, so they depend
		// on this assignment having run.
		application = this;
		
		Foreground.Listener myListener = new Foreground.Listener(){
			public void onBecameForeground(){
				// Checked before the blocks below reset shouldClose, so a doNotClose issued before
				// leaving also skips the resume hook on this return.
				if (shouldClose)
				{
					SecurityGuard.onResumeBackground(getBaseContext());
				}

				if (btTurnedOn) {
					shouldClose = true;
					btTurnedOn = false;
				}

				if (locationTurnedOn) {
					shouldClose = true;
					locationTurnedOn = false;
				}

				// Net result: shouldClose ends true when wasBonded is true and false otherwise;
				// the Bluetooth and location flags are only consumed here.
				if (wasBonded) {
					if (!shouldClose) {
						shouldClose = true;
					}
				} else {
					if (!wasBonded) {
						doNotClose();
					}
				}
			}

			public void onBecameBackground(Activity activity){
				BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				// A missing or disabled adapter skips the disconnect, as does a pending lock.
				if (bluetoothAdapter!=null && bluetoothAdapter.isEnabled() && !mLocked) {
					if (shouldClose) {
						closeBTConnection();
						SecurityGuard.onStopBackground(getBaseContext());
					}
				}
				mLocked = false;

			}
		};
		Foreground foreground = Foreground.get(this);
		foreground.addListener(myListener);
	}

	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// ERROR is the fallback when the extra is absent, so only an explicit STATE_ON
				// sets the flag.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				if (state == BluetoothAdapter.STATE_ON) {
					btTurnedOn = true;
				}
			} else if(action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
				LocationManager manager = (LocationManager ) context.getSystemService(Context.LOCATION_SERVICE);
				boolean gpsOn = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				boolean networkOn = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				if (gpsOn || networkOn) {
					locationTurnedOn = true;
				}
			} else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {

				// Get the state
				int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
				int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);

				// Both extras fall back to -1, so an intent lacking them matches none of these
				// branches and leaves wasBonded as it was.
				if(previousBondState == BluetoothDevice.BOND_NONE && bondState == BluetoothDevice.BOND_BONDING) {
					// bonding in progress, nothing to track yet
				} else if(previousBondState == BluetoothDevice.BOND_BONDING && bondState == BluetoothDevice.BOND_BONDED) {
					wasBonded = true;
				} else if(previousBondState == BluetoothDevice.BOND_BONDED && bondState == BluetoothDevice.BOND_NONE) {
					wasBonded = false;
				}

			}
		}
	};
	
	public static void doNotClose()
	{
		shouldClose = false;
	}
	
	public static void doClose()
	{
		shouldClose = true;
	}

	public void closeBTConnection() {
		HWServiceManager.getInstance().disconnectBT();
	}
	
	public static EkeyApplication getApp()
	{
		return application;
	}

	public boolean isDemoMode() {
		return isDemoMode;
	}

	public void setDemoMode(boolean demoMode) {
		isDemoMode = demoMode;
	}

	public CompanyEnum getCompany() {
		return company;
	}

	public void setCompany(final CompanyEnum company){
		this.company = company;
	}

	public boolean isCompany(final CompanyEnum company)
	{
		return this.company == company;
	}

	public void setLocked(boolean locked)
	{
		mLocked = locked;
	}
	
}
