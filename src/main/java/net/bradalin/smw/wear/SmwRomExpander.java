/*
 * Builds an expanded ROM image in memory by reading two 16-bit pointers from bank $00,
 * decompressing the data each points to in bank $08, and appending both outputs after an unchanged
 * copy of the input. decomp walks a stream of run headers, reading through readByte's LoROM
 * mapping and stepping with nextAddress, which skips the lower half of each bank; a 0xFF header
 * ends the stream.
 */
package net.bradalin.smw.wear;

import java.util.Arrays;

/**
 * Appends two decompressed data blocks of a Super Mario World ROM image to
 * the image itself, in memory.
 */
final class SmwRomExpander {

    /** CRC-32 of the supported ROM. */
    static final long ROM_CRC = 2979976329L;

    private SmwRomExpander() {}

    /**
     * @return the original image with the two decompressed blocks appended
     */
    static byte[] expand(byte[] rom) {
        // 0x80000 supplies bank $08 for the 16-bit pointer; a pointer of 0x9000 becomes $08:9000,
        // file offset 8 × 0x8000 + 0x1000 = 0x41000.
        byte[] blockA = decomp(rom, 0x80000 | readWord(rom, 0xB8D8));
        byte[] blockB = decomp(rom, 0x80000 | readWord(rom, 0xB88B));
        byte[] out = new byte[rom.length + blockA.length + blockB.length];
        System.arraycopy(rom, 0, out, 0, rom.length);
        System.arraycopy(blockA, 0, out, rom.length, blockA.length);
        System.arraycopy(blockB, 0, out, rom.length + blockA.length, blockB.length);
        return out;
    }

    /** Reads one byte at a SNES LoROM address (offset within the bank must be $8000-$FFFF). */
    private static int readByte(byte[] rom, int address) {
        if ((address & 0x8000) == 0) {
            throw new IllegalArgumentException("endereço fora da ROM");
        }
        // Bank bit 7 is dropped, so $80:8000 and $00:8000 both map to file offset 0.
        return rom[((address >> 16) & 0x7F) * 0x8000 + (address & 0x7FFF)] & 0xFF;
    }

    private static int readWord(byte[] rom, int address) {
        return readByte(rom, address) | (readByte(rom, address + 1) << 8);
    }

    private static int nextAddress(int address) {
        address++;
        // Crossing a bank skips its unmapped lower half, e.g. $08:FFFF is followed by $09:8000.
        return (address & 0xFFFF) == 0 ? address + 0x8000 : address;
    }

    /** Decompresses the block starting at the given SNES address. */
    static byte[] decomp(byte[] rom, int address) {
        byte[] out = new byte[0x10000];
        int outLen = 0;
        while (true) {
            int header = readByte(rom, address);
            address = nextAddress(address);
            if (header == 0xFF) break;
            int mode;
            int length;
            // Short headers carry the mode in the top three bits and a length of 1-32; headers
            // starting with bits 111 take the mode from bits 2-4 and a 10-bit length from bits 0-1
            // plus the next byte, up to 1024.
            if ((header & 0xE0) != 0xE0) {
                mode = header & 0xE0;
                length = (header & 0x1F) + 1;
            } else {
                mode = (header << 3) & 0xE0;
                length = (((header & 3) << 8) | readByte(rom, address)) + 1;
                address = nextAddress(address);
            }
            // grow the buffer when the next run does not fit
            if (outLen + length > out.length) out = Arrays.copyOf(out, Math.max(out.length * 2, outLen + length));
            switch (mode) {
                case 0x00:
                    for (int i = 0; i < length; i++) {
                        out[outLen++] = (byte) readByte(rom, address);
                        address = nextAddress(address);
                    }
                    break;
                case 0x20: {
                    byte value = (byte) readByte(rom, address);
                    address = nextAddress(address);
                    for (int i = 0; i < length; i++) {
                        out[outLen++] = value;
                    }
                    break;
                }
                // Alternates two bytes; an odd length ends on the first, e.g. length 3 gives
                // first, second, first.
                case 0x40: {
                    byte first = (byte) readByte(rom, address);
                    byte second = (byte) readByte(rom, nextAddress(address));
                    address = nextAddress(nextAddress(address));
                    for (int i = length; i > 0; i -= 2) {
                        out[outLen++] = first;
                        if (i != 1) out[outLen++] = second;
                    }
                    break;
                }
                // Writes one source byte plus i at each step, wrapping at 8 bits, and consumes
                // that byte only once after the loop.
                case 0x60: {
                    for (int i = 0; i < length; i++) {
                        out[outLen++] = (byte) (readByte(rom, address) + i);
                    }
                    address = nextAddress(address);
                    break;
                }
                default: {
                    // Remaining modes copy from an earlier output offset stored as a big-endian
                    // word; copying byte by byte lets a source overlapping the bytes being written
                    // repeat a pattern.
                    int source = (readByte(rom, address) << 8) | readByte(rom, nextAddress(address));
                    address = nextAddress(nextAddress(address));
                    for (int i = 0; i < length; i++) {
                        out[outLen++] = out[source + i];
                    }
                    break;
                }
            }
        }
        // Trims the growable buffer to the bytes actually produced.
        return Arrays.copyOf(out, outLen);
    }
}
