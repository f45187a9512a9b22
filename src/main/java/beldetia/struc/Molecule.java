package beldetia.struc;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.image.ImageExportIface;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.JavaLangUtil;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolImageSize;
import beldetia.struc.gearch.MoleculeGearch;
import beldetia.struc.gearch.MoleculeGraphGearch;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.IntVector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;

public class Molecule extends MoleculeGraph implements MObjectContainer {
   private static final long serialVersionUID = 7275486436840296305L;
   private transient SelectionMolecule unifiedStructure = null;
   private transient long unifiedStructureCC = 0;
   private transient ArrayList<Sgroup> sgroupVector = null;
   private transient long fileStartPosition = 0;
   private transient long fileEndPosition = 0;
   private transient String moleculeName = "";
   private transient String moleculeComment = "";
   private transient String inputFormat = null;
   public static final int RMCLEANUP_SGROUPATOMS = 0x08;
   public static final int RMCLEANUP_FROMSGROUPS = 0x10;
   protected static final int RMSG_DEFAULT = 0;
   protected static final int RMSG_KEEP_CHILDREN = 1;
   protected static final int RMSG_KEEP_PARENT = 2;
   protected static final int RMSG_KEEP_MULTICENTER = 3;
   public static final int RECURSIVE_UNGROUP = 1;
   public static final int DEFAULT_UNGROUP = 0;

   public Molecule(Molecule mol, int atomCount, int bondCount) {
      super(mol, atomCount, bondCount);
      if (mol != null) {
         String format = mol.getInputFormat();
         if (format != null) {
            inputFormat = format;
         }
      }
   }

   public Molecule(Molecule original, MolAtom atom) {
      this(original, 1, 0);
      add(atom);
   }

   public Molecule(Molecule original, MolBond bond) {
      this(original, 0, 1);
      add(bond);
   }

   /*
    * default buffers: 32 atoms/bonds
    */
   public Molecule() {
      this(null,32,32);
   }

   /*
    * in contrast to the MoleculeGraph.setDim() the dimension of the graph union is set too.
    *
    * @param dim new dimension of the graph
    */
   public void setDim(int dim) {
      if (getSgroupCount() > 0) {
         getGraphUnionAsSelection().setDim(dim);
      } else {
         super.setDim(dim);
      }
      setFlags((getFlags() & ~3) | (dim & 3));
      resetGrinvInParents();
   }

   public void clear() {
      super.clear();
      fileStartPosition = 0;
   }

   public void clearForImport(String format) {
      setInputFormat(format);
      super.clearForImport(format);
      fileEndPosition = 0;
      sgroupVector = null;
      moleculeName = "";
      moleculeComment = "";
      if (unifiedStructure != null) {
         unifiedStructure.removeAll();
      }
   }

   /**
    * Returns the start position of the molecule in the input file.
    *
    * @return the start position in the input file
    */
   public long getStartPosition() {
      return fileStartPosition;
   }

   /**
    * Sets the start position of the molecule in the input file.
    *
    * @param pos the start position in the input file
    */
   public void setStartPosition(long pos) {
      fileStartPosition = pos;
   }

   /**
    * Returns the end position of the molecule in the input file.
    *
    * @return the end position in the input file
    */
   public long getEndPosition() {
      return fileEndPosition;
   }

   /**
    * Sets the end position of the molecule in the input file.
    *
    * @param pos the end position in the input file
    */
   public void setEndPosition(long pos) {
      fileEndPosition = pos;
   }

   /*
    * get molecule name.
    *
    * @return molecule name, never null
    */
   public String getName() {
      return moleculeName;
   }

   public void setName(String name) {
       moleculeName = name == null ? "" : name;
   }

   public String getComment() {
      return moleculeComment;
   }

   public void setComment(String comment) {
       moleculeComment = comment == null ? "" : comment;
   }

   /**
    * Returns the MIME type of molecule format read as input from.
    *
    * @return the molecule format
    */
   public final String getInputFormat() {
      return inputFormat;
   }

   /**
    * Sets the molecule input format.
    *
    * @param format the input format  to be set. It can be null if the molecule
    * was not read from a file.
    *
    * @see #getInputFormat()
    */
   public void setInputFormat(String format) {
      inputFormat = format;
   }

   public void clearProperties() {
      properties().clear();
   }

   public int getPropertyCount() {
      return properties().size();
   }

   public Enumeration getPropertyKeys() {
      return properties().getKeyEnumeration();
   }

   public String getPropertyKey(int index) {
      return properties().getKey(index);
   }

   public String getProperty(String key) {
      return properties().getString(key);
   }

   public Object getPropertyObject(String key) {
      return properties().getObject(key);
   }

   public void setProperty(String key, String value) {
      properties().setString(key, value);
   }

   public void setPropertyObject(String key, Object value) {
     properties().setObject(key, value);
   }
   /**
    * get residue type constant by 3 letter symbol.
    *
    * @return residue type constant.
    */
   public static int residueTypeOf(String symbol) {
      return MolAtom.residueTypeOf(symbol);
   }

   /**
    * get 3 letter symbol by residue type constant.
    *
    * @return residue symbol.
    */
   public static String residueSymbolOf(int resno) {
      return MolAtom.residueSymbolOf(resno);
   }

   /**
    * The old atom is looked up before replacement, so the S-groups that held it can be pointed at
    * the new atom afterwards.
    */
   protected void setAtom0(int idx, MolAtom atom) {
      MolAtom old = getAtom(idx);
      super.setAtom0(idx, atom);
      if (atom instanceof SgroupAtom) {
         SgroupAtom s_atom = (SgroupAtom)atom;
         SuperatomSgroup sgroup = s_atom.getSgroup();
         if (indexOf(sgroup) < 0) {
            addSgroup(sgroup, sgroup.getSuperAtom() == s_atom);
         }
      }
      if ((old != null) && (sgroupVector != null)) {
         boolean superatomSgroup = false;
         int soldIdx = -1;
         // Goes backwards because removeSgroupAt at soldIdx may shrink the list. Also records
         // whether the new atom is already a superatom, and where the S-group whose superatom was
         // the old atom sits.
         for (int i = sgroupVector.size()-1; i >= 0; --i) {
            Sgroup sgroup = sgroupVector.get(i);
            if (sgroup instanceof SuperatomSgroup) {
               MolAtom superAtom = ((SuperatomSgroup)sgroup).getSuperAtom();
               if (superAtom == atom) {
                  superatomSgroup = true;
               } else if (superAtom == old) {
                  soldIdx = i;
               }
               int k = sgroup.indexOf(old);
               if (k >= 0) {
                  sgroup.setAtom(k, atom);
               }
            }
         }
         // The old atom was a superatom and the new one is not the superatom of any S-group. That
         // S-group is either replaced by the new atom's own S-group or removed.
         if (!superatomSgroup && soldIdx >= 0) {
            if (atom instanceof SgroupAtom) {
               setSgroupAt(((SgroupAtom)atom).getSgroup(), soldIdx);
            } else {
               removeSgroupAt(soldIdx, 0);
            }
         }
      }
   }

   public void removeAtom(MolAtom atom, int flag) {
      int i = indexOf(atom);
      if (i >= 0) {
         removeAtom0(i, flag);
      }
   }

   public void removeAtom(int idx, int flag) {
      removeAtom0(idx, flag);
   }

   /**
    * Flag bits are RMCLEANUP_SGROUPATOMS (0x08), which drops the superatom's whole S-group, and
    * RMCLEANUP_FROMSGROUPS (0x10), which takes the atom out of every S-group. The S-group work
    * must finish before the superclass removes the atom.
    */
   private void removeAtom0(int atIdx, int flag) {
      MolAtom atom = getAtom(atIdx);
      if (sgroupVector != null) {
         if ( ((flag & RMCLEANUP_SGROUPATOMS) != 0)
            && (atom instanceof SgroupAtom)) {
            removeSgroupAt(
               sgroupVector.indexOf(((SgroupAtom)atom).getSgroup()),0);
         }
         if ((flag & RMCLEANUP_FROMSGROUPS) != 0) {
            int dec = 1;
            // Steps backwards by the number of S-groups the last removal took out, children
            // included. The index then stays in range after the list shrinks. For example,
            // removing a group with two children from index 5 moves the next check to index 2.
            for (int i = getSgroupCount()-1; i >= 0; i -= dec) {
               Sgroup sgroup = getSgroup(i);
               if (sgroup.indexOf(atom) != -1) {
                  sgroup.removeAtom(atom);
                  dec = 1;
                  if (sgroup.isEmpty()) {
                     int oldc = getSgroupCount();
                     boolean doit = true;
                     if (sgroup instanceof MulticenterSgroup) {
                        // An empty multicenter S-group is kept while it still has a central atom.
                        doit = ((MulticenterSgroup)sgroup).getCentralAtom() == null;
                     }
                     if (doit) {
                        removeSgroupAt(i, 0);
                        dec = oldc-getSgroupCount();
                     }
                  }
               }
            }
         }
         // An emptied list is set back to null; getSgroupCount and the other readers treat null as
         // "no S-groups".
         if (sgroupVector.size() == 0) {
            sgroupVector = null;
         }
      }
      super.removeAtom(atIdx, flag);
   }

   protected void removeBond(MolBond bond, int flag) {
      for (int i = 0, max = bondCount; i < max; i++) {
         if (theBonds[i] == bond) {
            removeBond0(i, flag);
            return;
         }
      }
   }

   protected void removeBond(int i, int flag) {
      removeBond0(i, flag);
   }

   private void removeBond0(int i, int flag) {
      if (sgroupVector != null) {
         // Bit 1 of the flag means S-groups of superatom endpoints must also forget the bond.
         if ((flag & 1) != 0) {
            MolBond bond = theBonds[i];
            MolAtom a1 = bond.getAtom1();
            if (a1 instanceof SgroupAtom) {
               ((SgroupAtom)a1).getSgroup().removeBond(bond);
            }
            MolAtom a2 = bond.getAtom2();
            if (a2 instanceof SgroupAtom) {
               ((SgroupAtom)a2).getSgroup().removeBond(bond);
            }
         }
      }
      super.removeBond(i, flag);
   }

   public void removeAllBonds() {
      if (sgroupVector != null) {
         for (int i = 0; i < sgroupVector.size(); i++) {
            sgroupVector.get(i).removeBonds();
         }
      }
      super.removeAllBonds();
   }

   public void removeAll() {
      sgroupVector = null;
      super.removeAll();
   }

   /**
    * Returns <code>true</code> if the molecule as well as all attached S-groups are empty
    * @return <code>true</code> if the molecule as well as all attached S-groups are empty
    */
   public boolean isEmpty() {
      if (!super.isEmpty()) {
        return false;
      }
      for (int i=0; i<getSgroupCount(); i++) {
         if (!getSgroup(i).isEmpty()) {
            return false;
         }
      }
      return true;
   }

   /**
    * Cleans only the selected part of the molecule contracting/expanding polymers before/after cleaning.
    * @param atomArray affected atoms
    * @param args array of arguments, see {@link CleanCalcIface#clean}
    */
   public boolean partialClean(Molecule[] atomArray, String args) {
      // 2D cleaning works on the contracted form. S-groups are contracted only if the caller had
      // them expanded, and the finally block restores that state even when cleaning throws.
      boolean contract = getSgroupCount() != 0 && !isGUIContracted();
      if (contract) {
         setGUIContracted(true);
      }
      try {
         Sgroup[] contractables = getContractedSgroups();
         boolean ret = super.partialClean(atomArray, args);
         if (ret) {
            postClean();
         }
         // The layout level 2 is passed for the inner S-group graphs, whatever the caller asked
         // for.
         cleanSgroups(contractables, 2, args);
         return ret;
      } finally {
         if (contract) {
            setGUIContracted(false);
         }
      }
   }

   public boolean clean(int dim, String argstr, MProgressMonitor mon) {
      // 3D cleaning needs the full expanded structure. With "prehydrogenize", S-groups of type 1
      // and then type 0 are ungrouped first, so hydrogens can be added to the real atoms.
      if (dim == 3) {
         if (isGUIContracted()) {
            setGUIContracted(false);
         }
         if (argstr != null && argstr.contains("prehydrogenize")) {
            ungroupSgroups(1);
            ungroupSgroups(0);
         }
         boolean ret = super.clean(dim, argstr, mon);
         if (ret) {
            postClean();
         }
         return ret;
      } else {
         boolean contract = getSgroupCount() != 0 && !isGUIContracted();
         if (contract) {
            setGUIContracted(true);
         }
         try {
            Sgroup[] contractables = getContractedSgroups();
            boolean ret = super.clean(dim, argstr, mon);
            if (ret) {
               postClean();
            }
            cleanSgroups(contractables, dim, argstr);
            return ret;
         } finally {
            if (contract) {
               setGUIContracted(false);
            }
         }
      }
   }

   /**
    * Returns the contracted expandable S-groups in reverse sorted order.
    * <p>If there are no such S-groups, the method returns <code>null</code>
    * instead of a zero length array.
    * </p>
    * @return an array of contracted S-groups or <code>null</code>
    */
   protected Sgroup[] getContractedSgroups() {
      // Going from the end of the sorted array gives children before parents, given the sort order
      // used by getSortedSgroups.
      Sgroup[] sortedSgroups = getSortedSgroups();
      Sgroup[] sgroups = new Sgroup[sortedSgroups.length];
      int count = 0;
      for (int i = sortedSgroups.length-1; i >= 0; --i)
      {
         final Sgroup sg = sortedSgroups[i];
         if (sg instanceof Expandable && !((Expandable)sg).isExpanded()) {
            sgroups[count++] = sg;
         }
      }
      if (count > 0) {
         Sgroup[] retval = new Sgroup[count];
         System.arraycopy(sgroups, 0, retval, 0, count);
         return retval;
      } else {
         return null;
      }
   }

   /**
    * Cleans the superatom S-groups of an array of {@link Sgroup}s.
    * Temporary attach atoms are added to the S-group graphs for the cleaning
    * process and removed afterwards.
    * @param expandables an array of S-groups to be cleaned
    * @param calcLevel cleaning parameter for {@link CleanCalcIface#clean(Molecule, int, String)}
    * @param cleanArgs cleaning arguments parameter for {@link CleanCalcIface#clean(Molecule, int, String)}
    */
   protected void cleanSgroups(Sgroup[] expandables, int calcLevel, String cleanArgs) {
      // A null array means nothing to clean.
      int n = expandables == null ? 0 : expandables.length;
      for (int i = 0; i < n; ++i) {
         if (expandables[i] instanceof SuperatomSgroup) {
            SuperatomSgroup psg = (SuperatomSgroup)expandables[i];
            SelectionMolecule mol = psg.sgroupGraph;
            MolAtom[] aatoms = psg.getAttachAtoms();
            for (int j = 0; j < aatoms.length; ++j) {
                MolAtom aatom = aatoms[j];
                // A dummy atom of type 136 with the alias "attach" is bonded to each attachment
                // atom. The S-group layout then makes room toward the outside connection. The
                // dummies are removed after cleaning.
                MolAtom matom = new MolAtom(136);
                matom.setAliasstr("attach");
                MolBond mbond = new MolBond(aatom, matom);
                matom.add(mbond);
                aatom.add(mbond);
                mol.add(matom);
                mol.add(mbond);
            }
            mol.cleanOnlySelection2D(calcLevel, cleanArgs);
            for (int j = 0; j < aatoms.length; ++j) {
                MolAtom aatom = aatoms[j];
                for (int i2 = 0; i2 < aatom.getBondCount(); ++i2) {
                    MolAtom matom = aatom.getLigand(i2);
                    if (matom.getAtno() == 136 
                        && matom.getAliasstr() == "attach") {
                        MolBond mbond = aatom.getBond(i2);
                        aatom.removeBond(i2);
                        mol.removeBond(mbond);
                        mol.removeAtom(matom);
                        break;
                    }
                }
            }
         }
      }
   }

   /**
    * Contracts the expanded superatom S-groups.
    */
   protected void contractExpandedSgroups() {
      for (int i = 0; i < getSgroupCount(); ++i) {
         Sgroup sgroup = getSgroup(i);
         if (sgroup instanceof SuperatomSgroup) {
            SuperatomSgroup ssgroup = (SuperatomSgroup)sgroup;
            if (ssgroup.getXState() == 3) {
               ssgroup.contract(0);
            }
         }
      }
   }

   /**
    * checks if the molecule is a peptide chain: it was read from a peptide
    * format, its inner atoms are S-group atoms, the first atom is a hydrogen
    * and the last one is an oxygen.
    * @return true if the molecule is a peptide chain.
    */
   protected boolean isPeptideChain(Molecule molecule) {
      // A peptide chain needs a format containing "peptide" and more than three atoms. Every inner
      // atom must be an SgroupAtom, atom 0 must be hydrogen (1), and the last atom oxygen (8).
      if (getInputFormat() == null) return false;
      // peptide input format
      boolean mayBePeptide = getInputFormat().indexOf("peptide") >= 0;
      if (mayBePeptide) {
         // check whether the molecule has more then 3 atoms minimum
         // in case of more than 2 atoms all inner atoms must be Sgroupified
         int natoms = getAtomCount();
         int i;
         // Stops at the first inner atom that is not an S-group atom.
         for (i = 1; (i < natoms-1 && mayBePeptide); ++i) {
            mayBePeptide = getAtom(i) instanceof SgroupAtom;
         }
         if ((natoms > 3) && mayBePeptide) {
            mayBePeptide = getAtom(natoms-1).getAtno() == 8;
            if (mayBePeptide) {
               mayBePeptide = getAtom(0).getAtno() == 1;
            }
         } else {
            mayBePeptide = false;
         }
      }
      return mayBePeptide;
   }

   /** Post cleaning treatment for Molecules. 
    * Contracts the expanded S-groups and lays out peptide chains.
    */
   protected void postClean() {
      contractExpandedSgroups();
      if (isPeptideChain(this)) {
         makeBiopolymerSnake(this);
      }
   }

   // lays out the residues in rows of 15, alternating direction, each row shifted down by 1.5
   protected void makeBiopolymerSnake( Molecule molecule )
   {
      int c = 0;
      double m = 0;
      double diffx1 = 0;
      boolean secondLine = false;
      double diffx2 = 0;
      double r = 0;
      boolean line = true;
      DPoint3 p1 = new DPoint3();
      DPoint3 pn = new DPoint3();
      int N=getSgroupCount();
      for (int i = 0 ; i < N; i++)
      {
         SuperatomSgroup sgroupi = (SuperatomSgroup)getSgroup(i);
         SgroupAtom superAtom = sgroupi.getSuperAtom();
         DPoint3 loc = superAtom.getLocation();
         if (i == 0)
         {
            diffx2 = loc.x;
         }
         else
         {
            if (!secondLine && c == 14)
            {
               secondLine = true;
               diffx1 = loc.x;
            }
         }
         if (i == 0)
         {
            m = loc.x;
         }
         else
         {
            if (i == 1)
            {
               m = m - loc.x;
            }
         }
         // r is the total downward shift of the current row; it grows by 1.5 for each row already
         // completed.
         loc.y -= r;
         if (line)
         {
            loc.x = diffx2 - m*c;
         }
         else
         {
            loc.x = diffx1 + m*c;
         }
         // When c reaches 14 the row is full. The counter is reset, not incremented, so the next
         // residue starts a new row at c = 0.
         boolean changeLine = c == 14;
         if (changeLine)
         {
            line = !line;
            r += 1.5;
            c = 0;
         }
         superAtom.setLocation(loc);
         if (i == 0)
         {
            p1 = loc;
         }
         else
         {
            if (i == N - 1)
            {
               pn = loc;
            }
         }
         if (!changeLine)
         {
            c++;
         }
      }
      int natoms = getAtomCount();
      MolAtom lastAtom = getAtom(natoms-1);
      MolAtom terminalAtom = getAtom(0);
      // The end atom is placed one step past the last residue, in the direction its row runs. c ==
      // 0 means the last residue closed a row, so that row's direction has already been flipped.
      if (c == 0)
      {
         if (line)
         {
            pn.x += m;
         }
         else
         {
            pn.x -= m;
         }
      }
      else
      {
         if (line)
         {
            pn.x -= m;
         }
         else
         {
            pn.x += m;
         }
      }
      DPoint3 terPos = new DPoint3(p1);
      terPos.x += m;
      lastAtom.setLocation(pn);
      terminalAtom.setLocation(terPos);
      // When m is negative the terminal atom falls left of the first residue, so the whole layout
      // is mirrored in x to keep the chain reading in one direction.
      if ((p1.x - terPos.x) < 0)
      {
         for (int i=0; i<natoms; i++)
         {
            MolAtom atom = getAtom(i);
            DPoint3 atomloc = atom.getLocation();
            atomloc.x = -atomloc.x;
            atom.setLocation(atomloc);
         }
      }
   }

   public void aromatize(int flag) {
     aromatize(flag,true);
   }

   /**
    * Generates aromatic rings if possible.
    *
    * @param flag the aromatic structure to be generated
    * {@link #AROMATIZE_BASIC}, {@link #AROMATIZE_RINGS},
    * {@link #AROMATIZE_KEKULE} or {@link #AROMATIZE_AUTO}.
    * @param clean passed to the superclass implementation.
    */
   public void aromatize(int flag, boolean clean) {
      // Aromatization runs on the expanded graph. The contracted state is restored afterwards even
      // if an exception is thrown.
      boolean contract = isGUIContracted();
      if (contract) {
         setGUIContracted(false);
      }
      try {
         super.aromatize(flag, clean);
      } finally {
         if (contract) {
            setGUIContracted(true);
         }
      }
   }

   /**
    * Removes all aromatic bonds from an aromatic molecule if possible.
    * This method is the inverse of the <code>aromatize()</code> method.
    *
    * @return <code>true</code> if it was successfully dearomatized
    * <code>false</code> otherwise.
    */
   public boolean dearomatize() {
      // Same as aromatize: works on the expanded graph and restores contraction in finally.
      boolean contract = isGUIContracted();
      if (contract) {
         setGUIContracted(false);
      }
      try {
         return super.dearomatize();
      } finally {
         if (contract) {
            setGUIContracted(true);
         }
      }
   }

   public void clonecopy(MoleculeGraph mg) {
      if (mg instanceof Molecule) {
         Molecule mol = (Molecule)mg;
         clonecopyWithoutSgroups(mol);
         clonecopySgroups(null, mol, null);
      } else {
         super.clonecopy(mg);
      }
   }

   /**
    * Checks the property container for self referring {@link MMoleculeProp}-s that
    * might not be fixed by its direct parent graph using the information in the
    * property.
    * <p>
    * <b>Implementation note:</b>
    * If the superclass cannot fix the property, it is replaced by a new
    * {@link MMoleculeProp} referring to this molecule.</p>
    *
    * {@inheritDoc}.
    * @param prop a property to be checked.
    * @return <code>true</code> if fixing is successful, <code>false</code> otherwise.
    */
   protected boolean fixSelfReferringProperty(MProp prop) {
      if ( super.fixSelfReferringProperty(prop) ) {
         return true;
      } else {
         MMoleculeProp mmprop = new MMoleculeProp(this);
         propertyContainer.replace(prop, mmprop);
         return true;
      }
   }

   /**
    * Sets the parent molecules of all children of the {@link Sgroup} 
    * passed by the second argument to the parent molecule of that S-group,
    * and places them into {@link #sgroupVector} at the indices the corresponding
    * children of <tt>motherSgroup</tt> have in its parent molecule, recursively.
    */
   private void addChildSgroupClonesRecursively(Sgroup motherSgroup, Sgroup sgroup) {
      // Children of motherSgroup and of its clone sgroup are matched by position. Each clone child
      // is stored at the index the original child has in the original molecule, so the two lists
      // line up index for index.
      int chCount = sgroup.getChildSgroupCount();
      Molecule molParent = motherSgroup.getParentMolecule();
      for (int j = 0; j < chCount; ++j) {
         int index = molParent.indexOf(motherSgroup.getChildSgroup(j));
         Sgroup chsgrp = sgroup.getChildSgroup(j);
         chsgrp.setParentMolecule(sgroup.getParentMolecule());
         if (sgroupVector.get(index) != chsgrp)
            sgroupVector.set(index, chsgrp);
      }
      for (int j = 0; j < chCount; ++j) {
         addChildSgroupClonesRecursively(motherSgroup.getChildSgroup(j), sgroup.getChildSgroup(j));
      }
   }

   /**
    * Resizes the S-group list of this molecule to the S-group count of
    * <tt>targetParent</tt>, and for each S-group of <tt>targetParent</tt> found
    * in <tt>mainMol</tt>, stores the S-group of <tt>mol</tt> at the same index.
    */
   protected final void addSgroupClones(Molecule targetParent, Molecule mainMol, 
      Molecule mol) {
      // The list is grown with nulls or cut down to sgcnt. Entries cut from the end first have
      // their multicenter central atoms removed. Slots whose S-group is not found in mainMol keep
      // their old value.
      int sgcnt = targetParent.getSgroupCount();
      // sgcnt == 0 : nothing to do
      if (sgcnt != 0) {
         if (sgroupVector == null) {
            sgroupVector = new ArrayList<Sgroup>(sgcnt);
            for (int i = 0; i < sgcnt; ++i) {
               sgroupVector.add(null);
            }
         } else if (sgroupVector.size() < sgcnt) {
            for (int i = sgcnt-sgroupVector.size(); i > 0; --i) {
               sgroupVector.add(null);
            }
         } else if (sgroupVector.size() > sgcnt) {
            for (int i = sgroupVector.size() - 1; i >= sgcnt; --i) {
               removeMulticenter(sgroupVector.get(i));
               sgroupVector.remove(i);
            }
         }
         for (int i = 0; i < sgcnt; ++i) {
            int idx = mainMol.indexOf(targetParent.getSgroup(i));
            if (idx >= 0) {
               sgroupVector.set(i, mol.getSgroup(idx));
            }
         }
      }
   }

   /**
    * Copies the atoms given by <tt>map</tt> into <tt>mg</tt>, together with
    * clones of the S-groups containing them.
    *
    * @param map indices of the atoms to be copied, or <tt>null</tt> for all atoms.
    * @param mg the destination graph.
    */
   public void clonecopy(int[] map, MoleculeGraph mg) {
      // With a map, only S-groups reachable from the copied atoms are cloned, along with their
      // ancestors, in ascending index order.
      super.clonecopy(map, mg);
      if (mg instanceof Molecule) {
         Molecule mol = (Molecule)mg;
         if (map == null) {
            clonecopySgroups(null, mol, null);
         } else if (map != null) {
            IntVector idxvect = new IntVector();
            int n = map.length;
            for (int i = 0; i < n; ++i) {
               addSgroupIndices(this.theAtoms[map[i]], map, n, idxvect);
            }
            idxvect.sort();
            clonecopySgroups(idxvect, mol, map);
         }
      }
   }

   /**
    * Walks from the atom's smallest S-group up through its ancestors and records each index once.
    * An expanded or non-expandable group must have all its atoms in the map. A contracted
    * expandable group is exempt from this check.
    */
   private void addSgroupIndices(MolAtom atom, int[] map, int n, IntVector idxvect) {
      Sgroup p = findSgroupOf(atom);
      int idx = (p != null) ? indexOf(p) : -1;
      while (idx >= 0 && !idxvect.contains(idx)) {
         idxvect.add(idx);
         if (p instanceof Expandable && !((Expandable)p).isExpanded()) {
            ;
         } else {
            for (int i = 0; i < p.getAtomCount(); i++) {
               final MolAtom a2 = p.getAtom(i
                  );
               // The map must hold every atom of the S-group. Cloning part of an open S-group is
               // refused with an exception.
               if (findInArray(this.theAtoms, map, n, a2) < 0) {
                  throw new IllegalArgumentException(p.toString()
                                                     +" cannot be cloned"
                                                     +" without cloning "+a2
                                                     +" also");
               }
            }
         }
         p = p.getParentSgroup();
         idx = (p != null) ? indexOf(p) : -1;
      }
   }


   protected void clonecopyWithoutSgroups(Molecule mol) {
      super.clonecopy(mol);
      mol.fileStartPosition = fileStartPosition;
      mol.fileEndPosition = fileEndPosition;
      mol.moleculeName = moleculeName;
      mol.moleculeComment = moleculeComment;
      mol.inputFormat = inputFormat;
   }

   private void clonecopySgroups(IntVector idxvect, Molecule mol, int[] map) {
      if (sgroupVector != null) {
         int sgcnt = (idxvect != null) ? idxvect.size() : sgroupVector.size();
         // The target list is first filled with nulls so clones can be placed at fixed slots.
         // Child clones then fill the slots that belong to the non-root entries.
         if (mol.sgroupVector == null) {
            mol.sgroupVector = new ArrayList<Sgroup>(sgcnt);
         } else {
            mol.sgroupVector.clear();
         }
         for (int i = 0; i < sgcnt; ++i) {
            mol.sgroupVector.add(null);
         }
         // add desired Sgroups from the sgroups vector of this
         if (idxvect != null) {
            for (int i = 0; i < sgcnt; ++i) {
               addSgroupClone(i, idxvect.get(i), mol, map);
            }
         } else {
            for (int i = 0; i < sgcnt; ++i) {
               addSgroupClone(i, i, mol, map);
            }
         }
         // Any slot left null means a child could not be matched to a slot, which would break the
         // list.
         for (int i = 0; i < mol.getSgroupCount(); ++i) {
            final Sgroup sgroup = mol.getSgroup(i);
            if (sgroup == null) {
               throw new RuntimeException("sgroups["+i+"] == null "+
                                          "in clonecopy");
            }
         }
      }
   }

   private void addSgroupClone(int i, int idx, Molecule mol, int[] map) {
      Sgroup sgroup = sgroupVector.get(idx);
      // Only S-groups owned by this molecule can be cloned from it.
      if (sgroup.getParentMolecule() != this) {
         throw new RuntimeException(""+this
                                    +" is not a parent of child S-group: "
            +sgroup+".parentMolecule="+sgroup.getParentMolecule());
      }
      // Only roots are cloned directly; cloneSgroup brings their children along, and these are
      // placed by the recursive step.
      if (sgroup.getParentSgroup() == null) {
         Sgroup clone = sgroup.cloneSgroup(mol, null, map);
         mol.sgroupVector.set(i, clone);
         mol.addChildSgroupClonesRecursively(sgroup, clone);
      }
   }

   public void clonelesscopy(MoleculeGraph mg) {
      super.clonelesscopy(mg);
      if (mg instanceof Molecule) {
         Molecule mol = (Molecule)mg;
         mol.fileStartPosition = fileStartPosition;
         mol.fileEndPosition = fileEndPosition;
         mol.moleculeName = moleculeName;
         mol.moleculeComment = moleculeComment;
         mol.inputFormat = inputFormat;
         // S-groups are copied only when atoms were copied, since an empty target has nothing for
         // them to refer to.
         if (mol.getAtomCount() != 0) {
            clonecopySgroups(null, mol, null);
         }
      }
   }

   /**
    * Returns a clone of the main molecule of the document containing this
    * molecule, if there is a document, otherwise a clone of this molecule.
    * @return the cloned molecule.
    */
   public Molecule cloneMoleculeWithDocument() {
      MDocument doc = getDocument();
      return (doc != null) ? doc.cloneMainMolecule() : cloneMolecule();
   }

   public Molecule cloneMolecule() {
      Molecule mol = new Molecule(null, atomCount, bondCount);
      clonecopy(mol);
      return mol;
   }

   public final Object clone() {
      return cloneMolecule();
   }

   /**
    * returns exact image size of the molecule in the placeholder.
    *
    * @return the image size of the molecule, or null if the format is not
    * an image format or the export module cannot be created.
    */
   public MolImageSize getImageSize(String format) {
      Object ret = null;
      try {
         MolExportModule eModule = MFileFormatUtil.createExportModule(format);
         if (!(eModule instanceof ImageExportIface)) {
            return null;
         }
         return 
            ((ImageExportIface)eModule).getImageSize(this, format);
      } catch (MolExportException e) {
         System.err.println(e.toString());
         return null;
      }
   }

   /**
    * Exports the molecule into a stringfied molecule format.
    *
    * @param format the format string of the export module, optionally
    * followed by sub-arguments.
    * @return String data containing the returned molecule format string.
    * @throws java.lang.IllegalArgumentException if any error has occurred
    * during toFormat().
    */
   public final String toFormat(String format) {
      try {
         return exportToFormat(format);
      } catch (MolExportException e) {
         throw JavaLangUtil.newIllegalArgumentException(e);
      }
   }

   /**
    * Exports the molecule into a stringfied molecule format.
    *
    * @param format the format string of the export module, optionally
    * followed by sub-arguments.
    * @return molecule format String with the returned data from the requested
    * format, or <CODE>null</CODE> if the returned data is not a class of String.
    * A single trailing newline is removed.
    * @throws beldetia.marvin.io.MolExportException if any error has occurred
    * during the conversion of the molecule.
    */
   public final String exportToFormat(String format)
      throws MolExportException {
      Object buffer = exportToObject(format);
      if ((buffer != null) && (buffer instanceof String)) {
         String str = (String)buffer;
         int n = str.length();
         // The string is trimmed only when its one and only newline is the last character.
         // Multi-line output keeps its final newline.
         if ((n > 0) && (str.indexOf('\n') == n-1)) {
            return str.substring(0,n-1);
         }
         return str;
      } else {
         return null;
      }
   }

   /**
    * Exports the molecule into a binary molecule format.
    *
    * @param format the format string of the export module, optionally
    * followed by sub-arguments.
    * @return byte[] data containing the returned molecule format string.
    * @throws java.lang.IllegalArgumentException if any error has occurred
    * during toBinFormat().
    */
   public final byte[] toBinFormat(String format) {
      try {
         return exportToBinFormat(format);
      } catch (MolExportException e) {
         throw JavaLangUtil.newIllegalArgumentException(e);
      }
   }

   /**
    * Exports the molecule into a binary molecule format.
    *
    * @param format the format string of the export module, optionally
    * followed by sub-arguments.
    * @return byte[] data containing the returned molecule format string.
    * @throws beldetia.marvin.io.MolExportException if any error has occurred
    * during the conversion of the molecule.
    */

   public final byte[] exportToBinFormat(String format)
      throws MolExportException {
      Object buffer = exportToObject(format);
      if (buffer != null) {
         if ((buffer instanceof String)) {
            String str = (String)buffer;
            int n = str.length();
            byte[] b = new byte[n];
            for (int i = 0; i < n; ++i) {
               // Each char is cut to its low 8 bits, so this is lossless only for chars up to 255.
               b[i] = (byte)str.charAt(i);
            }
            return b;
         } else  if (buffer instanceof byte[]) {
            return (byte[])buffer;
         }
      }
      return null;
   }

   /**
    * Exports the molecule into any supported molecule format.
    *
    * @param format the format string of the export module, optionally
    * followed by sub-arguments.
    * @return the exported data; its type depends on the export module.
    * @throws java.lang.IllegalArgumentException if any error has occurred
    * during toObject().
    */
   public Object toObject(String format) {
      try {
         return exportToObject(format);
      } catch (MolExportException e) {
         throw JavaLangUtil.newIllegalArgumentException(e);
      }
   }

   /**
    * Exports the molecule into any supported molecule format.
    *
    * @param format the format string of the export module, optionally
    * followed by sub-arguments.
    * @return the exported data; its type depends on the export module.
    * @throws beldetia.marvin.io.MolExportException if the format is unknown or
    * any error has occurred during the conversion of the molecule.
    */
   public Object exportToObject(String format)
      throws MolExportException {
      MolExportModule eModule = MFileFormatUtil.createExportModule(format);
      if (eModule == null) {
         throw new MolExportException("Cannot export in unknown format \""+
            format+"\"");
      }
      Molecule[] mols = new Molecule[1];
      mols[0] = this;
      MPropertyContainer ctxc = null;
      if (theDocument != null)
         ctxc = theDocument.getGUIPropertyContainer();
      return exportToObject(mols, format, eModule, ctxc);
   }

   /**
    * Convenience overload for callers that have no GUI property container; the export module is
    * then opened with the format string alone.
    */
   static Object exportToObject(Molecule[] mols, String format,
      MolExportModule eModule) throws MolExportException {
      return exportToObject(mols, format, eModule, null);
   }

   /**
    * Runs the export module through open, convert for each molecule in order, and close, and joins
    * the pieces. String pieces go to one buffer and byte[] pieces to another. If neither buffer
    * was filled, the last value returned by convert is returned unchanged.
    */
   static Object exportToObject(Molecule[] mols, String format,
      MolExportModule eModule, MPropertyContainer ctxc)
      throws MolExportException {
      Object obj = null;
      Object eobj;
      if (ctxc == null) {
         eobj = eModule.open(format);
      } else {
         eobj = eModule.open(format, ctxc);
      }
      // Step 1: Write header (if anything needed)
      StringBuffer buffer = null;
      ByteArrayOutputStream bos = null;
      if (eobj != null) {
         if (eobj instanceof String) {
            buffer = new StringBuffer((String)eobj);
         } else if (eobj instanceof byte[]) {
            bos = new ByteArrayOutputStream();
            try {
               bos.write((byte[])eobj);
            } catch (IOException e) {
               throw new MolExportException(
                  "Cannot write byte array output stream");
            }
         }
      }

      // Step 2: Convert molecules (if anything needed)
      for (int i = 0; i < mols.length; ++i) {
         // A null convert result aborts the whole export, even if earlier molecules converted
         // fine.
         eobj = eModule.convert(mols[i]);
         if (eobj == null) {
            throw new MolExportException(eModule+".convert returns null");
         } else {
            if (eobj instanceof String) {
               if (buffer != null) {
                  buffer.append((String)eobj);
               } else {
                  buffer = new StringBuffer((String)eobj);
               }
            } else if (eobj instanceof byte[]) {
               if (bos == null) {
                  bos = new ByteArrayOutputStream();
               }
               try {
                  bos.write((byte[])eobj);
               } catch (IOException e) {
                  throw new MolExportException(
                     "Cannot write byte array output stream");
               }
            }
         }
      }

      // Step 3: Close molecule (if anyting is needed)
      obj = eModule.close();
      if (obj != null) {
         if (obj instanceof String) {
            if (buffer != null) {
               buffer.append((String)obj);
            } else {
               buffer = new StringBuffer();
               buffer.append((String)obj);
            }
         } else if (obj instanceof byte[]) {
            if (bos != null) {
               try {
                  bos.write((byte[])obj);
               } catch (IOException e) {
                  throw new MolExportException(
                     "Cannot write byte array output stream");
               }
            } else {
               bos = new ByteArrayOutputStream();
               try {
                  bos.write((byte[])obj);
               } catch (IOException e) {
                  throw new MolExportException(
                     "Cannot write byte array output stream");
               }
            }
         }
      }
      // otherwise the last converted object is returned
      if (buffer != null) {
         eobj = buffer.toString();
      } else if (bos != null) {
         eobj = bos.toByteArray();
      }
      return eobj;
   }

   /**
    * Reuses an atom of this molecule or creates a new one.
    * If the atom to be reused is a generic <code>MolAtom</code>
    * then it is cleared and given the new atom type,
    * otherwise a new atom is created in its place. If the index is beyond the
    * current atom count, a new atom is created and added to this molecule.
    *
    * @param atno the atomic number or atom type of a new atom.
    * @param i index of the molecule atom to be reused.
    */
   public MolAtom reuseAtom(int atno, int i) {
      MolAtom[] theAtoms = this.theAtoms;
      MolAtom atom;
      // An existing slot is reused in place only when it holds a plain MolAtom. An SgroupAtom
      // request (135) or a subclass slot gets a new object. Indexes past atomCount append a new
      // atom.
      if (atomCount > i) {
         atom = theAtoms[i]; //the atom that will be made be reused
         if (atno == 135) {
            // molatom can not become sgroupatom, therefore
            // a new atom is put in its place
            theAtoms[i] = atom = new SgroupAtom(null);
         } else if (atom.getClass() == MolAtom.class) {
            atom.parentGraph = this;
            atom.index = i;
            atom.clear(atno);
         } else {
            theAtoms[i] = atom = new MolAtom(atno);
         }
      } else {
         if (atno == 135) {
            atom = new SgroupAtom(null);
         } else {
            atom = new MolAtom(atno);
         }
         addAtom0(atom);
      }
      return atom;
   }

   /**
    * Signal the end of reusing atoms.
    *
    * @param i Index of last reused atom plus one
    * which dont need to be reuse any more.
    */
   public void endReuse(int i) {
      // Atoms at index i and above are dropped by cutting the count. Their array slots are not
      // cleared here.
      atomCount = i;
      resetCtab();
   }

   /**
    * Method for platform independent factory like
    * copy construction.
    *
    * @return new <tt>Molecule</tt> instance made similar to this one.
    */
   public MoleculeGraph newInstance() {
      Molecule that = new Molecule();
      makeItSimilar(that);
      return that;
   }

   /**
    * Create a SelectionMolecule. May be called from subclasses
    * which want to create a new instance of this class without
    * intervening or changing the standard algorithm for making
    * a MV-structure from a Molecule.
    *
    * @return new <tt>SelectionMolecule</tt> instance.
    */
   public SelectionMolecule newSelectionMolecule() {
      return new SelectionMolecule();
   }

   /**
    * Makes the given molecule similar to this one. In fact it
    * doesn't add the atoms to the given molecule, just adds
    * other properties, such as the input format.
    *
    * @param mg molecule or moleculegraph to make it similar to this one.
    */
   protected void makeItSimilar(MoleculeGraph mg) {
      super.makeItSimilar(mg);
      if (mg instanceof Molecule) {
         ((Molecule)mg).inputFormat = inputFormat;
      }
   }

   /**
    * Returns the most simplified molecule if the molecule has no document
    * or its document holds a simple molecule, otherwise this molecule.
    */
   public final Molecule getSimplifiedMolecule() {
      MDocument doc = getDocument();
      // Equal to doc == null || doc.isSimpleMolecule().
      boolean hasSimple = !(doc != null &&
         (doc == null || !doc.isSimpleMolecule()));
      return hasSimple ? getMostSimplifiedMolecule() : this;
   }

   /**
    * Returns the most simplified form of this molecule; subclasses may
    * override it.
    */
   protected Molecule getMostSimplifiedMolecule() {
      return this;
   }

   public boolean isMolecule() {
      return true;
   }

   public boolean isReaction() {
      return false;
   }

   public boolean canBeReactionComponent() {
      return true;
   }

   /**
    * Returns <tt>true</tt> if this molecule contains the only S-group,
    * and every atom of the graph union is either in the S-group or,
    * for a superatom S-group, a legal attachment of it.
    */
   public boolean isSgroup() {
      if (getSgroupCount() == 1) {
         Sgroup sgroup = getSgroup(0);
         MoleculeGraph mg = getGraphUnion();
         // A lone superatom standing for the whole graph counts as an S-group molecule.
         if ((mg.getAtomCount() == 1) && (mg.getAtom(0) instanceof SgroupAtom))
            return true;
         for (int i=0; i<mg.getAtomCount(); ++i) {
            MolAtom matom = mg.getAtom(i);
            if (sgroup.indexOf(matom) < 0)
               if (sgroup instanceof SuperatomSgroup) {
                  if (!((SuperatomSgroup)sgroup).isLegalAttachment(matom))
                     return false;
               } else {
                  return false;
               }
         }
         return true;
      }
      return false;
   }

   /**
    * @return the non-sgroup ligand atoms of the only sgroup.
    * If the molecule does not have exactly one S-group,
    * or a non-sgroup atom is not a single-bonded ligand of an S-group atom,
    * then returns null.
    */
   public MolAtom[] getSgroupLigands() {
      if (getSgroupCount() == 1) {
         MoleculeGraph mg = getGraphUnion();
         List l = new ArrayList();
         for (int i=0; i<mg.getAtomCount(); ++i) {
            MolAtom matom = mg.getAtom(i);
            if (findSgroupOf(matom) == null)
               if (matom.getBondCount() == 1
                   && findSgroupOf(matom.getLigand(0)) != null)
                  l.add(matom);
               else
                  return null;
         }
         MolAtom[] res = new MolAtom[l.size()];
         l.toArray(res);
         return res;
      }
      return null;
   }

   /**
    * get only expandable s-group
    */
   public final Sgroup findExpandableSgroup() {
      if (sgroupVector != null) {
         for (int i = sgroupVector.size()-1; i >= 0; --i) {
            Sgroup sgroup = sgroupVector.get(i);
            if (sgroup instanceof Expandable) {
               if (!((Expandable)sgroup).isExpanded()) {
                  return sgroup;
               }
            }
         }
      }
      return null;
   }

   /**
    * get only contractable s-group
    */
   public final Sgroup findContractableSgroup() {
      if (sgroupVector != null) {
         for (int i = sgroupVector.size()-1; i >= 0; --i) {
            Sgroup sgroup = sgroupVector.get(i);
            if (sgroup instanceof Expandable) {
               if (((Expandable)sgroup).isExpanded()) {
                  return sgroup;
               }
            }
         }
      }
      return null;
   }

   public final Sgroup[] getSgroupArray() {
      Sgroup[] ret = sgroupVector == null ? new Sgroup[0] :
                     new Sgroup[sgroupVector.size()];
      if (sgroupVector != null)
          sgroupVector.toArray(ret);
      return ret;
   }

   public final int getSgroupCount() {
      return sgroupVector == null ? 0 : sgroupVector.size();
   }

   /**
    * Counts expandable and contractible S-groups.
    */
   public final int countExpandableContractableSgroups() {
      int retval = 0;
      for(int i=0; i<getSgroupCount(); ++i) {
         if (getSgroup(i) instanceof Expandable) retval++;
      }
      return retval;
   }

   /**
    * Returns the number of ordered component S-groups in this molecule.
    */
   public final int countOrderedComponentSgroups() {
      int count = 0;
      if ( sgroupVector != null ) {
         int sgroupCount = getSgroupCount();
         for ( int i = 0; i < sgroupCount; ++i ) {
            if ( getSgroup(i).isOrderedComponentSgroup() ) {
               ++count;
            }
         }
      }

      return count;
   }

   public final Sgroup getSgroup(int i) {
      return sgroupVector.get(i);
   }

   /**
    * get sorted s-groups by their parents and children.
    */
   public final Sgroup[] getSortedSgroups() {
      Sgroup[] ret = sgroupVector == null ? (new Sgroup[0]) :
                     (new Sgroup[sgroupVector.size()]);
      if (sgroupVector != null)
          sgroupVector.toArray(ret);
      Sgroup.sort(ret, 1);
      return ret;
   }

   /**
    * get s-groups without parent. It is more efficient than getSortedSgroups().
    */
   public final Sgroup[] getRootSgroups() {
      if (sgroupVector == null) {
         return new Sgroup[0];
      }

      Sgroup[] sgroups = new Sgroup[sgroupVector.size()];
      int counter = 0;

      for (int i = 0; i < sgroupVector.size(); ++i) {
         Sgroup sgroup = sgroupVector.get(i);
         if (sgroup.getParentSgroup() == null) {
            sgroups[counter++] = sgroup;
         }
      }

      Sgroup[] retval = new Sgroup[counter];
      System.arraycopy(sgroups, 0, retval, 0, counter);
      return retval;
   }

   /**
    * Sorts the bond list of external bonds of all superatoms to display
    * them in an acceptable way in the label on screen.
    */
   public void sortSgroupXBonds() {
      // The outer loop only repeats the same full pass once per S-group; each pass sorts the
      // external bonds of every superatom.
      for (int i=0; i<getSgroupCount(); ++i) {
         for (int j=0; j<getSgroupCount(); ++j) {
            Sgroup sgg = getSgroup(j);
            if (sgg instanceof SuperatomSgroup) {
               ((SuperatomSgroup)sgg).sortXBonds();
            }
         }
      }
   }

   public final int indexOf(Sgroup sgroup) {
      return sgroupVector != null ? sgroupVector.indexOf(sgroup) : -1;
   }

   /**
    * find the smallest s-group of the atom
    */
   public final Sgroup findSgroupOf(MolAtom atom) {
      // Searched from the end, so later-added S-groups such as children are checked first.
      for (int i = getSgroupCount()-1; i >= 0; --i) {
         Sgroup res = getSgroup(i).findSmallestSgroupOf(atom);
         if (res != null) return res;
      }
      return null;
   }

   /**
    * find the outermost s-group containing the atom.
    */
   public final Sgroup findSgroupContaining(MolAtom ematom) {
      int i;
      for (i = getSgroupCount()-1; i >= 0; --i) {
         Sgroup sgroup = getSgroup(i);
         if (sgroup.indexOf(ematom) >= 0) {
            Sgroup parent = sgroup.getParentSgroup();
            // Climbs while the parent also holds the atom, giving the outermost enclosing group.
            while (parent != null && (parent.indexOf(ematom) >= 0)) {
               sgroup = parent;
               parent = sgroup.getParentSgroup();
            }
            return sgroup;
         }
      }
      return null;
   }

   /**
    * find the smallest s-group containing the atom
    */
   public final Sgroup findSmallestSgroupContaining(MolAtom atom) {
      for (int i = getSgroupCount()-1; i >= 0; --i) {
         Sgroup res = getSgroup(i).findSmallestSgroupContaining(atom);
         if (res != null) return res;
      }
      return null;
   }

   /**
    * Finds all the <b>smallest</b> Sgroups of the <tt>atom</tt>
    * Returns an empty array if no Sgroups found
    */
   public Sgroup[] findAllSgroupContaining(MolAtom atom) {
      HashSet ats = new HashSet();
      for (int i = getSgroupCount()-1; i >= 0; --i) {
         Sgroup res = getSgroup(i).findSmallestSgroupContaining(atom);
         if (res != null) {
            ats.add(res);
         }
      }
      Sgroup[] retsgroups = new Sgroup[ats.size()];
      ats.toArray(retsgroups);
      return retsgroups;
   }

   /**
    * return true if this Molecule contains <tt>atom</tt> or
    * the Molecule represents a parent Sgroup of <tt>atom</tt>.
    *
    * @return true if this Molecule contains <tt>atom</tt> or
    * the Molecule represents a parent Sgroup of <tt>atom</tt>.
    */
   public boolean contains(MolAtom atom) {
      boolean bRet = super.contains(atom);
      // As probably the atom's parent is an Sgroup of this Molecule
      if (!bRet && (atom instanceof MolAtom)) {
         bRet = isParentOf(atom);
      }
      return bRet;
   }
   
   /**
    * Checks if the atom is in this molecule or in one of its superatom
    * S-groups (other than the S-group of the atom itself).
    *
    * @param atom atom to test
    * @return true if the current molecule is the Parent of the atom 
    */
   private boolean isParentOf(MolAtom atom){  
      boolean bRet = (this.indexOf(atom) > -1);
      if (!bRet) {
         for (int ii = 0; ii < this.getSgroupCount() && !bRet; ii++) {
            // Skipped: the atom's own S-group, non-superatom S-groups (type != 0), and S-groups in
            // state 1.
            if ((atom instanceof SgroupAtom && ((SgroupAtom) atom).getSgroup() == this.getSgroup(ii))
                  || (this.getSgroup(ii).getType() != 0)
                  ||   (this.getSgroup(ii).getXState() == 1)) {
                continue;
            }
            bRet = this.getSgroup(ii).hasAtom(atom);
         }
      }
      return bRet;
   }

   /**
    * @param atom
    * @param sgroup
    * @param add if true then place atom into sgroup, else remove it
    */
   public void setSgroupParent(MolAtom atom, Sgroup sgroup, boolean add) {
     // Throws unless the atom is in this molecule or in one of its qualifying superatom groups.
     // Adding also registers the S-group here and brings in bonds to atoms already in it.
     if (!isParentOf(atom)) {
         throw new IllegalArgumentException("Molecule does not contain atom "+atom);
     }
     if (add) {
        addSgroup(sgroup, true);
        if (sgroup.indexOf(atom) < 0) {
           sgroup.add(atom);
           for (int i = 0; i < atom.getBondCount(); i++) {
              MolBond b = atom.getBond(i);
              MolAtom a = b.getOtherAtom(atom);
              if (sgroup.sgroupGraph.contains(a) && !sgroup.sgroupGraph.contains(b))
                 sgroup.sgroupGraph.add(b);
           }
        }
     } else {
        for (int i = atom.getBondCount()-1; i >= 0; i--) {
           MolBond b = atom.getBond(i);
           if (sgroup.indexOf(b) != -1)
              sgroup.removeBond(b);
        }
        sgroup.removeAtom(atom);
     }
     // On removal sgp stays null, so the attachment point is cut from any S-group.
     int att = atom.getAttach();
     if (att != 0) {
        Sgroup sgp = null;
        if (add) {
           sgp = sgroup;
           // the attachment goes to the nearest ancestor whose type is not 10
           while (sgp != null && sgp.getType() == 10) {
              sgp = sgp.getParentSgroup();
           }
        }
        atom.setAttach(att, sgp);
     }
   }

   private void removeSgroup(Sgroup sgroup) {
      if (sgroup == null)  return;
      int idx = sgroupVector.indexOf(sgroup);
      if (idx >= 0) {
         removeSgroupAt(idx, RMSG_KEEP_CHILDREN);
         if (sgroupVector.size() == 0)
            sgroupVector = null;
      }
   }

   /**
    * synchronize atoms and sgroups
    */
   protected final void reparentSgroups(Molecule mol) {
      for (int i = 0; i < mol.getAtomCount(); ++i) {
         Sgroup sgroup = findSgroupOf(mol.getAtom(i));
         if (sgroup != null)
             mol.addSgroup(sgroup, true);
      }
   }

   /**
    * merge atom into cannon without checking.
    */
   public void mergeAtoms(MolAtom cannon, final MolAtom mA2) {
      final MolAtom ma2 = mA2;
      // reconstruct sgroups which contains MolAtom
      Sgroup[] sgtable = findAllSgroupContaining(ma2);
      for (int i=0; i<sgtable.length; ++i) {
         Sgroup sg = sgtable[i];
         if (cannon instanceof SgroupAtom && sg != null)
            sg.addChildSgroup(((SgroupAtom)cannon).getSgroup());
         if (sg != null)
            sg.replaceAtom(ma2, cannon);
      }
      SuperatomSgroup sgroup = null;
      if (cannon != ma2 && (ma2 instanceof SgroupAtom)) {
         sgroup = ((SgroupAtom)ma2).getSgroup();
         int idx = sgroup != null ? indexOf(sgroup) : -1;
         // A superatom S-group that this molecule owns is removed with ma2. Only one not in this
         // list is re-added under cannon below.
         if (idx >= 0) {
            removeSgroupAt(idx, RMSG_DEFAULT);
            sgroup = null;
         }
      }
      super.mergeAtoms(cannon, mA2);
      if (sgroup != null) {
         setSgroupParent(cannon, sgroup, true);  
      }

      // Don't put this loop into the if.. above! we must ensure
      // the s_group is listed in us.
      for (int i=0; i<sgtable.length; ++i) {
         Sgroup s2 = sgtable[i];
         if (s2 != null) {
            setSgroupParent(cannon, s2, true);
         }
      }
   }

   protected void addAtom0(MolAtom atom) {
      if (atom instanceof SgroupAtom) {
         SgroupAtom s_atom = (SgroupAtom)atom;
         SuperatomSgroup sgroup = s_atom.getSgroup();
         addSgroup(sgroup, sgroup.getSuperAtom() == s_atom);
      }
      // take over the S-groups of the atom from its old parent molecule
      MoleculeGraph parent = atom.getParent(); // old parent
      // When an atom moves from another Molecule, its outermost S-group and any type 10 smallest
      // S-groups go along with it.
      if (parent != null && (parent instanceof Molecule)) {
         Sgroup sp = ((Molecule)parent).findSgroupContaining(atom); // old
         if (sp != null) {
            this.addSgroup(sp, true);
         }

         Sgroup[] sgroups = ((Molecule)parent).findAllSgroupContaining(atom);

         for (int i = 0; i < sgroups.length; i++) {
            sp = sgroups[i]; // sp is a smallest parent
            // smallest parent S-groups of type 10 are added too
            if ((sp.getType() == 10)) {
               this.addSgroup(sp, true);
            }
         }
      }
      super.addAtom0(atom);
   }

   public final boolean contractSgroups() {
      return contractSgroups(0);
   }

   /**
    * Bit 2 of postprocess keeps the change counters of this graph and its parents, and then
    * restores cache 0. Only visible, expandable root S-groups are contracted.
    */
   private final boolean contractSgroups(int postprocess) {
      if (!isGUIContracted()) {
         setGUIContracted(true);
      }
      boolean change = false;
      if (sgroupVector != null) {
         long[] ccs = null;
         if ((postprocess & 2) != 0) {
            ccs = saveGrinvCC();
         }
         for (int i = 0; i < sgroupVector.size(); ++i) {
            Sgroup sgroup = sgroupVector.get(i);
            if (sgroup instanceof Expandable 
                && sgroup.getParentSgroup() == null 
                && sgroup.isVisible()) {
               change = (((Expandable)sgroup).contract(postprocess) || change);
            }
         }
         if ((postprocess & 2) != 0) {
            restoreGrinvCC(ccs);
         }
      }
      if ((postprocess & 2) != 0) {
         restoreCache(0);
      }
      return change;
   }

   public final boolean expandSgroups() {
      return expandSgroups(0);
   }

   public final boolean expandSgroups(int postprocess) {
      boolean ret = false;
      // With bit 2 set, cache 0 is saved before expanding, so a later contract with bit 2 can put
      // it back.
      if ((postprocess & 2) != 0) {
         saveCache(0);
      }
      if (sgroupVector != null) {
         long[] ccs = null;
         if ((postprocess & 2) != 0) {
            ccs = saveGrinvCC();
         }
         setGUIContracted(true);
         for (int i = 0; i < sgroupVector.size(); ++i) {
            Sgroup sgroup = sgroupVector.get(i);
            if (sgroup.getParentSgroup() == null) {
                // will expand ALL children recursively
                ret |= sgroup.expandRecursively(postprocess);
            }
         }
         if ((postprocess & 2) != 0) {
            restoreGrinvCC(ccs);
         }
      }
      return ret;
   }

   public final boolean isExpandable(int postprocess) {
      for (int i = 0; i < getSgroupCount(); i++) {
         Sgroup sgroup = getSgroup(i);
         if (sgroup instanceof Expandable) {
            if (!((Expandable)sgroup).isExpanded()) {
               return true;
            }//if
            if (sgroup.getXState() == 3
                && (postprocess & 2) == 0) {
               return true;
            }//if
         }
      }
      return false;
   }

   /**
    * set GUI's contract attribute. this doesn't affect ctab format.
    */
   public final void setGUIContracted(boolean state) {
      setGUIContracted(state, 0);
   }

   /**
    * set GUI's contract attribute. this doesn't affect ctab format.
    *
    * @param state the requested state.
    * @param postprocess flags passed to the S-groups
    */
   public final void setGUIContracted(boolean state, int postprocess) {
      long[] ccs = null;
      for (int i = 0, n = getSgroupCount(); i < n; ++i) {
         // Contracting goes from the end of the list and expanding from the start, which
         // presumably orders children and parents the right way for each direction. Only roots are
         // changed; they pass the state to their children.
         Sgroup sgroup = getSgroup(state ? (n-i-1) : i);
         if (sgroup.getParentSgroup() == null) {
            if (ccs == null) {
               ccs = saveGrinvCC();
            }
            if (sgroup.setGUIStateRecursively(state, postprocess)) {
               // Any change to the GUI state invalidates the cached union structure.
               unifiedStructure = null;
            }
         }
      }
      if (ccs != null) {
         restoreGrinvCC(ccs);
      }
   }

   /**
    * true if at least 1 S-group is in collapsed state.
    */
   public final boolean isGUIContracted() {
      for (int i = 0; i < getSgroupCount(); i++) {
         if (getSgroup(i).getXState() == 2)  {
            return true;
         }//if
      }
      return false;
   }

   /**
    * Ungroups the s-group recursively.
    *
    * @param sgroup the s-group to be ungrouped
    * @return true it was changed.
    */
   public final boolean ungroupSgroup(Sgroup sgroup) {
      return ungroupSgroup(sgroup,RECURSIVE_UNGROUP);
   }

   public final boolean ungroupSgroup(Sgroup sgroup, int recursionFlag) {
      int idx = sgroupVector != null ? sgroupVector.indexOf(sgroup) : -1;
      if (idx >= 0) {
         Molecule parent = sgroup.getParentMolecule();
         // An S-group listed here but owned by another molecule is ungrouped by its owner, which
         // keeps the owner's lists consistent.
         return parent == this ? ungroupSgroup(idx,recursionFlag) :
                     parent.ungroupSgroup(sgroup,recursionFlag);
      }
      return false;
   }

   public final boolean ungroupSgroup(int idx) {
      return ungroupSgroup(idx, RECURSIVE_UNGROUP);
   }

   /**
    * Ungroups all S-groups having a given type.
    *
    * @param sgroupType type of S-groups to be ungrouped.
    * @return true if the number of S-groups changed.
    */
   public final boolean ungroupSgroups(int sgroupType) {
      int sgroupCount = getSgroupCount();
      // After an ungroup the index moves back by the number of S-groups removed. Removal may
      // include children from lower indexes.
      for (int i=getSgroupCount()-1, step=0; i >= 0; i -= step) {
         step = 1;
         Sgroup sgroup = getSgroup(i);
         if (sgroup.getType() == sgroupType) {
            int oldCount = getSgroupCount();
            ungroupSgroup(sgroup);
            step = oldCount - getSgroupCount();
         }
      }
      return sgroupCount != getSgroupCount();
   }

   /**
    * Ungroups the s-group at index <tt>idx</tt>.
    * If the <code>recursionFlag</code> contains {@link #RECURSIVE_UNGROUP}
    * then expandable child S-groups are ungrouped too and the others are
    * detached, then the S-group is removed with its children.
    * <p>Otherwise the children of the s-group
    * will be embedded into its parent S-group.
    *
    * @param idx index of the s-group.
    * @return true if s-group was actually removed.
    * @see #DEFAULT_UNGROUP
    * @see #RECURSIVE_UNGROUP
    */
   public final boolean ungroupSgroup(int idx, int recursionFlag) {
      if (sgroupVector != null) {
         Sgroup sgroup = sgroupVector.get(idx);
         // Expanding first (mode 4) puts the real atoms back before the group is dissolved.
         if (sgroup instanceof Expandable) {
             ((Expandable)sgroup).expand(4);
         }
         if ((recursionFlag & RECURSIVE_UNGROUP) != 0) {
            // Expandable children are ungrouped on their own, with the step set by how much the
            // list shrank; other children are only detached.
            for (int i = sgroupVector.size()-1, step=0; i >= 0; i -= step) {
               step=1;
               Sgroup child = sgroupVector.get(i);
               if (child.getParentSgroup() == sgroup) {
                  if (child instanceof Expandable) {
                     int oldsz = sgroupVector.size();
                     ungroupSgroup(i);
                     step = oldsz-sgroupVector.size();
                  } else {
                     sgroup.removeChildSgroup(child);
                  }
               }
            }
         }
         // Type 10 S-groups keep the attachment points of their atoms; other types clear them and
         // check valences again.
         if (sgroup.getType() != 10) {
            for (int i = 0; i < sgroup.getAtomCount(); ++i) {
               MolAtom ma = sgroup.getAtom(i);
               if (ma.getAttach() != 0) {
                  ma.setAttach(0);
                  ma.valenceCheck();
               }
            }
         }
         if ((recursionFlag & RECURSIVE_UNGROUP) != 0) {
            removeSgroupAt(indexOf(sgroup), RMSG_DEFAULT);
         } else {
            Sgroup parentSgroup = sgroup.getParentSgroup();
            for (int i = sgroup.getChildSgroupCount()-1; i >= 0; --i) {
               Sgroup chSgroup = sgroup.getChildSgroup(i);
               sgroup.removeChildSgroup(chSgroup);
               if (parentSgroup != null) {
                  parentSgroup.addChildSgroup(chSgroup);
               }
            }
            removeSgroupAt(indexOf(sgroup),RMSG_KEEP_CHILDREN);
         }
         return true;
      }
      return false;
   }

   /**
    * Records the change counter of this graph and of each ancestor, in that order, so
    * restoreGrinvCC can undo counter bumps made by GUI-only state changes.
    */
   private long[] saveGrinvCC() {
      MoleculeGraph par = this;
      int n = 1;
      while ((par = par.getParent()) != null) {
         n++;
      }
      long[] ccs = new long[n];
      par = this;
      for (int i = 0; i < n; ++i) {
         ccs[i] = par.getGrinvCC();
         par  = par.getParent();
      }
      return ccs;
   }

   private void restoreGrinvCC(long[] ccs) {
      MoleculeGraph par = this;
      for (int i = 0; i < ccs.length; ++i) {
         par.setGrinvCC(ccs[i]);
         par  = par.getParent();
      }
   }

   /**
    * Ungroups all S-groups.
    *
    * @see #ungroupSgroup(Sgroup)
    */
   public final boolean ungroupSgroups() {
      // Expands first so every member atom is present in the graph union before the membership
      // links are cut.
      boolean b = expandSgroups();
      final MoleculeGraph mg = getGraphUnion();
      int origSize = getSgroupCount();
      for (int i = 0; i < mg.getAtomCount(); i++) {
         final MolAtom ma = mg.getAtom(i);
         Sgroup sgp = findSmallestSgroupContaining(ma);
         final boolean sgattched = (sgp != null);
         // An atom of type 137 is taken to be a multicenter central atom, and the multicenter
         // S-group it centres is removed.
         if (ma.getAtno() == 137) {
            removeSgroup(findContainingMulticenterSgroup(ma));
         }
         while (sgp != null) {
            Sgroup p = sgp.getParentSgroup();
            setSgroupParent(ma, sgp, false);
            sgp = p;
         }
         if (sgattched && ma.getAttach() != 0) {
            ma.setAttach(0);
            ma.valenceCheck();
         }
      }
      if (sgroupVector != null) {
        sgroupVector.clear();
      }
      return b || (getSgroupCount() != origSize);
   }

   /**
    * Adds S-groups of <tt>mol</tt> and their children to the S-group list
    * in the order they are in <tt>mol</tt>.
    * S-groups are not cloned, only registered by this molecule.
    */
   protected final void addSgroupsOf(Molecule mol) {
      ArrayList sv = mol.sgroupVector;
      if (sv != null) {
         for (int i = 0; i < sv.size(); ++i) {
            addSgroup0((Sgroup)sv.get(i));
         }
      }
   }

   /**
    * Removes S-groups of <tt>mol</tt> from the current list, if they are
    * actually members of <tt>this</tt> as well. Search is done based on the S-group
    * instances, not the indices.
    */
   protected final void removeSgroupsOf(Molecule mol, int flags) {
      ArrayList sv = mol.sgroupVector;
      if (sv != null) {
         // Goes backwards so removals do not shift entries not yet visited. Stops if this list
         // becomes null.
         for (int i = sv.size()-1; i >= 0 && sgroupVector != null; --i) {
            Sgroup sgroup = (Sgroup)sv.get(i);
            int myIndex = sgroupVector.indexOf(sgroup);
            if (myIndex >= 0) {
               removeSgroupAt(myIndex, flags);
            }
         }
      }
   }

   protected final void removeSgroupsOf(Molecule mol) {
      removeSgroupsOf(mol, RMSG_DEFAULT);
   }

   protected void removeAllSgroups() {
      sgroupVector = null;
   }

   protected void removeSgroupFromList(Sgroup sgroup) {
      if (sgroupVector != null) {
         sgroupVector.remove(sgroup);
      }
   }

   /**
    * Adds <tt>sgroup</tt> to the Sgroup list of this Molecule and embeds all
    * descendant children of it.
    * If <tt>moveParentFwd</tt> is true, this molecule becomes the parent
    * molecule of the S-group and it is removed from its old parent molecule.
    */
   public void addSgroup(Sgroup sgroup, boolean moveParentFwd) {
      // The S-group is removed from its old parent molecule with children and parent links kept.
      // Those links stay valid here because the S-group is only moving to this molecule.
      if (moveParentFwd) {
          Molecule pm = sgroup.getParentMolecule();
          sgroup.setParentMolecule(this);
          if (pm != null && pm.indexOf(sgroup) != -1) {
             if (pm != this) {
                pm.removeChildSgroupsRecursively(sgroup, RMSG_KEEP_CHILDREN | RMSG_KEEP_PARENT);
             }
             pm.removeSgroupAt(pm.indexOf(sgroup), RMSG_KEEP_CHILDREN | RMSG_KEEP_PARENT);
          }
      }
      addSgroup0(sgroup);
      // A newly added S-group takes this molecule's dimension, so coordinate-based operations
      // agree.
      sgroup.sgroupGraph.setDim(getDim());
      resetCtab();
   }

   /**
    * Duplicates are skipped, so calling this again is harmless. The S-group is also pushed to
    * every Molecule ancestor, which keeps root S-groups visible at every level.
    */
   private void addSgroup0(Sgroup sgroup) {
      if (sgroupVector == null) {
         sgroupVector = new ArrayList<Sgroup>();
      }
      if (!sgroupVector.contains(sgroup)) {
          sgroupVector.add(sgroup);
      }
      addChildSgroupsRecursively(sgroup);
      if ((parentGraph != null) && (parentGraph instanceof Molecule)) {
         ((Molecule)parentGraph).addSgroup0(sgroup);
      }
   }

   /**
    * Adds all children first and then goes down into them, so breadth order is kept within each
    * level. Each child takes its parent's parent molecule.
    */
   private void addChildSgroupsRecursively(Sgroup sgroup)  {
      int chCount = sgroup.getChildSgroupCount();
      for (int i = 0; i < chCount; ++i) {
         final Sgroup sgroupi = sgroup.getChildSgroup(i);
         sgroupi.setParentMolecule(sgroup.getParentMolecule());
         if (!sgroupVector.contains(sgroupi)) {
            sgroupVector.add(sgroupi);
         } //if
      }//for i
      for (int i = 0; i < chCount; ++i) {
         addChildSgroupsRecursively(sgroup.getChildSgroup(i));
      }//for i
   }

   /**
    * Places <tt>sgroup</tt> at the idx-th place of the S-group list, removing
    * the children of the old S-group and adding the children of the new one.
    * The change is propagated to the parent molecule.
    * @param sgroup the S-group to be placed
    * @param idx the index where to place the S-group.
    */
   private void setSgroupAt(Sgroup sgroup, int idx) {
      // The parent molecule is updated at the index where the old S-group sat in its own list. If
      // the old S-group is missing there, indexOf gives -1 and set fails.
      Sgroup oldSgroup = sgroupVector.get(idx);
      sgroupVector.set(idx, sgroup);
      removeChildSgroupsRecursively(oldSgroup, RMSG_DEFAULT);
      addChildSgroupsRecursively(sgroup);
      //ROOT sgroups of the molecule are in the sgroup list of the parent graph too
      if ((parentGraph != null) && (parentGraph instanceof Molecule)) {
         Molecule molparent = (Molecule)parentGraph;
         molparent.setSgroupAt(sgroup, molparent.sgroupVector.indexOf(oldSgroup));
      }
   }

   private void removeMulticenter(Sgroup sg) {
      if (sg instanceof MulticenterSgroup) {
         MolAtom a = ((MulticenterSgroup)sg).getCentralAtom();
         if (a != null) {
            super.removeAtom(a, 1);
            ((MulticenterSgroup)sg).setCentralAtom(null);
         }
      }
     
   }
   
   /**
    * Removes the S-group at idx through the recursive remover first. Only then is it detached from
    * its parent S-group, unless RMSG_KEEP_PARENT is set. Its own child links are cleared unless
    * RMSG_KEEP_CHILDREN is set.
    */
   private void removeSgroupAt(int idx,int rmFlag) {
      Sgroup sgroup = getSgroup(idx);
      removeSgroupRecursivelyAt(idx, rmFlag);
      Sgroup parentSgroup = sgroup.getParentSgroup();
      if (parentSgroup != null && (rmFlag & RMSG_KEEP_PARENT) == 0) {
         parentSgroup.removeChildSgroup(sgroup);
      }
      if ((rmFlag & RMSG_KEEP_CHILDREN) == 0) {
         sgroup.removeChildren();
      }
   }
      
   /**
    * Removes the entry from this list and then from each Molecule ancestor's list. Root S-groups
    * are kept in the parent graph's list as well, so both lists must stay in step.
    */
   private void removeSgroupRecursivelyAt(int idx,int rmFlag) {
     if (sgroupVector != null) {
        Sgroup sgroup = sgroupVector.get(idx);
        // RMSG_KEEP_MULTICENTER is 3, so this test also succeeds for RMSG_KEEP_CHILDREN (1) or
        // RMSG_KEEP_PARENT (2) alone. The central atom is then kept in those cases too.
        if ((rmFlag & RMSG_KEEP_MULTICENTER) == 0) {
           removeMulticenter(sgroup);
        }
        sgroupVector.remove(idx);
        //remove first children of sgroup from parent then remove itself from parent molecule
        if ((rmFlag & RMSG_KEEP_CHILDREN) == 0) {
           removeChildSgroupsRecursively(sgroup, rmFlag);
        }
        if ( (parentGraph != null) && (parentGraph instanceof Molecule) ) {
           Molecule molparent = (Molecule)parentGraph;
           // The recursion in the parent may already have set its list to null, so it is checked
           // on every level.
           if (molparent.sgroupVector != null) { //sgroupvector might be emptied
              final int index = molparent.sgroupVector.indexOf(sgroup);
              if (index >= 0) {
                 molparent.removeSgroupRecursivelyAt(index, rmFlag);
              }
              if ((rmFlag & RMSG_KEEP_CHILDREN) == 0) {
                 molparent.removeChildSgroupsRecursively(sgroup, rmFlag);
              }
           }
        }
     }
   }
   
   /**
    * Works depth first, deepest children first. It goes over the children in reverse order because
    * removeChildSgroup may shrink the child list while the loop runs.
    */
   private void removeChildSgroupsRecursively(Sgroup sgroup, int rmFlag)
   {
      final int chCount = sgroup.getChildSgroupCount();
      for (int i = chCount-1; i >= 0; i--) {
         Sgroup sgroupi = sgroup.getChildSgroup(i);
         removeChildSgroupsRecursively(sgroupi, rmFlag);
         if ((rmFlag & RMSG_KEEP_MULTICENTER) == 0) {
            removeMulticenter(sgroupi);
         }
         sgroupVector.remove(sgroupi);
         if ((rmFlag & RMSG_KEEP_CHILDREN) == 0) {
            if ( (parentGraph != null) && (parentGraph instanceof Molecule) ) {
               Molecule molparent = (Molecule)parentGraph;
               // Child links are cut only when the parent molecule no longer lists this S-group,
               // so a parent that still refers to it keeps an intact tree.
               if (molparent.sgroupVector.indexOf(sgroup) < 0) {
                  sgroup.removeChildSgroup(sgroupi);
               }
            } else {
               sgroup.removeChildSgroup(sgroupi);
            }
         }
      }
   }
   
   /**
    * Returns a cached selection molecule containing all atoms and bonds
    * of this molecule. It is rebuilt if the change counter of this molecule
    * or of the cached structure differs from the stored one.
    */
   protected final SelectionMolecule getGraphUnionAsSelection() {
       SelectionMolecule retval = unifiedStructure;
      // The cache is rebuilt when this molecule's counter or the cached copy's counter has moved
      // from the stored value. Edits made directly on the cached copy also make it stale.
      if (retval == null || this.grinvCC != unifiedStructureCC
          || retval.getGrinvCC() != unifiedStructureCC) {
         unifiedStructure = retval = new SelectionMolecule();
         fillSelectionMolecule(unifiedStructure);
         unifiedStructureCC = retval.grinvCC = this.grinvCC;
      }
      // Flags and location are copied on every call because they do not bump the change counter.
      retval.setFlags(getFlags());
      retval.setLocation(getLocation());
      return retval;
   }

   public double bondlength() {
      MoleculeGraph mg = getGraphUnion();
      return (mg == this) ? super.bondlength() : mg.bondlength();
   }

   /**
    * This method finds the distinct component molecule fragments
    * of the current molecule and returns them in an array as
    * Molecule objects.
    *
    * @return an array includes the component molecules
    * as Molecule objects, or null if the fragments cannot be found.
    */
   public final Molecule[] convertToFrags() {
      // Fragments are found in the expanded structure, and the S-groups are left expanded
      // afterwards.
      setGUIContracted(false);
      MoleculeGraph[] moretables = findFrags(Molecule.class);
      if (moretables == null) {
         return null;
      }
      Molecule[] answers = new Molecule[moretables.length];
      for (int i = 0; i < moretables.length; ++i) {
         answers[i] = (Molecule)moretables[i];
      }
      return answers;
   }

   /**
    * This method finds the distinct component molecule fragments
    * of the current molecule and returns them in an array. The returned
    * fragments are implemented by SelectionMolecule object.
    *
    * @return an array includes the component molecules as SelectionMolecule
    * objects, or null if the fragments cannot be found.
    */
   public final SelectionMolecule[] findFrags() {
      MoleculeGraph[] moretables = findFrags(SelectionMolecule.class);
      if (moretables == null) {
         return null;
      }
      SelectionMolecule[] answers = new SelectionMolecule[moretables.length];
      for (int i = 0; i < moretables.length; ++i) {
         answers[i] = (SelectionMolecule)moretables[i];
      }
      return answers;
   }

   protected void fillSelectionMolecule(SelectionMolecule m2) {
      m2.setFlags(getFlags());
      addAtomsAndBondsTo(m2);
   }

   public void clearExtraLabels() {
      for (int i = 0; i < getAtomCount(); ++i) {
         getAtom(i).clearExtraLabel();
      }
   }

   public void checkConsistency() {
      super.checkConsistency();
      checkSgroupConsistency();
   }

   protected void checkSgroupConsistency() {
      if (sgroupVector != null) {
         for (int i=0; i < sgroupVector.size(); ++i) {
            Sgroup sgroup = sgroupVector.get(i);
            if (sgroup.getParentMolecule() != this) {
               final String topstr = "" + sgroup + ".parent="
                  + sgroup.getParentMolecule() + " != this=" + this;
               throw new RuntimeException(topstr);
            }
            // Type 0 is treated as a superatom S-group; a contracted one must have every atom
            // reachable from this molecule.
            if (sgroup.getType() == 0) {
               if (((SuperatomSgroup)sgroup).isContracted()) {
                  MolAtom[] atoms = ((SuperatomSgroup)sgroup).getAtomArray();
                  for (int j = 0; j < atoms.length; ++j) {
                     if (!this.isParentOf(atoms[j])) {
                          throw new RuntimeException("this="+this+
                                                     " is not a parent of atom="+atoms[j]
                                                     +" in "+sgroup);
                      }
                  }
               }
            }

            // Only the overlap test of any Sgroup is done.
            // Atom membership consistency is not tested here.
            if (sgroup.getType() == 10) continue;
            // Each pair of S-groups is checked once. Where one contains the other, the smaller
            // must be its descendant; partial overlap is an error. Type 10 S-groups are left out.
            for (int j = i+1; j < sgroupVector.size(); ++j) {
               Sgroup sgroup1 = sgroupVector.get(j);
               if (sgroup1.getType() == 10) continue;
               if (sgroup.containsAllAtomsOf(sgroup1)) {
                  if (!sgroup1.containsAllAtomsOf(sgroup)) {
                     if (!sgroup1.isDescendantOf(sgroup)) {
                        throw new RuntimeException("Embedding error in Molecule " + this
                                                   + " S-group " + sgroup1
                                                   + " should be descendant of " +sgroup);
                     }
                  }
               } else if (sgroup1.containsAllAtomsOf(sgroup)){
                  if (!sgroup.containsAllAtomsOf(sgroup1)) {
                     if (!sgroup.isDescendantOf(sgroup1)) {
                        throw new RuntimeException("Embedding error in Molecule " + this
                                                   + " S-group " + sgroup
                                                   + " should be descendant of " +sgroup1);
                     }
                  }
               } else {
                  for (int k = 0; k < sgroup1.getAtomCount(); k++) {
                     if (sgroup.hasAtom(sgroup1.getAtom(k))) {
                        System.out.println(sgroup+" atoms ");
                        for (int l=0; l<sgroup.getAtomCount(); ++l)
                           System.out.print(sgroup.getAtom(l)+" ");
                        System.out.println();
                        System.out.println(sgroup1+" atoms ");
                        for (int l=0; l<sgroup1.getAtomCount(); ++l)
                           System.out.print(sgroup1.getAtom(l)+" ");
                        System.out.println();
                        throw new RuntimeException("In Molecule "+this+
                                                   " S-groups "+sgroup
                                                   +" and "+sgroup1+
                                                   " overlap.");
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Gets the atom coordinate vector wrt. expanded/contracted states, if it is collapsed
    * then returns the atom coords of the superatom, if it is expanded then
    * return the atom coords itself.
    *
    * @param ma the atom to search coordinates
    * @return visual coordinates in a new array.
    */
   public double[] getVisibleCoords(final MolAtom ma) {
      if (ma instanceof SgroupAtom) {
         return new double[] {ma.getX(),ma.getY(),ma.getZ()};
      }
      for (int i = 0; i < getSgroupCount(); ++i) {
         Sgroup sgroup = getSgroup(i);
         if (sgroup.getType() == 0) {
            int state = sgroup.getXState();
            // An atom hidden in a superatom in state 0, 2 or 3 is shown at its superatom's
            // position, which may itself be nested.
            if ((state == 3
                 || state == 2
                 || state == 0)
                && sgroup.hasAtom(ma) ) {
                return getVisibleCoords(((SuperatomSgroup)sgroup).getSuperAtom());
            }
         }
      }
      return new double[] {ma.getX(),ma.getY(),ma.getZ()};
   }

   public void transform(CTransform3D trf, boolean ignoreAtomExpr) {
      super.transform(trf, ignoreAtomExpr);
      for (int i = 0; i < getSgroupCount(); ++i) {
         Sgroup sgroup = sgroupVector.get(i);
         // Only owned S-groups are moved, so a transform passed down through a parent is not
         // applied twice.
         if (sgroup.getParentMolecule() == this)
             sgroup.transformByParent(trf, ignoreAtomExpr);
      }
   }

   public MulticenterSgroup findContainingMulticenterSgroup(MolAtom ma) {
      for (int i = getSgroupCount()-1; i >= 0; --i) {
         Sgroup sg = getSgroup(i);
         if (sg instanceof MulticenterSgroup) {
            MulticenterSgroup ssg = (MulticenterSgroup) sg;
            if (ssg.getCentralAtom() == ma) {
               return ssg;
            }
         }
      }
      return null;   // Atom is not central atom of any multicenter group
   }

   protected MoleculeGraphGearch createGearch() {
      return new MoleculeGearch(this);
   }

   /**
    * Layout: version byte, start and end positions, format, name, comment, S-group count, the
    * S-groups, then a trailing zero byte. readObject must read in the same order.
    */
   private void writeObject(java.io.ObjectOutputStream oos)
      throws java.io.IOException
   {
      byte ver = 1;
      oos.writeByte(ver);
      oos.writeLong(getStartPosition());
      oos.writeLong(getEndPosition());
      oos.writeObject(getInputFormat());
      oos.writeObject(getName());
      oos.writeObject(getComment());
      int n = getSgroupCount();
      oos.writeInt(n);
      for (int i = 0; i < n; ++i) {
         oos.writeObject(getSgroup(i));
      }
      oos.writeByte(0);
   }

   private void readObject(java.io.ObjectInputStream ois)
      throws java.lang.ClassNotFoundException, java.io.IOException
   {
      byte ver = ois.readByte();
      // Version 0 streams also hold the property container right after the comment; version 1
      // leaves it out.
      if (ver > 1) {
         throw new IOException(
            "Cannot deserialize molecule with future version ("+ver+")");
      }
      fileStartPosition = ois.readLong();
      fileEndPosition = ois.readLong();
      inputFormat = (String)ois.readObject();
      moleculeName = (String)ois.readObject();
      moleculeComment = (String)ois.readObject();
      if (ver == 0) {
         propertyContainer.clear();
         propertyContainer.readExternal(ois);
      }
      int n = ois.readInt();
      if (n != 0) {
        // With n == 0 the list stays null, matching the "no S-groups" rule used elsewhere.
        sgroupVector = new ArrayList<Sgroup>();
      }
      for (int i = 0; i < n; ++i) {
        Sgroup sgroup = (Sgroup) ois.readObject();
        sgroupVector.add(sgroup);
        final MoleculeGraph sgmg = sgroup.sgroupGraph;
        if (sgroup.getParentMolecule() == this 
            && sgmg.getBondCount() == 0) {
           // regenerate the bonds of the S-group graph if none were read
           sgmg.regenBonds();
        }
      }
      ois.readByte();
   }

   /**
    * {@inheritDoc}.
    * <br>If the molecule has S-groups and is not contracted, it is contracted
    * during cleaning and the atom indices are mapped to the contracted structure.
    */
   public boolean partialClean(int cleanCalcLevel,
                               int[] atomIndices, String args) {
      // Only the low two bits of the level are passed on. When contracting, each index is mapped
      // from the expanded atom array to the contracted one, and atoms hidden by contraction are
      // dropped.
      int calcMode = cleanCalcLevel & 3;
      boolean contract = getSgroupCount() != 0 && !isGUIContracted();
      if (contract) {
         final MolAtom[] sel = getAtomArray();
         setGUIContracted(true);
         int n = atomIndices.length;
         int m = 0;
         int[] iterator = new int[n];
         for (int i = 0; i < n; ++i) {
            int ix = indexOf(sel[atomIndices[i]]);
            if (ix >= 0) {
               iterator[m++] = ix;
            }
         }
         atomIndices = new int[m];
         System.arraycopy(iterator, 0, atomIndices, 0, m);
      }
      try {
         return super.partialClean(calcMode, atomIndices, args);
      } finally {
         if (contract) {
            setGUIContracted(false);
         }
      }
   }


   // Object containing related methods

   /** {@inheritDoc}
    * <br>to the current molecule and its children
    */
   public void clearObjects() {
      if (sgroupVector != null) {
         for (int i = 0; i < sgroupVector.size(); i++) {
            final Sgroup sg = sgroupVector.get(i);
            sg.clearObjects();
         }
      }
   }

   /** {@inheritDoc}
    */
   public int getObjectCount() {
      int objCount = 0;
      if (sgroupVector != null) {
         for (int i = 0; i < sgroupVector.size(); i++) {
            final Sgroup sg = sgroupVector.get(i);
            objCount += sg.getBracketCount();
         }
      }
      return objCount;
   }

   /** {@inheritDoc}
    */
   public void removeObject(MObject obj) {
      if (sgroupVector != null) {
         for (int i = 0; i < sgroupVector.size(); i++) {
            final Sgroup sg = sgroupVector.get(i);
            sg.removeObject(obj);
         }
      }
   }

   /** {@inheritDoc}
    */
   public void selectAllObjects(boolean isSelected) {
      if (sgroupVector != null) {
         for (int i = 0; i < sgroupVector.size(); i++) {
            final Sgroup sg = sgroupVector.get(i);
            sg.selectAllObjects(isSelected);
         }
      }
   }

   /** {@inheritDoc}
    */
   public List<MObject> getAllObjects() {
      List objects = new ArrayList();

      if (sgroupVector != null) {
         for (int i = 0; i < sgroupVector.size(); i++) {
            // Brackets are returned only for visible S-groups that have brackets and are either
            // not expandable or in state 2.
            if ((sgroupVector.get(i).getBracketCount() != 0)
                && sgroupVector.get(i).isVisible()
                && (!(sgroupVector.get(i) instanceof Expandable)
                    || sgroupVector.get(i).getXState() == 2)) {
              objects.addAll(sgroupVector.get(i).getBrackets());
            }
         }
      }
      return objects;
   }

   public void replaceSgroup(Sgroup oldSgroup,  Sgroup newSg) {
      // The old S-group must be present; otherwise indexOf gives -1 and set throws. The swap is
      // repeated in parent molecules, and children are moved to the new S-group.
      int idx = sgroupVector.indexOf(oldSgroup);
      sgroupVector.set(idx,newSg);
      // root sgroups are in the sgroup vector of the parent graph too
      if ( (parentGraph != null) && (parentGraph instanceof Molecule) ) {
        ((Molecule)parentGraph).replaceSgroup(oldSgroup, newSg);
      }
      final Sgroup psg = oldSgroup.getParentSgroup();
      if (psg != null && !newSg.isDescendantOf(psg)) {
         psg.addChildSgroup(newSg);
         psg.removeChildSgroup(oldSgroup); 
      }
      int chcnt = oldSgroup.getChildSgroupCount();
      for (int i = chcnt-1; i >= 0; i--) {
         Sgroup chsgp = oldSgroup.getChildSgroup(i);
         oldSgroup.removeChildSgroup(chsgp);
         newSg.addChildSgroup(chsgp);
      }
   }
    
   /**
    * Call Hydrogenize
    */
   boolean callHydrogenize( String method, MolAtom[] maret,
      int flags, boolean consoleargs) {
      CallbackIface active = null;
      try {
         active = (CallbackIface)MarvinModule.load("Hydrogenize", null);
      } catch (SecurityException e) {
         throw e;
      } catch (Exception e) {
         e.printStackTrace();
      }
      if (active != null) {
         BitSet exocycles = null;
         // For "rm" without flag 0x100, hydrogens bonded to polymer S-groups from outside are
         // turned into type 136 for the call, so they survive. They are set back to hydrogen
         // afterwards.
         if (method.equals("rm") && (flags & 0x100) == 0) {
            // polymer end hydrogens are protected from removal
            exocycles = convertPolymerEndHtoPseudo();
         }
         Object[] oo = new Object[] {
            this, Integer.valueOf(flags), maret, consoleargs ? Boolean.TRUE : Boolean.FALSE };
         boolean ret = active.callback(method, oo) != null;
         if (exocycles != null && (flags & 0x100) == 0) {
            for (int atom = exocycles.nextSetBit(0); atom >= 0;
                 atom = exocycles.nextSetBit(atom+1)) {
               // Indexes are checked against the current count because the callback may remove
               // atoms. Indexes that have shifted could point to other atoms.
               if (atom < getAtomCount()) {
                  getAtom(atom).setAtno(1);
               }
            }
         }
         return ret;
      }
      return false;
   }

  /**
   * Skips superatom (0) and type 10 S-groups. It marks, by molecule index, the outside hydrogen
   * neighbours of the other S-groups after turning them into type 136.
   */
  private BitSet convertPolymerEndHtoPseudo() {
     BitSet exocycle = new BitSet(this.getAtomCount());
     for (int typi = 0, sgc = getSgroupCount(); typi < sgc; ++typi) {
        Sgroup sg = getSgroup(typi);
        if (sg.getType() == 0 || sg.getType() == 10)
           continue;
        for (int i = sg.getAtomCount()-1; i >= 0; --i) {
           MolAtom ma = sg.getAtom(i);
           for (int j = ma.getBondCount()-1; j >= 0; --j) {
              MolAtom nma = ma.getLigand(j);
              if (nma.getAtno() == 1 && 
                  (sg.indexOf(nma) < 0)) {
                 nma.setAtno(136);
                 exocycle.set(indexOf(nma));
              }
           }
        }
     }
     return exocycle;
  }

  /** {@inheritDoc}.
   * <br><b>Note:</b> The atoms of multicenter S-groups are merged into
   * their central atoms.
   */
  public void mergeFrags() {
     for (int i = 0; i < getSgroupCount(); i++) {
        Sgroup sg = getSgroup(i);
        // Type 14 is handled as a multicenter S-group; each member atom inside the range is merged
        // into the central atom.
        if (sg.getType() == 14) {
           MolAtom cancen = ((MulticenterSgroup)sg).getCentralAtom();
           if (cancen != null) {
              int indx = indexOf(cancen);
              if ((0 <= indx) && (indx < getAtomCount())) {
                 for (int j =0; j<sg.getAtomCount(); ++j) {
                    MolAtom slave = sg.getAtom(j);
                    if (slave != null) {
                       int ind = indexOf(slave);
                       if ((0 <= ind) && (ind < getAtomCount())) {
                          mergeFrags(ind, indx);
                       }
                    }
                 }
              }
           }
        }
     }
  }

  /**
   * Checks if it is necessary to ungroup the given bond
   * @param mb MolBond to be check if ungroup is necessary
   */
  void update(MolBond mb) {
    // Only S-groups that report isRemovable are dissolved, and their children are moved to their
    // parents rather than removed.
    if (isAutomaticUngroup()) {
     ungroupRemoveableSgroups(findAllSgroupContaining(mb.theAtom1));
     ungroupRemoveableSgroups(findAllSgroupContaining(mb.theAtom2));
    }
  }

  private void ungroupRemoveableSgroups(Sgroup[] toUngroupables) {
      for (int i = 0; i < toUngroupables.length; i++) {
        if (toUngroupables[i].isRemovable()) {
           ungroupSgroup(toUngroupables[i], DEFAULT_UNGROUP);
        }
      }
  }

  /**
   * Checks if it is necessary to ungroup the s-groups which are
   * connected to the given atom
   * @param ma MolAtom to be check if ungroup is necessary
   */
  void update(MolAtom ma) {
    if (isAutomaticUngroup()) {
       ungroupRemoveableSgroups(findAllSgroupContaining(ma));
    }
  }

  void setAutomaticUngroup(boolean auto) {
    setFlags(16, 16);
  }

  boolean isAutomaticUngroup() {
    return (getFlags() & 0x10) != 0;
  }

}
