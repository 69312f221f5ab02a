package at.ekey.oem.hwservice.bluetooth;

/**
 * The request method written at the start of each message (see BluetoothManager.serializeMessage).
 */
public enum BluetoothAction {
    GET,
    POST,
    PUT,
    DELETE
}
