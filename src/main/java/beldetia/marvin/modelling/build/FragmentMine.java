/*
 * Keeps a tree-shaped store of molecular fragments and lets callers look them up, add new ones and
 * save or load them. Each Fragment lives in fragVec and names its parent and children by index,
 * and headFragments lists the roots; a stored molecule becomes a root whose atoms all carry ANY, a
 * middle node built with hydrogenize(false) and a leaf built with hydrogenize(true). makeTarget
 * cuts a query substructure out of a molecule around an atom list. lookForAFragment walks the tree
 * from the roots with one CommonStructureSearch, and addFragment uses that walk to skip
 * duplicates, reuse a matching root and confirm its own insert. Within this class fragVec entries
 * are only appended or removed from the end, so stored indices stay valid. The static fileMode
 * picks between one SD file tied together by PARENT properties and a directory tree tied together
 * by CHILDREN_DIR properties.
 */
package beldetia.marvin.modelling.build;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modules.CommonStructureSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.BondTable;
import beldetia.util.IntVector;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.util.BitSet;
import java.util.Vector;

public class FragmentMine {

	
	
 /**
  * Bond type compared with MolBond.getType() in makeTarget; bonds of this type or MolBond.AROMATIC
  * do not by themselves pull a neighbour into the selection.
  */
 static final int SINGLE_BOND = 1;
 /**
  * Atomic number given to the boundary atoms that makeTarget cuts off.
  */
 static final int H = 1;
 /**
  * Atomic number written into every atom of a new root fragment in addFragment.
  */
 static final int ANY = 131;
 
 /**
  * Every fragment in the store, addressed by position; Fragment.parent, Fragment.children and
  * headFragments all hold positions in this vector.
  */
 public Vector fragVec = null;
 /**
  * Set by the path constructor when the first stored fragment has exactly one atom.
  */
 public boolean centerMine = false;
 
 /**
  * Shared by all instances: it is the extension in every file name built here and the format name
  * passed to MolExporter.
  */
 static String format = "sdf";
 /**
  * Static, so the last path given to the path constructor is where write() saves, for every
  * instance.
  */
 static String myPath = null;
 /**
  * True selects one file (path + "." + format) for read and write; false selects the directory
  * tree of fragment_N files.
  */
 static boolean fileMode = true;
 /**
  * When true, addFragment asks clean for a 3D layout of each new leaf that is not already 3D; a
  * failure there is only printed.
  */
 static boolean doClean = false;
 static boolean storeNewFragments = false;
 
 FFilter filter = new FFilter("." + format);
 /**
  * fragVec indices of the root fragments, which are where every lookup starts.
  */
 IntVector headFragments = new IntVector();
 String ext = "";
 
 public FragmentMine() {
     super();
     fragVec = new Vector();
 }
 /**
  * Loads an existing store through read, so fileMode decides whether path is a file stem or a
  * directory.
  */
 public FragmentMine(String path) {
     super();
     myPath = path;
     fragVec = new Vector();
     read(path);
     if(fragVec.size() > 0){
         // Example: a store whose first record is a one-atom molecule sets centerMine to true; an
         // empty store leaves it false.
         centerMine = ((Fragment)fragVec.elementAt(0)).mol.getAtomCount() == 1; 
     }
 }
 
 /** Creates a query molecule from atomlist.
  * Neighbouring atoms outside the selection are turned into hydrogens.
  * The resulting molecule is stored in target field.
  * 
  * @param target	struturure containing the original molecule
  * 					and the atomlist in "original" and "atomList" fields.
  * @return			A STruct Container with original and target fields.
  */
 SearchTarget makeTarget(SearchTarget target) {
     
     System.err.println("Enter makeTarget:");
     Molecule mol = target.original;
     int[] atoms = target.atomList;
     
     // A missing original molecule returns null; atomList must be non-null for the steps that
     // follow.
     if (mol == null) 
         return null;
     
     // atomsIv grows into the final selection and mark mirrors it as a BitSet of original atom
     // indices, so membership can be tested directly while atoms is rebuilt between passes.
     IntVector atomsIv = new IntVector(atoms.length);
     BitSet mark = new BitSet();
     
     for (int i=0; i<atoms.length; i++) {
         mark.set(atoms[i]);
         atomsIv.addElement(atoms[i]);
     }
     /* Work on duplicates. */
     atoms = (int[])atoms.clone();
     // The selection flags, atom changes and removals below are applied to the molecule from
     // cloneMolecule, not to target.original.
     mol = mol.cloneMolecule();
     
     // ctab lists each atom's neighbour indices, and the bond table maps an atom pair to an index
     // in mbond; all three are taken before any atom is removed, so they use the starting atom
     // numbering.
     int [][] ctab = mol.getCtab();
     BondTable bt = mol.getBondTable();
     MolBond[] mbond = mol.getBondArray();
     
     /* if there is only one atom in the list then
      * put all the adjecent atoms into the
      * selection too.
      */
     if (atoms.length == 1) {
         // Example: a lone carbon at index 4 bonded to atoms 3 and 5 becomes the list {4, 3, 5},
         // all marked, before the growth passes start.
         int idx = atoms[0];
         for (int i=0; i < ctab[idx].length; i++) {
             atomsIv.addElement(ctab[idx][i]);
             mark.set(ctab[idx][i]);
         }
         atoms = new int[atomsIv.size()];
         atomsIv.copyInto(atoms);
     }
     
     /* mark all the atoms 
      */
     for (int i=0; i<mol.getAtomCount(); i++) {
         // The selected flag is used inverted here: true means outside so far, and atoms still
         // flagged after the passes are deleted.
         mol.getAtom(i).setSelected(true);
     }
     /* unmark the desired atoms
      */
     for (int i=0; i<atoms.length; i++) {
         mol.getAtom(atoms[i]).setSelected(false);
     }
     
     boolean hasMoreStep = true;
     
     int count[] = null;
     
     // Grows the selection to a fixed point: each pass scans neighbours of the atoms present when
     // the pass started, and atoms added during a pass are scanned only in the next one, after
     // atoms is rebuilt. The loop ends because any pass that asks for another has added at least
     // one new atom to mark.
     while (hasMoreStep) {
         hasMoreStep = false;
         // Reset every pass; count[n] is how many selected atoms reached neighbour n during this
         // pass.
         count = new int[mol.getAtomCount()];
         
         for (int i=0; i<atoms.length; i++) {
             int idx = atoms[i];
             /* scan all the neighbours
              */
             for (int j=0; j < ctab[idx].length; j++) {
                 int n = ctab[idx][j];
                 /* ensure that all the neighbours are in the selection
                  */
                 mol.getAtom(n).setSelected(false);
                 // True for any bond type other than SINGLE_BOND or aromatic, so, for example, a
                 // double bond drags its neighbour into the selection.
                 boolean multiBond = mbond[bt.getBondIndex(idx,n)].getType() != SINGLE_BOND &&
                 mbond[bt.getBondIndex(idx,n)].getType() != MolBond.AROMATIC;
                 // ringBond turns true when n has a neighbour n2 that is neither flagged nor
                 // marked, i.e. an atom already reached as a neighbour of the selection, so n
                 // links back to the boundary.
                 boolean ringBond = false;
                 for (int k=0; k < ctab[n].length; k++) {
                     int n2 = ctab[n][k];
                     ringBond = ringBond || !(mol.getAtom(n2).isSelected() ||
                             mark.get(n2));
                 }
                 
                 // Example: a neighbour bonded to two selected atoms reaches count 2 in one pass
                 // and joins the selection, which keeps a ring closing through it whole.
                 count[n]++;
                 
                 // Only unmarked atoms are added, so this loop never puts an atom into atomsIv
                 // twice.
                 if (!mark.get(n) &&
                         (count[n] > 1 || multiBond || ringBond)) {
                     mol.getAtom(n).setSelected(false);
                     atomsIv.addElement(n);
                     mark.set(n);
                     hasMoreStep = true;
                 }
                 
             }
         }
         if (hasMoreStep) {
             //rewrite atomlist into an aray
             atoms = new int[atomsIv.size()];
             atomsIv.copyInto(atoms);
         }
     }
     
     /* Turn the neighbours outside the selection into hydrogens. */
     for (int i=0; i<atoms.length; i++) {
         int j;
         // Atoms next to the final selection but outside it stay in the molecule as uncharged,
         // non-radical atoms with atomic number H, so the cut bonds end in hydrogens instead of
         // the original atoms.
         int idx = atoms[i];
         /* scan all the neighbours
          */
         for (j=0; j < ctab[idx].length; j++) {
             int n = ctab[idx][j];
             if (!mark.get(n)) {
                 mol.getAtom(n).setAtno(H);
                 mol.getAtom(n).setCharge(0);
                 mol.getAtom(n).setRadical(0);
                 // Every direct neighbour of a selected atom had its flag cleared during the
                 // passes, so a flagged one here means the two stages disagree, and the method
                 // throws.
                 if (mol.getAtom(n).isSelected()) {
                     // Consistency error!
                     System.err.println("Consistency error in makeTarget.");
                     throw new UnsupportedOperationException("makeTarget");
                 }
                 
             }
         }
     }
     
     
     // Sorted ascending; findMatchingFragment reads targetList[k] as the original index that
     // belongs to atom k of target.
     atomsIv.sort();
     atoms = new int[atomsIv.size()];
     atomsIv.copyInto(atoms);
     
     int i = 0;
     // i moves on only when nothing was removed, because removing atom i shifts the next atom into
     // slot i.
     while (i < mol.getAtomCount()) {
         if (mol.getAtom(i).isSelected()) {
             mol.removeAtom(i);
         } else {
             i++;
         }
     }// while
     
     // Leaves the cut-out in the same hydrogenize(false) form that addFragment uses for middle
     // nodes.
     mol.hydrogenize(false);
     
     target.target = mol;
     atoms = new int[atomsIv.size()];
     atomsIv.copyInto(atoms);
     
     // targetList holds original indices of the selected atoms only, not of the boundary atoms
     // turned into H.
     target.targetList = atoms;
     
     return target;
 } // makeTarget
 
 
 
 /**
  * Returns the SearchTarget only when the walk ends on a leaf. A null result, no match, or a match
  * that still has children (a root) all give null. On success matchList maps each leaf atom to an
  * original index or to -1.
  */
 public SearchTarget findFragment(Molecule mol, int[] atoms) {
     
     SearchTarget match = null;
     
     SearchTarget original = new SearchTarget(mol, atoms);
     SearchTarget target = makeTarget(original);
     
     match = lookForAFragment(target);
     
     if (match == null ||
             match.match == null ||
             match.match.children != null) {
         return null;
     }
     return match;
 }
 
 
 /**
  * Looks mol up as it is, without makeTarget. It returns the matched leaf, null when the match is
  * a root, and the null match when nothing fits.
  */
 public Fragment findFragment(Molecule mol) {
     
     SearchTarget target = new SearchTarget();
     target.target = mol;
     
     SearchTarget stc = null;
     Fragment match = null;
     stc = lookForAFragment(target);
     match = stc.match;
     
     if (match != null &&
             match.children != null) {
         return null;
     }
     
     return match;
 }
 
 /** Add new fragment to the database.
  * 	A fragment is defined by a set of atoms and
  *  bonds in a molecule.
  *  The atom representation is MCSS querry.
  * 
  * @param mol		molecule.
  * @param atoms	atoms as the fragment definition.
  * @return		True if the fragment added successfully to the database.
  */
 
 public boolean addFragment( Molecule mol, int[] atoms) {
     
     // The stored molecule is the cut-out built by makeTarget, so its boundary atoms are hydrogens
     // and the selection around atoms is what gets stored, not the whole molecule.
     SearchTarget original = new SearchTarget(mol, atoms);
     SearchTarget target = makeTarget(original);
     
     return addFragment(target.target);
     
 }
 
 /**
  * Stores aMolecule as a new root, middle and leaf chain, or as a middle and leaf pair under a
  * root that the lookup returns. Parents are appended before their children, so a parent's index
  * is always below its children's, which readSingleFile relies on.
  */
 public boolean addFragment( Molecule aMolecule) {
     
     Fragment found = null;
     int parentIndx = -1;
     
     int origsize = fragVec.size();
     
     
     /* lookForAFragment whether there is a fragment present
      * before to add it.
      */
     found = lookForAFragment(aMolecule);
     
     Molecule 	molecule = null;
     
     
     // A leaf result means the molecule is already stored; an inner result that has a parent is
     // reported as inconsistent; only a root result is reused.
     if (found != null) {
         /* the molecule is already present in Database
          * (only as part of an other)
          */
         if (found.children == null) {
             /* there is a complete existing fragment with the same art
              * do nothing
              */
             return false;
             
         }
         /* there is already a fragment, which
          * is a partial match of this new fragment
          * the state of database is a mess.
          * (This sheould not happen.)
          */
         if (found.parent != -1) {
             /* Consistency error!
              * Youj should not add the fragment.
              */
             System.err.println("Consistency error in addFragment.");
             ErrPrint.errPrint("Not added fragment:", aMolecule);
             ErrPrint.errPrint("Partial match found in addFragment:", found.mol);
             return false;
         }
         // Reuses the matched root, so this molecule gets its own middle node beside that root's
         // existing children.
         parentIndx = fragVec.indexOf(found);
         
     } else {
         /* Create the root molecule with all atoms set to ANY.
          */
         molecule = aMolecule.cloneMolecule();
         molecule.setDim(0);
         molecule.hydrogenize(false);
         // The root keeps the connectivity of aMolecule with every atomic number set to ANY, and
         // it is registered in headFragments and fragVec under the same index.
         for (int i=0; i<molecule.getAtomCount(); i++)
             molecule.getAtom(i).setAtno(ANY);
         
         found = new Fragment(molecule, -1, new IntVector());
         
         parentIndx = fragVec.size();
         headFragments.addElement(parentIndx);
         fragVec.addElement(found);
     }// else (if found==null)
     
     
     /* Create the molecule without explicit hydrogens.
      */
     molecule = aMolecule.cloneMolecule();
     molecule.setDim(0);
     molecule.hydrogenize(false);
     
     Fragment parent = new Fragment (molecule, parentIndx, new IntVector());
     // Read before the add, so parentId equals the position the middle node takes in fragVec.
     int parentId = fragVec.size();
     found.children.addElement(parentId);
     fragVec.add(parent);
     
     /* Create the hydrogenized leaf molecule
      * (cleaned in 3D if requested).
      */
     molecule = aMolecule.cloneMolecule();
     // Molecules already in 3D are stored without setDim or hydrogenize; others get setDim(0) and
     // hydrogenize(true).
     if (molecule.getDim() != 3) {
         molecule.setDim(0);
         molecule.hydrogenize(true);
     }
     if (molecule.getDim() != 3 && doClean) {
         try {
             molecule.clean(3, "S{conformers}[acceptfault][timestamp]");
             System.err.println("Clean done.");
         } catch (Exception e) {
             e.printStackTrace();
         }// catch
     }// if
     
     // Leaves carry null children, which is how findMatchingFragment tells them apart from inner
     // nodes.
     Fragment child = new Fragment(molecule, parentId, null);
     int childId = fragVec.size();
     parent.children.addElement(childId);
     fragVec.add(child);
     
     //		testing if the insert was successful.
     if ((found = lookForAFragment(aMolecule)) == null ||
             found.children != null) {
         // The insert is confirmed by a fresh lookup that has to end on a leaf; if it doesn't, the
         // store is printed and the last-added fragment is unlinked.
         ErrPrint.errPrint("Adding fragment failed:", aMolecule);
         dump();
         unLinkFragment(fragVec.size()-1);
         return false;
     } else {
         System.err.println("Adding fragment was succesful: " + fragVec.size());
        // Example: the add that brings fragVec to 1000, 2000 and so on also saves the whole store
        // through write() to myPath.
        if( fragVec.size() % 1000 == 0){
        	System.err.println("Storing fragments: " + fragVec.size());
        	write();
        }
         return true;
     }
 }// addFrgment
 
 /**
  * Removes the fragment at fragPos when it is last in fragVec, then walks the parent links up to a
  * root (-1), dropping each lower index from its parent's children list. It returns true whatever
  * was removed.
  */
 public boolean unLinkFragment(int fragPos) {
     Fragment ntv = (Fragment)fragVec.elementAt(fragPos);
     
     Fragment parent = null;
     int parentPos = ntv.parent;
     int bastardPos = fragPos;
     boolean removed = true;
     
     // Removal happens only at the end of fragVec, so no other stored index shifts.
     removed = removeIfLastElement(fragVec,fragPos) && removed;
     
     while (parentPos != -1) {
         /* go up ony level and remove the bastard from
          * parents children list
          */
         parent = (Fragment)fragVec.elementAt(parentPos);
         // bastardPos is the index one level below, dropped from this parent's list before the
         // walk moves up a level.
         parent.children.removeElement(bastardPos);
         bastardPos = parentPos;
         parentPos = parent.parent;
         /* if there are no children then this elemnt is removed too.
          */
         if (parent.children == null || parent.children.size() == 0) {
             removeIfLastElement(fragVec, parentPos);
             
         }
     }// while
     return true;
 }// unLinkFragment
 
 /**
  * The index is compared with the last index of fragVec, and only then removed from v; deleting
  * any other position would shift indices held in parent, children and headFragments.
  */
 private boolean removeIfLastElement(Vector v, int indx) {
     boolean remove = indx == fragVec.size()-1;
     if (remove) {
         v.removeElementAt(indx);
     }
     return remove;
 }
 
 /**
  * Returns the first atom with the most neighbours in ctab; an empty molecule or one with no bonds
  * gives 0. Example: degrees 1, 3, 2, 3 give index 1, because a later tie does not replace it.
  */
 int getCenterIndx(Molecule aMolecule) {
     int[] centerAtom = null;
     int maxRank = 0;
     int maxRankIndx = 0;
     int [][] ctab = aMolecule.getCtab();
     
     for (int i = 0; i < aMolecule.getAtomCount(); i++) {
         if (ctab[i].length > maxRank) {
             maxRank = ctab[i].length;
             maxRankIndx = i;
         }
     }
     return maxRankIndx;
 }
 
 /**
  * Builds a one-atom molecule from the highest-degree atom and sets its implicit hydrogen count to
  * that atom's degree, so its former neighbours are counted as hydrogens.
  */
 Molecule getCenter(Molecule aMolecule) {
     
     int [][] ctab = aMolecule.getCtab();
     int centerX = getCenterIndx(aMolecule);
     Molecule nucl = null;
     if (centerX >= 0) {
         MolAtom atom = aMolecule.getAtom(centerX);
         nucl = new Molecule();
         nucl.add(atom);
         nucl.getAtom(0).setImplicitHcount(ctab[centerX].length);
     }// if
     return nucl;
 }
 
 /**
  * Wraps a whole molecule as its own search: original and target are the molecule, and both lists
  * are the identity 0..n-1, so matchList entries are plain atom indices. Returns null for a null
  * molecule or an aborted search.
  */
 Fragment lookForAFragment(Molecule aMolecule) {
     
     if (aMolecule == null) {
         return null;
     }
     SearchTarget stc = new SearchTarget();
     stc.original = aMolecule;
     stc.target = aMolecule;
     stc.targetList = new int[aMolecule.getAtomCount()];
     for (int i=0; i<stc.targetList.length; i++) {
         stc.targetList[i] = i;
     }
     stc.atomList = (int[])stc.targetList.clone();
     stc = lookForAFragment(stc);
     
     if (stc == null) return null;
     else
         return stc.match;
 }
 
 /**
  * One CommonStructureSearch, set with setIgnoreCharge(true) and setIgnoreQueryProperties(false),
  * is built here and reused across the whole recursive walk from the roots.
  */
 SearchTarget lookForAFragment(SearchTarget aSearch) {
     
     long tim0 = System.currentTimeMillis();
     
     if (aSearch == null || aSearch.target == null) return null;
     
     Molecule target = aSearch.target;
     
     CommonStructureSearch mcss = new CommonStructureSearch();
     mcss.setIgnoreCharge(true);
     mcss.setIgnoreQueryProperties(false);
     mcss.setTarget(target);
     /*
      * create an array to be recursively passed into findMatchingFragment
      */
     int[] headsTab = new int[headFragments.size()];
     headFragments.copyInto(headsTab);
     
     aSearch = findMatchingFragment(aSearch, headsTab, mcss);
     long tim1 = System.currentTimeMillis();
     
     return aSearch;
 }// lookForAFragment
 
 /**
  * Scans one tree level (the fragVec indices in tab) and returns at the first leaf that matches.
  * aSearch.match and matchList are filled in place, so a recursing caller checks aSearch.match
  * rather than the return value. Returns null only when the search throws "Queue overflow.".
  */
 SearchTarget findMatchingFragment(SearchTarget aSearch,
         int[] tab,
         CommonStructureSearch mcss) {
     
     boolean hasResults = false;
     boolean isLeaf = false;
     int[] mcssResult = null;
     Molecule target = null;
     Fragment frag = null;
     Molecule targetH = null;
     int tmpAtomCount = 0;
     
     for (int i = 0; i < tab.length; i++) {
         hasResults = false;
         isLeaf = false;
         frag = (Fragment)fragVec.elementAt(tab[i]);
         target = aSearch.target;
         
         // Leaves were stored with hydrogenize(true), so they are compared with a hydrogenized
         // clone of the target; inner nodes use the target as given.
         if (!isLeaf && frag.children == null) {
             /* leaves are compared with the hydrogenized target
              */
             isLeaf = true;
             targetH = aSearch.target.cloneMolecule();
             targetH.hydrogenize(true);
             target = targetH;
         }
         
         // Atom counts must agree exactly, so only fragments of the same size can match, never
         // substructures.
         if (frag.mol.getAtomCount() != target.getAtomCount()) {
             continue;
         }
         //  set the search in the appropriate direction;
         mcss.setQuery(frag.mol);
         mcss.setTarget(target);
         // size of target is also the size of result to match.
         tmpAtomCount = target.getAtomCount();
         
         // A leaf must match at full size in both directions: first with the leaf as query, then
         // with query and target swapped for the search below, whose result is read as a map from
         // target atoms to leaf atoms.
         if (isLeaf) {
             hasResults = mcss.search() &&
                     mcss.getResultSize() ==tmpAtomCount &&
                     tmpAtomCount == frag.mol.getAtomCount();
             
             if (hasResults){
                 /*
                  * Then seems to be identitcal
                  * ther result will be the same
                  */
                 
                 mcss.setQuery(target);
                 mcss.setTarget(frag.mol);
             }
         } else {
             /*
              * inner fragments only need the same atom count here
              */
             hasResults = target.getAtomCount() == frag.mol.getAtomCount();
         }
         
         int[] tmpList = null;
         int k = 0;
         try {
             // For an inner node this is the only search, with the node as query; for a leaf it is
             // the second, reversed search. In both cases the common structure must cover every
             // target atom.
             if (hasResults && mcss.search() &&
                     mcss.getResultSize() == tmpAtomCount ) {
                 if (isLeaf) {
                     /* We have to rewrite the matching list
                      * so that, only atoms of the target molecule
                      * get into the matchlist
                      */
                     frag.count();
                     // The hit is counted on the leaf through count(), and the total is saved as
                     // COUNTER.
                     aSearch.match = frag;
                     
                     mcssResult = (int[])mcss.getResult();
                     // Only the first n result entries are used, n being the atom count of
                     // aSearch.target before hydrogenize(true).
                     tmpList = new int[aSearch.target.getAtomCount()];
                     
                     for (int j=0; j<tmpList.length; j++) {
                         tmpList[j] = mcssResult[j];
                     }
                     /* Note that the match list is in in accordance with
                      * the features of the "match" molecule.
                      * This is of course cannot be identical with the 
                      * "target" molecule.
                      */
                     aSearch.matchList = new int[frag.mol.getAtomCount()];
                     // matchList is indexed by leaf atom, and leaf atoms not reached from the
                     // target stay -1. Example: target atom 0 with targetList[0] = 7 and result
                     // entry 2 sets matchList[2] = 7.
                     for (k=0; k<aSearch.matchList.length; k++) {
                         aSearch.matchList[k] = -1;
                     }
                     for (k=0; k<tmpList.length; k++) {
                         aSearch.matchList[tmpList[k]] = aSearch.targetList[k];
                     }// for
                     /* repeated for good practice
                      */
                     mcss.setTarget(aSearch.target);
                     return aSearch;
                 } else {
                     // No leaf yet: the walk goes down into this node's children with the same
                     // aSearch, and a leaf found there is returned at once.
                     int[] children = new int[frag.children.size()];
                     frag.children.copyInto(children);
                     findMatchingFragment(aSearch,children, mcss);
                     if (aSearch.match != null) {
                         return aSearch;
                     } else {
                         // A root that matched but had no matching leaf in its subtree is kept as
                         // the match; addFragment uses this to hang a new middle node under it.
                         if (frag.parent == -1) {
                             /* the first match means good match at the root level.
                              */
                             aSearch.match = frag;
                         }
                     }// else (of if aSearch.match != null)
                 }// else(if leaf)
             }// if (hasResutl)
         } catch (Exception e) {
             System.err.println("Error in findMAtchingFragment (return SearchTarget):");
             e.printStackTrace();
             String errMsg = e.getMessage();
             System.err.println("Error message: " + errMsg);
             // A queue overflow from the search ends the whole lookup with null; any other failure
             // prints the lists and molecules and then throws.
             if ("Queue overflow.".equals(errMsg)) {
                 return null;
             } else {
                 ErrPrint.errPrintAtomList("tmpList", tmpList);
                 ErrPrint.errPrintAtomList("targetList", aSearch.targetList);
                 ErrPrint.errPrintAtomList("matchList", aSearch.matchList);
                 System.err.println("Actual index is: " + k);
                 ErrPrint.errPrint("target.original", aSearch.original);
                 ErrPrint.errPrint("target.target:", aSearch.target);
                 ErrPrint.errPrint("frag.mol:", frag.mol);
                 
                 // not a good idea, but...
                 throw new UnsupportedOperationException("makeTarget");
             }
         }
     }// for i
     return aSearch;
 }// findMatchingFragment
 
 
 /**
  * In directory mode each file that filter accepts at the top level becomes a root, and its
  * CHILDREN_DIR property leads to the next level; a path that is missing or not a directory loads
  * nothing.
  */
 public void read(String path) {
     if (fileMode) {
         readSingleFile(path);
     } else {
         File topDir = new File(path);
         File[] children = null;
         if (topDir.exists() && topDir.isDirectory()) {
             children = topDir.listFiles(filter);
             
             for (int i = 0; i < children.length; i++) {
                 int head = readFragment(children[i], -1);
                 if (head >= 0) {
                     headFragments.addElement(head);
                 }// if
             }// for
         } // if
         
     }// else (of if (fileMode))
     
 } // read
 
 /**
  * Appends the fragment before reading its children, so myIndx is fixed and lower than every child
  * index; a directory gives -1, which callers skip.
  */
 int readFragment(File aFile, int parentIndx) {
     
     if (aFile.isDirectory()) return -1;
     
     Fragment frag = new Fragment();
     
     
     frag.mol = getMolecule(aFile);
     
     int myIndx = fragVec.size();
     fragVec.addElement(frag);
     
     // A CHILDREN_DIR property marks an inner node and names its children's directory; without it
     // children stays null and the node is a leaf.
     String deceitfulString = frag.mol.getProperty("CHILDREN_DIR");
     if (deceitfulString != null) {
         frag.children = new IntVector();
         // The property holds the path as writeFragment built it, so a relative path resolves
         // against the current working directory.
         File childDir = new File(deceitfulString);
         if (childDir.exists() && childDir.isDirectory()) {
             File[] deceitfulBastards = childDir.listFiles(filter);
             for (int i = 0; i<deceitfulBastards.length; i++) {
                 int child = readFragment(deceitfulBastards[i], myIndx);
                 if (child >= 0)
                     frag.children.addElement(child);
             }// for
         }// if
     }// if
     
     fragVec.set(myIndx, frag);
     return myIndx;
 }// readFragment
 
 public boolean write() {
     return write(myPath);
 }
 
 /**
  * Directory mode writes only when the parent of path exists and path is, or can be made, a
  * directory; root i goes to fragment_i with its subtree under Children_i. The && skips all later
  * writes once one fails.
  */
 public boolean write(String path) {
     if (fileMode) {
         return writeSingleFile(path);
     }
     boolean result = true;
     
     File a = new File(path);
     if (a.getParentFile().exists() && (a.exists() && a.isDirectory() || a.mkdir())) {
         for(int i = 0; i < headFragments.size(); i++) {
             result = result && writeFragment(path, headFragments.elementAt(i), i);
         }
     }
     
     return result;
 } //write
 
 boolean writeFragment(String path, int fragIndex, int counter) {
     
     Fragment frag = (Fragment)fragVec.elementAt(fragIndex);
     // Inner nodes are saved after setDim(0); leaves keep whatever addFragment gave them.
     if (frag.children != null) {
         frag.mol.setDim(0);
     }
     // Example: root 2 under directory D is written to D/fragment_2.sdf with the default format,
     // and its children go to D/Children_2/fragment_0.sdf, fragment_1.sdf and so on, each numbered
     // by its position in the parent's list.
     String deceitfulString = path + File.separator + "Children_" + String.valueOf(counter);
     if (frag.children != null) {
         frag.mol.setProperty("CHILDREN_DIR", deceitfulString);
     }
     frag.mol.setProperty("COUNTER", String.valueOf(frag.counter));
     
     
     boolean result = putMolecule(new File(path + File.separator + "fragment_" + String.valueOf(counter) + "." + format), frag.mol);
     
     
     // deceitfulString is never null here, so the else branch runs only when putMolecule failed.
     if (deceitfulString != null && result) {
         File subDir = new File(deceitfulString);
         if (frag.children != null && (subDir.exists() && subDir.isDirectory() || subDir.mkdir())) {
             for (int i = 0; i < frag.children.size(); i++) {
                 int child = frag.children.elementAt(i);
                 result = result && writeFragment(deceitfulString, child, i);
             }
         }// if
     }// if
     else {
         System.err.println("I/O erro in writeFragment.");
     }
     fragVec.set(fragIndex, frag);
     
     return result;
     
 } //writeFragment
 
 /**
  * Prints every fragment to standard output in SDF with CHILDREN, PARENT and COUNTER properties,
  * and clears CHILDREN_DIR; these properties are changed on the stored molecules themselves.
  */
 public void dump() {
     
     for (int i=0; i<fragVec.size(); i++) {
         
         Fragment child = (Fragment)fragVec.elementAt(i);
         Molecule mol = child.mol;
         
         if (child.children != null) {
             int[] j = new int[child.children.size()];
             child.children.copyInto(j);
             mol.setPropertyObject("CHILDREN", j);
         }
         mol.setProperty("CHILDREN_DIR", null);
         
         mol.setProperty("PARENT", String.valueOf(child.parent));
         mol.setProperty("COUNTER", String.valueOf(child.counter));
         System.out.print(mol.toFormat("sdf"));
     }
 }
 
 /**
  * Writes all of fragVec in index order to path + "." + format, with each record's PARENT holding
  * its parent's index. The order matters because readSingleFile resolves PARENT against records it
  * has already read. Any exception returns false.
  */
 public boolean writeSingleFile(String path) {
     FileOutputStream fos = null;
     MolExporter me = null;
     File file = null;
     Molecule mol = null;
     file = new File(path + "." + format);
     boolean success = true;
     
     try {
         fos = new FileOutputStream(file);
         me = new MolExporter(fos, format);
         
         for (int i=0; i<fragVec.size(); i++) {
             
             Fragment child = (Fragment)fragVec.elementAt(i);
             mol = child.mol;
             
             // Cleared because in this format the tree is rebuilt from PARENT alone.
             mol.setProperty("CHILDREN_DIR", null);
             
             mol.setProperty("PARENT", String.valueOf(child.parent));
             mol.setProperty("COUNTER", String.valueOf(child.counter));
             
             me.write(mol);
         }
         me.close();
     } catch (Exception e) {
         success = false;
         System.err.println(e.getMessage());
     }
     return success;
     
 } // writeSingleFile
 
 /**
  * Reads the records in order, appending each to fragVec and adding it either to headFragments
  * (PARENT -1) or to its parent's children list, which is created the first time it is needed.
  * Records that no other record names as parent keep null children and become leaves.
  */
 public boolean readSingleFile(String path) {
     MolImporter mi = null;
     Molecule mol = null;
     boolean success = true;
     
     try {
         mi = new MolImporter(path + "." + format);
         int i = 0;
         Fragment frag = null;
         mol = null;
         int pindx;
         while ((mol = getNextMolecule(mi)) != null) {
             // A record without a parsable PARENT throws, which ends reading with false but keeps
             // the records already loaded.
             pindx = Integer.parseInt(mol.getProperty("PARENT"));
             frag = new Fragment(mol,pindx,null);
             fragVec.addElement(frag);
             Fragment parent = null;
             if (pindx != -1) {
                 parent = (Fragment)fragVec.elementAt(pindx);
                 if (parent.children == null) {
                     parent.children = new IntVector();
                 }
                 // i is the record's position in the file; it equals its fragVec index when
                 // reading into an empty store, as the path constructor does.
                 parent.children.addElement(i);
             } else {
                 headFragments.addElement(i);
             }
             i++;
         }
         
     } catch (Exception e) {
         success = false;
         System.err.println(e.getMessage());
     }
     return success;
     
 } // readSingleFile
 
 /**
  * Canonical path of aFile, or null when it can't be resolved.
  */
 static String getFullName (File aFile) {
     
     String pName = null;
     
     try {
         pName = aFile.getCanonicalPath();
     } catch (Exception e) {
         System.err.println(e.getMessage());
     }
     return pName;
 }
 
 /**
  * First molecule read from aFile, or null if reading fails.
  */
 static Molecule getMolecule (File aFile) {
     
     MolImporter mi = null;
     Molecule mol = null;
     
     try {
         mi = new MolImporter (aFile.getCanonicalPath());
         mol = mi.read();
     } catch (Exception e) {
         System.err.println(e.getMessage());
     }
     return mol;
     
 } // getMolecule
 
 /**
  * Writes one molecule to aFile in the shared format; any exception gives false.
  */
 static boolean putMolecule (File aFile, Molecule aMolecule) {
     FileOutputStream fos = null;
     MolExporter me = null;
     
     try {
         fos = new FileOutputStream (aFile);
         me = new MolExporter (fos, format);
         me.write(aMolecule);
         me.close();
     } catch (Exception e) {
         System.err.println(e.getMessage());
         return false;
     }
     return true;
     
 } // putMolecule
 
 /**
  * Next record from mi; null at the end of input or after a read error, which ends the
  * readSingleFile loop.
  */
 static Molecule getNextMolecule(MolImporter mi) {
     Molecule mol = null;
     try {
         mol = mi.read();
     } catch (Exception e) {
         System.err.println(e.getMessage());
     }
     return mol;
 } // getNextMolecule
 
 /**
  * One node of the tree: parent is a fragVec index or -1 for a root, children lists fragVec
  * indices and is null for a leaf, and counter counts leaf hits in findMatchingFragment. As an
  * inner class, each Fragment belongs to one FragmentMine.
  */
 public class Fragment {
     
     int parent = -1;
     IntVector children = null;
     Molecule mol = null;
     int counter = 0;
     
     public void count() {
         counter++;
     }
     
     public Fragment(Molecule m, int p, IntVector c) {
         super();
         parent = p;
         children = c;
         Fragment fr = null;
         // Stores the result of m.cloneMolecule() rather than m itself.
         mol = m.cloneMolecule();
     }
     
     
     /**
      * Used by readFragment, which fills in mol and children afterwards; parent stays -1.
      */
     Fragment() {
         super();
     }
     
 } // fragment
 
 
 /**
  * Carries one lookup: original and atomList are the caller's molecule and atom indices; target
  * and targetList are the query molecule and the original index of each of its atoms; match and
  * matchList are the found fragment and, for each of its atoms, an original index or -1.
  */
 public class SearchTarget {
     public Molecule original;
     public int[] atomList;
     public Molecule target;
     public int[] targetList;
     public Fragment match;
     public int[] matchList;
     
     public Vector matchVec;
     
     SearchTarget() {
         matchVec = null;
         original = null;
         target = null;
         atomList = null;
         matchList = null;
     }
     
     SearchTarget(Molecule m, int[] l) {
         original = m;
         atomList = l;
         target = null;
         matchList = null;
         matchVec = null;
     }
 } // SearchTarget
 
 /**
  * Accepts a file when ext occurs last exactly at the end of its name; for example, fragment_3.sdf
  * (14 characters) with ext .sdf gives 10 on both sides. The constructor writes the enclosing
  * FragmentMine's ext field, and accept reads that shared field.
  */
 public class FFilter implements FileFilter {
     public FFilter(String str){
         super();
         ext = str;
     }
     
     /** Returns true if the file name ends with the extension. */
     public boolean accept(File f) {
         String tmp = f.getName();
         int lastDot = tmp.length() - ext.length();
         return (tmp.lastIndexOf(ext) == lastDot);
     }
 } // FFilter
 
}// FragmentMine
