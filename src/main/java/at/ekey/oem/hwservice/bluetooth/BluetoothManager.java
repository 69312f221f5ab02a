package at.ekey.oem.hwservice.bluetooth;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import at.ekey.oem.R;
import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.application.Foreground;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.data.EkeyBtEntity;
import at.ekey.oem.data.enums.HWExceptionEnum;
import at.ekey.oem.gui.screens.HomeViewPagerActivity_;
import at.ekey.oem.gui.screens.MainTabActivity_;
import at.ekey.oem.gui.screens.RegistrationActivity_;
import at.ekey.oem.gui.screens.RelayDetailActivity_;
import at.ekey.oem.gui.screens.SecCodeActivity_;
import at.ekey.oem.gui.screens.UserDetailsActivity_;
import at.ekey.oem.hwservice.handler.HWException;
import at.ekey.oem.hwservice.handler.ResultHandler;
import at.ekey.oem.hwservice.handler.ResultVoidHandler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothManager {

    private static final String TAG = BluetoothManager.class.getSimpleName();

    private static final int HEARTBEAT_INTERVAL = 10000;

    private String mCurrentDeviceName = "";
    private String mCurrentDeviceMac = "";

    private BluetoothAdapter mBtAdapter;
    private BluetoothState mState = BluetoothState.Disconnected;

    private boolean mHeartbeatEnabled = true;

    private static BluetoothManager instance;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                try {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Log.i(TAG, "fubar device found " + device.getName());

                    if (!device.getName().equals(mCurrentDeviceName)) {
                        return;
                    }

                    Log.i(TAG, "fubar connecting to " + device.getName());

                    onConnecting();
                    BundleSettings.setDeviceMac(device.getAddress());
                    mBtService.connect(device);

                } catch (Exception e)  { }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                if (mState == BluetoothState.Searching) {
                    onConnectionLost();
                }

                Log.i(TAG, "fubar discovery finished");

            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON) {

                    if (Foreground.get().isForeground() && !getCurrentDeviceMac().equals("")) {
                        connect(mCurrentDeviceMac, false, false);
                    }
                }
            }
        }
    };

    private BluetoothMessageService mBtService;
    private BluetoothDevice mBtDevice;
    private BluetoothRequest mStoredRequest = null;

    OnBtStatusChangedListener mStatusChangedListener = null;
    OnBtErrorListener mBtErrorListener = null;

    public BluetoothManager() {

        mBtService = new BluetoothMessageService(this);

        mCurrentDeviceName = BundleSettings.getSerialnumber();
        mCurrentDeviceMac = BundleSettings.getDeviceMac();
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        EkeyApplication.getApp().registerReceiver(mReceiver, filter);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        mBtService.disconnect();
        stopHeartBeat();
        EkeyApplication.getApp().unregisterReceiver(mReceiver);
    }

    public static BluetoothManager getInstance() {

        if (instance == null) {

            instance = BluetoothManager_.getInstance_(EkeyApplication.getApp().getApplicationContext());
        }

        return instance;
    }

    public BluetoothState getBtState() {
        return mState;
    }

    public String getCurrentDeviceName() {
        return mCurrentDeviceName;
    }

    public String getCurrentDeviceMac() {
        return mCurrentDeviceMac;
    }

    public void setCurrentDeviceName(String mCurrentDeviceName) {
        this.mCurrentDeviceName = mCurrentDeviceName;
    }

    public void setCurrentDeviceMac(String mCurrentDeviceMac) {
        this.mCurrentDeviceMac = mCurrentDeviceMac;
    }

    private void connect(String newMac, boolean isRetry, boolean forceSearch) {

        if (mBtAdapter == null) {
            return;
        }
        mBtService.setRetry(isRetry);

        Log.i(TAG, "fubar try connect");

        /**
         * use search and cached mac
         */
        if (!forceSearch  && (mState == BluetoothState.Connected && mState == BluetoothState.Connecting)) {
            BluetoothDevice dev = mBtAdapter.getRemoteDevice(mCurrentDeviceMac);
            mBtService.connect(dev);
        } else {

            mBtService = new BluetoothMessageService(instance);
            mCurrentDeviceMac = newMac;

            for (BluetoothDevice dev : mBtAdapter.getBondedDevices()) {
                Log.i(TAG, "fubar paired device found " + dev.getName());

                if (dev.getAddress().equals(newMac)) {
                    Log.i(TAG, "fubar connect by mac " + newMac);
                    mBtAdapter.cancelDiscovery();
                    mBtService.connect(dev);
                    return;
                }
            }
            mBtAdapter.cancelDiscovery();
            mBtService.connect(mBtAdapter.getRemoteDevice(newMac));
            onSearching();
            mBtAdapter.startDiscovery();

            Log.i(TAG, "fubar start discovery");

        }
    }

    public <T> void sendRequest(final BluetoothRequest<T> request) {

        mStoredRequest = null;

        final ResultHandler<T> handler = request.getHandler();

        if (mCurrentDeviceMac.equals("") || mState != BluetoothState.Connected) {

            if ((!mCurrentDeviceMac.equals("")) && ((mState == BluetoothState.Disconnected)
                    || (mState == BluetoothState.Searching))) {
                mStoredRequest = request;
                connect(mCurrentDeviceMac, false, true);
            }
            return;
        }

        String msg = serializeMessage(request.getAction(), request.getPath(),
                request.getParams(), request.getEntity(), request.isSendAppCode());

        onSendRequest();

        long timeout = handler != null ? handler.getTimeout() : ResultHandler.getDefaultTimeout();

        sendMsg(msg, new ResultHandler<String>(timeout) {

            @Override
            protected void onResult(String message) {

                onReceivedAnswer();
                if (handler != null) {
                    if (!message.contains("\u0004")) {
                        handler.onServiceError(new Exception("EOT missing"));
                        return;
                    }
                    message.substring(0, message.indexOf(4));
                    int statusCode = getStatusCode(message);
                    if (statusCode != HWExceptionEnum.Ok.getStatusCode()) {
                        handler.onServiceError(new HWException(HWExceptionEnum.getEnumByValue(statusCode)));
                        if (statusCode != HWExceptionEnum.LastAccessDeleted.getStatusCode()) {
                            return;
                        }
                    }

                    if (handler instanceof ResultVoidHandler) {
                        handler.onServiceResult(null);
                    } else {
                        T entity = null;

                        try {
                            entity = handler.tryParse(message);
                        } catch (Exception e) {
                            Log.e(getClass().getName(), "Error parsing entity", e);
                        }

                        if (entity != null) {
                            handler.onServiceResult(entity);
                        } else {
                            handler.onServiceError(new HWException(HWExceptionEnum.DeserializationFailed));
                        }
                    }
                }
            }

            @Override
            protected void onError(Exception exception) {

                onReceivedAnswer();
                if (handler != null) {
                    handler.onServiceError(exception);
                }
            }
        });
    }

    public <T> void sendRequest(BluetoothAction action, String path,
                                List<BluetoothParam> params, EkeyBtEntity entity, ResultHandler<T> handler, boolean appCode) {

        BluetoothRequest<T> request = new BluetoothRequest<T>(action, path, params, entity, handler, appCode);
        sendRequest(request);
    }

    private void sendMsg(final String message, final ResultHandler<String> handler) {
        mBtService.send(message, handler);
    }

    public void onSearching() {

        if (mState != BluetoothState.Searching) {

            updateStatusListener(mState, BluetoothState.Searching);
            mState = BluetoothState.Searching;
        }
    }

    public void onConnecting() {

        if (mState != BluetoothState.Connecting && mState != BluetoothState.Connected) {

            updateStatusListener(mState, BluetoothState.Connecting);
            mState = BluetoothState.Connecting;
        }
    }

    public void onConnected() {

        if (mState != BluetoothState.Connected) {

            updateStatusListener(mState, BluetoothState.Connected);
            mState = BluetoothState.Connected;
            showNotificationBt(true);

            if (mStoredRequest != null) {
                sendRequest(mStoredRequest);
            }
        }
    }

    public void onConnectionLost() {

        if (mState != BluetoothState.Disconnected) {

            BluetoothState oldState = mState;
            mState = BluetoothState.Disconnected;
            mBtService.disconnect();
            updateStatusListener(oldState, BluetoothState.Disconnected);
            showNotificationBt(false);

            if (mStoredRequest != null && mStoredRequest.getHandler() != null) {
                mStoredRequest.getHandler().onServiceError(new HWException(HWExceptionEnum.NoConnection));
            }
            mStoredRequest = null;
        }
    }

    public void onSendRequest() {

        if (mStatusChangedListener != null) {
            mStatusChangedListener.onSendRequest();
        }
    }

    public void onReceivedAnswer() {

        if (mStatusChangedListener != null) {
            mStatusChangedListener.onReceiveAnswer();
        }
    }

    public boolean createBond(BluetoothDevice btDevice)
            throws Exception {

        Class btDeviceClass = Class.forName("android.bluetooth.BluetoothDevice");
        Method createBond = btDeviceClass.getMethod("createBond");
        return (Boolean) createBond.invoke(btDevice);
    }

    NotificationManager notMan;

    @SuppressWarnings("deprecation")
    public void showNotificationBt(boolean connected) {

        Context c = EkeyApplication.getApp().getApplicationContext();
        if (notMan == null) {
            notMan = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        PendingIntent contentIntent = PendingIntent.getActivity(c, 0, getIntent(c), PendingIntent.FLAG_IMMUTABLE);

        Notification n;
        if (connected) {
            n = new NotificationCompat.Builder(c)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.connected)
                    .setTicker(c.getString(R.string.notification_on_message))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentText(c.getString(R.string.notification_on_text))
                    .build();
        } else {
            n = new NotificationCompat.Builder(c)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.disconnected)
                    .setTicker(c.getString(R.string.notification_off_message))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentText(c.getString(R.string.notification_off_text))
                    .build();
        }

        notMan.notify(0, n);
    }

    private Intent getIntent(Context c) {

        Intent contentIntent;

        if (BundleSettings.getAppCodeEnabled()) {

            contentIntent = new Intent(c, MainTabActivity_.class);
        } else {

            contentIntent = getLastActivity(c);
            if (contentIntent == null) {
                contentIntent = new Intent(c, MainTabActivity_.class);
            }
        }

        contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return contentIntent;
    }

    private Intent getLastActivity(Context c) {

        String activity;
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(EkeyApplication.getApp().getApplicationContext());

        activity = prefs.getString("last_activity", "").replaceAll("_$", "");

        if ("MainTabActivity".equals(activity)) {

            return new Intent(c, MainTabActivity_.class);

        } else if ("RegistrationActivity".equals(activity)) {

            return new Intent(c, RegistrationActivity_.class);

        } else if ("SecCodeActivity".equals(activity)) {

            return new Intent(c, SecCodeActivity_.class);

        } else if ("HomeViewPagerActivity".equals(activity)) {

            return new Intent(c, HomeViewPagerActivity_.class);

        } else if ("RelayDetailActivity".equals(activity)) {

            return new Intent(c, RelayDetailActivity_.class);

        } else if ("UserDetailsActivity".equals(activity)) {

            return new Intent(c, UserDetailsActivity_.class);

        } else {
            return null;
        }
    }

    public void setOnBtStatusChangedListener(OnBtStatusChangedListener listener) {
        mStatusChangedListener = listener;
    }

    public void setOnBtErrorListener(OnBtErrorListener errorListener) {
        this.mBtErrorListener = errorListener;
    }

    public void onBluetoothError(Exception exception) {

        if (mBtErrorListener != null) {
            mBtErrorListener.onBluetoothError(exception);
        }
    }

    /**
     * Methods for protocol communication
     */
    private String serializeMessage(BluetoothAction action, String path,
                                    List<BluetoothParam> params, EkeyBtEntity entity, boolean appCode) {

        String msg = action.toString() + "/" + path;

        if (appCode) {

            if (params == null) {
                params = new ArrayList<BluetoothParam>();
            }
            String code = BundleSettings.getSecureDeviceCode();

            if (action == BluetoothAction.PUT || (code != null && 6 == code.length())) {
                params.add(new BluetoothParam("AppCode", code));
            }
        }

        if (params != null && params.size() > 0) {

            msg += "?";

            for (int i = 0; i < params.size(); i++) {

                if (i != 0) {
                    msg += "&";
                }
                msg += params.get(i).toString();
            }
        }

        if (entity != null) {
            msg += entity.getJsonString();
        }

        char eot = 0x4;
        msg += eot;

        return msg;
    }

    private int getStatusCode(String message) {

        try {
            message = message.trim();
            String statusCodeString = "";

            for (int i = 0; i < message.length(); i++) {

                char c = message.charAt(i);
                if (!Character.isDigit(c)) {
                    break;
                }

                statusCodeString += c;
            }

            return Integer.parseInt(statusCodeString);

        } catch (Exception e) {
            return 666;
        }
    }

    public void updateStatusListener(BluetoothState oldState, BluetoothState newState) {

        if (mStatusChangedListener != null) {
            mStatusChangedListener.onStatusChanged(oldState, newState);
        }
    }

    public void setCurrentBtDevice(BluetoothDevice device) {
        mBtDevice = device;
    }

    public void setHeartbeatEnabled(boolean heartbeatEnabled) {

        mHeartbeatEnabled = heartbeatEnabled;

        if (!mHeartbeatEnabled) {
            stopHeartBeat();
        }
    }

    public boolean isHeartbeatEnabled() {
        return mHeartbeatEnabled;
    }

    private Timer mHBTimer;
    private HeartbeatTimerTask mHbTask;

    public void sendHeartBeat() {

        sendRequest(BluetoothAction.POST, "device/heartbeat", null, null, new ResultVoidHandler(0L) {}, true);
    }

    public void startHeartBeat() {

        if (!mHeartbeatEnabled) {
            return;
        }
        if (mHBTimer != null) {
            stopHeartBeat();
        }

        mHBTimer = new Timer("hbTimer");
        mHbTask = new HeartbeatTimerTask();
        mHBTimer.scheduleAtFixedRate(mHbTask, 0, HEARTBEAT_INTERVAL);
    }

    public void stopHeartBeat() {
        if (mHBTimer != null) {

            mHBTimer.cancel();
            mHbTask.cancel();

            mHBTimer = null;
            mHbTask = null;
        }
    }

    private class HeartbeatTimerTask extends TimerTask {

        @Override
        public void run() {

            // the answer is dispatched through the looper of the thread that sends, so send on the main one
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    sendHeartBeat();
                }
            });
        }
    }
}
