/*
 * Validates a reaction library before use and, separately, checks a library against known example
 * transformations. The array form of testLibrary classifies each entry, collects per-problem index
 * lists and returns the worst status it saw, rebuilding the text that getMessage returns. The path
 * and File forms load molecules through readMoleculeFromFile and then delegate to the array form.
 * testLibraryWithExamples runs a Metabolizer on each example's substrate and writes out every
 * expected product reaction that the metabolizer did not produce.
 */
package beldetia.metabolizer;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class LibraryTester {
	/**
	 * Status codes are ordered so that a larger value is worse, and testLibrary compares them
	 * numerically to keep the worst one.
	 */
	public static final int SUCCESS = 0;
	public static final int WARNING = 1;
	public static final int ERROR = 2;
	/**
	 * Replaced on every testLibrary call, so getMessage reflects only the most recent check and is
	 * empty before the first one.
	 */
	private String message = "";
	public static final String LIBRARY_CONTAINS_NOT_VALID_REACTION_SCHEME = "ERROR: The following reactions in the given library are not valid:\n";
	public static final String REACTION_MUST_HAVE_ONLY_ONE_REACTANT = "ERROR: The following reaction schemes contains not only one reactant:\n";
	public static final String REACTION_HAS_LESS_THAN_ONE_PRODUCT = "ERROR: The following reaction schemes has less than one product:\n";
	public static final String UNREADABLE_REACTION_FILE = "ERROR: The reaction file is corrupted.";
	public static final String REACTION_DOES_NOT_CONTAINS_SPEED_CATEGORY = "WARNING: No stability calculation available. The following reaction schemes does not contain SPEED_CATEGORY property:\n";

	/**
	 * Each entry is reported only under the first check it fails, in this order: not a reaction,
	 * reactant count other than 1, no products, missing SPEED_CATEGORY. An empty array gives
	 * SUCCESS and an empty message.
	 */
	public int testLibrary(Molecule[] reactions) {
		int status = SUCCESS;
		StringBuffer notValidReactions = new StringBuffer();
		boolean containsNotValidReactions = false;
		StringBuffer badReactantCountReactions = new StringBuffer();
		boolean containsReactantCountProblem = false;
		StringBuffer badProductCountReactions = new StringBuffer();
		boolean containsProductCountProbleam = false;
		StringBuffer reactionNotContainsSpeedCategory = new StringBuffer();
		boolean containsSpeedCategoryProblem = false;
		for (int i = 0; i < reactions.length; i++) {
			if (!(reactions[i] instanceof RxnMolecule)) {
				status = ERROR; //ERROR: not valid reaction scheme;
				containsNotValidReactions = true;
				notValidReactions.append("#" + i + "\n");
			} else if (((RxnMolecule) reactions[i]).getReactantCount() != 1) {
				status = ERROR; //ERROR; not only one reactant;
				containsReactantCountProblem = true;
				badReactantCountReactions.append("#" + i + " name:" + reactions[i].getProperty("NAME") + "\n");
			} else if (((RxnMolecule) reactions[i]).getProductCount() < 1) {
				status = ERROR; //ERROR; less than one product;
				containsProductCountProbleam = true;
				badProductCountReactions.append("#" + i + " name:" + reactions[i].getProperty("NAME") + "\n");
			} else if (reactions[i].getProperty(MetabolizerProperties.PROPERTY_METABOLIZER_SPEED_CATEGORY) == null) {
				// A missing speed category only raises SUCCESS to WARNING; an ERROR from an
				// earlier entry is kept.
				status = status < ERROR ? WARNING : status;
				containsSpeedCategoryProblem = true;
				reactionNotContainsSpeedCategory.append("#" + i + " name:" + reactions[i].getProperty("NAME") + "\n");
			}
		}

		// Sections appear in a fixed order whatever the input order. For example, if entry 0 is
		// not a reaction and entry 2 lacks SPEED_CATEGORY, the status is ERROR and the message is
		// the invalid-scheme header with "#0", followed by the warning header with "#2 name:...".
		message = (containsNotValidReactions ? LIBRARY_CONTAINS_NOT_VALID_REACTION_SCHEME + notValidReactions.toString() : "") + (containsReactantCountProblem ? REACTION_MUST_HAVE_ONLY_ONE_REACTANT + badReactantCountReactions.toString() : "") + (containsProductCountProbleam ? REACTION_HAS_LESS_THAN_ONE_PRODUCT + badProductCountReactions.toString() : "") + (containsSpeedCategoryProblem ? REACTION_DOES_NOT_CONTAINS_SPEED_CATEGORY + reactionNotContainsSpeedCategory.toString() : "");
		return status;
	}

	public int testLibrary(String libraryFilePath) {
		int status = SUCCESS;
		try {
			// Only reading can throw here, so the message comes from the inner check unless the
			// file cannot be read.
			status = testLibrary(readMoleculeFromFile(libraryFilePath));
		} catch (IOException exception) {
			status = ERROR;
			message = UNREADABLE_REACTION_FILE;
		}
		return status;
	}


	public int testLibrary(File libraryFile) {
		return testLibrary(libraryFile.getAbsolutePath());
	}

	/**
	 * Library entries that are not reactions are dropped without being reported, and example
	 * entries that are not reactions are skipped.
	 */
	public void testLibraryWithExamples(Molecule[] reactions, Molecule[] examples) {
		Writer writer = null;
		try {
			writer = new FileWriter("D:\\out");
		} catch (IOException e) {
			e.printStackTrace();
		}
		List<RxnMolecule> list = new ArrayList<RxnMolecule>();
		for (int i = 0; i < reactions.length; i++) {
			if (reactions[i] instanceof RxnMolecule) {
				list.add((RxnMolecule) reactions[i]);
			}
		}
		RxnMolecule[] library = list.toArray(new RxnMolecule[list.size()]);
		try {
			Metabolizer metabolizer = new Metabolizer(1, library, true);
			for (int i = 0; i < examples.length; i++) {
				if (examples[i] instanceof RxnMolecule) {
					RxnMolecule example = (RxnMolecule) examples[i];
					// Only the example's first reactant is used as the substrate.
					Molecule substrate = example.getReactant(0);
					metabolizer.setSubstrates(new Molecule[]{substrate});
					List<String> metabolites = new ArrayList<String>();
					// Each level is drained completely before moving to the next, until the
					// metabolizer reports no more levels; null batches add nothing.
					while (metabolizer.hasMoreLevel()) {
						while (!metabolizer.isCurrentLevelEnded()) {
							Molecule mols[] = metabolizer.next();
							if (mols != null) {
								for (int j = 0; j < mols.length; j++) {
									metabolites.add(mols[j].toFormat("smiles:q"));
								}
							}
						}
						metabolizer.nextLevel();
					}
					// Each expected product is rebuilt as a one-step reaction from the substrate
					// and compared by exact string equality of its "smiles:q" text against the
					// collected outputs, so only unmatched products are written.
					for (int j = 0; j < example.getProductCount(); j++) {
						RxnMolecule exampleReaction = new RxnMolecule();
						exampleReaction.addComponent(substrate, 0);
						exampleReaction.addComponent(example.getProduct(j), 1);
						if (!metabolites.contains(exampleReaction.toFormat("smiles:q"))) {
							try {
								writer.write(exampleReaction.toFormat("smiles:q") + "\n");
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			writer.flush();
			writer.close();
		} catch (MetabolizerException exception) {
			exception.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void testLibraryWithExamples(String libraryFilePath, String examplesFilePath) {
		try {
			testLibraryWithExamples(readMoleculeFromFile(libraryFilePath), readMoleculeFromFile(examplesFilePath));
		} catch (IOException exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Reads until the importer returns null, so an empty file yields an empty array; I/O failures
	 * propagate to the caller.
	 */
	private Molecule[] readMoleculeFromFile(String libraryFilePath) throws IOException {
		List<Molecule> list = new ArrayList<Molecule>();
		Molecule tempMol;
		MolImporter importer = new MolImporter(libraryFilePath);
		while ((tempMol = importer.read()) != null) {
			list.add(tempMol);
		}
		return list.toArray(new Molecule[list.size()]);
	}

	public String getMessage() {
		return message;
	}
}
