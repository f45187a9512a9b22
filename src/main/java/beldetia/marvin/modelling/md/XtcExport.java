/*
 * Encodes one structure as an XTC frame. The XtcSet methods store header values, and
 * xtc_convertcoords packs the coordinates into a compressed int stream, which XtcWriteMol writes
 * after the header. Compression scales and rounds each coordinate, writes atoms relative to the
 * per-axis minimum and writes runs of close neighbours as small offsets. Offset widths adapt
 * through the xtc_magicints table. Precision must be set before XtcSetCoords or XtcWriteMol,
 * because the conversion reads it then.
 */
package beldetia.marvin.modelling.md;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class XtcExport extends XtcTools {

    private int simstep, simtime, simatomcount;
    /**
     * A 3x3 identity box in row order until XtcSetSimulationBox replaces it.
     */
    private float[] simbox = {1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f};
    /**
     * Frame from the last XtcSetCoords; only the first simxtcintscount entries are valid.
     */
    private int simxtcints[];
    private int simxtcintscount = 0;
    private float xtcprecision;

    private int xtccomplete = 0x0000;                //flags of the values already set

    private static final int XTC_NATOMS_SET = 0x0001;
    private static final int XTC_STEP_SET = 0x0002;
    private static final int XTC_TIME_SET = 0x0004;
    private static final int XTC_BOX_SET = 0x0008;
    private static final int XTC_COORDS_SET = 0x0010;
    private static final int XTC_PRECISION_SET = 0x0020;

    private void xtc_sendbits(long buf[], int num_of_bits, long num) {
        int cnt;
        long lastbits;
        long lastbyte;

        // buf[0..2] hold the byte count, the pending bit count and the pending bits
        cnt = (int) (buf[0] + 3);
        lastbits = buf[1];
        lastbyte = buf[2] & 0xFFFFFFFFL;
        if (num < 0) num += 4294967269L;
        // Whole bytes go first, most significant first: each 8-bit slice is shifted onto the
        // pending bits, and one complete byte is emitted at the current bit offset.
        while (num_of_bits >= 8) {
            lastbyte = (lastbyte << 8) | ((num >> (num_of_bits - 8)) & 0xFF);
            buf[cnt++] = (lastbyte >> lastbits) & 0xFF;
            num_of_bits -= 8;
        }
        // The leftover 1 to 7 bits join the pending bits, and a byte is emitted only once eight or
        // more have built up.
        if (num_of_bits > 0) {
            lastbyte = (lastbyte << num_of_bits) | num;
            lastbits += num_of_bits;
            if (lastbits >= 8) {
                lastbits -= 8;
                buf[cnt++] = (int) ((lastbyte >> lastbits) & 0xFF);
            }
        }
        buf[0] = cnt - 3;
        buf[1] = lastbits;
        buf[2] = lastbyte;
        // Pending bits are also left-aligned into the next slot, which the next call overwrites.
        // From an empty buffer, sending 3 bits of 5 sets slot 3 to 0xA0; sending 8 bits of 0xFF
        // next writes 0xBF to slot 3 and 0xE0 to slot 4, and lastbits stays 3.
        if (lastbits > 0) {
            buf[cnt] = (lastbyte << (8 - lastbits)) & 0xFF;
        }
    }

    private void xtc_sendints(
            long[] buf, int num_of_ints, int num_of_bits,
            long[] sizes, int[] nums, int offset) {
        long[] bytes = new long[32];
        int num_of_bytes, bytecnt;
        long tmp;
        int run;

        // The values become one number, ((n0 * s1) + n1) * s2 + n2 for three, stored as
        // little-endian bytes, and sizes[0] is never read. For example, 1, 2, 3 with sizes 10 and
        // 10 give 123 in one byte.
        tmp = nums[offset];
        num_of_bytes = 0;
        do {
            bytes[num_of_bytes++] = tmp & 0xFF;
            tmp >>= 8;
        } while (tmp != 0);

        for (bytecnt = 1; bytecnt < num_of_ints; bytecnt++) {
            // A value not below its size stops the merge after the message, so later values are
            // dropped while the bytes built so far are still sent.
            if (nums[offset + bytecnt] >= sizes[bytecnt]) {
                Debug.debugstream.println("Major breakdown in sendints num " + nums[offset + bytecnt] + " doesn't match size " + sizes[bytecnt] + "\n");
                break;
            }
            tmp = nums[bytecnt + offset];
            for (run = 0; run < num_of_bytes; run++) {
                // Multiplies the byte string by the size and adds the value with an 8-bit carry;
                // the while loop grows the string while a carry remains.
                tmp = bytes[run] * sizes[bytecnt] + tmp;
                bytes[run] = tmp & 0xFF;
                tmp >>= 8;
            }
            while (tmp != 0) {
                bytes[run++] = tmp & 0xFF;
                tmp >>= 8;
            }
            num_of_bytes = run;
        }
        // If the number fits, its bytes go out lowest first and zero bits pad to num_of_bits;
        // otherwise the last byte gets only the bits left over. For 123, width 10 gives 8 bits
        // then 2 zero bits, and width 7 gives 7 bits.
        if (num_of_bits >= num_of_bytes * 8) {
            for (run = 0; run < num_of_bytes; run++) {
                xtc_sendbits(buf, 8, bytes[run]);
            }
            xtc_sendbits(buf, num_of_bits - num_of_bytes * 8, 0);
        } else {
            for (run = 0; run < num_of_bytes - 1; run++) {
                xtc_sendbits(buf, 8, bytes[run]);
            }
            xtc_sendbits(buf, num_of_bits - (num_of_bytes - 1) * 8, bytes[run]);
        }
    }

    private int xtc_convertcoords(double a[], int b[], int b_len, float precision) {
        int[] minint = new int[3], maxint = new int[3];
        int smallidx, maxidx, minidx, smaller, larger, smallnum, offset = 0;
        int fits_float, is_small, is_smaller, prevrun, totalbits;
        int thiscoord[], prevcoord[], thiscoord2[];
        float lf;
        long[] sizeint = new long[3], bitsizeint = new long[3];
        int[] bitsize = new int[3];
        long flag = 0;
        float flt_num;
        float FLT_MAX = Float.MAX_VALUE;

        final int xtc_magic_length = XtcTools.xtc_magicints.length;

        // With no atoms nothing is written and 0 is returned.
        if (b_len == 0)
            return 0;

        // Up to nine atoms are not compressed: the coordinates are stored as floats, and their
        // count is returned.
        if (b_len <= 9) {                                    //use the uncompressed method
            for (int j = 0; j < 3 * b_len; j++) {
                flt_num = new Double(a[offset + j]).floatValue();
                b[j] = Float.floatToIntBits(flt_num);
            }
            return 3 * b_len;
        }

        final int pack_end = (int) (b_len * 3 * 4 * 1.3);
        long[] pack = new long[pack_end];
        thiscoord = new int[b_len * 3];

        lf = precision;

        //cc. FIRST CONVERTING EVERYTHING to INT and calculate max/min
        int i = 0;
        int k = 0;

        minint[0] = minint[1] = minint[2] = Integer.MAX_VALUE;
        maxint[0] = maxint[1] = maxint[2] = Integer.MIN_VALUE;
        prevcoord = new int[3];
        fits_float = 1;
        smallnum = Integer.MAX_VALUE;                  // smallest distance of neighbouring atoms

        while (true) {
            // Rounds half away from zero: with precision 1000, 1.2346 becomes 1235 and -1.2346
            // becomes -1235, because the cast truncates toward zero after the 0.5 shift.
            if (a[i] >= 0.0) flt_num = (float) (a[i] * lf + 0.5);
            else flt_num = (float) (a[i] * lf - 0.5);
            if (Math.abs(flt_num) > FLT_MAX) fits_float = 0;
            thiscoord[k] = (int) flt_num;
            if (thiscoord[k] < minint[0]) minint[0] = thiscoord[k];
            if (thiscoord[k] > maxint[0]) maxint[0] = thiscoord[k];
            k++;
            i++;
            if (a[i] >= 0.0) flt_num = (float) (a[i] * lf + 0.5);
            else flt_num = (float) (a[i] * lf - 0.5);
            if (Math.abs(flt_num) > FLT_MAX) fits_float = 0;
            thiscoord[k] = (int) flt_num;
            if (thiscoord[k] < minint[1]) minint[1] = thiscoord[k];
            if (thiscoord[k] > maxint[1]) maxint[1] = thiscoord[k];
            k++;
            i++;
            if (a[i] >= 0.0) flt_num = (float) (a[i] * lf + 0.5);
            else flt_num = (float) (a[i] * lf - 0.5);
            if (Math.abs(flt_num) > FLT_MAX) fits_float = 0;
            thiscoord[k] = (int) flt_num;
            if (thiscoord[k] < minint[2]) minint[2] = thiscoord[k];
            if (thiscoord[k] > maxint[2]) maxint[2] = thiscoord[k];
            k++;
            i++;

            // This is the Manhattan distance to the previous atom; the i > 3 test skips the first
            // atom, whose prevcoord is still zero.
            int diff = Math.abs(prevcoord[0] - thiscoord[k - 3]) + Math.abs(prevcoord[1] - thiscoord[k - 2]) + Math.abs(prevcoord[2] - thiscoord[k - 1]);
            if (diff < smallnum && i > 3) {
                smallnum = diff;
            }
            prevcoord[0] = thiscoord[k - 3];
            prevcoord[1] = thiscoord[k - 2];
            prevcoord[2] = thiscoord[k - 1];

            if (i >= 3 * b_len)
                break;
        }

        // Layout of b: precision bits, three minima, three maxima, then smallidx at 7 and the byte
        // count at 8.
        b[offset++] = Float.floatToIntBits(precision);

        for (int j = 0; j < 3; j++)
            b[offset++] = minint[j];
        for (int j = 0; j < 3; j++)
            b[offset++] = maxint[j];

        // A span too wide for a float also makes the method return 0 at the end.
        if ((float) maxint[0] - minint[0] >= FLT_MAX || (float) maxint[1] - minint[1] >= FLT_MAX || (float) maxint[2] - minint[2] >= FLT_MAX) {
            fits_float = 0;
        }

        //cc. range of the integer coordinates in each direction
        bitsizeint[0] = (maxint[0] - minint[0]) + 1;
        bitsizeint[1] = (maxint[1] - minint[1]) + 1;
        bitsizeint[2] = (maxint[2] - minint[2]) + 1;

        //cc. check if one of the sizes is too big to be multiplied
        if ((bitsizeint[0] | bitsizeint[1] | bitsizeint[2]) > 0xFFFFFF) {
            // Any span above 0xFFFFFF gives each axis its own width from xtc_sizeofint, and
            // totalbits = 0 later selects separate xtc_sendbits calls.
            bitsize[0] = xtc_sizeofint(bitsizeint[0]);
            bitsize[1] = xtc_sizeofint(bitsizeint[1]);
            bitsize[2] = xtc_sizeofint(bitsizeint[2]);
            totalbits = 0;
        } else {
            bitsize[0] = bitsize[1] = bitsize[2] = 0;
            // Small spans are merged by xtc_sendints into one number of totalbits bits per atom.
            totalbits = xtc_sizeofints(3, bitsizeint);
        }

        // first magic number not smaller than the smallest neighbour distance
        for (smallidx = 9; smallidx < xtc_magic_length; smallidx++) {
            if (XtcTools.xtc_magicints[smallidx] >= smallnum) break;
        }
        b[offset++] = smallidx;

        // smallidx later moves by at most one per group and stays between minidx and maxidx, a
        // window of eight ending at or below the table length.
        maxidx = Math.min(xtc_magic_length, smallidx + 8);
        minidx = maxidx - 8;

        // Offsets are tested against half the current magic value (smallnum), half the next lower
        // one (smaller) and half the window top (larger). After adding smallnum, an offset stays
        // below the radix sizeint.
        smaller = XtcTools.xtc_magicints[Math.max(9, smallidx - 1)] / 2;
        smallnum = XtcTools.xtc_magicints[smallidx] / 2;
        sizeint[2] = sizeint[1] = sizeint[0] = XtcTools.xtc_magicints[smallidx];

        larger = XtcTools.xtc_magicints[maxidx] / 2;

        thiscoord2 = new int[30];
        prevrun = -1;
        int atom_idx = 0;
        // Each pass writes one atom absolutely, then up to eight following atoms as offsets from
        // their predecessor.
        while (atom_idx < b_len) {
            int ii = 3 * atom_idx;
            is_small = 0;
            // Decides how smallidx moves after this group: +1 when the atom lies within larger of
            // the previous one on every axis, -1 when it does not and the index can still drop,
            // otherwise 0.
            if (smallidx < maxidx && atom_idx >= 1 && Math.abs(thiscoord[ii] - prevcoord[0]) < larger && Math.abs(thiscoord[ii + 1] - prevcoord[1]) < larger && Math.abs(thiscoord[ii + 2] - prevcoord[2]) < larger) {
                is_smaller = 1;
            } else if (smallidx > minidx) {
                is_smaller = -1;
            } else {
                is_smaller = 0;
            }

            if (atom_idx + 1 < b_len) {
                // When the next atom is within smallnum on every axis, the two swap. The next atom
                // is then written absolutely, and this one opens the run.
                if (Math.abs(thiscoord[ii] - thiscoord[ii + 3]) < smallnum && Math.abs(thiscoord[ii + 1] - thiscoord[ii + 4]) < smallnum && Math.abs(thiscoord[ii + 2] - thiscoord[ii + 5]) < smallnum) {
                    // interchange with the next atom
                    int tmp = thiscoord[ii];
                    thiscoord[ii] = thiscoord[ii + 3];
                    thiscoord[ii + 3] = tmp;
                    tmp = thiscoord[ii + 1];
                    thiscoord[ii + 1] = thiscoord[ii + 4];
                    thiscoord[ii + 4] = tmp;
                    tmp = thiscoord[ii + 2];
                    thiscoord[ii + 2] = thiscoord[ii + 5];
                    thiscoord[ii + 5] = tmp;
                    is_small = 1;
                }
            }

            thiscoord2[0] = thiscoord[ii] - minint[0];    //coordinates reduced by the minimum
            thiscoord2[1] = thiscoord[ii + 1] - minint[1];
            thiscoord2[2] = thiscoord[ii + 2] - minint[2];
            if (totalbits == 0) {
                xtc_sendbits(pack, bitsize[0], thiscoord2[0]);
                xtc_sendbits(pack, bitsize[1], thiscoord2[1]);
                xtc_sendbits(pack, bitsize[2], thiscoord2[2]);
            } else {
                xtc_sendints(pack, 3, totalbits, bitsizeint, thiscoord2, 0);
            }

            prevcoord[0] = thiscoord[ii];
            prevcoord[1] = thiscoord[ii + 1];
            prevcoord[2] = thiscoord[ii + 2];
            int run = ii + 3;

            atom_idx++;
            k = 0;
            // A request to shrink stays only when a run follows.
            if (is_small == 0 && is_smaller == -1)
                is_smaller = 0;

            // Run values are shifted by smallnum so they are never negative: with smallnum 5, x
            // 103 after x 100 is stored as 8.
            while (is_small != 0 && k < 24) {
                int x = thiscoord[run];
                int y = thiscoord[run + 1];
                int z = thiscoord[run + 2];
                // Any run step whose squared distance reaches smaller squared cancels the shrink.
                if (is_smaller == -1 && ((x - prevcoord[0]) * (x - prevcoord[0])) + ((y - prevcoord[1]) * (y - prevcoord[1])) + ((z - prevcoord[2]) * (z - prevcoord[2])) >= smaller * smaller) {
                    is_smaller = 0;
                }
                thiscoord2[k++] = thiscoord[run] - prevcoord[0] + smallnum;
                thiscoord2[k++] = thiscoord[run + 1] - prevcoord[1] + smallnum;
                thiscoord2[k++] = thiscoord[run + 2] - prevcoord[2] + smallnum;

                prevcoord[0] = thiscoord[run];
                prevcoord[1] = thiscoord[run + 1];
                prevcoord[2] = thiscoord[run + 2];
                atom_idx++;
                run += 3;
                is_small = 0;

                if (atom_idx < b_len) {
                    if (Math.abs(thiscoord[run] - prevcoord[0]) < smallnum && Math.abs(thiscoord[run + 1] - prevcoord[1]) < smallnum && Math.abs(thiscoord[run + 2] - prevcoord[2]) < smallnum) {
                        is_small = 1;
                    }
                }
            }

            // A run length equal to the previous one, with no index change, costs one 0 bit.
            // Otherwise a 1 bit and the 5-bit code k + is_smaller + 1 follow, for example k = 6
            // with -1 gives 6, and the largest code, 26, fits.
            if (k == prevrun && is_smaller == 0) {
                //if the size of previous atom group match the current, use it to store a one bit flag.
                xtc_sendbits(pack, 1, 0);
            } else {
                prevrun = k;            //store the size of the current atom group
                xtc_sendbits(pack, 1, 1);    //and make a different one bit flag.
                xtc_sendbits(pack, 5, k + is_smaller + 1);
            }

            // store the coordinates of the current atom group
            for (int x = 0; x < k; x += 3) {
                // Each run atom's three offsets merge into one number of smallidx bits with radix
                // sizeint.
                xtc_sendints(pack, 3, smallidx, sizeint, thiscoord2, x);
            }

            if (is_smaller != 0) {
                // Moves the index by one and rotates smaller and smallnum, so the next group is
                // measured against the new index.
                smallidx += is_smaller;
                if (is_smaller < 0) {
                    smallnum = smaller;
                    smaller = XtcTools.xtc_magicints[smallidx - 1] / 2;
                } else {
                    smaller = smallnum;
                    smallnum = XtcTools.xtc_magicints[smallidx] / 2;
                }
                sizeint[2] = sizeint[1] = sizeint[0] = XtcTools.xtc_magicints[smallidx];
            }
        }

        // A partly filled last byte is counted, and the total becomes the final header value.
        if (pack[1] != 0) pack[0]++;
        b[offset++] = (int) pack[0];

        int max_double;

        // For a frame that cannot be encoded, 0 is returned, so no ints follow its header.
        if (fits_float == 0)
            return 0;
        max_double = ((int) pack[0]) + 3;

        // pad to integer boundary
        for (k = 0; k < 4; k++)
            pack[max_double + k] = 0;

        // Rounds up to whole 4-byte words: 10 bytes give max_double 13 + 2 = 15, and k = 3, 7, 11
        // yield three big-endian ints, the last ending in two zero padding bytes.
        if (pack[0] % 4 != 0) max_double += (4 - pack[0] % 4);

        int count = -1;
        for (k = 3; k < max_double; k += 4) {
            count++;
            flag = ((pack[k] << 24) + (pack[k + 1] << 16) + (pack[k + 2] << 8) + pack[k + 3]);
            // Moves the value into the signed range so the int cast keeps the same 32 bits.
            if (flag > Integer.MAX_VALUE)
                flag -= 4294967296L;
            b[offset++] = (int) flag;
        }

        // offset counts every int written: nine header values plus the packed words.
        return offset;
    }

    /**
     * Sets the size of the simulation box.
     *
     * @param simbox the size of the simulation box.
     */
    public void XtcSetSimulationBox(float simbox[]) {
        // Copies nine values, and a shorter array makes arraycopy throw.
        System.arraycopy(simbox, 0, this.simbox, 0, this.simbox.length);
        xtccomplete |= XTC_BOX_SET;
    }

    /**
     * Sets the number of the actual simulation step.
     *
     * @param step the number of the actual simulation step.
     */
    public void XtcSetStepNo(int step) {
        simstep = step;
        xtccomplete |= XTC_STEP_SET;
    }

    /**
     * Sets the length of the actual simulation step.
     *
     * @param time the time length of the actual simulation step.
     */
    public void XtcSetStepTime(float time) {
        // Stored as the float's bit pattern so writeInt can emit it directly.
        simtime = Float.floatToIntBits(time);
        xtccomplete |= XTC_TIME_SET;
    }

    /**
     * Sets the requiered precision of the export.
     * (Used only for x, y, z coords (x[i]*prec) during rounding).
     *
     * @param prec the precision of the coordinates.
     */
    public void XtcSetPrecision(float prec) {
        xtcprecision = prec;
        xtccomplete |= XTC_PRECISION_SET;
    }

    /**
     * Sets the coordinates of the structure to export
     *
     * @param mol the molecule to export coordinates from.
     */
    public void XtcSetCoords(Molecule mol) {
        double[] coords = new double[mol.getAtomCount() * 3];
        simatomcount = mol.getAtomCount();

        for (int i = 0; i < simatomcount; i++) {
            MolAtom atom = mol.getAtom(i);
            coords[3 * i] = atom.getX();
            coords[3 * i + 1] = atom.getY();
            coords[3 * i + 2] = atom.getZ();
        }

        simxtcints = new int[mol.getAtomCount() * 3 + 23];
        // The atom count is passed, so b_len counts atoms, not values; the precision set at this
        // moment is used.
        simxtcintscount = xtc_convertcoords(coords, simxtcints, mol.getAtomCount(), xtcprecision);
        xtccomplete |= XTC_NATOMS_SET | XTC_COORDS_SET;
    }

    /**
     * Writes the stuctures coordinates to the specified output stream.
     *
     * @param os  the output stream to write the coordinates to.
     * @param mol the molecula which coordinates should be written
     * @throws IOException if writing to the stream fails
     */
    public void XtcWriteMol(OutputStream os, Molecule mol) throws IOException {
        // Ints are written big-endian; nothing is flushed or closed here.
        DataOutputStream dos = new DataOutputStream(os);

        // Coordinates are re-read from mol on every write, replacing any earlier XtcSetCoords
        // result.
        XtcSetCoords(mol);

        // Header order: the value 1995, atom count, step, time bits, nine box values and the atom
        // count again, then the compressed ints.
        dos.writeInt(1995);
        dos.writeInt(simatomcount);
        dos.writeInt(simstep);
        dos.writeInt(simtime);
        for (int i = 0; i < 9; i++)
            dos.writeInt(Float.floatToIntBits(simbox[i]));
        dos.writeInt(simatomcount);
        for (int i = 0; i < simxtcintscount; i++)
            dos.writeInt(simxtcints[i]);
    }

    /**
     * not implemented.
     */
    public void XtcWrite(int[] buflist) {
        // Fourteen header ints in XtcWriteMol's order; simxtcints must already be filled by
        // XtcSetCoords.
        int[] ints = new int[14 + simxtcintscount];
        ints[0] = 1995;
        ints[1] = simatomcount;
        ints[2] = simstep;
        ints[3] = simtime;
        for (int i = 0; i < 9; i++)
            ints[4 + i] = Float.floatToIntBits(simbox[i]);
        ints[13] = simatomcount;
        System.arraycopy(simxtcints, 0, ints, 14, simxtcintscount);
    }
}
