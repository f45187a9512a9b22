/*
 * Client-side proxy for Index that sends createMdWithDefaultSettings, truncateIndex and
 * truncateUpdateLogTable to the remote object through its RemoteRef. At class initialization it
 * looks the three interface methods up by name and parameter type. It loads Index,
 * CreateMolDescInfo and IndexingInfo on demand and caches each Class in a static field so later
 * lookups reuse it. Each call gives RemoteRef.invoke the cached Method, its single argument in an
 * Object array and a per-method hash. All three methods are void, so the value invoke returns is
 * dropped. Runtime and remote exceptions pass through unchanged, while any other checked exception
 * is wrapped in UnexpectedException.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.Index;
import beldetia.jchem.cartridge.tunnel.CreateMolDescInfo;
import beldetia.jchem.cartridge.tunnel.IndexingInfo;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class IndexImpl_Stub
    extends RemoteStub
    implements Index {
    /**
     * Fixed so a serialized stub sent to a client deserializes against this class layout.
     */
    private static final long serialVersionUID = 2L;
    
    /**
     * Set once by the static initializer and shared by every stub instance; invoke uses it to know
     * which remote method to marshal.
     */
    private static Method $method_createMdWithDefaultSettings_0;
    
    private static Method $method_truncateIndex_1;
    
    private static Method $method_truncateUpdateLogTable_2;
    
    static Class indexClass;
    
    static Class createMolDescInfoClass;
    
    /**
     * Shared by truncateIndex and truncateUpdateLogTable, which take the same parameter type, so
     * the second lookup finds it already loaded.
     */
    static Class indexingInfoClass;
    
    static {
        try {
            // If indexClass is still null it is loaded and stored in this same expression, so the
            // two later lookups skip Class.forName.
            $method_createMdWithDefaultSettings_0 = ((indexClass != null)
              ? indexClass
              : (indexClass = loadClass(
                "beldetia.jchem.cartridge.rmi.Index"))).getMethod(
              "createMdWithDefaultSettings",
              new Class[] {
                  ((createMolDescInfoClass != null)
                    ? createMolDescInfoClass
                    : (createMolDescInfoClass = loadClass(
                      "beldetia.jchem.cartridge.tunnel.CreateMolDescInfo")))});
            $method_truncateIndex_1 = ((indexClass != null)
              ? indexClass
              : (indexClass = loadClass(
                "beldetia.jchem.cartridge.rmi.Index"))).getMethod(
              "truncateIndex",
              new Class[] {
                  ((indexingInfoClass != null)
                    ? indexingInfoClass
                    : (indexingInfoClass = loadClass(
                      "beldetia.jchem.cartridge.tunnel.IndexingInfo")))});
            $method_truncateUpdateLogTable_2 = ((indexClass != null)
              ? indexClass
              : (indexClass = loadClass(
                "beldetia.jchem.cartridge.rmi.Index"))).getMethod(
              "truncateUpdateLogTable",
              new Class[] {
                  ((indexingInfoClass != null)
                    ? indexingInfoClass
                    : (indexingInfoClass = loadClass(
                      "beldetia.jchem.cartridge.tunnel.IndexingInfo")))});
        } catch (NoSuchMethodException e) {
            // Throwing an error here aborts class initialization, and any later attempt to use
            // this class then fails with NoClassDefFoundError.
            throw new NoSuchMethodError(
              "stub class initialization failed");
        }
    }
    
    /**
     * The reference holds the connection to one remote Index object, and every call below goes
     * through it.
     */
    public IndexImpl_Stub(RemoteRef ref) {
        super(ref);
    }
    
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    public void createMdWithDefaultSettings(CreateMolDescInfo $param_CreateMolDescInfo_1)
       throws RemoteException
     {
        try {
            // No result is read because the remote method is void; the long is this method's hash
            // and must stay paired with its Method.
            ref.invoke(
               this, $method_createMdWithDefaultSettings_0,
               new Object[] {$param_CreateMolDescInfo_1},
               1256024214187035954L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            // Index declares only RemoteException, so any other checked exception is not expected
            // by the interface and is wrapped instead.
            throw new UnexpectedException(
              "undeclared checked exception", e);
        }
    }
    
    public void truncateIndex(IndexingInfo $param_IndexingInfo_1)
       throws RemoteException
     {
        try {
            // Same pattern as createMdWithDefaultSettings, with the truncateIndex Method and its
            // own hash.
            ref.invoke(this, $method_truncateIndex_1,
               new Object[] {$param_IndexingInfo_1}, -5176132796119821700L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
              "undeclared checked exception", e);
        }
    }
    
    public void truncateUpdateLogTable(IndexingInfo $param_IndexingInfo_1)
       throws RemoteException
     {
        try {
            // Differs from truncateIndex only in the Method and hash; both methods take an
            // IndexingInfo.
            ref.invoke(this, $method_truncateUpdateLogTable_2,
               new Object[] {$param_IndexingInfo_1}, 8530585037366519911L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
              "undeclared checked exception", e);
        }
    }
}
