package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AtomLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * A structure given by a dictionary template. The value is a CXSMILES whose atom labels are the
 * locants, optionally followed by flags in braces, e.g.
 * "c1ccncc1 |$2;3;4;5;6;1$|{Hydrogens: 1}". The type tells the role of the structure within its
 * parent (see the L_ constants of Structure).
 */
public class SimpleStructure extends Structure {

    protected String value;
    protected String name;
    protected int type = 0;

    /**
     * Locants written before the name, such as the 2 of "2-pyridyl": the atom that attaches to the
     * parent.
     */
    public LocantList locantsBefore = null;

    /**
     * The CXSMILES part of the value, without the flags.
     */
    protected String smiles = "";

    protected SimpleStructure() {
    }

    public SimpleStructure(String value, String name) {
        this.name = name;
        handleValue(value, 0);
    }

    public SimpleStructure(String value, String name, int type) {
        this.name = name;
        handleValue(value, type);
    }

    public SimpleStructure(String value, String name, LocantList locantsBefore) {
        this(value, name);
        this.locantsBefore = locantsBefore;
    }

    /**
     * Splits the template into its CXSMILES and its flags; the labels become the atom map and the
     * flags are applied to this structure.
     */
    protected void handleValue(String value, int type) {
        this.value = value;
        this.type = type;
        String flags = null;
        int brace = value.indexOf('{');
        if (brace >= 0) {
            int close = value.lastIndexOf('}');
            flags = value.substring(brace + 1, close > brace ? close : value.length());
            smiles = value.substring(0, brace).trim();
        } else {
            smiles = value.trim();
        }
        setAtomMap(smiles);
        if (flags != null && flags.trim().length() > 0) {
            handleFlags(this, flags.split(";"));
        }
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        int brace = value.indexOf('{');
        smiles = (brace >= 0 ? value.substring(0, brace) : value).trim();
        molecule = null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    protected String getSmiles() {
        return smiles;
    }

    public boolean isCyclic() {
        return Util.basicSmiles(smiles).matches(".*[A-Za-z\\]][0-9%].*");
    }

    protected String printValue() {
        return value + (name == null ? "" : " (" + name + ")");
    }

    public boolean checkSyntax(ArrayList<Token> list) {
        return true;
    }

    /**
     * Copies the parsed template without reading the flags again, so suffixes and substituents
     * made from the flags are not doubled by cloneProperties.
     */
    public Structure cloneStructure() {
        SimpleStructure clone = new SimpleStructure();
        clone.value = value;
        clone.name = name;
        clone.type = type;
        clone.smiles = smiles;
        clone.locantsBefore = locantsBefore;
        clone.atomMap.putAll(atomMap);
        clone.isChain = isChain;
        clone.rgroups.addAll(rgroups);
        clone.nonStdValence = nonStdValence.clone();
        clone.defaultSuffixNumbering = defaultSuffixNumbering;
        clone.defaultLigandNumbering = defaultLigandNumbering;
        clone.explicitSingle = explicitSingle;
        clone.isRoot = isRoot;
        cloneProperties(clone);
        return clone;
    }

    protected Molecule getMol() {
        if (smiles.length() == 0) {
            return new Molecule();
        }
        // a suffix value may start with its bond mark ("=O", "&NN"), which is no part of the SMILES
        return readMol(smiles.replaceFirst("^[=#&|]+", ""));
    }

    /**
     * Locants written in front of a parent ("2-naphthol", "2-butanol") or of a substituent whose
     * free valence they give ("2-naphthyl") go to its first suffix of that multiplicity which
     * has atoms or a free valence.
     */
    protected void calcLocants(Suffix suffix) {
        if ((isRoot && parent == null || suffix.getType() == Suffix.RADICAL) && locantsBefore != null
                && locantsBefore.size() == suffix.getMultiplicity() && suffix.getValue().length() > 0) {
            suffix.setLocantCalculated(true);
            suffix.setLocant(locantsBefore);
            locantsBefore = null;
            return;
        }
        super.calcLocants(suffix);
    }

    protected String toSmiles() {
        return Util.basicSmiles(smiles);
    }

    protected Structure getStructure(int num) {
        return this;
    }

    /**
     * With labelled atoms the locant must be one of the labels; otherwise it must lie within the
     * atom count. Atom locants ask for the element.
     */
    public boolean hasLocant(Locant locant) {
        if (locant instanceof AtomLocant) {
            return hasAtom(((AtomLocant) locant).getAtomSymbol(), true);
        }
        if (locant.isGreekLetter()) {
            return false;
        }
        if (!atomMap.isEmpty()) {
            return atomMap.containsKey(Util.locantToInt(locant));
        }
        if (locant.getParent() != 0) {
            return false;
        }
        int v = locant.getValue();
        return v >= 1 && v <= Util.atomCount(toSmiles());
    }

    public boolean hasAtom(String atom) {
        String s = toSmiles();
        int i = s.indexOf(atom);
        while (i >= 0) {
            int end = i + atom.length();
            // "C" must not match the start of "Cl"
            if (end >= s.length() || !Character.isLowerCase(s.charAt(end)) || atom.length() > 1) {
                return true;
            }
            i = s.indexOf(atom, i + 1);
        }
        return false;
    }
}
