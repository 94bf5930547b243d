/*
 * Drives the game's controls through the real activity with finger touches, crown scrolls and
 * acceleration readings. Each result is checked against the scancodes the SDLActivity stub holds
 * and against the zoom and wrist-jump values saved in the controls preferences. Each test first
 * writes an assets file, so the game rather than the transfer screen shows. start() relaunches the
 * activity to check what survives a restart.
 */
package net.bradalin.smw.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.io.File;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.libsdl.app.SDLActivity;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class TouchTest extends WatchTest {

    private static final int JUMP = WearSmartTouchOverlay.KEY_JUMP;
    /**
     * Touch points as fractions of the content view's width and height: the jump control on the
     * right, the left control at the left edge and the settings chip near the top centre.
     */
    private static final float[] JUMP_AT = {0.80f, 0.58f}, LEFT_AT = {0.16f, 0.52f}, CHIP_AT = {0.5f, 0.14f};

    private WearSMWActivity a;
    private View screen;

    @Before
    public void game() throws Exception {
        write(new File(dir, "smw_assets.dat"), assetsFile());
        start();
    }

    /** A new start; the one before leaves the sensors, as it would on its way out. */
    private void start() {
        // start() never destroys the earlier activity, so its sensor listener is removed by hand,
        // and readings sent by flick reach only the newest one.
        if (a != null) sensors.unregisterListener(a);
        a = launch();
        screen = a.findViewById(android.R.id.content);
    }

    private Set<Integer> held() {
        return SDLActivity.heldKeys();
    }

    private SharedPreferences prefs() {
        return a.getSharedPreferences("controls", 0);
    }

    private void tap(float[] at) {
        touch(screen, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(screen, MotionEvent.ACTION_UP, at[0], at[1]);
    }

    private void scroll(float v) {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.setAxisValue(MotionEvent.AXIS_SCROLL, v);
        long t = SystemClock.uptimeMillis();
        // The event goes straight to the activity as a one-pointer rotary-encoder scroll, with the
        // amount carried in AXIS_SCROLL; the tests below use positive values to zoom in and
        // negative ones to zoom out.
        a.onGenericMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_SCROLL, 1,
                new MotionEvent.PointerProperties[]{p}, new MotionEvent.PointerCoords[]{c},
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_ROTARY_ENCODER, 0));
    }

    private void flick(Sensor s, float z) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s)
                .setValues(new float[]{0f, 0f, z}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /** Fingers 0 and 1 at once: the second goes down while the first holds. */
    private void twoFingers(int action, float[] first, float[] second) {
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        p[1].id = 1;
        c[0].x = first[0] * screen.getWidth();
        c[0].y = first[1] * screen.getHeight();
        c[1].x = second[0] * screen.getWidth();
        c[1].y = second[1] * screen.getHeight();
        long t = SystemClock.uptimeMillis();
        // The pointer index shifted into the action marks finger 1 as the one going down or up,
        // while finger 0 stays in the event where it was.
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, p, c, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    @Test
    public void controlsHoldTheirKeysAndTheChipChangesSettings() {
        touch(screen, MotionEvent.ACTION_DOWN, JUMP_AT[0], JUMP_AT[1]);
        assertEquals(Set.of(JUMP), held());
        twoFingers(MotionEvent.ACTION_POINTER_DOWN, JUMP_AT, LEFT_AT);
        assertEquals(Set.of(JUMP, WearSmartTouchOverlay.KEY_LEFT), held());
        twoFingers(MotionEvent.ACTION_POINTER_UP, JUMP_AT, LEFT_AT);
        // Once the second finger lifts, sliding the first one off the jump control to the centre
        // must drop every held key.
        touch(screen, MotionEvent.ACTION_MOVE, 0.5f, 0.5f);
        assertTrue(held().isEmpty());
        touch(screen, MotionEvent.ACTION_UP, 0.5f, 0.5f);
        tap(new float[]{0.5f, 0.5f});
        assertTrue(held().isEmpty());

        tap(CHIP_AT);
        assertEquals(115, a.zoomPercent());
        assertEquals(3, prefs().getInt("zoom", -1));
        // Holding the chip past the long-press timeout turns wrist jump off and saves it, without
        // also stepping the zoom as the tap did.
        touch(screen, MotionEvent.ACTION_DOWN, CHIP_AT[0], CHIP_AT[1]);
        idle(ViewConfiguration.getLongPressTimeout() + 10);
        touch(screen, MotionEvent.ACTION_UP, CHIP_AT[0], CHIP_AT[1]);
        assertFalse(a.wristJump());
        assertFalse(prefs().getBoolean("wristJump", true));
        assertEquals(115, a.zoomPercent());
    }

    @Test
    public void crownStepsZoomUnlessATouchIsRecent() {
        // A touch just before the crown blocks the zoom: two scrolls totalling 0.9 change nothing,
        // but after 400 ms the same pair steps 100% to 115%, saved as index 3.
        tap(JUMP_AT);
        scroll(0.5f);
        scroll(0.4f);
        assertEquals(100, a.zoomPercent());
        idle(400);
        scroll(0.5f);
        scroll(0.4f);
        assertEquals(115, a.zoomPercent());
        assertEquals(3, prefs().getInt("zoom", -1));
        // A further scroll of 1 straight after leaves 115%. Five steps down from index 3 end at
        // index 0, which is 76%, and a fresh start restores that once its queued work runs.
        scroll(1f);
        assertEquals(115, a.zoomPercent());
        for (int i = 0; i < 5; i++) scroll(-1f);
        assertEquals(76, a.zoomPercent());
        assertEquals(0, prefs().getInt("zoom", -1));

        start();
        idle(0);
        assertEquals(76, a.zoomPercent());
    }

    @Test
    public void aFlickJumpsHighOnlyWhenAllowed() throws Exception {
        // A flick of 8 presses jump and releases it within 300 ms; a second flick right after is
        // ignored.
        flick(linear, 8f);
        assertEquals(Set.of(JUMP), held());
        idle(300);
        assertTrue(held().isEmpty());
        flick(linear, 12f);
        assertTrue("within 450 ms of the last", held().isEmpty());

        start();
        tap(LEFT_AT);
        idle(200);
        flick(linear, 12f);
        assertTrue("within 250 ms of a button", held().isEmpty());

        start();
        a.setWristJump(false);
        flick(linear, 12f);
        assertTrue(held().isEmpty());
        // Set back on, so that in the last case only the missing assets file keeps the flick from
        // jumping.
        a.setWristJump(true);

        new File(dir, "smw_assets.dat").delete();
        start();
        flick(linear, 12f);
        assertTrue("the transfer screen shows", held().isEmpty());
    }

    @Test
    public void theRawAccelerometerSeedsGravityFirst() {
        // With no linear-acceleration sensor the raw accelerometer is used: the first reading of
        // 9.8 holds nothing, and only the later 30 jumps.
        shadowOf(sensors).removeSensor(linear);
        Sensor raw = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(raw);
        start();
        flick(raw, 9.8f);
        assertTrue(held().isEmpty());
        flick(raw, 30f);
        assertEquals(Set.of(JUMP), held());
    }
}
