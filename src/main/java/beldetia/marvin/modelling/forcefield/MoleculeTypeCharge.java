package beldetia.marvin.modelling.forcefield;

/**
 *	A molecule type charge object contains a molecule's important forcefield parameters:
 *	atomic formal charges and MMFF atom types
 */
public class MoleculeTypeCharge {

    private double[] molFormalCharges;
    private int[] molAtomTypes;
    /**
     * Starts true, so a molecule counts as fully typed until setIsValid(false) is called.
     */
    private boolean allTypeisValid = true;

    public MoleculeTypeCharge() {
    }

    /**
     * Returns the stored array itself, not a copy; changes by the caller are visible here.
     */
    public double[] getMolFormalCharges() {
        return molFormalCharges;
    }

    public void setMolFormalCharges(double[] molFormalCharges) {
        this.molFormalCharges = molFormalCharges;
    }

    public int[] getMolAtomTypes() {
        return molAtomTypes;
    }

    public void setMolAtomTypes(int[] molAtomTypes) {
        this.molAtomTypes = molAtomTypes;
    }

    public boolean allTypeIsValid() {
        return allTypeisValid;
    }

    public void setIsValid(boolean allTypeisValid) {
        this.allTypeisValid = allTypeisValid;
    }
}
