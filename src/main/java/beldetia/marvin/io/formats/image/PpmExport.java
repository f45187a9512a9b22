/*
 * Writes a binary P6 portable pixmap: an ASCII header with width, height and the maximum value
 * 255, then one red, green, blue byte triple per pixel, top row first, each pixel flattened onto
 * the background.
 */
package beldetia.marvin.io.formats.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Portable pixmap (binary "P6" PPM) image export, with the options of {@link ImageExport}.
 */
public class PpmExport extends ImageExport {
    protected byte[] encode(BufferedImage img) throws IOException {
        int w = img.getWidth(), h = img.getHeight();
        ByteArrayOutputStream os = new ByteArrayOutputStream(w * h * 3 + 20);
        os.write(("P6\n" + w + " " + h + "\n255\n").getBytes("US-ASCII"));
        int bg = background != null ? background.getRGB() : 0xffffffff;
        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                int p = blend(img.getRGB(x, y), bg);
                os.write((p >> 16) & 0xff);
                os.write((p >> 8) & 0xff);
                os.write(p & 0xff);
            }
        }
        return os.toByteArray();
    }

    /** Puts an ARGB pixel on the background color. */
    static int blend(int argb, int bg) {
        // Fully opaque pixels come back unchanged, alpha bits included, which the callers mask
        // off. Otherwise each channel is mixed by alpha: a red pixel with a = 128 over white gives
        // red (255*128 + 255*127)/255 = 255 and green (0 + 255*127)/255 = 127.
        int a = (argb >>> 24) & 0xff;
        if (a == 255) {
            return argb;
        }
        int r = (((argb >> 16) & 0xff) * a + ((bg >> 16) & 0xff) * (255 - a)) / 255;
        int g = (((argb >> 8) & 0xff) * a + ((bg >> 8) & 0xff) * (255 - a)) / 255;
        int b = ((argb & 0xff) * a + (bg & 0xff) * (255 - a)) / 255;
        return (r << 16) | (g << 8) | b;
    }
}
