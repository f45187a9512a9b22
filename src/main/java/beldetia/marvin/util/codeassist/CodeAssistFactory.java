package beldetia.marvin.util.codeassist;

import beldetia.jep.ChemContext;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.jep.context.ReactionContext;
import beldetia.marvin.uif.builder.DefaultModuleConfiguration;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.uif.module.Configurer;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.util.codeassist.CodeAssistDataProvider.Context;
import beldetia.marvin.util.codeassist.Completable.CompletableType;
import beldetia.marvin.util.codeassist.toolbar.CodeAssistFavoritesHelper;
import beldetia.marvin.util.codeassist.toolbar.FavoritesManagerPanel;
import beldetia.marvin.util.codeassist.toolbar.FunctionSelectorPanel;
import beldetia.marvin.util.codeassist.toolbar.actions.CodeAssistAction;
import org.nfunk.jep.ParseException;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

/**
 * Use this factory to create a CodeAssist component. Use {@link #createChemicalTermsTextPane() createChemicalTermsTextPane } to
 * create a new {@code JTextPane} component with full code completion support. After that you can choose one out of four
 * alternative, context dependent code completion methods:
 * <ul>
 * <li>{@link #getToolBar(javax.swing.JTextPane) getToolBar }, which returns a toolbar of
 *      {@link beldetia.marvin.util.codeassist.toolbar.actions.CodeAssistAction CodeAssistAction } instances.</li>
 * <li>{@link #getFavoritesComboBox() getFavoritesComboBox }, which returns a combobox with predefined, favorite functions.</li>
 * <li>{@link #showInsertFunctionDialog() showInsertFunctionDialog }, which shows a dialog to select a single function.</li>
 * <li>{@link #showManageFavoritesDialog() showManageFavoritesDialog }, which shows
 *      a dialog to create and manage favorite function lists.</li>
 * </ul>
 */
public class CodeAssistFactory {
    /**
     * Property key under which each CodeAssistAction in a factory's toolbars holds that factory.
     */
    public static final String PROPERTY_KEY_FACTORY_INSTANCE = "AlchemistCodeAssistFactory_Instance";

    private static final String DEFAULT_TOOLBAR_CONFIG = "beldetia/marvin/util/codeassist/toolbar/DefaultToolbarConfiguration.xml";
    private static final String ERROR = "error";
    private static final String ERROR_MESSAGE = "The Chemical Terms you entered is invalid";

    private static final String MACROS_DIALOG_TITLE = "Manage Macros";
    private static final String FAVORITES_DIALOG_TITLE = "Manage Favorites";
    private static final String FUNCTIONS_DIALOG_TITLE = "Insert Function";

    /**
     * Maps each created text pane to its factory; every static lookup by pane goes through this
     * map. Keys are held weakly.
     */
    private static final Map<JTextPane, CodeAssistFactory> factoryMap = new WeakHashMap<>();
    private static final Map<String, Icon> iconMap = new HashMap<>();
    /**
     * Favorites and macros helpers are static, so all factories share one list of each. Changes
     * accepted in one pane's dialog reach every pane.
     */
    private static final CodeAssistFavoritesHelper favoritesHelper = new CodeAssistFavoritesHelper();
    private static final CodeAssistMacrosHelper macrosHelper = new CodeAssistMacrosHelper();
    static {
        // The icon path is resolved relative to the CodeAssist class's package.
        iconMap.put(ERROR, new ImageIcon(CodeAssist.class.getResource("images/error16.gif")));
    }

    /**
     * Creates a {@code CodeAssist} powered {@code JTextPane} using the default toolbar configuration.
     * @see #DEFAULT_TOOLBAR_CONFIG
     * 
     * @return New {@code CodeAssist} powered {@code JTextPane} instance.
     */
    public static JTextPane createChemicalTermsTextPane() {
        return createChemicalTermsTextPane(true);
    }
    
    /**
     * Creates a {@code CodeAssist} powered {@code JTextPane} using the default toolbar configuration.
     * @see #DEFAULT_TOOLBAR_CONFIG
     * 
     * @param context Context of the Chemical Terms Input.
     * @return New {@code CodeAssist} powered {@code JTextPane} instance.
     */
    public static JTextPane createChemicalTermsTextPane(final Context context) {
        return createChemicalTermsTextPane(true, context);
    }

    /**
     * Creates a {@code CodeAssist} powered {@code JTextPane} using the default toolbar configuration.
     * Use the {@code withPlaceholder} parameter to initialise the {@code JTextPane} with a placeholder text.
     * 
     * @param withPlaceholder If {@code true} than displays the default placeholder
     * @return New {@code CodeAssist} powered {@code JTextPane} instance.
     */
    public static JTextPane createChemicalTermsTextPane(final boolean withPlaceholder) {
        return createChemicalTermsTextPane(null, withPlaceholder);
        
    }
    
    /**
     * Creates a {@code CodeAssist} powered {@code JTextPane} using the default toolbar configuration.
     * Use the {@code withPlaceholder} parameter to initialise the {@code JTextPane} with a placeholder text.
     * 
     * @param withPlaceholder If {@code true} than displays the default placeholder
     * @param context Context of the Chemical Terms Input.
     * @return New {@code CodeAssist} powered {@code JTextPane} instance.
     */
    public static JTextPane createChemicalTermsTextPane(final boolean withPlaceholder, 
                                                        final Context context) {
        return createChemicalTermsTextPane(null, withPlaceholder, context);
        
    }
    
    /**
     * Creates a {@code CodeAssist} powered {@code JTextPane} using the default toolbar configuration.
     * Use the {@code withPlaceholder} parameter to initialise the {@code JTextPane} with a placeholder text.
     * The pop-up list of completion item will appear automatically, if {@code autoPopup} is {@code true}.
     * 
     * @param withPlaceholder If {@code true} than displays the default placeholder.
     * @param autoPopup If {@code true} then the completion pop-up menu will appear automatically.
     * @return New {@code CodeAssist} powered {@code JTextPane} instance.
     */
    public static JTextPane createChemicalTermsTextPane(final boolean withPlaceholder, final boolean autoPopup) {
        return createChemicalTermsTextPane(null, withPlaceholder, autoPopup);
    }
    
    /**
     * Creates a {@code CodeAssist} powered {@code JTextPane} using the default toolbar configuration.
     * Use the {@code withPlaceholder} parameter to initialise the {@code JTextPane} with a placeholder text.
     * The pop-up list of completion item will appear automatically, if {@code autoPopup} is {@code true}.
     *
     * @param withPlaceholder If {@code true} than displays the default placeholder.
     * @param autoPopup If {@code true} then the completion pop-up menu will appear automatically.
     * @param strictMode If {@code true} then the completion pop-up menu will appear in strict mode.
     * @return New {@code CodeAssist} powered {@code JTextPane} instance.
     */
    public static JTextPane createChemicalTermsTextPane(final boolean withPlaceholder,
                                                        final boolean autoPopup,
                                                        final boolean strictMode) {
        return createChemicalTermsTextPane(null, withPlaceholder, autoPopup, strictMode);
    }
    
    /**
     * Creates a {@code CodeAssist} powered {@code JTextPane} using the default toolbar configuration.
     * Use the {@code withPlaceholder} parameter to initialise the {@code JTextPane} with a placeholder text.
     * The pop-up list of completion item will appear automatically, if {@code autoPopup} is {@code true}.
     * 
     * @param withPlaceholder If {@code true} than displays the default placeholder.
     * @param autoPopup If {@code true} then the completion pop-up menu will appear automatically.
     * @param context Context of the Chemical Terms Input.
     * @return New {@code CodeAssist} powered {@code JTextPane} instance.
     */
    public static JTextPane createChemicalTermsTextPane(final boolean withPlaceholder, 
                                                        final boolean autoPopup,
                                                        final Context context) {
        return createChemicalTermsTextPane(null, withPlaceholder, autoPopup, context);
    }
    
    /**
     * Creates a {@code CodeAssist} powered {@code JTextPane} with code completion using the default toolbar
     * configuration.
     * 
     * @param initialText Initial text to set in the text pane.
     * @return New {@code CodeAssist} powered {@code JTextPane} instance.
     */
    public static JTextPane createChemicalTermsTextPane(final String initialText) {
        return createChemicalTermsTextPane(initialText, true);
    }
    
    /**
     * Creates a {@code CodeAssist} powered {@code JTextPane} with code completion using the default toolbar
     * configuration.
     * 
     * @param initialText Initial text to set in the text pane.
     * @param context Context of the Chemical Terms Input.
     * @return New {@code CodeAssist} powered {@code JTextPane} instance.
     */
    public static JTextPane createChemicalTermsTextPane(final String initialText, final Context context) {
        return createChemicalTermsTextPane(initialText, true, context);
    }
    
    /**
     * Creates a {@code CodeAssist} powered {@code JTextPane} with code completion using the default toolbar
     * configuration.
     * Use the {@code withPlaceholder} parameter to initialise the {@code JTextPane} with a placeholder text.
     * 
     * @param initialText Initial text to set in the text pane.
     * @param withPlaceholder If {@code true} than displays the default placeholder 
     * @return New {@code CodeAssist} powered {@code JTextPane} instance.
     */
    public static JTextPane createChemicalTermsTextPane(final String initialText, 
                                                        final boolean withPlaceholder) {
        return createChemicalTermsTextPane(initialText, withPlaceholder, false);
    }

    /**
     * Creates a {@code CodeAssist} powered {@code JTextPane} with code completion using the default toolbar
     * configuration.
     * Use the {@code withPlaceholder} parameter to initialise the {@code JTextPane} with a placeholder text.
     *
     * @param initialText Initial text to set in the text pane.
     * @param withPlaceholder If {@code true} than displays the default placeholder
     * @param context Context of the Chemical Terms Input.
     * @return New {@code CodeAssist} powered {@code JTextPane} instance.
     */
    public static JTextPane createChemicalTermsTextPane(final String initialText,
                                                        final boolean withPlaceholder,
                                                        final Context context) {
        return createChemicalTermsTextPane(initialText, withPlaceholder, false, context);
    }
    
    /**
     * Creates a {@code CodeAssist} powered {@code JTextPane} with code completion using the default toolbar
     * configuration.
     * Use the {@code withPlaceholder} parameter to initialise the {@code JTextPane} with a placeholder text.
     * The pop-up list of completion item will appear automatically, if {@code autoPopup} is {@code true}.
     * 
     * @param initialText Initial text to set in the text pane.
     * @param withPlaceholder If {@code true} than displays the default placeholder.
     * @param autoPopup If {@code true} then the completion pop-up menu will appear automatically.
     * @return New {@code CodeAssist} powered {@code JTextPane} instance.
     */
    public static JTextPane createChemicalTermsTextPane(final String initialText, 
                                                        final boolean withPlaceholder, 
                                                        final boolean autoPopup) {
        
        // The same default placeholder text appears in three overloads; all three must stay
        // identical.
        return createChemicalTermsTextPane(initialText, 
                withPlaceholder ? "Type your Chemical Terms here.\nPress <ctrl> and <space> to get a list of available commands." : null, 
                autoPopup);
    }
    
    /**
     * Creates a {@code CodeAssist} powered {@code JTextPane} with code completion using the default toolbar
     * configuration.
     * Use the {@code withPlaceholder} parameter to initialise the {@code JTextPane} with a placeholder text.
     * The pop-up list of completion item will appear automatically, if {@code autoPopup} is {@code true}.
     * 
     * @param initialText Initial text to set in the text pane.
     * @param withPlaceholder If {@code true} than displays the default placeholder.
     * @param autoPopup If {@code true} then the completion pop-up menu will appear automatically.
     * @param strictMode If {@code true} then the completion pop-up menu will appear in strict mode.
     * @return New {@code CodeAssist} powered {@code JTextPane} instance.
     */
    public static JTextPane createChemicalTermsTextPane(final String initialText,
                                                        final boolean withPlaceholder,
                                                        final boolean autoPopup,
                                                        final boolean strictMode) {

        return createChemicalTermsTextPane(initialText,
                withPlaceholder ? "Type your Chemical Terms here.\nPress <ctrl> and <space> to get a list of available commands." : null,
                autoPopup,
                strictMode);
    }
    
    /**
     * Creates a {@code CodeAssist} powered {@code JTextPane} with code completion using the default toolbar
     * configuration.
     * Use the {@code withPlaceholder} parameter to initialise the {@code JTextPane} with a placeholder text.
     * The pop-up list of completion item will appear automatically, if {@code autoPopup} is {@code true}.
     * 
     * @param initialText Initial text to set in the text pane.
     * @param withPlaceholder If {@code true} than displays the default placeholder.
     * @param autoPopup If {@code true} then the completion pop-up menu will appear automatically.
     * @param context Context of the Chemical Terms Input.
     * @return New {@code CodeAssist} powered {@code JTextPane} instance.
     */
    public static JTextPane createChemicalTermsTextPane(final String initialText,
                                                        final boolean withPlaceholder,
                                                        final boolean autoPopup,
                                                        final Context context) {

        return createChemicalTermsTextPane(initialText,
                withPlaceholder ? "Type your Chemical Terms here.\nPress <ctrl> and <space> to get a list of available commands." : null,
                autoPopup,
                context);
    }
    
    /**
     * Creates a {@code CodeAssist} powered {@code JTextPane} with code completion using the default toolbar
     * configuration.
     * 
     * @param initialText Initial text to set in the text pane.
     * @param placeholder Placeholder text to display at the beginning
     * @return New {@code CodeAssist} powered {@code JTextPane} instance.
     */
    public static JTextPane createChemicalTermsTextPane(final String initialText, 
                                                        final String placeholder) {
        return createChemicalTermsTextPane(initialText, placeholder, false);
    }

    /**
     * Creates a {@code CodeAssist} powered {@code JTextPane} with code completion using the default toolbar
     * configuration.
     * The pop-up list of completion item will appear automatically, if {@code autoPopup} is {@code true}.
     * 
     * @param initialText Initial text to set in the text pane.
     * @param placeholder Placeholder text to display at the beginning. If {@code null}, no placeholder will be displayed.
     * @param autoPopup If {@code true} then the completion pop-up menu will appear automatically.
     * @return New {@code CodeAssist} powered {@code JTextPane} instance.
     */
    public static JTextPane createChemicalTermsTextPane(final String initialText,
                                                        final String placeholder,
                                                        final boolean autoPopup) {
        return createChemicalTermsTextPane(initialText, placeholder, autoPopup, DEFAULT_TOOLBAR_CONFIG);
    }

    /**
     * Creates a {@code CodeAssist} powered {@code JTextPane} with code completion using the default toolbar
     * configuration.
     * The pop-up list of completion item will appear automatically, if {@code autoPopup} is {@code true}.
     *
     * @param initialText Initial text to set in the text pane.
     * @param placeholder Placeholder text to display at the beginning. If {@code null}, no placeholder will be displayed.
     * @param autoPopup If {@code true} then the completion pop-up menu will appear automatically.
     * @param context Context of the Chemical Terms Input.
     * @return New {@code CodeAssist} powered {@code JTextPane} instance.
     */
    public static JTextPane createChemicalTermsTextPane(final String initialText,
                                                        final String placeholder,
                                                        final boolean autoPopup,
                                                        final Context context) {
        return createChemicalTermsTextPane(initialText, placeholder, autoPopup, DEFAULT_TOOLBAR_CONFIG, context);
    }

    /**
     * Creates a {@code CodeAssist} powered {@code JTextPane} with code completion using the default toolbar
     * configuration.
     * The pop-up list of completion item will appear automatically, if {@code autoPopup} is {@code true}.
     *
     * @param initialText Initial text to set in the text pane.
     * @param placeholder Placeholder text to display at the beginning. If {@code null}, no placeholder will be displayed.
     * @param autoPopup If {@code true} then the completion pop-up menu will appear automatically.
     * @param strictMode If {@code true} then the completion pop-up menu will appear in strict mode.
     * @return New {@code CodeAssist} powered {@code JTextPane} instance.
     */
    public static JTextPane createChemicalTermsTextPane(final String initialText,
                                                        final String placeholder,
                                                        final boolean autoPopup,
                                                        final boolean strictMode) {
        return createChemicalTermsTextPane(initialText, placeholder, autoPopup, DEFAULT_TOOLBAR_CONFIG, strictMode);
    }

    /**
     * Creates a {@code CodeAssist} powered {@code JTextPane} with code completion using the given toolbar
     * configuration.
     * The pop-up list of completion item will appear automatically, if {@code autoPopup} is {@code true}.
     * 
     * @param initialText Initial text to set in the text pane.
     * @param placeholder Placeholder text to display at the beginning. If {@code null}, no placeholder will be displayed.
     * @param autoPopup If {@code true} then the completion pop-up menu will appear automatically.
     * @param toolBarConfig Toolbar configuration definition as a class path resource.
     * @return New {@code CodeAssist} powered {@code JTextPane} instance.
     */
    public static JTextPane createChemicalTermsTextPane(final String initialText,
                                                        final String placeholder,
                                                        final boolean autoPopup,
                                                        final String toolBarConfig) {
        // Without an explicit context the molecule context is used, and strict mode is off.
        return createChemicalTermsTextPane(initialText, placeholder, autoPopup, toolBarConfig, false, Context.MOLECULE);
    }

    /**
     * Creates a {@code CodeAssist} powered {@code JTextPane} with code completion using the given toolbar
     * configuration.
     * The pop-up list of completion item will appear automatically, if {@code autoPopup} is {@code true}.
     *
     * @param initialText Initial text to set in the text pane.
     * @param placeholder Placeholder text to display at the beginning. If {@code null}, no placeholder will be displayed.
     * @param autoPopup If {@code true} then the completion pop-up menu will appear automatically.
     * @param toolBarConfig Toolbar configuration definition as a class path resource.
     * @param strictMode If {@code true} then the completion pop-up menu will appear in strict mode.
     * @return New {@code CodeAssist} powered {@code JTextPane} instance.
     */
    public static JTextPane createChemicalTermsTextPane(final String initialText,
                                                        final String placeholder,
                                                        final boolean autoPopup,
                                                        final String toolBarConfig,
                                                        final boolean strictMode) {
        return createChemicalTermsTextPane(initialText, placeholder, autoPopup, toolBarConfig, strictMode, Context.MOLECULE);
    }

    /**
     * Creates a {@code CodeAssist} powered {@code JTextPane} with code completion using the given toolbar
     * configuration.
     * The pop-up list of completion item will appear automatically, if {@code autoPopup} is {@code true}.
     *
     * @param initialText Initial text to set in the text pane.
     * @param placeholder Placeholder text to display at the beginning. If {@code null}, no placeholder will be displayed.
     * @param autoPopup If {@code true} then the completion pop-up menu will appear automatically.
     * @param toolBarConfig Toolbar configuration definition as a class path resource.
     * @param context Context of the Chemical Terms Input.
     * @return New {@code CodeAssist} powered {@code JTextPane} instance.
     */
    public static JTextPane createChemicalTermsTextPane(final String initialText,
                                                        final String placeholder,
                                                        final boolean autoPopup,
                                                        final String toolBarConfig,
                                                        final Context context) {
        return createChemicalTermsTextPane(initialText, placeholder, autoPopup, toolBarConfig, false, context);
    }

    /**
     * Creates a {@code CodeAssist} powered {@code JTextPane} with code completion using the given toolbar
     * configuration.
     * The pop-up list of completion item will appear automatically, if {@code autoPopup} is {@code true}.
     *
     * @param initialText Initial text to set in the text pane.
     * @param placeholder Placeholder text to display at the beginning. If {@code null}, no placeholder will be displayed.
     * @param autoPopup If {@code true} then the completion pop-up menu will appear automatically.
     * @param toolBarConfig Toolbar configuration definition as a class path resource.
     * @param strictMode If {@code true} then the completion pop-up menu will appear in strict mode.
     * @param context Context of the Chemical Terms Input.
     * @return New {@code CodeAssist} powered {@code JTextPane} instance.
     */
    public static JTextPane createChemicalTermsTextPane(final String initialText,
                                                        final String placeholder,
                                                        final boolean autoPopup,
                                                        final String toolBarConfig,
                                                        final boolean strictMode,
                                                        final Context context) {
        final CodeAssistFactory factory;
        try {
            // Each pane gets its own factory and its own data provider, built for the given
            // context.
            factory = new CodeAssistFactory(new EvaluatorCodeAssistDataProvider(context), initialText, placeholder, autoPopup, toolBarConfig, strictMode);
            final JTextPane tp = factory.getTextPane();
            // Registering the pane is what makes the static getters work. For a pane not created
            // by this method, getFactory throws IllegalArgumentException.
            factoryMap.put(tp, factory);
            return tp;
        } catch (ParseException e) {
            // The data provider's checked ParseException is rethrown unchecked, so callers of the
            // factory methods need not handle it.
            throw new IllegalArgumentException("Can not create factory: parse error", e);
        }
    }

    /**
     * Returns a toolbar of {@link CodeAssistAction CodeAssistAction } to insert functions and macros into the text pane.
     * 
     * @param textPane The target JTextPane for the actions of the toolbar.
     * @return Toolbar instance for this text pane
     */
    public static JToolBar getToolBar(final JTextPane textPane) {
        // The favorites combo is filled before the toolbar is handed out. This also creates the
        // combo if it does not exist yet.
        getFactory(textPane).updateFavoritesCombo();
        return getFactory(textPane).guiModule.getToolBar("defaultToolbar");
    }

    /**
     * Returns a toolbar for operators or functions.
     * 
     * @param textPane The target JTextPane for the actions of the toolbar.
     * @return Toolbar instance for this text pane.
     */
    public static JToolBar getOperatorToolBar(final JTextPane textPane) {
        return getFactory(textPane).guiModule.getToolBar("operatorToolbar");                
    }
    
    
    /**
     * Returns the toolbar with the given name from the toolbar configuration.
     * @param textPane The target JTextPane for the actions of the toolbar.
     * @param pathToConfigXML Name of the toolbar.
     * @return Toolbar instance for this text pane.
     */
    public static JToolBar getCusromToolBar(final JTextPane textPane, final String pathToConfigXML) {
        // The argument is looked up as a toolbar name in the configuration loaded when the pane
        // was created.
        return getFactory(textPane).guiModule.getToolBar(pathToConfigXML);
    }
    
    /**
     * Returns a label whose visibility changes automatically to indicate if the text of {@code textPane} is
     * invalid Chemical Terms. It calls
     * the {@link beldetia.jep.Evaluator#compile() compile() } method of {@code Evaluator} with a 0.5 sec time lag to avoid
     * heavy computation on each keystroke. It is up to developers to include the
     * label in their dialogs.
     * 
     * @param textPane The target JTextPane.
     * @return Automated label to display validation results of Chemical Terms in the text pane.
     */
    public static JLabel getValidationResultLabel(final JTextPane textPane) {
        return getValidationResultLabel(textPane, Context.MOLECULE);
    }
    
    /**
     * Returns a label whose visibility changes automatically to indicate if the text of {@code textPane} is
     * invalid Chemical Terms. It calls
     * the {@link beldetia.jep.Evaluator#compile() compile() } method of {@code Evaluator} with a 0.5 sec time lag to avoid
     * heavy computation on each keystroke. It is up to developers to include the
     * label in their dialogs.
     * 
     * @param textPane The target JTextPane.
     * @return Automated label to display validation results of Chemical Terms in the text pane.
     */
    public static JLabel getValidationResultLabelForReactionContext(final JTextPane textPane) {
        return getValidationResultLabel(textPane, Context.REACTION);
    }
    
    /**
     * It is up to developers to include the
     * label in their dialogs.
     * 
     * @param textPane The target JTextPane.
     * @param context Context of the Chemical Terms Input.
     * @return Automated label to display validation results of Chemical Terms in the text pane.
     */
    public static JLabel getValidationResultLabel(final JTextPane textPane, final Context context) {
        switch (context) {
            case REACTION:
                return getFactory(textPane).getValidationResultLabel(ReactionContext.class);
            case MOLECULE:
            default:
                return getFactory(textPane).getValidationResultLabel(MolContext.class);
        }
        
    }
    

    /**
     * Throws IllegalArgumentException for any pane not registered by createChemicalTermsTextPane,
     * null included.
     */
    private static CodeAssistFactory getFactory(final JTextPane tp) {
        final CodeAssistFactory result = factoryMap.get(tp);
        if (result == null) {
            throw new IllegalArgumentException("textPane not created with this factory.");
        }
        return result;
    }
    
    /**
     * Updates all the favorite combo boxes that has been created. It should be used if the
     * favorite list is updated, so all the combo boxes can be updated.
     */
    private static void updateAllFavoritesComboBoxes() {
        // This calls getFavoritesComboBox in each factory, so a combo is created even for panes
        // that never asked for one.
        for (Map.Entry<JTextPane, CodeAssistFactory> keyValue: factoryMap.entrySet()) {
            keyValue.getValue().updateFavoritesCombo();
        }
    }
    
    /**
     * Rereads the macros and updates all the macro completion lists that have been created.
     */    
    private static void updateAllMacros() {
        // Rereads the shared helper before refreshing, so every pane receives the same list.
        macrosHelper.readMacros();
        for (Map.Entry<JTextPane, CodeAssistFactory> keyValue: factoryMap.entrySet()) {
            keyValue.getValue().updateMacrosCompletion();
        }
    }
    
    /**
     * Constructor of the factory is private.
     */
    private CodeAssistFactory(final CodeAssistDataProvider cadp, 
                              final String initialText, 
                              final String placeholder, 
                              final boolean autoPopup, 
                              final String toolBarConfig,
                              final boolean strictMode) {
        try {
            // The configuration path is resolved by the class loader, so it is given without a
            // leading slash.
            final InputStream toolbarConfigStream = CodeAssistFactory.class.getClassLoader().getResourceAsStream(toolBarConfig);
            guiModule = new GUIModule(new DefaultModuleConfiguration(toolbarConfigStream));
            // The configurer hands this factory to every CodeAssistAction in the module's
            // toolbars.
            guiModule.addConfigurer(new ToolBarActionConfigurer(this));
        } catch (ConfigurationException e) {
            System.err.println("Can not initialize toolbar.");
            e.printStackTrace();
        }
        codeAssist = new CodeAssist(cadp, initialText, placeholder, strictMode);
        codeAssist.setAutoPopup(autoPopup);
        
        getTextPane().addMouseWheelListener(new MouseWheelListener() {            
            @Override
            public void mouseWheelMoved(final MouseWheelEvent e) {
                if (e.isControlDown()) {
                    // Ctrl plus the wheel changes the font size by one point per notch, never
                    // below 5. Rotation toward the user is positive and enlarges the text; for
                    // example, 12 with one such notch becomes 13.
                    codeAssist.setFontSize(Math.max(codeAssist.getFontSize() + e.getWheelRotation(), 5));
                }
            }
        });
        
        getTextPane().addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.isControlDown()) {
                    // VK_EQUALS is accepted alongside VK_PLUS and VK_ADD because on many layouts
                    // plus shares the equals key.
                    if ((e.getKeyCode() == KeyEvent.VK_PLUS) ||
                            (e.getKeyCode() == KeyEvent.VK_ADD) ||
                            (e.getKeyCode() == KeyEvent.VK_EQUALS)) {
                        codeAssist.setFontSize(Math.max(codeAssist.getFontSize() + 2, 5));
                    } else if ((e.getKeyCode() == KeyEvent.VK_MINUS) ||
                            (e.getKeyCode() == KeyEvent.VK_SUBTRACT)) {
                        // Keyboard zoom steps by 2 points with a floor of 5. For example, size 6
                        // with Ctrl and minus becomes max(4, 5) = 5.
                        codeAssist.setFontSize(Math.max(codeAssist.getFontSize() - 2, 5));
                    }
                }
            }
        });
        
    }

    private JTextPane getTextPane() {
        return codeAssist.getTextPane();
    }

    /**
     * Returns a combo box of favorite items to enable the insertion of frequently used functions.
     * 
     * @return Frequently used items.
     */
    public JComboBox getFavoritesComboBox() {
        // The combo is created lazily, once per factory, and the item listener is attached only
        // here.
        if (favoritesComboBox == null) {
            favoritesComboBox = new JComboBox();
            favoritesComboBox.setRenderer(new CompletionItemCellRenderer());
            favoritesComboBox.addItemListener(new ItemListener() {
                
                public void itemStateChanged(final ItemEvent ie) {
                    // Index 0 is always the prompt entry. Limiting the check to other indices
                    // ignores the SELECTED events fired when the combo is refilled or reset to the
                    // prompt.
                    if (ie.getStateChange() == ItemEvent.SELECTED && 
                            favoritesComboBox.getSelectedIndex() != 0) {
                        getFunctionsPanel().updateFunctions(codeAssist.getDataProvider());
                        getFunctionsPanel().set((Completable) favoritesComboBox.getSelectedItem());
                        getFunctionsDialog().pack();
                        getFunctionsDialog().setLocationRelativeTo(null);
                        getFunctionsDialog().setVisible(true);
                        // Resetting to the prompt lets the same favorite be picked again and fire
                        // a new selection event. When the dialog is modal, this line runs only
                        // after the dialog closes.
                        favoritesComboBox.setSelectedIndex(0);
                    }
                }
            });
            
        }
        return favoritesComboBox;
    }

    private JLabel getValidationResultLabel(final Class<? extends ChemContext> compilerContext) {
        // The label, its timer and its document listener are built only on the first call. Later
        // calls return the same label and keep the context class given the first time.
        if (validationResultLabel == null) {
            validationResultLabel = new JLabel() {

                private static final long serialVersionUID = -604645898511661544L;

                @Override
                protected void paintComponent(final Graphics g) {
                    // A missing "decorated" client property counts as decorated. Only a value
                    // other than "true" turns the rounded background off.
                    if (getClientProperty("decorated") == null || 
                            getClientProperty("decorated").equals("true")) {
                        
                        // Drawing on a copy keeps the antialiasing hint and colour changes out of
                        // the Graphics that super.paintComponent uses afterwards.
                        final Graphics2D g2 = (Graphics2D) g.create();
                        
                        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        
                        //paint a nice rounded rectangle label
                        g2.setColor(getBackground());
                        // Width and height minus one keep the outline inside the component bounds.
                        // 15 is the corner arc diameter for both fill and outline.
                        g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 15, 15);
                        
                        g2.setColor(Color.GRAY);
                        g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 15, 15);
                        g2.dispose();
                    }
                    
                    super.paintComponent(g);
                }
                
            };
            validationResultLabel.setIcon(iconMap.get(ERROR));
            validationResultLabel.setText(ERROR_MESSAGE);

            // The timer fires once 500 ms after it is started or restarted and then stops itself.
            // Compilation therefore runs only after typing has paused for half a second, not on
            // every keystroke.
            final Timer timer = new Timer(500, new ActionListener() {
                @Override
                public synchronized void actionPerformed(final ActionEvent e) {
                    final Timer tmr = (Timer) e.getSource();
                    new Thread(new Runnable() {
                        public void run() {
                            boolean valid = true;
                            try {
                                Evaluator ev = new Evaluator();
                                ev.compile(codeAssist.getTextPane().getText(), compilerContext);
                            } catch (Throwable ignore) {
                                valid = false;
                            } finally {
                                // The label is visible only while the text fails to compile. It
                                // stays hidden for valid input.
                                validationResultLabel.setVisible(!valid);
                                tmr.stop();
                            }
                        }
                    }).run();
                }
            });

            getTextPane().getDocument().addDocumentListener(new DocumentListener() {

                private void handleChanges(final DocumentEvent e) {
                    // Every insert, remove or attribute change pushes the pending check back by a
                    // full 500 ms, so a burst of edits yields a single compile.
                    timer.restart();
                }

                @Override
                public void changedUpdate(final DocumentEvent e) {
                    handleChanges(e);
                }

                @Override
                public void insertUpdate(final DocumentEvent e) {
                    handleChanges(e);
                }

                @Override
                public void removeUpdate(final DocumentEvent e) {
                    handleChanges(e);
                }
            });

            // Starting the timer here also validates the text already in the pane. An invalid
            // initial text shows the label without waiting for an edit.
            timer.start();
        }
        return validationResultLabel;
    }

    private FavoritesManagerPanel getFavoritesPanel() {
        if (favoritesPanel == null) {
            favoritesPanel = new FavoritesManagerPanel(favoritesHelper, ACCEPT_FAVORITES_ACTION, CANCEL_FAVORITES_ACTION);
        }
        return favoritesPanel;
    }

    private FunctionSelectorPanel getFunctionsPanel() {
        if (functionsPanel == null) {
            functionsPanel = new FunctionSelectorPanel(favoritesHelper, ACCEPT_FUNCTION_ACTION, CANCEL_FUNCTION_ACTION);
        }
        return functionsPanel;
    }

    private MacroManagerPanel getMacrosPanel() {
        if (macrosPanel == null) {
            macrosPanel = new MacroManagerPanel(macrosHelper, ACCEPT_MACROS_ACTION, CANCEL_MACROS_ACTION);
            
        }
        return macrosPanel;
    }

    private JDialog getMacrosDialog() {
        if (macrosDialog == null) {
            // The dialog is owned by the pane's window, and modal, when the pane sits in a Frame
            // or Dialog. Otherwise it is an unowned, non-modal dialog. The choice is made each
            // time the dialog is created.
            final Window w = SwingUtilities.getWindowAncestor(codeAssist.getTextPane());
            if (w instanceof Frame) {
                macrosDialog = new JDialog((Frame) w, true);
            } else if (w instanceof Dialog) {
                macrosDialog = new JDialog((Dialog) w, true);
            } else {
                macrosDialog = new JDialog();
            }
            macrosDialog.setTitle(MACROS_DIALOG_TITLE);
            macrosDialog.setContentPane(getMacrosPanel());
        }
        return macrosDialog;
    }

    private JDialog getFavoritesDialog() {
        if (favoritesDialog == null) {
            // The owner and modality rule is the same as for the macros dialog.
            final Window w = SwingUtilities.getWindowAncestor(codeAssist.getTextPane());
            if (w instanceof Frame) {
                favoritesDialog = new JDialog((Frame) w, true);
            } else if (w instanceof Dialog) {
                favoritesDialog = new JDialog((Dialog) w, true);
            } else {
                favoritesDialog = new JDialog();
            }
            favoritesDialog.setTitle(FAVORITES_DIALOG_TITLE);
            favoritesDialog.setContentPane(getFavoritesPanel());
        }
        return favoritesDialog;
    }

    private JDialog getFunctionsDialog() {
        if (functionsDialog == null) {
            // The owner and modality rule is the same as for the macros dialog.
            final Window w = SwingUtilities.getWindowAncestor(codeAssist.getTextPane());
            if (w instanceof Frame) {
                functionsDialog = new JDialog((Frame) w, true);
            } else if (w instanceof Dialog) {
                functionsDialog = new JDialog((Dialog) w, true);
            } else {
                functionsDialog = new JDialog();
            }
            functionsDialog.setTitle(FUNCTIONS_DIALOG_TITLE);
            functionsDialog.setContentPane(getFunctionsPanel());
            
        }
        return functionsDialog;
    }
    
    private void updateMacrosCompletion() {
        final List<Completable> toRemove = new ArrayList<>();
        // The scan only collects items and removal comes afterwards, so the provider's items are
        // not changed while its iterator is open. Only items that are both of USER_DEFINED type
        // and UserDefinedCompletable instances are dropped; all others stay.
        for (final Iterator<Completable> it = codeAssist.getDataProvider().getItemIterator(); it.hasNext();) {
            final Completable next = it.next();
            if (next.getType() == CompletableType.USER_DEFINED && next instanceof UserDefinedCompletable) {
                toRemove.add(next);
            }
        }
        
        for (Completable c: toRemove) {
            codeAssist.getDataProvider().removeItem(c);
        }

        // Every current macro is added back. After each refresh the completion list holds the
        // macros helper's current list.
        for (final Iterator<Completable> it = macrosHelper.getMacros().iterator(); it.hasNext();) {
            codeAssist.getDataProvider().addItem(it.next());
        }
    }

    /**
     * Rebuilds the combo from the shared favorites list. Entry 0 is always a prompt string, and
     * entries 1..n are the Completable items that the item listener casts.
     */
    private void updateFavoritesCombo() {
        final List<Completable> allFavorites = favoritesHelper.getFavorites();
        ((DefaultComboBoxModel) getFavoritesComboBox().getModel()).removeAllElements();

        // With no favorites the combo holds only the prompt, so no selection can open the
        // functions dialog.
        if (allFavorites.size() == 0) {
            getFavoritesComboBox().addItem("Manage favorites...");
        } else {
            getFavoritesComboBox().addItem("Pick a favorite...");
            for (Iterator<Completable> it = allFavorites.iterator(); it.hasNext();) {
                getFavoritesComboBox().addItem(it.next());
            }
        }
    }
    
    /**
     * Shows the dialog for managing the favorite Chemical Terms functions.
     */
    public void showManageFavoritesDialog() {
        // The panel is refreshed from this pane's items and the shared favorites each time the
        // dialog opens.
        getFavoritesPanel().updateFunctions(codeAssist.getDataProvider());
        getFavoritesPanel().updateFavorites();
        // This dialog gets a fixed 600x500 size, while the other dialogs are packed to their
        // content.
        getFavoritesDialog().setSize(600, 500);
        getFavoritesDialog().setLocationRelativeTo(null);
        getFavoritesDialog().setVisible(true);
    }

    /**
     * Shows the dialog for managing the macros.
     */
    public void showManageMacrosDialog() {
        getMacrosPanel().updateMacros();
        getMacrosDialog().pack();
        getMacrosDialog().setLocationRelativeTo(null);
        getMacrosDialog().setVisible(true);
    }

    /**
     * Shows the dialog for inserting a Chemical Terms function.
     */
    public void showInsertFunctionDialog() {
        // The panel is refreshed and reset before each showing, whereas the favorites combo sets a
        // chosen function instead of resetting.
        getFunctionsPanel().updateFunctions(codeAssist.getDataProvider());
        getFunctionsPanel().reset();
        getFunctionsDialog().pack();
        getFunctionsDialog().setLocationRelativeTo(null);
        getFunctionsDialog().setVisible(true);
    }

    /**
     * Saves the selected text of the text pane as a macro.
     */
    public void saveAsMacro() {
        getMacrosPanel().updateMacros();
        // getSelectedText gives null when nothing is selected; the value is passed on as is.
        getMacrosPanel().saveAsMacro(codeAssist.getTextPane().getSelectedText());
        getMacrosDialog().pack();
        getMacrosDialog().setLocationRelativeTo(null);
        getMacrosDialog().setVisible(true);
    }
    
    /**
     * Inserts the given completion item. The insertion point is at the caret position. The selected
     * text will be replaced by the inserted text.
     * 
     * @param completion The completion item to insert.
     */
    public void insertText(final String completion) {
        final JTextPane tp = codeAssist.getTextPane();
        // A non-empty selection is deleted first, so the completion takes its place.
        if (tp.getSelectionEnd() - tp.getSelectionStart() > 0) {
            try {
                tp.getDocument().remove(tp.getSelectionStart(), tp.getSelectionEnd() - tp.getSelectionStart());
            } catch (BadLocationException ex) {
            }     
        }
        
        final StringBuffer sb = new StringBuffer();
        
        // A space goes before the completion when the character left of the caret is not
        // whitespace, and after it when the character at the caret is not whitespace. For example,
        // "abc" with the caret at 1 and completion "f" becomes "a f bc".
        if (tp.getCaretPosition() > 0 && 
                !Character.isWhitespace(tp.getText().charAt(tp.getCaretPosition() - 1))) {
            sb.append(" ");
        }
        
        sb.append(completion);
        
        if (tp.getCaretPosition() < tp.getText().length() - 1 &&
                !Character.isWhitespace(tp.getText().charAt(tp.getCaretPosition()))) {
            sb.append(" ");
        }
        
        try {
            // A BadLocationException here leaves the document unchanged and is not reported.
            tp.getDocument().insertString(tp.getCaretPosition(), sb.toString(), null);
        } catch (BadLocationException ex) {
            
        }
    }
       
    /**
     * Closes the functions dialog and inserts the text of the selected function at the caret position.
     */
    private final Action ACCEPT_FUNCTION_ACTION = new AbstractAction() {

        private static final long serialVersionUID = 6968705971254140706L;

        @Override
        public void actionPerformed(final ActionEvent e) {
            // The function text is read before the dialog is disposed. Unlike insertText, it goes
            // in at the caret without any padding spaces.
            String result = getFunctionsPanel().getFunctionText();
            if (functionsDialog != null) {
                functionsDialog.dispose();
            }
            // Dropping the reference makes the next request build a new dialog, choosing the owner
            // window again. The panel itself is kept and reused.
            functionsDialog = null;
            try {
                codeAssist.getTextPane().getDocument().insertString(
                            codeAssist.getTextPane().getCaretPosition(), result, null);
            } catch (BadLocationException ignore) {
            }
        }
    };

    private final Action CANCEL_FUNCTION_ACTION = new AbstractAction() {

        private static final long serialVersionUID = 6493661092625267013L;

        @Override
        public void actionPerformed(final ActionEvent e) {
            if (functionsDialog != null) {
                functionsDialog.dispose();
            }
            functionsDialog = null;
        }
    };

    private final Action ACCEPT_FAVORITES_ACTION = new AbstractAction() {

        private static final long serialVersionUID = 6493661092625267013L;

        @Override
        public void actionPerformed(final ActionEvent e) {
            if (favoritesDialog != null) {
                favoritesDialog.dispose();
            }
            favoritesDialog = null;
            // The favorites helper is static and shared by every factory. The saved list is
            // therefore pushed into the combo of every registered pane.
            favoritesHelper.writeFavorites();
            updateAllFavoritesComboBoxes();
        }
    };

    private final Action CANCEL_FAVORITES_ACTION = new AbstractAction() {

        private static final long serialVersionUID = 8588342046522269230L;

        @Override
        public void actionPerformed(final ActionEvent e) {
            if (favoritesDialog != null) {
                favoritesDialog.dispose();
            }
            favoritesDialog = null;

            // Discard changes made in the favorite menu
            favoritesHelper.readFavorites();
        }
    };

    private final Action ACCEPT_MACROS_ACTION = new AbstractAction() {
        private static final long serialVersionUID = 8588342046522269230L;

        @Override
        public void actionPerformed(final ActionEvent e) {

            if (macrosDialog != null) {
                macrosDialog.dispose();
            }
            macrosDialog = null;
        // Macros are saved first, then reread and loaded into the completion list of every
        // registered pane.
        macrosHelper.writeMacros();
        updateAllMacros();
        }
    };

    private final Action CANCEL_MACROS_ACTION = new AbstractAction() {
        private static final long serialVersionUID = 6226861784531376856L;

        @Override
        public void actionPerformed(final ActionEvent e) {
            if (macrosDialog != null) {
                macrosDialog.dispose();
            }
            macrosDialog = null;
            // Discard changes made in the macros menu
            macrosHelper.readMacros();
        }
    };

    private GUIModule guiModule = null;
    private CodeAssist codeAssist = null;
    private JComboBox favoritesComboBox = null;
    private FavoritesManagerPanel favoritesPanel = null;
    private MacroManagerPanel macrosPanel = null;
    private FunctionSelectorPanel functionsPanel = null;
    private JLabel validationResultLabel = null;

    private JDialog macrosDialog = null;
    private JDialog favoritesDialog = null;
    private JDialog functionsDialog = null;

    /**
     * This class is responsible for configuring every toolbar component with this
     * factory instance.
     */
    private static class ToolBarActionConfigurer implements Configurer {

        private CodeAssistFactory instance = null;

        public ToolBarActionConfigurer(final CodeAssistFactory instance) {
            this.instance = instance;
        }
        
        @Override
        public void configure(Object toolbarComponent) {
            // Only CodeAssistAction components receive the factory; all other toolbar components
            // are left unchanged.
            if (toolbarComponent instanceof CodeAssistAction) {
                final Action a = (Action) toolbarComponent;
                // Actions read their factory back from their own properties under this key.
                a.putValue(PROPERTY_KEY_FACTORY_INSTANCE, instance);
            }
        }
    }
}
