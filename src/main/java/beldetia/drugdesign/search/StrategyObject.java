package beldetia.drugdesign.search;

/**
 * Base class of the objects a drug design search strategy works with (such as fragment
 * databases).
 */
public abstract class StrategyObject {
}
