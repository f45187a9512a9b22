/*
 * Encodes the picture that ImageExport paints as JPEG through javax.imageio, and adds a "Q"
 * quality option to the shared image options. open resets the quality before the inherited option
 * handling runs, and parseImageOption takes "Q" tokens and passes every other token to the base
 * class. encode first flattens any image that is not plain RGB onto the background, then writes it
 * with the chosen quality.
 */
package beldetia.marvin.io.formats.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * JPEG image export. Option Q&lt;0-100&gt;: the quality (default 90), and the options of
 * {@link ImageExport}.
 */
public class JpegExport extends ImageExport {
    /** Quality 0-100. */
    public int qualityValue = 90;

    public Object open(String fmtopts) throws beldetia.marvin.io.MolExportException {
        // Reset on every open so that a "Q" from an earlier export does not carry into this one.
        qualityValue = 90;
        return super.open(fmtopts);
    }

    protected boolean parseImageOption(String tok) {
        if (tok.length() > 1 && tok.charAt(0) == 'Q' && Character.isDigit(tok.charAt(1))) {
            // Clamped to 0-100, so "Q150" gives 100; a token such as "Q9x" makes parseInt throw,
            // which ImageExport.parseOption reports as a bad image option.
            qualityValue = Math.max(0, Math.min(100, Integer.parseInt(tok.substring(1))));
            return true;
        }
        return super.parseImageOption(tok);
    }

    protected byte[] encode(BufferedImage img) throws IOException {
        BufferedImage rgb = img;
        if (img.getType() != BufferedImage.TYPE_INT_RGB) {
            rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            // new Color(int) ignores the alpha byte, so a background given with zero alpha is
            // still filled as its opaque colour.
            g.setColor(background != null ? new Color(background.getRGB()) : Color.white);
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.drawImage(img, 0, 0, null);
            g.dispose();
        }
        ImageWriter w = ImageIO.getImageWritersByFormatName("jpeg").next();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ImageOutputStream ios = ImageIO.createImageOutputStream(os);
        try {
            w.setOutput(ios);
            ImageWriteParam p = w.getDefaultWriteParam();
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // Quality 90 becomes 0.9f, the 0 to 1 range javax.imageio takes.
            p.setCompressionQuality(qualityValue / 100.0f);
            w.write(null, new IIOImage(rgb, null, null), p);
        } finally {
            // Runs even when the write fails; the bytes are read from os only after the stream is
            // closed and flushed.
            ios.close();
            w.dispose();
        }
        return os.toByteArray();
    }
}
