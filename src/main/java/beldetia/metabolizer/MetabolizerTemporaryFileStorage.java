/*
 * Keeps the metabolizer's substrates and results in files and passes each iteration's output file
 * on as the next iteration's input. The input is either the caller's file or a fresh temporary
 * file, and the output is always a new temporary file. getImporter and getExporter create a new
 * reader or writer on every call, so they must be fetched again after newIteration swaps the
 * files. close closes the latest reader and writer and deletes the temporary files, but never a
 * caller-supplied input.
 */
package beldetia.metabolizer;

import java.io.File;
import java.io.IOException;

public class MetabolizerTemporaryFileStorage implements MetabolizerTemporaryStorage {
  File input;
  File output;
  MetabolizerImporter substrateImporter;
  MetabolizerExporter metabolitExporter;
  /**
   * True only when this class created the input file, which decides whether it may be deleted.
   */
  boolean inputIsTempFile;

  public MetabolizerTemporaryFileStorage(File substrates) throws MetabolizerIOException {
    try {
      input = substrates;
      inputIsTempFile = false;
      output = File.createTempFile("metabolizerOutput", ".tmp");
    } catch (IOException exception) {
      throw new MetabolizerIOException(exception);
    }
  }

  public MetabolizerTemporaryFileStorage(String path) throws MetabolizerIOException {
    try {
      input = new File(path);
      inputIsTempFile = false;
      output = File.createTempFile("metabolizerOutput", ".tmp");
    } catch (IOException exception) {
      throw new MetabolizerIOException(exception);
    }
  }

  public MetabolizerTemporaryFileStorage() throws MetabolizerIOException {
    try {
      input = File.createTempFile("metabolizerInput", ".tmp");
      inputIsTempFile = true;
      output = File.createTempFile("metabolizerOutput", ".tmp");
    } catch (IOException exception) {
      throw new MetabolizerIOException(exception);
    }
  }

  public MetabolizerExporter getExporter() throws MetabolizerIOException {
    // Output is written in the file-storage SMILES format, which also carries the IGNORED
    // property.
    metabolitExporter = new MetabolizerFileExporter(output,MetabolizerProperties.METABOLIZER_FILE_STORAGE_SMILES_OUTPUT_FILEFORMAT);
    return metabolitExporter;
  }

  public MetabolizerImporter getImporter() throws MetabolizerIOException {
    substrateImporter = new MetabolizerFileImporter(input);
    return substrateImporter;
  }

  /**
   * The old input is deleted only if this class created it, so the caller's substrate file
   * survives; from the first rotation on, the input is always a temporary file.
   */
  public void newIteration() throws MetabolizerIOException {
    try {
      if (inputIsTempFile)
        input.delete();
      input = output;
      inputIsTempFile = true;
      output= File.createTempFile("metabolizerOutput", ".tmp");
    } catch (IOException exception) {
      throw new MetabolizerIOException(exception);
    }
  }

  /**
   * Only the most recently created importer and exporter are closed; earlier ones must already be
   * finished.
   */
  public void close() throws MetabolizerIOException {
    if (substrateImporter != null)
      substrateImporter.close();
    if (metabolitExporter != null)
      metabolitExporter.close();
    if (inputIsTempFile)
      input.delete();
    output.delete();
  }
}
