package at.ekey.oem.hwservice.handler;

import at.ekey.oem.data.enums.HWExceptionEnum;

/**
 * An error the fingerscanner answered with (its status code) or one the app maps onto the same
 * types (no connection, timeout, unreadable answer).
 */
public class HWException extends Exception {

    private static final long serialVersionUID = 1L;

    private final HWExceptionEnum errorType;

    public HWException( HWExceptionEnum errorType ) {
        super( "Device error " + errorType );
        this.errorType = errorType;
    }

    public HWExceptionEnum getErrorType() {
        return errorType;
    }
}
