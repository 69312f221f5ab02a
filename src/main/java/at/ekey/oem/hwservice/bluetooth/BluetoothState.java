/*
 * Connection states, reported as old and new to onStatusChanged.
 */
package at.ekey.oem.hwservice.bluetooth;

public enum BluetoothState {
    Disconnected,
    Searching,
    Connecting,
    Connected
}
