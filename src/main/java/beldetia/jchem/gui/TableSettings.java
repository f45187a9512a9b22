/*
 * Maps table names to TableSetting records and gives per-table get and set access to four options,
 * plus a deep clone. A name must be added with addTable before any accessor is used for it: for an
 * unknown name, get returns null and the accessor throws NullPointerException.
 */
package beldetia.jchem.gui;

import java.util.HashMap;
import java.util.Iterator;

public class TableSettings {

    /**
     * Raw map from table-name string to TableSetting; calling addTable with an existing name
     * replaces the previous entry.
     */
    private HashMap tables = new HashMap();

    public void addTable(String tableName, TableSetting settings) {
        tables.put(tableName, settings);
    }

    /**
     * Each entry is copied through TableSetting.clone, so changing a flag in the clone leaves the
     * original's records unchanged. This lets an unedited baseline sit beside an edited copy.
     */
    @Override
    public Object clone() {
        TableSettings clone = new TableSettings();
        Iterator keys = tables.keySet().iterator();
        while (keys.hasNext()) {
            Object key = keys.next();
            TableSetting value = (TableSetting)tables.get(key);
            clone.tables.put(key, value.clone());
        }
        return clone;
    }

    /**
     * Changes the stored TableSetting in place; nothing is written to the database here.
     */
    public void setAbsoluteStereoFlag(String tableName, boolean absStereo) {
        TableSetting setting = (TableSetting)tables.get(tableName);
        setting.absoluteStereo = absStereo;
    }

    public boolean getAbsoluteStereoFlag(String tableName) {
        TableSetting setting = (TableSetting)tables.get(tableName);
        return setting.absoluteStereo;
    }

    public void setTautomerDuplicateFiltering(String tableName, boolean useTautomers) {
        TableSetting setting = (TableSetting)tables.get(tableName);
        setting.tautomerDuplicateFiltering = useTautomers;
    }

    public void setDuplicateFiltering(String tableName, boolean duplicateFiltering) {
        TableSetting setting = (TableSetting)tables.get(tableName);
        setting.duplicateFiltering = duplicateFiltering;
    }

    public boolean getTautomerDuplicateFiltering(String tableName) {
        TableSetting setting = (TableSetting)tables.get(tableName);
        return setting.tautomerDuplicateFiltering;
    }

    public boolean getDuplicateFiltering(String tableName) {
        TableSetting setting = (TableSetting)tables.get(tableName);
        return setting.duplicateFiltering;
    }

    public void setStandardization(String tableName, String stdConfig) {
        TableSetting setting = (TableSetting)tables.get(tableName);
        setting.stdConfig = stdConfig;
    }

    public String getStandardization(String tableName) {
        TableSetting setting = (TableSetting)tables.get(tableName);
        return setting.stdConfig;
    }

}
