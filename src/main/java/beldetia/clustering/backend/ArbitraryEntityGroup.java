/*
 * Holds a set of store indices in an IntegerSet and maps them back to Entity objects through an
 * EntityStore on each access. Adding and removing entities converts them to store indices with
 * store.indexOf, bumps a change counter exposed by getCC, and notifies a group event handler if
 * getEventHandler has created one. After releaseEntityGroup the store is null, and every guarded
 * method throws UnsupportedOperationException; isReleased reports this state. Static helpers build
 * a textual dump and iterators for any EntityGroup.
 */
package beldetia.clustering.backend;

import beldetia.clustering.util.IntegerSet;
import beldetia.clustering.util.RAIterator;
import beldetia.clustering.util.RandomAccess;
import beldetia.clustering.util.SimpleIntegerSet;
import beldetia.clustering.util.SimpleRAIterator;

import java.util.ConcurrentModificationException;

/**
 * An arbitrary set of Entities.
 */
public class ArbitraryEntityGroup implements EntityGroup {
    /**
     * A null store marks the group as released, which is what the guard at the top of most methods
     * tests.
     */
    private EntityStore store = null;
    /**
     * Store indices of the members; position i in the group is idx.get(i), not a store index.
     */
    private IntegerSet idx = null;
    /**
     * Created lazily by getEventHandler and null until then, so add and remove skip notification
     * unless someone asked for the handler.
     */
    private Events.DefaultGroupEventHandler geh = null;
    /**
     * Incremented by add, addAll and remove before the change is made, even when remove finds
     * nothing, and returned by getCC.
     */
    private int cc = 0;
    private EntityProperties p = null;

    /**
     * create
     */
    public ArbitraryEntityGroup(EntityStore s,EntityProperties p) {
        // Capacity -1 makes the other constructor use the default SimpleIntegerSet.
        this(s,-1,-1,p);
    }

    public int getIndex() {
        return p.indexOfEntity();
    }
    
    /**
     * create an optimized for initial capacity
     */
    public ArbitraryEntityGroup(EntityStore s,int initialCapacity,int initialIDXRange,EntityProperties p) {
        // initialIDXRange is only used when a non-negative capacity is given.
        if (initialCapacity>=0)
            idx = new SimpleIntegerSet(initialCapacity,initialIDXRange);
        else
            idx = new SimpleIntegerSet();
        store = s;
        geh = null;
        cc  = 0;
        this.p = p;
    }

    public ArbitraryEntityGroup(EntityStore s,IntegerSet iidx,EntityProperties p) {
        // Sizes the new set from the source's size and max, then copies each index in.
        this(s,iidx.size(),iidx.max(),p);
        for (int i=0;i<iidx.size();i++)
            idx.add(iidx.get(i));
    }
    
    public RAIterator<Entity> iterator() {
        if (store==null) throw new UnsupportedOperationException();
        return new SimpleRAIterator<Entity>(this);
    }

    public int size() {
        if (store==null) throw new UnsupportedOperationException();
        return idx.size();
    }

    public Entity get(int i) {
        if (store==null) throw new UnsupportedOperationException();
        // Converts the group position to a store index, then asks the store for the entity.
        return store.getEntity(idx.get(i));
    }

    
    public void add(Entity e) {
        if (store==null) throw new UnsupportedOperationException();
        cc++;
        idx.add(store.indexOf(e));
        // The handler is told after the index set has changed; true marks an addition.
        if (geh!=null) geh.entityAddedOrRemoved(this,e,true);
    }

    public void addAll() {
        if (store==null) throw new UnsupportedOperationException();
        cc++;
        idx.addInterval(0,store.size()-1);
        if (geh!=null) throw new ConcurrentModificationException();
    }

    public boolean remove(Entity e) {
        if (store==null) throw new UnsupportedOperationException();
        cc++;
        boolean ret = idx.remove(store.indexOf(e));
        // The handler is notified with false even if the entity was not a member and ret is false.
        if (geh!=null) geh.entityAddedOrRemoved(this,e,false);
        return ret;
    }

    public boolean contains(Entity e) {
        if (store==null) throw new UnsupportedOperationException();
        return idx.contains(store.indexOf(e));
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

    public void releaseEntityGroup() {
        if (store==null) throw new UnsupportedOperationException();
        // The handler is informed and released before the fields are cleared, so a second release
        // call throws.
        if (geh!=null) { geh.entityGroupReleased(this); geh.releaseHandler(); }
        store = null;
        idx = null;
        geh = null;
    }

    public Events.GroupEventHandler getEventHandler() {
        if (store==null) throw new UnsupportedOperationException();
        if (geh==null) geh = new Events.DefaultGroupEventHandler(this);
        return geh;
    }

    public EntityProperties properties() {
        return p;
    }

    public boolean isReleased() {
        return store==null;
    }
    
    public String toString() {
        return toString(this);
    }

    public static String toString(EntityGroup g) {
        // Buffer capacity is a guess of 50 characters plus 5 per item, e.g. 100 for a group of 10.
        StringBuffer b = new StringBuffer(50+5*g.size());
        b.append(g.getClass().getName()+" "+"size: "+g.size()+" items:");
        if (g.isGetSupported()) {
            for (int i=0;i<g.size();i++) {
                if (i==0) b.append(" "); else b.append(",");
                b.append(g.get(i).getIndex());
            }
        } else
            b.append("<get not supported>");
        return b.toString();
    }

    public static RAIterator<Entity> iterator(EntityGroup g) {
        return new SimpleRAIterator<Entity>(g);
    }
    
    public int getCC() {
        if (store==null) throw new UnsupportedOperationException();
        return cc;
    }
    
    /**
     * the method constructs a random access empty iterator.
     */
    public static RAIterator<Entity> emptyRAIterator(final EntityGroup g, final boolean getSupported) {
        return new SimpleRAIterator<Entity>(new RandomAccess<Entity>() {
            public int size() { return 0; }
            public Entity get(int i) { throw new IndexOutOfBoundsException(); }
            public int getCC() { return g.getCC(); }
            public int indexOf(Entity e) { return SimpleRAIterator.naiveIndexOf(this, e); }
            public boolean isGetSupported() { return getSupported; }
        });
    }

    public int indexOf(Entity e) {
        // Linear search over the group's own positions, not a lookup in the store.
        return SimpleRAIterator.naiveIndexOf(this, e);
    }

    public boolean isGetSupported() {
        return true;
    }   
    
    public boolean isHierarchic() {
        return false;
    }

    public HierarchicEntityGroup getHierarchic() {
        return null;
    }
    
}
