package beldetia.marvin.io.formats.skc.utils;

/**
 * The class stores the eight-bit unicoded atom label values of an atom in an ISISDraw SKC file <br/>
 * to realize quick recognition of ISISDraw atoms
 */
class ChemAtomData {

    private char c1;

    private char c2;

    private char c3;

    private int nameLength;

    private String name;

    private int atomicNumber;

    /**
     * stores the atomic number and the upper-cased characters of the name
     */
    public ChemAtomData(final int atNum, final String nam) {
        // A null name throws NullPointerException at the length() call below.
        atomicNumber = atNum;
        name = nam;

        nameLength = name.length();

        if (nameLength >= 1) {
            c1 = Character.toUpperCase(name.charAt(0));
        }

        // The letters are stored upper-cased, so comparisons against them should use upper-cased
        // input.
        if (nameLength >= 2) {
            c2 = Character.toUpperCase(name.charAt(1));
        }

        if (nameLength == 3) {
            c3 = Character.toUpperCase(name.charAt(2));
        }
    }

    /**
     * returns the first char of the name of the element atom in an ISISDraw file
     *
     * @return c1
     */
    public char getC1() {
        return c1;
    }

    /**
     * returns the second char of the name of the element atom in an ISISDraw file
     *
     * @return c2
     */
    public char getC2() {
        return c2;
    }

    /**
     * returns the third char of the name of the element atom in an ISISDraw file
     *
     * @return c3
     */
    public char getC3() {
        return c3;
    }

    /**
     * returns the length of the name of the element atom in an ISISDraw file
     *
     * @return the length of the name
     */
    public int getNameLength() {
        return nameLength;
    }

    /**
     * returns the name of the element modell in an ISISDraw file
     *
     * @return the name of the element
     */
    public String getName() {
        return name;
    }

    /**
     * returns the atomic number of the atom type value in an ISISDraw file
     *
     * @return the atomic number
     */
    public int getAtomicNumber() {
        return atomicNumber;
    }

}
