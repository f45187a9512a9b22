/*
 * Adds exported molecules to a list supplied by the caller, who keeps the reference and reads the
 * results from it.
 */
package beldetia.metabolizer;

import beldetia.struc.Molecule;

import java.util.List;

public class MetabolizerMemoryExporter implements MetabolizerExporter {
	private List<Molecule> metabolites;

	public MetabolizerMemoryExporter(List<Molecule> metabolites) throws MetabolizerIOException {
		if (metabolites == null) {
			throw new MetabolizerIOException("Can not initialized with null");
		}
		this.metabolites = metabolites;
	}

	/**
	 * close drops only this object's reference to the list, so any export after close throws while
	 * the caller's list stays intact.
	 */
	public void export(Molecule molecule) throws MetabolizerIOException {
		if (metabolites == null)
			throw new MetabolizerIOException("Uninitialized or closed exporter");
		metabolites.add(molecule);
	}

	public void close() throws MetabolizerIOException {
		metabolites = null;
	}
}
