/*
 * Builds the licence manager panel and walks its components to reach the JTree. It then checks the
 * tree's shape against LicenseHandler's lists: two fixed entries, then a products node with one
 * child per product plus a trailing plugins node, which has one child per plugin. A second test
 * reads the bad-signature file through LicenseReader and expects the refusal message the window
 * would report.
 */
package beldetia.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.io.File;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;

import org.junit.Test;

public class LicenseManagerGUITest {

    /**
     * Depth-first search returning the first JTree found; each child is tested before its subtree
     * is searched, and null means there is none anywhere below c.
     */
    private static JTree findTree(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JTree) {
                return (JTree) child;
            }
            if (child instanceof Container) {
                JTree t = findTree((Container) child);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    @Test
    public void thePanelListsTheProductsAndThePlugins() {
        JPanel panel = LicenseManagerGUI.createLicenseManagerPanel();
        TreeModel model = findTree(panel).getModel();
        Object root = model.getRoot();
        assertEquals("Install license file", model.getChild(root, 0).toString());
        assertEquals("License overview", model.getChild(root, 1).toString());
        Object products = model.getChild(root, 2);
        int n = model.getChildCount(products);
        // The extra child is the plugins node, which the next line takes as the last child at
        // index n - 1. For example, with 5 products n is 6 and the plugins node is child 5.
        assertEquals(LicenseHandler.getInstance().getProductList(false).size() + 1, n);
        Object plugins = model.getChild(products, n - 1);
        assertEquals(LicenseHandler.getInstance().getPluginList().size(), model.getChildCount(plugins));
    }

    /** What the window shows when a licence file is chosen whose signature does not verify. */
    @Test
    public void aFileWhoseSignatureDoesNotVerifyIsReported() throws Exception {
        String path = new File(getClass().getResource("bad-signature.cxl").toURI()).getPath();
        try {
            LicenseReader.getInstance().readLicensesFromFile(path);
            fail("the file was read as valid");
        } catch (LicenseProcessingException e) {
            // The message is also the assertion text, so a failure shows what was actually
            // reported.
            assertTrue(e.getMessage(), e.getMessage().contains("does not verify"));
        }
    }
}
