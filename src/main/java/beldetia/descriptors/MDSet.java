package beldetia.descriptors;

import java.io.File;

/**
 * The molecular descriptors of one molecule (a record of a descriptor reader), with the ID of
 * the molecule.
 */
public class MDSet implements Cloneable {

    private MolecularDescriptor[] descriptors;

    private int id = -1;

    public MDSet(int count) {
        descriptors = new MolecularDescriptor[count];
    }

    /**
     * Creates a set of descriptors of the given types, each with the parameters of the
     * configuration file of the same index (or the default parameters where the file is
     * null).
     */
    public static MDSet newInstance(String[] types, File[] paramFiles) throws MDParametersException {
        MDSet set = new MDSet(types.length);
        for (int i = 0; i < types.length; i++) {
            MolecularDescriptor md = MolecularDescriptor.newInstance(types[i]);
            md.setParameters((String) null);
            if (paramFiles != null && i < paramFiles.length && paramFiles[i] != null) {
                md.getParameters().fromFile(paramFiles[i]);
                md.setParameters(md.getParameters());
            }
            set.setDescriptor(i, md);
        }
        return set;
    }

    public int size() {
        return descriptors.length;
    }

    public MolecularDescriptor getDescriptor(int i) {
        return descriptors[i];
    }

    public void setDescriptor(int i, MolecularDescriptor md) {
        descriptors[i] = md;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Returns a copy whose descriptors hold the same values and share the parameters.
     */
    public Object clone() {
        MDSet set = new MDSet(descriptors.length);
        set.id = id;
        for (int i = 0; i < descriptors.length; i++) {
            if (descriptors[i] != null) {
                MolecularDescriptor md = MolecularDescriptor.newInstance(descriptors[i].getClass().getName());
                md.setParameters(descriptors[i].getParameters());
                md.fromData(descriptors[i].toData());
                set.descriptors[i] = md;
            }
        }
        return set;
    }
}
