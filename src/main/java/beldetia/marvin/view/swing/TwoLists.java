/*
 * Lets the user split a list of names between an "Available" list on the left and a "Shown" list
 * on the right, and reports the shown names and whether the "All" box is checked. Each list has
 * its own model. Every button moves names with move or moveAll, which remove names from one model,
 * append them to the other and then recompute which buttons work. Checking "All" moves every name
 * to the right and disables every button except "<<". Moving names out of the right list clears
 * the box again.
 */
package beldetia.marvin.view.swing;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Chooses a subset of a list of names: the available names on the left, the
 * chosen ones on the right, with buttons moving names between them. The
 * "All" check box chooses every name (also those found later).
 */
public class TwoLists extends JPanel {

    private static final long serialVersionUID = -3358815512416347839L;

    private final DefaultListModel model1 = new DefaultListModel();
    private final DefaultListModel model2 = new DefaultListModel();
    private final JList list1 = new JList(model1);
    private final JList list2 = new JList(model2);
    private final JButton addButton = new JButton(">");
    private final JButton addAllButton = new JButton(">>");
    private final JButton removeButton = new JButton("<");
    private final JButton removeAllButton = new JButton("<<");
    private final JCheckBox allCheckBox = new JCheckBox("All");
    private final String[] allNames;

    /**
     * @param all         the names to choose from
     * @param selected    the chosen names
     * @param allSelected true if every name is chosen
     */
    public TwoLists(String[] all, String[] selected, boolean allSelected) {
        super(new BorderLayout(5, 5));
        // A null array is taken as no names, so the loop below adds nothing.
        allNames = (all != null) ? all : new String[0];
        List<String> sel = (selected != null) ? Arrays.asList(selected) : new ArrayList<String>();
        for (int i = 0; i < allNames.length; i++) {
            // With allSelected true, every name goes right whatever sel holds; for example all {A,
            // B} and sel {} gives a right list of A, B.
            if (allSelected || sel.contains(allNames[i])) {
                model2.addElement(allNames[i]);
            } else {
                model1.addElement(allNames[i]);
            }
        }
        // Chosen names missing from allNames are appended after the others, so all {A, B} with sel
        // {C, A} gives left B and right A, C. The contains check also keeps repeated names in sel
        // from being added twice. When allSelected is true, such names are left out.
        if (!allSelected) {
            for (String s : sel) {
                if (!model2.contains(s)) {
                    model2.addElement(s);
                }
            }
        }
        allCheckBox.setSelected(allSelected);

        JPanel buttons = new JPanel();
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
        buttons.add(Box.createVerticalGlue());
        buttons.add(addButton);
        buttons.add(addAllButton);
        buttons.add(removeButton);
        buttons.add(removeAllButton);
        buttons.add(Box.createVerticalGlue());

        JScrollPane sp1 = new JScrollPane(list1);
        sp1.setBorder(BorderFactory.createTitledBorder("Available"));
        JScrollPane sp2 = new JScrollPane(list2);
        sp2.setBorder(BorderFactory.createTitledBorder("Shown"));
        JPanel middle = new JPanel(new BorderLayout(5, 5));
        middle.add(sp1, BorderLayout.WEST);
        middle.add(buttons, BorderLayout.CENTER);
        middle.add(sp2, BorderLayout.EAST);
        add(middle, BorderLayout.CENTER);
        add(allCheckBox, BorderLayout.SOUTH);

        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                move(list1, model1, model2);
            }
        });
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                move(list2, model2, model1);
            }
        });
        addAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                moveAll(model1, model2);
            }
        });
        removeAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                moveAll(model2, model1);
                // Emptying the right list means not every name is shown, so the box is cleared
                // before updateEnabled, which reads it.
                allCheckBox.setSelected(false);
                updateEnabled();
            }
        });
        allCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Unchecking moves nothing; the lists stay as they are and only the buttons are
                // re-enabled.
                if (allCheckBox.isSelected()) {
                    moveAll(model1, model2);
                }
                updateEnabled();
            }
        });
        updateEnabled();
    }

    /**
     * Sets the font of the lists.
     */
    public void setListFont(Font font) {
        if (font != null) {
            list1.setFont(font);
            list2.setFont(font);
        }
    }

    public void setEnabled(boolean enabled) {
        // The panel state is set first because updateEnabled reads isEnabled().
        super.setEnabled(enabled);
        list1.setEnabled(enabled);
        list2.setEnabled(enabled);
        allCheckBox.setEnabled(enabled);
        updateEnabled();
    }

    /**
     * Gets the chosen names.
     */
    public String[] getListData2() {
        String[] a = new String[model2.size()];
        // The names come back in the order of the right list, with appended names last.
        model2.copyInto(a);
        return a;
    }

    /**
     * Tells whether every name is chosen.
     */
    public boolean getAllSelected() {
        return allCheckBox.isSelected();
    }

    private void move(JList from, DefaultListModel fromModel, DefaultListModel toModel) {
        // Each selected name is removed from its list and appended to the end of the other list.
        Object[] values = from.getSelectedValues();
        for (int i = 0; i < values.length; i++) {
            fromModel.removeElement(values[i]);
            toModel.addElement(values[i]);
        }
        // Only a non-empty move out of the right list clears "All"; moving names right leaves the
        // box as it is.
        if (fromModel == model2 && values.length > 0) {
            allCheckBox.setSelected(false);
        }
        updateEnabled();
    }

    private void moveAll(DefaultListModel fromModel, DefaultListModel toModel) {
        // Taking index 0 each time keeps the names in their order, placed after the names already
        // in the target.
        while (fromModel.size() > 0) {
            toModel.addElement(fromModel.remove(0));
        }
        updateEnabled();
    }

    private void updateEnabled() {
        boolean ena = isEnabled() && !allCheckBox.isSelected();
        addButton.setEnabled(ena);
        addAllButton.setEnabled(ena);
        removeButton.setEnabled(ena);
        // "<<" stays enabled while "All" is checked, so the user can still empty the chosen list,
        // which also clears the box.
        removeAllButton.setEnabled(isEnabled());
    }
}
