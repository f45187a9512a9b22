package beldetia.marvin.swing;

public class ActionButton extends javax.swing.JButton {
}
