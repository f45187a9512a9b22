package beldetia.alchemist.utils.menu;

import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;

/**
 * A toggle action whose selected state follows boolean property change events.
 */
public abstract class AlchemistToggleAction extends AbstractAction implements PropertyChangeListener, AlchemistAction {

	private static final long serialVersionUID = -864904019435943489L;

	protected AlchemistToggleAction() {
		// isRadio is a virtual call made from the constructor, so an override runs before the
		// subclass's own fields are initialised and must not depend on them.
		AbstractExtendedAction.setRadio(this, isRadio());
	}

	/**
	 * Toggle action implementations can override this method with the return value of 'true' to treat the action as a radio button.
	 * 
	 * @return False by default.
	 */
	public boolean isRadio() {
		return false;
	}

	/**
	 * Returns the name of the property to listen for.
	 * 
	 * @return The name of the property to listen for.
	 */
	protected abstract String getPropertyName();
	
	/**
	 * Registers this action as a listener. Change events on a property with the name reported by the method 'getPropertyName' will modify the selected state of this action.
	 */
	public abstract void initializeListener();

	public void propertyChange(PropertyChangeEvent evt) {
		// Events for other properties, or with a null or non-Boolean new value, are ignored so the
		// selected state never changes on them.
		if (evt.getPropertyName().equals(getPropertyName()) && evt.getNewValue() instanceof Boolean) {
			AbstractExtendedAction.setSelected(this, (Boolean) evt.getNewValue());
		}
	}

}
