package beldetia.marvin.uif.util.swing;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Grabs mouse events on the specified window and its children. Cancels the popup
 * when the target window is moved, resized, closed or deactivated, or when a mouse
 * event occurs outside the popup.
 */
abstract class WindowGrabber extends WindowAdapter implements ComponentListener,
                AWTEventListener, MouseListener, MouseWheelListener, MouseMotionListener
{

    /**
     * The target window.
     */
    private Window target;

    /**
     * The root pane containing the popup panel.
     */
    private JRootPane popupWindow;

    /**
     * List of components to which mouse listeners were added locally.
     */
    private List components;

    /**
     * Indicates, that permission was granted for registering global listeners and
     * AWTEventListener was registered for this class.
     */
    private boolean globalListener;


    /**
     * Creates new WindowGrabber.
     * @param target the target window for grabbing events.
     * @param popupPanel the panel shown in the popup.
     */
    public WindowGrabber( Window target, Container popupPanel) {

        this.target = target;
        components = new ArrayList( 3);
        // find the root pane of the popup panel
        popupWindow = (JRootPane) SwingUtilities.getAncestorOfClass( JRootPane.class, popupPanel);

        grabWindow();
    }

    /**
     * Grabs events on the target window.
     */
    public void grabWindow() {

        // remove its listeners for avoiding multiple registrations
        ungrabWindow();

        // add the listeners to the top level windows
        target.addWindowListener( this);
        target.addComponentListener( this);
        target.addWindowFocusListener( this);
        target.addMouseListener( this);

        // now, let's try to register a global listener for the mouse events on the
        // application.
        try {
            // A global listener sees mouse events from every window; it may be refused by a
            // security manager, in which case the code falls back to listeners on each component.
            Toolkit.getDefaultToolkit().addAWTEventListener( this,
                            AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK
                            | AWTEvent.WINDOW_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
            globalListener = true;
        }
        // on SecurityException install local mouse listeners
        catch( SecurityException ex) {

            globalListener = false;
            // The fallback covers only the components that are visible at this moment; components
            // added later are not watched.
            installMouseListeners( target);
        }
    }

    /**
     * Ungrabs events on the traget window.
     */
    public void ungrabWindow() {

        target.removeWindowListener( this);
        target.removeComponentListener( this);
        target.removeWindowFocusListener( this);
        target.removeMouseListener( this);

        // if a global listener was registered, remove it
        if( globalListener) {
            try {
                Toolkit.getDefaultToolkit().removeAWTEventListener( this);
            } catch( SecurityException ex) {}
        }
        // else remove locally added mouse listeners
        else {
            removeMouseListeners();
        }
    }

    private void installMouseListeners( Container container) {

        Component exclude = null;
        // skip the root pane of the popup
        if( container == popupWindow) {
            return;
        }
        // else do not consider the glass pane if it does not contain any mouse listener
        else if( container instanceof JRootPane) {
            // A glass pane with no mouse listeners of its own is left out; a listener on it would
            // make it take the mouse events that would otherwise reach the components underneath.
            exclude = ((JRootPane) container).getGlassPane();
            if( exclude.getMouseListeners().length > 0 ||
                            exclude.getMouseMotionListeners().length > 0 ||
                            exclude.getMouseWheelListeners().length > 0) {
                exclude = null;
            }
        }

        synchronized( container.getTreeLock()) {
            int count = container.getComponentCount();
            Component components[] = container.getComponents();
            for( int i = 0; i < count; i++) {
                Component component = components[i];
                if( !component.isVisible()) continue;
                if( component != exclude) {
                    component.addMouseListener( this);
                    component.addMouseMotionListener( this);
                    component.addMouseWheelListener( this);
                    this.components.add( component);
                }
                if( component instanceof Container) {
                    installMouseListeners( (Container) component);
                }
            }
        }
    }

    private void removeMouseListeners() {
        if( components.isEmpty()) return;
        for( Iterator it = components.iterator(); it.hasNext(); ) {
            Component component = (Component) it.next();
            component.removeMouseListener( this);
            component.removeMouseMotionListener( this);
            component.removeMouseWheelListener( this);
        }
        components.clear();
        // A fresh list replaces the cleared one, so the next fallback registration starts empty.
        components = new ArrayList();
    }

    // called autmatically when target window loses its activity or some mouse event occurs
    // outside the popup panel. Must be overriden by concrete classes.
    protected abstract void cancelPopup();



    // handles all listener methods

    private void handleStateChange() {
        // Listening stops before cancelPopup runs, so events produced while the popup closes do
        // not trigger a second cancel.
        ungrabWindow(); // stop listening
        cancelPopup();
    }

    /**
     * Implementation of the ComponentListener.
     * @see java.awt.event.ComponentListener
     */
    public void componentResized( ComponentEvent event) {
        handleStateChange();
    }

    /**
     * Implementation of the ComponentListener.
     * @see java.awt.event.ComponentListener
     */
    public void componentMoved( ComponentEvent event) {
        handleStateChange();
    }

    /**
     * Implementation of the ComponentListener.
     * @see java.awt.event.ComponentListener
     */
    public void componentShown( ComponentEvent event) {
        handleStateChange();
    }

    /**
     * Implementation of the ComponentListener.
     * @see java.awt.event.ComponentListener
     */
    public void componentHidden( ComponentEvent event) {
        handleStateChange();
    }

//    Methods of the window listener

    /**
     * Implementation of the WindowListener.
     * @see java.awt.event.WindowListener
     */
    public void windowClosed( WindowEvent event) { handleStateChange(); }

    /**
     * Implementation of the WindowListener.
     * @see java.awt.event.WindowListener
     */
    public void windowClosing( WindowEvent event) { handleStateChange(); }

    /**
     * Implementation of the WindowListener.
     * @see java.awt.event.WindowListener
     */
    public void windowDeactivated( WindowEvent event) { handleStateChange(); }

    /**
     * Implementation of the WindowListener.
     * @see java.awt.event.WindowListener
     */
    public void windowIconified( WindowEvent event) {}

//    Methods of the WindowFocusListener

    /**
     * Implementation of the WindowFocusListener.
     * @see java.awt.event.WindowFocusListener
     */
    public void windowGainedFocus( WindowEvent event) {}

    /**
     * Implementation of the WindowFocusListener.
     * @see java.awt.event.WindowFocusListener
     */
    public void windowLostFocus( WindowEvent event) {}

//    Methods of the AWTEventListener

    /**
     * Global listener for mouse events; cancels the popup on mouse events
     * outside the popup.
     */
    public void eventDispatched( AWTEvent event) {

        switch( event.getID()) {

            // on these events close the popup unless the event came from inside the popup panel
            case MouseEvent.MOUSE_PRESSED:
            case MouseEvent.MOUSE_RELEASED:
            case MouseEvent.MOUSE_WHEEL:
            case MouseEvent.MOUSE_DRAGGED:
                // Moves without a button held are ignored; only presses, releases, wheel turns and
                // drags outside the popup close it.
                if( !isInPopup( (Component) event.getSource()))
                    handleStateChange();
        }
    }

    /**
     * Not implemented.
     */
    public void mouseClicked( MouseEvent event) {}

    /**
     * Handle mouse press event.
     * @param event mouse event to handle
     */
    public void mousePressed( MouseEvent event) {
        handleMouseEvent( event);
    }

    /**
     * Not implemented.
     */
    public void mouseEntered( MouseEvent event) {}

    /**
     * Not implemented.
     */
    public void mouseExited( MouseEvent event) {}

    /**
     * Handle mouse release event.
     * @param event mouse event to handle
     */
    public void mouseReleased( MouseEvent event) {
        handleMouseEvent( event);
    }

    /**
     * Handle mouse wheel moved event.
     * @param event mouse event to handle
     */
    public void mouseWheelMoved( MouseWheelEvent event) {
        handleMouseEvent( event);
    }

    /**
     * Handle mouse drag event.
     * @param event mouse event to handle
     */
    public void mouseDragged( MouseEvent event) {
        handleMouseEvent( event);
    }

    /**
     * Not implemented.
     */
    public void mouseMoved( MouseEvent event) {}

    private void handleMouseEvent( MouseEvent event) {
        // Keep the popup alive when the mouse event occurs on the popup's root pane.
        // Otherwise, close the popup.
        if( event.getComponent() != popupWindow) {
            handleStateChange();
        }
    }

    private boolean isInPopup( Component source) {

        // exit immediately if the source is null or the source did not get a parent yet
        if( source == null) return false;
        Component parent = source.getParent();
        if( parent == null) return false;

        // will loop among all parent components of the source until the root pane
        // of the popup was found or the parent is null.
        while( parent != null) {
            if( parent == popupWindow) return true;
            // if the parent is a menu, continue with its invoker
            if( parent instanceof JPopupMenu) {
                // A popup menu's parent is its own window, so the walk follows the invoker
                // instead; this lets menus opened from inside the popup count as part of it.
                parent = ((JPopupMenu) parent).getInvoker();
            }
            // else pass the component what was above of that one
            else parent = parent.getParent();
        }

        return false;
    }


}
