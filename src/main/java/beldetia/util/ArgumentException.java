package beldetia.util;

public class ArgumentException extends Exception {
}
