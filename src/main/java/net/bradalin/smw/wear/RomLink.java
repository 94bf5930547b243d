/*
 * Bridges the Wear Data Layer to the ROM inbox. start registers a message listener and a channel
 * callback. A hello message records its sender as the peer and answers with the inbox state as
 * JSON. Each channel whose path begins with the file prefix is read on its own thread and handed
 * to RomInbox.accept, and the outcome is sent back to the peer. The peer node is shared between
 * the listener and the receive threads.
 */
package net.bradalin.smw.wear;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** Phone pushes the ROM to the watch over the Wear Data Layer:
 *  /rominbox/hello   -> reply with state
 *  /rominbox/state   -> watch announcing
 *  ChannelClient /rominbox/file?name&size&pos&batch&last&offset&total -> bytes
 *  /rominbox/result  -> watch reports install done/retry
 *
 *  Transport only: byte-level acceptance is RomInbox.accept. */
final class RomLink {

    private static final String TAG   = "RomLink";
    /**
     * The file path is only a prefix. Each channel path adds query parameters after it, which is
     * why channels are matched with startsWith.
     */
    static final String FILE          = "/rominbox/file";
    static final String HELLO         = "/rominbox/hello";
    static final String STATE         = "/rominbox/state";
    static final String RESULT        = "/rominbox/result";

    private final Context context;
    private final RomInbox inbox;

    /** Node the watch last heard from. */
    private volatile String peer;

    /**
     * These instances are kept so that stop can unregister exactly what start registered.
     */
    private MessageClient.OnMessageReceivedListener msgListener;
    private ChannelClient.ChannelCallback channelCallback;
    /**
     * Set only after both registrations succeed, so stop does nothing unless start got that far.
     */
    private boolean started;

    RomLink(Activity activity, RomInbox inbox) {
        context = activity.getApplicationContext();
        this.inbox = inbox;
    }

    /** Data Layer being unavailable is logged, never fatal. */
    void start() {
        try {
            msgListener = this::onMessage;
            Wearable.getMessageClient(context).addListener(msgListener);

            channelCallback = new ChannelClient.ChannelCallback() {
                @Override public void onChannelOpened(ChannelClient.Channel ch) {
                    // Tasks.await in receive blocks for up to 20 seconds, so each transfer is read
                    // on a new thread instead of the callback thread.
                    if (ch.getPath().startsWith(FILE))
                        new Thread(() -> receive(ch), "RomLink-Receive").start();
                }
            };
            Wearable.getChannelClient(context).registerChannelCallback(channelCallback);
            started = true;
        } catch (Throwable t) {
            Log.w(TAG, "Data Layer unavailable", t);
        }
    }

    void stop() {
        if (!started) return;
        started = false;
        try { Wearable.getMessageClient(context).removeListener(msgListener); }
        catch (Throwable ignored) {}
        try { Wearable.getChannelClient(context).unregisterChannelCallback(channelCallback); }
        catch (Throwable ignored) {}
    }

    /** The phone says hello first; remember it and reply with the state. */
    private void onMessage(MessageEvent e) {
        if (HELLO.equals(e.getPath())) {
            // From here on, announce and result send to this node.
            peer = e.getSourceNodeId();
            send(peer, STATE, stateJson());
        }
    }

    /** Push the state unasked; no-op while nobody listens. */
    void announce() {
        // The volatile peer is copied once, so the null check and the send use the same node.
        String p = peer;
        if (p != null) send(p, STATE, stateJson());
    }

    void result(boolean ok, String msg) {
        String p = peer;
        if (p != null)
            send(p, RESULT, "{\"ok\":" + ok + ",\"msg\":\"" + RomInbox.jesc(msg) + "\"}");
    }

    private String stateJson() {
        // A null url is written as JSON null rather than as a string. The url itself is inserted
        // without jesc.
        String url = inbox.url();
        return "{\"game\":\"" + RomInbox.jesc(RomInboxConfig.GAME)
                + "\",\"url\":" + (url == null ? "null" : "\"" + url + "\"")
                + ",\"busy\":" + inbox.isBusy()
                + ",\"multi\":" + RomInboxConfig.MULTI
                + ",\"accept\":\"" + RomInbox.jesc(RomInboxConfig.ACCEPT) + "\""
                + ",\"hint\":\"" + RomInbox.jesc(RomInboxConfig.hint(inbox.lang)) + "\"}";
    }

    private void send(String node, String path, String json) {
        try {
            // The returned Task is not awaited. Only exceptions thrown synchronously by this call
            // reach the log.
            Wearable.getMessageClient(context)
                    .sendMessage(node, path, json.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) { Log.w(TAG, "sendMessage " + path, t); }
    }

    /** Reads one file from an opened channel and reports the outcome. */
    private void receive(ChannelClient.Channel ch) {
        ChannelClient cc = Wearable.getChannelClient(context);
        // The peer is also set from the channel, so replies reach the sender even if no hello was
        // received.
        peer = ch.getNodeId();
        String path = ch.getPath();
        try (InputStream in = Tasks.await(cc.getInputStream(ch), 20, TimeUnit.SECONDS)) {
            // size is the full file length and pos is where this stream starts. For example, size
            // 524288 and pos 131072 give 393216 bytes to read. The separate "total" parameter is
            // passed on unchanged.
            long total = parse(RomInbox.queryParam(path, "size"));
            long pos   = parse(RomInbox.queryParam(path, "pos"));
            RomInbox.Result r = inbox.accept(in, total - pos, total, pos,
                    RomInbox.queryParam(path, "name"),
                    "bt-" + RomInbox.queryParam(path, "batch"),
                    "1".equals(RomInbox.queryParam(path, "last")),
                    parse(RomInbox.queryParam(path, "offset")),
                    parse(RomInbox.queryParam(path, "total")), true);
            // A retry reply carries r.have along with the message. A plain failure goes through
            // result. A success sends "next" only when r.pending is false, so a pending success
            // gets no reply.
            if (!r.ok && r.retry) {
                send(peer, RESULT, "{\"ok\":false,\"retry\":true,\"have\":" + r.have
                        + ",\"msg\":\"" + RomInbox.jesc(r.msg) + "\"}");
            } else if (!r.ok) {
                result(false, r.msg);
            } else if (!r.pending) {
                // Ask the sender for the next file.
                send(peer, RESULT, "{\"ok\":true,\"next\":true,\"msg\":\"\"}");
            }
        } catch (Throwable t) {
            Log.w(TAG, "channel receive", t);
            // Any exception, including the stream wait timing out, is reported to the peer as the
            // localized "cut" message.
            result(false, Page.t(inbox.lang, "cut"));
        } finally {
            // The channel is closed on every path, even after a failure.
            try { cc.close(ch); } catch (Throwable ignored) {}
        }
    }

    static long parse(String s) {
        // A missing or non-numeric parameter gives 0, so an absent pos reads the file from its
        // start.
        try { return Long.parseLong(s); } catch (Exception e) { return 0; }
    }
}
