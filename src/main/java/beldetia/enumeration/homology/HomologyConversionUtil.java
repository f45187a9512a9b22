package beldetia.enumeration.homology;

import beldetia.enumeration.ExpansionUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.calculations.MarkushEnumerationPlugin;
import beldetia.marvin.modelling.struc.Substructure3DSearch;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.util.ArrayTools;
import beldetia.util.BondClassifier;
import beldetia.util.ConfigUtils;
import beldetia.util.DotfileUtil;
import beldetia.util.IntVector;
import beldetia.util.RgMoleculeBondClassifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class replaces all the homology groups of the given molecule with an
 * appropriate rgroup definition, either using an internal database or an
 * external file.
 * <p/> For certain homology groups, an optional enumeration representation can
 * be returned as well. This represents an examplar sample of what positions and
 * substituents an enumeration could make in the chemical structure. This can be
 * obtained by setting the corresponding argument in the constructor.
 */
public class HomologyConversionUtil {

    /**
     * Stores the molecule which is to be converted.
     */
    private Molecule origMol = null;
    /**
     * Stores the converted molecule.
     */
    private RgMolecule convMol = null;
    /**
     * Indicates whether the molecule has been converted or this class is used
     * only to calculate an example Rgroup representation.
     */
    private boolean converted = false;
    /**
     * Stores the old indices of the atoms after conversion.<br> Length:
     * size(newMol) <br> Contents: newMol(i) := oldMol(oldIndices(i))
     */
    private int[] oldIndices = null;
    /**
     * Marker alias placed for the duration of the context search only.
     */
    private final String toSearchAlias = "protectingDefinitionSearch";
    private boolean enumerateAll = false;
    private boolean queryMode = false;
    /**
     * To speed up the conversion, already processed homology groups are stored
     * with the
     *
     * <pre>
     *  hg alias_numOfBonds_defPos
     * </pre>
     *
     * and appropriate Rgroup id values.
     */
    private HashMap<String, Integer> hgRgIdMap = null;
    private int rgIDforHG = -1;
    private HashMap<String, ArrayList<Molecule>> hgDefMap = null;
    private ArrayList<MolAtom> atomsToRemove = null;
    /**
     * -1 means not yet computed.
     */
    private int maxRgID = -1;
    private String postfixForNotHadled = "_notHandled";
    private RgMoleculeBondClassifier bondClassifier;
    private static final Logger logger = Logger.getLogger(HomologyConversionUtil.class.getName());
    private static final String ATTACH_PSEUDO = "ATTACH_PSEUDO";
    private static final String ENUMERATION_CLASSIFIER_OBJECT = "enumeration_classifier";

    /**
     * String to mark that homology enumeration property filtering failed
     * for atom, due to no definitions fulfill the required properties
     */
    public static final String PROPERTY_ENUMERATION_FAILURE = "homology_property_enumeration_failure";

    /**
     * Empty constructor. Used for setting the molecule at de-conversion.
     */
    public HomologyConversionUtil() {
    }

    /**
     * Constructor using only the molecule to be converted.
     *
     * @param molecule the molecule which is to be converted.
     */
    public HomologyConversionUtil(Molecule molecule) {
        setMol(molecule);
    }

    /**
     * Constructor setting the molecule and the enumeration mode. The
     * <code>queryMode</code> argument is ignored.
     *
     * @param molecule The molecule which is to be converted.
     * @param enumerateAll Whether to convert all handled homologies for
     * enumeration.
     * @param queryMode Ignored.
     */
    public HomologyConversionUtil(Molecule molecule, boolean enumerateAll, boolean queryMode) {
        // Query mode is always off here, and only the three-argument setMol can turn it on.
        setMol(molecule, enumerateAll, false);
    }

    /**
     * Converts the molecule which was set earlier to this object.
     */
    private void convert() {
        // Resets the per-conversion caches, so Rgroup ids and definitions from an earlier setMol
        // are not reused.
        init();
        // Rgroup counts are re-read on every pass, so Rgroups added while converting are converted
        // too, which handles homologies nested in definitions.
        convertMol(convMol.getRoot());
        for (int i = 0; i < convMol.getRgroupCount(); i++) {
            for (int j = 0; j < convMol.getRgroupMemberCount(i); j++) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Converting Rgroup:" + convMol.getRgroupId(i) + " def:" + j);
                }
                convertMol(convMol.getRgroupMember(i, j));
            }
        }
        // Removal waits until all loops finish so atom positions do not shift while iterating.
        removeDefinitionlessHG();

        if (queryMode) {
            try {
                convMol = enumerateNestedRgr(convMol, true);
            } catch (PluginException ex) {
                throw new IllegalArgumentException("The user-defined homology group definition is not markush enumerable.", ex);
            }
        }

        // Must run last, because the mapping depends on the final atom count.
        calculateMapping();
    }

    private void removeDefinitionlessHG() {
        if (atomsToRemove == null) {
            return;
        }
        for (MolAtom a : atomsToRemove) {
            convMol.removeAtom(a);
        }
        atomsToRemove.clear();
    }

    private void init() {
        hgRgIdMap = new HashMap<String, Integer>();
        hgDefMap = new HashMap<String, ArrayList<Molecule>>();
        atomsToRemove = new ArrayList<MolAtom>();
        maxRgID = -1;
        bondClassifier = null;
    }

    /**
     * Calculates the atom mapping between the old and the converted molecules.
     */
    private void calculateMapping() {
        // Atoms below the original atom count map to themselves, since conversion turns each
        // homology atom into an R-atom in place and adds the definition atoms after the original
        // ones. A newer atom is traced up through the R-atoms that reference its Rgroup until one
        // with an original index is reached. For example, with 5 original atoms and the R-atom at
        // index 3 pointing to Rgroup 10, the members of Rgroup 10 at indices 5 to 7 map to 3.
        int i, max, oldRG;
        int origAtomCount;
        if (origMol instanceof RgMolecule) {
            origAtomCount = ((RgMolecule) origMol).getGraphUnion().getAtomCount();
        } else {
            origAtomCount = origMol.getAtomCount();
        }


        MoleculeGraph graph = convMol.getGraphUnion();


        int atomCount = graph.getAtomCount();
        oldIndices = new int[atomCount];

        for (max = 0; max < atomCount; max++) {
            if (max >= origAtomCount) {
                oldRG = convMol.rgroupIdOf(graph.getAtom(max));
                i = -1;
                // Repeats while the referencing R-atom is itself an added atom, so nested
                // definitions climb to their outermost original R-atom. A root atom beyond the
                // original count (Rgroup -1) or an Rgroup with no referencing R-atom leaves -1 in
                // the map.
                while ((i == -1 || i >= origAtomCount) && oldRG != -1) {
                    i = -1; // for each repeat restart searching in the first atom in rgroupum
                    for (int atomIndex = 0; atomIndex < graph.getAtomCount() && i == -1; ++atomIndex) {
                        if (graph.getAtom(atomIndex).getRgroup() == oldRG) {
                            i = atomIndex;
                            oldRG = convMol.rgroupIdOf(graph.getAtom(atomIndex));
                        }
                    }
                    if (i == -1) {
                        break;
                    } // no referencing R-atom found
                }

                oldIndices[max] = i;
            } else {
                oldIndices[max] = max;
            }
        }

    }

    /**
     * Converts the homology groups of a non-Rgroup molecule.
     *
     * @param molecule
     */
    private void convertMol(Molecule molecule) {
        for (int atomIndex = 0; atomIndex < molecule.getAtomCount(); ++atomIndex) {
            MolAtom homAtom = molecule.getAtom(atomIndex);
            if (homAtom.getAtno() != 136) { // not a homology query atom
                continue;
            }

            String homAliasStr = homAtom.getAliasstr();
            // Convertible homologies are always converted, and handled ones only when enumerating
            // all.
            if (HomologyConstants.isConvertibleHomology(homAliasStr, queryMode)
                    || (enumerateAll
                    && HomologyConstants.isHandledHomology(homAliasStr))) {
                // When enumerating, only marked atoms are converted. Definition atoms are marked
                // on insertion, so nested homologies get converted as well.
                if (!enumerateAll || ExpansionUtil.isMarkedAtom(homAtom)) {
                    convertAtom(homAtom);
                }
            }
        }
    }

    /**
     * Converts a single Qatom with homology aliasstr to the appropriate group
     * definition.
     *
     * @param qAtom the atom which is to be converted.
     */
    private void convertAtom(MolAtom qAtom) {
        String homAliasStr = qAtom.getAliasstr();
        Molecule[][] defs;
        // The new id lies above every id in use. maxRgID is cached and raised by one per added
        // Rgroup.
        int rgID = getMaxRgroupID() + 1;
        // this rgroupid is to be used for the Rgroup component with
        // the attachment points
        rgIDforHG = -1;
        defs = readHomologyRepresentation(qAtom, rgID);
        if (rgIDforHG != -1) {
            rgID = rgIDforHG;
        } else {
            if (defs == null) { // null means that the homology group cannot be converted
                if (!enumerateAll) {
                    // The atom keeps atno 136 and only its alias changes.
                    qAtom.setAliasstr(qAtom.getAliasstr() + postfixForNotHadled);
                }
                return;
            }
            converted = true;

            //handle possible Rgroup definitions for the molecules
            for (int j = 0; j < defs.length; ++j) {
                for (int k = 0; k < defs[j].length; ++k) {
                    if (enumerateAll) {
                        for (int i = 0; i < defs[j][k].getAtomCount(); ++i) {
                            ExpansionUtil.markAtom(defs[j][k].getAtom(i));
                        }
                    }
                    // Row j goes to id rgID + j, and row 0 replaces the atom.
                    convMol.addRgroup(rgID + j, defs[j][k]);
                }
                maxRgID++;
            }

        }

        // Converted in place, so bonds and the atom index stay, as calculateMapping expects.
        qAtom.setAtno(134); // R-atom
        qAtom.setRgroup(rgID);
        qAtom.setAliasstr(HomologyConstants.getAliasStr(homAliasStr, rgID));
    }

    /**
     * Also scans R-atom references, since an R-atom may name an id that has no definition.
     */
    private int getMaxRgroupID() {
        if (maxRgID == -1) {
            int rgCount = convMol.getRgroupCount();

            for (int rgIndex = 0; rgIndex < rgCount; ++rgIndex) {
                if (maxRgID < convMol.getRgroupId(rgIndex)) {
                    maxRgID = convMol.getRgroupId(rgIndex);
                }
            }

            int rootCount = convMol.getGraphUnion().getAtomCount();

            for (int atomIndex = 0; atomIndex < rootCount; ++atomIndex) {
                int rgOfCurrentAtom = convMol.getAtom(atomIndex).getRgroup();

                if (maxRgID < rgOfCurrentAtom) {
                    maxRgID = rgOfCurrentAtom;
                }
            }
        }
        return maxRgID;
    }

    private Molecule[][] readHomologyRepresentation(MolAtom homologyAtom, int rgID) {
        String hgAlias = homologyAtom.getAliasstr();
        Molecule[][] retMol = null;
        int additionalBonds = 0;

        try {
            retMol = readContextSensitiveRepresentation(homologyAtom, rgID, enumerateAll);
            // Null or an empty first row means this atom is not converted.
            if (retMol == null || retMol[0] == null) {
                return null;
            }
            retMol[0] = removeSuperflAtt(retMol[0], homologyAtom);
            return retMol;
        } catch (IOException e) {
            // The IOException is not attached as the cause.
            throw new IllegalArgumentException("Unhandled homology used:" + hgAlias);
        }
    }

    /**
     * attachments counts both the bonds and the attachment points of the homology atom. Every
     * definition's old attachment points are cleared and renumbered from 1 on its own attachment
     * atoms. At least one point is kept even when attachments is 0. For example, 3 needed with 2
     * attachment atoms reassigns points 1 and 2 and searches for point 3. A fourth attachment atom
     * would lose its point.
     */
    private Molecule[] removeSuperflAtt(Molecule[] arrMolecules, MolAtom homologyAtom) {
        int attachments = MolImportUtil.countBondsAndAttachments(homologyAtom);
        // remaining attachment points
        for (int i = 0; i < arrMolecules.length; ++i) {
            Molecule m = arrMolecules[i];
            MolAtom[] atomArrayFromDefinition = MolImportUtil.getAtomsWithAttachments(m);

            for (MolAtom a : atomArrayFromDefinition) {
                MolImportUtil.clearAttachments(a);
            }

            for (int j = 0; (j < attachments || j < 1) && j < atomArrayFromDefinition.length; ++j) {
                atomArrayFromDefinition[j].addRgroupAttachmentPoint(j + 1, 1);
            }

            if (attachments > atomArrayFromDefinition.length) {
                arrMolecules[i] = addRandomAttachmentPoints(m, attachments, homologyAtom.getAliasstr(), atomArrayFromDefinition.length);
            }
        }

        // Definitions that could not take all points come back from addRandomAttachmentPoints as
        // null and are dropped here.
        ArrayList<Molecule> molList = new ArrayList<Molecule>();

        for (Molecule m : arrMolecules) {
            if (m != null) {
                molList.add(m);
            }
        }

        // convert arraylist to array
        Molecule[] retMolecules = new Molecule[molList.size()];
        for (int i = 0; i < retMolecules.length; i++) {
            retMolecules[i] = molList.get(i);
        }

        // With no usable definition, an atom inside an Rgroup added by this conversion is queued
        // for removal. An atom in the root or in an original Rgroup throws instead.
        if (retMolecules.length == 0) {
            // removing definition less homology from the molecule
            if (!isInDefinitionOfHg(homologyAtom)) {
                throw new IllegalArgumentException("No suitable definition with enough free valence sites (" + attachments + ") is found for atom: " + homologyAtom.getAliasstr() + " atom index:" + convMol.indexOf(homologyAtom));
            }
            atomsToRemove.add(homologyAtom);
        }
        return retMolecules;
    }

    private boolean isInDefinitionOfHg(MolAtom homologyAtom) {
        int rgrpCount = 0;
        if (origMol instanceof RgMolecule) {
            rgrpCount = ((RgMolecule) origMol).getRgroupCount();
        }

        // Rgroups with an index at or above the original Rgroup count were added during this
        // conversion.
        if (convMol.rgroupIndexOf(homologyAtom) >= rgrpCount) {
            // homology atom is in nested Rgroup definition
            return true;
        }

        return false;
    }

    /**
     * Adds attachment points numbered previousAttch+1 to attach, each on the next acceptable atom
     * in round-robin order. For example, previousAttch 1 and attach 3 add points 2 and 3. Returns
     * null as soon as one point cannot be placed, and m may already hold the earlier points.
     */
    public static Molecule addRandomAttachmentPoints(Molecule m, int attach, String homAliasStr, int previousAttch) {
        boolean ringOnly = HomologyConstants.isCyclicHomology(homAliasStr);
        boolean aromaticOnly = HomologyConstants.isAromaticHomology(homAliasStr);
        BondClassifier bc = null;
        if (ringOnly) {
            bc = new BondClassifier();
            bc.classify(m);
        }

        int attNumber = -1;
        m.valenceCheck();
        int atCount = m.getAtomCount();
        for (int i = previousAttch + 1; i < attach + 1; i++) {
            boolean currentAttSet = false;
            // The first search starts at atom 0, because attNumber is -1, and ends after checking
            // the last atom. Later searches start after the atom used last and may end on that
            // same atom. Each atom is checked at most once per point, and one atom can take
            // several points if it is the only acceptable one.
            int startAtom = (attNumber + atCount) % atCount;

            while (!currentAttSet) {

                attNumber = (attNumber + 1) % atCount;
                MolAtom at = m.getAtom(attNumber);
                // if the atom being connected to cattachment point is not in
                // ring if the homology group is ring only
                // if the homology group is aromatic-only, then the atom should
                // have an aromatic bond
                // if the homology group is non-atomic and the atom has no free
                // valence, no attachment point can be attached to it
                // if the atom is attachment atom, it cannot be connected
                // neither
                if ((!ringOnly || (bc != null && bc.isRingAtom(attNumber)))
                        && (!aromaticOnly || at.hasAromaticBond())
                        && (at.getImplicitHcount() > 0
                        || HomologyConstants.isAtomicHomology(homAliasStr)
                        || at.isPseudo())
                        && (at.getAtno() != 138)) {
                    currentAttSet = true;
                }

                if (startAtom == attNumber) {
                    break;
                }
            }

            // can't completely attach the attachment points to a molecule
            if (!currentAttSet) {
                return null;
            }

            MolAtom at = m.getAtom(attNumber);

            at.addRgroupAttachmentPoint(i, 1);
            // Refreshes the implicit hydrogen count so the next point sees the valence used by
            // this one.
            m.valenceCheck();
        }

        return m;
    }

    /**
     * Reads (from file) and constructs an appropriate Rgroup
     * expression to represent the given homology group in the given environment
     * of the homology group.
     * <p/> <code>chemical
     * <em>Environment</em>
     * -a1<sub>1</sub>(--a2<sub>1</sub>)
     * ...
     * an<sub>k</sub></code>
     * <p/> <em>start()</em> function as below:
     * <p/> <code>enviroment** : a1-a2-a3-a4-a5-R<sub>1</sub>(
     * ----a6<sub>1</sub>-a7<sub>1</sub>
     * ----a8<sub>1</sub>-a9<sub>1</sub>-a10<sub>1</sub>
     * )a11-a12-a13(-a14)-R<sub>2</sub></code>
     *
     * @param homologyAtom The homology atom being converted.
     * @param rgIDStart The id of the first rgroup if several will be created as
     * the result of the conversion.
     * @param enumerateAll Whether the enumeration-only definitions are also
     * searched.
     * @return
     */
    private Molecule[][] readContextSensitiveRepresentation(MolAtom homologyAtom, int rgIDStart, boolean enumerateAll) throws IOException {
        // The first definition in file order whose root context matches the atom wins. A matching
        // definition with no Rgroups or no atoms means the homology is left undefined there.
        String homAliasStr = homologyAtom.getAliasstr();
        InputStream inp = getDirName(homAliasStr, enumerateAll);
        if (inp == null) {
            throw new IllegalArgumentException("Unhandled homology used:" + homAliasStr);
        }
        try {
            readDefinitionsForHg(inp, homAliasStr);
            Molecule molPrHg = null;
            RgMolecule tmpMol;
            int molIndex = -1;
            while ((molPrHg = getNextDefinition(homAliasStr, ++molIndex)) != null) {
                if (molPrHg instanceof RgMolecule) {
                    tmpMol = (RgMolecule) molPrHg;
                    if (hasSameContext(tmpMol.getRoot(), homologyAtom)) {
                        if (tmpMol.getRgroupCount() == 0 || tmpMol.getAtomCount() == 0) {
                            // the homology is not defined
                            return null;
                        }

                        // When enumerating, an identical earlier conversion stores its Rgroup id
                        // in rgIDforHG and null is returned, so no definitions are added twice.
                        if (isRgIDStoredInMap(homologyAtom, molIndex, rgIDStart)) {
                            return null;
                        }

                        // cloning the RgMolecule -> all the atoms also get cloned
                        // this makes the definition of homology contradictory
                        // resolved here
                        RgMolecule mol = (RgMolecule) tmpMol.cloneMolecule();
                        Molecule[][] readRgroupDefinitions = readRgroupDefinitions(mol, rgIDStart);
                        if (readRgroupDefinitions != null) {
                            // Property filtering applies only to row 0, the group replacing the
                            // atom.
                            readRgroupDefinitions[0] = enforceHomologyProperties(readRgroupDefinitions[0], homologyAtom, tmpMol, mol);
                        }
                        return readRgroupDefinitions;
                    }
                }
            }

        } finally {
            inp.close();
        }
        return null;
    }

    /**
     * An atom without properties keeps every definition. For convertible homologies, properties
     * are copied onto the definitions rather than used as a filter. Otherwise only definitions
     * passing every check remain, and null is returned when none does.
     */
    private Molecule[] enforceHomologyProperties(Molecule[] mols, MolAtom conversionTarget, RgMolecule unclonedGreaterScopeRgr, RgMolecule clonedGreaterScopeRgr) {
        if (conversionTarget.propertyCount() == 0) {
            return mols;
        }

        String homAliasStr = conversionTarget.getAliasstr();
        if (HomologyConstants.isConvertibleHomology(homAliasStr)) {
            copyPropertiesToDefinitions(conversionTarget, mols);
            return mols;
        }

        ArrayList<Molecule> acceptedDefinitions = new ArrayList<Molecule>();

        for (int i = 0; i < mols.length; i++) {
            Molecule definition = mols[i];
            // The definitions are clones, so the member id of the first atom locates the matching
            // uncached member.
            long defId = clonedGreaterScopeRgr.getRgroupMemberID(definition.getAtom(0));
            Molecule unclonedDef = unclonedGreaterScopeRgr.getRgroupMember(clonedGreaterScopeRgr.getRgroupIndex(defId), clonedGreaterScopeRgr.getRgroupMemberIndex(defId));
            HomologyPropertyEnumerationClassifier classifier;
            Object classifierObject = unclonedDef.getPropertyObject(ENUMERATION_CLASSIFIER_OBJECT);

            if (classifierObject instanceof HomologyPropertyEnumerationClassifier) {
                classifier = (HomologyPropertyEnumerationClassifier) classifierObject;
            } else {
                classifier = new HomologyPropertyEnumerationClassifier(definition, HomologyConstants.isCyclicHomology(conversionTarget.getAliasstr()));
                // The classifier is stored on the cached definition, so it is built once per
                // definition and reused for later atoms.
                unclonedDef.setPropertyObject(ENUMERATION_CLASSIFIER_OBJECT, classifier);
            }

            HomologyProperties properties = new HomologyProperties(conversionTarget);


            if (!(HomologyPropertyChecker.isBranchingOK(properties, classifier, 0)
                    && HomologyPropertyChecker.isRingPropOK(properties, classifier, 0)
                    && HomologyPropertyChecker.isDTCountOK(properties, classifier, 0, false)
                    && HomologyPropertyChecker.isSizeOK(properties, classifier, 0)
                    && HomologyPropertyChecker.isTextNoteOK(properties, classifier, 0))) {
                continue;
            }

            definition.setPropertyObject(ENUMERATION_CLASSIFIER_OBJECT, null);
            acceptedDefinitions.add(definition);
        }

        // Null ends up as an unconverted atom. The reason is logged and also kept on the atom
        // under PROPERTY_ENUMERATION_FAILURE. The atom index in the message is 1-based.
        if (acceptedDefinitions.size() == 0) {
            StringBuffer properties = new StringBuffer();
            addHomologyPropertyStrings(properties, conversionTarget);
            String rgroupLabel;
            if (convMol.rgroupIdOf(conversionTarget) > -1) {
                rgroupLabel = String.valueOf(convMol.rgroupIdOf(conversionTarget));
            } else {
                rgroupLabel = "root";
            }

            String message = "No enumeration definitions fulfill the properties of homology atom " + conversionTarget.getAliasstr()
                    + ", atom index: " + (convMol.indexOf(conversionTarget) + 1) + ", rgroup id: " + rgroupLabel + ", properties: " + properties.toString();
            logger.warning(message);
            conversionTarget.putProperty(HomologyConversionUtil.PROPERTY_ENUMERATION_FAILURE, message);
            return null;
        }

        return acceptedDefinitions.toArray(new Molecule[0]);

    }

    /**
     * Only homology atoms in the definitions receive the properties, and existing values under the
     * same keys are overwritten.
     */
    private static void copyPropertiesToDefinitions(MolAtom srcAtom, Molecule[] definitions) {
        Set<String> keys = srcAtom.propertyKeySet();
        for (Molecule def : definitions) {
            int atomCount = def.getAtomCount();
            for (int atomIndex = 0; atomIndex < atomCount; atomIndex++) {
                MolAtom atom = def.getAtom(atomIndex);
                if (!HomologyConstants.isHomology(atom.getAliasstr())) {
                    continue;
                }
                for (String key : keys) {
                    atom.putProperty(key, srcAtom.getProperty(key));
                }
            }
        }
    }

    /**
     * In each Rgroup referenced by a homology R-atom of the root, every definition that holds an
     * R-atom is replaced by its Markush enumeration. The enumeration runs on a copy whose Rgroups
     * were taken before any change, with the definition as the temporary root.
     */
    private static RgMolecule enumerateNestedRgr(RgMolecule source, boolean dontStackOverflow) throws PluginException {
        RgMolecule mol = (RgMolecule) source.cloneMolecule();
        mol.getRoot().removeAll();
        IntVector rgroupIdsNotToProcess = new IntVector();
        for (int i = 0, natom = source.getRoot().getAtomCount(); i < natom; i++) {
            MolAtom atom = source.getRoot().getAtom(i);
            int rgroupId = atom.getRgroup();
            if (atom.getAtno() == 134
                    && !rgroupIdsNotToProcess.contains(rgroupId)
                    && HomologyConstants.aliasToHomology(atom.getAliasstr()) != null) {
                int rgrIdx = source.findRgroupIndex(rgroupId);
                // Runs backwards so removing a definition does not shift members not yet visited,
                // and appended products are not revisited.
                for (int j = source.getRgroupMemberCount(rgrIdx) - 1; j >= 0; j--) {
                    Molecule m = source.getRgroupMember(rgrIdx, j);
                    if (hasRAtom(m)) {
                        //enumerate the current Rgroup
                        Molecule enumRoot = m.cloneMolecule();
                        // Attachment points become marker atoms so they survive the enumeration,
                        // and are turned back afterwards.
                        addAttachPseudoAtoms(enumRoot);
                        mol.setRoot(enumRoot);

                        MarkushEnumerationPlugin plugin = new MarkushEnumerationPlugin();
                        // Only Rgroups are expanded, and homology atoms stay in the products.
                        plugin.setEnumerateHomology(false);
                        plugin.setFilter(null);
                        plugin.setMolecule(mol);
                        plugin.run();
                        Molecule enumMol;
                        while ((enumMol = plugin.getNextStructure()) != null) {
                            removeAttachPseudoAtoms(enumMol);
                            source.addRgroup(rgroupId, enumMol);
                        }

                        //delete the old Rgroup
                        for (int k = m.getAtomCount() - 1; k >= 0; k--) {
                            source.removeAtom(m.getAtom(k));
                        }

                        source = (RgMolecule) ExpansionUtil.fixRgroupDefs(source);
                    }
                }
            }
        }
        return source;
    }

    private static void removeAttachPseudoAtoms(Molecule enumMol) {
        // Runs backwards because atoms are removed during the loop.
        for (int i = enumMol.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = enumMol.getAtom(i);
            String aliasstr = a.getAliasstr();
            if (a.getAtno() == 136 && aliasstr.startsWith(ATTACH_PSEUDO)) {
                // The number after the prefix becomes the attachment point id on the marker's
                // single neighbour. For example, ATTACH_PSEUDO2 gives point 2.
                int attId = Integer.parseInt(aliasstr.substring(ATTACH_PSEUDO.length()));
                a.getLigand(0).addRgroupAttachmentPoint(attId, 1);
                enumMol.removeAtom(a);
            }
        }
    }

    /**
     * Marker numbers follow position in the attachment atom array, not the original point ids. For
     * example, the second attachment atom gets ATTACH_PSEUDO2 and later point 2.
     */
    private static void addAttachPseudoAtoms(Molecule m) {
        //add attachment points as atoms
        MolAtom[] aps = MolImportUtil.getAtomsWithAttachments(m);

        for (int i = 0; i < aps.length; i++) {
            MolAtom ma = new MolAtom(136);
            ma.setAliasstr(ATTACH_PSEUDO + String.valueOf(i + 1));
            MolBond ap = new MolBond(aps[i], ma);
            m.add(ma);
            m.add(ap);
            MolImportUtil.clearAttachments(aps[i]);
        }
    }

    private static boolean hasRAtom(Molecule m) {
        for (int i = 0, n = m.getAtomCount(); i < n; i++) {
            if (m.getAtom(i).getAtno() == 134) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires readDefinitionsForHg to have run for this name. Null past the end stops the
     * caller's loop.
     */
    private Molecule getNextDefinition(String homAliasStr, int molIndex) {
        String trimmedHomName = HomologyConstants.getStandardHomologyName(homAliasStr);

        if (hgDefMap.get(trimmedHomName) == null) {
            throw new IllegalArgumentException("Definition data is not cached for homology: " + trimmedHomName);
        }
        // iterating over the list of already read

        ArrayList<Molecule> defList = hgDefMap.get(trimmedHomName);
        if (molIndex < defList.size()) { // there is a next molecule
            return defList.get(molIndex);
        } else {
            return null;
        }
    }

    /**
     * Definitions are cached per standard homology name, so alias variants share a single read.
     * The caller still opens the stream when cached.
     */
    private void readDefinitionsForHg(InputStream inp, String homAliasStr) throws MolFormatException, IOException {
        String trimmedHomName = HomologyConstants.getStandardHomologyName(homAliasStr);

        if (hgDefMap.containsKey(HomologyConstants.getStandardHomologyName(trimmedHomName))) { // data for the homology group is cached
            return;
        }

        MolImporter mi = new MolImporter(inp);
        Molecule m = null;
        try {
            ArrayList<Molecule> defsPrHg = new ArrayList<Molecule>();
            while ((m = mi.read()) != null) {
                defsPrHg.add(m);
            }

            hgDefMap.put(trimmedHomName, defsPrHg);
        } finally {
            mi.close();
        }
    }

    /**
     * Key example: alias X with 2 bonds, definition index 0 and no string properties gives "X2_0".
     * The first use records rgIDStart, and later uses reuse it. Always false when not enumerating.
     */
    private boolean isRgIDStoredInMap(MolAtom homologyAtom, int molIndex, int rgIDStart) {
        if (!enumerateAll) {
            return false;
        }

        String homAliasStr = homologyAtom.getAliasstr();
        int attachments = MolImportUtil.countBondsAndAttachments(homologyAtom);
        StringBuffer identifier = new StringBuffer();
        identifier.append(homAliasStr);
        identifier.append(attachments);
        identifier.append("_");
        identifier.append(molIndex);

        addHomologyPropertyStrings(identifier, homologyAtom);

        String identifierStr = identifier.toString();
        Integer storedRgID = hgRgIdMap.get(identifierStr);
        if (storedRgID != null) {
            rgIDforHG = storedRgID;
            return true;
        } else {
            hgRgIdMap.put(identifierStr, rgIDStart);
            rgIDforHG = -1;
        }
        return false;
    }

    /**
     * Only String-valued reserved properties count, each followed by a space, so atoms with
     * different values get different cache keys.
     */
    private static void addHomologyPropertyStrings(StringBuffer buff, MolAtom homologyAtom) {
        String[] reservedProperties = HomologyPropertyTypes.getApplicableReservedPropertyNames(homologyAtom);

        for (String p : reservedProperties) {
            Object pObj = homologyAtom.getProperty(p);
            if (pObj instanceof String) {
                buff.append((String) pObj);
                buff.append(" ");
            }
        }
    }

    /**
     * Converts the Rgroups of the given RgMolecule to an Rgroup
     * definition for a {@link Molecule} array. Does not overwrite the Rgroup of
     * the root atoms of the Rgroups. see this at the example
     * <p/> <em>start()</em> function as below:
     * <p/> <code>enviroment** : a1-a2-a3-a4-a5-R<sub>1</sub>(
     * ----a6<sub>1</sub>-a7<sub>1</sub>
     * ----a8<sub>1</sub>-a9<sub>1</sub>-a10<sub>1</sub>
     * )a11-a12-a13(-a14)-R<sub>2</sub></code>
     *
     * @param mol the homology definition
     * @param rgIDStart the id of the first created rgroup
     * @return
     */
    private Molecule[][] readRgroupDefinitions(RgMolecule mol, int rgIDStart) {
        // Row 0 holds the members of the Rgroup referenced by the first R-atom of the definition
        // root, and the other Rgroups fill rows 1 and up in their stored order. Row r is later
        // added under id rgIDStart + r. For example, with the root referencing R2, rgroups R1 and
        // R2 and rgIDStart 7, R2 becomes 7 and R1 becomes 8.
        if (mol.getRgroupCount() <= 0) {
            return null;
        }

        Molecule rootMol = mol.getRoot();
        int rgID = -1;

        for (int rootIndex = 0; rootIndex < rootMol.getAtomCount() && rgID == -1; ++rootIndex) {
            MolAtom atom = rootMol.getAtom(rootIndex);
            if (atom.getAtno() == 134) {
                rgID = atom.getRgroup();
            }
        }

        if (rgID == -1) {
            return null;
        }

        int rgIndex = 1;
        int rgCount = mol.getRgroupCount();
        int[] rgIDMapping = new int[rgCount];
        Molecule[][] rgArray = new Molecule[rgCount][];

        for (int i = 0; i < rgCount; i++) {
            int originalRgID = mol.getRgroupId(i);
            int arrayIndex;

            if (originalRgID == rgID) {
                arrayIndex = 0;
            } else {
                // the index of the rgroup arrays has to be separated from the
                // order of the rgroup id in the original molecule
                // the index in this rgArray should start from one, as the
                // root molecule has been put in the first index
                // the ids of the rgroup indices are calculated as rgID + rgIndex
                // this would result in different rgroup definition ids, if the
                // actual index is not used
                arrayIndex = rgIndex;
                ++rgIndex;
            }

            int memberCount = mol.getRgroupMemberCount(i);
            rgArray[arrayIndex] = new Molecule[memberCount];

            for (int j = 0; j < mol.getRgroupMemberCount(i); ++j) {
                rgArray[arrayIndex][j] = mol.getRgroupMember(i, j);
            }

            rgIDMapping[i] = rgIDStart + arrayIndex;
        }

        // iterating through the definitions and correcting the homology atom Rgroup ids
        if (rgCount > 1) {
            for (int i = 0; i < rgArray.length; i++) {
                for (int j = 0; j < rgArray[i].length; ++j) {
                    for (int k = 0; k < rgArray[i][j].getAtomCount(); ++k) {
                        MolAtom atom = rgArray[i][j].getAtom(k);
                        if (atom.getAtno() != 134) {
                            continue;
                        }

                        atom.setRgroup(rgIDMapping[mol.findRgroupIndex(atom.getRgroup())]);
                    }
                }
            }
        }

        return rgArray;
    }

    /**
     * Looks for an R-atom in the given molecule, then attaches all the
     * attachment points to this atom, after that it is projected against the
     * homologyAtom using Substructure3DSearch. If the attachment points stay
     * the same, the molecules are considered to have the same context.
     *
     * @param rootMol the molecule structure present in the homology definition.
     * @param homologyAtom The atom representing the homology in the examined
     * molecule, that will be converted.
     * @return
     */
    private boolean hasSameContext(Molecule rootMol, MolAtom homologyAtom) {
        // Works on a clone so changing the R-atom does not alter the cached definition.
        rootMol = rootMol.cloneMolecule();
        // first, looking for the R atom in the given molecule
        MolAtom rAtom = null;
        int i = 0;
        for (int atomCount = rootMol.getAtomCount(); i < atomCount; ++i) {
            if (rootMol.getAtom(i).getAtno() == 134) {
                rAtom = rootMol.getAtom(i);
                break;
            }
        }

        if (rAtom == null) {
            throw new IllegalArgumentException("Missing R-atom in homology definition file of atom: "
                    + homologyAtom.getAliasstr());
        }

        if (!isRingpropOK(rAtom, homologyAtom)) {
            return false;
        }
        // change the R atom to something different, in order to be able to
        // distinguish its match in the search problem
        rAtom.setAtno(136);
        rAtom.setAliasstr(toSearchAlias);

        // now saving the homology alias for later use
        String origHomStr = homologyAtom.getAliasstr();

        MolAtom[] rAndChangedAtoms = new MolAtom[2];

        Molecule prTsDef = getPRTsMol(homologyAtom, rAndChangedAtoms);
        int atomIndex = 0;

        for (int count = 0; atomIndex < prTsDef.getAtomCount() && prTsDef.getAtom(atomIndex).getAliasstr() != toSearchAlias; ++atomIndex);

        // this atom will be searched in the molecule being converted
        Substructure3DSearch searchEngine = new Substructure3DSearch();
        searchEngine.setMolecules(rootMol, prTsDef);
        int[] frozenMolArr = ArrayTools.initArrayAndFill(null, rootMol.getAtomCount(), -1);
        // i is the index of the first R-atom in the root, left by the loop above. The frozen match
        // forces it onto the marked atom of the target fragment.
        frozenMolArr[i] = atomIndex;

        searchEngine.setFrozenMatch(frozenMolArr);

        boolean setsAreMutated = searchEngine.findFirst();

        // The alias set by getPRTsMol is restored whatever the search result, before returning.
        homologyAtom.setAliasstr(origHomStr);

        // at this point the R atom is defined and the alias is converted back to
        // homology group alias
        if (rAndChangedAtoms[0] != null && rAndChangedAtoms[1] != null) {
            rAndChangedAtoms[1].setAtno(134);
            rAndChangedAtoms[1].setAliasstr(rAndChangedAtoms[0].getAliasstr());
        }

        return setsAreMutated;
    }

    /**
     * Determines whether the ring proerty of the conversion atom matches
     * the ring status of the atom to be converted: false if the R-atom
     * has a constraint of its ring status, but it occurs in non-ring atom
     *
     * @param rAtom
     * @param conversionAtom
     */
    private boolean isRingpropOK(MolAtom rAtom, MolAtom conversionAtom) {

        // Only an R-atom with a positive "R" or "r" query property constrains the match. Without
        // one, the context check goes on to the search.
        boolean hasRingCondition = rAtom.getQPropAsInt("R") > 0 || rAtom.getQPropAsInt("r") > 0;
        if (!hasRingCondition) {
            return true;
        }

        // Classified once per conversion on first need, and init resets it.
        if (bondClassifier == null) {
            bondClassifier = new RgMoleculeBondClassifier();
            bondClassifier.classify(convMol);
        }

        return bondClassifier.isRingAtom(convMol.indexOf(conversionAtom));
    }

    /**
     * Sets the marker alias on homologyAtom, and the caller restores it. rAndChangedAtoms is an
     * output: [0] is a clone of an R-atom before change and [1] is that R-atom after it was turned
     * into a marker atom. Returns the fragment containing the homology atom, or the root if it
     * lies there.
     */
    private Molecule getPRTsMol(MolAtom homologyAtom, MolAtom[] rAndChangedAtoms) {
        String origAlias = homologyAtom.getAliasstr();

        homologyAtom.setAliasstr(toSearchAlias);
        Molecule prTsDef = null;

        // get the rgMemberId to which this atom belongs to
        long rgMemberId = convMol.getRgroupMemberID(homologyAtom);
        int rgID = convMol.rgroupIdOf(homologyAtom);
        int rgIndex, rgMemberIndex;

        if (rgMemberId == -1) { // the homology atom is in the root molecule itself
            return convMol.getRoot();
        } else {
            rgIndex = convMol.getRgroupIndex(rgMemberId);
            rgMemberIndex = convMol.getRgroupMemberIndex(rgMemberId);
            prTsDef = convMol.getRgroupMember(rgIndex, rgMemberIndex);
        }
        // if it is terminal, its R-atom should be searched
        if (prTsDef.getAtomCount() == 2
                && homologyAtom.getLigand(0).getAtno() == 138) { // terminal atom
            // get the R atom alias, which is connected to the homology atom
            // this Rgroup definition (with only 2 maximum atoms) describes
            // the part of the molecule which is after the homology group
            MoleculeGraph graph = convMol.getGraphUnion();

            for (int i = 0; i < graph.getAtomCount(); ++i) {
                MolAtom a = graph.getAtom(i);

                if (a.getAtno() == 134 && a.getRgroup() == rgID) {
                    rAndChangedAtoms[0] = (MolAtom) a.clone();

                    // changing a back to homology atom, because this atom can be
                    // attached to only one atom on its ligands, which is not
                    // necessarily the one to the Rgroup pointing
                    a.setAtno(136);
                    a.setAliasstr(toSearchAlias);
                    rAndChangedAtoms[1] = a;
                    rgMemberId = convMol.getRgroupMemberID(a);

                    if (rgMemberId == -1) {
                        // the R-atom is in the root molecule itself
                        return convMol.getRoot();
                    } else {
                        rgIndex = convMol.getRgroupIndex(rgMemberId);
                        rgMemberIndex = convMol.getRgroupMemberIndex(rgMemberId);

                        prTsDef = convMol.getRgroupMember(rgIndex, rgMemberIndex);
                    }

                    break;
                }
            }
        }

        // prTsDef can be a molecule or an RgMolecule. In case it is wrapped in
        // an RgMolecule, only the root molecule should be used for the search
        if (prTsDef instanceof RgMolecule) {
            prTsDef = ((RgMolecule) prTsDef).getRoot();
        }

        return prTsDef;
    }

    /**
     * Lookup order: enumeration_only in the dot directory (only when enumerating), then
     * user_def_groups there, then the same two folders on the classpath. Names come from the
     * lower-cased alias, and .mrv is tried before .mrv.gz. The caller closes the returned stream,
     * and null leads to an "Unhandled homology" error.
     */
    private InputStream getDirName(String homAliasStr, boolean enumerationOnly) {
        String[] homNames = HomologyConstants.getAlternativeHomologyNames(homAliasStr.toLowerCase());
        File homDefFile = null;
        String[] choices = {".mrv", ".mrv.gz"};
        // checking all possible filenames occurrences in the enumeration_only folder in the user's home
        if (enumerationOnly) {
            for (String s : choices) {
                for (int i = 0; i < homNames.length && (homDefFile == null || !homDefFile.exists()); ++i) {
                    homDefFile = DotfileUtil.getDotFile("homology/enumeration_only/" + homNames[i] + s);
                }
            }
        }
        // checking all possible filenames occurrences in the user_def_groups folder in the user's home
        for (String s : choices) {
            for (int i = 0; i < homNames.length && (homDefFile == null || !homDefFile.exists()); ++i) {
                homDefFile = DotfileUtil.getDotFile("homology/user_def_groups/" + homNames[i] + s);
            }
        }

        if (homDefFile != null && homDefFile.exists()) {
            try {
                return new FileInputStream(homDefFile);
            } catch (FileNotFoundException e) {
                return null;
            }
        }

        InputStream resStream = null;

        Class baseClass = HomologyConversionUtil.class;
        // checking all possible filenames occurrences in the enumeration_only folder within the classpath
        if (enumerationOnly) {
            for (String s : choices) {
                // The resource is fetched in the update clause, so the null check runs after each
                // attempt.
                for (int i = 0; i < homNames.length && resStream == null; resStream = baseClass.getResourceAsStream("/beldetia/enumeration/homology/enumeration_only/" + homNames[i] + s), ++i);
            }
        }
        // checking all possible filenames occurrences in the user_def_groups folder within the classpath
        for (String s : choices) {
            for (int i = 0; i < homNames.length && resStream == null; resStream = baseClass.getResourceAsStream("/beldetia/enumeration/homology/user_def_groups/" + homNames[i] + s), ++i);
        }

        if (resStream != null) {
            return resStream;
        }

        return null;
    }

    /**
     * Sets the molecule that will be converted.
     *
     * @param mol The molecule which is to be converted.
     * @param enumerateAll Whether to convert all handled homologies for
     * enumeration.
     * @param queryMode Whether the molecule to convert is a query molecule.
     */
    public void setMol(Molecule mol, boolean enumerateAll, boolean queryMode) {
        this.origMol = mol;
        this.converted = false;
        this.enumerateAll = enumerateAll;
        this.queryMode = queryMode;

        if (origMol instanceof RgMolecule) {
            convMol = (RgMolecule) origMol;
        } else {
            convMol = new RgMolecule();
            convMol.setRoot(origMol);
        }

        // cloning the molecule to prevent Rgroup ID sync problems
        convMol = (RgMolecule) convMol.cloneMolecule();


        convert();
    }

    /**
     * Sets the molecule that will be converted.
     *
     * @param mol The molecule which is to be converted.
     */
    public void setMol(Molecule mol) {
        setMol(mol, false, false);
    }

    /**
     * Sets the molecule that is the result of the conversion and the atom
     * mapping between this molecule and the original one.
     *
     * @param newMol the converted molecule
     */
    public void setConvertedMol(Molecule newMol) {
        // For de-conversion the map comes from the converted molecule alone.
        RgMolecule conv = null;
        if (newMol instanceof RgMolecule) {
            conv = (RgMolecule) newMol;
        } else {
            conv = new RgMolecule();
            conv.setRoot(newMol);
        }
        convMol = conv;

        oldIndices = calculateMapFromConverted(conv);
    }

    /**
     * Returns the converted molecule.
     *
     * @return The converted molecule.
     */
    public Molecule getConvertedMol() {
        return convMol;
    }

    /**
     * Returns the atom mapping between the molecule set with setMol and the
     * converted molecule. The length of the array corresponds to the number of
     * atoms in the converted molecule and the ith value in the array is the
     * index of the atom corresponding to the ith atom in the original molecule.
     * <p/> Note: If <code>oldMol</code> is a query molecule, then the mapping
     * is <code>oldMol.indexOf(queryElement) --&gt; newMol.indexOf(
     * queryElement)</code>.
     *
     * @return the new atom indices after the conversion.
     */
    public int[] getMap() {
        return oldIndices;
    }

    /**
     * Returns the number of bonds to be added the atom in the ring to satisfy
     * the aromaticity perception from its original bond number of the root
     * molecule.
     *
     * @param atIndex the index of the homology atom in the structure.
     * @param homBondOrder the lowest bond order the atom takes part in
     * according to its homology. Always 1 or 2.
     * @return the number of bonds which should be added to keep the atom
     * aromatic.
     */
    public static int getAdditionalBondsFromAromatic(int atIndex, int homBondOrder, HomologyPropertyStructureClassifier ring) {
        // Example: with 3 from getQuantityOfBonds for type 4, order 2 gives 1 and order 1 gives 2.
        // Other orders give 0.
        if (homBondOrder == 2) {
            return ring.getQuantityOfBonds(atIndex, 4) >> 1;
        } else if (homBondOrder == 1) {
            int aromCount = ring.getQuantityOfBonds(atIndex, 4);
            return (aromCount >> 1) + (aromCount & 1);
        }

        return 0;
    }

    /**
     * This method is used to get an array of atom indices, so that
     * <code>array(atom index of defMol) = atom index in convMol</code>.
     *
     * @param convMol the converted molecule
     * @return the array of indices
     */
    public static int[] calculateMapFromConverted(RgMolecule convMol) {
        // Atoms of a homology Rgroup, nested ones included, map to that R-atom. An atom already
        // claimed earlier keeps its value, and all others map to themselves.
        StaticRgMolecule offsetter = new StaticRgMolecule(convMol);
        MoleculeGraph graph = convMol.getGraphUnion();



        int atomCount = graph.getAtomCount();
        int[] retArr = null;
        retArr = ArrayTools.initArrayAndFill(retArr, atomCount, -1);

        for (int i = 0; i < atomCount; ++i) {
            if (retArr[i] != -1) {
                continue; // mapping is already set
            }

            retArr[i] = i; // First atom in Rgroup maps to element of rgroup.

            MolAtom a = graph.getAtom(i);
            if (a.getAtno() != 134
                    || HomologyConstants.aliasToHomology(a.getAliasstr()) == null) {
                continue; // non-homology atom
            }

            int[] rgrAtIndices = getRgroupDefinition(a, convMol, offsetter);

            for (int j = 0; j < rgrAtIndices.length; ++j) {
                retArr[rgrAtIndices[j]] = i;
            }
        }

        return retArr;
    } 

    /**
     * Collects the atom indices of all definitions of the Rgroup of the given
     * R-atom, including the nested Rgroups.
     *
     * @param rgrAtom
     * @param conv
     * @param offsetter
     * @return
     */
    private static int[] getRgroupDefinition(MolAtom rgrAtom, RgMolecule conv, StaticRgMolecule offsetter) {
        // Recurses into every R-atom found in the members, so nested Rgroups are included.
        int rgrIdx = conv.findRgroupIndex(rgrAtom.getRgroup());
        IntVector rgrIndices = new IntVector();

        for (int i = 0, memberCount = conv.getRgroupMemberCount(rgrIdx); i < memberCount; ++i) {
            Molecule mol = conv.getRgroupMember(rgrIdx, i);
            int offset = offsetter.getMemberIndex(rgrIdx, i);
            for (int j = 0, atomCount = mol.getAtomCount(); j < atomCount; ++j) {
                MolAtom a = mol.getAtom(j);
                rgrIndices.add(offset + j);
                if (a.getAtno() == 134) {
                    int[] ret = getRgroupDefinition(a, conv, offsetter);
                    for (int k = 0; k < ret.length; ++k) {
                        rgrIndices.add(ret[k]);
                    }
                }
            }
        }

        return rgrIndices.toArray();
    }

    /**
     * Turns each homology R-atom back into a homology atom. With removeNestedRgroups, its Rgroup
     * and every Rgroup reachable from it are deleted, using rgr as a work stack.
     */
    public static void deconvertHomologies(Molecule m, boolean removeNestedRgroups) {
        IntVector rgr = new IntVector();
        for (int i = 0; i < m.getGraphUnion().getAtomCount(); i++) {
            MolAtom atom = m.getAtom(i);
            if (!HomologyConstants.isHomologyRAtom(atom)) {
                continue;
            }
            int rgroupId = atom.getRgroup();
            HomologyConversionUtil.deconvertAtom(atom);
            rgr = new IntVector();
            rgr.add(rgroupId);
            if (removeNestedRgroups && m instanceof RgMolecule) {
                while (rgr.size() > 0) {
                    RgMolecule rm = (RgMolecule) m;
                    int rIndex = rm.findRgroupIndex(rgr.removeLast());
                    if (rIndex == -1) {
                        continue;
                    }
                    for (int j = rm.getRgroupMemberCount(rIndex) - 1; j >= 0; j--) {
                        Molecule definition = rm.getRgroupMember(rIndex, j);
                        for (int k = definition.getAtomCount() - 1; k >= 0; k--) {
                            if (definition.getAtom(k).getAtno() == 134) {
                                int ri = definition.getAtom(k).getRgroup();
                                if (!rgr.contains(ri)) {
                                    rgr.add(ri);
                                }
                            }
                            if (k != 0) {
                                definition.removeAtom(definition.getAtom(k));
                            } else {
                                rm.removeAtom(definition.getAtom(k));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Deconverts the atom if it contains a R-atom which belongs to a homology
     * group. If it is not a recognized homology, it does not make any changes.
     *
     * @param a the deconverted atom
     */
    public static void deconvertAtom(MolAtom a) {
        String alias = a.getAliasstr();
        // A null or unrecognised alias leaves the atom unchanged.
        if (alias == null) {
            return;
        }
        String homology = HomologyConstants.aliasToHomology(alias);
        if (homology == null) {
            return;
        }

        a.setAtno(136);
        a.setAliasstr(homology);
    }

    /**
     * Fields:
     *
     * <ul>
     *  <li><code>e</code>: enumeration </li>
     *  <li><code>q</code>: convert query molecule </li>
     *
     * </ul>
     */
    private static final String NL = System.getProperty("line.separator");
    private static final String HELP = "Usage:" + NL + "  java " + HomologyConversionUtil.class.getName() + NL
            + "       [options] <mol file/string>" + NL
            + "          options: " + NL
            + "                   e: do enumeration, convert all homologies" + NL
            + "                   q: the molecule to convert is a query molecule";

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.print(HELP);
            return;
        }

        int ii = 0;
        boolean doEnum = false;
        boolean doConv = false;
        // A first argument without a dot is always read as options, for example "eq" sets both
        // flags, so a molecule string without a dot cannot come first.
        if (args[0].indexOf(".") == -1) {
            ii = 1;
            args[0] = args[0].toLowerCase();
            doEnum = args[0].indexOf("e") != -1;
            doConv = args[0].indexOf("q") != -1;

        }

        for (int i = ii; i < args.length; i++) {
            Molecule m = ConfigUtils.getQueryMolecule(args[i]);

            HomologyConversionUtil converter = new HomologyConversionUtil();
            converter.setMol(m, doEnum, doConv);
            Molecule converted = converter.getConvertedMol();
            int[] indices = converter.getMap();
            System.out.println(converted.toFormat("mrv"));
            System.out.println("\nMap:\n");
            for (int mapitem : indices) {
                System.out.print("\t" + mapitem);
            }
            System.out.println();
        }
    }
}
