/*
 * Client-side RMI stub for the Admin interface: each method forwards its arguments to the remote
 * object through the RemoteRef given to the constructor, then casts the returned Object to the
 * declared return type. The static initializer looks up each Admin method by reflection once, when
 * the class loads. Each remote call passes that Method object together with a fixed long hash that
 * names the operation. Runtime and remote exceptions pass through unchanged, while any other
 * checked exception the interface method does not declare is wrapped in UnexpectedException.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.Admin;
import beldetia.jchem.cartridge.rmi.WrongPassword;
import beldetia.jchem.cartridge.tunnel.GlobalMemoryInfo;
import beldetia.jchem.cartridge.tunnel.TaskInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

/**
 * Being final and extending RemoteStub, instances are normally obtained from RMI rather than built
 * by callers, and they only work once the static initializer below has resolved every Method.
 */
public final class AdminImpl_Stub extends RemoteStub implements Admin {
    /**
     * RemoteStub is Serializable because stubs are marshalled between JVMs, so this value has to
     * match on both ends for deserialization to succeed.
     */
    private static final long serialVersionUID = 2;
    /**
     * Shared by every stub instance and written once in the static initializer; each invoke call
     * below reads the Method field matching its own operation.
     */
    private static Method $method_execute_0;
    static private Method $method_getAllJccCacheIds_1;
    static private Method $method_getGlobalMemoryInfo_2;
    static private Method $method_getMyCacheId_3;
    static private Method $method_getTaskInfos_4;
    static private Method $method_registerCacheIds_5;
    static private Method $method_threadDump_6;
    /**
     * Lazily filled Class caches: each lookup expression below checks for null first, so
     * Class.forName runs at most once per name during initialization.
     */
    static Class class$beldetia$jchem$cartridge$rmi$Admin;
    /**
     * Holds the class of char[], loaded with the JVM array descriptor "[C" so execute can be found
     * by its exact parameter types.
     */
    static Class array$C;
    static Class class$java$lang$String;
    static Class class$beldetia$jchem$cartridge$tunnel$UserInfo;

    static {
        try {
            // getMethod matches on the exact parameter list, so these Class arrays must stay in
            // step with the Admin signatures, here (char[], String).
            $method_execute_0 = ((class$beldetia$jchem$cartridge$rmi$Admin != null) ? class$beldetia$jchem$cartridge$rmi$Admin : (class$beldetia$jchem$cartridge$rmi$Admin = class$("beldetia.jchem.cartridge.rmi.Admin"))).getMethod("execute",
                                                                                                                                                                                                       new Class[] { ((array$C != null) ? array$C : (array$C = class$("[C"))),
                          (class$java$lang$String != null)
                                  ? class$java$lang$String : (class$java$lang$String =
                                                              class$("java.lang.String")) });
            $method_getAllJccCacheIds_1 =
                    ((class$beldetia$jchem$cartridge$rmi$Admin != null)
                            ? class$beldetia$jchem$cartridge$rmi$Admin :
                      (class$beldetia$jchem$cartridge$rmi$Admin =
                       class$("beldetia.jchem.cartridge.rmi.Admin"))).getMethod("getAllJccCacheIds",
                                                                                new Class[] { ((class$beldetia$jchem$cartridge$tunnel$UserInfo != null)
                                              ? class$beldetia$jchem$cartridge$tunnel$UserInfo :
                                                (class$beldetia$jchem$cartridge$tunnel$UserInfo =
                                                 class$("beldetia.jchem.cartridge.tunnel.UserInfo"))) });
            // An empty Class array selects the no-argument overload; the same holds for
            // getMyCacheId and threadDump below.
            $method_getGlobalMemoryInfo_2 =
                    ((class$beldetia$jchem$cartridge$rmi$Admin != null)
                            ? class$beldetia$jchem$cartridge$rmi$Admin :
                      (class$beldetia$jchem$cartridge$rmi$Admin =
                       class$("beldetia.jchem.cartridge.rmi.Admin"))).getMethod("getGlobalMemoryInfo",
                                                                                new Class[] {});
            $method_getMyCacheId_3 =
                    ((class$beldetia$jchem$cartridge$rmi$Admin != null)
                            ? class$beldetia$jchem$cartridge$rmi$Admin :
                      (class$beldetia$jchem$cartridge$rmi$Admin =
                       class$("beldetia.jchem.cartridge.rmi.Admin"))).getMethod("getMyCacheId",
                                                                                new Class[] {});
            $method_getTaskInfos_4 =
                    ((class$beldetia$jchem$cartridge$rmi$Admin != null)
                            ? class$beldetia$jchem$cartridge$rmi$Admin :
                      (class$beldetia$jchem$cartridge$rmi$Admin =
                       class$("beldetia.jchem.cartridge.rmi.Admin"))).getMethod("getTaskInfos",
                                                                                new Class[] { (class$java$lang$String != null)
                             ? class$java$lang$String :
                               (class$java$lang$String = class$("java.lang.String")) });
            $method_registerCacheIds_5 =
                    ((class$beldetia$jchem$cartridge$rmi$Admin != null)
                            ? class$beldetia$jchem$cartridge$rmi$Admin :
                      (class$beldetia$jchem$cartridge$rmi$Admin =
                       class$("beldetia.jchem.cartridge.rmi.Admin"))).getMethod("registerCacheIds",
                                                                                new Class[] { ((class$beldetia$jchem$cartridge$tunnel$UserInfo != null)
                                              ? class$beldetia$jchem$cartridge$tunnel$UserInfo :
                                                (class$beldetia$jchem$cartridge$tunnel$UserInfo =
                                                 class$("beldetia.jchem.cartridge.tunnel.UserInfo"))),
                              (class$java$lang$String != null)
                                      ? class$java$lang$String :
                              (class$java$lang$String = class$("java.lang.String")) });
            $method_threadDump_6 =
                    ((class$beldetia$jchem$cartridge$rmi$Admin != null)
                            ? class$beldetia$jchem$cartridge$rmi$Admin :
                      (class$beldetia$jchem$cartridge$rmi$Admin =
                       class$("beldetia.jchem.cartridge.rmi.Admin"))).getMethod("threadDump",
                                                                                new Class[] {});
        } catch (NoSuchMethodException e) {
            // If Admin lacks any of the seven methods, class initialization fails with this error
            // and every later use of the stub class fails too.
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }

    /**
     * The RemoteRef is stored by RemoteStub in its protected field ref, which every method below
     * uses for the call.
     */
    public AdminImpl_Stub(RemoteRef ref) {
        super(ref);
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError so the
     * lookup can sit inside the initializer's field expressions.
     */
    static Class class$(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException _x) {
            throw new NoClassDefFoundError(_x.getMessage());
        }
    }

    /**
     * Both arguments are marshalled in the order (cmd, msg); nothing is returned, and
     * WrongPassword is the one checked exception, apart from RemoteException, that reaches the
     * caller unwrapped.
     */
    public void execute(char[] cmd, String msg) throws WrongPassword, RemoteException {
        try {
            // The long argument is the method hash RMI sends so the server can choose the
            // operation, so it must match the server side for this signature.
            ref.invoke(this, $method_execute_0, new Object[] { cmd, msg }, 5202155811624645846L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (WrongPassword e) {
            throw e;
        } catch (Exception e) {
            // Catch order matters: RuntimeException, RemoteException and WrongPassword are caught
            // before Exception, so only undeclared checked exceptions end up wrapped here.
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * The single UserInfo argument is sent as is; the cast that follows fails with
     * ClassCastException if the server returns something other than a String array.
     */
    public String[] getAllJccCacheIds(UserInfo ready) throws RemoteException {
        try {
            Object _result =
                ref.invoke(this, $method_getAllJccCacheIds_1, new Object[] { ready }, -8091286087451553224L);
            return ((String[]) _result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public GlobalMemoryInfo getGlobalMemoryInfo() throws RemoteException {
        try {
            // Passing null instead of an empty array signals that this operation takes no
            // parameters.
            Object _result =
                ref.invoke(this, $method_getGlobalMemoryInfo_2, null, 1680083782395093822L);
            return ((GlobalMemoryInfo) _result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public String getMyCacheId() throws RemoteException {
        try {
            Object _result =
                ref.invoke(this, $method_getMyCacheId_3, null, -8953288685952346420L);
            return ((String) _result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Unlike the other methods, there is no try block here: the method declares Exception, so
     * everything invoke throws, checked or not, reaches the caller as is.
     */
    public TaskInfo[] getTaskInfos(String id) throws Exception {
        Object _result =
            ref.invoke(this, $method_getTaskInfos_4, new Object[] { id }, 1520343726320424804L);
        return ((TaskInfo[]) _result);
    }

    /**
     * Both arguments are sent in order (ready, myCacheId) and the call returns nothing, so only
     * exceptions report what happened on the server.
     */
    public void registerCacheIds(UserInfo ready, String myCacheId) throws RemoteException {
        try {
            ref.invoke(this, $method_registerCacheIds_5, new Object[] { ready, myCacheId }, 6331052755405732454L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * The remote result is returned as a String, with the same exception handling as the other
     * no-argument methods.
     */
    public String threadDump() throws RemoteException {
        try {
            Object _result =
                ref.invoke(this, $method_threadDump_6, null, -5119182546509819182L);
            return ((String) _result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
}
