package beldetia.marvin.modelling.linalg.internals;

public interface ChangeCorrector {
}
