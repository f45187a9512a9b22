/*
 * Parses a comma-separated range specification into an int membership test. The constructor splits
 * the string into terms. It records open lower and upper limits in flag and limit pairs, and
 * expands plain values and closed intervals into a SimpleIntegerSet. contains then checks the all
 * flag, the two open limits and the explicit values in turn, and toString writes the stored state
 * back in the same syntax. Every other IntegerSet operation throws UnsupportedOperationException.
 */
package beldetia.clustering.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RangeIntegerSet implements IntegerSet {
   /**
    * all is set by "all"; lo and ll describe a "-n" term meaning values <= n, and ho and hl
    * describe an "n-" term meaning values >= n.
    */
   boolean all = false;
   boolean lo = false;
   int ll=0;
   boolean ho = false;
   int hl = 0;
   IntegerSet singleValues = null;

   public RangeIntegerSet(String range) {
      Log log = LogFactory.getLog(RangeIntegerSet.class);
      if (log.isTraceEnabled()) log.trace("Construct RangeIntegerSet("+range+")");
      // "none" leaves every flag false and singleValues null, so contains returns false for any
      // value and toString returns an empty string.
      if (range.equalsIgnoreCase("none")) {
         if (log.isTraceEnabled()) log.trace("NONE selected");
         return;
      }
      else if (range.equalsIgnoreCase("all")) {
         if (log.isTraceEnabled()) log.trace("ALL selected");
         all = true;
         return;
      }
      // Terms are not trimmed, so "1, 2" fails in Integer.parseInt with a NumberFormatException,
      // as does any malformed number.
      String[] specifiers = range.split(",");
      if (log.isTraceEnabled()) {
         log.trace("Specifiers recognized:"); for (int i=0;i<specifiers.length;i++) log.trace(specifiers[i]);
      }
      for (int i = 0; i < specifiers.length; i++) {
         String s = specifiers[i];
         if (s.indexOf('-')<0) {
            // Plain values are added without a duplicate check, so "3,3" stores 3 twice.
            int v = Integer.parseInt(s);
            if (singleValues == null) singleValues = new SimpleIntegerSet();
            singleValues.add(v);
            if (log.isTraceEnabled())
               log.trace("Single value added: "+v);
         } else {
            // String.split drops trailing empty strings, so "5-" gives ["5"], "-5" gives ["", "5"]
            // and "2-4" gives ["2", "4"].
            String[] ss = s.split("-");
            if (ss.length==1) {
               if (!s.endsWith("-"))
                  throw new UnsupportedOperationException();
               int n = Integer.parseInt(ss[0]);
               // Of several "n-" terms the smallest n is kept because it covers the others:
               // "8-,5-" ends with hl 5.
               if (!ho || n < hl) {
                  ho = true;
                  hl = n;
                  if (log.isTraceEnabled()) log.trace("Higher open new limit: "+hl);
               }
            } else if (ss.length == 2) {
               if (s.startsWith("-")) {
                  int n = Integer.parseInt(ss[1]);
                  // Of several "-n" terms the largest n is kept: "-3,-7" ends with ll 7.
                  if (!lo || n > ll) {
                     lo = true;
                     ll = n;
                     if (log.isTraceEnabled()) log.trace("Lower open new limit: "+ll);
                  }
               } else {
                  int n1 = Integer.parseInt(ss[0]);
                  int n2 = Integer.parseInt(ss[1]);
                  if (singleValues == null) singleValues = new SimpleIntegerSet();
                  // The closed interval is expanded value by value, skipping values already
                  // present; "2-4" adds 2, 3 and 4, and n1 greater than n2 adds nothing.
                  for (int ii=n1;ii<=n2;ii++)
                     if (!singleValues.contains(ii))
                        singleValues.add(ii);
                  if (log.isTraceEnabled())
                     log.trace("Interval added: "+n1+"-"+n2);
               }
            } else {
               // Three or more parts, as in "-3-5", throw here, and so does a lone "-", which
               // splits into zero parts.
               throw new UnsupportedOperationException();
            }
         }
      }
   }
   @Override
   public boolean contains(int value) {
      if (all)
         return true;
      if (lo && value <= ll)
         return true;
      if (ho && value >= hl)
         return true;
      // Checked last; the lookup in the explicit values is a linear scan.
      if (singleValues != null && singleValues.contains(value))
         return true;
      return false;
   }
   @Override
   public String toString() {
      if (all)
         return "all";
      StringBuffer ret = new StringBuffer();
      // Output order is the open lower limit, then explicit values in insertion order, then the
      // open upper limit, so "7-,1,3-4" prints as "1,3,4,7-".
      if (lo)
         ret.append("-"+ll);
      if (singleValues != null) {
         for (int i = 0; i < singleValues.size(); i++) {
            if (ret.length() > 0)
               ret.append(',');
            int v = singleValues.get(i);
            ret.append(v);
         }
      }
      if (ho) {
         if (ret.length() > 0)
            ret.append(',');
         ret.append(hl+"-");
      }
      return ret.toString();
   }

   @Override
   public int size() {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   @Override
   public void add(int value) {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   @Override
   public int get(int index) {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   @Override
   public boolean remove(int value) {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   @Override
   public int removeFirst() {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   @Override
   public int removeLast() {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   @Override
   public int indexOf(int value) {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   @Override
   public void removeAll() {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   @Override
   public void removeElementAt(int index) {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   @Override
   public IntegerIterator iterator() {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   @Override
   public int[] toIntArray() {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   @Override
   public int max() {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   @Override
   public void addInterval(int lowest, int higherEq) {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   @Override
   public void ensureCapacity(int itemCount, int itemRange) {
      throw new UnsupportedOperationException("Not supported yet.");
   }

}
