package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

/**
 * Request for fetching statistics of an index.
 */
public class FetchIndexStats extends TableOpInfo {

    public FetchIndexStats(JCartIndexDescriptor idxDesc, UserInfo userInfo) {
        // A stats fetch passes a thread count of 0.
        super(idxDesc, userInfo, 0);
    }
}
