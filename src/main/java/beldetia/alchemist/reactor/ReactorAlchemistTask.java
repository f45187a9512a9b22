/*
 * Runs one reaction-enumeration job for the Reactor wizard. initializeTask reads the user's
 * choices from the shared AlchemistState, configures a Reactor, wraps each reactant file in a
 * molecule iterator, hands both to a ConcurrentReactorProcessor and opens a MolExporter on the
 * output path. calculate then pulls result arrays from the processor until it returns null or the
 * run is canceled, writing every molecule, counting reactions and exported molecules, and offering
 * one sample to a small queue that getSampleMolecule polls with a timeout. finished turns the
 * counters into the summary text. initializeTask must run before calculate, because calculate uses
 * the exporter it creates.
 */
package beldetia.alchemist.reactor;

import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.AlchemistTask;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.reaction.ConcurrentReactorProcessor;
import beldetia.reaction.Reactor;
import beldetia.reaction.Standardizer;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.iterator.MoleculeIterator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * This class handles the reaction processing.
 *
 * This task uses the jChem {@link beldetia.reaction.Reactor} class to
 * perform the reaction expansion and {@link MolExporter}  classes to export the results. 
 */
public class ReactorAlchemistTask extends AlchemistTask {
	/**
	 * Cap on collected errors in ignore-errors mode. When the list already holds 1000 entries, the
	 * next error adds one last entry and cancels the run, so the list never exceeds 1001 entries.
	 */
	private static final int MAXIMUM_ERROR_COUNT = 1000;

    /**
     * Wraps a reactant iterator so that each non-null molecule it yields gets a numbered property,
     * the prefix plus a counter, e.g. "a.sdf#1", then "a.sdf#2"; every other call passes straight
     * through.
     */
    private static final class CountPropertyInjectorMoleculeIterator implements MoleculeIterator {
        private final MoleculeIterator iterator;
        private final String propertyName;
        private final String prefix;
        /**
         * Starts at 1 and advances only when a non-null molecule is numbered.
         */
        private long counter = 1;

        public CountPropertyInjectorMoleculeIterator(MoleculeIterator iterator, String prefix, String propertyName) {
            this.iterator = iterator;
            this.propertyName = propertyName;
            this.prefix = prefix;
        }

        public Molecule next() {
            Molecule mol;
            mol = iterator.next();

            // A null molecule is returned unchanged and does not use up a number.
            if (mol != null) {
                mol.setProperty(propertyName, prefix + String.valueOf(counter++));
            }
            return mol;
        }

        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Deprecated
        public Throwable getThrowable() {
            return iterator.getThrowable();
        }

        public double estimateProgress() {
            return iterator.estimateProgress();
        }
    }

    private AlchemistState state = null;
	private long exportedMolecules = 0;
    private long reactionCount = 0;
	private boolean ignoreErrors = false;

	/**
	 * Exporter to use for the results
	 */
	private MolExporter exporter = null;
	/**
	 * Set by initializeTask; true only for the "Product" output type. If the type matches none of
	 * the three known values, the previous value is kept. finished uses it to choose the label for
	 * the export count.
	 */
	private boolean productsNeeded;
	
    /**
     * Created once per task instance and reconfigured by each initializeTask call.
     */
    private ConcurrentReactorProcessor processor = new ConcurrentReactorProcessor();

    /**
     * calculate adds only while the queue is empty, so it holds at most one sample from this task;
     * once getSampleMolecule takes it, a newer result can go in.
     */
    private BlockingQueue<Molecule> sampleQueue = new ArrayBlockingQueue<Molecule>(5);

	/**
	 * @return The number of exported molecules.
	 *
	 * @deprecated
	 */
	@Deprecated
	public long getExportedReactions()
	{
		return exportedMolecules;
	}

	/**
	 * @return The number of exported molecules.
	 */
	public long getExportedMolecules() {
		return exportedMolecules;
	}

	/**
	 * Basic constructor.
	 * @param state the shared application state
	 */
    ReactorAlchemistTask(AlchemistState state)
	{
		this.state = state;
	}

	/**
	 * Builds the statistics message shown after the run.
	 */
	protected void finished()
	{
		             
		// exportedMolecules counts every written molecule, so with product output a single
		// reaction can add several to the exported figure.
		statMessage = (canceled? "Process has been canceled.\n\n":"Process completed.\n\n");
		statMessage += "Reactions done: \t"+ reactionCount +"\n"+
		(productsNeeded?"Products exported: \t":"Reactions exported: \t") +
		exportedMolecules+"\n"+
		"Time elapsed: \t\t"+calcTime()+"\n";		
	}

	/**
	 * Main task to calculate the reactions. If an error occures the process is either
     * canceled (default) or, if 'Ignore error' is checked, the error is collected
	 * and all collected errors are shown at the end.
	 */
	protected void calculate() {
		ArrayList<Exception> errorList = new ArrayList<Exception>();
		Molecule[] currentResult = null;
		// Ends when react() returns null (done) or when an error or the user cancels.
		while (!canceled && !done) {
			try {
                currentResult = processor.react();
                double progress = processor.getProgress();
                // A progress of -1.0 is shown as 1; any other value is scaled to a percentage and
                // truncated, e.g. 0.375 gives 37.
                current = (progress == -1.0)? 1 : (int)(progress * 100.0);
                if (currentResult != null) {
                    // A sample is only offered when the queue is empty; a multi-molecule result is
                    // fused into one Molecule so the sample shows all parts together.
                    if (sampleQueue.size() < 1) {
                        if (currentResult.length == 1) {
                            try {
                                // add throws IllegalStateException when the queue is full;
                                // swallowing it just drops the sample.
                                sampleQueue.add(currentResult[0].cloneMolecule());
                            } catch (IllegalStateException ise) {
                            }
                        } else {
                            Molecule mol = new Molecule();
                            for (int i = 0; i < currentResult.length; i++) {
                                mol.fuse(currentResult[i]);
                            }
	                        try {
	                            sampleQueue.add(mol.cloneMolecule());
	                        } catch (IllegalStateException ise) {
	                        }
                        }
                    }

                    // One reaction per non-null array, while exportedMolecules grows by the array
                    // length, e.g. an array of three products adds 1 and 3.
                    reactionCount++;
                    for (int i = 0; i < currentResult.length; i++) {
                        exporter.write(currentResult[i]);
                        exportedMolecules++;
                    }
                } else {
                    done = true;
                }
            }catch(Exception e) {
				// In ignore mode each error is wrapped with the number reactionCount+1 and the
				// loop continues with the next react() call.
				if(ignoreErrors) {
					if(MAXIMUM_ERROR_COUNT > errorList.size()) {
						Exception ex = new Exception("Error at reaction No. "+(reactionCount+1) +" ", e);
						errorList.add(ex);
					}
					else {
						errorList.add(new Exception("Too many problems occured.", e));
						canceled = true;
					}
				}
				else {
					// Without ignore mode the first error stops the loop and is shown at once.
					canceled = true;
					AlchemistError.showError("Reactor failed",e);
			   }
			}
		}
		// The exporter is closed whether the run completed, was canceled or failed; a close error
		// is swallowed so the error report below still runs.
		try{exporter.close();}catch(Exception e){};
		// All collected errors go into one message. Each entry is "#n", the wrapper text and the
		// cause's message, with entries separated by blank lines.
		if(ignoreErrors && 0<errorList.size()) {
			StringBuffer buffer = new StringBuffer();
			for (int j = 0; j < errorList.size(); j++) {
				Exception exception = errorList.get(j);
				buffer.append("#"+(j+1)+" "+exception.getMessage());
				buffer.append(exception.getCause().getMessage());
				buffer.append("\n\n");
			}
			AlchemistError.showError("There were problems during the process", new Exception(buffer.toString()));
			
		}
	}

	/**
	 * Initializes the task, sanity checks should take place here.
	 * Creates the Reactor using the parameters set on the GUI and
	 * the MolExporter with proper parameters.
	 * Returns 100 if nothing goes wrong, 0 otherwise.
	 */
	protected long initializeTask() {
		// Reset flags and counters so a task that is run again starts from zero.
		done = false;
		canceled = false;
		exportedMolecules = 0;
		reactionCount = 0;
		
		Reactor reactor = new Reactor();
		
		try {
            // Any missing property or wrong type here throws, for example when a null Boolean is
            // unboxed; the catch below then cancels and the method returns 0.
            boolean reversed = ((Boolean)state.getProperty("ReactorInputPanel_Reversed")).booleanValue();

            Molecule reaction = (Molecule) state.getProperty("ReactorInputPanel_SelectedReaction");

			Boolean[] gens = (Boolean[]) state.getProperty("ReactorOptionsPanel_GenerateBooleanSynthesisCodeFromFilename");

            // Synthesis codes are only set up in forward mode. If the scheme code comes from the
            // file name, the reaction gets the value "fileName#index" under the output field, and
            // that field becomes the reaction ID property; otherwise the scheme field is used.
            if(!reversed && ((Boolean)state.getProperty("ReactorOptionsPanel_GenerateSynthesisCode")).booleanValue()) {
                if(((Boolean) state.getProperty("ReactorOptionsPanel_GenerateSchemaSynthesisCodeFromFilename")).booleanValue()) {
                    reaction.setProperty((String)state.getProperty("ReactorOptionsPanel_OutputSynthesisCodeField"), (String)
                            state.getProperty("ReactorInputPanel_ReactionFileName") + "#" + state.getProperty("ReactorInputPanel_Index"));
                    reactor.setReactionIDPropertyName((String)state.getProperty("ReactorOptionsPanel_OutputSynthesisCodeField"));
                } else {
                    reactor.setReactionIDPropertyName((String) state.getProperty("ReactorOptionsPanel_SchemaSynthesisCodeField"));
                }

				String[] inputs;
				inputs = (String[])state.getProperty("ReactorOptionsPanel_InputSynthesisCodeFields");
				// For each reactant flagged in gens, its input field becomes the property name
				// that CountPropertyInjectorMoleculeIterator writes further down. The array from
				// the state is changed in place, and gens must be at least as long as inputs.
				for (int i = 0; i < inputs.length; i++) {
					if (gens[i]) inputs[i] = "ReactorOptionsPanel_OutputSynthesisCodeField";
				}

                reactor.setComponentIDPropertyNames(inputs, new String[]{(String) state.getProperty("ReactorOptionsPanel_OutputSynthesisCodeField")});
            }

			reactor.setReaction(reaction);
            reactor.setReverse(reversed);

			File productStandardizationFile = (File)state.getProperty("ReactorOptionsPanel_ProductStandardizationFile");
			// A standardizer is only set when the file exists; a null file throws and cancels the
			// run.
			if (productStandardizationFile.exists()) reactor.setProductStandardizer(new Standardizer((File) state.getProperty("ReactorOptionsPanel_ProductStandardizationFile")));

			reactor.setOutputReactionMappingStyle((Integer)state.getProperty("ReactorOptionsPanel_MappingStyle"));
			reactor.setShowUnsuccessfulReactions(((Boolean)state.getProperty("ReactorOptionsPanel_GenerateUnsuccesfulReactions")).booleanValue());
			reactor.setSingle(((Boolean)state.getProperty("ReactorOptionsPanel_Unambigous")).booleanValue());
			reactor.setIgnoreRules((Integer) state.getProperty("ReactorOptionsPanel_Ignore"));
            // Output types map to result types: "Reaction" to 1, "Product" to 0, "Fused reaction"
            // to 4.
            if (state.getProperty("ReactorOptionsPanel_OutputType").equals("Reaction")) {
				reactor.setResultType(1);
                productsNeeded = false;
            }
            else if (state.getProperty("ReactorOptionsPanel_OutputType").equals("Product")) {
				reactor.setResultType(0);
                productsNeeded = true;
            }
            else if (state.getProperty("ReactorOptionsPanel_OutputType").equals("Fused reaction"))
            {
                reactor.setResultType(4);
                productsNeeded = false;
            }

			// The ratio is passed only if some entry differs from 1: {1,1} is skipped, {1,2} is
			// passed, and null is skipped.
			int[] ratio = (int[])state.getProperty("ReactorOptionsPanel_ReactantRatio");
			if(null != ratio) {
				boolean allOne = true;
				for (int i = 0; i < ratio.length; i++) {
					if(1 != ratio[i]) {
						allOne = false;
						break;
					}
				}
				if(!allOne) {
					reactor.setRatio(ratio);
				}
			}
			
			// Product indexes are shifted up by one before being passed on, e.g. {0,2} becomes
			// {1,3}.
			int[] originalIndexes = (int[])state.getProperty("ReactorOptionsPanel_IncludedProducts");
            int[] newIndexes = new int[originalIndexes.length];
            for (int i = 0; i < originalIndexes.length; i++) {
                newIndexes[i] = originalIndexes[i] + 1;
            }
            reactor.setProductIndexes(newIndexes);

            List<MoleculeIterator> iteratorList = new ArrayList<MoleculeIterator>();
			String[] reactantFiles = (String[])state.getProperty("ReactorReactantSelector_ReactantFilenameArray");
			String[] visibleFileNames = (String[]) state.getProperty("ReactionReactantSelector_ReactantVisibleFilenameArray");
            // One iterator per reactant file, in order. Numbering is added under the same
            // forward-mode condition plus that reactant's gens flag. The prefix is
            // "BuiltInExample#" when the visible name is BUILT-IN (any case), otherwise the file's
            // base name followed by "#".
            for (int i = 0; i < reactantFiles.length; i++) {
                MoleculeIterator iterator = new MolImporter(reactantFiles[i]).getMoleculeIterator();
                if(!reversed && ((Boolean)state.getProperty("ReactorOptionsPanel_GenerateSynthesisCode")).booleanValue() && gens[i]) {
                    File file = new File(reactantFiles[i]);
                    iterator = new CountPropertyInjectorMoleculeIterator(iterator, "BUILT-IN".equalsIgnoreCase(visibleFileNames[i])?"BuiltInExample#":file.getName() + "#", 
					"ReactorOptionsPanel_OutputSynthesisCodeField");
                }
                iteratorList.add(iterator);
            }
			String mode = (String) state.getProperty("ReactorOptionsPanel_MultipleProcMode");
            processor.setReactor(reactor);
            // "Combinatorial" (any case) selects mode 1; any other value selects 0.
            processor.setReactantIterators(iteratorList.toArray(new MoleculeIterator[]{}), (mode.equalsIgnoreCase("Combinatorial")) ? 1 : 0);

			// The plain "smiles" format is exported as "smiles:q"; other formats are passed
			// through unchanged.
			String outputFormat = ((String)state.getProperty("ReactorOptionsPanel_OutputFormat")).equals("smiles") ? "smiles:q" : (String)state.getProperty("ReactorOptionsPanel_OutputFormat");
			String outputFilePath = (String)state.getProperty("ReactorOptionsPanel_OutputPath");
            // FileOutputStream creates the file or truncates an existing one; the controller's
            // finishPressed asks the user before an existing file is overwritten.
            exporter = new MolExporter(new FileOutputStream(outputFilePath), outputFormat);
            exporter.setClean(2, null, MolExporter.FILTER_DIM0);
			ignoreErrors = ((Boolean) state.getProperty("ReactorOptionsPanel_IgnoreErrors")).booleanValue();
		} catch (Exception e) {
			canceled = true;
			AlchemistError.showError("Reactor failed",e);			
		}
		// 100 signals success and 0 failure, matching the canceled flag.
		return (canceled?0:100);
	}

	/**
	 * @return The name of the output file as set on the GUI.
     *
     * @deprecated
	 */
	@Deprecated
	public String getOutputFilePath()
	{
		return (String)state.getProperty("ReactorOptionsPanel_OutputPath");
	}

    public boolean isProductsNeeded() {
        return productsNeeded;
    }

    /**
     * @return The reaction containing the last generated "product".
     *
     * @deprecated Use {@link #getSampleMolecule()} instead.
     */
	@Deprecated
	public RxnMolecule getCurrentReaction()
	{
        // Never returns null. If no sample arrives within the poll timeout, or the sample is not a
        // reaction, an empty RxnMolecule is returned.
        Molecule mol = getSampleMolecule();
        if (mol != null && !mol.isReaction()) {
            mol = null;
        }
		return (mol == null) ? new RxnMolecule() : RxnMolecule.getReaction(mol);
	}

    /**
     * Gets a sample molecule from the processor.<br/>
     * WARNING Can be null!
     *
     * @return a sample result, or null if none arrived within the wait time
     */
    public Molecule getSampleMolecule() {
        try {
            // Waits up to 500 ms for a sample; an interrupt also yields null.
            return sampleQueue.poll(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    public Object clone()
	{
		// The new task shares the same state but gets fresh counters, processor, queue and
		// exporter.
		return new ReactorAlchemistTask(state);
	}

    public long getReactionCount() {
        return reactionCount;
    }
}
