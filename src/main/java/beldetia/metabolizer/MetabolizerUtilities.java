package beldetia.metabolizer;

import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a metabolizer through all its levels and writes the metabolites. The output type
 * "reaction" writes the reactions from the substrates to the metabolites, "product" the
 * metabolites themselves with the properties of their reactions. A run can be canceled
 * from another thread; it then stops after the current substrate.
 */
public class MetabolizerUtilities {

    private volatile boolean canceled = false;

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    /**
     * Copies the properties of the reaction to the molecule.
     */
    public static void copyProperties(RxnMolecule rxn, Molecule molecule) {
        for (int i = 0; i < rxn.getPropertyCount(); i++) {
            String key = rxn.getPropertyKey(i);
            molecule.setPropertyObject(key, rxn.getPropertyObject(key));
        }
    }

    /**
     * Writes the metabolites of all levels to the stream in the given format as they are made.
     */
    public void generateMetabolites(Metabolizer metabolizer, OutputStream out, String format, String outputType)
            throws MetabolizerException {
        try {
            MolExporter exporter = new MolExporter(out, format);
            calculate(metabolizer, exporter, outputType);
            exporter.flush();
        } catch (IOException e) {
            throw new MetabolizerException(e);
        }
    }

    /**
     * Writes the metabolites of all levels to the file in the given format.
     */
    public void generateMetabolites(Metabolizer metabolizer, File file, String format, String outputType)
            throws MetabolizerException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                generateMetabolites(metabolizer, out, format, outputType);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new MetabolizerException(e);
        }
    }

    /**
     * Writes the metabolites of all levels, each with its CHILDDEPTH property: the number of
     * levels of metabolites made from it (0 for a final metabolite).
     */
    public void generateMetabolitesWithChildDepth(Metabolizer metabolizer, MolExporter exporter, String format,
            String outputType) throws MetabolizerException {
        List<Molecule> metabolites = calculate(metabolizer, null, "reaction");
        if (metabolites == null) {
            return;
        }
        setChildDepths(metabolites);
        export(metabolites, exporter, outputType);
    }

    /**
     * Writes the metabolites of all levels with their child depths to the file in the given
     * format.
     */
    public void generateMetabolitesWithChildDepth(Metabolizer metabolizer, File file, String format,
            String outputType) throws MetabolizerException {
        try {
            MolExporter exporter = new MolExporter(new FileOutputStream(file), format);
            try {
                generateMetabolitesWithChildDepth(metabolizer, exporter, format, outputType);
            } finally {
                exporter.close();
            }
        } catch (IOException e) {
            throw new MetabolizerException(e);
        }
    }

    /**
     * Writes the major metabolites: those whose production is at least the given part
     * (tolerance) of the highest production.
     */
    public void generateMajorMetabolites(Metabolizer metabolizer, MolExporter exporter, String format,
            String outputType, float tolerance) throws MetabolizerException {
        List<Molecule> metabolites = calculate(metabolizer, null, "reaction");
        if (metabolites == null) {
            return;
        }
        float max = 0f;
        for (Molecule m : metabolites) {
            max = Math.max(max, getProduction(m));
        }
        List<Molecule> major = new ArrayList<Molecule>();
        for (Molecule m : metabolites) {
            if (getProduction(m) >= max * tolerance) {
                major.add(m);
            }
        }
        export(major, exporter, outputType);
    }

    private static float getProduction(Molecule m) {
        String p = m.getProperty(MetabolizerProperties.PROPERTY_METABOLIZER_PRODUCTION);
        try {
            return p == null ? 0f : Float.parseFloat(p);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /**
     * Runs all levels. With an exporter the metabolites are written as they come and null is
     * returned; otherwise they are collected. Returns null when canceled.
     */
    private List<Molecule> calculate(Metabolizer metabolizer, MolExporter exporter, String outputType)
            throws MetabolizerException {
        List<Molecule> result = new ArrayList<Molecule>();
        while (metabolizer.hasMoreLevel()) {
            while (!metabolizer.isCurrentLevelEnded()) {
                if (canceled) {
                    return null;
                }
                Molecule[] metabolites = metabolizer.next();
                if (metabolites == null) {
                    continue;
                }
                for (Molecule m : metabolites) {
                    if (exporter != null) {
                        export(m, exporter, outputType);
                    } else {
                        result.add(m);
                    }
                }
            }
            metabolizer.nextLevel();
        }
        return exporter != null ? null : result;
    }

    private static void export(List<Molecule> metabolites, MolExporter exporter, String outputType)
            throws MetabolizerException {
        for (Molecule m : metabolites) {
            export(m, exporter, outputType);
        }
    }

    private static void export(Molecule metabolite, MolExporter exporter, String outputType)
            throws MetabolizerException {
        Molecule m = metabolite;
        RxnMolecule rxn = RxnMolecule.getReaction(metabolite);
        if ("product".equals(outputType) && rxn != null && rxn.getProductCount() > 0) {
            m = rxn.getProduct(0);
            copyProperties(rxn, m);
        }
        try {
            exporter.write(m);
        } catch (IOException e) {
            throw new MetabolizerException(e);
        }
    }

    /**
     * Sets CHILDDEPTH from the parent synthesis codes: a metabolite without children has
     * depth 0, otherwise one more than the deepest child.
     */
    private static void setChildDepths(List<Molecule> metabolites) {
        Map<String, List<Molecule>> children = new HashMap<String, List<Molecule>>();
        for (Molecule m : metabolites) {
            String parent = m.getProperty(MetabolizerProperties.PROPERTY_METABOLIZER_PARENTSYNTHESISCODE);
            if (parent != null) {
                List<Molecule> list = children.get(parent);
                if (list == null) {
                    list = new ArrayList<Molecule>();
                    children.put(parent, list);
                }
                list.add(m);
            }
        }
        Map<Molecule, Integer> depths = new HashMap<Molecule, Integer>();
        for (Molecule m : metabolites) {
            m.setProperty(MetabolizerProperties.PROPERTY_METABOLIZER_CHILDDEPTH,
                    String.valueOf(getChildDepth(m, children, depths)));
        }
    }

    private static int getChildDepth(Molecule m, Map<String, List<Molecule>> children, Map<Molecule, Integer> depths) {
        Integer known = depths.get(m);
        if (known != null) {
            return known.intValue();
        }
        depths.put(m, Integer.valueOf(0));
        int depth = 0;
        String code = m.getProperty(MetabolizerProperties.PROPERTY_METABOLIZER_SYNTHESISCODE);
        List<Molecule> list = code == null ? null : children.get(code);
        if (list != null) {
            for (Molecule child : list) {
                depth = Math.max(depth, getChildDepth(child, children, depths) + 1);
            }
        }
        depths.put(m, Integer.valueOf(depth));
        return depth;
    }
}
