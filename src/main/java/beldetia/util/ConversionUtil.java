package beldetia.util;

public class ConversionUtil {
}
