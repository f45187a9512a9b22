/*
 * Client-side proxy for EvalTableScanner that sends each call over a RemoteRef to the remote
 * scanner object instead of running it locally. A static initializer looks up the interface's
 * getHitCount and scan methods by reflection once. It caches each Class it loads in a static field
 * so every type is loaded only once. Each proxy method passes RemoteRef.invoke its reflected
 * Method, its arguments in an Object array and a fixed per-method hash. Runtime and remote
 * exceptions keep their type; any other checked exception comes back wrapped in
 * UnexpectedException.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.EvalTableScanner;
import beldetia.jchem.cartridge.rmi.TableScan;
import beldetia.jchem.cartridge.tunnel.EvalChemTermInfo;
import beldetia.jchem.cartridge.tunnel.TableScanInfo;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class EvalTableScannerImpl_Stub
    extends RemoteStub
    implements EvalTableScanner {
    private static final long serialVersionUID = 2L;
    
    /**
     * Set once during class initialization and shared by every stub instance; invoke uses it to
     * know which remote operation to marshal.
     */
    private static Method $method_getHitCount_0;
    
    private static Method $method_scan_1;
    
    /**
     * Filled on first use by the ternaries below; the scan lookup reuses the class already loaded
     * for getHitCount.
     */
    static Class evalTableScannerClass;
    
    static Class evalChemTermInfoClass;
    
    static Class tableScanInfoClass;
    
    static {
        try {
            $method_getHitCount_0 = ((evalTableScannerClass != null)
              ? evalTableScannerClass
              : (evalTableScannerClass = loadClass(
                "beldetia.jchem.cartridge.rmi.EvalTableScanner"))).getMethod(
              "getHitCount",
              new Class[] {
                  ((evalChemTermInfoClass != null)
                    ? evalChemTermInfoClass
                    : (evalChemTermInfoClass = loadClass(
                      "beldetia.jchem.cartridge.tunnel.EvalChemTermInfo")))});
					  
            $method_scan_1 = ((evalTableScannerClass != null)
              ? evalTableScannerClass
              : (evalTableScannerClass = loadClass(
                "beldetia.jchem.cartridge.rmi.EvalTableScanner"))).getMethod(
              "scan", new Class[] {
                  ((tableScanInfoClass != null)
                    ? tableScanInfoClass
                    : (tableScanInfoClass = loadClass(
                      "beldetia.jchem.cartridge.tunnel.TableScanInfo"))),
                  Integer.TYPE});
        } catch (NoSuchMethodException e) {
            // Turning the checked exception into an error aborts class initialization, so the stub
            // cannot be used against an interface lacking these signatures.
            throw new NoSuchMethodError(
              "stub class initialization failed");
        }
    }
    
    public EvalTableScannerImpl_Stub(RemoteRef ref) {
        super(ref);
    }
    
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Converted to an error because a static initializer cannot throw checked exceptions.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    public int getHitCount(EvalChemTermInfo $param_EvalChemTermInfo_1)
       throws RemoteException
     {
        try {
            // The long argument is the hash that identifies this method to the remote side; it
            // must stay paired with the matching Method.
            Object $result = ref.invoke(
               this, $method_getHitCount_0,
               new Object[] {$param_EvalChemTermInfo_1},
               3394959957772138664L);
            // The remote int result arrives boxed as an Integer and is unboxed here.
            return ((Integer)
               $result).intValue();
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            // The interface method declares no checked exception besides RemoteException, so
            // anything else reaching here is wrapped.
            throw new UnexpectedException(
              "undeclared checked exception", e);
        }
    }
    
    public TableScan scan(TableScanInfo $param_TableScanInfo_1, int $param_int_2)
       throws RemoteException
     {
        try {
            // The int is boxed because invoke takes an Object array; the lookup above used
            // Integer.TYPE to match the primitive parameter.
            Object $result = ref.invoke(
               this, $method_scan_1, new Object[] {
                   $param_TableScanInfo_1, new Integer($param_int_2)},
               -3325758531705166749L);
            return (TableScan) $result;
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
