/*
 * Exposes a molecule's properties as named fields. Plain keys map one to one onto properties. The
 * keys "[*", "*]" and "[*]" instead build a multi-line text of several properties, bounded by the
 * neighbouring keys in the requested key array. During a getFields call, one set records the
 * properties already put into these texts, so a later wildcard field skips them. Only plain keys
 * can be written back.
 */
package beldetia.marvin.io.fieldaccess;

import beldetia.marvin.io.MFieldAccessor;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MStringProp;

import java.util.HashSet;
import java.util.Set;

/**
 * Field accessor for {@link Molecule} based representation.
 */
public class MoleculeFieldAccessor extends MFieldAccessor {

    public Molecule getMainMolecule(int index, Molecule molecule) {
        return molecule;
    }

    public String[] getKeys(int index, Molecule molecule) {
        // Keys follow the order of the property container; a null molecule throws here.
        MPropertyContainer mpc = molecule.properties();
        int count = mpc.size();
        String[] fieldNames = new String[count];
        for (int i = 0; i < count; ++i) {
            fieldNames[i] = mpc.getKey(i);
        }
        return fieldNames;
    }

    public void getFields(int index, Molecule molecule, String[] keys,
            MProp[] values) {
        // Shared across all keys of this call, so the order of the keys array decides which
        // wildcard field shows a given property.
        Set<String> set = new HashSet<>();
        for (int i = 0; i < keys.length; ++i) {
            String key = keys[i];
            if (key == null) {
                values[i] = null;
            } else {
                boolean l = isLeft(key);
                boolean r = isRight(key);
                if (molecule == null) {
                    // With no molecule every non-null key gets an empty string.
                    values[i] = new MStringProp("");
                } else if (!l && !r) {
                    MProp prop = molecule.properties().get(key);
                    values[i] = prop != null ? prop : new MStringProp("");
                } else {
                    String text = textFieldValue(molecule, keys, index, i, l, r,
                            set);
                    values[i] = new MStringProp(text);
                }
            }
        }
    }

    public void setFields(int index, Molecule molecule, String[] keys,
            MProp[] values) {
        for (int i = 0; i < keys.length; ++i) {
            String key = keys[i];
            // Wildcard and null keys are skipped, so only plain properties are set.
            if (molecule == null || !isEditable(index, molecule, key)) {
                continue;
            }
            molecule.properties().set(key, values[i]);
        }
    }

    public boolean isEditable(int index, Molecule molecule, String key) {
        return key != null && !isLeft(key) && !isRight(key);
    }

    public static boolean isSpecialKey(String key) {
        return isLeft(key) || isRight(key) || key.equals("*");
    }

    private static boolean isLeft(String field) {
        return field.equals("[*") || field.equals("[*]");
    }

    private static boolean isRight(String field) {
        return field.equals("*]") || field.equals("[*]");
    }

    private String textFieldValue(Molecule mol, String[] fieldNames,
            int index, int i, boolean left, boolean right, Set<String> set) {
        String key = fieldNames[i];
        // "[*" skips properties up to and including the one named by the previous key, and "*]"
        // stops before the one named by the next key. Example: keys ["A","[*]","C"] and properties
        // A, B, C, D give "B = vb". With "[*" at index 0 nothing is ever collected, so the result
        // is empty.
        if (key == null || key.equals("*") || left || right) {
            StringBuffer sb = new StringBuffer();
            boolean inLeftGroup = false;
            int propCount = mol.getPropertyCount();
            for (int j = 0; j < propCount; ++j) {
                String prop = mol.getPropertyKey(j);
                if (prop.equalsIgnoreCase("$REGNO")) {
                    continue;
                }
                if (left && !inLeftGroup) {
                    if (i != 0 && prop.equals(fieldNames[i - 1])) {
                        inLeftGroup = true;
                    }
                    continue;
                }
                if (right && i < fieldNames.length - 1 &&
                        prop.equals(fieldNames[i + 1])) {
                    return sb.toString();
                }
                if (set.contains(prop)) {
                    continue;
                }
                MProp mprop = mol.properties().get(prop);
                if (sb.length() != 0) {
                    sb.append('\n');
                }
                sb.append(prop);
                // Names containing ':' put their value on a new line after "= ".
                if (prop.indexOf(':') >= 0) {
                    sb.append("\n= ");
                } else {
                    sb.append(" = ");
                }
                sb.append(propToString(mprop));
                set.add(prop);
            }
            return sb.toString();
        }
        set.add(key);
        return mol.getProperty(key);
    }
}
