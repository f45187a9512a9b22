package beldetia.calculations;

public class TopologyAnalyser {
}
