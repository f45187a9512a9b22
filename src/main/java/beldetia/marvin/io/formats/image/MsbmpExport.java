/*
 * Writes an uncompressed 24-bit BMP by hand: a 14-byte file header and a 40-byte info header, both
 * little-endian, then the pixel rows from the bottom up as blue, green, red bytes. Each row is
 * padded to a multiple of four bytes. Pixels are first put on the background with PpmExport.blend,
 * so any transparency is flattened.
 */
package beldetia.marvin.io.formats.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Microsoft Windows bitmap (24 bits per pixel, uncompressed BMP) image export, with the
 * options of {@link ImageExport}.
 */
public class MsbmpExport extends ImageExport {
    protected byte[] encode(BufferedImage img) throws IOException {
        int w = img.getWidth(), h = img.getHeight();
        // Row length rounded up to a multiple of four bytes: width 5 gives 15 bytes, (15 + 3) & ~3
        // = 16, so one padding byte per row.
        int rowSize = (w * 3 + 3) & ~3;
        int dataSize = rowSize * h;
        // 54 is the size of the two headers together, which is also the pixel data offset written
        // below.
        ByteArrayOutputStream os = new ByteArrayOutputStream(54 + dataSize);
        // file header
        os.write('B');
        os.write('M');
        writeInt(os, 54 + dataSize);
        writeInt(os, 0);
        writeInt(os, 54);
        // info header
        writeInt(os, 40);
        writeInt(os, w);
        // A positive height marks rows stored bottom-up, which is why the pixel loop starts at h -
        // 1.
        writeInt(os, h);
        writeShort(os, 1);
        writeShort(os, 24);
        // No compression, then the pixel data size, the two resolution fields and zero palette
        // counts.
        writeInt(os, 0);
        writeInt(os, dataSize);
        writeInt(os, 2835);
        writeInt(os, 2835);
        writeInt(os, 0);
        writeInt(os, 0);
        int bg = background != null ? background.getRGB() : 0xffffffff;
        // rows from the bottom up, pixels as blue, green, red
        for (int y = h - 1; y >= 0; --y) {
            for (int x = 0; x < w; ++x) {
                int p = PpmExport.blend(img.getRGB(x, y), bg);
                os.write(p & 0xff);
                os.write((p >> 8) & 0xff);
                os.write((p >> 16) & 0xff);
            }
            for (int k = w * 3; k < rowSize; ++k) {
                os.write(0);
            }
        }
        return os.toByteArray();
    }

    /**
     * Little-endian, lowest byte first, as every BMP header field is stored.
     */
    private static void writeInt(ByteArrayOutputStream os, int v) {
        os.write(v & 0xff);
        os.write((v >> 8) & 0xff);
        os.write((v >> 16) & 0xff);
        os.write((v >> 24) & 0xff);
    }

    private static void writeShort(ByteArrayOutputStream os, int v) {
        os.write(v & 0xff);
        os.write((v >> 8) & 0xff);
    }
}
