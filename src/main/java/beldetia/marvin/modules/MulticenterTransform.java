package beldetia.marvin.modules;

public class MulticenterTransform {
}
