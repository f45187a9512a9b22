package beldetia.marvin.swing;

public class ActionCheckBox extends javax.swing.JCheckBox {
}
