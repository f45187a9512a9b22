/*
 * Imports stretch-bend constants from "stretch-bend-extension" XML entries, keyed "i j k" by
 * periodic-table row. getParams finds the entry for an atom triple by converting each atom's
 * atomic number to its row. The two end rows are put in ascending order before the lookup, so one
 * stored entry serves both directions of an angle.
 */
package beldetia.marvin.modelling.forcefield.mmff94;

import beldetia.marvin.modelling.forcefield.FFComponentProvider;
import beldetia.marvin.modelling.forcefield.FFProvider;
import beldetia.marvin.modelling.forcefield.FFProviderHM;
import beldetia.marvin.modelling.forcefield.XMLParser;
import beldetia.struc.Molecule;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExtraStretchBendHashMap extends FFProviderHM {
    public ExtraStretchBendHashMap(FFProvider.FFProviderTools ffpt) {
        super(ffpt);
    }

    @Override
    public void xmlImport(XMLParser xp) {
        NodeList extList = xp.readParameters("stretch-bend-extension");
        for (int i = 0; i < extList.getLength(); ++i) {
            ExtraStretchBendParameters esbp = new ExtraStretchBendParameters(ffpt);
            esbp.setI(Integer.parseInt(((Element)extList.item(i)).getAttribute("i")));
            esbp.setJ(Integer.parseInt(((Element)extList.item(i)).getAttribute("j")));
            esbp.setK(Integer.parseInt(((Element)extList.item(i)).getAttribute("k")));
            esbp.setKbaIJK(Double.parseDouble(((Element)extList.item(i)).getAttribute("kbaIJK")));
            esbp.setKbaKJI(Double.parseDouble(((Element)extList.item(i)).getAttribute("kbaKJI")));
            addParams(esbp.getI() + " " + esbp.getJ() + " " + esbp.getK(), esbp);
        }
    }
    
    @Override
    public FFComponentProvider getParams(int[] atomList) {
        Molecule mol = ffpt.getInputMolecule();
        // Sized for three atoms; a longer list throws ArrayIndexOutOfBoundsException.
        int[] anos = new int[3];
        for (int i = 0; i < atomList.length; ++i) {
            anos[i] = getRowInPeriodicTable(mol.getAtom(atomList[i]).getAtno());
        }
        // Puts the smaller end row first. The swap also reverses the ends of the caller's atomList
        // in place, so the caller sees its atoms reordered to match the key.
        if (anos[0] > anos[2]) {
            int tmp1, tmp2;
            tmp1 = anos[0];
            anos[0] = anos[2];
            anos[2] = tmp1;
            tmp2 = atomList[0];
            atomList[0] = atomList[2];
            atomList[2] = tmp2;
        }
        // Atoms H, C, O give rows 0, 1, 1 and key "0 1 1"; atoms O, C, H give 1, 1, 0, are
        // swapped, and produce the same key.
        return getParams(anos[0] + " "  + anos[1] + " " + anos[2]);
    }    

    /**
     * Rows count from 0: atomic numbers below 3 give 0, 3–10 give 1, 11–18 give 2, 19–36 give 3,
     * 37–54 give 4, and anything higher gives -1.
     */
    private int getRowInPeriodicTable(int anum) {
        if(anum < 3)
            return 0;  
        if(anum < 11)
            return 1; 
        if(anum < 19)
            return 2; 
        if(anum < 37)
            return 3; 
        if(anum < 55)
            return 4; 
        return -1;
    }
}
