/*
 * Stores an unordered int collection in one lazily allocated array. Slot 0 holds the element
 * count, slot 1 holds a modification counter, and the remaining slots hold the elements in
 * insertion order. add, addInterval, removeElementAt and removeAll bump the counter, and the
 * iterator compares it with the value captured at its creation to detect outside changes.
 * contains, indexOf and max are linear scans, and add does not reject duplicates.
 */
package beldetia.clustering.util;

import beldetia.marvin.modelling.util.U;

import java.util.ConcurrentModificationException;

public class SimpleIntegerSet implements IntegerSet {
   /**
    * Stays null until the first add, addInterval or ensureCapacity; in that state size returns 0
    * and getCC returns -1.
    */
   public int[] storage = null;
   private static final int IDX_SIZE = 0;
   private static final int IDX_MODCC = 1;
   private static final int IDX_FIRSTITEM = 2;

   public SimpleIntegerSet() {
   }

   public SimpleIntegerSet(int initialSize, int initialRange) {
      this();
      ensureCapacity(initialSize, initialRange);
   }
   
   @Override
   public int size() {
      if (storage==null)
         return 0;
      return storage[IDX_SIZE];
   }

  private int getCC() {
    if (storage==null)
      return -1;
    return storage[IDX_MODCC];
  }

  private int incCC() {
    if (storage == null) throw new NullPointerException();
    return ++storage[IDX_MODCC];
  }

   @Override
   public void add(int value) {
      ensureCapacity(1, value);
      // Writes to the first free slot after the two header slots, then increments the stored size.
      storage[IDX_FIRSTITEM + storage[IDX_SIZE]++] = value;
      incCC();
   }


   @Override
   public int get(int index) {
      if (index < 0 || index >= size()) throw new IndexOutOfBoundsException(""+index);
      return storage[index + IDX_FIRSTITEM];
   }

    @Override
   public boolean contains(int value) {
      return indexOf(value) >= 0;
   }

   @Override
   public void removeElementAt(int index) {
      if (index < 0 || index >= size()) throw new IndexOutOfBoundsException();
      // Shifts the elements after index one slot left; removing index 1 of [4,7,9] leaves [4,9].
      System.arraycopy(storage, index + IDX_FIRSTITEM + 1, storage, index + IDX_FIRSTITEM, size() - index - 1);
      storage[IDX_SIZE]--;
      incCC();
   }

   @Override
   public boolean remove(int value)
       {
	   int idx = indexOf(value);
	   if (idx < 0) return false;
	   removeElementAt(idx);
	   return true;
       }

   @Override
   public int removeFirst() {
      // On an empty set, get throws IndexOutOfBoundsException before anything is removed.
      int ret = get(0);
      removeElementAt(0);
      return ret;
   }

   @Override
   public int removeLast() {
      int ret = get(size()-1);
      removeElementAt(size()-1);
      return ret;
   }
   
	@Override
	public IntegerIterator iterator() {
   return new IntegerIterator() {
     @Override
     public Integer next() {
       checkCC();
       return nextInteger();
      }
     int lastRetIndex = -1;
     int nextToRet = 0;
     // The counter is captured when the iterator is created, so an add or removal made through the
     // set afterwards makes next, hasNext and remove throw ConcurrentModificationException.
     int cc = getCC();

     private void checkCC() {
       if (getCC() != cc) throw new ConcurrentModificationException();
     }

    public int nextInteger() {
        checkCC();
        if (nextToRet >= size()) throw new IndexOutOfBoundsException();
        lastRetIndex = nextToRet;
        return get(nextToRet++);
    }

    @Override
    public boolean hasNext() {
        checkCC();
        return nextToRet < size();
    }

    @Override
    public void remove() {
        checkCC();
        if (lastRetIndex == -1) throw new IndexOutOfBoundsException();
        removeElementAt(lastRetIndex);
        nextToRet--;
        lastRetIndex = -1;
    }
	};
	}
   
   @Override
   public int indexOf(int value) {
      for (int i = 0; i < size(); i++) {
         // Returns the first matching position, so with duplicates the later copies are never
         // reported.
         if (storage[i+IDX_FIRSTITEM] == value) return i;
      }
      return -1;
   }

   @Override
   public int[] toIntArray() {
      int[] ret = new int[size()];
      for (int i = 0; i < ret.length; i++)
         ret[i] = get(i);
      return ret;
   }


   public String dump() {
      if (storage == null)
         return "Storage: null";
      return "Storage: " + U.sel(storage);
   }
   
   @Override
   public void addInterval(int lowest, int higherEq) {
      if (lowest > higherEq)
         throw new IndexOutOfBoundsException();

      // Appends lowest..higherEq in ascending order after the existing elements; addInterval(3,5)
      // on [1] gives [1,3,4,5], and an existing element inside the range makes it throw
      // UnsupportedOperationException.
      ensureCapacity(higherEq-lowest+1, higherEq);
      incCC();
      for (int i = 0; i < size(); i++) {
         int xi = get(i);
         if (xi >= lowest && xi <= higherEq)
            throw new UnsupportedOperationException();
      }
      for (int i = lowest; i <= higherEq; i++)
         storage[IDX_FIRSTITEM + storage[IDX_SIZE]++] = i;
   }
   
   @Override
   public void ensureCapacity(int itemCount, int itemRange) {
      // itemRange plays no part in sizing. The first allocation holds max(5, itemCount) elements
      // plus the two header slots.
      if (storage == null) {
         storage = new int[Math.max(5, itemCount) + 2];
      }
      // Grows when the free room is not larger than itemCount; with length 7 holding 4 elements,
      // adding one gives newLengthC1 = 4+2+10 = 16 and newLengthC2 = (int)(7*1.1) = 7, so the
      // array becomes 16 long.
      if (storage.length-IDX_FIRSTITEM <= storage[IDX_SIZE]+itemCount) {
         int newItemCount = Math.max(10, itemCount);
         int newLengthC1 = storage[IDX_SIZE] + IDX_FIRSTITEM + newItemCount;
         int newLengthC2 = (int) (storage.length * 1.1);
         int newLength = Math.max(newLengthC1, newLengthC2);
         int[] news = new int[newLength];
         System.arraycopy(storage, 0, news, 0, storage.length);
         storage = news;
      }
   }
   
   @Override
   public int max() {
      // An empty set reports 0, which cannot be told apart from a stored 0.
      if (size()==0) return 0;
      int ret = get(0);
      for (int i=1;i< size();i++) {
         if (get(i)>ret)
            ret = get(i);
      }
      return ret;
   }

   @Override
	public void removeAll() {
		if (storage == null) return;
      incCC();
		// Only the count is reset; the array and its capacity are kept for reuse.
		storage[IDX_SIZE] = 0;
	}

}
