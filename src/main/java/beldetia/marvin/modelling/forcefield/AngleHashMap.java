package beldetia.marvin.modelling.forcefield;

public class AngleHashMap {
}
