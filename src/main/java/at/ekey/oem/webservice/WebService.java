package at.ekey.oem.webservice;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.data.BtDevice;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.data.FirmwareUpdate;
import at.ekey.oem.hwservice.handler.ResultHandler;

import com.googlecode.androidannotations.api.BackgroundExecutor;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Client of the firmware server. Its base address is the setting PREF_BASE_URL in the default
 * shared preferences; without it every request fails. Requests run on BackgroundExecutor, results
 * and errors reach the handler through onServiceResult and onServiceError.
 * GET firmware/SERIAL answers the version held for that device as JSON, GET
 * firmware/SERIAL/VERSION the image.
 */
public class WebService {
    public static final String PREF_BASE_URL = "FIRMWARE_SERVER_URL";
    private static final String LOG_TAG = "WebService";
    private static final int TIMEOUT = 15000;

    private static WebService instance;

    public static WebService getInstance() {
        if (instance == null) {
            instance = new WebService();
        }
        return instance;
    }

    /**
     * Downloads the image of that firmware version for the device with this serial.
     */
    public void getFirmwareUpdate(final String serial, final String version, final ResultHandler<FirmwareUpdate> handler) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.onServiceResult(new FirmwareUpdate(get("firmware/" + serial + "/" + version)));
                } catch (IOException e) {
                    handler.onServiceError(e);
                }
            }
        });
    }

    /**
     * Asks which firmware the server holds for the device's controller (SE) and scanner (FS), with
     * the serials BundleSettings.isFirmwareAvailable compares, and stores each answer. A failed
     * question is only logged.
     */
    public void getFirmwareVersions(final BtDevice device) {
        final Context context = EkeyApplication.getApp();
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String serialSE = device.isMicroPlus() ? device.getSerialNumber() : device.getDeviceSerialNumber();
                String serialFS = device.isMicroPlus() ? device.getExtFSSerialNumber() : device.getSerialNumber();
                JsonNode se = getVersion(serialSE);
                if (se != null) {
                    BundleSettings.setFirmwareAvailableSE(context, serialSE, se.path("versionNumber").asText(),
                            se.path("changeLog").asText(), BundleSettings.FIRMWARE_TYPE_CONTROL_UNIT);
                }
                JsonNode fs = getVersion(serialFS);
                if (fs != null) {
                    BundleSettings.setFirmwareAvailableFS(context, serialFS, fs.path("versionNumber").asText(),
                            fs.path("changeLog").asText(), BundleSettings.FIRMWARE_TYPE_SCANNER);
                }
            }
        });
    }

    private JsonNode getVersion(String serial) {
        try {
            return new ObjectMapper().readTree(new String(get("firmware/" + serial), "UTF-8"));
        } catch (IOException e) {
            Log.w(LOG_TAG, "No firmware version for " + serial, e);
            return null;
        }
    }

    private byte[] get(String path) throws IOException {
        String base = PreferenceManager.getDefaultSharedPreferences(EkeyApplication.getApp()).getString(PREF_BASE_URL, "");
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(base), path).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new FileNotFoundException(path + ": HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
