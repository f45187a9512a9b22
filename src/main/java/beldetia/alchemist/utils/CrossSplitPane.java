package beldetia.alchemist.utils;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JSplitPane;

/**
 * Utility Panel for 4 section cross split display.
 * 
 */
public class CrossSplitPane extends JSplitPane {

	/** silence the deserializer */
	private static final long serialVersionUID = 2634657926324244485L;

	/**
	 * The outer pane splits left from right. These two inner panes split top from bottom on each
	 * side and share one divider location.
	 */
	JSplitPane leftSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
	JSplitPane rightSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

	/**
	 * Creates a new instance
	 */
	public CrossSplitPane() {
		super(JSplitPane.HORIZONTAL_SPLIT);
		// When either inner splitter moves its divider the other follows, so the horizontal
		// divider reads as one line across the pane.
		PropertyChangeListener dividerLocationChangeListener = new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Ignores events whose new value is null or not an Integer.
				if (evt.getNewValue() == null || !(evt.getNewValue() instanceof Integer))
					return;
				int value = (Integer) evt.getNewValue();
				// Setting the other splitter fires this listener again. The equality checks end
				// that round trip after one step, so it does not loop.
				if (leftSplitter.getDividerLocation() != value)
					leftSplitter.setDividerLocation(value);

				if (rightSplitter.getDividerLocation() != value)
					rightSplitter.setDividerLocation(value);

			}
		};
		leftSplitter.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, dividerLocationChangeListener);
		rightSplitter.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, dividerLocationChangeListener);
		setLeftComponent(leftSplitter);
		setRightComponent(rightSplitter);
	}

	/**
	 * Get the component in the top left corner panel
	 * 
	 * @return component
	 */
	public Component getTopLeftComponent() {
		return leftSplitter.getTopComponent();
	}

	/**
	 * Get the component in the top right corner panel
	 * 
	 * @return component
	 */
	public Component getTopRightComponent() {
		return rightSplitter.getTopComponent();
	}

	/**
	 * Get the component in the bottom left corner panel
	 * 
	 * @return component
	 */
	public Component getBottomLeftComponent() {
		return leftSplitter.getBottomComponent();
	}

	/**
	 * Get the component in the bottom right corner panel
	 * 
	 * @return component
	 */
	public Component getBottomRightComponent() {
		return rightSplitter.getBottomComponent();
	}

	/**
	 * Set the component in the top left corner of the split panel
	 * 
	 * @param comp
	 *          compoenent
	 */
	public void setTopLeftComponent(Component comp) {
		leftSplitter.setTopComponent(comp);
	}

	/**
	 * Set the component in the top right corner of the split panel
	 * 
	 * @param comp
	 *          compoenent
	 */
	public void setTopRightComponent(Component comp) {
		rightSplitter.setTopComponent(comp);
	}

	/**
	 * Set the component in the bottom left corner of the split panel
	 * 
	 * @param comp
	 *          compoenent
	 */
	public void setBottomLeftComponent(Component comp) {
		leftSplitter.setBottomComponent(comp);
	}

	/**
	 * Set the component in the bottom right corner of the split panel
	 * 
	 * @param comp
	 *          compoenent
	 */
	public void setBottomRightComponent(Component comp) {
		rightSplitter.setBottomComponent(comp);
	}

	/**
	 * Set the proportional size the horizontal and vertical divider is moved with
	 * other panels when the panel itself is being resized pro rata. Same values
	 * of both parameters means normal resize. The values stored to the
	 * subsplitters and the vertial divider, but not in reverse.
	 * 
	 * @param horizontal
	 * @param vertical
	 */
	public void setResizeWeight(double horizontal, double vertical) {
		leftSplitter.setResizeWeight(horizontal);
		rightSplitter.setResizeWeight(horizontal);
		// This calls the one-argument JSplitPane method on the outer pane, not this overload, so
		// the vertical weight divides width between the left and right halves.
		this.setResizeWeight(vertical);
	}

	/**
	 * Set the location as pixel amount of the horizontal divider of the split
	 * pane. must be called after realization otherwise the location will not be
	 * taken into consideration.
	 * 
	 * @param location
	 *          location in pixels
	 */
	public void setHorizontalDividerLocation(int location) {
		// Moving the left divider already moves the right one through the listener, so the second
		// call finds the value already set.
		leftSplitter.setDividerLocation(location);
		rightSplitter.setDividerLocation(location);
	}

	/**
	 * Set the location as fraction of the horizontal divider of the split pane.
	 * must be called after realization otherwise the location will not be taken
	 * into consideration.
	 * 
	 * @param proportionalLocation
	 *          location in fraction scaled 0 to 1
	 */
	public void setHorizontalDividerLocation(double proportionalLocation) {
		leftSplitter.setDividerLocation(proportionalLocation);
		rightSplitter.setDividerLocation(proportionalLocation);
	}

	/**
	 * Set the location as pixel amount of the vertical divider of the split pane.
	 * must be called after realization otherwise the location will not be taken
	 * into consideration.
	 * 
	 * @param location
	 *          location in pixels
	 */
	public void setVerticalDividerLocation(int location) {
		// The vertical divider is the outer pane's own divider.
		this.setDividerLocation(location);
	}

	/**
	 * Set the location as fraction of the vertical divider of the split pane.
	 * must be called after realization otherwise the location will not be taken
	 * into consideration.
	 * 
	 * @param proportionalLocation
	 *          location in fraction scaled 0 to 1
	 */
	public void setVerticalDividerLocation(double proportionalLocation) {
		this.setDividerLocation(proportionalLocation);
	}
}
