/*
 * Entity carrying a raw firmware image whose JSON form is the bytes themselves rather than a
 * serialized object.
 */
package at.ekey.oem.data;

import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FirmwareBytes extends EkeyBtEntity{

	private byte[] mData;

	public FirmwareBytes(byte[] data)
	{
		this.setData(data);
	}
	
	@JsonIgnore
	public byte[] getData() {
		return mData;
	}

	public void setData(byte[] mData) {
		this.mData = mData;
	}
	
	@Override
	@JsonIgnore
	public String getJsonString()
	{
		try {
			// ISO-8859-1 maps each byte to exactly one character, so the payload passes into the
			// string unchanged after the leading newline.
			return "\n" + new String(mData, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			Log.e(getClass().getName(), "Error while encoding data", e);
			throw new RuntimeException(e);
		}
	}

}
