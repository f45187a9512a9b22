/*
 * Borderless, always-on-top window shown centred on screen during start-up. It paints an optional
 * background image stretched to fit, a progress bar and message read from a progress monitor, and
 * an optional spinning wheel of twelve ticks. A Swing timer repaints the window every 100 ms while
 * running, and on each tick it also rotates the wheel colours when the wheel is shown. The window
 * is created on first use and rebuilt after dispose. The bar and wheel colours are all derived
 * from one progress colour.
 */
package beldetia.alchemist;

import beldetia.alchemist.utils.AlchemistProgressMonitor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.Timer;

public class AlchemistSplashScreen {
    
    private BufferedImage backgroundImage = null;
    private AlchemistProgressMonitor pMon = null;
    /**
     * progressColor draws the bar outline and the message, while barColor is its translucent copy
     * used to fill the bar.
     */
    private Color progressColor = null;
    private Color barColor = null;
    private Dimension splashSize = null;
    private String imagePath = null;
    private JWindow splashWindow = null;
    
    private boolean wheelVisible = false;
    /**
     * Angles of the twelve ticks, spaced 30 degrees apart starting at zero (the first entry is
     * zero whatever its divisor).
     */
    private static final float wheelThetas[] = {
        0f * (float)Math.PI / 12f,
        1f * (float)Math.PI / 6f,
        2f * (float)Math.PI / 6f,
        3f * (float)Math.PI / 6f,
        4f * (float)Math.PI / 6f,
        5f * (float)Math.PI / 6f,
        6f * (float)Math.PI / 6f,
        7f * (float)Math.PI / 6f,
        8f * (float)Math.PI / 6f,
        9f * (float)Math.PI / 6f,
        10f * (float)Math.PI / 6f,
        11f * (float)Math.PI / 6f
    };
    
    /**
     * One ARGB value per tick, with alpha rising from 80 to 245 in steps of 15, so the ring fades
     * from tick to tick.
     */
    private int[] wheelColors = new int[12];
    private static final int wheelSize = 16;
    private static final int REFRESH_TIMER_INTERVAL = 100;
    /**
     * A Swing timer fires on the event dispatch thread, so the wheel colours are changed only on
     * that thread.
     */
    private Timer refreshTimer = new Timer(REFRESH_TIMER_INTERVAL, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (wheelVisible) {
                recalculateWheel();
            }
            getSplashWindow().repaint();
        }
    });
    
    // Rotates the tick colours by one position to animate the wheel.
    private void recalculateWheel() {
        // Saving the last entry before shifting lets it wrap round to index 0, so alphas 80, 95,
        // ..., 245 become 245, 80, ..., 230.
        int tmp = wheelColors[wheelColors.length - 1];
        for (int i = wheelColors.length - 1; i > 0; i--) {
            wheelColors[i] = wheelColors[i - 1];
        }
        wheelColors[0] = tmp;
    }
    
    public AlchemistSplashScreen() {
        this(null, null, null);
    }
    
    public AlchemistSplashScreen(AlchemistProgressMonitor pMon) {
        this(null, null, pMon);
    }
    
    public AlchemistSplashScreen(String imagePath) {
        this(imagePath, null, null);
    }
    
    public AlchemistSplashScreen(String imagePath, AlchemistProgressMonitor pMon) {
        this(imagePath, null, pMon);
    }
    
    public AlchemistSplashScreen(Dimension size) {
        this(null, size, null);
    }
    
    public AlchemistSplashScreen(Dimension size, AlchemistProgressMonitor pMon) {
        this(null, size, pMon);
    }
    
    public AlchemistSplashScreen(String imagePath, Dimension size) {
        this(imagePath, size, null);
    }
    
    public AlchemistSplashScreen(String imagePath, Dimension size, AlchemistProgressMonitor pMon) {
        this.imagePath = imagePath;
        // Without a given size the window is 390 by 260.
        this.splashSize = size == null? new Dimension(390, 260) : size;
        this.pMon = pMon;
        // This already builds the window, because setProgressColor repaints it.
        setProgressColor(Color.BLACK);
    }
    
    private JWindow getSplashWindow() {
        if (splashWindow == null) {
            splashWindow = new JWindow();
            // setAlwaysOnTop can throw where the platform or security settings forbid it, and the
            // window then simply stays a normal one.
            try {
            splashWindow.setAlwaysOnTop(true);
            } catch (Exception e) { }
            splashWindow.getContentPane().setLayout(new BorderLayout());
            splashWindow.getContentPane().add(new JPanel() {
				
            	private static final long serialVersionUID = 3212614884067044472L;

				protected void paintComponent(Graphics g) {
                    if (backgroundImage != null) {
                        Graphics2D g2 = (Graphics2D)g.create();
                        // The image is stretched to the window size whatever its own size is.
                        g2.drawImage(backgroundImage, 0, 0, splashWindow.getWidth(), splashWindow.getHeight(), null);
                        g2.dispose();
                    } else {
                        super.paintComponent(g);
                    }
                    if (pMon != null) {
                        Graphics2D g2 = (Graphics2D)g.create();
                        int percent = pMon.getProgressPercent();
                        g2.setColor(barColor);
                        // The fill width is scaled from the inner width, so a 390-wide window at
                        // 50% gets 370*50/100 = 185 pixels, drawn 30 pixels above the bottom edge.
                        g2.fillRect(10, splashWindow.getHeight() - 30, (splashWindow.getWidth() - 20) * percent / 100, 5);
                        g2.setColor(progressColor);
                        g2.drawRect(10, splashWindow.getHeight() - 30, (splashWindow.getWidth() - 20) * percent / 100, 5);
                        String message = pMon.getMessage();
                        if (message != null) {
                            g2.setFont(new Font("dialog", Font.BOLD, 10));
                            g2.drawString(message, 31, splashWindow.getHeight() - 10);
                        }
                        g2.dispose();
                    }
                    if (wheelVisible) {
                        Graphics2D gWheel = (Graphics2D)g.create(); 
                        gWheel.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        // The wheel occupies a 16-pixel square 10 pixels from the left edge and 5
                        // pixels above the bottom edge.
                        gWheel.translate(10, splashWindow.getHeight() - 5 - wheelSize);
                        for (int i = 0; i < 12; i++) {
                            Graphics2D gTick = (Graphics2D)gWheel.create();
                            // Each tick rotates about (8,8), the centre of that square, and is a 1
                            // by 4 bar at the top middle, so the rotated copies form a ring.
                            gTick.rotate(wheelThetas[i], 8d, 8d);
                            gTick.setColor(new Color(wheelColors[i % wheelColors.length], true));
                            gTick.fillRoundRect(8, 0, 1, 4, 1, 1);
                            gTick.dispose();
                        }
                        gWheel.dispose();
                    }
                };
            }, BorderLayout.CENTER);
            splashWindow.setSize(splashSize);
            splashWindow.setLocationRelativeTo(null);
        }
        return splashWindow;
    }
    
    private void loadImage() {
        backgroundImage = null;
        if (imagePath != null) {
            // A path starting with '/' is resolved from the classpath root, and a resource that is
            // not found leaves the background empty.
            URL url = getSplashWindow().getClass().getResource(imagePath);
            if (url != null) {
                ImageIcon icon = new ImageIcon(url);
                if (icon != null) {
                    // The image is copied into a 3-byte BGR image, so any transparency in the
                    // source is lost.
                    backgroundImage = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_3BYTE_BGR);
                    backgroundImage.getGraphics().drawImage(icon.getImage(), 0, 0, null);
                }
            } 
        }
    }
    
    public String getImagePath() {
        return imagePath;
    }
    
    /**
     * Reloads at once so that a visible window shows the new image.
     */
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
        loadImage();
        getSplashWindow().repaint();
    }
    
    public AlchemistProgressMonitor getProgressMonitor() {
        return pMon;
    }
    
    public void setProgressMonitor(AlchemistProgressMonitor pMon) {
        this.pMon = pMon;
        // Without a monitor the timer stops, which also stops the wheel, and the final repaint
        // removes the bar.
        if (pMon == null) {
            refreshTimer.stop();
            getSplashWindow().repaint();
        } else {
            refreshTimer.start();
        }
    }
    
    public Color getProgressColor() {
        return progressColor;
    }
    
    public void setProgressColor(Color progressColor) {
        this.progressColor = progressColor;
        // Only the RGB parts are used, and any alpha in the given colour is replaced.
        int r = progressColor.getRed();
        int g = progressColor.getGreen();
        int b = progressColor.getBlue();
        barColor = new Color(r, g, b, 100);
        for (int i = 0; i < wheelColors.length; i++) {
            wheelColors[i] = new Color(r, g, b, 80 + i * 15).getRGB();
        }
        getSplashWindow().repaint();
    }
    
    public Dimension getSplashSize() {
        return splashSize;
    }
    
    public void setSplashSize(Dimension splashSize) {
        this.splashSize = splashSize;
        getSplashWindow().setSize(this.splashSize);
    }
    
    public void show() {
        show(false);
    }
    
    /**
     * The timer starts even without a monitor, so the window repaints every 100 ms until dispose
     * or setProgressMonitor(null).
     */
    public void show(boolean animating) {
        loadImage();
        refreshTimer.start();
        wheelVisible = animating;
        getSplashWindow().setVisible(true); 
    }
    
    public void dispose() {
        refreshTimer.stop();
        getSplashWindow().dispose();
        // Clearing the field makes the next show, setter or dispose build a fresh window.
        splashWindow = null;
    }
}
