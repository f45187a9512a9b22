/*
 * Backs a two-list picker. The first list holds the categories from an ActionRegistry, sorted. The
 * second holds the selected category's actions, sorted by name, and each list allows only a single
 * selection. Choosing a category refills the action list and selects its first entry. Choosing an
 * action updates the add action's enablement and fires a selectedAction property change. Adding,
 * through the add action or a double click, appends a DefaultItem for the selected action ID to
 * the target ItemGroupModel and moves the selection to the next action. CategoryHelper supplies
 * the grouping and the order.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.action.support.LabelInfo;
import beldetia.marvin.uif.model.DefaultItem;
import beldetia.marvin.uif.util.bean.Model;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CategoriesModel extends Model
{
	public static final String PROPERTY_SELECTED_ACTION = "selectedAction";
	private final static String ADD_ACTION = "add.name";
	private final ItemGroupModel target;
	private ResourceBundle bundle;

	public CategoriesModel(ItemGroupModel target, ActionRegistry registry)
	{
		this.target = target;
		this.registry = registry;

		bundle = ResourceBundle.getBundle(getClass().getName());
		// The order of these calls matters. The lists and selection models must exist before the
		// add action checks for a selected command. The listeners must be attached before
		// updateSelection, so that selecting the first category fills the action list.
		initModels();
		initActions();
		initEventHandling();
		updateSelection();
	}

	private void updateSelection()
	{
		// With no categories nothing is selected, so the action list keeps its null delegate and
		// the add action stays disabled.
		if(categoriesModel.getSize() != 0) {
			categorySelection.setSelectionInterval(0, 0);
		}
	}

	private void initModels()
	{
		helper = new CategoryHelper(registry);
		categoriesModel = new ListModelAdapter(helper.getCategories());
		categorySelection = new DefaultListSelectionModel();
		categorySelection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		currentCategory = new ListModelAdapter(null);
		commandSelection = new DefaultListSelectionModel();
		commandSelection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}

	private void initEventHandling()
	{
		categorySelection.addListSelectionListener(new CategorySelectionChangeHandler());
		commandSelection.addListSelectionListener(new CommandSelectionChangeHandler());
	}

	private void initActions()
	{
		doubleClickHandler = new DoubleClickHandler();
		addAction = new AddAction();
		// The label text comes from the add.name key, and LabelInfo parses it into the action's
		// properties.
		LabelInfo.parse(bundle.getString(ADD_ACTION)).configure(addAction);
		updateActionEnablement();
	}

	private class AddAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent e)
		{
			doAdd();
		}
	}

	private void updateActionEnablement()
	{
		addAction.setEnabled(hasSelectedCommand());
	}

	private boolean hasSelectedCommand()
	{
		return getSelectedCommand() != null;
	}

	private void doAdd()
	{
		if(!hasSelectedCommand()) {
			return;
		}

		target.add(new DefaultItem(getSelectedCommand()));

		// move the selection on to the next command, if there is one
		if(commandSelection.getMinSelectionIndex() < currentCategory.getSize() - 1) {
			commandSelection.setSelectionInterval(
					commandSelection.getMinSelectionIndex() + 1,
					commandSelection.getMinSelectionIndex() + 1
					);
		}
	}

	private class DoubleClickHandler extends MouseAdapter
	{
		@Override
		public void mouseClicked(MouseEvent e)
		{
			if(e.getClickCount() == 2) {
				doAdd();
			}
		}
	}

	private class CategorySelectionChangeHandler implements ListSelectionListener
	{
		@Override
		public void valueChanged(ListSelectionEvent e)
		{
			// Skipping adjusting events rebuilds the action list once per finished selection
			// change, not on every step of a drag.
			if(e.getValueIsAdjusting()) {
				return;
			}
			updateCategorySelection();
		}
	}

	private class CommandSelectionChangeHandler implements ListSelectionListener
	{
		@Override
		public void valueChanged(ListSelectionEvent e)
		{
			if(e.getValueIsAdjusting()) {
				return;
			}

			updateActionEnablement();
			firePropertyChange(PROPERTY_SELECTED_ACTION, null, getSelectedAction());
		}
	}

	private Action getAction(String action)
	{
		return registry.getAction(action);
	}

	private CategoryHelper helper;
	private ActionRegistry registry;

	public ListModel getCategoriesList()
	{
		return categoriesModel;
	}

	private ListModel categoriesModel;

	public ListSelectionModel getCategorySelection()
	{
		return categorySelection;
	}

	private ListSelectionModel categorySelection;

	public ListModel getCommandsList()
	{
		return currentCategory;
	}

	private ListModelAdapter currentCategory;

	public ListSelectionModel getCommandSelection()
	{
		return commandSelection;
	}

	private ListSelectionModel commandSelection;

	public Action getAddAction()
	{
		return addAction;
	}

	private Action addAction;

	public MouseListener getDoubleClickHandler()
	{
		return doubleClickHandler;
	}

	private MouseListener doubleClickHandler;

	public Action getSelectedAction()
	{
		return hasSelectedCommand() ? getAction(getSelectedCommand()) : null;
	}

	public String getDescription()
	{
		if(hasSelectedCommand()) {
			return (String)getAction(getSelectedCommand()).getValue(Action.LONG_DESCRIPTION);
		}
		return null;
	}

	private String getSelectedCommand()
	{
		if(
				getSelectedCategory() == null ||
				commandSelection.isSelectionEmpty()
		) {
			return null;
		} else {
			// The selection index maps straight into the helper's ID list, because the command
			// list shown is that same list converted to actions in the same order.
			return (String)helper.getActionIDs(getSelectedCategory().getID()).get(commandSelection.getMinSelectionIndex());
		}
	}

	private Category getSelectedCategory()
	{
		return categorySelection.isSelectionEmpty() ?
				null :
					(Category)categoriesModel.getElementAt(categorySelection.getMinSelectionIndex());
	}

	private void updateCategorySelection()
	{
		// With no category selected, convert returns null and the command list gets a null
		// delegate; when the new list is empty, the previous command selection is left as it was.
		currentCategory.setDelegate(convert(getCurrentCommands()));
		if(currentCategory.getSize() != 0) {
			commandSelection.setSelectionInterval(0, 0);
		}
	}

	/**
	 * Maps each action ID to its Action from the registry and keeps the order; a null list in
	 * gives null out.
	 */
	private List convert(List ids)
	{
		if(ids == null) {
			return null;
		}
		List result = new ArrayList(ids.size());
		for(Iterator iter = ids.iterator(); iter.hasNext();) {
			result.add(getAction((String)iter.next()));
		}
		return result;
	}

	private List getCurrentCommands()
	{
		return getSelectedCategory() != null ? helper.getActionIDs(getSelectedCategory().getID()) : null;
	}
}
