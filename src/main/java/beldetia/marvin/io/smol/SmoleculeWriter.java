package beldetia.marvin.io.smol;

import beldetia.marvin.io.BitOutputStream;
import beldetia.struc.Smolecule;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Class for writing a compressed binary serialization of a molecule (Smolecule).
 */
public class SmoleculeWriter {

    /** 
     * Array for inverting the atom compression code 
     */
    private static final int[] ATNO_CODE = new int[256];
    
    static { // Atom compression code is fixed
        // Only these codes are shared with the reader's decoding table; keep the two tables in
        // step. Every other entry stays 0, which forces the 31-bit escape.
        ATNO_CODE[1] = 1;
        ATNO_CODE[6] = 2;
        ATNO_CODE[8] = 3;
        // Other atoms are encoded with 0+31-bit atom number.
    }
    
    private BitOutputStream bitWriter;

    /** 
     * Access methods to read sparse atom properties. 
     */
    private static final String[] SPARSEPROP_GET_METHOD = new String[] {
        "getCharge", "getRadical", "getHybridizationState",
        "getMassno", "getRgroupId", "getAtomStereo"
    };
    /** 
     * Array for converting sparsely stored atom properties to array flags
     */
    private static final int[] SPARSEPROP_A_FLAG = new int[] {
        2, 4, 8,
        16, 512,
        3072
    };

	/**
	 * Array for storing the "default" values of atom properties. These values will not be stored
     * separately in connection tables. Index i corresponds to the data in SPARSEPROP_GET_METHOD[i]
	 */
	private static final int[] SPARSEPROP_NO_VALUE = new int[] { 0, 0, 0, 0, 0, 0 };

    // Intermediate storage for compressing/saving sparse attributes
    private int[] sparsePropCount = new int[SPARSEPROP_GET_METHOD.length];
    private int[] sparsePropMin   = new int[SPARSEPROP_GET_METHOD.length];
    private int[] sparsePropMax   = new int[SPARSEPROP_GET_METHOD.length];
    private int[][] sparsePropIndices = new int[SPARSEPROP_GET_METHOD.length][];
    private int[][] sparsePropValues  = new int[SPARSEPROP_GET_METHOD.length][];

    /**
     * An instance which writes its output to the given output stream
     */
    public SmoleculeWriter(OutputStream os) {
        this.bitWriter = new BitOutputStream(os);
    }

    /**
     * Write a molecule to a binary format.
     * 
     * @param  s A Smolecule instance.
     */
    public void write(Smolecule s) throws IOException {
        final int atoms = s.getAtomCount();
        final int bonds = s.getBondCount();
        int atypes = s.getArrayFlags();
        int atomMapMax = maxAtomMap(s);
        // Atom map numbers that are all zero clear flag 0x100, so the atom map section is never
        // written empty.
        if (atomMapMax == 0)
            atypes &= ~0x100;

        // The atom count must fit in 15 bits because the reader takes exactly 15.
        this.bitWriter.write(atoms, 15);
        // testing for attributes which may be stored sparsely
        try {
            // This pass must run before the flags are written. It clears the flag of any sparse
            // property whose values are all at the default, and it fills the buffers used later by
            // writeSparseAtomProperty.
            for (int i = 0; i < SPARSEPROP_GET_METHOD.length; i++) {
                if (!sparseAtomProperty(s, i))
                    atypes &= ~SPARSEPROP_A_FLAG[i];
            }
        }
        catch (InvocationTargetException ite) {
            final IOException exn = new IOException("cannot write atom properties");
            exn.initCause(ite);
            throw exn;   
        }
        catch (NoSuchMethodException nsme) {
            final IOException exn = new IOException("cannot write atom properties");
            exn.initCause(nsme);
            throw exn;   
        }
        catch (IllegalAccessException iae) {
            final IOException exn = new IOException("cannot write atom properties");
            exn.initCause(iae);
            throw exn;   
        }
        // Flags are written after the sparse properties are pruned, so the reader only expects
        // sections that actually follow.
        this.bitWriter.write(atypes, 31);
        if ((atypes & 1) != 0)
            this.bitWriter.write(bonds, 15);

        writeAtomTypes(s);
        // Bonds are written only when flag bit 1 is set, which matches the reader's rule for
        // reading the bond count.
        if (bonds != 0 && (atypes & 1) != 0)
            writeBonds(s);

        if ((atypes & 0x20) != 0)
            writeImplicitH(s);
        if ((atypes & 0x80) != 0)
            writeValence(s);
        if ((atypes & 0x100) != 0)
            writeAtomMap(s, atomMapMax);

        // The loop follows the order of SPARSEPROP_GET_METHOD: charge, radical, hybridization,
        // mass number, R-group, stereo. This matches the reader's order.
        for (int i = 0; i < this.sparsePropCount.length; i++) {
            if (this.sparsePropCount[i] != 0)
                writeSparseAtomProperty(atoms, i);
        }
        // Padding to a whole byte lets each molecule begin on a byte boundary.
        this.bitWriter.byteAlign();
    }

	/**
	 *  Call this method after the last molecule has been serialized.
	 */
    public void close() throws IOException {
		this.bitWriter.close();
    }

    /**
     * Compress atom arrays by coding A#1,6,8 with only 2 bits, other atoms
     * with 31 bits
     */
    private void writeAtomTypes(Smolecule s) throws IOException {
        final int atoms = s.getAtomCount();
        int aType, aCode;
        for (int i = 0; i < atoms; i++) {
            aType = s.getAtomType(i);
            aCode = ATNO_CODE[aType];
            if (aCode == 0) { // if not frequent atom type: 31 bit code
                int shiftedType = aType << 2;
                this.bitWriter.write(0, 2); // 0+31-bit code
                this.bitWriter.write(aType, 31);
            }
            else
                this.bitWriter.write(aCode, 2); // written as 2-bit code
        }
    }

    /**
     * Writes bonds and aromaticities with minimal length of bit fields
     */
    private void writeBonds(Smolecule s) throws IOException {
        final int atoms = s.getAtomCount();
        final int bonds = s.getBondCount();
        int nbits;
        int bflags;
        // The width is just enough for the highest atom index, e.g. 10 atoms have a highest index
        // of 9, so 4 bits. At least 1 bit is always used.
        nbits = atoms > 1 ? BitOutputStream.countBits(atoms - 1) : 1;
        // Widths are stored minus one in 5 bits, so the maximum is 32.
        this.bitWriter.write(nbits - 1, 5);
        for (int i = 0; i < bonds; i++) {
            this.bitWriter.write(s.getAtom1(i), nbits);
            this.bitWriter.write(s.getAtom2(i), nbits);
            bflags = s.getBondFlags(i);
            if (bflags >= 1 && bflags <= 3) // standard bond (single/double/triple)
                this.bitWriter.write(bflags, 2);
            else { // other bond codes written with 31 bits
                this.bitWriter.write(0, 2);
                this.bitWriter.write(bflags, 31);
            }
        }
    }

    // Writes an int value by the given nbits if it is below the escapecode,
    // otherwise writes the escapecode, then an int value by nbits2
    private static void writeCompressedInt(BitOutputStream os, int value,
                                             int nbits, int escapecode, int nbits2
                                            ) throws IOException {
        // A value equal to the escape code must also take the escaped form, or the reader would
        // misread it as the escape marker.
        if (value < escapecode)
            os.write(value, nbits);
        else {
            os.write(escapecode, nbits);
            os.write(value, nbits2);
        }
    }

    // Writes 1 boolean flag (false - maximum value < escapecode)
    // or 1 boolean flag followed by number of bits (5 bit) needed for the
    // escaped values (maximum value >= escapecode). Values are never negative.
    private static int writeNBits2IfNeeded(BitOutputStream os, int max,
                                               int escapecode
                                              ) throws IOException {
        if (max < escapecode) {
            os.writeBoolean(false);
            return 0;
        }
        else {
            os.writeBoolean(true);
            // The escaped width covers the largest value, so every value at or above the escape
            // code fits.
            int nbits2 = BitOutputStream.countBits(max);
            os.write(nbits2 - 1, 5);
            return nbits2;
        }
    }

    // Writes implicit hydrogen counts (0..2 coded by 2 bits, >2 as escape)
    // signed integer values never occur
    private void writeImplicitH(Smolecule s) throws IOException {
        int atoms = s.getAtomCount();
        int max = 0, value;
        for (int i = 0; i < atoms; i++) {
            value = s.getImplicitHcount(i);
            if (value > max)
                max = value;
        }
        int nbits2 = writeNBits2IfNeeded(this.bitWriter, max, 3);
        for (int i = 0; i < atoms; i++) {
            value = s.getImplicitHcount(i);
            writeCompressedInt(this.bitWriter, value, 2, 3, nbits2);
        }
    }

    // Writes valence attribute (0..6 coded by 3 bits, >6 as escape)
    // signed integer values never occur
    private void writeValence(Smolecule s) throws IOException {
        int atoms = s.getAtomCount();
        int max = 0, value;
        for (int i = 0; i < atoms; i++) {
            value = s.getValence(i);
            if (value > max)
                max = value;
        }
        int nbits2 = writeNBits2IfNeeded(this.bitWriter, max, 7);
        for (int i = 0; i < atoms; i++) {
            value = s.getValence(i);
            writeCompressedInt(this.bitWriter, value, 3, 7, nbits2);
        }
    }

    // find maximum value in atom mapping numbers
    private int maxAtomMap(Smolecule s) {
        int atoms = s.getAtomCount();
        int max = 0, value;
        for (int i = 0; i < atoms; i++) {
            value = s.getAtomMap(i);
            if (value > max)
                max = value;
        }
        return max;
    }

    // Writes the atom mapping numbers of all atoms with a common bit width
    private void writeAtomMap(Smolecule s, int max) throws IOException {
        int atoms = s.getAtomCount();
        // The width is at least 1 bit; max is at least 1 here because a zero max removes the
        // section.
        int nbits2 = max > 1 ? BitOutputStream.countBits(max) : 1;
        this.bitWriter.write(nbits2 - 1, 5);
        for (int i = 0; i < atoms; i++)
            this.bitWriter.write(s.getAtomMap(i), nbits2);
    }

    // memorize non-default attribute values and their indices
    private boolean sparseAtomProperty(Smolecule s, int iproperty)
            throws InvocationTargetException, NoSuchMethodException,
                IllegalAccessException {
        int atoms = s.getAtomCount();
        int count = 0;
        int[] indices = this.sparsePropIndices[iproperty];
        int[] values = this.sparsePropValues[iproperty];
        int max = 0;
        int min = 0;
        // Buffers are kept between calls and reallocated only when a larger molecule arrives.
        if (indices == null || indices.length < atoms) {
            indices = new int[atoms];
            values  = new int[atoms];
            this.sparsePropIndices[iproperty] = indices;
            this.sparsePropValues[iproperty] = values;
        }
        final Method getter = Smolecule.class.getMethod(
            SPARSEPROP_GET_METHOD[iproperty], new Class[] { int.class }
        );
        int noValue = SPARSEPROP_NO_VALUE[iproperty];
        int value;
        for (int i = 0; i < atoms; i++) {
            // Getters are looked up by name through reflection, so each name must exist on
            // Smolecule as an int getter taking an atom index.
            value = ((Integer)getter.invoke(
                        s, new Object[] { new Integer(i) })
                    ).intValue();
            // Only non-default entries are stored. min and max start at 0, so the range always
            // includes zero.
            if (value != noValue) {
                indices[count] = i;
                values[count] = value;
                if (value > max)
                    max = value;
                if (value < min)
                    min = value;
                count++;
            }
        }
        this.sparsePropCount[iproperty] = count;
        this.sparsePropMin[iproperty] = min;
        this.sparsePropMax[iproperty] = max;
        return count != 0;
    }

    // writes the non-default values of a sparse atom property as index/value pairs
    private void writeSparseAtomProperty(int atoms, int iproperty
                                        ) throws IOException {
        // Both index fields and the count field share this width. It is written to the stream and
        // read back by readNBits.
        int nbit2  = atoms > 1 ? BitOutputStream.countBits(atoms - 1) : 1;
        this.bitWriter.write(nbit2 - 1, 5);
        int[] indices = this.sparsePropIndices[iproperty];
        int[] values  = this.sparsePropValues[iproperty];
        int min   = this.sparsePropMin[iproperty];
        int delta = this.sparsePropMax[iproperty] - min;
        int nbit3 = Math.abs(min);
        // For example, min = -3 gives a magnitude width of 2, written as the width field 1, then
        // sign bit 1, then the value 3.
        nbit3 = nbit3 > 1 ? BitOutputStream.countBits(nbit3) : 1;
        this.bitWriter.write(nbit3 - 1, 5);
        this.bitWriter.write(min >= 0 ? 0 : 1, 1); // sign bit
        this.bitWriter.write(Math.abs(min), nbit3);
        // Values are stored as offsets from min, e.g. values ranging from -3 to 2 give delta = 5
        // and a width of 3 bits.
        int nbit4 = delta > 1 ? BitOutputStream.countBits(delta) : 1;
        this.bitWriter.write(nbit4 - 1, 5);
        int count = this.sparsePropCount[iproperty];
        // The count is stored minus one because this method only runs when the count is nonzero.
        this.bitWriter.write(count - 1, nbit2);
        for (int i = 0; i < count; i++) {
            this.bitWriter.write(indices[i], nbit2);
            this.bitWriter.write(values[i] - min, nbit4);
        }
    }
}
