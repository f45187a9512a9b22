/*
 * Declares the access points for a coordinate built as a weighted combination of other internal
 * coordinates: its type code, component coordinates and their coefficients.
 */
package beldetia.marvin.modelling.linalg.internals;

public interface CombinedInternalCoordinate
{
	  public abstract void setType(int type);
	  public abstract InternalCoordinate[] getComponentInternals();
	  public abstract void setComponentInternals(InternalCoordinate[] ics);
	  public abstract double[] getComponentCoefficients();
	  public abstract void setComponentCoefficients(double[] coeffs);
}
