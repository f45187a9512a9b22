/*
 * Wraps a structure used as a bridging group whose attachment locants are held in attachPoints.
 * When the bridge has no parent, buildMolecule turns each attach point into a "yl" radical suffix
 * before the shared base build. getMolecule refuses a bridge that has neither attach points nor
 * suffixes. addLigand merges a nested Bridge by concatenating SMILES into a new inner
 * SimpleStructure, and locant and atom queries delegate to the wrapped structure.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.NameImportException;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Bridge structure, 'bridge' must be in brackets.
 * This must be a complex structure, and never be the parent structure.
 */
public class Bridge extends Structure{

    public Structure structure;
    private LocantList attachPoints;

    public Bridge(Structure s, LocantList locants) {
        this.structure = s;
        this.attachPoints = locants;
    }

    @Override
    public boolean checkSyntax(ArrayList<Token> tokens) {
        return true;
    }

    @Override
    public Structure cloneStructure() {
        Structure st = this.structure.cloneStructure();
        LocantList locs = new LocantList();
        // The clone gets a fresh list, so locants added to it later in buildMolecule go to its own
        // list rather than this bridge's.
        locs.tryAddLocant(attachPoints);
        Bridge ret = new Bridge(st, locs);
        cloneProperties(ret);
        return ret;
    }

    protected Molecule getMol() {
        return structure.getMolecule();
    }

    public Molecule getMolecule(){
        // A bridge with no attach point and no suffix has nothing to attach by, so it is rejected
        // as a parent with NameImportException.
        if (attachPoints.hasLocant() || !suffixList.isEmpty()){
            return super.getMolecule();
        } else {
            throw new NameImportException("Bridge cannot be a parent");
        }
    }

    /* [1'-(4-ethyl-4H-azet-1-yl)-1,4'-bipiperidin-4-yl]methyl methanoate */
    public Molecule buildMolecule() {
        // Radicals are added only before the first build and only for a top-level bridge, so a
        // repeated call does not add the suffixes again.
        if (molecule == null) {
            if (this.getParent()==null) {
                if (locantInParent!=null) {
                    // The bridge's own locant in its parent becomes one more attach point and so
                    // gets a radical as well.
                    attachPoints.tryAddLocant(locantInParent);
                }
                for (int ii = 0; ii < attachPoints.size(); ii++) {
                    // One "yl" suffix is added per attach point; for example, two attach points
                    // add two entries to radicals.
                    Suffix yl = SuffixFactory.createSuffix("|", "yl", (LocantList) null, 1, 0);
                    radicals.add(yl);
                }
            }
        }
        return super.buildMolecule();
    }

    protected Structure getStructure(int id) {
        return this;
    }

    protected String printValue() {
        return "["+attachPoints.toString()+"]  " + structure.printValue();
    }

    protected String toSmiles() {
        return structure.toSmiles();
    }


    protected void addLigand(Structure s) {
        if (s instanceof Bridge) {
            // The nested locant is taken over when the nested bridge has one and this bridge has
            // none, or whenever this bridge's locant was calculated. It is then cleared on the
            // nested bridge so it is not applied twice.
            if (s.locantInParent != null && (locantInParent == null || locantInParent.size() == 0) || isLocantCalculated()) {
                setLocantInParent(s.locantInParent);
                s.locantInParent = null;
            }
            atomMap.clear();
            String sor = ((Bridge)s).structure.toSmiles();
            // The nested bridge's SMILES is prepended to this one's and the result replaces the
            // inner structure; the atom map was cleared first because its indices referred to the
            // old structure.
            String ne = sor+structure.toSmiles();
            structure = new SimpleStructure(ne, "bridge");
            removeSubstituent(s);
            // After the nested bridge is dropped from the substituents, the molecule is rebuilt at
            // once from the merged structure.
            molecule = getMol();
        } else {
            super.addLigand(s);
        }
    }

    @Override
    public boolean hasLocant(Locant l) {
        return structure.hasLocant(l);
    }

    public boolean hasAtom(String symbol) {
        return structure.hasAtom(symbol) || getHeteroAtomCountOf(symbol) > 0;
    }
}
