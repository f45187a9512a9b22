package beldetia.struc;

public class RgMolecule extends Molecule implements RgMoleculeGraphIface {
}
