/*
 * Turns the molecule grid view into an editor. Imported molecules stay in their source stream and
 * are re-read through the importer on demand, while edits, removals and additions are held in
 * memory on top of them. A list position below the MoleculeIndexArray length maps through it to an
 * importer record, and positions past that length address the appended local molecules. Swing
 * actions drive the flow: add or edit loads the sketch pane and calls the subclass's showEditor,
 * apply or cancel writes back or discards the sketch and calls hideEditor, and remove drops a
 * position. refreshView, getMolecules and writeToStream walk positions in the same order to show
 * or export the merged result, and changes are announced on the shared SwingPropertyChangeSupport.
 */
package beldetia.alchemist.utils;

import beldetia.alchemist.AlchemistError;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketchPane;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.SwingPropertyChangeSupport;

public abstract class AbstractAlchemistMoleculeEditor extends AlchemistMoleculeView{
    /**
     * Property name fired by the swap methods, with the moved molecule's old and new list
     * positions as values.
     */
    public static final String PROPERTY_KEY_SELECTED_MOLECULE_INDEX_CHANGED = "OrderChanged";    
    /**
     * Replacement copies of imported molecules. applyChanges and the swap methods key them by list
     * position, and when one is present it is used in place of the importer's record.
     */
    private HashMap<Integer,Molecule> editedMolecules=new HashMap<Integer,Molecule>();
    /**
     * One entry per visible cell, holding the list position shown there or null when the cell is
     * empty; edit, remove and swap test it for null.
     */
    private List<Integer> currentMoleculeIndexes;
    /**
     * Molecules added through the editor; they follow the imported ones, so a local index is the
     * position minus indexArray.getLength().
     */
    private List<Molecule> localMolecules = new ArrayList<Molecule>();
    /**
     * Covers the imported records only; its length plus localMolecules.size() is expected to equal
     * maxMolecules, and removeMolecule and applyChanges change the two together.
     */
    private MoleculeIndexArray indexArray = new MoleculeIndexArray(0);
    /**
     * While true, refreshView returns without touching any cell; set around bulk imports and grid
     * rebuilds.
     */
    protected boolean isLoading;
    protected MSketchPane sketch=null;
    protected SwingPropertyChangeSupport notifier;
    /**
     * List position whose molecule is in the sketch pane, or -1 when the pane holds a new molecule
     * to append.
     */
    private int editedMoleculeIndex;
    
    /**
     * Each action only delegates to the matching method, so buttons, menus and the double-click
     * handler share one code path.
     */
    protected final AbstractAction ADD_MOLECULE_ACTION = new AbstractAction(){
        private static final long serialVersionUID = 7811055672305969700L;
        public void actionPerformed(ActionEvent event) {
            addMolecule();
        }        
    };
    
    protected final AbstractAction EDIT_MOLECULE_ACTION = new AbstractAction(){
        private static final long serialVersionUID = 1519894883293506704L;
        public void actionPerformed(ActionEvent event) {
            editMolecule();
        }        
    };
    
    protected final AbstractAction APPLY_MOLECULE_EDIT_ACTION = new AbstractAction(){
        private static final long serialVersionUID = 8077612782642915593L;
        public void actionPerformed(ActionEvent event) {
           applyChanges();              
        }        
    };
    
    protected final AbstractAction CANCEL_MOLECULE_EDIT_ACTION = new AbstractAction(){
        private static final long serialVersionUID = 593540421312956131L;
        public void actionPerformed(ActionEvent event) {
           cancelChanges();                
        }        
    };
    
    protected final AbstractAction REMOVE_MOLECULE_ACTION = new AbstractAction(){
        private static final long serialVersionUID = 8077612782642915593L;
        public void actionPerformed(ActionEvent event) {
           removeMolecule();                
        }        
    };
    
    private ListSelectionListener listSelectionListener = new ListSelectionListener(){
        public void valueChanged(ListSelectionEvent e) {
            ListSelectionModel sm = (ListSelectionModel)e.getSource();                
            // Enabled only when a cell is selected and its absolute position is below
            // maxMolecules; e.g. colNum 3, currentRowNum 2, cell (1,0) gives 6+3+0 = 9, so with 9
            // molecules both actions are disabled.
            boolean enabled=!sm.isSelectionEmpty() && (currentRowNum*colNum + view.getSelectedRow()*colNum+view.getSelectedColumn()<maxMolecules);
            EDIT_MOLECULE_ACTION.setEnabled(enabled);
            REMOVE_MOLECULE_ACTION.setEnabled(enabled);
        }            
    };
    
    public static final String PROPERTY_KEY_EDITED = "Edited";
    public static final String PROPERTY_KEY_ADDED = "Added";
    public static final String PROPERTY_KEY_REMOVED = "Removed";
    
    private static final long serialVersionUID = 3614400467166560723L;
    
    public AbstractAlchemistMoleculeEditor(int defaultRowNum, int defaultColNum, SwingPropertyChangeSupport notifier, MSketchPane sketch) {
        // Defaults to a limit of 15 rows and 15 columns.
        this(defaultRowNum,defaultColNum,15,15,notifier,sketch);        
    }
    
    public AbstractAlchemistMoleculeEditor(int defaultRowNum, int defaultColNum, int maxRowNum, int maxColNum, SwingPropertyChangeSupport notifier, MSketchPane sketch) {
    	super(defaultRowNum, defaultColNum, maxRowNum, maxColNum, false);
        this.notifier = notifier;
        // Re-fires this component's own property events, such as the swap event, on the shared
        // notifier so listeners watch a single source.
        this.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				AbstractAlchemistMoleculeEditor.this.notifier.firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());				
			}
		});
        this.sketch = sketch;
        initialize();        
    }   
    
    private void initialize()
    {
        // Pre-filled with nulls because refreshView uses set(index, ...), which needs every cell
        // index to exist already.
        this.currentMoleculeIndexes = new ArrayList<Integer>(rowNum*colNum);
        for(int i=0;i<rowNum*colNum;i++){
            this.currentMoleculeIndexes.add(null);
        }
        // Listening on both the row and the column selection models also catches a move within one
        // row, which changes only the column.
        view.getSelectionModel().addListSelectionListener(listSelectionListener);
        view.getColumnModel().getSelectionModel().addListSelectionListener(listSelectionListener);        
        // Edit and remove stay disabled until a cell is selected.
        EDIT_MOLECULE_ACTION.setEnabled(false);
        REMOVE_MOLECULE_ACTION.setEnabled(false);
        view.addMouseListener(new MouseAdapter(){
            public void mouseClicked(MouseEvent e) {
                if(e.getButton()==MouseEvent.BUTTON1 && e.getClickCount()==2){
                    // With nothing selected both getters return -1, so the index is negative (3
                    // columns: -3-1 = -4) and a double-click adds instead of edits.
                    int cellIndex=view.getSelectedRow()*view.getColumnCount()+view.getSelectedColumn();
                    if(cellIndex>=0 && currentMoleculeIndexes.get(cellIndex)!=null){
                        EDIT_MOLECULE_ACTION.actionPerformed(null);
                    }else{
                        ADD_MOLECULE_ACTION.actionPerformed(null);                        
                    }
                }
            }            
        });
    }    
    
    public void swapSelectedWithPrevious(){
        // Absolute list position of the selected cell; cellIndex is its offset inside the visible
        // grid.
        int moleculeIndex=currentRowNum*colNum + view.getSelectedRow()*colNum+view.getSelectedColumn();
        int cellIndex=view.getSelectedRow()*view.getColumnCount()+view.getSelectedColumn();
        Molecule currentMolecule = null;
        // Needs a selected, non-empty cell with a predecessor, so position 0 never moves back.
        if(moleculeIndex>0 && view.getSelectedColumn()!=-1 && view.getSelectedRow()!=-1 && moleculeIndex<this.maxMolecules && currentMoleculeIndexes.get(cellIndex)!=null){
            // Read before anything moves: imported positions come from the table model, local ones
            // from localMolecules, and both are cloned so the swap does not share objects with the
            // view.
            currentMolecule = (moleculeIndex < this.indexArray.getLength())?
                    ((Molecule) dataModel.getValueAt(view.getSelectedRow(),view.getSelectedColumn())).cloneMolecule():
                    this.localMolecules.get(moleculeIndex - this.indexArray.getLength()).cloneMolecule();
            int prevIndex = moleculeIndex - 1;
            int prevCol = view.getSelectedColumn();
            int prevRow = view.getSelectedRow();
            // Stepping back from the first column wraps to the last column of the row above.
            if(prevCol == 0){
                prevCol = view.getColumnCount()-1;
                prevRow--;
            }else{
                prevCol--;
            }
            Molecule previousMolecule = null;
            if(prevRow >=0 && prevCol>=0){
                previousMolecule =(prevIndex < this.indexArray.getLength())?
                        ((Molecule) dataModel.getValueAt(prevRow,prevCol)).cloneMolecule():
                        this.localMolecules.get(prevIndex - this.indexArray.getLength()).cloneMolecule();
                view.changeSelection(prevRow, prevCol, false, false);
            }else{
                // The top-left visible cell has no on-screen predecessor, so the view scrolls up
                // one row; e.g. colNum 3, currentRowNum 2, cell (0,0) is position 6, and after
                // scrolling cell (0,2) is 1*3+2 = 5.
                this.getScrollBar().setValue(this.getScrollBar().getValue()-1);
                refreshView();
                view.changeSelection(0,view.getColumnCount()-1, false, false);                
                previousMolecule = ((Molecule) dataModel.getValueAt(0,view.getColumnCount()-1)).cloneMolecule();
            }

            // Each clone goes into the other's slot: imported positions as overlays in
            // editedMolecules, local positions by overwriting localMolecules.
            if(moleculeIndex < this.indexArray.getLength()){
                this.editedMolecules.put(moleculeIndex, previousMolecule);
            }else{
                // maxMolecules minus the local count is the number of imported positions, so
                // subtracting it gives the index inside localMolecules.
                int localIndex = moleculeIndex - (this.maxMolecules - this.localMolecules.size());
                this.localMolecules.set(localIndex, previousMolecule);
            }
            if(prevIndex < this.indexArray.getLength()){
                this.editedMolecules.put(prevIndex, currentMolecule);
            }else{
                int localIndex = prevIndex - (this.maxMolecules - this.localMolecules.size());
                this.localMolecules.set(localIndex, currentMolecule);

            }
            this.refreshView();

            // Fired on this component; the constructor's listener passes it on to the notifier.
            this.firePropertyChange(PROPERTY_KEY_SELECTED_MOLECULE_INDEX_CHANGED, moleculeIndex, prevIndex );
        }
    }

    public void swapSelectedWithNext(){
        int moleculeIndex=currentRowNum*colNum + view.getSelectedRow()*colNum+view.getSelectedColumn();
        int cellIndex=view.getSelectedRow()*view.getColumnCount()+view.getSelectedColumn();
        Molecule currentMolecule = null;
        // The last position has no successor; the other guards match swapSelectedWithPrevious.
        if(moleculeIndex<(this.maxMolecules-1) && view.getSelectedColumn()!=-1 && view.getSelectedRow()!=-1 && currentMoleculeIndexes.get(cellIndex)!=null){
            currentMolecule = (moleculeIndex < this.indexArray.getLength())?
                    ((Molecule) dataModel.getValueAt(view.getSelectedRow(),view.getSelectedColumn())).cloneMolecule():
                    this.localMolecules.get(moleculeIndex - this.indexArray.getLength()).cloneMolecule();
            int nextIndex = moleculeIndex + 1;
            int nextCol = view.getSelectedColumn();
            int nextRow = view.getSelectedRow();
            // Stepping past the last column wraps to the first column of the next row.
            if(nextCol == (view.getColumnCount()-1)){
                nextCol = 0;
                nextRow++;
            }else{
                nextCol++;
            }
            Molecule nextMolecule = null;
            if(nextRow <view.getRowCount() && nextCol<view.getColumnCount()){
                nextMolecule =(nextIndex < this.indexArray.getLength())?
                        ((Molecule) dataModel.getValueAt(nextRow,nextCol)).cloneMolecule():
                        this.localMolecules.get(nextIndex - this.indexArray.getLength()).cloneMolecule();
                view.changeSelection(nextRow, nextCol, false, false);
            }else{
                // When the wrap leaves the bottom row, the view scrolls down one row and the next
                // molecule is then found in the first column of the bottom row.
                this.getScrollBar().setValue(this.getScrollBar().getValue()+1);
                refreshView();
                view.changeSelection(view.getRowCount()-1,0, false, false);                
                nextMolecule = ((Molecule) dataModel.getValueAt(view.getRowCount()-1,0)).cloneMolecule();
            }

            // Mirrors the write-back in swapSelectedWithPrevious.
            if(moleculeIndex < this.indexArray.getLength()){
                this.editedMolecules.put(moleculeIndex, nextMolecule);
            }else{
                int localIndex = moleculeIndex - (this.maxMolecules - this.localMolecules.size());
                this.localMolecules.set(localIndex, nextMolecule);

            }
            if(nextIndex < this.indexArray.getLength()){
                this.editedMolecules.put(nextIndex, currentMolecule);
            }else{
                int localIndex = nextIndex - (this.maxMolecules - this.localMolecules.size());
                this.localMolecules.set(localIndex, currentMolecule);

            }
            this.refreshView();
            this.firePropertyChange(PROPERTY_KEY_SELECTED_MOLECULE_INDEX_CHANGED, moleculeIndex, nextIndex);
        }

    }

    @Override
    public void importMolecules(String pathOfMolecules){
    	// Drops the overlays, local molecules and index array of the previous load before the new
    	// source is read.
    	clear();        
		super.importMolecules(pathOfMolecules);        		
    }
	    
    @Override
    public void importMolecules(InputStream stream){
    	clear();		    		
    	super.importMolecules(stream);
    }	
	    
    @Override
    protected void resetScrollBar(){
    	// Rebuilt from maxMolecules so it covers every imported record with no removals, before
    	// the superclass resets the scroll bar.
    	this.indexArray=new MoleculeIndexArray(this.maxMolecules);
    	super.resetScrollBar();    	
    }
	    
    @Override
    protected void refreshView() {
    	if(!isLoading)
    	{
            int index = 0;
            // Passes the scroll row and total molecule count to the cell renderer through client
            // properties.
            this.view.putClientProperty("MoleculeTableCellRenderer_CurrentRowNum", new Integer(currentRowNum));
            this.view.putClientProperty("MoleculeTableCellRenderer_MoleculeCount", new Integer(maxMolecules));
            for(;index<rowNum*colNum;index++)
            {
		if(inputStream!=null){
                    try {
                        // Before every cell the stream is rewound and a fresh importer created, so
                        // seekRecord starts from a reader at the stream's beginning.
                        if(inputStream.markSupported())
                        {
                            inputStream.reset();
                            importer=new MolImporter(inputStream);
                        }
                    } catch (Exception e) {
                        AlchemistError.showError(e);
                    }
		}

		// Position in the whole list and place in the grid; e.g. colNum 4, currentRowNum 3, index
		// 5 gives position 17 at row 1, column 1.
		int moleculeIndex=currentRowNum*colNum + index;
		int rowIndex=index/colNum;
		int columnIndex=index%colNum;
		if(moleculeIndex<maxMolecules)
		{
                    try {
                        if(this.importer!=null)
                        {
                            if(moleculeIndex < this.indexArray.getLength()){
                                // The overlay is looked up under the record index from
                                // indexArray.get; otherwise the record is read, and a null
                                // document leaves the cell as it was.
                                if(this.editedMolecules.containsKey(this.indexArray.get(moleculeIndex))){
                                    this.dataModel.setValueAt(this.editedMolecules.get(this.indexArray.get(moleculeIndex)), rowIndex, columnIndex);
                                }else{
                                    importer.seekRecord(this.indexArray.get(moleculeIndex), null);
                                    MDocument document=importer.nextDoc();
                                    if(document!=null)
                                        this.dataModel.setValueAt(document.getPrimaryMolecule(),rowIndex,columnIndex);
                                }
                            }else{
                                this.dataModel.setValueAt(this.localMolecules.get(moleculeIndex - this.indexArray.getLength()), rowIndex,columnIndex);
                            }
                        }else{
                            // Without an importer every position indexes localMolecules directly.
                            this.dataModel.setValueAt(this.localMolecules.get(moleculeIndex), rowIndex,columnIndex);                            
                        }
                        this.currentMoleculeIndexes.set(index, moleculeIndex);
                    } catch (IOException e) {
                        // A read failure reports the error and blanks only this cell; the loop
                        // goes on with the rest.
                        AlchemistError.showError(e);
                        this.dataModel.setValueAt(null, rowIndex, columnIndex); 
                        this.currentMoleculeIndexes.set(index, null);                        
                    }
            	}else
            	{
                    // Cells past the last molecule are emptied.
                    this.dataModel.setValueAt(null, rowIndex, columnIndex); 
                    this.currentMoleculeIndexes.set(index, null);
            	}
            }
            // For a one-row grid the selection listener is re-run by hand with an event from the
            // row selection model, so edit and remove follow the refreshed contents.
            if(rowNum==1)this.listSelectionListener.valueChanged(new ListSelectionEvent(this.view.getSelectionModel(), this.view.getSelectedColumn(), this.view.getSelectedColumn(), false));
    	}        
    }
    
    @Override
    protected void refreshGridLayout(){
    	// refreshView is suppressed during the rebuild because currentMoleculeIndexes may still be
    	// shorter than the new cell count.
    	this.isLoading=true;        
    	super.refreshGridLayout();
    	this.isLoading=false;
    	// Pads to the new cell count; the list is only grown, never shrunk.
    	for(int i=this.currentMoleculeIndexes.size();i<rowNum*colNum;i++){
            this.currentMoleculeIndexes.add(null);
    	}
    	refreshView();        
    }
    
    public int getMoleculeCount() {
    	return this.maxMolecules;
    } 
    
    public void writeToFile(File file) {
        // Uses the SMILES format.
        writeToFile(file, "smiles");
    } 
    
    public void writeToFile(File file, String type) {
    	try {
            // Progress restarts at 0; writeToStream raises it per molecule. Failures while opening
            // or writing are reported through AlchemistError, not thrown.
            this.percent = 0;
            OutputStream stream;
    		stream = new FileOutputStream(file);
            this.writeToStream(stream,type);
            stream.close();
		}catch (Exception e) {
            AlchemistError.showError(e);
    	}         
    }

    public void writeToStream(OutputStream stream, String type) throws MolFormatException,IOException,EOFException
    {    
        MolExporter exporter=new MolExporter(stream,type);
    	for(int i=0;i< this.maxMolecules;i++)
    	{
            if(i<this.indexArray.getLength()){                
                Integer key=new Integer(i);
                Molecule molecule=null;
                // Overlays are looked up by list position here; otherwise the record is re-read
                // through the current importer, which must exist whenever imported positions
                // exist.
                if(this.editedMolecules.containsKey(key)){
                    molecule=(Molecule)this.editedMolecules.get(key);
                }else{
                    importer.seekRecord(this.indexArray.get(i), null);
                    molecule=importer.nextDoc().getPrimaryMolecule();                    
                }
                exporter.write(molecule);
            }else{
                exporter.write((Molecule)this.localMolecules.get(i-this.indexArray.getLength()));
            }
            // Progress after writing position i is i/maxMolecules*100, truncated; with 4 molecules
            // it goes 0, 25, 50, 75, so the loop never sets 100.
            this.percent=(int)(((float)i/(float)this.maxMolecules)*100f);
    	}
        exporter.close();
    }
    
    /**
     * Writes the molecules as an MRV document into a byte buffer and imports that buffer as a
     * stream, so they are read back through the same importer path as a file.
     */
    public synchronized void importMolecules(Molecule[] moleculeArray){        
        ByteArrayOutputStream byteArrayOutputStream=new ByteArrayOutputStream();
        try {
            MolExporter exporter=new MolExporter(byteArrayOutputStream,"mrv");
            for(int i=0;i<moleculeArray.length;i++){
                exporter.write((Molecule)moleculeArray[i]);
            }
            exporter.close();
            byteArrayOutputStream.flush();
            ByteArrayInputStream byteArrayInputStream=new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            byteArrayOutputStream.close();
            // isLoading keeps refreshView idle during the import; the index array is then rebuilt
            // and the view filled once.
            this.isLoading=true;
            this.importMolecules(byteArrayInputStream);
            this.isLoading=false;
            this.indexArray=new MoleculeIndexArray(this.maxMolecules);
            this.refreshView();
        } catch (Exception e) {
            // On any failure the error is shown and the editor is cleared, leaving it empty.
            AlchemistError.showError("Some error has occured while try to import molecules.", e);
            byteArrayOutputStream=null;
            this.clear();
        }
    }
               
   public Molecule[] getMolecules()
   {
       // The result always has maxMolecules entries, each a clone, in list order.
       Molecule[] moleculeArray=new Molecule[this.maxMolecules];       
       try {
            // Rewinds the stream so seekRecord reads from a fresh importer.
            if(this.inputStream!=null && this.inputStream.markSupported())
            {                
                this.inputStream.reset();
                this.importer=new MolImporter(inputStream);
            }
            for(int i=0;i<this.maxMolecules;i++)
            {
                if(i<this.indexArray.getLength()){
                    Integer key=new Integer(i);
                    Molecule molecule=null;
                    if(this.editedMolecules.containsKey(key)){
                        molecule=(Molecule)this.editedMolecules.get(key);
                    }else{
                        this.importer.seekRecord(this.indexArray.get(i), null);
                        MDocument document=this.importer.nextDoc();
                        // A missing record becomes an empty Molecule, so a successful call leaves
                        // no null entries.
                        if(document!=null){
                            molecule=document.getPrimaryMolecule();
                        }else{
                            molecule=new Molecule();
                        }
                    }
                    moleculeArray[i]=molecule.cloneMolecule();
                }else{
                    moleculeArray[i]=this.localMolecules.get(i-this.indexArray.getLength()).cloneMolecule();
                }
            }
       } catch (Exception e) {
            // On any exception every entry is set to null, but the array keeps its length.
            AlchemistError.showError("Some error has occured while try to export molecules. Molecule array will be empty", e);
            for(int i=0;i<moleculeArray.length;i++){
                moleculeArray[i]=null;
            }
       }        
       return moleculeArray;
   }
    
   /**
    * Called by addMolecule and editMolecule to show the UI that hosts the sketch pane.
    */
   protected abstract void showEditor();
   
   /**
    * Called by applyChanges and cancelChanges to hide it again.
    */
   protected abstract void hideEditor(); 
   
   // Maps visible positions to record indexes of the imported molecules once any of them has been removed
   protected static class MoleculeIndexArray
    {
        /**
         * Holds record indexes only after the first removal; before that its contents are unused
         * and get returns the position itself.
         */
        private int[] array;
        private boolean hasRemoved=false;
        
        public MoleculeIndexArray(int length){
            this.array=new int[length];
        }
        
        /**
         * The first removal fills the identity mapping, then each removal copies into an array one
         * shorter without that entry; e.g. length 5, remove(1) gives [0,2,3,4], so get(1) returns
         * record 2.
         */
        public void remove(int index){
            if(!hasRemoved){
                hasRemoved=true;
                for(int i=0; i<this.array.length; i++)
                {
                    this.array[i]=i;
                }
            }
            int[] newArray=new int[this.array.length-1];
            System.arraycopy(this.array,0,newArray,0,index);                        
            System.arraycopy(this.array,index+1,newArray,index,this.array.length-index-1);
            this.array=newArray;            
        }
        
        public int get(int index){
            if(this.hasRemoved){
                return this.array[index];
            }else{
                return index;
            }
        }
        
        public int getLength(){
            return this.array.length;
        }
        
        public boolean hasRemoved(){
            return this.hasRemoved;
        }
    }
    
    public boolean hasModified(){
        // True once any position was removed, a local molecule added, or an imported molecule
        // overlaid; swaps count too, since they write to these stores.
        return this.indexArray.hasRemoved() || this.localMolecules.size()!=0 || this.editedMolecules.size()!=0;
    }
    
    @Override
    public void clear(){
        // Forgets the count, removals, overlays and local molecules before the superclass clears
        // the view.
        maxMolecules=0;
        indexArray=new MoleculeIndexArray(0);
        editedMolecules.clear();
        localMolecules.clear();
        super.clear();
    }
    
    @Override
    public void setEnabled(boolean enable){
        super.setEnabled(enable);
        ADD_MOLECULE_ACTION.setEnabled(enable);
        // Edit and remove also need a selected cell; unlike the selection listener, no check
        // against maxMolecules is made.
        EDIT_MOLECULE_ACTION.setEnabled(view.getSelectedColumn()!=-1 && view.getSelectedRow()!=-1 && enable);
        REMOVE_MOLECULE_ACTION.setEnabled(view.getSelectedColumn()!=-1 && view.getSelectedRow()!=-1 && enable);
    }
    
    public int getScrollPosition(){
        return this.scrollBar.getValue();
    }
    
    public void setScrollPosition(int position){
        this.scrollBar.setValue(position);
    }
    
    public AbstractAction getADD_MOLECULE_ACTION() {
    	return ADD_MOLECULE_ACTION;
    }
    
    public AbstractAction getEDIT_MOLECULE_ACTION() {
    	return EDIT_MOLECULE_ACTION;
    }
    
    public AbstractAction getAPPLY_MOLECULE_EDIT_ACTION() {
    	return APPLY_MOLECULE_EDIT_ACTION;
    }
    
    public AbstractAction getCANCEL_MOLECULE_EDIT_ACTION() {
    	return CANCEL_MOLECULE_EDIT_ACTION;
    }
    
    public AbstractAction getREMOVE_MOLECULE_ACTION() {
    	return REMOVE_MOLECULE_ACTION;
    }
    
    public boolean isMoleculeSelected(){
    	// True for any selected row, whether or not its cell holds a molecule.
    	return this.view.getSelectedRow()!=-1;

    }

    public boolean isNonEmptyCellSelected(){
        if(this.view.getSelectedRow()!=-1){
            int cellIndex=this.view.getSelectedRow()*this.view.getColumnCount()+this.view.getSelectedColumn();
            return this.currentMoleculeIndexes.get(cellIndex)!=null;
        }else{
            return false;
        }        
    }

    public void addMolecule(){
        showEditor();
        // -1 tells applyChanges to append the sketch's molecule rather than replace one.
        this.editedMoleculeIndex=-1;        
    }

    public void editMolecule(){
        int moleculeIndex=currentRowNum*colNum + view.getSelectedRow()*colNum+view.getSelectedColumn();
        int cellIndex=view.getSelectedRow()*view.getColumnCount()+view.getSelectedColumn();
        if(view.getSelectedColumn()!=-1 && view.getSelectedRow()!=-1 && moleculeIndex<this.maxMolecules && currentMoleculeIndexes.get(cellIndex)!=null)
        {
            // A clone is loaded so sketch edits touch neither the view nor the list until
            // applyChanges.
            Molecule molecule=(moleculeIndex < this.indexArray.getLength())?
                (Molecule)((Molecule)dataModel.getValueAt(view.getSelectedRow(),view.getSelectedColumn())).cloneMolecule():
                (Molecule)this.localMolecules.get(moleculeIndex - this.indexArray.getLength()).cloneMolecule();
            // A molecule whose dimension isn't 2 gets 2D coordinates through clean(2, null) before
            // going into the sketch pane.
            if(molecule.getDim()!=2)
            {
                molecule.clean(2,null);
            }
            this.sketch.setMol(molecule);
            showEditor();
            // Remembered so applyChanges knows which position to replace.
            this.editedMoleculeIndex=moleculeIndex;
        }
   }

    public void removeMolecule()
    {
        int moleculeIndex=currentRowNum*colNum + view.getSelectedRow()*colNum+view.getSelectedColumn();
        int cellIndex=view.getSelectedRow()*view.getColumnCount()+view.getSelectedColumn();
        Molecule oldValue=null;
        if(view.getSelectedColumn()!=-1 && view.getSelectedRow()!=-1 && moleculeIndex<this.maxMolecules && currentMoleculeIndexes.get(cellIndex)!=null){
            // An overlay for this position is dropped and becomes the event's old value.
            if(this.editedMolecules.containsKey(moleculeIndex)){
                oldValue=this.editedMolecules.remove(new Integer(moleculeIndex));
            }
            if(moleculeIndex < this.indexArray.getLength()){
                // Removing an imported position from the index array shifts every later position
                // down onto the following record; a local one is removed from the list.
                indexArray.remove(moleculeIndex);
            }else{
                int localIndex = moleculeIndex - (this.maxMolecules - this.localMolecules.size());
                oldValue=this.localMolecules.remove(localIndex);
            }
            maxMolecules--;
            // The row range is the ceiling of maxMolecules/colNum; e.g. 7 molecules in 3 columns
            // need 3 rows.
            this.scrollBar.setValues(this.currentRowNum, this.rowNum, 0,(maxMolecules%colNum==0)?((maxMolecules/colNum)):((maxMolecules/colNum)+1));
            // Cleared because the selected cell now shows the next molecule or nothing.
            this.view.getSelectionModel().clearSelection();
        }
        refreshView();
        // Removed is fired even when the guard failed, with a null old value; an imported molecule
        // without an overlay also gives null.
        notifier.firePropertyChange(PROPERTY_KEY_REMOVED, oldValue, null);
    }
   
    public void applyChanges(){
        // A new molecule is appended when adding, otherwise the edited molecule is replaced
        if(this.editedMoleculeIndex==-1)
        {
            // A clone is stored so later sketch edits don't change it.
            this.localMolecules.add(sketch.getMol().cloneMolecule());
            maxMolecules++;
            // The scroll range is only recomputed once the count reaches the grid's cell count;
            // e.g. a 3x3 grid updates it from the 9th molecule on.
            if((maxMolecules)<(rowNum*colNum))
            {
                refreshView();
            }else{
                this.scrollBar.setValues(this.currentRowNum, this.rowNum, 0,(maxMolecules%colNum==0)?((maxMolecules/colNum)):((maxMolecules/colNum)+1));
                refreshView();
            }
            // The new value is the sketch's current molecule, not the stored clone.
            this.notifier.firePropertyChange(PROPERTY_KEY_ADDED, null, sketch.getMol());
        }
        else
        {
            // Imported positions get an overlay; local ones are replaced in place, with the
            // previous molecule as the event's old value.
            if(this.editedMoleculeIndex < this.indexArray.getLength()){
                this.editedMolecules.put(this.editedMoleculeIndex,sketch.getMol().cloneMolecule());
                refreshView();
                this.notifier.firePropertyChange(PROPERTY_KEY_EDITED, null, this.editedMolecules.get(new Integer(this.editedMoleculeIndex)));
            }else{
                int localIndex = this.editedMoleculeIndex - (this.maxMolecules - this.localMolecules.size());
                Molecule oldValue=(Molecule)this.localMolecules.get(localIndex);
                this.localMolecules.set(localIndex, sketch.getMol().cloneMolecule());
                refreshView();
                this.notifier.firePropertyChange(PROPERTY_KEY_EDITED, oldValue, this.localMolecules.get(localIndex));
            }
        }    
        hideEditor();
        // Reset to an empty molecule so the next add starts blank.
        sketch.setMol(new Molecule());
    }
   
    public void cancelChanges(){
        // Discards the sketch contents without touching overlays or lists; editedMoleculeIndex
        // keeps its value until the next add or edit.
        hideEditor();
        sketch.setMol(new Molecule());
    }
}
