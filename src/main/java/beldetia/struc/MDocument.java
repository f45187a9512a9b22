package beldetia.struc;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MRectangle;
import beldetia.util.LongVector;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/*
 * This class represents a document storing the molecular graph and some
 * information for graphical display.
 */
public class MDocument implements MTransformable, Serializable {


    private static final long serialVersionUID = 553557622036381832L;

    private transient boolean serializing = false;

    /**
     * Containts the main graph and other objects
     */
    protected transient ArrayList<MObject> objects;

    /**
     * Points to the main molecule
     */
    protected transient MChemicalStruct mainMChemicalStruct;

    /**
     * Reference to the movie wrapping structural variants of the molecule
     */
    protected transient MMoleculeMovie mainMMoleculeMovie;

    /**
     * List of highlighted {@link MObject}
     * in the document
     */
    private transient List<MObject> highlightedObjects;

    /**
     * {@link MObject} having focus
     */
    private transient MObject focusedObject;

    /**
     * {@link MObject}  being dragged
     */
    private transient MObject draggedObject;

    /**
     * File format of the file the document is read from (null, if the document
     * was not read from a file)
     */
    private transient String inputFormat;

    /**
     * Start of the structure in the file.
     */
    private transient long fileStartPosition;

    /**
     * End of structure in file
     */
    private transient long fileEndPosition;

    /**
     * Reference to data structure containing document properties (for non-mrv
     * document)
     */
    private transient Prop property;

    /**
     * {@link MPropertyContainer} embedded in the document (for mrv document)
     */
    private transient MPropertyContainer propertyContainer;

    /**
     * Additional properties belonging to the document that are not belong to the molecule (for mrv document)
     */
    private transient MPropertyContainer guiPropertyContainer;

    /**
     * Reference to the {@link MObject} this document is embedded into
     * (needed for setting selection)
     */
    protected transient MObject objectContainingSelection;

    /**
     * Color modes for enumerated set attributes of atoms and bonds:
     * {@link #SETCOLOR_DEFAULT}, {@link #SETCOLOR_COLORLESS} or {@link #SETCOLOR_SPECIFIED}
     */
    public static final int SETCOLOR_DEFAULT = 0;

    public static final int SETCOLOR_SPECIFIED = 1;

    public static final int SETCOLOR_COLORLESS = 2;

    /**
     * Color attributes of Atoms
     */
    private transient byte[] atomSetColorMode = null;

    /**
     * Color  attributes of Bonds
     */
    private transient byte[] bondSetColorMode = null;

    /**
     * RGB values for Atoms
     */
    private transient int[] atomSetRGBs = null;

    /**
     * RGB values for bonds
     */
    private transient int[] bondSetRGBs = null;

    /**
     * Color values for Atoms
     */
    private transient Color[] atomSetColors = null;

    /**
     * Color values for Bonds
     */
    private transient Color[] bondSetColors = null;

    /**
     * Font setting for atoms
     */
    private transient MFont[] atomSetFonts = null;

    /**
     * Bond thicknesses.
     */
    private transient double[] bondSetThickness = null;

    /**
     * Color modes of extra labels.
     */
    private transient byte[] extraLabelSetColorMode = null;

    /**
     * Colors of extra labels (RG and B+alpha values)
     */
    private transient long[] extraLabelSetRGBs = null;

    /**
     * Font settings for extra labels
     */
    private transient MFont[] extraLabelSetFonts = null;

    /**
     * Attributes of printing operations for the document
     */
    private transient PageSettings pageSettings = null;

    // store last used molecule during checkMarks aquisition
    private transient long checkerMarksGrinvCC = 0;

    // Unserializable...
    private transient List<CheckerMark> checkerMarks = null;

    /**
     * Creates a {@link MDocument} containing a {@link MChemicalStruct}
     * @param mol
     *        The constructor of MChemicalStruct needs a {@link MoleculeGraph}
     */
    public MDocument(MoleculeGraph mol) {
        property = new Prop();
        objects = new ArrayList<MObject>();
        mainMChemicalStruct = new MChemicalStruct(mol);
        mainMMoleculeMovie = null;
        propertyContainer = new MPropertyContainer();
        mol.theDocument = this;
        pageSettings = new PageSettings();
        objects.add(mainMChemicalStruct);
    }

    /**
     * Creates a MDocument containing a molecular movie.
     *
     * @param movie
     *        The molecules of the {@link MMoleculeMovie}
     */
    public MDocument(Molecule[] movie) {
        property = new Prop();
        objects = new ArrayList<MObject>();
        Molecule m = new Molecule();
        mainMChemicalStruct = new MChemicalStruct(m);
        mainMMoleculeMovie = new MMoleculeMovie(movie);
        propertyContainer = new MPropertyContainer();
        pageSettings = new PageSettings();
        m.theDocument = this;
        for (int i = 0; i < movie.length; i++) {
            movie[i].theDocument = this;
        }
        objects.add(mainMChemicalStruct);
        objects.add(mainMMoleculeMovie);
    }

    /**
     * Copy constructor
     * @param md
     *        The original document
     */
    public MDocument(MDocument md) {
        this(md, true);
    }

    /**
     * Creates a copy of a document. If <code>cloneObjects</code> is set, the
     * contained objects are cloned, otherwise they are shared with the original.
     */
    protected MDocument(MDocument urdoc, boolean cloneObjects) {
        property = new Prop();
        // Starts as a copy of the original list. In the cloning branch each entry is later
        // replaced in place, so the indices match urdoc's.
        this.objects = new ArrayList<MObject>(urdoc.objects);
        this.pageSettings = (PageSettings) urdoc.pageSettings.clone();
        inputFormat = urdoc.inputFormat;
        fileStartPosition = urdoc.fileStartPosition;
        fileEndPosition = urdoc.fileEndPosition;
        serializing = urdoc.serializing;
        if (cloneObjects) {
            MObject[] origArr;
            // Snapshot under urdoc's monitor so that the clone loop works on a stable array even
            // if the original list changes.
            synchronized (urdoc) {
                origArr = new MObject[urdoc.objects.size()];
                urdoc.objects.toArray(origArr);
            }
            MObject[] cloneArr = new MObject[origArr.length];
            boolean modificationNeeded = false;
            for (int i = 0; i < origArr.length; ++i) {
                MObject orig = origArr[i];
                final MObject clone = (MObject) orig.clone();
                cloneArr[i] = clone;
                // Structures and movies are re-pointed to this document here. Any other object
                // type makes this true, and then point references in the graphic objects must be
                // rewired to the clones.
                modificationNeeded |= fixStructuralDependencies(clone, orig, urdoc);
            }
            if (modificationNeeded) fixGraphicObjects(cloneArr, origArr);
            this.propertyContainer = (MPropertyContainer) urdoc.propertyContainer.clone();
            // put the clones in place of the originals
            for(int i = 0; i < cloneArr.length; ++i)
                this.objects.set(i, cloneArr[i]);
            // let each clone finish its cloning
            for(int i = 0; i < cloneArr.length; ++i)
                cloneArr[i].finishCloning(urdoc, this);
            final MObject orig = urdoc.objectContainingSelection;
            if(orig != null) {
                // The selection container is mapped to its clone by index. When it is not in
                // urdoc, it is cloned on its own instead.
                int index = urdoc.indexOf(orig);
                if(index >= 0)
                    this.objectContainingSelection = this.getObject(index);
                else
                    this.objectContainingSelection = (MObject) orig.clone();
            }
            // Deep copies the set arrays. The cached Color arrays are cleared and get rebuilt
            // lazily.
            cloneSets(urdoc);
        } else {
            mainMChemicalStruct = urdoc.mainMChemicalStruct;
            mainMMoleculeMovie = urdoc.mainMMoleculeMovie;
            propertyContainer = urdoc.propertyContainer;
            objectContainingSelection = urdoc.objectContainingSelection;
            atomSetColorMode = urdoc.atomSetColorMode;
            atomSetRGBs = urdoc.atomSetRGBs;
            atomSetColors = urdoc.atomSetColors;
            bondSetColorMode = urdoc.bondSetColorMode;
            bondSetRGBs = urdoc.bondSetRGBs;
            atomSetFonts = urdoc.atomSetFonts;
            bondSetThickness = urdoc.bondSetThickness;
            extraLabelSetColorMode = urdoc.extraLabelSetColorMode;
            extraLabelSetFonts = urdoc.extraLabelSetFonts;
            extraLabelSetRGBs = urdoc.extraLabelSetRGBs;
        }
    }

    /**
     * For every object, rewires point references that still refer to the originals so that they
     * refer to the matching clones at the same index.
     */
    private void fixGraphicObjects(final MObject[] cloneArr, final MObject[] origArr)
    {

        // preparing for manual graphic object cloning
        for(int i = 0; i < cloneArr.length; ++i) {
            MObject orig = origArr[i];
            orig.fixClonedPoints(origArr, cloneArr, i);
            MRectangle.fixRectanglePointClones(origArr, cloneArr);
        }

    }

    /**
     * Does nothing in this class.
     * @param clone
     */
    public void removeReactionArrow(MDocument clone) {
    }

    /**
     * A null source leaves every set array as it is. For a non-null source, arrays that are null
     * in urdoc are also left untouched here, not cleared.
     */
    public void cloneSets(MDocument urdoc) {
        if (urdoc == null) {
            return;
        }
        byte[] orig = urdoc.atomSetColorMode;
        if (orig != null) {
            System.arraycopy(orig, 0, this.atomSetColorMode = new byte[orig.length], 0,
                    orig.length);
        }
        int[] iorig = urdoc.atomSetRGBs;
        if (iorig != null) {
            System.arraycopy(iorig, 0, this.atomSetRGBs = new int[iorig.length], 0,
                    iorig.length);
        }
        this.atomSetColors = null;
        final MFont[] forig = urdoc.atomSetFonts;
        if (forig != null) {
            System.arraycopy(forig, 0, this.atomSetFonts = new MFont[forig.length], 0,
                    forig.length);
        }

        orig = urdoc.bondSetColorMode;
        if (orig != null) {
            System.arraycopy(orig, 0, this.bondSetColorMode = new byte[orig.length], 0,
                    orig.length);
        }
        iorig = urdoc.bondSetRGBs;
        if (iorig != null) {
            System.arraycopy(iorig, 0, this.bondSetRGBs = new int[iorig.length], 0,
                    iorig.length);
        }
        this.bondSetColors = null;

        double[] dorig = urdoc.bondSetThickness;
        if (dorig != null) {
            System.arraycopy(dorig, 0, this.bondSetThickness = new double[dorig.length], 0,
                    dorig.length);
        }
        orig = urdoc.extraLabelSetColorMode;
        if (orig != null) {
            System.arraycopy(orig, 0, this.extraLabelSetColorMode = new byte[orig.length], 0,
                    orig.length);
        }
        long[] liorig = urdoc.extraLabelSetRGBs;
        if (liorig != null) {
            System.arraycopy(liorig, 0, this.extraLabelSetRGBs = new long[liorig.length], 0,
                    liorig.length);
        }
        MFont[] lforig = urdoc.extraLabelSetFonts;
        if (lforig != null) {
            System.arraycopy(lforig, 0, this.extraLabelSetFonts = new MFont[lforig.length], 0,
                    lforig.length);
        }
    }

    /**
     * Creates a MDocument from a reaction description in MRV
     * format.
     * @param mrv
     *        A molecule or reaction described in MRV format.
     * @return
     *        MDocument containing a single molecule or reaction
     * @throws MolFormatException
     */
    public static MDocument parseMRV(String mrv) throws MolFormatException {
        MDocument res = new MDocument(new Molecule());
        res.parseMRV0(mrv);
        return res;
    }

    /**
     * Parses into this document. The import module must fill and return this same instance,
     * otherwise the parse is treated as a failure.
     */
    private void parseMRV0(String mrv) throws MolFormatException {
        MolInputStream minp;
        // Uses the platform default charset to encode the text.
        byte[] arr = mrv.getBytes();
        try {
            minp = new MolInputStream(new ByteArrayInputStream(arr));
        } catch (MolFormatException me) {
            throw (me);
        } catch (IOException e) {
            throw new MolFormatException(e);
        }
        String format = minp.getFormat();
        // The stream's own format detection must report "mrv". Other recognized formats are
        // rejected even if they could be parsed.
        if (format == null || !format.equals("mrv")) {
            throw new MolFormatException("argument is not in MRV format");
        }
        MolImportModule mim = MFileFormatUtil.getFormat("mrv")
                .createImportModule();
        MDocument doc = null;
        try {
            mim.initMolImport(minp);
            doc = mim.readDocument(this);
        } catch (MolFormatException me) {
            throw (me);
        } catch (IOException e) {
        }
        if (doc != this) {
            throw new MolFormatException("Cannot parse document");
        }
    }

    /**
     * Creates a a deep copy of this <code>MDocument</code> object.
     * @return
     *        A clone of this instance.
     */
    public MDocument cloneDocument() {
        return new MDocument(this);
    }

    /**
     * Creates a deep copy of the main {@link Molecule} in the document.
     * @return
     *        The {@link Molecule} object stored by the {@link MChemicalStruct}
     * in the {@link MDocument}
     */
    public final Molecule cloneMainMolecule() {
        return (Molecule) cloneMainMoleculeGraph();
    }

    /**
     * Creates a deep copy of the main {@link MoleculeGraph} in the document.
     * @return
     *        The {@link MoleculeGraph} object stored by the {@link MChemicalStruct}
     * in the {@link MDocument}
     */
    public final MoleculeGraph cloneMainMoleculeGraph() {
        return cloneDocument().getMainMoleculeGraph();
    }

    /**
     * Creates a deep copy of this <code>MDocument</code>.
     * @return
     *        A clone of this instance.
     */
    public final Object clone() {
        return cloneDocument();
    }

    /**
     * Removes the atom from all molecule graphs contained in this
     * document. The method does not take care of the dependent elements in
     * the document!!
     * @param atom
     *        The {@link MolAtom} object to be removed.
     */
    public void removeAtomFromGraphs(MolAtom atom) {
        for (int i = 0; i < getObjectCount(); i++) {
            MObject o = getObject(i);
            if (o instanceof MChemicalStruct) {
                ((MChemicalStruct) o).getMoleculeGraph().removeAtom(atom);
            } else if (o instanceof MMoleculeMovie) {
                MMoleculeMovie mm = (MMoleculeMovie) o;
                for (int j = 0; j < mm.getMoleculeCount(); j++) {
                    mm.getMolecule(j).removeAtom(atom);
                }
            }
        }
    }

    /**
     * Selects / unselects all highlightable objects belonging to the document.
     * @param selected
     *        <code>true</code> = select, <code>false</code> = unselect
     */
    public void selectAllObjects(boolean selected) {
        for (int i = 0; i < getObjectCount(); i++) {
            getObject(i).setSelected(selected);
        }
    }

    /**
     * Selects / unselects all highlightable objects belonging to and contained by the document.
     * @param selected
     *        <code>true</code> = select, <code>false</code> = unselect
     */
    public void selectAllConnectedObjects(boolean selected) {
        List allObjects = getAllObjects();
        int i = allObjects.size() - 1;
        for (; i >= 0; i--) {
            MObject mobject = (MObject) allObjects.get(i);
            mobject.setSelected(selected);
        }
    }

    /**
     * Returns stored reference to a {@link MObject}.
     * @return
     *         {@link MObject} object containing the document
     */
    public MObject getObjectContainingSelection() {
        return objectContainingSelection;
    }

    /**
     * Sets objectContainingSelection.
     * @param _objectContainingSelection
     *         {@link MObject} containing the document
     */
    public void setObjectContainingSelection(MObject _objectContainingSelection) {
        for (int i = 0; i < getObjectCount(); i++) {
            MObject o = getObject(i);
            if (_objectContainingSelection != null) {
                o.setSelected(false);
            }
            if (o != _objectContainingSelection) {
                o.unselectContents();
            }
        }
        this.objectContainingSelection = _objectContainingSelection;
    }

    /**
     * Returns <code>true</code> if the object is highlighted.
     */
    public boolean isHighlighted(MObject mo) {
        return highlightedObjects != null && highlightedObjects.contains(mo);
    }

    /**
     * Highlights the given MObject.
     */
    public void highlight(MObject mo) {
        if (highlightedObjects == null) {
            highlightedObjects = new ArrayList<MObject>();
        }
        if (!highlightedObjects.contains(mo)) {
            highlightedObjects.add(mo);
        }
    }

    /**
     * Unhighlights the given MObject.
     */
    public void unhighlight(MObject mo) {
        if (highlightedObjects != null) {
            int i = highlightedObjects.indexOf(mo);
            if (i >= 0) {
                highlightedObjects.remove(i);
            }
            if (highlightedObjects.size() == 0) {
                highlightedObjects = null;
            }
        }
    }

    /**
     * Removes all highlights.
     */
    public void unhighlightAll() {
        highlightedObjects = null;
    }

    /**
     * Returns the {@link MObject} dragged over
     */
    public MObject getDraggedObject() {
        return draggedObject;
    }

    /**
     * Modifies MDocument.draggedObject.
     *
     * @param mo
     *        The new dragged {@link MObject}
     */
    public void setDraggedObject(MObject mo) {
        draggedObject = mo;
    }

    /**
     * Returns the {@link MObject} having focus
     */
    public MObject getFocus() {
        return focusedObject;
    }

    /**
     * Sets a given {@link MObject} to have focus
     * @param _focusedObject
     *        The MObject to own focus
     */
    public void setFocus(MObject _focusedObject) {
        focusedObject = _focusedObject;
    }

    /**
     * Returns the {@link MoleculeGraph} object containing the
     * graphic representation of the Document.
     *
     * @return the molecular graph of the document, or <code>null</code> if there is no main structure
     */
    public MoleculeGraph getMainMoleculeGraph() {
        return mainMChemicalStruct == null ? null : mainMChemicalStruct.getMoleculeGraph();
    }

    /**
     * Assembles a new MoleculeGraph of the document.
     * All <code>MObject</code>s referring improper <code>Atom</code>
     * will be removed
     *
     * @param mol
     *        Molecule containing the graphic representation of the document
     */
    public void setMainMoleculeGraph(MoleculeGraph mol) {
        // Only a different graph gets a new wrapper. It takes the old main structure's position in
        // the list.
        if (mol != mainMChemicalStruct.getMoleculeGraph()) {
            int i = indexOf(mainMChemicalStruct);
            mainMChemicalStruct = new MChemicalStruct(mol);
            mol.theDocument = this;
            setObject(mainMChemicalStruct, i);
        }
        // Walks backwards because removeObject(j) shifts later indices.
        List invAtoms = new ArrayList();
        for (int j = getObjectCount() - 1; j >= 0; j--) {
            MObject mo = getObject(j);
            // First tries to repair objects that refer to atoms of the old graph by mapping each
            // stale atom to its clone in the new graph. The object is removed only if it is still
            // invalid after that.
            if (!mo.checkValidity(this, invAtoms)) {
                for (int k = 0; k < invAtoms.size(); k++) {
                    MolAtom origAtom = (MolAtom) invAtoms.get(k);
                    MolAtom newAtom = mol.findAtomClone(origAtom);
                    if (newAtom != origAtom && newAtom != null) {
                        replaceAtomInGraphicsObjects(origAtom, newAtom);
                    }
                }
                invAtoms.clear();
                if (!mo.checkValidity(this, null)) {
                    // Electron flow arrows read from MRV input are kept even when still invalid.
                    // Everything else that stays invalid is removed.
                    if (inputFormat == null || !inputFormat.startsWith("mrv") ||
                            !(mo instanceof MEFlow)) {
                        removeObject(j);
                    }
                }
            }
        }
    }

    /**
     * Returns the molecule movie
     */
    public MMoleculeMovie getMoleculeMovie() {
        return mainMMoleculeMovie;
    }

    /**
     * Returns the primary molecule. Returns the main molecule in
     * case the main molecule graph is not empty or the molecule
     * of the movie with the current animation position.
     *
     * @return
     *        the 'primary' {@link Molecule}
     */
    public Molecule getPrimaryMolecule() {
        // Throws if there is no main structure, for example after removeObject dropped it.
        MoleculeGraph mMoleculeGraph = mainMChemicalStruct.getMoleculeGraph();
        // An empty main graph with a movie means the current movie frame stands in as the primary
        // molecule.
        if (mMoleculeGraph.isEmpty() && mainMMoleculeMovie != null) {
            return mainMMoleculeMovie.getCurrentMolecule();
        } else {
            // A graph that is not a Molecule gives a fresh empty Molecule, never null.
            return (mMoleculeGraph instanceof Molecule) ? (Molecule) mMoleculeGraph : new Molecule();
        }
    }

    /**
     * Returns an array containing the primary molecule(s). Returns
     * the main molecule in case the graph is not empty or all
     * molecules of the movie.
     *
     * @return
     *         the 'primary' {@link Molecule}s
     */
    public Molecule[] getPrimaryMolecules() {
        MoleculeGraph mMoleculeGraph = mainMChemicalStruct.getMoleculeGraph();

        if (mMoleculeGraph.isEmpty() && mainMMoleculeMovie != null) {
            return mainMMoleculeMovie.getMolecules();
        } else {
            Molecule[] ms = new Molecule[1];
            ms[0] = (mMoleculeGraph instanceof Molecule) ? (Molecule) mMoleculeGraph : new Molecule();
            return ms;
        }
    }

    /**
     * Returns an array containing all molecules of the document.
     * Movie elements are returned once, regardless to the current
     * animation position.
     *
     * If the MDocument contains MoleculeGraphs but not Molecules
     * an empty array will be returned.
     *
     * @return
     *         all {@link Molecule}s in the document
     */
    public Molecule[] getAllMolecules() {
        // First pass counts and second pass fills, so both passes must apply the same filters or
        // the array will be over- or under-filled.
        int l = 0;
        for (int i = 0; i < getObjectCount(); i++) {
            MObject mob = getObject(i);
            if (mob instanceof MChemicalStruct) {
                if (((MChemicalStruct) mob).getMoleculeGraph() instanceof Molecule) {
                    l++;
                }
            } else if (mob instanceof MMoleculeMovie) {
                l += ((MMoleculeMovie) mob).getMoleculeCount();
            }
        }
        Molecule[] ms = new Molecule[l];
        int k = 0;
        for (int i = 0; i < getObjectCount(); i++) {
            MObject mob = getObject(i);
            if (mob instanceof MChemicalStruct) {
                MoleculeGraph mMoleculeGraph = ((MChemicalStruct) mob).getMoleculeGraph();
                if (mMoleculeGraph instanceof Molecule) {
                    ms[k++] = (Molecule) mMoleculeGraph;
                }
            } else if (mob instanceof MMoleculeMovie) {
                MMoleculeMovie mm = (MMoleculeMovie) mob;
                for (int j = 0; j < mm.getMoleculeCount(); j++) {
                    Molecule m = mm.getMolecule(j);
                    ms[k++] = m;
                }
            }
        }
        return ms;
    }

    /**
     * Returns an array containing all non-empty molecules of the
     * document. Movie elements are returned once, regardless to
     * the current animation position.
     *
     * If the MDocument contains MoleculeGraphs but not Molecules
     * or contains empty molecules, an empty array will be returned.
     *
     * @return
     *         all non-empty {@link Molecule}
     * objects in the document
     */
    public Molecule[] getAllNonEmptyMolecules() {
        int l = 0;
        for (int i = 0; i < getObjectCount(); i++) {
            MObject mob = getObject(i);
            if (mob instanceof MChemicalStruct) {
                MoleculeGraph mMoleculeGraph = ((MChemicalStruct) mob).getMoleculeGraph();
                if (mMoleculeGraph instanceof Molecule && !mMoleculeGraph.isEmpty()) {
                    l++;
                }
            } else if (mob instanceof MMoleculeMovie) {
                MMoleculeMovie mm = (MMoleculeMovie) mob;
                for (int j = 0; j < mm.getMoleculeCount(); j++) {
                    if (!mm.getMolecule(j).isEmpty()) {
                        l++;
                    }
                }
            }
        }
        Molecule[] ms = new Molecule[l];
        int k = 0;
        for (int i = 0; i < getObjectCount(); i++) {
            MObject mob = getObject(i);
            if (mob instanceof MChemicalStruct) {
                MoleculeGraph mMoleculeGraph = ((MChemicalStruct) mob).getMoleculeGraph();
                if (mMoleculeGraph instanceof Molecule && !mMoleculeGraph.isEmpty()) {
                    ms[k++] = (Molecule) mMoleculeGraph;
                }
            } else if (mob instanceof MMoleculeMovie) {
                MMoleculeMovie mm = (MMoleculeMovie) mob;
                for (int j = 0; j < mm.getMoleculeCount(); j++) {
                    Molecule m = mm.getMolecule(j);
                    if (!m.isEmpty()) {
                        ms[k++] = m;
                    }
                }
            }
        }
        return ms;
    }

    /**
     * Returns true for object types other than structures and movies, which need point fixing
     * after cloning. Only graphs whose back-reference pointed to urdoc are re-pointed, so graphs
     * owned elsewhere keep their owner.
     */
    private boolean fixStructuralDependencies(MObject clone, MObject orig, MDocument urdoc) {
        if(clone instanceof beldetia.struc.graphics.MChemicalStruct) {
            MChemicalStruct origMChemicalStruct = (MChemicalStruct) orig;
            MChemicalStruct cloneMChemicalStruct = (MChemicalStruct) clone;
            if(origMChemicalStruct.getMoleculeGraph().theDocument == urdoc)  {
                cloneMChemicalStruct.getMoleculeGraph().theDocument = this;
            }
            if(origMChemicalStruct == urdoc.mainMChemicalStruct)
                this.mainMChemicalStruct = cloneMChemicalStruct;
            return false;
        } else if(clone instanceof beldetia.struc.graphics.MMoleculeMovie) {
            MMoleculeMovie origMoleculeMovie = (MMoleculeMovie) orig;
            MMoleculeMovie cloneMoleculeMovie = (MMoleculeMovie) clone;
            for(int j = 0; j < origMoleculeMovie.getMoleculeCount(); ++j) {
                final Molecule om = origMoleculeMovie.getMolecule(j);
                if (om.theDocument == urdoc) {
                    cloneMoleculeMovie.getMolecule(j).theDocument = this;
                }
                if(origMoleculeMovie == urdoc.mainMMoleculeMovie)
                    this.mainMMoleculeMovie = cloneMoleculeMovie;
            }
            return false;
        }
        return true;
    }

    /**
     * Associates a new {@link MMoleculeMovie} to the {@link MDocument}.
     * Removes improper <code>MObject</code>s
     * (that refer <code>Atom</code>-s not contained by the graph).
     * @param mm
     *        the new movie, or <code>null</code> to remove the current one
     */
    public void setMoleculeMovie(MMoleculeMovie mm) {
        // Looked up before the field is overwritten, so the new movie takes the old movie's
        // position. A null mm removes the old one.
        int i = indexOf(mainMMoleculeMovie);
        this.mainMMoleculeMovie = mm;
        if (mm != null) {
            for (int j = 0; j < mm.getMoleculeCount(); j++) {
                mm.getMolecule(j).theDocument = this;
            }
            if (i >= 0) {
                setObject(mainMMoleculeMovie, i);
            } else {
                addObject(mainMMoleculeMovie);
            }
        } else if (i >= 0) {
            removeObject(i);
        }
        //remove invalid atom references
        List invAtoms = new ArrayList();
        for (int j = getObjectCount() - 1; j >= 0; j--) {
            MObject mo = getObject(j);
            if (!mo.checkValidity(this, invAtoms)) {
                if (mm != null) {
                    for (int k = 0; k < invAtoms.size(); k++) {
                        MolAtom origAtom = (MolAtom) invAtoms.get(k);
                        MolAtom newAtom = null;
                        // Takes the first frame that contains a clone of the stale atom.
                        for (int n = 0; n < mm.getMoleculeCount() && newAtom == null; n++) {
                            newAtom = mm.getMolecule(n).findAtomClone(origAtom);
                        }
                        if (newAtom != origAtom && newAtom != null) {
                            replaceAtomInGraphicsObjects(origAtom, newAtom);
                        }
                    }
                }
                invAtoms.clear();
                if (!mo.checkValidity(this, null)) {
                    removeObject(j);
                }
            }
        }
    }

    /**
     * Indices past getObjectCount() address objects inside the main graph's container. For
     * example, with 3 top-level objects, the container's second object gets index 4. Returns -1 if
     * the object is in neither place.
     */
    public int indexOf(MObject mo) {
        int i = objects.indexOf(mo);
        if (i == -1) {
            if (getMainMoleculeGraph() instanceof MObjectContainer) {
                i = ((MObjectContainer) getMainMoleculeGraph()).getAllObjects().indexOf(mo);
            }
            if (i != -1) {
                i += objects.size();
            }
        }
        return i;
    }

    /**
     * Move a MObject from one position to another
     */
    public void moveObject(MObject mo, int toPos) {
        // toPos applies to the list after removal. An object not yet contained is simply inserted.
        objects.remove(mo);
        objects.add(toPos, mo);
    }

    /**
     * Moves the main graph object to the last position in
     * the object list (to the front).
     */
    public void moveMainMoleculeGraphToFront() {
        int i = objects.indexOf(mainMChemicalStruct);
        // Does nothing when the structure is absent or already last.
        if (0 <= i && i < objects.size() - 1) {
            objects.remove(i);
            objects.add(mainMChemicalStruct);
        }
    }

    /**
     * Moves the molecule movie object to the last position in
     * the object list (to the front).
     */
    public void moveMoleculeMovieToFront() {
        if (mainMMoleculeMovie != null) {
            int i = objects.indexOf(mainMMoleculeMovie);
            if (0 <= i && i < objects.size() - 1) {
                objects.remove(i);
                objects.add(mainMMoleculeMovie);
            }
        }
    }

    /** Checks whether a {@link MObject} is contained in the document */
    public boolean contains(MObject mo) {
        return objects.contains(mo);
    }

    /**
     * Returns <code>true</code> if this document contains <code>doc</code> as subdocument. Good approximation to test
     * the inclusion of one MDocument into other.
     */

    public boolean contains(MDocument doc) {
        // An object that is not shared by identity still counts as contained if some structure
        // here contains its molecule graph. An empty doc is contained.
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject obj = doc.getObject(i);
            boolean contains = contains(obj);
            if (!contains && obj instanceof MChemicalStruct) {
                MoleculeGraph mg = ((MChemicalStruct) obj).getMoleculeGraph();
                for (int ii = 0; ii < getObjectCount() && !contains; ii++) {
                    MObject objii = getObject(ii);
                    if (objii instanceof MChemicalStruct) {
                        MoleculeGraph mgii = ((MChemicalStruct) objii).getMoleculeGraph();
                        contains = mgii.contains(mg);
                    }
                }
            }
            if (!contains) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks object contents in doc. Does not contain recursive call of containsOnlyOne method.
     * @param candidateClass
     * @return true if the document contains exactly one non-empty object and it is an instance of candidateClass
     */
    public boolean containsOnlyOne(Class candidateClass) {
        // Empty objects are ignored, so one non-empty match plus any number of empty objects still
        // gives true.
        int size = 0;
        for (int i = 0; i < getObjectCount(); i++) {
            MObject mob = getObject(i);
            if (!mob.isEmpty()) {
                if (!candidateClass.isInstance(mob)) {
                    return false;
                } else {
                    size++;
                }
            }
        }
        return size == 1;
    }

    /**
     * Adds a {@link MObject} to the document
     */
    public void addObject(MObject mo) {
        // Objects already held by the main graph's container are not added again at top level.
        if (!isExtraObject(mo)) {
            objects.add(mo);
            if (mo instanceof MChemicalStruct) {
                ((MChemicalStruct) mo).getMoleculeGraph().theDocument = this;
            }
            mo.addNotify();
        }
    }

    /**
     * True only for objects reachable through the main graph's container and not in the top-level
     * list.
     */
    public boolean isExtraObject(MObject mo) {
        return objects.indexOf(mo) == -1 && indexOf(mo) != -1;
    }

    public void removeObject(MObject mo) {

        int i = objects.indexOf(mo);
        if (i >= 0) {
            removeObject(i);
        } else {
            if (isExtraObject(mo)) {
                if (getMainMoleculeGraph() instanceof MObjectContainer) {
                    ((MObjectContainer) getMainMoleculeGraph()).removeObject(mo);
                }
            } else {
                // Otherwise, detaches mo from every parent that has it as a child.
                List allObjects = getAllObjects();
                for (int j = allObjects.size() - 1; j >= 0; j--) {
                    MObject parent = (MObject) allObjects.get(j);
                    if (mo.isChildOf(parent)) {
                        parent.removeChild(mo);
                        if (parent.isEmpty()) {
                            // Note that j indexes getAllObjects(), not the top-level list used by
                            // removeObject(int).
                            removeObject(j);
                        }
                    }
                }

            }


        }
    }

    /**
     * Removes a {@link MObject} from the document
     */
    public void removeObject(int i) {
        MObject mob = getObject(i);
        // After removing the main structure, getMainMoleculeGraph returns null and calls that
        // dereference the main structure will throw.
        if (mob == mainMChemicalStruct) {
            mainMChemicalStruct = null;
        }
        mob.removeNotify();
        objects.remove(i);
        // Also drops highlight and focus so that no stale reference to the removed object remains.
        unhighlight(mob);
        if (mob == focusedObject) {
            focusedObject = null;
        }
    }

    /**
     * @return The number of {@link MObject}s
     * visible at the (main) level in the the document.
     */
    public int getObjectCount() {
        return objects.size();
    }

    /**
     * The count matches the index range of indexOf() and getConnectedObject().
     */
    public int getConnectedObjectCount() {
        int z = 0;
        if (mainMChemicalStruct != null) {
            if (getMainMoleculeGraph() instanceof MObjectContainer) {
                z = ((MObjectContainer) getMainMoleculeGraph()).getObjectCount();
            }
        }
        return objects.size() + z;
    }

    /**
     * @return The {@link MObject}.
     */
    public MObject getObject(int i) {
        return objects.get(i);
    }

    /**
     * Builds the whole combined list on every call, so looping over it by index is quadratic.
     */
    public MObject getConnectedObject(int i) {
        return (MObject) getAllObjects().get(i);
    }

    public List<MObject> getAllObjects() {
        List allObjects = new ArrayList();
        allObjects.addAll(objects);
        if (getMainMoleculeGraph() instanceof MObjectContainer) {
            allObjects.addAll(((MObjectContainer) getMainMoleculeGraph()).getAllObjects());
        }
        return allObjects;
    }

    /**
     * Replace a Molobject in the objects arraylist
     * @param mo
     * @param replaceIndex replaceindex>=0
     */
    public void setObject(MObject mo, int replaceIndex) {
        MObject replacedObject = getObject(replaceIndex);
        // Setting the same object is a no-op. Otherwise the old object is notified and
        // unhighlighted, but the new one gets no addNotify.
        if (replacedObject != mo) {
            replacedObject.removeNotify();
            unhighlight(replacedObject);
            objects.set(replaceIndex, mo);
        }
    }

    /**
     * Removes the atom from the molecule graphs and the
     * {@link MObject}s containing it.
     * @param atom
     *        The atom to be removed
     */
    public void removeAtom(MolAtom atom) {
        removeAtom(atom, -33);
    }

    /**
     * Removes all {@link MObject}s and
     * {@link MolAtom}s (using the atom to locate the
     * {@link MObject}) based on whether they are visible.
     * @param atom
     *        The atom to be removed
     * @param flags
     *        Bitfield combination of REMOVE_* constants.
     */
    public void removeAtom(MolAtom atom, int flags) {
        // Structures remove the atom themselves. Other objects that hold it are removed only when
        // flag bit 4 is set. Iterates backwards because of removals.
        for (int i = getObjectCount() - 1; i >= 0; i--) {
            MObject mo = getObject(i);
            if (mo instanceof MChemicalStruct) {
                ((MChemicalStruct) mo).getMoleculeGraph().removeAtom(atom, flags);
            } else if ((flags & 4) != 0 && mo.containsAtom(atom)) {
                removeObject(i);
            }
        }
    }

    boolean isBeingSerialized() {
        return serializing;
    }

    /**
     * Removes all information stored in this <code>MDocument</code>.
     */
    public void clear() {
        objectContainingSelection = null;
        for (int i = 0; i < getObjectCount(); i++) {
            MObject tempMobj = getObject(i);
            tempMobj.removeNotify();
        }
        objects.clear();
        // Keeps the same main structure but empties its graph, so the document returns to its
        // one-object empty state. This assumes mainMChemicalStruct is not null.
        objects.add(mainMChemicalStruct);
        mainMChemicalStruct.getMoleculeGraph().removeAll();
        if (getMainMoleculeGraph() instanceof MObjectContainer) {
            ((MObjectContainer) getMainMoleculeGraph()).clearObjects();
        }
        clearSets();
        unhighlightAll();
    }

    /**
     * Clear set related information
     */
    public void clearSets() {
        atomSetColorMode = null;
        bondSetColorMode = null;
        atomSetRGBs = null;
        bondSetRGBs = null;
        atomSetColors = null;
        bondSetColors = null;
        atomSetFonts = null;
        bondSetThickness = null;
        extraLabelSetColorMode = null;
        extraLabelSetFonts = null;
        extraLabelSetRGBs = null;
    }

    /**
     * Check whether the information stored in this
     * <code>MDocument</code> is empty.
     *
     * @return
     *        <code>true</code> if the <code>MDocument</code> is empty
     */
    public boolean isEmpty() {
        MoleculeGraph mol = getMainMoleculeGraph();
        // Empty means only the main structure is present, its graph has no atoms, there is no
        // selection container and the main graph holds no extra objects.
        return getObjectCount() == 1 && mol.isEmpty() && objectContainingSelection == null &&
                getConnectedObjectCount() == 1;
    }

    /**
     * Checks whether the document stores a single MChemicalStruct
     * and no atom, bond or extra label set attributes.
     */
    public boolean isSimpleMolecule() {
        return getObjectCount() == 1 && getObject(0) instanceof MChemicalStruct &&
                atomSetColorMode == null && bondSetColorMode == null &&
                atomSetRGBs == null && bondSetRGBs == null &&
                atomSetColors == null && bondSetColors == null &&
                atomSetFonts == null && bondSetThickness == null &&
                extraLabelSetColorMode == null && extraLabelSetFonts == null &&
                extraLabelSetRGBs == null;
    }

    /**
     * Replaces the main molecule with its most simplified form.
     */
    public void simplifyMolecule() {
        // Replaces the wrapper only when simplification returns a new molecule. The new molecule
        // becomes its own top-level graph and belongs to this document.
        int count = getObjectCount();
        for (int i = 0; i < count; i++) {
            if (getObject(i) == mainMChemicalStruct) {
                MoleculeGraph mo = mainMChemicalStruct.getMoleculeGraph();
                if (mo instanceof Molecule) {
                    Molecule mnew = ((Molecule) mo).getMostSimplifiedMolecule();
                    if (mnew != mo) {
                        mnew.superGraph = mnew;
                        mnew.parentGraph = null;
                        mnew.theDocument = this;
                        MChemicalStruct cs = new MChemicalStruct(mnew);
                        setObject(cs, i);
                        this.mainMChemicalStruct = cs;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Applies a 3D transformation on all <code>MObject</code>s contained by
     * the <code>MDocument</code>.
     * @param ctr
     *        {@link CTransform3D} matrix representing the transformation
     */
    public void transform(CTransform3D ctr) {
        transform(ctr, 0, null);
    }

    /**
     * Applies a 3D transformation on all <code>MObject</code>s contained by
     * the <code>MDocument</code>.
     * @param ctr
     *        {@link CTransform3D} matrix representing the transformation
     * @param mode
     *        Specifies treatment of {@link MTransformable} objects.
     *
     */
    public void transform(CTransform3D ctr, int mode) {
        transform(ctr, mode, null);
    }

    /**
     * Applies a 3D transformation on all <code>MObject</code>s contained by
     * the <code>MDocument</code>.
     * @param ctr
     *        {@link CTransform3D} matrix representing the transformation
     * @param mode
     *        Specifies treatment of {@link MTransformable} objects.
     * @param ti
     *        Optional inverse transformation
     */
    public void transform(CTransform3D ctr, int mode, CTransform3D ti) {
        for (int i = 0; i < getObjectCount(); i++) {
            getObject(i).transform(ctr, mode, ti);
        }
    }

    /**
     * Returns the calculated geometric center of the MDocument.
     *
     * @return geometric center coordinates
     */
    public DPoint3 calcCenter() {
        return calcCenter(null);
    }

    /**
     * Returns the calculated geometric center of the document.
     * The actual coordinates of the document will not change.
     *
     * @param ctr
     *        3D transformation of coordinates prior to calculation
     */
    public DPoint3 calcCenter(CTransform3D ctr) {
        double sx = 0;
        double sy = 0;
        double sz = 0;

        int c = 0;

        DPoint3 tmp = new DPoint3(0, 0, 0);
        for (int i = 0; i < getObjectCount(); i++) {
            MObject mob = getObject(i);
            // Empty structures are skipped so that they do not pull the mean toward their center.
            // Every other object weighs equally, whatever its size.
            if (!(mob instanceof MChemicalStruct) ||
                    !((MChemicalStruct) mob).getMoleculeGraph().isEmpty()) {
                mob.calcCenter(tmp, ctr);
                sx += tmp.x;
                sy += tmp.y;
                sz += tmp.z;
                c++;
            }
        }
        // An empty document gives the origin rather than dividing by zero.
        return (c != 0) ? new DPoint3(sx / c, sy / c, sz / c) : new DPoint3(0, 0, 0);
    }

    /**
     * Returns the start position of the molecule definition block.
     *
     * @return file start position of the structure in the chemFile
     */
    public long getStartPosition() {
        return fileStartPosition;
    }

    /**
     * Sets the file start position of the moleculeGraph
     */
    public void setStartPosition(long pos) {
        fileStartPosition = pos;
    }

    /**
     * Returns the end position of the molecule definition block.
     *
     * @return file end position of the structure in the chemFile
     */
    public long getEndPosition() {
        return fileEndPosition;
    }


    /**
     * Sets the file end position of the moleculeGraph
     */
    public void setEndPosition(long pos) {
        fileEndPosition = pos;
    }

    /**
     * Retrieves the name of the original input format of the
     * molecule.
     * @return
     *        the original input format or <code>null</code>
     *        if it's unknown
     */
    public final String getInputFormat() {
        // Falls back to the primary molecule's format. This throws if there is no main structure.
        return inputFormat != null ? inputFormat : getPrimaryMolecule().getInputFormat();
    }

    /**
     * Save original molecule import format.
     */
    public void setInputFormat(String inputFormat) {
        this.inputFormat = inputFormat;
    }

    /**
     * Converts this <code>MDocument</code> to the specified format. Returns
     * the string representation.
     * @param format
     *        The target format
     * @return
     *        The molecule converted to string or <code>null</code>
     *        if the conversion failed.
     */
    public final String exportToFormat(String format) throws MolExportException {
        Object o = exportToObject(format);
        if (o != null && o instanceof String) {
            String res = (String) o;
            final int n = res.length();
            if (n > 0) {
                // Only a single trailing newline, and only when it is the first newline in the
                // text, is cut. Multi-line output is returned unchanged.
                int c = res.indexOf('\n');
                if (c == n - 1) {
                    res = res.substring(0, n - 1); // cut eol
                }
            }
            return res;
        } else {
            return null;
        }
    }

    /**
     * Converts this <code>MDocument</code> to the specified format. Returns
     * the byte[] representation (not transforming the characters to byte).
     * @param format
     * @return
     *        The molecule or reaction converted to binary or <code>null</code>
     *        if the conversion failed.
     * @throws MolExportException
     */
    public final byte[] exportToBinFormat(String format) throws MolExportException {
        Object o = exportToObject(format);
        if (o != null) {
            if (o instanceof java.lang.String) {
                String str = (String) o;
                final int l = str.length();
                byte[] retval = new byte[l];
                for (int i = 0; i < l; ++i) {
                    // Keeps only the low byte of each char, so characters above 255 lose their
                    // high bits.
                    retval[i] = (byte) str.charAt(i);
                }
                return retval;
            } else if (o instanceof byte[]) {
                return (byte[]) o;
            }
        }
        return null;
    }

    /**
     * Converts this <code>MDocument</code> to the specified format. Returns
     * the specific object representation of the converted object.
     * @param format
     *        The target format name.
     * @return
     *        The molecule or reaction converted or <code>null</code>
     *        if the conversion failed.
     * @throws MolExportException
     */
    public Object exportToObject(String format) throws MolExportException {
        MolExportModule mex = MFileFormatUtil.createExportModule(format);
        if (mex == null) {
            throw new MolExportException("Cannot export document in unknown format \"" + format + "\"");
        }
        Molecule[] mols = null;
        // Formats that do not export whole documents write the movie frames when a movie is
        // present. Otherwise the main molecule is used.
        if (!mex.isDocumentExport()) {
            MMoleculeMovie graphMovie = getMoleculeMovie();
            if (graphMovie != null) {
                mols = graphMovie.getMolecules();
            }
        }
        if (mols == null) {
            MoleculeGraph mpf = getMainMoleculeGraph();
            if (mpf instanceof Molecule) {
                mols = new Molecule[1];
                mols[0] = (Molecule) mpf;
            }
        }
        if (mols == null) {
            throw new MolExportException("Main molecule graph is not a real Molecule");
        }
        // The module returned for "mrv" is cast to MrvExport to pass the GUI properties, which may
        // be null.
        if (format.equals("mrv")) {
            ((MrvExport) mex).setGlobalGUIProperties(guiPropertyContainer);
        }
        return Molecule.exportToObject(mols, format, mex);
    }

    /**
     * Returns the properties
     */
    public MProp getMProp() {
        return property;
    }

    /**
     * Returns custom type properties of the document
     */
    public MPropertyContainer properties() {
        return propertyContainer;
    }

    /**
     * Returns font setting for atom sets
     */
    public MFont getAtomSetFont(int index) {
        return atomSetFonts != null && 0 <= index && index < atomSetFonts.length ? atomSetFonts[index] : null;
    }

    /**
     * Sets a new font for atom set
     * @param index
     *        The index of atom set
     * @param value
     *        font object containing font information
     */
    public void setAtomSetFont(int index, MFont value) {
        if (atomSetFonts == null) {
            atomSetFonts = new MFont[64];
        }
        if (0 <= index && index < atomSetFonts.length) {
            atomSetFonts[index] = value;
        }
    }

    /**
     * Returns atom set color by sequential number of the set.
     */
    public int getAtomSetColorMode(int i) {
        // No bounds check: an index outside the array throws.
        return (atomSetColorMode != null) ? atomSetColorMode[i] : 0;
    }

    /**
     * Sets the color mode of a given atom set:
     * <code>SETCOLOR_DEFAULT</code>, <code>SETCOLOR_COLORLESS</code> or <code>SETCOLOR_SPECIFIED</code>
     * @param index
     *        The index of atom set
     * @param value
     *        <code>SETCOLOR_DEFAULT</code> / <code>SETCOLOR_COLORLESS</code> / <code>SETCOLOR_SPECIFIED</code>
     */
    public void setAtomSetColorMode(int index, int value) {
        // Lazily creates 64 slots. Set 0 starts as SETCOLOR_COLORLESS.
        if (atomSetColorMode == null) {
            atomSetColorMode = new byte[64];
            atomSetColorMode[0] = SETCOLOR_COLORLESS;
        }
        // Index 64 or more throws ArrayIndexOutOfBoundsException, since this array never grows.
        atomSetColorMode[index] = (byte) value;
        if (atomSetRGBs == null) {
            atomSetRGBs = new int[atomSetColorMode.length];
            for (int i = 0; i < atomSetRGBs.length; i++) {
                atomSetRGBs[i] = -1;
            }
        } else if (value >= atomSetRGBs.length) {
            final int[] tarray = new int[value + 1];
            System.arraycopy(atomSetRGBs, 0, tarray, 0, atomSetRGBs.length);
            atomSetRGBs = tarray;
        }
    }

    public boolean isAtomSetColorModeSet() {
        return atomSetColorMode != null;
    }

    /**
     * Sets the extra label color mode (defines  whether the color is obtained from RGB values, alias by coordinates of the atoms or
     * not specified). Creates the extra label color mode array if it was needed.
     * (These values influence the extraLabelSetRGBs values! ). Do not use without setExtraLabelSetRGBs
     */
    public void setExtraLabelSetColorMode(int index, int value) {

        if (extraLabelSetColorMode == null) {
            extraLabelSetColorMode = new byte[64];
            extraLabelSetColorMode[0] = SETCOLOR_COLORLESS;
        }
        extraLabelSetColorMode[index] = (byte) value;
    }

    /**
     * Returns the length of atom attributes array
     */
    public int getAtomSetSize() {
        return atomSetRGBs == null ? 0 : atomSetRGBs.length;
    }

    /**
     * Returns the length of extra label set array.
     */
    public int getExtraLabelSetSize() {
        return extraLabelSetRGBs == null ? 0 : extraLabelSetRGBs.length;
    }

    /**
     * Returns the RGB value of the atom-set corresponding to the given sequential number.
     * @param setseq Number of the atom set in the molecule.
     */
    public int getAtomSetRGB(int setseq) {
        // Gives -1 (0xffffffff) unless the set is SETCOLOR_SPECIFIED or another non-default,
        // non-colorless mode.
        return (atomSetColorMode != null && atomSetColorMode[setseq] != SETCOLOR_DEFAULT && atomSetColorMode[setseq] != SETCOLOR_COLORLESS) ?
                (atomSetRGBs != null ? atomSetRGBs[setseq] : 0xffffffff) :
                0xffffffff;
    }


    /**
     * Returns the color of the extra label by the sequential number.
     * @param setseq Number of the extra label set in the molecule.
     */
    public long getExtraLabelSetRGBs(int setseq) {
        return (extraLabelSetColorMode != null && extraLabelSetColorMode[setseq] != SETCOLOR_DEFAULT && extraLabelSetColorMode[setseq] != SETCOLOR_COLORLESS) ?
                (extraLabelSetRGBs != null ? extraLabelSetRGBs[setseq] : 0xffffffffffffffffL) :
                0xffffffffffffffffL;
    }


    /**
     * Returns the extra label set color mode (defines  whether the color is obtained from RGB values, alias by coordinates of the atoms or
     * not specified).
     * @param setseq Number of the extra label set.
     */
    public int getExtraLabelSetColorMode(int setseq) {
        return (extraLabelSetColorMode != null) ? extraLabelSetColorMode[setseq] : SETCOLOR_DEFAULT;
    }


    /**
     * Returns the extra label font attributes by sequential number.
     * @param setseq
     */
    public MFont getExtraLabelSetFont(int setseq) {
        return extraLabelSetFonts != null && 0 <= setseq && setseq < extraLabelSetFonts.length ? extraLabelSetFonts[setseq] : null;

    }


    public void setExtraLabelColorsForDocument(Molecule mol) {
        boolean exLbl = false;
        for (int i = 0; i < mol.getAtomCount() && !exLbl; i++) {
            // Only a positive extra label color switches on set-based coloring.
            if (mol.getAtom(i).getExtraLabelColor() > 0) {
                exLbl = true;
            }
        }

        if (exLbl) {
            LongVector colors = new LongVector();
            for (int i = 0; i < mol.getAtomCount(); i++) {
                final long color = mol.getAtom(i).getExtraLabelColor();
                if (!colors.contains(color)) {
                    colors.add(color);
                }
            }
            // Sorted distinct colors map to set indices in ascending order. More than 64 distinct
            // colors would overflow the fixed 64-slot arrays.
            colors.sort();
            extraLabelSetColorMode = new byte[64];
            extraLabelSetRGBs = new long[64];
            for (int i = 0; i < colors.size(); i++) {
                final long atomcolor = colors.get(i);
                // Color 0 gets its own set with default mode. Every atom with that color is put in
                // it.
                if (atomcolor == 0) {
                    extraLabelSetColorMode[i] = MDocument.SETCOLOR_DEFAULT;
                } else {
                    extraLabelSetColorMode[i] = MDocument.SETCOLOR_SPECIFIED;
                }
                extraLabelSetRGBs[i] = atomcolor;

                for (int j = 0; j < mol.getAtomCount(); j++) {
                    MolAtom atom = mol.getAtom(j);
                    if (atom.getExtraLabelColor() == atomcolor) {
                        atom.setExtraLabelSetSeq(i);
                    }
                }
            }
        } else {
            extraLabelSetColorMode = null;
            // no colored extra labels: put every atom into set 0
            for (int i = 0; i < mol.getAtomCount(); i++) {
                MolAtom atom = mol.getAtom(i);
                atom.setExtraLabelSetSeq(0);
            }
        }
    }

    /**
     * Sets an RGB value for a given atom set.
     * @param index
     *        The index of atom set
     * @param value
     *        The RGB value
     */
    public void setAtomSetRGB(int index, int value) {
        // Creates the same 64-slot defaults as setAtomSetColorMode, but with RGBs preset to -1.
        if (atomSetColorMode == null) {
            atomSetColorMode = new byte[64];
            atomSetColorMode[0] = SETCOLOR_COLORLESS;
        }
        if (atomSetRGBs == null) {
            atomSetRGBs = new int[64];
            for (int i = 0; i < atomSetRGBs.length; i++) {
                atomSetRGBs[i] = -1;
            }
        }
        atomSetColorMode[index] = SETCOLOR_SPECIFIED;
        atomSetRGBs[index] = value;
        // Clears the cached Color so that getAtomSetColor rebuilds it from the new RGB.
        if (atomSetColors != null) {
            atomSetColors[index] = null;
        }
    }

    public void setExtraLabelSetRGBs(int index, int value) {
        setExtraLabelSetRGBs(index, value, 0);
    }

    /**
     * Set the RGB and alpha value of extra label. Creates the extra label set rgbs array if it was needed.
     * (These values influence the extraLabelSetColorMode values! )
     * Do not use without setExtraLabelSetColorMode too
     *
     */
    public void setExtraLabelSetRGBs(int index, int value, int alphaVal) {

        if (extraLabelSetColorMode == null) {
            extraLabelSetColorMode = new byte[64];
            extraLabelSetColorMode[0] = SETCOLOR_COLORLESS;
        }
        if (extraLabelSetRGBs == null) {
            extraLabelSetRGBs = new long[64];
            for (int i = 0; i < extraLabelSetRGBs.length; i++) {
                extraLabelSetRGBs[i] = -1;
            }
        }
        extraLabelSetColorMode[index] = SETCOLOR_SPECIFIED;
        // The alpha goes in the high 32 bits. value is sign-extended, so a negative RGB sets the
        // high bits and hides the alpha. For example, alpha 1 and RGB 0x00FF00 give 0x1_0000FF00.
        extraLabelSetRGBs[index] = (((long) alphaVal) << 32) | value;
    }

    public Color getAtomSetColor(int setseq) {
        final byte mode = atomSetColorMode != null ? atomSetColorMode[setseq] :
                SETCOLOR_DEFAULT;
        if (mode != SETCOLOR_DEFAULT && mode != SETCOLOR_COLORLESS) {
            Color color = atomSetColors != null ? atomSetColors[setseq] : null;
            if (color == null && atomSetRGBs != null) {
                if (atomSetColors == null) {
                    atomSetColors = new Color[atomSetRGBs.length];
                }
                // Builds the Color lazily and caches it. The cache is sized to the RGB array, so a
                // mode index beyond it throws.
                atomSetColors[setseq] = color = new Color(atomSetRGBs[setseq]);
            }
            return color;
        }
        return null;
    }

    public int getBondSetSize() {
        return bondSetRGBs == null ? 0 : bondSetRGBs.length;
    }

    public double getBondSetThickness(int index) {
        return bondSetThickness != null && 0 <= index && index < bondSetThickness.length ? bondSetThickness[index] : 0;
    }

    public void setBondSetThickness(int index, double value) {
        if (bondSetThickness == null) {
            bondSetThickness = new double[64];
        }
        if (0 <= index && index < bondSetThickness.length) {
            bondSetThickness[index] = value;
        }
    }

    public int getBondSetColorMode(int i) {
        return (bondSetColorMode != null) ? bondSetColorMode[i] : SETCOLOR_DEFAULT;
    }

    /**
     * Sets the color mode of a given bond set:
     * <code>SETCOLOR_DEFAULT</code>, <code>SETCOLOR_COLORLESS</code> or <code>SETCOLOR_SPECIFIED</code>
     *
     * @param index
     *        Position in bond array
     * @param value
     *        <code>SETCOLOR_DEFAULT</code> / <code>SETCOLOR_COLORLESS</code> / <code>SETCOLOR_SPECIFIED</code>
     */
    public void setBondSetColorMode(int index, int value) {
        if (bondSetColorMode == null) {
            bondSetColorMode = new byte[64];
            bondSetColorMode[0] = SETCOLOR_COLORLESS;
        }
        bondSetColorMode[index] = (byte) value;
        if (bondSetRGBs == null) {
            // Unlike atom sets, new bond RGB slots start at 0, not -1.
            bondSetRGBs = new int[bondSetColorMode.length];
        } else if (value >= bondSetRGBs.length) {
            final int[] tarray = new int[value + 1];
            System.arraycopy(bondSetRGBs, 0, tarray, 0, bondSetRGBs.length);
            bondSetRGBs = tarray;
        }
    }

    /**
     * Returns the RGB value of the bond-set corresponding to the given sequential number.
     */
    public int getBondSetRGB(int setseq) {
        return (bondSetColorMode != null && bondSetColorMode[setseq] != SETCOLOR_DEFAULT && bondSetColorMode[setseq] != SETCOLOR_COLORLESS) ?
                (bondSetRGBs != null ? bondSetRGBs[setseq] : 0xffffffff) :
                0xffffffff;
    }

    /**
     * Sets an RGB value for a given bond set.
     * @param index
     *        The index of bond set
     * @param value
     *        The RGB value
     */
    public void setBondSetRGB(int index, int value) {
        if (bondSetColorMode == null) {
            bondSetColorMode = new byte[64];
            bondSetColorMode[0] = SETCOLOR_COLORLESS;
        }
        if (bondSetRGBs == null) {
            bondSetRGBs = new int[64];
            for (int i = 0; i < bondSetRGBs.length; i++) {
                bondSetRGBs[i] = -1;
            }
        }
        bondSetColorMode[index] = SETCOLOR_SPECIFIED;
        bondSetRGBs[index] = value;
        if (bondSetColors != null) {
            bondSetColors[index] = null;
        }
    }

    public Color getBondSetColor(int setseq) {
        final byte mode = bondSetColorMode != null ? bondSetColorMode[setseq] :
                SETCOLOR_DEFAULT;
        if (mode != SETCOLOR_DEFAULT && mode != SETCOLOR_COLORLESS) {
            Color color = bondSetColors != null ? bondSetColors[setseq] : null;
            if (color == null && bondSetRGBs != null) {
                if (bondSetColors == null) {
                    bondSetColors = new Color[bondSetRGBs.length];
                }
                bondSetColors[setseq] = color = new Color(bondSetRGBs[setseq]);
            }
            return color;
        }
        return null;
    }

    public void addCheckerMark(CheckerMark cm) {
        // Remembers the primary molecule's GrinvCC so that later reads can detect a change.
        checkerMarksGrinvCC = getPrimaryMolecule().getGrinvCC();
        if (checkerMarks == null) checkerMarks = new ArrayList<CheckerMark>();
        checkerMarks.add(cm);
    }

    public void clearCheckerMarks() {
        checkerMarks = null;
    }

    public CheckerMark[] getCheckerMarks() {
        // Marks added for an earlier state of the primary molecule are dropped once its GrinvCC
        // has changed.
        if (checkerMarksGrinvCC != getPrimaryMolecule().getGrinvCC()) checkerMarks = null;
        return checkerMarks == null ? null : checkerMarks.toArray(new CheckerMark[0]);
    }

    void replaceAtomInGraphicsObjects(MolAtom origAtom, MolAtom newAtom) {
        for (int i = getObjectCount() - 1; i >= 0; i--) {
            MObject mo = getObject(i);
            mo.replaceAtom(origAtom, newAtom);
        }
    }

    public String toString() {
        String superStr = super.toString();
        int dpos = superStr.lastIndexOf('.');
        // Starts with the simple class name and identity hash, then appends the molecule's
        // bracketed part when its text ends with ']'.
        StringBuffer sb = new StringBuffer(dpos >= 0 ? superStr.substring(dpos + 1) : superStr);
        MoleculeGraph mol = getMainMoleculeGraph();
        if (mol != null && !mol.isEmpty()) {
            superStr = mol.toString();
            int p0 = superStr.indexOf('[');
            int p1 = superStr.lastIndexOf(']');
            if (p0 >= 0 && p1 == superStr.length() - 1) {
                sb.append(superStr.substring(p0));
            }
        }
        return sb.toString();
    }

    /**
     * Custom serialization. Every field is transient, so this method alone defines the stream
     * layout and must stay in step with readObject: version byte, property container, object count
     * and objects, index of the main structure, input format, file positions, highlighted indices,
     * then an option bitmask and the blocks it selects.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // Set while writing so that contained objects can ask isBeingSerialized(); it is reset
        // only on normal return, so an IOException leaves it true.
        serializing = true;
        // Version 4 writes the option mask as an int and a color mode byte after every RGB.
        // readObject accepts versions 2 to 4, so bumping this needs a matching reader branch.
        out.writeByte(4); // serialization format version
        propertyContainer.writeExternal(out);
        int n = getObjectCount();
        out.writeInt(n);
        // Stays -1 when the main structure is not in the object list, and readObject then leaves
        // mainMChemicalStruct unset.
        int j = -1;
        for(int i = 0; i < n; ++i)
        {
            MObject mobj = getObject(i);
            out.writeObject(mobj);
            if(mobj == mainMChemicalStruct)
                j = i;
        }
        out.writeInt(j);
        out.writeObject(inputFormat);
        out.writeLong(fileStartPosition);
        out.writeLong(fileEndPosition);

        {
            // Highlights are written as indices from indexOf(), so objects held by the main
            // graph's container get indices past getObjectCount(). readObject resolves them with
            // getObject(j) on the top-level list only.
            n = highlightedObjects == null ? 0 : highlightedObjects.size();
            out.writeInt(n);
            for(int i = 0; i < n; ++i)
            {
                MObject o = highlightedObjects.get(i);
                int index = indexOf(o);
                out.writeInt(index);
            }
        }

        {
            // Bit layout: 1 = selection container, 2 = atom set colors, 4 = bond set colors, 8 =
            // atom fonts, 16 = bond thickness, 32 = page settings. Extra label sets have no bit
            // and are not serialized.
            int bits = objectContainingSelection == null ? 0 : 1;
            bits = atomSetColorMode == null ? bits : bits | 2;
            bits = bondSetColorMode == null ? bits : bits | 4;
            bits = atomSetFonts == null ? bits : bits | 8;
            bits = bondSetThickness == null ? bits : bits | 16;
            bits = pageSettings == null ? bits : bits | 32;
            out.writeInt(bits);
            if((bits & 1) != 0)
                out.writeObject(objectContainingSelection);
            if((bits & 2) != 0)
            {
                // The loop runs to the color mode array length, but the RGB array is read at the
                // same indices, so the two arrays must be at least that long together.
                n = atomSetColorMode.length;
                out.writeInt(n);
                for(int i = 0; i < n; ++i)
                {
                    out.writeInt(atomSetRGBs[i]);
                    out.writeByte(atomSetColorMode[i]);
                }
            }
            if((bits & 4) != 0)
            {
                n = bondSetColorMode.length;
                out.writeInt(n);
                for(int i = 0; i < n; ++i)
                {
                    out.writeInt(bondSetRGBs[i]);
                    out.writeByte(bondSetColorMode[i]);
                }
            }
            if((bits & 8) != 0)
            {
                n = atomSetFonts.length;
                out.writeInt(n);
                for(int i = 0; i < n; ++i)
                    out.writeObject(atomSetFonts[i]);
            }
            if((bits & 16) != 0)
            {
                n = bondSetThickness.length;
                out.writeInt(n);
                for(int i = 0; i < n; ++i)
                    out.writeDouble(bondSetThickness[i]);
            }
            if((bits & 32) != 0)
            {
                pageSettings.writeExternal(out);
            }
        }
        serializing = false;
    }

    /**
     * Reads the layout written by writeObject. Versions below 2 or above 4 are rejected with an
     * IOException.
     */
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException
    {
        int version = in.readByte();
        if(version < 2)
            throw new IOException("Cannot deserialize document stored in obsolete format (" + version + ")");
        if(version > 4)
            throw new IOException("Cannot deserialize document with future version (" + version + ")");
        property = new Prop();
        propertyContainer = new MPropertyContainer();
        // Version 2 streams carry no property container, so it is left empty.
        if(version > 2)
            propertyContainer.readExternal(in);
        {
            int n = in.readInt();
            objects = new ArrayList<MObject>();
            for(int i = 0; i < n; ++i)
                addObject((MObject) in.readObject());
        }
        {
            int n = in.readInt();
            if(n >= 0)
                mainMChemicalStruct = (MChemicalStruct) objects.get(n);
        }
        inputFormat = (String) in.readObject();
        fileStartPosition = in.readLong();
        fileEndPosition = in.readLong();

        {
            int n = in.readInt();
            // Zero highlights map to null, which keeps the invariant that an empty highlight list
            // is stored as null.
            highlightedObjects = n == 0 ? null : new ArrayList<MObject>();
            for(int i = 0; i < n; ++i)
            {
                int j = in.readInt();
                highlightedObjects.add(getObject(j));
            }
        }

        // Before version 4 the option mask was a single byte. From version 4 on it is an int.
        int opts = version < 4 ? in.readByte() : in.readInt();
        if((opts & 1) != 0)
            objectContainingSelection = (MObject) in.readObject();
        if((opts & 2) != 0)
        {
            int n = in.readInt();
            atomSetColorMode = new byte[n];
            atomSetRGBs = new int[n];
            for(int i = 0; i < n; ++i)
            {
                int rgb = in.readInt();
                atomSetRGBs[i] = rgb;
                // Older streams had no color mode byte, so the mode is inferred: an RGB of -1
                // becomes SETCOLOR_DEFAULT (0) and any other value becomes SETCOLOR_SPECIFIED (1).
                byte b = version < 4 ? (byte) (rgb == -1 ? 0 : 1) : in.readByte();
                atomSetColorMode[i] = b;
            }
        }
        if((opts & 4) != 0)
        {
            int n = in.readInt();
            bondSetColorMode = new byte[n];
            bondSetRGBs = new int[n];
            for(int i = 0; i < n; ++i)
            {
                int rgb = in.readInt();
                bondSetRGBs[i] = rgb;
                byte b = version < 4 ? (byte) (rgb == -1 ? 0 : 1) : in.readByte();
                bondSetColorMode[i] = b;
            }
        }
        if((opts & 8) != 0)
        {
            int n = in.readInt();
            atomSetFonts = new MFont[n];
            for(int i = 0; i < n; ++i)
                atomSetFonts[i] = (MFont) in.readObject();
        }
        if((opts & 0x10) != 0)
        {
            int n = in.readInt();
            bondSetThickness = new double[n];
            for(int i = 0; i < n; ++i)
                bondSetThickness[i] = in.readDouble();
        }
        if((opts & 0x20) != 0)
        {
            pageSettings = new PageSettings();
            pageSettings.readExternal(in);
        }
    }

    /**
     * Gets the page setup settings.
     *
     */

    public PageSettings getPageSettings() {
        return pageSettings;
    }

    /**
     * Sets the page setup settings.
     *
     * @param pageSettings New page setup
     */
    public void setPageSettings(PageSettings pageSettings) {
        this.pageSettings = pageSettings;
    }

    public void setGUIPropertyContainer(MPropertyContainer propertyContainer) {
        this.guiPropertyContainer = propertyContainer;
    }

    /**
     * Same as {@link #setGUIPropertyContainer(MPropertyContainer)}.
     *
     * @param propertyContainer
     */
    public void setGUIProperyContainer(MPropertyContainer propertyContainer) {
        setGUIPropertyContainer(propertyContainer);
    }

    public MPropertyContainer getGUIPropertyContainer() {
        return guiPropertyContainer;
    }

    public class Prop extends MProp {

        public int getPropArraySize() {
            return -1;
        }

        public String convertToString(String targetFormat, int dim) throws MolExportException {
            String f = targetFormat == null ? "mrv" : targetFormat;
            String res = MDocument.this.exportToFormat(f);
            if (res.startsWith("<?xml") || res.startsWith("<?XML")) {
                // Drops the leading XML declaration so that the value can be embedded in another
                // document.
                res = res.substring(res.indexOf("?>") + 2); //remove xml header
                res = res.trim();
            }
            return res;
        }

        public Object getPropValue() {
            return this;
        }

        public String getPropType() {
            return "MDocument";
        }

        public String getPropXSDType() {
            return "ENTITY";
        }

        /**
         * Each call clones the whole document and returns the new document's property view.
         */
        public final MProp cloneProp() {
            return MDocument.this.cloneDocument().getMProp();
        }
    }

    public static class CheckerMark {
        final MolAtom[] atoms;
        final MolBond[] bonds;
        final Color color;

        public CheckerMark(MolAtom[] atoms, MolBond[] bonds, Color color) {
            this.atoms = atoms;
            this.bonds = bonds;
            this.color = color;
        }

        public MolAtom[] getAtoms() {
            return atoms;
        }

        public MolBond[] getBonds() {
            return bonds;
        }

        public Color getColor() {
            return color;
        }
    }

}
