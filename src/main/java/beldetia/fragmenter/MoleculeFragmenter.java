/*
 * Cuts a molecule at the carbon–carbon bonds that lie next to a carbon–heteroatom bond, then
 * reports as SMILES the whole molecule, the qualifying pieces, and pieces joined back along chains
 * of neighbouring cut bonds. calculateFragments finds the cut bonds and pieces on one clone per
 * processor and builds maps: piece number to piece, atom to piece number, and cut bond to
 * neighbouring cut bonds. createSequences walks that neighbour graph breadth-first from a shared
 * queue drained by worker threads, keeping each set of bond numbers once. splitSequences deals the
 * sets to MoleculeCreator threads, which rebuild each joined fragment and add its SMILES to one
 * synchronized set. main wraps this as a command-line tool.
 */
package beldetia.fragmenter;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.formats.smiles.SmilesExport;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fragmentációt végző osztály
 */
public class MoleculeFragmenter implements Licensable {

	// fragmentált molekula
	private Molecule molecule;

	// fragmentumokban(CCQ kötések maximális száma) maximális kötésszám
	private int maxBondCount = Integer.MAX_VALUE;

	// explicitizált kimenetet kell-e generálni
	private boolean explicitizedOutput = false;

	// aromás kötéseket cleavage-eljük-e
	private boolean cleaveAromaticBonds = false;

	// alifás gyűrűkes kötéseket cleavage-eljük-e
	private boolean cleaveAliphaticRingBonds = true;

	// license környezet
	private String licenseEnviroment = "";

	// SMILES-ba exportáláshoz
	private SmilesExport smilesExport = new SmilesExport();

	// processzorok száma
	private static final int processorCount = Runtime.getRuntime()
			.availableProcessors();

	// egy integer lefoglalójának mérete memóriában, mely tovább csökkenhet a
	// HashedArrayList következménye miatt
	private static final int integerMemorySize = 22;

	// legnagyobb lefoglalható, integereket tartalmazó kollekcióméret
	private static final int maxCollectionSize = (int) Math.floor(Runtime
			.getRuntime().maxMemory()
			/ integerMemorySize / 2);

	// sequences változóban tárolt listák elemeinek száma
	private int sequencesSize = 0;

	// queue változóban tárolt listák elemeinek száma
	private int queueSize = 0;

	// egyéb segédváltozók
	private boolean queueSizeLimitExceed = false;

	/**
	 * Taken from the running platform, so HELP_TEXT breaks lines the way the local system does.
	 */
	private static final String lineSeparator = System
			.getProperty("line.separator");

	/**
	 * Four tabs separate each switch from its description in HELP_TEXT.
	 */
	private static final String columnSeparator = "\t\t\t\t";

	// a súgó szöveget tartalmazó konstans
	private static final String HELP_TEXT = "MoleculeFragmenter"
			+ lineSeparator
			+ "Usage:"
			+ lineSeparator
			+ "molfragment <moleculefile>/<smiles> [-o <outputFile>] [-f <smiles/sdf/rdf/mrv>] [-m <maxBondCount>] [-e] [-l <logfile>]"
			+ lineSeparator
			+ lineSeparator
			+ "General Options:"
			+ lineSeparator
			+ "-h,--help"
			+ columnSeparator
			+ "this help message"
			+ lineSeparator
			+ "-o,"
			+ columnSeparator
			+ "output file path (if not set standard output will be used)"
			+ lineSeparator
			+ "-f,"
			+ columnSeparator
			+ "output format (default is smiles)"
			+ lineSeparator
			+ "-m,"
			+ columnSeparator
			+ "maximum count of the CCQ bonds in the generated fragments (default is unlimited)"
			+ lineSeparator
			+ "-e,"
			+ columnSeparator
			+ "add explicit hydrogens to the fragments"
			+ lineSeparator
			+ "-l,"
			+ columnSeparator
			+ "log file path"
			+ lineSeparator
			+ lineSeparator
			+ "Examples: "
			+ lineSeparator
			+ "molfragment NC(CSC(Cl)=CCl)C(O)=O"
			+ lineSeparator
			+ "molfragment NC(CSC(Cl)=CCl)C(O)=O -f mrv"
			+ lineSeparator
			+ "molfragment NC(CSC(Cl)=CCl)C(O)=O -f mrv -e";

	// párhuzamos molekula-előállításhoz
	private static class MoleculeCreator implements Runnable {

		/**
		 * The result set shared with calculateFragments and every other worker; all workers add to
		 * this same collection.
		 */
		private final Collection<String> fragments;

		/**
		 * This worker's share from splitSequences; each list holds indices into neededBonds, with
		 * no index repeated.
		 */
		private final Collection<List<Integer>> sequences;

		/**
		 * Cut bonds of this worker's own molecule clone, so no two workers touch the same Molecule
		 * objects.
		 */
		private final MolBond[] neededBonds;

		private final Map<Integer, Molecule> fragmentNumFragmentMap;

		private final Map<MolAtom, Integer> atomFragmentNumMap;

		/**
		 * Each worker opens its own exporter rather than using the outer fragmenter's.
		 */
		private final SmilesExport smilesExport = new SmilesExport();

		public MoleculeCreator(Collection<String> fragments,
				Collection<List<Integer>> sequences, MolBond[] neededBonds,
				Map<Integer, Molecule> fragmentNumFragmentMap,
				Map<MolAtom, Integer> atomFragmentNumMap) {

			this.fragments = fragments;

			this.sequences = sequences;

			this.neededBonds = neededBonds;

			this.fragmentNumFragmentMap = fragmentNumFragmentMap;

			this.atomFragmentNumMap = atomFragmentNumMap;

			try {

				// If opening fails the trace is printed and the worker is still built, with an
				// exporter that was never opened.
				smilesExport.open("smiles:q");
			} catch (MolExportException e) {
				e.printStackTrace();
			}
		}

		/**
		 * For each sequence, builds one molecule from the pieces on both sides of every listed cut
		 * bond plus the cut bonds themselves, then exports it to SMILES.
		 */
		public void run() {

			Iterator<List<Integer>> iterator = sequences.iterator();

			while (iterator.hasNext()) {

				List<Integer> sequence = (List<Integer>) iterator.next();

				Molecule fragment = new Molecule();

				int n = sequence.size();

				for (int i = 0; i < n; i++) {

					Integer bondNum = (Integer) sequence.get(i);

					MolBond bond = neededBonds[bondNum.intValue()];

					// Bond end atom to piece number to piece; this needs the pieces to hold the
					// same MolAtom objects that the cut bonds end in.
					Molecule firstFragment = (Molecule) fragmentNumFragmentMap
							.get(atomFragmentNumMap.get(bond.getAtom1()));

					Molecule secondFragment = (Molecule) fragmentNumFragmentMap
							.get(atomFragmentNumMap.get(bond.getAtom2()));

					MolAtom[] firstFragmentAtoms = firstFragment
							.getAtomArray();

					MolAtom[] secondFragmentAtoms = secondFragment
							.getAtomArray();

					// When both ends lie in the same piece, its atoms appear twice in this array;
					// the contains check below drops the copies.
					MolAtom[] atoms = new MolAtom[firstFragmentAtoms.length
							+ secondFragmentAtoms.length];

					System.arraycopy(firstFragmentAtoms, 0, atoms, 0,
							firstFragmentAtoms.length);

					System.arraycopy(secondFragmentAtoms, 0, atoms,
							firstFragmentAtoms.length,
							secondFragmentAtoms.length);

					// Consecutive bonds in a sequence often share a piece: for sequence [0,1],
					// where bonds 0 and 1 both touch piece 2, piece 2's atoms are added only once.
					for (int j = 0; j < atoms.length; j++) {
						if (!fragment.contains(atoms[j])) {
							fragment.add(atoms[j]);
						}
					}

					MolBond[] firstFragmentBonds = firstFragment.getBondArray();

					MolBond[] secondFragmentBonds = secondFragment
							.getBondArray();

					MolBond[] bonds = new MolBond[firstFragmentBonds.length
							+ secondFragmentBonds.length];

					System.arraycopy(firstFragmentBonds, 0, bonds, 0,
							firstFragmentBonds.length);

					System.arraycopy(secondFragmentBonds, 0, bonds,
							firstFragmentBonds.length,
							secondFragmentBonds.length);

					for (int j = 0; j < bonds.length; j++) {
						if (!fragment.contains(bonds[j])) {
							fragment.add(bonds[j]);
						}
					}

					// Adding the cut bond joins the two pieces; no index repeats in a sequence, so
					// each cut bond is added once per fragment.
					fragment.add(bond);
				}

				try {

					String frag = smilesExport.toSMILES(fragment);

					// A synchronizedCollection locks on itself, so this block excludes the other
					// workers' add calls.
					synchronized (fragments) {
						fragments.add(frag);
					}
				} catch (Exception exception) {
					// The wrapped exception ends only this thread; its remaining sequences are not
					// exported, and join in calculateFragments does not report it.
					throw new RuntimeException(exception);
				}
			}
		}
	}

	// ArrayList, mely képes önmagát hashelni
	private static class HashedArrayList<T> extends ArrayList<T> {

		/**
		 * Static, so one value serves every HashedArrayList in the JVM; it must be set before hash
		 * is called and must exceed every element's hashCode.
		 */
		private static int maxElementCount = 0;

		private static final long serialVersionUID = 4428159751996597847L;

		public HashedArrayList() {

		}

		/**
		 * Used by queueNewPaths to extend a path while the original list stays unchanged.
		 */
		public HashedArrayList(Collection<T> collection) {
			super(collection);
		}

		public HashedArrayList(int initialCapacity) {
			super(initialCapacity);
		}

		/**
		 * Builds a presence array indexed by element value, so lists with the same elements in any
		 * order give equal keys: with maxElementCount 5, both [3,1] and [1,3] give [null, TRUE,
		 * null, TRUE, null].
		 */
		public List<Boolean> hash() {

			// Unset slots stay null rather than FALSE; equality still compares slot by slot.
			Boolean[] hash = new Boolean[maxElementCount];

			int n = size();

			for (int i = 0; i < n; i++) {
				// Integer.hashCode is the value itself, so a negative element or one at or above
				// maxElementCount throws ArrayIndexOutOfBoundsException.
				hash[get(i).hashCode()] = Boolean.TRUE;
			}

			// The list from Arrays.asList compares and hashes by content, which lets
			// createSequences use it as a map key.
			return Arrays.asList(hash);
		}

		public static void setMaxElementCount(int count) {
			maxElementCount = count;
		}
	}

	public MoleculeFragmenter() {

		try {
			// An open failure is only printed; the fragmenter is still built.
			smilesExport.open("smiles:q");
		} catch (MolExportException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requires setMolecule first, since molecule starts null. A LicenseException from checkLicense
	 * leaves before any work; otherwise the returned set holds the whole molecule, the qualifying
	 * pieces and the joined fragments, with duplicate strings collapsed.
	 */
	public Collection<String> calculateFragments() throws LicenseException {

		checkLicense();

		// These counters live in fields and keep values from the previous call, so each run starts
		// them at zero.
		queueSize = 0;

		sequencesSize = 0;

		queueSizeLimitExceed = false;

		Collection<String> fragments = Collections
				.synchronizedCollection(new HashSet<String>());

		try {
			// The whole molecule is added first, unchanged by any cutting.
			if (!explicitizedOutput) {
				fragments.add(smilesExport.toSMILES(molecule));
			} else {
				// Hydrogens are added to the cloneMolecule result, not to this.molecule, which the
				// loop below clones again.
				Molecule molecule = this.molecule.cloneMolecule();
				molecule.addExplicitHydrogens(511);
				fragments.add(smilesExport.toSMILES(molecule));
			}

		} catch (MolExportException exception) {
			// An export failure is only printed; fragmenting continues without the whole molecule.
			exception.printStackTrace();
		}

		// One slot per processor: each MoleculeCreator later gets its own clone's bonds and maps.
		Map<MolAtom, Integer>[] atomFragmentNumMaps = new Map[processorCount];

		Map<Integer, Molecule>[] fragmentNumFragmentMaps = new Map[processorCount];

		MolBond[][] neededBondsArray = new MolBond[processorCount][];

		Map<Integer, List<Integer>>[] neighbourMaps = new Map[processorCount];

		Molecule[] primitiveFragments = null;

		for (int i = 0; i < processorCount; i++) {

			Molecule molecule = this.molecule.cloneMolecule();

			// aromatize runs before collectNeededBonds, which tests bond types against
			// MolBond.AROMATIC.
			molecule.aromatize();

			// eltávolítandó kötések begyűjtése
			neededBondsArray[i] = collectNeededBonds(molecule);

			// Every bond number stored in a sequence is below the cut bond count, so hash indexes
			// stay inside the array.
			HashedArrayList
					.setMaxElementCount(neededBondsArray[i].length);

			// primitív fragmentek létrehozása
			primitiveFragments = createPrimitiveFragments(neededBondsArray[i],
					molecule);

			// kulcs-érték térkép létrehozása a fragmentumokhoz
			// kulcs: fragment száma, érték: fragmentum
			fragmentNumFragmentMaps[i] = createFragmentMap(primitiveFragments);

			// kulcs-érték térkép létrehozása az atomokhoz, melyek a fragmentumhoz
			// tartoznak.
			// kulcs: atom AtomArray-ben, érték: a fragmentum száma,amihez tartozik
			atomFragmentNumMaps[i] = createAtomFragmentNumMap(primitiveFragments);

			// kulcs-érték térkép létrehozása azon atomokhoz, melyek az atomhoz
			// kötöttek
			// kulcs: atom atomArray-ben, érték: kötés számok a neededBonds tömbben
			Map<MolAtom, Collection<Integer>> atomBondNumsMap = createAtomBondNumsMap(neededBondsArray[i]);

			// kulcs-érték térkép létrehozása a szomszédokhoz
			// kulcs: kötés száma, érték: szomszédos kötések számai
			neighbourMaps[i] = createNeighbourMap(neededBondsArray[i],
					atomFragmentNumMaps[i], fragmentNumFragmentMaps[i],
					atomBondNumsMap);
		}

		// Stays null only if the loop above ran zero times.
		if (primitiveFragments == null) {
			return fragments;
		}

		try {
			// mindegyik fragment neve bekérése
			for (int j = 0; j < primitiveFragments.length; j++) {

				// Uses the pieces from the last loop iteration; isFragmentNeeded keeps only those
				// with at least three atoms and a non-carbon, non-hydrogen atom.
				if (isFragmentNeeded(primitiveFragments[j])) {
					String frag = smilesExport
							.toSMILES(primitiveFragments[j]);
					fragments.add(frag);
				}
			}
		} catch (MolExportException e) {
			e.printStackTrace();
		}

		// sorozatok létrehozása
		Collection<HashedArrayList<Integer>> sequences = createSequences(neighbourMaps[0]);

		// a sorozatok felbontása processzoronkénti arányban
		Collection<List<Integer>>[] subsequences = splitSequences(sequences);

		// Clearing the values view empties the backing map; the split arrays still hold the
		// sequence lists.
		sequences.clear();

		// augmentált molekulák létrehozása
		Thread[] threads = new Thread[processorCount];

		for (int i = 0; i < processorCount; i++) {

			threads[i] = new Thread(
					new MoleculeCreator(fragments, subsequences[i],
							neededBondsArray[i], fragmentNumFragmentMaps[i],
							atomFragmentNumMaps[i]));
			threads[i].start();
		}

		// All workers finish before the set is returned; an interrupt during join is ignored and
		// the next thread is joined.
		for (int i = 0; i < threads.length; i++) {
			try {
				threads[i].join();
			} catch (InterruptedException e) {
			}
		}

		return fragments;
	}

	public String[] calculateFragmentsArray() throws LicenseException {

		Collection<String> fragments = calculateFragments();

		// The array is sized from the set after all workers have joined.
		return fragments.toArray(new String[fragments.size()]);
	}

	public String[] calculateFragments(Molecule molecule)
			throws LicenseException {

		setMolecule(molecule);

		return calculateFragmentsArray();
	}

	public void setMolecule(Molecule molecule) {
		// Every later step starts from this cloneMolecule result with hydrogens implicitized.
		this.molecule = molecule.cloneMolecule();
		this.molecule.implicitizeHydrogens(511);
	}

	public void setMaxBondCount(int maxBondCount) {
		// Limits queueNewPaths: a path is extended only while its size is at most this value; the
		// default Integer.MAX_VALUE never stops extension.
		this.maxBondCount = maxBondCount;
	}

	public boolean isExplicitizedOutput() {
		return explicitizedOutput;
	}

	public void setExplicitizedOutput(boolean explicitizedOutput) {
		this.explicitizedOutput = explicitizedOutput;
	}

	public boolean isCleaveAromaticBonds() {
		return cleaveAromaticBonds;
	}

	public void setCleaveAromaticBonds(boolean cleaveAromaticBonds) {
		this.cleaveAromaticBonds = cleaveAromaticBonds;
	}

	public boolean isCleaveAliphaticRingBonds() {
		return cleaveAliphaticRingBonds;
	}

	public void setCleaveAliphaticRingBonds(boolean cleaveAliphaticRingBonds) {
		this.cleaveAliphaticRingBonds = cleaveAliphaticRingBonds;
	}

	public boolean isLicensed() {
		// Asks without throwing; checkLicense, used by calculateFragments, throws LicenseException
		// instead.
		return LicenseHandler.getInstance().isLicensed("Fragmenter",
				licenseEnviroment);
	}

	public void setLicenseEnvironment(String env) {
		licenseEnviroment = env;
	}

	private void checkLicense() throws LicenseException {
		LicenseHandler.getInstance().checkLicense("Fragmenter",
				licenseEnviroment);
	}

	/**
	 * Cuts the sequences into processorCount consecutive runs, giving the remainder to the last
	 * run: 10 sequences on 4 processors give sizes 2, 2, 2 and 4; 3 sequences on 4 processors give
	 * 0, 0, 0 and 3.
	 */
	private Collection<List<Integer>>[] splitSequences(
			Collection<HashedArrayList<Integer>> sequences) {

		Collection<List<Integer>>[] subSequences = new Collection[processorCount];

		Object[] seqs = sequences.toArray();

		int subSequenceSize = (int) Math.floor(seqs.length
				/ (float) processorCount);

		for (int i = 0; i < subSequences.length; i++) {

			// For the last run, max((i+1)*size, length) - i*size; with 10 and 4: max(8, 10) - 6 =
			// 4, covering indices 6 to 9.
			int sequenceLength = (i == subSequences.length - 1) ? Math.max(
					(i + 1) * subSequenceSize, seqs.length) - i
					* subSequenceSize : subSequenceSize;

			List<Integer>[] objects = new List[sequenceLength];

			System.arraycopy(seqs, i * subSequenceSize, objects, 0,
					sequenceLength);

			// Fixed-size list views over the copied arrays; MoleculeCreator only iterates them.
			subSequences[i] = Arrays.asList(objects);
		}

		return subSequences;
	}

	/**
	 * Breadth-first search over cut bond numbers: each bond starts a path, and paths grow from
	 * their last bond through neighbourMap. Paths with the same bond set, in any order, are kept
	 * once, and the search stops early when the element counts reach maxCollectionSize.
	 */
	private Collection<HashedArrayList<Integer>> createSequences(
			final Map<Integer, List<Integer>> neighbourMap) {

		// LinkedHashMap keeps sets in the order they were first found.
		final Map<List<Boolean>, HashedArrayList<Integer>> sequences = Collections
				.synchronizedMap(new LinkedHashMap<List<Boolean>, HashedArrayList<Integer>>());

		final LinkedList<HashedArrayList<Integer>> queue = new LinkedList<HashedArrayList<Integer>>();

		// starting point of the sequences
		// each node is a starting point
		Iterator<Integer> iterator = neighbourMap.keySet().iterator();

		while (iterator.hasNext()) {

			Integer startingNode = (Integer) iterator.next();

			HashedArrayList<Integer> startingSequence = new HashedArrayList<Integer>();

			startingSequence.add(startingNode);

			// a starting sequence hash produces a hash array which will be the
			// key of the sequences map
			List<Boolean> hash = startingSequence.hash();

			// sorozat hozzáadása a sorozatokhoz és belehelyezés a sequencesSize
			// változóba
			if (!sequences.containsKey(hash)) {
				sequences.put(hash, startingSequence);
				sequencesSize += startingSequence.size();
			}

			List<Integer> neighbours = (List<Integer>) neighbourMap
					.get(startingNode);

			// Once the queue limit has been hit in this call, no new paths are queued for any
			// later starting node.
			if (!queueSizeLimitExceed) {
				// queue must initialized with the new paths
				queueNewPaths(startingSequence, neighbours, queue);
			}

			// A fresh set of worker threads drains the queue for each starting node, and all are
			// joined before the next node is seeded.
			Thread[] threads = new Thread[processorCount];

			for (int i = 0; i < processorCount; i++) {

				threads[i] = new Thread(new Runnable() {

					@Override
					public void run() {

						boolean done = false;

						while (!done) {

							HashedArrayList<Integer> nextSequence = null;

							synchronized (queue) {

								// maxCollectionSize is maxMemory / 22 / 2 elements; with 1 GiB
								// that is 1073741824 / 22 = 48806446, halved to 24403223. A worker
								// that finds the queue empty stops, while a worker that just
								// queued paths loops again and picks them up.
								done = (queue.isEmpty() || sequencesSize >= maxCollectionSize);

								// The same limit applies to queued elements; the flag stops all
								// further queueing but lets the queue keep draining.
								if (queueSize >= maxCollectionSize) {
									queueSizeLimitExceed = true;
								}

								if (!done) {

									// removeFirst together with appending in queueNewPaths takes
									// paths first in, first out, so shorter paths are handled
									// before longer ones.
									nextSequence = queue.removeFirst();

									// queueSize counts integers, not lists, matching the memory
									// estimate behind maxCollectionSize.
									queueSize -= nextSequence.size();
								}
							}

							if (nextSequence != null) {

								List<Boolean> hash = nextSequence.hash();

								if (!sequences.containsKey(hash)) {

									sequences.put(hash, nextSequence);

									sequencesSize += nextSequence.size();
								}

								// A path grows only from its last bond, so each sequence is a walk
								// through neighbouring cut bonds.
								List<Integer> neighbours = neighbourMap
										.get(nextSequence.get(nextSequence
												.size() - 1));

								if (!queueSizeLimitExceed) {

									queueNewPaths(nextSequence, neighbours,
											queue);
								}
							}
						}
					}
				});

				threads[i].start();
			}

			for (int i = 0; i < threads.length; i++) {
				try {
					threads[i].join();
				} catch (InterruptedException e) {
				}
			}
		}
		
		// Whatever is still queued after a limit stop is dropped here.
		queue.clear();
		
		if (queueSizeLimitExceed || sequencesSize >= maxCollectionSize) {
			System.err
					.println("WARNING: Memory size limit exceed. Only partial result will be available!");
		}
		
		// The values view stays backed by the map; calculateFragments clears it after splitting.
		return sequences.values();
	}

	/**
	 * Appends to the queue one copy of the path for each neighbour not yet on it: with
	 * maxBondCount 2, [3] becomes [3,5], then [3,5,7], and [3,5,7] is not extended because its
	 * size 3 exceeds 2.
	 */
	private void queueNewPaths(HashedArrayList<Integer> nextSequence,
			List<Integer> neighbours, LinkedList<HashedArrayList<Integer>> queue) {

		Iterator<Integer> iterator = neighbours.iterator();

		while (iterator.hasNext()) {

			Integer nextFragNum = (Integer) iterator.next();

			if (nextSequence.size() <= maxBondCount
					&& !nextSequence.contains(nextFragNum)) {

				HashedArrayList<Integer> sequence = new HashedArrayList<Integer>(
						nextSequence);

				sequence.add(nextFragNum);

				// The queue is shared with the draining workers, so adding and counting happen
				// under its lock.
				synchronized (queue) {

					queue.add(sequence);

					queueSize += sequence.size();
				}
			}
		}
	}

	/**
	 * Modifies the molecule passed in by removing every cut bond, so each call needs its own
	 * clone.
	 */
	private Molecule[] createPrimitiveFragments(MolBond[] neededBonds,
			Molecule molecule) {

		Molecule[] primitiveFragments = null;

		for (int i = 0; i < neededBonds.length; i++) {
			molecule.removeBond(neededBonds[i]);
		}

		// Pieces are numbered by their array index in the maps built next.
		primitiveFragments = molecule.convertToFrags();

		if (explicitizedOutput) {

			for (int i = 0; i < primitiveFragments.length; i++) {
				// Added hydrogens also appear in the joined fragments, since MoleculeCreator
				// copies the pieces' atoms and bonds.
				primitiveFragments[i].addExplicitHydrogens(511);
			}
		}

		return primitiveFragments;
	}

	/**
	 * If an atom appeared in two pieces, the later piece's number would win.
	 */
	private Map<MolAtom, Integer> createAtomFragmentNumMap(Molecule[] fragments) {

		Map<MolAtom, Integer> atomFragmentNumMap = new HashMap<MolAtom, Integer>();

		for (int i = 0; i < fragments.length; i++) {

			MolAtom[] atoms = fragments[i].getAtomArray();

			for (int j = 0; j < atoms.length; j++) {
				atomFragmentNumMap.put(atoms[j], new Integer(i));
			}
		}

		return atomFragmentNumMap;
	}

	/**
	 * Records each cut bond under both of its end atoms: with bond 0 as C1–C2 and bond 1 as C2–C3,
	 * C2 maps to {0, 1}.
	 */
	private Map<MolAtom, Collection<Integer>> createAtomBondNumsMap(
			MolBond[] bonds) {

		Map<MolAtom, Collection<Integer>> atomBondNumMap = new HashMap<MolAtom, Collection<Integer>>();

		for (int i = 0; i < bonds.length; i++) {

			MolAtom atom1 = bonds[i].getAtom1();

			MolAtom atom2 = bonds[i].getAtom2();

			if (!atomBondNumMap.containsKey(atom1)) {

				Collection<Integer> bondNums = new HashSet<Integer>();

				bondNums.add(new Integer(i));

				atomBondNumMap.put(atom1, bondNums);

			} else {

				atomBondNumMap.get(atom1).add(new Integer(i));
			}

			if (!atomBondNumMap.containsKey(atom2)) {

				Collection<Integer> bondNums = new HashSet<Integer>();

				bondNums.add(new Integer(i));

				atomBondNumMap.put(atom2, bondNums);

			} else {

				atomBondNumMap.get(atom2).add(new Integer(i));
			}
		}

		return atomBondNumMap;
	}

	private Map<Integer, Molecule> createFragmentMap(Molecule[] fragments) {

		Map<Integer, Molecule> fragmentMap = new HashMap<Integer, Molecule>();

		for (int i = 0; i < fragments.length; i++) {
			// Piece number to piece, the inverse lookup of createAtomFragmentNumMap.
			fragmentMap.put(new Integer(i), fragments[i]);
		}

		return fragmentMap;
	}

	/**
	 * Two cut bonds are neighbours when one touches any atom of either piece the other joins; the
	 * result is the graph that createSequences walks.
	 */
	private Map<Integer, List<Integer>> createNeighbourMap(
			MolBond[] neededBonds, Map<MolAtom, Integer> atomFragmentNumMap,
			Map<Integer, Molecule> fragmentNumFragmentMap,
			Map<MolAtom, Collection<Integer>> atomBondNumsMap) {

		Map<Integer, List<Integer>> neighbourMap = new LinkedHashMap<Integer, List<Integer>>();

		List<List<Integer>> neighbourLists = new ArrayList<List<Integer>>();

		for (int i = 0; i < neededBonds.length; i++) {

			// Every bond gets a list, even an empty one, so every bond becomes a key and a
			// starting point.
			neighbourLists.add(i, new ArrayList<Integer>());

			Integer firstFragKey = (Integer) atomFragmentNumMap
					.get(neededBonds[i].getAtom1());

			Integer secondFragKey = (Integer) atomFragmentNumMap
					.get(neededBonds[i].getAtom2());

			Molecule firstFrag = fragmentNumFragmentMap.get(firstFragKey);

			Molecule secondFrag = fragmentNumFragmentMap.get(secondFragKey);

			MolAtom[] firstFragAtoms = firstFrag.getAtomArray();

			MolAtom[] secondFragAtoms = secondFrag.getAtomArray();

			MolAtom[] atoms = new MolAtom[firstFragAtoms.length
					+ secondFragAtoms.length];

			System.arraycopy(firstFragAtoms, 0, atoms, 0, firstFragAtoms.length);

			System.arraycopy(secondFragAtoms, 0, atoms, firstFragAtoms.length,
					secondFragAtoms.length);

			for (int j = 0; j < atoms.length; j++) {

				if (atomBondNumsMap.containsKey(atoms[j])) {

					Collection<Integer> bondNums = atomBondNumsMap.get(atoms[j]);

					Iterator<Integer> iterator = bondNums.iterator();

					while (iterator.hasNext()) {

						Integer bondNumKey = iterator.next();

						int bondNum = bondNumKey.intValue();

						// Excludes the bond itself and repeats when several atoms carry the same
						// cut bond.
						if (i != bondNum
								&& !neighbourLists.get(i).contains(bondNumKey)) {
							neighbourLists.get(i).add(bondNumKey);
						}
					}
				}
			}
		}

		for (int i = 0; i < neighbourLists.size(); i++) {
			// Keys 0 to n-1 are inserted in order, matching indices in neededBonds.
			neighbourMap.put(new Integer(i), (List<Integer>) neighbourLists
					.get(i));
		}

		return neighbourMap;
	}

	/**
	 * Picks each carbon–carbon bond that touches a carbon bonded to a heteroatom. For CCO, the
	 * C2–O bond marks C2, and C2's bond to C1 is single and outside any ring, so C1–C2 is the one
	 * cut bond.
	 */
	private MolBond[] collectNeededBonds(Molecule molecule) {

		MolBond[] bonds = molecule.getBondArray();

		List<MolBond> neededEdges = new ArrayList<MolBond>();

		Map<MolAtom, Integer> atomMap = new LinkedHashMap<MolAtom, Integer>();

		MolAtom[] atoms = molecule.getAtomArray();

		atomMap.clear();

		for (int i = 0; i < atoms.length; i++) {
			atomMap.put(atoms[i], new Integer(i));
		}

		for (int i = 0; i < bonds.length; i++) {

			MolAtom atom1 = bonds[i].getAtom1();

			MolAtom atom2 = bonds[i].getAtom2();

			// Exclusive or: exactly one end is carbon.
			if ((atom1.getAtno() != 6) ^ (atom2.getAtno() != 6)) {

				MolAtom carbon = (atom1.getAtno() == 6) ? atom1 : atom2;

				MolAtom hetero = (atom2 == carbon) ? atom1 : atom2;

				int atomNum = atomMap.get(carbon).intValue();

				// The ctab row of the carbon lists its neighbours' atom indices, matching the
				// positions stored in atomMap.
				int[][] ctab = molecule.getCtab();

				int neighbourCount = ctab[atomNum].length;

				for (int j = 0; j < neighbourCount; j++) {

					MolAtom neighbour = molecule.getAtom(ctab[atomNum][j]);

					if (neighbour != hetero && neighbour.getAtno() == 6) {

						int neighbourBondCount = neighbour.getBondCount();

						for (int k = 0; k < neighbourBondCount; k++) {

							MolBond neighbourBond = neighbour.getBond(k);

							boolean isRingBond = molecule.isRingBond(molecule
									.indexOf(neighbourBond));

							// A single bond qualifies unless it is in a ring while ring cleaving
							// is off; an aromatic bond qualifies only when cleaveAromaticBonds is
							// set; in both cases the bond must lead back to the carbon itself.
							if (((neighbourBond.getType() == MolBond.SINGLE
									&& (cleaveAliphaticRingBonds && isRingBond || !isRingBond)) || (neighbourBond
									.getType() == MolBond.AROMATIC && cleaveAromaticBonds))
									&& neighbourBond.getOtherAtom(neighbour) == carbon) {

								// A bond between two carbons that each carry a heteroatom is found
								// from both sides and kept once.
								if (!neededEdges.contains(neighbourBond)) {
									neededEdges.add(neighbourBond);
								}
							}
						}
					}
				}
			}
		}

		return neededEdges.toArray(new MolBond[neededEdges.size()]);
	}

	/**
	 * True only for molecules with at least three atoms, at least one of which is neither carbon
	 * nor hydrogen.
	 */
	private boolean isFragmentNeeded(Molecule molecule) {

		boolean needed = false;

		if (molecule.getAtomCount() < 3) {
			return false;
		}

		MolAtom[] atoms = molecule.getAtomArray();

		for (int i = 0; i < atoms.length && !needed; i++) {
			needed = needed || (atoms[i].getAtno() != 6)
					&& (atoms[i].getAtno() != 1);
		}

		return needed;
	}

	/**
	 * Reads molecules from a file path, a SMILES argument or standard input, and writes all
	 * fragments of each molecule to the chosen output.
	 */
	public static void main(String[] args) {

		Set<String> set = new HashSet<String>();

		// Switches are checked only with two or more arguments; then any unknown switch, including
		// -h, prints help and exits.
		if (args.length > 1) {

			for (int i = 0; i < args.length; i++) {

				if (args[i].startsWith("-")) {

					if (isSwitchCorrect(args[i])) {
						set.add(args[i]);
					} else {
						printHelp();
						return;
					}
				}
			}
		}

		// A single -h or --help argument reaches this check, since the loop above skips lone
		// arguments.
		if (args.length > 0 && (args[0].equals("--help") || args[0].equals("-h") || !containsAllNeededSwitch(set))) {
			printHelp();
			return;
		}

		InputStream inputStream = System.in;

		OutputStream output = System.out;

		OutputStream logStream = System.err;

		// The default matches the exporter format, so plain SMILES lines are written.
		String format = "smiles:q";

		MoleculeFragmenter fragmenter = new MoleculeFragmenter();

		PrintWriter logWriter = new PrintWriter(logStream);

		for (int i = 0; i < args.length; i++) {

			if (args[i].equals("-o")) {
				try {
					// The value after the switch is consumed by advancing i.
					output = new FileOutputStream(args[i + 1]);
					i++;
				} catch (FileNotFoundException e) {

					logWriter
							.println("Error: could not open output file, exiting.");
					e.printStackTrace(logWriter);
					logWriter.flush();
					return;
				}
			} else if (args[i].equals("-f")) {
				format = args[i + 1];
				i++;
			} else if (args[i].equals("-m")) {
				fragmenter.setMaxBondCount(Integer.parseInt(args[i + 1]));
				i++;
			} else if (args[i].equals("-e")) {
				fragmenter.setExplicitizedOutput(true);
			} else if (args[i].equals("-l")) {
				try {
					// If the log file cannot be opened, logging falls back to standard error and i
					// is not advanced, so the file name is then read as an input argument.
					logStream = new FileOutputStream(args[i + 1]);

					logWriter = new PrintWriter(logStream);

					i++;
				} catch (IOException exception) {
					logStream = System.err;
					logWriter = new PrintWriter(logStream);
					logWriter
							.println("Warning: could not open log file, System.err is logStream.");
				}
			} else {
				// Any other argument is input: an existing path opens a file, anything else is
				// read as molecule text, and a later input replaces an earlier one.
				File file = new File(args[i]);
				if (file.exists()) {
					try {
						inputStream = new FileInputStream(args[i]);
					} catch (IOException e) {

						logWriter
								.println("Error: could not read input molecule file, exiting.");
						e.printStackTrace(logWriter);
						logWriter.flush();
						return;
					}
				} else {
					inputStream = new ByteArrayInputStream(args[i].getBytes());
				}
			}
		}

		int fragmentCount = 0;

		try {
			MolImporter importer = new MolImporter(inputStream);

			MolExporter exporter = null;

			PrintWriter writer = null;

			// Only the exact string smiles:q writes strings directly; any other value, including
			// smiles from the help text, goes through MolExporter, which re-imports each SMILES
			// first.
			if (format.equals("smiles:q")) {
				writer = new PrintWriter(output);
			} else {
				exporter = new MolExporter(output, format);
			}

			Molecule molecule;

			while ((molecule = importer.read()) != null) {

				// The same fragmenter is reused for each molecule, since calculateFragments resets
				// its counters.
				fragmenter.setMolecule(molecule);

				String[] fragments = fragmenter.calculateFragmentsArray();

				fragmentCount += fragments.length;

				for (int i = 0; i < fragments.length; i++) {

					if (exporter != null) {
						exporter.write(MolImporter.importMol(fragments[i]));
					} else if (writer != null) {
						writer.println(fragments[i]);
					}
				}

				// Flushes after each molecule so its fragments reach the output before the next
				// molecule is read.
				output.flush();
			}

			if (exporter != null) {
				exporter.close();
			}

			if (writer != null) {
				writer.close();
			}

			output.close();

			importer.close();

			inputStream.close();

		} catch (IOException exception) {

			// Any IOException ends the run; fragments already flushed stay written.
			logWriter
					.println("Error: some error has occured during fragmenting process, exiting.");
			exception.printStackTrace(logWriter);
			logWriter.flush();
		} catch (LicenseException licenseException) {

			logWriter.println("Error: license problem has been found, exiting.");
			licenseException.printStackTrace(logWriter);
			logWriter.flush();
		} finally {
			try {
				// Closes the streams again whatever happened, ignoring a second failure.
				output.flush();
				output.close();
				inputStream.close();
			} catch (IOException exception) {
			}
		}
	}

	private static void printHelp() {

		System.out.println(HELP_TEXT);
	}

	/**
	 * Accepts only the five value and flag switches; -h and --help are handled separately in main.
	 */
	private static boolean isSwitchCorrect(String switchString) {

		return switchString.equals("-e") || switchString.equals("-o")
				|| switchString.equals("-m") || switchString.equals("-f")
				|| switchString.equals("-l");
	}

	private static boolean containsAllNeededSwitch(Set<String> set) {
		return true;
	}
}
