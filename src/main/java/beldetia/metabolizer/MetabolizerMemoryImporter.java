/*
 * Hands out molecules from a caller-supplied list through an iterator created at construction, so
 * the list should not be structurally changed while reading.
 */
package beldetia.metabolizer;

import beldetia.struc.Molecule;

import java.util.Iterator;
import java.util.List;

public class MetabolizerMemoryImporter implements MetabolizerImporter {
	private List<Molecule> substrates;
	private Iterator<Molecule> substrateIterator;

	public MetabolizerMemoryImporter(List<Molecule> substrates) throws MetabolizerIOException {
		if (substrates == null) {
			throw new MetabolizerIOException("Can not initialized with null");
		}
		this.substrates = substrates;
		substrateIterator = substrates.iterator();
	}

	/**
	 * Returns 0 once close has cleared the list reference.
	 */
	public long getMoleculeCount() throws MetabolizerIOException {
		return substrates == null ? 0 : substrates.size();
	}

	public Molecule next() throws MetabolizerIOException {
		// Follows Iterator.next, which throws NoSuchElementException when the list is exhausted,
		// so callers check hasNext first.
		return substrateIterator == null ? null : substrateIterator.next();
	}

	public boolean hasNext() throws MetabolizerIOException {
		return substrateIterator == null ? false : substrateIterator.hasNext();
	}

	/**
	 * Only the list reference is cleared, which is what makes getMoleculeCount return 0
	 * afterwards.
	 */
	public void close() throws MetabolizerIOException {
		substrates = null;
	}
}
