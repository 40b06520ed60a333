// Part of the Robolectric stand-in for libview360 (the 360 accessory's UVC camera): makes the
// JPEG stills the accessory sends.
package com.brivodor.klik.host;

import java.io.ByteArrayOutputStream;

/**
 * Encodes a uniform mid-grey baseline JPEG of any size. Every 8x8 block has a zero DC difference
 * and no AC coefficients, and both Huffman tables hold a single one-bit code, so the scan costs
 * two bits per block (about 70 KB for 6080 x 3040).
 */
final class GrayJpeg {
    private GrayJpeg() {
    }

    static byte[] encode(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        marker(out, 0xD8); // SOI

        marker(out, 0xDB); // DQT: table 0, all quantizers 1
        length(out, 2 + 1 + 64);
        out.write(0x00);
        for (int i = 0; i < 64; i++) {
            out.write(1);
        }

        marker(out, 0xC0); // SOF0: 8-bit, one component, no subsampling, table 0
        length(out, 8 + 3);
        out.write(8);
        length(out, height);
        length(out, width);
        out.write(1);
        out.write(1);
        out.write(0x11);
        out.write(0);

        huffmanTable(out, 0x00); // DC table 0: category 0 only
        huffmanTable(out, 0x10); // AC table 0: end-of-block only

        marker(out, 0xDA); // SOS
        length(out, 6 + 2);
        out.write(1);
        out.write(1);
        out.write(0x00);
        out.write(0);
        out.write(63);
        out.write(0);

        long blocks = (long) ((width + 7) / 8) * ((height + 7) / 8);
        long bits = blocks * 2;
        out.write(new byte[(int) (bits / 8)], 0, (int) (bits / 8));
        int rest = (int) (bits % 8);
        if (rest != 0) {
            // pad the last byte with one-bits
            out.write(0xFF >> rest);
        }

        marker(out, 0xD9); // EOI
        return out.toByteArray();
    }

    private static void huffmanTable(ByteArrayOutputStream out, int classAndId) {
        marker(out, 0xC4);
        length(out, 2 + 1 + 16 + 1);
        out.write(classAndId);
        out.write(1); // one code of length 1
        for (int i = 1; i < 16; i++) {
            out.write(0);
        }
        out.write(0x00); // the symbol: DC category 0, or AC end-of-block
    }

    private static void marker(ByteArrayOutputStream out, int marker) {
        out.write(0xFF);
        out.write(marker);
    }

    private static void length(ByteArrayOutputStream out, int value) {
        out.write(value >> 8);
        out.write(value & 0xFF);
    }
}
