/*
 * Loads element properties from a zipped tab-separated resource and isotope records from a binary
 * resource into parallel static arrays, then answers lookups keyed by atomic number (1-based) or
 * element symbol. The class's static initializer reads the element data. Isotope data sits in a
 * nested holder class whose own static initializer runs on its first use; it sizes its per-element
 * arrays with getElementCount, so the element arrays must already exist. Isotopes of one element
 * are stored contiguously and located by a start position and a count per element. Out-of-range
 * atomic numbers generally yield 0, -1, an empty string or a default radius rather than an
 * exception.
 */
package beldetia.struc;

import beldetia.marvin.util.Environment;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

public class PeriodicSystem {
    private static final String ELEMENT_FILE = "/beldetia/elements.zip";
    private static final String ISOTOPE_FILE = "/beldetia/isotopes.data";
    /**
     * Expected first int of the isotope resource; any other value aborts isotope loading.
     */
    private static final int ISOTOPE_FILE_HEADER = 0xfac20001;
    
    /**
     * Element arrays are indexed by atomic number minus one and are all sized from the count line
     * of the element resource.
     */
    private static String[] ELEMENT_NAME = null;
    private static String[] ELEMENT_SYMBOL = null;
    private static double[] ELEMENT_MASS = null;
    private static int[] ELEMENT_MASS_PRECISION = null;
    private static double[] ATOMIC_RADIUS = null;
    private static double[] COVALENT_RADIUS_SINGLE = null;
    private static double[] COVALENT_RADIUS_DOUBLE = null;
    private static double[] COVALENT_RADIUS_TRIPLE = null;
    private static double[] VANDERWAALS_RADIUS = null;
    /**
     * Symbol lookup tables: one slot per capital letter for one-letter symbols, and 26 times 26
     * slots for two-letter symbols; unused slots hold -1.
     */
    private static int[] ATOMIC_NUMBER_1 = null;
    private static int[] ATOMIC_NUMBER_2 = null;
    
    /**
     * Reads the first zip entry as text: a count line, one skipped line, then count tab-separated
     * rows of atomic number, symbol, name, mass, atomic radius, van der Waals radius and the three
     * covalent radii. Any exception is printed and ends loading, leaving whatever arrays were
     * already filled.
     */
    private static void readElements() {
        InputStream is = Environment.getResourceAsStream(PeriodicSystem.class, ELEMENT_FILE);
        ZipInputStream zis = new ZipInputStream(is);
        try {
            zis.getNextEntry();
            BufferedReader br = new BufferedReader(new InputStreamReader(zis));
            try {
                String line = br.readLine();
                if (line == null) {
                    // An empty resource is treated the same as a missing one.
                    throw new FileNotFoundException();
                }
                int count = Integer.parseInt(line.trim());
                br.readLine(); 
                ELEMENT_NAME = new String[count];
                ELEMENT_SYMBOL = new String[count];
                ELEMENT_MASS = new double[count];
                ELEMENT_MASS_PRECISION = new int[count];
                ATOMIC_RADIUS = new double[count];
                VANDERWAALS_RADIUS = new double[count];
                COVALENT_RADIUS_SINGLE = new double[count];
                COVALENT_RADIUS_DOUBLE = new double[count];
                COVALENT_RADIUS_TRIPLE = new double[count];

                for (int i = 0; i < count; i++) {
                    line = br.readLine();
                    if (line == null) {
                        throw new EOFException();
                    }
                    StringTokenizer st = new StringTokenizer(line, "\t");
                    // Rows may come in any order, since each is stored by its own atomic number; a
                    // number outside 1..count throws and aborts loading.
                    int atomicNo = Integer.parseInt(st.nextToken()) - 1;
                    ELEMENT_SYMBOL[atomicNo] = st.nextToken();
                    ELEMENT_NAME[atomicNo] = st.nextToken();
                    String s = st.nextToken().trim();
                    // Precision is the count of digits after the decimal point, e.g. "12.011"
                    // gives 6 - 2 - 1 = 3.
                    ELEMENT_MASS_PRECISION[atomicNo] = s.length() - s.indexOf('.') - 1;
                    ELEMENT_MASS[atomicNo] = Double.valueOf(s).doubleValue();
                    ATOMIC_RADIUS[atomicNo] = Double.valueOf(st.nextToken()).doubleValue();
                    VANDERWAALS_RADIUS[atomicNo] = Double.valueOf(st.nextToken()).doubleValue();
                    COVALENT_RADIUS_SINGLE[atomicNo] = Double.valueOf(st.nextToken()).doubleValue();
                    COVALENT_RADIUS_DOUBLE[atomicNo] = Double.valueOf(st.nextToken()).doubleValue();
                    COVALENT_RADIUS_TRIPLE[atomicNo] = Double.valueOf(st.nextToken()).doubleValue();
                }
                ATOMIC_NUMBER_1 = new int[26];
                for (int i = 0; i < ATOMIC_NUMBER_1.length; i++) {
                    ATOMIC_NUMBER_1[i] = -1;
                }
                ATOMIC_NUMBER_2 = new int[676];
                for (int i = 0; i < ATOMIC_NUMBER_2.length; i++) {
                    ATOMIC_NUMBER_2[i] = -1;
                }
                for (int i = 0; i < ELEMENT_SYMBOL.length; i++) {
                    // 65 is 'A', so the symbol must start with an upper-case letter; "Cl" gives 2.
                    int n1 = ELEMENT_SYMBOL[i].charAt(0) - 65;
                    if (ELEMENT_SYMBOL[i].length() == 1) {
                        ATOMIC_NUMBER_1[n1] = i + 1;
                    }
                    if (ELEMENT_SYMBOL[i].length() == 2) {
                        // 97 is 'a', so the second letter must be lower-case; "Cl" lands at 2 * 26
                        // + 11 = 63.
                        int n2 = ELEMENT_SYMBOL[i].charAt(1) - 97;
                        ATOMIC_NUMBER_2[n1 * 26 + n2] = i + 1;
                    }
                }
                // D (deuterium) and T (tritium) map to hydrogen
                ATOMIC_NUMBER_1[3] = 1;
                ATOMIC_NUMBER_1[19] = 1;
            } finally {
                br.close();
            }
        } catch (Exception ioex) {
            ioex.printStackTrace();
        }
    }

    // Linear search; returns -1 if the isotope is not found
    static int indexOfIsotope(int atomicNumber, int isotopeAtomicNumber) {
        int index = -1;
        if (atomicNumber > 0 && atomicNumber <= getElementCount()) {
            // Scans only this element's block, which starts at ISOTOPE_POSITION and holds
            // ISOTOPE_COUNT entries; the match is on mass number, e.g. carbon-13 needs 6 + 7 = 13.
            for (int i = 0; i < IsotopeDataHolder.ISOTOPE_COUNT[atomicNumber - 1]; i++) {
                if (atomicNumber + IsotopeDataHolder.ISOTOPE_NEUTRON[IsotopeDataHolder.ISOTOPE_POSITION[atomicNumber - 1] + i]
                        == isotopeAtomicNumber) {
                    index = IsotopeDataHolder.ISOTOPE_POSITION[atomicNumber - 1] + i;
                    break;
                }
            }
        }
        return index;
    }
	
	/**
	 * The count is the length of the symbol array, i.e. the count line of the element resource.
	 */
	public static int getElementCount() {
        return ELEMENT_SYMBOL.length;
    }
	
	public static int getIsotopeCount() {
        // Total isotope records across all elements.
        return IsotopeDataHolder.ISOTOPE_NEUTRON.length;
    }
	
	public static int getIsotopeCount(int atomicNumber) {
        return (atomicNumber <= 0 || atomicNumber > getElementCount()) ? 0 : IsotopeDataHolder.ISOTOPE_COUNT[atomicNumber - 1];
    }
	
	public static int getIsotope(int atomicNumber, int n) {
		// Returns the mass number of the n-th stored isotope of the element (n from 0), or 0 when
		// either index is out of range.
		return (atomicNumber <= 0 || atomicNumber > getElementCount() || n < 0 || n >= getIsotopeCount(atomicNumber)) ?
				0 : atomicNumber+IsotopeDataHolder.ISOTOPE_NEUTRON[IsotopeDataHolder.ISOTOPE_POSITION[atomicNumber-1]+n];
	}
	
	public static String getName(int atomicNumber) {
		return (atomicNumber <= 0 || atomicNumber > getElementCount()) ? "" : ELEMENT_NAME[atomicNumber - 1];
    }
	
	public static String getSymbol(int atomicNumber) {
		return (atomicNumber <= 0 || atomicNumber > getElementCount()) ? "" : ELEMENT_SYMBOL[atomicNumber-1];
	}
    
	public static double getMass(int atomicNumber) {
        return getMass(atomicNumber, 0);
    }
	
	/**
	 * A second argument of 0 selects the element's mass from the element resource; any other value
	 * is a mass number looked up among the isotopes, giving 0 if no such isotope is stored.
	 */
	public static double getMass(int atomicNumber, int isotopeAtomicNumber) {
		if (atomicNumber <= 0 || atomicNumber > getElementCount()) {
			return 0;
		}
		if (isotopeAtomicNumber == 0) {
			return ELEMENT_MASS[atomicNumber - 1];
		}
		return indexOfIsotope(atomicNumber, isotopeAtomicNumber) == -1 ? 0 : IsotopeDataHolder.ISOTOPE_MASS[indexOfIsotope(atomicNumber, isotopeAtomicNumber)];
    }
    
	public static int getMassPrecision(int atomicNumber) {
        return getMassPrecision(atomicNumber, 0);
    }
	
	/**
	 * Same selection as getMass; isotope precision comes from bits 2 to 5 of each record's type
	 * byte.
	 */
	public static int getMassPrecision(int atomicNumber, int isotopeAtomicNumber) {
		if (atomicNumber <= 0 || atomicNumber > getElementCount()) {
			return 0;
		}
		if (isotopeAtomicNumber == 0) {
			return ELEMENT_MASS_PRECISION[atomicNumber - 1];
		}
		return indexOfIsotope(atomicNumber, isotopeAtomicNumber) == -1 ? 0 : IsotopeDataHolder.ISOTOPE_MASS_PRECISION[indexOfIsotope(atomicNumber, isotopeAtomicNumber)];
    }
        
    /**
     * Range checks happen in indexOfIsotope, so unknown elements and unknown isotopes both yield
     * 0.
     */
    public static double getAbundance(int atomicNumber, int isotopeAtomicNumber) {
		return indexOfIsotope(atomicNumber, isotopeAtomicNumber) == -1 ? 0 : IsotopeDataHolder.ISOTOPE_ABUNDANCE[indexOfIsotope(atomicNumber, isotopeAtomicNumber)];
    }
        
    public static int getMostFrequentNaturalIsotope(int atomicNumber) {
        int i = -1;
		if (atomicNumber > 0 && atomicNumber <= getElementCount()) {
			i = IsotopeDataHolder.MOST_FREQUENT_NATURAL_ISOTOPE[atomicNumber - 1];
		}
		// Returns the mass number of the isotope recorded with abundance exactly 100, or 0 when
		// the element has none or is out of range.
		return i == -1 ? 0 : atomicNumber + IsotopeDataHolder.ISOTOPE_NEUTRON[i];
    }
	
	/**
	 * Either letter case is accepted in both positions, so "cl", "CL" and "Cl" all hit the same
	 * table slot; other lengths, non-letters and unused slots return -1.
	 */
	public static int getAtomicNumber(String elementSymbol) {
		if (elementSymbol.length() < 1 || elementSymbol.length() > 2) {
			return -1;
		}
		int n1 = (int) elementSymbol.charAt(0);
		if (n1 > 64 && n1 < 91) {
			n1 -= 65;
		} else if (n1 > 96 && n1 < 123) {
			n1 -= 97;
		} else {
			return -1;
		}
		if (elementSymbol.length() == 1) {
			return ATOMIC_NUMBER_1[n1];
		}
		int n2 = (int) elementSymbol.charAt(1);
		if (n2 > 64 && n2 < 91) {
			n2 -= 65;
		} else if (n2 > 96 && n2 < 123) {
			n2 -= 97;
		} else {
			return -1;
		}
		return ATOMIC_NUMBER_2[n1 * 26 + n2];
	}
	
	public static double getAtomicRadius(int atomicNumber) {
		double r = 0;
		if (atomicNumber > 0 && atomicNumber <= getElementCount()) {
            r = ATOMIC_RADIUS[atomicNumber - 1];
        }
		
		// A stored 0 and an out-of-range number both fall back to 1.5.
		return r != 0 ? r : 1.5;
	}

	public static double getCovalentRadius(int atomicNumber) {
		return getCovalentRadius(atomicNumber, 1);
    }

	/**
	 * Bond orders 2 and 3 pick the double and triple radii; any other order, including 0 or
	 * negative, uses the single-bond radius.
	 */
	public static double getCovalentRadius(int atomicNumber, int bondorder) {
		double r = 0;
        if (atomicNumber > 0 && atomicNumber <= getElementCount()) {
        	switch (bondorder) {
				case 2: r = COVALENT_RADIUS_DOUBLE[atomicNumber - 1]; break;
				case 3: r = COVALENT_RADIUS_TRIPLE[atomicNumber - 1]; break;
				default: r = COVALENT_RADIUS_SINGLE[atomicNumber - 1]; break;
        	}
        }
		return r != 0 ? r : 1.5;
    }
	
    public static double getVanDerWaalsRadius(int atomicNumber) {
		double r = 0;
		if (atomicNumber > 0 && atomicNumber <= getElementCount()) {
            r = VANDERWAALS_RADIUS[atomicNumber - 1];
		}
        // The default here is 2 rather than 1.5.
        return r != 0 ? r : 2;
    }
    
    /**
     * Derives a column from 1 to 18 from the row's offsets, e.g. in row 2 lithium (3) gives 1 and
     * boron (5) gives 5 + 8 = 13. In rows 6 and 7, atomic numbers 57 to 71 and 89 to 103 all share
     * column 3; later ones are shifted by 68 or 100, so 86 gives 18. Unknown atomic numbers give
     * 0.
     */
    public static int getColumn(int atomicNumber) {
    	switch (getRow(atomicNumber)) {
    	case 1:
    		return atomicNumber == 1 ? 1 : 18;
    	case 2:
    		return atomicNumber >= 5 ? atomicNumber + 8 : atomicNumber - 2;
    	case 3:
    		return atomicNumber >= 13 ? atomicNumber : atomicNumber - 10;
    	case 4:
    		return atomicNumber - 18;
    	case 5:
    		return atomicNumber - 36;
    	case 6:
    		return atomicNumber >= 71 ? atomicNumber - 68 : atomicNumber >= 57 ? 3 : atomicNumber - 54;
    	case 7:
    		return atomicNumber >= 103 ? atomicNumber - 100 : atomicNumber >= 89 ? 3 : atomicNumber - 86;
    	default:
    		return 0;
    	}
    	
    }
    
    /**
     * Rows end at atomic numbers 2, 10, 18, 36, 54, 86 and 118; numbers beyond the loaded element
     * count return 0 even if they would fit a row.
     */
    public static int getRow(int atomicNumber) {
		if (atomicNumber < 1 || atomicNumber > getElementCount()) {
			return 0;
		}
		if (atomicNumber <= 2) {
            return 1;
        } else if (atomicNumber <= 10) {
            return 2;
        } else if (atomicNumber <= 18) {
            return 3;
        } else if (atomicNumber <= 36) {
            return 4;
        } else if (atomicNumber <= 54) {
            return 5;
        } else if (atomicNumber <= 86) {
            return 6;
        } else if (atomicNumber <= 118) {
            return 7;
        } else {
            return 0;
        }
	}
    
    /**
     * Walks down ranges from the top: above 86 is metal, 85 and 86 are not, 55 to 84 are, 52 to 54
     * are not, and so on. Below 5, only lithium (3) counts, and zero or negative input returns
     * false.
     */
    public static boolean isMetal(int atomicNumber) {
    	if (atomicNumber > 86) return true;
    	if (atomicNumber > 84) return false;
    	if (atomicNumber > 54) return true;
    	if (atomicNumber > 51) return false;
    	if (atomicNumber > 36) return true;
    	if (atomicNumber > 32) return false;
    	if (atomicNumber > 18) return true;
    	if (atomicNumber > 13) return false;
    	if (atomicNumber > 10) return true;
    	if (atomicNumber > 4) return false;
    	if (atomicNumber == 3) return true;
    	return false;
    }
    
    /**
     * Column 1 minus hydrogen, e.g. 55 is in row 6 with 55 - 54 = 1, so true.
     */
    public static boolean isAlkaliMetal(int atomicNumber) {
    	if (atomicNumber >= 6 && atomicNumber <= 8) {
    		return false;
    	}
    	return (getColumn(atomicNumber) == 1) && (atomicNumber != 1);
    }
    
    public static boolean isAlkalineEarthMetal(int atomicNumber) {
    	if (atomicNumber >= 6 && atomicNumber <= 8) {
    		return false;
    	}
    	return getColumn(atomicNumber) == 2;
    }
    
    /**
     * True for column 13 in rows 3 and 4, columns 13 and 14 in row 5, and columns 13 to 15 in row
     * 6; e.g. 50 in row 5 gives column 14 and is true, while 51 gives column 15 and is false.
     */
    public static boolean isOtherMetal(int atomicNumber) {
    	if (atomicNumber >= 6 && atomicNumber <= 8) {
    		return false;
    	}
        int row = getRow(atomicNumber);
        int column = getColumn(atomicNumber);
        if (row < 3) {
            return false;
        } else if (column >= 13 && column <= 15) {
            if (row <= 4 && column == 13) {
            	return true;
            } else if (row == 5 && column != 15) {
            	return true;
            } else {
            	return row == 6;
            }
        } else {
        	return false;
        }
    }

    /**
     * Columns 3 to 12, except column 3 in rows 6 and 7, which holds 57 to 71 and 89 to 103; so 71
     * is false and 72 (column 4) is true.
     */
    public static boolean isTransitionMetal(int atomicNumber) {
    	if (atomicNumber >= 6 && atomicNumber <= 8) {
    		return false;
    	}
        int row = getRow(atomicNumber);
        int column = getColumn(atomicNumber);
        if (column > 2 && column < 13) {
        	return !((row == 6 || row == 7) && column == 3);
        }
        return false;
    }
    
    public static boolean isLanthanideMetal(int atomicNumber) {
    	return atomicNumber >= 57 && atomicNumber <= 71;
    }
    
    public static boolean isActinideMetal(int atomicNumber) {
    	return atomicNumber >= 89 && atomicNumber <= 103;
    }
    
    public static boolean isMetalloid(int atomicNumber) {
    	switch (atomicNumber) {
    	case 5:
    	case 14:
    	case 32:
    	case 33:
    	case 51:
    	case 52:
    	case 84:
    		return true;
    	default:
    		return false;
    	}
    }
    
    public static boolean isHalogen(int atomicNumber) {
    	switch (atomicNumber) {
    	case 9:
    	case 17:
    	case 35:
    	case 53:
    	case 85:
    		return true;
    	default:
    		return false;
    	}
    }
    
    /**
     * Includes helium, since getColumn puts 2 in column 18.
     */
    public static boolean isNobleGas(int atomicNumber) {
    	return getColumn(atomicNumber) == 18;
    }
    
    /**
     * The JVM runs this class's static initializer on first access to any of its members, so
     * isotope data is read only when an isotope query is made.
     */
    private static class IsotopeDataHolder {

        /**
         * Per-isotope arrays share one index, the record's position in the resource; the three
         * per-element arrays are indexed by atomic number minus one.
         */
        static double[] ISOTOPE_MASS;
        static int[] ISOTOPE_MASS_PRECISION;
        static int[] ISOTOPE_NEUTRON;
        static double[] ISOTOPE_ABUNDANCE;
        static int[] ISOTOPE_COUNT;
        static int[] ISOTOPE_POSITION;
        /**
         * Holds -1 when no isotope of the element has abundance 100.
         */
        static int[] MOST_FREQUENT_NATURAL_ISOTOPE;
        
        static void readIsotopes() {
            int elementCount = getElementCount();
            InputStream is = Environment.getResourceAsStream(PeriodicSystem.class, ISOTOPE_FILE);
            // Marks the start so the stream can be rewound if the gzip header check consumes
            // bytes.
            if (is.markSupported()) {
                is.mark(4);
            }
            try {
                InputStream isr = null;
                try {
                    isr = new GZIPInputStream(is);
                } catch (IOException ioex) {
                    // not gzipped: read the raw resource
                    if (is.markSupported()) {
                        // Rewinds to the mark; a stream without mark support is reopened instead.
                        is.reset();
                    } else {
                        is = Environment.getResourceAsStream(PeriodicSystem.class, ISOTOPE_FILE);
                    }
                    isr = is;
                }
                DataInputStream dis = new DataInputStream(isr);
                try {
                    if (dis.readInt() != ISOTOPE_FILE_HEADER) {
                        throw new IOException("Malformed isotopes.data file. You might need to recreate isotopes.data file, and/or clean the client side Java cache.");
                    }
                    // Read as an unsigned 16-bit value, so there can be up to 65535 records.
                    int count = dis.readShort() & 0xffff;
                    ISOTOPE_MASS = new double[count];
                    ISOTOPE_MASS_PRECISION = new int[count];
                    ISOTOPE_NEUTRON = new int[count];
                    ISOTOPE_ABUNDANCE = new double[count];
                    ISOTOPE_COUNT = new int[elementCount];
                    ISOTOPE_POSITION = new int[elementCount];
                    MOST_FREQUENT_NATURAL_ISOTOPE = new int[elementCount];

                    for (int i = 0; i < elementCount; i++) {
                        MOST_FREQUENT_NATURAL_ISOTOPE[i] = -1;
                    }
                    // Records follow in element order, and the first record must have bit 0 set so
                    // the element index starts at 0.
                    int currentAtomicNumber = 0;
                    int prevNeutronCount = 0;
                    for (int i = 0; i < count; i++) {
                        int typeMask = dis.readByte();
                        int neutronCount;
                        // Bit 0 starts the next element and carries its neutron count in an
                        // unsigned byte; otherwise the count is one more than the previous
                        // record's, e.g. a start at 6 followed by two continuations gives 7 and 8.
                        if ((typeMask & 1) != 0) {
                            ++currentAtomicNumber;
                            neutronCount = dis.readByte() & 0xff;
                            prevNeutronCount = neutronCount;
                        } else {
                            neutronCount = prevNeutronCount + 1;
                            prevNeutronCount = neutronCount;
                        }
                        // Mass is the mass number plus the stored int over 2e9, minus 0.125; a
                        // stored 250000000 gives exactly the mass number, e.g. 12 for carbon-12.
                        double mass = (currentAtomicNumber + neutronCount) + ((double) dis.readInt()) / 2e9 - 0.125;
                        double abundance = 0.0;
                        // Bit 1 marks a stored abundance, which is divided by 1e7; without it the
                        // abundance stays 0.
                        if ((typeMask & 2) != 0) {
                            abundance = dis.readInt() / 1e7;
                        }
                        int cai = currentAtomicNumber - 1;
                        // The first record seen for an element fixes where its block starts.
                        if (ISOTOPE_COUNT[cai] == 0) {
                            ISOTOPE_POSITION[cai] = i;
                        }
                        ++ISOTOPE_COUNT[cai];

                        ISOTOPE_NEUTRON[i] = neutronCount;
                        // e.g. a type byte of 7 means a new element, abundance present and
                        // precision 1.
                        ISOTOPE_MASS_PRECISION[i] = (typeMask >> 2) & 0xf;
                        ISOTOPE_MASS[i] = mass;
                        ISOTOPE_ABUNDANCE[i] = abundance;
                        // If several records of an element have abundance 100, the last one is
                        // kept.
                        if (ISOTOPE_ABUNDANCE[i] == 100) {
                            MOST_FREQUENT_NATURAL_ISOTOPE[cai] = i;
                        }
                    }
                } finally {
                    dis.close();
                }
            } catch (Exception ioex) {
                ioex.printStackTrace();
            }
        }

        static {
            readIsotopes();
        }
    }

	static {
		readElements();
	}

}
