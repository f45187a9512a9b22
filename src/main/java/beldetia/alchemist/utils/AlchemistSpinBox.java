package beldetia.alchemist.utils;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This JComponent is a combination of a text field and a spin button used to
 * input numeric values. Users can type the value into the text field or use
 * the mouse (left click and press hold at buttons) to change the value.
 */
public class AlchemistSpinBox extends JPanel {
	/**
	 * Serial Version Id
	 */
	private static final long serialVersionUID = 6551641768720523287L;
	
	/**
	 * For property-change event listeners. Provides an old and new Value of the
	 * spinbox.
	 */
	public static final String PROPERTY_KEY_VALUE = "AlchemistSpinBox_Value";
	/**
	 * The current value of the component.
	 */
	private int value = 0;
	/**
	 * The current minimum value of the component.
	 */
	private int minimum = 0;
	/**
	 * The current maximum value of the component.
	 */
	private int maximum = 0;
	
	/**
	 * Direction of the repeated button action: negative decrements, otherwise
	 * increments.
	 */
	private int direction = 0;
	/**
	 * Delay time for repeated button actions.
	 */
	private int repeatDelay = 500;
	
	/**
	 * Text field for displaying current value.
	 */
	private JTextField textField = null;
	/**
	 * Increment button.
	 */
	private JPanel incButton = null;
	/**
	 * Decrement button.
	 */
	private JPanel decButton = null;
	/**
	 * Timer for increment or decrement when the button is being held pressed.
	 * Whether it increments or decrements depends on "direction".
	 */
	private Timer repeatTimer = new Timer(repeatDelay,	new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			if(direction < 0) {
				DEC_ACTION.actionPerformed(null);
				if(value <= minimum)
					repeatTimer.stop();
			} else {
				INC_ACTION.actionPerformed(null);
				if(value >= maximum)
					repeatTimer.stop();
			}	
		}
	});
	/**
	 * Increment {@link AbstractAction}.
	 */
	private AbstractAction INC_ACTION = new AbstractAction() {
		/**
         * Serial Version Id
         */
        private static final long serialVersionUID = 6773561200313180736L;

		@Override
		public void actionPerformed(ActionEvent e) {
			int old = value;
			if(value < maximum) value++;
			if(old != value) {
				getTextField().setText(String.valueOf(value));
			    firePropertyChange(PROPERTY_KEY_VALUE, old, value);
			}
			INC_ACTION.setEnabled(value < maximum);
			DEC_ACTION.setEnabled(value > minimum);
			incButton.repaint();
			decButton.repaint();
		}
	};
	/**
	 * Decrement {@link AbstractAction}.
	 */
	private AbstractAction DEC_ACTION = new AbstractAction() {
		/**
         * Serial Version Id
         */
        private static final long serialVersionUID = 637921909495969893L;

		@Override
		public void actionPerformed(ActionEvent e) {
			int old = value;
			if(value > minimum) value--;
			if(old != value) {
				getTextField().setText(String.valueOf(value));
			    firePropertyChange(PROPERTY_KEY_VALUE, old, value);
			}
			INC_ACTION.setEnabled(value < maximum);
			DEC_ACTION.setEnabled(value > minimum);
			incButton.repaint();
			decButton.repaint();
		}
	};
	
	/**
	 * Creates a spinbox with the given minimum and maximum limit and initial
	 * value.
	 * 
	 * @param initial
	 *            Initial value of the spinbox.
	 * @param minimum
	 *            Minimum value of spinbox.
	 * @param maximum
	 *            Maximum value of spinbox.
	 * @throws IllegalArgumentException
	 *             The initial value has to be between the minimum and maximum
	 *             values and the minimum value can't be greater than the
	 *             maximum one.
	 */
	public AlchemistSpinBox(int initial, int minimum, int maximum) {
		if (initial < minimum || initial > maximum || minimum > maximum)
			throw new IllegalArgumentException();
		value = initial;
		this.minimum = minimum;
		this.maximum = maximum;
		initialize();
	}
	/**
	 * Returns the current value of the spinbox.
	 */
	public int getValue() {
		return value;
	}
	/**
	 * Sets the value of the spinbox.
	 * @throws IllegalArgumentException If the new value isn't between the minimum and maximum limits.
	 */
	public void setValue(int value) {
		if(value < minimum || value > maximum) throw new IllegalArgumentException();
		this.value = value;
		getTextField().setText(String.valueOf(this.value));
		INC_ACTION.setEnabled(value < maximum);
		DEC_ACTION.setEnabled(value > minimum);
		incButton.repaint();
		decButton.repaint();
	}
	/**
	 * Returns the minimum value of the spinbox.
	 */
	public int getMinimum() {
		return minimum;
	}
	/**
	 * Set the minimum limit.
	 * @throws IllegalArgumentException If the new minimum isn't less than or equal to the maximum limit.
	 */
	public void setMinimum(int minimum) {
		if(minimum > maximum) throw new IllegalArgumentException();
		this.minimum = minimum;
		if(value < minimum) {
			setValue(minimum);
		}
	}
	/**
	 * Return the maximum value of the spinbox.
	 */
	public int getMaximum() {
		return maximum;
	}
	/**
	 * Set the maximum limit.
	 * @throws IllegalArgumentException If the minimum limit is greater than the new maximum value.
	 */
	public void setMaximum(int maximum) {
		if(minimum > maximum) throw new IllegalArgumentException();
		this.maximum = maximum;
		if(value > maximum) {
			setValue(maximum);
		}
	}
	/**
	 * Initialises the component.
	 */
	private void initialize() {
		setLayout(new GridBagLayout());
		
		GridBagConstraints textConstraint = new GridBagConstraints();
		textConstraint.gridx = 0;
		textConstraint.gridy = 0;
		textConstraint.gridheight = 2;
		textConstraint.weightx = 1;
		textConstraint.fill = GridBagConstraints.HORIZONTAL;
		GridBagConstraints incConstraint = new GridBagConstraints();
		incConstraint.gridx = 1;
		incConstraint.gridy = 0;
		GridBagConstraints decConstraint = new GridBagConstraints();
		decConstraint.gridx = 1;
		decConstraint.gridy = 1;
		
		add(getTextField(), textConstraint);
		add(getIncButton(), incConstraint);
		add(getDecButton(), decConstraint);
		
		INC_ACTION.setEnabled(value < maximum);
		DEC_ACTION.setEnabled(value > minimum);
	}
	/**
	 * Returns the width of numbers with the current font, needed for the text
	 * field.
	 */
	private int getMaxWidth(FontMetrics fontMet) {
		int[] widths = fontMet.getWidths();
		int max = 0; 
		for (int i = 48; i < 57; i++) {
			if(max < widths[i]) max = widths[i];
		}
		if(minimum < 0) {
			max *= Math.max(String.valueOf(maximum).length(), String.valueOf(minimum*-1).length());
			max += widths[45]; // add with the width of a "-" sign
		} else {
			max *= Math.max(String.valueOf(maximum).length(), String.valueOf(minimum).length());
		}
		return max;
	}
	/**
	 * Returns the text field for the component. If the text field hasn't been
	 * initialized yet it will be done in this method.
	 */
	private JTextField getTextField() {
		if(textField == null) {
			textField = new JTextField();
			textField.setText(String.valueOf(value));
			textField.setHorizontalAlignment(SwingConstants.RIGHT);
			int width = getMaxWidth(textField.getFontMetrics(textField.getFont())) + 
				textField.getInsets().left + textField.getInsets().right;
			textField.setPreferredSize(new Dimension(width, textField.getPreferredSize().height));
			textField.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void changedUpdate(DocumentEvent e) {
					try {
						int val = Integer.parseInt(textField.getText());
						if(val >= minimum && val <= maximum) {
							value = val;
						}
					} catch(NumberFormatException ex){}
				}
				@Override
				public void insertUpdate(DocumentEvent e) {
					changedUpdate(e);
				}
				@Override
				public void removeUpdate(DocumentEvent e) {
					changedUpdate(e);
				}
			});
			textField.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) {}
				@Override
				public void focusLost(FocusEvent e) {
					textField.setText(String.valueOf(value));
				}
			});
		}
		return textField;
	}
	/**
	 * Returns the increase button of the spinbox. If it hasn't been initialized
	 * yet it will be done here.
	 */
	private JPanel getIncButton() {
		if(incButton == null) {
			incButton = new JPanel(){
				/**
         * Serial Version Id
         */
        private static final long serialVersionUID = -9137456612493816450L;

				@Override
                protected void paintComponent(Graphics g) {
	                super.paintComponent(g);
	                if(INC_ACTION.isEnabled()) {
		                Graphics2D g2 = (Graphics2D)g.create();
		                g2.setColor(incButton.getForeground());
		                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		                g2.fillPolygon(new int[] {5,2,8}, new int[] {2,8,8}, 3);
		                g2.dispose();
	                }
                }
			};
			incButton.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					INC_ACTION.actionPerformed(null);
				}
				@Override
				public void mousePressed(MouseEvent e) {
					direction = 1;
					repeatTimer.start();
				}
				@Override
				public void mouseReleased(MouseEvent e) {
					repeatTimer.stop();
				}
			});
			incButton.setPreferredSize(new Dimension(10,10));
		}
		return incButton;
	}
	/**
	 * Returns the decrease button of the spinbox. If it hasn't been initialized
	 * yet it will be done here.
	 */
	private JPanel getDecButton() {
		if(decButton == null) {
			decButton = new JPanel(){
				/**
         * Serial Version Id
         */
        private static final long serialVersionUID = -9044238840378378672L;

				@Override
	            protected void paintComponent(Graphics g) {
		            super.paintComponent(g);
		            if(DEC_ACTION.isEnabled()) {
			            Graphics2D g2 = (Graphics2D) g.create();
			            g2.setColor(decButton.getForeground());
			            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			            g2.fillPolygon(new int[] { 5, 2, 8 }, new int[] { 8, 2, 2 }, 3);
			            g2.dispose();
		            }
	            }
			};
			decButton.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					DEC_ACTION.actionPerformed(null);
				}
				@Override
				public void mousePressed(MouseEvent e) {
					direction = -1;
					repeatTimer.start();
				}
				@Override
				public void mouseReleased(MouseEvent e) {
					repeatTimer.stop();
				}
			});
			decButton.setPreferredSize(new Dimension(10,10));
		}
		return decButton;
	}
	/**
	 * Returns the delay time between component actions when a button is held pressed.
	 */
	public int getRepeatDelay() {
		return repeatDelay;
	}
	/**
	 * Sets the delay time between component actions when a button is held pressed.
	 */
	public void setRepeatDelay(int repeatDelay) {
		this.repeatDelay = repeatDelay;
	}
	/**
	 * Sets the tool tip text for the component.
	 */
	@Override
	public void setToolTipText(String text) {
		getTextField().setToolTipText(text);
	}
	/**
	 * Sets the tool tip for the increment button.
	 */
	public void setIncToolTipText(String text) {
		getIncButton().setToolTipText(text);
	}
	/**
	 * Sets the tool tip for the decrement button.
	 */
	public void setDecToolTipText(String text) {
		getDecButton().setToolTipText(text);
	}
}
