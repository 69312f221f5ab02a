/*
 * Callback that receives an exception from the Bluetooth connection.
 */
package at.ekey.oem.hwservice.bluetooth;

public interface OnBtErrorListener {

    void onBluetoothError(Exception exception);
}
