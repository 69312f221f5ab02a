package at.ekey.oem.data.enums;

/**
 * The company a device belongs to. The value is what the device sends and what BundleSettings
 * stores.
 */
public enum CompanyEnum {
	OEM(0),
	EKEY(1),
	MSL(2);

	private int value;

	CompanyEnum(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	/**
	 * Returns null for a value no constant has.
	 */
	public static CompanyEnum byValue(int value)
	{
		for (CompanyEnum company : values()) {
			if (company.value == value) {
				return company;
			}
		}
		return null;
	}
}
