package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StereoNumber;
import beldetia.marvin.io.formats.name.nameimport.parse.data.AminoAcid;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;

/**
 * D-, L- and DL- descriptors ("L-alanine", "N-acetyl-D-serine") set the configuration of an amino
 * acid. A descriptor found on another node is handed down to its amino acid substituent; on the
 * amino acid it becomes the configuration and leaves the stereo locants.
 */
public class DLConfigChecker implements Refactoring<Structure> {

    public boolean checkTree(Structure parent) {
        boolean changed = false;
        StereoNumber dl = removeDL(parent);
        if (dl != null) {
            Structure target = parent instanceof AminoAcid ? parent : findAminoAcid(parent);
            if (target instanceof AminoAcid) {
                ((AminoAcid) target).setConfiguration(dl.getStereoData());
                changed = true;
            } else {
                parent.addStereoLocant(dl);
            }
        }
        for (int i = 0; i < parent.substituentCount(); i++) {
            changed |= checkTree(parent.getSubstituent(i));
        }
        return changed;
    }

    private static StereoNumber removeDL(Structure s) {
        LocantList stereo = s.getStereoLocants();
        for (int i = 0; i < stereo.size(); i++) {
            if (stereo.getLocant(i) instanceof StereoNumber && ((StereoNumber) stereo.getLocant(i)).isDLconfiguration()) {
                return (StereoNumber) stereo.removeLocant(i);
            }
        }
        return null;
    }

    private static Structure findAminoAcid(Structure s) {
        for (int i = 0; i < s.substituentCount(); i++) {
            Structure sub = s.getSubstituent(i);
            if (sub instanceof AminoAcid) {
                return sub;
            }
            Structure deeper = findAminoAcid(sub);
            if (deeper != null) {
                return deeper;
            }
        }
        return null;
    }
}
