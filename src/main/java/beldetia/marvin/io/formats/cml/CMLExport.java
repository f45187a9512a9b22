/*
 * Turns molecules, R-group structures and reactions into CML XML text. A document is produced by
 * calling open once, which gives the XML declaration and the opening cml tag, then convert for
 * each structure, then close for the closing tag. convert temporarily flattens hierarchic
 * properties, expands S-groups on a clone and picks a reaction, R-group or plain molecule writer;
 * every writer builds text in one StringBuffer through beginTag, writeAttr and endTag. Instance
 * state is shared across calls: the molecule counter numbers molecule ids across the whole
 * document, attrExtraIndent links the last beginTag to attribute wrapping, and the option flags
 * change what gets written.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.marvin.util.text.LocaleUtil;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.prop.MStringProp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

public class CMLExport extends MolExportModule implements StereoConstants {

    /**
     * Used in {@link #writeValues(Object, int, int, int) writeValues}.
     */

    public static final int LEFT = 1;
    /**
     * Used in {@link #writeValues(Object, int, int, int) writeValues}.
     */

    public static final int RIGHT = 2;
    /**
     * Used in {@link #writeValues(Object, int, int, int) writeValues}.
     */

    public static final int ALIGNMENT = 3;
    /**
     * Used in {@link #writeValues(Object, int, int, int) writeValues}.
     */

    public static final int SIGNED = 4;

    /**
     * Element names for the reaction component lists, indexed in step with REACTION_LIST_IDS, so
     * index 1 pairs "agentList" with component id 2.
     */
    protected static final String[] REACTION_LIST_STRINGS = {"reactantList", "agentList", "productList"};

    /**
     * Lookup for every char code below 256, true when the char is not an ASCII letter, digit or
     * one of the listed punctuation marks; writeData uses it to choose CDATA, so a space (32) or
     * '<' marks a value for CDATA while "1.5" does not.
     */
    private static final boolean[] NEEDS_CDATA = new boolean[256];
    static {
        for (int i = 0; i < 256; i++) {
            if ( i < 'a' || i > 'z' ) {
                if ( i < 'A' || i > 'Z' ) {
                    if ( i < '0' || i > '9' ) {
                        if ("*\\/!?+-%$^=.,_#()[]{}:~|".indexOf( (char)i) < 0) {
                            NEEDS_CDATA[i] = true;
                        }
                    }
                }
            }
        }
    }

    // component list ids, in the order of REACTION_LIST_STRINGS
    protected static final int[] REACTION_LIST_IDS = {
        0, 2, 1
    };

    /**
     * When false, a molecule or reaction step that has a self-referring property gets no property
     * list at all; parseOption sets it from the sign before the "selfrefprops" option.
     */
    private boolean writeSelfRefProps = true;
    /**
     * Set by the 'A' option and cleared in open; when true, atoms go into attributes of atomArray
     * unless useAtomicAttributes finds something that needs per-atom elements.
     */
    protected boolean useAtomArray = false;

    /**
     * Width of "<" plus tag name plus one space as left by the last beginTag, for example 6 for
     * "atom"; writeEscapedAttr pads wrapped attribute lines by this many spaces so they line up
     * under the first attribute.
     */
    private int attrExtraIndent = 0;
    /**
     * Reset in open and never in convert, so molecule ids m1, m2, ... stay unique across every
     * structure written into one document.
     */
    protected int currentMoleculeCount = 0;

    /**
     * Format name handed to MProp.convertToString when property values are rendered.
     */
    protected String theFormat = "cml";

    /**
     * This method calls {@link MolExportModule#getOptionDescriptors
     * MolExportModule.getOptionDescriptors} with arguments
     * <code>(null, locale, list)</code> and then
     * <code>getOptionDescriptors</code> with arguments
     * <code>(<em>resource_bundle</em>, resourceName, locale, list)</code>
     * where <em>resource_bundle</em> is
     * <code>LocaleUtil.getResourceBundle(CMLExport.class.getName(), null)</code>
     */
    @Override
    protected void getOptionDescriptors(String resourceName, String locale, List list){
        super.getOptionDescriptors((String)null,locale,list);
        getOptionDescriptors(LocaleUtil.getResourceBundle(CMLExport.class.getName(),(ClassLoader) null),
                             resourceName,
                             locale,
                             list);
    }

    /**
     * This method starts writing the exported file.
     *
     * @param format the output format
     * @param opts export options
     * @return the XML declaration and the opening <code>cml</code> tag.
     * @throws MolExportException if an error occurs
     */
    @Override
    public Object open(String format, MPropertyContainer opts)
    throws MolExportException
    {
        // Cleared before the base open runs, so nothing set during that call is overwritten here.
        useAtomArray = false;
        super.open(format, opts);
        // Restarts molecule numbering so each new document begins again at m1.
        currentMoleculeCount = 0;
        StringBuffer out = new StringBuffer();
        out.append("<?xml version=\"1.0\"");
        // The encoding pseudo-attribute is written only when an encoding is known; with "UTF-8"
        // the line becomes <?xml version="1.0" encoding="UTF-8" ?>.
        String enc = getEncoding();
        if (enc != null) {
            out.append(" encoding=\"");
            out.append(enc);
            out.append("\"");
        }
        out.append(" ?>\n");
        out.append("<cml>\n");
        return out.toString();
    }

    /**
     * This method finishes the exported file.
     * @return the final string of a valid CML document.
     * @throws MolExportException if an error occurs.
     */
    public Object close() throws MolExportException {
        return "</cml>\n";
    }

    /**
     * Hierarchic properties of the molecule are flattened while it is
     * written and restored afterwards.
     */
    public Object convert(Molecule molecule) throws MolExportException {
        // The property container is flattened only for the time of writing; the finally block
        // restores the hierarchy even when conversion throws, so the caller's molecule keeps its
        // property structure.
        MPropertyContainer mpc = molecule.properties();
        boolean isHierarchic = mpc.isHierarchic();
        if (isHierarchic) {
            mpc.flatten();
        }
        try {
            return convert0(molecule);
        } finally {
            if (isHierarchic) {
                mpc.hierarchize();
            }
        }
    }

    private Object convert0(Molecule molecule) throws MolExportException {
        // Reuses the inherited buffer and clears it, so each call returns only the text for this
        // one structure.
        StringBuffer out = stringBuffer;
        out.setLength(0);

        // S-group expansion happens on the copy made by expandBeforeWrite, not on the molecule the
        // caller passed in.
        appendMolecule(out, molecule == null ? molecule : expandBeforeWrite(molecule), 0);
        
        return out.toString();
    }

    protected Molecule expandBeforeWrite(Molecule m) {
        // The clone is what gets expanded, so expandSgroups changes only the copy.
        m = (Molecule)m.clone();
        m.expandSgroups();
        return m;
    }

    protected void appendMolecule(StringBuffer out, Molecule mol, int indent)
    throws MolExportException {
        // Reactions are checked first; anything that is neither a reaction nor an R-group molecule
        // is written as a single molecule using its own properties.
        if (mol instanceof RxnMolecule) {
            appendReaction(out, (RxnMolecule)mol, indent);
        } else if (mol instanceof RgMolecule) {
            appendRgMolecule(out, (RgMolecule)mol, indent);
        } else {
            appendMolecule0(out, mol, mol.properties(), indent);
        }
    }

    private void appendRgMolecule(StringBuffer out, RgMolecule rgm, int indent)
    throws MolExportException {
        // Only the root structure is written; for a plain root the properties come from the
        // R-group molecule itself, not from the root.
        Molecule molecule = rgm.getRoot();
        if (molecule instanceof RxnMolecule) {
            appendReaction(out, (RxnMolecule) molecule, indent);
        } else {
            appendMolecule0(out, molecule, rgm.properties(), indent);
        }
    }

    private void appendReaction(StringBuffer out, RxnMolecule rm, int indent)
    throws MolExportException {
        // A multi-step reaction is wrapped in a reactionScheme element, with a title when the name
        // is not empty, and its steps are indented one level deeper; a single-step reaction is
        // written as one reaction element at the caller's indent.
        if (!rm.isSingleStepReaction()) {
            beginTag(out, "reactionScheme", indent);

            String name = rm.getName();
            if (name.length() != 0) {
                writeAttr(out, "title", name);
            }

            extendReactionSchemeTag(out, rm);

            out.append(">\n");
        }

        // Shared by every step of this reaction, so a molecule already written in one step is
        // written in a later step only as a placeholder pointing to its id.
        Hashtable placeHT = new Hashtable();
        if (rm.isSingleStepReaction()) {
            appendReactionStep(out, rm, placeHT, indent);
        } else {
            for (RxnMolecule step : (ArrayList<RxnMolecule>) (ArrayList) rm.getReactionSteps()) {
                appendReactionStep(out, step, placeHT, indent + 1);
            }
        }

        if (!rm.isSingleStepReaction()) {
            endTag(out, "reactionScheme", indent);
        }
    }

    public void appendArrow(StringBuffer out, RxnMolecule rm, int indent)
    throws MolExportException{
        //The arrow mprop is a property container of marvin:arrow
        MPropertyContainer arrowprop = new MPropertyContainer();
        // The dictRef entry becomes an attribute of the propertyList element through the attr
        // argument of appendPropertyList; if the arrow container has no entries, nothing is
        // written for the arrow.
        arrowprop.set("dictRef", new MStringProp("marvin:arrow"));
        appendPropertyList(out,arrowprop,rm.getArrowAsProperty(),indent);
    }

    protected void appendReactionStep(StringBuffer out,
                                      RxnMolecule rs,
                                      Hashtable placeHT,
                                      int indent)
    throws MolExportException{
        // Order inside a reaction element: arrow property list, then the step's own property list,
        // then the component lists.
        beginTag(out, "reaction", indent);
        String name = rs.getName();
        if (name.length() != 0) {
            writeAttr(out, "title", name);
        }

        extendReactionTag(out, rs);

        out.append(">\n");

        appendArrow(out, rs, indent + 1);

        // With writeSelfRefProps on and a self-referring property present, the property list is
        // written and the component lists are skipped; with it off, such a step gets no property
        // list but keeps its components; without a self-referring property both are written.
        boolean suppressComponents = false;
        if (writeSelfRefProps || !rs.hasSelfReferringProperty()) {
            appendPropertyList(out, rs.properties(), indent + 1);
            suppressComponents = rs.hasSelfReferringProperty();
        }

        if (!suppressComponents) {
            for (int ii = 0; ii < REACTION_LIST_IDS.length; ii++) {
                int id = REACTION_LIST_IDS[ii];
                int count = rs.getComponentCount(id);
                // Reactant (id 0) and product (id 1) lists are written even when empty, while the
                // agent list (id 2) is reached only when it has members and is then handed to
                // reactionListExtension.
                if (count != 0 || (id == 0 || id == 1)) {
                    // the agent list is left to subclasses
                    if (id == 2) {
                        reactionListExtension(out, rs, indent, count);
                    } else {
                        beginTag(out, REACTION_LIST_STRINGS[ii], indent + 1);
                        out.append(">\n");
                        for (int xx = 0; xx < count; xx++) {
                            Molecule mol = rs.getComponent(id, xx);
                            // A molecule already recorded in placeHT becomes a molID reference
                            // instead of a second full copy.
                            if (placeHT.containsKey(mol)) {
                                appendMoleculePlaceholder(out, (String)placeHT.get(mol), indent + 2);
                            } else {
                                appendMolecule0(out, mol, mol.properties(), placeHT, indent + 2);
                            }
                        }
                        endTag(out, REACTION_LIST_STRINGS[ii], indent + 1);
                    }
                }
            }
        }

        endTag(out, "reaction", indent);
    }

    protected void appendMoleculePlaceholder(StringBuffer out,
                                             String molId,
                                             int indent) {
        // Produces a self-closing element such as <molecule molID="m3"/>.
        beginTag(out, "molecule", indent);
        writeAttr(out, "molID", molId);
        out.append("/>\n");
    }

    /**
     * Hook for subclasses to add attributes to the open reactionScheme tag before it is closed
     * with ">".
     */
    protected void extendReactionSchemeTag(StringBuffer out, RxnMolecule m) {
    }

    /**
     * Hook for subclasses to add attributes to the open reaction tag.
     */
    protected void extendReactionTag(StringBuffer out, RxnMolecule m) {
    }

    /**
     * Hook for writing the agent list; it writes nothing here, so agents do not appear in the
     * output of this class.
     */
    protected void reactionListExtension(StringBuffer out,
                                         RxnMolecule rs,
                                         int indent,
                                         int count)
    throws MolExportException {
    }

    protected void appendMolecule0(StringBuffer out,
                                   Molecule molecule,
                                   MPropertyContainer mpc,
                                   int indent)
    throws MolExportException {
        appendMolecule0(out, molecule, mpc, null, indent);
    }

    protected void appendMolecule0(StringBuffer out,
                                   Molecule molecule,
                                   MPropertyContainer mpc,
                                   Hashtable placeHT,
                                   int indent)
    throws MolExportException {
        // The prepared copy, not the argument, supplies the name, the graph and the placeHT key,
        // while the property list comes from mpc.
        Molecule pcm = prepareForImport(molecule);

        beginTag(out, "molecule", indent);
        String name = pcm.getName();
        if (name.length() != 0) {
            writeAttr(out, "title", name);
        }

        // The counter is increased before use, so the first molecule after open is "m1" and the
        // third is "m3".
        String mname = "m" + (++currentMoleculeCount);

        writeAttr(out, getMolIDString(), mname);

        if (placeHT != null) {
            // Records the id so later reaction steps can refer to this molecule.
            placeHT.put(pcm, mname);
        }

        extendMoleculeTag(out, pcm);
        
        out.append(">\n");

        boolean suppressAtomBond = false;
        // Same rule as for reaction steps: with writeSelfRefProps on, a self-referring property
        // suppresses the atoms and bonds; with it off, the property list is dropped and the graph
        // is written.
        if (writeSelfRefProps || !pcm.hasSelfReferringProperty()) {
            appendPropertyList(out, mpc, indent + 1);
            suppressAtomBond = pcm.hasSelfReferringProperty();
        }

        // Fresh atom-id map per molecule, so atom ids restart at a1 in every molecule element and
        // bonds resolve against ids given out in this molecule only.
        HashMap aarmap = new HashMap();

        if (!suppressAtomBond) {
            appendMoleculeGraph(out, (MoleculeGraph)pcm, null, aarmap, indent + 1);
            sgroupExtension(out, pcm, aarmap, indent);
        }

        endTag(out, "molecule", indent);
    }

    private Molecule prepareForImport(Molecule source) {
        // When the molecule has S-groups, the result is cloned first if preconvert returned the
        // source itself, so setting the contracted state never changes the caller's molecule.
        Molecule res = preconvert(source, false);
        if (source.getSgroupCount() != 0) {
            if (res == source) {
                res = (Molecule)source.clone();
            }
            res.setGUIContracted(true);
        }
        return res;
    }

    /**
     * Name of the molecule id attribute; subclasses may override it.
     */
    protected String getMolIDString() {
        return "id";
    }

    /**
     * Hook for extra attributes on the open molecule tag.
     */
    protected void extendMoleculeTag(StringBuffer out, Molecule m) {
    }

    /**
     * Hook called after atoms and bonds are written, with the atom-id map, so a subclass can write
     * S-group data that refers to atom ids.
     */
    protected void sgroupExtension(StringBuffer out,
                                   Molecule m,
                                   HashMap aarmap,
                                   int indent)
    throws MolExportException {
    }

    protected void appendPropertyList(StringBuffer out,
                                      MPropertyContainer mpc,
                                      int indent)
    throws MolExportException {
        appendPropertyList(out, null, mpc, indent);
    }
    
    protected void appendPropertyList(StringBuffer out, 
                                      MPropertyContainer attr,
                                      MPropertyContainer mpc,
                                      int indent)
    throws MolExportException {
        // An empty container writes nothing, not even an empty propertyList element.
        int count = mpc.size();
        if (count == 0) {
            return;
        }

        beginTag(out, "propertyList", indent);

        // Only valid entries of string XSD type become attributes of the propertyList tag; other
        // types in attr are dropped.
        if (attr != null && attr.size()>0) {
            int size = attr.size();
            for (int i = 0; i < size; i++) {
                String attrKey = attr.getKey(i);
                MProp attrMProp = attr.get(attrKey);
                if (attr.isValid(attrMProp)) {
                    if (attrMProp.getPropXSDType().equalsIgnoreCase("string")) {
                        writeAttr(out,attrKey,((MStringProp)attrMProp).stringValue());
                    }
                }
            }
        }

        out.append(">\n");

        for (int ii = 0; ii < count; ii++) {
            String key = mpc.getKey(ii);
            MProp mprop = mpc.get(key);
            if (!mpc.isValid(mprop)) {
                continue;
            }
            beginTag(out, "property", indent + 1);
            // The key is used both as dictRef and as title.
            writeAttr(out, "dictRef", key);
            writeAttr(out, "title", key);
            String xsdType = mprop.getPropXSDType();
            out.append(">\n");

            int array_size = mprop.getPropArraySize();
            // A negative array size means a single value, written as a scalar; otherwise an array
            // element with size and dataType is written, and its data is split on spaces.
            if (array_size >= 0) {
                beginTag(out, "array", indent + 2);
                writeAttr(out, "size", String.valueOf(array_size));
                writeAttr(out, "dataType", "xsd:" + mprop.getPropXSDType());
                out.append('>');
                writeArrayData(out, propertyToString(mprop, mpc), ' ');
                // Indent 0 puts the closing tag right after the value on the same line, for
                // example <scalar>abc</scalar> for a string property.
                endTag(out, "array", 0);

            } else {
                beginTag(out, "scalar", indent + 2);
                // String values carry no dataType attribute; every other type gets "xsd:" plus its
                // XSD type name.
                if (!xsdType.equals("string")) {
                    writeAttr(out, "dataType", "xsd:" + mprop.getPropXSDType());
                }
                out.append('>');
                writeData(out, propertyToString(mprop, mpc));
                endTag(out, "scalar", 0);
            }
            endTag(out, "property", indent + 1);
        }

        endTag(out, "propertyList", indent);
    }

    protected String propertyToString(MProp mprop, MPropertyContainer mpc)
    throws MolExportException {
        String type = mprop.getPropXSDType();
        // 1 when the property refers to the container's own group, else 0; passed on to
        // convertToString.
        int isGroupRef = mpc.isSelfReference(mprop) ? 1 : 0;
        // ENTITY values are prefixed with "MProp:" and the property type so the value keeps its
        // type name.
        if (type.equals("ENTITY")) {
            return "MProp:" + mprop.getPropType() + ":" +
                   mprop.convertToString(theFormat, isGroupRef);
        }else {
            String val = mprop.convertToString(theFormat, isGroupRef);
            //throw an exception if the property would be null for CML otherwise we end up with an invalid xml
            if (val!= null) {
                return val;
            } else {
                throw new NullPointerException(""+mprop+" contains null"); 
            }
        }
    }

    protected void appendMoleculeGraph(StringBuffer out,
                                       MoleculeGraph mg,
                                       Sgroup sgroup,
                                       HashMap aarmap,
                                       int indent) {
        // The atomArray holds either one atom element per atom or, when useAtomArray is set and no
        // atom needs per-atom details, parallel attribute lists on atomArray itself.
        beginTag(out, "atomArray", indent);

        if (!useAtomArray || useAtomicAttributes(mg)) {
            int count = mg.getAtomCount();

            out.append(">\n");

            for (int ii = 0; ii < count; ii++) {
                writeAtom(out, mg, sgroup, ii, aarmap, indent + 1);
            }
            endTag(out, "atomArray", indent);

        } else {
            // In the attribute form the attributes start on the next line at indent + 2 and the
            // element closes itself.
            out.append('\n');
            writeAtomArrayAttributes(out, mg, sgroup, aarmap, indent + 2);
            appendIndentSpaces(out, indent + 2);
            out.append("/>\n");
        }

        // The bondArray element is always written, even for a molecule with no bonds; bonds come
        // after atoms, so their atomRefs2 values use the ids already in aarmap.
        beginTag(out, "bondArray", indent);
        out.append(">\n");
        for (int ii = 0, cnt = mg.getBondCount(); ii < mg.getBondCount(); ii++) {
            writeBond(out, mg, ii, aarmap, indent + 1);
        }
        endTag(out, "bondArray", indent);
    }
    
    /**
     * Decides whether the array form would lose information; the scan stops at the first atom that
     * needs per-atom output.
     */
    private static boolean useAtomicAttributes(MoleculeGraph mg) {
        // conformers are written only using 'atomArray' attributes
        if (mg.getDim() == 3) {
            return false; 
        }
        for (int ii = 0, ncounts = mg.getAtomCount(); ii < ncounts; ii++) {
            int parity = mg.getParity(ii);
            // non-zero and non-undefined parity is always written in atomic attributes
            if ((parity != 0) && (parity != 3)) { 
                return true;
            }
            // hydrogen count values are written using atomic attributes in some cases.
            if (isImplicitHcountImportant(mg.getAtom(ii))) { 
                return true;
            }
            // properties are always written in atomic attributes
            if (mg.getAtom(ii).propertyCount() != 0) {
                return true;
            }
            // atoms with a ligand order are always written in atomic attributes
            if (mg.getAtom(ii).getAtno() == 134) { 
                return true;
            }
        }
        return false;
    }

    /**
     * atomID and elementType are always written; isotope, formalCharge, hydrogenCount and
     * attachmentOrder are written only if at least one atom needs them, and then hold a value for
     * every atom in order, for example charges 0, +1, 0 give formalCharge="0 1 0".
     */
    private void writeAtomArrayAttributes(StringBuffer out,
                                          MoleculeGraph mg,
                                          Sgroup sgroup,
                                          HashMap aarmap,
                                          int indent) {
        boolean massUsed = false;
        boolean chargeUsed = false;
        boolean hcountUsed = false;
        boolean attUsed = false;

        int cou = mg.getAtomCount();
        int dim = mg.getDim();

        appendIndentSpaces(out, indent);
        out.append("atomID=\"");
        for (int ii = 0; ii < cou; ii ++) {
            MolAtom tmpa = mg.getAtom(ii);
            if (ii > 0) {
                out.append(' ');
            }
            out.append(getAtomId(tmpa, aarmap));
        }
        out.append("\"\n");

        appendIndentSpaces(out, indent);
        out.append("elementType=\"");
        for (int ii = 0; ii < cou; ii ++) {
            String sym = getElementType(mg.getAtom(ii));

            if (ii > 0) {
                out.append(' ');
            }

            out.append(sym);
        }
        out.append('"');

        // A single pass finds which optional lists are needed before any of them is written.
        for (int ii = 0; ii < cou; ii ++) {
            MolAtom atom = mg.getAtom(ii);
            massUsed |= (atom.getMassno() != 0);
            chargeUsed |= (atom.getCharge() != 0);
            hcountUsed |= isImplicitHcountImportant(atom);
            attUsed |= (atom.getAtno() == 138);
        }

        if (attUsed) {
            out.append('\n');
            appendIndentSpaces(out, indent);
            out.append("attachmentOrder=\"");
            for (int ii = 0; ii < cou; ii ++) {
                // Atoms whose atomic number is not 138 get 0 so all lists keep one entry per atom.
                int attachmentOrder = 0;
                if (mg.getAtom(ii).getAtno() == 138) {
                    attachmentOrder = mg.getAtom(ii).getRgroupAttachmentPointOrder();
                }
                if (ii > 0) {
                    out.append(' ');
                }
                out.append(attachmentOrder);
            }
            out.append('"');
        }

        if (massUsed) {
            out.append('\n');
            appendIndentSpaces(out, indent);
            out.append("isotope=\"");
            for (int ii = 0; ii < cou; ii ++) {
                int isotope = mg.getAtom(ii).getMassno();
                if (ii > 0) {
                    out.append(' ');
                }
                out.append(isotope);
            }
            out.append('"');
        }

        if (chargeUsed) {
            out.append('\n');
            appendIndentSpaces(out, indent);
            out.append("formalCharge=\"");
            for (int ii = 0; ii < cou; ii ++) {
                int charge = mg.getAtom(ii).getCharge();
                if (ii > 0) {
                    out.append(' ');
                }
                out.append(charge);
            }
            out.append('"');
        }

        if (hcountUsed) {
            out.append('\n');
            appendIndentSpaces(out, indent);
            out.append("hydrogenCount=\"");
            for (int ii = 0; ii < cou; ii ++) {
                MolAtom atom = mg.getAtom(ii);
                // The written count is the sum of implicit and explicit hydrogens.
                int hcount = atom.getImplicitHcount() + atom.getExplicitHcount();
                if (ii > 0) {
                    out.append(' ');
                }
                out.append(hcount);
            }
            out.append('"');
        }

        extendAtomArrayAttributes(mg, out, indent, sgroup, aarmap);

        // Coordinate attributes are named from 'x' plus the axis offset and the dimension, so 2D
        // gives x2 and y2 and 3D gives x3, y3 and z3; other dimensions write no coordinates.
        if (dim == 2 || dim == 3) {
            for (int jj = 0; jj < dim; jj ++) {
                out.append('\n');
                appendIndentSpaces(out, indent);
                out.append((char)('x' + jj));
                out.append(String.valueOf(dim));
                out.append("=\"");
                for (int ii = 0; ii < cou; ii ++) {
                    MolAtom atom = mg.getAtom(ii);
                    double val = (jj == 0) ? atom.getX() : (jj == 1) ? atom.getY() : atom.getZ();
                    if (ii > 0) {
                        out.append(' ');
                    }
                    out.append(val);
                }
                out.append('"');
            }
        }

        out.append('\n');
    }

    /**
     * Hook for extra atomArray attribute lists; it is called before the coordinates are written.
     */
    protected void extendAtomArrayAttributes(MoleculeGraph mg,
                                             StringBuffer out,
                                             int indent,
                                             Sgroup sgroup,
                                             HashMap aarmap) {

    }

    private void writeAtom(StringBuffer out,
                           MoleculeGraph mg,
                           Sgroup sgroup,
                           int idx,
                           HashMap aarmap,
                           int indent) {
        MolAtom atom = mg.getAtom(idx);
        int dim = mg.getDim();

        String sym = getElementType(atom);
        int charge = atom.getCharge();
        int massno = atom.getMassno();
        double xc = atom.getX();
        double yc = atom.getY();
        double zc = atom.getZ();

        beginTag(out, "atom", indent);
        // getAtomId may already have given this atom an id while a ligand list or parity reference
        // was written, in which case that id is kept.
        writeAttr(out, "id", getAtomId(atom, aarmap));
        writeAttr(out, "elementType", sym);

        if (massno != 0) {
            writeAttr(out, "isotope", String.valueOf(massno));
        }

        if (charge != 0) {
            writeAttr(out, "formalCharge", String.valueOf(charge));
        }
        // Subclass attributes come after charge and before coordinates.
        writeAtomExtensions(mg, out, indent, sgroup, idx, aarmap);

        if (dim == 2 || dim == 3) {
            if (dim == 2) {
                // Coordinates start a new line indented by six spaces plus the element indent.
                out.append("\n      ");
                appendIndentSpaces(out, indent);
                writeAttr(out, "x2", String.valueOf(xc));
                writeAttr(out, "y2", String.valueOf(yc));
            } else if (dim == 3) {
                out.append("\n      ");
                appendIndentSpaces(out, indent);
                writeAttr(out, "x3", String.valueOf(xc));
                writeAttr(out, "y3", String.valueOf(yc));
                writeAttr(out, "z3", String.valueOf(zc));
            }
        }

        if (atom.getAtno() == 138) {
            writeAttr(out, "attachmentOrder",
                      String.valueOf(atom.getRgroupAttachmentPointOrder()),
                      indent);
        }
        if (atom.getAtno() == 134) {
            writeAttr(out, "ligandOrder",
                      getAtomIndexRefs(atom, mg, aarmap),
                      indent);
        }

        // Parity is only considered for atoms with three or four bonds, and parity 3 is treated
        // like 0, so such atoms get no atomParity element.
        int conn = atom.getBondCount();
        int parity = (conn == 3 || conn == 4) ? mg.getParity(idx) : 0;
        if (parity == 3) {
            parity = 0;
        }

        boolean hasChildElems = (atom.propertyCount() != 0);
        // atomParity is written only for structures with dimension 0; structures with coordinates
        // never get it here.
        boolean writeParity = ((mg.getDim() == 0) && parity != 0);

        // The tag is closed with ">" only if child elements follow; otherwise it closes itself
        // with " />".
        if (hasChildElems || writeParity) {
            out.append(">\n");
        }
        if (writeParity) {
            writeAtomParity(out, mg, idx, aarmap, parity, indent + 1);
        }
        if (hasChildElems) {
            writePropertyList(out, atom, indent + 1, aarmap);
        }
        if (!(hasChildElems || writeParity)) {
            out.append(" />\n");
        } else {
            endTag(out, "atom", indent);
        }
    }

    /**
     * Hook for per-atom attributes; ano is the atom's index in the graph.
     */
    protected void writeAtomExtensions(MoleculeGraph mg,
                                       StringBuffer out,
                                       int indent,
                                       Sgroup sgroup,
                                       int ano,
                                       HashMap aarmap) {
    }

    private void writeAtomParity(StringBuffer out,
                                 MoleculeGraph mg,
                                 int idx,
                                 HashMap aarmap,
                                 int parity,
                                 int indent) {
        MolAtom atom = mg.getAtom(idx);
        beginTag(out, "atomParity", indent);
        writeAttr(out, "atomRefs4", getAtomParityAtomRefs(atom, aarmap), indent);
        out.append('>');

        // Parity 1 is written as "-1", and any other non-zero parity as "1".
        out.append( (parity == 1) ? "-1" : "1");

        endTag(out, "atomParity", 0);
    }

    /**
     * Builds the four atom references for atomParity.
     */
    private String getAtomParityAtomRefs(MolAtom atom, HashMap aarmap) {
        StringBuffer ss = new StringBuffer();

        int conn = atom.getBondCount();

        // With three ligands the central atom is listed first to make up four references, so atom
        // a2 bonded to a1, a3 and a4 gives "a2 a1 a3 a4"; with four ligands only the ligands are
        // listed.
        if (conn == 3) {
            ss.append(getAtomId(atom, aarmap));
            ss.append(' ');
        }

        for (int ii = 0; ii < conn; ii ++) {
            if (ii != 0) {
                ss.append(' ');
            }
            MolAtom lgd = atom.getLigand(ii);
            // A ligand that has not been written yet gets the next free id now and keeps it when
            // its own atom element is written.
            ss.append(getAtomId(lgd, aarmap));
        }

        return ss.toString();
    }

    /**
     * Space-separated ids of the atom's ligands in ligand order, used for ligandOrder.
     */
    private String getAtomIndexRefs(MolAtom atom, MoleculeGraph mg, HashMap aarmap) {
        StringBuffer ss = new StringBuffer();

        int conn = atom.getBondCount();

        for (int ii = 0; ii < conn; ii ++) {
            if (ii != 0) {
                ss.append(' ');
            }
            MolAtom lgd = atom.getLigand(ii);
            ss.append(getAtomId(lgd, aarmap));
        }

        return ss.toString();
    }

    private void writeBond(StringBuffer out,
                           MoleculeGraph mg,
                           int idx,
                           HashMap aarmap,
                           int indent) {
        MolBond bond = mg.getBond(idx);
        String atom1 = getAtomId(bond.getAtom1(), aarmap);
        String atom2 = getAtomId(bond.getAtom2(), aarmap);

        beginTag(out, "bond", indent);
        writeAttr(out, "atomRefs2", atom1 + " " + atom2);

        int flag = bond.getFlags();
        int type = bond.getType();

        // Types 1 to 3 are written as their number and type 4 as order "A"; type 9 gets the
        // "cxn:coord" convention and no order attribute.
        if ((type >= 1 && type <= 3) || type == 4) {
            writeAttr(out, "order", type == 4 ? "A" : String.valueOf(type));
        } else if (type == 9) {
            writeAttr(out, "convention", "cxn:" + "coord");
        } else {
            // Every other type gets order "1", or "2" for type 7, and a code ("SD", "SA", "DA" or
            // "Any") that is only passed to writeBondExtension0, which writes nothing here.
            String cs = "Any";
            String order = "1";
            switch (type) {
                case 5:
                    cs = "SD";
                    break;
                case 6:
                    cs = "SA";
                    break;
                case 7:
                    cs = "DA";
                    order = "2";
                    break;
                default:
                    break;
            }
            writeAttr(out, "order", order, indent);
            writeBondExtension0(out, indent, bond, cs);
        }

        writeBondExtension1(out, bond);

        // The two bits 0x30 give three cases: 16 becomes bondStereo "W", 32 becomes "H" and 48
        // becomes MDL convention value 4.
        int hasDir = flag & 0x30;
        // Bits 0x3c0 hold double-bond stereo: 0xc0 is cis/trans, 0x100 unspecified, 0x200 CARE.
        // When 0x200 is set it takes precedence and all bits go into one BeldeTia value.
        int newStereo = flag & 0x3c0;
        // The bond tag closes itself unless at least one bondStereo child follows.
        boolean hasChildElems = (hasDir != 0 || newStereo != 0);

        if (hasChildElems) {
            out.append(">\n");
        } else {
            out.append(" />\n");
        }

        if (hasDir != 0) {
            if (hasDir == 16) {
                beginTag(out, "bondStereo", indent + 1);
                out.append('>');
                out.append('W');
                endTag(out, "bondStereo", 0);
            } else if (hasDir == 32) {
                beginTag(out, "bondStereo", indent + 1);
                out.append('>');
                out.append('H');
                endTag(out, "bondStereo", 0);
            } else if (hasDir == 48) {
                beginTag(out, "bondStereo", indent + 1);
                writeAttr(out, "convention", "MDL");
                writeAttr(out, "conventionValue", "4");
                out.append(" />\n");
            }
        }
        // Only one stereo element is written per bond, chosen in the order of the tests below.
        if (newStereo != 0) {
            if ((newStereo & 0x200) != 0) {
                beginTag(out, "bondStereo", indent + 1);
                writeAttr(out, "convention", "BeldeTia");
                writeAttr(out, "conventionValue", getStereo2InBeldetiaConvention(newStereo));
                out.append(" />\n");
            } else if ((newStereo & 0xc0) == 128) {
                beginTag(out, "bondStereo", indent + 1);
                out.append('>');
                out.append( 'C');
                endTag(out, "bondStereo", 0);
            } else if ((newStereo & 0xc0) == 64) {
                beginTag(out, "bondStereo", indent + 1);
                out.append('>');
                out.append('T');
                endTag(out, "bondStereo", 0);
            } else if (newStereo == 192) {
                beginTag(out, "bondStereo", indent + 1);
                writeAttr(out, "convention", "MDL");
                writeAttr(out, "conventionValue", "3");
                out.append(" />\n");
            } else if ((newStereo & 0x100) != 0) {
                beginTag(out, "bondStereo", indent + 1);
                writeAttr(out, "convention", "BeldeTia");
                writeAttr(out, "conventionValue", getStereo2InBeldetiaConvention(newStereo));
                out.append(" />\n");
            }
        }

        if (hasChildElems) {
            endTag(out, "bond", indent);
        }
    }

    /**
     * Hook that receives the bond code chosen above for types not written as plain orders.
     */
    protected void writeBondExtension0(StringBuffer out,
                                       int indent,
                                       MolBond bond,
                                       String cs) {
    }

    /**
     * Hook called for every bond, after the order or convention attributes.
     */
    protected void writeBondExtension1(StringBuffer out,
                                       MolBond b) {
    }

    @Override
    protected int parseOption(String options, int i)
    throws IllegalArgumentException{
        boolean val;

        // i now points past an optional option sign, whose value getOptionSign reports.
        i = parseCharIfOptionSign(options, i);

        // "selfrefprops" is 12 characters; a sign that makes getOptionSign negative turns writing
        // of self-referring properties off, and parsing goes on after the name.
        if (i + 12 <= options.length() && options.substring(i, i + 12).equals("selfrefprops")) {
            val = getOptionSign() >= 0;            
            i += 12;
            writeSelfRefProps = val;
        }

        if (i >= options.length()) {
            return i;
        } else {
            // The base class gets the next try; its result is returned only if it consumed
            // characters.
            int res = super.parseOption(options, i);
            if (res != i) {
                return res;
            }
        }

        if (i >= options.length()) {
            return i;
        }

        char ch = options.charAt(i);
        // An 'A' that nothing else took turns on the atomArray attribute form; otherwise i is
        // returned unchanged, meaning the option was not recognized.
        if (ch == 'A') {
            useAtomArray = true;
            i++;
        }

        return i;
    }

    /**
     * Writes a complete open tag of the form <name builtin="...">, followed by a newline.
     */
    protected static void beginArrayBuiltin(StringBuffer out, String arrName,
                                            String builtin, int indent) {
        appendIndentSpaces(out, indent);
        out.append('<');
        out.append(arrName);
        out.append(" builtin=\"");
        out.append(builtin);
        out.append("\">\n");
    }

    /**
     * Leaves the tag open so attributes can follow; the caller must finish it with ">" or "/>".
     */
    protected void beginTag(StringBuffer out, String name, int indent) {
        appendIndentSpaces(out, indent);
        out.append('<');
        out.append(name);

        attrExtraIndent = name.length() + 2;
    }

    /**
     * Indent 0 lets a closing tag follow inline content on the same line.
     */
    protected static void endTag(StringBuffer out, String name, int indent) {
        appendIndentSpaces(out, indent);
        out.append("</");
        out.append(name);
        out.append(">\n");
    }

    /**
     * Each indent level is two spaces.
     */
    protected static void appendIndentSpaces(StringBuffer out, int indent) {
        for (int ii = 0; ii < indent; ii++) {
            out.append("  ");
        }
    }

    /**
     * Formats a number with nine decimals, right-aligned in 15 characters; -1.5 becomes whole 1
     * and fraction digits 500000000, then "    -1.500000000", which is cut to its last 15
     * characters, "   -1.500000000".
     */
    private static String fmt(double xx) {
        boolean neg = false;

        if (xx < 0) {
            neg = true;
            xx = -xx;
        }
        int whole = (int)xx;
        // fraction part of double
        xx -= Math.floor(xx);
        xx *= 1e+9;
        xx += 0.5;
        int ii = (int)xx;

        // Left-padding with zeros and keeping the last nine characters gives a fixed nine-digit
        // fraction, so 0.25 yields "250000000".
        String ss = "000000000".concat(String.valueOf(ii));

        int len = ss.length();
        ss = ss.substring(len - 9, len);
        ss = String.valueOf(whole).concat(".").concat(ss);
        ss = (neg ? "    -" : "     ").concat(ss);

        len = ss.length();
        ss = ss.substring(len - 15, len);

        return ss;
    }

    /**
     * Maps atomic numbers without a single element symbol to CML element types: 137 gives "X", 138
     * gives "*", 134 and 135 give "R", and 129, 131, 132 and 136 give "C".
     */
    private static String getElementType(MolAtom atom) {
        String res;
        int atno = atom.getAtno();

        if (atno == 137) {
            res = "X";
        } else if (atno == 138) {
            res = "*";
        } else if (atno == 134 || atno == 135) {
            res = "R";
        } else if (atno == 131 || atno == 132 || atno == 129 || atno == 136) {
            res = "C";
        } else if (atno == 128) {
            // A list atom is written as the first element of its list, or as "C" when the list is
            // missing or empty.
            int list[] = atom.getList();
            res = (list == null || list.length == 0) ? "C" : MolAtom.symbolOf(list[0]);
        } else {
            res = MolAtom.symbolOf(atno);
        }
        
        return res;
    }

    /**
     * Joins the double-bond stereo flags into a comma list; 0x280 gives "C,CARE", 0x1c0 gives
     * "C,T" and 0x200 alone gives "CARE".
     */
    private static String getStereo2InBeldetiaConvention(int newStereo) {
        StringBuffer sb = new StringBuffer();
        if ((newStereo & 0xc0) == 128) {
            sb.append("C");
        } else if ((newStereo & 0xc0) == 64) {
            sb.append("T");
        } else if ((newStereo & 0xc0) == 192) {
            sb.append("C,T");
        } else if ((newStereo & 0x100) != 0) {
            sb.append("CTUnspec");
        }
        if ((newStereo & 0x200) != 0) {
            if (sb.length()!= 0) {
                sb.append(',');
            }
            sb.append("CARE");
        }
        return sb.toString();
    }

    /**
     * The value is escaped with spaces kept literal, and a separating space is added only when the
     * buffer does not already end with one.
     */
    protected static void writeAttr(StringBuffer out, String name, String val) {
        writeAttrName(out, name);
        appendEscapedString(out, val, false);
        out.append('"');
    }

    /**
     * Values are joined with single spaces using Double's string form, then escaped like any other
     * attribute value.
     */
    protected static void writeAttr(StringBuffer out, String name, double[] vals) {
        StringBuffer sb1 = new StringBuffer();
        for (int i=0; i<vals.length; i++) {
            if (i != 0) {
                sb1.append(' ');
            }
            sb1.append(String.valueOf(vals[i]));
        }
        writeAttr(out, name, sb1.toString());
    }

    /**
     * The value is written as given, so the caller must escape it already.
     */
    protected static void writeEscapedAttr(StringBuffer out, String name, String val) {
        writeAttrName(out, name);
        out.append(val);
        out.append('"');
    }

    private static void writeAttrName(StringBuffer out, String name) {
        // Reads the last character, so the buffer must not be empty, which holds after beginTag.
        if (out.charAt(out.length() - 1) != ' ') {
            out.append(' ');
        }
        out.append(name);
        out.append("=\"");
    }

    /**
     * Escapes the value and then writes it with line wrapping, unlike the three-argument
     * writeAttr.
     */
    protected void writeAttr(StringBuffer out, String name, String val, int indent) {
        StringBuffer sb1 = new StringBuffer();
        appendEscapedString(sb1, val, false);
        writeEscapedAttr(out, name, sb1.toString(), indent);
    }

    protected void writeEscapedAttr(StringBuffer out, String name, String val, int indent) {
        // Length of name="value" plus one for a separating space when needed; pos counts the
        // characters since the last newline.
        int len = name.length() + val.length() + 3;

        boolean hasSpace = true;
        if (out.charAt(out.length() - 1) != ' ') {
            hasSpace = false;
            len ++;
        }

        int pos = 0;
        for (int ii = out.length() - 1; ii >= 0 && out.charAt(ii) != '\n'; ii--) {
            pos++;
        }

        // If the attribute would reach column 76, it moves to a new line indented by the element
        // indent plus attrExtraIndent; for example at column 70, id="a1" needs 8 characters and
        // wraps.
        if (pos + len >= 76) {
            out.append('\n');
            appendIndentSpaces(out, indent);
            for (int i=0; i<attrExtraIndent; i++) {
                out.append(' ');
            }
        } else if (!hasSpace) {
            out.append(' ');
        }

        out.append(name);
        out.append("=\"");
        out.append(val);
        out.append('"');
    }

    /**
     * Escapes the four markup characters as named entities, keeps letters, digits, the listed
     * punctuation and (unless escSpaces) spaces, and writes everything else as a decimal character
     * reference, so an apostrophe becomes "&#39;" and a space with escSpaces becomes "&#32;".
     */
    private static void appendEscapedChar(StringBuffer out, char ch, boolean escSpaces) {
        if (ch == '>') {
            out.append("&gt;");
        } else if (ch == '<') {
            out.append("&lt;");
        } else if (ch == '"') {
            out.append("&quot;");
        } else if (ch == '&') {
            out.append("&amp;");
        } else if ((ch >= 'a' && ch <= 'z') ||
                   (ch >= 'A' && ch <= 'Z') ||
                   (ch >= '0' && ch <= '9') ||
                   "!@#$%()[]{}.,:/\\?|-+*^_~=".indexOf(ch) >= 0 ||
                   (ch == ' ' && !escSpaces)) {
            out.append(ch);
        } else {
            out.append("&#");
            out.append(Integer.toString(ch));
            out.append(';');
        }
    }

    protected static void appendEscapedString(StringBuffer out, String str, boolean escSpaces) {
        for (int i=0; i<str.length(); i++) {
            appendEscapedChar(out, str.charAt(i), escSpaces);
        }
    }

    /**
     * Writes String or int arrays into the inherited buffer, perLine values per line separated by
     * spaces, each padded to wid with at most ten spaces; int[]{3, -2} with wid 3 and RIGHT|SIGNED
     * gives " +3  -2" and a newline.
     */
    private void writeValues(Object objv, int wid, int perLine, int opts) {
        String[] ssv = null;
        int[] siv = null;
        int len = 0;

        if (objv instanceof String[]) {
            ssv = (String[])objv;
            len = ssv.length;
        } else if (objv instanceof int[]) {
            siv = (int[])objv;
            len = siv.length;
        }

        for (int ii = 0; ii < len; ii++) {
            if (ii % perLine == 0) {
                if (ii != 0) {
                    stringBuffer.append("\n");
                }
            } else if (ii != 0) {
                stringBuffer.append(' ');
            }

            // ALIGNMENT masks the two alignment bits: LEFT writes the value before its padding,
            // RIGHT after it.
            boolean leftAlign = (opts & ALIGNMENT) == LEFT;
            boolean rightAlign = (opts & ALIGNMENT) == RIGHT;
            String ss = null;
            if (ssv != null) {
                ss = ssv[ii];
            } else if (objv instanceof int[]) {
                ss = String.valueOf(siv[ii]);
                // SIGNED adds '+' to positive ints only; zero and negative values are left as they
                // are.
                if ((opts & SIGNED) != 0 && siv[ii] > 0) {
                    ss = "+" + ss;
                }
            }

            if (leftAlign && ss != null) {
                stringBuffer.append(ss);
            }

            if (ss != null && ss.length() < wid) {
                stringBuffer.append("          ".substring(0, wid - ss.length()));
            }

            if (rightAlign && ss != null) {
                stringBuffer.append(ss);
            }
        }
        stringBuffer.append('\n');
    }

    protected void writeArrayData(StringBuffer out, String sdata, char delim) {
        // StringTokenizer drops empty tokens, so repeated delimiters collapse to one, and each
        // token goes through writeData on its own and may get its own CDATA section.
        StringTokenizer tok = new StringTokenizer(sdata, String.valueOf(delim));
        int count = 0;
        while (tok.hasMoreTokens()) {
            if (count != 0) {
                out.append(delim);
            }
            writeData(out, tok.nextToken());
            count++;
        }
    }

    protected void writeData(StringBuffer out, String sdata) {
        boolean useCdata = false;
        sdata = EncodingUtil.escape(sdata, 0);

        // Values of 64 characters or more always go into CDATA without scanning.
        if (sdata.length() < 64) {
            // in this case, it is likely simpler to check the individual characters
            for (int i=0; i < sdata.length() && !useCdata; i++) {
                char ch = sdata.charAt(i);
                // Chars at or above 256 and chars flagged in NEEDS_CDATA force CDATA, so "a b" is
                // written as <![CDATA[a b]]>.
                useCdata =  !(ch >= 0) || ((ch >= (char)NEEDS_CDATA.length) || NEEDS_CDATA[ch]);
            }
        } else {
            useCdata = true;
        }

        if (useCdata) {
            int pos = 0;
            while (pos < sdata.length()) {
                // A literal "]]>" would end the CDATA section early, so the data is split around
                // it and the sequence is written as "]]&gt;" outside CDATA. For example "a]]>b"
                // gives "<![CDATA[a]]>]]&gt;<![CDATA[b]]>".
                int idx = sdata.indexOf("]]>", pos);
                if (idx >= 0) {
                    writeCdata(out, sdata.substring(pos, idx));
                    out.append("]]&gt;");
                    pos = idx + 3;
                } else {
                    writeCdata(out, pos > 0 ? sdata.substring(pos) : sdata);
                    pos = sdata.length();
                }
            }
        } else {
            out.append(sdata);
        }
    }

    private static void writeCdata(StringBuffer out, String sdata) {
        // Empty pieces are skipped, so data beginning with "]]>" does not produce an empty CDATA
        // section.
        if (sdata.length() == 0) {
            return;
        }
        out.append("<![CDATA[");
        out.append(sdata);
        out.append("]]>");
    }

    protected static String getAtomId(MolAtom atom, HashMap atomIdMap) {
        // Ids are handed out on first request in the order atoms are asked for, "a" plus the map
        // size plus one, so the first atom is a1; a later request for the same atom returns its
        // stored id.
        String id = (String)atomIdMap.get(atom);
        if (id == null) {
            id = "a" + (atomIdMap.size() + 1);
            atomIdMap.put(atom, id);
        }
        return id;
    }

    private void writePropertyList(StringBuffer out,
                                   MolAtom atom,
                                   int indent,
                                   HashMap<MolAtom,String> atomIdMap) {
        // Keys are sorted so atom properties are written in a stable order.
        String[] ak = (String[])atom.propertyKeySet().toArray(new String[atom.propertyCount()]);
        Arrays.sort(ak);

        for (int ii = 0; ii < ak.length; ii++) {
            String key = ak[ii];
            Object val = atom.getProperty(key);
            String style = getTypeOf(val);
            if (style != null) {
                beginTag(out, "scalar", indent);
                // The number in the id is the key's position in the sorted list, so a key skipped
                // for an unsupported value type leaves a gap; the atom already has an id because
                // writeAtom asked for it first.
                writeAttr(out, "id", atomIdMap.get(atom) + ":prop" + (ii+1));
                writeAttr(out, "title", key);
                writeAttr(out, "convention", "marvin:atomprop");
                writeAttr(out, "dataType", "xsd:" + style);
                // A null value is written with dataType "xsd:unknown" and the literal value
                // "null".
                if (val == null) {
                    writeAttr(out, "value", "null");
                } else {
                    writeAttr(out, "value", val.toString());
                }
                out.append(" />\n");
            }
        }
    }

    /**
     * Maps a value to its XSD type name; null gives "unknown", and values of any other class give
     * null, which makes writePropertyList skip them.
     */
    private String getTypeOf(Object val) {
        if (val == null) {
            return "unknown";
        } else if (val instanceof java.lang.String) {
            return "string";
        } else if (val instanceof java.lang.Integer) {
            return "integer";
        } else if (val instanceof java.lang.Boolean) {
            return "boolean";
        } else if (val instanceof java.lang.Double) {
            return "double";
        } else if (val instanceof java.lang.Float) {
            return "float";
        }
        return null;
    }

}
