/*
 * Method and output-type codes; InteropReactor implements this interface to use them unqualified.
 */
package beldetia.jchem.interop.core.reactor;

public interface InteropReactorConsts
{
    int METHOD_NORMAL = 0;
    int METHOD_FUSEREACTANTS = 1;
    int METHOD_COMBINED_PRODUCTSET = 2;
    
    int OUTPUT_TYPE_PRODUCTS = 0;
    int OUTPUT_TYPE_REACTION = 1;
}
