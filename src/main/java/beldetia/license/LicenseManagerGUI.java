/*
 * Builds a Swing license manager with a navigation tree on the left and a card panel on the right.
 * Selecting a tree node looks up its displayed text in a title-to-card map. Help nodes load a
 * bundled HTML page into their card. Product and plugin nodes refresh a shared details table, and
 * the overview node refreshes a summary card. The installer card previews the licenses in a chosen
 * file and hands installation to another tool. createContentPanel must build the tree, the cards
 * and the map before any selection arrives. Static helpers wrap the content in a frame or dialog,
 * warn about expiring licenses, and build HTML message panels for license problems.
 */
package beldetia.license;

import edu.stanford.ejalbert.BrowserLauncher;
import beldetia.marvin.util.Environment;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;

/**
 * Each instance owns one tree, one card panel and one table factory. The static entry points
 * create a fresh instance per window, so nothing is shared between windows.
 */
public class LicenseManagerGUI {

    /**
     * This is the root text of the tree and the title of every frame and dialog. The root itself
     * is hidden in the tree.
     */
    private static final String mainTitle = "BeldeTia License Manager";
    /**
     * The tree titles below double as keys in cardMap and in the renderer's icon map, so renaming
     * one changes routing and icon together.
     */
    private static final String beldetiaLicensingTitle = "BeldeTia licensing";
    private static final String beldetiaProductsTitle = "BeldeTia products";
    private static final String getHelpTitle = "Getting help";
    private static final String faqTitle = "Frequently asked questions";
    private static final String installTitle = "Installing licenses";
    private static final String requestLicenseTitle = "Request license";

    private static final String productLicenseTitle = "Product license details";
    private static final String pluginsTitle = "Calculator Plugins";
    private static final String helpTitle = "Help";
    private static final String overviewTitle = "License overview";
    private static final String installOverviewTitle = "Installation overview";
    private static final String licenseInstallerTitle = "Install license file";
    private static final String licenseInstallerText = "Please enter the location of the license file or press the Browse button to select path from the file system.";
    private static final String licenseInstallerText1 = "After specifying the path, press the Install button.";
    private static final String licenseInstallerText2 = "If your e-mail client supports drag and drop of attachments, you can drag the license file you received by e-mail to this dialog.";
    private static final String licenseInstallerText3 = "The following licenses will be installed by pressing the Install button:";
    private static final String aboutToExpireText = "The licenses below are about to expire:";
    private static final String licensePathText = "Licenses are read from: ";
    private static final String defaultLocationText = "Default license file location: ";
    private static final String jchemSearchPerMinText = "Maximum Search/Minute: ";

    /**
     * These are classpath-style resource paths. createURL resolves them either against the code
     * base or locally.
     */
    private static final String LICENSE_DESCRIPTION_DOC = "/help/licensedoc/licensing.html";
    private static final String REQUEST_LICENSE_DOC = "/help/licensedoc/request.html";
    private static final String GETHELP_DOC = "/help/licensedoc/gethelp.html";

    private static final String INSTALL_LICENSE_DOC = "/help/licensedoc/install.html";
    private static final String LICENSE_FAQ_DOC = "/help/licensedoc/licenseFAQ.html";
    private static final String PRODUCTS_DOC = "/help/licensedoc/products.html";
    private static final String HELP_DOC = "/help/licensedoc/index.html";

    /**
     * These are icon resources loaded through createIcon. A missing one yields an empty icon
     * instead of failing.
     */
    private static final String LICENSE_ICON = "/beldetia/icons/license/licensekey16.png";
    private static final String INFO_ICON = "/beldetia/icons/license/info16.png";
    private static final String YES_ICON = "/beldetia/icons/license/yes16.png";
    private static final String INSTALL_ICON = "/beldetia/icons/license/execute16.png";
    private static final String TABLE_ICON = "/beldetia/icons/license/table16.png";
    private static final String OPEN_ICON = "/beldetia/icons/license/open16.png";
    private static final String CLOCK_ICON = "/beldetia/icons/license/clock16.png";

    /**
     * CardLayout names for the right-hand cards. The product details and overview cards use the
     * literals "card6" and "card7" instead, and cardMap never returns those, so they are reached
     * only through the fallback in contentTreeValueChanged.
     */
    private final String PRODUCT_LICENSE_CARD = "card0";
    private final String BELDETIA_LICENSING_CARD = "card1";
    private final String BELDETIA_PRODUCTS_CARD = "card2";
    private final String GETHELP_CARD = "card3";
    private final String REQUEST_LICENSE_CARD = "card4";
    private final String LICENSE_INSTALLER_CARD = "card5";
    private final String FAQ_CARD = "card8";
    private final String HELP_CARD = "card9";
    private final String INSTALL_CARD = "card10";

    /**
     * titleFont is applied by setTitleFont to every card heading. baseFont is used for body text,
     * the tree and the table factory.
     */
    private Font titleFont = new Font("Tahoma", Font.PLAIN, 16);
    private Font baseFont = new Font("Tahoma", Font.PLAIN, 11);
    private Font uiFont = new Font("Tahoma", Font.PLAIN, 7);

    // Panel components
    private JPanel contentPanel;
    /**
     * The panel uses a CardLayout and holds one card per panel field below. The selection handler
     * looks it up, so it must exist before the tree fires any event.
     */
    private JPanel cardPanel;
    private JPanel ilfPanel; // Install License File
    private JPanel cldPanel; // License Description
    private JPanel rlfPanel; // Request License File
    private JPanel prodPanel; // BeldeTia Products Description Panel
    private JPanel overviewPanel; // License Overview Panel
    private JPanel licPanel; // License Details
    private JPanel helpPanel;
    private JPanel installPanel;
    private JPanel faqPanel;
    private JPanel emptyPanel;
    private JPanel installOverviewPanel; // Install Overview Panel (shown after installation)
    private JPanel helpOverviewPanel;

    // Misc. components
    private JFileChooser licenseFileChooser;
    private JTextField licenseFilePath;
    private JTextField jchemSPMTextField;
    private JTextArea licensePathTextArea;

    // Tables
    private JTable licenseContentsTable;

    /**
     * One constraints object is reused for every FormLayout add. Each xy/xywh call resets its cell
     * before the add that uses it.
     */
    CellConstraints cc = new CellConstraints();
    /**
     * A shared factory that creates and later refreshes the license, overview and install tables.
     * Refresh calls rely on it having built those tables first.
     */
    LicenseDescriptionGUIFactory pdf = new LicenseDescriptionGUIFactory(baseFont);
    /**
     * The tree is created here, but its model, listener and renderer are installed only by
     * createContentTree.
     */
    JTree contentTree = new JTree();

    // Maps tree node titles to card names
    HashMap<String, String> cardMap = new HashMap<String, String>();

    /**
     * Only the file chooser is prepared here; the panels are built later by createContentPanel.
     * The chooser allows a single file, filtered by either of the two license-file extensions.
     */
    public LicenseManagerGUI() {
        licenseFileChooser = new JFileChooser();
        licenseFileChooser.setMultiSelectionEnabled(false);
        addFileFilter(licenseFileChooser, "dat",
                      "Old BeldeTia License Files (*.dat)");
        addFileFilter(licenseFileChooser, "cxl",
                      "BeldeTia License Files (*.cxl)");
    }

    /**
     * ImageIcon throws NullPointerException when given a null URL, which is what getResource
     * returns for a missing resource. Catching it returns an empty icon, so a missing image never
     * stops the UI from being built.
     */
    private static ImageIcon createIcon(String path) {
        try {
            URL url = LicenseManagerGUI.class.getResource(path);
            ImageIcon icon = new ImageIcon(url);
            return icon;
        } catch (NullPointerException e) { return new ImageIcon(); }
    }

    /**
     * This gives a fully built content panel for embedding elsewhere, without a frame or dialog
     * around it.
     */
    public static JPanel createLicenseManagerPanel() {
        LicenseManagerGUI lmgui = new LicenseManagerGUI();
        return lmgui.createContentPanel();
    }

    /**
     * Collects the product names the handler reports as about to expire and lists them one per
     * line in a read-only text pane. It returns null when none qualify, and callers use that null
     * to show nothing.
     */
    public static JPanel getLicenseCheckPanel() {
        ArrayList products = LicenseHandler.getInstance().getProductList(true);
        ArrayList aboutToExpire = new ArrayList();
        for (int i = 0; i < products.size(); i++)
            if (LicenseHandler.getInstance().
                isAboutToExpire((String) products.get(i)))
                aboutToExpire.add(products.get(i));

        // With no expiring products there is nothing to warn about. The null return lets
        // doLicenseCheck skip the dialog entirely.
        if (aboutToExpire.size() == 0)
            return null;

        JPanel licenseExpires = new JPanel();
        JLabel titleLabel = new JLabel(aboutToExpireText);
        titleLabel.setBorder(new EmptyBorder(0, 0, 15, 0));
        licenseExpires.setLayout(new BorderLayout());
        licenseExpires.add(titleLabel, BorderLayout.NORTH);

        // The pane is non-editable and non-opaque, so the names read like a label on the dialog
        // background. Insertion errors for a single name are ignored and the remaining names are
        // still added.
        JTextPane pane = new JTextPane();
        StyledDocument doc = pane.getStyledDocument();
        Style defaultStyle = doc.addStyle("base", null);
        StyleConstants.setFontFamily(defaultStyle, "Tahoma");
        StyleConstants.setFontSize(defaultStyle, 11);
        for (int i = 0; i < aboutToExpire.size(); i++) {
            try {
                doc.insertString(doc.getLength(),
                                 (String)aboutToExpire.get(i) + "\n",
                                 doc.getStyle("bold"));
            } catch (BadLocationException ble) { }
        }

        pane.setEditable(false);
        pane.setOpaque(false);
        licenseExpires.add(pane, BorderLayout.CENTER);
        return licenseExpires;
    }

    /* Opens a dialog to check for expiring licenses */
    public static void doLicenseCheck(Component comp) {
        // A null panel means no license is about to expire, so no dialog appears.
        JPanel licenseCheckPanel = getLicenseCheckPanel();
        if (licenseCheckPanel == null) return;
        JOptionPane.showMessageDialog(comp, licenseCheckPanel, "Warning",
                                      JOptionPane.WARNING_MESSAGE);
    }

    /**
     * The order matters: the tree needs nothing else, but its selection listener reads cardPanel
     * and cardMap. All three must exist before the panel is shown and the user can select a node.
     * The split places the tree at 220 pixels, with a minimum scroll size so the divider cannot
     * collapse it completely.
     */
    public JPanel createContentPanel() {
        createContentTree();
        createCardPanel();
        createCardMap();
        contentPanel = new JPanel();
        JSplitPane split = new JSplitPane();

        JScrollPane ctScroll = new JScrollPane();
        contentPanel.setLayout(new BorderLayout());
        split.setContinuousLayout(true);
        split.setDividerLocation(220);
        ctScroll.setViewportView(contentTree);
        ctScroll.setMinimumSize(new Dimension(100, 100));
        split.setLeftComponent(ctScroll);
        split.setRightComponent(cardPanel);
        contentPanel.add(split, BorderLayout.CENTER);

        return contentPanel;
    }

    /**
     * Fills the tree from the license handler at call time. Products or plugins that appear later
     * do not show up in the tree until it is rebuilt.
     */
    public JTree createContentTree()
    {
        // The anonymous subclass's instance initializer adds the children to the root. The top
        // level gets installer, overview, product details (with one child per product plus a
        // plugins node holding one child per plugin) and help with six topic pages.
        contentTree.setModel(new DefaultTreeModel(
                new DefaultMutableTreeNode(mainTitle) {
            {
                add(new DefaultMutableTreeNode(licenseInstallerTitle));
                add(new DefaultMutableTreeNode(overviewTitle));
                DefaultMutableTreeNode productsNode = new DefaultMutableTreeNode(productLicenseTitle);
                ArrayList products = LicenseHandler.getInstance().getProductList(false);
                ArrayList plugins = LicenseHandler.getInstance().getPluginList();
                for (int i = 0; i < products.size(); i++)
                    productsNode.add(new DefaultMutableTreeNode(products.get(i)));
                DefaultMutableTreeNode pluginsNode = new DefaultMutableTreeNode(pluginsTitle);
                for (int i = 0; i < plugins.size(); i++)
                    pluginsNode.add(new DefaultMutableTreeNode(plugins.get(i)));
                productsNode.add(pluginsNode);
                add(productsNode);
                DefaultMutableTreeNode helpNode = new DefaultMutableTreeNode(helpTitle);
                helpNode.add(new DefaultMutableTreeNode(beldetiaLicensingTitle));
                helpNode.add(new DefaultMutableTreeNode(beldetiaProductsTitle));
                helpNode.add(new DefaultMutableTreeNode(requestLicenseTitle));
                helpNode.add(new DefaultMutableTreeNode(getHelpTitle));
                helpNode.add(new DefaultMutableTreeNode(installTitle));
                helpNode.add(new DefaultMutableTreeNode(faqTitle));
                add(helpNode);
            }}));

        // Hiding the root makes its four children the top-level rows, each with its own expand
        // handle.
        contentTree.setRootVisible(false);
        contentTree.setShowsRootHandles(true);
        contentTree.addTreeSelectionListener(new TreeSelectionListener() {

            @Override
            public void valueChanged(TreeSelectionEvent e) {
                contentTreeValueChanged(e);
            }
        });

        contentTree.setCellRenderer(new TreeRenderer());
        // With the root hidden, rows 0 to 3 are installer, overview, product details (still
        // collapsed) and help. Index 3 therefore opens the help node so its topics are visible at
        // start.
        contentTree.expandRow(3);
        contentTree.setFont(baseFont);
        return contentTree;
    }

    /**
     * Maps displayed node text to a card name. Both the product details title and the plugins
     * title go to the empty card. Titles missing here (overview and each product or plugin name)
     * return null and take the fallback path in contentTreeValueChanged.
     */
    private void createCardMap() {
        cardMap.put(beldetiaLicensingTitle, BELDETIA_LICENSING_CARD);
        cardMap.put(beldetiaProductsTitle, BELDETIA_PRODUCTS_CARD);
        cardMap.put(getHelpTitle, GETHELP_CARD);
        cardMap.put(faqTitle, FAQ_CARD);
        cardMap.put(installTitle, INSTALL_CARD);
        cardMap.put(requestLicenseTitle, REQUEST_LICENSE_CARD);
        cardMap.put(licenseInstallerTitle, LICENSE_INSTALLER_CARD);
        cardMap.put(productLicenseTitle, PRODUCT_LICENSE_CARD);
        cardMap.put(pluginsTitle, PRODUCT_LICENSE_CARD);
        cardMap.put(helpTitle, HELP_CARD);
    }

    /**
     * Routes a tree selection to a card. Help-type cards first get their HTML page loaded, then
     * the mapped card is shown. An unmapped node is either the overview, which is refreshed, or a
     * product or plugin name, whose details are loaded into the shared details card.
     */
    private void contentTreeValueChanged(TreeSelectionEvent e) {
        DefaultMutableTreeNode node =
                (DefaultMutableTreeNode) contentTree.getLastSelectedPathComponent();

        // Clearing the selection yields a null node, and nothing changes on the right.
        if(node == null) return;
        CardLayout cl = (CardLayout)cardPanel.getLayout();
        // Routing uses the node's displayed text, so a product whose name equals one of the tree
        // titles would be sent to that title's card.
        String card = cardMap.get(node.getUserObject().toString());

        // The HTML page is loaded at selection time rather than when the cards are built. Each
        // help card stays blank until its node is first selected.
        if(HELP_CARD.equals(card))
            setHtmlContent(helpOverviewPanel, HELP_DOC);
        else if(BELDETIA_LICENSING_CARD.equals(card))
            setHtmlContent(cldPanel, LICENSE_DESCRIPTION_DOC);
        else if(BELDETIA_PRODUCTS_CARD.equals(card))
            setHtmlContent(prodPanel, PRODUCTS_DOC);
        else if(GETHELP_CARD.equals(card))
            setHtmlContent(helpPanel, GETHELP_DOC);
        else if(FAQ_CARD.equals(card))
            setHtmlContent(faqPanel, LICENSE_FAQ_DOC);
        else if(INSTALL_CARD.equals(card))
            setHtmlContent(installPanel, INSTALL_LICENSE_DOC);
        else if(REQUEST_LICENSE_CARD.equals(card))
            setHtmlContent(rlfPanel, REQUEST_LICENSE_DOC);

        // For example, selecting a product named "X" finds no entry in cardMap. It is not the
        // overview title, so createLicensePanel("X") refreshes the shared table and "card6" is
        // shown.
        if(card != null)
            cl.show(cardPanel, card);
        else {
            // equals is called on the user object itself, which here is the title string the tree
            // was built with.
            if(node.getUserObject().equals(overviewTitle)) {
                createLicenseOverviewPanel();
                cl.show(cardPanel, "card7");
            } else {
                createLicensePanel(node.getUserObject().toString());
                cl.show(cardPanel, "card6");
            }
        }
    }

    /**
     * Every panel field must be set before it is added under its card name, so all builders run
     * first. createLicensePanel(null) and createLicenseOverviewPanel run here for the first time,
     * which makes them construct their panels. Later calls only refresh them.
     */
    public JPanel createCardPanel(){
        emptyPanel = new JPanel();
        createHelpOverviewPanel();
        createLicenseDescriptionPanel();
        createProductsPanel();
        createGetHelpPanel();
        createInstallPanel();
        createFaqPanel();
        createRequestLicensePanel();
        createLicenseInstallerPanel();
        createLicensePanel(null);
        createLicenseOverviewPanel();
        cardPanel = new JPanel();
        cardPanel.setMinimumSize(new Dimension(300, 208));
        cardPanel.setLayout(new CardLayout(1, 1));
        // The empty panel stands in for the product details and plugins group nodes, so selecting
        // them blanks the right side.
        cardPanel.add(emptyPanel, PRODUCT_LICENSE_CARD);
        cardPanel.add(cldPanel, BELDETIA_LICENSING_CARD);
        cardPanel.add(prodPanel, BELDETIA_PRODUCTS_CARD);
        cardPanel.add(helpPanel, GETHELP_CARD);
        cardPanel.add(rlfPanel, REQUEST_LICENSE_CARD);
        cardPanel.add(ilfPanel, LICENSE_INSTALLER_CARD);
        cardPanel.add(licPanel, "card6"); // Product license details panel
        cardPanel.add(overviewPanel, "card7");
        cardPanel.add(faqPanel, FAQ_CARD);
        cardPanel.add(helpOverviewPanel, HELP_CARD);
        cardPanel.add(installPanel, INSTALL_CARD);

        ((CardLayout)cardPanel.getLayout()).show(cardPanel, LICENSE_INSTALLER_CARD);
        // Before returning, the installer card is made visible, so that card is what appears until
        // the user selects a node.
        return cardPanel;
    }

    /**
     * Resets the panel to a BorderLayout and puts a scrolling, read-only HTML editor into it,
     * loaded from the given resource path. If the URL cannot be formed or the page fails to load,
     * the message goes to stderr and the editor stays empty.
     */
    private void setHtmlContent(JPanel panel, String html) {
        panel.setPreferredSize(new Dimension(630, 400));
        panel.setLayout(new BorderLayout());

        JScrollPane proj_doc_scroll = new JScrollPane();
            proj_doc_scroll.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            proj_doc_scroll.setPreferredSize(new Dimension(630, 400));
            proj_doc_scroll.setAutoscrolls(true);
        JEditorPane doc = new JEditorPane();
        doc.setEditable(false);
        // Links inside the page go through setURL, which decides whether to follow them in place
        // or hand them to the external browser.
        doc.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType() ==
                        HyperlinkEvent.EventType.ACTIVATED) {
                    JEditorPane pane = (JEditorPane) e.getSource();
                    URL url = e.getURL();
                    if (url != null) {
                        setURL(pane, url);
                    } else {
                        System.err.println("No URL is specified.");
                    }
                }
            }
        });

        // createURL can fail with MalformedURLException or return null. Both cases end in the
        // "Couldn't find file" message below.
        URL url = null;
        try {
            url = createURL(html);
        } catch (MalformedURLException ex) {
            System.err.println("Cannot create URL from "+html+":"+ex.getMessage());
        }

        // The content type is set before setPage so the page is rendered as HTML.
        if (url != null) {
            try {
                doc.setContentType("text/html");
                doc.setPage(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            System.err.println("Couldn't find file: " + html);
        }
        doc.setPreferredSize(new Dimension(612, 398));
        doc.setMinimumSize(new Dimension(612, 398));

        proj_doc_scroll.setViewportView(doc);
        panel.add(proj_doc_scroll, BorderLayout.CENTER);
    }

    /**
     * Local addresses (file: or jar:) and addresses under the code base are loaded into the same
     * pane, so help navigation stays inside the window. Any other address, for instance an http
     * page outside the code base or any http page when there is no code base, is opened in the
     * external browser. Any failure is only logged.
     */
    private void setURL(JEditorPane pane, URL url) {
        String surl = url.toString();
        try {
			if (surl.startsWith("file:") || surl.startsWith("jar:")) {
				pane.setContentType("text/html");
				pane.setPage(url);
			} else {
				// getCodeBase may be null; in that case every non-local address goes to the
				// browser.
				URL codeBase = beldetia.marvin.util.Environment.getCodeBase();
				if (codeBase != null &&
					surl.startsWith(codeBase.toString())) {
					pane.setContentType("text/html");
					pane.setPage(url);
				} else {
					BrowserLauncher.openURL(surl);
				}
			}
        } catch (Exception ioe) {
            System.err.println("Attempted to read a bad URL: " + surl);
        }
    }

    /**
     * Turns a resource path into a URL. In applet mode it resolves against the code base;
     * otherwise Environment.getLocalURL resolves it for this class.
     */
    private URL createURL(String file) throws MalformedURLException {
        URL url = null;
        if (beldetia.marvin.util.Environment.APPLET) {
            URL codeBase = beldetia.marvin.util.Environment.getCodeBase();
            // A leading slash would resolve against the server root instead of the code base. For
            // example, "/help/licensedoc/index.html" becomes "help/licensedoc/index.html" and is
            // resolved under the code base.
            if (file.startsWith("/")) {
                file = file.substring(1);
            }
            url = new URL(codeBase, file);
        } else {
            url = beldetia.marvin.util.Environment.getLocalURL(getClass(), file);
        }
        return url;
    }

    /**
     * These builders only create empty panels. setHtmlContent fills them when their node is
     * selected.
     */
    public JPanel createHelpOverviewPanel() {
        helpOverviewPanel = new JPanel();
        return helpOverviewPanel;
    }

    public JPanel createLicenseDescriptionPanel() {
        cldPanel = new JPanel();
        return cldPanel;
    }

    public JPanel createRequestLicensePanel() {
        rlfPanel = new JPanel();
        return rlfPanel;
    }

    public JPanel createGetHelpPanel(){
        helpPanel = new JPanel();
        return helpPanel;
    }

    public JPanel createInstallPanel(){
        installPanel = new JPanel();
        return installPanel;
    }

    public JPanel createProductsPanel(){
        prodPanel = new JPanel();
        return prodPanel;
    }

    public JPanel createFaqPanel(){
        faqPanel = new JPanel();
        return faqPanel;
    }

    /**
     * The first call builds the panel around a table for the product, which may be null at start.
     * Later calls keep the same panel and only ask the factory to refresh its table for the named
     * product.
     */
    public JPanel createLicensePanel(String product) {
        if(licPanel == null) {
            licPanel = constructLicensePanel(product);
        } else
            pdf.updateLicenseTable(product);
        return licPanel;
    }

    /**
     * The first call builds the panel. Each later call refreshes the overview table, the license
     * path text and the search-per-minute value. Those two fields stay empty until the overview
     * node is first selected, because construction does not fill them.
     */
    public JPanel createLicenseOverviewPanel(){
        if(overviewPanel == null) {
            overviewPanel = constructLicenseOverviewPanel();
        } else {
            pdf.updateLicenseOverviewTable();
            // The full license path is re-read on every refresh, so a license installed meanwhile
            // shows up the next time the overview is selected.
            this.licensePathTextArea.setText(
                LicenseReader.getInstance().getFullLicensePath());
            // Integer.MAX_VALUE is shown as "Unlimited". Any other value is printed as a number,
            // for example 120 becomes "120".
            int jsearchPerMin = LicenseHandler.getInstance().getJChemSearchPerMin();
            String jsearchString = (jsearchPerMin == Integer.MAX_VALUE) ?
                "Unlimited" : jsearchPerMin+"";
            this.jchemSPMTextField.setText(jsearchString);
        }
        return overviewPanel;
    }

    /**
     * The panel has a two-column form: a narrow indent column and a growing content column. The
     * title spans both columns, and the table scroller sits in the content column of row 3.
     */
    public JPanel constructLicensePanel(String product) {
        licPanel = new JPanel();
        licPanel.setBorder(Borders.TABBED_DIALOG_BORDER);
        licPanel.setLayout(new FormLayout(new ColumnSpec[] {
                new ColumnSpec(ColumnSpec.LEFT, Sizes.DLUX7, 0),
                new ColumnSpec(ColumnSpec.DEFAULT, Sizes.DEFAULT, 1)},
            new RowSpec[] {
                FormFactory.PREF_ROWSPEC,
                FormFactory.UNRELATED_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC,
                FormFactory.LINE_GAP_ROWSPEC,
                new RowSpec(RowSpec.DEFAULT, Sizes.DEFAULT, 1)}));

        JLabel title = new JLabel("Product license details");
        setTitleFont(title);
        licPanel.add(title, cc.xywh(1, 1, 2, 1)); //title

        // The table is created by the shared factory. createLicensePanel later refreshes it
        // through the factory without touching this panel.
        JTable licenseTable = pdf.createLicenseTable(product);
        licenseTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        JScrollPane lscroller = new JScrollPane();
        lscroller.setViewportView(licenseTable);
        lscroller.setPreferredSize(new Dimension(350, 150));
        licPanel.add(lscroller, cc.xy(2, 3));
        return licPanel;
    }

    /**
     * Labels go in column 1 and values in column 3. Rows 3, 5 and 7 hold the default location, the
     * search limit and the license path. The license table fills row 9 across all three columns.
     */
    public JPanel constructLicenseOverviewPanel() {
        overviewPanel = new JPanel();
        overviewPanel.setBorder(Borders.TABBED_DIALOG_BORDER);
        overviewPanel.setLayout(new FormLayout(new ColumnSpec[] {
            FormFactory.DEFAULT_COLSPEC,
            FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
            new ColumnSpec("max(pref;150dlu):grow")},
        new RowSpec[] {
            FormFactory.DEFAULT_ROWSPEC,
            FormFactory.UNRELATED_GAP_ROWSPEC,
            FormFactory.DEFAULT_ROWSPEC,
            FormFactory.LINE_GAP_ROWSPEC,
            FormFactory.DEFAULT_ROWSPEC,
            FormFactory.LINE_GAP_ROWSPEC,
            new RowSpec("min(default;100dlu)"),
            FormFactory.UNRELATED_GAP_ROWSPEC,
            new RowSpec(RowSpec.FILL, Sizes.DEFAULT, 1)}));

        JLabel label = new JLabel();
        label.setText(overviewTitle);
        setTitleFont(label);
        overviewPanel.add(label, cc.xywh(1, 1, 3, 1)); //title

        JLabel label1 = new JLabel();
        label1.setText(defaultLocationText);
        overviewPanel.add(label1, cc.xy(1, 3));

        // The default location is read once when the panel is built and is not updated by later
        // refreshes.
        JTextField textField = new JTextField(LicenseReader.getInstance().getDefaultLicensePath());
        textField.setEditable(false);
        overviewPanel.add(textField, cc.xy(3, 3));

        JLabel label2 = new JLabel();
        label2.setText(licensePathText);
        overviewPanel.add(label2, cc.xy(1, 7));

        // The license path can be long, so it wraps by word inside a scroller. Its text is set
        // only by createLicenseOverviewPanel on refresh.
        licensePathTextArea = new JTextArea();
        licensePathTextArea.setEditable(false);
        licensePathTextArea.setLineWrap(true);
        licensePathTextArea.setWrapStyleWord(true);
        JScrollPane licensePathScroller = new JScrollPane();
        licensePathScroller.setViewportView(licensePathTextArea);
        overviewPanel.add(licensePathScroller, cc.xy(3, 7));

        JLabel jchemSearchPerMinText_ = new JLabel();
        jchemSearchPerMinText_.setText(jchemSearchPerMinText);
        overviewPanel.add(jchemSearchPerMinText_, cc.xy(1, 5));

        // Filled on refresh from the handler's search-per-minute value.
        jchemSPMTextField = new JTextField();
        jchemSPMTextField.setEditable(false);
        overviewPanel.add(jchemSPMTextField, cc.xy(3, 5));

        // AUTO_RESIZE_OFF keeps the natural column widths; horizontal scrolling handles overflow.
        JTable licensesTable = pdf.createLicenseOverviewTable();
        licensesTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        JScrollPane scroller = new JScrollPane();
        scroller.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scroller.setViewportView(licensesTable);
        overviewPanel.add(scroller, cc.xywh(1, 9, 3, 1));
        return overviewPanel;
    }

    /**
     * The installer form has eight columns and thirteen rows. Text rows are separated by gaps, the
     * file path row holds a path field plus Browse and Install buttons, and a preview table at the
     * bottom lists the licenses that would be installed.
     */
    public JPanel createLicenseInstallerPanel() {
        ilfPanel = new JPanel();
        ilfPanel.setBorder(Borders.TABBED_DIALOG_BORDER);
        JLabel label = new JLabel(licenseInstallerTitle);
        JTextArea textArea = new JTextArea();
        JTextArea textArea0 = new JTextArea();
        JLabel label1 = new JLabel("License file:");
        label1.setFont(baseFont);
        licenseFilePath = new JTextField(); // Text Field
        JButton button = new JButton(); // Open Button
        JButton button1 = new JButton(); // Install Button
        // Column 1 is a fixed indent. Column 4, the path field, is the only one that grows. Only
        // the last row, the preview table, takes vertical growth.
        ilfPanel.setLayout(new FormLayout(new ColumnSpec[] {
                new ColumnSpec(Sizes.DLUX7),
                new ColumnSpec("max(pref;45dlu)"),
                FormFactory.RELATED_GAP_COLSPEC,
                new ColumnSpec("max(pref;60dlu):grow"),
                FormFactory.RELATED_GAP_COLSPEC,
                new ColumnSpec("max(pref;50dlu)"),
                FormFactory.RELATED_GAP_COLSPEC,
                new ColumnSpec("max(pref;50dlu)")},
            new RowSpec[] {
                new RowSpec(RowSpec.FILL, Sizes.PREFERRED , 0),
                FormFactory.UNRELATED_GAP_ROWSPEC,
                new RowSpec(RowSpec.FILL, Sizes.PREFERRED , 0),
                FormFactory.UNRELATED_GAP_ROWSPEC,
                new RowSpec(RowSpec.FILL, Sizes.PREFERRED , 0),
                FormFactory.UNRELATED_GAP_ROWSPEC,
                new RowSpec(RowSpec.FILL, Sizes.PREFERRED , 0),
                FormFactory.UNRELATED_GAP_ROWSPEC,
                new RowSpec(RowSpec.FILL, Sizes.PREFERRED , 0),
                FormFactory.UNRELATED_GAP_ROWSPEC,
                new RowSpec(RowSpec.FILL, Sizes.PREFERRED , 0),
                FormFactory.RELATED_GAP_ROWSPEC,
                new RowSpec(RowSpec.FILL, Sizes.PREFERRED , 1)}));

        setTitleFont(label);
        // The title spans all eight columns, while the body content starts at column 2 so it sits
        // under the indent.
        ilfPanel.add(label, cc.xywh(1, 1, 8, 1)); //title

        textArea.setFocusable(false);
        textArea.setEditable(false);
        textArea.setFont(label1.getFont());
        String text = licenseInstallerText;
        textArea.setText(text);
        textArea.setWrapStyleWord(true);
        textArea.setLineWrap(true);
        textArea.setOpaque(false);
        textArea.setFont(baseFont);

        JLabel label0 = new JLabel(licenseInstallerText1);
        label0.setFont(baseFont.deriveFont(Font.BOLD));

        textArea0.setFocusable(false);
        textArea0.setEditable(false);
        textArea0.setFont(label1.getFont());
        text = licenseInstallerText2;
        textArea0.setText(text);
        textArea0.setWrapStyleWord(true);
        textArea0.setLineWrap(true);
        textArea0.setOpaque(false);
        textArea0.setFont(baseFont);
        // Rows 3, 5, 7, 9, 11 and 13 hold the instructions, the bold hint, the path controls, the
        // drag-and-drop note, the preview caption and the preview table.
        ilfPanel.add(textArea, cc.xywh(2, 3, 7, 1));
        ilfPanel.add(label0, cc.xywh(2, 5, 7, 1));
        ilfPanel.add(label1, cc.xy(2, 7)); // License File label
        ilfPanel.add(licenseFilePath, cc.xywh(4, 7, 1, 1, // Path
                CellConstraints.DEFAULT, CellConstraints.CENTER));
        button.setText("Browse...");
        button.setIcon(createIcon(OPEN_ICON));
        button.setFont(baseFont);
        // Choosing a file with Browse both fills the path field and refreshes the preview. A
        // cancelled dialog leaves both unchanged.
        button.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // getSelectedFile is read only after approval, when the chooser has a
                    // selection.
                    if(licenseFileChooser.showOpenDialog(ilfPanel)==
                            JFileChooser.APPROVE_OPTION)
                        setLicenseFileLocation(licenseFileChooser.getSelectedFile().getPath());
                }
            });

        ilfPanel.add(button, cc.xywh(6, 7, 1, 1,
                CellConstraints.DEFAULT, CellConstraints.CENTER));
        button1.setText("Install");
        button1.setIcon(createIcon(INSTALL_ICON));
        button1.setFont(baseFont);
        button1.setRolloverEnabled(true);
        // Install passes the path field's text as the only argument to the tool. It then refreshes
        // the handler and shows the result in a new overview card. If the tool recorded new
        // licenses, those are listed; otherwise every license the handler knows is listed. An
        // IOException is printed and the view stays on the installer.
        button1.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        // The text is taken as typed, so a path entered by hand without Browse is
                        // used as is.
                        LicenseManagerTool.main(new String[]{licenseFilePath.getText()});
                        // Refreshing the handler before reading its licenses makes the fallback
                        // list include what was just installed.
                        LicenseHandler.getInstance().refresh();
                        ArrayList licenses = (LicenseManagerTool.newLicenses.size() > 0) ?
                             LicenseManagerTool.newLicenses :
                             LicenseHandler.getInstance().getLicenses(null, null);

                        // A new overview panel is built for every install and shown under the
                        // "ioCard" name.
                        installOverviewPanel = constructInstallOverviewPanel(licenses);
                        CardLayout cl = (CardLayout)cardPanel.getLayout();
                        cardPanel.add(installOverviewPanel, "ioCard");
                        cl.show(cardPanel, "ioCard");
                        // Revalidating lets the tree lay itself out again after the install.
                        contentTree.revalidate();
                    } catch (IOException iex) {
                        iex.printStackTrace();
                    }
                }
            });

        // Install Button
        ilfPanel.add(button1, cc.xywh(8, 7, 1, 1,
                CellConstraints.DEFAULT, CellConstraints.CENTER));
        ilfPanel.add(textArea0, cc.xywh(2, 9, 7, 1));

        JLabel label2 = new JLabel(licenseInstallerText3);
        label2.setFont(baseFont);
        ilfPanel.add(label2, cc.xywh(2, 11, 7, 1));

        // The preview starts as an empty table. setLicenseFileLocation replaces its contents when
        // a file is chosen.
        ArrayList licenses = new ArrayList();
        licenseContentsTable = pdf.createInstallOverviewTable(licenses);
        JScrollPane scroller = new JScrollPane();
        scroller.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scroller.setViewportView(licenseContentsTable);
        scroller.setPreferredSize(new Dimension(550, 150));
        licenseContentsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        ilfPanel.add(scroller, cc.xywh(2, 13, 7, 1));
        return ilfPanel;
    }

    /**
     * Reads the licenses from the file and loads them into the preview table, marking every row
     * "To be installed". On a processing error a message dialog appears and the table is loaded
     * with an empty list instead, clearing any earlier preview.
     */
    private void setLicenseFileLocation(String fileLocation) {
        licenseFilePath.setText(fileLocation);
        ArrayList licenses = new ArrayList();
        try {
            // If reading fails, the list stays empty, so the table update below still runs with no
            // rows.
            licenses = LicenseReader.getInstance().readLicensesFromFile(fileLocation);
        } catch (LicenseProcessingException lpe) {
            JOptionPane.showMessageDialog(ilfPanel, lpe.getMessage(), "Error",
                JOptionPane.ERROR_MESSAGE);
        }

        // The state column is overwritten after the update so each previewed row reads "To be
        // installed" rather than its installed status.
        pdf.updateLicenseOverviewTable(licenses, licenseContentsTable);
        pdf.setCustomLicenseState(licenseContentsTable, "To be installed");
    }

    /**
     * Builds a fresh install result panel each time. The title is indented by two narrow columns,
     * and the table fills the growing column in the last row.
     */
    public JPanel constructInstallOverviewPanel(ArrayList<License> licenses) {
        installOverviewPanel = new JPanel();
        installOverviewPanel.setLayout(new FormLayout(new ColumnSpec[] {
                new ColumnSpec(Sizes.DLUX7),
                FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                new ColumnSpec(Sizes.DLUX7),
                new ColumnSpec("max(pref;150dlu):grow"),
                FormFactory.DEFAULT_COLSPEC},
            new RowSpec[] {
                new RowSpec(Sizes.DLUY7),
                FormFactory.LINE_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC,
                FormFactory.UNRELATED_GAP_ROWSPEC,
                new RowSpec(RowSpec.FILL, Sizes.DEFAULT, 1)}));

        JLabel label = new JLabel();
        label.setText(installOverviewTitle);
        setTitleFont(label);
        installOverviewPanel.add(label, cc.xywh(3, 3, 2, 1)); //title

        JTable installOverviewTable = pdf.createInstallOverviewTable(licenses);
        JScrollPane lscroller = new JScrollPane();
        lscroller.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        lscroller.setViewportView(installOverviewTable);
        installOverviewTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        installOverviewPanel.add(lscroller, cc.xy(4, 5));
        return installOverviewPanel;
    }

    /**
     * Each call adds one more filter to the chooser's list, using the given extension and
     * description.
     */
    private void addFileFilter(JFileChooser filechooser, final String eq, final String desc) {
        filechooser.addChoosableFileFilter(new FileFilter() {
                public boolean accept(File f) {

                    // A null file is rejected. Directories are always accepted so the user can
                    // move through folders.
                    if (f != null) {
                        if (f.isDirectory()) {
                            return true;
                        }
                        // Matching is case-insensitive on the end of the file name. For example,
                        // "LICENSE.CXL" lowercases to "license.cxl" and passes the "cxl" filter.
                        String extension = f.getName().toLowerCase();
                        if (extension.endsWith(eq)) {
                            return true;
                        }
                    }
                    return false;
                }

                /*
                * getDescription() - returns file description
                *
                * overrides : FileFilter.getDescription()
                *
                */
                public String getDescription() {
                    return desc;
                }
            });
    }

    private void setTitleFont(JLabel label) {
        label.setFont(titleFont);
    }

    /**
     * The frame disposes itself on close instead of exiting the process. A non-null license file
     * path is loaded into the installer preview after the frame is packed and centred, as if
     * chosen with Browse.
     */
    public static JFrame createFrame(String licenseFile) {
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setTitle(mainTitle);
        setIconImage(frame);
        LicenseManagerGUI lmgui = new LicenseManagerGUI();
        frame.getContentPane().add(lmgui.createContentPanel());
        frame.pack();
        frame.setLocationRelativeTo(null); // center the screen

        // A read error on this file shows an error dialog owned by the installer panel.
        if (licenseFile != null)
            lmgui.setLicenseFileLocation(licenseFile);

        return frame;
    }

public static JFrame createFrame() {
    return createFrame(null);
}

/**
 * The dialog's owner is the nearest enclosing Dialog of comp, else its nearest Frame, else none.
 * That owner lets the dialog stay above its parent window. The dialog is placed relative to comp
 * and returned unshown.
 */
public static JDialog createDialog(Component comp) {
    JDialog dialog = null;
    // getAncestorOfClass returns null when comp has no such ancestor, which is what moves the
    // search on to the Frame case and then to an ownerless dialog.
    Dialog ancDialog = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, comp);
    if (ancDialog != null) {
        dialog = new JDialog(ancDialog);
    } else {
        Frame ancFrame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, comp);
        if (ancFrame != null) {
            dialog = new JDialog(ancFrame);
        } else {
            dialog = new JDialog();
        }
    }
    dialog.setTitle(mainTitle);
    LicenseManagerGUI lmgui = new LicenseManagerGUI();
    dialog.getContentPane().add(lmgui.createContentPanel());
    dialog.pack();
    dialog.setLocationRelativeTo(comp);
    return dialog;
}

    /**
     * Loads the license icon as the frame icon. A missing resource or any failure in reading it
     * leaves the frame with its default icon.
     */
    public static void setIconImage(JFrame frame) {
        try {
        	URL url = LicenseManagerGUI.class.getResource(LICENSE_ICON);
        	if (url != null) {
                // The resource content is cast to ImageProducer and turned into an image by the
                // default toolkit.
                frame.setIconImage(Toolkit.getDefaultToolkit().createImage((ImageProducer)url.getContent()));
        	}
        }catch (Exception e) {
            //ignore icon error.
        }
    }

    /**
     * An optional first argument is a license file to preview in the installer. The
     * expiring-license warning is shown after the frame is visible, so it appears on top of it.
     */
    public static void main(String[] args) {
        JFrame frame = createFrame(args.length == 0 ? null : args[0]);
        frame.setVisible(true);
        doLicenseCheck(frame);
        return;
    }

    // Opens activated hyperlinks in the external browser
    static void addHyperlinkListener(JEditorPane comp) {
        // Any failure, including a link event that carries no URL, is caught and printed rather
        // than thrown.
        comp.addHyperlinkListener(new HyperlinkListener() {

                @Override
                public void hyperlinkUpdate(HyperlinkEvent ev) {
                    if(ev.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                        try {
                            BrowserLauncher.openURL(ev.getURL().toString());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
    }

    /**
     * Builds an HTML message from the exception handler's current problem text, the product name
     * in bold and the handler's last license path. It also gives contact and academic-package
     * details, and its links open in the external browser. The product name is placed into the
     * HTML unchanged.
     */
    public static JPanel getLicenseExceptionPanel(String productName) {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        final JEditorPane messagePane = new JEditorPane();
        messagePane.setEditorKit(new HTMLEditorKit());
        messagePane.setOpaque(false);
        messagePane.setEditable(false);
        // The HTML editor kit is set before setText, so this string is parsed as HTML rather than
        // shown as plain text.
        messagePane.setText(
"<html>\n"+
LicenseExceptionHandler.getInstance().getProblemMessage()+" for <b>"+productName+"</b>.<br>\n"+
"License path: <em>"+LicenseHandler.getInstance().getLastLicensePath()+"</em><br>\n" +
"Please contact <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> to obtain the corresponding license.<br>\n"+
"Students and academic researchers are entitled of free use through our Academic Package, for more information\n"+
"please visit: <a href=\"http://www.vendor.example/acpack_conditions.html\">http://www.vendor.example/acpack_conditions.html</a>\n"+
"</html>"
        );
        addHyperlinkListener(messagePane);
        messagePane.setPreferredSize(new Dimension(400, 200));
        panel.add(messagePane, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Delegates using only the product name carried by the exception.
     */
    public static JPanel getLicenseExceptionPanel(LicenseException e) {
        return getLicenseExceptionPanel(e.getProduct());
    }

    /**
     * Same layout as the exception panel, but it states that the product runs in evaluation mode
     * and does not show the license path.
     */
    public static JPanel getLicenseEvaluationPanel(String productName) {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        final JEditorPane messagePane = new JEditorPane();
        messagePane.setEditorKit(new HTMLEditorKit());
        messagePane.setOpaque(false);
        messagePane.setEditable(false);
        messagePane.setText(
"<html>\n"+
LicenseExceptionHandler.getInstance().getProblemMessage()+" for <b>"+productName+"</b>.<br>\n"+
"<br><b>The product will run in Evaluation Mode.</b><br><br>\n"+
"To disable this dialog please contact <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> to obtain the corresponding license.<br>\n"+
"Students and academic researchers are entitled of free use through our Academic Package, for more information\n"+
"please visit: <a href=\"http://www.vendor.example/acpack_conditions.html\">http://www.vendor.example/acpack_conditions.html</a>\n"+
"</html>"
        );
        addHyperlinkListener(messagePane);
        messagePane.setPreferredSize(new Dimension(400, 200));
        panel.add(messagePane, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Chooses leaf icons from the node's displayed text. Fixed topic titles get their mapped icon.
     * Any other leaf, meaning a product or plugin name, is checked with the license handler on
     * every repaint.
     */
    class TreeRenderer extends DefaultTreeCellRenderer {

        /**
         * The clock icon marks licenses about to expire and the yes icon marks licensed products.
         * The empty icon keeps unlicensed rows aligned.
         */
        ImageIcon clock, info, yes, install, table, empty;

        HashMap<String, ImageIcon> iconMap = new HashMap<String, ImageIcon>();

        public TreeRenderer() {
            this.clock = createIcon(CLOCK_ICON);
            this.info = createIcon(INFO_ICON);
            this.yes = createIcon(YES_ICON);
            this.install = createIcon(INSTALL_ICON);
            this.table = createIcon(TABLE_ICON);
            // A fully transparent 16x16 image takes up the same width as the real icons without
            // drawing anything.
            this.empty = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_4BYTE_ABGR));

            iconMap.put(beldetiaLicensingTitle, this.info);
            iconMap.put(beldetiaProductsTitle, this.info);
            iconMap.put(getHelpTitle, this.info);
            iconMap.put(installTitle, this.info);
            iconMap.put(faqTitle, this.info);
            iconMap.put(requestLicenseTitle, this.info);
            iconMap.put(licenseInstallerTitle, this.install);
            iconMap.put(overviewTitle, this.table);
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value,
                                                      boolean sel,
                                                      boolean expanded,
                                                      boolean leaf, int row,
                                                      boolean hasFocus) {

            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf,
                                               row, hasFocus);
            if (!leaf) return this; // non-leaf nodes keep the default icon

            DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
            // Only titles with a fixed icon are in the map. Product and plugin names miss it and
            // fall through to the license checks.
            ImageIcon icon = iconMap.get(node.getUserObject().toString());
            // The checks run in order, so a product that is both licensed and about to expire
            // shows the clock, not the yes icon.
            if (icon != null) {
                setIcon(icon);
            } else if (LicenseHandler.getInstance().
                       isAboutToExpire(node.getUserObject().toString())) {
                // The yes icon is used only when the product is licensed and not about to expire.
                // A leaf that passes neither check gets the transparent icon.
                setIcon(clock);
            } else if (LicenseHandler.getInstance().
                       isLicensed(node.getUserObject().toString())) {
                setIcon(yes);
            } else {
                setIcon(empty);
            }

            return this;
        }
    }
}
