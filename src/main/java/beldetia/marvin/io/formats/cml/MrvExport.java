/*
 * Serializes molecules, reactions, R-group structures and whole drawing documents into MRV XML
 * text, using the tag and attribute helpers of the CML exporter it extends. convert temporarily
 * flattens properties and contracts the molecule, then convert0 walks the document objects in
 * order: it writes chemical structures and molecule movies through the inherited molecule writer
 * and writes the remaining graphics objects generically. The protected methods here add
 * MRV-specific content for atoms, bonds, reactions and Sgroups. Objects, molecules, atoms, bonds
 * and Sgroups are referenced by one-based ids built from zero-based indexes, so the order in which
 * objects are written must match the order used when those ids are computed. Optional GUI settings
 * are placed in a header by open.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modules.ResidueInfo;
import beldetia.marvin.util.AttachmentConverter;
import beldetia.marvin.util.text.ColorParser;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlowBasePoint;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.prop.MBooleanProp;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MrvExport extends CMLExport implements MrvReservedWords
{
    /**
     * GUI settings supplied through setGlobalGUIProperties; open writes them only when this
     * container holds a boolean "saveproperties" entry that is true. It may be null, which simply
     * disables the header.
     */
    protected MPropertyContainer globalGUIProperties;


    public MrvExport()
    {
        // The inherited exporter reads this field to identify the output format.
        theFormat = "mrv";
    }


    protected void getOptionDescriptors(String format, String options, List optionDescriptors)
    {
        // The requested format and options are ignored: the parent always receives the format
        // "cml" and a fixed option string, so MRV output is built on one fixed CML configuration.
        super.getOptionDescriptors("cml", "a_gen a_bas -a H -H", optionDescriptors);
    }


    public Object open(String fileName) throws MolExportException
    {
        // The parent produces the opening text; atom array mode is switched on only after that
        // call, so it affects the molecules written later and not the header.
        Object output = super.open(fileName);
        useAtomArray = true;

        // The header is copied into a buffer so the optional GUI property block can be appended
        // after it.
        StringBuffer stringBuffer = new StringBuffer(output.toString());

        // The property block is written only when the saveproperties flag is set, so documents
        // without that flag keep a bare header.
        if (guiPropertiesToBeSaved())
        {
            try
            {
                // A failure here is reported on standard error and swallowed, so a bad GUI
                // property never stops the structure export; the header without the block is
                // returned.
                stringBuffer = doSaveProperties(stringBuffer);
            } catch (MolExportException e)
            {
                System.err.println("Could not export GUI properties.");
                e.printStackTrace();
            }
        }

        return stringBuffer.toString();
    }


    private StringBuffer doSaveProperties(StringBuffer out) throws MolExportException
    {
        // The block has the form MHead > MarvinGUI > mprop*, with the root name "marvin" passed
        // through but not used by appendGlobalPropertyList.
        beginTag(out, "MHead", 0);
        out.append(">\n");
        appendGlobalPropertyList(out, globalGUIProperties, "marvin", 1);
        endTag(out, "MHead", 0);

        return out;
    }


    /**
     * Returns false when no container is set or it has no saveproperties entry. The cast assumes
     * that entry, when present, is a boolean property.
     */
    private boolean guiPropertiesToBeSaved()
    {
        boolean saveProperties = false;
        if (globalGUIProperties != null)
        {
            MBooleanProp prop = (MBooleanProp) globalGUIProperties.get("saveproperties");
            if (prop != null)
            {
                saveProperties = prop.booleanValue();
            }
        }

        return saveProperties;
    }


    /**
     * Writes one self-closing mprop element per valid property, all wrapped in a MarvinGUI
     * element. An empty container produces no output at all, not even an empty wrapper.
     */
    protected void appendGlobalPropertyList
            (StringBuffer out, MPropertyContainer props, String rootName, int indent) throws MolExportException
    {
        int size = props.size();

        if (size != 0)
        {
            beginTag(out, "MarvinGUI", indent);
            out.append(">\n");
            for (int i = 0; i < size; ++i)
            {
                // Properties are read by position, so they appear in the container's own key
                // order.
                String key = props.getKey(i);
                MProp prop = (MProp) props.get(key);
                // Entries the container rejects as invalid are skipped, leaving no placeholder.
                if (props.isValid(prop))
                {
                    beginTag(out, "mprop", indent + 1);
                    writeAttr(out, "name", key);
                    String xsdType = prop.getPropXSDType();
                    // String is the implied default type, so dataType is left out for it; a
                    // boolean property, for example, gets dataType="xsd:boolean" if its XSD type
                    // name is boolean.
                    if (!xsdType.equalsIgnoreCase("string"))
                    {
                        writeAttr(out, "dataType", "xsd:" + xsdType);
                    }
                    writeAttr(out, "value", propertyToString(prop, props));
                    out.append("/>\n");
                }
            }
            endTag(out, "MarvinGUI", indent);
        }
    }


    /**
     * Exports the molecule (with its document, if any) in MRV format.
     */
    public Object convert(Molecule mol) throws MolExportException
    {
        // The export works on the molecule in place and undoes its changes afterwards: hierarchic
        // properties are flattened so they can be written as a flat list, and the molecule is
        // switched to GUI-contracted form so contracted Sgroups are written as such.
        MPropertyContainer props = mol.properties();
        boolean hierarchic = props.isHierarchic();
        boolean changeContraction = !mol.isGUIContracted();
        if (hierarchic)
            props.flatten();
        // Sorting the Sgroup crossing bonds is not undone in the finally block, so this reordering
        // remains on the molecule after export.
        mol.sortSgroupXBonds();
        if (changeContraction)
            mol.setGUIContracted(true);
        // The finally block restores contraction and property hierarchy even when convert0 throws,
        // so a failed export leaves the caller's molecule in its earlier display state.
        try
        {
            return convert0(mol);
        } finally
        {
            // restore the original state
            if (changeContraction)
                mol.setGUIContracted(false);
            if (hierarchic)
                props.hierarchize();
        }
    }


    private Object convert0(Molecule mol) throws MolExportException
    {
        // The inherited buffer is cleared and reused for every call, so the returned string must
        // be taken before the next convert call on the same exporter.
        StringBuffer mrvBuffer = this.stringBuffer;

        mrvBuffer.setLength(0);
        MDocument doc = mol.getDocument();

        //MDocument___________________________________________
        beginTag(mrvBuffer, "MDocument", 0);

        // Without a document only the single molecule is written as one MChemicalStruct; palette
        // and page attributes exist only with a document.
        if (doc == null)
        {
            mrvBuffer.append(">\n");
            appendChemicalStruct(mrvBuffer, mol, 1);
        } else
        { //A MDocument exists, default and custom attributes
            // Palette and page attributes are appended before the start tag is closed with ">", so
            // both must run before any child element is written.
            writeSetPaletteAttrs(mrvBuffer, doc, 0);
            writePageSettingsAttrs(mrvBuffer, doc, 0);

            mrvBuffer.append(">\n");
            appendPropertyList(mrvBuffer, doc.properties(), 1);
            //_MChemicalStructs__________________________________
            for (int i = 0; i < doc.getObjectCount(); ++i)
            {
                MObject obj = doc.getObject(i);
                if (obj instanceof MChemicalStruct)
                {
                    Molecule graph = (Molecule) ((MChemicalStruct) obj).getMoleculeGraph();
                    if (graph.isEmpty() && graph.getPropertyCount() == 0)
                        continue; //MChemicalStructs are exported, even if they contain no structure (but with properties)
                    appendChemicalStruct(mrvBuffer, graph, 1);
                } else if (obj instanceof MMoleculeMovie)
                    appendMoleculeMovie(mrvBuffer, (MMoleculeMovie) obj, 1);
                //_IgnoreObjects__________________________________
                else if (obj instanceof MRArrow)
                { //Reaction arrows are not written as document objects.
                }
                //_OtherMObjects__________________________________ general MObjects with or without points   beldetia.struc.graphics.*
                else
                    appendMObject(mrvBuffer, doc, obj, i, 1);
            }
        }
        endTag(mrvBuffer, "MDocument", 0);
        return mrvBuffer.toString();
    }


    /**
     * Writes any other graphics object generically: the tag name comes from its runtime class,
     * attributes from its attribute keys, CDATA-style attributes as Field children, and its points
     * through appendPoint. Brackets of Sgroups also come through here with objID -1.
     */
    private void appendMObject
            (StringBuffer out, MDocument doc, MObject obj, int objID, int indent) throws MolExportException
    {
        String objClassName = obj.getClass().getName();
        java.util.List keyList = new ArrayList();
        //______________FIELDS
        if (objClassName.startsWith("beldetia.struc.graphics."))
            objClassName = objClassName.substring("beldetia.struc.graphics.".length());
        beginTag(out, objClassName, indent);
        //_writing id
        if (objID != -1)
            writeAttr(out, "id", "o" + (objID + 1));
        //_____________ATTRIBUTES
        {
            keyList.clear();
            obj.addAttributeKeys(keyList);
            int ni = keyList.size();
            for (int itr = 0; itr < ni; itr++)
            { //indexing attributes
                String name = (String) keyList.get(itr);
                String value = obj.getAttribute(name);
                // Keys whose value is null are skipped, so unset attributes do not appear as empty
                // strings.
                if (value != null)
                    writeAttr(out, name, value, indent);
            }
        }
        //_______________CDATAS
        {
            keyList.clear();
            obj.addCdataAttributeKeys(keyList);
            int nc = keyList.size();
            //______________POINT_COUNT
            int np = obj.getPointCount();
            // With neither fields nor points, the element is self-closed and no end tag is
            // written; otherwise the end tag at the bottom closes it.
            if (np == 0 && nc == 0)
                out.append(" />\n");
            else
            { //There are field(s) or point(s)
                out.append(">\n");
                //_______________CDATAS
                for (int i = 0; i < nc; i++)
                { //indexing cdata attributes
                    String cdataName = (String) keyList.get(i);
                    String cdataValue = obj.getAttribute(cdataName);
                    beginTag(out, "Field", indent + 1);
                    writeAttr(out, "name", cdataName);
                    out.append('>');
                    writeData(out, cdataValue);
                    // Indent 0 is used because the end tag follows the field text on the same
                    // line.
                    endTag(out, "Field", 0);
                }
                //________________POINTS
                for (int ui = 0; ui < np; ++ui)
                {
                    MPoint point = obj.getPoint(ui);
                    appendPoint(out, point, doc, indent + 1);
                }
                //_____________ closing of MObject
                endTag(out, objClassName, indent);
            }
        }
    }


    /**
     * Signals to callers that this exporter writes whole documents rather than only single
     * molecules.
     */
    public boolean isDocumentExport()
    {
        return true;
    }


    /**
     * Finds the global id of the specified MolAtom in the MDocument.
     * The global id consists of two parts:
     * <ul>
     * <li>[0]: id of the molecule that contains the atom,</li>
     * <li>[1]: local id of the atom within the molecule.</li>
     * </ul>
     * @param doc the MDocument that should contain the atom
     * @param atom the MolAtom
     * @param comment comment appended to an eventual error message
     * @return an array of size 2 containing the global id of the atom in
     * the MDocument. If any of the elements in the array is &lt; 0 then the
     * atom couldn't be found in the MDocument and a MolExportException
     * is thrown.
     * @throws MolExportException if the atom couldn't be found in the MDocument
     */
    private int[] findMolAtomIds(MDocument doc, MolAtom atom, String comment) throws MolExportException
    {
        // A parentless atom cannot be located in any structure, so it is rejected before the
        // document is searched.
        MoleculeGraph parent = atom.getParent();
        if (parent == null)
            throw new MolExportException("atom without parent: " + atom);

        int molID = -1;
        int atomID = parent.indexOf(atom);
        int baseMolID = 0;
        // The molecule id is the atom's local molecule id inside the structure that contains it
        // plus the running offset baseMolID. For example, an atom at index 4 in the molecule found
        // with id 1 yields {1, 4}, which callers print as "m2.a5".
        for (int j = 0; j < doc.getObjectCount(); j++)
        {
            MObject obj = doc.getObject(j);
            if (obj instanceof MChemicalStruct)
            {
                MChemicalStruct mcs = (MChemicalStruct) obj;
                MoleculeGraph graph = mcs.getMoleculeGraph();
                if (mcs.containsAtom(atom))
                {
                    int localID = getMoleculeId(graph, parent);
                    if (localID >= 0)
                    {
                        molID = baseMolID + localID;
                        break;
                    }
                    // The offset is advanced by the molecule count of a containing structure whose
                    // graph did not match the atom's parent; countMolecules reports 0 for a plain
                    // molecule.
                    baseMolID += countMolecules(graph);
                }
            } else if (obj instanceof MMoleculeMovie)
            {
                MMoleculeMovie mmc = (MMoleculeMovie) obj;
                if (mmc.containsAtom(atom))
                {
                    // Movie frames are searched in order, and the same offset rules apply frame by
                    // frame.
                    for (int i = 0; i < mmc.getMoleculeCount(); i++)
                    {
                        Molecule m = mmc.getMolecule(i);
                        int localID = getMoleculeId(m, parent);
                        if (localID >= 0)
                        {
                            molID = baseMolID + localID;
                            break;
                        }
                        baseMolID += countMolecules(m);
                    }
                }
            }
        }
        // Both parts must be found; an atom present in the document but not indexed in its parent,
        // or vice versa, still ends in an exception carrying the caller's comment.
        if (atomID < 0 || molID < 0)
            throw new MolExportException("document does not contain " + atom + " " + comment);
        return new int[]{molID, atomID};
    }


    private void appendPoint(StringBuffer lnx, MPoint point, MDocument doc, int indent) throws MolExportException
    {
        // Points that refer to other objects are written as references instead of coordinates, so
        // they remain attached when the document is read back. Any point type not matched below
        // falls through to plain x, y and optional z coordinates.
        if (point instanceof MAtomSetPoint)
        {
            MAtomSetPoint asp = (MAtomSetPoint) point;
            MolAtom[] atoms = asp.getAtoms();
            double[] weights = asp.getWeights();

            beginTag(lnx, "MAtomSetPoint", indent);

            StringBuffer atomRefs = new StringBuffer();
            // Each referenced atom becomes "m<molecule>.a<atom>" with one-based numbers, separated
            // by spaces; for example, atoms {0,2} and {0,5} give "m1.a3 m1.a6".
            for (int j = 0; j < atoms.length; ++j)
            {
                MolAtom atom = atoms[j];
                if (j > 0)
                    atomRefs.append(' ');
                int[] id = findMolAtomIds(doc, atom, "(" + j + ") in MAtomSetPoint");
                atomRefs.append('m');
                atomRefs.append(id[0] + 1);
                atomRefs.append('.');
                atomRefs.append('a');
                atomRefs.append(id[1] + 1);
            }
            writeAttr(lnx, "atomRefs", atomRefs.toString());

            // Weights are written only when present, in the same order as atomRefs.
            if (weights != null)
                writeAttr(lnx, "weights", weights);

            lnx.append(" />\n");
        } else if ((point instanceof MMidPoint.Sticky) &&
                doc.indexOf((MObject) (((MMidPoint) point).getParentLine())) > 0)
        {
            MMidPoint mp = (MMidPoint) point;
            beginTag(lnx, "MMidPoint", indent);
            int pos = mp.getPositionInPolyline();
            // Position 0 is the default and is omitted.
            if (pos != 0)
                writeAttr(lnx, "pos", String.valueOf(pos));
            int lineID = doc.indexOf(mp.getParentLine());
            writeAttr(lnx, "lineRef", "o" + (lineID + 1));
            lnx.append(" />\n");
        } else if ((point instanceof MRectanglePoint.Sticky) &&
                doc.indexOf((MObject) (((MRectanglePoint) point).getParentRect())) > 0)
        {
            MRectanglePoint rp = (MRectanglePoint) point;
            beginTag(lnx, "MRectanglePoint", indent);
            // Unlike the midpoint position, the rectangle position is always written, including 0.
            writeAttr(lnx, "pos", String.valueOf(rp.getPositionInRect()));
            int rectID = doc.indexOf(rp.getParentRect());
            writeAttr(lnx, "rectRef", "o" + (rectID + 1));
            lnx.append(" />\n");
        } else if (point instanceof MEFlowBasePoint)
        {
            MEFlowBasePoint fbp = (MEFlowBasePoint) point;
            beginTag(lnx, "MEFlowBasePoint", indent);

            StringBuffer atomRef = new StringBuffer();
            // Uses the same "m<molecule>.a<atom>" form as atomRefs, but for a single atom and
            // under the attribute name atomRef.
            int[] id = findMolAtomIds(doc, fbp.getAtom(), "in MEFlowBasePoint");
            atomRef.append('m');
            atomRef.append(id[0] + 1);
            atomRef.append('.');
            atomRef.append('a');
            atomRef.append(id[1] + 1);
            writeAttr(lnx, "atomRef", atomRef.toString());

            lnx.append(" />\n");
        } else
        {
            beginTag(lnx, "MPoint", indent);
            DPoint3 loc = point.getLocation();
            writeAttr(lnx, "x", String.valueOf(loc.x));
            writeAttr(lnx, "y", String.valueOf(loc.y));
            // The z coordinate is written only when nonzero, so flat drawings carry only x and y.
            if (loc.z != 0.0)
                writeAttr(lnx, "z", String.valueOf(loc.z));
            lnx.append(" />\n");
        }
    }


    /**
     * Each movie frame is written as its own MChemicalStruct in frame order, which is also the
     * order findMolAtomIds and countMolecules use when numbering movie molecules.
     */
    private void appendMoleculeMovie(StringBuffer mrv, MMoleculeMovie movie, int indent) throws MolExportException
    {
        beginTag(mrv, "MMoleculeMovie", indent);
        mrv.append(">\n");
        for (int i = 0; i < movie.getMoleculeCount(); ++i)
            appendChemicalStruct(mrv, movie.getMolecule(i), indent + 1);
        endTag(mrv, "MMoleculeMovie", indent);
    }


    /**
     * Writes the molecule and then, for an R-group structure, one Rgroup element per R-group
     * containing its member molecules in member order.
     */
    private void appendChemicalStruct(StringBuffer mrv, Molecule mol, int indent) throws MolExportException
    {
        beginTag(mrv, "MChemicalStruct", indent);
        mrv.append(">\n");
        appendMolecule(mrv, mol, indent + 1);
        //___________RGROUPS    
        if (mol instanceof RgMolecule)
        {
            RgMolecule match = (RgMolecule) mol;
            for (int i = 0; i < match.getRgroupCount(); i++)
            {
                int rgroupId = match.getRgroupId(i);
                beginTag(mrv, "Rgroup", indent + 1);
                writeAttr(mrv, "rgroupID", String.valueOf(rgroupId));
                int rlogic = match.getRlogic(i);
                // Bit 0x8000 enables the "then" R-group reference, stored in bits 16-30. For
                // example, rlogic 0x00038000 has the flag set and (0x00038000 >> 16) & 0x7fff = 3,
                // so thenR="3" is written.
                if ((rlogic & 0x8000) != 0)
                { //only if feature is on
                    int thenRgroupId = (rlogic >> 16) & 0x7fff; //flag 0x8000 masked out
                    writeAttr(mrv, "thenR", String.valueOf(thenRgroupId), indent + 1);
                }
                // The top bit of rlogic switches on restH; the test is non-zero rather than
                // positive because that bit makes the int negative.
                if ((rlogic & 0x80000000) != 0)
                    writeAttr(mrv, "restH", "on", indent + 1);
                String rlogicRange = match.getRlogicRange(i);
                // An empty range and ">0" are both left out.
                if (!rlogicRange.equals("") && !rlogicRange.equals(">0"))
                { //>0 is the default if not specified
                    writeAttr(mrv, "rlogicRange", rlogicRange, indent + 1);
                }
                mrv.append(">\n");
                int memberCount = match.getRgroupMemberCount(i);
                for (int j = 0; j < memberCount; j++)
                {
                    Molecule mem = match.getRgroupMember(i, j);
                    appendMolecule(mrv, mem, indent + 2);
                }
                endTag(mrv, "Rgroup", indent + 1);
            }
        }
        endTag(mrv, "MChemicalStruct", indent);
    }


    /**
     * Writes MRV stuff associated with P value of Set Palette dialog. 
     */
    private void writeSetPaletteAttrs(StringBuffer mrv, MDocument doc, int indent)
    {
        // Each array stays null until some structure uses the corresponding set kind; once created
        // it holds one flag per set sequence number that appears in any structure or movie frame.
        boolean[] atomSets = null, bondSets = null, extraLabelSets = null;
        // Extra label colors are prepared from the main molecule graph before the sets are
        // scanned, so the colors read below reflect the current document.
        doc.setExtraLabelColorsForDocument((Molecule) doc.getMainMoleculeGraph());

        for (int i = 0; i < doc.getObjectCount(); i++)
        {
            //Collecting existing atom, bond and extralabel indices to atomSets, bondSets, extraLabelSets
            MObject obj = doc.getObject(i);
            if (obj instanceof MChemicalStruct)
            {
                MoleculeGraph graph = ((MChemicalStruct) obj).getMoleculeGraph();
                // Structures that use none of the three set kinds are skipped so they do not
                // allocate the arrays.
                if (!(graph.hasAtomSet() || graph.hasBondSet() || graph.hasExtraLabelSet()))
                    continue;
                if (graph.hasAtomSet() || graph.hasBondSet())
                {
                    boolean[][] sets = findAtomAndBondSets(graph, atomSets, bondSets);
                    atomSets = sets[0];
                    bondSets = sets[1];
                }
                if (graph.hasExtraLabelSet())
                    extraLabelSets = findExtraLabelSets(graph, extraLabelSets);
            } else if (obj instanceof MMoleculeMovie)
            {
                MMoleculeMovie movie = (MMoleculeMovie) obj;
                for (int k = 0; k < movie.getMoleculeCount(); ++k)
                {
                    Molecule m = movie.getMolecule(k);
                    if (!(m.hasAtomSet() || m.hasBondSet() || m.hasExtraLabelSet()))
                        continue;
                    if (m.hasAtomSet() || m.hasBondSet())
                    {
                        boolean[][] sets = findAtomAndBondSets(m, atomSets, bondSets);
                        atomSets = sets[0];
                        bondSets = sets[1];
                    }
                    if (m.hasExtraLabelSet())
                        extraLabelSets = findExtraLabelSets(m, extraLabelSets);
                }
            }
        }
        //_____ATOM SETS (color modes: 0 default, 1 color, 2 none)
        if (atomSets != null || doc.getAtomSetColorMode(0) == 1 ||
                doc.getAtomSetFont(0) != null)
        {
            StringBuffer atomSetRGBs = new StringBuffer(),
                    setFonts = new StringBuffer();

            if (atomSets != null)
            {
                boolean firstCol = true, firstFont = true;
                // Each used set contributes "seq:value" to a comma-separated list, where value is
                // the color text for mode 1, D for mode 0 and N for mode 2. For example, set 0 in
                // mode 0 and set 3 in mode 2 give "0:D,3:N".
                for (int seq = 0; seq < atomSets.length; seq++)
                {
                    if (!atomSets[seq])
                        continue;
                    int atomSetRgb = doc.getAtomSetRGB(seq);
                    int atomSetcolMode = doc.getAtomSetColorMode(seq);
                    MFont atomSetFont = doc.getAtomSetFont(seq);

                    //_____RGB
                    if (!firstCol)
                        atomSetRGBs.append(',');
                    firstCol = false;
                    if (atomSetcolMode == 1)
                        atomSetRGBs.append(makeColorString(seq, atomSetRgb));
                    else if (atomSetcolMode == 0)
                    {
                        atomSetRGBs.append(String.valueOf(seq));
                        atomSetRGBs.append(":D");
                    } else if (atomSetcolMode == 2)
                    {
                        atomSetRGBs.append(String.valueOf(seq));
                        atomSetRGBs.append(":N");
                    }

                    //_____FONT
                    if (!firstFont)
                        setFonts.append(',');
                    // Fonts are listed only for sets that have one, formatted by makeFontString.
                    if (atomSetFont != null)
                    {
                        setFonts.append(makeFontString(seq, atomSetFont));
                        firstFont = false;
                    }
                }
            } else
            {
                // Without atom sets, only set 0 is described, and only its explicit color and font
                // are written.
                int atomSetcolMode = doc.getAtomSetColorMode(0);
                int atomSetRgb = doc.getAtomSetRGB(0);
                MFont atomSetFont = doc.getAtomSetFont(0);

                if (atomSetcolMode == 1)
                    atomSetRGBs.append(makeColorString(0, atomSetRgb));
                if (atomSetFont != null)
                    setFonts.append(makeFontString(0, atomSetFont));
            }
            // Empty lists produce no attribute, so sets that are all default leave no trace.
            if (atomSetRGBs.length() > 0)
                writeAttr(mrv, "atomSetRGB", atomSetRGBs.toString(), indent);
            if (setFonts.length() > 0)
                writeAttr(mrv, "atomSetFont", setFonts.toString(), indent);
        }
        //_____BOND SETS
        if (bondSets != null || doc.getBondSetColorMode(0) == 1 ||
                doc.getBondSetThickness(0) != 0.0)
        {
            StringBuffer bondSetRGBs = new StringBuffer(),
                    bondSetThicknesss = new StringBuffer();

            if (bondSets != null)
            {
                boolean firstCol = true, firstThn = true;
                for (int seq = 0; seq < bondSets.length; seq++)
                {
                    if (!bondSets[seq])
                        continue;
                    int setRgb = doc.getBondSetRGB(seq);
                    int setColMode = doc.getBondSetColorMode(seq);
                    double bondSetThickness = doc.getBondSetThickness(seq);

                    //_____RGB
                    if (!firstCol)
                        bondSetRGBs.append(',');
                    firstCol = false;
                    // Bond sets have no default marker; any mode other than 1 is written as N.
                    if (setColMode == 1)
                        bondSetRGBs.append(makeColorString(seq, setRgb));
                    else
                    {
                        bondSetRGBs.append(String.valueOf(seq));
                        bondSetRGBs.append(":N");
                    }

                    //_____Bond Thickness
                    if (bondSetThickness > 0.0)
                    {
                        if (!firstThn)
                            bondSetThicknesss.append(',');
                        bondSetThicknesss.append(String.valueOf(seq));
                        bondSetThicknesss.append(":");
                        bondSetThicknesss.append(bondSetThickness);
                        firstThn = false;
                    }
                }
            } else
            {
                int bondSetMode = doc.getBondSetColorMode(0);
                int bondSetRgb = doc.getBondSetRGB(0);
                double bondSetThickness = doc.getBondSetThickness(0);

                if (bondSetMode == 1)
                    bondSetRGBs.append(makeColorString(0, bondSetRgb));
                if (bondSetThickness > 0.0)
                {
                    bondSetThicknesss.append(String.valueOf(0));
                    bondSetThicknesss.append(":");
                    bondSetThicknesss.append(bondSetThickness);
                }
            }
            if (bondSetRGBs.length() > 0)
                writeAttr(mrv, "bondSetRGB", bondSetRGBs.toString(), indent);
            if (bondSetThicknesss.length() > 0)
                writeAttr(mrv, "bondSetLineThickness", bondSetThicknesss.toString(), indent);
        }
        //_____EXTRA LABEL SETS
        if (extraLabelSets != null || doc.getExtraLabelSetColorMode(0) == 1 ||
                doc.getExtraLabelSetFont(0) == null)
        {
            StringBuffer extraLabelSetRGBs = new StringBuffer(),
                    extraLabelSetFonts = new StringBuffer();

            if (extraLabelSets != null)
            {
                boolean firstCol = true, firstFont = true;
                for (int seq = 0; seq < extraLabelSets.length; seq++)
                {
                    if (!extraLabelSets[seq])
                        continue;
                    long setRgb = doc.getExtraLabelSetRGBs(seq);
                    int setColMode = doc.getExtraLabelSetColorMode(seq);
                    MFont extraLabelSetFont = doc.getExtraLabelSetFont(seq);
                    //_____RGB
                    if (!firstCol)
                        extraLabelSetRGBs.append(',');
                    firstCol = false;
                    // Extra label colors are packed into a long and formatted by the long overload
                    // of makeColorString. The D marker is used for mode 0 and also for a packed
                    // color value of 0, before mode 2 is tested.
                    if (setColMode == 1)
                        extraLabelSetRGBs.append(makeColorString(seq, setRgb));
                    else if (((setColMode == 0) || (setRgb == 0)))
                    {
                        extraLabelSetRGBs.append(String.valueOf(seq));
                        extraLabelSetRGBs.append(":D");
                    } else if (setColMode == 2)
                    {
                        extraLabelSetRGBs.append(String.valueOf(seq));
                        extraLabelSetRGBs.append(":N");
                    }

                    //_____FONT
                    if (!firstFont)
                        extraLabelSetFonts.append(',');
                    if (extraLabelSetFont != null)
                    {
                        extraLabelSetFonts.append(makeFontString(seq, extraLabelSetFont));
                        firstFont = false;
                    }
                }
            } else
            {
                //extraLabelSet:0
                int extraLabelSetMod = doc.getExtraLabelSetColorMode(0);
                long extraLabelSetRgb = doc.getExtraLabelSetRGBs(0);
                MFont extraLabelSetFont = doc.getExtraLabelSetFont(0);
                if (extraLabelSetMod == 1)
                    extraLabelSetRGBs.append(makeColorString(0, extraLabelSetRgb));
                if (extraLabelSetFont != null)
                    extraLabelSetFonts.append(makeFontString(0, extraLabelSetFont));
            }
            // A list that is exactly "0:D" says only that set 0 uses the default, so it is not
            // written.
            if ((extraLabelSetRGBs.length() > 0) && !(extraLabelSetRGBs.toString().equals("0:D")))
                writeAttr(mrv, "extraLabelSetRGB", extraLabelSetRGBs.toString(), indent);
            if (extraLabelSetFonts.length() > 0)
                writeAttr(mrv, "extraLabelSetFont", extraLabelSetFonts.toString(), indent);
        }
    }


    /**
     * Marks every extra label set sequence number used by the atoms of the graph union. The array
     * is created lazily with 64 slots, and sequence numbers index it directly.
     */
    private static boolean[] findExtraLabelSets(MoleculeGraph mg, boolean[] extraLabelSets)
    {
        MoleculeGraph mgf = mg.getGraphUnion();
        for (int i = 0; i < mgf.getAtomCount(); i++)
        {
            int seq = mgf.getAtom(i).getExtraLabelSetSeq();
            if (extraLabelSets == null)
                extraLabelSets = new boolean[64];
            extraLabelSets[seq] = true;
        }
        return extraLabelSets;
    }


    /**
     * Marks the set sequence numbers of all atoms and bonds in the graph union, creating each
     * 64-slot array only when a first atom or bond is seen, and returns both arrays so they can be
     * merged across structures through repeated calls.
     */
    private static boolean[][] findAtomAndBondSets(MoleculeGraph mg, boolean[] atomSets, boolean[] bondSets)
    {
        MoleculeGraph mgf = mg.getGraphUnion();
        for (int i = 0; i < mgf.getAtomCount(); i++)
        {
            int seq = mgf.getAtom(i).getSetSeq();
            if (atomSets == null)
                atomSets = new boolean[64];
            atomSets[seq] = true;
        }
        for (int i = 0; i < mgf.getBondCount(); i++)
        {
            int seq = mgf.getBond(i).getSetSeq();
            if (bondSets == null)
                bondSets = new boolean[64];
            bondSets[seq] = true;
        }
        return new boolean[][]{atomSets, bondSets};
    }


    /**
     * Writes the page settings of the document into the specified buffer
     * if the pages are enabled.
     *
     * @param mrv buffer
     * @param doc the document
     * @param indent indentation level
     */
    private void writePageSettingsAttrs(StringBuffer mrv, MDocument doc, int indent)
    {
        // No attributes are written for a missing or disabled page setup, so single-page documents
        // carry no multipage attributes.
        PageSettings pageSettings = doc.getPageSettings();
        if (pageSettings == null || !pageSettings.isEnabled())
            return; // do nothing on null or disabled pages

        writeAttr(mrv, "multipageEnabled", String.valueOf(pageSettings.isEnabled()), indent);
        // The selected page is stored zero-based and written one-based; the first page is written
        // as 1.
        writeAttr(mrv, "multipageSelectedPage", String.valueOf(pageSettings.getSelectedPage() + 1), indent);
        writeAttr(mrv, "multipageColumnCount", String.valueOf(pageSettings.getColumnCount()), indent);
        writeAttr(mrv, "multipageRowCount", String.valueOf(pageSettings.getRowCount()), indent);
        writeAttr(mrv, "multipageWidth", String.valueOf(pageSettings.getWidth()), indent);
        writeAttr(mrv, "multipageHeight", String.valueOf(pageSettings.getHeight()), indent);
        writeAttr(mrv, "multipageLeft", String.valueOf(pageSettings.getLeftMargin()), indent);
        writeAttr(mrv, "multipageRight", String.valueOf(pageSettings.getRightMargin()), indent);
        writeAttr(mrv, "multipageTop", String.valueOf(pageSettings.getTopMargin()), indent);
        writeAttr(mrv, "multipageBottom", String.valueOf(pageSettings.getBottomMargin()), indent);
    }


    /**
     * Produces "seq:" followed by the ColorParser text for the RGB value.
     */
    private static String makeColorString(int seq, int setRgb)
    {
        return String.valueOf(seq) + ":" + ColorParser.toString(setRgb);
    }


    //extra label set
    private static String makeColorString(int seq, long setRgb)
    {
        int rgb1, rgb2;
        rgb1 = MolAtom.getExtraLabelColor(setRgb, 0);
        rgb2 = MolAtom.getExtraLabelColor(setRgb, 1);

        String ret = String.valueOf(seq) + ":" +
                ColorParser.toString(rgb1);
        if (rgb2 != 0)
            ret += ("|" + ColorParser.toString(rgb2));
        return ret;
    }


    /**
     * Produces "seq:family-STYLE-size". For example, set 1 with family Serif, style 1 and size
     * 12.7 gives "1:Serif-BOLD-12"; the size is truncated to an int, and a style outside 0-3
     * leaves the middle part empty, as in "1:Serif--12".
     */
    private static String makeFontString(int fontSeq, MFont font)
    {
        String fontName = String.valueOf(fontSeq) + ":" + font.getFamily() + '-';
        int fontStyle = font.getStyle();
        String styleString = "";
        if ((fontStyle >= 0) && (fontStyle <= 3))
        {
            styleString = fontStyle == 0 ? "PLAIN" :
                    fontStyle == 1 ? "BOLD" :
                            fontStyle == 2 ? "ITALIC" : "BOLDITALIC";
        }
        fontName += styleString;
        fontName += '-';
        fontName += (int) font.getSizeDouble();
        return fontName;
    }


    //_______________REACTION-PART
    protected void extendReactionTag(StringBuffer out, RxnMolecule rxn)
    {
        writeAbsStereo(out, rxn);
    }


    private void writeAbsStereo(StringBuffer out, Molecule mol)
    {
        // Written only when set; absence means the flag is false.
        if (mol.isAbsStereo())
            writeAttr(out, "absStereo", "true");
    }


    /**
     * Writes reaction agents inside an agentList element, each as a molecule with its own
     * properties, two levels deeper than the reaction tag.
     */
    protected void reactionListExtension(StringBuffer out, RxnMolecule rxn, int indent, int agentCount) throws MolExportException
    {
        //inside MRreaction tag when the cml agentList should be generated
        beginTag(out, "agentList", indent + 1);
        out.append(">\n");
        for (int i = 0; i < agentCount; i++)
        {
            Molecule mol = rxn.getComponent(RxnMolecule.AGENTS, i);
            appendMolecule0(out, mol, mol.properties(), indent + 2);
        }
        endTag(out, "agentList", indent + 1);
    }


    //_______________MOLECULE-PART
    protected void extendMoleculeTag(StringBuffer out, Molecule mol)
    {
        writeAbsStereo(out, mol);
    }


    /**
     * Only Sgroups without a parent are started here, because appendSgroup writes child Sgroups
     * recursively inside their parent's element; starting children here too would write them
     * twice.
     */
    protected void sgroupExtension(StringBuffer out, Molecule mol, HashMap atomIDs, int indent) throws MolExportException
    {
        // writing top level sgroups only, child sgroups are written recursively
        for (int i = 0; i < mol.getSgroupCount(); ++i)
        {
            Sgroup sg = mol.getSgroup(i);
            if (sg.getParentSgroup() == null)
                appendSgroup(out, sg, atomIDs, indent + 1);
        }
    }


    /**
     * Sgroup type codes that are written through the polymer path and named by
     * getPolymerGroupName.
     */
    private boolean isPolymer(int type)
    {
        return type == 11 || type == 5 || type == 6 || type == 15 || type == 7 || type == 2;
    }


    /**
     * Maps a polymer type code, and for type 5 the subtype, to the MRV role name written in the
     * role attribute; codes not listed give null.
     */
    private String getPolymerGroupName(Sgroup sg)
    {
        switch (sg.getType())
        {
            case 11:
                return "AnyPolymerSgroup";
            case 5:
                if (sg.getSubType() == 1)
                {
                    return "AlternatingCopolymerSgroup";
                } else if (sg.getSubType() == 3)
                {
                    return "BlockCopolymerSgroup";
                } else if (sg.getSubType() == 2)
                {
                    return "RandomCopolymerSgroup";
                } else if (sg.getSubType() == 0)
                {
                    return "CopolymerSgroup";
                }
            case 6:
                return "CrosslinkSgroup";
            case 7:
                return "ModificationSgroup";
            case 15:
                return "GraftSgroup";
            case 2:
                return "SruSgroup";
        }
        return null;
    }


    /**
     * Only these Sgroup types get a charge attribute; the other types never write one.
     */
    private boolean canHaveCharge(int sgType)
    {
        return (sgType == 13 || sgType == 12 ||
                sgType == 4 || sgType == 3);
    }


    /**
     * Writes one Sgroup as a molecule element: general attributes first, then superatom label
     * attributes, then a new molID taken from the running molecule counter, then a type-specific
     * writer that closes the start tag and writes atom references and brackets.
     */
    private void appendSgroup(StringBuffer out, Sgroup sg, HashMap atomIDs, int indent) throws MolExportException
    {
        Molecule parent = sg.getParentMolecule();
        beginTag(out, "molecule", indent);

        writeGeneralAttributes(sg, parent, out, indent);

        if (sg.getType() == 0)
            writeSuperatomSgroup((SuperatomSgroup) sg, out, indent);

        // The shared counter is incremented before use, so ids continue from those already given
        // to earlier molecules and Sgroups in the same export.
        currentMoleculeCount++;
        writeAttr(out, "molID", "m" + currentMoleculeCount);

        int sgCount = sg.getChildSgroupCount();
        // Only a contracted superatom is written with its own inner molecule graph; an expanded
        // superatom matches none of the branches and falls to the generic start tag at the end of
        // the chain.
        if (sg.getType() == 0 && !((Expandable) sg).isExpanded())
            writeContractedSuperatomSgroup(sg, out, indent, sg.getSgroupGraph(), atomIDs, sgCount);
        else if (sg.getType() == 1)
            writeMultipleSgroup((MultipleSgroup) sg, out, indent, parent, sgCount);
        else if (sg.getType() == 10)
            writeDataSgroup((DataSgroup) sg, out, indent, atomIDs, sgCount);
        else if (sg.getType() == 13 || sg.getType() == 9 ||
                sg.getType() == 8 || sg.getType() == 12 || sg.getType() == 4 || sg.getType() == 3)
            writeSimpleSgroup(sg, parent, out, indent, atomIDs);
        else if (isPolymer(sg.getType()) && sg instanceof RepeatingUnitSgroup)
            writeSruSgroup(sg, out, indent, parent, atomIDs, sgCount);
        else if (sg.getType() == 14)
            writeMulticenterSgroup(sg, out, indent, atomIDs, sgCount);
        else
            out.append(sgCount == 0 ? " />\n" : ">\n");

        // The end tag is written here only when there are children or brackets; a self-closed tag
        // needs none, and a contracted superatom without children closes itself in
        // writeContractedSuperatomSgroup.
        if (sgCount != 0 || sg.getBracketCount() != 0)
        {
            for (int i = 0; i < sg.getChildSgroupCount(); i++)
                appendSgroup(out, sg.getChildSgroup(i), atomIDs, indent + 1);
            endTag(out, "molecule", indent);
        }
    }


    /**
     * Writes the contracted superatom's own graph inside the element, so the abbreviated group
     * carries its full structure.
     */
    private void writeContractedSuperatomSgroup
            (Sgroup sg, StringBuffer out, int indent, MoleculeGraph mg, HashMap atomIDs, int sgCount)
    {
        out.append(">\n");
        appendMoleculeGraph(out, mg, sg, atomIDs, indent + 1);
        if (sgCount == 0)
            endTag(out, "molecule", indent);
    }


    /**
     * Writes atomRefs into the start tag, closes it, and then writes bracket graphics as child
     * elements.
     */
    private void writeSimpleSgroup(Sgroup sg, MoleculeGraph parent, StringBuffer out, int indent, HashMap atomIDs) throws MolExportException
    {
        out.append(" ");
        appendAtomRefs(out, sg, atomIDs);
        out.append(">\n");
        appendDisplayInfo(out, sg, indent + 1, parent.getDocument());
    }


    private void writeGeneralAttributes(Sgroup sg, Molecule parent, StringBuffer out, int indent)
    {
        // The id is the Sgroup's one-based position in its parent molecule, "sg1" for the first;
        // the same numbering is used by sgroupRef through getAtomSgroupRef.
        int id = parent.indexOf(sg);
        writeAttr(out, "id", "sg" + (id + 1));

        // Subclass checks come before type-code checks, so a superatom, multiple or data Sgroup
        // keeps that role whatever its type code.
        String name = "Sgroup";
        if (sg instanceof SuperatomSgroup)
            name = "SuperatomSgroup";
        else if (sg instanceof MultipleSgroup)
            name = "MultipleSgroup";
        else if (sg instanceof DataSgroup)
            name = "DataSgroup";
        else if (sg.getType() == 13)
            name = "ComponentSgroup";
        else if (sg.getType() == 8)
            name = "MixtureSgroup";
        else if (sg.getType() == 9)
            name = "FormulationSgroup";
        else if (isPolymer(sg.getType()))
            name = getPolymerGroupName(sg);
        else if (sg.getType() == 14)
            name = "MulticenterSgroup";
        else if (sg.getType() == 12)
            name = "GenericSgroup";
        else if (sg.getType() == 4)
            name = "MerSgroup";
        else if (sg.getType() == 3)
            name = "MonomerSgroup";

        writeAttr(out, "role", name, indent);

        String title = sg.getSubscript();
        // Data Sgroups write no title even when they have a subscript.
        if (title.length() != 0 && !(sg instanceof DataSgroup))
            writeAttr(out, "title", title, indent);

        if (canHaveCharge(sg.getType()))
            writeAttr(out, "charge", sg.getChargeLocation() == 1 ? "onAtoms" : "onBracket", indent);
    }


    private void writeDataSgroup(DataSgroup sg, StringBuffer out, int indent, HashMap atomIDs, int sgCount)
            throws MolExportException
    {
        // Each attribute group starts on a new line indented one level deeper than the tag,
        // keeping long data Sgroup tags readable.
        out.append('\n');
        appendIndentSpaces(out, indent + 1);
        appendAtomRefs(out, sg, atomIDs);
        out.append(' ');
        //fieldname
        writeAttr(out, "fieldName", sg.getFieldName());

        //fieldtype
        String type = "";
        // Field type codes 1 to 4 map to F, N, T and U; any other code writes no fieldType
        // attribute.
        if (sg.getFieldType() == 1)
            type = "F";
        else if (sg.getFieldType() == 2)
            type = "N";
        else if (sg.getFieldType() == 3)
            type = "T";
        else if (sg.getFieldType() == 4)
            type = "U";
        if (type.length() > 0)
            writeAttr(out, "fieldType", type);

        //units
        String unit = sg.getUnits();
        if (unit != null && unit.length() > 0)
            writeAttr(out, "units", unit);

        out.append('\n');
        appendIndentSpaces(out, indent + 1);
        //x,y
        writeAttr(out, "x", Double.toString(sg.getX()));
        writeAttr(out, "y", Double.toString(sg.getY()));

        // Detached data, absolute placement and a space tag are the defaults and are not written;
        // only the opposite values are.
        if (!sg.isDataDetached())
            writeAttr(out, "dataDetached", "false");
        if (!sg.isAbsolutePlacement())
            writeAttr(out, "placement", "Relative");
        if (sg.isUnitDisplayed())
            writeAttr(out, "unitsDisplayed", "Unit displayed");
        int dispTdataLen = sg.getDisplayedChars();
        if (dispTdataLen > 0)
            writeAttr(out, "displayedChars", Integer.toString(dispTdataLen));
        if (sg.getDisplayedLines() != 0)
            writeAttr(out, "displayedLines", Integer.toString(sg.getDisplayedLines()));
        if (sg.getTag() != ' ')
            writeAttr(out, "tag", new Character(sg.getTag()).toString());
        if (sg.getPos() != 0)
            writeAttr(out, "pos", Integer.toString(sg.getPos()));
        if (sg.getQueryCode() != null)
            writeAttr(out, "queryType", sg.getQueryCode());
        if (sg.getQueryOp() != null)
            writeAttr(out, "queryOp", sg.getQueryOp());
        if (sg.getContext() != null)
            writeAttr(out, "context", sg.getContext());

        out.append('\n');
        appendIndentSpaces(out, indent + 1);
        // Data lines become fieldData, fieldData1, fieldData2 and so on; the first line has no
        // number suffix, so three lines give three attributes with the suffixes "", "1" and "2".
        for (int i = 0; i < sg.getDataLineCount(); i++)
        {
            String num = (i == 0) ? "" : Integer.toString(i);
            writeAttr(out, "fieldData" + num, sg.getDataLine(i));
        }
        // Without child Sgroups the element is self-closed here; otherwise it stays open for
        // appendSgroup to add children and the end tag.
        if (sgCount == 0)
        {
            out.append("\n");
            appendIndentSpaces(out, indent + 1);
            out.append("/>\n");
        } else
            out.append(">\n");
    }


    //write attributes leftName, rightName, labelCenter
    private void writeSuperatomSgroup(SuperatomSgroup sg, StringBuffer out, int indent)
    {
        SgroupAtom root = sg.getSuperAtom();
        String atomName = root.getLeftName();
        if (atomName != null)
            writeAttr(out, "leftName", atomName, indent);

        atomName = root.getRightName();
        if (atomName != null)
            writeAttr(out, "rightName", atomName, indent);

        // A label center of 0 is the default and is omitted, -1 is written as AUTO, and any other
        // value as its number.
        int labelCentre = root.getLabelCenter();
        if (labelCentre != 0)
        {
            if (labelCentre == -1)
                writeAttr(out, "labelCenter", "AUTO", indent);
            else
                writeAttr(out, "labelCenter", String.valueOf(labelCentre), indent);
        }

        // ensuring attachment points for a superatom sgroup nested in another one
        SuperatomSgroup superatomSgroup = null;
        Sgroup parentSgroup = sg.getParentSgroup();
        // Walks up the parent chain to the nearest enclosing superatom Sgroup, skipping any other
        // Sgroup types in between.
        for (; superatomSgroup == null && parentSgroup != null;
             parentSgroup = parentSgroup.getParentSgroup())
        {
            if (parentSgroup.getType() == 0)
                superatomSgroup = (SuperatomSgroup) parentSgroup;
        }
        if (superatomSgroup != null)
        {
            // When both this Sgroup and its enclosing superatom are in state 2, the parent is
            // expanded with option 4, the attachment points of this Sgroup's attach atoms are set,
            // and the parent is contracted again with the same option, so the parent's state is
            // restored.
            if (sg.getXState() == 2 &&
                    superatomSgroup.getXState() == 2)
            {
                superatomSgroup.expand(4);
                updateAttachmentPoints(sg.getAttachAtoms());
                superatomSgroup.contract(4);
            }
        }
    }


    /**
     * Assigns missing attachment numbers. One attach atom with none gets 1. Two entries that are
     * the same atom with none get 3, which getAtomAttachmentPoint writes as "both". Two different
     * atoms get 1 and 2 when unset. Atoms that already have a value keep it, and arrays of other
     * lengths are left unchanged.
     */
    private void updateAttachmentPoints(MolAtom[] sgAtoms)
    {
        if (sgAtoms.length == 1)
        {
            if (sgAtoms[0].getAttach() == 0)
                sgAtoms[0].setAttach(1);
        }
        if (sgAtoms.length == 2)
        {
            if (sgAtoms[0] == sgAtoms[1] && sgAtoms[0].getAttach() == 0)
                sgAtoms[0].setAttach(3);
            else
            {
                if (sgAtoms[0].getAttach() == 0)
                    sgAtoms[0].setAttach(1);
                if (sgAtoms[1].getAttach() == 0)
                    sgAtoms[1].setAttach(2);
            }
        }
    }


    private void writeMultipleSgroup(MultipleSgroup sg, StringBuffer mrv, int indent,
                                     Molecule m, int sgCount) throws MolExportException
    {
        mrv.append('\n');
        appendIndentSpaces(mrv, indent + 1);
        mrv.append("atomRefs=\"");
        // Only the atoms of the repeating unit are listed, as one-based atom ids from their index
        // in the molecule m; for example, indexes 0 and 3 give "a1 a4".
        for (int i = 0; i < sg.getRepeatingUnitAtomCount(); i++)
        {
            MolAtom ratom = sg.getRepeatingUnitAtom(i);
            int raid = m.indexOf(ratom);
            if (raid < 0) throw new MolExportException("invalid Sgroup atom");
            String ref = "a" + (raid + 1); //correction to 1 based atomids in mrv, not 0 based.
            if (i > 0) mrv.append(' ');
            mrv.append(ref);
        }
        mrv.append("\"");

        // The element stays open when child Sgroups or brackets follow, since both are written as
        // child elements.
        if (sgCount == 0 && sg.getBracketCount() == 0)
        {
            mrv.append("\n");
            appendIndentSpaces(mrv, indent + 1);
            mrv.append("/>\n");
        } else
            mrv.append(">\n");

        appendDisplayInfo(mrv, sg, indent + 1, m.getDocument());
    }


    private void writeSruSgroup
            (Sgroup sg, StringBuffer mrv, int indent, Molecule mol, HashMap atomIDs, int sgCount)
            throws MolExportException
    {
        RepeatingUnitSgroup sgroup = (RepeatingUnitSgroup) sg;
        mrv.append('\n');
        appendIndentSpaces(mrv, indent + 1);
        mrv.append(" ");
        appendAtomRefs(mrv, sgroup, atomIDs);
        mrv.append(' ');
        // Correspondence bonds and the ladder crossing bonds are both written as one-based "b" ids
        // resolved against mol; a missing list produces an empty attribute.
        appendRefsList(mrv, sgroup.getBondConnectionInfo(), "correspondence", mol);
        mrv.append(' ');

        //get bond list for the crossings
        MolBond[] bondList = getBondList(sgroup);
        appendRefsList(mrv, bondList, "bondList", mol);

        //connectivity from the superscript
        String condition = ((RepeatingUnitSgroup) sg).getSuperscript();
        // Only the first two characters of the superscript are written as the connectivity.
        if (condition != null)
            writeAttr(mrv, "connect", condition.substring(0, 2));

        if (sgCount == 0 && sg.getBracketCount() == 0)
        {
            mrv.append("\n");
            appendIndentSpaces(mrv, indent + 1);
            mrv.append("/>\n");
        } else
            mrv.append(">\n");

        appendDisplayInfo(mrv, sg, indent + 1, mol.getDocument());
    }


    private void writeMulticenterSgroup
            (Sgroup sg, StringBuffer mrv, int indent, HashMap atomIDs, int sgCount)
            throws MolExportException
    {
        MulticenterSgroup sgroup = (MulticenterSgroup) sg;
        mrv.append('\n');
        appendIndentSpaces(mrv, indent + 1);
        mrv.append(" ");
        // The multicenter Sgroup lists its atoms and then its central atom in the same atom id
        // format.
        appendAtomRefs(mrv, sgroup, atomIDs);
        mrv.append(' ');
        mrv.append(" ");

        mrv.append("center=\"");
        // Position 0 is passed so no leading space is added before the single central atom id.
        appendAtom(mrv, sgroup.getCentralAtom(), atomIDs, 0);
        mrv.append("\"");

        if (sgCount == 0)
        {
            mrv.append("\n");
            appendIndentSpaces(mrv, indent + 1);
            mrv.append("/>\n");
        } else
            mrv.append(">\n");
    }


    /**
     * Only ladder-type polymers have a bond list: two head crossing bonds followed by two tail
     * crossing bonds. Otherwise null is returned, which appendRefsList writes as an empty
     * attribute.
     */
    private MolBond[] getBondList(RepeatingUnitSgroup sgroup)
    {
        MolBond[] bondList = null;

        if (sgroup.containsLadderTypePolymer())
        {
            bondList = new MolBond[4];
            MolBond[] crossingBonds = sgroup.getHeadCrossingBonds();
            bondList[0] = crossingBonds[0];
            bondList[1] = crossingBonds[1];
            crossingBonds = sgroup.getTailCrossingBonds();
            bondList[2] = crossingBonds[0];
            bondList[3] = crossingBonds[1];
        }

        return bondList;
    }


    private void appendRefsList(StringBuffer mrv, MolBond[] bondList, String attrName, Molecule mol)
            throws MolExportException
    {
        // The attribute is always written, even when the list is null; a bond not found in mol
        // aborts the export.
        mrv.append(attrName + "=\"");
        if (bondList != null)
            for (int i = 0; i < bondList.length; i++)
            {
                MolBond rbond = bondList[i];
                int rbid = mol.indexOf(rbond);
                if (rbid < 0) throw new MolExportException("invalid Sgroup bond");
                String ref = "b" + (rbid + 1); //correction to 1 based bondids in mrv, not 0 based.
                if (i > 0) mrv.append(' ');
                mrv.append(ref);
            }
        mrv.append("\"");
    }


    /**
     * Atom ids come from the atomIDs map through getAtomId, so they match the ids used for the
     * atoms of the enclosing molecule element.
     */
    private void appendAtomRefs(StringBuffer mrv, Sgroup sg, HashMap atomIDs) throws MolExportException
    {
        mrv.append("atomRefs=\"");
        for (int i = 0; i < sg.getAtomCount(); i++)
        {
            MolAtom atom = sg.getAtom(i);
            appendAtom(mrv, atom, atomIDs, i);
        }
        mrv.append("\"");
    }


    private void appendAtom(StringBuffer mrv, MolAtom atom, HashMap atomIDs, int pos)
            throws MolExportException
    {
        String atomID = getAtomId(atom, atomIDs);
        // Every id after the first is preceded by a space, giving a space-separated list.
        if (pos > 0) mrv.append(' ');
        mrv.append(atomID);
    }


    private void appendDisplayInfo(StringBuffer mrv, Sgroup sg, int indent, MDocument doc)
            throws MolExportException
    {
        // Brackets are written as generic graphics objects without ids, using the given document
        // to resolve any point references.
        ArrayList brackets = sg.getBrackets();
        if (sg.getBracketCount() != 0)
            for (int i = 0; i < brackets.size(); i++)
                appendMObject(mrv, doc, (MObject) brackets.get(i), -1, indent);
    }


    /**
     * Writes the MRV attributes of a single atom element, each only when it differs from its
     * default. extendAtomArrayAttributes writes the same data as per-atom arrays; here, atoms with
     * no special data add nothing.
     */
    protected void writeAtomExtensions
            (MoleculeGraph mol, StringBuffer out, int indent, Sgroup sg, int i, HashMap atomIDs)
    {
        MolAtom atom = mol.getAtom(i);
        int valenceProp = atom.getValenceProp(); //-1 if not set
        int residueType = atom.getResidueType();
        int residueSeq = atom.getResidueSeq();
        int residueAtomId = atom.getResidueAtomId();
        int atomMap = atom.getAtomMap();
        int reactionStereo = atom.getReactionStereo();
        int stereoGrpType = atom.getStereoGroupType();
        boolean specIsotopeSymbolPreferred = atom.isSpecIsotopeSymbolPreferred();

        // The written hydrogen count is the non-query implicit count plus the explicit count, and
        // it is written only when the inherited check says the implicit count matters for this
        // atom.
        if (isImplicitHcountImportant(atom)) writeAttr(out, "hydrogenCount", String.valueOf(atom.getNonQueryImplicitHcount() + atom.getExplicitHcount()));
        if (valenceProp != -1) writeAttr(out, "mrvValence", String.valueOf(valenceProp), indent);

        //write residue info
        if (residueType != 0 || residueSeq != 0 || residueAtomId != 0)
        { // if any, write all residue attrs
            {
                String residueSymbol = MolAtom.residueSymbolOf(residueType);
                if (residueSymbol == null) residueSymbol = "UNK" + residueType;
                writeAttr(out, "residueType", residueSymbol, indent);
                writeAttr(out, "residueId", "r" + residueSeq, indent);
                if (residueAtomId != 0)
                {
                    // The residue atom name is looked up from the residue type and atom id,
                    // falling back to the number itself.
                    String atomName = ResidueInfo.getAtomName(residueType, residueAtomId);
                    if (atomName == null) atomName = String.valueOf(residueAtomId);
                    writeAttr(out, "residueAtomName", atomName, indent);
                }
            }
        }

        //suppose parent molecule
        Molecule parent =
                sg != null ? sg.getParentMolecule() :
                        mol instanceof Molecule ? (Molecule) mol : null;
        Sgroup atomSgroup = parent != null ? parent.findSgroupOf(atom) : null;
        if (atomSgroup != null && atomSgroup != sg)
            writeAttr(out, "sgroupRef", getAtomSgroupRef(atomSgroup, parent), indent);
        if (atomMap != 0) writeAttr(out, "mrvMap", String.valueOf(atomMap), indent);
        if (reactionStereo != 0) writeAttr(out, "reactionStereo", getAtomRxnStereo(reactionStereo), indent);
        if (stereoGrpType != 0) writeAttr(out, "mrvStereoGroup", getAtomStereoGroup(atom), indent);
        if (specIsotopeSymbolPreferred)
            writeAttr(out, "mrvSpecIsotopeSymbolPreferred", "1", indent);
        if (atom.getRadical() != 0) writeAttr(out, "radical", getAtomRadical(atom), indent);
        if (atom.getElectronProp() > 0) writeAttr(out, "lonePair", String.valueOf(atom.getElectronProp()), indent);
        if (atom.getAtno() == 134)
            writeAttr(out, "rgroupRef", getAtomRgroupRef(atom), indent);

        // Atoms with their own attachment value write it under both attribute names.
        if (atom.getAttach() != 0)
        {
            writeAttr(out, "attachmentPoint", getAtomAttachmentPoint(atom), indent);
            writeAttr(out, "sgroupAttachmentPoint", getAtomAttachmentPoint(atom), indent);
        }
        // Atoms without their own value but bonded to an atom with atomic number 138 take their
        // attachment point from AttachmentConverter, and their Sgroup attachment point is written
        // as 0.
        if (hasRgroupAttachmentPoint(atom) && (atom.getAttach() == 0))
        {
            writeAttr(out, "attachmentPoint", getAttachmentPointString(atom), indent);
            writeAttr(out, "sgroupAttachmentPoint", "0", indent);
        }

        if (isQuery(atom))
            writeAttr(out, "mrvQueryProps", getAtomQueryProps(atom), indent);

        // For atoms with atomic number 136 the alias text is written as mrvPseudo instead of
        // mrvAlias, and no extra label is written for them.
        if (atom.getAtno() != 136 && atom.getAliasstr() != null)
            writeEscapedAttr(out, "mrvAlias", getAtomAlias(atom, false), indent);
        if (atom.getAtno() != 136 && atom.getExtraLabel() != null)
            writeEscapedAttr(out, "mrvExtraLabel", getAtomExtraLabel(atom, false), indent);
        if (atom.getAtno() == 136)
            writeEscapedAttr(out, "mrvPseudo", getPseudoAtomName(atom, false), indent);

        if (atom.getSetSeq() != 0)
            writeEscapedAttr(out, "mrvSetSeq", String.valueOf(atom.getSetSeq()), indent);

        // Link node attributes are written only when the repetition range differs from exactly
        // one.
        if (!(atom.getMinRepetitions() == 1 && atom.getMaxRepetitions() == 1))
        {
            writeAttr(out, "mrvLinkNodeRep", getRepetitions(atom), indent);
            writeAttr(out, "mrvLinkNodeOut", getLinkNodeOutAtoms(atom, atomIDs), indent);
        }
    }


    /**
     * Returns "both" in case of both left and right attachment points, otherwise
     * the number of the Rgroup attachment point.
     *
     * @param atom the atom
     * @return the attachment point string
     */
    private String getAttachmentPointString(MolAtom atom)
    {
        // AttachmentConverter reports 3 when both attachment points are present, which is written
        // as "both".
        int attachmentPoint = AttachmentConverter.getRgroupAttachmentPoint(atom, null);
        return (attachmentPoint == 3) ? "both" : String.valueOf(attachmentPoint);
    }


    /**
     * Writes per-atom arrays as space-separated attributes on the atom array tag, one entry per
     * atom in atom order. A first pass decides which arrays are needed so atoms without data only
     * cost a placeholder entry, and arrays nobody uses are not written.
     */
    protected void extendAtomArrayAttributes
            (MoleculeGraph mol, StringBuffer out, int indent, Sgroup sg, HashMap atomIDs)
    {
        boolean hasMrvValence = false, hasResidue = false, hasAtomMap = false, hasReactionStereo = false,
                hasStereoGroup = false, hasSpecIsotopeSymbolPreferred = false, hasRadical = false, hasLonePair = false, hasRgroupRefs = false,
                hasAttachments = false, hasAttachmentPoints = false, hasQueryProps = false, hasAliases = false, hasExtraLabels = false,
                hasPseudoAtoms = false, hasSetSeq = false, hasExtraLabelSetSeq = false, hasMSketchLinkNode = false;

        // calculating what to write
        int atomCount = mol.getAtomCount();
        for (int i = 0; i < atomCount; i++)
        {
            MolAtom atom = mol.getAtom(i);
            int atno = atom.getAtno();
            int valenceProp = atom.getValenceProp();
            hasMrvValence |= valenceProp >= 0;
            // Residue arrays are enabled by a residue type or sequence; a residue atom id alone
            // does not enable them.
            hasResidue |= atom.getResidueType() != 0 || atom.getResidueSeq() != 0;
            hasAtomMap |= atom.getAtomMap() != 0;
            hasReactionStereo |= atom.getReactionStereo() != 0;
            hasStereoGroup |= atom.getStereoGroupType() != 0;
            hasSpecIsotopeSymbolPreferred |= atom.isSpecIsotopeSymbolPreferred();
            hasRadical |= atom.getRadical() != 0;
            hasLonePair |= atom.getElectronProp() > 0;
            hasRgroupRefs |= atno == 134;
            hasAttachments |= atom.getAttach() != 0;
            // Attachment arrays are needed when any atom has its own value or an R-group
            // attachment via a bond.
            hasAttachmentPoints |= atom.getAttach() != 0 || hasRgroupAttachmentPoint(atom);
            hasQueryProps |= isQuery(atom);
            hasAliases |= (atno != 136 && atom.getAliasstr() != null);
            hasExtraLabels |= atom.getExtraLabel() != null;
            hasPseudoAtoms |= (atno == 136);
            hasSetSeq |= atom.getSetSeq() != 0;
            hasExtraLabelSetSeq |= atom.getExtraLabelSetSeq() != 0;
            hasMSketchLinkNode |= !(atom.getMinRepetitions() == 1 && atom.getMaxRepetitions() == 1);
        }

        //determine if atom refs is going to be printed
        boolean atomRefsProviderExists = sg != null && sg.getChildSgroupCount() != 0;
        // if the method is called on a Molecule which contains Sgroups
        if (sg == null && mol instanceof Molecule)
        {
            Molecule mol1 = (Molecule) mol;
            for (int i = 0; i < atomCount; i++)
                atomRefsProviderExists |= (mol1.findSgroupOf(mol1.getAtom(i)) != null);
        }
        // writing the atom arrays
        if (hasMrvValence)
        {
            out.append('\n');
            appendIndentSpaces(out, indent);
            out.append("mrvValence=\"");
            for (int i = 0; i < atomCount; i++)
            {
                int hcount = mol.getAtom(i).getValenceProp();
                if (i > 0) out.append(' ');
                // Atoms without a valence property get '-' so every position still has one token.
                if (hcount < 0) out.append('-');
                else out.append(hcount);
            }
            out.append('"');
        }
        if (hasResidue)
        { //_______________________RESIDUE ALL
            //___RESIDUE_TYPE
            out.append('\n');
            appendIndentSpaces(out, indent);
            out.append("residueType=\"");
            for (int i = 0; i < atomCount; i++)
            {
                int res = mol.getAtom(i).getResidueType();
                String residueSymbol = Molecule.residueSymbolOf(res);
                // Same fallback as for single atoms: unknown residue types appear as "UNK"
                // followed by the type number.
                if (residueSymbol == null) residueSymbol = "UNK" + res;
                if (i > 0) out.append(' ');
                out.append(residueSymbol);
            }
            out.append("\"\n");
            //___RESIDUE_ID
            appendIndentSpaces(out, indent);
            out.append("residueId=\"");
            for (int i = 0; i < atomCount; i++)
            {
                int residueSeq = mol.getAtom(i).getResidueSeq();
                if (i > 0) out.append(' ');
                out.append('r');
                out.append(residueSeq);
            }
            out.append("\"\n");
            //___RESIDUE_ATOM_NAME
            appendIndentSpaces(out, indent);
            out.append("residueAtomName=\"");
            for (int i = 0; i < atomCount; i++)
            {
                MolAtom atom = mol.getAtom(i);
                int ra = atom.getResidueAtomId();
                if (i > 0) out.append(' ');
                // A zero residue atom id is written as '0'; otherwise the name from ResidueInfo,
                // or the number when no name is known.
                if (ra != 0)
                {
                    String atomName = ResidueInfo.getAtomName(atom.getResidueType(), ra);
                    if (atomName == null)
                    {
                        atomName = String.valueOf(ra);
                    }
                    out.append(atomName);
                } else out.append('0');
            }
            out.append('"');
        }
        if (hasAtomMap)
        { //___________________________________ATOM_MAP
            out.append('\n');
            appendIndentSpaces(out, indent);
            out.append("mrvMap=\"");
            for (int i = 0; i < atomCount; i++)
            {
                int amap = mol.getAtom(i).getAtomMap();
                if (i > 0) out.append(' ');
                out.append(amap);
            }
            out.append('"');
        }
        if (hasReactionStereo)
        { //_________________________________REACTION_STEREO
            out.append('\n');
            appendIndentSpaces(out, indent);
            out.append("reactionStereo=\"");
            for (int i = 0; i < atomCount; i++)
            {
                int rstereo = mol.getAtom(i).getReactionStereo();
                if (i > 0) out.append(' ');
                out.append(getAtomRxnStereo(rstereo));
            }
            out.append('"');
        }
        if (hasStereoGroup)
        { //_________________________________STEREO_GROUP
            out.append('\n');
            appendIndentSpaces(out, indent);
            out.append("mrvStereoGroup=\"");
            for (int i = 0; i < atomCount; i++)
            {
                if (i > 0) out.append(' ');
                MolAtom atom = mol.getAtom(i);
                out.append(getAtomStereoGroup(atom));
            }
            out.append('"');
        }
        if (hasSpecIsotopeSymbolPreferred)
        { //_________________________________SPEC_ISOTOPE_SYMBOL_PREFERRED
            out.append('\n');
            appendIndentSpaces(out, indent);
            out.append("mrvSpecIsotopeSymbolPreferred=\"");
            for (int i = 0; i < atomCount; i++)
            {
                if (i > 0) out.append(' ');
                out.append(getSpecIsotopeSymbolPreferred(mol.getAtom(i)));
            }
            out.append('"');
        }
        if (hasRadical)
        { //__________________________________ATOM_RADICAL
            out.append('\n');
            appendIndentSpaces(out, indent);
            out.append("radical=\"");
            for (int i = 0; i < atomCount; i++)
            {
                if (i > 0) out.append(' ');
                out.append(getAtomRadical(mol.getAtom(i)));
            }
            out.append('"');
        }
        if (hasLonePair)
        { //___________________________________LONEPAIR
            out.append('\n');
            appendIndentSpaces(out, indent);
            out.append("lonePair=\"");
            for (int i = 0; i < atomCount; i++)
            {
                if (i > 0) out.append(' ');
                int loneP = mol.getAtom(i).getElectronProp();
                // Atoms with no positive lone pair value get 0 in the list.
                out.append(String.valueOf(loneP > 0 ? mol.getAtom(i).getElectronProp() : 0));
            }
            out.append('"');
        }
        if (hasRgroupRefs)
        { //_______________________RGROUP_REFS
            out.append('\n');
            appendIndentSpaces(out, indent);
            out.append("rgroupRef=\"");
            for (int i = 0; i < atomCount; i++)
            {
                if (i > 0) out.append(' ');
                MolAtom atom = mol.getAtom(i);
                out.append(getAtomRgroupRef(atom));
            }
            out.append('"');
        }
        if (atomRefsProviderExists)
        {
            Molecule parent = sg != null ? sg.getParentMolecule() : (Molecule) mol;
            out.append('\n');
            appendIndentSpaces(out, indent);
            out.append("sgroupRef=\"");
            for (int i = 0; i < atomCount; i++)
            {
                MolAtom atom = mol.getAtom(i);
                if (i > 0) out.append(' ');
                // At top level the atom's Sgroup is resolved in the molecule itself; inside an
                // Sgroup, an atom of that same Sgroup gets '0' rather than a reference to the
                // Sgroup being written.
                if (sg == null) // atom parent supposed mol or rxnMol
                    out.append(getAtomSgroupRef(parent.findSgroupOf(atom), parent));
                else
                { //suppose Sgroup is superatom's
                    Sgroup atomSgroup = sg.getParentMolecule().findSgroupOf(atom); //superatom's parent supposed mol
                    if (atomSgroup != null && atomSgroup != sg)
                        out.append(getAtomSgroupRef(atomSgroup, parent));
                    else out.append('0');
                }
            }
            out.append('"');
        }
        if (hasAttachmentPoints)
        { //________________________ATTACHMENT_POINTS
            out.append('\n');
            appendIndentSpaces(out, indent);
            out.append("attachmentPoint=\"");
            for (int i = 0; i < atomCount; i++)
            {
                if (i > 0) out.append(' ');
                // Atoms with their own attachment value use it; the others use the R-group
                // attachment point derived from bonds.
                if (mol.getAtom(i).getAttach() != 0)
                    out.append(getAtomAttachmentPoint(mol.getAtom(i)));
                else
                    out.append(getAttachmentPointString(mol.getAtom(i)));

            }
            out.append('"');
        }
        // Written under the same condition as attachmentPoint, but only the atom's own attachment
        // values appear; bond-derived ones show as 0.
        if (hasAttachmentPoints)
        { //________________________SGROUP_ATTACHMENT_POINTS
            out.append('\n');
            appendIndentSpaces(out, indent);
            out.append("sgroupAttachmentPoint=\"");
            for (int i = 0; i < atomCount; i++)
            {
                if (i > 0) out.append(' ');
                if (mol.getAtom(i).getAttach() != 0)
                    out.append(getAtomAttachmentPoint(mol.getAtom(i)));
                else
                    out.append("0");

            }
            out.append('"');
        }
        if (hasQueryProps)
        { //_________________________________ATOM_QUERY_PROPS
            out.append('\n');
            appendIndentSpaces(out, indent);
            out.append("mrvQueryProps=\"");
            for (int i = 0; i < atomCount; i++)
            {
                if (i > 0) out.append(' ');
                out.append(getAtomQueryProps(mol.getAtom(i)));
            }
            out.append('"');
        }

        if (hasAliases)
        { //_________________________________ATOM_ALIAS
            out.append('\n');
            appendIndentSpaces(out, indent);
            out.append("mrvAlias=\"");
            for (int i = 0; i < atomCount; i++)
            {
                if (i > 0) out.append(' ');
                // Aliases are escaped so that values equal to the placeholders "0" or "." and
                // values containing spaces cannot break the list.
                out.append(getAtomAlias(mol.getAtom(i), true));
            }
            out.append('"');
        }

        if (hasExtraLabels)
        { //_________________________________ATOM_EXTRALABEL
            out.append('\n');
            appendIndentSpaces(out, indent);
            out.append("mrvExtraLabel=\"");
            for (int i = 0; i < atomCount; i++)
            {
                if (i > 0) out.append(' ');
                out.append(getAtomExtraLabel(mol.getAtom(i), true));
            }
            out.append('"');
        }

        if (hasExtraLabelSetSeq)
        { //_________________________________ATOM_EXTRALABEL_SETSEQ
            out.append('\n');
            appendIndentSpaces(out, indent);
            out.append("mrvSetExtraLabelSeq=\"");
            for (int i = 0; i < atomCount; i++)
            {
                if (i > 0) out.append(' ');
                out.append(mol.getAtom(i).getExtraLabelSetSeq());
            }
            out.append('"');
        }

        if (hasPseudoAtoms)
        { //_________________________________PSEUDO_ATOM_NAMES
            out.append('\n');
            appendIndentSpaces(out, indent);
            out.append("mrvPseudo=\"");
            for (int i = 0; i < atomCount; i++)
            {
                if (i > 0) out.append(' ');
                out.append(getPseudoAtomName(mol.getAtom(i), true));
            }
            out.append('"');
        }

        if (hasSetSeq)
        { //_________________________________ATOM_SETSEQ
            out.append('\n');
            appendIndentSpaces(out, indent);
            out.append("mrvSetSeq=\"");
            for (int i = 0; i < atomCount; i++)
            {
                if (i > 0) out.append(' ');
                out.append(mol.getAtom(i).getSetSeq());
            }
            out.append('"');
        }

        // Both link node arrays are written together, one repetition range and one outer atom list
        // per atom.
        if (hasMSketchLinkNode)
        {
            out.append('\n');
            appendIndentSpaces(out, indent);
            out.append("mrvLinkNodeRep=\"");
            for (int i = 0; i < atomCount; i++)
            {
                MolAtom atom = mol.getAtom(i);
                if (i > 0) out.append(' ');
                out.append(getRepetitions(atom));
            }
            out.append('"');
            out.append('\n');
            appendIndentSpaces(out, indent);
            out.append("mrvLinkNodeOut=\"");
            for (int i = 0; i < atomCount; i++)
            {
                MolAtom atom = mol.getAtom(i);
                if (i > 0) out.append(' ');
                out.append(getLinkNodeOutAtoms(atom, atomIDs));
            }
            out.append('"');
        }
    }


    /**
     * Returns true if the atom has a Rgroup reference from its bond(s)
     */
    private boolean hasRgroupAttachmentPoint(MolAtom atom)
    {
        // Scans the atom's ligands for one with atomic number 138; an atom without bonds returns
        // false.
        for (int i = 0; i < atom.getBondCount(); i++)
        {
            if (atom.getLigand(i).getAtno() == 138)
                return true;
        }
        return false;
    }


    //method for handling linknodeout
    private static String getLinkNodeOutAtoms(MolAtom atom, HashMap atomIDs)
    {
        StringBuffer sb = new StringBuffer();
        int n = 0;
        // At most two outer atoms are read; an index of -1 or one outside the ligand list is
        // skipped. For example, outer atoms at ligand positions 0 and 2 give "a3,a7" if those
        // ligands have those ids, and none gives "-".
        for (int i = 0; i < 2; ++i) // always 2 for a link node
        {
            int a_ind = atom.getLinkNodeOuterAtom(i);
            if (a_ind != -1 && a_ind < atom.getBondCount())
            {
                MolAtom liAtom = atom.getLigand(a_ind);
                String artom = getAtomId(liAtom, atomIDs);
                if (n > 0) sb.append(",");
                sb.append(artom);
                ++n;
            }
        }
        if (n == 0)
            sb.append("-");
        return sb.toString();
    }


    // method for handling atom reaction stereo (1: inversion, 2: retention)
    private static String getAtomRxnStereo(int reactionStereo)
    {
        // Codes 1 and 2 become Inv and Ret; any other code, including 0, is written as "0".
        if (reactionStereo == 1) return "Inv";
        if (reactionStereo == 2) return "Ret";

        return "0";
    }


    // method for handling the stereo group type (1: abs, 2: or, 3: and)
    private static String getAtomStereoGroup(MolAtom atom)
    {
        // Types 1, 2 and 3 become abs, orN and andN with the group number appended, such as
        // "and2"; other types are written as "0".
        int sgType = atom.getStereoGroupType();
        if (sgType == 1) return "abs";
        if (sgType == 3) return "and" + atom.getStereoGroupNumber();
        if (sgType == 2) return "or" + atom.getStereoGroupNumber();

        return "0";
    }


    // method for handling ATOM_SPECIFICALLY_ISOTOPE_SYMBOL_PREFERRED
    private static String getSpecIsotopeSymbolPreferred(MolAtom atom)
    {
        boolean preferred = atom.isSpecIsotopeSymbolPreferred();
        return (preferred) ? "1" : "0";
    }


    private static String getAtomRadical(MolAtom atom)
    {
        // Known radical codes map to names; any other code is written as its number, so code 0
        // yields "0".
        int radical = atom.getRadical(); //could be the number
        if (radical == 1) return "monovalent";
        if (radical == 2) return "divalent";
        if (radical == 6) return "divalent1";
        if (radical == 10) return "divalent3";
        if (radical == 3) return "trivalent";
        if (radical == 7) return "trivalent2";
        if (radical == 11) return "trivalent4";
        return String.valueOf(radical);
    }


    private static String getAtomRgroupRef(MolAtom atom)
    {
        // Only atoms with atomic number 134 carry an R-group number; all others produce "0".
        if (atom.getAtno() == 134)
            return String.valueOf(atom.getRgroup());
        else
            return "0";
    }


    /**
     * A null Sgroup gives "0"; otherwise the one-based index of the Sgroup in its parent, matching
     * the "sg" ids from writeGeneralAttributes.
     */
    private static String getAtomSgroupRef(Sgroup sg, Molecule parent)
    {
        if (sg != null)
        {
            int sgid = parent.indexOf(sg);
            return "sg" + (sgid + 1);
        }
        return "0";
    }


    private static String getAtomAttachmentPoint(MolAtom atom)
    {
        int aps = atom.getAttach();
        // Value 3 is written as "both", others as their number.
        if (aps == 3) return "both";
        else return String.valueOf(aps);
    }


    private static boolean isQuery(MolAtom atom)
    {
        // Evaluated as (query flag and atomic number not 134) or an integer query property, so an
        // atom with number 134 still counts as a query atom when it has an integer property.
        return atom.isQuery() && (atom.getAtno() != 134) || hasIntegerAttribute(atom);
    }


    private static boolean hasIntegerAttribute(MolAtom atom)
    {
        String[] props = atom.getQPropNames();
        for (int i = 0; i < props.length; i++)
        {
            String key = props[i];
            // The "str" key is skipped because the query string is written separately by
            // getAtomQueryProps.
            if (key.equals("str")) continue;
            if (atom.getQProp(key) instanceof Integer) return true;
        }
        return false;
    }


    /**
     * Builds the query property text. An atom list starts with "L", then each element symbol
     * prefixed by ',' (number 128) or '!' (number 129), then ':'; numbers 132 and 131 start with
     * "Q:" and "A:". Integer properties follow as key plus value, separated by ';', and the query
     * string ends it as "str:text". If nothing was added the result is "0".
     */
    private static String getAtomQueryProps(MolAtom atom)
    {
        if (isQuery(atom))
        {
            StringBuffer sb = new StringBuffer();
            boolean done = false;
            int atno = atom.getAtno();

            if (atno == 128 || atno == 129)
            {
                done = true;
                sb.append("L");
                int[] list = atom.getList();
                if (list != null)
                {
                    for (int i = 0; i < list.length; i++)
                    {
                        sb.append((atno == 128) ? ',' : '!');
                        sb.append(MolAtom.symbolOf(list[i]));
                    }
                }
                sb.append(':');
            } else if (atno == 132)
            {
                done = true;
                sb.append("Q:");
            } else if (atno == 131)
            {
                done = true;
                sb.append("A:");
            }

            boolean delim = false;
            String[] propNames = atom.getQPropNames();
            for (int i = 0; i < propNames.length; i++)
            {
                String key = propNames[i];
                // The "rb" and "s" values are written with -2 as '*'; for example, rb 2 and s -2
                // give "rb2;s*".
                if (key.equals("rb") || key.equals("s"))
                {
                    if (delim) sb.append(';');
                    sb.append(key);
                    int value = atom.getQPropAsInt(key);
                    if (value == -2) sb.append('*');
                    else sb.append(value);
                    delim = true;
                    done = true;
                    continue;
                }
                // The query string is skipped here and added once after the loop.
                if (key.equals("str")) continue;
                Object value = atom.getQProp(key);
                if (value instanceof Integer)
                {
                    int ii = ((Integer) value).intValue();
                    if (delim) sb.append(';');
                    sb.append(key);
                    sb.append(ii);
                    delim = true;
                    done = true;
                }
            }

            String querystr = atom.getQuerystr();
            if (querystr != null)
            {
                if (delim) sb.append(';');
                sb.append("str:");
                sb.append(querystr);
                done = true;
            }

            // A query atom whose properties produced no text still returns "0".
            if (done) return sb.toString();
        }
        return "0";
    }


    private static String getAtomAlias(MolAtom atom, boolean attribute)
    {
        String alias = atom.getAliasstr();
        return getEscapedProperty(alias, attribute);
    }


    private static String getAtomExtraLabel(MolAtom atom, boolean attribute)
    {
        String extraLabel = atom.getExtraLabel();
        return getEscapedProperty(extraLabel, attribute);
    }


    /**
     * Escapes a text value for the atom lists: null becomes "0", an empty text ".", and the texts
     * "0" and "." become character references so they cannot be mistaken for those placeholders;
     * other text goes through appendEscapedString.
     */
    private static String getEscapedProperty(String prop, boolean attribute)
    {
        if (prop == null) return "0";
        if (prop.equals("0")) return "&#48;";
        if (prop.equals("")) return ".";
        if (prop.equals(".")) return "&#46;";

        //check prop character by character
        StringBuffer sb = new StringBuffer();
        appendEscapedString(sb, prop, attribute);

        return sb.toString();
    }


    private static String getPseudoAtomName(MolAtom atom, boolean attribute)
    {
        // Only atoms with atomic number 136 have a pseudo name; for all others "0" is returned.
        String pseudo = (atom.getAtno() == 136) ? atom.getAliasstr() : null;
        if (pseudo == null) return "0";
        if (pseudo.equals("0")) return "\\u0030";
        if (pseudo.equals("")) return ".";
        if (pseudo.equals(".")) return "\\u002e";

        pseudo = pseudo.replaceAll(" ", "\\\\u0020"); //must add a backslash before u

        StringBuffer sb = new StringBuffer();
        appendEscapedString(sb, pseudo, attribute);

        return sb.toString();
    }


    //returns the link node repetition range
    private static String getRepetitions(MolAtom atom)
    {
        StringBuffer sb = new StringBuffer();
        int minR = atom.getMinRepetitions();
        // A minimum of 1 is left out, so 1 to 3 repetitions give "3" and 2 to 4 give "2-4".
        if (minR != 1)
        {
            sb.append(minR);
            sb.append('-');
        }
        sb.append(atom.getMaxRepetitions());
        return sb.toString();
    }


    /**
     * writeBondExtension0(out,indent,bond,queryStr) writes mol-extension attributes related to a given bond
     */
    protected void writeBondExtension0(StringBuffer out, int indent, MolBond bond, String queryStr)
    {
        // The query type is always written, while mrvQueryProps is added only for query bonds that
        // have a query string.
        writeAttr(out, "queryType", queryStr, indent);
        if (bond instanceof QueryBond)
        {
            String queryProps = getBondQueryProps(bond);
            if (!queryProps.equals("0"))
                writeAttr(out, "mrvQueryProps", queryProps, indent);
        }
    }


    private static String getBondQueryProps(MolBond bond)
    {
        // Only the query string is exported for bonds, as "str:text"; without it the result is
        // "0", which the caller treats as nothing to write.
        String str = bond.getQuerystr();
        if (str != null)
        {
            StringBuffer sb = new StringBuffer();
            sb.append("str:");
            sb.append(str);
            return sb.toString();
        }
        return "0";
    }


    /**
     * Writes the topology, set sequence, bold and reacting center attributes of the bond.
     *
     * @param out the buffer
     * @param bond the bond
     */
    protected void writeBondExtension1(StringBuffer out, MolBond bond)
    {
        int flags = bond.getFlags();

        //__________________TOPOLOGY
        int topo = flags & 0xc00;
        if (topo != 0)
            writeAttr(out, "topology", topo == 1024 ? "ring" : "chain");
        //__________________SET_SEQ
        int setSeq = (flags >>> 24) & 0x3f;
        if (setSeq != 0)
            writeAttr(out, "mrvSetSeq", String.valueOf(setSeq));

        //__________________BOLD
        if (bond.isBold())
            writeAttr(out, "mrvBold", String.valueOf(true));

        //__________________REACTING CENTER STATUS
        int reactingCenterState = flags & 0xf000;
        if (reactingCenterState != 0)
        {
            String value = "0";
            switch (reactingCenterState)
            {
                case 4096:
                    value = "1";
                    break;
                case 24576:
                    value = "2";
                    break;
                case 8192:
                    value = "4";
                    break;
                case 12288:
                    value = "8";
                    break;
                case 20480:
                    value = "-1";
                    break;
                case 16384:
                    value = "12";
                    break;
            }
            writeAttr(out, "mrvReactingCenter", value);
        }
    }


    //__________________________________________________________
    //_________________________________MOL LIST COUNTING METHODS
    //__________________________________________________________
    protected static int getMoleculeId(MoleculeGraph mg, MoleculeGraph orig)
    {
        int idUnderRxn = 0;

        if (mg instanceof RxnMolecule)
        {
            RxnMolecule rxn = (RxnMolecule) mg;
            for (int i = 0; i < REACTION_LIST_IDS.length; i++)
            {
                int type = REACTION_LIST_IDS[i];
                int len = rxn.getComponentCount(type);
                for (int j = 0; j < len; j++)
                {
                    Molecule m = rxn.getComponent(type, j);
                    if (m == orig)
                        return idUnderRxn;
                    idUnderRxn++;
                }
            }
        } else if (mg instanceof RgMolecule)
        {
            RgMolecule rgm = (RgMolecule) mg;
            Molecule root = rgm.getRoot();
            if (root == orig)
                return idUnderRxn;
            if (root instanceof RxnMolecule)
            {
                RxnMolecule rxn = (RxnMolecule) root;
                int ret = getMoleculeId(root, orig);
                if (ret >= 0)
                    return ret;
                idUnderRxn += countMolecules(rxn);
            } else
                idUnderRxn++;
            for (int i = 0; i < rgm.getRgroupCount(); i++)
            {
                for (int j = 0; j < rgm.getRgroupMemberCount(i); j++)
                {
                    Molecule r = rgm.getRgroupMember(i, j);
                    if (r == orig)
                        return idUnderRxn;
                    idUnderRxn += 1;
                }
            }
        } else if (mg == orig)
        {
            return 0;
        }
        return -1;
    }


    /**
     * Counts contained molecules used as id offsets: all reaction components, or all R-group
     * members plus any reaction root components. A plain molecule counts as 0, and a plain R-group
     * root is not counted.
     */
    protected static int countMolecules(MoleculeGraph mg)
    {
        if (mg instanceof RxnMolecule)
        {
            int count = 0;
            RxnMolecule rxn = (RxnMolecule) mg;
            for (int i = 0; i < REACTION_LIST_IDS.length; i++)
            {
                int type = REACTION_LIST_IDS[i];
                count += rxn.getComponentCount(type);
            }
            return count;
        } else if (mg instanceof RgMolecule)
        {
            int count = 0;
            RgMolecule rgm = (RgMolecule) mg;
            Molecule root = rgm.getRoot();
            if (root instanceof RxnMolecule)
                count += countMolecules(root);
            for (int i = 0; i < rgm.getRgroupCount(); i++)
                count += rgm.getRgroupMemberCount(i);
            return count;
        } else
        {
            return 0;
        }
    }


    /**
     * Returning null tells the inherited writer not to expand anything before writing.
     */
    protected Molecule expandBeforeWrite(Molecule mol)
    {
        return null;                  // no expansion
    }


    /**
     * Name of the attribute that carries molecule ids, matching the molID written for Sgroups.
     */
    protected String getMolIDString()
    {
        return "molID";
    }


    public Object close() throws MolExportException
    {
        StringBuffer result = new StringBuffer();

        // The parent's closing text is returned unchanged; when the parent returns null or an
        // empty string, null is returned.
        String mrvMol = (String) super.close();
        if (mrvMol != null)
        {
            result.append(mrvMol);
        }

        return result.length() != 0 ? result.toString() : null;
    }


    /**
     * Used by open when the next export starts, so it must be set before open is called.
     */
    public void setGlobalGUIProperties(MPropertyContainer props)
    {
        this.globalGUIProperties = props;
    }


    public MPropertyContainer getGlobalGUIProperties()
    {
        return globalGUIProperties;
    }


    /**
     * Writes the reaction arrow as a self-closing element; without an arrow only the bare tag is
     * written. With one, the arrow type name and the start and end x and y of the first two
     * polyline points are written, and z is not written.
     */
    public void appendArrow(StringBuffer out, RxnMolecule rxn, int indent) throws MolExportException
    {
        beginTag(out, "arrow", indent);
        MPolyline arrowLine = (MPolyline) rxn.getItsArrow();
        if (arrowLine != null)
        {
            writeAttr(out, "type", rxn.getReactionArrowTypeName());
            MPoint[] arrowPoints = arrowLine.getPoints();
            DPoint3 start = arrowPoints[0].getLocation();
            DPoint3 end = arrowPoints[1].getLocation();
            writeAttr(out, "x1", String.valueOf(start.x));
            writeAttr(out, "y1", String.valueOf(start.y));
            writeAttr(out, "x2", String.valueOf(end.x));
            writeAttr(out, "y2", String.valueOf(end.y));
        }
        out.append(" />\n");
    }
}
