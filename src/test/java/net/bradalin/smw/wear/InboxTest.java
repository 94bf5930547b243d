/*
 * Tests the app's transfer inbox over loopback sockets, and tests the BPS patcher directly. Each
 * inbox test launches the activity through the base class, reads the inbox port from its URL, then
 * speaks raw HTTP/1.1. open writes only the request head. answer writes part or all of the body,
 * half-closes the socket and returns the response body. upload combines the two for one resumable
 * file part. Installs finish in the background, so tests poll /status through installed. Helpers
 * also build images with a chosen CRC-32 and BPS patches whose target checksum can be set one off.
 */
package net.bradalin.smw.wear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.CRC32;

import org.junit.Test;

public class InboxTest extends WatchTest {

    /**
     * Set by startInbox, which each inbox test calls first.
     */
    private WearSMWActivity a;
    private int port;

    private void startInbox() {
        a = launch();
        RomInbox inbox = field(a, "romInbox");
        // The port is taken from the inbox's own URL, so the tests follow whatever port it bound.
        port = URI.create(inbox.url()).getPort();
    }

    /**
     * Only the head is written here. Content-Length announces the full body, so the caller can
     * send fewer bytes and cut the upload short.
     */
    private Socket open(String method, String target, int length) throws IOException {
        Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
        s.getOutputStream().write((method + " " + target + " HTTP/1.1\r\nHost: watch\r\nContent-Length: "
                + length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        return s;
    }

    /** Sends the head and the first send bytes of body, then ends the request and reads the answer. */
    private static String answer(Socket s, byte[] body, int send) throws IOException {
        try (Socket c = s) {
            OutputStream out = c.getOutputStream();
            out.write(body, 0, send);
            // Half-closing tells the server no more body is coming while the answer can still be
            // read; readAllBytes then waits for the server to close.
            c.shutdownOutput();
            String r = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // The body starts 4 characters after the start of the blank line, past its CR LF CR
            // LF.
            return r.substring(r.indexOf("\r\n\r\n") + 4);
        }
    }

    private String get(String target) throws IOException {
        return answer(open("GET", target, 0), new byte[0], 0);
    }

    /**
     * Builds the query for a single-part batch at offset 0; pos is where this request's body
     * starts within data. Content-Length is data.length minus pos, but only send minus pos bytes
     * go out. So with 96 bytes, pos 0 and send 40, the server sees 40 of 96 announced bytes.
     */
    private String upload(String name, String batch, byte[] data, int pos, int send) throws IOException {
        String q = "/upload?name=" + name + "&batch=" + batch + "&last=1&offset=0&total=" + data.length
                + "&size=" + data.length + "&pos=" + pos;
        return answer(open("POST", q, data.length - pos), Arrays.copyOfRange(data, pos, data.length), send - pos);
    }

    private String installed(String state) throws Exception {
        // Polls /status every 50 ms, up to 200 times (about 10 s), until the state field is the
        // wanted one, and returns that status body.
        for (int i = 0; i < 200; i++) {
            String s = get("/status");
            if (s.contains("\"state\":\"" + state + "\"")) return s;
            Thread.sleep(50);
        }
        throw new AssertionError("no " + state);
    }

    private static String msg(String key) {
        // The JSON fragment the answers are expected to contain: the English text for the key,
        // escaped with the inbox's own jesc.
        return "\"msg\":\"" + RomInbox.jesc(Page.t("en", key)) + "\"";
    }

    /** A 512 KiB image, titled or not, whose CRC-32 is made to be the given one by its last 4 bytes. */
    private static byte[] rom(int size, boolean titled, Long crc) {
        // Zero-filled. When titled, the title is copied to offset 0x7FC0. When crc is null, the
        // last four bytes stay zero.
        byte[] d = new byte[size];
        if (titled) System.arraycopy("SUPER MARIOWORLD".getBytes(), 0, d, 0x7FC0, 16);
        if (crc != null) {
            CRC32 c = new CRC32();
            // The checksum covers every byte except the last four, which are chosen below.
            c.update(d, 0, size - 4);
            // Starting from the inverted wanted CRC, each of the 32 steps runs the reflected
            // CRC-32 register (polynomial 0xEDB88320) one bit backward. A set top bit means the
            // polynomial was XORed in, so it is XORed out again and the shifted-out low bit is
            // restored as 1.
            int x = ~(int) (long) crc;
            for (int i = 0; i < 32; i++) x = x < 0 ? ((x ^ 0xEDB88320) << 1) | 1 : x << 1;
            // XOR with the register after the prefix gives the four bytes that carry that register
            // to the wanted one. They are stored lowest byte first.
            x ^= ~(int) c.getValue();
            for (int i = 0; i < 4; i++) d[size - 4 + i] = (byte) (x >>> (8 * i));
        }
        return d;
    }

    @Test
    public void anAssetsFileSentFromTheBrowserInstallsAndRestarts() throws Exception {
        // With no assets file, the launch shows the transfer view as the last child above a hidden
        // first child, with a QR code, and the inbox serves its page.
        startInbox();
        View transfer = field(a, "transferView");
        ViewGroup content = a.findViewById(android.R.id.content);
        assertEquals(View.GONE, content.getChildAt(0).getVisibility());
        assertEquals(transfer, content.getChildAt(content.getChildCount() - 1));
        assertNotNull(field(transfer, "qr"));
        assertTrue(get("/").contains("<h1>Send to your watch</h1>"));

        // The whole file goes in one part. The answer accepts it as pending before the install has
        // finished.
        String r = upload("smw_assets.dat", "b1", assetsFile(), 0, 96);
        assertTrue(r, r.contains("\"ok\":true") && r.contains("\"pending\":true"));
        assertTrue(installed("done").contains(msg("okGame")));
        idle(0);
        assertEquals(RomTransferView.okText(), field(transfer, "status"));
        // The installed file has exactly the bytes that were sent.
        assertArrayEquals(assetsFile(), Files.readAllBytes(new File(dir, "smw_assets.dat").toPath()));
    }

    @Test
    public void aRomIsRebuiltThroughTheBundledPatch() throws Exception {
        // The default locale is Portuguese only for the launch and the upload, so the page comes
        // out translated. The finally block restores English even when an assertion fails.
        Locale.setDefault(new Locale("pt"));
        try {
            startInbox();
            assertTrue(get("/").contains("Enviar para o relógio"));
            // A titled image of 524288 bytes whose CRC-32 equals SmwRomExpander.ROM_CRC;
            // installing it is expected to produce the bundled assets file.
            upload("game.sfc", "b1", rom(524288, true, SmwRomExpander.ROM_CRC), 0, 524288);
            installed("done");
        } finally {
            Locale.setDefault(Locale.ENGLISH);
        }
        assertArrayEquals(assetsFile(), Files.readAllBytes(new File(dir, "smw_assets.dat").toPath()));
    }

    @Test
    public void refusalsAnswerWithTheirMessage() throws Exception {
        startInbox();
        // A .zip name and a 50-byte .sfc are refused at once in the upload answer. The next three
        // uploads are accepted, and their install fails as reported by /status.
        assertTrue(upload("game.zip", "b1", new byte[200], 0, 200).contains(msg("notRom")));
        assertTrue(upload("game.sfc", "b2", new byte[50], 0, 50).contains(msg("notRom")));
        // No title gives wrongGame. 525312 bytes under .smc, 1024 more than 524288, gives
        // headered. A titled .sfc without the forced checksum also gives headered.
        upload("other.sfc", "b3", rom(524288, false, null), 0, 524288);
        assertTrue(installed("error").contains(msg("wrongGame")));
        upload("game.smc", "b4", rom(525312, true, null), 0, 525312);
        assertTrue(installed("error").contains(msg("headered")));
        upload("game.sfc", "b5", rom(524288, true, null), 0, 524288);
        assertTrue(installed("error").contains(msg("headered")));
        // None of the refused uploads leaves an assets file behind.
        assertTrue(!new File(dir, "smw_assets.dat").exists());

        // While one batch arrives, another is busy.
        Socket first = open("POST", "/upload?name=a.dat&batch=b6&last=1&offset=0&total=96&size=96&pos=0", 96);
        first.getOutputStream().write(new byte[10]);
        // Polls /have up to about 100 times, 20 ms apart, until the 10 bytes are staged, so the
        // second batch arrives while the first is still incomplete.
        for (int i = 0; !get("/have?batch=b6&name=a.dat").equals("{\"have\":10}"); i++) {
            if (i > 100) fail("nothing staged");
            Thread.sleep(20);
        }
        assertTrue(upload("smw_assets.dat", "b7", assetsFile(), 0, 96).contains(msg("busy")));
        // Ending the first request with no further bytes closes its socket.
        answer(first, new byte[0], 0);
    }

    @Test
    public void aCutUploadResumesFromWhatIsStaged() throws Exception {
        startInbox();
        // 40 of 96 bytes are sent and then output is closed; the answer asks for a retry and
        // reports 40 staged, which /have confirms.
        String r = upload("smw_assets.dat", "b1", assetsFile(), 0, 40);
        assertTrue(r, r.contains("\"retry\":true") && r.contains("\"have\":40"));
        assertEquals("{\"have\":40}", get("/have?batch=b1&name=smw_assets.dat"));
        idle(0);
        View transfer = field(a, "transferView");
        // While a batch waits, the view shows no progress (-1) and the resume message.
        assertEquals(-1, (int) field(transfer, "progress"));
        assertEquals(Page.t("en", "resume"), field(transfer, "status"));
        // Sending again from position 0 is also answered with a retry, since 40 bytes are already
        // staged.
        assertTrue(upload("smw_assets.dat", "b1", assetsFile(), 0, 96).contains("\"retry\":true"));
        // Resending from position 40 completes the file, which then installs.
        upload("smw_assets.dat", "b1", assetsFile(), 40, 96);
        installed("done");
        assertArrayEquals(assetsFile(), Files.readAllBytes(new File(dir, "smw_assets.dat").toPath()));
    }

    /**
     * Encodes a BPS variable-length number: 7 bits per byte, lowest first, with 0x80 marking the
     * last byte. One is subtracted after each non-final byte, so every value has exactly one
     * encoding. For example, 200 writes 72 with 1 left, 1 minus 1 is 0, then the final 0x80,
     * giving 0x48 0x80.
     */
    private static byte[] num(long n) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            int x = (int) (n & 0x7F);
            n >>= 7;
            if (n == 0) {
                out.write(0x80 | x);
                return out.toByteArray();
            }
            out.write(x);
            n--;
        }
    }

    /**
     * Writes the header BPS1, then source size, target size and a zero metadata size, then the
     * actions. After them come the source CRC, the target CRC plus targetCrcFix, and the patch's
     * own CRC over everything before it, each as four little-endian bytes.
     */
    private static byte[] patch(byte[] source, byte[] target, int targetCrcFix, byte[]... actions) throws IOException {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write("BPS1".getBytes());
        p.write(num(source.length));
        p.write(num(target.length));
        p.write(num(0));
        for (byte[] action : actions) p.write(action);
        long[] crcs = {BpsPatch.crc32(source, 0, source.length), BpsPatch.crc32(target, 0, target.length) + targetCrcFix};
        // write keeps only the low 8 bits of its int, so shifts of 0, 8, 16 and 24 write one byte
        // each.
        for (long c : crcs) for (int i = 0; i < 4; i++) p.write((int) (c >>> (8 * i)));
        long own = BpsPatch.crc32(p.toByteArray(), 0, p.size());
        for (int i = 0; i < 4; i++) p.write((int) (own >>> (8 * i)));
        return p.toByteArray();
    }

    @Test
    public void bpsAppliesEachActionAndChecksEveryChecksum() throws Exception {
        // Traced through the actions below: SourceRead copies AB from the same offset and
        // TargetRead appends xy. SourceCopy moves its cursor from 0 to 4 and copies EF. TargetCopy
        // moves its own cursor from 0 to 5 and copies F three times, reading bytes it has just
        // written, which gives ABxyEFFFF.
        byte[] source = "ABCDEFGH".getBytes();
        byte[] target = "ABxyEFFFF".getBytes();
        byte[][] actions = {
                num(4),                         // SourceRead 2
                num(5), "xy".getBytes(),        // TargetRead 2
                num(6), num(8),                 // SourceCopy 2 from +4
                num(11), num(10)};              // TargetCopy 3 from +5, overlapping
        byte[] good = patch(source, target, 0, actions);
        assertArrayEquals(target, BpsPatch.apply(source, 0, source.length, good));

        byte[] damaged = good.clone();
        // Flipping one bit of the last byte breaks only the patch's own checksum.
        damaged[damaged.length - 1] ^= 1;
        assertThrowsMessage("patch checksum", () -> BpsPatch.apply(source, 0, source.length, damaged));
        assertThrowsMessage("target checksum",
                () -> BpsPatch.apply(source, 0, source.length, patch(source, target, 1, actions)));
        // Same size but a different last byte, so only the source checksum disagrees.
        byte[] other = "ABCDEFGX".getBytes();
        try {
            BpsPatch.apply(other, 0, other.length, good);
            fail();
        } catch (BpsPatch.SourceMismatch expected) {
            assertTrue(expected.getMessage().contains("source checksum"));
        }
        try {
            // Only 7 of the 8 source bytes are passed, so the size check rejects the patch.
            BpsPatch.apply(source, 0, 7, good);
            fail();
        } catch (BpsPatch.SourceMismatch expected) {
            assertTrue(expected.getMessage().contains("source size"));
        }
    }

    private interface Apply { void run() throws IOException; }

    /**
     * Passes only if apply throws an IOException whose message contains part; returning normally
     * fails the test.
     */
    private static void assertThrowsMessage(String part, Apply apply) {
        try {
            apply.run();
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(part));
        }
    }
}
