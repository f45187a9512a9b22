/*
 * Stores R-groups as three index-aligned lists: for each group, its member graphs, an integer
 * logic code whose low 15 bits are the group id, and an occurrence-range string that starts as
 * ">0". addRgroup inserts a new group before the first group with a larger id, so groups added
 * only through it stay in ascending id order. removeRgroup and clear change all three lists
 * together, so index i names the same group in each. Most other methods walk every member of every
 * group, either passing on an edit such as bond or atom removal, transforms, dimension or stereo
 * flags, or searching for the member that holds an atom or bond. removeAtom also drops members
 * left with no atoms and groups left with no members.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

class RgroupContainer {
    /**
     * Bit fields of a logic code: RG_ID_MASK keeps bits 0 to 14, the id read by getRgroupId and
     * addRgroup; RG_ID2_MASK covers bits 16 to 30, which a shift by RG_ID2_OFF brings down to bit
     * 0; RG_ID2_FLAG is bit 15 and RG_RESTH is the sign bit. Only RG_ID_MASK is applied in this
     * class.
     */
    public static final int RG_ID_MASK   = 0x00007FFF;
    public static final int RG_ID2_FLAG  = 0x00008000;
    public static final int RG_ID2_OFF   = 16;
    public static final int RG_ID2_MASK  = 0x7FFF0000;
    public static final int RG_RESTH     = 0x80000000;

    /**
     * Entry i of rgroups, rlogic and rranges describes the same group, so any insert or removal
     * must touch all three to keep them aligned. Being transient, they are left out of default
     * Java serialization.
     */
    transient ArrayList<List<MoleculeGraph>> rgroups;
        // RGROUP : LIST of molecule fragments
    transient List<Integer> rlogic;
        // List of RLogic values
    transient List<String> rranges;
        // Occurence ranges

        RgroupContainer()
	    {
          rgroups = new ArrayList<List<MoleculeGraph>>();
          rlogic = new ArrayList<Integer>();
          rranges = new ArrayList<String>();
	    }

    public int getRgroupCount()
	    {
		return rgroups.size();
            }

    public int getRgroupMemberCount(int r)
	    {
                // r is a group index from 0 to getRgroupCount()-1, not an id; an out-of-range r
                // throws IndexOutOfBoundsException from the list.
                return ((Collection<MoleculeGraph>)rgroups.get(r)).size();
            }

    public MoleculeGraph getRgroupMember(int r, int mi)
	    {
                return (MoleculeGraph)((List<MoleculeGraph>)rgroups.get(r)).get(mi);
            }

    public int getRgroupId(int i)
            {
                // The long mask operand widens the code, and the cast narrows it back, leaving
                // only the low 15 bits: a value from 0 to 32767.
                return (int)(rlogic.get(i).intValue() & (long)RG_ID_MASK);
            }

    // Gets the first occurence of the R-group
    // Returns -1 if the R-group is not found
    public int findRgroupIndex(int rgroupId)
	    {
	        // Linear scan in index order, so if two groups share an id the lower index wins; it
	        // costs one getRgroupId call per group.
	        int n = getRgroupCount();
		for (int i = 0; i < n; i++)
		{
                    int idi = getRgroupId(i);
		    if (idi == rgroupId) {
			return i;
		    }
		}
		return -1;
	    }

    /**
     * Finds or creates the group whose id is the low 15 bits of code, appends mg to its members
     * and returns that group's index. An existing group keeps its stored logic code; code is
     * stored only when a group is created, together with the default range ">0". Example: with ids
     * 1 and 5 at indexes 0 and 1, adding code 3 stops at index 1 because 5 > 3, inserts there and
     * returns 1; adding code 7 runs off the end, appends and returns 2, which equals n.
     */
    public int addRgroup(int code, MoleculeGraph mg)
            {
                int id = code & RG_ID_MASK;
                int n = getRgroupCount(), i;
                int idi;
                List ai = null;
		for (i = 0; i < n; i++)
		{
                    idi = getRgroupId(i);
                    if (idi == id) {
			ai = (List)rgroups.get(i);
			break;
		    } else if (idi > id) {
                        ai = new ArrayList();
			// keep the R-groups sorted by id
			rgroups.add(i, ai);
			rlogic.add(i, new Integer(code));
			rranges.add(i, new String(">0"));
			break;
		    }
		}
		// Reached when no group has an id greater than or equal to id, including an empty
		// container; i equals n here, the index of the appended group.
		if (ai == null) {
                    /* new last rgroup id */
                    ai = new ArrayList();
		    rgroups.add(ai);
		    rlogic.add(new Integer(code));
		    rranges.add(new String(">0"));
		}
		// mg is appended even if the group already holds it; no duplicate check is made.
		ai.add(mg);
                return i;
            }

    /**
     * Removes index j from all three lists in one step so every later group shifts down by one in
     * each list alike.
     */
    void removeRgroup(int j)
	    {
                rgroups.remove(j);
                rlogic.remove(j);
		rranges.remove(j);
            }

    /**
     * Returns the whole stored code, including the bits above the 15-bit id.
     */
    public int getRlogic(int i)
	    {
		return ((Integer)rlogic.get(i)).intValue();
            }

    public void setRlogic(int i, int value)
	    {
                rlogic.set(i, new Integer(value));
            }

    public String getRlogicRange(int i)
            {
		return (String)rranges.get(i);
	    }

    public void setRlogicRange(int i, String value) throws IllegalArgumentException
	    {
		// The value is checked and normalized before storing, so an invalid range throws and the
		// old range stays in place.
		value = checkRlogicRange(i, value); // throws on error
		rranges.set(i, value);
	    }

    /**
     * Checks the syntax of the given range and eliminates empty
     * listitems (",,")
     * @throws IllegalArgumentException if syntax error is encountered
     */
    static String checkRlogicRange(int i, String value) throws IllegalArgumentException
	    {
		// Each comma-separated item may use only < > - and digits, must not begin or end with '-',
		// and if it begins with < or > the rest must parse as a non-negative int. StringTokenizer
		// already skips empty items between repeated commas, so ",1-3,,>5," returns "1-3,>5",
		// while ">" alone, "5-" and "<>2" throw. An empty or comma-only value returns "".
		boolean bFirst = true;
		StringBuffer fixedbuf = new StringBuffer();
		for (StringTokenizer sti = new StringTokenizer(value, ",");
		     sti.hasMoreTokens();)
		{
		    String token = sti.nextToken();
		    if (token.length() == 0) {
			continue;
		    }
		    // The separator goes before every item but the first, so no leading or trailing comma
		    // survives.
		    if (!bFirst) {
			fixedbuf.append(',');
		    }
		    for (int ii = 0; ii < token.length(); ii++) {
			char ic = token.charAt(ii);
			String strange = "<>-0123456789";
			if (strange.indexOf((int)ic) < 0) {
			    throw new IllegalArgumentException("Bad occurence range \"" + value + "\","
                                                               + " character \"" + String.valueOf(ic) + "\""
                                                               + " is not one of > < - 0 1 2 3 4 5 6 7 8 9 ,");
			}
		    }
		    if (token.startsWith("-") || token.endsWith("-")) {
			throw new IllegalArgumentException("Bad occurence range \"" + value + "\","
							   + " \"-\" can only appear between"
							   + " two positive integers");
		    }
		    if (token.startsWith(">") || token.startsWith("<")) {
			// x starts negative so that a failed parse, as for ">" or "<>2", ends in the same
			// error as a negative number such as ">-1".
			int x = -1;
			try {
			    x = Integer.parseInt(token.substring(1));
			} catch (NumberFormatException e) { }
			if (x < 0) {
			    throw new IllegalArgumentException("Bad occurence range \"" + value + "\","
							       + " positive integer expected"
							       + " after " + token.substring(0, 1));
			}
		    }
		    fixedbuf.append(token);
		    bFirst = false;
		}
		return fixedbuf.toString();
	    }

    void clear()
            {
                rgroups.clear();
                rlogic.clear();
                rranges.clear();
            }

    /**
     * convenience method
     */
    public int rgroupIdOf(MolAtom a)
	    {
		// Returns the id, not the index, of the group found by rgroupIndexOf, or -1 when no member
		// holds the atom.
		int i = rgroupIndexOf(a);
		if (i >= 0) {
		    return getRgroupId(i);
		}
		return -1;
	    }

    public int rgroupIndexOf(MolAtom a)
        {
                // Groups and members are scanned from the end, so if several groups hold the atom
                // the highest group index is returned.
                List rgs = rgroups;
                for (int i = rgs.size()-1; i >= 0; i--) {
                    List rgleaves = (List)rgs.get(i);
                    for (int mi = rgleaves.size()-1; mi >= 0; mi--) {
                        MoleculeGraph mg = (MoleculeGraph)rgleaves.get(mi);
                        if (mg.contains(a)) {
                           return i;
                        }
                    }
                }
                return -1;
        }

    public long getRgroupMemberID(MolAtom a)
	    {
		// Scans from the end like rgroupIndexOf, skipping null members, so the last matching group
		// and member win; -1 means no member holds the atom.
		List rgs = rgroups;
		if (rgs != null) {
                    for (int i = rgs.size()-1; i >= 0; i--) {
                        List rgleaves = (List)rgs.get(i);
                        for (int mi = rgleaves.size()-1; mi >= 0; mi--) {
			    MoleculeGraph mg = (MoleculeGraph)rgleaves.get(mi);
			    if (mg != null && mg.contains(a)) {
			        // Packs the group index into the high 32 bits and the member index into the
			        // low 32 bits; group 2, member 5 gives 0x0000000200000005.
			        return ((long)i << 32) | mi;
                            }
			}
                    }
		}
		return -1;
	    }

   /**
    * @return the Rgroup index corresponding to the 'id' 
    * returned by getRgroupMemberID()
    */
    static int getRgroupIndex(long rgmID)
            {
                // Undoes the packing of getRgroupMemberID: the shift brings the group index down
                // and the int cast keeps those 32 bits, so 0x0000000200000005 gives 2; the -1
                // sentinel maps straight to -1.
                return rgmID==-1 ? -1 : (int)((rgmID>>32) & ((long)0xFFFFFFFF));
            }

    /**
     * @return the Rgroup.GraphFrag index corresponding to the 'id' 
     * returned by getRgroupMemberID()
     */
    static int getRgroupMemberIndex(long rgmID)
            {
                // The int cast keeps the low 32 bits, the member index, so 0x0000000200000005
                // gives 5.
                return rgmID==-1 ? -1 : (int)(rgmID & ((long)0xFFFFFFFF));
            }

    void setDim(int param)
            {
                    // Applies the same dimension value to every member of every group.
                    for (int r = 0; r < getRgroupCount(); r++) {
                        for (int mi = 0; mi < getRgroupMemberCount(r); mi++) {
                            MoleculeGraph mmg = getRgroupMember(r, mi);
                            mmg.setDim(param);
                        }
                    }
            }

    public boolean isAbsStereo()
            {
                // True only if every member reports absolute stereo; an empty container, or one
                // whose groups have no members, also returns true.
                for (int r = 0; r < getRgroupCount(); r++) {
                    for (int mi = 0; mi < getRgroupMemberCount(r); mi++) {
                        MoleculeGraph mmg = getRgroupMember(r, mi);
                        if (!mmg.isAbsStereo()) {
                            return false;
                        }
                    }
                }
                return true;
            }

    public void setAbsStereo(boolean astereo)
            {
                // Sets the same flag on every member, the counterpart of isAbsStereo.
                for (int rgi = 0, rgc = getRgroupCount(); rgi < rgc; rgi++) {
                    for (int mi = 0, mgc = getRgroupMemberCount(rgi); mi < mgc; mi++) {
                        MoleculeGraph mmg = getRgroupMember(rgi, mi);
                        mmg.setAbsStereo(astereo);
                    }
                }
            }

    public boolean contains(MolAtom ma)
            {
                // Stops at the first member that holds the atom; the bond overload below searches
                // the same way.
                for (int r = 0; r < getRgroupCount(); r++) {
                    for (int mi = 0; mi < getRgroupMemberCount(r); mi++) {
                        MoleculeGraph mmg = getRgroupMember(r, mi);
                        if (mmg.contains(ma)) {
                            return true;
                        }
                    }
                }
                return false;
            }

    public boolean contains(MolBond mb)
            {
                for (int r = 0; r < getRgroupCount(); r++) {
                    for (int mi = 0; mi < getRgroupMemberCount(r); mi++) {
                        MoleculeGraph mmg = getRgroupMember(r, mi);
                        if (mmg.contains(mb)) {
                            return true;
                        }
                    }
                }
                return false;
            }

    public boolean hasAtomSet()
	    {
                // True as soon as any member reports an atom set; hasBondSet does the same for
                // bond sets.
                for (int r = 0; r < getRgroupCount(); r++) {
                    for (int mi = 0; mi < getRgroupMemberCount(r); mi++) {
                        MoleculeGraph mmg = getRgroupMember(r, mi);
			if (mmg.hasAtomSet()) {
                            return true;
                        }
                    }
                }
                return false;
            }

    public boolean hasBondSet()
	    {
                for (int r = 0; r < getRgroupCount(); r++) {
                    for (int mi = 0; mi < getRgroupMemberCount(r); mi++) {
                        MoleculeGraph mmg = getRgroupMember(r, mi);
			if (mmg.hasBondSet()) {
                            return true;
                        }
                    }
                }
                return false;
            }

    void removeBond(MolBond b, int flags)
            {
                // Members stay in their groups even if this bond was their last; unlike
                // removeAtom, nothing is pruned here.
                for (int r = rgroups.size()-1; r >= 0; r--) {
                    List s = rgroups.get(r);
                    for (int m = 0; m < s.size(); m++) {
                        MoleculeGraph mg = (MoleculeGraph)s.get(m);
                        mg.removeBond(b, flags);
                    }
                }
            }

    void removeAllBonds()
            {
                // Each member's connection table is reset after its bonds go, since neighbour
                // lists built from those bonds would no longer match.
                for (int r = 0; r < rgroups.size(); r++) {
                    List s = (List)rgroups.get(r);
                    for (int m = 0; m < s.size(); m++) {
                        MoleculeGraph mg = (MoleculeGraph)s.get(m);
                        mg.removeAllBonds();
                        mg.resetCtab();
                    }
                }
            }

    void removeAll()
            {
                // Empties every member graph and its group's member list, then clear() drops all
                // groups, codes and ranges, leaving the container as a new one.
                for (int r = 0; r < rgroups.size(); r++) {
                    List s = (List)rgroups.get(r);
                    for (int m = 0; m < s.size(); m++) {
                        MoleculeGraph mg = (MoleculeGraph)s.get(m);
                        mg.removeAll();
                        mg.resetCtab();
                    }
                    s.clear();
                }
                clear();
            }

    void replaceBond(MolBond oldb, MolBond newb)
            {
                // Every member receives the call, whether or not it holds oldb.
                for (int r = rgroups.size()-1; r >= 0; r--) {
                    List s = (List)rgroups.get(r);
                    for (int m = 0; m < s.size(); m++) {
                        MoleculeGraph mg = (MoleculeGraph)s.get(m);
                        mg.replaceBond(oldb, newb);
                    }
                }
            }

    void regenBonds()
            {
                for (int r = 0; r < rgroups.size(); r++) {
                    List s = (List)rgroups.get(r);
                    for (int m = 0; m < s.size(); m++) {
                        MoleculeGraph mg = (MoleculeGraph)s.get(m);
                        mg.regenBonds();
                    }
                }
            }

    void sortBondsAccordingTo(MolBond[] backup)
            {
                for (int r = 0; r < rgroups.size(); r++) {
                    List s = (List)rgroups.get(r);
                    for (int m = 0; m < s.size(); m++) {
                        MoleculeGraph mg = (MoleculeGraph)s.get(m);
                        mg.sortBondsAccordingTo(backup);
                    }
                }
            }

    public void setLocation(DPoint3 p)
	    {
		// Only members that are Molecule instances are moved; any other MoleculeGraph member keeps
		// its location.
		for (int r = 0; r < rgroups.size(); r++) {
                    List s = (List)rgroups.get(r);
                    for (int m = 0; m < s.size(); m++) {
                        Object obj = s.get(m);
			if (obj instanceof Molecule) {
			    MoleculeGraph mg = (MoleculeGraph)obj;
			    mg.setLocation(p);
			}
                    }
                }
	    }

    MoleculeGraph whichRgroupContains(MolAtom ma)
            {
                // Returns the first member, in group then member order, that holds the atom, or
                // null; rgroupIndexOf scans from the end instead, so the two can disagree when
                // several members hold the atom.
                for (int r = 0; r < getRgroupCount(); r++) {
                    for (int mi = 0; mi < getRgroupMemberCount(r); mi++) {
                        MoleculeGraph mmg = getRgroupMember(r, mi);
                        if (mmg.contains(ma)) {
                            return mmg;
                        }
                    }
                }
                return null;
            }

    MoleculeGraph whichRgroupContains(MolBond mb)
            {
                for (int r = 0; r < getRgroupCount(); r++) {
                    for (int mi = 0; mi < getRgroupMemberCount(r); mi++) {
                        MoleculeGraph mmg = getRgroupMember(r, mi);
                        if (mmg.contains(mb)) {
                            return mmg;
                        }
                    }
                }
                return null;
            }

    int getRgroupId(MoleculeGraph mg)
            {
                // Matches by identity (==), not equals, and returns the id of the first group
                // whose list holds this very object, or -1.
                for (int r = 0, rn = getRgroupCount(), gi = 0, gn; r < rn; r++) {
                    List subgraphs = (List)rgroups.get(r);
                    for (gn = subgraphs.size(), gi = 0; gi < gn; gi++) {
                        Object g = subgraphs.get(gi);
                        if (g == mg) {
                            return getRgroupId(r);
                        }
                    }
                }
                return -1;
            }

    /**
     * Does an inefficient linear search in the container
     */
    MoleculeGraph findRgroupMemberFor(MoleculeGraph mol, int rgid)
            {
                // Returns the first member of group rgid that shares at least one atom with mol,
                // or null if the id is unknown or nothing overlaps; the cost grows with members
                // times mol's atoms times each contains check.
                int rg = findRgroupIndex(rgid);
                if (rg >= 0) {
                    for (int mi = 0; mi < getRgroupMemberCount(rg); mi++) {
                        MoleculeGraph mm = getRgroupMember(rg, mi);
                        // Overlap test:
                        for (int ai = 0; ai < mol.getAtomCount(); ai++) {
                            if (mm.contains(mol.getAtom(ai))) {
                                // Found:
                                return mm;
                            }
                        }
                    }
                }
                return null;
            }

    // RGROUP METHOD
    boolean hasRgroupContainedBy(Set<?> cpset)
            {
                // A member counts only if it has at least one atom and all its atoms are in cpset;
                // rsub starts false for a member with no atoms, so it never matches. Example:
                // member atoms {a, b} with cpset {a, b, c} returns true, with cpset {a} it does
                // not.
                for (int r = 0; r < getRgroupCount(); r++) {
                    List s = (List)rgroups.get(r);
                    for (int m = s.size()-1; m >= 0; m--) {
                        MoleculeGraph mg = (MoleculeGraph)s.get(m);
                        boolean rsub = mg.getAtomCount() > 0;
                        for (int a = 0; a < mg.getAtomCount() && rsub; a++) {
                            if (!cpset.contains(mg.getAtom(a))) {
                                rsub = false;
                            }
                        }
                        if (rsub) {
                            return true;
                        }
                    }
                }
                return false;
            }

    // RGROUP METHOD
    Iterator<MoleculeGraph> removeRgroupsConsistingOf(Set<?> cpset)
            {
                // Uses the same test as hasRgroupContainedBy but removes every matching member
                // through the list iterator, which allows removal during iteration. Groups emptied
                // this way stay in place with their code and range; the returned iterator walks
                // the removed members in group then member order.
                List<MoleculeGraph> removed = new ArrayList<MoleculeGraph>();
                // Process r-groups:
                for (int i = 0; i < getRgroupCount(); i++)
                {
                    Iterator<MoleculeGraph> si = rgroups.get(i).iterator();
                    for (; si.hasNext();) {
                        MoleculeGraph mg = si.next();
                        boolean rsub = mg.getAtomCount() > 0;
                        for (int a = 0; a < mg.getAtomCount() && rsub; a++) {
                            if (!cpset.contains(mg.getAtom(a))) {
                                rsub = false;
                            }
                        }
                        if (rsub) {
                            removed.add(mg);
                            si.remove();
                        }
                    }
                }
                return removed.iterator();
            }

    void removeAtom(MolAtom ma, int flags, RgMoleculeGraphIface mol)
            {
    	        // Both loops run backwards so that removing member m or group r does not shift
    	        // entries not yet visited.
    	        for (int r = rgroups.size()-1; r >= 0; r--) {
                    List s = (List)rgroups.get(r);
                    for (int m = s.size()-1; m >= 0; m--) {
                        MoleculeGraph mg = (MoleculeGraph)s.get(m);
                        mg.removeAtom(ma, flags);
                        // Removes by index only if slot m still holds mg, so a list changed during
                        // the calls does not lose another member; cleanupRemovedRgroupMember then
                        // gets the detached member and the same flags.
                        if (mg.getAtomCount() == 0 &&
			    m < s.size() && mg == (MoleculeGraph)s.get(m)) {
                            s.remove(m);
                            mol.cleanupRemovedRgroupMember(mg, flags);
                        }
                    }
		    // The same check guards the group itself; removeRgroup keeps the three lists aligned
		    // when an emptied group is dropped.
		    if (s.size() == 0 && 
			r < rgroups.size() && s == (List)rgroups.get(r)) {
			removeRgroup(r);
		    }
                }
            }

    void transform(CTransform3D tr, boolean accumulate)
            {
                // Passes tr and accumulate unchanged to every member.
                for (int r = 0; r < rgroups.size(); r++) {
                    List s = (List)rgroups.get(r);
                    for (int m = 0; m < s.size(); m++) {
                        MoleculeGraph mg = (MoleculeGraph)s.get(m);
                        mg.transform(tr, accumulate);
                    }
                }
                // no need to do anything with bond props.
            }

    void implicitizeHydrogens(int param, MolAtom[] hatoms)
            {
                // Group and member counts are fixed before each loop starts, so these calls must
                // not add or remove groups or members.
                for (int r = 0, rn = getRgroupCount(); r < rn; r++) {
                    for (int mi = 0, mn = getRgroupMemberCount(r); mi < mn; mi++) {
                        getRgroupMember(r, mi).implicitizeHydrogens(param, hatoms, false);
                    }
                }
            }
}
