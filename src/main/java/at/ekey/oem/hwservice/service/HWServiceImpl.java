/*
 * Routes every hardware and settings operation of the app either to a Bluetooth request, to the
 * local ORMLite database, or to both. Each Bluetooth call goes through BluetoothManager with a
 * request method, a resource path, optional parameters and an optional body, and answers through a
 * callback that wraps the caller's handler. On success, most writes change the device first and
 * then mirror the change in the local database, so the database only reflects changes the device
 * accepted. Reads that take a ServiceRqMode can query the device, the database, or both. Firmware
 * upload is a chain of callbacks that sends one 1024-byte package per acknowledgement and can be
 * stopped through a shared cancel flag.
 */
package at.ekey.oem.hwservice.service;

import android.text.TextUtils;
import android.util.Log;

import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.data.Access;
import at.ekey.oem.data.BtDevice;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.data.FirmwareBytes;
import at.ekey.oem.data.Relay;
import at.ekey.oem.data.User;
import at.ekey.oem.data.enums.CompanyEnum;
import at.ekey.oem.data.enums.HWExceptionEnum;
import at.ekey.oem.database.DatabaseHelper;
import at.ekey.oem.database.DatabaseManager;
import at.ekey.oem.hwservice.bluetooth.BluetoothAction;
import at.ekey.oem.hwservice.bluetooth.BluetoothManager;
import at.ekey.oem.hwservice.bluetooth.BluetoothParam;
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
import java.util.ArrayList;
import java.util.List;

/**
 * This Class is the service implementation. It offers all methods to
 * communicate with the hardware or sqllite. It decide if a request will
 * get passed to bluetooth/sqllite or both
 * 
 */
public class HWServiceImpl implements HWService {
    
    /**
     * Largest firmware chunk in bytes sent per request; updateFirmware splits the image at this
     * size.
     */
    private final static int MAX_PACKAGE_SIZE = 1024;
    
    /**
     * ORMLite DAOs obtained once in the constructor; the device DAO stores each device record that
     * a successful login returns.
     */
    Dao<User, Integer> mUserDao;
    Dao<Access, Integer> mAccessDao;
    Dao<Relay, Integer> mRelaysDao;
    Dao<BtDevice, Long> mDeviceDao;
    
    /**
     * Cancel request shared between cancelFirmwareUpdate and the running upload chain; it is read
     * only before the first package and after each acknowledged package, and is reset to false
     * whenever a cancellation is reported.
     */
    private boolean tryCancelUpdate;
    
    /**
     * Builds a new DatabaseHelper on the application object and takes the DAOs from it.
     */
    public HWServiceImpl() {
        DatabaseHelper dbHelper;
        try {
            dbHelper = new DatabaseHelper(EkeyApplication.getApp());
            mUserDao = dbHelper.getDao(User.class);
            mAccessDao = dbHelper.getDao(Access.class);
            mRelaysDao = dbHelper.getDao(Relay.class);
            mDeviceDao = dbHelper.getDao(BtDevice.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        tryCancelUpdate = false;
    }
    
    @Override
    public void getDeviceStatus(String serialnumber, final ResultDeviceHandler handler) {
        try {
            Thread.sleep(150);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        login(serialnumber, handler);
    }
    
    @Override
    public void login(String serialnumber, final ResultDeviceHandler handler, boolean sendAppCode) {
        ArrayList<BluetoothParam> params = new ArrayList<BluetoothParam>();
        params.add(new BluetoothParam("serialNumber", serialnumber));
        params.add(new BluetoothParam("Company", Integer.toString(BundleSettings.getCompany()
                .getValue())));
        params.add(new BluetoothParam("AppVersion", "0"));
        
        BluetoothManager.getInstance().sendRequest(BluetoothAction.GET, "device", params, null,
                new ResultDeviceHandler() {
                    @Override
                    protected void onResult(BtDevice result) {
                        try {
                            // A null device record falls through to the generic Unkown error after
                            // the try block, so the caller always gets exactly one callback.
                            if (result != null) {
                                // The device is persisted before any settings change; if this
                                // write throws, the settings and company are left untouched and
                                // the caller gets the SQLException instead of a result.
                                mDeviceDao.createOrUpdate(result);
                                // Secure user mode is on only when the device reports configured
                                // hardware and a defined user couple code; a device lacking either
                                // turns it off.
                                BundleSettings.setSecureUserModeEnabled(result
                                        .getConfiguredHW() != null
                                        && result.isUserCoupleCodeDefined());
                                CompanyEnum company = result.getCompany();
                                // The company reported by the device replaces both the in-memory
                                // and the stored company, and a device reporting none falls back
                                // to OEM, so the next login sends that value.
                                if (company != null) {
                                    EkeyApplication.getApp().setCompany(company);
                                    BundleSettings.setCompany(company.getValue());
                                } else {
                                    EkeyApplication.getApp().setCompany(CompanyEnum.OEM);
                                    BundleSettings.setCompany(CompanyEnum.OEM.getValue());
                                }
                                handler.onServiceResult(result);
                                return;
                            }
                        } catch (SQLException e) {
                            handler.onServiceError(e);
                            e.printStackTrace();
                            return;
                        }
                        handler.onServiceError(new HWException(HWExceptionEnum.Unkown));
                    }
                    
                    @Override
                    protected void onError(Exception e) {
                        handler.onServiceError(e);
                    }
                }, sendAppCode);
    }
    
    @Override
    public void login(String serialnumber, final ResultDeviceHandler handler) {
        ArrayList<BluetoothParam> params = new ArrayList<BluetoothParam>();
        params.add(new BluetoothParam("serialNumber", serialnumber));
        params.add(new BluetoothParam("Company", Integer.toString(BundleSettings.getCompany()
                .getValue())));
        BluetoothManager.getInstance().sendRequest(BluetoothAction.GET, "device", params, null,
                new ResultDeviceHandler() {
                    @Override
                    protected void onResult(BtDevice result) {
                        try {
                            if (result != null) {
                                mDeviceDao.createOrUpdate(result);
                                BundleSettings.setSecureUserModeEnabled(result
                                        .getConfiguredHW() != null
                                        && result.isUserCoupleCodeDefined());
                                BundleSettings.setFsFirmwareVersion(result.getSwVersion());
                                CompanyEnum company = result.getCompany();
                                if (company != null) {
                                    EkeyApplication.getApp().setCompany(company);
                                    BundleSettings.setCompany(company.getValue());
                                } else {
                                    EkeyApplication.getApp().setCompany(CompanyEnum.EKEY);
                                    BundleSettings.setCompany(CompanyEnum.OEM.getValue());
                                }
                                handler.onServiceResult(result);
                                return;
                            }
                        } catch (SQLException e) {
                            handler.onServiceError(e);
                            e.printStackTrace();
                            return;
                        }
                        handler.onServiceError(new HWException(HWExceptionEnum.Unkown));
                    }
                    
                    @Override
                    protected void onError(Exception e) {
                        handler.onServiceError(e);
                    }
                }, true);
    }
    
    @Override
    public void updateDimmed(BtDevice btDevice, ResultVoidHandler handler) {
        updateLedAndBt(btDevice, handler);
    }
    
    @Override
    public void updateBluetoothOn(BtDevice btDevice, ResultVoidHandler handler) {
        updateLedAndBt(btDevice, handler);
    }
    
    /**
     * Shared by updateDimmed and updateBluetoothOn: PUTs the whole BtDevice object as the request
     * body and hands the caller's handler straight to BluetoothManager, without writing to the
     * local database.
     */
    private void updateLedAndBt(BtDevice btDevice, ResultVoidHandler handler) {
        BluetoothManager.getInstance().sendRequest(BluetoothAction.PUT, "device", null, btDevice,
                handler, true);
    }
    
    @Override
    public void loginSecCode(String serialnumber, final String deviceSecCode,
            final ResultDeviceHandler handler) {
        ArrayList<BluetoothParam> params = new ArrayList<BluetoothParam>();
        params.add(new BluetoothParam("serialNumber", serialnumber));
        params.add(new BluetoothParam("appCode", deviceSecCode));
        BluetoothManager.getInstance().sendRequest(BluetoothAction.GET, "device", params, null,
                new ResultDeviceHandler() {
                    @Override
                    protected void onResult(BtDevice result) {
                        try {
                            if (result != null) {
                                mDeviceDao.createOrUpdate(result);
                                // The code is saved only after the device has answered with a
                                // record and that record has been stored, so an error response
                                // never overwrites the saved code.
                                BundleSettings.setSecureDeviceCode(deviceSecCode);
                                BundleSettings.setSecureUserModeEnabled(result
                                        .getConfiguredHW() != null
                                        && result.isUserCoupleCodeDefined());
                                CompanyEnum company = result.getCompany();
                                // Unlike the other logins, only the in-memory company is set here;
                                // the stored company setting is not changed.
                                if (company != null) {
                                    EkeyApplication.getApp().setCompany(company);
                                } else {
                                    EkeyApplication.getApp().setCompany(CompanyEnum.EKEY);
                                }
                                handler.onServiceResult(result);
                                return;
                            }
                        } catch (SQLException e) {
                            handler.onServiceError(e);
                            e.printStackTrace();
                            return;
                        }
                        handler.onServiceError(new HWException(HWExceptionEnum.Unkown));
                        
                    }
                    
                    @Override
                    protected void onError(Exception e) {
                        handler.onServiceError(e);
                    }
                }, false);
    }
    
    @Override
    public void resetScanSystem(String serialNumber, final ResultVoidHandler handler) {
        ArrayList<BluetoothParam> params = new ArrayList<BluetoothParam>();
        params.add(new BluetoothParam("serialNumber", serialNumber));
        BluetoothManager.getInstance().sendRequest(BluetoothAction.DELETE, "device", params, null,
                new ResultVoidHandler() {
                    @Override
                    protected void onResult(Void result) {
                        resetAppData();
                        handler.onServiceResult(result);
                    }
                    
                    @Override
                    protected void onError(Exception e) {
                        handler.onServiceError(e);
                    }
                }, true);
    }
    
    @Override
    public void resetAppData() {
        BundleSettings.setSecureAppCode("9999");
        BundleSettings.setSecureDeviceCode("");
        BundleSettings.setSerialnumber("-1");
        BundleSettings.setAppCodeEnabled(true);
        BundleSettings.setDeviceMac("");
        BundleSettings.clearFirmwareSettings(EkeyApplication.getApp().getApplicationContext());
        new DatabaseHelper(EkeyApplication.getApp().getApplicationContext()).resetDatabase();
        BluetoothManager.getInstance().onConnectionLost();
    }
    
    @Override
    public void resetBTConnection() {
        BundleSettings.setSecureDeviceCode("");
        BundleSettings.setSerialnumber("-1");
        BundleSettings.setDeviceMac("");
        BluetoothManager.getInstance().onConnectionLost();
        
    }
    
    @Override
    public void disconnectBT() {
        BluetoothManager.getInstance().onConnectionLost();
    }
    
    @Override
    public void changeAppAndHWCode(String appCode, String hwCode, String userCode,
            final ResultVoidHandler handler) {
        ArrayList<BluetoothParam> params = new ArrayList<BluetoothParam>();
        if (!TextUtils.isEmpty(appCode)) {
            params.add(new BluetoothParam("appCode", appCode));
        }
        if (!TextUtils.isEmpty(hwCode)) {
            params.add(new BluetoothParam("hwCode", hwCode));
        }
        if (!TextUtils.isEmpty(userCode)) {
            params.add(new BluetoothParam("UserCode", userCode));
        }
        BluetoothManager.getInstance().sendRequest(BluetoothAction.PUT, "device", params, null,
                new ResultVoidHandler() {
                    @Override
                    protected void onResult(Void result) {
                        handler.onServiceResult(result);
                    }
                    
                    @Override
                    protected void onError(Exception e) {
                        handler.onServiceError(e);
                    }
                }, true);
    }
    
    @Override
    public void getUser(final ResultListUserHandler handler, ServiceRqMode mode) {
        try {
            Thread.sleep(150);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The device list first replaces the stored users and is then read back from the database,
        // so the caller gets the database's view rather than the raw device list.
        if (needsBluetooth(mode)) {
            BluetoothManager.getInstance().sendRequest(BluetoothAction.GET, "device/user", null,
                    null, new ResultListUserHandler() {
                        @Override
                        protected void onResult(final List<User> result) {
                            try {
                                // A failed local update is ignored; the read-back below still runs
                                // and returns whatever the database holds.
                                DatabaseManager.getInstance().updateUsers(result);
                            } catch (SQLException e1) {
                            }
                            
                            try {
                                DatabaseManager.getInstance().getUser(
                                        new ResultListUserHandler() {
                                            @Override
                                            protected void onDbResult(List<User> result) {
                                                handler.onServiceResult(result);
                                            }
                                            
                                            @Override
                                            protected void onError(Exception e) {
                                                handler.onServiceError(e);
                                            }
                                        });
                            } catch (SQLException e) {
                                handler.onServiceError(e);
                                return;
                            }
                        }
                        
                        @Override
                        protected void onError(Exception e) {
                            handler.onServiceError(e);
                        }
                    }, true);
        }
        // With mode Both the same handler is also given to the database read, so it can be called
        // once for the local data and again when the device answers.
        if (needsDb(mode)) {
            try {
                DatabaseManager.getInstance().getUser(handler);
            } catch (SQLException e) {
                handler.onServiceError(e);
            }
        }
    }
    
    @Override
    public void deleteUser(final int userId, final ResultVoidHandler handler) {
        ArrayList<BluetoothParam> params = new ArrayList<BluetoothParam>();
        params.add(new BluetoothParam("userId", String.valueOf(userId)));
        BluetoothManager.getInstance().sendRequest(BluetoothAction.DELETE, "device/user", params,
                null, new ResultVoidHandler() {
                    @Override
                    protected void onResult(Void result) {
                        try {
                            DatabaseManager.getInstance().deleteUser(userId);
                        } catch (SQLException e) {
                        }
                        handler.onServiceResult(result);
                    }
                    
                    @Override
                    protected void onError(Exception e) {
                        handler.onServiceError(e);
                    }
                }, true);
    }
    
    @Override
    public void updateUser(final User user, final ResultVoidHandler handler) {
        BluetoothManager.getInstance().sendRequest(BluetoothAction.PUT, "device/user", null, user,
                new ResultVoidHandler() {
                    @Override
                    protected void onResult(Void result) {
                        try {
                            DatabaseManager.getInstance().updateUser(user);
                        } catch (SQLException e) {
                        }
                        handler.onServiceResult(result);
                    }
                    
                    @Override
                    protected void onError(Exception e) {
                        handler.onServiceError(e);
                    }
                    
                }, true);
    }
    
    @Override
    public void createUser(final User user, final ResultUserHandler handler) {
        ArrayList<BluetoothParam> params = new ArrayList<BluetoothParam>();
        params.add(new BluetoothParam("userName", user.getName()));
        BluetoothManager.getInstance().sendRequest(BluetoothAction.POST, "device/user", params,
                null, new ResultUserHandler() {
                    @Override
                    protected void onResult(User result) {
                        Log.d(this.getClass().getName(), "Created user");
                        super.onResult(result);
                        if (result != null) {
                            try {
                                user.setId(result.getId());
                                DatabaseManager.getInstance().createUser(user);
                            } catch (SQLException e) {
                            }
                            handler.onServiceResult(user);
                            return;
                        }
                        // A null reply from the device means no id was assigned, so nothing is
                        // stored and the generic error is reported.
                        handler.onServiceError(new HWException(HWExceptionEnum.Unkown));
                    }
                    
                    @Override
                    protected void onError(Exception e) {
                        handler.onServiceError(e);
                    }
                }, true);
    }
    
    @Override
    public void getAccessRightsByUser(final int userId, final ResultListAccessHandler handler,
            ServiceRqMode mode) {
        if (needsBluetooth(mode)) {
            ArrayList<BluetoothParam> params = new ArrayList<BluetoothParam>();
            params.add(new BluetoothParam("userId", String.valueOf(userId)));
            BluetoothManager.getInstance().sendRequest(BluetoothAction.GET, "device/access", params,
                    null, new ResultListAccessHandler() {
                        @Override
                        protected void onResult(List<Access> result) {
                            super.onResult(result);
                            if (result != null) {
                                try {
                                    DatabaseManager.getInstance().updateAccessRightsByUser(result,
                                            userId);
                                } catch (SQLException e) {
                                    handler.onServiceError(e);
                                    return;
                                }
                                
                                try {
                                    DatabaseManager.getInstance().getAccessRightsByUser(userId,
                                            new ResultListAccessHandler() {
                                                @Override
                                                protected void onDbResult(List<Access> result) {
                                                    handler.onServiceResult(result);
                                                }
                                            });
                                } catch (SQLException e) {
                                    handler.onServiceError(e);
                                    return;
                                }
                                return;
                            }
                            handler.onServiceError(new HWException(HWExceptionEnum.Unkown));
                        }
                        
                        @Override
                        protected void onError(Exception e) {
                            handler.onServiceError(e);
                        }
                    }, true);
            
        }
        // With mode Both the handler is also given to the database read, so it can be answered
        // twice.
        if (needsDb(mode)) {
            try {
                DatabaseManager.getInstance().getAccessRightsByUser(userId, handler);
                return;
            } catch (SQLException e) {
                handler.onServiceError(e);
                return;
            }
        }
    }
    
    @Override
    public void getAccessRightsByRelay(final int relayId, final ResultListAccessHandler handler,
            ServiceRqMode mode) {
        if (needsBluetooth(mode)) {
            ArrayList<BluetoothParam> params = new ArrayList<BluetoothParam>();
            params.add(new BluetoothParam("relayId", String.valueOf(relayId)));
            BluetoothManager.getInstance().sendRequest(BluetoothAction.GET, "device/access", params,
                    null, new ResultListAccessHandler() {
                        @Override
                        protected void onResult(final List<Access> result) {
                            super.onResult(result);
                            if (result != null) {
                                try {
                                    DatabaseManager.getInstance().updateAccessRightsByRelay(result,
                                            relayId);
                                } catch (SQLException e1) {
                                }
                                try {
                                    DatabaseManager.getInstance().getAccessRightsByRelay(relayId,
                                            new ResultListAccessHandler() {
                                                @Override
                                                protected void onDbResult(List<Access> result) {
                                                    handler.onServiceResult(result);
                                                }
                                            });
                                } catch (SQLException e) {
                                    handler.onServiceError(e);
                                    return;
                                }
                                return;
                            }
                            handler.onServiceError(new HWException(HWExceptionEnum.Unkown));
                        }
                        
                        @Override
                        protected void onError(Exception e) {
                            handler.onServiceError(e);
                        }
                    }, true);
        }
        if (needsDb(mode)) {
            try {
                DatabaseManager.getInstance().getAccessRightsByRelay(relayId, handler);
            } catch (SQLException e) {
                handler.onServiceError(e);
                return;
            }
        }
    }
    
    @Override
    public void createAccessRight(final Access access, final ResultVoidHandler handler) {
        
        if (access.getUser() == null || access.getRelay() == null) {
            handler.onServiceError(new HWException(HWExceptionEnum.Unkown));
            return;
        }
        // The user id is part of the POST path, the Access object is the body, and the caller's
        // timeout is carried over to the request's handler.
        BluetoothManager.getInstance().sendRequest(BluetoothAction.POST,
                "device/user/" + access.getUser().getId() + "/access", null, access,
                new ResultVoidHandler(handler.getTimeout()) {
                    @Override
                    protected void onResult(Void result) {
                        try {
                            // If the device accepted the right but the local insert fails, the
                            // caller gets the SQLException rather than success.
                            DatabaseManager.getInstance().createAccess(access);
                            handler.onServiceResult(null);
                        } catch (SQLException e) {
                            handler.onServiceError(e);
                            return;
                        }
                    }
                    
                    @Override
                    protected void onError(Exception e) {
                        handler.onServiceError(e);
                    }
                }, true);
    }
    
    @Override
    public void deleteAccessRight(final Access access, final ResultVoidHandler handler) {
        if (access.getUser() == null || access.getRelay() == null) {
            handler.onServiceError(new HWException(HWExceptionEnum.Unkown));
            return;
        }
        ArrayList<BluetoothParam> params = new ArrayList<BluetoothParam>();
        params.add(new BluetoothParam("userId", String.valueOf(access.getUserId())));
        params.add(new BluetoothParam("fingerId", String.valueOf(access.getFingerIdInt())));
        params.add(new BluetoothParam("relayId", String.valueOf(access.getRelayId())));
        BluetoothManager.getInstance().sendRequest(BluetoothAction.DELETE, "device/access", params,
                null, new ResultVoidHandler() {
                    @Override
                    protected void onResult(Void result) {
                        try {
                            DatabaseManager.getInstance().deleteAccess(access);
                        } catch (SQLException e) {
                        }
                        handler.onServiceResult(result);
                    }
                    
                    @Override
                    protected void onError(Exception e) {
                        handler.onServiceError(e);
                    }
                }, true);
    }
    
    @Override
    public void getRelays(final ResultListRelayHandler handler, ServiceRqMode mode) {
        try {
            Thread.sleep(150);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (needsBluetooth(mode)) {
            BluetoothManager.getInstance().sendRequest(BluetoothAction.GET, "device/relay", null,
                    null, new ResultListRelayHandler() {
                        @Override
                        protected void onResult(final List<Relay> result) {
                            try {
                                DatabaseManager.getInstance().updateRelays(result);
                            } catch (SQLException e) {
                            }
                            handler.onServiceResult(result);
                        }
                        
                        @Override
                        protected void onError(Exception e) {
                            handler.onServiceError(e);
                        }
                    }, true);
        }
        if (needsDb(mode)) {
            try {
                DatabaseManager.getInstance().getRelays(handler);
            } catch (SQLException e) {
                handler.onServiceError(e);
            }
        }
    }
    
    @Override
    public void updateRelay(final Relay relay, final ResultVoidHandler handler) {
        BluetoothManager.getInstance().sendRequest(BluetoothAction.PUT, "device/relay", null, relay,
                new ResultVoidHandler() {
                    @Override
                    protected void onResult(Void result) {
                        try {
                            DatabaseManager.getInstance().updateRelay(relay);
                        } catch (SQLException e) {
                        }
                        handler.onServiceResult(result);
                    }
                    
                    @Override
                    protected void onError(Exception e) {
                        handler.onServiceError(e);
                    }
                }, true);
    }
    
    /**
     * Returns a new array holding arr[start] through arr[end - 1]; start must not exceed end and
     * end must be within arr, or the allocation or the loop throws.
     */
    private byte[] copyArray(byte[] arr, int start, int end) {
        byte[] newArr = new byte[end - start];
        
        for (int i = start; i < end; i++) {
            newArr[i - start] = arr[i];
        }
        return newArr;
    }
    
    @Override
    public void updateFirmware(byte[] bytes, final FirmwareResultHandler handler, final int type) {
        // Marks the application as locked before any package is sent.
        EkeyApplication.getApp().setLocked(true);
        // For example, 2500 bytes gives 2499 / 1024 + 1 = 3 packages of 1024, 1024 and 452 bytes,
        // and 2048 bytes give 2.
        final int packageCount = (bytes.length - 1) / MAX_PACKAGE_SIZE + 1;
        // Shared with subHandler; the head of the list is always the package currently in flight,
        // so its size is the number of packages not yet acknowledged.
        final List<byte[]> packages = new ArrayList<byte[]>(packageCount);
        for (int packageNumber = 0; packageNumber < packageCount; packageNumber++) {
            byte[] currentPackage = copyArray(bytes, packageNumber * MAX_PACKAGE_SIZE,
                    Math.min(bytes.length, (packageNumber + 1) * MAX_PACKAGE_SIZE));
            packages.add(currentPackage);
        }
        
        // sends the remaining packages one after another, each on success of the previous one
        final ResultVoidHandler subHandler = new ResultVoidHandler() {
            
            @Override
            protected void onResult(Void result) {
                // Drops the package the device just acknowledged.
                packages.remove(0);
                // Reports the total and the acknowledged count; with 3 packages the first
                // acknowledgement leaves 2 in the list and reports 3, 1.
                handler.onServiceProgress(packageCount, packageCount - packages.size());
                // Cancellation is checked only here, between packages, so a package already in
                // flight is always sent to completion before the cancel takes effect.
                if (!packages.isEmpty() && !tryCancelUpdate) {
                    final FirmwareBytes currentPackage = new FirmwareBytes(packages.get(0));
                    ArrayList<BluetoothParam> params = new ArrayList<BluetoothParam>();
                    // The next package's 1-based number: with 3 packages and 2 left after the
                    // first acknowledgement, the Id is 3 - 2 + 1 = 2, matching the Id 1 used for
                    // the first package.
                    params.add(new BluetoothParam("Id", String.valueOf(packageCount
                            - packages.size() + 1)));
                    params.add(new BluetoothParam("Typ", String.valueOf(type)));
                    params.add(new BluetoothParam("Len",
                            String.valueOf(currentPackage.getData().length)));
                    // Reuses this same handler, so each acknowledgement triggers the next send
                    // until the list is empty or a cancel is seen.
                    BluetoothManager.getInstance().sendRequest(BluetoothAction.POST,
                            "device/firmware", params, currentPackage, this, true);
                } else if (tryCancelUpdate) {
                    // Clears the flag so the next upload is not cancelled immediately.
                    tryCancelUpdate = false;
                    handler.onServiceCancelled(null);
                } else {
                    handler.onServiceResult(null);
                }
            }
            
            @Override
            protected void onError(Exception e) {
                // An error ends the chain: no further package is sent and the remaining packages
                // stay in the list.
                handler.onServiceError(e);
            }
        };
        // A cancel requested before the upload starts is honoured without sending anything.
        if (!tryCancelUpdate) {
            ArrayList<BluetoothParam> params = new ArrayList<BluetoothParam>();
            params.add(new BluetoothParam("Id", "1"));
            final FirmwareBytes currentPackage = new FirmwareBytes(packages.get(0));
            params.add(new BluetoothParam("Typ", String.valueOf(type)));
            params.add(new BluetoothParam("Len", String.valueOf(currentPackage.getData().length)));
            BluetoothManager.getInstance().sendRequest(BluetoothAction.POST, "device/firmware",
                    params, currentPackage, subHandler, true);
        } else {
            tryCancelUpdate = false;
            handler.onServiceCancelled(null);
        }
    }
    
    @Override
    public void cancelFirmwareUpdate() {
        tryCancelUpdate = true;
    }
    
    @Override
    public void openRelay(int relayId, ResultVoidHandler handler) {
        BluetoothManager.getInstance().sendRequest(BluetoothAction.POST,
                "device/relay/" + relayId + "/open", null, null, handler, true);
    }
    
    @Override
    public void cancelAccessRightCreation(ResultVoidHandler handler) {
        BluetoothManager.getInstance().sendRequest(BluetoothAction.DELETE, "device/access", null,
                null, handler, true);
    }
    
    /**
     * Any other mode value, including null, selects neither path, so the read methods then never
     * call their handler.
     */
    private boolean needsBluetooth(ServiceRqMode mode) {
        return mode == ServiceRqMode.Bluetooth || mode == ServiceRqMode.Both;
    }
    
    private boolean needsDb(ServiceRqMode mode) {
        return mode == ServiceRqMode.Database || mode == ServiceRqMode.Both;
    }
}
