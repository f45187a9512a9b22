/*
 * Adapts a checker item, looked up by id, into a config-builder element, and adds a chosen fix
 * mode and fixer class to it. setId looks up the wrapped item and the fixers for the checker. When
 * fixers exist, it preselects the first one with mode FIX. The name, tooltip, help and description
 * getters pass through to the wrapped item when one is set. Property changes from that item are
 * re-fired through this element's own change support. The fixer lookup is cached in a static map
 * shared by every instance. validate, isDefault and setId all read that cache, and store writes
 * the mode and fixer as attributes onto a dom4j element.
 */
package beldetia.alchemist.configbuilder.structurechecker.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerFactory;
import beldetia.checkers.registry.CheckerFixerRegistry;
import beldetia.checkers.registry.configuration.reader.DefaultConfigurationReader;
import beldetia.fixers.StructureFixer;
import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.checker.provider.CheckerItemProvider;
import beldetia.marvin.sketch.swing.modules.checker.items.DefaultCheckerItem;
import beldetia.marvin.sketch.swing.modules.checker.provider.XMLBasedCheckerItemProvider;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.dom4j.Element;

public class CheckerConfigurationItemWrapperElement extends ConfigElement implements CheckerConfigurationItem {

    /**
     * The factory, registry, provider and cache below are static, so every wrapper element shares
     * them and any one instance fills them for all.
     */
    protected static final StructureCheckerFactory checkerFactory = new StructureCheckerFactory();

    protected static final CheckerFixerRegistry registry = new CheckerFixerRegistry(new DefaultConfigurationReader());

    /**
     * Resolves a checker id to its configuration item in setId; the first path is a classpath
     * resource and the second a plain file name.
     */
    protected static final CheckerItemProvider provider = new XMLBasedCheckerItemProvider("/beldetia/checkers/resource/defaultcheckerconfig.xml", "checkerconfig.xml");

    /**
     * Maps each checker id to its fixer list, empty lists included, so an id with no fixers is not
     * looked up again.
     */
    protected static final Map<String, List<StructureFixer>> fixerCache = new HashMap<String, List<StructureFixer>>();

    /**
     * What to do when a checker reports a problem; store writes the lowercase name of the
     * constant.
     */
    public enum FixMode {

        ASK,
        FIX,
        DO_NOT_FIX;

        @Override
        public String toString() {
            // For example, DO_NOT_FIX becomes "do_not_fix", which is the text store puts in the
            // FixMode attribute.
            return super.toString().toLowerCase();
        }
    }

    public static final String PROPERTY_KEY_FIXERCLASSNAME = "FixerClassName";

    public static final String PROPERTY_KEY_FIXMODE = "FixMode";

    private String fixerClassName = null;

    /**
     * ASK with a null fixer class is the state that isDefault treats as default when the checker
     * has no fixers.
     */
    private FixMode fixMode = FixMode.ASK;

    protected CheckerConfigurationItem item = null;

    /**
     * Re-fires events from the wrapped item through this element's change support, so listeners on
     * the element also see changes made inside the item.
     */
    private PropertyChangeListener listener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            propertyChangeSupport.firePropertyChange(evt);
        }
    };

    /**
     * This method initializes the item that was referred with the specified Id and the
     * available fixers
     */
    @Override
    public void setId(String id) {
        // Only the first call resolves the item and picks the default fixer; later calls just pass
        // the new id to super and keep the existing item and fix settings.
        if (item == null) {
            setItem(provider.getConfigurationItem(id));
            List<StructureFixer> availableFixers = getAvailableFixers(id);
            // When fixers exist, the first one in registry order becomes the default and the mode
            // switches from ASK to FIX; this is the same pairing that isDefault tests.
            if (availableFixers.size() > 0) {
                this.fixerClassName = availableFixers.get(0).getClass().getName();
                this.fixMode = FixMode.FIX;
            }
        }
        super.setId(id);
    }

    @Override
    public Icon getDefaultIcon() {
        // Without a wrapped item, every getter falls back to the base element's own value.
        return (this.item == null) ? super.getIcon() : this.item.getIcon();
    }

    @Override
    public String getTooltip() {
        return (this.item == null) ? super.getTooltip() : this.item.getName();
    }

    @Override
    public String getName() {
        return (this.item == null) ? super.getName() : this.item.getName();
    }

    @Override
    public String getHelpText() {
        return (this.item == null) ? super.getHelpText() : this.item.getDescription();
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // The copy is built through the setters, so each one fires its change event and runs
        // validate on the new element.
        CheckerConfigurationItemWrapperElement element = new CheckerConfigurationItemWrapperElement();
        element.copyAttributes(this);
        element.setFixerClassName(this.getFixerClassName());
        element.setFixMode(this.getFixMode());
        if (this.item != null) {
            // The wrapped item is deep-copied through cloneItem and attached with setItem, so the
            // copy gets its own forwarding listener.
            element.setItem((CheckerConfigurationItem) this.item.cloneItem());
        }
        return element;
    }

    /**
     * Returns true if the configuration of the element equals to the default configuration
     * @return True if default
     */
    @Override
    public boolean isDefault() {
        // The default is ASK with no fixer, or else FIX with the first available fixer; for
        // example, a first fixer with mode ASK returns false.
        if (fixerClassName == null) {
            return fixMode == FixMode.ASK;
        } else {
            List<StructureFixer> availableFixers = getAvailableFixers(this.getId());
            if (availableFixers.size() > 0) {
                return this.fixerClassName.equals(availableFixers.get(0).getClass().getName()) && fixMode == FixMode.FIX;
            }
        }
        // Also reached when a fixer class is set but the checker has no fixers.
        return false;
    }

    @Override
    protected void validate() {
        // Only FIX can be invalid: it needs a fixer class that is among the checker's available
        // fixers; ASK and DO_NOT_FIX always validate.
        boolean valid = true;
        if (this.getFixMode() == FixMode.FIX) {
            if (this.getFixerClassName() == null) {
                valid = false;
            }
            if (valid) {
                valid = false;
                List<StructureFixer> availableFixers = getAvailableFixers(this.getId());
                // Stops at the first fixer whose runtime class name matches the configured one.
                for (int i = 0; i < availableFixers.size() && !valid; i++) {
                    if (this.fixerClassName.equals(availableFixers.get(i).getClass().getName())) {
                        valid = true;
                    }
                }
            }
        }
        setValid(valid);
    }

    public String getFixerClassName() {
        return fixerClassName;
    }

    public void setFixerClassName(String className) {
        String oldValue = getFixerClassName();
        this.fixerClassName = className;
        // The event fires before validate, so listeners see the new value while the valid flag
        // still reflects the old one.
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_FIXERCLASSNAME, oldValue, className);
        validate();
    }

    public FixMode getFixMode() {
        return fixMode;
    }

    public void setFixMode(FixMode fixMode) {
        FixMode oldValue = getFixMode();
        this.fixMode = fixMode;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_FIXMODE, oldValue, fixMode);
        validate();
    }

    /**
     * Hook for subclasses to write additional attributes of the stored element.
     * @param element the stored element
     */
    protected void storeCustomProperties(Element element) {
    }

    public CheckerConfigurationItem getItem() {
        return item;
    }

    /**
     * Precondition: any non-null item must be a DefaultCheckerItem, or the cast throws a
     * ClassCastException.
     */
    public void setItem(CheckerConfigurationItem item) {
        // The listener is removed from the old item first, so a replaced item no longer forwards
        // events through this element.
        if (this.item != null) {
            ((DefaultCheckerItem) this.item).getPropertyChangeSupport().removePropertyChangeListener(listener);
        }
        this.item = item;
        if (this.item != null) {
            ((DefaultCheckerItem) item).getPropertyChangeSupport().addPropertyChangeListener(listener);
        }
    }

    /**
     * Writes out the checker element into an XML file
     * @param parent The parent element
     */
    @Override
    public void store(Element parent) {
        // Writes a child element for this id, then adds the mode as an attribute; the fixer
        // attribute is left out when no fixer is set.
        Element e = super.store(parent, getId());
        e.addAttribute(PROPERTY_KEY_FIXMODE, getFixMode().toString());
        if (getFixerClassName() != null) {
            e.addAttribute(PROPERTY_KEY_FIXERCLASSNAME, getFixerClassName());
        }
        // Subclasses add their own attributes last, on the same element.
        storeCustomProperties(e);
    }

    @Override
    public CheckerConfigurationItem cloneItem() {
        // Each pass-through method gives null, or false for isMatching, while no item is wrapped.
        return (this.item == null) ? null : this.item.cloneItem();
    }

    @Override
    public String getCheckerClassName() {
        return (this.item == null) ? null : this.item.getCheckerClassName();
    }

    @Override
    public String getDescription() {
        return (this.item == null) ? null : this.item.getDescription();
    }

    @Override
    public String getEditorClassName() {
        return (this.item == null) ? null : this.item.getEditorClassName();
    }

    @Override
    public boolean isMatching(StructureChecker checker) {
        return (this.item != null) && this.item.isMatching(checker);
    }

    /**
     * Creates a string representation for debug reasons
     * @return id, name, editor, fixer, fixmode, and item
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getId());
        buffer.append("[");
        buffer.append("Name: " + getName() + ", ");
        buffer.append("Editor: " + getEditorClassName() + ", ");
        buffer.append("Fixer: " + getFixerClassName() + ", ");
        buffer.append("FixMode: " + getFixMode() + ", ");
        buffer.append("Item: " + this.item);
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * Gets a list of the available fixers for the specific checker
     * @param elementId the checker id
     * @return the cached fixer list, empty if none is available
     */
    public static List<StructureFixer> getAvailableFixers(String elementId) {
        // Looks the id up in the cache first; on a miss it builds the checker with an empty
        // options map and asks the registry for fixers matching that checker's error type.
        List<StructureFixer> fixerList = fixerCache.get(elementId);
        if (fixerList == null) {
            Map<String, String> options = new HashMap<String, String>();
            StructureChecker checker = checkerFactory.getChecker(elementId, options);
            if (checker != null) {
                fixerList = registry.getFixer(checker.getErrorType());
            }
            // An unknown checker id or a null registry result is cached as an empty list, so
            // callers can always call size() safely.
            if (fixerList == null) {
                fixerList = new ArrayList<StructureFixer>(0);
            }
            fixerCache.put(elementId, fixerList);
        }
        return fixerList;
    }
}
