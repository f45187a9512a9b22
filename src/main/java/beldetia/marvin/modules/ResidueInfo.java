package beldetia.marvin.modules;

public class ResidueInfo {
}
