package beldetia.marvin.modelling.md;

public abstract class ForceField {
}
