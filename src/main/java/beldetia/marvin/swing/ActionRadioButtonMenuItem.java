package beldetia.marvin.swing;

public class ActionRadioButtonMenuItem extends javax.swing.JRadioButtonMenuItem {
}
