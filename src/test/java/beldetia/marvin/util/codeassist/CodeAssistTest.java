/*
 * Drives a Chemical Terms text pane through its own key bindings on the Swing event thread, then
 * checks the completions, the inserted text, the caret, the parameter tip and the validation
 * label. Each UI test builds its pane with show(), which stores the window in frame so that
 * close() can dispose of it afterwards. Without a display, needsScreen() makes JUnit skip the
 * tests instead of failing them. Values are gathered into an Object array inside invokeAndWait and
 * asserted afterwards on the test thread. The CodeAssist behind a pane is reached by reflection
 * through the static factoryMap of CodeAssistFactory.
 */
package beldetia.marvin.util.codeassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * The Chemical Terms editor as a dialog builds it: a pane of CodeAssistFactory in a window, keys
 * fired through the pane's own key bindings, text typed as the key-typed action types it.
 */
public class CodeAssistTest {

    /**
     * Window of the current test, set by show() and disposed in close(); it stays null in
     * strictModeMatchesCase, which builds no pane.
     */
    private JFrame frame;

    @Before
    public void needsScreen() {
        // A JFrame cannot be shown without a display, so the assumption turns every test into a
        // skip there.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    }

    @After
    public void close() throws Exception {
        if (frame != null) {
            // Disposal runs on the event thread and waits, so the window is gone before the next
            // test builds its own.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    frame.dispose();
                }
            });
        }
    }

    /**
     * Call this on the event thread; it overwrites frame, so close() only disposes of the last
     * window shown.
     */
    private JTextPane show(final JTextPane tp) {
        frame = new JFrame();
        frame.getContentPane().add(tp);
        frame.setSize(500, 200);
        frame.setVisible(true);
        return tp;
    }

    private static void press(final JTextPane tp, final KeyStroke ks) {
        // The pane's input map gives the action name bound to the keystroke, and its action map
        // gives the action, which runs directly with no real key event or focus.
        tp.getActionMap().get(tp.getInputMap().get(ks))
            .actionPerformed(new ActionEvent(tp, ActionEvent.ACTION_PERFORMED, null));
    }

    private static void type(final JTextPane tp, final String text) {
        for (int i = 0; i < text.length(); i++) {
            // Inserts one character per call, as the key-typed action does, so document listeners
            // see "ma" as two separate insertions.
            tp.replaceSelection(text.substring(i, i + 1));
        }
    }

    private static List<String> names(final List<Completable> items) {
        final List<String> names = new ArrayList<String>();
        for (Completable c : items) {
            names.add(c.getName());
        }
        return names;
    }

    private static CodeAssist codeAssistOf(final JTextPane tp) throws Exception {
        // factoryMap is a private static map keyed by the text pane, so get(null) reads it without
        // an instance.
        final java.lang.reflect.Field f = CodeAssistFactory.class.getDeclaredField("factoryMap");
        f.setAccessible(true);
        final Object factory = ((java.util.Map<?, ?>) f.get(null)).get(tp);
        // codeAssist is an instance field of the factory found above; if the pane had no entry,
        // factory would be null and this read would throw.
        final java.lang.reflect.Field ca = CodeAssistFactory.class.getDeclaredField("codeAssist");
        ca.setAccessible(true);
        return (CodeAssist) ca.get(factory);
    }

    /**
     * "ma" and Ctrl+Space list the three functions of that prefix; Enter inserts the first with
     * its parentheses and the caret between them; the validation label hides for the valid
     * "mass()" and shows again once the text is broken.
     */
    @Test
    public void completesAFunctionNameAndValidatesTheExpression() throws Exception {
        // Slots: 0 the completion names, 1 the text after Enter, 2 the caret position, 3 the pane
        // for the second step.
        final Object[] result = new Object[4];
        // The latches let the test thread wait for visibility changes of the label, which may
        // arrive after invokeAndWait returns.
        final CountDownLatch hidden = new CountDownLatch(1);
        final CountDownLatch shown = new CountDownLatch(1);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    final JTextPane tp = show(CodeAssistFactory.createChemicalTermsTextPane());
                    type(tp, "ma");
                    press(tp, KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK));
                    result[0] = names(codeAssistOf(tp).getShownCompletions());
                    press(tp, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
                    result[1] = tp.getText();
                    result[2] = tp.getCaretPosition();
                    final JLabel label = CodeAssistFactory.getValidationResultLabel(tp);
                    result[3] = tp;
                    // The listener is added after Enter, so it only sees changes caused by
                    // validating "mass()" and the text typed later.
                    label.addComponentListener(new ComponentAdapter() {
                        public void componentHidden(ComponentEvent e) {
                            hidden.countDown();
                        }

                        public void componentShown(ComponentEvent e) {
                            shown.countDown();
                        }
                    });
                } catch (Exception ex) {
                    // Runnable.run cannot throw checked reflection exceptions, so they are
                    // wrapped; invokeAndWait then reports the failure to the test thread.
                    throw new RuntimeException(ex);
                }
            }
        });
        assertEquals("[mass, match, matchCount]", result[0].toString());
        assertEquals("mass()", result[1]);
        // "mass(" has five characters, so offset 5 lies between the two parentheses.
        assertEquals(5, result[2]);
        assertTrue("valid expression hides the label", hidden.await(10, TimeUnit.SECONDS));

        final JTextPane tp = (JTextPane) result[3];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The caret goes to the end so the text is appended, giving "mass() > mass(" with
                // an unclosed parenthesis.
                tp.setCaretPosition(tp.getDocument().getLength());
                type(tp, " > mass(");
            }
        });
        assertTrue("invalid expression shows the label", shown.await(10, TimeUnit.SECONDS));
    }

    /**
     * A prefix with one match is completed at once, and inside the parentheses the tip shows the
     * parameter being typed; a macro is replaced by its text, the escaped line break of its saved
     * form restored.
     */
    @Test
    public void completesTheOnlyMatchShowsParametersAndExpandsMacros() throws Exception {
        final Object[] result = new Object[5];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    final JTextPane tp = show(CodeAssistFactory.createChemicalTermsTextPane());
                    final CodeAssist ca = codeAssistOf(tp);
                    type(tp, "fie");
                    press(tp, KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK));
                    result[0] = tp.getText();
                    // The completion left the caret inside "field()", where the tip names the
                    // parameter being typed.
                    result[1] = ca.getParameterTip(tp.getCaretPosition());

                    // The fields of the saved macro are separated by tabs; the Java "\\n" is a
                    // backslash followed by n, which expansion turns into a real line break, and
                    // the blank last field leaves the description as "No Description".
                    final Completable macro = CompletableFactory.parseAsMacro("heavy\tmass() > 300\\n&& 1\t ");
                    result[2] = macro.getDescription();
                    // Adding the macro to the pane's own data provider makes it a completion for
                    // "hea".
                    ca.getDataProvider().addItem(macro);
                    tp.setText("");
                    type(tp, "hea");
                    press(tp, KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK));
                    result[3] = tp.getText();
                    result[4] = ca.getParameterTip(tp.getCaretPosition());
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        });
        assertEquals("field()", result[0]);
        assertNotNull(result[1]);
        assertTrue(result[1].toString(), result[1].toString().contains("<b>name: String</b>"));
        assertEquals("No Description", result[2]);
        assertEquals("mass() > 300\n&& 1", result[3]);
        // After the macro text the caret is not inside a function call, so there is no tip.
        assertEquals(null, result[4]);
    }

    /**
     * Strict mode matches the case of the name; otherwise case is ignored.
     */
    @Test
    public void strictModeMatchesCase() throws Exception {
        final CodeAssistDataProvider provider =
            new EvaluatorCodeAssistDataProvider(CodeAssistDataProvider.Context.MOLECULE);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The last constructor argument is the strict flag: when strict, "MA" matches
                // nothing, but it matches the three lowercase names when case is ignored.
                assertTrue(new CodeAssist(provider, null, null, true).getCompletions("MA").isEmpty());
                assertEquals("[mass, match, matchCount]",
                    names(new CodeAssist(provider, null, null, false).getCompletions("MA")).toString());
                assertFalse(new CodeAssist(provider, null, null, true).getCompletions("ma").isEmpty());
            }
        });
    }
}
