package beldetia.util;

public class ConfigTools {
}
