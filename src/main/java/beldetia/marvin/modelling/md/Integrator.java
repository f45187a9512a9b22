package beldetia.marvin.modelling.md;

public interface Integrator {
}
