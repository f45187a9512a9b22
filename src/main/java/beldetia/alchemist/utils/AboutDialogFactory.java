package beldetia.alchemist.utils;

import edu.stanford.ejalbert.BrowserLauncher;
import beldetia.jchem.version.VersionInfo;
import beldetia.marvin.util.Environment;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.text.DecimalFormat;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class AboutDialogFactory {
	private AboutDialogFactory() {
	 /** prevent instantiation **/
	}
	
	/**
	 * Passes a null icon path, so the icon cell stays empty.
	 */
	public static JDialog createAboutDialog(final String appName) {
		return AboutDialogFactory.createAboutDialog(appName, null);
	}
	
	public static JDialog createAboutDialog(final String appName, final String iconPath) {
		final JDialog dialog = new JDialog();

		final DecimalFormat fmt = new DecimalFormat("0.0");

		dialog.setTitle("About " + appName);
		dialog.setResizable(false);
		dialog.getContentPane().setLayout(new BorderLayout());

		final JPanel panel = new JPanel();
		final FormLayout layout = new FormLayout("10dlu, pref, 10dlu, pref, 4dlu, fill:pref:grow, pref, 10dlu",
		    "10dlu, pref, 10dlu, pref, 4dlu, pref, 4dlu, pref, 4dlu, pref, 4dlu, pref, 4dlu, pref, 4dlu, pref, 20dlu, pref, 4dlu, pref, 4dlu, pref, 10dlu");
		final CellConstraints cc = new CellConstraints();
		panel.setLayout(layout);

		// Icon
		if (iconPath != null) {
			// The icon sits in column 2, row 2, beside the title.
			panel.add(new JLabel(AlchemistIconFactory.getIcon(iconPath)), cc.xy(2, 2));
		}
		// Content rows are 2, 4, 6 and so on up to 22, so each step adds 2 to skip the gap row
		// between them.
		int ri = 2;

		// The title spans the caption, gap and value columns (4 to 6).
		panel.add(getLabel(appName, Font.BOLD, 18), cc.xyw(4, ri, 3));
		ri += 2;
		panel.add(getLabel("Product version:", Font.BOLD, 11), cc.xy(4, ri));
		panel.add(getLabel(appName + " " + beldetia.jchem.version.VersionInfo.JCHEM_VERSION, Font.PLAIN, 11), cc.xy(6, ri));
		ri += 2;
		panel.add(getLabel("Build date:", Font.BOLD, 11), cc.xy(4, ri));
		panel.add(getLabel(beldetia.marvin.version.VersionInfo.buildDate(), Font.PLAIN, 11), cc.xy(6, ri));
		ri += 2;
		panel.add(getLabel("Operating System:", Font.BOLD, 11), cc.xy(4, ri));
		panel.add(getLabel(System.getProperty("os.arch") + " " + System.getProperty("os.name") + " "
				+ System.getProperty("os.version"), Font.PLAIN, 11), cc.xy(6, ri));
		ri += 2;
		panel.add(getLabel("Java:", Font.BOLD, 11), cc.xy(4, ri));
		panel.add(getLabel(System.getProperty("java.vendor") + " Java " + System.getProperty("java.version"), Font.PLAIN, 11), cc.xy(6, ri));
		ri += 2;
		panel.add(getLabel("Memory:", Font.BOLD, 11), cc.xy(4, ri));
		// Byte counts are divided by 1048576 in long arithmetic before formatting, so 268435456
		// bytes shows as "256.0M".
		panel.add(getLabel(fmt.format(Runtime.getRuntime().maxMemory() / 1048576) + "M maximum, "
		    + fmt.format(Runtime.getRuntime().totalMemory() / 1048576) + "M total, "
		    + fmt.format(Runtime.getRuntime().freeMemory() / 1048576) + "M free", Font.PLAIN, 11), cc.xy(6, ri));
		ri += 2;
		panel.add(getLabel("Environment:", Font.BOLD, 11), cc.xy(4, ri));
		// Applet is checked first, then Java Web Start, else Application. The administrator suffix
		// is appended in every case.
		panel.add(getLabel((Environment.APPLET ? (Environment.UNTRUSTED ? "Untrusted Applet" : "Trusted Applet")
		    : Environment.JAVAWEBSTART ? "Java Web Start" : "Application") + (Environment.isAdmin() ? " (with Administrator rights)" : ""),
		    Font.PLAIN, 11), cc.xy(6, ri));
		ri += 2;
		panel.add(getLabel("Browser:", Font.BOLD, 11), cc.xy(4, ri));
		// If reading the browser properties throws a SecurityException, the value cell for that
		// row is left empty.
		try {
			panel.add(getLabel((System.getProperty("browser") == null ? "-" : System.getProperty("browser") + " "
			    + System.getProperty("browser.version")), Font.PLAIN, 11), cc.xy(6, ri));
		} catch (final SecurityException e) {

		}
		ri += 2;
		panel.add(getLabel("Copyright "+ "\u00A9" +" 1998-2011 Example Vendor Co.", Font.PLAIN, 11), cc.xyw(4, ri, 3, "center, fill"));
		ri += 2;

		final JEditorPane linkPane = new JEditorPane("text/html", "<html><body><a href=\"http://www.vendor.example\">http://www.vendor.example</a></body></html>");
		linkPane.setOpaque(false);
		linkPane.setEditable(false);
		linkPane.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(final HyperlinkEvent e) {
				// Only clicks (ACTIVATED) open the URL. Hover events are ignored, and any failure
				// to launch the browser is swallowed.
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					try {
						BrowserLauncher.openURL(e.getURL().toString());
					} catch (final Exception e1) {
					}
				}
			}
		});
		panel.add(linkPane, cc.xyw(4, ri, 3, "center, fill"));
		ri += 2;

		final JButton ok = new JButton(new AbstractAction() {
			private static final long serialVersionUID = -3450038213981714765L;

			@Override
			public void actionPerformed(final ActionEvent e) {
				dialog.dispose();
			}
		});
		ok.setText("Close");
		// The Close button sits alone in column 7 on the last content row, 22.
		panel.add(ok, cc.xy(7, ri));

		dialog.getContentPane().add(panel, BorderLayout.CENTER);
		// Packing first gives the dialog its final size, so centring on the screen (null parent)
		// uses the real dimensions.
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		// Once the caller calls setVisible(true), that call blocks until Close disposes the
		// dialog.
		dialog.setModal(true);
		return dialog;
	}

	private static JLabel getLabel(final String text, final int style, final int size) {
		final JLabel label = new JLabel(text);
		// If the Tahoma font family is not installed, Java falls back to its default logical font.
		label.setFont(new Font("Tahoma", style, size));
		return label;
	}
}
