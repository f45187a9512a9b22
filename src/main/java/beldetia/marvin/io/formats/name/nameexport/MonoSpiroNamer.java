/*
 * Names a spiro assembly from the ring systems listed as connections of ring system 0.
 * computePartNames names each system, tags it with the spiro atom it shares, and inserts it in
 * sorted order. The locant hooks use no prime and take the first locant from the first component's
 * first local spiro atom.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;
import beldetia.util.IntVector;

/**
 * Name generator for spiro-connected rings.
 */
public class MonoSpiroNamer extends UnbranchedSpiroNamer
{
    MonoSpiroNamer(RingSystemRecognizer.RingTree rt, Molecule m) 
    {
        super(rt, m);
    }

    @Override
    void computePartNames()
    {
        RingSystem rs = tree.ringSystems[0];
        GeneralSpiroNamer.NameComponent comp = nameRingSystem(0, rs);
        IntVector connections = rs.connections;
        for (int i = 0; i < connections.size(); i++)
        {
            int nextIdx = connections.get(i);
            int braceAtom = rs.spiroAtoms.get(i);
            // Ring system 0 gets only the first spiro atom and is inserted once, so with no
            // connections it is never inserted.
            if (i == 0)
            {
                comp.addSpiroAtom(braceAtom);
                insertSorted(comp);
            }
            comp = nameRingSystem(nextIdx, tree.ringSystems[nextIdx]);
            comp.addSpiroAtom(braceAtom);
            insertSorted(comp);
        }
    }
    
    @Override
    protected String getFirstPrime(int order, String baseName)
    {
        return "";
    }

    @Override
    int getFirstSpiroLocant(int order, IntVector spiroAtoms, int[] labels)
    {
        return labels[((GeneralSpiroNamer.NameComponent) components.get(0)).localSpiroAtoms.get(0)];
    }

    @Override
    int getSecondSpiroLocant(int order, IntVector connections, int[] labels)
    {
        return labels[connections.get(0)];
    }
}
