/*
 * Generates structures for the wrapped selection with MinkowskiBuilder and returns the builder's
 * output as a result for the input, with no energies.
 */
package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.build.MinkowskiBuilder;
import beldetia.marvin.modelling.debug.debugPrintout;

public class InvokeMinkowskiCalculation extends InvokeCalculation {

    private CleanSettings settings = null;

    public void setSettings(CleanSettings _settings) {
        settings = _settings;
    }

    public CalculationResult invoke(CalculationInput any,boolean doDynamics) 
                            throws CalculationAbortedException, CalculationFailedException {
        CxnMoleculeInput cxnMI = (CxnMoleculeInput) any;
        
        debugPrintout debug = CleanArgs.getDebug();
        // 48 is passed to the builder as its multi-structure count. When no debug printer exists,
        // a fresh one is used, because the builder is always given a printer.
        int multi_structs = 48;
        MinkowskiBuilder mb = new MinkowskiBuilder(debug == null ? new debugPrintout() : debug, cxnMI.getSelMol(), multi_structs, true);
        if (debug != null) debug.printBC("Invoke startClean");
        // Works on the selection form of the input; doDynamics is ignored.
        double[][] structs = mb.startClean(null, cxnMI.getSelMol(), settings);
        if (debug != null) debug.printBC("startClean returned.");
        return new MultipleConformersResultImpl(any,structs);
    }
    
}
