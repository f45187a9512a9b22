/*
 * Computes a dissimilarity value between two molecules for the expression parser. run pops one to
 * three arguments from the parser stack, turns them into two molecules and an optional descriptor
 * key with a metric, and pushes the result as a Double. initDescriptors builds the descriptor
 * table the first time it is needed and keeps it for later calls. Each table entry is a pair, so
 * each molecule is generated into its own descriptor while both share one parameters object.
 */
package beldetia.jep.function;

import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MDParameters;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.jep.DissimilarityFunction;
import org.nfunk.jep.ParseException;
import beldetia.struc.Molecule;
import beldetia.util.ConfigTools;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;

public class Dissimilarity extends DissimilarityFunction {

    /**
     * Maps a descriptor name, and also its capital-letter abbreviation, to a two-element
     * descriptor array. It is transient, so after deserialization it is null and gets rebuilt on
     * next use.
     */
    private transient Hashtable molecularDescriptorTable = null;


    public Dissimilarity() {
        super(null, null);
    }


    /**
     * Arguments are popped in reverse order, so the last argument is always the second molecule.
     * With three arguments the middle one is the first molecule and the first one is used only if
     * it names a descriptor. With two, the first is tried as a descriptor key and otherwise as the
     * first molecule.
     */
    public void run(Stack s) throws ParseException {
        if (curNumberOfParameters > 3) {
            throw new ParseException("More than 3 parameters: "+curNumberOfParameters);
        }

        if (curNumberOfParameters == 0) {
            throw new ParseException("No parameters.");
        }


        Molecule mol1 = null;
        Molecule mol2 = null;
        MolecularDescriptor[] mds = null;
        int mi = -1;
        Object p = s.pop();

        mol2 = getMolecule(p);

        if (curNumberOfParameters == 3) {
            p = s.pop();
            mol1 = getMolecule(p);
        }

        if (curNumberOfParameters >= 2) {
            p = s.pop();
            if (p instanceof String) {
                String str = (String) p;
                // A key such as "CF:x" splits into descriptor key "CF" and metric name "x";
                // without a colon the descriptor's default metric is used.
                int k = str.indexOf(":");
                String key = (k == -1) ? str : str.substring(0, k);
                if (molecularDescriptorTable == null) {
                    initDescriptors();
                }
                mds = (MolecularDescriptor[])
                    molecularDescriptorTable.get(key);
                if (mds != null) {
                    mi = (k == -1) ?
                        mds[0].getDefaultMetricIndex() :
                        mds[0].getMetricIndex(str.substring(k+1));
                }
            }
            if (mds == null && mol1 == null) {
                mol1 = getMolecule(p);
            }
            if (mds == null && mol1 == null) {
                throw new ParseException("Invalid parameter: "+p);
            }
        }
        // If no first molecule was given, it comes from the "mol" callback; when that yields
        // nothing the result is UNDECIDED rather than an error.
        if (mol1 == null) {
            mol1 = (Molecule) callback("mol", null);
            if (mol1 == null) {
                s.push(UNDECIDED);
                return;
            }
        }

        // Without a descriptor argument, the entry registered under "CF" supplies the descriptors
        // and the default metric.
        if (mds == null) {
            if (molecularDescriptorTable == null) {
                initDescriptors();
            }
            mds = (MolecularDescriptor[])
                molecularDescriptorTable.get("CF");
            mi = mds[0].getDefaultMetricIndex();
        }
        try {
            // Slot 0 must be generated from mol1 and slot 1 from mol2 before the two are compared.
            mds[0].generate(mol1);
            mds[1].generate(mol2);
        } catch (MDGeneratorException e) {
            throw new ParseException(String.valueOf(e));
        }
        double dissimilarity = mds[0].getDissimilarity(mds[1], mi);
        s.push(new Double(dissimilarity));
    }

    /**
     * A Molecule is returned as is and a String is loaded through ConfigTools.getTargetMolecule;
     * I/O failures and any other type become ParseException.
     */
    private static Molecule getMolecule(Object p) throws ParseException {
        if (p instanceof Molecule) {
            return (Molecule) p;
        }
        else if (p instanceof String) {
            try {
                return ConfigTools.getTargetMolecule((String) p);
            } catch (IOException e) {
                throw new ParseException(String.valueOf(e));
            }
        }
        throw new ParseException("Illegal argument: "+p);
    }

        /**
         * Both descriptors of a pair get the same parameters instance, created by reflection from
         * the class the descriptor names, so their settings stay identical. Any reflection failure
         * aborts with ParseException.
         */
        private void initDescriptors() throws ParseException {
        molecularDescriptorTable = new Hashtable();
        if (descriptors != null) {
            for (int i = 0; i<descriptors.length; i++) {
                String name = descriptors[i];
                MolecularDescriptor[] mds = {
                    MolecularDescriptor.newInstance(name),
                    MolecularDescriptor.newInstance(name)
                };

                try {
                    String paramName = mds[0].getParametersClassName();
                    Class pcl = Class.forName(paramName);
                    MDParameters params = (MDParameters) pcl.newInstance();
                    mds[0].setParameters(params);
                    mds[1].setParameters(params);
                } catch (Exception e) {
                    throw new ParseException(String.valueOf(e));
                }
                molecularDescriptorTable.put(name, mds);

                // descriptors are also registered under their abbreviation
                String cname = extractCapitals(name);
                if (cname.length()>0) {
                    molecularDescriptorTable.put(cname, mds);
                }
            }
        }
    }

    /**
     * Keeps the uppercase letters in order, e.g. "AbcDef" gives "AD"; a name without capitals
     * gives an empty string, which is not registered.
     */
    private static String extractCapitals(String str) {
        StringBuffer buffer = new StringBuffer();
        int len = str.length();
        for (int i = 0; i<len; i++) {
            char c = str.charAt(i);
            if (Character.isUpperCase(c)) {
                buffer.append(c);
            }
        }
        return new String(buffer);
    }

}
