/*
 * Declares no members of its own and only takes on the SearchConstants constants.
 */
package beldetia.jchem.interop.core;

import beldetia.sss.SearchConstants;

public class InteropJChemSearch implements SearchConstants {

}
