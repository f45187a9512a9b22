package beldetia.alchemist.standardizer;

import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.AlchemistTask;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.reaction.Standardizer;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The run of the Standardizer wizard: reads every structure of the input files, standardizes it
 * with the configuration built in the wizard and writes it to the output file. The last input and
 * its result are kept as a sample for the progress page; the input carries its number
 * ("StandardizerAlchemistTask_MoleculeNumber") and the ids of the standardizer tasks that changed
 * it, separated by colons ("StandardizerAlchemistTask_AppliedTasks"). A structure that cannot be
 * read or standardized is left out of the output and counted.
 */
public class StandardizerAlchemistTask extends AlchemistTask {

	public static final String PROPERTY_KEY_MOLECULE_NUMBER = "StandardizerAlchemistTask_MoleculeNumber";
	public static final String PROPERTY_KEY_APPLIED_TASKS = "StandardizerAlchemistTask_AppliedTasks";

	private final AlchemistState state;

	private Standardizer standardizer = null;
	private MolImporter[] importers = null;
	private MolExporter exporter = null;
	private FileOutputStream outputStream = null;

	private volatile long standardizedMolecules = 0;
	private volatile long failedMolecules = 0;
	private volatile Molecule[] sample = null;
	private String failure = null;

	public StandardizerAlchemistTask(AlchemistState state) {
		this.state = state;
	}

	/**
	 * @return the number of structures standardized and written so far
	 */
	public long getStandardizedMolecules() {
		return standardizedMolecules;
	}

	/**
	 * @return the last structure read and its standardized form, or null before the first one
	 */
	public Molecule[] getMolecules() {
		return sample;
	}

	@Override
	protected long initializeTask() {
		canceled = false;
		done = false;
		current = 0;
		standardizedMolecules = 0;
		failedMolecules = 0;
		sample = null;
		failure = null;

		Object[] inputFiles = (Object[]) state.getProperty("FileListHandlerPanel_InputFileList");
		String configuration = (String) state.getProperty(StandardizerAlchemistController.PROPERTY_KEY_CONFIGURATION);
		String outputPath = (String) state.getProperty(StandardizerOutputConfigPanel.PROPERTY_KEY_SINGLE_FILE_PATH);
		String outputFormat = (String) state.getProperty(StandardizerOutputConfigPanel.PROPERTY_KEY_FILE_FORMAT);

		long taskLength = 0;
		try {
			standardizer = new Standardizer(new ByteArrayInputStream(configuration.getBytes()));
			importers = new MolImporter[inputFiles.length];
			for (int i = 0; i < inputFiles.length && !canceled; i++) {
				// Each file is read once to count its records for the progress bar, then opened
				// again for the run.
				MolImporter counter = new MolImporter(inputFiles[i].toString());
				while (counter.skipRecord()) {
					taskLength++;
				}
				counter.close();
				importers[i] = new MolImporter(inputFiles[i].toString());
			}
			outputStream = new FileOutputStream(outputPath);
			exporter = new MolExporter(outputStream, outputFormat);
		} catch (Exception e) {
			canceled = true;
			closeAll();
			AlchemistError.showError(e);
		}
		return canceled ? 0 : taskLength;
	}

	@Override
	protected void calculate() {
		try {
			for (int i = 0; i < importers.length && !canceled; i++) {
				boolean more = true;
				while (more && !canceled) {
					Molecule molecule;
					try {
						molecule = importers[i].read();
					} catch (Exception e) {
						current++;
						failedMolecules++;
						continue;
					}
					if (molecule == null) {
						more = false;
						continue;
					}
					current++;
					Molecule before = molecule.cloneMolecule();
					try {
						standardizer.standardize(molecule);
					} catch (LicenseException e) {
						failure = e.getMessage();
						canceled = true;
						break;
					} catch (Exception e) {
						failedMolecules++;
						continue;
					}
					exporter.write(molecule);
					standardizedMolecules++;
					String[] applied = standardizer.getAppliedTaskIDs();
					StringBuffer ids = new StringBuffer();
					for (int j = 0; j < applied.length; j++) {
						if (j > 0) {
							ids.append(':');
						}
						ids.append(applied[j]);
					}
					before.setProperty(PROPERTY_KEY_MOLECULE_NUMBER, String.valueOf(current));
					before.setProperty(PROPERTY_KEY_APPLIED_TASKS, ids.toString());
					sample = new Molecule[] { before, molecule };
				}
			}
		} catch (IOException e) {
			failure = e.getMessage();
		} finally {
			closeAll();
			done = true;
		}
	}

	private void closeAll() {
		try {
			if (importers != null) {
				for (int i = 0; i < importers.length; i++) {
					if (importers[i] != null) {
						importers[i].close();
					}
				}
			}
			if (exporter != null) {
				exporter.close();
				exporter = null;
			}
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
		} catch (IOException e) {
			failure = e.getMessage();
		}
	}

	@Override
	protected void finished() {
		StringBuffer buffer = new StringBuffer(canceled ? "Process has been canceled.\n\n" : "Process completed.\n\n");
		if (failure != null) {
			buffer.append(failure).append("\n\n");
		}
		buffer.append("Structures standardized: \t" + standardizedMolecules + "\n");
		buffer.append("Structures failed: \t" + failedMolecules + "\n");
		buffer.append("\n");
		buffer.append("Time elapsed: \t" + calcTime() + "\n");
		statMessage = buffer.toString();
	}

	@Override
	public Object clone() {
		return new StandardizerAlchemistTask(state);
	}
}
