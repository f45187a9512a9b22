/*
 * Adds three computed fields to the field list and values of a wrapped accessor: the main
 * molecule's name, its "name" format export and its first SMILES-like conversion. Each field is
 * turned on by one bit in a shared mask. getKeys puts the enabled extra names in front of the
 * wrapped keys. getFields lets the wrapped accessor fill every slot first and then overwrites the
 * slots of extra names. setFields removes extra names before delegating, so the wrapped accessor
 * never receives them.
 */
package beldetia.marvin.io.fieldaccess;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MFieldAccessor;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MStringProp;

/**
 * <p>
 * The behavior above the wrapped {@link MFieldAccessor} is extended by
 * returning and modifying actual values of some additional fields.
 * These fields are $MolName, $GenName and $SMILES.
 * </p>
 * <p>
 * By default all extra fields are disabled.
 * </p>
 */
public class MFieldAccessorWrapper extends MFieldAccessor {

    /**
     * Bit j of the flags (1 << j) matches EXTRA_FIELD_NAMES[j], so the masks and the name order
     * must stay aligned; the loops run j from 0 to this count.
     */
    private static final int MAX_EXTRA_FIELDS = 3;
    private static final int F_MOL_NAME  = 1;
    private static final int F_IUPAC_NAME  = 1 << 1;
    private static final int F_SMILES  = 1 << 2;

    private static final String[] EXTRA_FIELD_NAMES =
            new String[] { "$MolName", "$GenName", "$SMILES" };

    private int flags = 0;

    private MFieldAccessor fieldAccessor;

    public MFieldAccessorWrapper(MFieldAccessor fieldAccessor) {
        this.fieldAccessor = fieldAccessor;
        // Every extra field starts off; with flags zero, every public method passes straight
        // through to the wrapped accessor.
        flags = 0;
    }

    public boolean isMolNameEnabled() {
        return (flags & F_MOL_NAME) != 0;
    }

    public void setMolNameEnabled(boolean enabled) {
        if (enabled) {
            flags |= F_MOL_NAME;
        } else {
            flags &= ~F_MOL_NAME;
        }
    }

    public boolean isGenNameEnabled() {
        return (flags & F_IUPAC_NAME) != 0;
    }

    public void setGenNameEnabled(boolean enabled) {
        if (enabled) {
            flags |= F_IUPAC_NAME;
        } else {
            flags &= ~F_IUPAC_NAME;
        }
    }

    public boolean isSMILESEnabled() {
        return (flags & F_SMILES) != 0;
    }

    public void setSMILESEnabled(boolean enabled) {
        if (enabled) {
            flags |= F_SMILES;
        } else {
            flags &= ~F_SMILES;
        }
    }

    public Molecule getMainMolecule(int index, Molecule molecule) {
        return fieldAccessor.getMainMolecule(index, molecule);
    }

    public String[] getKeys(int index, Molecule molecule) {
        String[] names = fieldAccessor.getKeys(index, molecule);
        if (flags == 0) {
            return names;
        }
        // Enabled names are copied in bit order and take the first n slots; the wrapped keys are
        // shifted right by n. Example: $MolName and $SMILES enabled with wrapped keys ["A","B"]
        // give ["$MolName","$SMILES","A","B"].
        int n = countExtraFields();
        String[] newNames = new String[names.length + n];
        System.arraycopy(names, 0, newNames, n, names.length);
        int i = 0;
        for (int j = 0; j < MAX_EXTRA_FIELDS; j++) {
            if ((flags & (1 << j)) != 0) {
                newNames[i++] = EXTRA_FIELD_NAMES[j];
            }
        }
        return newNames;
    }

    public void getFields(int index, Molecule molecule, String[] names,
            MProp[] props) {
        // Delegating first lets the extra-field values below overwrite whatever the wrapped
        // accessor put at those indices.
        fieldAccessor.getFields(index, molecule, names, props);

        if (flags == 0) {
            return;
        }
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            if (name != null) {
                for (int j = 0; j < MAX_EXTRA_FIELDS; j++) {
                    int flag = 1 << j;
                    if ((flags & flag) != 0 &&
                            name.equals(EXTRA_FIELD_NAMES[j])) {
                        String value = null;
                        if (flag == F_MOL_NAME) {
                            Molecule m =
                                    fieldAccessor.getMainMolecule(index, molecule);
                            if (m != null) {
                                value = m.getName();
                            }
                        } else if (flag == F_IUPAC_NAME) {
                            Molecule m =
                                    fieldAccessor.getMainMolecule(index, molecule);
                            if (m != null) {
                                try {
                                    value = m.exportToFormat("name");
                                } catch (MolExportException e) {
                                    // On export failure the loop walks the cause chain, so the
                                    // value is the message of the innermost cause, which may be
                                    // null.
                                    for (Throwable ex = e; ex != null; ex = ex.getCause()) {
                                        value = ex.getMessage();
                                    }
                                }
                            }
                        } else if (flag == F_SMILES) {
                            Molecule m = fieldAccessor.getMainMolecule(index, molecule);
                            if (m != null) {
                                try {
                                    value = MFileFormatUtil.convertToSmilingFormat(m)[0];
                                } catch (MolExportException e) {
                                    for (Throwable ex = e; ex != null; ex = ex.getCause()) {
                                        value = ex.getMessage();
                                    }
                                }
                            }
                        }
                        // A missing main molecule or a null message leaves the slot null instead
                        // of holding a property.
                        props[i] = value != null ? new MStringProp(value) : null;
                    }
                }
            }
        }
    }

    public void setFields(int index, Molecule molecule, String[] names,
            MProp[] props) {
        String[] validFields = names;
        if (flags != 0) {
            // This is a copy, so the caller's names array stays unchanged while extra names become
            // null slots that the wrapped accessor skips.
            validFields = new String[names.length];
            for (int i = 0; i < validFields.length; i++) {
                String name = names[i];
                if (name != null) {
                    boolean isExtra = false;
                    for (int j = 0; j < MAX_EXTRA_FIELDS; j++) {
                        int flag = 1 << j;
                        if ((flags & flag) != 0 &&
                                name.equals(EXTRA_FIELD_NAMES[j])) {
                            if (flag == F_MOL_NAME) {
                                Molecule m =
                                        fieldAccessor.getMainMolecule(index, molecule);
                                if (m != null) {
                                    // Only $MolName writes back, and only when its slot holds an
                                    // MStringProp; $GenName and $SMILES are dropped without
                                    // effect.
                                    m.setName(((MStringProp) props[i]).stringValue());
                                }
                            }
                            validFields[i] = null;
                            isExtra = true;
                        }
                    }
                    if (!isExtra) {
                        validFields[i] = names[i];
                    }
                }
            }
        }
        fieldAccessor.setFields(index, molecule, validFields, props);
    }

    public boolean isEditable(int index, Molecule molecule, String field) {
        // This checks the names whatever the flags, so $SMILES and $GenName are never editable and
        // $MolName is editable once a main molecule exists.
        if (field == null || field.equals("$SMILES") ||
                field.equals("$GenName")) {
            return false;
        } else if (field.equals("$MolName")) {
            return fieldAccessor.getMainMolecule(index, molecule) != null;
        }
        return fieldAccessor.isEditable(index, molecule, field);
    }

    /**
     * Counts the set bits among the low MAX_EXTRA_FIELDS bits, which is how many names getKeys
     * puts in front.
     */
    private int countExtraFields() {
        int n = 0;
        for (int i = 0; i < MAX_EXTRA_FIELDS; i++) {
            if ((flags & (1 << i)) != 0) {
                n++;
            }
        }
        return n;
    }
}
