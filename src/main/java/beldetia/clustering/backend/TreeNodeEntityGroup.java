/*
 * Groups entities as one node of a tree. Entities added directly go into a singleton group that is
 * created on first use. Child groups are kept in two lists: tree-node children and all other leaf
 * groups. The size is a running total that changes in AddSubtree and in the change callbacks this
 * node receives from its children and its singleton group, and each change is passed on to this
 * node's own event handler when one exists. Positional access orders singletons first, then
 * tree-node children, then leaf groups. After releaseEntityGroup, many methods throw.
 */
package beldetia.clustering.backend;

import beldetia.clustering.util.Comparator;
import beldetia.clustering.util.Filter;
import beldetia.clustering.util.IntStat;
import beldetia.clustering.util.IterateAccess;
import beldetia.clustering.util.RAIterator;
import beldetia.clustering.util.RandomAccess;
import beldetia.clustering.util.SimpleRAIterateAccess;
import beldetia.clustering.util.SimpleRAIterator;

import java.util.Iterator;
import java.util.Vector;

public class TreeNodeEntityGroup implements HierarchicEntityGroup, Events.EntityGroupChangeListener {

	/**
	 * The event handler is not created here; getEventHandler creates it on first request, and
	 * until then events are not passed upward.
	 */
	public TreeNodeEntityGroup(EntityStore s, EntityProperties p) {
		geh = null;
		released = false;
		this.s = s;
		this.p = p;
		cc = 0;
	}
	private EntityStore s = null;
	private EntityProperties p = null;
	private int size = 0;
	/**
	 * Created on the first AddSubtree call that needs it, so each use must check for null.
	 */
	private Vector<EntityGroup> leaves = null;
	private Vector<TreeNodeEntityGroup> innerchildren = null;
	private ArbitraryEntityGroup singletons = null;
	private Events.DefaultGroupEventHandler geh = null;
	private boolean released = false;
	private boolean checkOnAddition = false;
	private boolean getSupported = true;
	/**
	 * Change counter, raised on each mutation and each size event, and exposed through getCC to
	 * the subtree iterators built below.
	 */
	private int cc = 0;

	public int getIndex() {
		return p.indexOfEntity();
	}

	/**
	 * Tree-node subtrees and other groups go into separate lists, which fixes their order in
	 * getSubtree. Once any subtree reports get as unsupported, getSupported stays false for this
	 * node.
	 */
	public void AddSubtree(EntityGroup subtree) {
		if (released) {
			throw new UnsupportedOperationException("Invoked on released object");
		}
		if (subtree instanceof TreeNodeEntityGroup) {
			if (innerchildren == null) {
				innerchildren = new Vector<TreeNodeEntityGroup>();
			}
			innerchildren.add((TreeNodeEntityGroup) subtree);
		} else {
			if (leaves == null) {
				leaves = new Vector<EntityGroup>();
			}
			leaves.add(subtree);
		}
		// Registering as a listener keeps size in step when the subtree later grows or shrinks.
		subtree.getEventHandler().addGroupChangedListener(this);
		size += subtree.size();
		if (getSupported) {
			if (!subtree.isGetSupported()) {
				getSupported = false;
			}
		}
		cc++;
		if (geh != null) {
			geh.entityAddedOrRemoved(this, subtree, true);
		}
	}

	public RAIterator<Entity> iterator() {
		return ArbitraryEntityGroup.iterator(this);
	}

	public int size() {
		return size;
	}

	public Entity get(int n) {
		if (n < 0 || n >= size()) {
			throw new IndexOutOfBoundsException();
		}
		int siz = getSingletonCount();
		Entity ret = null;
		if (n < siz) {
			ret = getSingleton(n);
		}
		// The loop picks the subtree whose range covers n. With 2 singletons and subtrees of sizes
		// 3 and 4 (size 9), n=5 skips the first range (2..4) and maps to subtree 1 at local index
		// 0. The loop always runs to the end so siz holds the full sum.
		for (int i = 0; i < getSubtreeCount(); i++) {
			int ss = getSubtree(i).size();
			if (siz <= n && siz + ss > n) {
				ret = getSubtree(i).get(n - siz);
			}
			siz += ss;
		}
		// If the children's summed sizes differ from the cached total, the running count has
		// drifted, and this is reported as out of bounds.
		if (siz != size()) {
			throw new IndexOutOfBoundsException();
		}
		return ret;
	}

	public void add(Entity e) {
		if (released) {
			throw new UnsupportedOperationException("Invoked on released object");
		}
		if (singletons == null) {
			// The singleton group is wired to this listener, so size is not incremented here but
			// in entityAddedOrRemoved when that group reports the addition.
			singletons = new ArbitraryEntityGroup(s, null);//TODO: what p?
			singletons.getEventHandler().addGroupChangedListener(this);
		}
		cc++;
		singletons.add(e);
	}

	/**
	 * Removal is delegated to the first group that contains e. A false result from that group
	 * after contains returned true is treated as a consistency error. Size changes arrive through
	 * the child's callback.
	 */
	public boolean remove(Entity e) {
		EntityGroup g = find(e);
		if (g == null) {
			return false;
		}
		boolean ret = g.remove(e);
		if (!ret) {
			throw new UnsupportedOperationException("Consistency error");
		}
		cc++;
		return ret;
	}

	public boolean contains(Entity e) {
		return find(e) != null;
	}

	/**
	 * The search order is singletons, then tree-node children (which search recursively), then
	 * leaves, and the first match wins.
	 */
	private EntityGroup find(Entity e) {
		if (singletons != null && singletons.contains(e)) {
			return singletons;
		}
		if (innerchildren != null) {
			Iterator<TreeNodeEntityGroup> iter = innerchildren.iterator();
			while (iter.hasNext()) {
				TreeNodeEntityGroup g = iter.next();
				if (g.contains(e)) {
					return g;
				}
			}
		}
		if (leaves != null) {
			for (EntityGroup g : leaves) {
				if (g.contains(e)) {
					return g;
				}
			}
		}
		return null;
	}

	public void releaseEntityGroup() {
		if (released) {
			throw new UnsupportedOperationException("Invoked on released object");
		}
		if (innerchildren != null) {
			for (TreeNodeEntityGroup tn : innerchildren) {
				// This node stops listening before each child is released, because this node's
				// entityGroupReleased throws.
				tn.getEventHandler().removeGroupChangedListener(this);
				tn.releaseEntityGroup();
			}
		}
		if (leaves != null) {
			for (EntityGroup cg : leaves) {
				cg.getEventHandler().removeGroupChangedListener(this);
				cg.releaseEntityGroup();
			}
		}
		if (singletons != null) {
			singletons.getEventHandler().removeGroupChangedListener(this);
			singletons.releaseEntityGroup();
		}
		if (geh != null) {
			geh.entityGroupReleased(this);
		}
		// The flag is set last, so the release event is fired while the object still counts as
		// live.
		released = true;
	}

	public IntPropertyGroup getIntPropertyGroup(int iPropIndex) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public DoublePropertyGroup getDoublePropertyGroup(int dPropIndex) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public BitSetPropertyGroup getBitSetPropertyGroup(int bPropIndex) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public ObjectPropertyGroup getObjectPropertyGroup(int oPropIndex) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public Events.GroupEventHandler getEventHandler() {
		if (geh == null) {
			geh = new Events.DefaultGroupEventHandler(this);
		}
		return geh;
	}

	/**
	 * A single entity moves the size by exactly one.
	 */
	public void entityAddedOrRemoved(EntityGroup g, Entity e, boolean added) {
		if (released) {
			throw new UnsupportedOperationException("Invoked on released object");
		}
		if (added) {
			size++;
		} else {
			size--;
		}
		cc++;
		if (geh != null) {
			geh.entityAddedOrRemoved(g, e, added);
		}
	}

	/**
	 * A group event moves the size by the group's size at the moment of the callback.
	 */
	public void entityAddedOrRemoved(EntityGroup g, EntityGroup ear, boolean added) {
		if (released) {
			throw new UnsupportedOperationException("Invoked on released object");
		}
		if (added) {
			size += ear.size();
		} else {
			size -= ear.size();
		}
		cc++;
		if (geh != null) {
			geh.entityAddedOrRemoved(g, ear, added);
		}
	}

	/**
	 * Any child release reported while this node still listens is an error, because only
	 * releaseEntityGroup may release children, and it detaches first.
	 */
	public void entityGroupReleased(EntityGroup g) {
		throw new UnsupportedOperationException("Child group released before parent");
	}

	public EntityProperties properties() {
		if (released) {
			throw new UnsupportedOperationException("Invoked on released object");
		}
		if (p == null) {
			throw new UnsupportedOperationException();
		}
		return p;
	}

	public boolean isReleased() {
		return released;
	}

	@Override
	public String toString() {
		return ArbitraryEntityGroup.toString(this);
	}

	// subtree management
	public int getSubtreeCount() {
		if (released) {
			throw new UnsupportedOperationException("Invoked on released object");
		}
		int ret = 0;
		if (innerchildren != null) {
			ret += innerchildren.size();
		}
		if (leaves != null) {
			ret += leaves.size();
		}
		return ret;
	}

	public IntStat getSubtreeSizeStat(boolean countSingletons) {
		IntStat ret = new IntStat();
		if (countSingletons) {
			ret.addValue(0, getSingletonCount());
		}
		for (int i = 0; i < getSubtreeCount(); i++) {
			EntityGroup gi = getSubtree(i);
			ret.addValue(gi.size());
		}
		return ret;
	}

	/**
	 * Indices cover tree-node children first, then leaves. With 2 inner children and 3 leaves, i=3
	 * gives leaves.get(1). If no inner children exist, i indexes leaves directly.
	 */
	public EntityGroup getSubtree(int i) {
		if (released) {
			throw new UnsupportedOperationException("Invoked on released object");
		}
		if (innerchildren == null) {
			return leaves.get(i);
		}
		if (i < innerchildren.size()) {
			return innerchildren.get(i);
		} else {
			return leaves.get(i - innerchildren.size());
		}
	}

	public int getCC() {
		return cc;
	}

	public RAIterator<EntityGroup> iterateSubtrees(Comparator<EntityGroup> comp) {
		return iterateSubtrees(comp, null);
	}

	public RAIterator<EntityGroup> iterateSubtrees(Comparator<EntityGroup> comp, Filter<EntityGroup> filt) {
		return new SimpleRAIterateAccess<EntityGroup>(new IterateAccess<EntityGroup>() {

			// Advances past rejected subtrees too, so each subtree is examined once per pass until
			// reset.
			int pos = 0;

			public int getCC() {
				return TreeNodeEntityGroup.this.getCC();
			}

			public EntityGroup fetchNext() {
				while (pos < getSubtreeCount()) {
					EntityGroup ret = TreeNodeEntityGroup.this.getSubtree(pos++);
					if (filt == null || filt.match(ret)) {
						return ret;
					}
				}
				return null;
			}

			public void reset() {
				pos = 0;
			}
		}, comp);
	}

	public RAIterator<EntityGroup> iterateSubtrees() {
		// A plain random-access view in getSubtree order, without filtering or sorting.
		return new SimpleRAIterator<EntityGroup>(new RandomAccess<EntityGroup>() {

			public int size() {
				return TreeNodeEntityGroup.this.getSubtreeCount();
			}

			public EntityGroup get(int i) {
				return TreeNodeEntityGroup.this.getSubtree(i);
			}

			public int getCC() {
				return TreeNodeEntityGroup.this.getCC();
			}

			public int indexOf(EntityGroup e) {
				return SimpleRAIterator.naiveIndexOf(this, e);
			}

			public boolean isGetSupported() {
				return true;
			}
		});
	}

	// singleton management
	public RAIterator<Entity> iterateSingletons() {
		if (singletons == null) {
			// No singleton group exists yet, so an empty iterator stands in.
			return ArbitraryEntityGroup.emptyRAIterator(this, true);
		}
		return singletons.iterator();
	}

	// hierarchical stuff
	public void walk(HierarchyWalker.WalkTypes walkType, HierarchyWalker w) {
		SimpleTreeWalker.walk(walkType, this, w);
	}

	public int getSingletonCount() {
		return singletons == null ? 0 : singletons.size();
	}

	/**
	 * Requires at least one add call and i below getSingletonCount, since singletons may be null.
	 */
	public Entity getSingleton(int i) {
		return singletons.get(i);
	}

	public int indexOf(Entity e) {
		return SimpleRAIterator.naiveIndexOf(this, e);
	}

	public boolean isGetSupported() {
		return getSupported;
	}

	public boolean isHierarchic() {
		return true;
	}

	public HierarchicEntityGroup getHierarchic() {
		return this;
	}
}
