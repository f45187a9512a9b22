/*
 * Passes each single-fragment calculation straight to FragClean, with the stored settings and
 * dynamics flag unchanged.
 */
package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.build.FragClean;

public class InvokeFFFBuildCalculation extends InvokeCalculation {
    
	private CleanSettings settings = null;
	
    public void setSettings(CleanSettings _settings) {
        settings = _settings;
    }
    
	/**
	 * Settings are forwarded as they stand, so setSettings should run before invoke.
	 */
	public CalculationResult invoke(CalculationInput any,boolean doDynamics) 
		throws CalculationAbortedException, CalculationFailedException {
		return FragClean.startCleanOnSingleFragment(any,settings,doDynamics);
	}
}
