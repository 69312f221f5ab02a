package at.ekey.oem.data.enums;

/**
 * Error types of the hardware service. The status code is the number the device answers with;
 * NoConnection, ConnectionTimeout and DeserializationFailed are raised by the app itself.
 */
public enum HWExceptionEnum {
	Ok(200),
	LastAccessDeleted(205),
	AccessDenied(401),
	AccessProtected(403),
	NotFound(404),
	FunctionNotAllowed(405),
	NotCompatibleFingerScanner(406),
	ScanTimeout(408),
	CodeIdentical(409),
	PairControlUnitFirst(412),
	DeserializationFailed(422),
	EnterCodeOnControlUnit(428),
	AccessBlocked(429),
	Unkown(500),
	NoConnection(503),
	ConnectionTimeout(504),
	MaxReached(507);

	private int statusCode;

	HWExceptionEnum(int statusCode)
	{
		this.statusCode = statusCode;
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	/**
	 * Any status code no constant has, such as 666, gives Unkown.
	 */
	public static HWExceptionEnum getEnumByValue(int statusCode)
	{
		for (HWExceptionEnum type : values()) {
			if (type.statusCode == statusCode) {
				return type;
			}
		}
		return Unkown;
	}
}
