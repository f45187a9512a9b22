package beldetia.jep.context;

import beldetia.jep.ChemContext;
import beldetia.struc.Molecule;

/**
 * Evaluation context of a structure search filter: the query, the target and the current hit
 * (target atom index of each query atom). Functions without a molecule argument take the target.
 */
public class SearchContext extends ChemContext {

    private static final long serialVersionUID = 1L;

    private Molecule query = null;
    private Molecule target = null;
    private int[] hit = null;

    public void setQuery(Molecule query) {
        this.query = query;
    }

    public Molecule getQuery() {
        return query;
    }

    public void setTarget(Molecule target) {
        this.target = target;
    }

    public Molecule getTarget() {
        return target;
    }

    public void setHit(int[] hit) {
        this.hit = hit;
    }

    public int[] getHit() {
        return hit;
    }

    public Object callback(String name, Object param) {
        if ("mol".equals(name) || "target".equals(name) || "molecule".equals(name)) {
            return target;
        }
        if ("query".equals(name)) {
            return query;
        }
        if ("hit".equals(name)) {
            return hit;
        }
        return null;
    }

    public void clear() {
        query = null;
        target = null;
        hit = null;
    }
}
