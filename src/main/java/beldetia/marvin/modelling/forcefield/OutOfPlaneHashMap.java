package beldetia.marvin.modelling.forcefield;

import java.util.Arrays;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** A hashtable for storing and searching MMFF out-of-plane parameters.
 *  This class reads out-of-plane parameters from an XMLParser
 *  and stores them in an easily accessible way.
 *
 * This class requires an FFProviderTools object to know the atom types used in a molecule.
 * @see FFProvider.FFProviderTools
 */
public class OutOfPlaneHashMap extends FFProviderHM {

    public OutOfPlaneHashMap(FFProvider.FFProviderTools ffpt) {
        super(ffpt);
    }

    /**
     * Arguments are atom types with j as the central atom; the three outer types are sorted
     * ascending so any order of neighbors finds the same key.
     */
    public FFComponentProvider getParams(int i, int j, int k, int l) {
        int[] indeces = new int[]{i, k, l};
        Arrays.sort(indeces);
        // Keys have the form "a j b c" with a <= b <= c, matching how xmlImport stores i j k l.
        if (getParams(indeces[0] + " " + j + " " + indeces[1] + " " + indeces[2]) != null) {
            return getParams(indeces[0] + " " + j + " " + indeces[1] + " " + indeces[2]);
        } else {
            return null;
        }
    }

    /**
     * atomIndeces holds four atom indices with the central atom second; they are mapped to atom
     * types before lookup.
     */
    public FFComponentProvider getParams(int[] atomIndeces) {
        return getParams(ffpt.getAtomType(atomIndeces[0]), ffpt.getAtomType(atomIndeces[1]), ffpt.getAtomType(atomIndeces[2]), ffpt.getAtomType(atomIndeces[3]));
    }

    @Override
    public void xmlImport(XMLParser xmlp) {

        NodeList n;
        n = xmlp.readParameters("out-of-plane");
        // Each out-of-plane element must carry i, j, k, l and koop attributes; a missing or
        // non-numeric one makes the parse throw NumberFormatException.
        for (int i = 0; i < n.getLength(); i++) {
            OutOfPlaneParameters oopp = new OutOfPlaneParameters(ffpt);
            oopp.setI(Integer.parseInt(((Element) n.item(i)).getAttribute("i")));
            oopp.setJ(Integer.parseInt(((Element) n.item(i)).getAttribute("j")));
            oopp.setK(Integer.parseInt(((Element) n.item(i)).getAttribute("k")));
            oopp.setL(Integer.parseInt(((Element) n.item(i)).getAttribute("l")));
            oopp.setKoop(Double.parseDouble(((Element) n.item(i)).getAttribute("koop")));
            oopp.setSource(((Element) n.item(i)).getAttribute("source"));
            // The key keeps file order, so lookups only hit if the file lists k, i, l sorted as
            // getParams expects.
            addParams(oopp.getI() + " " + oopp.getJ() + " " + oopp.getK() + " " + oopp.getL(), oopp);
        }
    }
}
