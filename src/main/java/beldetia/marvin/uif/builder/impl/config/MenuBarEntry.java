/*
 * A configuration entry that, when applied, installs its stored group as the registry's menu bar.
 * The group is serialized as a single object.
 */
package beldetia.marvin.uif.builder.impl.config;

import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.util.SerialUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class MenuBarEntry implements ConfigurationEntry, Externalizable {

	private static final long serialVersionUID = 0;

	private ItemGroup menuBar;
	
	public MenuBarEntry() {
	}
	
	public MenuBarEntry(ItemGroup menuBar) {
		this.menuBar = menuBar;
	}

	public ItemGroup getMenuBar() {
		return menuBar;
	}
	
	public void setMenuBar(ItemGroup menuBar) {
		this.menuBar = menuBar;
	}

	public void apply(GUIRegistry registry) {
		// The stored group is passed on as it is, including when it is null.
		registry.setMenuBar(menuBar);
	}
	
	public int hashCode() {
		return menuBar != null ? menuBar.hashCode() : 0;
	}
	
	public boolean equals(Object o) {
		if (!(o instanceof MenuBarEntry)) {
			return false;
		}
		MenuBarEntry other = (MenuBarEntry) o;
		return menuBar == other.menuBar || (menuBar != null && menuBar.equals(other.menuBar));
	}

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // A serialized object that is not an ItemGroup fails here with a ClassCastException.
        menuBar = (ItemGroup) SerialUtils.readObject(in);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        SerialUtils.writeObject(out, menuBar);
    }

}
