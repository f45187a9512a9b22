/*
 * Builds the editor panel for one wrapped checker element. The panel has three radio buttons for
 * the fix mode, a combo box of the checker's available fixers, and the checker's own options
 * editor. When the user clicks a radio button or picks a fixer, the change is written straight to
 * the element through its setters. initialize does the opposite: it pushes the element's state
 * into the widgets while the initializing flag is raised, so the combo's selection events don't
 * write values back. addComponents lays out the fixed widgets once, and initialize swaps in a new
 * checker-options editor each time it runs.
 */
package beldetia.alchemist.configbuilder.structurechecker.editors;

import beldetia.alchemist.configbuilder.AbstractConfigElementEditor;
import beldetia.alchemist.configbuilder.structurechecker.configelements.CheckerConfigurationItemWrapperElement;
import beldetia.alchemist.configbuilder.structurechecker.configelements.CheckerConfigurationItemWrapperElement.FixMode;
import beldetia.fixers.StructureFixer;
import beldetia.marvin.sketch.swing.checker.editor.CheckerEditor;
import beldetia.marvin.sketch.swing.modules.checker.CheckerEditorInstanceProvider;
import beldetia.marvin.sketch.swing.modules.checker.editors.DefaultCheckerEditor;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class CheckerConfigurationItemWrapperElementEditor extends AbstractConfigElementEditor {

  private JRadioButton askRadio = null;

  private JRadioButton skipRadio = null;

  private JRadioButton fixRadio = null;

  protected ButtonGroup fixModeRadioButtonGroup = null;

  private JLabel title = null;

  private JComboBox fixersCombo = null;

  /**
   * Raised during initialize, so combo selection events caused by filling the combo are not
   * mistaken for user choices.
   */
  private boolean initializing = false;

  /**
   * The checker-options component currently placed in the main panel; it is kept so the next
   * initialize can remove it.
   */
  private Component editor = null;

  private JLabel checkerOptionsTitle = new JLabel("Configure checker");

  /**
   * This method initializes askRadio
   *
   * @return javax.swing.JRadioButton
   */
  protected JRadioButton getAskRadio() {
    if (askRadio == null) {
      // Each radio button's action writes its mode to the element only when the user clicks it;
      // the programmatic setSelected calls in initialize do not fire it.
      askRadio = new JRadioButton(new AbstractAction("Manual fix") {

        private static final long serialVersionUID = -9108776215305935908L;

        @Override
        public void actionPerformed(ActionEvent e) {
          setFixMode(FixMode.ASK);
        }
      });
      askRadio.setToolTipText("No automated fix attempt, user will be prompted when checker finds this issue.");
    }
    return askRadio;
  }

  /**
   * This method initializes skipRadio
   *
   * @return javax.swing.JRadioButton
   */
  protected JRadioButton getSkipRadio() {
    if (skipRadio == null) {
      skipRadio = new JRadioButton(new AbstractAction("Do not fix") {

        private static final long serialVersionUID = -7802725629222988172L;

        @Override
        public void actionPerformed(ActionEvent e) {
          setFixMode(FixMode.DO_NOT_FIX);
        }
      });
      skipRadio.setToolTipText("No automated fix attempt, molecule will be unchanged.");
    }
    return skipRadio;
  }

  /**
   * This method initializes fixRadio
   *
   * @return javax.swing.JRadioButton
   */
  protected JRadioButton getFixRadio() {
    if (fixRadio == null) {
      fixRadio = new JRadioButton(new AbstractAction("Fix") {

        private static final long serialVersionUID = -12404417426607409L;

        @Override
        public void actionPerformed(ActionEvent e) {
          setFixMode(FixMode.FIX);
        }
      });
      fixRadio.setToolTipText("Automatically applies the selected fix if possible.");
    }
    return fixRadio;
  }

  /**
   * This method initializes fixersCombo
   *
   * @return javax.swing.JComboBox
   */
  protected JComboBox getFixersCombo() {
    if (fixersCombo == null) {
      fixersCombo = new JComboBox();
      fixersCombo.addItemListener(new java.awt.event.ItemListener() {

        @Override
        public void itemStateChanged(java.awt.event.ItemEvent e) {
          // Reacts only to SELECTED events and only outside initialize; for example, adding the
          // first fixer to an empty combo selects it, and that event is ignored here.
          if (e.getStateChange() == ItemEvent.SELECTED && !initializing) {
            Object obj = fixersCombo.getSelectedItem();
            ((CheckerConfigurationItemWrapperElement) element).setFixerClassName((obj == null) ? null : obj.getClass().getName());
          }
        }
      });
      // Shows each fixer's getName() instead of the default toString of the object.
      fixersCombo.setRenderer(new DefaultListCellRenderer() {

        private static final long serialVersionUID = 72152552588013191L;

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
          JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
          if (value instanceof StructureFixer) {
            label.setText(((StructureFixer) value).getName());
          }
          return label;
        }
      });
      fixersCombo.setEditable(false);
    }
    return fixersCombo;
  }

  private void setFixMode(FixMode fixMode) {
    ((CheckerConfigurationItemWrapperElement) element).setFixMode(fixMode);
    // The fixer choice can be used only in FIX mode.
    getFixersCombo().setEnabled(FixMode.FIX.equals(fixMode));
  }

  @Override
  protected void initialize() {
    initializing = true;
    super.initialize();
    // Selecting a button here updates the widget without calling setFixMode, because setSelected
    // does not fire the button's action.
    switch (((CheckerConfigurationItemWrapperElement) element).getFixMode()) {
      case ASK:
        getAskRadio().setSelected(true);
        break;
      case FIX:
        getFixRadio().setSelected(true);
        break;
      case DO_NOT_FIX:
        getSkipRadio().setSelected(true);
        break;
    }
    getTitle().setText("<html><b>" + element.getTooltip() + "</b></html>");
    // Refills the combo for the current element id before the configured fixer is looked up in it.
    updateFixers();
    getFixersCombo().setEnabled(FixMode.FIX.equals(((CheckerConfigurationItemWrapperElement) element).getFixMode()));
    int index = -1;
    // Keeps the last combo entry whose class matches the configured fixer; with no match, the
    // index stays -1 and the combo shows no selection.
    for (int i = 0; i < getFixersCombo().getItemCount(); i++) {
      if (getFixersCombo().getItemAt(i).getClass().getName().equals(((CheckerConfigurationItemWrapperElement) element).getFixerClassName())) {
        index = i;
      }
    }
    getFixersCombo().setSelectedIndex(index);

    // Removes the previous checker editor first, so repeated initialize calls do not stack
    // components in cell (4, 6).
    if (editor != null) {
      mainPanel.remove(editor);
      editor = null;
    }
    CheckerEditor checkerEditor = CheckerEditorInstanceProvider.getEditor(((CheckerConfigurationItemWrapperElement) element).getItem());
    if (checkerEditor != null) {
      editor = checkerEditor.getEditorComponent(((CheckerConfigurationItemWrapperElement) element).getItem());
      if (checkerEditor instanceof DefaultCheckerEditor) {
        // A DefaultCheckerEditor supplies an undecorated component, which replaces the one just
        // returned by getEditorComponent.
        editor = ((DefaultCheckerEditor) checkerEditor).getUndecoratedEditorComponent();
      }
      checkerOptionsTitle.setVisible(true);
    }
    // Without a checker editor, an empty panel fills the cell and the options title is hidden.
    if (editor == null) {
      editor = new JPanel();
      checkerOptionsTitle.setVisible(false);
    }
    if (editor instanceof JComponent) {
      ((JComponent) editor).setOpaque(false);
      ((JComponent) editor).setBorder(null);
    }
    CellConstraints cc = new CellConstraints();
    mainPanel.add(editor, cc.xy(4, 6));
    // The panel must be laid out again and repainted because a component was swapped after it was
    // first shown.
    mainPanel.validate();
    mainPanel.repaint();
    // Cleared only at the very end, after the combo selection and the editor swap are finished.
    initializing = false;
  }

  @Override
  protected void addComponents() {
    CellConstraints cc = new CellConstraints();
    // Grouping makes the three radio buttons mutually exclusive.
    fixModeRadioButtonGroup = new ButtonGroup();
    fixModeRadioButtonGroup.add(getAskRadio());
    fixModeRadioButtonGroup.add(getFixRadio());
    fixModeRadioButtonGroup.add(getSkipRadio());
    // The title spans columns 2 through 4; column 3 is the 12dlu gap between the fix-mode column
    // and the checker-options column.
    mainPanel.add(getTitle(), cc.xyw(2, 2, 3));
    mainPanel.add(new JLabel("Select a fix action upon a problem"), cc.xy(2, 4));
    mainPanel.add(checkerOptionsTitle, cc.xy(4, 4));
    // Puts the radios in column 1 on rows 1, 3 and 5, and places the fixer combo beside the Fix
    // radio in column 3.
    JPanel leftPanel = new JPanel(new FormLayout("pref, 2dlu, pref", "min, 2dlu, min, 2dlu, min"));
    leftPanel.add(getAskRadio(), cc.xy(1, 1));
    leftPanel.add(getSkipRadio(), cc.xy(1, 3));
    leftPanel.add(getFixRadio(), cc.xy(1, 5));
    leftPanel.add(getFixersCombo(), cc.xy(3, 5));
    mainPanel.add(leftPanel, cc.xy(2, 6));
  }

  @Override
  protected LayoutManager getMainLayout() {
    // Five columns and seven rows; only column 4, the checker-options column, grows with the
    // window, and content sits in columns 2 and 4 on rows 2, 4 and 6.
    return new FormLayout("4dlu, pref, 12dlu, fill:pref:grow, 4dlu", // columns
            "4dlu, min, 4dlu, min, 2dlu, pref, 4dlu"); // rows
  }

  protected JLabel getTitle() {
    if (title == null) {
      // Created once and reused, so initialize updates the same label each time.
      title = super.getTitle("");
    }
    return title;
  }

  protected void updateFixers() {
    // Clearing first keeps fixers of a previously edited element out of the list.
    getFixersCombo().removeAllItems();
    List<StructureFixer> fixerList = CheckerConfigurationItemWrapperElement.getAvailableFixers(element.getId());
    // When there are no fixers, the Fix radio is disabled and the combo hidden, so FIX cannot be
    // chosen through this panel.
    if (fixerList.size() > 0) {
      for (StructureFixer fixer : fixerList) {
        getFixersCombo().addItem(fixer);
      }
      getFixRadio().setEnabled(true);
      getFixersCombo().setVisible(true);
    } else {
      getFixRadio().setEnabled(false);
      getFixersCombo().setVisible(false);
    }
  }
}
