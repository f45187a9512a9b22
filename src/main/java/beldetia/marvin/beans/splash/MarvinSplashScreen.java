package beldetia.marvin.beans.splash;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * Shows a splash image while an application starts, then removes it.
 */
public final class MarvinSplashScreen {

    private static JWindow window = null;

    private MarvinSplashScreen() {
    }

    /**
     * Shows the image in a window in the middle of the screen. Nothing is
     * shown for a null image or in a headless environment.
     *
     * @param imageURL the image
     */
    public static synchronized void splash(URL imageURL) {
        if (imageURL == null || java.awt.GraphicsEnvironment.isHeadless() || window != null) {
            return;
        }
        ImageIcon icon = new ImageIcon(imageURL);
        window = new JWindow();
        window.getContentPane().add(new JLabel(icon), BorderLayout.CENTER);
        window.pack();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension size = window.getSize();
        window.setLocation((screen.width - size.width) / 2, (screen.height - size.height) / 2);
        window.setVisible(true);
    }

    /**
     * Removes the splash window.
     */
    public static synchronized void disposeSplash() {
        if (window != null) {
            window.dispose();
            window = null;
        }
    }

    /**
     * Calls the main method of the given class.
     *
     * @param className the class
     * @param args      the arguments of main
     */
    public static void invokeMain(String className, String[] args) {
        try {
            Class<?> c = Class.forName(className);
            Method main = c.getMethod("main", String[].class);
            main.invoke(null, new Object[] {args});
        } catch (InvocationTargetException e) {
            disposeSplash();
            Throwable t = e.getCause() != null ? e.getCause() : e;
            t.printStackTrace();
            System.exit(1);
        } catch (Exception e) {
            disposeSplash();
            e.printStackTrace();
            System.exit(1);
        }
    }
}
