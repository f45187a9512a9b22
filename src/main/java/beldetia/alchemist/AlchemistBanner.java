package beldetia.alchemist;

import beldetia.alchemist.utils.AlchemistBrowserLauncher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * 
 * Banner is an image that is positioned on the top part of Alchemist.
 * This is an immutable class - in order to render a new one, a new instance needs to
 * be created and passed to the Alchemist instance.
 *
 */
public class AlchemistBanner extends JPanel{
    
    private static final long serialVersionUID = 6880633873706063894L;

    private Image leftImage = null;
    private Image expandableImage = null;
    private Image rightImage = null;
	
    private JPanel leftPanel = null;
    private JPanel expandablePanel = null;
	private JPanel rightPanel = null;
	
	/**
	 * The constructor for an immutable Banner.
	 * 
	 * @param leftPath the image to be placed to the left part of the panel
	 * @param expandablePath the image to be put in the middle of the panel. (If the frame is resized, only this will be resized horizontally)
	 * @param rightPath the image to be put at the right hand side of the panel
	 * @param urlToBrowse indicates where to jump if the banner is clicked.
	 */
    public AlchemistBanner(String leftPath, String expandablePath, String rightPath, final String urlToBrowse){
		loadImages(leftPath, expandablePath, rightPath);
        setLayout(new BorderLayout());
        // The outer empty border adds a 5-pixel gap on the top, left and right sides around a
        // one-pixel gray frame.
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5), BorderFactory.createMatteBorder(1, 1, 1, 1, Color.GRAY)));
        setOpaque(false);
        // A null URL leaves the banner without a hand cursor or click handler.
        if(urlToBrowse != null){
	        setCursor(new Cursor(Cursor.HAND_CURSOR));
	        addMouseListener(new MouseAdapter(){
	        	@Override
	        	public void mouseClicked(MouseEvent e) {
					AlchemistBrowserLauncher.launchBrowser(urlToBrowse);
	    		}
	    	});
        }
        createPanels();
        if(leftPanel != null)
            add(leftPanel,BorderLayout.WEST);
        if(expandablePanel != null)
            add(expandablePanel,BorderLayout.CENTER);
        if(rightPanel != null)
            add(rightPanel,BorderLayout.EAST);
    }
    
    private void loadImages(String leftPath, String expandablePath, String rightPath){
        MediaTracker mediaTracker = new MediaTracker(this);
        // Class.getResource returns null for a missing path, and that image is then skipped. Its
        // panel is never created and its slot of the layout stays empty.
        URL urlLeft = this.getClass().getResource(leftPath);
        URL urlExpand = this.getClass().getResource(expandablePath);
        URL urlRight = this.getClass().getResource(rightPath);
        if (urlLeft != null){
            leftImage = this.getToolkit().getImage(urlLeft);
            mediaTracker.addImage(leftImage, 0);
        }
        if(urlExpand != null){
            expandableImage = this.getToolkit().getImage(urlExpand);
            mediaTracker.addImage(expandableImage, 1);
        }
        if(urlRight != null){
            rightImage = this.getToolkit().getImage(urlRight);
            mediaTracker.addImage(rightImage, 2);
        }
        try{
            // Blocks until every added image has finished loading or failed, so createPanels can
            // read real widths and heights. If the wait is interrupted it simply returns early.
            mediaTracker.waitForAll();
        }catch (InterruptedException e) {
            // ignore.
        }
    }

    private void createPanels() {
        if(this.leftImage != null){
            leftPanel = new JPanel(){
				private static final long serialVersionUID = 3587696449122557203L;

				@Override
				public void paintComponent(Graphics g) {
                    // The image is drawn before super.paintComponent. Because the panel is not
                    // opaque, super does not paint over it with a background.
                    g.drawImage(leftImage,0,0,null);
                    super.paintComponent(g);
                }
            };
            // The preferred size equals the image's own size, so the left and right parts never
            // stretch. getWidth(null) returns -1 if the image is not loaded yet.
            leftPanel.setPreferredSize(new Dimension(leftImage.getWidth(null), leftImage.getHeight(null)));
            leftPanel.setOpaque(false);
        }
        if(this.expandableImage != null){
            expandablePanel = new JPanel(){
				private static final long serialVersionUID = 7734228625207475209L;

				@Override
				public void paintComponent(Graphics g) {
                    Dimension d = getSize();
                    // Scales the image to the panel's current size, so only this middle part
                    // stretches when the banner widens.
                    g.drawImage(
                            expandableImage,
                            0,0,d.width,d.height,null);
                    // This panel is only marked transparent here, during painting, since it sets
                    // no opacity when created.
                    setOpaque(false);
                    super.paintComponent(g);
                }
            };
            
        }
        if(this.rightImage != null){
            rightPanel = new JPanel(){
				private static final long serialVersionUID = 3767710601809239111L;

				@Override
				public void paintComponent(Graphics g) {
                    g.drawImage(rightImage,0,0,null);
                    super.paintComponent(g);
                }
            };
            rightPanel.setPreferredSize(new Dimension(rightImage.getWidth(null), rightImage.getHeight(null)));
            rightPanel.setOpaque(false);
        }
    }
}
