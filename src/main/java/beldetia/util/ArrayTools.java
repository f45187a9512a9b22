package beldetia.util;

public class ArrayTools {
}
