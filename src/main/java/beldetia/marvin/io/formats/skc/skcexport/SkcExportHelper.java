/*
 * Turns a Molecule, with its sgroups, R-groups, reaction data and document graphics, into a tagged
 * binary SKC stream held in memory. write drives the whole export. It clones the molecule and
 * rebuilds the clone's sgroup state: stereo labels become data sgroups, all sgroups are expanded,
 * and multiple sgroups are reset to one copy. It then writes the header, the fragment segments,
 * R-groups, reaction separators and arrow, text boxes and other graphics, and finally a closing
 * flag. Each fragment is regrouped into a tree of Segments so that sgroups sit with the atoms they
 * cover. Atom and bond references inside a segment are written as indices into that segment's
 * object list. All output goes through one SkcWriterHelper, and the methods share field state such
 * as atom counters, superatom maps and segment marks.
 */
package beldetia.marvin.io.formats.skc.skcexport;

import beldetia.marvin.io.formats.skc.utils.ChemUtil;
import beldetia.marvin.io.formats.skc.utils.Coordinate;
import beldetia.marvin.io.formats.skc.utils.MolBondInfo;
import beldetia.marvin.io.formats.skc.utils.Segment;
import beldetia.marvin.io.formats.skc.utils.SgroupBeanInfo;
import beldetia.marvin.io.formats.skc.utils.SgroupUtil;
import beldetia.marvin.io.formats.skc.utils.SuperatomSgroupUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MEllipse;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * common base help class for SKC Export
 */
public class SkcExportHelper {

    /**
     * Records whether each superatom sgroup was expanded or contracted. rebuildSgroupState fills
     * it before expandSgroups runs, so it holds the state the sgroups had before export.
     * exportSuperatomSgroup writes flag 61 only for entries that hold false. The same map is also
     * passed to SuperatomSgroupUtil.
     */
    private Map<Sgroup, Boolean> sgroupContractOrExpandedFlagMap = new HashMap<Sgroup, Boolean>();

    /**
     * Original multiplier of each MultipleSgroup, saved before rebuildSgroupState resets it to 1.
     * exportMultipleSgroup writes this saved value rather than the live one. The map stays null
     * when the molecule has no sgroups.
     */
    private Map<MultipleSgroup, Integer> multiplieres;

    /**
     * Atom lists of connected pieces, keyed by an integer id. rebuildSegments refills it for each
     * fragment with keys 0..n-1. connectPathes merges entries under new, larger keys as sgroups
     * join pieces together.
     */
    private Map<Integer, List<MolAtom>> groupsOfConnectedAtoms = new HashMap<Integer, List<MolAtom>>();

    /**
     * For each connected-piece key, the Segment that currently owns that piece. After a merge,
     * several keys point at the same Segment.
     */
    private Map<Integer, Segment> fragmentMap = new HashMap<Integer, Segment>();

    /**
     * The single writer for the whole export. write creates it around the byte stream that it
     * returns.
     */
    private SkcWriterHelper output;

    /**
     * Next sequential index handed out by exportAtom. It is never reset, so indices keep counting
     * across every segment and nested container of an export.
     */
    private int atomCount = 0;

    /**
     * Export index of each atom, recorded by exportAtom in the order atoms are written.
     */
    private Map<MolAtom, Integer> atomMap = new HashMap<MolAtom, Integer>();

    /**
     * Document that exportFormat reads atom-set colours and fonts from. It is taken from the
     * caller's molecule, or built as a new MDocument from it when that molecule has none.
     */
    private MDocument document;

    /**
     * Working copy that rebuildSgroupState mutates and that every export step reads. Link-node
     * sgroups also take their bonds from it, even when an R-group member is being written.
     */
    private Molecule cmolClone;

    /**
     * Alias strings that exportAtomBaseData treats as pseudo atoms.
     */
    private final List<String> pseudoAtoms = ChemUtil.pseudoAtoms;

    /**
     * Subscripts of all superatom sgroups. An alias found both here and in pseudoAtoms is written
     * under tag 25 instead of 232.
     */
    private List<String> superSubStringList = new ArrayList<String>();

    /**
     * Maps a superatom atom to the objects it stands for; exportSegments refreshes it from
     * sgroupUtil. An atom in this map gets atno 272 in exportAtom. When the atom is also in
     * superAtomBondMap, it gets a nested container of these objects.
     */
    private Map<Object, List<Object>> superAtomMap = new HashMap<Object, List<Object>>();

    /**
     * Maps a superatom atom to its crossing bonds; it is refreshed from sgroupUtil before each
     * superatom-aware segment export.
     */
    private Map<MolAtom, List<MolBond>> superAtomBondMap = new HashMap<MolAtom, List<MolBond>>();

    /**
     * Built in write after rebuildSgroupState, because its constructor receives the two maps that
     * method fills.
     */
    private SuperatomSgroupUtil sgroupUtil = null;

    public SkcExportHelper() {
        super();
    }

    /**
     * Clones the molecule, rebuilds the clone's sgroup state, then writes the sections in a fixed
     * order and ends with flag 20. The returned object is the ByteArrayOutputStream that the
     * writer filled. rebuildSgroupState must run before SuperatomSgroupUtil is constructed, since
     * it fills sgroupContractOrExpandedFlagMap and originalDPoint3Map first.
     */
    public OutputStream write(Molecule cmol) {
        this.cmolClone = cmol.cloneMoleculeWithDocument();
        rebuildSgroupState(cmolClone);
        this.sgroupUtil = new SuperatomSgroupUtil(sgroupContractOrExpandedFlagMap, originalDPoint3Map);
        // The structure comes from the clone, but formats come from the caller's molecule's
        // document. Atom-set colours and fonts are looked up there by set sequence number.
        this.document = cmol.getDocument();
        if (this.document == null) {
            this.document = new MDocument(cmol);
        }
        // The initial buffer size comes from ChemUtil.getFactorValue(10); ByteArrayOutputStream
        // grows past it as needed.
        ByteArrayOutputStream stream = new ByteArrayOutputStream(ChemUtil.getFactorValue(10));
        output = new SkcWriterHelper(stream);
        exportFileHeadData();

        // Segments go before R-groups and reactions, and text boxes go before the other graphics;
        // the stream keeps this order.
        exportSegments(cmolClone);
        exportRgroups(cmolClone);
        exportReactions(cmolClone);

        exportTextBoxes(cmolClone);
        exportGraphicsAndLines(cmolClone);
        // Same flag 20 that closes every segment container. Here it is the last thing written.
        output.outputFlagAndShortData(20);

        return stream;
    }

    /**
     * Writes the stream header, a byte property under tag 1 and a short under tag 2, before any
     * content.
     */
    private void exportFileHeadData() {

        output.outputPropertyArrayData(1, new Object[]{output.convertIntToByte(4)});
        output.outputShortAndFlagData(2, output.convertIntToShort(1));
    }

    /**
     * Static counter shared by every instance. exportAtom increments it before exportAtomBaseData
     * writes it under tag 26, so the first atom written in a process gets 34. Later exports
     * continue from wherever earlier ones stopped.
     */
    private static int atomNumber = 33;

    /**
     * Writes one atom record. It registers the atom's export index, then writes the id flag, the
     * location and each optional property in a fixed order. Each property writer skips its tag
     * when the atom holds the default value. Atoms that are keys of superAtomMap are written with
     * atno 272, which suppresses the element symbol in the plain-atom branch of
     * exportAtomBaseData.
     */
    private void exportAtom(MolAtom molatom) {
        atomMap.put(molatom, atomCount++);
        atomNumber++;
        // id
        output.outputFeatureFlagData(33);
        // Location
        output.outputPropertyArrayData(22,
            new Object[]{Coordinate.getXOfSkc(molatom.getX()), Coordinate.getYOfSkc(molatom.getY())});
        int atno = molatom.getAtno();
        String aliasstr = molatom.getAliasstr();
        String symbol = molatom.getSymbol();
        if (superAtomMap.containsKey(molatom)) {
            atno = 272;
        }
        // Isotope and list data receive the possibly replaced atno, so a superatom's isotope
        // offset is computed from 272.
        exportAtomBaseData(molatom, atno, aliasstr, symbol);
        exportAtomIsotope(molatom, atno);
        exportAtomCharge(molatom);
        exportAtomValence(molatom);
        exportAtomRadical(molatom);
        exportAtomSubstitution(molatom);
        exportAtomValue(molatom);
        exportAtomUnsaturated(molatom);
        exportAtomRingBondCount(molatom);
        exportAtomImplicitNumber(molatom);
        exportAtomRetention(molatom);

        exportAtomAttachData(molatom);
        exportAtomListData(molatom, atno);
        exportAtomMapNumber(molatom);
        exportFormat(molatom.getSetSeq());
    }

    /**
     * Writes element number, symbol or alias, the running atom number, size and template values.
     * Pseudo-atom aliases go to 232, or to 25 when the alias is also a superatom subscript. R#
     * atoms write an R-group reference array (275, 1, id) under 23, or a bare "R" symbol when the
     * id is 0. All other atoms write their symbol unless atno is 272, plus any alias under 25.
     */
    private void exportAtomBaseData(MolAtom molatom, int atno, String aliasstr, String symbol) {

        String stAtomNo = ChemUtil.getAtomSymbolByType(atno);
        // In effect the condition is aliasstr != null || stAtomNo != null. Atoms with neither an
        // alias nor a symbol known to ChemUtil get no element number.
        if (aliasstr != null || (aliasstr == null && stAtomNo != null)) {
            output.outputShortAndFlagData(23, output.convertIntToShort(atno));
        }
        if (pseudoAtoms.contains(aliasstr)) {//pseudo Atom
            if (!superSubStringList.contains(aliasstr)) {
                output.outputSymbolData(232, aliasstr);
            } else {
                output.outputSymbolData(25, aliasstr);
            }
        } else if (symbol.equals("R#")) {
            // An R-group id of 0 means no group is assigned. The array form is used only for a
            // real id, for example (275, 1, 2) for R2.
            int rgroup = molatom.getRgroup();
            if (rgroup != 0) {
                List<Short> list = new ArrayList<Short>();
                list.add(output.convertIntToShort(275));
                list.add(output.convertIntToShort(1));
                // Rgroup id
                list.add(output.convertIntToShort(rgroup));
                output.outputPropertyArrayData(23, list.toArray());
            } else {
                // ATOM_SYMBOL
                //R
                output.outputSymbolData(232, "R");
            }
            //ALIAS
            if (aliasstr != null) {
                output.outputSymbolData(25, aliasstr);
            }

        } else {
            if (atno != 272) {
                //ATOM_SYMBOL
                output.outputSymbolData(232, symbol);
            }
            //ALIAS
            if (aliasstr != null) {
                output.outputSymbolData(25, aliasstr);
            }
        }
        // Written from the static counter after exportAtom has incremented it, so it differs from
        // the per-export index kept in atomMap.
        output.outputShortAndFlagData(26, output.convertIntToShort(atomNumber));
        // molatom size
        output.outputShortAndFlagData(37, output.convertIntToShort(4));

        //Atom Templete
        output.outputShortAndFlagData(208, output.convertIntToShort(15));

    }

    /**
     * Writes the mass number as an offset. The value is 0 when the mass number is exactly twice
     * the element number; otherwise it is massno - 2*atno + 19. Carbon-14 (atno 6, massno 14)
     * gives 14 - 12 + 19 = 21, and nitrogen-14 (atno 7) gives 0. A mass number of 0, meaning
     * unset, writes nothing.
     */
    private void exportAtomIsotope(MolAtom molatom, int atno) {
        int massno = molatom.getMassno();
        if (massno != 0) {
            int negoffset = atno * 2;
            int isotope = 0;
            if (massno == negoffset) {
                isotope = 0;
            } else {
                isotope = massno - negoffset + 19;
            }
            output.outputFlagAndShortAndByteData(29, output.convertIntToByte(isotope));
        }
    }

    /**
     * Charge is written biased by 16: -1 becomes 15 and +2 becomes 18. A zero charge writes
     * nothing.
     */
    private void exportAtomCharge(MolAtom molatom) {
        int charge = molatom.getCharge();
        if (charge != 0) {
            output.outputFlagAndShortAndByteData(27, output.convertIntToByte(charge + 16));
        }
    }

    /**
     * A valence property of -1 means unset and writes nothing. An explicit valence of 0 is sent as
     * 15, and any other value is sent unchanged, so valence 3 writes 3.
     */
    private void exportAtomValence(MolAtom molatom) {
        int valence = molatom.getValenceProp();
        if (valence != -1) {
            // valence=15 indicate no valence
            if (valence == 0) {
                valence = 15;
            }
            output.outputFlagAndShortAndByteData(30, output.convertIntToByte(valence));
        }
    }

    /**
     * Maps the radical code onto the written value: 1 becomes 2, 6 becomes 1, and 10 becomes 3.
     * Any other nonzero code leaves radical at 0, and the range check then drops it.
     */
    private void exportAtomRadical(MolAtom molatom) {
        int radical = 0;
        if (molatom.getRadical() != 0) {
            if (molatom.getRadical() == 1) {
                radical = 2;
            } else if (molatom.getRadical() == 6) {
                radical = 1;
            } else if (molatom.getRadical() == 10) {
                radical = 3;
            }
        }
        if (radical > 0 && radical < 4) {
            output.outputFlagAndShortAndByteData(28, output.convertIntToByte(radical));
        }
    }

    /**
     * Reads the substitution-count query property "s", where -1 means absent. Otherwise the value
     * is shifted up by 3, after 0 is first turned into -1. So s=0 writes 2, s=1 writes 4 and s=2
     * writes 5.
     */
    private void exportAtomSubstitution(MolAtom molatom) {
        int subtention = molatom.getQPropAsInt("s");
        if (subtention != -1) {
            if (subtention == 0) {
                subtention = -1;
            }
            output.outputFlagAndShortAndByteData(32, output.convertIntToByte(subtention + 3));
        }
    }

    /**
     * The extra label is written as text under tag 36 only when it is neither null nor empty.
     */
    private void exportAtomValue(MolAtom molatom) {
        String text = molatom.getExtraLabel();
        if (text != null && !text.equals("")) {
            output.outputSymbolData(36, text);
        }

    }

    /**
     * Any value of the "u" query property other than -1 writes the bare flag 35; the value itself
     * is not stored.
     */
    private void exportAtomUnsaturated(MolAtom molatom) {
        int unsatention = molatom.getQPropAsInt("u");
        if (unsatention != -1) {
            output.outputFlagAndShortData(35);
        }
    }

    /**
     * Reads the ring-bond-count query property "rb", encoded like substitution: 0 is first turned
     * into -1, then 3 is added. So rb=0 writes 2 and rb=3 writes 6, while -1 means the property is
     * absent.
     */
    private void exportAtomRingBondCount(MolAtom molatom) {
        int ringBondCount = molatom.getQPropAsInt("rb");
        if (ringBondCount != -1) {
            if (ringBondCount == 0) {
                ringBondCount = -1;
            }
            output.outputFlagAndShortAndByteData(31, output.convertIntToByte(ringBondCount + 3));
        } else {
            if (ringBondCount == -4) {
                output.outputFlagAndShortAndByteData(31, output.convertIntToByte(ringBondCount + 3));
            }
        }
    }

    /**
     * Only an explicit "h" query value of 0 is written, as flag 34. Any other implicit-hydrogen
     * value produces no output.
     */
    private void exportAtomImplicitNumber(MolAtom molatom) {
        int implicitNumber = molatom.getQPropAsInt("h");
        if (implicitNumber != -1) {
            if (implicitNumber == 0) {
                // no implicit hydrogen
                output.outputFlagAndShortData(34);
            }
        }
    }

    /**
     * The reaction stereo code is written unchanged as a byte when it is nonzero.
     */
    private void exportAtomRetention(MolAtom molatom) {
        int retention = molatom.getReactionStereo();
        if (retention != 0) {
            // retention=0 -> no retention
            output.outputFlagAndShortAndByteData(80, output.convertIntToByte(retention));
        }
    }

    /**
     * Attachment values 1, 2 and 3 are each written unchanged under tag 53. Any other value writes
     * nothing.
     */
    private void exportAtomAttachData(MolAtom molatom) {
        int attach = molatom.getAttach();
        if (attach == 1) {
            output.outputFlagAndShortAndByteData(53, output.convertIntToByte(1));
        } else if (attach == 2) {
            output.outputFlagAndShortAndByteData(53, output.convertIntToByte(2));
        } else if (attach == 3) {
            output.outputFlagAndShortAndByteData(53, output.convertIntToByte(3));
        }
    }

    /**
     * For atom lists, writes a type code under 23 chosen by whether atno is 129; both codes come
     * from ChemUtil. It then writes the list length as a byte and each list entry as a short, in
     * list order. A null list writes nothing.
     */
    private void exportAtomListData(MolAtom molatom, int atno) {
        int[] listindexs = molatom.getList();
        if (listindexs != null) {
            //A-list/L-list
            if (atno == 129) {
                output.outputShortAndFlagData(23, output.convertIntToShort(ChemUtil.getFactorValue(7, -15)));
            } else {
                output.outputShortAndFlagData(23, output.convertIntToShort(ChemUtil.getFactorValue(7, -14)));
            }
            //List len
            output.outputFlagAndShortAndByteData(24, output.convertIntToByte(listindexs.length));
            for (int i = 0; i < listindexs.length; i++) {
                output.outputShortData(output.convertIntToShort(listindexs[i]));

            }
        }
    }

    /**
     * The atom map number is written as a short under 96 when nonzero; 0 means the atom is
     * unmapped.
     */
    private void exportAtomMapNumber(MolAtom molatom) {
        int atomMap = molatom.getAtomMap();
        if (atomMap != 0) {
            output.outputShortAndFlagData(96, output.convertIntToShort(atomMap));
        }
    }

    /**
     * Always writes the atom set's colour, then the font if the set has one. The font record holds
     * the family (a fixed default when null), the size times 10 as a short, and face bits (bold 1,
     * italic 2). A bold italic 14 pt font gives (family, 140, 3). Size 0 is treated as 12, giving
     * 120, and sizes above 72 are capped at 720. Bonds reuse this through their own set sequence.
     */
    private void exportFormat(int setSeq) {
        // Color
        output.outputFlagAndColorData(88, document.getAtomSetColor(setSeq));

        //Font type and size,isBold
        MFont font = document.getAtomSetFont(setSeq);
        if (font != null) {
            String fontName = font.getFamily();
            if (fontName == null) {
                fontName = "Arial";
            }
            int fontFace = 0;
            if (font.isBold()) {
                fontFace |= 1;
            }
            if (font.isItalic()) {
                fontFace |= 2;
            }
            double fontSize = font.getSizeDouble();
            if (fontSize == 0) {
                fontSize = 12;
            }

            if (fontSize > 72) {
                fontSize = 72;
            }

            output.outputPropertyArrayData(11,
                new Object[]{fontName, output.convertDoubleToShort(fontSize * 10.0), output.convertIntToByte(fontFace)});
        }
    }

    /**
     * Segments that buildFinalSegment marked as holding superatom sgroups. A non-empty map makes
     * exportSegments use the superatom-aware writer for the current fragment.
     */
    private Map<Segment, Boolean> sgBoolMap = new HashMap<Segment, Boolean>();

    /**
     * For each fragment of the molecule, builds its segment tree and then picks a writer. If
     * buildFinalSegment marked any segment, the superatom maps are refreshed from sgroupUtil and
     * exportSegmentWithSuperSgroup runs; otherwise exportSingleSegment runs. selectionAtomMap is
     * computed once for all fragments and supplies each fragment's superatom component lists.
     */
    private void exportSegments(Molecule cmol) {
        SelectionMolecule[] fragments = cmol.findFrags();
        Map<SelectionMolecule, List<List<MolAtom>>> selectionAtomMap =
            sgroupUtil.getComponentsOfSeleMolecule(fragments, cmol);
        for (SelectionMolecule seleMol : fragments) {
            Segment rebuildSegments =
                getSegment(seleMol, selectionAtomMap.get(seleMol), cmol);
            if (!sgBoolMap.isEmpty()) {
                superAtomBondMap = sgroupUtil.getSuperatomAndAcrossBondMap();
                superAtomMap = sgroupUtil.getSuperAtomMap();
                exportSegmentWithSuperSgroup(rebuildSegments, cmol);
            } else {
                exportSingleSegment(rebuildSegments, cmol);
            }

            // Clearing the marks here keeps one fragment's marks from switching the next fragment
            // to the superatom writer.
            sgBoolMap.clear();

        }
    }

    /**
     * The order matters. Atoms are first grouped by sgroup, then the special superatom rebuild
     * runs, then buildFinalSegment marks and regroups superatom segments. Only after that are data
     * sgroups pushed down into the child segments that hold their atoms.
     */
    private Segment getSegment(SelectionMolecule seleMol, List<List<MolAtom>> superAtoms, Molecule cmol) {
        Segment rebuildSegments = rebuildSegments(seleMol, cmol);
        sgroupUtil.rebuildSpecialSuperSgroup(rebuildSegments, superAtoms);
        buildFinalSegment(rebuildSegments);
        buildSegmentForDataSgroup(rebuildSegments);
        return rebuildSegments;
    }

    /**
     * Moves data sgroups (type 10) down into child segments. When this segment's own list holds
     * none, the search recurses into its child segments. Otherwise each data sgroup is appended to
     * every direct child segment that holds at least one of its atoms and does not already list
     * it. Each sgroup placed this way is then removed from this list. A data sgroup whose atoms
     * lie in no child stays where it is.
     */
    private void buildSegmentForDataSgroup(Segment rebuildSegments) {
        List<Object> segObjects = rebuildSegments.getObjects();
        List<Sgroup> allDataSgroups =
            getDataSgroupsFromCurrentObjects(segObjects);
        if (allDataSgroups == null || allDataSgroups.isEmpty()) {
            for (int i = 0; i < segObjects.size(); i++) {
                Object obj = segObjects.get(i);
                if (obj instanceof Segment) {
                    Segment segObj = (Segment)obj;
                    buildSegmentForDataSgroup(segObj);
                }
            }
        } else {
            List<Object> allDataSgroupsObjects = new ArrayList<Object>();
            for (int i = 0; i < allDataSgroups.size(); i++) {
                Sgroup sg = allDataSgroups.get(i);
                for (int j = 0; j < segObjects.size(); j++) {
                    Object segObj = segObjects.get(j);

                    if (segObj instanceof Segment) {
                        List<Object> segObjectsInnerSegments =
                            ((Segment)segObj).getObjects();
                        if (segObjectsInnerSegments == null ||
                                segObjectsInnerSegments.isEmpty() ||
                                segObjectsInnerSegments.contains(sg)) {
                            // Empty child segments, and children that already list this sgroup,
                            // are skipped, so the sgroup is never added twice to the same child.
                            continue;
                        } else {
                            if (isSegmentContainDataSgroupAtoms(segObjectsInnerSegments,
                                                                sg)) {
                                //add dataSgroup into segment
                                segObjectsInnerSegments.add(sg);
                                allDataSgroupsObjects.add(sg);
                            }
                        }
                    }
                }
            }
            // Removal waits until after the loops, so the list is not changed while it is being
            // indexed. removeAll also drops an sgroup that was placed into several children.
            segObjects.removeAll(allDataSgroupsObjects);
        }
    }

    /**
     * Returns true as soon as one MolAtom entry in the list belongs to the sgroup. Non-atom
     * entries are ignored, and only a zero versus nonzero count matters.
     */
    private boolean isSegmentContainDataSgroupAtoms(List<Object> segObjectsInnerSegments,
                                                    Sgroup sg) {
        boolean flag = false;
        List<MolAtom> sgAtoms = Arrays.asList(sg.getAtomArray());
        int atomNum = 0;
        for (int indexTmp = 0; indexTmp < segObjectsInnerSegments.size();
                indexTmp++) {
            Object obj = segObjectsInnerSegments.get(indexTmp);
            if (obj instanceof MolAtom && sgAtoms.contains(obj)) {
                atomNum++;
            }
        }
        if (atomNum != 0) {
            flag = true;
        }
        return flag;
    }

    /**
     * Collects Sgroup entries of type 10, the type exportSgroup sends to exportDataSgroup. Returns
     * an empty list, never null.
     */
    private List<Sgroup> getDataSgroupsFromCurrentObjects(List<Object> segObjects) {
        List<Sgroup> sgroups = new ArrayList<Sgroup>();
        for (Object obj : segObjects) {
            if (obj instanceof Sgroup) {
                Sgroup sgroup = (Sgroup)obj;
                if (sgroup.getType() == 10) {
                    sgroups.add((Sgroup)obj);
                }
            }
        }
        return sgroups;
    }

    /**
     * Finds the topmost segments that directly contain superatom sgroups (type 0). If this segment
     * has any, it is marked in sgBoolMap and regrouped. Otherwise each child segment that has some
     * is marked and regrouped, and children without any are searched recursively. A marked segment
     * is not searched further.
     */
    private void buildFinalSegment(Segment rebuildSegments) {

        // rebuild the segment relation using sgroups
        List<Object> segObjects = rebuildSegments.getObjects();
        List<Sgroup> superSgroups = getSuperSgroupsFromCurrentObjects(segObjects);
        if (superSgroups == null || superSgroups.isEmpty()) {
            for (int i = 0; i < segObjects.size(); i++) {
                Object obj = segObjects.get(i);
                if (obj instanceof Segment) {
                    Segment segObj = (Segment)obj;
                    List<Sgroup> superSgroupsInnerSegment =
                        getSuperSgroupsFromCurrentObjects(segObj.getObjects());
                    if (superSgroups == null || superSgroupsInnerSegment.isEmpty()) {
                        buildFinalSegment(segObj);
                    } else {
                        //mark segment
                        sgBoolMap.put(segObj, true);
                        createNewRelationOfSegment(segObj,
                                                   superSgroupsInnerSegment);
                    }
                }
            }
        } else {
            //mark segment
            sgBoolMap.put(rebuildSegments, true);
            createNewRelationOfSegment(rebuildSegments, superSgroups);
        }
    }

    /**
     * Collects type-0 sgroups, the superatom type in exportSgroup. Returns an empty list, never
     * null.
     */
    private List<Sgroup> getSuperSgroupsFromCurrentObjects(List<Object> segObjects) {
        List<Sgroup> sgroups = new ArrayList<Sgroup>();
        for (Object obj : segObjects) {
            if (obj instanceof Sgroup) {
                Sgroup sgroup = (Sgroup)obj;
                if (sgroup.getType() == 0) {
                    sgroups.add((Sgroup)obj);
                }
            }
        }
        return sgroups;
    }

    /**
     * Replaces the segment's object list. Non-superatom sgroups are set aside, and sgroupUtil
     * groups the objects into components. sgroupUtil then builds the new top-level list from those
     * components and the superatom sgroups. The set-aside sgroups are appended at its end, so they
     * follow every atom, bond and child segment.
     */
    private void createNewRelationOfSegment(Segment rebuildSegments,
                                            List<Sgroup> superSgroups) {

        List<Object> segObjects = rebuildSegments.getObjects();
        // step 1. keep the non-superatom sgroups
        List<Sgroup> dataSgroups = getOtherSgroupsFromCurrentObjects(segObjects);
        // step 2. create new relation
        List<List<MolAtom>> allComponents =
            sgroupUtil.getAllComponentsFromObjects(segObjects);

        List<Object> sgObjects =
            sgroupUtil.getFinalTopObjectsOfSegment(allComponents,
                                                   superSgroups,
                                                   rebuildSegments.getObjects());

        if (!(dataSgroups == null || dataSgroups.isEmpty())) {
            sgObjects.addAll(dataSgroups);
        }

        rebuildSegments.setObjects(sgObjects);
    }

    /**
     * Collects every sgroup whose type is not 0, data sgroups included.
     */
    private List<Sgroup> getOtherSgroupsFromCurrentObjects(List<Object> segObjects) {
        List<Sgroup> sgroups = new ArrayList<Sgroup>();
        for (Object obj : segObjects) {
            if (obj instanceof Sgroup) {
                Sgroup sgroup = (Sgroup)obj;
                if (sgroup.getType() != 0) {
                    sgroups.add((Sgroup)obj);
                }
            }
        }
        return sgroups;
    }

    /**
     * Writes a segment container for a tree that holds superatoms, in a single pass over the
     * object list in its order. Atoms are written first within their turn; superatoms with
     * crossing-bond entries also get their crossing bond indices and a nested container of the
     * objects they represent. Bonds, nested segments, sgroups and, after any link-node atom, a
     * link-node sgroup are written in list order. The count under tag 2 is the full list size, so
     * every index written refers to a position in this list.
     */
    private void exportSegmentWithSuperSgroup(Segment segment, Molecule cmol) {
        //define start Ojbect
        output.outputFeatureFlagData(12);
        // graphic location
        output.outputPropertyArrayData(48,
                                       new Object[]{output.convertIntToShort(-1), output.convertIntToShort(-1)});

        // Start contain Object,Contain Atom in Segment and Segment this Segment
        output.outputFlagAndShortData(19);

        List<Object> segObjects = segment.getObjects();
        output.outputShortAndFlagData(2, output.convertIntToShort(segObjects.size()));

        for (Object obj : segObjects) {
            if (obj instanceof MolAtom) {
                MolAtom molatom = (MolAtom)obj;

                //Export Atom Properties
                exportAtom(molatom);
                // export superatom properties
                if(superAtomBondMap.containsKey(molatom)){
                    exportSuperAtomProperties(superAtomBondMap.get(molatom),segObjects);
                    Segment superSegment = new Segment();
                    superSegment.setObjects(superAtomMap.get(molatom));
                    exportSuperAtomObjects(cmol,superSegment);
                }
                
            }
            if (obj instanceof MolBond) {
                MolBond molbond = (MolBond)obj;
                //Export Bond Properties
                exportSingleBond(molbond, segObjects);
            }
            if (obj instanceof Segment) {
                exportSegmentWithSuperSgroup((Segment)obj, cmol);
            }
            if (obj instanceof Sgroup) {
                Sgroup sg = (Sgroup)obj;
                exportSgroup(cmol, sg, segment);
            }
            // link node
            if (obj instanceof MolAtom && ((MolAtom)obj).isLinkNode()) {
                // Link-node bonds are read from cmolClone, not from the molecule passed in. This
                // matters when this method runs for an R-group member.
                exportLinkNodeSgroup(cmolClone, (MolAtom)obj, segment);
            }
        }
        //End Container object
        output.outputFlagAndShortData(20);
    }

    /**
     * Writes tag 60 with the number of crossing bonds, followed by each bond's index in the
     * segment list in reverse order. A null or empty list writes a single 0. Bonds at list
     * positions 4 and 7, in that order, give (2, 7, 4). A bond missing from the list writes -1.
     */
    private void exportSuperAtomProperties(List<MolBond> list, List<Object> objects){
        if(list==null||list.isEmpty()){
            Object[] props=new Object[1];
            props[0]=output.convertIntToByte(0);
            output.outputPropertyArrayData(60, props);
        }else{
            int size=list.size();
            List<Object> propList=new ArrayList<Object>(size+1);
            propList.add(output.convertIntToByte(size));
            for(int i=size-1;i>=0;i--){
                propList.add(output.convertIntToShort(objects.indexOf(list.get(i))));
            }
            output.outputPropertyArrayData(60, propList.toArray());
        }
    }
    
    /**
     * Writes the objects a superatom represents as a nested container (19 … 20) with its own
     * count, so indices inside it are positions in this list. Nested segments go back through
     * exportSegmentWithSuperSgroup. A null object list writes nothing.
     */
    private void exportSuperAtomObjects(Molecule cmol, Segment superSegment){
        List<Object> segObjects=superSegment.getObjects();
        if(segObjects!=null){
            output.outputFlagAndShortData(19);
            output.outputShortAndFlagData(2, output.convertIntToShort(segObjects.size()));
            
            for (Object obj : segObjects) {
                if (obj instanceof MolAtom) {
                    MolAtom molatom = (MolAtom)obj;
                    //Export Atom Properties
                    exportAtom(molatom);
                }
                if (obj instanceof MolBond) {
                    MolBond molbond = (MolBond)obj;
                    //Export Bond Properties
                    exportSingleBond(molbond, segObjects);
                }
                if (obj instanceof Segment) {
                    exportSegmentWithSuperSgroup((Segment)obj, cmol);
                }
                if (obj instanceof Sgroup) {
                    Sgroup sg = (Sgroup)obj;
                    exportSgroup(cmol, sg, superSegment);
                }
                // link node
                if (obj instanceof MolAtom && ((MolAtom)obj).isLinkNode()) {
                    exportLinkNodeSgroup(cmolClone, (MolAtom)obj, superSegment);
                }
            }
            //End Container object
            output.outputFlagAndShortData(20);
        }
    }
    
    /**
     * Writes a segment without superatoms in three passes. All atoms come first, then the
     * segment's bonds via exportBonds, then nested segments, sgroups and link-node sgroups. Bond
     * end indices and sgroup references are positions in this segment's object list, not positions
     * in the order objects were written.
     */
    private void exportSingleSegment(Segment segment, Molecule cmol) {
        //Start Segment,contain Atoms in Segment and Segment this Segment
        output.outputFeatureFlagData(12);

        // graphic location
        output.outputPropertyArrayData(48,
                                       new Object[]{output.convertIntToShort(-1), output.convertIntToShort(-1)});

        // Start contain Object,Contain Atom in Segment
        output.outputFlagAndShortData(19);
        List<Object> segObjects = segment.getObjects();
        output.outputShortAndFlagData(2, output.convertIntToShort(segObjects.size()));

        //Export Atom Properties
        for (Object obj : segObjects) {
            if (obj instanceof MolAtom) {
                MolAtom molatom = (MolAtom)obj;
                exportAtom(molatom);
            }
        }

        //Export Bond Properties
        List<MolBond> bondsOfSegment = segment.getMolBonds();
        exportBonds(bondsOfSegment, segment);

        for (Object obj : segObjects) {
            if (obj instanceof Segment) {
                exportSingleSegment((Segment)obj, cmol);
            }
            if (obj instanceof Sgroup) {
                Sgroup sg = (Sgroup)obj;
                exportSgroup(cmol, sg, segment);
            }
            // link node
            if (obj instanceof MolAtom && ((MolAtom)obj).isLinkNode()) {
                exportLinkNodeSgroup(cmolClone, (MolAtom)obj, segment);
            }

        }
        //End Container object
        output.outputFlagAndShortData(20);
    }

    /**
     * Groups one fragment's atoms around the sgroups that touch it. It collects sgroups with an
     * atom in the fragment, plus sgroups with no atoms; if there are none, the whole fragment
     * becomes one Segment. Otherwise each connected piece gets a key and a Segment, and sgroups
     * are processed children first. Pieces an sgroup only partly covers are merged into one
     * segment, and pieces it fully covers become that segment's children. The last sgroup that
     * produced a segment gives the returned root; this is null when no collected sgroup covers any
     * atom.
     */
    private Segment rebuildSegments(SelectionMolecule seleMol,
                                    Molecule cmol) {
        Sgroup[] sgroupArrays = cmol.getSgroupArray();

        // collect sgroups having atoms in this fragment, and sgroups without atoms
        List<Sgroup> parsedSgroups = new ArrayList<Sgroup>();
        for (Sgroup sgroup : sgroupArrays) {
            MolAtom[] sgAtoms = sgroup.getAtomArray();
            for (MolAtom atom : sgAtoms) {
                if (seleMol.contains(atom)) {
                    //add sgroup into segment;
                    parsedSgroups.add(sgroup);
                    break;
                }
            }
            // Atomless sgroups are collected for every fragment, because they cannot be placed by
            // their atoms.
            if (sgAtoms.length == 0) {
                parsedSgroups.add(sgroup);
            }
        }
        //no Sgroup
        if (parsedSgroups.size() == 0) {
            return new Segment(seleMol);
        }

        // Reset on each call, so keys 0..n-1 refer only to this fragment's connected pieces.
        groupsOfConnectedAtoms = new HashMap<Integer, List<MolAtom>>();
        fragmentMap = new HashMap<Integer, Segment>();
        // Each piece returned by findFrags becomes key i, with its atom list and a Segment built
        // from it.
        MoleculeGraph[] fragments = seleMol.findFrags(MoleculeGraph.class);
        Segment resultSegment = null;

        for (int i = 0; i < fragments.length; i++) {
            MoleculeGraph fgmt = fragments[i];
            //add hashmap for Segment
            Segment segment = new Segment(fgmt);
            groupsOfConnectedAtoms.put(i, Arrays.asList(fgmt.getAtomArray()));
            fragmentMap.put(i, segment);
        }

        List<Sgroup> nodes = new ArrayList<Sgroup>();
        Map<Sgroup, SgroupBeanInfo> beans =
            new HashMap<Sgroup, SgroupBeanInfo>();
        // For each sgroup, a bean records, for each piece key, the sgroup's atoms that lie in that
        // piece (its paths). Child beans are then linked through getChildSgroup. With piece 0 of 5
        // atoms and piece 1 of 3 atoms, an sgroup holding 2 atoms of piece 0 and all of piece 1
        // gets paths {0: 2 atoms, 1: 3 atoms}.
        if (parsedSgroups != null && parsedSgroups.size() > 0) {
            for (Sgroup sgroup : parsedSgroups) {
                nodes.add(sgroup);
                SgroupBeanInfo sgBean = new SgroupBeanInfo();
                sgBean.setSgroup(sgroup);
                MolAtom[] atomArray = sgroup.getAtomArray();
                Map<Integer, List<MolAtom>> refMap =
                    new HashMap<Integer, List<MolAtom>>();
                Set<Integer> keySet = groupsOfConnectedAtoms.keySet();
                for (Integer key : keySet) {
                    List<MolAtom> values = groupsOfConnectedAtoms.get(key);
                    List<MolAtom> tempList = new ArrayList<MolAtom>();
                    for (MolAtom atom : atomArray) {
                        if (values.contains(atom)) {
                            tempList.add(atom);
                        }
                    }
                    if (!tempList.isEmpty()) {
                        refMap.put(key, tempList);
                    }
                }
                sgBean.setPathes(refMap);
                beans.put(sgroup, sgBean);
            }

            for (Sgroup sgroup : parsedSgroups) {
                SgroupBeanInfo sgBeanInfo = beans.get(sgroup);
                int size = sgroup.getChildSgroupCount();
                for (int k = 0; k < size; k++) {
                    SgroupBeanInfo childSgBeanInfo =
                        beans.get(sgroup.getChildSgroup(k));
                    sgBeanInfo.addChildSgroupInfo(childSgBeanInfo);
                }
            }
            // Repeats full passes over the sgroups while any remain unprocessed. An sgroup is
            // taken only once its bean reports its children processed, so inner sgroups receive
            // their segments before the sgroups that enclose them.
            while (!nodes.isEmpty()) {
                for (Sgroup sgroup : parsedSgroups) {
                    SgroupBeanInfo sgBeanInfo = beans.get(sgroup);
                    Segment inputSeg = null;
                    if (!sgBeanInfo.isProcessed() &&
                        sgBeanInfo.isChildrenProcessed()) {
                        sgBeanInfo.setProcessed(true);
                        nodes.remove(sgroup);
                        // Handles paths that cover only part of a piece. The first such piece's
                        // segment becomes inputSeg and receives the atoms and bonds of the other
                        // partial pieces. In the example, piece 0 is the only partial path, so
                        // inputSeg starts as piece 0's segment.
                        Map<Integer, List<MolAtom>> partPathes =
                            getSgroupPathesOfPart(sgBeanInfo);

                        for (Integer pathKey : partPathes.keySet()) {
                            if (inputSeg == null) {
                                inputSeg = fragmentMap.get(pathKey);
                            } else {
                                Segment pathSeg = fragmentMap.get(pathKey);
                                if (pathSeg.getMolAtoms() != null) {
                                    for (MolAtom atom :
                                         pathSeg.getMolAtoms()) {
                                        inputSeg.addAtom(atom);
                                    }
                                }
                                if (pathSeg.getMolBonds() != null) {
                                    for (MolBond bond :
                                         pathSeg.getMolBonds()) {
                                        inputSeg.addBond(bond);
                                    }
                                }
                            }
                        }

                        // Handles paths that cover a whole piece. Each such piece's current
                        // segment becomes a child of inputSeg, which is created empty when there
                        // was no partial path, and the key is remapped to inputSeg. In the
                        // example, piece 1's segment becomes a child of piece 0's segment.
                        Map<Integer, List<MolAtom>> pathes =
                            getSgroupPathes(sgBeanInfo);
                        //merge segment and update hashmap
                        Set<Integer> keySets = pathes.keySet();
                        for (Integer key : keySets) {
                            if (inputSeg == null) {
                                inputSeg = new Segment();
                            }
                            Segment seg = fragmentMap.get(key);
                            inputSeg.addChildSegment(seg);
                            fragmentMap.put(key, inputSeg);
                        }
                        // The sgroup, and any atomless child data sgroups, are placed in the
                        // segment that now owns its atoms. That segment becomes the current
                        // candidate for the returned root.
                        if (inputSeg != null) {
                            inputSeg.addSgroup(sgroup);
                            addChildDataSgroupWithoutAtom(sgroup, inputSeg);
                            resultSegment = inputSeg;
                        }
                        // When the sgroup fully covers more than one piece, their atom lists are
                        // merged under a fresh key one above the current maximum. Each
                        // still-pending bean gets the same merge through its connectPathes, and
                        // the new key maps to inputSeg. With keys 0..2 and full paths {1, 2}, the
                        // new key is 3.
                        int maxRefId = getMax(groupsOfConnectedAtoms.keySet());
                        //update hashmap and merge connectedAtomGroup
                        if (pathes.size() > 1) {
                            connectPathes(pathes.keySet(), maxRefId + 1);

                            for (Sgroup node : nodes) {
                                SgroupBeanInfo nodeSgBeanInfo = beans.get(node);
                                nodeSgBeanInfo.connectPathes(pathes.keySet(),
                                                             maxRefId + 1);
                            }
                            fragmentMap.put(maxRefId + 1, inputSeg);
                        }
                    }
                }
            }
        }
        return resultSegment;
    }

    /**
     * Adds each direct child sgroup of type 10 that has no atoms to the given segment, so atomless
     * data sgroups travel with their parent.
     */
    private void addChildDataSgroupWithoutAtom(Sgroup sgroup, Segment segment) {
        int size = sgroup.getChildSgroupCount();
        if (size != 0) {
            for (int i = 0; i < size; i++) {
                Sgroup cSgroup = sgroup.getChildSgroup(i);

                if (cSgroup.getType() == 10 &&
                    cSgroup.getAtomCount() == 0) {
                    segment.addSgroup(cSgroup);
                }
            }
        }
    }

    /**
     * Writes each bond in list order, resolving its end-atom indices against the segment's full
     * object list.
     */
    private void exportBonds(List<MolBond> bondsOfSegment, Segment seg) {
        for (int i = 0; i < bondsOfSegment.size(); i++) {
            //Export Bond Properties
            exportSingleBond(bondsOfSegment.get(i), seg.getObjects());
        }
    }

    /**
     * Writes one bond record. It writes the id flag, the bond set's colour and font, and the
     * end-atom indices in segObjects (-1 when absent). Then come the topology and either the bold
     * form (flag 82 plus stereo 1, with no order tag) or stereo and order derived from the bond's
     * flags and type. Flag 45 is written only when both end atoms have stereo care. Reaction
     * status is written only when nonzero.
     */
    private void exportSingleBond(MolBond molbond, List<Object> segObjects) {
        // id
        output.outputFeatureFlagData(32);
        // Colour
        exportFormat(molbond.getSetSeq());
        MolAtom atom1 = molbond.getAtom1();
        MolAtom atom2 = molbond.getAtom2();
        int index1 = segObjects.indexOf(atom1);
        int index2 = segObjects.indexOf(atom2);
        // atom ref identifiers
        output.outputPropertyArrayData(39,
                                       new Object[]{output.convertIntToShort(index1),
                                                    output.convertIntToShort(index2)});

        output.outputFlagAndFeatureData(43,
                                        MolBondInfo.getTopology(molbond.getFlags()));

        // both end atoms have stereo care set
        if (atom1.getStereoCare() && atom2.getStereoCare()) {
            output.outputFlagAndShortData(45);
        }
        if (molbond.isBold()) {
            output.outputFlagAndShortAndByteData(82,
                                                 output.convertIntToByte(1));
            output.outputFlagAndFeatureData(41, 1);
        } else {
            output.outputFlagAndFeatureData(41,
                                            MolBondInfo.getBondStereo(molbond.getFlags()));
            output.outputFlagAndFeatureData(40,
                                            MolBondInfo.getBondOrder(molbond.getType()));
        }
        // bond reaction status, written only if not 0
        int bondReactionStatus = MolBondInfo.getSkcBondReactionStatus(molbond.getFlags());
        if (bondReactionStatus != 0) {
            output.outputFlagAndFeatureData(44,
                                            output.convertIntToShort(bondReactionStatus));
        }

    }

    /**
     * Reaction data is written only when the molecule, or the root of an R-group molecule, is an
     * RxnMolecule. The order is reactant separators, then product separators, then the arrow.
     */
    private void exportReactions(Molecule cmol) {
        Molecule root = null;
        if (cmol instanceof RxnMolecule) {
            root = cmol;
        } else if (cmol instanceof RgMolecule) {
            root = ((RgMolecule)cmol).getRoot();
        }
        if (root == null || !(root instanceof RxnMolecule)) {
            return;
        }
        RxnMolecule reaction = (RxnMolecule)root;
        //reactants
        exportReactionReactant(reaction);
        //products
        exportReactionProuct(reaction);
        //arrows
        exportReactionArrow(reaction);

    }

    /**
     * Writes the reaction arrow object, using the first two arrow points as its ends. Type 0 gives
     * value 1, style 1, width 66, length 30 and head 0. Type 1 gives 3, style 1 and head 0. Type 2
     * gives 1, style 17 (written as 3), 62 and 108, head 2, plus shaft space. Type 3 gives 4,
     * style 14, 50 and 100, head 4, plus shaft space. Any other type writes 0 for the value and
     * style, with the 66 by 30 default.
     */
    private void exportReactionArrow(RxnMolecule reaction) {
        DPoint3[] reactionArrows = reaction.getReactionArrow();

        output.outputFeatureFlagData(14);
        // graphic location
        output.outputPropertyArrayData(48,
                                       new Object[]{output.convertIntToShort(-1), output.convertIntToShort(-1)});

        //reaction point
        short xstart = output.convertFloatToShort(Coordinate.getXOfSkc(reactionArrows[0].x));
        short ystart = output.convertFloatToShort(Coordinate.getYOfSkc(reactionArrows[0].y));
        short xend = output.convertFloatToShort(Coordinate.getXOfSkc(reactionArrows[1].x));
        short yend = output.convertFloatToShort(Coordinate.getYOfSkc(reactionArrows[1].y));
        output.outputPropertyArrayData(13,
                                       new Object[]{xstart, ystart, xend, yend});

        //reaction graphics
        int indigoArrowType = 0;
        int arrowStyle = 0;
        double arrowLength = 30.0;
        double arrowWidth = 66.0;
        if (reaction.getReactionArrowType() == 0) {
            indigoArrowType = 1;
            arrowStyle = 1;
        } else if (reaction.getReactionArrowType() == 2) {
            indigoArrowType = 1;
            arrowStyle = 17;
            arrowLength = 108.0;
            arrowWidth = 62.0;
        } else if (reaction.getReactionArrowType() == 1) {
            indigoArrowType = 3;
            arrowStyle = 1;
        } else if (reaction.getReactionArrowType() == 3) {
            indigoArrowType = 4;
            arrowStyle = 14;
            arrowLength = 100.0;
            arrowWidth = 50.0;
        }
        output.outputPropertyArrayData(56,
                                       new Object[]{output.convertIntToByte(indigoArrowType)});

        output.outputPropertyArrayData(57,
                                       new Object[]{getSkcArrowStyle(arrowStyle)});

        Object[] arrowProperties =
            new Object[]{output.convertDoubleToShort(arrowWidth),
                         output.convertDoubleToShort(arrowLength),
                         //begin notch
                         output.convertIntToByte(0),
                         //end notch
                         output.convertIntToByte(0)};
        output.outputPropertyArrayData(229,
                                       arrowProperties);

        // The head value is 2 for style 17 and 3 for styles 15 and 16. It is 4 whenever the arrow
        // type value is 4, and 0 otherwise; later checks override earlier ones.
        byte head_type =
                arrowStyle == 17 ? output.convertIntToByte(2) :
                output.convertIntToByte(0);
        head_type =
                (arrowStyle == 15 || arrowStyle == 16) ? output.convertIntToByte(3) :
                head_type;
        head_type =
                (indigoArrowType == 4) ? output.convertIntToByte(4) :
                head_type;
        output.outputFlagAndShortAndByteData(220,
                                             head_type);
        if (arrowStyle == 16) {
            output.outputFlagAndShortAndByteData(9,
                                                 output.convertIntToByte(1));
        }
        // The shaft-space property holds the float 50 followed by a zero byte.
        if (isArrowNeededShaftSpace(indigoArrowType, arrowStyle)) {
            Object[] headShaftSpaceProperties =
                new Object[]{50.0F,
                             output.convertIntToByte(0)};
            output.outputPropertyArrayData(230,
                                           headShaftSpaceProperties);
        }
    }

    /**
     * Styles 15 and 16 map to 4, and 17 maps to 3. Every other style is written unchanged, so 14
     * stays 14.
     */
    private byte getSkcArrowStyle(int arrowStyle) {
        switch (arrowStyle) {
        case 15:
            return output.convertIntToByte(4);
        case 16:
            return output.convertIntToByte(4);
        case 17:
            return output.convertIntToByte(3);
        default:
            return output.convertIntToByte(arrowStyle);
        }
    }

    /**
     * With two or more reactants, writes one separator at the midpoint of the centres of each
     * adjacent pair, so three reactants give two separators. Flag 8 follows them. With fewer than
     * two reactants nothing is written, not even the flag.
     */
    private void exportReactionReactant(RxnMolecule reaction) {
        int reactantCount = reaction.getReactantCount();
        if (reactantCount < 2) {
            return;
        }
        for (int i = 0; i < reactantCount - 1; i++) {
            exportReactantOrProduct(getMolCenter(reaction.getReactant(i)),
                                    getMolCenter(reaction.getReactant(i + 1)));
        }
        output.outputFlagAndShortData(8);

    }

    /**
     * Product counterpart of exportReactionReactant: one separator per adjacent pair of product
     * centres, then flag 8, and nothing at all for fewer than two products.
     */
    private void exportReactionProuct(RxnMolecule reaction) {
        int productCount = reaction.getProductCount();
        if (productCount < 2) {
            return;
        }
        for (int i = 0; i < productCount - 1; i++) {
            exportReactantOrProduct(getMolCenter(reaction.getProduct(i)),
                                    getMolCenter(reaction.getProduct(i + 1)));
        }
        output.outputFlagAndShortData(8);
    }


    /**
     * Writes an object with id 9, the id exportTextBoxes also uses, whose start and end are both
     * the midpoint of the two centres. The y value is negated here and negated again by
     * convertCoordinateForY, so it is written unchanged. Centres (0, 0) and (4, 2) give (2, 1) for
     * both corners.
     */
    private void exportReactantOrProduct(Coordinate dot1, Coordinate dot2) {
        Coordinate midDot =
            new Coordinate((dot1.getX() + dot2.getX()) / 2, (dot1.getY() + dot2.getY()) / 2);
        // id
        output.outputFeatureFlagData(9);
        // graphic location
        output.outputPropertyArrayData(48,
                                       new Object[]{output.convertIntToShort(-1), output.convertIntToShort(-1)});
        //location start and end
        short xstart = output.convertDoubleToShort(convertCoordinateForX(midDot.getX()));
        short ystart =
            output.convertDoubleToShort(convertCoordinateForY(midDot.getY() * -1));

        short xend = output.convertDoubleToShort(convertCoordinateForX(midDot.getX()));
        short yend =
            output.convertDoubleToShort(convertCoordinateForY(midDot.getY() * -1));
        output.outputPropertyArrayData(13,
                                       new Object[]{xstart, ystart, xend, yend});
        // mark property
        exportReactionBaseData();
    }

    /**
     * Splits the constant 180 into two bytes, using masks and a shift supplied by ChemUtil. It
     * stores them at two ChemUtil-chosen positions in ChemUtil.baseReactionData and writes that
     * whole array under tag 21. The array is ChemUtil's static field and is written into directly,
     * so every call sees and writes the same bytes.
     */
    private void exportReactionBaseData() {
        byte[] baseReactionData = ChemUtil.baseReactionData;
        short flags = output.convertIntToShort(180);

        int leftFlag = flags & ChemUtil.getFactorValue(7, 1);
        baseReactionData[ChemUtil.getFactorValue(5, 3)] =
                output.convertIntToByte(leftFlag);
        int rightFlag = flags & ChemUtil.getFactorValue(15, ChemUtil.getFactorValue(7));
        rightFlag = rightFlag >> ChemUtil.getFactorValue(2);
        baseReactionData[ChemUtil.getFactorValue(5, 2)] =
                output.convertIntToByte(rightFlag);
        output.outputFlagAndByteArrayData(21,
                                          baseReactionData);
    }

    /**
     * Whether the arrow needs the head shaft space property.
     */
    private boolean isArrowNeededShaftSpace(int reactionType, int markerType) {
        // Returns true for arrow type values 4 or 5, or marker styles 15, 16 or 17. For example,
        // value 1 with style 17 gives true, while value 3 with style 1 gives false.
        if (reactionType == 4 || reactionType == 5 || markerType == 15 ||
            markerType == 16) {
            return true;
        } else if (markerType == 17) {
            return true;
        }
        return false;
    }

    /**
     * Dispatches by sgroup type. Type 0 goes to exportSuperatomSgroup, type 10 to
     * exportDataSgroup, and type 1 to exportMultipleSgroup plus bracket format. Types 2–9, 11–13
     * and 15 take the generic path with connectivity, order, label and bracket format. Any other
     * type, 14 included, writes nothing.
     */
    private void exportSgroup(Molecule cmol, Sgroup sgroup, Segment segment) {
        switch (sgroup.getType()) {
        case 0:
            exportSuperatomSgroup(sgroup, segment);
            break;
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 11:
        case 12:
        case 13:
        case 15:
            // Type 1 shares the case group but leaves it early. It gets no connectivity, order or
            // label tags, only the multiple record and the bracket format.
            if (sgroup.getType() == 1) {
                exportMultipleSgroup(sgroup, segment);
                exportSgroupBreaketFormat(sgroup);
                break;
            }
            exportBaseSgroup(sgroup, segment);
            exportSgroupConnectivity(sgroup);
            exportComSgroupOrder(sgroup);
            exportSruSgroupLabel(sgroup);
            exportSgroupBreaketFormat(sgroup);
            break;
        case 10:
            exportDataSgroup(sgroup, segment);
            break;
        default:
            break;
        }
    }

    /**
     * Writes a data sgroup as text, positioned at the sgroup's own point plus 0.5 before
     * conversion to short. An ordinary data sgroup writes its field data, prefixed by the query
     * operator and tag. It then writes the indices of its atoms followed by bonds with both ends
     * inside it, and its field name. Stereo-label sgroups from rebuildSgroupState instead sit
     * 100.5 left of their atom and +1.5 on y, with a stereo text and key. Location tag 13 comes
     * last, with the point repeated as both corners.
     */
    private void exportDataSgroup(Sgroup sgroup, Segment segment) {
        DataSgroup dSgroup = (DataSgroup)sgroup;
        short x = output.convertFloatToShort(Coordinate.getXOfSkc(dSgroup.getX()) + 0.5F);
        short y = output.convertFloatToShort(Coordinate.getYOfSkc(dSgroup.getY()) + 0.5F);
        String fieldName = dSgroup.getFieldName();
        int textFontSize = 1;
        float textFontColor = 1.0F;
        List<Short> atomIds = new ArrayList<Short>();
        output.outputFeatureFlagData(35);

        if (!stereoDataSgroups.contains(dSgroup)) {

            // field data
            String fieldData = dSgroup.getData();
            String fieldOp = dSgroup.getQueryOp();

            // Fop op field data
            String opFieldData = "";
            if (fieldOp != null) {
                opFieldData = fieldOp + " " + fieldData;
            } else {
                opFieldData = fieldData;
            }

            // tag 
            char tag = dSgroup.getTag();
            if (tag != ' ') {
                opFieldData = tag + "=" + opFieldData;
            }

            // atom ids
            List<MolAtom> sgAtoms = Arrays.asList(dSgroup.getAtomArray());
            if (sgAtoms != null) {
                // Each bond of each sgroup atom is gathered once. Only bonds whose two atoms both
                // belong to the sgroup are listed, after all the atoms. Atoms A and B joined by
                // bond b, with B also bonded to an outside atom C, give the indices of A, B, then
                // b.
                List<MolBond> sgBonds = new ArrayList<MolBond>();
                List<Object> objects = segment.getObjects();
                for (MolAtom atom : sgAtoms) {
                    atomIds.add(output.convertIntToShort(objects.indexOf(atom)));
                    for (int i = 0; i < atom.getBondCount(); i++) {
                        MolBond bond = atom.getBond(i);
                        if (!sgBonds.contains(bond)) {
                            sgBonds.add(bond);
                        }
                    }
                }
                for (MolBond bond : sgBonds) {
                    MolAtom atom1 = bond.getAtom1();
                    MolAtom atom2 = bond.getAtom2();
                    if (sgAtoms.contains(atom1) && sgAtoms.contains(atom2)) {
                        atomIds.add(output.convertIntToShort(objects.indexOf(bond)));
                    }
                }
            }

            // text
            output.outputTextContentData(opFieldData, textFontSize,
                                         textFontColor);
            
            output.outputShortAndFlagData(250, output.convertIntToShort(atomIds.size()));
            
            // atom id array
            output.outputShortArrayData(251, atomIds);

            // tag key
            output.outputSymbolData(252, fieldName);

            output.outputFlagAndShortAndByteData(253, output.convertIntToByte(4));
            output.outputSymbolData(254, "");
            output.outputFlagAndShortAndByteData(255, output.convertIntToByte(1));
        } else {
            // stereo atom
            MolAtom atom = atomStereoMap.get(dSgroup);
            // new location
            x = output.convertFloatToShort(Coordinate.getXOfSkc(atom.getX()) -  100.5F);
            y = output.convertFloatToShort(Coordinate.getYOfSkc(atom.getY()) + 1.5F);
            
            // Stereo group type 1 writes "abs", type 2 writes "or" + n and type 3 writes "&" + n,
            // where n is the group number. An OR group 2 therefore shows "or2". The key string
            // written under 252 matches the type, with n appended for types 2 and 3. Other types
            // write neither text nor key.
            int n = atom.getStereoGroupNumber();
            int type = atom.getStereoGroupType();
            // text
            switch (type) {
            case 1:
                output.outputTextContentData("abs", textFontSize, textFontColor);
                break;
            case 2:
                output.outputTextContentData("or" + n, textFontSize, textFontColor);
                break;
            case 3:
                output.outputTextContentData("&" + n, textFontSize, textFontColor);
                break;
            default:
                break;
            }

            // tag key            
            switch (type) {
            case 1:
                output.outputSymbolData(252, "MDL_STEABS");
                break;
            case 2:
                output.outputSymbolData(252, "MDL_STEREL" + n);
                break;
            case 3:
                output.outputSymbolData(252, "MDL_STERAC" + n);
                break;
            default:
                break;
            }
            
            // atom id & atom count & atom id array
            atomIds.add(output.convertIntToShort(segment.getObjects().indexOf(atom)));
            // Stereo labels always reference exactly one atom, so the count written is 1.
            output.outputShortAndFlagData(250, output.convertIntToShort(atomIds.size()));
            output.outputShortArrayData(251, atomIds);
            
            output.outputFlagAndShortAndByteData(253, output.convertIntToByte(0));
            
            output.outputSymbolData(254, "");
            output.outputFlagAndShortAndByteData(255, output.convertIntToByte(1));
        }
        
        // TEXT LOCATION
        output.outputPropertyArrayData(13,
                                       new Object[]{x, y, x, y});
    }

    /**
     * Writes a multiple sgroup record. It writes bracket point pairs (bottom x, y then top x, y
     * for each pair), crossing data, type 16, the multiplier saved in multiplieres, and a bracket
     * kind taken from the first bracket. getBracketPointList is called twice and rebuilds the same
     * lists each time. The first bracket must exist, because getBrackets().get(0) is read.
     */
    private void exportMultipleSgroup(Sgroup sgroup, Segment segment) {
        List<Object> array1 = new ArrayList<Object>();
        //bottom point
        ArrayList<Coordinate> bottomBrackets =
            getBracketPointList(sgroup).get(1);
        //top point
        ArrayList<Coordinate> topBrackets =
            getBracketPointList(sgroup).get(0);

        //  bracket array
        array1.add(output.convertIntToByte(bottomBrackets.size()));
        for (int i = 0; i < bottomBrackets.size(); i++) {
            Coordinate bottomBracket = bottomBrackets.get(i);
            Coordinate topBracket = topBrackets.get(i);
            array1.add(output.convertDoubleToShort(bottomBracket.getX()));
            array1.add(output.convertDoubleToShort(bottomBracket.getY()));
            array1.add(output.convertDoubleToShort(topBracket.getX()));
            array1.add(output.convertDoubleToShort(topBracket.getY()));
        }

        //array2
        List<Object> array2 = new ArrayList<Object>();

        //  crossing bond and atom
        MolBond[] crossBonds = sgroup.findCrossingBonds();
        MolAtom[] crossAtoms = sgroup.getCrossingAtoms(crossBonds);
        List<Object> objects = segment.getObjects();
        // With crossing bonds, the counts are crossing atoms then crossing bonds. Each entry holds
        // a bond index, the crossing atom at the same index, and three zero bytes.
        if (crossBonds != null && crossBonds.length > 0) {
            array2.add(crossAtoms != null ? output.convertIntToByte(crossAtoms.length) : (byte) 0);
            array2.add(crossBonds != null ? output.convertIntToByte(crossBonds.length) : (byte) 0);
            for (int i = 0; i < crossBonds.length; i++) {
                //bond id
                array2.add(output.convertIntToShort(objects.indexOf(crossBonds[i])));
                //atom id
                array2.add(output.convertIntToShort(objects.indexOf(crossAtoms[i])));
                array2.add(output.convertIntToByte(0));
                array2.add(output.convertIntToByte(0));
                array2.add(output.convertIntToByte(0));
            }
        } else {
            // Without crossing bonds, the first count is the number of child segments and the
            // second is 0. Each Segment in the object list adds an entry with bond -1, its list
            // index, and last byte 1.
            List<Segment> children = segment.getChildren();
            array2.add(output.convertIntToByte(children.size()));
            array2.add(output.convertIntToByte(0));

            for (Object obj : objects) {
                if (obj instanceof Segment) {
                    array2.add(output.convertIntToShort(-1));
                    array2.add(output.convertIntToShort(objects.indexOf(obj)));
                    array2.add(output.convertIntToByte(0));
                    array2.add(output.convertIntToByte(0));
                    array2.add(output.convertIntToByte(1));
                }
            }
        }

        MultipleSgroup mSgroup = (MultipleSgroup)sgroup;
        // id
        output.outputFeatureFlagData(34);

        //sgroup array3
        output.outputPropertyArrayData(164,
                                       array2.toArray());

        // type multiple
        output.outputFlagAndShortAndByteData(54,
                                             output.convertIntToByte(16));

        // tag name 10
        output.outputShortAndFlagData(249,
                                      output.convertIntToShort(10));

        //array1(bracket)
        output.outputPropertyArrayData(242,
                                       array1.toArray());

        //multi count
        output.outputShortAndFlagData(244,
                                      output.convertIntToShort(multiplieres.get(mSgroup)));

        // The byte is 0 when the first bracket's type is 1, and 1 otherwise.
        output.outputFlagAndShortAndByteData(247,
                                             output.convertIntToByte(((MBracket)sgroup.getBrackets().get(0)).getType() == 1 ?
                                                                     0 : 1));

    }

    /**
     * Export all sgroups except multiple sgroups.
     */
    private void exportBaseSgroup(Sgroup sgroup, Segment segment) {
        // Generic sgroup writer. The type byte comes from SgroupUtil, and SKC types 3 through 18
        // also get bracket point pairs. The crossing array's first count is crossing atoms plus
        // child segments, and its second is crossing bonds. Each crossing atom is paired with the
        // bond at the same index; a missing bond gives -1 and link byte 1. Child segments follow
        // with bond -1, their list index and byte 1.
        byte skcType = SgroupUtil.getSkcGroupType(sgroup);
        // id
        output.outputFeatureFlagData(34);
        // tag  name
        output.outputShortAndFlagData(249,
                                      output.convertIntToShort(10));
        output.outputFlagAndShortAndByteData(247,
                                             output.convertIntToByte(((MBracket)sgroup.getBrackets().get(0)).getType() == 1 ?
                                                                     0 : 1));
        // type
        output.outputFlagAndShortAndByteData(54,
                                             skcType);

        // common array 1 for expanded sgroups
        if (skcType >= 3 &&
            skcType <= 18) {
            List<Object> array1 = new ArrayList<Object>();
            //bottom point
            ArrayList<Coordinate> bottomBrackets =
                getBracketPointList(sgroup).get(1);
            //top point
            ArrayList<Coordinate> topBrackets =
                getBracketPointList(sgroup).get(0);

            //  bracket array
            array1.add(output.convertIntToByte(bottomBrackets.size()));
            for (int i = 0; i < bottomBrackets.size(); i++) {
                Coordinate bottomBracket = bottomBrackets.get(i);
                Coordinate topBracket = topBrackets.get(i);
                array1.add(output.convertDoubleToShort(bottomBracket.getX()));
                array1.add(output.convertDoubleToShort(bottomBracket.getY()));
                array1.add(output.convertDoubleToShort(topBracket.getX()));
                array1.add(output.convertDoubleToShort(topBracket.getY()));
            }
            output.outputPropertyArrayData(242,
                                           array1.toArray());
        }


        MolBond[] crossBonds = sgroup.findCrossingBonds();
        MolAtom[] crossAtoms = sgroup.getCrossingAtoms(crossBonds);

        List<Segment> segments = segment.getChildren();

        // array 3 Crossing bonds and atoms if any
        List<Object> array3 = new ArrayList<Object>();
        // Two crossing atoms, two crossing bonds and one child segment give counts 3 and 2. Two
        // atom entries and one segment entry follow.
        int size1 = crossAtoms.length + (segments != null ? segments.size() : 0);
        int size2 = crossBonds.length;
        array3.add(output.convertIntToByte(size1));
        array3.add(output.convertIntToByte(size2));

        int n = crossAtoms.length;
        List<Object> objects = segment.getObjects();
        for (int i = 0; i < n; i++) {
            MolAtom atom = crossAtoms[i];
            MolBond bond = i < crossBonds.length ? crossBonds[i] : null;
            //crossing bond id
            array3.add(getBondIndexOfObjectList(objects, bond));
            //crossing atom id
            array3.add(getAtomIndexOfObjectList(objects, atom));
            array3.add(output.convertIntToByte(0));
            array3.add(output.convertIntToByte(0));
            array3.add(getByteValueForLinkNode(bond));
        }

        if (segments != null) {
            for (Segment seg : segments) {
                array3.add(output.convertIntToShort(-1));
                array3.add(output.convertIntToShort(segment.getObjects().indexOf(seg)));
                array3.add(output.convertIntToByte(0));
                array3.add(output.convertIntToByte(0));
                array3.add(output.convertIntToByte(1));
            }
        }
        output.outputPropertyArrayData(164,
                                       array3.toArray());
    }

    /**
     * Connectivity "HT" maps to 0, "HH" to 1 and "EU" to 2. Any other string writes no tag 241.
     */
    private void exportSgroupConnectivity(Sgroup sgroup) {
        String connectivity = SgroupUtil.getSkcConnectivity(sgroup);
        int connectEnum = -1;

        if (connectivity.equals("HT")) {
            connectEnum = 0;
        } else if (connectivity.equals("HH")) {
            connectEnum = 1;
        } else if (connectivity.equals("EU")) {
            connectEnum = 2;
        }

        if (connectEnum > -1) {
            output.outputPropertyArrayData(241,
                                           new Object[]{output.convertIntToByte(connectEnum)});
        }
    }

    /**
     * For type 13 only, every "c" is removed from the subscript and the rest is parsed as the
     * order. "c3" writes 3, and "c" alone writes 0. A remainder that is not an integer makes
     * Integer.parseInt throw NumberFormatException.
     */
    private void exportComSgroupOrder(Sgroup sgroup) {
        if (sgroup.getType() == 13) {
            String  sub = sgroup.getSubscript().replace("c", ""); 
            int value = 0;
            if (!sub.equals("")) {
                value = Integer.parseInt(sub);
            }
            output.outputShortAndFlagData(245,
                                          output.convertIntToShort(value));
        }
    }

    /**
     * For type 2 only, the subscript is written unchanged as the label under 248.
     */
    private void exportSruSgroupLabel(Sgroup sgroup) {
        if (sgroup.getType() == 2) {

            String subscript = sgroup.getSubscript();
            output.outputSymbolData(248, subscript);
        }
    }

    /**
     * Writes bracket format from the first bracket, only when brackets exist and are visible.
     * Thickness is divided by 0.0035277777777777777, truncated, capped at 255, and skipped when
     * exactly 17. Then come the kind (0 for bracket type 1, else 1) and the line colour. Thickness
     * 0.06 gives about 17.008, which truncates to 17, so no tag is written. Thickness 1.0 gives
     * 283, which is capped to 255.
     */
    private void exportSgroupBreaketFormat(Sgroup sgroup) {
        if (sgroup.getBrackets() == null || !sgroup.isBracketVisible()) {
            return;
        }
        MBracket bracket = (MBracket)sgroup.getBrackets().get(0);
        if (bracket == null) {
            return;
        }

        // thickness
        int thickness = 0;
        int thicknessInternal =
            (int)(bracket.getThickness() / 0.0035277777777777777);
        if (thicknessInternal != 17) {
            thickness =
                    thicknessInternal > 255 ?
                    255 : thicknessInternal;
            output.outputFlagAndShortAndByteData(5,
                                                 output.convertIntToByte(thickness));
        }

        // type
        int type = bracket.getType() == 1 ? 0 : 1;
        output.outputFlagAndShortAndByteData(247, output.convertIntToByte(type));

        // color
        output.outputFlagAndColorData(88,
                                      bracket.getLineColor());
    }

    /**
     * Writes a superatom sgroup record: type, subscript as the display name, and flag 61 when
     * sgroupContractOrExpandedFlagMap holds false. Then comes a crossing array in which crossing
     * atoms run from last to first, each paired with the crossing bond at the same index. Child
     * segments follow as entries with bond -1. With neither crossing atoms nor child segments, a
     * single placeholder entry is written (count 1, bond -1, index 0, byte 1).
     */
    private void exportSuperatomSgroup(Sgroup sgroup, Segment segment) {
        SuperatomSgroup sSgroup = (SuperatomSgroup)sgroup;
        // id
        output.outputFeatureFlagData(34);

        // type
        byte skcType = SgroupUtil.getSkcGroupType(sgroup);
        output.outputFlagAndShortAndByteData(54,
                                             skcType);
        // display name

        output.outputSymbolData(52,
                                sSgroup.getSubscript());

        // contracted or expanded status
        if (!sgroupContractOrExpandedFlagMap.get(sgroup)) {
            output.outputFlagAndShortData(61);
        }

        MolBond[] crossBonds = sgroup.findCrossingBonds();
        MolAtom[] crossAtoms = sgroup.getCrossingAtoms(crossBonds);

        List<MolBond> sgBonds = Arrays.asList(crossBonds);
        List<MolAtom> sgAtoms = Arrays.asList(crossAtoms);
        List<Segment> segments = segment.getChildren();
        List<Object> objects = segment.getObjects();
        List<Object> array3 = new ArrayList<Object>();
        if (sgAtoms.size() > 0 || segments.size() > 0) {
            array3.add(output.convertIntToByte(sgAtoms.size() + segments.size()));
            array3.add(output.convertIntToByte(sgBonds.size()));

            for (int i = sgAtoms.size() - 1; i >= 0; i--) {

                // fetch atom
                MolAtom atom = sgAtoms.get(i);

                // fetch bond
                MolBond bond = i < sgBonds.size() ? sgBonds.get(i) : null;
                
                // adjust bond for abbrev structure
                if(bond != null && sgBonds.size() >= 2) {
                    // With two or more crossing bonds, sgroupUtil may supply a bond of the
                    // abbreviated structure in place of the crossing bond. When it returns null,
                    // the original bond is kept.
                    bond = sgroupUtil.getAbbreviationBond(bond) != null ? sgroupUtil.getAbbreviationBond(bond) : bond;
                }

                // write out data
                array3.add(getBondIndexOfObjectList(objects, bond));
                array3.add(getAtomIndexOfObjectList(objects, atom));
                array3.add(output.convertIntToByte(0));
                array3.add(output.convertIntToByte(0));
                array3.add(getByteValueForLinkNode(bond));
            }

            for (Segment seg : segments) {
                array3.add(output.convertIntToShort(-1));
                array3.add(output.convertIntToShort(objects.indexOf(seg)));
                array3.add(output.convertIntToByte(0));
                array3.add(output.convertIntToByte(0));
                array3.add(output.convertIntToByte(1));
            }
        }

        if (sgAtoms.size() == 0 && segments.size() == 0) {
            array3.add(output.convertIntToByte(1));
            array3.add(output.convertIntToByte(sgBonds.size()));
            array3.add(output.convertIntToShort(-1));
            array3.add(output.convertIntToShort(0));
            array3.add(output.convertIntToByte(0));
            array3.add(output.convertIntToByte(0));
            array3.add(output.convertIntToByte(1));
        }

        // sgroup array3
        output.outputPropertyArrayData(164,
                                       array3.toArray());
    }

    /**
     * Writes an R-group definition object when the molecule is an RgMolecule with at least one
     * R-group. For each R-group it records the id, the logic range (">0" when empty), a flag byte
     * and an occurrence value. The anchor point is recomputed for every member, so only the last
     * member of the last R-group decides it.
     */
    private void exportRgroups(Molecule cmol) {
        if (cmol instanceof RgMolecule) {
            RgMolecule rgMol = (RgMolecule)cmol;
            if (rgMol.getRgroupCount() > 0) {

                // object
                output.outputFeatureFlagData(20);

                // rgroup data
                List<Object> rgroupDataList = new ArrayList<Object>();
                rgroupDataList.add(output.convertIntToByte(rgMol.getRgroupCount()));

                // location of the rgroup parent node, taken from the last member
                MPoint point = null;

                // rgroup logic
                for (int i = 0; i < rgMol.getRgroupCount(); i++) {
                    int id = rgMol.getRgroupId(i);
                    rgroupDataList.add(output.convertIntToByte(id));
                                        
                    // alogic
                    String alogic = rgMol.getRlogicRange(i);
                    if (alogic == null || alogic.length() <= 0) {
                        // default is >0
                        alogic = ">0";
                    }
                    rgroupDataList.add(alogic);
                    // attr
                    int attr = rgMol.getRlogic(i);
                    // attribute
                    byte rgroupAttr =
                            ((attr & 0x80000000) != 0) ? output.convertIntToByte(1) : output.convertIntToByte(0);
                    // The flag byte is 1 exactly when bit 31 of the logic word is set.
                    rgroupDataList.add(rgroupAttr);
                    
                    // occurrence
                    int rgroupOccurs = 0;
                    if ((attr & 0x8000) != 0) {
                        rgroupOccurs = (attr >> 16) & 0x7fff;
                    }
                    rgroupDataList.add(output.convertIntToByte(rgroupOccurs));
                    
                    int n = rgMol.getRgroupMemberCount(i);
                    for (int j = 0; j < n; j++) {
                        Molecule gmol = rgMol.getRgroupMember(i, j);
                        // collect the atoms of the member to get its point
                        List<MolAtom> atoms = new ArrayList<MolAtom>();
                        for(int k = 0; k <  gmol.getAtomArray().length; k++) {
                            atoms.add(gmol.getAtomArray()[k]);
                        }
                        point = getPoint3DForRgoup(atoms);                        
                    }
                }

                exportRgroupInforData(rgMol, rgroupDataList, point);
            }

        }
    }

    /**
     * Writes the definition location: the anchor shifted +5 on x and -5 on y before conversion,
     * with both corners equal. Then comes the R-group data array, passed with the extra true
     * argument. For each R-group it writes a container (12, 48, 59, 19, count of members plus one)
     * holding each member's segments. A point object (17) follows at the anchor of that R-group's
     * member atoms, with its R-group id, and flag 20 closes the container.
     */
    private void exportRgroupInforData(RgMolecule rgMol, List<Object> rgroupDataList, MPoint point){
        
        Object[] location =
            new Object[]{output.convertDoubleToShort(Coordinate.getXOfSkc(point.getLocation().x + 5)),
                         output.convertDoubleToShort(Coordinate.getYOfSkc(point.getLocation().y - 5)),
                         output.convertDoubleToShort(Coordinate.getXOfSkc(point.getLocation().x + 5)),
                         output.convertDoubleToShort(Coordinate.getYOfSkc(point.getLocation().y - 5))};
            
        output.outputPropertyArrayData(13, location);            
        
        output.outputPropertyArrayData(50, rgroupDataList.toArray(), true);

        for (int i = 0; i < rgMol.getRgroupCount(); i++) {
            output.outputFeatureFlagData(12);

            // no location
            location =
                    new Object[]{output.convertIntToShort(-1), output.convertIntToShort(-1)};
            output.outputPropertyArrayData(48,
                                           location);

            output.outputPropertyArrayData(59,
                                           new Object[]{output.convertIntToByte(2)});
            // begin
            output.outputFlagAndShortData(19);
            // object array
            int n = rgMol.getRgroupMemberCount(i);
            List<MolAtom> atoms = new ArrayList<MolAtom>();
            output.outputPropertyArrayData(2, new Object[]{output.convertIntToShort(n + 1)});
            for (int j = 0; j < n; j++) {
                Molecule gmol = rgMol.getRgroupMember(i, j);
                // Members go through exportSegments, so they use the same segment building and
                // shared field state as the main molecule.
                exportSegments(gmol);
                // collect the atoms of all members to get the point of the rgroup
                for (int k = 0; k < gmol.getAtomArray().length; k++) {
                    atoms.add(gmol.getAtomArray()[k]);
                }
            }
            
            output.outputFeatureFlagData(17);
            output.outputPropertyArrayData(48,
                                           new Object[]{output.convertIntToShort(-1), output.convertIntToShort(0)});
            // point object location
            point = getPoint3DForRgoup(atoms);
            output.outputPropertyArrayData(13,
                                           new Object[]{output.convertDoubleToShort(Coordinate.getXOfSkc(point.getLocation().x)), output.convertDoubleToShort(Coordinate.getYOfSkc(point.getLocation().y)),
                                                        output.convertDoubleToShort(Coordinate.getXOfSkc(point.getLocation().x)), output.convertDoubleToShort(Coordinate.getYOfSkc(point.getLocation().y))});            
            // rgroup id
            output.outputFlagAndShortAndByteData(49, output.convertIntToByte(rgMol.getRgroupId(i)));
            
            output.outputFlagAndShortData(20);
        }
    }
    
    /**
     * Computes an anchor point to the left of the atoms. x is the leftmost atom's x minus 2.5, y
     * is the mean of that atom's y and the largest y, and z is the leftmost atom's z. Atoms (1,
     * 0), (3, 4) and (2, 2) give (-1.5, 2, z of the first). Atoms that share a coordinate value
     * overwrite one another in the lookup maps, so the last one listed wins.
     */
    private MPoint getPoint3DForRgoup(List<MolAtom> atoms){
        int size = atoms.size();
        double[] xCoord = new double[size];
        double[] yCoord = new double[size];
        
        Map<Double, MolAtom> xAtom = new HashMap<Double, MolAtom>();
        Map<Double, MolAtom> yAtom = new HashMap<Double, MolAtom>();
        for(int i = 0; i < size; i++) {
            MolAtom atom = atoms.get(i);
            double x = atom.getX();
            xCoord[i] = x;
            xAtom.put(x, atom);
            double y = atom.getY();
            yCoord[i] = y;
            yAtom.put(y, atom);
        }
        
        Arrays.sort(xCoord);
        Arrays.sort(yCoord);
        
        MolAtom a1 = xAtom.get(xCoord[0]);
        MolAtom a2 = yAtom.get(yCoord[size-1]);
                        
        double x = a1.getX();
        double y = (a1.getY() + a2.getY())/2;                    
        double z = a1.getZ();
        
        return new MPoint(x-2.5, y, z);            
    }
    
    /**
     * Walks the document's objects. Rectangles and their subclasses go to processRectangle, MEFlow
     * objects go to exportMEFlow, and other polylines go to processFlow. processFlow receives the
     * colour (line colour, else colour) and thickness computed here. Text boxes have already been
     * handled by exportTextBoxes.
     */
    private void exportGraphicsAndLines(Molecule cmol) {
        //Arrows Brackets Flows and GraphicContainer
        MDocument mDoc = cmol.getDocument();
        if (mDoc == null) {
            mDoc = new MDocument(cmol);
        }
        int n = mDoc.getObjectCount();
        for (int i = 0; i < n; i++) {
            MObject obj = cmol.getDocument().getObject(i);
            if (obj instanceof MPolyline) {
                Color lineColor = ((MPolyline)obj).getLineColor() == null ?
                    ((MPolyline)obj).getColor() :
                    ((MPolyline)obj).getLineColor();
                int thickness =
                    output.convertDoubleToInt(((MPolyline)obj).getThickness() /
                                              0.0035277777777777777);
                // The thickness quotient is capped at 255; the value 17 is left as it is.
                if (thickness != 17) {
                    thickness = thickness > 255 ? 255 : thickness;
                }

                if (obj instanceof MRectangle) {
                    processRectangle(obj);
                } else if (obj instanceof MEFlow) {
                    exportMEFlow((MEFlow)obj);
                } else { // Flows
                    processFlow((MPolyline)obj, lineColor, thickness);
                }
            }
        }

    }

    /**
     * A straight polyline (arc angle 0) is written as one flow object per consecutive point pair.
     * Each object holds colour, thickness, arrow properties, no graphic location, and the pair's
     * two endpoints. Three points give the pairs 0–1 and 1–2, and the loop stops after the pair
     * that ends at the last point. Curved polylines go to exportMEFlow.
     */
    private void processFlow(MPolyline polyLine, Color lineColor,
                              int thickness) {
        if (polyLine.getArcAngle() == 0) {
            MPoint[] ps = polyLine.getPoints();
            for (int j = 0; j < ps.length; j++) {
                Coordinate point1 =
                    new Coordinate().getSkcPoint3d(ps[j].getLocation().x,
                                                    ps[j].getLocation().y,
                                                    ps[j].getLocation().z);
                Coordinate point2 =
                    new Coordinate().getSkcPoint3d(ps[j + 1].getLocation().x,
                                                    ps[j + 1].getLocation().y,
                                                    ps[j + 1].getLocation().z);

                // flow id
                output.outputFeatureFlagData(4);
                //Color
                output.outputFlagAndColorData(88,
                                              lineColor);
                //thickness
                output.outputFlagAndShortAndByteData(5,
                                                     output.convertIntToByte(thickness));
                //Arrow Info
                exportArrowProperties(polyLine);
                // no location
                Object[] location =
                    new Object[]{output.convertIntToShort(-1), output.convertIntToShort(-1)};
                output.outputPropertyArrayData(48,
                                               location);
                // point
                Object[] points =
                    new Object[]{output.convertDoubleToShort(point1.getX()), output.convertDoubleToShort(point1.getY()),
                                 output.convertDoubleToShort(point2.getX()), output.convertDoubleToShort(point2.getY())};
                output.outputPropertyArrayData(13,
                                               points);
                // Stops once the pair ending at the last point has been written.
                if (j == ps.length - 2) {
                    break;
                }
            }
        } else {
            exportMEFlow(polyLine);
        }
    }

    /**
     * Uses corners 0 and 2 of the rectangle as its two points in SKC units, then dispatches by
     * type. Brackets, ellipses and rounded rectangles are tested before the plain-rectangle
     * fallback, so each gets its own id. Text boxes are skipped here.
     */
    private void processRectangle(MObject obj) {
        MRectangle rect = (MRectangle)obj;
        MPoint[] ps = rect.getPoints();
        Coordinate point1 =
            new Coordinate().getSkcPoint3d(ps[0].getLocation().x,
                                            ps[0].getLocation().y,
                                            ps[0].getLocation().z);
        Coordinate point2 =
            new Coordinate().getSkcPoint3d(ps[2].getLocation().x,
                                            ps[2].getLocation().y,
                                            ps[2].getLocation().z);
        if (obj instanceof MBracket) {
            exportBracket(obj);
        } else if (obj instanceof MTextBox) {
            // text boxes are exported by exportTextBoxes
        } else if (obj instanceof MEllipse) {
            exprotEllipse(rect, point1, point2);
        } else if (obj instanceof MRoundedRectangle) {
            exportRoundedRectangle(obj, rect, point1, point2);
        } else {
            exportRectangleFormat(rect, point1, point2);
        }
    }

    /**
     * Writes a plain rectangle with id 2. Stroke colour is written only when a line colour or
     * colour is set. A background is written as 89 with fill 1; without one, fill is 0. Thickness
     * is written only when positive after conversion, and the two corner points follow.
     */
    private void exportRectangleFormat(MRectangle obj, Coordinate point1,
                                       Coordinate point2) {
        // Rect id
        output.outputFeatureFlagData(2);
        // line colour
        if (obj.getLineColor() != null || obj.getColor() != null) {
            output.outputFlagAndColorData(88,
                                          (obj.getLineColor() == null ?
                                           obj.getColor() :
                                           obj.getLineColor()));
        }
        // background color
        if (obj.getBackground() != null) {
            output.outputFlagAndColorData(89,
                                          obj.getBackground());
        }
        // filled type
        int filled = obj.getBackground() != null ? 1 : 0;
        output.outputFlagAndShortAndByteData(9,
                                             output.convertIntToByte(filled));
        // Thickness
        int thickness =
            (int)(obj.getThickness() / 0.0035277777777777777);
        // The quotient is truncated and capped at 255. Unlike bracket format, a result of 17 is
        // still written here, since only positivity is checked.
        if (thickness != 17) {
            thickness = thickness > 255 ? 255 : thickness;
        }
        if (thickness > 0) {
            output.outputFlagAndShortAndByteData(5,
                                                 output.convertIntToByte(thickness));
        }
        // Points
        if (point1 != null && point2 != null) {
            Object[] locs =
                new Object[]{output.convertDoubleToShort(point1.getX()), output.convertDoubleToShort(point1.getY()),
                             output.convertDoubleToShort(point2.getX()),
                             output.convertDoubleToShort(point2.getY())};
            output.outputPropertyArrayData(13, locs);
        }
    }

    /**
     * Writes a rounded rectangle with id 3. It is like a plain rectangle, except the stroke colour
     * is always written. It adds the corner radius from the "arcWidth" and "arcHeight" attributes,
     * each parsed as a double and multiplied by 288, so "0.5" becomes 144. A missing or
     * non-numeric attribute makes the Double constructor throw.
     */
    private void exportRoundedRectangle(MObject obj, MRectangle rect,
                                        Coordinate point1, Coordinate point2) {
        MRoundedRectangle rRect = (MRoundedRectangle)obj;
        // RoundedRect id
        output.outputFeatureFlagData(3);
        // line stroke color
        output.outputFlagAndColorData(88,
                                      (rect.getLineColor() == null ?
                                       rect.getColor() :
                                       rect.getLineColor()));
        // bgcolor
        if (rect.getBackground() != null) {
            output.outputFlagAndColorData(89,
                                          rect.getBackground());
        }
        // filled type
        int filled = rect.getBackground() != null ? 1 : 0;
        output.outputFlagAndShortAndByteData(9,
                                             output.convertIntToByte(filled));
        // Thickness
        int thickness =
            output.convertDoubleToInt(rect.getThickness() / 0.0035277777777777777);
        if (thickness != 17) {
            thickness = thickness > 255 ? 255 : thickness;
        }
        if (thickness > 0) {
            output.outputFlagAndShortAndByteData(5,
                                                 output.convertIntToByte(thickness));
        }
        // points
        if (point1 != null && point2 != null) {
            Object[] locs =
                new Object[]{output.convertDoubleToShort(point1.getX()), output.convertDoubleToShort(point1.getY()),
                             output.convertDoubleToShort(point2.getX()),
                             output.convertDoubleToShort(point2.getY())};
            output.outputPropertyArrayData(13, locs);
        }
        // curve radius
        Coordinate curveRadius =
            new Coordinate(new Double(rRect.getAttribute("arcWidth")).doubleValue() *
                           288.0,
                           new Double(rRect.getAttribute("arcHeight")).doubleValue() *
                           288.0);

        output.outputCoordinateData(15, curveRadius);
    }

    /**
     * Writes an ellipse with id 6. Stroke colour is always written; background and fill follow the
     * plain-rectangle rules, thickness is written when positive, and the bounding corners come
     * last.
     */
    private void exprotEllipse(MRectangle obj, Coordinate point1,
                               Coordinate point2) {
        // Ellipse id
        output.outputFeatureFlagData(6);
        // stroke color
        output.outputFlagAndColorData(88,
                                      (obj.getLineColor() == null ?
                                       obj.getColor() : obj.getLineColor()));
        // bgcolor
        if (obj.getBackground() != null) {
            output.outputFlagAndColorData(89,
                                          obj.getBackground());
        }
        // filled type
        int filled = obj.getBackground() != null ? 1 : 0;
        output.outputFlagAndShortAndByteData(9,
                                             output.convertIntToByte(filled));
        // Thickness
        int thickness =
            (int)(obj.getThickness() / 0.0035277777777777777);
        if (thickness != 17) {
            thickness = thickness > 255 ? 255 : thickness;
        }
        if (thickness > 0) {
            output.outputFlagAndShortAndByteData(5,
                                                 output.convertIntToByte(thickness));
        }
        // Points
        if (point1 != null && point2 != null) {
            Object[] locs =
                new Object[]{output.convertDoubleToShort(point1.getX()), output.convertDoubleToShort(point1.getY()),
                             output.convertDoubleToShort(point2.getX()),
                             output.convertDoubleToShort(point2.getY())};
            output.outputPropertyArrayData(13, locs);
        }
    }

    /**
     * Writes a standalone bracket with id 34, type 17, the bracket kind, point pairs and an empty
     * crossing array (counts 0 and 0). Orientation 5 takes two pairs: points 3 and 1 as tops, 0
     * and 2 as bottoms. Orientation 4 takes one pair, point 0 as top and point 3 as bottom. Any
     * other orientation writes count 0 and no points.
     */
    private void exportBracket(MObject brkt) {
        MBracket bracket = (MBracket)brkt;
        // id
        output.outputFeatureFlagData(34);
        // tag name
        output.outputShortAndFlagData(249,
                                      output.convertIntToShort(10));
        output.outputFlagAndShortAndByteData(247,
                                             output.convertIntToByte(bracket.getType() == 1 ?
                                                                     0 : 1));
        // tag type
        output.outputFlagAndShortAndByteData(54,
                                             output.convertIntToByte(17));

        List<Coordinate> toplist = new ArrayList<Coordinate>();
        List<Coordinate> bottomlist = new ArrayList<Coordinate>();
        Coordinate tempPoint = new Coordinate();
        if (bracket.getBracketOrientation() == 5) {
            //gets the oposite points
            toplist.add(0,
                        tempPoint.getSkcPoint3d(bracket.getPoints()[3].getLocation().x,
                                                bracket.getPoints()[3].getLocation().y,
                                                0));
            toplist.add(1,
                        tempPoint.getSkcPoint3d(bracket.getPoints()[1].getLocation().x,
                                                bracket.getPoints()[1].getLocation().y,
                                                0));

            bottomlist.add(0,
                           tempPoint.getSkcPoint3d(bracket.getPoints()[0].getLocation().x,
                                                   bracket.getPoints()[0].getLocation().y,
                                                   0));
            bottomlist.add(1,
                           tempPoint.getSkcPoint3d(bracket.getPoints()[2].getLocation().x,
                                                   bracket.getPoints()[2].getLocation().y,
                                                   0));
        } else if (bracket.getBracketOrientation() == 4) {
            toplist.add(tempPoint.getSkcPoint3d(bracket.getPoints()[0].getLocation().x,
                                                bracket.getPoints()[0].getLocation().y,
                                                0));
            bottomlist.add(tempPoint.getSkcPoint3d(bracket.getPoints()[3].getLocation().x,
                                                   bracket.getPoints()[3].getLocation().y,
                                                   0));
        }
        //array1
        List<Object> locList = new ArrayList<Object>();

        locList.add(output.convertIntToByte(bottomlist.size()));

        for (int i = 0; i < bottomlist.size(); i++) {
            //Bottom point
            Coordinate bottomLoc = bottomlist.get(i);
            Coordinate topLoc = toplist.get(i);
            locList.add(output.convertDoubleToShort(bottomLoc.getX()));
            locList.add(output.convertDoubleToShort(bottomLoc.getY()));
            locList.add(output.convertDoubleToShort(topLoc.getX()));
            locList.add(output.convertDoubleToShort(topLoc.getY()));
        }
        output.outputPropertyArrayData(242,
                                       locList.toArray());

        List<Object> array3 = new ArrayList<Object>();
        int size1 = 0;
        int size2 = 0;
        array3.add(output.convertIntToByte(size1));
        array3.add(output.convertIntToByte(size2));
        output.outputPropertyArrayData(164,
                                       array3.toArray());
    }

    /**
     * Writes a curved arrow with id 24, but only when the arc angle's magnitude is at most 360.
     * The bounding box runs from the arc centre minus the radius to the centre plus the radius.
     * Arrow properties follow, then the end point, start point, arc midpoint and centre, all in
     * SKC units. Centre (0, 0) with radius 2 gives box corners (-2, 2) and (2, -2) before
     * conversion.
     */
    private void exportMEFlow(MPolyline obj) {
        Color lineColor = obj.getLineColor() == null ?
            obj.getColor() :
            obj.getLineColor();

        int thickness =
            (int)(obj.getThickness() / 0.0035277777777777777);
        if (thickness != 17) {
            thickness = thickness > 255 ? 255 : thickness;
        }

        MPoint[] ps = obj.getPoints();
        double arcRadius = obj.getArcRadius(null);
        Coordinate point1 =
            new Coordinate().getSkcPoint3d(ps[0].getLocation().x,
                                            ps[0].getLocation().y,
                                            ps[0].getLocation().y);
        Coordinate point2 =
            new Coordinate().getSkcPoint3d(ps[1].getLocation().x,
                                            ps[1].getLocation().y,
                                            ps[1].getLocation().y);

        // The arc centre is derived from the end point, the start point and the arc angle, in that
        // argument order.
        DPoint3 center =
            MPolyline.getArcCenter(ps[1].getLocation(), ps[0].getLocation(),
                                   obj.getArcAngle());
        Coordinate centerCoordinate =
            new Coordinate().getSkcPoint3d(center.x, center.y, center.y);

        Coordinate point3 =
            new Coordinate().getSkcPoint3d(obj.getMidPointLocation(0, null).x,
                                            obj.getMidPointLocation(0, null).y,
                                            obj.getMidPointLocation(0, null).y);

        Coordinate point4 =
            new Coordinate().getSkcPoint3d(center.x - arcRadius,
                                            center.y + arcRadius,
                                            center.y + arcRadius);
        Coordinate point5 =
            new Coordinate().getSkcPoint3d(center.x + arcRadius,
                                            center.y - arcRadius,
                                            center.y - arcRadius);
        if (Math.abs(obj.getArcAngle()) <= 360) {
            // flow id
            output.outputFeatureFlagData(24);
            //Color
            output.outputFlagAndColorData(88,
                                          lineColor);
            //thickness
            output.outputFlagAndShortAndByteData(5,
                                                 output.convertIntToByte(thickness));
            Object[] locs =
                new Object[]{output.convertDoubleToShort(point4.getX()), output.convertDoubleToShort(point4.getY()),
                             output.convertDoubleToShort(point5.getX()),
                             output.convertDoubleToShort(point5.getY())};
            output.outputPropertyArrayData(13, locs);
            //Arrow Info
            exportArrowProperties(obj);
            //start,end point
            Object[] points =
                new Object[]{output.convertDoubleToShort(point2.getX()), output.convertDoubleToShort(point2.getY()),
                             output.convertDoubleToShort(point1.getX()),
                             output.convertDoubleToShort(point1.getY()),
                             output.convertDoubleToShort(point3.getX()),
                             output.convertDoubleToShort(point3.getY()),
                             output.convertDoubleToShort(centerCoordinate.getX()),
                             output.convertDoubleToShort(centerCoordinate.getY())};
            output.outputPropertyArrayData(205, points);
        }
    }

    /**
     * Writes each text box whose RTF content is non-empty as id 9. Corners 0 and 2 are written as
     * its location when both exist. Then come the RTF with the alignment style value, the font
     * scale divided by 10, and background (89) and colour (88) when set.
     */
    private void exportTextBoxes(Molecule cmol) {
        MDocument mDoc = cmol.getDocument();
        if (mDoc == null) {
            mDoc = new MDocument(cmol);
        }
        int n = mDoc.getObjectCount();
        for (int i = 0; i < n; i++) {
            MObject obj = mDoc.getObject(i);
            if (obj instanceof MTextBox) {
                MTextBox tb = (MTextBox)obj;
                String html = getTextContent(tb);
                int skcStyle = getTextFactorValue(tb);
                if (html != null && html.length() > 0) {
                    // text id
                    output.outputFeatureFlagData(9);
                    MPoint[] mps = tb.getPoints();
                    if (mps != null && mps[0] != null && mps[2] != null) {
                        short x1 = output.convertFloatToShort(Coordinate.getXOfSkc(mps[0].getLocation().x));
                        short y1 = output.convertFloatToShort(Coordinate.getYOfSkc(mps[0].getLocation().y));
                        //x2,y2
                        short x2 = output.convertFloatToShort(Coordinate.getXOfSkc(mps[2].getLocation().x));
                        short y2 = output.convertFloatToShort(Coordinate.getYOfSkc(mps[2].getLocation().y));
                        //text location
                        Object[] points = new Object[]{x1, y1, x2, y2};
                        output.outputPropertyArrayData(13,
                                                       points);
                    }
                    // contents
                    output.outputTextContentData(html, skcStyle,
                                                 output.convertDoubleToFloat(((double)tb.getFontScale()) / 10));
                    //bgColor
                    if (tb.getBackground() != null) {
                        output.outputFlagAndColorData(89,
                                                      tb.getBackground());
                    }
                    if (tb.getColor() != null) {
                        output.outputFlagAndColorData(88,
                                                      tb.getColor());
                    }
                }
            }
        }
    }

    /**
     * Starts from a ChemUtil base value and ORs in one alignment bit. Horizontal alignment 1 adds
     * 2 and alignment 2 adds 4. Alignment 0 maps to 3, which falls to the default branch like any
     * other value and adds 1.
     */
    private int getTextFactorValue(MTextBox tb) {
        int skcValue = ChemUtil.getFactorValue(3);
        // horizontal alignment
        int align = 0;
        switch (tb.getHorizontalAlignment()) {
        case 0:
            align = 3;
            break;
        case 1:
            align = 2;
            break;
        case 2:
            align = 4;
            break;
        default:
            break;
        }
        
        switch (align) {
        case 4:
            skcValue |= 4;
            break;
        case 2:
            skcValue |= 2;
            break;
        default:
            skcValue |= 1;
            break;
        }
        
        return skcValue;
    }

    // RTF text content for SKC
    private String getTextContent(MTextBox tb) {
        // Assembles the RTF document: header, font table, body built during the font pass, then
        // the closing brace. A default family and one other section family give entries \f0 and
        // \f1, and each entry reuses its code as its \fcharset value. Font-table entries follow
        // HashMap iteration order, not code order.
        StringBuilder sbBody = new StringBuilder();

        StringBuilder sbHeader = new StringBuilder();
        Map<String, Integer> fontTable =
            populateTextHeadContent(tb, sbBody);
        StringBuilder sbFontTable = new StringBuilder();
        for (String fontFamily : fontTable.keySet()) {
            sbFontTable.append(" {\\f" + fontTable.get(fontFamily));
            sbFontTable.append("\\fcharset" + fontTable.get(fontFamily));
            sbFontTable.append(" " + fontFamily + ";}\n");
        }

        sbFontTable.append("}");

        sbHeader.append("{\\rtf1\\defformat\\pc \n");// RTF version
        sbHeader.append("{\\fonttbl \n");
        sbHeader.append(sbFontTable);
        sbHeader.append(sbBody);
        sbHeader.append("}");
        return sbHeader.toString();
    }

    /**
     * Builds the RTF body section by section and returns a map from family to code. The default
     * family is code 0, and new families are numbered in the order first met. Each section resets
     * with \plain, then sets its font code, doubled size (12 pt gives \fs24), \b and \i. These
     * come from its own font, or from the default font when it has none and its attribute set is
     * 0. Sub-level -1 adds \sub and sub-level 1 adds \super.
     */
    private Map<String, Integer>
    populateTextHeadContent(MTextBox tb, StringBuilder sbBody) {

        MTextDocument textDoc = tb.getTextDocument();
        MFont defaultFont = textDoc.getDefaultFont();
        int fontcode = 0;
        Map<String, Integer> fontTable = new HashMap<String, Integer>();
        fontTable.put(defaultFont.getFamily(), fontcode++);
        for (int i = 0; i < textDoc.getSectionCount(); ++i) {
            MTextDocument.Section sec = tb.getTextDocument().getSection(i);
            MTextAttributes ta = sec.getAttributes();
            MFont sectionFont = ta.getBaseFont();
            if (sectionFont != null &&
                !fontTable.containsKey(sectionFont.getFamily())) {
                fontTable.put(sectionFont.getFamily(), fontcode++);
            }
            sbBody.append("\n\\plain \n");
            if (sectionFont != null) {

                sbBody.append("\\f").append(fontTable.get(sectionFont.getFamily()));

                sbBody.append("\\fs").append(((int)sectionFont.getSizeDouble()) *
                                             2 + " ");

                if (sectionFont.isBold())
                    sbBody.append("\\b ");
                if (sectionFont.isItalic())
                    sbBody.append("\\i ");
            } else if (ta.getSet() == 0) {
                // Set section default font
                sbBody.append("\\f").append(fontTable.get(defaultFont.getFamily()));
                sbBody.append("\\fs").append(((int)defaultFont.getSizeDouble()) *
                                             2 + " ");
                if (defaultFont.isBold())
                    sbBody.append("\\b ");
                if (defaultFont.isItalic())
                    sbBody.append("\\i ");
            }
            if (ta.getSubLevel() == -1) // \sub is subscript
                sbBody.append("\\sub ");
            if (ta.getSubLevel() == 1) // \super is superscript
                sbBody.append("\\super ");
            String text = sec.getString();
            // Braces are escaped and newlines become paragraph marks, so "a{b}" followed by a
            // newline and "c" becomes "a\{b\}\par c".
            text =
                    text.replaceAll("\\{", "\\\\{").replaceAll("\\}", "\\\\}").replaceAll("\\n", "\\\\par ");

            sbBody.append(text);
        }
        return fontTable;
    }

    /** 
     * Coordinates of the bracket points of the sgroup 
     * result[0]: top brackets 
     * result[1]: bottom brackets         
     */
    private ArrayList<ArrayList<Coordinate>>
    getBracketPointList(Sgroup sgroup) {
        // Collects bracket endpoints in SKC units: result 0 holds tops and result 1 holds bottoms.
        // Orientation 5 brackets insert their pair at positions 0 and 1, so each later such
        // bracket lands ahead of earlier ones. Orientation 4 brackets append one point to each
        // list, and other orientations add nothing. Null brackets give two empty lists.
        ArrayList<ArrayList<Coordinate>> result =
            new ArrayList<ArrayList<Coordinate>>();
        ArrayList<Coordinate> topBrackets = new ArrayList<Coordinate>();
        ArrayList<Coordinate> bottomBrackets = new ArrayList<Coordinate>();
        ArrayList<MObject> brackets = sgroup.getBrackets();
        if (brackets != null) {
            for (MObject obj : brackets) {
                MBracket b = (MBracket)obj;
                Coordinate tempPoint = new Coordinate();
                if (b.getBracketOrientation() == 5) {
                    //gets the oposite points
                    topBrackets.add(0,
                                    tempPoint.getSkcPoint3d(b.getPoints()[3].getLocation().x,
                                                            b.getPoints()[3].getLocation().y,
                                                            0));
                    topBrackets.add(1,
                                    tempPoint.getSkcPoint3d(b.getPoints()[1].getLocation().x,
                                                            b.getPoints()[1].getLocation().y,
                                                            0));

                    bottomBrackets.add(0,
                                       tempPoint.getSkcPoint3d(b.getPoints()[0].getLocation().x,
                                                               b.getPoints()[0].getLocation().y,
                                                               0));
                    bottomBrackets.add(1,
                                       tempPoint.getSkcPoint3d(b.getPoints()[2].getLocation().x,
                                                               b.getPoints()[2].getLocation().y,
                                                               0));
                } else if (b.getBracketOrientation() == 4) {
                    topBrackets.add(tempPoint.getSkcPoint3d(b.getPoints()[0].getLocation().x,
                                                            b.getPoints()[0].getLocation().y,
                                                            0));
                    bottomBrackets.add(tempPoint.getSkcPoint3d(b.getPoints()[3].getLocation().x,
                                                               b.getPoints()[3].getLocation().y,
                                                               0));
                }
            }
        }
        result.add(topBrackets);
        result.add(bottomBrackets);
        return result;
    }

    /**
     * Pre-export location of every atom of the clone and of each superatom's super atom. It is
     * shared with SuperatomSgroupUtil through its constructor.
     */
    private Map<Object, DPoint3> originalDPoint3Map =
        new HashMap<Object, DPoint3>();

    /**
     * Data sgroups created to carry stereo labels. Membership here sends exportDataSgroup down its
     * stereo branch.
     */
    private List<DataSgroup> stereoDataSgroups = new ArrayList<DataSgroup>();

    /**
     * The atom whose stereo label each such data sgroup carries.
     */
    private Map<DataSgroup, MolAtom> atomStereoMap =
        new HashMap<DataSgroup, MolAtom>();

    /**
     * Prepares the clone for export. It records atom locations and adds a stereo-label data sgroup
     * for each atom of stereo group type 1, 2 or 3. It replaces type 9 bonds and records superatom
     * states, subscripts and locations, then expands the sgroups. Last, it saves each multiple
     * sgroup's multiplier, resets it to 1 and contracts it. The sgroup array is read before the
     * stereo sgroups are added, so the superatom bookkeeping sees only the molecule's own sgroups.
     * When the molecule had no sgroups, expansion and multiple handling are skipped.
     */
    private void rebuildSgroupState(Molecule mol) {

        Sgroup[] sgroups = mol.getSgroupArray();

        for (MolAtom atom : mol.getAtomArray()) {

            // keep for future reference
            originalDPoint3Map.put(atom, atom.getLocation());

            // atoms with a stereo group get a data sgroup holding the stereo label
            int stereoType = atom.getStereoGroupType();
            if (stereoType == 1 || stereoType == 2 || stereoType == 3) {
                DataSgroup sgroup = new DataSgroup(mol);
                stereoDataSgroups.add(sgroup);
                atomStereoMap.put(sgroup, atom);
                sgroup.setUnitDisplayed(true);
                // Makes the new data sgroup the atom's sgroup parent, which is how the label
                // becomes tied to that atom in the clone.
                mol.setSgroupParent(atom, sgroup, true);
            }
        }
        MolBond[] bonds = mol.getBondArray();
        if (bonds != null && bonds.length > 0) {
            for (int i = 0; i < bonds.length; i++) {
                MolBond mb = bonds[i];
                // replace bonds of type 9 with plain bonds between the same atoms
                if (mb.getType() == 9) {
                    // The replacement bond is built from just the two end atoms of the type 9
                    // bond.
                    MolBond replace = new MolBond(mb.getAtom1(), mb.getAtom2());
                    mol.replaceBond(mb, replace);
                }
            }
        }
        if (sgroups != null && sgroups.length > 0) {
            for (Sgroup sgroup : sgroups) {
                if (sgroup instanceof SuperatomSgroup) {
                    // Captured before expandSgroups runs below, so the map reflects the state the
                    // sgroup had before export.
                    sgroupContractOrExpandedFlagMap.put(sgroup,
                                                        SgroupUtil.isSgroupExpanded(sgroup));
                    superSubStringList.add(sgroup.getSubscript());
                    DPoint3 orginalPoint =
                        ((SuperatomSgroup)sgroup).getSuperAtom().getLocation();
                    originalDPoint3Map.put(sgroup, orginalPoint);
                }
            }
            multiplieres = new HashMap<MultipleSgroup, Integer>();
            mol.expandSgroups();
            Sgroup[] sgArrays = mol.getSgroupArray();
            for (Sgroup sge : sgArrays) {
                if (sge instanceof MultipleSgroup) {
                    MultipleSgroup mutiSgroup = (MultipleSgroup)sge;
                    multiplieres.put(mutiSgroup, mutiSgroup.getMultiplier());
                    mutiSgroup.setMultiplier(1);
                    // Contracting after setting the multiplier to 1 leaves a single repeat unit,
                    // so the saved value in multiplieres is the only record of the original count.
                    mutiSgroup.contract(8);
                }
            }
        }
    }

    /**
     * Averages the atom coordinates in float and converts the result to SKC units. A molecule with
     * no atoms gives 0/0, which for float is NaN rather than an exception.
     */
    private Coordinate getMolCenter(Molecule mol) {
        float sumx = 0;
        float sumy = 0;
        float sumz = 0;
        MolAtom[] atoms = mol.getAtomArray();
        for (MolAtom atom : atoms) {
            sumx += atom.getX();
            sumy += atom.getY();
            sumz += atom.getZ();
        }
        int atomCount = mol.getAtomCount();
        return new Coordinate().getSkcPoint3d(sumx / atomCount, sumy / atomCount,
                                               sumz / atomCount);
    }

    /**
     * Returns the value as a float, unchanged.
     */
    private float convertCoordinateForX(double data) {
        return ((float)data) * 1;
    }

    /**
     * Negates the value. exportReactantOrProduct passes an already negated y, so the two negations
     * cancel.
     */
    private float convertCoordinateForY(double data) {
        return (float)(data * -1 * 1);
    }

    /**
     * Keeps the paths that cover every atom of their connected piece. With piece 0 of 5 atoms and
     * piece 1 of 3 atoms, paths {0: 2 atoms, 1: 3 atoms} give {1}.
     */
    private Map<Integer, List<MolAtom>> getSgroupPathes(SgroupBeanInfo sgBeanInfo) {
        Map<Integer, List<MolAtom>> pathes = sgBeanInfo.getPathes();
        Map<Integer, List<MolAtom>> result = new HashMap<Integer, List<MolAtom>>();
        for (Integer key : pathes.keySet()) {
            if (pathes.get(key).size() == groupsOfConnectedAtoms.get(key).size()) {
                result.put(key, pathes.get(key));
            }
        }
        return result;
    }

    /**
     * The complement of getSgroupPathes: paths covering only part of their piece. The same example
     * gives {0}.
     */
    private Map<Integer, List<MolAtom>> getSgroupPathesOfPart(SgroupBeanInfo sgBeanInfo) {
        Map<Integer, List<MolAtom>> pathes = sgBeanInfo.getPathes();
        Map<Integer, List<MolAtom>> result = new HashMap<Integer, List<MolAtom>>();
        for (Integer key : pathes.keySet()) {
            if (pathes.get(key).size() != groupsOfConnectedAtoms.get(key).size()) {
                result.put(key, pathes.get(key));
            }
        }
        return result;
    }

    /**
     * Returns the largest key, or 0 for an empty set or a set of negative keys only.
     */
    private int getMax(Set<Integer> keySet) {
        int max = 0;
        for (Integer count : keySet) {
            if (max < count) {
                max = count;
            }
        }
        return max;
    }

    /**
     * Moves the atoms of every listed key that exists into one list stored under val, and removes
     * the old keys. With keys 0, 1 and 2, merging {1, 2} into 3 leaves keys 0 and 3. Does nothing
     * when no pieces are recorded.
     */
    private void connectPathes(Set<Integer> keySet, Integer val) {
        if (groupsOfConnectedAtoms == null || groupsOfConnectedAtoms.isEmpty()) {
            return;
        }
        List<MolAtom> candidate = new ArrayList<MolAtom>();
        for (Integer key : keySet) {
            if (groupsOfConnectedAtoms.keySet().contains(key)) {
                candidate.addAll(groupsOfConnectedAtoms.get(key));
                groupsOfConnectedAtoms.remove(key);
            }
        }
        groupsOfConnectedAtoms.put(val, candidate);

    }

    /**
     * Writes a link-node sgroup for one atom: id 34, type 1, the atom's maximum repetition count,
     * then crossing data. The atom is listed twice, together with every bond of cmol that touches
     * it, so an atom with two bonds gives two entries, each pairing the atom with one bond.
     */
    private void exportLinkNodeSgroup(Molecule cmol, MolAtom obj,
                                      Segment segment) {

        // type
        output.outputFeatureFlagData(34);
        output.outputFlagAndShortAndByteData(54,
                                             output.convertIntToByte(1));

        // Repetition
        short number = output.convertIntToShort(obj.getMaxRepetitions());
        output.outputShortAndFlagData(244, number);

        // atoms and bonds
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        atoms.add(obj);
        atoms.add(obj);

        List<MolBond> bonds = new ArrayList<MolBond>();
        MolBond[] bondsOfCmol = cmol.getBondArray();
        for (int i = 0, n = bondsOfCmol.length; i < n; i++) {
            if (bondsOfCmol[i].getAtom1().equals(obj) ||
                bondsOfCmol[i].getAtom2().equals(obj)) {
                bonds.add(bondsOfCmol[i]);
            }
        }

        exportLinkNodeData(segment, atoms, bonds);

    }

    /**
     * Builds the crossing array: atom count, bond count, then one entry per atom. Each entry holds
     * the bond at the same index (or -1 with link byte 1 once bonds run out), the atom's index and
     * two zero bytes. With two atom entries and one bond, the second entry has bond -1 and byte 1.
     */
    private void exportLinkNodeData(Segment segment, List<MolAtom> atoms,
                                    List<MolBond> bonds) {
        List<Object> linkObjects = new ArrayList<Object>();

        // Atoms
        linkObjects.add(output.convertIntToByte(atoms.size()));

        // Bonds
        linkObjects.add(output.convertIntToByte(bonds.size()));

        // crossing information
        int n = atoms.size();
        List<Object> objects = segment.getObjects();
        for (int i = 0; i < n; i++) {
            MolAtom atom = atoms.get(i);
            MolBond bond = i < bonds.size() ? bonds.get(i) : null;
            // crossing bond id
            linkObjects.add(getBondIndexOfObjectList(objects, bond));
            // crossing atom id
            linkObjects.add(getAtomIndexOfObjectList(objects, atom));
            linkObjects.add(output.convertIntToByte(0));
            linkObjects.add(output.convertIntToByte(0));
            linkObjects.add(getByteValueForLinkNode(bond));
        }

        output.
        outputPropertyArrayData(164, linkObjects.
                                toArray());

    }

    /**
     * Writes arrow-end settings for a polyline. Each end with nonzero length or width gets a type
     * (56), a style (57) and a size array, its length and width scaled by 10 here and again when
     * written, so 0.3 becomes 30. Head flags 0 give (1, 1), half-left or half-right give (1, 11),
     * back flag gives (2, 1), and anything else (2, 11). The tail's type is 3 when the head was
     * also written; otherwise 2 for back flag or flags 3 and 5, else 1. Its style is 1 for back
     * flag or 0, else 11.
     */
    private void exportArrowProperties(MPolyline polyLine) {
        double headLen = polyLine.getArrowLength(MPolyline.HEAD) * 10;
        double headWid = polyLine.getArrowWidth(MPolyline.HEAD) * 10;
        double tailLen = polyLine.getArrowLength(MPolyline.TAIL) * 10;
        double tailWid = polyLine.getArrowWidth(MPolyline.TAIL) * 10;
        // number of arrow ends written so far
        int indigoArrowType = 0;
        Object[] arrowProperties;

        if (headLen != 0 || headWid != 0) {
            // Head
            if (polyLine.getArrowFlags(MPolyline.HEAD) == 0) {
                indigoArrowType++;
                output.outputFlagAndShortAndByteData(56, output.convertIntToByte(1));
                output.outputFlagAndShortAndByteData(57, output.convertIntToByte(1));
            } else if (polyLine.getArrowFlags(MPolyline.HEAD) ==
                       MPolyline.ARROW_HALF_LEFT ||
                       polyLine.getArrowFlags(MPolyline.HEAD) ==
                       MPolyline.ARROW_HALF_RIGHT) {
                // one half
                indigoArrowType++;
                output.outputFlagAndShortAndByteData(56, output.convertIntToByte(1));
                output.outputFlagAndShortAndByteData(57, output.convertIntToByte(11));
            } else if (polyLine.getArrowFlags(MPolyline.HEAD) ==
                       MPolyline.ARROW_BACK_FLAG) {
                indigoArrowType++;
                output.outputFlagAndShortAndByteData(56, output.convertIntToByte(2));
                output.outputFlagAndShortAndByteData(57, output.convertIntToByte(1));
            } else {
                indigoArrowType++;
                output.outputFlagAndShortAndByteData(56, output.convertIntToByte(2));
                output.outputFlagAndShortAndByteData(57, output.convertIntToByte(11));
            }
            arrowProperties =
                    new Object[]{output.convertDoubleToShort(headLen * 10.0),
                                 output.convertDoubleToShort(headWid * 10.0),
                                 //begin notch
                                 output.convertIntToByte(0),
                                 //end notch
                                 output.convertIntToByte(0)};
            output.outputPropertyArrayData(229,
                                           arrowProperties);
        }
        if (tailLen != 0 || tailWid != 0) {
            //Tail
            if (polyLine.getArrowFlags(MPolyline.TAIL) ==
                MPolyline.ARROW_BACK_FLAG) {
                if (++indigoArrowType == 1) {
                    output.outputFlagAndShortAndByteData(56, output.convertIntToByte(2));
                } else if (indigoArrowType == 2) {
                    output.outputFlagAndShortAndByteData(56, output.convertIntToByte(3));
                }
                output.outputFlagAndShortAndByteData(57, output.convertIntToByte(1));
            } else if (polyLine.getArrowFlags(MPolyline.TAIL) == 3 ||
                       polyLine.getArrowFlags(MPolyline.TAIL) == 5) {
                if (++indigoArrowType == 1) {
                    output.outputFlagAndShortAndByteData(56, output.convertIntToByte(2));
                } else if (indigoArrowType == 2) {
                    output.outputFlagAndShortAndByteData(56, output.convertIntToByte(3));
                }
                output.outputFlagAndShortAndByteData(57, output.convertIntToByte(11));
            } else if (polyLine.getArrowFlags(MPolyline.TAIL) == 0) {
                if (++indigoArrowType == 1) {
                    output.outputFlagAndShortAndByteData(56, output.convertIntToByte(1));
                } else if (indigoArrowType == 2) {
                    output.outputFlagAndShortAndByteData(56, output.convertIntToByte(3));
                }
                output.outputFlagAndShortAndByteData(57, output.convertIntToByte(1));
            } else {
                if (++indigoArrowType == 1) {
                    output.outputFlagAndShortAndByteData(56, output.convertIntToByte(1));
                } else if (indigoArrowType == 2) {
                    output.outputFlagAndShortAndByteData(56, output.convertIntToByte(3));
                }
                output.outputFlagAndShortAndByteData(57, output.convertIntToByte(11));
            }
            arrowProperties =
                    new Object[]{output.convertDoubleToShort(tailLen * 10.0),
                                 output.convertDoubleToShort(tailWid * 10.0),
                                 //begin notch
                                 output.convertIntToByte(0),
                                 //end notch
                                 output.convertIntToByte(0)};
            output.outputPropertyArrayData(229,
                                           arrowProperties);
        }
    }

    /* Helper methods */
    private short getAtomIndexOfObjectList(List<Object> objects, MolAtom atom) {
        // Returns the atom's position in the list, or -1 when it is absent, as List.indexOf does.
        return output.convertIntToShort(objects.indexOf(atom));
    }

    /**
     * Returns -1 for a null bond; otherwise the bond's position in the list, which is also -1 when
     * absent.
     */
    private short getBondIndexOfObjectList(List<Object> objects, MolBond bond) {
        return bond == null ? output.convertIntToShort(-1) :
               output.convertIntToShort(objects.indexOf(bond));
    }

    /**
     * Returns 1 for entries that have no crossing bond and 0 otherwise; crossing arrays use this
     * as their last byte.
     */
    private byte getByteValueForLinkNode(MolBond bond) {
        return bond != null ? output.convertIntToByte(0) :
               output.convertIntToByte(1);
    }
}
