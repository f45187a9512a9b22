/*
 * Loads per-element angle constants from "angle-extension" XML entries into a map keyed by the
 * atomic number as a string, then builds ExtraAngleParameters for an atom triple from them.
 * xmlImport must run before getParams, because lookups read only hm.
 */
package beldetia.marvin.modelling.forcefield.mmff94;

import beldetia.marvin.modelling.forcefield.FFProvider;
import beldetia.marvin.modelling.forcefield.FFProviderHM;
import beldetia.marvin.modelling.forcefield.XMLParser;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExtraAngleHashMap extends FFProviderHM {
    /**
     * Each value is {Z, C}; a repeated atom key overwrites the earlier pair.
     */
    protected HashMap<String, double[]> hm;

    public ExtraAngleHashMap(FFProvider.FFProviderTools ffpt) {
        super(ffpt);
        hm = new HashMap<String, double[]>();
    }
    
    @Override
    public void xmlImport(XMLParser xp) {
        NodeList extList = xp.readParameters("angle-extension");
        for (int i = 0; i < extList.getLength(); ++i) {
            double[] tmp = new double[2];
            tmp[0] = Double.parseDouble(((Element)extList.item(i)).getAttribute("Z"));
            tmp[1] = Double.parseDouble(((Element)extList.item(i)).getAttribute("C"));
            String atom = ((Element)extList.item(i)).getAttribute("atom");
            hm.put(atom, tmp);
        }
    }
    
    @Override
    public ExtraAngleParameters getParams(int[] atomList) {
        ExtraAngleParameters eap = new ExtraAngleParameters(ffpt);
        String atno;
        atno = Integer.toString(ffpt.getInputMolecule().getAtom(atomList[0]).getAtno());
        eap.setZi(((double[])hm.get(atno))[0]);
        atno = Integer.toString(ffpt.getInputMolecule().getAtom(atomList[1]).getAtno());
        eap.setCj(((double[])hm.get(atno))[1]);
        atno = Integer.toString(ffpt.getInputMolecule().getAtom(atomList[2]).getAtno());
        eap.setZk(((double[])hm.get(atno))[0]);
        return eap;
    }

}
