/*
 * Parses a device answer into a list of User entries once JsonAnswer.body has stripped the status
 * digits and the end byte.
 */
package at.ekey.oem.hwservice.handler;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.type.TypeReference;

import at.ekey.oem.data.User;

public class ResultListUserHandler extends ResultHandler<List<User>> {

    @Override
    public List<User> tryParse( String jsonFAS ) throws JsonParseException,
            JsonMappingException, IOException {
        // The anonymous TypeReference keeps the element type, so Jackson builds User objects
        // rather than maps.
        return JsonAnswer.MAPPER.readValue( JsonAnswer.body( jsonFAS ), new TypeReference<List<User>>() {
        } );
    }
}
