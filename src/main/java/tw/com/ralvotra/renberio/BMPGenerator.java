package tw.com.ralvotra.renberio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Prepends a 14-byte BITMAPFILEHEADER to a DIB that starts with a 40-byte info header, producing a
 * complete little-endian BMP file in memory.
 */
public class BMPGenerator {

    static final int BITMAP_INFO_HEADER_SIZE = 40;
    static final int BITMAP_FILE_HEADER_SIZE = 14;

    public static byte[] encodeBMP(byte[] srcDib) throws IOException {
        // The total file size is the file header plus the whole DIB, e.g. 14 + 1078 = 1092 for a
        // DIB of 1078 bytes.
        int bfSize = BITMAP_FILE_HEADER_SIZE + srcDib.length;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(bfSize);
        DataOutputStream dos = new DataOutputStream(baos);

        // bitmap file header
        // Win 16: BITMAPFILEHEADER
        // 2 byte : BM
        dos.writeByte(0x42);
        dos.writeByte(0x4D);
        // 4 byte : size
        dos.writeInt(swapEndian(bfSize));
        // 2 byte : reserved1
        // 2 byte : reserved2
        dos.writeInt(0);
        // 4 byte : offBits
        /*
         * find out the bit count and the number of used colors
         */
        ByteArrayInputStream bais = new ByteArrayInputStream(srcDib);
        // Assumes the DIB has at least 36 bytes of info header; a shorter array makes read()
        // return -1, and the -1 & 0xff yields 255 instead of failing.
        bais.skip(14); // skip size, width, height and planes of the info header
        int bcBitCount = (bais.read() & 0xff) << 0 | (bais.read() & 0xff) << 8; // bcBitCount
        bais.skip(16); // skip compression, image size and resolutions
        int bcNumColors = (bais.read() & 0xff) << 0 | (bais.read() & 0xff) << 8
                | (bais.read() & 0xff) << 16 | (bais.read() & 0xff) << 24; // bcNumColors
        bais.close();
        /*
         * Palette count: the used color count if given, otherwise
         * 2^bitcount for 8 bpp and below, and no palette above 8 bpp.
         */
        int pltCount = 0;
        if (bcNumColors > 0) {
            pltCount = bcNumColors;
        } else {
            if (bcBitCount > 8) {
                // images above 8 bpp have no palette
                pltCount = 0;
            } else {
                // For example, 4 bpp gives 16 entries and 8 bpp gives 256, with 4 bytes per entry.
                pltCount = (1 << bcBitCount);
            }
        }
        // Pixel data starts after both headers and the palette, e.g. 14 + 40 + 256*4 = 1078 for an
        // 8 bpp image.
        int bfOffBits = BITMAP_FILE_HEADER_SIZE + BITMAP_INFO_HEADER_SIZE
                + pltCount * 4;
        dos.writeInt(swapEndian(bfOffBits));
        // dib content
        dos.write(srcDib, 0, srcDib.length);

        byte[] dest = baos.toByteArray();
        baos.close();
        // Guards the invariant that exactly 4+2+2+4+2 header bytes plus the DIB were written.
        if (dest.length != bfSize) {
            throw new RuntimeException("bad math");
        }
        return dest;
    }

    /**
     * Reverses the byte order of a 32-bit int, e.g. 0x11223344 becomes 0x44332211.
     */
    static final int swapEndian(int value) {
        return (((value >> 24) & 0xFF) << 0) | (((value) & 0xFF) << 24)
                | (((value >> 8) & 0xFF) << 16)
                | (((value >> 16) & 0xFF) << 8) | (0 << 8);
    }

    private BMPGenerator() {
    }

}
