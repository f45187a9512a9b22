package beldetia.formats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

/**
 * Converts files with the molconvert command and reads the results back; checks the parsing of
 * SMILES and the MDL formats on the way.
 */
public class MolConverterTest {

    private static void molconvert(String... args) {
        try {
            MolConverter.mainWithoutExit(args);
        } catch (RuntimeException ex) {
            // mainWithoutExit ends by throwing instead of exiting
            assertEquals("molconvert exit:0", ex.getMessage());
        } catch (java.io.IOException ex) {
            throw new AssertionError(ex);
        }
    }

    @Test
    public void smilesToSdfAndBack() throws Exception {
        File dir = File.createTempFile("molconvert", "");
        dir.delete();
        dir.mkdirs();
        File in = new File(dir, "in.smi");
        FileWriter w = new FileWriter(in);
        w.write("CCO ethanol\nOC(=O)c1ccccc1 benzoic\nN[C@@H](C)C(=O)O alanine\n");
        w.close();
        File out = new File(dir, "out.sdf");
        molconvert("sdf", "-0", in.getPath(), "-o", out.getPath());

        MolImporter mi = new MolImporter(out.getPath());
        Molecule m1 = mi.read();
        Molecule m2 = mi.read();
        Molecule m3 = mi.read();
        assertNull(mi.read());
        mi.close();
        assertEquals(3, m1.getAtomCount());
        assertEquals(2, m1.getBondCount());
        assertEquals("ethanol", m1.getProperty("field_0"));
        assertEquals(9, m2.getAtomCount());
        int aromatic = 0;
        for (int i = 0; i < m2.getBondCount(); ++i) {
            if (m2.getBond(i).getType() == MolBond.AROMATIC) {
                ++aromatic;
            }
        }
        assertEquals(6, aromatic);
        // the parity of the stereo center survives the conversion
        assertEquals(StereoConstants.PARITY_ODD, m3.getAtom(1).getFlags() & 7);
        // the chiral flag is set for the molecule with a stereo center only
        assertFalse(m1.isAbsStereo());
        assertTrue(m3.isAbsStereo());
    }

    @Test
    public void smilesDetails() throws Exception {
        Molecule m = MolImporter.importMol("[NH3+]CC([O-])=O", "smiles");
        assertEquals(5, m.getAtomCount());
        assertEquals(1, m.getAtom(0).getCharge());
        assertEquals(-1, m.getAtom(3).getCharge());
        m = MolImporter.importMol("[13CH4]", "smiles");
        assertEquals(13, m.getAtom(0).getMassno());
        m = MolImporter.importMol("F/C=C/F", "smiles");
        assertEquals(StereoConstants.TRANS, m.getBond(1).getFlags() & StereoConstants.CTUMASK);
        m = MolImporter.importMol("F/C=C\\F", "smiles");
        assertEquals(StereoConstants.CIS, m.getBond(1).getFlags() & StereoConstants.CTUMASK);
    }

    @Test
    public void reactionRoundTrip() throws Exception {
        Molecule m = MolImporter.importMol("CC(=O)O.OCC>[H+]>CC(=O)OCC.O", "smiles");
        String rxn = m.toFormat("rxn");
        Molecule r = MolImporter.importMol(rxn);
        assertTrue(r instanceof RxnMolecule);
        RxnMolecule rx = (RxnMolecule) r;
        assertEquals(2, rx.getReactantCount());
        assertEquals(2, rx.getProductCount());
        assertEquals(1, rx.getAgentCount());
    }

    @Test
    public void formatRecognition() throws Exception {
        Molecule m = MolImporter.importMol("CCO", "smiles");
        String[] formats = {"mol", "sdf", "mol:V3", "xyz", "csmol"};
        String[] recognized = {"mol", "sdf", "mol:V3", "xyz", "csmol"};
        for (int i = 0; i < formats.length; ++i) {
            String s = m.toFormat(formats[i]);
            MolImporter mi = new MolImporter(new ByteArrayInputStream(s.getBytes()));
            Molecule r = mi.read();
            assertNotNull(formats[i], r);
            assertEquals(recognized[i], mi.getFormat());
            int heavy = 0;
            for (int k = 0; k < r.getAtomCount(); ++k) {
                MolAtom a = r.getAtom(k);
                if (a.getAtno() != 1) {
                    ++heavy;
                }
            }
            assertEquals(formats[i], 3, heavy);
            mi.close();
        }
    }

    /** Field names given as import options name the data columns after the SMILES. */
    @Test
    public void smilesFieldNamesFromImportOptions() throws Exception {
        File in = File.createTempFile("fields", ".smi");
        FileWriter w = new FileWriter(in);
        w.write("CCO\t101\tethanol\n");
        w.close();
        File out = File.createTempFile("fields", ".sdf");
        molconvert("sdf", in.getPath() + "{fID,fNAME}", "-o", out.getPath());
        Molecule m = new MolImporter(out.getPath()).read();
        assertEquals("101", m.getProperty("ID"));
        assertEquals("ethanol", m.getProperty("NAME"));
    }

    /** MULTISET merges the records of a file into one molecule, as the help says. */
    @Test
    public void multisetMergesTheRecords() throws Exception {
        File in = File.createTempFile("multiset", ".smi");
        FileWriter w = new FileWriter(in);
        w.write("CCO\nCCN\n");
        w.close();
        Molecule m = new MolImporter(in.getPath(), "smiles:MULTISET").read();
        assertEquals(6, m.getAtomCount());
        assertEquals(2, m.getFragCount());
    }
}
