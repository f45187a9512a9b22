/*
 * Assigns position numbers (locants) to the suffixes and substituent ligands of one Structure when
 * a parsed name leaves them out. Suffix work enters through calcLocantForSuffixes and ligand work
 * through calcLocantsForLigands. Each sets up the skeleton atom count and a per-atom usage array,
 * then lists candidate atoms with processFreePlacesWithMultiplicity and takes places from that
 * list, reserving each pick so later picks see it as used. The usage array and the candidate list
 * are rebuilt for each call and dropped at its end. createdLocants persists across calls and
 * steers later single chain suffixes toward a free chain end.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.NameImportException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.BondNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;

public class LocantCalculator {
    Structure structure;
    /**
     * Number of atoms in the main skeleton; on a chain, locant 1 and this value are the two ends.
     */
    int basicAtomCount = 0;

    /**
     * Candidate atom numbers for the current pick, with an atom repeated once for each attachment
     * it can still take.
     */
    IntVector possiblePlaces = new IntVector();
    /**
     * Indexed by atom number. 10 or more marks a place as full, a smaller positive value counts
     * attachments already made, and a negative value (from R-group neighbours) makes the place
     * preferred and gives how many picks it offers.
     */
    int[] reservedPlaces;
    /**
     * Total locants made by this calculator so far; it is never reset, so it carries over between
     * calls.
     */
    int createdLocants = 0;
    boolean initialized = false;
    private void init() {
        // The early return applies only when an earlier call set the flag and found zero atoms;
        // otherwise the count is read again from the structure.
        if (initialized && basicAtomCount == 0) {
            return;
        }

        initialized = true;

        // The count comes from the first source present: the built molecule, then the atom map,
        // then the atoms spelled in a SimpleStructure's text.
        if (structure.molecule!= null) {
            basicAtomCount = structure.basicAtomCount;
        }
        else
        if (!structure.atomMap.isEmpty()) {
            basicAtomCount = structure.atomMap.size();
        }
        else
        if (structure instanceof SimpleStructure) {
            basicAtomCount = Util.atomCount(((SimpleStructure) structure).getValue());
        }
        else {
            basicAtomCount = 0;
        }
    }

    protected LocantCalculator(Structure s) {
        this.structure = s;
    }

    private void initReservedPlaces(boolean doRGroup) {
        // Built only while the array is null, so repeat calls within one calculation keep the
        // reservations already made.
        if (reservedPlaces == null) {
            IntVector vec = new IntVector();
            structure.getAtomNumbers(vec);
            vec.sort();
            if (vec.size() > 0) {
                // Sized by the largest atom number so that atom numbers index it directly; numbers
                // 1 to 6 give length 7. With no atom numbers the array stays null.
                reservedPlaces = new int[vec.get(vec.size() - 1) + 1];
            }
            
            if (doRGroup == false) {
                return;
            }

            // R-group neighbours get a negative count, so processFreePlacesWithMultiplicity lists
            // them first.
            addPriorToRGoups();

            if (structure.molecule == null || structure.suffixList.isEmpty()) {
                return;
            }
            
            for (int i = 0; i <  structure.suffixCount(); i++) {
                Suffix s = structure.suffixList.get(i);
                // A suffix without a locant is treated as sitting on atom 1.
                Locant l = !s.hasLocant() ? new SimpleLocant(1, 0) : s.getLocant().getLocant(0);
                boolean terminalAtom = true;
                
                // A suffix counts as non-terminal only when it has a locant, its atom is not
                // terminal and the locant is not 1.
                if (s.hasLocant() && !isTerminalAtom(structure.molecule, structure.getAtomIndex(l.getValue())) &&
                    l.getValue() != 1) {
                    terminalAtom = false;
                }
                                    
                // In a structure with a parent, a suffix whose value starts with "|" takes up its
                // place when the value is longer than "|"; a bare "|" does so only on a terminal
                // atom.
                if (structure.getParent() != null && l != null && l.getValue() < reservedPlaces.length &&
                    s.getValue().startsWith("|") && (s.getValue().length() > 1 || terminalAtom)) {
                    reservedPlaces[l.getValue()]++;
                }
            }
            
            
        }
    }
    
    private boolean isTerminalAtom(Molecule m, int i) {
        // Returns false when the molecule is missing or the index is past its last atom, instead
        // of reading outside the atom list.
        if (m != null && m.getAtomCount() > i) {
            MolAtom a = m.getAtom(i);
            if (a.isTerminalAtom()) {
                return true;
            }
        }
        
        return false;
    }

    private void addPriorToRGoups() {
        if (structure.rgroups.isEmpty()) {
            return;
        }
        
        for (int i = 0; i < structure.rgroups.size(); i++) {
            // Each R-group lowers the count on its first neighbour by one, so two R-groups on the
            // same atom give -2 and two preferred picks. Place 0 and places past the array end are
            // skipped.
            int place = structure.rgroups.get(i).getNeighbour(0);
            if (place > 0 && reservedPlaces.length > place) {
                reservedPlaces[place]--;
            }
        }
    }

    private void initReservedPlaces() {
        initReservedPlaces(false);
    }

    private void ignorePlaces(String name) {
        if (name == null) {
            return;
        }

        // For the "on" suffix on a chain, both ends get a full mark, so it lands on an inner atom:
        // with five atoms, 1 and 5 are blocked and 2 to 4 remain.
        if (name.equals("on") && isChain()) {
            reservedPlaces[1] += 10;
            reservedPlaces[basicAtomCount] += 10;
        }
    }

    private void reserve(int place, int multp) {
        initReservedPlaces();


        if (reservedPlaces != null && reservedPlaces.length > place) {
            // A positive multiplicity adds that many uses; zero or a negative value adds 10, which
            // marks the place as full.
            if (multp > 0) {
                reservedPlaces[place] += multp;
            }
            else {
                reservedPlaces[place] += 10;
            }
        }
    }

    /**
     * Walks the ligand list in runs. A run starts at one ligand and takes in the following ones
     * that are clones of it or, when the first is space separated, other space-separated ones, but
     * never a Bridge.
     */
    protected void calcLocantsForLigands(ArrayList<Structure> ligands) {
        if (ligands.isEmpty()) {
            return;
        }

        init();
        // Unlike the suffix path, reservations here include R-group priorities and the places held
        // by "|" suffixes.
        initReservedPlaces(true);

        int i = 0;
        int postBridge = 0;
        while (i < ligands.size()) {
            ArrayList<Structure> l = new ArrayList<>();
            Structure format = ligands.get(i++);
            l.add(format);

            while (
                i < ligands.size() && !(ligands.get(i) instanceof Bridge) &&
                (
                 ligands.get(i).isCloneOf(format) ||
                 (l.get(0).isSpaceSeparated() && ligands.get(i).isSpaceSeparated())
                )

            ) {
                l.add(ligands.get(i++));
            }

            calcLocantForMultiLigand(l);
            createdLocants += l.size();

            // A Bridge needs one locant for each end. The odd count steps i back, so the last
            // member of its run is calculated again; for a lone bridge that is the bridge itself,
            // and the even count on its second pass moves on.
            if (format instanceof Bridge) {
                if (++postBridge % 2 == 1) {
                    i--;
                }
            }
        }

        // Clearing both makes the next call rebuild its reservations from scratch.
        possiblePlaces.clear();
        reservedPlaces = null;
    }

    protected void calcLocantForSuffixes(Suffix suffix) {
        init();
        initReservedPlaces();
        ignorePlaces(suffix.getName());
        suffix.setLocantCalculated(true);

        int multp = suffix.getRadicalMultiplicity();
        // Only the locants the name did not give are computed: "tri" with one locant already named
        // needs two more.
        int calcSize = suffix.getMultiplicity() - suffix.getLocantCount();
        
        
        
        ArrayList<Locant> locants = new ArrayList<>();
        // The "=" and "#" suffixes take a pair of atom numbers per locant, built as a BondNumber.
        boolean needAmpersandLocant =
            suffix.getValue().equals("=") || suffix.getValue().equals("#");
        
        boolean success = true;

        // A value such as "-h-" or "+h+" turns noHyphen off, which lets noAttach atoms be used and
        // limits candidates to hetero-atom positions.
        boolean noHyphen = 
                 !suffix.getValue().matches("[+|-]h[+|-]");

        // Bond suffixes and suffix types 2 and 7 skip the R-group priorities.
        if (!needAmpersandLocant && 
                suffix.getType() != 2 &&
                suffix.getType() != 7) {
            addPriorToRGoups();
        }
                
        //2-methylpropyl: locant should be 2
        if (!needAmpersandLocant && isChain()) {
            // Chains take locants from both ends rather than only from the front of the candidate
            // list.
            success = calcLocantsForChain(suffix, multp, noHyphen);
        }
        else 
        if (isSingleSuffixAndHasConnectionPoint(suffix)) {
            // A lone suffix on a structure whose connection point is its default site reuses that
            // point's first locant.
            suffix.addLocant(structure.connectionPoint.getLocant().getLocant(0));
        }
        else {
            success = calculateLocants(locants, multp, calcSize, suffix.isSpaceSeparated(), noHyphen, needAmpersandLocant, false, !noHyphen);//false=isbridge
            for (int i = 0; i < locants.size(); i++) {
                suffix.addLocant(locants.get(i));
            }
        }
        
        possiblePlaces.clear();
        reservedPlaces = null;
        // Counted even when calculation fails, so later chain suffixes see that locants were
        // already made. The saturation endings ("an", "ane") carry no atom and make none.
        if (suffix.getValue().length() > 0) {
            createdLocants += calcSize;
        }
    }

    private boolean isSingleSuffixAndHasConnectionPoint(Suffix suffix) {
        return suffix.getType() == -1 &&
            suffix.getMultiplicity() == 1 &&
            structure.hasConnectionPoint() &&
            structure.isConnectionPointDefaultForSuffix;
    }

    /**
     * Fills locants with calculateNumbers entries and reserves each pick. It returns false only
     * when there are more candidates than needed and they differ by graph invariant, meaning that
     * symmetry did not force the choice.
     */
    private boolean calculateLocants(ArrayList<Locant> locants, int multp,
                                     int calculateNumbers, boolean isSpaceSeparated, boolean noHyphen,
                                     boolean isAmpersand, boolean isBridge,
                                     boolean calcHetero) {


        boolean success = true;
        // Space-separated parts attach at the spaceAttach positions, cycling through them:
        // positions [3,5] with three needed give 3, 5, 3, each paired with the parent index.
        if (isSpaceSeparated && !structure.spaceAttach.isEmpty()) {
            int parentPos = structure.calcParentIndex();
            for (int i = 0; i < calculateNumbers; i++) {
                IntVector v = structure.spaceAttach;
                locants.add(
                    new SimpleLocant(v.get(i % v.size()), parentPos)
                );
            }

            return success;
        }

        possiblePlaces = processFreePlacesWithMultiplicity(multp, noHyphen, isAmpersand, calcHetero);
        if (possiblePlaces.isEmpty()) {
            throw new NameImportException("Cannot calculate ligands.");
        }
        else
        if (possiblePlaces.size() == 1) {
            isAmpersand = false;
        }

        // For bonds the list holds two atoms per pair, so four entries make two possible locants.
        int locantSize = isAmpersand ? possiblePlaces.size() / 2 : possiblePlaces.size();
        if (locantSize == calculateNumbers) {
            if (isAmpersand) {//2,4-dimethyl-2,4-pent...
                for (int i = 0; i < calculateNumbers; i++) {
                    int first = possiblePlaces.remove(0);
                    int last = possiblePlaces.remove(0);
                    locants.add(
                        new BondNumber(
                                new SimpleLocant(first, 0),
                                new SimpleLocant(last, 0)
                        )
                    );
                    reserve(first, multp);
                    reserve(last, multp);
                }
            }
            else {
                for (int i = 0; i < calculateNumbers; i++) {
                    int first = possiblePlaces.remove(0);
                    locants.add(new SimpleLocant(first, 0));
                    reserve(first, multp);
                }
            }
        }
        else if (locantSize > calculateNumbers) {
            // A chain with more room than needed uses its ends first: with five atoms and three
            // wanted, the picks are 1, 5 and 2; with one wanted, only 5.
            if (!isAmpersand && !isBridge && calcAsChain(possiblePlaces, calculateNumbers)) {
                if (calculateNumbers > 1) {
                    locants.add(new SimpleLocant(1, 0));
                    reserve(1, multp);
                }

                locants.add(new SimpleLocant(basicAtomCount, 0));
                reserve(basicAtomCount, multp);
                for (int i = 1; i < calculateNumbers - 1; i++) {
                    locants.add(new SimpleLocant((i % basicAtomCount) + 1, 0));
                    reserve((i % basicAtomCount) + 1, multp);
                }

                possiblePlaces.clear();
            }
            else {
                // Otherwise the first candidates are taken. success stays true only when all
                // candidates share one graph invariant, that is, when every choice is equivalent.
                boolean fragmentOnly = true;
                int[] grinv = getGraphInvariantsOfPossibleFreePlaces(possiblePlaces);

                int compare = grinv[0];
                for (int i = 1; i < grinv.length; i++) {
                    if (compare != grinv[i]) {
                        fragmentOnly = false;
                        break;
                    }
                }

                if (isAmpersand) {
                    int first = possiblePlaces.remove(0);
                    int last = possiblePlaces.remove(0);
                    locants.add(new BondNumber(new SimpleLocant(first, 0), new SimpleLocant(last, 0)));
                    reserve(first, multp);
                    reserve(last, multp);
                } else {
                    for (int i = 0; i < calculateNumbers; i++) {
                        int locant = possiblePlaces.remove(0);
                        locants.add(new SimpleLocant(locant, 0));
                        // Bridge ends are marked full, because reserve turns -1 into 10.
                        reserve(locant, isBridge ? -1 : multp);
                    }
                }
                success = fragmentOnly;
            }
        }
        else {
            // With fewer candidates than needed, the candidates are reused in turn: places [2,4]
            // with three wanted give 2, 4, 2.
            int poss = locantSize;
            if (isAmpersand) {
                for (int i = 0; i < calculateNumbers; i++) {
                    int first = possiblePlaces.get(i++ % poss);
                    int last = possiblePlaces.get(i %  poss);

                    locants.add(
                        new BondNumber(
                            new SimpleLocant(first, 0),
                            new SimpleLocant(last, 0)
                        )
                    );

                    reserve(first, multp);
                    reserve(last, multp);
                }
            } else {
                for (int i = 0; i < calculateNumbers; i++) {
                    int locant = possiblePlaces.get(i % poss);
                    locants.add(new SimpleLocant(locant, 0));
                    reserve(locant, multp);
                }
            }
            possiblePlaces.clear();
        }

        return success;
    }

    private void calcLocantForMultiLigand(ArrayList<Structure> ligands) {

        Structure format = ligands.get(0);
        int calculateNumbers = ligands.size();
        // One locant is made for each ligand in the run. The first ligand's radical multiplicity
        // applies to all of them, and hetero-atom positions are used when that ligand is hetero.
        int multp = format.getRadicalMultiplicity();
        ArrayList<Locant> locants = new ArrayList<>();
 
        boolean heteroToConcat = Util.isHetero(format);
        calculateLocants(locants, multp, calculateNumbers, format.isSpaceSeparated(),
                         true, //noHyphen => initiate
                         false,
                         format instanceof Bridge,
                         heteroToConcat
        );

        // Hetero ligands other than a HeteroAtom are matched to oxygen neighbours instead of one
        // to one.
        addLocants(locants, ligands, format instanceof HeteroAtom
                   ||
                   !heteroToConcat);
    }

    private void addLocants(ArrayList<Locant> locants,
                            ArrayList<Structure> ligands,
                            boolean igonoreHetero) {

        // Each oxygen neighbour of a locant's atom hands that locant to the next ligand, so an
        // atom with two oxygens serves two ligands. The loop stops once every ligand has a locant.
        if (!igonoreHetero && structure.molecule != null) {
            int i = 0;
            for (int p = 0; p < locants.size(); p++) {
                if (i >= ligands.size()) {
                    break;
                }

                int aindex = structure.getAtomIndex(
                    locants.get(p).getValue()
                );

                MolAtom ma = structure.molecule.getAtom(aindex);
                for (int n = 0; n < ma.getBondCount(); n++) {
                    MolAtom a = ma.getBond(n).getOtherAtom(ma);
                    if (Util.isOxygen(a)) {
                        if (i < ligands.size()) {
                            Structure f = ligands.get(i++);
                            f.addLocant(locants.get(p));
                            f.setLocantCalculated(true);
                        }
                    }
                }
            }
        }
        else {
            // One to one: ligand p gets locant p.
            for (int p = 0; p < locants.size(); p++) {
                Structure f = ligands.get(p);
                f.addLocant(locants.get(p));
                f.setLocantCalculated(true);
            }
        }
    }

    //local locants
    private IntVector processFreePlacesWithMultiplicity(int multp, boolean noHyphen, boolean isAmpersand, boolean hasStar) {
        // Lists candidate places, one entry for each attachment a place can still take. Preferred
        // R-group places come first, the rest follow in atom order, and calcMultiPlaces expands
        // the counts.
        IntVector poss = new IntVector();
        IntVector multpVec = new IntVector();

        IntVector atoms = new IntVector();
        if (hasStar) {
            structure.getAtomNumbersForHeteroAtom(atoms);
        }
        else {
            structure.getAtomNumbers(atoms, multp);
        }
        
        int index = 0;
        for (int i = 0; i < atoms.size(); i++) {
            int atom = atoms.get(i);
            int count = atom < reservedPlaces.length ? reservedPlaces[atom] : 0;

            // A negative count is a preferred place: it is inserted at the front and offered
            // -count times.
            if (count < 0) {
                poss.add(index, atom);
                multpVec.add(index++, -count);
            }
            else {
                // Free capacity is the implicit hydrogens minus the uses already made, plus one
                // for a bond suffix; without a molecule it is 0.
                int hcount = structure.molecule == null ? 0
                        : structure.ImplicitHCount(0, atom) - count + (isAmpersand ? 1 : 0);
                // A full mark on an atom with no hydrogens left becomes -1, so the atom fails the
                // hcount test in canAttach.
                if (hcount == 0 && count >= 10) {
                    hcount = -1;
                }
                if (hasStar) {
                    // Hetero positions count as one free site each.
                    hcount = 1;
                }
                if (canAttach(atom, multp, noHyphen, false, hcount)) {
                    poss.add(atom);
                    
                    // An atom appears hcount / multp times, at least once: a carbon with three
                    // free hydrogens and multiplicity 1 is listed three times.
                    multpVec.add(
                        multp > 0 && !isAmpersand ? Math.max(hcount / multp, 1) : 1
                    );
                }
            }
        }
        
        if (poss.isEmpty()) {
            // With no candidate, the first atom is used, or 1 when there are no atoms, so callers
            // get at least one entry.
            poss.add(atoms.isEmpty() ? 1 : atoms.get(0));
            multpVec.add(1);
        }

        IntVector posPlaces = calcMultiPlaces(poss, multpVec);
        if (!isAmpersand) {
            return posPlaces;
        }
        
        IntVector res = new IntVector();
        // Pairs up bonded places for bond suffixes. Consecutive numbers form a pair; otherwise a
        // later bonded neighbour is searched. Each partner used is removed so it pairs only once:
        // [2,3,5] yields only the pair 2,3.
        for (int i = 0; i < posPlaces.size() - 1; i++) {
            if (posPlaces.get(i) == posPlaces.get(i + 1) - 1) {//yne/ene
                res.add(posPlaces.get(i));
                res.add(posPlaces.get(i + 1));
                posPlaces.remove(i + 1);
            }
            else {
                int n = getOtherAtomOfBond(posPlaces, i);
                if (n > 0) {
                    res.add(posPlaces.get(i));
                    res.add(posPlaces.get(n));
                    posPlaces.remove(n);
                }
            }
        }
        
        // An empty result becomes [1], which calculateLocants then treats as a single place, not a
        // pair.
        if (res.isEmpty()) {
            res.add(1);
        }        
         
        return res;
    }

    private int getOtherAtomOfBond(IntVector posPlaces, int i) {
        // Returns the list index of the first bonded neighbour of entry i that appears later in
        // the list, or -1. Atom numbers are mapped to molecule indices and back for the lookup.
        if (structure.molecule == null) {
            return -1;
        }

        int n = posPlaces.get(i);
        MolAtom a = structure.molecule.getAtom(structure.getAtomIndex(n));

        for (int j = 0; j < a.getBondCount(); j++) {
            MolAtom b = a.getBond(j).getOtherAtom(a);
            int m = structure.getMappedIndex(structure.getMolecule().indexOf(b));
            if (posPlaces.indexOf(m) > i) {
                return posPlaces.indexOf(m);
            }
        }

        return -1;
    }

    private boolean canAttach(int atom, int multp, boolean noHyphen, boolean alwaysDoIt, int hcount) {
        // noAttach atoms are refused while noHyphen is set. After that, multiplicity decides: 0
        // needs an unused place, a negative value accepts any place, and a positive value needs
        // fewer than 10 uses without a molecule, or at least multp free hydrogens with one.
        if (noHyphen && structure.noAttach.contains(atom) && (!alwaysDoIt || !structure.spaceAttach.contains(atom))) {
            return false;
        }

        if (multp == 0) {
            return reservedPlaces[atom] == 0;
        }
        else if (multp < 0) {
            return true;
        }
        else if (structure.molecule == null) {
            return reservedPlaces[atom] < 10;
        }
        else {
            if  (hcount >= multp) {
                return true;
            }
            else {
                return false;
            }
        }
    }

    private int[] getGraphInvariantsOfPossibleFreePlaces(IntVector indexPossArray) {
        // Without a molecule every entry is 0, so all candidates look equivalent.
        if (structure.molecule == null) {
            return new int[indexPossArray.size()];
        }
        else {
            int[] inv = new int[indexPossArray.size()];
            int[] grinv = new int[structure.molecule.getAtomCount()];
            structure.molecule.getGrinv(grinv);
            for (int i = 0; i < indexPossArray.size(); i++) {
                inv[i] = grinv[structure.getAtomIndex(indexPossArray.get(i))];
            }
            return inv;
        }
    }

    private IntVector calcMultiPlaces(IntVector atoms, IntVector multp) {
        // Repeats each atom by its count: atoms [2,5] with counts [2,1] give [2,2,5].
        IntVector places = new IntVector();
        for (int i = 0; i < atoms.size(); i++) {
            for (int j = 0; j < multp.get(i); j++) {
                places.add(atoms.get(i));
            }
        }
        
        return places;
    }

    private boolean isChain() {
        // A chain is a HeteroChain or a carbon-chain SimpleStructure, and its text must spell more
        // than one atom.
        boolean heteroChain = structure instanceof HeteroChain;
        String value = structure instanceof SimpleStructure ? ((SimpleStructure) structure).getValue() : "";
        heteroChain = heteroChain || Util.isCharbonChain(value);
        int atomCount = heteroChain ? Util.atomCount(value) : 0;
        boolean success = heteroChain && atomCount > 1;

        return success;
    }

    private boolean calcAsChain(IntVector possPos, int multp) {
        // Picks start at the chain ends only when the structure is a chain, its last atom is among
        // the candidates and at least one locant is wanted. With two or more wanted, a suffix on
        // atom 1 whose name ends in "oic acid" hands the decision to the first two substituents.
        if (isChain() && possPos.contains(basicAtomCount) && multp >= 1) {
            if (multp < 2) {
                return true; //only [poss 2 and basicAtomCount]
            }

            for (int i = 0; i < structure.suffixCount(); i++) {
                Suffix s = structure.getSuffix(i);
                if (s.getLocant().contains(new SimpleLocant(1, 0))) {
                    if (s.getName().endsWith("oic acid")) {
                        Structure first = structure.substituentCount() > 0 ? structure.getSubstituent(0) : null;
                        Structure second = structure.substituentCount() > 1 ? structure.getSubstituent(1) : null;
                        boolean b = Util.canBeBasic(first, second) || (second == null && first != null && first.substituentCount() == 0);

                        return b;
                    }
                }
            }

            return true;
        }

        return false;
    }
    
    protected boolean calcLocantsForChain(Suffix suffix, int multp, boolean isFirst) {
        // Returns whether the number of candidates left after picking equals the multiplicity.
        IntVector locantCand = processFreePlacesWithMultiplicity(multp, isFirst, false, false);
        
        LocantList locants = new LocantList();
        int end;
        // Once earlier locants exist, a single suffix goes to a free chain end when one is
        // available.
        if (suffix.getMultiplicity() == 1 && createdLocants > 0 && suffix.getType() != 2 &&
            (end = getFreeEndOfTheChain(locantCand, suffix)) > -1) {
            locants.tryAddLocant(
                new SimpleLocant(end, 0)
            );
        }
        else {
            // Otherwise picks alternate between the front and the back of the list: candidates 1
            // to 5 with multiplicity 3 give 1, 5, 2.
            for (int i = 0; !locantCand.isEmpty() && i < suffix.getMultiplicity(); i = i + 2) {
                locants.tryAddLocant(
                    new SimpleLocant(locantCand.remove(0), 0)
                );
                if (!locantCand.isEmpty()) {
                    if (i < suffix.getMultiplicity() - 1) {
                        locants.tryAddLocant(
                            new SimpleLocant(locantCand.removeLast(), 0)
                        );
                    }
                }
            }
        }

        if (suffix.getName().equals("on")) {
            // On a two-atom chain, a repeated "on" also gets atom 2.
            if (basicAtomCount == 2 && suffix.getMultiplicity() > 1) {
                locants.addLocant(new SimpleLocant(2, 0));
            }
            
            if (locants.size() < suffix.getMultiplicity()) {
                throw new NameImportException("Cannot place ligand: \"one\"");
            }
        }

        suffix.setLocant(locants);

        return locantCand.size() == suffix.getMultiplicity();
    }

    /*
    * cyclohexylethanol vs 2-cyclohexylethanol
    */
    private int getFreeEndOfTheChain(IntVector locantCand, Suffix suffix) {
        // Atom 1 is tried first unless it is the connection point. Either end qualifies only with
        // exactly one bond.
        int terminalPos = 1;
        if (locantCand.contains(terminalPos) &&
            !hasConnectionPointOn(structure, terminalPos, suffix)) {
            MolAtom a = structure.getMolecule().getAtom(structure.getAtomIndex(terminalPos));
            if (a != null && a.getBondCount() == 1) {
                return terminalPos;
            }
        }

        terminalPos = basicAtomCount;
        if (locantCand.contains(terminalPos)) {
            MolAtom a = structure.getMolecule().getAtom(structure.getAtomIndex(terminalPos));
            if (a != null && a.getBondCount() == 1) {
                return terminalPos;
            }
        }

        return -1;
    }

    private boolean hasConnectionPointOn(Structure s, int i, Suffix suff) {
        // Tells whether atom i is where s attaches to its parent. The answer is false for a
        // structure with no parent and for suffix types 1, 2 and 5. Otherwise the first locant of
        // a type-2 suffix decides, and without such a suffix atom 1 is assumed.
        if (s.getParent() == null) {
            return false;
        }

        if (suff.getType() == 2 || suff.getType() == 5
                                || suff.getType() == 1) {
            return false;
        }

        for (int j = 0; j < s.suffixCount(); j++) {
            Suffix suffix = s.getSuffix(j);
            if (suffix.getType() == 2) {
                return suffix.getLocant().getLocant(0).getValue() == i;
            }
        }

        return i == 1;
    }

}
