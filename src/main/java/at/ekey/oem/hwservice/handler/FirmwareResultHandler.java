package at.ekey.oem.hwservice.handler;

/**
 * Handler for a firmware update sent in packages. Besides the result it receives the progress
 * after each acknowledged package, posted to the creating thread like the result.
 */
public class FirmwareResultHandler extends ResultVoidHandler {

    public final void onServiceProgress( final int size, final int progress ) {
        _handler.post( new Runnable() {
            @Override
            public void run() {
                onProgress( size, progress );
            }
        } );
    }

    /**
     * @param size     the number of packages
     * @param progress the number of packages acknowledged so far
     */
    protected void onProgress( int size, int progress ) {
    }
}
