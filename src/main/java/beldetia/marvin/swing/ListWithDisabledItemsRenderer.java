package beldetia.marvin.swing;

public class ListWithDisabledItemsRenderer extends javax.swing.DefaultListCellRenderer {
}
