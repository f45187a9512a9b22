package beldetia.marvin.uif.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.uif.builder.DefaultConfigurationProvider;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import org.junit.Before;
import org.junit.Test;

/**
 * Builds a GUI module from a configuration and an action set (TestPanel.xml and
 * TestPanelActions.xml beside this class), the way the sketcher builds its own: the menus, tool
 * bar and pop-up named in the configuration are made, their items run the actions, and a keyboard
 * shortcut reaches its action.
 */
public class GUIModuleTest {

    /** The ids of the actions that ran, in order. */
    static final List<String> RUN = new ArrayList<String>();

    public static class OpenAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            RUN.add("open");
        }
    }

    public static class CloseAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            RUN.add("close");
        }
    }

    public static class CopyAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            RUN.add("copy");
        }
    }

    /** A panel whose key bindings can be tried without a focused window. */
    static class KeyPanel extends JPanel {
        boolean press(String key) {
            KeyStroke ks = KeyStroke.getKeyStroke(key);
            KeyEvent e = new KeyEvent(this, KeyEvent.KEY_PRESSED, 0L, ks.getModifiers(),
                    ks.getKeyCode(), KeyEvent.CHAR_UNDEFINED);
            return processKeyBinding(ks, e, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, true);
        }
    }

    private GUIModule module;

    @Before
    public void setUp() throws Exception {
        RUN.clear();
        ModuleConfiguration conf = new DefaultConfigurationProvider().getConfiguration(
                GUIModuleTest.class, "TestPanel.xml", "TestPanelActions.xml");
        module = new GUIModule(conf);
    }

    /** Opens a lazily filled menu and returns its components. */
    private static Component[] open(JMenu menu) {
        menu.setSelected(true);
        menu.setSelected(false);
        return menu.getMenuComponents();
    }

    @Test
    public void configurationBuildsTheMenusItNames() {
        JMenuBar bar = module.getMenuBar();
        assertEquals(2, bar.getMenuCount());
        JMenu file = bar.getMenu(0);
        JMenu edit = bar.getMenu(1);
        assertEquals("File", file.getText());
        assertEquals('F', file.getMnemonic());
        assertEquals("Edit", edit.getText());

        Component[] items = open(file);
        assertEquals(3, items.length);
        assertEquals("Open...", ((JMenuItem) items[0]).getText());
        assertTrue(items[1] instanceof JSeparator);
        assertEquals("Close", ((JMenuItem) items[2]).getText());
        // the shortcut of the action is shown on its menu item
        assertEquals(KeyStroke.getKeyStroke("ctrl O"), ((JMenuItem) items[0]).getAccelerator());
        assertNull(((JMenuItem) items[2]).getAccelerator());

        items = open(edit);
        assertEquals(2, items.length);
        assertEquals("Copy", ((JMenuItem) items[0]).getText());
        JMenu more = (JMenu) items[1];
        assertEquals("More", more.getText());
        assertEquals("Open...", ((JMenuItem) open(more)[0]).getText());

        // the items run their actions; the same action is shared by both places it stands in
        ((JMenuItem) items[0]).doClick();
        ((JMenuItem) open(file)[2]).doClick();
        ((JMenuItem) more.getMenuComponent(0)).doClick();
        assertEquals("[copy, close, open]", RUN.toString());
        assertSame(((JMenuItem) file.getMenuComponent(0)).getAction(),
                ((JMenuItem) more.getMenuComponent(0)).getAction());
    }

    @Test
    public void toolBarAndPopup() {
        JToolBar tb = module.getToolBar("general");
        List<JButton> buttons = new ArrayList<JButton>();
        for (Component c : tb.getComponents()) {
            // the tool bar's own overflow arrow has no tool tip
            if (c instanceof JButton && ((JButton) c).getToolTipText() != null) {
                buttons.add((JButton) c);
            }
        }
        assertEquals(2, buttons.size());
        assertEquals("Copy (Ctrl+Shift+C)", buttons.get(1).getToolTipText());
        buttons.get(1).doClick();
        assertEquals("[copy]", RUN.toString());

        JPopupMenu popup = module.createPopupController("edit").getComponent();
        assertEquals(2, popup.getComponentCount());
        assertEquals("Close", ((JMenuItem) popup.getComponent(1)).getText());
        ((JMenuItem) popup.getComponent(1)).doClick();
        assertEquals("[copy, close]", RUN.toString());
    }

    @Test
    public void shortcutReachesItsAction() {
        KeyPanel panel = new KeyPanel();
        module.bindComponent(panel);
        assertTrue(panel.press("ctrl shift C"));
        assertTrue(panel.press("ctrl O"));
        assertEquals("[copy, open]", RUN.toString());
        // a key without a shortcut runs nothing
        assertTrue(!panel.press("ctrl shift X"));
        module.unbindComponent(panel);
        assertTrue(!panel.press("ctrl O"));
        assertEquals("[copy, open]", RUN.toString());
    }
}
