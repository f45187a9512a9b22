/*
 * Keeps the sketch panel's template configuration: which template sets exist, their order, which
 * ones feed the template toolbar, and which ones supply molecules for 2D cleaning. All settings
 * live in one Properties object. Its defaults are the built-in sets, initTemplateSets loads the
 * saved file over them and registers every set with the shared TemplateLibrary singleton, and each
 * setter writes keys such as "<set>.toolbar" or "<set>.index" back before saveTemplateSettings
 * stores them. Panel parameters (tmplsN, ttmplsN, xtmpls) can replace, remove or show sets through
 * setTemplateParameter and setToolbarTemplateParameter. Toolbar contents are rebuilt on a
 * background thread that locks the library, walks the set tree recursively and pushes templates
 * into the TemplatePresentationModel, which the toolbar listens to. init must run before the
 * setters, since it creates the properties and the model they write to.
 */
package beldetia.marvin.sketch.swing.templates;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.TemplateDialogFactory;
import beldetia.marvin.sketch.templates.Template;
import beldetia.marvin.sketch.templates.TemplateLibrary;
import beldetia.marvin.sketch.templates.TemplateSet;
import beldetia.marvin.sketch.templates.TemplateSetLocation;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.swing.JOptionPane;

public class TemplateHandler
{
    /**
     * Values of templateBehavior. They are saved as plain integers under the "behavior" key, so
     * renumbering them changes how saved settings are read back.
     */
    public static final int AS_DEFINED = 0;
    public static final int PERFORM_2D_CLEAN = 1;
    public static final int PERFORM_3D_CLEAN = 2;
    
    /**
     * Parameter group 128 is reserved for My Templates, so MYTEMPLATES_KEY is "tmpls128".
     * setProperties() scans only groups 0 to 127, so it never treats this key as an ordinary set.
     */
    public static final int MYTEMPLATES_GROUP_INDEX = 128;
    public static final String MYTEMPLATES_KEY = "tmpls" + MYTEMPLATES_GROUP_INDEX;
    /**
     * Marker that may precede the My Templates location in the tmpls128 value; it is stripped
     * before the location reaches the library.
     */
    public static final String DEFAULT_MY_TEMPLATES_VALUE = "*My Templates*";
    
    /**
     * Static, so turning My Templates off through one panel's isMyTemplatesEnabled parameter
     * disables adding, removing and resetting for every handler in the same JVM.
     */
    public static boolean myTemplatesEnabled = true;
    
    /**
     * Created in init(). The toolbar registers as its listener, and the background validator fills
     * it with toolbar templates.
     */
    private TemplatePresentationModel templatePresentationModel = null;

    private SketchPanel sketchPanel;
    private TemplateToolBar templateToolBar;
    private AbstractDialog templateLibraryManager;
    /**
     * Null until init(). Its defaults hold the built-in sets, and its own entries hold saved and
     * changed settings; every setter below writes into it.
     */
    private Properties templateProperties;
    
    /**
     * Becomes true on the first toolbar parameter, which hides every set on the toolbar once so
     * that later ttmpls parameters alone decide what is shown.
     */
    private boolean manualToolbarSetting = false;
    private boolean toolBarCustomizationEnabled = true;
    
    private int templateBehavior = AS_DEFINED;

    /**
     * Default label size passed to the library manager dialog; replaced by the saved labelSize
     * value when one exists.
     */
    private int templateLabelSize = 100;

    /**
     * Sets whose templates serve for 2D cleaning. clean2DMolecules caches their molecules, and
     * clean2DUpdateNeeded marks that cache stale whenever the list changes.
     */
    private ArrayList<TemplateSet> clean2DTemplates = new ArrayList<TemplateSet>();
    private Molecule[] clean2DMolecules = null;
    private boolean clean2DUpdateNeeded = true;

    public TemplateHandler(SketchPanel sketchPanel)
    {
        this.sketchPanel = sketchPanel;
    }

    /**
     * Runs only once, because templateProperties is null only before the first call. The model
     * must exist before initTemplateSettings writes the saved counts into it, and initTemplateSets
     * must come first because it creates templateProperties.
     */
    public void init() 
    {
        if (templateProperties == null) {
            templatePresentationModel = new TemplatePresentationModel(sketchPanel);
            initTemplateSets(true);
            initTemplateSettings();
            initTemplatePresentationModel();
            // Panel parameters win over the saved behavior because they are checked after
            // initTemplateSettings. If both are given, template.2d takes precedence.
            if (sketchPanel.getParameter("template.2d") != null)
            {
                templateBehavior = PERFORM_2D_CLEAN;
            }
            else if (sketchPanel.getParameter("template.3d") != null)
            {
                templateBehavior = PERFORM_3D_CLEAN;
            }
        }
    }

    public int getTemplateBehavior()
    {
        return templateBehavior;
    }

    /**
     * Expects AS_DEFINED, PERFORM_2D_CLEAN or PERFORM_3D_CLEAN. The value is persisted
     * immediately, and the call needs init() to have run, since templateProperties is created
     * there.
     */
    public void setTemplateBehavior(int behavior)
    {
        templateBehavior = behavior;
        templateProperties.setProperty("behavior", "" + templateBehavior);
        
        saveTemplateSettings();
    }

    public int getTemplateLabelSize()
    {
        return templateLabelSize;
    }

    /**
     * The new size goes to the library manager dialog before it is saved. The field is cast to
     * TemplateLibraryManager, so the dialog must have been created by
     * setTemplateLibraryManagerVisible(true).
     */
    public void setTemplateLabelSize(int size)
    {
        templateLabelSize = size;
        final TemplateLibraryManager templateLibraryManager = (TemplateLibraryManager)this.templateLibraryManager;
        templateLibraryManager.setTemplateLabelSize(templateLabelSize);
        templateProperties.setProperty("labelSize", "" + templateLabelSize);
        saveTemplateSettings();
    }

    /**
     * Updates the live model and the saved maxTemplateCount. The same limit caps how many
     * templates each set gives to the toolbar, to 2D cleaning and to the My Templates
     * abbreviations.
     */
    public void setMaxTemplateCount(int count)
    {
    	templatePresentationModel.setMaxTemplateCount(count);
        templateProperties.setProperty("maxTemplateCount", "" + count);
        saveTemplateSettings();
    }

    /**
     * Same pattern as setMaxTemplateCount, stored under maxToolbarTemplateCount, which
     * initTemplateSettings reads back.
     */
    public void setMaxToolBarActionCount(int count)
    {
    	templatePresentationModel.setMaxToolBarActionCount(count);
        templateProperties.setProperty("maxToolbarTemplateCount", "" + count);
        saveTemplateSettings();
    }

    private int getIndex(TemplateSet templateSet)
    {
        return TemplateLibrary.getInstance().getTemplateSetLocationIndex(templateSet);
    }

    /**
     * Swaps a top-level set with the one above it. It returns false and changes nothing when the
     * set is already at index 0, or when its name differs from its location's name, as for a set
     * nested inside another location.
     */
    public boolean moveTemplateSetUp(TemplateSet templateSet)
    {
        TemplateLibrary library = TemplateLibrary.getInstance();
        
        int index = getIndex(templateSet);
        TemplateSetLocation location = library.getTemplateSetLocation(templateSet);
        if (index <= 0 || !location.getName().equals(templateSet.getName())) {
            return false;
        }
        TemplateSetLocation otherlocation = library.getTemplateSetLocation(index - 1);

        // The indexes are read only after replaceTemplateSets, so the saved .index keys record
        // whatever positions the library holds after the swap.
        library.replaceTemplateSets(index, index - 1);

        templateProperties.setProperty(location.getName() + ".index", "" + location.getIndex());
        templateProperties.setProperty(otherlocation.getName() + ".index", "" + otherlocation.getIndex());

        saveTemplateSettings();

        // The validator walks sets in library order, so the toolbar is cleared and rebuilt to
        // match the new order.
        setToolbarTemplateActions();
        return true;
    }

    /**
     * Mirrors moveTemplateSetUp. The lower limit is getTemplateSetCount() - 1, so with 12 sets the
     * set at index 11 cannot move down.
     */
    public boolean moveTemplateSetDown(TemplateSet templateSet)
    {
        TemplateLibrary library = TemplateLibrary.getInstance();

        int index = getIndex(templateSet);
        TemplateSetLocation location = library.getTemplateSetLocation(templateSet);
        if (index == library.getTemplateSetCount() - 1 || !location.getName().equals(templateSet.getName())) {
            return false;
        }
        TemplateSetLocation otherlocation = library.getTemplateSetLocation(index + 1);
        
        library.replaceTemplateSets(index, index + 1);

        templateProperties.setProperty(location.getName() + ".index", "" + location.getIndex());
        templateProperties.setProperty(otherlocation.getName() + ".index", "" + otherlocation.getIndex());

        saveTemplateSettings();

        setToolbarTemplateActions();
        return true;
    }

    /**
     * Rebuilds the cache only while clean2DUpdateNeeded is set. It gathers up to
     * getMaxTemplateCount() templates from each clean-2D set and orders them largest molecule
     * first.
     */
    public Molecule[] getClean2DTemplates() {

        if (clean2DUpdateNeeded == true) {

            ArrayList<Template> templates = new ArrayList<Template>();

            for (TemplateSet set : clean2DTemplates) {
                templates.addAll(set.getTemplates(templatePresentationModel.getMaxTemplateCount()));
            }

            Collections.sort(templates, new Clean2DTemplateComparator());

            clean2DMolecules = new Molecule[templates.size()];

            int i = 0;

            for (Template t : templates) {
                clean2DMolecules[i++] = t.getMolecule();
            }

            clean2DUpdateNeeded = false;

        }

        // A clone is returned so callers cannot reorder or overwrite the cached array; the
        // Molecule objects themselves are shared.
        return (Molecule[])clean2DMolecules.clone();
    }
    
    /**
     * Values are stored as strings and parsed back with Integer.parseInt, so a non-numeric value
     * throws NumberFormatException out of init(). Absent keys leave the field defaults in place.
     */
    private void initTemplateSettings() {
        if (templateProperties.containsKey("labelSize")) {
            templateLabelSize = Integer.parseInt("" + templateProperties.get("labelSize"));
        }
        if (templateProperties.containsKey("behavior")) {
            templateBehavior = Integer.parseInt("" + templateProperties.get("behavior"));
        }
        if (templateProperties.containsKey("maxTemplateCount")) {
        	templatePresentationModel.setMaxTemplateCount(Integer.parseInt("" + templateProperties.get("maxTemplateCount")));
        }
        if (templateProperties.containsKey("maxToolbarTemplateCount")) {
        	templatePresentationModel.setMaxToolBarActionCount(Integer.parseInt("" + templateProperties.get("maxToolbarTemplateCount")));
        }

    }
    
    /**
     * The built-in sets become the Properties defaults, so a saved file only needs what differs.
     * saved is false when reinit rebuilds from the defaults without reading the file.
     */
    private void initTemplateSets(boolean saved) {
        
        templateProperties = new Properties(getDefaultTemplateSets());
        
        // No settings file is read when Environment.UNTRUSTED is set, and saveTemplateSettings
        // then writes nothing either.
        if (saved && !Environment.UNTRUSTED) {
            try {
                InputStream in = DotfileUtil.open("marvin.templates.properties");
                templateProperties.load(in);
            } catch (IOException ioe) {
                // unreadable settings file: the defaults are used
            }
        }
        
        // propertyNames includes default keys, so the built-in sets are registered even when the
        // saved file omits them. The key set belongs to a separate Hashtable, so removing from it
        // below leaves templateProperties unchanged.
        Set<String> keys = stringPropertyNames(templateProperties);
        
        // Dropping "My Templates.name" from the key copy only keeps that set from being
        // registered; its other keys stay in templateProperties.
        String tmpIsEnabled = sketchPanel.getParameter("isMyTemplatesEnabled");
        if (tmpIsEnabled != null && tmpIsEnabled.equals("false")) {
            
            keys.remove("My Templates.name");
            myTemplatesEnabled = false;

        }
        
        Iterator<String> it = keys.iterator();

        // Holds the library lock while sets are added and sorted. The ToolBarActionValidator
        // thread takes the same lock, so it never walks a half-built set list.
        synchronized (TemplateLibrary.getInstance())
        {
            while (it.hasNext()) {
                String key = it.next();
            
                // Only .name keys start a set. For "Rings.name" the base is "Rings", which gives
                // the location from "Rings.location" and, with the defaults, index 2 from
                // "Rings.index". A missing index is passed as -1.
                if (key.endsWith(".name")) {
                    String name = templateProperties.getProperty(key);
                    String keyBase = key.substring(0, key.length() - ".name".length());
                    String location = templateProperties.getProperty(keyBase + ".location");
                    String index = templateProperties.getProperty(keyBase + ".index");
                    int intIndex = index == null ? -1 : Integer.parseInt(index);
                    TemplateLibrary.getInstance().addCustomTemplateSet(name, location, intIndex);
                }
            }
            // Sorting happens once, after every set is added, and the clean-2D list is then built
            // from the sorted library.
            TemplateLibrary.getInstance().sortTemplateSets();
            initClean2DTemplates();
        }
    }

    /**
     * Copies the key names into a Hashtable and returns its key set. The result includes default
     * keys and can be changed without touching the Properties.
     */
    private static Set<String> stringPropertyNames(Properties properties)
    {
        Hashtable<String,String> h = new Hashtable<String,String>();
        for (Enumeration<?> e = properties.propertyNames(); e.hasMoreElements(); ) {
          String key = (String)e.nextElement();
          h.put(key, properties.getProperty(key));
        }
        return h.keySet();
    } 
    
    /**
     * Twelve built-in sets with indexes 1 to 12. Only Generic and My Templates start on the
     * toolbar, and none has a .clean2D key, so no set supplies 2D cleaning templates until one is
     * marked.
     */
    private static Properties getDefaultTemplateSets() {
        Properties defaultSets = new Properties();

        defaultSets.setProperty("Generic.name", "Generic");
        defaultSets.setProperty("Generic.location", "/beldetia/marvin/templates/generic.csmol");
        defaultSets.setProperty("Generic.toolbar", "true");
        defaultSets.setProperty("Generic.index", "1");

        defaultSets.setProperty("Rings.name", "Rings");
        defaultSets.setProperty("Rings.location", "/beldetia/marvin/templates/rings.t");
        defaultSets.setProperty("Rings.toolbar", "false");
        defaultSets.setProperty("Rings.index", "2");

        defaultSets.setProperty("Amino Acids.name", "Amino Acids");
        defaultSets.setProperty("Amino Acids.location", "/beldetia/marvin/templates/aminoacids.t");
        defaultSets.setProperty("Amino Acids.toolbar", "false");
        defaultSets.setProperty("Amino Acids.index", "3");

        defaultSets.setProperty("Aromatics.name", "Aromatics");
        defaultSets.setProperty("Aromatics.location", "/beldetia/marvin/templates/aromatics.t");
        defaultSets.setProperty("Aromatics.toolbar", "false");
        defaultSets.setProperty("Aromatics.index", "4");

        defaultSets.setProperty("Bicyclics.name", "Bicyclics");
        defaultSets.setProperty("Bicyclics.location", "/beldetia/marvin/templates/bicycles.t");
        defaultSets.setProperty("Bicyclics.toolbar", "false");
        defaultSets.setProperty("Bicyclics.index", "5");

        defaultSets.setProperty("Bridged Polycyclics.name", "Bridged Polycyclics");
        defaultSets.setProperty("Bridged Polycyclics.location", "/beldetia/marvin/templates/bridged_polycycles.t");
        defaultSets.setProperty("Bridged Polycyclics.toolbar", "false");
        defaultSets.setProperty("Bridged Polycyclics.index", "6");

        defaultSets.setProperty("Crown Ethers.name", "Crown Ethers");
        defaultSets.setProperty("Crown Ethers.location", "/beldetia/marvin/templates/crown_ethers.t");
        defaultSets.setProperty("Crown Ethers.toolbar", "false");
        defaultSets.setProperty("Crown Ethers.index", "7");

        defaultSets.setProperty("Cycloalkanes.name", "Cycloalkanes");
        defaultSets.setProperty("Cycloalkanes.location", "/beldetia/marvin/templates/cycloalkanes.t");
        defaultSets.setProperty("Cycloalkanes.toolbar", "false");
        defaultSets.setProperty("Cycloalkanes.index", "8");

        defaultSets.setProperty("Heterocycles.name", "Heterocycles");
        defaultSets.setProperty("Heterocycles.location", "/beldetia/marvin/templates/heterocycles.t");
        defaultSets.setProperty("Heterocycles.toolbar", "false");
        defaultSets.setProperty("Heterocycles.index", "9");

        defaultSets.setProperty("Polycyclics.name", "Polycyclics");
        defaultSets.setProperty("Polycyclics.location", "/beldetia/marvin/templates/polycyclics.t");
        defaultSets.setProperty("Polycyclics.toolbar", "false");
        defaultSets.setProperty("Polycyclics.index", "10");

        defaultSets.setProperty("Homology Groups.name", "Homology Groups");
        defaultSets.setProperty("Homology Groups.location", "/beldetia/marvin/templates/homologyGroups.mrv");
        defaultSets.setProperty("Homology Groups.toolbar", "false");
        defaultSets.setProperty("Homology Groups.index", "11");

        // Unlike the other locations, this one is not a path under /beldetia/marvin/templates.
        defaultSets.setProperty("My Templates.name", "My Templates");
        defaultSets.setProperty("My Templates.location", "marvin.mytemplates");
        defaultSets.setProperty("My Templates.toolbar", "true");
        defaultSets.setProperty("My Templates.index", "12");
        
        return defaultSets;
    }

    public TemplateToolBar getTemplateToolBar()
    {
        return templateToolBar;
    }

    public TemplateDisplayOption getToolBarDisplayOptions()
    {
        return templateToolBar.getDisplayOptions();
    }
    
    public AbstractDialog getTemplateLibraryManager()
    {
        return templateLibraryManager;
    }

    /**
     * False both when the dialog was never opened and after it was closed, since closing sets the
     * field to null.
     */
    public boolean isTemplateLibraryManagerVisible() 
    {
    	return templateLibraryManager != null && templateLibraryManager.isVisible();
    }

    /**
     * Each time the dialog is shown, a new one is built by the factory loaded through
     * MarvinModule; if the module cannot be loaded, the call does nothing. The label size is
     * applied before open(), so the dialog starts with the saved size.
     */
    public void setTemplateLibraryManagerVisible(boolean visible) 
    {
        if (visible) {
        	TemplateDialogFactory factory =
        		(TemplateDialogFactory)MarvinModule.load("sketch.swing.TemplateDialogFactoryImpl",
        							   				     sketchPanel);
        	if (factory != null) {
        		factory.setSketchPanel(sketchPanel);
        		templateLibraryManager = (AbstractDialog)factory.createTemplateLibraryDialog();
        		final TemplateLibraryManager templateLibraryManager = (TemplateLibraryManager)this.templateLibraryManager;
        		
        		templateLibraryManager.setTemplateLabelSize(templateLabelSize);
        		this.templateLibraryManager.open();
        	}
        } else {
        	// Closing drops the reference, so the next show creates a new dialog instead of
        	// reusing this one.
        	templateLibraryManager.close();
        	templateLibraryManager = null;
        }
    }
    
    /**
     * Ignored when My Templates is disabled. After adding, the toolbar is rebuilt. Abbreviation
     * groups are refreshed only when the new molecule carries an abbreviation, since only such
     * molecules end up in them.
     */
    public void addToMyTemplates(Molecule template) 
    {
        if (!myTemplatesEnabled) {
            return;
        }
        
        TemplateLibrary.getInstance().addToMyTemplates(template);
        setToolbarTemplateActions();

        if (Template.getAbbreviation(template) != null) {
            setUserAbbreviations();
        }
    }

    public void removeMyTemplate(Template template)
    {
        if (!myTemplatesEnabled) {
            return;
        }
        
        TemplateLibrary.getInstance().removeMyTemplate(template);
        setToolbarTemplateActions();

        if (Template.getAbbreviation(template.getMolecule()) != null) {
            setUserAbbreviations();
        }
    }
    
    /**
     * Abbreviations are refreshed unconditionally here, because a reset may remove any number of
     * abbreviated templates.
     */
    public void resetMyTemplates()
    {
        if (!myTemplatesEnabled) {
            return;
        }
        
    	TemplateLibrary.getInstance().resetMyTemplates();
        setToolbarTemplateActions();
        setUserAbbreviations();
    }

    public TemplatePresentationModel getTemplatePresentationModel()
    {
    	if (templatePresentationModel == null) {
    		initTemplatePresentationModel();
    	}
        return templatePresentationModel;
    }

    /**
     * Clearing happens on the calling thread while refilling happens on a background thread, so
     * for a short time the model holds no toolbar templates.
     */
    private void setToolbarTemplateActions() 
    {
        templatePresentationModel.clearToolbarTemplates();
        validateToolbarActions();
    }
    
    private void validateToolbarActions()
    {
        // A new thread starts for each call; concurrent validators are serialized only by the
        // library lock inside run().
        Thread th = new Thread(new ToolBarActionValidator());
        th.setPriority(Thread.NORM_PRIORITY);
        th.start();
    }
    
    /**
     * Nothing is written when Environment.UNTRUSTED is set. A clone is stored so the Extra
     * Templates keys can be left out of the file without removing them from the live settings.
     */
    private void saveTemplateSettings() {
        if (Environment.UNTRUSTED) {
            return;
        }
        try {
            final Properties tp = (Properties) templateProperties.clone();

            tp.remove("Extra Templates.name");
            tp.remove("Extra Templates.location");
            tp.remove("Extra Templates.toolbar");
            tp.remove("Extra Templates.index");

            OutputStream stream = DotfileUtil.create("marvin.templates.properties");
            // Properties.store writes only entries set directly, not the defaults, so built-in
            // sets appear in the file only after a setter has written their keys.
            tp.store(stream, "Marvin Templates");

        } catch (IOException ioe) {
            // settings are not persisted if the file cannot be written
        }
    }
    
    /**
     * Needs templatePresentationModel to exist, because the new toolbar is registered as its
     * listener; init() creates the model first.
     */
    private void initTemplatePresentationModel()
    {
    	TemplateLibrary library = TemplateLibrary.getInstance();
    	
    	templateToolBar = new TemplateToolBar(sketchPanel);
    	templatePresentationModel.addListener(templateToolBar);
    	templateToolBar.setName("Advanced Templates");
    	
        // The toolbar is registered with the GUI module under this alias and also listens for
        // property changes from the GUI registry.
        final String templateToolbarAlias = "mytemplates";
        sketchPanel.getGUIModule().addCustomToolBar(templateToolbarAlias, templateToolBar);
    	sketchPanel.getGUIModule().getGUIRegistry().addPropertyChangeListener(templateToolBar);
        
        // The tmpls128 parameter may start with the *My Templates* marker; for "*My
        // Templates*foo.mrv" only "foo.mrv" is kept. A missing value and the path
        // beldetia/marvin/templates/custom.t both become an empty string before the library
        // receives them.
        String mytemplatesString = sketchPanel.getParameter(MYTEMPLATES_KEY);
        if (mytemplatesString != null && mytemplatesString.startsWith(DEFAULT_MY_TEMPLATES_VALUE)) {
            mytemplatesString = mytemplatesString.substring(DEFAULT_MY_TEMPLATES_VALUE.length());
        }
        if (mytemplatesString == null) mytemplatesString = "";
        if (mytemplatesString.equals("beldetia/marvin/templates/custom.t")) mytemplatesString = "";
        library.setMyTemplatesProperty(mytemplatesString);
    }

    /**
     * A top-level set, whose name equals its location's name, reads the boolean <name>.toolbar; a
     * missing key yields the string "null", which parseBoolean treats as false. A nested set
     * counts as visible only when <location name>.extratoolbar.<set name> holds exactly that set's
     * location.
     */
    public boolean isTemplateSetVisibleOnToolbar(TemplateSet templateSet) 
    {
        if (templateSet == null) return false;

        TemplateLibrary library = TemplateLibrary.getInstance();
        TemplateSetLocation location = library.getTemplateSetLocation(templateSet);
        
        if (location.getName().equals(templateSet.getName())) {
            return Boolean.parseBoolean("" + templateProperties.getProperty(templateSet.getName() + ".toolbar"));
        } else {
            String value = templateProperties.getProperty(location.getName() + ".extratoolbar." + templateSet.getName());
            return value != null && value.equals(templateSet.getLocation());
        }
    }
    
    /**
     * Keeps the set's current clean-2D flag and changes only its toolbar visibility.
     */
    private boolean setTemplateProperties(TemplateSet templateSet, boolean visibleOnToolbar)
    {
        return setTemplateProperties(templateSet, visibleOnToolbar, isClean2DTemplates(templateSet));
    }
    
    /**
     * Returns false only when the library has no location for the set; otherwise it writes the
     * keys and returns true, even if no value changed. A top-level set gets all five keys
     * rewritten, including its current index.
     */
    private boolean setTemplateProperties(TemplateSet templateSet, boolean visibleOnToolbar, boolean isClean2D)
    {
        TemplateSetLocation location = TemplateLibrary.getInstance().getTemplateSetLocation(templateSet);
        
        if (location == null) return false;

        String name = location.getName();

        if (location.getName().equals(templateSet.getName())) {

            templateProperties.setProperty(name + ".name", name);
            templateProperties.setProperty(name + ".location", location.getLocation());
            templateProperties.setProperty(name + ".toolbar", Boolean.toString(visibleOnToolbar));
            templateProperties.setProperty(name + ".index", "" + location.getIndex());
            templateProperties.setProperty(name + ".clean2D", Boolean.toString(isClean2D));

        } else {
            // For a nested set the stored value is the set's own location, which the readers
            // compare against. Clearing a flag removes the key rather than storing false.
            if (visibleOnToolbar) {
                templateProperties.setProperty(name + ".extratoolbar." + templateSet.getName(), 
                                              templateSet.getLocation());
            } else {
                templateProperties.remove(name + ".extratoolbar." + templateSet.getName());
            }
            if (isClean2D) {
                templateProperties.setProperty(name + ".extraclean2D." + templateSet.getName(), 
                                              templateSet.getLocation());
            } else {
                templateProperties.remove(name + ".extraclean2D." + templateSet.getName());
            }
        }

        return true;
    }
    
    /**
     * The save flag lets callers make several changes and save once. The toolbar is rebuilt
     * whether or not anything was saved.
     */
    public void setTemplateSetVisibleOnToolbar(
            TemplateSet templateSet, boolean visibleOnToolbar, boolean save) {
        
        boolean changed = setTemplateProperties(templateSet, visibleOnToolbar);

        if (changed && save) {
            saveTemplateSettings();
        }

        setToolbarTemplateActions();
    }

    /**
     * Same two-case lookup as isTemplateSetVisibleOnToolbar, but using the .clean2D and
     * .extraclean2D. keys.
     */
    public boolean isClean2DTemplates(TemplateSet templateSet) 
    {
        if (templateSet == null) return false;

        TemplateLibrary library = TemplateLibrary.getInstance();
        TemplateSetLocation location = library.getTemplateSetLocation(templateSet);
        
        if (location.getName().equals(templateSet.getName())) {
            return Boolean.parseBoolean("" + templateProperties.getProperty(templateSet.getName() + ".clean2D"));
        } else {
            String value = templateProperties.getProperty(location.getName() + ".extraclean2D." + templateSet.getName());
            return value != null && value.equals(templateSet.getLocation());
        }
    }

    /**
     * Keeps the set's toolbar visibility and saves whenever a location exists. It then updates the
     * in-memory list and marks the cached molecules stale, so the next getClean2DTemplates call
     * rebuilds them.
     */
    public void setClean2DTemplates(TemplateSet templateSet, boolean isClean2D)
    {
        boolean changed = setTemplateProperties(templateSet, isTemplateSetVisibleOnToolbar(templateSet), isClean2D);

        if (changed) {
            saveTemplateSettings();
        }

        if (isClean2D) {
            clean2DTemplates.add(templateSet);
        } else {
            clean2DTemplates.remove(templateSet);
        }
        clean2DUpdateNeeded = true;
    }

    /**
     * Builds the list from the current library and every key, defaults included, then forces the
     * molecule cache to be rebuilt.
     */
    private void initClean2DTemplates() {

        initClean2DTemplates(TemplateLibrary.getInstance().getTemplateSets(), stringPropertyNames(templateProperties));
        clean2DUpdateNeeded = true;
    }

    /**
     * Walks the set tree depth-first. A top-level set is added when <name>.clean2D is true. A
     * nested set is looked up in its top-level set by the location stored under <top
     * name>.extraclean2D.<set name>, and is added whenever that key exists.
     */
    private void initClean2DTemplates(ArrayList<TemplateSet> templateSetList, Set<String> existingKeys) {

        for (TemplateSet templateSet : templateSetList) {

            TemplateSet defaultTemplateSet = TemplateLibrary.getInstance().getTemplateSetLocation(templateSet).getTemplateSet();

            if (defaultTemplateSet.getName().equals(templateSet.getName())) {

                String key = templateSet.getName() + ".clean2D";

                if (existingKeys != null && existingKeys.contains(key)) {
                    if (Boolean.parseBoolean("" + templateProperties.getProperty(key))) {
                        clean2DTemplates.add(templateSet);
                    }
                }

            } else {

                String key = defaultTemplateSet.getName() + ".extraclean2D." + templateSet.getName();

                if (existingKeys != null && existingKeys.contains(key)) {

                    String templateSetLocation = (String)templateProperties.getProperty(key);
                       
                    // The set added is the one found at the stored location, not necessarily
                    // templateSet itself.
                    clean2DTemplates.add(defaultTemplateSet.getTemplateSet(templateSetLocation));
                }
            }

            // Recursively check the template library hierarchy
            initClean2DTemplates(templateSet.getTemplateSets(), existingKeys);
        }
    }

    /**
     * Writes both flags at once. Unlike setClean2DTemplates, it leaves the clean2DTemplates list
     * and the toolbar untouched; only the stored properties change.
     */
    public void setTemplateSetProperties(
            TemplateSet templateSet, boolean visibleOnToolbar, boolean isClean2D, boolean save) {
        
        boolean changed = setTemplateProperties(templateSet, visibleOnToolbar, isClean2D);
        if (changed && save) {
            saveTemplateSettings();
        }
    }

    public void reloadTemplateSet(TemplateSet templateSet)
    {
        TemplateLibrary.getInstance().refreshTemplates(templateSet);
    }
    
    /**
     * The abbreviated molecules are handed to the sketch panel as user abbreviation group 0.
     */
    private void setUserAbbreviations()
    {
        Molecule[] molecules = getMoleculesWithAbbreviations();
        sketchPanel.setUsrAbbrevGroups(0, molecules);
    }

    /**
     * My Templates come first, capped at getMaxTemplateCount(), then every template of the
     * Homology Groups set if the library has one. Only templates with a left abbreviation are
     * kept.
     */
    public Molecule[] getMoleculesWithAbbreviations()
    {
        TemplateLibrary library = TemplateLibrary.getInstance();
        TemplateSet myTemplates = library.getMyTemplates();

        ArrayList<Molecule> molecules = new ArrayList<Molecule>();
        if (myTemplates != null) {
            ArrayList<Template> myTemplateList = myTemplates.getTemplates(templatePresentationModel.getMaxTemplateCount());
            if (myTemplateList.isEmpty()) {
                library.setMyTemplates(myTemplateList, true);
            }
            molecules.addAll(getMoleculesFromTemplates(myTemplateList));
        }

        TemplateSetLocation templateSetLocation = library.getTemplateSetLocation("Homology Groups");
        if (templateSetLocation!=null) {
            molecules.addAll(getMoleculesFromTemplates(templateSetLocation.getTemplateSet().getTemplates()));    
        }

        return molecules.toArray(new Molecule[molecules.size()]);
    }

    private ArrayList<Molecule> getMoleculesFromTemplates(ArrayList<Template> templates) {
        ArrayList<Molecule> result = new ArrayList<Molecule>(templates.size());
        for (Template template : templates) {
            if (template.getLeftAbbreviation()!=null) {
                result.add(template.getMolecule());
            }
        }

        return result;
    }

    /**
     * Empties the library and rebuilds it from the built-in defaults only, without reading the
     * saved file, so parameter-defined sets start from a known base.
     */
    private void reinit() {
        TemplateLibrary.getInstance().clear();
        initTemplateSets(false);
    }

    /**
     * Sets the template sets to those described in the parameters of the sketch panel.
     */
    public void setProperties() {

        // reinit runs at most once, and only when at least one tmpls or ttmpls parameter exists.
        // With tmpls0 and ttmpls3, the library is rebuilt before tmpls0 is applied; with neither,
        // the saved configuration stays.
        boolean init = false;

        // Group 128 (MYTEMPLATES_GROUP_INDEX) is excluded, since initTemplatePresentationModel
        // reads it instead. For each index, tmpls is applied before ttmpls.
        for (int i = 0; i < MYTEMPLATES_GROUP_INDEX; i++) {

            String templateSet;

            if ((templateSet = sketchPanel.getParameter("tmpls" + i)) != null) {
                if (!init) {
                    init = true;
                    reinit();
                }
                setTemplateParameter("tmpls" + i, templateSet);
            }

            if ((templateSet = sketchPanel.getParameter("ttmpls" + i)) != null) {
                if (!init) {
                    init = true;
                    reinit();
                }
                setToolbarTemplateParameter("ttmpls" + i, templateSet);
            }
        }

        String templateToolbarCustomizationEnabled;
        if ((templateToolbarCustomizationEnabled = sketchPanel.getParameter("templateToolbarCustomizable")) != null) {
            setToolbarCustomizationEnabled(Boolean.valueOf(templateToolbarCustomizationEnabled));
        }
    
        String extraTemplateLocation;
        // The xtmpls value gets the *Extra Templates* marker prefixed before parsing, and its
        // position comes from getTemplateSetIndex.
        if ((extraTemplateLocation = sketchPanel.getParameter("xtmpls")) != null) {
            setTemplateParameter("xtmpls", "*Extra Templates*" + extraTemplateLocation);
        }

        // Toolbar templates are cleared and rebuilt only after every parameter is applied; then
        // the model is given the library singleton.
        templatePresentationModel.clearToolbarTemplates();
        validateToolbarActions();

        templatePresentationModel.setTemplateLibrary(TemplateLibrary.getInstance());
    }

    /**
     * Loads the templates described by the given properties object.
     * @param properties A properties object describing the templates.
     */
    public void setProperties(Properties properties) {

        // init() does nothing if the handler is already initialized, so these properties are
        // applied on top of the current library without reinit.
        init();
        Enumeration<?> propertyNames = properties.propertyNames();
        TemplateLibrary library = TemplateLibrary.getInstance();

        while (propertyNames.hasMoreElements()) {

            String key = (String)propertyNames.nextElement();
            String value = properties.getProperty(key);

            // tmpls128 is checked before the general tmpls prefix, so it is never treated as a
            // numbered set. The first 14 characters of its value, the length of the *My Templates*
            // marker, are dropped.
            if (key.equals(MYTEMPLATES_KEY)) {
                library.setMyTemplatesProperty(value.substring(DEFAULT_MY_TEMPLATES_VALUE.length()));
            } else if (key.startsWith("tmpls")) {
                setTemplateParameter(key, value);
            } else if (key.startsWith("ttmpls")) {
                setToolbarTemplateParameter(key, value);
            } else if ("xtmpls".equals(key)) {
                setTemplateParameter(key, "*Extra Templates*" + value);
            } else if (key.startsWith("templateToolbarCustomizable".toLowerCase())) {
                setToolbarCustomizationEnabled(Boolean.valueOf(value));
            }
        }
    }

    /**
     * The first two tokens of the value are taken as set name and location. The set at the key's
     * index is replaced only when the location is non-blank and differs from the one already
     * there, and only then is it marked visible on the toolbar.
     */
    public void setToolbarTemplateParameter(String key, String parameter) {

        MStringTokenizer tokenizer = new MStringTokenizer(parameter);
        String name = tokenizer.nextToken();
        String location = tokenizer.nextToken();
        boolean visibleOnToolbar = false;
        TemplateLibrary library = TemplateLibrary.getInstance();
        int index = getTemplateSetIndex(key);

        TemplateSetLocation currentSetLocation = null;
        if (index >= 0 && index < library.getTemplateSetCount()) {
            currentSetLocation = library.getTemplateSetLocation(index);
        }
        
        if (location != null && !"".equals(location.trim()) && 
                (currentSetLocation != null && !currentSetLocation.getLocation().equals(location))) {
            library.setTemplateSet(index, name, location);
            visibleOnToolbar = true;
        } 
        // On the first toolbar parameter, every top-level set is hidden once, so later calls only
        // turn individual sets on.
        if (!manualToolbarSetting) {
            manualToolbarSetting = true;
            for (int i = 0; i < library.getTemplateSetCount(); i++) {
                TemplateSet templateSet = library.getTemplateSet(i);
                setTemplateProperties(templateSet, false);
            }
        }
        // getTemplateSet(index) is called without the range check used above, so the index must
        // name an existing set.
        TemplateSet templateSet = library.getTemplateSet(index);
        setTemplateProperties(templateSet, visibleOnToolbar);
    }

    /**
     * Parses like setToolbarTemplateParameter. A differing non-blank location replaces the set at
     * the key's index. A blank, missing or identical location removes the existing set there, and
     * an index with no set changes nothing.
     */
    public void setTemplateParameter(String key, String parameter) {
        
        MStringTokenizer tokenizer = new MStringTokenizer(parameter);
        String name = tokenizer.nextToken();
        String location = tokenizer.nextToken();
        TemplateLibrary library = TemplateLibrary.getInstance();
        int index = getTemplateSetIndex(key);

        TemplateSetLocation currentSetLocation = null;
        if (index >= 0 && index < library.getTemplateSetCount()) {
            currentSetLocation = library.getTemplateSetLocation(index);
        }
        
        if (location != null && !"".equals(location.trim()) && 
                (currentSetLocation != null && !currentSetLocation.getLocation().equals(location)) ) {
            library.setTemplateSet(index, name, location);
        } else if (currentSetLocation != null) {
            library.removeTemplateSet(index);
        }
    }
     
    /**
     * Only stored and reported here; it is set from the templateToolbarCustomizable parameter.
     */
    public boolean isToolBarCustomizationEnabled() {
        return toolBarCustomizationEnabled;
    }
 
    public void setToolbarCustomizationEnabled(boolean toolBarCustomizationEnabled) {
        this.toolBarCustomizationEnabled = toolBarCustomizationEnabled;
    }
     
    public void closeWindows() {}

    public void setEnabled(boolean enabled) {}

    /**
     * Maps parameter keys to library positions: "tmpls5" gives 5 and "ttmpls3" gives 3. xtmpls
     * reuses the Extra Templates position if that set exists, otherwise the count, one past the
     * last set; any other key also yields the count. A non-numeric suffix makes Integer.valueOf
     * throw NumberFormatException.
     */
    private static int getTemplateSetIndex(String key) {
        if (key.startsWith("tmpls")) {
            return Integer.valueOf(key.substring("tmpls".length()));
        }
        if (key.startsWith("ttmpls")) {
            return Integer.valueOf(key.substring("ttmpls".length()));
        } 
        if (key.equals("xtmpls")) {
            TemplateSetLocation location = TemplateLibrary.getInstance().getTemplateSetLocation("Extra Templates");
            return  location == null ? 
                    TemplateLibrary.getInstance().getTemplateSetCount() : location.getIndex();
        }
            
        return TemplateLibrary.getInstance().getTemplateSetCount();
    }

    /**
     * Nothing is added unless checkExistingTemplateSets returns 0, meaning no overlapping set
     * exists or the user agreed to replace it. The new set starts off the toolbar with index -1,
     * and sorting then places it among the others.
     */
    public void addTemplateSet(String name, String location) {
        
        if (checkExistingTemplateSets(location) != 0) return;
        TemplateLibrary.getInstance().addCustomTemplateSet(name, location, -1);
        TemplateLibrary.getInstance().sortTemplateSets();
        
        templateProperties.put(name + ".name", name);
        templateProperties.put(name + ".location", location);
        templateProperties.put(name + ".toolbar", "false");
        templateProperties.put(name + ".index", "-1");

        saveTemplateSettings();
    }

    /**
     * Compares only top-level sets and stops at the first overlap, returning 0 to proceed and -1
     * to abort. An identical path also starts with itself, so an exact duplicate falls into the
     * first branch and brings up the replace prompt.
     */
    private int checkExistingTemplateSets(String location) {

        String newSetLocationCleaned = TemplateSetLocation.getValidPath(location);

        for (TemplateSet templateSet : TemplateLibrary.getInstance().getTemplateSets()) {

            // Example: an existing /t/rings with a new /t gives the replace prompt, while an
            // existing /t with a new /t/rings gives the already-exists warning.
            if (templateSet.getLocation().startsWith(newSetLocationCleaned)) {

                // Configured template set location lies below the new template set location
                int choiceThreeWays = confirmReplaceTemplateSet(templateSet, newSetLocationCleaned);
                if (choiceThreeWays == 0) {
                    removeTemplateSet(templateSet);
                }
                return choiceThreeWays;
            } 
            
            if (newSetLocationCleaned.startsWith(templateSet.getLocation())) {

                // Configured template set location is the same or above the new template set location
                notifyTemplateSetAlreadyExists(templateSet);
                return -1;
            }
        }
        
        return 0;
    }

    /**
     * JOptionPane.YES_OPTION is 0. No and closing the dialog both map to -1, so only an explicit
     * Yes removes the existing set.
     */
    private int confirmReplaceTemplateSet(TemplateSet templateSetPresent, String newSetLocationCleaned) {
        int actionId = JOptionPane.showConfirmDialog(templateLibraryManager,
                "The Library already contains a template set that resides under the selected location.\n" +
                "You need to remove it before you can add the new template set.\n\n" +
                "Do you wish to replace the template set located at '" + templateSetPresent.getLocation() + "' " +
                "with the new template set located at '" + newSetLocationCleaned + "'?",
                "Confirm replace template set", JOptionPane.YES_NO_OPTION);
        
        return actionId == 0 ? 0 : -1;
    }

    private void notifyTemplateSetAlreadyExists(TemplateSet templateSetPresent) {
        JOptionPane.showMessageDialog(templateLibraryManager, 
                "A template set named '" + templateSetPresent.getName() + "' containing the selected path already exists in the Library.",
                "Cannot add template set", JOptionPane.WARNING_MESSAGE);
    }
    
    /**
     * Synchronized on the handler, not the library. Only the four base keys are removed; the set's
     * .clean2D key stays in the settings.
     */
    public synchronized void removeTemplateSet(TemplateSet templateSet) {

        TemplateLibrary library = TemplateLibrary.getInstance();
        library.removeTemplateSet(templateSet);

        templateProperties.remove(templateSet.getName() + ".name");
        templateProperties.remove(templateSet.getName() + ".location");
        templateProperties.remove(templateSet.getName() + ".toolbar");
        templateProperties.remove(templateSet.getName() + ".index");

        saveTemplateSettings();
    }
    
    /**
     * Rebuilds toolbar templates off the calling thread. It only adds templates, so callers clear
     * the model before starting it.
     */
    private class ToolBarActionValidator implements Runnable
    {
        public ToolBarActionValidator() {}

        public void run()
        {
            // Locks the library as initTemplateSets does, so the set tree is not rebuilt by it
            // during the walk. The key set is a snapshot taken once at the start.
            synchronized (TemplateLibrary.getInstance())
            {
                validateToolbarActions(
                        TemplateLibrary.getInstance().getTemplateSets(), 
                        stringPropertyNames(templateProperties));
            }
        }
        
        /**
         * Depth-first over the set tree. A top-level set contributes when <name>.toolbar exists
         * and is true. A nested entry contributes the set found at the location stored under <top
         * name>.extratoolbar.<set name>.
         */
        private void validateToolbarActions(ArrayList<TemplateSet> templateSetList, final Set<String> keysSet)
        {
            for (TemplateSet templateSet : templateSetList) {
                TemplateSetLocation defaultLocation = TemplateLibrary.getInstance().getTemplateSetLocation(templateSet);
                TemplateSet defaultTemplateSet = defaultLocation.getTemplateSet();
                if (defaultTemplateSet.getName().equals(templateSet.getName())) {
                    String key = templateSet.getName() + ".toolbar";
                    if (keysSet != null && keysSet.contains(key) && 
                            Boolean.parseBoolean((String) templateProperties.getProperty(key))) {
                        addTemplatesToToolBar(templateSet);
                    }
                } else {
                    String key = defaultTemplateSet.getName() + ".extratoolbar." + templateSet.getName();
                    if (keysSet != null && keysSet.contains(key)) {
                        String templateSetLocation = (String) templateProperties.getProperty(key);
                        TemplateSet myTemplateSet = defaultTemplateSet.getTemplateSet(templateSetLocation);
                        addTemplatesToToolBar(myTemplateSet);
                    }
                }
                validateToolbarActions(templateSet.getTemplateSets(), keysSet);
            }
        }

        /**
         * Each set adds at most getMaxTemplateCount() templates, passed to the model in the order
         * the set returns them.
         */
        private void addTemplatesToToolBar(TemplateSet templateSet)
        {
            ArrayList<Template> templates = templateSet.getTemplates(templatePresentationModel.getMaxTemplateCount());
            templatePresentationModel.addToolbarTemplates(templates);
        }
    }
    
    /**
     * Orders templates by descending atom count. For 10 and 6 atoms, compareTo gives 1, which is
     * negated to -1, so the 10-atom template sorts first. Equal counts give 0, and
     * Collections.sort is stable, so those templates keep their collected order.
     */
    private static class Clean2DTemplateComparator implements Comparator<Template> {
        public int compare(Template t1, Template t2) {
            return -1 * (((Integer) t1.getMolecule().getAtomCount()).compareTo(t2.getMolecule().getAtomCount()));
        }
    }
}
