package beldetia.marvin.common.swing;

public abstract class MolCanvas extends javax.swing.JComponent {
}
