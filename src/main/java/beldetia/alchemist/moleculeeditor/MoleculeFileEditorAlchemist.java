/*
 * Runs a Swing molecule file editor on the framework's application base class, with a grid editor
 * component at its centre and a toolbar above it. Each action class reads the running application
 * from its own value under "AlchemistApplication_AppInstance" and calls the matching protected
 * handler, which forwards to the editor. The editor and this class share one property change
 * notifier: its "Alchemist_Enable" events switch Apply/Discard and the document-level actions
 * between editing and idle states. Grid dimensions chosen in a popup are stored as persistent
 * properties and read back when the next instance is built. Saving writes through a temporary
 * file, then reloads the document.
 */
package beldetia.alchemist.moleculeeditor;

import beldetia.alchemist.AlchemistApplication;
import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistLaunchable;
import beldetia.alchemist.utils.AlchemistMoleculeEditor;
import beldetia.alchemist.utils.AlchemistTableSizeConfigurerComponent;
import beldetia.alchemist.utils.menu.AlchemistAction;
import beldetia.jchem.version.VersionInfo;
import beldetia.util.DotfileUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.SwingPropertyChangeSupport;

/**
 * This is a GUI based application written in the <i>Alchemist</i> framework.
 * The application provides to edit and view molecule files.
 * 
 * @see AlchemistApplication
 *
 */
public class MoleculeFileEditorAlchemist
extends AlchemistApplication
implements AlchemistLaunchable {

	/**
	 * Keys for the grid column and row counts; read once in initialize and written whenever the
	 * size popup is closed through its listener.
	 */
	private static final String PROPERTY_KEY_COLUMN_COUNT = "AlchemistMoleculeFileEditor_ColumnCount";
	private static final String PROPERTY_KEY_ROW_COUNT = "AlchemistMoleculeFileEditor_RowCount";
	/**
	 * Resolved through DotfileUtil in getPropertyFilePath to give the absolute path of the
	 * persistent property file.
	 */
	private static final String PERSISTENT_PROPERTY_PATH = "/alchemist/.moleculefileeditor";
	private static final String MENU_CONFIGURATION_PATH = "beldetia/alchemist/moleculeeditor/MoleculeFileEditorAlchemistMenuConfiguration.xml";
	private static final String MENU_BUNDLE_BASENAME = "beldetia/alchemist/moleculeeditor/MoleculeFileEditorAlchemistMenuProperties";
	private static final String DEFAULT_TOOLBAR = "mainToolBar";

	/**
	 * If the stored instance value is null, the call below throws NullPointerException; if it
	 * holds another application type, the cast throws ClassCastException.
	 */
	public static class AddMoleculeAction 
	extends AbstractAction
	implements AlchemistAction {
		public static final String ACTION_ID = "addMolecule";
		
		private static final long serialVersionUID = 3016950506284985619L;

		@Override
		public void actionPerformed(ActionEvent e) {
			MoleculeFileEditorAlchemist app = (MoleculeFileEditorAlchemist)
				this.getValue("AlchemistApplication_AppInstance");
			app.addMolecule();
		}		
	};

	public static class EditMoleculeAction 
	extends AbstractAction 
	implements AlchemistAction {
		public static final String ACTION_ID = "editMolecule";

		private static final long serialVersionUID = -1317692050311589609L;

		public void actionPerformed(ActionEvent e) {
			MoleculeFileEditorAlchemist app = (MoleculeFileEditorAlchemist)
				this.getValue("AlchemistApplication_AppInstance");
			app.editMolecule();
		}		
	};

	public static class RemoveMoleculeAction 
	extends AbstractAction 
	implements AlchemistAction {
		public static final String ACTION_ID = "removeMolecule";

		private static final long serialVersionUID = -1525070555184015680L;

		public void actionPerformed(ActionEvent e) {
			MoleculeFileEditorAlchemist app = (MoleculeFileEditorAlchemist)
				this.getValue("AlchemistApplication_AppInstance");
			app.removeMolecule();
		}		
	};
	
	public static class ApplyChangesAction 
	extends AbstractAction 
	implements AlchemistAction {
		public static final String ACTION_ID = "applyChanges";
		
		private static final long serialVersionUID = -6118415171587742295L;

		public void actionPerformed(ActionEvent e) {
			MoleculeFileEditorAlchemist app = (MoleculeFileEditorAlchemist)
				this.getValue("AlchemistApplication_AppInstance");
			app.applyChanges();
		}
	};
	
	public static class DiscardChangesAction 
	extends AbstractAction 
	implements AlchemistAction {
		public static final String ACTION_ID = "discardChanges";
		
		private static final long serialVersionUID = 6754981040160223782L;

		public void actionPerformed(ActionEvent e) {
			MoleculeFileEditorAlchemist app = (MoleculeFileEditorAlchemist)
				this.getValue("AlchemistApplication_AppInstance");
			app.discardChanges();
		}
	};
	
	/**
	 * Passes the whole event on, because setGridSize anchors its popup to the component that fired
	 * it.
	 */
	public static class SetGridSizeAction 
	extends AbstractAction 
	implements AlchemistAction {
		private static final long serialVersionUID = 2273241870765561241L;
		
		public static final String ACTION_ID = "setGridSize";
		
		public void actionPerformed(ActionEvent e) {
			MoleculeFileEditorAlchemist app = (MoleculeFileEditorAlchemist)
				this.getValue("AlchemistApplication_AppInstance");
			app.setGridSize(e);
		}
	};
	
	private static final String APP_TITLE = "Alchemist Molecule File Editor " + VersionInfo.JCHEM_VERSION;

	private JPanel mainPanel = null;
	private AlchemistMoleculeEditor editor = null;
	/**
	 * Given to the editor's constructor, so both this class and the editor use the same channel
	 * for "Alchemist_Enable" events.
	 */
	private SwingPropertyChangeSupport notifier = null;
	private JToolBar toolBar = null;
	private AlchemistTableSizeConfigurerComponent tableSizeConfigurer = null;
	private JPopupMenu configurerPopupMenu = null;

	/**
	 * Called on the event dispatch thread from both main and launch, so every component is built
	 * on that thread.
	 */
	public static void createAndShowGUI() {
		setLookAndFeel();
		MoleculeFileEditorAlchemist app = new MoleculeFileEditorAlchemist();
		app.show();
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(
			new Runnable() {
				@Override
				public void run() {
					createAndShowGUI();
				}
			}
		);
	}
	
	@Override
	protected Dimension getDefaultWindowSize() {
		return new Dimension(800, 600);
	}
	
	public MoleculeFileEditorAlchemist() {
		super(APP_TITLE);
		this.initialize();
	}
	
	private void initialize() {
		
		this.setDocumentPathInFrameTitle(true);
		this.setMenuResources(MENU_CONFIGURATION_PATH, MENU_BUNDLE_BASENAME,
			new DefaultActionConfigurer(this));
		
		// Assigns a field inherited from the base application.
		fileChooser = new AlchemistFileChooser(true);
		
		// Must be created before getMainPanel runs below, since getEditor passes the notifier to
		// the editor and registers a listener on it; a null notifier there would throw.
		notifier = new SwingPropertyChangeSupport(this);
		notifier.addPropertyChangeListener(
			"Alchemist_Enable",
			new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// Ignores events whose new value is not a Boolean. A true value means no edit
					// is pending, so Apply and Discard are disabled; false enables them.
					if (evt.getNewValue() instanceof Boolean) {
						boolean value = ((Boolean)evt.getNewValue()).booleanValue();
						MoleculeFileEditorAlchemist.this.setActionEnabled(ApplyChangesAction.ACTION_ID, !value);
						MoleculeFileEditorAlchemist.this.setActionEnabled(DiscardChangesAction.ACTION_ID, !value);
					}
				}
			}
		);

		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(this.getMainPanel(), BorderLayout.CENTER);
		this.getContentPane().add(this.getToolBar(), BorderLayout.NORTH);
		this.getApplicationFrame().setTitle(
			APP_TITLE + " - " + "Untitled");
		
		// Both values are null when nothing has been stored yet, and the editor then keeps the
		// dimensions it was built with.
		Integer colCount = (Integer)this.getApplicationState().getProperty(
			PROPERTY_KEY_COLUMN_COUNT);
		Integer rowCount = (Integer)this.getApplicationState().getProperty(
			PROPERTY_KEY_ROW_COUNT);
		
		if (colCount != null) {
			this.getEditor().setColCount(colCount.intValue());
		}
		
		if (rowCount != null) {
			this.getEditor().setRowCount(rowCount.intValue());
		}

	}
	
	private JToolBar getToolBar() {
		if (toolBar == null) {
			// The named toolbar may not exist, so floatability is set only when one is returned.
			toolBar = this.getToolbar(DEFAULT_TOOLBAR);
			if (toolBar != null) {
				toolBar.setFloatable(false);
			}
		}
		return toolBar;
	}
	
	private AlchemistMoleculeEditor getEditor() {
		if (editor == null) {
			editor = new AlchemistMoleculeEditor(3, 1, false, notifier);
			// No edit is pending when the editor is first built, so Apply and Discard start
			// disabled until the first "Alchemist_Enable" event.
			this.setActionEnabled(ApplyChangesAction.ACTION_ID, false);
			this.setActionEnabled(DiscardChangesAction.ACTION_ID, false);
			// Second listener on the same event. A false value (editing started) becomes
			// setActionsEditMode(true), which disables the document and grid actions until the
			// edit is applied or discarded.
			notifier.addPropertyChangeListener(
					"Alchemist_Enable", 
					new PropertyChangeListener() {
						@Override
						public void propertyChange(PropertyChangeEvent evt) {
							MoleculeFileEditorAlchemist.this.setActionsEditMode(
								!((Boolean)evt.getNewValue()).booleanValue());
						}
					}
			);
			editor.addListSelectionListerer(
				new ListSelectionListener() {
					@Override
					public void valueChanged(ListSelectionEvent e) {
						// Skips intermediate events while a selection is still being dragged; Edit
						// and Remove are enabled only when a non-empty cell ends up selected.
						if (!e.getValueIsAdjusting()) {
							MoleculeFileEditorAlchemist.this.setActionEnabled(
									EditMoleculeAction.ACTION_ID,
									MoleculeFileEditorAlchemist.this.editor.isNonEmptyCellSelected());
							MoleculeFileEditorAlchemist.this.setActionEnabled(
									RemoveMoleculeAction.ACTION_ID,
									MoleculeFileEditorAlchemist.this.editor.isNonEmptyCellSelected());
						}
					}
				}
			);
			// Sets the initial Edit and Remove state, because the listener above only fires on
			// later selection changes.
			this.setActionEnabled(
					EditMoleculeAction.ACTION_ID, editor.isNonEmptyCellSelected());
			this.setActionEnabled(
					RemoveMoleculeAction.ACTION_ID, editor.isNonEmptyCellSelected());
		}
		return editor;
	}
	
	private JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setLayout(new BorderLayout());
			mainPanel.add(this.getEditor(), BorderLayout.CENTER);
		}
		return mainPanel;
	}
	
	private AlchemistTableSizeConfigurerComponent getTableSizeConfigurer() {
		if (tableSizeConfigurer == null) {
			ActionListener listener = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Acts only while the popup is showing, so events arriving when it is hidden
					// change nothing. It hides the popup, resizes only the dimensions that differ,
					// then stores both current counts whether or not they changed.
					if (MoleculeFileEditorAlchemist.this.configurerPopupMenu != null
							&& MoleculeFileEditorAlchemist.this.configurerPopupMenu.isVisible()) {
						MoleculeFileEditorAlchemist.this.configurerPopupMenu.setVisible(false);
                        if (MoleculeFileEditorAlchemist.this.getEditor().getColCount() != 
							MoleculeFileEditorAlchemist.this.tableSizeConfigurer.getCurrentColCount())
                            MoleculeFileEditorAlchemist.this.getEditor().setColCount(
								MoleculeFileEditorAlchemist.this.tableSizeConfigurer.getCurrentColCount());
                        if (MoleculeFileEditorAlchemist.this.getEditor().getRowCount() != 
							MoleculeFileEditorAlchemist.this.tableSizeConfigurer.getCurrentRowCount())
                            MoleculeFileEditorAlchemist.this.getEditor().setRowCount(
								MoleculeFileEditorAlchemist.this.tableSizeConfigurer.getCurrentRowCount());
                        MoleculeFileEditorAlchemist.this.getApplicationState().setPersistentProperty(
							PROPERTY_KEY_COLUMN_COUNT,
							new Integer(MoleculeFileEditorAlchemist.this.getEditor().getColCount()));
                        MoleculeFileEditorAlchemist.this.getApplicationState().setPersistentProperty(
							PROPERTY_KEY_ROW_COUNT,
							new Integer(MoleculeFileEditorAlchemist.this.getEditor().getRowCount()));
                    }
				}
			};
			// Seeded with the editor's current and maximum sizes in row-then-column order;
			// setGridSize refreshes the current values before each showing.
			tableSizeConfigurer = new AlchemistTableSizeConfigurerComponent(
					listener,
					this.getEditor().getRowCount(),
					this.getEditor().getColCount(),
					this.getEditor().getMaxRowCount(),
					this.getEditor().getMaxColCount()
			);
		}
		return tableSizeConfigurer;
	}
	
	private JPopupMenu getConfigurerPopupMenu() {
		if (configurerPopupMenu == null) {
			this.configurerPopupMenu = new JPopupMenu();
			this.configurerPopupMenu.setBorder(
				BorderFactory.createLineBorder(
					Color.DARK_GRAY));
			// The configurer is the popup's only child, so the popup acts as a small floating
			// panel rather than a menu of items.
			this.configurerPopupMenu.add(this.getTableSizeConfigurer());
		}
		return this.configurerPopupMenu;
	}

	/** {@inheritDoc} */
	@Override
	protected String getOpenFileChooserTitle() {
		return "Open Molecule File";
	}

	/** {@inheritDoc} */
	@Override
	protected String getPropertyFilePath() {
		return DotfileUtil.getDotFile(PERSISTENT_PROPERTY_PATH).getAbsolutePath();
	}

	/** {@inheritDoc} */
	@Override
	protected String getSaveFileChooserTitle() {
		return "Save Molecule File";
	}

	/** {@inheritDoc} */
	@Override
	protected void newDocumentActionHandler() {
		// Uses the editor field directly; it is never null after construction, because initialize
		// creates it through getMainPanel.
		super.newDocumentActionHandler();
		this.editor.clear();
		this.refreshDocumentHeader();
	}

	/** {@inheritDoc} */
	@Override
	protected void openDocumentActionHandler(String path) {
		super.openDocumentActionHandler(path);
		this.editor.importMolecules(path);
		this.refreshDocumentHeader();
	}

	/** {@inheritDoc} */
	@Override
	protected void saveDocumentActionHandler() {
		super.saveDocumentActionHandler();
		// writes to a temporary file, copies it over the document and reloads it
		try {
            // Save sequence: write the editor's contents to a temporary file in the document's
            // format, clear the editor, copy the temporary bytes over the document path, reimport
            // the document and restore the scroll position.
            File tmpFile = File.createTempFile("moleculefileeditor", ".tmp");
            tmpFile.deleteOnExit();
            // Read before clear and reimport reset the view, so the user returns to the same place
            // after the reload.
            int position = this.editor.getScrollPosition();
            this.editor.writeToFile(tmpFile, this.getDocumentFormat());
            this.editor.clear();

            FileInputStream istream = new FileInputStream(tmpFile);
            FileChannel input = istream.getChannel();
            FileOutputStream ostream = new FileOutputStream(this.getDocumentPath());
            FileChannel output = ostream.getChannel();
            input.transferTo(0, input.size(), output);
            input.close();
            output.close();
            ostream.flush();
            istream.close();
            ostream.close();
            tmpFile.delete();
            this.editor.importMolecules(this.getDocumentPath());
            this.editor.setScrollPosition(position);
		} catch (IOException e) {
			// The header is refreshed after the catch, on both success and failure.
			AlchemistError.showError(
					this.getApplicationFrame(), "Save Failed", e);
		}
		this.refreshDocumentHeader();
	}

	/**
	 * A true value means an edit is in progress: every listed action is disabled. With false and
	 * an empty cell selected, New/Open/Save/Save As/Add/Grid Size are enabled, but Edit and Remove
	 * stay disabled because they also need a non-empty selection.
	 */
	protected void setActionsEditMode(boolean value) {
		this.setActionEnabled("newDocument", !value);
		this.setActionEnabled("openDocument", !value);
		this.setActionEnabled("saveDocument", !value);
		this.setActionEnabled("saveDocumentAs", !value);
		this.setActionEnabled(AddMoleculeAction.ACTION_ID, !value);
		this.setActionEnabled(SetGridSizeAction.ACTION_ID, !value);
		this.setActionEnabled(EditMoleculeAction.ACTION_ID, !value && 
			this.editor.isNonEmptyCellSelected());
		this.setActionEnabled(RemoveMoleculeAction.ACTION_ID, !value &&
			this.editor.isNonEmptyCellSelected());
	}

	/**
	 * The <i>AddMoleculeAction</i> handler.
	 */
	protected void addMolecule() {
		this.editor.addMolecule();
	}

	/**
	 * The <i>EditMoleculeAction</i> handler.
	 */
	protected void editMolecule() {
		this.editor.editMolecule();
	}

	/**
	 * The <i>RemoveMoleculeAction</i> handler.
	 */
	protected void removeMolecule() {
		this.editor.removeMolecule();
	}

	protected void applyChanges() {
		// Marks the document as modified before the editor commits its pending changes, so the
		// base class's changed flag reflects the commit.
		this.setDocumentChanged(true);
		this.editor.applyChanges();
	}

	protected void discardChanges() {
		// Cancels the pending edit without touching the document's changed flag.
		this.editor.cancelChanges();
	}

	protected void setGridSize(ActionEvent e) {
    	// The popup is placed at x 0 and y equal to the source's height, which puts it directly
    	// below the button that fired the action. The configurer is reset to the editor's counts
    	// each time, so values left from a popup closed without confirming are dropped.
    	Rectangle bounds = ((JComponent)e.getSource()).getBounds();
        this.getTableSizeConfigurer().setCurrentColCount(this.getEditor().getColCount());
        this.getTableSizeConfigurer().setCurrentRowCount(this.getEditor().getRowCount());
        this.getConfigurerPopupMenu().show(
				(JComponent)e.getSource(), 0, bounds.height);
	}

	@Override
	public void launch() {
		// Same start-up path as main, used when the application is launched from inside the
		// framework rather than from the command line.
		SwingUtilities.invokeLater(
			new Runnable() {
				@Override
				public void run() {
					createAndShowGUI();
				}
			}
		);
	}
	
}
