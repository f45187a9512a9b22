/*
 * Matches two Markush structures atom for atom by searching their graph unions, with an extra
 * comparator that makes matched atoms agree in Markush features. setQuery and setTarget first
 * expand S-groups and deconvert homologies. Then convertMultipositionBonds rewrites multicenter
 * atoms as plain bonds, keeping a copy taken before the rewrite. The graph union of the rewritten
 * diagram is cloned into a new Molecule and given to the superclass. MarkushPerfectComparator
 * reads R-group numbers and attachment orders from the rewritten diagrams and repeating-unit
 * S-group signatures from the copies, indexed by atom position, and vetoes pairs that differ.
 */
package beldetia.sss.search;

import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.util.ArrayList;
import java.util.Collections;

class MarkushPerfectSearch extends StructureSearch {


    /**
     * Target diagram after expansion, deconversion and multicenter rewriting; the comparator reads
     * R-group and attachment data from it.
     */
    private Molecule targetMarkushDiagram = null;
    /**
     * Target diagram before the multicenter rewrite, or the same object when nothing was
     * rewritten; the source of S-group signatures.
     */
    private Molecule targetMarkushDiagramNonConv = null;
    /**
     * Graph union of the rewritten target; the superclass searches a copy of it.
     */
    private MoleculeGraph targetOrigUnion;
    /**
     * Query counterparts of the three target fields above, filled by setQuery the same way.
     */
    private Molecule queryMarkushDiagram = null;
    private Molecule queryMarkushDiagramNonConv = null;
    private MoleculeGraph queryOrigUnion;

    //alias set on converted multicenter atoms
    final String MULTIPOS_PSEUDO = "multipos_multicenter";

    public void setTarget(Molecule mol) {
        if (mol != null) {
            // Preparation runs before the diagram is stored, so the comparator and the union both
            // see the expanded, deconverted form.
            mol.expandSgroups();
            HomologyConversionUtil.deconvertHomologies(mol, true);
        }
        targetMarkushDiagram = mol;

        // Must run after targetMarkushDiagram is set, since it reads and rewrites that field; a
        // null target leaves the non-converted copy null.
        convertMultipositionBonds(false);
        if (mol != null) {
            targetOrigUnion = mol.getGraphUnion();
            // The superclass receives a new Molecule filled by clonecopy from the union, not the
            // union object itself.
            super.setTarget(makeMolecule(targetOrigUnion));
        } else {
            super.setTarget(null);
        }
    }

    private Molecule makeMolecule(MoleculeGraph oldUnion) {
        Molecule newUnion = new Molecule();
        oldUnion.clonecopy(newUnion);
        return newUnion;
    }

    /**
     * exclude is not used; this behaves as setTarget(mol).
     */
    public void setTarget(Molecule mol, int[] exclude) {
        setTarget(mol);
    }

    public void setQuery(Molecule mol) {
        if (mol != null) {
            mol.expandSgroups();
            HomologyConversionUtil.deconvertHomologies(mol, true);

        }
        queryMarkushDiagram = mol;

        // Same order as setTarget: rewrite first, then take the union.
        convertMultipositionBonds(true);

        queryOrigUnion = mol.getGraphUnion();
        super.setQuery(makeMolecule(queryOrigUnion));
    }

    protected void selectInitMode() {
        // Initialization mode 0 is applied to this search and to the query-side search sub.
        int im = 0;
        setInitMode(im);
        // sub.targetInit is cleared for the call and restored afterwards, so sub.setInitMode runs
        // without it.
        InitializationIndicator save_ti = sub.targetInit;
        sub.targetInit = null;
        sub.setInitMode(im);
        sub.targetInit = save_ti;
    }

    protected void selectStereoModel() {
        MolSearchOptions mso = getSearchOptions();
        if (mso.getStereoModel() == 3) { // only for Markush-Markush perfect search
            mso.setStereoModel(0);
        }
    }

    protected void createMolComparators() {
        super.createMolComparators();
        // The standard comparators stay in place, and this one adds the Markush checks.
        addComparator(new MarkushPerfectComparator());
    }

    protected void initSearch() throws SearchException {
        // Forced before super.initSearch so it applies to this run.
        searchOptions.setKeepQueryOrder(true);
        super.initSearch();
    }

    private class MarkushPerfectComparator extends MolComparator {
        /**
         * Per-atom tables for query and target: R-group numbers, S-group signatures and attachment
         * orders, filled in setQuery and setTarget.
         */
        int[] qRgNo = null;
        int[] tRgNo = null;
        String[] qSg = null;
        String[] tSg = null;
        int[][] qAtt = null;
        int[][] tAtt = null;

        public boolean compareAtoms(int ai1, int ai2) {
            // The per-atom tables are indexed by the atom indices these calls return.
            int a1 = getOrigQueryAtom(ai1);
            int a2 = getOrigTargetAtom(ai2);

            // Root atoms carry -2 and R-group member atoms their R-group id, so a root atom never
            // pairs with a member atom, nor do members of different R-groups.
            int qrgno = qRgNo[a1];
            int trgno = tRgNo[a2];
            if (qrgno != trgno) {
                return false;
            }
            // Signatures are compared ignoring case; two atoms in no repeating-unit group both
            // hold the empty string and pass.
            if (!qSg[a1].equalsIgnoreCase(tSg[a2])) {
                return false;
            }
            MolAtom ma1 = MarkushPerfectSearch.this.sub.atoms[a1];
            MolAtom ma2 = MarkushPerfectSearch.this.atoms[a2];
            if (ma1.getMaxRepetitions() != ma2.getMaxRepetitions()) {
                return false;
            }

            if (!compareAttachments(a1, a2)) {
                return false;
            }
            return true;
        }

        private boolean compareAttachments(int q, int t) {
            // If either table is missing, they match only when both are.
            if (qAtt == null || tAtt == null) {
                return qAtt == tAtt;
            }
            int[] qA = qAtt[q];
            int[] tA = tAtt[t];
            // Attachment orders must agree in count and, position by position, in value.
            if (qA.length != tA.length) {
                return false;
            }
            for (int i = 0; i < qA.length; i++) {
                if (qA[i] != tA[i]) {
                    return false;
                }
            }
            return true;
        }

        public void setQuery(Molecule q) {
            super.setQuery(q);
            // R-group and attachment data come from the rewritten diagram, S-group signatures from
            // the pre-rewrite copy, each sized by the union's atom count.
            qRgNo = getRgroupNumbers(queryMarkushDiagram, q.getAtomCount());
            qSg = getSgroupProperties(queryMarkushDiagramNonConv, q.getAtomCount());
            qAtt = getAttachmentNumbers(queryMarkushDiagram, q.getAtomCount());
        }

        public void setTarget(Molecule t) {
            super.setTarget(t);
            // With no target, the target tables keep their previous contents.
            if (t != null) {
                tRgNo = getRgroupNumbers(targetMarkushDiagram, t.getAtomCount());
                tSg = getSgroupProperties(targetMarkushDiagramNonConv, t.getAtomCount());
                tAtt = getAttachmentNumbers(targetMarkushDiagram, t.getAtomCount());
            }
        }

        private int[][] getAttachmentNumbers(Molecule targetMarkushDiagram, int atomCount) {
            int[][] att = new int[atomCount][];
            for (int i = 0; i < atomCount; i++) {
                // Reads each atom's attachment orders through MolImportUtil, so row i belongs to
                // atom i of the diagram.
                att[i] = MolImportUtil.getAttachmentOrders(targetMarkushDiagram.getAtom(i));
            }

            return att;
        }

        private int[] getRgroupNumbers(Molecule m, int atomCount) {
            int[] rgNums = new int[atomCount];
            int ac = 0;
            Molecule root;
            // For an R-group molecule the root's atoms come first; a plain molecule is its own
            // root.
            if (m instanceof RgMolecule) {
                root = ((RgMolecule) m).getRoot();
            } else {
                root = m;
            }

            // Root atoms get -2. Example: a root of 5 atoms and one R1 member of 2 atoms give
            // [-2,-2,-2,-2,-2,1,1].
            ac += setMolRno(rgNums, root, 0, -2);

            if (m instanceof RgMolecule) {
                RgMolecule rgm = (RgMolecule) m;
                int rgroupCount = rgm.getRgroupCount();
                // Members are written after the root in R-group, then member, order; each block
                // starts at the running count ac.
                for (int i = 0; i < rgroupCount; i++) {
                    int id = rgm.getRgroupId(i);
                    int rgroupMemberCount = rgm.getRgroupMemberCount(i);
                    for (int j = 0; j < rgroupMemberCount; j++) {
                        Molecule rdef = (Molecule) rgm.getRgroupMember(i, j);
                        ac += setMolRno(rgNums, rdef, ac, id);
                    }                    
                }
            }

            return rgNums;
        }

        /**
         * Writes rgNo into as many slots as m has atoms, starting at startIdx, and returns that
         * count so the caller can advance.
         */
        private int setMolRno(int[] rgNums, Molecule m, int startIdx, int rgNo) {
            int ac = m.getAtomCount();
            for (int j = 0; j < ac; j++) {
                rgNums[startIdx + j] = rgNo;
            }
            return ac;
        }

        private String[] getSgroupProperties(Molecule m, int aCount) {
            String[] ret = new String[aCount];
            ArrayList<Sgroup> sgl = new ArrayList<Sgroup>();
            // Only repeating-unit S-groups that PolymerUtil does not class as polymer take part.
            for (int i = 0; i < m.getSgroupCount(); i++) {
                Sgroup sg = m.getSgroup(i);
                //ignore polymer sgroups
                if (sg instanceof RepeatingUnitSgroup && (!PolymerUtil.isPolymerSgroup(sg))) {
                    sgl.add(m.getSgroup(i));
                }
            }
            Sgroup[] sg = new Sgroup[sgl.size()];
            sgl.toArray(sg);

            for (int j = 0; j < aCount; j++) {
                MolAtom ma = m.getAtom(j);
                ArrayList<String> al = new ArrayList<String>();
                for (int i = 0; i < sg.length; i++) {
                    if (sg[i].hasAtom(ma)) {
                        // Each group containing the atom adds its subscript followed by its
                        // connectivity.
                        al.add(sg[i].getSubscript() + sg[i].getConnectivity());
                    }
                }

                // An atom in no group gets the empty string; otherwise the sorted entries are
                // joined and their count appended, so entries nht and mhh give mhhnht2.
                ret[j] = "";
                if (al.size() > 0) {
                    Collections.sort(al); //to make the groups comparable
                    for (int i = 0; i < al.size(); i++) {
                        ret[j] += al.get(i);
                    }
                    ret[j] += al.size();
                }
            }

            return ret;
        }
    }

    /**
     * Keeps a clone of the diagram taken before rewriting; with no target the copy is null and
     * nothing is rewritten.
     */
    private void convertMultipositionBonds(boolean processQuery) {
        if (processQuery) {
            queryMarkushDiagramNonConv = (Molecule) queryMarkushDiagram.cloneMolecule();
        } else {
            if (targetMarkushDiagram == null) {
                targetMarkushDiagramNonConv = targetMarkushDiagram;
                return;
            }
            targetMarkushDiagramNonConv = (Molecule) targetMarkushDiagram.cloneMolecule();
        }

        Molecule molToProc = processQuery ? queryMarkushDiagram : targetMarkushDiagram;

        boolean hasChanged = false;
        // An R-group molecule is rewritten in its root and in each member separately.
        if (molToProc instanceof RgMolecule) {
            RgMolecule rgMol = (RgMolecule) molToProc;
            hasChanged |= convertMultiposInMol(rgMol.getRoot());
            for (int r = 0; r < rgMol.getRgroupCount(); r++) {
                for (int rM = 0; rM < rgMol.getRgroupMemberCount(r); rM++) {
                    hasChanged |= convertMultiposInMol(rgMol.getRgroupMember(r, rM));
                }
            }
        } else {
            hasChanged |= convertMultiposInMol(molToProc);
        }

        // If no multicenter atom was found, the clone is dropped and the non-converted field
        // points at the diagram itself.
        if (!hasChanged) {
            if (processQuery) {
                queryMarkushDiagramNonConv = queryMarkushDiagram; //no multipos in the markush
            } else {
                targetMarkushDiagramNonConv = targetMarkushDiagram;
            }
        }
    }

    /**
     * Rewrites each multicenter atom of molToProc in place and returns true if any was found.
     */
    private boolean convertMultiposInMol(Molecule molToProc) {
        boolean hasMultipos = false;
        for (int i = 0; i < molToProc.getAtomCount(); i++) {
            MolAtom multiCenterA = molToProc.getAtom(i);
            if (multiCenterA.getAtno() == 137) { //multicenter
                int bondType = MolBond.SINGLE;
                hasMultipos = true;

                // The atom is kept, given number 136 and the MULTIPOS_PSEUDO alias; it is removed
                // below only when it has a type-9 bond.
                multiCenterA.setAtno(136);
                multiCenterA.setAliasstr(MULTIPOS_PSEUDO);

                boolean isCoord = false;
                MolAtom bondOtherEnd = multiCenterA;
                // With a type-9 bond, the new bonds start from that bond's other atom and take
                // type 9, and with several such bonds the last one counts; otherwise they start
                // from the multicenter atom and are single.
                for (int b = 0; b < multiCenterA.getBondCount(); b++) {
                    if (multiCenterA.getBond(b).getType() == 9) {
                        isCoord = true;
                        bondOtherEnd = multiCenterA.getBond(b).getOtherAtom(multiCenterA);
                        bondType = 9;
                    }
                }

                // One new bond goes from that start atom to each atom of the multicenter S-group
                // containing the atom.
                MulticenterSgroup msg = molToProc.findContainingMulticenterSgroup(multiCenterA);
                for (int msgI = 0; msgI < msg.getAtomCount(); msgI++) {
                    MolAtom msgA = msg.getAtom(msgI);

                    MolBond bond = new MolBond(bondOtherEnd, msgA, bondType);
                    molToProc.add(bond);
                }

                // With a type-9 bond the start atom already carries the new bonds, so the
                // multicenter atom is removed.
                if (isCoord) {
                    molToProc.removeAtom(multiCenterA);
                }

            }
        }

        return hasMultipos;
    }

}
