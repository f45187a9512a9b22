/*
 * Shows help pages from a URL in a separate window with back and forward history and a text
 * search. Callers drive it through callback, in this order: "setTitle" (the title is read when the
 * window is built), "setPPanel" (which builds the window and records the panel that shows and
 * hides it), then "showURL" (which builds the contents and displays them). A link on the same host
 * as the first URL loads in the pane and is added to the history. A link to any other host opens
 * in an external browser. history and historyPos together form a browser-style stack that the Back
 * and Forward buttons walk.
 */
package beldetia.marvin.space.gui;

import edu.stanford.ejalbert.BrowserLauncher;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ParentPanelIface;
import beldetia.marvin.version.VersionInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

/**
 * Simple class to get up a Help frame
 */
public class MarvinSpaceHelp implements CallbackIface, WindowListener,
		HyperlinkListener, ActionListener {

	private Window window = null, parent = null;

	private String title = "";

	private JEditorPane htmlPane;

	private URL url;

	private ParentPanelIface ppan;

	private Object[] runArgs = null;

	private Vector history = new Vector();

	/**
	 * -1 means the history is empty; the first addHistory moves it to 0.
	 */
	private int historyPos = -1;

	private JPanel searchPanel;

	private JButton searchButton, backButton, fwdButton;

	private JTextField searchText;

	/**
	 * Document offset where the next findNext starts; it is reset to 0 when the search text
	 * changes or no match is left.
	 */
	private int lastIndex = 0;

	private String lastSearch = null;

	/**
	 * The commands are the ones set on the buttons in createSearchPanel.
	 */
	public void actionPerformed(ActionEvent e) {
		String action = e.getActionCommand();
		if (action.equals("find")) {
			findNext();
		} else if (action.equals("forward")) {
			forward();
		} else if (action.equals("back")) {
			back();
		}
	}

	/**
	 * Unknown commands are ignored.
	 */
	public Object callback(String cmd, Object arg) {
		if (cmd.equals("setTitle")) {
			title = (String) arg;
		} else if (cmd.equals("setPPanel")) {
			setPPanel(arg);
		} else if (cmd.equals("showURL")) {
			showURL(arg);
		}
		return null;
	}

	private void setPPanel(Object arg) {
		ppan = (ParentPanelIface) arg;
		Component c = (Component) ppan;
		Frame f = null;
		Dialog d = null;
		// Walks up the component tree until it reaches the first Frame or Dialog.
		while (c != null && (f == null) && (d == null)) {
			if (c instanceof Frame) {
				f = (Frame) c;
			} else if (c instanceof Dialog) {
				d = (Dialog) c;
			}
			c = c.getParent();
		}
		// getParent has already run on the matched window, so parent holds the container above
		// that Frame or Dialog; it is null when that window is top level.
		parent = (Window) c;
		// Makes a JFrame when a Frame ancestor was found, a JDialog owned by the Dialog otherwise,
		// and null if neither was found.
		window = (f != null) ? (Window) new JFrame(title)
				: (d != null) ? (Window) new JDialog(d, title) : null;
		if (f != null) {
			((Frame) window).setIconImage(f.getIconImage());
		}
	}

	/**
	 * url is kept for the host comparison in hyperlinkUpdate, and only a page that loads is added
	 * to the history. setPPanel must have produced a window first, because its content pane and
	 * ppan are used below.
	 */
	private void showURL(Object arg) {
		URL u = url = (URL) arg;
		htmlPane = new JEditorPane();
		if (setPage(htmlPane, u)) {
			addHistory(u);
		}
		htmlPane.setEditable(false);
		htmlPane.addHyperlinkListener(this);
		JScrollPane htmlView = new JScrollPane(htmlPane);
		htmlView.setPreferredSize(new Dimension(600, 450));
		// The Back, Forward and Find controls are created here, so forward, back and findNext only
		// work after showURL.
		createSearchPanel(new GridBagLayout(), new GridBagConstraints());
		Container c = (window instanceof JFrame) ? ((JFrame) window)
				.getContentPane() : ((JDialog) window).getContentPane();
		GridBagLayout gbl = new GridBagLayout();
		c.setLayout(gbl);
		GridBagConstraints gbc = new GridBagConstraints();

		// Row 0 holds the search bar anchored left, and row 1 holds the page view, which takes all
		// spare space in both directions.
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbl.setConstraints(searchPanel, gbc);
		c.add(searchPanel);

		gbc.gridy = 1;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		gbl.setConstraints(htmlView, gbc);
		c.add(htmlView);

		// pack runs first so the window's size is known when it is centred on parent.
		window.pack();
		window.addWindowListener(this);
		window.setLocationRelativeTo(parent);
		ppan.showWindow(window);
	}

	/**
	 * A single constraints object is reused for every control, so each setting carries over to the
	 * next control unless it is reassigned. Back and Forward start disabled until there is history
	 * to move through.
	 */
	private void createSearchPanel(GridBagLayout gbl, GridBagConstraints gbc) {
		searchPanel = new JPanel();
		searchPanel.setLayout(gbl);

		searchText = new JTextField(25);

		gbc.fill = GridBagConstraints.BOTH;
		searchButton = new JButton("Find");
		searchButton.setActionCommand("find");
		searchButton.addActionListener(this);
		backButton = new JButton("Back");
		backButton.setActionCommand("back");
		backButton.addActionListener(this);
		backButton.setEnabled(false);
		fwdButton = new JButton("Forward");
		fwdButton.setActionCommand("forward");
		fwdButton.addActionListener(this);
		fwdButton.setEnabled(false);

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(1, 1, 1, 3);
		gbl.setConstraints(backButton, gbc);
		searchPanel.add(backButton);

		gbc.gridx = 1;
		gbc.insets = new Insets(1, 1, 1, 5);
		gbl.setConstraints(fwdButton, gbc);
		searchPanel.add(fwdButton);

		gbc.gridx = 2;
		gbc.weightx = 0.5;
		gbc.insets = new Insets(1, 1, 5, 3);
		gbl.setConstraints(searchText, gbc);
		searchPanel.add(searchText);

		gbc.gridx = 3;
		gbc.weightx = 0.0;
		gbc.insets = new Insets(1, 1, 1, 1);
		gbl.setConstraints(searchButton, gbc);
		searchPanel.add(searchButton);

		// The fixed size stops the bar from stretching with the window.
		Dimension d = new Dimension(400, 50);
		searchPanel.setPreferredSize(d);
		searchPanel.setMinimumSize(d);
		searchPanel.setMaximumSize(d);
	}

	/**
	 * Picks the content type from the extension; other extensions keep the pane's current type. If
	 * loading fails, a red error message is shown and false is returned, so the caller skips the
	 * history update.
	 */
	private boolean setPage(JEditorPane htmlPane, URL url) {
		String urlString = url.toString();
		if (urlString.endsWith(".txt")) {
			htmlPane.setContentType("text/plain");
		} else if (urlString.endsWith(".html")) {
			htmlPane.setContentType("text/html");
		}
		// Resets the cursor, because a hand cursor set over a link would otherwise stay after the
		// page changes.
		htmlPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		try {
			htmlPane.setPage(url);
		} catch (IOException ioe) {
			StringBuffer sb = new StringBuffer();
			sb.append("<html><body>");
			sb.append("<font SIZE=\"+2\" COLOR=\"#ff0000\">");
			sb.append("Cannot load page ");
			sb.append(url.toString());
			sb.append("</font></body></html>");
			htmlPane.setContentType("text/html");
			htmlPane.setText(sb.toString());
			return false;
		}
		return true;
	}

	public void windowOpened(WindowEvent we) {
	}

	/**
	 * The help window is hidden and unregistered through the parent panel rather than directly.
	 */
	public void windowClosing(WindowEvent we) {
		if (window != null) {
			ppan.hideWindow(window);
			ppan.unregWindow(window);
		}
	}

	public void windowClosed(WindowEvent we) {
	}

	public void windowIconified(WindowEvent we) {
	}

	public void windowDeiconified(WindowEvent we) {
	}

	public void windowActivated(WindowEvent we) {
	}

	public void windowDeactivated(WindowEvent we) {
	}

	/**
	 * Activated frame links are handled by the HTML document itself. Other links are first passed
	 * through getOnlineVersion and then split by host. Entering and leaving a link swaps the
	 * cursor.
	 */
	public void hyperlinkUpdate(HyperlinkEvent e) {
		JEditorPane htmlPane = (JEditorPane) e.getSource();
		HyperlinkEvent.EventType etype = e.getEventType();
		if (etype == HyperlinkEvent.EventType.ACTIVATED) {
			if (e instanceof HTMLFrameHyperlinkEvent) {
				((HTMLDocument) htmlPane.getDocument())
						.processHTMLFrameHyperlinkEvent(
								(HTMLFrameHyperlinkEvent) e);
			} else {
				URL u = e.getURL();
				u = getOnlineVersion(u); // get the appropriate http url
				if (u.getHost().equals(url.getHost())) {
					if (setPage(htmlPane, u)) {
						addHistory(u);
						// A new page clears the forward entries in addHistory, so Forward is
						// disabled and Back becomes available.
						backButton.setEnabled(true);
						fwdButton.setEnabled(false);
					}
				} else { // if it's an external link then open a new browser
					try {
						BrowserLauncher.openURL(u.toString());
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		} else if (etype == HyperlinkEvent.EventType.ENTERED) {
			htmlPane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		} else if (etype == HyperlinkEvent.EventType.EXITED) {
			htmlPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * Cuts off any entries after the current one and then appends. Example: with [A,B,C] at
	 * position 0, addHistory(D) sets the position to 1 and the size to 1, leaving [A], then
	 * appends D, giving [A,D] at position 1.
	 */
	public void addHistory(URL u) {
		history.setSize(++historyPos);
		history.addElement(u);
	}

	/**
	 * There is no bounds check; it is only reachable while Forward is enabled, which means
	 * historyPos is below size - 1.
	 */
	public void forward() {
		historyPos++;
		setPage(htmlPane, (URL) history.elementAt(historyPos));
		backButton.setEnabled(true);
		if (historyPos == (history.size() - 1)) {
			fwdButton.setEnabled(false);
		}
	}

	/**
	 * Moves back without adding to the history. Forward is always re-enabled, and Back is disabled
	 * once the first entry is reached.
	 */
	public void back() {
		if (historyPos > 0) {
			historyPos--;
			setPage(htmlPane, (URL) history.elementAt(historyPos));
		}
		fwdButton.setEnabled(true);
		if (historyPos == 0) {
			backButton.setEnabled(false);
		}
	}

	/**
	 * The search ignores case because both texts are lowercased, and each hit moves lastIndex past
	 * the match. Example: in "abcabc", "bc" matches at 1 (lastIndex 3), then at 4 (lastIndex 6);
	 * the next search finds nothing, shows the message and restarts at 0.
	 */
	public void findNext() {
		String s = searchText.getText();
		if (!s.equals(lastSearch)) {
			lastIndex = 0;
		}
		lastSearch = s;
		String text = null;
		try {
			text = htmlPane.getDocument().getText(0,
					htmlPane.getDocument().getLength());
		} catch (BadLocationException e) {
		}
		s = s.toLowerCase();
		int ind = text.toLowerCase().indexOf(s, lastIndex);
		if (ind >= 0) {
			lastIndex = ind + s.length();
			htmlPane.select(ind, lastIndex);
			htmlPane.getCaret().setSelectionVisible(true);
		} else if (ind == -1) {
			lastIndex = 0;
			JOptionPane
					.showMessageDialog(
							window,
							"No more occurences found.\nClick Find again to restart search at the beginning of the document.",
							"Message", JOptionPane.INFORMATION_MESSAGE);
			htmlPane.getCaret().setSelectionVisible(false);
		}
	}

	/**
	 * This function maps a jar:file url that cannot be read locally to an
	 * online http url.
	 */
	private static URL getOnlineVersion(URL url) {
		// The version selects the versioned archive folder tried first below.
		String version = VersionInfo.MARVIN_VERSION;
		String u = url.toString();
		// Only URLs that point into a jar file are remapped.
		if (!u.startsWith("jar:file:")) {
			return url;
		}

		try { // if the file can be read locally then use it
			// If the content can be read, the local jar entry is used as is.
			url.getContent();
			return url;
		} catch (IOException e) {
		}

		// Keeps the path after "!", the entry inside the jar. For example,
		// "jar:file:/a/b.jar!/help/x.html" gives "/help/x.html".
		String path = u.substring(u.indexOf("!") + 1);
		URL ret = null;
		try {
			ret = new URL("http://www.helpsite.example/marvin-archive/" + version
					+ "/marvin" + path);
			// Probes the versioned archive; on any failure it falls back to the unversioned site
			// address, which is not probed, and a malformed address returns the original URL.
			ret.getContent();
		} catch (Exception e) {
			try {
				ret = new URL("http://www.helpsite.example" + "/marvin" + path);
			} catch (MalformedURLException e1) {
				ret = url;
			}
		}
		return ret;
	}
}
