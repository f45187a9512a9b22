package beldetia.drugdesign.fragment;

import beldetia.fragmenter.FragmenterConfig;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A molecule that carries information about how it was fragmented, including
 * its loose ends ({@link MolAtom atom}-{@link FragmentConnectionTypes.FCTRecord type}
 * pairs, called <strong>attachments</strong>) and <strong>connections</strong>
 * (bonds with a {@link FragmentConnectionTypes.FCTRecord type} at each end).
 * With these information at hand, a <tt>FragmentedMolecule</tt> can be
 * split or connected automatically.
 */

public class FragmentedMolecule extends Molecule {

	static class Attachment {
		private MolAtom atom = null;
		private FragmentConnectionTypes.FCTRecord type = null;
		Attachment(MolAtom atom,FragmentConnectionTypes.FCTRecord type) {
			this.atom = atom;
			this.type = type;
		}
	}

	static class Connection {
		private MolBond bond = null;
		private FragmentConnectionTypes.FCTRecord type1 = null,type2 = null;
		Connection(MolBond bond,
				 FragmentConnectionTypes.FCTRecord type1,
				 FragmentConnectionTypes.FCTRecord type2) {
			this.bond = bond;
			this.type1 = type1;
			this.type2 = type2;
		}
	}


	private ArrayList attachments = new ArrayList();
	private ArrayList connections = new ArrayList();


	//****************** constructors & factories ********************

	/**
	 * Empty constructor.
	 */
	public FragmentedMolecule() {}

	/**
	 * Creates fragmented molecule containing a single Sgroup object that is
	 * further referred as 'fragment'.
	 *
	 * @param fragment an arbitrary chemical structure possibly containing
	 *  atoms whose alias strings mark attachment points in a <tt>_{name:map,...}</tt>
	 *  tag (pairs of connection point and corresponding type).
	 * @param name fragment names unique within a decomposition.
	 */
	public FragmentedMolecule( Molecule fragment,
							   String name,
							   FragmenterConfig fc,
							   FragmentConnectionTypes fct ) throws FragmentationException {
		// fuse through fuse0 adds no attachments here, because the source is a plain Molecule.
		// Attachments come only from the alias tags read at the end of this constructor.
		fuse(fragment);

		String key;
		// Properties are copied by key, and their values are shared, not deep-copied.
		for (int j=0;j<fragment.properties().getKeys().length;j++) {
			key = fragment.properties().getKeys()[j];
			setPropertyObject(key, fragment.getPropertyObject(key));
		}

		SuperatomSgroup sgroup = new SuperatomSgroup( this,true);
		sgroup.setSubscript(name);
		SelectionMolecule smol = new SelectionMolecule();
		smol.fuse(this);
		sgroup.setSgroupGraph(smol);
		// Every atom, including those fused just above, becomes a member of the single superatom
		// Sgroup named by name.
		for(int i = getAtomCount() - 1; i >= 0; i--) {
			setSgroupParent(getAtom(i),sgroup,true);
		}
		addAttachmentsFromTag(fct,fc);
	}

	private void addAttachmentsFromTag(FragmentConnectionTypes fct,FragmenterConfig fc) throws FragmentationException{
		String reactionName = null;
		int reactionMap = 0;
		FragmentConnectionTypes.FCTRecord type;
		String connectionString;
		for (int atomIndex=0;atomIndex <getAtomCount() ;atomIndex++ ) {
			connectionString = getConnectionString(atomIndex);
			if (connectionString != null) { //has _{}
				// Commas are returned as tokens and skipped. Each remaining token must have the
				// form name:map, for example "a:1".
				StringTokenizer tokenizer = new StringTokenizer(connectionString,",",true);
				while (tokenizer.hasMoreElements()) {
					String token = tokenizer.nextToken();
					if (token.equals(",")) continue;
					// A token with no colon gives -1 here, and substring then throws. A map that
					// is not an integer throws NumberFormatException.
					int colonPos = token.indexOf(':');
					reactionName = token.substring(0,colonPos);
					reactionMap = Integer.parseInt(token.substring(colonPos+1));

					type = fct.searchType(reactionName,reactionMap);
					if (type == null) {
						// This stops at the first unknown type. Attachments already added for
						// earlier tokens and atoms stay in the list.
						throw new FragmentationException("Not found fragment type: " + reactionName + ":" + reactionMap);
					}
					addAttachment(getAtom(atomIndex),type);
				}
			}
		}

	}

	private String getConnectionString(int atomNo) {
		String aliasstr = getAtom(atomNo).getAliasstr();
		if (aliasstr == null) {
			return null;
		}

		// Only the first "_{" and the first "}" are used. For "X_{a:1,b:2}" this returns
		// "a:1,b:2". An empty pair "_{}" returns "", which adds no attachments.
		int bInd = aliasstr.indexOf("_{");
		int lInd = aliasstr.indexOf("}");
		if (bInd == -1 || lInd == -1 || ((bInd+2) > lInd) ) {
			return null;
		}
		return aliasstr.substring(bInd + 2 , lInd);
	}

	/**
	 * Creates a fragmented molecule representing the connection of two
	 * given ones, where two existing attachment end points (and
	 * corresponding attachment atoms) are joined by a new bond. Note that
	 * the attachment end points chosen for the connection MUST be
	 * compatible with each other.
	 *
	 * @param mol1 first fragmented parent
	 * @param ai1 index of attachment end point in <tt>mol1</tt>
	 * @param mol2 second fragmented parent
	 * @param ai2 index of another attachment end point in <tt>mol2</tt>
	 * @return a new molecule containing copies of both parents joined by a
	 *  connection bond; the two attachments used for the connection are removed.
	 */
	public static FragmentedMolecule connect( FragmentedMolecule mol1,int ai1,
											  FragmentedMolecule mol2,int ai2 ) throws FragmentationException {
		try {
			// The parents are cloned so the caller's molecules keep their attachments. The atoms
			// and types are then read from the clones, which are the ones fused into the result.
			mol1 = (FragmentedMolecule)mol1.clone();
			mol2 = (FragmentedMolecule)mol2.clone();
			MolAtom atom1 = mol1.getAttachmentAtom(ai1),
					atom2 = mol2.getAttachmentAtom(ai2);
			FragmentConnectionTypes.FCTRecord type1 = mol1.getAttachmentType(ai1),
					type2 = mol2.getAttachmentType(ai2);
			FragmentedMolecule mol = new FragmentedMolecule();
			mol.fuse(mol1);
			mol.fuse(mol2);
			// create bond
			mol.addConnection(atom1,type1,atom2,type2);
			return mol;
		} catch(Throwable e) {
			// rethrow is declared to return a value, so "throw" here satisfies the compiler. In
			// practice rethrow itself throws the original Throwable unchanged, including checked
			// exceptions.
			throw rethrow(e);
		}
	}

	/**
	 * Splits a fragmented molecule around an existing connection bond,
	 * in a way that the end points of the bond become attachment end
	 * points in the two parents.
	 *
	 * @param mol disconnection is performed in a copy of <tt>mol</tt>.
	 * @param ci index of the connection bond around which splitting is done.
	 * @return the two parent molecules.
	 */
	public static FragmentedMolecule[] cleave( FragmentedMolecule mol,int ci ) throws FragmentationException {
		try {
			mol = (FragmentedMolecule)mol.clone();
			MolBond bond = mol.getConnectionBond(ci);
			// remove connection bond
			mol.removeBond(bond);
			// These lists are read after findFrags. Every attachment and connection must then be
			// handed to the half that holds its atom or bond.
			ArrayList attachments = mol.attachments;
			ArrayList connections = mol.connections;
			MoleculeGraph[] halves = mol.findFrags(FragmentedMolecule.class);
			// Removing one connection bond has to leave exactly two pieces. If the bond lies on a
			// ring, one piece remains and this throws.
			if (halves.length != 2) {
				throw new FragmentationException("Panic: number of halves: "+ halves.length);
			}
			FragmentedMolecule mol1 = (FragmentedMolecule)halves[0],
					mol2 = (FragmentedMolecule)halves[1];
			// distribute attachment points
			int size = attachments.size();
			for (int i = 0; i < size; i++) {
				Attachment attachment = (Attachment)attachments.get(i);
				if (mol1.indexOf(attachment.atom) != -1) {
					mol1.attachments.add(attachment);
				} else if (mol2.indexOf(attachment.atom) != -1) {
					mol2.attachments.add(attachment);
				} else {
					throw new FragmentationException("Panic: non-existent attachment atom: "+ attachment.atom);
				}
			}
			// distribute existing connections
			size = connections.size();
			for (int i = 0; i < size; i++) {
				Connection connection = (Connection)connections.get(i);
				if (mol1.indexOf(connection.bond) != -1) {
					mol1.connections.add(connection);
				} else if (mol2.indexOf(connection.bond) != -1) {
					mol2.connections.add(connection);
				} else {
					throw new FragmentationException("Panic: non-existent connection bond: "+ connection.bond);
				}
			}
			return new FragmentedMolecule[] { mol1,mol2 };
		} catch(Throwable e) {
			throw rethrow(e);
		}
	}


	//****************** attachment point & connection queries ********************

	/**
	 * @return the number of attachments points in this molecule.
	 */
	public int getAttachmentCount() {

		return attachments.size();
	}

	/**
	 * @param i attachment index.
	 * @return <tt>MolAtom</tt> for the <tt>i</tt><sup>th</sup> attachment point.
	 */
	public MolAtom getAttachmentAtom(int i) {
		return ((Attachment)attachments.get(i)).atom;
	}

	/**
	 * @param i attachment index.
	 * @return <tt>FCTRecord</tt> for the <tt>i</tt><sup>th</sup> attachment point.
	 */
	public FragmentConnectionTypes.FCTRecord getAttachmentType(int i) {
		return ((Attachment)attachments.get(i)).type;
	}

	/**
	 * @return the number of connection bonds linking fragmented molecules together.
	 * @see #addConnection
	 */
	public int getConnectionCount() {
		return connections.size();
	}

	/**
	 * @param i connection index.
	 * @return <tt>MolBond</tt> for the <tt>i</tt><sup>th</sup> connection bond.
	 */
	public MolBond getConnectionBond(int i) {
		return ((Connection)connections.get(i)).bond;
	}

	/**
	 * @param i connection index.
	 * @return first <tt>FCTRecord</tt> for the <tt>i</tt><sup>th</sup> connection bond.
	 */
	public FragmentConnectionTypes.FCTRecord getConnectionType1(int i) {
		return ((Connection)connections.get(i)).type1;
	}

	/**
	 * @param i connection index.
	 * @return second <tt>FCTRecord</tt> for the <tt>i</tt><sup>th</sup> connection bond.
	 */
	public FragmentConnectionTypes.FCTRecord getConnectionType2(int i) {
		return ((Connection)connections.get(i)).type2;
	}


	//****************** attachment point & connection editing ********************

	/**
	 * Adds an attachment (open end) to the fragmented molecule.
	 *
	 * @param atom attachment point, already in the molecule.
	 * @param type <tt>FragmentConnectionTypes.FCTRecord</tt> for the atom.
	 * @see #removeAtom
	 */
	public void addAttachment( MolAtom atom,FragmentConnectionTypes.FCTRecord type ) {

		attachments.add(new Attachment(atom,type));
	}

	/**
	 * Adds a connection bond between two attachment points in the molecule.
	 *
	 * @param atom1 first open end.
	 * @param type1 first open end type.
	 * @param atom2 second open end.
	 * @param type2 second open end type.
	 * @throws FragmentationException if types are not compatible.
	 * @see #removeBond
	 */
	public MolBond addConnection( MolAtom   atom1,FragmentConnectionTypes.FCTRecord type1,
								  MolAtom   atom2,FragmentConnectionTypes.FCTRecord type2 ) throws FragmentationException {
		int order = -1;
		List types = type1.getCompatibleConnectionTypes();

		// Scans from the end, so if type2 occurs more than once in the compatible list, the last
		// occurrence decides the bond order. -1 is kept only when type2 is not in the list, which
		// rejects the connection.
		for (int i=types.size()-1;i >= 0 ;i-- ) {
			if (types.get(i) == type2) {
				// Relies on the compatible-types list and the compatible-bond-orders vector being
				// parallel, so that index i in one matches index i in the other.
				order = type1.getCompatibleBondOrders().elementAt(i);
				break;
			}
		}

		if(order == -1)
			throw new FragmentationException("Incompatible types:"+type1+" and "+type2);

		// remove existing candidates for connections
			for(int i = 0; i < attachments.size(); i++) {
				Attachment attachment = (Attachment)attachments.get(i);
				if(attachment.atom == atom1 && attachment.type == type1) {
					attachments.remove(i);
					break;
				}
			}
			// Matching is by identity of both atom and type, and only the first match is removed,
			// so an atom listed twice with the same type keeps its second entry. The same goes for
			// atom2 in the next loop.
			for(int i = 0; i < attachments.size(); i++) {
				Attachment attachment = (Attachment)attachments.get(i);
				if(attachment.atom == atom2 && attachment.type == type2) {
					attachments.remove(i);
					break;
				}
			}
		// The bond is built only after both attachments are removed. Their atoms must already
		// belong to this molecule; connect fuses both parents before calling here.
		MolBond bond = new MolBond(atom1,atom2);
		bond.setType(order);
		// add
		addConnection(bond,type1,type2);
		add(bond);
		return bond;
	}

	private void addConnection( MolBond bond,
								FragmentConnectionTypes.FCTRecord type1,
								FragmentConnectionTypes.FCTRecord type2 ) {
		connections.add(new Connection(bond,type1,type2));
	}


	//****************** Molecule methods ********************

	public void clonecopy( MoleculeGraph g ) {
		super.clonecopy(g);
		if (g instanceof FragmentedMolecule) {
			FragmentedMolecule m = (FragmentedMolecule)g;
			m.attachments.clear();
			m.connections.clear();
			int size = attachments.size();
			for (int i = 0; i < size; i++) {
				Attachment attachment = (Attachment)attachments.get(i);
				int index = indexOf(attachment.atom);
				m.addAttachment(m.getAtom(index),attachment.type);
			}
			size = connections.size();
			for (int i = 0; i < size; i++) {
				Connection connection = (Connection)connections.get(i);
				int index = indexOf(connection.bond);
				m.addConnection(m.getBond(index),connection.type1,connection.type2);
			}
		}
	}

	public void clonelesscopy( MoleculeGraph g ) {
		super.clonelesscopy(g);
		if (g instanceof FragmentedMolecule) {
			FragmentedMolecule m = (FragmentedMolecule)g;
			// These are shallow list copies. The Attachment and Connection objects, and the atoms
			// they point to, are shared with this molecule.
			m.attachments = (ArrayList)attachments.clone();
			m.connections = (ArrayList)connections.clone();
		}
	}

	public Molecule cloneMolecule() {
		FragmentedMolecule m = new FragmentedMolecule();
		clonecopy(m);
		return m;
	}

	/**
	 * The attachment and connection records are moved before the atoms are fused. The records keep
	 * pointing at the original atom and bond objects.
	 */
	protected void fuse0( MoleculeGraph graph,boolean check ) {
		if (graph instanceof FragmentedMolecule) {
			FragmentedMolecule m = (FragmentedMolecule)graph;
			attachments.addAll(m.attachments);
			connections.addAll(m.connections);
		}
		super.fuse0(graph,check);
	}

	/**
	 * The attachment is pointed at the surviving atom first, so it is not lost when atom a
	 * disappears in the merge.
	 */
	public void mergeAtoms( MolAtom that,MolAtom a ) {
		replaceAttachments(a,that);
		super.mergeAtoms(that,a);
	}

	/**
	 * Attachments on the atom being replaced at index i move to the new node before the slot is
	 * overwritten.
	 */
	protected void setAtom0( int i,MolAtom node ) {
		replaceAttachments(getAtom(i),node);
		super.setAtom0(i,node);
	}

	/**
	 * The loop checks every entry instead of stopping at the first, because one atom can carry
	 * several attachments. The return value reports whether any entry was changed.
	 */
	private boolean replaceAttachments( MolAtom from,MolAtom to ) {
		boolean replaced = false;
		for (int i=attachments.size()-1;i >= 0 ; i-- ) {
			Attachment attachment = (Attachment)attachments.get(i);
			if (attachment.atom == from) {
				attachment.atom = to;
				replaced = true;
			}
		}
		return replaced;
	}

	private boolean removeAttachments( MolAtom atom ) {
		int size = attachments.size();
		for (int i = size - 1;i >=0 ;i-- ) {
			Attachment attachment = (Attachment)attachments.get(i);
			if (attachment.atom == atom) {
				attachments.remove(i);
			}
		}
		// This returns true when nothing was removed, which is the opposite of replaceAttachments.
		return attachments.size() == size;

	}

	/**
	 * Deleting a connection bond leaves both of its ends as attachments, so the molecule can be
	 * connected again.
	 */
	private boolean removeConnection( MolBond bond ) {
		for (int i=connections.size()-1;i >= 0;i--  ) {
			Connection connection = (Connection)connections.get(i);
			// turn connection into attachments
			if (connection.bond == bond) {
				addAttachment(bond.getAtom1(),connection.type1);
				addAttachment(bond.getAtom2(),connection.type2);
				connections.remove(i);
				return true;
			}
		}
		return false;

	}

	public void removeAtom( MolAtom node,int cleanupFlags ) {
		super.removeAtom(node,cleanupFlags);
		removeAttachments(node);
	}

	public void removeAtom( int i,int cleanupFlags ) {
		// The atom is fetched before removal because index i no longer points to it afterwards.
		MolAtom atom = getAtom(i);
		super.removeAtom(i,cleanupFlags);
		removeAttachments(atom);
	}

	protected void removeBond( MolBond edge,int cleanupFlags ) {
		removeConnection(edge);
		super.removeBond(edge,cleanupFlags);
	}

	protected void removeBond( int i,int cleanupFlags ) {
		// The connection is converted while index i still refers to the bond.
		removeConnection(getBond(i));
		super.removeBond(i,cleanupFlags);
	}

	/**
	 * Every connection becomes two attachments before the bonds go.
	 */
	public void removeAllBonds() {

		for (int i = connections.size() - 1;i >= 0;i-- ) {
			Connection connection = (Connection)connections.get(i);
			// turn connection into attachments
			addAttachment(connection.bond.getAtom1(),connection.type1);
			addAttachment(connection.bond.getAtom2(),connection.type2);
		}
		connections.clear();
		super.removeAllBonds();
	}

	public void removeAll() {

		attachments.clear();
		connections.clear();
		super.removeAll();
	}

	/**
	 * Only attachments are cleared here, while connections stay.
	 */
	public void clear() {
		attachments.clear();
		super.clear();
	}

	/**
	 * Only connections are cleared here, while attachments stay.
	 */
	public void clearForImport( String format ) {
		connections.clear();
		super.clearForImport(format);
	}

	public MoleculeGraph newInstance() {
		FragmentedMolecule m = new FragmentedMolecule();
		this.makeItSimilar(m);
		return m;
	}


	//****************** other queries ********************

	/**
	 * Returns the number of fragments if this <tt>FragmentedMolecule</tt>
	 * is fragmented into fragments.
	 *
	 * @return
	 * <tt>0</tt> - if there is no atom in the molecule;<br />
	 * <tt>1 + N</tt> - if there are N connections between fragments.
	 */
	public int getFragmentCount() {
		if (getAtomCount() > 0) {
			// Each connection joins two fragments, so a tree of N connections holds N + 1
			// fragments.
			return getConnectionCount() + 1;
		}
		return 0;
	}


	/**
	 * Returns the index of the first attachment of this molecule that has
	 * connection type <CODE>FCTRecord</CODE>.
	 *
	 * @param type termination record type
	 * @return index of the first attachment found, -1 if could not find any
	 */
	public int getFirstAttachmentIndex(FragmentConnectionTypes.FCTRecord type) {
		int i = 0;
		Attachment a = null;

		for (Iterator iterator = attachments.iterator(); iterator.hasNext();) {
			a = (Attachment) iterator.next();
			if (a.type == type) {
				return i;
			}
			i++;
		}

		return -1;
	}

	/**
	 * Returns the index of a randomly chosen attachment whose type is
	 * compatible with the given type.
	 *
	 * @param type connection type to be matched
	 * @return attachment index, -1 if there is no compatible attachment
	 */
	public int getRandomCompAttachmentIdx(FragmentConnectionTypes.FCTRecord type) {
		Attachment a = null;
		int count = 0;
		Vector compTypes = type.getCompatibleConnectionTypes();

		for (Iterator iterator = attachments.iterator(); iterator.hasNext();) {
			a = (Attachment) iterator.next();
			if (compTypes.contains(a.type))
				count++;
		}

		if (count == 0)
			return -1;

		// Both loops count attachments of a compatible type in the same order. The index-th one,
		// starting from 0, is picked, with each compatible attachment equally likely.
		int index = (int) (Math.random()*count);
		int i = 0;

		for (Iterator iterator = attachments.iterator(); iterator.hasNext();) {
			a = (Attachment) iterator.next();
			if (compTypes.contains(a.type)) {
				if (index == 0)
					return i;
				index--;
			}
			i++;
		}

		return -1;
	}

	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast is erased at runtime, which lets any Throwable escape without being
		// wrapped or declared.
		throw (T) thrown;
	}

}
