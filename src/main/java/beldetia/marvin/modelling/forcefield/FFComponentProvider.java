package beldetia.marvin.modelling.forcefield;

public interface FFComponentProvider {
}
