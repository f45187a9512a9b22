package beldetia.jchem.cartridge.dml;

import beldetia.jchem.db.UpdateLogCache;

/**
 * Buffer for updates written to an update log table, remembering
 * the update log sequence name of that table.
 */
public class UpdateLogBuffer extends UpdateLogCache {

  private String updateLogSeqName;

  /**
   * The sequence name is fixed at creation and later used to build the insert statement for
   * buffered logs.
   */
  public UpdateLogBuffer(final String updateLogSeqName) {
    super();
    this.updateLogSeqName = updateLogSeqName;
  }

  public String getUpdateLogSeqName() {
    return updateLogSeqName;
  }

}
