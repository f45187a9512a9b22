package beldetia.marvin.swing;

public class ActionCheckBoxMenuItem extends javax.swing.JCheckBoxMenuItem {
}
