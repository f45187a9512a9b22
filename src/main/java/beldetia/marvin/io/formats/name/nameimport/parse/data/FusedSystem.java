/*
 * Builds one fused ring molecule from a left and a right ring structure joined at the positions
 * given by a list of FusedLocants. The constructor rejects nested fusion and prepares both sides.
 * getMol first pulls the left side's extra hydrogens and non-hetero substituents onto this object
 * and sets the default hydrogens aside. It then builds each side's molecule, makes the first
 * fusion from the first locant and joins one further atom pair for each remaining locant, and
 * renumbers the result into atomMap. buildMolecule then puts the default hydrogens back and may
 * add stereo data to the left molecule, so the fields below carry state from one step to the next.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameexport.NamingCentral;
import beldetia.marvin.io.formats.name.nameimport.NameImportException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AtomLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AzaLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.FusedLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Hydro;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;

public class FusedSystem extends Structure {
    Structure leftStructure;
    Structure rightStructure;
    LocantList numbering;
    /**
     * Filled by getFusedAtoms(int): indexes 0 and 1 hold the locant's first and second left
     * values, and 2 and 3 hold the two right locants picked by its letter; createFusedSystem and
     * fuseAtoms read it.
     */
    int[] fusedAtoms;
    Molecule leftMolecule;
    Molecule rightMolecule;
    /**
     * Holds this system's locants when there were more than one, so getSubstructureSubstituents
     * can hand them out one per moved substituent.
     */
    LocantList tmpLocants;
    /**
     * Default hydrogens taken off each side by storeDefaultHydrogens and handed back by
     * restoreDefaultHydrogens after the molecule is built.
     */
    ArrayList<Hydro> leftHydro;
    ArrayList<Hydro> rightHydro;
    /**
     * Lazily built copy on which getMol runs, so hasLocant can test locants before this object's
     * molecule exists without moving this object's own hydrogens and substituents.
     */
    private FusedSystem cloneMolForLocantCheck = null;

    public FusedSystem(Structure left, Structure right, LocantList numbering) {
        super();
        leftStructure = left;
        rightStructure = right;
        this.numbering = numbering;
        leftStructure.setParent(this);
        rightStructure.setParent(this);
        // Must follow the assignments above, because it reads both sides and may move the left
        // side's locant and valence data onto this system.
        checkStructures();
    }

    public boolean checkSyntax(ArrayList<Token> firstToken) {
        return true;
    }


    public Structure cloneStructure() {
        Structure leftClone = leftStructure.cloneStructure();
        Structure rightClone = rightStructure.cloneStructure();
        LocantList numbClone = cloneList(numbering);


        FusedSystem cloneStruct = new FusedSystem(leftClone, rightClone, numbClone);
        cloneProperties(cloneStruct);

        return cloneStruct;
    }

    private LocantList cloneList(LocantList numbers) {
        LocantList clone = new LocantList();
        Locant l;
        FusedLocant cln;

        for (int i = 0; i < numbers.size(); i++) {
            l = numbers.getLocant(i);
            // Every entry must be a FusedLocant; any other Locant type fails the cast.
            cln = new FusedLocant(((FusedLocant) l).getFirst(), ((FusedLocant) l).getSecond(), ((FusedLocant) l).getValue());
            clone.addLocant(cln);
        }
        return clone;
    }

    protected Molecule getMol() {

        // Side hydrogens and substituents move to this system, and default hydrogens are set
        // aside, before either side molecule is built below.
        getSubstructureHydrogens(leftStructure);
        getSubstructureSubstituents(leftStructure);
        storeDefaultHydrogens();

        // Side molecules are cached in fields, so a repeated call reuses them.
        if (leftMolecule == null) {
            leftMolecule = leftStructure.buildMolecule();
        }
        if (rightMolecule == null) {
            rightMolecule = rightStructure.buildMolecule();
        }

        // The first locant creates the combined molecule; each further locant adds one more joined
        // atom pair to it.
        getFusedAtoms(0);
        Molecule newMole = createFusedSystem();
        for (int i = 1; i < numbering.size(); i++) {
            getFusedAtoms(i);
            fuseAtoms(newMole);
        }
        setAtomMap(NamingCentral.getNumbering(newMole, true));
        return newMole;
    }

    @Override
    protected Molecule buildMolecule() {
        if (molecule == null) {
            molecule = super.buildMolecule();
            restoreDefaultHydrogens(molecule);
            if (stereoDataNeedToAdd(leftStructure)) {
                addDefaultStereoData(leftMolecule);
            }
        }
        return molecule;
    }

    @Override
    protected Structure getStructure(int i) {
        return this;
    }


    protected String printValue() {
        String left = leftStructure.printValue();
        String right = rightStructure.printValue();
        return left + " " + numbering + " " + right;
    }

    protected String toSmiles() {
        return getMolecule().toFormat("smiles");
    }

    @Override
    public LocantList getLocantInParent() {
        // With two or more locants, the list moves to tmpLocants and an empty list takes its
        // place, so the inherited getter sees none and getSubstructureSubstituents can deal them
        // out one by one.
        if (locantInParent != null && locantInParent.size() > 1) {
            tmpLocants = locantInParent;
            locantInParent = new LocantList();
        }
        return super.getLocantInParent();
    }

    private int[] getFusedAtoms(char fused, Structure structure) {
        // The letter picks a bond by position in the sorted locants: 'b' gives 1, so on a ring
        // numbered 1 to 6 the pair is {2, 3}; 'f' gives 5, the last position, so the next index
        // wraps to 0 and the pair is {6, 1}.
        int posInList = fused - 97; //0 = a, 1 = b, 2 = ...
        IntVector intNumbering = getRelevantLocants(structure);
        int nextValue;
        if (posInList < intNumbering.size() - 1) {
            nextValue = posInList + 1;
        } else {
            nextValue = 0;
        }
        return new int[]{intNumbering.get(posInList), intNumbering.get(nextValue)};
    }

    private IntVector getRelevantLocants(Structure structure) {

        if (structure instanceof FusedSystem) {
            return getRelevantLocantsOfFusedSystem((FusedSystem) structure);
        }

        ArrayList keyList = new ArrayList();
        if (structure.atomMap.isEmpty()) {
            structure.buildAtomMap();
        }
        keyList.addAll(structure.atomMap.keySet());
        IntVector intNumbering = new IntVector();
        for (int i = 0; i < keyList.size(); i++) {
            int loc = (Integer) keyList.get(i);
            // Keeps locants below 100 and keys ending in 01, scaling the small ones by 100 so they
            // sort in place: keys 1 to 4 and 301 become 100, 200, 300, 301, 400, and the loop
            // below divides back to 1, 2, 3, 301, 4.
            if (loc < 100 || loc % 100 == 1) {
                if (loc < 100) {
                    loc = loc * 100;
                }
                intNumbering.add(loc);
            }
        }
        intNumbering.sort();
        for (int i = 0; i < intNumbering.size(); i++) {
            if (intNumbering.get(i) % 100 == 0) {
                int tmp = intNumbering.get(i) / 100;
                intNumbering.remove(i);
                intNumbering.add(i, tmp);
            }
        }
        return intNumbering;
    }


    private IntVector getRelevantLocantsOfFusedSystem(FusedSystem fused) {
        Structure left = fused.leftStructure;
        ///Current structure relevant locants
        IntVector leftKeys = getRelevantLocants(left);
        IntVector intNumbering = new IntVector();
        for (int i = 0; i < leftKeys.size(); i++) {
            // Each left locant becomes an atom of the left molecule, which is found in the fused
            // molecule and replaced by the fused system's own mapped number for it.
            MolAtom at = left.getMolecule().getAtom(left.getAtomIndex(leftKeys.get(i)));
            intNumbering.add(fused.getMappedIndex(fused.getMolecule().indexOf(at)));
        }

        return intNumbering;
    }

    private Molecule createFusedSystem() {
        Molecule M = new Molecule();
        M.fuse(leftMolecule);
        M.fuse(rightMolecule);
        M.aromatize();
        // Left atom 0 pairs with right atom 2, and left atom 1 pairs with right atom 3.
        MolAtom ia1 = leftMolecule.getAtom(leftStructure.getAtomIndex(fusedAtoms[0]));
        MolAtom ia3 = rightMolecule.getAtom(rightStructure.getAtomIndex(fusedAtoms[2]));
        MolAtom ia5 = leftMolecule.getAtom(leftStructure.getAtomIndex(fusedAtoms[1]));
        MolAtom ia7 = rightMolecule.getAtom(rightStructure.getAtomIndex(fusedAtoms[3]));

        // The right pair must share a bond; that bond is removed before the two spiro connections
        // join each left atom to its right partner, and a non-adjacent pair ends the import with
        // NameImportException.
        if (ia3.isBoundTo(ia7)) {
            M.removeBond(ia3.getBondTo(ia7));
        } else {
            throw new NameImportException("Invalid fused numbering: " + this.numbering);
        }
        RingUtil.createSpiroConnection(M, ia1, ia3);
        RingUtil.createSpiroConnection(M, ia5, ia7);
        return M;
    }

    private void fuseAtoms(Molecule mCurrent) {
        // Later locants join only the second left atom to the second right atom.
        MolAtom l4 = leftMolecule.getAtom(leftStructure.getAtomIndex(fusedAtoms[1]));
        MolAtom r4 = rightMolecule.getAtom(rightStructure.getAtomIndex(fusedAtoms[3]));
        RingUtil.createSpiroConnection(mCurrent, l4, r4);
    }

    private void getFusedAtoms(int k) {
        FusedLocant loc = (FusedLocant) numbering.getLocant(k);
        fusedAtoms = new int[4];
        fusedAtoms[0] = Integer.valueOf(loc.getFirst());
        fusedAtoms[1] = Integer.valueOf(loc.getSecond());

        // Left atoms come straight from the locant's first and second values, while the right pair
        // comes from its letter.
        int[] right = getFusedAtoms((char) loc.getValue(), rightStructure);

        fusedAtoms[2] = right[0];
        fusedAtoms[3] = right[1];
    }

    private void setAtomMap(int[] numbers) {
        // A null numbering sets atomMap to null rather than leaving an empty map.
        if (numbers == null) {
            atomMap = null;
            return;
        }
        atomMap.clear();
        for (int i = 0; i < numbers.length; i++) {
            // The array is overwritten in place with the converted locants, and the map goes from
            // locant to atom index i.
            numbers[i] = getLocant(numbers[i]);
            atomMap.put(new Integer(numbers[i]), new Integer(i));
        }
    }

    private int getLocant(int inLoc) {
        int l = inLoc;
        // Values up to 100 pass unchanged. Larger ones add their hundreds digit to the value
        // divided by 10000, after first dividing that by 100 when the digit is 0; for example,
        // 20300 gives second 3 and l 2, so 5.
        if (inLoc > 100) {
            int second = (inLoc / 100) % 10;
            l = (inLoc / 10000);
            if (second == 0) {
                l = l / 100;
            }
            l += second;
        }
        return l;
    }

    private void checkStructures() {
        // Only one fusion is accepted, so neither side may itself be a FusedSystem.
        if (leftStructure instanceof FusedSystem || rightStructure instanceof FusedSystem) {
            throw new NameImportException("More than one fusion in a name is not supported.");
        }
        if (leftStructure instanceof VonBaeyerSystem) {
            toAromatic((VonBaeyerSystem) leftStructure);
        } else if (leftStructure instanceof SimpleStructure) {
            prepareChromene((SimpleStructure) leftStructure);
        }
        if (rightStructure instanceof VonBaeyerSystem) {
            toAromatic((VonBaeyerSystem) rightStructure);
        } else if (rightStructure instanceof SimpleStructure) {
            prepareChromene((SimpleStructure) rightStructure);
        }
        // When the left side has locants and this system has none, a single left locant moves up
        // to this system, and the left side's non-standard valence locants move up in every such
        // case.
        if (leftStructure.getLocantInParent() != null && getLocantInParent() == null) {
            if (leftStructure.getLocantInParent().size() == 1) {
                this.locantInParent = leftStructure.locantInParent;
                leftStructure.locantInParent = new LocantList();
            }
            nonStdValence.tryAddLocant(leftStructure.nonStdValence);
            leftStructure.nonStdValence = new LocantList();
        }
    }


    private void getSubstructureHydrogens(Structure p) {
        int hydroCount = p.hydroCount();
        int s = p.defaultHydro == null ? 0 : p.defaultHydro.size();
        // Moves each hydrogen beyond the default count, always taking the front entry: with 3
        // hydrogens and 1 default, two entries leave p from index 0.
        for (int i = s; i < hydroCount; i++) {
            addHydro(p.getHydro(0));
            p.removeHydro(0);
        }
    }

    private void getSubstructureSubstituents(Structure p) {
        int n = 0;
        Structure temp;
        for (int i = 0; i < p.substituentCount(); i++) {
            temp = p.getSubstituent(i);
            // Hetero substituents stay on the side. Others move to this system, and i steps back
            // after each removal so that no entry is skipped.
            if (!Util.isHetero(temp)) {
                addSubstituent(temp);
                temp.parent = this;
                p.removeSubstituent(i);
                if (temp.getLocantInParent() == null) {
                    // A moved substituent without a locant takes the next tmpLocants entry; once
                    // tmpLocants has supplied one, n is 1 and the fallback to this system's first
                    // locant is no longer used.
                    if (tmpLocants != null && tmpLocants.size() > 0) {
                        temp.setLocantInParent(tmpLocants.getLocant(0));
                        tmpLocants.removeLocant(0);
                        n = 1;
                    } else if (this.getLocantInParent() != null && n == 0) {
                        temp.setLocantInParent(this.getLocantInParent().getLocant(0));
                        this.removeLocant(0);
                    }

                    // Under an Amine parent, a substituent whose locant is an AzaLocant moves up
                    // again to that parent.
                    if (getParent() instanceof Amine && temp.getLocantInParent() != null && temp.getLocantInParent().getLocant(0) instanceof AzaLocant) {
                        getParent().addSubstituent(temp);
                        temp.parent = getParent();
                        removeSubstituent(temp);
                    }
                }
                i--;
            }
        }
    }

    /**
     * Marks a von Baeyer system with a single numbering locant as aromatic.
     */
    private void toAromatic(VonBaeyerSystem voLeft) {
        if (voLeft.getNumbering().size() == 1) {
            voLeft.setAromatic(true);
        }
    }

    private void prepareChromene(SimpleStructure mixed) {

        // Chromene sides get a default hydrogen at locant 1, and the list is created when it is
        // absent.
        if (mixed.getName().startsWith("chromen")) {
            if (mixed.defaultHydro == null) {
                mixed.defaultHydro = new ArrayList<Hydro>();
            }
            mixed.defaultHydro.add(new Hydro(1));
            mixed.parent = this;
        }

    }

    private void storeDefaultHydrogens() {
        // With explicit hydrogens on this system, the side defaults stay, except that an inden- or
        // pyrazol- left side loses them. leftHydro and rightHydro are not set on this path.
        if (hydroList != null && hydroList.size() > 0) {
            if (needToDeleteHydrogens(leftStructure)) {
                leftStructure.defaultHydro = null;
            }
            return;
        }
        // Otherwise both default lists are set aside and cleared on the sides until
        // restoreDefaultHydrogens runs.
        leftHydro = leftStructure.defaultHydro;
        rightHydro = rightStructure.defaultHydro;
        leftStructure.defaultHydro = null;
        rightStructure.defaultHydro = null;
    }

    private boolean needToDeleteHydrogens(Structure p) {
        if (p instanceof SimpleStructure) {
            if (((SimpleStructure) p).getName().startsWith("inden")
                    ||
                    ((SimpleStructure) p).getName().startsWith("pyrazol")) {
                return true;
            }
        }
        return false;
    }

    private void restoreDefaultHydrogens(Molecule theM) {
        restoreDefaultHydrogens(leftStructure, leftHydro, theM);
        restoreDefaultHydrogens(rightStructure, rightHydro, theM);
    }

    private void restoreDefaultHydrogens(Structure p, ArrayList<Hydro> hydro, Molecule WholeMolecule) {

        // dearomatize runs first on the side molecule. If it returns true, or if nothing was
        // stored, the method stops; otherwise the atoms at the stored locants go to
        // removeFalseAromaticBonds.
        if (p.getMolecule().dearomatize() || hydro == null) {
            return;
        }
        ArrayList<MolAtom> needHydro = new ArrayList<MolAtom>();
        Molecule m = p.getMolecule();
        for (int i = 0; i < hydro.size(); i++) {
            SimpleLocant l = hydro.get(i).getLocant();
            needHydro.add(m.getAtom(p.getAtomIndex(l.getValue(), l.getParent())));
        }
        p.removeFalseAromaticBonds(needHydro);
    }

    ///Tells whether default stereo data should be added to an aromatic von Baeyer structure
    private boolean stereoDataNeedToAdd(Structure p) {
        if (!(p instanceof VonBaeyerSystem)) {
            return false;
        }
        if (!((VonBaeyerSystem) p).aromatic) {
            return false;
        }
        // With 10 atoms, (10 - 2) % 4 is 0 and no data is added; with 12 atoms the result is 2 and
        // data is added. A null molecule counts as 0 atoms, giving -2, which also adds data.
        return ((p.molecule == null ? 0 : p.molecule.getAtomCount()) - 2) % 4 != 0;
    }

    private void addDefaultStereoData(Molecule addTo) {
        for (int i = 0; i < addTo.getBondCount(); i++) {
            MolBond b = addTo.getBond(i);
            // Only double bonds (type 2) whose calcStereo2 result is 128 are changed.
            if (b.getType() != 2 || b.calcStereo2() != 128) {
                continue;
            }
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            // Each end's reference atom is its neighbour through bond index 0 or 1, whichever is
            // not b, so each end atom needs at least two bonds.
            int index1 = a1.getBond(0) == b ? 1 : 0;
            int index2 = a2.getBond(0) == b ? 1 : 0;
            b.setStereo2Flags(a1.getBond(index1).getOtherAtom(a1), a2.getBond(index2).getOtherAtom(a2), 128);
        }
    }

    public boolean hasLocant(Locant locantToCheck) {
        if (locantToCheck instanceof AtomLocant) {
            return hasAtom(((AtomLocant) locantToCheck).getAtomSymbol(), true);
        } else {
            // Once the molecule exists, atomMap answers directly. Before that, a clone is built
            // once and cached, and its getMol rearranges only the clone's substructures.
            if (molecule != null) {
                return atomMap.containsKey(Util.locantToInt(locantToCheck));
            }
            if (cloneMolForLocantCheck == null) {
                cloneMolForLocantCheck = (FusedSystem) this.cloneStructure();
                cloneMolForLocantCheck.getMol();
            }
            return cloneMolForLocantCheck.atomMap.containsKey(Util.locantToInt(locantToCheck));
        }
    }

    public boolean hasAtom(String atomSymbol) {
        return leftStructure.hasAtom(atomSymbol) || rightStructure.hasAtom(atomSymbol) || getHeteroAtomCountOf(atomSymbol) > 0;
    }

    @Override
    protected boolean canSetHydrogenCount(Molecule m, IntVector idx, int count) {
        return true;
    }

    public boolean hasSubSystem(Structure st) {
        if (st == null) {
            return false;
        }
        return st.equals(leftStructure) || st.equals(rightStructure);
    }

}
