/*
 * Parses a device answer into a BtDevice. JsonAnswer.body strips the leading status digits and the
 * end-of-transmission byte, and Jackson maps what remains.
 */
package at.ekey.oem.hwservice.handler;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;

import at.ekey.oem.data.BtDevice;

public class ResultDeviceHandler extends ResultHandler<BtDevice> {

    @Override
    public BtDevice tryParse( String jsonFAS ) throws JsonParseException,
            JsonMappingException, IOException {
        return JsonAnswer.MAPPER.readValue( JsonAnswer.body( jsonFAS ), BtDevice.class );
    }
}
