package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Checks for most common solvent error in a structure.
 * 
 *
 */
public class SolventChecker extends AbstractStructureChecker {

    /**
     * The list of checked solvents as SMILES.
     */
    final List<String> solvents = new ArrayList<String>();

    /**
     * Default constructor. Initializes the common solvent list.
     */
    public SolventChecker() {
        super(StructureCheckerErrorType.SOLVENT);

        // Resource file stores the solvents as SMILES.
        BufferedReader reader = //
                new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream("/beldetia/checkers/resource/solvents.smiles")));
        String solvent;
        try {
            // A read failure clears the list, so the checker then matches no solvents instead of a
            // partial list.
            while ((solvent = reader.readLine()) != null) {
                solvents.add(solvent);
            }
        } catch (IOException e) {
            solvents.clear();
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected synchronized StructureCheckerResult check1(Molecule m) {
        //a single fragment or a reaction is not checked
        if (m.getFragCount() == 1 || m instanceof RxnMolecule) {
            return null;
        }

        //protect the molecule
        Molecule clone = m.cloneMolecule();

        //the components are compared as SMILES strings
        List<String> comps = Arrays.asList(clone.toFormat("smiles:u").split("\\."));

        //this is naive, we should handle stereo-codes somhow
        for (int i = 0; i < clone.getAtomCount(); i++) {
            // Map number i + 1 links each atom in the mapped SMILES back to index i of m;
            // numbering starts at 1 so that map 0 is not used.
            clone.getAtom(i).setAtomMap(i + 1);
        }

        // Both splits are indexed together, so component i of comps is taken to match component i
        // of cloneComps.
        List<String> cloneComps = Arrays.asList(clone.toFormat("smiles:u").split("\\."));

        //set for solvent components with atom mapping
        Set<String> foundCloneSolvents = new HashSet<String>();

        //set for solvent components found
        Set<String> foundSolvents = new HashSet<String>();

        Iterator<String> sit = solvents.iterator();
        while (sit.hasNext()) {
            String solvent = sit.next();
            for (int i = 0; i < comps.size(); ++i) {
                if (solvent.equals(comps.get(i))) {
                    foundSolvents.add(comps.get(i));
                    foundCloneSolvents.add(cloneComps.get(i));
                }
            }
        }

        //now search for mapped atoms
        List<MolAtom> solventatoms = new ArrayList<MolAtom>();
        Iterator<String> cit = foundCloneSolvents.iterator();
        while (cit.hasNext()) {
            String cloneSolvent = cit.next();
            //the answer may not be mapped
            String[] parts = cloneSolvent.split("]");
            for (String part : parts) {
                int map = part.indexOf(':');
                if (map != -1) {
                    String id = part.substring(map + 1);
                    if (id != "") {
                        solventatoms.add(m.getAtom(Integer.parseInt(id) - 1));
                    }
                }
            }
        }

        boolean valid = foundCloneSolvents.size() == 0;

        // Several different solvents, or solvent atoms covering every atom of m, make the result
        // SOLVENT_AMBIGOUS.
        boolean single = foundSolvents.size() > 1 || solventatoms.size() == m.getAtomCount();

        StructureCheckerErrorType err = single ? StructureCheckerErrorType.SOLVENT_AMBIGOUS : StructureCheckerErrorType.SOLVENT;

        return valid ? null : new DefaultStructureCheckerResult(//
                this, //
                solventatoms, //
                new ArrayList<MolBond>(), //
                err, //
                m, //
                getErrorDescription(foundCloneSolvents.size()), //
                getName(), //
                getLocalMenuName(), //
                getHelpText(), //
                getIcon()//
        );
    }

}
