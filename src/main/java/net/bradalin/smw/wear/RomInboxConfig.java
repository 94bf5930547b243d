package net.bradalin.smw.wear;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Locale;

/** The only per-game file. Super Mario World uses a single slot: one
 *  {@code smw_assets.dat}, built on the watch from the user's ROM with the
 *  bundled BPS patch, or accepted as-is when the assets file itself is sent. */
final class RomInboxConfig {

    private RomInboxConfig() {}

    static final String ACCEPT =
            ".sfc,.smc,.dat,application/octet-stream";
    static final long MAX_UPLOAD   = 16777216L;                 // 16 MiB
    static final boolean MULTI     = false;
    static final String GAME       = "Super Mario World";
    static final String ASSETS_FILE = "smw_assets.dat";

    /** Expected size of an unheadered ROM. */
    private static final int ROM_SIZE = 524288;
    /** Internal title in the LoROM header. */
    private static final String SNES_TITLE = "SUPER MARIOWORLD";

    static final int ACCENT        = 0xFFFF4D3D;

    private static volatile AssetManager assets;

    private static final String PATCH_ASSET = "smw_assets.bps";

    private static final int ASSET_COUNT = 178;

    /**
     * Without this call, readPatch throws and the install is refused as "cut".
     */
    static void init(Context c) { assets = c.getApplicationContext().getAssets(); }

    static String hint(String lang) {
        return "pt".equals(lang)
                ? "Envie a ROM .sfc ou .smc do seu cartucho de Super Mario World (SNES, USA). O smw_assets.dat também é aceito. Arquivos .zip não funcionam: descompacte antes."
                : "Send the .sfc or .smc ROM dumped from your Super Mario World (SNES, USA) cartridge. smw_assets.dat is also accepted. .zip files do not work: extract it first.";
    }

    private static boolean archive(String name) {
        return name.endsWith(".zip") || name.endsWith(".7z") || name.endsWith(".rar");
    }

    /** Refuses archives by name and anything outside the size bounds. */
    static boolean wants(String name, long size) {
        // A null name is treated as empty, so only the size decides.
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        // The lower bound of 96 matches the smallest assets file that isAssetsFile accepts.
        return size >= 96 && size <= MAX_UPLOAD && !archive(n);
    }

    /**
     * Every refusal from wants() maps to the same key, whatever the name or size.
     */
    static String refuseKey(String name, long size) { return "notRom"; }

    private static boolean isAssetsFile(File f) {
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            if (raf.length() < 96) return false;
            byte[] sig = new byte[6];
            raf.readFully(sig);
            // The signature is compared first, and only then the entry count at offset 80.
            if (!new String(sig, "US-ASCII").equals("Smw_v0")) return false;
            raf.seek(80);
            // Little-endian 32-bit value; bytes B2 00 00 00 give 178. The length check above
            // guarantees none of these reads hits EOF.
            int assetCount = raf.read() | (raf.read() << 8)
                      | (raf.read() << 16) | (raf.read() << 24);
            return assetCount == ASSET_COUNT;
        } catch (IOException e) {
            return false;
        }
    }

    static File install(List<File> staged, File dstDir, RomInbox.Progress progress)
            throws RomInbox.Refused {
        // Only the first staged file is used, since MULTI is false.
        if (staged.isEmpty()) throw new RomInbox.Refused("notRom");
        File src = staged.get(0);
        File dest = new File(dstDir, ASSETS_FILE);
        try {
            if (isAssetsFile(src)) {
                // Already in our own format: move it into place unchanged.
                if (!src.renameTo(dest)) throw new RomInbox.Refused("cut");
            } else {
                writeAtomically(rebuildFromRom(src, progress), dest);
            }
        } finally {
            // Runs on refusal too, so a rejected upload is never kept.
            src.delete();
            new File(dstDir, "smw.sfc").delete(); // no stale ROM survives
        }
        // Reached only on success, because every refusal throws.
        progress.update(100);
        return dest;
    }

    /** Builds the assets file from the ROM by applying the bundled patch. A
     *  failing size or source CRC is reported as a copier header when the
     *  title matches, and as a wrong game or non-ROM otherwise. */
    private static byte[] rebuildFromRom(File src, RomInbox.Progress progress)
            throws RomInbox.Refused {
        long len = src.length();
        // A length that is 512 past a multiple of 1024 means a 512-byte copier header, which is
        // skipped; for example 524800 bytes gives skip 512 and len 524288.
        long skip = len % 1024 == 512 ? 512 : 0;
        byte[] rom;
        try {
            len -= skip;
            try (RandomAccessFile raf = new RandomAccessFile(src, "r")) {
                // At most ROM_SIZE bytes are read, so an oversized file still yields the first 512
                // KiB for the title check below.
                int n = (int) Math.min(len, ROM_SIZE);
                rom = new byte[n];
                raf.seek(skip);
                raf.readFully(rom);
            }
        } catch (IOException e) { throw new RomInbox.Refused("cut"); }

        boolean smw = hasSmwTitle(rom);

        // A wrong size with the title present is reported as a copier header. Without the title, a
        // size no SNES ROM could have is "notRom" and any other size is "wrongGame".
        if (len != ROM_SIZE) {
            if (!smw)
                throw new RomInbox.Refused(!plausibleSnesSize(len) ? "notRom" : "wrongGame");
            throw new RomInbox.Refused("headered");
        }

        progress.update(20);
        final byte[] bps;
        try { bps = readPatch(); }
        catch (IOException e) { throw new RomInbox.Refused("cut"); }

        try {
            long crc = BpsPatch.crc32(rom, 0, ROM_SIZE);
            // The source CRC is checked before applying the patch, so a mismatch becomes a
            // specific refusal instead of a failure inside apply.
            if (crc != BpsPatch.sourceCrc(bps))
                throw new RomInbox.Refused(smw ? "headered" : "wrongGame");
            progress.update(40);
            byte[] out = BpsPatch.apply(rom, 0, ROM_SIZE, bps);
            progress.update(80);
            return out;
        } catch (BpsPatch.SourceMismatch e) {
            throw new RomInbox.Refused(smw ? "headered" : "wrongGame");
        } catch (IOException e) { throw new RomInbox.Refused("cut"); }
    }

    /** Title at $7FC0 in LoROM. */
    private static boolean hasSmwTitle(byte[] rom) {
        // ROMs shorter than $7FC0 plus the 16-byte title cannot carry it.
        if (rom.length < SNES_TITLE.length() + 0x7FC0) return false;
        for (int i = 0; i < SNES_TITLE.length(); i++)
            if (rom[0x7FC0 + i] != SNES_TITLE.charAt(i)) return false;
        return true;
    }

    private static boolean plausibleSnesSize(long n) {
        // Accepts 256 KiB to 8 MiB in whole 32 KiB LoROM banks.
        return n >= 0x40000 && n <= 0x800000 && n % 0x8000 == 0;
    }

    private static byte[] readPatch() throws IOException {
        AssetManager am = assets;
        if (am == null) throw new IOException("RomInboxConfig.init() not called");
        try (InputStream in = am.open(PATCH_ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(1 << 15);
            byte[] b = new byte[16 * 1024];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return out.toByteArray();
        }
    }

    private static void writeAtomically(byte[] data, File to) throws RomInbox.Refused {
        // The temp file sits in the same directory so renameTo stays on one filesystem. The sync
        // makes the data durable before the rename exposes it.
        File tmp = new File(to.getParentFile(), to.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
            out.getFD().sync();
        } catch (IOException e) {
            // Leave the existing file untouched rather than a partial write.
            tmp.delete();
            throw new RomInbox.Refused("noSpace");
        }
        // The temp file is removed on a failed rename as well, leaving only the previous file.
        if (!tmp.renameTo(to)) { tmp.delete(); throw new RomInbox.Refused("cut"); }
    }

    /** Extra staging space needed beyond the upload itself (2 MiB). */
    static long extraSpace(String name, long size) {
        return 2097152L;
    }
}
