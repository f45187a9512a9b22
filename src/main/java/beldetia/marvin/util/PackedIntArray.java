package beldetia.marvin.util;

import java.util.BitSet;
import java.util.Map;
import java.util.TreeMap;

/**
 * An array of integers that are packed to use the bare minimum of space.
 * Useful when many integers are predeclared but only a few are used, whose range
 * is far lower than that of the full int range, and some information can be
 * inferred not accessing an integer value.
 */

public class PackedIntArray {

	/*
	 * Data.
	 */
	
	/**
	 * Number of bits required to store each integer.
	 * The number of bits used in the {@link #bitlist} is equal to
	 * size * nbits.
	 */
	
	private int nbits;

	/**
	 * Relates actual values to the packed value codes to be stored.
	 */
	
	private Map<Integer, Integer> packMap;

	/**
	 * Relates packed value codes to actual ones.
	 */
	
	private Map<Integer, Integer> unpackMap;
	
	/**
	 * Bitset to hold the packed values. The number of bits required to
	 * represent each packed value is {@link #nbits}.
	 */
	
	private BitSet bitlist;
	
	/**
	 * Number of integer elements of the packed array.
	 */
	
	private int size;
	
	/*
	 * Methods:
	 */
	
	public PackedIntArray() {
		// Code 0 is always reserved for value 0, so indices never set, or beyond size, read as 0
		// without any stored bits.
		Integer zero = new Integer(0);
		packMap = new TreeMap<Integer,Integer>();
		packMap.put(zero, zero);
		unpackMap = new TreeMap<Integer,Integer>();
		unpackMap.put(zero, zero);
		nbits = 0;
		bitlist = null;
	}
	
	/**
	 * Reads the nbits-bit code of element i, least significant bit first, and maps it back to its
	 * value.
	 */
	public int get(int i) {
		// Indices at or past size were never written and count as 0. This also covers the empty
		// array, where bitlist is still null.
		if (i >= size) {
			return 0;
		}
		int code = 0;
		final int offs = i * nbits;
		for (int k = 0; k < nbits; ++k) {
			if (bitlist.get(offs + k)) {
				code |= 1 << k;
			}
		}
		return unpackMap.get(new Integer(code)).intValue();
	}
	
	public boolean set(int i, int value) {
		Integer key = new Integer(value);
		Integer codeInteger = packMap.get(key);
		int code = codeInteger != null ? codeInteger.intValue() : -1;
		// Storing 0 only clears bits. It never grows size, since unwritten elements already read
		// as 0.
		if (code == 0) {//Known zero, only clear the stored bits
			boolean changed = false;
			if (i < size) {
				int offs = i * nbits;
				for (int k = 0; k < nbits; ++k) {
					if (bitlist.get(offs + k)) {
						bitlist.set(offs + k, false);
						changed = true;
					}
				}
			}
			return changed;
		}
		if (code < 0) {
			//New value
			packMap.put(key, code = packMap.size());
			unpackMap.put(new Integer(code), key);
			// The first nonzero value starts a 1-bit layout. Every element below i reads as code
			// 0.
			if (nbits == 0) {
				//New values with 1 bit, from scratch
				nbits = 1;
				bitlist = new BitSet(size = i + 1);
			} else {
				// The width grows by one bit when the code no longer fits. For example, with nbits
				// 1, the third distinct value gets code 2, and 2 >= 1<<1, so nbits becomes 2.
				if (code >= 1 << nbits) {
					//Value exceeds state, insert room
					for (int j = size - 1; j >= 0; --j) {
						int ofs1 = j * nbits;
						int ofs2 = j * (nbits + 1);
						bitlist.set(ofs2 + nbits, false);
						for (int k = nbits - 1; k >= 0; --k) {
							boolean b = bitlist.get(ofs1 + k);
							bitlist.set(ofs2 + k, b);
						}
					}
					++nbits;
				}
			}
		}
		if (i >= size) {
			size = i + 1;
		}
		int offs = i * nbits;
		boolean changed = false;
		for (int k = 0; k < nbits; ++k) {
			boolean b1 = bitlist.get(offs + k);
			boolean b2 = (code & (1 << k)) != 0;
			if (b1 != b2) {
				bitlist.set(offs + k, b2);
				changed = true;
			}
		}
		return changed;
	}
}
