package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.rmi.TableScan;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.util.ArrayList;
import java.util.Iterator;

import oracle.aurora.memoryManager.Callback;
import oracle.aurora.memoryManager.EndOfCallRegistry;

/**
 * Collects TableScan objects registered during one database call and disposes them when the call
 * ends. State is static, so it lives for one call at a time.
 */
public class CallCleanUp implements Callback {

	private static final JCartLogger logger = JCartLogger.getLogger(CallCleanUp.class);

	private static CallCleanUp self;
	
	private static ArrayList scanResultRefs;

	/**
	 * Registers a TableScan instance in order the its resources can be 
	 * destroyed at the end of the call
	 * @param ref
	 */
	public static void registerResultRef( TableScan ref ) {

		if ( logger.isDebugEnabled() ) {
			logger.debug("registerResultRef called with " + ref);
		}

		// A null list means no callback is registered yet; the first registration of a call
		// creates the list and registers the callback once.
		if (scanResultRefs == null) {
			self = new CallCleanUp();
			EndOfCallRegistry.registerCallback(self);
			scanResultRefs = new ArrayList();
		}
		
		scanResultRefs.add(ref);
	}
	
	/**
	 * Invoked through the EndOfCallRegistry at the end of the call.
	 * Here we call dispose() on all registered TableScan objects.
	 */
	public void act( Object obj ) {
		
		if (scanResultRefs == null) {
			return;
		}

		// Clearing the list and nulling it below lets the next call's first registration register
		// a fresh callback.
		self = null;

		if ( logger.isDebugEnabled() ) {
			logger.debug("act called with " + obj);
		}

		for (Iterator iter = scanResultRefs.iterator(); iter.hasNext();) {
			TableScan ref = (TableScan) iter.next();

			if ( logger.isDebugEnabled() ) {
				logger.debug("Calling dispose on " + ref);
			}

			//wrap calls to dispose() in a try-catch block so that
			//one failing scan does not prevent disposing the others
			try {
				ref.dispose();
			} catch (Throwable tbl) {
				tbl.printStackTrace();
			}
		}
		// Setting the list to null, not just clearing it, makes the next registerResultRef
		// re-register with EndOfCallRegistry.
		scanResultRefs.clear();
		scanResultRefs = null;
	}
}
