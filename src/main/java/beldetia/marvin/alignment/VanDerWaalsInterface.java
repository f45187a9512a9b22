package beldetia.marvin.alignment;

/**
 * Interface used by the potential to set the VanDer Waals radius
 * 
 */

public interface VanDerWaalsInterface {

	/**
	 * The potential calls this. getVanDerWaalsRadius reads the value back.
	 */
	public abstract void setVanDerWaalsRadius(double vanDerWaalsRadius);

	public abstract double getVanDerWaalsRadius();

}
