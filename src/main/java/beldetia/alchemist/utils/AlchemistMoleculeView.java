package beldetia.alchemist.utils;

import beldetia.alchemist.AlchemistError;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.SeekableInputStream;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * Grid view over a molecule file that keeps only the importer open: a background pass counts the
 * records, then each page seeks to the visible records on demand. The runnable backgroundLoader is
 * the lock guarding importer, maxMolecules and currentRowNum.
 */
public class AlchemistMoleculeView extends AbstractAlchemistMoleculeView {

	private static final long serialVersionUID = -7071325616152351849L;

	public static final String PROPERTY_KEY_SELECTED_MOLECULE_CHANGED = "SelectedMoleculeChanged";

	public static final String PROPERTY_KEY_LOADING_STATE_CHANGED = "LoadingStateChanged";

	/**
	 * Number of maximum the displayed Rows on the GUI.
	 */
	protected static final int DEFAULT_MAX_ROWNUM = 15;

	/**
	 * Number of maximum the displayed Columns on the GUI.
	 */
	protected static final int DEFAULT_MAX_COLNUM = 15;
	/**
	 * Index of the topmost displayed row; the first displayed molecule is at (currentRowNum * colNum).
	 */
	protected int currentRowNum;
	/**
	 * In a SDF File this is the number of molecules, in a SMILES is the number of lines.
	 */
	protected int maxMolecules;

	/**
	 * Lets the user scroll on the results, conventional scroll bar.
	 */
	protected JScrollBar scrollBar = null;

	/**
	 * Top Panel which contains the row and column selectors in the file load state.
	 */
	private JPanel topPanel = null;

	/**
	 * Label for the rows.
	 */
	private JLabel rowLabel = null;

	/**
	 * {@link JComboBox} for selecting the desired row number.
	 */
	protected JComboBox rowComboBox = null;

	/**
	 * Label for the columns.
	 */
	private JLabel columnLabel = null;

	/**
	 * {@link JComboBox} for selecting the desired column number.
	 */
	protected JComboBox columnComboBox = null;

	/**
	 * The maximum number of rows can be specified on the GUI
	 */
	protected int maxRowNum = 15;

	/**
	 * The maximum number of columns can be specified on the GUI
	 */
	protected int maxColNum = 15;
	
	/**
	 * If true, default toolbar for number of rows and number of columns will be visible.
	 */
	protected boolean isToolbarVisible;
	
	/**
	 * Percentage of the completion of the molecule loading (from 0 to 100).
	 */
	protected int percent = 0;
	
	/**
	 * Object that can convert an input stream - that may be an iterator for multiple documents - to a single
	 * document object. The source may be SDF file or SMILES file.
	 */
	protected MolImporter importer;

	protected InputStream inputStream;

	/**
	 * True when loading of the molecules, otherwise false.
	 */
	protected boolean loading;
	
	private boolean isChangingGrid = false;
	
	private boolean cancelBackgroundLoaderThread = false;
	
	private JTextArea adjustPosition = null;
	
	private Popup tooltip = null;
	
	private Point mousePosition = new Point(0, 0);
	
	/**
	 * Initializes the {@link JTable}, number of maximum rows/columns and
	 * the toolbar that controls the number of rows and columns.
	 * 
	 * @param defaultRowNum number of rows initially
	 * @param defaultColNum number of columns initially
	 * @param isToolbarVisible if true the toolbar appears so the user can set the number of rows and columns interactively
	 */
	public AlchemistMoleculeView(int defaultRowNum, int defaultColNum, boolean isToolbarVisible) {
		this(defaultRowNum, defaultColNum, DEFAULT_MAX_ROWNUM, DEFAULT_MAX_COLNUM, isToolbarVisible);
	}

	/**
	 * Initializes the {@link JTable}, number of maximum rows/columns and
	 * the toolbar that controls the number of rows and columns.
	 * 
	 * @param defaultRowNum number of rows initially
	 * @param defaultColNum number of columns initially
	 * @param maxRowNum number of maximum rows the user can set
	 * @param maxColNum number of maximum columns the user can set
	 * @param isToolbarVisible if true the toolbar appears so the user can set the number of rows and columns interactively
	 */
	public AlchemistMoleculeView(int defaultRowNum, int defaultColNum, int maxRowNum, int maxColNum, boolean isToolbarVisible) {
		super(defaultRowNum, defaultColNum);
		// The initial grid size is capped at the maximum the user may pick, so the combo box index
		// (rowNum - 1) stays in range.
		this.rowNum = (maxRowNum < defaultRowNum)?maxRowNum:defaultRowNum;
		this.colNum = (maxColNum < defaultColNum)?maxColNum:defaultColNum;

		this.maxColNum = maxColNum;
		this.maxRowNum = maxRowNum;

		this.isToolbarVisible = isToolbarVisible;

		initialize();
	}

	/**
	 * The path of the file where the molecules will be loaded from.
	 * 
	 * @param path
	 */
	public void importMolecules(String path) {
		// A null or empty path is ignored and the current content stays loaded.
		if(path == null || path.equalsIgnoreCase("")) 
			return;
		File file = new File(path);
		InputStream is = null;
		try {
			is = new SeekableInputStream(file);
		} catch (FileNotFoundException e) {
			AlchemistError.showError("Could not find input file!",e);
			return;
		}
		importMolecules(is);
	}
	
	/**
	 * The {@link InputStream} where the molecules will be loaded from.
	 * 
	 * @param is
	 */
	public void importMolecules(InputStream is) {
		// clear() stops any running count and closes the old importer before the new stream is
		// taken, all under the loader lock.
		synchronized (backgroundLoader) {
			clear();
			this.inputStream = is;

			try {
				importer = new MolImporter(is);
				setWaitMode(true);
				firePropertyChange(PROPERTY_KEY_LOADING_STATE_CHANGED, false, true);
				// Each import starts a new single-thread executor; the loader blocks on the same
				// lock, so it only starts counting after this block exits.
				Executors.newSingleThreadExecutor().execute(backgroundLoader);
			} catch (IOException e) {
				AlchemistError.showError("Can not read input stream.",e);
				importer = null;
			}
		}
	}

	public void stopLoading() {
		// The flag is set before taking the lock so the loader's skip loop can see it and leave
		// its synchronized block; only then can this thread get the lock and reset the flag for
		// the next load.
		cancelBackgroundLoaderThread = true;
		//wait for the end of the loading process
		//since the runnable is in synchronized block
		//a lock on the same object will cuase the process to wait
		//the synchronized block in the runnable
		synchronized(backgroundLoader) {//sync with the runnable
			cancelBackgroundLoaderThread = false;
		}
	}

	/**
	 * A {@link Runnable} that loads the molecules in the background of the application.
	 * 
	 */
	private Runnable backgroundLoader = new Runnable() {
		@Override
		public void run() {
			synchronized(backgroundLoader) {//to sync with cancel
				loading = true;
				try {				
					if (importer != null) {
						percent = 0;

						// Only records are skipped here; molecules are parsed later, one page at a
						// time, in refreshView.
						while (importer.skipRecord() && !cancelBackgroundLoaderThread) {
							if(importer.getFile() != null) {
								// Progress is the byte position over the file length, for example
								// 2500 of 10000 bytes gives 25; it stays 0 when the importer has
								// no file behind it.
								percent = (int)(((float)importer.tell() / importer.getFile().length()) * 100f);
							}
						}
					}
				} catch (Exception e) {
					// A read failure drops the importer, so maxMolecules becomes 0 and the view
					// shows an empty grid.
					importer = null;
				}
				loading = false;
				setWaitMode(false);
				// This runs after a cancel too, so a stopped load still shows the records counted
				// up to that point.
				maxMolecules = importer == null ? 0 : importer.getRecordCountMax();
				currentRowNum = 0;

				resetScrollBar();

				firePropertyChange(PROPERTY_KEY_LOADING_STATE_CHANGED, true, false);
			}
		}
	};

	/**
	 * Resets the scrollbar to set the molecule indexing, it needs to be performed in the EventDispatchThread.
	 */
	protected void resetScrollBar() {
		//make changes only in the EDT
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				getScrollBar().setValueIsAdjusting(true);
				// The maximum is the number of grid rows needed, rounded up: 31 molecules in 4
				// columns give 8 rows. The extent is rowNum, so the value can reach maximum minus
				// rowNum.
				getScrollBar().setValues(0, rowNum, 0, (maxMolecules % colNum == 0)? (maxMolecules / colNum) : (maxMolecules / colNum + 1) );
				getScrollBar().setBlockIncrement(rowNum);
				getScrollBar().setValueIsAdjusting(false);
			}
		});
	}
	
	public boolean isLoading() {
		return loading;
	};

	@Override
	protected JTable getView() {
		if (view == null) {
			// The listeners are added only once, when the table is first created.
			view = super.getView();

			view.addMouseWheelListener(new MouseWheelListener() {
				@Override
				public void mouseWheelMoved(MouseWheelEvent e) {
					if(e.getWheelRotation() > 0) {
						increaseView(rowNum);
					}
					else if (e.getWheelRotation() < 0 ) {
						decreaseView(rowNum);
					}
				}
			});

			//Logic of the Keyboard handling.
			//Selection is changed only when the JTable is left with the Key
			view.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					//if the selection is not defined, we can not move out of nothing
					if(view.getSelectedRow() == -1 || view.getSelectedColumn() == -1) {
						return;
					} 
					//Up key and Page Up is pressed on the topmost row with a one row layout
					if(view.getSelectedRow() == 0 && rowNum == 1) {
						if(e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_PAGE_UP) {
							decreaseView(1);
						}//Down key and Page Down is pressed on the bottommost row with a one row layout
						else if(e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
							increaseView(1);
						}
						else if(e.getKeyCode() == KeyEvent.VK_HOME) {
							getScrollBar().setValueIsAdjusting(true);
							getScrollBar().setValue(getScrollBar().getMinimum());
							getScrollBar().setValueIsAdjusting(false);
							// Consuming Home keeps the table from also moving its own selection.
							e.consume();
						}
						else if(e.getKeyCode() == KeyEvent.VK_END) {
							getScrollBar().setValueIsAdjusting(true);
							getScrollBar().setValue(getScrollBar().getMaximum());
							getScrollBar().setValueIsAdjusting(false);
							e.consume();
						}
					}//Up key is pressed on the topmost row with a multiple row layout
					else if(view.getSelectedRow() == 0 && rowNum > 1 && e.getKeyCode() == KeyEvent.VK_UP) {
						decreaseView(1);
					}//Down key is pressed on the bottommost row with a multiple row layout
					else if(view.getSelectedRow() == rowNum -1 && rowNum > 1 && e.getKeyCode() == KeyEvent.VK_DOWN) {
						increaseView(1);
					}//Page Up is pressed with a multiple row layout
					else if(e.getKeyCode() == KeyEvent.VK_PAGE_UP) {
						decreaseView(rowNum);
					}//Page Down is pressed with multiple row layout
					else if(e.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
						increaseView(rowNum);
					}
					else if(e.getKeyCode() == KeyEvent.VK_HOME) {
						getScrollBar().setValueIsAdjusting(true);
						getScrollBar().setValue(getScrollBar().getMinimum());
						getScrollBar().setValueIsAdjusting(false);
						e.consume();
					}
					else if(e.getKeyCode() == KeyEvent.VK_END) {
						getScrollBar().setValueIsAdjusting(true);
						getScrollBar().setValue(getScrollBar().getMaximum());
						getScrollBar().setValueIsAdjusting(false);
						e.consume();
					}
				}
			});
		}
		return view;
	}

	protected void refreshView() {
		// The lock keeps the loader from moving the importer while records are read for this page.
		synchronized(backgroundLoader) {
			// The cell renderer reads these client properties.
			view.putClientProperty("MoleculeTableCellRenderer_CurrentRowNum", new Integer(currentRowNum));
			view.putClientProperty("MoleculeTableCellRenderer_MoleculeCount", new Integer(maxMolecules));
			
			for (int i = 0; i < rowNum * colNum; i++) {
				// For example currentRowNum 3 in a 4 column grid starts the page at molecule 12;
				// cell i = 5 is row 1, column 1, molecule 17.
				int myIndex = currentRowNum * colNum + i;//index of molecule to set at column c and row r
				int r = i / colNum; //row
				int c = i % colNum; //col

				if (myIndex < maxMolecules && importer != null) {
					try {
						importer.seekRecord(myIndex, null);
						MDocument doc = importer.nextDoc();
						
						if (doc != null) {
							dataModel.setValueAt(doc.getPrimaryMolecule(), r, c);
						}
							
					} catch (Exception e) {
						AlchemistError.showError(e);
						dataModel.setValueAt(null, r, c);
						// After the first failing record the rest of the page keeps its old cells,
						// so only one error is shown.
						return;
					}
				} else {
					// Cells past the last molecule are cleared so no molecule from the previous
					// page is left there.
					dataModel.setValueAt(null, r, c);
				}
			}//for
		} 
	}

	/**
	 * Initializes the component.
	 */
	private void initialize() {
		this.add(getScrollBar(), BorderLayout.EAST);
		if(isToolbarVisible) {
			this.add(getTopPanel(), BorderLayout.NORTH);
			getTopPanel().setOpaque(false);
		}
		
		createAdjustPosition();
	}

	/**
	 * Lazily creates the vertical scroll bar used to page through the molecules.
	 * 
	 * @return the scroll bar of the view
	 */
	protected JScrollBar getScrollBar() {
		if(scrollBar == null) {
			// Starts with an empty range; resetScrollBar sets the real range once loading is done.
			scrollBar = new JScrollBar(JScrollBar.VERTICAL, 0, 0, 0, 0); 

			scrollBar.addAdjustmentListener(new AdjustmentListener() {
				@Override
				public void adjustmentValueChanged(AdjustmentEvent e) {
					currentRowNum = scrollBar.getValue();
					// While the thumb is dragged only the position popup is updated; the page is
					// loaded once, on release.
					if(!scrollBar.getValueIsAdjusting()) {
						refreshView();
						//hide the tooltip if the details has to appear
						if(tooltip != null) {
							tooltip.hide();
							tooltip = null;
						}
						//advertise the selected molecule change
						firePropertyChange(PROPERTY_KEY_SELECTED_MOLECULE_CHANGED, null, getSelectedMolecule());
					} else {
						// Shows the first visible molecule as 1-based position over the total, for
						// example row 2 with 5 columns shows 11/40.
						adjustPosition.setText(String.valueOf(currentRowNum * colNum + 1) + "/" + String.valueOf(maxMolecules));
						if(tooltip == null) {
							Point cords = new Point(mousePosition);
							SwingUtilities.convertPointToScreen(cords, scrollBar);
							tooltip = PopupFactory.getSharedInstance().getPopup(scrollBar, adjustPosition, cords.x, cords.y);
						}
						// Grid changes also pass through the adjusting state, and must not show
						// the popup.
						if(!isChangingGrid) {
							tooltip.show();
						}
					}
				}
			});
			scrollBar.addMouseMotionListener(new MouseMotionListener() {

				@Override
				public void mouseMoved(MouseEvent e) {
					mousePosition = e.getPoint();
				}
				
				@Override
				public void mouseDragged(MouseEvent e) {
					mousePosition = e.getPoint();
				}
			});
		}

		return scrollBar;
	}

	/**
	 * This method initializes topPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	protected JPanel getTopPanel() {
		if (topPanel == null) {
			columnLabel = new JLabel();
			columnLabel.setText("Number of Columns");
			columnLabel.setBorder(BorderFactory.createEmptyBorder(0, 30, 0, 3));
			rowLabel = new JLabel();
			rowLabel.setText("Number of Rows");
			rowLabel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
			topPanel = new JPanel();
			// getTopPanel() returns the panel set just above, so no recursion happens here.
			topPanel.setLayout(new BoxLayout(getTopPanel(), BoxLayout.X_AXIS));
			topPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			topPanel.add(rowLabel, null);
			topPanel.add(getRowComboBox(), null);
			topPanel.add(columnLabel, null);
			topPanel.add(getColumnComboBox(), null);
		}
		return topPanel;
	}

	/**
	 * This method initializes rowComboBox	
	 * 	
	 * @return javax.swing.JComboBox	
	 */    
	private JComboBox getRowComboBox() {
		if (rowComboBox == null) {
			rowComboBox = new JComboBox();
			for(int i = 0; i < maxRowNum; i++) {
				rowComboBox.addItem(String.valueOf(i + 1));
			}
			rowComboBox.setSelectedIndex(rowNum - 1);
			rowComboBox.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					if(e.getStateChange() == ItemEvent.SELECTED) {
						refreshGridLayout();
					}
				}
			});
		}
		return rowComboBox;
	}

	/**
	 * refreshes the molecule grid view 
	 */
	protected void refreshGridLayout() {
		// The grid size always follows the combo boxes; setRowCount and setColCount set the
		// selection first.
		rowNum = getRowComboBox().getSelectedIndex() + 1;
		colNum = getColumnComboBox().getSelectedIndex() + 1;

		dataModel = new DefaultTableModel(rowNum, colNum);
		view.setModel(dataModel);

		// Rows split the table height evenly; a height that gives at most 1 pixel per row, such as
		// before layout, falls back to 100.
		view.setRowHeight((view.getSize().height / rowNum) > 1? view.getSize().height / rowNum : 100);
		
		isChangingGrid = true;
		
		getScrollBar().setValueIsAdjusting(true);
		getScrollBar().setMaximum(maxMolecules % colNum == 0 ? 
				maxMolecules / colNum : 
				(maxMolecules / colNum + 1));

		getScrollBar().setMinimum(0);
		
		getScrollBar().setVisibleAmount(rowNum);
		
		getScrollBar().setBlockIncrement(rowNum);
		
		// The value is capped at the new maximum so a smaller row count does not leave the view
		// past the end.
		getScrollBar().setValue(getScrollBar().getValue() > getScrollBar().getMaximum() ?
				getScrollBar().getMaximum() :
					getScrollBar().getValue());
		getScrollBar().setValueIsAdjusting(false);
		
		isChangingGrid = false;
	}

	/**
	 *  This method initializes columnComboBox
	 * 	
	 * @return javax.swing.JComboBox	
	 */    private JComboBox getColumnComboBox() {
		 if (columnComboBox == null) {
			 columnComboBox = new JComboBox();
			 for(int i = 0; i < maxColNum; i++) {
				 columnComboBox.addItem(String.valueOf(i + 1));
			 }
			 columnComboBox.setSelectedIndex(colNum - 1);
			 columnComboBox.addItemListener(new java.awt.event.ItemListener() {
				 public void itemStateChanged(java.awt.event.ItemEvent e) {
					 if(e.getStateChange() == ItemEvent.SELECTED) {
						 refreshGridLayout();
					 }
				 }
			 });
		 }
		 return columnComboBox;
	 }

	 private void createAdjustPosition() {
		 adjustPosition = new JTextArea();
		 adjustPosition.setEditable(false);
		 adjustPosition.setBackground(AlchemistGraphicsUtilities.ALCHEMIST_TOOLTIP_BGR);
		 adjustPosition.setBorder(BorderFactory.createCompoundBorder(
				 BorderFactory.createLineBorder(Color.BLACK), 
				 BorderFactory.createEmptyBorder(3, 3, 3, 3)
				 ));
	 }
	 
	 /**
	  * Scrolls down by the given number of rows.
	  */
	 protected void increaseView(int rowNum) {
		 // The value is capped at the maximum; JScrollBar also limits it to maximum minus the
		 // visible rows.
		 getScrollBar().setValue(getScrollBar().getValue() + rowNum > getScrollBar().getMaximum() ? 
				 getScrollBar().getMaximum() : 
					 getScrollBar().getValue() + rowNum);
	 }

	 /**
	  * Scrolls up by the given number of rows.
	  */
	 protected void decreaseView(int rowNum) {
		 getScrollBar().setValue(getScrollBar().getValue() - rowNum < getScrollBar().getMinimum() ? 
				 getScrollBar().getMinimum() : 
					 getScrollBar().getValue() - rowNum);
	 }

	 /**
	  * Releases resources allocated.
	  */
	 public void close() {
		 // Waits for a running loader before closing the streams it reads from. Close errors are
		 // ignored.
		 synchronized(backgroundLoader) {

			 try {
				 if (importer != null)
					 importer.close();
				 importer = null;
				 if (inputStream != null)
					 inputStream.close();
				 inputStream = null;
			 } catch (IOException e) {
			 }
		 }
	 }

	 /**
	  * Sets the number of columns in the grid view.
	  * 
	  * @param colNum number of columns that should be in the molecule grid view
	  */
	 public void setColCount(int colNum) {
		 // Values above the maximum are capped; a value below 1 gives an invalid combo index.
		 this.colNum = (maxColNum < colNum)?maxColNum:colNum;
		 getColumnComboBox().setSelectedIndex(this.colNum - 1);
		 refreshGridLayout();
	 }

	 /**
	  * Sets the number of rows in the grid view.
	  * 
	  * @param rowNum number of rows that should be in the molecule grid view
	  */
	 public void setRowCount(int rowNum) {
		 this.rowNum = (maxRowNum < rowNum)?maxRowNum:rowNum;
		 getRowComboBox().setSelectedIndex(this.rowNum - 1);
		 refreshGridLayout();
	 }

	 /**
	  * Gets the maximum number of columns in the grid view that can be set.
	  * 
	  * @return maximum number of columns in the view
	  */
	 public int getMaxColCount() {
		 return maxColNum;
	 }

	 /**
	  * Gets the maximum number of rows in the grid view that can be set.
	  * 
	  * @return maximum number of rows in the view
	  */
	 public int getMaxRowCount() {
		 return maxRowNum;
	 }

	 /**
	  * Gets the current number of rows in the grid view.
	  * 
	  * @return number of rows on the grid view
	  */
	 @Override
	 public int getRowCount() {
		 return rowNum;
	 }

	 /**
	  * Gets the current number of columns in the grid view.
	  * 
	  * @return number of columns on the grid view
	  */
	 @Override
	 public int getColCount() {
		 return colNum;
	 }

	 @Override
	 public void clear() {
		 synchronized(backgroundLoader) {
			 // Both this method and stopLoading take the loader lock; this thread already holds
			 // it, so the nested lock does not block.
			 stopLoading();
			 getScrollBar().setValueIsAdjusting(true);
			 getScrollBar().setValues(0, 0, 0, 0);
			 getScrollBar().setValueIsAdjusting(false);
			 super.clear();
			 close();
		 }
	 }
	 
	 /**
	  * The completion percentage of the loading of the molecules (0-100).
	  * 
	  * @return percentage from 0 to 100
	  */
	 public int getProgressPercentage() {
		 return percent;
	 }

	 @Override
	 public void setEnabled(boolean enabled) {
		 view.setEnabled(enabled);

		 getRowComboBox().setEnabled(enabled);
		 getColumnComboBox().setEnabled(enabled);

		 getScrollBar().setEnabled(enabled);
	 }
	 
	 /**
	  * Adds a {@link ListSelectionListener} to the view.
	  */
	 public void addListSelectionListerer(ListSelectionListener listener) {
		 getView().getSelectionModel().addListSelectionListener(listener);
	 }

	 /**
	  * Removes a {@link ListSelectionListener} from the view.
	  */
	 public void removeListSelectionListener(ListSelectionListener listener) {
		 getView().getSelectionModel().removeListSelectionListener(listener);
	 }
	 
	 public Molecule getSelectedMolecule() {
		 // In a 1 by 1 grid the only cell counts as selected even without a table selection.
		 if(rowNum == 1 && colNum == 1) {
			 return (dataModel.getValueAt(0, 0) instanceof Molecule)?(Molecule)dataModel.getValueAt(0, 0):null;
		 }
		 int selectedRow = getView().getSelectedRow();
		 int selectedCol = getView().getSelectedColumn();
		 
		 return (selectedRow > -1 && selectedCol > -1) && (dataModel.getValueAt(selectedRow, selectedCol) instanceof Molecule)?(Molecule)dataModel.getValueAt(selectedRow, selectedCol):null;
	 }
}
