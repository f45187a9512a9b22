/*
 * Shows a non-modal form for attaching a named data field (a DataSgroup) to an atom, a bond, a
 * bracket or a selection in the sketch editor, or for editing an existing one. Contexts, field
 * names, values, units and default tags come from one ConfigProvider shared by every instance, and
 * the starting context is guessed from what the editor points at or has selected. Choosing a
 * context refills the name combo, and choosing a name rebuilds the value table, units and tag, so
 * the combos drive each other through item listeners. A DataSgroup set before the content panel is
 * built is copied into the controls. apply() creates the group when needed, packs the form into
 * one delimited string and hands it with the stored editor action to MolEditor.edit.
 */
package beldetia.marvin.sketch.swing.modules.attachdatadialog;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.swing.AttachDataDialog;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.modules.attachdatadialog.config.ConfigProvider;
import beldetia.marvin.sketch.swing.modules.attachdatadialog.config.Context;
import beldetia.marvin.sketch.swing.modules.attachdatadialog.config.Name;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.sgroup.DataSgroup;

import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.CellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

public class AttachDataDialogImpl extends AbstractDialog implements AttachDataDialog
{
    private static final long serialVersionUID = 1L;
    private ResourceBundle bundle;

    /**
     * Index 0, "none", is the default choice; fillValues sends "none" as the search mode for it
     * and "mQ" for any other operator.
     */
    private static final String QUERYVALUES[] = new String[] {
        "none", "<", ">", "<=", ">=", "<>", "between", "like", "contains", "="
    };
    private static final String CONFIGFILENAME = "AttachDataDialog.xml";

    /**
     * Static, so every dialog reads the same contexts, and names, values and units added in
     * fillValues or fillControls are added to its contexts for later dialogs too.
     */
    private static ConfigProvider config = new ConfigProvider(CONFIGFILENAME);

    private SketchPanel sketchPanel;
    /**
     * Null means a new field with default controls; a non-null group is read by fillControls and
     * may be replaced by apply().
     */
    private DataSgroup group = null;
    private JComboBox contextCombo;
    private JComboBox fieldNameCombo;
    private JTable fieldValueTable;
    private JComboBox queryCombo;
    private JComboBox unitsCombo;
    private JTextField tagTextField;
    private JRadioButton absPlButton;
    private JRadioButton relPlButton;
    private JRadioButton attPlButton;
    private JCheckBox dispUnitsChBox;
    private JTextField dispLinesTextField;
    private JTextField dispCharsTextField;

    /**
     * Target set by setSelection; detectContext and apply() read it, and apply() clears it, so it
     * must be set again before each use.
     */
    private Object object;
    private int editorAction;

    /**
     * Shared by combos, checkbox and text fields so that any edit re-checks the form and enables
     * or disables OK.
     */
    private ActionListener defaultActionListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            validateDialog();
        }
    };

    private KeyListener defaultKeyListener = new KeyAdapter()
    {
        public void keyReleased(KeyEvent e)
        {
            validateDialog();
        }
    };


    /**
     * Only SELECTED is handled because a combo also sends DESELECTED for the item being replaced,
     * which would rebuild the form twice.
     */
    private ItemListener contextItemListener = new ItemListener()
    {
        public void itemStateChanged(ItemEvent e)
        {
            if (e.getStateChange() == ItemEvent.SELECTED)
            {
                String context = e.getItem().toString();
                contextActivated(context);
            }
        }
    };


    private ItemListener fieldNameItemListener = new ItemListener()
    {
        public void itemStateChanged(ItemEvent e)
        {
            if (e.getStateChange() == ItemEvent.SELECTED)
            {
                String fieldName = e.getItem().toString();
                nameActivated(fieldName);
            }
        }
    };


    public AttachDataDialogImpl(Dialog owner, SketchPanel sketchPanel)
    {
        // The false argument makes the dialog non-modal.
        super(owner, "", false);
        this.sketchPanel = sketchPanel;
        init();
    }


    public AttachDataDialogImpl(Frame owner, SketchPanel sketchPanel)
    {
        super(owner, "", false);
        this.sketchPanel = sketchPanel;
        init();
    }


    private void init()
    {
        // The bundle is looked up by this class's name and supplies every label, the title and the
        // "display all" word.
        bundle = MolPanel.getResourceBundle(getClass().getName());
        setTitle(bundle.getString("title"));
    }

    protected JComponent buildButtonBar()
    {
        return buildOKCancelButtonBar();
    }

    protected JComponent buildContentPanel()
    {
        JPanel jp = new JPanel();

        // Columns 1, 3 and 5 hold the left labels and controls, with only column 5 growing;
        // columns 7 and 9 hold the placement and display boxes. Odd rows hold components and even
        // rows are gaps, and the value table spans rows 7 to 15.
        jp.setLayout(new FormLayout(
            new ColumnSpec[]{FormFactory.PREF_COLSPEC,
                             FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                             new ColumnSpec(Sizes.dluX(20)),
                             FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                             new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1),
                             FormFactory.UNRELATED_GAP_COLSPEC,
                             FormFactory.PREF_COLSPEC,
                             FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                             new ColumnSpec("max(pref;20dlu)")},
            new RowSpec[]{FormFactory.DEFAULT_ROWSPEC,
                          FormFactory.RELATED_GAP_ROWSPEC,
                          new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0),
                          FormFactory.LINE_GAP_ROWSPEC,
                          new RowSpec(RowSpec.FILL, Sizes.DEFAULT, 0),
                          FormFactory.LINE_GAP_ROWSPEC,
                          new RowSpec(RowSpec.FILL, Sizes.DEFAULT, 0),
                          FormFactory.UNRELATED_GAP_ROWSPEC,
                          FormFactory.DEFAULT_ROWSPEC,
                          FormFactory.LINE_GAP_ROWSPEC,
                          FormFactory.DEFAULT_ROWSPEC,
                          FormFactory.LINE_GAP_ROWSPEC,
                          FormFactory.DEFAULT_ROWSPEC,
                          FormFactory.LINE_GAP_ROWSPEC,
                          new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0),
                          FormFactory.LINE_GAP_ROWSPEC,
                          new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0),
                          FormFactory.LINE_GAP_ROWSPEC,
                          new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0),
                          FormFactory.LINE_GAP_ROWSPEC,
                          new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0),
                          FormFactory.UNRELATED_GAP_ROWSPEC,
                          new RowSpec(RowSpec.CENTER, Sizes.DEFAULT, 1)}
        ));

        CellConstraints cc = new CellConstraints();
        DefaultComponentFactory factory = DefaultComponentFactory.getInstance();


        createFieldPanel(jp, cc, factory);
        createAppearancePanel(jp, cc, factory);

        // Must come after both panels are built, since it writes to every control.
        fillControls();
        return jp;
    }

    public DataSgroup getDataSgroup()
    {
        return group;
    }

    public void setDataSgroup(DataSgroup sgroup)
    {
        this.group = sgroup;
    }

    public void setSelection(Object object)
    {
        this.object = object;
    }


    public void setEditorAction(int editAction)
    {
        this.editorAction = editAction;
    }


    private String fillValues()
    {
        String fieldName = (String )fieldNameCombo.getSelectedItem();

        Context ctx = config.getContextByDisplayName((String )contextCombo.getSelectedItem());

        // A name typed into an editable combo may be new; adding it here lets the getDataName
        // calls below find it.
        if(ctx != null && !ctx.containsName(fieldName))
        {
            ctx.addDataName(new Name(fieldName));
        }

        Vector<String> values = new Vector<String>();
        // Only selected rows are sent; in single-selection mode there is at most one.
        int rows[] = fieldValueTable.getSelectedRows();
        for (int i = 0; i < rows.length; i++)
        {
            String value = (String )fieldValueTable.getModel().getValueAt(rows[i], 0);
            values.add(value);

            if(ctx != null)
            {
                if(!ctx.getDataName(fieldName).getValues().contains(value))
                {
                    ctx.getDataName(fieldName).addValue(value);
                }
            }
        }


        // The units combo is editable, so this may be a typed unit that is not yet in the config.
        String s = (String )unitsCombo.getSelectedItem();
        if(s != null)
        {
            if(ctx != null)
            {
                if(ctx.getDataName(fieldName) != null)
                {
                    if(!ctx.getDataName(fieldName).getUnits().contains(s))
                    {
                        ctx.getDataName(fieldName).addUnit(s);
                    }
                }
            }
        }

        StringBuffer ids = new StringBuffer(300);
        //absolute placement
        ids.append('\u9999');
        ids.append(absPlButton.isSelected());
        ids.append('\u9999');
        //value
        ids.append(glueData(values));
        ids.append('\u9999');
        //detached data field
        ids.append(!attPlButton.isSelected());
        ids.append('\u9999');
        // displayed chars
        String dispChars = dispCharsTextField.getText();
        String t = bundle.getString("dispAllValue");
        // The "display all" word, in any case, becomes 0; any other text is parsed, which
        // isValidDialog has already checked before OK is enabled, so "12" gives 12.
        ids.append(dispChars.equalsIgnoreCase(t) ? 0 : Integer.parseInt(dispChars));
        ids.append('\u9999');
        //displayed lines
        String dispLines = dispLinesTextField.getText();
        ids.append(dispLines.equalsIgnoreCase(t) ? 0 : Integer.parseInt(dispLines));
        ids.append('\u9999');
        //field name
        ids.append(fieldName);
        ids.append('\u9999');
        //query searchMode
        String query = (String )queryCombo.getSelectedItem();
        // For example "<=" yields "mQ" here and "<=" in the next field.
        ids.append(query.equals("none") ? "none" : "mQ");
        ids.append('\u9999');
        //query operator
        ids.append(query);
        ids.append('\u9999');
        //tag
        String tag = tagTextField.getText();
        // Only the first character is kept, and an empty field sends a single space.
        ids.append(tag.length() == 0 ? ' ' : tag.charAt(0));
        ids.append('\u9999');
        //units displayed
        ids.append(dispUnitsChBox.isSelected());
        ids.append('\u9999');
        //units
        ids.append(s == null || s.length() == 0 ? "\u9998" : s);
        ids.append('\u9999');
        //context
        ids.append(ctx != null ? ctx.getName() : contextCombo.getSelectedItem());

        return ids.toString();
    }



    /**
     * With no group it resets every control to defaults. Otherwise it finds the group's context,
     * adds the group's name, values and unit to it if missing, and then selects them in the
     * controls.
     */
    private void fillControls()
    {
        if (group == null)
        {
            fieldNameCombo.setSelectedIndex(0);
            if(fieldNameCombo.isEditable())
            {
                fieldNameCombo.getEditor().selectAll();
            }

            ((DefaultTableModel )fieldValueTable.getModel()).setColumnCount(0);
            ((DefaultTableModel )fieldValueTable.getModel()).addColumn(null, new String[]
            {""});

            queryCombo.setSelectedIndex(0);
            unitsCombo.setSelectedIndex(0);
            tagTextField.setText("");
            relPlButton.setSelected(false);
            attPlButton.setSelected(false);
            absPlButton.setSelected(true);
            dispUnitsChBox.setSelected(true);
            dispLinesTextField.setText(bundle.getString("dispAllValue"));
            dispCharsTextField.setText(bundle.getString("dispAllValue"));

            // Called directly because setSelectedIndex(0) fires no item event when item 0 is
            // already selected, yet the value table, units and tag still need building.
            nameActivated(fieldNameCombo.getItemAt(0).toString());

            return;
        }

        // The context is tried in order: by its stored name, by display name, by the field name it
        // holds, and finally the default.
        Context ctxt = config.getContext(group.getContext());

        if(ctxt == null)
        {
            ctxt = config.getContextByDisplayName(group.getContext());
        }

        if(ctxt == null)
        {
            ctxt = config.getContextByFieldName(group.getFieldName());
        }

        if(ctxt == null)
        {
            ctxt = config.getDefaultContext();
        }

        // Refills the name combo at once; the setSelectedItem that follows may also fire
        // contextItemListener and repeat it.
        contextActivated(ctxt.getDisplayName());

        contextCombo.setSelectedItem(ctxt.getDisplayName());
        if(!ctxt.containsName(group.getFieldName()))
        {
            ctxt.addDataName(new Name(group.getFieldName()));
        }

        // Multi-line data is split on '\n', the reverse of glueData, so each stored value can be
        // matched to a table row.
        Vector<String> v = parseLines(group.getData());

        Iterator<String> iter = v.iterator();
        while(iter.hasNext())
        {
            String value = iter.next();
            if(!ctxt.getDataName(group.getFieldName()).getValues().contains(value))
            {
                ctxt.getDataName(group.getFieldName()).addValue(value);
            }
        }

        fieldNameCombo.setSelectedItem(group.getFieldName());
        fieldNameCombo.getEditor().selectAll();
        // Needed even after contextActivated: when its name events fired, contextCombo could still
        // show the old context, so nameActivated may have found no Name there and built a single
        // empty row.
        nameActivated(fieldNameCombo.getSelectedItem().toString());

        // row holds one less than the table row being compared, so a value found in table row 3
        // breaks with row 2, and row 3 is added to the selection.
        for (int i = 0; i < v.size(); i++)
        {
            int row = -1;
            for(row = (-1); row < fieldValueTable.getRowCount(); row++)
            {
                if (v.get(i).equals(fieldValueTable.getValueAt(row+1, 0)))
                {
                    break;
                }
            }

            if(-1 < row)
            {
                if(row+1 <= fieldValueTable.getRowCount())
                {
                    fieldValueTable.getSelectionModel().addSelectionInterval(row+1, row+1);
                }
            }
        }

        // A group with no query operator shows "none".
        if (group.getQueryOp() != null)
        {
            queryCombo.setSelectedItem(group.getQueryOp());
        } else
        {
            queryCombo.setSelectedIndex(0);
        }

        if (group.getUnits() != null)
        {
            if(!ctxt.getDataName(group.getFieldName()).getUnits().contains(group.getUnits()))
            {
                ctxt.getDataName(group.getFieldName()).addUnit(group.getUnits());
            }
            // The combo is editable, so setSelectedItem shows this unit even though nameActivated
            // filled the combo before the unit was added to the config.
            unitsCombo.setSelectedItem(group.getUnits());
        } else
        {
            unitsCombo.setSelectedIndex(0);
        }

        tagTextField.setText(String.valueOf(group.getTag()));
        // Exactly one button is set: attached when the data is not detached, otherwise absolute or
        // relative according to isAbsolutePlacement.
        relPlButton.setSelected(group.isDataDetached() && !group.isAbsolutePlacement());
        attPlButton.setSelected(!group.isDataDetached());
        absPlButton.setSelected(group.isDataDetached() && group.isAbsolutePlacement());
        dispUnitsChBox.setSelected(group.isUnitDisplayed());
        // A count of 0 is shown as the "display all" word, matching how fillValues turns that word
        // back into 0.
        if (group.getDisplayedLines() == 0)
        {
            dispLinesTextField.setText(bundle.getString("dispAllValue"));
        } else
        {
            dispLinesTextField.setText(String.valueOf(group.getDisplayedLines()));
        }
        if (group.getDisplayedChars() == 0)
        {
            dispCharsTextField.setText(bundle.getString("dispAllValue"));
        } else
        {
            dispCharsTextField.setText(String.valueOf(group.getDisplayedChars()));
        }


        validateDialog();
    }


    private void validateDialog()
    {
        getOKAction().setEnabled(isValidDialog());
    }


    /**
     * Builds the left column: context, field name, value table, query, units and tag, all seeded
     * from the context that detectContext picks for the current target.
     */
    private void createFieldPanel(JPanel jp, CellConstraints cc, DefaultComponentFactory factory)
    {
        jp.add(factory.createSeparator(bundle.getString("fieldLabel")), cc.xywh(1, 1, 5, 1));

        jp.add(new JLabel(bundle.getString("contextLabel")), cc.xy(1, 3));
        contextCombo = new JComboBox(config.getContextNames().toArray());



        // The detected key is looked up with getContext, and the default context is used when
        // nothing matches it.
        String key = detectContext();

        Context ctx = config.getContext(key);

        if(ctx == null)
        {
            ctx = config.getDefaultContext();
        }


        contextCombo.setSelectedItem(ctx != null ? ctx.getDisplayName() : null);
        contextCombo.setEditable(false);
        contextCombo.addActionListener(defaultActionListener);
        contextCombo.addItemListener(contextItemListener);
        jp.add(contextCombo, cc.xywh(3, 3, 3, 1));



        jp.add(new JLabel(bundle.getString("nameLabel")), cc.xy(1, 5));

        Context activeContext = config.getContextByDisplayName(contextCombo.getSelectedItem().toString());

        // emptyVect gets one blank entry when there is no context or names may be typed; it then
        // serves as the fallback list for names, values and units.
        Vector<String> emptyVect = new Vector<String>();

        if(activeContext == null || activeContext.isNameFieldEditable())
        {
            emptyVect.add("");
        }

        fieldNameCombo = new JComboBox(activeContext != null ? new Vector<String>(activeContext.getDataNames()) : emptyVect);
        fieldNameCombo.setEditable(activeContext != null ? activeContext.isNameFieldEditable() : true);
        fieldNameCombo.addActionListener(defaultActionListener);
        fieldNameCombo.getEditor().getEditorComponent().addKeyListener(defaultKeyListener);
        fieldNameCombo.addItemListener(fieldNameItemListener);
        fieldNameCombo.setSelectedIndex(0);
        jp.add(fieldNameCombo, cc.xywh(3, 5, 3, 1));


        jp.add(new JLabel(bundle.getString("valueLabel")), cc.xywh(1, 7, 3, 9, CellConstraints.LEFT, CellConstraints.TOP));


        Name actName = activeContext != null ? activeContext.getDataName((String )fieldNameCombo.getSelectedItem()) : null;

        if(emptyVect.isEmpty() && (actName == null || actName.isValueFieldEditable()))
        {
            emptyVect.add("");
        }

        Vector<String> values = actName != null ? new Vector<String>(actName.getValues()) : emptyVect;


        fieldValueTable = new JTable();
        final Name n = actName;
        // Only row 0 is editable, and only when there is no Name or its values may be typed; row 0
        // acts as the free-text entry.
        DefaultTableModel model = new DefaultTableModel()
        {
            private static final long serialVersionUID = 1L;

            public boolean isCellEditable(int row, int column)
            {
                if(row == 0 && (n == null || n.isValueFieldEditable()))
                {
                    return true;
                }

                return false;
            }
        };
        model.addColumn(null, values);
        fieldValueTable.setModel(model);

        fieldValueTable.setShowGrid(false);
        fieldValueTable.setTableHeader(null);
        fieldValueTable.setPreferredScrollableViewportSize(new Dimension(200, 100));
        // Several values may be picked only when the Name allows it; otherwise one row at most.
        fieldValueTable.setSelectionMode(n != null && n.isMultipleSelect() ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
        fieldValueTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent arg0)
            {
                validateDialog();
            }
        });

        // editing the first (free text) row keeps a new empty row on top
        fieldValueTable.getModel().addTableModelListener(new TableModelListener()
        {
            public void tableChanged(TableModelEvent event)
            {
                // insertRow fires an INSERT event, not an UPDATE, so this listener does not call
                // itself again; the typed value moves down to row 1.
                if(event.getType() == TableModelEvent.UPDATE && event.getFirstRow() == 0)
                {
                    ((DefaultTableModel )event.getSource()).insertRow(0, new Vector<String>());
                }
            }
        });

        JScrollPane scpValue = new JScrollPane(fieldValueTable);
        scpValue.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        jp.add(scpValue, cc.xywh(3, 7, 3, 9));


        jp.add(new JLabel(bundle.getString("queryLabel")), cc.xy(1, 17));
        // Built from QUERYVALUES, so index 0 ("none") is selected at first.
        Vector<String> queryValues = new Vector<String>(QUERYVALUES.length);
        queryValues.addAll(Arrays.asList(QUERYVALUES));
        queryCombo = new JComboBox(queryValues);
        jp.add(queryCombo, cc.xywh(3, 17, 3, 1));



        jp.add(new JLabel(bundle.getString("unitsLabel")), cc.xy(1, 19));
        // Offers the Name's units, or the shared blank entry when no Name was found.
        unitsCombo = new JComboBox(actName != null ? new Vector<String>(actName.getUnits()) : emptyVect);
        unitsCombo.setEditable(true);
        jp.add(unitsCombo, cc.xywh(3, 19, 3, 1));

        jp.add(new JLabel(bundle.getString("tagLabel")), cc.xy(1, 21));
        tagTextField = new JTextField(1);

        // the tag is a single character
        tagTextField.addKeyListener(new KeyAdapter()
        {
            // Backspace (8), delete (127), enter (10) and tab (9) always pass; any other key is
            // dropped once the field holds a character, so at most one character can be typed.
            public void keyTyped(KeyEvent evt)
            {
                char c = evt.getKeyChar();
                if (c != 8 && c != 127 && c != 10 && c != 9 && tagTextField.getText().length() != 0)
                {
                    evt.consume();
                }
            }
        });
        jp.add(tagTextField, cc.xy(3, 21));
    }


    /**
     * Returns a context key. A pointed object under the cursor is checked first, then the object
     * given by setSelection, and then the editor's selection. Bond type 1 maps to "Single Bond",
     * type 2 to "Double Bond", and any other type to "Bond".
     */
    private String detectContext()
    {
        MolEditor editor = sketchPanel.getEditor();

        PointedObject po = editor.getPointedObject();

        if(po != null)
        {
            if(po instanceof AtomPO)
            {
                return "Atom";
            }
            else if(po instanceof BondPO)
            {
                int type = ((BondPO )po).getBond().getType();
                if(type == 1)
                {
                    return "Single Bond";
                }
                else if(type == 2)
                {
                    return "Double Bond";
                }
                else
                {
                    return "Bond";
                }
            }
        }
        else
        {
            if(object != null)
            {
                if(object instanceof MolAtom)
                {
                    return "Atom";
                }
                else if(object instanceof MolBond)
                {
                    int type = ((MolBond )object).getType();
                    if(type == 1)
                    {
                        return "Single Bond";
                    }
                    else if(type == 2)
                    {
                        return "Double Bond";
                    }
                    else
                    {
                        return "Bond";
                    }
                }
            }
            else
            {
                // The selection counts as a "Fragment" only if no bond leads out of it: both ends
                // of every selected bond, every bond of those ends, and every bond of every
                // selected atom must be selected. An empty selection, or a single atom with no
                // bonds, therefore passes, while one atom picked from a chain without its bonds
                // does not.
                SelectionMolecule mol = editor.getSelectionMolecule();

                MolBond bondArray[] = mol.getBondArray();

                boolean fullGroup = true;
                // The && fullGroup test ends the outer loop early; the inner loops still run to
                // the end.
                for (int i = 0; i < bondArray.length && fullGroup; i++)
                {
                    if(!mol.contains(bondArray[i].getAtom1()) || !mol.contains(bondArray[i].getAtom2()))
                    {
                        fullGroup = false;
                    }

                    //check if all incoming bonds are selected
                    for(int j = 0; j < bondArray[i].getAtom1().getBondCount(); j++)
                    {
                        if(!mol.contains(bondArray[i].getAtom1().getBond(j)))
                        {
                            fullGroup = false;
                        }
                    }

                    for(int j = 0; j < bondArray[i].getAtom2().getBondCount(); j++)
                    {
                        if(!mol.contains(bondArray[i].getAtom2().getBond(j)))
                        {
                            fullGroup = false;
                        }
                    }
                }

                if(fullGroup)
                {
                    //check if all bonds of the selected atoms are selected
                    MolAtom atomArray[] = mol.getAtomArray();
                    for(int i = 0; i < atomArray.length && fullGroup; i++)
                    {
                        for(int j = 0; j < atomArray[i].getBondCount(); j++)
                        {
                            if(!mol.contains(atomArray[i].getBond(j)))
                            {
                                fullGroup = false;
                            }
                        }
                    }
                }

                if(fullGroup)
                {
                    return "Fragment";
                }
            }
        }

        // Also reached when the pointed object or the given object is of any other type.
        return "Group (Selection)";
    }


    private void createAppearancePanel(JPanel jp, CellConstraints cc, DefaultComponentFactory factory)
    {
        createPlacementBox(jp, cc, factory);
        createDisplayBox(jp, cc, factory);
    }


    private void createDisplayBox(JPanel jp, CellConstraints cc, DefaultComponentFactory factory)
    {
        // Fills the right column from row 9 to row 15, below the placement box.
        jp.add(factory.createSeparator(bundle.getString("displayLabel")), cc.xywh(7, 9, 3, 1));

        dispUnitsChBox = new JCheckBox(bundle.getString("dUnitsLabel"));
        dispUnitsChBox.setSelected(true);
        dispUnitsChBox.addKeyListener(defaultKeyListener);
        jp.add(dispUnitsChBox, cc.xy(7, 15));

        jp.add(new JLabel(bundle.getString("dispLinesLabel")), cc.xy(7, 11));
        dispLinesTextField = new JTextField(bundle.getString("dispAllValue"));
        dispLinesTextField.addKeyListener(defaultKeyListener);
        jp.add(dispLinesTextField, cc.xy(9, 11));

        jp.add(new JLabel(bundle.getString("dispCharsLabel")), cc.xy(7, 13));

        dispCharsTextField = new JTextField(bundle.getString("dispAllValue"));
        dispCharsTextField.addKeyListener(defaultKeyListener);
        jp.add(dispCharsTextField, cc.xy(9, 13));
    }


    private void createPlacementBox(JPanel jp, CellConstraints cc, DefaultComponentFactory factory)
    {
        jp.add(factory.createSeparator(bundle.getString("placementLabel")), cc.xywh(7, 1, 3, 1));

        absPlButton = new JRadioButton(bundle.getString("absolutePlLabel"));
        absPlButton.setSelected(true);
        absPlButton.setFocusable(false);
        jp.add(absPlButton, cc.xy(7, 3));

        relPlButton = new JRadioButton(bundle.getString("relativePlLabel"));
        relPlButton.setFocusable(false);
        jp.add(relPlButton, cc.xy(7, 5));


        attPlButton = new JRadioButton(bundle.getString("attachedPlLabel"));
        attPlButton.setFocusable(false);
        jp.add(attPlButton, cc.xy(7, 7));

        // This local name hides the DataSgroup field of the same name; the ButtonGroup makes the
        // three placement buttons exclusive, with absolute set as the default.
        ButtonGroup group = new ButtonGroup();
        group.add(absPlButton);
        group.add(relPlButton);
        group.add(attPlButton);
    }


    /**
     * Commits any open edit, makes a new DataSgroup when the target is a bracket, rectangle point,
     * atom or bond, and then passes the packed form to MolEditor.edit. For any other target, the
     * group from setDataSgroup (or null) is used as it is.
     */
    public void apply()
    {
        CellEditor ce = fieldValueTable.getCellEditor();
        if(ce != null)
        {
            // Without this, text still in the value cell editor would not reach the model and
            // fillValues would miss it.
            ce.stopCellEditing();
        }

        MolEditor editor = sketchPanel.getEditor();

        if(object != null &&
            (object instanceof MBracket ||
                object instanceof MRectanglePoint))
        {
            // A rectangle point is replaced by its parent rectangle, which is cast to MBracket.
            MBracket br = (MBracket )
                (object instanceof MBracket ? object : ((MRectanglePoint )object).getParentRect());

            Sgroup parentSg = editor.findContainingSgroup(br);

            Molecule mol = parentSg.getParentMolecule();
            group = new DataSgroup(mol);

            mol.addSgroup(group, true);

            // The new group is placed in the molecule of the Sgroup that holds the bracket and
            // becomes that Sgroup's child.
            parentSg.addChildSgroup(group);

        }
        else
        {
            if(object instanceof MolAtom)
            {
                MolAtom atom = (MolAtom )object;
                if (atom.getParent().isMolecule())
                {
                    Molecule mol = (Molecule )atom.getParent();
                    group = new DataSgroup(mol);
                    editor.addToSgroupHierarchy(group.getParentMolecule(), group, null);
                    mol.setSgroupParent(atom, group, true);

                    // The group is registered on the atom before its label position is computed,
                    // so calcDataSgroupTextPosition also sees this group.
                    group.setAbsoluteXY(calcDataSgroupTextPosition(atom));
                }
            }
            else
            {
                if (object instanceof MolBond)
                {
                    MolBond bond = (MolBond )object;
                    if (bond.getParent().isMolecule())
                    {
                        Molecule mol = (Molecule )bond.getParent();
                        group = new DataSgroup(mol);
                        MolAtom atom = bond.getAtom1();
                        editor.addToSgroupHierarchy(group.getParentMolecule(), group, null);
                        mol.setSgroupParent(atom, group, true);
                        mol.setSgroupParent(bond.getAtom2(), group, true);

                        // A bond's group covers both end atoms, but its label is placed from the
                        // first atom.
                        group.setAbsoluteXY(calcDataSgroupTextPosition(atom));
                    }
                }
            }
        }


        String resParams = fillValues();

        editor.setDataSgroupLabelMoving(false);
        // The editor holds the group only while edit() runs; afterwards it and the target are
        // cleared.
        editor.setDataSgroupObject(group);

        editor.edit(editorAction, resParams);
        editor.setDataSgroupLabelMoving(false);
        editor.setDataSgroupObject(null);
        object = null;

        sketchPanel.doSetSelectionMove(-1);

    }

    /**
     * count starts at -1 and gains one for each detached DataSgroup that holds the atom, and every
     * extra one moves the label 0.77 lower. For an atom at (1.0, 2.0, 0.0) with two such groups,
     * count is 1, so the label goes at (1.77, 2.0, 0.77).
     */
    private DPoint3 calcDataSgroupTextPosition(MolAtom center)
    {
        int count = -1;
        if (center.getParent().isMolecule())
        {
            for (Sgroup sgroup : ((Molecule )center.getParent()).findAllSgroupContaining(center))
            {
                if(sgroup instanceof DataSgroup && ((DataSgroup )sgroup).isDataDetached())
                {
                    count++;
                }
            }
        }

        return new DPoint3(center.getLocation().x + 0.77, center.getLocation().y + 0.77 - count * 0.77, center.getLocation().z + 0.77);


    }



    /**
     * OK is enabled only with a non-empty field name, at least one selected table cell, and both
     * display fields holding either the "display all" word in any case or an integer; "abc" in
     * either field disables OK.
     */
    private boolean isValidDialog()
    {
        String fName = (String )fieldNameCombo.getSelectedItem();

        if (fName == null || fName.length() == 0)
        {
            return false;
        }

        //field value check
        if (fieldValueTable == null || (fieldValueTable.getSelectedColumnCount() == 0 && fieldValueTable.getSelectedRowCount() == 0))
        {
            return false;
        }

        String dlStr = dispCharsTextField.getText();
        String allStr = bundle.getString("dispAllValue");

        if (!dlStr.equalsIgnoreCase(allStr))
        {
            try
            {
                Integer.parseInt(dlStr);
            } catch (NumberFormatException nfe)
            {
                return false;
            }
        }

        dlStr = dispLinesTextField.getText();
        if (!dlStr.equalsIgnoreCase(allStr))
        {
            try
            {
                Integer.parseInt(dlStr);
            } catch (NumberFormatException nfe)
            {
                return false;
            }
        }
        return true;
    }


    /**
     * Clears names, values, units and the tag and refills the names from the context. Adding the
     * first name to the emptied combo selects it, which fires fieldNameItemListener, so
     * nameActivated rebuilds the values.
     */
    private void contextActivated(String contextName)
    {
        Context context = config.getContextByDisplayName(contextName);

        fieldNameCombo.removeAllItems();
        ((DefaultTableModel )fieldValueTable.getModel()).setColumnCount(0);
        unitsCombo.removeAllItems();
        tagTextField.setText("");

        Iterator<String> iter = context.getDataNames().iterator();

        while(iter.hasNext())
        {
            fieldNameCombo.addItem(iter.next());
        }

        fieldNameCombo.setEditable(context.isNameFieldEditable());
    }


    /**
     * The Name is looked up in the context that contextCombo shows at the moment. A fresh model
     * with the row-0 editing rule replaces the old one, and values, selection mode, units and
     * default tag come from the Name. With no Name, one blank value and one blank unit are offered
     * instead.
     */
    private void nameActivated(String fieldName)
    {
        Name name = config.getContextByDisplayName((String )contextCombo.getSelectedItem()).getDataName(fieldName);

        final Name n = name;

        DefaultTableModel model = new DefaultTableModel()
        {
            private static final long serialVersionUID = 1L;

            public boolean isCellEditable(int row, int column)
            {
                if(row == 0 && (n == null || n.isValueFieldEditable()))
                {
                    return true;
                }

                return false;
            }
        };
        // The model is installed before its column is added, so the table shows the column once
        // addColumn runs at the end.
        fieldValueTable.setModel(model);
        model.setColumnCount(0);
        unitsCombo.removeAllItems();
        tagTextField.setText("");

        Vector<String> values = null;

        if(name != null)
        {
            values = new Vector<String>(name.getValues());
            fieldValueTable.setSelectionMode(name.isMultipleSelect() ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);

            Iterator<String> iter = name.getUnits().iterator();

            while(iter.hasNext())
            {
                unitsCombo.addItem(iter.next());
            }

            tagTextField.setText(name.getDefaultTag());
        }
        else
        {
            values = new Vector<String>();
            values.add("");
            unitsCombo.addItem("");
        }

        model.addColumn(null, values);
    }


    /**
     * Joins values with '\n' and leaves no trailing newline; ["a", "b"] gives "a\nb", one value is
     * returned as it is, and none gives "".
     */
    private String glueData(Vector<String> v)
    {
        if(v.size() == 0)
        {
            return "";
        }
        else if(v.size() == 1)
        {
            return v.elementAt(0);
        }

        StringBuffer sb = new StringBuffer(v.size()*50);

        for (int i = 0; i < v.size(); i++)
        {
            sb.append(v.elementAt(i));
            sb.append('\n');
        }

        sb.setLength(sb.length()-1);
        return sb.toString();
    }


    /**
     * Splits on '\n' and always adds the last piece, so "a\nb" gives [a, b], "a\n" gives [a, ""],
     * and "" gives [""].
     */
    private Vector<String> parseLines(String s)
    {
        Vector<String> v = new Vector<String>();

        int k = 0;
        int h = s.indexOf('\n', k);

        while (h != -1)
        {
            v.addElement(s.substring(k, h));
            k = h + 1;
            h = s.indexOf('\n', k);
        }

        v.addElement(s.substring(k, s.length()));

        return v;
    }
}
