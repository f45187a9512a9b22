/*
 * Turns an MMFF94 parameter database and one input molecule into the list of energy terms used to
 * evaluate that molecule. The constructor reads every parameter table from one shared XML parser
 * and links each main table to a fallback table. setInputMolecule then assigns atom types,
 * computes partial charges and walks the internal coordinates to build one component per bond,
 * angle, torsion, out-of-plane and stretch-bend term, plus the charge and van der Waals terms. The
 * inner FFProviderTools class reads the outer state and the current molecule, so the tables can
 * classify bonds, angles, stretch-bends and torsions from ring membership, atom types and SMILES
 * matches. A bit set of enabled component types filters the full list into the used list.
 */
package beldetia.marvin.modelling.forcefield;

import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.modelling.forcefield.mmff94.AtomTypeProperties;
import beldetia.marvin.modelling.forcefield.mmff94.ExtraAngleHashMap;
import beldetia.marvin.modelling.forcefield.mmff94.ExtraBondHashMap;
import beldetia.marvin.modelling.forcefield.mmff94.ExtraBondParameters;
import beldetia.marvin.modelling.forcefield.mmff94.ExtraStretchBendHashMap;
import beldetia.marvin.modelling.forcefield.mmff94.ExtraTorsionHashMap;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinateSystem;
import beldetia.marvin.modelling.struc.Substructure3DSearch;
import beldetia.struc.Molecule;
import beldetia.util.BondTable;
import beldetia.util.IntVector;

import java.io.IOException;
import java.io.InputStream;
import java.util.BitSet;
import java.util.Collections;
import java.util.Vector;

/**
 * This object contains the FFAtomTypeArray, and BondHashMap.
 * After the actualization of the molecule it provides the consistent atomtypes,
 * bondparameters, angleparameters, charges and van der Waals parameters.
 */
public class FFProvider {

    /**
     * Rebuilt on every setInputMolecule call; getAllComponents may remove coordinates from it that
     * have no parameters.
     */
    private InternalCoordinateSystem ics;
    private FFAtomTypeArray ata;
    private AngleHashMap ahm;
    private BondHashMap bhm;
    private StretchBendHashMap sbhm;
    private TorsionHashMap thm;
    private OutOfPlaneHashMap oophm;
    private VanDerWaals vdw;
    private Charges q;

    public FFProviderTools getFFProviderTools() {
        return ffpt;
    }

    Molecule getInputMolecule() {
        return inputMolecule;
    }

    private Molecule inputMolecule;
    private FFProviderTools ffpt;
    private MoleculeTypeCharge mtc;
    private AtomTypeProperties atp;
    private FFFunctions function;
    private ExtraStretchBendHashMap extrasbhm;
    private ExtraBondHashMap extrabhm;
    private ExtraAngleHashMap extraahm;
    private ExtraTorsionHashMap extrathm;
    /**
     * Holds every term for the current molecule. It is refilled by getAllComponents, and the
     * charge and van der Waals terms are always added last.
     */
    private Vector<MMFFComponent> allComponents = new Vector<MMFFComponent>();
    /**
     * The same list instance is cleared and refilled on each getUsedComponents call, so a caller
     * holding a reference sees it change after enable or disable.
     */
    Vector<MMFFComponent> usedComponents = new Vector<MMFFComponent>();
    /**
     * Bits 0 to 6 each switch one component type on or off, and all seven start set.
     */
    private BitSet enabledEnergyComponent;

    /**
     * Atom types must be assigned first, because every parameter lookup keys on them. Charges are
     * computed before the components are built, and a molecule with any untyped atom is rejected
     * before any component is built.
     */
    public void setInputMolecule(Molecule m) throws MMFF94Exception {
        inputMolecule = m;
        ics = new InternalCoordinateSystem();
        mtc = ata.getMoleculeProp(m);
        if (mtc.allTypeIsValid()) {
            q.getPartialAtomCharges();
            getAllComponents();
        } else {
            throw new MMFF94Exception("Missing atomtype!");
        }
    }

    private int[] getAtomTypes() {
        return mtc.getMolAtomTypes();
    }

    private double[] getFCharges() {
        return mtc.getMolFormalCharges();
    }

    /**
     * Returns the filtered view of allComponents, keyed by each component's getType value against
     * the enabled bits.
     */
    public Vector<MMFFComponent> getUsedComponents() {
        usedComponents.clear();
        //kell feltolteni
        if (enabledEnergyComponent.cardinality() == 7) {
            // Collections.copy needs the destination to be at least as long as the source, so the
            // empty list is padded to the same size before copying.
            usedComponents.setSize(allComponents.size());
            Collections.copy(usedComponents, allComponents);
        } else {
            for (int i = 0; i < allComponents.size(); i++) {
                MMFFComponent ffc = allComponents.get(i);
                // A component is kept only if the bit for its type is set; for example, with bit 3
                // cleared every component whose getType is 3 is dropped.
                if (ffpt.isEnabled(ffc.getType())) {
                    usedComponents.add(ffc);
                }
            }
        }
        return usedComponents;

    }

    /**
     * This method calculates all allComponents that is presented in the object BondHashMap.
     **/
    private Vector<MMFFComponent> getAllComponents() throws MMFF94Exception {

        // The coordinate system is reset for the current molecule with cosine angles on and a
        // linear-angle limit of pi. Types 1, 2, 6 and the stretch-bend terms either get parameters
        // or raise an error, while torsions, out-of-plane terms and any other type quietly drop
        // their coordinate when parameters are missing.
        allComponents.clear();
        // Eliminate colinear internal coordinates
        ics.setCosAngleEnabled(true);
        // The molecule must be set before the coordinates are requested below, since they are
        // generated from it.
        ics.setM(inputMolecule);
        ics.setLinearBondAngleLimit(Math.PI);

        InternalCoordinate ic[] = ics.getInternalCoordinates();
        for (int i = 0; i < ic.length; i++) {
            int[] myAtomIndeces = ic[i].getAtomIndeces();

            switch (ic[i].getType()) {
                case 1: // bond
                    if (bhm.getParams(myAtomIndeces) != null) {
                        allComponents.add(bhm.getParams(myAtomIndeces).getComponent(ic[i]));
                    } else {
                        throw new MMFF94Exception("This bond parameter is not specified! Indeces: " + myAtomIndeces[0] + " " + myAtomIndeces[1]);
                    }
                    break;
                case 2: // angle
                    int atN = ffpt.getAngleType(myAtomIndeces);
                    allComponents.add(ahm.getParams(atN, myAtomIndeces).getComponent(ic[i]));
                    break;
                case 3: // torsion
                    int tIndex = ffpt.getTorsionType(myAtomIndeces);
                    if (thm.getParams(tIndex, myAtomIndeces) != null) {
                        allComponents.add(thm.getParams(tIndex, myAtomIndeces).getComponent(ic[i]));
                    } else {
                        ics.removeInternalCoordinate(ic[i]);
                    }
                    break;
                case 4: // out of plane
                    if (oophm.getParams(myAtomIndeces) != null) {
                        allComponents.add(oophm.getParams(myAtomIndeces).getComponent(ic[i]));
                    } else {
                        // fall back to the parameters given for the central atom type only
                        if (oophm.getParams(0, ffpt.getAtomType(myAtomIndeces[1]), 0, 0) != null) {
                            // The fallback key has zeros at every position except the central
                            // atom's type, for example "0 37 0 0".
                            allComponents.add(
                                    oophm.getParams(0, ffpt.getAtomType(myAtomIndeces[1]), 0, 0).getComponent(ic[i]));

                        } else {
                            ics.removeInternalCoordinate(ic[i]);
                        }
                    }
                    break;
                case 6: // acute angle
                    atN = ffpt.getAngleType(myAtomIndeces);
                    allComponents.add(ahm.getParams(atN, myAtomIndeces).getComponent(ic[i]));
                    break;
                default:
                    ics.removeInternalCoordinate(ic[i]);
                    break;

            }
        }

        /* ----- StretchBend calculation -----*/
        ic = ics.getInternalsForType(2);
        // Loops over the type-2 internals again, because each angle can also carry a stretch-bend
        // term that is looked up in its own table.
        for (int i = 0; i < ic.length; i++) {
            if (sbhm.getParams(ic[i].getAtomIndeces()) != null) {
            } else {
                //Kivetelt dob, nincs meg a hasita. Sajnos ritkan fordul ilyesmi elo
                throw new MMFF94Exception("A stretch bend parameter is not specified!");
            }

            int[] indeces = ic[i].getAtomIndeces(); // a 3 belso indexu atom-ok
            // Connection table rows are indexed by atom, so a row length of 4 means four
            // neighbours. The term is skipped only when all three atoms form a three-membered ring
            // and each is a carbon with four neighbours.
            int[][] tabla = ffpt.getInputMolecule().getCtab();

            // no stretch-bend term for three-membered rings of four-connected carbons
            if (ffpt.getRing(ic[i].getAtomIndeces()).length != 3 ||
                ffpt.getInputMolecule().getAtom(indeces[0]).getAtno() != 6 ||
                ffpt.getInputMolecule().getAtom(indeces[1]).getAtno() != 6 ||
                ffpt.getInputMolecule().getAtom(indeces[2]).getAtno() != 6 ||
                tabla[indeces[0]].length != 4 ||
                tabla[indeces[1]].length != 4 ||
                tabla[indeces[2]].length != 4 ) {
                // The stretch-bend type may reorder the caller's index array, so the parameter
                // lookup on the next line uses that reordered array.
                int sbT = ffpt.getStretchBendType(ic[i].getAtomIndeces());
                allComponents.add(sbhm.getParams(sbT, ic[i].getAtomIndeces()).getComponent(ic[i]));
            }
        }

        // Charges and van der Waals act as whole-molecule components rather than one per internal
        // coordinate.
        allComponents.add(q);
        allComponents.add(vdw);
        return allComponents;
    }

    /**
     * FFProviderTools is created first because every table constructor takes it. All readers share
     * one XMLParser, so the database stream is consumed through that single object. Each extra
     * table is attached as the fallback that its main table consults when a key is absent.
     */
    public FFProvider(InputStream file) throws MMFF94Exception {
        ffpt = new FFProviderTools();
        XMLParser xml = new XMLParser(file);
        ata = new FFAtomTypeArray(xml); //Inicializalas
        ahm = new AngleHashMap(ffpt);
        ahm.xmlImport(xml); //Angle adatbazis
        bhm = new BondHashMap(ffpt);
        bhm.xmlImport(xml); //Bond adatbazis
        sbhm = new StretchBendHashMap(ffpt);
        sbhm.xmlImport(xml); //StretchBend adatbazis
        thm = new TorsionHashMap(ffpt);
        thm.xmlImport(xml);
        oophm = new OutOfPlaneHashMap(ffpt);
        oophm.xmlImport(xml);
        atp = new AtomTypeProperties(xml);
        function = new FFFunctions();

        extrasbhm = new ExtraStretchBendHashMap(ffpt);
        extrasbhm.xmlImport(xml);
        sbhm.setExtraComponentProviderHM(extrasbhm);


        extrabhm = new ExtraBondHashMap(ffpt);
        extrabhm.xmlImport(xml);
        bhm.setExtraComponentProviderHM(extrabhm);

        extraahm = new ExtraAngleHashMap(ffpt);
        extraahm.xmlImport(xml);
        ahm.setExtraComponentProviderHM(extraahm);

        extrathm = new ExtraTorsionHashMap(ffpt);
        thm.setExtraComponentProviderHM(extrathm);

        vdw = new VanDerWaals(ffpt);
        vdw.readParameters(xml);

        q = new Charges(ffpt);
        q.readParameters(xml);
        enabledEnergyComponent = new BitSet();
        // BitSet.set(0, 7) sets bits 0 through 6, which enables all seven component types.
        enabledEnergyComponent.set(0, 7);

    } //konstruktor


    /**
     * This class cannot be used individually.
     */
    public class FFProviderTools {

        /**
         * Only stored and returned through its accessors, to record whether coordinates have
         * changed.
         */
        private boolean crdChanged;
        
        public FFProviderTools() {            
        }

        /**
         * Every change to the enabled bits immediately rebuilds the used list, so no extra refresh
         * call is needed.
         */
        void enableAllEnergyComp() {
            enabledEnergyComponent.set(0, 7);
            getUsedComponents();
        }

        BitSet getEnabledComponent() {
            return enabledEnergyComponent;
        }

        boolean isEnabled(int i) {
            return enabledEnergyComponent.get(i);
        }

        void enable(int i) {
            enabledEnergyComponent.set(i, true);
            getUsedComponents();
        }

        void disable(int i) {

            enabledEnergyComponent.set(i, false);
            getUsedComponents();
        }

        public FFFunctions getFunction() {
            return function;
        }

        /**
         * Parses the SMILES into a query molecule and searches for it in the input molecule while
         * ignoring charge and geometry. A SMILES read error is only printed, after which the
         * search runs on whatever was read.
         */
        boolean isMatch(final String smiles, final int[] atomIndeces) {
            SmilesImport smIm = new SmilesImport();
            Molecule m = new Molecule();
            try {
                smIm.readMol(smiles, m);
            } catch (IOException ex) {
                System.err.println("Cannot read smiles string!");
                ex.printStackTrace();
            }

            Substructure3DSearch ssearch = new Substructure3DSearch();

            ssearch.setIgnoreCharge(true);
            ssearch.setIgnoreQueryProperties(false);
            ssearch.setIgnoreGeometryMatching(true, 0.0);


            ssearch.setMolecules(m, inputMolecule);


            // More query atoms than given indices means only the atoms with map number 1 are
            // pinned to the given indices, and the rest stay free (-1).
            if (atomIndeces.length < m.getAtomCount()) { //Mappeles van benne


                int[] frozenMapping1 = new int[m.getAtomCount()];

                int[] frozenMapping2 = new int[m.getAtomCount()];
                int k = 0;
                // With two mapped atoms, the first mapping pins them to atomIndeces[0] and [1],
                // and the second pins them in reverse order, so the bond matches in either
                // direction.
                for (int i = 0; i < frozenMapping1.length; i++) {
                    if (m.getAtom(i).getAtomMap() == 1) {
                        frozenMapping1[i] = atomIndeces[k];
                        frozenMapping2[i] = atomIndeces[1-k];
                        k++;
                    } else {
                        frozenMapping1[i] = -1;
                        frozenMapping2[i] = -1;
                    }
                }

                ssearch.setFrozenMatch(frozenMapping1);
                boolean isT = ssearch.findFirst();
                ssearch.setFrozenMatch(frozenMapping2);
                boolean isT2 = ssearch.findFirst();
                return isT || isT2 ? true : false;
            }
            //A molekulara keri az illeszkedest.
            ssearch.restrictMatching(atomIndeces);
            // Without mapping, the match is restricted to exactly the given atoms.
            return ssearch.findFirst();
        }

        /**
         * Grows the set outward from the seed atoms through connection-table neighbours until it
         * holds at least mypN atoms, and prints the count on each round. Returns the atom indices
         * in ascending order.
         */
        public int[] getTargetAtoms(final int[] atomIndeces, final int mypN) {
            int[][] tabla = inputMolecule.getCtab();
            BitSet matchSet = new BitSet(inputMolecule.getAtomCount());
            BitSet currentSet = new BitSet(inputMolecule.getAtomCount());
            BitSet nextBonds = new BitSet(inputMolecule.getAtomCount());

            for (int i = 0; i < atomIndeces.length; i++) {
                matchSet.set(atomIndeces[i], true);
                currentSet.set(atomIndeces[i], true);
            }
            while (matchSet.cardinality() < mypN) {
                System.out.println(matchSet.cardinality());
                for (int i = currentSet.nextSetBit(0); i >= 0; i = currentSet.nextSetBit(i + 1)) {

                    for (int j = 0; j < tabla[i].length; j++) {
                        nextBonds.set(tabla[i][j], true);
                    }
                    matchSet.or(nextBonds);

                    currentSet.clear();
                    currentSet = (BitSet)nextBonds.clone();
                    nextBonds.clear();
                }

            }
            // Walks the set bits in order, so the result array is sorted; for example, bits {2, 5,
            // 9} give [2, 5, 9].
            int[] result = new int[matchSet.cardinality()];
            int k = matchSet.nextSetBit(0);
            for (int i = 0; i < result.length; i++) {
                result[i] = k;
                k = matchSet.nextSetBit(k + 1);
            }
            return result;
        }

        /**
         * Detects small rings through the given chain of atoms. Three atoms give a 3-ring or
         * 4-ring, and four atoms give a 4-ring or 5-ring. Returns the chain plus any closing atom,
         * or an empty array when no such ring exists, so callers can compare the length with 3, 4
         * or 5.
         */
        public int[] getRing(final int[] atomIndeces) {

            IntVector kulso = new IntVector(atomIndeces);
            int[][] tabla = ffpt.getInputMolecule().getCtab();
            // Takes the neighbours of the first atom, excluding the second atom, because the
            // second atom is already next in the chain.
            IntVector elso = new IntVector(tabla[atomIndeces[0]]);
            elso.removeElement(atomIndeces[1]);

            // For a three-atom chain a-b-c, c being a neighbour of a closes a 3-ring. Otherwise a
            // shared neighbour d of a and c gives the 4-ring a, b, c, d.
            switch (atomIndeces.length) {
                case 3:
                    if (elso.contains(atomIndeces[2])) {
                        return kulso.toArray();
                    }
                    for (int j = 0; j < tabla[atomIndeces[2]].length; j++) {
                        if (elso.contains(tabla[atomIndeces[2]][j])) {
                            kulso.add(tabla[atomIndeces[2]][j]);
                            return kulso.toArray();
                        }
                    }
                    break;
                case 4:
                    if (elso.contains(atomIndeces[3])) {
                        return kulso.toArray();
                    }
                    // For a four-atom chain, the closing atom must also not already be in the
                    // chain, so that a 5-ring is reported rather than an existing chain atom.
                    for (int j = 0; j < tabla[atomIndeces[3]].length; j++) {
                        if (elso.contains(tabla[atomIndeces[3]][j])) {
                            if (!kulso.contains(tabla[atomIndeces[3]][j])) {
                                kulso.add(tabla[atomIndeces[3]][j]);
                                return kulso.toArray();
                            }
                        }
                    }
                    break;
            }
            // Any other chain length, or no closing atom, ends here with an empty result.
            kulso.clear();
            return kulso.toArray(); //szomszedos elemet nem talalt


        }

        /**
         * Bonds found only in the extra table count as type 0. When a key holds several providers,
         * an entry with an empty SMILES gives the default, and each provider whose SMILES matches
         * overrides it, so the last match wins; with no default and no match the result is 0.
         */
        public int getBondType(final int[] atomIndeces) {
            if (bhm.getParams(atomIndeces) instanceof ExtraBondParameters) {
                return 0;
            }
            BondParameters bParams = (BondParameters)bhm.getParams(atomIndeces);

            if (!bParams.isMultipleFFComponentProvider()) {
                return bParams.getBt();
            }
            int result = 0;
            for (int i = 0; i < bParams.size(); i++) {
                String smiles = ((BondParameters)bParams.getFFComponentProvider(i)).getSmiles();
                if ("".equals(smiles)) {
                    result = ((BondParameters)bParams.getFFComponentProvider(i)).getBt();
                    continue;
                }

                if (ffpt.isMatch(smiles, atomIndeces)) {
                    result = ((BondParameters)bParams.getFFComponentProvider(i)).getBt();
                }
            }
            return result;

        }

        /**
         * Combines the two bond types with ring size. Outside 3- and 4-rings the angle type is
         * their sum (0 to 2). Inside them, a sum of 0, 1 or 2 maps to ringSize, 2*ringSize-1 or
         * 2*ringSize; for example, a 4-ring angle with one type-1 bond gives 7.
         */
        public int getAngleType(final int[] atomIndeces) {
            int type = 0;
            int[] ab = new int[] { atomIndeces[0], atomIndeces[1] };
            int[] bc = new int[] { atomIndeces[1], atomIndeces[2] };
            int bt_ab = getBondType(ab);
            int bt_bc = getBondType(bc);

            int ringSize = getRing(atomIndeces).length;
            if (ringSize == 3 || ringSize == 4) {
                switch (bt_ab + bt_bc) {
                    case 0:
                        type = ringSize;
                        break;
                    case 1:
                        type = 2 * ringSize - 1;
                        break;
                    case 2:
                        type = 2 * ringSize;
                        break;
                }

            } else {
                type = bt_ab + bt_bc;
            }

            return type;

        }

        /**
         * Reorders the caller's array in place so that the lower atom type comes first. When the
         * two end types are equal and the bonds are 0 then 1, the array is flipped again so the
         * type-1 bond comes first. Each angle type and bond pattern maps to one stretch-bend type.
         * For example, angle type 5 with bonds 1 and 0 gives 6, and any combination not listed
         * returns -1.
         */
        public int getStretchBendType(final int[] atomIndeces) {

            if (getAtomType(atomIndeces[0]) > getAtomType(atomIndeces[2])) {
                int k = atomIndeces[0];
                atomIndeces[0] = atomIndeces[2];
                atomIndeces[2] = k;
            }

            int bt_ab, bt_bc, bT;
            int[] ab = new int[] { atomIndeces[0], atomIndeces[1] };
            int[] bc = new int[] { atomIndeces[1], atomIndeces[2] };
            bt_ab = getBondType(ab);
            bt_bc = getBondType(bc);
            int aT = getAngleType(atomIndeces);

            if (getAtomType(atomIndeces[0]) == getAtomType(atomIndeces[2]) && bt_ab == 0 && bt_bc == 1) {
                bT = atomIndeces[0];
                atomIndeces[0] = atomIndeces[2];
                atomIndeces[2] = bT;
                bT = bt_ab;
                bt_ab = bt_bc;
                bt_bc = bT;
            }
            switch (aT) {
                case 0:
                    if (bt_ab == 0 && bt_bc == 0) {
                        return 0;
                    }
                    break;
                case 1:
                    if (bt_ab == 1 && bt_bc == 0) {
                        return 1;
                    } else if (bt_ab == 0 && bt_bc == 1) {
                        return 2;
                    }
                    break;
                case 2:
                    if (bt_ab == 1 && bt_bc == 1) {
                        return 3;
                    }
                    break;
                case 3:
                    if (bt_ab == 0 && bt_bc == 0) {
                        return 5;
                    }
                    break;

                case 4:
                    if (bt_ab == 0 && bt_bc == 0) {
                        return 4;
                    }
                    break;
                case 5:
                    if (bt_ab == 1 && bt_bc == 0) {
                        return 6;
                    } else if (bt_ab == 0 && bt_bc == 1) {
                        return 7;
                    }
                    break;
                case 6:
                    if (bt_ab == 1 && bt_bc == 1) {
                        return 8;
                    }
                    break;
                case 7:
                    if (bt_ab == 1 && bt_bc == 0) {
                        return 9;
                    } else if (bt_ab == 0 && bt_bc == 1) {
                        return 10;
                    }
                    break;
                case 8:
                    if (bt_ab == 1 && bt_bc == 1) {
                        return 11;
                    }
                    break;
            } // switch vege

            return -1;
        }

        public int getTorsionType(final int[] atomIndeces) {
            int[] ab = new int[] { atomIndeces[0], atomIndeces[1] };
            int[] bc = new int[] { atomIndeces[1], atomIndeces[2] };
            int[] cd = new int[] { atomIndeces[2], atomIndeces[3] };
            int bt_ab = getBondType(ab);
            int bt_bc = getBondType(bc);
            int bt_cd = getBondType(cd);

            BondTable bondTable = getInputMolecule().getBondTable();
            int[] myRing = getRing(atomIndeces);
            boolean ring5Flag = false;
            // The last ring entry is skipped; the flag is set if any other ring atom has atom type
            // 1.
            for (int i = 0; i < myRing.length-1; i++) {
                if (ffpt.getAtomType(myRing[i]) == 1 ) {
                    ring5Flag = true;
                }
            }
            int aT = 0;

            // Checks run in sequence and later checks overwrite aT. A central bond of type 1 gives
            // 1. A type-0 central bond with a type-1 outer bond gives 2, but drops back to 0 when
            // the molecule's bond between the centre atoms is not of bond type 1.
            if (bt_bc == 1) {
                aT = 1;
            }
            if (bt_bc == 0 && (bt_ab == 1 || bt_cd == 1)) {
                aT = 2;
                int curBond = getInputMolecule()
                        .getBond(bondTable.getBondIndex(atomIndeces[1], atomIndeces[2]))
                        .getType();
                if (curBond != 1) {
                    aT = 0;
                }

            }

            // A 4-ring torsion is type 4, except when all four atoms have atom type 22.
            if (myRing.length == 4) {
                aT = 4;
                if (ffpt.getAtomType(atomIndeces[0]) == 22 && ffpt.getAtomType(atomIndeces[1]) == 22 && ffpt.getAtomType(atomIndeces[2]) == 22 && ffpt.getAtomType(atomIndeces[3]) == 22) {
                    aT = 0;
                }
            }
            // Applies only to 5-rings flagged above. The torsion starts at 5, becomes 2 for a
            // type-0 central bond with a type-1 outer bond, goes back to 5 if the central molecule
            // bond is not of type 1, and becomes 1 last whenever the central bond type is 1.
            if (myRing.length == 5 && ring5Flag ) {
                aT = 5;
                if (bt_bc == 0 && (bt_ab == 1 || bt_cd == 1)) {
                    aT = 2;
                }
                int curBond = getInputMolecule()
                        .getBond(bondTable.getBondIndex(atomIndeces[1], atomIndeces[2]))
                        .getType();
                if (curBond != 1) {
                    aT = 5;
                }
                if (bt_bc == 1) {
                    aT = 1;
                }
            }


            return aT;

        }

        public BondHashMap getBondHashMap() {
            return bhm;
        }

        public AngleHashMap getAngleHashMap() {
            return ahm;
        }

        public AtomTypeProperties getAtomTypeProp() {
            return atp;
        }

        /**
         * Indexes the type array of the current molecule, so setInputMolecule must have run first.
         */
        public int getAtomType(final int atomIndex) {
            return getAtomTypes()[atomIndex];
        }

        public double getFCharge(final int atomIndex) {
            return getFCharges()[atomIndex];
        }

        public Molecule getInputMolecule() {

            return inputMolecule;
        }

        public InternalCoordinateSystem getInternalCoordinateSystem() {
            return ics;
        }

        /**
         * Returns the atom type label for the given atom index in the current molecule.
         **/

        public String getAtomTypeLabel(int atomIndex) {
            return (atp.getLabel(getAtomType(atomIndex)));
        }

        public double[] getPartAtomCharges() {
            return q.getPartialAtomCharges();
        }

        public double getElectr_E(final int atom1, final int atom2) {
            return q.getE(atom1, atom2);
        }

        public double getElectr_dE(final int atom1, final int atom2) {
            return q.getdE(atom1, atom2);
        }

        public double getVDW_E(final int atom1, final int atom2) {
            return vdw.getE(atom1, atom2);
        }

        public double getVDW_dE(final int atom1, final int atom2) {
            return vdw.getdE(atom1, atom2);
        }

        /**
         * An extra-table entry and a single provider both give their stored R0 directly. A key
         * with several providers asks for the optimal values of this atom pair and uses the first.
         */
        public double getEqBondLength(final int atomA, final int atomB) {

            int[] ab = new int[] { atomA, atomB };

            FFComponentProvider params = bhm.getParams(ab);

            if (params instanceof ExtraBondParameters) {
                return ((ExtraBondParameters)params).getR0();
            }

            BondParameters bParams = (BondParameters)bhm.getParams(ab);

            if (!bParams.isMultipleFFComponentProvider()) {
                return bParams.getR0();
            }
            return bParams.getOptimalValues(ab)[0];


        }

        boolean isCrdChanged() {
            return crdChanged;
        }

        void setCrdChanged(boolean chg) {
            crdChanged = chg;
        }

    }

}
