package beldetia.jchem.db;

import beldetia.jchem.gui.TableSettings;

import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * This class contains all the state information that must be maintained during
 * the execution of a transfer operation (import, export, delete, regenerate
 * or table options).
 */
public class TransferDialogData {

    // some defaults
    static final int DEFAULT_NUMBER_OF_RECORDS = 100;
    static final boolean DEFAULT_IS_HALT_AT_ERROR = true;
    static final boolean DEFAULT_SET_CHIRAL_FLAG = false;
    static final boolean DEFAULT_ALLOW_EMPTY = true;
    
    /**
     * The tables of the current domain, to choose from.
     */
    public Vector tables;
    /**
     * The table the user chose to operate on with the selected operation.
     */
    public String selectedTable = null;
    /**
     * The selected file name. Used at import and export operations.
     */
    public String fileName = null;
    /**
     * The number of records to import. Used at import operations. 
     */
    public int numberOfRecords = DEFAULT_NUMBER_OF_RECORDS;
    /**
     * If true, the import operation halts at every error. 
     */
    public boolean isHaltAtError = DEFAULT_IS_HALT_AT_ERROR;
    /**
     * If true, the import operation set the chiral flag.
     */
    public boolean setChiralFlag = DEFAULT_SET_CHIRAL_FLAG;
    /**
     * If true, the import operation allows empty structures to be imported.
     */
    public boolean allowEmptyStructures = DEFAULT_ALLOW_EMPTY;
    /**
     * If true, the delete operation performs a DROP <tablename> operation.
     */
    public boolean isDrop = false;
    /**
     * The 'where' clause of a delete operation. 
     */
    public String deleteWhereString = "";
    public boolean regenerateAll = false;
    /**
     * The regeneration options set for the selected table.
     */
    public Map<Integer, Boolean> regenerationOptions;
    public TableSettings tableSettings = null;
    public TableSettings oldTableSettings = null;
    private int type;

    public TransferDialogData(int type) {
        this.type = type;
        tables = new Vector();
    }


    /**
     * Conditional operator to convert the integer representing the operations
     * of the wizard into string.
     * @param type int code of the operation
     * @return String representation of the operation type
     */
    static String typeToString(int type) {
    	String transfer = null;
    	switch (type) {
        case 0:
            transfer = "import"; break;
        case 1:
            transfer = "export"; break;
        case 2:
            transfer = "delete"; break;
        case 3:
            transfer = "regenerate"; break;
        case 4:
            transfer = "table_options"; break;
        }
    	return transfer;
    }

    /**
     * Creates and returns new a <code>TransferDialogData</code> object, an
     * initializes all the values to the ones set in the Settings properties
     * object.
     * 
     * @param settings the Settings instance with the default values. Missing
     *                 entries of the import operation fall back to the defined defaults.
     * @param type integer constant selecting the selected the operation. 
     * @return a <code>TransferDialogData</code> object
     */
    public static TransferDialogData getFromSettings(Properties settings,
    		int type) {
        String transfer = typeToString(type);
        TransferDialogData tdd = new TransferDialogData(type);
        tdd.selectedTable = settings.getProperty(transfer + ".selectedTable");
        if (type == 0 
        		|| type == 1) {
        	tdd.fileName = settings.getProperty(transfer + ".fileName");
        }
        if (type == 0) {
        	String s = settings.getProperty(transfer + ".numberOfRecords");
            if (s==null) {
            	tdd.numberOfRecords = DEFAULT_NUMBER_OF_RECORDS;
            } else {
            	tdd.numberOfRecords = Integer.valueOf(s);
            }
            
            s = settings.getProperty(transfer + ".isHaltAtError");
            if (s==null) {
            	tdd.isHaltAtError = DEFAULT_IS_HALT_AT_ERROR;
            } else {
            	tdd.isHaltAtError = Boolean.valueOf(s);
            }

            s = settings.getProperty(transfer + ".setChiralFlag");
            if (s==null) {
            	tdd.setChiralFlag = DEFAULT_SET_CHIRAL_FLAG;
            } else {
            	tdd.setChiralFlag = Boolean.valueOf(s);
            }
            
            s = settings.getProperty(transfer + ".areEmptyStructuresAllowed"); 
            if (s==null) {
            	tdd.allowEmptyStructures = DEFAULT_ALLOW_EMPTY;
            } else {            
            	tdd.allowEmptyStructures = Boolean.valueOf(s);
            }
        }
        return tdd;
    }

    
    /**
     * Saves the values of this <code>TransferDialogData</code> instance into the 
     * given Settings instance. 
     * 
     * @param settings Settings instance to be updated with the values
     */
    public void save(Properties settings) {
        String transfer = typeToString(type);
        if (selectedTable != null) {  
        	settings.put(transfer + ".selectedTable", selectedTable);
        }
        if (type == 0
        		|| type == 1) {
        	settings.put(transfer + ".fileName", fileName);
        }
        if (type == 0) {
        	if ( numberOfRecords == 0) {
        		settings.remove(transfer + ".numberOfRecords");
        	} else {
        		settings.put(transfer + ".numberOfRecords", new Integer(numberOfRecords).toString());
        	}
            settings.put(transfer + ".isHaltAtError", new Boolean(isHaltAtError).toString());        	
            settings.put(transfer + ".setChiralFlag", new Boolean(setChiralFlag).toString());        	
            settings.put(transfer + ".areEmptyStructuresAllowed", new Boolean(allowEmptyStructures).toString());        	
        }
    }

}
