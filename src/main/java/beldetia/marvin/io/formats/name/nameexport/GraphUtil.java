/*
 * Finds the longest simple paths between marked bridge-point atoms of a molecule graph. A
 * depth-first search from each bridge point walks through atoms that are neither endpoints nor
 * avoided. Each time it reaches another endpoint, addLongest keeps the path only if it is at least
 * as long as those already kept.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.util.JavaLangUtil;
import beldetia.struc.MoleculeGraph;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

abstract class GraphUtil {
  public static int[][] longestBridges(MoleculeGraph g, BitSet bridgePoints, BitSet avoided) {
    ArrayList result = new ArrayList();
    for (int pp = JavaLangUtil.nextSetBit(bridgePoints, 0); pp >= 0; pp = JavaLangUtil.nextSetBit(bridgePoints, pp + 1)) {
      findLongestBridges(g, bridgePoints, avoided, pp, new BitSet(), new IntVector(), result);
    }
    return Util.intArrayArray(result);
  }
  
  private static void findLongestBridges(MoleculeGraph g, BitSet endpoints,
      BitSet avoided, int current, BitSet state, IntVector path, List result) {
    path.add(current);
    state.set(current);
    int[] ligands = g.getCtab()[current];
    for (int index = 0; index < ligands.length; ++index) {
      int next = ligands[index];
      if (!state.get(next)) {
        // The endpoint test comes first, so an avoided endpoint still closes a path.
        if (endpoints.get(next)) {
          // next is an endpoint, save
          path.add(next);
          addLongest(path.toArray(), result);
          path.removeLast();
        } else if (avoided == null || !avoided.get(next)) {
          findLongestBridges(g, endpoints, avoided, next, state, path, result);
        }
      }
    }
    // Unmarking on return lets other paths reuse the atom; every simple path is enumerated, so
    // each bridge is found once from each end.
    state.clear(current);
    path.removeLast();
  }
  
  static void addLongest(int[] bridge, List result) {
    // With a 3-atom path kept, a 5-atom bridge clears the list, a 3-atom one joins it, and a
    // 2-atom one is ignored.
    if (!result.isEmpty()) {
      int leng = ((int[])result.get(0)).length;
      if (bridge.length < leng) {
        return;
      }
      if (bridge.length > leng) { // longer!
        result.clear();
      }
    }
    result.add(bridge);
  }
  

}
