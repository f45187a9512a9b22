package beldetia.jchem.cartridge.dml;

import java.util.ArrayList;

/**
 * A snapshot of the cache registration state from the viewpoint of a session.
 * The snapshot holds a list of all structure cache IDs registered at the
 * present moment to the cartridge, and also includes a list of newly added cache
 * IDs not present in a former snapshot.
 */
public class CacheRegistrationSnapshot {

  private String[] onLineCaches;
  private ArrayList newlyRegisteredCaches;

  /**
   * Creates a new snapshot.
   *
   * @param allActiveCaches list of all structure cache IDs registered at present.
   * @param newlyRegisteredCaches list of newly added cache IDs, not present in a former snapshot.
   */
  public CacheRegistrationSnapshot(final String[] allActiveCaches, final ArrayList newlyRegisteredCaches) {
    // The array and the list are kept as given, not copied, so the caller's changes show through.
    onLineCaches = allActiveCaches;
    // The owning registration cache clears this list in place once it has been reported.
    this.newlyRegisteredCaches = newlyRegisteredCaches;
  }

  /**
   * The list of all present active cache IDs.
   */
  public String[] onLineCaches() {
    return onLineCaches;
  }

  /**
   * The list of newly added cache IDs.
   */
  public ArrayList getNewlyRegisteredCaches() {
    return newlyRegisteredCaches;
  }

}
