/*
 * Takes an RMI locator as its only argument, asks InstallUtil.checkJChemServer for the server
 * status and reports it as the exit code: 0, 1, 2 or 3 by status, 3 on a corrupted stream and 4 on
 * any other error.
 */
package beldetia.jchem.cartridge.install;

import java.io.StreamCorruptedException;

/**
 * Checks whether the JChem Server is up and reports
 * the result as the exit code.
 */
public class JChemServerPinger {

  public static void main(String[] args) {
    try {
      String rmiLocator = args[0];
      System.out.println("Trying " + rmiLocator);
      String status = InstallUtil.checkJChemServer(rmiLocator);
      if (status == "") {
        System.exit(0);
      } else if (status == InstallUtil.RUNNING_JCSRV_NONE) {
        System.exit(2);
      } else if (status == InstallUtil.RUNNING_JCSRV_UNKNOWN_SERVICE) {
        System.exit(3);
      } else if (status != null) {
        // Any other non-null status exits with 1, so only a null status reaches the last branch.
        System.exit(1);
      } else {
        System.out.println("Unknown status: " + status);
        System.exit(3);
      }
    } catch(StreamCorruptedException sce) {
      sce.printStackTrace();
      System.exit(3);
    } catch(Throwable t) {
      t.printStackTrace();
      System.exit(4);
    }
  }
}
