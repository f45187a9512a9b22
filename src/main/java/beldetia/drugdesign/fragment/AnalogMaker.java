/*
 * Command-line entry point: with exactly one argument it loads an AnalogMakerConfig from that file
 * and runs its search's main loop, otherwise it prints usage to stderr and exits with status 1.
 */
package beldetia.drugdesign.fragment;

import beldetia.jchem.version.VersionInfo;

import java.io.File;

public class AnalogMaker {

	public static final String usageString =
	"JChem AnalogMaker Utility " + VersionInfo.JCHEM_VERSION + ", (C) 2003 Example Corp.\n" +
    "Usage: analogMaker [configuration file]\n";

  private static AnalogMakerConfig amc;

  public static void main(String[] args) {
    if (args.length != 1) {
      usage();
      System.exit(1);
    }
    File cFile = new File(args[0]);
    amc = new AnalogMakerConfig(cFile);

    amc.getSearch().mainLoop();

  }

  private static void usage() {
    System.err.println(usageString);
  }

}
