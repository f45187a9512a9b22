/*
 * Stand-in for the JOGL renderer: the GL implementation behind the stand-in GLCanvas. JOGL's own
 * GL implementation calls the native OpenGL library through JOGL's native bindings, which are
 * served for no processor, so the stand-in canvas hands out this class instead; GLDispatch passes
 * every GL call to dispatch by name. It is a plain software rendering of the part of OpenGL 1.1
 * the viewer uses, in Java: the matrix stacks, viewport and scissor, clearing, points, lines and
 * polygons (clipped, projected, depth-tested, flat lit from the viewer), vertex arrays, display
 * lists, raster positions and bitmaps (GLUT text), selection mode with its name stack and hit
 * records (picking), and reading and drawing pixels. Textures, fog, stipples, user clip planes,
 * the accumulation buffer and real lights are not drawn; every other call is accepted and does
 * nothing, and queries it does not know return zero.
 */
package javax.media.opengl;

import java.awt.image.BufferedImage;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Draws GL commands in software into an ARGB colour array and a float depth array, both bottom row
 * first, which the owner sizes with setSize and copies out with toImage. Every call arrives in
 * dispatch by name. Array draws are broken into single colour, normal and vertex commands, and
 * commands are recorded while a display list is compiled. The rest run in call. Vertices are taken
 * to clip space with the current colour, lit from the normal, and gathered until glEnd. Then end
 * assembles them into points, lines and polygons, which are clipped, mapped to the viewport and
 * written pixel by pixel through fragment. In selection mode nothing is drawn; the depth range of
 * what passes clipping and culling is kept and written as a hit record whenever the name stack
 * changes or glRenderMode leaves selection.
 */
class SoftwareGL extends GLDispatch {

    // ------------------------------------------------------------------ frame buffer
    private int width;
    private int height;
    /** ARGB, the bottom row first, as OpenGL counts rows. */
    private int[] color = new int[0];
    private float[] depth = new float[0];

    // ------------------------------------------------------------------ state
    private final Set<Integer> enabled = new HashSet<Integer>();
    private final float[] clearColor = {0, 0, 0, 0};
    private double clearDepth = 1;
    private final int[] viewport = new int[4];
    private final int[] scissor = new int[4];
    private boolean depthMask = true;
    private int matrixMode = GL.GL_MODELVIEW;
    private double[] modelview = identity();
    private double[] projection = identity();
    private double[] texture = identity();
    private final ArrayDeque<double[]> modelviewStack = new ArrayDeque<double[]>();
    private final ArrayDeque<double[]> projectionStack = new ArrayDeque<double[]>();
    private final ArrayDeque<double[]> textureStack = new ArrayDeque<double[]>();
    private double[] normalMatrix;
    private final double[] currentColor = {1, 1, 1, 1};
    private final double[] currentNormal = {0, 0, 1};
    private final double[] materialDiffuse = {0.8, 0.8, 0.8, 1};
    private double lineWidth = 1;
    private double pointSize = 1;
    private int polygonModeFront = GL.GL_FILL;
    private int polygonModeBack = GL.GL_FILL;
    private int cullFace = GL.GL_BACK;
    private int frontFace = GL.GL_CCW;
    private final ArrayDeque<Object[]> attribStack = new ArrayDeque<Object[]>();

    // raster position
    private final double[] rasterPos = {0, 0, 0, 1};
    private boolean rasterValid = true;
    private final double[] rasterColor = {1, 1, 1, 1};

    // pixel store
    private final Map<Integer, Integer> pixelStore = new HashMap<Integer, Integer>();
    private final ArrayDeque<Object[]> clientAttribStack = new ArrayDeque<Object[]>();

    // primitives
    private int primitive = -1;
    private final List<double[]> vertices = new ArrayList<double[]>();

    // vertex arrays: {size, type, stride, buffer}
    private Object[] vertexPointer;
    private Object[] normalPointer;
    private Object[] colorPointer;
    private final Set<Integer> clientEnabled = new HashSet<Integer>();

    // display lists
    private final Map<Integer, List<Object[]>> lists = new HashMap<Integer, List<Object[]>>();
    private int nextList = 1;
    private int compiling = 0;
    private int compileMode;
    private List<Object[]> compiled;

    // selection
    private int renderMode = GL.GL_RENDER;
    private IntBuffer selectBuffer;
    private int selectSize;
    private int selectPos;
    private int hitCount;
    private boolean overflow;
    private boolean hit;
    private double hitMin;
    private double hitMax;
    private final ArrayDeque<Integer> names = new ArrayDeque<Integer>();

    SoftwareGL() {
        pixelStore.put(GL.GL_PACK_ALIGNMENT, 4);
        pixelStore.put(GL.GL_UNPACK_ALIGNMENT, 4);
    }

    /** Sets the size of the frame buffer; returns true when it changed. */
    boolean setSize(int w, int h) {
        if (w == width && h == height) {
            return false;
        }
        int[] c = new int[w * h];
        float[] d = new float[w * h];
        java.util.Arrays.fill(d, 1f);
        if (color.length == 0) {
            scissor[2] = w;
            scissor[3] = h;
            viewport[2] = w;
            viewport[3] = h;
        }
        width = w;
        height = h;
        color = c;
        depth = d;
        return true;
    }

    /** Copies the frame buffer, top row first, into an image for the screen. */
    BufferedImage toImage(BufferedImage image) {
        if (image == null || image.getWidth() != width || image.getHeight() != height) {
            image = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_RGB);
        }
        for (int row = 0; row < height; row++) {
            image.setRGB(0, height - 1 - row, width, 1, color, row * width, width);
        }
        return image;
    }

    // ------------------------------------------------------------------ dispatch

    protected Object dispatch(String name, Object[] args) {
        if (name.equals("glDrawArrays") || name.equals("glDrawElements") || name.equals("glArrayElement")) {
            drawArrays(name, args);
            return null;
        } else if (compiling != 0 && isListable(name)) {
            emit(name, args);
            return null;
        }
        return call(name, args);
    }

    /** Commands that are executed at once even while a display list is compiled. */
    private static boolean isListable(String name) {
        return !(name.startsWith("glGen") || name.startsWith("glGet") || name.startsWith("glIs")
                 || name.equals("glNewList") || name.equals("glEndList") || name.equals("glDeleteLists")
                 || name.equals("glReadPixels") || name.equals("glRenderMode") || name.equals("glSelectBuffer")
                 || name.equals("glFeedbackBuffer") || name.equals("glFinish") || name.equals("glFlush")
                 || name.startsWith("glPixelStore") || name.endsWith("Pointer") || name.endsWith("ClientState")
                 || name.endsWith("ClientAttrib"));
    }

    /** Records the command in the list being compiled, or executes it, or both. */
    private void emit(String name, Object[] args) {
        if (compiling != 0) {
            Object[] copy = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                copy[i] = copyArray(args[i]);
            }
            compiled.add(new Object[] {name, copy});
            if (compileMode != GL.GL_COMPILE_AND_EXECUTE) {
                return;
            }
        }
        call(name, args);
    }

    private static Object copyArray(Object a) {
        if (a instanceof float[]) {
            return ((float[]) a).clone();
        } else if (a instanceof double[]) {
            return ((double[]) a).clone();
        } else if (a instanceof int[]) {
            return ((int[]) a).clone();
        } else if (a instanceof byte[]) {
            return ((byte[]) a).clone();
        } else if (a instanceof short[]) {
            return ((short[]) a).clone();
        }
        return a;
    }

    private Object call(String name, Object[] args) {
        if (name.startsWith("glVertex") && isSuffix(name, 8)) {
            double[] v = values(name, 8, args);
            vertex(v[0], v[1], v.length > 2 ? v[2] : 0, v.length > 3 ? v[3] : 1);
            return null;
        }
        if (name.startsWith("glColor") && isSuffix(name, 7)) {
            double[] v = values(name, 7, args);
            String type = type(name, 7);
            for (int i = 0; i < 4; i++) {
                currentColor[i] = i < v.length ? clamp(normalize(v[i], type)) : 1;
            }
            return null;
        }
        if (name.startsWith("glNormal") && isSuffix(name, 8)) {
            double[] v = values(name, 8, args);
            String type = type(name, 8);
            for (int i = 0; i < 3; i++) {
                currentNormal[i] = normalize(v[i], type);
            }
            return null;
        }
        if (name.startsWith("glRasterPos") && isSuffix(name, 11)) {
            double[] v = values(name, 11, args);
            rasterPos(v[0], v[1], v.length > 2 ? v[2] : 0, v.length > 3 ? v[3] : 1);
            return null;
        }
        if (name.startsWith("glRect")) {
            double[] v;
            if (!name.endsWith("v")) {
                v = numbers(args, 4);
            } else {
                boolean arrays = args.length == 4;
                double[] p = vector(arrays ? new Object[] {args[0], args[1]} : new Object[] {args[0]}, 2);
                double[] q = vector(arrays ? new Object[] {args[2], args[3]} : new Object[] {args[1]}, 2);
                v = new double[] {p[0], p[1], q[0], q[1]};
            }
            int saved = primitive;
            List<double[]> savedVertices = new ArrayList<double[]>(vertices);
            vertices.clear();
            primitive = GL.GL_POLYGON;
            vertex(v[0], v[1], 0, 1);
            vertex(v[2], v[1], 0, 1);
            vertex(v[2], v[3], 0, 1);
            vertex(v[0], v[3], 0, 1);
            end();
            primitive = saved;
            vertices.addAll(savedVertices);
            return null;
        }
        if (name.startsWith("glTranslate")) {
            double[] v = numbers(args, 3);
            multiply(new double[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, v[0], v[1], v[2], 1});
            return null;
        }
        if (name.startsWith("glScale")) {
            double[] v = numbers(args, 3);
            multiply(new double[] {v[0], 0, 0, 0, 0, v[1], 0, 0, 0, 0, v[2], 0, 0, 0, 0, 1});
            return null;
        }
        if (name.startsWith("glRotate")) {
            double[] v = numbers(args, 4);
            multiply(rotation(v[0], v[1], v[2], v[3]));
            return null;
        }
        if (name.startsWith("glLoadMatrix") || name.startsWith("glMultMatrix")) {
            double[] m = vector(args, 16);
            if (name.startsWith("glLoad")) {
                setMatrix(m);
            } else {
                multiply(m);
            }
            return null;
        }
        if (name.startsWith("glMaterial")) {
            int pname = ((Number) args[1]).intValue();
            if (pname == GL.GL_DIFFUSE || pname == GL.GL_AMBIENT_AND_DIFFUSE) {
                double[] v = args[2] instanceof Number ? new double[] {((Number) args[2]).doubleValue()} : vector(new Object[] {args[2], args.length > 3 ? args[3] : null}, 4);
                if (v.length == 4) {
                    System.arraycopy(v, 0, materialDiffuse, 0, 4);
                }
            }
            return null;
        }
        if (name.startsWith("glGet") && name.endsWith("v") && !name.startsWith("glGetTex") && args.length >= 2) {
            get(((Number) args[0]).intValue(), args[1], args.length > 2 ? args[2] : null);
            return null;
        }
        switch (name) {
        case "glBegin":
            primitive = ((Number) args[0]).intValue();
            vertices.clear();
            return null;
        case "glEnd":
            end();
            primitive = -1;
            return null;
        case "glEnable":
            enabled.add((Integer) args[0]);
            return null;
        case "glDisable":
            enabled.remove(args[0]);
            return null;
        case "glIsEnabled":
            return Boolean.valueOf(enabled.contains(args[0]));
        case "glEnableClientState":
            clientEnabled.add((Integer) args[0]);
            return null;
        case "glDisableClientState":
            clientEnabled.remove(args[0]);
            return null;
        case "glVertexPointer":
            vertexPointer = new Object[] {args[0], args[1], args[2], args[3]};
            return null;
        case "glColorPointer":
            colorPointer = new Object[] {args[0], args[1], args[2], args[3]};
            return null;
        case "glNormalPointer":
            normalPointer = new Object[] {Integer.valueOf(3), args[0], args[1], args[2]};
            return null;
        case "glMatrixMode":
            matrixMode = ((Number) args[0]).intValue();
            return null;
        case "glLoadIdentity":
            setMatrix(identity());
            return null;
        // The matrix stacks in this stub have no depth limit, so a push never fails; OpenGL matrix
        // stacks have a fixed maximum depth, and a push past it raises GL_STACK_OVERFLOW.
        case "glPushMatrix":
            stack().push(matrix().clone());
            return null;
        case "glPopMatrix":
            // Popping an empty stack is ignored silently here; OpenGL also leaves the matrix
            // unchanged but records GL_STACK_UNDERFLOW for glGetError to report.
            if (!stack().isEmpty()) {
                setMatrix(stack().pop());
            }
            return null;
        case "glOrtho": {
            double[] v = numbers(args, 6);
            double l = v[0], r = v[1], b = v[2], t = v[3], n = v[4], f = v[5];
            multiply(new double[] {2 / (r - l), 0, 0, 0, 0, 2 / (t - b), 0, 0, 0, 0, -2 / (f - n), 0,
                                   -(r + l) / (r - l), -(t + b) / (t - b), -(f + n) / (f - n), 1});
            return null;
        }
        case "glFrustum": {
            double[] v = numbers(args, 6);
            double l = v[0], r = v[1], b = v[2], t = v[3], n = v[4], f = v[5];
            multiply(new double[] {2 * n / (r - l), 0, 0, 0, 0, 2 * n / (t - b), 0, 0,
                                   (r + l) / (r - l), (t + b) / (t - b), -(f + n) / (f - n), -1,
                                   0, 0, -2 * f * n / (f - n), 0});
            return null;
        }
        case "glViewport":
            for (int i = 0; i < 4; i++) {
                viewport[i] = ((Number) args[i]).intValue();
            }
            return null;
        case "glScissor":
            for (int i = 0; i < 4; i++) {
                scissor[i] = ((Number) args[i]).intValue();
            }
            return null;
        case "glClearColor":
            for (int i = 0; i < 4; i++) {
                clearColor[i] = (float) clamp(((Number) args[i]).doubleValue());
            }
            return null;
        case "glClearDepth":
            clearDepth = ((Number) args[0]).doubleValue();
            return null;
        case "glClear":
            clear(((Number) args[0]).intValue());
            return null;
        case "glDepthMask":
            depthMask = ((Boolean) args[0]).booleanValue();
            return null;
        case "glLineWidth":
            lineWidth = ((Number) args[0]).doubleValue();
            return null;
        case "glPointSize":
            pointSize = ((Number) args[0]).doubleValue();
            return null;
        case "glPolygonMode": {
            int face = ((Number) args[0]).intValue();
            int mode = ((Number) args[1]).intValue();
            if (face != GL.GL_BACK) {
                polygonModeFront = mode;
            }
            if (face != GL.GL_FRONT) {
                polygonModeBack = mode;
            }
            return null;
        }
        case "glCullFace":
            cullFace = ((Number) args[0]).intValue();
            return null;
        case "glFrontFace":
            frontFace = ((Number) args[0]).intValue();
            return null;
        case "glPushAttrib":
            // The mask argument is ignored, so every push saves the same fixed set of state;
            // OpenGL saves exactly the attribute groups named in the mask.
            attribStack.push(new Object[] {new HashSet<Integer>(enabled), currentColor.clone(), viewport.clone(),
                                           scissor.clone(), new double[] {lineWidth, pointSize},
                                           new int[] {polygonModeFront, polygonModeBack, cullFace, frontFace, matrixMode},
                                           Boolean.valueOf(depthMask), clearColor.clone()});
            return null;
        case "glPopAttrib":
            if (!attribStack.isEmpty()) {
                Object[] a = attribStack.pop();
                enabled.clear();
                enabled.addAll((Set<Integer>) a[0]);
                System.arraycopy(a[1], 0, currentColor, 0, 4);
                System.arraycopy(a[2], 0, viewport, 0, 4);
                System.arraycopy(a[3], 0, scissor, 0, 4);
                lineWidth = ((double[]) a[4])[0];
                pointSize = ((double[]) a[4])[1];
                int[] m = (int[]) a[5];
                polygonModeFront = m[0];
                polygonModeBack = m[1];
                cullFace = m[2];
                frontFace = m[3];
                matrixMode = m[4];
                depthMask = ((Boolean) a[6]).booleanValue();
                System.arraycopy(a[7], 0, clearColor, 0, 4);
            }
            return null;
        case "glPushClientAttrib":
            clientAttribStack.push(new Object[] {new HashMap<Integer, Integer>(pixelStore), new HashSet<Integer>(clientEnabled),
                                                 vertexPointer, normalPointer, colorPointer});
            return null;
        case "glPopClientAttrib":
            if (!clientAttribStack.isEmpty()) {
                Object[] a = clientAttribStack.pop();
                pixelStore.clear();
                pixelStore.putAll((Map<Integer, Integer>) a[0]);
                clientEnabled.clear();
                clientEnabled.addAll((Set<Integer>) a[1]);
                vertexPointer = (Object[]) a[2];
                normalPointer = (Object[]) a[3];
                colorPointer = (Object[]) a[4];
            }
            return null;
        case "glPixelStorei":
        case "glPixelStoref":
            pixelStore.put((Integer) args[0], Integer.valueOf(((Number) args[1]).intValue()));
            return null;
        case "glGenLists": {
            int range = ((Number) args[0]).intValue();
            int base = nextList;
            for (int i = 0; i < range; i++) {
                lists.put(Integer.valueOf(base + i), new ArrayList<Object[]>());
            }
            nextList += Math.max(range, 0);
            return Integer.valueOf(range > 0 ? base : 0);
        }
        case "glIsList":
            return Boolean.valueOf(lists.containsKey(args[0]));
        case "glDeleteLists": {
            int base = ((Number) args[0]).intValue();
            int range = ((Number) args[1]).intValue();
            for (int i = 0; i < range; i++) {
                lists.remove(Integer.valueOf(base + i));
            }
            return null;
        }
        case "glNewList":
            compiling = ((Number) args[0]).intValue();
            compileMode = ((Number) args[1]).intValue();
            compiled = new ArrayList<Object[]>();
            return null;
        case "glEndList":
            if (compiling != 0) {
                lists.put(Integer.valueOf(compiling), compiled);
            }
            compiling = 0;
            compiled = null;
            return null;
        case "glCallList": {
            List<Object[]> list = lists.get(args[0]);
            if (list != null) {
                for (Object[] command : list) {
                    call((String) command[0], (Object[]) command[1]);
                }
            }
            return null;
        }
        case "glSelectBuffer":
            selectSize = ((Number) args[0]).intValue();
            selectBuffer = (IntBuffer) args[1];
            return null;
        case "glRenderMode":
            return Integer.valueOf(renderMode(((Number) args[0]).intValue()));
        case "glInitNames":
            writeHit();
            names.clear();
            return null;
        case "glPushName":
            // The name stack in this stub has no depth limit, although GL_MAX_NAME_STACK_DEPTH
            // reports 64; OpenGL raises GL_STACK_OVERFLOW when a push goes past that maximum.
            writeHit();
            names.push((Integer) args[0]);
            return null;
        case "glPopName":
            writeHit();
            if (!names.isEmpty()) {
                names.pop();
            }
            return null;
        case "glLoadName":
            writeHit();
            if (!names.isEmpty()) {
                names.pop();
                names.push((Integer) args[0]);
            }
            return null;
        case "glBitmap":
            bitmap(args);
            return null;
        case "glReadPixels":
            if (args[6] instanceof Buffer) {
                readPixels(((Number) args[0]).intValue(), ((Number) args[1]).intValue(), ((Number) args[2]).intValue(),
                           ((Number) args[3]).intValue(), ((Number) args[4]).intValue(), ((Number) args[5]).intValue(),
                           (Buffer) args[6]);
            }
            return null;
        case "glDrawPixels":
            if (args[4] instanceof Buffer) {
                drawPixels(((Number) args[0]).intValue(), ((Number) args[1]).intValue(), ((Number) args[2]).intValue(),
                           ((Number) args[3]).intValue(), (Buffer) args[4]);
            }
            return null;
        case "glGetError":
            // Always reports no error, unlike OpenGL, which queues errors such as GL_INVALID_ENUM
            // or GL_STACK_UNDERFLOW from bad calls; here bad arguments are either ignored or end
            // in a Java exception from a cast or an index.
            return Integer.valueOf(GL.GL_NO_ERROR);
        case "glGetString":
            return string(((Number) args[0]).intValue());
        default:
            return null;
        }
    }

    // ------------------------------------------------------------------ argument helpers

    /** True when the name continues at index with a count digit, a type and an optional v. */
    private static boolean isSuffix(String name, int index) {
        if (name.length() <= index || !Character.isDigit(name.charAt(index))) {
            return false;
        }
        for (int i = index + 1; i < name.length(); i++) {
            if ("bsifdu".indexOf(name.charAt(i)) < 0 && !(i == name.length() - 1 && name.charAt(i) == 'v')) {
                return false;
            }
        }
        return true;
    }

    private static String type(String name, int index) {
        String s = name.substring(index + 1);
        return s.endsWith("v") ? s.substring(0, s.length() - 1) : s;
    }

    /** The numbers of a command like glVertex3fv or glColor4ub, as given (signed or unsigned). */
    private static double[] values(String name, int index, Object[] args) {
        int n = name.charAt(index) - '0';
        boolean unsigned = type(name, index).startsWith("u");
        double[] v = name.endsWith("v") ? vector(args, n) : numbers(args, n);
        if (unsigned) {
            for (int i = 0; i < n; i++) {
                String t = type(name, index);
                double mod = t.equals("ub") ? 256 : t.equals("us") ? 65536 : 4294967296.0;
                if (v[i] < 0) {
                    v[i] += mod;
                }
            }
        }
        return v;
    }

    private static double[] numbers(Object[] args, int n) {
        double[] v = new double[n];
        for (int i = 0; i < n && i < args.length; i++) {
            v[i] = ((Number) args[i]).doubleValue();
        }
        return v;
    }

    /** n numbers from an array and offset, or from a buffer at its position. */
    private static double[] vector(Object[] args, int n) {
        double[] v = new double[n];
        Object a = args[0];
        int off = args.length > 1 && args[1] instanceof Number ? ((Number) args[1]).intValue() : 0;
        for (int i = 0; i < n; i++) {
            if (a instanceof float[]) {
                v[i] = ((float[]) a)[off + i];
            } else if (a instanceof double[]) {
                v[i] = ((double[]) a)[off + i];
            } else if (a instanceof int[]) {
                v[i] = ((int[]) a)[off + i];
            } else if (a instanceof short[]) {
                v[i] = ((short[]) a)[off + i];
            } else if (a instanceof byte[]) {
                v[i] = ((byte[]) a)[off + i];
            } else if (a instanceof FloatBuffer) {
                v[i] = ((FloatBuffer) a).get(((Buffer) a).position() + i);
            } else if (a instanceof DoubleBuffer) {
                v[i] = ((DoubleBuffer) a).get(((Buffer) a).position() + i);
            } else if (a instanceof IntBuffer) {
                v[i] = ((IntBuffer) a).get(((Buffer) a).position() + i);
            } else if (a instanceof ShortBuffer) {
                v[i] = ((ShortBuffer) a).get(((Buffer) a).position() + i);
            } else if (a instanceof ByteBuffer) {
                v[i] = ((ByteBuffer) a).get(((Buffer) a).position() + i);
            }
        }
        return v;
    }

    /** Maps an integer colour or normal component onto [-1, 1] as OpenGL does. */
    private static double normalize(double v, String type) {
        switch (type) {
        case "b":
            return v / 127.0;
        case "ub":
            return v / 255.0;
        case "s":
            return v / 32767.0;
        case "us":
            return v / 65535.0;
        case "i":
            return v / 2147483647.0;
        case "ui":
            return v / 4294967295.0;
        default:
            return v;
        }
    }

    private static double clamp(double v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    private String string(int pname) {
        switch (pname) {
        case GL.GL_VENDOR:
            return "stand-in";
        case GL.GL_RENDERER:
            return "SoftwareGL (plain Java stand-in, no native OpenGL)";
        case GL.GL_VERSION:
            return "1.1";
        case GL.GL_EXTENSIONS:
            return "";
        default:
            return null;
        }
    }

    // ------------------------------------------------------------------ matrices

    private static double[] identity() {
        return new double[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    }

    private double[] matrix() {
        return matrixMode == GL.GL_PROJECTION ? projection : matrixMode == GL.GL_TEXTURE ? texture : modelview;
    }

    private ArrayDeque<double[]> stack() {
        return matrixMode == GL.GL_PROJECTION ? projectionStack : matrixMode == GL.GL_TEXTURE ? textureStack : modelviewStack;
    }

    private void setMatrix(double[] m) {
        if (matrixMode == GL.GL_PROJECTION) {
            projection = m;
        } else if (matrixMode == GL.GL_TEXTURE) {
            texture = m;
        } else {
            modelview = m;
            normalMatrix = null;
        }
    }

    private void multiply(double[] m) {
        setMatrix(mult(matrix(), m));
    }

    /** a * b, both column-major. */
    private static double[] mult(double[] a, double[] b) {
        double[] r = new double[16];
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                double s = 0;
                for (int k = 0; k < 4; k++) {
                    s += a[k * 4 + row] * b[col * 4 + k];
                }
                r[col * 4 + row] = s;
            }
        }
        return r;
    }

    private static double[] transform(double[] m, double x, double y, double z, double w) {
        return new double[] {m[0] * x + m[4] * y + m[8] * z + m[12] * w, m[1] * x + m[5] * y + m[9] * z + m[13] * w,
                             m[2] * x + m[6] * y + m[10] * z + m[14] * w, m[3] * x + m[7] * y + m[11] * z + m[15] * w};
    }

    private static double[] rotation(double angle, double x, double y, double z) {
        double len = Math.sqrt(x * x + y * y + z * z);
        if (len == 0) {
            return identity();
        }
        x /= len;
        y /= len;
        z /= len;
        double a = Math.toRadians(angle);
        double c = Math.cos(a);
        double s = Math.sin(a);
        double t = 1 - c;
        return new double[] {t * x * x + c, t * x * y + s * z, t * x * z - s * y, 0,
                             t * x * y - s * z, t * y * y + c, t * y * z + s * x, 0,
                             t * x * z + s * y, t * y * z - s * x, t * z * z + c, 0, 0, 0, 0, 1};
    }

    /** Inverse transpose of the upper 3x3 of the modelview matrix, row-major. */
    private double[] normalMatrix() {
        if (normalMatrix == null) {
            double[] m = modelview;
            double a = m[0], b = m[4], c = m[8], d = m[1], e = m[5], f = m[9], g = m[2], h = m[6], i = m[10];
            double det = a * (e * i - f * h) - b * (d * i - f * g) + c * (d * h - e * g);
            if (det == 0) {
                det = 1;
            }
            // cofactor matrix divided by the determinant is the inverse transpose
            normalMatrix = new double[] {(e * i - f * h) / det, -(d * i - f * g) / det, (d * h - e * g) / det,
                                         -(b * i - c * h) / det, (a * i - c * g) / det, -(a * h - b * g) / det,
                                         (b * f - c * e) / det, -(a * f - c * d) / det, (a * e - b * d) / det};
        }
        return normalMatrix;
    }

    private void get(int pname, Object dst, Object offset) {
        double[] v;
        switch (pname) {
        case GL.GL_VIEWPORT:
            v = new double[] {viewport[0], viewport[1], viewport[2], viewport[3]};
            break;
        case GL.GL_SCISSOR_BOX:
            v = new double[] {scissor[0], scissor[1], scissor[2], scissor[3]};
            break;
        case GL.GL_MODELVIEW_MATRIX:
            v = modelview;
            break;
        case GL.GL_PROJECTION_MATRIX:
            v = projection;
            break;
        case GL.GL_TEXTURE_MATRIX:
            v = texture;
            break;
        case GL.GL_MATRIX_MODE:
            v = new double[] {matrixMode};
            break;
        case GL.GL_CURRENT_COLOR:
            v = currentColor;
            break;
        case GL.GL_CURRENT_RASTER_POSITION:
            v = rasterPos;
            break;
        case GL.GL_CURRENT_RASTER_POSITION_VALID:
            v = new double[] {rasterValid ? 1 : 0};
            break;
        case GL.GL_COLOR_CLEAR_VALUE:
            v = new double[] {clearColor[0], clearColor[1], clearColor[2], clearColor[3]};
            break;
        case GL.GL_LINE_WIDTH:
            v = new double[] {lineWidth};
            break;
        case GL.GL_POINT_SIZE:
            v = new double[] {pointSize};
            break;
        case GL.GL_RENDER_MODE:
            v = new double[] {renderMode};
            break;
        case GL.GL_MAX_VIEWPORT_DIMS:
            // Fixed numbers are given whatever the frame buffer holds, where OpenGL reports the
            // limits of the driver in use.
            v = new double[] {4096, 4096};
            break;
        case GL.GL_MAX_TEXTURE_SIZE:
            v = new double[] {1024};
            break;
        case GL.GL_MAX_NAME_STACK_DEPTH:
            v = new double[] {64};
            break;
        case GL.GL_NAME_STACK_DEPTH:
            v = new double[] {names.size()};
            break;
        case GL.GL_RED_BITS:
        case GL.GL_GREEN_BITS:
        case GL.GL_BLUE_BITS:
        case GL.GL_ALPHA_BITS:
            v = new double[] {8};
            break;
        case GL.GL_DEPTH_BITS:
            v = new double[] {24};
            break;
        default:
            Integer store = pixelStore.get(Integer.valueOf(pname));
            v = new double[] {store == null ? 0 : store.intValue()};
            if (enabled.contains(Integer.valueOf(pname))) {
                v[0] = 1;
            }
            break;
        }
        int off = offset instanceof Number ? ((Number) offset).intValue() : 0;
        for (int i = 0; i < v.length; i++) {
            if (dst instanceof int[]) {
                ((int[]) dst)[off + i] = (int) Math.round(v[i]);
            } else if (dst instanceof float[]) {
                ((float[]) dst)[off + i] = (float) v[i];
            } else if (dst instanceof double[]) {
                ((double[]) dst)[off + i] = v[i];
            } else if (dst instanceof byte[]) {
                ((byte[]) dst)[off + i] = (byte) (v[i] != 0 ? 1 : 0);
            } else if (dst instanceof IntBuffer) {
                ((IntBuffer) dst).put(((Buffer) dst).position() + i, (int) Math.round(v[i]));
            } else if (dst instanceof FloatBuffer) {
                ((FloatBuffer) dst).put(((Buffer) dst).position() + i, (float) v[i]);
            } else if (dst instanceof DoubleBuffer) {
                ((DoubleBuffer) dst).put(((Buffer) dst).position() + i, v[i]);
            } else if (dst instanceof ByteBuffer) {
                ((ByteBuffer) dst).put(((Buffer) dst).position() + i, (byte) (v[i] != 0 ? 1 : 0));
            }
        }
    }

    // ------------------------------------------------------------------ vertices and primitives

    /** Transforms a vertex into clip space, lights it and adds it to the open primitive. */
    private void vertex(double x, double y, double z, double w) {
        double[] eye = transform(modelview, x, y, z, w);
        double[] clip = transform(projection, eye[0], eye[1], eye[2], eye[3]);
        double[] c = currentColor;
        if (enabled.contains(GL.GL_LIGHTING)) {
            // Of the material, only the diffuse colour is kept (see glMaterial); the ambient,
            // specular and emissive colours, which OpenGL adds into the lit colour, have no effect
            // in this stub.
            double[] base = enabled.contains(GL.GL_COLOR_MATERIAL) ? currentColor : materialDiffuse;
            double[] nm = normalMatrix();
            double nx = nm[0] * currentNormal[0] + nm[1] * currentNormal[1] + nm[2] * currentNormal[2];
            double ny = nm[3] * currentNormal[0] + nm[4] * currentNormal[1] + nm[5] * currentNormal[2];
            double nz = nm[6] * currentNormal[0] + nm[7] * currentNormal[1] + nm[8] * currentNormal[2];
            double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
            // one white light from the viewer, and some ambient light
            double shade = 0.25 + 0.75 * (len > 0 ? Math.max(0, nz / len) : 1);
            c = new double[] {base[0] * shade, base[1] * shade, base[2] * shade, base[3]};
        }
        if (primitive >= 0) {
            vertices.add(new double[] {clip[0], clip[1], clip[2], clip[3], c[0], c[1], c[2], c[3]});
        }
    }

    /** Puts the vertices of the ended glBegin block together into points, lines and polygons. */
    private void end() {
        List<double[]> v = vertices;
        int n = v.size();
        switch (primitive) {
        case GL.GL_POINTS:
            for (int i = 0; i < n; i++) {
                point(v.get(i));
            }
            break;
        case GL.GL_LINES:
            for (int i = 0; i + 1 < n; i += 2) {
                line(v.get(i), v.get(i + 1));
            }
            break;
        case GL.GL_LINE_STRIP:
        case GL.GL_LINE_LOOP:
            for (int i = 0; i + 1 < n; i++) {
                line(v.get(i), v.get(i + 1));
            }
            if (primitive == GL.GL_LINE_LOOP && n > 2) {
                line(v.get(n - 1), v.get(0));
            }
            break;
        case GL.GL_TRIANGLES:
            for (int i = 0; i + 2 < n; i += 3) {
                polygon(v.get(i), v.get(i + 1), v.get(i + 2));
            }
            break;
        case GL.GL_TRIANGLE_STRIP:
            for (int i = 0; i + 2 < n; i++) {
                if (i % 2 == 0) {
                    polygon(v.get(i), v.get(i + 1), v.get(i + 2));
                } else {
                    polygon(v.get(i + 1), v.get(i), v.get(i + 2));
                }
            }
            break;
        case GL.GL_TRIANGLE_FAN:
            for (int i = 1; i + 1 < n; i++) {
                polygon(v.get(0), v.get(i), v.get(i + 1));
            }
            break;
        case GL.GL_QUADS:
            for (int i = 0; i + 3 < n; i += 4) {
                polygon(v.get(i), v.get(i + 1), v.get(i + 2), v.get(i + 3));
            }
            break;
        case GL.GL_QUAD_STRIP:
            for (int i = 0; i + 3 < n; i += 2) {
                polygon(v.get(i), v.get(i + 1), v.get(i + 3), v.get(i + 2));
            }
            break;
        case GL.GL_POLYGON:
            if (n > 2) {
                polygon(v.toArray(new double[n][]));
            }
            break;
        default:
            break;
        }
        vertices.clear();
    }

    /** Draws glDrawArrays, glDrawElements and glArrayElement through the single vertex commands. */
    private void drawArrays(String name, Object[] args) {
        if (name.equals("glArrayElement")) {
            arrayElement(((Number) args[0]).intValue());
            return;
        }
        int mode = ((Number) args[0]).intValue();
        emit("glBegin", new Object[] {Integer.valueOf(mode)});
        if (name.equals("glDrawArrays")) {
            int first = ((Number) args[1]).intValue();
            int count = ((Number) args[2]).intValue();
            for (int i = first; i < first + count; i++) {
                arrayElement(i);
            }
        } else if (args[3] instanceof Buffer) {
            int count = ((Number) args[1]).intValue();
            Buffer indices = (Buffer) args[3];
            for (int i = 0; i < count; i++) {
                int index;
                int at = indices.position() + i;
                if (indices instanceof IntBuffer) {
                    index = ((IntBuffer) indices).get(at);
                } else if (indices instanceof ShortBuffer) {
                    index = ((ShortBuffer) indices).get(at) & 0xffff;
                } else {
                    ByteBuffer b = (ByteBuffer) indices;
                    int type = ((Number) args[2]).intValue();
                    index = type == GL.GL_UNSIGNED_INT ? b.getInt(b.position() + 4 * i)
                            : type == GL.GL_UNSIGNED_SHORT ? b.getShort(b.position() + 2 * i) & 0xffff
                            : b.get(at) & 0xff;
                }
                arrayElement(index);
            }
        }
        emit("glEnd", new Object[0]);
    }

    private void arrayElement(int i) {
        if (clientEnabled.contains(GL.GL_COLOR_ARRAY) && colorPointer != null) {
            double[] c = element(colorPointer, i, true);
            emit("glColor4d", new Object[] {c[0], c[1], c[2], c.length > 3 ? c[3] : 1.0});
        }
        if (clientEnabled.contains(GL.GL_NORMAL_ARRAY) && normalPointer != null) {
            double[] nv = element(normalPointer, i, true);
            emit("glNormal3d", new Object[] {nv[0], nv[1], nv[2]});
        }
        if (clientEnabled.contains(GL.GL_VERTEX_ARRAY) && vertexPointer != null) {
            double[] p = element(vertexPointer, i, false);
            emit("glVertex4d", new Object[] {p[0], p.length > 1 ? p[1] : 0.0, p.length > 2 ? p[2] : 0.0,
                                             p.length > 3 ? p[3] : 1.0});
        }
    }

    /** Element i of a vertex array {size, type, stride, buffer}; integer types normalized if asked. */
    private static double[] element(Object[] pointer, int i, boolean normalized) {
        int size = ((Number) pointer[0]).intValue();
        int type = ((Number) pointer[1]).intValue();
        int stride = ((Number) pointer[2]).intValue();
        double[] v = new double[size];
        if (!(pointer[3] instanceof Buffer)) {
            return v;
        }
        Buffer b = (Buffer) pointer[3];
        int bytes = type == GL.GL_DOUBLE ? 8 : type == GL.GL_FLOAT || type == GL.GL_INT || type == GL.GL_UNSIGNED_INT ? 4
                    : type == GL.GL_SHORT || type == GL.GL_UNSIGNED_SHORT ? 2 : 1;
        for (int c = 0; c < size; c++) {
            double x;
            if (b instanceof ByteBuffer) {
                ByteBuffer bb = (ByteBuffer) b;
                int at = b.position() + i * (stride == 0 ? size * bytes : stride) + c * bytes;
                x = type == GL.GL_FLOAT ? bb.getFloat(at) : type == GL.GL_DOUBLE ? bb.getDouble(at)
                    : bytes == 4 ? bb.getInt(at) : bytes == 2 ? bb.getShort(at) : bb.get(at);
            } else {
                int at = b.position() + i * (stride == 0 ? size : stride / bytes) + c;
                x = b instanceof FloatBuffer ? ((FloatBuffer) b).get(at) : b instanceof DoubleBuffer ? ((DoubleBuffer) b).get(at)
                    : b instanceof IntBuffer ? ((IntBuffer) b).get(at) : ((ShortBuffer) b).get(at);
            }
            if (type == GL.GL_UNSIGNED_BYTE && x < 0) {
                x += 256;
            } else if (type == GL.GL_UNSIGNED_SHORT && x < 0) {
                x += 65536;
            }
            if (normalized) {
                x = normalize(x, type == GL.GL_BYTE ? "b" : type == GL.GL_UNSIGNED_BYTE ? "ub" : type == GL.GL_SHORT ? "s"
                              : type == GL.GL_UNSIGNED_SHORT ? "us" : type == GL.GL_INT ? "i" : "f");
            }
            v[c] = x;
        }
        return v;
    }

    // ------------------------------------------------------------------ clipping

    private static final double[][] PLANES = {{1, 0, 0, 1}, {-1, 0, 0, 1}, {0, 1, 0, 1}, {0, -1, 0, 1}, {0, 0, 1, 1}, {0, 0, -1, 1}};

    private static double distance(double[] v, double[] p) {
        return p[0] * v[0] + p[1] * v[1] + p[2] * v[2] + p[3] * v[3];
    }

    private static double[] lerp(double[] a, double[] b, double t) {
        double[] r = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = a[i] + (b[i] - a[i]) * t;
        }
        return r;
    }

    /** Clips a polygon against the view volume (Sutherland-Hodgman in clip space). */
    private static List<double[]> clip(List<double[]> poly) {
        for (double[] p : PLANES) {
            if (poly.isEmpty()) {
                break;
            }
            List<double[]> out = new ArrayList<double[]>();
            for (int i = 0; i < poly.size(); i++) {
                double[] a = poly.get(i);
                double[] b = poly.get((i + 1) % poly.size());
                double da = distance(a, p);
                double db = distance(b, p);
                if (da >= 0) {
                    out.add(a);
                }
                if ((da >= 0) != (db >= 0)) {
                    out.add(lerp(a, b, da / (da - db)));
                }
            }
            poly = out;
        }
        return poly;
    }

    /** Clips a line; returns null when nothing of it is inside. */
    private static double[][] clip(double[] a, double[] b) {
        double t0 = 0;
        double t1 = 1;
        for (double[] p : PLANES) {
            double da = distance(a, p);
            double db = distance(b, p);
            if (da < 0 && db < 0) {
                return null;
            }
            if (da < 0) {
                t0 = Math.max(t0, da / (da - db));
            } else if (db < 0) {
                t1 = Math.min(t1, da / (da - db));
            }
        }
        if (t0 > t1) {
            return null;
        }
        return new double[][] {lerp(a, b, t0), lerp(a, b, t1)};
    }

    /** Window coordinates x, y, z of a clip-space vertex, followed by its colour. */
    private double[] window(double[] v) {
        double w = v[3] == 0 ? 1e-12 : v[3];
        return new double[] {viewport[0] + (v[0] / w + 1) * viewport[2] / 2, viewport[1] + (v[1] / w + 1) * viewport[3] / 2,
                             (v[2] / w + 1) / 2, v[4], v[5], v[6], v[7]};
    }

    // ------------------------------------------------------------------ selection

    private void recordHit(double z) {
        z = Math.max(0, Math.min(1, z));
        if (!hit) {
            hit = true;
            hitMin = z;
            hitMax = z;
        } else {
            hitMin = Math.min(hitMin, z);
            hitMax = Math.max(hitMax, z);
        }
    }

    /** Writes the pending hit record: number of names, min and max depth, the names from the bottom. */
    private void writeHit() {
        if (renderMode != GL.GL_SELECT || !hit) {
            return;
        }
        hit = false;
        if (overflow || selectBuffer == null) {
            return;
        }
        int needed = 3 + names.size();
        if (selectPos + needed > selectSize) {
            overflow = true;
            return;
        }
        int base = selectBuffer.position();
        selectBuffer.put(base + selectPos++, names.size());
        selectBuffer.put(base + selectPos++, (int) (long) (hitMin * 0xffffffffL));
        selectBuffer.put(base + selectPos++, (int) (long) (hitMax * 0xffffffffL));
        java.util.Iterator<Integer> it = names.descendingIterator();
        while (it.hasNext()) {
            selectBuffer.put(base + selectPos++, it.next().intValue());
        }
        hitCount++;
    }

    private int renderMode(int mode) {
        int result = 0;
        if (renderMode == GL.GL_SELECT) {
            writeHit();
            result = overflow ? -1 : hitCount;
        }
        renderMode = mode;
        if (mode == GL.GL_SELECT) {
            selectPos = 0;
            hitCount = 0;
            overflow = false;
            hit = false;
        }
        return result;
    }

    // ------------------------------------------------------------------ rasterizing

    private void point(double[] v) {
        for (double[] p : PLANES) {
            if (distance(v, p) < 0) {
                return;
            }
        }
        double[] w = window(v);
        if (renderMode == GL.GL_SELECT) {
            recordHit(w[2]);
            return;
        }
        // In feedback mode nothing is drawn and no feedback buffer is written, so glRenderMode
        // returns zero on leaving it, where OpenGL returns the number of values it wrote.
        if (renderMode != GL.GL_RENDER) {
            return;
        }
        int size = Math.max(1, (int) Math.round(pointSize));
        int x0 = (int) Math.floor(w[0] - size / 2.0 + 0.5);
        int y0 = (int) Math.floor(w[1] - size / 2.0 + 0.5);
        for (int y = y0; y < y0 + size; y++) {
            for (int x = x0; x < x0 + size; x++) {
                fragment(x, y, w[2], w[3], w[4], w[5], w[6]);
            }
        }
    }

    private void line(double[] a, double[] b) {
        double[][] c = clip(a, b);
        if (c == null) {
            return;
        }
        double[] p = window(c[0]);
        double[] q = window(c[1]);
        if (renderMode == GL.GL_SELECT) {
            recordHit(p[2]);
            recordHit(q[2]);
            return;
        }
        if (renderMode != GL.GL_RENDER) {
            return;
        }
        int size = Math.max(1, (int) Math.round(lineWidth));
        double dx = q[0] - p[0];
        double dy = q[1] - p[1];
        double len2 = dx * dx + dy * dy;
        int steps = (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dy)));
        for (int s = 0; s <= steps; s++) {
            double t = steps == 0 ? 0 : (double) s / steps;
            double[] f = lerp(p, q, t);
            int x0 = (int) Math.floor(f[0] - size / 2.0 + 0.5);
            int y0 = (int) Math.floor(f[1] - size / 2.0 + 0.5);
            for (int y = y0; y < y0 + size; y++) {
                for (int x = x0; x < x0 + size; x++) {
                    // the depth of a pixel comes from its own place along the line, so lines of
                    // different widths drawn over each other give the same depth there
                    double u = len2 == 0 ? 0 : ((x + 0.5 - p[0]) * dx + (y + 0.5 - p[1]) * dy) / len2;
                    u = Math.max(0, Math.min(1, u));
                    fragment(x, y, p[2] + (q[2] - p[2]) * u, f[3], f[4], f[5], f[6]);
                }
            }
        }
    }

    private void polygon(double[]... v) {
        List<double[]> poly = clip(java.util.Arrays.asList(v));
        if (poly.size() < 3) {
            return;
        }
        double[][] w = new double[poly.size()][];
        for (int i = 0; i < w.length; i++) {
            w[i] = window(poly.get(i));
        }
        double area = 0;
        for (int i = 0; i < w.length; i++) {
            double[] p = w[i];
            double[] q = w[(i + 1) % w.length];
            area += p[0] * q[1] - q[0] * p[1];
        }
        boolean front = (area > 0) == (frontFace == GL.GL_CCW);
        if (enabled.contains(GL.GL_CULL_FACE)
            && (cullFace == GL.GL_FRONT_AND_BACK || (cullFace == GL.GL_FRONT) == front)) {
            return;
        }
        if (renderMode == GL.GL_SELECT) {
            for (double[] p : w) {
                recordHit(p[2]);
            }
            return;
        }
        if (renderMode != GL.GL_RENDER) {
            return;
        }
        int mode = front ? polygonModeFront : polygonModeBack;
        if (mode == GL.GL_FILL) {
            for (int i = 1; i + 1 < w.length; i++) {
                triangle(w[0], w[i], w[i + 1]);
            }
        } else {
            for (int i = 0; i < w.length; i++) {
                double[] a = poly.get(i);
                if (mode == GL.GL_LINE) {
                    line(a, poly.get((i + 1) % w.length));
                } else {
                    point(a);
                }
            }
        }
    }

    /** Fills a triangle in window coordinates, interpolating depth and colour. */
    private void triangle(double[] a, double[] b, double[] c) {
        double area = (b[0] - a[0]) * (c[1] - a[1]) - (c[0] - a[0]) * (b[1] - a[1]);
        if (area == 0) {
            return;
        }
        int minX = (int) Math.floor(Math.min(a[0], Math.min(b[0], c[0])));
        int maxX = (int) Math.ceil(Math.max(a[0], Math.max(b[0], c[0])));
        int minY = (int) Math.floor(Math.min(a[1], Math.min(b[1], c[1])));
        int maxY = (int) Math.ceil(Math.max(a[1], Math.max(b[1], c[1])));
        minX = Math.max(minX, 0);
        minY = Math.max(minY, 0);
        maxX = Math.min(maxX, width - 1);
        maxY = Math.min(maxY, height - 1);
        for (int y = minY; y <= maxY; y++) {
            double py = y + 0.5;
            for (int x = minX; x <= maxX; x++) {
                double px = x + 0.5;
                double wa = ((b[0] - px) * (c[1] - py) - (c[0] - px) * (b[1] - py)) / area;
                double wb = ((c[0] - px) * (a[1] - py) - (a[0] - px) * (c[1] - py)) / area;
                double wc = 1 - wa - wb;
                if (wa < 0 || wb < 0 || wc < 0) {
                    continue;
                }
                fragment(x, y, wa * a[2] + wb * b[2] + wc * c[2], wa * a[3] + wb * b[3] + wc * c[3],
                         wa * a[4] + wb * b[4] + wc * c[4], wa * a[5] + wb * b[5] + wc * c[5], wa * a[6] + wb * b[6] + wc * c[6]);
            }
        }
    }

    /** Writes one pixel through the scissor, depth and blending tests. */
    private void fragment(int x, int y, double z, double r, double g, double b, double a) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return;
        }
        if (enabled.contains(GL.GL_SCISSOR_TEST)
            && (x < scissor[0] || y < scissor[1] || x >= scissor[0] + scissor[2] || y >= scissor[1] + scissor[3])) {
            return;
        }
        int i = y * width + x;
        if (enabled.contains(GL.GL_DEPTH_TEST)) {
            // The test always passes when z is no more than the stored depth plus a small
            // tolerance, whatever glDepthFunc set; OpenGL's default GL_LESS rejects equal depths,
            // and OpenGL honours the other depth functions.
            if (z > depth[i] + 1e-7) {
                return;
            }
            if (depthMask) {
                depth[i] = (float) z;
            }
        }
        r = clamp(r);
        g = clamp(g);
        b = clamp(b);
        a = clamp(a);
        // Blending here always uses source alpha and one minus source alpha and skips opaque
        // fragments, ignoring glBlendFunc; OpenGL starts with GL_ONE and GL_ZERO, so with blending
        // enabled it keeps the source colour until glBlendFunc changes that.
        if (enabled.contains(GL.GL_BLEND) && a < 1) {
            int d = color[i];
            r = r * a + ((d >> 16) & 0xff) / 255.0 * (1 - a);
            g = g * a + ((d >> 8) & 0xff) / 255.0 * (1 - a);
            b = b * a + (d & 0xff) / 255.0 * (1 - a);
            a = a + ((d >>> 24) & 0xff) / 255.0 * (1 - a);
        }
        color[i] = ((int) Math.round(a * 255) << 24) | ((int) Math.round(r * 255) << 16)
                   | ((int) Math.round(g * 255) << 8) | (int) Math.round(b * 255);
    }

    private void clear(int mask) {
        int x0 = 0, y0 = 0, x1 = width, y1 = height;
        if (enabled.contains(GL.GL_SCISSOR_TEST)) {
            x0 = Math.max(0, scissor[0]);
            y0 = Math.max(0, scissor[1]);
            x1 = Math.min(width, scissor[0] + scissor[2]);
            y1 = Math.min(height, scissor[1] + scissor[3]);
        }
        int c = (Math.round(clearColor[3] * 255) << 24) | (Math.round(clearColor[0] * 255) << 16)
                | (Math.round(clearColor[1] * 255) << 8) | Math.round(clearColor[2] * 255);
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                // glColorMask is not applied: clearing writes all four channels, where OpenGL
                // writes only the unmasked ones.
                if ((mask & GL.GL_COLOR_BUFFER_BIT) != 0) {
                    color[y * width + x] = c;
                }
                // The depth buffer is cleared even after glDepthMask turned depth writes off;
                // OpenGL leaves the depth buffer untouched by glClear in that case.
                if ((mask & GL.GL_DEPTH_BUFFER_BIT) != 0) {
                    depth[y * width + x] = (float) clearDepth;
                }
            }
        }
    }

    // ------------------------------------------------------------------ raster position and pixels

    private void rasterPos(double x, double y, double z, double w) {
        double[] eye = transform(modelview, x, y, z, w);
        double[] clip = transform(projection, eye[0], eye[1], eye[2], eye[3]);
        rasterValid = true;
        for (double[] p : PLANES) {
            if (distance(clip, p) < 0) {
                rasterValid = false;
            }
        }
        if (!rasterValid) {
            return;
        }
        double[] win = window(new double[] {clip[0], clip[1], clip[2], clip[3], 0, 0, 0, 0});
        rasterPos[0] = win[0];
        rasterPos[1] = win[1];
        rasterPos[2] = win[2];
        rasterPos[3] = 1;
        System.arraycopy(currentColor, 0, rasterColor, 0, 4);
        if (renderMode == GL.GL_SELECT) {
            recordHit(win[2]);
        }
    }

    /** glBitmap: the set bits are drawn in the raster colour, then the raster position moves. */
    private void bitmap(Object[] args) {
        int w = ((Number) args[0]).intValue();
        int h = ((Number) args[1]).intValue();
        double xorig = ((Number) args[2]).doubleValue();
        double yorig = ((Number) args[3]).doubleValue();
        double xmove = ((Number) args[4]).doubleValue();
        double ymove = ((Number) args[5]).doubleValue();
        if (!rasterValid) {
            return;
        }
        if (renderMode == GL.GL_RENDER && (args[6] instanceof byte[] || args[6] instanceof ByteBuffer)) {
            int off = args.length > 7 && args[6] instanceof byte[] ? ((Number) args[7]).intValue() : 0;
            // Only GL_UNPACK_ALIGNMENT is applied to the bitmap; OpenGL's glBitmap also honours
            // GL_UNPACK_LSB_FIRST and the unpack row length and skip settings.
            int align = pixelStore.get(GL.GL_UNPACK_ALIGNMENT).intValue();
            int rowBytes = (w + 7) / 8;
            rowBytes = (rowBytes + align - 1) / align * align;
            int x0 = (int) Math.floor(rasterPos[0] - xorig);
            int y0 = (int) Math.floor(rasterPos[1] - yorig);
            for (int r = 0; r < h; r++) {
                for (int c = 0; c < w; c++) {
                    int at = off + r * rowBytes + c / 8;
                    int bits = args[6] instanceof byte[] ? ((byte[]) args[6])[at]
                               : ((ByteBuffer) args[6]).get(((ByteBuffer) args[6]).position() + at);
                    if ((bits & (0x80 >> (c % 8))) != 0) {
                        fragment(x0 + c, y0 + r, rasterPos[2], rasterColor[0], rasterColor[1], rasterColor[2], rasterColor[3]);
                    }
                }
            }
        } else if (renderMode == GL.GL_SELECT) {
            recordHit(rasterPos[2]);
        }
        rasterPos[0] += xmove;
        rasterPos[1] += ymove;
    }

    private int bytesPerPixel(int format, int type) {
        if (type == GL.GL_UNSIGNED_INT_8_8_8_8 || type == GL.GL_UNSIGNED_INT_8_8_8_8_REV) {
            return 4;
        }
        return format == GL.GL_RGB || format == GL.GL_BGR ? 3 : format == GL.GL_RGBA || format == GL.GL_BGRA ? 4 : 1;
    }

    /** Index of the first element of pixel (col, row) in a client buffer, after the pixel store settings. */
    private int pixelIndex(boolean pack, int format, int type, int w, int col, int row, Buffer buffer) {
        int rowLength = pixelStore.getOrDefault(pack ? GL.GL_PACK_ROW_LENGTH : GL.GL_UNPACK_ROW_LENGTH, 0);
        int skipRows = pixelStore.getOrDefault(pack ? GL.GL_PACK_SKIP_ROWS : GL.GL_UNPACK_SKIP_ROWS, 0);
        int skipPixels = pixelStore.getOrDefault(pack ? GL.GL_PACK_SKIP_PIXELS : GL.GL_UNPACK_SKIP_PIXELS, 0);
        int align = pixelStore.getOrDefault(pack ? GL.GL_PACK_ALIGNMENT : GL.GL_UNPACK_ALIGNMENT, 4);
        int bpp = bytesPerPixel(format, type);
        int length = rowLength > 0 ? rowLength : w;
        int rowBytes = (length * bpp + align - 1) / align * align;
        int bytes = (row + skipRows) * rowBytes + (col + skipPixels) * bpp;
        return buffer.position() + (buffer instanceof IntBuffer ? bytes / 4 : bytes);
    }

    private void readPixels(int x, int y, int w, int h, int format, int type, Buffer buffer) {
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int px = x + col;
                int py = y + row;
                if (px < 0 || py < 0 || px >= width || py >= height) {
                    continue;
                }
                int argb = color[py * width + px];
                int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff, a = (argb >>> 24) & 0xff;
                int at = pixelIndex(true, format, type, w, col, row, buffer);
                if (buffer instanceof IntBuffer) {
                    int packed = type == GL.GL_UNSIGNED_INT_8_8_8_8_REV ? (a << 24) | (b << 16) | (g << 8) | r
                                 : (r << 24) | (g << 16) | (b << 8) | a;
                    ((IntBuffer) buffer).put(at, packed);
                } else if (buffer instanceof ByteBuffer) {
                    ByteBuffer bb = (ByteBuffer) buffer;
                    int[] order = format == GL.GL_BGR || format == GL.GL_BGRA ? new int[] {b, g, r, a} : new int[] {r, g, b, a};
                    if (format == GL.GL_ALPHA) {
                        order = new int[] {a};
                    } else if (format == GL.GL_LUMINANCE) {
                        // Luminance is the average of red, green and blue in this stub; OpenGL's
                        // glReadPixels takes their sum, clamped to one.
                        order = new int[] {(r + g + b) / 3};
                    }
                    int n = Math.min(bytesPerPixel(format, type), order.length);
                    for (int k = 0; k < n; k++) {
                        bb.put(at + k, (byte) order[k]);
                    }
                }
            }
        }
    }

    /** glDrawPixels at the raster position, for RGB(A) or BGR(A) bytes and packed RGBA ints. */
    private void drawPixels(int w, int h, int format, int type, Buffer buffer) {
        if (!rasterValid || renderMode != GL.GL_RENDER) {
            return;
        }
        // glPixelZoom is not applied: each source pixel fills exactly one window pixel, where
        // OpenGL scales the image by the zoom factors.
        int x0 = (int) Math.floor(rasterPos[0]);
        int y0 = (int) Math.floor(rasterPos[1]);
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int at = pixelIndex(false, format, type, w, col, row, buffer);
                int r, g, b, a;
                if (buffer instanceof IntBuffer) {
                    int p = ((IntBuffer) buffer).get(at);
                    if (type == GL.GL_UNSIGNED_INT_8_8_8_8_REV) {
                        a = (p >>> 24) & 0xff; b = (p >> 16) & 0xff; g = (p >> 8) & 0xff; r = p & 0xff;
                    } else {
                        r = (p >>> 24) & 0xff; g = (p >> 16) & 0xff; b = (p >> 8) & 0xff; a = p & 0xff;
                    }
                } else if (buffer instanceof ByteBuffer) {
                    ByteBuffer bb = (ByteBuffer) buffer;
                    int n = bytesPerPixel(format, type);
                    int c0 = bb.get(at) & 0xff, c1 = bb.get(at + 1) & 0xff, c2 = bb.get(at + 2) & 0xff;
                    a = n > 3 ? bb.get(at + 3) & 0xff : 255;
                    boolean bgr = format == GL.GL_BGR || format == GL.GL_BGRA;
                    r = bgr ? c2 : c0; g = c1; b = bgr ? c0 : c2;
                } else {
                    return;
                }
                fragment(x0 + col, y0 + row, rasterPos[2], r / 255.0, g / 255.0, b / 255.0, a / 255.0);
            }
        }
    }
}
