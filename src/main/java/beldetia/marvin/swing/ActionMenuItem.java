package beldetia.marvin.swing;

public class ActionMenuItem extends javax.swing.JMenuItem {
}
