package beldetia.alchemist;

import beldetia.alchemist.utils.AlchemistBrowserLauncher;
import beldetia.alchemist.utils.AlchemistState;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Manage a series of AlchemistPage objects. Controls flow between panels, etc.
 *
 */
public abstract class AlchemistController implements PropertyChangeListener {

	
	protected AlchemistState state = new AlchemistState();

	protected Alchemist alchemist = null;
	
	// This list contains the page for each step in a workflow. Subclasses
	// can populate the list by calling addPage() repeatedly.
	private ArrayList<AlchemistPage> pages = new ArrayList<AlchemistPage>();
	
	// Represents a list of progress labels. Subclasses can populate the array
	// by calling addPage() repeatedly.
	private List<AlchemistProgressLabel> progressLabelList = new ArrayList<AlchemistProgressLabel>();

	// current step of the workflow
	private int step = 0;
	// Requested new step of the workflow, if step != newstep then perform
	// some sort of operation to step the workflow.
	private int targetStep = -1;

	public final Action BACK_ACTION = new AbstractAction() {

		private static final long serialVersionUID = 7510970070606952320L;

		public void actionPerformed(ActionEvent e) {
			if (getAlchemist().isLastPageMode()) {
				getAlchemist().setLastPageMode(false);
			}
			// Back only records the target; the move happens later in navigateToPage, after the
			// current page fires its move event from performLeavePage.
			targetStep = step - 1;
			pages.get(step).performLeavePage();
		}
	};

	private boolean enabled = true;


	/**
	 *	action to handle the next button being pushed. It requests the
	 *	following step and asks the current page to leave.
	 */
	public final Action NEXT_ACTION = new AbstractAction() {
		private static final long serialVersionUID = -205821619711224492L;

		public void actionPerformed(ActionEvent e) {
			// The target may be any later step; navigateToPage advances one page per event and
			// re-triggers performLeavePage until step reaches targetStep.
			targetStep = step + 1;
			pages.get(step).performLeavePage();
		}

	};

	public final Action CANCEL_ACTION = new AbstractAction() { 

		private static final long serialVersionUID = -4084341445234404483L;

		public void actionPerformed(ActionEvent e) {
			alchemist.exitProgramActionHandler();
		}
	};

	public final Action FINISH_ACTION = new AbstractAction() { 

		private static final long serialVersionUID = -984266476409252056L;

		public void actionPerformed(ActionEvent e) {
			// Finish, Cancel and Back stay disabled until DONE_ACTION re-enables Back and Cancel;
			// Next is left to setMoveEnabled.
			FINISH_ACTION.setEnabled(false);
			CANCEL_ACTION.setEnabled(false);
			BACK_ACTION.setEnabled(false);

			// This disables next, back and cancel operations from the panel.
			getAlchemist().setLastPageMode(true);

			finishPressed();
		}
	};
	/**
	 * A useful callback method for when the user clicks the finish action
	 */
	protected abstract void finishPressed();





	public final Action DONE_ACTION = new AbstractAction() {
		private static final long serialVersionUID = -7601943579551124346L;

		public void actionPerformed(ActionEvent e) {
			// Only Back and Cancel are restored here; Finish stays disabled.
			BACK_ACTION.setEnabled(true);
			CANCEL_ACTION.setEnabled(true);
		}
	};


	public final Action PROGRESS_ACTION = new AbstractAction() {
		
		// This reuses the serialVersionUID of FINISH_ACTION.
		private static final long serialVersionUID = -984266476409252056L;

		public void actionPerformed(ActionEvent e) {
			// The event id is the target step index, so a progress label can jump several steps
			// forward or back in one request.
			targetStep = e.getID();
			pages.get(step).performLeavePage();
		}
	};

	/**
	 * Constructor. Default hands a null value to the Alchemist constructor
	 * 
	 * @param title
	 */
	public AlchemistController(String title) {
		this(title,null);
	}
	/**
	 * Constructor
	 * 
	 */
	public AlchemistController(String title, Image titleIcon) {
		// Alchemist receives this controller before the subclass constructor body has run, so
		// pages do not exist yet; initAlchemist must be called once they are added.
		alchemist = new Alchemist(title, titleIcon, this);
		initializeProperties();
	}
	
	protected void setBanner(AlchemistBanner banner) {
		alchemist.setBanner(banner);
	}
	
	/**
	 * Call when the system is ready to show the default alchemist page
	 */
	protected void initAlchemist() {
		// Requires at least one page added through addPage, otherwise the get calls throw
		// IndexOutOfBoundsException.
		step = 0;
		// make the first label active.
		progressLabelList.get(step).setState("active");
		// Initialize the first page.
		pages.get(step).enterPage(state);
		// Show the first page.
		alchemist.setPage(pages.get(step));
		// finally, set the progress labels.
		alchemist.setProgressObjects(progressLabelList);
		setMoveEnabled();

	}
	
	protected void initializeProperties() {
		// If you want to use property file loading, then override getPropertiesFile()
		if(getPropertiesFile()!=null) {
			try {
				// Load failures are swallowed, so the state simply keeps its defaults.
				state.loadProperties(getPropertiesFile());
			} catch(Exception e) {
	
			}
		}
	}
	
	/**
	 * Flushes the current page onto the state and saves the state to the properties file
	 */
	protected void saveProperties() {
		// If you want to use property file loading, then override getPropertiesFile()
		if(getPropertiesFile()!=null) {
			// This asks the current page to leave so its values reach the state; if it is correct
			// and a move is pending this can also trigger navigation.
			pages.get(step).performLeavePage();
			try {
				state.saveProperties(getPropertiesFile());
			} catch(Exception e) {

			}
		}
	}

	/**
	 * A useful callback method for when the user clicks the cancel action
	 */
	protected abstract void cancelPressed();

	/**
	 * Add a page to the controller. The label is added to the progress panel
	 */
	protected final void addPage(String label,AlchemistPage page) {
		page.getNotifier().addPropertyChangeListener(this);
		pages.add(page);
		// The label index equals the page index, since both lists grow together only here;
		// PROGRESS_ACTION relies on this to map a label to a step.
		progressLabelList.add(new AlchemistProgressLabel(label,progressLabelList.size(),PROGRESS_ACTION));
	}
	
	
	private boolean isCurrentPageCorrect() {
		return pages.get(step).isCorrect();
	}
	
	private boolean hasNext() {
		boolean hasNext = false;
		// Disabled pages are skipped when looking ahead; if every later page is disabled the
		// current page counts as the last, so Finish is offered instead of Next.
		int count = step + 1;
		while(count<pages.size() && !hasNext){
			hasNext = pages.get(count++).isPageEnabled();
		}
		return hasNext;
	}

	public Alchemist getAlchemist() {
		return alchemist;
	}


	private void setMoveEnabled() {
		// Next and Finish are mutually exclusive and both require the current page to be correct
		// and the controller enabled.
		NEXT_ACTION.setEnabled(isCurrentPageCorrect() && hasNext() && enabled);
		FINISH_ACTION.setEnabled(isCurrentPageCorrect() && !hasNext() && enabled); 
		BACK_ACTION.setEnabled(step !=0 && enabled);
	}

	/**
	 * Sets whether to gray out or enable a step in the progress panel.
	 * Only steps after the current one are affected.
	 *  
	 * @param enabled
	 * @param step
	 */
	protected final void setStepEnabled(int step,boolean enabled) {
		// Only later steps can change; the current and earlier ones are ignored so the path
		// already walked is not altered.
		if(step > this.step) {
			pages.get(step).setEnabled(enabled);
			progressLabelList.get(step).setState(enabled ? "normal" : "disabled");
		}
	}

	/**
	 * Some small amount of core logic. This function is triggered by a property change on an
	 * Alchemist Page. Specifically, its called when a property 'AlchemistPage_MoveNext' is 
	 * fired. It handles all the logic required to page from one panel to another.
	 */
	private final void navigateToPage() {
		// If we are proceeding to the next page
		
		if(targetStep > step && NEXT_ACTION.isEnabled() && pages.get(step).isCorrect()) {
			// set the done state on the progress label and have the panel push
			// all the data back onto the state it used.
			progressLabelList.get(step).setState("done");
			// The state is flushed before step changes so the next page's enterPage sees the
			// values just entered.
			pages.get(step).leavePage(state);

			// increment step.
			step++;
			
			// have the next panel read all of the values we have stored.
			pages.get(step).enterPage(state);

			// and set it as the default panel for the workflow
			progressLabelList.get(step).setState("active");
			alchemist.setPage(pages.get(step));
			setMoveEnabled();
			
			// If we've started here because of a skipto, then continuing
			if (step < targetStep && NEXT_ACTION.isEnabled() && pages.get(step).isCorrect()) {
					// A multi-step jump stops at the first page that is incorrect or has no
					// enabled successor; otherwise this re-enters navigateToPage recursively, one
					// level per step.
					pages.get(step).performLeavePage();
			}
		}
		// Moving backward.
		else if(targetStep < step && BACK_ACTION.isEnabled()) {
			// reset the state of the progress label back to where we are currently
			progressLabelList.get(step).setState("normal");
			// flush the information in the current panel back onto the state
			pages.get(step).leavePage(state);
			// decrement to the prior step
			step--;
			// read all the data from the state back into the current panel
			pages.get(step).enterPage(state);
			// display the activated progress label
			progressLabelList.get(step).setState("active");
			// and display the current panel
			alchemist.setPage(pages.get(step));
			setMoveEnabled();
			
			// Backward jumps keep stepping while Back stays enabled, which holds until step 0 or
			// until the controller is disabled.
			if (step > targetStep && BACK_ACTION.isEnabled()) {
					pages.get(step).performLeavePage();
				}
		}
	}

	// handles propertyChange events
	public void propertyChange(PropertyChangeEvent evt) {
		// these are fired by the AlchemistPage objects added in
		if(evt.getPropertyName().equalsIgnoreCase("Alchemist_Enable")) {
			// If not enabled then disable all buttons
			enabled = (Boolean)evt.getNewValue();
			// Disabling also disables Cancel and greys every label; re-enabling rebuilds label
			// states from step alone.
			if(!enabled) {
				CANCEL_ACTION.setEnabled(enabled);
				FINISH_ACTION.setEnabled(enabled);
				NEXT_ACTION.setEnabled(enabled);
				BACK_ACTION.setEnabled(enabled);
				for (int i = 0; i < progressLabelList.size(); i++) { 
					progressLabelList.get(i).setState("disabled");
				}
			} else {
				CANCEL_ACTION.setEnabled(true);
				for (int i = 0; i < progressLabelList.size(); i++) { 
					if(i<step)
						progressLabelList.get(i).setState("done");
					else if (i==step) 
						progressLabelList.get(i).setState("active");
					else
						progressLabelList.get(i).setState("normal");
				}
				setMoveEnabled();
			}
		}
		// moving to the next page
		else if(evt.getPropertyName().equalsIgnoreCase("AlchemistPage_MoveNext")) {
			navigateToPage();
		}
		else {
			// Any other page property may change correctness, so the buttons are re-evaluated, but
			// not while disabled.
			if(enabled)
				setMoveEnabled();
		}
	}
	
	public abstract File getPropertiesFile();
	
	// Also see getHelpURL (subclasses need to override this method if they 
	// require the see HELP function)
	public abstract String getHelpURL();
	
	protected void popupHelpInBrowser() {
		final String url = getHelpURL();
		// The URL comes straight from the subclass and is passed on unchanged.
		AlchemistBrowserLauncher.launchBrowser(url);
	}
	
	// This does nothing. This exists so that if the subclass wants to use 
	// the alchemist license manager wrapper, it can. Otherwise it
	// does not need to
	protected void licenseManagerInvoked() {
		
	}

}
