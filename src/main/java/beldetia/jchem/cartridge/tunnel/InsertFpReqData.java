package beldetia.jchem.cartridge.tunnel;

/**
 * Request data carrying a fingerprint.
 */
public class InsertFpReqData extends RequestData {

    /**
     * Fp represented as a bitstring.
     */
    public String fpAsBitString;


}
