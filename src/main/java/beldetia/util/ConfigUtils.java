package beldetia.util;

public class ConfigUtils {
}
