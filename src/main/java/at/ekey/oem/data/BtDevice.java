package at.ekey.oem.data;

import at.ekey.oem.data.enums.BrightnessEnum;
import at.ekey.oem.data.enums.CompanyEnum;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The paired device as it answers GET device: the fingerscanner (serial number and software
 * version), the controller (device serial number and software version), the external scanner of a
 * MicroPlus, its settings and its features. The same JSON is the body of PUT device.
 */
@DatabaseTable
@JsonIgnoreProperties(ignoreUnknown=true)
public class BtDevice extends EkeyBtEntity{

	/**
	 * Positions in the features string. Each is '1' when the device has the feature.
	 */
	private static final int FEATURE_RELAY_MODIFY = 0;
	private static final int FEATURE_ADMIN_FINGER = 1;
	private static final int FEATURE_USER_COUPLE_CODE = 2;
	private static final int FEATURE_RFID = 4;
	private static final int FEATURE_BT_INVISIBILITY = 5;
	private static final int FEATURE_BT_ENABLED = 7;
	/**
	 * '1' keeps Bluetooth always on, '0' makes it active only when needed.
	 */
	private static final int FEATURE_BT_ALWAYS_ON = 8;

	@DatabaseField(id=true)
	private long id;

	@DatabaseField
	private String swVersion;

	/**
	 * Null while no hardware is configured.
	 */
	@DatabaseField
	private Integer configuredHW;

	@DatabaseField
	private String serialNumber;

	@DatabaseField
	private String deviceSwVersion;

	@DatabaseField
	private String deviceSerialNumber;

	@DatabaseField
	private boolean microPlus = false;

	@DatabaseField
	private BrightnessEnum brightness = BrightnessEnum.BrightnessOn;

	/**
	 * One character '0' or '1' per feature, see the FEATURE_ positions.
	 */
	@DatabaseField
	private String features = "";

	/**
	 * Stored by name in the column upgradeVersion3 adds; JSON carries its value.
	 */
	@DatabaseField
	private CompanyEnum company;

	@DatabaseField
	private String extFSSwVersion;

	@DatabaseField
	private String extFSSerialNumber;

	public BtDevice() {
		super();
	}

	public BtDevice(String swVersion, Integer configuredHW, String serialNumber,
			String deviceSwVersion, String deviceSerialNumber, boolean microPlus,
			BrightnessEnum brightness, long id, String features, CompanyEnum company) {
		super();
		this.swVersion = swVersion;
		this.configuredHW = configuredHW;
		this.serialNumber = serialNumber;
		this.deviceSwVersion = deviceSwVersion;
		this.deviceSerialNumber = deviceSerialNumber;
		this.microPlus = microPlus;
		this.brightness = brightness;
		this.id = id;
		this.features = features;
		this.company = company;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getSwVersion() {
		return swVersion;
	}

	public void setSwVersion(String swVersion) {
		this.swVersion = swVersion;
	}

	public Integer getConfiguredHW() {
		return configuredHW;
	}

	public void setConfiguredHW(Integer configuredHW) {
		this.configuredHW = configuredHW;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getDeviceSwVersion() {
		return deviceSwVersion;
	}

	public void setDeviceSwVersion(String deviceSwVersion) {
		this.deviceSwVersion = deviceSwVersion;
	}

	public String getDeviceSerialNumber() {
		return deviceSerialNumber;
	}

	public void setDeviceSerialNumber(String deviceSerialNumber) {
		this.deviceSerialNumber = deviceSerialNumber;
	}

	public String getExtFSSwVersion() {
		return extFSSwVersion;
	}

	public void setExtFSSwVersion(String extFSSwVersion) {
		this.extFSSwVersion = extFSSwVersion;
	}

	public String getExtFSSerialNumber() {
		return extFSSerialNumber;
	}

	public void setExtFSSerialNumber(String extFSSerialNumber) {
		this.extFSSerialNumber = extFSSerialNumber;
	}

	public boolean isMicroPlus() {
		return microPlus;
	}

	public void setMicroPlus(boolean microPlus) {
		this.microPlus = microPlus;
	}

	@JsonIgnore
	public BrightnessEnum getBrightness() {
		return brightness;
	}

	@JsonIgnore
	public void setBrightness(BrightnessEnum brightness) {
		this.brightness = brightness;
	}

	/**
	 * JSON carries the brightness as its ordinal, the LED bar position.
	 */
	@JsonProperty("brightness")
	public int getBrightnessInt() {
		return brightness.ordinal();
	}

	@JsonProperty("brightness")
	public void setBrightnessInt(int brightness) {
		this.brightness = BrightnessEnum.values()[brightness];
	}

	public String getFeatures() {
		return features;
	}

	public void setFeatures(String features) {
		this.features = features;
	}

	@JsonIgnore
	public CompanyEnum getCompany() {
		return company;
	}

	@JsonIgnore
	public void setCompany(CompanyEnum company) {
		this.company = company;
	}

	/**
	 * -1 while no company is set. An unknown value leaves the company unset.
	 */
	@JsonProperty("company")
	public int getCompanyValue() {
		return company == null ? -1 : company.getValue();
	}

	@JsonProperty("company")
	public void setCompanyValue(int company) {
		this.company = CompanyEnum.byValue(company);
	}

	@JsonIgnore
	public boolean isRelayModifyEnabled() {
		return hasFeature(FEATURE_RELAY_MODIFY);
	}

	@JsonIgnore
	public boolean isHasAdminFinger() {
		return hasFeature(FEATURE_ADMIN_FINGER);
	}

	@JsonIgnore
	public boolean isUserCoupleCodeDefined() {
		return hasFeature(FEATURE_USER_COUPLE_CODE);
	}

	public boolean hasRFID() {
		return hasFeature(FEATURE_RFID);
	}

	@JsonIgnore
	public boolean isBtInvisibilitySupportedByFW() {
		return hasFeature(FEATURE_BT_INVISIBILITY);
	}

	@JsonIgnore
	public boolean isBtEnabled() {
		return hasFeature(FEATURE_BT_ENABLED);
	}

	@JsonIgnore
	public boolean isBtNotAlwaysActive() {
		return !hasFeature(FEATURE_BT_ALWAYS_ON);
	}

	/**
	 * 1 keeps Bluetooth always on, 0 lets it be active only when needed. It is sent to the device
	 * with the features.
	 */
	@JsonIgnore
	public void setBluetoothOn(int bluetoothOn) {
		setFeature(FEATURE_BT_ALWAYS_ON, bluetoothOn == 1);
	}

	/**
	 * Positions beyond the end of the features string count as '0'.
	 */
	private boolean hasFeature(int position) {
		return features != null && features.length() > position && features.charAt(position) == '1';
	}

	private void setFeature(int position, boolean on) {
		StringBuilder builder = new StringBuilder(features == null ? "" : features);
		while (builder.length() <= position) {
			builder.append('0');
		}
		builder.setCharAt(position, on ? '1' : '0');
		features = builder.toString();
	}

	@Override
	public String toString() {
		return "BtDevice [id=" + id + ", serialNumber=" + serialNumber + ", swVersion=" + swVersion
				+ ", deviceSerialNumber=" + deviceSerialNumber + ", deviceSwVersion="
				+ deviceSwVersion + ", microPlus=" + microPlus + ", brightness=" + brightness
				+ ", features=" + features + ", company=" + company + "]";
	}

}
