package beldetia.alchemist.utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

/**
 * A {@link Container} class with North, West, Center, East and South
 * positions like a {@link BorderLayout}. The constraints parameter of
 * {@link #add(Component, Object)} accepts the {@link String} values "North",
 * "West", "Center", "East" and "South". If the add function is called with a
 * {@link Component} parameter only, its default position is "Center".
 * The first component added to a position fills that position; when further
 * components are added to the same position, all of them are placed into a
 * tabbed pane in this position.
 */
public class AlchemistContainer extends Container {

    private static final long serialVersionUID = -5364026612008584491L;

	/**
	 * A {@link JSplitPane} instance in the North position.
	 */
	private JSplitPane northSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

	/**
	 * A {@link JSplitPane} instance in the East position.
	 */
	private JSplitPane eastSplitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

	/**
	 * A {@link JSplitPane} instance in the West position.
	 */
	private JSplitPane westSplitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

	/**
	 * A {@link JSplitPane} instance in the South position.
	 */
	private JSplitPane southSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

	/**
	 * Map containing the components in the splitter panels.
	 */

	private Map<String, Container> parentMap = new HashMap<String, Container>();

	/**
	 * The divider size of the northSplitter.
	 */
	private int dividerSize = northSplitter.getDividerSize();

	/**
	 * Constructor.
	 */
	public AlchemistContainer() {
		reset();
	}

	/**
	 * Resets the AlchemistContainer.
	 */
	private void reset() {
		// The five positions are built from nested splitters: north on top of the south splitter,
		// west and east splitters inside it, and center as the east splitter's left side.
		this.setLayout(new BorderLayout());

		JPanel northPanel = new JPanel(new BorderLayout());
		JPanel southPanel = new JPanel(new BorderLayout());
		JPanel eastPanel = new JPanel(new BorderLayout());
		JPanel westPanel = new JPanel(new BorderLayout());
		JPanel centerPanel = new JPanel(new BorderLayout());

		northPanel.setBorder(null);
		southPanel.setBorder(null);
		eastPanel.setBorder(null);
		westPanel.setBorder(null);
		centerPanel.setBorder(null);

		parentMap.put(BorderLayout.NORTH, northPanel);
		parentMap.put(BorderLayout.SOUTH, southPanel);
		parentMap.put(BorderLayout.EAST, eastPanel);
		parentMap.put(BorderLayout.WEST, westPanel);
		parentMap.put(BorderLayout.CENTER, centerPanel);

		// Divider size 0 starts every position as fixed; the set...Resizable methods restore the
		// stored size.
		northSplitter.setDividerSize(0);
		eastSplitter.setDividerSize(0);
		westSplitter.setDividerSize(0);
		southSplitter.setDividerSize(0);

		// Resize weights hand extra space to center: 0 keeps north and west at their preferred
		// size, and 1 gives the top or left side (not south or east) the growth.
		northSplitter.setResizeWeight(0.0D);
		eastSplitter.setResizeWeight(1.0D);
		westSplitter.setResizeWeight(0.0D);
		southSplitter.setResizeWeight(1.0D);

		northSplitter.setBorder(null);
		eastSplitter.setBorder(null);
		southSplitter.setBorder(null);
		westSplitter.setBorder(null);

		northSplitter.setTopComponent(northPanel);
		northSplitter.setBottomComponent(southSplitter);
		southSplitter.setTopComponent(westSplitter);
		southSplitter.setBottomComponent(southPanel);
		westSplitter.setLeftComponent(westPanel);
		westSplitter.setRightComponent(eastSplitter);
		eastSplitter.setLeftComponent(centerPanel);
		eastSplitter.setRightComponent(eastPanel);

		// Uses super.add because this class's own add overloads route components into the
		// positions.
		super.add(northSplitter, BorderLayout.CENTER);
		this.validate();
	}

	/**
	 * Adds the {@link Component} argument to the Center position.
	 * @param comp
	 *            Component to be added to the Center position.
	 */
	public Component add(Component comp) {
		add(comp, BorderLayout.CENTER);
		return comp;
	}

	/**
	 * Adds the {@link Component} argument to the Center position and places it
	 * at a specified index.
	 * @param comp
	 *            Component to be added to the Center position.
	 * @param index
	 *            The position of the tab in the tabbed pane.
	 */
	public Component add(Component comp, int index) {
		add(comp, BorderLayout.CENTER, index);
		return comp;
	}

	/**
	 * Adds a component to its position.
	 * @param comp
	 *            The component to be added.
	 * @param constraints
	 *            The position of the component. Only BorderLayout.CENTER,
	 *            BorderLayout.NORTH, BorderLayout.SOUTH, BorderLayout.EAST or
	 *            BorderLayout.WEST can be accepted.
	 */
	public void add(Component comp, Object constraints) {
		add(comp, constraints, -1);
	}

	/**
	 * Adds a component to its position and sets its tab index if it is a
	 * JTabbedPane.
	 * @param comp
	 *            the component to be added.
	 * @param constraints
	 *            the position of the component
	 * @param index
	 *            the position of the tab if it is a JTabbedPane.
	 */
	public void add(Component comp, Object constraints, int index) {
		add(null, comp, constraints, index);
	}

	/**
	 * Called by AlchemistContainer.add functions.
	 * @param name
	 *            tab name
	 * @param comp
	 *            component to be placed in question
	 * @param constraints
	 *            the position
	 * @param index
	 *            tab index
	 */
	public void add(String name, Component comp, Object constraints, int index) {
		// An unknown constraint maps to null and the component is silently ignored. A null
		// constraint throws NullPointerException.
		Container parent = parentMap.get(constraints.toString());

		if (parent != null) {

			if (name == null) {
				name = comp.getName();
			}
			if (parent instanceof JTabbedPane) {
				((JTabbedPane) parent).insertTab(name == null ? "Page " + ((JTabbedPane) parent).getTabCount() : name,
						null, comp, null, index < 0 ? ((JTabbedPane) parent).getTabCount() : index);
			} else if (parent instanceof JPanel) {

				// The first component fills the panel directly. The second converts the position
				// into a tabbed pane that holds the earlier component plus the new one.
				if (parent.getComponentCount() < 1) {
					if (name != null) {
						comp.setName(name);
					}
					parent.add(comp, BorderLayout.CENTER);
				} else {
					JTabbedPane tab = new JTabbedPane();
					Component[] comps = parent.getComponents();
					String title;
					for (int i = 0; i < comps.length; i++) {
						title = comps[i].getName();
						// Unnamed earlier components are titled by their tab position, for example
						// "Page 0".
						tab.addTab(title == null ? "Page " + tab.getTabCount() : title, comps[i]);
					}
					tab.insertTab(name == null ? "Page " + tab.getTabCount() : name, null, comp, null, index < 0
							? tab.getTabCount()
							: index);
					// The map must point to the tabbed pane so that later adds take the
					// JTabbedPane branch.
					parentMap.put(constraints.toString(), tab);
					super.remove(parent);
					if (BorderLayout.CENTER.equals(constraints)) {
						eastSplitter.setLeftComponent(parentMap.get(BorderLayout.CENTER));
					} else if (BorderLayout.NORTH.equals(constraints)) {
						northSplitter.setTopComponent(parentMap.get(BorderLayout.NORTH));
						// A divider location of -1 resets the divider to the new component's
						// preferred size.
						northSplitter.setDividerLocation(-1);
					} else if (BorderLayout.SOUTH.equals(constraints)) {
						southSplitter.setBottomComponent(parentMap.get(BorderLayout.SOUTH));
						southSplitter.setDividerLocation(-1);
					} else if (BorderLayout.EAST.equals(constraints)) {
						eastSplitter.setRightComponent(parentMap.get(BorderLayout.EAST));
						eastSplitter.setDividerLocation(-1);
					} else if (BorderLayout.WEST.equals(constraints)) {
						westSplitter.setLeftComponent(parentMap.get(BorderLayout.WEST));
						westSplitter.setDividerLocation(-1);
					} else {
						throw new IllegalArgumentException("Only " + "BorderLayout.CENTER, BorderLayout.NORTH, "
								+ "BorderLayout.SOUTH, BorderLayout.EAST or BorderLayout.WEST "
								+ "can be accepted as a constraint.");
					}

				}

			}
		}
		this.validate();
		this.repaint();
	}

	/**
	 * Adds the given {@link Component} to the Center position.
	 * @param name
	 *            the name of the component which might be set as tabName if
	 *            necessary.
	 * @param comp
	 *            component to be added.
	 */
	public Component add(String name, Component comp) {
		return add(name, comp, BorderLayout.CENTER);
	}

	/**
	 * Adds the given {@link Component} to the given position.
	 * @param name
	 *            the name of the component which might be set as tabName if
	 *            necessary.
	 * @param comp
	 *            component to be added.
	 * @param constraints
	 *            the position of the component
	 */
	public Component add(String name, Component comp, Object constraints) {
		add(name, comp, constraints, -1);
		return comp;
	}

	/**
	 * Removes an element from the container.
	 */

	public void remove(Component comp) {

		// The same component is searched in every position; a position whose last tab is removed
		// falls back to an empty JPanel.
		Container north = parentMap.get(BorderLayout.NORTH);
		Container south = parentMap.get(BorderLayout.SOUTH);
		Container east = parentMap.get(BorderLayout.EAST);
		Container west = parentMap.get(BorderLayout.WEST);
		Container center = parentMap.get(BorderLayout.CENTER);

		if (north != null && north.isAncestorOf(comp)) {
			north.remove(comp);
			if (north instanceof JTabbedPane) {
				if (((JTabbedPane) north).getTabCount() < 1) {
					parentMap.put(BorderLayout.NORTH, new JPanel());
					northSplitter.setTopComponent(parentMap.get(BorderLayout.NORTH));
					northSplitter.setDividerLocation(-1);
				}
			}
		}

		if (south != null && south.isAncestorOf(comp)) {
			south.remove(comp);
			if (south instanceof JTabbedPane) {
				if (((JTabbedPane) south).getTabCount() < 1) {
					parentMap.put(BorderLayout.SOUTH, new JPanel());
					southSplitter.setBottomComponent(parentMap.get(BorderLayout.SOUTH));
					southSplitter.setDividerLocation(-1);
				}
			}
		}

		if (east != null && east.isAncestorOf(comp)) {
			east.remove(comp);
			if (east instanceof JTabbedPane) {
				if (((JTabbedPane) east).getTabCount() < 1) {
					parentMap.put(BorderLayout.EAST, new JPanel());
					eastSplitter.setRightComponent(parentMap.get(BorderLayout.EAST));
					eastSplitter.setDividerLocation(-1);
				}
			}
		}

		if (west != null && west.isAncestorOf(comp)) {
			west.remove(comp);
			if (west instanceof JTabbedPane) {
				if (((JTabbedPane) west).getTabCount() < 1) {
					parentMap.put(BorderLayout.WEST, new JPanel());
					westSplitter.setLeftComponent(parentMap.get(BorderLayout.WEST));
					westSplitter.setDividerLocation(-1);
				}
			}
		}

		if (center != null && center.isAncestorOf(comp)) {
			center.remove(comp);
			if (center instanceof JTabbedPane) {
				if (((JTabbedPane) center).getTabCount() < 1) {
					parentMap.put(BorderLayout.CENTER, new JPanel());
					// Center gets no divider reset, unlike the other positions.
					eastSplitter.setLeftComponent(parentMap.get(BorderLayout.CENTER));
				}
			}
		}
	}

	/**
	 * Removes a tab from the Center position if it holds a JTabbedPane.
	 * @param index
	 *            the index of the element to be removed.
	 */
	public void remove(int index) {
		// This has an effect only when center already holds a tabbed pane; a plain panel is left
		// untouched.
		Container center = parentMap.get(BorderLayout.CENTER);
		if (center != null) {
			if (center instanceof JTabbedPane) {
				((JTabbedPane) center).remove(index);
			}
		}
	}

	/**
	 * Removes all of the elements from the AlchemistContainer.
	 */
	public void removeAll() {
		// Rebuilds the map and the splitter contents with fresh empty panels.
		reset();
	}

	/**
	 * Sets the north panel resizable.
	 * @param value
	 *            boolean value
	 */
	public void setNorthResizable(boolean value) {
		// dividerSize was read before reset() set the dividers to 0, so it holds the look-and-feel
		// default.
		northSplitter.setDividerSize(value ? dividerSize : 0);
	}

	/**
	 * Returns whether the north panel is resizable.
	 * @return whether the north panel is resizable
	 */
	public boolean isNorthResizable() {
		return northSplitter.getDividerSize() > 0;
	}

	/**
	 * Sets the south panel resizable.
	 * @param value
	 *            boolean value
	 */
	public void setSouthResizable(boolean value) {
		southSplitter.setDividerSize(value ? dividerSize : 0);
	}

	/**
	 * Returns whether the south panel is resizable.
	 * @return whether the south panel is resizable
	 */
	public boolean isSouthResizable() {
		return southSplitter.getDividerSize() > 0;
	}

	/**
	 * Sets the east panel resizable.
	 * @param value
	 *            boolean value
	 */
	public void setEastResizable(boolean value) {
		eastSplitter.setDividerSize(value ? dividerSize : 0);

	}

	/**
	 * Returns whether the east panel is resizable.
	 * @return whether the east panel is resizable
	 */
	public boolean isEastResizable() {
		return eastSplitter.getDividerSize() > 0;
	}

	/**
	 * Sets the west panel resizable.
	 * @param value
	 *            boolean value
	 */
	public void setWestResizable(boolean value) {
		westSplitter.setDividerSize(value ? dividerSize : 0);
	}

	/**
	 * Returns whether the west panel is resizable.
	 * @return whether the west panel is resizable
	 */
	public boolean isWestResizable() {
		return westSplitter.getDividerSize() > 0;
	}

}
