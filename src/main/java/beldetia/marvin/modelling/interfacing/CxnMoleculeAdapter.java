/*
 * Routes a calculation to one of two adapters that both wrap the same base calculation. Inputs the
 * reaction adapter recognises go to a reaction adapter built on first use. All other inputs go to
 * the multi-fragment adapter made in the constructor.
 */
package beldetia.marvin.modelling.interfacing;

public class CxnMoleculeAdapter extends InvokeCalculation {
     
    // wrapped calculation, passed on to the adapters
    private InvokeCalculation base = null;

    // internal multi-frag adapter used when no reactions exist
    private MultifragMoleculeAdapter mfa = null;

    // internal reaction adapter used when reactions exist
    private RxnMoleculeAdapter rma = null;
    
    public CxnMoleculeAdapter(InvokeCalculation _base) {
        // The printer is taken from the base before the null check on vp that follows, so messages
        // print only when the base has a printer.
        super.setVerbosePrinter(_base.getVerbosePrinter());
        if (vp != null) vp.print("CxnMoleculeAdapter constructed");
        base = _base;
        mfa = new MultifragMoleculeAdapter(base);
    }

    public CalculationResult invoke(CalculationInput any,boolean fullSearch) 
                    throws CalculationAbortedException, CalculationFailedException {
        // The descriptor is cast to CxnMoleculeInput, so another descriptor type throws
        // ClassCastException here; fullSearch reaches only the multi-fragment branch.
        if (RxnMoleculeAdapter.isRxnMolecule((CxnMoleculeInput) any.getInputDescriptor())) {
            if (vp != null) vp.print("Invoke on RxnMolecule");
            if (rma == null) rma = new RxnMoleculeAdapter(base);
            return rma.invoke(any);
        } else {
            if (vp != null) vp.print("Invoke on Multifrag");
            return mfa.invoke(any,fullSearch);
        }
    }

}
