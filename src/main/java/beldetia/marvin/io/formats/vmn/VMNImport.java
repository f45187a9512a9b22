/*
 * Turns one parsed VMN record into a Molecule, normally an RgMolecule, through readMol after
 * initMolImport has supplied the record and file name. Atoms of each record group are created into
 * per-group arrays indexed by group ID, bonds are added per group, and groups with a nonzero ID
 * become R-group members whose attachment points are resolved from the record's group connection
 * table. Attachments are queued and then resolved in repeated passes, because a child can only be
 * wired once its parent's connection exists. Position variations, repeating units and moieties are
 * then built as Sgroups, and the temporary query properties used as scratch state are cleared
 * before the final valence check.
 */
package beldetia.marvin.io.formats.vmn;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.peptide.PeptideReader;
import beldetia.marvin.util.AbbrevGroupCollection;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MolImportUtil;
import beldetia.marvin.util.VMNAttributeUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.ConfigUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * VMN Importer Implementation.
 * <p>
 * Imports records to Molecule or RgMolecule.
 * </p>
 */
public class VMNImport extends MolImportModule {

	private static final String NL = "\n";
	private static final String TAB = "\t";

	/**
	 * Query property keys used as scratch state on atoms during import; FRAGID, ONC and GROUPID
	 * are removed by clearQProps, and the two ATTACH keys get the attachment order appended to
	 * them.
	 */
	private static final String ATTACH_ATOM = "ATTACH_ATOM";
	private static final String ATTACH_BONDTYPE = "ATTACH_BONDTYPE";
	private static final String FRAGID = "FRAGID";
	private static final String ONC = "ONC";
	private static final String GROUPID = "GROUPID";

	/**
	 * Keys with this prefix are turned into key=value labels by fillAtomLabel with the prefix cut
	 * off; REPUNIT_PREFIX plus an NU value names both the record data entry and the atom property
	 * that hold a repeating unit subscript.
	 */
	private static final String ATTRIBUTE_PREFIX = "VMN_";
	private static final String REPUNIT_PREFIX = "M";

	/**
	 * Prefix lengths used by fillAtomLabel to cut the prefixes off property keys.
	 */
	private static final int ATTACH_ATOM_STRLEN
			= ATTACH_ATOM.length();
	private static final int ATTACH_BONDTYPE_STRLEN
			= ATTACH_BONDTYPE.length();
	private static final int ATTRIBUTE_PREFIX_STRLEN
			= ATTRIBUTE_PREFIX.length();

	/**
	 * Shared marker ligand, compared by identity, for attachments whose parent atom cannot be
	 * found; setRGroupAttachments adds an attachment point for it without looking for a parent
	 * bond.
	 */
	private static final MolAtom UNKNOWN_PARENT_ATOM =
			new MolAtom(131);

	/**
	 * Property key linking an attachment point made on an atom of number 134 to the ligand it
	 * stands for, so getConnection can later find a parent bond through it.
	 */
	private static final String RLIGAND = "RLIGAND";

	// scaling
	private static final double SCALE = 1.2;
	/**
	 * Factors applied by normX and normY to record coordinates.
	 */
	private static final double X_SCALE = 0.08222399999999999;
	private static final double Y_SCALE = 0.06615599999999999;

	private static final Logger logger =
			Logger.getLogger(VMNImport.class.getName());

	/**
	 * Sets logging level for VMN import.
	 * @param level logging level
	 */
	public static void setLoggingLevel(Level level) {
		logger.setLevel(level);
	}

	/**
	 * Abbreviated group collection.
	 */
	private static volatile AbbrevGroupCollection abbrevGroups = null;

	/**
	 * The file name of the abbreviated group definition.
	 */
	private static final String ABBREV_GROUP_FILE = "vmn.abbrevgroup";


	/**
	 * Current record.
	 */
	private VMNRecord record = null;

	/**
	 * Current molfile path.
	 */
	private String path = null;

	/**
	 * One reader shared by all instances; convertToPeptide uses it to build three-letter residue
	 * Sgroups.
	 */
	private static volatile PeptideReader peptideReader =
			new PeptideReader();

	/**
	 * Atoms belonging to groups.
	 */
	private MolAtom[][] groupMolAtoms = null;

	/**
	 * Maps groupID to component array.
	 *
	 */
	private Molecule[] groupMols = null;

	/** Rgroup attachment points */
    ArrayList<RGroupAttachment> rgroupAttachments
			= new ArrayList<RGroupAttachment>();


  /**
   * Initialize from a record.
   *
   * @param record record to import
   * @param path   source file name
   */
  public void initMolImport(MRecord record, String path) throws IOException {
	   // The record is cast to VMNRecord, so passing another MRecord type fails here with a
	   // ClassCastException.
	   this.record = (VMNRecord) record;
	   this.path = path;
  }

  /**
   * Initialize for a multi-record import.
   *
   * @param in input stream to read from
   */
  public void initMolImport(MolInputStream in) throws IOException {
  }

  /**
   * Set import options. Options are ignored.
   *
   * @param options option string
   */
  public void setOptions(String options) {
  }

  /**
   * Create a new Molecule instance for the import.
   *
   * @return a new RgMolecule
   */
  public Molecule createMol() {
	  // An RgMolecule is returned because readGroups refuses any other type when the record has
	  // R-groups.
	  return new RgMolecule();
  }


  /**
   * Read a molecule description and fill <tt>in</tt> with the data.
   * <tt>in</tt> should be already created and initialized object.
   *
   * @param in input Molecule
   * @return true
   */
  public boolean readMol(Molecule in) throws IOException {
	  logger.fine("molfile: " + path + "    molname: " + record.molID);
	  if (logger.isLoggable(Level.FINEST)) { // log record
		  logger.finest(record.toString());
	  }
	  // Attributes are copied onto the record atoms first, because setAttributes reads them while
	  // readGroups creates the atoms.
	  setRecordAtomAttributes();
	  in.clearForImport("vmn");
	  in.setName(record.molID);
	  // Valence checking stays off while atoms and bonds are added piecemeal and is run once at
	  // the end.
	  in.setValenceCheckEnabled(false);

	  // creating groupMolAtoms
	  int atomGroups = getMaxGroupID() + 1;
	  // Both arrays are indexed directly by group ID, so they are sized by the largest ID plus
	  // one; e.g. IDs 0, 2 and 5 give six slots, three of them left null.
	  groupMolAtoms = new MolAtom[atomGroups][];
	  groupMols = new Molecule[atomGroups];

	  readGroups(in);
	  // R-groups are built and attached with GUI contraction off, then contraction is restored
	  // before Sgroups are built on the result.
	  in.setGUIContracted(false);
	  if (in instanceof RgMolecule) {
		  addRGroups((RgMolecule) in);
		  setRGroupAttachments((RgMolecule) in);
	  }
	  in.setGUIContracted(true);
	  // Order matters: position variations create multicenter Sgroups that addCentralAtoms later
	  // pulls into repeating units and moieties, and components are arranged before bracket
	  // coordinates are generated.
	  readPositionVariations(in);
	  CleanUtil.arrangeComponents(in);
	  readRepeatingUnits(in);
	  readMoieties(in);
	  // Scratch properties are removed only after every step that reads them has run.
	  clearQProps(in);

	  in.setGUIContracted(false);
	  in.setValenceCheckEnabled(true);
	  in.valenceCheck();

	  // Debug labels are built only at FINEST; the ATTACH keys they show exist only when FINER was
	  // loggable during setAttachment, which FINEST implies.
	  if (logger.isLoggable(Level.FINEST)) {
		  fillAtomLabels(in);
	  }
	  return true;
  }

	/**
	 * Create all missing attachments.
	 *
	 * Children can not be attached before parents are built.
	 *  - If a rgroup atom is attached to parent on an SgroupAtom,
	 *       then attach it the first available ligand atom in
	 *         sgroup.getLegalAttachAtoms().
	 *  - If rgroup atom is attached in other way, attach it to the
	 *       ligand which was marked earlier.
	 */
	private void setRGroupAttachments(RgMolecule rGroupContainer)

			throws MolFormatException {

		// The caller's contraction state is saved here and restored on exit.
		boolean contracted = rGroupContainer.isGUIContracted();
		rGroupContainer.setGUIContracted(false);

		// Each pass resolves what it can; an entry whose parent bond does not exist yet stays
		// queued, since a child's attachment can be found through the RLIGAND property set when
		// its parent was attached in an earlier pass.
		while (! rgroupAttachments.isEmpty()) {
			int size = rgroupAttachments.size();

			// Walking backwards lets remove(i) drop entries without shifting those still to be
			// visited.
			for (int i = size - 1; i >= 0; i--) {
				RGroupAttachment at = (RGroupAttachment) rgroupAttachments.get(i);
				MolAtom ratom = at.rgroupAtom;
				// An attachment made on a contracted abbreviation atom moves to the first legal
				// attach atom of its Sgroup that still has a free R-group attachment; with none
				// free the entry is dropped.
				if (ratom instanceof SgroupAtom) {
					SgroupAtom sAtom = (SgroupAtom) ratom;
					ratom = findFreeSgroupAttachmentAtom(sAtom);
					if (ratom == null) {
						logger.severe(
								"No free Sgroup attachment for: " + sAtom + " in R" + rGroupContainer.rgroupIdOf(sAtom.getSgroup().getAtom(0)));
						rgroupAttachments.remove(i);
						continue;
					}
				}
				assert ratom.getParent() != null : ratom;
				MolAtom parent = MolImportUtil.findParentRAtom(rGroupContainer, ratom);
				assert parent != null;

				MolAtom ligand = at.ratomLigand;
				assert ligand != null;

				int ligandOrder = at.order;
				int connectionType = at.bondType;
				// The marker ligand means no parent is known, so the attachment point is added
				// with the record's bond type and no parent bond is checked.
				if (ligand == UNKNOWN_PARENT_ATOM) {
					if (connectionType == 0) {
						connectionType = 0;
					}
					// unknown parent atom, when there is no parent attachment point
					MolImportUtil.addCleanedRgroupAttachmentPoint(ratom,
							ligandOrder, connectionType);
					rgroupAttachments.remove(i);
				} else {
					// The parent bond is found directly or through an RLIGAND link, and
					// setLigandOrder must accept the order; otherwise the entry stays for a later
					// pass.
					MolBond connection = getConnection(parent, ligand);
					if (connection != null &&
							parent.setLigandOrder(ligandOrder, connection.getOtherAtom(parent))) {
						int bondType = connection.getType();
						// A zero bond type takes the parent bond's type; a different nonzero type
						// is overridden by it, e.g. record type 2 against bond type 1 gives 1 with
						// a warning.
						if (connectionType == 0) {
							connectionType = bondType;
						}
						else if (connectionType != bondType) {
							logger.warning("Incompatible attachment bond types: \n" +
									"attachment: " + connectionType + " R-ligand: " +
									bondType +  "\nsetting R-ligand bond type for attachment");
							connectionType = bondType;
						}

						MolAtom attachmentPoint =
								MolImportUtil.addCleanedRgroupAttachmentPoint(ratom, ligandOrder,
								connectionType);
						// Only attachment points on atoms of number 134 record their ligand, which
						// lets getConnection match later attachments that refer to that ligand.
						if (ratom.getAtno() == 134) {
							attachmentPoint.putProperty(RLIGAND, ligand);
						}
						rgroupAttachments.remove(i);
					}
				}
			}
			// A pass that removed nothing cannot make progress, so the loop stops and the
			// leftovers are logged instead of looping forever.
			if (size == rgroupAttachments.size()) {
				logger.warning("molfile: " + path + " molname: " +
						record.molID +
						"\nNumber of problematic attachments: " + size +
						"\nProblematic attachments: " + rgroupAttachments);
				break;
			}
		} // while rgroupAttachments.isEmpty()

		MoleculeGraph graphUnion = rGroupContainer.getGraphUnion();
		for (int i = graphUnion.getAtomCount() - 1; i >= 0; i--) {
			MolAtom atom = graphUnion.getAtom(i);
			if (atom.getAtno() == 138) {
				atom.removeProperty(RLIGAND);
			}
		}
		rGroupContainer.setGUIContracted(contracted);
	}

	/**
	 * Returns the first legal attach atom of the abbreviation's Sgroup that still has a free
	 * R-group attachment slot, or null when all are taken.
	 */
	private static MolAtom findFreeSgroupAttachmentAtom(SgroupAtom sAtom) {
		SuperatomSgroup sgr = sAtom.getSgroup();
		MolAtom[] ligands = sgr.getLegalAttachAtoms();
		for (int i = 0; i < ligands.length; i++) {
			MolAtom ligand = ligands[i];
			if (MolImportUtil.getFreeRgroupAttachmentCount(ligand, sgr) > 0) {
				return ligand;
			}
		}
		return null;
	}

	/**
	 * Prefers a direct bond from parent to ligand; otherwise returns a bond of parent whose other
	 * end carries ligand as its RLIGAND property, or null.
	 */
	private static MolBond getConnection(MolAtom parent, MolAtom ligand) {
		MolBond retval = parent.getBondTo(ligand);
		if (retval != null) {
			return retval;
		}
		for (int i = parent.getBondCount() - 1; i >= 0; i--) {
			MolBond b = parent.getBond(i);
			if (b.getOtherAtom(parent).getProperty(RLIGAND) == ligand) {
				return b;
			}
		}
		return null;
	}

	/**
	 * Removes the three scratch properties from every atom of the graph union, R-group members
	 * included.
	 */
	private static void clearQProps(Molecule molecule) {
		MoleculeGraph graphUnion = molecule.getGraphUnion();
		for (int i = graphUnion.getAtomCount() - 1; i >= 0; i--) {
			MolAtom atom = graphUnion.getAtom(i);
			atom.setQProp(FRAGID, null);
			atom.setQProp(GROUPID, null);
			atom.setQProp(ONC, null);
		}
	}

	/**
	 * attr.group is an index into record.groups and attr.atom is 1-based within that group;
	 * entries outside these ranges are logged and skipped rather than failing the import.
	 */
	private void setRecordAtomAttributes() {
		for (int i = 0; i < record.atomAttributes.length; i++) {
			VMNRecord.AtomAttribute attr = record.atomAttributes[i];
			if (attr.group >= record.groups.length ) {
				logger.warning("Skipping atom attribute for non-existing group: " +
						attr.group + "\nattribute:\n" + attr);
				continue;
			}
			if (attr.atom <= 0 || attr.atom > record.groups[attr.group].atoms.length) {
				logger.warning("Skipping atom attribute for non-existing atom: " +
						attr.atom + " in group: " + attr.group + "\nattribute:\n" + attr);
				continue;
			}
			record.groups[attr.group].atoms[attr.atom - 1].addAttribute(attr.type, attr.value);
		}
	}


	/**
	 * Largest group ID, starting from 0, so a record without groups still yields one slot.
	 */
	private int getMaxGroupID() {
		int retval = 0;
		for (int i = 0; i < record.groups.length; i++) {
			retval = Math.max(record.groups[i].ID, retval);
		}
		return retval;
	}

	/**
	 * Read groups, R-sites and connections between groups.
	 * @param m0 molecule without R-groups
	 * @throws IOException thrown if there is an IO problem
	 */
	private void readGroups(Molecule m0) throws IOException {
		if (logger.isLoggable(Level.FINE)) {
			logGroupConnections(record);
		}

		// A lone group with ID 0 is a plain structure and needs no RgMolecule; any other layout
		// requires one.
		if (record.groups.length == 1 && record.groups[0].ID == 0) {

			readAtoms(m0, record.groups[0]);
			readBonds(record.groups[0]);
		} else {
			if (!(m0 instanceof RgMolecule)) {
				throw new MolFormatException(
						"Rgroups can only be added to an RgMolecule.");
			}
			RgMolecule m0rmol = (RgMolecule) m0;

			// create atoms and fill in groupMolAtoms
			for (int i = 0; i < record.groups.length; i++) {
				VMNRecord.Group group = record.groups[i];
				// Group 0 atoms go into the target molecule itself; every other group gets a
				// separate Molecule.
				if (group.ID == 0) {
					readAtoms(m0rmol, group);
				} else {
					readRGroupAtoms(group);
				}
			}

			// create bonds
			for (int i = 0; i < record.groups.length; i++) {
				// Bonds are added only after the atoms of every group exist.
				readBonds(record.groups[i]);
			}
		}
	}

	/**
	 * Read Rgroups and connect them to the main structures.
	 */
	private void addRGroups(RgMolecule rmol) throws IOException {
				// Attachments must be read before addRGroup, which splits the group molecule into
				// fragments and clears the groupMols slot that readAttachments reads.
				for (int i = 0; i < record.groups.length; i++) {
					VMNRecord.Group group = record.groups[i];
					if (group.ID != 0) {
						readAttachments(rmol, group);
						addRGroup(rmol, group.ID);
					}
				}
	}

	/**
	 * Creates one atom per record atom in record order, so groupMolAtoms[ID][n - 1] is the atom a
	 * record calls number n.
	 */
	private void readAtoms(Molecule g1, VMNRecord.Group group) {
		MolAtom[] atoms = new MolAtom[group.atoms.length];
		for (int i = 0; i < group.atoms.length; i++) {
			atoms[i] = createAtom(g1, group.atoms[i]);
			setAttributes(atoms[i], group.atoms[i], group.ID);
		}
		groupMolAtoms[group.ID] = atoms;
		groupMols[group.ID] = g1;
	}

	/**
	 * Each R-group is first built as its own molecule and later split into members by addRGroup.
	 */
	private void readRGroupAtoms(VMNRecord.Group group) {
		Molecule g1 = new Molecule();
		g1.clearForImport("vmn");
		readAtoms(g1, group);
	}

	private void readBonds(VMNRecord.Group group) {
		// Bonds of type 4 keep their default type until all bonds of the group are added, then are
		// set to 4 together.
		ArrayList tripleBonds = new ArrayList();

		Molecule g1 = groupMols[group.ID];
		MolAtom[] atoms = groupMolAtoms[group.ID];

		for (int i = 0; i < group.atoms.length; i++) {
			VMNRecord.Atom atomRec = group.atoms[i];
			MolAtom atom1 = atoms[i];

			for (int j = 0; j < atomRec.bonds.length; j++) {
				VMNRecord.Bond bondRec = atomRec.bonds[j];
				// Ligand numbers are 1-based; 0 marks an attachment entry handled by
				// readAttachments, and a ligand at or before this atom is skipped so a bond listed
				// by both ends is added once.
				int ligId = bondRec.ligand - 1;
				if (ligId < 0 || ligId <= i) continue;
				MolAtom atom2 = atoms[ligId];
				MolBond bond1 = new MolBond(atom1, atom2);

				int bondType = getMolBondType(bondRec.type);
				if (bondType == 4) {
					tripleBonds.add(bond1);
				}
				else {
					bond1.setType(bondType);
				}

				// The stereo code is mapped relative to which end comes first in the molecule's
				// atom order.
				boolean atom1first = g1.indexOf(atom1) < g1.indexOf(atom2);
				bond1.setFlags(getMolBondStereo1(bondRec.stereo, atom1first),
						48);
				g1.add(bond1);
			}
		}
		for (Iterator it = tripleBonds.iterator(); it.hasNext(); ) {
			MolBond bond = (MolBond) it.next();
			bond.setType(4);
		}
	}

	/**
	 * Read attachment points.
	 * @param rmol
	 * @param group
	 */
	private void readAttachments(RgMolecule rmol, VMNRecord.Group group) {

		// Each atom is tagged with its connected-component index so findGroupConnections can pick
		// the connection row whose child atom lies in the same fragment.
		Molecule g1 = groupMols[group.ID];
		int[] component = g1.findComponentIds();

		for (int i = g1.getAtomCount() - 1; i >= 0; i--) {
			g1.getAtom(i).setQProp(FRAGID, component[i]);
		}

		MolAtom[] atoms = groupMolAtoms[group.ID];

		for (int i = 0; i < group.atoms.length; i++) {
			VMNRecord.Atom atomRec = group.atoms[i];
			MolAtom atom1 = atoms[i];

			for (int j = 0; j < atomRec.bonds.length; j++) {
				VMNRecord.Bond bondRec = atomRec.bonds[j];
				int ligId = bondRec.ligand;
				// Only entries with ligand 0 are attachment points.
				if (ligId != 0) {
					continue;
				}
				// For these entries the negated type packs the order number above bit 8 and the
				// bond code in the low bits; see getONC and getBondType.
				int onc = getONC(bondRec.type);
				int bondType = getMolBondType(getBondType(bondRec.type));
				int g0 = findGroupConnections(group.ID, atom1.getQPropAsInt(FRAGID));
				// ONC is stored on the atom because setAttachment reads it back as the attachment
				// order.
				atom1.setQProp(ONC, onc);
				atom1.setQProp(GROUPID, group.ID);
				readAttachment(atom1, group.ID, g0, onc, bondType);
			}
		}
	}

	private void readAttachment(MolAtom atom1, int groupID, int g0, int onc, int bondType) {
		// -1 means no connection row for this group and fragment, so the attachment is queued with
		// the unknown-parent marker.
		if (g0 == -1) {
			logger.warning("molfile: " + path + " molname: " +
					record.molID + "\n" + "groupID=" +
					groupID + " onc=" + onc +
					" - attachment point without parent R-atom ligand" +
					"\nsetting unknown attachment parent");

			setAttachment(atom1, UNKNOWN_PARENT_ATOM, bondType, groupID);
			return;
		}
		logger.finest("readAttachment: groupID=" + groupID + " g0=" + g0 + " onc=" + onc);
		// g0 is the first row for this group and fragment and onc is 1-based, so e.g. g0 = 4 with
		// onc = 2 reads row 5.
		VMNRecord.GroupConnection conn = record.groupConnections[g0 + onc - 1];
		if (conn.child != groupID) {
			logger.warning("molfile: " + path + " molname: " +
					record.molID + "\n" + "groupID=" +
					groupID + " g0=" + g0 + " onc=" + onc +
					" - inconsistent attachment data: " +
					"conn.child (" + conn.child + ") != groupID (" +
					groupID + ")" +
					"\nsetting unknown attachment parent");
			setAttachment(atom1, UNKNOWN_PARENT_ATOM, bondType, groupID);
			return;
		}
		int parentID = conn.parent;
		int patno = conn.parentAtom;
		assert patno != 0;
		// A positive parent atom number is 1-based in the parent group; a negative one says the
		// parent group itself attaches further up, so the lookup repeats in the parent's rows with
		// order -patno, e.g. -2 uses the parent's second row.
		if (patno > 0) {
			setAttachment(atom1, groupMolAtoms[parentID][patno - 1], bondType, groupID);
		}
		else {
			logger.finest("groupID=" + groupID + " - redirecting to parent table, parentID=" + parentID);
			readAttachment(atom1, parentID, findGroupConnections(parentID), -patno, bondType);
		}
	}

	private void setAttachment(MolAtom atom1, MolAtom ratomLigand, int bondType, int groupID) {
		atom1.getQPropAsInt(GROUPID);
		int onc = atom1.getQPropAsInt(ONC);
		// A contracted abbreviation atom is replaced by the atom findRLigand finds across its
		// crossing bonds for this R-group ID.
		if (ratomLigand instanceof SgroupAtom) {
			ratomLigand = findRLigand(
					((SgroupAtom) ratomLigand).getSgroup(), groupID);
			assert ratomLigand != null;
		}

		// onc, read back from the ONC property, becomes the attachment order.
		rgroupAttachments.add(
				new RGroupAttachment(atom1, ratomLigand, onc, bondType));
		if (logger.isLoggable(Level.FINER)) { // keeping links
			// These keys let fillAtomLabel show the link later.
			atom1.setQProp(ATTACH_ATOM + onc, ratomLigand);
			atom1.setQProp(ATTACH_BONDTYPE + onc, bondType);
		}
	}

	/**
	 * Returns the far end of the first crossing bond of the Sgroup whose other end has R-group ID
	 * RID, or null when none does.
	 */
	private static MolAtom findRLigand(SuperatomSgroup sSgr, int RID) {
		MolBond[] exits = sSgr.findCrossingBonds();
		for (int i = 0; i < exits.length; i++) {
			MolBond bond = exits[i];
			if (bond.getAtom1().getRgroup() == RID) {
				return bond.getAtom2();
			}
			else if (bond.getAtom2().getRgroup() == RID) {
				return bond.getAtom1();
			}
		}
		return null;
	}


	private void readPositionVariations(Molecule in) {
		// Position variation atoms are 1-based numbers in group 0.
		MolAtom[] atoms = groupMolAtoms[0];

		for (int i = 0; i < record.positionVariations.length; i++) {
			VMNRecord.PositionVariation pv = record.positionVariations[i];

			for (int j = 0; j < pv.groups.length; j++) {
				// One multicenter Sgroup is made per referenced R-group, each over the same atom
				// set, with its central atom bonded to that R-group's atom.
				MulticenterSgroup sgr = new MulticenterSgroup(in);
				for (int k = 0; k < pv.atoms.length; k++) {
					in.setSgroupParent(atoms[pv.atoms[k] - 1], sgr, true);
				}
				sgr.addCentralAtom();
				MolAtom catom = sgr.getCentralAtom();
				// getRAtom scans from the end, so with several atoms of the same R-group ID the
				// one with the highest index is used.
				MolAtom rAtom = getRAtom(pv.groups[j], in);

				if (rAtom != null) {
					in.add(new MolBond(rAtom, catom));
				}
				 else {
					 logger.warning("molfile: " + path + " molname: " +
						record.molID + "\n" + "readPositionVariations: no R-atom with ID: " + pv.groups[j]);
				}
			}
		}
	}

	private void readRepeatingUnits(Molecule in) {
		// Repeating units are built in the main molecule and in every R-group member, since NU
		// marks can sit on atoms of either.
		readRepeatingUnits0(in);

		if (in instanceof RgMolecule) {
			RgMolecule rmol = (RgMolecule) in;

			for (int i = rmol.getRgroupCount() - 1; i >= 0; i--) {
				for (int j = rmol.getRgroupMemberCount(i) - 1; j >= 0; j--) {
					readRepeatingUnits0(rmol.getRgroupMember(i, j));
				}
			}
		}
	}

	private void readRepeatingUnits0(Molecule in) {
		int atomCount = in.getAtomCount();
		for (int i = 0; i < atomCount; i++) {
			MolAtom atom1 = in.getAtom(i);
			int nuID = atom1.getQPropAsInt("NU");
			// -1 is treated as no NU mark; marks are cleared as units are built, so each NU value
			// yields one Sgroup.
			if (nuID == -1) {
				continue;
			}
			String key = REPUNIT_PREFIX + nuID;
			// The subscript text comes from the first atom carrying this NU value.
			String subscript =
					(String) in.getAtom(i).getQProp(key);

			RepeatingUnitSgroup sgr = new RepeatingUnitSgroup(
					in, "ht",
					2);

			// Collects all later atoms with the same NU value, e.g. atoms 3, 5 and 7 marked 101
			// all join the unit started at atom 3; a contracted abbreviation also has its Sgroup
			// nested under the unit.
			for (int j = i; j < atomCount; j++) {
				MolAtom atom2 = in.getAtom(j);
				if (nuID == atom2.getQPropAsInt("NU")) {
					in.setSgroupParent(atom2, sgr, true);
					if (atom2 instanceof SgroupAtom) {
						setParentSgroup(
								((SgroupAtom) atom2).getSgroup(), sgr);
					}
					atom2.setQProp(key, null);
					atom2.setQProp("NU", null);
				}
			}
			// Multicenter Sgroups wholly inside the unit get their central atom added before
			// bracket coordinates are generated.
			addCentralAtoms(in, sgr);
			CleanUtil.generateBracketCoords(sgr, 1);
			sgr.setSubscript(subscript);
		}
	}

	private void readMoieties(Molecule in) {
		MolAtom[] atoms = groupMolAtoms[0];
		int[] fragId = null;

		for (int i = 0; i < record.moieties.length; i++) {
			VMNRecord.Moiety moiety = record.moieties[i];

			// A moiety with coefficient range 1 to 1 needs no bracket.
			if (moiety.minCoefficient == 1 && moiety.maxCoefficient == 1) {
				continue;
			}
			// Fragment IDs are computed once, on the first moiety that needs them, and reused.
			if (fragId == null) {
				fragId = in.getFragIds();
			}

			RepeatingUnitSgroup sgr =
					new RepeatingUnitSgroup(in, 2);
			// firstAtom is 1-based; every group 0 atom sharing its fragment ID joins the Sgroup.
			int fid = fragId[moiety.firstAtom - 1];
			for (int j = 0; j < atoms.length; j++) {
				if (fragId[j] != fid) {
					continue;
				}
				in.setSgroupParent(atoms[j], sgr, true);

				if (atoms[j] instanceof SgroupAtom) {
					setParentSgroup(
							((SgroupAtom) atoms[j]).getSgroup(), sgr);
				}
			}

			addCentralAtoms(in, sgr);
			CleanUtil.generateBracketCoords(sgr, 1);
			// The subscript is the range, e.g. min 2 and max 4 give "2-4".
			sgr.setSubscript("" + moiety.minCoefficient + "-" +
					moiety.maxCoefficient);
		}
	}

	/**
	 * For each Sgroup of type 14, which this code treats as a MulticenterSgroup, whose atoms all
	 * lie inside sgr, the central atom is added to sgr too; a partly inside one is left alone.
	 */
	private static void addCentralAtoms(Molecule in, RepeatingUnitSgroup sgr) {
		for (int i = in.getSgroupCount() - 1; i >= 0; i--) {
			Sgroup sgr2 = in.getSgroup(i);
			if (sgr2.getType() != 14) {
				continue;
			}
			boolean allInside = true;
			for (int j = sgr2.getAtomCount() - 1; j >= 0; j--) {
				MolAtom atom3 = sgr2.getAtom(j);
				if (!sgr.hasAtom(atom3)) {
					allInside = false;
					break;
				}
			}
			if (allInside) {
				MolAtom starAtom =
						((MulticenterSgroup) sgr2).getCentralAtom();
				in.setSgroupParent(starAtom, sgr, true);
			}
		}
	}


	/**
	 * Returns the atom with R-group ID r nearest the end of the atom list, or null.
	 */
	private static MolAtom getRAtom(int r, Molecule in) {
		for (int i = in.getAtomCount() - 1; i >= 0; i--) {
			MolAtom atom1 = in.getAtom(i);
			if (atom1.getRgroup() == r) {
				return atom1;
			}
		}
		return null;
	}

	private static void fillAtomLabels(Molecule in) {
		MoleculeGraph graphUnion = in.getGraphUnion();
		for (int i = graphUnion.getAtomCount() - 1; i >= 0; i--) {
			fillAtomLabel(in, graphUnion.getAtom(i));
		}
	}

	/**
	 * ATTACH_ATOM keys carry the order number after the prefix, e.g. ATTACH_ATOM2 pairs with
	 * ATTACH_BONDTYPE2; keys with the VMN_ prefix become key=value labels with the prefix removed.
	 */
	private static void fillAtomLabel(Molecule in, MolAtom atom) {
		String[] qpropNames = atom.getQPropNames();

		for (int i = 0; i < qpropNames.length; i++) {
			String newKey = qpropNames[i];
			if (newKey.startsWith(ATTACH_ATOM)) {
				MolAtom atomProp = (MolAtom) atom.getQProp(newKey);
				int onc = Integer.parseInt(newKey.substring(
						ATTACH_ATOM_STRLEN));
				int bondType = atom.getQPropAsInt(
						ATTACH_BONDTYPE + onc);

				fillAtomLabel(in, atom, onc, atomProp, bondType);
			}
			else if (newKey.startsWith(ATTRIBUTE_PREFIX)) {
				fillAtomLabel(atom, newKey.substring(ATTRIBUTE_PREFIX_STRLEN),
						atom.getQPropAsInt(newKey));
			}
		}
	}

	/**
	 * Formats order, 1-based ligand index and bond type, e.g. order 2, ligand at index 4 and type
	 * 1 give "2:a5:b1".
	 */
	private static void fillAtomLabel(Molecule in, MolAtom atom0,
			int onc, MolAtom atom1, int bondType) {

		fillAtomLabel(atom0, "" + onc +
				":a" + (in.indexOf(atom1) + 1) +
				":b" + bondType);
	}

	private static void fillAtomLabel(MolAtom atom, String key, int value) {
		fillAtomLabel(atom, key + "=" + value);
	}

	private static void fillAtomLabel(MolAtom atom, String key, String value) {
		fillAtomLabel(atom, key + "=" + value);
	}

	/**
	 * Appends to any existing extra label with "; " between parts, so repeated calls accumulate.
	 */
	private static void fillAtomLabel(MolAtom atom, String labelPart) {
		StringBuffer label = new StringBuffer();
		String oldLabel = atom.getExtraLabel();

		if (oldLabel != null) {
			label.append(oldLabel + "; ");
		}
		label.append(labelPart);
		atom.setExtraLabel(new String(label));
	}

	/**
	 * Each connected fragment of the group becomes a separate member of R-group groupID; the slot
	 * is cleared afterwards.
	 */
	private void addRGroup(RgMolecule rmol, int groupID) {
		Molecule[] frags = groupMols[groupID].convertToFrags();
		for (int i = 0; i < frags.length; i++) {
			Molecule mol = frags[i];
			rmol.addRgroup(groupID, mol);
		}
		groupMols[groupID] = null;
	}


	/**
	 * Tries, in order, an element symbol, a G<n> R-group label, a three-letter residue, a known
	 * abbreviation, and finally an atom of number 136 with the type text as alias.
	 */
	private MolAtom createAtom(Molecule g1, VMNRecord.Atom src) {
		MolAtom retval = null;
		int atno = MolAtom.numOf(src.type);
		if (atno == 0) {
			int rid = getRGroupID(src.type);
			if (rid != 0) {
				// A G label becomes an atom of number 134 carrying the R-group ID.
				retval = new MolAtom(134);
				retval.setRgroup(rid);
				g1.add(retval);
			} else {
				// The peptide and abbreviation paths add their atoms to g1 themselves.
				retval = convertToPeptide(g1, src.type, src.getAttributeValue("DL"));
				if (retval == null && (retval = convertToAbbrevGroup(g1, src.type)) == null) {
					retval = new MolAtom(136);
					retval.setAliasstr(src.type);
					g1.add(retval);
				}
			}
		}
		else {
			retval = new MolAtom(atno);
			g1.add(retval);
		}

		// Coordinates of every created atom, including the Sgroup atom returned by those paths,
		// are rescaled.
		retval.setX(normX(src.X));
		retval.setY(normY(src.Y));
		return retval;
	}

	private void setAttributes(MolAtom atom, VMNRecord.Atom src, int groupID) {
		// -1 from getAttributeValue means the attribute is absent.
		int value = src.getAttributeValue("AM");
		if (value != -1) {
			atom.setMassno(value);
		}
		value = src.getAttributeValue("AV");
		// Valence is not set on atoms of number 136.
		if (value != -1 && atom.getAtno() != 136) {
			atom.setValenceProp(value);
		}
		value = src.getAttributeValue("MU");
		if (value != -1) {
			VMNAttributeUtil.setMultiplier(atom, value);
		}
		value = src.getAttributeValue("SP");
		if (value != -1) {
			fillAtomLabel(atom, "SP", value);
		}
		value = src.getAttributeValue("DT");
		if (value != -1) {
			VMNAttributeUtil.setDeuteriumTritium(atom, value);
		}
		value = src.getAttributeValue("CR");
		if (value != -1) {
			VMNAttributeUtil.setCarbonRing(atom, value);
		}
		value = src.getAttributeValue("PA");
		// PA is a bit set; each name is appended when VMNAttributeUtil.getAttributeValue reports
		// nonzero for its mask.
		if (value != -1) {
			setCompositeAttributeInLabel(atom, value, "PA",
					new String[] {"MC",  "XL", "EG", "DE", "GM"},
					new int[] {16,  8, 4, 2, 1});
		}
		value = src.getAttributeValue("NU");
		if (value != -1) {

			// NU values need the record's data table; without it they are only logged.
			if (record.data != null) {
				// On alias atoms the key is alias text plus value, e.g. alias X with 5 gives X5,
				// and the text found becomes notes.
				if (atom.getAtno() == 136) {
					assert atom.getAliasstr() != null;
					String AMNKey =  atom.getAliasstr() + value;
					String text = (String) record.data.getValue(groupID, AMNKey);
					if (text != null) {
						VMNAttributeUtil.setTextNotes(atom, text);
					}
					else {
						logger.info("molfile: " + path + " molname: " +
								record.molID + "\n" +
								"No AMN data in G" + groupID + " for " +
								AMNKey + " File: " + path);
					}
				}
				// Values of 100 or more name a repeating unit: the M<value> text and the NU mark
				// are stored on the atom for readRepeatingUnits0, e.g. 101 looks up M101.
				if (value >= 100) {
					String AMNKey = REPUNIT_PREFIX + value;
					String text = (String) record.data.getValue(groupID, AMNKey);
					if (text != null) {
						atom.setQProp(AMNKey, text);
						atom.setQProp("NU", value);
					}
					else {
						logger.info("molfile: " + path + " molname: " +
								record.molID + "\n" +
								"No AMN data in G" + groupID + " for " +
								AMNKey + " File: " + path);
					}
				}
			}
			else {
				logger.info("molfile: " + path + " molname: " +
						record.molID +
						"AMN is missing, data cannot be set for NU=" + value);
			}
		}
	}

	/**
	 * Builds one label from the prefix and the names whose masks match, e.g. prefix PA with only
	 * the first and third masks matching gives "PA: MC EG".
	 */
	private static void setCompositeAttributeInLabel(MolAtom atom, int attrVal, String prefix, String[] attrNames, int[] bitMasks) {
		StringBuffer label = new StringBuffer();
		label.append(prefix + ":");
		for (int i = 0; i < attrNames.length; i++) {
			if (VMNAttributeUtil.getAttributeValue(attrVal, bitMasks[i]) != 0) {
				label.append(" " + attrNames[i]);
			}
		}
		fillAtomLabel(atom, new String(label));
	}

	private static SgroupAtom convertToPeptide(Molecule in, String              threeLetter, int DL) {
		// Only three-character names are tried; case is normalized, e.g. ALA becomes Ala, and a
		// parse failure returns null so the caller falls back to abbreviations.
		if (threeLetter.length() != 3) {
			return null;
		}
		char[] name3chars = threeLetter.toCharArray();
		name3chars[0] = Character.toUpperCase(name3chars[0]);
		name3chars[1] = Character.toLowerCase(name3chars[1]);
		name3chars[2] = Character.toLowerCase(name3chars[2]);
		String threeLetterName = new String(name3chars);

		int stype = 0;
		// DL 2 selects stereo type 1 and DL 4 type 2; any other value, including -1 for absent,
		// gives 0.
		switch (DL) {
			case 2 : stype = 1; break;
			case 4 : stype = 2; break;
		}
		try {
			return peptideReader.threeLetterStrToSgroup(in, threeLetterName, stype);
		} catch (MolFormatException e) {
			return null;
		}
	}

	/**
	   * Convert using abbreviated groups.
	   *
	   * @param in the molecule to add the abbreviated group to
	   * @param abbrevName The abbreviated group name.
	   * @return The {@link SgroupAtom} which represents the abbreviated group or null.
	   *         If null is returned then the name is not a known abbreviated group.
	   */
	  private static SgroupAtom convertToAbbrevGroup(Molecule in, String abbrevName) {
		  // The collection is loaded on first use and then shared by all instances.
		  if (abbrevGroups == null) {
			  loadAbbrevGroups();	//load the abbrev group file called vmn.abbrevgroup
		  }
		  Molecule out0 = null;
		  try {
			  out0 = abbrevGroups.getMolecule(abbrevName);
		  } catch(Exception e) {
			  logger.severe("Could not get abbreviated group.");
			  logger.throwing("VMNImport", "convertToAbbrevGroup", e);
			  // A failed lookup aborts the import as a RuntimeException, unlike an unknown name,
			  // which returns null.
			  throw new RuntimeException(e);
		  }
		  if (out0 == null) {
			  return null;
		  }
		  // After contraction the first atom is taken as the group's SgroupAtom and the group is
		  // fused into in.
		  out0.contractSgroups();
		  SgroupAtom retval = (SgroupAtom) out0.getAtom(0);
		  in.fuse(out0);
		  return retval;
	  }

	private static void loadAbbrevGroups() {
		InputStream is = null;
		String out0 = null;
		// Reads the whole resource as text; read or close failures are rethrown as
		// RuntimeException, so no collection is assigned.
		try {
			is = Environment.getResourceAsStream(
					VMNImport.class, ABBREV_GROUP_FILE);
			assert is != null;
			out0 = ConfigUtils.getContent(new BufferedReader(
					new InputStreamReader(is)));
		} catch (IOException e) {
			logger.severe("loadAbbrevGroups: could not load abbrev group file: " +
					ABBREV_GROUP_FILE);
			logger.throwing("VMNImport", "loadAbbrevGroups" , e);
			throw new RuntimeException(e);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				logger.severe(
						"loadAbbrevGroups: could not close abbrev group file: " + ABBREV_GROUP_FILE);
				logger.throwing("VMNImport", "loadAbbrevGroups" , e);
				throw new RuntimeException(e);
			}
		}
		// Assigned only after the text has been fully read.
		abbrevGroups = new AbbrevGroupCollection(out0);

		abbrevGroups.setClean(2, null);
	}


	/**
	 * Parses labels like G12 to 12; anything shorter, not starting with G, or with a non-numeric
	 * tail gives 0, meaning not an R-group.
	 */
	private static int getRGroupID(String atypeField) {
		if (atypeField.length() < 2 || atypeField.charAt(0) != 'G') {
			return 0;
		}
		try {
			return Integer.parseInt(atypeField.substring(1));
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Maps record bond codes: 1 to 3 unchanged, 4 kept as 4, 5 and 6 to 1, everything else 0.
	 */
	private static int getMolBondType(int    bondType) {
		switch (bondType) {
			case 1: case 2: case 3: return bondType;
			case 4: return 4;
			case 5: case 6: return 1;
			default: return 0;
		}
	}

	/**
	 * Codes 32 and 4 give 16 when atom1 comes first and 32 otherwise; 16 and 2 give the reverse;
	 * 48 and 6 give 48; all others give 0.
	 */
	private static int getMolBondStereo1(int stereo, boolean atom1first) {
		switch (stereo) {
			case 27:
				return 0;
			case 32:
			case 0x04:
				return atom1first ? 16 : 32;
			case 16:
			case 0x02:
				return atom1first ? 32 : 16;
			case 48:
			case 0x06:
				return 48;
			case 0x01:
			case 0x08:
				return 0;
			default:
				return 0;
		}
	}

	/**
	 * For attachment entries the type is negative; e.g. -0x301 negates to 0x301, giving order 3
	 * here.
	 */
	private static int getONC(int    bondType) {
		return (-bondType) >> 8;
	}

	/**
	 * The same example gives 0x301 & 0x11 = 1.
	 */
	private static int getBondType(int    bondType) {
		return (-bondType) & 0x11;
	}

  /**
   * Starting at the group's first connection row, walks its consecutive rows and returns the one
   * whose 1-based child atom has fragment ID fragID; reaching another group's row or the end gives
   * -1, so each child's rows must be contiguous.
   */
  private int findGroupConnections(int    groupID, int    fragID) {
	 MolAtom[] atoms = groupMolAtoms[groupID];

	 int retval = findGroupConnections(groupID);
	 if (retval == -1) {
		 return retval;
	 }

	 if (logger.isLoggable(Level.FINEST)) {
		 logger.finest("g0: findGroupConnections: rid=" + groupID + " fid=" + fragID);
		 logger.finest("start index: " + retval);
	 }

	 for (int i = retval; i < record.groupConnections.length; i++) {
		 int cA = record.groupConnections[i].childAtom - 1;
		 if (record.groupConnections[i].child != groupID) {
			 logger.warning("Could not find fragment ID: " + fragID + " in group: R" + groupID);
			 return -1;
		 }
		 if (atoms[cA].getQPropAsInt(FRAGID) == fragID) {
			 return i;
		 }
	 }
	 return -1;
  }

  /**
   * Index of the first row naming groupID as child, or -1; group 0 is not looked up.
   */
  private int findGroupConnections(int    groupID) {
	  if (groupID == 0) {
		  return -1;
	  }
	  for (int i = 0; i < record.groupConnections.length; i++) {
		  if (record.groupConnections[i].child == groupID) {
			  return i;
		  }
	  }
	  return -1;
  }



	/**
	 * e.g. x = 100 gives 8.2224.
	 */
	private static double normX(double x) {
		return (x) * X_SCALE;
	}

	/**
	 * Y is shifted by 50 before scaling, e.g. y = 150 gives 6.6156.
	 */
	private static double normY(double y) {
		return (y - 50) * Y_SCALE;
	}

	//--------------------------------- logging -----------------------------------

	private static void logGroupConnections(VMNRecord record) {
		// Tab-separated table with one row per group connection.
		StringBuffer text = new StringBuffer();

		text.append(NL + "Child" + TAB + "ChNode" + TAB + "Parent" + TAB +
				"PNode" + NL);
		VMNRecord.GroupConnection[] connections = record.groupConnections;
		for (int i = 0; i < connections.length; i++) {
			VMNRecord.GroupConnection conn = connections[i];
			text.append("" + conn.child + TAB + conn.childAtom + TAB + conn.parent + TAB + conn.parentAtom + NL);
		}
		logger.finer(new String(text));
	}

	/**
	 * Detaches child from any current parent before nesting it under parent, so it keeps a single
	 * parent.
	 */
	private static void setParentSgroup(Sgroup child, Sgroup parent) {
		Sgroup p = child.getParentSgroup();
		if (p != null) {
			p.removeChildSgroup(child);
		}
		parent.addChildSgroup(child);
	}


	/**
	 * One queued attachment: the atom in the R-group, the ligand it should attach to or the
	 * unknown-parent marker, the attachment order, and the bond type, where 0 means take it from
	 * the parent bond.
	 */
	private static class RGroupAttachment {
		MolAtom rgroupAtom = null;
		MolAtom ratomLigand = null;
		int order = 0;
		int bondType = 0;
		RGroupAttachment(MolAtom rgroupAtom, MolAtom ratomLigand,
			int order, int bondType) {
			this.rgroupAtom = rgroupAtom;
			this.ratomLigand = ratomLigand;
			this.order = order;
			this.bondType = bondType;
		}


		/**
		 * Walks up the parent chain to the enclosing RgMolecule to name R-group IDs; a ligand with
		 * ID -1 is reported as in the scaffold.
		 */
		public String toString() {
			RgMolecule mol = null;
			for (MoleculeGraph testMol = rgroupAtom.getParent();
					testMol != null;
					testMol = testMol.getParent()) {
				if (testMol instanceof RgMolecule) {
					mol = (RgMolecule) testMol;
					break;
				}
			}
			if (mol != null) {
				int rid = mol.rgroupIdOf(rgroupAtom);
				int rid2 = mol.rgroupIdOf(ratomLigand);
				return "atom " + rgroupAtom + " in R" + rid + " attached to: " +
						"atom " +  ratomLigand +
						" in " + (rid2 == -1 ? "scaffold" : "R" + rid2);
			}
			return "" + rgroupAtom + " attached to: " + ratomLigand;
		}
	}
}
