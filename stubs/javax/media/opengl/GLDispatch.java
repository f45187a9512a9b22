/*
 * Stand-in for the JOGL renderer: the GL interface of JOGL 1.1.1 implemented by handing every call,
 * by name and with its arguments, to dispatch. JOGL's own GL implementation calls the native OpenGL
 * library through native bindings that are served for no processor. A java.lang.reflect.Proxy of GL
 * cannot be made either: GL has 2,096 methods, and the proxy class that the JDK generates for them
 * has a static initializer larger than the 64 KB a method may have. So this class is written out,
 * one line per method of GL (generated from the signatures in the served jar), and SoftwareGL, the
 * software rendering behind the stand-in GLCanvas, implements dispatch.
 */
package javax.media.opengl;

/**
 * Routes every GL method to the single abstract dispatch, passing the method's own name and its
 * arguments packed into an Object array; primitives are autoboxed, and calls with no arguments all
 * share the empty NONE array. Overloads of one GL function send the same name, so dispatch tells
 * them apart only by how many arguments arrive and their runtime types: a Buffer, a primitive
 * array followed by an Integer offset, or a Long offset. Whatever dispatch returns is turned into
 * the declared return type by toInt or toBoolean, or by a plain cast for String, ByteBuffer and
 * Object results. Unlike JOGL's GL implementation, which hands each call to the native OpenGL
 * library, nothing here draws or keeps any GL state. Every result depends only on what the
 * dispatch implementation returns.
 */
abstract class GLDispatch implements GL {

    private static final Object[] NONE = new Object[0];

    /**
     * Runs a GL call.
     * @param name the name of the GL method
     * @param args its arguments, primitives boxed
     * @return the result, or null for a void method or the type's zero
     */
    protected abstract Object dispatch(String name, Object[] args);

    /**
     * A null from dispatch becomes 0 here, so any int-returning GL call that the dispatcher leaves
     * unhandled reports 0 instead of a value from a driver; glGenLists and glCreateProgram, for
     * example, then hand back 0. A non-null result must be a Number, or the cast throws
     * ClassCastException.
     */
    private static int toInt(Object o) {
        return o == null ? 0 : ((Number) o).intValue();
    }

    private static long toLong(Object o) {
        return o == null ? 0 : ((Number) o).longValue();
    }

    /**
     * A null from dispatch becomes false, so glIsEnabled, glIsTexture and the other boolean
     * queries answer false for any call the dispatcher does not handle. A non-null result must be
     * a Boolean, or the cast throws ClassCastException.
     */
    private static boolean toBoolean(Object o) {
        return o != null && ((Boolean) o).booleanValue();
    }

    public void glAccum(int a0, float a1) { dispatch("glAccum", new Object[] {a0, a1}); }
    public void glActiveStencilFaceEXT(int a0) { dispatch("glActiveStencilFaceEXT", new Object[] {a0}); }
    public void glActiveTexture(int a0) { dispatch("glActiveTexture", new Object[] {a0}); }
    public void glActiveVaryingNV(int a0, java.nio.ByteBuffer a1) { dispatch("glActiveVaryingNV", new Object[] {a0, a1}); }
    public void glActiveVaryingNV(int a0, byte[] a1, int a2) { dispatch("glActiveVaryingNV", new Object[] {a0, a1, a2}); }
    public void glAlphaFragmentOp1ATI(int a0, int a1, int a2, int a3, int a4, int a5) { dispatch("glAlphaFragmentOp1ATI", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glAlphaFragmentOp2ATI(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8) { dispatch("glAlphaFragmentOp2ATI", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8}); }
    public void glAlphaFragmentOp3ATI(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, int a9, int a10, int a11) { dispatch("glAlphaFragmentOp3ATI", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11}); }
    public void glAlphaFunc(int a0, float a1) { dispatch("glAlphaFunc", new Object[] {a0, a1}); }
    public void glApplyTextureEXT(int a0) { dispatch("glApplyTextureEXT", new Object[] {a0}); }
    public boolean glAreProgramsResidentNV(int a0, java.nio.IntBuffer a1, java.nio.ByteBuffer a2) { return toBoolean(dispatch("glAreProgramsResidentNV", new Object[] {a0, a1, a2})); }
    public boolean glAreProgramsResidentNV(int a0, int[] a1, int a2, byte[] a3, int a4) { return toBoolean(dispatch("glAreProgramsResidentNV", new Object[] {a0, a1, a2, a3, a4})); }
    public boolean glAreTexturesResident(int a0, java.nio.IntBuffer a1, java.nio.ByteBuffer a2) { return toBoolean(dispatch("glAreTexturesResident", new Object[] {a0, a1, a2})); }
    public boolean glAreTexturesResident(int a0, int[] a1, int a2, byte[] a3, int a4) { return toBoolean(dispatch("glAreTexturesResident", new Object[] {a0, a1, a2, a3, a4})); }
    public void glArrayElement(int a0) { dispatch("glArrayElement", new Object[] {a0}); }
    public void glArrayObjectATI(int a0, int a1, int a2, int a3, int a4, int a5) { dispatch("glArrayObjectATI", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glAsyncMarkerSGIX(int a0) { dispatch("glAsyncMarkerSGIX", new Object[] {a0}); }
    public void glAttachObjectARB(int a0, int a1) { dispatch("glAttachObjectARB", new Object[] {a0, a1}); }
    public void glAttachShader(int a0, int a1) { dispatch("glAttachShader", new Object[] {a0, a1}); }
    public void glBegin(int a0) { dispatch("glBegin", new Object[] {a0}); }
    public void glBeginFragmentShaderATI() { dispatch("glBeginFragmentShaderATI", NONE); }
    public void glBeginOcclusionQueryNV(int a0) { dispatch("glBeginOcclusionQueryNV", new Object[] {a0}); }
    public void glBeginQuery(int a0, int a1) { dispatch("glBeginQuery", new Object[] {a0, a1}); }
    public void glBeginQueryARB(int a0, int a1) { dispatch("glBeginQueryARB", new Object[] {a0, a1}); }
    public void glBeginTransformFeedbackNV(int a0) { dispatch("glBeginTransformFeedbackNV", new Object[] {a0}); }
    public void glBeginVertexShaderEXT() { dispatch("glBeginVertexShaderEXT", NONE); }
    public void glBindAttribLocation(int a0, int a1, String a2) { dispatch("glBindAttribLocation", new Object[] {a0, a1, a2}); }
    public void glBindAttribLocationARB(int a0, int a1, String a2) { dispatch("glBindAttribLocationARB", new Object[] {a0, a1, a2}); }
    public void glBindBuffer(int a0, int a1) { dispatch("glBindBuffer", new Object[] {a0, a1}); }
    public void glBindBufferARB(int a0, int a1) { dispatch("glBindBufferARB", new Object[] {a0, a1}); }
    public void glBindBufferBaseNV(int a0, int a1, int a2) { dispatch("glBindBufferBaseNV", new Object[] {a0, a1, a2}); }
    public void glBindBufferOffsetNV(int a0, int a1, int a2, int a3) { dispatch("glBindBufferOffsetNV", new Object[] {a0, a1, a2, a3}); }
    public void glBindBufferRangeNV(int a0, int a1, int a2, int a3, int a4) { dispatch("glBindBufferRangeNV", new Object[] {a0, a1, a2, a3, a4}); }
    public void glBindFragDataLocationEXT(int a0, int a1, java.nio.ByteBuffer a2) { dispatch("glBindFragDataLocationEXT", new Object[] {a0, a1, a2}); }
    public void glBindFragDataLocationEXT(int a0, int a1, byte[] a2, int a3) { dispatch("glBindFragDataLocationEXT", new Object[] {a0, a1, a2, a3}); }
    public void glBindFragmentShaderATI(int a0) { dispatch("glBindFragmentShaderATI", new Object[] {a0}); }
    public void glBindFramebufferEXT(int a0, int a1) { dispatch("glBindFramebufferEXT", new Object[] {a0, a1}); }
    public int glBindLightParameterEXT(int a0, int a1) { return toInt(dispatch("glBindLightParameterEXT", new Object[] {a0, a1})); }
    public int glBindMaterialParameterEXT(int a0, int a1) { return toInt(dispatch("glBindMaterialParameterEXT", new Object[] {a0, a1})); }
    public int glBindParameterEXT(int a0) { return toInt(dispatch("glBindParameterEXT", new Object[] {a0})); }
    public void glBindProgramARB(int a0, int a1) { dispatch("glBindProgramARB", new Object[] {a0, a1}); }
    public void glBindProgramNV(int a0, int a1) { dispatch("glBindProgramNV", new Object[] {a0, a1}); }
    public void glBindRenderbufferEXT(int a0, int a1) { dispatch("glBindRenderbufferEXT", new Object[] {a0, a1}); }
    public int glBindTexGenParameterEXT(int a0, int a1, int a2) { return toInt(dispatch("glBindTexGenParameterEXT", new Object[] {a0, a1, a2})); }
    public void glBindTexture(int a0, int a1) { dispatch("glBindTexture", new Object[] {a0, a1}); }
    public int glBindTextureUnitParameterEXT(int a0, int a1) { return toInt(dispatch("glBindTextureUnitParameterEXT", new Object[] {a0, a1})); }
    public void glBindVertexArrayAPPLE(int a0) { dispatch("glBindVertexArrayAPPLE", new Object[] {a0}); }
    public void glBindVertexShaderEXT(int a0) { dispatch("glBindVertexShaderEXT", new Object[] {a0}); }
    public void glBitmap(int a0, int a1, float a2, float a3, float a4, float a5, java.nio.ByteBuffer a6) { dispatch("glBitmap", new Object[] {a0, a1, a2, a3, a4, a5, a6}); }
    public void glBitmap(int a0, int a1, float a2, float a3, float a4, float a5, byte[] a6, int a7) { dispatch("glBitmap", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7}); }
    public void glBitmap(int a0, int a1, float a2, float a3, float a4, float a5, long a6) { dispatch("glBitmap", new Object[] {a0, a1, a2, a3, a4, a5, a6}); }
    public void glBlendColor(float a0, float a1, float a2, float a3) { dispatch("glBlendColor", new Object[] {a0, a1, a2, a3}); }
    public void glBlendEquation(int a0) { dispatch("glBlendEquation", new Object[] {a0}); }
    public void glBlendEquationSeparate(int a0, int a1) { dispatch("glBlendEquationSeparate", new Object[] {a0, a1}); }
    public void glBlendEquationSeparateEXT(int a0, int a1) { dispatch("glBlendEquationSeparateEXT", new Object[] {a0, a1}); }
    public void glBlendFunc(int a0, int a1) { dispatch("glBlendFunc", new Object[] {a0, a1}); }
    public void glBlendFuncSeparate(int a0, int a1, int a2, int a3) { dispatch("glBlendFuncSeparate", new Object[] {a0, a1, a2, a3}); }
    public void glBlendFuncSeparateEXT(int a0, int a1, int a2, int a3) { dispatch("glBlendFuncSeparateEXT", new Object[] {a0, a1, a2, a3}); }
    public void glBlendFuncSeparateINGR(int a0, int a1, int a2, int a3) { dispatch("glBlendFuncSeparateINGR", new Object[] {a0, a1, a2, a3}); }
    public void glBlitFramebufferEXT(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, int a9) { dispatch("glBlitFramebufferEXT", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9}); }
    public void glBufferData(int a0, int a1, java.nio.Buffer a2, int a3) { dispatch("glBufferData", new Object[] {a0, a1, a2, a3}); }
    public void glBufferDataARB(int a0, int a1, java.nio.Buffer a2, int a3) { dispatch("glBufferDataARB", new Object[] {a0, a1, a2, a3}); }
    public void glBufferParameteriAPPLE(int a0, int a1, int a2) { dispatch("glBufferParameteriAPPLE", new Object[] {a0, a1, a2}); }
    public int glBufferRegionEnabled() { return toInt(dispatch("glBufferRegionEnabled", NONE)); }
    public void glBufferSubData(int a0, int a1, int a2, java.nio.Buffer a3) { dispatch("glBufferSubData", new Object[] {a0, a1, a2, a3}); }
    public void glBufferSubDataARB(int a0, int a1, int a2, java.nio.Buffer a3) { dispatch("glBufferSubDataARB", new Object[] {a0, a1, a2, a3}); }
    public void glCallList(int a0) { dispatch("glCallList", new Object[] {a0}); }
    public void glCallLists(int a0, int a1, java.nio.Buffer a2) { dispatch("glCallLists", new Object[] {a0, a1, a2}); }
    public int glCheckFramebufferStatusEXT(int a0) { return toInt(dispatch("glCheckFramebufferStatusEXT", new Object[] {a0})); }
    public void glClampColorARB(int a0, int a1) { dispatch("glClampColorARB", new Object[] {a0, a1}); }
    public void glClear(int a0) { dispatch("glClear", new Object[] {a0}); }
    public void glClearAccum(float a0, float a1, float a2, float a3) { dispatch("glClearAccum", new Object[] {a0, a1, a2, a3}); }
    public void glClearColor(float a0, float a1, float a2, float a3) { dispatch("glClearColor", new Object[] {a0, a1, a2, a3}); }
    public void glClearColorIiEXT(int a0, int a1, int a2, int a3) { dispatch("glClearColorIiEXT", new Object[] {a0, a1, a2, a3}); }
    public void glClearColorIuiEXT(int a0, int a1, int a2, int a3) { dispatch("glClearColorIuiEXT", new Object[] {a0, a1, a2, a3}); }
    public void glClearDepth(double a0) { dispatch("glClearDepth", new Object[] {a0}); }
    public void glClearDepthdNV(double a0) { dispatch("glClearDepthdNV", new Object[] {a0}); }
    public void glClearIndex(float a0) { dispatch("glClearIndex", new Object[] {a0}); }
    public void glClearStencil(int a0) { dispatch("glClearStencil", new Object[] {a0}); }
    public void glClientActiveTexture(int a0) { dispatch("glClientActiveTexture", new Object[] {a0}); }
    public void glClientActiveVertexStreamATI(int a0) { dispatch("glClientActiveVertexStreamATI", new Object[] {a0}); }
    public void glClipPlane(int a0, java.nio.DoubleBuffer a1) { dispatch("glClipPlane", new Object[] {a0, a1}); }
    public void glClipPlane(int a0, double[] a1, int a2) { dispatch("glClipPlane", new Object[] {a0, a1, a2}); }
    public void glColor3b(byte a0, byte a1, byte a2) { dispatch("glColor3b", new Object[] {a0, a1, a2}); }
    public void glColor3bv(java.nio.ByteBuffer a0) { dispatch("glColor3bv", new Object[] {a0}); }
    public void glColor3bv(byte[] a0, int a1) { dispatch("glColor3bv", new Object[] {a0, a1}); }
    public void glColor3d(double a0, double a1, double a2) { dispatch("glColor3d", new Object[] {a0, a1, a2}); }
    public void glColor3dv(java.nio.DoubleBuffer a0) { dispatch("glColor3dv", new Object[] {a0}); }
    public void glColor3dv(double[] a0, int a1) { dispatch("glColor3dv", new Object[] {a0, a1}); }
    public void glColor3f(float a0, float a1, float a2) { dispatch("glColor3f", new Object[] {a0, a1, a2}); }
    public void glColor3fVertex3fSUN(float a0, float a1, float a2, float a3, float a4, float a5) { dispatch("glColor3fVertex3fSUN", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glColor3fVertex3fvSUN(java.nio.FloatBuffer a0, java.nio.FloatBuffer a1) { dispatch("glColor3fVertex3fvSUN", new Object[] {a0, a1}); }
    public void glColor3fVertex3fvSUN(float[] a0, int a1, float[] a2, int a3) { dispatch("glColor3fVertex3fvSUN", new Object[] {a0, a1, a2, a3}); }
    public void glColor3fv(java.nio.FloatBuffer a0) { dispatch("glColor3fv", new Object[] {a0}); }
    public void glColor3fv(float[] a0, int a1) { dispatch("glColor3fv", new Object[] {a0, a1}); }
    public void glColor3hNV(short a0, short a1, short a2) { dispatch("glColor3hNV", new Object[] {a0, a1, a2}); }
    public void glColor3hvNV(java.nio.ShortBuffer a0) { dispatch("glColor3hvNV", new Object[] {a0}); }
    public void glColor3hvNV(short[] a0, int a1) { dispatch("glColor3hvNV", new Object[] {a0, a1}); }
    public void glColor3i(int a0, int a1, int a2) { dispatch("glColor3i", new Object[] {a0, a1, a2}); }
    public void glColor3iv(java.nio.IntBuffer a0) { dispatch("glColor3iv", new Object[] {a0}); }
    public void glColor3iv(int[] a0, int a1) { dispatch("glColor3iv", new Object[] {a0, a1}); }
    public void glColor3s(short a0, short a1, short a2) { dispatch("glColor3s", new Object[] {a0, a1, a2}); }
    public void glColor3sv(java.nio.ShortBuffer a0) { dispatch("glColor3sv", new Object[] {a0}); }
    public void glColor3sv(short[] a0, int a1) { dispatch("glColor3sv", new Object[] {a0, a1}); }
    public void glColor3ub(byte a0, byte a1, byte a2) { dispatch("glColor3ub", new Object[] {a0, a1, a2}); }
    public void glColor3ubv(java.nio.ByteBuffer a0) { dispatch("glColor3ubv", new Object[] {a0}); }
    public void glColor3ubv(byte[] a0, int a1) { dispatch("glColor3ubv", new Object[] {a0, a1}); }
    public void glColor3ui(int a0, int a1, int a2) { dispatch("glColor3ui", new Object[] {a0, a1, a2}); }
    public void glColor3uiv(java.nio.IntBuffer a0) { dispatch("glColor3uiv", new Object[] {a0}); }
    public void glColor3uiv(int[] a0, int a1) { dispatch("glColor3uiv", new Object[] {a0, a1}); }
    public void glColor3us(short a0, short a1, short a2) { dispatch("glColor3us", new Object[] {a0, a1, a2}); }
    public void glColor3usv(java.nio.ShortBuffer a0) { dispatch("glColor3usv", new Object[] {a0}); }
    public void glColor3usv(short[] a0, int a1) { dispatch("glColor3usv", new Object[] {a0, a1}); }
    public void glColor4b(byte a0, byte a1, byte a2, byte a3) { dispatch("glColor4b", new Object[] {a0, a1, a2, a3}); }
    public void glColor4bv(java.nio.ByteBuffer a0) { dispatch("glColor4bv", new Object[] {a0}); }
    public void glColor4bv(byte[] a0, int a1) { dispatch("glColor4bv", new Object[] {a0, a1}); }
    public void glColor4d(double a0, double a1, double a2, double a3) { dispatch("glColor4d", new Object[] {a0, a1, a2, a3}); }
    public void glColor4dv(java.nio.DoubleBuffer a0) { dispatch("glColor4dv", new Object[] {a0}); }
    public void glColor4dv(double[] a0, int a1) { dispatch("glColor4dv", new Object[] {a0, a1}); }
    public void glColor4f(float a0, float a1, float a2, float a3) { dispatch("glColor4f", new Object[] {a0, a1, a2, a3}); }
    public void glColor4fNormal3fVertex3fSUN(float a0, float a1, float a2, float a3, float a4, float a5, float a6, float a7, float a8, float a9) { dispatch("glColor4fNormal3fVertex3fSUN", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9}); }
    public void glColor4fNormal3fVertex3fvSUN(java.nio.FloatBuffer a0, java.nio.FloatBuffer a1, java.nio.FloatBuffer a2) { dispatch("glColor4fNormal3fVertex3fvSUN", new Object[] {a0, a1, a2}); }
    public void glColor4fNormal3fVertex3fvSUN(float[] a0, int a1, float[] a2, int a3, float[] a4, int a5) { dispatch("glColor4fNormal3fVertex3fvSUN", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glColor4fv(java.nio.FloatBuffer a0) { dispatch("glColor4fv", new Object[] {a0}); }
    public void glColor4fv(float[] a0, int a1) { dispatch("glColor4fv", new Object[] {a0, a1}); }
    public void glColor4hNV(short a0, short a1, short a2, short a3) { dispatch("glColor4hNV", new Object[] {a0, a1, a2, a3}); }
    public void glColor4hvNV(java.nio.ShortBuffer a0) { dispatch("glColor4hvNV", new Object[] {a0}); }
    public void glColor4hvNV(short[] a0, int a1) { dispatch("glColor4hvNV", new Object[] {a0, a1}); }
    public void glColor4i(int a0, int a1, int a2, int a3) { dispatch("glColor4i", new Object[] {a0, a1, a2, a3}); }
    public void glColor4iv(java.nio.IntBuffer a0) { dispatch("glColor4iv", new Object[] {a0}); }
    public void glColor4iv(int[] a0, int a1) { dispatch("glColor4iv", new Object[] {a0, a1}); }
    public void glColor4s(short a0, short a1, short a2, short a3) { dispatch("glColor4s", new Object[] {a0, a1, a2, a3}); }
    public void glColor4sv(java.nio.ShortBuffer a0) { dispatch("glColor4sv", new Object[] {a0}); }
    public void glColor4sv(short[] a0, int a1) { dispatch("glColor4sv", new Object[] {a0, a1}); }
    public void glColor4ub(byte a0, byte a1, byte a2, byte a3) { dispatch("glColor4ub", new Object[] {a0, a1, a2, a3}); }
    public void glColor4ubVertex2fSUN(byte a0, byte a1, byte a2, byte a3, float a4, float a5) { dispatch("glColor4ubVertex2fSUN", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glColor4ubVertex2fvSUN(java.nio.ByteBuffer a0, java.nio.FloatBuffer a1) { dispatch("glColor4ubVertex2fvSUN", new Object[] {a0, a1}); }
    public void glColor4ubVertex2fvSUN(byte[] a0, int a1, float[] a2, int a3) { dispatch("glColor4ubVertex2fvSUN", new Object[] {a0, a1, a2, a3}); }
    public void glColor4ubVertex3fSUN(byte a0, byte a1, byte a2, byte a3, float a4, float a5, float a6) { dispatch("glColor4ubVertex3fSUN", new Object[] {a0, a1, a2, a3, a4, a5, a6}); }
    public void glColor4ubVertex3fvSUN(java.nio.ByteBuffer a0, java.nio.FloatBuffer a1) { dispatch("glColor4ubVertex3fvSUN", new Object[] {a0, a1}); }
    public void glColor4ubVertex3fvSUN(byte[] a0, int a1, float[] a2, int a3) { dispatch("glColor4ubVertex3fvSUN", new Object[] {a0, a1, a2, a3}); }
    public void glColor4ubv(java.nio.ByteBuffer a0) { dispatch("glColor4ubv", new Object[] {a0}); }
    public void glColor4ubv(byte[] a0, int a1) { dispatch("glColor4ubv", new Object[] {a0, a1}); }
    public void glColor4ui(int a0, int a1, int a2, int a3) { dispatch("glColor4ui", new Object[] {a0, a1, a2, a3}); }
    public void glColor4uiv(java.nio.IntBuffer a0) { dispatch("glColor4uiv", new Object[] {a0}); }
    public void glColor4uiv(int[] a0, int a1) { dispatch("glColor4uiv", new Object[] {a0, a1}); }
    public void glColor4us(short a0, short a1, short a2, short a3) { dispatch("glColor4us", new Object[] {a0, a1, a2, a3}); }
    public void glColor4usv(java.nio.ShortBuffer a0) { dispatch("glColor4usv", new Object[] {a0}); }
    public void glColor4usv(short[] a0, int a1) { dispatch("glColor4usv", new Object[] {a0, a1}); }
    public void glColorFragmentOp1ATI(int a0, int a1, int a2, int a3, int a4, int a5, int a6) { dispatch("glColorFragmentOp1ATI", new Object[] {a0, a1, a2, a3, a4, a5, a6}); }
    public void glColorFragmentOp2ATI(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, int a9) { dispatch("glColorFragmentOp2ATI", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9}); }
    public void glColorFragmentOp3ATI(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, int a9, int a10, int a11, int a12) { dispatch("glColorFragmentOp3ATI", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12}); }
    public void glColorMask(boolean a0, boolean a1, boolean a2, boolean a3) { dispatch("glColorMask", new Object[] {a0, a1, a2, a3}); }
    public void glColorMaskIndexedEXT(int a0, boolean a1, boolean a2, boolean a3, boolean a4) { dispatch("glColorMaskIndexedEXT", new Object[] {a0, a1, a2, a3, a4}); }
    public void glColorMaterial(int a0, int a1) { dispatch("glColorMaterial", new Object[] {a0, a1}); }
    public void glColorPointer(int a0, int a1, int a2, java.nio.Buffer a3) { dispatch("glColorPointer", new Object[] {a0, a1, a2, a3}); }
    public void glColorPointer(int a0, int a1, int a2, long a3) { dispatch("glColorPointer", new Object[] {a0, a1, a2, a3}); }
    public void glColorSubTable(int a0, int a1, int a2, int a3, int a4, java.nio.Buffer a5) { dispatch("glColorSubTable", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glColorSubTable(int a0, int a1, int a2, int a3, int a4, long a5) { dispatch("glColorSubTable", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glColorTable(int a0, int a1, int a2, int a3, int a4, java.nio.Buffer a5) { dispatch("glColorTable", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glColorTable(int a0, int a1, int a2, int a3, int a4, long a5) { dispatch("glColorTable", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glColorTableEXT(int a0, int a1, int a2, int a3, int a4, java.nio.Buffer a5) { dispatch("glColorTableEXT", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glColorTableParameterfv(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glColorTableParameterfv", new Object[] {a0, a1, a2}); }
    public void glColorTableParameterfv(int a0, int a1, float[] a2, int a3) { dispatch("glColorTableParameterfv", new Object[] {a0, a1, a2, a3}); }
    public void glColorTableParameteriv(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glColorTableParameteriv", new Object[] {a0, a1, a2}); }
    public void glColorTableParameteriv(int a0, int a1, int[] a2, int a3) { dispatch("glColorTableParameteriv", new Object[] {a0, a1, a2, a3}); }
    public void glCombinerInputNV(int a0, int a1, int a2, int a3, int a4, int a5) { dispatch("glCombinerInputNV", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glCombinerOutputNV(int a0, int a1, int a2, int a3, int a4, int a5, int a6, boolean a7, boolean a8, boolean a9) { dispatch("glCombinerOutputNV", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9}); }
    public void glCombinerParameterfNV(int a0, float a1) { dispatch("glCombinerParameterfNV", new Object[] {a0, a1}); }
    public void glCombinerParameterfvNV(int a0, java.nio.FloatBuffer a1) { dispatch("glCombinerParameterfvNV", new Object[] {a0, a1}); }
    public void glCombinerParameterfvNV(int a0, float[] a1, int a2) { dispatch("glCombinerParameterfvNV", new Object[] {a0, a1, a2}); }
    public void glCombinerParameteriNV(int a0, int a1) { dispatch("glCombinerParameteriNV", new Object[] {a0, a1}); }
    public void glCombinerParameterivNV(int a0, java.nio.IntBuffer a1) { dispatch("glCombinerParameterivNV", new Object[] {a0, a1}); }
    public void glCombinerParameterivNV(int a0, int[] a1, int a2) { dispatch("glCombinerParameterivNV", new Object[] {a0, a1, a2}); }
    public void glCombinerStageParameterfvNV(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glCombinerStageParameterfvNV", new Object[] {a0, a1, a2}); }
    public void glCombinerStageParameterfvNV(int a0, int a1, float[] a2, int a3) { dispatch("glCombinerStageParameterfvNV", new Object[] {a0, a1, a2, a3}); }
    public void glCompileShader(int a0) { dispatch("glCompileShader", new Object[] {a0}); }
    public void glCompileShaderARB(int a0) { dispatch("glCompileShaderARB", new Object[] {a0}); }
    public void glCompressedTexImage1D(int a0, int a1, int a2, int a3, int a4, int a5, java.nio.Buffer a6) { dispatch("glCompressedTexImage1D", new Object[] {a0, a1, a2, a3, a4, a5, a6}); }
    public void glCompressedTexImage1D(int a0, int a1, int a2, int a3, int a4, int a5, long a6) { dispatch("glCompressedTexImage1D", new Object[] {a0, a1, a2, a3, a4, a5, a6}); }
    public void glCompressedTexImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, java.nio.Buffer a7) { dispatch("glCompressedTexImage2D", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7}); }
    public void glCompressedTexImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, long a7) { dispatch("glCompressedTexImage2D", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7}); }
    public void glCompressedTexImage3D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, java.nio.Buffer a8) { dispatch("glCompressedTexImage3D", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8}); }
    public void glCompressedTexImage3D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, long a8) { dispatch("glCompressedTexImage3D", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8}); }
    public void glCompressedTexSubImage1D(int a0, int a1, int a2, int a3, int a4, int a5, java.nio.Buffer a6) { dispatch("glCompressedTexSubImage1D", new Object[] {a0, a1, a2, a3, a4, a5, a6}); }
    public void glCompressedTexSubImage1D(int a0, int a1, int a2, int a3, int a4, int a5, long a6) { dispatch("glCompressedTexSubImage1D", new Object[] {a0, a1, a2, a3, a4, a5, a6}); }
    public void glCompressedTexSubImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, java.nio.Buffer a8) { dispatch("glCompressedTexSubImage2D", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8}); }
    public void glCompressedTexSubImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, long a8) { dispatch("glCompressedTexSubImage2D", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8}); }
    public void glCompressedTexSubImage3D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, int a9, java.nio.Buffer a10) { dispatch("glCompressedTexSubImage3D", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10}); }
    public void glCompressedTexSubImage3D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, int a9, long a10) { dispatch("glCompressedTexSubImage3D", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10}); }
    public void glConvolutionFilter1D(int a0, int a1, int a2, int a3, int a4, java.nio.Buffer a5) { dispatch("glConvolutionFilter1D", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glConvolutionFilter1D(int a0, int a1, int a2, int a3, int a4, long a5) { dispatch("glConvolutionFilter1D", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glConvolutionFilter2D(int a0, int a1, int a2, int a3, int a4, int a5, java.nio.Buffer a6) { dispatch("glConvolutionFilter2D", new Object[] {a0, a1, a2, a3, a4, a5, a6}); }
    public void glConvolutionFilter2D(int a0, int a1, int a2, int a3, int a4, int a5, long a6) { dispatch("glConvolutionFilter2D", new Object[] {a0, a1, a2, a3, a4, a5, a6}); }
    public void glConvolutionParameterf(int a0, int a1, float a2) { dispatch("glConvolutionParameterf", new Object[] {a0, a1, a2}); }
    public void glConvolutionParameterfv(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glConvolutionParameterfv", new Object[] {a0, a1, a2}); }
    public void glConvolutionParameterfv(int a0, int a1, float[] a2, int a3) { dispatch("glConvolutionParameterfv", new Object[] {a0, a1, a2, a3}); }
    public void glConvolutionParameteri(int a0, int a1, int a2) { dispatch("glConvolutionParameteri", new Object[] {a0, a1, a2}); }
    public void glConvolutionParameteriv(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glConvolutionParameteriv", new Object[] {a0, a1, a2}); }
    public void glConvolutionParameteriv(int a0, int a1, int[] a2, int a3) { dispatch("glConvolutionParameteriv", new Object[] {a0, a1, a2, a3}); }
    public void glCopyColorSubTable(int a0, int a1, int a2, int a3, int a4) { dispatch("glCopyColorSubTable", new Object[] {a0, a1, a2, a3, a4}); }
    public void glCopyColorTable(int a0, int a1, int a2, int a3, int a4) { dispatch("glCopyColorTable", new Object[] {a0, a1, a2, a3, a4}); }
    public void glCopyConvolutionFilter1D(int a0, int a1, int a2, int a3, int a4) { dispatch("glCopyConvolutionFilter1D", new Object[] {a0, a1, a2, a3, a4}); }
    public void glCopyConvolutionFilter2D(int a0, int a1, int a2, int a3, int a4, int a5) { dispatch("glCopyConvolutionFilter2D", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glCopyPixels(int a0, int a1, int a2, int a3, int a4) { dispatch("glCopyPixels", new Object[] {a0, a1, a2, a3, a4}); }
    public void glCopyTexImage1D(int a0, int a1, int a2, int a3, int a4, int a5, int a6) { dispatch("glCopyTexImage1D", new Object[] {a0, a1, a2, a3, a4, a5, a6}); }
    public void glCopyTexImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7) { dispatch("glCopyTexImage2D", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7}); }
    public void glCopyTexSubImage1D(int a0, int a1, int a2, int a3, int a4, int a5) { dispatch("glCopyTexSubImage1D", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glCopyTexSubImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7) { dispatch("glCopyTexSubImage2D", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7}); }
    public void glCopyTexSubImage3D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8) { dispatch("glCopyTexSubImage3D", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8}); }
    public int glCreateProgram() { return toInt(dispatch("glCreateProgram", NONE)); }
    public int glCreateProgramObjectARB() { return toInt(dispatch("glCreateProgramObjectARB", NONE)); }
    public int glCreateShader(int a0) { return toInt(dispatch("glCreateShader", new Object[] {a0})); }
    public int glCreateShaderObjectARB(int a0) { return toInt(dispatch("glCreateShaderObjectARB", new Object[] {a0})); }
    public void glCullFace(int a0) { dispatch("glCullFace", new Object[] {a0}); }
    public void glCullParameterdvEXT(int a0, java.nio.DoubleBuffer a1) { dispatch("glCullParameterdvEXT", new Object[] {a0, a1}); }
    public void glCullParameterdvEXT(int a0, double[] a1, int a2) { dispatch("glCullParameterdvEXT", new Object[] {a0, a1, a2}); }
    public void glCullParameterfvEXT(int a0, java.nio.FloatBuffer a1) { dispatch("glCullParameterfvEXT", new Object[] {a0, a1}); }
    public void glCullParameterfvEXT(int a0, float[] a1, int a2) { dispatch("glCullParameterfvEXT", new Object[] {a0, a1, a2}); }
    public void glCurrentPaletteMatrixARB(int a0) { dispatch("glCurrentPaletteMatrixARB", new Object[] {a0}); }
    public void glDeformSGIX(int a0) { dispatch("glDeformSGIX", new Object[] {a0}); }
    public void glDeformationMap3dSGIX(int a0, double a1, double a2, int a3, int a4, double a5, double a6, int a7, int a8, double a9, double a10, int a11, int a12, java.nio.DoubleBuffer a13) { dispatch("glDeformationMap3dSGIX", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13}); }
    public void glDeformationMap3dSGIX(int a0, double a1, double a2, int a3, int a4, double a5, double a6, int a7, int a8, double a9, double a10, int a11, int a12, double[] a13, int a14) { dispatch("glDeformationMap3dSGIX", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14}); }
    public void glDeformationMap3fSGIX(int a0, float a1, float a2, int a3, int a4, float a5, float a6, int a7, int a8, float a9, float a10, int a11, int a12, java.nio.FloatBuffer a13) { dispatch("glDeformationMap3fSGIX", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13}); }
    public void glDeformationMap3fSGIX(int a0, float a1, float a2, int a3, int a4, float a5, float a6, int a7, int a8, float a9, float a10, int a11, int a12, float[] a13, int a14) { dispatch("glDeformationMap3fSGIX", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14}); }
    public void glDeleteAsyncMarkersSGIX(int a0, int a1) { dispatch("glDeleteAsyncMarkersSGIX", new Object[] {a0, a1}); }
    public void glDeleteBufferRegion(int a0) { dispatch("glDeleteBufferRegion", new Object[] {a0}); }
    public void glDeleteBuffers(int a0, java.nio.IntBuffer a1) { dispatch("glDeleteBuffers", new Object[] {a0, a1}); }
    public void glDeleteBuffers(int a0, int[] a1, int a2) { dispatch("glDeleteBuffers", new Object[] {a0, a1, a2}); }
    public void glDeleteBuffersARB(int a0, java.nio.IntBuffer a1) { dispatch("glDeleteBuffersARB", new Object[] {a0, a1}); }
    public void glDeleteBuffersARB(int a0, int[] a1, int a2) { dispatch("glDeleteBuffersARB", new Object[] {a0, a1, a2}); }
    public void glDeleteFencesAPPLE(int a0, java.nio.IntBuffer a1) { dispatch("glDeleteFencesAPPLE", new Object[] {a0, a1}); }
    public void glDeleteFencesAPPLE(int a0, int[] a1, int a2) { dispatch("glDeleteFencesAPPLE", new Object[] {a0, a1, a2}); }
    public void glDeleteFencesNV(int a0, java.nio.IntBuffer a1) { dispatch("glDeleteFencesNV", new Object[] {a0, a1}); }
    public void glDeleteFencesNV(int a0, int[] a1, int a2) { dispatch("glDeleteFencesNV", new Object[] {a0, a1, a2}); }
    public void glDeleteFragmentShaderATI(int a0) { dispatch("glDeleteFragmentShaderATI", new Object[] {a0}); }
    public void glDeleteFramebuffersEXT(int a0, java.nio.IntBuffer a1) { dispatch("glDeleteFramebuffersEXT", new Object[] {a0, a1}); }
    public void glDeleteFramebuffersEXT(int a0, int[] a1, int a2) { dispatch("glDeleteFramebuffersEXT", new Object[] {a0, a1, a2}); }
    public void glDeleteLists(int a0, int a1) { dispatch("glDeleteLists", new Object[] {a0, a1}); }
    public void glDeleteObjectARB(int a0) { dispatch("glDeleteObjectARB", new Object[] {a0}); }
    public void glDeleteOcclusionQueriesNV(int a0, java.nio.IntBuffer a1) { dispatch("glDeleteOcclusionQueriesNV", new Object[] {a0, a1}); }
    public void glDeleteOcclusionQueriesNV(int a0, int[] a1, int a2) { dispatch("glDeleteOcclusionQueriesNV", new Object[] {a0, a1, a2}); }
    public void glDeleteProgram(int a0) { dispatch("glDeleteProgram", new Object[] {a0}); }
    public void glDeleteProgramsARB(int a0, java.nio.IntBuffer a1) { dispatch("glDeleteProgramsARB", new Object[] {a0, a1}); }
    public void glDeleteProgramsARB(int a0, int[] a1, int a2) { dispatch("glDeleteProgramsARB", new Object[] {a0, a1, a2}); }
    public void glDeleteProgramsNV(int a0, java.nio.IntBuffer a1) { dispatch("glDeleteProgramsNV", new Object[] {a0, a1}); }
    public void glDeleteProgramsNV(int a0, int[] a1, int a2) { dispatch("glDeleteProgramsNV", new Object[] {a0, a1, a2}); }
    public void glDeleteQueries(int a0, java.nio.IntBuffer a1) { dispatch("glDeleteQueries", new Object[] {a0, a1}); }
    public void glDeleteQueries(int a0, int[] a1, int a2) { dispatch("glDeleteQueries", new Object[] {a0, a1, a2}); }
    public void glDeleteQueriesARB(int a0, java.nio.IntBuffer a1) { dispatch("glDeleteQueriesARB", new Object[] {a0, a1}); }
    public void glDeleteQueriesARB(int a0, int[] a1, int a2) { dispatch("glDeleteQueriesARB", new Object[] {a0, a1, a2}); }
    public void glDeleteRenderbuffersEXT(int a0, java.nio.IntBuffer a1) { dispatch("glDeleteRenderbuffersEXT", new Object[] {a0, a1}); }
    public void glDeleteRenderbuffersEXT(int a0, int[] a1, int a2) { dispatch("glDeleteRenderbuffersEXT", new Object[] {a0, a1, a2}); }
    public void glDeleteShader(int a0) { dispatch("glDeleteShader", new Object[] {a0}); }
    public void glDeleteTextures(int a0, java.nio.IntBuffer a1) { dispatch("glDeleteTextures", new Object[] {a0, a1}); }
    public void glDeleteTextures(int a0, int[] a1, int a2) { dispatch("glDeleteTextures", new Object[] {a0, a1, a2}); }
    public void glDeleteVertexArraysAPPLE(int a0, java.nio.IntBuffer a1) { dispatch("glDeleteVertexArraysAPPLE", new Object[] {a0, a1}); }
    public void glDeleteVertexArraysAPPLE(int a0, int[] a1, int a2) { dispatch("glDeleteVertexArraysAPPLE", new Object[] {a0, a1, a2}); }
    public void glDeleteVertexShaderEXT(int a0) { dispatch("glDeleteVertexShaderEXT", new Object[] {a0}); }
    public void glDepthBoundsEXT(double a0, double a1) { dispatch("glDepthBoundsEXT", new Object[] {a0, a1}); }
    public void glDepthBoundsdNV(double a0, double a1) { dispatch("glDepthBoundsdNV", new Object[] {a0, a1}); }
    public void glDepthFunc(int a0) { dispatch("glDepthFunc", new Object[] {a0}); }
    public void glDepthMask(boolean a0) { dispatch("glDepthMask", new Object[] {a0}); }
    public void glDepthRange(double a0, double a1) { dispatch("glDepthRange", new Object[] {a0, a1}); }
    public void glDepthRangedNV(double a0, double a1) { dispatch("glDepthRangedNV", new Object[] {a0, a1}); }
    public void glDetachObjectARB(int a0, int a1) { dispatch("glDetachObjectARB", new Object[] {a0, a1}); }
    public void glDetachShader(int a0, int a1) { dispatch("glDetachShader", new Object[] {a0, a1}); }
    public void glDetailTexFuncSGIS(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glDetailTexFuncSGIS", new Object[] {a0, a1, a2}); }
    public void glDetailTexFuncSGIS(int a0, int a1, float[] a2, int a3) { dispatch("glDetailTexFuncSGIS", new Object[] {a0, a1, a2, a3}); }
    public void glDisable(int a0) { dispatch("glDisable", new Object[] {a0}); }
    public void glDisableClientState(int a0) { dispatch("glDisableClientState", new Object[] {a0}); }
    public void glDisableIndexedEXT(int a0, int a1) { dispatch("glDisableIndexedEXT", new Object[] {a0, a1}); }
    public void glDisableVariantClientStateEXT(int a0) { dispatch("glDisableVariantClientStateEXT", new Object[] {a0}); }
    public void glDisableVertexAttribAPPLE(int a0, int a1) { dispatch("glDisableVertexAttribAPPLE", new Object[] {a0, a1}); }
    public void glDisableVertexAttribArray(int a0) { dispatch("glDisableVertexAttribArray", new Object[] {a0}); }
    public void glDisableVertexAttribArrayARB(int a0) { dispatch("glDisableVertexAttribArrayARB", new Object[] {a0}); }
    public void glDrawArrays(int a0, int a1, int a2) { dispatch("glDrawArrays", new Object[] {a0, a1, a2}); }
    public void glDrawArraysInstancedEXT(int a0, int a1, int a2, int a3) { dispatch("glDrawArraysInstancedEXT", new Object[] {a0, a1, a2, a3}); }
    public void glDrawBuffer(int a0) { dispatch("glDrawBuffer", new Object[] {a0}); }
    public void glDrawBufferRegion(int a0, int a1, int a2, int a3, int a4, int a5, int a6) { dispatch("glDrawBufferRegion", new Object[] {a0, a1, a2, a3, a4, a5, a6}); }
    public void glDrawBuffers(int a0, java.nio.IntBuffer a1) { dispatch("glDrawBuffers", new Object[] {a0, a1}); }
    public void glDrawBuffers(int a0, int[] a1, int a2) { dispatch("glDrawBuffers", new Object[] {a0, a1, a2}); }
    public void glDrawBuffersARB(int a0, java.nio.IntBuffer a1) { dispatch("glDrawBuffersARB", new Object[] {a0, a1}); }
    public void glDrawBuffersARB(int a0, int[] a1, int a2) { dispatch("glDrawBuffersARB", new Object[] {a0, a1, a2}); }
    public void glDrawBuffersATI(int a0, java.nio.IntBuffer a1) { dispatch("glDrawBuffersATI", new Object[] {a0, a1}); }
    public void glDrawBuffersATI(int a0, int[] a1, int a2) { dispatch("glDrawBuffersATI", new Object[] {a0, a1, a2}); }
    public void glDrawElementArrayAPPLE(int a0, int a1, int a2) { dispatch("glDrawElementArrayAPPLE", new Object[] {a0, a1, a2}); }
    public void glDrawElementArrayATI(int a0, int a1) { dispatch("glDrawElementArrayATI", new Object[] {a0, a1}); }
    public void glDrawElements(int a0, int a1, int a2, java.nio.Buffer a3) { dispatch("glDrawElements", new Object[] {a0, a1, a2, a3}); }
    public void glDrawElements(int a0, int a1, int a2, long a3) { dispatch("glDrawElements", new Object[] {a0, a1, a2, a3}); }
    public void glDrawElementsInstancedEXT(int a0, int a1, int a2, java.nio.Buffer a3, int a4) { dispatch("glDrawElementsInstancedEXT", new Object[] {a0, a1, a2, a3, a4}); }
    public void glDrawMeshArraysSUN(int a0, int a1, int a2, int a3) { dispatch("glDrawMeshArraysSUN", new Object[] {a0, a1, a2, a3}); }
    public void glDrawPixels(int a0, int a1, int a2, int a3, java.nio.Buffer a4) { dispatch("glDrawPixels", new Object[] {a0, a1, a2, a3, a4}); }
    public void glDrawPixels(int a0, int a1, int a2, int a3, long a4) { dispatch("glDrawPixels", new Object[] {a0, a1, a2, a3, a4}); }
    public void glDrawRangeElementArrayAPPLE(int a0, int a1, int a2, int a3, int a4) { dispatch("glDrawRangeElementArrayAPPLE", new Object[] {a0, a1, a2, a3, a4}); }
    public void glDrawRangeElementArrayATI(int a0, int a1, int a2, int a3) { dispatch("glDrawRangeElementArrayATI", new Object[] {a0, a1, a2, a3}); }
    public void glDrawRangeElements(int a0, int a1, int a2, int a3, int a4, java.nio.Buffer a5) { dispatch("glDrawRangeElements", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glDrawRangeElements(int a0, int a1, int a2, int a3, int a4, long a5) { dispatch("glDrawRangeElements", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glEdgeFlag(boolean a0) { dispatch("glEdgeFlag", new Object[] {a0}); }
    public void glEdgeFlagPointer(int a0, java.nio.Buffer a1) { dispatch("glEdgeFlagPointer", new Object[] {a0, a1}); }
    public void glEdgeFlagPointer(int a0, long a1) { dispatch("glEdgeFlagPointer", new Object[] {a0, a1}); }
    public void glEdgeFlagv(java.nio.ByteBuffer a0) { dispatch("glEdgeFlagv", new Object[] {a0}); }
    public void glEdgeFlagv(byte[] a0, int a1) { dispatch("glEdgeFlagv", new Object[] {a0, a1}); }
    public void glElementPointerAPPLE(int a0, java.nio.Buffer a1) { dispatch("glElementPointerAPPLE", new Object[] {a0, a1}); }
    public void glElementPointerATI(int a0, java.nio.Buffer a1) { dispatch("glElementPointerATI", new Object[] {a0, a1}); }
    public void glElementPointerATI(int a0, long a1) { dispatch("glElementPointerATI", new Object[] {a0, a1}); }
    public void glEnable(int a0) { dispatch("glEnable", new Object[] {a0}); }
    public void glEnableClientState(int a0) { dispatch("glEnableClientState", new Object[] {a0}); }
    public void glEnableIndexedEXT(int a0, int a1) { dispatch("glEnableIndexedEXT", new Object[] {a0, a1}); }
    public void glEnableVariantClientStateEXT(int a0) { dispatch("glEnableVariantClientStateEXT", new Object[] {a0}); }
    public void glEnableVertexAttribAPPLE(int a0, int a1) { dispatch("glEnableVertexAttribAPPLE", new Object[] {a0, a1}); }
    public void glEnableVertexAttribArray(int a0) { dispatch("glEnableVertexAttribArray", new Object[] {a0}); }
    public void glEnableVertexAttribArrayARB(int a0) { dispatch("glEnableVertexAttribArrayARB", new Object[] {a0}); }
    public void glEnd() { dispatch("glEnd", NONE); }
    public void glEndFragmentShaderATI() { dispatch("glEndFragmentShaderATI", NONE); }
    public void glEndList() { dispatch("glEndList", NONE); }
    public void glEndOcclusionQueryNV() { dispatch("glEndOcclusionQueryNV", NONE); }
    public void glEndQuery(int a0) { dispatch("glEndQuery", new Object[] {a0}); }
    public void glEndQueryARB(int a0) { dispatch("glEndQueryARB", new Object[] {a0}); }
    public void glEndTransformFeedbackNV() { dispatch("glEndTransformFeedbackNV", NONE); }
    public void glEndVertexShaderEXT() { dispatch("glEndVertexShaderEXT", NONE); }
    public void glEvalCoord1d(double a0) { dispatch("glEvalCoord1d", new Object[] {a0}); }
    public void glEvalCoord1dv(java.nio.DoubleBuffer a0) { dispatch("glEvalCoord1dv", new Object[] {a0}); }
    public void glEvalCoord1dv(double[] a0, int a1) { dispatch("glEvalCoord1dv", new Object[] {a0, a1}); }
    public void glEvalCoord1f(float a0) { dispatch("glEvalCoord1f", new Object[] {a0}); }
    public void glEvalCoord1fv(java.nio.FloatBuffer a0) { dispatch("glEvalCoord1fv", new Object[] {a0}); }
    public void glEvalCoord1fv(float[] a0, int a1) { dispatch("glEvalCoord1fv", new Object[] {a0, a1}); }
    public void glEvalCoord2d(double a0, double a1) { dispatch("glEvalCoord2d", new Object[] {a0, a1}); }
    public void glEvalCoord2dv(java.nio.DoubleBuffer a0) { dispatch("glEvalCoord2dv", new Object[] {a0}); }
    public void glEvalCoord2dv(double[] a0, int a1) { dispatch("glEvalCoord2dv", new Object[] {a0, a1}); }
    public void glEvalCoord2f(float a0, float a1) { dispatch("glEvalCoord2f", new Object[] {a0, a1}); }
    public void glEvalCoord2fv(java.nio.FloatBuffer a0) { dispatch("glEvalCoord2fv", new Object[] {a0}); }
    public void glEvalCoord2fv(float[] a0, int a1) { dispatch("glEvalCoord2fv", new Object[] {a0, a1}); }
    public void glEvalMapsNV(int a0, int a1) { dispatch("glEvalMapsNV", new Object[] {a0, a1}); }
    public void glEvalMesh1(int a0, int a1, int a2) { dispatch("glEvalMesh1", new Object[] {a0, a1, a2}); }
    public void glEvalMesh2(int a0, int a1, int a2, int a3, int a4) { dispatch("glEvalMesh2", new Object[] {a0, a1, a2, a3, a4}); }
    public void glEvalPoint1(int a0) { dispatch("glEvalPoint1", new Object[] {a0}); }
    public void glEvalPoint2(int a0, int a1) { dispatch("glEvalPoint2", new Object[] {a0, a1}); }
    public void glExecuteProgramNV(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glExecuteProgramNV", new Object[] {a0, a1, a2}); }
    public void glExecuteProgramNV(int a0, int a1, float[] a2, int a3) { dispatch("glExecuteProgramNV", new Object[] {a0, a1, a2, a3}); }
    public void glExtractComponentEXT(int a0, int a1, int a2) { dispatch("glExtractComponentEXT", new Object[] {a0, a1, a2}); }
    public void glFeedbackBuffer(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glFeedbackBuffer", new Object[] {a0, a1, a2}); }
    public void glFinalCombinerInputNV(int a0, int a1, int a2, int a3) { dispatch("glFinalCombinerInputNV", new Object[] {a0, a1, a2, a3}); }
    public void glFinish() { dispatch("glFinish", NONE); }
    public int glFinishAsyncSGIX(java.nio.IntBuffer a0) { return toInt(dispatch("glFinishAsyncSGIX", new Object[] {a0})); }
    public int glFinishAsyncSGIX(int[] a0, int a1) { return toInt(dispatch("glFinishAsyncSGIX", new Object[] {a0, a1})); }
    public void glFinishFenceAPPLE(int a0) { dispatch("glFinishFenceAPPLE", new Object[] {a0}); }
    public void glFinishFenceNV(int a0) { dispatch("glFinishFenceNV", new Object[] {a0}); }
    public void glFinishObjectAPPLE(int a0, int a1) { dispatch("glFinishObjectAPPLE", new Object[] {a0, a1}); }
    public void glFinishRenderAPPLE() { dispatch("glFinishRenderAPPLE", NONE); }
    public void glFinishTextureSUNX() { dispatch("glFinishTextureSUNX", NONE); }
    public void glFlush() { dispatch("glFlush", NONE); }
    public void glFlushMappedBufferRangeAPPLE(int a0, int a1, int a2) { dispatch("glFlushMappedBufferRangeAPPLE", new Object[] {a0, a1, a2}); }
    public void glFlushPixelDataRangeNV(int a0) { dispatch("glFlushPixelDataRangeNV", new Object[] {a0}); }
    public void glFlushRasterSGIX() { dispatch("glFlushRasterSGIX", NONE); }
    public void glFlushRenderAPPLE() { dispatch("glFlushRenderAPPLE", NONE); }
    public void glFlushVertexArrayRangeAPPLE(int a0, java.nio.Buffer a1) { dispatch("glFlushVertexArrayRangeAPPLE", new Object[] {a0, a1}); }
    public void glFlushVertexArrayRangeNV() { dispatch("glFlushVertexArrayRangeNV", NONE); }
    public void glFogCoordPointer(int a0, int a1, java.nio.Buffer a2) { dispatch("glFogCoordPointer", new Object[] {a0, a1, a2}); }
    public void glFogCoordPointer(int a0, int a1, long a2) { dispatch("glFogCoordPointer", new Object[] {a0, a1, a2}); }
    public void glFogCoordPointerEXT(int a0, int a1, java.nio.Buffer a2) { dispatch("glFogCoordPointerEXT", new Object[] {a0, a1, a2}); }
    public void glFogCoordPointerEXT(int a0, int a1, long a2) { dispatch("glFogCoordPointerEXT", new Object[] {a0, a1, a2}); }
    public void glFogCoordd(double a0) { dispatch("glFogCoordd", new Object[] {a0}); }
    public void glFogCoorddEXT(double a0) { dispatch("glFogCoorddEXT", new Object[] {a0}); }
    public void glFogCoorddv(java.nio.DoubleBuffer a0) { dispatch("glFogCoorddv", new Object[] {a0}); }
    public void glFogCoorddv(double[] a0, int a1) { dispatch("glFogCoorddv", new Object[] {a0, a1}); }
    public void glFogCoorddvEXT(java.nio.DoubleBuffer a0) { dispatch("glFogCoorddvEXT", new Object[] {a0}); }
    public void glFogCoorddvEXT(double[] a0, int a1) { dispatch("glFogCoorddvEXT", new Object[] {a0, a1}); }
    public void glFogCoordf(float a0) { dispatch("glFogCoordf", new Object[] {a0}); }
    public void glFogCoordfEXT(float a0) { dispatch("glFogCoordfEXT", new Object[] {a0}); }
    public void glFogCoordfv(java.nio.FloatBuffer a0) { dispatch("glFogCoordfv", new Object[] {a0}); }
    public void glFogCoordfv(float[] a0, int a1) { dispatch("glFogCoordfv", new Object[] {a0, a1}); }
    public void glFogCoordfvEXT(java.nio.FloatBuffer a0) { dispatch("glFogCoordfvEXT", new Object[] {a0}); }
    public void glFogCoordfvEXT(float[] a0, int a1) { dispatch("glFogCoordfvEXT", new Object[] {a0, a1}); }
    public void glFogCoordhNV(short a0) { dispatch("glFogCoordhNV", new Object[] {a0}); }
    public void glFogCoordhvNV(java.nio.ShortBuffer a0) { dispatch("glFogCoordhvNV", new Object[] {a0}); }
    public void glFogCoordhvNV(short[] a0, int a1) { dispatch("glFogCoordhvNV", new Object[] {a0, a1}); }
    public void glFogFuncSGIS(int a0, java.nio.FloatBuffer a1) { dispatch("glFogFuncSGIS", new Object[] {a0, a1}); }
    public void glFogFuncSGIS(int a0, float[] a1, int a2) { dispatch("glFogFuncSGIS", new Object[] {a0, a1, a2}); }
    public void glFogf(int a0, float a1) { dispatch("glFogf", new Object[] {a0, a1}); }
    public void glFogfv(int a0, java.nio.FloatBuffer a1) { dispatch("glFogfv", new Object[] {a0, a1}); }
    public void glFogfv(int a0, float[] a1, int a2) { dispatch("glFogfv", new Object[] {a0, a1, a2}); }
    public void glFogi(int a0, int a1) { dispatch("glFogi", new Object[] {a0, a1}); }
    public void glFogiv(int a0, java.nio.IntBuffer a1) { dispatch("glFogiv", new Object[] {a0, a1}); }
    public void glFogiv(int a0, int[] a1, int a2) { dispatch("glFogiv", new Object[] {a0, a1, a2}); }
    public void glFragmentColorMaterialSGIX(int a0, int a1) { dispatch("glFragmentColorMaterialSGIX", new Object[] {a0, a1}); }
    public void glFragmentLightModelfSGIX(int a0, float a1) { dispatch("glFragmentLightModelfSGIX", new Object[] {a0, a1}); }
    public void glFragmentLightModelfvSGIX(int a0, java.nio.FloatBuffer a1) { dispatch("glFragmentLightModelfvSGIX", new Object[] {a0, a1}); }
    public void glFragmentLightModelfvSGIX(int a0, float[] a1, int a2) { dispatch("glFragmentLightModelfvSGIX", new Object[] {a0, a1, a2}); }
    public void glFragmentLightModeliSGIX(int a0, int a1) { dispatch("glFragmentLightModeliSGIX", new Object[] {a0, a1}); }
    public void glFragmentLightModelivSGIX(int a0, java.nio.IntBuffer a1) { dispatch("glFragmentLightModelivSGIX", new Object[] {a0, a1}); }
    public void glFragmentLightModelivSGIX(int a0, int[] a1, int a2) { dispatch("glFragmentLightModelivSGIX", new Object[] {a0, a1, a2}); }
    public void glFragmentLightfSGIX(int a0, int a1, float a2) { dispatch("glFragmentLightfSGIX", new Object[] {a0, a1, a2}); }
    public void glFragmentLightfvSGIX(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glFragmentLightfvSGIX", new Object[] {a0, a1, a2}); }
    public void glFragmentLightfvSGIX(int a0, int a1, float[] a2, int a3) { dispatch("glFragmentLightfvSGIX", new Object[] {a0, a1, a2, a3}); }
    public void glFragmentLightiSGIX(int a0, int a1, int a2) { dispatch("glFragmentLightiSGIX", new Object[] {a0, a1, a2}); }
    public void glFragmentLightivSGIX(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glFragmentLightivSGIX", new Object[] {a0, a1, a2}); }
    public void glFragmentLightivSGIX(int a0, int a1, int[] a2, int a3) { dispatch("glFragmentLightivSGIX", new Object[] {a0, a1, a2, a3}); }
    public void glFragmentMaterialfSGIX(int a0, int a1, float a2) { dispatch("glFragmentMaterialfSGIX", new Object[] {a0, a1, a2}); }
    public void glFragmentMaterialfvSGIX(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glFragmentMaterialfvSGIX", new Object[] {a0, a1, a2}); }
    public void glFragmentMaterialfvSGIX(int a0, int a1, float[] a2, int a3) { dispatch("glFragmentMaterialfvSGIX", new Object[] {a0, a1, a2, a3}); }
    public void glFragmentMaterialiSGIX(int a0, int a1, int a2) { dispatch("glFragmentMaterialiSGIX", new Object[] {a0, a1, a2}); }
    public void glFragmentMaterialivSGIX(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glFragmentMaterialivSGIX", new Object[] {a0, a1, a2}); }
    public void glFragmentMaterialivSGIX(int a0, int a1, int[] a2, int a3) { dispatch("glFragmentMaterialivSGIX", new Object[] {a0, a1, a2, a3}); }
    public void glFrameZoomSGIX(int a0) { dispatch("glFrameZoomSGIX", new Object[] {a0}); }
    public void glFramebufferRenderbufferEXT(int a0, int a1, int a2, int a3) { dispatch("glFramebufferRenderbufferEXT", new Object[] {a0, a1, a2, a3}); }
    public void glFramebufferTexture1DEXT(int a0, int a1, int a2, int a3, int a4) { dispatch("glFramebufferTexture1DEXT", new Object[] {a0, a1, a2, a3, a4}); }
    public void glFramebufferTexture2DEXT(int a0, int a1, int a2, int a3, int a4) { dispatch("glFramebufferTexture2DEXT", new Object[] {a0, a1, a2, a3, a4}); }
    public void glFramebufferTexture3DEXT(int a0, int a1, int a2, int a3, int a4, int a5) { dispatch("glFramebufferTexture3DEXT", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glFramebufferTextureEXT(int a0, int a1, int a2, int a3) { dispatch("glFramebufferTextureEXT", new Object[] {a0, a1, a2, a3}); }
    public void glFramebufferTextureFaceEXT(int a0, int a1, int a2, int a3, int a4) { dispatch("glFramebufferTextureFaceEXT", new Object[] {a0, a1, a2, a3, a4}); }
    public void glFramebufferTextureLayerEXT(int a0, int a1, int a2, int a3, int a4) { dispatch("glFramebufferTextureLayerEXT", new Object[] {a0, a1, a2, a3, a4}); }
    public void glFreeObjectBufferATI(int a0) { dispatch("glFreeObjectBufferATI", new Object[] {a0}); }
    public void glFrontFace(int a0) { dispatch("glFrontFace", new Object[] {a0}); }
    public void glFrustum(double a0, double a1, double a2, double a3, double a4, double a5) { dispatch("glFrustum", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public int glGenAsyncMarkersSGIX(int a0) { return toInt(dispatch("glGenAsyncMarkersSGIX", new Object[] {a0})); }
    public void glGenBuffers(int a0, java.nio.IntBuffer a1) { dispatch("glGenBuffers", new Object[] {a0, a1}); }
    public void glGenBuffers(int a0, int[] a1, int a2) { dispatch("glGenBuffers", new Object[] {a0, a1, a2}); }
    public void glGenBuffersARB(int a0, java.nio.IntBuffer a1) { dispatch("glGenBuffersARB", new Object[] {a0, a1}); }
    public void glGenBuffersARB(int a0, int[] a1, int a2) { dispatch("glGenBuffersARB", new Object[] {a0, a1, a2}); }
    public void glGenFencesAPPLE(int a0, java.nio.IntBuffer a1) { dispatch("glGenFencesAPPLE", new Object[] {a0, a1}); }
    public void glGenFencesAPPLE(int a0, int[] a1, int a2) { dispatch("glGenFencesAPPLE", new Object[] {a0, a1, a2}); }
    public void glGenFencesNV(int a0, java.nio.IntBuffer a1) { dispatch("glGenFencesNV", new Object[] {a0, a1}); }
    public void glGenFencesNV(int a0, int[] a1, int a2) { dispatch("glGenFencesNV", new Object[] {a0, a1, a2}); }
    public int glGenFragmentShadersATI(int a0) { return toInt(dispatch("glGenFragmentShadersATI", new Object[] {a0})); }
    public void glGenFramebuffersEXT(int a0, java.nio.IntBuffer a1) { dispatch("glGenFramebuffersEXT", new Object[] {a0, a1}); }
    public void glGenFramebuffersEXT(int a0, int[] a1, int a2) { dispatch("glGenFramebuffersEXT", new Object[] {a0, a1, a2}); }
    public int glGenLists(int a0) { return toInt(dispatch("glGenLists", new Object[] {a0})); }
    public void glGenOcclusionQueriesNV(int a0, java.nio.IntBuffer a1) { dispatch("glGenOcclusionQueriesNV", new Object[] {a0, a1}); }
    public void glGenOcclusionQueriesNV(int a0, int[] a1, int a2) { dispatch("glGenOcclusionQueriesNV", new Object[] {a0, a1, a2}); }
    public void glGenProgramsARB(int a0, java.nio.IntBuffer a1) { dispatch("glGenProgramsARB", new Object[] {a0, a1}); }
    public void glGenProgramsARB(int a0, int[] a1, int a2) { dispatch("glGenProgramsARB", new Object[] {a0, a1, a2}); }
    public void glGenProgramsNV(int a0, java.nio.IntBuffer a1) { dispatch("glGenProgramsNV", new Object[] {a0, a1}); }
    public void glGenProgramsNV(int a0, int[] a1, int a2) { dispatch("glGenProgramsNV", new Object[] {a0, a1, a2}); }
    public void glGenQueries(int a0, java.nio.IntBuffer a1) { dispatch("glGenQueries", new Object[] {a0, a1}); }
    public void glGenQueries(int a0, int[] a1, int a2) { dispatch("glGenQueries", new Object[] {a0, a1, a2}); }
    public void glGenQueriesARB(int a0, java.nio.IntBuffer a1) { dispatch("glGenQueriesARB", new Object[] {a0, a1}); }
    public void glGenQueriesARB(int a0, int[] a1, int a2) { dispatch("glGenQueriesARB", new Object[] {a0, a1, a2}); }
    public void glGenRenderbuffersEXT(int a0, java.nio.IntBuffer a1) { dispatch("glGenRenderbuffersEXT", new Object[] {a0, a1}); }
    public void glGenRenderbuffersEXT(int a0, int[] a1, int a2) { dispatch("glGenRenderbuffersEXT", new Object[] {a0, a1, a2}); }
    public int glGenSymbolsEXT(int a0, int a1, int a2, int a3) { return toInt(dispatch("glGenSymbolsEXT", new Object[] {a0, a1, a2, a3})); }
    public void glGenTextures(int a0, java.nio.IntBuffer a1) { dispatch("glGenTextures", new Object[] {a0, a1}); }
    public void glGenTextures(int a0, int[] a1, int a2) { dispatch("glGenTextures", new Object[] {a0, a1, a2}); }
    public void glGenVertexArraysAPPLE(int a0, java.nio.IntBuffer a1) { dispatch("glGenVertexArraysAPPLE", new Object[] {a0, a1}); }
    public void glGenVertexArraysAPPLE(int a0, int[] a1, int a2) { dispatch("glGenVertexArraysAPPLE", new Object[] {a0, a1, a2}); }
    public int glGenVertexShadersEXT(int a0) { return toInt(dispatch("glGenVertexShadersEXT", new Object[] {a0})); }
    public void glGenerateMipmapEXT(int a0) { dispatch("glGenerateMipmapEXT", new Object[] {a0}); }
    public void glGetActiveAttrib(int a0, int a1, int a2, java.nio.IntBuffer a3, java.nio.IntBuffer a4, java.nio.IntBuffer a5, java.nio.ByteBuffer a6) { dispatch("glGetActiveAttrib", new Object[] {a0, a1, a2, a3, a4, a5, a6}); }
    public void glGetActiveAttrib(int a0, int a1, int a2, int[] a3, int a4, int[] a5, int a6, int[] a7, int a8, byte[] a9, int a10) { dispatch("glGetActiveAttrib", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10}); }
    public void glGetActiveAttribARB(int a0, int a1, int a2, java.nio.IntBuffer a3, java.nio.IntBuffer a4, java.nio.IntBuffer a5, java.nio.ByteBuffer a6) { dispatch("glGetActiveAttribARB", new Object[] {a0, a1, a2, a3, a4, a5, a6}); }
    public void glGetActiveAttribARB(int a0, int a1, int a2, int[] a3, int a4, int[] a5, int a6, int[] a7, int a8, byte[] a9, int a10) { dispatch("glGetActiveAttribARB", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10}); }
    public void glGetActiveUniform(int a0, int a1, int a2, java.nio.IntBuffer a3, java.nio.IntBuffer a4, java.nio.IntBuffer a5, java.nio.ByteBuffer a6) { dispatch("glGetActiveUniform", new Object[] {a0, a1, a2, a3, a4, a5, a6}); }
    public void glGetActiveUniform(int a0, int a1, int a2, int[] a3, int a4, int[] a5, int a6, int[] a7, int a8, byte[] a9, int a10) { dispatch("glGetActiveUniform", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10}); }
    public void glGetActiveUniformARB(int a0, int a1, int a2, java.nio.IntBuffer a3, java.nio.IntBuffer a4, java.nio.IntBuffer a5, java.nio.ByteBuffer a6) { dispatch("glGetActiveUniformARB", new Object[] {a0, a1, a2, a3, a4, a5, a6}); }
    public void glGetActiveUniformARB(int a0, int a1, int a2, int[] a3, int a4, int[] a5, int a6, int[] a7, int a8, byte[] a9, int a10) { dispatch("glGetActiveUniformARB", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10}); }
    public void glGetActiveVaryingNV(int a0, int a1, int a2, java.nio.IntBuffer a3, java.nio.IntBuffer a4, java.nio.IntBuffer a5, java.nio.ByteBuffer a6) { dispatch("glGetActiveVaryingNV", new Object[] {a0, a1, a2, a3, a4, a5, a6}); }
    public void glGetActiveVaryingNV(int a0, int a1, int a2, int[] a3, int a4, int[] a5, int a6, int[] a7, int a8, byte[] a9, int a10) { dispatch("glGetActiveVaryingNV", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10}); }
    public void glGetArrayObjectfvATI(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glGetArrayObjectfvATI", new Object[] {a0, a1, a2}); }
    public void glGetArrayObjectfvATI(int a0, int a1, float[] a2, int a3) { dispatch("glGetArrayObjectfvATI", new Object[] {a0, a1, a2, a3}); }
    public void glGetArrayObjectivATI(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetArrayObjectivATI", new Object[] {a0, a1, a2}); }
    public void glGetArrayObjectivATI(int a0, int a1, int[] a2, int a3) { dispatch("glGetArrayObjectivATI", new Object[] {a0, a1, a2, a3}); }
    public void glGetAttachedObjectsARB(int a0, int a1, java.nio.IntBuffer a2, java.nio.IntBuffer a3) { dispatch("glGetAttachedObjectsARB", new Object[] {a0, a1, a2, a3}); }
    public void glGetAttachedObjectsARB(int a0, int a1, int[] a2, int a3, int[] a4, int a5) { dispatch("glGetAttachedObjectsARB", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glGetAttachedShaders(int a0, int a1, java.nio.IntBuffer a2, java.nio.IntBuffer a3) { dispatch("glGetAttachedShaders", new Object[] {a0, a1, a2, a3}); }
    public void glGetAttachedShaders(int a0, int a1, int[] a2, int a3, int[] a4, int a5) { dispatch("glGetAttachedShaders", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public int glGetAttribLocation(int a0, String a1) { return toInt(dispatch("glGetAttribLocation", new Object[] {a0, a1})); }
    public int glGetAttribLocationARB(int a0, String a1) { return toInt(dispatch("glGetAttribLocationARB", new Object[] {a0, a1})); }
    public void glGetBooleanIndexedvEXT(int a0, int a1, java.nio.ByteBuffer a2) { dispatch("glGetBooleanIndexedvEXT", new Object[] {a0, a1, a2}); }
    public void glGetBooleanIndexedvEXT(int a0, int a1, byte[] a2, int a3) { dispatch("glGetBooleanIndexedvEXT", new Object[] {a0, a1, a2, a3}); }
    public void glGetBooleanv(int a0, java.nio.ByteBuffer a1) { dispatch("glGetBooleanv", new Object[] {a0, a1}); }
    public void glGetBooleanv(int a0, byte[] a1, int a2) { dispatch("glGetBooleanv", new Object[] {a0, a1, a2}); }
    public void glGetBufferParameteriv(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetBufferParameteriv", new Object[] {a0, a1, a2}); }
    public void glGetBufferParameteriv(int a0, int a1, int[] a2, int a3) { dispatch("glGetBufferParameteriv", new Object[] {a0, a1, a2, a3}); }
    public void glGetBufferParameterivARB(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetBufferParameterivARB", new Object[] {a0, a1, a2}); }
    public void glGetBufferParameterivARB(int a0, int a1, int[] a2, int a3) { dispatch("glGetBufferParameterivARB", new Object[] {a0, a1, a2, a3}); }
    public void glGetBufferSubData(int a0, int a1, int a2, java.nio.Buffer a3) { dispatch("glGetBufferSubData", new Object[] {a0, a1, a2, a3}); }
    public void glGetBufferSubDataARB(int a0, int a1, int a2, java.nio.Buffer a3) { dispatch("glGetBufferSubDataARB", new Object[] {a0, a1, a2, a3}); }
    public void glGetClipPlane(int a0, java.nio.DoubleBuffer a1) { dispatch("glGetClipPlane", new Object[] {a0, a1}); }
    public void glGetClipPlane(int a0, double[] a1, int a2) { dispatch("glGetClipPlane", new Object[] {a0, a1, a2}); }
    public void glGetColorTable(int a0, int a1, int a2, java.nio.Buffer a3) { dispatch("glGetColorTable", new Object[] {a0, a1, a2, a3}); }
    public void glGetColorTable(int a0, int a1, int a2, long a3) { dispatch("glGetColorTable", new Object[] {a0, a1, a2, a3}); }
    public void glGetColorTableEXT(int a0, int a1, int a2, java.nio.Buffer a3) { dispatch("glGetColorTableEXT", new Object[] {a0, a1, a2, a3}); }
    public void glGetColorTableParameterfv(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glGetColorTableParameterfv", new Object[] {a0, a1, a2}); }
    public void glGetColorTableParameterfv(int a0, int a1, float[] a2, int a3) { dispatch("glGetColorTableParameterfv", new Object[] {a0, a1, a2, a3}); }
    public void glGetColorTableParameterfvEXT(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glGetColorTableParameterfvEXT", new Object[] {a0, a1, a2}); }
    public void glGetColorTableParameterfvEXT(int a0, int a1, float[] a2, int a3) { dispatch("glGetColorTableParameterfvEXT", new Object[] {a0, a1, a2, a3}); }
    public void glGetColorTableParameteriv(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetColorTableParameteriv", new Object[] {a0, a1, a2}); }
    public void glGetColorTableParameteriv(int a0, int a1, int[] a2, int a3) { dispatch("glGetColorTableParameteriv", new Object[] {a0, a1, a2, a3}); }
    public void glGetColorTableParameterivEXT(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetColorTableParameterivEXT", new Object[] {a0, a1, a2}); }
    public void glGetColorTableParameterivEXT(int a0, int a1, int[] a2, int a3) { dispatch("glGetColorTableParameterivEXT", new Object[] {a0, a1, a2, a3}); }
    public void glGetCombinerInputParameterfvNV(int a0, int a1, int a2, int a3, java.nio.FloatBuffer a4) { dispatch("glGetCombinerInputParameterfvNV", new Object[] {a0, a1, a2, a3, a4}); }
    public void glGetCombinerInputParameterfvNV(int a0, int a1, int a2, int a3, float[] a4, int a5) { dispatch("glGetCombinerInputParameterfvNV", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glGetCombinerInputParameterivNV(int a0, int a1, int a2, int a3, java.nio.IntBuffer a4) { dispatch("glGetCombinerInputParameterivNV", new Object[] {a0, a1, a2, a3, a4}); }
    public void glGetCombinerInputParameterivNV(int a0, int a1, int a2, int a3, int[] a4, int a5) { dispatch("glGetCombinerInputParameterivNV", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glGetCombinerOutputParameterfvNV(int a0, int a1, int a2, java.nio.FloatBuffer a3) { dispatch("glGetCombinerOutputParameterfvNV", new Object[] {a0, a1, a2, a3}); }
    public void glGetCombinerOutputParameterfvNV(int a0, int a1, int a2, float[] a3, int a4) { dispatch("glGetCombinerOutputParameterfvNV", new Object[] {a0, a1, a2, a3, a4}); }
    public void glGetCombinerOutputParameterivNV(int a0, int a1, int a2, java.nio.IntBuffer a3) { dispatch("glGetCombinerOutputParameterivNV", new Object[] {a0, a1, a2, a3}); }
    public void glGetCombinerOutputParameterivNV(int a0, int a1, int a2, int[] a3, int a4) { dispatch("glGetCombinerOutputParameterivNV", new Object[] {a0, a1, a2, a3, a4}); }
    public void glGetCombinerStageParameterfvNV(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glGetCombinerStageParameterfvNV", new Object[] {a0, a1, a2}); }
    public void glGetCombinerStageParameterfvNV(int a0, int a1, float[] a2, int a3) { dispatch("glGetCombinerStageParameterfvNV", new Object[] {a0, a1, a2, a3}); }
    public void glGetCompressedTexImage(int a0, int a1, java.nio.Buffer a2) { dispatch("glGetCompressedTexImage", new Object[] {a0, a1, a2}); }
    public void glGetCompressedTexImage(int a0, int a1, long a2) { dispatch("glGetCompressedTexImage", new Object[] {a0, a1, a2}); }
    public void glGetConvolutionFilter(int a0, int a1, int a2, java.nio.Buffer a3) { dispatch("glGetConvolutionFilter", new Object[] {a0, a1, a2, a3}); }
    public void glGetConvolutionFilter(int a0, int a1, int a2, long a3) { dispatch("glGetConvolutionFilter", new Object[] {a0, a1, a2, a3}); }
    public void glGetConvolutionParameterfv(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glGetConvolutionParameterfv", new Object[] {a0, a1, a2}); }
    public void glGetConvolutionParameterfv(int a0, int a1, float[] a2, int a3) { dispatch("glGetConvolutionParameterfv", new Object[] {a0, a1, a2, a3}); }
    public void glGetConvolutionParameteriv(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetConvolutionParameteriv", new Object[] {a0, a1, a2}); }
    public void glGetConvolutionParameteriv(int a0, int a1, int[] a2, int a3) { dispatch("glGetConvolutionParameteriv", new Object[] {a0, a1, a2, a3}); }
    public void glGetDetailTexFuncSGIS(int a0, java.nio.FloatBuffer a1) { dispatch("glGetDetailTexFuncSGIS", new Object[] {a0, a1}); }
    public void glGetDetailTexFuncSGIS(int a0, float[] a1, int a2) { dispatch("glGetDetailTexFuncSGIS", new Object[] {a0, a1, a2}); }
    public void glGetDoublev(int a0, java.nio.DoubleBuffer a1) { dispatch("glGetDoublev", new Object[] {a0, a1}); }
    public void glGetDoublev(int a0, double[] a1, int a2) { dispatch("glGetDoublev", new Object[] {a0, a1, a2}); }
    /**
     * When dispatch returns null, toInt yields 0, which is GL_NO_ERROR, so in this stub a
     * dispatcher that ignores glGetError always reports that no error happened.
     */
    public int glGetError() { return toInt(dispatch("glGetError", NONE)); }
    public void glGetFenceivNV(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetFenceivNV", new Object[] {a0, a1, a2}); }
    public void glGetFenceivNV(int a0, int a1, int[] a2, int a3) { dispatch("glGetFenceivNV", new Object[] {a0, a1, a2, a3}); }
    public void glGetFinalCombinerInputParameterfvNV(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glGetFinalCombinerInputParameterfvNV", new Object[] {a0, a1, a2}); }
    public void glGetFinalCombinerInputParameterfvNV(int a0, int a1, float[] a2, int a3) { dispatch("glGetFinalCombinerInputParameterfvNV", new Object[] {a0, a1, a2, a3}); }
    public void glGetFinalCombinerInputParameterivNV(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetFinalCombinerInputParameterivNV", new Object[] {a0, a1, a2}); }
    public void glGetFinalCombinerInputParameterivNV(int a0, int a1, int[] a2, int a3) { dispatch("glGetFinalCombinerInputParameterivNV", new Object[] {a0, a1, a2, a3}); }
    public void glGetFloatv(int a0, java.nio.FloatBuffer a1) { dispatch("glGetFloatv", new Object[] {a0, a1}); }
    public void glGetFloatv(int a0, float[] a1, int a2) { dispatch("glGetFloatv", new Object[] {a0, a1, a2}); }
    public void glGetFogFuncSGIS(java.nio.FloatBuffer a0) { dispatch("glGetFogFuncSGIS", new Object[] {a0}); }
    public void glGetFogFuncSGIS(float[] a0, int a1) { dispatch("glGetFogFuncSGIS", new Object[] {a0, a1}); }
    public int glGetFragDataLocationEXT(int a0, java.nio.ByteBuffer a1) { return toInt(dispatch("glGetFragDataLocationEXT", new Object[] {a0, a1})); }
    public int glGetFragDataLocationEXT(int a0, byte[] a1, int a2) { return toInt(dispatch("glGetFragDataLocationEXT", new Object[] {a0, a1, a2})); }
    public void glGetFragmentLightfvSGIX(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glGetFragmentLightfvSGIX", new Object[] {a0, a1, a2}); }
    public void glGetFragmentLightfvSGIX(int a0, int a1, float[] a2, int a3) { dispatch("glGetFragmentLightfvSGIX", new Object[] {a0, a1, a2, a3}); }
    public void glGetFragmentLightivSGIX(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetFragmentLightivSGIX", new Object[] {a0, a1, a2}); }
    public void glGetFragmentLightivSGIX(int a0, int a1, int[] a2, int a3) { dispatch("glGetFragmentLightivSGIX", new Object[] {a0, a1, a2, a3}); }
    public void glGetFragmentMaterialfvSGIX(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glGetFragmentMaterialfvSGIX", new Object[] {a0, a1, a2}); }
    public void glGetFragmentMaterialfvSGIX(int a0, int a1, float[] a2, int a3) { dispatch("glGetFragmentMaterialfvSGIX", new Object[] {a0, a1, a2, a3}); }
    public void glGetFragmentMaterialivSGIX(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetFragmentMaterialivSGIX", new Object[] {a0, a1, a2}); }
    public void glGetFragmentMaterialivSGIX(int a0, int a1, int[] a2, int a3) { dispatch("glGetFragmentMaterialivSGIX", new Object[] {a0, a1, a2, a3}); }
    public void glGetFramebufferAttachmentParameterivEXT(int a0, int a1, int a2, java.nio.IntBuffer a3) { dispatch("glGetFramebufferAttachmentParameterivEXT", new Object[] {a0, a1, a2, a3}); }
    public void glGetFramebufferAttachmentParameterivEXT(int a0, int a1, int a2, int[] a3, int a4) { dispatch("glGetFramebufferAttachmentParameterivEXT", new Object[] {a0, a1, a2, a3, a4}); }
    public int glGetHandleARB(int a0) { return toInt(dispatch("glGetHandleARB", new Object[] {a0})); }
    public void glGetHistogram(int a0, boolean a1, int a2, int a3, java.nio.Buffer a4) { dispatch("glGetHistogram", new Object[] {a0, a1, a2, a3, a4}); }
    public void glGetHistogram(int a0, boolean a1, int a2, int a3, long a4) { dispatch("glGetHistogram", new Object[] {a0, a1, a2, a3, a4}); }
    public void glGetHistogramParameterfv(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glGetHistogramParameterfv", new Object[] {a0, a1, a2}); }
    public void glGetHistogramParameterfv(int a0, int a1, float[] a2, int a3) { dispatch("glGetHistogramParameterfv", new Object[] {a0, a1, a2, a3}); }
    public void glGetHistogramParameteriv(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetHistogramParameteriv", new Object[] {a0, a1, a2}); }
    public void glGetHistogramParameteriv(int a0, int a1, int[] a2, int a3) { dispatch("glGetHistogramParameteriv", new Object[] {a0, a1, a2, a3}); }
    public void glGetImageTransformParameterfvHP(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glGetImageTransformParameterfvHP", new Object[] {a0, a1, a2}); }
    public void glGetImageTransformParameterfvHP(int a0, int a1, float[] a2, int a3) { dispatch("glGetImageTransformParameterfvHP", new Object[] {a0, a1, a2, a3}); }
    public void glGetImageTransformParameterivHP(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetImageTransformParameterivHP", new Object[] {a0, a1, a2}); }
    public void glGetImageTransformParameterivHP(int a0, int a1, int[] a2, int a3) { dispatch("glGetImageTransformParameterivHP", new Object[] {a0, a1, a2, a3}); }
    public void glGetInfoLogARB(int a0, int a1, java.nio.IntBuffer a2, java.nio.ByteBuffer a3) { dispatch("glGetInfoLogARB", new Object[] {a0, a1, a2, a3}); }
    public void glGetInfoLogARB(int a0, int a1, int[] a2, int a3, byte[] a4, int a5) { dispatch("glGetInfoLogARB", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public int glGetInstrumentsSGIX() { return toInt(dispatch("glGetInstrumentsSGIX", NONE)); }
    public void glGetIntegerIndexedvEXT(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetIntegerIndexedvEXT", new Object[] {a0, a1, a2}); }
    public void glGetIntegerIndexedvEXT(int a0, int a1, int[] a2, int a3) { dispatch("glGetIntegerIndexedvEXT", new Object[] {a0, a1, a2, a3}); }
    public void glGetIntegerv(int a0, java.nio.IntBuffer a1) { dispatch("glGetIntegerv", new Object[] {a0, a1}); }
    public void glGetIntegerv(int a0, int[] a1, int a2) { dispatch("glGetIntegerv", new Object[] {a0, a1, a2}); }
    public void glGetInvariantBooleanvEXT(int a0, int a1, java.nio.ByteBuffer a2) { dispatch("glGetInvariantBooleanvEXT", new Object[] {a0, a1, a2}); }
    public void glGetInvariantBooleanvEXT(int a0, int a1, byte[] a2, int a3) { dispatch("glGetInvariantBooleanvEXT", new Object[] {a0, a1, a2, a3}); }
    public void glGetInvariantFloatvEXT(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glGetInvariantFloatvEXT", new Object[] {a0, a1, a2}); }
    public void glGetInvariantFloatvEXT(int a0, int a1, float[] a2, int a3) { dispatch("glGetInvariantFloatvEXT", new Object[] {a0, a1, a2, a3}); }
    public void glGetInvariantIntegervEXT(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetInvariantIntegervEXT", new Object[] {a0, a1, a2}); }
    public void glGetInvariantIntegervEXT(int a0, int a1, int[] a2, int a3) { dispatch("glGetInvariantIntegervEXT", new Object[] {a0, a1, a2, a3}); }
    public void glGetLightfv(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glGetLightfv", new Object[] {a0, a1, a2}); }
    public void glGetLightfv(int a0, int a1, float[] a2, int a3) { dispatch("glGetLightfv", new Object[] {a0, a1, a2, a3}); }
    public void glGetLightiv(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetLightiv", new Object[] {a0, a1, a2}); }
    public void glGetLightiv(int a0, int a1, int[] a2, int a3) { dispatch("glGetLightiv", new Object[] {a0, a1, a2, a3}); }
    public void glGetListParameterfvSGIX(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glGetListParameterfvSGIX", new Object[] {a0, a1, a2}); }
    public void glGetListParameterfvSGIX(int a0, int a1, float[] a2, int a3) { dispatch("glGetListParameterfvSGIX", new Object[] {a0, a1, a2, a3}); }
    public void glGetListParameterivSGIX(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetListParameterivSGIX", new Object[] {a0, a1, a2}); }
    public void glGetListParameterivSGIX(int a0, int a1, int[] a2, int a3) { dispatch("glGetListParameterivSGIX", new Object[] {a0, a1, a2, a3}); }
    public void glGetLocalConstantBooleanvEXT(int a0, int a1, java.nio.ByteBuffer a2) { dispatch("glGetLocalConstantBooleanvEXT", new Object[] {a0, a1, a2}); }
    public void glGetLocalConstantBooleanvEXT(int a0, int a1, byte[] a2, int a3) { dispatch("glGetLocalConstantBooleanvEXT", new Object[] {a0, a1, a2, a3}); }
    public void glGetLocalConstantFloatvEXT(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glGetLocalConstantFloatvEXT", new Object[] {a0, a1, a2}); }
    public void glGetLocalConstantFloatvEXT(int a0, int a1, float[] a2, int a3) { dispatch("glGetLocalConstantFloatvEXT", new Object[] {a0, a1, a2, a3}); }
    public void glGetLocalConstantIntegervEXT(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetLocalConstantIntegervEXT", new Object[] {a0, a1, a2}); }
    public void glGetLocalConstantIntegervEXT(int a0, int a1, int[] a2, int a3) { dispatch("glGetLocalConstantIntegervEXT", new Object[] {a0, a1, a2, a3}); }
    public void glGetMapAttribParameterfvNV(int a0, int a1, int a2, java.nio.FloatBuffer a3) { dispatch("glGetMapAttribParameterfvNV", new Object[] {a0, a1, a2, a3}); }
    public void glGetMapAttribParameterfvNV(int a0, int a1, int a2, float[] a3, int a4) { dispatch("glGetMapAttribParameterfvNV", new Object[] {a0, a1, a2, a3, a4}); }
    public void glGetMapAttribParameterivNV(int a0, int a1, int a2, java.nio.IntBuffer a3) { dispatch("glGetMapAttribParameterivNV", new Object[] {a0, a1, a2, a3}); }
    public void glGetMapAttribParameterivNV(int a0, int a1, int a2, int[] a3, int a4) { dispatch("glGetMapAttribParameterivNV", new Object[] {a0, a1, a2, a3, a4}); }
    public void glGetMapControlPointsNV(int a0, int a1, int a2, int a3, int a4, boolean a5, java.nio.Buffer a6) { dispatch("glGetMapControlPointsNV", new Object[] {a0, a1, a2, a3, a4, a5, a6}); }
    public void glGetMapParameterfvNV(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glGetMapParameterfvNV", new Object[] {a0, a1, a2}); }
    public void glGetMapParameterfvNV(int a0, int a1, float[] a2, int a3) { dispatch("glGetMapParameterfvNV", new Object[] {a0, a1, a2, a3}); }
    public void glGetMapParameterivNV(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetMapParameterivNV", new Object[] {a0, a1, a2}); }
    public void glGetMapParameterivNV(int a0, int a1, int[] a2, int a3) { dispatch("glGetMapParameterivNV", new Object[] {a0, a1, a2, a3}); }
    public void glGetMapdv(int a0, int a1, java.nio.DoubleBuffer a2) { dispatch("glGetMapdv", new Object[] {a0, a1, a2}); }
    public void glGetMapdv(int a0, int a1, double[] a2, int a3) { dispatch("glGetMapdv", new Object[] {a0, a1, a2, a3}); }
    public void glGetMapfv(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glGetMapfv", new Object[] {a0, a1, a2}); }
    public void glGetMapfv(int a0, int a1, float[] a2, int a3) { dispatch("glGetMapfv", new Object[] {a0, a1, a2, a3}); }
    public void glGetMapiv(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetMapiv", new Object[] {a0, a1, a2}); }
    public void glGetMapiv(int a0, int a1, int[] a2, int a3) { dispatch("glGetMapiv", new Object[] {a0, a1, a2, a3}); }
    public void glGetMaterialfv(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glGetMaterialfv", new Object[] {a0, a1, a2}); }
    public void glGetMaterialfv(int a0, int a1, float[] a2, int a3) { dispatch("glGetMaterialfv", new Object[] {a0, a1, a2, a3}); }
    public void glGetMaterialiv(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetMaterialiv", new Object[] {a0, a1, a2}); }
    public void glGetMaterialiv(int a0, int a1, int[] a2, int a3) { dispatch("glGetMaterialiv", new Object[] {a0, a1, a2, a3}); }
    public void glGetMinmax(int a0, boolean a1, int a2, int a3, java.nio.Buffer a4) { dispatch("glGetMinmax", new Object[] {a0, a1, a2, a3, a4}); }
    public void glGetMinmax(int a0, boolean a1, int a2, int a3, long a4) { dispatch("glGetMinmax", new Object[] {a0, a1, a2, a3, a4}); }
    public void glGetMinmaxParameterfv(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glGetMinmaxParameterfv", new Object[] {a0, a1, a2}); }
    public void glGetMinmaxParameterfv(int a0, int a1, float[] a2, int a3) { dispatch("glGetMinmaxParameterfv", new Object[] {a0, a1, a2, a3}); }
    public void glGetMinmaxParameteriv(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetMinmaxParameteriv", new Object[] {a0, a1, a2}); }
    public void glGetMinmaxParameteriv(int a0, int a1, int[] a2, int a3) { dispatch("glGetMinmaxParameteriv", new Object[] {a0, a1, a2, a3}); }
    public void glGetObjectBufferfvATI(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glGetObjectBufferfvATI", new Object[] {a0, a1, a2}); }
    public void glGetObjectBufferfvATI(int a0, int a1, float[] a2, int a3) { dispatch("glGetObjectBufferfvATI", new Object[] {a0, a1, a2, a3}); }
    public void glGetObjectBufferivATI(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetObjectBufferivATI", new Object[] {a0, a1, a2}); }
    public void glGetObjectBufferivATI(int a0, int a1, int[] a2, int a3) { dispatch("glGetObjectBufferivATI", new Object[] {a0, a1, a2, a3}); }
    public void glGetObjectParameterfvARB(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glGetObjectParameterfvARB", new Object[] {a0, a1, a2}); }
    public void glGetObjectParameterfvARB(int a0, int a1, float[] a2, int a3) { dispatch("glGetObjectParameterfvARB", new Object[] {a0, a1, a2, a3}); }
    public void glGetObjectParameterivARB(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetObjectParameterivARB", new Object[] {a0, a1, a2}); }
    public void glGetObjectParameterivARB(int a0, int a1, int[] a2, int a3) { dispatch("glGetObjectParameterivARB", new Object[] {a0, a1, a2, a3}); }
    public void glGetOcclusionQueryivNV(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetOcclusionQueryivNV", new Object[] {a0, a1, a2}); }
    public void glGetOcclusionQueryivNV(int a0, int a1, int[] a2, int a3) { dispatch("glGetOcclusionQueryivNV", new Object[] {a0, a1, a2, a3}); }
    public void glGetOcclusionQueryuivNV(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetOcclusionQueryuivNV", new Object[] {a0, a1, a2}); }
    public void glGetOcclusionQueryuivNV(int a0, int a1, int[] a2, int a3) { dispatch("glGetOcclusionQueryuivNV", new Object[] {a0, a1, a2, a3}); }
    public void glGetPixelMapfv(int a0, java.nio.FloatBuffer a1) { dispatch("glGetPixelMapfv", new Object[] {a0, a1}); }
    public void glGetPixelMapfv(int a0, float[] a1, int a2) { dispatch("glGetPixelMapfv", new Object[] {a0, a1, a2}); }
    public void glGetPixelMapfv(int a0, long a1) { dispatch("glGetPixelMapfv", new Object[] {a0, a1}); }
    public void glGetPixelMapuiv(int a0, java.nio.IntBuffer a1) { dispatch("glGetPixelMapuiv", new Object[] {a0, a1}); }
    public void glGetPixelMapuiv(int a0, int[] a1, int a2) { dispatch("glGetPixelMapuiv", new Object[] {a0, a1, a2}); }
    public void glGetPixelMapuiv(int a0, long a1) { dispatch("glGetPixelMapuiv", new Object[] {a0, a1}); }
    public void glGetPixelMapusv(int a0, java.nio.ShortBuffer a1) { dispatch("glGetPixelMapusv", new Object[] {a0, a1}); }
    public void glGetPixelMapusv(int a0, short[] a1, int a2) { dispatch("glGetPixelMapusv", new Object[] {a0, a1, a2}); }
    public void glGetPixelMapusv(int a0, long a1) { dispatch("glGetPixelMapusv", new Object[] {a0, a1}); }
    public void glGetPixelTexGenParameterfvSGIS(int a0, java.nio.FloatBuffer a1) { dispatch("glGetPixelTexGenParameterfvSGIS", new Object[] {a0, a1}); }
    public void glGetPixelTexGenParameterfvSGIS(int a0, float[] a1, int a2) { dispatch("glGetPixelTexGenParameterfvSGIS", new Object[] {a0, a1, a2}); }
    public void glGetPixelTexGenParameterivSGIS(int a0, java.nio.IntBuffer a1) { dispatch("glGetPixelTexGenParameterivSGIS", new Object[] {a0, a1}); }
    public void glGetPixelTexGenParameterivSGIS(int a0, int[] a1, int a2) { dispatch("glGetPixelTexGenParameterivSGIS", new Object[] {a0, a1, a2}); }
    public void glGetPolygonStipple(java.nio.ByteBuffer a0) { dispatch("glGetPolygonStipple", new Object[] {a0}); }
    public void glGetPolygonStipple(byte[] a0, int a1) { dispatch("glGetPolygonStipple", new Object[] {a0, a1}); }
    public void glGetPolygonStipple(long a0) { dispatch("glGetPolygonStipple", new Object[] {a0}); }
    public void glGetProgramEnvParameterIivNV(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetProgramEnvParameterIivNV", new Object[] {a0, a1, a2}); }
    public void glGetProgramEnvParameterIivNV(int a0, int a1, int[] a2, int a3) { dispatch("glGetProgramEnvParameterIivNV", new Object[] {a0, a1, a2, a3}); }
    public void glGetProgramEnvParameterIuivNV(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetProgramEnvParameterIuivNV", new Object[] {a0, a1, a2}); }
    public void glGetProgramEnvParameterIuivNV(int a0, int a1, int[] a2, int a3) { dispatch("glGetProgramEnvParameterIuivNV", new Object[] {a0, a1, a2, a3}); }
    public void glGetProgramEnvParameterdvARB(int a0, int a1, java.nio.DoubleBuffer a2) { dispatch("glGetProgramEnvParameterdvARB", new Object[] {a0, a1, a2}); }
    public void glGetProgramEnvParameterdvARB(int a0, int a1, double[] a2, int a3) { dispatch("glGetProgramEnvParameterdvARB", new Object[] {a0, a1, a2, a3}); }
    public void glGetProgramEnvParameterfvARB(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glGetProgramEnvParameterfvARB", new Object[] {a0, a1, a2}); }
    public void glGetProgramEnvParameterfvARB(int a0, int a1, float[] a2, int a3) { dispatch("glGetProgramEnvParameterfvARB", new Object[] {a0, a1, a2, a3}); }
    public void glGetProgramInfoLog(int a0, int a1, java.nio.IntBuffer a2, java.nio.ByteBuffer a3) { dispatch("glGetProgramInfoLog", new Object[] {a0, a1, a2, a3}); }
    public void glGetProgramInfoLog(int a0, int a1, int[] a2, int a3, byte[] a4, int a5) { dispatch("glGetProgramInfoLog", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glGetProgramLocalParameterIivNV(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetProgramLocalParameterIivNV", new Object[] {a0, a1, a2}); }
    public void glGetProgramLocalParameterIivNV(int a0, int a1, int[] a2, int a3) { dispatch("glGetProgramLocalParameterIivNV", new Object[] {a0, a1, a2, a3}); }
    public void glGetProgramLocalParameterIuivNV(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetProgramLocalParameterIuivNV", new Object[] {a0, a1, a2}); }
    public void glGetProgramLocalParameterIuivNV(int a0, int a1, int[] a2, int a3) { dispatch("glGetProgramLocalParameterIuivNV", new Object[] {a0, a1, a2, a3}); }
    public void glGetProgramLocalParameterdvARB(int a0, int a1, java.nio.DoubleBuffer a2) { dispatch("glGetProgramLocalParameterdvARB", new Object[] {a0, a1, a2}); }
    public void glGetProgramLocalParameterdvARB(int a0, int a1, double[] a2, int a3) { dispatch("glGetProgramLocalParameterdvARB", new Object[] {a0, a1, a2, a3}); }
    public void glGetProgramLocalParameterfvARB(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glGetProgramLocalParameterfvARB", new Object[] {a0, a1, a2}); }
    public void glGetProgramLocalParameterfvARB(int a0, int a1, float[] a2, int a3) { dispatch("glGetProgramLocalParameterfvARB", new Object[] {a0, a1, a2, a3}); }
    public void glGetProgramNamedParameterdvNV(int a0, int a1, String a2, java.nio.DoubleBuffer a3) { dispatch("glGetProgramNamedParameterdvNV", new Object[] {a0, a1, a2, a3}); }
    public void glGetProgramNamedParameterdvNV(int a0, int a1, String a2, double[] a3, int a4) { dispatch("glGetProgramNamedParameterdvNV", new Object[] {a0, a1, a2, a3, a4}); }
    public void glGetProgramNamedParameterfvNV(int a0, int a1, String a2, java.nio.FloatBuffer a3) { dispatch("glGetProgramNamedParameterfvNV", new Object[] {a0, a1, a2, a3}); }
    public void glGetProgramNamedParameterfvNV(int a0, int a1, String a2, float[] a3, int a4) { dispatch("glGetProgramNamedParameterfvNV", new Object[] {a0, a1, a2, a3, a4}); }
    public void glGetProgramParameterdvNV(int a0, int a1, int a2, java.nio.DoubleBuffer a3) { dispatch("glGetProgramParameterdvNV", new Object[] {a0, a1, a2, a3}); }
    public void glGetProgramParameterdvNV(int a0, int a1, int a2, double[] a3, int a4) { dispatch("glGetProgramParameterdvNV", new Object[] {a0, a1, a2, a3, a4}); }
    public void glGetProgramParameterfvNV(int a0, int a1, int a2, java.nio.FloatBuffer a3) { dispatch("glGetProgramParameterfvNV", new Object[] {a0, a1, a2, a3}); }
    public void glGetProgramParameterfvNV(int a0, int a1, int a2, float[] a3, int a4) { dispatch("glGetProgramParameterfvNV", new Object[] {a0, a1, a2, a3, a4}); }
    public void glGetProgramStringARB(int a0, int a1, java.nio.Buffer a2) { dispatch("glGetProgramStringARB", new Object[] {a0, a1, a2}); }
    public void glGetProgramStringNV(int a0, int a1, java.nio.ByteBuffer a2) { dispatch("glGetProgramStringNV", new Object[] {a0, a1, a2}); }
    public void glGetProgramStringNV(int a0, int a1, byte[] a2, int a3) { dispatch("glGetProgramStringNV", new Object[] {a0, a1, a2, a3}); }
    public void glGetProgramiv(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetProgramiv", new Object[] {a0, a1, a2}); }
    public void glGetProgramiv(int a0, int a1, int[] a2, int a3) { dispatch("glGetProgramiv", new Object[] {a0, a1, a2, a3}); }
    public void glGetProgramivARB(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetProgramivARB", new Object[] {a0, a1, a2}); }
    public void glGetProgramivARB(int a0, int a1, int[] a2, int a3) { dispatch("glGetProgramivARB", new Object[] {a0, a1, a2, a3}); }
    public void glGetProgramivNV(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetProgramivNV", new Object[] {a0, a1, a2}); }
    public void glGetProgramivNV(int a0, int a1, int[] a2, int a3) { dispatch("glGetProgramivNV", new Object[] {a0, a1, a2, a3}); }
    public void glGetQueryObjecti64vEXT(int a0, int a1, java.nio.LongBuffer a2) { dispatch("glGetQueryObjecti64vEXT", new Object[] {a0, a1, a2}); }
    public void glGetQueryObjecti64vEXT(int a0, int a1, long[] a2, int a3) { dispatch("glGetQueryObjecti64vEXT", new Object[] {a0, a1, a2, a3}); }
    public void glGetQueryObjectiv(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetQueryObjectiv", new Object[] {a0, a1, a2}); }
    public void glGetQueryObjectiv(int a0, int a1, int[] a2, int a3) { dispatch("glGetQueryObjectiv", new Object[] {a0, a1, a2, a3}); }
    public void glGetQueryObjectivARB(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetQueryObjectivARB", new Object[] {a0, a1, a2}); }
    public void glGetQueryObjectivARB(int a0, int a1, int[] a2, int a3) { dispatch("glGetQueryObjectivARB", new Object[] {a0, a1, a2, a3}); }
    public void glGetQueryObjectui64vEXT(int a0, int a1, java.nio.LongBuffer a2) { dispatch("glGetQueryObjectui64vEXT", new Object[] {a0, a1, a2}); }
    public void glGetQueryObjectui64vEXT(int a0, int a1, long[] a2, int a3) { dispatch("glGetQueryObjectui64vEXT", new Object[] {a0, a1, a2, a3}); }
    public void glGetQueryObjectuiv(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetQueryObjectuiv", new Object[] {a0, a1, a2}); }
    public void glGetQueryObjectuiv(int a0, int a1, int[] a2, int a3) { dispatch("glGetQueryObjectuiv", new Object[] {a0, a1, a2, a3}); }
    public void glGetQueryObjectuivARB(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetQueryObjectuivARB", new Object[] {a0, a1, a2}); }
    public void glGetQueryObjectuivARB(int a0, int a1, int[] a2, int a3) { dispatch("glGetQueryObjectuivARB", new Object[] {a0, a1, a2, a3}); }
    public void glGetQueryiv(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetQueryiv", new Object[] {a0, a1, a2}); }
    public void glGetQueryiv(int a0, int a1, int[] a2, int a3) { dispatch("glGetQueryiv", new Object[] {a0, a1, a2, a3}); }
    public void glGetQueryivARB(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetQueryivARB", new Object[] {a0, a1, a2}); }
    public void glGetQueryivARB(int a0, int a1, int[] a2, int a3) { dispatch("glGetQueryivARB", new Object[] {a0, a1, a2, a3}); }
    public void glGetRenderbufferParameterivEXT(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetRenderbufferParameterivEXT", new Object[] {a0, a1, a2}); }
    public void glGetRenderbufferParameterivEXT(int a0, int a1, int[] a2, int a3) { dispatch("glGetRenderbufferParameterivEXT", new Object[] {a0, a1, a2, a3}); }
    public void glGetSeparableFilter(int a0, int a1, int a2, java.nio.Buffer a3, java.nio.Buffer a4, java.nio.Buffer a5) { dispatch("glGetSeparableFilter", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glGetSeparableFilter(int a0, int a1, int a2, long a3, long a4, long a5) { dispatch("glGetSeparableFilter", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glGetShaderInfoLog(int a0, int a1, java.nio.IntBuffer a2, java.nio.ByteBuffer a3) { dispatch("glGetShaderInfoLog", new Object[] {a0, a1, a2, a3}); }
    public void glGetShaderInfoLog(int a0, int a1, int[] a2, int a3, byte[] a4, int a5) { dispatch("glGetShaderInfoLog", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glGetShaderSource(int a0, int a1, java.nio.IntBuffer a2, java.nio.ByteBuffer a3) { dispatch("glGetShaderSource", new Object[] {a0, a1, a2, a3}); }
    public void glGetShaderSource(int a0, int a1, int[] a2, int a3, byte[] a4, int a5) { dispatch("glGetShaderSource", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glGetShaderSourceARB(int a0, int a1, java.nio.IntBuffer a2, java.nio.ByteBuffer a3) { dispatch("glGetShaderSourceARB", new Object[] {a0, a1, a2, a3}); }
    public void glGetShaderSourceARB(int a0, int a1, int[] a2, int a3, byte[] a4, int a5) { dispatch("glGetShaderSourceARB", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glGetShaderiv(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetShaderiv", new Object[] {a0, a1, a2}); }
    public void glGetShaderiv(int a0, int a1, int[] a2, int a3) { dispatch("glGetShaderiv", new Object[] {a0, a1, a2, a3}); }
    public void glGetSharpenTexFuncSGIS(int a0, java.nio.FloatBuffer a1) { dispatch("glGetSharpenTexFuncSGIS", new Object[] {a0, a1}); }
    public void glGetSharpenTexFuncSGIS(int a0, float[] a1, int a2) { dispatch("glGetSharpenTexFuncSGIS", new Object[] {a0, a1, a2}); }
    /**
     * The result is cast directly, with no null default, so a dispatcher that ignores glGetString
     * makes this return null where JOGL returns the driver's string. A non-String result throws
     * ClassCastException.
     */
    public String glGetString(int a0) { return (String) dispatch("glGetString", new Object[] {a0}); }
    public void glGetTexBumpParameterfvATI(int a0, java.nio.FloatBuffer a1) { dispatch("glGetTexBumpParameterfvATI", new Object[] {a0, a1}); }
    public void glGetTexBumpParameterfvATI(int a0, float[] a1, int a2) { dispatch("glGetTexBumpParameterfvATI", new Object[] {a0, a1, a2}); }
    public void glGetTexBumpParameterivATI(int a0, java.nio.IntBuffer a1) { dispatch("glGetTexBumpParameterivATI", new Object[] {a0, a1}); }
    public void glGetTexBumpParameterivATI(int a0, int[] a1, int a2) { dispatch("glGetTexBumpParameterivATI", new Object[] {a0, a1, a2}); }
    public void glGetTexEnvfv(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glGetTexEnvfv", new Object[] {a0, a1, a2}); }
    public void glGetTexEnvfv(int a0, int a1, float[] a2, int a3) { dispatch("glGetTexEnvfv", new Object[] {a0, a1, a2, a3}); }
    public void glGetTexEnviv(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetTexEnviv", new Object[] {a0, a1, a2}); }
    public void glGetTexEnviv(int a0, int a1, int[] a2, int a3) { dispatch("glGetTexEnviv", new Object[] {a0, a1, a2, a3}); }
    public void glGetTexFilterFuncSGIS(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glGetTexFilterFuncSGIS", new Object[] {a0, a1, a2}); }
    public void glGetTexFilterFuncSGIS(int a0, int a1, float[] a2, int a3) { dispatch("glGetTexFilterFuncSGIS", new Object[] {a0, a1, a2, a3}); }
    public void glGetTexGendv(int a0, int a1, java.nio.DoubleBuffer a2) { dispatch("glGetTexGendv", new Object[] {a0, a1, a2}); }
    public void glGetTexGendv(int a0, int a1, double[] a2, int a3) { dispatch("glGetTexGendv", new Object[] {a0, a1, a2, a3}); }
    public void glGetTexGenfv(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glGetTexGenfv", new Object[] {a0, a1, a2}); }
    public void glGetTexGenfv(int a0, int a1, float[] a2, int a3) { dispatch("glGetTexGenfv", new Object[] {a0, a1, a2, a3}); }
    public void glGetTexGeniv(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetTexGeniv", new Object[] {a0, a1, a2}); }
    public void glGetTexGeniv(int a0, int a1, int[] a2, int a3) { dispatch("glGetTexGeniv", new Object[] {a0, a1, a2, a3}); }
    public void glGetTexImage(int a0, int a1, int a2, int a3, java.nio.Buffer a4) { dispatch("glGetTexImage", new Object[] {a0, a1, a2, a3, a4}); }
    public void glGetTexImage(int a0, int a1, int a2, int a3, long a4) { dispatch("glGetTexImage", new Object[] {a0, a1, a2, a3, a4}); }
    public void glGetTexLevelParameterfv(int a0, int a1, int a2, java.nio.FloatBuffer a3) { dispatch("glGetTexLevelParameterfv", new Object[] {a0, a1, a2, a3}); }
    public void glGetTexLevelParameterfv(int a0, int a1, int a2, float[] a3, int a4) { dispatch("glGetTexLevelParameterfv", new Object[] {a0, a1, a2, a3, a4}); }
    public void glGetTexLevelParameteriv(int a0, int a1, int a2, java.nio.IntBuffer a3) { dispatch("glGetTexLevelParameteriv", new Object[] {a0, a1, a2, a3}); }
    public void glGetTexLevelParameteriv(int a0, int a1, int a2, int[] a3, int a4) { dispatch("glGetTexLevelParameteriv", new Object[] {a0, a1, a2, a3, a4}); }
    public void glGetTexParameterIivEXT(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetTexParameterIivEXT", new Object[] {a0, a1, a2}); }
    public void glGetTexParameterIivEXT(int a0, int a1, int[] a2, int a3) { dispatch("glGetTexParameterIivEXT", new Object[] {a0, a1, a2, a3}); }
    public void glGetTexParameterIuivEXT(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetTexParameterIuivEXT", new Object[] {a0, a1, a2}); }
    public void glGetTexParameterIuivEXT(int a0, int a1, int[] a2, int a3) { dispatch("glGetTexParameterIuivEXT", new Object[] {a0, a1, a2, a3}); }
    public void glGetTexParameterfv(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glGetTexParameterfv", new Object[] {a0, a1, a2}); }
    public void glGetTexParameterfv(int a0, int a1, float[] a2, int a3) { dispatch("glGetTexParameterfv", new Object[] {a0, a1, a2, a3}); }
    public void glGetTexParameteriv(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetTexParameteriv", new Object[] {a0, a1, a2}); }
    public void glGetTexParameteriv(int a0, int a1, int[] a2, int a3) { dispatch("glGetTexParameteriv", new Object[] {a0, a1, a2, a3}); }
    public void glGetTrackMatrixivNV(int a0, int a1, int a2, java.nio.IntBuffer a3) { dispatch("glGetTrackMatrixivNV", new Object[] {a0, a1, a2, a3}); }
    public void glGetTrackMatrixivNV(int a0, int a1, int a2, int[] a3, int a4) { dispatch("glGetTrackMatrixivNV", new Object[] {a0, a1, a2, a3, a4}); }
    public void glGetTransformFeedbackVaryingNV(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetTransformFeedbackVaryingNV", new Object[] {a0, a1, a2}); }
    public void glGetTransformFeedbackVaryingNV(int a0, int a1, int[] a2, int a3) { dispatch("glGetTransformFeedbackVaryingNV", new Object[] {a0, a1, a2, a3}); }
    public int glGetUniformBufferSizeEXT(int a0, int a1) { return toInt(dispatch("glGetUniformBufferSizeEXT", new Object[] {a0, a1})); }
    public int glGetUniformLocation(int a0, String a1) { return toInt(dispatch("glGetUniformLocation", new Object[] {a0, a1})); }
    public int glGetUniformLocationARB(int a0, String a1) { return toInt(dispatch("glGetUniformLocationARB", new Object[] {a0, a1})); }
    public int glGetUniformOffsetEXT(int a0, int a1) { return toInt(dispatch("glGetUniformOffsetEXT", new Object[] {a0, a1})); }
    public void glGetUniformfv(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glGetUniformfv", new Object[] {a0, a1, a2}); }
    public void glGetUniformfv(int a0, int a1, float[] a2, int a3) { dispatch("glGetUniformfv", new Object[] {a0, a1, a2, a3}); }
    public void glGetUniformfvARB(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glGetUniformfvARB", new Object[] {a0, a1, a2}); }
    public void glGetUniformfvARB(int a0, int a1, float[] a2, int a3) { dispatch("glGetUniformfvARB", new Object[] {a0, a1, a2, a3}); }
    public void glGetUniformiv(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetUniformiv", new Object[] {a0, a1, a2}); }
    public void glGetUniformiv(int a0, int a1, int[] a2, int a3) { dispatch("glGetUniformiv", new Object[] {a0, a1, a2, a3}); }
    public void glGetUniformivARB(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetUniformivARB", new Object[] {a0, a1, a2}); }
    public void glGetUniformivARB(int a0, int a1, int[] a2, int a3) { dispatch("glGetUniformivARB", new Object[] {a0, a1, a2, a3}); }
    public void glGetUniformuivEXT(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetUniformuivEXT", new Object[] {a0, a1, a2}); }
    public void glGetUniformuivEXT(int a0, int a1, int[] a2, int a3) { dispatch("glGetUniformuivEXT", new Object[] {a0, a1, a2, a3}); }
    public void glGetVariantArrayObjectfvATI(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glGetVariantArrayObjectfvATI", new Object[] {a0, a1, a2}); }
    public void glGetVariantArrayObjectfvATI(int a0, int a1, float[] a2, int a3) { dispatch("glGetVariantArrayObjectfvATI", new Object[] {a0, a1, a2, a3}); }
    public void glGetVariantArrayObjectivATI(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetVariantArrayObjectivATI", new Object[] {a0, a1, a2}); }
    public void glGetVariantArrayObjectivATI(int a0, int a1, int[] a2, int a3) { dispatch("glGetVariantArrayObjectivATI", new Object[] {a0, a1, a2, a3}); }
    public void glGetVariantBooleanvEXT(int a0, int a1, java.nio.ByteBuffer a2) { dispatch("glGetVariantBooleanvEXT", new Object[] {a0, a1, a2}); }
    public void glGetVariantBooleanvEXT(int a0, int a1, byte[] a2, int a3) { dispatch("glGetVariantBooleanvEXT", new Object[] {a0, a1, a2, a3}); }
    public void glGetVariantFloatvEXT(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glGetVariantFloatvEXT", new Object[] {a0, a1, a2}); }
    public void glGetVariantFloatvEXT(int a0, int a1, float[] a2, int a3) { dispatch("glGetVariantFloatvEXT", new Object[] {a0, a1, a2, a3}); }
    public void glGetVariantIntegervEXT(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetVariantIntegervEXT", new Object[] {a0, a1, a2}); }
    public void glGetVariantIntegervEXT(int a0, int a1, int[] a2, int a3) { dispatch("glGetVariantIntegervEXT", new Object[] {a0, a1, a2, a3}); }
    public int glGetVaryingLocationNV(int a0, java.nio.ByteBuffer a1) { return toInt(dispatch("glGetVaryingLocationNV", new Object[] {a0, a1})); }
    public int glGetVaryingLocationNV(int a0, byte[] a1, int a2) { return toInt(dispatch("glGetVaryingLocationNV", new Object[] {a0, a1, a2})); }
    public void glGetVertexAttribArrayObjectfvATI(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glGetVertexAttribArrayObjectfvATI", new Object[] {a0, a1, a2}); }
    public void glGetVertexAttribArrayObjectfvATI(int a0, int a1, float[] a2, int a3) { dispatch("glGetVertexAttribArrayObjectfvATI", new Object[] {a0, a1, a2, a3}); }
    public void glGetVertexAttribArrayObjectivATI(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetVertexAttribArrayObjectivATI", new Object[] {a0, a1, a2}); }
    public void glGetVertexAttribArrayObjectivATI(int a0, int a1, int[] a2, int a3) { dispatch("glGetVertexAttribArrayObjectivATI", new Object[] {a0, a1, a2, a3}); }
    public void glGetVertexAttribIivEXT(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetVertexAttribIivEXT", new Object[] {a0, a1, a2}); }
    public void glGetVertexAttribIivEXT(int a0, int a1, int[] a2, int a3) { dispatch("glGetVertexAttribIivEXT", new Object[] {a0, a1, a2, a3}); }
    public void glGetVertexAttribIuivEXT(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetVertexAttribIuivEXT", new Object[] {a0, a1, a2}); }
    public void glGetVertexAttribIuivEXT(int a0, int a1, int[] a2, int a3) { dispatch("glGetVertexAttribIuivEXT", new Object[] {a0, a1, a2, a3}); }
    public void glGetVertexAttribdv(int a0, int a1, java.nio.DoubleBuffer a2) { dispatch("glGetVertexAttribdv", new Object[] {a0, a1, a2}); }
    public void glGetVertexAttribdv(int a0, int a1, double[] a2, int a3) { dispatch("glGetVertexAttribdv", new Object[] {a0, a1, a2, a3}); }
    public void glGetVertexAttribdvARB(int a0, int a1, java.nio.DoubleBuffer a2) { dispatch("glGetVertexAttribdvARB", new Object[] {a0, a1, a2}); }
    public void glGetVertexAttribdvARB(int a0, int a1, double[] a2, int a3) { dispatch("glGetVertexAttribdvARB", new Object[] {a0, a1, a2, a3}); }
    public void glGetVertexAttribdvNV(int a0, int a1, java.nio.DoubleBuffer a2) { dispatch("glGetVertexAttribdvNV", new Object[] {a0, a1, a2}); }
    public void glGetVertexAttribdvNV(int a0, int a1, double[] a2, int a3) { dispatch("glGetVertexAttribdvNV", new Object[] {a0, a1, a2, a3}); }
    public void glGetVertexAttribfv(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glGetVertexAttribfv", new Object[] {a0, a1, a2}); }
    public void glGetVertexAttribfv(int a0, int a1, float[] a2, int a3) { dispatch("glGetVertexAttribfv", new Object[] {a0, a1, a2, a3}); }
    public void glGetVertexAttribfvARB(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glGetVertexAttribfvARB", new Object[] {a0, a1, a2}); }
    public void glGetVertexAttribfvARB(int a0, int a1, float[] a2, int a3) { dispatch("glGetVertexAttribfvARB", new Object[] {a0, a1, a2, a3}); }
    public void glGetVertexAttribfvNV(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glGetVertexAttribfvNV", new Object[] {a0, a1, a2}); }
    public void glGetVertexAttribfvNV(int a0, int a1, float[] a2, int a3) { dispatch("glGetVertexAttribfvNV", new Object[] {a0, a1, a2, a3}); }
    public void glGetVertexAttribiv(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetVertexAttribiv", new Object[] {a0, a1, a2}); }
    public void glGetVertexAttribiv(int a0, int a1, int[] a2, int a3) { dispatch("glGetVertexAttribiv", new Object[] {a0, a1, a2, a3}); }
    public void glGetVertexAttribivARB(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetVertexAttribivARB", new Object[] {a0, a1, a2}); }
    public void glGetVertexAttribivARB(int a0, int a1, int[] a2, int a3) { dispatch("glGetVertexAttribivARB", new Object[] {a0, a1, a2, a3}); }
    public void glGetVertexAttribivNV(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glGetVertexAttribivNV", new Object[] {a0, a1, a2}); }
    public void glGetVertexAttribivNV(int a0, int a1, int[] a2, int a3) { dispatch("glGetVertexAttribivNV", new Object[] {a0, a1, a2, a3}); }
    public void glGlobalAlphaFactorbSUN(byte a0) { dispatch("glGlobalAlphaFactorbSUN", new Object[] {a0}); }
    public void glGlobalAlphaFactordSUN(double a0) { dispatch("glGlobalAlphaFactordSUN", new Object[] {a0}); }
    public void glGlobalAlphaFactorfSUN(float a0) { dispatch("glGlobalAlphaFactorfSUN", new Object[] {a0}); }
    public void glGlobalAlphaFactoriSUN(int a0) { dispatch("glGlobalAlphaFactoriSUN", new Object[] {a0}); }
    public void glGlobalAlphaFactorsSUN(short a0) { dispatch("glGlobalAlphaFactorsSUN", new Object[] {a0}); }
    public void glGlobalAlphaFactorubSUN(byte a0) { dispatch("glGlobalAlphaFactorubSUN", new Object[] {a0}); }
    public void glGlobalAlphaFactoruiSUN(int a0) { dispatch("glGlobalAlphaFactoruiSUN", new Object[] {a0}); }
    public void glGlobalAlphaFactorusSUN(short a0) { dispatch("glGlobalAlphaFactorusSUN", new Object[] {a0}); }
    public void glHint(int a0, int a1) { dispatch("glHint", new Object[] {a0, a1}); }
    public void glHintPGI(int a0, int a1) { dispatch("glHintPGI", new Object[] {a0, a1}); }
    public void glHistogram(int a0, int a1, int a2, boolean a3) { dispatch("glHistogram", new Object[] {a0, a1, a2, a3}); }
    public void glIglooInterfaceSGIX(int a0, java.nio.Buffer a1) { dispatch("glIglooInterfaceSGIX", new Object[] {a0, a1}); }
    public void glImageTransformParameterfHP(int a0, int a1, float a2) { dispatch("glImageTransformParameterfHP", new Object[] {a0, a1, a2}); }
    public void glImageTransformParameterfvHP(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glImageTransformParameterfvHP", new Object[] {a0, a1, a2}); }
    public void glImageTransformParameterfvHP(int a0, int a1, float[] a2, int a3) { dispatch("glImageTransformParameterfvHP", new Object[] {a0, a1, a2, a3}); }
    public void glImageTransformParameteriHP(int a0, int a1, int a2) { dispatch("glImageTransformParameteriHP", new Object[] {a0, a1, a2}); }
    public void glImageTransformParameterivHP(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glImageTransformParameterivHP", new Object[] {a0, a1, a2}); }
    public void glImageTransformParameterivHP(int a0, int a1, int[] a2, int a3) { dispatch("glImageTransformParameterivHP", new Object[] {a0, a1, a2, a3}); }
    public void glIndexFuncEXT(int a0, float a1) { dispatch("glIndexFuncEXT", new Object[] {a0, a1}); }
    public void glIndexMask(int a0) { dispatch("glIndexMask", new Object[] {a0}); }
    public void glIndexMaterialEXT(int a0, int a1) { dispatch("glIndexMaterialEXT", new Object[] {a0, a1}); }
    public void glIndexPointer(int a0, int a1, java.nio.Buffer a2) { dispatch("glIndexPointer", new Object[] {a0, a1, a2}); }
    public void glIndexd(double a0) { dispatch("glIndexd", new Object[] {a0}); }
    public void glIndexdv(java.nio.DoubleBuffer a0) { dispatch("glIndexdv", new Object[] {a0}); }
    public void glIndexdv(double[] a0, int a1) { dispatch("glIndexdv", new Object[] {a0, a1}); }
    public void glIndexf(float a0) { dispatch("glIndexf", new Object[] {a0}); }
    public void glIndexfv(java.nio.FloatBuffer a0) { dispatch("glIndexfv", new Object[] {a0}); }
    public void glIndexfv(float[] a0, int a1) { dispatch("glIndexfv", new Object[] {a0, a1}); }
    public void glIndexi(int a0) { dispatch("glIndexi", new Object[] {a0}); }
    public void glIndexiv(java.nio.IntBuffer a0) { dispatch("glIndexiv", new Object[] {a0}); }
    public void glIndexiv(int[] a0, int a1) { dispatch("glIndexiv", new Object[] {a0, a1}); }
    public void glIndexs(short a0) { dispatch("glIndexs", new Object[] {a0}); }
    public void glIndexsv(java.nio.ShortBuffer a0) { dispatch("glIndexsv", new Object[] {a0}); }
    public void glIndexsv(short[] a0, int a1) { dispatch("glIndexsv", new Object[] {a0, a1}); }
    public void glIndexub(byte a0) { dispatch("glIndexub", new Object[] {a0}); }
    public void glIndexubv(java.nio.ByteBuffer a0) { dispatch("glIndexubv", new Object[] {a0}); }
    public void glIndexubv(byte[] a0, int a1) { dispatch("glIndexubv", new Object[] {a0, a1}); }
    public void glInitNames() { dispatch("glInitNames", NONE); }
    public void glInsertComponentEXT(int a0, int a1, int a2) { dispatch("glInsertComponentEXT", new Object[] {a0, a1, a2}); }
    public void glInstrumentsBufferSGIX(int a0, java.nio.IntBuffer a1) { dispatch("glInstrumentsBufferSGIX", new Object[] {a0, a1}); }
    public void glInstrumentsBufferSGIX(int a0, int[] a1, int a2) { dispatch("glInstrumentsBufferSGIX", new Object[] {a0, a1, a2}); }
    public void glInterleavedArrays(int a0, int a1, java.nio.Buffer a2) { dispatch("glInterleavedArrays", new Object[] {a0, a1, a2}); }
    public void glInterleavedArrays(int a0, int a1, long a2) { dispatch("glInterleavedArrays", new Object[] {a0, a1, a2}); }
    public boolean glIsAsyncMarkerSGIX(int a0) { return toBoolean(dispatch("glIsAsyncMarkerSGIX", new Object[] {a0})); }
    public boolean glIsBuffer(int a0) { return toBoolean(dispatch("glIsBuffer", new Object[] {a0})); }
    public boolean glIsBufferARB(int a0) { return toBoolean(dispatch("glIsBufferARB", new Object[] {a0})); }
    public boolean glIsEnabled(int a0) { return toBoolean(dispatch("glIsEnabled", new Object[] {a0})); }
    public boolean glIsEnabledIndexedEXT(int a0, int a1) { return toBoolean(dispatch("glIsEnabledIndexedEXT", new Object[] {a0, a1})); }
    public boolean glIsFenceAPPLE(int a0) { return toBoolean(dispatch("glIsFenceAPPLE", new Object[] {a0})); }
    public boolean glIsFenceNV(int a0) { return toBoolean(dispatch("glIsFenceNV", new Object[] {a0})); }
    public boolean glIsFramebufferEXT(int a0) { return toBoolean(dispatch("glIsFramebufferEXT", new Object[] {a0})); }
    public boolean glIsList(int a0) { return toBoolean(dispatch("glIsList", new Object[] {a0})); }
    public boolean glIsObjectBufferATI(int a0) { return toBoolean(dispatch("glIsObjectBufferATI", new Object[] {a0})); }
    public boolean glIsOcclusionQueryNV(int a0) { return toBoolean(dispatch("glIsOcclusionQueryNV", new Object[] {a0})); }
    public boolean glIsProgram(int a0) { return toBoolean(dispatch("glIsProgram", new Object[] {a0})); }
    public boolean glIsProgramARB(int a0) { return toBoolean(dispatch("glIsProgramARB", new Object[] {a0})); }
    public boolean glIsProgramNV(int a0) { return toBoolean(dispatch("glIsProgramNV", new Object[] {a0})); }
    public boolean glIsQuery(int a0) { return toBoolean(dispatch("glIsQuery", new Object[] {a0})); }
    public boolean glIsQueryARB(int a0) { return toBoolean(dispatch("glIsQueryARB", new Object[] {a0})); }
    public boolean glIsRenderbufferEXT(int a0) { return toBoolean(dispatch("glIsRenderbufferEXT", new Object[] {a0})); }
    public boolean glIsShader(int a0) { return toBoolean(dispatch("glIsShader", new Object[] {a0})); }
    public boolean glIsTexture(int a0) { return toBoolean(dispatch("glIsTexture", new Object[] {a0})); }
    public boolean glIsVariantEnabledEXT(int a0, int a1) { return toBoolean(dispatch("glIsVariantEnabledEXT", new Object[] {a0, a1})); }
    public boolean glIsVertexArrayAPPLE(int a0) { return toBoolean(dispatch("glIsVertexArrayAPPLE", new Object[] {a0})); }
    public boolean glIsVertexAttribEnabledAPPLE(int a0, int a1) { return toBoolean(dispatch("glIsVertexAttribEnabledAPPLE", new Object[] {a0, a1})); }
    public void glLightEnviSGIX(int a0, int a1) { dispatch("glLightEnviSGIX", new Object[] {a0, a1}); }
    public void glLightModelf(int a0, float a1) { dispatch("glLightModelf", new Object[] {a0, a1}); }
    public void glLightModelfv(int a0, java.nio.FloatBuffer a1) { dispatch("glLightModelfv", new Object[] {a0, a1}); }
    public void glLightModelfv(int a0, float[] a1, int a2) { dispatch("glLightModelfv", new Object[] {a0, a1, a2}); }
    public void glLightModeli(int a0, int a1) { dispatch("glLightModeli", new Object[] {a0, a1}); }
    public void glLightModeliv(int a0, java.nio.IntBuffer a1) { dispatch("glLightModeliv", new Object[] {a0, a1}); }
    public void glLightModeliv(int a0, int[] a1, int a2) { dispatch("glLightModeliv", new Object[] {a0, a1, a2}); }
    public void glLightf(int a0, int a1, float a2) { dispatch("glLightf", new Object[] {a0, a1, a2}); }
    public void glLightfv(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glLightfv", new Object[] {a0, a1, a2}); }
    public void glLightfv(int a0, int a1, float[] a2, int a3) { dispatch("glLightfv", new Object[] {a0, a1, a2, a3}); }
    public void glLighti(int a0, int a1, int a2) { dispatch("glLighti", new Object[] {a0, a1, a2}); }
    public void glLightiv(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glLightiv", new Object[] {a0, a1, a2}); }
    public void glLightiv(int a0, int a1, int[] a2, int a3) { dispatch("glLightiv", new Object[] {a0, a1, a2, a3}); }
    public void glLineStipple(int a0, short a1) { dispatch("glLineStipple", new Object[] {a0, a1}); }
    public void glLineWidth(float a0) { dispatch("glLineWidth", new Object[] {a0}); }
    public void glLinkProgram(int a0) { dispatch("glLinkProgram", new Object[] {a0}); }
    public void glLinkProgramARB(int a0) { dispatch("glLinkProgramARB", new Object[] {a0}); }
    public void glListBase(int a0) { dispatch("glListBase", new Object[] {a0}); }
    public void glListParameterfSGIX(int a0, int a1, float a2) { dispatch("glListParameterfSGIX", new Object[] {a0, a1, a2}); }
    public void glListParameterfvSGIX(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glListParameterfvSGIX", new Object[] {a0, a1, a2}); }
    public void glListParameterfvSGIX(int a0, int a1, float[] a2, int a3) { dispatch("glListParameterfvSGIX", new Object[] {a0, a1, a2, a3}); }
    public void glListParameteriSGIX(int a0, int a1, int a2) { dispatch("glListParameteriSGIX", new Object[] {a0, a1, a2}); }
    public void glListParameterivSGIX(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glListParameterivSGIX", new Object[] {a0, a1, a2}); }
    public void glListParameterivSGIX(int a0, int a1, int[] a2, int a3) { dispatch("glListParameterivSGIX", new Object[] {a0, a1, a2, a3}); }
    public void glLoadIdentity() { dispatch("glLoadIdentity", NONE); }
    public void glLoadIdentityDeformationMapSGIX(int a0) { dispatch("glLoadIdentityDeformationMapSGIX", new Object[] {a0}); }
    public void glLoadMatrixd(java.nio.DoubleBuffer a0) { dispatch("glLoadMatrixd", new Object[] {a0}); }
    public void glLoadMatrixd(double[] a0, int a1) { dispatch("glLoadMatrixd", new Object[] {a0, a1}); }
    public void glLoadMatrixf(java.nio.FloatBuffer a0) { dispatch("glLoadMatrixf", new Object[] {a0}); }
    public void glLoadMatrixf(float[] a0, int a1) { dispatch("glLoadMatrixf", new Object[] {a0, a1}); }
    public void glLoadName(int a0) { dispatch("glLoadName", new Object[] {a0}); }
    public void glLoadProgramNV(int a0, int a1, int a2, String a3) { dispatch("glLoadProgramNV", new Object[] {a0, a1, a2, a3}); }
    public void glLoadTransposeMatrixd(java.nio.DoubleBuffer a0) { dispatch("glLoadTransposeMatrixd", new Object[] {a0}); }
    public void glLoadTransposeMatrixd(double[] a0, int a1) { dispatch("glLoadTransposeMatrixd", new Object[] {a0, a1}); }
    public void glLoadTransposeMatrixf(java.nio.FloatBuffer a0) { dispatch("glLoadTransposeMatrixf", new Object[] {a0}); }
    public void glLoadTransposeMatrixf(float[] a0, int a1) { dispatch("glLoadTransposeMatrixf", new Object[] {a0, a1}); }
    public void glLockArraysEXT(int a0, int a1) { dispatch("glLockArraysEXT", new Object[] {a0, a1}); }
    public void glLogicOp(int a0) { dispatch("glLogicOp", new Object[] {a0}); }
    public void glMap1d(int a0, double a1, double a2, int a3, int a4, java.nio.DoubleBuffer a5) { dispatch("glMap1d", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glMap1d(int a0, double a1, double a2, int a3, int a4, double[] a5, int a6) { dispatch("glMap1d", new Object[] {a0, a1, a2, a3, a4, a5, a6}); }
    public void glMap1f(int a0, float a1, float a2, int a3, int a4, java.nio.FloatBuffer a5) { dispatch("glMap1f", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glMap1f(int a0, float a1, float a2, int a3, int a4, float[] a5, int a6) { dispatch("glMap1f", new Object[] {a0, a1, a2, a3, a4, a5, a6}); }
    public void glMap2d(int a0, double a1, double a2, int a3, int a4, double a5, double a6, int a7, int a8, java.nio.DoubleBuffer a9) { dispatch("glMap2d", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9}); }
    public void glMap2d(int a0, double a1, double a2, int a3, int a4, double a5, double a6, int a7, int a8, double[] a9, int a10) { dispatch("glMap2d", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10}); }
    public void glMap2f(int a0, float a1, float a2, int a3, int a4, float a5, float a6, int a7, int a8, java.nio.FloatBuffer a9) { dispatch("glMap2f", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9}); }
    public void glMap2f(int a0, float a1, float a2, int a3, int a4, float a5, float a6, int a7, int a8, float[] a9, int a10) { dispatch("glMap2f", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10}); }
    /**
     * The mapped buffer is whatever dispatch returns, or null when the dispatcher does not handle
     * the call, rather than memory mapped by a driver as in JOGL.
     */
    public java.nio.ByteBuffer glMapBuffer(int a0, int a1) { return (java.nio.ByteBuffer) dispatch("glMapBuffer", new Object[] {a0, a1}); }
    public java.nio.ByteBuffer glMapBufferARB(int a0, int a1) { return (java.nio.ByteBuffer) dispatch("glMapBufferARB", new Object[] {a0, a1}); }
    public void glMapControlPointsNV(int a0, int a1, int a2, int a3, int a4, int a5, int a6, boolean a7, java.nio.Buffer a8) { dispatch("glMapControlPointsNV", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8}); }
    public void glMapGrid1d(int a0, double a1, double a2) { dispatch("glMapGrid1d", new Object[] {a0, a1, a2}); }
    public void glMapGrid1f(int a0, float a1, float a2) { dispatch("glMapGrid1f", new Object[] {a0, a1, a2}); }
    public void glMapGrid2d(int a0, double a1, double a2, int a3, double a4, double a5) { dispatch("glMapGrid2d", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glMapGrid2f(int a0, float a1, float a2, int a3, float a4, float a5) { dispatch("glMapGrid2f", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glMapParameterfvNV(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glMapParameterfvNV", new Object[] {a0, a1, a2}); }
    public void glMapParameterfvNV(int a0, int a1, float[] a2, int a3) { dispatch("glMapParameterfvNV", new Object[] {a0, a1, a2, a3}); }
    public void glMapParameterivNV(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glMapParameterivNV", new Object[] {a0, a1, a2}); }
    public void glMapParameterivNV(int a0, int a1, int[] a2, int a3) { dispatch("glMapParameterivNV", new Object[] {a0, a1, a2, a3}); }
    public void glMapVertexAttrib1dAPPLE(int a0, int a1, double a2, double a3, int a4, int a5, java.nio.DoubleBuffer a6) { dispatch("glMapVertexAttrib1dAPPLE", new Object[] {a0, a1, a2, a3, a4, a5, a6}); }
    public void glMapVertexAttrib1dAPPLE(int a0, int a1, double a2, double a3, int a4, int a5, double[] a6, int a7) { dispatch("glMapVertexAttrib1dAPPLE", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7}); }
    public void glMapVertexAttrib1fAPPLE(int a0, int a1, float a2, float a3, int a4, int a5, java.nio.FloatBuffer a6) { dispatch("glMapVertexAttrib1fAPPLE", new Object[] {a0, a1, a2, a3, a4, a5, a6}); }
    public void glMapVertexAttrib1fAPPLE(int a0, int a1, float a2, float a3, int a4, int a5, float[] a6, int a7) { dispatch("glMapVertexAttrib1fAPPLE", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7}); }
    public void glMapVertexAttrib2dAPPLE(int a0, int a1, double a2, double a3, int a4, int a5, double a6, double a7, int a8, int a9, java.nio.DoubleBuffer a10) { dispatch("glMapVertexAttrib2dAPPLE", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10}); }
    public void glMapVertexAttrib2dAPPLE(int a0, int a1, double a2, double a3, int a4, int a5, double a6, double a7, int a8, int a9, double[] a10, int a11) { dispatch("glMapVertexAttrib2dAPPLE", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11}); }
    public void glMapVertexAttrib2fAPPLE(int a0, int a1, float a2, float a3, int a4, int a5, float a6, float a7, int a8, int a9, java.nio.FloatBuffer a10) { dispatch("glMapVertexAttrib2fAPPLE", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10}); }
    public void glMapVertexAttrib2fAPPLE(int a0, int a1, float a2, float a3, int a4, int a5, float a6, float a7, int a8, int a9, float[] a10, int a11) { dispatch("glMapVertexAttrib2fAPPLE", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11}); }
    public void glMaterialf(int a0, int a1, float a2) { dispatch("glMaterialf", new Object[] {a0, a1, a2}); }
    public void glMaterialfv(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glMaterialfv", new Object[] {a0, a1, a2}); }
    public void glMaterialfv(int a0, int a1, float[] a2, int a3) { dispatch("glMaterialfv", new Object[] {a0, a1, a2, a3}); }
    public void glMateriali(int a0, int a1, int a2) { dispatch("glMateriali", new Object[] {a0, a1, a2}); }
    public void glMaterialiv(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glMaterialiv", new Object[] {a0, a1, a2}); }
    public void glMaterialiv(int a0, int a1, int[] a2, int a3) { dispatch("glMaterialiv", new Object[] {a0, a1, a2, a3}); }
    public void glMatrixIndexPointerARB(int a0, int a1, int a2, java.nio.Buffer a3) { dispatch("glMatrixIndexPointerARB", new Object[] {a0, a1, a2, a3}); }
    public void glMatrixIndexPointerARB(int a0, int a1, int a2, long a3) { dispatch("glMatrixIndexPointerARB", new Object[] {a0, a1, a2, a3}); }
    public void glMatrixIndexubvARB(int a0, java.nio.ByteBuffer a1) { dispatch("glMatrixIndexubvARB", new Object[] {a0, a1}); }
    public void glMatrixIndexubvARB(int a0, byte[] a1, int a2) { dispatch("glMatrixIndexubvARB", new Object[] {a0, a1, a2}); }
    public void glMatrixIndexuivARB(int a0, java.nio.IntBuffer a1) { dispatch("glMatrixIndexuivARB", new Object[] {a0, a1}); }
    public void glMatrixIndexuivARB(int a0, int[] a1, int a2) { dispatch("glMatrixIndexuivARB", new Object[] {a0, a1, a2}); }
    public void glMatrixIndexusvARB(int a0, java.nio.ShortBuffer a1) { dispatch("glMatrixIndexusvARB", new Object[] {a0, a1}); }
    public void glMatrixIndexusvARB(int a0, short[] a1, int a2) { dispatch("glMatrixIndexusvARB", new Object[] {a0, a1, a2}); }
    public void glMatrixMode(int a0) { dispatch("glMatrixMode", new Object[] {a0}); }
    public void glMinmax(int a0, int a1, boolean a2) { dispatch("glMinmax", new Object[] {a0, a1, a2}); }
    public void glMultMatrixd(java.nio.DoubleBuffer a0) { dispatch("glMultMatrixd", new Object[] {a0}); }
    public void glMultMatrixd(double[] a0, int a1) { dispatch("glMultMatrixd", new Object[] {a0, a1}); }
    public void glMultMatrixf(java.nio.FloatBuffer a0) { dispatch("glMultMatrixf", new Object[] {a0}); }
    public void glMultMatrixf(float[] a0, int a1) { dispatch("glMultMatrixf", new Object[] {a0, a1}); }
    public void glMultTransposeMatrixd(java.nio.DoubleBuffer a0) { dispatch("glMultTransposeMatrixd", new Object[] {a0}); }
    public void glMultTransposeMatrixd(double[] a0, int a1) { dispatch("glMultTransposeMatrixd", new Object[] {a0, a1}); }
    public void glMultTransposeMatrixf(java.nio.FloatBuffer a0) { dispatch("glMultTransposeMatrixf", new Object[] {a0}); }
    public void glMultTransposeMatrixf(float[] a0, int a1) { dispatch("glMultTransposeMatrixf", new Object[] {a0, a1}); }
    public void glMultiDrawArrays(int a0, java.nio.IntBuffer a1, java.nio.IntBuffer a2, int a3) { dispatch("glMultiDrawArrays", new Object[] {a0, a1, a2, a3}); }
    public void glMultiDrawArrays(int a0, int[] a1, int a2, int[] a3, int a4, int a5) { dispatch("glMultiDrawArrays", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glMultiDrawArraysEXT(int a0, java.nio.IntBuffer a1, java.nio.IntBuffer a2, int a3) { dispatch("glMultiDrawArraysEXT", new Object[] {a0, a1, a2, a3}); }
    public void glMultiDrawArraysEXT(int a0, int[] a1, int a2, int[] a3, int a4, int a5) { dispatch("glMultiDrawArraysEXT", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glMultiDrawElementArrayAPPLE(int a0, java.nio.IntBuffer a1, java.nio.IntBuffer a2, int a3) { dispatch("glMultiDrawElementArrayAPPLE", new Object[] {a0, a1, a2, a3}); }
    public void glMultiDrawElementArrayAPPLE(int a0, int[] a1, int a2, int[] a3, int a4, int a5) { dispatch("glMultiDrawElementArrayAPPLE", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glMultiDrawElements(int a0, java.nio.IntBuffer a1, int a2, java.nio.Buffer[] a3, int a4) { dispatch("glMultiDrawElements", new Object[] {a0, a1, a2, a3, a4}); }
    public void glMultiDrawElements(int a0, int[] a1, int a2, int a3, java.nio.Buffer[] a4, int a5) { dispatch("glMultiDrawElements", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glMultiDrawElementsEXT(int a0, java.nio.IntBuffer a1, int a2, java.nio.Buffer[] a3, int a4) { dispatch("glMultiDrawElementsEXT", new Object[] {a0, a1, a2, a3, a4}); }
    public void glMultiDrawElementsEXT(int a0, int[] a1, int a2, int a3, java.nio.Buffer[] a4, int a5) { dispatch("glMultiDrawElementsEXT", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glMultiDrawRangeElementArrayAPPLE(int a0, int a1, int a2, java.nio.IntBuffer a3, java.nio.IntBuffer a4, int a5) { dispatch("glMultiDrawRangeElementArrayAPPLE", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glMultiDrawRangeElementArrayAPPLE(int a0, int a1, int a2, int[] a3, int a4, int[] a5, int a6, int a7) { dispatch("glMultiDrawRangeElementArrayAPPLE", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7}); }
    public void glMultiModeDrawArraysIBM(java.nio.IntBuffer a0, java.nio.IntBuffer a1, java.nio.IntBuffer a2, int a3, int a4) { dispatch("glMultiModeDrawArraysIBM", new Object[] {a0, a1, a2, a3, a4}); }
    public void glMultiModeDrawArraysIBM(int[] a0, int a1, int[] a2, int a3, int[] a4, int a5, int a6, int a7) { dispatch("glMultiModeDrawArraysIBM", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7}); }
    public void glMultiModeDrawElementsIBM(java.nio.IntBuffer a0, java.nio.IntBuffer a1, int a2, java.nio.Buffer[] a3, int a4, int a5) { dispatch("glMultiModeDrawElementsIBM", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glMultiModeDrawElementsIBM(int[] a0, int a1, int[] a2, int a3, int a4, java.nio.Buffer[] a5, int a6, int a7) { dispatch("glMultiModeDrawElementsIBM", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7}); }
    public void glMultiTexCoord1d(int a0, double a1) { dispatch("glMultiTexCoord1d", new Object[] {a0, a1}); }
    public void glMultiTexCoord1dv(int a0, java.nio.DoubleBuffer a1) { dispatch("glMultiTexCoord1dv", new Object[] {a0, a1}); }
    public void glMultiTexCoord1dv(int a0, double[] a1, int a2) { dispatch("glMultiTexCoord1dv", new Object[] {a0, a1, a2}); }
    public void glMultiTexCoord1f(int a0, float a1) { dispatch("glMultiTexCoord1f", new Object[] {a0, a1}); }
    public void glMultiTexCoord1fv(int a0, java.nio.FloatBuffer a1) { dispatch("glMultiTexCoord1fv", new Object[] {a0, a1}); }
    public void glMultiTexCoord1fv(int a0, float[] a1, int a2) { dispatch("glMultiTexCoord1fv", new Object[] {a0, a1, a2}); }
    public void glMultiTexCoord1hNV(int a0, short a1) { dispatch("glMultiTexCoord1hNV", new Object[] {a0, a1}); }
    public void glMultiTexCoord1hvNV(int a0, java.nio.ShortBuffer a1) { dispatch("glMultiTexCoord1hvNV", new Object[] {a0, a1}); }
    public void glMultiTexCoord1hvNV(int a0, short[] a1, int a2) { dispatch("glMultiTexCoord1hvNV", new Object[] {a0, a1, a2}); }
    public void glMultiTexCoord1i(int a0, int a1) { dispatch("glMultiTexCoord1i", new Object[] {a0, a1}); }
    public void glMultiTexCoord1iv(int a0, java.nio.IntBuffer a1) { dispatch("glMultiTexCoord1iv", new Object[] {a0, a1}); }
    public void glMultiTexCoord1iv(int a0, int[] a1, int a2) { dispatch("glMultiTexCoord1iv", new Object[] {a0, a1, a2}); }
    public void glMultiTexCoord1s(int a0, short a1) { dispatch("glMultiTexCoord1s", new Object[] {a0, a1}); }
    public void glMultiTexCoord1sv(int a0, java.nio.ShortBuffer a1) { dispatch("glMultiTexCoord1sv", new Object[] {a0, a1}); }
    public void glMultiTexCoord1sv(int a0, short[] a1, int a2) { dispatch("glMultiTexCoord1sv", new Object[] {a0, a1, a2}); }
    public void glMultiTexCoord2d(int a0, double a1, double a2) { dispatch("glMultiTexCoord2d", new Object[] {a0, a1, a2}); }
    public void glMultiTexCoord2dv(int a0, java.nio.DoubleBuffer a1) { dispatch("glMultiTexCoord2dv", new Object[] {a0, a1}); }
    public void glMultiTexCoord2dv(int a0, double[] a1, int a2) { dispatch("glMultiTexCoord2dv", new Object[] {a0, a1, a2}); }
    public void glMultiTexCoord2f(int a0, float a1, float a2) { dispatch("glMultiTexCoord2f", new Object[] {a0, a1, a2}); }
    public void glMultiTexCoord2fv(int a0, java.nio.FloatBuffer a1) { dispatch("glMultiTexCoord2fv", new Object[] {a0, a1}); }
    public void glMultiTexCoord2fv(int a0, float[] a1, int a2) { dispatch("glMultiTexCoord2fv", new Object[] {a0, a1, a2}); }
    public void glMultiTexCoord2hNV(int a0, short a1, short a2) { dispatch("glMultiTexCoord2hNV", new Object[] {a0, a1, a2}); }
    public void glMultiTexCoord2hvNV(int a0, java.nio.ShortBuffer a1) { dispatch("glMultiTexCoord2hvNV", new Object[] {a0, a1}); }
    public void glMultiTexCoord2hvNV(int a0, short[] a1, int a2) { dispatch("glMultiTexCoord2hvNV", new Object[] {a0, a1, a2}); }
    public void glMultiTexCoord2i(int a0, int a1, int a2) { dispatch("glMultiTexCoord2i", new Object[] {a0, a1, a2}); }
    public void glMultiTexCoord2iv(int a0, java.nio.IntBuffer a1) { dispatch("glMultiTexCoord2iv", new Object[] {a0, a1}); }
    public void glMultiTexCoord2iv(int a0, int[] a1, int a2) { dispatch("glMultiTexCoord2iv", new Object[] {a0, a1, a2}); }
    public void glMultiTexCoord2s(int a0, short a1, short a2) { dispatch("glMultiTexCoord2s", new Object[] {a0, a1, a2}); }
    public void glMultiTexCoord2sv(int a0, java.nio.ShortBuffer a1) { dispatch("glMultiTexCoord2sv", new Object[] {a0, a1}); }
    public void glMultiTexCoord2sv(int a0, short[] a1, int a2) { dispatch("glMultiTexCoord2sv", new Object[] {a0, a1, a2}); }
    public void glMultiTexCoord3d(int a0, double a1, double a2, double a3) { dispatch("glMultiTexCoord3d", new Object[] {a0, a1, a2, a3}); }
    public void glMultiTexCoord3dv(int a0, java.nio.DoubleBuffer a1) { dispatch("glMultiTexCoord3dv", new Object[] {a0, a1}); }
    public void glMultiTexCoord3dv(int a0, double[] a1, int a2) { dispatch("glMultiTexCoord3dv", new Object[] {a0, a1, a2}); }
    public void glMultiTexCoord3f(int a0, float a1, float a2, float a3) { dispatch("glMultiTexCoord3f", new Object[] {a0, a1, a2, a3}); }
    public void glMultiTexCoord3fv(int a0, java.nio.FloatBuffer a1) { dispatch("glMultiTexCoord3fv", new Object[] {a0, a1}); }
    public void glMultiTexCoord3fv(int a0, float[] a1, int a2) { dispatch("glMultiTexCoord3fv", new Object[] {a0, a1, a2}); }
    public void glMultiTexCoord3hNV(int a0, short a1, short a2, short a3) { dispatch("glMultiTexCoord3hNV", new Object[] {a0, a1, a2, a3}); }
    public void glMultiTexCoord3hvNV(int a0, java.nio.ShortBuffer a1) { dispatch("glMultiTexCoord3hvNV", new Object[] {a0, a1}); }
    public void glMultiTexCoord3hvNV(int a0, short[] a1, int a2) { dispatch("glMultiTexCoord3hvNV", new Object[] {a0, a1, a2}); }
    public void glMultiTexCoord3i(int a0, int a1, int a2, int a3) { dispatch("glMultiTexCoord3i", new Object[] {a0, a1, a2, a3}); }
    public void glMultiTexCoord3iv(int a0, java.nio.IntBuffer a1) { dispatch("glMultiTexCoord3iv", new Object[] {a0, a1}); }
    public void glMultiTexCoord3iv(int a0, int[] a1, int a2) { dispatch("glMultiTexCoord3iv", new Object[] {a0, a1, a2}); }
    public void glMultiTexCoord3s(int a0, short a1, short a2, short a3) { dispatch("glMultiTexCoord3s", new Object[] {a0, a1, a2, a3}); }
    public void glMultiTexCoord3sv(int a0, java.nio.ShortBuffer a1) { dispatch("glMultiTexCoord3sv", new Object[] {a0, a1}); }
    public void glMultiTexCoord3sv(int a0, short[] a1, int a2) { dispatch("glMultiTexCoord3sv", new Object[] {a0, a1, a2}); }
    public void glMultiTexCoord4d(int a0, double a1, double a2, double a3, double a4) { dispatch("glMultiTexCoord4d", new Object[] {a0, a1, a2, a3, a4}); }
    public void glMultiTexCoord4dv(int a0, java.nio.DoubleBuffer a1) { dispatch("glMultiTexCoord4dv", new Object[] {a0, a1}); }
    public void glMultiTexCoord4dv(int a0, double[] a1, int a2) { dispatch("glMultiTexCoord4dv", new Object[] {a0, a1, a2}); }
    public void glMultiTexCoord4f(int a0, float a1, float a2, float a3, float a4) { dispatch("glMultiTexCoord4f", new Object[] {a0, a1, a2, a3, a4}); }
    public void glMultiTexCoord4fv(int a0, java.nio.FloatBuffer a1) { dispatch("glMultiTexCoord4fv", new Object[] {a0, a1}); }
    public void glMultiTexCoord4fv(int a0, float[] a1, int a2) { dispatch("glMultiTexCoord4fv", new Object[] {a0, a1, a2}); }
    public void glMultiTexCoord4hNV(int a0, short a1, short a2, short a3, short a4) { dispatch("glMultiTexCoord4hNV", new Object[] {a0, a1, a2, a3, a4}); }
    public void glMultiTexCoord4hvNV(int a0, java.nio.ShortBuffer a1) { dispatch("glMultiTexCoord4hvNV", new Object[] {a0, a1}); }
    public void glMultiTexCoord4hvNV(int a0, short[] a1, int a2) { dispatch("glMultiTexCoord4hvNV", new Object[] {a0, a1, a2}); }
    public void glMultiTexCoord4i(int a0, int a1, int a2, int a3, int a4) { dispatch("glMultiTexCoord4i", new Object[] {a0, a1, a2, a3, a4}); }
    public void glMultiTexCoord4iv(int a0, java.nio.IntBuffer a1) { dispatch("glMultiTexCoord4iv", new Object[] {a0, a1}); }
    public void glMultiTexCoord4iv(int a0, int[] a1, int a2) { dispatch("glMultiTexCoord4iv", new Object[] {a0, a1, a2}); }
    public void glMultiTexCoord4s(int a0, short a1, short a2, short a3, short a4) { dispatch("glMultiTexCoord4s", new Object[] {a0, a1, a2, a3, a4}); }
    public void glMultiTexCoord4sv(int a0, java.nio.ShortBuffer a1) { dispatch("glMultiTexCoord4sv", new Object[] {a0, a1}); }
    public void glMultiTexCoord4sv(int a0, short[] a1, int a2) { dispatch("glMultiTexCoord4sv", new Object[] {a0, a1, a2}); }
    public int glNewBufferRegion(int a0) { return toInt(dispatch("glNewBufferRegion", new Object[] {a0})); }
    public void glNewList(int a0, int a1) { dispatch("glNewList", new Object[] {a0, a1}); }
    public int glNewObjectBufferATI(int a0, java.nio.Buffer a1, int a2) { return toInt(dispatch("glNewObjectBufferATI", new Object[] {a0, a1, a2})); }
    public void glNormal3b(byte a0, byte a1, byte a2) { dispatch("glNormal3b", new Object[] {a0, a1, a2}); }
    public void glNormal3bv(java.nio.ByteBuffer a0) { dispatch("glNormal3bv", new Object[] {a0}); }
    public void glNormal3bv(byte[] a0, int a1) { dispatch("glNormal3bv", new Object[] {a0, a1}); }
    public void glNormal3d(double a0, double a1, double a2) { dispatch("glNormal3d", new Object[] {a0, a1, a2}); }
    public void glNormal3dv(java.nio.DoubleBuffer a0) { dispatch("glNormal3dv", new Object[] {a0}); }
    public void glNormal3dv(double[] a0, int a1) { dispatch("glNormal3dv", new Object[] {a0, a1}); }
    public void glNormal3f(float a0, float a1, float a2) { dispatch("glNormal3f", new Object[] {a0, a1, a2}); }
    public void glNormal3fVertex3fSUN(float a0, float a1, float a2, float a3, float a4, float a5) { dispatch("glNormal3fVertex3fSUN", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glNormal3fVertex3fvSUN(java.nio.FloatBuffer a0, java.nio.FloatBuffer a1) { dispatch("glNormal3fVertex3fvSUN", new Object[] {a0, a1}); }
    public void glNormal3fVertex3fvSUN(float[] a0, int a1, float[] a2, int a3) { dispatch("glNormal3fVertex3fvSUN", new Object[] {a0, a1, a2, a3}); }
    public void glNormal3fv(java.nio.FloatBuffer a0) { dispatch("glNormal3fv", new Object[] {a0}); }
    public void glNormal3fv(float[] a0, int a1) { dispatch("glNormal3fv", new Object[] {a0, a1}); }
    public void glNormal3hNV(short a0, short a1, short a2) { dispatch("glNormal3hNV", new Object[] {a0, a1, a2}); }
    public void glNormal3hvNV(java.nio.ShortBuffer a0) { dispatch("glNormal3hvNV", new Object[] {a0}); }
    public void glNormal3hvNV(short[] a0, int a1) { dispatch("glNormal3hvNV", new Object[] {a0, a1}); }
    public void glNormal3i(int a0, int a1, int a2) { dispatch("glNormal3i", new Object[] {a0, a1, a2}); }
    public void glNormal3iv(java.nio.IntBuffer a0) { dispatch("glNormal3iv", new Object[] {a0}); }
    public void glNormal3iv(int[] a0, int a1) { dispatch("glNormal3iv", new Object[] {a0, a1}); }
    public void glNormal3s(short a0, short a1, short a2) { dispatch("glNormal3s", new Object[] {a0, a1, a2}); }
    public void glNormal3sv(java.nio.ShortBuffer a0) { dispatch("glNormal3sv", new Object[] {a0}); }
    public void glNormal3sv(short[] a0, int a1) { dispatch("glNormal3sv", new Object[] {a0, a1}); }
    public void glNormalPointer(int a0, int a1, java.nio.Buffer a2) { dispatch("glNormalPointer", new Object[] {a0, a1, a2}); }
    public void glNormalPointer(int a0, int a1, long a2) { dispatch("glNormalPointer", new Object[] {a0, a1, a2}); }
    public void glNormalStream3bATI(int a0, byte a1, byte a2, byte a3) { dispatch("glNormalStream3bATI", new Object[] {a0, a1, a2, a3}); }
    public void glNormalStream3bvATI(int a0, java.nio.ByteBuffer a1) { dispatch("glNormalStream3bvATI", new Object[] {a0, a1}); }
    public void glNormalStream3bvATI(int a0, byte[] a1, int a2) { dispatch("glNormalStream3bvATI", new Object[] {a0, a1, a2}); }
    public void glNormalStream3dATI(int a0, double a1, double a2, double a3) { dispatch("glNormalStream3dATI", new Object[] {a0, a1, a2, a3}); }
    public void glNormalStream3dvATI(int a0, java.nio.DoubleBuffer a1) { dispatch("glNormalStream3dvATI", new Object[] {a0, a1}); }
    public void glNormalStream3dvATI(int a0, double[] a1, int a2) { dispatch("glNormalStream3dvATI", new Object[] {a0, a1, a2}); }
    public void glNormalStream3fATI(int a0, float a1, float a2, float a3) { dispatch("glNormalStream3fATI", new Object[] {a0, a1, a2, a3}); }
    public void glNormalStream3fvATI(int a0, java.nio.FloatBuffer a1) { dispatch("glNormalStream3fvATI", new Object[] {a0, a1}); }
    public void glNormalStream3fvATI(int a0, float[] a1, int a2) { dispatch("glNormalStream3fvATI", new Object[] {a0, a1, a2}); }
    public void glNormalStream3iATI(int a0, int a1, int a2, int a3) { dispatch("glNormalStream3iATI", new Object[] {a0, a1, a2, a3}); }
    public void glNormalStream3ivATI(int a0, java.nio.IntBuffer a1) { dispatch("glNormalStream3ivATI", new Object[] {a0, a1}); }
    public void glNormalStream3ivATI(int a0, int[] a1, int a2) { dispatch("glNormalStream3ivATI", new Object[] {a0, a1, a2}); }
    public void glNormalStream3sATI(int a0, short a1, short a2, short a3) { dispatch("glNormalStream3sATI", new Object[] {a0, a1, a2, a3}); }
    public void glNormalStream3svATI(int a0, java.nio.ShortBuffer a1) { dispatch("glNormalStream3svATI", new Object[] {a0, a1}); }
    public void glNormalStream3svATI(int a0, short[] a1, int a2) { dispatch("glNormalStream3svATI", new Object[] {a0, a1, a2}); }
    public void glOrtho(double a0, double a1, double a2, double a3, double a4, double a5) { dispatch("glOrtho", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glPNTrianglesfATI(int a0, float a1) { dispatch("glPNTrianglesfATI", new Object[] {a0, a1}); }
    public void glPNTrianglesiATI(int a0, int a1) { dispatch("glPNTrianglesiATI", new Object[] {a0, a1}); }
    public void glPassTexCoordATI(int a0, int a1, int a2) { dispatch("glPassTexCoordATI", new Object[] {a0, a1, a2}); }
    public void glPassThrough(float a0) { dispatch("glPassThrough", new Object[] {a0}); }
    public void glPixelDataRangeNV(int a0, int a1, java.nio.Buffer a2) { dispatch("glPixelDataRangeNV", new Object[] {a0, a1, a2}); }
    public void glPixelMapfv(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glPixelMapfv", new Object[] {a0, a1, a2}); }
    public void glPixelMapfv(int a0, int a1, float[] a2, int a3) { dispatch("glPixelMapfv", new Object[] {a0, a1, a2, a3}); }
    public void glPixelMapfv(int a0, int a1, long a2) { dispatch("glPixelMapfv", new Object[] {a0, a1, a2}); }
    public void glPixelMapuiv(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glPixelMapuiv", new Object[] {a0, a1, a2}); }
    public void glPixelMapuiv(int a0, int a1, int[] a2, int a3) { dispatch("glPixelMapuiv", new Object[] {a0, a1, a2, a3}); }
    public void glPixelMapuiv(int a0, int a1, long a2) { dispatch("glPixelMapuiv", new Object[] {a0, a1, a2}); }
    public void glPixelMapusv(int a0, int a1, java.nio.ShortBuffer a2) { dispatch("glPixelMapusv", new Object[] {a0, a1, a2}); }
    public void glPixelMapusv(int a0, int a1, short[] a2, int a3) { dispatch("glPixelMapusv", new Object[] {a0, a1, a2, a3}); }
    public void glPixelMapusv(int a0, int a1, long a2) { dispatch("glPixelMapusv", new Object[] {a0, a1, a2}); }
    public void glPixelStoref(int a0, float a1) { dispatch("glPixelStoref", new Object[] {a0, a1}); }
    public void glPixelStorei(int a0, int a1) { dispatch("glPixelStorei", new Object[] {a0, a1}); }
    public void glPixelTexGenParameterfSGIS(int a0, float a1) { dispatch("glPixelTexGenParameterfSGIS", new Object[] {a0, a1}); }
    public void glPixelTexGenParameterfvSGIS(int a0, java.nio.FloatBuffer a1) { dispatch("glPixelTexGenParameterfvSGIS", new Object[] {a0, a1}); }
    public void glPixelTexGenParameterfvSGIS(int a0, float[] a1, int a2) { dispatch("glPixelTexGenParameterfvSGIS", new Object[] {a0, a1, a2}); }
    public void glPixelTexGenParameteriSGIS(int a0, int a1) { dispatch("glPixelTexGenParameteriSGIS", new Object[] {a0, a1}); }
    public void glPixelTexGenParameterivSGIS(int a0, java.nio.IntBuffer a1) { dispatch("glPixelTexGenParameterivSGIS", new Object[] {a0, a1}); }
    public void glPixelTexGenParameterivSGIS(int a0, int[] a1, int a2) { dispatch("glPixelTexGenParameterivSGIS", new Object[] {a0, a1, a2}); }
    public void glPixelTexGenSGIX(int a0) { dispatch("glPixelTexGenSGIX", new Object[] {a0}); }
    public void glPixelTransferf(int a0, float a1) { dispatch("glPixelTransferf", new Object[] {a0, a1}); }
    public void glPixelTransferi(int a0, int a1) { dispatch("glPixelTransferi", new Object[] {a0, a1}); }
    public void glPixelTransformParameterfEXT(int a0, int a1, float a2) { dispatch("glPixelTransformParameterfEXT", new Object[] {a0, a1, a2}); }
    public void glPixelTransformParameterfvEXT(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glPixelTransformParameterfvEXT", new Object[] {a0, a1, a2}); }
    public void glPixelTransformParameterfvEXT(int a0, int a1, float[] a2, int a3) { dispatch("glPixelTransformParameterfvEXT", new Object[] {a0, a1, a2, a3}); }
    public void glPixelTransformParameteriEXT(int a0, int a1, int a2) { dispatch("glPixelTransformParameteriEXT", new Object[] {a0, a1, a2}); }
    public void glPixelTransformParameterivEXT(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glPixelTransformParameterivEXT", new Object[] {a0, a1, a2}); }
    public void glPixelTransformParameterivEXT(int a0, int a1, int[] a2, int a3) { dispatch("glPixelTransformParameterivEXT", new Object[] {a0, a1, a2, a3}); }
    public void glPixelZoom(float a0, float a1) { dispatch("glPixelZoom", new Object[] {a0, a1}); }
    public void glPointParameterf(int a0, float a1) { dispatch("glPointParameterf", new Object[] {a0, a1}); }
    public void glPointParameterfARB(int a0, float a1) { dispatch("glPointParameterfARB", new Object[] {a0, a1}); }
    public void glPointParameterfEXT(int a0, float a1) { dispatch("glPointParameterfEXT", new Object[] {a0, a1}); }
    public void glPointParameterfSGIS(int a0, float a1) { dispatch("glPointParameterfSGIS", new Object[] {a0, a1}); }
    public void glPointParameterfv(int a0, java.nio.FloatBuffer a1) { dispatch("glPointParameterfv", new Object[] {a0, a1}); }
    public void glPointParameterfv(int a0, float[] a1, int a2) { dispatch("glPointParameterfv", new Object[] {a0, a1, a2}); }
    public void glPointParameterfvARB(int a0, java.nio.FloatBuffer a1) { dispatch("glPointParameterfvARB", new Object[] {a0, a1}); }
    public void glPointParameterfvARB(int a0, float[] a1, int a2) { dispatch("glPointParameterfvARB", new Object[] {a0, a1, a2}); }
    public void glPointParameterfvEXT(int a0, java.nio.FloatBuffer a1) { dispatch("glPointParameterfvEXT", new Object[] {a0, a1}); }
    public void glPointParameterfvEXT(int a0, float[] a1, int a2) { dispatch("glPointParameterfvEXT", new Object[] {a0, a1, a2}); }
    public void glPointParameterfvSGIS(int a0, java.nio.FloatBuffer a1) { dispatch("glPointParameterfvSGIS", new Object[] {a0, a1}); }
    public void glPointParameterfvSGIS(int a0, float[] a1, int a2) { dispatch("glPointParameterfvSGIS", new Object[] {a0, a1, a2}); }
    public void glPointParameteri(int a0, int a1) { dispatch("glPointParameteri", new Object[] {a0, a1}); }
    public void glPointParameteriNV(int a0, int a1) { dispatch("glPointParameteriNV", new Object[] {a0, a1}); }
    public void glPointParameteriv(int a0, java.nio.IntBuffer a1) { dispatch("glPointParameteriv", new Object[] {a0, a1}); }
    public void glPointParameteriv(int a0, int[] a1, int a2) { dispatch("glPointParameteriv", new Object[] {a0, a1, a2}); }
    public void glPointParameterivNV(int a0, java.nio.IntBuffer a1) { dispatch("glPointParameterivNV", new Object[] {a0, a1}); }
    public void glPointParameterivNV(int a0, int[] a1, int a2) { dispatch("glPointParameterivNV", new Object[] {a0, a1, a2}); }
    public void glPointSize(float a0) { dispatch("glPointSize", new Object[] {a0}); }
    public int glPollAsyncSGIX(java.nio.IntBuffer a0) { return toInt(dispatch("glPollAsyncSGIX", new Object[] {a0})); }
    public int glPollAsyncSGIX(int[] a0, int a1) { return toInt(dispatch("glPollAsyncSGIX", new Object[] {a0, a1})); }
    public int glPollInstrumentsSGIX(java.nio.IntBuffer a0) { return toInt(dispatch("glPollInstrumentsSGIX", new Object[] {a0})); }
    public int glPollInstrumentsSGIX(int[] a0, int a1) { return toInt(dispatch("glPollInstrumentsSGIX", new Object[] {a0, a1})); }
    public void glPolygonMode(int a0, int a1) { dispatch("glPolygonMode", new Object[] {a0, a1}); }
    public void glPolygonOffset(float a0, float a1) { dispatch("glPolygonOffset", new Object[] {a0, a1}); }
    public void glPolygonStipple(java.nio.ByteBuffer a0) { dispatch("glPolygonStipple", new Object[] {a0}); }
    public void glPolygonStipple(byte[] a0, int a1) { dispatch("glPolygonStipple", new Object[] {a0, a1}); }
    public void glPolygonStipple(long a0) { dispatch("glPolygonStipple", new Object[] {a0}); }
    public void glPopAttrib() { dispatch("glPopAttrib", NONE); }
    public void glPopClientAttrib() { dispatch("glPopClientAttrib", NONE); }
    public void glPopMatrix() { dispatch("glPopMatrix", NONE); }
    public void glPopName() { dispatch("glPopName", NONE); }
    public void glPrimitiveRestartIndexNV(int a0) { dispatch("glPrimitiveRestartIndexNV", new Object[] {a0}); }
    public void glPrimitiveRestartNV() { dispatch("glPrimitiveRestartNV", NONE); }
    public void glPrioritizeTextures(int a0, java.nio.IntBuffer a1, java.nio.FloatBuffer a2) { dispatch("glPrioritizeTextures", new Object[] {a0, a1, a2}); }
    public void glPrioritizeTextures(int a0, int[] a1, int a2, float[] a3, int a4) { dispatch("glPrioritizeTextures", new Object[] {a0, a1, a2, a3, a4}); }
    public void glProgramBufferParametersIivNV(int a0, int a1, int a2, int a3, java.nio.IntBuffer a4) { dispatch("glProgramBufferParametersIivNV", new Object[] {a0, a1, a2, a3, a4}); }
    public void glProgramBufferParametersIivNV(int a0, int a1, int a2, int a3, int[] a4, int a5) { dispatch("glProgramBufferParametersIivNV", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glProgramBufferParametersIuivNV(int a0, int a1, int a2, int a3, java.nio.IntBuffer a4) { dispatch("glProgramBufferParametersIuivNV", new Object[] {a0, a1, a2, a3, a4}); }
    public void glProgramBufferParametersIuivNV(int a0, int a1, int a2, int a3, int[] a4, int a5) { dispatch("glProgramBufferParametersIuivNV", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glProgramBufferParametersfvNV(int a0, int a1, int a2, int a3, java.nio.FloatBuffer a4) { dispatch("glProgramBufferParametersfvNV", new Object[] {a0, a1, a2, a3, a4}); }
    public void glProgramBufferParametersfvNV(int a0, int a1, int a2, int a3, float[] a4, int a5) { dispatch("glProgramBufferParametersfvNV", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glProgramEnvParameter4dARB(int a0, int a1, double a2, double a3, double a4, double a5) { dispatch("glProgramEnvParameter4dARB", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glProgramEnvParameter4dvARB(int a0, int a1, java.nio.DoubleBuffer a2) { dispatch("glProgramEnvParameter4dvARB", new Object[] {a0, a1, a2}); }
    public void glProgramEnvParameter4dvARB(int a0, int a1, double[] a2, int a3) { dispatch("glProgramEnvParameter4dvARB", new Object[] {a0, a1, a2, a3}); }
    public void glProgramEnvParameter4fARB(int a0, int a1, float a2, float a3, float a4, float a5) { dispatch("glProgramEnvParameter4fARB", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glProgramEnvParameter4fvARB(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glProgramEnvParameter4fvARB", new Object[] {a0, a1, a2}); }
    public void glProgramEnvParameter4fvARB(int a0, int a1, float[] a2, int a3) { dispatch("glProgramEnvParameter4fvARB", new Object[] {a0, a1, a2, a3}); }
    public void glProgramEnvParameterI4iNV(int a0, int a1, int a2, int a3, int a4, int a5) { dispatch("glProgramEnvParameterI4iNV", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glProgramEnvParameterI4ivNV(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glProgramEnvParameterI4ivNV", new Object[] {a0, a1, a2}); }
    public void glProgramEnvParameterI4ivNV(int a0, int a1, int[] a2, int a3) { dispatch("glProgramEnvParameterI4ivNV", new Object[] {a0, a1, a2, a3}); }
    public void glProgramEnvParameterI4uiNV(int a0, int a1, int a2, int a3, int a4, int a5) { dispatch("glProgramEnvParameterI4uiNV", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glProgramEnvParameterI4uivNV(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glProgramEnvParameterI4uivNV", new Object[] {a0, a1, a2}); }
    public void glProgramEnvParameterI4uivNV(int a0, int a1, int[] a2, int a3) { dispatch("glProgramEnvParameterI4uivNV", new Object[] {a0, a1, a2, a3}); }
    public void glProgramEnvParameters4fvEXT(int a0, int a1, int a2, java.nio.FloatBuffer a3) { dispatch("glProgramEnvParameters4fvEXT", new Object[] {a0, a1, a2, a3}); }
    public void glProgramEnvParameters4fvEXT(int a0, int a1, int a2, float[] a3, int a4) { dispatch("glProgramEnvParameters4fvEXT", new Object[] {a0, a1, a2, a3, a4}); }
    public void glProgramEnvParametersI4ivNV(int a0, int a1, int a2, java.nio.IntBuffer a3) { dispatch("glProgramEnvParametersI4ivNV", new Object[] {a0, a1, a2, a3}); }
    public void glProgramEnvParametersI4ivNV(int a0, int a1, int a2, int[] a3, int a4) { dispatch("glProgramEnvParametersI4ivNV", new Object[] {a0, a1, a2, a3, a4}); }
    public void glProgramEnvParametersI4uivNV(int a0, int a1, int a2, java.nio.IntBuffer a3) { dispatch("glProgramEnvParametersI4uivNV", new Object[] {a0, a1, a2, a3}); }
    public void glProgramEnvParametersI4uivNV(int a0, int a1, int a2, int[] a3, int a4) { dispatch("glProgramEnvParametersI4uivNV", new Object[] {a0, a1, a2, a3, a4}); }
    public void glProgramLocalParameter4dARB(int a0, int a1, double a2, double a3, double a4, double a5) { dispatch("glProgramLocalParameter4dARB", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glProgramLocalParameter4dvARB(int a0, int a1, java.nio.DoubleBuffer a2) { dispatch("glProgramLocalParameter4dvARB", new Object[] {a0, a1, a2}); }
    public void glProgramLocalParameter4dvARB(int a0, int a1, double[] a2, int a3) { dispatch("glProgramLocalParameter4dvARB", new Object[] {a0, a1, a2, a3}); }
    public void glProgramLocalParameter4fARB(int a0, int a1, float a2, float a3, float a4, float a5) { dispatch("glProgramLocalParameter4fARB", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glProgramLocalParameter4fvARB(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glProgramLocalParameter4fvARB", new Object[] {a0, a1, a2}); }
    public void glProgramLocalParameter4fvARB(int a0, int a1, float[] a2, int a3) { dispatch("glProgramLocalParameter4fvARB", new Object[] {a0, a1, a2, a3}); }
    public void glProgramLocalParameterI4iNV(int a0, int a1, int a2, int a3, int a4, int a5) { dispatch("glProgramLocalParameterI4iNV", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glProgramLocalParameterI4ivNV(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glProgramLocalParameterI4ivNV", new Object[] {a0, a1, a2}); }
    public void glProgramLocalParameterI4ivNV(int a0, int a1, int[] a2, int a3) { dispatch("glProgramLocalParameterI4ivNV", new Object[] {a0, a1, a2, a3}); }
    public void glProgramLocalParameterI4uiNV(int a0, int a1, int a2, int a3, int a4, int a5) { dispatch("glProgramLocalParameterI4uiNV", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glProgramLocalParameterI4uivNV(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glProgramLocalParameterI4uivNV", new Object[] {a0, a1, a2}); }
    public void glProgramLocalParameterI4uivNV(int a0, int a1, int[] a2, int a3) { dispatch("glProgramLocalParameterI4uivNV", new Object[] {a0, a1, a2, a3}); }
    public void glProgramLocalParameters4fvEXT(int a0, int a1, int a2, java.nio.FloatBuffer a3) { dispatch("glProgramLocalParameters4fvEXT", new Object[] {a0, a1, a2, a3}); }
    public void glProgramLocalParameters4fvEXT(int a0, int a1, int a2, float[] a3, int a4) { dispatch("glProgramLocalParameters4fvEXT", new Object[] {a0, a1, a2, a3, a4}); }
    public void glProgramLocalParametersI4ivNV(int a0, int a1, int a2, java.nio.IntBuffer a3) { dispatch("glProgramLocalParametersI4ivNV", new Object[] {a0, a1, a2, a3}); }
    public void glProgramLocalParametersI4ivNV(int a0, int a1, int a2, int[] a3, int a4) { dispatch("glProgramLocalParametersI4ivNV", new Object[] {a0, a1, a2, a3, a4}); }
    public void glProgramLocalParametersI4uivNV(int a0, int a1, int a2, java.nio.IntBuffer a3) { dispatch("glProgramLocalParametersI4uivNV", new Object[] {a0, a1, a2, a3}); }
    public void glProgramLocalParametersI4uivNV(int a0, int a1, int a2, int[] a3, int a4) { dispatch("glProgramLocalParametersI4uivNV", new Object[] {a0, a1, a2, a3, a4}); }
    public void glProgramNamedParameter4dNV(int a0, int a1, String a2, double a3, double a4, double a5, double a6) { dispatch("glProgramNamedParameter4dNV", new Object[] {a0, a1, a2, a3, a4, a5, a6}); }
    public void glProgramNamedParameter4dvNV(int a0, int a1, String a2, java.nio.DoubleBuffer a3) { dispatch("glProgramNamedParameter4dvNV", new Object[] {a0, a1, a2, a3}); }
    public void glProgramNamedParameter4dvNV(int a0, int a1, String a2, double[] a3, int a4) { dispatch("glProgramNamedParameter4dvNV", new Object[] {a0, a1, a2, a3, a4}); }
    public void glProgramNamedParameter4fNV(int a0, int a1, String a2, float a3, float a4, float a5, float a6) { dispatch("glProgramNamedParameter4fNV", new Object[] {a0, a1, a2, a3, a4, a5, a6}); }
    public void glProgramNamedParameter4fvNV(int a0, int a1, String a2, java.nio.FloatBuffer a3) { dispatch("glProgramNamedParameter4fvNV", new Object[] {a0, a1, a2, a3}); }
    public void glProgramNamedParameter4fvNV(int a0, int a1, String a2, float[] a3, int a4) { dispatch("glProgramNamedParameter4fvNV", new Object[] {a0, a1, a2, a3, a4}); }
    public void glProgramParameter4dNV(int a0, int a1, double a2, double a3, double a4, double a5) { dispatch("glProgramParameter4dNV", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glProgramParameter4dvNV(int a0, int a1, java.nio.DoubleBuffer a2) { dispatch("glProgramParameter4dvNV", new Object[] {a0, a1, a2}); }
    public void glProgramParameter4dvNV(int a0, int a1, double[] a2, int a3) { dispatch("glProgramParameter4dvNV", new Object[] {a0, a1, a2, a3}); }
    public void glProgramParameter4fNV(int a0, int a1, float a2, float a3, float a4, float a5) { dispatch("glProgramParameter4fNV", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glProgramParameter4fvNV(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glProgramParameter4fvNV", new Object[] {a0, a1, a2}); }
    public void glProgramParameter4fvNV(int a0, int a1, float[] a2, int a3) { dispatch("glProgramParameter4fvNV", new Object[] {a0, a1, a2, a3}); }
    public void glProgramParameteriEXT(int a0, int a1, int a2) { dispatch("glProgramParameteriEXT", new Object[] {a0, a1, a2}); }
    public void glProgramParameters4dvNV(int a0, int a1, int a2, java.nio.DoubleBuffer a3) { dispatch("glProgramParameters4dvNV", new Object[] {a0, a1, a2, a3}); }
    public void glProgramParameters4dvNV(int a0, int a1, int a2, double[] a3, int a4) { dispatch("glProgramParameters4dvNV", new Object[] {a0, a1, a2, a3, a4}); }
    public void glProgramParameters4fvNV(int a0, int a1, int a2, java.nio.FloatBuffer a3) { dispatch("glProgramParameters4fvNV", new Object[] {a0, a1, a2, a3}); }
    public void glProgramParameters4fvNV(int a0, int a1, int a2, float[] a3, int a4) { dispatch("glProgramParameters4fvNV", new Object[] {a0, a1, a2, a3, a4}); }
    public void glProgramStringARB(int a0, int a1, int a2, String a3) { dispatch("glProgramStringARB", new Object[] {a0, a1, a2, a3}); }
    public void glProgramVertexLimitNV(int a0, int a1) { dispatch("glProgramVertexLimitNV", new Object[] {a0, a1}); }
    public void glPushAttrib(int a0) { dispatch("glPushAttrib", new Object[] {a0}); }
    public void glPushClientAttrib(int a0) { dispatch("glPushClientAttrib", new Object[] {a0}); }
    public void glPushMatrix() { dispatch("glPushMatrix", NONE); }
    public void glPushName(int a0) { dispatch("glPushName", new Object[] {a0}); }
    public void glRasterPos2d(double a0, double a1) { dispatch("glRasterPos2d", new Object[] {a0, a1}); }
    public void glRasterPos2dv(java.nio.DoubleBuffer a0) { dispatch("glRasterPos2dv", new Object[] {a0}); }
    public void glRasterPos2dv(double[] a0, int a1) { dispatch("glRasterPos2dv", new Object[] {a0, a1}); }
    public void glRasterPos2f(float a0, float a1) { dispatch("glRasterPos2f", new Object[] {a0, a1}); }
    public void glRasterPos2fv(java.nio.FloatBuffer a0) { dispatch("glRasterPos2fv", new Object[] {a0}); }
    public void glRasterPos2fv(float[] a0, int a1) { dispatch("glRasterPos2fv", new Object[] {a0, a1}); }
    public void glRasterPos2i(int a0, int a1) { dispatch("glRasterPos2i", new Object[] {a0, a1}); }
    public void glRasterPos2iv(java.nio.IntBuffer a0) { dispatch("glRasterPos2iv", new Object[] {a0}); }
    public void glRasterPos2iv(int[] a0, int a1) { dispatch("glRasterPos2iv", new Object[] {a0, a1}); }
    public void glRasterPos2s(short a0, short a1) { dispatch("glRasterPos2s", new Object[] {a0, a1}); }
    public void glRasterPos2sv(java.nio.ShortBuffer a0) { dispatch("glRasterPos2sv", new Object[] {a0}); }
    public void glRasterPos2sv(short[] a0, int a1) { dispatch("glRasterPos2sv", new Object[] {a0, a1}); }
    public void glRasterPos3d(double a0, double a1, double a2) { dispatch("glRasterPos3d", new Object[] {a0, a1, a2}); }
    public void glRasterPos3dv(java.nio.DoubleBuffer a0) { dispatch("glRasterPos3dv", new Object[] {a0}); }
    public void glRasterPos3dv(double[] a0, int a1) { dispatch("glRasterPos3dv", new Object[] {a0, a1}); }
    public void glRasterPos3f(float a0, float a1, float a2) { dispatch("glRasterPos3f", new Object[] {a0, a1, a2}); }
    public void glRasterPos3fv(java.nio.FloatBuffer a0) { dispatch("glRasterPos3fv", new Object[] {a0}); }
    public void glRasterPos3fv(float[] a0, int a1) { dispatch("glRasterPos3fv", new Object[] {a0, a1}); }
    public void glRasterPos3i(int a0, int a1, int a2) { dispatch("glRasterPos3i", new Object[] {a0, a1, a2}); }
    public void glRasterPos3iv(java.nio.IntBuffer a0) { dispatch("glRasterPos3iv", new Object[] {a0}); }
    public void glRasterPos3iv(int[] a0, int a1) { dispatch("glRasterPos3iv", new Object[] {a0, a1}); }
    public void glRasterPos3s(short a0, short a1, short a2) { dispatch("glRasterPos3s", new Object[] {a0, a1, a2}); }
    public void glRasterPos3sv(java.nio.ShortBuffer a0) { dispatch("glRasterPos3sv", new Object[] {a0}); }
    public void glRasterPos3sv(short[] a0, int a1) { dispatch("glRasterPos3sv", new Object[] {a0, a1}); }
    public void glRasterPos4d(double a0, double a1, double a2, double a3) { dispatch("glRasterPos4d", new Object[] {a0, a1, a2, a3}); }
    public void glRasterPos4dv(java.nio.DoubleBuffer a0) { dispatch("glRasterPos4dv", new Object[] {a0}); }
    public void glRasterPos4dv(double[] a0, int a1) { dispatch("glRasterPos4dv", new Object[] {a0, a1}); }
    public void glRasterPos4f(float a0, float a1, float a2, float a3) { dispatch("glRasterPos4f", new Object[] {a0, a1, a2, a3}); }
    public void glRasterPos4fv(java.nio.FloatBuffer a0) { dispatch("glRasterPos4fv", new Object[] {a0}); }
    public void glRasterPos4fv(float[] a0, int a1) { dispatch("glRasterPos4fv", new Object[] {a0, a1}); }
    public void glRasterPos4i(int a0, int a1, int a2, int a3) { dispatch("glRasterPos4i", new Object[] {a0, a1, a2, a3}); }
    public void glRasterPos4iv(java.nio.IntBuffer a0) { dispatch("glRasterPos4iv", new Object[] {a0}); }
    public void glRasterPos4iv(int[] a0, int a1) { dispatch("glRasterPos4iv", new Object[] {a0, a1}); }
    public void glRasterPos4s(short a0, short a1, short a2, short a3) { dispatch("glRasterPos4s", new Object[] {a0, a1, a2, a3}); }
    public void glRasterPos4sv(java.nio.ShortBuffer a0) { dispatch("glRasterPos4sv", new Object[] {a0}); }
    public void glRasterPos4sv(short[] a0, int a1) { dispatch("glRasterPos4sv", new Object[] {a0, a1}); }
    public void glReadBuffer(int a0) { dispatch("glReadBuffer", new Object[] {a0}); }
    public void glReadBufferRegion(int a0, int a1, int a2, int a3, int a4) { dispatch("glReadBufferRegion", new Object[] {a0, a1, a2, a3, a4}); }
    public void glReadInstrumentsSGIX(int a0) { dispatch("glReadInstrumentsSGIX", new Object[] {a0}); }
    public void glReadPixels(int a0, int a1, int a2, int a3, int a4, int a5, java.nio.Buffer a6) { dispatch("glReadPixels", new Object[] {a0, a1, a2, a3, a4, a5, a6}); }
    public void glReadPixels(int a0, int a1, int a2, int a3, int a4, int a5, long a6) { dispatch("glReadPixels", new Object[] {a0, a1, a2, a3, a4, a5, a6}); }
    public void glRectd(double a0, double a1, double a2, double a3) { dispatch("glRectd", new Object[] {a0, a1, a2, a3}); }
    public void glRectdv(java.nio.DoubleBuffer a0, java.nio.DoubleBuffer a1) { dispatch("glRectdv", new Object[] {a0, a1}); }
    public void glRectdv(double[] a0, int a1, double[] a2, int a3) { dispatch("glRectdv", new Object[] {a0, a1, a2, a3}); }
    public void glRectf(float a0, float a1, float a2, float a3) { dispatch("glRectf", new Object[] {a0, a1, a2, a3}); }
    public void glRectfv(java.nio.FloatBuffer a0, java.nio.FloatBuffer a1) { dispatch("glRectfv", new Object[] {a0, a1}); }
    public void glRectfv(float[] a0, int a1, float[] a2, int a3) { dispatch("glRectfv", new Object[] {a0, a1, a2, a3}); }
    public void glRecti(int a0, int a1, int a2, int a3) { dispatch("glRecti", new Object[] {a0, a1, a2, a3}); }
    public void glRectiv(java.nio.IntBuffer a0, java.nio.IntBuffer a1) { dispatch("glRectiv", new Object[] {a0, a1}); }
    public void glRectiv(int[] a0, int a1, int[] a2, int a3) { dispatch("glRectiv", new Object[] {a0, a1, a2, a3}); }
    public void glRects(short a0, short a1, short a2, short a3) { dispatch("glRects", new Object[] {a0, a1, a2, a3}); }
    public void glRectsv(java.nio.ShortBuffer a0, java.nio.ShortBuffer a1) { dispatch("glRectsv", new Object[] {a0, a1}); }
    public void glRectsv(short[] a0, int a1, short[] a2, int a3) { dispatch("glRectsv", new Object[] {a0, a1, a2, a3}); }
    public void glReferencePlaneSGIX(java.nio.DoubleBuffer a0) { dispatch("glReferencePlaneSGIX", new Object[] {a0}); }
    public void glReferencePlaneSGIX(double[] a0, int a1) { dispatch("glReferencePlaneSGIX", new Object[] {a0, a1}); }
    public int glRenderMode(int a0) { return toInt(dispatch("glRenderMode", new Object[] {a0})); }
    public void glRenderbufferStorageEXT(int a0, int a1, int a2, int a3) { dispatch("glRenderbufferStorageEXT", new Object[] {a0, a1, a2, a3}); }
    public void glRenderbufferStorageMultisampleCoverageNV(int a0, int a1, int a2, int a3, int a4, int a5) { dispatch("glRenderbufferStorageMultisampleCoverageNV", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glRenderbufferStorageMultisampleEXT(int a0, int a1, int a2, int a3, int a4) { dispatch("glRenderbufferStorageMultisampleEXT", new Object[] {a0, a1, a2, a3, a4}); }
    public void glReplacementCodeuiColor3fVertex3fSUN(int a0, float a1, float a2, float a3, float a4, float a5, float a6) { dispatch("glReplacementCodeuiColor3fVertex3fSUN", new Object[] {a0, a1, a2, a3, a4, a5, a6}); }
    public void glReplacementCodeuiColor3fVertex3fvSUN(java.nio.IntBuffer a0, java.nio.FloatBuffer a1, java.nio.FloatBuffer a2) { dispatch("glReplacementCodeuiColor3fVertex3fvSUN", new Object[] {a0, a1, a2}); }
    public void glReplacementCodeuiColor3fVertex3fvSUN(int[] a0, int a1, float[] a2, int a3, float[] a4, int a5) { dispatch("glReplacementCodeuiColor3fVertex3fvSUN", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glReplacementCodeuiColor4fNormal3fVertex3fSUN(int a0, float a1, float a2, float a3, float a4, float a5, float a6, float a7, float a8, float a9, float a10) { dispatch("glReplacementCodeuiColor4fNormal3fVertex3fSUN", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10}); }
    public void glReplacementCodeuiColor4fNormal3fVertex3fvSUN(java.nio.IntBuffer a0, java.nio.FloatBuffer a1, java.nio.FloatBuffer a2, java.nio.FloatBuffer a3) { dispatch("glReplacementCodeuiColor4fNormal3fVertex3fvSUN", new Object[] {a0, a1, a2, a3}); }
    public void glReplacementCodeuiColor4fNormal3fVertex3fvSUN(int[] a0, int a1, float[] a2, int a3, float[] a4, int a5, float[] a6, int a7) { dispatch("glReplacementCodeuiColor4fNormal3fVertex3fvSUN", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7}); }
    public void glReplacementCodeuiColor4ubVertex3fSUN(int a0, byte a1, byte a2, byte a3, byte a4, float a5, float a6, float a7) { dispatch("glReplacementCodeuiColor4ubVertex3fSUN", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7}); }
    public void glReplacementCodeuiColor4ubVertex3fvSUN(java.nio.IntBuffer a0, java.nio.ByteBuffer a1, java.nio.FloatBuffer a2) { dispatch("glReplacementCodeuiColor4ubVertex3fvSUN", new Object[] {a0, a1, a2}); }
    public void glReplacementCodeuiColor4ubVertex3fvSUN(int[] a0, int a1, byte[] a2, int a3, float[] a4, int a5) { dispatch("glReplacementCodeuiColor4ubVertex3fvSUN", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glReplacementCodeuiNormal3fVertex3fSUN(int a0, float a1, float a2, float a3, float a4, float a5, float a6) { dispatch("glReplacementCodeuiNormal3fVertex3fSUN", new Object[] {a0, a1, a2, a3, a4, a5, a6}); }
    public void glReplacementCodeuiNormal3fVertex3fvSUN(java.nio.IntBuffer a0, java.nio.FloatBuffer a1, java.nio.FloatBuffer a2) { dispatch("glReplacementCodeuiNormal3fVertex3fvSUN", new Object[] {a0, a1, a2}); }
    public void glReplacementCodeuiNormal3fVertex3fvSUN(int[] a0, int a1, float[] a2, int a3, float[] a4, int a5) { dispatch("glReplacementCodeuiNormal3fVertex3fvSUN", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glReplacementCodeuiTexCoord2fColor4fNormal3fVertex3fSUN(int a0, float a1, float a2, float a3, float a4, float a5, float a6, float a7, float a8, float a9, float a10, float a11, float a12) { dispatch("glReplacementCodeuiTexCoord2fColor4fNormal3fVertex3fSUN", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12}); }
    public void glReplacementCodeuiTexCoord2fColor4fNormal3fVertex3fvSUN(java.nio.IntBuffer a0, java.nio.FloatBuffer a1, java.nio.FloatBuffer a2, java.nio.FloatBuffer a3, java.nio.FloatBuffer a4) { dispatch("glReplacementCodeuiTexCoord2fColor4fNormal3fVertex3fvSUN", new Object[] {a0, a1, a2, a3, a4}); }
    public void glReplacementCodeuiTexCoord2fColor4fNormal3fVertex3fvSUN(int[] a0, int a1, float[] a2, int a3, float[] a4, int a5, float[] a6, int a7, float[] a8, int a9) { dispatch("glReplacementCodeuiTexCoord2fColor4fNormal3fVertex3fvSUN", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9}); }
    public void glReplacementCodeuiTexCoord2fNormal3fVertex3fSUN(int a0, float a1, float a2, float a3, float a4, float a5, float a6, float a7, float a8) { dispatch("glReplacementCodeuiTexCoord2fNormal3fVertex3fSUN", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8}); }
    public void glReplacementCodeuiTexCoord2fNormal3fVertex3fvSUN(java.nio.IntBuffer a0, java.nio.FloatBuffer a1, java.nio.FloatBuffer a2, java.nio.FloatBuffer a3) { dispatch("glReplacementCodeuiTexCoord2fNormal3fVertex3fvSUN", new Object[] {a0, a1, a2, a3}); }
    public void glReplacementCodeuiTexCoord2fNormal3fVertex3fvSUN(int[] a0, int a1, float[] a2, int a3, float[] a4, int a5, float[] a6, int a7) { dispatch("glReplacementCodeuiTexCoord2fNormal3fVertex3fvSUN", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7}); }
    public void glReplacementCodeuiTexCoord2fVertex3fSUN(int a0, float a1, float a2, float a3, float a4, float a5) { dispatch("glReplacementCodeuiTexCoord2fVertex3fSUN", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glReplacementCodeuiTexCoord2fVertex3fvSUN(java.nio.IntBuffer a0, java.nio.FloatBuffer a1, java.nio.FloatBuffer a2) { dispatch("glReplacementCodeuiTexCoord2fVertex3fvSUN", new Object[] {a0, a1, a2}); }
    public void glReplacementCodeuiTexCoord2fVertex3fvSUN(int[] a0, int a1, float[] a2, int a3, float[] a4, int a5) { dispatch("glReplacementCodeuiTexCoord2fVertex3fvSUN", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glReplacementCodeuiVertex3fSUN(int a0, float a1, float a2, float a3) { dispatch("glReplacementCodeuiVertex3fSUN", new Object[] {a0, a1, a2, a3}); }
    public void glReplacementCodeuiVertex3fvSUN(java.nio.IntBuffer a0, java.nio.FloatBuffer a1) { dispatch("glReplacementCodeuiVertex3fvSUN", new Object[] {a0, a1}); }
    public void glReplacementCodeuiVertex3fvSUN(int[] a0, int a1, float[] a2, int a3) { dispatch("glReplacementCodeuiVertex3fvSUN", new Object[] {a0, a1, a2, a3}); }
    public void glRequestResidentProgramsNV(int a0, java.nio.IntBuffer a1) { dispatch("glRequestResidentProgramsNV", new Object[] {a0, a1}); }
    public void glRequestResidentProgramsNV(int a0, int[] a1, int a2) { dispatch("glRequestResidentProgramsNV", new Object[] {a0, a1, a2}); }
    public void glResetHistogram(int a0) { dispatch("glResetHistogram", new Object[] {a0}); }
    public void glResetMinmax(int a0) { dispatch("glResetMinmax", new Object[] {a0}); }
    public void glResizeBuffersMESA() { dispatch("glResizeBuffersMESA", NONE); }
    public void glRotated(double a0, double a1, double a2, double a3) { dispatch("glRotated", new Object[] {a0, a1, a2, a3}); }
    public void glRotatef(float a0, float a1, float a2, float a3) { dispatch("glRotatef", new Object[] {a0, a1, a2, a3}); }
    public void glSampleCoverage(float a0, boolean a1) { dispatch("glSampleCoverage", new Object[] {a0, a1}); }
    public void glSampleMapATI(int a0, int a1, int a2) { dispatch("glSampleMapATI", new Object[] {a0, a1, a2}); }
    public void glSampleMaskEXT(float a0, boolean a1) { dispatch("glSampleMaskEXT", new Object[] {a0, a1}); }
    public void glSampleMaskSGIS(float a0, boolean a1) { dispatch("glSampleMaskSGIS", new Object[] {a0, a1}); }
    public void glSamplePatternEXT(int a0) { dispatch("glSamplePatternEXT", new Object[] {a0}); }
    public void glSamplePatternSGIS(int a0) { dispatch("glSamplePatternSGIS", new Object[] {a0}); }
    public void glScaled(double a0, double a1, double a2) { dispatch("glScaled", new Object[] {a0, a1, a2}); }
    public void glScalef(float a0, float a1, float a2) { dispatch("glScalef", new Object[] {a0, a1, a2}); }
    public void glScissor(int a0, int a1, int a2, int a3) { dispatch("glScissor", new Object[] {a0, a1, a2, a3}); }
    public void glSecondaryColor3b(byte a0, byte a1, byte a2) { dispatch("glSecondaryColor3b", new Object[] {a0, a1, a2}); }
    public void glSecondaryColor3bEXT(byte a0, byte a1, byte a2) { dispatch("glSecondaryColor3bEXT", new Object[] {a0, a1, a2}); }
    public void glSecondaryColor3bv(java.nio.ByteBuffer a0) { dispatch("glSecondaryColor3bv", new Object[] {a0}); }
    public void glSecondaryColor3bv(byte[] a0, int a1) { dispatch("glSecondaryColor3bv", new Object[] {a0, a1}); }
    public void glSecondaryColor3bvEXT(java.nio.ByteBuffer a0) { dispatch("glSecondaryColor3bvEXT", new Object[] {a0}); }
    public void glSecondaryColor3bvEXT(byte[] a0, int a1) { dispatch("glSecondaryColor3bvEXT", new Object[] {a0, a1}); }
    public void glSecondaryColor3d(double a0, double a1, double a2) { dispatch("glSecondaryColor3d", new Object[] {a0, a1, a2}); }
    public void glSecondaryColor3dEXT(double a0, double a1, double a2) { dispatch("glSecondaryColor3dEXT", new Object[] {a0, a1, a2}); }
    public void glSecondaryColor3dv(java.nio.DoubleBuffer a0) { dispatch("glSecondaryColor3dv", new Object[] {a0}); }
    public void glSecondaryColor3dv(double[] a0, int a1) { dispatch("glSecondaryColor3dv", new Object[] {a0, a1}); }
    public void glSecondaryColor3dvEXT(java.nio.DoubleBuffer a0) { dispatch("glSecondaryColor3dvEXT", new Object[] {a0}); }
    public void glSecondaryColor3dvEXT(double[] a0, int a1) { dispatch("glSecondaryColor3dvEXT", new Object[] {a0, a1}); }
    public void glSecondaryColor3f(float a0, float a1, float a2) { dispatch("glSecondaryColor3f", new Object[] {a0, a1, a2}); }
    public void glSecondaryColor3fEXT(float a0, float a1, float a2) { dispatch("glSecondaryColor3fEXT", new Object[] {a0, a1, a2}); }
    public void glSecondaryColor3fv(java.nio.FloatBuffer a0) { dispatch("glSecondaryColor3fv", new Object[] {a0}); }
    public void glSecondaryColor3fv(float[] a0, int a1) { dispatch("glSecondaryColor3fv", new Object[] {a0, a1}); }
    public void glSecondaryColor3fvEXT(java.nio.FloatBuffer a0) { dispatch("glSecondaryColor3fvEXT", new Object[] {a0}); }
    public void glSecondaryColor3fvEXT(float[] a0, int a1) { dispatch("glSecondaryColor3fvEXT", new Object[] {a0, a1}); }
    public void glSecondaryColor3hNV(short a0, short a1, short a2) { dispatch("glSecondaryColor3hNV", new Object[] {a0, a1, a2}); }
    public void glSecondaryColor3hvNV(java.nio.ShortBuffer a0) { dispatch("glSecondaryColor3hvNV", new Object[] {a0}); }
    public void glSecondaryColor3hvNV(short[] a0, int a1) { dispatch("glSecondaryColor3hvNV", new Object[] {a0, a1}); }
    public void glSecondaryColor3i(int a0, int a1, int a2) { dispatch("glSecondaryColor3i", new Object[] {a0, a1, a2}); }
    public void glSecondaryColor3iEXT(int a0, int a1, int a2) { dispatch("glSecondaryColor3iEXT", new Object[] {a0, a1, a2}); }
    public void glSecondaryColor3iv(java.nio.IntBuffer a0) { dispatch("glSecondaryColor3iv", new Object[] {a0}); }
    public void glSecondaryColor3iv(int[] a0, int a1) { dispatch("glSecondaryColor3iv", new Object[] {a0, a1}); }
    public void glSecondaryColor3ivEXT(java.nio.IntBuffer a0) { dispatch("glSecondaryColor3ivEXT", new Object[] {a0}); }
    public void glSecondaryColor3ivEXT(int[] a0, int a1) { dispatch("glSecondaryColor3ivEXT", new Object[] {a0, a1}); }
    public void glSecondaryColor3s(short a0, short a1, short a2) { dispatch("glSecondaryColor3s", new Object[] {a0, a1, a2}); }
    public void glSecondaryColor3sEXT(short a0, short a1, short a2) { dispatch("glSecondaryColor3sEXT", new Object[] {a0, a1, a2}); }
    public void glSecondaryColor3sv(java.nio.ShortBuffer a0) { dispatch("glSecondaryColor3sv", new Object[] {a0}); }
    public void glSecondaryColor3sv(short[] a0, int a1) { dispatch("glSecondaryColor3sv", new Object[] {a0, a1}); }
    public void glSecondaryColor3svEXT(java.nio.ShortBuffer a0) { dispatch("glSecondaryColor3svEXT", new Object[] {a0}); }
    public void glSecondaryColor3svEXT(short[] a0, int a1) { dispatch("glSecondaryColor3svEXT", new Object[] {a0, a1}); }
    public void glSecondaryColor3ub(byte a0, byte a1, byte a2) { dispatch("glSecondaryColor3ub", new Object[] {a0, a1, a2}); }
    public void glSecondaryColor3ubEXT(byte a0, byte a1, byte a2) { dispatch("glSecondaryColor3ubEXT", new Object[] {a0, a1, a2}); }
    public void glSecondaryColor3ubv(java.nio.ByteBuffer a0) { dispatch("glSecondaryColor3ubv", new Object[] {a0}); }
    public void glSecondaryColor3ubv(byte[] a0, int a1) { dispatch("glSecondaryColor3ubv", new Object[] {a0, a1}); }
    public void glSecondaryColor3ubvEXT(java.nio.ByteBuffer a0) { dispatch("glSecondaryColor3ubvEXT", new Object[] {a0}); }
    public void glSecondaryColor3ubvEXT(byte[] a0, int a1) { dispatch("glSecondaryColor3ubvEXT", new Object[] {a0, a1}); }
    public void glSecondaryColor3ui(int a0, int a1, int a2) { dispatch("glSecondaryColor3ui", new Object[] {a0, a1, a2}); }
    public void glSecondaryColor3uiEXT(int a0, int a1, int a2) { dispatch("glSecondaryColor3uiEXT", new Object[] {a0, a1, a2}); }
    public void glSecondaryColor3uiv(java.nio.IntBuffer a0) { dispatch("glSecondaryColor3uiv", new Object[] {a0}); }
    public void glSecondaryColor3uiv(int[] a0, int a1) { dispatch("glSecondaryColor3uiv", new Object[] {a0, a1}); }
    public void glSecondaryColor3uivEXT(java.nio.IntBuffer a0) { dispatch("glSecondaryColor3uivEXT", new Object[] {a0}); }
    public void glSecondaryColor3uivEXT(int[] a0, int a1) { dispatch("glSecondaryColor3uivEXT", new Object[] {a0, a1}); }
    public void glSecondaryColor3us(short a0, short a1, short a2) { dispatch("glSecondaryColor3us", new Object[] {a0, a1, a2}); }
    public void glSecondaryColor3usEXT(short a0, short a1, short a2) { dispatch("glSecondaryColor3usEXT", new Object[] {a0, a1, a2}); }
    public void glSecondaryColor3usv(java.nio.ShortBuffer a0) { dispatch("glSecondaryColor3usv", new Object[] {a0}); }
    public void glSecondaryColor3usv(short[] a0, int a1) { dispatch("glSecondaryColor3usv", new Object[] {a0, a1}); }
    public void glSecondaryColor3usvEXT(java.nio.ShortBuffer a0) { dispatch("glSecondaryColor3usvEXT", new Object[] {a0}); }
    public void glSecondaryColor3usvEXT(short[] a0, int a1) { dispatch("glSecondaryColor3usvEXT", new Object[] {a0, a1}); }
    public void glSecondaryColorPointer(int a0, int a1, int a2, java.nio.Buffer a3) { dispatch("glSecondaryColorPointer", new Object[] {a0, a1, a2, a3}); }
    public void glSecondaryColorPointer(int a0, int a1, int a2, long a3) { dispatch("glSecondaryColorPointer", new Object[] {a0, a1, a2, a3}); }
    public void glSecondaryColorPointerEXT(int a0, int a1, int a2, java.nio.Buffer a3) { dispatch("glSecondaryColorPointerEXT", new Object[] {a0, a1, a2, a3}); }
    public void glSecondaryColorPointerEXT(int a0, int a1, int a2, long a3) { dispatch("glSecondaryColorPointerEXT", new Object[] {a0, a1, a2, a3}); }
    public void glSelectBuffer(int a0, java.nio.IntBuffer a1) { dispatch("glSelectBuffer", new Object[] {a0, a1}); }
    public void glSeparableFilter2D(int a0, int a1, int a2, int a3, int a4, int a5, java.nio.Buffer a6, java.nio.Buffer a7) { dispatch("glSeparableFilter2D", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7}); }
    public void glSeparableFilter2D(int a0, int a1, int a2, int a3, int a4, int a5, long a6, long a7) { dispatch("glSeparableFilter2D", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7}); }
    public void glSetFenceAPPLE(int a0) { dispatch("glSetFenceAPPLE", new Object[] {a0}); }
    public void glSetFenceNV(int a0, int a1) { dispatch("glSetFenceNV", new Object[] {a0, a1}); }
    public void glSetFragmentShaderConstantATI(int a0, java.nio.FloatBuffer a1) { dispatch("glSetFragmentShaderConstantATI", new Object[] {a0, a1}); }
    public void glSetFragmentShaderConstantATI(int a0, float[] a1, int a2) { dispatch("glSetFragmentShaderConstantATI", new Object[] {a0, a1, a2}); }
    public void glSetInvariantEXT(int a0, int a1, java.nio.Buffer a2) { dispatch("glSetInvariantEXT", new Object[] {a0, a1, a2}); }
    public void glSetLocalConstantEXT(int a0, int a1, java.nio.Buffer a2) { dispatch("glSetLocalConstantEXT", new Object[] {a0, a1, a2}); }
    public void glShadeModel(int a0) { dispatch("glShadeModel", new Object[] {a0}); }
    public void glShaderOp1EXT(int a0, int a1, int a2) { dispatch("glShaderOp1EXT", new Object[] {a0, a1, a2}); }
    public void glShaderOp2EXT(int a0, int a1, int a2, int a3) { dispatch("glShaderOp2EXT", new Object[] {a0, a1, a2, a3}); }
    public void glShaderOp3EXT(int a0, int a1, int a2, int a3, int a4) { dispatch("glShaderOp3EXT", new Object[] {a0, a1, a2, a3, a4}); }
    public void glShaderSource(int a0, int a1, String[] a2, java.nio.IntBuffer a3) { dispatch("glShaderSource", new Object[] {a0, a1, a2, a3}); }
    public void glShaderSource(int a0, int a1, String[] a2, int[] a3, int a4) { dispatch("glShaderSource", new Object[] {a0, a1, a2, a3, a4}); }
    public void glShaderSourceARB(int a0, int a1, String[] a2, java.nio.IntBuffer a3) { dispatch("glShaderSourceARB", new Object[] {a0, a1, a2, a3}); }
    public void glShaderSourceARB(int a0, int a1, String[] a2, int[] a3, int a4) { dispatch("glShaderSourceARB", new Object[] {a0, a1, a2, a3, a4}); }
    public void glSharpenTexFuncSGIS(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glSharpenTexFuncSGIS", new Object[] {a0, a1, a2}); }
    public void glSharpenTexFuncSGIS(int a0, int a1, float[] a2, int a3) { dispatch("glSharpenTexFuncSGIS", new Object[] {a0, a1, a2, a3}); }
    public void glSpriteParameterfSGIX(int a0, float a1) { dispatch("glSpriteParameterfSGIX", new Object[] {a0, a1}); }
    public void glSpriteParameterfvSGIX(int a0, java.nio.FloatBuffer a1) { dispatch("glSpriteParameterfvSGIX", new Object[] {a0, a1}); }
    public void glSpriteParameterfvSGIX(int a0, float[] a1, int a2) { dispatch("glSpriteParameterfvSGIX", new Object[] {a0, a1, a2}); }
    public void glSpriteParameteriSGIX(int a0, int a1) { dispatch("glSpriteParameteriSGIX", new Object[] {a0, a1}); }
    public void glSpriteParameterivSGIX(int a0, java.nio.IntBuffer a1) { dispatch("glSpriteParameterivSGIX", new Object[] {a0, a1}); }
    public void glSpriteParameterivSGIX(int a0, int[] a1, int a2) { dispatch("glSpriteParameterivSGIX", new Object[] {a0, a1, a2}); }
    public void glStartInstrumentsSGIX() { dispatch("glStartInstrumentsSGIX", NONE); }
    public void glStencilClearTagEXT(int a0, int a1) { dispatch("glStencilClearTagEXT", new Object[] {a0, a1}); }
    public void glStencilFunc(int a0, int a1, int a2) { dispatch("glStencilFunc", new Object[] {a0, a1, a2}); }
    public void glStencilFuncSeparate(int a0, int a1, int a2, int a3) { dispatch("glStencilFuncSeparate", new Object[] {a0, a1, a2, a3}); }
    public void glStencilFuncSeparateATI(int a0, int a1, int a2, int a3) { dispatch("glStencilFuncSeparateATI", new Object[] {a0, a1, a2, a3}); }
    public void glStencilMask(int a0) { dispatch("glStencilMask", new Object[] {a0}); }
    public void glStencilMaskSeparate(int a0, int a1) { dispatch("glStencilMaskSeparate", new Object[] {a0, a1}); }
    public void glStencilOp(int a0, int a1, int a2) { dispatch("glStencilOp", new Object[] {a0, a1, a2}); }
    public void glStencilOpSeparate(int a0, int a1, int a2, int a3) { dispatch("glStencilOpSeparate", new Object[] {a0, a1, a2, a3}); }
    public void glStencilOpSeparateATI(int a0, int a1, int a2, int a3) { dispatch("glStencilOpSeparateATI", new Object[] {a0, a1, a2, a3}); }
    public void glStopInstrumentsSGIX(int a0) { dispatch("glStopInstrumentsSGIX", new Object[] {a0}); }
    public void glStringMarkerGREMEDY(int a0, java.nio.Buffer a1) { dispatch("glStringMarkerGREMEDY", new Object[] {a0, a1}); }
    public void glSwapAPPLE() { dispatch("glSwapAPPLE", NONE); }
    public void glSwizzleEXT(int a0, int a1, int a2, int a3, int a4, int a5) { dispatch("glSwizzleEXT", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glTagSampleBufferSGIX() { dispatch("glTagSampleBufferSGIX", NONE); }
    public void glTbufferMask3DFX(int a0) { dispatch("glTbufferMask3DFX", new Object[] {a0}); }
    public boolean glTestFenceAPPLE(int a0) { return toBoolean(dispatch("glTestFenceAPPLE", new Object[] {a0})); }
    public boolean glTestFenceNV(int a0) { return toBoolean(dispatch("glTestFenceNV", new Object[] {a0})); }
    public boolean glTestObjectAPPLE(int a0, int a1) { return toBoolean(dispatch("glTestObjectAPPLE", new Object[] {a0, a1})); }
    public void glTexBufferEXT(int a0, int a1, int a2) { dispatch("glTexBufferEXT", new Object[] {a0, a1, a2}); }
    public void glTexBumpParameterfvATI(int a0, java.nio.FloatBuffer a1) { dispatch("glTexBumpParameterfvATI", new Object[] {a0, a1}); }
    public void glTexBumpParameterfvATI(int a0, float[] a1, int a2) { dispatch("glTexBumpParameterfvATI", new Object[] {a0, a1, a2}); }
    public void glTexBumpParameterivATI(int a0, java.nio.IntBuffer a1) { dispatch("glTexBumpParameterivATI", new Object[] {a0, a1}); }
    public void glTexBumpParameterivATI(int a0, int[] a1, int a2) { dispatch("glTexBumpParameterivATI", new Object[] {a0, a1, a2}); }
    public void glTexCoord1d(double a0) { dispatch("glTexCoord1d", new Object[] {a0}); }
    public void glTexCoord1dv(java.nio.DoubleBuffer a0) { dispatch("glTexCoord1dv", new Object[] {a0}); }
    public void glTexCoord1dv(double[] a0, int a1) { dispatch("glTexCoord1dv", new Object[] {a0, a1}); }
    public void glTexCoord1f(float a0) { dispatch("glTexCoord1f", new Object[] {a0}); }
    public void glTexCoord1fv(java.nio.FloatBuffer a0) { dispatch("glTexCoord1fv", new Object[] {a0}); }
    public void glTexCoord1fv(float[] a0, int a1) { dispatch("glTexCoord1fv", new Object[] {a0, a1}); }
    public void glTexCoord1hNV(short a0) { dispatch("glTexCoord1hNV", new Object[] {a0}); }
    public void glTexCoord1hvNV(java.nio.ShortBuffer a0) { dispatch("glTexCoord1hvNV", new Object[] {a0}); }
    public void glTexCoord1hvNV(short[] a0, int a1) { dispatch("glTexCoord1hvNV", new Object[] {a0, a1}); }
    public void glTexCoord1i(int a0) { dispatch("glTexCoord1i", new Object[] {a0}); }
    public void glTexCoord1iv(java.nio.IntBuffer a0) { dispatch("glTexCoord1iv", new Object[] {a0}); }
    public void glTexCoord1iv(int[] a0, int a1) { dispatch("glTexCoord1iv", new Object[] {a0, a1}); }
    public void glTexCoord1s(short a0) { dispatch("glTexCoord1s", new Object[] {a0}); }
    public void glTexCoord1sv(java.nio.ShortBuffer a0) { dispatch("glTexCoord1sv", new Object[] {a0}); }
    public void glTexCoord1sv(short[] a0, int a1) { dispatch("glTexCoord1sv", new Object[] {a0, a1}); }
    public void glTexCoord2d(double a0, double a1) { dispatch("glTexCoord2d", new Object[] {a0, a1}); }
    public void glTexCoord2dv(java.nio.DoubleBuffer a0) { dispatch("glTexCoord2dv", new Object[] {a0}); }
    public void glTexCoord2dv(double[] a0, int a1) { dispatch("glTexCoord2dv", new Object[] {a0, a1}); }
    public void glTexCoord2f(float a0, float a1) { dispatch("glTexCoord2f", new Object[] {a0, a1}); }
    public void glTexCoord2fColor3fVertex3fSUN(float a0, float a1, float a2, float a3, float a4, float a5, float a6, float a7) { dispatch("glTexCoord2fColor3fVertex3fSUN", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7}); }
    public void glTexCoord2fColor3fVertex3fvSUN(java.nio.FloatBuffer a0, java.nio.FloatBuffer a1, java.nio.FloatBuffer a2) { dispatch("glTexCoord2fColor3fVertex3fvSUN", new Object[] {a0, a1, a2}); }
    public void glTexCoord2fColor3fVertex3fvSUN(float[] a0, int a1, float[] a2, int a3, float[] a4, int a5) { dispatch("glTexCoord2fColor3fVertex3fvSUN", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glTexCoord2fColor4fNormal3fVertex3fSUN(float a0, float a1, float a2, float a3, float a4, float a5, float a6, float a7, float a8, float a9, float a10, float a11) { dispatch("glTexCoord2fColor4fNormal3fVertex3fSUN", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11}); }
    public void glTexCoord2fColor4fNormal3fVertex3fvSUN(java.nio.FloatBuffer a0, java.nio.FloatBuffer a1, java.nio.FloatBuffer a2, java.nio.FloatBuffer a3) { dispatch("glTexCoord2fColor4fNormal3fVertex3fvSUN", new Object[] {a0, a1, a2, a3}); }
    public void glTexCoord2fColor4fNormal3fVertex3fvSUN(float[] a0, int a1, float[] a2, int a3, float[] a4, int a5, float[] a6, int a7) { dispatch("glTexCoord2fColor4fNormal3fVertex3fvSUN", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7}); }
    public void glTexCoord2fColor4ubVertex3fSUN(float a0, float a1, byte a2, byte a3, byte a4, byte a5, float a6, float a7, float a8) { dispatch("glTexCoord2fColor4ubVertex3fSUN", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8}); }
    public void glTexCoord2fColor4ubVertex3fvSUN(java.nio.FloatBuffer a0, java.nio.ByteBuffer a1, java.nio.FloatBuffer a2) { dispatch("glTexCoord2fColor4ubVertex3fvSUN", new Object[] {a0, a1, a2}); }
    public void glTexCoord2fColor4ubVertex3fvSUN(float[] a0, int a1, byte[] a2, int a3, float[] a4, int a5) { dispatch("glTexCoord2fColor4ubVertex3fvSUN", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glTexCoord2fNormal3fVertex3fSUN(float a0, float a1, float a2, float a3, float a4, float a5, float a6, float a7) { dispatch("glTexCoord2fNormal3fVertex3fSUN", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7}); }
    public void glTexCoord2fNormal3fVertex3fvSUN(java.nio.FloatBuffer a0, java.nio.FloatBuffer a1, java.nio.FloatBuffer a2) { dispatch("glTexCoord2fNormal3fVertex3fvSUN", new Object[] {a0, a1, a2}); }
    public void glTexCoord2fNormal3fVertex3fvSUN(float[] a0, int a1, float[] a2, int a3, float[] a4, int a5) { dispatch("glTexCoord2fNormal3fVertex3fvSUN", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glTexCoord2fVertex3fSUN(float a0, float a1, float a2, float a3, float a4) { dispatch("glTexCoord2fVertex3fSUN", new Object[] {a0, a1, a2, a3, a4}); }
    public void glTexCoord2fVertex3fvSUN(java.nio.FloatBuffer a0, java.nio.FloatBuffer a1) { dispatch("glTexCoord2fVertex3fvSUN", new Object[] {a0, a1}); }
    public void glTexCoord2fVertex3fvSUN(float[] a0, int a1, float[] a2, int a3) { dispatch("glTexCoord2fVertex3fvSUN", new Object[] {a0, a1, a2, a3}); }
    public void glTexCoord2fv(java.nio.FloatBuffer a0) { dispatch("glTexCoord2fv", new Object[] {a0}); }
    public void glTexCoord2fv(float[] a0, int a1) { dispatch("glTexCoord2fv", new Object[] {a0, a1}); }
    public void glTexCoord2hNV(short a0, short a1) { dispatch("glTexCoord2hNV", new Object[] {a0, a1}); }
    public void glTexCoord2hvNV(java.nio.ShortBuffer a0) { dispatch("glTexCoord2hvNV", new Object[] {a0}); }
    public void glTexCoord2hvNV(short[] a0, int a1) { dispatch("glTexCoord2hvNV", new Object[] {a0, a1}); }
    public void glTexCoord2i(int a0, int a1) { dispatch("glTexCoord2i", new Object[] {a0, a1}); }
    public void glTexCoord2iv(java.nio.IntBuffer a0) { dispatch("glTexCoord2iv", new Object[] {a0}); }
    public void glTexCoord2iv(int[] a0, int a1) { dispatch("glTexCoord2iv", new Object[] {a0, a1}); }
    public void glTexCoord2s(short a0, short a1) { dispatch("glTexCoord2s", new Object[] {a0, a1}); }
    public void glTexCoord2sv(java.nio.ShortBuffer a0) { dispatch("glTexCoord2sv", new Object[] {a0}); }
    public void glTexCoord2sv(short[] a0, int a1) { dispatch("glTexCoord2sv", new Object[] {a0, a1}); }
    public void glTexCoord3d(double a0, double a1, double a2) { dispatch("glTexCoord3d", new Object[] {a0, a1, a2}); }
    public void glTexCoord3dv(java.nio.DoubleBuffer a0) { dispatch("glTexCoord3dv", new Object[] {a0}); }
    public void glTexCoord3dv(double[] a0, int a1) { dispatch("glTexCoord3dv", new Object[] {a0, a1}); }
    public void glTexCoord3f(float a0, float a1, float a2) { dispatch("glTexCoord3f", new Object[] {a0, a1, a2}); }
    public void glTexCoord3fv(java.nio.FloatBuffer a0) { dispatch("glTexCoord3fv", new Object[] {a0}); }
    public void glTexCoord3fv(float[] a0, int a1) { dispatch("glTexCoord3fv", new Object[] {a0, a1}); }
    public void glTexCoord3hNV(short a0, short a1, short a2) { dispatch("glTexCoord3hNV", new Object[] {a0, a1, a2}); }
    public void glTexCoord3hvNV(java.nio.ShortBuffer a0) { dispatch("glTexCoord3hvNV", new Object[] {a0}); }
    public void glTexCoord3hvNV(short[] a0, int a1) { dispatch("glTexCoord3hvNV", new Object[] {a0, a1}); }
    public void glTexCoord3i(int a0, int a1, int a2) { dispatch("glTexCoord3i", new Object[] {a0, a1, a2}); }
    public void glTexCoord3iv(java.nio.IntBuffer a0) { dispatch("glTexCoord3iv", new Object[] {a0}); }
    public void glTexCoord3iv(int[] a0, int a1) { dispatch("glTexCoord3iv", new Object[] {a0, a1}); }
    public void glTexCoord3s(short a0, short a1, short a2) { dispatch("glTexCoord3s", new Object[] {a0, a1, a2}); }
    public void glTexCoord3sv(java.nio.ShortBuffer a0) { dispatch("glTexCoord3sv", new Object[] {a0}); }
    public void glTexCoord3sv(short[] a0, int a1) { dispatch("glTexCoord3sv", new Object[] {a0, a1}); }
    public void glTexCoord4d(double a0, double a1, double a2, double a3) { dispatch("glTexCoord4d", new Object[] {a0, a1, a2, a3}); }
    public void glTexCoord4dv(java.nio.DoubleBuffer a0) { dispatch("glTexCoord4dv", new Object[] {a0}); }
    public void glTexCoord4dv(double[] a0, int a1) { dispatch("glTexCoord4dv", new Object[] {a0, a1}); }
    public void glTexCoord4f(float a0, float a1, float a2, float a3) { dispatch("glTexCoord4f", new Object[] {a0, a1, a2, a3}); }
    public void glTexCoord4fColor4fNormal3fVertex4fSUN(float a0, float a1, float a2, float a3, float a4, float a5, float a6, float a7, float a8, float a9, float a10, float a11, float a12, float a13, float a14) { dispatch("glTexCoord4fColor4fNormal3fVertex4fSUN", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14}); }
    public void glTexCoord4fColor4fNormal3fVertex4fvSUN(java.nio.FloatBuffer a0, java.nio.FloatBuffer a1, java.nio.FloatBuffer a2, java.nio.FloatBuffer a3) { dispatch("glTexCoord4fColor4fNormal3fVertex4fvSUN", new Object[] {a0, a1, a2, a3}); }
    public void glTexCoord4fColor4fNormal3fVertex4fvSUN(float[] a0, int a1, float[] a2, int a3, float[] a4, int a5, float[] a6, int a7) { dispatch("glTexCoord4fColor4fNormal3fVertex4fvSUN", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7}); }
    public void glTexCoord4fVertex4fSUN(float a0, float a1, float a2, float a3, float a4, float a5, float a6, float a7) { dispatch("glTexCoord4fVertex4fSUN", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7}); }
    public void glTexCoord4fVertex4fvSUN(java.nio.FloatBuffer a0, java.nio.FloatBuffer a1) { dispatch("glTexCoord4fVertex4fvSUN", new Object[] {a0, a1}); }
    public void glTexCoord4fVertex4fvSUN(float[] a0, int a1, float[] a2, int a3) { dispatch("glTexCoord4fVertex4fvSUN", new Object[] {a0, a1, a2, a3}); }
    public void glTexCoord4fv(java.nio.FloatBuffer a0) { dispatch("glTexCoord4fv", new Object[] {a0}); }
    public void glTexCoord4fv(float[] a0, int a1) { dispatch("glTexCoord4fv", new Object[] {a0, a1}); }
    public void glTexCoord4hNV(short a0, short a1, short a2, short a3) { dispatch("glTexCoord4hNV", new Object[] {a0, a1, a2, a3}); }
    public void glTexCoord4hvNV(java.nio.ShortBuffer a0) { dispatch("glTexCoord4hvNV", new Object[] {a0}); }
    public void glTexCoord4hvNV(short[] a0, int a1) { dispatch("glTexCoord4hvNV", new Object[] {a0, a1}); }
    public void glTexCoord4i(int a0, int a1, int a2, int a3) { dispatch("glTexCoord4i", new Object[] {a0, a1, a2, a3}); }
    public void glTexCoord4iv(java.nio.IntBuffer a0) { dispatch("glTexCoord4iv", new Object[] {a0}); }
    public void glTexCoord4iv(int[] a0, int a1) { dispatch("glTexCoord4iv", new Object[] {a0, a1}); }
    public void glTexCoord4s(short a0, short a1, short a2, short a3) { dispatch("glTexCoord4s", new Object[] {a0, a1, a2, a3}); }
    public void glTexCoord4sv(java.nio.ShortBuffer a0) { dispatch("glTexCoord4sv", new Object[] {a0}); }
    public void glTexCoord4sv(short[] a0, int a1) { dispatch("glTexCoord4sv", new Object[] {a0, a1}); }
    public void glTexCoordPointer(int a0, int a1, int a2, java.nio.Buffer a3) { dispatch("glTexCoordPointer", new Object[] {a0, a1, a2, a3}); }
    public void glTexCoordPointer(int a0, int a1, int a2, long a3) { dispatch("glTexCoordPointer", new Object[] {a0, a1, a2, a3}); }
    public void glTexEnvf(int a0, int a1, float a2) { dispatch("glTexEnvf", new Object[] {a0, a1, a2}); }
    public void glTexEnvfv(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glTexEnvfv", new Object[] {a0, a1, a2}); }
    public void glTexEnvfv(int a0, int a1, float[] a2, int a3) { dispatch("glTexEnvfv", new Object[] {a0, a1, a2, a3}); }
    public void glTexEnvi(int a0, int a1, int a2) { dispatch("glTexEnvi", new Object[] {a0, a1, a2}); }
    public void glTexEnviv(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glTexEnviv", new Object[] {a0, a1, a2}); }
    public void glTexEnviv(int a0, int a1, int[] a2, int a3) { dispatch("glTexEnviv", new Object[] {a0, a1, a2, a3}); }
    public void glTexFilterFuncSGIS(int a0, int a1, int a2, java.nio.FloatBuffer a3) { dispatch("glTexFilterFuncSGIS", new Object[] {a0, a1, a2, a3}); }
    public void glTexFilterFuncSGIS(int a0, int a1, int a2, float[] a3, int a4) { dispatch("glTexFilterFuncSGIS", new Object[] {a0, a1, a2, a3, a4}); }
    public void glTexGend(int a0, int a1, double a2) { dispatch("glTexGend", new Object[] {a0, a1, a2}); }
    public void glTexGendv(int a0, int a1, java.nio.DoubleBuffer a2) { dispatch("glTexGendv", new Object[] {a0, a1, a2}); }
    public void glTexGendv(int a0, int a1, double[] a2, int a3) { dispatch("glTexGendv", new Object[] {a0, a1, a2, a3}); }
    public void glTexGenf(int a0, int a1, float a2) { dispatch("glTexGenf", new Object[] {a0, a1, a2}); }
    public void glTexGenfv(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glTexGenfv", new Object[] {a0, a1, a2}); }
    public void glTexGenfv(int a0, int a1, float[] a2, int a3) { dispatch("glTexGenfv", new Object[] {a0, a1, a2, a3}); }
    public void glTexGeni(int a0, int a1, int a2) { dispatch("glTexGeni", new Object[] {a0, a1, a2}); }
    public void glTexGeniv(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glTexGeniv", new Object[] {a0, a1, a2}); }
    public void glTexGeniv(int a0, int a1, int[] a2, int a3) { dispatch("glTexGeniv", new Object[] {a0, a1, a2, a3}); }
    public void glTexImage1D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, java.nio.Buffer a7) { dispatch("glTexImage1D", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7}); }
    public void glTexImage1D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, long a7) { dispatch("glTexImage1D", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7}); }
    public void glTexImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, java.nio.Buffer a8) { dispatch("glTexImage2D", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8}); }
    public void glTexImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, long a8) { dispatch("glTexImage2D", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8}); }
    public void glTexImage3D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, java.nio.Buffer a9) { dispatch("glTexImage3D", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9}); }
    public void glTexImage3D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, long a9) { dispatch("glTexImage3D", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9}); }
    public void glTexImage4DSGIS(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, int a9, java.nio.Buffer a10) { dispatch("glTexImage4DSGIS", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10}); }
    public void glTexParameterIivEXT(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glTexParameterIivEXT", new Object[] {a0, a1, a2}); }
    public void glTexParameterIivEXT(int a0, int a1, int[] a2, int a3) { dispatch("glTexParameterIivEXT", new Object[] {a0, a1, a2, a3}); }
    public void glTexParameterIuivEXT(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glTexParameterIuivEXT", new Object[] {a0, a1, a2}); }
    public void glTexParameterIuivEXT(int a0, int a1, int[] a2, int a3) { dispatch("glTexParameterIuivEXT", new Object[] {a0, a1, a2, a3}); }
    public void glTexParameterf(int a0, int a1, float a2) { dispatch("glTexParameterf", new Object[] {a0, a1, a2}); }
    public void glTexParameterfv(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glTexParameterfv", new Object[] {a0, a1, a2}); }
    public void glTexParameterfv(int a0, int a1, float[] a2, int a3) { dispatch("glTexParameterfv", new Object[] {a0, a1, a2, a3}); }
    public void glTexParameteri(int a0, int a1, int a2) { dispatch("glTexParameteri", new Object[] {a0, a1, a2}); }
    public void glTexParameteriv(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glTexParameteriv", new Object[] {a0, a1, a2}); }
    public void glTexParameteriv(int a0, int a1, int[] a2, int a3) { dispatch("glTexParameteriv", new Object[] {a0, a1, a2, a3}); }
    public void glTexSubImage1D(int a0, int a1, int a2, int a3, int a4, int a5, java.nio.Buffer a6) { dispatch("glTexSubImage1D", new Object[] {a0, a1, a2, a3, a4, a5, a6}); }
    public void glTexSubImage1D(int a0, int a1, int a2, int a3, int a4, int a5, long a6) { dispatch("glTexSubImage1D", new Object[] {a0, a1, a2, a3, a4, a5, a6}); }
    public void glTexSubImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, java.nio.Buffer a8) { dispatch("glTexSubImage2D", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8}); }
    public void glTexSubImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, long a8) { dispatch("glTexSubImage2D", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8}); }
    public void glTexSubImage3D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, int a9, java.nio.Buffer a10) { dispatch("glTexSubImage3D", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10}); }
    public void glTexSubImage3D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, int a9, long a10) { dispatch("glTexSubImage3D", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10}); }
    public void glTexSubImage4DSGIS(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, int a9, int a10, int a11, java.nio.Buffer a12) { dispatch("glTexSubImage4DSGIS", new Object[] {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12}); }
    public void glTextureColorMaskSGIS(boolean a0, boolean a1, boolean a2, boolean a3) { dispatch("glTextureColorMaskSGIS", new Object[] {a0, a1, a2, a3}); }
    public void glTextureLightEXT(int a0) { dispatch("glTextureLightEXT", new Object[] {a0}); }
    public void glTextureMaterialEXT(int a0, int a1) { dispatch("glTextureMaterialEXT", new Object[] {a0, a1}); }
    public void glTextureNormalEXT(int a0) { dispatch("glTextureNormalEXT", new Object[] {a0}); }
    public void glTextureRangeAPPLE(int a0, int a1, java.nio.Buffer a2) { dispatch("glTextureRangeAPPLE", new Object[] {a0, a1, a2}); }
    public void glTrackMatrixNV(int a0, int a1, int a2, int a3) { dispatch("glTrackMatrixNV", new Object[] {a0, a1, a2, a3}); }
    public void glTransformFeedbackAttribsNV(int a0, java.nio.IntBuffer a1, int a2) { dispatch("glTransformFeedbackAttribsNV", new Object[] {a0, a1, a2}); }
    public void glTransformFeedbackAttribsNV(int a0, int[] a1, int a2, int a3) { dispatch("glTransformFeedbackAttribsNV", new Object[] {a0, a1, a2, a3}); }
    public void glTransformFeedbackVaryingsNV(int a0, int a1, java.nio.IntBuffer a2, int a3) { dispatch("glTransformFeedbackVaryingsNV", new Object[] {a0, a1, a2, a3}); }
    public void glTransformFeedbackVaryingsNV(int a0, int a1, int[] a2, int a3, int a4) { dispatch("glTransformFeedbackVaryingsNV", new Object[] {a0, a1, a2, a3, a4}); }
    public void glTranslated(double a0, double a1, double a2) { dispatch("glTranslated", new Object[] {a0, a1, a2}); }
    public void glTranslatef(float a0, float a1, float a2) { dispatch("glTranslatef", new Object[] {a0, a1, a2}); }
    public void glUniform1f(int a0, float a1) { dispatch("glUniform1f", new Object[] {a0, a1}); }
    public void glUniform1fARB(int a0, float a1) { dispatch("glUniform1fARB", new Object[] {a0, a1}); }
    public void glUniform1fv(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glUniform1fv", new Object[] {a0, a1, a2}); }
    public void glUniform1fv(int a0, int a1, float[] a2, int a3) { dispatch("glUniform1fv", new Object[] {a0, a1, a2, a3}); }
    public void glUniform1fvARB(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glUniform1fvARB", new Object[] {a0, a1, a2}); }
    public void glUniform1fvARB(int a0, int a1, float[] a2, int a3) { dispatch("glUniform1fvARB", new Object[] {a0, a1, a2, a3}); }
    public void glUniform1i(int a0, int a1) { dispatch("glUniform1i", new Object[] {a0, a1}); }
    public void glUniform1iARB(int a0, int a1) { dispatch("glUniform1iARB", new Object[] {a0, a1}); }
    public void glUniform1iv(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glUniform1iv", new Object[] {a0, a1, a2}); }
    public void glUniform1iv(int a0, int a1, int[] a2, int a3) { dispatch("glUniform1iv", new Object[] {a0, a1, a2, a3}); }
    public void glUniform1ivARB(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glUniform1ivARB", new Object[] {a0, a1, a2}); }
    public void glUniform1ivARB(int a0, int a1, int[] a2, int a3) { dispatch("glUniform1ivARB", new Object[] {a0, a1, a2, a3}); }
    public void glUniform1uiEXT(int a0, int a1) { dispatch("glUniform1uiEXT", new Object[] {a0, a1}); }
    public void glUniform1uivEXT(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glUniform1uivEXT", new Object[] {a0, a1, a2}); }
    public void glUniform1uivEXT(int a0, int a1, int[] a2, int a3) { dispatch("glUniform1uivEXT", new Object[] {a0, a1, a2, a3}); }
    public void glUniform2f(int a0, float a1, float a2) { dispatch("glUniform2f", new Object[] {a0, a1, a2}); }
    public void glUniform2fARB(int a0, float a1, float a2) { dispatch("glUniform2fARB", new Object[] {a0, a1, a2}); }
    public void glUniform2fv(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glUniform2fv", new Object[] {a0, a1, a2}); }
    public void glUniform2fv(int a0, int a1, float[] a2, int a3) { dispatch("glUniform2fv", new Object[] {a0, a1, a2, a3}); }
    public void glUniform2fvARB(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glUniform2fvARB", new Object[] {a0, a1, a2}); }
    public void glUniform2fvARB(int a0, int a1, float[] a2, int a3) { dispatch("glUniform2fvARB", new Object[] {a0, a1, a2, a3}); }
    public void glUniform2i(int a0, int a1, int a2) { dispatch("glUniform2i", new Object[] {a0, a1, a2}); }
    public void glUniform2iARB(int a0, int a1, int a2) { dispatch("glUniform2iARB", new Object[] {a0, a1, a2}); }
    public void glUniform2iv(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glUniform2iv", new Object[] {a0, a1, a2}); }
    public void glUniform2iv(int a0, int a1, int[] a2, int a3) { dispatch("glUniform2iv", new Object[] {a0, a1, a2, a3}); }
    public void glUniform2ivARB(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glUniform2ivARB", new Object[] {a0, a1, a2}); }
    public void glUniform2ivARB(int a0, int a1, int[] a2, int a3) { dispatch("glUniform2ivARB", new Object[] {a0, a1, a2, a3}); }
    public void glUniform2uiEXT(int a0, int a1, int a2) { dispatch("glUniform2uiEXT", new Object[] {a0, a1, a2}); }
    public void glUniform2uivEXT(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glUniform2uivEXT", new Object[] {a0, a1, a2}); }
    public void glUniform2uivEXT(int a0, int a1, int[] a2, int a3) { dispatch("glUniform2uivEXT", new Object[] {a0, a1, a2, a3}); }
    public void glUniform3f(int a0, float a1, float a2, float a3) { dispatch("glUniform3f", new Object[] {a0, a1, a2, a3}); }
    public void glUniform3fARB(int a0, float a1, float a2, float a3) { dispatch("glUniform3fARB", new Object[] {a0, a1, a2, a3}); }
    public void glUniform3fv(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glUniform3fv", new Object[] {a0, a1, a2}); }
    public void glUniform3fv(int a0, int a1, float[] a2, int a3) { dispatch("glUniform3fv", new Object[] {a0, a1, a2, a3}); }
    public void glUniform3fvARB(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glUniform3fvARB", new Object[] {a0, a1, a2}); }
    public void glUniform3fvARB(int a0, int a1, float[] a2, int a3) { dispatch("glUniform3fvARB", new Object[] {a0, a1, a2, a3}); }
    public void glUniform3i(int a0, int a1, int a2, int a3) { dispatch("glUniform3i", new Object[] {a0, a1, a2, a3}); }
    public void glUniform3iARB(int a0, int a1, int a2, int a3) { dispatch("glUniform3iARB", new Object[] {a0, a1, a2, a3}); }
    public void glUniform3iv(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glUniform3iv", new Object[] {a0, a1, a2}); }
    public void glUniform3iv(int a0, int a1, int[] a2, int a3) { dispatch("glUniform3iv", new Object[] {a0, a1, a2, a3}); }
    public void glUniform3ivARB(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glUniform3ivARB", new Object[] {a0, a1, a2}); }
    public void glUniform3ivARB(int a0, int a1, int[] a2, int a3) { dispatch("glUniform3ivARB", new Object[] {a0, a1, a2, a3}); }
    public void glUniform3uiEXT(int a0, int a1, int a2, int a3) { dispatch("glUniform3uiEXT", new Object[] {a0, a1, a2, a3}); }
    public void glUniform3uivEXT(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glUniform3uivEXT", new Object[] {a0, a1, a2}); }
    public void glUniform3uivEXT(int a0, int a1, int[] a2, int a3) { dispatch("glUniform3uivEXT", new Object[] {a0, a1, a2, a3}); }
    public void glUniform4f(int a0, float a1, float a2, float a3, float a4) { dispatch("glUniform4f", new Object[] {a0, a1, a2, a3, a4}); }
    public void glUniform4fARB(int a0, float a1, float a2, float a3, float a4) { dispatch("glUniform4fARB", new Object[] {a0, a1, a2, a3, a4}); }
    public void glUniform4fv(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glUniform4fv", new Object[] {a0, a1, a2}); }
    public void glUniform4fv(int a0, int a1, float[] a2, int a3) { dispatch("glUniform4fv", new Object[] {a0, a1, a2, a3}); }
    public void glUniform4fvARB(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glUniform4fvARB", new Object[] {a0, a1, a2}); }
    public void glUniform4fvARB(int a0, int a1, float[] a2, int a3) { dispatch("glUniform4fvARB", new Object[] {a0, a1, a2, a3}); }
    public void glUniform4i(int a0, int a1, int a2, int a3, int a4) { dispatch("glUniform4i", new Object[] {a0, a1, a2, a3, a4}); }
    public void glUniform4iARB(int a0, int a1, int a2, int a3, int a4) { dispatch("glUniform4iARB", new Object[] {a0, a1, a2, a3, a4}); }
    public void glUniform4iv(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glUniform4iv", new Object[] {a0, a1, a2}); }
    public void glUniform4iv(int a0, int a1, int[] a2, int a3) { dispatch("glUniform4iv", new Object[] {a0, a1, a2, a3}); }
    public void glUniform4ivARB(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glUniform4ivARB", new Object[] {a0, a1, a2}); }
    public void glUniform4ivARB(int a0, int a1, int[] a2, int a3) { dispatch("glUniform4ivARB", new Object[] {a0, a1, a2, a3}); }
    public void glUniform4uiEXT(int a0, int a1, int a2, int a3, int a4) { dispatch("glUniform4uiEXT", new Object[] {a0, a1, a2, a3, a4}); }
    public void glUniform4uivEXT(int a0, int a1, java.nio.IntBuffer a2) { dispatch("glUniform4uivEXT", new Object[] {a0, a1, a2}); }
    public void glUniform4uivEXT(int a0, int a1, int[] a2, int a3) { dispatch("glUniform4uivEXT", new Object[] {a0, a1, a2, a3}); }
    public void glUniformBufferEXT(int a0, int a1, int a2) { dispatch("glUniformBufferEXT", new Object[] {a0, a1, a2}); }
    public void glUniformMatrix2fv(int a0, int a1, boolean a2, java.nio.FloatBuffer a3) { dispatch("glUniformMatrix2fv", new Object[] {a0, a1, a2, a3}); }
    public void glUniformMatrix2fv(int a0, int a1, boolean a2, float[] a3, int a4) { dispatch("glUniformMatrix2fv", new Object[] {a0, a1, a2, a3, a4}); }
    public void glUniformMatrix2fvARB(int a0, int a1, boolean a2, java.nio.FloatBuffer a3) { dispatch("glUniformMatrix2fvARB", new Object[] {a0, a1, a2, a3}); }
    public void glUniformMatrix2fvARB(int a0, int a1, boolean a2, float[] a3, int a4) { dispatch("glUniformMatrix2fvARB", new Object[] {a0, a1, a2, a3, a4}); }
    public void glUniformMatrix2x3fv(int a0, int a1, boolean a2, java.nio.FloatBuffer a3) { dispatch("glUniformMatrix2x3fv", new Object[] {a0, a1, a2, a3}); }
    public void glUniformMatrix2x3fv(int a0, int a1, boolean a2, float[] a3, int a4) { dispatch("glUniformMatrix2x3fv", new Object[] {a0, a1, a2, a3, a4}); }
    public void glUniformMatrix2x4fv(int a0, int a1, boolean a2, java.nio.FloatBuffer a3) { dispatch("glUniformMatrix2x4fv", new Object[] {a0, a1, a2, a3}); }
    public void glUniformMatrix2x4fv(int a0, int a1, boolean a2, float[] a3, int a4) { dispatch("glUniformMatrix2x4fv", new Object[] {a0, a1, a2, a3, a4}); }
    public void glUniformMatrix3fv(int a0, int a1, boolean a2, java.nio.FloatBuffer a3) { dispatch("glUniformMatrix3fv", new Object[] {a0, a1, a2, a3}); }
    public void glUniformMatrix3fv(int a0, int a1, boolean a2, float[] a3, int a4) { dispatch("glUniformMatrix3fv", new Object[] {a0, a1, a2, a3, a4}); }
    public void glUniformMatrix3fvARB(int a0, int a1, boolean a2, java.nio.FloatBuffer a3) { dispatch("glUniformMatrix3fvARB", new Object[] {a0, a1, a2, a3}); }
    public void glUniformMatrix3fvARB(int a0, int a1, boolean a2, float[] a3, int a4) { dispatch("glUniformMatrix3fvARB", new Object[] {a0, a1, a2, a3, a4}); }
    public void glUniformMatrix3x2fv(int a0, int a1, boolean a2, java.nio.FloatBuffer a3) { dispatch("glUniformMatrix3x2fv", new Object[] {a0, a1, a2, a3}); }
    public void glUniformMatrix3x2fv(int a0, int a1, boolean a2, float[] a3, int a4) { dispatch("glUniformMatrix3x2fv", new Object[] {a0, a1, a2, a3, a4}); }
    public void glUniformMatrix3x4fv(int a0, int a1, boolean a2, java.nio.FloatBuffer a3) { dispatch("glUniformMatrix3x4fv", new Object[] {a0, a1, a2, a3}); }
    public void glUniformMatrix3x4fv(int a0, int a1, boolean a2, float[] a3, int a4) { dispatch("glUniformMatrix3x4fv", new Object[] {a0, a1, a2, a3, a4}); }
    public void glUniformMatrix4fv(int a0, int a1, boolean a2, java.nio.FloatBuffer a3) { dispatch("glUniformMatrix4fv", new Object[] {a0, a1, a2, a3}); }
    public void glUniformMatrix4fv(int a0, int a1, boolean a2, float[] a3, int a4) { dispatch("glUniformMatrix4fv", new Object[] {a0, a1, a2, a3, a4}); }
    public void glUniformMatrix4fvARB(int a0, int a1, boolean a2, java.nio.FloatBuffer a3) { dispatch("glUniformMatrix4fvARB", new Object[] {a0, a1, a2, a3}); }
    public void glUniformMatrix4fvARB(int a0, int a1, boolean a2, float[] a3, int a4) { dispatch("glUniformMatrix4fvARB", new Object[] {a0, a1, a2, a3, a4}); }
    public void glUniformMatrix4x2fv(int a0, int a1, boolean a2, java.nio.FloatBuffer a3) { dispatch("glUniformMatrix4x2fv", new Object[] {a0, a1, a2, a3}); }
    public void glUniformMatrix4x2fv(int a0, int a1, boolean a2, float[] a3, int a4) { dispatch("glUniformMatrix4x2fv", new Object[] {a0, a1, a2, a3, a4}); }
    public void glUniformMatrix4x3fv(int a0, int a1, boolean a2, java.nio.FloatBuffer a3) { dispatch("glUniformMatrix4x3fv", new Object[] {a0, a1, a2, a3}); }
    public void glUniformMatrix4x3fv(int a0, int a1, boolean a2, float[] a3, int a4) { dispatch("glUniformMatrix4x3fv", new Object[] {a0, a1, a2, a3, a4}); }
    public void glUnlockArraysEXT() { dispatch("glUnlockArraysEXT", NONE); }
    public boolean glUnmapBuffer(int a0) { return toBoolean(dispatch("glUnmapBuffer", new Object[] {a0})); }
    public boolean glUnmapBufferARB(int a0) { return toBoolean(dispatch("glUnmapBufferARB", new Object[] {a0})); }
    public void glUpdateObjectBufferATI(int a0, int a1, int a2, java.nio.Buffer a3, int a4) { dispatch("glUpdateObjectBufferATI", new Object[] {a0, a1, a2, a3, a4}); }
    public void glUseProgram(int a0) { dispatch("glUseProgram", new Object[] {a0}); }
    public void glUseProgramObjectARB(int a0) { dispatch("glUseProgramObjectARB", new Object[] {a0}); }
    public void glValidateProgram(int a0) { dispatch("glValidateProgram", new Object[] {a0}); }
    public void glValidateProgramARB(int a0) { dispatch("glValidateProgramARB", new Object[] {a0}); }
    public void glVariantArrayObjectATI(int a0, int a1, int a2, int a3, int a4) { dispatch("glVariantArrayObjectATI", new Object[] {a0, a1, a2, a3, a4}); }
    public void glVariantPointerEXT(int a0, int a1, int a2, java.nio.Buffer a3) { dispatch("glVariantPointerEXT", new Object[] {a0, a1, a2, a3}); }
    public void glVariantPointerEXT(int a0, int a1, int a2, long a3) { dispatch("glVariantPointerEXT", new Object[] {a0, a1, a2, a3}); }
    public void glVariantbvEXT(int a0, java.nio.ByteBuffer a1) { dispatch("glVariantbvEXT", new Object[] {a0, a1}); }
    public void glVariantbvEXT(int a0, byte[] a1, int a2) { dispatch("glVariantbvEXT", new Object[] {a0, a1, a2}); }
    public void glVariantdvEXT(int a0, java.nio.DoubleBuffer a1) { dispatch("glVariantdvEXT", new Object[] {a0, a1}); }
    public void glVariantdvEXT(int a0, double[] a1, int a2) { dispatch("glVariantdvEXT", new Object[] {a0, a1, a2}); }
    public void glVariantfvEXT(int a0, java.nio.FloatBuffer a1) { dispatch("glVariantfvEXT", new Object[] {a0, a1}); }
    public void glVariantfvEXT(int a0, float[] a1, int a2) { dispatch("glVariantfvEXT", new Object[] {a0, a1, a2}); }
    public void glVariantivEXT(int a0, java.nio.IntBuffer a1) { dispatch("glVariantivEXT", new Object[] {a0, a1}); }
    public void glVariantivEXT(int a0, int[] a1, int a2) { dispatch("glVariantivEXT", new Object[] {a0, a1, a2}); }
    public void glVariantsvEXT(int a0, java.nio.ShortBuffer a1) { dispatch("glVariantsvEXT", new Object[] {a0, a1}); }
    public void glVariantsvEXT(int a0, short[] a1, int a2) { dispatch("glVariantsvEXT", new Object[] {a0, a1, a2}); }
    public void glVariantubvEXT(int a0, java.nio.ByteBuffer a1) { dispatch("glVariantubvEXT", new Object[] {a0, a1}); }
    public void glVariantubvEXT(int a0, byte[] a1, int a2) { dispatch("glVariantubvEXT", new Object[] {a0, a1, a2}); }
    public void glVariantuivEXT(int a0, java.nio.IntBuffer a1) { dispatch("glVariantuivEXT", new Object[] {a0, a1}); }
    public void glVariantuivEXT(int a0, int[] a1, int a2) { dispatch("glVariantuivEXT", new Object[] {a0, a1, a2}); }
    public void glVariantusvEXT(int a0, java.nio.ShortBuffer a1) { dispatch("glVariantusvEXT", new Object[] {a0, a1}); }
    public void glVariantusvEXT(int a0, short[] a1, int a2) { dispatch("glVariantusvEXT", new Object[] {a0, a1, a2}); }
    public void glVertex2d(double a0, double a1) { dispatch("glVertex2d", new Object[] {a0, a1}); }
    public void glVertex2dv(java.nio.DoubleBuffer a0) { dispatch("glVertex2dv", new Object[] {a0}); }
    public void glVertex2dv(double[] a0, int a1) { dispatch("glVertex2dv", new Object[] {a0, a1}); }
    public void glVertex2f(float a0, float a1) { dispatch("glVertex2f", new Object[] {a0, a1}); }
    public void glVertex2fv(java.nio.FloatBuffer a0) { dispatch("glVertex2fv", new Object[] {a0}); }
    public void glVertex2fv(float[] a0, int a1) { dispatch("glVertex2fv", new Object[] {a0, a1}); }
    public void glVertex2hNV(short a0, short a1) { dispatch("glVertex2hNV", new Object[] {a0, a1}); }
    public void glVertex2hvNV(java.nio.ShortBuffer a0) { dispatch("glVertex2hvNV", new Object[] {a0}); }
    public void glVertex2hvNV(short[] a0, int a1) { dispatch("glVertex2hvNV", new Object[] {a0, a1}); }
    public void glVertex2i(int a0, int a1) { dispatch("glVertex2i", new Object[] {a0, a1}); }
    public void glVertex2iv(java.nio.IntBuffer a0) { dispatch("glVertex2iv", new Object[] {a0}); }
    public void glVertex2iv(int[] a0, int a1) { dispatch("glVertex2iv", new Object[] {a0, a1}); }
    public void glVertex2s(short a0, short a1) { dispatch("glVertex2s", new Object[] {a0, a1}); }
    public void glVertex2sv(java.nio.ShortBuffer a0) { dispatch("glVertex2sv", new Object[] {a0}); }
    public void glVertex2sv(short[] a0, int a1) { dispatch("glVertex2sv", new Object[] {a0, a1}); }
    public void glVertex3d(double a0, double a1, double a2) { dispatch("glVertex3d", new Object[] {a0, a1, a2}); }
    public void glVertex3dv(java.nio.DoubleBuffer a0) { dispatch("glVertex3dv", new Object[] {a0}); }
    public void glVertex3dv(double[] a0, int a1) { dispatch("glVertex3dv", new Object[] {a0, a1}); }
    public void glVertex3f(float a0, float a1, float a2) { dispatch("glVertex3f", new Object[] {a0, a1, a2}); }
    public void glVertex3fv(java.nio.FloatBuffer a0) { dispatch("glVertex3fv", new Object[] {a0}); }
    public void glVertex3fv(float[] a0, int a1) { dispatch("glVertex3fv", new Object[] {a0, a1}); }
    public void glVertex3hNV(short a0, short a1, short a2) { dispatch("glVertex3hNV", new Object[] {a0, a1, a2}); }
    public void glVertex3hvNV(java.nio.ShortBuffer a0) { dispatch("glVertex3hvNV", new Object[] {a0}); }
    public void glVertex3hvNV(short[] a0, int a1) { dispatch("glVertex3hvNV", new Object[] {a0, a1}); }
    public void glVertex3i(int a0, int a1, int a2) { dispatch("glVertex3i", new Object[] {a0, a1, a2}); }
    public void glVertex3iv(java.nio.IntBuffer a0) { dispatch("glVertex3iv", new Object[] {a0}); }
    public void glVertex3iv(int[] a0, int a1) { dispatch("glVertex3iv", new Object[] {a0, a1}); }
    public void glVertex3s(short a0, short a1, short a2) { dispatch("glVertex3s", new Object[] {a0, a1, a2}); }
    public void glVertex3sv(java.nio.ShortBuffer a0) { dispatch("glVertex3sv", new Object[] {a0}); }
    public void glVertex3sv(short[] a0, int a1) { dispatch("glVertex3sv", new Object[] {a0, a1}); }
    public void glVertex4d(double a0, double a1, double a2, double a3) { dispatch("glVertex4d", new Object[] {a0, a1, a2, a3}); }
    public void glVertex4dv(java.nio.DoubleBuffer a0) { dispatch("glVertex4dv", new Object[] {a0}); }
    public void glVertex4dv(double[] a0, int a1) { dispatch("glVertex4dv", new Object[] {a0, a1}); }
    public void glVertex4f(float a0, float a1, float a2, float a3) { dispatch("glVertex4f", new Object[] {a0, a1, a2, a3}); }
    public void glVertex4fv(java.nio.FloatBuffer a0) { dispatch("glVertex4fv", new Object[] {a0}); }
    public void glVertex4fv(float[] a0, int a1) { dispatch("glVertex4fv", new Object[] {a0, a1}); }
    public void glVertex4hNV(short a0, short a1, short a2, short a3) { dispatch("glVertex4hNV", new Object[] {a0, a1, a2, a3}); }
    public void glVertex4hvNV(java.nio.ShortBuffer a0) { dispatch("glVertex4hvNV", new Object[] {a0}); }
    public void glVertex4hvNV(short[] a0, int a1) { dispatch("glVertex4hvNV", new Object[] {a0, a1}); }
    public void glVertex4i(int a0, int a1, int a2, int a3) { dispatch("glVertex4i", new Object[] {a0, a1, a2, a3}); }
    public void glVertex4iv(java.nio.IntBuffer a0) { dispatch("glVertex4iv", new Object[] {a0}); }
    public void glVertex4iv(int[] a0, int a1) { dispatch("glVertex4iv", new Object[] {a0, a1}); }
    public void glVertex4s(short a0, short a1, short a2, short a3) { dispatch("glVertex4s", new Object[] {a0, a1, a2, a3}); }
    public void glVertex4sv(java.nio.ShortBuffer a0) { dispatch("glVertex4sv", new Object[] {a0}); }
    public void glVertex4sv(short[] a0, int a1) { dispatch("glVertex4sv", new Object[] {a0, a1}); }
    public void glVertexArrayParameteriAPPLE(int a0, int a1) { dispatch("glVertexArrayParameteriAPPLE", new Object[] {a0, a1}); }
    public void glVertexArrayRangeAPPLE(int a0, java.nio.Buffer a1) { dispatch("glVertexArrayRangeAPPLE", new Object[] {a0, a1}); }
    public void glVertexArrayRangeNV(int a0, java.nio.Buffer a1) { dispatch("glVertexArrayRangeNV", new Object[] {a0, a1}); }
    public void glVertexAttrib1d(int a0, double a1) { dispatch("glVertexAttrib1d", new Object[] {a0, a1}); }
    public void glVertexAttrib1dARB(int a0, double a1) { dispatch("glVertexAttrib1dARB", new Object[] {a0, a1}); }
    public void glVertexAttrib1dNV(int a0, double a1) { dispatch("glVertexAttrib1dNV", new Object[] {a0, a1}); }
    public void glVertexAttrib1dv(int a0, java.nio.DoubleBuffer a1) { dispatch("glVertexAttrib1dv", new Object[] {a0, a1}); }
    public void glVertexAttrib1dv(int a0, double[] a1, int a2) { dispatch("glVertexAttrib1dv", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib1dvARB(int a0, java.nio.DoubleBuffer a1) { dispatch("glVertexAttrib1dvARB", new Object[] {a0, a1}); }
    public void glVertexAttrib1dvARB(int a0, double[] a1, int a2) { dispatch("glVertexAttrib1dvARB", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib1dvNV(int a0, java.nio.DoubleBuffer a1) { dispatch("glVertexAttrib1dvNV", new Object[] {a0, a1}); }
    public void glVertexAttrib1dvNV(int a0, double[] a1, int a2) { dispatch("glVertexAttrib1dvNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib1f(int a0, float a1) { dispatch("glVertexAttrib1f", new Object[] {a0, a1}); }
    public void glVertexAttrib1fARB(int a0, float a1) { dispatch("glVertexAttrib1fARB", new Object[] {a0, a1}); }
    public void glVertexAttrib1fNV(int a0, float a1) { dispatch("glVertexAttrib1fNV", new Object[] {a0, a1}); }
    public void glVertexAttrib1fv(int a0, java.nio.FloatBuffer a1) { dispatch("glVertexAttrib1fv", new Object[] {a0, a1}); }
    public void glVertexAttrib1fv(int a0, float[] a1, int a2) { dispatch("glVertexAttrib1fv", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib1fvARB(int a0, java.nio.FloatBuffer a1) { dispatch("glVertexAttrib1fvARB", new Object[] {a0, a1}); }
    public void glVertexAttrib1fvARB(int a0, float[] a1, int a2) { dispatch("glVertexAttrib1fvARB", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib1fvNV(int a0, java.nio.FloatBuffer a1) { dispatch("glVertexAttrib1fvNV", new Object[] {a0, a1}); }
    public void glVertexAttrib1fvNV(int a0, float[] a1, int a2) { dispatch("glVertexAttrib1fvNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib1hNV(int a0, short a1) { dispatch("glVertexAttrib1hNV", new Object[] {a0, a1}); }
    public void glVertexAttrib1hvNV(int a0, java.nio.ShortBuffer a1) { dispatch("glVertexAttrib1hvNV", new Object[] {a0, a1}); }
    public void glVertexAttrib1hvNV(int a0, short[] a1, int a2) { dispatch("glVertexAttrib1hvNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib1s(int a0, short a1) { dispatch("glVertexAttrib1s", new Object[] {a0, a1}); }
    public void glVertexAttrib1sARB(int a0, short a1) { dispatch("glVertexAttrib1sARB", new Object[] {a0, a1}); }
    public void glVertexAttrib1sNV(int a0, short a1) { dispatch("glVertexAttrib1sNV", new Object[] {a0, a1}); }
    public void glVertexAttrib1sv(int a0, java.nio.ShortBuffer a1) { dispatch("glVertexAttrib1sv", new Object[] {a0, a1}); }
    public void glVertexAttrib1sv(int a0, short[] a1, int a2) { dispatch("glVertexAttrib1sv", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib1svARB(int a0, java.nio.ShortBuffer a1) { dispatch("glVertexAttrib1svARB", new Object[] {a0, a1}); }
    public void glVertexAttrib1svARB(int a0, short[] a1, int a2) { dispatch("glVertexAttrib1svARB", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib1svNV(int a0, java.nio.ShortBuffer a1) { dispatch("glVertexAttrib1svNV", new Object[] {a0, a1}); }
    public void glVertexAttrib1svNV(int a0, short[] a1, int a2) { dispatch("glVertexAttrib1svNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib2d(int a0, double a1, double a2) { dispatch("glVertexAttrib2d", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib2dARB(int a0, double a1, double a2) { dispatch("glVertexAttrib2dARB", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib2dNV(int a0, double a1, double a2) { dispatch("glVertexAttrib2dNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib2dv(int a0, java.nio.DoubleBuffer a1) { dispatch("glVertexAttrib2dv", new Object[] {a0, a1}); }
    public void glVertexAttrib2dv(int a0, double[] a1, int a2) { dispatch("glVertexAttrib2dv", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib2dvARB(int a0, java.nio.DoubleBuffer a1) { dispatch("glVertexAttrib2dvARB", new Object[] {a0, a1}); }
    public void glVertexAttrib2dvARB(int a0, double[] a1, int a2) { dispatch("glVertexAttrib2dvARB", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib2dvNV(int a0, java.nio.DoubleBuffer a1) { dispatch("glVertexAttrib2dvNV", new Object[] {a0, a1}); }
    public void glVertexAttrib2dvNV(int a0, double[] a1, int a2) { dispatch("glVertexAttrib2dvNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib2f(int a0, float a1, float a2) { dispatch("glVertexAttrib2f", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib2fARB(int a0, float a1, float a2) { dispatch("glVertexAttrib2fARB", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib2fNV(int a0, float a1, float a2) { dispatch("glVertexAttrib2fNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib2fv(int a0, java.nio.FloatBuffer a1) { dispatch("glVertexAttrib2fv", new Object[] {a0, a1}); }
    public void glVertexAttrib2fv(int a0, float[] a1, int a2) { dispatch("glVertexAttrib2fv", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib2fvARB(int a0, java.nio.FloatBuffer a1) { dispatch("glVertexAttrib2fvARB", new Object[] {a0, a1}); }
    public void glVertexAttrib2fvARB(int a0, float[] a1, int a2) { dispatch("glVertexAttrib2fvARB", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib2fvNV(int a0, java.nio.FloatBuffer a1) { dispatch("glVertexAttrib2fvNV", new Object[] {a0, a1}); }
    public void glVertexAttrib2fvNV(int a0, float[] a1, int a2) { dispatch("glVertexAttrib2fvNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib2hNV(int a0, short a1, short a2) { dispatch("glVertexAttrib2hNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib2hvNV(int a0, java.nio.ShortBuffer a1) { dispatch("glVertexAttrib2hvNV", new Object[] {a0, a1}); }
    public void glVertexAttrib2hvNV(int a0, short[] a1, int a2) { dispatch("glVertexAttrib2hvNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib2s(int a0, short a1, short a2) { dispatch("glVertexAttrib2s", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib2sARB(int a0, short a1, short a2) { dispatch("glVertexAttrib2sARB", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib2sNV(int a0, short a1, short a2) { dispatch("glVertexAttrib2sNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib2sv(int a0, java.nio.ShortBuffer a1) { dispatch("glVertexAttrib2sv", new Object[] {a0, a1}); }
    public void glVertexAttrib2sv(int a0, short[] a1, int a2) { dispatch("glVertexAttrib2sv", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib2svARB(int a0, java.nio.ShortBuffer a1) { dispatch("glVertexAttrib2svARB", new Object[] {a0, a1}); }
    public void glVertexAttrib2svARB(int a0, short[] a1, int a2) { dispatch("glVertexAttrib2svARB", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib2svNV(int a0, java.nio.ShortBuffer a1) { dispatch("glVertexAttrib2svNV", new Object[] {a0, a1}); }
    public void glVertexAttrib2svNV(int a0, short[] a1, int a2) { dispatch("glVertexAttrib2svNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib3d(int a0, double a1, double a2, double a3) { dispatch("glVertexAttrib3d", new Object[] {a0, a1, a2, a3}); }
    public void glVertexAttrib3dARB(int a0, double a1, double a2, double a3) { dispatch("glVertexAttrib3dARB", new Object[] {a0, a1, a2, a3}); }
    public void glVertexAttrib3dNV(int a0, double a1, double a2, double a3) { dispatch("glVertexAttrib3dNV", new Object[] {a0, a1, a2, a3}); }
    public void glVertexAttrib3dv(int a0, java.nio.DoubleBuffer a1) { dispatch("glVertexAttrib3dv", new Object[] {a0, a1}); }
    public void glVertexAttrib3dv(int a0, double[] a1, int a2) { dispatch("glVertexAttrib3dv", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib3dvARB(int a0, java.nio.DoubleBuffer a1) { dispatch("glVertexAttrib3dvARB", new Object[] {a0, a1}); }
    public void glVertexAttrib3dvARB(int a0, double[] a1, int a2) { dispatch("glVertexAttrib3dvARB", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib3dvNV(int a0, java.nio.DoubleBuffer a1) { dispatch("glVertexAttrib3dvNV", new Object[] {a0, a1}); }
    public void glVertexAttrib3dvNV(int a0, double[] a1, int a2) { dispatch("glVertexAttrib3dvNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib3f(int a0, float a1, float a2, float a3) { dispatch("glVertexAttrib3f", new Object[] {a0, a1, a2, a3}); }
    public void glVertexAttrib3fARB(int a0, float a1, float a2, float a3) { dispatch("glVertexAttrib3fARB", new Object[] {a0, a1, a2, a3}); }
    public void glVertexAttrib3fNV(int a0, float a1, float a2, float a3) { dispatch("glVertexAttrib3fNV", new Object[] {a0, a1, a2, a3}); }
    public void glVertexAttrib3fv(int a0, java.nio.FloatBuffer a1) { dispatch("glVertexAttrib3fv", new Object[] {a0, a1}); }
    public void glVertexAttrib3fv(int a0, float[] a1, int a2) { dispatch("glVertexAttrib3fv", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib3fvARB(int a0, java.nio.FloatBuffer a1) { dispatch("glVertexAttrib3fvARB", new Object[] {a0, a1}); }
    public void glVertexAttrib3fvARB(int a0, float[] a1, int a2) { dispatch("glVertexAttrib3fvARB", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib3fvNV(int a0, java.nio.FloatBuffer a1) { dispatch("glVertexAttrib3fvNV", new Object[] {a0, a1}); }
    public void glVertexAttrib3fvNV(int a0, float[] a1, int a2) { dispatch("glVertexAttrib3fvNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib3hNV(int a0, short a1, short a2, short a3) { dispatch("glVertexAttrib3hNV", new Object[] {a0, a1, a2, a3}); }
    public void glVertexAttrib3hvNV(int a0, java.nio.ShortBuffer a1) { dispatch("glVertexAttrib3hvNV", new Object[] {a0, a1}); }
    public void glVertexAttrib3hvNV(int a0, short[] a1, int a2) { dispatch("glVertexAttrib3hvNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib3s(int a0, short a1, short a2, short a3) { dispatch("glVertexAttrib3s", new Object[] {a0, a1, a2, a3}); }
    public void glVertexAttrib3sARB(int a0, short a1, short a2, short a3) { dispatch("glVertexAttrib3sARB", new Object[] {a0, a1, a2, a3}); }
    public void glVertexAttrib3sNV(int a0, short a1, short a2, short a3) { dispatch("glVertexAttrib3sNV", new Object[] {a0, a1, a2, a3}); }
    public void glVertexAttrib3sv(int a0, java.nio.ShortBuffer a1) { dispatch("glVertexAttrib3sv", new Object[] {a0, a1}); }
    public void glVertexAttrib3sv(int a0, short[] a1, int a2) { dispatch("glVertexAttrib3sv", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib3svARB(int a0, java.nio.ShortBuffer a1) { dispatch("glVertexAttrib3svARB", new Object[] {a0, a1}); }
    public void glVertexAttrib3svARB(int a0, short[] a1, int a2) { dispatch("glVertexAttrib3svARB", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib3svNV(int a0, java.nio.ShortBuffer a1) { dispatch("glVertexAttrib3svNV", new Object[] {a0, a1}); }
    public void glVertexAttrib3svNV(int a0, short[] a1, int a2) { dispatch("glVertexAttrib3svNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib4Nbv(int a0, java.nio.ByteBuffer a1) { dispatch("glVertexAttrib4Nbv", new Object[] {a0, a1}); }
    public void glVertexAttrib4Nbv(int a0, byte[] a1, int a2) { dispatch("glVertexAttrib4Nbv", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib4NbvARB(int a0, java.nio.ByteBuffer a1) { dispatch("glVertexAttrib4NbvARB", new Object[] {a0, a1}); }
    public void glVertexAttrib4NbvARB(int a0, byte[] a1, int a2) { dispatch("glVertexAttrib4NbvARB", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib4Niv(int a0, java.nio.IntBuffer a1) { dispatch("glVertexAttrib4Niv", new Object[] {a0, a1}); }
    public void glVertexAttrib4Niv(int a0, int[] a1, int a2) { dispatch("glVertexAttrib4Niv", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib4NivARB(int a0, java.nio.IntBuffer a1) { dispatch("glVertexAttrib4NivARB", new Object[] {a0, a1}); }
    public void glVertexAttrib4NivARB(int a0, int[] a1, int a2) { dispatch("glVertexAttrib4NivARB", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib4Nsv(int a0, java.nio.ShortBuffer a1) { dispatch("glVertexAttrib4Nsv", new Object[] {a0, a1}); }
    public void glVertexAttrib4Nsv(int a0, short[] a1, int a2) { dispatch("glVertexAttrib4Nsv", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib4NsvARB(int a0, java.nio.ShortBuffer a1) { dispatch("glVertexAttrib4NsvARB", new Object[] {a0, a1}); }
    public void glVertexAttrib4NsvARB(int a0, short[] a1, int a2) { dispatch("glVertexAttrib4NsvARB", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib4Nub(int a0, byte a1, byte a2, byte a3, byte a4) { dispatch("glVertexAttrib4Nub", new Object[] {a0, a1, a2, a3, a4}); }
    public void glVertexAttrib4NubARB(int a0, byte a1, byte a2, byte a3, byte a4) { dispatch("glVertexAttrib4NubARB", new Object[] {a0, a1, a2, a3, a4}); }
    public void glVertexAttrib4Nubv(int a0, java.nio.ByteBuffer a1) { dispatch("glVertexAttrib4Nubv", new Object[] {a0, a1}); }
    public void glVertexAttrib4Nubv(int a0, byte[] a1, int a2) { dispatch("glVertexAttrib4Nubv", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib4NubvARB(int a0, java.nio.ByteBuffer a1) { dispatch("glVertexAttrib4NubvARB", new Object[] {a0, a1}); }
    public void glVertexAttrib4NubvARB(int a0, byte[] a1, int a2) { dispatch("glVertexAttrib4NubvARB", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib4Nuiv(int a0, java.nio.IntBuffer a1) { dispatch("glVertexAttrib4Nuiv", new Object[] {a0, a1}); }
    public void glVertexAttrib4Nuiv(int a0, int[] a1, int a2) { dispatch("glVertexAttrib4Nuiv", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib4NuivARB(int a0, java.nio.IntBuffer a1) { dispatch("glVertexAttrib4NuivARB", new Object[] {a0, a1}); }
    public void glVertexAttrib4NuivARB(int a0, int[] a1, int a2) { dispatch("glVertexAttrib4NuivARB", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib4Nusv(int a0, java.nio.ShortBuffer a1) { dispatch("glVertexAttrib4Nusv", new Object[] {a0, a1}); }
    public void glVertexAttrib4Nusv(int a0, short[] a1, int a2) { dispatch("glVertexAttrib4Nusv", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib4NusvARB(int a0, java.nio.ShortBuffer a1) { dispatch("glVertexAttrib4NusvARB", new Object[] {a0, a1}); }
    public void glVertexAttrib4NusvARB(int a0, short[] a1, int a2) { dispatch("glVertexAttrib4NusvARB", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib4bv(int a0, java.nio.ByteBuffer a1) { dispatch("glVertexAttrib4bv", new Object[] {a0, a1}); }
    public void glVertexAttrib4bv(int a0, byte[] a1, int a2) { dispatch("glVertexAttrib4bv", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib4bvARB(int a0, java.nio.ByteBuffer a1) { dispatch("glVertexAttrib4bvARB", new Object[] {a0, a1}); }
    public void glVertexAttrib4bvARB(int a0, byte[] a1, int a2) { dispatch("glVertexAttrib4bvARB", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib4d(int a0, double a1, double a2, double a3, double a4) { dispatch("glVertexAttrib4d", new Object[] {a0, a1, a2, a3, a4}); }
    public void glVertexAttrib4dARB(int a0, double a1, double a2, double a3, double a4) { dispatch("glVertexAttrib4dARB", new Object[] {a0, a1, a2, a3, a4}); }
    public void glVertexAttrib4dNV(int a0, double a1, double a2, double a3, double a4) { dispatch("glVertexAttrib4dNV", new Object[] {a0, a1, a2, a3, a4}); }
    public void glVertexAttrib4dv(int a0, java.nio.DoubleBuffer a1) { dispatch("glVertexAttrib4dv", new Object[] {a0, a1}); }
    public void glVertexAttrib4dv(int a0, double[] a1, int a2) { dispatch("glVertexAttrib4dv", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib4dvARB(int a0, java.nio.DoubleBuffer a1) { dispatch("glVertexAttrib4dvARB", new Object[] {a0, a1}); }
    public void glVertexAttrib4dvARB(int a0, double[] a1, int a2) { dispatch("glVertexAttrib4dvARB", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib4dvNV(int a0, java.nio.DoubleBuffer a1) { dispatch("glVertexAttrib4dvNV", new Object[] {a0, a1}); }
    public void glVertexAttrib4dvNV(int a0, double[] a1, int a2) { dispatch("glVertexAttrib4dvNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib4f(int a0, float a1, float a2, float a3, float a4) { dispatch("glVertexAttrib4f", new Object[] {a0, a1, a2, a3, a4}); }
    public void glVertexAttrib4fARB(int a0, float a1, float a2, float a3, float a4) { dispatch("glVertexAttrib4fARB", new Object[] {a0, a1, a2, a3, a4}); }
    public void glVertexAttrib4fNV(int a0, float a1, float a2, float a3, float a4) { dispatch("glVertexAttrib4fNV", new Object[] {a0, a1, a2, a3, a4}); }
    public void glVertexAttrib4fv(int a0, java.nio.FloatBuffer a1) { dispatch("glVertexAttrib4fv", new Object[] {a0, a1}); }
    public void glVertexAttrib4fv(int a0, float[] a1, int a2) { dispatch("glVertexAttrib4fv", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib4fvARB(int a0, java.nio.FloatBuffer a1) { dispatch("glVertexAttrib4fvARB", new Object[] {a0, a1}); }
    public void glVertexAttrib4fvARB(int a0, float[] a1, int a2) { dispatch("glVertexAttrib4fvARB", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib4fvNV(int a0, java.nio.FloatBuffer a1) { dispatch("glVertexAttrib4fvNV", new Object[] {a0, a1}); }
    public void glVertexAttrib4fvNV(int a0, float[] a1, int a2) { dispatch("glVertexAttrib4fvNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib4hNV(int a0, short a1, short a2, short a3, short a4) { dispatch("glVertexAttrib4hNV", new Object[] {a0, a1, a2, a3, a4}); }
    public void glVertexAttrib4hvNV(int a0, java.nio.ShortBuffer a1) { dispatch("glVertexAttrib4hvNV", new Object[] {a0, a1}); }
    public void glVertexAttrib4hvNV(int a0, short[] a1, int a2) { dispatch("glVertexAttrib4hvNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib4iv(int a0, java.nio.IntBuffer a1) { dispatch("glVertexAttrib4iv", new Object[] {a0, a1}); }
    public void glVertexAttrib4iv(int a0, int[] a1, int a2) { dispatch("glVertexAttrib4iv", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib4ivARB(int a0, java.nio.IntBuffer a1) { dispatch("glVertexAttrib4ivARB", new Object[] {a0, a1}); }
    public void glVertexAttrib4ivARB(int a0, int[] a1, int a2) { dispatch("glVertexAttrib4ivARB", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib4s(int a0, short a1, short a2, short a3, short a4) { dispatch("glVertexAttrib4s", new Object[] {a0, a1, a2, a3, a4}); }
    public void glVertexAttrib4sARB(int a0, short a1, short a2, short a3, short a4) { dispatch("glVertexAttrib4sARB", new Object[] {a0, a1, a2, a3, a4}); }
    public void glVertexAttrib4sNV(int a0, short a1, short a2, short a3, short a4) { dispatch("glVertexAttrib4sNV", new Object[] {a0, a1, a2, a3, a4}); }
    public void glVertexAttrib4sv(int a0, java.nio.ShortBuffer a1) { dispatch("glVertexAttrib4sv", new Object[] {a0, a1}); }
    public void glVertexAttrib4sv(int a0, short[] a1, int a2) { dispatch("glVertexAttrib4sv", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib4svARB(int a0, java.nio.ShortBuffer a1) { dispatch("glVertexAttrib4svARB", new Object[] {a0, a1}); }
    public void glVertexAttrib4svARB(int a0, short[] a1, int a2) { dispatch("glVertexAttrib4svARB", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib4svNV(int a0, java.nio.ShortBuffer a1) { dispatch("glVertexAttrib4svNV", new Object[] {a0, a1}); }
    public void glVertexAttrib4svNV(int a0, short[] a1, int a2) { dispatch("glVertexAttrib4svNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib4ubNV(int a0, byte a1, byte a2, byte a3, byte a4) { dispatch("glVertexAttrib4ubNV", new Object[] {a0, a1, a2, a3, a4}); }
    public void glVertexAttrib4ubv(int a0, java.nio.ByteBuffer a1) { dispatch("glVertexAttrib4ubv", new Object[] {a0, a1}); }
    public void glVertexAttrib4ubv(int a0, byte[] a1, int a2) { dispatch("glVertexAttrib4ubv", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib4ubvARB(int a0, java.nio.ByteBuffer a1) { dispatch("glVertexAttrib4ubvARB", new Object[] {a0, a1}); }
    public void glVertexAttrib4ubvARB(int a0, byte[] a1, int a2) { dispatch("glVertexAttrib4ubvARB", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib4ubvNV(int a0, java.nio.ByteBuffer a1) { dispatch("glVertexAttrib4ubvNV", new Object[] {a0, a1}); }
    public void glVertexAttrib4ubvNV(int a0, byte[] a1, int a2) { dispatch("glVertexAttrib4ubvNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib4uiv(int a0, java.nio.IntBuffer a1) { dispatch("glVertexAttrib4uiv", new Object[] {a0, a1}); }
    public void glVertexAttrib4uiv(int a0, int[] a1, int a2) { dispatch("glVertexAttrib4uiv", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib4uivARB(int a0, java.nio.IntBuffer a1) { dispatch("glVertexAttrib4uivARB", new Object[] {a0, a1}); }
    public void glVertexAttrib4uivARB(int a0, int[] a1, int a2) { dispatch("glVertexAttrib4uivARB", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib4usv(int a0, java.nio.ShortBuffer a1) { dispatch("glVertexAttrib4usv", new Object[] {a0, a1}); }
    public void glVertexAttrib4usv(int a0, short[] a1, int a2) { dispatch("glVertexAttrib4usv", new Object[] {a0, a1, a2}); }
    public void glVertexAttrib4usvARB(int a0, java.nio.ShortBuffer a1) { dispatch("glVertexAttrib4usvARB", new Object[] {a0, a1}); }
    public void glVertexAttrib4usvARB(int a0, short[] a1, int a2) { dispatch("glVertexAttrib4usvARB", new Object[] {a0, a1, a2}); }
    public void glVertexAttribArrayObjectATI(int a0, int a1, int a2, boolean a3, int a4, int a5, int a6) { dispatch("glVertexAttribArrayObjectATI", new Object[] {a0, a1, a2, a3, a4, a5, a6}); }
    public void glVertexAttribI1iEXT(int a0, int a1) { dispatch("glVertexAttribI1iEXT", new Object[] {a0, a1}); }
    public void glVertexAttribI1ivEXT(int a0, java.nio.IntBuffer a1) { dispatch("glVertexAttribI1ivEXT", new Object[] {a0, a1}); }
    public void glVertexAttribI1ivEXT(int a0, int[] a1, int a2) { dispatch("glVertexAttribI1ivEXT", new Object[] {a0, a1, a2}); }
    public void glVertexAttribI1uiEXT(int a0, int a1) { dispatch("glVertexAttribI1uiEXT", new Object[] {a0, a1}); }
    public void glVertexAttribI1uivEXT(int a0, java.nio.IntBuffer a1) { dispatch("glVertexAttribI1uivEXT", new Object[] {a0, a1}); }
    public void glVertexAttribI1uivEXT(int a0, int[] a1, int a2) { dispatch("glVertexAttribI1uivEXT", new Object[] {a0, a1, a2}); }
    public void glVertexAttribI2iEXT(int a0, int a1, int a2) { dispatch("glVertexAttribI2iEXT", new Object[] {a0, a1, a2}); }
    public void glVertexAttribI2ivEXT(int a0, java.nio.IntBuffer a1) { dispatch("glVertexAttribI2ivEXT", new Object[] {a0, a1}); }
    public void glVertexAttribI2ivEXT(int a0, int[] a1, int a2) { dispatch("glVertexAttribI2ivEXT", new Object[] {a0, a1, a2}); }
    public void glVertexAttribI2uiEXT(int a0, int a1, int a2) { dispatch("glVertexAttribI2uiEXT", new Object[] {a0, a1, a2}); }
    public void glVertexAttribI2uivEXT(int a0, java.nio.IntBuffer a1) { dispatch("glVertexAttribI2uivEXT", new Object[] {a0, a1}); }
    public void glVertexAttribI2uivEXT(int a0, int[] a1, int a2) { dispatch("glVertexAttribI2uivEXT", new Object[] {a0, a1, a2}); }
    public void glVertexAttribI3iEXT(int a0, int a1, int a2, int a3) { dispatch("glVertexAttribI3iEXT", new Object[] {a0, a1, a2, a3}); }
    public void glVertexAttribI3ivEXT(int a0, java.nio.IntBuffer a1) { dispatch("glVertexAttribI3ivEXT", new Object[] {a0, a1}); }
    public void glVertexAttribI3ivEXT(int a0, int[] a1, int a2) { dispatch("glVertexAttribI3ivEXT", new Object[] {a0, a1, a2}); }
    public void glVertexAttribI3uiEXT(int a0, int a1, int a2, int a3) { dispatch("glVertexAttribI3uiEXT", new Object[] {a0, a1, a2, a3}); }
    public void glVertexAttribI3uivEXT(int a0, java.nio.IntBuffer a1) { dispatch("glVertexAttribI3uivEXT", new Object[] {a0, a1}); }
    public void glVertexAttribI3uivEXT(int a0, int[] a1, int a2) { dispatch("glVertexAttribI3uivEXT", new Object[] {a0, a1, a2}); }
    public void glVertexAttribI4bvEXT(int a0, java.nio.ByteBuffer a1) { dispatch("glVertexAttribI4bvEXT", new Object[] {a0, a1}); }
    public void glVertexAttribI4bvEXT(int a0, byte[] a1, int a2) { dispatch("glVertexAttribI4bvEXT", new Object[] {a0, a1, a2}); }
    public void glVertexAttribI4iEXT(int a0, int a1, int a2, int a3, int a4) { dispatch("glVertexAttribI4iEXT", new Object[] {a0, a1, a2, a3, a4}); }
    public void glVertexAttribI4ivEXT(int a0, java.nio.IntBuffer a1) { dispatch("glVertexAttribI4ivEXT", new Object[] {a0, a1}); }
    public void glVertexAttribI4ivEXT(int a0, int[] a1, int a2) { dispatch("glVertexAttribI4ivEXT", new Object[] {a0, a1, a2}); }
    public void glVertexAttribI4svEXT(int a0, java.nio.ShortBuffer a1) { dispatch("glVertexAttribI4svEXT", new Object[] {a0, a1}); }
    public void glVertexAttribI4svEXT(int a0, short[] a1, int a2) { dispatch("glVertexAttribI4svEXT", new Object[] {a0, a1, a2}); }
    public void glVertexAttribI4ubvEXT(int a0, java.nio.ByteBuffer a1) { dispatch("glVertexAttribI4ubvEXT", new Object[] {a0, a1}); }
    public void glVertexAttribI4ubvEXT(int a0, byte[] a1, int a2) { dispatch("glVertexAttribI4ubvEXT", new Object[] {a0, a1, a2}); }
    public void glVertexAttribI4uiEXT(int a0, int a1, int a2, int a3, int a4) { dispatch("glVertexAttribI4uiEXT", new Object[] {a0, a1, a2, a3, a4}); }
    public void glVertexAttribI4uivEXT(int a0, java.nio.IntBuffer a1) { dispatch("glVertexAttribI4uivEXT", new Object[] {a0, a1}); }
    public void glVertexAttribI4uivEXT(int a0, int[] a1, int a2) { dispatch("glVertexAttribI4uivEXT", new Object[] {a0, a1, a2}); }
    public void glVertexAttribI4usvEXT(int a0, java.nio.ShortBuffer a1) { dispatch("glVertexAttribI4usvEXT", new Object[] {a0, a1}); }
    public void glVertexAttribI4usvEXT(int a0, short[] a1, int a2) { dispatch("glVertexAttribI4usvEXT", new Object[] {a0, a1, a2}); }
    public void glVertexAttribIPointerEXT(int a0, int a1, int a2, int a3, java.nio.Buffer a4) { dispatch("glVertexAttribIPointerEXT", new Object[] {a0, a1, a2, a3, a4}); }
    public void glVertexAttribPointer(int a0, int a1, int a2, boolean a3, int a4, java.nio.Buffer a5) { dispatch("glVertexAttribPointer", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glVertexAttribPointer(int a0, int a1, int a2, boolean a3, int a4, long a5) { dispatch("glVertexAttribPointer", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glVertexAttribPointerARB(int a0, int a1, int a2, boolean a3, int a4, java.nio.Buffer a5) { dispatch("glVertexAttribPointerARB", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glVertexAttribPointerARB(int a0, int a1, int a2, boolean a3, int a4, long a5) { dispatch("glVertexAttribPointerARB", new Object[] {a0, a1, a2, a3, a4, a5}); }
    public void glVertexAttribPointerNV(int a0, int a1, int a2, int a3, java.nio.Buffer a4) { dispatch("glVertexAttribPointerNV", new Object[] {a0, a1, a2, a3, a4}); }
    public void glVertexAttribPointerNV(int a0, int a1, int a2, int a3, long a4) { dispatch("glVertexAttribPointerNV", new Object[] {a0, a1, a2, a3, a4}); }
    public void glVertexAttribs1dvNV(int a0, int a1, java.nio.DoubleBuffer a2) { dispatch("glVertexAttribs1dvNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttribs1dvNV(int a0, int a1, double[] a2, int a3) { dispatch("glVertexAttribs1dvNV", new Object[] {a0, a1, a2, a3}); }
    public void glVertexAttribs1fvNV(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glVertexAttribs1fvNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttribs1fvNV(int a0, int a1, float[] a2, int a3) { dispatch("glVertexAttribs1fvNV", new Object[] {a0, a1, a2, a3}); }
    public void glVertexAttribs1hvNV(int a0, int a1, java.nio.ShortBuffer a2) { dispatch("glVertexAttribs1hvNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttribs1hvNV(int a0, int a1, short[] a2, int a3) { dispatch("glVertexAttribs1hvNV", new Object[] {a0, a1, a2, a3}); }
    public void glVertexAttribs1svNV(int a0, int a1, java.nio.ShortBuffer a2) { dispatch("glVertexAttribs1svNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttribs1svNV(int a0, int a1, short[] a2, int a3) { dispatch("glVertexAttribs1svNV", new Object[] {a0, a1, a2, a3}); }
    public void glVertexAttribs2dvNV(int a0, int a1, java.nio.DoubleBuffer a2) { dispatch("glVertexAttribs2dvNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttribs2dvNV(int a0, int a1, double[] a2, int a3) { dispatch("glVertexAttribs2dvNV", new Object[] {a0, a1, a2, a3}); }
    public void glVertexAttribs2fvNV(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glVertexAttribs2fvNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttribs2fvNV(int a0, int a1, float[] a2, int a3) { dispatch("glVertexAttribs2fvNV", new Object[] {a0, a1, a2, a3}); }
    public void glVertexAttribs2hvNV(int a0, int a1, java.nio.ShortBuffer a2) { dispatch("glVertexAttribs2hvNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttribs2hvNV(int a0, int a1, short[] a2, int a3) { dispatch("glVertexAttribs2hvNV", new Object[] {a0, a1, a2, a3}); }
    public void glVertexAttribs2svNV(int a0, int a1, java.nio.ShortBuffer a2) { dispatch("glVertexAttribs2svNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttribs2svNV(int a0, int a1, short[] a2, int a3) { dispatch("glVertexAttribs2svNV", new Object[] {a0, a1, a2, a3}); }
    public void glVertexAttribs3dvNV(int a0, int a1, java.nio.DoubleBuffer a2) { dispatch("glVertexAttribs3dvNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttribs3dvNV(int a0, int a1, double[] a2, int a3) { dispatch("glVertexAttribs3dvNV", new Object[] {a0, a1, a2, a3}); }
    public void glVertexAttribs3fvNV(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glVertexAttribs3fvNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttribs3fvNV(int a0, int a1, float[] a2, int a3) { dispatch("glVertexAttribs3fvNV", new Object[] {a0, a1, a2, a3}); }
    public void glVertexAttribs3hvNV(int a0, int a1, java.nio.ShortBuffer a2) { dispatch("glVertexAttribs3hvNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttribs3hvNV(int a0, int a1, short[] a2, int a3) { dispatch("glVertexAttribs3hvNV", new Object[] {a0, a1, a2, a3}); }
    public void glVertexAttribs3svNV(int a0, int a1, java.nio.ShortBuffer a2) { dispatch("glVertexAttribs3svNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttribs3svNV(int a0, int a1, short[] a2, int a3) { dispatch("glVertexAttribs3svNV", new Object[] {a0, a1, a2, a3}); }
    public void glVertexAttribs4dvNV(int a0, int a1, java.nio.DoubleBuffer a2) { dispatch("glVertexAttribs4dvNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttribs4dvNV(int a0, int a1, double[] a2, int a3) { dispatch("glVertexAttribs4dvNV", new Object[] {a0, a1, a2, a3}); }
    public void glVertexAttribs4fvNV(int a0, int a1, java.nio.FloatBuffer a2) { dispatch("glVertexAttribs4fvNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttribs4fvNV(int a0, int a1, float[] a2, int a3) { dispatch("glVertexAttribs4fvNV", new Object[] {a0, a1, a2, a3}); }
    public void glVertexAttribs4hvNV(int a0, int a1, java.nio.ShortBuffer a2) { dispatch("glVertexAttribs4hvNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttribs4hvNV(int a0, int a1, short[] a2, int a3) { dispatch("glVertexAttribs4hvNV", new Object[] {a0, a1, a2, a3}); }
    public void glVertexAttribs4svNV(int a0, int a1, java.nio.ShortBuffer a2) { dispatch("glVertexAttribs4svNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttribs4svNV(int a0, int a1, short[] a2, int a3) { dispatch("glVertexAttribs4svNV", new Object[] {a0, a1, a2, a3}); }
    public void glVertexAttribs4ubvNV(int a0, int a1, java.nio.ByteBuffer a2) { dispatch("glVertexAttribs4ubvNV", new Object[] {a0, a1, a2}); }
    public void glVertexAttribs4ubvNV(int a0, int a1, byte[] a2, int a3) { dispatch("glVertexAttribs4ubvNV", new Object[] {a0, a1, a2, a3}); }
    public void glVertexBlendARB(int a0) { dispatch("glVertexBlendARB", new Object[] {a0}); }
    public void glVertexBlendEnvfATI(int a0, float a1) { dispatch("glVertexBlendEnvfATI", new Object[] {a0, a1}); }
    public void glVertexBlendEnviATI(int a0, int a1) { dispatch("glVertexBlendEnviATI", new Object[] {a0, a1}); }
    public void glVertexPointer(int a0, int a1, int a2, java.nio.Buffer a3) { dispatch("glVertexPointer", new Object[] {a0, a1, a2, a3}); }
    public void glVertexPointer(int a0, int a1, int a2, long a3) { dispatch("glVertexPointer", new Object[] {a0, a1, a2, a3}); }
    public void glVertexStream1dATI(int a0, double a1) { dispatch("glVertexStream1dATI", new Object[] {a0, a1}); }
    public void glVertexStream1dvATI(int a0, java.nio.DoubleBuffer a1) { dispatch("glVertexStream1dvATI", new Object[] {a0, a1}); }
    public void glVertexStream1dvATI(int a0, double[] a1, int a2) { dispatch("glVertexStream1dvATI", new Object[] {a0, a1, a2}); }
    public void glVertexStream1fATI(int a0, float a1) { dispatch("glVertexStream1fATI", new Object[] {a0, a1}); }
    public void glVertexStream1fvATI(int a0, java.nio.FloatBuffer a1) { dispatch("glVertexStream1fvATI", new Object[] {a0, a1}); }
    public void glVertexStream1fvATI(int a0, float[] a1, int a2) { dispatch("glVertexStream1fvATI", new Object[] {a0, a1, a2}); }
    public void glVertexStream1iATI(int a0, int a1) { dispatch("glVertexStream1iATI", new Object[] {a0, a1}); }
    public void glVertexStream1ivATI(int a0, java.nio.IntBuffer a1) { dispatch("glVertexStream1ivATI", new Object[] {a0, a1}); }
    public void glVertexStream1ivATI(int a0, int[] a1, int a2) { dispatch("glVertexStream1ivATI", new Object[] {a0, a1, a2}); }
    public void glVertexStream1sATI(int a0, short a1) { dispatch("glVertexStream1sATI", new Object[] {a0, a1}); }
    public void glVertexStream1svATI(int a0, java.nio.ShortBuffer a1) { dispatch("glVertexStream1svATI", new Object[] {a0, a1}); }
    public void glVertexStream1svATI(int a0, short[] a1, int a2) { dispatch("glVertexStream1svATI", new Object[] {a0, a1, a2}); }
    public void glVertexStream2dATI(int a0, double a1, double a2) { dispatch("glVertexStream2dATI", new Object[] {a0, a1, a2}); }
    public void glVertexStream2dvATI(int a0, java.nio.DoubleBuffer a1) { dispatch("glVertexStream2dvATI", new Object[] {a0, a1}); }
    public void glVertexStream2dvATI(int a0, double[] a1, int a2) { dispatch("glVertexStream2dvATI", new Object[] {a0, a1, a2}); }
    public void glVertexStream2fATI(int a0, float a1, float a2) { dispatch("glVertexStream2fATI", new Object[] {a0, a1, a2}); }
    public void glVertexStream2fvATI(int a0, java.nio.FloatBuffer a1) { dispatch("glVertexStream2fvATI", new Object[] {a0, a1}); }
    public void glVertexStream2fvATI(int a0, float[] a1, int a2) { dispatch("glVertexStream2fvATI", new Object[] {a0, a1, a2}); }
    public void glVertexStream2iATI(int a0, int a1, int a2) { dispatch("glVertexStream2iATI", new Object[] {a0, a1, a2}); }
    public void glVertexStream2ivATI(int a0, java.nio.IntBuffer a1) { dispatch("glVertexStream2ivATI", new Object[] {a0, a1}); }
    public void glVertexStream2ivATI(int a0, int[] a1, int a2) { dispatch("glVertexStream2ivATI", new Object[] {a0, a1, a2}); }
    public void glVertexStream2sATI(int a0, short a1, short a2) { dispatch("glVertexStream2sATI", new Object[] {a0, a1, a2}); }
    public void glVertexStream2svATI(int a0, java.nio.ShortBuffer a1) { dispatch("glVertexStream2svATI", new Object[] {a0, a1}); }
    public void glVertexStream2svATI(int a0, short[] a1, int a2) { dispatch("glVertexStream2svATI", new Object[] {a0, a1, a2}); }
    public void glVertexStream3dATI(int a0, double a1, double a2, double a3) { dispatch("glVertexStream3dATI", new Object[] {a0, a1, a2, a3}); }
    public void glVertexStream3dvATI(int a0, java.nio.DoubleBuffer a1) { dispatch("glVertexStream3dvATI", new Object[] {a0, a1}); }
    public void glVertexStream3dvATI(int a0, double[] a1, int a2) { dispatch("glVertexStream3dvATI", new Object[] {a0, a1, a2}); }
    public void glVertexStream3fATI(int a0, float a1, float a2, float a3) { dispatch("glVertexStream3fATI", new Object[] {a0, a1, a2, a3}); }
    public void glVertexStream3fvATI(int a0, java.nio.FloatBuffer a1) { dispatch("glVertexStream3fvATI", new Object[] {a0, a1}); }
    public void glVertexStream3fvATI(int a0, float[] a1, int a2) { dispatch("glVertexStream3fvATI", new Object[] {a0, a1, a2}); }
    public void glVertexStream3iATI(int a0, int a1, int a2, int a3) { dispatch("glVertexStream3iATI", new Object[] {a0, a1, a2, a3}); }
    public void glVertexStream3ivATI(int a0, java.nio.IntBuffer a1) { dispatch("glVertexStream3ivATI", new Object[] {a0, a1}); }
    public void glVertexStream3ivATI(int a0, int[] a1, int a2) { dispatch("glVertexStream3ivATI", new Object[] {a0, a1, a2}); }
    public void glVertexStream3sATI(int a0, short a1, short a2, short a3) { dispatch("glVertexStream3sATI", new Object[] {a0, a1, a2, a3}); }
    public void glVertexStream3svATI(int a0, java.nio.ShortBuffer a1) { dispatch("glVertexStream3svATI", new Object[] {a0, a1}); }
    public void glVertexStream3svATI(int a0, short[] a1, int a2) { dispatch("glVertexStream3svATI", new Object[] {a0, a1, a2}); }
    public void glVertexStream4dATI(int a0, double a1, double a2, double a3, double a4) { dispatch("glVertexStream4dATI", new Object[] {a0, a1, a2, a3, a4}); }
    public void glVertexStream4dvATI(int a0, java.nio.DoubleBuffer a1) { dispatch("glVertexStream4dvATI", new Object[] {a0, a1}); }
    public void glVertexStream4dvATI(int a0, double[] a1, int a2) { dispatch("glVertexStream4dvATI", new Object[] {a0, a1, a2}); }
    public void glVertexStream4fATI(int a0, float a1, float a2, float a3, float a4) { dispatch("glVertexStream4fATI", new Object[] {a0, a1, a2, a3, a4}); }
    public void glVertexStream4fvATI(int a0, java.nio.FloatBuffer a1) { dispatch("glVertexStream4fvATI", new Object[] {a0, a1}); }
    public void glVertexStream4fvATI(int a0, float[] a1, int a2) { dispatch("glVertexStream4fvATI", new Object[] {a0, a1, a2}); }
    public void glVertexStream4iATI(int a0, int a1, int a2, int a3, int a4) { dispatch("glVertexStream4iATI", new Object[] {a0, a1, a2, a3, a4}); }
    public void glVertexStream4ivATI(int a0, java.nio.IntBuffer a1) { dispatch("glVertexStream4ivATI", new Object[] {a0, a1}); }
    public void glVertexStream4ivATI(int a0, int[] a1, int a2) { dispatch("glVertexStream4ivATI", new Object[] {a0, a1, a2}); }
    public void glVertexStream4sATI(int a0, short a1, short a2, short a3, short a4) { dispatch("glVertexStream4sATI", new Object[] {a0, a1, a2, a3, a4}); }
    public void glVertexStream4svATI(int a0, java.nio.ShortBuffer a1) { dispatch("glVertexStream4svATI", new Object[] {a0, a1}); }
    public void glVertexStream4svATI(int a0, short[] a1, int a2) { dispatch("glVertexStream4svATI", new Object[] {a0, a1, a2}); }
    public void glVertexWeightPointerEXT(int a0, int a1, int a2, java.nio.Buffer a3) { dispatch("glVertexWeightPointerEXT", new Object[] {a0, a1, a2, a3}); }
    public void glVertexWeightPointerEXT(int a0, int a1, int a2, long a3) { dispatch("glVertexWeightPointerEXT", new Object[] {a0, a1, a2, a3}); }
    public void glVertexWeightfEXT(float a0) { dispatch("glVertexWeightfEXT", new Object[] {a0}); }
    public void glVertexWeightfvEXT(java.nio.FloatBuffer a0) { dispatch("glVertexWeightfvEXT", new Object[] {a0}); }
    public void glVertexWeightfvEXT(float[] a0, int a1) { dispatch("glVertexWeightfvEXT", new Object[] {a0, a1}); }
    public void glVertexWeighthNV(short a0) { dispatch("glVertexWeighthNV", new Object[] {a0}); }
    public void glVertexWeighthvNV(java.nio.ShortBuffer a0) { dispatch("glVertexWeighthvNV", new Object[] {a0}); }
    public void glVertexWeighthvNV(short[] a0, int a1) { dispatch("glVertexWeighthvNV", new Object[] {a0, a1}); }
    public void glViewport(int a0, int a1, int a2, int a3) { dispatch("glViewport", new Object[] {a0, a1, a2, a3}); }
    public void glWeightPointerARB(int a0, int a1, int a2, java.nio.Buffer a3) { dispatch("glWeightPointerARB", new Object[] {a0, a1, a2, a3}); }
    public void glWeightPointerARB(int a0, int a1, int a2, long a3) { dispatch("glWeightPointerARB", new Object[] {a0, a1, a2, a3}); }
    public void glWeightbvARB(int a0, java.nio.ByteBuffer a1) { dispatch("glWeightbvARB", new Object[] {a0, a1}); }
    public void glWeightbvARB(int a0, byte[] a1, int a2) { dispatch("glWeightbvARB", new Object[] {a0, a1, a2}); }
    public void glWeightdvARB(int a0, java.nio.DoubleBuffer a1) { dispatch("glWeightdvARB", new Object[] {a0, a1}); }
    public void glWeightdvARB(int a0, double[] a1, int a2) { dispatch("glWeightdvARB", new Object[] {a0, a1, a2}); }
    public void glWeightfvARB(int a0, java.nio.FloatBuffer a1) { dispatch("glWeightfvARB", new Object[] {a0, a1}); }
    public void glWeightfvARB(int a0, float[] a1, int a2) { dispatch("glWeightfvARB", new Object[] {a0, a1, a2}); }
    public void glWeightivARB(int a0, java.nio.IntBuffer a1) { dispatch("glWeightivARB", new Object[] {a0, a1}); }
    public void glWeightivARB(int a0, int[] a1, int a2) { dispatch("glWeightivARB", new Object[] {a0, a1, a2}); }
    public void glWeightsvARB(int a0, java.nio.ShortBuffer a1) { dispatch("glWeightsvARB", new Object[] {a0, a1}); }
    public void glWeightsvARB(int a0, short[] a1, int a2) { dispatch("glWeightsvARB", new Object[] {a0, a1, a2}); }
    public void glWeightubvARB(int a0, java.nio.ByteBuffer a1) { dispatch("glWeightubvARB", new Object[] {a0, a1}); }
    public void glWeightubvARB(int a0, byte[] a1, int a2) { dispatch("glWeightubvARB", new Object[] {a0, a1, a2}); }
    public void glWeightuivARB(int a0, java.nio.IntBuffer a1) { dispatch("glWeightuivARB", new Object[] {a0, a1}); }
    public void glWeightuivARB(int a0, int[] a1, int a2) { dispatch("glWeightuivARB", new Object[] {a0, a1, a2}); }
    public void glWeightusvARB(int a0, java.nio.ShortBuffer a1) { dispatch("glWeightusvARB", new Object[] {a0, a1}); }
    public void glWeightusvARB(int a0, short[] a1, int a2) { dispatch("glWeightusvARB", new Object[] {a0, a1, a2}); }
    public void glWindowPos2d(double a0, double a1) { dispatch("glWindowPos2d", new Object[] {a0, a1}); }
    public void glWindowPos2dARB(double a0, double a1) { dispatch("glWindowPos2dARB", new Object[] {a0, a1}); }
    public void glWindowPos2dMESA(double a0, double a1) { dispatch("glWindowPos2dMESA", new Object[] {a0, a1}); }
    public void glWindowPos2dv(java.nio.DoubleBuffer a0) { dispatch("glWindowPos2dv", new Object[] {a0}); }
    public void glWindowPos2dv(double[] a0, int a1) { dispatch("glWindowPos2dv", new Object[] {a0, a1}); }
    public void glWindowPos2dvARB(java.nio.DoubleBuffer a0) { dispatch("glWindowPos2dvARB", new Object[] {a0}); }
    public void glWindowPos2dvARB(double[] a0, int a1) { dispatch("glWindowPos2dvARB", new Object[] {a0, a1}); }
    public void glWindowPos2dvMESA(java.nio.DoubleBuffer a0) { dispatch("glWindowPos2dvMESA", new Object[] {a0}); }
    public void glWindowPos2dvMESA(double[] a0, int a1) { dispatch("glWindowPos2dvMESA", new Object[] {a0, a1}); }
    public void glWindowPos2f(float a0, float a1) { dispatch("glWindowPos2f", new Object[] {a0, a1}); }
    public void glWindowPos2fARB(float a0, float a1) { dispatch("glWindowPos2fARB", new Object[] {a0, a1}); }
    public void glWindowPos2fMESA(float a0, float a1) { dispatch("glWindowPos2fMESA", new Object[] {a0, a1}); }
    public void glWindowPos2fv(java.nio.FloatBuffer a0) { dispatch("glWindowPos2fv", new Object[] {a0}); }
    public void glWindowPos2fv(float[] a0, int a1) { dispatch("glWindowPos2fv", new Object[] {a0, a1}); }
    public void glWindowPos2fvARB(java.nio.FloatBuffer a0) { dispatch("glWindowPos2fvARB", new Object[] {a0}); }
    public void glWindowPos2fvARB(float[] a0, int a1) { dispatch("glWindowPos2fvARB", new Object[] {a0, a1}); }
    public void glWindowPos2fvMESA(java.nio.FloatBuffer a0) { dispatch("glWindowPos2fvMESA", new Object[] {a0}); }
    public void glWindowPos2fvMESA(float[] a0, int a1) { dispatch("glWindowPos2fvMESA", new Object[] {a0, a1}); }
    public void glWindowPos2i(int a0, int a1) { dispatch("glWindowPos2i", new Object[] {a0, a1}); }
    public void glWindowPos2iARB(int a0, int a1) { dispatch("glWindowPos2iARB", new Object[] {a0, a1}); }
    public void glWindowPos2iMESA(int a0, int a1) { dispatch("glWindowPos2iMESA", new Object[] {a0, a1}); }
    public void glWindowPos2iv(java.nio.IntBuffer a0) { dispatch("glWindowPos2iv", new Object[] {a0}); }
    public void glWindowPos2iv(int[] a0, int a1) { dispatch("glWindowPos2iv", new Object[] {a0, a1}); }
    public void glWindowPos2ivARB(java.nio.IntBuffer a0) { dispatch("glWindowPos2ivARB", new Object[] {a0}); }
    public void glWindowPos2ivARB(int[] a0, int a1) { dispatch("glWindowPos2ivARB", new Object[] {a0, a1}); }
    public void glWindowPos2ivMESA(java.nio.IntBuffer a0) { dispatch("glWindowPos2ivMESA", new Object[] {a0}); }
    public void glWindowPos2ivMESA(int[] a0, int a1) { dispatch("glWindowPos2ivMESA", new Object[] {a0, a1}); }
    public void glWindowPos2s(short a0, short a1) { dispatch("glWindowPos2s", new Object[] {a0, a1}); }
    public void glWindowPos2sARB(short a0, short a1) { dispatch("glWindowPos2sARB", new Object[] {a0, a1}); }
    public void glWindowPos2sMESA(short a0, short a1) { dispatch("glWindowPos2sMESA", new Object[] {a0, a1}); }
    public void glWindowPos2sv(java.nio.ShortBuffer a0) { dispatch("glWindowPos2sv", new Object[] {a0}); }
    public void glWindowPos2sv(short[] a0, int a1) { dispatch("glWindowPos2sv", new Object[] {a0, a1}); }
    public void glWindowPos2svARB(java.nio.ShortBuffer a0) { dispatch("glWindowPos2svARB", new Object[] {a0}); }
    public void glWindowPos2svARB(short[] a0, int a1) { dispatch("glWindowPos2svARB", new Object[] {a0, a1}); }
    public void glWindowPos2svMESA(java.nio.ShortBuffer a0) { dispatch("glWindowPos2svMESA", new Object[] {a0}); }
    public void glWindowPos2svMESA(short[] a0, int a1) { dispatch("glWindowPos2svMESA", new Object[] {a0, a1}); }
    public void glWindowPos3d(double a0, double a1, double a2) { dispatch("glWindowPos3d", new Object[] {a0, a1, a2}); }
    public void glWindowPos3dARB(double a0, double a1, double a2) { dispatch("glWindowPos3dARB", new Object[] {a0, a1, a2}); }
    public void glWindowPos3dMESA(double a0, double a1, double a2) { dispatch("glWindowPos3dMESA", new Object[] {a0, a1, a2}); }
    public void glWindowPos3dv(java.nio.DoubleBuffer a0) { dispatch("glWindowPos3dv", new Object[] {a0}); }
    public void glWindowPos3dv(double[] a0, int a1) { dispatch("glWindowPos3dv", new Object[] {a0, a1}); }
    public void glWindowPos3dvARB(java.nio.DoubleBuffer a0) { dispatch("glWindowPos3dvARB", new Object[] {a0}); }
    public void glWindowPos3dvARB(double[] a0, int a1) { dispatch("glWindowPos3dvARB", new Object[] {a0, a1}); }
    public void glWindowPos3dvMESA(java.nio.DoubleBuffer a0) { dispatch("glWindowPos3dvMESA", new Object[] {a0}); }
    public void glWindowPos3dvMESA(double[] a0, int a1) { dispatch("glWindowPos3dvMESA", new Object[] {a0, a1}); }
    public void glWindowPos3f(float a0, float a1, float a2) { dispatch("glWindowPos3f", new Object[] {a0, a1, a2}); }
    public void glWindowPos3fARB(float a0, float a1, float a2) { dispatch("glWindowPos3fARB", new Object[] {a0, a1, a2}); }
    public void glWindowPos3fMESA(float a0, float a1, float a2) { dispatch("glWindowPos3fMESA", new Object[] {a0, a1, a2}); }
    public void glWindowPos3fv(java.nio.FloatBuffer a0) { dispatch("glWindowPos3fv", new Object[] {a0}); }
    public void glWindowPos3fv(float[] a0, int a1) { dispatch("glWindowPos3fv", new Object[] {a0, a1}); }
    public void glWindowPos3fvARB(java.nio.FloatBuffer a0) { dispatch("glWindowPos3fvARB", new Object[] {a0}); }
    public void glWindowPos3fvARB(float[] a0, int a1) { dispatch("glWindowPos3fvARB", new Object[] {a0, a1}); }
    public void glWindowPos3fvMESA(java.nio.FloatBuffer a0) { dispatch("glWindowPos3fvMESA", new Object[] {a0}); }
    public void glWindowPos3fvMESA(float[] a0, int a1) { dispatch("glWindowPos3fvMESA", new Object[] {a0, a1}); }
    public void glWindowPos3i(int a0, int a1, int a2) { dispatch("glWindowPos3i", new Object[] {a0, a1, a2}); }
    public void glWindowPos3iARB(int a0, int a1, int a2) { dispatch("glWindowPos3iARB", new Object[] {a0, a1, a2}); }
    public void glWindowPos3iMESA(int a0, int a1, int a2) { dispatch("glWindowPos3iMESA", new Object[] {a0, a1, a2}); }
    public void glWindowPos3iv(java.nio.IntBuffer a0) { dispatch("glWindowPos3iv", new Object[] {a0}); }
    public void glWindowPos3iv(int[] a0, int a1) { dispatch("glWindowPos3iv", new Object[] {a0, a1}); }
    public void glWindowPos3ivARB(java.nio.IntBuffer a0) { dispatch("glWindowPos3ivARB", new Object[] {a0}); }
    public void glWindowPos3ivARB(int[] a0, int a1) { dispatch("glWindowPos3ivARB", new Object[] {a0, a1}); }
    public void glWindowPos3ivMESA(java.nio.IntBuffer a0) { dispatch("glWindowPos3ivMESA", new Object[] {a0}); }
    public void glWindowPos3ivMESA(int[] a0, int a1) { dispatch("glWindowPos3ivMESA", new Object[] {a0, a1}); }
    public void glWindowPos3s(short a0, short a1, short a2) { dispatch("glWindowPos3s", new Object[] {a0, a1, a2}); }
    public void glWindowPos3sARB(short a0, short a1, short a2) { dispatch("glWindowPos3sARB", new Object[] {a0, a1, a2}); }
    public void glWindowPos3sMESA(short a0, short a1, short a2) { dispatch("glWindowPos3sMESA", new Object[] {a0, a1, a2}); }
    public void glWindowPos3sv(java.nio.ShortBuffer a0) { dispatch("glWindowPos3sv", new Object[] {a0}); }
    public void glWindowPos3sv(short[] a0, int a1) { dispatch("glWindowPos3sv", new Object[] {a0, a1}); }
    public void glWindowPos3svARB(java.nio.ShortBuffer a0) { dispatch("glWindowPos3svARB", new Object[] {a0}); }
    public void glWindowPos3svARB(short[] a0, int a1) { dispatch("glWindowPos3svARB", new Object[] {a0, a1}); }
    public void glWindowPos3svMESA(java.nio.ShortBuffer a0) { dispatch("glWindowPos3svMESA", new Object[] {a0}); }
    public void glWindowPos3svMESA(short[] a0, int a1) { dispatch("glWindowPos3svMESA", new Object[] {a0, a1}); }
    public void glWindowPos4dMESA(double a0, double a1, double a2, double a3) { dispatch("glWindowPos4dMESA", new Object[] {a0, a1, a2, a3}); }
    public void glWindowPos4dvMESA(java.nio.DoubleBuffer a0) { dispatch("glWindowPos4dvMESA", new Object[] {a0}); }
    public void glWindowPos4dvMESA(double[] a0, int a1) { dispatch("glWindowPos4dvMESA", new Object[] {a0, a1}); }
    public void glWindowPos4fMESA(float a0, float a1, float a2, float a3) { dispatch("glWindowPos4fMESA", new Object[] {a0, a1, a2, a3}); }
    public void glWindowPos4fvMESA(java.nio.FloatBuffer a0) { dispatch("glWindowPos4fvMESA", new Object[] {a0}); }
    public void glWindowPos4fvMESA(float[] a0, int a1) { dispatch("glWindowPos4fvMESA", new Object[] {a0, a1}); }
    public void glWindowPos4iMESA(int a0, int a1, int a2, int a3) { dispatch("glWindowPos4iMESA", new Object[] {a0, a1, a2, a3}); }
    public void glWindowPos4ivMESA(java.nio.IntBuffer a0) { dispatch("glWindowPos4ivMESA", new Object[] {a0}); }
    public void glWindowPos4ivMESA(int[] a0, int a1) { dispatch("glWindowPos4ivMESA", new Object[] {a0, a1}); }
    public void glWindowPos4sMESA(short a0, short a1, short a2, short a3) { dispatch("glWindowPos4sMESA", new Object[] {a0, a1, a2, a3}); }
    public void glWindowPos4svMESA(java.nio.ShortBuffer a0) { dispatch("glWindowPos4svMESA", new Object[] {a0}); }
    public void glWindowPos4svMESA(short[] a0, int a1) { dispatch("glWindowPos4svMESA", new Object[] {a0, a1}); }
    public void glWriteMaskEXT(int a0, int a1, int a2, int a3, int a4, int a5) { dispatch("glWriteMaskEXT", new Object[] {a0, a1, a2, a3, a4, a5}); }
    /**
     * JOGL answers this from the functions it actually loaded; here the answer comes from
     * dispatch, and it is false when the dispatcher returns null.
     */
    public boolean isFunctionAvailable(String a0) { return toBoolean(dispatch("isFunctionAvailable", new Object[] {a0})); }
    /**
     * The extension check is also passed to dispatch, so it reports false for every extension
     * unless the dispatcher returns Boolean.TRUE.
     */
    public boolean isExtensionAvailable(String a0) { return toBoolean(dispatch("isExtensionAvailable", new Object[] {a0})); }
    public java.nio.ByteBuffer glAllocateMemoryNV(int a0, float a1, float a2, float a3) { return (java.nio.ByteBuffer) dispatch("glAllocateMemoryNV", new Object[] {a0, a1, a2, a3}); }
    /**
     * In this stub the swap interval reaches only dispatch, so nothing is synchronised to a
     * display unless the dispatcher does that itself.
     */
    public void setSwapInterval(int a0) { dispatch("setSwapInterval", new Object[] {a0}); }
    /**
     * The platform extension object is whatever dispatch returns, and it is null when the
     * dispatcher does not handle this call.
     */
    public Object getPlatformGLExtensions() { return (Object) dispatch("getPlatformGLExtensions", NONE); }
    public Object getExtension(String a0) { return (Object) dispatch("getExtension", new Object[] {a0}); }
}
