/*
 * Runs WearSMWActivity under Robolectric as the only JUnit test of this class, started from a
 * plain main method. The test method sets up the emulated watch and builds the activity through a
 * controller. It then loops forever. On each 20 ms tick it sleeps in real time, advances the main
 * looper by the same 20 ms, takes at most one input line from a queue that a reader thread fills,
 * and runs it through command. It then grants any new permission request and prints the screen
 * summary when it has changed. When command returns false, the loop flushes queued preference
 * writes and returns, so the test passes.
 */
package net.bradalin.smw.wear;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.QueuedWork;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: plays the host's part around WearSMWActivity under Robolectric. A round watch with
 * storage mounted, its Wi-Fi address from -Dwatch.wifi and its files folder and the app's preferences
 * under -Dwatch.files, the main looper run in real time; the user allows what the app asks. The
 * watch's radio is WatchRadio, Play services with the phone app PhoneLink. It prints what the watch
 * shows and takes the user's input as lines: "down X Y" and "up" (X, Y: 0..1 of the screen),
 * "flick", "crown N", "back", "pause", "resume", "phone hello", "phone send FILE [FROM [TO]]", "quit".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h240dp-round-watch", shadows = {WatchRadio.class, PhoneLink.class})
public class WatchLauncher {

    // Runs the test in this JVM and prints each failure's stack trace to stderr. The exit code is
    // 0 only when the run succeeded. The shutdown hook prints its line on any exit, including the
    // System.exit here.
    public static void main(String[] args) {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("watch: stopped")));
        Result r = new JUnitCore().run(WatchLauncher.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    // Printed for an unknown command, a blank line, a malformed phone command or a number that
    // fails to parse.
    private static final String USAGE = "watch: commands are down X Y, up, flick, crown N, back, pause, resume,"
            + " phone hello, phone send FILE [FROM [TO]], quit";

    // Kept so that pause, resume and a closing back can drive the activity's lifecycle after
    // setup.
    private ActivityController<WearSMWActivity> controller;
    private WearSMWActivity activity;
    private SensorManager sensors;
    private Sensor linear;
    // Where the last down landed, in pixels, so that up is sent at the same point.
    private float lastX, lastY;
    // The request already answered, compared by identity, so the same request is not granted and
    // reported again on every tick.
    private ShadowActivity.PermissionsRequest answered;

    @Test
    public void watch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric reports no watch feature by default, so the feature is switched on before
        // the activity is built.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WATCH, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get(System.getProperty("watch.files")));
        // The app's preferences live in the files folder, so that the next start finds them.
        File kept = new File(System.getProperty("watch.files"), "shared_prefs");
        // delete removes a plain file or an empty folder at this path. If anything is still there,
        // createSymbolicLink throws and the test fails before the activity starts.
        File prefs = new File(app.getDataDir(), "shared_prefs");
        // mkdirs creates the kept folder on first use and does nothing when it already exists.
        kept.mkdirs();
        prefs.delete();
        Files.createSymbolicLink(prefs.toPath(), kept.getAbsoluteFile().toPath());
        // After this, WifiManager.getConnectionInfo returns the address from watch.wifi.
        // InetAddress.getByName takes an address literal or a host name that resolves.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName(System.getProperty("watch.wifi")));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        sensors = app.getSystemService(SensorManager.class);
        // A linear acceleration sensor is added so the app can find one; flick later sends
        // readings to whatever listeners it has registered.
        linear = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf(sensors).addSensor(linear);

        // setup takes the activity through create, start and resume to a visible window.
        controller = Robolectric.buildActivity(WearSMWActivity.class).setup();
        activity = controller.get();
        System.out.println("watch: files in " + activity.getExternalFilesDir(null));
        // The reader thread fills this queue and the loop drains it one line per tick, so the
        // activity is only touched from the test thread.
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                // Lines are trimmed. A blank one splits to a single empty word and prints the
                // usage.
                for (String line; (line = in.readLine()) != null; ) input.add(line.trim());
            } catch (Exception ignored) {
                // No more input; the watch runs on until it is stopped.
            }
        });
        // As a daemon, the reader does not keep the JVM alive while it blocks on stdin.
        reader.setDaemon(true);
        reader.start();
        String shown = "";
        while (true) {
            // Sleeping in real time and idling the looper for the same span keeps the app's posted
            // and delayed work near wall-clock speed.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            String command = input.poll();
            try {
                if (command != null && !command(command.split("\\s+"))) {
                    // Waits for preference writes queued with apply to finish, so they reach the
                    // linked folder before the JVM exits.
                    QueuedWork.waitToFinish();
                    return;
                }
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                // A number that doesn't read, a missing one or a range outside the file.
                System.out.println(USAGE);
            }
            // Checked on every tick, because a request may come from any command or from the app's
            // own posted work.
            grantAskedPermissions();
            String now = screen();
            // Printed only on change, so an idle screen stays quiet.
            if (!now.equals(shown)) System.out.println("watch: " + (shown = now));
        }
    }

    /** The user accepts the system's permission dialog. */
    private void grantAskedPermissions() {
        // Only the most recent request is visible here; a new one replaces the one held in
        // answered.
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        if (ask == null || ask == answered) return;
        answered = ask;
        System.out.println("watch: the user allows " + String.join(", ", ask.requestedPermissions));
        // The package is granted the permissions first, so later permission checks agree with the
        // result handed to the activity.
        shadowOf(activity.getApplication()).grantPermissions(ask.requestedPermissions);
        // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as granted.
        int[] granted = new int[ask.requestedPermissions.length];
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, granted);
    }

    // Builds a one-line summary from the activity's private fields, read by reflection, so a
    // renamed field fails only at run time. A null transfer view means the game screen. Otherwise,
    // for example, a URL with hotspot off, progress 40 and no status gives "upload at " plus the
    // URL and "; 40%".
    private String screen() {
        View transfer = ReflectionHelpers.getField(activity, "transferView");
        if (transfer == null) {
            return "game running; held keys " + SDLActivity.heldKeys() + "; zoom " + activity.zoomPercent()
                    + "%; wrist jump " + (activity.wristJump() ? "on" : "off");
        }
        Object status = ReflectionHelpers.getField(transfer, "status");
        // An error goes from the screen once its time is up, as the view's drawing drops it.
        long until = ReflectionHelpers.getField(transfer, "statusUntil");
        // A statusUntil of zero or less keeps the status with no end time.
        if (until > 0 && System.currentTimeMillis() > until) status = null;
        boolean hotspot = ReflectionHelpers.getField(transfer, "hotspot");
        // A step of 1 is shown as the join code; any other value is shown as the URL code.
        int step = ReflectionHelpers.getField(transfer, "step");
        // A progress below zero leaves the percentage out of the summary.
        int progress = ReflectionHelpers.getField(transfer, "progress");
        Object url = ReflectionHelpers.getField(transfer, "url");
        return (url == null ? "looking for Wi-Fi" : "upload at " + url)
                + (hotspot ? "; watch network " + ReflectionHelpers.getField(transfer, "ssid") + ", showing "
                        + (step == 1 ? "its join code (step 1)" : "the URL code (step 2)") : "")
                + (progress >= 0 ? "; " + progress + "%" : "") + (status != null ? "; " + status : "");
    }

    // Returns false only for quit or when back leaves the activity finishing, which ends the loop.
    // t comes from uptimeMillis, the clock MotionEvent and KeyEvent use, and stamps each event as
    // both its down time and its event time.
    private boolean command(String[] c) {
        long t = SystemClock.uptimeMillis();
        View root = activity.getWindow().getDecorView();
        switch (c[0]) {
            case "down":
                // X and Y are fractions of the decor view's size and are not clamped. For example,
                // 0.5 0.5 on a view 240 pixels square touches at 120, 120.
                lastX = Float.parseFloat(c[1]) * root.getWidth();
                lastY = Float.parseFloat(c[2]) * root.getHeight();
                root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, lastX, lastY, 0));
                break;
            case "up":
                // An up with no earlier down uses 0, 0 from the field defaults.
                root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, lastX, lastY, 0));
                break;
            case "flick":
                // One reading of 12 on the Z axis of the linear sensor, delivered directly to its
                // registered listeners.
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(linear)
                        .setValues(new float[]{0f, 0f, 12f}).setTimestamp(t).build());
                break;
            case "crown":
                // A single pointer with AXIS_SCROLL set to N, marked as coming from a rotary
                // encoder, goes through the activity's generic motion path.
                MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
                MotionEvent.PointerCoords xy = new MotionEvent.PointerCoords();
                xy.setAxisValue(MotionEvent.AXIS_SCROLL, Float.parseFloat(c[1]));
                activity.dispatchGenericMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_SCROLL, 1,
                        new MotionEvent.PointerProperties[]{p}, new MotionEvent.PointerCoords[]{xy},
                        0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_ROTARY_ENCODER, 0));
                break;
            case "back":
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                // The screen is printed after each half of the key press, since the down alone may
                // already change it.
                System.out.println("watch: back down; " + screen());
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                System.out.println("watch: back up; " + screen());
                // Only a finishing activity ends the loop; otherwise back is left to the app.
                if (activity.isFinishing()) {
                    // The app closed itself; the system takes its screen down.
                    controller.pause().stop().destroy();
                    System.out.println("watch: the app closed");
                    return false;
                }
                break;
            case "pause":
                // pause and resume only move the lifecycle; the loop keeps ticking and reading
                // input in between.
                controller.pause();
                System.out.println("watch: paused by the system");
                break;
            case "resume":
                controller.resume();
                System.out.println("watch: resumed by the system");
                break;
            case "phone":
                if (c.length > 2 && c[1].equals("send")) {
                    try {
                        // FROM defaults to 0 and TO to Long.MAX_VALUE, so "phone send FILE" passes
                        // the whole range. A bad number throws NumberFormatException, which the
                        // loop answers with the usage.
                        PhoneLink.send(new File(c[2]), c.length > 3 ? Long.parseLong(c[3]) : 0,
                                c.length > 4 ? Long.parseLong(c[4]) : Long.MAX_VALUE);
                    } catch (IOException e) {
                        // Only a read failure is reported here; other errors from send reach the
                        // loop's catch.
                        System.out.println("phone: cannot read " + c[2]);
                    }
                } else if (c.length > 1 && c[1].equals("hello")) {
                    PhoneLink.hello();
                } else {
                    System.out.println(USAGE);
                }
                break;
            case "quit":
                return false;
            default:
                System.out.println(USAGE);
        }
        return true;
    }
}
