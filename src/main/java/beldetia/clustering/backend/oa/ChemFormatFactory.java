/*
 * Turns command-line style settings into the objects a molecule clustering run needs: format
 * objects, console or file print streams, output actions created by reflection, and a single HC
 * instance. Input locations are collected without duplicates and then read lazily as one molecule
 * stream, with one importer-backed iterator per location chained by SuperIterator and raw
 * decorators applied to each molecule as it is read. Storage options (leaves, raw molecules,
 * SMILES, descriptors) and the descriptor must be fixed before constructHC, which reads them once.
 * After that, the retrieval getters give back stored leaf data, or rebuild it from the stored
 * SMILES.
 */
package beldetia.clustering.backend.oa;

import beldetia.clustering.backend.Entity;
import beldetia.clustering.backend.EntityProperties;
import beldetia.clustering.backend.HC;
import beldetia.clustering.backend.HC.Callback;
import beldetia.clustering.backend.HC.RetrieveDescriptor;
import beldetia.clustering.backend.HC.RetrievePropertyObject;
import beldetia.clustering.backend.HC.StoreAdditionalDescriptor;
import beldetia.clustering.backend.HC.StoreAdditionalMolS;
import beldetia.clustering.boundary.CDescriptor;
import beldetia.clustering.boundary.CFPDFactory;
import beldetia.clustering.boundary.ComparableDescriptor;
import beldetia.clustering.util.RandomAccess;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MonitorableInputStream;
import beldetia.marvin.modelling.util.U;
import beldetia.marvin.util.Environment;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.util.FindCodeBase;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import javax.swing.ProgressMonitorInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds mutable configuration for one clustering run; constructHC may succeed only once per
 * instance.
 */
public class ChemFormatFactory implements FormatFactory<Molecule,String>{
    Log log = LogFactory.getLog(ChemFormatFactory.class);
    public ChemFormatFactory() {
    }
    public ChemFormat construct(String f) {
        if(log.isDebugEnabled()) log.debug("Construct " + f);
        // Any name starting with "smi" in any case, such as "SMI" or "smiles", and also a null or
        // empty name, selects SMILES.
        if(f==null || f.length()==0|| f.equalsIgnoreCase("smiles")|| f.toLowerCase().startsWith("smi"))
            return new ChemFormat(this,ChemFormat.format.smiles);
        if(f.equalsIgnoreCase("sdf")) return new ChemFormat(this,ChemFormat.format.sdf);
        // Every other name, for example "mol", yields null, so callers must check the result.
        return null;
    }
    public CreatePS<PrintStream> getPS(String spec) {
        if(log.isDebugEnabled()) log.debug("getPS " + spec);
        // Only the exact specs "-" and "-2" go to the console; something like "-2x" is treated as
        // a file spec.
        if(!(spec.equals("-") || spec.equals("-2"))) return new FilePS(spec);
        return new ConsolePS(spec);
    }
    
    /**
     * The action class must have a public constructor taking (FormatFactory, String[]); param must
     * not be null, and it is split on ':' so "a:b" becomes {"a","b"}.
     */
    public OutputAction createOutputAction(Class oa, String param) throws OAException {
        try {
            if(log.isDebugEnabled()) log.debug("Create output action " + oa.getName() + " params: " + param);
            String[] opts = param.split(":");
            if(log.isTraceEnabled()) log.trace("Split options: " + U.sel(opts));
            Constructor c = oa.getConstructor(FormatFactory.class,String[].class);
            OutputAction ac = (OutputAction)c.newInstance(this,opts);
            // Sets the flag directly, without the hc check that setLeavesRequired applies, so it
            // only affects an HC built after this call.
            if(ac.isLeavesRequested()) {
                if(log.isTraceEnabled()) log.trace("Leaves required by the output action.");
                leavesRequired=true;
            }
            return ac;
        } catch (InstantiationException ex) {
            throw new OAException("Internal error",ex);
        } catch (IllegalAccessException ex) {
            throw new OAException("Internal error",ex);
        } catch (IllegalArgumentException ex) {
            throw new OAException("Internal error",ex);
        } catch (InvocationTargetException ex) {
            throw new OAException("Internal error",ex);
        } catch (NoSuchMethodException ex) {
            throw new OAException("Internal error",ex);
        } catch (SecurityException ex) {
            throw new OAException("Internal error",ex);
        }
    }

    private Class[] actions=null;
    /**
     * Builds the list of the four known action classes on first use; synchronized so concurrent
     * callers share one array.
     */
    public synchronized Class[] getActions() {
        if(actions==null) actions=new Class[]{OAWrClus.class, OAWrMols.class, OAWrStat.class,OAEmpty.class};
        return actions;
    }
    /**
     * Each candidate is instantiated through its no-argument constructor just to read its short
     * name, so every listed class needs one; names match case-insensitively, the first match wins,
     * and an unknown name throws.
     */
    public Class getAction(String shortName) throws OAException {
        Class[] a=getActions();
        for(int i=0;i<a.length;i++) {
            try {
                OutputAction ac=(OutputAction)a[i].newInstance();
                if(!ac.getShortName().equalsIgnoreCase(shortName)) continue;
                return a[i];
            } catch (InstantiationException e) {
                throw new OAException("Internal error",e);
            } catch (IllegalAccessException e) {
                throw new OAException("Internal error",e);
            }
        }
        throw new OAException("Action not found: "+shortName);
    }
    public OutputAction createOutputAction(Class oa) throws OAException {
        try {
            return (OutputAction)oa.newInstance();
        } catch (InstantiationException ex) {
           throw new OAException("Internal error",ex);
        } catch (IllegalAccessException ex) {
            throw new OAException("Internal error",ex);
        }
    }
    ComparableDescriptor desc = null;
    /**
     * Falls back to the CFPDFactory default descriptor; once this has run, setDescriptor always
     * throws because desc is no longer null.
     */
    public ComparableDescriptor getDescriptor() {
        if(desc==null) desc = new CFPDFactory().getDescriptor(null);
        return desc;
    }
    /**
     * Can succeed only once, and only before getDescriptor or anything that calls it (constructHC,
     * getRetrieveLeaveDescriptor).
     */
    public void setDescriptor(ComparableDescriptor desc) {
        if(this.desc!=null) throw new IllegalStateException("Descriptor already specified");
        if(desc==null) throw new NullPointerException("No descriptor given");
        this.desc=desc;
    }
    public boolean isDescriptorSet() {
        return (desc!=null);
    }
    HC hc=null;
    /**
     * Fails if called a second time. The batch size is copied here, so a later setBatchSize does
     * not reach the HC. The store decorators are attached only when leaves are stored, so the
     * storage setters must be called before this.
     */
    public HC constructHC(int l) {
        if(hc!=null) throw new IllegalStateException("HC already constructed");
        hc = new HC(isLeavesStored(),l,getDescriptor());
        hc.setBatchSize(batchSize);
        if(isLeavesStored()) {
            hc.addRDDecorator(storeDescriptor);
            hc.addRMDecorator(storeRaw);
            hc.addRMDecorator(storeIntermediare);
        }
        return hc;
    }
    Vector<String> inputLocations = new Vector<String>();
    /**
     * Duplicates are found by a linear scan using exact string equality, so "a.sdf" and "./a.sdf"
     * both count as separate inputs; on a duplicate it logs and returns false.
     */
    public boolean addInputLocation(String s) {
        boolean dupeFound=false;
        for(int i=0;i<inputLocations.size();i++) {
            if(inputLocations.get(i).equals(s)) {
                dupeFound=true;
                break;
            }
        }
        if(dupeFound) {
            log.error("Duplicate input found: " + s +" Only first occurence processed.");
            return false;
        }
        inputLocations.add(s);
        return true;
    }
    public int getInputCount() {
        return inputLocations.size();
    }
    
    /**
     * Each call starts a fresh pass over the locations, and each input is opened only when the
     * previous one is exhausted.
     */
    public IteratorWithException<Molecule,IOException> iterateInputs() {
        return new SuperIterator<Molecule,IOException>(iterateMultipleInputs());
    }
    int batchSize=1000;
    public void setBatchSize(int bs) {
        batchSize=bs;
    }
    public int getBatchSize() {
        return batchSize;
    }

    /**
     * Flattens an iterator of iterators into one sequence, skipping inner iterators that yield
     * nothing.
     */
    public static class SuperIterator<T,E extends Exception> extends IteratorAdapter<T,E> {
        IteratorWithException<IteratorWithException<T,E>,E> base;
        IteratorWithException<T,E> current;
        public SuperIterator(IteratorWithException<IteratorWithException<T,E>,E> base) {
            this.base = base;
            current=null;
        }
        @Override
        T fetchNext() throws E {
            for(;;) {
                // Moves to the next inner iterator whenever the current one is missing or
                // exhausted, and loops until an element is found or the outer iterator runs out.
                if(current==null || !current.hasNext()) {
                    if(!base.hasNext()) {
                        // IteratorAdapter marks the end after this null, so fetchNext is not
                        // called again and base is not used after being cleared.
                        base=null;
                        return null;
                    }
                    current=base.next();
                }
                else return current.next();
            }
        }
    }
    /**
     * Looks one element ahead by caching the result of fetchNext. A null from fetchNext marks the
     * end for good, so these sequences cannot carry null elements.
     */
    public abstract static class IteratorAdapter<T,E extends Exception> implements IteratorWithException<T,E> {
        boolean endReached=false;
        T next = null;
        abstract T fetchNext() throws E;
        public boolean hasNext() throws E {
            if(endReached) return false;
            if(next==null) {
                next=fetchNext();
                if(next==null) {
                    endReached=true;
                    return false;
                }
            }
            return true;
        }
        /**
         * Past the end, this returns null instead of throwing NoSuchElementException.
         */
        public T next() throws E {
            if(hasNext()) {
                T n = next;
                next=null;
                return n;
            } else return null;
        }
        public void remove() {
            throw new UnsupportedOperationException("Remove not supported.");
        }
    }
    
    public static IteratorWithException<Molecule,IOException> iterateInput(final String input) throws IOException {
        return iterateInput(input, null);
    }
    /**
     * The stream is opened right away, so resolution and open errors surface here, while parse
     * errors surface only during iteration.
     */
    public static IteratorWithException<Molecule,IOException> iterateInput(final String input,final Iterable<Callback<Molecule>> rawDecorators) throws IOException {
        InputStream is = getInputStream(input,false);
        final MolImporter mi = new MolImporter(is,"c");
        return new IteratorAdapter<Molecule,IOException>() {
            @Override
            Molecule fetchNext() throws IOException {
                // Decorators get null for both entity arguments and only see the molecule. They
                // may change it in place before it is returned.
                try {
                    Molecule m = mi.read();
                    if(rawDecorators!=null) {
                        for(Callback<Molecule> d: rawDecorators) {
                            d.processNewLeaf(null, null, m);
                        }
                    }
                    return m;
                } catch (Exception e) {
                    return null;
                }
            }
            @Override
            public String toString() {
                return input;
            }
        };
    }
    /**
     * Iterates the live inputLocations vector. rawDecorators is read each time an input is opened,
     * so decorators added mid-iteration apply to later inputs.
     */
    public IteratorWithException<IteratorWithException<Molecule,IOException>,IOException> iterateMultipleInputs() {
        try {
            final Iterator<String> si = inputLocations.iterator();
            return new IteratorAdapter<IteratorWithException<Molecule,IOException>,IOException>() {
                @Override
                IteratorWithException<Molecule, IOException> fetchNext() throws IOException {
                    if(si.hasNext()) return iterateInput(si.next(),rawDecorators);
                    return null;
                }
            };
        } finally {
            
        }
    }  
   
    /**
     * Includes "file:/" so local file URLs go through URLConnection rather than the plain-file
     * branch.
     */
    private static boolean isURL(String path) {
        return path.startsWith("http:/") || path.startsWith("https:/") || path.startsWith("ftp:/") || path.startsWith("file:/");
    }
    /**
     * Resolves the spec in this order: "-" for standard input, a URL, an existing path, a path
     * under the code base directory, a classpath resource with a leading "/", and finally the spec
     * text itself as inline data, so an input like a bare SMILES string is read as that molecule.
     */
    private static InputStream getInputStream(String s,boolean monitorProgress) throws IOException {
        InputStream in;
        if(s.equals("-")) in=System.in;
        else if(isURL(s)){
            URLConnection conn=(new URL(s)).openConnection();
            InputStream is = conn.getInputStream();
            in=new MonitorableInputStream(is,conn.getContentLength());
         } else {
            File f=new File(s);
            if(f.exists()) in = new FileInputStream(f);
            else {
                File codeBaseFile = new File(FindCodeBase.getCodeBaseDir()+File.separator+s);
                if(codeBaseFile.exists()) in=new FileInputStream(codeBaseFile); 
                else {
                    in = Environment.getResourceAsStream(ChemFormatFactory.class, "/"+s);
                    // neither file nor resource: the string itself is taken as the data
                    if(in==null) in=new ByteArrayInputStream(s.getBytes());
                }
            }
        }
        // Decompression wraps the buffered stream and is chosen only from the spec's suffix, not
        // from the content.
        InputStream is = new BufferedInputStream(monitorProgress ? new ProgressMonitorInputStream(null,"Reading " + s,in) : in);
        if(s.endsWith(".gz")) is = new GZIPInputStream(is);
        else if(s.endsWith(".zip")) {
            System.out.println("zipped");
            is = new ZipInputStream(is);
        }
        return is;
    }
    /**
     * Raw decorator that keeps only the largest fragment of a multi-fragment molecule. It passes 0
     * to Callback, and addRawDecorator accepts only callbacks whose hierarchy position is 0.
     */
    public static class LFin extends Callback<Molecule> {
        Log log = LogFactory.getLog(LFin.class);
        public LFin() {
            super(0);
        }
        @Override
        public void processNewLeaf(Entity node,Entity rawnode, Molecule rawmol) {
            if(rawmol.getFragCount()>1) {
                if(log.isDebugEnabled()) {
                    try {
                        log.debug("Multi fragment input molecule: " + rawmol.toFormat("smiles"));
                    } catch (Exception e) {
                        if(log.isErrorEnabled()) log.error("Error printint info.",e);
                    }
                }
                SelectionMolecule[] sm=rawmol.findFrags();
                // Picks the fragment with the most atoms, and ties go to the earliest; for
                // fragment sizes 3, 12 and 12 it keeps index 1.
                int mi=0;
                for(int i=1;i<sm.length;i++) {
                    if(sm[i].getAtomCount()>sm[mi].getAtomCount()) mi=i;
                }
                for(int i=0;i<sm.length;i++) {
                    if(i!=mi) {
                        // Atoms are removed from the molecule itself, so the iterator hands out
                        // the stripped molecule and later decorators see it too.
                        for(int j=sm[i].getAtomCount()-1;j>=0;j--) rawmol.removeAtom(sm[i].getAtom(j));
                    }
                }
                if(log.isDebugEnabled()) {
                    try {
                        log.debug("After smaller fragmenst removed: " + rawmol.toFormat("smiles"));
                    } catch (Exception e) {
                        if(log.isErrorEnabled()) log.error("Error printint info.",e);
                    }
                }
            }
        }
    }
    boolean leavesRequired=false;
    /**
     * Must be called before constructHC, because HC reads the leaves flag at construction.
     */
    public void setLeavesRequired(){
        if(hc!=null) throw new IllegalStateException("HC already constructed");
        leavesRequired=true;
    }
    Vector<Callback<Molecule>> rawDecorators=null;
    HC.StoreAdditionalRawmol storeRaw=null;
    RetrievePropertyObject<Molecule> retrieveRaw=null;
    public boolean isRawStored() {
        return storeRaw!=null;
    }
    /**
     * Repeated calls are harmless; like the other storage setters, it must come before
     * constructHC.
     */
    public void setStoreRawInput() {
        if(hc!=null) throw new IllegalStateException("HC already constructed");
        if(isRawStored()) return;
        storeRaw = new HC. StoreAdditionalRawmol("BELDETIA.CLUSTERING.RAWINPUTMOL");
    }
    /**
     * The list is created even when the callback is rejected.
     */
    public void addRawDecorator(Callback<Molecule> d) {
        if(rawDecorators==null) rawDecorators=new Vector<Callback<Molecule>>();
        // only callbacks at hierarchy position 0 are kept
        if(d.getHierarchyPosition()!=0) return;
        rawDecorators.add(d);
    }
    /**
     * Prefers stored raw molecules. Otherwise it parses the stored SMILES on every lookup,
     * returning null if parsing fails. If neither is stored it returns null, and the check runs
     * again on the next call because nothing is cached.
     */
    public RetrievePropertyObject<Molecule> getRetrieveLeaveRaw() {
        if(retrieveRaw==null) {
            if(storeRaw!=null) retrieveRaw=storeRaw;
            else {
                final RetrievePropertyObject<String> rs = getRetrieveLeaveIntermediate();
                if(rs!=null) {
                    retrieveRaw = new RetrievePropertyObject<Molecule>() {
                        public Molecule getPropertyObject(Entity node) {
                            try {
                                return MolImporter.importMol(rs.getPropertyObject(node));
                            } catch (MolFormatException e) {
                                if(log.isWarnEnabled()) log.warn("Unable to parse stored source",e);
                                return null;
                            }
                        }
                        public Molecule getPropertyObject(EntityProperties node) {
                            try {
                                return MolImporter.importMol(rs.getPropertyObject(node));
                            } catch (MolFormatException e) {
                                if(log.isWarnEnabled()) log.warn("Unable to parse stored source",e);
                                return null;
                            }
                        }
 
                    };
                }
            }
        }
        return retrieveRaw;
    }
    StoreAdditionalMolS storeIntermediare=null;
    RetrievePropertyObject<String> retrieveSmiles=null;
    public boolean isIntermediateStored() {
        return storeIntermediare != null;
    }
    /**
     * Makes each leaf be stored as a SMILES string under a fixed property key.
     */
    public void setStoreIntermediate() {
        if(hc!=null) throw new IllegalStateException("HC already constructed");
        if(isIntermediateStored()) return;
        storeIntermediare = new HC.StoreAdditionalMolS("BELDETIA.CLUSTERING.LEAVESMILES","smiles");
    }
    /**
     * Returns null unless setStoreIntermediate was called; the wrapper is created once and reads
     * the stored string for both node types.
     */
    public RetrievePropertyObject<String> getRetrieveLeaveIntermediate() {
        if(!isIntermediateStored()) return null;
        if(retrieveSmiles==null) retrieveSmiles=new RetrievePropertyObject<String>() {
            public String getPropertyObject(Entity node) {
                return storeIntermediare.getPropertyString(node);
            }
            public String getPropertyObject(EntityProperties node) {
                return storeIntermediare.getPropertyString(node);
            }

        };
        return retrieveSmiles;
    }
    StoreAdditionalDescriptor storeDescriptor = null;
    RetrieveDescriptor retrieveDescriptor = null;

    public boolean isLeavesStored() {
        return leavesRequired;
    }
    public boolean isDescriptorsStored() {
        return storeDescriptor!=null;
    }
    public void setStoreDescriptors() {
        if(hc!=null) throw new IllegalStateException("HC already constructed");
        if(isDescriptorsStored()) return;
        storeDescriptor = new HC.StoreAdditionalDescriptor("BELDETIA.CLUSTERING.LEAVEDESCRIPTOR");
    }

    /**
     * Returns null unless leaves are stored. It prefers stored descriptors and otherwise
     * recomputes them from the stored SMILES with the current descriptor, captured here, so
     * setDescriptor can no longer succeed afterwards. Any failure gives a null descriptor, and
     * lookups by EntityProperties are unsupported on the recompute path.
     */
    public RetrieveDescriptor getRetrieveLeaveDescriptor() {
        if(!isLeavesStored()) return null;
        if(retrieveDescriptor==null) {
            if(isDescriptorsStored()) retrieveDescriptor = storeDescriptor;
            else {
                final RetrievePropertyObject<String> smi = getRetrieveLeaveIntermediate();
                final ComparableDescriptor dd = getDescriptor();
                if(smi != null) retrieveDescriptor = new HC.RetrieveDescriptor() {

                    public CDescriptor getDescriptor(Entity node) {
                        try {
                            String s =smi.getPropertyObject(node);
                            Molecule m = MolImporter.importMol(s);
                            return dd.constructDescriptor(m);
                        } catch (Exception e) {
                            return null;
                        }
                    }

                    public CDescriptor getPropertyObject(Entity node) {
                        return getDescriptor(node);
                    }

                    public CDescriptor getPropertyObject(EntityProperties node) {
                        throw new UnsupportedOperationException("Not supported yet.");
                    }

                    public CDescriptor getDescriptor(EntityProperties node) {
                        throw new UnsupportedOperationException("Not supported yet.");
                    }
                };
            }
        }
        return retrieveDescriptor;
    }
    /**
     * Returns a view indexed by leaf position in the HC tree, so constructHC must have run before
     * size or get is used; on the recompute path every get rebuilds the descriptor.
     */
    public RandomAccess<CDescriptor> getLeaveDescriptors() {
        if(!isLeavesStored()) return null;
        final RetrieveDescriptor rld = getRetrieveLeaveDescriptor();
        if(rld==null) return null;
        return new RandomAccess<CDescriptor>() {

            public int size() {
                return hc.getLeavesCount();
            }
            public CDescriptor get(int i) {
                return rld.getDescriptor(hc.getTree().getLeaf(i));
            }

            public int indexOf(CDescriptor e) {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            public int getCC() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            public boolean isGetSupported() {
                return true;
            }

         };
    }
}
