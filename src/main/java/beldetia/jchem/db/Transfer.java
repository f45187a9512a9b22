package beldetia.jchem.db;

/**
 * An interface used by <code>Import</code> and <code>Export</code> class. It
 * declares constants which determine destination of a transfer (in the import case
 * source of data). MOLFILE will use the MDL molfile format of Molecule and
 * PureReactions. SDFILE will use the MDL sdfile format for transfer. SMILES concerns only
 * with single Molecules an can not transfer field information.
 */

public interface Transfer {
    /** MDL moldfile type of transfer. */
    public static final int MOLFILE = 1;

    /** MDL sdfile type of transfer. */
    public static final int SDFILE = 2;

    /** SMILES transfer. Not possible with reactions and does not identify molecules. */
    public static final int SMILES = 3;

    /** Tab delimited values transfer. */
    public static final int JTF = 4;

    /** MDL rdfile format. */
    public static final int RDFILE = 5;

    /** BeldeTia extended MRV file format. */
    public static final int MRV = 6;
    
    /** MDL rxnfile format. */
    public static final int RXNFILE = 7;
    
    /** TRIPOS mol2 format(mol2). */
    public static final int MOL2FILE = 8;
    
    /** InChI format. */    
    public static final int INCHI = 9;
    
    /** VMN format. */
	public static final int VMN = 10;
}
