package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * One lexical unit of a chemical name: a structure, an ending, a locant list, a separator, a
 * bracket and so on. The name is the text the token was read from.
 */
public abstract class Token implements Cloneable {

    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The value the token stands for, e.g. the SMILES of a structure or the text of an ending.
     */
    public abstract String getValue();

    /**
     * Kind of the token within its class; -1 where the class has no kinds.
     */
    public int getType() {
        return -1;
    }

    public String getTypeInString() {
        return "";
    }

    /**
     * Sets the value of tokens that hold it as text (structures, endings). Tokens whose value is
     * made from their parts (locants, brackets, numbers) keep their value.
     */
    public void setValue(String value) {
    }

    public boolean endsWith(String suffix) {
        String n = getName();
        return n != null && n.endsWith(suffix);
    }

    /**
     * Whether the structure of the token has the locant; only structure tokens have locants.
     */
    public boolean hasLocant(Locant locant) {
        return false;
    }

    public boolean is(String name) {
        String n = getName();
        return n != null && n.equals(name);
    }

    /**
     * Shallow copy of the token. The fields are shared with the original.
     */
    public Token cloneToken() {
        try {
            return (Token) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String toString() {
        return getValue();
    }
}
