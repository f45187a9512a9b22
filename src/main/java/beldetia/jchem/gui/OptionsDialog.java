/*
 * Shows an Options dialog with a single Advanced tab for two database import settings,
 * structure-field compression and the commit interval, and hands them back as a DatabaseOptions.
 * Callers fill the controls with setData, show the dialog, and after it closes read the result
 * with getData. The returnStatus field, set only through the OK and Cancel handlers, decides
 * whether getData builds an object or returns null. OK is refused while the commit interval reads
 * 0, so an accepted dialog carries a nonzero interval.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseOptions;
import beldetia.util.ConnectionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.SQLException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class OptionsDialog extends JDialog {
  public static final int RET_CANCEL = 0;
  public static final int RET_OK = 1;

  /**
   * Stays RET_CANCEL unless doClose records otherwise, so closing the window with its title-bar
   * button leaves it at RET_CANCEL and getData then returns null.
   */
  private int returnStatus = RET_CANCEL;
  /**
   * Used only by getData to load the current DatabaseOptions before the two edited values are
   * applied.
   */
  private ConnectionHandler conh;

  private static final String ILLEGAL_COMMIT_INTERVAL =
      "Error: commit interval must be 1 or greater";

  private JPanel westPanel;
  private JPanel southPanel;
  private JButton okButton;
  private JTabbedPane tabbedPane;
  private JButton cancelButton;
  private JPanel eastPanel;
  private JPanel advancedPanel;
  private JCheckBox compressCheckBox;
  private WholeNumberField commitIntervalTextBox;

  public OptionsDialog(Frame parent, boolean modal, ConnectionHandler conh){
    super(parent, modal);
    this.conh=conh;
    initComponents();
    tabbedPane.setTitleAt(0, "Advanced");
    pack();
  }

  private void initComponents(){
    southPanel = new JPanel();
    okButton = new JButton();
    cancelButton = new JButton();
    tabbedPane = new JTabbedPane();
    advancedPanel = new JPanel();
    eastPanel = new JPanel();
    westPanel = new JPanel();
    compressCheckBox = new JCheckBox();

    setTitle("Options");
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent evt) {
        closeDialog();
      }
    });

    southPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

    okButton.setText("Ok");
    okButton.setSelected(true);
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        okButtonActionPerformed();
      }
    });

    southPanel.add(okButton);

    cancelButton.setText("Cancel");
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        cancelButtonActionPerformed();
      }
    });

    southPanel.add(cancelButton);

    getContentPane().add(southPanel, BorderLayout.SOUTH);

    advancedPanel.setLayout(new GridBagLayout());
    GridBagConstraints gc=new GridBagConstraints();
    gc.weightx=0;
    gc.weighty=0;
    gc.anchor=GridBagConstraints.WEST;
    gc.insets=new Insets(30, 10, 10, 0);

    JLabel compressLabel=
        new JLabel("Compress MOL, RXN and SDF formats during import");
    String compressTooltip =
        "Some file formats are stored in a compressed form in the cd_strcutre field (default).\n"+
            "Unchecking this box will disable this compression.";
    compressLabel.setToolTipText(compressTooltip);
    compressCheckBox.setToolTipText(compressTooltip);
    advancedPanel.add(compressCheckBox, gc);
    // The compression label goes in column 1 and spans two columns, so its long text covers the
    // columns used below by the commit-interval label and field.
    gc.gridx=1;
    gc.gridwidth=2;
    gc.insets=new Insets(30, 5, 10, 10);
    advancedPanel.add(compressLabel, gc);
    JLabel commitIntervalLabel=new JLabel("Commit interval:");
    String commitIntervalTooltip = "Commit interval";
    commitIntervalLabel.setToolTipText(commitIntervalTooltip);
    commitIntervalTextBox=new WholeNumberField(50,6);
    commitIntervalTextBox.setToolTipText(commitIntervalTooltip);
    gc.gridx=1;
    gc.gridwidth=1;
    // gridy still holds RELATIVE (-1) here, so the two increments give row 1, putting the
    // commit-interval row under the compression row.
    gc.gridy++;
    gc.gridy++;
    advancedPanel.add(commitIntervalLabel, gc);
    gc.gridx=2;
    gc.gridwidth=1;
    advancedPanel.add(commitIntervalTextBox, gc);

    // A filler cell at a far row and column with weight 1 in both directions takes the spare
    // space, keeping the real controls packed at the top left of the tab.
    gc.gridx=99;
    gc.gridy=99;
    gc.fill=GridBagConstraints.BOTH;
    gc.weightx=1.0;
    gc.weighty=1.0;
    advancedPanel.add(Box.createVerticalBox(), gc);

    tabbedPane.addTab("Advanced", null, advancedPanel, "");

    getContentPane().add(tabbedPane, BorderLayout.CENTER);
    getContentPane().add(eastPanel, BorderLayout.WEST);
    getContentPane().add(westPanel, BorderLayout.EAST);
  }

  private void cancelButtonActionPerformed(){
    doClose(RET_CANCEL);
  }

  private void okButtonActionPerformed(){
    // A zero interval keeps the dialog open and shows an error instead of closing with RET_OK.
    if(commitIntervalTextBox.getValue()!=0)
      doClose(RET_OK);
    else
      MessageDialog.showMessage(new Frame(),ILLEGAL_COMMIT_INTERVAL);
  }

  /**
   * Called for the window-close button; unlike doClose it leaves returnStatus unchanged.
   */
  private void closeDialog(){
    setVisible(false);
    dispose();
  }

  public static void main(String args[]){
    new OptionsDialog(new javax.swing.JFrame(), true,
        new ConnectionHandler()).show();
  }

  private void doClose(int retStatus){
    returnStatus = retStatus;
    setVisible(false);
    dispose();
  }

  public void setData(DatabaseOptions dbOptions){
    // The checkbox means compression is on, the opposite of the stored doNotCompressStructureField
    // flag, so the value is inverted here and inverted back in getData.
    compressCheckBox.setSelected(!dbOptions.doNotCompressStructureField);
    commitIntervalTextBox.setValue(dbOptions.commitInterval);
  }

  public DatabaseOptions getData(){
    DatabaseOptions dbOptions=null;
    // On OK it starts from the options read through conh, or from the no-argument constructor if
    // that read throws SQLException, and overwrites only the compression flag and the commit
    // interval; on cancel it returns null.
    if(returnStatus==RET_OK){
      try{
        dbOptions=new DatabaseOptions(conh);
      } catch(SQLException e){
        dbOptions=new DatabaseOptions();
      }
      dbOptions.doNotCompressStructureField=!compressCheckBox.isSelected();
      // Zero gives null even after OK, although okButtonActionPerformed does not close with RET_OK
      // while the field reads 0.
      if(commitIntervalTextBox.getValue()==0)
        return null;
      dbOptions.commitInterval=commitIntervalTextBox.getValue();
    }
    return dbOptions;
  }
}
