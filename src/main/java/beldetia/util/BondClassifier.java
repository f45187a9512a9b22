package beldetia.util;

public class BondClassifier {
}
