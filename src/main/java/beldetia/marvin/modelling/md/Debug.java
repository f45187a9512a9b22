package beldetia.marvin.modelling.md;

public class Debug {
}
