/*
 * Names a fused ring system that splits into exactly two cyclic components, as attached prefix,
 * bracketed fusion descriptor, then base name. create rejects input without two components, a
 * linear ring order and a consistent numbering start. The constructor sorts the components so
 * index 0 is the base and index 1 the attached one. recognize supplies candidate numberings of the
 * whole system. nameDescriptor builds a Fusion for the shared edge, picks a numbering for each
 * component and prints the pieces in order.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.Comparator;

/**
 * ortho condensed ring systems.
 */
public class GeneralFusedRingSystem extends SimplePart {
    /**
     * Ring system supplying the linear ring order, angles between rings and whole-system
     * numberings.
     */
    RingSystem rs;
    /**
     * outside ring order index.
     */
    int[] ringOrder;

    /**
     * the two ring components.
     */
    SimplePart[] components;
    /**
     * atom index that must get locant 1, or -1 if unrestricted.
     */
    int numberingStart;
    /**
     * second atom index that may get locant 1, or -1 if none.
     */
    int secondNumberingStart;

    /**
     * Returns null rather than throwing when the molecule is outside what this class handles. That
     * means not exactly two cyclic components, no linear ring order, or getNumberingStart
     * reporting -2.
     */
    public static SimplePart create(Molecule mol, int[] indexMap, RingSystem rs) {
        SimplePart[] components = Search.getCyclicComponents(mol, indexMap);
        if (components == null || components.length != 2) {
            return null;
        }
        // we assume only ortho condensation and only 2 parts
        int[] ringOrder = rs.getLinearFusedRings();
        if(ringOrder == null)
            return null;
        int numberingStart = getNumberingStart(ringOrder, rs);
        // sanity
        if (numberingStart == -2)
            return null;

        // Only a three-ring order has an angle across all three rings, and its atom becomes an
        // alternative locant-1 start used by recognize.
        int secondNumberingStart = -1;
        if (ringOrder.length == 3)
            secondNumberingStart = rs.computeAngle(ringOrder[0],
                            ringOrder[1], ringOrder[2]);

        return new GeneralFusedRingSystem(mol, indexMap, rs, ringOrder,
                        components, numberingStart, secondNumberingStart);

    }

    /**
     * numberingStart of the ring system.
     *
     * @param ringOrder
     * @param rs
     *
     * @return the numberingStart Value. -2 if sanity check fails
     */
    private static int getNumberingStart(int[] ringOrder, RingSystem rs) {
        // Walks ring triples from the end of the order toward the start; computeAngle returning -1
        // means that triple has no angle atom. The result is -1 when no triple has one, which
        // always holds for fewer than three rings because the loop never runs. It is the angle
        // atom when only the triple at i == 2 has one, and -2 when an angle is found at any later
        // position.
        int numberingStart = -1;
        for (int i = ringOrder.length; --i >= 2;) {
            int angle;
            if (i == 2)
                angle = rs.computeAngle(ringOrder[i], ringOrder[i - 1],
                                ringOrder[i - 2]);
            else
                angle = rs.computeAngle(ringOrder[i - 2], ringOrder[i - 1],
                                ringOrder[i]);
            if (angle == -1) {
                continue;
            }
            // sanity. has competition and not the end
            if (i != 2 && i != ringOrder.length)
                return -2;
            if (numberingStart != -1)
                return -2;
            numberingStart = angle;
        }
        return numberingStart;
    }

    GeneralFusedRingSystem(Molecule mol, int[] indexMap, RingSystem rs,
                    int[] ringOrder, SimplePart[] components,
                    int numberingStart, int secondNumberingStart) {
        super(mol, indexMap);
        this.rs = rs;
        this.ringOrder = ringOrder;
        this.components = components;
        this.numberingStart = numberingStart;
        this.secondNumberingStart = secondNumberingStart;
        // Sorting here decides which component is base and which is attached before any naming
        // happens.
        sortComponents();
    }

    /**
     * sorts the components in dictionary order
     */
    void sortComponents() {
        // Dictionary.dictionaryOrder compares the components' molecules; after sorting, index 0 is
        // named as the base and index 1 as the attached prefix.
        Arrays.sort(components, new Comparator<SimplePart>() {
            @Override
            public int compare(SimplePart o1, SimplePart o2) {
                return Dictionary.dictionaryOrder(o1.originalMolecule,
                                o2.originalMolecule);
            }

        });
    }

    @Override
    String nameDescriptor(int[] lowestLocant,
                    int[] mainChainLowestLocant, boolean first,
                    boolean orderingDisabled) {
        // Order matters: bestParentNumbering may swap the Fusion's child atoms and sets its
        // symmetrical flag. bestAttachedNumbering and print then depend on both.
        StringBuffer name = new StringBuffer();
        Fusion f = fusion(components[1], components[0]);
        int[] mainChain = f.bestParentNumbering(components[0]
                        .bestNumberings(false));
        int[] min = f.bestAttachedNumbering(components[1]);
        components[1].namePrefix(null, min, true, true, true, name);
        attachedComponentName(components[1], min, name);
        // benzo takes no locants of its own: benzo[g]quinoline
        f.print(components[1].isBenzene() ? null : min, mainChain, name);

        // The base's own prefixes and name use the chosen parent numbering and come last.
        components[0].namePrefix(null, mainChain, true, true, true, name);
        name.append(components[0].nameDescriptor(null, mainChain,
                        false, orderingDisabled, true));

        return name.toString();
    }

    @Override
    int[][][] recognize() {
        // Each row is one numbering of the whole system indexed by atom, and each returned entry
        // pairs a null with such a row.
        int[][] linearNumbering = rs.linearFusedNumberings(ringOrder,
                        originalMolecule.getAtomCount());
        for (int i = linearNumbering.length; --i >= 0;) {
            Util.waitForDisplay();
        }
        // With two starts, result[0] holds a numbering giving numberingStart locant 1 and
        // result[1] one giving secondNumberingStart locant 1. Because the loop runs downward, the
        // lowest matching row wins, and a missing one raises Failure.
        if (secondNumberingStart != -1) {
            int[][][] result = new int[2][][];
            for (int i = linearNumbering.length; --i >= 0;) {
                if (linearNumbering[i][numberingStart] == 1)
                    result[0] = new int[][] { null, linearNumbering[i] };
                if (linearNumbering[i][secondNumberingStart] == 1)
                    result[1] = new int[][] { null, linearNumbering[i] };
            }
            if (result[0] == null || result[1] == null)
                throw new IUPACNamer.Failure("Expected numbering not found");
            return result;
        } else if (numberingStart != -1) {
            // contains 1 started numbering. not neccesserily best
            int[][][] result = new int[1][][];
            // A single fixed start keeps only one candidate, the lowest-index row that puts locant
            // 1 on numberingStart.
            for (int i = linearNumbering.length; --i >= 0;) {
                if (linearNumbering[i][numberingStart] == 1)
                    result[0] = new int[][] { null, linearNumbering[i] };
            }
            if (result[0] == null)
                throw new IUPACNamer.Failure("Expected numbering not found");
            return result;
        }
        // best numberings of all possibilities.
        int[][][] result = new int[linearNumbering.length][][];

        // Unrestricted: every linear numbering is a candidate.
        for (int i = linearNumbering.length; --i >= 0;) {
            result[i] = new int[][] { null, linearNumbering[i] };
        }
        return result;
    }

    /**
     * appends the fusion prefix name of an attached component. The
     * components are already numbered.
     *
     * @param component
     * @param numbering
     * @param buf
     */
    void attachedComponentName(SimplePart component, int[] numbering,
                    StringBuffer buf) {
        // Listed names get their fusion prefix form. A cycloalkane drops its last two letters, so
        // cyclohexane gives cyclohexa. Any other name gets o appended through Util's vowel
        // handling.
        String name = component
                        .nameDescriptor(null, numbering, false, false);
        if (name == "anthracene") {
            buf.append("anthra");
        } else if (name == "benzene") {
            buf.append("benzo");
        } else if (name == "furan") {
            buf.append("furo");
        } else if (name == "pyridine") {
            buf.append("pyrido");
        } else if (name == "thiophene") {
            buf.append("thieno");
        } else if (name == "naphthalene") {
            buf.append("naphtho");
        } else if (name == "phenanthrene") {
            buf.append("phenantho");
        } else if (name == "imidazole") {
            buf.append("imidazo");
        } else if (name == "pyrimidine") {
            buf.append("pyrimido");
        } else if (name.startsWith("cyclo") && name.endsWith("ane")) {
            buf.append(name.substring(0, name.length() - 2));
        } else {
            buf.append(name);
            Util.appendRemovingVowel("o", buf);
        }
    }

    // Part overrides
    @Override
    boolean ignoreHeteroAtoms() {
        // Fixed answers for this fused system: hetero atoms are not handled separately, the name
        // counts as retained, the base is not saturated and hydro prefixes are not used.
        return true;
    }

    @Override
    boolean hasRetainedName() {
        return true;
    }

    @Override
    boolean hasSaturatedBase() {
        return false;
    }

    @Override
    boolean noHydro() {
        return true;
    }

    // --- here lies the Fusion
    /**
     * inner class fusion cover an edge and its numbering
     */
    private static class Fusion {

        /**
         * child1 and child2 are the fusion atoms' positions in the attached component's numbering
         * arrays, and parent1 and parent2 the matching positions in the base. Each childN pairs
         * with parentN, and symmetrical records that another base numbering tied for the lowest
         * fusion locant.
         */
        int child1, child2, parent1, parent2;
        boolean symmetrical;

        void print(int[] attachedLowestLocant, int[] mainChainLowestLocant,
                        StringBuffer name) {
            // Prints nothing when both arguments are null. Otherwise it prints two attached
            // locants, a dash and the base letter, shaped like [2,3-b], or only [b] when the
            // attached locants are null.
            if (attachedLowestLocant == null && mainChainLowestLocant == null) {
                return;
            }
            name.append('[');
            if (attachedLowestLocant != null) {
                // With a symmetric base the attached locants may be listed either way, so the
                // lower one goes first.
                if (symmetrical
                                && attachedLowestLocant[child2] < attachedLowestLocant[child1]) {
                    // interchange child1 and child2
                    int t = child2;
                    child2 = child1;
                    child1 = t;
                }
                name.append(Util.locant(attachedLowestLocant[child1]))
                                .append(',').append(
                                                Util.locant(attachedLowestLocant[child2]));
                if (mainChainLowestLocant != null) {
                    name.append('-');
                }
            }
            if (mainChainLowestLocant != null) {
                name.append(parentLetter(mainChainLowestLocant));
            }
            name.append(']');
        }

        private int parentLocant(int[] mainChainLowestLocant) {
            // Locant numbers 1 and 6 are more than one apart (6 > 1 + 1), so the locant at 6 is
            // returned. Adjacent numbers such as 2 and 3 return the smaller value.
            int min1 = Util.getNumber(mainChainLowestLocant[parent1]);
            int min2 = Util.getNumber(mainChainLowestLocant[parent2]);
            // locant numbers more than one apart: take the larger one
            if (min1 > min2 + 1)
                return mainChainLowestLocant[parent1];
            if (min2 > min1 + 1)
                return mainChainLowestLocant[parent2];
            // otherwise choose the lowest
            return Math.min(mainChainLowestLocant[parent1],
                            mainChainLowestLocant[parent2]);
        }

        char parentLetter(int[] mainChainLowestLocant) {
            int fusionLocant = parentLocant(mainChainLowestLocant);
            // The letter starts from the fusion locant value, so 4 gives 'd' when nothing else
            // counts. It moves one letter further for each lettered locant whose number is at or
            // below that value.
            int ri = 'a' + fusionLocant - 1;
            // number of lettered locants up to the fusion
            for (int i = mainChainLowestLocant.length; --i >= 0;) {
                if (Util.getLetter(mainChainLowestLocant[i]) == '\0') {
                    // counting only lettered locants
                    continue;
                }
                if (Util.getNumber(mainChainLowestLocant[i]) <= fusionLocant) {
                    ri++;
                }
            }
            return (char) ri;
        }

        int[] bestAttachedNumbering(SimplePart attached) {
            // Starting from the first candidate, keeps the numbering with the lowest locant at
            // child1, with ties broken at child2.
            int[][][] minimals = attached.bestNumberings(false);
            int[] min = minimals[0][1];
            for (int i = minimals.length; --i >= 1;) {
                int[] current = minimals[i][1];
                if (current[child1] < min[child1]
                                || (current[child1] == min[child1] && current[child2] < min[child2]))
                    min = current;
            }
            return min;
        }

        int[] bestParentNumbering(int[][][] minimals) {
            // numbering with the ring fusion as low as possible
            int[] min = minimals[0][1];
            symmetrical = false;
            for (int i = minimals.length; --i >= 1;) {
                int[] current = minimals[i][1];
                if (parentLocant(current) < parentLocant(min)) {
                    min = current;
                    symmetrical = false;
                } else if (parentLocant(current) == parentLocant(min)) {
                    // when there is symmetry all n-1 equal mimimum
                    // representation.
                    symmetrical = true;
                }
            }
            // swap so that parent1 holds the fusion locant
            if (min != null && parentLocant(min) == min[parent2]) {
                int t = parent2;
                parent2 = parent1;
                parent1 = t;
                t = child2;
                child2 = child1;
                child1 = t;
            }

            return min;
        }
    }

    /**
     * returning two lowest edges joining 2 cycles
     *
     * @param child smaller dictionary order first
     * @param parent smaller index (old numbering) first
     */
    Fusion fusion(SimplePart child, SimplePart parent) {
        // Util.intersectionIndexes is asked for two shared atoms. Entries 1 and 3 are used
        // directly as child positions, while entries 2 and 4 are looked up as atoms of the parent
        // and converted to indices in its original molecule.
        Fusion f = new Fusion();
        int[] labels = Util.intersectionIndexes(child.atomIndexMap,
                        parent.atomIndexMap, 2);
        f.child1 = labels[1];
        f.child2 = labels[3];

        MolAtom parent1 = parent.getAtom(labels[2]);
        MolAtom parent2 = parent.getAtom(labels[4]);
        f.parent1 = parent.originalMolecule.indexOf(parent1);
        f.parent2 = parent.originalMolecule.indexOf(parent2);
        return f;
    }
}
