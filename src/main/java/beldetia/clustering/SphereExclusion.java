/*
 * Clusters molecular structures by sphere exclusion over chemical fingerprints and turns the
 * clusters into an MGraph. Structures are read from a file, URL, resource or stream into
 * storedMolecules. run() then fingerprints them and picks a center. It sorts the remaining
 * structures by fingerprint distance to that center, moves every structure within the threshold
 * into the center's cluster, and repeats with a new center until none remain. Each center keeps
 * its own sorted distance and index lists, which are compacted after every exclusion and used to
 * choose the next center. Structures must be imported before run(), and run() must come before
 * buildGraph(), because the arrays and cluster table are filled in that order.
 */
package beldetia.clustering;

import beldetia.clustering.gui.JKlustor;
import beldetia.descriptors.CFParameters;
import beldetia.descriptors.ChemicalFingerprint;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MonitorableInputStream;
import beldetia.marvin.util.Environment;
import beldetia.struc.Molecule;
import beldetia.struc.StaticMolecule;
import beldetia.util.FindCodeBase;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import javax.swing.JFrame;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingUtilities;

public class SphereExclusion {
    /**
     * Default cut-off: a structure joins a cluster when its distance to the center is at most this
     * value, inclusive.
     */
    private static final float TANIMOTO_THRESHOLD = 0.15f;

    /**
     * Strategies for choosing the next center; any other value makes selectMolecule return false,
     * so run stops after the first cluster.
     */
    public static final int SELECT_SMALLEST_DISTANCE = 1;
    public static final int SELECT_LARGEST_DISTANCE = 2;
    public static final int SELECT_RANDOMLY = 3;
    
    /**
     * Fingerprint parameters shared by every fingerprint generated in addMolecule.
     */
    private CFParameters cfp = new CFParameters();

	/**
	 * threshold (<T) for exclursion.
	 */
    private float threshold = TANIMOTO_THRESHOLD;
    
    private int selectionMode = SELECT_SMALLEST_DISTANCE;
    /**
     * Created in init only for SELECT_RANDOMLY and only when still null, so a generator assigned
     * beforehand is kept.
     */
    Random randomGenerator = null;

    /**
     * Parsed and prepared molecules from the last import; init turns them into nodes and
     * fingerprints on each run.
     */
    private Vector storedMolecules = new Vector();

	/** MNodes are imported from file. If a mol has invalid format
     *  it won't be imported
     */
	private ArrayList openedNodes = new ArrayList();
    
	/** Number of input structures
     */
    private int inputStructureCount = 0;

	/**
	 * excluded[i]==true iff structure i is excluded
	 */ 
	private boolean[] excluded = null;
	/**
	 * selected[i] is set once structure i has been chosen as a center, and the selection methods
	 * skip such entries.
	 */
	private boolean[] selected = null;

	/**
	 * Fingerprint storage.
	 */
	private ChemicalFingerprint[] fingerprints = null;

	/**
	 * List of structure indexes belonging to the distances of a selected structure.
	 * indexLists maps <Integer> -> int[].
	 */
	private Hashtable indexLists = new Hashtable();

	/**
	 * A list of tanimoto distances to a selected structure.
	 * tanimotoLists maps <Integer> -> float[].
	 */
	private Hashtable tanimotoLists = new Hashtable();

	/**
	 * Current number of unprocessed(not excluded) molecules 
	 * -- the length of largest vector.
	 */
	private int currentLength = -1;

	/**
	 * Clusters to build the graph. Maps the index of a selected mol to
	 * a list of indexes of its cluster members.
	 */
	private Hashtable clusters = new Hashtable();

	/**
	 * Totals printed at the end of run; a singleton is a cluster whose only member is its center.
	 */
	private int clusterCount = 0;
	private int exclusionCount = 0;
	private int singletonCount = 0;

	/**
	 * The index of currently processed molecule
	 */
	private int currentMol = -1;

	/*  Show current state in text mode. 
	*/
	private boolean dump = false;


    /**
     * Demo that clusters a fixed file, then shows the graph in a JKlustor window on the Swing
     * event thread; the graph is set in a second invokeLater so that it happens after the frame
     * has been made visible.
     */
    public static void main(String args[]) {
        try {
        
    		SphereExclusion spex = new SphereExclusion();
    	    spex.importStructures("C:/data/libmcs/omg1000.sdf");
    	    spex.run();
    	    final MGraph graph = spex.buildGraph();


            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                	JFrame mainFrame = new JFrame("Library MCS 0.7");
                    final JKlustor jKlustor = new JKlustor(mainFrame);
                    mainFrame.setLocationRelativeTo(null); 
            	    mainFrame.setVisible(true);
                    
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                          jKlustor.setGraph(graph);
                        }
                    });
                    
                }
            });

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
	/**
	 * Sets the maximum distance of cluster members.
	 */
    public void setTanimotoThreshold(float th) {
		this.threshold = th;
	}
	
	/**
	 * Takes one of the SELECT_ constants; init reads it, and so does the selection after every
	 * exclusion.
	 */
	public void setSelectionMode(int mode) {
		this.selectionMode = mode;
	}
    
    /**
     * Performs sphere exclusion on the imported structures.
     */

   	public void run() {

    	// Each pass builds lists for the current center from the survivors, sorts them, excludes
    	// the leading entries within the threshold, compacts every stored list and picks the next
    	// center; the loop ends once no unexcluded structure remains.
    	long time1 = System.currentTimeMillis();
    
		init();

		boolean select = selectFirstMolecule();

		// The previous center's sorted index list and its exclusion count let createLists take the
		// survivors directly, because after exclusion they are exactly the entries from prevExcl
		// onward.
		int[] prevIdxList = null;
		int prevExcl = 0;
		
		while (select) {
			
			createLists(prevIdxList, prevExcl);
			
			// All per-center lists are keyed by the center's structure index.
			Object key = new Integer(currentMol);
			
			float[] dList = (float[])tanimotoLists.get(key);
			int[] idxList = (int[])indexLists.get(key);
           
			// Sorting in place also reorders the arrays held in the tables, since they are the
			// same objects.
			order(idxList, dList);
			                 
			prevExcl = exclusion(idxList, dList);
			
			updateLists();
			
			prevIdxList = idxList;
			
			select = selectMolecule();
		    
		    dumpln("---> " + currentLength);
		    // Share of the input already excluded, in percent.
		    dumpln("=>" + 100*((float)(inputStructureCount - currentLength)/(float)inputStructureCount) + "%");
			
		}

		long time2 = System.currentTimeMillis();
		
		System.out.println("------------");
		System.out.println("TERMINATED in " + (time2-time1) + " ms.");
    	System.out.println("clusters: " + clusterCount);
    	System.out.println("->singletons: " + singletonCount);
    	System.out.println("excluded: " + exclusionCount);
    	System.out.println("------------");	    
    	
    }
    
    
    /**
     * For each center, adds its node as a cluster, then adds a copy of every member, the center
     * included, tagged with a running cluster number. Hashtable enumeration order is unspecified,
     * so the numbers need not follow center order.
     */
    public MGraph buildGraph() {
		MGraph graph = new MGraph();
		Enumeration i = clusters.keys();
		int clusterID = 0;
		while (i.hasMoreElements()) {
			Integer key = (Integer)i.nextElement();
			MBaseNode cluster = (MBaseNode)openedNodes.get(key.intValue());
			graph.addCluster(cluster, key.intValue());
			ArrayList nodes = (ArrayList)clusters.get(key);
			for (int j=0; j<nodes.size(); j++) {
				MBaseNode n = (MBaseNode)openedNodes.get(((Integer)nodes.get(j)).intValue());
				MBaseNode newCluster = n.copy();
				newCluster.setID(clusterID);
				graph.addNode(cluster, newCluster);
			}
			clusterID++;		
		}		
		return graph;
	}
     
	
	private void init() {
		
		// Clearing restarts structure indices at 0, because addMolecule uses the list size as the
		// next index.
		openedNodes.clear();
		
		// Sized to all stored molecules; if some fail to import, the trailing slots stay null and
		// inputStructureCount is smaller.
		fingerprints = new ChemicalFingerprint[storedMolecules.size()];
		for (int i=0; i<storedMolecules.size(); i++) {
    	 	addMolecule((Molecule)storedMolecules.get(i));
    	}		
		
	    excluded = new boolean[inputStructureCount]; 
	    selected = new boolean[inputStructureCount];
    	currentLength = inputStructureCount;
		
				
		if (selectionMode == SELECT_RANDOMLY && randomGenerator == null) {
			randomGenerator = new Random();
		}
	}
	
	
	private boolean selectFirstMolecule() {
	    // the first mol is always the first mol ...
	    currentMol = 0;
	    selected[currentMol] = true;
		return true;
	}	
	
	
	private boolean selectMolecule() {
		switch(selectionMode) {
			case SELECT_SMALLEST_DISTANCE: return selectMoleculeSmallestDist();
			case SELECT_LARGEST_DISTANCE: return selectMoleculeLargestDist();
			case SELECT_RANDOMLY: return selectMoleculeRandomly();
		}
		return false;
	}
	
	
	/**
	 * Each stored list belongs to an earlier center and is sorted ascending with excluded
	 * structures removed. Its first unselected entry is therefore that center's nearest survivor,
	 * and the smallest such distance over all centers names the next center.
	 */
	private boolean selectMoleculeSmallestDist() {
		
		if (currentLength == 0) {
			return false;
		}
		
		Enumeration i = tanimotoLists.keys();
		float minDistance = Float.MAX_VALUE;
		int minIndex = -1;
		while (i.hasMoreElements()) {
			
			Object key = i.nextElement();
			float[] dist = (float[])tanimotoLists.get(key);
			int[] idx = (int[])indexLists.get(key);

		    int first = 0;
		    while (selected[idx[first]]) {
				++first;
				if (first == currentLength) {
					return false;
				}
			}
			if (dist[first] < minDistance) {
				minDistance = dist[first];
				minIndex = idx[first];
			}			
		}
		
		currentMol = minIndex;
		selected[currentMol] = true;
		return true;
	}

	/**
	 * Mirrors the smallest-distance rule: the last unselected entry of each list is that center's
	 * farthest survivor, and the largest over all centers wins.
	 */
	private boolean selectMoleculeLargestDist() {
		
		if (currentLength == 0) {
			return false;
		}
		
		Enumeration i = tanimotoLists.keys();
		float maxDistance = 0;
		int maxIndex = -1;
		while (i.hasMoreElements()) {
			Object key = i.nextElement();
			float[] dist = (float[])tanimotoLists.get(key);
			int[] idx = (int[])indexLists.get(key);
				
			int last = idx.length-1;
			while (selected[idx[last]]) {
				last--;
				if (last == 0) {
					return false;
				}
			}
			if (dist[last] > maxDistance) {
				maxDistance = dist[last];
				maxIndex = idx[last];
			}			
		}
		
		currentMol = maxIndex;
		selected[currentMol] = true;
		return true;
	}	

	
	private boolean selectMoleculeRandomly() {
		
		if (currentLength == 0) {
			return false;
		}
		
		// r is a rank among unexcluded structures, and the loop maps it to an index. Example:
		// excluded = {true,false,true,false}, currentLength 2, r = 1: ri becomes 0 at i=1 and 1 at
		// i=3, so currentMol is 3.
		int r = randomGenerator.nextInt(currentLength);
		int ri = -1;
        for (int i=0; i<inputStructureCount; i++) {
            if (!excluded[i]) {
                ri++;
            }
            if (ri == r) {
                currentMol = i;
                break;
            }	
        }
		selected[currentMol] = true;
		return true;
	}

	

	
	/**
	 * Computes the tanimoto distances of the remaining structures
	 * to the current molecule and stores them under its index.
	 */
	private void createLists(int[] prevIdxList, int prevExcl) {
		
		dumpln("Creating lists");
		
		Integer key = new Integer(currentMol);
		// Both arrays hold only survivors, so their length is currentLength; idxList[i] is the
		// structure whose distance is dList[i].
		float[] dList = new float[currentLength];
		int[] idxList = new int[currentLength];

		// On the first pass nothing is excluded, so currentLength equals inputStructureCount and
		// the identity list covers every structure.
		if (prevIdxList == null) {
			for (int i=0; i<inputStructureCount; i++) {
				idxList[i] = i;
			}
		} else {
			// Example: with five structures, center 0 sorts to idx {0,2,4,1,3} with distances
			// {0,0.1,0.2,0.4,0.7}. At threshold 0.15 two are excluded, so this list is copied from
			// offset 2 as {4,1,3}.
			System.arraycopy(prevIdxList, prevExcl, idxList, 0, currentLength);
		}

		for (int i=0; i<currentLength; i++) {
			// The center gets distance 0 without a fingerprint comparison, which puts it first
			// after sorting and makes it a member of its own cluster.
			if (idxList[i] == currentMol) {
				dList[i] = 0f;
			} else {
				// The value from getTanimoto is used as a distance: smaller means closer, and both
				// the sort and the threshold rely on that.
				dList[i] = fingerprints[currentMol].getTanimoto(fingerprints[idxList[i]]);
			}
		}
		tanimotoLists.put(key, dList);
		indexLists.put(key, idxList);
		dumpln("    done.");
		dumpln("------------");
	}
	
	private int exclusion(int[] idxList, float[] vList) {

		// Relies on vList being sorted ascending: the loop stops at the first value above the
		// threshold, so the members form a prefix. The prefix length is returned, and run passes
		// it on as the offset of the survivors.
		int exCount = 0;
		dumpln("Exclusion");
		dump(currentMol + " | ");
		ArrayList cluster = new ArrayList();
			for (int i=0; (i<currentLength && vList[i] <= threshold); i++) {
				cluster.add(new Integer(idxList[i]));
				excluded[idxList[i]] = true;
				exCount++;
				dump(idxList[i] + ", ");
			}
		if (exCount > 0) {
			// A count of one means only the center itself fell within the threshold.
			if (exCount==1) {
				singletonCount++;
			}
			currentLength -= exCount;
			exclusionCount += exCount;
			clusterCount++;
			clusters.put(new Integer(currentMol), cluster);
		}
		dumpln("\n" + exCount + " structures excluded.");
		dumpln("------------");
		return exCount;
	}
	
	private void updateLists() {
		// Rebuilds every center's lists, the current one included, keeping only unexcluded entries
		// in their existing order. Sorted lists therefore stay sorted, and all of them have length
		// currentLength.
		Enumeration i = tanimotoLists.keys();
	    while (i.hasMoreElements()) {
			Object key = i.nextElement();
			float[] dist = (float[])tanimotoLists.get(key);
			int[] idx = (int[])indexLists.get(key);
			float[] newdist = new float[currentLength];
			int[] newidx = new int[currentLength];
			int k = 0;
			for (int j=0; j<idx.length; j++) {
				if (excluded[idx[j]]) {
				} else {
					newidx[k] = idx[j];
					newdist[k] = dist[j];
					k++;
				}
			}
			tanimotoLists.remove(key);
			indexLists.remove(key);
			tanimotoLists.put(key, newdist);
			indexLists.put(key, newidx);

		}
	}	
		

	private void order(int[] idxList, float[] vList) {
		// Exchange sort, ascending by distance, that moves idxList entries in step so each index
		// stays paired with its value; its cost is quadratic in the list length.
		for (int i=0; i<vList.length-1; i++) {
			for (int j=i+1; j<vList.length; j++) {
				if (vList[i] > vList[j]) {
					float tmp = vList[i];
					int tmpi = idxList[i];
					vList[i] = vList[j];
					idxList[i] = idxList[j];
					vList[j] = tmp;
					idxList[j] = tmpi;
				}
			}
		}
		dump(idxList);
	}

    public void addMolecule(Molecule mol) {
        this.addMolecule(new StaticMolecule(mol));
    }
    
    public void addMolecule(StaticMolecule mol) {
        try {
           	// Needs the fingerprints array allocated by init, since the node's index cid is also
           	// its slot there. Any exception skips the structure without using up an index, because
           	// cid comes from openedNodes, which grows only on success.
           	MBaseNode newNode = new SimpleMoleculeNode(mol);
			ChemicalFingerprint cf = new ChemicalFingerprint(cfp);
			cf.generate(mol.toMolecule());
			int cid = openedNodes.size();
			newNode.setID(cid);
            newNode.setProperty("ID", "" + cid);
			newNode.setPropertyObject("CF", cf);
			fingerprints[cid] = cf;
		    openedNodes.add(newNode);
		    // The input count follows successful imports only.
		    this.inputStructureCount = openedNodes.size();
        } catch (Exception e) {
            System.err.println("Failed to import structure, skipped.\n" + e.getMessage());
        }
    }
    
    public void importStructures(String fileName) throws IOException {
        this.importStructures(SphereExclusion.getInputStream(fileName));
    }
    
    /**
     * Errors are printed, not rethrown, so a failed read leaves storedMolecules holding whatever
     * was read before the failure.
     */
    public void importStructures(InputStream is) throws IOException {
        try {
            readStructures(is);
        } catch(Throwable ex) {
            ex.printStackTrace();
        }
    }
    
    public void readStructures(InputStream is) throws Exception {
        // Each read replaces any earlier import; reading stops when the importer returns null.
        this.storedMolecules.clear();

    	MolImporter molimp = getMolImporter(is);
		Molecule mol = readNext(molimp);
		while (mol != null) {
		    this.storedMolecules.add(mol);
			mol = readNext(molimp);
		}
    }
    
    
    private Molecule readNext(MolImporter molimp) throws IOException {
	    Molecule mol = molimp.read();
		return (mol != null) ? prepare(mol) : null;
    }
    
    private Molecule prepare(Molecule mol) {
    	// Aromatizes the molecule, gives it 2D coordinates when it has fewer than two dimensions,
    	// and computes hybridization before fingerprinting.
    	mol.aromatize();
       	if (mol.getDim() < 2) {
       		mol.clean(2,"");
       	}
    	mol.calcHybridization();
    	return mol;
    }
    
    private MolImporter getMolImporter(InputStream is) throws Exception {
        // A null stream means reading from standard input.
        if (is == null) {
            is = System.in;
        } 
        return new MolImporter(new MolInputStream(is));
    }

    /**
     * Only the scheme prefix is checked, and one slash is enough, so "file:/data/x.sdf" counts as
     * a URL.
     */
    public static boolean isURL(final String path) {
        return
            path.startsWith("http:/") || path.startsWith("https:/") ||
            path.startsWith("ftp:/") || path.startsWith("file:/");
    }

    public static InputStream getInputStream(final String s) throws java.io.IOException {

        // Tries, in order, a URL, a local file, the same path under the code base directory, a
        // class-path resource, and finally the string's own bytes, so inline structure text can be
        // passed instead of a name. Every source is wrapped in a progress monitor and a buffer,
        // then decompressed according to a .gz or .zip suffix.
        InputStream source;
        if (isURL(s)) {
            URL u = new URL(s);
            URLConnection conn = u.openConnection();
            InputStream is = conn.getInputStream();
            // The content length lets the monitor report progress; URLConnection returns -1 when
            // it is unknown.
            source = new MonitorableInputStream(is, conn.getContentLength());
        } else {
            File f = new File(s);
            if (f.exists()) {
                source = new FileInputStream(f);
            } else {
                File codeBaseFile = new File(FindCodeBase.getCodeBaseDir() + File.separator + s);
                if (codeBaseFile.exists()) {
                    source = new FileInputStream(codeBaseFile);
                } else {
                    source = Environment.getResourceAsStream(SphereExclusion.class, "/" + s);
                    if (source == null) {
                        // fall back to treating the string itself as the data
                        source = new ByteArrayInputStream(s.getBytes());
                    }
                }
            }
        }
        InputStream is = new BufferedInputStream(new ProgressMonitorInputStream(null, "Reading " + s, source));
        if (s.endsWith(".gz")) {
            return new GZIPInputStream(is);
        } else if (s.endsWith(".zip")) {
            System.out.println("zipped");
            return new ZipInputStream(is);
        }
        return is;
    }	
    
    
    

	private void dump(String s) {
		if (dump) {
			System.out.print(s);
		}
	}
	private void dumpln(String s) {
		if (dump) {
			System.out.println(s);
		}
	}
	private void dump(float[] list) {
		if (dump) {	
	   		// Prints ten values on the first line and nine on each later line, since a line break
	   		// follows every index that is a positive multiple of nine.
	   		for (int i=0; i<list.length; i++) {
				if (i>0 && i%9==0)
					System.out.println(list[i]);
				else
					System.out.print(list[i] + ", ");
			}
			System.out.println("");
			}	
	}
	private void dump(int[] list) {
		if (dump) {	
			for (int i=0; i<list.length; i++) {
				if (i>0 && i%9==0)
					System.out.println(list[i]);
				else
					System.out.print(list[i] + ", ");
			}
			System.out.println("");
			}	
	}

}
