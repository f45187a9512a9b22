/*
 * Carries the inputs of a mol descriptor creation request: the index descriptor, user, thread and
 * insert session counts go to IndexingInfo, and the descriptor parameter string stays here.
 */
package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

/**
 * Java object containing data for creating mol descriptors.
 */
public class CreateMolDescInfo extends IndexingInfo {
    private String mdDescParams;

    public CreateMolDescInfo(JCartIndexDescriptor idxDesc, UserInfo userInfo, int threadCount, int insertSessionCount, String mdDescParams) {
        // Passing "true" fixes the error mode to fail immediately, and the null subtype leaves
        // tableType null.
        super(idxDesc, userInfo, threadCount, "true", null, insertSessionCount);
        this.mdDescParams = mdDescParams;
    }


    public String getMdDescParams() {
        return mdDescParams;
    }

    public void setMdDescParams(String mdDescParams) {
        this.mdDescParams = mdDescParams;
    }
}
