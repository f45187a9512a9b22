package beldetia.marvin.space.util;

import java.awt.image.BufferedImage;
import java.nio.IntBuffer;

import javax.media.opengl.GL;

/**
 * Utility class with image conversion methods
 */
public class ImageUtils {

    /**
     * Reads an rectangular area of a framebuffer into a <code>BufferedImage</code>
     *
     * @param gl GL instance
     * @param x <code>glReadPixels</code> x argument
     * @param y <code>glReadPixels</code> y argument
     * @param width <code>glReadPixels</code> width argument
     * @param height <code>glReadPixels</code> height argument
     * @return A <code>BufferedImage</code>
     */
    public static BufferedImage readPixels(GL gl, int x, int y, int width, int height) {
        // TYPE_INT_ARGB matches the packed 0xAARRGGBB ints that setRGB expects after conversion.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        readPixels(gl, x, y, width, height, image);
        return image;
    }

    /**
     * Reads an rectangular area of a framebuffer into a <code>BufferedImage</code>
     *
     * @param gl GL instance
     * @param x <code>glReadPixels</code> x argument
     * @param y <code>glReadPixels</code> y argument
     * @param width <code>glReadPixels</code> width argument
     * @param height <code>glReadPixels</code> height argument
     * @param image A <code>BufferedImage</code>
     */
    public static void readPixels(GL gl, int x, int y, int width, int height, BufferedImage image) {
        // One int per pixel, because GL_UNSIGNED_INT_8_8_8_8 packs all four RGBA bytes into a
        // single int.
        int[] pixelData = new int[width * height];

        // Saving the client pixel-store state lets the alignment change below be undone, so other
        // GL readers keep their own settings.
        gl.glPushClientAttrib(GL.GL_CLIENT_PIXEL_STORE_BIT);
        // Alignment 1 means no row padding is assumed, so the data is packed tightly as width ints
        // per row.
        gl.glPixelStorei(GL.GL_PACK_ALIGNMENT, 1);

        // Each int comes back as 0xRRGGBBAA, and the bottom row comes first.
        gl.glReadPixels(x, y, width, height, GL.GL_RGBA, GL.GL_UNSIGNED_INT_8_8_8_8, IntBuffer.wrap(pixelData));

        gl.glPopClientAttrib();

        // Flips the rows and rotates each pixel into Java ARGB before the array is handed to the
        // image.
        convertGLToJava(width, height, pixelData);
        // The scan stride equals width because the array has no padding between rows.
        image.setRGB(0, 0, width, height, pixelData, 0, width);
    }

    /**
     * Draws a <code>BufferedImage</code> image to the currrent framebuffer
     *
     * @param gl GL instance
     * @param image A <code>BufferedImage</code>
     */
    public static void drawPixels(GL gl, BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();

        int[] data = new int[width * height];
        // getRGB returns 0xAARRGGBB ints, top row first.
        image.getRGB(0, 0, width, height, data, 0, width);
        // GL needs 0xRRGGBBAA with the bottom row first, because glDrawPixels starts at the
        // lower-left corner.
        convertJavaToGL(width, height, data);

        // The client pixel-store state is saved and restored so the unpack alignment set here does
        // not leak to later calls.
        gl.glPushClientAttrib(GL.GL_CLIENT_PIXEL_STORE_BIT);
        gl.glPixelStorei(GL.GL_UNPACK_ALIGNMENT, 4);
        // Draws at the current raster position.
        gl.glDrawPixels(width, height, GL.GL_RGBA, GL.GL_UNSIGNED_INT_8_8_8_8, IntBuffer.wrap(data));
        gl.glPopClientAttrib();
    }

    /**
     * Creates a 2D texture from the <code>BufferedImage</code> image on the currently bound texture
     *
     * @param gl GL instance
     * @param image A <code>BufferedImage</code>
     */
    public static void texImage2D(GL gl, BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();

        // Same layout as drawPixels: ARGB ints top-down, converted below to RGBA bottom-up.
        int[] data = new int[width * height];
        image.getRGB(0, 0, width, height, data, 0, width);
        convertJavaToGL(width, height, data);

        // The unpack alignment is restored afterwards by the pop.
        gl.glPushClientAttrib(GL.GL_CLIENT_PIXEL_STORE_BIT);
        gl.glPixelStorei(GL.GL_UNPACK_ALIGNMENT, 4);
        // internal format 4: four color components
        gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, 4, width, height, 0, GL.GL_RGBA, GL.GL_UNSIGNED_INT_8_8_8_8, IntBuffer.wrap(data));
        gl.glPopClientAttrib();
    }

    /**
     * Swaps the rows and color components of the image
     *
     * @param width image width
     * @param height image height
     * @param data image data
     */
    private static void convertJavaToGL(int width, int height, int[] data) {
        // Swaps mirrored rows in place while rotating the pixels. When height is odd, the middle
        // row meets itself (row1 == row2) and is rotated only once, because both values are read
        // before either is written.
        int row1 = 0, row2 = height-1;

        while (row2 >= row1) {
            int p, np;
            for (int i=0; i<width; i++) {
                p = data[i+row1*width]; np = data[row2*width+i];
                // Rotates left by 8 bits: 0xAARRGGBB becomes 0xRRGGBBAA.
                data[i + row1 * width] = np<<8 | (np >>> 24);
                data[i + row2 * width] = p<<8 | (p >>> 24);
            }
            row1++; row2--;
        }
    }

    /**
     * Swaps the rows and color components of the image
     *
     * @param width image width
     * @param height image height
     * @param data image data
     */
    private static void convertGLToJava(int width, int height, int[] data) {
        // Inverse of convertJavaToGL: mirrored rows are swapped in place, and a middle row is
        // rotated once.
        int row1 = 0, row2 = height-1;

        while (row2 >= row1) {
            int p, np;
            for (int i=0; i<width; i++) {
                p = data[i+row1*width]; np = data[row2*width+i];
                // Rotates right by 8 bits: 0xRRGGBBAA becomes 0xAARRGGBB.
                data[i + row1 * width] = np<<24 | (np >>> 8);
                data[i + row2 * width] = p<<24 | (p >>> 8);
            }
            row1++; row2--;
        }
    }

    /**
     * Print image data
     *
     * @param width image width
     * @param height image height
     * @param data image data
     */
    private static void printData(int width, int height, int[] data) {
        System.out.println("");
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                System.out.print(data[row * width + column] + " ");
            }
            System.out.println("");
        }
        System.out.println("");
    }


}
