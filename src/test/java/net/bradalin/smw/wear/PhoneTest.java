package net.bradalin.smw.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.shadows.ShadowActivity;

/** The watch's own network and the phone app's path; the radio, Play services and the phone are the host. */
public class PhoneTest extends WatchTest {

    @Test
    public void theWatchNetworkShowsItsJoinCodeThenTheUrl() {
        WifiManager wifi = mock(WifiManager.class);
        WifiManager.LocalOnlyHotspotReservation reservation = mock(WifiManager.LocalOnlyHotspotReservation.class);
        SoftApConfiguration config = mock(SoftApConfiguration.class);
        when(config.getSsid()).thenReturn("WatchNet");
        when(config.getPassphrase()).thenReturn("secret12");
        when(reservation.getSoftApConfiguration()).thenReturn(config);
        doAnswer(call -> {
            call.<WifiManager.LocalOnlyHotspotCallback>getArgument(0).onStarted(reservation);
            return null;
        }).when(wifi).startLocalOnlyHotspot(any(), any());
        shadowOf(app).setSystemService(Context.WIFI_SERVICE, wifi);
        WearSMWActivity a = launch();
        View transfer = field(a, "transferView");

        touch(transfer, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        touch(transfer, MotionEvent.ACTION_UP, 0.5f, 0.5f);
        ShadowActivity.PermissionsRequest ask = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.NEARBY_WIFI_DEVICES, ask.requestedPermissions[0]);
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Page.t("en", "hotspotFail"), field(transfer, "status"));

        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("WatchNet", field(transfer, "ssid"));
        assertNotNull(field(transfer, "joinQr"));
        assertTrue(((String) field(transfer, "url")).startsWith("http://"));
        assertEquals(1, (int) field(transfer, "step"));
        touch(transfer, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        touch(transfer, MotionEvent.ACTION_UP, 0.5f, 0.5f);
        assertEquals(2, (int) field(transfer, "step"));

        touch(transfer, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        idle(1000);
        touch(transfer, MotionEvent.ACTION_UP, 0.5f, 0.5f);
        verify(reservation).close();
        assertFalse(field(transfer, "hotspot"));
    }

    private static ChannelClient.Channel channel(String query) {
        ChannelClient.Channel ch = mock(ChannelClient.Channel.class);
        when(ch.getPath()).thenReturn(RomLink.FILE + "?" + query);
        when(ch.getNodeId()).thenReturn("phone");
        return ch;
    }

    /** Runs the link's receive as its channel thread does; Wearable's mock holds on one thread only. */
    private static void receive(RomLink link, MessageClient messages, ChannelClient channels,
                                ChannelClient.Channel ch, byte[] data) throws Exception {
        when(channels.getInputStream(ch)).thenReturn(Tasks.forResult(new ByteArrayInputStream(data)));
        Method receive = RomLink.class.getDeclaredMethod("receive", ChannelClient.Channel.class);
        receive.setAccessible(true);
        Exception[] failed = {null};
        Thread t = new Thread(() -> {
            try (MockedStatic<Wearable> w = mockStatic(Wearable.class)) {
                w.when(() -> Wearable.getMessageClient(any(Context.class))).thenReturn(messages);
                w.when(() -> Wearable.getChannelClient(any(Context.class))).thenReturn(channels);
                receive.invoke(link, ch);
            } catch (Exception e) {
                failed[0] = e;
            }
        });
        t.start();
        t.join();
        if (failed[0] != null) throw failed[0];
    }

    private static byte[] says(String... parts) {
        return argThat(b -> Arrays.stream(parts).allMatch(new String(b, StandardCharsets.UTF_8)::contains));
    }

    @Test
    public void thePhoneAppGetsTheStateAndSendsTheFile() throws Exception {
        MessageClient messages = mock(MessageClient.class);
        ChannelClient channels = mock(ChannelClient.class);
        try (MockedStatic<Wearable> w = mockStatic(Wearable.class)) {
            w.when(() -> Wearable.getMessageClient(any(Context.class))).thenReturn(messages);
            w.when(() -> Wearable.getChannelClient(any(Context.class))).thenReturn(channels);
            WearSMWActivity a = launch();
            ArgumentCaptor<MessageClient.OnMessageReceivedListener> hello =
                    ArgumentCaptor.forClass(MessageClient.OnMessageReceivedListener.class);
            verify(messages).addListener(hello.capture());
            verify(channels).registerChannelCallback(any());

            MessageEvent e = mock(MessageEvent.class);
            when(e.getPath()).thenReturn(RomLink.HELLO);
            when(e.getSourceNodeId()).thenReturn("phone");
            hello.getValue().onMessageReceived(e);
            RomInbox inbox = field(a, "romInbox");
            verify(messages).sendMessage(eq("phone"), eq(RomLink.STATE),
                    says("\"url\":\"" + inbox.url() + "\"", "\"busy\":false"));

            RomLink link = field(inbox, "link");
            byte[] file = WatchTest.assetsFile();
            String q = "name=smw_assets.dat&size=96&batch=p1&last=1&offset=0&total=96&pos=";
            receive(link, messages, channels, channel(q + 0), Arrays.copyOf(file, 40));
            verify(messages).sendMessage(eq("phone"), eq(RomLink.RESULT), says("\"retry\":true,\"have\":40"));

            receive(link, messages, channels, channel(q + 40), Arrays.copyOfRange(file, 40, 96));
            for (int i = 0; i < 250 && !"done".equals(field(inbox, "state")); i++) Thread.sleep(20);
            idle(0);
            verify(messages).sendMessage(eq("phone"), eq(RomLink.RESULT),
                    says("\"ok\":true", Page.t("en", "okGame")));
            assertEquals(96, new File(dir, "smw_assets.dat").length());
        }
    }
}
