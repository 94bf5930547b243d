/*
 * Plain stand-in for Google Play services' Wear Data Layer and the phone app at its other end, for
 * the start. A shadow of Wearable hands out a message client and a channel client whose one peer is
 * the phone (node "phone"). The phone says hello and sends a file over a channel as its app does;
 * every message that the watch sends it is printed as "phone: PATH TEXT". Members that the app does
 * not call are not played.
 */
package net.bradalin.smw.wear;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Wearable.class)
public class PhoneLink {

    static final String PHONE = "phone";

    /** What the phone has heard from the watch, each as "PATH TEXT". */
    static final List<String> heard = new CopyOnWriteArrayList<>();

    private static Messages messages;
    private static Channels channels;

    @Implementation
    protected static synchronized MessageClient getMessageClient(Context context) {
        if (messages == null) messages = new Messages(context);
        return messages;
    }

    @Implementation
    protected static synchronized ChannelClient getChannelClient(Context context) {
        if (channels == null) channels = new Channels(context);
        return channels;
    }

    @Resetter
    public static synchronized void reset() {
        messages = null;
        channels = null;
        heard.clear();
    }

    /** The phone app says hello to the watch. */
    static void hello() {
        MessageClient.OnMessageReceivedListener l = messages == null ? null : messages.listener;
        if (l == null) {
            System.out.println("phone: the watch does not listen");
            return;
        }
        l.onMessageReceived(new MessageEvent() {
            @Override public int getRequestId() { return 0; }
            @Override public String getPath() { return RomLink.HELLO; }
            @Override public String getSourceNodeId() { return PHONE; }
            @Override public byte[] getData() { return new byte[0]; }
        });
    }

    /** The phone app opens a channel for the file and sends its bytes from `from` up to `to`, then ends the stream. */
    static void send(File file, long from, long to) throws IOException {
        ChannelClient.ChannelCallback c = channels == null ? null : channels.callback;
        if (c == null) {
            System.out.println("phone: the watch does not listen");
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        String name = URLEncoder.encode(file.getName(), "UTF-8");
        c.onChannelOpened(new PhoneChannel(RomLink.FILE + "?name=" + name + "&size=" + data.length + "&pos=" + from
                + "&batch=" + name + "&last=1&offset=0&total=" + data.length,
                Arrays.copyOfRange(data, (int) from, (int) Math.min(to, data.length))));
    }

    private static <T> T notPlayed() {
        throw new UnsupportedOperationException("not played by the Data Layer stand-in");
    }

    private static final class PhoneChannel implements ChannelClient.Channel {
        final String path;
        final byte[] data;

        PhoneChannel(String path, byte[] data) {
            this.path = path;
            this.data = data;
        }

        @Override public String getNodeId() { return PHONE; }
        @Override public String getPath() { return path; }
        @Override public int describeContents() { return 0; }
        @Override public void writeToParcel(Parcel p, int flags) { notPlayed(); }
    }

    private static final class Messages extends MessageClient {
        volatile OnMessageReceivedListener listener;

        Messages(Context context) { super(context, GoogleApi.Settings.DEFAULT_SETTINGS); }

        @Override public Task<Void> addListener(OnMessageReceivedListener l) {
            listener = l;
            return Tasks.forResult(null);
        }

        @Override public Task<Boolean> removeListener(OnMessageReceivedListener l) {
            boolean had = listener == l;
            if (had) listener = null;
            return Tasks.forResult(had);
        }

        @Override public Task<Integer> sendMessage(String node, String path, byte[] data) {
            if (!PHONE.equals(node)) return Tasks.forException(new IOException("no node " + node));
            String said = path + " " + new String(data, StandardCharsets.UTF_8);
            heard.add(said);
            System.out.println("phone: " + said);
            return Tasks.forResult(1);
        }

        @Override public Task<Void> addListener(OnMessageReceivedListener l, Uri uri, int filter) { return notPlayed(); }
        @Override public Task<Void> addRpcService(RpcService s, String path) { return notPlayed(); }
        @Override public Task<Void> addRpcService(RpcService s, String path, String prefix) { return notPlayed(); }
        @Override public Task<Boolean> removeRpcService(RpcService s) { return notPlayed(); }
        @Override public Task<byte[]> sendRequest(String node, String path, byte[] data) { return notPlayed(); }
    }

    private static final class Channels extends ChannelClient {
        volatile ChannelCallback callback;

        Channels(Context context) { super(context, GoogleApi.Settings.DEFAULT_SETTINGS); }

        @Override public Task<Void> registerChannelCallback(ChannelCallback c) {
            callback = c;
            return Tasks.forResult(null);
        }

        @Override public Task<Boolean> unregisterChannelCallback(ChannelCallback c) {
            boolean had = callback == c;
            if (had) callback = null;
            return Tasks.forResult(had);
        }

        @Override public Task<InputStream> getInputStream(ChannelClient.Channel ch) {
            return Tasks.forResult(new ByteArrayInputStream(((PhoneChannel) ch).data));
        }

        @Override public Task<Void> close(ChannelClient.Channel ch) { return Tasks.forResult(null); }

        @Override public Task<Void> close(ChannelClient.Channel ch, int error) { return notPlayed(); }
        @Override public Task<OutputStream> getOutputStream(ChannelClient.Channel ch) { return notPlayed(); }
        @Override public Task<ChannelClient.Channel> openChannel(String node, String path) { return notPlayed(); }
        @Override public Task<Void> receiveFile(ChannelClient.Channel ch, Uri uri, boolean append) { return notPlayed(); }
        @Override public Task<Void> registerChannelCallback(ChannelClient.Channel ch, ChannelCallback c) { return notPlayed(); }
        @Override public Task<Void> sendFile(ChannelClient.Channel ch, Uri uri) { return notPlayed(); }
        @Override public Task<Void> sendFile(ChannelClient.Channel ch, Uri uri, long from, long length) { return notPlayed(); }
        @Override public Task<Boolean> unregisterChannelCallback(ChannelClient.Channel ch, ChannelCallback c) { return notPlayed(); }
    }
}
