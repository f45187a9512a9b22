package beldetia.marvin.modelling.forcefield;

import beldetia.struc.Molecule;

import java.util.LinkedList;

/** A class for storing Molecule objects in a queue.
 */
public class MoleculeQueue {

    /**
     * Guarded by this object's monitor; every access goes through the synchronized methods below.
     */
    LinkedList<Molecule> queue = new LinkedList<Molecule>();

    /** Add a Molecule to the queue.
     * @param molecule Molecule to add.
     */
    public synchronized void addMolecule(Molecule molecule) {
        queue.addLast(molecule);
        // Wakes one waiting consumer; one molecule added can satisfy at most one taker.
        notify();
    }

    /** 
     * Get a Molecule from the queue.
     * @return The molecule stored for the longest time.
     * @throws InterruptedException
     */
    public synchronized Molecule getMolecule() throws InterruptedException {
        // A loop rather than an if, so a spurious wakeup or a consumer that lost the race waits
        // again instead of removing from an empty list.
        while (queue.isEmpty()) {
            wait();
        }
        return queue.removeFirst();
    }
}
