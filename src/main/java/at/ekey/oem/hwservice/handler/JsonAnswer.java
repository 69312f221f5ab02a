package at.ekey.oem.hwservice.handler;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Reads the JSON part of a device answer as BluetoothManager hands it to tryParse: the status code
 * digits first, then the JSON, then the end-of-transmission byte.
 */
final class JsonAnswer {

    static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonAnswer() {
    }

    static String body( String answer ) {
        int start = 0;
        while ( start < answer.length() && Character.isDigit( answer.charAt( start ) ) ) {
            start++;
        }
        int end = answer.indexOf( 4 );
        if ( end < start ) {
            end = answer.length();
        }
        return answer.substring( start, end ).trim();
    }
}
