/*
 * Tests two routes by which the assets file reaches the watch. The first test turns the
 * nearby-Wi-Fi permission down and then grants it before stepping the transfer view through its
 * pages. The second test talks through the PhoneLink shadow, polls its heard messages for a state
 * reply, and sends a file in two pieces.
 */
package net.bradalin.smw.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiInfo;

/** The watch's own network and the phone app's path, with the start's radio and Play services. */
@Config(shadows = {WatchRadio.class, PhoneLink.class})
public class PhoneTest extends WatchTest {

    @Test
    public void theWatchNetworkShowsItsJoinCodeThenTheUrl() {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // Replaces the loopback-addressed connection info that host() set, so the watch has no
        // address on an existing network when the transfer view is tapped.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        WearSMWActivity a = launch();
        View transfer = field(a, "transferView");

        touch(transfer, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        touch(transfer, MotionEvent.ACTION_UP, 0.5f, 0.5f);
        ShadowActivity.PermissionsRequest ask = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.NEARBY_WIFI_DEVICES, ask.requestedPermissions[0]);
        // The denial is delivered first, and the status must show the hotspotFail text; the same
        // request code is then reused for the grant.
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Page.t("en", "hotspotFail"), field(transfer, "status"));

        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs the main-thread work queued by the grant, after which the name, the join QR and an
        // http address are filled in at step 1.
        idle(0);
        assertNotNull(field(transfer, "ssid"));
        assertNotNull(field(transfer, "joinQr"));
        assertTrue(((String) field(transfer, "url")).startsWith("http://"));
        assertEquals(1, (int) field(transfer, "step"));
        touch(transfer, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        touch(transfer, MotionEvent.ACTION_UP, 0.5f, 0.5f);
        assertEquals(2, (int) field(transfer, "step"));

        // Unlike the quick taps, this press is held for 1000 ms before release, and it ends with
        // the radio shadow's running field null and the hotspot flag cleared.
        touch(transfer, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        idle(1000);
        touch(transfer, MotionEvent.ACTION_UP, 0.5f, 0.5f);
        assertNull(field(shadowOf(wifi), "running"));
        assertFalse(field(transfer, "hotspot"));
    }

    /** Waits for the phone to hear a message with all the parts; due main-thread work runs meanwhile. */
    private static void hears(String... parts) throws InterruptedException {
        // At most 250 rounds with a 20 ms sleep each, about five seconds, before the error lists
        // every message heard so far.
        for (int i = 0; i < 250; i++) {
            idle(0);
            if (PhoneLink.heard.stream().anyMatch(m -> Arrays.stream(parts).allMatch(m::contains))) return;
            Thread.sleep(20);
        }
        throw new AssertionError("the phone did not hear " + Arrays.toString(parts) + " in " + PhoneLink.heard);
    }

    @Test
    public void thePhoneAppGetsTheStateAndSendsTheFile() throws Exception {
        WearSMWActivity a = launch();
        RomInbox inbox = field(a, "romInbox");
        PhoneLink.hello();
        hears(RomLink.STATE, "\"url\":\"" + inbox.url() + "\"", "\"busy\":false");

        File file = new File(app.getCacheDir(), "smw_assets.dat");
        write(file, assetsFile());
        // The 96-byte file goes in two pieces: bytes 0 to 40 first, which the watch answers with
        // retry and have 40, then from 40 to the end, with Long.MAX_VALUE as the upper bound.
        PhoneLink.send(file, 0, 40);
        hears(RomLink.RESULT, "\"retry\":true,\"have\":40");
        PhoneLink.send(file, 40, Long.MAX_VALUE);
        hears(RomLink.RESULT, "\"ok\":true", Page.t("en", "okGame"));
        // The saved copy in the external files dir must hold all 96 bytes, the 40 plus the
        // remaining 56.
        assertEquals(96, new File(dir, "smw_assets.dat").length());
    }
}
