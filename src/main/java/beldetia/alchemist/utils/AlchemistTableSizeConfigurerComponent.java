package beldetia.alchemist.utils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Dynamic component for user input of numbers (rows and columns) via a
 * "decorated" slider that shows a (symbolic) table view based on the slider
 * settings. The configured sizes can be get from the
 * {@link #getCurrentRowCount()} and {@link #getCurrentColCount()} methods. The
 * component initial size is 150x150 pixels.
 */
public class AlchemistTableSizeConfigurerComponent extends JPanel {
	/**
	 * Serial Version Id
	 */
	private static final long serialVersionUID = 9173737079514680200L;
	/**
	 * Default number of cols to be initially displayed on the table view.
	 */
	private static final int DEFAULT_INITIAL_COL_NUM = 1;
	/**
	 * Default number of rows to be initially displayed on the table view.
	 */
	private static final int DEFAULT_INITAL_ROW_NUM = 1;
	/**
	 * Default limit for maximum sized table view (in number of columns).
	 */
	private static final int DEFAULT_MAX_COL_NUM = 10;
	/**
	 * Default limit for maximum sized table view (in number of rows).
	 */
	private static final int DEFAULT_MAX_ROW_NUM = 10;
	/**
	 * Number of maximum rows allowed.
	 */
	private final int maxRows;
	/**
	 * Number of maximum columns allowed.
	 */
	private final int maxCols;
	/**
	 * Currently shown number of rows.
	 */
	private int currentRows;
	/**
	 * Currently shown number of columns.
	 */
	private int currentCols;
	
	/**
	 * The custom component that paints a table view based on the configured
	 * rows and columns.
	 */
	private JPanel viewPanel = null;
	/**
	 * Slider for configuring the number of rows.
	 */
	private JSlider rowSlider = null;
	/**
	 * Slider for configuring the number of columns.
	 */
	private JSlider colSlider = null;
	/**
	 * The label indicating currently configured row and column numbers as
	 * Rows x Cols
	 */
	private JLabel sizeLabel = null;
	/**
	 * Label to allow user to activate the final result of the configuration
	 * process. This activation is external as it is based on a specific
	 * {@link ActionListener}.
	 */
	private JLabel applyLabel = null;
	/**
	 * This {@link ActionListener} is called with a single "apply" command when
	 * user submits the configured parameters.
	 */
	private ActionListener listener = null;
	
	/**
	 * Companion constructor for {@link #AlchemistTableSizeConfigurerComponent(ActionListener, int, int, int, int)}
	 * with hard coded initial and allowed maximum row and column numbers.
	 * 
	 * @param listener the {@link ActionListener} to be called when user submits
	 *            the configured row and column numbers.
	 */
	public AlchemistTableSizeConfigurerComponent(ActionListener listener) {
		this(listener, DEFAULT_MAX_ROW_NUM, DEFAULT_MAX_COL_NUM);
	}
	/**
	 * Companion constructor for {@link #AlchemistTableSizeConfigurerComponent(ActionListener, int, int, int, int)}
	 * with hard coded initial row and column numbers.
	 * 
	 * @param listener the {@link ActionListener} to be called when user submits
	 *            the configured row and column numbers.
	 * @param maxRows the maximum number of rows allowed to be configured by
	 *            user.
	 * @param maxCols the maximum number of cols allowed to be configured by
	 *            user.
	 */
	public AlchemistTableSizeConfigurerComponent(ActionListener listener,
			int maxRows, int maxCols) {
		this(listener, DEFAULT_INITAL_ROW_NUM, DEFAULT_INITIAL_COL_NUM, maxRows,
				maxCols);
	}
	/**
	 * Constructor for the component. Table view and sliders shows the initial
	 * number of rows and columns. The sliders do not allow values above the
	 * limit set for maximum numbers of rows and columns.
	 * 
	 * @param listener the {@link ActionListener} to be called when user submits
	 *            the configured row and column numbers.
	 * @param initialRows the initial number of rows displayed and set on the
	 *            slider.
	 * @param initialCols the initial number of columns displayed and set on the
	 *            slider.
	 * @param maxRows the maximum number of rows allowed to be configured by
	 *            user.
	 * @param maxCols the maximum number of cols allowed to be configured by
	 *            user.
	 */
	public AlchemistTableSizeConfigurerComponent(ActionListener listener,
			int initialRows, int initialCols, int maxRows, int maxCols) {
		this.listener = listener;
		this.maxRows = maxRows;
		this.maxCols = maxCols;
		this.currentRows = initialRows;
		this.currentCols = initialCols;
		
		initialize();
	}
	/**
	 * Initialises the component.
	 */
	private void initialize() {
		setLayout(new GridBagLayout());
		GridBagConstraints c1, c2, c3, c4, c5;
		
		c1 = new GridBagConstraints();
		c1.fill = GridBagConstraints.BOTH;
		c1.weightx = 1;
		c1.weighty = 1;
		c1.gridx = 0;
		c1.gridy = 0;
		
		c2 = new GridBagConstraints();
		c2.fill = GridBagConstraints.VERTICAL;
		c2.gridx = 1;
		c2.gridy = 0;
		
		c3 = new GridBagConstraints();
		c3.fill = GridBagConstraints.HORIZONTAL;
		c3.gridx = 0;
		c3.gridy = 1;
		
		c4 = new GridBagConstraints();
		c4.fill = GridBagConstraints.BOTH;
		c4.gridx = 1;
		c4.gridy = 1;
		
		c5 = new GridBagConstraints();
		c5.gridx = 0;
		c5.gridy = 2;
		c5.gridwidth = 2;
		
		add(getViewPanel(), c1);
		add(getRowSlider(), c2);
		add(getColSlider(), c3);
		add(getSizeLabel(), c4);
		add(getApplyLabel(), c5);
		
		setPreferredSize(new Dimension(150, 150));
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	}
	/**
	 * Returns the view panel that shows the "table view".
	 */
	private JPanel getViewPanel() {
		if (viewPanel == null) {
			viewPanel = new JPanel() {
				/**
				 * Serial Version Id
				 */
				private static final long serialVersionUID = 7850325790926997064L;

				@Override
				protected void paintComponent(Graphics g) {
					super.paintComponent(g);
					Graphics2D g2 = (Graphics2D) g.create();
					int width = (viewPanel.getWidth() - 10) / currentCols;
					int height = (viewPanel.getHeight() - 10) / currentRows;
					for (int i = 0; i < currentCols; i++) {
						for (int j = 0; j < currentRows; j++) {
							g2.setColor(Color.WHITE);
							g2.fillRect(i * width + 5, j * height + 5, width - 2, height - 2);
							g2.setColor(Color.DARK_GRAY);
							g2.drawRect(i * width + 5, j * height + 5, width - 2, height - 2);
						}
					}
					g2.dispose();
				}
			};
		}
		return viewPanel;
	}
	/**
	 * Returns the slider for configuring the number of rows. The slider values
	 * range from 1 to the maximum value available for the number of rows.
	 */
	private JSlider getRowSlider() {
		if (rowSlider == null) {
			rowSlider = new JSlider(JSlider.VERTICAL, 1, maxRows, currentRows);
			rowSlider.setMajorTickSpacing(5);
			rowSlider.setMinorTickSpacing(1);
			rowSlider.setFocusable(false);
			rowSlider.setInverted(true);
			rowSlider.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					refreshSize();
				}
			});
		}
		return rowSlider;
	}
	/**
	 * Returns the slider for configuring the number of columns. The slider
	 * values range from 1 to the maximum value available for the number of
	 * columns.
	 */
	private JSlider getColSlider() {
		if (colSlider == null) {
			colSlider = new JSlider(JSlider.HORIZONTAL, 1, maxCols, currentCols);
			colSlider.setMajorTickSpacing(5);
			colSlider.setMinorTickSpacing(1);
			colSlider.setFocusable(false);
			colSlider.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					refreshSize();
				}
			});
		}
		return colSlider;
	}
	/**
	 * Returns the label that displays the currently configured rows and columns
	 * as {rowCount x colCount}.
	 */
	private JLabel getSizeLabel() {
		if (sizeLabel == null) {
			sizeLabel = new JLabel(currentRows + "x" + currentCols);
		}
		return sizeLabel;
	}
	/**
	 * Returns the label that allows user to execute the action associated with
	 * the {@link ActionListener}. Clicking on the label calls the listener with
	 * an "apply" command.
	 */
	private JLabel getApplyLabel() {
		if (applyLabel == null) {
			applyLabel = new JLabel("<Click here to Apply>");
			applyLabel.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					listener.actionPerformed(new ActionEvent(
							AlchemistTableSizeConfigurerComponent.this,
							0, "apply"));
				}
			});
		}
		return applyLabel;
	}
	/**
	 * Updates currently configured rows and columns simulated text box (label).
	 * Single method for all sliders.
	 */
	private void refreshSize() {
		currentCols = getColSlider().getValue();
		currentRows = getRowSlider().getValue();
		getSizeLabel().setText(currentRows + "x" + currentCols);
		getViewPanel().repaint();
	}
	/**
	 * Public setter for column count. The value is set on the slider.
	 * 
	 * @param cols the column count to set.
	 */
	public void setCurrentColCount(int cols) {
		getColSlider().setValue(cols);
	}
	/**
	 * Public setter for row count. The value is set on the slider.
	 * 
	 * @param rows the row count to set.
	 */
	public void setCurrentRowCount(int rows) {
		getRowSlider().setValue(rows);
	}
	/**
	 * Public getter for currently configured column count, read from the
	 * slider.
	 * 
	 * @return the column count.
	 */
	public int getCurrentColCount() {
		return getColSlider().getValue();
	}
	/**
	 * Public getter for currently configured row count, read from the slider.
	 * 
	 * @return the row count.
	 */
	public int getCurrentRowCount() {
		return getRowSlider().getValue();
	}
}
