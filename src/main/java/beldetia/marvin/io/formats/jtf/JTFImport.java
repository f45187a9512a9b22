package beldetia.marvin.io.formats.jtf;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Imports the structures of JTF records. The text of a record is the CD_STRUCTURE field of a
 * table line (see {@link JTFRecordReader}): a one-line structure string whose format (SMILES,
 * CXSMILES, SMARTS, InChI ...) is recognized, and which is read by the import module of that
 * format. An empty field gives an empty molecule, which keeps the properties of the record.
 */
public class JTFImport extends MolImportModule {

    private MolInputStream istream;
    private MolImportModule importer;
    private boolean empty;

    public void initMolImport(MolInputStream mis) throws MolFormatException, IOException {
        istream = mis;
        importer = null;
        empty = false;
    }

    public void initMolImport(MRecord rec, String path) throws MolFormatException, IOException {
        super.initMolImport(rec, path);
        String s = rec.getMolString();
        createImporter(s != null ? s : "", rec.getEncoding(), path);
    }

    public Molecule createMol() {
        return importer != null ? importer.createMol() : new RgMolecule();
    }

    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        if (importer == null && !empty) {
            String line = istream.readLine();
            if (line == null) {
                return false;
            }
            createImporter(line, null, getFilePath());
        }
        if (empty) {
            mol.clearForImport("jtf");
            if (mol instanceof RgMolecule) {
                // a reused molecule may hold the reaction of the previous record as its root
                ((RgMolecule) mol).setRoot(new Molecule());
            }
            return true;
        }
        return importer.readMol(mol);
    }

    public int getLineCount() {
        return importer != null ? importer.getLineCount() : 0;
    }

    /**
     * Creates the import module of the structure string's format.
     */
    private void createImporter(String structure, String enc, String path)
            throws MolFormatException, IOException {
        String s = structure.trim();
        empty = s.length() == 0;
        importer = null;
        if (empty) {
            return;
        }
        byte[] b = enc != null ? s.getBytes(enc) : s.getBytes();
        MolInputStream in = new MolInputStream(new ByteArrayInputStream(b), null, enc, path);
        String f = in.getFormat();
        if (f == null || f.length() == 0 || f.startsWith("jtf")) {
            throw new MolFormatException("Structure format not recognized: " + s);
        }
        importer = MRecordImporter.createImportMod(in);
        if (importer == null) {
            throw new MolFormatException("Cannot import the \"" + f + "\" structure: " + s);
        }
        importer.initMolImport(in);
    }
}
