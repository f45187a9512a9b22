/*
 * Sets up the Swing menus, toolbars, popups and page-navigation actions of a sketch panel, and
 * reads and writes the user's customization and shortcut files. The constructor picks a
 * configuration provider from the menu resource name and installs its configuration, while the
 * view-button menu bar is built lazily from a separate resource through the same provider.
 * Personalization paths come from a directory template whose placeholders are expanded to the home
 * or dot directory and a version. Reading searches the current version first and then each
 * compatible version listed in a properties file; writing always targets the current version
 * through a temp file that is then renamed.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.CommonStatusBar;
import beldetia.marvin.sketch.swing.actions.SketchPanelSetter;
import beldetia.marvin.uif.controller.TopLevelController;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.uif.module.ConfigurationProvider;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.uif.resource.IconRepository;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.util.Environment;
import beldetia.marvin.version.VersionInfo;
import beldetia.util.DotfileUtil;

import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.regex.Matcher;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

public final class SketchGUIModule extends GUIModule implements CommonStatusBar.PageActionProvider{
    /**
     * Placeholders are replaced by plain text after the class loads, so a template set through
     * setPersonalizationDirectory may use USER_HOME, BELDETIA_HOME and VERSION in the same way.
     */
    private static final String      DEFAULT_PERSONALIZATION_DIRECTORY = "%BELDETIA_HOME%/%VERSION%";
    private static final String     DEFAULT_MENU_RESOURCE = "SketchPanel.xml";
    private static final String DEFAULT_ACTION_RESOURCE   = "SketchPanelActions.xml";
    private static final String       VIEW_BUTTON_MENU_RESOURCE = "ViewButtonBarMenu.xml";
    private static final String            CUSTOMIZATION_FILE = "customization.xml";
    private static final String                 SHURTCUT_FILE = "shortcuts.xml";
    private static final String BELDETIA_HOME         = "%BELDETIA_HOME%";
    private static final String   USER_HOME           = "%USER_HOME%";
    private static final String   VERSION             = "%VERSION%";
    /**
     * Filled once when the class loads and never changed afterwards; each entry becomes an extra
     * fallback directory when a template contains VERSION.
     */
    private static final String[] COMPATIBLE_VERSIONS = parseProperties();

    private String menuResource = null;
    private String personalizationDirectory = null;
    private String compiledPersonalizationDirectory = null;

	/**
	 * {@link JMenuBar} for the view buttons.
	 */
	private JMenuBar viewButtonMenuBar;

	private TopLevelController<JMenuBar> viewButtonMenuBarController;

    private final SketchPanel         panel;
    private final ConfigurationProvider   provider;

    /**
     * Reads the semicolon-separated compatible.versions key and trims each entry. If the resource
     * is absent, getResourceAsStream yields null, Properties.load then throws
     * NullPointerException, and the method returns an empty array, so only the current version
     * directory is searched.
     */
    private static String[] parseProperties(){
        Properties p = new Properties();
        InputStream in = null;
        String[] versions;
        try{
            in = SketchGUIModule.class.getResourceAsStream("SketchGUIModule.properties");
            p.load(in);
            versions = p.getProperty("compatible.versions", "").split(";");
            for (int i = 0; i < versions.length; i++) {
                versions[i] = versions[i].trim();
            }
            return versions;
        } catch(NullPointerException ex){
            System.err.println("Missing resource file: SketchGUIModule.properties");
        } catch(IOException ex){
            System.err.println("Missing resource file: SketchGUIModule.properties");
        } finally{
			Utils.close(in);
        }
        return new String[0];
    }

    /**
     * The button factory and configurer are installed before the configuration so that they take
     * part in it. menuResource must be assigned before createProvider runs, because createProvider
     * reads that field.
     */
    public SketchGUIModule(final SketchPanel panel, String menuResource) throws ConfigurationException{
        setButtonFactory(new SketchComponentFactory(panel.getCanvas()));
        addConfigurer(new SketchPanelSetter(panel));
        this.panel = panel;
        this.menuResource = (menuResource != null) ? menuResource : DEFAULT_MENU_RESOURCE;
        provider = createProvider();
        setConfiguration(provider.getConfiguration(SketchPanel.class,
                this.menuResource, 
                DEFAULT_ACTION_RESOURCE));
    }

    public SketchGUIModule(final SketchPanel panel) throws ConfigurationException{
        this(panel, null);
    }

    /**
     * The default menu resource selects the default builder provider, and any other resource
     * selects the simple sketch provider; both are loaded by class name.
     */
    private ConfigurationProvider createProvider(){
        if(DEFAULT_MENU_RESOURCE.equals(menuResource))
            return (ConfigurationProvider)newInstance("beldetia.marvin.uif.builder.DefaultConfigurationProvider");
        return (ConfigurationProvider)newInstance("beldetia.marvin.sketch.swing.SimpleConfigurationProvider");
    }

	/**
	 * Built on first call under the module lock and cached. A configuration failure caches an
	 * empty menu bar, so later calls do not retry.
	 */
	synchronized JMenuBar getViewButtonMenuBar() {
		if (viewButtonMenuBar == null) {
			viewButtonMenuBar = createViewButtonMenuBar();
		}
		return viewButtonMenuBar;
	}

	private JMenuBar createViewButtonMenuBar() {
		try {
			GUIRegistry alternativeGUIRegistry = provider.getRegistry(
					SketchPanel.class, VIEW_BUTTON_MENU_RESOURCE);
			// The controller is kept in a field, so the menu bar it produced stays tied to a live
			// controller for the module's lifetime.
			viewButtonMenuBarController = createFactory(getActions())
					.createMenuBar(alternativeGUIRegistry.getMenuBar());
			return (JMenuBar) viewButtonMenuBarController.getComponent();
		} catch (ConfigurationException e) {
			e.printStackTrace();
			return new JMenuBar();
		}
	}

    /**
     * Returns null for a null file. If opening fails, it waits 50 ms and tries once more, and it
     * returns null if the retry fails or the wait is interrupted, so callers only ever test for
     * null.
     */
    private FileInputStream getFileStream(File f) throws FileNotFoundException{
        FileInputStream fis = null;
		if (f == null) {
			return null;
		}
        try{
            fis = new FileInputStream(f);
        } catch(FileNotFoundException ex){
            try{
                // wait briefly and retry once
                Thread.sleep(50);
            } catch(InterruptedException e){
				return null;
            }
            try{
                fis = new FileInputStream(f);
            } catch(FileNotFoundException e){
				return null;
            }
        }
        return fis;
    }
    
    /**
     * The customization file is applied before the shortcut file. A file that is missing or empty
     * in every searched directory is skipped.
     */
    void loadPersonalisation() throws IOException{
        FileInputStream fis = getFileStream(getConfigFile(CUSTOMIZATION_FILE));
        if (fis != null) {
			loadGUI(fis);
        }
        fis = getFileStream(getConfigFile(SHURTCUT_FILE));
        if(fis != null){
            loadShortcuts(fis);
		}
    }

    /**
     * Both streams are looked up before either is loaded. A null name or an unresolved name is
     * skipped, so one file can be loaded without the other.
     */
    void loadPersonalisation(String configName, String shortcutName) throws IOException {
        InputStream configStream = findInputStream(configName);
        InputStream shortcutStream = findInputStream(shortcutName);
        if (configStream != null) {
            loadGUI(configStream);
        }
        if (shortcutStream != null) {
            loadShortcuts(shortcutStream);
        }
    }

    /**
     * Writes to the current version's directory only, never to a compatible-version directory,
     * creating it if needed.
     */
    synchronized void writePersonalisation() throws IOException{
        OutputStream out = null;
		File wd = new File(getPersonalizationWorkDirectory());
        if(!wd.exists())
            wd.mkdirs();
        File f = new File(wd, CUSTOMIZATION_FILE);
        File tmp = createTempFile(wd, "cus");
        try{
            // Writing to a temp file in the same directory and renaming it afterwards means a
            // write that fails partway leaves the previous file in place. out is set to null after
            // close so the finally block does not close it a second time.
            out = new BufferedOutputStream(new FileOutputStream(tmp));
            saveConfiguration(out);
            out.close();
            out = null;
            rename(tmp, f);
        } finally{
			Utils.close(out);
        }
        f = new File(wd, SHURTCUT_FILE);
        tmp = createTempFile(wd, "sho");
        try{
            out = new BufferedOutputStream(new FileOutputStream(tmp));
            saveShortcutConfiguration(out);
            out.close();
            out = null;
            rename(tmp, f);
        } finally{
			Utils.close(out);
        }
    }

    private File createTempFile(File dir, String prefix) throws IOException{
        // deleteOnExit removes the temp file on JVM exit if the rename did not consume it.
        File tmp = File.createTempFile(prefix, null, dir);
        tmp.deleteOnExit();
        return tmp;
    }

    private void rename(File tmp, File f) throws IOException{
        if(f.exists()){
            f.delete();
        }
        tmp.renameTo(f);
    }

    /**
     * A zero-length file is deleted and reported as absent, so it neither blocks the search nor
     * gets parsed.
     */
    private File getConfigFile(String name){
        File file = getFile(name);
        if(file != null && file.length() == 0){
            file.delete();
			return null;
        }
        return file;
    }

    /**
     * Returns the first existing file in search order, which puts the current version's directory
     * ahead of older compatible ones.
     */
    private File getFile(String name){
        String[] dirs = guessPersonalizationWorkDirectory();
        File file;
        for(int i = 0; i < dirs.length; i++){
            file = new File(dirs[i], name);
            if(file.exists())
                return file;
        }
        return null;
    }

    private InputStream findInputStream(String filename) {
        if(filename == null)
            return null;
        // A resource next to SketchPanel takes precedence over whatever Utils.getInputStream
        // resolves for the same name.
        InputStream in = Environment.getResourceAsStream(SketchPanel.class, filename);
        if(in == null)
            in = Utils.getInputStream(filename);
        return in;
    }

    private void loadShortcuts(InputStream in) throws IOException, FileNotFoundException{
        in = new BufferedInputStream(in);
        loadShortcutConfiguration(in);
		Utils.close(in);
    }

    public synchronized JPopupMenu showPopup(String menuName, MouseEvent evt) {
        return super.showPopup(menuName, new SketchContext(panel), evt);
    }

    private void loadGUI(InputStream in) throws IOException{
        in = new BufferedInputStream(in);
        try{
            loadConfiguration(in);
        } finally{
			Utils.close(in);
        }
    }
    
    /**
     * With no VERSION placeholder, a single directory is returned. Otherwise, for example with two
     * compatible versions, the array holds three paths: the current version first, then each
     * compatible version in file order.
     */
    private String[] guessPersonalizationWorkDirectory(){
        String wd = getCompiledPersonalizationDirectory();
        if(!wd.contains(VERSION)){
            return new String[]{wd};
        }
        String[] workDirectories = new String[COMPATIBLE_VERSIONS.length + 1];
        workDirectories[0] = getPersonalizationWorkDirectory();
        for (int i = 0; i < COMPATIBLE_VERSIONS.length; i++){
            workDirectories[i + 1] = getWorkDirectory(wd, COMPATIBLE_VERSIONS[i]);
        }
        return workDirectories;
    }

    /**
     * Cached on first call. Matcher.quoteReplacement keeps backslashes or dollar signs in the home
     * path from being read as group references, and every '/' is turned into the platform
     * separator.
     */
    private String getCompiledPersonalizationDirectory(){
        if(compiledPersonalizationDirectory == null){
            compiledPersonalizationDirectory = getPersonalizationDirectory().
                replaceAll(USER_HOME, Matcher.quoteReplacement(System.getProperty("user.home")))
                .replaceAll(BELDETIA_HOME, Matcher.quoteReplacement(DotfileUtil.getDotDir().getPath()))
                .replaceAll("/", Matcher.quoteReplacement(File.separator));
        }
        return compiledPersonalizationDirectory;
    }

    private static String getWorkDirectory(String compiledName, String version){
        // Separator characters inside the version become '-', so a version such as 1.2/3 on a
        // '/'-separator system gives the single directory name 1.2-3 rather than a nested path.
        return compiledName.replaceAll(VERSION, Matcher.quoteReplacement(version.replace(File.separatorChar, '-')));
    }

    private String getPersonalizationWorkDirectory(){
        return getWorkDirectory(getCompiledPersonalizationDirectory(), VersionInfo.MARVIN_VERSION);
    }

    void setPersonalizationDirectory(String newDirectory){
        personalizationDirectory = newDirectory;
    }

    private String getPersonalizationDirectory(){
        return (personalizationDirectory != null) ? personalizationDirectory : DEFAULT_PERSONALIZATION_DIRECTORY;
    }

	@Override
    protected void actionsLoaded(){
        // Panel parameters override the label and icons of the transfer action's toolbar face; the
        // icons change only when the repository resolves the named icon.
        if(panel.getParameter("transferButtonText") != null)
            getActions().getActionFace("transfer", "toolbar").setName(panel.getParameter("transferButtonText"));
        if(panel.getParameter("transferButtonIcon") != null){
            Icon icon = IconRepository.getIcon(panel.getParameter("transferButtonIcon"));
            if(icon != null){
                getActions().getActionFace("transfer", "toolbar").setSmallIcon(icon);
                getActions().getActionFace("transfer", "toolbar").setLargeIcon(icon);
            }
        }
        getActions().getAction("lassoSelectMode").isEnabled();
    }

    /**
     * Separators follow the help contents and licenses entries but not about, and an entry is
     * added only when its action is registered.
     */
    public void populateHelpMenu(Container menu){
        addMenuItem(menu, "helpContents", true);
        addMenuItem(menu, "licenses", true);
        addMenuItem(menu, "about", false);
    }

    private void addMenuItem(Container menu, String actionKey, boolean separator){
        if(getActions().getAction(actionKey) != null){
            menu.add(new JMenuItem());
            if(separator)
                menu.add(new JSeparator());
        }
    }

    /**
     * Page actions are looked up by key from the loaded action set for the status bar; each
     * reflects whatever the registry holds for that key.
     */
    public Action getFirstPageAction() {
        return getActions().getAction("firstPage");
    }

    public Action getGoToPageAction() {
        return getActions().getAction("gotoPage");
    }

    public Action getLastPageAction() {
        return getActions().getAction("lastPage");
    }

    public Action getNextPageAction() {
        return getActions().getAction("nextPage");
    }

    public Action getPreviousPageAction() {
        return getActions().getAction("previousPage");
    }
}
