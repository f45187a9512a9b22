package beldetia.clustering.util;

import java.util.ConcurrentModificationException;

/**
 * This class provides a RAIterator
 * access to any RandomAccess object.
 * It is a link between List-like data structures and the RandomAccess
 * interface.
 * The iteration order
 * is from the 0th element to the end of the RandomAccess object.
 */
public class SimpleRAIterator<E> implements RAIterator<E> {
  int ccexp;
  int nextToReturn;
  RandomAccess<E> base;
  public SimpleRAIterator(RandomAccess<E> base) {
    ccexp = base.getCC();
    this.base = base;
    nextToReturn = 0;
  }
  
  void checkCC() {
    if (ccexp != base.getCC())
      throw new ConcurrentModificationException();
  }
  
  @Override
  public void reset() {
    checkCC();
    nextToReturn = 0;
  }
  
  @Override
  public boolean hasNext() {
    checkCC();
    return nextToReturn < base.size();
  }
  
  @Override
  public E next() {
    // Returns null at the end instead of throwing.
    if (hasNext()) return base.get(nextToReturn++); else return null;
  }
  
  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public int size() {
    checkCC();
    return base.size();
  }
  
    @Override
  public E get(int i) {
    // get and indexOf do not check the counter, unlike the iteration methods.
    return base.get(i);
  }
  
  @Override
  public int getCC() {
    return base.getCC();
  }
  
  @Override
  public int indexOf(E e) {
    return base.indexOf(e);
  }
  
  /**
   * Matches by reference, and an absent element throws instead of returning -1.
   */
  public static <E> int naiveIndexOf(RandomAccess<E> base, E e) {
    for (int i = 0; i < base.size(); i++)
      if (base.get(i) == e)
        return i;
    throw new IndexOutOfBoundsException();
  }
  
  @Override
  public boolean isGetSupported() {
    return true;
  }
}
