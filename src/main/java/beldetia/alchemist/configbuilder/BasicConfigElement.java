package beldetia.alchemist.configbuilder;

import javax.swing.Icon;

/**
 * Basic ConfigElement with no configuration parameters. It has no data spec, no
 * default value. It is always valid. It provides no graphical editor, so the
 * default AlchemistProties editor will be used. By default the element is not
 * licensed.
 * 
 */
public class BasicConfigElement extends ConfigElement {

	/**
	 * Only clone copies this flag explicitly; the constructors leave it false.
	 */
	protected boolean licensed = false;

	/**
	 * Constructs a BasicConfigElement with the id "Undefined", the name
	 * "Unnamed" and no icon. By default the element is not licensed. It has
	 * no data spec, no default value. It is always valid. The default
	 * AlchemistProties editor will be used.
	 * 
	 */
	public BasicConfigElement() {
		this("Undefined");
	}

	/**
	 * Constructs a BasicConfigElement with a custom id and the name
	 * "Unnamed". By default the element is not licensed. No icon is used. It
	 * has no data spec, no default value. It is always valid. The default
	 * AlchemistProties editor will be used.
	 * 
	 * @param id
	 *            the id of the element
	 */
	public BasicConfigElement(String id) {
		this(id, "Unnamed");
	}

	/**
	 * Constructs a BasicConfigElement with a custom id and name. By default the
	 * element is not licensed. No icon is used. It has no data spec, no default
	 * value. It is always valid. The default AlchemistProties editor will be
	 * used.
	 * 
	 * @param id
	 *            the id of the element
	 * @param name
	 *            the name of the element that will be used on the panel
	 */
	public BasicConfigElement(String id, String name) {
		this(id, name, null);
	}

	/**
	 * Constructs a BasicConfigElement with a custom id, name, and icon. By
	 * default the element is not licensed. No tooltip text is used, and no help
	 * text. It has no data spec, no default value. It is always valid. The
	 * default AlchemistProties editor will be used.
	 * 
	 * @param id
	 *            the id of the element
	 * @param name
	 *            the name of the element that will be used on the panel
	 * @param icon
	 *            the icon of the element that will be used on the panel every
	 *            time
	 */
	public BasicConfigElement(String id, String name, Icon icon) {
		this(id, name, icon, "");
	}

	/**
	 * Constructs a BasicConfigElement with a custom id, name, tooltip text and
	 * icon. By default the element is not licensed. No help text is used. It
	 * has no data spec, no default value. It is always valid. The default
	 * AlchemistProties editor will be used.
	 * 
	 * @param id
	 *            the id of the element
	 * @param name
	 *            the name of the element that will be used on the panel
	 * @param icon
	 *            the icon of the element that will be used on the panel every
	 *            time
	 * @param tooltip
	 *            the tooltip text of the element
	 */
	public BasicConfigElement(String id, String name, Icon icon, String tooltip) {
		this(id, name, icon, tooltip, "");
	}

	/**
	 * Constructs a BasicConfigElement with a custom id, name, tooltip text,
	 * help text and icon. By default the element is not licensed. It has no
	 * data spec, no default value. It is always valid. The default
	 * AlchemistProties editor will be used.
	 * 
	 * @param id
	 *            the id of the element
	 * @param name
	 *            the name of the element that will be used on the panel
	 * @param icon
	 *            the icon of the element that will be used on the panel every
	 *            time
	 * @param tooltip
	 *            the tooltip text of the element
	 * @param helpText
	 *            the help text of the element
	 */
	public BasicConfigElement(String id, String name, Icon icon, String tooltip, String helpText) {
		super(id, name, icon, tooltip, helpText);
		// Called after the superclass constructor so the element is marked valid from
		// construction.
		validate();
	}

	/**
	 * It returns with true because there is no data spec, no default value for
	 * a BasicConfigElement. So it means that it is always in default state.
	 */
	public boolean isDefault() {
		return true;
	}

	/**
	 * Marks the element as valid, because there is no data spec, no default
	 * value in the case of the BasicConfigElement. Hence this element is
	 * always valid.
	 */
	protected void validate() {
		// This override sets valid to true no matter what the element holds, so subclasses that
		// need a real check must override it again.
		setValid(true);
	}

	/**
	 * @return a copy of the element
	 */
	protected Object clone() {
		// A new instance is built through the constructor instead of calling super.clone, so a
		// subclass that does not override clone gets a plain BasicConfigElement back.
		BasicConfigElement element = new BasicConfigElement(getId(), getName(), getDefaultIcon(), getTooltip(),
				getHelpText());
		element.setLicensed(isLicensed());
		// Only the licensed and editable flags are carried over on top of what the constructor
		// copies.
		element.setEditable(isEditable());
		return element;
	}
}
