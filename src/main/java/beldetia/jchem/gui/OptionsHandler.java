package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseOptions;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;

import javax.swing.JFrame;

/**
 * Shows the options of the database in the options dialog and saves them when confirmed.
 */
public class OptionsHandler {

    private final JFrame parent;
    private final ConnectionHandler conh;

    public OptionsHandler(JFrame parent, ConnectionHandler conh) {
        this.parent = parent;
        this.conh = conh;
    }

    public void go() {
        try {
            DatabaseOptions current = new DatabaseOptions(conh);
            OptionsDialog od = new OptionsDialog(parent, true, conh);
            od.setData(current);
            od.setLocationRelativeTo(parent);
            od.setVisible(true);
            DatabaseOptions changed = od.getData();
            if (changed != null) {
                changed.save(conh);
            }
        } catch (SQLException ex) {
            MessageDialog.showSQLMessage(parent, ex);
        }
    }
}
