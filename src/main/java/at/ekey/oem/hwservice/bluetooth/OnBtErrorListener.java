package at.ekey.oem.hwservice.bluetooth;

public interface OnBtErrorListener {

    void onBlueoothError(Exception exception);
}
