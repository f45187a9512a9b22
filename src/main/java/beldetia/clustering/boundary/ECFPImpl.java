/*
 * Makes extended connectivity fingerprints of molecules using the parameters held by the
 * ECFPDFactory it was built from; other descriptor operations are inherited.
 */
package beldetia.clustering.boundary;

import beldetia.descriptors.ECFP;
import beldetia.descriptors.FPRetriever;
import beldetia.struc.Molecule;

/**
 * Extended connectivity fingerprint descriptors with the parameters of the factory.
 */
class ECFPImpl extends BinaryFPImpl {

    ECFPImpl(ECFPDFactory f) {
        super(f);
        if (log.isDebugEnabled())
            log.debug("ECFPImpl constructed. Factory: " + f.getClass().getName() + " cfg: " + f.getConfigString());
    }

    public CDescriptor constructDescriptor(Molecule m) {
        try {
            ECFP fp = new ECFP();
            // This cast assumes that f is the ECFPDFactory given to the constructor.
            fp.setParameters(((ECFPDFactory) f).cfp);
            fp.generate(m);
            return new CDescriptorImpl(FPRetriever.getFP(fp));
        } catch (Exception e) {
            if (log.isErrorEnabled())
                log.error("Exception constructing descriptor", e);
            return null;
        }
    }
}
