package beldetia.util;

public class MolHandler {
}
