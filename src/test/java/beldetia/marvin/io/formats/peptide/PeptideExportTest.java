package beldetia.marvin.io.formats.peptide;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.File;

import org.junit.Test;

/**
 * Names the residues of peptides read from SMILES and PDB; the smaller Gly template must not
 * take the place of the residues that enclose it (Ala, Ser, Tyr, Ile).
 */
public class PeptideExportTest {

    @Test
    public void namesEachResidueOfAChain() throws Exception {
        Molecule m = MolImporter.importMol("N[C@@H](C)C(=O)NCC(=O)N[C@@H](C(C)C)C(O)=O");
        assertEquals("AlaGlyVal", m.toFormat("peptide:3").trim());
        m = MolImporter.importMol(
                "N[C@@H](CO)C(=O)N[C@@H](Cc1ccc(O)cc1)C(=O)N[C@@H](C(C)CC)C(O)=O");
        assertEquals("SYI", m.toFormat("peptide:1").trim());
    }

    @Test
    public void namesTheResiduesOfAPdbDipeptide() throws Exception {
        File f = new File(getClass().getResource("/beldetia/formats/alagly.pdb").toURI());
        MolImporter mi = new MolImporter(f.getPath());
        Molecule m = mi.read();
        mi.close();
        assertEquals("AlaGly", m.toFormat("peptide:3").trim());
    }
}
