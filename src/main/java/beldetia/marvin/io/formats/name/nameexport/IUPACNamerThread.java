/*
 * Runs NamingCentral.getName on a worker thread so that a timeout in seconds can be enforced. The
 * worker's run only stores a name, an IUPACNamer.Error or a RuntimeException in its fields. The
 * caller reads those fields only after join has returned with the thread finished. A timeout of 0
 * names the molecule directly on the calling thread.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

/**
 * Thread for calculating names in the background so that a common timeout
 * can be imposed.
 */
class IUPACNamerThread extends Thread {

        Molecule m;
        IUPACNamer.Error error;
        RuntimeException runtimeException;
        String computedName;

        static String generateName(Molecule m, int timeout, boolean throwErrors) throws IUPACNamer.Error {
                // Without throwErrors, any IUPACNamer.Error, timeouts included, becomes "NO NAME:
                // " plus the molecule's SMILES. Runtime exceptions still propagate.
                return throwErrors ? getName(m, timeout) : getNameNoThrow(m, timeout);
        }

        private static String getNameNoThrow(Molecule m, int timeout) {
                String name;
                try {
                        name = getName(m, timeout);
                } catch (IUPACNamer.Error e) {
                        return "NO NAME: " + m.toFormat("smiles");
                }
                return name;
        }

        static String getName(Molecule m, int timeout) throws IUPACNamer.Error {
                if (timeout == 0)
                        return new NamingCentral().getName(m);

                try {
                        IUPACNamerThread t = new IUPACNamerThread(m);
                        t.start();

                        // join takes milliseconds, so a 20-second timeout waits up to 20000 ms.
                        t.join(timeout * 1000);

                        // While modules are still loading, the wait keeps being extended in slices
                        // of one tenth of the timeout.
                        while (MarvinModule.isModuleLoadingInProgress()) {
                                t.join(timeout * 100);
                        }

                        if (t.isAlive()) {
                                // The stack is captured before stopping the thread so the timeout
                                // message shows where naming was busy.
                                StackTraceElement[] stack = t.getStackTrace();
                                String stackTrace = printStackTrace(stack);
                                t.stop(); // This is very unclean. A cleaner alternative would be to use some interruptable
                                // code with System.currentTimeMillis() checks.
                                
                                if(Options.traditionalFullNames) {
                                    // With traditional full names enabled, a dictionary hit for
                                    // the molecule's SMILES is returned instead of the timeout
                                    // error.
                                    String traditional = TraditionalDictionary.getTraditionalName(Util.getDictionarySmiles(m));
                                    if(traditional != null)
                                        return traditional;
                                }
                                throw new IUPACNamer.TimeoutError(timeout, stackTrace);
                        }

                        // run stores at most one outcome, so these checks pick the worker's error,
                        // its runtime exception, or else its name.
                        if (t.error != null)
                                throw t.error;

                        if (t.runtimeException != null) {
                                throw t.runtimeException;
                        } else
                                return t.computedName;


                } catch (InterruptedException e) {
                        throw new IUPACNamer.Error("Name generation interrupted", e);
                }

              
        }

        private static String printStackTrace(StackTraceElement[] stack) {
                if (stack == null) {
                        return "Null stack trace";
                }
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < stack.length; i++) {
                        b.append(stack[i]).append('\n');
                }
                return b.toString();
        }

        IUPACNamerThread(Molecule m) {
                this.m = m;
        }

        @Override
        public void run() {
                try {
                        computedName = new NamingCentral().getName(m);
                } catch (IUPACNamer.Error e) {
                        this.error = e;
                } catch (RuntimeException e) {
                        this.runtimeException = e;
                }

        }
}
