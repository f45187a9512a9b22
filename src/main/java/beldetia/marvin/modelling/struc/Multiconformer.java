package beldetia.marvin.modelling.struc;

public interface Multiconformer {
}
