package beldetia.marvin.modelling.struc;

public class myMolecule {
}
