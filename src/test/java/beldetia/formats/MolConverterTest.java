/*
 * Each test either runs the molconvert command in-process on temporary files and reads the output
 * back with MolImporter, or parses strings directly with importMol and writes them with toFormat.
 * The checks cover atom and bond counts, properties, stereo flags, S-groups and the format guessed
 * for a stream. The molconvert helper treats the converter's closing exception as success only
 * when it reports exit code 0. The -g test instead uses FormatRoundTripTest.molconvert, which
 * returns the exit code and the printed text. Every test creates its own temporary files, so no
 * test depends on another or on the order in which they run.
 */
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
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Converts files with the molconvert command and reads the results back; checks the parsing of
 * SMILES and the MDL formats on the way.
 */
public class MolConverterTest {

    /**
     * Runs the converter in the test's own JVM. A nonzero exit code fails the test through the
     * assertEquals on the message. If the call returns normally, nothing is checked.
     */
    private static void molconvert(String... args) {
        try {
            MolConverter.mainWithoutExit(args);
        } catch (RuntimeException ex) {
            // mainWithoutExit ends by throwing instead of exiting
            assertEquals("molconvert exit:0", ex.getMessage());
        } catch (java.io.IOException ex) {
            // Rethrowing the IOException as an AssertionError lets the helper, and so every test
            // that calls it, do without a throws clause for it.
            throw new AssertionError(ex);
        }
    }

    @Test
    public void smilesToSdfAndBack() throws Exception {
        // createTempFile reserves a unique name. Deleting that file and calling mkdirs turns the
        // name into a directory, so that in.smi and out.sdf sit side by side in it.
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
        // A fourth read returns null, which shows that exactly three records were written, one for
        // each SMILES line.
        assertNull(mi.read());
        mi.close();
        assertEquals(3, m1.getAtomCount());
        assertEquals(2, m1.getBondCount());
        // No field names are given, so the word after each SMILES is stored under the default name
        // field_0. Compare the {fID,fNAME} test below.
        assertEquals("ethanol", m1.getProperty("field_0"));
        // OC(=O)c1ccccc1 has 3 atoms in the acid group and 6 in the ring, 9 in all, with no
        // hydrogens counted.
        assertEquals(9, m2.getAtomCount());
        int aromatic = 0;
        for (int i = 0; i < m2.getBondCount(); ++i) {
            if (m2.getBond(i).getType() == MolBond.AROMATIC) {
                ++aromatic;
            }
        }
        // The ring is written c1ccccc1, and its six bonds must come back from the SDF as aromatic
        // bonds, not as alternating single and double bonds.
        assertEquals(6, aromatic);
        // the parity of the stereo center survives the conversion
        assertEquals(StereoConstants.PARITY_ODD, m3.getAtom(1).getFlags() & 7);
        // the chiral flag is set for the molecule with a stereo center only
        assertFalse(m1.isAbsStereo());
        // Alanine, the third molecule, is the only one with an @@ centre.
        assertTrue(m3.isAbsStereo());
    }

    @Test
    public void smilesDetails() throws Exception {
        // Atoms keep SMILES order: N (index 0, +1), C, C, O- (index 3, -1), O, which makes 5
        // atoms.
        Molecule m = MolImporter.importMol("[NH3+]CC([O-])=O", "smiles");
        assertEquals(5, m.getAtomCount());
        assertEquals(1, m.getAtom(0).getCharge());
        assertEquals(-1, m.getAtom(3).getCharge());
        m = MolImporter.importMol("[13CH4]", "smiles");
        // The 13 in the bracket atom is kept as the mass number.
        assertEquals(13, m.getAtom(0).getMassno());
        m = MolImporter.importMol("F/C=C/F", "smiles");
        // Bond 0 is F-C, so bond 1 is the C=C double bond. Masking with CTUMASK keeps only its
        // cis/trans bits. Two matching slashes (/ and /) give TRANS.
        assertEquals(StereoConstants.TRANS, m.getBond(1).getFlags() & StereoConstants.CTUMASK);
        m = MolImporter.importMol("F/C=C\\F", "smiles");
        // Opposite slashes (/ and \) give CIS.
        assertEquals(StereoConstants.CIS, m.getBond(1).getFlags() & StereoConstants.CTUMASK);
    }

    @Test
    public void reactionRoundTrip() throws Exception {
        // The reaction SMILES has the form reactants>agents>products: CC(=O)O and OCC, then [H+],
        // then CC(=O)OCC and O.
        Molecule m = MolImporter.importMol("CC(=O)O.OCC>[H+]>CC(=O)OCC.O", "smiles");
        String rxn = m.toFormat("rxn");
        // No format is passed, so the importer must recognise the rxn text by its content.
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
        // Each written string must be guessed back as the same format name, including the V3
        // option of mol.
        String[] recognized = {"mol", "sdf", "mol:V3", "xyz", "csmol"};
        for (int i = 0; i < formats.length; ++i) {
            String s = m.toFormat(formats[i]);
            MolImporter mi = new MolImporter(new ByteArrayInputStream(s.getBytes()));
            Molecule r = mi.read();
            assertNotNull(formats[i], r);
            assertEquals(recognized[i], mi.getFormat());
            // Only non-hydrogen atoms are counted, so the check holds whether or not a format
            // writes hydrogens. CCO gives 3.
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
        // The braces after the path hold import options. fID and fNAME name the two tab-separated
        // columns after the SMILES, so 101 goes into ID and ethanol into NAME.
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
        // Two records of 3 heavy atoms each are merged into one molecule of 6 atoms in 2
        // fragments.
        Molecule m = new MolImporter(in.getPath(), "smiles:MULTISET").read();
        assertEquals(6, m.getAtomCount());
        assertEquals(2, m.getFragCount());
    }

    // ---------------------------------------------------------------- command-line options

    private static File file(String suffix, byte[] content) throws Exception {
        // Writes raw bytes, so a test controls the exact encoding of its input.
        File f = File.createTempFile("opt", suffix);
        FileOutputStream o = new FileOutputStream(f);
        o.write(content);
        o.close();
        return f;
    }

    private static String read(File f) throws Exception {
        // The output is decoded as UTF-8.
        return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /** -U: every input molecule goes into the one molecule written, not just the last. */
    @Test
    public void unionFusesAllInputMolecules() throws Exception {
        File in = file(".smi", "CCO\nCCN\n".getBytes());
        File out = File.createTempFile("union", ".smi");
        molconvert("-U", "smiles", in.getPath(), "-o", out.getPath());
        // With -U the output is one SMILES line. trim removes its line end before it is parsed.
        Molecule m = MolImporter.importMol(read(out).trim(), "smiles");
        assertEquals(6, m.getAtomCount());
        assertEquals(2, m.getFragCount());
    }

    /**
     * A Latin-1 file of odd length is no UTF-16 (the guess looked past the data), and a BOM file
     * whose last line is empty is queried without an error.
     */
    @Test
    public void encodingsAreRecognized() throws Exception {
        // In ISO-8859-1 the é is one byte, so "CCO\tcafé\n" is 9 bytes long, an odd length.
        File latin = file(".smi", "CCO\tcaf\u00e9\n".getBytes("ISO-8859-1"));
        File out = File.createTempFile("enc", ".smi");
        molconvert("-T", "NAME", "smiles", latin.getPath() + "{fNAME}", "-o", out.getPath());
        // The name must come back after a tab with é intact, which shows the input was read as
        // Latin-1.
        assertTrue(read(out), read(out).contains("CCO\tcaf\u00e9"));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // FF FE is the byte order mark of little-endian UTF-16. The SMILES after it is written in
        // that encoding.
        b.write(new byte[] {(byte) 0xff, (byte) 0xfe});
        b.write("CCO\n".getBytes("UTF-16LE"));
        File bom = file(".smi", b.toByteArray());
        // query-encoding prints one line per file to System.out, so stdout is captured here. It is
        // restored in finally so that a failure does not leave later tests writing into the
        // buffer.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            molconvert("query-encoding", latin.getPath(), bom.getPath());
        } finally {
            System.setOut(stdout);
        }
        // The lines follow the order of the arguments: the Latin-1 file first, then the BOM file.
        String[] lines = printed.toString().split("\n");
        assertTrue(lines[0], lines[0].startsWith("ISO-8859-1 "));
        assertTrue(lines[1], lines[1].startsWith("UTF-16 "));
    }

    /** mol:b# scales the coordinates so that a C-C bond is # long. */
    @Test
    public void mdlBondLengthOption() throws Exception {
        File out = File.createTempFile("scaled", ".mol");
        // There is no input file: the structure CC comes from the argument after -s.
        molconvert("-2", "mol:b0.825", "-s", "CC", "-o", out.getPath());
        Molecule m = new MolImporter(out.getPath()).read();
        // The single C-C bond must measure 0.825, give or take 1e-3.
        assertEquals(0.825, m.getBond(0).getLength(), 1e-3);
    }

    /** The MDL import option Usg ungroups the S-groups, Xsg keeps them expanded. */
    @Test
    public void mdlSgroupImportOptions() throws Exception {
        // A V2000 molfile of 4 atoms with one superatom S-group labelled COOH over atoms 2, 3 and
        // 4, crossed by bond 1.
        File in = file(".mol", ("\n  test\n\n  4  3  0  0  0  0            999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.5400    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    2.3100    1.3337    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    2.3100   -1.3337    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\n  2  3  2  0  0  0  0\n  2  4  1  0  0  0  0\n"
            + "M  STY  1   1 SUP\nM  SAL   1  3   2   3   4\nM  SBL   1  1   1\n"
            + "M  SMT   1 COOH\nM  END\n").getBytes());
        String[] opts = {"", "{Xsg}", "{Usg}"};
        // With no option or with Xsg, the one S-group stays. Usg removes it. In all three cases
        // the 4 atoms remain.
        int[] sgroups = {1, 1, 0};
        for (int i = 0; i < opts.length; ++i) {
            File out = File.createTempFile("sgroup", ".mol");
            molconvert("mol", in.getPath() + opts[i], "-o", out.getPath());
            Molecule m = new MolImporter(out.getPath()).read();
            assertEquals(opts[i], sgroups[i], m.getSgroupCount());
            assertEquals(opts[i], 4, m.getAtomCount());
        }
    }

    /**
     * An RDfile field holding a structure ($MFMT) is read as a molecule: it becomes a record of
     * its own with --mol-fields-to-records, stays text with nomolp, and is written back as $MFMT.
     */
    @Test
    public void rdfMoleculeFields() throws Exception {
        File in = file(".rdf", ("$RDFILE 1\n$DATM    12/12/26 16:00\n$MFMT\n\n  test\n\n"
            + "  1  0  0  0  0  0            999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\nM  END\n"
            + "$DTYPE SOLVENT\n$DATUM $MFMT\n\n  test\n\n"
            + "  1  0  0  0  0  0            999 V2000\n"
            + "    0.0000    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\nM  END\n")
            .getBytes());
        File out = File.createTempFile("records", ".smi");
        // With --mol-fields-to-records the molecule of the SOLVENT field becomes a record of its
        // own, so C and then O are written.
        molconvert("--mol-fields-to-records", "smiles", in.getPath(), "-o", out.getPath());
        assertEquals("C\nO\n", read(out));
        // nomolp keeps the field as text, so only the record's own molecule, C, is written.
        molconvert("--mol-fields-to-records", "smiles", in.getPath() + "{nomolp}", "-o",
            out.getPath());
        assertEquals("C\n", read(out));
        File rdf = File.createTempFile("back", ".rdf");
        // Written back as an RDfile, the field must still carry its datum as $MFMT.
        molconvert("rdf", in.getPath(), "-o", rdf.getPath());
        assertTrue(read(rdf), read(rdf).contains("$DTYPE SOLVENT\n$DATUM $MFMT\n"));
    }

    /** -g: a molecule the output format cannot hold is reported, and the next ones written. */
    @Test
    public void ignoreErrorsGoesOnAfterAnExportError() throws Exception {
        // The middle line is a SMARTS query (atomic-number atoms joined by an any-bond). It is
        // read through the {smarts:} option and cannot be written as SMILES.
        File in = file(".smi", "CCO\n[#6]~[#7]\nCCN\n".getBytes());
        File out = File.createTempFile("skip", ".smi");
        // r[0] is the exit code and r[1] the text reported. Molecules are counted from 1, so the
        // query is molecule 2.
        Object[] r = FormatRoundTripTest.molconvert("-g", "smiles", in.getPath() + "{smarts:}",
            "-o", out.getPath());
        assertEquals(0, r[0]);
        assertTrue((String) r[1], ((String) r[1]).contains("cannot convert molecule 2"));
        // The first and third molecules are still written, in order.
        assertEquals("CCO\nCCN\n", read(out));
    }

    /** An attachment point read from CXSMILES is written to a molfile as APO, not as an atom. */
    @Test
    public void attachmentPointsToMolfile() throws Exception {
        // The CXSMILES label block gives the third atom, the *, the label _AP1, which makes it
        // attachment point 1.
        File in = file(".smi", "OC* |$;;_AP1$|\n".getBytes());
        File out = File.createTempFile("apo", ".mol");
        molconvert("mol", in.getPath(), "-o", out.getPath());
        // The APO line records one entry: atom 2 carries attachment point 1.
        assertTrue(read(out), read(out).contains("M  APO  1   2   1\n"));
        Molecule m = new MolImporter(out.getPath()).read();
        // The * is not written as an atom, so only O and C remain. The attachment point sits on
        // index 1, the C.
        assertEquals(2, m.getAtomCount());
        assertEquals(MolAtom.ATTACH1, m.getAtom(1).getAttach());
    }

    /** An explicit hydrogen next to a stereo centre keeps its chirality, as an implicit one. */
    @Test
    public void explicitHydrogenAtAStereoCentre() throws Exception {
        File in = file(".smi", "[H][C@@](N)(C)C(O)=O\nC[C@@](N)([H])C(O)=O\n".getBytes());
        File out = File.createTempFile("stereoh", ".smi");
        // The -H option writes the hydrogen implicitly, inside the bracket of the stereo atom.
        molconvert("smiles:-H", in.getPath(), "-o", out.getPath());
        // In the first line the neighbour order moves from (H, N, CH3, COOH) to (CH3, H, N, COOH),
        // a three-cycle, so @@ stays. In the second it moves from (CH3, N, H, COOH) to (CH3, H, N,
        // COOH), a single swap, so @@ becomes @.
        assertEquals("C[C@@H](N)C(O)=O\nC[C@H](N)C(O)=O\n", read(out));
    }
}
