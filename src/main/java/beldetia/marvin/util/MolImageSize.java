package beldetia.marvin.util;

public class MolImageSize {
}
