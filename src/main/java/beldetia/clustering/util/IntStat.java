/*
 * Counts how often each int occurs, keeping the distinct values in ascending order in one vector
 * and their summed frequencies at the same index in a parallel vector. addValue keeps that order
 * by linear insertion, which lets getFreq stop early. The index getters, getUsedFreqs and toString
 * all walk the pair in ascending value order.
 */
package beldetia.clustering.util;

import beldetia.util.IntVector;

import java.util.BitSet;

public class IntStat {
   IntVector vals = new IntVector();
   IntVector freq = new IntVector();

   public void addValue(int v) {
      addValue(v, 1);
   }
   public void addValue(int v, int f) {
      // A zero count is ignored, so no entry is created by it.
      if (f == 0)
         return;
      int pos = -1;
      boolean match = false;
      // The scan stops at the equal value or at the first larger one; with vals [2,5],
      // addValue(3,4) stops at index 1, giving vals [2,3,5] with 4 inserted at freq index 1.
      for (int i = 0; i < vals.size(); i++) {
         int vi = vals.get(i);
         if (vi == v) {
            match = true;
            pos = i;
            break;
         } else if (vi > v) {
            match = false;
            pos = i;
            break;
         }
      }

      if (match) {
          freq.set(pos, freq.get(pos) + f);
      } else
         if (pos < 0) {
             vals.add(v);
             freq.add(f);
         } else {
             vals.insertElementAt(v, pos);
             freq.insertElementAt(f, pos);
         }
   }
   public int getFreq(int v) {
      for (int i=0; i < vals.size(); i++) {
         if (vals.get(i)==v)
            return freq.get(i);
         else if (vals.get(i) > v) {
            // Because vals is sorted, meeting a larger value proves v is absent.
            return 0;
         }
      }
      return 0;
   }
   public BitSet getUsedFreqs() {
      BitSet ret = new BitSet();
      setUsedFreqs(ret);
      return ret;
   }
   /**
    * Set the b bitset's bits on that i for which getFreq(i) != 0.
    */
   public void setUsedFreqs(BitSet b) {
      for (int i = vals.size()-1; i >= 0 ; i--) {
         // Entries whose frequency summed to zero, for example after a negative f, are left out of
         // the bitset.
         if (freq.get(i) != 0)
            b.set(vals.get(i));
      }
   }
   public int getFreqCount() {
      return freq.size();
   }
   public int getFreqByIndex(int i) {
      return freq.get(i);
   }
   public int getValsByIndex(int i) {
      return vals.get(i);
   }
   /**
    * Return the summarized frequency.
    */
   public int getFreq() {
      int fsum=0;
      for(int i=0;i<freq.size();i++) {
         fsum+=freq.get(i);
      }
      return fsum;
   }
   /**
    * Return a string of the form
    * "v1:f1x v2:f2x v3:f3x...".
    */
   public String toString() {
      if (vals.isEmpty())
         return "EMPTY";
      StringBuffer b = new StringBuffer();
      for (int i = 0; i < vals.size(); i++) {
         if (i != 0)
            b.append(' ');
         b.append(vals.get(i));
         b.append(':');
         b.append(freq.get(i));
         // With vals [2,5] and freq [1,3] the result is "2:1x 5:3x".
         b.append('x');
      }
      return b.toString();
   }

}
