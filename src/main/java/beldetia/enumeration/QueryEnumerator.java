/*
 * Picks which query atoms and bonds of a molecule to enumerate so that the expansion count stays
 * near ENUM_MAX, then hands the marked clone to CombinationEnumerator. setMol runs
 * chooseToEnumerate, which tags atoms of a clone with a "MARKED" query property. It selects marked
 * list and R-group atoms cheapest first, recounting with an ExpansionCounter after each step and
 * undoing choices that push the count over the limit. It then treats query bonds the same way,
 * ordered by their number of alternatives. enumNo keeps the last count, and hasMoreElements0
 * requires it to exceed 1.
 */
package beldetia.enumeration;

import beldetia.sss.search.AtomRearranger;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/**
 * Enumerates query atom/bond lists.
 */
public class QueryEnumerator extends CombinationEnumerator {
    
    /**
     * The bound the selection tries to keep the expansion count under; both selection loops stop
     * once enumNo reaches it.
     */
    private final long ENUM_MAX = 100L;
    
    /**
     * Values of the MARKED query property on atoms: CHOOSE means selected for enumeration,
     * NOT_SELECTED means not yet selected, and DONT_CHOOSE means excluded.
     */
    private final int CHOOSE = -1;
    
    private final int NOT_SELECTED = 0;
    
    private final int DONT_CHOOSE = -2;
    
    /**
     * Element 0 is a count, and elements 1..count are the atom indexes of the neighbours marked by
     * the latest markBondsImplicitly call, so only those can be reverted.
     */
    private int[] rollback = null;       
    
    private long enumNo;

    
    protected QueryEnumerator() {
    }

    
    public QueryEnumerator(Molecule molP) {
        setMol(molP);
    }

    
    @Override
    public Object clone() {
        return (QueryEnumerator) super.clone();
    }

    
    /**
     * The requested features are ignored; the mask passed on is always 1048.
     */
    @Override
    protected void setFeatures(int features) {
        super.setFeatures(1048);
    }
    
    
    /**
     * Sets the molecule to be enumerated. The original molecule is not modified.
     * @param molP the molecule to be enumerated
     */
    @Override
    public void setMol(Molecule molP) {
            // Marking happens on a clone, and the clone, not molP, is what the superclass
            // enumerates.
            Molecule markedMol = chooseToEnumerate(molP);
            super.setMol(markedMol);
            super.setFeatures(1048);
    }
    
    
    @Override
    public boolean hasMoreElements0() {
        // Returns false whenever the last count is 1 or less, so a count left at its starting
        // value of 1 yields nothing.
        return super.hasMoreElements0() && enumNo > 1L; 
    }
    
    
    /**
     * Chooses among the marked elements the atoms and/or bonds to enumerate
     */
    private Molecule chooseToEnumerate(Molecule molP){
        ExpansionCounter ec = new ExpansionCounter();
        ec.setLicenseEnvironment("FreeMarkushEnumerationForInternalUseLicenseEnvironment");
        ec.anyQueryBond = true;
        enumNo = 1L;
        
        Molecule qmol = molP.cloneMolecule();
        int c = qmol.getAtomCount();
        MolAtom[] atoms = qmol.getAtomArray();
        MolAtom leaf;
        int found = 0;
        // First pass over the clone: candidates are only counted, atoms with atomic number 131
        // become DONT_CHOOSE and the rest NOT_SELECTED. isCandidate gets the original molecule for
        // R-group lookups, but the clone's atom.
        for(int i=0; i<c; i++){
            if(isCandidate(molP, atoms[i])){
                found++;
            } else if(atoms[i].getAtno()==131){
                atoms[i].setQProp("MARKED", DONT_CHOOSE);
            } else {
                atoms[i].setQProp("MARKED", NOT_SELECTED);
            }
        }
        if(found>0){
            AtomRearranger ar = new AtomRearranger(qmol);
            
            /** def cand: 
             *  0: index
             *  1: element type frequency/number of R-group members
             *  2: column 1 times the element type probability, scaled by 10000
             */
            int[][] cand = new int[found][3]; //def & above
            found = 0; //cand.length in the next lines
            
            RgMolecule rgmol;
            for(int i=0; i<c; i++){
                if(isMarkedAtom(atoms[i])){
                    cand[found][0] = i;
                    
                    // Weight is the number of alternatives times the atom type probability, times
                    // 10000, truncated: a three-element list with probability 0.25 gets 7500.
                    // Marked atoms of other kinds keep 0 in both columns and so sort first.
                    if(atoms[i].getAtno()==128){
                        cand[found][1] = atoms[i].getList().length;
                        cand[found][2] = (int) (cand[found][1] * ar.getAtomTypeProb(128, atoms[i])*10000.0); 
                    } else if(atoms[i].getAtno()==134){
                        rgmol = ((RgMolecule)qmol);
                        cand[found][1] = rgmol.getRgroupMemberCount(atoms[i].getRgroup()-1);
                        cand[found][2] = (int) (cand[found][1] * ar.getAtomTypeProb(atoms[i].getAtno(), atoms[i])*10000.0);                             
                    }
                    
                    found++;
                    atoms[i].setQProp("MARKED", NOT_SELECTED);
                }
            }
            
            // Sorting..
            for(int i=cand.length-1; i>=1; i--){
                for(int j=0; j<i; j++){
                    if(cand[j][2]>cand[j+1][2] || (cand[j][2]==cand[j+1][2] && cand[j][1]>cand[j+1][1])){
                            change(cand[j], cand[j+1]);                        
                    }             
                }    
            }
            
            // Deciding which atoms are to be enumerated..
            for(int index=0; index<found && enumNo<ENUM_MAX; index++){
                atoms[cand[index][0]].setQProp("MARKED", CHOOSE);
                markBondsImplicitly(atoms[cand[index][0]]);                
                try {
                    enumNo = getEnumCount(qmol, ec);
                    
                    if(enumNo>ENUM_MAX){
                        for(int i=1; i<=rollback[0]; i++){
                            leaf = qmol.getAtom(rollback[i]);
                            leaf.setQProp("MARKED", NOT_SELECTED);
                        }
                        enumNo = getEnumCount(qmol, ec);
                    }
                    
                    if(enumNo>ENUM_MAX){
                        atoms[cand[index][0]].setQProp("MARKED", DONT_CHOOSE);
                        enumNo = getEnumCount(qmol, ec);
                    }
                } catch(ExpansionCounter.ArithmeticOverflowException e){
                    e.printStackTrace();
                } catch (ExpansionException e){
                    e.printStackTrace();
                }
            }
        }
        MolBond[] bonds = qmol.getBondArray();
        int b = bonds.length;
        // Element 0 of ind_bonds holds how many bonds were collected; entries from 1 on hold bond
        // indexes, and len_bonds gives each bond's number of alternatives at the same position.
        int[] ind_bonds = new int[b+1];
        int[] len_bonds = new int[b+1];
        int count;
        
        for(int j=0; j<b; j++){
            
            if(isCandidate(bonds[j])){
                count = toCount(bonds[j].getType());
                
                
                if(count>1){
                    ind_bonds[0]++;
                    ind_bonds[ind_bonds[0]] = j;
                    len_bonds[ind_bonds[0]] = count;
                }
            }    
        }
        

        
        // Bubble sort, ascending by number of alternatives, swapping both arrays at the same
        // position so they stay aligned.
        for(int i=ind_bonds[0]; i>=2; i--){
            for(int j=1; j<i; j++){
                if(len_bonds[j]>len_bonds[j+1]){
                        change(len_bonds, j);
                        change(ind_bonds, j);                   
                }                
                
                
            }
        }       
        
        for(int index=1; index<=ind_bonds[0] && enumNo<ENUM_MAX; index++){
            
            // A bond is selected only if the projected count stays within the limit. At enumNo 40,
            // a two-way bond projects 80 and is marked. If the recount then gives 80, the next
            // two-way bond projects 160 and is excluded instead.
            if(choosableBond(bonds[ind_bonds[index]]) && enumNo*len_bonds[index]<=ENUM_MAX){
                markBond(bonds[ind_bonds[index]]); 
            } else {
                unmarkBond(bonds[ind_bonds[index]]); 
            }
            try {
                enumNo = getEnumCount(qmol, ec);
            } catch(ExpansionCounter.ArithmeticOverflowException e){
                e.printStackTrace();
            } catch (ExpansionException e){
                e.printStackTrace();
            }
        }
        
        return qmol;
    }
    
    /**
     * Gets elements of an R-group.
     * @param molP the R-group molecule
     * @param i the index of the R-group atom
     * @return an atom list of the first atoms of the members of the R-group
     */
    private MolAtom getRgroupList(Molecule molP, int i){
        // Builds a list atom of atomic number 128 from the atomic number of atom 0 of each member,
        // in member order, keeping duplicates: members starting with 7 and 8 give {7, 8}.
        MolAtom[] atoms = molP.getAtomArray();
        int[] list;
        RgMolecule rgmol = (RgMolecule)molP;
        int memberCount;
        int groupIndex = atoms[i].getRgroup()-1;
        memberCount = rgmol.getRgroupMemberCount(groupIndex);
        list = new int[memberCount];
        for (int memberIndex=0; memberIndex<memberCount; memberIndex++) {
            list[memberIndex] = rgmol.getRgroupMember(groupIndex, memberIndex)
                    .getAtom(0).getAtno();
        }
        MolAtom atom = new MolAtom(128);
        atom.setList(list);
        return atom;
    }
    
    private long getEnumCount(Molecule qmol, ExpansionCounter ec) throws ExpansionException{
        // The molecule is set again on every call, so marks changed since the last count are seen;
        // exceptions go to the caller.
        ec.setMolecule(qmol);
        return ec.countExpansions();
    }
    
    private void change(int[] a, int[] b){
        int c;
        for(int i=0; i<b.length; i++){
            c = a[i];
            a[i] = b[i];
            b[i] = c;
        }
    }
    
    private void change(int[] a, int i){
        int c;
        c = a[i];
        a[i] = a[i+1];
        a[i+1] = c;
    }
    
    private void markBondsImplicitly(MolAtom ma){
        MolAtom neigh;
        int l = ma.getBondCount();
        rollback = new int[l+1];
        
        for(int i=l-1; i>=0; i--){
            if (ma.getBond(i).isQuery()){
                neigh = ma.getBond(i).getOtherAtom(ma);
                // Only neighbours with atomic number up to 109 that are still unselected are
                // marked, so earlier choices and exclusions are kept.
                if(neigh.getAtno()<=109 && neigh.getQPropAsInt("MARKED")==NOT_SELECTED){
                    neigh.setQProp("MARKED", CHOOSE);
                    rollback[0]++;
                    rollback[rollback[0]] = neigh.getParent().indexOf(neigh);
                }
            }
        }
    }
    
    /**
     * Checks whether an atom list or R-group atom can be selected for enumeration.
     * Atom lists containing carbon or hydrogen are marked as not choosable.
     * @param mol the original molecule
     * @param atom the MolAtom to check
     * @return true if the atom can be selected for enumeration, false otherwise
     */
    private boolean isCandidate(Molecule mol, MolAtom atom){
        int atNo = atom.getAtno();

        
        if(atNo==128){
            for(int j=atom.getList().length-1; j>=0; j--){
                if(atom.getList()[j]==6 || atom.getList()[j]==1){
                    atom.setQProp("MARKED", DONT_CHOOSE);
                    return false;
                }
            }
            return true;
        } else if(atNo==134 && mol instanceof RgMolecule){
            RgMolecule rgmol = (RgMolecule)mol;
            int groupIndex = rgmol.findRgroupIndex(atom.getRgroup());
            int memberCount = rgmol.getRgroupMemberCount(groupIndex);
            int atomCount;
            Molecule memberMol;
            for(int memberIndex=0; memberIndex<memberCount; memberIndex++){
                memberMol = rgmol.getRgroupMember(groupIndex, memberIndex);
                // A member is rejected if it has no more atoms than the R atom has bonds. It is
                // also rejected if it has exactly one more atom and its first atom's atomic number
                // is above 109, 1 or 6, or if any of its atoms is above 109 with a positive attach
                // value. Example: for an R atom with one bond, a two-atom member starting with 6
                // is rejected.
                if(memberMol.getAtomCount()-atom.getBondCount()<1){
                    return false;
                }
                
                atomCount = memberMol.getAtomCount();
                atNo = memberMol.getAtom(0).getAtno();
                
                if(memberMol.getAtomCount()-atom.getBondCount()==1 && 
                   (atNo>109 || atNo==1 || atNo==6)){
                    return false;
                }
                
                for(int atomIndex=0; atomIndex<atomCount; atomIndex++){
                    if(memberMol.getAtom(atomIndex).getAtno()>109 &&
                       memberMol.getAtom(atomIndex).getAttach()>0){
                        return false;
                    }
                }
            }
            
            return true;
        }
        
        return false;
    }
    
    private boolean isCandidate(MolBond bond){
        if(bond.getType()==0){
            return false;
        }
        if(choosableBond(bond) && bond.isQuery()){
            return true;
        }
        return false;
    }   


    /**
     * Checks if a bond can be chosen or not.
     * @param b the bond to be chosen
     * @return false if either atom must not be chosen or both atoms are already chosen
     */
    private boolean choosableBond(MolBond b){
        
        int a1 = b.getAtom1().getQPropAsInt("MARKED");
        int a2 = b.getAtom2().getQPropAsInt("MARKED");
        // A bond with one end CHOOSE and the other NOT_SELECTED is still choosable, so marking it
        // selects the other end too.
        if(a1==DONT_CHOOSE || a2==DONT_CHOOSE || (a1==CHOOSE && a2==CHOOSE)){
            return false;
        }
        return true;
    }  
    
    
    private void markBond(MolBond b){
        // Re-checks first, so a DONT_CHOOSE end is never overwritten.
        if(choosableBond(b)){
        b.getAtom1().setQProp("MARKED", CHOOSE);
        b.getAtom2().setQProp("MARKED", CHOOSE);}
    }  
 
    
    private void unmarkBond(MolBond b){
        MolAtom a1 = b.getAtom1();

        // Excludes the bond by setting one end to DONT_CHOOSE: atom1 if it is unselected,
        // otherwise atom2, whatever atom2's current mark is.
        if(a1.getQPropAsInt("MARKED")==NOT_SELECTED){
            a1.setQProp("MARKED", DONT_CHOOSE);
        }else{
            b.getAtom2().setQProp("MARKED", DONT_CHOOSE);
        }
    }
    
    
    private int toCount(int bondType){
        // Number of alternatives per bond type; the 5 for type 0 matches the five types
        // QueryBondListEnumerator.getBondTypes returns for it.
        switch(bondType){
            case 0: return 5;
            case 5: return 2;
            case 6: return 2;
            case 7: return 2;
            default : return 1;
        } 
    }
}
