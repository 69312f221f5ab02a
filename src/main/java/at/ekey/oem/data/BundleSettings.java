/*
 * Static access to persisted app settings: flags, codes, serial number, device MAC and company
 * live in the default SharedPreferences under the key constants below, while firmware update data
 * for two targets, SE and FS, lives in a separate FirmwareSettings_ store. Every preference call
 * gets its Context from EkeyApplication.getApp, so these methods depend on the application's
 * onCreate having run. Writes use apply, which updates the in-memory preferences at once and
 * persists to disk asynchronously. isFirmwareAvailable compares the stored firmware versions with
 * those of the device held by DatabaseManager.
 */
package at.ekey.oem.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.data.enums.CompanyEnum;
import at.ekey.oem.database.DatabaseManager;

import java.sql.SQLException;

public class BundleSettings {
	private static final String SECUREAPPCODEENABLED = "SECUREAPPCODEENABLED";
	private static final String SECURE_USER_CODE_ENABLED = "SECUREUSERCODEENABLED";
	private static final String SECUREAPPCODE = "SECUREAPPCODE";
	private static final String SECUREDEVICECODE = "SECUREDEVICECODE";
	private static final String DEVICEMAC = "DEVICEMAC";
	private static final String SECURE_USER_CODE = "SECUREUSERCODE";
	private static final String SERIALNUMBER = "SERIALNUMBER";
	private static final String COMPANY = "COMPANY";
	private static final String DISCLAIMER_READ = "DISCLAIMER_READ";
	private static final String BLUETOOTH_NOT_ALWAYS_ACTIVE = "BLUETOOTHNOTALWAYSACTIVE";
	private static final String IS_SE_MICRO_PLUS = "IS_SE_MICRO_PLUS";
	private static final String FS_FW_VERSION = "FS_FW_VERSION";

	public static final int FIRMWARE_TYPE_SCANNER = 1;
	public static final int FIRMWARE_TYPE_CONTROL_UNIT = 2;

	public static void setDisclaimerRead(boolean read)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		editor.putBoolean(DISCLAIMER_READ, read);
		editor.apply();
	}

	public static boolean isDisclaimerRead()
	{
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(DISCLAIMER_READ, false);
	}

	public static void setSerialnumber(String sn)
	{
		SharedPreferences.Editor editor = PreferenceManager .getDefaultSharedPreferences(getContext()).edit();
		editor.putString(SERIALNUMBER, sn);
		editor.apply();
	}

	/**
	 * Removes all four entries of both targets, after which isFirmwareAvailableSE and
	 * isFirmwareAvailableFS return false until new values are stored.
	 */
	public static void clearFirmwareSettings(Context context)
	{
		FirmwareSettings_ firmwareSettings = new FirmwareSettings_(context);
		firmwareSettings.changeLogFS().remove();
		firmwareSettings.versionNumberFS().remove();
		firmwareSettings.serialNumberFS().remove();
		firmwareSettings.typeFS().remove();

		firmwareSettings.changeLogSE().remove();
		firmwareSettings.versionNumberSE().remove();
		firmwareSettings.serialNumberSE().remove();
		firmwareSettings.typeSE().remove();
	}

	/**
	 * Returns a bit set: 1 when the stored SE firmware differs from the device, 2 when the FS
	 * firmware does, so 3 means both and 0 neither. For a Micro Plus device SE is compared with
	 * getSwVersion and FS with getExtFSSwVersion; otherwise SE is compared with getDeviceSwVersion
	 * and FS with getSwVersion.
	 */
	public static int isFirmwareAvailable(Context context) {
		int available = 0;
		try {
			BtDevice device = DatabaseManager.getInstance().getDevice();
			if (device.isMicroPlus()) {
				if (isFirmwareAvailableSE(context, device.getSwVersion())) {
					available++;
				}
				if (isFirmwareAvailableFS(context, device.getExtFSSwVersion())) {
					available+=2;
				}
			} else {
				if (isFirmwareAvailableSE(context, device.getDeviceSwVersion())) {
					available++;
				}
				if (isFirmwareAvailableFS(context, device.getSwVersion())) {
					available+=2;
				}
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return available;
	}

	public static boolean isFirmwareAvailableSE(Context context, String deviceVersion)
	{
		FirmwareSettings_ firmwareSettings = new FirmwareSettings_(context);
		// An update counts as available when a version is stored and differs from the device's; a
		// null deviceVersion therefore also yields true once a version is stored.
		return firmwareSettings.versionNumberSE().exists() &&
				!firmwareSettings.versionNumberSE().get().equals(deviceVersion);
	}

	public static boolean isFirmwareAvailableFS(Context context, String deviceVersion)
	{
		FirmwareSettings_ firmwareSettings = new FirmwareSettings_(context);
		return firmwareSettings.versionNumberFS().exists() &&
				!firmwareSettings.versionNumberFS().get().equals(deviceVersion);
	}

	public static FirmwareSettings_ getFirmwareSettings(Context context)
	{
		return new FirmwareSettings_(context);
	}

	/**
	 * Writes all four SE entries together so changelog, version, serial number and type describe
	 * the same offer.
	 */
	public static void setFirmwareAvailableSE(Context context, String serialNumber, String versionNumber, String changeLog, int type)
	{
		FirmwareSettings_ firmwareSettings = new FirmwareSettings_(context);
		firmwareSettings.changeLogSE().put(changeLog);
		firmwareSettings.versionNumberSE().put(versionNumber);
		firmwareSettings.serialNumberSE().put(serialNumber);
		firmwareSettings.typeSE().put(type);
	}

	/**
	 * Same as setFirmwareAvailableSE for the FS entries; the version stored here is what
	 * isFirmwareAvailableFS compares against.
	 */
	public static void setFirmwareAvailableFS(Context context, String serialNumber, String versionNumber, String changeLog, int type)
	{
		FirmwareSettings_ firmwareSettings = new FirmwareSettings_(context);
		firmwareSettings.changeLogFS().put(changeLog);
		firmwareSettings.versionNumberFS().put(versionNumber);
		firmwareSettings.serialNumberFS().put(serialNumber);
		firmwareSettings.typeFS().put(type);
	}

	public static String getSerialnumber()
	{
		// Returns the string -1 when no serial number has been saved.
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getString(SERIALNUMBER, "-1");
	}

	public static void setAppCodeEnabled(boolean enabled) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		editor.putBoolean(SECUREAPPCODEENABLED, enabled);
		editor.apply();
	}

	public static boolean getAppCodeEnabled() {
		// Reads as enabled until setAppCodeEnabled(false) has been stored.
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(SECUREAPPCODEENABLED, true);
	}

	public static String getSecureAppCode()
	{
		// Falls back to 9999 when nothing is stored; getSecureDeviceCode uses the same fallback.
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getString(SECUREAPPCODE, "9999");
	}

	public static void setSecureAppCode(String code)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		editor.putString(SECUREAPPCODE, code);
		editor.apply();
	}

	public static String getSecureDeviceCode()
	{
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getString(SECUREDEVICECODE, "9999");
	}

	public static void setSecureDeviceCode(String code)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		editor.putString(SECUREDEVICECODE, code);
		editor.apply();
	}

	public static void setDeviceMac(String mac) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		editor.putString(DEVICEMAC, mac);
		editor.apply();
	}

	public static String getDeviceMac() {
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getString(DEVICEMAC,"");
	}

	public static void setSecureUserModeEnabled(boolean enabled) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		editor.putBoolean(SECURE_USER_CODE_ENABLED, enabled);
		editor.apply();
	}

	public static boolean getSecureUserModeEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(SECURE_USER_CODE_ENABLED, false);
	}

	public static void setSecureUserCode(String code) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		editor.putString(SECURE_USER_CODE, code);
		editor.apply();
	}

	public static String getSecureUserCode() {
		// Unset, this reads as the string 0, unlike the app and device codes, which fall back to
		// 9999.
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getString(SECURE_USER_CODE, "0");
	}

	public static void setBluetoothNotAlwaysActive(boolean notAlwaysActive) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		editor.putBoolean(BLUETOOTH_NOT_ALWAYS_ACTIVE, notAlwaysActive);
		editor.apply();
	}

	public static boolean getBluetoothNotAlwaysActive() {
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(BLUETOOTH_NOT_ALWAYS_ACTIVE, false);
	}

	public static void setCompany(int company)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		editor.putInt(COMPANY,company);
		editor.apply();
	}

	public static CompanyEnum getCompany()
	{
		// Stored as the enum's int value; with nothing stored, the value of CompanyEnum.OEM is
		// looked up, and the mapping back is left to CompanyEnum.byValue.
		return CompanyEnum.byValue(PreferenceManager.getDefaultSharedPreferences(getContext()).getInt(COMPANY,CompanyEnum.OEM.getValue()));
	}

	public static void setFsFirmwareVersion(String version)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		editor.putString(FS_FW_VERSION,version);
		editor.apply();
	}

	public static String getFsFirmwareVersion()
	{
		// An unset FS firmware version reads as the string 0.
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getString(FS_FW_VERSION, "0");
	}

	/**
	 * Returns the instance stored in EkeyApplication.onCreate, null before that has run.
	 */
	private static Context getContext()
	{
		return EkeyApplication.getApp();
	}
}
