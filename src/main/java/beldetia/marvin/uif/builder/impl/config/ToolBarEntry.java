/*
 * Holds one toolbar group and registers it in a GUIRegistry when applied. apply passes the held
 * group object straight to addToolBar, unlike the popup entry, which registers a clone. equals and
 * hashCode follow the group's own equals and hashCode, and serialization writes the group as a
 * single object through SerialUtils.
 */
package beldetia.marvin.uif.builder.impl.config;

import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.util.SerialUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ToolBarEntry implements ConfigurationEntry, Externalizable {
    private static final long serialVersionUID = 0L;
    private ToolBarGroup toolBar;

    public ToolBarEntry(ToolBarGroup toolBar) {
        this.toolBar = toolBar;
    }

    /**
     * Externalizable needs a public no-argument constructor, which runs before readExternal fills
     * in the toolBar field.
     */
    public ToolBarEntry() {
    }

    public ToolBarGroup getToolBar() {
        return toolBar;
    }

    public void setToolBar(ToolBarGroup toolBar) {
        this.toolBar = toolBar;
    }

    public void apply(GUIRegistry registry) {
        // The same group object is registered each time, so later changes made through the
        // registry also reach the group this entry holds.
        registry.addToolBar(toolBar);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return toolBar != null ? toolBar.hashCode() : 0;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ToolBarEntry)) {
            return false;
        }
        ToolBarEntry that = (ToolBarEntry) o;
        return (this.toolBar == that.toolBar || this.toolBar != null && this.toolBar.equals(that.toolBar));
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        this.toolBar = (ToolBarGroup) SerialUtils.readObject(in);
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        SerialUtils.writeObject(out, toolBar);
    }
}
