/*
 * Gives typed access to the firmware change logs, version numbers, serial numbers and types for
 * the fingerscanner (FS) and the controller (SE), all held in the preferences file named
 * FirmwareSettings. Each accessor returns a field bound to one key of that file; reading or
 * writing goes through that field, and a key never written reads back as an empty string or 0.
 */
package at.ekey.oem.data;

import android.content.Context;

import com.googlecode.androidannotations.api.sharedpreferences.IntPrefField;
import com.googlecode.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import com.googlecode.androidannotations.api.sharedpreferences.StringPrefField;

/**
 * The firmware versions available on the firmware server, for the fingerscanner (FS) and the
 * controller (SE), kept in their own preferences file.
 */
public final class FirmwareSettings_
    extends SharedPreferencesHelper
{

    private Context context_;

    public FirmwareSettings_(Context context) {
        // Mode 0 is Context.MODE_PRIVATE, so the file is private to this app.
        super(context.getSharedPreferences("FirmwareSettings", 0));
        this.context_ = context;
    }

    public StringPrefField changeLogFS() {
        return stringField("changeLogFS", "");
    }

    public StringPrefField versionNumberFS() {
        return stringField("versionNumberFS", "");
    }

    public StringPrefField serialNumberFS() {
        return stringField("serialNumberFS", "");
    }

    public IntPrefField typeFS() {
        return intField("typeFS", 0);
    }

    public StringPrefField changeLogSE() {
        return stringField("changeLogSE", "");
    }

    public StringPrefField versionNumberSE() {
        return stringField("versionNumberSE", "");
    }

    public StringPrefField serialNumberSE() {
        return stringField("serialNumberSE", "");
    }

    public IntPrefField typeSE() {
        return intField("typeSE", 0);
    }

}
