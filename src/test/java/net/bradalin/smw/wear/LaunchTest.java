/*
 * Tests what launching WearSMWActivity does on a watch: which files and folders it removes or
 * creates, which screen it shows, how it holds orientation, where back goes, and how pause and
 * resume handle sensors and held keys. Each test builds the activity through the base class; where
 * the game screen is wanted, an assets file is written first. The last test runs
 * SmwRomExpander.expand on a hand-built image.
 */
package net.bradalin.smw.wear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LaunchTest extends WatchTest {

    /**
     * Reads the first line of a file, where the ini keeps its version.
     */
    private static String head(File f) throws Exception {
        return Files.readAllLines(f.toPath()).get(0);
    }

    @Test
    public void launchSetsUpTheWatchFilesAndShowsTheGame() throws Exception {
        // With an assets file present, launch deletes a stray smw.sfc and a leftover .tmp and
        // shows the game screen instead of the transfer view.
        write(new File(dir, "smw_assets.dat"), assetsFile());
        write(new File(dir, "smw.sfc"), new byte[10]);
        write(new File(dir, "smw_assets.dat.tmp"), new byte[10]);
        WearSMWActivity a = launch();

        assertNull(field(a, "transferView"));
        ViewGroup content = a.findViewById(android.R.id.content);
        assertEquals(View.VISIBLE, content.getChildAt(0).getVisibility());
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof WearSmartTouchOverlay);
        assertFalse(new File(dir, "smw.sfc").exists());
        assertFalse(new File(dir, "smw_assets.dat.tmp").exists());
        assertTrue(new File(dir, "saves/ref").isDirectory());
        assertTrue(new File(dir, "playthrough").isDirectory());
        File ini = new File(dir, "smw.ini");
        // A freshly written ini starts with the v2 head.
        assertEquals("# smw-wearos ini v2", head(ini));

        // A v2 file is kept as it is; any other head is replaced by the bundled one.
        Files.writeString(ini.toPath(), "# smw-wearos ini v2\nmine\n");
        launch();
        assertEquals("mine", Files.readAllLines(ini.toPath()).get(1));
        Files.writeString(ini.toPath(), "# old ini\n");
        launch();
        assertEquals("# smw-wearos ini v2", head(ini));
    }

    @Test
    public void aWatchStaysPortraitWhateverTheEngineAsks() {
        WearSMWActivity a = launch();
        assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        // Even after the engine's call and a later landscape request, the watch stays in portrait.
        a.setOrientationBis(256, 224, false, "");
        a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());

        // Without the watch feature, the same launch ends in landscape, so the portrait lock
        // depends on the feature.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WATCH, false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, launch().getRequestedOrientation());
    }

    @Test
    public void backReachesTheEngineOnlyWithoutTheTransferScreen() throws Exception {
        WearSMWActivity transfer = launch();
        // With no assets file, the transfer screen is up, and back does not add key 42 to the
        // engine's held keys.
        transfer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(SDLActivity.heldKeys().contains(42));

        write(new File(dir, "smw_assets.dat"), assetsFile());
        WearSMWActivity a = launch();
        // On the game screen, onKeyDown and onKeyUp both report back as handled, holding key 42
        // and then releasing it.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(SDLActivity.heldKeys().contains(42));
        assertTrue(a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(SDLActivity.heldKeys().contains(42));
    }

    @Test
    public void pauseStopsSensorsAndReleasesKeysResumeRestartsThem() throws Exception {
        write(new File(dir, "smw_assets.dat"), assetsFile());
        // Built through a controller so the test can pause and resume the same activity.
        ActivityController<WearSMWActivity> c = Robolectric.buildActivity(WearSMWActivity.class).setup();
        WearSMWActivity a = c.get();
        assertTrue(shadowOf(sensors).hasListener(a));
        // A key is held first, so that pause has one to release.
        touch(a.findViewById(android.R.id.content), MotionEvent.ACTION_DOWN, 0.80f, 0.58f);
        assertTrue(SDLActivity.heldKeys().contains(WearSmartTouchOverlay.KEY_JUMP));

        // Pausing unregisters the sensor listener and releases every held key; resuming registers
        // the listener again.
        c.pause();
        assertFalse(shadowOf(sensors).hasListener(a));
        assertTrue(SDLActivity.heldKeys().isEmpty());
        c.resume();
        assertTrue(shadowOf(sensors).hasListener(a));
    }

    /** A LoROM image with both block pointers in bank 0 and the blocks in bank 8. */
    @Test
    public void expandAppendsBothDecompressedBlocks() {
        // 0x50000 bytes, which reaches past file offset 0x40000, where block A is placed.
        byte[] rom = new byte[0x50000];
        // Block A at $08:8000, block B at $08:FFFE so that it steps over the bank's end.
        rom[0x38D8] = 0x00; rom[0x38D9] = (byte) 0x80;
        rom[0x388B] = (byte) 0xFE; rom[0x388C] = (byte) 0xFF;
        byte[] a = {
                0x02, 1, 2, 3,                  // copy 3
                0x23, 9,                        // fill 4
                0x44, 5, 6,                     // alternate 5
                0x62, (byte) 0xFE,              // increment 3, wrapping
                (byte) 0x83, 0x00, 0x00,        // 4 from output offset 0
                (byte) 0xE4, 0x10, 7,           // long header: fill 17
                (byte) 0xFF};
        System.arraycopy(a, 0, rom, 0x40000, a.length);
        // Block B's header 0x01 copies the two bytes AA and BB, which lie on either side of
        // 0x48000, and FF then ends the block.
        rom[0x47FFE] = 0x01; rom[0x47FFF] = (byte) 0xAA; rom[0x48000] = (byte) 0xBB; rom[0x48001] = (byte) 0xFF;

        byte[] out = SmwRomExpander.expand(rom);
        // Block A traced from its commands: 1 2 3; four 9s; 5 6 5 6 5; FE FF 00; the first four
        // output bytes 1 2 3 9; then seventeen 7s, 36 bytes in all.
        byte[] blockA = {1, 2, 3, 9, 9, 9, 9, 5, 6, 5, 6, 5, (byte) 0xFE, (byte) 0xFF, 0, 1, 2, 3, 9,
                7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7};
        byte[] blockB = {(byte) 0xAA, (byte) 0xBB};
        // The output is the unchanged image followed by block A and then block B.
        assertEquals(rom.length + blockA.length + blockB.length, out.length);
        assertArrayEquals(Arrays.copyOf(rom, rom.length), Arrays.copyOf(out, rom.length));
        assertArrayEquals(blockA, Arrays.copyOfRange(out, rom.length, rom.length + blockA.length));
        assertArrayEquals(blockB, Arrays.copyOfRange(out, rom.length + blockA.length, out.length));
    }
}
