/*
 * Models a hydro or dehydro prefix, or a locant followed by H such as 2H, with an optional simple
 * locant. Printing puts the locant before the name unless the locant is missing or prints as 0.
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

import beldetia.marvin.io.formats.name.nameimport.lex.LocantLexer;

public class Hydro extends Token{

    // todo: clarivate how you handle further enantis and their numbering

    public static final int HYDRO = 0;
    public static final int DEHYDRO = 1;

    private int type;
    private SimpleLocant locant;

    // todo: hydro-> locant can be null !!!

    public Hydro(SimpleLocant locant) {
        this.locant = locant;
        name = "H";
    }

    public Hydro(int num) {
        this(num, 0);
    }

    /**
     * Names the token H; the type keeps its default value, HYDRO.
     */
    public Hydro(int num, int indexOfLocant) {
        this.locant = new SimpleLocant(num, indexOfLocant);
        name = "H";
    }

    /**
     * The words hydro and dehydro keep no locant; otherwise locant text ending in h or H, e.g. 2H,
     * is parsed without that letter. Input matching none of these assigns nothing here.
     */
    public Hydro(String name, String locantData) {
        if (name.equalsIgnoreCase("hydro")) {
            this.name = name;
            type = HYDRO;
            locant = null;
        } else if (name.equalsIgnoreCase("dehydro")) {
            this.name = name;
            type = DEHYDRO;
            locant = null;
        } else if ((locantData.endsWith("h") || locantData.endsWith("H"))) {
            this.name = "H";
            type = HYDRO;
            locant = LocantLexer.parseSimpleLocant(locantData.substring(0,locantData.length()-1));
        }
    }

    public SimpleLocant getLocant() {
        return locant;
    }

    public void setLocant(SimpleLocant locant) {
        this.locant = locant;
    }

    public int getType() {
        return type;
    }

    public void setType(boolean isHydro) {
        if (isHydro)
            type = HYDRO;
        else
            type = DEHYDRO;
    }

    public String toString() {
        // A locant printing as 0 is treated like no locant, so 0 with H gives H while 2 gives 2H.
        if (locant == null)
            return name;
        else return locant.toString().equals("0") ? name : locant.toString() + name;
    }

    public String getValue() {
        return toString();
    }

    public String getTypeInString(){
        switch(type){

            case HYDRO:
                return "HYDRO";

            case DEHYDRO:
                return "DEHYDRO";
            default:
                return "ERROR " + type;
        }
    }

    public Hydro cloneToken() {
        // The H argument makes the constructor set a name in every case; the locant it parses is
        // then replaced by this token's own locant object, which both tokens share.
        Hydro clone = new Hydro(name, "H");
        clone.locant = locant;
        clone.type = type;
        return clone;
    }
}
