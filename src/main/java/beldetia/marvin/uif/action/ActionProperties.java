package beldetia.marvin.uif.action;

import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * The face of an action in a context (menu, popup, tool bar): what the user sees of it. Changes
 * fire property changes named after the properties ("name", "smallIcon", ...).
 */
public interface ActionProperties {

    KeyStroke getAccelerator();

    void setAccelerator(KeyStroke accelerator);

    Integer getDisplayedMnemonicIndex();

    void setDisplayedMnemonicIndex(Integer index);

    Icon getLargeIcon();

    void setLargeIcon(Icon icon);

    String getLongDescription();

    void setLongDescription(String description);

    Integer getMnemonicKey();

    void setMnemonicKey(Integer key);

    String getName();

    void setName(String name);

    /**
     * A name with ${key} references to values of the action, e.g. "Undo ${what}".
     */
    String getNamePattern();

    void setNamePattern(String pattern);

    String getShortDescription();

    void setShortDescription(String description);

    Icon getSmallIcon();

    void setSmallIcon(Icon icon);

    String getHelpID();

    void setHelpID(String id);

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);
}
