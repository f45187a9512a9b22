package beldetia.marvin.common.swing.modules;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Reading and converting helpers of the load and save modules that report failures by
 * returning null instead of throwing.
 */
public class FreeLoadSave {
    /**
     * Reads the next document.
     * @param importer the importer
     * @return the document, or null at the end of the input or on a read error
     */
    public MDocument readDocument(MRecordImporter importer) {
        try {
            return importer.readDoc();
        } catch (MRecordParseException ex) {
            return null;
        } catch (MolFormatException ex) {
            return null;
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Converts a molecule with an opened export module.
     * @param mem the export module
     * @param mol the molecule
     * @return the converted data, or null if the conversion failed
     */
    public Object convert(MolExportModule mem, Molecule mol) {
        try {
            return mem.convert(mol);
        } catch (MolExportException ex) {
            return null;
        } catch (RuntimeException ex) {
            return null;
        }
    }
}
