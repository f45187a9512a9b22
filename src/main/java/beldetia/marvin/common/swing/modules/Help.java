/*
 * Shows HTML or plain-text help pages in a dialog owned by the Frame or Dialog that encloses a
 * MolPanel, with back/forward history, a case-insensitive find-next search and a back/forward
 * popup menu. The host drives it through callback: "setMolPanel" must come before "showURL",
 * because the latter uses the panel and the dialog created by the former to build the pane, the
 * search bar and the layout. Links on the same host as the URL given to "showURL" load in the pane
 * and extend the history, and other links go to an external browser. history and historyPos are
 * shared by addHistory, back and forward, and the enabled states of the back and forward actions
 * follow that position.
 */
package beldetia.marvin.common.swing.modules;

import edu.stanford.ejalbert.BrowserLauncher;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ActionButton;
import beldetia.marvin.swing.ActionMenuItem;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.CallbackIface;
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
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

/**
 * A simple help browser module.
 */
public class Help implements CallbackIface, WindowListener, HyperlinkListener, MouseListener {
    /**
     * Loaded at class initialization, so a missing bundle makes ResourceBundle.getBundle throw and
     * the class fails to initialize.
     */
    final private static ResourceBundle RESOURCES =
            ResourceBundle.getBundle(Help.class.getName());
    private MolPanel mpan;
    private Window window = null;
    private URL url;
    private JEditorPane htmlPane;
    /**
     * Visited URLs, oldest first; historyPos indexes the page on show and is -1 until a page
     * loads.
     */
    private Vector history = new Vector();
    private int historyPos = -1;
    private JPanel searchPanel;
    private JButton searchButton;
    private JTextField searchText;
    /**
     * Offset in the lowercased document text where the next search begins; it is reset to 0 when
     * the search string changes or no further match is found.
     */
    private int lastIndex = 0;
    private String lastSearch = null;
    /**
     * Created at field initialization, so the buttons and each popup menu share these same Action
     * objects and their enabled state.
     */
    private Action forwardAction = new ForwardAction();
    private Action backAction = new BackAction();
    private Action findNextAction = new FindNextAction();


    /**
     * Synchronous callbacks.
     */
    public Object callback(String cb,Object arg) {

        // Walks up the parent chain and stops at the first Frame or Dialog, which becomes the
        // owner of the help dialog.
        if (cb.equals("setMolPanel")) {
            mpan = (MolPanel)arg;
            Frame f = null;
	    Dialog d = null;
            Component c = mpan;
            while (c != null && f == null && d == null) {
               if (c instanceof Frame) f = (Frame)c;
	       else if (c instanceof Dialog) d = (Dialog)c;
               c = c.getParent();
            }
            window = (f != null) ? new JDialog(f, "Marvin Help"):
		(d != null) ? new JDialog(d, "Marvin Help") : null;
        }
        else if (cb.equals("showURL")) {
            url = (URL)arg;
            htmlPane = new JEditorPane();
            // Only a page that loaded is recorded, so after a failed first load the error page
            // shows and historyPos stays -1.
            if (setPage(htmlPane, url)) {
                addHistory(url);
            }
            htmlPane.setEditable(false);
            htmlPane.addHyperlinkListener(this);
            htmlPane.addMouseListener(this);
            JScrollPane pane = new JScrollPane(htmlPane);
            pane.setPreferredSize(new Dimension(720, 450));

            searchPanel = new JPanel();
            GridBagLayout gbl = new GridBagLayout();
            GridBagConstraints gbc = new GridBagConstraints();
            searchPanel.setLayout(gbl);

            searchText = new JTextField(25);
            searchText.addActionListener(findNextAction);
            gbc.fill = GridBagConstraints.BOTH;
            searchButton = new ActionButton(findNextAction);

            // Both navigation buttons start disabled because the history holds at most one page at
            // this point.
            ActionButton backButton = new ActionButton(backAction);
            backButton.setEnabled(false);
            ActionButton forwardButton = new ActionButton(forwardAction);
            forwardButton.setEnabled(false);

            // The search bar is one row: back, forward, the text field (which takes extra width
            // through weightx 0.5) and the find button.
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.insets = new Insets(1, 1, 1, 3);
            gbl.setConstraints(backButton, gbc);
            searchPanel.add(backButton);

            gbc.gridx = 1;
            gbc.insets = new Insets(1, 1, 1, 5);
            gbl.setConstraints(forwardButton, gbc);
            searchPanel.add(forwardButton);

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
            Dimension dim = new Dimension(400, 50);
            searchPanel.setPreferredSize(dim);
            searchPanel.setMinimumSize(dim);
            searchPanel.setMaximumSize(dim);

            // window is always a JDialog or null here, given how "setMolPanel" creates it.
            Container cont = window instanceof JFrame ?
                        ((JFrame)window).getContentPane() :
                        ((JDialog)window).getContentPane();
            GridBagLayout gbl2 = new GridBagLayout();
            cont.setLayout(gbl2);
            gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.WEST;
            // The search bar sits left-aligned in row 0, and the scroll pane in row 1 takes all
            // extra space.
            gbl2.setConstraints(searchPanel, gbc);
            cont.add(searchPanel);
            gbc.gridy = 1;
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.fill = GridBagConstraints.BOTH;
            gbl2.setConstraints(pane, gbc);
            cont.add(pane);

            window.pack();
            window.addWindowListener(this);
            mpan.showWindow(window);
        }
        return null;
    }
    //------------------------------ private methods ---------------------

    private boolean setPage(JEditorPane p, URL u) {
       // The content type is chosen by URL suffix: ".txt" is plain text and ".html" is HTML, and
       // any other suffix keeps the pane's current type.
       String s = u.toString();
       if (s.endsWith(".txt")) {
	  p.setContentType("text/plain");
       } else if (s.endsWith(".html")) {
          p.setContentType("text/html");
       }
       // Resets the cursor so a hand cursor left from hovering a link does not stay after the page
       // changes.
       p.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
       try {
          p.setPage(u);
       } catch (IOException e) {
          // On a load failure, an inline red HTML message naming the URL replaces the content, and
          // returning false keeps that URL out of the history.
          StringBuffer b = new StringBuffer();
          b.append("<html>");
  	  b.append("<body>");
	  b.append("<font SIZE=\"+2\" COLOR=\"#ff0000\">");
          b.append("Cannot load page ");
          b.append(u.toString());
          b.append("</font>");
	  b.append("</body>");
	  b.append("</html>");
	  p.setContentType("text/html");
	  p.setText(b.toString());
	  return false;	 
       }
       return true;
    }        
    
    
    //------------------------- INTERFACE WindowListener ----------------
    public void windowOpened(WindowEvent e) {}

    public void windowClosing(WindowEvent e) {
        // Only closing acts: the dialog is hidden and unregistered through the MolPanel.
        if (window != null) {
            mpan.hideWindow(window);
            mpan.unregWindow(window);
        }
    }

    public void windowClosed(WindowEvent e) {}

    public void windowIconified(WindowEvent e) {}

    public void windowDeiconified(WindowEvent e) {}

    public void windowActivated(WindowEvent e) {}

    public void windowDeactivated(WindowEvent e) {}

    //---------------------- INTERFACE HyperlinkListener ---------------

    public void hyperlinkUpdate(HyperlinkEvent e) {
        JEditorPane pane = (JEditorPane)(e.getSource());
        HyperlinkEvent.EventType type = e.getEventType();
        if (type == HyperlinkEvent.EventType.ACTIVATED) {
           // Frame hyperlink events are handed to the HTMLDocument so the target frame loads
           // inside the page, without touching the history.
           if (e instanceof HTMLFrameHyperlinkEvent) {
               HTMLFrameHyperlinkEvent  evt = (HTMLFrameHyperlinkEvent)e;
               HTMLDocument doc = (HTMLDocument)pane.getDocument();
               doc.processHTMLFrameHyperlinkEvent(evt);
           } else {
                // The host test compares against the URL given to "showURL", not against the page
                // currently shown.
                URL ourl = getOnlineVersion(e.getURL());
                if (ourl.getHost().equals(url.getHost())) {
                    if (setPage(pane, ourl)) {
                        // A new page drops any forward entries (see addHistory), so forward is
                        // disabled and back enabled.
                        addHistory(ourl);
                        backAction.setEnabled(true);
                        forwardAction.setEnabled(false);
                    }
                } else {
                    try {
                        // we load external URLs in a real browser
                        BrowserLauncher.openURL(ourl.toString());
                    }
                    catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            }
       } else if (type == HyperlinkEvent.EventType.ENTERED) {
          // Hand cursor while over a link and default cursor when leaving it.
          pane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
       } else if (type == HyperlinkEvent.EventType.EXITED) {
          pane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
       }
    }

   //----------------------------MouseListener ------------------------------
   public void mouseEntered(MouseEvent e) {}
   
   public void mouseExited(MouseEvent e) {}

   public void mouseClicked(MouseEvent e) {}

   public void mouseReleased(MouseEvent e) {
        // The popup trigger is checked on both press and release because platforms differ in which
        // mouse event is the trigger.
        if (e.isPopupTrigger() && mpan.arePopupMenusEnabled()) {
            JPopupMenu popup = createPopup();
            popup.show(e.getComponent(), e.getX(), e.getY());
        }
    }

   public void mousePressed(MouseEvent e) {
       if (e.isPopupTrigger() && mpan.arePopupMenusEnabled()) {
           JPopupMenu popup = createPopup();
           popup.setVisible(true);
           popup.show(e.getComponent(), e.getX(), e.getY());
       }
   }

   public JPopupMenu createPopup() {
       JPopupMenu popup = new JPopupMenu();
       popup.add(new ActionMenuItem(backAction));
       popup.add(new ActionMenuItem(forwardAction));
       return popup;
   }


    /**
     * Truncates entries after the current position, then appends. Example: with [A,B,C] at
     * position 0, adding D makes historyPos 1, setSize(1) leaves [A], and the result is [A,D].
     */
    public void addHistory(URL u) {
        history.setSize(++historyPos);
        history.addElement(u);
    }

    public void forward() {
        // Assumes an entry exists after historyPos; only the forward action's enabled state keeps
        // this from being called at the last entry.
        URL u = (URL)history.elementAt(++historyPos);
        setPage(htmlPane, u);
        backAction.setEnabled(true);
        if (historyPos == history.size()-1) {
            forwardAction.setEnabled(false);
        }
    }

    public void back() {
        URL u;
        // Moves only when an earlier entry exists, yet always enables forward, and disables back
        // once the first entry is reached.
        if (historyPos > 0) {
            u = (URL)history.elementAt(--historyPos);
            setPage(htmlPane, u);
        }
        forwardAction.setEnabled(true);
        if (historyPos == 0) {
            backAction.setEnabled(false);
        }
    }

    public void findNext() {
        String searchStr = searchText.getText();
        // A changed search string restarts at the top of the document, and the search ignores case
        // because both strings are lowercased.
        if (!searchStr.equals(lastSearch))
            lastIndex = 0;
        lastSearch = searchStr;
        String text = null;
        try {
            text = htmlPane.getDocument().getText(
                    0, htmlPane.getDocument().getLength());
        } catch (BadLocationException e) {}
        searchStr = searchStr.toLowerCase();
        String textUp = text.toLowerCase();
        // Example: searching "ab" in "xABab" first finds 1 (lastIndex 3), then finds 3 (lastIndex
        // 5), then finds -1, which shows the message and resets to 0 so that the next search wraps
        // to the start.
        int k = textUp.indexOf(searchStr, lastIndex);
        if (k>=0) {
            lastIndex = k+searchStr.length();
            htmlPane.select(k, lastIndex);
            htmlPane.getCaret().setSelectionVisible(true);
        } else if (k == -1) {
            lastIndex = 0;
            JOptionPane.showMessageDialog(window,
                    RESOURCES.getString("findNoMoreMessage"),
                    RESOURCES.getString("messageDialogTitle"),
                    JOptionPane.INFORMATION_MESSAGE);
            htmlPane.getCaret().setSelectionVisible(false);
        }
    }

    /**
     * Each action wraps one navigation method, and back and forward start disabled until
     * navigation enables them.
     */
    class BackAction extends MAction {
        public BackAction() {
            super("back", RESOURCES.getString("back"));
            setEnabled(false);
        }
        
        public void actionPerformed(ActionEvent e) {
            back();
        }
    }

    class ForwardAction extends MAction {
        public ForwardAction() {
            super("forward", RESOURCES.getString("forward"));
            setEnabled(false);
        }
        
        public void actionPerformed(ActionEvent e) {
            forward();
        }
    }
    
    class FindNextAction extends MAction {
        public FindNextAction() {
            super("find", RESOURCES.getString("find"));
        }
        
        public void actionPerformed(ActionEvent e) {
            findNext();
        }
    }

    /**
     * For pages inside a jar that cannot be read, returns the matching
     * online page: the versioned archive if reachable, else the current one.
     */
    private static URL getOnlineVersion(URL url) {
        // Only "jar:file:" URLs are rewritten, and only when their content cannot be read. The
        // part after "!" (for "docs.jar!/help/index.html", it is "/help/index.html") is appended
        // to a versioned online base. If that base is unreachable, the unversioned base is used,
        // and if that URL cannot be built, the original is returned.
        String version = VersionInfo.MARVIN_VERSION;
        String urlStr = url.toString();
        if (urlStr.startsWith("jar:file:")) {
            try {
                url.getContent();
                return url;
            } catch (IOException e) {
                String page = urlStr.substring(urlStr.indexOf("!")+1);
                URL urlNew = null;
                try {
                    urlNew = new URL("http://docs.vendor.example/marvin-archive/"
                                     + version + "/marvin" + page);
                    urlNew.getContent();
                } catch (Exception ee) {
                    try {
                        urlNew = new URL("http://docs.vendor.example/marvin" + page);
                    } catch (MalformedURLException eee) {
                        return url;
                    }
                }
                return urlNew;
            }
        } else {
            return url;
        }
    }

}
