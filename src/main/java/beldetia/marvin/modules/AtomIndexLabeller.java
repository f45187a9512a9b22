/*
 * Labels each atom with its one-based index followed by a comma; for example, index 0 gives "1,".
 */
package beldetia.marvin.modules;

import beldetia.marvin.paint.internal.AtomLabelProp;
import beldetia.struc.MolAtom;

public class AtomIndexLabeller extends AtomLabelProp {
    public void appendLabel(StringBuffer buffer, MolAtom atom, int idx) {
        buffer.append(idx + 1);
        buffer.append(",");
    }
}
