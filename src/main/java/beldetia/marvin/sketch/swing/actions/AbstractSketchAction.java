/*
 * Base class for Swing actions that work on one sketch panel. Whether a panel is attached decides
 * if the action is enabled, and the helpers reach the panel's editor, canvas and documents through
 * that panel. There are two ways to find the target. The getSelected... methods read the editor's
 * menu object, but only while the editor reports a selection. The static lookup... methods take
 * objects from a Context instead. By default, atom and S-group results are filtered, so callers
 * get null for atoms of atomic number 137, for SgroupAtom instances, and for MulticenterSgroup and
 * DataSgroup.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.SgroupAtom;

import javax.swing.AbstractAction;
import javax.swing.Action;

public abstract class AbstractSketchAction extends AbstractAction implements SketchPanelAware {

    /**
     * Null until a panel is supplied. getEditor, getCanvas, getDocument and the selection readers
     * return null in that case, but getSelectionDocument and getSelectedDataSGroup call the editor
     * directly, so they need a panel.
     */
    private SketchPanel panel;

    public AbstractSketchAction(SketchPanel panel) {
        this.panel = panel;
        // Enablement is settled at construction, so an action built without a panel shows as
        // disabled from the start.
        update();
    }


    /**
     * Delegates with a null panel, so the action stays disabled until setSketchPanel is called.
     */
    public AbstractSketchAction() {
        this(null);
    }


    /* (non-Javadoc)
     * @see beldetia.marvin.sketch.swing.actions.SketchPanelAware#setSketchPanel(beldetia.marvin.sketch.swing.SketchPanel)
     */
    public void setSketchPanel(SketchPanel panel) {
        // Replacing the panel recomputes enablement: null disables the action and any non-null
        // panel enables it.
        this.panel = panel;
        update();
    }


    /**
     * Gives a bond only when the editor's menu object is a BondPO; an atom, another object or no
     * selection gives null.
     */
    protected final MolBond getSelectedBond() {
        Object obj = getSelectedObject();
        return obj instanceof BondPO ? ((BondPO) obj).getBond() : null;
    }

    protected final MolAtom getSelectedAtom() {
        return getSelectedAtom(true);
    }

    /**
     * With filter true, an atom rejected by filterAtom is returned as null, so callers that need
     * an ordinary atom can test for null only.
     */
    protected final MolAtom getSelectedAtom(boolean filter) {
        Object obj = getSelectedObject();
        MolAtom atom = (obj instanceof AtomPO) ? ((AtomPO) obj).getAtom() : null;
        return filter ? filterAtom(atom) : atom;
    }

    /**
     * A null atom passes through as null, because the atomic-number test is guarded and instanceof
     * is false for null.
     */
    private static MolAtom filterAtom(MolAtom atom) {
        // multicenter atoms and S-group atoms are filtered out
        if ((atom != null && atom.getAtno() == 137) || isSGroupAtom(atom)) {
            return null;
        } else {
            return atom;
        }
    }

    /**
     * Reads the S-group from the editor's menu target rather than the selection document, and
     * reports multicenter and data S-groups as null.
     */
    protected final Sgroup getSelectedSGroup() {

        if (getEditor() == null) return null;

        SgroupPO p = getEditor().getSgroupPOForMenu();
        if (p == null) return null;

        return filterSgroup(p.getSgroup());
    }

    private static Sgroup filterSgroup(Sgroup sgroup) {
        return sgroup instanceof MulticenterSgroup || sgroup instanceof DataSgroup ? null : sgroup;
    }

    /**
     * An object that reports isInternalSelectable is replaced by the editor's container for it, so
     * the action works on the container and not on the inner object.
     */
    protected final MObject getSelectedMObject() {

        Object obj = getSelectedObject();
        MObject object = obj instanceof MObjectPO
                ? ((MObjectPO) obj).getMObject()
                : null;

        if (object != null && object.isInternalSelectable()) {
            return getEditor().getContainerMObject(object);
        } else {
            return object;
        }
    }

    /**
     * Calls the editor without a null check, so a panel must already be attached.
     */
    protected final DataSgroup getSelectedDataSGroup() {
        return getEditor().getSelectedDataSgroup();
    }


    /**
     * Shared by all getSelected... readers. Returns null when there is no panel or the editor has
     * no selection; otherwise returns the editor's object for the menu.
     */
    private Object getSelectedObject() {

        if (getPanel() == null) return null;

        MolEditor editor = getEditor();

        if (!editor.hasSelection()) return null;

        return editor.getObjectForMenu();
    }


    /**
     * The action is enabled exactly when a panel is attached. This method is private, so an update
     * method declared in a subclass does not replace it.
     */
    private void update() {
        setEnabled(panel != null);
    }


    protected final SketchPanel getPanel() {
        return panel;
    }


    protected final SketchCanvas getCanvas() {
        return getPanel() == null ? null : getPanel().getCanvas();
    }


    protected final MolEditor getEditor() {
        return panel != null ? panel.getEditor() : null;
    }


    protected final MSelectionDocument getSelectionDocument() {
        return getEditor().getSelectionDocument();
    }


    /**
     * Goes through getSelectionDocument, so it has the same panel precondition.
     */
    protected final MoleculeGraph getSelectionMolecule() {
        return getSelectionDocument().getMainMoleculeGraph();
    }


    protected final MDocument getDocument() {
        return getEditor() != null ? getEditor().getDocument() : null;
    }


    public static boolean isRGroup(MolAtom a) {
        return a != null && a.getAtno() == 134;
    }


    public static boolean isSGroupAtom(MolAtom a) {
        return a instanceof SgroupAtom;
    }


    public static boolean isGroup(MolAtom a) {
        return isRGroup(a) || isSGroupAtom(a);
    }


    public static boolean isLP(MolAtom a) {
        return a != null && a.getAtno() == 130;
    }


    /**
     * An atom is normal when it is non-null, is not matched by isRGroup (134), is not an
     * SgroupAtom and is not matched by isLP (130). Atoms of 137 and 138 still count as normal
     * here.
     */
    public static boolean isNormalAtom(MolAtom a) {
        return a != null && !isGroup(a) && !isLP(a);
    }


    public static boolean isMulticenter(MolAtom a) {
        return a != null && a.getAtno() == 137;
    }


    /**
     * Unlike the other predicates, this one is an instance method, so it needs an action object.
     */
    protected boolean isRgroupAttachmentPoint(MolAtom a) {
        return a != null && a.getAtno() == 138;
    }


    /**
     * Context counterpart of getSelectedAtom(boolean). With filter true, atoms of atomic number
     * 137 and SgroupAtom instances come back as null.
     */
    protected static MolAtom lookupAtom(Context context, boolean filter) {
        MolAtom atom = (MolAtom) context.lookup(MolAtom.class);
        return filter ? filterAtom(atom) : atom;
    }


    protected static MolAtom lookupAtom(Context context) {
        return lookupAtom(context, true);
    }


    protected static MolBond lookupBond(Context context) {
        return (MolBond) context.lookup(MolBond.class);
    }


    protected static MObject lookupMObject(Context context) {
        return (MObject) context.lookup(MObject.class);
    }


    protected static DataSgroup lookupDataSgroup(Context context) {
        return (DataSgroup) context.lookup(DataSgroup.class);
    }


    /**
     * Data and multicenter S-groups found in the context are reported as null, the same as
     * getSelectedSGroup.
     */
    protected static Sgroup lookupSGroup(Context context) {
        return filterSgroup((Sgroup) context.lookup(Sgroup.class));
    }


    protected static MSelectionDocument lookupSelectionDocument(Context context) {
        return (MSelectionDocument) context.lookup(MSelectionDocument.class);
    }


    /**
     * Returns null when the context holds no selection document.
     */
    protected final MoleculeGraph lookupgetSelectionMolecule(Context context) {
        MSelectionDocument doc = lookupSelectionDocument(context);
        return doc == null ? null : doc.getMainMoleculeGraph();
    }


    /**
     * Same container substitution as getSelectedMObject, but reading from the context. The
     * container case still goes through the editor, so a panel is needed.
     */
    protected final MObject lookupContainedMObject(Context context) {
        MObject obj = lookupMObject(context);

        if (obj != null && obj.isInternalSelectable()) {
            return getEditor().getContainerMObject(obj);
        } else {
            return obj;
        }
    }


    /**
     * Turns a disabled action into null, so popup providers can pass the result straight back and
     * leave the entry out; DeleteAction uses this.
     */
    protected static Action filterAction(Action action) {
        return action != null && action.isEnabled() ? action : null;
    }
}
