/*
 * Lets the user build the list of structure checkers in use from the items a provider offers. The
 * left list is filled once from the provider; Add puts copies of the selected items into the right
 * list, and Remove takes selected items out of it. readCheckers replaces the right list with what
 * the reader parses from a stream, and writeCheckers writes the right list, in its order, through
 * the XML-based writer. Only the right list's model is read or saved; the left one never changes
 * after construction.
 */
package beldetia.marvin.sketch.swing.modules.checker;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.checker.provider.CheckerItemProvider;
import beldetia.marvin.sketch.swing.checker.reader.CheckerConfigurationReader;
import beldetia.marvin.sketch.swing.modules.checker.writer.XMLBasedCheckerConfigurationWriter;

/**
 * Edits the structure checker configuration: the checkers available on the
 * left, the checkers in use on the right, with buttons moving them.
 */
public class CheckerConfigurationPanel extends JPanel {

    private static final long serialVersionUID = -5716092339216305546L;

    private final CheckerItemProvider provider;
    private final CheckerConfigurationReader reader;
    /**
     * Holds the provider's items in the provider's order.
     */
    private final DefaultListModel availableModel = new DefaultListModel();
    /**
     * May hold the same checker more than once, since Add does not look for items already present.
     */
    private final DefaultListModel usedModel = new DefaultListModel();
    private final JList availableList = new JList(availableModel);
    private final JList usedList = new JList(usedModel);
    private final JButton addButton = new JButton("Add >");
    private final JButton removeButton = new JButton("< Remove");

    /**
     * @param provider the available checker items
     * @param reader   reads the configurations
     */
    public CheckerConfigurationPanel(CheckerItemProvider provider, CheckerConfigurationReader reader) {
        super(new BorderLayout(5, 5));
        this.provider = provider;
        this.reader = reader;
        // One renderer serves both lists.
        CheckerConfigurationItemRenderer renderer = new CheckerConfigurationItemRenderer();
        availableList.setCellRenderer(renderer);
        usedList.setCellRenderer(renderer);
        for (CheckerConfigurationItem item : provider.getConfigurationItemList()) {
            availableModel.addElement(item);
        }
        JScrollPane sp1 = new JScrollPane(availableList);
        sp1.setBorder(BorderFactory.createTitledBorder("Available checkers"));
        JScrollPane sp2 = new JScrollPane(usedList);
        sp2.setBorder(BorderFactory.createTitledBorder("Checkers in use"));
        JPanel buttons = new JPanel();
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
        // Glue above and below centers the two buttons vertically.
        buttons.add(Box.createVerticalGlue());
        buttons.add(addButton);
        buttons.add(removeButton);
        buttons.add(Box.createVerticalGlue());
        // The two lists split the width evenly, with the buttons in a column to their right.
        JPanel lists = new JPanel(new GridLayout(1, 2, 5, 5));
        lists.add(sp1);
        lists.add(sp2);
        add(lists, BorderLayout.CENTER);
        add(buttons, BorderLayout.EAST);
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object[] values = availableList.getSelectedValues();
                for (int i = 0; i < values.length; i++) {
                    // The used list gets what cloneItem returns for each selected item; nothing is
                    // removed from the available list.
                    usedModel.addElement(((CheckerConfigurationItem) values[i]).cloneItem());
                }
            }
        });
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object[] values = usedList.getSelectedValues();
                for (int i = 0; i < values.length; i++) {
                    // removeElement takes out the first element equal to the value; with nothing
                    // selected, the loop does nothing.
                    usedModel.removeElement(values[i]);
                }
            }
        });
    }

    /**
     * Reads the checkers in use from a configuration.
     */
    public void readCheckers(InputStream is) {
        // The used list is cleared only after the reader returns, so a read that throws leaves it
        // as it was.
        List<CheckerConfigurationItem> items = reader.readConfiguration(is);
        usedModel.clear();
        for (CheckerConfigurationItem item : items) {
            usedModel.addElement(item);
        }
    }

    /**
     * Writes the checkers in use as a configuration.
     */
    public void writeCheckers(OutputStream os) {
        // Copied into a list so the writer gets the items in display order.
        List<CheckerConfigurationItem> items = new ArrayList<CheckerConfigurationItem>();
        for (int i = 0; i < usedModel.size(); i++) {
            items.add((CheckerConfigurationItem) usedModel.get(i));
        }
        new XMLBasedCheckerConfigurationWriter().writeConfiguration(items, os);
    }

    /**
     * Enables or disables the editing of the configuration.
     */
    public void setPanelEnabled(boolean enabled) {
        // The panel itself stays enabled; only the lists and buttons change.
        availableList.setEnabled(enabled);
        usedList.setEnabled(enabled);
        addButton.setEnabled(enabled);
        removeButton.setEnabled(enabled);
    }
}
