/*
 * Shows a modal form of the connection settings, fills it from one ConnectionHandler and, after
 * OK, builds a new ConnectionHandler from what was entered. setData puts the handler's values into
 * the fields. The buttons record in the ok flag how the dialog was closed and then dispose it.
 * getData reads that flag and returns null unless OK was pressed, so it is meant to be called once
 * the modal dialog has closed. Blank or missing values are replaced by defaults in both
 * directions.
 */
package beldetia.jchem.gui;

import beldetia.util.ConnectionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks for the connection settings: JDBC driver, database URL, login name, password, property
 * table, and whether the password is remembered in the settings.
 */
public class ConnectionDialog extends JDialog {

    /**
     * Driver class names offered in the combo box; the first one is selected when the handler has
     * no driver.
     */
    private static final String[] DRIVERS = {
        "oracle.jdbc.driver.OracleDriver",
        "com.microsoft.sqlserver.jdbc.SQLServerDriver",
        "com.mysql.jdbc.Driver",
        "org.postgresql.Driver",
        "com.ibm.db2.jcc.DB2Driver",
        "org.hsqldb.jdbcDriver",
        "org.apache.derby.jdbc.EmbeddedDriver"
    };

    /**
     * Made editable in the constructor, so a driver class that is not in this list can be typed.
     */
    private final JComboBox<String> driverBox = new JComboBox<String>(DRIVERS);
    private final JTextField urlField = new JTextField(30);
    private final JTextField loginField = new JTextField(15);
    private final JPasswordField passwordField = new JPasswordField(15);
    private final JTextField propertyTableField = new JTextField(15);
    private final JCheckBox rememberPasswordBox = new JCheckBox("Remember password");
    /**
     * Set only by the two buttons; closing the window any other way leaves it false, so getData
     * then returns null.
     */
    private boolean ok = false;

    public ConnectionDialog(JFrame parent) {
        // Passing true makes the dialog modal, so showing it blocks until one of the buttons
        // disposes it.
        super(parent, "Connection", true);
        driverBox.setEditable(true);
        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        addRow(form, 0, "Driver:", driverBox);
        addRow(form, 1, "URL:", urlField);
        addRow(form, 2, "Login name:", loginField);
        addRow(form, 3, "Password:", passwordField);
        addRow(form, 4, "Property table:", propertyTableField);
        // The check box has no label of its own and goes in the field column of row 5, under the
        // text fields.
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = 1;
        gc.gridy = 5;
        gc.anchor = GridBagConstraints.WEST;
        form.add(rememberPasswordBox, gc);

        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ok = true;
                dispose();
            }
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ok = false;
                dispose();
            }
        });
        south.add(okButton);
        south.add(cancelButton);
        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
        // Pressing Enter in a field triggers OK.
        getRootPane().setDefaultButton(okButton);
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * Puts a right-aligned label in column 0 and the field in column 1 of the given row; weightx
     * 1.0 with horizontal fill lets the field take the extra width when the dialog grows.
     */
    private static void addRow(JPanel panel, int row, String label,
                               javax.swing.JComponent field) {
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = row;
        gc.anchor = GridBagConstraints.EAST;
        gc.insets = new Insets(2, 2, 2, 5);
        panel.add(new JLabel(label), gc);
        gc = new GridBagConstraints();
        gc.gridx = 1;
        gc.gridy = row;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;
        gc.insets = new Insets(2, 2, 2, 2);
        panel.add(field, gc);
    }

    /**
     * Shows the settings of the given connection handler.
     */
    public void setData(ConnectionHandler conh) {
        // A null value in the handler shows as the first driver, an empty field, or the default
        // property table.
        driverBox.setSelectedItem(conh.getDriver() == null ? DRIVERS[0] : conh.getDriver());
        urlField.setText(conh.getUrl() == null ? "" : conh.getUrl());
        loginField.setText(conh.getLoginName() == null ? "" : conh.getLoginName());
        passwordField.setText(conh.getPassword() == null ? "" : conh.getPassword());
        propertyTableField.setText(conh.getPropertyTable() == null
                                   ? ConnectionHandler.DEFAULT_PROPERTY_TABLE
                                   : conh.getPropertyTable());
        rememberPasswordBox.setSelected(conh.getRememberPassword());
    }

    /**
     * Returns a connection handler with the settings entered, or null if the dialog was
     * cancelled.
     */
    public ConnectionHandler getData() {
        if (!ok) {
            return null;
        }
        // A new handler is built each time; the one given to setData is not changed.
        ConnectionHandler conh = new ConnectionHandler();
        // On an editable combo box the selected item can be typed text, so it is read as an Object
        // and converted to a string.
        Object driver = driverBox.getSelectedItem();
        conh.setDriver(driver == null ? "" : driver.toString().trim());
        conh.setUrl(urlField.getText().trim());
        conh.setLoginName(loginField.getText().trim());
        // The password is not trimmed, unlike the other text values, so its leading and trailing
        // spaces are kept.
        conh.setPassword(new String(passwordField.getPassword()));
        String table = propertyTableField.getText().trim();
        // An empty property table entry falls back to the default, the same as in setData.
        conh.setPropertyTable(table.length() == 0 ? ConnectionHandler.DEFAULT_PROPERTY_TABLE
                                                  : table);
        conh.setRememberPassword(rememberPasswordBox.isSelected());
        return conh;
    }
}
