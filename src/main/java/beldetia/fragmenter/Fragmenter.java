package beldetia.fragmenter;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.jchem.version.VersionInfo;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.reaction.ReactionUtil;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.util.BondClassifier;
import beldetia.util.CLQ;
import beldetia.util.ConfigTools;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

/**
 * Base class for exhaustive and non-exhaustive fragmenters.
 * <p>Fragmentation is done by breaking at pre-identified cuttable chemical bonds.</p>
 */
public abstract class Fragmenter implements Licensable {

    private static final String lineSep = System.getProperty("line.separator");
    
    private static final String helptext =
    	lineSep +
    	"Fragmenter " + VersionInfo.JCHEM_VERSION + ", (C) 1999-2011 Sample Labs." + lineSep +
		"Fragments molecules by predefined cleaving transformations." + lineSep +
    	"Usage:" + lineSep +
    	"  fragment -c <config file> [options] [input files/strings]" + lineSep +
    	lineSep +
    	"General options: " + lineSep +
    	"  -h, --help                          this help message" + lineSep +
    	"  -c, --config <filepath>             configuration XML file" + lineSep +
    	"  -x, --fragment-count <count>        the maximum number of fragments" + lineSep +
    	"                                      per fragment set (default: unlimited)" + lineSep +
    	"  -y, --set-count <count>             the maximum number of fragment sets" + lineSep +
    	"                                      per molecule (default: unlimited)" + lineSep +
    	"  -e, --extensive                     include extendable cut sets" + lineSep +
    	"  -i, --id <SDF tag>                  SDFile tag that stores the molecule ID" + lineSep +
    	"                                      (default ID: the molecule index)" + lineSep +
    	"  -s, --statistics <SDF tag>          SDFile tag that stores data used later" + lineSep +
    	"                                      for making statistics (default: none)" + lineSep +
    	"  -g, --ignore-error                  continue with next molecule on error" + lineSep +
    	lineSep +
    	"Output options: " + lineSep +
    	"  -f, --format <format>               output file format (default: cxsmiles)" + lineSep +
    	"  -o, --output <filepath>             output file path (default: stdout)" + lineSep +
    	"  -k, --skip-unfragmented             skip unfragmented molecules in output" + lineSep +
    	"  -d, --data <N|L|I|LI>               fragment cut-data:" + lineSep +
    	"                                      N:  no data stored" + lineSep +
    	"                                      L:  in atom labels" + lineSep +
    	"                                      I:  in fragment ID" + lineSep +
    	"                                      LI: in both atom labels and fragment ID" + lineSep +
    	"                                      (default: LI)" + lineSep +
    	"  -p, --attachment-point <N|S|A>      fragment attachment points:" + lineSep +
    	"                                      N:  no marker atoms" + lineSep +
    	"                                      S:  denoted by any-atom (star) markers" + lineSep +
    	"                                      A:  denoted by Al and Ar atom markers" + lineSep +
    	"                                          (Al: aliphatic, Ar: aromatic)" + lineSep +
    	"                                      (default: N)" + lineSep +
    	lineSep + 
    	"Examples:" + lineSep +
    	"  fragment -c Fragmenter.xml in.sdf -x 3 -f sdf -o out.sdf" + lineSep +
        "  fragment -c Fragmenter.xml in.sdf -s DATA -o out.cxsmiles" + lineSep;
    
    /**
     * These are the atomic numbers of aluminium and argon, used as marker atoms for aliphatic and
     * aromatic attachment points in ATTACH_AL_AR mode.
     */
    static final int ATNO_AL = 13;
    static final int ATNO_AR = 18;
    
    public final static int ATTACH_NONE = 0; // no attachment points
    public final static int ATTACH_ANY_ATOM = 1; // attachment points denoted with star (any atoms)
    public final static int ATTACH_AL_AR = 2; // aliphatic and aromatic atoms are marked differently
    private int attachmentPointType = ATTACH_NONE;
    
    private static final String DEF_SOURCETAG = "SOURCE";
    
    /**
     * Two atom maps are packed into one int of cutbondmaps. The map of the lower-indexed atom goes
     * into the bits above MSHIFT and the other map into the low MSHIFT bits. Maps must stay below
     * MAXMAPS (1024) to survive the round trip; for example, maps 3 and 5 pack to 3 << 10 | 5 =
     * 3077.
     */
    private static final int MAXMAPS = 1 << 10;
    private static final int MSHIFT = 10;
    private static final int MMASK = MAXMAPS - 1;
    
    protected String licenseEnvironment = "";

    /**
     * Search state for one reaction. bonds lists every reactant bond as an atom index pair, cuts
     * is the subset the reaction breaks, and maps holds the atom map pair of each cut at the same
     * position. reactionID stays null until collect is called.
     */
    static class CutBondSearch {
        
        MolSearch searcher = null;
        String reactionID = null;
        
        int[][] bonds = null;
        int[][] cuts = null;
        int[][] maps = null;
        
        public CutBondSearch(MolSearch searcher, int[][] bonds, int[][] cuts, int[][] maps) {
            this.searcher = searcher;
            this.bonds = bonds;
            this.cuts = cuts;
            this.maps = maps;
        }
        
        public String toString() {
            StringBuffer s = new StringBuffer();
            s.append("bonds:" + lineSep);
            for (int i = 0; i < bonds.length; i++) {
                s.append(bonds[i][0] + " - " + bonds[i][1] + lineSep);
            }
            s.append("cuts:" + lineSep);
            for (int i = 0; i < cuts.length; i++) {
                s.append(cuts[i][0] + " - " + cuts[i][1] + lineSep);
            }
            return new String(s);
        }
        
    }

    /**
     * Gets the fragment data of the specified atom in the specified fragment.
     * @param fragment the fragment molecule
     * @param index the index of the atom whose fragment data to get
     * @return the fragment data of the specified atom
     */
    public static String getData(Molecule fragment, int index) {
    	// Returns the text between the first "_{" and the next "}" of the atom alias, so
    	// "X_{r1:2}" gives "r1:2". A missing alias, a missing "_{" or a missing closing brace all
    	// give "".
    	String alias = fragment.getAtom(index).getAliasstr();
    	if (alias == null) {
    		return "";
    	}
    	int i = alias.indexOf("_{");
    	if (i == -1) {
    	    return "";
    	}
    	i += 2;
    	int j = alias.indexOf("}", i);
    	if (j == -1) {
    	    return "";
    	}
    	return alias.substring(i, j);
    }

    /**
     * Orders int pairs by first element, then by second. It is used to put an atom's {reaction
     * index, map} entries into a fixed order, regardless of which of its bonds was cut first.
     */
    static class IntArrayComparator implements Comparator {
        
        public int compare(Object o1, Object o2) {
            int[] t1 = (int[])o1;
            int[] t2 = (int[])o2;
            int r = t1[0] - t2[0];
            return (r != 0) ? r : (t1[1] - t2[1]);
        }
    
    }

    protected CutBondSearch[] cbs = null;
    protected CutBondReviser reviser = null;
    protected BondClassifier classifier = new BondClassifier();
    private IntArrayComparator comparator = new IntArrayComparator();
    
    /**
     * The molecule standardizer that will be used during the fragmentation process.
     */
    private Standardizer standardizer = null;
    
    private int[] cutbond = null;
    private int[] cutbondmaps = null;
    /**
     * Holds the {reaction index, atom map} pairs of each atom for the current create call. It is
     * non-null only after collect, and being non-null is what switches cut data recording on.
     */
    private Hashtable<MolAtom, ArrayList<int[]>> cutdata = null;
    
    protected int maxfragmentcount = Integer.MAX_VALUE;
    private String uidTag = null;
    private String cutidsTag = null;
    private String cutcountsTag = null;
    private String cutsumTag = null;
    private String countTag = null;
    protected String fragmentsetsTag = null;
    private boolean dataInLabel = false;
    private int molCount = 0;

    public Fragmenter() {
    }
    
    public Fragmenter(RxnMolecule[] reactions) throws SearchException {
        this(reactions, null, null);
    }
    
    public Fragmenter(RxnMolecule[] reactions, Standardizer standardizer) throws SearchException {
        this(reactions, standardizer, null);
    }
    
    public Fragmenter(RxnMolecule[] reactions, Standardizer standardizer, CutBondReviser reviser) 
        throws SearchException {
        
        init(reactions, standardizer, reviser);
        
    }
    
    protected void init(RxnMolecule[] reactions, Standardizer standardizer, CutBondReviser reviser) 
        throws SearchException {

        this.cbs = createCBS(reactions);
        this.standardizer = standardizer;
        if (reviser != null) { // reviser can be set only at initialization
            this.reviser = reviser;
        } else {
            this.reviser = new CutBondReviser();
        }
        this.reviser.setFragmenter(this);
        
        // Preallocates the cut tables for molecules of up to 64 atoms: 64 * 63 / 2 = 2016 slots,
        // rounded up to 2048.
        alloc(64);
        
    }
    
    /**
     * Gets the bond classifier of this fragmenter in order to set/get user defined bond classes.
     * @return the bond classifier of this fragmenter
     */
    protected BondClassifier getClassifier() {
        return classifier;
    }

    /**
     * Sets the maximum number of fragments allowed for one molecule.
     * By default, there is no limitation.
     * @param maxfragmentcount the maximum number of fragments allowed for one molecule
     */
	public void setMaxFragmentCount(int maxfragmentcount){
		this.maxfragmentcount = maxfragmentcount;
	}

	public void setCountTag(String countTag){
		this.countTag = countTag;
	}
	
	public void setFragmentSetsTag(String fragmentsetsTag) {
	    this.fragmentsetsTag = fragmentsetsTag;
	}
	
	/**
	 * Retains the cut data in fragment atom labels.
	 * @param dataInLabel true: store cut data in atom labels in the fragmentation
	 * false: don't store cut data in atom labels in the fragmentation
	 */
	public void setDataInLabel(boolean dataInLabel) {
		this.dataInLabel = dataInLabel;
	}
    
    /**
     * Denotes the cut attachment points in the fragmentation output according to the
     * parameter.
     * @param attachmentPointType the type to be used for cut attachment points in the
     * fragmentation output
     */
    public void setAttachmentPointType(int attachmentPointType) {
        this.attachmentPointType = attachmentPointType;
    }
	
    /**
     * Initializes the collection of cut data.
     */
    public void collect(String uidTag, String cutidsTag, String cutcountsTag, String cutsumTag, String[] reactionIDs) {
        this.uidTag = uidTag;
        this.cutidsTag = cutidsTag;
        this.cutcountsTag = cutcountsTag;
        this.cutsumTag = cutsumTag;
        // Reaction IDs are assigned to cbs by position. More IDs than reactions throws
        // ArrayIndexOutOfBoundsException; fewer leaves the remaining reactionIDs null.
        for (int i = 0; i < reactionIDs.length; i++) {
            cbs[i].reactionID = reactionIDs[i];
        }
        // A non-null cutdata makes setCutBond store packed atom maps and makes create record
        // per-atom cut data.
        cutdata = new Hashtable<MolAtom, ArrayList<int[]>>();
    }
    
    /**
     * Initializes the collection of cut data.
     */
    public void collect(String uidTag, String cutidsTag, String cutcountsTag, String cutsumTag, String[] reactionIDs, boolean dataInLabel) {
        collect(uidTag, cutidsTag, cutcountsTag, cutsumTag, reactionIDs);
        // Set after the delegated call, so this overload overrides any earlier setDataInLabel.
        this.dataInLabel = dataInLabel;
    }

    /**
     * Finds the cuttable bonds of the given molecule.
     * @param mol the molecule to be cut
	 * @throws SearchException if a reaction mapping search fails
     */
    public void find(Molecule mol) throws SearchException, LicenseException {
        // Order matters here. The molecule is standardized in place before classification, so bond
        // classes and atom indices refer to the standardized structure. alloc then resets every
        // cut mark before the subclass search runs.
        checkLicense();
        if (standardizer != null) {
            standardizer.standardize(mol);
        }
        classifier.classify(mol);
        reviser.setMolecule(mol);
        alloc(mol.getAtomCount());
        for (int i = 0; i < cbs.length; i++) {
            cbs[i].searcher.setTarget(mol);
        }
        find();
    }
	
    protected abstract void find() throws SearchException;

    /**
     * Generates the fragments of the molecule represented by <code>this</code>.
     * @param coll the collection to store the repetition-free collection of
     * fragment molecule objects in
     */
    @SuppressWarnings("unchecked")
	public void create(List coll) {
    	
    	// use a clone to save the bond data from deletion
        Molecule mol = (Molecule)reviser.getMolecule().clone();
        ArrayList<MolAtom> attachAtomList = null;
        ArrayList<MolBond> attachBondList = null; 
        if (attachmentPointType != ATTACH_NONE) {
            attachAtomList = new ArrayList<MolAtom>();
            attachBondList = new ArrayList<MolBond>();
        }
        // Bonds are visited from the last index down, so removeBond(j) never shifts a bond that
        // has not been visited yet.
        for (int j = mol.getBondCount() - 1 ; j >= 0; j--) {
            MolBond b = mol.getBond(j);
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            int i1 = mol.indexOf(a1);
            int i2 = mol.indexOf(a2);
            int i = getCutBond(i1, i2);
            if (i != -1) {
                int m1 = 0; // atom maps of cut-end atoms
                int m2 = 0;
                if (cutdata != null) {
                    // Unpacks the maps so that m1 belongs to a1 and m2 to a2, whichever atom has
                    // the lower index. Both stay 0 when cut data is not collected.
                    int m = getCutBondMaps(i1, i2);
                    if (i1 < i2) {
                        m1 = (m >> MSHIFT);
                        m2 = (m & MMASK);
                    } else {
                        m2 = (m >> MSHIFT);
                        m1 = (m & MMASK);
                    }
                    setCutData(a1, a2, m1, m2, i);
                }
                if (attachmentPointType != ATTACH_NONE) {
                    addAttachmentMarkers(attachAtomList, attachBondList, b, m1, m2, i);
                }
                mol.removeBond(j);
            }
        }
        // Marker atoms and bonds are added only after the loop, so they neither shift bond indices
        // during removal nor get tested as cut bonds.
        if (attachmentPointType != ATTACH_NONE) {
            for (MolAtom a : attachAtomList) {
                mol.add(a);
            }
            for (MolBond b : attachBondList) {
                mol.add(b);
            }
        }
        mol.valenceCheck();
        Molecule[] frags = (Molecule[])mol.convertToFrags();
		// Cut data is consumed here and then cleared, so the next molecule starts with an empty
		// table.
		if (cutdata != null) {
		    storeCutData(frags);
		    cutdata.clear();
		}
		MolSearch searcher = new MolSearch();
		// Whole-structure matching: a fragment counts as a repeat only if it equals a stored one,
		// not if it merely contains it.
		searcher.setSubgraphSearch(false);
        for (int i = 0; i < frags.length; i++) {
        	Molecule currfrag = frags[i];
        	// Without uidTag both ids are "", so every stored fragment is compared. With it, only
        	// stored fragments carrying the same cut-data uid are searched.
        	String uid1 = (uidTag != null) ? currfrag.getProperty(uidTag) : "";
        	boolean firstsearch = true;
            boolean unique = true;
            for (int j = coll.size() - 1; j >= 0; j--) {
                Molecule frag = (Molecule)coll.get(j);
            	String uid2 = (uidTag != null) ? frag.getProperty(uidTag) : "";
            	if (uid1.equals(uid2)) {
                	if (firstsearch) {
                		// make target molecule once before a linear matching search to
                		// all query (uid, count) fragments
                		searcher.setTarget(currfrag);
                		firstsearch = false;
                	}
                	searcher.setQuery(frag);
                	try {
                		if (searcher.isMatching()) {
                            setTags(frag);
                			unique = false;
                			break;
                		}
                	} catch (SearchException e) {
                		// A failed comparison counts as no match, so the fragment may still be
                		// stored below.
                		System.err.println("Fragment repetition check failed: " + e);
                	}
                }
            }
            // A repeated fragment is not added; instead, the stored copy had its count tag raised
            // by setTags above.
            if (unique) {
            	currfrag.setAbsStereo(ReactionUtil.isAbsoluteStereoRelevant(currfrag));
                setTags(currfrag);
            	coll.add(currfrag);
            }
        }
        
    }
    
    private void addAttachmentMarkers(List attachAtomList, List attachBondList, MolBond cutBond, int m1, int m2, int i) {
        MolAtom a1 = cutBond.getAtom1();
        MolAtom a2 = cutBond.getAtom2();
        // Each side keeps a marker where the cut partner was: a1 is bonded to a copy of a2, and a2
        // to a copy of a1. Both new bonds are cloned from the cut bond.
        MolAtom ma1 = createMarkerAtom(a1);
        MolAtom ma2 = createMarkerAtom(a2);
        MolBond mb1 = cutBond.cloneBond(a1, ma2);
        MolBond mb2 = cutBond.cloneBond(ma1, a2);
        attachAtomList.add(ma1);
        attachAtomList.add(ma2);
        attachBondList.add(mb1);
        attachBondList.add(mb2);
        // ma1 carries m1, the map of a1, even though it is bonded to a2. Each marker thus records
        // the map of the atom it stands in for.
        if (cutdata != null) {
            setCutData(ma1, ma2, m1, m2, i);
        }
    }

    
    private MolAtom createMarkerAtom(MolAtom a) {
        int atno = 131;
        if (attachmentPointType == ATTACH_AL_AR) {
            // The marker follows the original atom: Ar if that atom has an aromatic bond, Al
            // otherwise.
            atno = a.hasAromaticBond() ? ATNO_AR : ATNO_AL;  
        }
        return new MolAtom(atno, a.getX(), a.getY(), a.getZ());
    }
    
    /**
     * Sets the <code>countTag</code> for the specified fragment. 
     * @param frag the fragment to be tagged
     */
    protected void setTags(Molecule frag) {
        if (countTag != null) {
            String countStr = frag.getProperty(countTag);
            if (countStr != null) {
                // The first stored occurrence gets "1" and each later repeat adds 1. A non-numeric
                // existing value throws NumberFormatException.
                frag.setProperty(countTag, String.valueOf(Integer.parseInt(countStr) + 1));
            } else {
                frag.setProperty(countTag, "1");
            }
        }
    }

    /**
     * Records the same cut on both end atoms, each with its own map. An atom cut by several bonds
     * collects one entry per bond.
     */
    private void setCutData(MolAtom a1, MolAtom a2, int m1, int m2, int i) {
        ArrayList<int[]> rids1 = (ArrayList)cutdata.get(a1);
        if (rids1 == null) {
            rids1 = new ArrayList<int[]>(a1.getBondCount());
            cutdata.put(a1, rids1);
        }
        ArrayList<int[]> rids2 = (ArrayList)cutdata.get(a2);
        if (rids2 == null) {
            rids2 = new ArrayList<int[]>(a2.getBondCount());
            cutdata.put(a2, rids2);
        }
        rids1.add(new int[] {i, m1});
        rids2.add(new int[] {i, m2});
    }
    
    /**
     * Writes the cut properties of each fragment. Atoms are separated by ";" in cut ids and cut
     * counts, with an empty field for an uncut atom. For example, three atoms with only the middle
     * one cut twice give cut counts ";2;". Within one atom, cuts read "reactionID:map" joined by
     * ",".
     */
    private void storeCutData(MoleculeGraph[] fragments) {
        for (int i = 0; i < fragments.length; i++) {
            Molecule fragment = (Molecule)fragments[i];
            boolean emptyalias = true;
            int cutsum = 0;
            ArrayList uids = new ArrayList();
            StringBuffer cutids = new StringBuffer();
            StringBuffer cutcounts = new StringBuffer();
            int n = fragment.getAtomCount();
            for (int j = 0; j < n; j++) {
                MolAtom atom = fragment.getAtom(j);
                ArrayList<int[]> rids = cutdata.get(atom);
                if (rids != null) { // sort cut data for mapping search
                    Collections.sort(rids, comparator);
                }
                int size = (rids != null) ? rids.size() : 0;
            	// for uid's
            	if (uidTag != null) {
            		uids.add(rids);
            	}
           		if (dataInLabel || cutidsTag != null) {
           			String atomdata = "";
           			for (int k = 0; k < size; k++) {
	                    if (k > 0) {
                            atomdata += ",";
                        }
	                    int[] data = (int[])rids.get(k);
	                    atomdata += cbs[data[0]].reactionID + ":" + data[1];
           			}
	                if (dataInLabel && atomdata.length() > 0) {
                        fragment.getAtom(j).setExtraLabel(atomdata);
                        emptyalias = false;
	                }
	                if (cutidsTag != null) {
	                    if (j > 0) {
	                        cutids.append(";");
	                    }
	                    cutids.append(atomdata);
	                }
               	}
           		if (cutcountsTag != null) {
           			if (j > 0) {
           				cutcounts.append(";");
           			}
           			if (size > 0) {
           				cutcounts.append(size);
           			}
           		}
           		cutsum += size;
            }
            if (emptyalias) {
                fragment.getAtom(0).setAliasstr("");
            }
        	// The uid uses reaction indices rather than reaction IDs, and it does not depend on
        	// atom order. Each atom's entry is prefixed with its graph invariant, the strings are
        	// sorted, and the prefix is stripped again. For example, "7|0:1" and "3|" sort to
        	// "3|", "7|0:1" and give ";0:1". Sorting is by string, so "10|" comes before "9|".
        	if (uidTag != null) {
        		int grinv[] = new int[n];
        		fragment.getGrinv(grinv);
        		String u[] = new String[n];
           		for (int j = 0; j < n; j++) {
           			ArrayList rids = (ArrayList)uids.get(j);
           			StringBuffer s = new StringBuffer();
           			s.append(grinv[j] + "|");
           			if (rids != null) {
	           			int size = rids.size();
	           			for (int k = 0; k < size; k++) {
	           				if (k > 0) {
	           					s.append(",");
	           				}
	           				int[] data = (int[])rids.get(k);
	           				s.append(data[0] + ":" + data[1]);
	           			}
           			}
           			u[j] = new String(s);
           		}
           		Arrays.sort(u);
           		StringBuffer uid = new StringBuffer();
           		for (int j = 0; j < n; j++) {
           			if (j > 0) {
           				uid.append(";");
           			}
           			uid.append(u[j].substring(u[j].indexOf("|") + 1));
           		}
           		fragment.setProperty(uidTag, new String(uid));
        	}
        	if (cutidsTag != null) {
        	    fragment.setProperty(cutidsTag, new String(cutids));
        	}
        	if (cutcountsTag != null) {
            	fragment.setProperty(cutcountsTag, new String(cutcounts));
        	}
            if (cutsumTag != null) {
                fragment.setProperty(cutsumTag, String.valueOf(cutsum));
            }
        }
        
    }

    /**
     * Fragments the specified molecule.
     * @param coll the collection to store the repetition-free collection of
     * fragment molecule objects in
     * @param mol the molecule to be cut
	 * @throws SearchException if a reaction mapping search fails
     */
    public void fragment(List coll, Molecule mol) throws SearchException {
        find(mol);
        create(coll);
    }

    /**
     * Each reaction must have exactly one reactant. A cut is a reactant bond whose two atoms both
     * carry an atom map and whose map pair is not bonded in any product. For example, reactant
     * bonds between maps 1-2 and 2-3, with a product bond 2-3, leave only 1-2 as a cut.
     */
    private CutBondSearch[] createCBS(RxnMolecule[] reactions) throws SearchException {
        CutBondSearch[] res = new CutBondSearch[reactions.length];
        ArrayList bmaps = new ArrayList();
        ArrayList bindices = new ArrayList();
        for (int i = 0; i < reactions.length; i++) {
            if (reactions[i].getReactantCount() != 1) {
                throw new SearchException("Reaction check failed: reactant count for reaction " + i +
                    " is " + reactions[i].getReactantCount() + " - must be 1.");
            }
            final int flags = 4;
            Molecule reactant = reactions[i].getComponent(flags, 0);
            MolSearch searcher = new MolSearch();
            MolSearchOptions mso = new MolSearchOptions();
            mso.setOrderSensitiveSearch(true);
            mso.setHitIncludesRNodes(true);
            searcher.setSearchOptions(mso);
            searcher.setQuery(reactant);
            
            // store bonds as atom index pairs, mapped ones also as cut candidates
            bmaps.clear();
            bindices.clear();
            int[][] bonds = new int[reactant.getBondCount()][];
            // Each reactant bond is stored as an atom index pair; only bonds with both atoms
            // mapped become cut candidates.
            for (int j = reactant.getBondCount() - 1; j >= 0; j--) {
                MolBond b = reactant.getBond(j);
                MolAtom a1 = b.getAtom1();
                MolAtom a2 = b.getAtom2();
                bonds[j] = new int[] {reactant.indexOf(a1), reactant.indexOf(a2)};
                int m1 = a1.getAtomMap();
                int m2 = a2.getAtomMap();
                
                if ((m1 != 0) && (m2 != 0)) {
                    bmaps.add(new int[] {m1, m2});
                    bindices.add(bonds[j]);
                }
            }
            
            // bonds kept in a product are not cut
            for (int k = reactions[i].getProductCount() - 1; k >= 0; k--) {
                Molecule product = reactions[i].getProduct(k);
                for (int j = product.getBondCount() - 1; j >= 0; j--) {
                    MolBond b = product.getBond(j);
                    int m1 = b.getAtom1().getAtomMap();
                    int m2 = b.getAtom2().getAtomMap();
                    
                    if ((m1 != 0) && (m2 != 0)) {
                        for (int l = bmaps.size() - 1; l >= 0; l--) {
                            int[] p = (int[])bmaps.get(l);
                            // The pair is matched in either direction. Removing index l from both
                            // lists keeps cuts and maps aligned, and the backward loop keeps
                            // remove(l) from skipping entries.
                            if ((p[0] == m1) && (p[1] == m2) || (p[0] == m2) && (p[1] == m1)) {
                                bindices.remove(l);
                                bmaps.remove(l);
                            }
                        }
                    }
                }
            }
            
            int[][] cuts = new int[bindices.size()][];
            bindices.toArray(cuts);
            int[][] maps = new int[bmaps.size()][];
            bmaps.toArray(maps);
            
            res[i] = new CutBondSearch(searcher, bonds, cuts, maps);
        }
        
        return res;

    }
    
    /**
     * Identifies whether the specified atoms of <code>searcher.getTarget</code> are connected by a cuttable bond.
     * @param i the first atom index
     * @param j the second atom index to test whether the atom pair is connected by a cuttable bond
     * @return true if and only if the atom pair is marked as a cut bond.
     * False in case one or more of the arguments is negative
     */
    public boolean isCutBond(int i, int j) {
    	// A negative index means no cut. Both indices must fit the capacity of the last alloc, or
    	// the lookup throws.
    	if ((i < 0) || (j < 0) || (i == -Integer.MAX_VALUE) || (j == -Integer.MAX_VALUE)) {
    		return false;
    	}
    	return cutbond[getBondIndex(i, j)] != -1;
    }
    
    /**
     * Gets the index of the reaction that has a mapping on the specified atom pair.   
     * @param i the first atom index
     * @param j the second atom index
     * @return The index of the reaction that has a mapping on the specified atom pair. -1 if
     * there is no such reaction or <code>i</code> or <code>j</code> is negative
     */
    public int getCutBond(int i, int j) {
    	if ((i < 0) || (j < 0) || (i == -Integer.MAX_VALUE) || (j == -Integer.MAX_VALUE)) {
    		return -1;
    	}
        return cutbond[getBondIndex(i, j)];
    }

    private int getCutBondMaps(int i, int j) {
        return cutbondmaps[getBondIndex(i, j)];
    }

    /**
     * Sets the specified bond of the current target molecule of the cbs as a cut bond.
     * @param i the index of the first atom
     * @param j the index of the second atom of the bond to be set
     * @param r the index of the corresponding reaction in the cbs
     * @param mi the atom map from reaction <code>r</code> of atom <code>i</code> 
     * @param mj the atom map from reaction <code>r</code> of atom <code>j</code> 
     */
    protected final void setCutBond(int i, int j, int r, int mi, int mj) {
    	if ((i < 0) || (j < 0)) {
    		return;
    	}
        int k = getBondIndex(i, j);
        cutbond[k] = r;
        if (cutdata != null) {
            // Uses the same packing that create decodes: the map of the lower atom index goes into
            // the high bits.
            int m = (i < j) ? (mi << MSHIFT) | mj : (mj << MSHIFT) | mi;
            cutbondmaps[k] = m;
        }
    }
    
    /**
     * Sets the specified bond of the current target molecule of the cbs as a cut bond.
     * @param i the index of the first atom
     * @param j the index of the second atom of the bond to be set
     * @param r the index of the corresponding reaction in the cbs
     */
    protected final void setCutBond(int i, int j, int r) {
    	// This overload leaves the packed maps of the slot unchanged.
    	if ((i < 0) || (j < 0)) {
    		return;
    	}
        int k = getBondIndex(i, j);
        cutbond[k] = r;
    }
    
    /**
     * Clears the cut mark of the specified bond of the current target molecule of the cbs.
     * @param i the index of the first atom
     * @param j the index of the second atom of the bond to be freed
     */
    protected final void clearCutBond(int i, int j) {
    	if ((i < 0) || (j < 0)) {
    		return;
    	}
        int k = getBondIndex(i, j);
        cutbond[k] = -1;
    }

    /**
     * Clears the cut state of all bonds of the current target molecule of cbs.
     */
    protected final void clearCutBonds() {
        Arrays.fill(cutbond, -1);
    }

    /**
     * Triangular index of an unordered atom pair. A pair (a, b) with a > b maps to a(a-1)/2 + b,
     * so both argument orders give the same slot: (3, 1) and (1, 3) both map to 4. n atoms use
     * slots 0 to n(n-1)/2 - 1.
     */
    private int getBondIndex(int i, int j) {
        return (i > j) ? i * (i - 1) / 2 + j : j * (j - 1) / 2 + i;
    }
    
    /**
     * The tables grow but never shrink: the length doubles from its current value (or 1) until it
     * holds capacity(capacity-1)/2 slots. For example, 100 atoms need 4950 slots, which gives 8192
     * after 2048. Every call resets all cut marks to -1, while packed maps are left as they were.
     */
    private void alloc(int capacity) {
        int n = (cutbond != null) ? cutbond.length : 1;
        int s = capacity * (capacity - 1) / 2;
        while (n < s) {
            n <<= 1;
        }
        if ((cutbond == null) || (n > cutbond.length)) {
            cutbond = new int[n];
            cutbondmaps = new int[n];
        }
        clearCutBonds();
    }
    
    private void run(MolImporter[] ins, OutputStream out, String format, 
        String molidtag, String stattag, boolean skipUnfrag, boolean ignoreError) 
        throws Exception {    
        // For cxsmiles output, the tag names are appended as a format option so those properties
        // are written out. The option is "T" followed by the tag names joined by ":", placed after
        // ":" or, if the format already has options, after a space. For example, "cxsmiles" with
        // uid tag U and stat tag S gives "cxsmiles:TU:S". The remaining tags are added only when a
        // uid or stat tag is set.
        if (format.toLowerCase().startsWith("cxsmi")) {
            if (uidTag != null || stattag != null ) {
                String sep;
                if (format.indexOf(":") != -1) {
                    format += " ";
                } else {
                    format += ":";
                }
                sep = "T";
                if (uidTag != null) {
                    format += sep + uidTag;
                    sep = ":";
                }
                if (stattag != null) {
                    format += sep + stattag;
                    sep = ":";
                }
                if (cutidsTag != null) {
                    format += sep + cutidsTag;
                    sep = ":";
                }
                if (cutcountsTag != null) {
                    format += sep + cutcountsTag;
                    sep = ":";
                }
                if (cutsumTag != null) {
                    format += sep + cutsumTag;
                    sep = ":";
                }
                if (countTag != null) {
                    format += sep + countTag;
                    sep = ":";
                }
                if (fragmentsetsTag != null) {
                    format += sep + fragmentsetsTag;
                    sep = ":";
                }
            }
        }
        molCount = 0;
        String molid = null;
        String stat = null;
        // For example, molidtag "ID" gives the tag "SOURCEID".
        String sourcetag = (molidtag != null) ? DEF_SOURCETAG + molidtag : DEF_SOURCETAG;
    	ArrayList list = new ArrayList();
        MolExporter exporter = new MolExporter(out, format);
        Molecule target = null;
        try {
        	for (int i = 0; i < ins.length; i++) {
        	    MolImporter molimp = ins[i];
        		while ((target = ConfigTools.readMol(molimp, ignoreError)) != null) {
        		    // Unreadable molecules are counted too, so error messages and default ids give
        		    // the 1-based input position.
        		    molCount++;
        		    // report unreadable molecules to STDERR
                    if (ConfigTools.isReadErrorMol(target)) {
                        System.err.println("Import error when reading molecule " + molCount + 
                            ": " + ConfigTools.getReadErrorMessage(target));
        		        continue;
        		    }
                    molid = (molidtag != null) ? target.getProperty(molidtag) : null;
                    if (molid == null) {
                        molid = String.valueOf(molCount);
                    }
                    if (stattag != null) {
                        stat = target.getProperty(stattag);
                        if (stat == null) {
                            stat = "-";
                        }
                    }
        			list.clear();
        			try {
        				fragment(list, target);
        				int size = list.size();
        				// One fragment means the molecule was not split, or all its pieces were
        				// identical and merged into one.
        				if (skipUnfrag && size <= 1) {
        					continue;
        				}
        				for (int j = 0; j < size; j++) {
        				    Molecule frag = (Molecule)list.get(j);
                            frag.setProperty(sourcetag, molid);
                            if (stattag != null) {
                            	frag.setProperty(stattag, stat);
                            }
        				    ConfigTools.writeMol(frag, exporter, ignoreError);
        				}
        			} catch (LicenseException e) {
        			    System.err.println(e);
        			    // break leaves only the loop over the current importer; the remaining
        			    // importers are still read.
        			    break;
        			} catch (Exception e) {
        			    System.err.println("Error at molecule " + molCount + ": " + e);
        			    if (ignoreError) {
        			    	System.err.println(e);
        			    	e.printStackTrace();
        			    } else {
        			    	throw e;
        			    }
                    }
                }
            }
        } finally {
            exporter.close();
            
			// Standard output is left open; any other stream is closed along with the exporter.
			if (out != System.out) {
                out.close();
            }
        }
        
    }

    /**
     * Tests whether a valid license has been installed for this class.
     * @return true if this class is already licensed, otherwise false
     */
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Fragmenter", licenseEnvironment);
    }
    
    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Fragmenter", licenseEnvironment);
    }
    
    /**
     * Set custom string for the license check.
     * @param env custom string for the license check
     */
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }
    
    public static void main(String[] args) throws Exception {

        CLQ clq = new CLQ(args, null);
        // Help is also printed when there are no arguments at all.
        if (args.length == 0 || clq.lookup("-h", "--help", "", 1, false, false) != null) {
            System.out.println(helptext);
       		return;
        }
        
    	// process cl options
        CLQ.Parameter pConfig = clq.lookup("-c", "--config", "", 2, true, false);
        File config = new File(pConfig.getString());        
        CLQ.Parameter pMolIdTag = clq.lookup("-i", "--id", "", 2, false, false);
        String molidtag = (pMolIdTag != null) ? pMolIdTag.getString() : null;
        CLQ.Parameter pStatTag = clq.lookup("-s", "--statistics", "", 2, false, false);
        String stattag = (pStatTag != null) ? pStatTag.getString() : null;
        CLQ.Parameter pFormat = clq.lookup("-f", "--format", "", 2, false, false);
        String format = (pFormat == null) ? "cxsmiles" : pFormat.getString();
        CLQ.Parameter pOutput = clq.lookup("-o", "--output", "", 2, false, false);
        
        // Read configuration
        FragmenterConfig fc = null;
        try {
            fc = new FragmenterConfig(config);
        } catch (IOException e) {
        	System.err.println(e);
        	return;
        }
        CutBondReviser reviser = fc.getReviser();

        // 1: greedy, 0: exhaustive
        CLQ.Parameter pAlgorithm = clq.lookup("-a", "--algorithm", "", 2, false, false);
        // Any -a value other than "greedy" selects the exhaustive algorithm (0). Without -a, the
        // configuration decides.
        int algorithm = (pAlgorithm != null) ? 
            ("greedy".equalsIgnoreCase(pAlgorithm.getString()) ? 1 : 0) :
            fc.getAlgorithm();

        Fragmenter fragmenter = null;

        CLQ.Parameter pFragmentCount = clq.lookup("-x", "--fragment-count", "", 2, false, false);
        int count = (pFragmentCount != null) ? pFragmentCount.getInt() : fc.getMaxFragmentCount();
        CLQ.Parameter pSetCount = clq.lookup("-y", "--set-count", "", 2, false, false);
        int limit = (pSetCount != null) ? pSetCount.getInt() : fc.getMaxSetCount(); 
        CLQ.Parameter pExtensive = clq.lookup("-e", "--extensive", "", 1, false, false);
        // -e can only switch extensive mode on; a true value in the configuration cannot be turned
        // off here.
        boolean extensive = (pExtensive != null) || fc.isExtensive();
        CLQ.Parameter pSkipUnfrag = clq.lookup("-k", "--skip-unfragmented", "", 1, false, false);
        boolean skipUnfrag = (pSkipUnfrag != null);

        CLQ.Parameter pData = clq.lookup("-d", "--data", "", 2, false, false);
        // The letters are tested independently, so "LI" and "IL" both enable labels and uid, while
        // "N" enables neither.
        String data = (pData != null) ? pData.getString().toUpperCase() : "LI";
        boolean dataInLabel = (data.indexOf("L") != -1);
        boolean dataInUID = (data.indexOf("I") != -1);
        
        CLQ.Parameter pAttach = clq.lookup("-p", "--attachment-point", "", 2, false, false);
        String attach = (pAttach != null) ? pAttach.getString().toUpperCase() : "N";
        int attachmentPointType = ATTACH_NONE;
        // Only the first letter counts. Any other value falls back to no markers.
        if (attach.startsWith("S")) {
            attachmentPointType =  ATTACH_ANY_ATOM;
        } else if (attach.startsWith("A")) {
            attachmentPointType = ATTACH_AL_AR;
        }

        boolean ignoreError = (clq.lookup("-g", "--ignore-error", "", 1, false, false) != null);

        switch (algorithm) {
            case 0: 
                ExhaustiveFragmenter efragmenter = new ExhaustiveFragmenter(
                    fc.getReactions(), fc.getStandardizer(), reviser);
                efragmenter.setFragmentSetsTag(fc.getFragmentSetsTag());
                efragmenter.setMaxSetCount(limit);
                efragmenter.setExtensive(extensive);
                fragmenter = efragmenter;
                break;
                
            case 1: 
                GreedyFragmenter gfragmenter = new GreedyFragmenter(
                    fc.getReactions(), fc.getStandardizer(), reviser);
                fragmenter = gfragmenter;
                break;
        }
            
        // Without "I" in -d no uid is computed, so the duplicate check in create compares against
        // every stored fragment.
        String uidTag = dataInUID ? fc.getUidTag() : null;
        
        fragmenter.setMaxFragmentCount(count);
        fragmenter.setCountTag(fc.getCountTag());
        fragmenter.setDataInLabel(dataInLabel);
        fragmenter.setAttachmentPointType(attachmentPointType);
        // collect must come after construction, because it writes reaction IDs into the cbs built
        // by the constructor.
        fragmenter.collect(uidTag, fc.getCutIdsTag(), fc.getCutCountsTag(), fc.getCutSumTag(), fc.getReactionIDs());
        PrintStream out = (pOutput == null) ? new PrintStream(new BufferedOutputStream(System.out)) : 
            new PrintStream(new BufferedOutputStream(new FileOutputStream(pOutput.getString())));
        MolImporter[] ins = ConfigTools.getTargetMolImporters(clq);
        fragmenter.run(ins, out, format, molidtag, stattag, skipUnfrag, ignoreError);
    }

}
