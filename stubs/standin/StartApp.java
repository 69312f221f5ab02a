package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;

import at.ekey.oem.webservice.WebService;

/**
 * The start, on Robolectric as the host device: with the scanner stand-in discoverable and the
 * firmware server stand-in running, it grants the runtime permissions a user would grant, launches
 * the app's launcher activity, prints the screen's visible texts and controls and writes a
 * screenshot to target/start-screen.png. Run by the README's start command; not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        // the manifest's enableOnBackInvokedCallback, which Robolectric's package parser does not read
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        ScannerStandIn scanner = ScannerStandIn.install();
        FirmwareServer firmwareServer = new FirmwareServer().start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(WebService.PREF_BASE_URL, firmwareServer.getBaseUrl()).commit();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + ", title \"" + activity.getTitle() + "\"");
        print(root);
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File("target/start-screen.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        System.out.println("Scanner stand-in discoverable as " + scanner.serial() + " (" + scanner.mac() + ")");
        firmwareServer.stop();
        scanner.uninstall();
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        String kind = view instanceof EditText ? "field" : view instanceof CompoundButton ? "switch"
                : view instanceof Button ? "button" : view instanceof TextView ? "text"
                : view.isClickable() ? "control" : null;
        if (kind != null) {
            String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
            if (text.isEmpty() && view instanceof TextView && ((TextView) view).getHint() != null) {
                text = "hint: " + ((TextView) view).getHint();
            }
            String id = view.getId() != View.NO_ID ? view.getResources().getResourceEntryName(view.getId()) : "";
            if (!text.isEmpty() || !"text".equals(kind)) {
                System.out.println("  [" + kind + "] \"" + text + "\"" + (id.isEmpty() ? "" : " #" + id));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
