package beldetia.util;

public class FindCodeBase {
}
