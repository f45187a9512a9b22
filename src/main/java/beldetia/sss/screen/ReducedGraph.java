package beldetia.sss.screen;

import beldetia.enumeration.ExpansionUtil;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.enumeration.supergraph.util.SupergraphBondClassifier;
import beldetia.sss.search.MolComparator;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.util.ArrayTools;
import beldetia.util.BondClassifier;
import beldetia.util.IntVector;
import beldetia.util.RingClassifier;

import java.util.Arrays;
import java.util.Stack;
import java.util.Vector;

/**
 * Class for reducing a general graph, to support multi-centric fingerprint generation.
 */
public class ReducedGraph extends Supergraph {

    /**
     * When true, carbon and hetero atoms may merge, and the hetero type survives.
     */
    private boolean mixedHetero = true;

    /**
     * target
     */
    public static final int TARGET = 0;
    /**
     * fingerprint query
     */
    public static final int QUERY_FP = 1;
    /**
     * ABAS query
     */
    public static final int QUERY_ABAS = 2;
    private int reducedType = TARGET;

    private static final String INDEX_BEFORE_MERGE = "Index before merge";

    /**
     * carbon pseudo alias string
     */
    public static final String C = "C";
    /**
     * hetero pseudo alias string
     */
    public static final String Z = "Z";
    /**
     * carbon ring pseudo alias string
     */
    public static final String RC = "RC";
    /**
     * hetorocycle pseudo alias string
     */
    public static final String RZ = "RZ";

    /**
     * the original Molecule which is imported
     */
    private Molecule original = null;

    /**
     * maximal rgroup ID
     */
    private int maxID = 0;

    /**
     * graph after reduction
     */
    private RgMolecule reduced = null;

    /**
     * union of the graph
     */
    private MoleculeGraph union = null;

    /**
     * ring/chain classifier
     */
    private RingClassifier bClass = null;

    private static final String[] aliases = {C, Z, RC, RZ};
    private static final int[] atNums = {6, 7, 8, 9};

    /**
     * merging on supergraph needed
     */
    boolean sgMerge = false;

    /**
     * Sets the Molecule of this graph.
     * @param mol the Molecule
     * @throws beldetia.enumeration.supergraph.SupergraphException if anything goes wrong during graph set
     */
    @Override
    public void setMolecule(Molecule mol) throws SupergraphException {
        // The order matters. init converts and clones the input, preMerge collapses tree atoms,
        // and mergeOnMarkush may replace reduced with a new instance. Only then is the final
        // reduced handed to the Supergraph, and mergeOnSupergraph works on that supergraph.
        original = mol;
        init();
        preMerge();
        mergeOnMarkush(); // target: create RgMolecule and atom set on it
        super.setMolecule(reduced); //initialize Supergraph
        mergeOnSupergraph(); // target: reduce Supergraph
    }

    /**
     * Sets the Molecule of this graph as query.
     * @param mol the Molecule
     * @param query QUERY_FP or QUERY_ABAS
     * @throws beldetia.enumeration.supergraph.SupergraphException if anything goes wrong during graph set
     */
    public void setMolecule(Molecule mol, int query) throws SupergraphException {
        // reducedType persists, and a later plain setMolecule call keeps the last query type.
        reducedType = query;
        setMolecule(mol);
    }

    /**
     * initializing imported Molecule
     */
    private void init() {
        HomologyConversionUtil hcu = new HomologyConversionUtil(original);
        original = hcu.getConvertedMol();
        if (original instanceof RgMolecule) { // Todo - clone?
            reduced = (RgMolecule)original.cloneMolecule(); // Markush
        } else { // MDL Molfile
            reduced = new RgMolecule();
            reduced.setRoot(original.cloneMolecule());
        }
        expandUngroupSgroups();
        union = reduced.getGraphUnion();

        sgMerge = false;
        // Atoms are removed during the scan, possibly a whole R-group at once, so it runs
        // backwards and rechecks the index against the shrinking count.
        for (int i = union.getAtomCount()-1; i >= 0; i--) {
            if (i < union.getAtomCount()) { // just in case...
                MolAtom atom = union.getAtom(i);
                switch (atom.getAtno()) {
                    case 1:
                        // For queries, a hydrogen with an attachment point removes its whole
                        // R-group; otherwise the hydrogen atom alone is dropped.
                        if (reducedType != TARGET && atom.getAttach() != 0) {
                            int rgID = reduced.rgroupIdOf(atom);
                            removeRgr(rgID);
                        } else {
                            reduced.removeAtom(atom);
                        }
                        break;
                    case 128:
                        reduceAtomLists(atom);
                        break;
                    case 130:
                        reduced.removeAtom(atom);
                        break;
                    case 136:
                        classifyHomologyAtom(atom);
                        break;
                    default:
                        break;
                }
                if (atom.isLinkNode()) {
                    // Queries expand link nodes with the minimum repetition count and targets with
                    // the maximum.
                    int repetitions = (reducedType != TARGET ? atom.getMinRepetitions() : atom.getMaxRepetitions());
                    ExpansionUtil.insertLinkPart((Molecule)atom.getParent(), atom, repetitions);
                }
            }
        }
        // bClass is cleared so doClassification builds a fresh classifier for each molecule it
        // classifies.
        bClass = null;
    }

    /**
     * reduce atom list atoms to pseudo atoms or assigning the first atno from the list
     * @param atom molecule atom
     */
    private void reduceAtomLists(MolAtom atom) {
        int[] list = atom.getList();
        // A query list containing hydrogen drops the atom. A single-element list becomes that
        // element. A list without carbon becomes 7, which classify treats as hetero. A target list
        // of exactly hydrogen and carbon becomes carbon. Any other list becomes {6, 7}. Example:
        // {6, 7, 8} becomes {6, 7}.
        if (reducedType != TARGET && ArrayTools.foundInArray(list, 1)) {
            reduced.removeAtom(atom);
        } else if (list.length == 1) {
            atom.setAtno(list[0]);
        } else if (!ArrayTools.foundInArray(list, 6)) {
            atom.setAtno(7);
        } else if (list.length == 2 && ArrayTools.foundInArray(list, 1) && ArrayTools.foundInArray(list, 6)) {
            atom.setAtno(6);
        } else {
            list = new int[2];
            list[0] = 6; list[1] = 7; //carbo hetero pseudo
            atom.setList(list);
        }
    }

    /**
     * ungroup superatoms
     */
    private void expandUngroupSgroups() {
        reduced.expandSgroups();
        // Ungrouping removes sgroups, so the loop counts down; multicenter sgroups are kept.
        for (int i = reduced.getSgroupCount() - 1; i >= 0; i--) {
            Sgroup sg = reduced.getSgroup(i);
            // multicenter sgroup ungroup needed?
            if (!(sg instanceof MulticenterSgroup)) {
                MolAtom atom1 = null;
                MolAtom atom2 = null;
                // Attachment atoms are recorded only when the sgroup spans the whole parent
                // molecule. They are restored after ungrouping, with 1 set first and 2 ORed in, so
                // one atom holding both ends with 3.
                if (sg.getParentMolecule().getAtomCount() == sg.getAtomCount()) {
                    for (int j = sg.getAtomCount() - 1; j >= 0; j--) {
                        if ((sg.getAtom(j).getAttach() & 1) != 0) {
                            atom1 = sg.getAtom(j);
                        }
                        if ((sg.getAtom(j).getAttach() & 2) != 0) {
                            atom2 = sg.getAtom(j);
                        }
                    }
                }
                reduced.ungroupSgroup(sg);

                if (atom1 != null) {
                    atom1.setAttach(1);
                }
                if (atom2 != null) {
                    atom2.setAttach(atom2.getAttach() | 2);
                }
            }
        }
    }

    /**
     * remove the atoms of the given rgroup
     */
    private void removeRgr(int rgID) {
        for (int i=union.getAtomCount()-1; i >= 0; i--) {
            if (i < union.getAtomCount()){
                MolAtom atom = union.getAtom(i);
                if (atom.getRgroup() == rgID) {
                    // For fingerprint queries, an attached atom of this group lies in a member of
                    // another R-group, and that containing group is removed recursively.
                    if (atom.getAttach() != 0 && reducedType == QUERY_FP) { // one atoms attach to another rgroup...
                        int containingRgID = reduced.rgroupIdOf(atom);
                        if (containingRgID != -1) {
                            removeRgr(containingRgID);
                        }
                    } else { // remove the rgroup atom
                        reduced.removeAtom(atom);
                    }
                }
            }
        }

        int rgIndex = reduced.findRgroupIndex(rgID);
        for (int i = reduced.getRgroupMemberCount(rgIndex)-1; i >= 0; i--) {
            Molecule rgm = reduced.getRgroupMember(rgIndex, i);
            for (int j=rgm.getAtomCount()-1; j >= 0; j--) {
                reduced.removeAtom(rgm.getAtom(j));
            }
        }
    }

    /**
     * walk the union of the molecule in DFS manner and classifies the tree atoms
     */
    private void preMerge() {
        Stack<MolAtom> toCheck = new Stack<MolAtom>();
        union = reduced.getGraphUnion();
        int nodeCount = union.getAtomCount();
        for (int i = 0; i < nodeCount; i++) {
            MolAtom atom = union.getAtom(i);
            if (canPreClassifyAsTree(atom)) {
                classify(atom, true);
                for (int j = 0; j < atom.getBondCount(); j++) {
                    toCheck.push(atom.getBond(j).getOtherAtom(atom));
                }
            }
        }
        // Once an atom becomes a C or Z pseudo atom, its neighbours stop counting it as a branch,
        // so chains collapse from their ends inward. Classified atoms get atno 136, fail
        // canPreClassifyAsTree, and are not processed again.
        while (toCheck.size() > 0) {
            MolAtom atom = toCheck.pop();
            if (canPreClassifyAsTree(atom)) {
                classify(atom, true);
                for (int j = 0; j < atom.getBondCount(); j++) {
                    toCheck.push(atom.getBond(j).getOtherAtom(atom));
                }
            }
        }
        mergeUnionAtoms();
    }

    /**
     * classify homology atoms, based on the specified string
     * @param atom atom
     */
    private void classifyHomologyAtom(MolAtom atom) {
        if (!atom.isPseudo()) return;
        String name = atom.getAliasstr();
        if (!HomologyConstants.isHandledHomology(name)) return;
        String aliasStr = null;
        if (name.equalsIgnoreCase("alkyl") || name.equalsIgnoreCase("alkenyl") || name.equalsIgnoreCase("alkynyl")) {
            aliasStr = C;
        }else if (name.equalsIgnoreCase("aryl") || name.equalsIgnoreCase("cycloalkyl")) {
            aliasStr = RC;
        } else if ( name.equalsIgnoreCase("heteroAryl") || name.equalsIgnoreCase("heterocycle") || name.equalsIgnoreCase("fusedhetero") ){
            aliasStr = RZ;
        } else {
            aliasStr = Z;
        }
        atom.setAliasstr(aliasStr);
    }

    /**
     * can preClassify atom as tree or not
     * @param atom molecule atom
     * @return true - can be preClassified
     */
    private boolean canPreClassifyAsTree(MolAtom atom) {
        if (atom.getAtno()>109) return false;
        // An atom counts as a tree atom unless it has at least two neighbours that are neither
        // tree pseudo atoms nor chain ends. An attachment of 3 counts as two such connections and
        // any other attachment as one. Example: an atom with attachment 1 and one branching
        // neighbour gives 2, so it is not a tree atom.
        if (atom.getBondCount() + atom.getAttach() < 2) return true; // end of chain or one attach atom
        int numOfUnC = 0;
        if (atom.getAttach() != 0) numOfUnC = atom.getAttach() == 3 ? 2 : 1;
        for (int i = 0; i < atom.getBondCount() && numOfUnC < 2; i++) {
            MolAtom neigh = atom.getBond(i).getOtherAtom(atom);
            if (!isTreePseudo(neigh) && (neigh.getBondCount()+neigh.getAttach()) > 1) numOfUnC++;
        }
        if (numOfUnC < 2) return true;
        return false;
    }

    /**
     * classify atom as tree or not
     * @param atom molecule atom
     * @param isTree TreeAtom or not
     */
    private void classify(MolAtom atom, boolean isTree) {
        boolean isCarbo = atom.getAtno() == 6;
        String aliasStr = null;
        if (isCarbo) {
            aliasStr = (isTree ? C : RC);
        } else aliasStr = (isTree ? Z : RZ);
        // The atno is set to 136 so later passes that test atno <= 109 skip this atom; the alias
        // records its carbon/hetero and tree/ring class.
        atom.setAtno(136);
        atom.setAliasstr(aliasStr);
    }

    /**
     * process the Molecule structure, to generate a reduced graph in Markush
     */
    private void mergeOnMarkush() throws SupergraphException{ // todo: multiple rgroups together
        // 0. duplicate definitions
        dupplicateDefinitions();
        // 1. do merge on root
        mergeMarkushPart(reduced.getRoot(), -1);
        // 2. for each rDef:
        for (int i = 0; i < reduced.getRgroupCount(); i++) {
            for (int j = 0; j < reduced.getRgroupMemberCount(i); j++) {
                mergeMarkushPart(reduced.getRgroupMember(i, j), i);
            }
        }
        reduced.valenceCheck();
        // Inlining single-member groups can leave new empty or single-member groups and new
        // substructure duplicates, so the loop repeats until checkDeletableMarkush finds nothing
        // to inline.
        do {
            mergeSubStructureRgDefs();
            clearEmptyRgrMembers();
        } while( checkDeletableMarkush() );
        clearOneCOnRings();
    }

    /**
     * remove empty rgroup members
     */
    private void clearEmptyRgrMembers() {
        RgMolecule mol = (RgMolecule)reduced.newInstance();
        int rgCount = reduced.getRgroupCount();
        for (int i=0; i<rgCount; i++) {
            int rgid = reduced.getRgroupId(i);
            int count = reduced.getRgroupMemberCount(i);
            for (int j=0; j<count; j++) {
                Molecule m = reduced.getRgroupMember(i, j);
                // Only non-empty members are copied, so a group whose members are all empty
                // disappears. reduced is replaced by a new instance, so callers must fetch union
                // again.
                if (m.getAtomCount() > 0) mol.addRgroup(rgid, m);
            }
        }
        mol.fuse(reduced.getRoot(), false);
        reduced = mol;
    }

    /**
     * clear possible "C" alias type carbon atoms linking to ring system
     */
    private void clearOneCOnRings() {
        union = reduced.getGraphUnion();
        Vector<MolAtom> inMSG = new Vector<MolAtom>();
        for (int i=0; i<reduced.getSgroupCount(); i++) {
            Sgroup sg = reduced.getSgroup(i);
            if (sg instanceof MulticenterSgroup) {
                for (int j=0; j<sg.getAtomCount(); j++) {
                    inMSG.add(sg.getAtom(j));
                }
            }
        }

        for (int i=union.getAtomCount()-1; i>=0; i--) {
            MolAtom atom = union.getAtom(i);
            if (isRingPseudo(atom)) {
                for (int j=0; j<atom.getBondCount(); j++) {
                    MolAtom other = atom.getBond(j).getOtherAtom(atom);
                    if (other.getBondCount() == 1 && other.getAttach() == 0 && other.isPseudo()
                            && other.getAliasstr().equalsIgnoreCase(C)) {
                        // For targets, a terminal C kept in a multicenter sgroup survives; for
                        // queries it is always removed.
                        if (!inMSG.contains(other) || (reducedType != TARGET)) {
                            // Removing an atom below i shifts the current ring atom down by one,
                            // so i is adjusted to keep pointing at it.
                            if (union.indexOf(other) < i) i--;
                            reduced.removeAtom(other);
                        }
                    }
                }
            }
        }
    }

    /**
     * check if the Markush contains deletable groups, and remove these
     * @return true - has found some, false - no
     */
    private boolean checkDeletableMarkush() {
        boolean hasDeletable = false;
        // Markush superatoms that will be junction points
        union = reduced.getGraphUnion();
        for (int i=union.getAtomCount()-1; i>=0; i--) {
            MolAtom atom = union.getAtom(i);
            if (atom.getAtno() == 137) {
                MulticenterSgroup msg = reduced.findContainingMulticenterSgroup(atom);
                // An atom of atno 137 with one bond and a one-atom multicenter sgroup has its bond
                // moved directly onto that single member, and the sgroup is ungrouped.
                if (msg.getAtomCount() == 1 && atom.getBondCount() == 1) {
                    MolAtom varSideAtom = msg.getAtom(0);
                    MolAtom fixAtom = atom.getBond(0).getOtherAtom(atom);
                    MolBond newBond = new MolBond(varSideAtom, fixAtom, atom.getBond(0).getType());
                    reduced.add(newBond);
                    reduced.removeBond(atom.getBond(0));
                    reduced.ungroupSgroup(msg);
                }
            }
        }
        union = reduced.getGraphUnion();
        IntVector rgrIdToReplace = new IntVector();
        for (int i = 0; i < reduced.getRgroupCount(); i++) {
            if (reduced.getRgroupMemberCount(i) <= 1) {
                rgrIdToReplace.add(reduced.getRgroupId(i));
            }
        }
        if (rgrIdToReplace.size() > 0) {
            for (int i = union.getAtomCount() - 1; i >= 0; i--) {
                MolAtom atom = union.getAtom(i);
                if (atom.getAtno() == 134) {
                    int rgId = atom.getRgroup();
                    if (rgrIdToReplace.contains(rgId)) {
                        hasDeletable = true;
                        int rgInd = reduced.findRgroupIndex(rgId);
                        Molecule parent = (Molecule) atom.getParent();
                        // insert additional carbons on the outgoing point
                        MolAtom[] helperAtoms = addHelperAtoms(parent, atom);
                        ExpansionUtil.insertRgroupMember(parent, atom,
                                reduced.getRgroupMember(rgInd, 0).cloneMolecule(), true);
                        // remove unnecessary atoms
                        removeHelperAtoms(parent, atom, helperAtoms);

                        // Merging is repeated on the parent the member was inserted into, and the
                        // union is then refetched because the graph changed.
                        union = parent;
                        mergeUnionAtoms(); // todo: partial merge!
                        union = reduced.getGraphUnion();
                    }
                }
            }
        }
        if (hasDeletable) reduced = (RgMolecule) ExpansionUtil.fixRgroupDefs(reduced);
        return hasDeletable;
    }

    /**
     * remove helper atoms on rGroup
     * @param parent the Molecule on which the operation takes place
     * @param rAtom rgroup Atom
     * @param helperAtoms additional carbon atoms
     */
    private void removeHelperAtoms(Molecule parent, MolAtom rAtom, MolAtom[] helperAtoms) {
        for (int i = 0; i < 2; i++) {
            if (helperAtoms[i] != null) {
                MolAtom neigh = helperAtoms[i].getBond(0).getOtherAtom(helperAtoms[i]);
                if (i == 0) {
                    // Attachment 1 overwrites the neighbour's value and attachment 2 is ORed in
                    // afterwards, so one neighbour holding both ends with 3. Each helper is
                    // assumed to have exactly one bond.
                    neigh.setAttach(1);
                } else {
                    int att = neigh.getAttach() | 2;
                    neigh.setAttach(att);
                }
                parent.removeAtom(helperAtoms[i]);
            }
        }
    }

    /**
     * plus two atoms to the Atom to merge
     * @param parent the molecule on which the operation takes place
     * @param rAtom rgroup Atom
     * @return the added atom, null is not added
     */
    private MolAtom[] addHelperAtoms(Molecule parent, MolAtom rAtom) {
        // The array always has two slots, one per attachment bit, and a slot is null when that bit
        // is absent. rAtom's attachment is cleared because the helpers now carry it.
        MolAtom[] helperAtoms = new MolAtom[2];
        for (int i=0; i<2; i++) helperAtoms[i] = null;
        int att = rAtom.getAttach();
        if ((att & 1) != 0) {
            helperAtoms[0] = new MolAtom(6);
            parent.add(helperAtoms[0]);
            parent.add(new MolBond(rAtom, helperAtoms[0]));
        }
        if ((att & 2) != 0) {
            helperAtoms[1] = new MolAtom(6);
            parent.add(helperAtoms[1]);
            parent.add(new MolBond(rAtom, helperAtoms[1]));
        }
        rAtom.setAttach(0);
        return helperAtoms;
    }

    /**
     * checks the member molecules of a single Rgroup, and removes these, which contain the other molecules
     */
    private void mergeSubStructureRgDefs() throws SupergraphException {
        MolSearch ms = new MolSearch();
        ms.getSearchOptions().setKeepQueryOrder(true);
        ms.getSearchOptions().setExactBondMatching(true);
        ms.getSearchOptions().setExactQueryAtomMatching(true);
        AttachRgrComparator attC = new AttachRgrComparator();
        ms.addComparator(attC);
        for (int i=0; i<reduced.getRgroupCount(); i++) {
            try {
                for (int j = 0; j < reduced.getRgroupMemberCount(i); j++) {
                    // The target is a clone, so emptying members below cannot change it. A member
                    // that matches inside another member of the same group, including an identical
                    // one, has all its atoms removed. Of two identical members, the later one is
                    // emptied and the earlier kept. The emptied members are dropped by
                    // clearEmptyRgrMembers.
                    Molecule target = reduced.getRgroupMember(i, j).cloneMolecule();
                    if (target.getAtomCount() != 0) {
                        ms.setTarget(target);
                        attC.setTargetData(target);
                        for (int k=0; k<reduced.getRgroupMemberCount(i); k++) {
                            if (k!=j) {
                                Molecule query = reduced.getRgroupMember(i,k);
                                if ((query.getAtomCount() <= target.getAtomCount()) && (query.getAtomCount() != 0)) {
                                    ms.setQuery(query);
                                    attC.setQueryData(query);
                                    if (ms.isMatching()) {
                                        for (int u=query.getAtomCount()-1; u>=0; u--) {
                                            query.removeAtom(u);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (SearchException e) {
                throw new SupergraphException("Error during merging of Rgroup "+i+e.getMessage());
            }
        }
    }

    /**
     * duplicate definitions of ring and tree rgroups
     * if there are two attach atoms in the definition
     * then it can be either tree or ring
     */
    private void dupplicateDefinitions() {
        // maxID is at least 1, and each group whose first member has two attachment points gets a
        // copy of all its members under the ID from tree2RingID. Example: IDs 1 and 2 give maxID
        // 2, so the copies get IDs 4 and 5.
        if (reduced.getRgroupCount() == 0) return;
        maxID = 1;
        for (int i = 0; i < reduced.getRgroupCount(); i++) {
            int id = reduced.getRgroupId(i);
            maxID = (maxID < id) ? id : maxID;
        }
        for (int i = reduced.getRgroupCount()-1; i >= 0; i--) {
            if( reduced.getRgroupMemberCount(i) > 0 && numOfAttach(reduced.getRgroupMember(i, 0)) == 2) {
                int newID = tree2RingID(reduced.getRgroupId(i));
                for (int j = 0; j < reduced.getRgroupMemberCount(i); j++) {
                    reduced.addRgroup(newID, reduced.getRgroupMember(i, j).cloneMolecule());
                }
            }
        }
    }

    /**
     * gives the ring ID from tree ID
     * @param rgroupId original ID
     * @return calculated ID
     */
    private int tree2RingID(int rgroupId) {
        // IDs above maxID are returned unchanged, so the mapping is idempotent, and id ==
        // tree2RingID(id) identifies ring copies. Example with maxID 3: 2 maps to 6, and 6 stays
        // 6.
        return (rgroupId <= maxID) ? rgroupId+maxID+1 : rgroupId;
    }

    /**
     * merging the substructures in sixbone
     * @param mol molecule
     */
    private void mergeMarkushPart(Molecule mol, int rgInd) {
        union = mol.getGraphUnion();
        // build a supergraph, containing single bonds
        MolBond twoAttachRgrBond = rgInd>=0 ? bindTwoAttachRgrInRing(mol, rgInd) : null;
        doClassification(mol);
        if (twoAttachRgrBond != null) mol.removeBond(twoAttachRgrBond);
        mergeUnionAtoms();
    }

    /**
     * ring/linear classification on the Molecule
     * @param mol the Molecule
     */
    private void doClassification(Molecule mol) {
        int atNum = mol.getAtomCount();
        if (mol instanceof Supergraph) {
            bClass = new SupergraphBondClassifier();
        } else {
            bClass = new BondClassifier();
        }
        bClass.classify(mol);
        for (int i=0; i<atNum; i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getAtno() <= 109) { // todo heteroatoms...
                classify(atom, !bClass.isRingAtom(i));
            } else if (atom.getAtno() == 134 && atom.getBondCount() == 2 && bClass.isRingAtom(i)) {
                atom.setRgroup(tree2RingID(atom.getRgroup()));
            }
            for (int j=0; j<atom.getBondCount(); j++) {
                MolBond bond = atom.getBond(j);
                // Each bond is flagged once, from its lower-index end, and a bond already flagged
                // as ring, for example by bindTwoAttachRgrInRing, keeps that flag.
                if (!isRingBond(bond)) {
                    int otherAtom = mol.indexOf(bond.getOtherAtom(atom));
                    if (otherAtom > i) setBondType(bond, bClass.isRingBond(i, otherAtom));
                }
            }
        }
    }

    /**
     * sets bond type
     * 1024 - is ring bond
     * 2048 - not ring bond
     * @param bond molBond
     * @param isRing ring bond or not
     */
    private void setBondType(MolBond bond, boolean isRing) {
        if(isRing) {
            // The mask 3072 covers both bits, so exactly one of 1024 and 2048 remains set.
            bond.setFlags(1024, 3072);
        } else {
            bond.setFlags(2048, 3072);
        }
    }

    /**
     * determine if the bond is ring bond
     * @param bond MolBond
     * @return true - is ring bond
     */
    private boolean isRingBond(MolBond bond) {
        return (bond.getFlags() & 3072) == 1024;
    }

    /**
     * add a bond between Markush rings with 2 attachments
     * @param mol molecule
     * @param rgInd Rgroup index in reduced graph
     * @return added bond if changes were made in the graph
     */
    private MolBond bindTwoAttachRgrInRing(Molecule mol, int rgInd) {
        if (numOfAttach(mol) != 2|| mol.getAtomCount() == 0) return null;
        int id = (rgInd >= 0 ? reduced.getRgroupId(rgInd) : -1);
        if (id != tree2RingID(id)) return null;
        MolAtom atom1 = null;
        MolAtom atom2 = null;
        for (int i=0; i<mol.getAtomCount(); i++) {
            switch (mol.getAtom(i).getAttach()) {
                case 1:
                    atom1 = mol.getAtom(i);
                    break;
                case 2:
                    atom2 = mol.getAtom(i);
                    break;
                case 3:
                    atom1 = mol.getAtom(i);
                    atom2 = atom1;
                    // An atom carrying both attachments ends the scan. Otherwise the last atom
                    // found with attachment 1 or 2 wins.
                    i = mol.getAtomCount();
                    break;
            }
        }
        // Todo: cyclic structure around attech points???
        // if attach points are on the same atom then the atom is classified as ring - return
        if (atom1 == null || atom2 == null) return null;
        // When both attachments sit on one atom, or on two bonded atoms, no bond is added. The
        // atoms are classified as ring and the existing bond is flagged as a ring bond.
        if (atom1 == atom2) {
            if (atom1.getAtno() < 109) classify(atom1, false);
            return null;
        }
        // if atom1 binds to atom2 then classify as RC
        if (atom1.isBoundTo(atom2)) {
            if (atom1.getAtno() < 109) classify(atom1, false);
            if (atom2.getAtno() < 109) classify(atom2, false);
            setBondType(atom1.getBondTo(atom2), true);
            return null;
        }
        // else connect atom1 and atom2 directly
        MolBond ret = new MolBond(atom1, atom2);
        mol.add(ret);
        return ret;
    }

    /**
     * helper function for converting PCM to Abas atoms:
     * merge carbons and hetroatoms separately
     */
    private void mergeUnionAtoms() {
        boolean didMerge = true;
        while (didMerge) {
            didMerge = false;
            for (int i = 0; i < union.getAtomCount(); i++) {
                MolAtom atom1 = union.getAtom(i);
                for (int j=0; j < atom1.getBondCount(); j++) {
                    MolAtom atom2 = atom1.getBond(j).getOtherAtom(atom1);
                    int merging = areMergeableTypes(atom1, atom2, atom1.getBond(j));
                    if (merging != 0) {
                        didMerge = true;
                        if (merging == 1) {
                            // Merging removes an atom and shifts later indices, so the scan
                            // restarts just before the survivor's new index. The outer loop
                            // repeats until a full pass merges nothing.
                            myMergeAtoms(atom1, atom2);
                            i = union.indexOf(atom2) - 1;
                        } else {
                            myMergeAtoms(atom2, atom1);
                            i = union.indexOf(atom1) - 1;
                        }
                        break;
                    }

                }
            }
        }
    }

    /**
     * get number of Atoms to attach
     * @param mol mol
     * @return num
     */
    private int numOfAttach(Molecule mol) {
        int num = 0;
        for (int i=mol.getAtomCount()-1; i>=0; i--) {
            int attach = mol.getAtom(i).getAttach();
            if (attach != 0) {
                // An attachment of 3 counts as two points. Example: atoms with attachments 1 and 3
                // give 3.
                num += (attach == 3 ? 2 : 1);
            }
        }
        return num;
    }

    /**
     * determines if two atoms can be merged
     * @param atom1 first atom
     * @param atom2 second atom
     * @param molBond connecting bond
     * @return 0 - not merged, 1 - from first, 2 - from second, 3 - any
     */
    private int areMergeableTypes(MolAtom atom1, MolAtom atom2, MolBond molBond) {
        // Return codes: 1 means atom1 is absorbed into atom2, 2 means atom2 into atom1, and 3
        // means either, which callers treat like 2. Atoms of atno 134 never merge.
        if (atom1.getAtno() == 134 || atom2.getAtno() == 134) return 0; // todo: merging 134s???
        int atNo1 = atom1.getAtno(), atNo2 = atom2.getAtno();
        // Unclassified atoms merge only as two-bond chain members that do not share a neighbour.
        // In mixed mode the carbon is absorbed, so the hetero atom survives.
        if (atNo1 <= 109 && atNo2 <= 109 &&
                atom1.getBondCount() == 2 && atom2.getBondCount() == 2 && inTriangle(atom1, atom2) == -1) {
            boolean isCarbo1 = (atNo1 == 6);
            boolean isCarbo2 = (atNo2 == 6);
            if ((mixedHetero || (isCarbo1 && isCarbo2) || ((!isCarbo1) && (!isCarbo2)))) {
                if (mixedHetero) {
                    if (isCarbo1 == isCarbo2) return 3;
                    else return (isCarbo1 ? 1 : 2);
                } else return 3;
            }
        }
        if (atNo1 == 136 && atNo2 == 136) {
            int triangleBondindex = (sgMerge ? -1 : inTriangle(atom1, atom2));
            // Ring pseudo atoms merge only across a ring-flagged bond. A shared neighbour blocks
            // the merge when it has atno 134, except on the supergraph, where the triangle test is
            // skipped. With different aliases the RZ survives.
            if (isRingPseudo(atom1) && isRingPseudo(atom2) && isRingBond(molBond) && (triangleBondindex == -1 || atom1.getBond(triangleBondindex).getOtherAtom(atom1).getAtno() != 134)) {
                if (atom1.getAliasstr().equalsIgnoreCase(atom2.getAliasstr())) return 3;
                return (isHeteroPseudo(atom1) ? 2 : 1);
            }
            if (isTreePseudo(atom1) && isTreePseudo(atom2)) {
                if (mixedHetero) {
                    if (atom1.getAliasstr().equalsIgnoreCase(atom2.getAliasstr())) return 3;
                    return (isHeteroPseudo(atom1) ? 2 : 1);
                }else{
                    // Without mixedHetero, C and Z tree pseudo atoms never merge with each other.
                    return (atom1.getAliasstr().equalsIgnoreCase(atom2.getAliasstr())) ? 3 : 0;
                }
            }
        }
        return 0;
    }

    /**
     * check if two atoms are in one triangle , based on their connected bonds
     * @param atom1 first MolAtom
     * @param atom2 second MolAtom
     * @return triangle bond index, if none then -1
     */
    private int inTriangle(MolAtom atom1, MolAtom atom2) {
        for (int i=atom1.getBondCount()-1; i>=0; i--) { // loop over atom1 bonds
            // todo: bound to 134
            for (int j=atom2.getBondCount()-1; j>=0; j--) { // loop over atom2 bonds
                if (atom1.getBond(i).getOtherAtom(atom1) == atom2.getBond(j).getOtherAtom(atom2)) { // is in triangle
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Checks if the atom is a pseudo ring atom ("RC" or "RZ" pseudo type)
     * @param atom atom
     * @return is ring pseudo atom
     */
    private boolean isRingPseudo(MolAtom atom) {
        String alias = atom.getAliasstr();
        if (alias == null) return false;
        return alias.equalsIgnoreCase(RC) || alias.equalsIgnoreCase(RZ);
    }

    /**
     * Checks if the atom is a hetero pseudo atom ("Z" or "RZ" pseudo type)
     * @param atom atom
     * @return is ring hetero pseudo atom
     */
    private boolean isHeteroPseudo(MolAtom atom) {
        String alias = atom.getAliasstr();
        if (alias == null) return false;
        return alias.equalsIgnoreCase(Z) || alias.equalsIgnoreCase(RZ);
    }

    /**
     * Checks if the atom is a tree pseudo atom ("C" or "Z" pseudo type)
     * @param atom atom
     * @return is tree pseudo atom
     */
    private boolean isTreePseudo(MolAtom atom) {
        String alias = atom.getAliasstr();
        if (alias == null) return false;
        return alias.equalsIgnoreCase(C) || alias.equalsIgnoreCase(Z);
    }

    /**
     * merge fromA into toA
     * @param fromA atom to be destroyed
     * @param toA survivor atom
     */
    private void myMergeAtoms(MolAtom fromA, MolAtom toA) {
        MoleculeGraph parent = fromA.getParent();
        boolean valenceCheck = parent.isValenceCheckEnabled();
        // Valence checks are off while bonds are rewired, because intermediate states would fail
        // them. The caller's setting is restored at the end.
        parent.setValenceCheckEnabled(false);
        // Bonds to toA itself, or to neighbours toA already has, are dropped rather than
        // duplicated. Example: fromA bonded to X and toA, with toA bonded to X, leaves only toA–X.
        for (int i = fromA.getBondCount()-1; i >= 0; i--) {
            MolBond b = fromA.getBond(i);
            MolAtom bondOtherEnd = b.getOtherAtom(fromA);
            if (bondOtherEnd != toA && !toA.isBoundTo(bondOtherEnd)){
                MolBond newBond = new MolBond(bondOtherEnd, toA, b.getFlags());
                if (sgMerge) {
                    add(newBond);
                    isolate(b);
                } else {
                    parent.removeBond(b);
                    parent.add(newBond);
                }
            } else {
                if (sgMerge) {
                    isolate(b);
                } else {
                    parent.removeBond(b);
                }
            }
        }
        int attF = fromA.getAttach();
        if (attF != 0) {
            int attT = toA.getAttach();
            // Attachment values combine: any attachment on both atoms gives 3, and otherwise toA
            // takes fromA's value. Example: 1 and 2 gives 3, and 2 and 0 gives 2.
            if (attF != 0 && attT != 0) {
                toA.setAttach(3);
            } else if (attT == 0) {
                toA.setAttach(attF);
            }
        }
        // Multicenter sgroup membership moves from the removed atom to the survivor.
        if (fromA.getParent() instanceof Molecule) {
            Sgroup[] sgV = ((Molecule)fromA.getParent()).findAllSgroupContaining(fromA);
            for (int i=0; i<sgV.length; i++) {
                if (sgV[i] instanceof MulticenterSgroup) {
                    if (sgV[i].hasAtom(fromA)) {
                        if (!sgV[i].hasAtom(toA)) sgV[i].add(toA);
                        sgV[i].removeAtom(fromA);
                    }
                }
            }
        }
        // On the supergraph the absorbed atom is only isolated, not removed, so supergraph indices
        // stay stable until removeIsolatedAtoms runs.
        if (sgMerge) {
            for (int i=0; i<fromA.getBondCount(); i++) {
                isolate(fromA.getBond(i));
            }
        } else {
            parent.removeAtom(fromA);
        }
        parent.setValenceCheckEnabled(valenceCheck);
    }

    private boolean areNeighbours(MolAtom toA, MolAtom bondOtherEnd) {

        for (int i =0; i < toA.getBondCount(); i++) {

        }

        return false;
    }

    /**
     * Returns the reduced structure of this graph.
     * @return the reduced graph
     */
    public Molecule getReduced() {
        return reduced;
    }

    /**
     * setter for mixedHetero field
     * @param mixedH new value
     */
    public void setMixedHetero(boolean mixedH) {
        mixedHetero = mixedH;
    }

    /**
     * helper function for converting PCM to Abas atoms:
     * merge carbons and hetroatoms separately
     */
    private void mergeOnSupergraph() {
        // sgMerge stays true from here on, so myMergeAtoms and areMergeableTypes switch to
        // isolating bonds and skip the triangle test on pseudo pairs. Rings are collapsed before
        // chains, and isolated atoms and bonds are removed last.
        sgMerge = true;
        doClassification(this);
        mergeRingsOnSg();
        mergeChainsOnSg();
        removeIsolatedAtoms();
        removeIsolatedBonds();
    }

    /**
     * merge pseudo ring systems:
     * maximal compatible ID hetero system, or carbons in one pass
     */
    private void mergeRingsOnSg() {
        for (int i = getAtomCount()-1; i >= 0; i--) { // each atom
            MolAtom atom = getAtom(i);
            if (atom != null && isRingPseudo(atom)){
                int[] ringAtoms = getAtomsRingSystem(atom); // to find ring systems
                // A ring pseudo atom with no ring-flagged bonds is left as it is.
                if (ringAtoms.length ==1) continue; // 1 element ring but not merged

                boolean[] isHetero = getSgAtomType(ringAtoms); // both rc and rz?
                IntVector merge2RZ = new IntVector();
                IntVector merge2RC = new IntVector();

                int both = hasBoth(isHetero); // check if ring sys has both RC and RZ atoms
                switch (both) {
                    case 1:
                        merge2RC = new IntVector(ringAtoms); // only RCs
                        break;
                    case 2:
                        merge2RZ = new IntVector(ringAtoms); // only RZs
                        break;
                    case 3: // mixed: find out if RC or RZ part should be killed
                        boolean[] mergeableToRZ = new boolean[ringAtoms.length];
                        Arrays.fill(mergeableToRZ, false);
                        boolean[] hasNoInCompRC = new boolean[ringAtoms.length]; //init as 0, switch to 1 if has 1 incomp RC
                        ArrayTools.fillBooleanArray(hasNoInCompRC, isHetero);
                        // For each RC atom, any RZ giving code 1 or 3 makes it mergeable into the
                        // RZ part and skips it from merge2RC. Code 4 falls through to default, so
                        // the RC is marked mergeable but is still added to merge2RC below. Code 0
                        // records that RZ as incompatible with this RC.
                        RCloop:for (int r=0; r<ringAtoms.length; r++) {
                            if (isHetero[r]) { // a RZ atom, not interesting
                                merge2RZ.add(ringAtoms[r]);
                            } else {
                                IntVector rzWithIncompRC = new IntVector();
                                for (int k=0; k<ringAtoms.length; k++) {
                                    if (isHetero[k]) { // hetero atom
                                        int comp = checkCompatibility(ringAtoms[k], ringAtoms[r]);
                                        switch (comp) {
                                            case 1: case 3: // ring atom is bellow vertical line
                                                mergeableToRZ[r] = true;
                                                continue RCloop;
                                            case 0: // outside
                                                rzWithIncompRC.add(k); // store incomp rz atom
                                                break;
                                            case 4: // horizontal
                                                ;
                                            default: // above vertical line
                                                mergeableToRZ[r] = true;
                                        }
                                    } // else not interested in other rc atoms
                                }
                                merge2RC.add(ringAtoms[r]); // putative
                                while (rzWithIncompRC.size() > 0) { // rc is isolated(?) from all rz's
                                    hasNoInCompRC[rzWithIncompRC.removeLast()] = false;
                                }
                            }
                        }
                        // hasNoInCompRC starts from isHetero, so it is true only for RZ atoms, and
                        // an RZ is set false once any RC is incompatible with it. Any RZ still
                        // true means some RZ is compatible with every RC, and then the whole
                        // system merges as RZ. Otherwise the RCs form their own target set and the
                        // mergeable ones also join the RZ set.
                        if (hasBoth(hasNoInCompRC) != 1 || merge2RC.size() == 0) { // escape
                            merge2RC.clear();
                            merge2RZ = new IntVector(ringAtoms);
                        } else {
                            for (int k=0; k<mergeableToRZ.length; k++) {
                                if (mergeableToRZ[k]) {
                                    merge2RZ.add(ringAtoms[k]);
                                }
                            }
                        }
                        break;
                }
                doSgRingMerge(merge2RC, merge2RZ, ringAtoms);
            }
        }
    }

    /**
     * implemets ring merging on supergraph
     * @param merge2RC rc member indices
     * @param merge2RZ rz member indices
     * @param ringAtoms global ring atom indices
     */
    private void doSgRingMerge(IntVector merge2RC, IntVector merge2RZ, int[] ringAtoms) {
        boolean hasRC = (merge2RC.size() > 0);
        boolean hasRZ = (merge2RZ.size() > 0);
        int[] rcMergingInd = new int[merge2RC.size()]; // store targets
        int[] rzMergingInd = new int[merge2RZ.size()];
        int[] rzTargets = getMergingInd(merge2RZ, rzMergingInd, true);
        int[] rcTargets = getMergingInd(merge2RC, rcMergingInd, false);

        if (hasRZ) {
            for (int i=0; i<merge2RZ.size(); i++) {
                if (rzMergingInd[i] != -1) {
                    for (int j=0; j<rzTargets.length; j++) {
                        // change edges to target vertex
                        switchBonds(merge2RZ.get(i), rzTargets[j], true, null);
                    }
                }
            }
        }
                if (hasRC) {
            for (int i=0; i<merge2RC.size(); i++) {
                if (rcMergingInd[i] != -1) {
                    for (int j=0; j<rcTargets.length; j++) {
                        switchBonds(merge2RC.get(i), rcTargets[j], true, null);
                    }
                }
            }
        }

        // Targets keep only their chain bonds, and their ring bonds are isolated. Every non-target
        // ring atom is fully isolated, so the ring system collapses onto its targets, which
        // already received the copied chain ligands.
        for (int i = 0; i < ringAtoms.length; i++) {
                if (ArrayTools.foundInArray(rcTargets, ringAtoms[i]) || ArrayTools.foundInArray(rzTargets, ringAtoms[i])) {
                    MolAtom atom = getAtom(ringAtoms[i]);
                    for (int j = atom.getBondCount()-1; j>=0; j--) {
                        MolBond bond = atom.getBond(j);
                        if (isRingBond(bond)) {
                            isolate(bond);
                        }
                    }
                } else {
                    MolAtom atom = getAtom(ringAtoms[i]);
                    for (int j = atom.getBondCount()-1; j >= 0; j--) {
                        isolate(atom.getBond(j));
                    }
                }
        }
    }

    /**
     * get array of indexes ordered indices to merging
     * @param merge2R indeces to merge
     * @param mergingInd output, the member indeces to merge to
     * @param hetero is it hetero or carbon ring sys
     * @return targetIndices
     */
    private int[] getMergingInd(IntVector merge2R, int[] mergingInd, boolean hetero) {
        boolean[] hasTreeLigand = new boolean[merge2R.size()];

        ArrayTools.fillBooleanArray(hasTreeLigand, false);
        for (int i=0; i<merge2R.size(); i++) {
            MolAtom atom = getAtom(merge2R.get(i));
            for (int j=0; j<atom.getBondCount(); j++) {
                if (!isRingBond(atom.getBond(j))) {
                    hasTreeLigand[i] = true;
                    break;
                }
            }
        }
        ArrayTools.initArrayAndFill(mergingInd, merge2R.size(), -1);
        IntVector targets = new IntVector();
        int targetInd = -1;
        // Only atoms with a chain ligand take part, and each joins the first target it is
        // compatible with. In a hetero system an RC atom never becomes a target itself. It joins a
        // compatible RZ, which becomes a target, or is left at -1 and not merged.
        mergeLoop:for (int i=0; i<merge2R.size(); i++) {
            if (hasTreeLigand[i]) {
                int atomInd = merge2R.get(i);
                MolAtom atom = getAtom(atomInd);
                targetInd = -1;
                for (int j=0; j<targets.size() && targetInd == -1; j++) { // can be merged to target by all
                    if (checkCompatibility(atomInd, targets.get(j)) != 0) {
                        targetInd = targets.get(j);
                    }
                }
                if (targetInd != -1) { // compatible with all targets
                    mergingInd[i] = targetInd;
                } else {
                    if (hetero && !isHeteroPseudo(atom)) {
                        for (int j=0; j<merge2R.size(); j++) {
                            int ind = merge2R.get(j);
                            if (isHeteroPseudo(getAtom(ind))) {
                                if (checkCompatibility(atomInd, ind) != 0) {
                                    targets.add(ind);
                                    mergingInd[i] = ind;
                                    continue mergeLoop;
                                }
                            }
                        }
                        // no compatible hetero target: leave unmerged
                        continue mergeLoop;
                    }
                    // merge to current atom as a new target
                    targets.add(atomInd);
                    mergingInd[i] = atomInd;
                }
            }
        }
        // With no chain ligands at all, the first type-matching atom (any atom for carbon systems,
        // an RZ for hetero) becomes the sole target, so the ring system still collapses to one
        // node.
        if (targets.size() == 0) { // fallback, use any which is type matched
            for (int i=0; i<merge2R.size() && targets.size() == 0; i++) {
                int ind = merge2R.get(i);
                if (!hetero || isHeteroPseudo(getAtom(ind))) {
                    mergingInd[i] = ind;
                    targets.add(ind);
                }
            }
        }
        return targets.toArray();
    }

    /**
     * switch the bonds to vertex p to vertex q, if q is compatible, if q is current_atom, then
     * only swioch bonds to q if newBonds does not contain them
     * @param fromSgInd from
     * @param toSgInd to
     * @param ringSwitch only from ring switch
     * @param newNeighbours null or neighbours to check and add
     */
    private void switchBonds(int fromSgInd, int toSgInd, boolean ringSwitch, IntVector newNeighbours) {
        if (fromSgInd == toSgInd || toSgInd == -1) return;
        MolAtom fromA = getAtom(fromSgInd);
        MolAtom toA = getAtom(toSgInd);
        for (int i=0; i<fromA.getBondCount(); i++) {
            MolBond bond = fromA.getBond(i);
            MolAtom other = bond.getOtherAtom(fromA);
            int otherInd = indexOf(other);
            // Bonds are only added here, never removed; callers isolate the originals. Ring mode
            // copies chain bonds only. Chain mode requires compatibility with the target and no
            // bond to toA itself. Neighbours already bonded to toA are never duplicated.
            boolean canSwitch = ringSwitch ? (!isRingBond(bond)) && (!toA.isBoundTo(other)) : // ring switch
                (!toA.isBoundTo(other) && isCompatible(toSgInd, otherInd) && toA != other); //chain merge
            if (newNeighbours != null) {
                // newNeighbours collects neighbours added to the key atom during one atom's scan,
                // so a second merge in the same scan cannot add a parallel edge.
                canSwitch &= (!newNeighbours.contains(otherInd)); // should not merge new parallel edges
            }
            if (canSwitch) {
                MolBond newB = new MolBond(other, toA, bond.getFlags());
                add(newB);
                if (newNeighbours != null) {
                    newNeighbours.add(otherInd); // add the new neighbour
                }
            }
        }
    }

    /**
     * checks if 2 given vertex ID are compatible; means that:
     * - one is descendant of another (including the same type)
     * 0 - neither
     * 1 - 2 in first subbranch of 1
     * 2 - 1 in first subbranch of 2
     * 3 - fully compatibl
     * 4 - fully ancestor and consequent
     */
    private int checkCompatibility(int idx1, int idx2) {
        // The side whose parent ID is larger climbs one level per step until both sides share a
        // parent. Passing a node with more than one child clears that side's sub-branch flag. c1
        // and c2 end as the two children of the common parent, and only their groups are compared.
        int c1 = getID(idx1), c2 = getID(idx2);
        int p1 = getParentIDByID(c1), p2 = getParentIDByID(c2);
        boolean inFirstSubBranch = true, inSecondSubBranch = true;
        while (p1 != p2) {
            if (p1 < p2) {
                c2 = p2;
                if (getChildrenIDs(p2).length > 1) inSecondSubBranch = false;
                p2 = getParentIDByID(p2);
            } else {
                c1 = p1;
                if (getChildrenIDs(p1).length > 1) inFirstSubBranch = false;
                p1 = getParentIDByID(p1);
            }
        }
        if (getGroupByID(c1) != getGroupByID(c2)) return 0;
        if (!inFirstSubBranch && !inSecondSubBranch) return 4; // neither is subBranch: same parent: juxtaposed
        if (inFirstSubBranch && !inSecondSubBranch) return 1; // bellow vertical line
        if (!inFirstSubBranch && inSecondSubBranch) return 2; // bellow vertical line
        return 3; // fully compatible
    }

    /**
     * check if there are both RC and RZ atoms in the system
     * @param isHetero atom mask
     */
    private int hasBoth(boolean[] isHetero) {
        int res = 0;
        // Bit 1 marks a non-hetero entry and bit 2 a hetero entry: 0 means empty, 1 all false, 2
        // all true, and 3 both. The loop stops early at 3.
        for (int i=0; i<isHetero.length && res != 3; i++) {
            if (isHetero[i]) {
                res |= 2;
            } else {
                res |= 1;
            }
        }
        return res;
    }

    /**
     * atomType to boolean array conversion
     * @param ringAtoms supergraph atom indeces
     * @return boolean array, where true atom type is hetero
     */
    private boolean[] getSgAtomType(int[] ringAtoms) {
        boolean[] res = new boolean[ringAtoms.length];
        for (int i=0; i<ringAtoms.length; i++) {
            res[i] = isHeteroPseudo(getAtom(ringAtoms[i]));
        }
        return res;
    }

    /**
     * gets the ring atoms into the same ring system by walking on ring bonds
     * @param atom starting atom
     * @return ring system, which is the given atom is part of
     */
    private int[] getAtomsRingSystem(MolAtom atom) {
        IntVector res = new IntVector();
        IntVector toProcess = new IntVector();
        toProcess.add(indexOf(atom));
        while (toProcess.size() > 0) {
            int currIdx = toProcess.removeLast();
            MolAtom current = getAtom(currIdx);
            for (int i=0; i<current.getBondCount(); i++) {
                MolBond bond = current.getBond(i);
                int otherIdx = indexOf(bond.getOtherAtom(current));
                // The flood follows ring-flagged bonds only and always includes the start atom. A
                // result of length 1 is skipped by mergeRingsOnSg.
                if (isRingBond(bond) && (!res.contains(otherIdx) && !toProcess.contains(otherIdx))) {
                    toProcess.add(otherIdx);
                }
            }
            res.add(currIdx);
        }
        return res.toArray();
    }

    /**
     * merges chain atoms on the supergraph, with extension
     * of multiple atom merging
     */
    private void mergeChainsOnSg() {
        boolean didMerge = true;
        int runNum = 0;
        // At least two passes always run. Pass 1 only merges along a branch relation (codes 1 and
        // 2) in the direction areMergeableTypes allows. Later passes copy atom2's compatible bonds
        // onto atom i and isolate the connecting bond instead.
        while (didMerge || runNum<2) {
            didMerge = false;
            runNum++;
            for (int i = 0; i < getAtomCount(); i++) { // each atom
                MolAtom atom = getAtom(i);
                IntVector newNeighbours = new IntVector();
                if (atom != null && !isRingPseudo(atom)) {
                    for (int j = 0; j < atom.getBondCount(); j++) { // each bond of atom
                        MolBond bond = atom.getBond(j);
                        if (bond != null) {
                            MolAtom atom2 = bond.getOtherAtom(atom);
                            int merging = areMergeableTypes(atom, atom2, bond);
                            if (merging != 0) {
                                int atom2Index = indexOf(atom2);
                                int comp = checkCompatibility(i, atom2Index);
                                if (comp == 0) {  // incompatible, nothing to do, isolate
                                    isolate(bond);
                                } else if ( (((comp == 1) && (merging != 1)) ||             // merge 2 to 1
                                        ((comp == 2) && (merging != 2))) && runNum == 1 ) {   // merge 1 to 2
                                    MolAtom upper = (comp == 1) ? atom : atom2;
                                    MolAtom lower = (comp == 1) ? atom2 : atom;
                                    // Code 2 merges the current atom away, so its bond list is
                                    // gone and the scan moves to the next atom. Otherwise j steps
                                    // back because atom2's bond was just isolated from this atom's
                                    // list.
                                    myMergeAtoms(lower, upper);
                                    didMerge = true;
                                    if (comp == 2) { // changes on atom
                                        break;
                                    } else {
                                        j--;
                                    }
                                } else if (runNum != 1 && merging != 1) {
                                    switchBonds(atom2Index, i, false, newNeighbours); // keyAtom new neighbours
                                    isolate(bond);
                                    j--;
                                    didMerge = true;
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * converts homology pseudo atom names to atomic numbers
     * @param imp original Molecule
     */
    public static void aliases2AtNum(Molecule imp) {
        MoleculeGraph union = imp.getGraphUnion();
        for (int i=0; i<union.getAtomCount(); i++) {
            MolAtom atom = union.getAtom(i);
            if (atom.getAtno() == 136) {
                String alias = atom.getAliasstr();
                // Aliases and atomic numbers are paired by position in aliases and atNums.
                int pos = ArrayTools.indexInArray(aliases, alias);
                if (pos != -1) {
                    atom.setAliasstr(null);
                    atom.setAtno(atNums[pos]);
                }
            }
        }

    }

    /**
     * converts the placeholder atomic numbers back to pseudo atom aliases
     * @param imp original Molecule
     */
    public static void atNum2aliases(Molecule imp) {
        MoleculeGraph union = imp.getGraphUnion();
        for (int i=0; i<union.getAtomCount(); i++) {
            MolAtom atom = union.getAtom(i);
            // Every atom whose atno appears in atNums is converted, not only atoms converted
            // earlier by aliases2AtNum.
            int pos = ArrayTools.indexInArray(atNums, atom.getAtno() );
            if (pos != -1){
                atom.setAliasstr(aliases[pos]);
                atom.setAtno(136);
            }
        }
    }


    public static void removeRingAtoms(Molecule m) {
        boolean sgMerge = m instanceof Supergraph;
        RingClassifier rc = sgMerge ? new SupergraphBondClassifier() : new BondClassifier();

        boolean valenceCheck = m.isValenceCheckEnabled();
        m.setValenceCheckEnabled(false);
        rc.classify(m);
        // Ring atoms are classified once before any removal and removed by descending index, so
        // the removals do not shift the indices still pending.
        for (int i = m.getAtomCount() - 1; i>=0; i--) {
            if (rc.isRingAtom(i)) {
                m.removeAtom(i);
            }
        }
        m.setValenceCheckEnabled(valenceCheck);
    }

    /**
     * Comparator to match rgroup ID attach numbers too
     */
    private class AttachRgrComparator extends MolComparator {
        int[] attQ = null;
        int[] attT = null;

        int[] rgrQ = null;
        int[] rgrT = null;


        public void setQueryData(Molecule q){
            int atNum = q.getAtomCount();
            attQ = new int[atNum];
            rgrQ = new int[atNum];
            for (int i=0; i<atNum; i++){
                MolAtom atom = q.getAtom(i);
                attQ[i] = atom.getAttach();
                rgrQ[i] = atom.getRgroup();
            }

        }

        public void setTargetData(Molecule t) {
            int atNum = t.getAtomCount();
            attT = new int[atNum];
            rgrT = new int[atNum];
            for (int i=0; i<atNum; i++){
                MolAtom atom = t.getAtom(i);
                attT[i] = atom.getAttach();
                rgrT[i] = atom.getRgroup();
            }

        }

        @Override
        public boolean compareAtoms(int a1, int a2) {
            // Atoms beyond the recorded arrays always match. Otherwise attachment and R-group
            // values must be equal. setQueryData and setTargetData must run before each match.
            if (a1 >= attQ.length || a2 >= attT.length) {
                return true;
            }
            if (attQ[a1] != attT[a2]) {
                return false;
            }
            if (rgrQ[a1] != rgrT[a2]) {
                return false;
            }
            return true;
        }
    }
}
