package beldetia.util;

public interface ErrorProcessor {
}
