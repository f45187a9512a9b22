package beldetia.marvin.util;

public class MoleculeUtil {
}
