/*
 * Collects the records of a PDB file into polymer chains, hetero groups, water, compound entries
 * and header text. A reader calls the add methods one record at a time. The macromolecule keeps a
 * current model serial, polymer, hetero component and component, and later calls reuse them, so
 * records of one residue or group must arrive together. Each polymer stores its atoms in flat
 * per-model coordinate arrays, with blocks sized by the residue templates in PDBResidues. Hetero
 * groups hold their own Molecule, bonded from CONECT records or by BondMaker when end() runs.
 * Iterators then walk atoms, bonds and secondary structure, and toMolecule copies each component
 * into a single Molecule.
 */
package beldetia.struc;

import beldetia.marvin.io.formats.pdb.PDBResidues;
import beldetia.marvin.modules.Hydrogenize;
import beldetia.marvin.util.GeomCalc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Builds the polymer chains, hetero groups and water of a PDB file.
 * The reader calls the add methods record by record. Atoms of standard
 * residues go to the current polymer, which is chosen by chain id; all
 * other atoms go to the current hetero component.
 *
 * <B>SEQRES</B><BR>
 * Creates a polymer if it is necessary.<BR>
 * Polymer id has to be equal to chain id.<BR>
 */

public class MacroMolecule
      {

      static double sqr(double d){ return d*d;}
      /**
       * Plain Euclidean distance between two atoms. BondMaker.createBonds uses it to decide
       * whether two hetero atoms are close enough to bond.
       */
      static double distance(MolAtom a, MolAtom b){
        return Math.sqrt(sqr(a.getX()-b.getX()) + sqr(a.getY()-b.getY()) + sqr(a.getZ()-b.getZ()));
      }

    /** Header */
    private String header1 = new String();
    /**
     * header2 to header8 hold, in order, the deposition date, id code, title, source, keywords,
     * authors and experimental data. Title, source, keywords, authors and experimental data grow
     * with each record plus a trailing space.
     */
    private String header2 = new String();
    private String header3 = new String();
    private String header4 = new String();
    private String header5 = new String();
    private String header6 = new String();
    private String header7 = new String();
    private String header8 = new String();

    /** Object counts */
    private int modelCount = 1;
    /**
     * Maps a chain id to its position in residueCountPerChain and atomCountPerChain. addPolymer
     * sizes a new chain from those arrays, so any chain reaching addPolymer must already be a key
     * here.
     */
    private Hashtable chains = null;
    private int[] residueCountPerChain = null;
    private int[] atomCountPerChain = null;
    /**
     * Maps a hetero residue name to its index in atomCountPerHeteroGroup. addAtom throws a
     * RuntimeException when a new hetero group's name is missing here.
     */
    private Hashtable heteroGroups = null;
    private int[] atomCountPerHeteroGroup = null;

    /**
     * Compound entries in COMPND order. addChain always appends to the last one, so addCompound
     * has to come first.
     */
    private Vector compounds = new Vector ();

    /**
     * components = polymers + heteros
     */
    private Vector components = new Vector ();

    /**
     * One COMPND molecule: its MOL_ID at creation time, its name, and the chain ids listed for it.
     */
    public class Compound {
        private int molId;
        private String name = null;
        private String chains[] = null;

        public Compound(int molId,String name) { this.molId = molId; this.name = name; }
        /**
         * Grows the array by exactly one slot per call and copies the old entries, so ids keep
         * their insertion order and duplicates are kept.
         */
        public void addChain(String id) {
            if (chains==null) {
                chains = new String[1];
                chains[0] = id;
            } else {
                String tmp[] = chains;
                chains = new String[chains.length+1];
                for(int i=0; i<tmp.length; i++)
                    chains[i] = tmp[i];
                chains[chains.length-1] = id;
                tmp = null;
            }
        }
        /**
         * Linear scan with equals. It reads chains.length, so at least one addChain call must have
         * happened.
         */
        public boolean hasChain(String id) {
            for(int i=0; i<chains.length; i++) {
                if ( chains[i].equals(id) )
                    return true;
            }
            return false;
        }
        public String getName() {
            return name;
        }
        /**
         * Prints the id, name and comma-joined chain list on one line for debugging.
         */
        void dump() {
            System.out.print("Compound:: molId: "+ molId +" name: "+name);
            if (chains!=null) {
               System.out.print(" chains: "+chains[0]);
               for(int i=1; i<chains.length; i++)
                   System.out.print(","+chains[i]);
            }
            System.out.println();
        }
    }

    /**
     * Class representing molecule components
     */
    public class Component {
        protected String name;
        protected String chainId;
        protected char iCode;
        /**
         * atomCount counts the slots reserved for the component (for a polymer, the full template
         * size of each residue met), while definedAtomCount counts the atom records actually
         * stored. The difference is the template atoms the file did not contain.
         */
        protected int atomCount;
        protected int hCount;
        protected int definedAtomCount;
        protected int definedHCount;
        protected int bondCount;
        /**
         * Maps an atom slot index to the PDB serial number read for it. containsAtom scans it, and
         * hetero groups use it to resolve CONECT serials.
         */
        int[] serials;

        /** Creates a component with the given name */
        public Component(String name) {
            atomCount = hCount = definedAtomCount = definedHCount = bondCount = 0; serials = null;
            this.name = name;
            chainId = new String(" ");
        }

        /**
         * Unlike the one-argument constructor, this one keeps chainId exactly as passed and sets
         * the insertion code.
         */
        public Component(String name, String chain, char icode) {
            atomCount = hCount = definedAtomCount = definedHCount = bondCount = 0; serials = null;
            this.name = name;
            chainId = chain;
            iCode = icode;
        }

        /**
         * Method for setting Component's name
         */
        public void setName(String name) {
            this.name = name;
        }

        /**
         * Method for getting Component's name
         * @return name of the Component
         */
        public String getName() {
            return name;
        }

        /**
         * Base fallback; Polymer and the hetero classes return real labels.
         */
        public String getAtomLabel(int i){ return ""; }
        public String getChainId() { return chainId; }
        public char getICode() { return iCode; }

        /**
         * Method for getting Component's atom count
         * @return atom count
         */
        public int getAtomCount() {
            return atomCount;
        }

        /**
         * Method for getting Component's defined atom count
         * @return defined atom count
         */
        public int getDefinedAtomCount() {
            return definedAtomCount;
        }

        /**
         * Method for getting Component's hydrogen count
         * @return hydrogen count
         */
        public int getHydrogenCount() {
            return hCount;
        }

        /**
         * Method for checking whether the component contains a given atom specified by serial number (numeric label in PDB file)
         */
        public boolean containsAtom(int serial){
          // Linear search over the serial table. Slots never filled hold 0.
          for(int i=0; i < serials.length; ++i)
            if(serials[i] == serial) return true;
          return false;
        }


        /**
         * The base class returns null for all three. addToMolecule checks only the atom iterator
         * for null and then adds nothing.
         */
        public MoleculeIterators.AtomIteratorInterface getAtomIterator(boolean includeH) { return null; }
        public MoleculeIterators.BondIteratorInterface getBondIterator(boolean includeH) { return null; }
        public MoleculeIterators.AtomPropertyInterface  getAtomProperty(){ return null; }
        /**
         * Copies the component into mol in two passes: atoms first, kept in an array indexed by
         * the iterator's atom id, then bonds resolved through that array.
         */
        public void addToMolecule(Molecule mol){
          MoleculeIterators.AtomIteratorInterface ait = getAtomIterator(true);
          if(ait==null)
            return;
          // Sized to getMaxIndex rather than to the atom count, because ids are slot positions
          // that can have gaps where atoms were skipped.
          MolAtom[] ma = new MolAtom[ait.getMaxIndex()];
          for(ait.reset(); ait.hasNext(); ait.next()){
            ma[ait.getCurrentAtomId()] =
                new MolAtom(ait.getAtomType(), ait.getX(), ait.getY(), ait.getZ());
            mol.add(ma[ait.getCurrentAtomId()]);
          }
          MoleculeIterators.BondIteratorInterface bit = getBondIterator(true);
          for(bit.reset(); bit.hasNext(); bit.next()){
            int i1 = bit.getAtomIndex(1), i2 = bit.getAtomIndex(2);
            // A bond whose end atom the atom iterator skipped (undefined or filtered out) has no
            // MolAtom here and is dropped.
            if(ma[i1] == null || ma[i2] == null) continue;
            mol.add(new MolBond(ma[i1], ma[i2], bit.getBondType()));
          }
        }
        void dump() { System.out.println("Component:: name: "+name); }

    };  // public class Component


    /** Polymer chain: protein or nucleic acid */
    public class Polymer extends Component {
        /**
         * A polymer stores atoms in flat per-model arrays, where each residue owns a block of
         * slots sized by its PDBResidues template. residues, seqNo, iCode and residueOffset are
         * parallel arrays indexed by residue position in file order.
         */
        protected int molId = 1;
        protected int seqBegin = 0;
        protected int seqEnd = -1;
        /**
         * sequence holds the SEQRES residue types. residues holds the types met in ATOM records,
         * and only these drive the atom layout.
         */
        protected int[] sequence = null;
        protected int[] residues = null;
        protected int[] seqNo = null;
        protected char[] iCode = null;
        /**
         * residueOffset[r] is the first flat atom index of residue r. For templates of 8 and 11
         * atoms the offsets are 0 and 8, and atom 3 of the second residue lives at slot 11.
         */
        protected int[] residueOffset = null;
        /**
         * Indexed by model serial number, so slot 0 stays unused.
         */
        protected Model[] models = null;
        /**
         * Shared by this polymer's getX, getY and getZ and by every iterator it creates. setModel
         * or reset on one iterator changes what all the others read.
         */
        protected int currentModelSerial = 1;
        protected int currentSequenceIndex = -1;
        protected int currentResidueIndex = -1;
        protected int currentResidueType = -1;      // Used in addAtom()
        protected int currentSeqNo = -1;            // Used in addAtom()
        protected char currentICode = ' ';            // Used in addAtom()
        /**
         * Non-hydrogen atoms stored by addAtom for model 1. The atom and bond iterators use it for
         * their counts when hydrogens are excluded.
         */
        private int atomCountExclH=0;
        public Polymer(String name, int modelCount, int residueCount, int atomCount) {
          super("Chain " + name);
          chainId = name;
          residues = new int[residueCount];
          seqNo = new int[residueCount];
          residueOffset = new int[residueCount];
          iCode = new char[residueCount];
          // One extra slot because models are addressed by serial number starting at 1. models[1]
          // is created here, and the other models are created lazily in addModelAtom.
          models = new Model[modelCount + 1];
          models[1] = new Model(atomCount, 1);
          currentResidueIndex = -1;
          currentSequenceIndex = 0;
          // Sized like the coordinate arrays, so one slot index addresses both.
          serials = new int[atomCount];
        }


        /**
         * Allocates the SEQRES array. If no range was set yet (seqBegin still 0), it assumes a
         * range from 1 and rewinds the cursor to -1 so that the first addSequenceResidue writes
         * slot 0. The constructor leaves the cursor at 0, so this call or addSeqRange must come
         * before any residues are added.
         */
        public void setSequenceResidueCount(int sequenceResidueCount) {
          sequence = new int[sequenceResidueCount];
          if(seqBegin == 0) {
            seqBegin = 1;
            seqEnd = sequenceResidueCount - 1;
            currentSequenceIndex = -1;
          }
        }

        /**
         * Also rewinds the sequence cursor, so calling it between addSequenceResidue calls
         * restarts the sequence from slot 0.
         */
        public void addSeqRange(int begin, int end){
          seqBegin = begin;
          seqEnd = end;
          currentSequenceIndex = -1;
        }

        /**
         * Pre-increments the cursor. Writing more residues than setSequenceResidueCount allowed
         * throws ArrayIndexOutOfBoundsException.
         */
        public void addSequenceResidue(int residue) {
          sequence[++currentSequenceIndex] = residue;
        }

        /**
         * Reserves a residue block for a modified residue whose atoms are kept in a hetero
         * component, so later residue offsets still match the template sizes. The bond count gains
         * the template bonds plus one link bond.
         */
        public void addModRes(int resType, int residueAtomCount, int seq) {
          residues[++currentResidueIndex] = resType;
          currentResidueType = resType;
          seqNo[currentResidueIndex] = seq;
          currentSeqNo = seq;
          residueOffset[currentResidueIndex] = residueOffset[currentResidueIndex-1] + residueAtomCount;
          atomCount += PDBResidues.getResidueAtomCount(resType);
          bondCount += PDBResidues.getResidue(resType).getBondCount() + 1;
        }

        /**
         * Stores one model-1 atom in its template slot. A new residue starts whenever the sequence
         * number, insertion code or residue type differs from the previous atom, so atoms of one
         * residue must arrive consecutively.
         */
        public void addAtom(int serial, int residueTypeId, int residueAtomIndex, int seq,
        char icode, float x, float y, float z, float bFactor) throws BadMoleculeException {
          if(residueAtomIndex == -1) return; // HOH
          if(currentSeqNo != seq || currentICode != icode || currentResidueType != residueTypeId) {
            ++currentResidueIndex;
            residues[currentResidueIndex] = residueTypeId;
            currentResidueType = residueTypeId;
            seqNo[currentResidueIndex] = seq;
            currentSeqNo = seq;
            iCode[currentResidueIndex] = icode;
            currentICode = icode;
            // The new block starts right after the previous residue's full template, even if that
            // residue had missing atoms. The first residue starts at 0.
            residueOffset[currentResidueIndex] = currentResidueIndex == 0 ? 0 : residueOffset[currentResidueIndex - 1]
            + PDBResidues.getResidueAtomCount(residues[currentResidueIndex - 1]);
            atomCount += PDBResidues.getResidueAtomCount(residueTypeId);
            // Each residue adds its template bond count plus one for the link to the next residue.
            // BondIterator.getCount reports this total.
            bondCount += PDBResidues.getResidue(residueTypeId).getBondCount() + 1;
          }

          // The slot is the residue offset plus the atom's index inside the template. Atoms never
          // read keep x = +infinity from the Model constructor, and the iterators use that to skip
          // them.
          serials[residueOffset[currentResidueIndex] + residueAtomIndex] = serial;
          models[1].xCoords[residueOffset[currentResidueIndex] + residueAtomIndex] = x;
          models[1].yCoords[residueOffset[currentResidueIndex] + residueAtomIndex] = y;
          models[1].zCoords[residueOffset[currentResidueIndex] + residueAtomIndex] = z;
          models[1].bFactor[residueOffset[currentResidueIndex] + residueAtomIndex] = bFactor;
          // Counts records, so a repeated record for the same slot is counted twice while only its
          // last coordinates remain.
          ++definedAtomCount;
          atomCountExclH += PDBResidues.isHydrogen(residueTypeId, residueAtomIndex) ? 0 : 1;
        }

        // Finds the heavy atom of the current residue that is nearest to the
        // given point; used as the parent atom of a hydrogen.
        private int findParentAtom(float x, float y, float z){
          // Scans only the first getResidueHeavyAtomCount slots of the current residue, so the
          // result is an index inside the residue, not a flat index. With squared distances 4.0,
          // 1.2 and 2.5 it returns 1.
          int currAtomIndex = PDBResidues.getResidueHeavyAtomCount(currentResidueType);
          int atomIndex = residueOffset[currentResidueIndex], rAtom = 0;
          // Starts from slot 0 of the residue. Undefined slots compare as +infinity through
          // calcEucl2 and never win; if every slot is undefined the result is 0.
          float dist, dist0 = calcEucl2
            (models[currentModelSerial].xCoords[atomIndex],
            models[currentModelSerial].yCoords[atomIndex],
            models[currentModelSerial].zCoords[atomIndex], x, y, z);

          for (int i=1; i<currAtomIndex; ++i){
            ++atomIndex;
            dist = calcEucl2
              (models[currentModelSerial].xCoords[atomIndex],
              models[currentModelSerial].yCoords[atomIndex],
              models[currentModelSerial].zCoords[atomIndex], x, y, z);
            if(dist < dist0){
              rAtom = i;
              dist0 = dist;
            }
          }
          return rAtom;
        }

        /**
         * Squared distance is enough for comparing candidates. It returns +infinity for the
         * undefined-atom marker instead of doing arithmetic on it.
         */
        private float calcEucl2(float a1, float a2, float a3, float x, float y, float z){
          if(a1 == Float.POSITIVE_INFINITY) return Float.POSITIVE_INFINITY;
          return (x-a1)*(x-a1)+(y-a2)*(y-a2)+(z-a3)*(z-a3);
        }

        /**
         * Fills coordinates for model 2 and later into the layout fixed by model 1. Residue
         * changes are detected as in addAtom, but no offsets, types, serials or counts are
         * recorded.
         */
        public void addModelAtom(int modelSerialNumber, int residueTypeId, int residueAtomIndex, int seq,
        char icode, float x, float y, float z, float bFactor) throws BadMoleculeException {
          if(residueAtomIndex == -1) return; // HOH
          if(currentSeqNo != seq || currentICode != icode || currentResidueType != residueTypeId){
            ++currentResidueIndex;
            currentResidueType = residueTypeId;
            currentSeqNo = seq;
            currentICode = icode;
          }

          // On the first atom of a new model, allocates arrays of model 1's length and restarts
          // the residue cursor at 0, so the blocks line up with model 1's offsets.
          if(models[modelSerialNumber] == null){
            currentResidueIndex = 0;
            models[modelSerialNumber] = new Model(models[1].xCoords.length, modelSerialNumber);
          }
          models[modelSerialNumber].xCoords[residueOffset[currentResidueIndex] + residueAtomIndex] = x;
          models[modelSerialNumber].yCoords[residueOffset[currentResidueIndex] + residueAtomIndex] = y;
          models[modelSerialNumber].zCoords[residueOffset[currentResidueIndex] + residueAtomIndex] = z;
          models[modelSerialNumber].bFactor[residueOffset[currentResidueIndex] + residueAtomIndex] = bFactor;
        }

        /**
         * A polymer covers exactly one chain id, compared with equals.
         */
        public boolean hasChain(String id) { return chainId.equals(id); }

        public int getSequenceResidueCount(){ return sequence == null ? 0 : sequence.length; }

        /**
         * This is the residue capacity given to the constructor, not the number of residues met so
         * far.
         */
        public int getResidueCount() { return residues == null ? 0 : residues.length; }

        /**
         * Finds the residue of flat atom i by binary search, then asks PDBResidues for the label
         * of the in-residue index. It returns null when no residue exists.
         */
        public String getAtomLabel(int i){
          int rIndex = findResidueOfAtom(i);
          if(rIndex == -1) return null;
          return PDBResidues.getResidueAtomLabel(i - residueOffset[rIndex], seqNo[rIndex], iCode[rIndex], residues[rIndex]);
        }

        /**
         * Method getX
         * @param idx atom index [0 .. atomCount-1]
         */
        public float getX(int idx) {
          // Reads whichever model currentModelSerial selects; iterators change that through
          // setModel and reset.
          return models[currentModelSerial].xCoords[idx];
        }

        /**
         * Method getY
         * @param idx atom index [0 .. atomCount-1]
         */
        public float getY(int idx) {
          return models[currentModelSerial].yCoords[idx];
        }

        /**
         * Method getZ
         * @param idx atom index [0 .. atomCount-1]
         */
        public float getZ(int idx) {
          return models[currentModelSerial].zCoords[idx];
        }

        public MoleculeIterators.AtomIteratorInterface getAtomIterator(boolean includeH)
        { return new AtomIterator(includeH); }

        public MoleculeIterators.AtomIteratorInterface getAtomIterator(int fromSeqNum, int toSeqNum)
        { return new AtomIterator(fromSeqNum, toSeqNum); }

        public MoleculeIterators.BondIteratorInterface getBondIterator(boolean includeH)
        { return new BondIterator(includeH); }

        public MoleculeIterators.AtomPropertyInterface  getAtomProperty(){
          return new AtomProperty();
        }

        /**
         * Answers per-atom queries by flat index. findAtom caches the residue type and in-residue
         * index in fields, so each query overwrites the state of the previous one.
         */
        public class AtomProperty  implements MoleculeIterators.AtomPropertyInterface  {
          protected int residueIndex;
          private int residueType, atomIndexInResidue;
          /**
           * Binary search via findResidueOfAtom, then subtracts the block offset. With offsets 0
           * and 8, atom 11 gives residue 1, in-residue index 3.
           */
          protected void findAtom(int atomIndex){
            residueIndex = findResidueOfAtom(atomIndex);
            if(residueIndex == -1) return;
            residueType = residues[residueIndex];
            atomIndexInResidue = atomIndex - residueOffset[residueIndex];
          }
          public AtomProperty(){
          }
          public void setMolecule(Object m)  {
          }

          public int getType (int atomIndex) {
            findAtom(atomIndex);
            return PDBResidues.getResidueAtomType(residueType, atomIndexInResidue);
          }

          public String getLabel(int atomIndex) {
            findAtom(atomIndex);
            return PDBResidues.getResidueAtomLabel(atomIndexInResidue, seqNo[residueIndex], iCode[residueIndex], residueType);
          }

          public float getCharge(int atomIndex)   {
            findAtom(atomIndex);
            return 0;
          }

          /**
           * Reads the B-factor directly from the current model without a residue lookup.
           */
          public float getBFactor(int atomIndex)   {
           return models[currentModelSerial].bFactor[atomIndex];
          }

          /**
           * Delegates to PDBResidues with the template type and in-residue index. Any exception
           * from there passes to the caller.
           */
          public float getPartialAtomCharge(int atomIndex) throws Exception {
            findAtom(atomIndex);
            return PDBResidues.getPartialAtomCharge(residueType, atomIndexInResidue);
          }

          public int getResidueTypeId(int atomIndex) {
            findAtom(atomIndex);
            return residueType;
          }

          public int getSecondaryStructureType(int atomIndex){
            return 0;
          }

          public float getX(int atomIndex) {
            return models[currentModelSerial].xCoords[atomIndex];
          }

          public float getY(int atomIndex) {
            return models[currentModelSerial].yCoords[atomIndex];
          }

          public float getZ(int atomIndex) {
            return models[currentModelSerial].zCoords[atomIndex];
          }
        };

        /**
         * Walks flat atom slots of one model in order. It skips undefined slots, slots past the
         * last selected residue, and hydrogens unless includeH is set. The current* fields
         * describe the atom under the cursor; the next* fields hold the lookahead found by
         * findNext, which reset and next copy across.
         */
        public class AtomIterator  implements MoleculeIterators.AtomIteratorInterface {
          protected int currentResidue;
          protected int currentAtom;
          protected int nextAtom;
          protected int nextResidue;
          protected char currentICode;
          protected char nextICode;
          protected boolean has;
          protected boolean lastResidue;
          protected boolean includeH;
          /**
           * Residue positions, not sequence numbers; both bounds are inclusive.
           */
          protected int fromResidue, toResidue;
          protected char fromICode, toIcode;

          /**
           * Covers all residues and excludes hydrogens.
           */
          public AtomIterator(){
            currentAtom = nextAtom = currentResidue = nextResidue = -1;
            includeH = has = lastResidue = false;
            fromICode = toIcode = ' ';

            fromResidue = 0;
            toResidue = residues.length - 1;
            currentResidue = fromResidue;
          }

          public AtomIterator(boolean includeH) {
            currentAtom = nextAtom = currentResidue = nextResidue = -1;
            has = lastResidue = false;
            fromICode = toIcode = ' ';

            this.includeH = includeH;
            fromResidue = 0;
            toResidue = residues.length - 1;
            currentResidue = fromResidue;
          }

          /**
           * Bounds come from sequence numbers. findResidue returns 0 for an unknown number, so a
           * missing bound falls back to the first residue.
           */
          public AtomIterator(int fromSeqNum, int toSeqNum){
            currentAtom = nextAtom = currentResidue = nextResidue = -1;
            includeH = has = lastResidue = false;
            fromICode = toIcode = ' ';

            fromResidue = findResidue(fromSeqNum);
            toResidue = findResidue(toSeqNum);
            currentResidue = fromResidue;
            lastResidue = false;
            // Places the lookahead one slot before the first residue's block; reset recomputes it
            // anyway.
            if(currentResidue < residues.length){
              nextAtom = residueOffset[currentResidue] - 1;
            }
          }

          public AtomIterator(int fromSeqNum, char fromICode, int toSeqNum, char toIcode) {
            currentAtom = nextAtom = currentResidue = nextResidue = -1;
            includeH = has = lastResidue = false;
            this.fromICode = this.toIcode = ' ';

            this.fromICode = fromICode;
            this.toIcode = toIcode;

            // A blank insertion code matches the first residue with that number whatever its code.
            // Any other code must match together with the number.
            fromResidue = fromICode == ' ' ? findResidue(fromSeqNum) : findResidue(fromSeqNum, fromICode);
            toResidue = toIcode == ' ' ? findResidue(toSeqNum) : findResidue(toSeqNum, toIcode);
            currentResidue = fromResidue;
            lastResidue = false;
            if(currentResidue < residues.length){
              nextAtom = residueOffset[currentResidue] - 1;
            }
          }

          public void setIncludeHydrogens(boolean includeH) {
             this.includeH = includeH;
          }

          /**
           * Method getModelCount
           * @return the number of models.
           */
          public int getModelCount() {
            return modelCount;
          }

          /**
           * Changes the polymer-wide model (see currentModelSerial). reset sets it back to 1, so
           * setModel has to follow reset to take effect.
           */
          public void setModel(int modelSerialNumber) {
            currentModelSerial = modelSerialNumber;
          }

          /**
           * Rewinds to the slot before the first residue's block and runs findNext once.
           * Afterwards the cursor already sits on the first selected atom, or hasNext is false if
           * there is none.
           */
          public void reset(){
            currentModelSerial = 1;
            currentResidue = fromResidue;
            nextResidue = fromResidue;
            currentICode = fromICode;
            nextICode = fromICode;
            currentAtom = residueOffset[currentResidue] - 1;
            nextAtom = residueOffset[currentResidue] - 1;
            lastResidue = false;
            has = findNext();
            currentAtom = nextAtom;
            currentResidue = nextResidue;
          }

          /**
           * The walk is over when the last findNext found nothing or the cursor reached the array
           * length.
           */
          public boolean end() {
            return currentAtom == models[currentModelSerial].xCoords.length || !has;
          }

          public boolean hasNext() {
            return !end();
          }

          public int current() {
            return currentAtom;
          }

          public int getCurrentAtomId() {
             return currentAtom;
          }

          /**
           * Counts atoms stored for model 1, not the atoms this iterator's range would visit.
           */
          public int getCount() {
            return includeH ? definedAtomCount : atomCountExclH;
          }

          /**
           * Largest possible atom id plus one; addToMolecule sizes its lookup array with it.
           */
          public int getMaxIndex() {
            return models[currentModelSerial].xCoords.length;
          }

          /**
           * Returns the new flat index. After the last selected atom, has turns false and
           * currentAtom is left on the last slot scanned.
           */
          public int next() {
            has = findNext(); // Call it first otherwise nextAtom or nextResidue might be omitted.
            currentAtom = nextAtom;
            currentResidue = nextResidue;
            return currentAtom;
          }

          /**
           * Returns true if has next atom.
           */
          private boolean findNext(){
            // Scans forward one slot at a time from the current atom, with inc keeping nextResidue
            // in step. The loop stops right after the first slot goodAtom accepts, or at the final
            // slot.
            nextAtom = currentAtom;
            boolean has = false;

            while(nextAtom + 1 != models[currentModelSerial].xCoords.length && !has){
              has = goodAtom(nextAtom + 1);
              inc();
            }
            return has;
          }

          /**
           * Determines wether the given atom is selected.
           *
           * @param atomIndex The atom to be tested.
           * @return true if it is selected, false otherwise.
           */
          private boolean goodAtom(int atomIndex){
            // if is not defined in PDB file its coordinates are set to infinity!
            if(models[currentModelSerial].xCoords[atomIndex] == Float.POSITIVE_INFINITY)
              return false;
            // When goodAtom runs, inc has not yet advanced nextResidue. The atom therefore belongs
            // to the next residue if it has reached that residue's offset, and otherwise to
            // nextResidue.
            int seq = nextResidue + 1 < residueOffset.length && residueOffset[nextResidue + 1] <= atomIndex ?
            nextResidue + 1 : nextResidue;
            // Anything beyond toResidue is rejected, and so are all later slots, so the scan runs
            // to the end without a hit.
            if(seq > toResidue) return false;
            boolean isH = PDBResidues.isHydrogen(residues[seq],atomIndex - residueOffset[seq]);
            return includeH ? true : !isH;
          }

          private void inc(){
            ++nextAtom;
            // Advances at most one residue per slot, which keeps up with the offsets as long as
            // each template has at least one atom.
            if(nextResidue + 1 < residueOffset.length && residueOffset[nextResidue + 1] <= nextAtom)
              ++nextResidue;
          }

          public int getSeqNo() { return seqNo[currentResidue]; }

          public int getResidueType() { return residues[currentResidue]; }

          public String getResidueAtomLabel() { return PDBResidues.getResidueAtomLabel(
            currentAtom - residueOffset[currentResidue], seqNo[currentResidue], iCode[currentResidue], residues[currentResidue]); }

          /**
           * Compares residues by binary search on the flat indices, independent of the cursor
           * position.
           */
          public boolean sameResidue(int atomIndex1, int atomIndex2) {
            return  findResidueOfAtom(atomIndex1) == findResidueOfAtom(atomIndex2);
          }

          public int getSecondaryStructureType(){
            return 0;
          }

          public char getICode() { return iCode[currentResidue]; }

          public int getAtomType(){
            return PDBResidues.getResidueAtomType(residues[currentResidue],
            currentAtom - residueOffset[currentResidue]);
          }
          public int getNeighborCount() { return -1; }

          /**
           * Returns the partial atom charge.
           *
           * @return Charge of the atom under the cursor.
           */
          public float getPartialAtomCharge() {
            // With hydrogens included and at least one of this atom's template hydrogens present,
            // the atom's own partial charge is used. Otherwise the cumulated value from
            // PDBResidues is returned.
            return hasHydrogens() ?
              PDBResidues.getPartialAtomCharge(residues[currentResidue],
              currentAtom - residueOffset[currentResidue]) :
              PDBResidues.getCummulatedPartialAtomCharge(residues[currentResidue],
              currentAtom - residueOffset[currentResidue]);
          }

          /**
           * Checks the template hydrogens attached to the current atom in the current model. Any
           * one with a real x coordinate counts.
           */
          private boolean hasHydrogens(){
            if(!includeH) return false;
            int rType = residues[currentResidue];
            int  atomIndex = currentAtom - residueOffset[currentResidue];
            for(int j = 0; j < PDBResidues.getHydrogenCountOfAtom(rType, atomIndex); ++j){
              int hIndex = PDBResidues.getHydrogenIndex(rType, atomIndex, j);
              if(models[currentModelSerial].xCoords[residueOffset[currentResidue] + hIndex]
                  != Float.POSITIVE_INFINITY)
                return true;
            }
            return false;
          }

          public void getCoords(float[] arr){
            arr[0] = models[currentModelSerial].xCoords[currentAtom];
            arr[1] = models[currentModelSerial].yCoords[currentAtom];
            arr[2] = models[currentModelSerial].zCoords[currentAtom];
          }

          public float getX(){ return models[currentModelSerial].xCoords[currentAtom]; }

          public float getY(){ return models[currentModelSerial].yCoords[currentAtom]; }

          public float getZ(){ return models[currentModelSerial].zCoords[currentAtom]; }

          protected void dump() {
            System.out.println("--> Polymer.AtomIterator.dump");
            System.out.println("    currentAtom = " + currentAtom);
            System.out.println("    nextAtom = " + nextAtom);
            System.out.println("    currentResidue = " + currentResidue);
            System.out.println("    nextResidue = " + nextResidue);
            System.out.println("    fromResidue = " + fromResidue);
            System.out.println("    toResidue = " + toResidue);
            System.out.println("<-- Polymer.AtomIterator.dump");
          }

        }; // public class AtomIterator

        /**
         * Yields intra-residue bonds residue by residue from each residue template through a
         * molecule bond iterator. It then switches to polymerBond mode, where each step is the
         * link between residue currentResidue and currentResidue + 1.
         */
        public class BondIterator implements MoleculeIterators.BondIteratorInterface {
          protected MoleculeIterators.MoleculeBondIterator bit = null;
          /**
           * False while template bonds are walked and true in the link phase. getBondType,
           * getAtomIndex and getCoord branch on it.
           */
          protected boolean polymerBond = false;
          protected int fromResidue = -1;
          protected int toResidue = -1;
          protected int currentResidue = 0;
          private boolean includeH = false;

          public BondIterator(){
            includeH = false;
            bit = new MoleculeIterators().getMoleculeBondIterator();

            fromResidue = 0;
            toResidue = residues.length - 1;

            init();
          }

          /**
           * Passes the hydrogen setting to the template iterator before init binds the first
           * residue's template.
           */
          public BondIterator(boolean includeH) {
            this.includeH = includeH;
            bit = new MoleculeIterators().getMoleculeBondIterator();
            bit.setIncludeH(this.includeH);

            fromResidue = 0;
            toResidue = residues.length - 1;

            init();
          }

          /**
           * Method getModelCount
           * @return the number of models.
           */
          public int getModelCount() {
            return modelCount;
          }

          public void setModel(int modelSerialNumber) {
            currentModelSerial = modelSerialNumber;
          }

          /**
           * Rebinds and rewinds the first residue's template. The loop that follows calls next
           * while the template iterator is at its end, so a leading residue without bonds does not
           * stop the walk.
           */
          public void reset(){
            init();
            bit.reset();
            polymerBond = false;
            while(bit.end() && hasNext()) next();   // skip undefined atoms
          }

          /**
           * In the template phase there is always a next step, because next switches to links when
           * templates run out. In the link phase a step remains while residue currentResidue + 1
           * is within toResidue.
           */
          public boolean hasNext() {
            return !polymerBond || currentResidue + 1 <= toResidue;
          }


          /**
           * Must only be called while hasNext is true.
           */
          public void next() {
            if(polymerBond){
              // Link phase: moves to the next pair and skips pairs with a gap in sequence numbers,
              // an undefined end atom, or ends more than 2 apart on some axis.
              currentResidue += 1;
              //skip undefined atoms
              while(currentResidue + 1 < toResidue &&
              (seqNo[currentResidue] + 1 < seqNo[currentResidue + 1] || getX(1) == Float.POSITIVE_INFINITY || getX(2) == Float.POSITIVE_INFINITY || peptideBondTooLong())) ++currentResidue;
              return;
            }
            // Assumes it is called only when hasNext() returns true
            if(bit.hasNext()) {
              // Template phase: advances within the current residue and returns on the first bond
              // whose two end atoms are defined in this model.
              for (bit.next(); bit.hasNext(); bit.next())
                if(getX(1) != Float.POSITIVE_INFINITY && getX(2) != Float.POSITIVE_INFINITY) return;
            }
            // This residue's template bonds are used up, so the next residue's template is bound
            // and rewound.
            if(++currentResidue <= toResidue){
              bit.setMolecule(PDBResidues.getResidue(residues[currentResidue]), includeH);
              bit.reset();
              return;
            }
            // All residues are done, so the walk switches to links starting with pair (0, 1). It
            // skips pairs with a sequence gap or an undefined end; this first skip does not apply
            // the axis-distance test that next uses.
            polymerBond = true;
            currentResidue = 0;
            //skip undefined atoms
            while(currentResidue + 1 < toResidue &&
            (seqNo[currentResidue] + 1 < seqNo[currentResidue + 1] || getX(1) == Float.POSITIVE_INFINITY || getX(2) == Float.POSITIVE_INFINITY)) ++currentResidue;

          }

          private void init(){
            currentResidue = fromResidue;
            polymerBond = false;
            bit.setMolecule(PDBResidues.getResidue(residues[currentResidue]), includeH);
          }

          /**
           * Links are reported as type 1; template bonds keep their template type.
           */
          public int getBondType(){
            return polymerBond ? 1 : bit.getBondType();
          }

          /**
           * In the link phase i = 1 or 2 picks the first or second residue of the pair. In the
           * template phase both ends share the current residue.
           */
          public int getResidueType(int i) { return polymerBond ?
          residues[currentResidue + i - 1] : residues[currentResidue]; }

          public boolean sameResidue(int atomIndex, int i) {
            return  findResidueOfAtom(atomIndex) ==
            (polymerBond ? currentResidue + i - 1 : currentResidue);
          }

          /**
           * Gets the secondary structure info.
           * @param i 1 - 1st atom ot the bond, 2 - second atom of the bond
           */
          public int getSecondaryStructureType(int i){ return 0; }

          /**
           * Without hydrogens, each hydrogen slot is taken to carry exactly one bond. The count
           * drops by atomCount minus atomCountExclH, both coming from model 1.
           */
          public int getCount(){
            return includeH ? bondCount : bondCount - (atomCount - atomCountExclH);
          }
          /**
           * Return the number of the h'th atom of the current bond.
           * @param h index of the atom (1 or 2)
           */
          public int getAtomIndex(int h){
            // h is 1 or 2, and 0 gives -1. In the link phase end h sits in residue currentResidue
            // + h - 1 at its polymer link position; otherwise the template index is shifted by the
            // residue offset.
            if(h == 0) return -1;
            return polymerBond ? residueOffset[currentResidue + h - 1] +
            PDBResidues.getPolymerAtomIndex(residues[currentResidue + h - 1], h) :
            residueOffset[currentResidue] + bit.getAtomIndex(h);
          }

          public int getAtomType(int h){
            return polymerBond ?
              PDBResidues.getPolymerAtomType(residues[currentResidue + h - 1], h) :
              bit.getAtomType(h);
          }

          public float getX(int h) { return getCoord(models[currentModelSerial].xCoords, h); }

          public float getY(int h) { return getCoord(models[currentModelSerial].yCoords, h); }

          public float getZ(int h) { return getCoord(models[currentModelSerial].zCoords, h); }

          /**
           * h == 0 addresses a neighbour atom: the template iterator's neighbour, or in the link
           * phase the residue's polymer neighbour position from PDBResidues.
           */
          private float getCoord(float[] coords, int h){
            if(h == 0	)
              return polymerBond ?
            coords[residueOffset[currentResidue] + PDBResidues.getPolymerAtomNeighborIndex(residues[currentResidue])] :
            coords[residueOffset[currentResidue] + bit.getNeighborIndex()];
            return polymerBond ?
            coords[residueOffset[currentResidue + h - 1] +
            PDBResidues.getPolymerAtomIndex(residues[currentResidue + h - 1], h)] :
            coords[residueOffset[currentResidue] + bit.getAtomIndex(h)];
          }

          /**
           * A per-axis test, not a true distance. Ends 2.5 apart along x alone count as too long,
           * while a diagonal of about 3.39 (1.96 on each axis) passes.
           */
          private boolean peptideBondTooLong(){
            if(Math.abs(getX(1) - getX(2)) > 2) return true;
            if(Math.abs(getY(1) - getY(2)) > 2) return true;
            if(Math.abs(getZ(1) - getZ(2)) > 2) return true;
            return false;
          }

        };

      /**
       * One conformation's coordinates and B-factors, indexed by flat atom slot.
       */
      public class Model {

        protected int modelSerialNumber;
        public float[] xCoords = null;
        public float[] yCoords = null;
        public float[] zCoords = null;
        public float[] bFactor = null;

        public Model(int atomCount, int modelSerialNumber) {
          this.modelSerialNumber = modelSerialNumber;
          xCoords = new float[atomCount];
          yCoords = new float[atomCount];
          zCoords = new float[atomCount];
          // Only x carries the +infinity "not read" marker; y, z and bFactor start at 0 and are
          // never tested.
          for(int index=0; index < atomCount; ++index)	//neccessary for hydrogen filtering
            xCoords[index] = Float.POSITIVE_INFINITY;
          bFactor = new float[atomCount];
        }
      }; // public class Model

      /**
       * Binary search for the residue whose block contains atomIndex. With offsets 0, 8 and 19,
       * atom 8 and atom 10 both give 1 and atom 25 gives 2. It returns -1 only when there are no
       * residues.
       */
      private int findResidueOfAtom(int atomIndex){
        int i=-1, j=residueOffset.length, m=j;
        for(;i+1 != j;)
        {
          m=(i+j)/2;

          if(residueOffset[m] < atomIndex) i = m;
          else j = m;
        }
        if(m >= residueOffset.length) return -1;
        if(residueOffset[m] == atomIndex) return m;
        if(m > 0 && residueOffset[m - 1] < atomIndex && atomIndex < residueOffset[m] )
        return m - 1;
        if(m + 1 < residueOffset.length && residueOffset[m] < atomIndex && residueOffset[m + 1] > atomIndex )
          return m;
        return m + 1 == residueOffset.length ? m : m + 1;
      }

      /** Find the residue index having the given sequence number */
      int findResidue(int seqNum){
        // Linear scan in file order; the first match wins. A number that does not occur gives 0,
        // which callers cannot tell apart from a real match on the first residue.
        for(int i=0; i<residues.length; ++i)
          if(seqNo[i] == seqNum)
            return i;
        return 0;
      }

      /**
       * Like findResidue(int), but the insertion code must match too.
       */
      int findResidue(int seqNum, char iCode){
        for(int i=0; i<residues.length; ++i)
          if(this.iCode[i] == iCode && seqNo[i] == seqNum)
            return i;
        return 0;
      }

      /**
       * Debug printout of the sequence, the residue table and the current model's x coordinates.
       */
      void dump() {
        System.out.print("Polymer:: chainId: "+chainId +
        " modelSerialNumber: "+currentModelSerial +
        " atomCount: "+atomCount +
        " sequence: ");
        for(int i=0; sequence != null && i<sequence.length; ++i)
          System.out.print(PDBResidues.getResidueName(sequence[i])+" ");
        System.out.println();
        for(int i=0; i<seqNo.length; ++i)
          System.out.println(PDBResidues.getResidueName(residues[i]) + ", " + seqNo[i] + ", " + residueOffset[i]);
        for(int i=0; i<models[currentModelSerial].xCoords.length; ++i){
          System.out.println(models[currentModelSerial].xCoords[i]);
        }
        super.dump();
        System.out.println();
      }

    }  // public class Polymer

  /** Container for hetero groups (ligands and ions). */
  public class HeteroComponent extends Component {
    /**
     * Bit values, so isLigand and isIon test them with masks. A component left at HETERO_GROUP
     * answers false to both.
     */
    private final static int LIGAND  = 1,
                             ION = 2, HETERO_GROUP = 8;

    protected int modelSerial = 1;
    /**
     * Copied from the constructor argument; selectHeteroComponent and addHetNam match components
     * by it.
     */
    protected String hetId = null;
    private int seqNum;
    private char iCode;
    protected Molecule mol = null;
    private int numHetAtoms = 0;
    /**
     * PDB serial to atom index in mol. addAtom fills it only for ligands and merge fills it for
     * merged atoms, so CONECT bonds resolve only there.
     */
    private Hashtable serialToId = new Hashtable ();
    private int type = HETERO_GROUP;

    /**
     * Runs BondMaker on any molecule through a throwaway component, with bond-type correction on
     * and no hydrogens or lone pairs, and returns the resulting molecule.
     */
    public Molecule fixThis(Molecule mol){
      HeteroComponent h = new HeteroComponent(mol.getName());
      h.mol = mol;
      h.fixBonds(true, false, false);
      return h.mol;
    }

    public HeteroComponent(String hetId, int modelSerial, String chainId,
      int seqNum, char iCode, int numHetAtoms) {
        super(hetId, chainId, iCode);
        this.modelSerial = modelSerial;
        this.hetId = new String(hetId);
        this.seqNum = seqNum;
        this.iCode = iCode;
        this.numHetAtoms = numHetAtoms;
        // A one-atom group is an ion, anything larger a ligand.
        type = this.numHetAtoms == 1 ? ION : LIGAND;
        mol = new Molecule();
        mol.setName(name);
        // One slot per expected atom. addAtom writes at the atom's molecule index, so a ligand
        // with more atoms than numHetAtoms overflows it.
        serials = new int[numHetAtoms];
      }

    /**
     * Leaves mol null, serials null and type HETERO_GROUP; fixThis and Water fill in what they
     * need.
     */
    public HeteroComponent(String hetId) {
      super(hetId);
      this.hetId = new String(hetId);
    }

    /**
     * Method for setting HeteroComponent's name
     * @param name the new name of the Component
     */
    public void setName(String name) {
      // A non-empty name is appended in parentheses: hetId ABC given name xyz becomes "ABC (xyz)"
      // for both the component and its molecule. A null or empty name replaces both outright.
      if(name == null || name.length() == 0) {
          super.setName(name);
          mol.setName(name);
      }
      else {
          super.setName(this.name + " (" + name + ")");
          mol.setName(mol.getName() + " (" + name + ")");
      }

    }

    public int getModelSerial(){ return modelSerial; }

    /**
     * Returns the alias, where addAtom stores the PDB atom name, falling back to the element
     * symbol. Atomic number 130 is labelled LP.
     */
    public String getAtomLabel(int i){
      MolAtom ma = mol.getAtom(i);
      int a = ma.getAtno();
      if(a == 130) return "LP";
      String str = ma.getAliasstr();
      return str != null ? str : PeriodicSystem.getSymbol(a);
    }

    /**
     * Builds the MolAtom from the element symbol, with the PDB atom name as alias and the sequence
     * number stored on the atom.
     */
    public void addAtom(int serial, String label, int seqNum, char iCode, float x, float y, float z, String symbol, int charge){
      int a = PeriodicSystem.getAtomicNumber(symbol);
      final MolAtom atom = new MolAtom(a, x, y, z);
      atom.setCharge(charge);
      atom.setAliasstr(label);
      atom.setResidueSeq(seqNum);
      mol.add(atom);
      final int index = mol.indexOf(atom);
      // Ions skip the serial bookkeeping, so CONECT records never bond them.
      if(type == LIGAND){
        serials[index] = serial;
        serialToId.put(new Integer(serial), new Integer(index));
      }
      ++atomCount;
      ++definedAtomCount;
    }

    /**
     * Adds a bond between the atoms with the given serial numbers.
     * @param serial1 Serial number of the first atom.
     * @param serial2 Serial number of the second atom.
     */
    protected void addBond(int serial1, int serial2){
      // serial1 must already be registered, or the unboxing fails. A serial2 of -1 marks an empty
      // CONECT field and adds nothing.
      int id1 = ( (Integer) serialToId.get(new Integer(serial1))).intValue();
      if(serial2 == -1)
        return;
      Integer id2I = ( (Integer) serialToId.get(new Integer(serial2)));
      if(id2I == null) {
        return;
      }
      int id2 =  id2I.intValue();
      // CONECT lists a bond from both of its atoms, so a bond that already exists is not added
      // again. New bonds start as type 0.
      if(areNeighbours(id1, id2)) return;
      MolBond mb = new MolBond(mol.getAtom(id1), mol.getAtom(id2), 0);
      mol.add(mb);
    }

    /**
     * Appends clones of comp's atoms and registers their serials, then adds comp's bond objects
     * and joins the two names with '+'. The options and operation arguments are not read.
     */
    public void merge(HeteroComponent comp, int options, int operation){
      Hashtable serialToId = comp.serialToId;
      // Makes room in serials first, because merged atoms are written at their new molecule
      // indices.
      expand(comp.mol.getAtomCount());
      for(int i = 0; i < comp.mol.getAtomCount(); ++i){
        final MolAtom atom = (MolAtom) comp.mol.getAtom(i).clone();
        mol.add(atom);
        final int index = mol.indexOf(atom);
        final int serial = comp.serials[i];
        this.serialToId.put(new Integer(serial), new Integer(index));
        serials[index] = serial;
      }
      for(int j = 0; j < comp.mol.getBondCount(); ++j){
        final MolBond bond = comp.mol.getBond(j);
        mol.add(bond);
      }
      setName(name + "+" + comp.name);
    }

    /**
     * Grows serials by the given number of zero-filled slots, keeping the existing entries.
     */
    private void expand( int more){
      int[] newSerials = new int[serials.length + more];
      int maxi = serials.length;
      for(int i = 0; i < maxi; ++i) newSerials[i] = serials[i];
      serials = newSerials;
    }

    /**
     * True if any bond of atom id1 has id2 at either end.
     */
    private boolean areNeighbours(int id1, int id2){
      MolAtom a = mol.getAtom(id1);
      int bonds = a.getBondCount();
      for(int i = 0; i < bonds; ++i){
        MolBond b = a.getBond(i);
        if(mol.indexOf(b.getAtom1()) == id2 || mol.indexOf(b.getAtom2()) == id2) return true;
      }
      return false;
    }

    /**
     * BondMaker runs only when at least one option is set. Its returned molecule replaces mol.
     */
    protected void fixBonds(boolean determineBondTypes, boolean addHAtoms, boolean addLP){
      if(addHAtoms || addLP || determineBondTypes){
        BondMaker bm = new BondMaker(mol);
        mol = bm.getFixed(determineBondTypes, addHAtoms, addLP);
      }
    }

    public Molecule getMolecule() { return mol; }

    public String getHetId(){ return hetId; }

    public int getSeqNum(){ return seqNum; }

    public boolean containsAtom(int serial){ return serialToId.containsKey(new Integer(serial)); }

    /**
     * Bit tests, so a component left at HETERO_GROUP is neither ligand nor ion.
     */
    public boolean isLigand(){ return (type & LIGAND) != 0; }

    public boolean isWater(){ return false; }

    public boolean isIon(){ return (type & ION) != 0; }

    /**
     * Walks the component's own Molecule, with hydrogens included or not.
     */
    public MoleculeIterators.AtomIteratorInterface getAtomIterator(boolean includeH){
      MoleculeIterators.MoleculeAtomIterator mi = new MoleculeIterators().getMoleculeAtomIterator();
      mi.setMolecule(mol, includeH);
      return mi;
    }

    public MoleculeIterators.BondIteratorInterface getBondIterator(boolean includeH)
    { MoleculeIterators.MoleculeBondIterator bi = new MoleculeIterators().getMoleculeBondIterator();
      bi.setMolecule(mol, includeH);
      return bi;
    }

    /**
     * Loads the property provider by class name at run time, asks it for an atom property object
     * and binds mol. If any reflective step fails, the stack trace is printed and null is
     * returned.
     */
    public MoleculeIterators.AtomPropertyInterface  getAtomProperty(){
      try{
        Object  app = Class.forName("beldetia.marvin.space.AtomProperty").newInstance();
        Object smap = app.getClass().getMethod("getAtomProperty", (Class[])null).invoke(app, (Object[])null);
        Class[] types = {Object.class};
        smap.getClass().getMethod("setMolecule", types).invoke(smap, mol);
        return (MoleculeIterators.AtomPropertyInterface)smap;
      }catch(ClassNotFoundException e){e.printStackTrace();
      }catch(IllegalAccessException e){e.printStackTrace();
      }catch(InstantiationException e){e.printStackTrace();
      }catch(NoSuchMethodException e){e.printStackTrace();
      }catch(InvocationTargetException e){e.printStackTrace();	    }
      return null;
    }

    protected void dump(){
      System.out.println("--> HeteroGroup.dump()");
      switch(type){
        case LIGAND:
          System.out.println("LIGAND " + name + " " + hetId + " "
                                       + chainId + " " + seqNum + " "
                                       + mol.getAtomCount() + " atoms, "
                                       + mol.getBondCount() + " bonds (" + mol.toFormat("smiles") + ")");
          break;
        case ION:
          System.out.println("ION " + name + " " + PeriodicSystem.getName(mol.getAtom(0).getAtno()));
          break;
        case HETERO_GROUP:
          System.out.println("HETERO_GROUP ...");
      }
      System.out.println("<-- HeteroGroup.dump()");
    }

  };  // public class HeteroComponent

  /** MoleculeWrapper for Water */
  public class Water extends HeteroComponent {
    /**
     * Storage is sized from oCount + hCount; coordinates live in the parallel arrays below,
     * indexed in the order addAtom is called.
     */
    int oCount, hCount;
    StaticMolecule smol;

    public float[] xCoords = null;
    public float[] yCoords = null;
    public float[] zCoords = null;

    public Water(String name, int oCount, int hCount) {
      super(name);
      this.oCount = oCount;
      this.hCount = hCount;
      hetId = name;
      // The StaticMolecule is sized up front for all atoms and bonds.
      smol = new StaticMolecule(oCount + hCount, oCount + hCount, 1);
      this.name = name;
      smol.setName(this.name);
      xCoords = new float[oCount + hCount];
      yCoords = new float[oCount + hCount];
      zCoords = new float[oCount + hCount];
    }

    public boolean isWater(){ return true; }

    /**
     * Bonds atoms by distance: each atom of type 8 is paired with every later atom, and a pair
     * closer than 1 gets one bond.
     */
    protected void fixBonds(boolean determineBondTypes, boolean addHAtoms, boolean addLP){
      // The pairing is quadratic, so water sets above 3000 atoms stay unbonded.
      if(oCount + hCount > 3000) return;

      int[] oCounts = null;

      for (int i = 0; i < smol.getAtomCount(); ++i){
        if (smol.getAtomType(i) == 8){
          for (int j = i + 1; j < smol.getAtomCount(); ++j){
            // Example: a type-8 atom at the origin and another atom 0.96 away are bonded; at 1.05
            // they are not.
            if (GeomCalc.distance(xCoords[i], yCoords[i], zCoords[i], xCoords[j], yCoords[j], zCoords[j]) < 1){
              if(smol.getAtomType(j) == 8){
                if(oCounts == null) oCounts = new int[smol.getAtomCount()];
                oCounts[i]++;
                oCounts[j]++;
              }
              if (!smol.areNeighbors(i, j))
                smol.addBond(i, j, 0);
            }
          }
        }
      }

      // atoms typed as oxygen that lie close to exactly one other such atom become hydrogens
      if(oCounts != null){
        for(int k = 0; k < oCounts.length; ++k){
          if(oCounts[k] == 1) smol.setAtomType(k, (byte) 1);
        }
      }
    }

    /**
     * The label comes from the StaticMolecule's atom type, with 130 again giving LP.
     */
    public String getAtomLabel(int i){
      int a = smol.getAtomType(i);
      if(a == 130) return "LP";
      return PeriodicSystem.getSymbol(a);
    }

    /**
     * The atom index is the running atomCount, so more than oCount + hCount atoms overflow the
     * arrays. Serial, label, sequence number and charge are not stored.
     */
    public void addAtom(int serial, String label, int seqNum, char iCode, float x, float y, float z, String symbol, int charge){
      int a = PeriodicSystem.getAtomicNumber(symbol);
      smol.addAtom( (byte) a);
      // Coordinates go into the wrapper's arrays, not into the StaticMolecule.
      xCoords[atomCount] = x;
      yCoords[atomCount] = y;
      zCoords[atomCount] = z;
      ++atomCount;
      ++definedAtomCount;
    }

    /**
     * Serials are used directly as atom indices here.
     */
    protected void addBond(int serial1, int serial2){
      if(serial2 == -1) return;
      if(!smol.areNeighbors(serial1, serial2))
        smol.addBond(serial1, serial2, 0);

    }

    /**
     * The StaticMolecule does not receive the coordinates in this class, so the iterator is given
     * the three arrays directly.
     */
    public MoleculeIterators.AtomIteratorInterface getAtomIterator(boolean includeH){
      MoleculeIterators.SmoleculeAtomIterator mi = new MoleculeIterators().getSmoleculeAtomIterator();
      mi.setXCoords(xCoords);
      mi.setYCoords(yCoords);
      mi.setZCoords(zCoords);
      mi.setMolecule(smol, includeH);
      return mi;
    }

    public MoleculeIterators.BondIteratorInterface getBondIterator(boolean includeH){
      MoleculeIterators.SmoleculeBondIterator mi = new MoleculeIterators().getSmoleculeBondIterator();
      mi.setXCoords(xCoords);
      mi.setYCoords(yCoords);
      mi.setZCoords(zCoords);
      mi.setMolecule(smol, includeH);
      return mi;
    }

    /**
     * The same reflective lookup as HeteroComponent, with the coordinate arrays passed as axes 0,
     * 1 and 2.
     */
    public MoleculeIterators.AtomPropertyInterface  getAtomProperty(){
      try{
        Object  app = Class.forName("beldetia.marvin.space.AtomProperty").newInstance();
        Object smap = app.getClass().getMethod("getSmoleculeAtomProperty", (Class[])null).invoke(app, (Object[])null);
        Class[] types = {Object.class};
        smap.getClass().getMethod("setMolecule", types).invoke(smap, smol);
        Class[] types2 = {Object.class, int.class};
        Method m = smap.getClass().getMethod("setCoordinates", types2);
        m.invoke(smap, xCoords, new Integer(0));
        m.invoke(smap, yCoords, new Integer(1));
        m.invoke(smap, zCoords, new Integer(2));
        return (MoleculeIterators.AtomPropertyInterface)smap;
      }catch(ClassNotFoundException e){e.printStackTrace();
      }catch(IllegalAccessException e){e.printStackTrace();
      }catch(InstantiationException e){e.printStackTrace();
      }catch(NoSuchMethodException e){e.printStackTrace();
      }catch(InvocationTargetException e){e.printStackTrace();	    }
      return null;
    }

    protected void dump() {
      System.out.println("--> Water.dump()");
      System.out.println("oCount = " + oCount);
      System.out.println("<-- Water.dump()");
    }

  };  // public class Water

  /** Creates the bonds of a hetero group from atom distances, optionally with bond types, hydrogens and lone pairs. */
  public static class BondMaker {
    // Element groups by number of valence electrons: index + 1 is the count
    private static final int[][] FREE_ELECTRON_COUNT = {{1, 3, 11}, {12, 30}, {5}, {6, 14}, {7, 15}, {8, 16},
      {9, 17, 35, 53}};
    /**
     * Whitespace-separated quadruples: element symbol, element symbol, bond type 1 to 4, and
     * reference length. The static block parses it once.
     */
    private static final String STANDARD_BOND_LENGTHS = "C  C  1 1.54   C  C  2 1.34   C  C  3 1.20   C  C  4 1.40 C  N  1 1.47   C  N  2 1.29   C  N  3 1.16   C  N  4 1.34 C  F  1 1.34 C  P  1 1.87 C  O  1 1.43   C  O  2 1.21   C  O  3 1.13   C  O  4 1.29 C  S  1 1.82   C  S  2 1.60 N  N  1 1.45   N  N  2 1.25   N  N  3 1.10   N  N  4 1.35 N  O  1 1.40   N  O  2 1.21   N  O  4 1.24 N  S  1 1.59   P  O  1 1.63   P  O  2 1.50   P  S  2 1.86 O  O  1 1.48   O  O  2 1.21   O  S  2 1.43   O  H  1 0.96 S  S  1 2.05   S  S  2 1.49 ";
    /**
     * Pairs of element symbol and the length of its bond to hydrogen.
     */
    private static final String STANDARD_H_BOND_LENGTHS = "B 1.19  C 1.09  N 1.01  P 1.44  O 0.96  S 1.34  F 0.92  Cl 1.27 Br 1.41  I 1.61 ";
    /**
     * Indexed by atomic number minus 1 for both atoms and by bond type minus 1, so only elements
     * up to atomic number 16 fit. Missing entries stay 0, meaning no reference length.
     */
    static float[][][] standardBondLengths = new float[16][16][4];
    /**
     * Indexed by atomic number minus 1. Elements the string does not list keep 1.0.
     */
    static float[] standardHBondLengths = new float[53];
    private Molecule mol;
    private boolean fixBondTypes = false;
    private boolean hydrogenize = false;
    private boolean addLP = false;
    /**
     * Ring lists from mol.getSSSR(), each an array of atom indices. It is null when skipped for
     * large molecules, and getRingSize then reports every atom as ring-free.
     */
    private int[][] sssr;

    static {
      StringTokenizer st = new StringTokenizer(STANDARD_BOND_LENGTHS);
      while(st.hasMoreTokens()){
        String symbol1 = st.nextToken();
        String symbol2 = st.nextToken();
        int type = Integer.parseInt(st.nextToken()) - 1;
        float length = Float.valueOf(st.nextToken()).floatValue();
        int a1 = PeriodicSystem.getAtomicNumber(symbol1) - 1;
        int a2 = PeriodicSystem.getAtomicNumber(symbol2) - 1;
        // Both orders are stored, so lookups never need to sort the atomic numbers.
        standardBondLengths[a2][a1][type] = length;
        standardBondLengths[a1][a2][type] = length;
      }
      for(int i = 0; i < standardHBondLengths.length; ++i)
        standardHBondLengths[i] = 1.0f;
      StringTokenizer hst = new StringTokenizer(STANDARD_H_BOND_LENGTHS);
      while(hst.hasMoreTokens()){
        String symbol = hst.nextToken();
        float length = Float.valueOf(hst.nextToken()).floatValue();
        standardHBondLengths[PeriodicSystem.getAtomicNumber(symbol) - 1] = length;
      }
    }

    public BondMaker(){}

    public BondMaker(Molecule mol){ this.mol = mol; }

    public void setMolecule(Molecule mol){ this.mol = mol; }

    /**
     * The order matters: rings are taken first, then bonds are created, then types are corrected,
     * then hydrogens are added from the corrected orders. It returns the same mol instance it was
     * given.
     */
    public Molecule getFixed(){
      // Rings are computed only for molecules of at most 100 atoms.
      sssr = mol.getAtomCount() > 100 ? (int[][])null : mol.getSSSR();
      createBonds();
      if(fixBondTypes) correctBondTypes();
      if(hydrogenize) addHydrogen(addLP);
      return mol;
    }

    public Molecule getFixed(boolean fixBondTypes, boolean hydrogenize, boolean addLP){
      this.fixBondTypes = fixBondTypes;
      this.hydrogenize = hydrogenize;
      this.addLP = addLP;
      return getFixed();
    }

    public void setFixBondTypes(boolean fixBondTypes){ this.fixBondTypes = fixBondTypes; }

    public void setHydrogenize(boolean hydrogenize){ this.hydrogenize = hydrogenize; }

    public void setAddLP(boolean addLP){ this.addLP = addLP; }

    /**
     * Returns the molecule unchanged; only getFixed applies the bond rules.
     */
    public static Molecule fixIt(Molecule molecule){
      return new BondMaker(molecule).mol;
    }

    /**
     * Guesses the bond type from the standard bond lengths.
     * @return bond type, or 0 if the atoms are not bonded
     */
    private int getBondType(int atno1, int atno2, double dist){
      // Among reference lengths within 20% of dist, picks the closest. For C–C at 1.50, the
      // lengths 1.54, 1.34 and 1.40 qualify and 1.20 does not; 1.54 is closest, so the type is 1.
      // If none qualifies, best stays -1 and 0 (not bonded) is returned.
      --atno1;
      --atno2;
      if(atno1 < standardBondLengths.length && atno2 < standardBondLengths.length){
        float[] lengths = standardBondLengths[atno1][atno2];
        int best = -1;
        double minDiff = Double.MAX_VALUE;
        for(int i = 0; i < lengths.length; ++i){
          if(lengths[i] != 0 && !(Math.abs(dist - lengths[i]) > lengths[i] * 0.2)){
            double diff = Math.abs(lengths[i] - dist);
            if(diff < minDiff){
              best = i;
              minDiff = diff;
            }
          }
        }
        return best + 1;
      }
      // Pairs outside the table bond as type 1 whenever they are within 3.0.
      return doWildGuess(atno1, atno2, dist);
    }

    private int doWildGuess(int atno1, int atno2, double dist){
      return dist > 3.0 ? 0 : 1;
    }

    /**
     * Bond length to hydrogen for the element, or 1.0 for elements past the table.
     */
    private float getHBlength(int atno){
      --atno;
      return atno >= standardHBondLengths.length ? 1.0f : standardHBondLengths[atno];
    }

    /**
     * A molecule that already has bonds is left as it is. Otherwise every atom pair is tested,
     * which is quadratic in the atom count.
     */
    private void createBonds(){
      if(mol.getBondCount() > 0) return;
      for(int i = 0; i < mol.getAtomCount(); ++i){
        for(int j = i + 1; j < mol.getAtomCount(); ++j){
          MolAtom a1 = mol.getAtom(i);
          MolAtom a2 = mol.getAtom(j);
          int type = getBondType(a1.getAtno(), a2.getAtno(), MacroMolecule.distance(a1, a2));
          if(type != 0){
            // Any bond to hydrogen is forced to type 1.
            if(a1.getAtno() == 1 || a2.getAtno() == 1) type = 1;
            // Without type fixing, every new bond gets the fixed type 131 instead of the guessed
            // order.
            if(!fixBondTypes) type = 131;
            mol.add(new MolBond(a1, a2, type));
          }
        }
      }
    }

    /**
     * Three passes. It re-guesses each bond type from its length, turns type-4 bonds between a
     * ring-free carbon and a ring-free non-carbon into doubles, then cuts excess orders on
     * ring-free carbons.
     */
    private void correctBondTypes(){
      for(int i = 0; i < mol.getBondCount(); ++i){
        MolBond b = mol.getBond(i);
        // A carbon with four bonds can only hold single bonds, so any C–C bond touching one
        // becomes type 1.
        if(b.getAtom1().getAtno() == 6 && b.getAtom2().getAtno() == 6
           && (b.getAtom1().getBondCount() == 4 || b.getAtom2().getBondCount() == 4))
          b.setType(1);
        else if(b.getAtom2().getAtno() != 1 && b.getAtom1().getAtno() != 1){
          // A length matching no reference (type 0) leaves the bond's type as it is. C–N bonds
          // where the carbon has an oxygen neighbour stay single.
          int type = getBondType(b.getAtom1().getAtno(), b.getAtom2().getAtno(), b.getLength());
          if(type != 0) b.setType(isPeptideBond(b.getAtom1(), b.getAtom2()) ? 1 : type);
        }
        else
          b.setType(1);
      }
      for(int i = 0; i < mol.getBondCount(); ++i){
        MolBond b = mol.getBond(i);
        if(isNormalisedCXChainBond(b)) b.setType(2);
      }
      // reduce the valence of acyclic carbons
      for(int i = 0; i < mol.getAtomCount(); ++i){
        MolAtom a = mol.getAtom(i);
        // valence() sums raw bond types, so a type-4 bond adds 4 here.
        if(a.getAtno() == 6 && getRingSize(sssr, a) <= 0){
          int valence = valence(i);
          if(valence != 4){
            // First pass: demotes every double or type-4 bond to another carbon. Example: bonds of
            // type 2 to C, 2 to C and 1 to O give valence 5; both C–C bonds become single and the
            // valence ends at 3.
            for(int j = 0; j < a.getBondCount(); ++j){
              MolBond b = a.getBond(j);
              if((b.getType() == 2 || b.getType() == 4)
                 && (b.getAtom1() == a ? b.getAtom2() : b.getAtom1()).getAtno() == 6){
                valence -= b.getType() - 1;
                b.setType(1);
              }
            }
            // Second pass runs only if the valence is still above 4. It demotes the remaining
            // double or type-4 bonds and marks each partner with hybridization state 3, which
            // addHToN checks later.
            for(int j = 0; valence > 4 && j < a.getBondCount(); ++j){
              MolBond b = a.getBond(j);
              if(b.getType() == 2 || b.getType() == 4){
                (b.getAtom1() == a ? b.getAtom2() : b.getAtom1()).setHybridizationState(3);
                valence -= b.getType() - 1;
                b.setType(1);
              }
            }
          }
        }
      }
    }

    /**
     * Needs type 4, exactly one carbon end, no hydrogen end, and both atoms outside any ring.
     */
    private boolean isNormalisedCXChainBond(MolBond b){
      if(b.getType() != 4) return false;
      MolAtom a1 = b.getAtom1();
      MolAtom a2 = b.getAtom2();
      if(a1.getAtno() == 6 && a2.getAtno() != 6 && a2.getAtno() != 1
         || a2.getAtno() == 6 && a1.getAtno() != 6 && a1.getAtno() != 1)
        return getRingSize(sssr, a1) == 0 && getRingSize(sssr, a2) == 0;
      return false;
    }

    private int valence(int atomIndex){
      int valence = 0;
      MolAtom a = mol.getAtom(atomIndex);
      for(int i = 0; i < a.getBondCount(); ++i)
        valence += a.getBond(i).getType();
      return valence;
    }

    /**
     * C–N where the carbon has an oxygen neighbour.
     */
    private boolean isPeptideBond(MolAtom a1, MolAtom a2){
      return a1.getAtno() == 6 && a2.getAtno() == 7 && hasONeighbour(a1)
          || a2.getAtno() == 6 && a1.getAtno() == 7 && hasONeighbour(a2);
    }

    /**
     * Checks both ends of each bond, because the atom can be either end.
     */
    private boolean hasONeighbour(MolAtom a){
      for(int i = 0; i < a.getBondCount(); ++i){
        MolBond b = a.getBond(i);
        if(b.getAtom2().getAtno() == 8) return true;
        if(b.getAtom1().getAtno() == 8) return true;
      }
      return false;
    }

    /**
     * Sums bond orders per atom, counting type 4 as 1.5. It marks the atom conjugated when any
     * bond is type 4 or peptide-like, then dispatches on the valence electron count; atoms of
     * other counts get nothing.
     */
    private void addHydrogen(boolean addLP){
      for(int i = 0; i < mol.getAtomCount(); ++i){
        MolAtom a = mol.getAtom(i);
        float bondOrderSum = 0;
        boolean conjugated = false;
        for(int j = 0; j < a.getBondCount(); ++j){
          MolBond b = a.getBond(j);
          int type = b.getType();
          bondOrderSum = (float)(bondOrderSum + (type == 4 ? 1.5 : type));
          conjugated = conjugated || type == 4 || isPeptideBond(b.getAtom1(), b.getAtom2());
        }
        switch(getValenceElectronCount(a.getAtno())){
          case 4: addHToC(a, bondOrderSum, conjugated); break;
          case 5: addHToN(a, bondOrderSum, conjugated, getRingSize(sssr, a), addLP); break;
          case 6: addHToO(a, bondOrderSum, conjugated, addLP); break;
        }
      }
    }

    /** Returns the size of the first ring containing the atom, or 0. */
    private int getRingSize(int[][] rings, MolAtom a){
      // Returns the size of the first listed ring containing the atom.
      if(rings == null) return 0;
      int index = mol.indexOf(a);
      for(int i = 0; i < rings.length; ++i){
        int[] ring = rings[i];
        for(int j = 0; j < ring.length; ++j)
          if(ring[j] == index) return ring.length;
      }
      return 0;
    }

    private void addHToC(MolAtom a, float bondOrderSum, boolean conjugated){
      // Fills carbon up to four: an order sum of 3 (two 1.5 bonds) adds one hydrogen, and a sum of
      // 1 adds three.
      if((int)Math.ceil(4.0 - bondOrderSum) > 0)
        Hydrogenize.hydr3d(1, mol, a, (int)Math.ceil(4.0 - bondOrderSum), getHBlength(a.getAtno()));
    }

    /**
     * Conjugated nitrogen with sum 2 gets one H in a five-membered ring or, with addLP, one atom
     * of number 130 in a six-membered ring. With sum 1 it gets two H.
     */
    private void addHToN(MolAtom a, float bondOrderSum, boolean conjugated, int ringSize, boolean addLP){
      if(conjugated){
        if(bondOrderSum == 2){
          if(ringSize == 5)
            Hydrogenize.hydr3d(1, mol, a, 1, getHBlength(a.getAtno()));
          else if(ringSize == 6 && addLP)
            Hydrogenize.hydr3d(130, mol, a, 1, 1.2);
        }
        else if(bondOrderSum == 1)
          Hydrogenize.hydr3d(1, mol, a, 2, getHBlength(a.getAtno()));
      }
      else {
        // Hybridization state 3 here comes from the second demotion pass in correctBondTypes.
        if(bondOrderSum == 3){
          if(a.getHybridizationState() == 3) return;
          Hydrogenize.hydr3d(1, mol, a, 1, 0.99);
        }
        else if(bondOrderSum == 1 && a.getHybridizationState() == 3)
          Hydrogenize.hydr3d(1, mol, a, 2, getHBlength(a.getAtno()));
        Hydrogenize.hydr3d(1, mol, a, (int)Math.ceil(4.0 - bondOrderSum), getHBlength(a.getAtno()));
      }
    }

    /**
     * An odd sum or zero first gets hydrogens: zero gets two, an odd sum one, and the sum rises by
     * the same amount. With addLP, ceil((6 - sum) / 2) atoms of number 130 follow, so a hydroxyl
     * oxygen (sum 1) gets one H and two of them.
     */
    private void addHToO(MolAtom a, float bondOrderSum, boolean conjugated, boolean addLP){
      if(bondOrderSum % 2 == 1 || bondOrderSum == 0){
        Hydrogenize.hydr3d(1, mol, a, bondOrderSum == 0 ? 2 : 1, getHBlength(a.getAtno()));
        bondOrderSum += bondOrderSum == 0 ? 2 : 1;
      }
      if(bondOrderSum != 6 && addLP)
        Hydrogenize.hydr3d(130, mol, a, (int)Math.ceil((6.0 - bondOrderSum) / 2.0), 1.2);
    }

    /**
     * Returns the table row index plus one for the atomic number, or 0 when it is not listed.
     */
    private int getValenceElectronCount(int atno){
      for(int i = 0; i < FREE_ELECTRON_COUNT.length; ++i){
        int[] group = FREE_ELECTRON_COUNT[i];
        for(int j = 0; j < group.length; ++j)
          if(group[j] == atno) return i + 1;
      }
      return 0;
    }
  }; // public static class BondMaker

  /* Nucleic acid specific class */
  public class NucleicAcid  extends Polymer {
    //   residueIndex: index of backbone atom index -> residue index
    protected int[][] backBoneAtomIndex;
    /**
     * For each backbone slot, the residue position it belongs to; written only for model 1.
     */
    protected int[] residueIndex;
    protected int backBoneAtomCount = 0;
    protected int currentBackBoneAtomIndex;
    protected int lastModelSerial=-1;

    public NucleicAcid(String name, int modelCount, int residueCount, int atomCount){
      super(name, modelCount, residueCount, atomCount);
      // Room for two backbone entries per residue in each model.
      backBoneAtomIndex = new int[modelCount + 1][residueCount * 2];
      residueIndex = new int[residueCount * 2];
    }

    /**
     * Stores the atom as Polymer does, then records each atom named P as a backbone atom with its
     * flat index.
     */
    public void addAtom(int serial, int residueTypeId, int residueAtomIndex, int seq,
    char icode, float x, float y, float z, float bFactor) throws BadMoleculeException{
      super.addAtom(serial, residueTypeId, residueAtomIndex, seq, icode, x, y, z, bFactor);
      String atomName = PDBResidues.getResidueAtomName(residueTypeId, residueAtomIndex);
      // The backbone cursor restarts whenever the model changes.
      if(lastModelSerial != currentModelSerial) currentBackBoneAtomIndex = 0;
      lastModelSerial=currentModelSerial;

      if(atomName.equals("P")){
        backBoneAtomIndex[currentModelSerial][currentBackBoneAtomIndex] = residueOffset[currentResidueIndex] + residueAtomIndex;
        ++backBoneAtomCount;
        if(currentModelSerial==1)
          residueIndex[currentBackBoneAtomIndex] = currentResidueIndex;
        ++currentBackBoneAtomIndex;
      }
    }

    /**
     * Same lookups as Polymer, but every atom reports secondary structure type 4.
     */
    public MoleculeIterators.AtomPropertyInterface getAtomProperty(){
      return new AtomProperty();
    }

    public class AtomProperty extends MacroMolecule.Polymer.AtomProperty {
      public AtomProperty(){
        super();
      }
      public int getSecondaryStructureType(int atomIndex){
        return 4;
      }
    };

    public BackboneAtomIterator getBackboneAtomIterator(){
      return new BackboneAtomIterator();
    }

    /**
     * Visits only the recorded P atoms, in order. It reuses the parent's residue and atom fields
     * but replaces reset, hasNext and next.
     */
    public class BackboneAtomIterator extends Polymer.AtomIterator {

      boolean P = false;
      public static final int SECONDARY_NUCLEIC = 4;

      public BackboneAtomIterator(){
        super();
      }

      public BackboneAtomIterator(int fromSeqNum, char fromICode, int toSeqNum, char toICode){
        super(fromSeqNum, fromICode, toSeqNum, toICode);
      }

      public int getCount(){
        return backBoneAtomCount;
      }

      /**
       * The parent reset runs for its state setup; then the cursor moves to the first recorded P
       * atom of model 1.
       */
      public void reset(){
        super.reset();
        currentModelSerial=1;
        currentBackBoneAtomIndex = 0;
        currentResidue = NucleicAcid.this.residueIndex[currentBackBoneAtomIndex];
        currentAtom = backBoneAtomIndex[currentModelSerial][currentBackBoneAtomIndex];
      }

      /**
       * True while the backbone cursor is below the number of recorded P atoms.
       */
      public boolean hasNext() {
        return currentBackBoneAtomIndex < backBoneAtomCount;
      }

      public int current() {
        return currentAtom;
      }

      /**
       * Returns -1 once past the last P atom, and hasNext then turns false.
       */
      public int next() {
        if(++currentBackBoneAtomIndex == backBoneAtomCount)
          return -1;
        currentResidue = NucleicAcid.this.residueIndex[currentBackBoneAtomIndex];
        currentAtom = backBoneAtomIndex[currentModelSerial][currentBackBoneAtomIndex];
        return currentAtom;
      }

      /**
       * Flat index of a named atom in the current residue, taken from its template, or -1 if the
       * template lacks it. Whether the atom was read is not checked.
       */
      public int getAtom(String atomLabel){
        int rType = residues[currentResidue];
        int aIndex = PDBResidues.getResidueAtomIndex(rType, atomLabel);
        if(aIndex == -1) return -1;
        return residueOffset[currentResidue] + aIndex;
      }

      public int getSecondaryStructureType() {
        return 4;
      }
    };

    void dump() {
      System.out.print("NucleicAcid:: ");
      super.dump();
    }

  }; // public class NucleicAcid


  /**
   * Representation of a protein chain.
   * Protein handles the secondary structure elements.
   */
  public class Protein extends Polymer {

    /**
     * HELIX, SHEET and TURN records in input order.
     */
    protected Vector helixes = new Vector ();
    protected Vector sheets = new Vector ();
    protected Vector turns = new Vector ();

    /**
     * True if any element of v contains the residue, matched by sequence number and insertion
     * code.
     */
    private boolean findSecondaryStructureType(Vector v, int seq, char icode){
      for (int i=0; i<v.size(); ++i){
        SecondaryStructure s = (SecondaryStructure)v.elementAt(i);
        if(s.containsResidue(seq, icode)) return true;
      }
      return false;
    }

    public Protein(String name, int modelCount, int residueCount, int atomCount) {
      super(name, modelCount, residueCount, atomCount);
    }

    /**
     * Method addHelix
     * @param serNum int
     * @param helixId String
     * @param chainId String
     * @param initSeqNum int
     * @param initICode char
     * @param endSeqNum int
     * @param endICode char
     * @param helixClass int
     * @param length int
     */
    public void addHelix(int serNum, String helixId, String chainId, int initSeqNum, char initICode,
    int endSeqNum, char endICode, int helixClass, int length) {
      // Numbers outside 1 to 10 keep the default right-handed alpha class.
      int class_ = Helix.RIGHT_HANDED | Helix.ALPHA;
      switch(helixClass){
        case 1: class_ = Helix.RIGHT_HANDED | Helix.ALPHA; break;
        case 2: class_ = Helix.RIGHT_HANDED | Helix.OMEGA; break;
        case 3: class_ = Helix.RIGHT_HANDED | Helix.PI; break;
        case 4: class_ = Helix.RIGHT_HANDED | Helix.GAMMA; break;
        case 5: class_ = Helix.RIGHT_HANDED | Helix.H310; break;
        case 6: class_ = Helix.LEFT_HANDED | Helix.ALPHA; break;
        case 7: class_ = Helix.LEFT_HANDED | Helix.OMEGA; break;
        case 8: class_ = Helix.LEFT_HANDED | Helix.GAMMA; break;
        case 9: class_ = Helix.RIBBON27; break;
        case 10: class_ = Helix.POLYPROLINE; break;
      }
      Helix h = new Helix(serNum, helixId, chainId, initSeqNum, initICode, endSeqNum, endICode, class_, length);
      helixes.addElement(h);
    }

    /**
     * Method addSheet
     * @param serNum int
     * @param sheetId String
     * @param chainId String
     * @param initSeqNum int
     * @param initICode char
     * @param endSeqNum int
     * @param endICode char
     * @param sense int
     * @param numStrands int
     */
    public void addSheet(int serNum, String sheetId, String chainId, int initSeqNum,
    char initICode, int endSeqNum, char endICode, int sense, int numStrands) {
      // Senses other than 1, -1 and 0 leave s at 0, which matches none of the Sheet constants.
      int s = 0;
      switch(sense){
        case 1: s = Sheet.PARALLEL; break;
        case -1: s = Sheet.ANTIPARALLEL; break;
        case 0: s = Sheet.FIRST; break;
      }
      Sheet sh = new Sheet(serNum, sheetId, chainId, initSeqNum, initICode, endSeqNum, endICode,
      s, numStrands);
      sheets.addElement(sh);
    }

    /**
     * Method addTurn
     * @param seq int
     * @param turnId String
     * @param chainId String
     * @param initSeqNum int
     * @param initICode char
     * @param endSeqNum int
     * @param endICode char
     */
    public void addTurn(int seq, String turnId, String chainId, int initSeqNum,
    char initICode, int endSeqNum, char endICode) {
      Turn t = new Turn(seq, turnId, chainId, initSeqNum, initICode, endSeqNum, endICode);
      turns.addElement(t);
    }

    /**
     * The no-argument iterators exclude hydrogens.
     */
    public AtomIterator getAtomIterator(){return new AtomIterator();}

    public CAlphaAtomIterator getCAlphaAtomIterator(){ return new CAlphaAtomIterator();}

    public BondIterator getBondIterator(){return new BondIterator(); }

    public MoleculeIterators.AtomIteratorInterface getAtomIterator(boolean includeH){ return new AtomIterator(includeH); }

    public MoleculeIterators.BondIteratorInterface getBondIterator(boolean includeH) { return new BondIterator(includeH); }

    public MoleculeIterators.AtomPropertyInterface getAtomProperty() { return new AtomProperty(); }

    public HelixIterator getHelixIterator(){return new HelixIterator(); }

    public SheetIterator getSheetIterator(){return new SheetIterator(); }

    public TurnIterator getTurnIterator(){return new TurnIterator(); }

    /**
     * Prints the polymer, then each helix, sheet and turn in input order.
     */
    void dump() {
      System.out.print("Protein:: ");
      super.dump();
      for(HelixIterator hit = getHelixIterator(); hit.hasNext();) hit.next().dump();
      for(SheetIterator sit = getSheetIterator(); sit.hasNext();) sit.next().dump();
      for(TurnIterator tit = getTurnIterator(); tit.hasNext();) tit.next().dump();
    }

    public class HelixIterator {
      private int current = 0;
      public boolean hasNext(){ return current < helixes.size(); }
      public Helix next(){ return (Helix)helixes.elementAt(current++); }
    }

    public class SheetIterator {
      private int current = 0;
      public boolean hasNext(){ return current < sheets.size(); }
      public Sheet next(){ return (Sheet)sheets.elementAt(current++); }
    }

    public class TurnIterator {
      private int current = 0;
      public boolean hasNext(){ return current < turns.size(); }
      public Turn next(){ return (Turn)turns.elementAt(current++); }
    }

    public class AtomProperty  extends Polymer.AtomProperty {
      public AtomProperty(){
        super();
      }
      /**
       * Checks sheets, then turns, then helices, so a residue listed in both a sheet and a helix
       * reports 3.
       */
      public int getSecondaryStructureType(int atomIndex){
        findAtom(atomIndex);
        if(findSecondaryStructureType(sheets, seqNo[residueIndex], iCode[residueIndex]))
        return 3;
        if(findSecondaryStructureType(turns, seqNo[residueIndex], iCode[residueIndex]))
        return 1;
        if(findSecondaryStructureType(helixes, seqNo[residueIndex], iCode[residueIndex]))
        return 2;
        return 0;
      }
    };

    public class AtomIterator extends Polymer.AtomIterator {
      public static final int SECONDARY_TURN = 1;
      public static final int SECONDARY_HELIX = 2;
      public static final int SECONDARY_SHEET = 3;

      public AtomIterator(){
        super();
      }

      public AtomIterator(boolean includeH){
        super(includeH);
      }

      public AtomIterator(int fromSeqNum, char fromICode, int toSeqNum, char toICode) {
        super(fromSeqNum, fromICode, toSeqNum, toICode);
      }

      /**
       * Same priority as Protein.AtomProperty, applied to the residue under the cursor.
       */
      public int getSecondaryStructureType() {
        if(findSecondaryStructureType(sheets, seqNo[currentResidue], iCode[currentResidue]))
        return SECONDARY_SHEET;
        if(findSecondaryStructureType(turns, seqNo[currentResidue], iCode[currentResidue]))
        return SECONDARY_TURN;
        if(findSecondaryStructureType(helixes, seqNo[currentResidue], iCode[currentResidue]))
        return SECONDARY_HELIX;
        return 0;
      }
    };

    /**
     * Visits one slot per residue (offset + 1) from fromResidue to toResidue, with no findNext
     * filtering. Undefined slots are visited too, so callers test x for +infinity.
     */
    public class CAlphaAtomIterator extends AtomIterator {
      private int caCount=0, cacoCount=0;

      public CAlphaAtomIterator(){
        super();
      }

      public CAlphaAtomIterator(int fromSeqNum, char fromICode, int toSeqNum, char toICode) {
        super(fromSeqNum, fromICode, toSeqNum, toICode);
      }

      /**
       * Counts defined slots once and caches the result, but a count of 0 is recomputed on every
       * call. Counting also moves the cursor to the end.
       */
      public int getCount(){
        if(caCount != 0) return caCount;
        for(reset(); hasNext(); next()) if(getX() != Float.POSITIVE_INFINITY) ++caCount;
        return caCount;
      }

      /**
       * Counts residues where both slot 1 and slot 3 were read; cached the same way as getCount.
       */
      public int getCaCoCount(){
        if(cacoCount != 0) return cacoCount;
        for(reset(); hasNext(); next()) if(getX() != Float.POSITIVE_INFINITY
        && getCarbonylOxygen() != -1) ++cacoCount;
        return cacoCount;
      }

      /**
       * Unlike the parent reset, this leaves currentModelSerial alone and does no filtering.
       */
      public void reset(){
        currentResidue = fromResidue;
        currentAtom = residueOffset[currentResidue] + 1;
        lastResidue = false;
      }

      public boolean hasNext() {
        return !lastResidue;
      }

      public int current() {
        return currentAtom;
      }

      /**
       * At toResidue it sets lastResidue and returns -1. With residues 0 to 2, reset lands on 0,
       * two calls reach 1 and 2, and the third call ends the walk.
       */
      public int next() {
        if(lastResidue || currentResidue == toResidue) {
          lastResidue = true;
          return -1;
        }
        currentAtom = residueOffset[++currentResidue] + 1;
        return currentAtom;
      }

      /**
       * Slot 3 of the current residue in model 1, or -1 when it was not read. getNitrogen and
       * getCarbon do the same for slots 2 and 0.
       */
      public int getCarbonylOxygen(){
        return models[1].xCoords[residueOffset[currentResidue]+3] != Float.POSITIVE_INFINITY
        ? residueOffset[currentResidue]+3 : -1;
      }

      public int getNitrogen(){
        return models[1].xCoords[residueOffset[currentResidue]+2] != Float.POSITIVE_INFINITY
        ? residueOffset[currentResidue]+2 : -1;
      }

      public int getCarbon(){
        return models[1].xCoords[residueOffset[currentResidue]] != Float.POSITIVE_INFINITY
        ? residueOffset[currentResidue] : -1;
      }

      protected void dump() {
        System.out.println("--> Protein::CAlphaAtomIterator.dump");
        super.dump();
        System.out.println("    fromICode = " + fromICode);
        System.out.println("    toIcode = " + toIcode);
        System.out.println("<-- Protein::CAlphaAtomIterator.dump");
      }
    };


    public class BondIterator  extends Polymer.BondIterator {

      public BondIterator(){
        super();
      }

      public BondIterator(boolean includeH) {
        super(includeH);
      }

      /**
       * Gets the secondary structure info.
       * @param i 1 - 1st atom ot the bond, 2 - second atom of the bond
       */
      public int getSecondaryStructureType(int i){
        if(findSecondaryStructureType(sheets, i)) return 3;
        if(findSecondaryStructureType(turns, i)) return 1;
        if(findSecondaryStructureType(helixes, i)) return 2;
        return 0;
      }

      /**
       * Uses the residue of bond end i. Both ends share currentResidue in the template phase,
       * while in the link phase end 2 is the following residue.
       */
      private boolean findSecondaryStructureType(Vector v, int i){
        for (int j=0; j<v.size(); ++j){
          SecondaryStructure s = (SecondaryStructure)v.elementAt(j);
          int idx = currentResidue+(polymerBond ? i-1 : 0);
          if(s.containsResidue(seqNo[idx], iCode[idx]))
            return true;
        }
        return false;
      }

    };

    /**
     * A residue range by sequence number and insertion code, shared by helices, sheets and turns.
     */
    public class SecondaryStructure {
      protected String id;
      protected String chainId;
      protected int initSeqNum;
      protected char initICode;
      protected int endSeqNum;
      protected char endICode;

      public SecondaryStructure(){}
      public SecondaryStructure(String id, String chainId, int initSeqNum, char initICode, int endSeqNum, char endICode){
        this.id = id;
        this.chainId = chainId;
        this.initSeqNum = initSeqNum;
        this.initICode = initICode;
        this.endSeqNum = endSeqNum;
        this.endICode = endICode;
      }

      public CAlphaAtomIterator getCAlphaAtomIterator(){
        return new CAlphaAtomIterator(initSeqNum, initICode, endSeqNum, endICode);
      }

      /**
       * With all three codes blank, only the number range counts. Otherwise the code must also lie
       * between the start and end codes: for 10A to 20C, residue 15 with a blank code fails
       * because a blank sorts before A.
       */
      public boolean containsResidue(int seq, char icode){
        boolean inSeqRange = initSeqNum <= seq && seq <= endSeqNum;
        return icode == ' ' && initICode == ' ' && endICode == ' ' ?  inSeqRange :
        (inSeqRange && initICode <= icode && icode <= endICode);
      }

      /**
       * Residue names come through findResidue, which falls back to the first residue for numbers
       * not met in ATOM records.
       */
      public String getLabel(){
        return " (" + chainId + ") " +
        PDBResidues.getResidueName(residues[findResidue(initSeqNum)]) +
        initSeqNum + initICode + " " +
        PDBResidues.getResidueName(residues[findResidue(endSeqNum)]) +
        endSeqNum + endICode;
      }
    };

    public class Turn extends SecondaryStructure {
      private int seq;

      public Turn(){}
      public Turn(int seq, String id, String chainId, int initSeqNum,
      char initICode, int endSeqNum, char endICode){
        super(id, chainId, initSeqNum, initICode, endSeqNum, endICode);
        this.seq = seq;
      }

      void dump(){
        System.out.println("TURN serNum=" + seq + " sheetId=" + id + " chainId=" + chainId +
        " initSeqNum=" + initSeqNum + " initICode=" + initICode +
        " endSeqNum=" + endSeqNum + " endICode=" + endICode );
      }
    };

    public class Sheet extends SecondaryStructure {
      /**
       * Bit values; addSheet stores exactly one of them, or 0.
       */
      public final static int FIRST = 1, PARALLEL = 0x2, ANTIPARALLEL = 0x4;
      private int serNum;
      private int sense;
      private int numStrands;

      public Sheet(){}
      public Sheet(int serNum, String id, String chainId, int initSeqNum, char initICode,
      int endSeqNum, char endICode, int sense, int numStrands){
        super(id, chainId, initSeqNum, initICode, endSeqNum, endICode);
        this.serNum = serNum;
        this.sense = sense;
        this.numStrands = numStrands;
      }
      /**
       * A sense matching none of the cases adds no text, so the label starts with the line break.
       */
      public String getLabel(){
        String l = "";
        switch(sense){
          case FIRST: l += "First"; break;
          case PARALLEL:  l += "Parallel"; break;
          case ANTIPARALLEL: l += "Anti-parallel"; break;
        }
        return l + "\n" + super.getLabel();
      }
      void dump(){
        System.out.println("SHEET serNum=" + serNum + " sheetId=" + id + " chainId=" + chainId +
        " initSeqNum=" + initSeqNum + " initICode=" + initICode +
        " endSeqNum=" + endSeqNum + " endICode=" + endICode +
        " sense=" + sense + " numStrands=" + numStrands );
      }
    };

    public class Helix extends SecondaryStructure   {
      /**
       * Handedness uses the two lowest bits and the helix kind the higher bits, so addHelix can OR
       * one of each.
       */
      public final static int
        RIGHT_HANDED = 0x1, LEFT_HANDED = 0x2,
        ALPHA = 0x10, OMEGA = 0x20, PI = 0x40, GAMMA = 0x80,
        H310 = 0x100, RIBBON27 = 0x200, POLYPROLINE = 0x400;



      private int serNum;
      private int helixClass;
      private int length;

      public Helix(){}
      public Helix(int serNum, String id, String chainId, int initSeqNum, char initICode,
      int endSeqNum, char endICode, int helixClass, int length){
        super(id, chainId, initSeqNum, initICode, endSeqNum, endICode);
        this.serNum = serNum;
        this.helixClass = helixClass;
        this.length = length;
      }

      public String getLabel(){ return getHelixClass() + "\n" + super.getLabel(); }

      void dump(){
        System.out.println("HELIX serNum=" + serNum + " helixId=" + id + " chainId=" + chainId +
        " initSeqNum=" + initSeqNum + " initICode=" + initICode +
        " endSeqNum=" + endSeqNum + " endICode=" + endICode +
        " helixClass=" + helixClass + " length=" + length );
      }

      /**
       * Any class without the RIGHT_HANDED bit is labelled left-handed. For example, class 6
       * becomes 0x12 and reads "Left-handed alpha".
       */
      private String getHelixClass(){
        String label = "";
        label += (helixClass & (RIGHT_HANDED)) != 0 ? "Right-handed " : "Left-handed ";
        switch(helixClass & (0xffff0)){    // handedness bits masked off
          case ALPHA: label += "alpha"; break;
          case OMEGA: label += "omega"; break;
          case PI: label += "pi"; break;
          case GAMMA: label += "gamma"; break;
          case H310: label += "310"; break;
          case RIBBON27: label += "ribbon 27"; break;
          case POLYPROLINE: label += "polyproline"; break;
        }
        return label;
      }
    };

  }; // public class Protein

  /**
   * Thrown to represent an error with given molecule.
   */
  public class BadMoleculeException extends Exception {
    public BadMoleculeException(String text) {
      super(text);
    }
  }

  /**
   * Takes the sizing tables up front: chain ids and hetero names map to positions in the count
   * arrays, which are read when polymers and hetero groups are allocated.
   */
  public MacroMolecule(int modelCount , Hashtable chainDedicatedPolymers,
    int[] polymerResidueCounts, int[] polymerAtomCounts, Hashtable groupDedicatedHetero,
    int[] heteroAtomCounts){
      this.modelCount = modelCount;
      chains = chainDedicatedPolymers;
      residueCountPerChain = polymerResidueCounts;
      atomCountPerChain = polymerAtomCounts;
      heteroGroups = groupDedicatedHetero;
      atomCountPerHeteroGroup = heteroAtomCounts;
    }

  public void addHeader(String classification, String depDate, String idCode) {
    header1 = classification;
    header2 = depDate;
    header3 = idCode;
  }

  /**
   * Each call appends the text plus a space, so continuation records join into one string.
   */
  public void addTitle(String title) { header4 = header4 + title + " "; }

  public void addSource(String source) { header5 = header5 + source + " "; }

  public void addKeywords(String keywords) { header6 = header6 + keywords + " "; }

  public void addExpData(String expData) { header8 = header8 + expData + " "; }

  public void addAuthor(String author) { header7 = header7 + author + " "; }

  private int molId = 0;  //mol id is not omitted. Used to check that COMPND is formatted correctly
  private String _name = null;  // Used for mol name in case of several COMPND records

  /**
   * MOL_IDs must run 1, 2, 3 without repeats. After id 1, passing 1 again or 3 throws.
   */
  public void addMolId(int id) throws BadMoleculeException {
    if(this.molId == id)
      throw new BadMoleculeException("Bad molecule id " + id + ", this id has already been defined.");
    if(this.molId + 1 != id)
      throw new BadMoleculeException("Bad molecule id " + id + ", MOL_ID " + (this.molId + 1) + " has not been defined.");
    this.molId =  id;
  }

  /**
   * The first name is kept as given. Each later part is appended followed by a space, with no
   * separator inserted before it.
   */
  public void addMolName(String name) throws BadMoleculeException {
    if(_name == null) _name = new String(name);
    else _name = _name.concat(name).concat(" ");
  }

  /**
   * Creates the Compound under the current molId. Its name becomes the macromolecule name only if
   * none was set yet.
   */
  public void addCompound(String name) throws BadMoleculeException {
      if (_name==null)
        _name = new String(name);
      compounds.addElement(new Compound(molId,name));
    }

  /**
   * Adds to the most recent compound; with no compound yet, elementAt(-1) throws
   * ArrayIndexOutOfBoundsException.
   */
  public void addChain(String id) throws BadMoleculeException {
      Compound c = (Compound) compounds.elementAt(compounds.size()-1);
      c.addChain(id);
  }

  /**
   * A chain not seen yet is created as a protein with no SEQRES length.
   */
  public void addSeqNoRange(String chainId, int from, int to) throws BadMoleculeException {
    setCurrentPolymer(chainId);
    if(currentPolymer == null) addPolymer(chainId, 0, true);
    currentPolymer.addSeqRange(from, to);
  }


  /**
   * Selects the polymer of the given chain for a SEQRES record, creating it
   * if necessary.
   * @return false if the residue is neither an amino acid nor a nucleic acid
   */
  public boolean addSeqres(String chainId, int sequenceResidueCount, String resname)
  throws BadMoleculeException {
    // A non-polymer residue returns false and changes nothing. Otherwise the chain's polymer is
    // created, as protein or nucleic acid by this residue's kind, or an existing polymer receives
    // the sequence length if it has none yet.
    boolean isa = PDBResidues.isAminoAcid(resname), ina = PDBResidues.isNucleicAcid(resname);
    if(!isa && !ina) return false;
    setCurrentPolymer(chainId);
    if(currentPolymer == null && (isa || ina))  addPolymer(chainId, sequenceResidueCount, isa);
    else
    if(currentPolymer != null && currentPolymer.getSequenceResidueCount() == 0)
    currentPolymer.setSequenceResidueCount(sequenceResidueCount);
    return true;
  }

  /**
   * Appends one residue type to the polymer selected by the previous addSeqres(String, int,
   * String) call.
   */
  public void addSeqres(int residueType) throws BadMoleculeException {
    if(currentPolymer == null)
      throw new BadMoleculeException("Bad usage: Chain id has not been defined in SEQRES");
    currentPolymer.addSequenceResidue(residueType);
  }

  /**
   * Always matches against model 1, but a new component records the current model serial.
   */
  public void addHet(String name, String chainId,
    int seqNo, char icode, int numHetAtoms) {
      if(!selectHeteroComponent(name, 1, chainId, icode, seqNo)){
        currentHetero = new HeteroComponent(name, currentModelSerialNumber,
          chainId, seqNo, icode, numHetAtoms);
        components.addElement(currentHetero);
      }
    }

  /**
   * Renames every hetero component with this hetId, so a group that occurs several times gets the
   * name on each copy.
   */
  public void addHetNam(String name, String nam) {
    ComponentIterator cit = getIterator();
    for(; cit.hasNext();){
      Component c = cit.next();
      if(!(c instanceof HeteroComponent)) continue;
      HeteroComponent h = (HeteroComponent)c;
      if(h.getHetId().equals(name)) h.setName(nam);
    }
  }

  /**
   * A missing chain is created as a protein; an existing nucleic acid chain makes it throw.
   */
  public void addHelix(int serNum, String helixId, String chainId, int initSeqNum, char initICode,
  int endSeqNum, char endICode, int helixClass, int length) {
    setCurrentPolymer(chainId);
    if(currentPolymer == null) addPolymer(chainId, 0, true);
    if(!(currentPolymer instanceof Protein)) throw new RuntimeException("No such protein chain:" + chainId);
    ((Protein)currentPolymer).addHelix(serNum, helixId, chainId, initSeqNum, initICode, endSeqNum, endICode, helixClass, length);
  }

  /**
   * Sheets and turns need the protein chain to exist already.
   */
  public void addSheet(int serNum, String sheetId, String chainId, int initSeqNum, char initICode,
  int endSeqNum, char endICode, int sense, int numStrands) {
    setCurrentPolymer(chainId);
    if(currentPolymer == null) throw new RuntimeException("No such protein chain:" + chainId);
    if(!(currentPolymer instanceof Protein)) throw new RuntimeException("No such protein chain:" + chainId);
    ((Protein)currentPolymer).addSheet(serNum, sheetId, chainId, initSeqNum, initICode, endSeqNum, endICode, sense, numStrands);
  }

  public void addTurn(int seq, String turnId, String chainId, int initSeqNum, char initICode,
  int endSeqNum, char endICode){
    setCurrentPolymer(chainId);
    if(currentPolymer == null) throw new RuntimeException("No such protein chain:" + chainId);
    if(!(currentPolymer instanceof Protein)) throw new RuntimeException("No such protein chain:" + chainId);
    ((Protein)currentPolymer).addTurn(seq, turnId, chainId, initSeqNum, initICode, endSeqNum, endICode);
  }

  /**
   * chainId must be a key of chains, since its position picks the residue and atom counts. Only
   * model 1 creates polymers; later models reselect the one created for model 1.
   */
  private void addPolymer(String chainId, int sequenceResidueCount, boolean isaa){
    int pos = ( (Integer)chains.get(chainId)).intValue();
    if(currentModelSerialNumber == 1){
      currentPolymer = isaa ? new Protein(chainId, modelCount,
                                residueCountPerChain[pos], atomCountPerChain[pos]) :
                                new NucleicAcid(chainId, modelCount,
                                residueCountPerChain[pos], atomCountPerChain[pos]);
      currentComponent = currentPolymer;
      components.addElement(currentComponent);
    }else
      setCurrentPolymer(chainId);
    // A length of 0 means no SEQRES length is known yet.
    if(sequenceResidueCount != 0) currentPolymer.setSequenceResidueCount(sequenceResidueCount);
  }

  /**
   * Only records the serial; addAtom routes each atom to model 1 or to a later model by it.
   */
  public void beginModel(int serialNumber) throws BadMoleculeException {
    currentModelSerialNumber = serialNumber;
  }

  public void endModel() throws BadMoleculeException {
  }

  /**
   * A hetero record or a residue name unknown to PDBResidues is matched to a hetero component by
   * name, model, chain, insertion code and sequence number, with water matched by name alone. A
   * null atom name drops the record.
   */
  public void addAtom(int serial, String name, char altLoc, String resName, String chainId, int seqNum,
  char iCode, float x, float y, float z, String element, int charge,
  boolean isHeteroAtom, float bFactor) throws BadMoleculeException{
    if(name == null) return;
    final int residueTypeId = PDBResidues.getResidueTypeId(resName);
    if(isHeteroAtom  || residueTypeId == -1){
      if(!selectHeteroComponent(resName, currentModelSerialNumber,
      chainId, iCode, seqNum)){
        if(currentHetero == null){
          // A new hetero group needs its size from the FORMUL-derived table.
          if(!heteroGroups.containsKey(resName))
            throw new RuntimeException("FORMUL record is missing, cannot add water (or other hetero group).");
          // A modified residue is sized by its PDBResidues template rather than by the table.
          if(PDBResidues.isModRes(resName)){
            int restTypeId = PDBResidues.getResidueTypeId(resName);
            currentHetero = new HeteroComponent(resName, currentModelSerialNumber, chainId, seqNum,
            iCode, PDBResidues.getResidueAtomCount(restTypeId));
            components.addElement(currentHetero);
          }else{
            final int i = ( (Integer)heteroGroups.get(resName)).intValue();
            currentHetero = new HeteroComponent(resName, currentModelSerialNumber, chainId, seqNum,
            iCode, atomCountPerHeteroGroup[i]);
            components.addElement(currentHetero);
          }
        }
      }
      int rt = PDBResidues.getResidueTypeId(resName);
      // On the first atom of a modified residue, the current polymer reserves the residue block so
      // that later residues keep their offsets. This needs a current polymer to exist.
      if(PDBResidues.isModRes(resName) && currentHetero.getDefinedAtomCount() == 0){
        currentPolymer.addModRes( PDBResidues.getResidueTypeId(resName),
        PDBResidues.getResidueAtomCount(rt), seqNum);
      }
      currentHetero.addAtom(serial, name, seqNum, iCode, x, y, z, element, charge);
    }else{
      setCurrentPolymer(chainId);
      // Polymer kind is guessed from the residue: anything that is not a nucleic acid starts a
      // protein.
      if(currentPolymer == null) addPolymer(chainId, 0, ! PDBResidues.isNucleicAcid(resName));
      final int residueAtomIndex = PDBResidues.getResidueAtomIndex(residueTypeId, name); // -1 for HOH
      // Model 1 defines the slot layout; later models only fill coordinates into it.
      if(currentModelSerialNumber == 1)
        currentPolymer.addAtom(serial, residueTypeId, residueAtomIndex,
        seqNum, iCode, x, y, z, bFactor);
      else currentPolymer.addModelAtom(currentModelSerialNumber, residueTypeId, residueAtomIndex,
        seqNum, iCode, x, y, z, bFactor);
    }
  }

  /**
   * Find the nearest atom of the current polymer to hydrogen denoted by
   * coordinates x, y, z.
   */
  public int findParentAtom(float x, float y, float z){
    // Delegates to the current polymer, so it refers to the residue of the latest atom. The result
    // is an index within that residue, not a flat index.
    return currentPolymer.findParentAtom(x, y, z);
  }

  /**
   * Adds the bonds of a CONECT record between atoms of the same hetero component.
   */
  public void addBond(int[] atomSerials) {
    // A CONECT record gives the atom in slot 0 and four partner serials, so the array must hold at
    // least five entries.
    int[] ids = new int[5];
    boolean bonds[] = new boolean[5];
    // Only atoms of plain HeteroComponent instances are found, because findComponent compares
    // exact classes. Polymer and water atoms are ignored.
    ids[0] = findHeteroComponent(atomSerials[0]);
    if(ids[0] == -1) return;
    for(int i = 1; i < 5; ++i){
      ids[i] = findHeteroComponent(atomSerials[i]);
      bonds[i] = ids[i] != -1;
    }
    currentHetero = (HeteroComponent)components.elementAt(ids[0]);
    // A bond is added only when the partner lies in the same component as the first atom.
    for(int i = 1; i < 5; ++i)
      if(ids[0] == ids[i]) currentHetero.addBond(atomSerials[0], atomSerials[i]);
    String headAtoSymid = currentHetero.getChainId();
  }

  /**
   * Sets the flag that hasWater reports.
   */
  public void addWater(String name, int atomCount, int hydrogenCount){
    components.addElement(new Water(name, atomCount, hydrogenCount));
    waterDefined = true;
  }

  private boolean waterDefined = false;
  public boolean hasWater(){ return waterDefined; }

  public void addTer(){
  }

  /**
   * Runs bond perception for each hetero component, including water. Option bit 1 adds hydrogens,
   * bit 0x20 adds lone pairs, and alwaysFixBondTypes turns on type correction.
   */
  public void end(int molmakerOptionFlags, boolean alwaysFixBondTypes){
    ComponentIterator cit = getIterator();
    for(; cit.hasNext();){
      Component c = cit.next();
      if(!(c instanceof HeteroComponent)) continue;
      HeteroComponent h = (HeteroComponent)c;
      h.fixBonds(alwaysFixBondTypes, (molmakerOptionFlags & 1) != 0,
                    (molmakerOptionFlags & 0x20) != 0);
    }
    // Hetero groups should be after the polymers in components Vector
    if(components.elementAt(0) instanceof Water){
      // Only a water at position 0 is moved to the end.
      components.add(components.elementAt(0));
      components.remove(0);
    }
  }

  ///////////////////////////
  // Molecule constructing

  public ComponentIterator getIterator() {
    return new ComponentIterator(components);
  }


  /**
   * Walks a Vector by position; next must be called before current.
   */
  public class ComponentIterator {
    private int current = -1;
    private Vector components = null;
    protected ComponentIterator(Vector v){ components = v; current = -1; }
    public boolean hasNext() {
      return (current + 1) < components.size();
    }
    public Component current(){ return (Component)components.elementAt(current); }
    public Component next(){ return (Component)components.elementAt(++current); }
  };

  /** Returns the molecule name taken from the COMPND records */
  public String getName(){ return _name; }

  public String getHeader(){ return header1 + ", deposited on " + header2 + ", idCode: " + header3; }

  public String getTitle(){ return header4; }

  public String getSource(){ return header5; }

  public String getKeywords(){ return header6; }

  public String getExpData(){ return header8; }

  public String getAuthor(){ return header7; }

  /**
   * Also changes the current polymer and component that later add calls use. It returns null for
   * an unknown chain.
   */
  public Polymer getChain(String id){
    setCurrentPolymer(id);
    return currentPolymer;
  }

  private int currentModelSerialNumber = 1;
  private Component currentComponent = null;
  private Polymer currentPolymer = null;
  private HeteroComponent currentHetero = null;

  private int totalAtomCount = 0;
  private int totalDefinedAtomCount = 0;
  private int hCount = 0;

  /**
   * Caches the first non-zero total, so atoms added afterwards are not counted. An empty structure
   * is recounted on each call.
   */
  public int getAtomCount(){
    if(totalAtomCount != 0) return totalAtomCount;
    for(ComponentIterator cit = getIterator(); cit.hasNext();)
      totalAtomCount += cit.next().getAtomCount();
    return totalAtomCount;
  }

  public int getDefinedAtomCount(){
    if(totalDefinedAtomCount != 0) return totalDefinedAtomCount;
    for(ComponentIterator cit = getIterator(); cit.hasNext();)
      totalDefinedAtomCount += cit.next().getDefinedAtomCount();
    return totalDefinedAtomCount;
  }

  public int getHydrogenCount(){
    if(hCount != 0) return hCount;
    for(ComponentIterator cit = getIterator(); cit.hasNext();)
      hCount += cit.next().getHydrogenCount();
    return hCount;
  }

  /** Convert this macro molecule to molecule */
  public void toMolecule(Molecule mol){
    // Each component copies its own atoms and bonds. The header fields then become molecule
    // properties and the dimension is set to 3.
    ComponentIterator cit = getIterator();

    for(; cit.hasNext();)
      cit.next().addToMolecule(mol);
    mol.setDim(3);
    mol.setProperty("pdb.classification", header1);
    mol.setProperty("pdb.idcode", header3);
    mol.setProperty("pdb.title", header4);
    mol.setProperty("pdb.source", header5);
    mol.setProperty("pdb.keywds", header6);
    mol.setProperty("pdb.expdta", header8);
    mol.setProperty("pdb.author", header7);
  }

  void dump(){
    for(int i=0; i<compounds.size(); ++i)
      ( (Compound)compounds.elementAt(i)).dump();
    for(ComponentIterator cit = getIterator();cit.hasNext();) cit.next().dump();
  }

  /**
   * Finds the hetero component containing the atom with the given serial number.
   *
   * @param serial serial number of the atom.
   * @return index of the component in the components vector, or -1.
   */
  private int findHeteroComponent(int serial){
      // Matches the exact HeteroComponent class, so Water components are not searched.
      return findComponent( serial, HeteroComponent.class);
    }

  /**
   * Looks for a protein holding the serial first and tries nucleic acids only when no protein
   * holds it. A match in another chain yields -1.
   */
  private int findPolymer(int serial, String chainId){
    int p = findComponent( serial, Protein.class );
    int r = p != -1 && ((Component)components.elementAt(p)).getChainId().equals(chainId) ? p : -1;
    if(p == -1){
      int n = findComponent( serial, NucleicAcid.class );
      r = n != -1 && ((Component)components.elementAt(n)).getChainId().equals(chainId) ? n : -1;
    }
    return r;
  }

  /**
   * Exact class comparison, so subclasses of type do not match.
   */
  private int findComponent(int serial, Class type){
    for(int i=0; i < components.size(); ++i){
      Component c = (Component)components.elementAt(i);
      if(!c.getClass().equals(type)) continue;
      if(c.containsAtom(serial)) return i;
    }
    return -1;
  }

  /**
   * Sets the current hetero component to the one containing the atom specified
   * with the serial number. The component will be retrieved from the
   * components vector.
   *
   * @param serial number of the atom specifying hetero component.
   *
   */
  private void selectHeteroComponent(int serial){
    // Keeps the current hetero when it already holds the serial. Otherwise it searches, and on a
    // miss clears both current fields.
    if(currentHetero != null && currentHetero.containsAtom(serial))
      return;   // the current hetero is the requested one
    final int idx = findHeteroComponent(serial);
    if(idx == -1) { currentHetero = null; currentComponent = null; return; }
    currentComponent = currentHetero = (HeteroComponent)components.elementAt(idx);
  }

  /**
   * Sets the current hetero component to the one specified by name.
   * If the hetero component could not be found, the current hetero
   * component is set to null.
   *
   * @param hetId name of the hetero component (e.g. residue name).
   *
   * @return true if a component was found.
   */
  private boolean selectHeteroComponent(String hetId){
    // Matches by hetId alone: the first hetero component with that id wins, whatever its chain or
    // sequence number.
    if(currentHetero != null && currentHetero.getHetId().equals(hetId))
      return true;
    for(ComponentIterator cit = getIterator(); cit.hasNext();){
      Component c = cit.next();
      if(!(c instanceof HeteroComponent)) continue;
      HeteroComponent h = (HeteroComponent)c;
      if( h.getHetId().equals(hetId)){
        currentComponent = currentHetero = h;
        return true;
      }
    }
    currentHetero = null;
    currentComponent = null;
    return false;
  }

  /**
   * Sets the current hetero component to the one specified by name, model
   * serial number, chain id, insertion code and sequence number. Water is
   * matched by name only.
   * If the hetero component could not be found, the current hetero
   * component is set to null.
   *
   * @param hetId name of the hetero component (e.g. residue name).
   *
   * @return true if a component was found.
   */
  private boolean selectHeteroComponent(String hetId, int modelSerialNumber, String chainId,
    char icode, int seq){
    // The check on the current hetero spares a scan of the component list for consecutive atoms of
    // the same group.
    if(currentHetero != null && currentHetero.getHetId().equals(hetId) &&
       (hetId == null || currentHetero instanceof Water ||
         (currentHetero.getSeqNum() == seq && currentHetero.getChainId().equals(chainId) &&
       currentHetero.getICode() == icode && currentHetero.modelSerial == modelSerialNumber)))
       return true;
    for(ComponentIterator cit = getIterator(); cit.hasNext();){
      Component c = cit.next();
      if(!(c instanceof HeteroComponent)) continue;
      HeteroComponent h = (HeteroComponent)c;
      if( h.getHetId().equals(hetId) &&
      (h instanceof Water ||
      (h.getSeqNum() == seq && h.getChainId().equals(chainId)
      && h.getICode() == icode && h.modelSerial == modelSerialNumber)) ){
        currentComponent = currentHetero = h;
        return true;
      }
    }
    currentHetero = null;
    currentComponent = null;
    return false;
  }

  /**
   * Returns true as soon as the component list holds any hetero component.
   */
  private boolean isHeteroGroupOnChain(char chainId){
    for(ComponentIterator cit = getIterator(); cit.hasNext();){
      if(cit.next() instanceof HeteroComponent) return true;
    }
    return false;
  }

  /**
   * Keeps the selection when the current component is already this chain's polymer. Otherwise it
   * scans, and on a miss clears the current polymer and component so that callers can create one.
   */
  private void setCurrentPolymer(String id){
    if(currentComponent != null && currentComponent instanceof Polymer &&
        ((Polymer)currentComponent).hasChain(id)) return;
    for(ComponentIterator cit = getIterator(); cit.hasNext();){
      Component c = cit.next();
      if(!(c instanceof Polymer)) continue;
      Polymer p = (Polymer)c;
      if(p.hasChain(id)){
        currentPolymer = p;
        currentComponent = currentPolymer;
        return;
      }
    }
    currentPolymer = null;
    currentComponent = null;
  }

};
