/*
 * Builds coordinates for a single connected selection with FuseBuilder, trying the configured
 * parameter sets in list order. Each attempt uses the input's non-hydrogenized Fragment and its
 * stereo criteria. The first success returns the builder's coordinates, a cancel aborts at once,
 * and a failure moves on to the next set until none remain. setParams must first supply a
 * non-empty list of FuseBuilder.CleanParams, and setSettings non-null settings.
 */
package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.build.fafuse.FuseBuilder;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.myList;

public class InvokeFAFBuildCalculation extends InvokeCalculation {
    
    private myList params = null;
    private CleanSettings settings = null;
    
    public void setSettings(CleanSettings _settings) {
        settings = _settings;
    }
    
    public void setParams(myList listOfParams) {
        params = listOfParams;
    }
	
    /* Tries the parameter sets in order until the cleaner succeeds. */
	public CalculationResult invoke(CalculationInput any,boolean doDynamics) 
		throws CalculationAbortedException, CalculationFailedException {
		
        debugPrintout debug = CleanArgs.getDebug();
        boolean retryPossible = false;
        if (debug != null && debug.getWillPrint()) {
          debug.println("StartClean2() invoked");
          debug.incLevel("Parameters:");
          for (int j = 0; j < params.size(); j++) {
            FuseBuilder.CleanParams p = (FuseBuilder.CleanParams) params.get(j);
            p.printout(debug);
          }
          debug.decLevel();
        }
		// The cast requires a CxnMoleculeInput; doDynamics is not used by this builder.
		CxnMoleculeInput cxnMol = (CxnMoleculeInput) any;
        Fragment frag = cxnMol.getSelMolFrag(false,settings);
        StereoCriteriaList stereoRules = frag.getStereo();
        myMolecule molecule = frag.getFragMol();
        FuseBuilder fb = new FuseBuilder(molecule,stereoRules);
		if (debug != null && debug.getWillPrint()) {
			debug.incLevel("Given molecule:");
			molecule.printout(debug);
			debug.decLevel();
        }
        int i = 0;
        int ret;
        do {
            FuseBuilder.CleanParams cp = (FuseBuilder.CleanParams) params.get(i);
        // When a tracer is present, the task id is switched and the debug printer is fetched again
        // before the attempt.
        if (CleanArgs.cltracer != null) {
          CleanArgs.cltracer.changeTaskID(3,0);
          debug = CleanArgs.getDebug();
        }
        ret = fb.makeCoords2(cp,null,settings,settings.isOptionCAGiven());
        // cleaner result: 1 = OK, 2 = failed, 3 = cancelled
        if (debug != null && debug.getWillPrint()) {
          debug.printB("Cleaner result:");
          switch (ret) {
                case 1: debug.println("OK.");break;
                case 2: debug.println("FAILED.");break;
                case 3: debug.println("CANCELLED.");
          }
        }
        if (ret == 3) {
          throw new CalculationAbortedException();
        }
        if (ret == 1) {
          return new MultipleConformersResultImpl(cxnMol,fb.getCoordinates());
        }
        // A retry follows only a failure (2) while another set remains. For example, if all three
        // sets fail, sets 0, 1 and 2 are tried and then CalculationFailedException is thrown. A
        // code outside 1 to 3 also ends the loop with that exception.
        retryPossible = (ret == 2) && (params.size() > i+1);
        if (retryPossible) ++i;
        } while (retryPossible);
        throw new CalculationFailedException();
	}
}
