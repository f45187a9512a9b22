package beldetia.marvin.modelling.struc;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * The 3D substructure search as its main runs it: a 3D query found in 3D targets that hold it,
 * and not in those that do not.
 */
public class Substructure3DSearchTest {

    private static Molecule mol3D(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        m.clean(3, null);
        m.aromatize();
        return m;
    }

    @Test
    public void findsQueryOnlyInTargetsHoldingIt() throws Exception {
        Substructure3DSearch as = new Substructure3DSearch();
        as.setIgnoreHybridization(true);
        as.setQuery(mol3D("c1ccccc1O"));
        String[] targets = {"Cc1ccccc1O", "CCCCCC", "Oc1ccc(O)cc1", "c1ccccc1"};
        boolean[] hit = {true, false, true, false};
        for (int i = 0; i < targets.length; i++) {
            as.setTarget(mol3D(targets[i]));
            assertEquals(targets[i], hit[i], as.findFirst());
        }
    }
}
