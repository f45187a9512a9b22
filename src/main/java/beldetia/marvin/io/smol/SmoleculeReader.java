/*
 * Decodes a stream of bit-packed molecule records, one per call to read. Each record starts with a
 * 15-bit atom count and a 31-bit flag word. The flag word says whether a 15-bit bond count and a
 * bond section follow, and which optional per-atom sections follow, in a fixed order. The bit
 * reader is the only state and is shared by every section reader, so sections must be read in
 * exactly the order they were written. Each record ends on a byte boundary.
 */
package beldetia.marvin.io.smol;

import beldetia.marvin.io.BitInputStream;
import beldetia.struc.WSmolecule;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a compressed binary serialization of a molecule (Smolecule).
 */
public final class SmoleculeReader {
    /**
     * Compression codes (0=31-bit code), decoding array 
     */
    private static final int[] CODE_ATNO = new int[] {
        0, 1, 6, 8,
    };

    private static final String[] SPARSEPROP_SET_METHOD = new String[] {};
    private static final int[] SPARSEPROP_A_FLAG = new int[] {};

    /**
     * Replaced by open; every section reader consumes bits from it in sequence.
     */
    private BitInputStream bitReader;

    public SmoleculeReader(InputStream os) {
        open(os);
    }
    /**
     * Can be called again to switch streams; later reads come from the new reader.
     */
    public void open(InputStream is) {
        this.bitReader = new BitInputStream(is);
    }

    /**
     * Read next molecule.
     * If function called with an existing instance then the content of
     * <code>s</code> is overwritten.
     * 
     * @param s A WSmolecule instance, filled or used to create the new instance.
     * @param reuse <code>true</code> means that the existing instance will be filled.
     * 
     */
    public WSmolecule read(WSmolecule s, boolean reuse) throws IOException {
        int atoms, bonds = 0, atypes = 0;
        // Only EOF inside this header means a clean end of input; EOF in any later section reaches
        // the caller as an exception.
        try {
            atoms = this.bitReader.read(15);
            atypes = this.bitReader.read(31);
        } catch (EOFException eof) {
            // null tells the caller that no more records are available.
            return null;
        }
        if ((atypes & 1) != 0) { // if there are bonds, read #
            bonds = this.bitReader.read(15);
        }
        WSmolecule out;
        // With reuse, only the flag word is passed to reset, and atoms are added again below;
        // otherwise s serves only to create an instance sized by the header counts.
        if (reuse) {
            out = s;
            out.reset(atypes);
        }
        else {
            out = s.newInstance(atoms, bonds, atypes);
        }

        // Atoms go first because readBonds and every per-atom section check indices against
        // getAtomCount.
        readAtomTypes(out, atoms);
        if (bonds != 0)
            readBonds(out, bonds);

        if ((atypes & 32) != 0)
            readImplicitH(out);
        if ((atypes & 128) != 0)
            readValence(out);
        if ((atypes & 256) != 0)
            readAtomMap(out);
        if ((atypes & 2) != 0)
            readCharge(out);
        if ((atypes & 4) != 0)
            readRadical(out);
        if ((atypes & 8) != 0)
            readHybridization(out);
        if ((atypes & 16) != 0)
            readMassno(out);
        if ((atypes & 512) != 0)
            readRgroup(out);
        // 3072 covers two flag bits, 1024 and 2048, so either one triggers the stereo section.
        if ((atypes & 3072) != 0)
            readAtomStereo(out);

        // Drops the leftover bits of the last byte so the next record starts byte-aligned.
        this.bitReader.skipFractionalByte();
        return out;
    }

    private void readAtomTypes(WSmolecule s, int n) throws IOException {
        int a;
        for (int i = 0; i < n; i++) {
            // The 2-bit code indexes CODE_ATNO. For example, code 2 gives 6, and code 0 gives 0,
            // which means the atom number follows as a 31-bit value.
            a = this.bitReader.read(2);
            a = CODE_ATNO[a];
            if (a == 0)
                a = this.bitReader.read(31);
            s.addAtom(a);
        }
    }

    private void readBonds(WSmolecule s, int n) throws IOException {
        int ai, aj, bi;
        // All bond endpoints share this width, read from a 5-bit field plus one.
        int nbits = readNBits(this.bitReader);
        int atoms = s.getAtomCount();
        for (int i = 0; i < n; i++) {
            ai = checkIndex(this.bitReader.read(nbits), atoms);
            aj = checkIndex(this.bitReader.read(nbits), atoms);
            // Codes 1 to 3 are the bond value itself; 0 escapes to a 31-bit value.
            bi = this.bitReader.read(2);
            if (bi == 0)
                bi = this.bitReader.read(31);
            s.addBond(ai, aj, bi);
        }
    }

    private static int readCompressedInt(BitInputStream is, int onebitcode,
                                         int escapecode, int nbits
                                        ) throws IOException {
        int value = is.read(onebitcode);
        // With onebitcode 2 and escape 3, raw values 0 to 2 are returned as they are, and raw 3 is
        // replaced by the next nbits bits.
        if (value == escapecode)
            value = is.read(nbits);
        return value;
    }

    private int readNBits2IfNeeded(BitInputStream is) throws IOException {
        // A clear flag bit returns 0, meaning no escaped values were written for this section.
        return is.readBoolean() ? readNBits(is) : 0;
    }
    private void readImplicitH(WSmolecule s) throws IOException {
        int nbits = readNBits2IfNeeded(this.bitReader);
        for (int i = 0, n = s.getAtomCount(); i < n; i++) {
            s.setImplicitHcount(i,
                    readCompressedInt(this.bitReader, 2, 3, nbits));
        }
    }
    private void readValence(WSmolecule s) throws IOException {
        int nbits = readNBits2IfNeeded(this.bitReader);
        for (int i = 0, n = s.getAtomCount(); i < n; i++) {
            s.setValence(i, readCompressedInt(this.bitReader, 3, 7, nbits));
        }
    }
    private void readAtomMap(WSmolecule s) throws IOException {
        int n = s.getAtomCount();
        // The 5-bit field plus one gives a width from 1 to 32 bits for every map number.
        int nbits = this.bitReader.read(5) + 1;
        for (int i = 0; i < n; i++)
            s.setAtomMap(i, this.bitReader.read(nbits));
    }
    private void readCharge(WSmolecule s) throws IOException {
        int nbits1 = readNBits(this.bitReader);
        int min = readMin(this.bitReader);
        int nbits2 = readNBits(this.bitReader);
        int atoms = s.getAtomCount();
        // The pair count is stored minus one and must still be a valid atom index, so it never
        // exceeds the atom count. For example, a stored 2 means 3 index/value pairs.
        int len = checkIndex(this.bitReader.read(nbits1), atoms) + 1;
        for (int i = 0; i < len; i++) {
            // Values are stored as offsets from min. For example, with min -1 and a raw value of
            // 2, the charge is 1.
            s.setCharge(checkIndex(this.bitReader.read(nbits1), atoms), this.bitReader.read(nbits2)
                    + min);
        }
    }
    /**
     * Same layout as readCharge: index width, signed minimum, value width, count minus one, then
     * index/value pairs.
     */
    private void readRadical(WSmolecule s) throws IOException {
        int nbits1 = readNBits(this.bitReader);
        int min = readMin(this.bitReader);
        int nbits2 = readNBits(this.bitReader);
        int atoms = s.getAtomCount();
        int len = checkIndex(this.bitReader.read(nbits1), atoms) + 1;
        for (int i = 0; i < len; i++) {
            s.setRadical(checkIndex(this.bitReader.read(nbits1), atoms), this.bitReader.read(nbits2)
                    + min);
        }
    }
    private void readHybridization(WSmolecule s) throws IOException {
        int nbits1 = readNBits(this.bitReader);
        int min = readMin(this.bitReader);
        int nbits2 = readNBits(this.bitReader);
        int atoms = s.getAtomCount();
        int len = checkIndex(this.bitReader.read(nbits1), atoms) + 1;
        for (int i = 0; i < len; i++) {
            s.setHybridizationState(checkIndex(this.bitReader.read(nbits1), atoms), this.bitReader.read(nbits2)
                    + min);
        }
    }
    private void readMassno(WSmolecule s) throws IOException {
        int nbits1 = readNBits(this.bitReader);
        int min = readMin(this.bitReader);
        int nbits2 = readNBits(this.bitReader);
        int atoms = s.getAtomCount();
        int len = checkIndex(this.bitReader.read(nbits1), atoms) + 1;
        for (int i = 0; i < len; i++) {
            s.setMassno(checkIndex(this.bitReader.read(nbits1), atoms), this.bitReader.read(nbits2)
                    + min);
        }
    }
    private void readRgroup(WSmolecule s) throws IOException {
        int nbits1 = readNBits(this.bitReader);
        int min = readMin(this.bitReader);
        int nbits2 = readNBits(this.bitReader);
        int atoms = s.getAtomCount();
        int len = checkIndex(this.bitReader.read(nbits1), atoms) + 1;
        for (int i = 0; i < len; i++) {
            s.setRgroupId(checkIndex(this.bitReader.read(nbits1), atoms), this.bitReader.read(nbits2)
                    + min);
        }
    }
    private void readAtomStereo(WSmolecule s) throws IOException {
        // Same 5-bit-plus-one widths as readNBits, read inline.
        int nbits1 = this.bitReader.read(5) + 1;
        int min = readMin(this.bitReader);
        int nbits2 = this.bitReader.read(5) + 1;
        int atoms = s.getAtomCount();
        int len = checkIndex(this.bitReader.read(nbits1), atoms) + 1;
        for (int i = 0; i < len; i++) {
            s.setAtomStereo(checkIndex(this.bitReader.read(nbits1), atoms), this.bitReader.read(nbits2)
                    + min);
        }
    }

    // atom index read from the stream must refer to an existing atom
    private static int checkIndex(int index, int n) throws IOException {
        // An index of 5 with 5 atoms is rejected, because valid indices run from 0 to 4.
        if (index < 0 || index >= n)
            throw new IOException("atom index out of range: " + index);
        return index;
    }

    // use small amount of bits to read number of bits
    private static int readNBits(BitInputStream is) throws IOException {
        // 5 bits give 0 to 31, so widths range from 1 to 32.
        return is.read(5) + 1;
    }

    // read minimum value of sparsely encoded attributes (sign bit + magnitude)
    private static int readMin(BitInputStream is) throws IOException {
        // The layout is a width field, then a sign bit, then the magnitude. For example, a width
        // field of 0, a sign bit of 1 and a magnitude of 1 give n=1 and a result of -1.
        int n = is.read(5) + 1;
        int minus = is.read(1);
        int val = is.read(n);
        return minus == 1 ? -val : val;
    }
}
