package beldetia.marvin.modelling.util;

import beldetia.marvin.modelling.CleanArgs;

public class IntSetArray
{
 /**
  * Consist of common administrative constants and the following sub-arrays:<br>
  * Descriptor:<br>
  * Set allocated size: int[setno]<br>
  * Set used size: int[setno]<br>
  * Set store start: int[setno]<br>
  * Set store: int[setStoreSize]<br>
  * Set reverse descriptor: int[2*elementsRange]<br>
  * ---<br>
  * Whole storage: int[DescriptorCount + SetCount*3 + SetStoreSize + 2 * ElementsRange]<br>
  * Set reverse descriptor:<br>
  *    For each element storage start descriptor is fixed 2 * ElementIndex<br>
  *    [setno,itemno] of the element. Set to negative if element not in set.<br>
  */
 int[] storage;

 public static final int ALLOCATEDSIZE = 0;
 public static final int SETCOUNT = 1;
 public static final int STOREDELEMENTSCOUNT = 2;
 public static final int ELEMENTSRANGE = 3;
 public static final int SETALLOCATEDSIZEINDEXSTART = 4;
 public static final int SETUSEDSIZEINDEXSTART = 5;
 public static final int SETSTOREINDEXSTART = 6;
 public static final int SETREVERSEINDEXARRAYSTART = 7;
 public static final int SETSTORESIZE = 8;
 public static final int SETSTORESTART = 9;
 public static final int DESCRIPTORCOUNT = 10;

 /**
  * Creates a setarray, with variable indexing of containing storea and variable
  * element notation.
  * @param setCount
  * @param setStoreSize
  * @param elementsRange
  */
 public IntSetArray(int setCount,int setStoreSize,int elementsRange) {
  storage = init(setCount,setStoreSize,elementsRange);
 }

 /**
  * Creates a setarray, with variable indexing of containing storea and variable
  * element notation.
  * @param setSizes
  * @param elementsRange
  */
 public IntSetArray(int[] setSizes,int elementsRange) {
  storage = init(setSizes.length,U.sum(setSizes),elementsRange);
  format(storage,setSizes);
 }

 /**
  * Creates a setarray, with variable indexing of containing storea and variable
  * element notation.
  * @param sets
  */
 public IntSetArray(int[][] sets) {
  storage = init(sets.length,U.countLengths(sets),U.max(sets)+1);
  format(storage,sets);
 }

 /**
  * @param data
  * @param sets
  */
 static void format(int[] data, int[][] sets) {
  // STOREDELEMENTSCOUNT is not raised while filling, so getSize() and equals() see 0 after this
  // constructor.
  if (sets.length != data[SETCOUNT]) {
   throw new IndexOutOfBoundsException("SetCount mismatch");
  }
  // Checks the given sets hold at least as many elements as the store was sized for; more elements
  // than that would run into the reverse area.
  if (U.countLengths(sets) < data[SETSTORESIZE]) {
   throw new IndexOutOfBoundsException("Set store size mismatch");
  }
  int
   as = data[IntSetArray.SETALLOCATEDSIZEINDEXSTART],
   ss = data[IntSetArray.SETUSEDSIZEINDEXSTART],
   se = data[IntSetArray.SETSTOREINDEXSTART],
   ss2 = data[IntSetArray.SETSTORESTART],
   re = data[IntSetArray.SETREVERSEINDEXARRAYSTART];
  // Every slot from the reverse area to the end of the array becomes -1, marking each element as
  // in no set before the sets are filled.
  for (int k=re;k<data.length;k++) {
   data[k] = -1;
  }
  if (CleanArgs.doVerbose()) CleanArgs.verbose("Init here",toHTMLString(data));
  for (int s=0;s<sets.length;s++) {
   // Allocated and used sizes are equal here, so each set built from an array is full and a later
   // add to it throws "Set full.".
   data[as++] = sets[s].length;
   data[ss++] = sets[s].length;
   data[se++] = ss2;
   for (int i=0;i<sets[s].length;i++) {
    data[ss2++] = sets[s][i];
    // The reverse entry of an element is the pair at 2*element: its set number, then its position
    // in that set.
    data[re+2*sets[s][i]] = s;
    data[re+2*sets[s][i]+1] = i;
   }
  }
 }

 /**
  * Creates the appropriate in initial status sized set array.
  * @param data
  * @param sizes
  */
 static void format(int[] data, int[] sizes) {
  if (sizes.length != data[SETCOUNT]) {
   throw new IndexOutOfBoundsException("SetCount mismatch");
  }
  if (U.sum(sizes) < data[SETSTORESIZE]) {
   throw new IndexOutOfBoundsException("Set store size mismatch");
  }
  for (int k=data[SETREVERSEINDEXARRAYSTART];k<data.length;k++) {
   data[k] = -1;
  }
  int
   as = data[IntSetArray.SETALLOCATEDSIZEINDEXSTART],
   ss = data[IntSetArray.SETUSEDSIZEINDEXSTART],
   se = data[IntSetArray.SETSTOREINDEXSTART],
   ss2 = data[IntSetArray.SETSTORESTART];
  for (int s=0;s<sizes.length;s++) {
   data[as++] = sizes[s];
   // Sets start empty; only their store windows are reserved, laid out one after another in the
   // order of sizes.
   data[ss++] = 0;
   data[se++] = ss2;
   ss2 += sizes[s];
  }
 }

 /**
  * @param setCount
  * @param setStoreSize
  * @param elementsRange
  * @return the allocated storage with its descriptor filled in
  */
 static int[] init(int setCount, int setStoreSize, int elementsRange) {
  // Layout is descriptor, then allocated sizes, used sizes and store starts (one int per set
  // each), then the set store, then two ints per element. Example: 2 sets, store 5, range 4 gives
  // 10+6+5+8 = 29 ints.
  int[] data = new int[DESCRIPTORCOUNT+setCount*3+setStoreSize+2*elementsRange];
  data[ALLOCATEDSIZE] = data.length;
  data[STOREDELEMENTSCOUNT] = 0;
  data[SETCOUNT] = setCount;
  data[ELEMENTSRANGE] = elementsRange;
  data[SETSTORESIZE] = setStoreSize;
  data[SETALLOCATEDSIZEINDEXSTART] = DESCRIPTORCOUNT;
  data[SETUSEDSIZEINDEXSTART] = data[SETALLOCATEDSIZEINDEXSTART]+setCount;
  data[SETSTOREINDEXSTART] = data[SETUSEDSIZEINDEXSTART]+setCount;
  data[SETSTORESTART] = data[SETSTOREINDEXSTART]+setCount;
  // The reverse area starts right after the set store, so all element slots lie at or above this
  // index.
  data[SETREVERSEINDEXARRAYSTART] = data[SETSTORESTART]+setStoreSize;
  return data;
 }

public static int getSetCount(int[] storage) {
 return storage[SETCOUNT];
}

public static int getSize(int[] storage) {
 return storage[STOREDELEMENTSCOUNT];
}

public int getSetCount() {
 return storage[SETCOUNT];
}

public int getSize() {
 return storage[STOREDELEMENTSCOUNT];
}

public int getSetSize(int setNo) {
 if (setNo<0||setNo>=getSetCount()) throw new IndexOutOfBoundsException("Invalid setNo "+setNo);
 return storage[storage[SETUSEDSIZEINDEXSTART]+setNo];
}

/**
 * Returns the size of the set in the storageDta
 * @param storage
 * @param setNo
 * @return
 */
public static int getSetSize(int[] storage,int setNo) {
 if (setNo<0||setNo>=getSetCount(storage)) throw new IndexOutOfBoundsException("Invalid setNo "+setNo);
 return storage[storage[SETUSEDSIZEINDEXSTART]+setNo];
}

/**
 * Returns the set which contains the element.
 * @param element
 * @return the set no.
 */
public int getSet(int element) {
 if (element<0||element>=storage[ELEMENTSRANGE]) return -1;
 // Returns -1 both for elements out of range and for elements stored in no set.
 return storage[storage[SETREVERSEINDEXARRAYSTART]+(element<<1)];
}

/**
 * Returns true if any of the sets in array contains the element
 * @param element
 * @return true if contains.
 */
public boolean contains(int element) {
 if (element<0||element>=storage[ELEMENTSRANGE]) return false;
 return storage[storage[SETREVERSEINDEXARRAYSTART]+(element<<1)]>=0;
}

/**
 * Returns true if the <i>element</i> is contained in the <i>set</i>
 * @param set number
 * @param element
 * @return
 */
public boolean contains(int set,int element) {
 if (element<0||element>=storage[ELEMENTSRANGE]) return false;
 return storage[storage[SETREVERSEINDEXARRAYSTART]+(element<<1)] == set;
}

/**
 * Returns true if the element set are contained in the same set.
 * @return
 */
public boolean containsInOneSet(int[] elements) {
 // An empty array throws here; one element in no set gives false even if the others match.
 int set = getSet(elements[0]);
 if (set<0) return false;
 for (int n=1;n<elements.length;n++) if (set != getSet(elements[n])) return false;
 return true;
}

/**
 * Returns true if any of the elements is in any of the sets
 * @param elements
 * @return true if any contained.
 */
public boolean containsAny(int[] elements) {
 for (int i=0;i<elements.length;i++) if (contains(elements[i])) return true;
 return false;
}

public void add(int set,int[] elements) {
 for (int i=0;i<elements.length;i++) this.add(set,elements[i]);
}

public void add(int[][] sets) {
 for (int i=0;i<sets.length;i++) this.add(i,sets[i]);
}

/**
 * @param set
 * @param element
 */
public void add(int set,int element) {
 // An element can belong to only one set across the whole array; a second add throws even for a
 // different set.
 if (contains(element)) throw new IndexOutOfBoundsException("Item already stored "+element);
 if (set<0||set>=getSetCount()) throw new IndexOutOfBoundsException("Invalid setNo "+set);
 int
  allocatedStorePtr = storage[SETALLOCATEDSIZEINDEXSTART]+set,
  storedStorePtr =   storage[SETUSEDSIZEINDEXSTART]+set,
  storeStorePtr =    storage[SETSTOREINDEXSTART]+set,
  storeStart = storage[storeStorePtr];
 // Equal used and allocated sizes mean the set's window is full; a larger used size would mean
 // corrupted storage.
 if (storage[allocatedStorePtr] == storage[storedStorePtr]) throw new IndexOutOfBoundsException("Set full.");
 else if (storage[allocatedStorePtr] < storage[storedStorePtr]) throw new IndexOutOfBoundsException("Consystency error in set store");
 // Negative elements are already turned away by contains() returning false and then... only the
 // upper bound is checked here.
 if (element >= storage[ELEMENTSRANGE]) {
  throw new IndexOutOfBoundsException("Item range "+element);
 } else {
  int reverseIndex = storage[SETREVERSEINDEXARRAYSTART]+(element<<1);
  storage[reverseIndex] = set;
  // The reverse entry records the element's position, which is the used size before the increment
  // below.
  storage[reverseIndex+1] = storage[storedStorePtr];
 }
 storage[storeStart + storage[storedStorePtr]] = element;
 storage[storedStorePtr] ++;
 storage[STOREDELEMENTSCOUNT] ++;
}

public int getMaxSetSize() {
 int maxSetSize = 0;
 for(int set = 0;set<getSetCount();set++){
  int currentSize = getSetSize(set);
  if (currentSize>maxSetSize) maxSetSize = currentSize;
 }
 return maxSetSize;
}

public int[][] get(){
 int[][] result = new int[getSetCount()][];
 for(int set = 0;set<result.length;set++){
  result[set] = get(set);
 }
 return result;
}

public int[] get(int setNo){
 int[] items = new int[getSetSize(setNo)];
 for(int item=0;item<items.length;item++){
  items[item] = get(setNo,item);
 }
 return items;
}

public int get(int setNo,int setSetNo){
 int setSize = getSetSize(setNo);
 if(setSetNo<0||setSetNo>=setSize) throw new IndexOutOfBoundsException("Invalid itemNo "+setSetNo);
 // Three steps: the store-start table gives where the set begins, the item number is added to
 // that, and the element is read there.
 return storage[storage[storage[SETSTOREINDEXSTART]+setNo]+setSetNo];
}

public static int get(int[] intSetArrayStorage,int setNo,int setSetNo){
 int setSize = getSetSize(intSetArrayStorage,setNo);
 if(setSetNo<0||setSetNo>=setSize) throw new IndexOutOfBoundsException("Invalid itemNo "+setSetNo);
  return intSetArrayStorage[intSetArrayStorage[intSetArrayStorage[SETSTOREINDEXSTART]+setNo]+setSetNo];
}

public String toSimpleString(){
 // Initial capacity only; about five characters per stored element, at least 30.
 int desiredSize = Math.max(30,storage[STOREDELEMENTSCOUNT]*5);
 StringBuffer sb = new StringBuffer(desiredSize);
 for(int set = 0;set<getSetCount();set++){
  if (set != 0) sb.append(" ");
  sb.append(set);
  sb.append(": { ");
  for(int setSet = 0;setSet<getSetSize(set);setSet++){
   if (setSet != 0) sb.append(", ");
   sb.append(get(set,setSet));
   sb.append(" ");
  }
  sb.append("}");
 }
 return sb.toString();
}

static String toHTMLString(int[] data){
 int desiredSize = Math.max(50,data[STOREDELEMENTSCOUNT]*15);
 StringBuffer sb = new StringBuffer(desiredSize);
 sb.append("<TABLE>");
 sb.append("<TR>");
 sb.append("<TD>");
 sb.append("<CENTER>");
 sb.append("<B>");
 sb.append("Set");
 sb.append("</B>");
 sb.append("</CENTER>");
 sb.append("</TD>");
 sb.append("<TD>");
 sb.append("<B>");
 sb.append("Items");
 sb.append("</B>");
 sb.append("</TD>");
 sb.append("</TR>");
 for(int set = 0;set<getSetCount(data);set++){
  sb.append("<TR>");
  sb.append("<TD>");
  sb.append("<CENER>");
  sb.append("<B>");
  sb.append(set);
  sb.append("</B>");
  sb.append("</CENTER>");
  sb.append("</TD>");
  int setSize = getSetSize(data,set);
  if (setSize == 0){
   sb.append("<TD>");
   sb.append("EMPTY");
   sb.append("</TD>");
  } else {
   sb.append("<TD>");
   for(int setSet = 0;setSet<setSize;setSet++){
    if (setSet > 0) sb.append(",");
    sb.append(get(data,set,setSet));
   }
   sb.append("</TD>");
  }
  sb.append("</TR>");
 }
 sb.append("</TABLE>");
 sb.append("<BR>");
 sb.append("Allocated: "+data[ALLOCATEDSIZE]+"<BR>");
 sb.append("Set count: "+data[SETCOUNT]+"<BR>");
 sb.append("Elements range: "+data[ELEMENTSRANGE]+"<BR>");
 sb.append("StoredElementsCount: "+data[STOREDELEMENTSCOUNT]+"<BR>");
 sb.append("SetStoreSize: "+data[SETSTORESIZE]+"<BR>");
 sb.append("SetAllocatedSizeIndexStart: "+data[SETALLOCATEDSIZEINDEXSTART]+"<BR>");
 sb.append("SetUsedSizeIndexStart: "+data[SETUSEDSIZEINDEXSTART]+"<BR>");
 sb.append("SetStoreIndexStart: "+data[SETSTOREINDEXSTART]+"<BR>");
 sb.append("SetStoreStart: "+data[SETSTORESTART]+"<BR>");
 sb.append("Set reverse index start: "+data[SETREVERSEINDEXARRAYSTART]+"<BR>");
 int rowLength = 10;
 sb.append("<TABLE border=1 cols="+(rowLength+1)+">");
 sb.append("<TR>");
 sb.append("<TD>");
 sb.append("</TD>");
 for(int i=0;i<rowLength;i++){
  sb.append("<TD>");
  sb.append("<B>");
  sb.append("<CENTER>");
  sb.append(""+i);
  sb.append("</CENTER>");
  sb.append("</B>");
  sb.append("</TD>");
 }
 sb.append("</TR>");

 // Dumps the raw storage ten ints per row, each row headed by the index of its first int; the last
 // row is padded with "---".
 for(int i=0;i<data.length;){
  sb.append("<TR>");
  sb.append("<TD>");
  sb.append("<B>");
  sb.append("<CENTER>");
  sb.append("+"+(i));
  sb.append("</CENTER>");
  sb.append("</B>");
  sb.append("</TD>");
  for(int j=0;j<rowLength;j++){
   if (i<data.length){
    sb.append("<TD>");
    sb.append(""+(data[i++]));
    sb.append("</TD>");
   }else{
    sb.append("<TD>");
    sb.append("---");
    sb.append("</TD>");
   }
  }
  sb.append("</TR>");
 }
 sb.append("</TABLE>");

 return sb.toString();
}

public String toHTMLString(){
 return toHTMLString(storage);
}

/**
 * Overloads equals rather than overriding Object.equals, so collections and equals(Object) do not
 * use it. Order inside a set is ignored; only membership per set is compared.
 */
public boolean equals(IntSetArray A){
 if (A.getSize() != this.getSize()) return false;
 if (A.getSetCount() != this.getSetCount()) return false;
 for(int setNo = 0;setNo<getSetCount();setNo++){
  if (A.getSetSize(setNo) != this.getSetSize(setNo)) return false;
  for(int setSetNo = 0;setSetNo<getSetSize(setNo);setSetNo++){
   if (!A.contains(setNo,get(setNo,setSetNo))) return false;
  }
 }
 return true;
}

}
