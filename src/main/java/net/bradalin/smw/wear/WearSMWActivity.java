/*
 * Runs the game's SDL activity on Wear OS and adds watch controls on top of it. onCreate prepares
 * the external-files layout and ini, loads the "controls" preferences, adds the touch overlay and
 * restores the saved zoom. If no asset bundle is installed, it shows a transfer view fed by a
 * RomInbox; when the transfer finishes, the process restarts, but only once the activity is
 * resumed. While playing, rotary scroll steps the surface scale, a sharp wrist movement read from
 * the accelerometer fires the overlay's high jump, and the overlay reads and changes zoom and
 * wrist-jump state through the Host callbacks.
 */
package net.bradalin.smw.wear;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.libsdl.app.SDLActivity;

/**
 * Touch overlay + rotary + wrist jump for Wear OS.
 */
public class WearSMWActivity extends SDLActivity implements
        SensorEventListener, WearSmartTouchOverlay.Host {

    /**
     * Created in inflateOverlay. Besides receiving Host callbacks, it is asked whether a touch
     * guard is active and whether a button was pressed recently, which filters both rotary and
     * wrist input.
     */
    private WearSmartTouchOverlay touchOverlay;
    /**
     * Opened in onCreate before the overlay exists; holds the "wristJump" boolean and the "zoom"
     * index.
     */
    private SharedPreferences controlPrefs;
    private SensorManager sensorManager;
    /**
     * May hold either a linear-acceleration or a raw accelerometer sensor; onSensorChanged
     * branches on whichever type was registered.
     */
    private Sensor accelerometer;

    // Debounce for rotary input
    private float rotaryAccum = 0f;
    /**
     * Scroll deltas add up until their total reaches 0.8 in either direction, e.g. three events of
     * 0.3 reach 0.9 and give one zoom step.
     */
    private static final float ROTARY_STEP = 0.8f;
    /**
     * Time window passed to the overlay's isTouchGuarded; while it reports true, rotary input is
     * swallowed.
     */
    private static final long WHEEL_TOUCH_GUARD_MS = 400L;

    // Fixed zoom steps; cycleZoom wraps around them.
    private static final float[] ZOOM_LEVELS =
            { 0.76f, 0.88f, 1.00f, 1.15f };
    /**
     * Starts at 2 (scale 1.00), the same as the pref default, so nothing is posted on a first
     * launch.
     */
    private int currentZoomIndex = 2;

    // Wrist-jump tuning.
    private static final float FLICK_ACCEL = 7.5f;
    /**
     * Time of the last accepted flick, used for the 450 ms cooldown.
     */
    private long lastJumpGestureTime = 0;

    // Low-pass filter buffer for separating gravity from linear accel.
    private final float[] gravity = new float[3];
    /**
     * False until the first raw accelerometer sample seeds the gravity estimate.
     */
    private boolean gravityReady = false;

    // Wrist-jump master toggle. Loaded from prefs on launch.
    private boolean wristJump = true;

    @Override
    public void setOrientationBis(int w, int h, boolean resizable,
                                  String hint) {
        // On a watch, SDL's orientation request is dropped entirely.
        if (isWatchDevice()) return;
        super.setOrientationBis(w, h, resizable, hint);
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Watches are always pinned to portrait, whatever the caller asks for.
        super.setRequestedOrientation(isWatchDevice()
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : requestedOrientation);
    }

    private boolean isWatchDevice() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
    }

    private RomTransferView transferView;
    private RomInbox        romInbox;
    // Set by the listener when the transfer finishes. Applied only once the
    // activity is actually resumed.
    private boolean resumed;
    /**
     * Set when a transfer completes while paused; onResume consumes it and restarts.
     */
    private boolean restartPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Make sure watch-native runtime files exist before SDL opens paths.
        setupWearFiles();

        // Load user wrist-jump preference before anything needs it.
        controlPrefs = getSharedPreferences("controls", MODE_PRIVATE);
        // Wrist jump defaults to on when the pref has never been written.
        wristJump = controlPrefs.getBoolean("wristJump", true);

        // Build overlay
        inflateOverlay();

        // Apply remembered zoom level once the view hierarchy is laid out
        int savedZoom = controlPrefs.getInt("zoom", 2);
        // Posted to the decor view so the surface has a real width and height when applyZoom
        // centers its pivot.
        if (savedZoom != currentZoomIndex) {
            getWindow().getDecorView().post(() -> applyZoom(savedZoom));
        }

        // Show the transfer UI when no asset bundle is installed yet.
        checkAndShowRomTransferIfNeeded();

        // Wrist-jump sensor: TYPE_LINEAR_ACCELERATION when available,
        // falls back to high-passed TYPE_ACCELEROMETER otherwise.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            // Falls back to the raw accelerometer, which gravityFiltered then high-passes.
            if (accelerometer == null) {
                accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
            if (accelerometer != null) {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }

    /**
     * Either confirms an installed bundle and returns, or covers the screen with the transfer view
     * and starts listening for a transfer.
     */
    private void checkAndShowRomTransferIfNeeded() {
        File dir = getExternalFilesDir(null);
        if (dir == null) return;
        File assetsFile = new File(dir, RomInboxConfig.ASSETS_FILE);
        File partial = new File(dir, RomInboxConfig.ASSETS_FILE + ".tmp");
        // A leftover .tmp means an earlier transfer was interrupted, so it is discarded.
        if (partial.exists()) partial.delete();

        // An installed bundle includes the ROM, so drop any stale standalone ROM.
        if (assetsFile.isFile() && assetsFile.length() > 0) {
            // A non-empty bundle counts as installed: the standalone ROM is removed and no
            // transfer UI is shown.
            new File(dir, "smw.sfc").delete();
            return;
        }

        ViewGroup content = getWindow().getDecorView().findViewById(android.R.id.content);
        if (content == null) return;

        // Hide the SDL surface so the transfer overlay is visible.
        if (mSurface != null) mSurface.setVisibility(View.GONE);

        // Once non-null, this field also disables wrist jump and the back-key mapping for the rest
        // of this process.
        transferView = new RomTransferView(this);
        content.addView(transferView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        transferView.bringToFront();

        RomInboxConfig.init(this);
        // On completion the inbox is stopped and the restart is delayed by 1200 ms on the content
        // view.
        romInbox = new RomInbox(this, dir, transferView.listener(f -> {
            // Transfer finished - restart the whole activity, deferred on the
            // main looper and only while the activity is resumed.
            if (romInbox != null) romInbox.stop();
            content.postDelayed(() -> {
                if (resumed) restartIntoGame();
                else {
                    // Paused at the deadline, so the restart waits for onResume.
                    restartPending = true;
                }
            }, 1200);
        }));
        // Bound before start so the view already holds the inbox when it begins running.
        transferView.bind(romInbox);
        romInbox.start();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms,
                                           int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        // Permission results are forwarded so the inbox can continue after a request.
        if (romInbox != null) {
            romInbox.onRequestPermissionsResult(code, perms, results);
        }
    }

    private void setupWearFiles() {
        // Without mounted external storage nothing is created or copied.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return;
        }
        File extDir = getExternalFilesDir(null);
        if (extDir == null) return;

        File configFile = new File(extDir, "smw.ini");
        File savesDir = new File(extDir, "saves");
        File refDir = new File(savesDir, "ref");
        File playthroughDir = new File(extDir, "playthrough");

        // saves/ref and playthrough are created up front so later paths exist.
        savesDir.mkdirs();
        refDir.mkdirs();
        playthroughDir.mkdirs();

        // Clean up the old placeholder file.
        new File(extDir, "PLACE smw_assets.dat HERE").delete();

        try {
            // Bundled reference saves are copied into saves/ref on every launch.
            AssetCopyUtil.copyAssetsToExternal(this, "saves/ref", refDir.getAbsolutePath());

            boolean shouldCopy = !configFile.exists();
            if (!shouldCopy) {
                // An existing ini is kept only if its first bytes carry the v2 header line;
                // otherwise it is deleted and replaced from assets.
                String head = readHead(configFile);
                if (!head.startsWith("# smw-wearos ini v2")) {
                    configFile.delete();
                    shouldCopy = true;
                }
            }

            if (shouldCopy) {
                try (InputStream in = getAssets().open("smw.ini");
                     FileOutputStream out = new FileOutputStream(configFile)) {
                    // Plain stream copy of the bundled ini in 1 KB chunks.
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
                }
            }
        } catch (IOException e) {
            // Copy failures are only printed; startup carries on.
            e.printStackTrace();
        }
    }

    /**
     * Performs a single read of at most 32 bytes. An empty file or a read error gives "", which
     * fails the header check and forces a fresh copy.
     */
    private static String readHead(File f) {
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[32];
            int n = in.read(buf);
            return n > 0 ? new String(buf, 0, n, StandardCharsets.UTF_8) : "";
        } catch (IOException e) { return ""; }
    }

    // ------------------------------------------------------------------
    // Overlay plumbing
    // ------------------------------------------------------------------

    public void inflateOverlay() {
        // Added above the content at full size so it sits over the SDL surface.
        touchOverlay = new WearSmartTouchOverlay(this);
        touchOverlay.setHost(this);
        ViewGroup root = getWindow().getDecorView().findViewById(android.R.id.content);
        if (root != null) {
            root.addView(touchOverlay, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            touchOverlay.bringToFront();
        }
    }

    // ------------------------------------------------------------------
    // Zoom
    // ------------------------------------------------------------------

    private void applyZoom(int idx) {
        // Out-of-range indexes are clamped, e.g. scrolling up at index 3 gives 4, which clamps to
        // 3, equals the current index, and returns without saving or buzzing.
        if (idx < 0) idx = 0;
        if (idx >= ZOOM_LEVELS.length) idx = ZOOM_LEVELS.length - 1;
        if (idx == currentZoomIndex) return;
        currentZoomIndex = idx;

        if (controlPrefs != null) {
            // The new index is saved so onCreate can restore it next launch.
            controlPrefs.edit().putInt("zoom", idx).apply();
        }

        float s = ZOOM_LEVELS[currentZoomIndex];
        View surface = mSurface;
        if (surface != null) {
            // Pivot at the center, so scaling shrinks or grows the picture around the middle of
            // the screen.
            surface.setPivotX(surface.getWidth() / 2f);
            surface.setPivotY(surface.getHeight() / 2f);
            surface.setScaleX(s);
            surface.setScaleY(s);
        }

        // A short vibration confirms that the zoom really changed.
        if (touchOverlay != null) touchOverlay.buzz(25L);
    }

    // ------------------------------------------------------------------
    // Rotary
    // ------------------------------------------------------------------

    @Override
    public boolean onGenericMotionEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_SCROLL) {
            // During the guard window, partial rotation is discarded and the event is consumed.
            if (touchOverlay != null && touchOverlay.isTouchGuarded(WHEEL_TOUCH_GUARD_MS)) {
                rotaryAccum = 0f;
                return true;
            }
            float scroll = ev.getAxisValue(MotionEvent.AXIS_SCROLL);
            if (scroll != 0f) {
                rotaryAccum += scroll;
                if (Math.abs(rotaryAccum) >= ROTARY_STEP) {
                    // Positive rotation zooms in, negative zooms out; applyZoom clamps at either
                    // end.
                    if (rotaryAccum > 0) applyZoom(currentZoomIndex + 1);
                    else                 applyZoom(currentZoomIndex - 1);
                    // Any excess beyond one step is dropped, so a fast turn still moves only one
                    // level.
                    rotaryAccum = 0f;
                    return true;
                }
            }
        }
        // Non-scroll events, zero deltas and sub-step totals go to SDL.
        return super.onGenericMotionEvent(ev);
    }

    // ------------------------------------------------------------------
    // Overlay host callbacks
    // ------------------------------------------------------------------

    @Override
    public int zoomPercent() {
        // E.g. 0.88 gives 88 and 1.15 gives 115.
        return Math.round(ZOOM_LEVELS[currentZoomIndex] * 100f);
    }

    @Override
    public void cycleZoom() {
        // Wraps around: from index 3 it goes back to 0 (0.76).
        applyZoom((currentZoomIndex + 1) % ZOOM_LEVELS.length);
    }

    @Override
    public boolean wristJump() {
        return wristJump;
    }

    @Override
    public void setWristJump(boolean v) {
        wristJump = v;
        // Persisted so onCreate restores the choice.
        controlPrefs.edit().putBoolean("wristJump", v).apply();
    }

    // ------------------------------------------------------------------
    // Wrist-jump sensor
    // ------------------------------------------------------------------

    @Override
    public void onSensorChanged(SensorEvent ev) {
        // Ignored while the transfer view exists or when the toggle is off.
        if (transferView != null || !wristJump) return;
        float magnitude;
        if (ev.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
            float ax = ev.values[0];
            float ay = ev.values[1];
            float az = ev.values[2];
            // This sensor already excludes gravity, so the raw vector length is used.
            magnitude = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        } else if (ev.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // A negative result means the filter was only just seeded; that sample is skipped.
            magnitude = gravityFiltered(ev.values);
            if (magnitude < 0) return;
        } else {
            return;
        }

        long now = System.currentTimeMillis();
        // Needs more than 7.5 m/s² and more than 450 ms since the last accepted flick.
        if (magnitude > FLICK_ACCEL && (now - lastJumpGestureTime) > 450) {
            // Do not treat recent button presses as wrist flicks.
            if (touchOverlay != null && touchOverlay.buttonPressedWithin(250)) return;
            lastJumpGestureTime = now;
            if (touchOverlay != null) touchOverlay.triggerArmHighJump();
        }
    }

    /**
     * Exponential low-pass with alpha 0.9 tracks gravity; the result is the length of what
     * remains. For example, with gravity settled, a sudden +10 on one axis moves the estimate by
     * 1, leaving 9, which is above FLICK_ACCEL.
     */
    private float gravityFiltered(float[] values) {
        if (!gravityReady) {
            System.arraycopy(values, 0, gravity, 0, 3);
            gravityReady = true;
            return -1;
        }
        final float alpha = 0.90f;
        for (int i = 0; i < 3; i++) gravity[i] = alpha * gravity[i] + (1 - alpha) * values[i];
        float dx = values[0] - gravity[0];
        float dy = values[1] - gravity[1];
        float dz = values[2] - gravity[2];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back becomes a native key only during play; while the transfer view is shown, the normal
        // back handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && transferView == null) {
            onNativeKeyDown(42); // SDL_SCANCODE_BACKSPACE
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && transferView == null) {
            onNativeKeyUp(42);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void restartIntoGame() {
        // The restart intent is sent first, then all activities finish and the process exits, so
        // the game starts again in a new process with the bundle present.
        Intent restart = Intent.makeRestartActivityTask(
                new ComponentName(this, WearSMWActivity.class));
        startActivity(restart);
        finishAffinity();
        Runtime.getRuntime().exit(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read by the delayed transfer callback to decide between restarting now or deferring.
        resumed = true;
        // A restart deferred while paused happens here, before the sensor is registered again.
        if (restartPending) {
            restartPending = false;
            restartIntoGame();
            return;
        }
        if (sensorManager != null && accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // The sensor is released while paused and registered again in onResume.
        if (sensorManager != null) sensorManager.unregisterListener(this);
        // Release any controls the overlay is still holding.
        if (touchOverlay != null) touchOverlay.reset();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The inbox is stopped and cleared so the delayed callback's null check skips it.
        if (romInbox != null) {
            romInbox.stop();
            romInbox = null;
        }
    }
}
