package beldetia.sss.search;

import beldetia.struc.Molecule;

/**
 * 2D clean by templates: the first template (a 2D molecule) found as a substructure of the
 * molecule gives the coordinates of the matched atoms, and the other atoms are cleaned around
 * them.
 */
public class TemplateBasedClean {

    private final Molecule[] templates;
    private final MolSearch searcher = new MolSearch();

    public TemplateBasedClean(Molecule[] templates) {
        this.templates = templates != null ? templates : new Molecule[0];
    }

    /**
     * Cleans the molecule in place by the first matching template.
     * @return the hit of the template (molecule atom index of each template atom), or null if no
     * template matches and the molecule is left as it was
     */
    public int[] clean(Molecule mol) throws SearchException {
        for (int k = 0; k < templates.length; k++) {
            Molecule t = templates[k];
            if (t == null || t.getAtomCount() == 0) {
                continue;
            }
            searcher.setQuery(t);
            searcher.setTarget(mol);
            int[] hit = searcher.findFirst();
            if (hit == null) {
                continue;
            }
            boolean[] placed = new boolean[mol.getAtomCount()];
            for (int i = 0; i < hit.length && i < t.getAtomCount(); i++) {
                if (hit[i] >= 0 && hit[i] < placed.length) {
                    mol.getAtom(hit[i]).setXY(t.getAtom(i).getX(), t.getAtom(i).getY());
                    placed[hit[i]] = true;
                }
            }
            int rest = 0;
            for (int i = 0; i < placed.length; i++) {
                if (!placed[i]) {
                    rest++;
                }
            }
            if (rest > 0) {
                int[] toClean = new int[rest];
                int j = 0;
                for (int i = 0; i < placed.length; i++) {
                    if (!placed[i]) {
                        toClean[j++] = i;
                    }
                }
                mol.partialClean(2, toClean, null);
            }
            mol.setDim(2);
            return hit;
        }
        return null;
    }
}
