/*
 * Parses a CML XML stream into the caller's molecule model. readMol parses the whole stream into a
 * DOM and readCML then reads the first top-level molecule, else the first reaction, else the first
 * reaction scheme. Each molecule level is built by readMol0, which walks atomArray, bondArray and
 * nested molecule elements. It keeps bonds, parities, ligand orders and link node references in
 * per-call maps keyed by the file's string IDs, and resolves them once all atoms of that level
 * exist. Nested molecule elements with an Sgroup role become Sgroups that are retyped as their
 * attributes are read, and superatom contents recurse back into readMol0. Instance fields such as
 * dimension, useSgroupAPO, linkNodeRefNeedsUpdating, molMap and attrHash carry state between these
 * calls, so calls on one instance must not interleave.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modules.ResidueInfo;
import beldetia.marvin.util.MolImportUtil;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MEFlowBasePoint;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.prop.MStringProp;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.IntVector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A utility class used to read data in Chemical Markup Language (CML) format.
 */
public class CMLImport extends MolImportModule implements StereoConstants {

	/**
	 * Child element names of a reaction that hold its component molecules; readReaction compares
	 * them without case.
	 */
	protected static final String[] REACTION_LIST_STRINGS = {"reactantList", "agentList", "productList"};
	/**
	 * Component type for the entry of REACTION_LIST_STRINGS at the same index: reactantList gives
	 * 0, agentList 2 and productList 1, so both arrays must keep the same length and order.
	 */
	protected static final int[] REACTION_LIST_IDS = {0, 2, 1};

    /**
     * Configured once in the constructor; readMol builds a fresh DocumentBuilder from it on every
     * call.
     */
    private DocumentBuilderFactory docBuilderFactory;
    /**
     * Set by initMolImport and consumed by readMol, which parses the stream to its end, so it must
     * be set before each read.
     */
    private MolInputStream mis;
    /**
     * Highest coordinate dimension seen in the current molecule: 0, 2 or 3. readMolecule resets it
     * to 0, readAtom and initUsingAtomArrayAttributes raise it, and readReaction copies the last
     * value onto the reaction.
     */
    private int dimension;

    /**
     * Maps a molID attribute to the molecule first read with it, so a repeated molID returns the
     * same object; it is consulted only while useMolIDMap is true.
     */
    protected Map<String,Molecule> molMap;
    /**
     * Switched on by readReactionScheme around its reaction loop; every change through
     * setUseMolIDMap also clears molMap.
     */
    private	boolean useMolIDMap = false;
    /**
     * Set when any atom carries sgroupAttachmentPoint, as a per-atom attribute or an array list;
     * readMol then skips convertRgroupAttachments. It is reset at the start of each readMol.
     */
    protected boolean useSgroupAPO = false;
    /**
     * Set by storeLinkNodeOuters when an outer reference names an atom ID still to be resolved;
     * setLinkNodeOuters runs only when it is true, and readMolecule resets it per molecule.
     */
    private boolean linkNodeRefNeedsUpdating = false;
    
    /**
     * Created on first use by readGraphicsObject and filled in pairs: an MAtomSetPoint followed by
     * its atomRefs string, which may be null, so even indexes hold points and odd indexes their
     * references.
     */
    protected List<Object> atomSetPointVector;
    /**
     * Same pairing as atomSetPointVector, for MEFlowBasePoint objects and their atomRef strings.
     */
    protected List<Object> eflowBasePointVector;

    /**
     * Scratch map for initGraphicsObject: cleared at its start, filled with Field values and then
     * the node's own attributes, and applied to the graphics object.
     */
    protected Map<String,String> attrHash = new HashMap<String,String>();

    public CMLImport() {
        docBuilderFactory = DocumentBuilderFactory.newInstance();
        // external entities and DTDs are never resolved
        try {
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            // the parser does not support these features
        }
        // XInclude is turned off outside the try block, so it is applied even when a feature above
        // was rejected; a rejected feature skips the remaining setFeature calls in the try.
        docBuilderFactory.setXIncludeAware(false);
    }
    
    /**
     * Only stores the stream; all parsing is deferred to readMol.
     */
    public void initMolImport(MolInputStream mis) throws MolFormatException, IOException {
        this.mis = mis;
    }

    public MolInputStream getMolInputStream() {
        return mis;
    }

    /**
     * The default target type; readCML and readReaction check for RgMolecule to decide whether a
     * reaction becomes its root.
     */
    public Molecule createMol() {
        return new RgMolecule();
    }

    /**
     * Returns false when the document yielded an empty molecule, for example a cml root with no
     * molecule, reaction or reactionScheme. Parser configuration and SAX errors are wrapped into
     * MolFormatException.
     */
    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        useSgroupAPO = false;
        Document doc;
        try {
            doc = docBuilderFactory.newDocumentBuilder().parse(mis);
        } catch (ParserConfigurationException ex) {
            throw new MolFormatException(ex);
        } catch (SAXException ex) {
            throw new MolFormatException(ex);
        }
        // Clearing happens only after the XML parsed, so malformed XML leaves mol as it was.
        mol.clearForImport("cml");
        readCML(doc.getDocumentElement(), mol);
        // When useSgroupAPO was set during reading, the R-group attachment conversion is skipped;
        // convertAttachments on the graph union runs in both cases.
        if (!useSgroupAPO) {
            MolImportUtil.convertRgroupAttachments(mol);
        }
        MolImportUtil.convertAttachments(mol.getGraphUnion());
        // Beilstein RDF fixing, expansion state and coordinate-dependent properties are updated
        // only for a nonempty result.
        boolean success = !mol.isEmpty();
        if (success) {
            MolImportUtil.fixBeilsteinRDF(mol);
            mol.setGUIContracted(false);
            mol.revalidateCoordDependentProps();
        }
        return success;
    }

    /**
     * Chooses what to read from the cml root: the first molecule if it is a direct child, else the
     * first reaction, else the first reactionScheme. An MDocument element anywhere under the root
     * rejects the document, and when none of the three exist nothing is read.
     */
    private void readCML(Element rootElem, Molecule mol) throws MolFormatException {
        if (!rootElem.getTagName().equalsIgnoreCase("cml")) {
            throw new MolFormatException("CML root element is not <cml>");
        }
        NodeList mrvDocList = rootElem.getElementsByTagName("MDocument");
        int mrvDocCnt = mrvDocList.getLength();
        if (mrvDocCnt!=0) {
            new MDocument(mol);
            throw new MolFormatException("CMLImport cannot parse MRV, use MrvImport");
        }
        // getElementsByTagName returns matches at any depth in document order, so item(0) may be
        // nested, for example inside a reactantList; only a molecule that is a direct child of cml
        // is read on its own here.
        NodeList molList = rootElem.getElementsByTagName("molecule");
        int molCnt = molList.getLength();
        // Only the first molecule in the document is read. Reactions and schemes are tried only
        // when no molecule exists.
        // a molecule inside a reaction is read with its reaction
        if (molCnt != 0 && molList.item(0).getParentNode() == rootElem) {
            readMolecule(molList.item(0),mol);
            return;
        }
        molList = rootElem.getElementsByTagName("reaction");
        molCnt = molList.getLength();
        // molMap is created anew for each reaction or scheme read here, dropping IDs from any
        // earlier document.
        molMap = new HashMap<String,Molecule>();
        if (molCnt != 0) {
            // An RgMolecule that is not itself a reaction receives a new RxnMolecule as its root;
            // otherwise mol is cast and filled directly.
            if (!(mol instanceof RxnMolecule) && mol instanceof RgMolecule) {
                // an R-group molecule holds the reaction as its root
                RxnMolecule rxn = new RxnMolecule();
                readReaction(molList.item(0),rxn);
                ((RgMolecule) mol).setRoot(rxn);
                return;
            }
            readReaction(molList.item(0),(RxnMolecule)mol);
            return;
        }
        // Reached only when there is no top-level molecule and no reaction element anywhere in the
        // document.
        molList = rootElem.getElementsByTagName("reactionScheme");
        molCnt = molList.getLength();
        if (molCnt != 0) {
            readReactionScheme(molList.item(0),(RxnMolecule)mol);
            return;
        }
    }
    
    /**
     * Resolves the target reaction like readReaction, reads each direct reaction child into its
     * own RxnMolecule with molID sharing switched on, then merges all their components into rxn
     * and hands setMSLogic the map from each sub-reaction's arrow to that sub-reaction. A nested
     * reactionScheme child aborts the read with MolFormatException.
     */
    protected void readReactionScheme(Node root, Molecule mol) throws MolFormatException {

    	RxnMolecule rxn = null;
    	if (mol instanceof RxnMolecule) {
    		rxn = (RxnMolecule)mol;
    	}
    	else if (mol instanceof RgMolecule) {
    		RgMolecule rg = (RgMolecule) mol;
    		Molecule root0 = rg.getRoot();
    		if (root0 instanceof RxnMolecule) {
    			rxn = (RxnMolecule)root0;
    		}
    		else {
    			rxn = new RxnMolecule();
    	 		MolImportUtil.addProperties(rxn.properties(), rg.getRoot().properties());
    			rg.setRoot(rxn);
    		}
    	}
    	if (rxn == null) throw new MolFormatException("cannot read reaction into non-reaction molecule object");
    
    	String title = getTagProperty(root,"title");
    	if (title != null) {
    		rxn.setName(title);
    	}
    
    	NodeList nodes = root.getChildNodes();
    	String nodeName;
    	Node node;
    	RxnMolecule rxn0;
    
    	List<RxnMolecule> rxnSchema = new ArrayList<RxnMolecule>();
    	// While sharing is on, readMolecule returns the earlier object for a repeated molID, so a
    	// molecule named in two reactions is one object; addToRxnScheme then finds it with
    	// getComponentID instead of adding it twice.
    	setUseMolIDMap(true);
    
    	for (int i = 0; i < nodes.getLength(); i++) {
    		node = nodes.item(i);
    		nodeName = node.getNodeName();
    		if (nodeName.equalsIgnoreCase("reaction")) {
    			rxn0=new RxnMolecule();
    			readReaction(node,rxn0);
    			rxnSchema.add(rxn0);
    		}
    		else if (nodeName.equalsIgnoreCase("reactionScheme")) {
    			throw new MolFormatException("Reading nested reaction schemas is not supported yet.");
    		}
    	}
    
    	// Switching sharing off also clears molMap, so IDs from this scheme are not matched by
    	// later reads.
    	setUseMolIDMap(false);
    
    	// Filled by addToRxnScheme with each sub-reaction keyed by its own arrow.
    	Map<MRArrow, RxnMolecule> rxnMap = new HashMap<MRArrow, RxnMolecule>();
    
    	int i = 0;
    	int count = rxnSchema.size();
    
    	// Each pass calls addToRxnScheme with a fresh iterator over the whole list; any exception
    	// while merging is printed and rethrown as MolFormatException.
    	try {
    		while (i<count) {
    			addToRxnScheme(rxn,rxnSchema.iterator(),rxnMap);
    			i++;
    		}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    		throw new MolFormatException("Could not read reaction schema.");
    	}
    	rxn.setMSLogic(rxnMap);
    
    }


	/**
	 * For each sub-reaction, records its arrow in rxnMap, then adds each of its components to mol
	 * under the same type. getComponentID returns a negative value for a component mol does not
	 * yet hold; one it already holds under a different type is removed and re-added as type 2, the
	 * agentList type in REACTION_LIST_IDS. Example: a molecule that is the product (1) of the
	 * first step and a reactant (0) of the second ends up as type 2.
	 */
	private void addToRxnScheme(RxnMolecule mol, Iterator<RxnMolecule> iter, Map<MRArrow, RxnMolecule> rxnMap) {
		List<Molecule> non = new ArrayList<Molecule>();
		
		RxnMolecule rxn;
		while (iter.hasNext()) {
			rxn = iter.next();
			rxnMap.put((MRArrow) rxn.getItsArrow(),rxn);
			Molecule comp;
			long id;
			// Types 0, 1 and 2 are the component types used in REACTION_LIST_IDS.
			for (int type = 0; type < 3; type++) {
				for (int index = 0; index < rxn.getComponentCount(type); index++) {
					comp = rxn.getComponent(type, index);
					id = mol.getComponentID(comp);
					if (id<0) {
						mol.addComponent(comp, type);
					}
					else {
						int type0 = mol.getComponentType(id);
						if (type0 != type) {
							mol.removeComponent(type0, mol.getComponentIndex(id));
							mol.addComponent(comp,2);
						}
					}
				}
			}
		}
	}

	private void addToRxnScheme(Molecule mol, RxnMolecule rxn) {
	}

	/**
	 * Clears molMap, when it exists, on both enabling and disabling, so each sharing period starts
	 * empty.
	 */
	protected void setUseMolIDMap(boolean enable) {
        useMolIDMap = enable;
        if (molMap != null) {
            molMap.clear();
        }
    }

    /**
     * Reads one molecule element into mol and returns it. When molID sharing is on and the molID
     * was seen before, it returns the earlier molecule at once and mol stays unfilled, so callers
     * must use the return value. title, molID and absStereo are read first; the children then go
     * through readMol00 with dimension reset, and the highest dimension found is set on mol at the
     * end.
     */
    protected Molecule readMolecule(Node root, Molecule mol) throws MolFormatException {

        // Creates molMap on demand when sharing is on but no reaction path has created it yet.
        if (useMolIDMap && molMap == null) {
            molMap = new HashMap<String, Molecule>();
        }

        // Reset per molecule, so setLinkNodeOuters runs only when atoms of this molecule stored
        // deferred references.
        linkNodeRefNeedsUpdating = false;
        NamedNodeMap attrMap = root.getAttributes();
        if (attrMap!=null) {
            Node tagNode = attrMap.getNamedItem("title");
            if (tagNode != null) {
                mol.setName(tagNode.getNodeValue());
            }
            tagNode = attrMap.getNamedItem("molID");
            if (tagNode != null) {
                String molID = tagNode.getNodeValue();
                if (useMolIDMap) {
                    // The earlier molecule is returned before any child is read, so the second
                    // occurrence's content is not parsed.
                    if (molMap.containsKey(molID)) {
                        return molMap.get(molID);
                    }
                    molMap.put(molID,mol);
                }
            }
            readAbsStereo(attrMap, mol);
        }
        
        // mol is kept at dimension 0 while reading; readAtom updates it per atom, and the final
        // value is set again after all atoms.
        dimension = 0;
        mol.setDim(0);
        readMol00(root.getChildNodes(), mol, null);
        mol.setDim(dimension);
        // Sgroup reparenting and bracket generation run after the whole tree, nested Sgroups
        // included, has been read.
        MolImportUtil.reparentEmptySgroups(mol);
        MolImportUtil.generateBrackets(mol);
        
        return mol;
    }
    
    /**
     * Entry for a top-level molecule: no parent Sgroup and no enclosing atom or Sgroup maps.
     */
    private void readMol00(NodeList nodeList, Molecule mol, Sgroup parent) throws MolFormatException {
        readMol0(nodeList, mol, parent, null, null);
    }
    
    /**
     * Builds atoms and bonds for one nesting level. atomArray atoms go into atomMap by string ID,
     * while bondArray contents are only buffered in the parallel lists; processBondArrays turns
     * them into bonds before the first nested molecule, so bonds exist before any nested Sgroup is
     * read, and again at the end. Then repeating-unit crossing bonds, parities, link node outers
     * and ligand orders are resolved, each needing the level's atoms and bonds. parentAtomMap and
     * parentSgroupMap come from the enclosing level when a superatom's contents are read.
     */
    private void readMol0(NodeList nodeList, Molecule mol, Sgroup parent, Map<String,MolAtom> parentAtomMap, Map<String,Sgroup> parentSgroupMap) throws MolFormatException {

        // Becomes true once buffered bonds were committed before a nested molecule; a bondArray
        // met after that point is rejected.
        boolean bonds = false;

        Map<MolAtom,String> revMap = new HashMap<MolAtom, String>();
        Map<String, MolAtom> atomMap = new HashMap<String, MolAtom>();
	    Map<MolAtom, String> ligandOrderHash = new HashMap<MolAtom, String>();
        Map<MolAtom, String[]> parityMap = new HashMap<MolAtom, String[]>();
        Map<String, Sgroup> sgroupMap = new HashMap<String, Sgroup>();
        Map<String, IntVector> bondListMap = new HashMap<String, IntVector>();
        Map<String, IntVector> correspondenceMap = new HashMap<String, IntVector>();
        List<String> bondList1 = new ArrayList<String>();
        List<String> bondList2 = new ArrayList<String>();
        IntVector bondOrderList = new IntVector();
        List<Object[]> bondQPropsList = new ArrayList<Object[]>();
	    Set<MolAtom> hatoms = new HashSet<MolAtom>();

        int atomCount = 0;

        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String nodeName = node.getNodeName();
            if (nodeName.equalsIgnoreCase("atomArray")) {
                atomCount += readAtomArray(node, mol, parent, revMap, atomMap, 
                        parityMap, sgroupMap, hatoms, ligandOrderHash);
                continue;
            }
            // Two bondArrays before any nested molecule are accepted and appended to the same
            // buffers; only a bondArray after bonds were committed throws.
            if (nodeName.equalsIgnoreCase("bondArray")) {
                if (bonds) {
                    throw new MolFormatException("bonds already specified");
                }
                readBondArray(node, bondList1, bondList2, bondOrderList, bondQPropsList);
                continue;
            }
            if (nodeName.equalsIgnoreCase("molecule")) {
                bonds = processBondArrays(mol, atomMap, 
                        bondList1, bondList2, bondOrderList, bondQPropsList);
                // This level's atomMap is passed as the first lookup map and the enclosing level's
                // map as the fallback, so atom refs in a nested Sgroup resolve locally before
                // looking outward.
                readSubMolecule(node, nodeName, mol, parent, atomMap, parentAtomMap, sgroupMap, 
                		parentSgroupMap, bondListMap, correspondenceMap);
                continue;
            }
        }
        
        // Commits bonds buffered after the last nested molecule, or all bonds when there was none.
        processBondArrays(mol, atomMap, bondList1, bondList2, bondOrderList, bondQPropsList);
        processBondCorrespondence(mol, sgroupMap, bondListMap, correspondenceMap);
        // atomCount is the sum of the readAtomArray results of this level, each counting
        // attribute-list atoms plus atom children.
        mol.endReuse(atomCount);
        // Parity and link node resolution turn atom IDs into ligand indexes, so they run only
        // after all bonds of the level exist.
        setAtomParities(mol, atomMap, parityMap);
        setLinkNodeOuters(mol,atomMap);
        processLigandOrderHash(mol, ligandOrderHash, atomMap);
        
        // Atoms given a hydrogenCount were collected in hatoms and are skipped by the per-atom
        // valence check; with no such atom the whole molecule is checked in one call.
        if (hatoms.size() == 0) {
        	mol.valenceCheck();
        }
        else {
            int atomCount0=mol.getAtomCount();
            for (int i=0;i<atomCount0;i++) {
                MolAtom atom=mol.getAtom(i);
                if (!hatoms.contains(atom)) {
                    atom.valenceCheck();
                }
            }
        }
    }
    
    /**
     * For atoms with atomic number 134, splits the stored ligandOrder string on whitespace and
     * gives each token's atom ligand order 1, 2, 3 and so on. Example: "a5 a7" makes atom a5 order
     * 1 and atom a7 order 2. A token missing from atomMap passes null to setLigandOrder.
     */
    private void processLigandOrderHash(Molecule mol, Map<MolAtom,String> ligandOrderHash, Map<String, MolAtom> atomMap) {
    	MolAtom atom;
    	for (int i = 0; i < mol.getAtomCount(); i++) {
    		atom = mol.getAtom(i);
    		if (atom.getAtno() == 134) {
    			String ligandString = ligandOrderHash.get(atom);
    			if (ligandString != null && ligandString.length() > 0) {
    				StringTokenizer st = new StringTokenizer(ligandString);
    				int rLigandOrder = 1;
    				while (st.hasMoreTokens()) {
    					atom.setLigandOrder(rLigandOrder, atomMap.get(st.nextToken()));
    					rLigandOrder++;
    				}
    			}
    		}
    	}
    }
    
    /**
     * Resolves the reaction object like readReactionScheme, reads title, absStereo and
     * attribute-held arrow data, then each child: arrow elements give coordinates and type, and
     * reactantList, agentList and productList contribute their molecule children as components of
     * the matching type. Each component starts as a fresh Molecule marked as CML input, though
     * with molID sharing on readMolecule may return an earlier one. A default arrow is set when
     * none was read, and the reaction takes the dimension left by the last molecule read.
     */
    protected void readReaction(Node root, Molecule mol) throws MolFormatException {

	    RxnMolecule rxn = null;
	    if (mol instanceof RxnMolecule) {
	        rxn = (RxnMolecule)mol;
	    }
	    else if (mol instanceof RgMolecule) {
	        RgMolecule rg = (RgMolecule) mol;
	        Molecule root0 = rg.getRoot();
	        if (root0 instanceof RxnMolecule) {
	            rxn = (RxnMolecule)root0;
	        }
	        else {
	            rxn = new RxnMolecule();
	            MolImportUtil.addProperties(rxn.properties(), rg.getRoot().properties());
	            rg.setRoot(rxn);
	        }
	    }
	    if (rxn == null) throw new MolFormatException("cannot read reaction into non-reaction molecule object");
    
	    String title = getTagProperty(root,"title");
	    if (title != null) {
	        rxn.setName(title);
	    }
    
	    readAbsStereo(root.getAttributes(), rxn);
        readArrowFromAttributes(root, rxn);
    
	    NodeList nodes = root.getChildNodes();
	    String nodeName;
	    Node node;
	    for (int i = 0; i < nodes.getLength(); i++) {
	        node = nodes.item(i);
	        nodeName = node.getNodeName();
	        if (nodeName.equalsIgnoreCase("arrow")) {
	            try {
	                readReactionArrow(node, rxn);
	            }
	            catch (IOException e) {
	                System.err.println("Could not read reaction arrow properties.");
	                e.printStackTrace();
	            }
	        }
	        // The arrow check above and this list check are separate, but one element name matches
	        // at most one of them.
	        for (int k = 0; k<REACTION_LIST_IDS.length; k++) {
		  if (nodeName.equalsIgnoreCase(REACTION_LIST_STRINGS[k])) {
		      int type = REACTION_LIST_IDS[k];
		      NodeList nodes1 = node.getChildNodes();
		      for (int j = 0; j < nodes1.getLength(); j++) {
		          Node child = nodes1.item(j);
		          nodeName = child.getNodeName();
		          if (nodeName.equalsIgnoreCase("molecule")) {
		      	      Molecule comp = new Molecule();
		              comp.setInputFormat("cml");
		              rxn.addComponent(readMolecule(child,comp), type);		          	
		          }
		      }
		  }
	        }
	    }
	    // A null arrow means no arrow coordinates were set from the file, so setReactionArrow0
	    // supplies one.
	    if (rxn.getReactionArrow(false)==null) {
	        rxn.setReactionArrow0();
	    }
	    // dimension holds the value from the last readMolecule call, not a maximum over all
	    // components.
	    rxn.setDim(dimension);
    }
    
    /**
     * Lets arrow data sit as attributes on the reaction element itself; it is read only when an
     * arrowType attribute is present there, and the declared IOException is discarded.
     */
    private void readArrowFromAttributes(Node root, RxnMolecule rxn) {
        if (root != null && root.getAttributes() != null && 
    	    root.getAttributes().getNamedItem("arrowType")!=null) {
	        try {
	           	readReactionArrow(root, rxn);
	        } catch (IOException e) {
	        	
	        }        	
        }
    }
    
    /**
     * Collects property children whose dictRef attribute names a key and whose scalar child text
     * gives the value, then reads x1, y1, x2, y2 and arrowType from them. Missing keys default to
     * 0, so an arrow is set in every case, unlike the Node overload. Example: properties x1=1,
     * y1=2, x2=5 and no y2 give an arrow from (1,2) to (5,0) with type 0.
     */
    private void readReactionArrow(NodeList nodeList, RxnMolecule rxn) {
    
    	MPropertyContainer mpc = new MPropertyContainer();
    	String nodeName;
    	Node node;
    	Node attrNode;
    	NamedNodeMap attrMap;
    	NodeList scalars;
    
    	for (int i = 0; i<nodeList.getLength(); i++) {
    		node = nodeList.item(i);
    		nodeName = node.getNodeName();
    		if  (nodeName.equalsIgnoreCase("property")) {
    			attrMap = node.getAttributes();
    			for (int j = 0; j<attrMap.getLength(); j++) {
    				attrNode = attrMap.item(j);
    				nodeName = attrNode.getNodeName();
    				if (nodeName.equalsIgnoreCase("dictRef")) {
    					String key = attrNode.getNodeValue();
    					scalars = node.getChildNodes();
    					String val;
    					for (int k = 0; k<scalars.getLength(); k++) {
    						Node scalar = scalars.item(k);
    						nodeName = scalar.getNodeName();
    						if (nodeName.equalsIgnoreCase("scalar")) {
    							// A later scalar under the same property, or a later property with
    							// the same dictRef, overwrites the earlier value.
    							val = scalar.getFirstChild().getNodeValue();
    							mpc.set(key,new MStringProp(val));
    						}
    					}
    				}
    			}
    		}
    	}
    
    
    	String[] keys = mpc.getKeys();
        double x1=0, y1=0, x2=0, y2=0;
        int arrowType = 0;
        String key;
        String val;
    	for (int i = 0; i<keys.length; i++) {
    		key = keys[i];
    		// Keys match without case, so X1 and x1 both set the start x; a value that is not a
    		// number throws NumberFormatException from Double or Integer.
    		val = (String)mpc.getObject(key);
    		if (key.equalsIgnoreCase("x1")) {
    			x1 = new Double(val).doubleValue();
    		}
    		else if (key.equalsIgnoreCase("y1")) {
    			y1 = new Double(val).doubleValue();
    		}
    		else if (key.equalsIgnoreCase("x2")) {
    			x2 = new Double(val).doubleValue();
    		}
    		else if (key.equalsIgnoreCase("y2")) {
    			y2 = new Double(val).doubleValue();
    		}
    		else if (key.equalsIgnoreCase("arrowType")) {
    			arrowType = new Integer(val).intValue();
    		}
    	}
    
    	DPoint3[] arrow = new DPoint3[2];
    	arrow[0] = new DPoint3();
    	arrow[1] = new DPoint3();
    	arrow[0].x = x1;
    	arrow[0].y = y1;
    	arrow[1].x = x2;
    	arrow[1].y = y2;
    	
    	rxn.setReactionArrow(arrow);
    	rxn.setReactionArrowType(arrowType);
    	
    }


    /**
     * Reads the x1, y1, x2 and y2 attributes; the arrow is set only when all four are present,
     * because the first missing one makes ok false and every later step requires ok. The arrow
     * type is applied separately, so it is set even when the coordinates are incomplete. Malformed
     * numbers throw NumberFormatException from Double.
     */
    private void readReactionArrow(Node node, RxnMolecule rxn) throws IOException {
    
    	boolean ok = true;
    	DPoint3[] arrow;
    	String auxStr;
    
    	arrow = new DPoint3[2];
    	arrow[0] = new DPoint3();
    	arrow[1] = new DPoint3();
    
    	auxStr = getTagProperty(node,"x1");
    	// Assignment inside the condition: ok becomes false when x1 is absent, which blocks the
    	// three steps below.
    	if (ok = (auxStr != null)) {
    		Double xCoord = new Double(auxStr);
    		arrow[0].x = xCoord.doubleValue();
    	}
    
    	auxStr = getTagProperty(node,"y1");
    	if (auxStr != null && ok) {
    		Double yCoord = new Double(auxStr);
    		arrow[0].y = yCoord.doubleValue();
    	} else {
    		ok = false;
    	}
    
    	auxStr = getTagProperty(node,"x2");
    	if (auxStr != null && ok) {
    		Double xCoord = new Double(auxStr);
    		arrow[1].x = xCoord.doubleValue();
    	}
    	else {
    		ok = false;
    	}
    
    	auxStr = getTagProperty(node,"y2");
    	if (auxStr != null && ok) {
    		Double yCoord = new Double(auxStr);
    		arrow[1].y = yCoord.doubleValue();
    	}
    	else {
    		ok = false;
    	}
    
    	if (ok) {
    		rxn.setReactionArrow(arrow);
    	}
    
    	// type wins over arrowType; either is passed on as a string.
    	auxStr = getTagProperty(node,"type");
    	if (auxStr != null) {
    		rxn.setReactionArrowType(auxStr);
    	}
    	else {
            auxStr = getTagProperty(node,"arrowType");
            if (auxStr != null) {
                rxn.setReactionArrowType(auxStr);
            }
        }
    }

    /**
     * Handles both atomArray styles. initUsingAtomArrayAttributes first creates atoms from
     * whitespace-separated attribute lists, then each atom child is read through readAtom. The
     * returned count is attribute atoms plus atom children; residueSeqMap is shared by both so
     * residue numbering is consistent within the array.
     */
    private int readAtomArray(Node root, Molecule mol, Sgroup parent, Map<MolAtom,String> revMap, 
        Map<String,MolAtom> atomMap, Map<MolAtom,String[]> parityMap, Map<String,Sgroup> sgroupMap, 
        Set<MolAtom> rhindex, Map<MolAtom, String> ligandOrderHash) throws MolFormatException {

        NamedNodeMap attrMap = root.getAttributes();
        Map<String,Integer> residueSeqMap = new HashMap<String,Integer>();

	    // Attribute atoms are registered in atomMap first, so atom children with the same id
	    // update those atoms rather than adding new ones.
	    int count = initUsingAtomArrayAttributes(attrMap,mol,parent,revMap,atomMap,sgroupMap,residueSeqMap,rhindex);

		Node child;
	    NodeList children = root.getChildNodes();
	    for (int i = 0; i < children.getLength(); i++) {
	        child = children.item(i);
	        if (child.getNodeName().equalsIgnoreCase("atom")) {
	        	readAtom(child,mol,parent,revMap,atomMap,sgroupMap,residueSeqMap,parityMap,rhindex,ligandOrderHash);
	            count++;
	        }
	    }

	    return count;
    }
    
    /**
     * Finds or creates the atom for the id attribute, reads every supported attribute, then
     * applies them in a fixed order. Coordinates are parsed first, so a malformed number throws
     * before the atom changes. Element type is set before rgroupRef and sgroupRef, because
     * setAtomSgroupRef checks the atomic number; sgroupRef may swap the atom for a superatom, and
     * all later setters act on the swapped atom. Coordinates start from the atom's current values,
     * so array-attribute coordinates survive when the child omits them.
     */
    private void readAtom(Node atomNode, Molecule mol,
        Sgroup parent, Map<MolAtom,String> revMap, Map<String,MolAtom> atomMap, Map<String, Sgroup> sgroupMap, 
        Map<String,Integer> residueSeqMap, Map<MolAtom, String[]> parityMap, Set<MolAtom> rhindex, Map<MolAtom,String> ligandOrderHash
        ) throws MolFormatException {
    
    	// assume atomID is given
	    String atomID = getTagProperty(atomNode,"id");
	    MolAtom atom = atomMap.get(atomID);
	    if (atom == null) {
	        // A new atom starts as atomic number 6 at index atomMap.size(); setElementType
	        // overwrites the number when elementType is given.
	        atom = mol.reuseAtom(6, atomMap.size());
	        atomMap.put(atomID, atom);
	        revMap.put(atom, atomID);
	    }
    
	    // read properties
	    String elementType = getTagProperty(atomNode,"elementType");
	    Integer formalCharge = getTagPropertyAsInteger(atomNode, "formalCharge");
	    Integer hydrogenCount = getTagPropertyAsInteger(atomNode, "hydrogenCount");
	    Integer valence = getTagPropertyAsInteger(atomNode, "mrvValence");
	    Integer massNo = getTagPropertyAsInteger(atomNode, "isotope");
	    String residueType = getTagProperty(atomNode,"residueType");
	    String residueSeq = getTagProperty(atomNode,"residueId");
	    String residueAtomId = getTagProperty(atomNode, "residueAtomName");
	    String xPos = getTagProperty(atomNode,"x2");
	    String yPos = getTagProperty(atomNode,"y2");
	    String xPos3D = getTagProperty(atomNode,"x3");
	    String yPos3D = getTagProperty(atomNode,"y3");
	    String zPos3D = getTagProperty(atomNode,"z3");
	    double x = atom.getX();
	    double y = atom.getY();
	    double z = atom.getZ();
	    Integer atomMap0 = getTagPropertyAsInteger(atomNode,"mrvMap");
	    String rxStereo = getTagProperty(atomNode, "reactionStereo");
	    String stereoGroup = getTagProperty(atomNode, "mrvStereoGroup");
	    String specIsoSymbolPref = getTagProperty(atomNode, "mrvSpecIsotopeSymbolPreferred");
	    String radical = getTagProperty(atomNode, "radical");
	    String lonePairs = getTagProperty(atomNode, "lonePair");
	    String rgroupRef = getTagProperty(atomNode, "rgroupRef");
	    String sgroupRef = getTagProperty(atomNode, "sgroupRef");
	    String attach = getTagProperty(atomNode, "attachmentPoint");
	    String sgroupAttach = getTagProperty(atomNode, "sgroupAttachmentPoint");
	    String qProps = getTagProperty(atomNode,"mrvQueryProps");
	    String alias = getTagProperty(atomNode,"mrvAlias");
	    String extraLabel = getTagProperty(atomNode,"mrvExtraLabel");
	    String pseudo = getTagProperty(atomNode,"mrvPseudo");
	    String setSeq = getTagProperty(atomNode, "mrvSetSeq");
	    String extraLabelSetSeq = getTagProperty(atomNode, "mrvSetExtraLabelSeq");
	    String linkNodeRep = getTagProperty(atomNode, "mrvLinkNodeRep");
	    String linkNodeOuters = getTagProperty(atomNode, "mrvLinkNodeOut");
            String ligandOrder = getTagProperty(atomNode, "ligandOrder");
            String rAttachOrder = getTagProperty(atomNode, "attachmentOrder");
            
	    // store the atom properties
	    try {
	        // 3D attributes are applied after 2D ones, so x3 and y3 override x2 and y2 when both
	        // exist.
	        if (xPos != null) x = new Double(xPos);
	        if (yPos != null) y = new Double(yPos);
	        if (xPos3D != null) x = new Double(xPos3D);
	        if (yPos3D != null) y = new Double(yPos3D);
	        if (zPos3D != null) z = new Double(zPos3D);
	    } catch (NumberFormatException e) {
	        throw new MolFormatException("invalid property value");
	    }
    
	    // atomParity and scalar children are read before element type and charge are applied.
	    if (atomNode.hasChildNodes()) {
	        readAtomInternalTags(atomNode, atom, parityMap);
	    }
    
	    if (elementType != null) {
	        setElementType(atom, elementType);
	    }
    
	    boolean rattached = false;
	    if (rgroupRef != null) {
	    	rattached = setAtomRgroupRef(atom,rgroupRef);
	    }
	    if (sgroupRef != null) {
	        // The returned atom may be a superatom that replaced this one in mol, revMap and
	        // atomMap.
	        atom=setAtomSgroupRef(mol,mol.indexOf(atom),sgroupRef,parent,rattached,revMap,atomMap,sgroupMap);
	    }
	    if (attach != null) {
	        setAtomAttach(atom, attach, mol);
	    }
	    // Both attachment attributes use the same setter; only sgroupAttachmentPoint also sets
	    // useSgroupAPO for readMol.
	    if (sgroupAttach != null) {
	        setAtomAttach(atom, sgroupAttach, mol);
            useSgroupAPO = true;
	    }
	    if (formalCharge != null) {
	        atom.setCharge(formalCharge.intValue());
        } else {
            atom.setFlags(65536, 65536);
        }
	    // hydrogenCount is the total: the implicit count becomes the total minus the explicit H
	    // count at this moment, e.g. 3 with one explicit H gives 2. The atom is added to rhindex
	    // so readMol0 skips its valence check.
	    if (hydrogenCount != null) {
	    	int exp = atom.getExplicitHcount();
	    	atom.setImplicitHcount(hydrogenCount.intValue() - exp);
	    	rhindex.add(atom);
	    }
	    if (valence != null) {
	    	atom.setValenceProp(valence.intValue());
	    }
	    if (massNo != null) {
            atom.setMassno(massNo);
        }
	    if (residueType != null) {
	        setResidueType(atom, residueType);
	    }
	    if (residueSeq != null) {
            setResidueSeq(atom, residueSeq, residueSeqMap);
	    }
	    if (residueAtomId != null) {
            setResidueAtomId(atom, residueAtomId);
	    }
	    if (atomMap0 != null) {
	        atom.setAtomMap(atomMap0.intValue());
	    }
	    if (rxStereo != null) {
	    	setAtomRxnStereo(atom, rxStereo);
	    }
	    if (stereoGroup != null) {
	    	setAtomStereoGroup(atom, stereoGroup);
	    }
	    if (specIsoSymbolPref != null) {
	    	setSpecIsotopeSymbolPreferred(atom, specIsoSymbolPref);
	    }
	    if (radical != null) {
	    	setAtomRadical(atom, radical);
	    }
	    if (lonePairs != null) {
	        // lonePair goes through Integer.valueOf directly, so a non-integer value throws
	        // NumberFormatException, unlike attributes read with getTagPropertyAsInteger, which
	        // are ignored.
	        atom.setElectronProp(Integer.valueOf(lonePairs));
	    }
	    if (qProps != null) {
	        setAtomQueryProps(atom, qProps);
	    }
	    if (alias != null) {
            setAtomAlias(atom, alias);
	    }
	    if (extraLabel != null) {
            setAtomExtraLabel(atom, extraLabel);
	    }
	    if (pseudo != null) {
	        setPseudoAtomName(atom, pseudo);
	    }
	    if (setSeq != null) {
	        atom.setSetSeq(Integer.parseInt(setSeq));
	    }
	    if (extraLabelSetSeq != null) {
	        atom.setExtraLabelSetSeq(Integer.parseInt(extraLabelSetSeq));
	    }
	    if (linkNodeRep != null) {
	        setLinkNodeRep(atom, linkNodeRep);
	    }
	    if (linkNodeOuters != null) {
	        storeLinkNodeOuters(atom, linkNodeOuters);
	    }
	    // Only stored here; processLigandOrderHash resolves the IDs after all atoms of the level
	    // exist.
	    if (ligandOrder != null) {
	    	ligandOrderHash.put(atom, ligandOrder);
	    }
	    if (rAttachOrder != null) {
	    	atom.setRgroupAttachmentPointOrder(Integer.parseInt(rAttachOrder));
	    }
    
	    // Any nonzero x or y raises dimension to at least 2 and any nonzero z sets 3; an atom at
	    // the origin leaves it unchanged, and neither step lowers it.
	    if ((x != 0.0 || y != 0.0) && dimension < 2) {
	        dimension = 2;
	    }
	    if (z != 0.0) {
	        dimension = 3;
	    }
	    mol.setDim(dimension);
	    atom.setXYZ(x, y, z);    	
    }
    
    /**
     * Buffers bonds from the bondArray attributes and from bond children into the four parallel
     * lists; no bond object is created here.
     */
    private void readBondArray(Node root, List<String> atomList1, List<String> atomList2, IntVector orderList, List<Object[]> qPropsList) throws MolFormatException {
        initUsingBondArrayAttributes(root, atomList1, atomList2, orderList, qPropsList);
        Node child;
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            child = children.item(i);
            if (child.getNodeName().equalsIgnoreCase("bond")) {
                readBond(child, atomList1, atomList2, orderList, qPropsList);
            }
        }
    }

    /**
     * Builds a flag word for one bond and appends its two atom IDs, the flags and the query string
     * to the lists. Fields set here: 0xF order or query type, 0x30 and 0x1C0 stereo, 0xC00
     * topology, 0x7000 reacting center, bits 24 to 29 set sequence, 0x40000000 bold. order,
     * convention and queryType each clear 0xF first, so when several are present queryType wins
     * over convention and convention over order.
     */
    private void readBond(Node bondNode, List<String> atomList1, List<String> atomList2, IntVector orderList, List<Object[]> qPropsList) throws MolFormatException {
        String atomRef1 = null;
        String atomRef2 = null;
        //process standard atribs
        String order = getTagProperty(bondNode,"order");
        String convention = getTagProperty(bondNode,"convention");
        String queryType = getTagProperty(bondNode,"queryType");
        String qProps = getTagProperty(bondNode,"mrvQueryProps");
        int flags = 0;
        String atomRefs = getTagProperty(bondNode,"atomRefs2");
        String topology = getTagProperty(bondNode, "topology");
        String setSeq = getTagProperty(bondNode, "mrvSetSeq");
        String reactingCenter = getTagProperty(bondNode, "mrvReactingCenter");
        String bold = getTagProperty(bondNode, "mrvBold");

        if (atomRefs != null) {
            StringTokenizer st = new StringTokenizer(atomRefs);
            // Only the first two tokens of atomRefs2 are used; a value with one token throws
            // NoSuchElementException from StringTokenizer.
            atomRef1 = st.nextToken();
            atomRef2 = st.nextToken();
        }
        //process order/convention/queryType parameters
        if (order != null) {
            flags = readBondOrder(order, flags);
        }
        if (convention != null) {
            flags = readBondConvention(convention, flags);
        }
        if (topology != null) {
            flags = readBondTopology(topology, flags);
        }
        if (queryType != null) {
            flags = readBondQueryType(queryType, flags);
        }
        if (setSeq != null) {
            // Bits 24 to 29 are cleared before the set sequence is shifted in, e.g. mrvSetSeq="3"
            // adds 0x03000000.
            flags = (flags & 0xC0FFFFFF) | Integer.parseInt(setSeq) << 24; 
        }
        if (reactingCenter != null) {
        	flags = readReactingCenterProperty(reactingCenter, flags);
        }
        // Boolean.parseBoolean accepts only "true", ignoring case; any other value leaves the bold
        // bit clear.
        if (bold != null && Boolean.parseBoolean(bold)) {
        	flags = (flags | 0x40000000);
        }
        if (bondNode.hasChildNodes()) {
            Node child;
            NodeList children = bondNode.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                child = children.item(i);
                String nodeName = child.getNodeName();
                if (nodeName.equalsIgnoreCase("bondStereo")) {
                    String stereoConvention = getTagProperty(child, "convention");
                    String stereoConventionValue = getTagProperty(child, "conventionValue");
                    if (stereoConvention != null && stereoConventionValue != null) {
                        // MDL codes convert to 0x10, 0x20 or 0x30, which replace only the 0x30
                        // field, or 0xC0, which replaces the 0x1C0 field. Example: MDL 6 converts
                        // to 0x20, so 0x30 is cleared and 0x20 set. An unknown code converts to 0
                        // and clears the 0x30 field.
                        if (stereoConvention.equalsIgnoreCase("mdl")) {
                            try {
                                int stereoType = Integer.parseInt(stereoConventionValue);
                                stereoType = convertMDLStereoToFlags(stereoType);
                                if (stereoType == (stereoType & 0x0030)) {
                                    flags &= ~0x0030;
                                    if (stereoType != 0) {
                                        flags |= stereoType;
                                    }
                                }
                                else if (stereoType == (stereoType & 0x01C0)) {
                                    flags &= ~0x01C0;
                                    if (stereoType != 0) {
                                        flags |= stereoType;
                                    }
                                }
                            } catch (NumberFormatException e) {
                                //invalid stereo type. do nothing
                            }
                        }
                        else if (stereoConvention.equalsIgnoreCase("BeldeTia")) {
                            // The BeldeTia convention rewrites all stereo bits 0x03F0 at once from
                            // the comma list.
                            flags &= ~0x03F0;
                            // Example: "C,CARE" yields 0x80 | 0x200 = 0x280, replacing every
                            // stereo bit set before.
                            flags |= convertBeldetiaStereo2ToFlags(stereoConventionValue);
                        }
                    }
                    else if (child.hasChildNodes()) {
                        String stereoType = nodeName;
                        NodeList children2 = child.getChildNodes();
                        for (int j = 0; j < children2.getLength(); j++) {
                            Node child2 = children2.item(j);
                            if (child2.getNodeType() == Node.TEXT_NODE ) {
                                String type = child2.getNodeValue().trim();
                                stereoType = type;
                                break;
                            }
                        }
                        if (stereoType == null) {
                            throw new MolFormatException("empty <bondStereo> element");
                        }
                        if (stereoType.equals("W")) {
                            flags &= ~0x0030;
                            flags |= 0x0010;
                        }
                        else if (stereoType.equals("H")) {
                            flags &= ~0x0030;
                            flags |= 0x0020;
                        }
                        else if (stereoType.equals("C")) {
                            flags &= ~0x00C0;
                            flags |= 0x0080;
                        }
                        else if (stereoType.equals("T")) {
                            flags &= ~0x00C0;
                            flags |= 0x0040;
                        }
                    }
                    else {
                        throw new MolFormatException("empty <bondStereo> element");
                    }
                }
            }
        }
        // Checked after the flags are built, so a bond without atomRefs2 throws before anything is
        // appended.
        if (atomRef1 == null || atomRef2 == null) {
            throw new MolFormatException("Less than two atomRefs defined");
        }
        atomList1.add(atomRef1);
        atomList2.add(atomRef2);
        orderList.add(flags);
        // A one-element array holding the query string, possibly null; processBondArrays reads
        // element 0.
        qPropsList.add(new Object[]{qProps});
    }

    
    /**
     * Turns buffered bonds into MolBond or QueryBond objects, adds them to mol and clears the
     * buffers; returns false without change when nothing is buffered, true otherwise. All four
     * lists must have the same length, which fails for example when a bondArray's attribute lists
     * differ in length. Each referenced ID must already be in atomMap, so bonds join atoms known
     * at this level.
     */
    private boolean processBondArrays(Molecule mol, Map<String,MolAtom> atomMap, List<String> atomList1, List<String> atomList2, IntVector orderList, List<Object[]> qPropsList) throws MolFormatException {

        int targetSize = atomList1.size();
        if (targetSize == 0) {
            return false;
        }
        if (atomList2.size() != targetSize || orderList.size() != targetSize || qPropsList.size() != targetSize) {
            throw new MolFormatException("Bond arrays must have equal size");
        }
        MolBond bond;
        MolAtom atom1;
        MolAtom atom2;
        String str1;
        String str2;
        int order;
        int nonQueryImplicitHcount = 0;
        String qProps;
        for (int i = 0; i < targetSize; i++) {
            str1 = atomList1.get(i);
            str2 = atomList2.get(i);
            atom1 = atomMap.get(str1);
            atom2 = atomMap.get(str2);
            if (atom1 == null || atom2 == null) {
                throw new MolFormatException("Atom " + (atom1 == null ? str1 : str2) + " does not exist in bond definition " + str1 + "-" + str2);
            }
            order = 0;
            if (orderList.size() != 0) {
                order = orderList.get(i);
            }

            qProps = (String) qPropsList.get(i)[0];

            // A query string other than "0" makes a query bond, which requires the "str:" prefix;
            // the order flags are then not used for that bond.
            if (qProps != null && !qProps.equals("0")) {
                // any query or SMARTS or IMAGE bond
                bond = createQueryBond(atom1, atom2, qProps);
            }
            else {
                bond = new MolBond(atom1, atom2, order);
            }

            // A bond to hydrogen (atomic number 1) lowers the other atom's non-query implicit H
            // count by one, not below zero. Example: an atom with count 3 bonded to two explicit H
            // atoms ends with 1.
            if (atom1.getAtno() == 1) {
                nonQueryImplicitHcount = atom2.getNonQueryImplicitHcount();
                if (nonQueryImplicitHcount > 0) {
                    atom2.setNonQueryImplicitHcount(nonQueryImplicitHcount-1);
                }
            }
            if (atom2.getAtno() == 1) {
                nonQueryImplicitHcount = atom1.getNonQueryImplicitHcount();
                if (nonQueryImplicitHcount > 0) {
                    atom1.setNonQueryImplicitHcount(nonQueryImplicitHcount-1);
                }
            }
            mol.add(bond);
        }
        atomList1.clear();
        atomList2.clear();
        orderList.clear();
        qPropsList.clear();
        return true;
    }

    /**
     * For each repeating-unit Sgroup of this level, converts the stored bond indexes into bonds. A
     * nonempty correspondence list goes to addCrossingBonds with the bond list; with an empty
     * correspondence and exactly four bond indexes, the first two become head and the last two
     * tail crossing bonds; other counts set nothing. It relies on processBondArrays having created
     * the level's bonds.
     */
    private void processBondCorrespondence(Molecule mol, Map<String,Sgroup> sgroupMap, Map<String,IntVector> bondIDList, Map<String,IntVector> correspondence) {
        String id;
        Sgroup sgroup;
        for (Iterator<String> it = sgroupMap.keySet().iterator(); it.hasNext(); ) {
            id = it.next();
            sgroup = sgroupMap.get(id);
            if (sgroup instanceof RepeatingUnitSgroup) {
                //Sgroup is defined, but the IDs of the bonds
                //could not be converted to bonds, yet.
            	RepeatingUnitSgroup mrusg = (RepeatingUnitSgroup)sgroup;
                IntVector corr = correspondence.get(id);
                IntVector bondIDs = bondIDList.get(id);
                if (corr != null && bondIDs != null) {
                    if (corr.size() != 0) {
                        mrusg.addCrossingBonds(convert(corr, mol), convert(bondIDs, mol));
                    }
                    else if (bondIDs.size() == 4){
                        List<MolBond> ls = convert(bondIDs, mol);
                        mrusg.setHeadCrossingBonds(new MolBond[]{ls.get(0), ls.get(1)});
                        mrusg.setTailCrossingBonds(new MolBond[]{ls.get(2), ls.get(3)});
                    }
                }
            }
        }
    }

    /**
     * Maps each zero-based index to mol.getBond in order; readBondList already turned IDs such as
     * "b3" into index 2.
     */
    private List<MolBond> convert(IntVector bondIDs, Molecule mol) {
        List<MolBond> ret = new ArrayList<MolBond>();
        MolBond mb;
        int size = bondIDs.size();
        for (int i = 0; i < size; i++) {
            mb = mol.getBond(bondIDs.get(i));
            ret.add(mb);
        }
        return ret;
    }

    /**
     * Clears selMol and fills it from the whitespace-separated atomRefs attribute, looking each ID
     * up in sgroupAtomMap first and atomMap second; an ID in neither throws. Returns false,
     * leaving selMol empty, when atomRefs is absent, which lets readDataSgroup fall back to the
     * placeholder's atoms.
     */
    private boolean readSelectionMol(Node root, SelectionMolecule selMol, Map<String,MolAtom> sgroupAtomMap, Map<String,MolAtom> atomMap) throws MolFormatException {

        selMol.removeAll();
        String atomRefs = getTagProperty(root,"atomRefs");
        if (atomRefs != null) {
            StringTokenizer st = new StringTokenizer(atomRefs);
            MolAtom atom;
            String id;
            while (st.hasMoreTokens()) {
                id = st.nextToken();
                atom = sgroupAtomMap.get(id);
                if (atom == null) {
                    atom = atomMap.get(id);
                    if (atom == null) {
                        throw new MolFormatException("unknown atom ID \"" + id + "\"");
                    }
                }
                selMol.add(atom);
            }
            return true;
        }
        return false;
    }

    /**
     * Handles a nested molecule element. When it has an ID and an accepted Sgroup role, the Sgroup
     * registered under that ID, made earlier by an atom's sgroupRef or created here, gets the
     * common title and charge attributes and is handed to the reader for its role, which mostly
     * replaces it and re-registers the result in sgroupMap. Nested molecules are then read
     * recursively with that Sgroup as parent, except for superatoms, whose contents
     * readSuperatomSgroup reads itself. sgroupMap1 is the enclosing level's map.
     */
    private void readSubMolecule(Node root, String nodeName, Molecule mol, Sgroup parent, Map<String,MolAtom> sgroupAtomMap, Map<String,MolAtom> atomMap, Map<String,Sgroup> sgroupMap, Map<String,Sgroup> sgroupMap1, Map<String,IntVector> sgroupBondList, Map<String,IntVector> correspondenceMap) throws MolFormatException {

        // read submolecules only if child elements exist
        boolean withSubMol = !nodeName.equalsIgnoreCase("molecule") || root.hasChildNodes();
        
        // The enclosing map is used only when this level registered no Sgroup of its own, so
        // superatom contents can refer to Sgroups defined outside.
        if (sgroupMap.isEmpty() && sgroupMap1 != null) {
            sgroupMap = sgroupMap1;
        }

        String role = getTagProperty(root, "role");
        String molID = getMolID(root);
        Molecule mol0 = mol;
        // For an RgMolecule, Sgroups are built on its root molecule.
        if (mol instanceof RgMolecule) {
            mol0 = (Molecule)((RgMolecule)mol).getRoot();
        }
        
        if (isAcceptableRole(molID, role)) {
            Sgroup sgroup = sgroupMap.get(molID);
            if (sgroup == null) {
                sgroup = createSgroup(role, mol0);
            }
            else if (role.equals("SuperatomSgroup") && !(sgroup instanceof SuperatomSgroup)) {
                SuperatomSgroup sasg = new SuperatomSgroup(sgroup.getParentMolecule());
                replaceSgroup(sgroup, sgroup.getParentMolecule(), molID, parent, sgroupMap, sasg);
                sgroup = (Sgroup)sasg;
            }
            String title = readGeneralSgroupAttributes(root, sgroup);
            // Superatom label attributes are read as soon as the Sgroup is a SuperatomSgroup; the
            // role branch below then reads its contents.
            if (sgroup instanceof SuperatomSgroup) {
                SuperatomSgroup ssg = (SuperatomSgroup)sgroup;
                readSuperatomSgroup(ssg, root);
            }
            if (role.equals("MultipleSgroup")) {
                readMultipleSgroup(root, sgroupAtomMap, atomMap, sgroupMap, sgroup, title, mol0, molID, parent);
            }
            else if (role.equals("SuperatomSgroup")) {
                readSuperatomSgroup(parent, sgroup, root, sgroupMap, sgroupAtomMap, mol0);
            }
            else if (role.equals("DataSgroup")) {
                readDataSgroup(mol0, root, sgroupAtomMap, atomMap, sgroup, sgroupMap, molID, parent);
            }
            else if (role.equals("ComponentSgroup") || role.equals("MixtureSgroup") || 
                        role.equals("FormulationSgroup") || role.equals("GenericSgroup") || 
                        role.equals("MerSgroup") || role.equals("MonomerSgroup")) {
                readSimpleSgroups(sgroupAtomMap,atomMap,root,role,sgroup,mol0,molID,parent,sgroupMap);
            }
            else if (getPolymerFromName(role)>-1) {
                readPolymerSgroup(sgroupAtomMap,atomMap,root,mol0,role,sgroup,correspondenceMap,molID,sgroupBondList,sgroupMap,parent);
            }
            else if (role.equals("MulticenterSgroup")) {
                readMulticenterSgroup(root,sgroup,molID,parent,sgroupMap,sgroupAtomMap,atomMap,mol0);
            }
        }
        if (role.equals("SuperatomSgroup")) {
            return;
        }
        if (!withSubMol) {
            return;
        }
        Node child;
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                nodeName = child.getNodeName();
                if (nodeName.equalsIgnoreCase("molecule")) {
                    // Children receive sgroupMap.get(molID), the possibly replaced Sgroup, as
                    // parent, and mol0 rather than mol.
                    readSubMolecule(child, nodeName, mol0, sgroupMap.get(molID), sgroupAtomMap, atomMap, sgroupMap, sgroupMap1, sgroupBondList, correspondenceMap);
                }
            }
        }        
    }
    
    /**
     * Replaces the placeholder with a RepeatingUnitSgroup of the polymer type and subtype given by
     * role, copying subscript and charge location. The correspondence and bondList IDs are only
     * stored under molID here; processBondCorrespondence converts them once the level's bonds
     * exist. Connectivity and brackets are read before the new Sgroup is registered and added to
     * parent.
     */
    private void readPolymerSgroup(Map<String,MolAtom> sgroupAtomMap, Map<String,MolAtom> atomMap, Node root, Molecule molecule, String role, Sgroup sgroup, Map<String,IntVector> correspondenceMap, String molID, Map<String,IntVector> sgroupBondList, Map<String,Sgroup> sgroupMap, Sgroup parent) throws MolFormatException {
        SelectionMolecule selMol = new SelectionMolecule();
        readSelectionMol(root, selMol, sgroupAtomMap, atomMap);
        RepeatingUnitSgroup mrusg = new RepeatingUnitSgroup(molecule, getPolymerFromName(role));
        mrusg.setSubType(getSubTypeFromName(role));
        // The atoms from atomRefs, not the placeholder's own atoms, are moved to the new Sgroup.
        setParentSgroup(selMol.getAtomArray(), mrusg, sgroup);
        mrusg.setSubscript(sgroup.getSubscript());
        mrusg.setChargeLocation(sgroup.getChargeLocation());
        IntVector correspondence = readBondList(root, "correspondence");
        IntVector bondIDList = readBondList(root, "bondList");
        correspondenceMap.put(molID,correspondence);
        sgroupBondList.put(molID,bondIDList);
        
        readConnectivity(root, mrusg);
        //brackets
        readBracketInfo(root, mrusg);
        sgroupMap.put(molID, mrusg);
        if (parent != null) {
            parent.addChildSgroup(mrusg);
        } 
    }
    
    /**
     * Moves the atoms of sgroup to sasg in molecule. When they differ, each atom still in molecule
     * is first removed from the old Sgroup, the old one is ungrouped and its subscript copied;
     * then each such atom is added to sasg, and sasg is registered under molID. Atoms no longer in
     * molecule are skipped.
     */
    private void replaceSgroup(Sgroup sgroup, Molecule molecule, String molID, Sgroup parent, Map<String,Sgroup> sgroupMap, SuperatomSgroup sasg) throws MolFormatException {
        int i;
        MolAtom[] atoms = sgroup.getAtomArray();
        sgroup.getSgroupGraph();
        if (sasg != sgroup) {
            //the atom set of the old sgroup is released before retyping
            for (i = 0; i < atoms.length; i++) {
                if (molecule.indexOf(atoms[i]) > -1) {
                    molecule.setSgroupParent(atoms[i], sgroup, false);
                }
            }
            molecule.ungroupSgroup(sgroup);
            sasg.setSubscript(sgroup.getSubscript());
        }

        for (i = 0; i < atoms.length; i++) {
            if (molecule.indexOf(atoms[i]) > -1) {
                molecule.setSgroupParent(atoms[i], sasg, true);
            }
        }
        sgroupMap.put(molID, sasg);
    }
    
    /**
     * Maps each simple role to its Sgroup type, the same numbers createSgroup uses, and keeps the
     * placeholder when it already has that type. Otherwise the selected atoms are released from
     * the placeholder, it is ungrouped and the new Sgroup takes its subscript. In both cases the
     * selected atoms are then added, charge location and brackets are read, and the result is
     * registered under molID and attached to parent.
     */
    private void readSimpleSgroups(Map<String,MolAtom> sgroupAtomMap, Map<String,MolAtom> atomMap, 
    Node root, String role, Sgroup sgroup, Molecule molecule, String molID, Sgroup parent, Map<String,Sgroup> sgroupMap) throws MolFormatException {
    
    	SelectionMolecule selMol = new SelectionMolecule();
    	readSelectionMol(root, selMol, sgroupAtomMap, atomMap);
    	Sgroup g = sgroup;
    	if (role.equals("ComponentSgroup")) {
    		if (g.getType()!=13) {
    			g = new Sgroup(molecule, 13);
    		}
    	}
    	else if (role.equals("MixtureSgroup")) {
    		if (g.getType()!=8) {
    			g = new Sgroup(molecule, 8);
    		}
    	}
    	else if (role.equals("FormulationSgroup")) {
    		if (g.getType()!=9) {
    			g = new Sgroup(molecule, 9);
    		}
    	}
    	else if (role.equals("GenericSgroup")) {
    		if (g.getType()!=12) {
    			g = new Sgroup(molecule, 12);
    		}
    	}
    	else if (role.equals("MerSgroup")) {
    		if (g.getType()!=4) {
    			g = new Sgroup(molecule, 4);
    		}
    	}
    	else if (role.equals("MonomerSgroup")) {
    		if (g.getType()!=3) {
    			g = new Sgroup(molecule, 3);
    		}
    	}
    	MolAtom[] atoms = selMol.getAtomArray();
    	// Only atoms listed in atomRefs are released from the placeholder before it is ungrouped.
    	if (g != sgroup) {
            for (int i = 0; i < atoms.length; i++) {
                //molecule cannot have two different Sgroups with
                //same set of atoms. delete set
                molecule.setSgroupParent(atoms[i], sgroup, false);
            }
    	    molecule.ungroupSgroup(sgroup);
            g.setSubscript(sgroup.getSubscript());
    	}
        if (parent != null) {
            parent.addChildSgroup(g);
        } 

        for (int i = 0; i < atoms.length; i++) {
            molecule.setSgroupParent(atoms[i], g, true);
        }
        g.setChargeLocation(sgroup.getChargeLocation());
        readBracketInfo(root, g);
    	sgroupMap.put(molID, g);
    }
    
    
    /**
     * Replaces the placeholder with a DataSgroup built in the molecule owning the first atom, or
     * in molecule when there are no atoms; the atoms come from atomRefs, else from the
     * placeholder. It then reads field name, type, units, position, display and query attributes
     * and the data lines fieldData, fieldData1, fieldData2 and so on up to the first missing one.
     * When fieldType is absent and TextUtils.isURL accepts the data, the field type becomes 4.
     */
    private void readDataSgroup(Molecule molecule, Node root, Map<String,MolAtom> sgroupAtomMap, Map<String,MolAtom> atomMap, Sgroup sgroup, Map<String,Sgroup> sgroupMap, String molID, Sgroup parent) throws MolFormatException {

        SelectionMolecule selMol = new SelectionMolecule();
        MolAtom[] atoms = null;
        if (readSelectionMol(root, selMol, sgroupAtomMap, atomMap)) {
            atoms = selMol.getAtomArray();
        }
        else {
            atoms = sgroup.getAtomArray();
        }

        Molecule molecule0 = null;
        // With no atoms, the DataSgroup is attached to molecule itself.
        if (atoms.length == 0) {
            molecule0 = molecule;
        }
        else {
            molecule0 = (Molecule)atoms[0].getParent();
        }
        DataSgroup ds_new = new DataSgroup(molecule0);
        molecule0.addSgroup(ds_new, true);
        for (int i = 0; i < atoms.length; i++) {
            molecule0.setSgroupParent(atoms[i], sgroup, false);
        }
        molecule0.ungroupSgroup(sgroup);
        for (int i = 0; i < atoms.length; i++) {
            molecule0.setSgroupParent(atoms[i], ds_new, true);
        }

        String fieldName = getTagProperty(root,"fieldName");
        ds_new.setFieldName(fieldName);
        String fieldType = getTagProperty(root,"fieldType");
        ds_new.setFieldType(fieldType);
        String units = getTagProperty(root,"units");
        ds_new.setUnits(units);
        String x = getTagProperty(root,"x");
        // x and y are required: Double.parseDouble throws NullPointerException when the attribute
        // is missing and NumberFormatException when it is malformed.
        ds_new.setX(Double.parseDouble(x));
        String y = getTagProperty(root,"y");
        ds_new.setY(Double.parseDouble(y));
        String display_detached = getTagProperty(root,"dataDetached");
        // Only an explicit "false", ignoring case, makes the data attached; an absent attribute
        // means detached.
        ds_new.setDataDetached(!"false".equalsIgnoreCase(display_detached));
        String absolute = getTagProperty(root,"placement");
        // Placement is absolute unless the value is exactly "Relative".
        ds_new.setAbsolutePlacement(!"Relative".equals(absolute));
        String unitsDisplayed = getTagProperty(root, "unitsDisplayed");
        // Units count as displayed only for the exact value "Unit displayed".
        ds_new.setUnitDisplayed("Unit displayed".equals(unitsDisplayed));
        Integer dispChars = getTagPropertyAsInteger(root, "displayedChars");
        if (dispChars != null) {
            ds_new.setDisplayedChars(dispChars.intValue());
        }
        Integer dispLines = getTagPropertyAsInteger(root, "displayedLines");
        if (dispLines != null) {
            ds_new.setDisplayedLines(dispLines.intValue());
        }
        
        String tag = getTagProperty(root, "tag");
        if (tag != null) {
            // Only the first character of tag is kept; an empty tag throws
            // StringIndexOutOfBoundsException.
            ds_new.setTag(tag.charAt(0));
        }

        Integer pos = getTagPropertyAsInteger(root, "pos");
        if (pos != null) {
            ds_new.setPos(pos.intValue());
        }

        String context = getTagProperty(root, "context");
        if (context != null) {
            ds_new.setContext(context);
        }
        
        String queryCode = getTagProperty(root, "queryType");
        ds_new.setQueryCode(queryCode);
        
        String queryOp = getTagProperty(root, "queryOp");
        ds_new.setQueryOp(queryOp);

        ds_new.setChargeLocation(sgroup.getChargeLocation());

        // i is 0 here, so the first key is "fieldData" with no suffix and later keys use 1, 2 and
        // so on. Example: fieldData, fieldData1 and fieldData3 give two lines, since fieldData2 is
        // missing.
        int i = 0;
        String i_str = "";
        if (i != 0) {
            i_str = Integer.toString(i);
        }
        String dataLine = getTagProperty(root, "fieldData" + i_str);
        while (dataLine != null) {
            ds_new.addDataLine(dataLine);
            i++;
            if (i != 0) {
                i_str = Integer.toString(i);
            }
            dataLine = getTagProperty(root,"fieldData" + i_str);
        }

        // Only an absent fieldType attribute triggers the URL check.
        if (getTagProperty(root,"fieldType") == null) {
            if (TextUtils.isURL(ds_new.getData())) {
                ds_new.setFieldType(4);
            }
        }

        sgroupMap.put(molID, ds_new);
        if (parent != null) {
            parent.addChildSgroup(ds_new);
        }
    }
    
    /**
     * Releases every atom of the placeholder, ungroups it and builds a MultipleSgroup over those
     * same atoms, with atomRefs marking the repeating-unit atoms. Without a title the multiplier
     * is all atoms over unit atoms, e.g. 6 atoms with 2 in the unit give 3; with a title the title
     * becomes the subscript instead. The constructor's flag is true exactly when there is no
     * title.
     */
    private void readMultipleSgroup(Node root, Map<String,MolAtom> sgroupAtomMap, Map<String,MolAtom> atomMap, Map<String,Sgroup> sgroupMap, Sgroup sgroup, String title, Molecule molecule, String molID, Sgroup parent) throws MolFormatException {

    	SelectionMolecule selMol = new SelectionMolecule();
    	readSelectionMol(root, selMol, sgroupAtomMap, atomMap);

    	MolAtom[] atoms = sgroup.getAtomArray();
    	MolAtom[] selAtoms = selMol.getAtomArray();
    	int i;

        for (i = 0; i < atoms.length; i++) {
            molecule.setSgroupParent(atoms[i], sgroup, false);
        }
    	molecule.ungroupSgroup(sgroup);

    	MultipleSgroup g = new MultipleSgroup(molecule, title == null);
        if (title != null) {
            g.setSubscript(title);
        }
        else {
            g.setMultiplier(atoms.length / selAtoms.length);
        }

        for (i = 0; i < atoms.length; i++) {
            molecule.setSgroupParent(atoms[i], g, true);
        }

    	for (i = 0; i < selAtoms.length; i++) {
            g.setRepeatingUnitAtom(selAtoms[i], true);
    	}

    	//brackets
    	readBracketInfo(root, g);
    	sgroupMap.put(molID, g);

        if (parent != null) {
            parent.addChildSgroup(g);
        }
    }

    /**
     * Copies leftName and rightName onto the superatom, null when absent, and sets its label
     * center: "AUTO" gives -1, any other value is parsed as an integer, and an absent attribute
     * leaves it unchanged.
     */
    private void readSuperatomSgroup(Sgroup sgroup, Node root) {
        SuperatomSgroup ssg = (SuperatomSgroup)sgroup;
        SgroupAtom superAtom = ssg.getSuperAtom();
        String lname = getTagProperty(root, "leftName");
        superAtom.setLeftName(lname);
        String rname = getTagProperty(root, "rightName");
        superAtom.setRightName(rname);
        String labelCenter = getTagProperty(root, "labelCenter");
        if (labelCenter != null) {
            if (labelCenter.equals("AUTO")) {
                superAtom.setLabelCenter(-1);
            }
            else {
                superAtom.setLabelCenter(Integer.parseInt(labelCenter));
            }
        }
    }

    /**
     * Sets the subscript from title and the charge location from charge: "onAtoms" gives 1,
     * "onBracket" 2, other values leave it. Returns the title or null, which readMultipleSgroup
     * uses to choose between subscript and multiplier.
     */
    private String readGeneralSgroupAttributes(Node root, Sgroup sgroup) {

        String title = getTagProperty(root,"title");
        if (title != null) {
            sgroup.setSubscript(title);
        }

        String chargeLocation = getTagProperty(root,"charge");
        if (chargeLocation != null) {
            if (chargeLocation.equals("onAtoms")) {
                sgroup.setChargeLocation(1);
            }
            else if (chargeLocation.equals("onBracket")) {
                sgroup.setChargeLocation(2);
            }
        }
        return title;
    }
    
    /**
     * Builds the placeholder for a role not yet registered: a SuperatomSgroup for superatoms,
     * otherwise a plain Sgroup of the role's type number, with polymer roles taking
     * getPolymerFromName's number. A role outside this list, plain "Sgroup" included, throws.
     */
    private Sgroup createSgroup(String role, Molecule molecule) throws MolFormatException {
        Sgroup sgroup = null;
        if (role.equals("SuperatomSgroup")) {
            sgroup = new SuperatomSgroup(molecule);
        }
        else if (role.equals("MultipleSgroup")) {
            sgroup = new Sgroup(molecule, 1);
        }
        else if (role.equals("DataSgroup")) {
            sgroup = new Sgroup(molecule, 10);
        }
        else if (role.equals("ComponentSgroup")) {
            sgroup = new Sgroup(molecule, 13);
        }
        else if (role.equals("MixtureSgroup")) {
            sgroup = new Sgroup(molecule, 8);
        }
        else if (role.equals("FormulationSgroup")) {
            sgroup = new Sgroup(molecule, 9);
        }
        else if (role.equals("SruSgroup")) {
            sgroup = new Sgroup(molecule, 2);
        }
        else if (role.equals("MulticenterSgroup")){
            sgroup = new Sgroup(molecule, 14);
        }
        else if (role.equals("GenericSgroup")) {
            sgroup = new Sgroup(molecule, 12);
        }
        else if (role.equals("MerSgroup")) {
            sgroup = new Sgroup(molecule, 4);
        }
        else if (role.equals("MonomerSgroup")) {
            sgroup = new Sgroup(molecule, 3);
        }
        else {
            if (getPolymerFromName(role)>-1) {
                sgroup = new Sgroup(molecule, getPolymerFromName(role));
            }
            else throw new MolFormatException("Invalid Sgroup type");
        }
        return sgroup;
    }

    /**
     * True only when molID is present and role is one of the listed names or a polymer role known
     * to getPolymerFromName.
     */
    private boolean isAcceptableRole(String molID, String role) {
        return (molID != null) && 
        (role.equals("Sgroup") ||
        role.equals("SuperatomSgroup") ||
        role.equals("MultipleSgroup") ||
        role.equals("DataSgroup") ||
        role.equals("ComponentSgroup") ||
        role.equals("MixtureSgroup") ||
        role.equals("FormulationSgroup") ||
        role.equals("SruSgroup") ||
        role.equals("MulticenterSgroup") ||
        role.equals("GenericSgroup") ||
        role.equals("MerSgroup") ||
        role.equals("MonomerSgroup") ||
        getPolymerFromName(role)>-1);
    }

    /**
     * Adds child to the enclosing Sgroup, then reads the superatom's nested content into a
     * temporary Molecule through readMol0, with child as parent and the outer maps as fallbacks.
     * The temporary atoms are fused into child's Sgroup graph together with atoms of its child
     * Sgroups, as chosen by addAtomsRecursively. Each atom of a child Sgroup that molecule
     * contains is then tagged with both that child Sgroup and the superatom. An element with no
     * children changes nothing beyond the parent link.
     */
    private void readSuperatomSgroup(Sgroup root, Sgroup child, Node sgrNode, Map<String,Sgroup> sgroupMap, Map<String,MolAtom> sgroupAtomMap, Molecule molecule) throws MolFormatException {
        if (root != null) {
            root.addChildSgroup(child);
        }
        if (sgrNode.hasChildNodes()) {
            // The temporary Molecule only collects the nested atoms and bonds; they reach the
            // Sgroup graph through fuse below.
            Molecule parent=new Molecule();
            readMol0(sgrNode.getChildNodes(), parent, child, sgroupAtomMap, sgroupMap);
            SelectionMolecule selMol  = child.getSgroupGraph();
            selMol.fuse(parent);
            for (int i=0;i<child.getChildSgroupCount();i++) {
                addAtomsRecursively(selMol,child.getChildSgroup(i));
            }
            child.setSgroupGraph(selMol);
            MolAtom[] atoms;
            MolAtom atom;
            Sgroup sg;
            for (int i=0;i<child.getChildSgroupCount();i++) {
                sg=child.getChildSgroup(i);
                atoms=sg.getSgroupGraph().getAtomArray();
                for (int j=0;j<atoms.length;j++) {
                    atom=atoms[j];
                    if (molecule.contains(atom)) {
                        molecule.setSgroupParent(atom,sg,true);
                        molecule.setSgroupParent(atom,child,true);
                    }
                }
            }
        }
    }
    
    /**
     * Passes each element child to readDisplayInfo, where only MBracket elements without a
     * coordinates attribute add a bracket.
     */
    private void readBracketInfo(Node root, Sgroup g) throws MolFormatException {
    	Node child;
    	NodeList children = root.getChildNodes();

    	for (int i = 0; i < children.getLength(); i++) {
            child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
            	readDisplayInfo(child, g);
            }
    	}
    }

    /**
     * Moves atoms from sgroup to mrusg inside the molecule owning the first atom; returns without
     * change when atoms is empty or that owner is not a Molecule.
     */
    private void setParentSgroup(MolAtom[] atoms, RepeatingUnitSgroup mrusg, Sgroup sgroup) {
        if (atoms.length == 0) {
            return;
        }
    
        if (!(atoms[0].getParent() instanceof Molecule)) {
            return;
        }
    
        Molecule mol=(Molecule)atoms[0].getParent();
    	int i;
        for (i = 0; i < atoms.length; i++) {
            mol.setSgroupParent(atoms[i], sgroup, false);
        }
    	mol.ungroupSgroup(sgroup);
        for (i = 0; i < atoms.length; i++) {
            mol.setSgroupParent(atoms[i], mrusg, true);
        }
    }

    /**
     * Builds a MulticenterSgroup over the atomRefs atoms, in the parent's molecule when parent is
     * an expanded Expandable and in molecule otherwise. The atoms are moved from the placeholder,
     * the central atom comes from the center attribute, and the result is registered and attached
     * to parent.
     */
    private void readMulticenterSgroup(Node root, Sgroup sgroup, String molID, Sgroup parent, Map<String,Sgroup> sgroupMap, Map<String,MolAtom> sgroupAtomMap, Map<String,MolAtom> atomMap, Molecule molecule) throws MolFormatException {
        Molecule parentMolecule=molecule;
        if (parent!=null) {
            if ((parent instanceof Expandable) && ((Expandable)parent).isExpanded()) {
                parentMolecule=parent.getParentMolecule();
            }
        }
        SelectionMolecule selMol=new SelectionMolecule();
        readSelectionMol(root,selMol,sgroupAtomMap,atomMap);
        MulticenterSgroup msc=new MulticenterSgroup(parentMolecule);
        msc.setChargeLocation(sgroup.getChargeLocation());
        MolAtom[] atoms=selMol.getAtomArray();
        int i;
        for (i=0;i<atoms.length;i++) {
            parentMolecule.setSgroupParent(atoms[i],sgroup,false);
        }
        parentMolecule.ungroupSgroup(sgroup);
        for (i=0;i<atoms.length;i++) {
            parentMolecule.setSgroupParent(atoms[i],msc,true);
        }
        MolAtom central=readCentralAtom(root,sgroupAtomMap,atomMap);
        msc.setCentralAtom(central);
        sgroupMap.put(molID,msc);
        if (parent != null) {
            parent.addChildSgroup(msc);
        }        
    }
    
    /**
     * Looks the center ID up in atomMap, then in match; an ID found in neither throws, and a
     * missing attribute returns null.
     */
    private MolAtom readCentralAtom(Node root, Map atomMap, Map match) throws MolFormatException {
        String atomRef=getTagProperty(root,"center");
        MolAtom atom=null;
        if (atomRef!=null) {
            atom=(MolAtom)atomMap.get(atomRef);
            if (atom==null) {
                atom=(MolAtom)match.get(atomRef);
                if (atom==null) throw new MolFormatException("unknown atom ID \""+atomRef+"\"");
            }
        }
        return atom;
    }
    
    /**
     * Parses IDs such as "b12" by dropping the first character and subtracting one, giving
     * zero-based index 11; a token whose remainder is not an integer throws. An absent attribute
     * gives an empty vector.
     */
    private IntVector readBondList(Node root, String atrName) throws MolFormatException {
    	IntVector bondIDs = new IntVector();
    	String bondIDList = getTagProperty(root, atrName);
    	if (bondIDList != null) {
            StringTokenizer st = new StringTokenizer(bondIDList);
            String bondID = null;
            int bnd;
            while (st.hasMoreTokens()) {
        		bondID = st.nextToken();
        		try {
                    bnd = Integer.parseInt(bondID.substring(1))-1;
        		} catch (NumberFormatException e) {
                    throw new MolFormatException("unknown bond ID \"" + bondID + "\"");
                }
                bondIDs.add(bnd);
            }
    	}
    	return bondIDs;
    }

    /**
     * Only the exact value "true" turns absolute stereo on; any other present value turns it off,
     * and an absent attribute leaves mol unchanged.
     */
    private void readAbsStereo(NamedNodeMap attrMap, Molecule mol) {
        if (attrMap != null) {
            Node attrValue = attrMap.getNamedItem("absStereo");
            if (attrValue != null) {
                mol.setAbsStereo(attrValue.getNodeValue().equals("true"));
            }
        }
    }

    /**
     * Reads the array form of atomArray: atomID creates one atom per token, and each other
     * attribute is a parallel whitespace list whose i-th token applies to atom i. Without atomID
     * it returns 0 and reads nothing else. Most numeric lists skip tokens that fail to parse,
     * keeping positions aligned, while attachmentOrder, lonePair, mrvSetSeq and
     * mrvSetExtraLabelSeq throw on them. Returns the number of atoms created.
     */
    private int initUsingAtomArrayAttributes(NamedNodeMap attrMap, Molecule mol, Sgroup parent, Map<MolAtom,String> revMap, Map<String,MolAtom> atomMap, Map<String,Sgroup> sgroupMap, Map<String,Integer> residueSeqMap, Set<MolAtom> fhindex) throws MolFormatException {
        Node attrValue;
        StringTokenizer st;
        String tagValue="";
        int i,j;
        int mid=0;
        boolean[] rgroup=null;

        if ((attrValue = attrMap.getNamedItem("atomID")) != null) {
            tagValue = attrValue.getNodeValue();
            st=new StringTokenizer(tagValue);
            MolAtom atom;
            while (st.hasMoreTokens()) {
                tagValue=st.nextToken();
                // Token i of each later list addresses mol.getAtom(i), the atom created here for
                // the i-th atomID token.
                atom=mol.reuseAtom(6,mid);
                atomMap.put(tagValue,atom);
                revMap.put(atom,tagValue);
                mid++;
            }
        } else {
            return 0;
        }

        if ((attrValue = attrMap.getNamedItem("elementType")) != null) {
            tagValue = attrValue.getNodeValue();
            st = new StringTokenizer(tagValue);
            i = 0;
            while (st.hasMoreTokens()) {
                tagValue = st.nextToken();
                setElementType(mol.getAtom(i), tagValue);
                i++;
            }
        }

        // rgroup records which atoms received a positive R-group number, so setAtomSgroupRef can
        // tell R-group atoms apart from superatom placeholders.
        if ((attrValue = attrMap.getNamedItem("rgroupRef")) != null) {
        	tagValue = attrValue.getNodeValue();
        	rgroup = new boolean[mol.getAtomCount()];
        	st = new StringTokenizer(tagValue);
        	i = 0;
        	while (st.hasMoreTokens()) {
        		tagValue = st.nextToken();
        		rgroup[i] = setAtomRgroupRef(mol.getAtom(i), tagValue);
        		i++;
        	}
        }

        if ((attrValue = attrMap.getNamedItem("sgroupRef")) != null) {
            tagValue = attrValue.getNodeValue();
            st = new StringTokenizer(tagValue);
            i = 0;
            while (st.hasMoreTokens()) {
                tagValue = st.nextToken();
                // The returned atom is not kept here, but setAtomSgroupRef has already put any
                // replacement into mol and both ID maps.
                setAtomSgroupRef(mol,i,tagValue,parent,rgroup != null && rgroup[i],revMap,atomMap,sgroupMap);
                i++;
            }
        }

        if ((attrValue = attrMap.getNamedItem("attachmentPoint")) != null) {
            tagValue = attrValue.getNodeValue();
            st = new StringTokenizer(tagValue);
            i = 0;
            while (st.hasMoreTokens()) {
                tagValue = st.nextToken();
                setAtomAttach(mol.getAtom(i), tagValue, mol);
                i++;
            }
        }

        if ((attrValue = attrMap.getNamedItem("sgroupAttachmentPoint")) != null) {
            useSgroupAPO = true;
            tagValue = attrValue.getNodeValue();
            st = new StringTokenizer(tagValue);
            i = 0;
            while (st.hasMoreTokens()) {
                tagValue = st.nextToken();
                setAtomAttach(mol.getAtom(i), tagValue, mol);
                i++;
            }
        }
        
        int z;
        
        if ((attrValue = attrMap.getNamedItem("attachmentOrder")) != null) {
            tagValue = attrValue.getNodeValue();
            st = new StringTokenizer(tagValue);
            i = 0;
            while (st.hasMoreTokens()) {
            	tagValue = st.nextToken();
            	z = Integer.valueOf(tagValue);
            	mol.getAtom(i).setRgroupAttachmentPointOrder(z);
            	i++;
            }
        }

        if ((attrValue = attrMap.getNamedItem("isotope")) != null) {
            tagValue = attrValue.getNodeValue();
            st = new StringTokenizer(tagValue);
            i = 0;
            while (st.hasMoreTokens()) {
                tagValue = st.nextToken();
                try {
                    z = Integer.parseInt(tagValue);
                    mol.getAtom(i).setMassno(z);
                } catch (NumberFormatException e) {
                }
                i++;
            }
        }

        if ((attrValue = attrMap.getNamedItem("formalCharge")) != null) {
            tagValue = attrValue.getNodeValue();
            st = new StringTokenizer(tagValue);
            i = 0;
            while (st.hasMoreTokens()) {
                tagValue = st.nextToken();
                try {
                    // A leading plus sign is stripped before parsing, so "+1" gives charge 1.
                    if (tagValue.startsWith("+")) {
                        tagValue = tagValue.substring(1);
                    }
                    z = Integer.parseInt(tagValue);
                    mol.getAtom(i).setCharge(z);
                } catch (NumberFormatException e) {
                }
                i++;
            }
        }
        else {
            // Without formalCharge, every atom of mol gets charge 0, not only those from this
            // array.
            for (i=0;i<mol.getAtomCount();i++) {
                mol.getAtom(i).setCharge(0);
            }
        }
        
        if ((attrValue = attrMap.getNamedItem("hydrogenCount")) != null) {
            tagValue = attrValue.getNodeValue();
            st = new StringTokenizer(tagValue);
            i = 0;
            while (st.hasMoreTokens()) {
                tagValue = st.nextToken();
                MolAtom aaa;
                try {
                    z = Integer.parseInt(tagValue);
                    aaa=mol.getAtom(i);
                    aaa.setImplicitHcount(z - aaa.getExplicitHcount());
                    fhindex.add(aaa);
                } catch (NumberFormatException e) {
                }
                i++;
            }
        }
        
        if ((attrValue = attrMap.getNamedItem("mrvValence")) != null) {
            tagValue = attrValue.getNodeValue();
            st = new StringTokenizer(tagValue);
            i = 0;
            while (st.hasMoreTokens()) {
                tagValue = st.nextToken();
                // "-" marks an atom that gets no valence property.
                if (!tagValue.equals("-")) {
                    try {
                        z = Integer.parseInt(tagValue);
                        mol.getAtom(i).setValenceProp(z);
                    } catch (NumberFormatException e) {
                    }
                }
                i++;
            }
        }
        if ((attrValue = attrMap.getNamedItem("residueType")) != null) {
            tagValue = attrValue.getNodeValue();
            st = new StringTokenizer(tagValue);
            i = 0;
            while (st.hasMoreTokens()) {
                tagValue = st.nextToken();
                setResidueType(mol.getAtom(i), tagValue);
                i++;
            }
        }

        if ((attrValue = attrMap.getNamedItem("residueId")) != null) {
            tagValue = attrValue.getNodeValue();
            st = new StringTokenizer(tagValue);
            i = 0;
            while (st.hasMoreTokens()) {
                tagValue = st.nextToken();
                setResidueSeq(mol.getAtom(i), tagValue, residueSeqMap);
                i++;
            }
        }

        if ((attrValue = attrMap.getNamedItem("residueAtomName")) != null) {
            tagValue = attrValue.getNodeValue();
            st = new StringTokenizer(tagValue);
            i = 0;
            while (st.hasMoreTokens()) {
                tagValue = st.nextToken();
                setResidueAtomId(mol.getAtom(i), tagValue);
                i++;
            }
        }

        if ((attrValue = attrMap.getNamedItem("mrvMap")) != null) {
            tagValue = attrValue.getNodeValue();
            st = new StringTokenizer(tagValue);
            i = 0;
            while (st.hasMoreTokens()) {
                tagValue = st.nextToken();
                try {
                    z = Integer.parseInt(tagValue);
                    mol.getAtom(i).setAtomMap(z);
                } catch (NumberFormatException e) {
                }
                i++;
            }
        }

        if ((attrValue = attrMap.getNamedItem("reactionStereo")) != null) {
            tagValue = attrValue.getNodeValue();
            st = new StringTokenizer(tagValue);
            i = 0;
            while (st.hasMoreTokens()) {
                tagValue = st.nextToken();
                setAtomRxnStereo(mol.getAtom(i), tagValue);
                i++;
            }
        }

        if ((attrValue = attrMap.getNamedItem("mrvStereoGroup")) != null) {
            tagValue = attrValue.getNodeValue();
            st = new StringTokenizer(tagValue);
            i = 0;
            while (st.hasMoreTokens()) {
                tagValue = st.nextToken();
                setAtomStereoGroup(mol.getAtom(i), tagValue);
                i++;
            }
        }
        
        if ((attrValue = attrMap.getNamedItem("mrvSpecIsotopeSymbolPreferred")) != null) {
            tagValue = attrValue.getNodeValue();
            st = new StringTokenizer(tagValue);
            i = 0;
            while (st.hasMoreTokens()) {
                tagValue = st.nextToken();
                setSpecIsotopeSymbolPreferred(mol.getAtom(i), tagValue);
                i++;
            }
        }        

        if ((attrValue = attrMap.getNamedItem("radical")) != null) {
            tagValue = attrValue.getNodeValue();
            st = new StringTokenizer(tagValue);
            i = 0;
            while (st.hasMoreTokens()) {
                tagValue = st.nextToken();
                setAtomRadical(mol.getAtom(i), tagValue);
                i++;
            }
        }

        if ((attrValue = attrMap.getNamedItem("lonePair")) != null) {
            tagValue = attrValue.getNodeValue();
            st = new StringTokenizer(tagValue);
            i = 0;
            while (st.hasMoreTokens()) {
                tagValue = st.nextToken();
                mol.getAtom(i).setElectronProp(Integer.valueOf(tagValue));
                i++;
            }
        }

        if ((attrValue = attrMap.getNamedItem("mrvQueryProps")) != null) {
            tagValue = attrValue.getNodeValue();
            st = new StringTokenizer(tagValue);
            i = 0;
            while (st.hasMoreTokens()) {
                tagValue = st.nextToken();
                setAtomQueryProps(mol.getAtom(i), tagValue);
                i++;
            }
        }

        if ((attrValue=attrMap.getNamedItem("mrvAlias"))!=null) {
            tagValue = attrValue.getNodeValue();
            st = new StringTokenizer(tagValue);
            i = 0;
            while (st.hasMoreTokens()) {
                tagValue = st.nextToken();
                setAtomAlias(mol.getAtom(i), tagValue);
                i++;
            }
        }

        if ((attrValue=attrMap.getNamedItem("mrvExtraLabel"))!=null) {
            tagValue=attrValue.getNodeValue();
            st=new StringTokenizer(tagValue);
            i=0;
            while (st.hasMoreTokens()) {
                tagValue=st.nextToken();
                setAtomExtraLabel(mol.getAtom(i), tagValue);
                i++;
            }
        }
        
        if ((attrValue=attrMap.getNamedItem("mrvPseudo"))!=null) {
        	tagValue=attrValue.getNodeValue();
        	st=new StringTokenizer(tagValue);
        	i=0;
        	while (st.hasMoreTokens()) {
        		tagValue=st.nextToken();
                setPseudoAtomName(mol.getAtom(i), tagValue);                
        		i++;
               }
        }

        if ((attrValue=attrMap.getNamedItem("mrvSetSeq"))!=null) {
            tagValue=attrValue.getNodeValue();
            st=new StringTokenizer(tagValue);            
            i=0;
            while (st.hasMoreTokens()) {                
                tagValue=st.nextToken();
                z=Integer.parseInt(tagValue);
                mol.getAtom(i).setSetSeq(z);
                i++;
            }
        }

        if ((attrValue=attrMap.getNamedItem("mrvSetExtraLabelSeq"))!=null) {
            tagValue=attrValue.getNodeValue();
            st=new StringTokenizer(tagValue);            
            i=0;
            while (st.hasMoreTokens()) {                
                tagValue=st.nextToken();
                z=Integer.parseInt(tagValue);
                mol.getAtom(i).setExtraLabelSetSeq(z);
                i++;
            }
        }

        if ((attrValue=attrMap.getNamedItem("mrvLinkNodeRep"))!=null) {
            tagValue=attrValue.getNodeValue();
            st=new StringTokenizer(tagValue);            
            i=0;
            while (st.hasMoreTokens()) {                
                tagValue=st.nextToken();
                setLinkNodeRep(mol.getAtom(i), tagValue);
                i++;
            }
        }
        
        if ((attrValue=attrMap.getNamedItem("mrvLinkNodeOut"))!=null) {
            tagValue=attrValue.getNodeValue();
            st=new StringTokenizer(tagValue);            
            i=0;
            while (st.hasMoreTokens()) {                
                tagValue=st.nextToken();
                storeLinkNodeOuters(mol.getAtom(i), tagValue);
                i++;
            }
        }

        // coordinate attributes x2, y2, z2, x3, y3, z3
        for (i=2;i<=3;i++) {
            for (j=0;j<3;j++) {
                String name=String.valueOf((char) ((int) 'x'+j));
                name+=i;
                if ((attrValue=attrMap.getNamedItem(name))!=null) {
                    tagValue=attrValue.getNodeValue();
                    if (i==2 && dimension<2) dimension=2;
                    else if (i==3) dimension=3;
                    st=new StringTokenizer(tagValue);            
                    MolAtom a;
                    double dValue;
                    int h=0;
                    while (st.hasMoreTokens()) {
                        tagValue=st.nextToken();
                        a=mol.getAtom(h);
                        try {
                            dValue = (new Double(tagValue)).doubleValue();
                            if (j==0) {
                                a.setX(dValue);
                            }
                            else if (j==1) {
                                a.setY(dValue);
                            }
                            else { 
                                a.setZ(dValue);
                            }                            
                        } catch (NumberFormatException e) {
                        }
                        h++;
                    }                    
                }
            }
        }

        return mid;
    }
    
    /**
     * Appends parallel lists from atomRefs1, atomRefs2 and order; hasAttrs marks their presence
     * with bits 1, 2 and 4, and any mix other than none or all three throws. Example: atomRefs1
     * and order without atomRefs2 give hasAttrs 5 and an error. Each order token also adds an
     * empty query slot so qPropsList grows with orderList.
     */
    private void initUsingBondArrayAttributes(Node root, List<String> atomList1, List<String> atomList2, IntVector orderList, List<Object[]> qPropsList) throws MolFormatException {
    	int hasAttrs = 0;
        int flags;

    	String attrString;

    	//fetch bond atoms
    	if ((attrString = getTagProperty(root, "atomRefs1")) != null) {
    		hasAttrs |= 1;
    		StringTokenizer st = new StringTokenizer(attrString);
    		while (st.hasMoreTokens()) {
    			atomList1.add((st.nextToken()));
    		}
    	} 

    	if ((attrString = getTagProperty(root, "atomRefs2")) != null) {
    		hasAttrs |= 2;
    		StringTokenizer st = new StringTokenizer(attrString);
    		while (st.hasMoreTokens()) {
    			atomList2.add((st.nextToken()));
    		}
    	}

    	//process bond order
    	if ((attrString = getTagProperty(root, "order")) != null) {
    		hasAttrs |= 4;
    		StringTokenizer st = new StringTokenizer(attrString);
    		while (st.hasMoreTokens()) {
                flags = 0;
    			orderList.add(readBondOrder((st.nextToken()), flags));
    			qPropsList.add(new Object[1]);
    		}
    	} 

    	if (hasAttrs != 0 && hasAttrs != (1+2+4)) {
    		throw new MolFormatException("<bondArray> with incomplete atomRef*/order specification");
    	}
    }

    /**
     * "X" sets atomic number 137 and "R" 134; other symbols go through MolAtom.numOf. When that
     * returns 0 and the symbol starts with a digit, such as "2", the atom gets number 138 and
     * R-group attachment order 2; a symbol not fully numeric keeps number 0.
     */
    private static void setElementType(MolAtom a, String el) {
        if (el.equals("X")) {
            a.setAtno(137);
        } else if (el.equals("R")) {
            a.setAtno(134);
        } else {
            int atno = MolAtom.numOf(el);
            if (atno == 0 && el.length() > 0 && Character.isDigit(el.charAt(0))) {
                try {
                    int rno = Integer.parseInt(el);
                    atno = 138;
                    a.setRgroupAttachmentPointOrder(rno);
                } catch (NumberFormatException nfe) {
                }
            }
            a.setAtno(atno);
        }
    }
    
    /**
     * Dispatches atomParity and scalar children of an atom element; other children are ignored.
     */
    private void readAtomInternalTags(Node root, MolAtom a, Map<MolAtom,String[]> parityMap) throws MolFormatException {
        Node child;
        NodeList children = root.getChildNodes();
        String nodeName;
        for (int i = 0; i < children.getLength(); i++) {
            child = children.item(i);
            nodeName = child.getNodeName();
            if (nodeName.equalsIgnoreCase("atomParity")) {
                readAtomParity(children.item(i), a, parityMap);
            }
            if (nodeName.equalsIgnoreCase("scalar")) {
                readAtomProperties(children.item(i), a);
            }
        }
    }

    /**
     * Adds to mol, without duplicates, the atoms that stand for sgroup: all atoms of an expanded
     * or non-Expandable Sgroup, the superatom of a contracted SuperatomSgroup, and the
     * repeating-unit atoms of a contracted MultipleSgroup. It then recurses into child Sgroups.
     */
    private static void addAtomsRecursively(SelectionMolecule mol, Sgroup sgroup) {
        if (sgroup instanceof Expandable) {
            if (((Expandable)sgroup).isExpanded()) {
                for (int j=0;j<sgroup.getAtomCount();j++) {
                    if (mol.indexOf(sgroup.getAtom(j))==-1) {
                        mol.add(sgroup.getAtom(j));
                    }
                }
            }
            else if (sgroup instanceof SuperatomSgroup) {
                MolAtom sa=((SuperatomSgroup)sgroup).getSuperAtom();
                if (mol.indexOf(sa)==-1) {
                    mol.add(sa);
                }
            }
            else if (sgroup instanceof MultipleSgroup) {
                MultipleSgroup ms=(MultipleSgroup)sgroup;
                for (int j=0;j<ms.getRepeatingUnitAtomCount();j++) {
                    MolAtom sa=ms.getRepeatingUnitAtom(j);
                    if (mol.indexOf(sa)==-1) {
                        mol.add(sa);
                    }
                }
            }
        }
        else {
            for (int j=0;j<sgroup.getAtomCount();j++) {
                if (mol.indexOf(sgroup.getAtom(j))==-1) {
                    mol.add(sgroup.getAtom(j));
                }
            }            
        }
        for (int i=0;i<sgroup.getChildSgroupCount();i++) {
            addAtomsRecursively(mol,sgroup.getChildSgroup(i));
        }
    }
    
    /**
     * Stores the atomRefs4 IDs followed by the trimmed first text child as one array, e.g. ["a1",
     * "a2", "a3", "a4", "1"]; setAtomParities resolves it once bonds exist. A missing attribute or
     * missing text throws.
     */
    private void readAtomParity(Node root, MolAtom a, Map<MolAtom,String[]> parityMap) throws MolFormatException {
        String tagValue;
        tagValue=getTagProperty(root,"atomRefs4");
        if (tagValue==null) {
            throw new MolFormatException("atomParity: atomRefs4 attribute missing");
        }
        StringTokenizer st=new StringTokenizer(tagValue);
        String[] p;
        p=new String[st.countTokens()+1];
        for (int i=0;i<p.length-1;i++) {
            p[i]=st.nextToken();
        }
        NodeList children;
        Node child;
        String parity=null;
        if (root.hasChildNodes()) {
        	children=root.getChildNodes();
        	for (int n=0;n<children.getLength();n++) {
        		child=children.item(n);
        		if (child.getNodeType()==Node.TEXT_NODE ) {
        			parity=child.getNodeValue().trim();
        			break;
        		}
        	}
        }
        if (parity==null) {
        	throw new MolFormatException("empty <atomParity> element");
        }
        p[p.length-1]=parity;
        parityMap.put(a,p);
    }

    /**
     * Reads one scalar child: title is the key and value is converted by the type named after the
     * "xsd:" prefix of dataType; a scalar whose dataType lacks that prefix is not stored.
     */
    private void readAtomProperties(Node root, MolAtom ma) {
        String key = getTagProperty(root, "title");
        String value = getTagProperty(root, "value");

        Object objValue = null;

        String dataType = getTagProperty(root, "dataType");
        if (dataType.startsWith("xsd:")) {
            objValue = getValue(value, dataType.substring(4));
            ma.putProperty(key, objValue);
        }
    }

    /**
     * Converts by type name; unrecognized types, and "unkown" with value "null", give null, which
     * is then stored as the property value. Malformed numbers throw NumberFormatException.
     */
    private Object getValue(String value, String dataType) {
        Object objValue = null;
        if (dataType.equals("unkown")) {
            if (value.equals("null")) {
                objValue = null;
            }
        } else if (dataType.equals("string")) {
                objValue = value;
        } else if (dataType.equals("integer")) {
                objValue = Integer.valueOf(value);
        } else if (dataType.equals("boolean")) {
                objValue = Boolean.valueOf(value);
        } else if (dataType.equals("double")) {
                objValue = Double.valueOf(value);
        } else if (dataType.equals("float")) {
                objValue = Float.valueOf(value);
        }
        return objValue;
    }
    
    /**
     * For each atom with parity data, converts the referenced IDs into its ligand indexes and
     * multiplies the stated parity (1, -1, or 0 for anything else) by MolAtom.paritySign of those
     * indexes, passing Integer.MAX_VALUE as the fourth when only three are given. A product of 1
     * sets parity value 2, -1 sets 1, and 0 sets 0. Example: a stated "-1" with sign -1 gives
     * product 1 and value 2.
     */
    private void setAtomParities(MoleculeGraph mol, Map atomMap, Map atomParityMap) {
        String[] parity;
        MolAtom atom;
        int[] handedness;
        int paritySign;
        int atomParity;
        int pv;
        int value;
        for (Iterator it=atomParityMap.keySet().iterator();it.hasNext();) {
            atom = (MolAtom)it.next();
            parity=(String[])atomParityMap.get(atom);
            handedness=new int[parity.length-1];
            for (int i=0;i<handedness.length;i++) {
                handedness[i]=atom.getLigandIndex((MolAtom)atomMap.get(parity[i]));
            }
            atomParity = 0;
            String str = parity[handedness.length];
            if (str.equals("1")) {
                atomParity = +1;                    
            } else if (str.equals("-1")) {
                atomParity = -1;
            }
            paritySign=0;
            if (handedness.length==3) {
                paritySign=MolAtom.paritySign(handedness[0],handedness[1],handedness[2],Integer.MAX_VALUE);
            }
            else if (handedness.length==4) {
                paritySign=MolAtom.paritySign(handedness[0],handedness[1],handedness[2],handedness[3]);
            }
            value = atomParity * paritySign;
            pv=value==1?2:value==-1?1:0;
            mol.setParity(mol.indexOf(atom),pv);            
        }    	
    }
    
    /**
     * Sets a positive R-group number and returns true; 0 returns false without change, and
     * negative or non-integer values throw.
     */
    private static boolean setAtomRgroupRef(MolAtom atom, String tagValue) throws MolFormatException {
    	int rgroup = 0;
    	try {
    		rgroup = Integer.parseInt(tagValue);
    	} catch (NumberFormatException e) {
    		throw new MolFormatException("invalid rgroupRef");
    	}
    	if (rgroup > 0) {
    		atom.setRgroup(rgroup);
    		return true;
    	}
    	if (rgroup < 0) {
    		throw new MolFormatException("negative rgroupRef values are not allowed");
    	}
    	return false;
    }
    
	
	/**
	 * Links the atom at index to the Sgroup named by tagValue, creating it on first use: a
	 * SuperatomSgroup when the atom's number is 134, otherwise a type 12 Sgroup. "0" means no
	 * Sgroup and returns the atom unchanged. A 134 atom that is not an R-group atom and whose
	 * Sgroup has type 0 is replaced in mol by the superatom, its ID is remapped to it in revMap
	 * and atomMap, and the superatom is returned. Otherwise the atom joins the Sgroup in m, the
	 * parent's molecule when there is a parent.
	 */
	private MolAtom setAtomSgroupRef(MoleculeGraph mol, int index, String tagValue, Sgroup parent, boolean rgroup, Map<MolAtom,String> revMap, Map<String,MolAtom> atomMap, Map<String,Sgroup> sgroupMap) {
		if (tagValue.equals("0")) {
			return mol.getAtom(index);
		}
		MolAtom atom=mol.getAtom(index);
		boolean superAtom = !rgroup && atom.getAtno() == 134;
		Map<String,Sgroup> sgroupMap0=sgroupMap;
		Sgroup sgroup = sgroupMap0.get(tagValue);
		Molecule m=parent!=null?parent.getParentMolecule():(mol instanceof Molecule?(Molecule)mol:null);
		
		if (sgroup == null) {
			if (atom.getAtno() == 134) {
				sgroupMap0.put(tagValue, sgroup = new SuperatomSgroup(m, !superAtom));
			}
			else {
				sgroupMap0.put(tagValue, sgroup = new Sgroup(m, 12));
			}
		}
		if (superAtom && sgroup.getType() == 0) {
			SuperatomSgroup sa  = (SuperatomSgroup)sgroup;
			SgroupAtom sga = sa.getSuperAtom();
			MolAtom a=mol.getAtom(index);
			String molID=revMap.get(a);
			revMap.remove(a);
			mol.setAtom(index,sga);
			revMap.put(sga, molID);
			atomMap.put(molID, sga);
			return sga;
		}
        if (m.indexOf(atom)>-1) {
            m.setSgroupParent(atom, sgroup, true);
        }
		return atom;
	}
	
    
	/**
	 * "both" sets attachment 3; otherwise the value must be an integer from 0 to 3. A nonzero
	 * value passes the smallest Sgroup containing the atom, found only when molecule is a
	 * Molecule, else null.
	 */
	private static void setAtomAttach(MolAtom atom, String tagValue, MoleculeGraph molecule) throws MolFormatException {
		if (tagValue.equals("both")) {            
            atom.setAttach(3, getSgroup(atom, molecule));
		}
		else {
            int attach = 0;
			try {
				attach = Integer.parseInt(tagValue);
			} catch (NumberFormatException e) {
				throw new MolFormatException("invalid attachmentPoint value");
			}
			if (attach < 0 || attach > 3)
				throw new MolFormatException("invalid attachmentPoint value "+attach);
            atom.setAttach(attach, attach > 0 ? getSgroup(atom, molecule) : null);
		}
	}

    private static Sgroup getSgroup(MolAtom a, MoleculeGraph molecule) {
        return (molecule instanceof Molecule) ? ((Molecule) molecule).findSmallestSgroupContaining(a) : null;
    }

    /**
     * Known names map through Molecule.residueTypeOf; an unknown name of the form "UNK" plus
     * digits, e.g. "UNK42", uses the number 42, while plain "UNK" and other unknown names keep 0.
     */
    private static void setResidueType(MolAtom atom, String tagValue) {
    	int resType = Molecule.residueTypeOf(tagValue);
    	if (resType == 0 && tagValue.startsWith("UNK") && tagValue.length() != 3) {
            try {
                resType = Integer.parseInt(tagValue.substring(3));
            } catch (NumberFormatException e) {}
    	}
    	atom.setResidueType(resType);    	
    }

	/**
	 * Renumbers residue IDs within one atom array by first appearance: the first distinct ID gets
	 * 1, the next 2, and so on, while "0" gives 0 and is not entered in the map. Example: IDs "7",
	 * "7", "9" give 1, 1, 2.
	 */
	private static void setResidueSeq(MolAtom atom, String tagValue, Map<String,Integer> residueSeqMap) {
    	Integer resSeq;
    	boolean seqAbsolute = tagValue.equals("0");
        if (seqAbsolute) {
            atom.setResidueSeq(0);
        } else {
            if ((resSeq = residueSeqMap.get(tagValue)) == null) {
                int i = residueSeqMap.size() + 1;
                residueSeqMap.put(tagValue, resSeq = i);
            }
            atom.setResidueSeq(resSeq);
        }
    }

	/**
	 * Looks the atom name up for the atom's residue type through ResidueInfo, so the residue type
	 * must already be set, as both callers do; a result of 0 falls back to parsing the name as an
	 * integer, else stays 0.
	 */
	private static void setResidueAtomId(MolAtom atom, String tagValue) {
    	int atomId = ResidueInfo.getAtomId(atom.getResidueType(), tagValue);
        if (atomId == 0) {
        	try {	atomId = Integer.parseInt(tagValue);	} catch (NumberFormatException e)	{}
        }
    	atom.setResidueAtomId(atomId);
    }

    /**
     * "Inv" gives 1, "Ret" gives 2, and any other value 0.
     */
    private static void setAtomRxnStereo(MolAtom atom, String tagValue) {
		int value = 0;
		if (tagValue.equals("Inv")) {
			value = 1;
		}
		else if (tagValue.equals("Ret")) {
			value = 2;
		}
		atom.setReactionStereo(value);
    }

    /**
     * "abs" gives type 1; "andN" gives type 3 and "orN" type 2, each with group number N, e.g.
     * "and2" gives group 2; a non-numeric suffix leaves the number unset, and other values give
     * type 0.
     */
    private static void setAtomStereoGroup(MolAtom atom, String tagValue) {
		if (tagValue.equals("abs")) {
			atom.setStereoGroupType(1);
		}
        else if (tagValue.startsWith("and")) {
			atom.setStereoGroupType(3);
			try {
				int and = Integer.parseInt(tagValue.substring(3));
				atom.setStereoGroupNumber(and);
			} catch (NumberFormatException e)	{}
		}
        else if (tagValue.startsWith("or")) {
			atom.setStereoGroupType(2);
			try {
				int or = Integer.parseInt(tagValue.substring(2));
				atom.setStereoGroupNumber(or);
			} catch (NumberFormatException e) {}
		}
		else {
			atom.setStereoGroupType(0);
		}
    }

    /**
     * Only the exact value "1" means true.
     */
    private static void setSpecIsotopeSymbolPreferred(MolAtom atom, String tagValue) {
    	atom.setSpecIsotopeSymbolPreferred(tagValue.equals("1"));
    }

    
    /**
     * Named values map to fixed codes, with "divalent3" and "triplet" both giving 10; any other
     * value is parsed as a number, and an unparsable one gives 0.
     */
    private static void setAtomRadical(MolAtom atom, String tagValue) {
	    int radical = 0;
	    if (tagValue.equals("monovalent")) {
	    	radical = 1;
	    }
	    else if (tagValue.equals("divalent")) {
	    	radical = 2;
	    }
	    else if (tagValue.equals("divalent1")) {
	    	radical = 6;
	    }
	    else if (tagValue.equals("divalent3")) {
	    	radical = 10;
	    }
	    else if (tagValue.equals("triplet")) {
	    	radical = 10;
	    }
	    else if (tagValue.equals("trivalent")) {
	    	radical = 3;
	    }
	    else if (tagValue.equals("trivalent2")) {
	    	radical = 7;
	    }
	    else if (tagValue.equals("trivalent4")) {
	    	radical = 11;
	    }
	    else {
	    	try {
	            radical = Integer.parseInt(tagValue);
	        } catch (NumberFormatException e) {}
	    }
	    atom.setRadical(radical);    	
    }
    
    /**
     * Parses an atom query string: an optional head ("L," or "L!" atom list up to the first colon,
     * "A:" or "Q:"), an optional "str:" tail stored as the query string and cut off, then
     * semicolon-separated properties whose name runs up to the first digit, sign or '*'. "v" sets
     * the valence property and other names go to setQProp. Example: "L,C,N:H1;v3" sets a list of C
     * and N, query property H to 1 and valence 3. "0" means no query.
     */
    private static void setAtomQueryProps(MolAtom atom, String tagValue) throws MolFormatException {

    	if (tagValue.equals("0")) {
            return;
        }

    	String stmp;
    	StringTokenizer st;
    	String element;
    	int colonPos = 0;
    
    	if (tagValue.startsWith("L!") || tagValue.startsWith("L,")) {
    		colonPos = tagValue.indexOf(':');
    		if (colonPos < 0) {
                colonPos = tagValue.length();
            }
    		readAtomList(atom, tagValue.charAt(1), tagValue.substring(2, colonPos));
    	}
    	else if (tagValue.startsWith("A:")) {
    		atom.setAtno(131);
    		// colonPos 1 points at the colon after A or Q, so the properties start at index 2.
    		colonPos = 1;
    	}
    	else if (tagValue.startsWith("Q:")) {
    		atom.setAtno(132);
    		colonPos = 1;
    	}

    	int strstrpos = tagValue.indexOf("str:");
    	if (strstrpos >= 0) {
            atom.setQuerystr(tagValue.substring(strstrpos + 4));
            tagValue = tagValue.substring(0, strstrpos);
    	}

    	// A list without a colon set colonPos to the full length, which here leaves no properties
    	// to parse.
    	if (colonPos == tagValue.length()) {
            return;
        }
        if (colonPos > 0) {
        	tagValue = tagValue.substring(colonPos+1);
        }
    	st = new StringTokenizer(tagValue, ";");
    	while (st.hasMoreTokens()) {
    		stmp = st.nextToken();
    		int startpos=0;
    
    		// the property name ends at the first sign, digit or '*'
    		are_these_valid: {
    			for (int t = 0; t < stmp.length(); t++) {
    				char c = stmp.charAt(t);
    				if (c == '*' || c == '-' || c == '+' || (c >= '0' && c <= '9')) {
    					break are_these_valid;
    				}
    				startpos++;
    			}
    		}
    
    		element = stmp.substring(0, startpos);

            int qpval;
    		// "s-1" and "rb-1" map to 0 and "s*" and "rb*" to -2; other entries must carry an
    		// integer after the name, e.g. "rb2" gives rb 2, or they throw.
    		if ((stmp.equals("s-1") || stmp.equals("rb-1"))) {
    			qpval = 0;
    		}
   		else if ((stmp.equals("s*") || stmp.equals("rb*"))) {
    			qpval = -2;
    		}
    		else {
    			try {
    				qpval = Integer.parseInt(stmp.substring(startpos));
    			} catch (NumberFormatException e) {
    				throw new MolFormatException("SMARTS or MDL property does not have an integer argument");                
    			}
    		}
    
    		if (element.equals("v")) {
    			atom.setValenceProp(qpval);
    		}
    		else {
    			atom.setQProp(element, qpval);
    		}
    	}
    }

    /**
     * Sets atomic number 128 for a ',' list and 129 for a '!' list, then splits on that same
     * character; each element must have atomic number 1 to 109. Example: '!' with "O!S" gives a
     * 129 atom with list [8, 16].
     */
    private static void readAtomList(MolAtom ptr, char listType, String atomList) throws MolFormatException {
        StringTokenizer elementTokens = new StringTokenizer(atomList, String.valueOf(listType));
        String element;
        int atno;
        ptr.setAtno(listType == ',' ? 128 : 129);
        IntVector listVector = new IntVector();
        while (elementTokens.hasMoreElements()) {
            element = elementTokens.nextToken();
            atno = MolAtom.numOf(element);
            if (atno < 1 || atno > 109) {
                throw new MolFormatException("unknown element in list");
            }
            listVector.add(atno);
        }
        ptr.setList(listVector.toArray());
    }
    
    /**
     * getUnescapedProperty returns null for "0", which leaves the alias unchanged.
     */
    private static void setAtomAlias(MolAtom atom, String tagValue) {            
        String unescapedAlias = getUnescapedProperty(atom, tagValue);
        if (unescapedAlias != null) {
            atom.setAliasstr(unescapedAlias);                            
         }
    }

    private static void setAtomExtraLabel(MolAtom atom, String tagValue) {            
        String unescapedLabel = getUnescapedProperty(atom, tagValue);
        if (unescapedLabel != null) {
            atom.setExtraLabel(unescapedLabel);                            
        }
    }

    /**
     * Any value other than "0" turns the atom into number 136 with the unescaped value as alias,
     * "." meaning an empty alias.
     */
    private static void setPseudoAtomName(MolAtom atom, String tagValue) {
    	if (!tagValue.equals("0")) {
    		atom.setAtno(136);
			atom.setAliasstr(tagValue.equals(".") ? "" : EncodingUtil.unescape(tagValue));    		
    	}    	
    }
    

    /**
     * "min-max" sets both bounds, e.g. "2-4"; a single number sets the maximum with minimum 1. A
     * dash at index 0 is not taken as a range, so "-3" is parsed whole as the maximum.
     */
    private static void setLinkNodeRep(MolAtom atom, String tagValue) {
        int minRep = 1;
        int maxRep = 0;
        int dash = tagValue.indexOf('-');
        if (dash > 0) {
            minRep = Integer.parseInt(tagValue.substring(0, dash));
            maxRep = Integer.parseInt(tagValue.substring(dash + 1));
        }
        else {
            maxRep = Integer.parseInt(tagValue);
        }
        atom.setMinRepetitions(minRep);
        atom.setMaxRepetitions(maxRep);                        
    }
    
    /**
     * Query property keys that hold unresolved outer atom IDs until setLinkNodeOuters turns them
     * into ligand indexes and clears them.
     */
    private static final String LINKNODE_OUTER0 = "LINKNODE_OUTER0";
    private static final String LINKNODE_OUTER1 = "LINKNODE_OUTER1";
    
    /**
     * Runs only when storeLinkNodeOuters deferred an ID in this molecule. For each atom with a
     * stored first outer ID it sets outer 0 to that atom's ligand index and clears the key, then
     * does the same for the second ID, which is checked only when the first exists. It needs the
     * level's bonds, since ligand indexes come from them.
     */
    private void setLinkNodeOuters(Molecule mol, Map atomMap) {
        if (!linkNodeRefNeedsUpdating) {
           return;
        }
        int atomCount = mol.getAtomCount();
        for (int i=0;i<atomCount;i++) {
            MolAtom atom = mol.getAtom(i);
            Object link0 = atom.getQProp(LINKNODE_OUTER0);
            if (link0 != null) {
                atom.setLinkNodeOuterAtom(0, atom.getLigandIndex((MolAtom)atomMap.get(link0)));
                atom.setQProp(LINKNODE_OUTER0, null);
                Object   link1  = atom.getQProp(LINKNODE_OUTER1);
                if (link1 != null) {
                    atom.setLinkNodeOuterAtom(1, atom.getLigandIndex((MolAtom)atomMap.get(link1)));
                    atom.setQProp(LINKNODE_OUTER1, null);
                }
            }
         }
    }

    
    /**
     * "i,j" gives two outer atoms, a single value one, and "-" none, leaving both at -1. A part
     * starting with "a" is an atom ID stored for later resolution while -1 is set for now; for
     * example "a3,2" stores "a3" and sets outer 1 to 2. The two setLinkNodeOuterAtom calls at the
     * end run in each case.
     */
    private void storeLinkNodeOuters(MolAtom atom, String tagValue) {
        int comma = tagValue.indexOf(',');
        int link0 = -1;
        int link1 = -1;
        if (comma > 0) {
            String link0str = tagValue.substring(0, comma);
            if (link0str.startsWith("a")) {
                //the reference atom is not imported, yet.
                //postpone to parent sgroup/molecule node
                atom.setQProp(LINKNODE_OUTER0, link0str);
                linkNodeRefNeedsUpdating = true;
            }
            else {
                link0 = Integer.parseInt(link0str);
            }
            
            String link1str = tagValue.substring(comma + 1);
            if (link1str.startsWith("a")) {
                //the reference atom is not imported, yet.
                //postpone to parent sgroup/molecule node
                atom.setQProp(LINKNODE_OUTER1, link1str);
                linkNodeRefNeedsUpdating = true;
            }
            else {
                link1 = Integer.parseInt(link1str);
            }
        }
        else if (tagValue.equals("-")) {
        }
        else {
            link0 = Integer.parseInt(tagValue);
        }
        atom.setLinkNodeOuterAtom(0, link0);
        atom.setLinkNodeOuterAtom(1, link1);                        
    }

    
	/**
	 * ORs the reacting-center code into the 0x7000 field without clearing earlier bits: 0 gives
	 * 0x7000, 4 gives 0x2000, 15 and -1 both give 0x5000, and unlisted codes add nothing. A
	 * non-integer value throws NumberFormatException.
	 */
	static int readReactingCenterProperty(String rcValue, int bflags) {
		switch (Integer.parseInt(rcValue)) {
		case 0:
			bflags |= 0x7000;
			break;
		case 1:
			bflags |= 0x1000;
			break;
		case 2:
			bflags |= 0x6000;
			break;
		case 4:
			bflags |= 0x2000;
			break;
		case 8:
			bflags |= 0x3000;
			break;
		case 12:
			bflags |= 0x4000;
			break;
		case 15:
		case -1:
			bflags |= 0x5000;
			break;
		default:
		}
		return bflags;
	}

	

    /**
     * Clears the low four bits and sets S 1, D 2, T 3, A 4, COORD 9, or an integer as given; any
     * other value throws.
     */
    private static int readBondOrder(String order, int bflags) throws MolFormatException {
        bflags &= ~0xF;
        if (order.equals("S")) {
            return bflags | 1;
        }
        if (order.equals("D")) {
            return bflags | 2;
        }
        if (order.equals("T")) {
            return bflags | 3;                
        }
        if (order.equals("A")) {
            return bflags | 4; 
        }
        if (order.equals("COORD")) {
        	return bflags | 9;
        }
        try {
            return bflags | Integer.parseInt(order);
        } catch (NumberFormatException e) {
            throw new MolFormatException("order must be S, D, T, A, COORD or an integer");
        }
    }

    /**
     * "cxn:coord" gives 9, the same as COORD in readBondOrder; an integer is ORed in as given, and
     * anything else throws.
     */
    private static int readBondConvention(String convention, int bflags) throws MolFormatException {            
        bflags &= ~0xF;
        if (convention.equals("cxn:coord"))
        	return bflags | 9;
        try {
            return bflags | Integer.parseInt(convention);
        } catch (NumberFormatException e) {            
            throw new MolFormatException("convention must b cxn:coord");
        }
    }

    /**
     * SD gives 5, SA 6, DA 7 and Any 0, or an integer as given; it replaces whatever order or
     * convention set in the low four bits.
     */
    private static int readBondQueryType(String queryType, int bflags) throws MolFormatException {
        bflags &= ~0x0000000F;
        if (queryType.equals("SD")) {
           return bflags | 5;
        }
        if (queryType.equals("SA")) {
            return bflags | 6;
        }
        if (queryType.equals("DA")) {
            return bflags | 7;
        }
        if (queryType.equals("Any")) {
            return bflags | 0;
        }
        try {
            return bflags | Integer.parseInt(queryType);
        } catch (NumberFormatException e) {
            throw new MolFormatException("unknown query type \"" + queryType + "\", must be SD, SA, DA, Any or an integer");        
        }
    }

    /**
     * "ring" sets 0x400 and "chain" 0x800 after clearing the 0xC00 field; other values throw.
     */
    private static int readBondTopology(String topology, int bflags) throws MolFormatException {
        bflags &= ~0xC00;
        if (topology.equals("ring")) {
            return bflags | 0x400;
        }
        if (topology.equals("chain")) {
            return bflags | 0x800;
        }
        throw new MolFormatException("unknown topology \"" + topology + "\", must be \"ring\" or \"chain\"");
    }
    
    /**
     * Accepts only "str:" query strings, passing the text after the prefix to the QueryBond; any
     * other value throws.
     */
    private static MolBond createQueryBond(MolAtom atom1, MolAtom atom2, String tagValue) throws MolFormatException {
        
        if (tagValue.startsWith("str:")) {
            QueryBond b=new QueryBond(atom1,atom2,tagValue.substring(4));
            return b;
        }
        throw new MolFormatException("invalid mrvQueryProps \""+tagValue+"\"");
    }
    
    /**
     * Maps MDL codes 1, 6, 4 and 3 to 16, 32, 48 and 192; other codes give 0, which readBond uses
     * to clear the 0x30 field.
     */
    private static int convertMDLStereoToFlags(int stereoType) {
        if (stereoType == 1) {
            return 16;
        }
        if (stereoType == 6) {
            return 32;
        }
        if (stereoType == 4) {
            return 48;
        }
        if (stereoType == 3) {
            return 192;
        }
        return 0;
    }

    /**
     * ORs one bit per known comma-separated token; unknown tokens add nothing, so an empty value
     * gives 0.
     */
    private static int convertBeldetiaStereo2ToFlags(String stereoConventionValue) {
        int flag = 0;
        StringTokenizer st = new StringTokenizer(stereoConventionValue, ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            
            if (token.equals("C")) {
                flag |= 0x80;
            } else if (token.equals("T")) {
                flag |= 0x40;
            } else if (token.equals("CTUnspec")) {
                flag |= 0x100;
            } else if (token.equals("CARE")) {
                flag |= 0x200;
            }
        }
        return flag;
    }    

    /**
     * Copolymer subtypes: alternating 1, random 2, block 3, and 0 for any other role.
     */
    private static int getSubTypeFromName(String role) {
        if (role.equals("AlternatingCopolymerSgroup")) {
            return 1;
        }
        if (role.equals("BlockCopolymerSgroup")) {
            return 3;
        }
        if (role.equals("RandomCopolymerSgroup")) {
            return 2;
        }
        return 0;
    }

    /**
     * Returns the Sgroup type number for a polymer role and -1 otherwise; the three specific
     * copolymer roles share 5 with CopolymerSgroup and are told apart by getSubTypeFromName.
     */
    private static int getPolymerFromName(String role) {
        if (role.equals("AnyPolymerSgroup")) {
            return 11;
        }
        if (role.equals("AlternatingCopolymerSgroup") || role.equals("BlockCopolymerSgroup") || role.equals("RandomCopolymerSgroup") || role.equals("CopolymerSgroup")) {
            return 5;
        }
        if (role.equals("CrosslinkSgroup")) {
            return 6;
        }
        if (role.equals("GraftSgroup")) {
            return 15;
        }
        if (role.equals("ModificationSgroup") || role.equals("ModificationSgrop")) {
            return 7;
        }
        if (role.equals("SruSgroup")) {
            return 2;
        }
        return -1;
    }

    /**
     * "hh" gives 1, "ht" 2 and "eu" 0, compared without case; other or missing values leave the
     * connectivity unchanged.
     */
    private static void readConnectivity(Node root, RepeatingUnitSgroup srg) {
        String tagValue=getTagProperty(root,"connect");
        if (tagValue!=null) {
            if (tagValue.equalsIgnoreCase("hh")) {
                srg.setConnectivity(1);
            }
            else if (tagValue.equalsIgnoreCase("ht")) {
                srg.setConnectivity(2);
            }
            else if (tagValue.equalsIgnoreCase("eu")) {
                srg.setConnectivity(0);
            }
            
        }        
    }
    
    /**
     * With a coordinates attribute, six numbers are parsed into two points and no bracket is
     * added; fewer than six tokens throw NoSuchElementException. Without it, an MBracket element
     * becomes a bracket initialized from its children and attributes and added to sgroup.
     */
    private void readDisplayInfo(Node root, Sgroup sgroup) throws MolFormatException {
        String tagValue=getTagProperty(root,"coordinates");
        if (tagValue!=null) {
            StringTokenizer st=new StringTokenizer(tagValue);            
            DPoint3 p1=new DPoint3();
            p1.x=Double.parseDouble(st.nextToken());
            p1.y=Double.parseDouble(st.nextToken());
            p1.z=Double.parseDouble(st.nextToken());
            DPoint3 p2=new DPoint3();
            p2.x=Double.parseDouble(st.nextToken());
            p2.y=Double.parseDouble(st.nextToken());
            p2.z=Double.parseDouble(st.nextToken());
        }
        else {
            if (root.getNodeName().equalsIgnoreCase("MBracket") && root.getNodeName().equalsIgnoreCase("MBracket")) {
                MBracket bracket=new MBracket();
                initGraphicsObject(root,bracket,null);
                sgroup.addBracket(bracket);
            }
        }
    }

    /**
     * Reads point children and Field values first, then adds the node's attributes to attrHash, so
     * an attribute overrides a Field of the same name. Each entry except id is applied with
     * setAttribute, and id registers obj in objMap when a map is given; IllegalArgumentException
     * from setAttribute becomes MolFormatException. For polylines the points are set last, and a
     * text box's autoResize value is saved before setPoints and restored after it.
     */
    protected void initGraphicsObject( Node root, MObject obj, Map<String,MObject> objMap) throws MolFormatException {

        attrHash.clear();
    	MPoint[] points = readGraphicsObject (root,true);
        root.getAttributes();
        addTagProperties(root,attrHash);
    	Iterator it = attrHash.keySet().iterator();
        String key;
        String value;
        try {
        	while (it.hasNext()) {
        		key = (String)it.next();
        		value = (String)attrHash.get(key);
        		if (key.equalsIgnoreCase("id")) {
        			if (objMap != null) objMap.put(value, obj); 
        		}
        		else obj.setAttribute(key,value);
        	}
        } catch (IllegalArgumentException e) {
        	throw new MolFormatException(e.getMessage());
        }
        
        if (obj instanceof MPolyline) {
        	boolean autoResize = false;
        	if (obj instanceof MNameTextBox) {
        		autoResize = ((MNameTextBox)obj).isAutoResize(); 
        	}
        	((MPolyline)obj).setPoints(points);
            if (obj instanceof MNameTextBox) {
                ((MNameTextBox)obj).setAutoResize(autoResize);
            }
        }             
    }
    
    /**
     *
     * @return array of MPoint objects extracted from node. MTempMidPoint
     * and MTempRectanglePoint objects keep their line and rectangle references.
     */
    private MPoint[] readGraphicsObject( Node root, boolean createPoints) throws MolFormatException {
    
    	// Points are returned in child order. MAtomSetPoint and MEFlowBasePoint objects are also
    	// appended with their atom references to the shared vectors, even when createPoints is
    	// false. MMidPoint and MRectanglePoint become temporary points carrying their line or
    	// rectangle references, MPoint coordinates default to 0 with bad numbers ignored, and
    	// Field children add unescaped text to attrHash instead of points.
    	List<MPoint> pointVector = new ArrayList<MPoint>();
    	String val;
    	for (int i = 0, n = root.getChildNodes().getLength(); i < n; i++) {
    		Node node = root.getChildNodes().item(i);
            String nodeName = node.getNodeName();
    		if (nodeName.equalsIgnoreCase("MAtomSetPoint")) {
    			val = getTagProperty(node,"atomRefs");
    			double[] atomSetWeight = getTagPropertyAsDoubleArray(node, "weights");
    			MAtomSetPoint p=new MAtomSetPoint();            
    			p.setWeights(atomSetWeight);
    			if (createPoints) pointVector.add(p);
                if (atomSetPointVector==null) {
                    atomSetPointVector=new ArrayList<Object>();
                }
                atomSetPointVector.add(p);
                atomSetPointVector.add(val);
    		}
    		else if (nodeName.equalsIgnoreCase("MEFlowBasePoint")) {
    			val = getTagProperty(node,"atomRef");
    			MEFlowBasePoint p=new MEFlowBasePoint();
                if (eflowBasePointVector==null) {
                    eflowBasePointVector=new ArrayList<Object>();
                }
                eflowBasePointVector.add(p);
                eflowBasePointVector.add(val);
                if (createPoints) pointVector.add(p);
    		}
    		else if (nodeName.equalsIgnoreCase("MMidPoint")) {
    			val = getTagProperty(node,"pos");
    			String lineRef = getTagProperty(node,"lineRef");
    			int pos = 0;
    			if (val != null) {
    				try {
    					pos = Integer.parseInt(val);
    				} catch (NumberFormatException e) {}
    			}
    			if (createPoints) pointVector.add(new MTempMidPoint(lineRef, pos));
    		}
    		else if (nodeName.equalsIgnoreCase("MRectanglePoint")) {
    			val = getTagProperty(node, "pos");
    			String rectRef = getTagProperty(node,"rectRef");
    			int pos = -1;			
    			try {
    				// A missing or malformed pos leaves -1 here, since Integer.parseInt throws
    				// NumberFormatException on null, while MMidPoint defaults to 0.
    				pos = Integer.parseInt(val);
    			} catch (NumberFormatException e) {}
                if (createPoints) pointVector.add(new MTempRectanglePoint(rectRef, pos));
    		}
    
    		else if (nodeName.equalsIgnoreCase("MPoint")) {
    			double x = 0, y = 0, z = 0;
    			String xStr = getTagProperty(node, "x");
    			String yStr = getTagProperty(node, "y");
    			String zStr = getTagProperty(node, "z");
    			try {
    				if (xStr != null) x = Double.valueOf(xStr).doubleValue();
    				if (yStr != null) y = Double.valueOf(yStr).doubleValue();
    				if (zStr != null) z = Double.valueOf(zStr).doubleValue();
    			} catch (NumberFormatException e) {
    			}
    			if (createPoints) pointVector.add(new MPoint(x, y, z));
    		}
    		else if (nodeName.equalsIgnoreCase("Field")) {            
    			String key=getTagProperty(node,"name");
    			NodeList valChild=node.getChildNodes();
                StringBuffer sBuf1=new StringBuffer();
                for (int j=0;j<valChild.getLength();j++) {
                	// Joins the values of all child nodes before unescaping, so text split over
                	// several nodes is kept whole.
                	sBuf1.append(valChild.item(j).getNodeValue()); 
                }
                String sValue = EncodingUtil.unescape(sBuf1.toString());
    			attrHash.put(key,sValue);
    		}
    	}
        MPoint[] points = new MPoint[pointVector.size()];
    	pointVector.toArray(points);
    	return points;
    }
    
    /**
     * id wins over molID when both are present.
     */
    protected String getMolID(Node root) {
        String molID = getTagProperty(root, "id");
        if (molID != null) return molID;
        return getTagProperty(root, "molID");
    }
    
    /**
     * "0" gives null, meaning no value, and "." the empty string. For an atom of number 131, a
     * value wrapped in single quotes and longer than two characters has the quotes stripped before
     * unescaping, e.g. "'ab'" gives ab.
     */
    private static String getUnescapedProperty(MolAtom atom, String tagValue) {
        String unescapedValue = null;
        if (!tagValue.equals("0")) {
            if (atom.getAtno() == 131 && tagValue.length() > 2 && tagValue.startsWith("'") && tagValue.endsWith("'")) {
                unescapedValue = EncodingUtil.unescape(tagValue.substring(1, tagValue.length()-1));
            } else {
                unescapedValue = tagValue.equals(".") ? "" : EncodingUtil.unescape(tagValue);
            }
        }
        return unescapedValue;
    }
        
    /**
     * Returns the attribute value, or null when the node has no attribute map or lacks that
     * attribute; DOM attribute names are case-sensitive.
     */
    protected static String getTagProperty(Node root, String tagName) {
        NamedNodeMap attrMap = root.getAttributes();
        String tagValue;
        if (attrMap != null) {
            Node attrNode = attrMap.getNamedItem(tagName);
            if (attrNode != null) {
				tagValue = attrNode.getNodeValue();
				return tagValue;
            }
        }
        return null;
    }
    
    /**
     * A leading "+" is stripped, so "+2" gives 2; a non-integer returns null, the same as an
     * absent attribute.
     */
    protected Integer getTagPropertyAsInteger(Node root, String attr) {
        String tagValue = getTagProperty(root, attr);
        if (tagValue != null) {
        	try {
                if (tagValue.startsWith("+")) {
                    tagValue=tagValue.substring(1);
                }
        		return Integer.valueOf(tagValue);
        	} catch (NumberFormatException e) {            
        	}
        }
        return null;
    }
    
    /**
     * An empty value gives a zero-length array and an absent attribute gives null; any token that
     * is not a number throws.
     */
    protected double[] getTagPropertyAsDoubleArray(Node root, String attr) throws MolFormatException {
        String tagValue = getTagProperty(root,attr);
        if (tagValue != null) {
            StringTokenizer st = new StringTokenizer(tagValue);
            int resultLength = st.countTokens();
            double[] result;
            try {
                result = new double[resultLength];
                for (int i = 0; i < resultLength; i++) {
                    result[i] = Double.valueOf(st.nextToken()).doubleValue();                    
                }
            } catch (NumberFormatException e) {
                throw new MolFormatException("invalid number in floating point array");
            }
            return result;
        }
        return null;
    }
    
    /**
     * Copies every attribute into propMap, replacing entries with the same name.
     */
    protected void addTagProperties( Node root, Map<String,String> propMap) {
        NamedNodeMap attrMap = root.getAttributes();
     	for (int i=0;i<attrMap.getLength();i++) {
     		Node attr = attrMap.item(i);
     		String tagName = attr.getNodeName();
    		String tagValue = attr.getNodeValue();
    		propMap.put(tagName,tagValue);
    	}
    }

    /**
     * Midpoint created without a line (null) and with zero coordinates, holding the referenced
     * line's ID; clone keeps the reference and the position.
     */
    protected class MTempMidPoint extends MMidPoint {
    	String lineRef;

    	public MTempMidPoint (String lineRef, int pos) {
    		super(null,pos,0,0,0);
    		this.lineRef = lineRef;
    	}
    	public Object clone() {
    		return new MTempMidPoint(lineRef,getPositionInPolyline());
    	}
    }
    
    /**
     * Rectangle point created without a rectangle (null) and with zero coordinates, holding the
     * referenced rectangle's ID; clone keeps the reference and the position.
     */
    protected class MTempRectanglePoint extends MRectanglePoint {
        String rectRef;
        
        public MTempRectanglePoint (String rectRef, int pos) {
            super(null,pos,0,0,0);
            this.rectRef = rectRef;
        }
        public Object clone() {
            return new MTempRectanglePoint(rectRef,getPositionInRect());
        }
    }
        
}
