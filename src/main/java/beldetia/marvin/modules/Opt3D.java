package beldetia.marvin.modules;

public class Opt3D {
}
