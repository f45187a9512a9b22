/*
 * A window that shows one image in an ImageViewCanvas, set up through callback("init", ...) with
 * the image, the owning ViewPanel and an optional title. init builds a File menu holding the close
 * action plus the panel's help menu, then replaces the frame content with a canvas that fills it.
 * Closing the window or pressing Escape asks the ViewPanel to hide the frame.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

public final class ImageViewFrame extends JFrame implements CallbackIface,
                                                            WindowListener,
                                                            KeyListener{

    private ImageViewCanvas iViewCanvas;
    /**
     * Set only by the "init" callback; init, windowClosing and keyPressed all dereference it, so
     * callback must run before any of them.
     */
    private ViewPanel       mvpan;
    private BasicActions    basicActions;

    public ImageViewFrame(){
        super();
        addWindowListener(this);
        addKeyListener(this);
        basicActions = new BasicActions();
        // Must run before init, which fetches this close action and adds it to the File menu.
        basicActions.addWindowCloseAction(this, this);
    }

    public Object callback(String cmd, Object arg){
        if (cmd.equals("init")){
            // Expected layout: {Image, ViewPanel, String title}; if the first element is not an
            // Image the command is ignored.
            Object args[] = (Object[])arg;
            if (args[0] instanceof Image){
                Image img = (Image)args[0];
                mvpan = (ViewPanel)args[1];
                String name = (String)args[2];
                // A null name keeps the current title.
                if (name != null) setTitle(name);
                init(img);
            }
        }
        return null;
    }

    public void init(Image img){
        JMenuBar menubar = new JMenuBar();
        setJMenuBar(menubar);

        JMenu filemenu = BasicActions.createFileMenu();
        filemenu.setMnemonic('F');
        basicActions.getWindowCloseAction().addTo(filemenu, 0);

        menubar.add(filemenu);
        mvpan.addHelpMenu(menubar, false, null);

        // Clearing first lets a repeated init replace the previous canvas instead of adding a
        // second one; the 1x1 grid makes the canvas fill the frame.
        getContentPane().removeAll();
        getContentPane().setLayout(new GridLayout(1, 1));
        getContentPane().add(iViewCanvas = new ImageViewCanvas(img));
        // Sizes the frame to the canvas's preferred size.
        pack();
    }

    public void paint(){
    }

    public void windowOpened(WindowEvent evt){}

    public void windowClosing(WindowEvent evt){
        mvpan.hideWindow(this);
    }

    public void windowClosed(WindowEvent evt){}

    public void windowIconified(WindowEvent evt){}

    public void windowDeiconified(WindowEvent evt){}

    public void windowActivated(WindowEvent evt){}

    public void windowDeactivated(WindowEvent evt){}

    public void keyReleased(KeyEvent evt){}

    public void keyPressed(KeyEvent evt){
        // Escape hides the frame the same way as closing it.
        if (evt.getKeyCode() == KeyEvent.VK_ESCAPE){
            mvpan.hideWindow(this);
        }
    }

    public void keyTyped(KeyEvent evt){}

}
