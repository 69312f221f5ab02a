package at.ekey.oem.hwservice.bluetooth;

/**
 * One query parameter of a request. Its string form is the pair as it is written into the
 * message: {@code key=value}.
 */
public class BluetoothParam {

    private String key;
    private String value;

    public BluetoothParam(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
