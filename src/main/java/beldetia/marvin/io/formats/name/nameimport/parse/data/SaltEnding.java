package beldetia.marvin.io.formats.name.nameimport.parse.data;

/**
 * Salt ending of a name, like the "chloride" of "sodium chloride" or the "sulfide" of a thiolate
 * salt: a SALT suffix that also records the atom (or abbreviation) of the salt partner and whether
 * the ending carries a hydrogen ("hydrogen sulfate").
 */
public class SaltEnding extends Suffix {

    private String atom;
    private boolean hydro;

    public SaltEnding(String value, int multiplicity, String atom, int tokenCount, boolean hydro, int radical) {
        super(value, null, multiplicity, SALT, tokenCount, radical);
        this.atom = atom;
        this.hydro = hydro;
    }

    public SaltEnding(String value, int multiplicity, String atom, int tokenCount, boolean hydro) {
        this(value, multiplicity, atom, tokenCount, hydro, 1);
    }

    public String getAtom() {
        return atom;
    }

    public void setAtom(String atom) {
        this.atom = atom;
    }

    public boolean hasHydro() {
        return hydro;
    }

    /**
     * The salt partner is built from its atom; the value only marks the ending as a salt.
     */
    SimpleStructure buildStructure() {
        return atom == null ? super.buildStructure() : new SimpleStructure(atom, getName());
    }

    public Suffix cloneSuffix() {
        SaltEnding ret = new SaltEnding(value, multiplicity, atom, tokenCount, hydro, radical);
        ret.setLocant(locant.clone());
        ret.setName(getName());
        return ret;
    }
}
