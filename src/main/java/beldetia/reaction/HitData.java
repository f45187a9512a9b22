package beldetia.reaction;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The hit of one reaction component on its reactant: pairs of reaction map and
 * reactant atom index. A negative atom index -a stands for an implicit hydrogen
 * of atom a, and <code>Integer.MIN_VALUE</code> for an implicit hydrogen of atom 0.
 * Two hit data are equal when they hold the same pairs in the same order.
 */
class HitData implements Serializable {

    private int[] maps = new int[8];

    private int[] atomIndexes = new int[8];

    private int size = 0;

    void add(int map, int atomIndex) {
        if (size == maps.length) {
            maps = Arrays.copyOf(maps, 2 * size);
            atomIndexes = Arrays.copyOf(atomIndexes, 2 * size);
        }
        maps[size] = map;
        atomIndexes[size] = atomIndex;
        size++;
    }

    int size() {
        return size;
    }

    int getMap(int i) {
        return maps[i];
    }

    int getAtomIndex(int i) {
        return atomIndexes[i];
    }

    public boolean equals(Object o) {
        if (!(o instanceof HitData)) {
            return false;
        }
        HitData hd = (HitData) o;
        if (hd.size != size) {
            return false;
        }
        for (int i = 0; i < size; i++) {
            if (maps[i] != hd.maps[i] || atomIndexes[i] != hd.atomIndexes[i]) {
                return false;
            }
        }
        return true;
    }

    public int hashCode() {
        int h = size;
        for (int i = 0; i < size; i++) {
            h = 31 * h + maps[i];
            h = 31 * h + atomIndexes[i];
        }
        return h;
    }
}
