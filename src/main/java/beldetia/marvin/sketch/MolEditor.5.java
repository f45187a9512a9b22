package beldetia.marvin.sketch;

import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.marvin.sketch.modules.SgroupValidate;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class MolEditor
implements Serializable, StereoConstants {
    private transient PointedObject pntObject;
    private MDocument document;
    private MSelectionDocument selectionDoc;
    private History history;
    private MolPainter painter;
    private boolean documentEdited = false;

    public Sgroup replaceGroup(Sgroup group, int type, int subType, String subscript, String superscript, int chargeLocation, int bracketType) {
        Molecule molecule = group.getParentMolecule();
        // Starts as true when the type changes and either the old or the new type is
        // structure-changing, or when only the subtype changes and the old type is
        // structure-changing. Later steps can only set it to true, never back to false.
        boolean structureChanged = group.getType() != type ? (SgroupValidate.isStructureChanging(type) || SgroupValidate.isStructureChanging(group.getType())) : (group.getSubType() != subType ? SgroupValidate.isStructureChanging(group.getType()) : false);
        // Star atoms come off before the graph is handed to any replacement group, and are added
        // back only after the type, charge location and subscript are settled.
        if (group instanceof RepeatingUnitSgroup) {
            ((RepeatingUnitSgroup)group).removeStarAtoms();
        }
        // The Sgroup is replaced only when the type or subtype differs. Otherwise the same object
        // is edited in place and returned.
        if (group.getType() != type || group.getSubType() != subType) {
            Sgroup newGroup;
            // The listed repeating-unit codes share RepeatingUnitSgroup, and only they keep the
            // subtype. The default branch builds a plain Sgroup without it.
            switch (type) {
                case 1: {
                    newGroup = new MultipleSgroup(molecule, false);
                    break;
                }
                case 0: {
                    newGroup = new SuperatomSgroup(molecule);
                    break;
                }
                case 2: 
                case 5: 
                case 6: 
                case 7: 
                case 11: 
                case 15: {
                    newGroup = new RepeatingUnitSgroup(molecule, type);
                    newGroup.setSubType(subType);
                    break;
                }
                default: {
                    newGroup = new Sgroup(molecule, type);
                }
            }
            // The new group takes over the old group's Sgroup graph, so it covers the same atoms.
            newGroup.setSgroupGraph(group.getSgroupGraph());
            if (newGroup.getType() == 1) {
                int index = 0;
                while (index < newGroup.getAtomCount()) {
                    MolAtom atom = newGroup.getAtom(index);
                    ((MultipleSgroup)newGroup).setRepeatingUnitAtom(atom, true);
                    ++index;
                }
            }
            if (newGroup.getType() == 0) {
                this.setAttachmentPoints((SuperatomSgroup)newGroup);
            }
            // Compatible brackets are moved over as they are. Otherwise fresh bracket coordinates
            // are generated after any merge.
            if (this.canHaveSameBrackets(group, newGroup)) {
                ArrayList brackets = group.getBrackets();
                int index = 0;
                while (index < group.getBracketCount()) {
                    newGroup.addBracket((MObject)brackets.get(index));
                    ++index;
                }
            } else {
                if (newGroup instanceof RepeatingUnitSgroup) {
                    // The enclosing cube of the old graph gives the left edge min..upperLeft and
                    // the right edge lowerRight..max, with z set to 0. For example, min (0,0) and
                    // max (4,2) give a left edge (0,0)-(0,2) and a right edge (4,0)-(4,2).
                    // Brackets are merged only when exactly two crossing bonds meet each edge.
                    MolBond[] crossing = newGroup.findCrossingBonds();
                    DPoint3[] cube = group.getSgroupGraph().getEnclosingCube();
                    DPoint3 min = cube[0];
                    DPoint3 max = cube[1];
                    DPoint3 lowerRight = new DPoint3(max.x, min.y, 0.0);
                    DPoint3 upperLeft = new DPoint3(min.x, max.y, 0.0);
                    MolBond[] leftBonds = DrawingUtil.getCrossingBonds(crossing, min, upperLeft, true);
                    MolBond[] rightBonds = DrawingUtil.getCrossingBonds(crossing, lowerRight, max, true);
                    if (leftBonds.length == 2 && rightBonds.length == 2) {
                        ((RepeatingUnitSgroup)newGroup).mergeBrackets(leftBonds[0], leftBonds[1]);
                        ((RepeatingUnitSgroup)newGroup).mergeBrackets(rightBonds[0], rightBonds[1]);
                    }
                }
                CleanUtil.generateBracketCoords(newGroup, 1);
            }
            // From here on, every edit goes to the replacement group.
            molecule.replaceSgroup(group, newGroup);
            group = newGroup;
        }
        if (group.getChargeLocation() != chargeLocation) {
            group.setChargeLocation(chargeLocation);
            structureChanged = true;
        }
        int groupType = group.getType();
        // For this type the subscript gets a "c" prefix, and "none" becomes just "c". For example,
        // "3" becomes "c3". The comparison below uses the prefixed value.
        if (groupType == 13) {
            subscript = "c" + (subscript.equals("none") ? "" : subscript);
        }
        if (SgroupValidate.canHaveSubScript(groupType) && !group.getSubscript().equals(subscript)) {
            group.setSubscript(subscript);
            structureChanged = true;
        }
        if (group instanceof RepeatingUnitSgroup) {
            ((RepeatingUnitSgroup)group).addStarAtoms();
        }
        // The bracket type is applied to every bracket, whether moved or generated. It never
        // counts as a structure change.
        ArrayList brackets = group.getBrackets();
        int index = 0;
        while (index < group.getBracketCount()) {
            MBracket bracket = (MBracket)brackets.get(index);
            bracket.setType(bracketType);
            ++index;
        }
        // The superscript prefix picks the connectivity: "ht" gives 2, "hh" gives 1, "eu" gives 0,
        // and anything else keeps the current value. A trailing "f" sets flipped and a trailing
        // "n" clears it, so "hhf" gives connectivity 1, flipped.
        if (SgroupValidate.canHavePolymerSuperScript(group.getSgroupGraph(), group.getType())) {
            RepeatingUnitSgroup repeatingUnitSgroup = (RepeatingUnitSgroup)group;
            int connectivity = repeatingUnitSgroup.getConnectivity();
            if (superscript.startsWith("ht")) {
                connectivity = 2;
            } else if (superscript.startsWith("hh")) {
                connectivity = 1;
            } else if (superscript.startsWith("eu")) {
                connectivity = 0;
            }
            if (repeatingUnitSgroup.getConnectivity() != connectivity) {
                repeatingUnitSgroup.setConnectivity(connectivity);
                structureChanged = true;
            }
            if (superscript.endsWith("f") && !repeatingUnitSgroup.isFlipped()) {
                repeatingUnitSgroup.setFlipped(true);
                structureChanged = true;
            }
            if (superscript.endsWith("n") && repeatingUnitSgroup.isFlipped()) {
                repeatingUnitSgroup.setFlipped(false);
                structureChanged = true;
            }
        }
        // Structural edits ungroup the enclosing Sgroups, starting at the parent.
        if (structureChanged) {
            this.ungroupAncestors(group.getParentSgroup(), molecule);
        }
        return group;
    }

    // Fields are separated by '\u9999'; a units field of '\u9998' stands for empty units.
    private boolean fillDataSgroupFromString(DataSgroup dataSgroup, String text) {
        // Fields must arrive in a fixed order of twelve: absolute flag, data, detached flag,
        // displayed chars, displayed lines, field name, query code, query operator, tag,
        // unit-displayed flag, units, context. StringTokenizer drops empty tokens, so an empty
        // field would shift every later one. Fewer than twelve tokens throws
        // NoSuchElementException, and a non-numeric count throws NumberFormatException. Returns
        // true if any field was changed.
        int number;
        boolean changed = false;
        StringTokenizer tokenizer = new StringTokenizer(text, "\u9999", false);
        // Boolean.valueOf yields true only for "true", ignoring case. Any other text gives false.
        boolean absolute = this.booleanValue(tokenizer.nextToken());
        if (dataSgroup.isAbsolutePlacement() != absolute) {
            dataSgroup.setAbsolutePlacement(absolute);
            changed = true;
        }
        String data = tokenizer.nextToken();
        if (dataSgroup.getData() == null || !dataSgroup.getData().equals(data)) {
            dataSgroup.setData(data);
            changed = true;
            // The field type is set only when the data changes and looks like a URL. It is never
            // reset here.
            if (TextUtils.isURL(data)) {
                dataSgroup.setFieldType(4);
            }
        }
        boolean detached = this.booleanValue(tokenizer.nextToken());
        if (dataSgroup.isDataDetached() != detached) {
            dataSgroup.setDataDetached(detached);
            changed = true;
        }
        if (dataSgroup.getDisplayedChars() != (number = Integer.parseInt(tokenizer.nextToken()))) {
            dataSgroup.setDisplayedChars(number);
            changed = true;
        }
        if (dataSgroup.getDisplayedLines() != (number = Integer.parseInt(tokenizer.nextToken()))) {
            dataSgroup.setDisplayedLines(number);
            changed = true;
        }
        String fieldName = tokenizer.nextToken();
        if (dataSgroup.getFieldName() == null || !dataSgroup.getFieldName().equals(fieldName)) {
            dataSgroup.setFieldName(fieldName);
            changed = true;
        }
        String queryCode = tokenizer.nextToken();
        // "none" leaves the stored query code as it is, while "none" for the query operator below
        // stores null.
        if (!queryCode.equals("none") && (dataSgroup.getQueryCode() == null || !dataSgroup.getQueryCode().equals(queryCode))) {
            dataSgroup.setQueryCode(queryCode);
            changed = true;
        }
        String queryOp = tokenizer.nextToken();
        if (queryOp.equals("none")) {
            queryOp = null;
        }
        if (dataSgroup.getQueryOp() == null || !dataSgroup.getQueryOp().equals(queryOp)) {
            dataSgroup.setQueryOp(queryOp);
            changed = true;
        }
        String tag = tokenizer.nextToken();
        // Only the first character of the tag token is used.
        if (dataSgroup.getTag() != tag.charAt(0)) {
            dataSgroup.setTag(tag.charAt(0));
            changed = true;
        }
        boolean unitDisplayed = this.booleanValue(tokenizer.nextToken());
        if (dataSgroup.isUnitDisplayed() != unitDisplayed) {
            dataSgroup.setUnitDisplayed(unitDisplayed);
            changed = true;
        }
        String units = tokenizer.nextToken();
        if (units.equals("\u9998")) {
            units = "";
        }
        if (dataSgroup.getUnits() == null || !dataSgroup.getUnits().equals(units)) {
            dataSgroup.setUnits(units);
            changed = true;
        }
        String context = tokenizer.nextToken();
        if (!context.equals(dataSgroup.getContext())) {
            dataSgroup.setContext(context);
            changed = true;
        }
        return changed;
    }

    private boolean booleanValue(String text) {
        return Boolean.valueOf(text);
    }

    /**
     * Actions 1 and 0 both load the molecule. Only action 0 clears the edited flag in setMol. This
     * overload always returns false.
     */
    public synchronized boolean edit(int action, Molecule molecule) {
        switch (action) {
            case 1: 
            case 0: {
                this.setMol(action, molecule);
                this.invokeSelectionChangedEvent();
                return false;
            }
        }
        return false;
    }

    private void setMol(int action, Molecule molecule) {
        // A null molecule is replaced by an empty RgMolecule. A molecule that already has a
        // document reuses it, and the transform is always reset.
        if (molecule == null) {
            molecule = new RgMolecule();
        }
        if (molecule.getDocument() != null) {
            this.setDocument(molecule.getDocument(), false);
        } else {
            this.setDocument(new MDocument(molecule), false);
        }
        this.reset0();
        // The newly loaded state becomes a history entry.
        this.historize();
        if (action == 0) {
            this.documentEdited = false;
        }
    }

    public synchronized boolean edit(int action, SketchMode sketchMode) {
        switch (action) {
            case 0: {
                return this.setSketchMode(sketchMode, false);
            }
            case 1: {
                return this.setSketchMode(sketchMode, true);
            }
        }
        return false;
    }

    /**
     * Removal (action 1) runs even when the object is not in the document. Other actions need the
     * object to be found.
     */
    public synchronized boolean edit(int action, MObject mObject, int value) {
        int index = this.document.indexOf(mObject);
        if (action != 1 && index < 0) {
            return false;
        }
        if (action == 1) {
            this.removeObject(this.document, mObject);
            this.reset0();
            // Removing the last object resets the view transform.
            if (this.document.isEmpty()) {
                this.setIdentityTransform();
            }
            this.historize();
            return true;
        }
        MObject connected = this.document.getConnectedObject(index);
        if (connected != null) {
            // Only actions 6 and 7 check for MRectangle. The others cast directly, so the action
            // must match the object's class. An unknown action still historizes and returns true.
            switch (action) {
                case 6: {
                    if (connected instanceof MRectangle) {
                        ((MRectangle)connected).setTOption(value);
                    }
                    break;
                }
                case 7: {
                    if (connected instanceof MRectangle) {
                        ((MRectangle)connected).setTCenter(value);
                    }
                    break;
                }
                case 0: {
                    this.document.moveObject(connected, value);
                    break;
                }
                case 5: {
                    ((MTextBox)connected).setBaseFontStyle(value);
                    break;
                }
                case 8: {
                    ((MTextBox)connected).setHorizontalAlignment(value);
                    break;
                }
                case 9: {
                    ((MTextBox)connected).setVerticalAlignment(value);
                    break;
                }
                case 2: {
                    ((MPolyline)connected).setArrowFlags(0, value);
                    break;
                }
                case 3: {
                    ((MPolyline)connected).setArrowFlags(1, value);
                    break;
                }
                case 4: {
                    ((MPolyline)connected).setFlags(value);
                }
            }
            this.historize();
            return true;
        }
        return false;
    }

    public synchronized boolean edit(int action, MObject mObject, Color color) {
        int index = this.document.indexOf(mObject);
        if (index < 0) {
            return false;
        }
        MObject connected = this.document.getConnectedObject(index);
        if (connected != null) {
            switch (action) {
                case 0: {
                    connected.setColor(color);
                    break;
                }
                case 1: {
                    connected.setLineColor(color);
                    break;
                }
                case 2: {
                    connected.setBackground(color);
                }
            }
            this.historize();
            return true;
        }
        return false;
    }

    public synchronized boolean edit(int action, MObject mObject, double value) {
        int index = this.document.indexOf(mObject);
        if (index < 0) {
            return false;
        }
        MObject connected = this.document.getConnectedObject(index);
        if (connected != null) {
            // Paired actions become an end index by subtraction. For example, action 3 gives skip
            // index 1, and action 5 gives arrow-length index 1.
            switch (action) {
                case 8: {
                    ((MTextBox)connected).setFontScale(value);
                    break;
                }
                case 2: 
                case 3: {
                    ((MPolyline)connected).setSkip(action - 2, value);
                    break;
                }
                case 0: {
                    ((MPolyline)connected).setThickness(value);
                    break;
                }
                case 1: {
                    // The arc angle applies only to polylines with exactly two points.
                    if (connected instanceof MPolyline && ((MPolyline)connected).getPointCount() == 2) {
                        ((MPolyline)connected).setArcAngle(value);
                    }
                    break;
                }
                case 4: 
                case 5: {
                    ((MPolyline)connected).setArrowLength(action - 4, value);
                    break;
                }
                case 6: 
                case 7: {
                    ((MPolyline)connected).setArrowWidth(action - 6, value);
                }
            }
            this.historize();
            return true;
        }
        return false;
    }

    void select() {
        synchronized (this.getMol().getLock()) {
            this.getDocument().selectAllObjects(false);
            this.selectionDoc.selectAllObjects(true);
            this.rationalizeSelection();
        }
    }

    public synchronized boolean edit(int action, MObject mObject, String value) {
        int index = this.document.indexOf(mObject);
        if (index < 0) {
            return false;
        }
        // This overload edits the object at the index itself, not its connected object.
        MObject target = this.document.getObject(index);
        if (target != null) {
            switch (action) {
                case 0: {
                    ((MTextBox)target).setBaseFontFamily(value);
                }
            }
            this.historize();
            return true;
        }
        return false;
    }

    public void unselect() {
        MTextBox textBox;
        synchronized (this.getMol().getLock()) {
            textBox = this.getTheSelectedMTextBox();
            // Focus is dropped only when the single selected object is the focused text box.
            if (textBox != null && textBox == this.document.getFocus()) {
                this.setFocus(null);
            }
            this.selectionDoc.selectAllObjects(false);
            this.selectionDoc.clear();
            this.document.setObjectContainingSelection(null);
        }
    }

    public void updateFocus() {
        this.setFocus(null);
    }

    /**
     * A text box that is empty when it loses focus is deleted from both documents. Its reference
     * is then nulled so that no history check runs for it.
     */
    public void setFocus(MObject mObject) {
        MDocument mDocument = this.document;
        MObject oldFocus = mDocument.getFocus();
        if (oldFocus != null && oldFocus != mObject && oldFocus instanceof MTextBox && oldFocus.isEmpty()) {
            mDocument.removeObject(oldFocus);
            this.selectionDoc.removeObject(oldFocus);
            oldFocus = null;
        }
        mDocument.setFocus(mObject);
        MTextBox textBox = mObject != null && mObject instanceof MTextBox ? (MTextBox)mObject : null;
        mDocument.setObjectContainingSelection(textBox != null && textBox.hasSelection() ? textBox : null);
        // A history entry is added when the previous history state has no text box at the same
        // index, or when its text differs. Leaving a box with unchanged text adds nothing.
        if (oldFocus != null && oldFocus != mObject && oldFocus instanceof MTextBox) {
            String text = ((MTextBox)oldFocus).getText();
            int index = mDocument.indexOf(oldFocus);
            MDocument previousDocument = this.history.getPreviousDocument(1);
            if (previousDocument == null || index >= previousDocument.getObjectCount() || !(previousDocument.getObject(index) instanceof MTextBox)) {
                this.historize();
                return;
            }
            MTextBox previousBox = (MTextBox)previousDocument.getObject(index);
            if (!previousBox.getText().equals(text)) {
                this.historize();
            }
        }
    }

    private MTextBox getTheSelectedMTextBox() {
        MObject mObject = this.getTheSelectedMObject();
        return mObject != null && mObject instanceof MTextBox ? (MTextBox)mObject : null;
    }

    /**
     * Returns the single selected non-structure object. Returns null when the selection is empty,
     * when any structure in it is non-empty, when two or more non-structure objects are selected,
     * or when two or more empty structures are present.
     */
    MObject getTheSelectedMObject() {
        MObject selected = null;
        int structCount = 0;
        int index = 0;
        while (index < this.selectionDoc.getObjectCount()) {
            MObject current = this.selectionDoc.getObject(index);
            if ((Object)current instanceof MChemicalStruct) {
                if (!current.isEmpty()) {
                    return null;
                }
                ++structCount;
            } else {
                if (selected != null) {
                    return null;
                }
                selected = current;
            }
            ++index;
        }
        return structCount < 2 ? selected : null;
    }

    public MObject[] getSelectedMObjects() {
        return MolEditor.getMObjects(this.selectionDoc);
    }

    public MObject[] getMObjects() {
        return MolEditor.getMObjects(this.document);
    }

    /**
     * The result is in reverse document order. Chemical structures and internally selectable
     * objects are excluded.
     */
    public static MObject[] getMObjects(MDocument mDocument) {
        List<MObject> result = new ArrayList<MObject>();
        List allObjects = mDocument.getAllObjects();
        int index = allObjects.size() - 1;
        while (index >= 0) {
            MObject mObject = (MObject)allObjects.get(index);
            if (!((Object)mObject instanceof MChemicalStruct) && !mObject.isInternalSelectable()) {
                result.add(mObject);
            }
            --index;
        }
        MObject[] objects = new MObject[result.size()];
        result.toArray(objects);
        return objects;
    }

    public int getSelectedPointCount() {
        MDocument mDocument = this.getSelectionDocument();
        int count = 0;
        int index = 0;
        while (index < mDocument.getObjectCount()) {
            count += mDocument.getObject(index).getPointCount();
            ++index;
        }
        return count;
    }

    public MDocument join(MolJoin lastJoin, MDocument mDocument, int n) {
        MDocument result = null;
        MoleculeGraph graph = mDocument == null ? null : mDocument.getMainMoleculeGraph();
        SelectionMolecule selectionMolecule = lastJoin != null ? lastJoin.join(graph, n) : null;
        // With no joined selection but more than one object, an empty selection molecule is still
        // made so the graphic objects can be carried into the result.
        if (selectionMolecule == null && mDocument.getObjectCount() > 1) {
            selectionMolecule = new SelectionMolecule();
        }
        if (selectionMolecule != null) {
            result = new MSelectionDocument(selectionMolecule);
            int index = 0;
            while (index < mDocument.getObjectCount()) {
                MObject mObject = mDocument.getObject(index);
                if (!((Object)mObject instanceof MChemicalStruct) && !mObject.isInternalSelectable()) {
                    result.addObject(mObject);
                }
                ++index;
            }
            MoleculeGraph selectionGraph = this.selectionDoc.getMainMoleculeGraph();
            Molecule molecule = this.getMol();
            // Prunes atoms that are no longer in the current molecule from this editor's selection
            // document, not from the returned one. It runs backwards so removal does not shift the
            // atoms still to be checked.
            for (int atomIndex = selectionGraph.getAtomCount() - 1; atomIndex >= 0; --atomIndex) {
                if (molecule.contains(selectionGraph.getAtom(atomIndex))) continue;
                selectionGraph.removeAtom(atomIndex);
            }
        }
        return result;
    }

    void rationalizeSelection() {
        MDocument mDocument = this.selectionDoc;
        MoleculeGraph moleculeGraph = mDocument.getMainMoleculeGraph();
        // The containing object is cleared when more than one object or any atom is selected.
        // updateFocus then drops the focus.
        if (mDocument.getObjectCount() > 1 || !moleculeGraph.isEmpty()) {
            this.getDocument().setObjectContainingSelection(null);
            this.selectionDoc.setObjectContainingSelection(null);
        }
        this.updateFocus();
    }

    /**
     * Each bond is added only when its other atom is already in the graph. Selecting atoms one by
     * one therefore builds the bonds among them.
     */
    public static void selectAtom(MolAtom molAtom, MoleculeGraph moleculeGraph) {
        if (!moleculeGraph.contains(molAtom)) {
            moleculeGraph.add(molAtom);
        }
        int index = 0;
        while (index < molAtom.getBondCount()) {
            MolBond molBond = molAtom.getBond(index);
            MolAtom otherAtom = molBond.getOtherAtom(molAtom);
            if (moleculeGraph.contains(otherAtom) && !moleculeGraph.contains(molBond)) {
                moleculeGraph.add(molBond);
            }
            ++index;
        }
    }

    void unselectAtom(MolAtom molAtom) {
        this.selectionDoc.removeAtomFromGraphs(molAtom);
        molAtom.setSelected(false);
    }

    public DPoint3 getO() {
        return this.document.getMainMoleculeGraph().getLocation();
    }

    public Object getObjectAtPointer() {
        PointedObject pointed = this.pntObject;
        return pointed != null ? pointed.getContainedObject() : null;
    }

    public MPoint getMPointerPos(boolean noDefault) {
        PointedObject pointed = this.pntObject;
        MPoint mPoint = pointed != null ? pointed.getContainedObjectMPointerPos() : null;
        if (mPoint == null && !noDefault) {
            mPoint = new MPoint(this.getPointerPos());
        }
        return mPoint;
    }

    public int rgroupIdOf(MolAtom molAtom) {
        int rgroupId = -1;
        Molecule molecule = this.getMol();
        if (molecule instanceof RgMolecule && molAtom != null) {
            RgMolecule rgMolecule = (RgMolecule)molecule;
            synchronized (molecule.getLock()) {
                rgroupId = rgMolecule.rgroupIdOf(molAtom);
            }
        }
        return rgroupId;
    }

    public Molecule getMol() {
        MDocument mDocument = this.document;
        Molecule molecule = mDocument != null ? (Molecule)mDocument.getMainMoleculeGraph() : null;
        // When R-group definitions are hidden, only the root structure is returned. Returns null
        // when there is no document.
        if (!this.painter.getCommon().isRgDefinitionVisible() && molecule instanceof RgMoleculeGraphIface) {
            molecule = (Molecule)((RgMoleculeGraphIface)molecule).getRootG();
        }
        return molecule;
    }

    public MDocument getDocument() {
        return this.document;
    }

    private void setDocument(MDocument mDocument, boolean keepTransform) {
        // The transform is kept only when asked to and the new document is not empty.
        if (!keepTransform || mDocument.isEmpty()) {
            this.setIdentityTransform();
        }
        // A new selection document is made only when the document actually changes. The old one is
        // cleared after the switch.
        if (this.document != mDocument) {
            MDocument oldSelectionDoc = this.selectionDoc;
            this.document = mDocument;
            this.selectionDoc = MolEditor.createSelectionDoc(mDocument);
            if (oldSelectionDoc != null) {
                oldSelectionDoc.clear();
            }
        }
    }

    /**
     * Adds from the end of the list. Lists built by removeExtraObjects are collected
     * last-to-first, so re-adding them restores their original relative order.
     */
    private void addExtraObjects(MDocument mDocument, List<MObject> list) {
        int index = list.size() - 1;
        while (index >= 0) {
            mDocument.addObject(list.get(index));
            --index;
        }
    }

    private List<MObject> removeExtraObjects(MDocument mDocument, Molecule molecule) {
        ArrayList<MObject> removed = new ArrayList<MObject>();
        // Walks backwards so that removing by index does not skip the next object.
        int index = mDocument.getObjectCount() - 1;
        while (index >= 0) {
            MObject mObject = mDocument.getObject(index);
            // Takes out reaction arrows and any bracket that belongs to an Sgroup, returning them
            // last-to-first.
            if (mObject.isReactionArrow(molecule) || mObject instanceof MBracket && this.findContainingSgroup((MBracket)mObject) != null) {
                mDocument.removeObject(index);
                removed.add(mObject);
            }
            --index;
        }
        return removed;
    }

    @SuppressWarnings("unchecked")
    private void deselectReactionArrow(Molecule molecule, List<MObject> list) {
        if (molecule instanceof RxnMolecule) {
            for (MPolyline arrow : (List<MPolyline>)(List)((RxnMolecule)molecule).getReactionArrowList()) {
                if (arrow != null) {
                    arrow.setSelected(false);
                }
            }
        }
        for (MObject mObject : list) {
            if (mObject instanceof MPolyline) {
                MPolyline polyline = (MPolyline)mObject;
                if (polyline != null) {
                    polyline.setSelected(false);
                }
            }
        }
    }
}
