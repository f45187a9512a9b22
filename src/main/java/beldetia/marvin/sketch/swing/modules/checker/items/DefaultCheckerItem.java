/*
 * Base configuration item for a structure checker. It stores the id, name, description, help text,
 * icon and the checker and editor class names as final fields. It also owns a
 * SwingPropertyChangeSupport that subclasses use to announce edits to their own settings. The
 * shorter constructors chain into the seven-argument one and fill missing values with null.
 * cloneItem builds a new item from the same values, and isMatching links an item to a running
 * checker by comparing class names.
 */
package beldetia.marvin.sketch.swing.modules.checker.items;

import beldetia.checkers.StructureChecker;
import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.event.SwingPropertyChangeSupport;

public class DefaultCheckerItem implements CheckerConfigurationItem, Cloneable {

    private static final String DEFAULT_CHECKER_ICON_PATH = "/beldetia/icons/marvin/checker/defaultcheck.png";

    protected final String id;
    protected final String name;
    protected final String description;
    protected final String help;
    protected final Icon icon;
    protected final String editorClassName;
    protected final String checkerClassName;

    /**
     * Each instance creates its own support, so a copy made by cloneItem starts with no listeners.
     */
    protected final SwingPropertyChangeSupport propertyChangeSupport = new SwingPropertyChangeSupport(this);

    public DefaultCheckerItem(String id, String name, String checkerClassName) {
        this(id, name, null, checkerClassName);
    }

    public DefaultCheckerItem(String id, String name, String description, String checkerClassName) {
        // Reuses the description as the help text.
        this(id, name, description, description, null, checkerClassName);
    }

    public DefaultCheckerItem(String id, String name, String description, String help, String checkerClassName) {
        this(id, name, description, help, null, checkerClassName);
    }

    public DefaultCheckerItem(String id, String name, String description, String help, Icon icon, String checkerClassName) {
        this(id, name, description, help, icon, checkerClassName, null);
    }

    public DefaultCheckerItem(String id, String name, String description, String help, Icon icon, String checkerClassName, String editorClassName) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.help = help;
        // When no icon is given, the default image is looked up from the classpath root; if that
        // resource is absent, the icon stays null.
        if (icon == null) {//default icon
            URL iconURL = this.getClass().getResource(DEFAULT_CHECKER_ICON_PATH);
            if (iconURL != null) {
                icon = new ImageIcon(iconURL);
            }
           
        }
        this.icon = icon;
        this.checkerClassName = checkerClassName;
        this.editorClassName = editorClassName;
    }

    @Override
    public String getCheckerClassName() {
        return checkerClassName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getEditorClassName() {
        return editorClassName;
    }

    @Override
    public String getHelpText() {
        return help;
    }

    @Override
    public Icon getIcon() {
        return icon;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public CheckerConfigurationItem cloneItem() {
        return new DefaultCheckerItem(id, name, description, help, icon, checkerClassName, editorClassName);
    }

    /**
     * Listeners registered here receive the events that subclass setters fire; as with
     * PropertyChangeSupport, no event is sent when the old and new values are equal.
     */
    public SwingPropertyChangeSupport getPropertyChangeSupport() {
        return propertyChangeSupport;
    }

    @Override
    public boolean isMatching(StructureChecker checker) {
        // Compares the checker's runtime class name with checkerClassName. A null checker throws
        // NullPointerException, and a null checkerClassName never matches.
        return checker.getClass().getName().equals(getCheckerClassName());
    }
}
