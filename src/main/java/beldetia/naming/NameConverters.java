package beldetia.naming;

import java.util.ArrayList;

public class NameConverters {

    /**
     * converters and priorities are parallel lists kept at the same indices, ordered by descending
     * priority.
     */
    final static ArrayList<NameConverter> converters = new ArrayList<NameConverter>();
    private static final ArrayList<Integer> priorities = new ArrayList<Integer>();

    private NameConverters() {}

    /**
     * Adds a new name converter to the list. If a converter with the same priority is already in the list, then this converter will get the preference.
     *
     * @param converter the converter to add.
     * @param priority  a number used for ordering the converter list: the higher the priority, the earlier the converter is put in the list.
     */
    public static void add(NameConverter converter, int priority) {
        int pos = 0;
        // The scan stops at the first entry whose priority is not higher. A new converter
        // therefore goes before existing ones with equal priority.
        while (pos < converters.size() && priority < priorities.get(pos)) {
            pos++;
        }
        converters.add(pos, converter);
        priorities.add(pos, priority);
    }

    /**
     * Removes the given converter from the list.
     * @param converter the converter instance that must be removed.
     * @return true if the converter was removed successfully.
     */
    public static boolean remove(NameConverter converter) {
        for (int i = 0; i < converters.size(); i++) {
            // Converters are matched by identity, not equals, and only the first match is removed.
            if (converter == converters.get(i)) {
                converters.remove(i);
                priorities.remove(i);
                return true;
            }
        }
        return false;
    }

}
