package beldetia.marvin.io.formats.name.nameimport.lex.data;

import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SimpleStructure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Suffix;

import java.util.ArrayList;

/**
 * A structural part of a name: a parent or substituent word with its template value (CXSMILES with
 * optional "{flags}"), or a wrapped structure already built by a rewriter. The parser hangs
 * suffixes, substituents, hydro prefixes and stereo descriptors on the token before it is turned
 * into a structure tree.
 */
public class StructureToken extends Token {

    private String value;

    /**
     * The structure built from this token; for a wrapped token it is the structure itself.
     */
    public Structure structure;
    public boolean wrap = false;

    public ArrayList<Suffix> suffixes = null;
    public ArrayList<StructureToken> substituents = null;
    public ArrayList<Hydro> hydros = null;
    public LocantList stereos = null;
    public ArrayList<Hydro> defaultHydro = null;
    public LocantList nonStdValence = null;

    /**
     * Locants written before the word, like the 2 of "2-pyridyl".
     */
    public LocantList locantsBefore = new LocantList();
    public LocantList locantInParent = null;

    public int multiplicity = 1;
    public boolean explicitSingle = false;
    public boolean isRoot = false;
    private boolean spaceSeparated = false;

    /**
     * The token this one was copied from by cloneMe, or null for an original.
     */
    public StructureToken cloneOf = null;

    private Structure template = null;

    public StructureToken(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public StructureToken(Structure structure) {
        this.structure = structure;
        this.wrap = true;
        String n = structure.getName();
        this.name = n == null ? "" : n;
        this.value = "";
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        template = null;
    }

    public void setName(String name) {
        super.setName(name);
        template = null;
    }

    public String getTypeInString() {
        return wrap ? structure.getClass().getSimpleName() : "STRUCTURE";
    }

    public boolean getSpaceSeparated() {
        return spaceSeparated;
    }

    public void setSpaceSeparated(boolean spaceSeparated) {
        this.spaceSeparated = spaceSeparated;
    }

    /**
     * The structure that locant questions are answered by: the wrapped one, or the template of the
     * value.
     */
    private Structure template() {
        if (wrap) {
            return structure;
        }
        if (template == null) {
            template = new SimpleStructure(value, name);
        }
        return template;
    }

    public boolean isMonoAtomic() {
        if (wrap) {
            return false;
        }
        String smiles = Util.basicSmiles(value);
        if (smiles.startsWith("|")) {
            smiles = smiles.substring(1);
        }
        return Util.atomCount(smiles) == 1;
    }

    public boolean isCyclic() {
        if (wrap) {
            return structure.isCyclic() || !(structure instanceof SimpleStructure);
        }
        String smiles = Util.basicSmiles(value);
        return smiles.matches(".*[A-Za-z\\]][0-9%].*");
    }

    public boolean isChain() {
        if (wrap) {
            return structure.isChain();
        }
        return value.length() > 0 && Util.isChain(value);
    }

    public boolean hasSuffix(String suffixName) {
        if (suffixes == null) {
            return false;
        }
        for (Suffix s : suffixes) {
            if (s.getName() != null && s.getName().startsWith(suffixName)) {
                return true;
            }
        }
        return false;
    }

    public Suffix getSuffix(String suffixName) {
        if (suffixes == null) {
            return null;
        }
        for (Suffix s : suffixes) {
            if (suffixName.equals(s.getName())) {
                return s;
            }
        }
        return null;
    }

    /**
     * Removes the first suffix of the given name.
     */
    public boolean removeSuffix(String suffixName) {
        Suffix s = getSuffix(suffixName);
        if (s == null) {
            return false;
        }
        suffixes.remove(s);
        if (suffixes.isEmpty()) {
            suffixes = null;
        }
        return true;
    }

    public boolean nameEndsWith(String end) {
        return name != null && name.endsWith(end);
    }

    public boolean isAcid() {
        return name != null && name.endsWith("acid");
    }

    /**
     * An acid whose first atom is an attachment point (written "|", "*" or "[*]") is a suffix-like
     * acid group, whose first atom takes a substituent.
     */
    public boolean firstAtomSubstituable() {
        String smiles = Util.basicSmiles(value);
        return smiles.startsWith("|") || smiles.startsWith("*") || smiles.startsWith("[*]");
    }

    /**
     * Replaces the last singly bonded oxygen of the value by the given atom ("thio" acids: the OH
     * becomes SH). The locant labels stay, they follow the atom order.
     */
    public boolean replaceLastO(String atom) {
        String smiles = Util.basicSmiles(value);
        int pos = -1;
        for (int i = smiles.length() - 1; i >= 0; i--) {
            if (smiles.charAt(i) == 'O' && (i == 0 || smiles.charAt(i - 1) != '=')
                    && (i + 1 >= smiles.length() || !Character.isLowerCase(smiles.charAt(i + 1)))) {
                pos = i;
                break;
            }
        }
        if (pos < 0 || atom == null || atom.length() == 0) {
            return false;
        }
        String a = Util.basicSmiles(atom);
        setValue(value.substring(0, pos) + a + value.substring(pos + 1));
        return true;
    }

    public void addSuffix(Suffix suffix) {
        if (suffixes == null) {
            suffixes = new ArrayList<Suffix>();
        }
        suffixes.add(suffix);
    }

    /**
     * Attaches a substituent token, at the given locant or (null) without one.
     */
    public void addSubstituent(Locant locant, StructureToken substituent) {
        if (substituents == null) {
            substituents = new ArrayList<StructureToken>();
        }
        if (locant != null) {
            substituent.locantInParent = LocantList.simpleList(locant);
        }
        substituents.add(substituent);
    }

    public void addHydro(Hydro h) {
        if (hydros == null) {
            hydros = new ArrayList<Hydro>();
        }
        hydros.add(h);
    }

    /**
     * One hydro prefix per locant, e.g. "1,2,3,4-tetrahydro" gives four, each of the kind of h.
     */
    public void addHydros(LocantList locants, Hydro h) {
        for (Locant l : locants.getLocantsList()) {
            Hydro hydro = new Hydro(l instanceof SimpleLocant ? (SimpleLocant) l : new SimpleLocant(l.getValue(), l.getParent()));
            hydro.setType(h.getType() == Hydro.HYDRO);
            addHydro(hydro);
        }
    }

    public void addStereo(LocantList stereo) {
        if (stereos == null) {
            stereos = new LocantList();
        }
        stereos.tryAddLocant(stereo);
    }

    public boolean hasLocant(Locant locant) {
        // an N locant names the nitrogen of an amine or amide suffix
        if (locant instanceof AzaLocant && suffixes != null) {
            for (Suffix s : suffixes) {
                if (s.getValue() != null && s.getValue().indexOf('N') >= 0) {
                    return true;
                }
            }
        }
        try {
            return template().hasLocant(locant);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * True when the structure has every locant of the list; a null list is always accepted.
     */
    public boolean hasLocants(LocantList locants) {
        if (locants == null) {
            return true;
        }
        for (Locant l : locants.getLocantsList()) {
            if (l instanceof NonStdValenceLocant || l instanceof StereoNumber) {
                continue;
            }
            if (!hasLocant(l)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A radical word (ending in "yl" or carrying a radical mark in its value) takes the locant of
     * its free valence from before the word, as in "2-pyridyl".
     */
    private boolean isRadical() {
        if (name.endsWith("yl") || name.endsWith("ylidene") || name.endsWith("ylidyne") || name.endsWith("oxy")) {
            return true;
        }
        if (hasSuffix("yl")) {
            return true;
        }
        return value.indexOf("Radical:") != -1 || value.indexOf("ConnectionPoint:") != -1;
    }

    public boolean hasDefaultLocants() {
        return value.indexOf("DefaultSuffix:") != -1 || value.indexOf("DefaultLigand:") != -1
                || value.indexOf("ConnectionPoint:") != -1;
    }

    /**
     * Takes the locants before the word when the word has them. With strict only radical words
     * take them, and only non-valence locants are checked against the structure.
     */
    public boolean tryAddLocantsBefore(LocantList locants, boolean strict) {
        if (locants == null || locantsBefore.hasLocant()) {
            return false;
        }
        if (strict && !isRadical() && !allNonStdValence(locants)) {
            return false;
        }
        if (!hasLocants(locants)) {
            return false;
        }
        locantsBefore = locants;
        return true;
    }

    /**
     * Sets the locants before the word without asking whether it is radical.
     */
    public boolean addLocantsBefore(LocantList locants) {
        if (locants == null || locantsBefore.hasLocant()) {
            return false;
        }
        locantsBefore = locants;
        return true;
    }

    public void setLocantBefore(Locant locant) {
        locantsBefore = LocantList.simpleList(locant);
    }

    private static boolean allNonStdValence(LocantList locants) {
        for (Locant l : locants.getLocantsList()) {
            if (!(l instanceof NonStdValenceLocant)) {
                return false;
            }
        }
        return locants.hasLocant();
    }

    /**
     * A cyclic radical word whose free valence is not fixed cannot yet be a parent.
     */
    public boolean needsLocant() {
        return !wrap && isRadical() && isCyclic() && !locantsBefore.hasLocant() && !hasDefaultLocants()
                && !isMonoAtomic() && value.indexOf("ConnectionPoint:") == -1 && value.indexOf('|') == -1;
    }

    /**
     * "ane" only ends a bare skeleton word, like "cyclohex" or "sil".
     */
    public boolean acceptsAne() {
        if (wrap) {
            return structure instanceof SimpleStructure == false && structure.suffixCount() == 0;
        }
        return suffixes == null && substituents == null && value.indexOf('|') == -1;
    }

    /**
     * Acids and their anions (…ic acid, …ate) are the parents of esters.
     */
    public boolean isEsterParent() {
        if (name.endsWith("ate") || name.endsWith("acid") || name.endsWith("ite")) {
            return true;
        }
        if (suffixes != null) {
            for (Suffix s : suffixes) {
                String n = s.getName();
                if (n != null && (n.endsWith("at") || n.endsWith("ate") || n.endsWith("acid") || n.startsWith("oic")
                        || n.startsWith("carboxyl"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Cations (sodium, potassium, ammonium…) are the salt parts of a name.
     */
    public boolean isSalt() {
        String smiles = Util.basicSmiles(value);
        return !wrap && smiles.startsWith("[") && smiles.indexOf("+]") != -1 && !smiles.contains("-");
    }

    /**
     * Copy of the token with own lists; the copy records this token as its original.
     */
    public StructureToken cloneMe() {
        StructureToken c = wrap ? new StructureToken(structure.cloneStructure()) : new StructureToken(name, value);
        c.name = name;
        if (suffixes != null) {
            c.suffixes = new ArrayList<Suffix>();
            for (Suffix s : suffixes) {
                c.suffixes.add(s.cloneSuffix());
            }
        }
        if (substituents != null) {
            c.substituents = new ArrayList<StructureToken>();
            for (StructureToken s : substituents) {
                c.substituents.add(s.cloneMe());
            }
        }
        if (hydros != null) {
            c.hydros = new ArrayList<Hydro>(hydros);
        }
        if (defaultHydro != null) {
            c.defaultHydro = new ArrayList<Hydro>(defaultHydro);
        }
        if (stereos != null) {
            c.stereos = stereos.clone();
        }
        c.nonStdValence = nonStdValence;
        c.locantsBefore = locantsBefore.clone();
        c.locantInParent = locantInParent;
        c.multiplicity = multiplicity;
        c.explicitSingle = explicitSingle;
        c.spaceSeparated = spaceSeparated;
        c.cloneOf = cloneOf == null ? this : cloneOf;
        return c;
    }

    public String toString() {
        String s = name;
        if (locantsBefore.hasLocant()) {
            s = locantsBefore + "-" + s;
        }
        if (substituents != null) {
            s = substituents + s;
        }
        if (suffixes != null) {
            s += suffixes;
        }
        return s;
    }
}
