/*
 * Builds an ordered list of configuration elements in a Swing panel. The left list holds templates
 * built from a Configuration. An editable combo box filters it, either by free-text words or by
 * one chosen tag. Adding a template puts a clone of it at the end of the right list, which is the
 * configuration queue that readConfiguration, writeConfiguration and getConfiguration work on.
 * Selecting one queued element shows its editor in the bottom card panel; otherwise a help card is
 * shown. Element property changes are relayed to outside listeners through
 * elementPropertyChangeSupport, and the validity of the whole queue is tracked and announced when
 * it flips. Elements with ExternalEditorSupport can switch the panel's own top-level card to a
 * full-size external editor and back.
 */
package beldetia.alchemist.configbuilder;

import beldetia.alchemist.AlchemistProfile;
import beldetia.alchemist.configbuilder.configuration.marshalling.Configuration;
import beldetia.alchemist.configbuilder.configuration.marshalling.Element;
import beldetia.alchemist.utils.AlchemistGraphicsUtilities;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.license.LicenseManager;
import beldetia.marvin.util.codeassist.toolbar.AbstractFilterListModel;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.naming.OperationNotSupportedException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.SwingPropertyChangeSupport;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

public class ConfigBuilderPanel extends JPanel {
	private static final long serialVersionUID = 1831281487952208191L;
	
	/**
	 * Fired with (null, clone) when an element is added, (element, null) when it is removed, and
	 * (null, newModel) after readConfiguration replaces the queue.
	 */
	public static final String PROPERTY_KEY_ELEMENT_LIST = "ElementList";
	/**
	 * Fired with the old and new index of the single neighbour element that a move shifts across
	 * the selected block.
	 */
	public static final String PROPERTY_KEY_ELEMENT_ORDER = "ElementOrder";
	/**
	 * Fired with the old and new boolean when the validity of the whole queue changes; suppressed
	 * while readConfiguration runs.
	 */
	public static final String PROPERTY_KEY_CONFIGURATION_VALID = "ConfigurationValid";
	
	/**
	 * Painted over the right list only while it is empty and file support is enabled.
	 */
	private static final String FILE_LOAD_SUPPORT_TEXT = "Add Elements from the list\non the left, or double-click\nhere to open a file";
	
	/**
	 * Card name of the help panel inside controlPanel; editor cards there are named by their
	 * editor's class name.
	 */
	private static final String HELP_PANEL = "helpPanel";
	private static final String DEFAULT_HELP_TITLE = "<html><b>Build Your Configuration</b></html>";
	private static final String DEFAULT_HELP_TEXT = "Select a command from the list on the left, and press 'Add >' button to appent it to the end of configuration queue. In some cases, You will be asked for additional informations in order to set the correct parameters of the corresponding command. You can change the order of commands in the right list with the up and down arrow buttons at the right side.";
	private static final String MULTIPLE_HELP_TITLE = "<html><b>Multiple actions selected</b></html>";
	private static final String MULTIPLE_HELP_TEXT = "You may your selection block upwards or downwards in the left list, or you can add or remove all selected actions from the list.\nFor detailed configuration of certain actions, select only one of them at a time from the right list.";
	/**
	 * Card name of the split view inside this panel's mainLayout; external editor cards sit beside
	 * it, named by their editor class name.
	 */
	private static final String NORMAL_VIEW = "normalView";
	
	/**
	 * Switches this panel between the normal split view and full-size external editors.
	 */
	private CardLayout mainLayout = null;
	/**
	 * Switches the bottom control panel between the help card and the per-editor cards.
	 */
	private CardLayout controlLayout = null;
	
	// GUI Elements
	private JSplitPane normalViewSplit = null;
	private JPanel controlPanel = null;
	private JPanel mainPanel = null;
	private JPanel helpPanel = null;
	private JLabel helpPanelLabel = null;
	private JTextArea helpTextArea = null;
	private JComboBox leftListFilter = null;
	private JPanel sourcePanel = null;
	private JScrollPane leftListScroll = null;
	private JScrollPane rightListScroll = null;
	private JButton addButton = null;
	private JButton removeButton = null;
	private JButton moveUpButton = null;
	private JButton moveDownButton = null;
	private JList leftList = null;
	private JList rightList = null;
	
	private ConfigElementPresentationChooser presentationChooser = null;
	private AlchemistProfile profile = null;
	
	private JButton openFileButton = null;
	private JButton saveFileButton = null;
	
	/**
	 * A proportional divider location only takes effect once the split pane has a real size, so it
	 * is applied on the first resize and then never again.
	 */
	private boolean firstResized = true;
	
	/**
	 * When true, license notices are left out of the help text and both cell renderers are told to
	 * ignore licensing.
	 */
	private boolean ignoreMissingLicense = false;
	
	/**
	 * Source of every event that outside listeners receive: relayed element property changes plus
	 * the three PROPERTY_KEY events.
	 */
	private SwingPropertyChangeSupport elementPropertyChangeSupport = null;
	/**
	 * Last validity that was recorded; starts true because an empty queue counts as valid.
	 */
	private boolean validConfiguration = true;
	/**
	 * True only inside readConfiguration, so that loading a queue updates validConfiguration
	 * without firing ConfigurationValid.
	 */
	private boolean readingConfiguration = false;
	
	/**
	 * Controls the empty-list hint, double-click-to-open on the right list, and the visibility of
	 * the open and save buttons.
	 */
	private boolean fileSupportEnabled = false;
	
	private String defaultHelpText = DEFAULT_HELP_TEXT;

	/**
	 * Filtered model for the left list, with its accessors made synchronized; the backing vector
	 * keeps every template and the filtered view is rebuilt by filter().
	 */
	private final class LeftListModel extends AbstractFilterListModel {
		private static final long serialVersionUID = 2968756310518353393L;
		
		/**
		 * Orders templates by name, ignoring case, so "alpha", "Beta" and "gamma" sort in that
		 * order.
		 */
		private Comparator<ConfigElement> comparator = new Comparator<ConfigElement>() {
			public int compare(ConfigElement o1, ConfigElement o2) {
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		};

		@Override
		public synchronized void addElement(Object element) {
			super.addElement(element);
		}

		@Override
		public synchronized Object getElementAt(int index) {
			return super.getElementAt(index);
		}

		@Override
		public synchronized Object getUnfilteredElementAt(int index) {
			return super.getUnfilteredElementAt(index);
		}
		
		@Override
		public synchronized boolean removeElement(Object element) {
			return super.removeElement(element);
		}
		
		@Override
		public synchronized Object removeElement(int index) {
			return super.removeElement(index);
		}
		
		@Override
		public synchronized void removeAllElements() {
			super.removeAllElements();
		}

		@Override
		public synchronized int getSize() {
			return super.getSize();
		}
		
		@Override
		public synchronized void clear() {
			super.clear();
		}

		@Override
		public synchronized int getUnfilteredIndexOf(Object elem) {
			return super.getUnfilteredIndexOf(elem);
		}
		
		@Override
		public synchronized int getFilteredIndexOf(Object elem) {
			return super.getFilteredIndexOf(elem);
		}

		/**
		 * With no tag selected (index -1), the editor text is lowercased and split on spaces, and
		 * an element passes if its name contains any of the words. For example, "copy file" passes
		 * both "Copy folder" and "Delete file". Empty text splits to a single empty word, which
		 * every name contains, so all elements pass. With a tag selected, only elements carrying
		 * that tag pass. Non-ConfigElement entries never pass.
		 */
		protected synchronized boolean filter(Object element) {
			if (element instanceof ConfigElement) {
				if (getLeftListFilter().getSelectedIndex() == -1) {
					String haystack = ((ConfigElement) element).getName().toLowerCase();
					String[] needles = getLeftListFilter().getEditor().getItem() == null ? new String[0] : getLeftListFilter().getEditor().getItem().toString().trim().toLowerCase().split(" ");
					for (int i=0; i<needles.length; i++) {
						if (haystack.contains(needles[i])) return true;
					}
				} else {
					if (getLeftListFilter().getSelectedItem() != null) {
						return ((ConfigElement) element).hasTag(getLeftListFilter().getSelectedItem().toString());
					}
				}
			}
			return false;
		}
		
		@Override
		public synchronized void filter() {
			super.filter();
		}
		
		/**
		 * Keeps only ConfigElement entries, sorts them by name and refills the backing vector. It
		 * then refilters, because the filtered view would otherwise still hold the old order.
		 */
		public synchronized void sort() {
			Vector<ConfigElement> v = new Vector<ConfigElement>();
			for (Object o : this.vector) {
				if (o instanceof ConfigElement) v.add((ConfigElement) o);
			}
			this.vector.removeAllElements();
			Collections.sort(v, this.comparator);
			this.vector.addAll(v);
			this.filter();
		}
	}
	
	// Actions
	
	private final AbstractAction ADD_ACTION = new AbstractAction() {
		private static final long serialVersionUID = 3473620375504235954L;
		
		public void actionPerformed(ActionEvent e) {
			// Each selected template is cloned by addElement, so the same template can be queued
			// any number of times.
			Object[] values = getLeftList().getSelectedValues();
			for (int i=0; i<values.length; i++) addElement((ConfigElement) values[i]);
		}
	};
	
	private final AbstractAction REMOVE_ACTION = new AbstractAction() {
		private static final long serialVersionUID = -8690457413167384809L;
		
		public void actionPerformed(ActionEvent e) {
			Object[] element = getRightList().getSelectedValues();
			// Needs a non-empty selection, because element[0] is read when only one element is
			// selected; the action is enabled only while the right list has a selection.
			// Confirmation is skipped only for a single element that is still in its default
			// state, and answering No cancels the whole removal.
			if ((element.length > 1 || !((ConfigElement) element[0]).isDefault()) && JOptionPane.showConfirmDialog(ConfigBuilderPanel.this, element.length>1?"Remove selected elements?":"This element is already configured!\nRemove it anyway?", "Remove item", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
				return;
			}
			for (int i=0; i<element.length; i++) removeElement((ConfigElement) element[i]);
		}
	};
	
	/**
	 * Moves the element just above the selected block to just below it, which shifts the block up
	 * by one. Example: with the selection on 3..4 (pos 3, length 2), index 2 is removed and
	 * reinserted at 4, leaving the block on 2..3.
	 */
	private final AbstractAction MOVE_UP_ACTION = new AbstractAction() {
		private static final long serialVersionUID = 9062455272256210223L;
		
		public void actionPerformed(ActionEvent e) {
			DefaultListModel model = (DefaultListModel) getRightList().getModel();
			int pos = getRightList().getSelectedIndex();
			int length = getRightList().getSelectedIndices().length;
			if (pos > 0) {
				ConfigElement element = (ConfigElement) model.remove(pos - 1);
				model.add(pos + length - 1, element);
				elementPropertyChangeSupport.firePropertyChange(PROPERTY_KEY_ELEMENT_ORDER, pos - 1, pos + length - 1);
			}
			// Enable states are recomputed because the block has moved; down stays enabled only
			// while the block's last index is below the model's last index.
			MOVE_UP_ACTION.setEnabled(getRightList().getSelectedIndex() > 0);
			MOVE_DOWN_ACTION.setEnabled(getRightList().getSelectedIndex() > -1 && getRightList().getSelectedIndex() + length - 1 < getRightList().getModel().getSize() - 1);
		}
	};
	
	/**
	 * Mirror of MOVE_UP_ACTION: moves the element just below the block to just above it.
	 */
	private final AbstractAction MOVE_DOWN_ACTION = new AbstractAction() {
		private static final long serialVersionUID = 5531717380790111487L;

		public void actionPerformed(ActionEvent e) {
			DefaultListModel model = (DefaultListModel) getRightList().getModel();
			int pos = getRightList().getSelectedIndex();
			int length = getRightList().getSelectedIndices().length;
			// Example: size 5, selection 1..2, so 2 < 4. Index 3 is removed and inserted at 1, and
			// the selection is set explicitly to 2..3 so that it follows the block.
			if (pos + length - 1 < model.getSize()-1) {
				ConfigElement element = (ConfigElement) model.remove(pos + length);
				model.add(pos, element);
				getRightList().setSelectionInterval(pos + 1, pos + length);
				elementPropertyChangeSupport.firePropertyChange(PROPERTY_KEY_ELEMENT_ORDER, pos + length, pos);
			}
			MOVE_UP_ACTION.setEnabled(getRightList().getSelectedIndex() > 0);
			MOVE_DOWN_ACTION.setEnabled(getRightList().getSelectedIndex() > -1 && getRightList().getSelectedIndex() + length - 1 < getRightList().getModel().getSize() - 1);
		}
	};
	
	/**
	 * Set through setOpenFileAction and setSaveFileAction; while one is null its button stays
	 * hidden, and double-click-to-open does nothing.
	 */
	private Action OPEN_FILE_ACTION = null;
	private Action SAVE_FILE_ACTION = null;
	
	// Listeners
	
	private final ListSelectionListener listSelectionListener = new ListSelectionListener() {
		public void valueChanged(ListSelectionEvent e) {
			if (!e.getValueIsAdjusting()) {
				ConfigElement element = (ConfigElement) ((JList) e.getSource()).getSelectedValue();
				if (element == null) {
					getHelpPanelLabel().setText(DEFAULT_HELP_TITLE);
					getHelpTextArea().setText(defaultHelpText);
					controlLayout.show(getControlPanel(), HELP_PANEL);
				} else {
					if (e.getSource() == getRightList()) {
						getLeftList().clearSelection();
						if (getRightList().getSelectedIndices().length > 1) {
							getHelpPanelLabel().setText(MULTIPLE_HELP_TITLE);
							getHelpTextArea().setText(MULTIPLE_HELP_TEXT);
							controlLayout.show(getControlPanel(), HELP_PANEL);
						} else {
							// An editor's component is added to the control panel only the first
							// time, under the editor class name, and the profile is loaded into it
							// only then; it is shown by that same name.
							ConfigElementEditor editor = presentationChooser.get(element.getClass());
							if (editor == null) {
								getHelpPanelLabel().setText("No editor is available");
								getHelpTextArea().setText("There is no editor set for this type of action.\nThe usage of this action is restricted, you can not add, or change this action type, however you can remove it from the list.");
								controlLayout.show(getControlPanel(), HELP_PANEL);
							} else {
								Component component = editor.getEditorComponent(element);
								if (!getControlPanel().isAncestorOf(component)) {
									getControlPanel().add(component, editor.getClass().getName());
									if (editor instanceof AlchemistProfileSupport) ((AlchemistProfileSupport) editor).loadFromProfile(profile);
									editor.getEditorComponent(element);
								}
								controlLayout.show(getControlPanel(), editor.getClass().getName());
							}
						}
					} else {
						getRightList().clearSelection();
						if (getLeftList().getSelectedIndices().length > 1) {
							getHelpPanelLabel().setText(MULTIPLE_HELP_TITLE);
							getHelpTextArea().setText(MULTIPLE_HELP_TEXT);
						} else {
							// The help title is the element's tooltip in bold, plus an italic
							// notice when the element is unlicensed and licensing is not ignored.
							StringBuffer buffer = new StringBuffer("<html><b>");
							buffer.append(element.getTooltip());
							buffer.append("</b>");
							if (!ignoreMissingLicense && !element.isLicensed()) buffer.append("<i> - No valid license found</i>");
							buffer.append("</html>");
							getHelpPanelLabel().setText(buffer.toString());
							buffer = new StringBuffer(element.getHelpText());
							if (!ignoreMissingLicense && !element.isLicensed()) buffer.append("\nThis action requires " + element.getLicenseName() + " license.");
							getHelpTextArea().setText(buffer.toString());
						}
						// Left-list selections always show the help card, because templates are
						// never edited directly.
						controlLayout.show(getControlPanel(), HELP_PANEL);
					}
				}
				// Enable states of all four actions are recomputed after every settled selection
				// change in either list.
				int length = getRightList().getSelectedIndices().length;
				ADD_ACTION.setEnabled(getLeftList().getSelectedIndex() != -1);
				REMOVE_ACTION.setEnabled(getRightList().getSelectedIndex() != -1);
				MOVE_UP_ACTION.setEnabled(getRightList().getSelectedIndex() > 0);
				MOVE_DOWN_ACTION.setEnabled(getRightList().getSelectedIndex() > -1 && getRightList().getSelectedIndex() + length - 1 < getRightList().getModel().getSize() - 1);
			}
		}
	};
	
	/**
	 * Attached to every queued clone. It repaints both lists so the renderers show the new state,
	 * and passes the event on unchanged to this panel's listeners. Only validity changes trigger a
	 * recount of the queue's validity.
	 */
	private final PropertyChangeListener elementPropertyChangeListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			getLeftList().repaint();
			getRightList().repaint();
			elementPropertyChangeSupport.firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
			if (evt.getPropertyName().equalsIgnoreCase("ConfigElement_Valid")) {
				handleValidityChanges();
			}
		}
	};
	
	/**
	 * Registered only for the "Editormode" property of clones with ExternalEditorSupport.
	 * "external" looks up the external editor by class name, binds it to the element and shows its
	 * card. That card was added to this panel in addConfigElement. "default" returns to the split
	 * view. A failed lookup is printed and the view stays as it was.
	 */
	private final PropertyChangeListener editorPropertyChangeListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getNewValue().equals("external")) {
				try {
					ConfigElementEditor editor = presentationChooser.get(Class.forName(((ExternalEditorSupport) evt.getSource()).getExternalEditorClassName()));
					editor.getEditorComponent((ConfigElement) evt.getSource());
					mainLayout.show(ConfigBuilderPanel.this, editor.getClass().getName());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			} else if (evt.getNewValue().equals("default")) {
				mainLayout.show(ConfigBuilderPanel.this, NORMAL_VIEW);
			}
		}
	};
	
	/**
	 * Every constructor ends in the four-argument Configuration constructor. The path variants
	 * read an XML resource from the classpath with Castor's unmarshal; a path that is not found
	 * gives a null stream, which InputStreamReader rejects.
	 */
	public ConfigBuilderPanel(String configPath) throws MarshalException, ValidationException, FileNotFoundException {
		this(configPath, new AlchemistProfile());
	}
	
	public ConfigBuilderPanel(String configPath, Action openFileAction, Action saveFileAction) throws MarshalException, ValidationException {
		this(configPath, new AlchemistProfile(), openFileAction, saveFileAction);
	}
	
	public ConfigBuilderPanel(String configPath, AlchemistProfile profile) throws MarshalException, ValidationException, FileNotFoundException {
		this(Configuration.unmarshal(new InputStreamReader(ConfigBuilderPanel.class.getResourceAsStream(configPath))), profile);
	}
	
	public ConfigBuilderPanel(String configPath, AlchemistProfile profile, Action openFileAction, Action saveFileAction) throws MarshalException, ValidationException {
		this(Configuration.unmarshal(new InputStreamReader(ConfigBuilderPanel.class.getResourceAsStream(configPath))), profile, openFileAction, saveFileAction);
	}
	
	public ConfigBuilderPanel(Configuration configuration) {
		this(configuration, new AlchemistProfile());
	}
	
	public ConfigBuilderPanel(Configuration configuration, Action openFileAction, Action saveFileAction) {
		this(configuration, new AlchemistProfile(), openFileAction, saveFileAction);
	}
	
	public ConfigBuilderPanel(Configuration configuration, AlchemistProfile profile) {
		this(configuration, profile, null, null);
	}
	
	/**
	 * The layouts, the property support and the presentation chooser must exist before initialize,
	 * because initialize lays out cards with mainLayout and controlLayout. initializeElements then
	 * fills the chooser and the left list.
	 */
	public ConfigBuilderPanel(Configuration configuration, AlchemistProfile profile, Action openFileAction, Action saveFileAction) {
		this.elementPropertyChangeSupport = new SwingPropertyChangeSupport(this);
		this.mainLayout = new CardLayout();
		this.controlLayout = new CardLayout();
		this.presentationChooser = new ConfigElementPresentationChooser();
		this.profile = profile;
		initialize();
		initializeElements(configuration);
		addComponentListener(new ComponentListener() {
			public void componentHidden(ComponentEvent e) {
			}

			public void componentMoved(ComponentEvent e) {
			}

			public void componentResized(ComponentEvent e) {
				if (firstResized) {
					normalViewSplit.setDividerLocation(0.55f);
					firstResized = false;
				}
			}

			public void componentShown(ComponentEvent e) {
			}
		});
	}

	/**
	 * Adds the split view as the only starting card and disables every action until a selection
	 * exists. The control panel field is already non-null at the help card step, because
	 * getNormalView built it. One transfer handler serves both lists, so elements can be dragged
	 * between them.
	 */
	private void initialize() {
		setLayout(mainLayout);
		add(getNormalView(), NORMAL_VIEW);
		mainLayout.show(this, NORMAL_VIEW);
		ADD_ACTION.setEnabled(false);
		REMOVE_ACTION.setEnabled(false);
		MOVE_UP_ACTION.setEnabled(false);
		MOVE_DOWN_ACTION.setEnabled(false);
		controlPanel.add(getHelpPanel(), HELP_PANEL);
		controlLayout.show(getControlPanel(), HELP_PANEL);
		TransferHandler transferHandler = new ConfigElementTransferHandler(getLeftList(), getRightList(), this);
		getLeftList().setTransferHandler(transferHandler);
		getRightList().setTransferHandler(transferHandler);
	}
	
	/**
	 * Builds one template per Element through ConfigElementFactory, collects every tag, and
	 * registers each template with its editor class. Any registration failure ends construction
	 * with the IllegalArgumentException thrown by addConfigElement. The template list is sorted
	 * once, after the loop.
	 */
	private void initializeElements(Configuration elementConfiguration) throws IllegalArgumentException {
		ConfigElementFactory factory = new ConfigElementFactory(elementConfiguration);
		final Set<String> tagSet = new HashSet<String>();
		Element[] elements = elementConfiguration.getElementList().getElement();
		presentationChooser.clear();
		getLeftList().setModel(new LeftListModel());
		for (int i=0; i<elements.length; i++) {
			ConfigElement configElement = factory.create(elements[i]);
			String[] tags = configElement.getTags();
			for (int j=0; j<tags.length; j++) tagSet.add(tags[j]);
			addConfigElement(configElement, elements[i].getEditorClass());
		}
		((LeftListModel) getLeftList().getModel()).sort();
		// The tag combo is refilled later on the event thread with the tags in sorted order. Index
		// -1 is set last so that no tag is preselected and the filter starts in free-text mode.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				getLeftListFilter().removeAllItems();
				String[] tags = tagSet.toArray(new String[0]);
				Arrays.sort(tags);
				for (int i=0; i<tags.length; i++) getLeftListFilter().addItem(tags[i]);
				getLeftListFilter().setSelectedIndex(-1);
			}
		});
	}
	
	/**
	 * Maps the element class to its editor class in the chooser, which hands back editor instances
	 * from get. For external-editor elements, the external editor class is also mapped to itself
	 * and its instance is given to the element. Its component becomes a card of this panel, added
	 * once, with the profile loaded the first time. Any failure, such as an unknown class name, is
	 * rethrown as an IllegalArgumentException with the cause, and the element is then not added.
	 * Templates added after construction are appended without sorting.
	 */
	public void addConfigElement(ConfigElement element, String elementEditorClassName) {
		LeftListModel model = (LeftListModel) getLeftList().getModel();
		try {
			presentationChooser.put(element.getClass(), Class.forName(elementEditorClassName));
			if (element instanceof ExternalEditorSupport) {
				presentationChooser.put(Class.forName(((ExternalEditorSupport) element).getExternalEditorClassName()), Class.forName(((ExternalEditorSupport) element).getExternalEditorClassName()));
				ConfigElementEditor value = presentationChooser.get(Class.forName(((ExternalEditorSupport) element).getExternalEditorClassName()));
				((ExternalEditorSupport) element).setExternalEditor(value);
				Component component = value.getEditorComponent(element);
				if (!isAncestorOf(component)) {
					add(component, ((ExternalEditorSupport) element).getExternalEditorClassName());
					if (value instanceof AlchemistProfileSupport) {
						((AlchemistProfileSupport) value).loadFromProfile(profile);
					}
				}
			}
			model.addElement(element);
		} catch (Exception e) {
			throw (IllegalArgumentException) new IllegalArgumentException().initCause(e);
		}
	}
	
	/**
	 * Removes every queued element whose id matches, ignoring case. i is stepped back after each
	 * removal because the next element has shifted into index i. Example: ids [a, b, b] with b
	 * removed gives removals at index 1 twice. The editor component is fetched before the class
	 * mapping is dropped, then taken out of the control panel, and the template leaves the left
	 * list.
	 */
	public void removeConfigElement(ConfigElement element) {
		for (int i=0; i<getRightList().getModel().getSize(); i++) {
			if (((ConfigElement) getRightList().getModel().getElementAt(i)).getId().equalsIgnoreCase(element.getId())) {
				((DefaultListModel) getRightList().getModel()).remove(i);
				i--;
			}
		}
		ConfigElementEditor editor = presentationChooser.get(element.getClass());
		Component component = editor.getEditorComponent(element);
		if (getControlPanel().isAncestorOf(component)) getControlPanel().remove(component);
		presentationChooser.remove(element.getClass());
		((LeftListModel) getLeftList().getModel()).removeElement(element);
	}
	
	/**
	 * Only the first template with a matching id is removed, and the loop returns right after it;
	 * an unknown id does nothing.
	 */
	public void removeConfigElement(String elementId) {
		for (int i=0; i<getLeftList().getModel().getSize(); i++) {
			if (((ConfigElement) getLeftList().getModel().getElementAt(i)).getId().equalsIgnoreCase(elementId)) {
				removeConfigElement((ConfigElement) getLeftList().getModel().getElementAt(i));
				return;
			}
		}
	}
	
	public void removeConfigElements(String[] elementIds) {
		for (int i=0; i<elementIds.length; i++) {
			removeConfigElement(elementIds[i]);
		}
	}
	
	/**
	 * Resize weight 1.0 gives all extra height to the list area on top, so the control panel keeps
	 * its size until the divider is moved.
	 */
	private JSplitPane getNormalView() {
		if (normalViewSplit == null) {
			normalViewSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
			BasicSplitPaneDivider divider = ((BasicSplitPaneUI) normalViewSplit.getUI()).getDivider();
			divider.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Color.GRAY));
			normalViewSplit.setTopComponent(getMainPanel());
			normalViewSplit.setBottomComponent(getControlPanel());
			normalViewSplit.setResizeWeight(1.0d);
		}
		return normalViewSplit;
	}
	
	private JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel();
			// Columns are: left list, add/remove buttons, right list, and the narrow move, open
			// and save buttons. Both lists span rows 2 to 9.
			FormLayout layout = new FormLayout(
					"4dlu, fill:min:grow, 2dlu, min, 2dlu, fill:min:grow, 2dlu, pref, 4dlu",
					"4dlu, pref, 2dlu ,pref, 4dlu, pref, 2dlu, pref, default:grow, 4dlu");
			// Grouping columns 2 and 6 keeps both lists the same width.
			layout.setColumnGroups(new int[][]{{2, 6}});
			CellConstraints cc = new CellConstraints();
			mainPanel.setLayout(layout);
			mainPanel.add(getSourcePanel(), cc.xywh(2, 2, 1, 8));
			mainPanel.add(getRightListScroll(), cc.xywh(6, 2, 1, 8));
			mainPanel.add(getAddButton(), cc.xy(4, 2));
			mainPanel.add(getRemoveButton(), cc.xy(4, 4));
			mainPanel.add(getMoveUpButton(), cc.xy(8, 2));
			mainPanel.add(getMoveDownButton(), cc.xy(8, 4));
			mainPanel.add(getOpenFileButton(), cc.xy(8, 6));
			mainPanel.add(getSaveFileButton(), cc.xy(8, 8));
		}
		return mainPanel;
	}
	
	private JPanel getSourcePanel() {
		if (sourcePanel == null) {
			CellConstraints cc = new CellConstraints();
			sourcePanel = new JPanel(new FormLayout("fill:pref:grow", "fill:min:grow, pref"));
			// Takes the list's background so the area around the filter combo blends with the
			// list.
			sourcePanel.setBackground(getLeftList().getBackground());
			sourcePanel.add(getLeftListScroll(), cc.xy(1, 1));
			sourcePanel.add(getLeftListFilter(), cc.xy(1, 2));
			sourcePanel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.GRAY));
		}
		return sourcePanel;
	}
	
	private JComboBox getLeftListFilter() {
		if (leftListFilter == null) {
			// Paints a grey hint over the combo whenever its editor text is empty.
			leftListFilter = new JComboBox() {
				private static final long serialVersionUID = -1365858808443237955L;
				
				@Override
				public void paint(Graphics g) {
					super.paint(g);
					String str = leftListFilter.getEditor().getItem().toString();
					if (str.length() == 0) {
						Graphics g2 = g.create();
						AlchemistGraphicsUtilities.renderMessageOnComponent(g2, "<Type filter keywords>", Color.GRAY, leftListFilter.getWidth(), leftListFilter.getHeight());
						g2.dispose();
					}
				}
				
			};
			// Fires when a tag is picked. The refilter is deferred to a later event-thread turn,
			// and focus moves to the list only when a real tag is selected.
			leftListFilter.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							((AbstractFilterListModel) getLeftList().getModel()).filter();
							if (leftListFilter.getSelectedIndex() != -1) {
								getLeftList().requestFocus();
							}
						}
					});
				}
			});
			// Key listeners see a typed key before the editor inserts it, so the refilter runs
			// later and reads the updated text. Resetting the index to -1 switches the filter back
			// to free-text mode.
			leftListFilter.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
				@Override
				public void keyTyped(KeyEvent e) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							leftListFilter.setSelectedIndex(-1);
							((AbstractFilterListModel) getLeftList().getModel()).filter();
						}
					});
				}
			});
			leftListFilter.setEditable(true);
			// Starting with an empty string gives the editor an item, which paint and the
			// free-text filter both read through getItem().toString().
			leftListFilter.setSelectedItem("");
			leftListFilter.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		}
		return leftListFilter;
	}

	private JPanel getControlPanel() {
		if (controlPanel == null) {
			controlPanel = new JPanel();
			controlPanel.setLayout(controlLayout);
		}
		return controlPanel;
	}
	
	private JButton getAddButton() {
		if (addButton == null) {
			addButton = new JButton(ADD_ACTION);
			addButton.setText("Add >");
		}
		return addButton;
	}
	
	private JButton getRemoveButton() {
		if (removeButton == null) {
			removeButton = new JButton(REMOVE_ACTION);
			removeButton.setText("< Remove");
		}
		return removeButton;
	}
	
	private JButton getMoveUpButton() {
		if (moveUpButton == null) {
			moveUpButton = new JButton(MOVE_UP_ACTION);
			// Fixed at 23x23 so the icon-only button stays square in the pref-sized column.
			moveUpButton.setPreferredSize(new Dimension(23, 23));
			moveUpButton.setIcon(AlchemistIconFactory.getIcon("/beldetia/alchemist/images/up.gif"));
		}
		return moveUpButton;
	}
	
	private JButton getMoveDownButton() {
		if (moveDownButton == null) {
			moveDownButton = new JButton(MOVE_DOWN_ACTION);
			moveDownButton.setPreferredSize(new Dimension(23, 23));
			moveDownButton.setIcon(AlchemistIconFactory.getIcon("/beldetia/alchemist/images/down.gif"));
		}
		return moveDownButton;
	}
	
	private JScrollPane getLeftListScroll() {
		if (leftListScroll == null) {
			leftListScroll = new JScrollPane();
			leftListScroll.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Color.GRAY));
			leftListScroll.setViewportView(getLeftList());
		}
		return leftListScroll;
	}
	
	private JScrollPane getRightListScroll() {
		if (rightListScroll == null) {
			rightListScroll = new JScrollPane();
			rightListScroll.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.GRAY));
			rightListScroll.setViewportView(getRightList());
		}
		return rightListScroll;
	}
	
	/**
	 * Double-click with the left button, or releasing Enter, adds every selected template, the
	 * same as the Add button.
	 */
	private JList getLeftList() {
		if (leftList == null) {
			leftList = new JList();
			leftList.setDragEnabled(true);
			leftList.setModel(new LeftListModel());
			leftList.setCellRenderer(new ConfigElementListCellRenderer(true));
			leftList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			leftList.addListSelectionListener(listSelectionListener);
			leftList.setSelectionBackground(AlchemistGraphicsUtilities.greyscale(leftList.getSelectionBackground()));
			leftList.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
						ADD_ACTION.actionPerformed(null);
					}
				}
			});
			leftList.addKeyListener(new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						ADD_ACTION.actionPerformed(null);
					}
				}
			});
		}
		return leftList;
	}
	
	private JList getRightList() {
		if (rightList == null) {
			// The hint is drawn after the normal painting so that it sits on top of the empty
			// list.
			rightList = new JList() {
				private static final long serialVersionUID = -1365858808443237955L;
				
				@Override
				protected void paintComponent(Graphics g) {
					super.paintComponent(g);
					if (fileSupportEnabled && rightList.getModel().getSize() == 0) {
						Graphics2D g2 = (Graphics2D) g.create();
						AlchemistGraphicsUtilities.renderMessageOnComponent(g2, FILE_LOAD_SUPPORT_TEXT, Color.GRAY, getWidth(), getHeight());
						g2.dispose();
					}
				}
			};
			rightList.setModel(new DefaultListModel());
			rightList.setCellRenderer(new ConfigElementListCellRenderer());
			// Single-interval selection keeps the selection contiguous, which the move actions
			// need, since they treat the first index and the index count as one block.
			rightList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
			rightList.addListSelectionListener(listSelectionListener);
			rightList.setSelectionBackground(AlchemistGraphicsUtilities.greyscale(rightList.getSelectionBackground()));
			rightList.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// Double-click with no selection opens a file when that is available; with a
					// selection it removes the selected elements after the usual confirmation.
					if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
						if (rightList.getSelectedIndex() == -1) {
							if (fileSupportEnabled && OPEN_FILE_ACTION != null) OPEN_FILE_ACTION.actionPerformed(null);
						} else {
							REMOVE_ACTION.actionPerformed(null);
						}
					}
				}
			});
		}
		return rightList;
	}
	
	private JButton getOpenFileButton() {
		if (openFileButton == null) {
			if (OPEN_FILE_ACTION == null) {
				openFileButton = new JButton();
			} else {
				openFileButton = new JButton(OPEN_FILE_ACTION);
			}
			openFileButton.setPreferredSize(new Dimension(23, 23));
			// Visible only when file support is on and an open action has been set;
			// setFileSupportEnabled and setOpenFileAction re-evaluate this.
			openFileButton.setVisible(fileSupportEnabled && OPEN_FILE_ACTION != null);
		}
		return openFileButton;
	}
	
	private JButton getSaveFileButton() {
		if (saveFileButton == null) {
			if (SAVE_FILE_ACTION == null) {
				saveFileButton = new JButton();
			} else {
				saveFileButton = new JButton(SAVE_FILE_ACTION);
			}
			saveFileButton = new JButton(SAVE_FILE_ACTION);
			saveFileButton.setPreferredSize(new Dimension(23, 23));
			saveFileButton.setVisible(fileSupportEnabled && SAVE_FILE_ACTION != null);
		}
		return saveFileButton;
	}
	
	private JLabel getHelpPanelLabel() {
		if (helpPanelLabel == null) {
			helpPanelLabel = new JLabel();
			helpPanelLabel.setBackground(AlchemistGraphicsUtilities.ALCHEMIST_TOOLTIP_BGR);
			helpPanelLabel.setOpaque(true);
			helpPanelLabel.setText(DEFAULT_HELP_TITLE);
			helpPanelLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 1, 0, 1, Color.BLACK), BorderFactory.createEmptyBorder(3, 3, 3, 3)));
		}
		return helpPanelLabel;
	}
	
	private JTextArea getHelpTextArea() {
		if (helpTextArea == null) {
			helpTextArea = new JTextArea();
			helpTextArea.setBackground(AlchemistGraphicsUtilities.ALCHEMIST_TOOLTIP_BGR);
			helpTextArea.setEditable(false);
			helpTextArea.setWrapStyleWord(true);
			helpTextArea.setLineWrap(true);
			helpTextArea.setText(defaultHelpText);
			helpTextArea.setBorder(BorderFactory.createEmptyBorder(0, 3, 3, 3));
			// Uses the label's font so the help title and body match.
			helpTextArea.setFont(getHelpPanelLabel().getFont());
		}
		return helpTextArea;
	}
	
	public String getDefaultHelpText() {
		return this.defaultHelpText;
	}
	
	/**
	 * The new text is shown at once only when nothing is selected in the left list; otherwise it
	 * appears at the next empty selection.
	 */
	public void setDefaultHelpText(String text) {
		this.defaultHelpText = text;
		if (getHelpTextArea().isVisible() && getLeftList().getSelectedIndex() == -1) {
			getHelpTextArea().setText(text);
		}
	}
	
	private JPanel getHelpPanel() {
		if (helpPanel == null) {
			helpPanel = new JPanel();
			JScrollPane scrollPane = new JScrollPane();
			scrollPane.setViewportView(getHelpTextArea());
			scrollPane.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, Color.BLACK));
			FormLayout layout = new FormLayout(
					"4dlu, fill:default:grow, 4dlu",
					"4dlu, fill:default, fill:default:grow, 4dlu");
			CellConstraints cc = new CellConstraints();
			helpPanel.setLayout(layout);
			helpPanel.add(getHelpPanelLabel(), cc.xy(2, 2));
			helpPanel.add(scrollPane, cc.xy(2, 3));
		}
		return helpPanel;
	}
	
	/**
	 * Reloads the license state and updates the licensed flag of each template that names a
	 * license; templates without a license name keep their flag.
	 */
	public void refreshLicenses() {
		LicenseManager.refresh();
		for (int i=0; i<getLeftList().getModel().getSize(); i++) {
			ConfigElement element = (ConfigElement) getLeftList().getModel().getElementAt(i);
			if (element.getLicenseName() != null) {
				element.setLicensed(LicenseManager.isLicensed(element.getLicenseName()));
			}
		}
		if (getLeftList().getSelectedIndex() != -1) {
			getLeftList().setSelectedIndex(getLeftList().getSelectedIndex());
		}
	}
	
	/**
	 * Fires only on an actual change from the last recorded value. While reading, the new value is
	 * still recorded, so the next change is measured against it.
	 */
	private void handleValidityChanges() {
		boolean valid = isValidConfiguration();
		if (valid != validConfiguration) {
			if (!readingConfiguration) {
				elementPropertyChangeSupport.firePropertyChange(PROPERTY_KEY_CONFIGURATION_VALID, validConfiguration, valid);
			}
			validConfiguration = valid;
		}
	}
	
	/**
	 * Only swaps the reference; editors receive the profile when their component is first added,
	 * and updateProfile writes to the current one.
	 */
	public void setProfile(AlchemistProfile profile) {
		this.profile = profile;
	}
	
	/**
	 * Asks each editor instance the chooser holds that supports profiles to store its settings in
	 * the current profile.
	 */
	public void updateProfile() {
		ConfigElementEditor[] editors = this.presentationChooser.getEditorInstances();
		for (int i=0; i<editors.length; i++) {
			if (editors[i] instanceof AlchemistProfileSupport) {
				((AlchemistProfileSupport) editors[i]).saveToProfile(profile);
			}
		}
	}
	
	public AlchemistProfile getProfile() {
		return this.profile;
	}
	
	/**
	 * Queues a clone so the template in the left list is never edited. The clone gets the relay
	 * listener, and only external-editor types also get the Editormode listener. ElementList fires
	 * before validity is recounted. If cloning fails, the error is printed and nothing is queued.
	 */
	protected void addElement(ConfigElement element) {
		try {
			ConfigElement clone = (ConfigElement) element.clone();
			clone.addPropertyChangeListener(this.elementPropertyChangeListener);
			if (element instanceof ExternalEditorSupport) {
				clone.addPropertyChangeListener("Editormode", this.editorPropertyChangeListener);
			}
			((DefaultListModel) getRightList().getModel()).addElement(clone);
			elementPropertyChangeSupport.firePropertyChange(PROPERTY_KEY_ELEMENT_LIST, null, clone);
			handleValidityChanges();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Detaches the relay listener, removes the element, announces it with the element as the old
	 * value, then recounts validity.
	 */
	protected void removeElement(ConfigElement element) {
		element.removePropertyChangeListener(this.elementPropertyChangeListener);
		((DefaultListModel) getRightList().getModel()).removeElement(element);
		elementPropertyChangeSupport.firePropertyChange(PROPERTY_KEY_ELEMENT_LIST, element, null);
		handleValidityChanges();
	}
	
	/**
	 * Swaps in an empty model directly; no ElementList or ConfigurationValid event is fired.
	 */
	public void clear() {
		getRightList().setModel(new DefaultListModel());
	}
	
	public void readConfiguration(ConfigurationReader reader) {
		readConfiguration(reader, null);
	}
	
	/**
	 * With a group filter, a reader that throws OperationNotSupportedException falls back to a
	 * full read. Clones are collected in a new model and swapped in at once, so the list is
	 * replaced in a single step. The ElementList event carries the new model.
	 */
	public void readConfiguration(ConfigurationReader reader, String[] groupFilter) {
		readingConfiguration = true;
		ConfigElement[] elements;
		if (groupFilter != null) {
			try {
				elements = reader.readConfiguration(groupFilter);
			} catch (OperationNotSupportedException e) {
				elements = reader.readConfiguration();
			}
		} else {
			elements = reader.readConfiguration();
		}
		DefaultListModel model = new DefaultListModel();
		for (int i=0; i<elements.length; i++) {
			try {
				ConfigElement clone = (ConfigElement) elements[i].clone();
				clone.addPropertyChangeListener(this.elementPropertyChangeListener);
				if (elements[i] instanceof ExternalEditorSupport) {
					clone.addPropertyChangeListener("Editormode", this.editorPropertyChangeListener);
				}
				model.addElement(clone);
			} catch (CloneNotSupportedException e1) {
				e1.printStackTrace();
			}
		}
		getRightList().setModel(model);
		elementPropertyChangeSupport.firePropertyChange(PROPERTY_KEY_ELEMENT_LIST, null, model);
		handleValidityChanges();
		readingConfiguration = false;
	}
	
	/**
	 * Elements are written in the same order as the right list; the conversion to ConfigElement[]
	 * relies on the list holding only ConfigElements.
	 */
	public void writeConfiguration(ConfigurationWriter writer) throws IOException {
		List<Object> itemList = Arrays.asList(((DefaultListModel) getRightList().getModel()).toArray());
		writer.writeConfiguration(itemList.toArray(new ConfigElement[itemList.size()]));
	}
	
	public ConfigElement[] getConfiguration() {
		List<Object> itemList = Arrays.asList(((DefaultListModel) getRightList().getModel()).toArray());
		return itemList.toArray(new ConfigElement[itemList.size()]);
	}
	
	/**
	 * True when every queued element is valid, which includes an empty queue; it stops at the
	 * first invalid element.
	 */
	public boolean isValidConfiguration() {
		List<Object> itemList = Arrays.asList(((DefaultListModel) getRightList().getModel()).toArray());
		Iterator<Object> iterator = itemList.iterator();
		while (iterator.hasNext()) {
			ConfigElement element = (ConfigElement) iterator.next();
			if (!element.isValid()) return false;
		}
		return true;
	}
	
	public boolean isIgnoreMissingLicense() {
		return ignoreMissingLicense;
	}

	/**
	 * Casts both renderers to ConfigElementListCellRenderer, which is the type both list getters
	 * install.
	 */
	public void setIgnoreMissingLicense(boolean ignoreMissingLicense) {
		this.ignoreMissingLicense = ignoreMissingLicense;
		((ConfigElementListCellRenderer) getLeftList().getCellRenderer()).setIgnoreLicense(ignoreMissingLicense);
		((ConfigElementListCellRenderer) getRightList().getCellRenderer()).setIgnoreLicense(ignoreMissingLicense);
	}
	
	/**
	 * Listeners receive the relayed element property changes as well as the ElementList,
	 * ElementOrder and ConfigurationValid events.
	 */
	public void addElementPropertyChangeListener(PropertyChangeListener listener) {
		elementPropertyChangeSupport.addPropertyChangeListener(listener);
	}
	
	public void addElementPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		elementPropertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}
	
	public void removeElementPropertyChangeListener(PropertyChangeListener listener) {
		elementPropertyChangeSupport.removePropertyChangeListener(listener);
	}
	
	public void removeElementPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		elementPropertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}
	
	public boolean isFileSupportEnabled() {
		return this.fileSupportEnabled;
	}
	
	public void setFileSupportEnabled(boolean fileSupportEnabled) {
		this.fileSupportEnabled = fileSupportEnabled;
		getOpenFileButton().setVisible(fileSupportEnabled && OPEN_FILE_ACTION != null);
		getSaveFileButton().setVisible(fileSupportEnabled && SAVE_FILE_ACTION != null);
	}
	
	public Action getOpenFileAction() {
		return this.OPEN_FILE_ACTION;
	}
	
	/**
	 * setAction also takes the button's text and icon from the new action; a null action only
	 * hides the button.
	 */
	public void setOpenFileAction(Action openFileAction) {
		this.OPEN_FILE_ACTION = openFileAction;
		getOpenFileButton().setVisible(fileSupportEnabled && openFileAction != null);
		if (openFileAction != null) getOpenFileButton().setAction(openFileAction);
	}
	
	public Action getSaveFileAction() {
		return this.SAVE_FILE_ACTION;
	}
	
	public void setSaveFileAction(Action saveFileAction) {
		this.SAVE_FILE_ACTION = saveFileAction;
		getSaveFileButton().setVisible(fileSupportEnabled && saveFileAction != null);
		if (saveFileAction != null) getSaveFileButton().setAction(saveFileAction);
	}
	
	/**
	 * Returns the combo's current items, which stay empty until the deferred tag fill in
	 * initializeElements has run.
	 */
	public String[] getTags() {
		String[] tags = new String[getLeftListFilter().getItemCount()];
		for (int i=0; i<tags.length; i++) {
			tags[i] = getLeftListFilter().getItemAt(i).toString();
		}
		return tags;
	}
	
	/**
	 * A match, ignoring case, selects the tag, and the combo's action listener then refilters the
	 * left list. With no match, or before the tag fill has run, nothing changes.
	 */
	public void setDefaultTag(String tag) {
		for (int i=0; i<getLeftListFilter().getItemCount(); i++) {
			if (tag.equalsIgnoreCase(getLeftListFilter().getItemAt(i).toString())) {
				getLeftListFilter().setSelectedIndex(i);
				return;
			}
		}
	}
	
}
