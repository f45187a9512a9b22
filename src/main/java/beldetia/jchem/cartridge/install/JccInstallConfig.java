package beldetia.jchem.cartridge.install;

/**
 * This holds non-constant configuration information.
 *
 */
public class JccInstallConfig {
  /**
   * Dry-run flag of the installation.
   */
  public static boolean dryrun = false;
}
