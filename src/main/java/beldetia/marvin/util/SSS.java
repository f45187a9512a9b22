package beldetia.marvin.util;

public class SSS {
}
