/*
 * Writes a molecule as a peptide sequence of amino acid names, one-letter or three-letter, ending
 * in a newline. Molecules read as peptides are written from their superatom subscripts. Any other
 * molecule is searched for N-C-C=O units, and the longest path through those atoms from a terminal
 * or ring nitrogen becomes the backbone. Amino acid templates are then matched by substructure
 * search, and residues are emitted by walking bonds from the residue holding the backbone's first
 * atom. Match sets are Hashtables keyed by sorted int arrays with the residue name as value;
 * arrays hash by identity, so removals reuse the same array objects.
 */
package beldetia.marvin.io.formats.peptide;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.util.SSS;
import beldetia.marvin.util.text.LocaleUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.IntVector;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class PeptideExport extends MolExportModule {
    /**
     * Set by parseOption: true after option "1", false after "3"; it starts false, so three-letter
     * names are written unless "1" is given.
     */
    private boolean toOneLetterName;
    /**
     * Static lists shared by all instances, filled together from AminoAcidSource on first use;
     * entry i of the short-name, long-name and template lists belongs to the same amino acid.
     */
    private static Vector aaShortNames;
    private static Vector aaLongNames;
    private static Vector aaMols;
    /**
     * Values of the mode argument of checkMatch, which itself switches on the literals 0, 1 and 2.
     */
    private static final int GENERAL_MATCH_MODE = 0;
    private static final int ONE_LETTER_MODE = 1;
    private static final int THREE_LETTER_MODE = 2;

    protected void getOptionDescriptors(String format, String options, List list) {
        this.getOptionDescriptors(LocaleUtil.getResourceBundle(PeptideExport.class.getName(), (ClassLoader)null), format, (String)null, list);
    }

    public Object convert(Molecule mol) throws MolExportException {
        // The buffer belongs to the instance and is reused, so it is emptied before each
        // conversion.
        this.stringBuffer.setLength(0);
        // An empty molecule gives an empty string, without the trailing newline and without an
        // exception.
        if (mol.getAtomCount() == 0) {
            return "";
        } else {
            // The steps below act on a copy rather than on the caller's molecule.
            Molecule copy = (Molecule)mol.clone();
            String inputFormat = copy.getInputFormat();
            // A molecule read by PeptideImport carries the input format "peptide:1" or "peptide:3"
            // and holds one superatom group per residue, so names come from those groups instead
            // of structure matching.
            if (inputFormat != null && inputFormat.startsWith("peptide")) {
                int fragCount = copy.getFragCount();
                int sgroupCount = copy.getSgroupCount();
                if (fragCount != 1 || sgroupCount == 0) {
                    throw new MolExportException("Molecule not recognized as peptide...");
                }

                copy.setGUIContracted(true);
                this.buildPeptideString(copy, this.findStartingH(copy), this.toOneLetterName);
            } else {
                copy.ungroupSgroups();
                // The templates ask for hydrogen counts, which some readers (PDB) leave unset.
                copy.valenceCheck();
                Vector amides = this.findAmides(copy);
                IntVector backbone = this.findBackbone(amides, copy);
                // With no amide unit the backbone is null; the buffer then stays empty and the
                // check below reports the molecule as not a peptide.
                if (backbone != null && backbone.size() > 0) {
                    Hashtable matches = this.matchAminoacids(copy, this.toOneLetterName);
                    // If removeDanglingAAs clears all matches, every heavy atom is unmatched, so
                    // the next check fails for any molecule with two or more heavy atoms.
                    matches = this.removeDanglingAAs(copy, backbone, matches);
                    if (!this.isMissingIgnorable(matches, copy)) {
                        throw new MolExportException("Unmatched atoms in peptide chain. Likely amino acid template mismatch.");
                    }

                    copy.setGUIContracted(true);
                    this.buildPeptideString(matches, copy, backbone);
                }
            }

            if (this.stringBuffer.length() == 0) {
                throw new MolExportException("Molecule not recognized as peptide...");
            } else {
                this.stringBuffer.append('\n');
                return this.stringBuffer.toString();
            }
        }
    }

    private Hashtable removeDanglingAAs(Molecule mol, IntVector backbone, Hashtable matches) {
        Vector dangling = new Vector();
        Enumeration keys = matches.keys();

        // drop matches whose nitrogen is not part of the backbone
        while(keys.hasMoreElements()) {
            int[] indices = (int[])keys.nextElement();
            boolean onBackbone = false;

            // A match is kept as soon as one of its nitrogens lies on the backbone; a nitrogen off
            // the backbone does not disqualify it.
            for(int i = 0; i < indices.length && !onBackbone; ++i) {
                if (mol.getAtom(indices[i]).getAtno() == 7) {
                    onBackbone = backbone.contains(indices[i]);
                }
            }

            if (!onBackbone) {
                dangling.add(indices);
            }
        }

        // Keys are collected first and removed afterwards, so the table is not changed while its
        // own keys are enumerated.
        keys = dangling.elements();

        while(keys.hasMoreElements()) {
            matches.remove(keys.nextElement());
        }

        int nitrogenCount = 0;
        int oxygenCount = 0;

        for(int i = 0; i < backbone.size(); ++i) {
            MolAtom atom = mol.getAtom(backbone.elementAt(i));
            if (atom.getAtno() == 7) {
                ++nitrogenCount;
            }

            if (atom.getAtno() == 8) {
                ++oxygenCount;
            }
        }

        // every backbone nitrogen needs exactly one residue match
        if (oxygenCount > 1 || nitrogenCount != matches.size()) {
            matches.clear();
        }

        return matches;
    }

    private IntVector findBackbone(Vector amides, Molecule mol) {
        int[][] sssr = mol.getSSSR();
        IntVector ringAtoms = new IntVector();

        int i;
        int j;
        // Ring atoms are gathered so that a ring amide nitrogen, as in proline, can also start a
        // chain.
        for(int ring = 0; ring < sssr.length; ++ring) {
            for(i = 0; i < sssr[ring].length; ++i) {
                if (!ringAtoms.contains(sssr[ring][i])) {
                    ringAtoms.addElement(sssr[ring][i]);
                }
            }
        }

        IntVector startAtoms = new IntVector();
        IntVector amideAtoms = new IntVector();

        for(i = 0; i < amides.size(); ++i) {
            int[] amide = (int[])amides.elementAt(i);

            for(j = 0; j < amide.length; ++j) {
                MolAtom atom = mol.getAtom(amide[j]);
                // A start nitrogen either has exactly one bond besides explicit hydrogens, making
                // it a chain end, or lies in a ring.
                if (atom.getAtno() == 7 && (atom.getBondCount() - atom.getExplicitHcount() == 1 || ringAtoms.contains(amide[j]))) {
                    startAtoms.addElement(amide[j]);
                }

                if (!amideAtoms.contains(amide[j])) {
                    amideAtoms.addElement(amide[j]);
                }
            }
        }

        // Example: for H2N-CH2-C(=O)-NH-CH2-C(=O)OH both N-C-C=O units match; only the first
        // nitrogen has one bond, the search from it crosses the peptide bond and ends at the last
        // carbonyl oxygen, so the path is N,CA,C,N,CA,C,O.
        IntVector longest = null;

        for(i = 0; i < startAtoms.size(); ++i) {
            int start = startAtoms.elementAt(i);
            IntVector reachable = this.bfs(start, mol, amideAtoms);
            IntVector path = this.shortestPath(reachable, mol);
            // Strict comparison keeps the earliest start on a tie; with no start atoms the method
            // returns null.
            if (longest == null || path.size() > longest.size()) {
                longest = path;
            }
        }

        return longest;
    }

    private Vector findAmides(Molecule mol) {
        Vector amides = new Vector();
        SSS sss = new SSS();
        sss.setIgnoreBondType(false);
        sss.setSSSMode(true);
        sss.setIgnoreQueryProperties(false);
        sss.setIgnoreCharge(false);
        sss.setIgnoreAtomType(false);
        sss.setIgnoreHybridization(false);
        SmilesImport smilesImport = new SmilesImport();
        Molecule query = new Molecule();

        try {
            Hashtable hits = new Hashtable();
            // The query is a three-connected nitrogen, an sp3 carbon, and a carbon double-bonded
            // to a one-connected oxygen; the stored value "NCC=O" serves only as a label.
            smilesImport.readMol("[N;X3][C;X4][C;X3]=[O;X1]", query);
            sss.setMolecules(query, mol);
            if (sss.findFirst()) {
                do {
                    int[] result = sss.getResult();
                    // Indices are sorted in place, so hits covering the same atoms hold them in
                    // the same order.
                    IntVector sorted = new IntVector(result);
                    sorted.sort();
                    sorted.copyInto(result);
                    hits.put(result, "NCC=O");
                } while(sss.findNext());
            }

            // Mode 0 drops every hit whose atoms all lie inside another hit.
            Hashtable matched = checkMatch(hits, 0);
            Enumeration keys = matched.keys();

            while(keys.hasMoreElements()) {
                amides.add(keys.nextElement());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return amides;
    }

    private void buildPeptideString(Hashtable matches, Molecule mol, IntVector backbone) {
        Enumeration keys = matches.keys();
        Vector remaining = new Vector();

        int[] current;
        while(keys.hasMoreElements()) {
            current = (int[])keys.nextElement();
            // Single-atom matches are discarded before the walk.
            if (current.length <= 1) {
                remaining.add(current);
            }
        }

        keys = remaining.elements();

        while(keys.hasMoreElements()) {
            matches.remove(keys.nextElement());
        }

        remaining.clear();
        keys = matches.keys();

        while(keys.hasMoreElements()) {
            remaining.add(keys.nextElement());
        }

        // The walk starts at the match holding the backbone's first atom; when no match holds it,
        // nothing is appended and convert reports the molecule as not a peptide.
        current = this.findNTerminal(matches, backbone);
        int[][] ctab = mol.getCtab();

        // walk from the N-terminal residue to each bonded neighbour residue
        while(current != null && current.length > 0 && remaining.size() > 0) {
            String name = (String)matches.get(current);
            this.stringBuffer.append(name);
            remaining.remove(current);
            IntVector currentAtoms = new IntVector(current);
            int[] neighbors = null;
            boolean found = false;

            // The next residue is the first remaining match that holds an atom bonded to, but
            // outside, the current residue; the search stops at the first such atom.
            for(int i = 0; i < current.length && !found; ++i) {
                neighbors = ctab[current[i]];

                for(int j = 0; j < neighbors.length && !found; ++j) {
                    if (!currentAtoms.contains(neighbors[j])) {
                        for(int k = 0; k < remaining.size() && !found; ++k) {
                            int[] candidate = (int[])remaining.elementAt(k);
                            IntVector candidateAtoms = new IntVector(candidate);
                            if (candidateAtoms.contains(neighbors[j])) {
                                current = candidate;
                                found = true;
                            }
                        }
                    }
                }
            }
        }

    }

    private int[] findNTerminal(Hashtable matches, IntVector backbone) {
        Enumeration keys = matches.keys();
        int first = backbone.firstElement();
        int[] terminal = null;

        while(keys.hasMoreElements()) {
            int[] indices = (int[])keys.nextElement();
            IntVector atoms = new IntVector(indices);
            // If several matches contain the atom, the last one enumerated is returned; null means
            // none does.
            if (atoms.contains(first)) {
                terminal = indices;
            }
        }

        return terminal;
    }

    private Hashtable matchAminoacids(Molecule mol, boolean oneLetter) throws MolExportException {
        // The same lazy fill appears in the group-based buildPeptideString; whichever runs first
        // loads the lists.
        if (aaShortNames == null || aaLongNames == null || aaMols == null) {
            AminoAcidSource source = AminoAcidSource.getInstance();
            aaShortNames = source.getExportShortNames();
            aaLongNames = source.getExportLongNames();
            aaMols = source.getExportMols();
        }

        SSS sss = new SSS();
        sss.setIgnoreBondType(false);
        sss.setSSSMode(true);
        sss.setIgnoreQueryProperties(false);
        sss.setIgnoreCharge(false);
        sss.setIgnoreAtomType(false);
        sss.setIgnoreHybridization(false);
        Hashtable hits = new Hashtable();

        for(int i = 0; i < aaMols.size(); ++i) {
            // Each hit is labelled with the name in the requested notation, so the final string
            // needs no further lookup.
            String name = oneLetter ? (String)aaShortNames.elementAt(i) : (String)aaLongNames.elementAt(i);
            sss.setMolecules((Molecule)aaMols.elementAt(i), mol);
            if (sss.findFirst()) {
                do {
                    int[] result = sss.getResult();
                    IntVector sorted = new IntVector(result);
                    sorted.sort();
                    sorted.copyInto(result);
                    // Hits from different templates stay separate keys even when their atoms
                    // coincide; checkMatch with mode 1 or 2 resolves the overlap.
                    hits.put(result, name);
                } while(sss.findNext());
            }
        }

        return checkMatch(hits, oneLetter ? 1 : 2);
    }

    private boolean isMissingIgnorable(Hashtable matches, Molecule mol) {
        IntVector matchedAtoms = new IntVector();
        Enumeration keys = matches.keys();

        while(keys.hasMoreElements()) {
            int[] indices = (int[])keys.nextElement();
            // matchedAtoms may hold duplicates when matches overlap; only membership is tested.
            matchedAtoms.addAll(new IntVector(indices));
        }

        int missing = 0;
        boolean ignorable = true;

        // only a single unmatched heavy atom, and only N or O, is tolerated
        for(int i = 0; i < mol.getAtomCount() && ignorable; ++i) {
            if (!matchedAtoms.contains(i)) {
                int atno = mol.getAtom(i).getAtno();
                if (atno > 1) {
                    ignorable = atno == 8 || atno == 7;
                    ++missing;
                }
            }
        }

        // Example: one unmatched O gives missing 1 and true; a second one makes missing 2 and
        // false; a single unmatched S sets ignorable false at once and stops the scan.
        return missing < 2 && ignorable;
    }

    private static Hashtable checkMatch(Hashtable hits, int mode) {
        Hashtable result;
        // Modes 1 and 2 resolve overlaps by the order of the short or long name list; 0 and any
        // other value keep only hits not contained in another.
        switch(mode) {
            case 1:
                result = peptideNameMatch(hits, aaShortNames);
                break;
            case 2:
                result = peptideNameMatch(hits, aaLongNames);
                break;
            case 0:
            default:
                result = generalMatch(hits);
        }

        return result;
    }

    private static Hashtable peptideNameMatch(Hashtable hits, Vector names) {
        Vector toRemove = new Vector();

        // Names are visited in list order; each hit carrying the name and not yet queued queues
        // every other hit whose atoms include all of its own, equal sets included.
        for(int i = 0; i < names.size(); ++i) {
            String name = (String)names.elementAt(i);
            if (hits.containsValue(name)) {
                Enumeration keys = hits.keys();

                while(keys.hasMoreElements()) {
                    int[] indices = (int[])keys.nextElement();
                    if (((String)hits.get(indices)).equals(name) && !toRemove.contains(indices)) {
                        toRemove.addAll(matchIndices(hits, indices));
                    }
                }
            }
        }

        for(int i = 0; i < toRemove.size(); ++i) {
            hits.remove(toRemove.elementAt(i));
        }

        return hits;
    }

    private static Hashtable generalMatch(Hashtable hits) {
        Vector toRemove = new Vector();
        Enumeration outer = hits.keys();

        boolean contained;
        // remove hits that are subsets of another hit
        while(outer.hasMoreElements()) {
            int[] indices = (int[])outer.nextElement();
            Enumeration inner = hits.keys();

            while(inner.hasMoreElements()) {
                int[] other = (int[])inner.nextElement();
                IntVector otherAtoms = new IntVector(other);
                // A hit already queued is not used as a container, so of two hits with identical
                // atoms the one enumerated first is queued and the other kept.
                if (other != indices && other.length >= indices.length && !toRemove.contains(other)) {
                    contained = true;

                    for(int i = 0; i < indices.length && contained; ++i) {
                        contained = otherAtoms.contains(indices[i]);
                    }

                    if (contained && !toRemove.contains(indices)) {
                        toRemove.add(indices);
                    }
                }
            }
        }

        for(int i = 0; i < toRemove.size(); ++i) {
            hits.remove(toRemove.elementAt(i));
        }

        return hits;
    }

    private static Vector matchIndices(Hashtable hits, int[] indices) {
        Vector supersets = new Vector();
        Enumeration keys = hits.keys();

        boolean contained;
        while(keys.hasMoreElements()) {
            int[] other = (int[])keys.nextElement();
            IntVector otherAtoms = new IntVector(other);
            // Collects every other hit at least as long as indices that contains all its atoms;
            // the given array itself is excluded by identity.
            if (other != indices && other.length >= indices.length && !supersets.contains(other)) {
                contained = true;

                for(int i = 0; i < indices.length && contained; ++i) {
                    contained = otherAtoms.contains(indices[i]);
                }

                if (contained && !supersets.contains(indices)) {
                    supersets.add(other);
                }
            }
        }

        return supersets;
    }

    private void buildPeptideString(Molecule mol, int startingH, boolean oneLetter) throws MolExportException {
        // Only the sign of findStartingH is used here: a molecule with no hydrogen atom is
        // rejected.
        if (startingH < 0) {
            throw new MolExportException("Molecule not recognized as peptide...");
        } else {
            if (aaShortNames == null || aaLongNames == null || aaMols == null) {
                AminoAcidSource source = AminoAcidSource.getInstance();
                aaShortNames = source.getExportShortNames();
                aaLongNames = source.getExportLongNames();
                aaMols = source.getExportMols();
            }

            // Groups are read in index order; each subscript is looked up in the preferred
            // notation's list, then in the other, and the preferred name at that index is written,
            // converting between notations.
            for(int i = 0; i < mol.getSgroupCount(); ++i) {
                SuperatomSgroup sgroup = (SuperatomSgroup)mol.getSgroup(i);
                String subscript = sgroup.getSubscript();
                int index;
                String name;
                if (oneLetter) {
                    index = aaShortNames.indexOf(subscript);
                    if (index < 0) {
                        index = aaLongNames.indexOf(subscript);
                    }

                    // A subscript found in neither list adds nothing to the string.
                    if (index >= 0) {
                        name = (String)aaShortNames.elementAt(index);
                        this.stringBuffer.append(name);
                    }
                } else {
                    index = aaLongNames.indexOf(subscript);
                    if (index < 0) {
                        index = aaShortNames.indexOf(subscript);
                    }

                    if (index >= 0) {
                        name = (String)aaLongNames.elementAt(index);
                        // A long name "Try" is written as "Trp".
                        if (name.equals("Try")) {
                            name = "Trp";
                        }

                        this.stringBuffer.append(name);
                    }
                }
            }

        }
    }

    private int findStartingH(Molecule mol) {
        int i;
        // Scans from the last atom downwards and returns the index of the highest-numbered
        // hydrogen, or -1 when there is none.
        for(i = mol.getAtomCount() - 1; i >= 0 && mol.getAtom(i).getAtno() != 1; --i) {
            ;
        }

        return i;
    }

    protected int parseOption(String options, int index) throws IllegalArgumentException {
        // Reads one character: "1" selects one-letter names and "3" three-letter names; anything
        // else throws, and the message gives the position rather than the character. The return
        // value of 1 matches the single character read.
        String option = options.substring(index, index + 1);
        if (option.equals("1")) {
            this.toOneLetterName = true;
        } else {
            if (!option.equals("3")) {
                throw new IllegalArgumentException("Unknown option : " + index);
            }

            this.toOneLetterName = false;
        }

        return 1;
    }

    private IntVector shortestPath(IntVector atoms, Molecule mol) {
        IntVector visited = new IntVector();
        IntVector parents = new IntVector();
        if (atoms != null && atoms.size() > 0) {
            int[][] ctab = mol.getCtab();
            // atoms comes from bfs, so its first element is the start nitrogen and its last is the
            // atom reached last; the path runs between them through atoms of this set only.
            int first = atoms.firstElement();
            int last = atoms.lastElement();
            boolean[] seen = new boolean[atoms.size()];

            for(int i = 1; i < seen.length; ++i) {
                seen[i] = false;
            }

            IntVector queue = new IntVector();
            IntVector parentQueue = new IntVector();
            queue.addElement(first);
            boolean found = false;
            parentQueue.addElement(first);

            // breadth-first search from the first atom until the last one is reached
            while(!queue.isEmpty() && !found) {
                int current = queue.firstElement();
                int parent = parentQueue.firstElement();
                queue.removeElement(current);
                parentQueue.removeElement(parent);
                int[] neighbors = ctab[current];

                for(int i = 0; i < neighbors.length; ++i) {
                    int index = atoms.indexOf(neighbors[i]);
                    // seen is indexed by position in atoms, not by atom number; index > 0 leaves
                    // out position 0, the start, so it is never queued again.
                    if (index > 0 && !seen[index]) {
                        seen[index] = true;
                        if (!queue.contains(neighbors[i])) {
                            queue.addElement(neighbors[i]);
                            parentQueue.addElement(current);
                        }

                        // The last atom is recorded with the current atom as its parent; the
                        // current atom is still recorded below, and the outer loop then ends.
                        if (neighbors[i] == last) {
                            found = true;
                            visited.addElement(last);
                            parents.addElement(current);
                            break;
                        }
                    }
                }

                visited.addElement(current);
                parents.addElement(parent);
            }

            // trace back from the last atom through the parents
            IntVector path = new IntVector();

            // visited and parents are parallel, so each step moves to the recorded parent until
            // first is reached; with a single atom, first equals last and the path is just that
            // atom.
            for(int node = last; node != first; node = parents.elementAt(visited.indexOf(node))) {
                path.addElement(node);
            }

            path.addElement(first);
            visited = new IntVector();

            // The path is reversed so that it starts at first, which findNTerminal treats as the
            // N-terminal atom.
            for(int i = path.size() - 1; i >= 0; --i) {
                visited.addElement(path.elementAt(i));
            }
        }

        return visited;
    }

    private IntVector bfs(int start, Molecule mol, IntVector allowed) {
        IntVector reached = new IntVector();
        // Flood fill through bonds restricted to allowed atoms; the result is in discovery order
        // with start first, and it is empty when start itself is not allowed.
        if (allowed.contains(start)) {
            int[][] ctab = mol.getCtab();
            IntVector queue = new IntVector();
            queue.addElement(start);
            reached.addElement(start);

            while(!queue.isEmpty()) {
                int current = queue.firstElement();
                queue.removeElement(current);
                int[] neighbors = ctab[current];

                for(int i = 0; i < neighbors.length; ++i) {
                    int neighbor = neighbors[i];
                    if (!reached.contains(neighbor) && allowed.contains(neighbor)) {
                        queue.addElement(neighbor);
                        reached.addElement(neighbor);
                    }
                }
            }
        }

        return reached;
    }
}
