/*
 * Standardizes molecules read from one or more importers, either through a pool of worker threads
 * or on the calling thread, and writes each result with a MolExporter; main parses the command
 * line and hands everything to run. In threaded mode, MolInputProducer feeds molecules from a
 * MoleculeIterator to a ConcurrentProcessor, whose work units each hold their own Standardizer and
 * return either the molecule or a StandardizerResultData, and standardize() takes the results one
 * at a time. A processor instance must be given a standardizer and an iterator before the first
 * standardize() call, which lazily builds and starts the threads; setting either again forces a
 * rebuild on the next call. Processed, returned and error counts feed the progress estimate and
 * error messages, and only the processed count is touched by worker threads.
 */
package beldetia.reaction;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFileHandler;
import beldetia.formats.MolImporter;
import beldetia.jchem.version.VersionInfo;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;
import beldetia.struc.Molecule;
import beldetia.util.CLQ;
import beldetia.util.ConfigTools;
import beldetia.util.MolHandler;
import beldetia.util.MolTransformer;
import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.processors.ConcurrentProcessors;
import beldetia.util.concurrent.util.LogUtil;
import beldetia.util.iterator.MoleculeIterator;
import beldetia.util.iterator.MoleculeIteratorChain;
import beldetia.util.iterator.MoleculeIteratorFactory;
import beldetia.util.logging.CustomFormatter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * returnedElementCount, errorCount and standardizerResultData are updated without locking by the
 * thread calling standardize(); only processedElementCount is shared with the worker threads.
 */
public class ConcurrentStandardizerProcessor  {
    
    /**
     * Flag value for setPreprocessing, which ignores its argument; the dimension reset is applied
     * through setPreprocessor with TRANSFORMER_SET_DIM_0 instead.
     */
    public static final int PREPROCESS_SET_DIM_0 = 1;

    /**
     * Transformer that sets the dimension of the molecule to 0.
     */
    public static final MolTransformer TRANSFORMER_SET_DIM_0 = new MolTransformer() {
		// Changes the given molecule itself and returns that same object, so a caller that needs
		// the molecule as read must clone it before calling.
		public Molecule transform(Molecule mol) {
            mol.setDim(0);
            return mol;
        }
    };

    /**
     * Printed to standard error when run aborts on an exception that no error option absorbed.
     */
    private static final String CRITICAL_ERROR_MESSAGE = "ERROR: An error occured during standardization, check the log for details. Use the --ignore-error option to ignore errors.";
    /**
     * Set on the empty or original molecule written in place of a failed one; its value is the
     * innermost exception message.
     */
    private static final String STANDARDIZER_EXCEPTION_PROPERTY_NAME = "STANDARDIZER_EXCEPTION";

    /**
     * Its records also reach the handlers that main installs on the "beldetia" parent logger.
     */
    private static final Logger logger = Logger.getLogger(ConcurrentStandardizerProcessor.class.getName());
    
    /**
     * Used to build the help text with the platform's own line breaks.
     */
    private static final String lineSep = System.getProperty("line.separator");

    /**
     * Printed by main when there are no arguments or -h/--help is given.
     */
    private static final String helptext =
        "Standardizer " + VersionInfo.JCHEM_VERSION + ", (C) 1999-2011 Acme Corp." + lineSep +
        "Molecule standardizer." + lineSep +

        "Usage:" + lineSep +
        "  standardize [input file(s)/string(s)] -c <config file/string> [options]" + lineSep +

        lineSep +
        "General options: " + lineSep +
        "  -h, --help                          this help message" + lineSep +
        "  -g, --ignore-error                  continue with next molecule on error" + lineSep +
        "      --empty-mol-on-error            write an empty molecule, and continue" + lineSep +
        "                                      with next molecule on error" + lineSep +
        "      --unstandardized-mol-on-error   write the original molecule, and continue" + lineSep +
        "                                      with next molecule on error" + lineSep +
        lineSep +
        "Input options:" + lineSep +
        "  -c, --config <filepath|string>      configuration XML file" + lineSep +
        "                                      or action string," + lineSep +
        "                                      actions separated by \"..\"," + lineSep +
        "                                      valid actions are:" + lineSep +
        "                                      - reaction SMARTS" + lineSep +
        "                                      - \"aromatize\" (Daylight, general)" + lineSep +
        "                                      - \"aromatize:b\" (BeldeTia, basic)" + lineSep +
        "                                      - \"aromatize:l\" (loose)" + lineSep +
        "                                      - \"dearomatize\"" + lineSep +
        "                                      - \"addexplicitH\" (\"hydrogenize\")" + lineSep +
        "                                        (converts implicit H-s to explicit)" + lineSep +
        "                                      - \"removeexplicitH[:lonely:isotope:" + lineSep +
        "                                        charged:radical:mapped:wedged]\"" + lineSep +
        "                                        (\"dehydrogenize\")" + lineSep +
        "                                        (converts explicit H-s to implicit," + lineSep +
        "                                        except for lonely, isotope, charged," + lineSep +
        "                                        radical, mapped and wedged H-s;" + lineSep +
        "                                        if some of these are specified in a" + lineSep +
        "                                        ':'-separated list, then the given" + lineSep +
        "                                        H types are also converted)" + lineSep +
        "                                      - \"clearisotopes\"" + lineSep +
        "                                        (converts isotopes to non-isotopic form)" + lineSep +
        "                                      - \"neutralize\" (neutralize molecule)" + lineSep +
        "                                      - \"clean\" (partial clean in 2D)" + lineSep +
        "                                      - \"clean:full\" (full clean in 2D)" + lineSep +
        "                                      - \"clean:<template file>\"" + lineSep +
        "                                        (template based clean in 2D)" + lineSep +
        "                                      - \"clean:3\" (clean in 3D)" + lineSep +
        "                                      - \"aliastogroup\" (converts pseudo" + lineSep +
        "                                        and alias atoms to groups)" + lineSep +
        "                                      - \"aliastoatom\" (converts pseudo and" + lineSep +
        "                                        alias atoms to normal atoms)" + lineSep +
        "                                      - \"keepone\" (largest atom count)" + lineSep +
        "                                      - \"keepone:mass\" (largest mass)" + lineSep +
        "                                      - \"removergroupdefinitions\"" + lineSep +
        "                                        (remove R-group definitions)" + lineSep +
        "                                      - \"removeatomvalues\"" + lineSep +
        "                                        (remove atom values)" + lineSep +
        "                                      - \"removeattacheddata\"" + lineSep +
        "                                        (remove attached data)" + lineSep +
        "                                      - \"sgroups:contract\" (contract Sgroups)" + lineSep +
        "                                      - \"sgroups:expand\" (expand Sgroups)" + lineSep +
        "                                      - \"sgroups:ungroup\" (ungroup Sgroups)" + lineSep +
        "                                      - \"clearstereo\" (chirality, double bond)" + lineSep +
        "                                      - \"clearstereo:chirality\" (chirality)" + lineSep +
        "                                      - \"clearstereo:doublebond\" (double bond)"+ lineSep +
        "                                      - \"clearstereo:singleupordownbond\"" + lineSep +
        "                                        (single up or down bond)" + lineSep +
        "                                      - \"absolutestereo:clear\"" + lineSep +
        "                                        (clear absolute stereo flag)" + lineSep +
        "                                      - \"absolutestereo:set\"" + lineSep +
        "                                        (set absolute stereo flag)" + lineSep +
        "                                      - \"converttoenhancedstereo:abs\"" + lineSep +
        "                                        (converts to enhanced stereo, unlabeled" + lineSep +
        "                                         stereo atoms go into a new \"abs\" group)" + lineSep +
        "                                      - \"converttoenhancedstereo:and\"" + lineSep +
        "                                        (converts to enhanced stereo, unlabeled" + lineSep +
        "                                         stereo atoms go into a new \"and\" group)" + lineSep +
        "                                      - \"converttoenhancedstereo:or\"" + lineSep +
        "                                        (converts to enhanced stereo, unlabeled" + lineSep +
        "                                         stereo atoms go into a new \"or\" group)" + lineSep +
        "                                      - \"wedgeclean\"" + lineSep +
        "                                        (rearranges stereo wedges according to" + lineSep +
        "                                        the IUPAC recommendations)" + lineSep +
        "                                      - \"convertwedgeinterpretation\"" + lineSep +
        "                                        (converts each wedge between two stereo" + lineSep +
        "                                        centers into two wedges)" + lineSep +
        "                                      - \"convertdoublebonds:wiggly\"" + lineSep +
        "                                        (converts double bonds with unspecified" + lineSep +
        "                                        CIS/TRANS stereo information to wiggly" + lineSep +
        "                                        representation)" + lineSep +
        "                                      - \"convertdoublebonds:crossed\"" + lineSep +
        "                                        (converts double bonds with unspecified" + lineSep +
        "                                        CIS/TRANS stereo information to crossed" + lineSep +
        "                                        representation)" + lineSep +
        "                                      - \"tautomerize\"" + lineSep +
        "                                        (take canonical tautomer form)" + lineSep +
        "                                      - \"mesomerize\"" + lineSep +
        "                                        (take canonical mesomer form)" + lineSep +
        "                                      - \"mapreaction\"" + lineSep +
        "                                        (add atom maps to reaction)" + lineSep +
        "                                      - \"map\"" + lineSep +
        "                                        (add atom maps)" + lineSep +
        "                                      - \"unmap\"" + lineSep +
        "                                        (remove atom maps)" + lineSep +
        lineSep +
        "Output options:" + lineSep +
        "  -f, --format <format>               output file format (default: smiles)" + lineSep +
        "  -o, --output <filepath>             output file (default: standard output)" + lineSep +
        "  -e, --export-fields-to-smiles       export property fields to SMILES" + lineSep +
        "  -v, --verbose                       verbose output with time results" + lineSep +
        "      --log <filepath>                write log messages to file" + lineSep +
        "                                      default: write log to system error" + lineSep +
        "      --loglevel <level>              sets the log level" + lineSep +
        "                                      levels: [severe|warning|info|off]" + lineSep +
        lineSep +
        "Examples:" + lineSep +
        "  standardize in.sdf -c \"keepone..aromatize..[O-][N+]=O>>O=N=O\"" + lineSep +
        "  standardize in.sdf -c \"aromatize..clean:templates.sdf\"" + lineSep +
        "  standardize in.sdf -c Standardizer.xml -f sdf -o o.sdf";

    /**
     * The standardizer which standardizes the molecules one-by-one.
     */
    private Standardizer standardizer;

    /**
     * The molecule iterator for iterating over input molecules.
     */
    private MoleculeIterator molIterator;

    /**
     * Internal concurrent executor of the standardization process.
     */
    private ConcurrentProcessor cwup;

    /**
     * The number of worker threads.
     */
    private int workerThreadCount = 0;

    /**
     * The molecule preprocessor. Used in the worker threads before standardization.
     */
    private MolTransformer preprocessor = null;

    /**
     * Initialized status.
     */
    private boolean initialized = false;

    /**
     * The result data of a standardization. This class stores the input and the
     * output molecules, and the real standardizer applied actions, if it was set
     * by the {@link #setStoreAppliedTaskData(boolean)} method.
     */	
	private StandardizerResultData standardizerResultData = null;

	/**
	 * Read by worker threads in call() to choose the result type, so it should be set before the
	 * first standardize() call starts them.
	 */
	private boolean storeAppliedTaskData = false;
	/**
	 * Incremented by worker threads under the enclosing instance's lock and read through the
	 * synchronized getter.
	 */
	private long  processedElementCount;
	/**
	 * Updated only by the thread calling standardize(), after each successful result is handed
	 * out.
	 */
	private long returnedElementCount;
	/**
	 * Counts failed standardize() calls; added to returnedElementCount it gives the 1-based
	 * position of the molecule that just failed.
	 */
	private long errorCount;

   /**
     * The input producer. Produces input data for the concurrent processors.
     */
    private class MolInputProducer implements InputProducer {

        /**
         * The molecule iterator of this input producer.
         */
        private MoleculeIterator it;


        /**
         * All work units draw from this one iterator, so they share a single input sequence.
         */
        MolInputProducer(MoleculeIterator it) {
            this.it = it;
        }


        public boolean hasNext() throws InterruptedException,
                                        ExecutionException {
            return it.hasNext();
        }


        public Object getNext() throws InterruptedException,
                                       ExecutionException {
            return it.next();
        }
    }

    /**
     * Standardizes one molecule per call: setInput stores it, and call applies the preprocessor
     * and the standardizer and returns either the molecule or a StandardizerResultData, depending
     * on storeAppliedTaskData.
     */
    private class StandardizerWorkUnit implements WorkUnit {

        private Standardizer standardizer;
		private Molecule mol;

		/**
		 * Standardization data of the work unit.
		 */
		private StandardizerResultData standardizerResultData;


        StandardizerWorkUnit(Standardizer standardizer) {
            // Each unit holds its own instance from Standardizer.newInstance instead of the one
            // held by the factory, so the applied-task data read after standardize comes from this
            // unit's own object.
            this.standardizer = Standardizer.newInstance(standardizer);
        }


		private void incrementProcessedElementCount() {
			// the counter is shared by all work units, so lock the enclosing processor
			synchronized (ConcurrentStandardizerProcessor.this) {
				processedElementCount++;
			}
		}


        public void setInput(Object obj) throws ExecutionException {
            // MolInputProducer passes iterator elements through unchanged, so this cast expects
            // the iterator to yield Molecule objects.
            mol = (Molecule) obj;
        }


        public Object call() throws Exception {
			// The branch chosen here must match the one in standardize(), which casts getNext()
			// results to StandardizerResultData or Molecule by the same flag.
			if (storeAppliedTaskData) {
				standardizerResultData = new StandardizerResultData();
				// The clone is taken before preprocess, because TRANSFORMER_SET_DIM_0 resets the
				// dimension of mol itself; getInputMolecule therefore returns the molecule as it
				// was read.
				standardizerResultData.setInputMolecule(mol.cloneMolecule());
				try {
					// A failure is stored rather than thrown so the result, with its input
					// molecule, still reaches standardize(), which rethrows a
					// StandardizerException or RuntimeException from there.
					standardizerResultData.setStandardizedMolecule(standardizer.standardize(preprocess(mol)));
				} catch (Exception e) {
					standardizerResultData.setException(e);
				}
				// Applied task indexes and IDs are recorded even when standardization failed.
				standardizerResultData.setAppliedTaskIndexes(standardizer.getAppliedTaskIndexes());
				standardizerResultData.setAppliedTaskIDs(standardizer.getAppliedTaskIDs());
				// Counted after the attempt, whether it succeeded or not.
				incrementProcessedElementCount();
				return standardizerResultData;
			} else {
				// Without stored result data an exception leaves call() and reaches standardize()
				// through the concurrent processor.
				mol = standardizer.standardize(preprocess(mol));
				incrementProcessedElementCount();
				return mol;
			}
        }
    }


    /**
     * Given to the ConcurrentProcessor in init; each work unit it creates derives its own
     * Standardizer from the one held here.
     */
    private class StandardizerWorkUnitFactory implements WorkUnitFactory {

        Standardizer standardizer;


        StandardizerWorkUnitFactory(Standardizer standardizer) {
            this.standardizer = standardizer;
        }


        public WorkUnit createWorkUnit() throws Exception {
            return new StandardizerWorkUnit(standardizer);
        }
    }


	/**
	 * Holds one molecule's input copy, standardized result, applied tasks and any exception;
	 * standardize() keeps the latest one, so the public getters refer to the last molecule taken.
	 */
	private class StandardizerResultData {

		private Molecule standardizedMolecule;

		private Molecule inputMolecule;

		private int[] appliedTaskIndexes;

		private String[] appliedTaskIDs;

		private Exception exception;


		Molecule getStandardizedMolecule() {
			return standardizedMolecule;
		}


		void setStandardizedMolecule(Molecule standardizedMolecule) {
			this.standardizedMolecule = standardizedMolecule;
		}


		Molecule getInputMolecule() {
			return inputMolecule;
		}


		void setInputMolecule(Molecule inputMolecule) {
			this.inputMolecule = inputMolecule;
		}


		int[] getAppliedTaskIndexes() {
			return appliedTaskIndexes;
		}


		void setAppliedTaskIndexes(int[] appliedTaskIndexes) {
			this.appliedTaskIndexes = appliedTaskIndexes;
		}


		String[] getAppliedTaskIDs() {
			return appliedTaskIDs;
		}


		void setAppliedTaskIDs(String[] appliedTaskIDs) {
			this.appliedTaskIDs = appliedTaskIDs;
		}


		Exception getException() {
			return exception;
		}


		void setException(Exception e) {
			exception = e;
		}

	}


    /**
     * Set the standardizer. Reinitialization necessary.
     */
    public void setStandardizer(Standardizer standardizer) {
        this.standardizer = standardizer;
        // Clearing the flag makes the next standardize() call run init again, which resets the
        // counters and builds a new concurrent processor.
        initialized = false;
    }

    /**
     * Set the molecule iterator. Reinitialization necessary.
     */
    public void setMoleculeIterator(MoleculeIterator iter) {
        this.molIterator = iter;
        // Same effect as in setStandardizer: the next standardize() call rebuilds the processor
        // over this iterator.
        initialized = false;
    }

    /**
     * Setting the number of worker threads. According to the method of the
     * <code>ConcurrentProcessor</code> interface, this can be altered any time,
     * so the reinitialization is unnecessary.
     */
    public void setWorkerThreadCount(int count) {
        // Stored for init, which passes it to a newly built processor; a processor that already
        // exists is updated at once.
        workerThreadCount = count;
        if (cwup != null) {
            cwup.setWorkerThreadCount(count);
        }
    }


    /**
     * Has no effect.
     */
    public void setPreprocessing(int f) {

    }


    /**
     * Set preprocessing method.
     */
    public void setPreprocessor(MolTransformer tr) {
        preprocessor = tr;
    }


    private Molecule preprocess(Molecule mol) {
        // Returns mol untouched when no preprocessor is set, otherwise whatever the transformer
        // returns, which for TRANSFORMER_SET_DIM_0 is the same object changed.
        return preprocessor == null ? mol : preprocessor.transform(mol);
    }


    /*
     * Initialize the parallel computing standardization system.
     */
    private void init() throws StandardizerException {
        
    	// Runs only when no processor is live: on the first call, after setStandardizer or
    	// setMoleculeIterator, or after the input was exhausted.
    	if (!initialized) {
			// Counters restart with each new processor, so progress and error positions refer to
			// the current run.
			processedElementCount = 0;
			returnedElementCount = 0;
			errorCount = 0;
			
    		if (standardizer == null) {
                throw new StandardizerException("Standardizer is not set.");
            }
            if (molIterator == null) {
                    throw new StandardizerException("Molecule iterator is not set.");
            }
            
            // The work unit factory receives the processor's standardizer; the worker thread count
            // is applied right after, before the threads start.
            cwup = ConcurrentProcessors.create(
                    1,
                    new MolInputProducer(molIterator),
                    new StandardizerWorkUnitFactory(standardizer));
            cwup.setWorkerThreadCount(workerThreadCount);

            try {
                // A failure here is rethrown as StandardizerException and initialized stays false,
                // so the next standardize() call tries to start again.
                cwup.start();
            } catch (ExecutionException e) {
                throw new StandardizerException("Starting concurrent executor threads failed or concurrent processing error.", e);
            }

            // Set last, so any exception above leaves the instance uninitialized.
            initialized = true;
        }
    }


    /**
     * Standardize a molecule.
     */
    public Molecule standardize() throws StandardizerException {

        // Builds and starts the processor on the first call, and again after a null return or a
        // change of standardizer or iterator.
        init();

		try {
			if (cwup.hasNext()) {
				if (storeAppliedTaskData) { 
					// Kept in the field before any rethrow, so after a failure getInputMolecule
					// still returns the input of the failing molecule, which run writes for
					// --unstandardized-mol-on-error.
					standardizerResultData = (StandardizerResultData) cwup.getNext();
					if (standardizerResultData.getException() != null) {
						Exception e = standardizerResultData.getException();
						if (e instanceof StandardizerException) {
							throw (StandardizerException) e;
						} else if (e instanceof RuntimeException) {
							throw (RuntimeException) e;
						} 	
					}
					// Only successful results are counted as returned; failures raise errorCount
					// in the catch blocks below instead.
					incrementReturnedElementCount();
					return standardizerResultData.getStandardizedMolecule();
				} else {
					// In this mode a failure inside a work unit surfaces from getNext and is
					// handled by the catch blocks below.
					Molecule mol = (Molecule) cwup.getNext();
					incrementReturnedElementCount();
					return mol;
				}
			} else {
			    // Input is exhausted: clearing the flag makes a further call run init again with
			    // fresh counters.
			    initialized = false;
				return null;
			}
		} catch (StandardizerException e) {
			// Every failure path raises errorCount exactly once before propagating, so errorCount
			// plus returnedElementCount equals the number of results taken so far; after 3 good
			// molecules a failing 4th gives 3 + 1 = 4.
			incrementErrorCount();
			throw e;
		} catch (InterruptedException e) {
			incrementErrorCount();
			// Wrapped so that callers only need to handle StandardizerException and runtime
			// exceptions.
			throw new StandardizerException("Interrupted.", e);
		} catch (ExecutionException e) {
			incrementErrorCount();
			// The processor's ExecutionException is wrapped whole, keeping it as the cause for the
			// log.
			throw new StandardizerException(e);
		} catch (RuntimeException e) {
			incrementErrorCount();
			throw e;
		}
    }
    
    
	private void incrementReturnedElementCount() {
		returnedElementCount++;
	}


	private long getReturnedElementCount() {
		return returnedElementCount;
	}


	private void incrementErrorCount() {
		errorCount++;
	}


	private long getErrorCount() {
		return errorCount;
	}


	/**
	 * Synchronized on the instance, the same lock the work units take when incrementing.
	 */
	private synchronized long getProcessedElementCount() {
		return processedElementCount;
	}
	

    public double getProgress() {
        // Scales the iterator's input progress by the share of processed molecules already
        // returned; an estimate of 0.5 with 40 returned and 50 processed gives 0.5 * 40 / 50 =
        // 0.4.
        return molIterator.estimateProgress() * getReturnedElementCount() / getProcessedElementCount();
    }


	/**
	 * Stores the result data, if set true. Putting true increases the memory usage,
	 * so if you don't need the result data, keep it false.
	 * The input molecule, the real applied tasks and the task indexes can be requested
	 * for each standardized molecule.
	 * By default, storing the standardization result data is switched off.
	 *
	 * @see #getInputMolecule()
	 * @see #getAppliedTaskIndexes()
	 * @see #getAppliedTaskIDs()
	 */
	public void setStoreAppliedTaskData(boolean storeAppliedTaskData) {
		// Takes effect when the worker threads run call(), so it should be set before the first
		// standardize() call.
		this.storeAppliedTaskData = storeAppliedTaskData;
	}


	/**
	 * Returns the given input molecule of the last standardized molecule.
	 * Works, if storing the standardizer result data is turned on by
	 * {@link #setStoreAppliedTaskData(boolean)} method.
	 *
	 * @throws NullPointerException when storing standardizer result data is not set.
	 *
	 * @see #setStoreAppliedTaskData(boolean)
	 */
	public Molecule getInputMolecule() {
		// Refers to the result most recently taken by standardize(), including one whose
		// standardization failed.
		return standardizerResultData.getInputMolecule();
	}


	/**
	 * Returns the indexes of the really applied tasks for processing the input
	 * molecule.
	 * Works, if storing the standardizer result data is turned on by
	 * {@link #setStoreAppliedTaskData(boolean)} method.
	 *
	 * @throws NullPointerException when storing standardizer result data is not set.
	 *
	 * @see #setStoreAppliedTaskData(boolean)
	 */
	public int[] getAppliedTaskIndexes() {
		return standardizerResultData.getAppliedTaskIndexes();
	}


	/**
	 * Returns the IDs of the applied tasks for processing the input molecule.
	 * Works, if storing the standardizer result data is turned on by
	 * {@link #setStoreAppliedTaskData(boolean)} method.
	 *
	 * @throws NullPointerException when storing standardizer result data is not set.
	 *
	 * @see #setStoreAppliedTaskData(boolean)
	 */
	public String[] getAppliedTaskIDs() {
		return standardizerResultData.getAppliedTaskIDs();
	}


    protected void finalize() throws Throwable {
        cwup.cleanup();
    }



    /**
     * Gathers the distinct property field names from every importer's file, in first-seen order,
     * for a Daylight-format export; importers without a file name are skipped.
     */
    private static String[] collectFields(MolImporter[] in, int P_COLLECT_COUNTS, boolean ignoreError)
        throws IOException, MRecordParseException {
        ArrayList fieldsList = new ArrayList();
        for (int k=0; k<in.length; k++) {
            MolImporter importer = (MolImporter) in[k];
            String filename = importer.getFileName();
            if (filename == null) {
                continue;
            }

            Vector fieldsVector = new Vector();
            int j = -1;
            try {
                // The file is read again from its start through a new stream, apart from the
                // importer's own reading.
                InputStream is = new FileInputStream(filename);
                // Fills fieldsVector with the field names found, using the P_COLLECT_COUNTS value
                // passed by the caller.
                MRecordReader mrr = MolFileHandler.collectFileInfo(is, P_COLLECT_COUNTS, fieldsVector);
                mrr.close();
            } catch (IOException e) {
                // With ignoreError an unreadable file only loses its fields; otherwise the
                // IOException ends the collection and reaches run.
                if (ignoreError) {
                    continue;
                }

                throw e;
            }

            for (j=0; j<fieldsVector.size(); j++) {
                // The contains check keeps each name once; files with fields [ID, NAME] and [NAME,
                // LOGP] yield [ID, NAME, LOGP].
                if (!fieldsList.contains(fieldsVector.elementAt(j))) {
                    fieldsList.add(fieldsVector.elementAt(j));
                }
            }
        }

        // An empty array, not null, when no file supplied any field.
        String[] fields = new String[fieldsList.size()];
        fieldsList.toArray(fields);
        return fields;
    }




    /**
     * Standardizes every molecule from the importers and writes each result; the error options
     * decide whether a failure writes a placeholder molecule, is only logged, or ends the run.
     */
    private static void run(Standardizer standardizer,
                            MolImporter[] importers,
                            PrintStream out,
                            String format,
                            boolean exportFieldsToSmiles,
                            boolean ignoreError,
                            boolean emptyMolOnError,
                            boolean unstandardizedMolOnError,
                            boolean verbose,
                            boolean singleThread)
        throws Exception {

        long t0 = System.currentTimeMillis();

        // One chained iterator over all importers serves both the threaded and the single-thread
        // path.
        MoleculeIterator iterator = new MoleculeIteratorChain(MoleculeIteratorFactory.getMoleculeIterators(importers));
        String[] fields = null;
        // Field names are gathered only when -e is given and the output format is a Daylight
        // format; otherwise fields stays null.
        if (exportFieldsToSmiles && MolHandler.isDaylightFormat(format)) {
            fields = collectFields(importers, 500, ignoreError);
        }
        MolExporter exporter = new MolExporter(out, format, false, fields);
        // For a cleanable output format a final clean step is ensured on the standardizer; for
        // other formats both branches below set each molecule's dimension to 0 before
        // standardizing.
        boolean cleanable = MFileFormatUtil.isOutputCleanable(format);
        if (cleanable && !standardizer.isLastTaskClean()) {
            standardizer.setFinalClean();
        }

        try {
            if (!singleThread) {

                // A new processor per run; storing result data is turned on only when the original
                // molecule must be written on error.
                ConcurrentStandardizerProcessor csp = new ConcurrentStandardizerProcessor();
                csp.setStandardizer(standardizer);
                csp.setMoleculeIterator(iterator);
                if (!cleanable)
                    csp.setPreprocessor(TRANSFORMER_SET_DIM_0);
                csp.setStoreAppliedTaskData(unstandardizedMolOnError);
                Molecule mol = null;
                do {
                    try {
                        mol = csp.standardize();
                    } catch (Exception e) {
                        // Any of the three error options keeps the loop going; without them the
                        // exception reaches the outer catch, which aborts the run.
                        if (ignoreError || emptyMolOnError || unstandardizedMolOnError) {
                            if (emptyMolOnError || unstandardizedMolOnError) {
                                // getInputMolecule works here because storing result data was
                                // enabled with the same flag; for --empty-mol-on-error alone a new
                                // empty molecule is written instead.
                                Molecule outMol = unstandardizedMolOnError ? csp.getInputMolecule() : new Molecule();
                                outMol.setProperty(STANDARDIZER_EXCEPTION_PROPERTY_NAME, LogUtil.getInnermostMessage(e));
                                ConfigTools.writeMol(outMol, exporter, ignoreError);
                            }
                            // The sum of returned and failed counts is the 1-based position of the
                            // failing molecule; after 7 molecules written and one earlier failure,
                            // the current failure is reported as No. 7 + 2 = 9.
                            logger.log(Level.SEVERE, "Error at molecule No. " + (csp.getReturnedElementCount() + csp.getErrorCount()) + ": " + LogUtil.getInnermostMessage(e), e);
                            continue;
                        } else {
                            throw e;
                        }
                    }
                    // A null result marks the end of input and also ends the do-while loop.
                    if (mol != null) {
                        ConfigTools.writeMol(mol, exporter, ignoreError || emptyMolOnError || unstandardizedMolOnError);
                    }
                } while (mol != null);
            } else {
                Molecule mol = null;
                Molecule clone = null;
                // Local counter used only for the error message; it is increased before
                // standardizing, so the position it reports is 1-based.
                int processedElementCount = 0;
                while (iterator.hasNext()) {
                    mol = (Molecule) iterator.next();
                    if (unstandardizedMolOnError) {
                        // Cloned before TRANSFORMER_SET_DIM_0 or the standardizer can change mol,
                        // so the molecule written on error keeps its original dimension.
                        clone = mol.cloneMolecule();
                    }
                    try {
                        processedElementCount++;
                        standardizer.standardize(cleanable ? mol : TRANSFORMER_SET_DIM_0.transform(mol));
                    } catch (Exception e) {
                        if (ignoreError || emptyMolOnError || unstandardizedMolOnError) {
                            if (emptyMolOnError || unstandardizedMolOnError) {
                                Molecule outMol = unstandardizedMolOnError ? clone : new Molecule();
                                outMol.setProperty(STANDARDIZER_EXCEPTION_PROPERTY_NAME, LogUtil.getInnermostMessage(e));
                                ConfigTools.writeMol(outMol, exporter, ignoreError || emptyMolOnError || unstandardizedMolOnError);
                            }
                            logger.log(Level.SEVERE, "Error at molecule No. " + processedElementCount + ": " + LogUtil.getInnermostMessage(e), e);
                            continue;
                        } else {
                            throw e;
                        }
                    }
                    if (mol != null) {
                        ConfigTools.writeMol(mol, exporter, ignoreError || emptyMolOnError || unstandardizedMolOnError);
                    }
                }
            }

            long t1 = System.currentTimeMillis();
            if (verbose) {
                // Printed only with -v; the time is measured from the start of run, including
                // field collection.
                System.err.println("\nTotal running time (ms): " + (t1 - t0));
            }
            
        } catch (Exception e) {
            // Any exception escaping the loops, including one rethrown when no error option is
            // set, is logged and ends the run without being rethrown to main.
            logger.log(Level.SEVERE, LogUtil.getInnermostMessage(e), e);
            System.err.println(CRITICAL_ERROR_MESSAGE);
	        return;
        } finally {
            
            // closing resources
            
            try {
                // Each close has its own try, so a failure closing the exporter or one importer
                // does not prevent closing the rest.
                exporter.close();
            } catch (Throwable t) {
                System.err.println("Error while closing " + exporter);
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Error while closing " + exporter, t);
                }
            }
            
            for (MolImporter importer : importers) {
                try {
                    importer.close();
                } catch (Throwable t) {
                    System.err.println("Error while closing " + importer);
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "Error while closing " + importer, t);
                    }
                }
            }
        
        }
        
    }



    /**
     * Parses the options, sets up logging and output, builds the Standardizer from a file or an
     * action string and calls run; with no arguments or -h only the help text is printed.
     */
    public static void main(String[] args) throws Exception {

        // "handling command line arguments"

        CLQ clq = new CLQ(args, null);

        if (args.length == 0 || clq.lookup("-h", "--help", "", 1, false , false) != null) {
        
            System.out.println(helptext);
            return;

        } else {
        
            // The handlers go on the shared "beldetia" parent logger, so they also receive the
            // records of this class's own logger.
            Logger logger = Logger.getLogger("beldetia");
            
            CLQ.Parameter pVerbose = clq.lookup("-v", "--verbose", "", 1, false, false);
            boolean verbose = pVerbose != null;

            CLQ.Parameter pSingleThread = clq.lookup("-s", "--single-thread", "", 1, false, false);
            boolean singleThread = pSingleThread != null;

            CLQ.Parameter pGroups = clq.lookup("-u", "--active-groups", "", 2, false , false);
            String groupsStr = pGroups != null ? pGroups.getString() : null;
            String[] groups = null;
            if (groupsStr != null) {
                // Groups are split on commas, spaces and tabs and lowercased, so "Basic, EXTRA"
                // becomes ["basic", "extra"]; a value with no tokens leaves groups null.
                StringTokenizer st = new StringTokenizer(groupsStr, ", \t");
                int count = st.countTokens();
                if (count > 0) {
                    groups = new String[count];
                    for (int i = 0; i < groups.length; i++) {
                        groups[i] = st.nextToken().toLowerCase();
                    }
                }
            }

            CLQ.Parameter pConfig = clq.lookup("-c", "--config", "", 2, true , false);
            // The value is tried as a file path below and otherwise parsed as an action string.
            String config = pConfig.getString();
            clq.lookup("-a", "--mapping-style", "", 2, false , false);
            boolean ignoreError = clq.lookup("-g", "--ignore-error", "", 1, false , false) != null;
            boolean emptyMolOnError = clq.lookup(null, "--empty-mol-on-error", "", 1, false , false) != null;
            boolean unstandardizedMolOnError = clq.lookup(null, "--unstandardized-mol-on-error", "", 1, false , false) != null;
            CLQ.Parameter pFormat = clq.lookup("-f", "--format", "", 2, false , false);
            // SMILES is the default output format.
            String format = pFormat == null ? "smiles" : pFormat.getString();
            CLQ.Parameter pExportFieldsToSmiles = clq.lookup("-e", "--export-fields-to-smiles", "", 1, false , false);
            boolean exportFieldsToSmiles = pExportFieldsToSmiles != null;

            CLQ.Parameter pLogFileName = clq.lookup(null, "--log", "", 2, false , false);
            // --logfile is accepted as another spelling when --log is absent.
            pLogFileName = pLogFileName == null ? clq.lookup(null, "--logfile", "", 2, false , false) : pLogFileName;

            // Either branch attaches one handler with CustomFormatter and stops forwarding to the
            // parent handlers, so records are not printed twice.
            if (pLogFileName == null) {
                Handler handler = new ConsoleHandler();
                handler.setFormatter(new CustomFormatter());
                logger.addHandler(handler);
                logger.setUseParentHandlers(false);
            } else if (pLogFileName != null) {
                try {
                    Handler handler = new FileHandler(pLogFileName.getString());
                    handler.setFormatter(new CustomFormatter());
                    logger.addHandler(handler);
                    logger.setUseParentHandlers(false);
                    
                    // The full command line is logged only if CONFIG records pass the logger's
                    // level at this point; --loglevel is applied only afterwards.
                    if (logger.isLoggable(Level.CONFIG)) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("standardize");
                        for (String arg : args) {
                            sb.append(" " + arg);
                        }
                        logger.log(Level.CONFIG, sb.toString());
                    }
                } catch (IOException e) {
                    // A log file that cannot be created adds no handler, so records keep going to
                    // the parent handlers and the run continues.
                    System.err.println("Error creating log file: " + pLogFileName.getString());
                }
            }
            CLQ.Parameter pLogLevel = clq.lookup(null, "--loglevel", "", 2, false , false);
            if (pLogLevel != null) {
                try {
                    // Names are uppercased before Level.parse, so "info" becomes INFO; an unknown
                    // name falls back to WARNING.
                    logger.setLevel(Level.parse(pLogLevel.getString().toUpperCase()));
                } catch (IllegalArgumentException e) {
                    System.err.println("Invalid log level: " + pLogLevel.getString().toUpperCase() + ". Using level " + Level.WARNING + " instead.");
                    logger.setLevel(Level.WARNING);
                }
            }

            CLQ.Parameter pOutput = clq.lookup("-o", "--output", "", 2, false , false);
            // Without -o the results go to standard output; both targets are buffered.
            PrintStream out = pOutput == null ? new PrintStream(new BufferedOutputStream(System.out)) : new PrintStream(new BufferedOutputStream(new FileOutputStream(pOutput.getString())));

            Standardizer standardizer = null;
            File file = new File(config);
            // An existing path is read as an XML configuration file; otherwise the string itself
            // is parsed as actions separated by "..".
            if (file.exists()) {
                standardizer = new Standardizer(file);
            } else {
                standardizer = new Standardizer(config);
            }
            // Called with null when -u is absent or holds no tokens.
            standardizer.setActiveGroups(groups);

            
            // The input files or strings are taken from the remaining command-line arguments
            // through ConfigTools.
            MolImporter[] importers = ConfigTools.getTargetMolImporters(clq);
            // -s selects the single-thread branch of run; without it the
            // ConcurrentStandardizerProcessor path is used.
            run(standardizer, importers, out, format, exportFieldsToSmiles, ignoreError, emptyMolOnError, unstandardizedMolOnError, verbose, singleThread);
        
        }

    }

}
