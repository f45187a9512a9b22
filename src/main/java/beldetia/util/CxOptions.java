package beldetia.util;

public class CxOptions {
}
