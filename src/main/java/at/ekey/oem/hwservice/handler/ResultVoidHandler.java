package at.ekey.oem.hwservice.handler;

/**
 * Handler for requests the device only acknowledges: BluetoothManager delivers a null result as
 * soon as the status code is Ok, without parsing.
 */
public class ResultVoidHandler extends ResultHandler<Void> {

    public ResultVoidHandler() {
        super();
    }

    /**
     * @param timeout the timeout in ms, or {@code 0} to wait for the answer without limit
     */
    public ResultVoidHandler( long timeout ) {
        super( timeout );
    }
}
