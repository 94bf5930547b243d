/*
 * Base for the activity tests. Before each test it sets up a round watch with storage mounted,
 * Wi-Fi reporting a loopback address and a linear-acceleration sensor. Its helpers build an assets
 * file, advance the paused main looper, read private fields and send one-finger touches.
 */
package net.bradalin.smw.wear;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** The host around the app, as the start plays it: a round watch, storage mounted, Wi-Fi on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h240dp-round-watch")
public abstract class WatchTest {

    Application app;
    File dir;
    SensorManager sensors;
    Sensor linear;

    @Before
    public void host() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WATCH, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dir = app.getExternalFilesDir(null);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        sensors = app.getSystemService(SensorManager.class);
        linear = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf(sensors).addSensor(linear);
        // SDLActivity keeps held keys in a static set that outlives each test, so any key still
        // down is released first; the loop walks a copy while onNativeKeyUp removes keys from the
        // set.
        for (int key : new ArrayList<>(SDLActivity.heldKeys())) SDLActivity.onNativeKeyUp(key);
    }

    WearSMWActivity launch() {
        return Robolectric.buildActivity(WearSMWActivity.class).setup().get();
    }

    /** The smallest assets file that the app takes. */
    static byte[] assetsFile() {
        // 96 bytes, all zero except a six-byte ASCII header at the start and the value 178 at
        // offset 80.
        byte[] a = new byte[96];
        System.arraycopy("Smw_v0".getBytes(), 0, a, 0, 6);
        a[80] = (byte) 178;
        return a;
    }

    static void write(File f, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    static void idle(long ms) {
        // Robolectric's main looper is paused in tests, so posted and delayed work runs only when
        // this advances the clock; idle(0) runs just what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static <T> T field(Object o, String name) {
        // The result type comes from the caller's assignment or cast, so a wrong type fails there
        // with a ClassCastException.
        return ReflectionHelpers.getField(o, name);
    }

    /** One finger event at fractions of the view's size. */
    static void touch(View v, int action, float fx, float fy) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same, and the coordinates scale by the view's current
        // size: 0.8 on a view 200 pixels wide gives x 160.
        MotionEvent e = MotionEvent.obtain(t, t, action, fx * v.getWidth(), fy * v.getHeight(), 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
