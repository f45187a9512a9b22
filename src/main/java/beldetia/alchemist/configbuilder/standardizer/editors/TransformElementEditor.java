/*
 * A Swing editor for one TransformElement, with a name combo of saved templates, a structure
 * preview and a tab of search-option checkboxes. initialize parses the element's structure string
 * in query mode into the preview, selects its name and syncs the checkboxes. From then on, picking
 * a template copies that template's options and molecule into the element, checkbox clicks write
 * the options back, and typing renames it. Two flags stop these listener paths from writing into
 * the element while the editor is filling its own widgets. Templates are Info entries in the combo
 * model and are stored in and read back from a profile under one key.
 */
package beldetia.alchemist.configbuilder.standardizer.editors;

import beldetia.alchemist.AlchemistProfile;
import beldetia.alchemist.configbuilder.AbstractConfigElementEditor;
import beldetia.alchemist.configbuilder.AlchemistProfileSupport;
import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.alchemist.configbuilder.ExternalEditorSupport;
import beldetia.alchemist.configbuilder.standardizer.configelements.TransformElement;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistMoleculePainter;
import beldetia.alchemist.utils.SimpleAlchemistMoleculeView;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.Molecule;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

/**
 * Works on the element field it inherits, cast to TransformElement throughout, and implements
 * AlchemistProfileSupport so that its template list can be saved to and loaded from a profile.
 */
public class TransformElementEditor extends AbstractConfigElementEditor implements AlchemistProfileSupport{

    /** PROFILE_KEY_TEMPLATELIST.*/
    private static final String PROFILE_KEY_TEMPLATELIST = "alchemist.configbuilder.standardizer.editor.transform.templates";

    /**
     * Info.
     *
     */
    public static class Info {
        /** name. */
        private String name = null;
        /** molecule. */
        private String molecule = null;
        /** searchOptions. */
        private String searchOptions = null;

        /**
         * Creates a new instance of Info.
         */
        public Info() {
            // Goes through the deprecated boolean constructor with false, so a default Info has
            // null name and molecule but a non-null searchOptions string built from a
            // MolSearchOptions with subgraph search off.
            this(null, null, false);
        }

        /**
         * Creates a new instance of Info.
         * 
         * @param name String.
         * @param molecule String.
         */
        public Info(String name, String molecule) {
            // searchOptions stays null here, unlike the no-argument constructor.
            this(name, molecule, null);
        }

        /**
         * Creates a new instance of Info.
         * 
         * @param name String.
         * @param molecule String.
         * @param searchOptions String.
         */
        public Info(String name, String molecule, String searchOptions) {
            this.name = name;
            this.molecule = molecule;
            this.searchOptions = searchOptions;
        }

        /**
         * Creates a new instance of Info.
         * 
         * @param name String.
         * @param molecule String.
         * @param exact boolean.
         * @deprecated Use constructor with the searchOptions param instead.
         */
        @Deprecated
        public Info(String name, String molecule, boolean exact) {
            // Chains first to leave searchOptions null, then overwrites it with the serialized
            // options.
            this(name, molecule, null);
            MolSearchOptions options = new MolSearchOptions();
            // The boolean goes only into setSubgraphSearch; the options are kept as their toString
            // text, which the combo's item listener later feeds back through setOptions.
            options.setSubgraphSearch(exact);
            searchOptions = options.toString();
        }

        /**
         * returns name.
         * 
         * @return - String.
         */
        public String getName() {
            return name;
        }

        /**
         * sets name.
         * 
         * @param name String.
         */
        public void setName(String name) {
            this.name = name;
        }

        /**
         * getMolecule.
         * 
         * @return String.
         */
        public String getMolecule() {
            return molecule;
        }

        /**
         * setMolecule.
         * 
         * @param molecule String.
         */
        public void setMolecule(String molecule) {
            this.molecule = molecule;
        }

        /**
         * Returns searchOptions.
         * 
         * @return the searchOptions
         */
        public String getSearchOptions() {
            return searchOptions;
        }

        /**
         * Sets searchOptions.
         * 
         * @param searchOptions the searchOptions to set
         */
        public void setSearchOptions(String searchOptions) {
            this.searchOptions = searchOptions;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Info) {
                Info info = (Info)obj;
                // Two entries are equal only when their searchOptions, name and molecule strings
                // all match with case taken into account; the remove action relies on this to find
                // the entry to delete.
                return searchOptions.equals(info.searchOptions.toString()) && name.equals(info.name) && molecule.equals(info.molecule) && searchOptions.equals(info.searchOptions);
            }
            // Any non-Info argument falls back to Object identity, so an Info never equals a plain
            // String typed into the combo.
            return super.equals(obj);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            // The combo shows this name, and the autocomplete, save and profile code compare
            // entries through it.
            return name;
        }

        /**
         * {@inheritDoc}.
         * 
         * @see java.lang.Object#hashCode()
         */
        public int hashCode() {
            // Combines the same three fields that equals compares, so equal entries hash alike.
            return name.hashCode() * searchOptions.hashCode() + molecule.hashCode();
        }
    }



    /** transformNameCombo.*/
    private JComboBox transformNameCombo = null;
    /** transformNameLabel.*/
    private JLabel transformNameLabel = null;
    /** title.*/
    private JLabel title = null;
    /** updatingOptions.*/
    private boolean updatingOptions = false;
    /** removeTemplateButton.*/
    private JButton removeTemplateButton = null;
    /** saveTemplateButton.*/
    private JButton saveTemplateButton = null;
    /** moleculeView.*/
    private SimpleAlchemistMoleculeView moleculeView = null;
    /** moleculeViewLabel.*/
    private JLabel moleculeViewLabel = null;
    /** transformTemplatesLoading.*/
    private boolean transformTemplatesLoading = false;

    /** 
     * tabbedPane.
     */
    private JTabbedPane tabbedPane = null;
    /** structurePanel.*/
    private JPanel structurePanel = null;
    /** optionsPanel.*/
    private JPanel optionsPanel = null;
    /** exactMatchQueryAtomCheck.*/
    private JCheckBox exactMatchQueryAtomCheck = null;
    /** exactMatchQueryBondCheck.*/
    private JCheckBox exactMatchQueryBondCheck = null;
    /** exactMatchFragmentCheck.*/
    private JCheckBox exactMatchFragmentCheck = null;
    /** exactMatchUndefinedRAtomsCheck. */
    private JCheckBox exactMatchUndefinedRAtomsCheck = null;


    /**
     * {@inheritDoc}
     */
    @Override
    protected void addComponents() {
        // The icons are set on the action objects, so the save and remove buttons built from these
        // actions show them.
        SAVE_TEMPLATE_ACTION.putValue(Action.SMALL_ICON, AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/savedocument.gif"));
        REMOVE_TEMPLATE_ACTION.putValue(Action.SMALL_ICON, AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/clear.gif"));
        CellConstraints cc = new CellConstraints();
        // The title spans nine columns starting at column 2, that is columns 2 to 10 of the
        // eleven-column layout.
        mainPanel.add(getTitle(element.getTooltip()), cc.xyw(2, 2, 9));
        mainPanel.add(getTransformNameLabel(), cc.xy(2, 4));
        mainPanel.add(getTransformNameCombo(), cc.xy(4, 4));
        mainPanel.add(getSaveTemplateButton(), cc.xy(6, 4));
        mainPanel.add(getRemoveTemplateButton(), cc.xy(8, 4));
        // The tabs take the same width as the title in the growing sixth row.
        mainPanel.add(getTabbedPane(), cc.xyw(2, 6, 9));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected LayoutManager getMainLayout() {
        // Odd columns and rows are spacing. Components sit in columns 2, 4, 6 and 8, and only
        // column 4, the name combo, grows. Row 2 holds the title, row 4 the name line and row 6
        // the tabs, which take the spare height.
        return new FormLayout("4dlu, default, 2dlu, fill:default:grow, 2dlu, default, 2dlu, default, 2dlu, default, 4dlu", "4dlu, min, 2dlu, default, 2dlu, fill:default:grow, 4dlu");
    }

    @Override
    protected JLabel getTitle(final String text) {
        // The base class builds the label once; later calls only replace its text, so initialize
        // can refresh the tooltip text on the label already in the panel.
        if (title == null) {
            title = super.getTitle(text);
        } else {
            title.setText("<html><b>" + text + "</b></html>");
        }
        return title;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    protected void initialize() {
        // The base setup runs first, before this editor reads the element.
        super.initialize();
        // An empty Molecule is the fallback when the structure string is empty or parsing throws,
        // since the catch ignores every exception.
        Molecule mol = new Molecule();
        String cxs = ((TransformElement)element).getStructure();
        if (!cxs.equals("")) {
            MolImporter importer = null;
            try {
                importer = new MolImporter(new ByteArrayInputStream(cxs.getBytes()));
                // Query mode is used for every structure parse in this editor, so stored
                // structures are always read back as queries.
                importer.setQueryMode(true);
                // Only the primary molecule of the first document is kept.
                mol = importer.nextDoc().getPrimaryMolecule();
                importer.close();
            } catch (Exception ex) {
            } finally {
                try {
                    if (importer != null) {
                        importer.close();
                    }
                } catch (IOException ex) {
                }
            }
        }
        // While this flag is set, the document and item listeners do not write name, structure or
        // molecule back into the element as the combo changes below.
        transformTemplatesLoading = true;
        getMoleculeView().setMolecule(0, 0, mol);
        // Selecting the element's name as a plain String matches no Info entry, because
        // Info.equals never accepts a String, so the item listener sees index -1 and does not copy
        // a template's options over the element's.
        getTransformNameCombo().setSelectedItem(((TransformElement)element).getName());
        // Brings the four checkboxes in line with the element's current search options.
        updateOptions();
        transformTemplatesLoading = false;
        getTitle(element.getTooltip());
        // A locked element hides the double-click hint and disables the name combo; the
        // double-click handler checks isLocked again itself.
        getMoleculeViewLabel().setVisible(!((TransformElement)element).isLocked());
        getTransformNameCombo().setEnabled(!((TransformElement)element).isLocked());
    }

    /**
     * getTabbedPane.
     * 
     * @return JTabbedPane.
     */
    private JTabbedPane getTabbedPane() {
        if (tabbedPane == null) {
            tabbedPane = new JTabbedPane();
            // Tab order is the structure view first, then the options.
            tabbedPane.add("Scheme", getStructurePanel());
            tabbedPane.add("Options", getOptionsPanel());
        }
        return tabbedPane;
    }

    /**
     * getStructurePanel().
     * 
     * @return JPanel.
     */
    private JPanel getStructurePanel() {
        if (structurePanel == null) {
            structurePanel = new JPanel();
            // A single growing column with the structure view in a growing row and the hint label
            // in a minimal row beneath it.
            structurePanel.setLayout(new FormLayout("4dlu, fill:pref:grow, 4dlu", "4dlu, fill:pref:grow, 2dlu, min, 4dlu"));
            CellConstraints cc = new CellConstraints();
            structurePanel.add(getMoleculeView(), cc.xy(2, 2));
            structurePanel.add(getMoleculeViewLabel(), cc.xy(2, 4, "center, center"));
        }
        return structurePanel;
    }

    /**
     * getOptionsPanel().
     * 
     * @return JPanel.
     */
    private JPanel getOptionsPanel() {
        if (optionsPanel == null) {
            optionsPanel = new JPanel();
            // Four minimal rows, one per checkbox, in the order they are added below.
            optionsPanel.setLayout(new FormLayout("4dlu, fill:pref:grow, 4dlu", "4dlu, min, 2dlu, min, 2dlu, min, 2dlu, min, 4dlu"));
            CellConstraints cc = new CellConstraints();
            optionsPanel.add(getExactMatchQueryAtomCheck(), cc.xy(2, 2));
            optionsPanel.add(getExactMatchQueryBondCheck(), cc.xy(2, 4));
            optionsPanel.add(getExactMatchUndefinedRAtomsCheck(), cc.xy(2, 6));
            optionsPanel.add(getExactMatchFragmentCheck(), cc.xy(2, 8));
        }
        return optionsPanel;
    }

    /**
     * getExactMatchQueryAtomCheck().
     * 
     * @return JCheckBox.
     */
    private JCheckBox getExactMatchQueryAtomCheck() {
        if (exactMatchQueryAtomCheck == null) {
            // Each checkbox's action calls saveSearchOptions, which rewrites all four settings
            // from all four boxes, not only the one clicked.
            exactMatchQueryAtomCheck = new JCheckBox(new AbstractAction("Exact Match Query Atom") {
                public void actionPerformed(ActionEvent e) {
                    saveSearchOptions();
                }
            });
        }
        return exactMatchQueryAtomCheck;
    }

    /**
     * getExactMatchQueryBondCheck().
     * 
     * @return JCheckBox.
     */
    private JCheckBox getExactMatchQueryBondCheck() {
        if (exactMatchQueryBondCheck == null) {
            exactMatchQueryBondCheck = new JCheckBox(new AbstractAction("Exact Match Query Bond") {
                public void actionPerformed(ActionEvent e) {
                    saveSearchOptions();
                }
            });
        }
        return exactMatchQueryBondCheck;
    }

    /**
     * getExactMatchFragmentCheck().
     * 
     * @return JCheckBox
     */
    private JCheckBox getExactMatchFragmentCheck() {
        if (exactMatchFragmentCheck == null) {
            exactMatchFragmentCheck = new JCheckBox(new AbstractAction("Exact Match Fragment") {
                public void actionPerformed(ActionEvent e) {
                    saveSearchOptions();
                }
            });
        }
        return exactMatchFragmentCheck;
    }

    /**
     * getExactMatchUndefinedRAtomsCheck.
     * 
     * @return JCheckBox
     */
    private JCheckBox getExactMatchUndefinedRAtomsCheck() {
        if (exactMatchUndefinedRAtomsCheck == null) {
            exactMatchUndefinedRAtomsCheck = new JCheckBox(new AbstractAction("Exact Match Undefined R-atoms") {
                public void actionPerformed(ActionEvent e) {
                    saveSearchOptions();
                }
            });
        }
        return exactMatchUndefinedRAtomsCheck;
    }

    /**
     * saveSearchOptions().
     */
    private void saveSearchOptions() {
        // Skips the write while updateOptions is pushing the element's values into the boxes.
        if (updatingOptions) {
            return;
        }
        // Mutates the element's own options object and sets it back, so settings not shown by
        // these boxes are carried along unchanged.
        MolSearchOptions options = ((TransformElement)element).getSearchOptions();
        // A ticked fragment box stores search type 7 and an unticked one stores 2. updateOptions
        // ticks the box only for 7, so any other stored type appears unticked and becomes 2 on the
        // next checkbox click.
        options.setSearchType(getExactMatchFragmentCheck().isSelected() ? 7 : 2);
        options.setExactBondMatching(getExactMatchQueryBondCheck().isSelected());
        options.setExactQueryAtomMatching(getExactMatchQueryAtomCheck().isSelected());
        // Stored as 1 or 0; updateOptions ticks this box only when the value is 1.
        options.setUndefinedRAtom(getExactMatchUndefinedRAtomsCheck().isSelected() ? 1 : 0);
        ((TransformElement)element).setSearchOptions(options);
        // Re-reads the options from the element, so the boxes show what the element now holds.
        updateOptions();
    }
    /**
     * updateOptions.
     */
    private void updateOptions() {
        // Raised for the whole sync so that saveSearchOptions returns early if it is triggered
        // while the boxes are being set.
        updatingOptions = true;
        MolSearchOptions options = ((TransformElement)element).getSearchOptions();
        getExactMatchQueryBondCheck().setSelected(options.isExactBondMatching());
        getExactMatchQueryAtomCheck().setSelected(options.isExactQueryAtomMatching());
        getExactMatchFragmentCheck().setSelected(options.getSearchType() == 7);
        getExactMatchUndefinedRAtomsCheck().setSelected(options.getUndefinedRAtom() == 1);
        updatingOptions = false;
    }

    /**
     * getTransformNameCombo.
     * 
     * @return JComboBox.
     */
    @SuppressWarnings("unchecked")
    private JComboBox getTransformNameCombo() {
        if (transformNameCombo == null) {
            transformNameCombo = new JComboBox();
            // Editable, so the user can type a name that is not a template; the document listener
            // below copies each edit into the element.
            transformNameCombo.setEditable(true);
            // The model starts empty; loadFromProfile swaps in a model built from the stored
            // templates.
            transformNameCombo.setModel(new DefaultComboBoxModel());
            // The starting text is set before any listener is attached, so it reaches neither the
            // element nor the item handler.
            transformNameCombo.setSelectedItem("Transform");
            transformNameCombo.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
            transformNameCombo.setAlignmentY(JComboBox.CENTER_ALIGNMENT);
            // The document of the editor text field is watched, so every keystroke is seen and not
            // just committed selections.
            JTextField field = (JTextField)transformNameCombo.getEditor().getEditorComponent();
            field.getDocument().addDocumentListener(new DocumentListener() {

                /**
                 * handleChanges.
                 * 
                 * @param e - DocumentEvent.
                 */
                @SuppressWarnings("synthetic-access")
                private void handleChanges(final DocumentEvent e) {
                    // If reading the text fails, the element's name is set to an empty string.
                    String newValue = "";
                    try {
                        newValue = e.getDocument().getText(0, e.getDocument().getLength());
                    } catch (BadLocationException ex) {
                    }
                    // Edits made while templates or the element are being loaded are not copied
                    // into the element.
                    if (!transformTemplatesLoading) {
                        ((TransformElement)element).setName(newValue);
                    }
                }

                /**
                 * {@inheritDoc}.
                 * 
                 * @see 
                 * javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
                 */
                public void changedUpdate(final DocumentEvent e) {
                    // Insert, remove and attribute changes all go through one handler that rereads
                    // the whole text.
                    handleChanges(e);
                }

                /**
                 * {@inheritDoc}.
                 * 
                 * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
                 */
                public void insertUpdate(final DocumentEvent e) {
                    handleChanges(e);
                }

                /**
                 * {@inheritDoc}.
                 * 
                 * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
                 */
                public void removeUpdate(final DocumentEvent e) {
                    handleChanges(e);
                }
            });
            transformNameCombo.addItemListener(new ItemListener() {
                /**
                 * {@inheritDoc}.
                 * 
                 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
                 */
                @SuppressWarnings("synthetic-access")
                public void itemStateChanged(final ItemEvent e) {
                    // An index of -1 means the selection is typed text and not a template, so only
                    // the name write below runs.
                    if (transformNameCombo.getSelectedIndex() != -1) {
                        // The cast holds because the save action and loadFromProfile put only Info
                        // objects into the model.
                        Info info = (Info)transformNameCombo.getSelectedItem();
                        MolSearchOptions options = new MolSearchOptions();
                        // A new options object is built from the template's stored string and
                        // replaces the element's options wholesale.
                        options.setOptions(info.getSearchOptions());
                        ((TransformElement)element).setSearchOptions(options);
                        updateOptions();

                        {
                            // The preview falls back to an empty molecule if the template's
                            // structure cannot be parsed; the catch also covers a null molecule
                            // string.
                            Molecule mol = new Molecule();
                            MolImporter importer = null;
                            try {
                                importer = new MolImporter(new ByteArrayInputStream(info.getMolecule().getBytes()));
                                importer.setQueryMode(true);
                                mol = importer.nextDoc().getPrimaryMolecule();
                            } catch (Exception ex) {
                            } finally {
                                try {
                                    if (importer != null) {
                                        importer.close();
                                    }
                                } catch (IOException ex) {
                                }
                            }
                            // The template's structure is shown in the single cell, row 0 and
                            // column 0.
                            getMoleculeView().setMolecule(0, 0, mol);
                        }
                    }

                    // Unless loading, the element takes its name from the selection and its
                    // structure and molecule from the preview, with the structure written as
                    // cxsmarts with the +c option. A null selection gives an empty name.
                    if (!transformTemplatesLoading) {
                        Object item = transformNameCombo.getSelectedItem();
                        ((TransformElement)element).setName(item == null ? "" : item.toString());
                        ((TransformElement)element).setStructure(getMoleculeView().getMolecule(0, 0).toFormat("cxsmarts:+c"));
                        ((TransformElement)element).setMolecule(getMoleculeView().getMolecule(0, 0));
                    }
                }
            });
            // Adds prefix autocompletion on each typed key.
            transformNameCombo.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
                /**
                 * {@inheritDoc}.
                 * 
                 * @see java.awt.event.KeyAdapter#keyTyped(java.awt.event.KeyEvent)
                 */
                @SuppressWarnings("synthetic-access")
                public void keyTyped(final KeyEvent e) {
                    super.keyTyped(e);
                    // Deferred so that the combo box's editor's document is already updated.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // Reads the editor text after the deferred update, so it includes the
                            // key just typed.
                            String current = transformNameCombo.getEditor().getItem().toString();
                            DefaultComboBoxModel model = (DefaultComboBoxModel)transformNameCombo.getModel();
                            for (int i = 0; i < model.getSize(); i++) {
                                // The length check keeps substring in range. The first entry in
                                // model order whose name starts with the typed text, ignoring
                                // case, wins. For example, "ami" matches "Amide".
                                if (current.length() <= model.getElementAt(i).toString().length()
                                        && current.equalsIgnoreCase(model.getElementAt(i).toString().substring(0, current.length()))) {
                                    // Enter selects the matching entry, which fires the item
                                    // listener and loads that template. Any other key except
                                    // Delete or Backspace fills in the full name and selects the
                                    // untyped tail, so typing on replaces it. For "ami" and
                                    // "Amide" the text becomes "Amide" with characters 3 to 5,
                                    // "de", selected. Skipping deletion keys lets the user shorten
                                    // the text.
                                    if (e.getKeyChar() == '\n') {
                                        transformNameCombo.setSelectedIndex(i);
                                    } else if (e.getKeyChar() != KeyEvent.VK_DELETE
                                            && e.getKeyChar() != KeyEvent.VK_BACK_SPACE) {
                                        ((JTextField)transformNameCombo.getEditor().getEditorComponent()).setText(model.getElementAt(i).toString());
                                        ((JTextField)transformNameCombo.getEditor().getEditorComponent()).setSelectionStart(current.length());
                                        ((JTextField)transformNameCombo.getEditor().getEditorComponent()).setSelectionEnd(model.getElementAt(i).toString().length());
                                    }
                                    // Only the first matching entry is used.
                                    break;
                                }
                            }
                        }
                    });
                }
            });
        }
        return transformNameCombo;
    }

    /**
     * moleculeView.
     * 
     * @return SimpleAlchemistMoleculeView.
     */
    private SimpleAlchemistMoleculeView getMoleculeView() {
        if (moleculeView == null) {
            // A one-by-one grid, so every access in this editor uses cell (0, 0).
            moleculeView = new SimpleAlchemistMoleculeView(1, 1) {
                /** serialVersionUID. */
                private static final long serialVersionUID = 7404632231400676190L;

                /**
                 * {@inheritDoc}
                 */
                @Override
                protected JTable getView() {
                    // The mouse listener is attached only on the call that first creates the
                    // table, so it is registered once.
                    if (view == null) {
                        super.getView();
                        view.addMouseListener(new MouseAdapter() {
                            /**
                             * {@inheritDoc}.
                             * 
                             * @see 
                             * java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
                             */
                            @SuppressWarnings("synthetic-access")
                            public void mouseClicked(final MouseEvent e) {
                                // A double-click on an unlocked element re-imports the element's
                                // molecule from its structure string, keeping the old molecule if
                                // parsing fails, and then switches the element to the external
                                // editor.
                                if (e.getClickCount() == 2 && !((TransformElement)element).isLocked()) {
                                    try {
                                        ((TransformElement)element).setMolecule(MolImporter.importMol(((TransformElement)element).getStructure()));
                                    } catch (MolFormatException ex) {
                                    }
                                    // The listener is registered before the mode switch, so the
                                    // later switch back to "default" is caught. The listener
                                    // removes itself then, which keeps it from piling up over
                                    // repeated double-clicks.
                                    element.addPropertyChangeListener("Editormode", editorListener);
                                    ((ExternalEditorSupport)element).setEditorMode("external");
                                }
                            }
                        });
                    }
                    return view;
                };
            };
            moleculeView.setMoleculeLabelVisible(false);
            moleculeView.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
            // Implicit hydrogens are hidden, and the molecule label is turned off above, so only
            // the structure is drawn.
            moleculeView.setDispOpts(AlchemistMoleculePainter.HIDE_IMPLICIT_HYDROGENS);
        }
        return moleculeView;
    }

    /**
     * saveTemplateButton.
     * 
     * @return JButton.
     */
    private JButton getSaveTemplateButton() {
        if (saveTemplateButton == null) {
            saveTemplateButton = new JButton(SAVE_TEMPLATE_ACTION);
        }
        return saveTemplateButton;
    }

    /** SAVE_TEMPLATE_ACTION.*/
    private Action SAVE_TEMPLATE_ACTION = new AbstractAction() {
        private static final long serialVersionUID = 3581577743658787153L;

        /**
         * {@inheritDoc}
         */
        public void actionPerformed(final ActionEvent e) {
            DefaultComboBoxModel model = (DefaultComboBoxModel)getTransformNameCombo().getModel();
            // Uses whatever is selected in the combo, either an existing Info or typed text; both
            // give the name through toString.
            String name = getTransformNameCombo().getSelectedItem().toString();
            // Snapshots the structure now in the preview as cxsmarts and the element's current
            // options as text.
            Info info = new Info(name, getMoleculeView().getMolecule(0, 0).toFormat("cxsmarts:+c"), ((TransformElement)element).getSearchOptions().toString());
            if (model.getSize() > 0) {
                // Name checks ignore case, so "amide" and "Amide" count as the same template.
                if (!isNameExists(name)) {
                    int insertPos = 0;
                    // Moves forward while the new name sorts before the entry, then inserts one
                    // place later. With entries "Zeta" and "Alpha" and the name "Mid", "Mid" sorts
                    // before "Zeta", so insertPos becomes 1, the loop stops because 2 is not less
                    // than 2, and the entry goes in at index 2.
                    while (insertPos + 1 < model.getSize() && name.compareTo(model.getElementAt(insertPos).toString()) < 0) {
                        insertPos++;
                    }
                    model.insertElementAt(info, insertPos + 1);
                } else {
                    // Zero is the Yes answer of a yes/no dialog; any other answer leaves the list
                    // as it is.
                    if (0 == JOptionPane.showConfirmDialog(getMainPanel().getRootPane(), "Do you want to overwrite this transform template?", "Overwrite confirmation", JOptionPane.YES_NO_OPTION)) {
                        for (int i = 0; i < model.getSize(); i++) {
                            // Each entry whose name matches, ignoring case, is replaced in place
                            // and selected, and selecting it makes the item listener reload
                            // options and structure from the new Info.
                            if (((Info)model.getElementAt(i)).getName().equalsIgnoreCase(name)) {
                                model.removeElementAt(i);
                                model.insertElementAt(info, i);
                                model.setSelectedItem(info);
                            }
                        }
                    }
                }
            } else {
                // With an empty list the first template is simply appended.
                model.addElement(info);
            }
        }
    };

    /**
     * removeTemplateButton.
     * 
     * @return JButton.
     */
    private JButton getRemoveTemplateButton() {
        if (removeTemplateButton == null) {
            removeTemplateButton = new JButton(REMOVE_TEMPLATE_ACTION);
        }
        return removeTemplateButton;
    }

    /** REMOVE_TEMPLATE_ACTION.*/
    private Action REMOVE_TEMPLATE_ACTION = new AbstractAction() {
        private static final long serialVersionUID = -2863495397405418796L;

        /**
         * {@inheritDoc}
         */
        public void actionPerformed(final ActionEvent e) {
            DefaultComboBoxModel model = (DefaultComboBoxModel)getTransformNameCombo().getModel();
            // Acts only when an actual list entry is selected, not typed text.
            if (getTransformNameCombo().getSelectedIndex() != -1) {
                String name = getTransformNameCombo().getSelectedItem().toString();
                // The entry to delete is rebuilt from the current preview and options, so it
                // equals the stored entry only if the structure and options are unchanged since
                // selection. Otherwise nothing is removed.
                Info info = new Info(name, getMoleculeView().getMolecule(0, 0).toFormat("cxsmarts:+c"), ((TransformElement)element).getSearchOptions().toString());
                for (int i = 0; i < model.getSize(); i++) {
                    if (model.getElementAt(i).equals(info)) {
                        model.removeElementAt(i);
                    }
                }
            }
        }
    };

    /**
     * transformNameLabel.
     * 
     * @return JLabel.
     */
    private JLabel getTransformNameLabel() {
        if (transformNameLabel == null) {
            transformNameLabel = new JLabel("Name:");
        }
        return transformNameLabel;
    }


    /**
     * moleculeViewLabel.
     * 
     * @return JLabel.
     */
    private JLabel getMoleculeViewLabel() {
        if (moleculeViewLabel == null) {
            // This hint is hidden for locked elements by initialize.
            moleculeViewLabel = new JLabel("(Double-click to edit structure)");
        }
        return moleculeViewLabel;
    }

    /** editorListener.*/
    private PropertyChangeListener editorListener = new PropertyChangeListener() {
        /**
         * {@inheritDoc}
         */
        @SuppressWarnings("synthetic-access")
        public void propertyChange(final PropertyChangeEvent evt) {
            // Reacts only when this element's editor mode changes to "default", and unregisters
            // itself before anything else, so each double-click causes exactly one reload.
            if (evt.getSource() == element && evt.getNewValue().equals("default")) {
                element.removePropertyChangeListener("Editormode", editorListener);
                Molecule mol = new Molecule();
                // Reads the element's structure string back into the preview, using the same empty
                // fallback and query-mode parse as initialize.
                String cxs = ((TransformElement)element).getStructure();
                if (!cxs.equals("")) {
                    MolImporter importer = null;
                    try {
                        importer = new MolImporter(new ByteArrayInputStream(cxs.getBytes()));
                        importer.setQueryMode(true);
                        mol = importer.nextDoc().getPrimaryMolecule();
                    } catch (Exception ex) {
                    } finally {
                        try {
                            if (importer != null) {
                                importer.close();
                            }
                        } catch (IOException ex) {
                        }
                    }
                }
                getMoleculeView().setMolecule(0, 0, mol);
                // Moves focus back to this editor's panel.
                getMainPanel().requestFocus();
            }
        }
    };


    /**
     * returns true if given tranformtemplate exists, false otherwise.
     * 
     * @param name - String name of the template
     * @return boolean
     */
    private boolean isNameExists(final String name) {
        DefaultComboBoxModel transformTemplatesModel = (DefaultComboBoxModel)getTransformNameCombo().getModel();
        boolean exists = false;
        // Scans every entry without stopping early and matches names ignoring case, the same rule
        // the save action uses to overwrite.
        for (int i = 0; i < transformTemplatesModel.getSize(); i++) {
            if (((Info)transformTemplatesModel.getElementAt(i)).getName().equalsIgnoreCase(name)) {
                exists = true;
            }
        }
        return exists;
    }
    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public void loadFromProfile(final AlchemistProfile profile) {
        // The flag keeps the combo listeners from writing names into the element while the model
        // is replaced.
        transformTemplatesLoading = true;
        // The element is cloned before the model swap and the clone is put back after it, so from
        // then on the editor works on the copy taken before any listener writes.
        ConfigElement oldElement = element.cloneElement();
        // A profile without this key gives null, and the existing model is then left unchanged.
        List<Info> templateList = (List<Info>)profile.get(PROFILE_KEY_TEMPLATELIST);
        if (templateList != null) {
            // The stored list is copied into a new model, so later edits change only the combo's
            // array and not the profile's list.
            getTransformNameCombo().setModel(new DefaultComboBoxModel(templateList.toArray()));
        }
        element = oldElement;
        transformTemplatesLoading = false;
    }

    /**
     * {@inheritDoc}
     */
    public void saveToProfile(AlchemistProfile profile) {
        // Copies the combo entries in display order into a new list; the cast holds while the
        // model holds only Info objects.
        List<Info> templateList = new ArrayList<Info>(getTransformNameCombo().getItemCount());
        for (int i = 0; i < getTransformNameCombo().getItemCount(); i++) {
            templateList.add((Info)getTransformNameCombo().getItemAt(i));
        }
        // Stored under the same key that loadFromProfile reads.
        profile.put(PROFILE_KEY_TEMPLATELIST, templateList);
    }
}
