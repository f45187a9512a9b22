/*
 * Imports bond parameters from "bond-extension" XML entries and stores each as an
 * ExtraBondParameters under the key "i j" built from its two atom numbers. getParams finds a
 * bond's entry from the atomic numbers of its atoms. xmlImport fills the store through addParams,
 * and getParams maps atom indices to atomic numbers before using the parent's key and lookup
 * methods.
 */
package beldetia.marvin.modelling.forcefield.mmff94;

import beldetia.marvin.modelling.forcefield.FFComponentProvider;
import beldetia.marvin.modelling.forcefield.FFProvider;
import beldetia.marvin.modelling.forcefield.FFProviderHM;
import beldetia.marvin.modelling.forcefield.XMLParser;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExtraBondHashMap extends FFProviderHM {

    public ExtraBondHashMap(FFProvider.FFProviderTools ffpt) {
        super(ffpt);
    }

    @Override
    public void xmlImport(XMLParser xp) {
        NodeList extList = xp.readParameters("bond-extension");
        for (int i = 0; i < extList.getLength(); ++i) {
            ExtraBondParameters ebp = new ExtraBondParameters(ffpt);
            ebp.setI(Integer.parseInt(((Element)extList.item(i)).getAttribute("i")));
            ebp.setJ(Integer.parseInt(((Element)extList.item(i)).getAttribute("j")));
            ebp.setR0(Double.parseDouble(((Element)extList.item(i)).getAttribute("r0")));
            ebp.setKb(Double.parseDouble(((Element)extList.item(i)).getAttribute("kb")));
            // For i = 6 and j = 8 the key is "6 8".
            addParams(ebp.getI() + " " + ebp.getJ(), ebp);
        }
    }
    
    @Override
    public FFComponentProvider getParams(int[] atomList) {
        // Sized for exactly two atoms; a longer atomList throws ArrayIndexOutOfBoundsException,
        // and a shorter one leaves an atomic number of zero.
        int [] anos = new int[2];
        for (int i = 0; i < atomList.length; ++i) {
            anos[i] = ffpt.getInputMolecule().getAtom(atomList[i]).getAtno();
        }

        return getParams(getKeyForTypes(anos));
    }    

}
