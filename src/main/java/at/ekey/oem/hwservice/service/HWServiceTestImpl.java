/*
 * Simulates the hardware service so the app can run in demo mode without a scanner. Login accepts
 * only serial numbers with one fixed prefix and answers with a hard-coded BtDevice. Users, access
 * rights, relays and the device itself are read from and written to the local database through
 * DatabaseManager. Security codes and connection data go to BundleSettings. Every result and every
 * SQLException is passed to the handler given by the caller, on the thread that runs the method,
 * and several hardware actions report success without doing anything.
 */
package at.ekey.oem.hwservice.service;

import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.data.Access;
import at.ekey.oem.data.BtDevice;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.data.Relay;
import at.ekey.oem.data.User;
import at.ekey.oem.data.enums.BrightnessEnum;
import at.ekey.oem.data.enums.CompanyEnum;
import at.ekey.oem.data.enums.HWExceptionEnum;
import at.ekey.oem.database.DatabaseHelper;
import at.ekey.oem.database.DatabaseManager;
import at.ekey.oem.hwservice.handler.FirmwareResultHandler;
import at.ekey.oem.hwservice.handler.HWException;
import at.ekey.oem.hwservice.handler.ResultDeviceHandler;
import at.ekey.oem.hwservice.handler.ResultListAccessHandler;
import at.ekey.oem.hwservice.handler.ResultListRelayHandler;
import at.ekey.oem.hwservice.handler.ResultListUserHandler;
import at.ekey.oem.hwservice.handler.ResultUserHandler;
import at.ekey.oem.hwservice.handler.ResultVoidHandler;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class HWServiceTestImpl implements HWService {

    Dao<BtDevice, Long> mDeviceDao;



    @Override
    public void login(String serialnumber, ResultDeviceHandler deviceHandler) {
        // Stays null for any serial without the accepted prefix, which leads to the NotFound error
        // below.
        BtDevice device = null;

        if (serialnumber.startsWith("80164940120")) {
            device = new BtDevice(
                    "6030515",
                    4,
                    "80164940120164",
                    "1493231",
                    "80004312120004",
                    false,
                    BrightnessEnum.BrightnessDimmed,
                    4455778554235698L,
                    "1100110110000000",
                    CompanyEnum.EKEY);
        } else {
            device = null;
        }

        simDelay();

        if (device != null) {
            // Secure user mode follows the device: it is on only when the device has configured
            // hardware and a defined user couple code.
            BundleSettings.setSecureUserModeEnabled(device.getConfiguredHW() != null && device.isUserCoupleCodeDefined());
            deviceHandler.onServiceResult(device);
        } else {
            deviceHandler.onServiceError(new HWException(HWExceptionEnum.NotFound));
        }
    }

    @Override
    public void login(String serialnumber, ResultDeviceHandler deviceHandler, boolean sendAppCode) {

    }

    @Override
    public void loginSecCode(String serialnumber, String secCode, ResultDeviceHandler deviceHandler) {
        // Access is denied unless the serial has the accepted prefix and secCode equals the code
        // already stored. A null serialnumber or secCode throws NullPointerException before any
        // handler is called.
        if (!serialnumber.startsWith("80164940120") || !secCode.equals(BundleSettings.getSecureDeviceCode())) {
            deviceHandler.onServiceError(new HWException(HWExceptionEnum.AccessDenied));
        } else {
            BtDevice device = new BtDevice(
                    "6030515",
                    4,
                    "80164940120164",
                    "1493231",
                    "80004312120004",
                    false,
                    BrightnessEnum.BrightnessDimmed,
                    4455778554235698L,
                    "1100110110000000",
                    CompanyEnum.EKEY);

            simDelay();

            // Stores the code that was just checked, so the stored value ends up the same as
            // before.
            BundleSettings.setSecureDeviceCode(secCode);
            BundleSettings.setSecureUserModeEnabled(device.getConfiguredHW() != null && device.isUserCoupleCodeDefined());

            deviceHandler.onServiceResult(device);
        }
    }

    @Override
    public void getDeviceStatus(String serialnumber, ResultDeviceHandler deviceHandler) {
        simDelay();
        try {
            // Answers with the device stored in the database rather than a built device. A
            // database failure reaches the handler as onServiceError.
            deviceHandler.onServiceResult(DatabaseManager.getInstance().getDevice());
        } catch (SQLException e) {
            deviceHandler.onServiceError(e);
        }
    }

    @Override
    public void updateDimmed(BtDevice device, final ResultVoidHandler resultHandler) {
        // Reports success at once without changing the device or the database.
        resultHandler.onServiceResult(null);
    }

    @Override
    public void updateBluetoothOn(BtDevice device, final ResultVoidHandler resultHandler) {
        resultHandler.onServiceResult(null);
    }

    @Override
    public void resetScanSystem(String serialnumber, final ResultVoidHandler resultHandler) {
        simDelay();

        // A scan-system reset in demo mode is the same as wiping all local app data.
        resetAppData();

        resultHandler.onServiceResult(null);
    }

    @Override
    public void resetAppData() {
        // Puts the app code, device code, user code and serial number back to their start values,
        // turns the app code on again and drops firmware settings. The database is then rebuilt
        // empty, so every user, access right and relay is lost.
        BundleSettings.setSecureAppCode("9999");
        BundleSettings.setSecureDeviceCode("");
        BundleSettings.setSecureUserCode("");
        BundleSettings.setSerialnumber("-1");
        BundleSettings.setAppCodeEnabled(true);
        BundleSettings.clearFirmwareSettings(EkeyApplication.getApp().getApplicationContext());

        //clear whole database
        DatabaseHelper helper = new DatabaseHelper(EkeyApplication.getApp().getApplicationContext());
        helper.resetDatabase();
    }

    @Override
    public void resetBTConnection() {
        // Drops only the link to the device. Unlike resetAppData, it keeps the app and user codes
        // and the database.
        BundleSettings.setSecureDeviceCode("");
        BundleSettings.setSerialnumber("-1");
        BundleSettings.setDeviceMac("");
    }

    @Override
    public void disconnectBT() {

    }


    @Override
    public void changeAppAndHWCode(String newAppCode, String newHWCode,
                                   String newUserCode, final ResultVoidHandler resultHandler) {
        simDelay();
        // The three codes are stored as given, with no check of format or emptiness.
        BundleSettings.setSecureAppCode(newAppCode);
        BundleSettings.setSecureDeviceCode(newHWCode);
        BundleSettings.setSecureUserCode(newUserCode);

        resultHandler.onServiceResult(null);
    }

    @Override
    public void getUser(final ResultListUserHandler resultHandler,
                        ServiceRqMode rqMode) {
        simDelay();
        try {
            // DatabaseManager hands the user list to the handler itself; only a thrown
            // SQLException is reported here.
            DatabaseManager.getInstance().getUser(resultHandler);
        } catch (SQLException e) {
            resultHandler.onServiceError(e);
        }
    }

    @Override
    public void deleteUser(final int userId, final ResultVoidHandler resultHandler) {
        simDelay();
        try {
            DatabaseManager.getInstance().deleteUser(userId);

            resultHandler.onServiceResult(null);
        } catch (SQLException e) {
            resultHandler.onServiceError(e);
        }
    }

    @Override
    public void updateUser(User user, final ResultVoidHandler resultHandler) {
        simDelay();
        try {
            DatabaseManager.getInstance().updateUser(user);

            resultHandler.onServiceResult(null);
        } catch (SQLException e) {
            resultHandler.onServiceError(e);
        }
    }

    @Override
    public void createUser(final User user, final ResultUserHandler resultHandler) {
        simDelay();
        try {
            Dao<User, Integer> dao = DatabaseManager.getInstance().getUserDao();

            // Ids are handed out from 0 upward. The loop asks the DAO for each id in turn and
            // stops at the first gap. For example, with ids 0, 1 and 3 in use it picks 2, and with
            // an empty table it picks 0.
            int useridx = 0;

            //search for a free user index
            while (dao.idExists(useridx)) {
                useridx++;
            }
            // The id must be set before createUser stores the user, and the same object, now
            // carrying its id, is returned to the handler.
            user.setId(useridx);
            DatabaseManager.getInstance().createUser(user);
            resultHandler.onServiceResult(user);
        } catch (SQLException e) {
            resultHandler.onServiceError(e);
        }
    }


    @Override
    public void cancelAccessRightCreation(final ResultVoidHandler resultHandler) {
        resultHandler.onServiceResult(null);
    }

    @Override
    public void cancelFirmwareUpdate() {

    }

    @Override
    public void getAccessRightsByUser(final int userId,
                                      final ResultListAccessHandler resultHandler, ServiceRqMode rqMode) {
        simDelay();
        try {
            DatabaseManager.getInstance().getAccessRightsByUser(userId, resultHandler);
        } catch (SQLException e) {
            resultHandler.onServiceError(e);
        }
    }

    @Override
    public void getAccessRightsByRelay(final int relayId,
                                       final ResultListAccessHandler resultHandler,
                                       ServiceRqMode rqMode) {
        simDelay();
        try {
            DatabaseManager.getInstance().getAccessRightsByRelay(relayId, resultHandler);
        } catch (SQLException e) {
            resultHandler.onServiceError(e);
        }
    }

    @Override
    public void createAccessRight(Access access, ResultVoidHandler resultHandler) {

        try {
            // Blocks the calling thread for 10500 ms before storing. If the sleep is interrupted,
            // the stack trace is printed and the access right is still created.
            Thread.sleep(10500);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        try {
            DatabaseManager.getInstance().createAccess(access);
            resultHandler.onServiceResult(null);
        } catch (SQLException e) {
            resultHandler.onServiceError(e);
        }
    }

    @Override
    public void deleteAccessRight(Access access, final ResultVoidHandler resultHandler) {
        simDelay();

        try {
            // Database errors go to onServiceError instead of being thrown.
            DatabaseManager.getInstance().deleteAccess(access);
            resultHandler.onServiceResult(null);
        } catch (SQLException e) {
            resultHandler.onServiceError(e);
        }
    }


    @Override
    public void getRelays(final ResultListRelayHandler resultHandler, ServiceRqMode rqMode) {
        simDelay();

        try {
            // As with getUser, the relay list is delivered to the handler by DatabaseManager.
            DatabaseManager.getInstance().getRelays(resultHandler);
        } catch (SQLException e) {
            resultHandler.onServiceError(e);
        }

    }

    @Override
    public void updateRelay(Relay relay, final ResultVoidHandler resultHandler) {
        simDelay();
        try {
            DatabaseManager.getInstance().updateRelay(relay);
            resultHandler.onServiceResult(null);
        } catch (SQLException e) {
            e.printStackTrace();
            resultHandler.onServiceError(e);
        }
    }

    @Override
    public void openRelay(int relayId, final ResultVoidHandler resultHandler) {
        // Opening a relay is only reported as done; no relay state changes.
        resultHandler.onServiceResult(null);
    }

    @Override
    public void updateFirmware(byte[] data, final FirmwareResultHandler resultHandler, int type){
        simDelay();

        // The firmware bytes and type are ignored and success is reported with a null result.
        resultHandler.onServiceResult(null);
    }


    /**
     * The body is empty, so the calls to it add no wait. The only real pause in this class is the
     * sleep in createAccessRight.
     */
    private void simDelay() {
    }
}
