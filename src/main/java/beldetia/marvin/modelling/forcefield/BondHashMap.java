package beldetia.marvin.modelling.forcefield;

public class BondHashMap {
}
