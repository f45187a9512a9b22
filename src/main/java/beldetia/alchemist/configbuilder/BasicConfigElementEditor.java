package beldetia.alchemist.configbuilder;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.LayoutManager;

/**
 * Implementation of AbstractConfigElementEditor. It shows a non-editable
 * panel containing only a title stating that no further configuration is
 * needed.
 * 
 */
public class BasicConfigElementEditor extends AbstractConfigElementEditor {

	/**
	 * Constructor.
	 */
	public BasicConfigElementEditor() {
	}

	/**
	 * implements {@link AbstractConfigElementEditor#getMainLayout()}.
	 */
	protected LayoutManager getMainLayout() {
		// Columns: 4dlu margin, growing content, 4dlu margin. Rows: margin, title at minimum
		// height, growing filler, margin. The title therefore sits in cell (2, 2).
		return new FormLayout("4dlu, fill:default:grow, 4dlu", "4dlu, min, fill:default:grow, 4dlu");
	}

	/**
	 * implements {@link AbstractConfigElementEditor#addComponents()}.
	 */
	protected void addComponents() {
		CellConstraints cc = new CellConstraints();
		// Cell (2, 2) is the content column and the title row of the layout above; it is 1-based,
		// as FormLayout cells are.
		mainPanel.add(getTitle("No further configuration is needed"), cc.xy(2, 2));
	}

}
