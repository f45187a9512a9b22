/*
 * Loads each document tool's menu configuration XML from the classpath into a GUIModule, adding a
 * resource bundle configurer when one is named, then looks the listed action ids up in that
 * module. For each id the check requires a "File" first menu and an action whose class is nested
 * in AlchemistApplication, whose public static ACTION_ID equals the id, and which has a name. The
 * single test runs this over five configurations: four must offer all five document actions, and
 * the toxicity viewer only open and exit.
 */
package beldetia.alchemist;

import static org.junit.Assert.assertEquals;

import beldetia.marvin.uif.action.support.BundleBasedConfigurer;
import beldetia.marvin.uif.builder.DefaultModuleConfiguration;
import beldetia.marvin.uif.module.GUIModule;

import java.util.ResourceBundle;

import javax.swing.Action;

import org.junit.Test;

/**
 * The desktop tools that keep documents (the configuration builders, the molecule file editor,
 * the Metabolizer and the toxicity viewer) reach their open and save handlers only through the
 * application's document actions in their menu configurations; read here as
 * AlchemistApplication.setMenuResources reads them.
 */
public class AlchemistMenusTest {

    private static final String[] DOCUMENT_ACTIONS = {"newDocument", "openDocument", "saveDocument", "saveDocumentAs", "exitApplication"};

    /**
     * When a bundle is given, it is added as a configurer before any action is looked up, so
     * action names can come from it; a null bundle skips this for the configurations that need
     * none.
     */
    private static void assertDocumentActions(String path, String bundle, String... ids) throws Exception {
        GUIModule module = new GUIModule(new DefaultModuleConfiguration(ClassLoader.getSystemResource(path).openStream()));
        if (bundle != null) {
            module.getActions().addConfigurer(new BundleBasedConfigurer(ResourceBundle.getBundle(bundle)));
        }
        assertEquals(path, "File", module.getMenuBar().getMenu(0).getText());
        for (String id : ids) {
            Action action = module.getActions().getAction(id);
            // The enclosing class is compared, so an action class declared anywhere other than
            // inside AlchemistApplication fails here.
            assertEquals(path + " " + id, AlchemistApplication.class, action.getClass().getEnclosingClass());
            // getField reads a public static field, so get(null) needs no instance; a missing
            // field ends the test with NoSuchFieldException rather than an assertion message.
            assertEquals(path + " " + id, id, action.getClass().getField("ACTION_ID").get(null));
            assertEquals(path + " " + id, true, action.getValue(Action.NAME) != null);
        }
    }

    @Test
    public void documentWindowsOfferTheirDocumentActions() throws Exception {
        assertDocumentActions("beldetia/alchemist/configbuilder/standardizer/StandardizerConfigBuilderAlchemistMenuConfiguration.xml",
                null, DOCUMENT_ACTIONS);
        assertDocumentActions("beldetia/alchemist/configbuilder/structurechecker/StructureCheckerConfigBuilderAlchemistMenuConfiguration.xml",
                null, DOCUMENT_ACTIONS);
        assertDocumentActions("beldetia/alchemist/moleculeeditor/MoleculeFileEditorAlchemistMenuConfiguration.xml",
                "beldetia/alchemist/moleculeeditor/MoleculeFileEditorAlchemistMenuProperties", DOCUMENT_ACTIONS);
        assertDocumentActions("beldetia/alchemist/metabolizer/MetabolizerAlchemistMenuConfiguration.xml",
                "beldetia/alchemist/metabolizer/MetabolizerAlchemistMenuProperties", DOCUMENT_ACTIONS);
        assertDocumentActions("beldetia/alchemist/toxicity/ToxicityViewerAlchemistMenuConfiguration.xml",
                "beldetia/alchemist/toxicity/ToxicityViewerAlchemistMenuProperties", "openDocument", "exitApplication");
    }
}
