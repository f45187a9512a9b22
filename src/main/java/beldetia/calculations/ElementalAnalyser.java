package beldetia.calculations;

public class ElementalAnalyser {
}
