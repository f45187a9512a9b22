package beldetia.marvin.modules;

public class LonePairCounter {
}
