package beldetia.marvin.modules.datatransfer;

import beldetia.struc.Molecule;

import java.awt.datatransfer.Transferable;
import java.util.Properties;

/**
 * A transferable of a structure in one data format: it exports a molecule to the clipboard
 * ({@link #setMolecule(Molecule)}) or imports one from a clipboard transferable
 * ({@link #setTransfer(Transferable)}).
 */
public interface MTransferable extends Transferable {

    /** Registers the native clipboard names of the format. */
    void registerNativeNames();

    /** Sets the molecule to export. */
    void setMolecule(Molecule mol);

    /** Sets the export options. */
    void setProperties(Properties props);

    /** Whether the transferable can work (for example, its native library is present). */
    boolean isInputAvailable();

    /** Sets the clipboard content to import from. */
    void setTransfer(Transferable transfer);
}
