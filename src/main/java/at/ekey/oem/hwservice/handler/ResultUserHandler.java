/*
 * Parses a device answer into one User. The status digits and the end-of-transmission byte are
 * removed by JsonAnswer.body before Jackson maps it.
 */
package at.ekey.oem.hwservice.handler;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;

import at.ekey.oem.data.User;

public class ResultUserHandler extends ResultHandler<User> {

    @Override
    public User tryParse( String jsonFAS ) throws JsonParseException,
            JsonMappingException, IOException {
        return JsonAnswer.MAPPER.readValue( JsonAnswer.body( jsonFAS ), User.class );
    }
}
