package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.NameImportException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AtomLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Ortho-fused hydrocarbon named by a multiplying prefix and a series ending, like tetracene,
 * pentaphene, heptalene or hexahelicene. Subclasses write the skeleton as CXSMILES whose labels
 * are the locants.
 */
public abstract class PolyRingSystem extends Structure {

    protected int multiplier;
    protected boolean isAromatic;

    public PolyRingSystem(int multi, boolean aromatic) {
        this.multiplier = multi;
        this.isAromatic = aromatic;
    }

    public int getMultiplier() {
        return multiplier;
    }

    public boolean isAromatic() {
        return isAromatic;
    }

    /**
     * The skeleton as CXSMILES with one locant label per atom.
     */
    protected abstract String build();

    protected boolean isMultiplierValid() {
        return multiplier > 0;
    }

    /**
     * Appends one atom (with a ring-closure number when withRing is positive) and its label.
     */
    protected void addAtom(StringBuffer smiles, StringBuffer labels, int ring, char atom, int alias, int withRing) {
        smiles.append(atom);
        if (withRing > 0 && ring >= 0) {
            smiles.append(ring < 10 ? Integer.toString(ring) : "%" + ring);
        }
        labels.append(';').append(alias);
    }

    public boolean isCyclic() {
        return true;
    }

    protected String printValue() {
        return multiplier + " " + getClass().getSimpleName() + (isAromatic ? "" : " hydro");
    }

    public boolean checkSyntax(ArrayList<Token> list) {
        return true;
    }

    protected Molecule getMol() {
        if (!isMultiplierValid()) {
            throw new NameImportException("Invalid ring count: " + multiplier);
        }
        String smiles = build();
        atomMap.clear();
        setAtomMap(smiles);
        return readMol(smiles);
    }

    protected String toSmiles() {
        return Util.basicSmiles(build());
    }

    protected Structure getStructure(int num) {
        return this;
    }

    public boolean hasLocant(Locant locant) {
        if (locant instanceof AtomLocant) {
            return hasAtom(((AtomLocant) locant).getAtomSymbol());
        }
        if (atomMap.isEmpty() && isMultiplierValid()) {
            setAtomMap(build());
        }
        return atomMap.containsKey(Util.locantToInt(locant));
    }

    public boolean hasAtom(String atom) {
        return "C".equals(atom) || "c".equals(atom);
    }

    /**
     * Writes a cata-condensed chain of benzene rings. turns[i] gives the direction change when
     * going from ring i to ring i+1: 0 for linear (acene-like), +1 or -1 for angular annelation.
     */
    protected String benzenoidChain(int[] turns) {
        int rings = turns.length + 1;
        // Ring centres step by sqrt(3) in one of six directions; hexagon corners lie at 30+60j
        // degrees, so the shared edge of two neighbours is the one facing the step direction.
        List<double[]> coords = new ArrayList<double[]>();
        List<int[]> ringAtoms = new ArrayList<int[]>();
        double cx = 0;
        double cy = 0;
        int dir = 0;
        for (int r = 0; r < rings; r++) {
            if (r > 0) {
                dir += turns[r - 1];
                double a = Math.toRadians(60 * dir);
                cx += Math.sqrt(3) * Math.cos(a);
                cy += Math.sqrt(3) * Math.sin(a);
            }
            int[] atoms = new int[6];
            for (int j = 0; j < 6; j++) {
                double a = Math.toRadians(30 + 60 * j);
                double x = cx + Math.cos(a);
                double y = cy + Math.sin(a);
                int found = -1;
                if (r > 0) {
                    for (int k : ringAtoms.get(r - 1)) {
                        double[] p = coords.get(k);
                        if (Math.abs(p[0] - x) < 1e-3 && Math.abs(p[1] - y) < 1e-3) {
                            found = k;
                        }
                    }
                }
                if (found < 0) {
                    coords.add(new double[] {x, y});
                    found = coords.size() - 1;
                }
                atoms[j] = found;
            }
            ringAtoms.add(atoms);
        }
        // Edges in one ring only make the perimeter, edges in two rings are the fusion bonds.
        HashMap<Long, Integer> edgeCount = new HashMap<Long, Integer>();
        for (int[] atoms : ringAtoms) {
            for (int j = 0; j < 6; j++) {
                long key = edgeKey(atoms[j], atoms[(j + 1) % 6]);
                Integer c = edgeCount.get(key);
                edgeCount.put(key, c == null ? 1 : c + 1);
            }
        }
        int n = coords.size();
        List<List<Integer>> perimeterNeighbours = new ArrayList<List<Integer>>();
        for (int i = 0; i < n; i++) {
            perimeterNeighbours.add(new ArrayList<Integer>());
        }
        List<int[]> chords = new ArrayList<int[]>();
        for (Long key : edgeCount.keySet()) {
            int a = (int) (key / 100000);
            int b = (int) (key % 100000);
            if (edgeCount.get(key) == 1) {
                perimeterNeighbours.get(a).add(b);
                perimeterNeighbours.get(b).add(a);
            } else {
                chords.add(new int[] {a, b});
            }
        }
        // walk around the perimeter
        int[] perimeter = new int[n];
        perimeter[0] = ringAtoms.get(0)[0];
        int prev = -1;
        for (int i = 1; i < n; i++) {
            int cur = perimeter[i - 1];
            List<Integer> nb = perimeterNeighbours.get(cur);
            int next = nb.get(0) != prev ? nb.get(0) : nb.get(1);
            if (i == 1) {
                next = Math.min(nb.get(0), nb.get(1));
            }
            perimeter[i] = next;
            prev = cur;
        }
        int[] position = new int[n];
        for (int i = 0; i < n; i++) {
            position[perimeter[i]] = i;
        }
        ArrayList<int[]> chordPositions = new ArrayList<int[]>();
        for (int[] c : chords) {
            chordPositions.add(new int[] {position[c[0]], position[c[1]]});
        }
        return perimeterSmiles(n, chordPositions);
    }

    private static long edgeKey(int a, int b) {
        return Math.min(a, b) * 100000L + Math.max(a, b);
    }

    /**
     * SMILES of a ring system whose atoms all lie on one perimeter cycle of size n, with the given
     * fusion bonds between perimeter positions. Numbering starts at the first non-fusion atom
     * after a fusion atom and runs around the perimeter; a fusion atom takes the number of the
     * atom before it with a letter (4a, 4b, ...). The non-aromatic form is fully saturated.
     */
    protected String perimeterSmiles(int n, List<int[]> chords) {
        boolean[] fusion = new boolean[n];
        for (int[] c : chords) {
            fusion[c[0]] = true;
            fusion[c[1]] = true;
        }
        int start = 0;
        for (int i = 0; i < n; i++) {
            if (!fusion[i] && fusion[(i + n - 1) % n]) {
                start = i;
                break;
            }
        }
        String[] labels = new String[n];
        int number = 0;
        char letter = 'a';
        for (int k = 0; k < n; k++) {
            int i = (start + k) % n;
            if (fusion[i]) {
                labels[i] = number + Character.toString(letter);
                letter++;
            } else {
                number++;
                letter = 'a';
                labels[i] = Integer.toString(number);
            }
        }
        // closure numbers: 1 for the perimeter, then one per fusion bond
        ArrayList<ArrayList<Integer>> closures = new ArrayList<ArrayList<Integer>>();
        for (int i = 0; i < n; i++) {
            closures.add(new ArrayList<Integer>());
        }
        closures.get(0).add(1);
        closures.get(n - 1).add(1);
        int ring = 2;
        for (int[] c : chords) {
            closures.get(c[0]).add(ring);
            closures.get(c[1]).add(ring);
            ring++;
        }
        String atom = isAromatic ? "c" : "C";
        StringBuilder smiles = new StringBuilder();
        StringBuilder cx = new StringBuilder(" |$");
        for (int i = 0; i < n; i++) {
            smiles.append(atom);
            for (int r : closures.get(i)) {
                smiles.append(r < 10 ? Integer.toString(r) : "%" + r);
            }
            cx.append(i == 0 ? "" : ";").append(labels[i]);
        }
        cx.append("$|");
        return smiles.toString() + cx.toString();
    }
}
