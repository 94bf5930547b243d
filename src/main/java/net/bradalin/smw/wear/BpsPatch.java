/*
 * Applies a BPS1 binary patch in memory and exposes the CRC32 values stored in its trailer. apply
 * checks the header and patch checksum, decodes the sizes, checks that the source matches, then
 * replays the action stream into an array of exactly the target size and verifies its CRC. A wrong
 * source raises the SourceMismatch subclass; every other failure is a plain IOException.
 */
package net.bradalin.smw.wear;

import java.io.IOException;
import java.util.zip.CRC32;

/**
 * Minimal BPS1 patch applier. Operates in memory.
 * Format: "BPS1" header, three numbers (source size, target size, metadata
 * length), metadata, a delta action stream, then three little-endian CRC32
 * values (source, target, patch) as the final 12 bytes.
 */
final class BpsPatch {
    private BpsPatch() {}

    /**
     * Raised only for a wrong source length or source CRC, so a caller can tell a wrong input file
     * apart from a corrupt patch.
     */
    static final class SourceMismatch extends IOException {
        SourceMismatch(String msg) { super(msg); }
    }

    static long sourceCrc(byte[] p) throws IOException {
        checkHeader(p);
        return readUInt32(p, p.length - 12);
    }

    static long targetCrc(byte[] p) throws IOException {
        checkHeader(p);
        return readUInt32(p, p.length - 8);
    }

    static long crc32(byte[] data, int off, int len) {
        CRC32 crc = new CRC32();
        crc.update(data, off, len);
        return crc.getValue();
    }

    /**
     * srcOff and srcLen select the source inside a larger buffer. The patch checksum covers every
     * byte except its own last four, so it is checked before any number is decoded.
     */
    static byte[] apply(byte[] source, int srcOff, int srcLen, byte[] patch) throws IOException {
        checkHeader(patch);
        int end = patch.length - 12;
        if (crc32(patch, 0, patch.length - 4) != readUInt32(patch, patch.length - 4)) {
            throw new IOException("bps: patch checksum mismatch");
        }
        // This one-element array is a mutable cursor shared with readNumber, and it starts past
        // the four magic bytes.
        int[] cur = new int[] { 4 };
        long sourceSize = readNumber(patch, cur, end);
        long targetSize = readNumber(patch, cur, end);
        long metaSize = readNumber(patch, cur, end);
        if (sourceSize != srcLen) {
            throw new SourceMismatch("bps: source size " + srcLen + " != " + sourceSize);
        }
        if (crc32(source, srcOff, srcLen) != readUInt32(patch, patch.length - 12)) {
            throw new SourceMismatch("bps: source checksum mismatch");
        }
        // Sizes are bounded before the int casts, and the metadata must end before the trailer.
        // The metadata is skipped unread.
        if (targetSize > 0x7FFFFFF7L || metaSize > (end - cur[0])) {
            throw new IOException("bps: bad sizes");
        }
        cur[0] += (int) metaSize;

        byte[] tgt = new byte[(int) targetSize];
        int tw = 0;
        long sri = 0;
        long tri = 0;
        // Each action number packs the command in its low two bits and the length minus one above
        // them; e.g. 13 (0b1101) gives action 1 with length 4. The length check keeps tw inside
        // the target.
        while (cur[0] < end) {
            long data = readNumber(patch, cur, end);
            int act = (int) (data & 3);
            long len = (data >>> 2) + 1;
            if (len > tgt.length - tw) {
                throw new IOException("bps: target overflow");
            }
            switch (act) {
                case 0: // SourceRead
                    if (tw + len > srcLen) {
                        throw new IOException("bps: source overflow");
                    }
                    System.arraycopy(source, srcOff + tw, tgt, tw, (int) len);
                    break;
                case 1: { // TargetRead: literal bytes from patch
                    if (len > end - cur[0]) {
                        throw new IOException("bps: patch overflow");
                    }
                    System.arraycopy(patch, cur[0], tgt, tw, (int) len);
                    cur[0] += (int) len;
                    break;
                }
                case 2: { // SourceCopy
                    long d = readNumber(patch, cur, end);
                    // The offset keeps its sign in bit 0 and its magnitude above it: with sri 10,
                    // d 7 means -3, so rd is 7. The next copy is then relative to where this one
                    // ended.
                    long rd = sri + ((d & 1) != 0 ? -(d >>> 1) : (d >>> 1));
                    if (rd < 0 || rd + len > srcLen) {
                        throw new IOException("bps: source overflow");
                    }
                    sri = rd + len;
                    System.arraycopy(source, srcOff + (int) rd, tgt, tw, (int) len);
                    break;
                }
                default: { // 3: TargetCopy -- may overlap the write cursor, byte by byte
                    long d = readNumber(patch, cur, end);
                    long rd = tri + ((d & 1) != 0 ? -(d >>> 1) : (d >>> 1));
                    if (rd < 0 || rd >= tw) {
                        throw new IOException("bps: target copy out of range");
                    }
                    // Copying forward one byte at a time lets the range overlap bytes this action
                    // writes, so rd = tw-1 with length 4 repeats the previous byte four times.
                    for (int i = 0; i < len; i++) {
                        tgt[tw + i] = tgt[(int) rd + i];
                    }
                    tri = rd + len;
                    break;
                }
            }
            tw += len;
        }
        if (tw != tgt.length) {
            throw new IOException("bps: short output");
        }
        if (crc32(tgt, 0, tgt.length) != readUInt32(patch, patch.length - 8)) {
            throw new IOException("bps: target checksum mismatch");
        }
        return tgt;
    }

    /**
     * The shortest accepted patch is four magic bytes, three one-byte numbers and the twelve-byte
     * trailer.
     */
    private static void checkHeader(byte[] p) throws IOException {
        if (p == null || p.length < 4 + 3 + 12
                || p[0] != 'B' || p[1] != 'P' || p[2] != 'S' || p[3] != '1') {
            throw new IOException("bps: not a BPS1 patch");
        }
    }

    private static long readUInt32(byte[] d, int off) {
        return (d[off] & 0xFFL)
                | ((d[off + 1] & 0xFFL) << 8)
                | ((d[off + 2] & 0xFFL) << 16)
                | ((d[off + 3] & 0xFFL) << 24);
    }

    /**
     * Decodes seven bits per byte, low group first, with a set high bit marking the last byte.
     * After each non-final byte the next place value is added, so 0x80 is 0, 0xFF is 127, 0x00
     * 0x80 is 128 and 0x00 0x81 is 256. Reading stops at end and after nine bytes.
     */
    private static long readNumber(byte[] d, int[] cur, int end) throws IOException {
        long data = 0;
        long shift = 1;
        for (int i = 0; i < 9; i++) {
            if (cur[0] >= end) {
                throw new IOException("bps: truncated");
            }
            int x = d[cur[0]++] & 0xFF;
            data += (x & 0x7FL) * shift;
            if ((x & 0x80) != 0) {
                return data;
            }
            shift <<= 7;
            data += shift;
        }
        throw new IOException("bps: number too long");
    }
}
