/*
 * Carries a mol descriptor operation for an index: one of the MDDESC_OP_ codes plus a data string
 * whose meaning depends on the operation.
 */
package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

/**
 * Java object containing data for mol descriptor operations.
 */
public class MdInfo extends TableOpInfo {

    public static final int MDDESC_OP_DEL = 1;
    public static final int MDDESC_OP_DEL_ALL = 2;
    public static final int MDDESC_OP_ADD_CONF = 3;
    public static final int MDDESC_OP_DEL_CONF = 4;

    private int operation;
    private String data;

    public MdInfo(JCartIndexDescriptor idesc, UserInfo userInfo, int threadCount, int operation, String data) {
        // The operation code is stored without checking it against the four constants.
        super(idesc, userInfo, threadCount);
        this.operation = operation;
        this.data = data;
    }

    public int getOperation() {
        return operation;
    }

    public String getData() {
        return data;
    }
}
