package beldetia.marvin.common.swing.modules;

import edu.stanford.ejalbert.BrowserLauncher;
import beldetia.marvin.common.swing.AboutDialog;
import beldetia.marvin.util.Environment;
import beldetia.marvin.version.VersionInfo;

import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.DecimalFormat;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

public class AboutDialogImpl implements AboutDialog {

    private static final String ICON_RESOURCE  = "/beldetia/icons/marvin/";
    private JDialog dialog;
    private JButton closeButton;
    private String programName;
    private String version;
    private Window parent;
    private String iconURL;
    /**
     * Row labels are taken by index in createEditorPane, so their order must match the order of
     * the values passed there.
     */
    String[] dataRows = {"Product Version:", "Build Date:", "Operating System:",
                         "Java:", "Memory:", "Environment:", "Browser:"};
    /**
     * Holds "name = value" lines separated by newlines; while it is null, no graphics rows are
     * added.
     */
    String graphicData = null;


    public void setParent(Window parent) {
        this.parent = parent;
    }

    /**
     * application icon URL
     */
    public void setIconURL(String iconURL) {
        this.iconURL = iconURL;
    }

    public void setProgramName(String programName) {
        this.programName = programName;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * The text is parsed only when the dialog is built, so it must be set before show.
     */
    public void setGraphicsData(String gd) {
        graphicData =  gd;
    }

    /**
     * A fresh JDialog is created when the parent is a Dialog or a Frame; initComponents then fills
     * that dialog, so the parent must be set first.
     */
    public void show() {
        if (parent instanceof Dialog) {
            dialog = new JDialog((Dialog) parent);
        }

        if (parent instanceof Frame) {
            dialog = new JDialog((Frame) parent);
        }
        
        initComponents();
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setVisible(true);
    }

    /**
     * An explicit icon path is resolved as a classpath resource relative to this class. Otherwise
     * the icon is chosen from the lowercased program name, so programName must be set.
     */
    private ImageIcon getIcon() {
        if (iconURL != null) {
            return new ImageIcon(AboutDialogImpl.class.getResource(iconURL));
        } else {
            return getIcon(programName.toLowerCase());
        }
    }

    /**
     * Matches are checked in the order sketch, view, space; for example "MarvinSketch" becomes
     * "marvinsketch", which contains "sketch" and picks msketch64.png. A name matching none of
     * them gets an empty ImageIcon.
     */
    private static ImageIcon getIcon(String programName) {
        Class clazz = AboutDialogImpl.class;
        if (programName.indexOf("sketch") != -1) {
            return new ImageIcon(
                          clazz.getResource(ICON_RESOURCE +"msketch64.png"));
        } else if (programName.indexOf("view") != -1) {
            return new ImageIcon(
                               clazz.getResource(ICON_RESOURCE +"mview64.png"));
        } else if (programName.indexOf("space") != -1) {
            return new ImageIcon(
                           clazz.getResource(ICON_RESOURCE +"mspace64.png"));
        }
        return new ImageIcon();
    }

    private String getMemoryInformation() {
        StringBuffer sb = new StringBuffer();
        Runtime runtime = Runtime.getRuntime();
        final double MEGA = 1024 * 1024;
        final DecimalFormat format = new DecimalFormat("0.0");
        final long max = runtime.maxMemory();
        // maxMemory reports Long.MAX_VALUE when the heap has no limit, and in that case the
        // maximum part is left out. For 268435456 bytes, 268435456 / 1048576 gives "256.0M
        // maximum, ".
        if (Long.MAX_VALUE != max) {
            sb.append(format.format(max / MEGA));
            sb.append("M maximum, ");
        }
        final long free = runtime.freeMemory();
        // Values are divided by the double MEGA, so the division is floating point and is shown
        // with one decimal, for example "63.5M total, ".
        sb.append(format.format(runtime.totalMemory() / MEGA));
        sb.append("M total, ");

        sb.append(format.format(free / MEGA));
        sb.append("M free");

        return sb.toString();
    }

    private void initComponents() {
        DefaultComponentFactory compFactory =
                                             DefaultComponentFactory.getInstance();
        JPanel dialogPane = new JPanel();
        JPanel contentPanel = new JPanel();
        JLabel Icon = new JLabel();
        JLabel label1 = new JLabel();
        label1.setPreferredSize(new Dimension(330,50));
        JLabel Copyright = compFactory.createTitle(
                                      "Copyright \u00A9 1998-2011 Sample Vendor");
        JEditorPane beldetia = new JEditorPane();
        
        closeButton = new JButton();
        CellConstraints cc = new CellConstraints();
        
        dialog.setTitle("About "+programName);
        dialog.setResizable(false);

        Container dialogContentPane = dialog.getContentPane();
        dialogContentPane.setLayout(new BorderLayout());

        dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
        dialogPane.setLayout(new BorderLayout());

        //======== contentPanel ========
        
        contentPanel.setLayout(new FormLayout(
                new ColumnSpec[] {
                    FormFactory.DEFAULT_COLSPEC,
                    FormFactory.UNRELATED_GAP_COLSPEC,
                    new ColumnSpec(ColumnSpec.FILL, Sizes.PREFERRED, 1.0)
                },
                new RowSpec[] {
                    new RowSpec(RowSpec.FILL, Sizes.DEFAULT, 0.0),
                    FormFactory.UNRELATED_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    new RowSpec(RowSpec.CENTER, Sizes.DEFAULT, 1.0),
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.NARROW_LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC
                }));

        //---- Icon ----
        Icon.setIcon(
                    getIcon());
        contentPanel.add(Icon, cc.xy(1, 1));
        label1.setText(programName);
        // The name label reuses the title font's family but is bold at 18 points.
        label1.setFont(Copyright.getFont().deriveFont(Font.BOLD, 18f));
        contentPanel.add(label1, cc.xy(3, 1));

        JEditorPane editorPane = createEditorPane();
        editorPane.setFont(Copyright.getFont());
        contentPanel.add(editorPane, cc.xy(3, 3));
        contentPanel.add(Copyright, cc.xy(3, 7));

        //---- web link ----
        beldetia.setEditorKit(new HTMLEditorKit());
        beldetia.setOpaque(false);
        // A JEditorPane fires hyperlink events only while it is not editable, so this call is what
        // makes the link clickable; being non-opaque also lets the dialog background show through.
        beldetia.setEditable(false);
        beldetia.setText("<html> <body> <a href=\"http://www.vendor.example\">" +
                         "http://www.vendor.example</a></body> </html>");
        beldetia.setBackground(SystemColor.window);
        addHyperlinkListener(beldetia);

        contentPanel.add(beldetia, cc.xy(3, 9));
        
        //======== buttonBar ========
        
        dialogPane.add(contentPanel, BorderLayout.CENTER);
        dialogPane.add(createButtonBar(), BorderLayout.SOUTH);
        dialogContentPane.add(dialogPane, BorderLayout.CENTER);
        // pack must come first so the dialog has its final size before it is centered on the
        // parent.
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
    }

    /**
     * Reacts only to ACTIVATED events (clicks), not to mouse enter or exit. A failure to open the
     * browser is printed and does not escape the listener.
     */
    private static void addHyperlinkListener(JEditorPane pane) {
        pane.addHyperlinkListener(
                           new HyperlinkListener() {
                                public void hyperlinkUpdate(HyperlinkEvent e) {
                                    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                                        try {
                                            BrowserLauncher.openURL(e.getURL().toString());
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                            });
    }

    /**
     * Column 0 has width 0 and weight 1.0, so it absorbs all extra width and pushes the Close
     * button, which is at least 80 pixels wide, to the right edge.
     */
    private JPanel createButtonBar() {
        JPanel buttonBar = new JPanel();
        buttonBar.setBorder(new EmptyBorder(12, 0, 0, 0));
        buttonBar.setLayout(new GridBagLayout());
        ((GridBagLayout) buttonBar.getLayout()).columnWidths =
                                                   new int[] {0, 80};
        ((GridBagLayout) buttonBar.getLayout()).columnWeights =
                                                  new double[] {1.0, 0.0};
        
        closeButton.setText("Close");
        closeButton.setFocusCycleRoot(true);
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                            // Hiding and then disposing releases the dialog's native resources;
                            // show builds a new one the next time.
                            dialog.setVisible(false);
                            dialog.dispose();
                        }
        });

        buttonBar.add(closeButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        return buttonBar;
    }

        /**
         * Collects product, build, OS, Java, memory, environment and browser details and adds one
         * table row each, in the order of dataRows. Graphics rows and AboutDialogData rows follow
         * those.
         */
        private JEditorPane createEditorPane() {
            JEditorPane editorPane = new JEditorPane();
            editorPane.setEditorKit(new HTMLEditorKit());
            String productVersion = programName+" "+version;
            String vendor = System.getProperty("java.vendor");
            String javaVersion = System.getProperty("java.version");
            String java = vendor+ " Java "+javaVersion;
            String odString = System.getProperty("os.arch") + " ";
            odString += System.getProperty("os.name") + " ";
            // os reads as architecture, then OS name, then OS version, separated by spaces.
            String os = odString +System.getProperty("os.version");
            String b = null;
            try {    // reading these properties may be denied by the security manager
                String browser = System.getProperty("browser");
                // A missing browser property shows "-". A denied read leaves the value empty, and
                // the row is still added.
                b = (browser == null) ? "-" :
                    browser + " " + System.getProperty("browser.version");
            } catch (SecurityException se) {b="";}

            // Environment flags choose one of four labels; for example, a run that is neither an
            // applet nor Java Web Start shows "Application", extended with " (with administrator
            // rights)" when isAdmin is true.
            String env = (Environment.APPLET ? (Environment.UNTRUSTED ? "Untrusted Applet" : "Trusted Applet") :
                          (Environment.JAVAWEBSTART ? "Java Web Start" : "Application"));
            if (Environment.isAdmin()) {
                env += " (with administrator rights)";
            }

            StringBuilder sb = new StringBuilder();
            sb.append("<html>");
            sb.append("<body>");
            sb.append("<table>");
            insertData(sb,dataRows[0],productVersion);
            insertData(sb,dataRows[1], VersionInfo.buildDate());
            insertData(sb,dataRows[2],os);
            insertData(sb,dataRows[3],java);
            insertData(sb,dataRows[4],getMemoryInformation());
            insertData(sb,dataRows[5],env);
            if (b != null) {
                insertData(sb,dataRows[6],b);
            }
            if (graphicData != null) {
                insertGraphicData(sb); 
            }
            String additionalData = System.getProperty("AboutDialogData");
            if (additionalData != null) {
                insertAdditionalData(sb,additionalData);
            }
            sb.append("</table>");    
            sb.append("</body>");
            sb.append("</html>");
            editorPane.setText(sb.toString());
            editorPane.setEditable(false);
            editorPane.setOpaque(false);
            return editorPane;
        }

  
    private void insertGraphicData(StringBuilder sb) { 
        String[] data = graphicData.split("\n");
        for (int i = 0; i < data.length; i++) {
            // A line becomes a row only when splitting on " = " gives exactly two parts; "Renderer
            // = X" gives the field "Renderer" and the value "X". A line with no separator, or with
            // more than one, is skipped.
            String[] str = data[i].split(" = ");
            if (str != null && str.length == 2) {
                insertData(sb, str[0], str[1] );
            }
        }
    }

    private void insertAdditionalData(StringBuilder sb, String data) {
        // The text holds tab-separated field and value pairs, so "A\t1\tB\t2" gives two rows. A
        // trailing field with no value is dropped because the loop stops before the last index, so
        // "A\t1\tB" gives only row A.
        String[] dataLines = data.split("\t");
        for(int i = 0; i < dataLines.length-1; i = i + 2){
        insertData(sb, dataLines[i], dataLines[i+1]);
        }
    }

    /**
     * Field and value are appended into the HTML as they are, with the field in bold in the first
     * cell.
     */
    private void insertData(StringBuilder sb, String field, String data) {
        sb.append("<tr><td><b>");
        sb.append(field);
        sb.append("</b></td><td>");
        sb.append(data);
        sb.append("</td></tr>");
    }
}
