package beldetia.marvin.alignment;

import java.io.Serializable;

/**
 * A pairwise term between two nodes, exposing distance, energy and the derivative divided by
 * distance.
 */
interface Interaction extends Serializable, Updatable {
/**
 * two nodes take part in the interaction
 */
   Node getNode1();
   Node getNode2();

   double getDist();
   double getDistSQ();
   double derivateDividedByDist();
   double getEnergy();
}
