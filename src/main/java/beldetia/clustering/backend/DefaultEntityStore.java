/*
 * Keeps a fixed-capacity table of entities, each of which is only an index, with typed columns of
 * int, double, String, Object and bit-set properties. Each property gets a four-int descriptor
 * record in propertyDescriptors, and propIndex lists these records per type. A record says whether
 * the property's values live in a shared per-type array laid out entity by entity, with the type's
 * modulo as the stride, or in a separate array in accessoryArray, which also holds the property
 * names. Entity wrappers created by getEntity read and write through those descriptors. Three
 * change counters move on structure, store and value changes, and the iterators from RAIterator
 * compare them to fail fast.
 */
package beldetia.clustering.backend;

import beldetia.clustering.scaffolding.logging.NoLevelLog;
import beldetia.clustering.util.RAIterator;
import beldetia.marvin.modelling.util.U;
import beldetia.util.IntVector;

import java.util.BitSet;
import java.util.ConcurrentModificationException;
import java.util.EnumMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Also serves as its own change listener: the three notification methods below move the counters
 * that iterators and other callers compare.
 */
public class DefaultEntityStore implements EntityStore<Entity>,Events.ChangeCountListener{

    /**
     * Number of live entities; valid entity indices run from 0 to size-1.
     */
    private int size = 0;

    /**
     * Capacity fixed at construction: addEntity refuses to go past it, and every per-entity array
     * is sized from it.
     */
    private int initialSize = 0;

    private StoreProperties prop = null;

    /**
     * Counts only structure changes (properties added); scc also counts entity additions and
     * clears, and cc counts those plus every property write.
     */
    private int sscc = 0;

    private int scc = 0;

    private int cc = 0;


    private Events.DefaultStoreEventHandler dseh = null;


    @Override
    public Events.StoreEventHandler getStoreEventHandler() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public StoreProperties properties() {
        // Created on first call and reused afterwards.
        if(prop==null)
            prop = new PropertyHandler.DefaultEntityStorePropertyHandler(this);
        return prop;
    }

    @Override
    public RAIterator<Entity> iterator() {
        return RAIterator(this);
    }

    /**
     * Builds a fail-fast random-access iterator over any store. It snapshots the store's cc when
     * created, and every method except getCC and isGetSupported throws
     * ConcurrentModificationException once cc has moved. Adding entities or properties, clearing,
     * or setting any value through an entity therefore invalidates it.
     */
    public static RAIterator<Entity> RAIterator(final EntityStore s){
        return new RAIterator<Entity>(){
            int ccexp = s.getCC();
            int i = 0;
            void checkCC(){
                if(s.getCC()!=ccexp)
                    throw new ConcurrentModificationException();
            }

            @Override
            public boolean hasNext() {
                checkCC();
                if(i<s.size())
                    return true;
                return false;
            }

            @Override
            public Entity next() {
                checkCC();
                if(!hasNext())
                    throw new NoSuchElementException();
                // Post-increment returns entity i and moves the cursor; get(int) below reads
                // without moving it.
                return s.getEntity(i++);
            }

            @Override
            public void remove() {
                checkCC();
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public int size() {
                checkCC();
                return s.size();
            }

            @Override
            public Entity get(int i) {
                checkCC();
                return s.getEntity(i);
            }

            @Override
            public void reset() {
                checkCC();
                i = 0;
            }

            @Override
            public int getCC() {
                return s.getCC();
            }

            @Override
            public int indexOf(Entity e) {
                checkCC();
                // Answers from the entity's own index without searching s.
                return e.getIndex();
            }

            @Override
            public boolean isGetSupported() {
                return true;
            }

        };
    }


    @Override
    public int getSSCC() {
        return sscc;
    }

    @Override
    public int getSCC() {
        return scc;
    }

    @Override
    public int getCC() {
        return cc;
    }

    /**
     * Structure changes move all three counters, so a caller comparing any of sscc, scc or cc sees
     * them.
     */
    @Override
    public void storeStructureChanged() {
        cc++;
        scc++;
        sscc++;
        // Forwarded only when a handler object is present.
        if(dseh!=null)
            dseh.storeStructureChanged();
    }

    /**
     * Entity additions and clears move cc and scc but leave sscc alone.
     */
    @Override
    public void storeChanged() {
        cc++;
        scc++;
        if(dseh!=null)
            dseh.storeChanged();
    }

    /**
     * Value writes through an entity move only cc.
     */
    @Override
    public void changed() {
        cc++;
        if(dseh!=null)
            dseh.changed();
    }

    /**
     * Where a property's values live: BIGARRAY means the type's shared strided array or shared bit
     * set, and ACCESSORYARRAY means a per-property array held in accessoryArray at the
     * descriptor's OFFSET.
     */
    enum PROPSTORAGELOC{
        BIGARRAY(0),
        ACCESSORYARRAY(1);

        private final int ID;

        PROPSTORAGELOC(int id){
            this.ID = id;
        }

        public int id(){
            return ID;
        }

        /**
         * Maps a stored LOCATION int back to its constant; any id other than 0 or 1 throws
         * IndexOutOfBoundsException.
         */
        public static PROPSTORAGELOC valueOf(int i){
            switch(i){
                case 0: return PROPSTORAGELOC.BIGARRAY;
                case 1: return PROPSTORAGELOC.ACCESSORYARRAY;
            }
            throw new IndexOutOfBoundsException("Invalud id: "+i);
        }
    }

    /**
     * Slot positions inside each descriptor record; a record starts at a base and spans
     * valueCount() ints, so the NAMEINDEX slot of the record at base 8 is at 10.
     */
    enum PROPDESCITEMS {
        LOCATION(0),
        OFFSET(1),
        NAMEINDEX(2),
        BITSETBITCOUNT(3);

        private final int ID;

        PROPDESCITEMS(int id) {
            this.ID = id;
        }

        public int id(){
            return ID;
        }

        public static int valueCount() {
            return PROPDESCITEMS.values().length;
        }

        /**
         * Linear search by id; returns null for an id no constant uses.
         */
        public static PROPDESCITEMS lookupID(int id) {
            for (PROPDESCITEMS pdi : PROPDESCITEMS.values()) {
                if (pdi.id() == id) {
                    return pdi;
                }
            }
            return null;
        }
    }

    /**
     * Shared int storage: the value of big-array property at offset ofs for entity id sits at id *
     * intArrayModulo + ofs. It is allocated on the first addIntProperties call.
     */
    int intArryay[] = null;

    /**
     * Number of int properties each entity row of intArryay holds; properties past it go to
     * accessory arrays.
     */
    int intArrayModulo = 0;

    double doubleArray[] = null;

    int doubleArrayModulo = 0;

    /**
     * Shared bit storage where each entity owns bitSetModulo consecutive bits, divided among
     * big-array bit-set properties by their offsets.
     */
    BitSet bitSet = null;

    int bitSetModulo = 0;

    Object objectArry[] = null;

    int objectArrayModulo = 0;

    /**
     * Counts String and Object properties together, since both kinds draw offsets in objectArry
     * from it.
     */
    int generalObjectPropertyCount = 0;
    
    /**
     * Holds every property name and every overflow array in order of addition. Descriptors point
     * into it by index, and nothing here removes or reorders entries.
     */
    Vector accessoryArray = null;

    /**
     * Flat list of descriptor records, one per property, each PROPDESCITEMS.valueCount() ints that
     * start at -1 until filled.
     */
    IntVector propertyDescriptors = null;

    /**
     * Per type, the descriptor bases of that type's properties in order of addition; a property's
     * position in this list is its type-local index.
     */
    Map<PropertyTypes,IntVector> propIndex = null;

    /**
     * The initial counts set each type's row width (modulo) in the shared arrays, and
     * initialBitSetPropBitCount sets the bits per entity; initialBitSetPropCount only feeds the
     * capacity hint. No value storage is allocated here, because each shared array is created on
     * the first add of its type.
     */
    public DefaultEntityStore(int initialSize,int initialIntPropCount,int initialBitSetPropCount,int initialBitSetPropBitCount,int initialDoublePropCount,int initialObjectPropertyCount){

        if(initialSize<0
                ||initialBitSetPropBitCount<0
                ||initialDoublePropCount<0
                ||initialIntPropCount<0
                ||initialObjectPropertyCount<0)
            throw new IndexOutOfBoundsException();
        size = 0;
        this.initialSize = initialSize;

        propIndex = new EnumMap<PropertyTypes, IntVector>(PropertyTypes.class);
        for(PropertyTypes pt:PropertyTypes.values()){
            propIndex.put(pt, new IntVector(5));
        }

        // Capacity hint for the descriptor vector, derived from the expected total of properties.
        int pdic = (initialIntPropCount + initialBitSetPropCount + initialDoublePropCount
                        + initialObjectPropertyCount) * 3;

        propertyDescriptors = new IntVector(pdic);

        intArrayModulo = initialIntPropCount;
        doubleArrayModulo = initialDoublePropCount;
        bitSetModulo = initialBitSetPropBitCount;
        objectArrayModulo = initialObjectPropertyCount;

        accessoryArray = new Vector(10);

    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public void clearEntities() {
        if(size==0)
            return;
        size = 0;
        storeChanged();
    }

    /**
     * Nothing is constructed: growing size only exposes the next index. That index's storage may
     * still hold values written before a clearEntities call, because clearing only resets size.
     * Throws once size reaches initialSize.
     */
    public Entity addEntity() {
        if(size==initialSize)
            throw new IndexOutOfBoundsException();
        size++;
        storeChanged();
        return getEntity(size-1);
    }

    @Override
    public Entity getEntity(int index) {
        if(index<0||index>=size)
            throw new IndexOutOfBoundsException();
        // Returns a fresh wrapper on each call, so two calls for one index give distinct objects
        // over the same storage.
        return new LightWeightEntityImpl(index);
    }

    @Override
    public int indexOf(Entity e) {
        // Throws ClassCastException for an Entity not created by this class.
        return ((LightWeightEntityImpl)e).id;
    }


    /**
     * Searches types in PropertyTypes order and returns the index within the first type holding
     * the name, so the result must be paired with getPropertyType for the same name; returns -1
     * when absent.
     */
    @Override
    public int getPropertyIndex(String propName) {
        for (PropertyTypes pt : PropertyTypes.values()) {
            for (int i = 0; i < getPropertyCount(pt); i++) {
                String pn = getPropertyName(pt, i);
                if (pn.equals(propName)) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public int[] getPropertyIndex(String[] propName) {
        int ret[] = new int[propName.length];
        for(int i = 0;i<ret.length;i++){
            ret[i] = getPropertyIndex(propName[i]);
        }
        return ret;
    }

    @Override
    public PropertyTypes getPropertyType(String propName) {
        for (PropertyTypes pt : PropertyTypes.values()) {
            for (int i = 0; i < getPropertyCount(pt); i++) {
                String pn = getPropertyName(pt, i);
                if (pn.equals(propName)) {
                    return pt;
                }
            }
        }
        return null;
    }

    private int getPropertyCount(PropertyTypes type) {
        return propIndex.get(type).size();
    }

    private String[] getPropertyNames(PropertyTypes type) {
        // Each entry is a descriptor base; its NAMEINDEX slot gives the name's position in
        // accessoryArray.
        IntVector iv = propIndex.get(type);
        String[] ret = new String[iv.size()];
        for (int i = 0; i < iv.size(); i++) {
            int base = iv.get(i);
            ret[i] = (String) accessoryArray.get(propertyDescriptors.get(base + PROPDESCITEMS.NAMEINDEX.id()));
        }
        return ret;
    }

    private String getPropertyName(PropertyTypes type, int pi) {
        IntVector iv = propIndex.get(type);
        if (pi < 0 || pi >= iv.size()) {
            throw new IndexOutOfBoundsException();
        }

        // Goes from the type-local index to the descriptor base, then through the NAMEINDEX slot
        // to the name.
        int base = iv.get(pi);

        return (String) accessoryArray.get(propertyDescriptors.get(base + PROPDESCITEMS.NAMEINDEX.id()));
    }

    @Override
    public String getIntPropertyName(int iPropIndex) {
        return getPropertyName(PropertyTypes.INTPROP, iPropIndex);
    }

    @Override
    public String[] getIntPropertyNames() {
        return getPropertyNames(PropertyTypes.INTPROP);
    }

    @Override
    public String getDoublePropertyName(int dPropIndex) {
        return getPropertyName(PropertyTypes.DOUBLEPROP, dPropIndex);
    }

    @Override
    public String[] getDoublePropertyNames() {
        return getPropertyNames(PropertyTypes.DOUBLEPROP);
    }

    @Override
    public String getStringPropertyName(int sPropIndex) {
        return getPropertyName(PropertyTypes.STRINGPROP, sPropIndex);
    }

    @Override
    public String[] getStringPropertyNames() {
        return getPropertyNames(PropertyTypes.STRINGPROP);
    }

    @Override
    public String getObjectPropertyName(int oPropIndex) {
        return getPropertyName(PropertyTypes.OBJECTPROP, oPropIndex);
    }

    @Override
    public String[] getObjectPropertyNames() {
        return getPropertyNames(PropertyTypes.OBJECTPROP);
    }

    @Override
    public String getBitSetPropertyName(int bPropIndex) {
        return getPropertyName(PropertyTypes.BITSETPROP, bPropIndex);
    }

    @Override
    public String[] getBitSetPropertyNames() {
        return getPropertyNames(PropertyTypes.BITSETPROP);
    }

    @Override
    public int[] getBitSetPropertyBitCounts() {
        // One entry per bit-set property, in type-local index order.
        int ret[] = new int[getBitSetPropertyCount()];
        for(int i = 0;i<ret.length;i++){
            ret[i] = getBitSetPropertyBitCount(i);
        }
        return ret;
    }

    @Override
    public int getIntPropertyCount() {
        return getPropertyCount(PropertyTypes.INTPROP);
    }

    @Override
    public int getDoublePropertyCount() {
        return getPropertyCount(PropertyTypes.DOUBLEPROP);
    }

    @Override
    public int getStringPropertyCount() {
        return getPropertyCount(PropertyTypes.STRINGPROP);
    }

    @Override
    public int getObjectPropertyCount() {
        return getPropertyCount(PropertyTypes.OBJECTPROP);
    }

    @Override
    public int getBitSetPropertyCount() {
        return getPropertyCount(PropertyTypes.BITSETPROP);
    }


    /**
     * Rejects an empty batch and any name already present in any type, since getPropertyIndex
     * searches all types.
     */
    private void checkPropNames(String propNames[]) {

        if (propNames.length == 0) {
            throw new IndexOutOfBoundsException();
        }
        //UNIQUE NAME CHECK
        for (int pn = 0; pn < propNames.length; pn++) {
            String n = propNames[pn];
            if (getPropertyIndex(n) != -1) {
                throw new UnsupportedOperationException("Property name already present "+n);
            }
        }
    }

    @Override
    public int[] addIntProperties(String propNames[]) {
        // Runs before validation, so the counters advance even when checkPropNames then throws.
        storeStructureChanged();

        checkPropNames(propNames);

        // The first batch decides the shared array's width: if it has more names than the
        // constructor's count, the width grows to fit. Example: initialSize 100, initial count 2
        // and a first batch of three names give modulo 3 and a 300-int array, with offsets 0, 1
        // and 2.
        if (intArryay == null) {
            if (intArrayModulo < propNames.length) {
                intArrayModulo = propNames.length;
            }
            intArryay = new int[initialSize * intArrayModulo];
        }

        int[] ret = new int[propNames.length];

        for (int pn = 0; pn < propNames.length; pn++) {
            String n = propNames[pn];


            // The new record starts at the current end of propertyDescriptors.
            int base = propertyDescriptors.size();

            IntVector piv = propIndex.get(PropertyTypes.INTPROP);

            int propct = piv.size();

            // The returned value is the property's position among int properties, which is the
            // index getIntProperty expects.
            ret[pn] = piv.size();
            piv.add(base);

            for(int i =0;i<PROPDESCITEMS.valueCount();i++){
                propertyDescriptors.add(-1);
            }
            
            // The name is appended before any overflow array, so it takes the earlier
            // accessoryArray position.
            propertyDescriptors.set(base + PROPDESCITEMS.NAMEINDEX.id(),accessoryArray.size());

            accessoryArray.add(n);
            // propct counts the int properties added before this one, so it is the next free
            // column while columns remain. Continuing the example, a later one-name batch finds
            // propct 3, which is not below 3. That property gets its own int[100] in
            // accessoryArray, and the array's index becomes OFFSET.
            if (propct < intArrayModulo) {
                propertyDescriptors.set(base + PROPDESCITEMS.LOCATION.id(), PROPSTORAGELOC.BIGARRAY.id());
                propertyDescriptors.set(base + PROPDESCITEMS.OFFSET.id(), propct);
            } else {
                int[] newaa = new int[initialSize];
                propertyDescriptors.set(base + PROPDESCITEMS.LOCATION.id(), PROPSTORAGELOC.ACCESSORYARRAY.id());
                propertyDescriptors.set(base + PROPDESCITEMS.OFFSET.id(), accessoryArray.size());
                accessoryArray.add(newaa);
            }

           }
        return ret;
    }

    /**
     * Same layout, lazy allocation and overflow rules as addIntProperties, applied to doubleArray
     * and doubleArrayModulo.
     */
    @Override
    public int[] addDoubleProperties(String propNames[]) {
        storeStructureChanged();

        checkPropNames(propNames);
        if (doubleArray == null) {
            if (doubleArrayModulo < propNames.length) {
                doubleArrayModulo = propNames.length;
            }
            doubleArray = new double[initialSize * doubleArrayModulo];
        }

        int[] ret = new int[propNames.length];
        for (int pn = 0; pn < propNames.length; pn++) {
            String n = propNames[pn];
            int base = propertyDescriptors.size();

            IntVector piv = propIndex.get(PropertyTypes.DOUBLEPROP);

            int propct = piv.size();

            ret[pn] = piv.size();
            piv.add(base);

            for(int i =0;i<PROPDESCITEMS.valueCount();i++){
                propertyDescriptors.add(-1);
            }
            propertyDescriptors.set(base + PROPDESCITEMS.NAMEINDEX.id(),accessoryArray.size());
            accessoryArray.add(n);
            
           if (propct < doubleArrayModulo) {
                propertyDescriptors.set(base + PROPDESCITEMS.LOCATION.id(), PROPSTORAGELOC.BIGARRAY.id());
                propertyDescriptors.set(base + PROPDESCITEMS.OFFSET.id(), propct);
            } else {
                double[] newaa = new double[initialSize];
                propertyDescriptors.set(base + PROPDESCITEMS.LOCATION.id(), PROPSTORAGELOC.ACCESSORYARRAY.id());
                propertyDescriptors.set(base + PROPDESCITEMS.OFFSET.id(), accessoryArray.size());
                accessoryArray.add(newaa);
            }


        }

        return ret;
    }

    /**
     * Checks the type-local index against that type's property count and returns where its
     * descriptor record starts.
     */
    private int getPropDescBase(PropertyTypes ptype, int pindex) {
        if(pindex<0){
            throw new IndexOutOfBoundsException("Property index out of range: "+pindex+" type: "+ptype);
        }
        if(pindex>=getPropertyCount(ptype)){
            throw new IndexOutOfBoundsException("Property index out of range: "+pindex+" type: "+ptype);
        }
        return propIndex.get(ptype).get(pindex);
    }

    public int getBitSetPropertyBitCount(int bPropIndex) {
        int base = getPropDescBase(PropertyTypes.BITSETPROP, bPropIndex);
        return propertyDescriptors.get(base + PROPDESCITEMS.BITSETBITCOUNT.id());
    }

    private int getPropStorageOffset(PropertyTypes ptype, int propIndex) {
        int base = getPropDescBase(ptype, propIndex);
        return propertyDescriptors.get(base + PROPDESCITEMS.OFFSET.id());
    }

    private PROPSTORAGELOC getPropStorageLoc(PropertyTypes ptype, int propIndex) {
        int base = getPropDescBase(ptype, propIndex);
        return PROPSTORAGELOC.valueOf(propertyDescriptors.get(base + PROPDESCITEMS.LOCATION.id()));
    }

    // First offset in the shared bit set where bitCount free bits fit, or -1 if none
    private int getFirstMainBitIndex(int bitCount){
        // First-fit scan over big-array bit-set properties. Whenever the candidate range [retc,
        // retc+bitCount) overlaps one of them, retc jumps past that property and the scan restarts
        // from the first property. It stops when a full pass finds no overlap.
        int retc = 0;
        boolean retcm = true;
        while(retcm){
            retcm = false;
            for(int i = 0;i<getBitSetPropertyCount();i++){
                if(getPropStorageLoc(PropertyTypes.BITSETPROP, i)==PROPSTORAGELOC.BIGARRAY){
                    int of = getPropStorageOffset(PropertyTypes.BITSETPROP, i);
                    int bc = getBitSetPropertyBitCount(i);
                    // This test catches a property that starts inside the candidate range, and the
                    // next one catches a candidate that starts inside a property. Example with
                    // bitSetModulo 10, A at 0 width 4 and B at 6 width 3: a request for 2 bits
                    // moves from 0 to 4 and fits there. A request for 3 moves from 0 to 4 and then
                    // to 9, and 12 exceeds 10, so it gets -1.
                    if(retc<of&&retc+bitCount>of){
                        retc = of+bc;
                        retcm = true;
                        break;
                    }
                    if(retc>=of&&retc<of+bc){
                        retc = of+bc;
                        retcm = true;
                        break;
                    }
                }
            }
        }
        // Even an offset free of overlaps is refused when it would run past the entity's
        // bitSetModulo bits.
        if(bitSetModulo>=(retc+bitCount))
            return retc;
        return -1;
    }

    @Override
    public int[] addBitSetProperties(String propNames[], int bitCounts[]) {
        storeStructureChanged();

        checkPropNames(propNames);
        if (bitSet == null) {
            // On the first bit-set batch, the per-entity width is raised to U.sum(bitCounts) when
            // that exceeds the constructor's bit count.
            if (bitSetModulo < U.sum(bitCounts)) {
                bitSetModulo = U.sum(bitCounts);
            }
            bitSet = new BitSet(initialSize * bitSetModulo);
        }

        int[] ret = new int[propNames.length];

        IntVector piv = propIndex.get(PropertyTypes.BITSETPROP);

        for (int pn = 0; pn < propNames.length; pn++) {
            String n = propNames[pn];
            int base = propertyDescriptors.size();
            
            // Searched before this property's record exists but after earlier names of the same
            // batch are fully placed, so those count as occupied.
            int ofs = getFirstMainBitIndex(bitCounts[pn]);

            ret[pn] = piv.size();
            piv.add(base);

            for(int i =0;i<PROPDESCITEMS.valueCount();i++){
                propertyDescriptors.add(-1);
            }
            propertyDescriptors.set(base + PROPDESCITEMS.NAMEINDEX.id(),accessoryArray.size());
            propertyDescriptors.set(base + PROPDESCITEMS.BITSETBITCOUNT.id(), bitCounts[pn]);
            
            accessoryArray.add(n);



            if (ofs >= 0) {
                //noExtraNeed
                propertyDescriptors.set(base + PROPDESCITEMS.LOCATION.id(), PROPSTORAGELOC.BIGARRAY.id());
                propertyDescriptors.set(base + PROPDESCITEMS.OFFSET.id(), ofs);
            } else {
                // An overflow bit set gives each entity bitCounts[pn] consecutive bits, with
                // entity id starting at id times that width.
                BitSet newbs = new BitSet(bitCounts[pn] * initialSize);
                propertyDescriptors.set(base + PROPDESCITEMS.LOCATION.id(), PROPSTORAGELOC.ACCESSORYARRAY.id());
                propertyDescriptors.set(base + PROPDESCITEMS.OFFSET.id(), accessoryArray.size());
                accessoryArray.add(newbs);
            }
        }
        return ret;
    }

    /**
     * String and Object properties take offsets from the one counter generalObjectPropertyCount,
     * so they interleave in objectArry. For example, with modulo 3, strings s0 and s1 followed by
     * object o0 get offsets 0, 1 and 2, and any further property of either kind overflows.
     */
    private int[] addGeneralalObjectProperties(PropertyTypes propType, String propNames[]) {

        storeStructureChanged();

        checkPropNames(propNames);

        if (objectArry == null) {
            if (objectArrayModulo < propNames.length) {
                objectArrayModulo = propNames.length;
            }
            objectArry = new Object[initialSize * objectArrayModulo];
        }

        int[] ret = new int[propNames.length];

        for (int pn = 0; pn < propNames.length; pn++) {
            String n = propNames[pn];

            int base = propertyDescriptors.size();
            IntVector piv = propIndex.get(propType);
            ret[pn] = piv.size();
            piv.add(base);

            for(int i =0;i<PROPDESCITEMS.valueCount();i++){
                propertyDescriptors.add(-1);
            }
            propertyDescriptors.set(base + PROPDESCITEMS.NAMEINDEX.id(),accessoryArray.size());
            accessoryArray.add(n);



             if (generalObjectPropertyCount < objectArrayModulo) {
                propertyDescriptors.set(base + PROPDESCITEMS.LOCATION.id(), PROPSTORAGELOC.BIGARRAY.id());
                propertyDescriptors.set(base + PROPDESCITEMS.OFFSET.id(), generalObjectPropertyCount);

            } else {
                 Object[] newaa = new Object[initialSize];
                propertyDescriptors.set(base + PROPDESCITEMS.LOCATION.id(), PROPSTORAGELOC.ACCESSORYARRAY.id());
                propertyDescriptors.set(base + PROPDESCITEMS.OFFSET.id(), accessoryArray.size());
                accessoryArray.add(newaa);
            }
            generalObjectPropertyCount++;
        }
        return ret;
    }

    @Override
    public int[] addStringProperties(String propNames[]) {
        storeStructureChanged();
        // The helper calls storeStructureChanged again, so each call advances the counters twice.
        return addGeneralalObjectProperties(PropertyTypes.STRINGPROP, propNames);
    }

    @Override
    public int[] addObjectProperties(String propNames[]) {
        storeStructureChanged();
        // As with strings, the counters advance twice per call.
        return addGeneralalObjectProperties(PropertyTypes.OBJECTPROP, propNames);
    }

    public static void printDetails(EntityStore es, NoLevelLog log){

        // Skips building the text when the log is disabled.
        if(!log.isEnabled())
            return;
        StringBuffer b = new StringBuffer(1000);
        printDetails(es, b);
        log.log(b.toString());

    }

    /**
     * Writes a tab-separated table: a header row marked # with property names, then one row per
     * entity, with columns grouped as String, int, double, bit set and Object.
     */
    public static void printDetails(EntityStore es,StringBuffer b){
        b.append("Store data:\n");


        // Starting at -1 makes the first pass the header row, for which no entity is fetched.
        for(int i = -1;i<es.size();i++){

            boolean head = i==-1;
            b.append(head?"#":i+"");

            Entity e = head?null:es.getEntity(i);
            for(int j = 0;j<es.getStringPropertyCount();j++){
                b.append("\t");
                b.append(head?es.getStringPropertyName(j):e.flatProperties().getStringProperty(j));
            }
            for(int j = 0;j<es.getIntPropertyCount();j++){
                b.append("\t");
                b.append(head?es.getIntPropertyName(j):e.flatProperties().getIntProperty(j));
            }
            for(int j = 0;j<es.getDoublePropertyCount();j++){
                b.append("\t");
                b.append(head?es.getDoublePropertyName(j):e.flatProperties().getDoubleProperty(j));
            }
            for(int j = 0;j<es.getBitSetPropertyCount();j++){
                b.append("\t");
                b.append(head?es.getBitSetPropertyName(j)+"("+es.getBitSetPropertyBitCount(j)+"bits)":e.flatProperties().getBitSetProperty(j));
            }
            for(int j = 0;j<es.getObjectPropertyCount();j++){
                b.append("\t");
                b.append(head?es.getObjectPropertyName(j):e.flatProperties().getObjectProperty(j)+"");
            }
            b.append("\n");
        }


    }

    public static void printSummary(EntityStore es, NoLevelLog log){
        // Skips building the text when the log is disabled.
        if(!log.isEnabled())
            return;
        StringBuffer b = new StringBuffer(100);
        printSummary(es, b);
        log.log(b);
    }

    /**
     * Lists the size and, for each type, the count and names; bit-set names carry their widths.
     */
    public static void printSummary(EntityStore es,StringBuffer sb){
        sb.append("size: "+es.size()+"\n");

        sb.append("int properties ("+es.getIntPropertyCount()+"):");
        for(int i = 0;i<es.getIntPropertyCount();i++){
            sb.append(" "+es.getIntPropertyName(i));
        }
        sb.append("\n");

        sb.append("double properties ("+es.getDoublePropertyCount()+"):");
        for(int i = 0;i<es.getDoublePropertyCount();i++){
            sb.append(" "+es.getDoublePropertyName(i));
        }
        sb.append("\n");

        sb.append("String properties ("+es.getStringPropertyCount()+"):");
        for(int i = 0;i<es.getStringPropertyCount();i++){
            sb.append(" "+es.getStringPropertyName(i));
        }
        sb.append("\n");

        sb.append("BitSet properties ("+es.getBitSetPropertyCount()+"):");
        for(int i = 0;i<es.getBitSetPropertyCount();i++){
            sb.append(" "+es.getBitSetPropertyName(i)+" ("+es.getBitSetPropertyBitCount(i)+" bits)");
        }
        sb.append("\n");

        sb.append("Object properties ("+es.getObjectPropertyCount()+"):");
        for(int i = 0;i<es.getObjectPropertyCount();i++){
            sb.append(" "+es.getObjectPropertyName(i));
        }
        sb.append("\n");
        sb.append("\n");

    }

    /**
     * Detail grows with level: 0 gives size and property count, above 0 adds each property
     * descriptor, and above 1 adds each entity's text from the store's iterator.
     */
    public static void toString(EntityStore s, StringBuffer sb, String prefix, int level) {
        sb.append(prefix);
        sb.append("Store:\n");
        sb.append(prefix);
        sb.append("size:           " + s.size() + "\n");
        Vector<EPropDesc> props = s.properties().getProperties();
        sb.append(prefix);
        sb.append("property count: " + props.size() + "\n");
        if (level > 0) {
            sb.append(prefix);
            sb.append("Properties:\n");
            for (EPropDesc d : props) {
                sb.append(prefix);
                sb.append("  ");
                sb.append(d.toString());
                sb.append("\n");
            }
        }
        if (level > 1) {
            if (s.size() > 0) {
                sb.append(prefix);
                sb.append("Entities:\n");
                RAIterator i = s.iterator();
                while (i.hasNext()) {
                    sb.append(prefix);
                    sb.append("  ");
                    sb.append(i.next().toString());
                    sb.append("\n");
                }
            }
        }
    }

    /**
     * Writes the raw bookkeeping: the per-type base lists, the descriptor records one per row with
     * name and location decoded, and every accessoryArray entry with its class name.
     */
    public void dumpContents(StringBuffer sb) {
        sb.append("propIndex map\n");
        for (PropertyTypes pt : PropertyTypes.values()) {
            IntVector iv = propIndex.get(pt);
            sb.append("  " + pt.toString() + " (siz=" + iv.size() + "): " + iv.toString() + "\n");
        }


        sb.append("propertyDescriptors array:\n");
        sb.append("#");
        for (int i = 0; i < PROPDESCITEMS.valueCount(); i++) {
            sb.append("\t" +
                    PROPDESCITEMS.lookupID(i).toString());
        }
        sb.append("\n");
        // i advances inside the inner loop, one record per row, so each row's leading number is
        // that record's base.
        for (int i = 0; i < propertyDescriptors.size();) {
            sb.append(i);
            for (int j = 0; j < PROPDESCITEMS.valueCount() && i < propertyDescriptors.size(); j++) {
                sb.append("\t");
                int pdv = propertyDescriptors.get(i++);
                sb.append(pdv);
                PROPDESCITEMS pdi = PROPDESCITEMS.lookupID(j);
                if (pdi == PROPDESCITEMS.NAMEINDEX) {
                    sb.append(" (->" + accessoryArray.get(pdv) + ")");
                } else if (pdi == PROPDESCITEMS.LOCATION) {
                    sb.append(" (" + PROPSTORAGELOC.valueOf(pdv) + ")");
                }
            }
            sb.append("\n");
        }

        sb.append("accessoryArray\n");
        sb.append("  #\ttype\tvalue\n");
        for (int i = 0; i < accessoryArray.size(); i++) {
            Object o = accessoryArray.get(i);
            String types = o.getClass().getSimpleName();
            sb.append("  " + i + "\t" + types + "\t" + o.toString() + "\n");
        }

    }

    /**
     * An entity is only an index into the outer store's arrays. Every access looks up the
     * property's descriptor again, so a wrapper also sees properties added after it was made.
     */
    private class LightWeightEntityImpl implements Entity,FlatProperties{

        private int id = -1;

        private EntityProperties prop = null;

        private LightWeightEntityImpl(int id) {
            this.id = id;
        }

        @Override
        public EntityStore getStore() {
            return DefaultEntityStore.this;
        }

        @Override
        public int getIntProperty(int iPropIndex) {
            // Big-array values sit at id times the row width plus the offset, so entity 5, offset
            // 1 and modulo 3 give slot 16. Overflow values sit at position id of the accessory
            // array that the offset names.
            int ofs = getPropStorageOffset(PropertyTypes.INTPROP, iPropIndex);
            if (getPropStorageLoc(PropertyTypes.INTPROP, iPropIndex) == PROPSTORAGELOC.BIGARRAY) {
                return intArryay[id * intArrayModulo + ofs];
            } else {
                int[] aa = (int[]) accessoryArray.get(ofs);
                return aa[id];
            }
        }

        @Override
        public void setIntProperty(int iPropIndex, int iPropValue) {
            // Moves cc, so any iterator created before this write throws on its next use.
            changed();
            int ofs = getPropStorageOffset(PropertyTypes.INTPROP, iPropIndex);
            if (getPropStorageLoc(PropertyTypes.INTPROP, iPropIndex) == PROPSTORAGELOC.BIGARRAY) {
                intArryay[id * intArrayModulo + ofs] = iPropValue;
            } else {
                int[] aa = (int[]) accessoryArray.get(ofs);
                aa[id] = iPropValue;
            }
        }

        @Override
        public double getDoubleProperty(int dPropIndex) {
            int ofs = getPropStorageOffset(PropertyTypes.DOUBLEPROP, dPropIndex);
            if (getPropStorageLoc(PropertyTypes.DOUBLEPROP, dPropIndex) == PROPSTORAGELOC.BIGARRAY) {
                return doubleArray[id * doubleArrayModulo + ofs];
            } else {
                double[] aa = (double[]) accessoryArray.get(ofs);
                return aa[id];
            }
        }

        @Override
        public void setDoubleProperty(int dPropIndex, double dPropValue) {
            changed();
            int ofs = getPropStorageOffset(PropertyTypes.DOUBLEPROP, dPropIndex);
            if (getPropStorageLoc(PropertyTypes.DOUBLEPROP, dPropIndex) == PROPSTORAGELOC.BIGARRAY) {
                doubleArray[id * doubleArrayModulo + ofs] = dPropValue;
            } else {
                double[] aa = (double[]) accessoryArray.get(ofs);
                aa[id] = dPropValue;
            }
        }

        @Override
        public String getStringProperty(int sPropIndex) {
            // Negative indices are rejected here with a message naming the index, before the
            // descriptor lookup.
            if(sPropIndex<0){
                throw new IndexOutOfBoundsException("String property index "+sPropIndex);
            }
            int ofs = getPropStorageOffset(PropertyTypes.STRINGPROP, sPropIndex);
            if (getPropStorageLoc(PropertyTypes.STRINGPROP, sPropIndex) == PROPSTORAGELOC.BIGARRAY) {
                return (String) objectArry[id * objectArrayModulo + ofs];
            } else {
                Object[] aa = (Object[]) accessoryArray.get(ofs);
                return (String) aa[id];
            }

        }

        @Override
        public void setStringProperty(int sPropIndex, String sPropValue) {
            changed();
            int ofs = getPropStorageOffset(PropertyTypes.STRINGPROP, sPropIndex);
            if (getPropStorageLoc(PropertyTypes.STRINGPROP, sPropIndex) == PROPSTORAGELOC.BIGARRAY) {
                objectArry[id * objectArrayModulo + ofs] = sPropValue;
            } else {
                Object[] aa = (Object[]) accessoryArray.get(ofs);
                aa[id] = sPropValue;
            }
        }

        @Override
        public void appendStringProperty(int sPropIndex, StringBuffer sb) {
            sb.append(getStringProperty(sPropIndex));
        }

        @Override
        public BitSet getBitSetProperty(int bPropIndex) {
            // BitSet.get(from, to) returns a new set with its bits shifted to start at 0, so the
            // result is a copy the caller can change without touching the store.
            int bc = getBitSetPropertyBitCount(bPropIndex);
            int ofs = getPropStorageOffset(PropertyTypes.BITSETPROP, bPropIndex);

            if (getPropStorageLoc(PropertyTypes.BITSETPROP, bPropIndex) == PROPSTORAGELOC.BIGARRAY) {

                return bitSet.get(id * bitSetModulo + ofs, id * bitSetModulo + ofs + bc);

            } else {

                BitSet bs = (BitSet) accessoryArray.get(ofs);

                return bs.get(bc * id, bc * id + bc);
            }
        }

        @Override
        public boolean isBitSet(int bPropIndex, int bitIndex) {
            int bc = getBitSetPropertyBitCount(bPropIndex);
            // Bits past the property's width read as false instead of throwing.
            if (bitIndex >= bc) {
                return false;
            }
            int ofs = getPropStorageOffset(PropertyTypes.BITSETPROP, bPropIndex);

            if (getPropStorageLoc(PropertyTypes.BITSETPROP, bPropIndex) == PROPSTORAGELOC.BIGARRAY) {
                return bitSet.get(id * bitSetModulo + ofs + bitIndex);
            } else {
                BitSet bs = (BitSet) accessoryArray.get(ofs);
                return bs.get(id * bc + bitIndex);
            }
        }

        @Override
        public void setBitSetProperty(int bPropIndex, BitSet b) {
            changed();
            int bc = getBitSetPropertyBitCount(bPropIndex);
            // length() is one past the highest set bit, so any set bit at or above the width is
            // rejected.
            if (b.length() > bc) {
                throw new IndexOutOfBoundsException();
            }
            BitSet bs = null;
            int from = 0;
            int to = 0;
            int ofs = getPropStorageOffset(PropertyTypes.BITSETPROP, bPropIndex);
            if (getPropStorageLoc(PropertyTypes.BITSETPROP, bPropIndex) == PROPSTORAGELOC.BIGARRAY) {

                bs = bitSet;
                from = id * bitSetModulo + ofs;
                to = id * bitSetModulo + ofs + bc;
            } else {
                bs = (BitSet) accessoryArray.get(ofs);
                from = id * bc;
                to = id * bc + bc;
            }
            // Clearing the range first makes the write a full replacement rather than a merge with
            // the old bits.
            bs.clear(from, to);
            for (int i = b.nextSetBit(0); i < bc && i >= 0; i = b.nextSetBit(i + 1)) {
                bs.set(from + i);
            }
        }

        @Override
        public void getBitSetProperty(int bPropIndex, BitSet b) {
            int bc = getBitSetPropertyBitCount(bPropIndex);
            // Checked on the caller's target before it is cleared, so the target must hold no set
            // bit at or above the width.
            if (b.length() > bc) {
                throw new IndexOutOfBoundsException();
            }
            BitSet bs = null;
            int from = 0;
            int to = 0;
            int ofs = getPropStorageOffset(PropertyTypes.BITSETPROP, bPropIndex);
            if (getPropStorageLoc(PropertyTypes.BITSETPROP, bPropIndex) == PROPSTORAGELOC.BIGARRAY) {

                bs = bitSet;
                from = id * bitSetModulo + ofs;
                to = id * bitSetModulo + ofs + bc;
            } else {
                bs = (BitSet) accessoryArray.get(ofs);
                from = id * bc;
                to = id * bc + bc;
            }
            // Only the first bc bits of b are cleared and refilled; higher bits are left as they
            // are.
            b.clear(0, bc);

            // Each set bit found in [from, to) is shifted down by from into b.
            for (int i = bs.nextSetBit(from); i < to && i >= 0; i = bs.nextSetBit(i + 1)) {
                b.set(i - from);
            }

        }

        @Override
        public Object getObjectProperty(int oPropIndex) {
            int ofs = getPropStorageOffset(PropertyTypes.OBJECTPROP, oPropIndex);
            if (getPropStorageLoc(PropertyTypes.OBJECTPROP, oPropIndex) == PROPSTORAGELOC.BIGARRAY) {
                return objectArry[id * objectArrayModulo + ofs];
            } else {
                Object[] aa = (Object[]) accessoryArray.get(ofs);
                return aa[id];
            }
        }

        @Override
        public void setObjectProperty(int oPropIndex, Object o) {
            changed();
            int ofs = getPropStorageOffset(PropertyTypes.OBJECTPROP, oPropIndex);
            if (getPropStorageLoc(PropertyTypes.OBJECTPROP, oPropIndex) == PROPSTORAGELOC.BIGARRAY) {
                objectArry[id * objectArrayModulo + ofs] = o;
            } else {
                Object[] aa = (Object[]) accessoryArray.get(ofs);
                aa[id] = o;
            }
        }

        @Override
        public void releaseEntity() {
            // After release, getIndex returns -1.
            id = -1;
        }

        @Override
        public EntityProperties properties() {
            // Creates a new handler on each call.
            return new PropertyHandler.DefaultEntityPropertyHandler(this);
        }

        @Override
        public FlatProperties flatProperties() {
            return this;
        }


        @Override
        public int getIndex() {
            return id;
        }

    }

    /**
     * Formats the entity as #index, followed by the name, value and type of each property as the
     * entity's property handler iterates them.
     */
    public static String entityToString(Entity e){
        e.getStore();
        StringBuffer b = new StringBuffer();
        b.append("#"+e.getStore().indexOf(e));
        for(EPropValue i:e.properties()){
            b.append(" "+i.getName()+": "+i.getValue()+" ("+i.getType()+")");
        }
        return b.toString();
    }
}
