package beldetia.alchemist.configbuilder;

/**
 * A convenience interface to provide the functionalities need for example to
 * implement an external ConfigElementEditor instance.
 *
 */
public interface ExternalEditorSupport {
    /**
     * A String key usable in ConfigElement-s to store strings identifying the mode of the editor
     * to use.
     */
    public static final String PROPERTY_KEY_EDITORMODE = "Editormode";
    /**
     * Use this constant as a property value of EDITORMODE to specify that the
     * default editor (the derivatives of BasicConfigElementEditor) should be used.
     */
    public static final String PROPERTY_VALUE_DEFAULT = "default";
    /**
     * Use this constant as a property value of EDITORMODE to specify that an external
     * editor should be used. An external editor is any other editor
     * than BasicConfigElementEditor for this ConfigElement.
     */
    public static final String PROPERTY_VALUE_EXTERNAL = "external";
    /**
     * The editor should keep a reference to the possible external editor,
     * so that it can be usable by other instances.
     * @param editor
     */
    public void setExternalEditor(ConfigElementEditor editor);
    /**
     * The editor should keep a reference to the possible external editor,
     * so that it can be usable by other instances.
     * @return
     */
    public ConfigElementEditor getExternalEditor();
    /**
     * The ConfigElement should make a note, which editor type it would require to 
     * edit its params.
     * @param mode see PROPERTY_VALUE_DEFAULT and PROPERTY_VALUE_EXTERNAL
     */
    public void setEditorMode(String mode);
    /**
     * The ConfigElement should make a note, which editor type it would require to 
     * edit its params.
     * @return see PROPERTY_VALUE_DEFAULT and PROPERTY_VALUE_EXTERNAL
     */
    public String getEditorMode();
    /**
     * The ConfigElement should disclose the fullyQualified name of its
     * ConfigElementEditor by this method. In some cases, the ConfigBuilderPanel
     * may need this directy to provide intuitive user dialogs, and this is why
     * the classname is a separate attribute.
     * @return The Editor's class fully qualified name.
     */
    public String getExternalEditorClassName();
}
