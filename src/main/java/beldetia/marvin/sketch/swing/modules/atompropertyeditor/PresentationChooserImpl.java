/*
 * Supplies the cell renderers and editors for an atom property table, with property keys in one
 * column and values in column 1. The constructor can fill two key-indexed caches with dedicated
 * value editors for six homology keys, and fill itemProperties with "<key>.reserved", "<key>.name"
 * and "<key>.help" entries. The shared key renderer and key editor read itemProperties on every
 * call. They show reserved keys as bold display names with HTML tooltips and move editing of a
 * reserved key to its value cell. getPropertyValueEditor and getPropertyValueRenderer look the key
 * up in the caches and fall back to the shared plain-text defaults.
 */
package beldetia.marvin.sketch.swing.modules.atompropertyeditor;

import beldetia.enumeration.homology.HomologyPropertyTypes;
import beldetia.marvin.sketch.swing.atompropertyeditor.PresentationChooser;
import beldetia.marvin.sketch.swing.modules.atompropertyeditor.editors.AbstractTextBasedAtomPropertyEditor;
import beldetia.marvin.sketch.swing.modules.atompropertyeditor.editors.HomologyBranchingAtomPropertyEditor;
import beldetia.marvin.sketch.swing.modules.atompropertyeditor.editors.HomologyRingTypeAtomPropertyEditor;
import beldetia.marvin.sketch.swing.modules.atompropertyeditor.editors.HomologySaturationAtomPropertyEditor;
import beldetia.marvin.sketch.swing.modules.atompropertyeditor.editors.HomologySizeAtomPropertyEditor;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * A trivial implementation to configure atom property table presentation using default values
 * 
 */
public class PresentationChooserImpl implements PresentationChooser {

	/**
	 * Static, so every instance and every key without a cache entry edits through this one text
	 * field.
	 */
	protected static final TableCellEditor defaultEditor = new DefaultCellEditor(new JTextField());

	protected static final TableCellRenderer defaultRenderer = new DefaultTableCellRenderer();

	/**
	 * Holds instances separate from editorCache, because a combo-based renderer resets its own
	 * combo's selection on each paint. Separate instances mean that painting does not disturb a
	 * combo an editor is currently showing.
	 */
	protected final Map<String, TableCellRenderer> rendererCache = new HashMap<String, TableCellRenderer>();

	protected final Map<String, TableCellEditor> editorCache = new HashMap<String, TableCellEditor>();

	/**
	 * Flat string store read by the key renderer and key editor. "<key>.reserved" set to "true"
	 * marks a key as reserved, "<key>.name" gives its bold label and "<key>.help" its HTML
	 * tooltip.
	 */
	protected final Properties itemProperties = new Properties();

	/**
	 * The public constructor always loads the default editors, renderers and key descriptions.
	 */
	public PresentationChooserImpl() {
		this(true);
	}

	/**
	 * With false, both caches and itemProperties stay empty, so every value uses defaultEditor and
	 * defaultRenderer and no key counts as reserved.
	 */
	protected PresentationChooserImpl(boolean withDefaults) {
		if (withDefaults) {
		    /*
		     * Fill caches with default values 
		     */
			editorCache.put("BRANCHING", new HomologyBranchingAtomPropertyEditor());
			editorCache.put("RINGTYPE", new HomologyRingTypeAtomPropertyEditor());
			editorCache.put("SATURATION", new HomologySaturationAtomPropertyEditor());
			editorCache.put("SIZE", new HomologySizeAtomPropertyEditor());
			// DTCOUNT and TEXTNOTES are free text, so the anonymous subclass only supplies the
			// validity check, turning null into the empty string before delegating to
			// HomologyPropertyTypes.
			editorCache.put("DTCOUNT", new AbstractTextBasedAtomPropertyEditor() {
				protected boolean isValid(String text) {
					return HomologyPropertyTypes.DeuteriumTritium.isValidPropertyString(text == null ? "" : text);
				}
			});
			editorCache.put("TEXTNOTES", new AbstractTextBasedAtomPropertyEditor() {
				protected boolean isValid(String text) {
					return HomologyPropertyTypes.Textnotes.isValidPropertyString(text == null ? "" : text);
				}
			});
			// New instances rather than the editor objects above; each key gets its own renderer
			// object.
			rendererCache.put("BRANCHING", new HomologyBranchingAtomPropertyEditor());
			rendererCache.put("RINGTYPE", new HomologyRingTypeAtomPropertyEditor());
			rendererCache.put("SATURATION", new HomologySaturationAtomPropertyEditor());
			rendererCache.put("SIZE", new HomologySizeAtomPropertyEditor());
			rendererCache.put("DTCOUNT", new AbstractTextBasedAtomPropertyEditor() {
				protected boolean isValid(String text) {
					return HomologyPropertyTypes.DeuteriumTritium.isValidPropertyString(text == null ? "" : text);
				}
			});
			rendererCache.put("TEXTNOTES", new AbstractTextBasedAtomPropertyEditor() {
				protected boolean isValid(String text) {
					return HomologyPropertyTypes.Textnotes.isValidPropertyString(text == null ? "" : text);
				}
			});
			// Reserved marks come from HomologyPropertyTypes' list, not from the six cached keys.
			// A reserved key without a ".name" entry renders bold under its raw key, and one
			// without a cache entry still edits through defaultEditor.
			String[] allReservedPropertyNames = HomologyPropertyTypes.getAllReservedPropertyNames();
			for (int i = 0; i < allReservedPropertyNames.length; i++) {
				itemProperties.setProperty(allReservedPropertyNames[i] + ".reserved", "true");
			}
			// Display labels for the key renderer; a reserved key without one falls back to its
			// raw key text.
			itemProperties.setProperty("BRANCHING.name", "Branching");
			itemProperties.setProperty("RINGTYPE.name", "Ring Type");
			itemProperties.setProperty("SATURATION.name", "Saturation");
			itemProperties.setProperty("SIZE.name", "Size");
			itemProperties.setProperty("DTCOUNT.name", "Deuterium or Tritium Count");
			itemProperties.setProperty("TEXTNOTES.name", "Additional Text Notes");
			// Help texts are HTML so that the Swing tooltip shows line breaks, indents and
			// definition lists.
			itemProperties.setProperty("BRANCHING.help", "<html><body>Branching property<BR>Values:<br>&nbsp branched <br>&nbsp straight</body></html>");
			itemProperties.setProperty("RINGTYPE.help", "<html><body>Ring Type property <br>Values:<br>&nbsp multicyclic <br>&nbsp monocyclic</body></html>");
			itemProperties.setProperty("SATURATION.help", "<html><body>Saturation property<BR>Values:<br>&nbsp saturated <br>&nbsp unsaturated</body></html>");
			itemProperties.setProperty("SIZE.help", "<html><body>Size property<BR>Specifies the number of carbon atoms.<br>Values: low (1-6), mid (7-10), high (11-)<br>Multiple selections are possible</body></html>");

			itemProperties.setProperty("DTCOUNT.help", "<html><body>Deuterium or Tritium Count property<br>" + "Text format:D&lt;number range&gt and/or T&lt;number range&gt<br>e.g. D1-4T3</body></html>");
			itemProperties.setProperty("TEXTNOTES.help", "<html><body>Additional Text Notes property<br>" + "Text format: Letters denoting different parameters followed by number ranges. <br>" + " These entries are separated by commas (,). Specification of attachment atom type is also possible.<br>" + "Possible parameters: <dl>" + "<dt>E</dt><dd>Number of double bonds</dd>" + "<dt>Y</dt><dd>Number of triple bonds</dd>" + "<dt>C</dt><dd>Number of carbon atoms</dd>" + "<dt>Hetero atom symbol</dt><dd>Number of occurrences of a particular heteroatom</dd>"
					+ "<dt>X</dt><dd>Number of occurrences of heteroatoms  not defined otherwise</dd>" + "<dt>NR</dt><dd>Number of rings in a ring system</dd>" +

					"<dt>RA</dt><dd>Number of atoms in a ring system</dd>" + "<dt>&gt;atomic symbol</dt><dd>Presence of one attachment to the specified atom</dd>" + "<dt>&gt&gt;atomic symbol</dt><dd>Presence of more than one attachment <br>to the specified atom</dd>" + "</dl>" + " e.g N1-3,NR4,E1-2,&gt&gt;C</body></html>");
		}
	}

	/**
	 * Renders the key column. Because DefaultTableCellRenderer reuses one label for every cell,
	 * each branch resets the enabled state and the tooltip.
	 */
	protected final TableCellRenderer propertyKeyRenderer = new DefaultTableCellRenderer() {

		private static final long serialVersionUID = 7670688331831470559L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// Example: value "SIZE" has "SIZE.reserved" = "true", so the label becomes
			// "<html><b>Size</b></html>" with the SIZE.help tooltip.
			if (value != null && Boolean.parseBoolean(itemProperties.getProperty(value.toString() + ".reserved", "false"))) {
				label.setEnabled(true);
				label.setText("<html><b>" + itemProperties.getProperty(value.toString() + ".name", value.toString()) + "</b></html>");
				label.setToolTipText(itemProperties.getProperty(value.toString() + ".help"));
			} else if (row + 1 == table.getRowCount() && value == null) {
				label.setText("<Type new property name here>");
				label.setToolTipText("Add new property");
				label.setEnabled(false);
			} else {
				label.setEnabled(true);
				// For an ordinary key, the tooltip repeats the label text so that a truncated name
				// can still be read.
				label.setToolTipText(label.getText());
			}
			return label;
		}
	};

	/**
	 * Edits the key column with a plain text field, except for reserved keys, which cannot be
	 * renamed here.
	 */
	protected final TableCellEditor propertyKeyEditor = new DefaultCellEditor(new JTextField()) {

		private static final long serialVersionUID = -4304165453900672710L;

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, final int row, int column) {
			// For a reserved key, it returns no component and queues editCellAt(row, 1) to run
			// after the current event, so editing jumps to the value cell of the same row.
			if (value != null && Boolean.parseBoolean(itemProperties.getProperty(value.toString() + ".reserved", "false"))) {

				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						table.editCellAt(row, 1);
					}
				});
				return null;
			} else {
				return super.getTableCellEditorComponent(table, value, isSelected, row, column);
			}
		}

	};

	/**
	 * The key argument is ignored, and every key shares one editor instance.
	 */
	public TableCellEditor getPropertyKeyEditor(String key) {
		return propertyKeyEditor;
	}

	/**
	 * The key argument is ignored here too; the one renderer decides per cell from the value it is
	 * given.
	 */
	public TableCellRenderer getPropertyKeyRenderer(String key) {
		return propertyKeyRenderer;
	}

	/**
	 * A key not in the cache, including null, gets the shared text-field editor.
	 */
	public TableCellEditor getPropertyValueEditor(String key) {
		if (editorCache.containsKey(key)) {
			return editorCache.get(key);
		} else {
			return defaultEditor;
		}
	}

	/**
	 * A key not in the cache gets the shared DefaultTableCellRenderer, which shows the value's
	 * text.
	 */
	public TableCellRenderer getPropertyValueRenderer(String key) {
		if (rendererCache.containsKey(key)) {
			return rendererCache.get(key);
		} else {
			return defaultRenderer;
		}
	}

}
