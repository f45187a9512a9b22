package beldetia.marvin.common.swing;

public class MoleculeViewAccessory extends javax.swing.JPanel {
}
