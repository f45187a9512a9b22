package beldetia.sss.screen;

import beldetia.marvin.util.MulticenterTransform;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.util.BondTable;

import java.util.StringTokenizer;

/**
 * Keeps traversal state in fields, so one instance must not be used by several threads at once.
 */
public final class HashCode {

    public static final int DEFAULT_RECURSION_LEVEL = 4;

    private static final int prime = 7919;

    private int recursionLevel = 0;
    private int atomCount = 0;
    private int[] atomTypes = null;
    private int[] bondTypes = null;
    private BondTable btab = null;
    private int[][] ctab = null;

    public int getHashCode(Molecule mol) {
        return getHashCode(mol, DEFAULT_RECURSION_LEVEL);
    }

    /**
     * This functions calculates the hash code of a Molecule.
     *
     * @param mol the Molecule.
     * @param recLevel the recursion depth of the neighbor traversal.
     * @return the hash code.
     */
    public int getHashCode(Molecule mol, int recLevel) {
        initialize(mol);
        int code = 0;

        // A recursion level below 1 yields 0 for every molecule, but initialize has already run.
        if (recLevel < 1 ) {
            return code;
        }
        // Multiplying zero by prime still gives zero, so code starts from 0 here.
        code *= prime;
        recursionLevel = recLevel;
        for (int x = 0; x < atomCount; x++) {
            steps[0] = x;
            stepCount = 1;
            // Atoms whose type is 1 are skipped both as start atoms and as neighbors, so adding or
            // removing them leaves the hash unchanged.
            if (atomTypes[x] != 1) {
                code += 101 * calcGraphHash(x);
            }
        }
        return code;
    }

    /**
     * This functions calculates the hash code of a Molecule
     * combined with additional integer values.
     *
     * @param mol the Molecule.
     * @param atomValues integer values that are mixed into the hash code
     * @return the hash code.
     */
    public int getHashCode(Molecule mol, int[] atomValues) {
        return getHashCode(mol, atomValues, DEFAULT_RECURSION_LEVEL);
    }

    /**
     * This functions calculates the hash code of a Molecule
     * combined with additional integer values.
     *
     * @param mol the Molecule.
     * @param atomValues integer values that are mixed into the hash code in order.
     *           Use null if no external values are needed
     * @param recLevel the recursion depth of the neighbor traversal
     * @return the hash code.
     */
    public int getHashCode(Molecule mol, int[] atomValues, int recLevel) {
        int code = getHashCode(mol, recLevel);
        int x = 0;

        if (atomValues != null) {
            for (x = 0; x < atomValues.length; x++) {
                // Each value is added and then multiplied by prime, so the order of atomValues
                // changes the result. An empty array leaves the structure hash unchanged, and
                // overflow wraps silently.
                code += atomValues[x];
                code *= prime;
            }
        }
        return code;
    }

    private int[] steps = new int[100];
    private int stepCount = 1;

    private int calcGraphHash(int aax) {
        int depth = stepCount;
        int graphhash = 0;
        graphhash += atomTypes[aax];

        if (depth > recursionLevel) {
            return graphhash;
        }

        int bnd = 0;
        int[] tempAtomTable = ctab[aax];
        int aatableLength = tempAtomTable.length;
        // Pushes the current atom onto the path; the matching stepCount-- below pops it. steps has
        // 100 slots, so the recursion level must stay below about 98.
        steps[stepCount++] = aax;
        for (int x = 0; x < aatableLength; x++) {
            bnd = tempAtomTable[x];
            int bndx = btab.getBondIndex(aax, bnd);
            if (atomTypes[bnd] != 1) {
                graphhash += 7 * bondTypes[bndx];
                // The steps array holds the current path, so an atom already on it is not
                // revisited; this keeps ring traversal from looping back along the path, though an
                // atom may still be reached again by another path.
                if (!contains(bnd)) {
                    graphhash += 23 * calcGraphHash(bnd);
                }
            }
        }
        stepCount--;
        // The result is scaled by the depth and by the type of the starting atom, so the same
        // neighborhood reached from different start atoms or at different depths contributes
        // different values.
        return graphhash * depth * atomTypes[steps[0]];
    }

    private boolean contains(int aax) {
        for (int x = 0; x < stepCount; x++) {
            if (steps[x] == aax) {
                return true;
            }
        }
        return false;
    }

    private void initialize(Molecule mol) {
        boolean isGuiContracted = mol.isGUIContracted();
        if (isGuiContracted) {
            mol.setGUIContracted(false);
        }
        MulticenterTransform mct = new MulticenterTransform();
        mct.transformMulticenters(mol);

        MoleculeGraph union = mol.getGraphUnion();

        atomCount = union.getAtomCount();
        atomTypes = new int[atomCount];
        for (int x = 0; x < atomCount; x++) {
            atomTypes[x] = union.getAtom(x).getAtno();
        }

        int bondCount = union.getBondCount();
        bondTypes = new int[bondCount];
        for (int x = 0; x < bondCount; x++) {
            bondTypes[x] = union.getBond(x).getType();
        }

        btab = union.getBondTable();
        ctab = union.getCtab();

        processTautomerRegions(mol, union);

        // The multicenter transform and GUI contraction are undone only after the tables are built
        // from the graph union; an exception in between leaves the molecule in its transformed
        // state.
        mct.restoreMulticenters(mol);
        if (isGuiContracted) {
            mol.setGUIContracted(isGuiContracted);
        }
    }

    private void processTautomerRegions(Molecule mol, MoleculeGraph union) {
        int sgroups = mol.getSgroupCount();
        for (int x = 0;  x < sgroups; x++) {
            Sgroup sg = mol.getSgroup(x);
            if (sg instanceof DataSgroup) {
                DataSgroup dataGroup = (DataSgroup)sg;
                String fieldName = dataGroup.getFieldName();
                if (fieldName != null && fieldName.equals("BEC")) {
                    String data = dataGroup.getData();
                    StringTokenizer st = new StringTokenizer(data, "e");
                    data = st.nextToken();
                    int electrons = Integer.parseInt(data);
                    MolAtom[] atoms = dataGroup.getAtomArray();
                    for (int y = 0; y < atoms.length; y++) {
                        int index = union.indexOf(atoms[y]);
                        // Each atom in a "BEC" group gets 1493 times the electron count added to
                        // its type, so a value of 2 adds 2986. Data is parsed up to the first 'e',
                        // so "2e" gives 2, and a non-numeric prefix throws NumberFormatException.
                        atomTypes[index] += 1493 * electrons;
                    }
                }
            }
        }
    }
    
}
