package beldetia.marvin.modelling.mm;

public abstract class ForceField {
}
