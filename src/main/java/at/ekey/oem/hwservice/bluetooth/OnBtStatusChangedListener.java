/*
 * Callback for connection state changes, each sent request and each received answer.
 */
package at.ekey.oem.hwservice.bluetooth;

public interface OnBtStatusChangedListener {

    void onStatusChanged(BluetoothState oldState, BluetoothState newState);

    void onSendRequest();

    void onReceiveAnswer();
}
