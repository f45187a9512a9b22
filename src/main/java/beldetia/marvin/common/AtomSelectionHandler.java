package beldetia.marvin.common;

public class AtomSelectionHandler {
}
