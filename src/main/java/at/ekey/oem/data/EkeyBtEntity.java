package at.ekey.oem.data;

import android.util.Log;

import java.io.IOException;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Base of every entity sent to the device as a request body.
 */
public abstract class EkeyBtEntity {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * The body as it follows the request line: a newline, then the entity as JSON.
	 */
	@JsonIgnore
	public String getJsonString()
	{
		try {
			return "\n" + MAPPER.writeValueAsString(this);
		} catch (IOException e) {
			Log.e(getClass().getName(), "Error while serializing entity", e);
			throw new RuntimeException(e);
		}
	}
}
