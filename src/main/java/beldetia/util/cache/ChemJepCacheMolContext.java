package beldetia.util.cache;

import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;

import org.nfunk.jep.ParseException;

/**
 * Pools of compiled chemical terms expressions (for molecule context), one pool per
 * expression, so an expression is compiled once per thread using it.
 */
public class ChemJepCacheMolContext extends CachedPools {

    private static final ChemJepCacheMolContext INSTANCE = new ChemJepCacheMolContext();

    private ChemJepCacheMolContext() {
    }

    protected Object createPoolItem(Object key) throws Exception {
        return new Evaluator().compile((String) key, MolContext.class);
    }

    /**
     * Takes a compiled expression from the pool, or compiles it.
     * @throws ParseException if the expression cannot be compiled
     */
    public static ChemJEP getCreateChemJep(String expression) throws ParseException {
        try {
            return (ChemJEP) INSTANCE.getCreatePoolItem(expression);
        } catch (ParseException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            ParseException pe = new ParseException(e.getMessage());
            pe.initCause(e);
            throw pe;
        }
    }

    /**
     * Gives a compiled expression back to the pool after use.
     */
    public static void recycleChemJep(String expression, ChemJEP chemJep) {
        INSTANCE.recyclePoolItem(expression, chemJep);
    }
}
