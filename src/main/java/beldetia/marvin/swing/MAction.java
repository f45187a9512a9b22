package beldetia.marvin.swing;

public abstract class MAction extends javax.swing.AbstractAction {
}
