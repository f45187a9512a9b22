/*
 * Reconciles the atom and bond color sets of two MDocuments, where each set number from 0 to 63
 * has a color mode, an RGB value used in explicit-RGB mode, and a font for atoms or a thickness
 * for bonds. mergeSets runs an atom pass, then a bond pass. Each pass maps every set number used
 * in the first document's main graph to an equal set in the second document, or to an unused
 * number there whose style it writes into the second document, and then renumbers the atom or
 * bond. copySets copies styles number for number, and copyDefaultSetColor copies only set 0 onto a
 * pasted molecule's document.
 */
package beldetia.marvin.util;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Static methods to help using color sets.
 *
 */
public class ColorSetUtil {
    // highest usable set number
    private static final int MAX_SET_NR = 63;
    // set color mode: explicit RGB color
    private static final int SETCOLOR_RGB = 1;
    // set color mode: default coloring
    private static final int SETCOLOR_DEFAULT = 2;

    //check the validity of using bond set 0
    private static boolean leaveDefaultBondSet(MDocument doc1, MDocument doc2) {
        boolean bondSetColorMode1Is0 = false;
        boolean bondSetColorMode2Is0 = false;

        if (doc1.getBondSetSize() != 0) {
            bondSetColorMode1Is0 = doc1.getBondSetColorMode(0) == SETCOLOR_DEFAULT && doc2.getBondSetSize() == 0;
        }

        if (doc2.getBondSetSize() != 0) {
            bondSetColorMode2Is0 = doc2.getBondSetColorMode(0) == SETCOLOR_DEFAULT && doc1.getBondSetSize() == 0;
        }

        // True when neither document has bond sets, or when exactly one has them and its set 0 is
        // in default mode; for example, if both documents have bond sets, the result is false
        // whatever their modes.
        return (doc1.getBondSetSize() == 0 && doc2.getBondSetSize() == 0)
              || bondSetColorMode1Is0 || bondSetColorMode2Is0;
    }

    /**
     * Both passes renumber the main graph of doc1To and extend the set tables of doc2From; only
     * the atom pass returns early when doc2From has no atom set color mode.
     */
    public static void mergeSets(MDocument doc1To, MDocument doc2From) {
        mergeAtomSets(doc1To, doc2From);
        mergeBondSets(doc1To, doc2From);
    }

    private static void mergeBondSets(MDocument doc1To, MDocument doc2From) {
        MoleculeGraph mol1 = doc1To.getMainMoleculeGraph();
        MoleculeGraph mol2 = doc2From.getMainMoleculeGraph();
        // Holds the chosen number for each doc1To set so that all bonds sharing a set get the same
        // new number; -1 means not yet decided, and the 64 entries cover set numbers 0 through
        // MAX_SET_NR.
        int[] match1to2 = new int[MAX_SET_NR + 1]; //match1to2[bond_setno_doc1] = bond_setno_doc2
        int lastFreeSetNr;

        for (int i = 0; i < match1to2.length; i++) {
            match1to2[i] = -1;
        }

        lastFreeSetNr = 0;
        boolean[] freeSet = new boolean[MAX_SET_NR + 1];
        int setno;

        //collect all used set numbers
        for (int i = 0; i < mol2.getBondCount(); i++) {
            // Marks each set number already used by a bond of doc2From's main graph; negative
            // numbers mean no set and are skipped.
            setno = mol2.getBond(i).getSetSeq();
            if (setno >= 0) {
                freeSet[setno] = true;
            }
        }

        // Reserves 0 so the allocation below never hands it out, even if no doc2From bond uses set
        // 0.
        freeSet[0] = true;

        for (int i = 0; i < mol1.getBondCount(); i++) {
            setno = mol1.getBond(i).getSetSeq();

            if (setno >= 0) {
                if (match1to2[setno] == -1) {
                    //not known setno
                    //check for the same colorset
                    for (int j = 0; j < doc2From.getBondSetSize() && match1to2[setno] == -1; j++) {
                        // Two sets count as equal when RGB and thickness match; the color mode is
                        // not compared, and the lowest matching j wins.
                        if (doc2From.getBondSetRGB(j) == doc1To.getBondSetRGB(setno)
                              && doc2From.getBondSetThickness(j) == doc1To.getBondSetThickness(setno)
                           ) {
                            match1to2[setno] = j;
                            mol1.getBond(i).setSetSeq(j);
                        }
                    }

                    //check for default
                    if (setno == 0 && leaveDefaultBondSet(doc1To, doc2From)) {
                        // Set 0 maps to itself when the default set may be kept, so later bonds in
                        // set 0 stay in set 0.
                        match1to2[0] = 0;
                    }

                    if (match1to2[setno] == -1) { //new bond set info
                        //get the first free bond set
                        int newSetno = -1;

                        // Worked case: if doc2From bonds use sets 1 and 3, then 0, 1 and 3 are
                        // marked, the first new set gets 2, and the next search starts at 2 and
                        // yields 4. Every number below lastFreeSetNr is already used, so starting
                        // there skips nothing free.
                        for (int j = lastFreeSetNr; j <= MAX_SET_NR && newSetno < 0; j++) {
                            newSetno = freeSet[j] ? -1 : j;
                        }
                        //if available, add bond set to dest, else: do nothing with bond set
                        if (newSetno > 0 && newSetno <= MAX_SET_NR) {
                            // Reached only when a number from 1 to 63 was free; otherwise the bond
                            // keeps its old number and its entry stays -1, so each later bond in
                            // that set repeats the search.
                            freeSet[newSetno] = true; //set set to used
                            //if the target document has no bond sets, use the default coloring
                            if (doc1To.getBondSetSize() == 0) {
                                doc2From.setBondSetColorMode(newSetno, SETCOLOR_DEFAULT);
                            } else {
                                doc2From.setBondSetColorMode(newSetno, doc1To.getBondSetColorMode(setno));
                            }

                            doc2From.setBondSetColorMode(newSetno, doc1To.getBondSetColorMode(setno));
                            // RGB is copied only for explicit-RGB sets, while thickness is always
                            // copied.
                            if (doc1To.getBondSetColorMode(setno) == SETCOLOR_RGB) {
                                doc2From.setBondSetRGB(newSetno, doc1To.getBondSetRGB(setno));
                            }

                            doc2From.setBondSetThickness(newSetno, doc1To.getBondSetThickness(setno));

                            mol1.getBond(i).setSetSeq(newSetno);
                            lastFreeSetNr = newSetno;
                            match1to2[setno] = newSetno;
                        }
                    }
                } else {
                    //bond has known bond set info
                    mol1.getBond(i).setSetSeq(match1to2[setno]);
                }
            }
        }
    }

    /**
     * True when RGB values are equal and the fonts are both null or equal by equals; a null first
     * font with a non-null second font gives false, and color modes are not compared.
     */
    private static boolean isSameAtomSet(MDocument doc1, MDocument doc2, int setno1, int setno2) {
        boolean isEqualFonts;

        if (doc1.getAtomSetFont(setno1) == null) {
            if (doc2.getAtomSetFont(setno2) == null) {
                isEqualFonts = true;
            } else {
                isEqualFonts = false;
            }
        } else {
            isEqualFonts = doc1.getAtomSetFont(setno1).equals(doc2.getAtomSetFont(setno2));
        }

        return    doc1.getAtomSetRGB(setno1) == doc2.getAtomSetRGB(setno2)
                  && isEqualFonts;
    }

    //check the validity of using atomset 0
    private static boolean leaveDefaultAtomSet(MDocument doc1, MDocument doc2) {
        boolean atomSetColorMode1Is0 = false;
        boolean atomSetColorMode2Is0 = false;
        if (doc1.getAtomSetSize() != 0) {
            atomSetColorMode1Is0 = doc1.getAtomSetColorMode(0) == SETCOLOR_DEFAULT && doc2.getAtomSetSize() == 0;
        }

        if (doc2.getAtomSetSize() != 0) {
            atomSetColorMode2Is0 = doc2.getAtomSetColorMode(0) == SETCOLOR_DEFAULT && doc1.getAtomSetSize() == 0;
        }

        // Same rule as the bond version, applied to atom set sizes and the set 0 atom color mode.
        return    (doc1.getAtomSetSize() == 0 && doc2.getAtomSetSize() == 0)
                  || atomSetColorMode1Is0 || atomSetColorMode2Is0;
    }

    private static void mergeAtomSets(MDocument doc1To, MDocument doc2From) {
        MoleculeGraph mol1 = doc1To.getMainMoleculeGraph();
        MoleculeGraph mol2 = doc2From.getMainMoleculeGraph();

        //check for colorset; and leave, do nothing, when there is no set info,
        if (!doc2From.isAtomSetColorModeSet()) {
            // Returning here leaves the atom set numbers of doc1To and the atom tables of doc2From
            // unchanged.
            return;
        }

        //only the atom arrays of the main molecule graphs are taken into account

        //match1to2[setno] contains the mapped atom set number in doc2From for atom set setno of doc1To
        int[] match1to2 = new int[MAX_SET_NR + 1]; //match1to2[atom_setno_doc1] = atom_setno_doc2
        int setno;
        int lastFreeAtomSetNr;

        for (int i = 0; i < match1to2.length; i++) {
            match1to2[i] = -1;
        }

        lastFreeAtomSetNr = 0;
        //check for free atomset's nr in destination, to paste new atom set info from source
        boolean[] freeSet = new boolean[MAX_SET_NR + 1];
        //collect all used set number
        for (int i = 0; i < mol2.getAtomCount(); i++) {
            setno = mol2.getAtom(i).getSetSeq();
            if (setno >= 0) {
                freeSet[setno] = true;
            }
        }

        freeSet[0] = true;

        for (int i = 0; i < mol1.getAtomCount(); i++) {
            setno = mol1.getAtom(i).getSetSeq();
            if (setno >= 0) {
                if (match1to2[setno] == -1) {
                    //not known setno
                    //check for the same colorset
                    for (int j = 0; j < doc2From.getAtomSetSize() && match1to2[setno] == -1; j++) {
                        // The doc2From set j is passed first and the doc1To set second, matching
                        // isSameAtomSet's parameter order.
                        if (isSameAtomSet(doc2From, doc1To, j, setno)) {
                            match1to2[setno] = j;
                            mol1.getAtom(i).setSetSeq(j);
                        }
                    }

                    //check for default
                    if (setno == 0 && leaveDefaultAtomSet(doc1To, doc2From)) {
                        match1to2[0] = 0;
                    }

                    if (match1to2[setno] == -1) { //new atomset info
                        //get the first free atomset
                        int newSetno = -1;

                        // Same first-free search as for bonds: it starts at lastFreeAtomSetNr and
                        // never yields 0.
                        for (int j = lastFreeAtomSetNr; j <= MAX_SET_NR && newSetno < 0; j++) {
                            newSetno = freeSet[j] ? -1 : j;
                        }
                        //if available, add atomset to dest, else: do nothing with atomset
                        if (newSetno > 0 && newSetno <= MAX_SET_NR) {
                            freeSet[newSetno] = true; //set set to used
                            //if the target document has no atom sets, use the default coloring
                            if (doc1To.getAtomSetSize() == 0) {
                                // When doc1To has no atom sets, the new set gets default mode, yet
                                // the RGB below is still copied if doc1To reports RGB mode for
                                // setno.
                                doc2From.setAtomSetColorMode(newSetno, SETCOLOR_DEFAULT);
                            } else {
                                doc2From.setAtomSetColorMode(newSetno, doc1To.getAtomSetColorMode(setno));
                            }

                            if (doc1To.getAtomSetColorMode(setno) == SETCOLOR_RGB) {
                                doc2From.setAtomSetRGB(newSetno, doc1To.getAtomSetRGB(setno));
                            }

                            // The font is copied as is, including null.
                            doc2From.setAtomSetFont(newSetno, doc1To.getAtomSetFont(setno));

                            mol1.getAtom(i).setSetSeq(newSetno);
                            lastFreeAtomSetNr = newSetno;
                            match1to2[setno] = newSetno;
                        }
                    }
                } else {
                    //atom has known atomset info
                    mol1.getAtom(i).setSetSeq(match1to2[setno]);
                }
            }
        }
    }

    /**
     * Copies only set numbers used by at least one atom or bond of doc2From's main graph, keeping
     * the same numbers in doc1; a set shared by many atoms is rewritten once per atom with the
     * same values. A null doc2From does nothing, and doc1's graph is not renumbered.
     */
    public static void copySets(MDocument doc1, MDocument doc2From) {
        if (doc2From != null) {
            MoleculeGraph mol2From = doc2From.getMainMoleculeGraph();
            int setno;

            for (int i = 0; i < mol2From.getAtomCount(); i++) {
                setno = mol2From.getAtom(i).getSetSeq();
                if (setno >= 0) {
                    doc1.setAtomSetColorMode(setno, doc2From.getAtomSetColorMode(setno));
                    if (doc2From.getAtomSetColorMode(setno) == SETCOLOR_RGB) {
                        doc1.setAtomSetRGB(setno, doc2From.getAtomSetRGB(setno));
                    }

                    doc1.setAtomSetFont(setno, doc2From.getAtomSetFont(setno));
                }
            }

            for (int i = 0; i < mol2From.getBondCount(); i++) {
                setno = mol2From.getBond(i).getSetSeq();
                if (setno >= 0) {
                    doc1.setBondSetColorMode(setno, doc2From.getBondSetColorMode(setno));
                    if (doc2From.getBondSetColorMode(setno) == SETCOLOR_RGB) {
                        doc1.setBondSetRGB(setno, doc2From.getBondSetRGB(setno));
                    }

                    doc1.setBondSetThickness(setno, doc2From.getBondSetThickness(setno));
                }
            }
        }
    }

    public static void copyDefaultSetColor(MDocument tsrc, Molecule paste) {
        if (paste == null) {
            return;
        }

        // A null paste returns above; a paste without a document gets a new MDocument built around
        // it, and set 0 is written into that document.
        MDocument doc = paste.getDocument();

        if (doc == null) {
            doc = new MDocument(paste);
        }

        // Both the atom and bond styles of set 0 are copied only when tsrc has an atom set color
        // mode, so a tsrc with only bond styling contributes nothing.
        if (tsrc != null && tsrc.isAtomSetColorModeSet()) {
            doc.setAtomSetColorMode(0, tsrc.getAtomSetColorMode(0));
            if (tsrc.getAtomSetColorMode(0) == SETCOLOR_RGB) {
                doc.setAtomSetRGB(0, tsrc.getAtomSetRGB(0));
            }

            doc.setAtomSetFont(0, tsrc.getAtomSetFont(0));

            doc.setBondSetColorMode(0, tsrc.getBondSetColorMode(0));
            if (tsrc.getBondSetColorMode(0) == SETCOLOR_RGB) {
                doc.setBondSetRGB(0, tsrc.getBondSetRGB(0));
            }

            doc.setBondSetThickness(0, tsrc.getBondSetThickness(0));
        }
    }
}
