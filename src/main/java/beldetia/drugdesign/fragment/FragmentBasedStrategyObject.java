package beldetia.drugdesign.fragment;

/**
 * A strategy object that serves fragments: selections of fragments by their connection
 * types and counts, and the fragments themselves.
 */
public interface FragmentBasedStrategyObject {

    FragmentEnumeration selectExact(int[] connectionTypes, int connLength);

    FragmentEnumeration selectAtLeast(int[] connectionTypes, int connLength, int maxConnections);

    FragmentEnumeration selectAtLeast(int[] connectionTypes, int connLength, int minConnections, int maxConnections);

    FragmentEnumeration selectOneConn(int connectionType, int count, char relationToCount);

    FragmentEnumeration selectRoughly(int[] connectionTypes, int connLength);

    int[] getSegmentBoundaries(int connectionCount);

    int[] getSegmentBoundaries(int lowConnCount, int highConnCount);

    FragmentedMolecule getFragmentClone(int idx);

    FragmentedMolecule getFragment(int idx);

    int getFragmentCount();

    int getMaxConnectionPerFragment();

    FragmentConnectionTypes getFragmentConnectionTypes();
}
