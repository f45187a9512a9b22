/*
 * Sits between a template library and the Swing views. It builds a tree model of the library's
 * nested template sets, turns the set chosen in a single-selection tree into a list of template
 * actions, and keeps a separate, capped list of toolbar template actions. Views learn of changes
 * through property change events sent to listeners registered with addListener. The library must
 * be set before the tree model is requested, and library callbacks rebuild the tree or refresh the
 * selected set's actions.
 */
package beldetia.marvin.sketch.swing.templates;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.TemplateDialogFactory;
import beldetia.marvin.sketch.templates.Template;
import beldetia.marvin.sketch.templates.TemplateLibrary;
import beldetia.marvin.sketch.templates.TemplateLibraryListener;
import beldetia.marvin.sketch.templates.TemplateSet;
import beldetia.marvin.util.MarvinModule;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class TemplatePresentationModel implements TemplateLibraryListener {

	/**
	 * Property names sent to listeners; events for these three carry null old values, and only
	 * TEMPLATE_STRUCTURE_CHANGED carries a new value, the rebuilt tree model.
	 */
	public static final String TEMPLATE_ACTIONS_CHANGED = "templateActions";
	public static final String TEMPLATE_TOOLBAR_ACTIONS_CHANGED = "templateToolBarActions";
	public static final String TEMPLATE_STRUCTURE_CHANGED = "templateStructure";

	/**
	 * Each call to treeSelectionValueChanged fires STARTED first and FINISHED on every return
	 * path.
	 */
	public static final String TREE_SELECTION_STARTED = "treeSelectionStarted";
	public static final String TREE_SELECTION_FINISHED = "treeSelectionFinished";

	/**
	 * Fired with the negated and the actual library-set flag as old and new values.
	 */
	public static final String REMOVE_TEMPLATE_SET_ENABLED = "removeTemplateSetEnabled";

	private DefaultTreeModel templateSetTreeModel = null;
	private TemplateLibrary library = null;
	private TemplateSet selectedTemplateSet = null;
	private ArrayList<TemplateAction> selectedTemplateActions = new ArrayList<TemplateAction>();
	private DefaultTreeSelectionModel templateSetTreeSelectionModel = null;

	private EventListenerList listenerList;
	/**
	 * Source templates for the toolbar; toolbarTemplateActions is rebuilt from this list.
	 */
	private final ArrayList<Template> toolbarTemplates = new ArrayList<Template>();
	private ArrayList<TemplateAction> toolbarTemplateActions = new ArrayList<TemplateAction>();

	/**
	 * Caps on toolbar actions and on templates loaded from the selected set. Changing the toolbar
	 * cap rebuilds the toolbar actions at once; the template cap takes effect at the next
	 * selection.
	 */
	private int maxToolBarActionCount = 30;
	private int maxTemplateCount = 100;

	private SketchPanel sketchPanel;

	public TemplatePresentationModel(SketchPanel sketchPanel) {
		this.sketchPanel = sketchPanel;
		listenerList = new EventListenerList();
	}

	public void setTemplateLibrary(TemplateLibrary library) {
		this.library = library;
		// Registers this model with the library, so structure and set changes call back into
		// templateSetStructureChanged and templateSetChanged; a null library throws here.
		library.addTemplateLibraryListener(this);
	}

	public int getMaxTemplateCount() {
		return maxTemplateCount;
	}

	public void setMaxTemplateCount(int maxTemplateCount) {
		this.maxTemplateCount = maxTemplateCount;
	}

	public int getMaxToolBarActionCount() {
		return maxToolBarActionCount;
	}

	public void setMaxToolBarActionCount(int maxActionCount) {
		this.maxToolBarActionCount = maxActionCount;
		createToolbarTemplateActions();
	}

	public TemplateSet getSelectedTemplateSet() {
		return selectedTemplateSet;
	}

	/**
	 * Both getters hand out copies taken under this object's lock, so callers never hold the live
	 * lists.
	 */
	public synchronized List<TemplateAction> getSelectedTemplateActions() {
		return new ArrayList<TemplateAction>(selectedTemplateActions);
	}

	public synchronized ArrayList<TemplateAction> getToolbarTemplateActions() {
		return new ArrayList<TemplateAction>(toolbarTemplateActions);
	}

	public DefaultTreeModel getTemplateSetTreeModel() {
		// Returns null until a library is set; otherwise the tree is built on first use and reused
		// until the library reports a structure change.
		if (library == null) {
			return null;
		}
		if (templateSetTreeModel == null) {
			createTemplateSetTreeModel();
		}
		return templateSetTreeModel;
	}

	public TreeSelectionModel getTemplateTreeSelectionModel() {
		// Created on first call in single-selection mode; its listener passes each new lead path
		// to treeSelectionValueChanged, including null when the selection is cleared.
		if (templateSetTreeSelectionModel == null) {
			templateSetTreeSelectionModel = new DefaultTreeSelectionModel();
			templateSetTreeSelectionModel
					.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
			templateSetTreeSelectionModel
					.addTreeSelectionListener(new TreeSelectionListener() {

						@Override
						public void valueChanged(TreeSelectionEvent e) {
							treeSelectionValueChanged(e.getNewLeadSelectionPath());
						}
					});
		}
		return templateSetTreeSelectionModel;
	}

	public void clearToolbarTemplates() {
		// Clears both lists without firing an event; setToolbarTemplates then calls
		// addToolbarTemplates, which fires only when it gets a non-empty list.
		toolbarTemplateActions.clear();
		toolbarTemplates.clear();
	}

	public void addToolbarTemplates(ArrayList<Template> templates) {
		if (templates != null && templates.size() > 0) {
			toolbarTemplates.addAll(templates);
			createToolbarTemplateActions();
		}
	}

	private synchronized void createToolbarTemplateActions() {
		toolbarTemplateActions.clear();
		for (Template template : toolbarTemplates) {
			// Actions are created in list order until the cap is reached: with 40 templates and a
			// cap of 30, only the first 30 get actions. The rest stay in toolbarTemplates, so
			// raising the cap later brings them back.
			if (toolbarTemplateActions.size() < maxToolBarActionCount) {
				TemplateAction action = new TemplateAction(sketchPanel, template);
				toolbarTemplateActions.add(action);
			}
		}
		fireTemplateToolBarActionsChanged();
	}

	/**
	 * Replaces the toolbar templates with {@code templates}.
	 * 
	 * @param templates the new toolbar templates.
	 */
	public void setToolbarTemplates(ArrayList<Template> templates) {
		clearToolbarTemplates();
		addToolbarTemplates(templates);
	}

	private TemplateSet convertNode(TreePath selPath) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) selPath
				.getLastPathComponent();
		Object userObj = node.getUserObject();
		// Nodes whose user object is not a template set, such as the root's label string, map to
		// null.
		return userObj instanceof TemplateSet ? (TemplateSet) userObj : null;
	}

	public void treeSelectionValueChanged(TreePath treePath) {
		firePropertyChange(TREE_SELECTION_STARTED, null, null);
		// A null path only clears the current set reference; the set is not unloaded and the
		// action list is kept.
		if (treePath == null) {
			selectedTemplateSet = null;
			firePropertyChange(TREE_SELECTION_FINISHED, null, null);
			return;
		}
		// The previous set is unloaded before switching, even when the new path resolves to a node
		// that is not a set.
		if (selectedTemplateSet != null)
			selectedTemplateSet.unload();

		selectedTemplateSet = convertNode(treePath);
		// True only when the library's location lookup for the set points back to this same
		// instance; a node that is not a set gives false.
		boolean isLibrarySet = selectedTemplateSet != null
				&& library.getTemplateSetLocation(selectedTemplateSet).getTemplateSet() == selectedTemplateSet;

		firePropertyChange(REMOVE_TEMPLATE_SET_ENABLED, !isLibrarySet, isLibrarySet);

		if (selectedTemplateSet == null) {
			firePropertyChange(TREE_SELECTION_FINISHED, null, null);
			return;
		}

		// Old actions are discarded only once a real set is chosen, and at most maxTemplateCount
		// templates are requested from it.
		selectedTemplateActions.clear();

		ArrayList<Template> templates = selectedTemplateSet
				.getTemplates(maxTemplateCount);
		for (Template template : templates) {
			TemplateAction action = new TemplateAction(sketchPanel, template);
			selectedTemplateActions.add(action);
		}
		// Listeners get the new action list before FINISHED.
		fireTemplateActionsChanged();
		firePropertyChange(TREE_SELECTION_FINISHED, null, null);
	}

	/**
	 * Adds a popup menu to a component. It lets the user open the template
	 * properties dialog on the specified component, or remove the template.
	 * 
	 * @param component the component.
	 * @param action the {@code TemplateAction}.
	 */
	public void addPopupMenu(final JComponent component, final TemplateAction action) {
		// Both press and release are checked because platforms differ on which of them is the
		// popup trigger; the popup also needs the panel's popup menus to be enabled.
		component.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger() && sketchPanel.arePopupMenusEnabled()) {
					createPopup(component, action).show(component, e.getX(), e.getY());
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger() && sketchPanel.arePopupMenusEnabled()) {
					createPopup(component, action).show(component, e.getX(), e.getY());
				}
			}
		});
	}

	private JPopupMenu createPopup(final JComponent component,
			final TemplateAction action) {
		// A fresh menu is built on each trigger. Properties loads the dialog factory module by
		// name at click time and does nothing when the load returns null; Remove asks the panel to
		// drop the action's template.
		JPopupMenu popup = new JPopupMenu();
		JMenuItem propAction = new JMenuItem("Properties");
		propAction.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				TemplateDialogFactory factory =
						(TemplateDialogFactory)MarvinModule.load("sketch.swing.TemplateDialogFactoryImpl", sketchPanel);
				if (factory != null) {
					factory.setSketchPanel(sketchPanel);
	    			factory.showTemplatePropertiesDialog(component, action);
	    		}
			}
		});
		JMenuItem removeAction = new JMenuItem("Remove");
		removeAction.addActionListener(new ActionListener() {


			public void actionPerformed(ActionEvent e) {
				sketchPanel.removeMyTemplate(action.getTemplate());
			}
		});
		popup.add(propAction);
		popup.addSeparator();
		popup.add(removeAction);
		return popup;
	}

	/**
	 * Adds a property change listener which is notified about tree
	 * selection, template action and template structure changes.
	 * 
	 * @param listener the listener.
	 */
	public void addListener(PropertyChangeListener listener) {
		listenerList.add(PropertyChangeListener.class, listener);
	}

	private void firePropertyChange(String name, Object oldValue, Object newValue) {
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners their having last registered first
		PropertyChangeEvent pce = null;
		// EventListenerList stores alternating class and listener entries, so the index starts at
		// length - 2 and steps by two; with three listeners, i visits 4, 2 and 0.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == PropertyChangeListener.class) {
				// Lazily create the event
				if (pce == null) {
					pce = new PropertyChangeEvent(this, name, oldValue, newValue);
				}
				((PropertyChangeListener) listeners[i + 1]).propertyChange(pce);
			}
		}
	}

	private void fireTemplateActionsChanged() {
		firePropertyChange(TEMPLATE_ACTIONS_CHANGED, null, null);
	}

	private void fireTemplateToolBarActionsChanged() {
		firePropertyChange(TEMPLATE_TOOLBAR_ACTIONS_CHANGED, null, null);
	}

	@Override
	public void templateSetStructureChanged() {
		// Rebuilds the tree from scratch and passes the new model to listeners as the event's new
		// value.
		createTemplateSetTreeModel();
		firePropertyChange(TEMPLATE_STRUCTURE_CHANGED, null, templateSetTreeModel);
	}

	private void createTemplateSetTreeModel() {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Template categories");
		addTemplateSets(root, library.getTemplateSets());
		templateSetTreeModel = new DefaultTreeModel(root);
	}

	private void addTemplateSets(DefaultMutableTreeNode parentNode,
			ArrayList<TemplateSet> templateSets) {
		// Recurses depth-first, so each set's child sets become child nodes at any nesting depth.
		for (TemplateSet templateSet : templateSets) {
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(templateSet);
			parentNode.add(node);
			addTemplateSets(node, templateSet.getTemplateSets());
		}
	}

	@Override
	public void templateSetChanged(int templateSetId) {
		// Re-runs the current selection, which unloads and reloads that set and rebuilds its
		// actions, then tells the toolbar to refresh; the toolbar actions themselves are not
		// recreated.
		if (templateSetTreeSelectionModel != null
				&& templateSetTreeSelectionModel.getLeadSelectionPath() != null) {
			treeSelectionValueChanged(templateSetTreeSelectionModel.getLeadSelectionPath());
		}
		fireTemplateToolBarActionsChanged();
	}
}
