package beldetia.marvin.modelling.debug;

public class Printouts {
}
