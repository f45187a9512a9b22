/*
 * Stand-in for the JOGL renderer: the canvas of JOGL 1.1.1 (net.java.dev.jogl:jogl:1.1.1-rc6).
 * The served jar holds only the Java half of JOGL; its native bindings (gluegen-rt, jogl,
 * jogl_awt) are served for no processor, so the real GLCanvas fails in its constructor when it
 * asks GLDrawableFactory for a native graphics configuration. This class has the same name, so it
 * comes before the jar's on the class path (the project's classes and jar are listed before the
 * libraries), and it draws with SoftwareGL, a plain Java rendering of the GL calls, instead of a
 * native OpenGL context. The rest of the jar (GLCapabilities, GLU, GLUT, BufferUtil, TileRenderer,
 * TGAWriter) is pure Java and is used as it is; GLU and GLUT find the GL through GLContext.getCurrent,
 * which this canvas sets while it calls its listeners, as the real one does.
 */
package javax.media.opengl;

import java.awt.Canvas;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class GLCanvas extends Canvas implements GLAutoDrawable {

    private final GLCapabilities capabilities;
    private final SoftwareGL renderer = new SoftwareGL();
    private final List<GLEventListener> listeners = new ArrayList<GLEventListener>();
    private final Context context;
    private GL gl;
    private boolean initialized = false;
    private boolean sendReshape = true;
    private boolean autoSwapBufferMode = true;
    private BufferedImage screen;

    public GLCanvas(GLCapabilities capabilities) {
        this.capabilities = capabilities == null ? new GLCapabilities() : (GLCapabilities) capabilities.clone();
        gl = renderer;
        context = new Context();
    }

    public void addGLEventListener(GLEventListener listener) {
        listeners.add(listener);
    }

    public void removeGLEventListener(GLEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Calls the listeners on the event dispatch thread, as JOGL does in its default threading mode:
     * init once, reshape after a size change (with the viewport set to the whole canvas), then
     * display, and shows the frame.
     */
    public void display() {
        if (EventQueue.isDispatchThread()) {
            displayNow();
            return;
        }
        try {
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    displayNow();
                }
            });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            throw new GLException(t);
        }
    }

    private void displayNow() {
        int w = getWidth();
        int h = getHeight();
        if (!isDisplayable() || w <= 0 || h <= 0) {
            return;
        }
        if (renderer.setSize(w, h)) {
            sendReshape = true;
        }
        GLContext previous = GLContext.getCurrent();
        context.makeCurrent();
        try {
            GLEventListener[] ls = listeners.toArray(new GLEventListener[listeners.size()]);
            if (!initialized) {
                initialized = true;
                for (int i = 0; i < ls.length; i++) {
                    ls[i].init(this);
                }
            }
            if (sendReshape) {
                sendReshape = false;
                gl.glViewport(0, 0, w, h);
                for (int i = 0; i < ls.length; i++) {
                    ls[i].reshape(this, 0, 0, w, h);
                }
            }
            for (int i = 0; i < ls.length; i++) {
                ls[i].display(this);
            }
        } finally {
            context.release();
            if (previous != null) {
                previous.makeCurrent();
            }
        }
        if (autoSwapBufferMode) {
            swapBuffers();
        }
    }

    /** The canvas is drawn by display, as JOGL's is; the window system only asks for it. */
    public void paint(Graphics g) {
        display();
    }

    public void update(Graphics g) {
        paint(g);
    }

    public void reshape(int x, int y, int width, int height) {
        super.reshape(x, y, width, height);
        sendReshape = true;
    }

    /** Shows the rendered frame on the canvas. */
    public void swapBuffers() {
        Graphics g = getGraphics();
        if (g == null) {
            return;
        }
        screen = renderer.toImage(screen);
        g.drawImage(screen, 0, 0, null);
        g.dispose();
    }

    public GLContext getContext() {
        return context;
    }

    public GLContext createContext(GLContext shareWith) {
        return new Context();
    }

    public GL getGL() {
        return gl;
    }

    public void setGL(GL gl) {
        this.gl = gl;
    }

    public void setRealized(boolean realized) {
    }

    public void setAutoSwapBufferMode(boolean onOrOff) {
        autoSwapBufferMode = onOrOff;
    }

    public boolean getAutoSwapBufferMode() {
        return autoSwapBufferMode;
    }

    public GLCapabilities getChosenGLCapabilities() {
        GLCapabilities chosen = (GLCapabilities) capabilities.clone();
        chosen.setHardwareAccelerated(false);
        return chosen;
    }

    /** The context of this canvas: current on the thread that calls the listeners. */
    private class Context extends GLContext {

        private boolean madeCurrent = false;

        public GLDrawable getGLDrawable() {
            return GLCanvas.this;
        }

        public int makeCurrent() {
            setCurrent(this);
            if (!madeCurrent) {
                madeCurrent = true;
                return CONTEXT_CURRENT_NEW;
            }
            return CONTEXT_CURRENT;
        }

        public void release() {
            if (getCurrent() == this) {
                setCurrent(null);
            }
        }

        public void copy(GLContext source, int mask) {
        }

        public void destroy() {
            release();
        }

        public boolean isSynchronized() {
            return true;
        }

        public void setSynchronized(boolean isSynchronized) {
        }

        public GL getGL() {
            return gl;
        }

        public void setGL(GL gl) {
            GLCanvas.this.gl = gl;
        }
    }
}
