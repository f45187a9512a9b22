package beldetia.marvin.io.formats.name.nameexport;

/**
 * Decides which of two numberings of a part is preferred. A numbering maps each atom index of the
 * part to its locant.
 */
abstract class NumberingComparator {

    /**
     * @return negative if numbers1 is preferred, positive if numbers2 is, 0 if they are equal in
     *         every rule
     */
    abstract int compare(int[] numbers1, int[] numbers2);
}
