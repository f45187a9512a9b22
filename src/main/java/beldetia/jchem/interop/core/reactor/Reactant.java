/*
 * Pairs a parsed Molecule with an optional reactant id; InteropReactor writes a non-null id onto
 * the molecule under the id tag for its position. createReactant reads one structure from the
 * given bytes with query mode off and leaves the id null. clone copies the molecule through
 * cloneMolecule and shares the id String, which is immutable.
 */
package beldetia.jchem.interop.core.reactor;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class Reactant implements Cloneable
{
    private Molecule molecule;
    private String reactantId;

    public Reactant(Molecule molecule, String reactantId)
    {
        this.molecule = molecule;
        this.reactantId = reactantId;
    }
    
    public Molecule getMolecule()
    {
        return molecule;
    }
    
    public void setMolecule(Molecule molecule)
    {
        this.molecule = molecule;
    }
    
    public String getReactantId()
    {
        return reactantId;
    }
    
    public void setReactantId(String reactantId)
    {
        this.reactantId = reactantId;
    }
    
    @Override
    public Object clone()
    {
        return new Reactant(molecule.cloneMolecule(), reactantId);
    }

    public static Reactant createReactant(byte[] struct) throws Exception
    {
        InputStream is = new ByteArrayInputStream(struct);
        MolInputStream mis = new MolInputStream(is);
        MolImporter mi = new MolImporter(mis);
        mi.setQueryMode(false);
        return new Reactant(mi.read(), null);
    }
}
