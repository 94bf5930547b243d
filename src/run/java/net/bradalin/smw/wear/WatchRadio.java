/*
 * Plain stand-in for the watch's radio under the start: a local-only hotspot comes up at once, on
 * the handler that the app gives, with a network name and a WPA2 passphrase made up here, and goes
 * when the app closes its reservation. The rest of WifiManager stays Robolectric's, so the Wi-Fi
 * address setting keeps working.
 */
package net.bradalin.smw.wear;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.security.SecureRandom;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class WatchRadio extends ShadowWifiManager {

    private static final String LETTERS = "abcdefghjkmnpqrstuvwxyz23456789";

    @RealObject private WifiManager wifi;
    private SoftApConfiguration running;

    @Implementation
    protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
        if (running == null) {
            SecureRandom random = new SecureRandom();
            StringBuilder pass = new StringBuilder();
            for (int i = 0; i < 10; i++) pass.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
            running = new SoftApConfiguration.Builder().setSsid("Watch-" + (1000 + random.nextInt(9000)))
                    .setPassphrase(pass.toString(), SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build();
            System.out.println("radio: watch network " + running.getSsid() + " up, passphrase " + pass);
        }
        WifiManager.LocalOnlyHotspotReservation reservation = wifi.new LocalOnlyHotspotReservation(running);
        handler.post(() -> callback.onStarted(reservation));
    }

    /** Called by the reservation's close. */
    @Implementation
    protected void stopLocalOnlyHotspot() {
        if (running == null) return;
        System.out.println("radio: watch network " + running.getSsid() + " down");
        running = null;
    }
}
