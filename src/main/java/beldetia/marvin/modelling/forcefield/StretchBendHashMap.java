package beldetia.marvin.modelling.forcefield;

import beldetia.marvin.modelling.forcefield.mmff94.ExtraStretchBendParameters;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StretchBendHashMap extends FFProviderHM {

    public StretchBendHashMap(FFProvider.FFProviderTools ffpt) {
        super(ffpt);
    }

    /**
     * Returns the stretch-bend parameter object with the given sbt type and given atoms.
     * @param  sbt  Stretch-Bend Type
     * @param  indeces  Atom indices of involved atoms in the stretch-bend. I-J-K or K-J-I order holds
     * @return The corresponding stretch-bend parameter object if present in the params, or the extra stretch-bend parameter object if not.
     */
    public FFComponentProvider getParams(int sbt, int[] indeces) {
        // The atom types computed here are not used by the lookups below, which take the indices
        // directly.
        int[] at = new int[indeces.length];
        for (int i = 0; i < indeces.length; i++) {
            at[i] = ffpt.getAtomType(indeces[i]);
        }
        // Keys start with the stretch-bend type, so the same atoms under different types are
        // stored separately.
        if (getParams(sbt + " " + getKeyForIndeces(indeces)) != null) {
            return getParams(sbt + " " + getKeyForIndeces(indeces));
        } else { //Can't find stretch bend parameter in params. Look for coressponding extra stretch-bend parameter
            // Without a matching entry the lookup falls back to the extra provider; the result may
            // be null if that has none either.
            return (ExtraStretchBendParameters) extraComponentProviderHM.getParams(indeces);
        }
    }

    public void xmlImport(XMLParser xmlp) {

        NodeList n;
        n = xmlp.readParameters("stretch-bend");
        for (int i = 0; i < n.getLength(); i++) {
            StretchBendParameters svp = new StretchBendParameters(ffpt);
            svp.setSbt(Integer.parseInt(((Element) n.item(i)).getAttribute("SBT")));
            svp.setI(Integer.parseInt(((Element) n.item(i)).getAttribute("i")));
            svp.setJ(Integer.parseInt(((Element) n.item(i)).getAttribute("j")));
            svp.setK(Integer.parseInt(((Element) n.item(i)).getAttribute("k")));
            svp.setKbaIJK(Double.parseDouble(((Element) n.item(i)).getAttribute("kbaIJK")));
            svp.setKbaKJI(Double.parseDouble(((Element) n.item(i)).getAttribute("kbaKJI")));
            svp.setSource(((Element) n.item(i)).getAttribute("source"));
            // Key format is "sbt i j k" with attributes in file order.
            addParams(svp.sbt + " " + svp.getI() + " " + svp.getJ() + " " + svp.getK(), svp);
        }
    }
}
