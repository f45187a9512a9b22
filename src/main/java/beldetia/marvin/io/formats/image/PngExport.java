/*
 * Encodes the painted image as PNG with javax.imageio, with options for bits per pixel and
 * compression level that open resets before the options are parsed. encode converts the image when
 * its alpha channel does not match the chosen depth, flattening it onto the background for 24
 * bits, then sets the writer's compression quality from the level.
 */
package beldetia.marvin.io.formats.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * PNG image export. Options: b24 or b32 (bits per pixel; 32 keeps the alpha channel),
 * Z0-Z9 (compression level), and the options of {@link ImageExport}.
 */
public class PngExport extends ImageExport {
    /** Bits per pixel: 24 or 32. */
    public int bitsPerPixel = 24;
    /** Compression level 0-9. */
    public int compressionLevel = 9;

    public Object open(String fmtopts) throws beldetia.marvin.io.MolExportException {
        bitsPerPixel = 24;
        compressionLevel = 9;
        return super.open(fmtopts);
    }

    protected boolean parseImageOption(String tok) {
        if (tok.length() > 1 && tok.charAt(0) == 'b' && Character.isDigit(tok.charAt(1))) {
            // Any number is accepted; only 32 keeps the alpha channel, and every other value is
            // written as RGB without alpha.
            bitsPerPixel = Integer.parseInt(tok.substring(1));
            if (bitsPerPixel == 32) {
                // With b32, a background parsed earlier in the option list with zero alpha
                // switches transparency on as well.
                transparent = transparent || background != null && background.getAlpha() == 0;
            }
            return true;
        }
        // Exactly two characters, so "Z10" is not taken here and goes to the base image options.
        if (tok.length() == 2 && tok.charAt(0) == 'Z' && Character.isDigit(tok.charAt(1))) {
            compressionLevel = tok.charAt(1) - '0';
            return true;
        }
        return super.parseImageOption(tok);
    }

    protected byte[] encode(BufferedImage img) throws IOException {
        BufferedImage out = img;
        boolean alpha = bitsPerPixel == 32;
        // A transparent export makes an ARGB image, so b24 with transbg is converted here and
        // loses alpha; b32 on an opaque RGB image is converted to ARGB.
        if (alpha != img.getColorModel().hasAlpha()) {
            out = new BufferedImage(img.getWidth(), img.getHeight(),
                    alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = out.createGraphics();
            if (!alpha) {
                g.setColor(background != null ? background : java.awt.Color.white);
                g.fillRect(0, 0, img.getWidth(), img.getHeight());
            }
            g.drawImage(img, 0, 0, null);
            g.dispose();
        }
        ImageWriter w = ImageIO.getImageWritersByFormatName("png").next();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ImageOutputStream ios = ImageIO.createImageOutputStream(os);
        try {
            w.setOutput(ios);
            ImageWriteParam p = w.getDefaultWriteParam();
            // The compression settings are applied only when the writer supports them.
            if (p.canWriteCompressed()) {
                p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                // Level 9 gives quality 0.0 and level 0 gives 1.0; Z3 gives 1 - 3/9, about 0.67.
                p.setCompressionQuality(1.0f - compressionLevel / 9.0f);
            }
            w.write(null, new IIOImage(out, null, null), p);
        } finally {
            ios.close();
            w.dispose();
        }
        return os.toByteArray();
    }
}
