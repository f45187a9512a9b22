/*
 * Presents a sequence of fixed-capacity base EntityStores as one growable store: global entity
 * index id lives in base id>>basesizeExp at local slot id&basemask. The first base is the
 * reference schema, so property names, counts and indices all come from it. For each later base,
 * one IntPermutation per property kind translates first-base property indices into that base's own
 * indices. add() appends a base once the last one is full, and the add*Properties methods extend
 * every base. EntityProxy objects route reads and writes through these permutations, while three
 * change counters and an optional event handler report every mutation.
 */
package beldetia.clustering.backend;

import beldetia.clustering.util.IntPermutation;
import beldetia.clustering.util.IntPermutationImpl;
import beldetia.clustering.util.RAIterator;
import beldetia.marvin.modelling.util.U;

import java.util.BitSet;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Automatically adjusts size to demand.
 */
public class StretchingEntityStore implements EntityStore<Entity>, Events.ChangeCountListener {
  /**
   * Shared across instances; each construction takes the next value so that every store gets its
   * own log category suffix.
   */
  static int ln = 0;
  Log log = LogFactory.getLog(StretchingEntityStore.class.getName() + ".Stretching-" + (ln++));

  /**
   * Builds a base of the given capacity; copyProperties is null for the very first base and is the
   * first base when a later base is created.
   */
  public static interface BaseEntityStoreConstructor {
    public EntityStore construct(int initialSize, EntityStore copyProperties);
  }

  /**
   * Appends one entity to the given base store; add() only calls it on a base that still has free
   * slots.
   */
  public static interface BaseEntityStoreAdder {
    public Entity addEntity(EntityStore e);
  }

  /**
   * basesize is 1<<basesizeExp, 16384 with the default exponent, and basemask is basesize-1, so
   * shift and mask split a global index; for example, 20000 maps to base 1, slot 20000-16384 =
   * 3616.
   */
  private int basesize = -1;
  private int basesizeExp = 14;
  private int basemask = -1;

  BaseEntityStoreConstructor constructor = null;
  BaseEntityStoreAdder adder = null;
  /**
   * Bases in index order; only the last one may be partly filled, since add() opens a new base
   * only when the last is exactly full.
   */
  Vector<EntityStore> bases = null;
  /**
   * Element i maps first-base property indices to base i indices for one property kind; element 0
   * is the identity because the first base defines the outward indices.
   */
  Vector<IntPermutation> intPropPerm = null;
  Vector<IntPermutation> doublePropPerm = null;
  Vector<IntPermutation> stringPropPerm = null;
  Vector<IntPermutation> objectPropPerm = null;
  Vector<IntPermutation> bitSetPropPerm = null;
  /**
   * Stays null until getStoreEventHandler() is first called, so no events are fired before then.
   */
  Events.DefaultStoreEventHandler seh = null;
  /**
   * Total entities across all bases, kept here rather than summed from the bases.
   */
  int size = 0;




  public StretchingEntityStore(BaseEntityStoreConstructor c, BaseEntityStoreAdder a) {
    basesize = 1 << basesizeExp;
    basemask = basesize -1;
    constructor = c;
    adder = a;
    size = 0;
    bases = new Vector();
    intPropPerm = new Vector();
    doublePropPerm = new Vector();
    stringPropPerm = new Vector();
    objectPropPerm = new Vector();
    bitSetPropPerm = new Vector();
    // The first base is built with no reference store, so its layout comes only from the
    // constructor callback.
    bases.add(constructor.construct(basesize,null));
    intPropPerm.add(IntPermutationImpl.getUniversalIdentityMapping());
    doublePropPerm.add(IntPermutationImpl.getUniversalIdentityMapping());
    stringPropPerm.add(IntPermutationImpl.getUniversalIdentityMapping());
    objectPropPerm.add(IntPermutationImpl.getUniversalIdentityMapping());
    bitSetPropPerm.add(IntPermutationImpl.getUniversalIdentityMapping());
    if(log.isTraceEnabled()) {
      log.trace("Constructed. basesize="+basesize, new Throwable());
    }
  }

  public Entity add() {
    // Only the last base can have room: when it holds exactly basesize entities, a new base is
    // created and the current property schema is replayed onto it.
    EntityStore s = bases.lastElement();
    if(s.size() == basesize) {
      if(log.isTraceEnabled()) {
        log.trace("last base size="+s.size()+" == basesize; stretching");
      }
      // stretch a new store
      EntityStore fs = bases.firstElement();
      // The first base is passed as the reference so the new base can size itself for the existing
      // properties.
      s = constructor.construct(basesize,fs);
      bases.add(s);
      if(fs.getIntPropertyCount()!=0) {
        String[] pn = fs.getIntPropertyNames();
        if(log.isTraceEnabled()) {
          log.trace("fs int property names: "+U.sel(pn));
        }
        // Records how the new base numbered the same names relative to the first base; a
        // permutation entry is appended for a kind only when the first base has at least one
        // property of that kind.
        intPropPerm.add(IntPermutationImpl.checkIdentityMapping(fs.getPropertyIndex(pn),s.addIntProperties(pn)));
      }
      if(fs.getDoublePropertyCount()!=0) {
        String[] pn = fs.getDoublePropertyNames();
        if(log.isTraceEnabled()) {
          log.trace("fs double property names: "+U.sel(pn));
        }
        doublePropPerm.add(IntPermutationImpl.checkIdentityMapping(fs.getPropertyIndex(pn),s.addDoubleProperties(pn)));
      }
      if(fs.getStringPropertyCount()!=0) {
        String[] pn = fs.getStringPropertyNames();
        if(log.isTraceEnabled()) {
          log.trace("fs string property names: "+U.sel(pn));
        }
        stringPropPerm.add(IntPermutationImpl.checkIdentityMapping(fs.getPropertyIndex(pn),s.addStringProperties(pn)));
      }
      if(fs.getObjectPropertyCount()!=0) {
        String[] pn = fs.getObjectPropertyNames();
        if(log.isTraceEnabled()) {
          log.trace("fs object property names: "+U.sel(pn));
        }
        objectPropPerm.add(IntPermutationImpl.checkIdentityMapping(fs.getPropertyIndex(pn),s.addObjectProperties(pn)));
      }
      if(fs.getBitSetPropertyCount()!=0) {
        String[] pn = fs.getBitSetPropertyNames();
        // Bit widths are copied along with the names so each bitset property in the new base has
        // the same width.
        int[] bn = fs.getBitSetPropertyBitCounts();
        if(log.isTraceEnabled()) {
          log.trace("fs bitset property names: "+U.sel(pn));
        }
        bitSetPropPerm.add(IntPermutationImpl.checkIdentityMapping(fs.getPropertyIndex(pn),s.addBitSetProperties(pn,bn)));
      }
    }
    // The entity is written into base s directly; the returned proxy is then built from the new
    // global index size-1.
    adder.addEntity(s);
    size++;
    Entity e = getEntity(size()-1);
    // Counts as a data change, not a structure change, so only scc and cc move.
    storeChanged();
    if(seh!=null) {
      seh.entityAdded(s, size-1);
    }
    return e;
  }

  public void clearEntities() {
    size = 0;
    // Drops every base and permutation except the first of each; the value returned by
    // U.removeAllButFirst is the base that is then emptied, and the property schema on the first
    // base stays in place.
    EntityStore e = (EntityStore) U.removeAllButFirst(bases);
    e.clearEntities();
    U.removeAllButFirst(bitSetPropPerm);
    U.removeAllButFirst(intPropPerm);
    U.removeAllButFirst(doublePropPerm);
    U.removeAllButFirst(stringPropPerm);
    U.removeAllButFirst(objectPropPerm);
    storeChanged();
  }

  public int size() {
    return size;
  }

  public Entity getEntity(int index) {
    // A new proxy is made on every call, so two calls with the same index give distinct objects
    // that share the same underlying slot.
    return new EntityProxy(index);
  }

  public int indexOf(Entity e) {
    // Works only for proxies made by this class, since the cast would throw ClassCastException for
    // any other Entity.
    return ((EntityProxy)e).id;
  }

  public int getPropertyIndex(String propName) {
    return bases.firstElement().getPropertyIndex(propName);
  }

  public PropertyTypes getPropertyType(String propName) {
    return bases.firstElement().getPropertyType(propName);
  }

  public String getIntPropertyName(int iPropIndex) {
    return bases.firstElement().getIntPropertyName(iPropIndex);
  }

  public String getDoublePropertyName(int dPropIndex) {
    return bases.firstElement().getDoublePropertyName(dPropIndex);
  }

  public String getStringPropertyName(int sPropIndex) {
    return bases.firstElement().getStringPropertyName(sPropIndex);
  }

  public String getObjectPropertyName(int oPropIndex) {
    return bases.firstElement().getObjectPropertyName(oPropIndex);
  }

  public String getBitSetPropertyName(int bPropIndex) {
    return bases.firstElement().getBitSetPropertyName(bPropIndex);
  }

  public int getIntPropertyCount() {
    return bases.firstElement().getIntPropertyCount();
  }

  public int getDoublePropertyCount() {
    return bases.firstElement().getDoublePropertyCount();
  }

  public int getStringPropertyCount() {
    return bases.firstElement().getStringPropertyCount();
  }

  public int getObjectPropertyCount() {
    return bases.firstElement().getObjectPropertyCount();
  }

  public int getBitSetPropertyCount() {
    return bases.firstElement().getBitSetPropertyCount();
  }

  public int getBitSetPropertyBitCount(int bPropIndex) {
    return bases.firstElement().getBitSetPropertyBitCount(bPropIndex);
  }

  /**
   * The first base decides the returned indices fpi. Each other base adds the same names and
   * returns its own indices ipi, and its permutation is extended when canAdd allows it or replaced
   * with a fresh mapping from fpi to ipi otherwise. Listeners get first-base indices, then the
   * structure counters advance.
   */
  public int[] addIntProperties(String[] propNames) {
    if(log.isTraceEnabled()) {
      log.trace("addIntProperties: "+U.sel(propNames));
    }
    EntityStore fs = bases.firstElement();
    int[] fpi = fs.addIntProperties(propNames);
    for(int i=1; i<bases.size(); i++) {
      EntityStore is = bases.get(i);
      int[] ipi = is.addIntProperties(propNames);
      if(intPropPerm.get(i).canAdd(fpi,ipi)) {
        intPropPerm.get(i).add(fpi,ipi);
      } else {
        intPropPerm.setElementAt(new IntPermutationImpl(fpi,ipi), i);
      }
    }
    if(seh!=null) {
      for(int i=0; i<propNames.length; i++) {
        seh.propertyAdded(this, PropertyTypes.INTPROP, fpi[i], propNames[i]);
      }
    }
    storeStructureChanged();
    return fpi;
  }

  /**
   * Follows the same first-base-then-others pattern as addIntProperties, applied to double
   * properties.
   */
  public int[] addDoubleProperties(String[] propNames) {
    if(log.isTraceEnabled()) {
      log.trace("addDoubleProperties: "+U.sel(propNames));
    }
    EntityStore fs = bases.firstElement();
    int[] fpi = fs.addDoubleProperties(propNames);
    for(int i=1; i<bases.size(); i++) {
      EntityStore is = bases.get(i);
      int[] ipi = is.addDoubleProperties(propNames);
      if(doublePropPerm.get(i).canAdd(fpi,ipi)) {
        doublePropPerm.get(i).add(fpi,ipi);
      } else {
        doublePropPerm.setElementAt(new IntPermutationImpl(fpi,ipi), i);
      }
    }
    if(seh!=null) {
      for(int i=0; i<propNames.length; i++) {
        seh.propertyAdded(this, PropertyTypes.DOUBLEPROP, fpi[i], propNames[i]);
      }
    }
    storeStructureChanged();
    return fpi;
  }

  /**
   * bitCounts is passed to every base in the same order as propNames so widths stay aligned across
   * bases.
   */
  public int[] addBitSetProperties(String[] propNames, int[] bitCounts) {
    if(log.isTraceEnabled()) {
      log.trace("addBitSetProperties: "+U.sel(propNames));
    }
    EntityStore fs = bases.firstElement();
    int[] fpi = fs.addBitSetProperties(propNames, bitCounts);
    for(int i=1; i<bases.size(); i++) {
      EntityStore is = bases.get(i);
      int[] ipi = is.addBitSetProperties(propNames, bitCounts);
      if(bitSetPropPerm.get(i).canAdd(fpi,ipi)) {
        bitSetPropPerm.get(i).add(fpi,ipi);
      } else {
        bitSetPropPerm.setElementAt(new IntPermutationImpl(fpi,ipi), i);
      }
    }
    if(seh!=null) {
      for(int i=0; i<propNames.length; i++) {
        seh.propertyAdded(this, PropertyTypes.BITSETPROP, fpi[i], propNames[i]);
      }
    }
    storeStructureChanged();
    return fpi;
  }

  /**
   * Follows the same pattern as addIntProperties, applied to string properties.
   */
  public int[] addStringProperties(String[] propNames) {
    if(log.isTraceEnabled()) {
      log.trace("addStringProperties: "+U.sel(propNames));
    }
    EntityStore fs = bases.firstElement();
    int[] fpi = fs.addStringProperties(propNames);
    for(int i=1; i<bases.size(); i++) {
      EntityStore is = bases.get(i);
      int[] ipi = is.addStringProperties(propNames);
      if(stringPropPerm.get(i).canAdd(fpi,ipi)) {
        stringPropPerm.get(i).add(fpi,ipi);
      } else {
        stringPropPerm.setElementAt(new IntPermutationImpl(fpi,ipi), i);
      }
    }
    if(seh!=null) {
      for(int i=0; i<propNames.length; i++) {
        seh.propertyAdded(this, PropertyTypes.STRINGPROP, fpi[i], propNames[i]);
      }
    }
    storeStructureChanged();
    return fpi;
  }

  /**
   * Follows the same pattern as addIntProperties, applied to object properties.
   */
  public int[] addObjectProperties(String[] propNames) {
    if(log.isTraceEnabled()) {
      log.trace("addObjectProperties: "+U.sel(propNames));
    }
    EntityStore fs = bases.firstElement();
    int[] fpi = fs.addObjectProperties(propNames);
    for(int i=1; i<bases.size(); i++) {
      EntityStore is = bases.get(i);
      int[] ipi = is.addObjectProperties(propNames);
      if(objectPropPerm.get(i).canAdd(fpi,ipi)) {
        objectPropPerm.get(i).add(fpi,ipi);
      } else {
        objectPropPerm.setElementAt(new IntPermutationImpl(fpi,ipi), i);
      }
    }
    if(seh!=null) {
      for(int i=0; i<propNames.length; i++) {
        seh.propertyAdded(this, PropertyTypes.OBJECTPROP, fpi[i], propNames[i]);
      }
    }
    storeStructureChanged();
    return fpi;
  }

  public int[] getPropertyIndex(String[] propName) {
    return bases.firstElement().getPropertyIndex(propName);
  }

  public String[] getIntPropertyNames() {
    return bases.firstElement().getIntPropertyNames();
  }

  public String[] getDoublePropertyNames() {
    return bases.firstElement().getDoublePropertyNames();
  }

  public String[] getStringPropertyNames() {
    return bases.firstElement().getStringPropertyNames();
  }

  public String[] getObjectPropertyNames() {
    return bases.firstElement().getObjectPropertyNames();
  }

  public String[] getBitSetPropertyNames() {
    return bases.firstElement().getBitSetPropertyNames();
  }

  public int[] getBitSetPropertyBitCounts() {
    return bases.firstElement().getBitSetPropertyBitCounts();
  }

  public Events.StoreEventHandler getStoreEventHandler() {
    // Created lazily on first request; from then on every mutation method forwards its event to
    // it.
    if(seh==null) {
      seh = new Events.DefaultStoreEventHandler(this);
    }
    return seh;
  }

  public StoreProperties properties() {
    return new PropertyHandler.DefaultEntityStorePropertyHandler(this);
  }

  /**
   * Counters form a hierarchy: sscc counts structure changes, scc also counts entity additions and
   * clears, and cc counts all of those plus single property writes.
   */
  public int getSSCC() {
    return sscc;
  }

  public int getSCC() {
    return scc;
  }

  public int getCC() {
    return cc;
  }

  public RAIterator<Entity> iterator() {
    return DefaultEntityStore.RAIterator(this);
  }


  /**
   * A view of one global index that forwards every property access to the base entity, after
   * translating the outward property index through the permutation of that entity's base.
   */
  private class EntityProxy implements Entity, FlatProperties {
    private int id = -1;
    private Entity e = null;

    private EntityProxy(int id) {
      this.id = id;
      // The base entity is resolved once here, so the proxy keeps pointing to the same base slot
      // for its whole lifetime.
      e = bases.get(id >> basesizeExp).getEntity(id&basemask);
    }
    public EntityStore getStore() {
      return StretchingEntityStore.this;
    }
    public int getIntProperty(int iPropIndex) {
      // For example, with id 20000 the lookup uses intPropPerm element 1, and its getTo turns the
      // outward index into base 1's index.
      return e.flatProperties().getIntProperty(intPropPerm.get(id>>basesizeExp).getTo(iPropIndex));
    }
    public void setIntProperty(int iPropIndex, int iPropValue) {
      // The counter is bumped before the write, and the event reports the outward index
      // iPropIndex, not the translated one.
      changed();
      e.flatProperties().setIntProperty(intPropPerm.get(id>>basesizeExp).getTo(iPropIndex), iPropValue);
      if(seh!=null) {
        seh.propertyChanged(StretchingEntityStore.this, id, PropertyTypes.INTPROP, iPropIndex);
      }
    }
    public double getDoubleProperty(int dPropIndex) {
      return e.flatProperties().getDoubleProperty(doublePropPerm.get(id>>basesizeExp).getTo(dPropIndex));
    }
    public void setDoubleProperty(int dPropIndex, double dPropValue) {
      changed();
      e.flatProperties().setDoubleProperty(doublePropPerm.get(id>>basesizeExp).getTo(dPropIndex), dPropValue);
      if(seh!=null) {
        seh.propertyChanged(StretchingEntityStore.this, id, PropertyTypes.DOUBLEPROP, dPropIndex);
      }
    }
    public String getStringProperty(int sPropIndex) {
      // Negative indices are rejected here, before any permutation lookup sees them.
      if(sPropIndex<0) {
        throw new IndexOutOfBoundsException("String property index "+sPropIndex);
      }
      return e.flatProperties().getStringProperty(stringPropPerm.get(id>>basesizeExp).getTo(sPropIndex));
    }
    public void setStringProperty(int sPropIndex, String sPropValue) {
      changed();
      e.flatProperties().setStringProperty(stringPropPerm.get(id>>basesizeExp).getTo(sPropIndex), sPropValue);
      if(seh!=null) {
        seh.propertyChanged(StretchingEntityStore.this, id, PropertyTypes.STRINGPROP, sPropIndex);
      }
    }
    /**
     * Read-only access, so no counter or event is touched.
     */
    public void appendStringProperty(int sPropIndex, StringBuffer sb) {
      e.flatProperties().appendStringProperty(stringPropPerm.get(id>>basesizeExp).getTo(sPropIndex), sb);
    }

    public BitSet getBitSetProperty(int bPropIndex) {
      return e.flatProperties().getBitSetProperty(bitSetPropPerm.get(id>>basesizeExp).getTo(bPropIndex));
    }
    public boolean isBitSet(int bPropIndex, int bitIndex) {
      return e.flatProperties().isBitSet(bitSetPropPerm.get(id>>basesizeExp).getTo(bPropIndex), bitIndex);
    }
    public void setBitSetProperty(int bPropIndex, BitSet b) {
      changed();
      e.flatProperties().setBitSetProperty(bitSetPropPerm.get(id>>basesizeExp).getTo(bPropIndex), b);
      if(seh!=null) {
        seh.propertyChanged(StretchingEntityStore.this, id, PropertyTypes.BITSETPROP, bPropIndex);
      }
    }
    /**
     * Fills the caller's BitSet b instead of returning a new one.
     */
    public void getBitSetProperty(int bPropIndex, BitSet b) {
      e.flatProperties().getBitSetProperty(bitSetPropPerm.get(id>>basesizeExp).getTo(bPropIndex), b);
    }

    public Object getObjectProperty(int oPropIndex) {
      return e.flatProperties().getObjectProperty(objectPropPerm.get(id>>basesizeExp).getTo(oPropIndex));
    }
    public void setObjectProperty(int oPropIndex, Object o) {
      changed();
      e.flatProperties().setObjectProperty(objectPropPerm.get(id>>basesizeExp).getTo(oPropIndex), o);
      if(seh!=null) {
        seh.propertyChanged(StretchingEntityStore.this, id, PropertyTypes.OBJECTPROP, oPropIndex);
      }
    }
    /**
     * Releases the underlying base entity and detaches the proxy; afterwards getIndex returns -1.
     */
    public void releaseEntity() {
      e.releaseEntity();
      e = null;
      id = -1;
    }
    public EntityProperties properties() {
      return new PropertyHandler.DefaultEntityPropertyHandler(this);
    }

    public String toString() {
      return DefaultEntityStore.entityToString(this);
    }

    public FlatProperties flatProperties() {
      return this;
    }

    public int getIndex() {
      return id;
    }
  }

  private int sscc = 0;
  private int scc = 0;
  private int cc = 0;

  /**
   * Each counter method increments every counter at its own level and below, then notifies the
   * handler if one exists.
   */
  public void storeStructureChanged() {
    sscc++;
    scc++;
    cc++;
    if(seh!=null) {
      seh.storeStructureChanged();
    }
  }

  public void storeChanged() {
    scc++;
    cc++;
    if(seh!=null) {
      seh.storeChanged();
    }
  }

  public void changed() {
    cc++;
    if(seh!=null) {
      seh.changed();
    }
  }

  /**
   * The first base gets the explicit capacities ipc, bpc, bbc, dpc and opc. Later bases size
   * themselves from the reference store instead: bitset bits are summed into one total, and object
   * and string property counts share a single slot count.
   */
  public static StretchingEntityStore constructDefaultStretchingStore(final int ipc, final int bpc, final int bbc, final int dpc, final int opc) {
    BaseEntityStoreConstructor c = new BaseEntityStoreConstructor() {
      public EntityStore construct(int capacity, EntityStore referenceStore) {
        if(referenceStore==null) {
          return new DefaultEntityStore(capacity, ipc, bpc, bbc, dpc, opc);
        } else {
          return new DefaultEntityStore(capacity,
                  referenceStore.getIntPropertyCount(), referenceStore.getBitSetPropertyCount(),
                  U.sum(referenceStore.getBitSetPropertyBitCounts()),
                  referenceStore.getDoublePropertyCount(),
                  referenceStore.getObjectPropertyCount()+referenceStore.getStringPropertyCount());
        }
      }
    };
    BaseEntityStoreAdder a = new BaseEntityStoreAdder() {
      public Entity addEntity(EntityStore s) {
        // The cast holds because this constructor callback only ever builds DefaultEntityStore
        // bases.
        return ((DefaultEntityStore)s).addEntity();
      }
    };
    return new StretchingEntityStore(c,a);
  }

}
