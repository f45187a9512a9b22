/*
 * Two execute forms: properties with raw target and query bytes, or an index-based target with
 * query bytes.
 */
package beldetia.jchem.cartridge.oresident.nonidxscan;

import beldetia.jchem.cartridge.structs.JChemProperties;

public interface NonIdxScanOperation {

    public Object execute(JChemProperties jp, byte[] data, byte[] queryData) throws Exception;
    
    public Object execute(IdxBasedTarget target, byte[] query) throws Exception;
}
