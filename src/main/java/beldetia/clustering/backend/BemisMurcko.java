/*
 * Clusters molecules by Bemis–Murcko frameworks into a hierarchy with one level per framework
 * produced by a FrameworkReduction. The constructor adds hierarchy levels to match the reduction's
 * level count and registers a callback whose processNewLeaf reduces each new molecule to a series
 * of frameworks, converts each to a unique SMILES, and walks the series from the most reduced to
 * the least, finding or creating one group per level and linking new groups under their parent.
 * The leaf entity is added to the group of the first, least reduced framework.
 * SimpleBMFrameworkReduction yields three frameworks by editing a working molecule held in a
 * field; CalculatorFrameworkReduction delegates to a calculator plugin and yields one.
 */
package beldetia.clustering.backend;

import beldetia.clustering.backend.oa.ChemFormatFactory;
import beldetia.clustering.backend.oa.OALevelSelect;
import beldetia.marvin.modelling.util.U;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.BondClassifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BemisMurcko extends ClustorImpl {

    Log       log     = LogFactory.getLog(BemisMurcko.class);
    private FrameworkReduction fw = new SimpleBMFrameworkReduction();

    public BemisMurcko(ChemFormatFactory ff) {
        super(ff,2);
        setStoreClusterRepresentantIntermediate();
        setStoreFirstParentID();
        if (ff.isLeavesStored()) setStoreLeavesFirstParentID();
        // Calls addLevel getLevelCount()-1 times, i.e. twice for the default three-framework
        // reduction.
        for (int i=1;i<fw.getLevelCount();i++) getHC().addLevel();
                
        if (log.isTraceEnabled()) {
            log.trace("construct BemisMurcko");
        }
        HC.Callback<Molecule> ccb = new HC.Callback<Molecule>(0) {

            // bmf[i] and smi[i] share an index, and framework i is stored at level i+1.
            public void processNewLeaf(Entity node, Entity rawnode, Molecule rawmol) {
                super.processNewLeaf(node,rawnode,rawmol);
                if (log.isTraceEnabled()) {
                    log.trace("processNewLeaf() node: "+node);
                }
                Molecule[] bmf = fw.reduce(rawmol);
                String[] smi = new String[bmf.length];
                if (log.isTraceEnabled()) {
                    log.trace("Original:\n"+rawmol.toFormat("sdf"));
                    for (int i=0;i<bmf.length;i++)
                        log.trace("BMF "+i+":\n"+bmf[i].toFormat("sdf"));
                }
                for (int i = 0; i < bmf.length; i++) {
                    smi[i] = bmf[i].toFormat("smiles:u");
                    // Because failed conversions become the empty string, all such frameworks at
                    // one level share a single group keyed by "".
                    if (smi[i] == null) {
                        //...erroneous molecule, silently ignore
                        smi[i] = "";
                    }
                }
                if (log.isTraceEnabled()) {
                    log.trace("..Murcko smiles series: " + U.sel(smi));
                }
                EntityGroup g = null;
                // Goes from the most reduced framework down to the least. Only the first step
                // searches a whole level; each later step searches only the children of the
                // previous group, so an identical SMILES under two different parents gives two
                // separate groups.
                for (int i = smi.length - 1; i >= 0; i--) {
                    //...SMILES value used to look up the group
                    SimplePQValue gq = new SimplePQValue(crSmiles.getPropertyDescriptor());
                    gq.setStringValue(smi[i]);
                    if (g==null) {
                        g = hc.getGroup(i+1, gq);
                        if (g == null) {
                            if (log.isTraceEnabled()) {
                                log.trace("..Alloc new top level groupgroup");
                            }

                            g = addGroup(i+1,"murckogroup",bmf[i],smi[i],null,null);
                        }
                    } else {
                        //...first check would the group be available for "current level"
                        EntityGroup gn = hc.getGroup(g.getHierarchic(),gq);
                        if (gn==null) {
                            //..ok, allocate a new group and store the previous (it's ID) as a parent ID
                            //  to handle efficiently the hierarchic operations
                            gn = addGroup(i+1,"murckogroup",bmf[i],smi[i],null,null);
                            // The new group is attached under its parent before g moves down, so
                            // the next iteration searches inside it.
                            g.getHierarchic().AddSubtree(gn);
                            if (isFirstParentIDStored())
                                firstParent.setPropertyInt(gn.properties(),g.getIndex());
                        }
                        g = gn;
                    }
                }
                // After the loop g is the group for bmf[0], the least reduced framework, and the
                // leaf joins only that group.
                g.add(node);
                
                if (isLeavesFirstParentIDStored())
                    setFirstParentAssociation(node,g);
                
                if (log.isTraceEnabled()) {
                    log.trace("..finished.");
                }
                
            }
            
        };

        getHC().addRMDecorator(ccb);
    }

    public String getShortName() {
        return "BM";
    }

    public String getLongName() {
        return "Bemis and Murcko framework based clustering";
    }

    public String getClusteringSummary() {
        return "Single level BM clustering using default framework reduction";
    }
    
    OALevelSelect prefl = OALevelSelect.parseStatement("finest-1");

    /**
     * The same parsed selection is returned on every call; it is parsed once per instance.
     */
    public OALevelSelect getPreferredLevel() {
        return prefl;
    }

    public static interface FrameworkReduction {
        public Molecule[] reduce(Molecule in);
        public int getLevelCount();
    }

    public static class CalculatorFrameworkReduction implements FrameworkReduction {

        CalculatorPlugin calc;

        public CalculatorFrameworkReduction(CalculatorPlugin c) {
            this.calc = c;
        }

        public Molecule[] reduce(Molecule m0) {
            // Works on a clone, so standardize does not alter the caller's molecule; any exception
            // from the plugin is printed and null is returned.
            Molecule m = m0.cloneMolecule();
            calc.standardize(m);
            try {
                calc.setMolecule(m);
                calc.run();
                return new Molecule[] { calc.getResultMolecule() };
            } catch (Exception e) {
                System.err.println("Exception: " + e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        public int getLevelCount() { return 1; }

    }

    public static class SimpleBMFrameworkReduction implements FrameworkReduction {

        /**
         * Working molecule shared by the private steps, so one instance can serve only one reduce
         * call at a time.
         */
        protected Molecule bmf;
        private BondClassifier bc = new BondClassifier();

        /**
         * Removes explicit hydrogens and clears charge, flags, query properties and labels on
         * every atom. When the keep flags are false, every atom becomes carbon (atomic number 6)
         * and every bond is set to type 1.
         */
        protected void generalize(boolean keepAtomTypes, boolean keepBondTypes) {
            //...remove explicit hydrogens
            bmf.hydrogenize(false);
            for (int i = 0; i < bmf.getAtomCount(); i++) {
                MolAtom ma = bmf.getAtom(i);
                ma.setCharge(0);
                ma.setFlags(0);
                ma.clearQProps();
                ma.clearExtraLabel();
                ma.clear();
                if (!keepAtomTypes) {
                    ma.setAtno(6);
                }
            }
            for (int i = 0; i < bmf.getBondCount(); i++) {
                MolBond mb = bmf.getBond(i);
                mb.setFlags(0, -16);
                if (!keepBondTypes) {
                    mb.setType(1);
                }
            }
        }

        /**
         * Repeatedly removes a two-bonded atom whose two neighbours are not yet bonded and joins
         * those neighbours directly, restarting the scan after each change because removal shifts
         * atom indices. A linker chain between two rings collapses to one bond, and a six-membered
         * ring shrinks atom by atom to a triangle, where each atom's neighbours are already
         * bonded.
         */
        private void reduceGraph() {
            boolean found = true;
            while (found) {
                found = false;
                for (int i = 0; !found && i < bmf.getAtomCount(); i++) {
                    MolAtom ai = bmf.getAtom(i);
                    if (ai.getBondCount() == 2) {
                        MolAtom a1 = ai.getLigand(0);
                        MolAtom a2 = ai.getLigand(1);
                        if (a1.getBondTo(a2) == null) {
                            bmf.add(new MolBond(a1, a2));
                            bmf.removeBond(ai.getBond(0));
                            bmf.removeBond(ai.getBond(1));
                            bmf.removeAtom(ai);
                            found = true;
                        }
                    }
                }
            }
        }

        /**
         * With keepStub false, terminal atoms are deleted until none are left, which strips every
         * acyclic branch and keeps rings and the chains between them. With keepStub true, a
         * terminal atom goes only if its neighbour is also terminal, and the terminal ligands of
         * an atom that has at most one non-terminal neighbour are removed.
         */
        private void removeSideChains(boolean keepStub) {
            bc.classify(bmf);
            boolean found = true;
            while (found) {
                found = false;
                for (int i = 0; !found && i < bmf.getAtomCount(); i++) {
                    if (bmf.getAtom(i).getBondCount() == 1) {
                        if (keepStub) {
                            //...keep substituents if next atom is connected to more then 1 atom
                            MolAtom n = bmf.getAtom(i).getLigand(0);
                            if (n.getBondCount() == 1) {
                                bmf.removeAtom(i);
                                found = true;
                            }
                        } else {
                            bmf.removeAtom(i);
                            found = true;
                        }
                    } else if (keepStub) {
                        int nmn = 0; //number of non-terminal neighbours
                        MolAtom ai = bmf.getAtom(i);
                        MolAtom[] ligands = ai.getLigands();
                        for (int j = 0; j < ligands.length; j++) {
                            if (ligands[j].getBondCount() > 1) {
                                nmn++;
                                ligands[j] = null;
                                if (nmn > 1) {
                                    break;
                                }
                            }
                        }
                        if (nmn <= 1) {
                            for (int j = 0; j < ligands.length; j++) {
                                if (ligands[j] != null) {
                                    bmf.removeAtom(ligands[j]);
                                    found = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Keeps the fragment with the most atoms plus implicit hydrogens; since the comparison is
         * strict, a tie keeps the earlier fragment.
         */
        private void removeSmallFragments() {
            Molecule[] frags = bmf.convertToFrags();
            bmf = frags[0];
            int bmfs = bmf.getAtomCount() + bmf.getImplicitHcount();
            for (int i = 1; i < frags.length; i++) {
                int fs = frags[i].getAtomCount() + frags[i].getImplicitHcount();
                if (fs > bmfs) {
                    bmf = frags[i];
                    bmfs = fs;
                }
            }
        }

        public int getLevelCount() { return 3; }
        
        /**
         * ret[0] keeps atom and bond types, ret[1] is the same graph with generic atoms and bonds,
         * and ret[2] is ret[1] after contraction. The first two are clones because bmf keeps
         * changing; ret[2] is the working molecule itself.
         */
        public Molecule[] reduce(Molecule mol) {
            Molecule[] ret = new Molecule[3];
            //calculate murcko framework
            bmf = mol.cloneMolecule();
            bmf.clearProperties();
            removeSmallFragments();
            generalize(true, true);
            removeSideChains(false);
            // An acyclic molecule is stripped to one atom: propane C-C-C becomes C-C and then C,
            // which has no bonds left and is not removed.
            if (bmf.getAtomCount() == 1) {
                //...molecule with 1 starting atom.
                bmf.getAtom(0).setAtno(6);
            }
            ret[0] = bmf.cloneMolecule();
            generalize(false, false);
            ret[1] = bmf.cloneMolecule();

            reduceGraph();
            ret[2] = bmf;
            return ret;
        }        
                
    }

}
