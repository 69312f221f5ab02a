package at.ekey.oem.data;

/**
 * A firmware image as the firmware server delivers it, ready to be sent to the device in packages.
 */
public class FirmwareUpdate {

	private byte[] firmwareData;

	public FirmwareUpdate(byte[] firmwareData)
	{
		this.firmwareData = firmwareData;
	}

	public byte[] getFirmwareData() {
		return firmwareData;
	}

}
