package beldetia.drugdesign.fragment;

import beldetia.formats.MolExporter;
import beldetia.struc.MolAtom;
import beldetia.util.IntVector;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * The search strategy of the analog maker: builds molecules from the fragments of a fragment
 * database. An analog starts from a seed (a core given in the configuration, or a fragment of
 * the database); while it has fewer fragments than the limit, a randomly chosen open attachment
 * is joined to a randomly chosen fragment with a compatible attachment; at the limit the
 * remaining open attachments are closed with fragments of one attachment. Analogs whose open
 * attachments cannot all be closed are dropped; each distinct analog is written once.
 */
public class AnalogSearch {

    private final FragmentDB fdb;
    private final FragmentedMolecule[] seeds;
    private final int count;
    private final int maxFragments;
    private final int maxTries;
    private final String output;
    private final String format;
    private final Random random = new Random();

    /**
     * @param fdb the fragment database
     * @param seeds the cores the analogs are built on, or null to start from fragments
     * @param count the number of analogs to make
     * @param maxFragments the largest number of fragments in an analog (seed included)
     * @param maxTries the number of molecules built at most
     * @param output the output file, or null for the standard output
     * @param format the output format
     */
    AnalogSearch(FragmentDB fdb, FragmentedMolecule[] seeds, int count, int maxFragments,
                 int maxTries, String output, String format) {
        this.fdb = fdb;
        this.seeds = seeds;
        this.count = count;
        this.maxFragments = maxFragments;
        this.maxTries = maxTries;
        this.output = output;
        this.format = format;
    }

    /**
     * Makes the analogs and writes them to the output.
     */
    public void mainLoop() {
        OutputStream os = null;
        try {
            os = output == null ? System.out : new FileOutputStream(output);
            MolExporter exporter = new MolExporter(os, format);
            Set<String> made = new HashSet<String>();
            for (int tries = 0; tries < maxTries && made.size() < count; tries++) {
                FragmentedMolecule analog = makeAnalog();
                if (analog != null && made.add(analog.toFormat("smiles:u"))) {
                    exporter.write(analog);
                }
            }
            exporter.flush();
            if (made.size() < count) {
                System.err.println("Only " + made.size() + " distinct analogs were made in " + maxTries + " tries.");
            }
            if (output != null) {
                exporter.close();
            }
        } catch (IOException e) {
            System.err.println("Cannot write analogs: " + e.getMessage());
        } catch (FragmentationException e) {
            System.err.println("Cannot join fragments: " + e.getMessage());
        }
    }

    /**
     * Builds one analog; returns null when an open attachment cannot be closed.
     */
    FragmentedMolecule makeAnalog() throws FragmentationException {
        FragmentedMolecule mol = seed();
        if (mol == null) {
            return null;
        }
        int fragments = 1;
        // grow with fragments of any number of attachments, at the last step with terminal ones
        while (mol.getAttachmentCount() > 0 && fragments < maxFragments) {
            int ai = random.nextInt(mol.getAttachmentCount());
            boolean last = fragments + 1 >= maxFragments;
            FragmentedMolecule grown = attach(mol, ai, last);
            if (grown == null) {
                return null;
            }
            mol = grown;
            fragments++;
        }
        while (mol.getAttachmentCount() > 0) {
            mol = attach(mol, 0, true);
            if (mol == null) {
                return null;
            }
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            String alias = a.getAliasstr();
            if (alias != null && alias.indexOf("_{") != -1) {
                a.setAliasstr(null);
            }
        }
        mol.ungroupSgroups();
        return mol;
    }

    private FragmentedMolecule seed() {
        if (seeds != null) {
            return (FragmentedMolecule) seeds[random.nextInt(seeds.length)].clone();
        }
        int n = fdb.getFragmentCount();
        if (n == 0) {
            return null;
        }
        return fdb.getFragmentClone(random.nextInt(n));
    }

    /**
     * Joins a fragment of the database to the given attachment: one of exactly one attachment
     * (terminal), or else one of at least one. Returns null when none is compatible.
     */
    private FragmentedMolecule attach(FragmentedMolecule mol, int ai, boolean terminal) throws FragmentationException {
        FragmentConnectionTypes.FCTRecord type = mol.getAttachmentType(ai);
        IntVector candidates = terminal
                ? fdb.getAllCompatibleFragIndices(type, 0, 0)
                : fdb.getAllCompatibleFragIndices(type, 1, fdb.getMaxConnectionPerFragment());
        if (candidates == null || candidates.size() == 0) {
            return null;
        }
        FragmentedMolecule fragment = fdb.getFragment(candidates.elementAt(random.nextInt(candidates.size())));
        int fi = fragment.getRandomCompAttachmentIdx(type);
        return FragmentedMolecule.connect(mol, ai, fragment, fi);
    }
}
