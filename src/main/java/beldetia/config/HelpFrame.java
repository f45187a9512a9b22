/*
 * Shows a read-only, scrollable text window: the constructor picks the about text when the topic
 * is exactly "about" and the help text for any other topic, including null, and opens the window
 * at once. The window sizes itself to its text and is disposed, not only hidden, when closed.
 */
package beldetia.config;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * The help and about windows of the configuration editor: "help" shows how the editor is used,
 * "about" what it is.
 */
public class HelpFrame extends JFrame {

    private static final String HELP_TEXT =
        "Configuration Editor\n\n"
        + "File > New opens an empty configuration of the chosen kind; File > Open reads an XML\n"
        + "configuration file, whose schemaLocation attribute names the schema it follows.\n\n"
        + "The tree on the left shows the sections of the configuration. Select a section to edit\n"
        + "its values on the right; right-click a section to add or remove subsections.\n"
        + "Values that have alternatives are chosen with the radio button in front of them.\n"
        + "Structure values are SMILES strings; the Marvin button opens a sketcher to draw them.\n\n"
        + "File > Save writes the configuration as XML; Show XML shows the text that is written.";

    private static final String ABOUT_TEXT =
        "Configuration Editor\n\n"
        + "Edits XML configuration files of the chemistry tools in forms built from their XML\n"
        + "schemas.";

    public HelpFrame(String topic) {
        // equals is called on the literal, so a null topic gives Help rather than failing.
        super("about".equals(topic) ? "About" : "Help");
        JTextArea text = new JTextArea("about".equals(topic) ? ABOUT_TEXT : HELP_TEXT);
        text.setEditable(false);
        // With wrapping off, each line stays as written, and pack sizes the window to the longest
        // line.
        text.setLineWrap(false);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        pack();
        setVisible(true);
    }
}
