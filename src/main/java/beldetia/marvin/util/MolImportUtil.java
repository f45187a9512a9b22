/*
 * Post-processes molecules after import: copies properties, rebuilds the S-group parent hierarchy,
 * normalises or generates bracket geometry, and turns R-group attachment information into explicit
 * attachment-point atoms with ligand orders. convertRgroupAttachments picks one of two conversion
 * paths: one reads data S-groups whose field names start with ORDER or equal ATTACH, the other
 * reads per-atom attach flags. Both paths visit every R atom of an RgMolecule, set its ligand
 * orders, add attachment points to the members of its R-group unless one already has them, and
 * then recurse into R atoms found inside those members. Attachment points are atoms of atomic
 * number 138, which most of the query helpers count, order or remove. Methods that change the GUI
 * contracted flag of a molecule save it first and restore it at the end.
 */
package beldetia.marvin.util;

import beldetia.formats.MolFormatException;
import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.IntVector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * All members are static, and the only fields are the string constants at the end, so the class
 * keeps no state between calls.
 */
public class MolImportUtil {

    /**
     * Each key of src is written into dst, replacing any value dst already holds under that key.
     * When both arguments are the same container, the method returns at once because the copy
     * would change nothing.
     */
    public static void addProperties(MPropertyContainer dst, MPropertyContainer src) {
        if (dst == src) {
            return;
        }
        String key;
        for (int i = 0; i < src.size(); ++i) {
            key = src.getKey(i);
	    dst.set(key, src.get(key));
	}
    }

    /**
     * The first non-null property whose value is a Molecule is taken as the parent structure, and
     * its content replaces m. For an RgMolecule m and a parent that is not one, the parent becomes
     * the root; otherwise clonecopy copies it into m. The non-null properties are then written
     * back onto m. When no property holds a Molecule, m is left unchanged.
     */
    public static void fixBeilsteinRDF(Molecule m) {
	MPropertyContainer props = m.properties();
        String[] keys = props.getKeys();
	Molecule parent = null;
	Object val;
        // Holds flattened key and value pairs: the key sits at an even index and its value at the
        // next odd index. The write-back loop therefore reads it in steps of two.
        List valueList = new ArrayList();
	for (int i = 0; i < keys.length; ++i) {
	    val = props.getObject(keys[i]);
	    if (val != null) {
                if (parent == null && (val instanceof Molecule)) {
                    parent = (Molecule)val;
                }
		valueList.add(keys[i]);
                valueList.add(val);
	    }
	}
	if (parent != null) {
	    if (m instanceof RgMolecule && !(parent instanceof RgMolecule)) {
		((RgMolecule)m).setRoot(parent);
	    } else {
		parent.clonecopy(m);
	    }
	    // The properties gathered before the copy are set again on m here. Properties whose value
	    // was null are not in the list, so none of them is re-set.
	    for (int i = 0; i < valueList.size(); i += 2) {
		String key = (String)valueList.get(i);
		val = valueList.get(i + 1);
		// A property that pointed at the parent molecule now points at m itself, or at m's root
		// for an RgMolecule, so it names the structure the parent was copied into.
		if (val == parent) {
                    m.setPropertyObject(key, (m instanceof RgMolecule) ? ((RgMolecule)m).getRoot() : m);
		} else {
                    m.setPropertyObject(key, val);
		}
	    }
	}
    }

    /**
     * Sets the parent Sgroup for the Sgroups of the molecule. There can also be
     * invalid Sgroups that crosses its parent's hierarchical structure.
     * Currently these are ignored, this method does not guarantee correct parent
     * hierarchy, for Sgroups that are subsets of more than one Sgroup, the parent is
     * not determined.
     * @throws IOException if a parent S-group has fewer atoms than its child
     */
    public static void setSgroupParentSgroups(Molecule mol) throws IOException {
	Sgroup sgroup = null;
        Sgroup potentialParent = null;
        List subSgroupList = new ArrayList();

        // Each S-group except a data S-group is tried as a parent. Every other S-group whose atoms
        // it fully contains is collected as a candidate child, and the private overload reduces
        // that list to direct children.
        for (int parentInd = 0; parentInd < mol.getSgroupCount(); ++parentInd) {
            sgroup = mol.getSgroup(parentInd);
            // data S-groups are not treated as parents
            if (sgroup.getType() == 10) {
                continue;
            }
	    int atomCnt = sgroup.getAtomCount();
	    int childAtomCnt = 0;

            subSgroupList.clear();

            for (int childInd = 0; childInd < mol.getSgroupCount(); ++childInd) {
                if (childInd == parentInd) {
                    continue;
                }
                potentialParent = mol.getSgroup(childInd);
                childAtomCnt = potentialParent.getAtomCount();
                if (sgroup.containsAllAtomsOf(potentialParent)) {
                    // Ties are broken by index: when two S-groups have the same atoms, only the
                    // one with the higher index adopts the other. For example, if S-groups 0 and 1
                    // have the same 3 atoms, pass 1 collects S-group 0, while pass 0 skips S-group
                    // 1 because neither branch matches.
                    if (childAtomCnt < atomCnt || (childAtomCnt == atomCnt && childInd < parentInd)) {
                        subSgroupList.add(potentialParent);
                    } else if (childAtomCnt > atomCnt) {
			throw new MolFormatException("a parent S-group has smaller" +
                            " number of atoms than its child");

                    }
                }
            }
            if (subSgroupList.size() != 0) {
                setSgroupParentSgroups(sgroup, subSgroupList);
            }
	}
    }

    /**
     * Removes every entry that is nested inside another entry, so only direct children are left.
     * Example: if parent A contains B and B contains C, A's list [B, C] shrinks to [B], and A
     * adopts only B.
     */
    private static void setSgroupParentSgroups(Sgroup parent, List subSgroups) throws IOException {
	Sgroup s1 = null;
	Sgroup s2 = null;
	for (int i = 0; i < subSgroups.size(); ++i) {
	    s1 = (Sgroup)subSgroups.get(i);
	    int atomCnt = s1.getAtomCount();

	    // j runs downward so that removing entry j does not shift the entries still to be checked.
	    for (int j = subSgroups.size() - 1; j >= 0; --j) {
		if (i == j) {
		    continue;
		}
		s2 = (Sgroup)subSgroups.get(j);
		int childAtomCnt = s2.getAtomCount();
		if (s1.containsAllAtomsOf(s2)) {
		    if (childAtomCnt > atomCnt) {
			throw new IOException("a parent S-group does not have greater" +
				" number of atoms than its child");

		    } else {
			subSgroups.remove(j);
			// Removing an entry below i moves s1 one slot left, so i is decremented to keep
			// pointing at s1.
			if (j < i) {
			    --i;
			}
		    }
		}
	    }
	}

	for (int i = 0; i < subSgroups.size(); ++i) {
	    s1 = (Sgroup)subSgroups.get(i);
	    // An S-group that already has a parent keeps it. The order of the outer loop therefore
	    // decides ties: in the A, B, C example C is dropped from A's list and gets B as its parent
	    // when B is processed.
	    if (s1.getParentSgroup() == null) {
		parent.addChildSgroup(s1);
	    }
	}
    }

    /**
     * Child S-groups that are not reachable through the parent molecule
     * are added to the parent molecule.
     */
    public static void reparentEmptySgroups(Molecule mol) {
        // getSgroupCount() is read again on each pass, so S-groups added by this loop are visited
        // too, and their own unreachable children are added as well.
        for (int i = 0; i < mol.getSgroupCount(); ++i) {
            Sgroup parent = mol.getSgroup(i);
            Molecule parentMol = parent.getParentMolecule();
            for (int j = 0; j < parent.getChildSgroupCount(); ++j) {
                if (parentMol.indexOf(parent.getChildSgroup(j)) == -1) {
                    parentMol.addSgroup(parent.getChildSgroup(j), true);
                }
            }
        }
    }


    /**
     * Only S-groups with exactly two brackets are changed. Each bracket's end points are corrected
     * first; then the pair is replaced by one bracket spanning the bounding box of the four
     * bracket ends, using the first bracket's type. The molecule's GUI contracted flag is saved,
     * set to true for the work, and restored at the end.
     */
    public static void recalcBrackets(Molecule mol, double bondAvg) {
	boolean contracted = mol.isGUIContracted();
        mol.setGUIContracted(true);
	for (int i = 0; i < mol.getSgroupCount(); ++i) {
	    Sgroup s = mol.getSgroup(i);
	    ArrayList brackets = s.getBrackets();
	    MBracket newBr = null;
	    // non-standard bracket,
	    // add extra bracket to standardise
	    if (s.getBracketCount() == 2) {
                DPoint3[] points = new DPoint3[4];
		checkBracketOrientation((MBracket)brackets.get(0), s, mol, bondAvg);
		checkBracketOrientation((MBracket)brackets.get(1), s, mol, bondAvg);
		// Points 0 and 3 of a bracket are its two ends, the same slots setBracketEndPoints fills
		// with the original segment.
		points[0] = ((MObject)brackets.get(0)).getPoint(0).getLocation();
		points[1] = ((MObject)brackets.get(0)).getPoint(3).getLocation();
		points[2] = ((MObject)brackets.get(1)).getPoint(0).getLocation();
		points[3] = ((MObject)brackets.get(1)).getPoint(3).getLocation();

		if (s instanceof RepeatingUnitSgroup) {
		    // must be a rectangular bracket
                    if (s.findCrossingBonds() == null ||
			DrawingUtil.isRectangle(points[0], points[1], points[2], points[3])) {
			newBr = new MBracket(new MPoint(DrawingUtil.findTopLeft(points)), new MPoint(DrawingUtil.findBottomRight(points)));
			newBr.setType(((MBracket)brackets.get(0)).getType());
		    }
		} else {
		    newBr = new MBracket(new MPoint(DrawingUtil.findTopLeft(points)), new MPoint(DrawingUtil.findBottomRight(points)));
		    newBr.setType(((MBracket)brackets.get(0)).getType());
		}
		if (newBr != null) {
		    newBr.setBracketOrientation(5);
                    s.initBrackets();
		    s.addBracket(newBr);
		}
	    }
	}
	mol.setGUIContracted(contracted);
    }


    /**
     * Finds which of the S-group's crossing bonds cross this bracket's segment from point 0 to
     * point 3. If any does, all four points are rebuilt, passing every crossing bond of the
     * S-group, so the reference atom comes from the first crossing bond overall.
     */
    private static void checkBracketOrientation(MBracket b, Sgroup s, Molecule m, double bondAvg) {
        DPoint3[] points = new DPoint3[2];
	points[0] = b.getPoint(0).getLocation();
        points[1] = b.getPoint(3).getLocation();
        MolBond[] bonds = s.findCrossingBonds();
        MolBond[] take = DrawingUtil.getCrossingBonds(bonds, points[0], points[1], false);
	if (take.length > 0) {
	    // crossing bond
	    setBracketEndPoints(b, points, bondAvg, s, bonds);
	}
    }


    /**
     * Builds one bracket from a two-point segment read from a file and adds it to s. For a
     * repeating unit with crossing bonds, the bonds crossing this segment are selected, with
     * isInfoFile passed through to the crossing test. Any other S-group gets a bracket built from
     * the segment and its first atom, so s must have at least one atom.
     */
    public static void readBrackets(Sgroup s, DPoint3[] points, boolean isInfoFile, double bondAvg) {
	MolAtom a = null;

        if (s instanceof RepeatingUnitSgroup && s.findCrossingBonds().length != 0) {
            RepeatingUnitSgroup rs = (RepeatingUnitSgroup)s;
	    MBracket newBr;
            MolBond[] take = DrawingUtil.getCrossingBonds(rs.findCrossingBonds(), points[0], points[1], isInfoFile);
	    if (rs.getAtomCount() > 0) {
		newBr = setBracketEndPoints(new MBracket(), points, bondAvg, rs, take);
                newBr.setBracketOrientation(4);
                newBr.setType(1);
		// When exactly two bonds cross the segment, the first such bracket read records them as
		// head crossing bonds. A later bracket with a different pair records them as tail bonds,
		// but only if no tail is set yet.
		if (take.length == 2) {
		    if (rs.getHeadCrossingBonds() == null) {
			rs.setHeadCrossingBonds(take);
		    } else if (!rs.equalsHead(take) && rs.getTailCrossingBonds() == null) {
			rs.setTailCrossingBonds(take);
		    }
		}
		newBr.setType(1);
		rs.addBracket(newBr);
	    } else {
		CleanUtil.generateBracketCoords(rs, 1, false);
	    }
	} else {
	    MBracket b = new MBracket();
	    // The two inner points are computed from the segment and the location of the S-group's
	    // first atom. They are placed between the segment ends, giving the order start, inner,
	    // inner, end.
	    DPoint3[] additional = CleanUtil.calcBracketEndPoints(points, s.getAtom(0).getLocation(), bondAvg);
            MPoint[] mp = new MPoint[4];
	    mp[0] = new MPoint(points[0]);
	    mp[1] = new MPoint(additional[0]);
	    mp[2] = new MPoint(additional[1]);
	    mp[3] = new MPoint(points[1]);
	    b.setPoints(mp);
	    b.setType(1);
	    b.setBracketOrientation(4);

	    s.addBracket(b);
	}
    }


    /**
     * The reference atom is the end of the first bond that lies inside s: atom1 if s contains it,
     * otherwise atom2. With no bonds, the first atom of s is used. The bracket's points are set in
     * the order segment start, two computed points, segment end, and the same b is returned.
     */
    private static MBracket setBracketEndPoints(MBracket b, DPoint3[] points, double bondAvg, Sgroup s,
            									MolBond[] bonds) {
	MolAtom a = null; 
        
	if (bonds.length > 0) {
	    a = (s.indexOf(bonds[0].getAtom1()) >= 0) ? bonds[0].getAtom1() : bonds[0].getAtom2();
	} else {
	    a = s.getAtom(0);
	}
	DPoint3[] endPoints = CleanUtil.calcBracketEndPoints(points, a.getLocation(), bondAvg);
	MPoint[] mp = new MPoint[4];
	mp[0] = new MPoint(points[0]);
	mp[1] = new MPoint(endPoints[0]);
	mp[2] = new MPoint(endPoints[1]);
	mp[3] = new MPoint(points[1]);
	b.setPoints(mp);
	return b;
    }

    /**
     * Generates automatic bracket coordinates for the S-groups that have no brackets.
     * @param mol a molecule either freshly import or edited.
     */
    public static void generateBrackets(Molecule mol) {
        // Only S-groups without any bracket get generated coordinates; existing brackets are kept
        // as they are.
        for (int i = 0; i < mol.getSgroupCount(); ++i) {
            if (mol.getSgroup(i).getBracketCount() == 0) {
                CleanUtil.generateBracketCoords((Sgroup)mol.getSgroup(i), 1);
            }
        }
    }

    public static void convertRgroupAttachments(Molecule mol) {
        // The GUI contracted flag is set to false for the conversion and restored afterwards.
        boolean isGuiContracted = mol.isGUIContracted();
        mol.setGUIContracted(false);
        // The data S-group path runs only for an RgMolecule that has at least one ORDER or ATTACH
        // data S-group. A plain Molecule always takes the attach-flag path, even if it has such
        // data S-groups.
        if (hasDataSgroupAttachment(mol) && mol instanceof RgMolecule) {
            convertAllRgroupAttachments((RgMolecule)mol);
            VMNAttributeUtil.convertAtomAttributes(mol);
        } else {
            convertSgroupLikeRgroupAttachments(mol);
        }
        mol.setGUIContracted(isGuiContracted);
    }

    private static boolean hasDataSgroupAttachment(Molecule mol) {
        for (int i = mol.getSgroupCount()-1; i >= 0; --i) {
            Sgroup sg = mol.getSgroup(i);
            if (sg.getType() == 10) {
                String name = ((DataSgroup)sg).getFieldName();
                // Any field name starting with "ORDER R" counts, whatever R-group id follows it.
                // ATTACH must match the whole name.
                if (name.startsWith(ORDER) || name.equals(ATTACH)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Used only for the data Sgroup format
    private static void clearDataSgroupAttachments(final Molecule mol) {
        // The loop runs from the last S-group down so that ungrouping one does not shift the
        // S-groups still to be checked.
        for (int i = mol.getSgroupCount()-1; i >= 0; --i) {
            Sgroup sg = mol.getSgroup(i);
            if (sg.getType() == 10) {
                String name = ((DataSgroup)sg).getFieldName();
                if (name.startsWith(ORDER) || name.equals(ATTACH)) {
                    mol.ungroupSgroup(sg);
                }
            }
        }
        MoleculeGraph mg = mol.getGraphUnion();
        MolAtom a;
        // Clears the properties of every attachment-point atom, which drops the ORDER values that
        // copyOrderData stored on them.
        for (int i = mg.getAtomCount()-1; i >= 0; --i) {
            a = mol.getAtom(i);
            if (a.getAtno() == 138) {
                a.clearProperties();
            }
        }
    }

    // Used only for the data Sgroup format
    private static void convertAllRgroupAttachments(RgMolecule rmol) {
        // The atom count is read once before the loop, so attachment atoms added during conversion
        // are not visited as R atoms.
        int aCount = rmol.getGraphUnion().getAtomCount();
        MolAtom a;
        for (int i = 0; i < aCount; ++i) {
            a = rmol.getAtom(i);
            if (a.getAtno() == 134) {
                convertAllRgroupAttachments(rmol, a);
            }
        }
        // Shared attachment.
        for (int i = rmol.getRgroupCount() - 1; i >= 0; --i) {
            // Shared attachments: for each R-group, members are scanned from the last one. The
            // scan stops at the first member that already has an attachment atom; members reached
            // before it are converted with no R atom to follow.
            for (int j = rmol.getRgroupMemberCount(i)-1; j >= 0; --j) {
                Molecule mol = rmol.getRgroupMember(i, j);
                if (hasAttachment(mol)) {
                    break;
                }
                convertAllRgroupAttachmentsInMember(rmol, mol, null);
            }
        }
        convertAllRgroupAttachmentsInMember(rmol, rmol.getRoot(), null);
        // Runs last because the ligand-order and copy steps above still read the ORDER data
        // S-groups and the ORDER properties that this call removes.
        clearDataSgroupAttachments(rmol);
    }
    
    // Used only for the data Sgroup format
    private static void convertAllRgroupAttachments(RgMolecule rmol, MolAtom rAtom) {
        int rId = rAtom.getRgroup();
        int rIndex = rmol.findRgroupIndex(rId);
        if (rIndex == -1) {
            return;
        }
        // Ligand orders come from ORDER data when every ligand has it. Otherwise the orders are
        // reassigned by atom index, overwriting any set partway through.
        if (!setLigandOrdersByOrderData(rAtom)) {
            setLigandOrdersByAtomIndex(rmol, rAtom);
        }
        // If any member of the R-group already has an attachment atom, the group is not converted
        // again. This is also what ends the recursion when a later R atom refers to the same
        // group.
        if (hasAttachment(rmol, rIndex)) {
            return;
        }
        int memberCnt = rmol.getRgroupMemberCount(rIndex);
        Molecule member;
        ArrayList newRAtoms = new ArrayList();
        // The R atoms of each member are collected before that member is converted, then processed
        // after all members are done, so nested R-groups are reached in turn.
        for (int k = 0; k < memberCnt; ++k) {
            member = rmol.getRgroupMember(rIndex, k);
            addRAtoms(newRAtoms, member);
            convertAllRgroupAttachmentsInMember(rmol, member, rAtom);
        }
        for (Iterator it = newRAtoms.iterator(); it.hasNext(); ) {
            MolAtom a = (MolAtom)it.next();
            convertAllRgroupAttachments(rmol, a);
        }
    }

    // Used only for the data Sgroup format.
    // Variable for shared attachment. If cfgAtom is not null, cfgAtom has already
    // an ordered order config of its ligands.
    // Returns with the number of created attachments.
    private static int convertAllRgroupAttachmentsInMember(RgMolecule rmol, Molecule mol, MolAtom cfgAtom) {
        int attachCount = 0;
        // ATTACH data is a comma-separated list of orders, and one attachment point per order is
        // added to the data S-group's first atom. Example: data "1,2" adds points of order 1 and 2
        // to that atom, and attachCount grows by 2.
        for (int j = mol.getSgroupCount()-1; j >= 0; --j) {
            Sgroup sg = mol.getSgroup(j);
            if (sg.getType() == 10) {
                DataSgroup sg1 = (DataSgroup)sg;
                if (sg1.getFieldName().equals(ATTACH)) {
                    MolAtom fixAtom = (MolAtom)sg1.getAtom(0);
                    int[] datas = getAttachmentData(sg1.getData());
                    for (int data : datas) {
                        addCleanedRgroupAttachmentPoint(fixAtom, data, 1);
                    }
                    attachCount += datas.length;
                }
            }
        }
        // The attach-flag path is tried when there is no R atom to match, or when fewer
        // attachments exist than the R atom has bonds.
        if (cfgAtom == null || attachCount < cfgAtom.getBondCount()) {
            attachCount += convertSgroupLikeRgroupAttachmentsInMember(rmol, mol);
        }

        // A member made of a single atom gets one attachment point for each bond of cfgAtom, in
        // orders 1 to n. Example: an R atom with 3 bonds gives points 1, 2 and 3, and the return
        // value becomes 3.
        if (cfgAtom != null && mol.getAtomCount() == 1) {
            MolAtom a = mol.getAtom(0);
            attachCount = cfgAtom.getBondCount();
            for (int i = 0; i < attachCount; ++i) {
                addCleanedRgroupAttachmentPoint(a, i + 1, 1);
            }
        }

        if (cfgAtom != null) {
            int rId = cfgAtom.getRgroup();
            // Attachment k receives the ORDER data of cfgAtom's ligand at bond index k, but only
            // when the atom it is bonded to is an R atom (atomic number 134).
            // setLigandOrdersByOrderData later reads those values back from the attachment atom to
            // order that nested R atom's ligands.
            MolAtom[] attachLigands = getAttachments(mol); // order is the attach order
            int cnt = Math.min(cfgAtom.getBondCount(), attachLigands.length);
            for (int k = 0; k < cnt; ++k) { // k is attach order -1
                if (attachLigands[k].getLigand(0).getAtno() == 134) {
                    copyOrderData(cfgAtom.getLigand(k), attachLigands[k], rId);
                }
            }
        }
        
        return attachCount;
    }
    
    // Used only for the data Sgroup format
    private static void copyOrderData(MolAtom from, MolAtom to, int toRgroupId) {
        Molecule fromMol = (Molecule)from.getParent();
        Sgroup[] activeSgroups = fromMol.findAllSgroupContaining(from);
        for (int j = 0; j < activeSgroups.length; ++j) {
            if (activeSgroups[j].getType() == 10) {
                DataSgroup sru = (DataSgroup)activeSgroups[j];
                String fName = sru.getFieldName();
                if (fName.startsWith(ORDER) && !fName.endsWith(toRgroupId + "")) {
                    to.putProperty(fName, sru.getData());
                }
            }
        }
    }

    // Used only for the data Sgroup format
    private static DataSgroup getOrderData(MolAtom a, int rId) {
        Molecule mol = (Molecule)a.getParent();
        Sgroup[] activeSgroups = mol.findAllSgroupContaining(a);
        for (int j = 0; j < activeSgroups.length; ++j) {
            if (activeSgroups[j].getType() == 10) {
                DataSgroup sru = (DataSgroup)(activeSgroups[j]);
                if (sru.getFieldName().equals(ORDER + rId)) {
                    return sru;
                }
            }
        }
        return null;
    }

    // Used only for the data Sgroup format
    private static int[] getAttachmentData(String data) {
        // Null data yields an empty array, so no attachment points are added. Otherwise "1,2"
        // becomes {1, 2}. Any item that is not a plain integer, such as " 2" with a space, makes
        // Integer.parseInt throw NumberFormatException.
        if (data == null) {
            return new int[0];
        }
        return convertToInt(data.split(SEPARATOR));
    }

    // Used only for the data Sgroup format
    private static int[] convertToInt(String[] stringValues) {
        int[] intValues = new int[stringValues.length];
        for (int i = 0; i < stringValues.length; ++i) {
            intValues[i] = Integer.parseInt(stringValues[i]);
        }
        return intValues;
    }

    // Used only for the data Sgroup format.
    // Return false if wrong data is encountered
    private static boolean setLigandOrdersByOrderData(MolAtom a) {
        // With no bonds nothing is ordered. A single ligand always gets order 1, whatever data
        // exists.
        int max = a.getBondCount();
        if (max == 0) {
            return true;
        }
        if (max == 1) {
            a.setLigandOrder(1, a.getLigand(0));
            return true;
        }
        MolAtom ligand;
        int rId = a.getRgroup();
        int order;
        DataSgroup sru;
        String property;
        // Ligands are visited from the last bond down. An attachment-atom ligand is read through
        // its ORDER property; any other ligand is read through its ORDER data S-group.
        for (int m = max - 1; m >= 0; --m) {
            ligand = a.getLigand(m);
            order = 0;
            if (ligand.getAtno() == 138) {
                property = (String)ligand.getProperty(ORDER + rId);
                if (property != null) {
                    order = Integer.parseInt(property);
                }
            } else {
                sru = getOrderData(ligand, rId);
                if (sru != null) {
                    order = Integer.parseInt(sru.getData());
                }
            }
            // A missing order stops the loop and returns false. Orders set on ligands already
            // visited stay in place until the caller reassigns them by atom index.
            if (order == 0) {
                return false;
            }
            a.setLigandOrder(order, ligand);
        }
        return true;
    }

    public static void convertSgroupLikeRgroupAttachments(Molecule mol) {
        // Nothing is converted if any atom of the graph union is already an attachment atom.
        if (hasAttachment(mol.getGraphUnion())) {
            return;
        }
        if (mol instanceof RgMolecule) {
            RgMolecule rmol = (RgMolecule)mol;
            int aCount = rmol.getGraphUnion().getAtomCount();
            MolAtom a;
            for (int i = 0; i < aCount; ++i) {
                a = rmol.getAtom(i);
                if (a.getAtno() == 134) {
                    convertSgroupLikeRgroupAttachments(rmol, a);
                }
            }
            // Shared attachment.
            for (int i = rmol.getRgroupCount() - 1; i >= 0; --i) {
                for (int j = rmol.getRgroupMemberCount(i)-1; j >= 0; --j) {
                    Molecule member = rmol.getRgroupMember(i, j);
                    if (hasAttachment(member)) {
                        break;
                    }
                    convertSgroupLikeRgroupAttachmentsInMember(rmol, member);
                }
            }
        }
        // The root or plain molecule is converted last and with a null rmol, so its superatom
        // atoms are not used as shared attachments.
        convertSgroupLikeRgroupAttachmentsInMember(null, mol);
    }

    private static void convertSgroupLikeRgroupAttachments(RgMolecule rmol, MolAtom rAtom) {
        int rId = rAtom.getRgroup();
        int rIndex = rmol.findRgroupIndex(rId);
        if (rIndex == -1) {
            return;
        }
        // On this path the ligand orders always follow the ligands' atom indices.
        setLigandOrdersByAtomIndex(rmol, rAtom);
        if (hasAttachment(rmol, rIndex)) {
            return;
        }
        int memberCnt = rmol.getRgroupMemberCount(rIndex);
        Molecule member;
        ArrayList newRAtoms = new ArrayList();
        for (int k = 0; k < memberCnt; ++k) {
            member = rmol.getRgroupMember(rIndex, k);
            addRAtoms(newRAtoms, member);
            convertSgroupLikeRgroupAttachmentsInMember(rmol, member);
        }
        for (Iterator it = newRAtoms.iterator(); it.hasNext(); ) {
            convertSgroupLikeRgroupAttachments(rmol, (MolAtom)it.next());
        }
    }
    
    private static void addRAtoms(ArrayList rAtoms, Molecule mol) {
        MolAtom sa;
        // Appends the member's atoms of atomic number 134, scanning from the highest index down.
        for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
            sa = (MolAtom)mol.getAtom(i);
            if (sa.getAtno() == 134) {
                rAtoms.add(sa);
            }
        }
    }

    private static int convertSgroupLikeRgroupAttachmentsInMember(RgMolecule rmol, Molecule mol) {
        MolAtom attach1Atom = null;
        MolAtom attach2Atom = null;
        MolAtom freeAtom1 = null;
        MolAtom freeAtom2 = null;
        // Atoms are scanned from the highest index down, so when several atoms outside superatoms
        // carry the same flag, the lowest-indexed one fills the slot. Flag 1 fills slot 1, 2 fills
        // slot 2, 3 fills both; any other nonzero flag fills none but is still cleared.
        for (int k = mol.getAtomCount() - 1; k >= 0; --k) {
            MolAtom ma = mol.getAtom(k);
            int attach = ma.getAttach();
            if (attach == 0) {
                continue;
            }
            SuperatomSgroup sgroup = getContainingSuperatomSgroup(ma);
            if (sgroup == null) {
                switch (attach) {
                    case 2:
                        attach2Atom = ma;
                        break;
                    case 1:
                        attach1Atom = ma;
                        break;
                    case 3:
                        attach1Atom = ma;
                        attach2Atom = ma;
                        break;
                }
                ma.setAttach(0);
            } else if (rmol == null) {
                //no shared attachment for root
                continue;
            } else if (rmol.rgroupIdOf(ma) != -1) {
                // can be shared attachment
                // contains all its original ligands
                int freeAttach = getFreeRgroupAttachmentCount(ma, sgroup);
                // since the number of attachment is correctly calculated,
                // we are not interested in the correctness of attachment type
                switch (freeAttach) {
                    case 2:
                        freeAtom1 = ma;
                        freeAtom2 = ma;
                        break;
                    case 1:
                        if (freeAtom1 == null) {
                            freeAtom1 = ma;
                        } else if (freeAtom2 == null) {
                            freeAtom2 = ma;
                        }
                        break;
                }
            }
        }

        // Slots taken from flags win, and free superatom atoms only fill the gaps. Example: slot 1
        // set by a flag, slot 2 empty, freeAtom1 = X gives slot 2 = X. The method returns how many
        // of the two points it added, from 0 to 2.
        if (attach1Atom == null) {
            attach1Atom = freeAtom1;
            if (attach2Atom == null) {
                attach2Atom = freeAtom2;
            }
        } else if (attach2Atom == null) {
            attach2Atom = freeAtom1;
        }
        
        int count = 0;
        if (attach1Atom != null) {
            addCleanedRgroupAttachmentPoint(attach1Atom, 1, 1);
            ++count;
        }
        if (attach2Atom != null) {
            addCleanedRgroupAttachmentPoint(attach2Atom, 2, 1);
            ++count;
        }
        return count;
    }

    /**
     * Returns 0 for an atom with no attach flag; otherwise the count is computed against its
     * enclosing superatom S-group, if any.
     */
    public static int getFreeRgroupAttachmentCount(MolAtom a) {
        if (a.getAttach() == 0) {
            return 0;
        }
        SuperatomSgroup sgroup = MolImportUtil.getContainingSuperatomSgroup(a);
        return getFreeRgroupAttachmentCount(a, sgroup);
    }

    public static int getFreeRgroupAttachmentCount(MolAtom a, Sgroup sgroup) {
        // Flag 3 offers two slots and any other nonzero flag offers one. Each bond to an atom
        // outside the S-group uses up a slot, and the count stops at 0. Example: flag 3 with one
        // external bond leaves 1.
        int freeAttach = (a.getAttach() == 3) ? 2 : 1;
        if (sgroup == null) {
            return freeAttach;
        }
        for (int j = a.getBondCount() - 1; j >= 0; --j) {
            if (sgroup.hasAtom(a.getLigand(j))) {
                continue;
            }
            if (--freeAttach == 0) {
                // since the number of attachment is correctly calculated,
                // we are not interested in the correctness of attachment type
                break;
            }
        }
        return freeAttach;
    }       

    public static SuperatomSgroup getContainingSuperatomSgroup(MolAtom a) {
        if (!(a.getParent() instanceof Molecule)) {
            return null;
        }
        // Starts at the S-group findSgroupOf returns for a and walks up through parent S-groups
        // until a superatom S-group is found. It returns null when none is found or when a's
        // parent is not a Molecule.
        Sgroup sgroup = ((Molecule)a.getParent()).findSgroupOf(a);
        while (sgroup != null && !(sgroup instanceof SuperatomSgroup)) {
            sgroup = sgroup.getParentSgroup();
        }
        return (sgroup instanceof SuperatomSgroup) ? (SuperatomSgroup)sgroup : null;
    }

    // Used only for the new and the old Sgroup format
    private static void setLigandOrdersByAtomIndex(final Molecule mol, MolAtom a) {
        // The ligand with the lowest index in mol gets order 1, the next order 2, and so on.
        // Example: ligands at indices 7 and 3 give the atom at 3 order 1 and the atom at 7 order
        // 2.
        int max = a.getBondCount();
        if (max == 0) {
            return;
        } else if (max == 1) {
            a.setLigandOrder(1, a.getLigand(0));
            return;
        } else if (max == 2) {
            MolAtom one = a.getLigand(0);
            MolAtom two = a.getLigand(1);
            if (mol.indexOf(one) < mol.indexOf(two)) {
                a.setLigandOrder(1, one);
                a.setLigandOrder(2, two);
            } else {
                a.setLigandOrder(2, one);
                a.setLigandOrder(1, two);
            }
            return;
        }
        MolAtom[] ligands = a.getLigands();
        Arrays.sort(ligands, new Comparator<MolAtom>() {

            public int compare(MolAtom lhs, MolAtom rhs) {
                return mol.indexOf(lhs) - mol.indexOf(rhs);
            }
        });
        for (int k = 0; k < ligands.length; ++k) {
            a.setLigandOrder(k + 1, ligands[k]);
        }
    }

    /**
     * Returns with the ligands sorted by their ligand order.
     */
    public static MolAtom[] getLigandsInOrder(MolAtom a) {
        // Each ligand is placed at its order minus one, so the orders must be distinct values from
        // 1 to the bond count. An order of 0, or one above the bond count, throws
        // ArrayIndexOutOfBoundsException.
        MolAtom[] sortedLigands = new MolAtom[a.getBondCount()];
        MolAtom b;
        for (int k = 0; k < sortedLigands.length; ++k) {
            b = a.getLigand(k);
            sortedLigands[a.getLigandOrder(b) - 1] = b;
        }
        return sortedLigands;
    }

    public static MolAtom getLigandByOrder(MolAtom a, int order) {
        MolAtom ligand;
        // Returns null when no ligand has that order. Because the scan runs from the last bond
        // down, the highest-indexed match wins if several ligands share an order.
        for (int k = a.getBondCount() - 1; k >= 0; --k) {
            ligand = a.getLigand(k);
            if (a.getLigandOrder(ligand) == order) {
                return ligand;
            }
        }
        return null;
    }

    // used only for sorted ligands
    public static boolean setLigandOrders(MolAtom rAtom, MolAtom[] orderedLigands) {
        // The ligand at position k gets order k + 1. The loop stops at the first order the atom
        // rejects and returns false, leaving the earlier orders set.
        for (int k = 0; k < orderedLigands.length; ++k) {
            if (!rAtom.setLigandOrder(k + 1, orderedLigands[k])) {
                return false;
            }
        }
        return true;
    }

    // return value is indexed by attachOrder - 1
    public static MolAtom[] getAttachments(Molecule mol) {
        MolAtom a;
        ArrayList attachments = new ArrayList();
        // Collects every atom of atomic number 138, then places each at its attachment order minus
        // one. The orders must therefore be distinct values from 1 to n: a repeated order leaves a
        // null slot, and an order outside that range throws.
        for (int k = mol.getAtomCount() - 1; k >= 0; --k) {
            a = mol.getAtom(k);
            if (a.getAtno() == 138) {
                attachments.add(a);
            }
        }
        MolAtom[] ordered = new MolAtom[attachments.size()];
        MolAtom attach;
        for (Iterator it = attachments.iterator(); it.hasNext(); ) {
            attach = (MolAtom)it.next();
            ordered[attach.getRgroupAttachmentPointOrder() - 1] = attach;
        }
        return ordered;
    }


    /**
     * Returns true as soon as any member of the R-group at rIndex has an attachment atom.
     */
    private static boolean hasAttachment(RgMolecule rmol, int rIndex) {
        for (int j = rmol.getRgroupMemberCount(rIndex)-1; j >= 0; --j) {
            if (hasAttachment(rmol.getRgroupMember(rIndex, j))) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasAttachment(MoleculeGraph mol) {
        for (int k = mol.getAtomCount() - 1; k >= 0; --k) {
            if (mol.getAtom(k).getAtno() == 138) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts attachment atoms of mol alone, using getAtomCount rather than the graph union.
     */
    public static int countAttachments(Molecule mol) {
        int count = 0;
        for (int k = mol.getAtomCount() - 1; k >= 0; --k) {
            if (mol.getAtom(k).getAtno() == 138) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Adds the attachment point, then positions it with CleanUtil.setBestLigandPosition. For that
     * call only, superatom S-groups in X state 3 around a or its ligands are switched with
     * setGUIStateRecursively(true), then switched back with false. When a is inside such an
     * S-group, positioning is done relative to the S-group's superatom. Returns the new attachment
     * atom.
     */
    public static MolAtom addCleanedRgroupAttachmentPoint(MolAtom a, int order, int attach) {
        MolAtom rAtom = a.addRgroupAttachmentPoint(order, attach);
        SuperatomSgroup sgroup = getContainingSuperatomSgroup(a);
        List exp = null;
        if (sgroup != null && sgroup.getXState() == 3) {
            sgroup.setGUIStateRecursively(true);
            a = sgroup.getSuperAtom();
            if (exp == null) {
                exp = new ArrayList();
            }
            exp.add(sgroup);
        }

        MolAtom[] ligands = a.getLigands();
        for (MolAtom ligand : ligands) {
            sgroup = getContainingSuperatomSgroup(ligand);
            if (sgroup != null && sgroup.getXState() == 3) {
                sgroup.setGUIStateRecursively(true);
                if (exp == null) {
                    exp = new ArrayList(ligands.length);
                }
                exp.add(sgroup);
            }
        }

        CleanUtil.setBestLigandPosition(a, rAtom);

        if (exp != null) {
            for (Iterator it = exp.iterator(); it.hasNext();) {
                ((SuperatomSgroup)it.next()).setGUIStateRecursively(false);
            }
        }
        return rAtom;
    }

    public static MolAtom[] getAtomsWithAttachments(Molecule mol) {
        // Result index i holds the atom bonded to the attachment point of order i + 1. An
        // attachment point without exactly one bond throws IllegalArgumentException, naming that
        // index.
        MolAtom[] attachments = getAttachments(mol);
        MolAtom[] aFragments = new MolAtom[attachments.length];
        for (int i = 0; i < aFragments.length; ++i) {
            if (attachments[i].getBondCount() != 1) {
                throw new IllegalArgumentException("Bad attachment data for " +
                    "attachment atom of index: " + i);
            }
            aFragments[i] = attachments[i].getLigand(0);
        }
        return aFragments;
    }

    // Counts explicit attachment atoms
    public static int countAttachments(final MolAtom a) {
        int count = 0;
        int max = a.getBondCount();
        for (int i = 0; i < max; ++i) {
            if (a.getLigand(i).getAtno() == 138) {
                ++count;
            }
        }
        return count;
    }

    // Counts R-Group attachments in the single atom molecule.
    // Single atom root = R-Group attachment in Marvin style.
    public static int countSingleAtomAttachments(MolAtom a) {
        // Applies only to an atom with no bonds whose molecule's parent is an RgMolecule, so it
        // counts 0 for anything else. The member's R-group id is looked up, and the count is the
        // bond count of the first R atom with that id plus that atom's own count.
        int count = 0;
        if (count == 0 && a.getBondCount() == 0 && a.getParent() != null &&
            a.getParent().getParent() instanceof RgMolecule) {
            RgMolecule rmol = (RgMolecule)a.getParent().getParent();
            long rmid; //Rgroup member id
            int attachCount;
            int k;
            int rCount = rmol.getGraphUnion().getAtomCount();
            // Follow the referencing R atoms until attachments are found
            while (count == 0) {
                // rmid is negative when a is not in any member, which ends the search with the
                // count found so far.
                rmid = rmol.getRgroupMemberID(a);
                if (rmid < 0) {
                    break;
                }
                // attachCount receives the R-group id of a's member, not a count.
                attachCount = rmol.getRgroupId(rmol.getRgroupIndex(rmid));
                for (k = 0; k < rCount; ++k) {
                    MolAtom b = rmol.getAtom(k);
                    if (b.getAtno() == 134 && b.getRgroup() == attachCount) {
                        a = b;
                        count += countBondsAndAttachments(a);
                        break;
                    }
                    // When no R atom uses that id, the count so far is returned.
                    if (k == rCount - 1) {
                        return count;
                    }
                }
            }
        }
        return count;
    }

    public static int countBondsAndAttachments(MolAtom a) {
        // Counts an atom's bonds plus, for an unbonded member atom, the bonds of the R atom its
        // R-group is attached to. Example: a lone atom in a member of R1, whose R atom has 2
        // bonds, gives 0 + 2 = 2.
        return a.getBondCount() + countSingleAtomAttachments(a);
    }

    public static void clearAttachments(MolAtom a) {
        MoleculeGraph mg = a.getParent();
        if (!(mg instanceof Molecule)) {
            return;
        }
        Molecule mol = (Molecule)mg;
        // Bonds are scanned from the last down, since removing an attachment atom also removes its
        // bond and shrinks the ligand list.
        for (int k = a.getBondCount() - 1; k >= 0; --k) {
            if (a.getLigand(k).getAtno() == 138) {
                mol.removeAtom(a.getLigand(k));
            }
        }
    }

    public static void clearAttachments(Molecule mol) {
        // Every atom of the graph union is checked, from the last index down.
        for (int i = mol.getGraphUnion().getAtomCount() - 1; i >= 0; --i) {
            clearAttachments(mol.getAtom(i));
        }
    }

    /**
     * Returns the attachment orders of the attachment ligands of an atom. If no
     * attachment ligands presents, it returns with an empty array.
     */
    public static int[] getAttachmentOrders(MolAtom a) {
        IntVector vec = new IntVector();
        int max = a.getBondCount();
        for (int i = 0; i < max; ++i) {
            if (a.getLigand(i).getAtno() == 138) {
                vec.add(a.getLigand(i).getRgroupAttachmentPointOrder());
            }
        }
        // The orders are sorted in ascending order; for example, ligands with orders 2 and 1 give
        // {1, 2}.
        int[] attachOrders = vec.toArray();
        Arrays.sort(attachOrders);
        return attachOrders;
    }

    // rmol is Rmol root, modifiedAtom is an atom of any member molecule
    public static MolAtom findParentRAtom(RgMolecule rmol, MolAtom modifiedAtom) {
        // rgroupIdOf returns -1 for an atom that is not in any R-group member, and then null is
        // returned.
        int rId = rmol.rgroupIdOf(modifiedAtom);
        if (rId == -1) {
            return null;
        }
        return findRAtom(rmol, rId);
    }

    public static MolAtom findRAtom(Molecule rmol, int rId) {
        // Returns the first R atom in the graph union with that R-group id, or null if there is
        // none.
        int rCount = rmol.getGraphUnion().getAtomCount();
        MolAtom a;
        for (int i = 0; i < rCount; ++i) {
            a = rmol.getAtom(i);
            if (a.getAtno() == 134 && a.getRgroup() == rId) {
                return a;
            }
        }
        return null;
    }

    public static void convertAttachments(MoleculeGraph mol) {
        // Every atom with a positive attachment order gets atomic number 138, which makes it
        // visible to the helpers here that look for attachment atoms.
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            MolAtom a = mol.getAtom(i);
            if (a.getRgroupAttachmentPointOrder() > 0) {
                a.setAtno(138);
            }
        }
    }

    /**
     * Prefix of ORDER field and property names: followed by an R-group id it forms names such as
     * ORDER + 2, which is "ORDER R2".
     */
    private static final String ORDER = "ORDER R";
    private static final int ORDERLEN = ORDER.length();
    /**
     * ATTACH is matched against the whole field name of a data S-group.
     */
    private static final String ATTACH = "ATTACH";
    /**
     * Separates the attachment orders in ATTACH data, as in "1,2".
     */
    private static final String SEPARATOR = ",";

}
