package beldetia.marvin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Runs the image comparing tool on two images that differ in two pixels, and on two equal ones.
 */
public class ImageCompareTest {

    private static File write(File dir, String name, int[][] pixels) throws Exception {
        BufferedImage img = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 3; ++y) {
            for (int x = 0; x < 4; ++x) {
                img.setRGB(x, y, 0x808080);
            }
        }
        for (int[] p : pixels) {
            img.setRGB(p[0], p[1], p[2]);
        }
        File f = new File(dir, name);
        ImageIO.write(img, "png", f);
        return f;
    }

    @Test
    public void masksTheDifference() throws Exception {
        File dir = File.createTempFile("imgcmp", "");
        dir.delete();
        dir.mkdirs();
        File one = write(dir, "one.png", new int[][] {{1, 1, 0xff0000}, {3, 2, 0x00ff00}});
        File two = write(dir, "two.png", new int[0][]);
        File same = write(dir, "same.png", new int[][] {{1, 1, 0xff0000}, {3, 2, 0x00ff00}});

        ImageCompare.main(new String[] {one.getPath(), two.getPath()});
        File mask = new File(dir, "mask1.png");
        assertTrue(mask.exists());
        BufferedImage m = ImageIO.read(mask);
        // the differing pixels keep the colours of the first image, the others are black
        assertEquals(0xff0000, m.getRGB(1, 1) & 0xffffff);
        assertEquals(0x00ff00, m.getRGB(3, 2) & 0xffffff);
        assertEquals(0, m.getRGB(0, 0) & 0xffffff);
        assertEquals(0, m.getRGB(2, 1) & 0xffffff);

        // a second difference goes to the next free name; equal images write nothing
        assertFalse(ImageCompare.compareAndMaskWithDifference(two, one));
        assertTrue(new File(dir, "mask2.png").exists());
        assertTrue(ImageCompare.compareAndMaskWithDifference(one, same));
        assertFalse(new File(dir, "mask3.png").exists());
    }
}
