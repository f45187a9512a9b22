/*
 * Index-target operation taking the query as text and returning a String result.
 */
package beldetia.jchem.cartridge.oresident.nonidxscan;

import java.sql.SQLException;

public interface NonIdxScanOperationIdx {
		
	public String execute(IdxBasedTarget target, String query)
		throws NonIdxScanException, SQLException;
}
