/*
 * Keeps an ordered, editable list of File objects in a JList backed by a DefaultListModel,
 * optionally with a molecule preview of the selected entry beneath it. Files arrive through a
 * multi-select chooser, leave through a confirmed removal, and a selected contiguous block can be
 * shifted one row up or down. Additions, removals and moves are announced through getNotifier()
 * under the keys below, while a selection listener keeps the buttons' enabled state and the
 * preview in step. enterPage restores the chooser's directory from the shared state, and leavePage
 * writes that directory and the file list back.
 */
package beldetia.alchemist.commonpages;

import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistMViewAccessory;
import beldetia.alchemist.utils.AlchemistMoleculeView;
import beldetia.alchemist.utils.AlchemistState;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This panel contains an editable list of input files.
 *
 * The active files list can be reached by <code>getFile(int index)</code> method.
 *
 * Property change descriptors:
 * PROPERTY_KEY_LAST_USED_DIR
 *
 * properties which will change anytime the files list is changed:
 * PROPERTY_KEY_INPUT_FILE_LIST
 * PROPERTY_KEY_INPUT_FILE_ORDER
 *
 *
 */
public class FileListHandlerPanel extends AlchemistPage {
	
    private static final long serialVersionUID = -1923661099622302455L;
    
    /**
     * Key for the chooser's directory path: fired after each use of the add dialog, read in
     * enterPage and saved as a persistent property in leavePage.
     */
    public static final String PROPERTY_KEY_LAST_USED_DIR =
        "FileListHandlerPanel_LastUsedDir";
    
    /**
     * Key fired with an Enumeration over the model after add or remove, and stored in leavePage as
     * an Object[] snapshot of the list.
     */
    public static final String PROPERTY_KEY_INPUT_FILE_LIST =
        "FileListHandlerPanel_InputFileList";
    
    /**
     * Key fired after a move with the moved neighbour's old index as the old value and its new
     * index as the new value.
     */
    public static final String PROPERTY_KEY_INPUT_FILE_ORDER =
        "FileListHandlerPanel_InputFileOrder";
    
    private JPanel contentPanel = null;
    private JButton addButton = null;
    private JButton removeButton = null;
    private JScrollPane scrollPane = null;
    private JSplitPane previewSplit = null;
    private JList fileList = null;
    private AlchemistFileChooser openDialog = null;
    private JButton upButton = null;
    private JButton downButton = null;
    
    /**
     * Fixed at construction because the content panel, which picks split pane or plain scroll pane
     * from it, is built only once.
     */
    private final boolean preview;
    private AlchemistMoleculeView view = null;
    
    /**
     * adds the files selected in the open file dialog to the list.
     * FileListHandlerPanel_LastUsedDir is fired with the current
     * folder's path of the open file dialog.
     */
    private Action ADD_FILE_ACTION = new AbstractAction() {
        private static final long serialVersionUID = -3064288345615610667L;

        @Override
        public void actionPerformed(ActionEvent e) {
        	// The accessory is asked to reload before the dialog opens so it does not show a
        	// molecule left over from the last use.
        	JComponent accessory = openDialog.getAccessory();
        	if ((accessory != null) && (accessory instanceof AlchemistMViewAccessory)) {
        		((AlchemistMViewAccessory) accessory).forceMoleculeReload();
        	}
            if (openDialog.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                File[] fileArray = openDialog.getSelectedFiles();
                if (fileArray != null) {
                    for (int i = 0; i < fileArray.length; i++) {
                        ((DefaultListModel) getFileList().getModel())
                                                            .addElement(fileArray[i]);
                    }
                }
                // Fired only when the dialog was approved; a null old value means the event is not
                // suppressed as an unchanged value.
                getNotifier().firePropertyChange(PROPERTY_KEY_INPUT_FILE_LIST, null,
                        ((DefaultListModel) getFileList().getModel()).elements());
            }
            // The chooser is cleared and the directory is reported whether the dialog was approved
            // or cancelled.
            openDialog.clear();
            getNotifier().firePropertyChange(PROPERTY_KEY_LAST_USED_DIR, null,
                    openDialog.getCurrentDirectory().getAbsolutePath());
        }
    };
    
    /**
     * removes the file(s) selected from the list.
     */
    private Action REMOVE_FILE_ACTION = new AbstractAction() {
        private static final long serialVersionUID = 5982994604037685858L;

        @Override
        public void actionPerformed(ActionEvent e) {
            if (getFileList().getSelectedIndex() != -1) {
                removeFromList();
            }
            // Fired even when nothing was selected or the user declined the confirmation.
            getNotifier().firePropertyChange(PROPERTY_KEY_INPUT_FILE_LIST, null,
                    ((DefaultListModel) getFileList().getModel()).elements() );
        }
    };
    
    /**
     * moves the file(s) selected upwards
     */
    private Action MOVE_UP_ACTION = new AbstractAction() {
        private static final long serialVersionUID = -6211277297124760371L;

        @Override
        public void actionPerformed(ActionEvent e) {
            DefaultListModel model = (DefaultListModel)getFileList().getModel();
            // Selection mode is single-interval, so pos is the top of a contiguous block and pos +
            // length - 1 is its last row.
            int pos = getFileList().getSelectedIndex();
            int length = getFileList().getSelectedIndices().length;
            if (pos > 0) {
                // The row just above the block is taken out and reinserted just below it, which
                // moves the block up by one. Example: [A,B,C,D] with B,C selected gives pos 1,
                // length 2; A is removed from 0 and added at 2, giving [B,C,A,D].
                Object obj = model.remove(pos - 1);
                model.add(pos + length - 1, obj);
                getNotifier().firePropertyChange(PROPERTY_KEY_INPUT_FILE_ORDER,
                        pos-1, pos + length - 1 );
            }
            // Same enablement rule as the selection listener: up needs a first selected row above
            // 0, down needs a selection whose last row is above the list's last row.
            MOVE_UP_ACTION.setEnabled(getFileList().getSelectedIndex() > 0);
            MOVE_DOWN_ACTION.setEnabled(getFileList().getSelectedIndex() > -1
                    && getFileList().getSelectedIndex() + length - 1
                    < getFileList().getModel().getSize() - 1);
        }
    };
    
    /**
     * moves the file(s) selected downwards
     */
    private Action MOVE_DOWN_ACTION = new AbstractAction() {
        private static final long serialVersionUID = -4793814716331455030L;

        @Override
        public void actionPerformed(ActionEvent e) {
            DefaultListModel model = (DefaultListModel)getFileList().getModel();
            int pos = getFileList().getSelectedIndex();
            int length = getFileList().getSelectedIndices().length;
            // True only while the block's last row is not the list's last row.
            if (pos + length - 1 < model.getSize() - 1) {
                // The row just below the block is moved to the block's first row. Example:
                // [A,B,C,D] with A,B selected gives pos 0, length 2; C is removed from 2 and added
                // at 0, giving [C,A,B,D].
                Object obj = model.remove(pos + length);
                model.add(pos, obj);
                // The selection is set explicitly to the block's new rows, pos+1 to pos+length, so
                // the same items stay selected and a repeated move carries on from there.
                getFileList().setSelectionInterval(pos+1, pos+length);
                getNotifier().firePropertyChange(PROPERTY_KEY_INPUT_FILE_ORDER,
                        pos + length, pos );
            }
            MOVE_UP_ACTION.setEnabled(getFileList().getSelectedIndex() > 0);
            MOVE_DOWN_ACTION.setEnabled(getFileList().getSelectedIndex() > -1
                    && getFileList().getSelectedIndex() + length - 1
                    < getFileList().getModel().getSize() - 1);
        }
    };
    
    /**
     * Standard constructor. Does <b>not</b> contain a molecule preview panel.
     */
    public FileListHandlerPanel() {
        this(false);
    }
    
    /**
     * Standard constructor. Contains a molecule preview panel if required.
     */
    public FileListHandlerPanel(boolean preview) {
        this.preview = preview;
        // initialize builds the content panel before the chooser exists; this works because the
        // actions touch openDialog only when invoked.
        initialize();
    }
    
    private void initialize() {
        this.setLayout(new BorderLayout());
        this.setSize(380, 380);
        this.setMinimumSize(new Dimension(300, 300));
        this.setPreferredSize(new Dimension(380, 380));
        this.add(getContentPanel(), BorderLayout.CENTER);
        openDialog = new AlchemistFileChooser(true);
        // Multi-selection lets getSelectedFiles in the add action return several files at once.
        openDialog.setMultiSelectionEnabled(true);
        openDialog.addDefaultOpenFileFilters();
    }
    
    private JPanel getContentPanel() {
        if (contentPanel == null) {
            contentPanel = new JPanel();
            // Columns are margin, growing list column, gap, button column, margin; rows hold the
            // four buttons with gaps, and the last content row grows so the list spanning rows 2
            // to 9 takes the spare height.
            FormLayout layout = new FormLayout(
                    "4dlu, fill:default:grow, 2dlu, pref, 4dlu",
                    "4dlu, default, 2dlu, pref, 4dlu, pref, 2dlu, pref, fill:pref:grow, 4dlu"
            );
            CellConstraints cc = new CellConstraints();
            contentPanel.setLayout(layout);
            contentPanel.add(preview ? getPreviewSplit() : getScrollPane(), cc.xywh(2, 2, 1, 8));
            contentPanel.add(getUpButton(), cc.xy(4, 2, "left, center"));
            contentPanel.add(getDownButton(), cc.xy(4, 4, "left, center"));
            contentPanel.add(getAddbutton(), cc.xy(4, 6, "left, center"));
            contentPanel.add(getRemoveButton(), cc.xy(4, 8, "left, center"));
        }
        return contentPanel;
    }
    
    private JButton getAddbutton() {
        if (addButton == null) {
            addButton = new JButton(ADD_FILE_ACTION);
            addButton.setIcon(AlchemistIconFactory.getIcon
            		("/beldetia/alchemist/images/toolbar/addmolecule.gif"));
            addButton.setToolTipText("Add file...");
            addButton.setPreferredSize(new Dimension(23, 23));
        }
        return addButton;
    }
    
    private JButton getRemoveButton() {
        if (removeButton == null) {
            removeButton = new JButton(REMOVE_FILE_ACTION);
            removeButton.setIcon(AlchemistIconFactory.getIcon
            		("/beldetia/alchemist/images/toolbar/removemolecule.gif"));
            removeButton.setToolTipText("Remove selected file");
            removeButton.setPreferredSize(new Dimension(23, 23));
            // Starts disabled because nothing is selected yet; the selection listener enables it.
            removeButton.setEnabled(false);
        }
        return removeButton;
    }
    
    private JButton getUpButton() {
        if (upButton == null) {
            upButton = new JButton(MOVE_UP_ACTION);
            upButton.setToolTipText("Move selected items upwards");
            upButton.setIcon(AlchemistIconFactory.getIcon("/beldetia/alchemist/images/up.gif"));
            upButton.setPreferredSize(new Dimension(23, 23));
            // The action rather than the button is disabled; a button built from an Action follows
            // the action's enabled state, and the action code toggles it later.
            MOVE_UP_ACTION.setEnabled(false);
        }
        return upButton;
    }
    
    private JButton getDownButton() {
        if (downButton == null) {
            downButton = new JButton(MOVE_DOWN_ACTION);
            downButton.setToolTipText("Move selected items downwards");
            downButton.setIcon(AlchemistIconFactory.getIcon("/beldetia/alchemist/images/down.gif"));
            downButton.setPreferredSize(new Dimension(23, 23));
            MOVE_DOWN_ACTION.setEnabled(false);
        }
        return downButton;
    }
    
    private JSplitPane getPreviewSplit() {
        if (previewSplit == null) {
            previewSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
            previewSplit.setTopComponent(getScrollPane());
            previewSplit.setBottomComponent(getView());
            // The list gets 80 percent of any extra height and the preview the rest.
            previewSplit.setResizeWeight(0.8f);
            previewSplit.setOneTouchExpandable(true);
        }
        return previewSplit;
    }
    
    private AlchemistMoleculeView getView() {
        if (view == null) {
            view = new AlchemistMoleculeView(1, 1, false);
        }
        return view;
    }
    
    private JScrollPane getScrollPane() {
        if (scrollPane == null) {
            scrollPane = new JScrollPane();
            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            // Padding on top, left and bottom only, so the list sits against the button column on
            // the right.
            scrollPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 0));
            scrollPane.setViewportView(getFileList());
        }
        return scrollPane;
    }
    
    private JList getFileList() {
        if (fileList == null) {
            fileList = new JList(new DefaultListModel());
            fileList.setBorder(BorderFactory.createLineBorder(Color.gray, 1));
            fileList.addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    // Events during an ongoing drag are skipped so the updates and any preview
                    // load run once per settled selection.
                    if (!e.getValueIsAdjusting()) {
                        int length = getFileList().getSelectedIndices().length;
                        getRemoveButton().setEnabled(getFileList().getSelectedIndex() != -1);
                        MOVE_UP_ACTION.setEnabled(getFileList().getSelectedIndex() > 0);
                        MOVE_DOWN_ACTION.setEnabled(getFileList().getSelectedIndex() > -1
                                && getFileList().getSelectedIndex() + length - 1
                                < getFileList().getModel().getSize() - 1);
                        // The preview loads the first selected entry by its string form and is
                        // stopped and emptied when the selection is cleared.
                        if (preview) {
                            if (getFileList().getSelectedValue() == null) {
                                getView().stopLoading();
                                getView().clear();
                            }
                            else {
                                getView().importMolecules(getFileList().getSelectedValue().toString());
                            }
                        }
                    }
                }
            });
            // Restricting selection to one contiguous interval is what the move actions rely on
            // when they use the first index plus the selection length.
            fileList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
            fileList.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                        // The Delete key goes directly to removeFromList, without the selection
                        // check or the list event of the remove action.
                        removeFromList();
                    }
                }
            });
        }
        return fileList;
    }
    
    public File getFile(int index) {
        File result = null;
        // Casts to File because only File objects from the chooser are added; an index outside the
        // model makes DefaultListModel.get throw.
        result = (File)((DefaultListModel)getFileList().getModel()).get(index);
        return result;
    }
    
    public int getFileCount() {
        return getFileList().getModel().getSize();
    }
    
    @Override
    public boolean isCorrect() {
        // The page counts as complete once at least one file is listed.
        return ((DefaultListModel) getFileList().getModel()).size() > 0;
    }
    
    public AlchemistFileChooser getFileChooser() {
        return openDialog;
    }
    
    @Override
    public void enterPage(AlchemistState state) {
        String path = (String)state.getProperty(PROPERTY_KEY_LAST_USED_DIR);
        // A null path means no directory was saved, and the chooser keeps its current one.
        if(path != null) {
            openDialog.setCurrentDirectory(new File(path));
        }
    }
    
    @Override
    public void leavePage(AlchemistState state) {
        state.setPersistentProperty(PROPERTY_KEY_LAST_USED_DIR,
                openDialog.getCurrentDirectory().getAbsolutePath());
        state.setProperty(PROPERTY_KEY_INPUT_FILE_LIST, 
        		((DefaultListModel) getFileList().getModel()).toArray());
    }
    
    private void removeFromList() {
        if (JOptionPane.showConfirmDialog(this, "Do You want to remove the selected "
                + (getFileList().getSelectedIndices().length > 1 ? "files" : "file")
                + " from the list?", "Remove Confirmation",
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            int[] indices = getFileList().getSelectedIndices();
            // Indices are removed from the highest down so each removal leaves the lower indices
            // still pointing at the right rows; for selected rows 1 to 3 the order is 3, 2, 1.
            for (int i = indices.length - 1; i > -1; i--) {
                ((DefaultListModel) getFileList().getModel()).remove(indices[i]);
            }
        }
    }
}
