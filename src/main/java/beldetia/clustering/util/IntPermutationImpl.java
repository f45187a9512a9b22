/*
 * Keeps a partial one-to-one mapping between non-negative ints in two parallel arrays, one indexed
 * by the source value and one by the target value, where -1 marks an unmapped slot. add writes
 * both arrays together and grows them on demand. canAdd lets a caller test a pair before add would
 * reject a conflict with an exception, and the getters read the mapping in either direction. A
 * lazily built shared object stands for the identity mapping, and checkIdentityMapping picks
 * between that object and a new instance filled from the two arrays.
 */
package beldetia.clustering.util;

import beldetia.marvin.modelling.util.U;

public class IntPermutationImpl implements IntPermutation {
   /**
    * from2to[f] holds the target of f and to2from[t] holds the source of t; both arrays are always
    * reallocated together, so they keep the same length.
    */
   private int[] from2to = null;
   private int[] to2from = null;

   public IntPermutationImpl(int maxKeyValue) {
      // Each array gets maxKeyValue+1 slots so keys 0..maxKeyValue fit; the default constructor
      // thus starts with room for keys 0 to 10.
      from2to = new int[maxKeyValue+1];
      to2from = new int[maxKeyValue+1];
      U.fill(from2to, -1);
      U.fill(to2from, -1);
   }
   public IntPermutationImpl(int [] fromValues, int [] toValues) {
      this(Math.max(U.max(fromValues), U.max(toValues)));
      // The length check only runs after the arrays were sized, and a mismatch in pair count
      // throws UnsupportedOperationException.
      if (fromValues.length != toValues.length)
         throw new UnsupportedOperationException();
      for (int i = 0; i < fromValues.length; i++)
         add(fromValues[i], toValues[i]);
   }

   public IntPermutationImpl() {
      this(10);
   }

   private int[] realloc(int[] a, int newLength) {
      int[] ret = new int[newLength];
      System.arraycopy(a, 0, ret, 0, a.length);
      // New tail slots get -1 so they read as unmapped; growing from length 11 to 16 sets indices
      // 11 through 15 to -1.
      for (int i = a.length; i < ret.length; i++) {
         ret[i] = -1;
      }
      return ret;
   }
   private void ensureKeyValue(int maxKeyValue) {
      // Growth is to exactly maxKeyValue+1 with no spare room, so each larger key reallocates both
      // arrays.
      if (from2to.length <= maxKeyValue) {
         from2to = realloc(from2to, maxKeyValue + 1);
         to2from = realloc(to2from, maxKeyValue + 1);
      }
   }
   /** Check if an addition of a from,to value pair is allowed.
     * A value pair is allowed if either the pair was already defined
     * or if both values can be inserted. */
   public boolean canAdd(int from, int to) {
      // After add(2,5), canAdd(2,5) is true, while canAdd(2,6) is false because 2 already maps to
      // 5.
      if (getFrom(to) != -1 && getFrom(to) != from)
         return false;
      if (getTo(from) != -1 && getTo(from) != to)
         return false;
      return true;
   }

   public void add(int from, int to) {
      ensureKeyValue(Math.max(to, from));
      // Throws if either slot is already set, even when the identical pair was added before.
      if (to2from[to] != -1 || from2to[from] != -1) {
         throw new IndexOutOfBoundsException();
      }
      to2from[to] = from;
      from2to[from] = to;
   }


   public int getTo(int from) {
      // Keys past the current array length read as unmapped instead of throwing.
      if (from >= from2to.length)
         return -1;
      return from2to[from];
   }

   public int getFrom(int to) {
      if (to >= to2from.length)
         return -1;
      return to2from[to];
   }

   public void add(int[] from, int[] to) {
      if (from.length != to.length)
         throw new IndexOutOfBoundsException();
      ensureKeyValue(Math.max(U.max(from), U.max(to)));
      for (int i = 0; i < from.length; i++)
         add(from[i], to[i]);
   }

   /**
    * Check if a parallel array of from to pairs can be added to already
    * registered mappings. If the same mapping, or previously not specified
    * mappings are checked, TRUE is returned.
    */
   public boolean canAdd(int[] from, int[] to) {
      if (from.length != to.length)
         throw new IndexOutOfBoundsException();
      for (int i = 0; i < from.length; i++)
         if (!canAdd(from[i], to[i]))
            return false;
      if (U.hasCommon(from) || U.hasCommon(to))
         return false;
      return true;
   }

   private static IntPermutation identityMapping = null;

   /**
    * Get a mapping which maps i to i universally. ;-)
    */
   public static IntPermutation getUniversalIdentityMapping() {
      // Built on the first call and kept in the static field, so later calls return the same
      // object.
      if (identityMapping == null) {
         identityMapping = new IntPermutation() {

            @Override
            public void add(int from, int to) {
               // The identity mapping holds no state: adding i to i is accepted and ignored, and
               // any other pair throws.
               if (from != to)
                  throw new UnsupportedOperationException();
            }

            @Override
            public int getTo(int from) {
               return from;
            }

            @Override
            public int getFrom(int to) {
               return to;
            }

            @Override
            public boolean canAdd(int from, int to) {
               if (from != to)
                  return false;
               else
                  return true;
            }

            @Override
            public void add(int[] from, int[] to) {
               if (!U.equals(from, to))
                  throw new UnsupportedOperationException();
            }

            @Override
            public boolean canAdd(int[] from, int[] to) {
               if (from.length != to.length)
                  throw new UnsupportedOperationException();
               return U.equals(from, to);
            }

         };
      }
      return identityMapping;
   }

   public static IntPermutation checkIdentityMapping(int[] from, int[] to) {
      if (U.equals(from, to))
         return getUniversalIdentityMapping();
      else
         return new IntPermutationImpl(from, to);
   }

}
