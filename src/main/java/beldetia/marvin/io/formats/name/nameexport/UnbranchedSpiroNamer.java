package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;
import beldetia.util.IntVector;

/**
 * Names a row of ring systems joined by spiro atoms (dispiro, trispiro...): the components are
 * named from one end of the row to the other, each with the spiro atom towards the next component
 * first and the one towards the previous component last.
 */
class UnbranchedSpiroNamer extends GeneralSpiroNamer {

    UnbranchedSpiroNamer(RingSystemRecognizer.RingTree tree, Molecule m) {
        super(tree, m);
    }

    void computePartNames() {
        RingSystem[] systems = tree.ringSystems;
        int start = 0;
        for (int i = 0; i < systems.length; i++) {
            if (systems[i].connections.size() == 1) {
                start = i;
                break;
            }
        }
        int previous = -1;
        int previousSpiro = -1;
        int current = start;
        for (int count = 0; count < systems.length && current != -1; count++) {
            RingSystem rs = systems[current];
            GeneralSpiroNamer.NameComponent comp = nameRingSystem(current, rs);
            int next = -1;
            int nextSpiro = -1;
            for (int i = 0; i < rs.connections.size(); i++) {
                if (rs.connections.get(i) != previous) {
                    next = rs.connections.get(i);
                    nextSpiro = rs.spiroAtoms.get(i);
                    break;
                }
            }
            if (nextSpiro != -1) {
                comp.addSpiroAtom(nextSpiro);
            }
            if (previousSpiro != -1) {
                comp.addSpiroAtom(previousSpiro);
            }
            components.add(comp);
            previous = current;
            previousSpiro = nextSpiro;
            current = next;
        }
    }

    /**
     * Locant of the spiro atom towards the next component.
     */
    int getFirstSpiroLocant(int order, IntVector spiroAtoms, int[] labels) {
        return labels[spiroAtoms.get(0)];
    }

    /**
     * Locant of the spiro atom towards the previous component.
     */
    int getSecondSpiroLocant(int order, IntVector spiroAtoms, int[] labels) {
        return labels[spiroAtoms.get(spiroAtoms.size() - 1)];
    }
}
