/*
 * Generates chemical fingerprints for molecules from the CFParameters held by its CFPDFactory,
 * inheriting all comparison logic from BinaryFPImpl.
 */
package beldetia.clustering.boundary;

import beldetia.descriptors.ChemicalFingerprint;
import beldetia.descriptors.FPRetriever;
import beldetia.struc.Molecule;

class CFPImpl extends BinaryFPImpl {

    CFPImpl(CFPDFactory f)
    {
        super(f);

        if (log.isDebugEnabled())
            log.debug("CFPImpl constructed. Factory: " + f.getClass().getName() + " cfg: " + f.getConfigString());
    }

    public CDescriptor constructDescriptor(Molecule m)
    {
        try{
            // Builds a new fingerprint object for each molecule; the cast holds because the
            // constructor accepts only a CFPDFactory.
            ChemicalFingerprint fp = new ChemicalFingerprint(((CFPDFactory)f).cfp);
            long tbef = System.currentTimeMillis();
            fp.generate(m);
            long taft = System.currentTimeMillis();
            // Generation taking over one second is logged with the structure as SMILES; any
            // failure is logged and returns null.
            if (taft-tbef > 1000 && log.isInfoEnabled())
                log.info("FP generation took " + (taft-tbef) + " ms. Structure: " + m.toFormat("smiles"));
            return new CDescriptorImpl(FPRetriever.getFP(fp));
        }catch (Exception e){
            if (log.isErrorEnabled())
                log.error("Exception constructing descripptor", e);
            return null;
        }
    }
}
