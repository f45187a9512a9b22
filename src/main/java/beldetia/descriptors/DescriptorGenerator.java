package beldetia.descriptors;

import beldetia.struc.Molecule;

import java.util.BitSet;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * <p>A simple, easy-to-use interface class to calculate molecular descriptors</p>
 * <p>Supported descriptor types:<br>
 *  ECFP - Extended-Connectivity Fingerprint<br>
 *  Shape - Shape Descriptor<br>
 *  CF - Chemical Fingerprint<br>
 *  PF - Pharmacophore Fingerprint<br>
 *  RF - Reaction Fingerprint<br>
 *  BCUT - BCUT Descriptor
 * </p>
 */
public class DescriptorGenerator {
    /**
     * List of type identifiers (short string forms).
     */
    private static final String[] descrShortNames = new String[] {
            "ECFP", "Shape", "CF", "PF", "RF", "BCUT",
    };

    /**
     * List of type descriptive names.
     */
    private static final String[] descrLongNames = new String[] {
            "ECFP fingerprint", "Shape descriptor",
            "Chemical Fingerprint", "Pharmacophore Fingerprint", "Reaction Fingerprint",
            "BCUT descriptor",
    };

    /**
     * Returns a list of supported descriptor types. Each type can be found
     * as an element of this array.
     * @return Array of descriptor type identifiers.
     */
    public static String[] getDescriptorTypes() {
        return descrShortNames;
    }

    /**
     * Translates descriptor type identifier to its descriptive name.
     * @param descrType Descriptor type identifier.
     * @return Descriptive name.
     * @throws IllegalArgumentException if no such descriptor type registered
     */
    public static String getDescriptorLongName(String descrType) {
        // Short and long names are matched by position, so both arrays must keep the same order
        // and length.
        for (int i = 0; i != descrShortNames.length; i++)
            if (descrShortNames[i].equals(descrType))
                return descrLongNames[i];
        throw new IllegalArgumentException("Unknown descriptor type");
    }

    MolecularDescriptor md = null;

    /**
     * Creates a new DescriptorGenerator instance for the given descriptor type.
     * @param descrType Descriptor type identifier.
     */
    public DescriptorGenerator(String descrType) {
        md = MolecularDescriptor.newInstance(descrType);
        // A null configuration string is passed here.
        md.setParameters((String)null);
    }

    /**
     * Creates a new DescriptorGenerator instance for the given descriptor type.
     * Initial descriptor parameters are loaded from the supplied XML string.
     * @param descrType Descriptor type identifier.
     * @param configString Configuration string in XML syntax.
     */
    public DescriptorGenerator(String descrType, String configString) throws MDParametersException {
        md = MolecularDescriptor.newInstance(descrType);
        md.setParameters(configString);
    }

    /**
     * Sets a parameter attribute in the descriptor's configuration XML and
     * reloads the parameters. Descriptor types without a parameters node
     * are left unchanged.
     * @param  paramName Name of parameter in the configuration XML
     * @param  paramValue Value of parameter to set
     */
    public void setParameter(String paramName, String paramValue) {
        // The parameters document is edited in place and then reparsed as a whole, so an invalid
        // value only shows up on reparsing.
        Document doc = md.getParameters().document;
        Element paramsNode = null;
        // These checks do not exclude one another, so for a type matching more than one, the last
        // match wins.
        if (md instanceof ECFP)
            paramsNode = (Element)doc.selectSingleNode(
                "//ECFPConfiguration/Parameters");
        if (md instanceof ChemicalFingerprint)
            paramsNode = (Element)doc.selectSingleNode("//ChemicalFingerprintConfiguration/Parameters");
        if (md instanceof PharmacophoreFingerprint)
            paramsNode = (Element)doc.selectSingleNode("//PharmacophoreFingerprintConfiguration/PharmacophoreDefinition" +
                    "/PharmacophoreFingerprintParameters");
        if (md instanceof ReactionFingerprint)
            paramsNode = (Element)doc.selectSingleNode("//ReactionFingerprintConfiguration/Parameters");
        if (md instanceof BCUT)
            paramsNode = (Element)doc.selectSingleNode(
                "//BCUTConfiguration/BCUTDescriptors/BCUT");
        // Types with no matching node, such as Shape, ignore the call quietly.
        if (paramsNode != null) {
            paramsNode.addAttribute(paramName, paramValue);
            md.setParameters(doc.asXML());
        }
    }

    /**
     * Calculates the molecular descriptor related to this instance of
     * DescriptorGenerator for the supplied molecule. That calculated
     * descriptor replaces the one in the previous call.
     * @param mol Input molecule for descriptor calculation.
     * @throws MDGeneratorException General error during the descriptor calculation.
     */
    public void generate(Molecule mol) throws MDGeneratorException {
        md.generate(mol);
    }

    /**
     * Calculates the molecular descriptor related to this instance of
     * DescriptorGenerator for the supplied molecule, restricted by the
     * given atom indexes. That calculated descriptor replaces the one in
     * the previous call.
     * Note: This method is supported only for CF fingerprints.
     * @param mol Input molecule for descriptor calculation.
     * @param atoms Atom indexes for the partial generation.
     * @throws MDGeneratorException General error during the descriptor calculation.
     * @throws UnsupportedOperationException if the descriptor type does not support
     * partial generation
     */
    public void generate(Molecule mol, int[] atoms) throws MDGeneratorException {
        if (md instanceof ChemicalFingerprint) {
            // Partial generation calls the generator directly.
            CFGenerator gen = (CFGenerator)md.getParameters().getGenerator();
            gen.generate(mol, atoms, md);
        } else
            throw new UnsupportedOperationException("Partial generation is not supported by this descriptor type");
    }

    /**
     * Returns the molecular descriptor created by the last generate() call in a
     * textual representation.
     * @return String representation of the calculated descriptor.
     */
    public String getAsString() {
        return md.toString();
    }

    /**
     * Returns the molecular descriptor created by the last generate() call in
     * a 32-bit float array.
     * @return Float array representation of the calculated descriptor.
     * @throws UnsupportedOperationException if the descriptor type does not
     * support float array representation
     */
    public float[] getAsFloatArray() throws UnsupportedOperationException {
        return md.toFloatArray();
    }

    /**
     * Returns the molecular descriptor created by the last generate() call in
     * a 32-bit int array.
     * @return Int array representation of the calculated descriptor.
     * @throws UnsupportedOperationException if the descriptor type does not
     * support int array representation
     */
    public int[] getAsIntArray() throws UnsupportedOperationException {
        if (md instanceof ECFP)
            return ((int[])((ECFP)md).ids.clone());
        if (md instanceof ChemicalFingerprint)
            return ((int[])((ChemicalFingerprint)md).fp.clone());
        if (md instanceof ReactionFingerprint)
            return ((int[])((ReactionFingerprint)md).fp.clone());
        if (md instanceof PharmacophoreFingerprint) {
            // Pharmacophore values are cast from floats, so any fractional part is dropped.
            float[] floatArray = md.toFloatArray();
            int[] intArray = new int[floatArray.length];
            for (int i = 0; i != floatArray.length; i++)
                intArray[i] = (int)floatArray[i];
            return intArray;
        }
            throw new UnsupportedOperationException("Int array representation is not supported by this descriptor type");
    }

    /**
     * Returns the molecular descriptor created by the last generate() call in
     * a java.util.BitSet container.
     * @return BitSet representation of the calculated descriptor.
     * @throws UnsupportedOperationException if the descriptor type does not
     * support BitSet representation
     */
    public BitSet getAsBitSet() throws UnsupportedOperationException {
        int[] intArray = null;
        if (md instanceof ECFP) {
            ((ECFP)md).requireBinaryVector();
            intArray = ((ECFP)md).fp;
        }
        if (md instanceof ChemicalFingerprint)
            intArray = ((ChemicalFingerprint)md).fp;
        if (md instanceof ReactionFingerprint)
            intArray = ((ReactionFingerprint)md).fp;
        if (intArray == null)
            throw new UnsupportedOperationException("BitSet representation is not supported by this descriptor type");

        // The fingerprint array is read directly here, not copied.
        BitSet bitSet = new BitSet(intArray.length * 32);
        for (int i = 0; i != intArray.length; i++) {
            int x = intArray[i];
            // The lowest bit of each int goes to BitSet position 31 within the word, the same
            // order as the CF frequency counting.
            for (int j = 31; j >= 0; j--) {
                if ((x & 1) != 0)
                    bitSet.set(i * 32 + j);
                x >>= 1;
            }
        }

        return bitSet;
    }
}
