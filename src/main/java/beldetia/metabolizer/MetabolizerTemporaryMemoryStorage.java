/*
 * Keeps substrates and metabolites in two in-memory lists, and newIteration promotes the
 * metabolites to be the next round's substrates.
 */
package beldetia.metabolizer;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

public class MetabolizerTemporaryMemoryStorage implements MetabolizerTemporaryStorage {
	private List<Molecule> substrates = new ArrayList<Molecule>();
	private List<Molecule> metabolites = new ArrayList<Molecule>();
	private MetabolizerImporter substrateImporter;
	private MetabolizerExporter metabolitExporter;

	public MetabolizerExporter getExporter() throws MetabolizerIOException {
		metabolitExporter = new MetabolizerMemoryExporter(metabolites);
		return metabolitExporter;
	}

	public MetabolizerImporter getImporter() throws MetabolizerIOException {
		substrateImporter = new MetabolizerMemoryImporter(substrates);
		return substrateImporter;
	}

	/**
	 * The old substrate list is emptied, the metabolite list object itself becomes the substrate
	 * list, and a fresh list takes new output, so getImporter and getExporter must be called again
	 * afterwards.
	 */
	public void newIteration() {
		substrates.clear();
		substrates = metabolites;
		metabolites = new ArrayList<Molecule>();
	}

	/**
	 * Both lists are emptied, so any list obtained through an importer or exporter is empty after
	 * close.
	 */
	public void close() throws MetabolizerIOException {
		if(substrateImporter != null) {
			substrateImporter.close();
		}
		if(metabolitExporter != null) {
			metabolitExporter.close();
		}
		substrates.clear();
		metabolites.clear();
	}
}
