/*
 * Configures PNG export: the options dialog gets compression-level and alpha panels side by side
 * and reports alpha support. createExportModule builds a PngExport with the chosen compression
 * level, using 32 bits per pixel when alpha is encoded and 24 otherwise.
 */
package beldetia.marvin.swing.modules;

import beldetia.marvin.io.formats.image.PngExport;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JDialog;

public class PngExportOptsDialog extends ImageExportOptsDialog
{

    protected Object createExportModule()
    {
        PngExport exporter = new PngExport();
        exporter.bitsPerPixel = isAlphaEncoded() ? 32 : 24;
        exporter.compressionLevel = compressionLevel;
        return exporter;
    }

    protected void addPanels(GridBagLayout gbLayout, GridBagConstraints gbc,
            JDialog d)
    {
        // next row:
        gbc.gridy++;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        // compression and alpha panels side by side
        gbc.gridwidth = 1;
        // gridwidth 1 splits the row, with compression in column 0 and alpha in column 1.
        gbLayout.setConstraints(addCompressionLevelPanel(d), gbc);
        gbc.gridx++;
        gbLayout.setConstraints(super.addAlphaPanel(d), gbc);
    }

    protected boolean isAlphaSupported()
    {
        return true;
    }

    private boolean isAlphaEncoded()
    {
        return isAlphaSupported() && encodeAlpha;
    }
}
