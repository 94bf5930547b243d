package net.bradalin.smw.wear;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/** Receives the game's file on the watch: a web server for a phone's browser on the Wi-Fi or
 *  on the watch's own hotspot, and the phone app's path through RomLink. Each batch is staged
 *  in the files folder and installed through RomInboxConfig. Listener calls and the link's
 *  announcements run on the main thread. */
final class RomInbox {

    interface Listener {
        void onServerReady(String url, boolean[][] qr);
        void onProgress(int percent);
        void onError(String message);
        void onStatus(String message);
        void onHotspot(String ssid, String password, boolean[][] joinQr);
        void onHotspotOff();
        void onServerLost();
        void onFileReceived(File rom);
    }

    interface Progress { void update(int percent); }

    /** An install refused for a reason the user can act on; key is a Page string. */
    static final class Refused extends Exception {
        final String key;

        Refused(String key) {
            super(key);
            this.key = key;
        }
    }

    static final class Result {
        final boolean ok, retry, pending;
        final long have;
        final String msg;

        Result(boolean ok, boolean retry, boolean pending, long have, String msg) {
            this.ok = ok;
            this.retry = retry;
            this.pending = pending;
            this.have = have;
            this.msg = msg;
        }
    }

    private static final int HOTSPOT_PERMISSION = 7301;

    final String lang = Locale.getDefault().getLanguage();

    private final Activity activity;
    private final File dir;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final RomLink link;

    private volatile ServerSocket server;
    private ConnectivityManager.NetworkCallback netWatch;
    private WifiManager.LocalOnlyHotspotReservation hotspot;
    private volatile String url;

    // The batch being received or installed, and its staged files in order.
    private String batch;
    private final List<File> staged = new ArrayList<>();
    private boolean receiving;
    private boolean installing;
    // What /status answers.
    private String state = "idle";
    private int pct;
    private String stateMsg = "";

    RomInbox(Activity activity, File dir, Listener listener) {
        this.activity = activity;
        this.dir = dir;
        this.listener = listener;
        link = new RomLink(activity, this);
    }

    void start() {
        link.start();
        try {
            server = new ServerSocket(0);
        } catch (IOException e) {
            listener.onError(Page.t(lang, "noPort"));
            return;
        }
        Thread t = new Thread(this::serve, "RomInbox-Server");
        t.setDaemon(true);
        t.start();
        netWatch = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network n) { main.post(RomInbox.this::refresh); }
            @Override public void onLost(Network n) { main.post(RomInbox.this::refresh); }
            @Override public void onLinkPropertiesChanged(Network n, LinkProperties p) {
                main.post(RomInbox.this::refresh);
            }
        };
        connectivity().registerNetworkCallback(new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), netWatch);
        refresh();
        if (url == null) listener.onStatus(Page.t(lang, "noWifi"));
    }

    void stop() {
        ServerSocket s = server;
        server = null;
        if (s != null) {
            try { s.close(); } catch (IOException ignored) {}
        }
        if (hotspot != null) {
            hotspot.close();
            hotspot = null;
        }
        if (netWatch != null) {
            connectivity().unregisterNetworkCallback(netWatch);
            netWatch = null;
        }
        link.stop();
    }

    String url() { return url; }

    synchronized boolean isBusy() { return receiving || installing; }

    private ConnectivityManager connectivity() {
        return activity.getApplicationContext().getSystemService(ConnectivityManager.class);
    }

    private WifiManager wifi() {
        return (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private void setUrl(String u) {
        url = u;
        link.announce();
    }

    /** Follows the Wi-Fi address; the hotspot's URL stands while it runs. */
    private void refresh() {
        ServerSocket s = server;
        if (s == null || hotspot != null) return;
        String ip = wifiAddress();
        String u = ip == null ? null : "http://" + ip + ":" + s.getLocalPort() + "/";
        if (u == null ? url == null : u.equals(url)) return;
        setUrl(u);
        if (u != null) {
            listener.onStatus(null);
            listener.onServerReady(u, qr(u));
        } else {
            listener.onServerLost();
            listener.onStatus(Page.t(lang, "noWifi"));
        }
    }

    private String wifiAddress() {
        WifiManager wm = wifi();
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        int ip = info == null ? 0 : info.getIpAddress();
        if (ip == 0) return null;
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >>> 24) & 0xFF);
    }

    /** The hotspot's own address: an access-point interface first, else any other IPv4 one. */
    private String hotspotAddress() {
        String client = wifiAddress();
        String any = null;
        try {
            for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!n.isUp()) continue;
                for (InetAddress a : Collections.list(n.getInetAddresses())) {
                    String ip = a.getHostAddress();
                    if (!(a instanceof Inet4Address) || ip.equals(client)) continue;
                    if (!a.isLoopbackAddress() && n.getName().matches("(ap|swlan|wlan).*")) return ip;
                    if (any == null || !a.isLoopbackAddress()) any = ip;
                }
            }
        } catch (IOException ignored) {}
        return any;
    }

    static boolean[][] qr(String text) {
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0,
                    Map.of(EncodeHintType.MARGIN, 0));
            boolean[][] q = new boolean[m.getHeight()][m.getWidth()];
            for (int y = 0; y < q.length; y++)
                for (int x = 0; x < q[y].length; x++) q[y][x] = m.get(x, y);
            return q;
        } catch (WriterException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------
    // Hotspot
    // ------------------------------------------------------------------

    void toggleHotspot() {
        if (hotspot != null) {
            hotspot.close();
            hotspotGone();
            return;
        }
        String perm = Build.VERSION.SDK_INT >= 33
                ? Manifest.permission.NEARBY_WIFI_DEVICES : Manifest.permission.ACCESS_FINE_LOCATION;
        if (activity.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{perm}, HOTSPOT_PERMISSION);
            return;
        }
        startHotspot();
    }

    /** Its URL goes with the hotspot; the Wi-Fi one comes back when there is Wi-Fi. */
    private void hotspotGone() {
        hotspot = null;
        listener.onHotspotOff();
        setUrl(null);
        listener.onServerLost();
        refresh();
    }

    void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        if (code != HOTSPOT_PERMISSION) return;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) startHotspot();
        else listener.onError(Page.t(lang, "hotspotFail"));
    }

    private void startHotspot() {
        listener.onStatus(Page.t(lang, "hotspotStarting"));
        try {
            wifi().startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                @Override
                public void onStarted(WifiManager.LocalOnlyHotspotReservation r) {
                    hotspot = r;
                    SoftApConfiguration c = r.getSoftApConfiguration();
                    String ssid = c.getSsid(), pass = c.getPassphrase();
                    listener.onHotspot(ssid, pass, qr("WIFI:T:WPA;S:" + wifiEsc(ssid)
                            + ";P:" + wifiEsc(pass) + ";;"));
                    ServerSocket s = server;
                    String ip = hotspotAddress();
                    if (s == null || ip == null) return;
                    setUrl("http://" + ip + ":" + s.getLocalPort() + "/");
                    listener.onServerReady(url, qr(url));
                }

                @Override
                public void onStopped() {
                    hotspotGone();
                }

                @Override
                public void onFailed(int reason) {
                    listener.onError(Page.t(lang, "hotspotFail"));
                }
            }, main);
        } catch (RuntimeException e) {
            listener.onError(Page.t(lang, "hotspotFail"));
        }
    }

    /** Backslash before the characters that the WIFI: QR format reserves. */
    private static String wifiEsc(String s) {
        return s == null ? "" : s.replaceAll("([\\\\;,:\"])", "\\\\$1");
    }

    // ------------------------------------------------------------------
    // Web server
    // ------------------------------------------------------------------

    private void serve() {
        ServerSocket s;
        while ((s = server) != null) {
            try {
                Socket c = s.accept();
                new Thread(() -> handle(c), "RomInbox-Http").start();
            } catch (IOException e) {
                if (s.isClosed()) return;
            }
        }
    }

    private void handle(Socket socket) {
        try (Socket c = socket) {
            c.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(c.getInputStream());
            String[] req = line(in).split(" ");
            if (req.length < 2) return;
            long length = -1;
            for (String h; !(h = line(in)).isEmpty(); ) {
                int colon = h.indexOf(':');
                if (colon > 0 && h.substring(0, colon).trim().equalsIgnoreCase("Content-Length"))
                    length = Long.parseLong(h.substring(colon + 1).trim());
            }
            String target = req[1];
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            OutputStream out = c.getOutputStream();
            if (req[0].equals("GET") && path.equals("/")) {
                respond(out, "200 OK", "text/html; charset=utf-8", Page.html(lang));
            } else if (req[0].equals("POST") && path.equals("/upload")) {
                long size = RomLink.parse(queryParam(target, "size")), pos = RomLink.parse(queryParam(target, "pos"));
                InputStream body = new Bounded(in, length < 0 ? size - pos : length);
                Result r = accept(body, length < 0 ? size - pos : length, size, pos,
                        queryParam(target, "name"), queryParam(target, "batch"),
                        "1".equals(queryParam(target, "last")),
                        RomLink.parse(queryParam(target, "offset")), RomLink.parse(queryParam(target, "total")), false);
                respond(out, "200 OK", "application/json", "{\"ok\":" + r.ok + ",\"retry\":" + r.retry
                        + ",\"have\":" + r.have + ",\"pending\":" + r.pending
                        + ",\"msg\":\"" + jesc(r.msg) + "\"}");
                // A refused body is read to its end, so that the browser sees the answer.
                byte[] skip = new byte[16384];
                while (body.read(skip) > 0) { }
            } else if (req[0].equals("GET") && path.equals("/have")) {
                respond(out, "200 OK", "application/json", "{\"have\":"
                        + part(queryParam(target, "batch"), queryParam(target, "name")).length() + "}");
            } else if (req[0].equals("GET") && path.equals("/status")) {
                String json;
                synchronized (this) {
                    json = "{\"state\":\"" + state + "\",\"pct\":" + pct + ",\"msg\":\"" + jesc(stateMsg) + "\"}";
                }
                respond(out, "200 OK", "application/json", json);
            } else {
                respond(out, "404 Not Found", "text/plain", "Not found");
            }
        } catch (IOException | RuntimeException ignored) {
            // The client went away or sent something unreadable; the socket is closed.
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0 && c != '\n'; ) if (c != '\r') b.write(c);
        return b.toString("UTF-8");
    }

    private static void respond(OutputStream out, String status, String type, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + data.length
                + "\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(data);
        out.flush();
    }

    /** The request body: no more than Content-Length bytes. */
    private static final class Bounded extends FilterInputStream {
        private long left;

        Bounded(InputStream in, long left) {
            super(in);
            this.left = left;
        }

        @Override public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override public int read(byte[] b, int off, int len) throws IOException {
            if (left <= 0) return -1;
            int n = super.read(b, off, (int) Math.min(len, left));
            if (n > 0) left -= n;
            return n;
        }
    }

    static String queryParam(String pathAndQuery, String name) {
        int q = pathAndQuery == null ? -1 : pathAndQuery.indexOf('?');
        if (q < 0) return null;
        for (String kv : pathAndQuery.substring(q + 1).split("&")) {
            int e = kv.indexOf('=');
            try {
                if (URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), "UTF-8").equals(name))
                    return e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), "UTF-8");
            } catch (IOException | IllegalArgumentException ignored) {
                // A malformed escape is no value.
            }
        }
        return null;
    }

    static String jesc(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }

    // ------------------------------------------------------------------
    // Receiving and installing
    // ------------------------------------------------------------------

    /** The staging file of one file of a batch. */
    private File part(String batch, String name) {
        return new File(dir, "inbox-" + clean(batch) + "-" + clean(name) + ".part");
    }

    private static String clean(String s) {
        return s == null ? "" : s.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** Takes one file of a batch from pos on; in expects that many bytes more. */
    Result accept(InputStream in, long expected, long size, long pos, String name, String batch,
                  boolean last, long offset, long total, boolean bt) {
        File part = part(batch, name);
        synchronized (this) {
            if (installing || (receiving && !Objects.equals(batch, this.batch))) return refuse("busy", false);
            if (receiving) return retry(part.length());
            if (!RomInboxConfig.wants(name, size)) return refuse(RomInboxConfig.refuseKey(name, size), true);
            if (dir.getUsableSpace() < size + RomInboxConfig.extraSpace(name, size))
                return refuse("noSpace", true);
            if (!Objects.equals(batch, this.batch)) {
                clearStaging();
                this.batch = batch;
            }
            if (pos != part.length()) return retry(part.length());
            if (!staged.contains(part)) staged.add(part);
            receiving = true;
        }
        main.post(link::announce);
        String via = Page.t(lang, bt ? "viaBt" : "viaWifi");
        main.post(() -> listener.onStatus(via));
        long received = 0;
        long whole = total > 0 ? total : size;
        try (FileOutputStream out = new FileOutputStream(part, true)) {
            byte[] buf = new byte[64 * 1024];
            int shown = -1;
            for (int n; received < expected && (n = in.read(buf, 0, (int) Math.min(buf.length, expected - received))) > 0; ) {
                out.write(buf, 0, n);
                received += n;
                int p = (int) Math.min(99, (offset + pos + received) * 100 / whole);
                if (p != shown) {
                    shown = p;
                    main.post(() -> listener.onProgress(p));
                }
            }
        } catch (IOException e) {
            // Stream cut or disk error: the sender resumes from what is staged.
        } finally {
            synchronized (this) { receiving = false; }
            main.post(link::announce);
        }
        if (part.length() < size) {
            // The screen's progress ends too, until the sender resumes.
            Result cut = retry(part.length());
            main.post(() -> listener.onError(cut.msg));
            return cut;
        }
        List<File> files;
        synchronized (this) {
            if (!last) return new Result(true, false, false, part.length(), "");
            installing = true;
            state = "installing";
            pct = 0;
            stateMsg = Page.t(lang, "installing");
            files = new ArrayList<>(staged);
        }
        main.post(link::announce);
        new Thread(() -> install(files), "RomInbox-Install").start();
        return new Result(true, false, true, part.length(), Page.t(lang, "installing"));
    }

    private void install(List<File> files) {
        String installingText = Page.t(lang, "installing");
        try {
            File f = RomInboxConfig.install(files, dir, p -> {
                synchronized (this) { pct = p; }
                main.post(() -> listener.onStatus(installingText + " " + p + "%"));
            });
            String msg = Page.t(lang, "okGame");
            finish(true, msg, () -> listener.onFileReceived(f));
        } catch (Refused r) {
            String msg = Page.t(lang, r.key);
            finish(false, msg, () -> listener.onError(msg));
        }
    }

    /** Tells the phone and the screen how the install ended, then /status. */
    private synchronized void finish(boolean ok, String msg, Runnable show) {
        main.post(() -> {
            link.result(ok, msg);
            show.run();
            link.announce();
        });
        state = ok ? "done" : "error";
        stateMsg = msg;
        installing = false;
        clearStaging();
        batch = null;
    }

    private void clearStaging() {
        for (File f : staged) f.delete();
        staged.clear();
    }

    private Result refuse(String key, boolean show) {
        String msg = Page.t(lang, key);
        if (show) main.post(() -> listener.onError(msg));
        return new Result(false, false, false, 0, msg);
    }

    private Result retry(long have) {
        return new Result(false, true, false, have, Page.t(lang, "resume"));
    }
}
