/*
 * Wraps a forward-only IterateAccess source and runs in one of two modes, told apart by i. While i
 * is -1 it streams: hasNext fetches one element ahead into nextE, and a null from fetchNext marks
 * the end. The first call to size, get or indexOf reads the whole source into cache and switches
 * to indexed mode, resuming after the elements already streamed. Most operations check the
 * source's modification counter against the value taken in the constructor.
 */
package beldetia.clustering.util;

import beldetia.marvin.modules.Optimization;

import java.util.ConcurrentModificationException;
import java.util.Vector;

/**
 * RAIterator and RandomAccess implementation fot IterateAccess.
 * If necessary (in case of first RA access) the result set is created
 * in O(n) time. In practice, this instantiation of a finite RA structure
 * just adapts Vector<E>.
 *
 * The base IterateAccess object must provide reset() and fetchNext()
 * methods.
 */
public class SimpleRAIterateAccess<E> implements RAIterator<E> {
  IterateAccess<E> base;
  int ccexp;
  Vector<E> cache = null;
  E nextE = null;
  boolean lastReached = false;
  int i = -1;
  int rc = 0;

  public SimpleRAIterateAccess(IterateAccess<E> base, final Comparator<E> comp) {
    this.base = base;
    ccexp = base.getCC();
    // Sorting needs the full list, so size() is called here to build the cache, which is then
    // sorted in place through the index callbacks.
    if (comp!=null && this.size()>0) {
    	final Vector<E> cf = cache;
	    Optimization.quickSort(0, cf.size()-1, new Optimization.Sortable() {
	    	public boolean isGreater(int i, int j) { return comp.isGreater(cf.get(i), cf.get(j)); }
	    	public void swap(int i, int j) { E tmp = cf.get(i); cf.setElementAt(cf.get(j), i); cf.setElementAt(tmp, j); }
	    });
    }
  }

  public SimpleRAIterateAccess(IterateAccess<E> base) {
    this(base, null);
  }

  void checkCC() {
    if (base.getCC() != ccexp) {
      throw new ConcurrentModificationException();
    }
  }

  @Override
  public void reset() {
    checkCC();
    if (i != -1) {
      // In indexed mode reset only rewinds the index and leaves the source alone.
      i = 0;
    } else {
      base.reset();
      nextE = null;
      lastReached = false;
    }
  }

  @Override
  public boolean hasNext() {
    checkCC();
    if (i != -1) {
      return i < cache.size();
    } else {
      if (lastReached) return false;
      // The lookahead holds one fetched element, so repeated hasNext calls consume at most one;
      // null elements cannot be carried, since null means the end.
      if (nextE == null) nextE = base.fetchNext();
      if (nextE == null) {
        lastReached = true;
      }
      return nextE != null;
    }
  }

  @Override
  public E next() {
    checkCC();
    if (!hasNext()) throw new IndexOutOfBoundsException();
    if (i != -1) {
      return cache.get(i++);
    } else {
      if (nextE == null) throw new UnsupportedOperationException();
      E ret = nextE;
      nextE = null;
      // rc counts the elements handed out while streaming, so a later switch to the cache can
      // resume at the same position.
      rc++;
      return ret;
    }
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException("Not supported.");
  }

  @Override
  public int size() {
    checkCC();
    if (i != -1) {
      return cache.size();
    } else {
      // The source is reset and read to the end; if it replays the same sequence, then after two
      // streamed next calls rc is 2, i becomes 2, and the next call returns the third element.
      base.reset();
      cache = new Vector<E>();
      while (true) {
        E n = base.fetchNext();
        if (n == null) {
          i = rc;
          return cache.size();
        } else {
          cache.add(n);
        }
      }
    }
  }

  @Override
  public E get(int i) {
    checkCC();
    if (i > this.size()) throw new IndexOutOfBoundsException();
    return cache.get(i);
  }

  @Override
  public int getCC() {
    checkCC();
    return base.getCC();
  }

  @Override
  public int indexOf(E e) {
    checkCC();
    int s = size();
    for (int ii = 0; ii < s; ii++) {
      // Matches by reference identity rather than equals, and throws IndexOutOfBoundsException
      // when e is absent.
      if (e == get(ii)) return ii;
    }
    throw new IndexOutOfBoundsException();
  }

  @Override
  public boolean isGetSupported() {
    return true;
  }
}
