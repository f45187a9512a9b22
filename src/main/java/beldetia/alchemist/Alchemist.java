package beldetia.alchemist;

import beldetia.alchemist.utils.AlchemistGraphicsUtilities;
import beldetia.alchemist.utils.AlchemistLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.border.EtchedBorder;

public class Alchemist extends AlchemistApplication{
    
    /**
     * Can be used for saving the width and height of the Alchemist window.
     * The keys define what is expected.
     */
    @Deprecated
    public static final String PROPERTY_KEY_WINDOW_WIDTH = "Alchemist_WindowWidth";
    @Deprecated
    public static final String PROPERTY_KEY_WINDOW_HEIGHT = "Alchemist_WindowHeight";
    
    /**
     * Used for possible windowClosing dependent return values.
     */
    public static final String WINDOW_CLOSING_ACTION = "WINDOW_CLOSING";
    
    
    /**
     * Default width of sidebar (shown text).
     */
    private static final int SIDEBAR_NORMAL_WIDTH = 150;
    /**
     * Default width of sidebar (icons only).
     */
    private static final int SIDEBAR_COLLAPSED_WIDTH = 30;
    /**
     * The default text for the HelpLabel.
     */
    private static final String HELP_LABEL_TEXT = "Online Help";
    /**
     * The default text for the LicenseHandler Label
     */
    private static final String LICENSE_LABEL_TEXT = "License Manager";
    /**
     * The default text for the HideSidebar Label
     */
    private static final String HIDE_SIDEBAR_LABEL_TEXT = "Hide Sidebar";

	private static final long serialVersionUID = -8534640475268404709L;
    
	/**
     * A controller of Alchemist - e.g. basically listens to ActionListener events.
     */
    private AlchemistController controller;
    /**
     * The content panel of the window.
     */
    private JPanel jContentPane = null;
    /**
     * The holder JPanel that is nested into the JContentPane.
     * It holds the banner (if set) and the innerRootPane.
     */
    private JPanel pnlHolder= null;
    
    private JButton buttBack = null;

	private JButton buttCancel = null;

	private JButton buttNext = null;

	private JButton buttFinish = null;

	private JPanel pnlNavigation = null;

	private JPanel pnlMain = null;

	private JRootPane innerRootPane = null;
    /**
     * The sidebar image indicating that the progress is working on that page.
     */
    @Deprecated
    public static final int IMAGE_PROGRESS_ACTIVE = 0;
    /**
     * The sidebar image indicating that the progress is done on that page.
     */
    @Deprecated
    public static final int IMAGE_PROGRESS_DONE = 1;
    /**
     * The sidebar image indicating that the page is not visited yet, but might be visited (not for the final page).
     */
    @Deprecated
    public static final int IMAGE_PROGRESS_NOTNEED = 2;
	
	/**
	 * Label on back button, default
	 */
    public static final String BUTTON_BACK_DEFAULT = "< Back";
	/**
	 * Label on next button, default
	 */
    public static final String BUTTON_NEXT_DEFAULT = "Next >";
	/**
	 * Label on finish button, default
	 */
    public static final String BUTTON_FINISH_DEFAULT = "Finish";
	/**
	 * Label on cancel button, default
	 */
    public static final String BUTTON_CANCEL_DEFAULT = "Cancel";
	/**
	 * Label on cancel button on the last page of Alchemist
	 */
    public static final String BUTTON_CANCEL_LASTPAGE = "Close";

    private JPanel sidebar = null;

    /**
     * Online help label in bottom sidebar.
     */
    private AlchemistLabel helpLabel= null;

    /**
     * License handler label in bottom sidebar.
     */
    private AlchemistLabel licenseLabel= null;
    
    private AlchemistLabel toggleSidebarLabel = null;

	/**
	 * Whether the sidebar is currently collapsed.
	 */
	protected boolean navCollapsed;

	private Color sidebarBgr1 = AlchemistGraphicsUtilities.ALCHEMIST_SIDEBAR_BGR_GRADIENT1; //color of the gradient sidebar background at the top

	private Color sidebarBgr2 = AlchemistGraphicsUtilities.ALCHEMIST_SIDEBAR_BGR_GRADIENT2; //color of the gradient sidebar background at the bottom

    
    private boolean lastPageMode = false;
    
    public Alchemist(String title, AlchemistController controller) {
        this(title, null, controller);
    }
    
    /**
     * A null image keeps the frame's default icon. The look and feel is set before initialize() so
     * the components created there pick it up.
     */
    public Alchemist(String title, Image image, AlchemistController controller) {
        super(title);
        if (image != null) {
            getApplicationFrame().setIconImage(image);
        }
        this.controller = controller;
        AlchemistApplication.setLookAndFeel();
        initialize();
    }

	private void initialize() {
    	getContentPane().setLayout(new BorderLayout());
        getContentPane().add(getJContentPane(), BorderLayout.CENTER);
    }

	public JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			// Both the minimum and preferred sizes are 640 x 480.
			jContentPane.setMinimumSize(new Dimension(640, 480));
			jContentPane.setPreferredSize(new Dimension(640,480));
			jContentPane.add(getPnlHolder(), BorderLayout.CENTER);
			jContentPane.add(getPnlNavigation(), BorderLayout.SOUTH);
			jContentPane.add(getSidebar(), BorderLayout.WEST);
		}
		return jContentPane;
	}
	
	
	/* Can be used to set different colors for the gradient sidebar background.
	 */
	public void setSidebarBackground(Color top, Color bottom) {
		// Either color may be replaced independently; the repaint makes the new gradient visible
		// at once.
		sidebarBgr1 = top;
		sidebarBgr2 = bottom;
		getSidebar().repaint();
	}
	
	public Color getSidebarTopBackground() {
		return sidebarBgr1;
	}
	public Color getSidebarBottomBackground() {
		return sidebarBgr2;
	}

	/**
	 * This is the holder JPanel
	 * It holds the banner (if not null) and the innerRootPane.
	 * 
	 * @return javax.swing.JPanel
	 */
    private JPanel getPnlHolder() {
        if (pnlHolder == null) {
            pnlHolder = new JPanel();
            pnlHolder.setLayout(new BorderLayout());
            pnlHolder.setOpaque(false);
            pnlHolder.add(getInnerRootPane(), BorderLayout.CENTER);
        }
        return pnlHolder;
    }

    /**
     * This is the transparent inner root pane holding the current page.
     *
     * @return javax.swing.JRootPane
     */
    private JRootPane getInnerRootPane() {
		if (innerRootPane == null) {
			innerRootPane = new JRootPane();
			innerRootPane.setLayout(new BorderLayout());
			innerRootPane.setOpaque(false);
			innerRootPane.add(getPnlMain(), BorderLayout.CENTER);
		}
		return innerRootPane;
	}

	private JButton getButtBack(){
		if (buttBack == null) {
			// The buttons are built from the controller's actions, so enabling and handling follow
			// those actions. The text is then reset to the default label.
			buttBack = new JButton(controller.BACK_ACTION);
			buttBack.setText(BUTTON_BACK_DEFAULT);
		}
		return buttBack;
	}
	private JButton getButtCancel(){
		if (buttCancel == null) {
			buttCancel = new JButton(controller.CANCEL_ACTION);
			buttCancel.setText(BUTTON_CANCEL_DEFAULT);
		}
		return buttCancel;
	}
	private JButton getButtNext(){
		if (buttNext == null) {
			buttNext = new JButton(controller.NEXT_ACTION);
			buttNext.setText(BUTTON_NEXT_DEFAULT);
		}
		return buttNext;
	}
	private JButton getButtFinish(){
		if (buttFinish == null) {
			buttFinish = new JButton(controller.FINISH_ACTION);
			buttFinish.setText(BUTTON_FINISH_DEFAULT);
		}
		return buttFinish;
	}
	
	/**
	 * Returns the panel housing the bottom navigation buttons.
	 */
	private JPanel getPnlNavigation() {
		if(pnlNavigation == null) {
			pnlNavigation = new JPanel();
			// Calling getPnlNavigation() here is safe because the field is already set, so it
			// returns the panel being built rather than recursing.
			pnlNavigation.setLayout(new BoxLayout(getPnlNavigation(), BoxLayout.LINE_AXIS));
			pnlNavigation.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), BorderFactory.createEmptyBorder(0, 0, 0, 10)));
			pnlNavigation.setMaximumSize(new Dimension(33191, 40));
			pnlNavigation.setPreferredSize(new Dimension(304, 40));
			pnlNavigation.setMinimumSize(new Dimension(304, 40));
			// Right-to-left orientation lays the buttons out in reverse of the order they are
			// added, so Cancel, added first, ends up at the far right and Back at the left.
			pnlNavigation.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
			pnlNavigation.setAlignmentY(0.47826087F);
			// The null constraint means the panel's layout manager alone decides placement.
			pnlNavigation.add(getButtCancel(), null);
			pnlNavigation.add(getButtFinish(), null);
			pnlNavigation.add(getButtNext(), null);
			pnlNavigation.add(getButtBack(), null);
		}
		return pnlNavigation;
	}

	private JPanel getPnlMain() {
		if(pnlMain == null) {
			pnlMain = new JPanel();
			//set the default component of the inner rootPane to be invisible
			pnlMain.setOpaque(false);
		}
		return pnlMain;
	}
	

	/**
     * Sets the banner to the component and adds it to the panel as the first component.
     */
    @Override
    public void setBanner(AlchemistBanner banner) {
        // Uses the pnlHolder field directly, so this only works after the constructor has run
        // initialize(). Each call adds to NORTH, where BorderLayout keeps only the latest banner;
        // updateUI() then refreshes the look of the holder.
        pnlHolder.add(banner, BorderLayout.NORTH);
        pnlHolder.validate();
        pnlHolder.updateUI();
    }

    /**
     * Sets the visible pane to the given one.
     *
     * @param page a Page extending JPanel
     */
    public void setPage(AlchemistPage page) {
        // pnlMain must be the component currently inside innerRootPane; removing it first keeps
        // the old page from staying behind the new one in the CENTER slot. Calling this before
        // getJContentPane() has built the panes would fail on a null innerRootPane.
        innerRootPane.remove(pnlMain);
        pnlMain = page;
        this.innerRootPane.add(pnlMain, BorderLayout.CENTER);
        pnlHolder.validate();
        pnlHolder.updateUI();
    }

    private AlchemistLabel getLicenseLabel() {
        if(licenseLabel == null) {
        	licenseLabel = new AlchemistLabel(LICENSE_LABEL_TEXT, 5, 0, "/beldetia/icons/license/licensekey16.png");
        	licenseLabel.setMaximumSize(new Dimension(SIDEBAR_NORMAL_WIDTH,0));
        	licenseLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        	licenseLabel.addMouseListener(new MouseAdapter(){
        		@Override
        		public void mouseClicked(MouseEvent e) {
        			licenseManagerActionHandler();
        		}
			});
        }
        return licenseLabel;
    }
    
    public boolean isLicenseHandlerLabelVisible(){
        return getLicenseLabel().isVisible();
    }
    public void setLicenseHandlerLabelVisible(boolean v){
        getLicenseLabel().setVisible(v);
    }

	private AlchemistLabel getHelpLabel() {
		if(helpLabel == null) {
			helpLabel = new AlchemistLabel(HELP_LABEL_TEXT, 5, 0, "/beldetia/icons/marvin/help16.png");
			helpLabel.setMaximumSize(new Dimension(SIDEBAR_NORMAL_WIDTH,0));
			helpLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			helpLabel.addMouseListener(new MouseAdapter(){
				@Override
				public void mouseClicked(MouseEvent e) {
					controller.popupHelpInBrowser();
				}
			});
			// With no help URL the label stays hidden; it is still created so setProgressObjects
			// can always add it.
			if (controller.getHelpURL() == null)
				helpLabel.setVisible(false);
		}
		return helpLabel;
	}
	
	private AlchemistLabel getToggleSidebarLabel() {
		if (toggleSidebarLabel == null) {
			toggleSidebarLabel = new AlchemistLabel(HIDE_SIDEBAR_LABEL_TEXT, 5, 0, "/beldetia/alchemist/images/collapse.gif");
			toggleSidebarLabel.setMaximumSize(new Dimension(SIDEBAR_NORMAL_WIDTH,0));
			toggleSidebarLabel.setToolTipText("Shows or Hides the Sidebar");
			toggleSidebarLabel.addMouseListener(new MouseAdapter(){
				@Override
				public void mouseClicked(MouseEvent e) {
					if (navCollapsed) {
						toggleSidebarLabel.setText(HIDE_SIDEBAR_LABEL_TEXT);
						getLicenseLabel().setText(LICENSE_LABEL_TEXT);
						// The help label's text is only changed when a help URL exists, because
						// getHelpLabel() hides the label when there is none.
						if (controller.getHelpURL() != null)
							getHelpLabel().setText(HELP_LABEL_TEXT);
						toggleSidebarLabel.setIcon(new ImageIcon(this.getClass().getResource("/beldetia/alchemist/images/collapse.gif")));
					} else {
						toggleSidebarLabel.setText("");
						getLicenseLabel().setText("");
						if (controller.getHelpURL() != null)
							getHelpLabel().setText("");
						toggleSidebarLabel.setIcon(new ImageIcon(this.getClass().getResource("/beldetia/alchemist/images/expand.gif")));
					}
					// The width is chosen from navCollapsed before it is flipped below, so a
					// collapsed sidebar grows back to SIDEBAR_NORMAL_WIDTH (150) and an expanded
					// one shrinks to SIDEBAR_COLLAPSED_WIDTH (30).
					getSidebar().setPreferredSize(new Dimension(navCollapsed ? SIDEBAR_NORMAL_WIDTH : SIDEBAR_COLLAPSED_WIDTH, 0));
					navCollapsed = !navCollapsed;
					
					// Runs after the flip, so each progress label receives the new state. Only
					// AlchemistProgressLabel children are changed; glue, struts and the bottom
					// labels are skipped.
					for (int i = 0; i < getSidebar().getComponentCount(); i++) {
						Component c = getSidebar().getComponent(i);
						if (c instanceof AlchemistProgressLabel)
							((AlchemistProgressLabel)c).setCollapsed(navCollapsed);
					}
					
					getSidebar().updateUI();
				}
			});
		}
		return toggleSidebarLabel;
	}
	
	public void setProgressObjects(List<AlchemistProgressLabel> progessLabelList){
		// Copies the children into an array before removing them, so removal does not shift the
		// indices being walked. This also removes the help, license and toggle labels, which are
		// added back at the end.
		Component[] components = getSidebar().getComponents();
		for (int i = 0; i < components.length; i++) {
			getSidebar().remove(components[i]);
		}
		Iterator<AlchemistProgressLabel> iterator = progessLabelList.iterator();
        while(iterator.hasNext()){
        	AlchemistProgressLabel component = iterator.next();
            getSidebar().add(component);            
        }
        // The glue takes up the spare height, pushing the help, license and toggle labels to the
        // bottom of the sidebar below the progress labels.
        getSidebar().add(Box.createVerticalGlue());
        
        getSidebar().add(getHelpLabel());
        getSidebar().add(Box.createVerticalStrut(2));

        getSidebar().add(getLicenseLabel());
        getSidebar().add(Box.createVerticalStrut(2));
        getSidebar().add(getToggleSidebarLabel());
	}

	/**
	 * action handler when the EXIT program is pressed
	 */
	@Override
	protected void exitProgramActionHandler() {
		// frameClosing() decides whether exit goes ahead; if it returns false nothing is saved and
		// the window stays open. Properties are saved first, then the controller is told, and only
		// then is the frame disposed and the JVM stopped.
		if(frameClosing()) {
			try {
				String pPath = getPropertyFilePath();
				if(pPath != null) {
					appState.saveProperties(pPath);
				}
			} catch (FileNotFoundException ex) {
				//no saving of recent files
			}
			controller.cancelPressed();
			getApplicationFrame().dispose();
			System.exit(0);
		}
	}

	private JPanel getSidebar() {
		if (sidebar == null) {
			sidebar = new JPanel() {
				private static final long serialVersionUID = 2236760946372011017L;

				@Override
				protected void paintComponent(Graphics g) {
					// Paints on a copy of the Graphics, so the paint set here does not leak into
					// later painting, and disposes that copy afterwards. The gradient runs
					// vertically from sidebarBgr1 at y 0 to sidebarBgr2 at the panel's height.
					Graphics2D g2 = (Graphics2D)g.create();
					GradientPaint paint = new GradientPaint(0, 0, sidebarBgr1, 0, sidebar.getHeight(), sidebarBgr2);
					g2.setPaint(paint);
					g2.fill(sidebar.getBounds());
					g2.dispose();
				}
			};
			sidebar.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
			sidebar.setLayout(new BoxLayout(sidebar, BoxLayout.Y_AXIS));
			sidebar.setPreferredSize(new Dimension(SIDEBAR_NORMAL_WIDTH,0));
		}
		return sidebar;
	}
    
    
    /**
     * Sets the last page mode. In last page mode the text of the cancel button is "Close",
     * otherwise it is "Cancel".
     */
    public void setLastPageMode(boolean lastpageMode){
    	lastPageMode = lastpageMode;
    	// Only the label changes; the cancel button keeps the same action in both modes.
    	getButtCancel().setText(lastpageMode ? BUTTON_CANCEL_LASTPAGE : BUTTON_CANCEL_DEFAULT);
    }
    public boolean isLastPageMode(){
    	return lastPageMode;
    }

	@Override
	protected Dimension getDefaultWindowSize() {
		return new Dimension(MINIMUM_WINDOW_WIDTH, MINIMUM_WINDOW_HEIGHT);
	}
	
	@Override
	protected void licenseManagerClosed() {
		super.licenseManagerClosed();
		controller.licenseManagerInvoked();
	}
	
    
}
