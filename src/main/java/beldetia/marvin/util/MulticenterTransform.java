package beldetia.marvin.util;

public class MulticenterTransform {
}
