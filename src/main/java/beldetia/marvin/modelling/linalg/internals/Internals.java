package beldetia.marvin.modelling.linalg.internals;

public class Internals {
}
