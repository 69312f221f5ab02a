package at.ekey.oem.hwservice.service;

import at.ekey.oem.data.Access;
import at.ekey.oem.data.BtDevice;
import at.ekey.oem.data.Relay;
import at.ekey.oem.data.User;
import at.ekey.oem.hwservice.handler.FirmwareResultHandler;
import at.ekey.oem.hwservice.handler.ResultDeviceHandler;
import at.ekey.oem.hwservice.handler.ResultListAccessHandler;
import at.ekey.oem.hwservice.handler.ResultListRelayHandler;
import at.ekey.oem.hwservice.handler.ResultListUserHandler;
import at.ekey.oem.hwservice.handler.ResultUserHandler;
import at.ekey.oem.hwservice.handler.ResultVoidHandler;

/**
 * All calls the screens make to the fingerscanner. HWServiceImpl sends them over Bluetooth and
 * keeps the local database in step; HWServiceTestImpl answers them in demo mode.
 */
public interface HWService {

    /**
     * Where a read request is answered from: the device, the local database or both (the
     * database answer arrives through onDbResult, the device answer through onResult).
     */
    enum ServiceRqMode {
        Bluetooth,
        Database,
        Both
    }

    void login(String serialnumber, ResultDeviceHandler handler);

    void login(String serialnumber, ResultDeviceHandler handler, boolean sendAppCode);

    void loginSecCode(String serialnumber, String deviceSecCode, ResultDeviceHandler handler);

    void getDeviceStatus(String serialnumber, ResultDeviceHandler handler);

    void updateDimmed(BtDevice btDevice, ResultVoidHandler handler);

    void updateBluetoothOn(BtDevice btDevice, ResultVoidHandler handler);

    void resetScanSystem(String serialNumber, ResultVoidHandler handler);

    void resetAppData();

    void resetBTConnection();

    void disconnectBT();

    void changeAppAndHWCode(String appCode, String hwCode, String userCode, ResultVoidHandler handler);

    void getUser(ResultListUserHandler handler, ServiceRqMode mode);

    void deleteUser(int userId, ResultVoidHandler handler);

    void updateUser(User user, ResultVoidHandler handler);

    void createUser(User user, ResultUserHandler handler);

    void getAccessRightsByUser(int userId, ResultListAccessHandler handler, ServiceRqMode mode);

    void getAccessRightsByRelay(int relayId, ResultListAccessHandler handler, ServiceRqMode mode);

    void createAccessRight(Access access, ResultVoidHandler handler);

    void deleteAccessRight(Access access, ResultVoidHandler handler);

    void cancelAccessRightCreation(ResultVoidHandler handler);

    void getRelays(ResultListRelayHandler handler, ServiceRqMode mode);

    void updateRelay(Relay relay, ResultVoidHandler handler);

    void openRelay(int relayId, ResultVoidHandler handler);

    void updateFirmware(byte[] bytes, FirmwareResultHandler handler, int type);

    void cancelFirmwareUpdate();
}
