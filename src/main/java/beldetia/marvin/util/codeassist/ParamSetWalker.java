/*
 * Iterates over every combination of parameter types for a UserParam array, where each parameter's
 * type string lists alternatives separated by '/'. The constructor splits each type into its
 * alternatives and starts one counter per parameter at 0. next builds a UserParam array from the
 * current counters, copying each parameter's other properties, then advances the counters like an
 * odometer through inc, with the first parameter changing fastest. endReached is set once the last
 * parameter wraps, which ends the iteration.
 */
package beldetia.marvin.util.codeassist;

import beldetia.jep.UserParam;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/*
 * Creates Iterator of Parameter (UserParam[]) sets by the type of the parameters.
 * Each parameter type is split at '/', and every combination of the alternatives
 * is returned, the first parameter changing fastest.
 */
class ParamSetWalker implements Iterator<UserParam[]> {

	private final List<List<String>> params;
	private final UserParam[] userParams;
	private int[] indexes;
	private boolean endReached;

	public ParamSetWalker(UserParam[] uParams) {
		userParams = uParams;
		params = new ArrayList<>();
		indexes = new int[userParams.length];
		for (int i = 0; i < uParams.length; i++) {
            String[] split = uParams[i].getType().split("/");
            params.add(new ArrayList<String>());
            for (int j = 0; j < split.length; j++) {
                params.get(i).add(split[j]);
            }
			indexes[i] = 0;
		}
		endReached = false;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

	public boolean hasNext() {
		return !endReached;
	}
	
    /**
     * Adds one at idx and carries into idx+1 on wrap. For types "a/b" and "c", the counters go
     * [0,0] to [1,0]; the next call wraps both to 0, reaches idx 2 and sets endReached, so exactly
     * two sets are produced.
     */
    private void inc(int idx) {
        if (idx < indexes.length) {
            if (indexes[idx] + 1 < params.get(idx).size()) {
                indexes[idx]++;
            } else {
                indexes[idx] = 0;
                inc(idx + 1);
            }
        } else {
        	endReached = true;
        }
    }

	public UserParam[] next() {
		if (endReached) {
			throw new NoSuchElementException();
		}
		// With no parameters, the first call returns an empty array and inc(0) immediately sets
		// endReached.
		UserParam[] ret = new UserParam[params.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = new UserParam(userParams[i].getName(), 
                                    params.get(i).get(indexes[i]),
                                    userParams[i].isMandatory(),
                                    userParams[i].isMultiple(),
                                    userParams[i].getDefaultValue());
        }
        inc(0);
		return ret;
	}
	
}
