/*
 * Marks a Bluetooth link as connected, then moves two plain activities through stop, rotation,
 * background and return, checking Foreground's state, the link state and the intent the
 * application starts at each step. The static singletons are reset first so that this test's
 * application owns them. The rotation comes while only the second activity is still started, so
 * the app must stay in the foreground through it.
 */
package at.ekey.oem.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import at.ekey.oem.hwservice.bluetooth.BluetoothManager;
import at.ekey.oem.hwservice.bluetooth.BluetoothState;
import at.ekey.oem.hwservice.service.HWServiceManager;

/**
 * EkeyApplication's Foreground listener: leaving the app drops the scanner link, coming back
 * restarts the app at its launcher; moving within the app or rotating does neither.
 */
@RunWith(RobolectricTestRunner.class)
public class ForegroundTest {

    @Test
    public void backgroundDropsLinkAndForegroundRestartsApp() throws Exception {
        EkeyApplication app = (EkeyApplication) RuntimeEnvironment.getApplication();
        Field instance = BluetoothManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // bound to an earlier test's application
        EkeyApplication.doClose(); // static, and an earlier test's screen may have disarmed it
        HWServiceManager.createInstance(); // an earlier test's may be the demo one
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothManager bt = BluetoothManager.getInstance();
        bt.onConnected();
        // Lets anything posted to the main looper run before the link state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BluetoothState.Connected, bt.getBtState());

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // Stopping only the first activity leaves the second one started, so the app has not yet
        // left the foreground.
        first.pause().stop();
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Rotating the one visible activity must not count as leaving: the link stays Connected.
        second.configurationChange(landscape);
        assertTrue(Foreground.get().isForeground());
        assertEquals(BluetoothState.Connected, bt.getBtState());
        // Forgets any start recorded so far, so the null check below sees only what going to the
        // background caused.
        shadowOf(app).clearNextStartedActivities();

        // With the last started activity stopped, the app is in the background and the link must
        // drop.
        second.pause().stop();
        assertFalse(Foreground.get().isForeground());
        assertEquals(BluetoothState.Disconnected, bt.getBtState());
        // Going to the background starts nothing; the restart happens only on return.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Bringing the same activity back is the return that makes the application start its
        // launcher activity.
        second.restart().resume();
        assertTrue(Foreground.get().isForeground());
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
                restart.getComponent());
        // FLAG_ACTIVITY_CLEAR_TOP makes the launcher activity, if already in the task, clear the
        // activities above it.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
