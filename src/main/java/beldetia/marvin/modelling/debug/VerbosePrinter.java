package beldetia.marvin.modelling.debug;

public interface VerbosePrinter {
}
