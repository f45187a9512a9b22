/*
 * Runs reaction product enumeration on worker threads and also serves as the command-line entry
 * point. A ReactantSetEnumeration yields reactant arrays, and ReactantSetProducer feeds them to a
 * ConcurrentProcessor. Each ReactorWorkUnit reacts one array with its own Reactor copy and returns
 * all product sets it gets as one list. react() pulls those lists and hands out one product set
 * per call, so setReactor and either setReactantIterators or setReactantSetEnumerator must be
 * called before initialize() or the first react(). main parses the options, configures a Reactor
 * and drives the react loop in run, writing each product molecule through a MolExporter.
 */
package beldetia.reaction;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.jchem.version.VersionInfo;
import beldetia.reaction.tester.ReactionExampleTester;
import beldetia.reaction.util.PropertyInjectorMoleculeIterator;
import beldetia.struc.Molecule;
import beldetia.util.CLQ;
import beldetia.util.ConfigTools;
import beldetia.util.MolFilter;
import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.processors.ConcurrentProcessors;
import beldetia.util.concurrent.util.LogUtil;
import beldetia.util.iterator.MoleculeIterator;
import beldetia.util.iterator.MoleculeIteratorFactory;
import beldetia.util.logging.CustomFormatter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConcurrentReactorProcessor {
    /**
     * Processing mode values that main maps from the -m option: "seq" gives 0 and "comb" gives 1;
     * they are handed on to the reactant set enumerator factory.
     */
    public static final int MODE_SEQUENTIAL = 0;
    public static final int MODE_COMBINATORIAL = 1;

    /**
     * Bounds the processor's output queue at this many result lists per worker thread, e.g. 4
     * workers give a queue of 160 lists.
     */
    private static final int CONCURRENT_PROCESSOR_OUTPUT_QUEUE_SIZE_MULTIPLIER = 40;

	private static final String PROPERTY_SYNTHESISCODE = "Synthesis Code";
	/**
	 * Property names checked, in this order, for a reaction ID when --generate-id is used without
	 * -i or -I; if both are present on the reaction, the later one wins.
	 */
	private static final String[] DEFAULT_REACTION_ID_TAGS = new String[] { PROPERTY_SYNTHESISCODE, "NAME" };
	private static final String DEFAULT_CACHE_FORMAT = "mrv";
	private static final double DEFAULT_RESERVED_MEMORY_SIZE = 64;
	/**
	 * Printed to standard error by main whenever processing ends in an exception; the details go
	 * to the log.
	 */
	private static final String CRITICAL_ERROR_MESSAGE = "ERROR: An error occured, check the log for details. Use --ignore-error option to ignore errors during reaction processing.";

	private static final String lineSep = System.getProperty("line.separator");
    /**
     * Usage text printed by main when there are no arguments or -h/--help is given.
     */
    private static final String helptext =
    	"Reactor " + VersionInfo.JCHEM_VERSION + ", (C) 1999-2011 Sampleworks Ltd." + lineSep +
    	"Reaction product generator." + lineSep +
    	"Usage:" + lineSep +
    	"  react [input file(s)/string(s)] -r <reaction file/string> [options]" + lineSep + lineSep +
    	"General options: " + lineSep +
    	"  -h, --help                          this help message" + lineSep +
    	"  -s, --reverse                       reverse reaction" + lineSep +
    	"  -z, --transform                     transform mode:" + lineSep +
    	"                                      creates 1-reactant 1-product" + lineSep +
    	"                                      reaction to process all reaction" + lineSep +
    	"                                      centers at the same time" + lineSep +
        "                                      (deprecated, use Standardizer)" + lineSep +
    	"  -u, --use-cache                     cache search/plugin results" + lineSep +
    	"  -l, --single                        process unambiguous reactions only" + lineSep +
    	"                                      (with each reactant having a single" + lineSep +
    	"                                      active reaction site)" + lineSep +
    	"  -n, --no-rules <type>               ignore reaction rules," + lineSep +
    	"                                      depending on type:" + lineSep +
    	"                                      r  - ignore reactivity rule" + lineSep +
    	"                                      s  - ignore selectivity rule" + lineSep +
    	"                                      t  - ignore selectivity tolerance" + lineSep +
    	"                                      rs - ignore both reactivity and" + lineSep +
    	"                                           selectivity rules" + lineSep +
    	"                                      rt - ignore reactivity rule and" + lineSep + 
    	"                                           selectivity tolerance" + lineSep +
        "  -S, --standardize < file/string>     standardize reactants according to" + lineSep +
        "                                      configuration" + lineSep +
        "  -T, --standardize-products < file/string>" + lineSep +
        "                                      standardize products according to" + lineSep +
        "                                      configuration" + lineSep +
        "  -m, --mode <mode>                   processing mode," + lineSep +
        "                                      valid modes are:" + lineSep +
    	"                                      comb for combinatorial," + lineSep +
    	"                                      seq for sequential" + lineSep +
    	"                                      (default: seq)" + lineSep +
    	"  -X, --ratio <ratio>                 ratio of the reactants (e.g. 1:4:4)" + lineSep +
    	"      --list-reaction-names <filename>" + lineSep +
    	"                                      list reaction names" + lineSep +
    	"      --test-examples <filename>      test reaction examples" + lineSep + lineSep +
    	"Input options:" + lineSep +
    	"  -N, --reaction-name <name>          reaction name" + lineSep +
    	"  -i, --reaction-id <id>              reaction ID" + lineSep +
    	"  -I, --reaction-id-tag <id-tag>      RDF/MRV tag storing the reaction ID" + lineSep +
    	"  -R, --reactant-id-tag <id-tag(s)>   SDF/MRV tag storing the reactant IDs" + lineSep +
    	"                                      a comma-separated list of tags" + lineSep +
    	"                                      if it differs for each reactant" + lineSep +
    	"  -P, --product-id-tag <id-tag(s)>    SDF/MRV tag storing the product IDs" + lineSep +
    	"                                      a comma-separated list of tags" + lineSep +
    	"                                      if it differs for each product" + lineSep +
    	"  -G, --generate-id                   generate ID" + lineSep +
    	"  -r, --reaction <filepath/string>    reaction file or SMARTS string" + lineSep +
    	"                                      optionally with reaction rules" + lineSep +
        "  -A, --skip-reaction-mapping-check   skip reaction mapping check" + lineSep +
        "                                      (default: check reaction mapping)" + lineSep +
        "  -g, --ignore-error                  continue with next molecule on error" + lineSep + lineSep +
    	"Output options:" + lineSep +
        "  -f, --format <format>               output file format (default: smiles)" + lineSep +
        "  -o, --output <filepath>             output file (default: standard output)" + lineSep +
        "  -p, --pieces <pieces>               number of product lists to be returned" + lineSep +
        "                                      (default: all)" + lineSep +
        "  -w, --allow-duplicates              allow product list duplicates for" + lineSep +
        "                                      efficiency (default: no duplicates)" + lineSep +
        "  -t, --type <output-type>            output type" + lineSep +
        "                                      (not available in transform mode):" + lineSep +
        "                                      product for product array output," + lineSep +
        "                                      reaction for reaction molecule output," + lineSep +
        "                                      fused for fused reaction molecule output" + lineSep +
        "                                      (default: product)" + lineSep +
        "  -M, --map-result <mapping-style>    output reaction mapping style:" + lineSep +
        "                                      changing for Sampleworks style" + lineSep +
        "                                         (map all changing atoms)" + lineSep +
        "                                      matching for Daylight style" + lineSep +
        "                                         (map all matching atoms)" + lineSep +
        "                                      complete for complete mapping" + lineSep +
        "                                         (map all atoms)" + lineSep +
        "                                      (default: none)" + lineSep +
        "  -x, --extract <i1,i2,...>           return only the specified products:" + lineSep +
        "                                      i1,i2,... is the comma-separated" + lineSep +
        "                                      list of 1-based product indexes" + lineSep +
        "                                      according to reaction equation" + lineSep +
        "  -k, --remove-duplicate-refs         remove duplicate product references" + lineSep +
        "                                      within product lists" + lineSep +
        "      --show-unsuccessful-reactions   show unsuccessful reactions" + lineSep +
        "                                      (reactions which do not result products)" + lineSep +
        "  -v, --verbose                       verbose output with time results" + lineSep +
        "      --log <filepath>                write log messages to file" + lineSep +
        "                                      default: write log to system error" + lineSep +
        "      --loglevel <level>              sets the log level" + lineSep +
        "                                      levels: [severe|warning|info|off]" + lineSep + lineSep +
    	"Examples:" + lineSep +
    	"  react a.mol b.mol -r r.rxn" + lineSep +
    	"  react a.sdf b.sdf -r reaction.mrv -m comb --generate-id -f sdf" + lineSep +
    	"  react a.smiles -r \"[H:2][c:1]>>[Br:3][c:1]..s:-charge(ratom(1))\"" + lineSep;

	/**
	 * Template reactor; each work unit builds its own instance from it through newInstance().
	 */
	private Reactor reactor;
	/**
	 * Source of reactant arrays; either set directly or built by init from rseopts.
	 */
	private ReactantSetEnumeration rse;
	/**
	 * Holds the iterator setup until init, when the reactor is known and the enumerator can be
	 * built.
	 */
	private ReactantSetEnumeratorOptions rseopts;
	
	/**
	 * Immutable holder for the arguments of setReactantIterators. init takes the reactant count,
	 * filters and standardizer from the reactor rather than from the count, filter and
	 * standardizer fields stored here.
	 */
	private static class ReactantSetEnumeratorOptions {
		private final MoleculeIterator[] reactantIterators;
		private final int numberOfReactants;
		private final int mode;
		private final MolFilter filter;
		private final Standardizer standardizer;
		private final String cacheFormat;
		private final double reservedMemorySize;
		private final boolean ignoreError;
		
		public ReactantSetEnumeratorOptions(MoleculeIterator[] reactantIterators, int numberOfReactants, int mode, MolFilter filter, Standardizer standardizer, String cacheFormat, double reservedMemorySize, boolean ignoreError) throws ReactionException {
			// Rejects the array as soon as any one of its iterators is null, so the failure
			// appears at setup time rather than during enumeration.
			if (Arrays.asList(reactantIterators).contains(null))
				throw new ReactionException("Reactant iterator is null.");
			this.reactantIterators = reactantIterators;
			this.numberOfReactants = numberOfReactants;
			this.mode = mode;
			this.filter = filter;
			this.standardizer = standardizer;
			this.cacheFormat = cacheFormat;
			this.reservedMemorySize = reservedMemorySize;
			this.ignoreError = ignoreError;
		}
		
		public MoleculeIterator[] getReactantIterators() {
			return reactantIterators;
		}
		
		public int getNumberOfReactants() {
			return numberOfReactants;
		}
		
		public int getMode() {
			return mode;
		}
		
		public MolFilter getFilter() {
			return filter;
		}
		
		public Standardizer getStandardizer() {
			return standardizer;
		}
		
		public String getCacheFormat() {
			return cacheFormat;
		}
		
		public double getReservedMemorySize() {
			return reservedMemorySize;
		}
		
		public boolean isIgnoreError() {
			return ignoreError;
		}
	}
	
	/**
	 * Makes init run its setup only once; set at the end of a successful init.
	 */
	private boolean initialized = false;
	
	/**
	 * -1 means not finished; react sets it to exactly 1 once the processor has no more input and
	 * no buffered product sets remain.
	 */
	private double progress = -1d;
	
	/**
	 * Concurrent processor created lazily in init; it holds the producer and the work unit
	 * factory.
	 */
	private ConcurrentProcessor cwup;

	/**
	 * 0 is passed on as is, and init then sizes the output queue from the number of available
	 * processors instead.
	 */
	private int workerThreadCount = 0;
	
	/**
	 * Product sets from the most recently fetched work unit result that have not yet been returned
	 * by react.
	 */
	private ArrayList<Molecule[]> resultList = new ArrayList<Molecule[]>();

	/**
	 * Adapts the enumeration to the processor's input interface; each getNext yields one reactant
	 * array for one work unit.
	 */
	private class ReactantSetProducer implements InputProducer<Molecule[]> {
	
		private ReactantSetEnumeration e;
		
		public ReactantSetProducer(ReactantSetEnumeration e) {
			this.e = e;
		}
		
		public boolean hasNext() throws InterruptedException, ExecutionException {
			return e.hasNext();
		}

		public Molecule[] getNext() throws InterruptedException, ExecutionException {
			return e.next();
		}
	}
	
	/**
	 * One unit of concurrent work: it takes a reactant array as input and runs the reactor on it
	 * to exhaustion.
	 */
	private class ReactorWorkUnit implements WorkUnit {

		private Reactor reactor;
		
		public ReactorWorkUnit(Reactor reactor) {
			// Each unit gets its own reactor from newInstance(), so units running at the same time
			// do not share the reactor that setReactants changes.
			this.reactor = reactor.newInstance();
		}
		
		/**
		 * Synchronized on this work unit while it updates the outer processedElementCount.
		 */
		private synchronized void incrementProcessedElementCount() {
			processedElementCount++;
		}
		
		public void setInput(Object obj) throws ExecutionException {
			try {
				reactor.setReactants((Molecule[]) obj);
			} catch (ReactionException e) {
				// The processor interface allows only ExecutionException, so the reaction error is
				// wrapped and its cause is kept.
				throw new ExecutionException(e);
			}
        }

		/**
		 * Calls react() until it returns null, collecting every product set for the current
		 * reactant array, e.g. three matches give a list of three arrays. The list, possibly
		 * empty, becomes one output element of the processor.
		 */
		public Object call() throws Exception {
			ArrayList<Molecule[]> resultList = new ArrayList<Molecule[]>();
	    	Molecule[] reactResult;
	    	// Collects into this local list, not the outer resultList, so the output is only
	    	// handed over through the processor's return value.
	    	while ((reactResult = reactor.react()) != null) {
		        resultList.add(reactResult);
	    	}
	    	incrementProcessedElementCount();
	    	return resultList;
        }

	}
	
	/**
	 * Lets the processor create work units on demand, all built from the same template reactor.
	 */
	private class ReactorWorkUnitFactory implements WorkUnitFactory {
		
		Reactor reactor;
		
		public ReactorWorkUnitFactory(Reactor reactor) {
			this.reactor = reactor;
		}

		public synchronized WorkUnit createWorkUnit() throws Exception {
			return new ReactorWorkUnit(reactor);
		}
		
	}

	public void setReactor(Reactor reactor) { 
		this.reactor = reactor;
	}
	
	/**
	 * Shortcut using the default cache format, the default reserved memory size and stopping on
	 * errors.
	 */
	public void setReactantIterators(MoleculeIterator[] reactantIterators, int mode) throws ReactionException, IOException {
		setReactantIterators(reactantIterators, 0, mode, null, null, DEFAULT_CACHE_FORMAT, DEFAULT_RESERVED_MEMORY_SIZE, false);
	}
	
	public void setReactantIterators(MoleculeIterator[] reactantIterators, int mode, String cacheFormat, double reservedMemorySize, boolean ignoreError) throws ReactionException, IOException {
		setReactantIterators(reactantIterators, 0, mode, null, null, cacheFormat, reservedMemorySize, ignoreError);
	}
	
	private void setReactantIterators(MoleculeIterator[] reactantIterators, int numberOfReactants, int mode, MolFilter filter, Standardizer standardizer, String cacheFormat, double reservedMemorySize, boolean ignoreError) throws ReactionException, IOException {
		// Only records the settings; the enumerator itself is built in init.
		rseopts = new ReactantSetEnumeratorOptions(reactantIterators, numberOfReactants, mode, filter, standardizer, cacheFormat, reservedMemorySize, ignoreError);
	}

	public void setReactantSetEnumerator(ReactantSetEnumeration e) {
		// A given enumerator takes precedence, since init builds one from rseopts only when rse is
		// null.
		rse = e;
	}
	
	/**
	 * Optional: react() calls the same setup on its first use.
	 */
	public void initialize() throws ReactionException {
		init();
	}
	
	private void init() throws ReactionException {
		if (!initialized) {
			// Both a reactor and a reactant source are required; without them nothing can be fed
			// to the work units.
			if (reactor == null)
				throw new ReactionException("Reactor is not set."); 
			if (rse == null && rseopts == null)
				throw new ReactionException("Reactant iterators are not set.");
			// Passes null filters when unsuccessful reactions are to be shown, so that reactant
			// sets are not filtered out before reacting, and passes a null standardizer in reverse
			// mode.
			if (rse == null && rseopts != null)
				rse = ReactantSetEnumeratorFactory.createReactantSetEnumerator(rseopts.getReactantIterators(), reactor.getReactantCount(), rseopts.getMode(), reactor.isShowUnsuccessfulReactions() ? null : reactor.getReactantFilters(), reactor.isReverse() ? null : reactor.getStandardizer(), rseopts.getCacheFormat(), rseopts.getReservedMemorySize(), rseopts.isIgnoreError());
	        // The processor is created and started only once even if init is entered again after a
	        // failure.
	        if (cwup == null) {
	    		cwup = ConcurrentProcessors.create(1, new ReactantSetProducer(rse), new ReactorWorkUnitFactory(reactor));
	    		cwup.setWorkerThreadCount(workerThreadCount);
	    		// With an explicit worker count the queue is count times 40; otherwise it is
	    		// processors times 40, e.g. 8 processors give 320.
	    		if (workerThreadCount != 0)
	    			cwup.setMaxOutputQueueSize(workerThreadCount * CONCURRENT_PROCESSOR_OUTPUT_QUEUE_SIZE_MULTIPLIER);
	    		else
	    			cwup.setMaxOutputQueueSize(Runtime.getRuntime().availableProcessors() * CONCURRENT_PROCESSOR_OUTPUT_QUEUE_SIZE_MULTIPLIER);
	    		try {
	    			cwup.start();
	    		} catch (ExecutionException e) {
					// The wrapping ExecutionException is dropped and its cause is kept as the
					// reaction error's cause.
					throw new ReactionException("Failed starting concurrent processors.", e.getCause());
	    		}
	        }
			// Fetches the first result list already during setup, so react may find product sets
			// buffered at once; if there is no input, resultList stays empty.
			try {
				if (cwup.hasNext())
					resultList = (ArrayList<Molecule[]>) cwup.getNext(); 
			} catch (InterruptedException e) {
				throw new ReactionException("Interrupted.");
			} catch (ExecutionException e) {
				throw new ReactionException(e.getCause());
			}
			initialized = true;
		}
	}

    /**
     * Returns the next product set, or null when all reactant sets are processed. Empty result
     * lists, i.e. reactant sets that gave no products, are skipped by fetching again until a
     * non-empty list arrives or input ends.
     */
    public Molecule[] react() throws ReactionException {
		init();
		try {
			while (cwup.hasNext() && resultList.isEmpty()) {
				resultList = (ArrayList<Molecule[]>) cwup.getNext();
				// Counts each result list taken from the processor during react; getProgress uses
				// this count.
				incrementReturnedElementCount();
				// Marks completion as soon as the last list turns out empty, so progress reaches 1
				// even when react then returns null.
				if (!cwup.hasNext() && resultList.isEmpty())
	            	progress = 1d;
			}
		} catch (InterruptedException e) {
			throw new ReactionException("Interrupted.");
		} catch (ExecutionException e) {
			throw new ReactionException(e.getCause());
		}
		if (!resultList.isEmpty()) {
			// Takes product sets from the front so that they are returned in the order the work
			// unit produced them.
			Molecule[] reactResult = resultList.remove(0);
			try {
				// Marks completion right after handing out the last product set rather than
				// waiting for the next call to return null.
				if (!cwup.hasNext() && resultList.isEmpty())
	            	progress = 1d;
			} catch (InterruptedException e) {
				throw new ReactionException("Interrupted.");
			} catch (ExecutionException e) {
				throw new ReactionException(e.getCause());
			}
			return reactResult;
		}
		return null;
    }

	public void setWorkerThreadCount(int workerThreadCount) {
		this.workerThreadCount = workerThreadCount;
		// Also forwards the count to a processor that already exists, so the setting takes effect
		// after init too.
		if (cwup != null)
			cwup.setWorkerThreadCount(workerThreadCount);
	}
	
	/**
	 * Incremented by work units as they finish, possibly from several threads.
	 */
	private long processedElementCount;
	
	/**
	 * Incremented only on the calling thread, inside react.
	 */
	private long returnedElementCount;

	private void incrementReturnedElementCount() {
		returnedElementCount++;
	}

	private long getReturnedElementCount() {
		return returnedElementCount;
	}

	private synchronized long getProcessedElementCount() {
		return processedElementCount;
	}
	
	/**
	 * Gets the progress of processing in range 0..1.
	 */
    public double getProgress() {
    	// Scales the enumerator's progress by the share of finished work that has been consumed,
    	// e.g. enumerator progress 0.5, 30 lists returned and 40 units processed give 0.375; once
    	// react has marked completion, exactly 1 is returned.
    	return progress == 1d ? progress : rse.getProgress() * getReturnedElementCount() / getProcessedElementCount();
    }
	
	@Override
	protected void finalize() throws Throwable {
		// Releases the processor's resources when this object is garbage-collected.
		cwup.cleanup();
	}

	private static Logger logger = Logger.getLogger(ConcurrentReactorProcessor.class.getName());

	/**
	 * Drives one processor until react returns null and writes every molecule of every product
	 * set. With ignoreError a failing react call is logged, and continue jumps to the loop test,
	 * so the loop goes on only if the previous call returned a product set.
	 */
	private static void run(Reactor reactor, MoleculeIterator[] reactantIterators, int mode, MolExporter exporter, String format, boolean ignoreError, boolean verbose) throws Exception {
		exporter.setClean(2, null, MolExporter.FILTER_DIM0);
		ConcurrentReactorProcessor crp = new ConcurrentReactorProcessor();
		crp.setReactor(reactor);
		crp.setReactantIterators(reactantIterators, mode, DEFAULT_CACHE_FORMAT, DEFAULT_RESERVED_MEMORY_SIZE, ignoreError);
		Molecule[] result = null;
		do {
			try {
				result = crp.react();
			} catch (Exception e) {
				if (ignoreError) {
					logger.log(Level.SEVERE, LogUtil.getInnermostMessage(e), e);
					continue;
				} else {
					throw e;
				}
			}
			if (result != null) {
				for (int i = 0; i < result.length; i++) {
						// Each molecule of the product set is written on its own; ignoreError is
						// passed so that a write failure can be handled the same way.
						ConfigTools.writeMol(result[i], exporter, ignoreError);
				}
			}
		} while (result != null);
    }
	
    /**
     * Splits on commas and spaces, e.g. "1, 3" gives {1, 3}; null input gives null, and a
     * non-numeric token throws NumberFormatException.
     */
    private static int[] getIntArray(String list)
    throws NumberFormatException {
        if (list == null) {
        	return null;
        }
        StringTokenizer st = new StringTokenizer(list, ", ");
        int[] inds = new int[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
    		inds[i++] = Integer.parseInt(st.nextToken());
        }
        return inds;
    }
    
    /**
     * Same splitting as getIntArray but keeps the tokens as strings, e.g. "ID,CODE" gives {"ID",
     * "CODE"}; null input gives null.
     */
    private static String[] getStringArray(String list)
    throws NumberFormatException {
        if (list == null) {
        	return null;
        }
        StringTokenizer st = new StringTokenizer(list, ", ");
        String[] strs = new String[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
    		strs[i++] = st.nextToken();
        }
        return strs;
    }
    
    /**
     * Reads reactions in query mode. With a name, records are read until one has a "name" property
     * equal to it ignoring case; a record without a "name" property also ends the search and is
     * returned. Without a name, the first record is used.
     */
    private static Molecule getReactionFromLibrary(String filename, String reactionName)
    throws IOException, ReactionException {
        MolImporter importer = new MolImporter(filename);
        importer.setQueryMode(true);
        Molecule rxmol = null;
        if (reactionName != null) {
        	while ((rxmol = importer.read()) != null &&
        		rxmol.getProperty("name") != null &&
        		!rxmol.getProperty("name").equalsIgnoreCase(reactionName)) {
        	}
       		// Reaching the end of the file without a match is an error rather than a null result.
       		if (rxmol == null) {
       			throw new ReactionException("reaction not found: " + reactionName);
       		}
       		if (!rxmol.isReaction()) {
       			throw new ReactionException("reaction is not in rxn format.");
       		}
        } else {
        	// With no name requested, an empty file yields null without an exception; only a first
        	// record that is not a reaction is rejected.
        	if ((rxmol = importer.read()) != null && !rxmol.isReaction()) {
       			throw new ReactionException("reaction is not in rxn format.");
        	}
        }
        importer.close();
        return rxmol;
    }
    
    /**
     * Prints the 1-based position and name of each named record, tab-separated, e.g.
     * "3\tEsterification"; unnamed records are counted but not printed, so the numbers keep
     * matching positions in the file.
     */
    private static void listNames(String filename)
    throws IOException {
        MolImporter importer = new MolImporter(filename);
        Molecule rxmol = null;
        String name = null;
        int count = 0;
        while ((rxmol = importer.read()) != null) {
    		name = rxmol.getProperty("name");
    		count++;
			if (name != null) {
				System.out.println(count + "\t" + name);
			}
		}
        importer.close();
    }
    
    /**
     * Closes every importer; with ignoreError a close failure is logged and the remaining
     * importers are still closed, otherwise the IOException is rethrown.
     */
    private static void closeImporters(MolImporter[] in, Logger logger, boolean ignoreError) throws IOException {
    	if (in == null)
    		return;
    	for (MolImporter importer : in) {
    		try {
    			importer.close();
    		} catch (IOException e) {
    			if (!ignoreError)
    				throw e;
    			else {
    				if (logger.isLoggable(Level.SEVERE))
        				logger.log(Level.SEVERE, "error while closing " + importer, e);
    			}
    		}
    	}
    }
    
    /**
     * Same close handling as closeImporters, for the single exporter; a null exporter is ignored.
     */
    private static void closeExporter(MolExporter exporter, Logger logger, boolean ignoreError) throws IOException {
    	if (exporter == null)
    		return;
    	try {
    		exporter.close();
    	} catch (IOException e) {
    		if (!ignoreError)
    			throw e;
    		else {
        		if (logger.isLoggable(Level.SEVERE))
        			logger.log(Level.SEVERE, "error while closing " + exporter, e);
    		}
    	}
    }

	/**
	 * Parses options, configures a Reactor and runs it over the input files or molecule strings.
	 * Some options end the program early: listing names, testing examples, or invalid values.
	 */
	public static void main(String[] args)
    throws Exception {

        CLQ clq = new CLQ(args, null);

        // Help is printed when there are no arguments or -h/--help is given; everything else
        // happens in this branch.
        if (
        		args.length != 0 &&
        		clq.lookup("-h", "--help", "", 1, false, false) == null
        ) {
        	// Handlers are attached to the "beldetia" logger, so they receive records from the
        	// package loggers beneath it.
        	Logger logger = Logger.getLogger("beldetia");

	        CLQ.Parameter pListReactionNames = clq.lookup("-L", "--list-reaction-names", "", 2, false, false);
			String reactionFileName = (pListReactionNames == null ? null : pListReactionNames.getString());
			// Listing reaction names replaces reaction processing entirely.
			if (reactionFileName != null)
			{
				listNames(reactionFileName);
				return;
			}

	        clq.lookup("-c", "--config", "", 2, false, false);

	        CLQ.Parameter pNonUnique = clq.lookup("-w", "--allow-duplicates", "", 1, false, false);
	        boolean unique = (pNonUnique == null ? true : false);
	        // Duplicate filtering method 1 unless -w is given; it is applied only when more than
	        // one product set is requested.
	        int duplicateFilteringMethod = (unique ? 1 : 0);

	        CLQ.Parameter pCached = clq.lookup("-u", "--use-cache", "", 1, false, false);
	        boolean cached = (pCached != null);
	        clq.lookup("-d", "--fragment-data-tag", "", 2, false, false);
	        clq.lookup("-e", "--file-storage", "", 1, false, false);

	        CLQ.Parameter pReverse = clq.lookup("-s", "--reverse", "", 1, false, false);
	        boolean reverse = pReverse != null ? true : false;
	        
	        CLQ.Parameter pTransform = clq.lookup("-z", "--transform", "", 1, false, false);
	        boolean transform = pTransform != null ? true : false;

	        CLQ.Parameter pSingle = clq.lookup("-l", "--single", "", 1, false, false);
	        boolean single = pSingle != null ? true : false;
	        
	        CLQ.Parameter pShowUnsuccessfulReactions = clq.lookup(null, "--show-unsuccessful-reactions", "", 1, false, false);
	        boolean showUnsuccessfulReactions = pShowUnsuccessfulReactions != null ? true : false;

	        CLQ.Parameter pNoRules = clq.lookup("-n", "--no-rules", "", 2, false, false);
	        int norules = 0;
	        
	        // Each letter found anywhere in the value sets one bit, r=1, s=2, t=4, e.g. "rs" gives
	        // 3 and "rt" gives 5.
	        if (pNoRules != null) {
	        	String str = pNoRules.getString().toLowerCase();
	        	if (str.indexOf("r") != -1) norules |= 1;
	        	if (str.indexOf("s") != -1) norules |= 2;
	        	if (str.indexOf("t") != -1) norules |= 4;
	        }

	        CLQ.Parameter pRatio = clq.lookup("-X", "--ratio", "", 2, false, false);
	        String sratio = (pRatio == null ? null : pRatio.getString().toLowerCase());
	        int[] ratios = null;
	        if (sratio != null) {
	        	// "1:4:4" gives {1, 4, 4}; any part that is not an integer aborts with a
	        	// ReactionException naming the whole string.
	        	String[] sratios = sratio.split(":");
	        	ratios = new int[sratios.length];
	        	for (int i = 0; i < sratios.length; i++) {
	        		try {
	        			ratios[i] = Integer.parseInt(sratios[i]);	
	        		} catch (NumberFormatException e) {
	        			throw new ReactionException("Ratios are not set correctly: " + sratio);
	        		}
	        	}
	        }
	        
	        boolean ignoreError = clq.lookup("-g", "--ignore-error", "", 1, false, false) != null;
	        
	        CLQ.Parameter pVerbose = clq.lookup("-v", "--verbose", "", 1, false, false);
	        boolean verbose = (pVerbose != null);

	        CLQ.Parameter pReactionName = clq.lookup("-N", "--reaction-name", "", 2, false, false);
	        String rname = (pReactionName == null ? null : pReactionName.getString());

	        CLQ.Parameter pReactionID = clq.lookup("-i", "--reaction-id", "", 2, false, false);
	        String rid = (pReactionID == null ? null : pReactionID.getString());

	        CLQ.Parameter pReactionIDTag = clq.lookup("-I", "--reaction-id-tag", "", 2, false, false);
	        String ridtag = (pReactionIDTag == null ? null : pReactionIDTag.getString());

	        CLQ.Parameter pReactantIDTag = clq.lookup("-R", "--reactant-id-tag", "", 2, false, false);
	        String rtagstr = (pReactantIDTag == null ? null : pReactantIDTag.getString());
	        String[] rtags = getStringArray(rtagstr);

	        CLQ.Parameter pProductIDTag = clq.lookup("-P", "--product-id-tag", "", 2, false, false);
	        String ptagstr = (pProductIDTag == null ? null : pProductIDTag.getString());
	        String[] ptags = getStringArray(ptagstr);

	        boolean generateId = clq.lookup("-G", "--generate-id", "", 1, false, false) != null;
	        
	        // Processing continues if no reactant or product ID tags were given, or if an ID
	        // source exists (generated IDs, an explicit ID or an ID tag); ID tags without any
	        // reaction ID end the program with a message.
	        if ((rtags == null && ptags == null) || generateId || rid != null || ridtag != null){
	        	;
	        } else {
	        	System.out.println("Reaction ID (--reaction-id or --reaction-id-tag) not specified.");
	        	return;
	        }

	        clq.lookup("-j", "--fragmentation-id", "", 2, false, false);

	        CLQ.Parameter pReaction = clq.lookup("-r", "--reaction", "", 2, false, false);
	        String re = (pReaction == null ? null : pReaction.getString());

	        clq.lookup("-a", "--mapping-style", "", 2, false, false);
	 
	        CLQ.Parameter pSkipReactionMappingCheck = clq.lookup("-A", "--skip-reaction-mapping-check", "", 1, false, false);
	        boolean skipReactionMappingCheck = pSkipReactionMappingCheck != null ? true : false;

	        CLQ.Parameter pPieces = clq.lookup("-p", "--pieces", "", 2, false, false);
	        // Without -p the maximum int is used, meaning no limit on product sets.
	        int pieces = (pPieces != null ? pPieces.getInt() : Integer.MAX_VALUE);

	        CLQ.Parameter pFormat = clq.lookup("-f", "--format", "", 2, false, false);
	        String format = (pFormat == null ? "smiles" : pFormat.getString());

	        CLQ.Parameter pType = clq.lookup("-t", "--type", "", 2, false, false);
	        String sType = (pType == null ? "product" : pType.getString().toLowerCase());
	        int type = -1;
	        // Uses prefix matching, so "products" or "reactions" are accepted too; "fused" is
	        // tested first.
	        if (sType.startsWith("fused")) {
	        	type = 4;
	        } else if (sType.startsWith("reaction")) {
	        	type = 1;
	        } else if (sType.startsWith("product")) {
	        	type = 0;
	        } else {
	        	System.out.println("Invalid output type: " + sType + " - should be 'reaction', 'product', or 'fused'.");
	        	return;
	        }

	        CLQ.Parameter pMode = clq.lookup("-m", "--mode", "", 2, false, false);
	        String sMode = (pMode == null ? "seq" : pMode.getString());
	        int mode = -1;
	        if (sMode.equalsIgnoreCase("seq")) {
	        	mode = MODE_SEQUENTIAL;
	        } else if (sMode.equalsIgnoreCase("comb")) {
	        	mode = MODE_COMBINATORIAL;
	        } else {
	        	System.out.println("Invalid processing mode: " + sMode + " - should be 'seq' or 'comb'.");
	        	return;
	        }
	        
	        CLQ.Parameter pStandardize = clq.lookup("-S", "--standardize", "", 2, false, false);
	        String stconfig = (pStandardize == null ? null : pStandardize.getString());
	        Standardizer standardizer = null;
	        if (stconfig != null) {
	        	File file = new File(stconfig);
	        	// An existing file is read as a configuration file; any other value is passed on
	        	// as a configuration string.
	        	if (file.exists()) {
	        		standardizer = new Standardizer(file);
	        	} else {
	        		standardizer = new Standardizer(stconfig);
	        	}
	        }
	        
	        CLQ.Parameter pStandardizeProducts = clq.lookup("-T", "--standardize-products", "", 2, false, false);
	        String prodstconfig = (pStandardizeProducts == null ? null : pStandardizeProducts.getString());
	        Standardizer productStandardizer = null;
	        if (prodstconfig != null) {
	        	File file = new File(prodstconfig);
	        	if (file.exists()) {
	        		productStandardizer = new Standardizer(file);
	        	} else {
	        		productStandardizer = new Standardizer(prodstconfig);
	        	}
	        }

	        CLQ.Parameter pExtract = clq.lookup("-x", "--extract", "", 2, false, false);
	        String extract = (pExtract != null ? pExtract.getString() : null);
	        int[] inds = getIntArray(extract);

	        CLQ.Parameter pRemoveDupRefs = clq.lookup("-k", "--remove-duplicate-refs", "", 1, false, false);
	        boolean rmduprefs = pRemoveDupRefs != null ? true : false;

	        CLQ.Parameter pOutputReactionMappingStyle = clq.lookup("-M", "--map-result", "", 2, false, false);
	        String sOutputReactionMappingStyle = (pOutputReactionMappingStyle != null ? pOutputReactionMappingStyle.getString() : null);
	        // 0 means no mapping; changing, complete and matching map to 1, 2 and 3, compared
	        // ignoring case.
	        int outputReactionMappingStyle = 0;
	        if (sOutputReactionMappingStyle != null) {
	        	if (sOutputReactionMappingStyle.equalsIgnoreCase("changing")) {
	        		outputReactionMappingStyle = 1;
	        	} else if (sOutputReactionMappingStyle.equalsIgnoreCase("complete")) {
	        		outputReactionMappingStyle = 2;
	        	} else if (sOutputReactionMappingStyle.equalsIgnoreCase("matching")) {
	        		outputReactionMappingStyle = 3;
	        	} else {
	        		System.out.println("Invalid mapping style: " + sOutputReactionMappingStyle + " - should be 'changing', 'complete' or 'matching'.");
	        		return;
	        	}
	        }
	        
	        CLQ.Parameter pLogFileName = clq.lookup(null, "--log", "", 2, false, false);
	        // Without --log, records go to a console handler; parent handlers are turned off so
	        // records are not printed twice through the root logger.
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
	        		// With a log file, the full command line is recorded when CONFIG level is
	        		// enabled, so the run can be reproduced from the log.
	        		if (logger.isLoggable(Level.CONFIG)) {
	        			StringBuilder sb = new StringBuilder();
	        			sb.append("react");
	        			for (String arg : args)
	        				sb.append((" " + arg));
	        			logger.log(Level.CONFIG, sb.toString());
	        		}
	        	} catch (IOException e) {
	        		System.err.println("Error creating log file: " + pLogFileName.getString());
	        	}
	        }

	        CLQ.Parameter pLogLevel = clq.lookup(null, "--loglevel", "", 2, false, false);
	        if (pLogLevel != null) {
	        	try {
	        		// Level.parse accepts standard level names, so the value is upper-cased first;
	        		// an unknown name falls back to WARNING.
	        		logger.setLevel(Level.parse(pLogLevel.getString().toUpperCase()));
	        	} catch (IllegalArgumentException e) {
	        		System.err.println("Invalid log level: " + pLogLevel.getString().toUpperCase() + ". Using level " + Level.WARNING + " instead.");
	        		logger.setLevel(Level.WARNING);	
	        	}
	        }
	        
	        CLQ.Parameter pTestReactionExamples = clq.lookup(null, "--test-examples", "", 2, false, false);
	        String reactionFileToTest = (pTestReactionExamples == null ? null : pTestReactionExamples.getString());
	        // Example testing replaces reaction processing; it needs a file or URL, and the
	        // program returns in either case.
	        if (reactionFileToTest != null) {
	        	if (MFileFormatUtil.isURLOrFileName(reactionFileToTest)) {
	        		MolImporter importer = null;
	        		try {
	        			importer = new MolImporter(reactionFileToTest);
	        			System.out.println(ReactionExampleTester.testReactionExamples(importer.getMoleculeIterator()));
	        		} finally {
	        			if (importer != null) {
	        				importer.close();
	        			}
	        		}
	        	} else {
	        		System.err.println("Error: Only reaction files can be tested.");
	        	}
	        	return;
	        }
	        
	        CLQ.Parameter pOutput = clq.lookup("-o", "--output", "", 2, false, false);
	        // Without -o the output goes to standard output through a buffered stream; only a file
	        // output is closed at the end.
	        PrintStream out = pOutput == null ? new PrintStream(new BufferedOutputStream(System.out))
										      : new PrintStream(new BufferedOutputStream(new FileOutputStream(pOutput.getString())));
	        boolean isExporterCloseable = pOutput != null;
	        
	        MolImporter[] in = null;
			MolExporter exporter = null;
	        try {
	        	ArrayList<String> inputFilesAndMols = new ArrayList<String>();
	        	in = ConfigTools.getTargetMolImporters(clq, inputFilesAndMols);
	        	for (MolImporter importer : in)
	        		importer.setThreadCount(1);
	        	MoleculeIterator[] reactantIterators = MoleculeIteratorFactory.getMoleculeIterators(in);
	        	
	        	// Generated IDs are stored in the "Synthesis Code" property: a file input gets its
	        	// file name followed by "#", a molecule string gets the string itself, and an
	        	// iterator beyond the input list gets "INPUT" plus its index and "#", e.g.
	        	// "INPUT2#".
	        	if (generateId) {
	        		if (rtags == null) {
	        			for (int i = 0; i < reactantIterators.length; i++) {
	        				if (i < inputFilesAndMols.size()) {
	        					if (MFileFormatUtil.isURLOrFileName(inputFilesAndMols.get(i))) {
	        						String filename = new File(inputFilesAndMols.get(i)).getName();
	        						reactantIterators[i] = new PropertyInjectorMoleculeIterator(reactantIterators[i], PROPERTY_SYNTHESISCODE, filename + "#", true);
	        					} else {
	                				reactantIterators[i] = new PropertyInjectorMoleculeIterator(reactantIterators[i], PROPERTY_SYNTHESISCODE, inputFilesAndMols.get(i), false);
	        					}
	        				} else {
	                			reactantIterators[i] = new PropertyInjectorMoleculeIterator(reactantIterators[i], PROPERTY_SYNTHESISCODE, "INPUT" + i + "#", true);
	        				}
	        			}
		        		// Reactant and product IDs are then read from and written to the same
		        		// generated property unless tags were given explicitly.
		        		rtags = new String[]{ PROPERTY_SYNTHESISCODE };
	        		}
	        		if (ptags == null) {
		        		ptags = new String[]{ PROPERTY_SYNTHESISCODE };
	        		}
	        	}
	        	
	        	exporter = new MolExporter(out, format);

	    		Reactor reactor = new Reactor();

    			// t0 to t1 measures reaction setup; t1 to t2 measures processing, and both are
    			// reported only in verbose mode.
    			long t0 = System.currentTimeMillis();
    			long t1;
    			long t2;
    	    	
    			reactor.setSkipReactionMappingCheck(skipReactionMappingCheck);
    			
    	        Molecule reaction = null;
		        if (re == null) {
		        	throw new ReactionException("no reaction is given");
    	        } else if (MFileFormatUtil.isURLOrFileName(re)) {
     				reaction = getReactionFromLibrary(re, rname);
     				reactor.setReaction(reaction, rid);
    	        } else {
    	        	reactor.setReactionString(re, rid);
    	        }
		        
		        if (rid == null && ridtag == null && generateId) {
		        	// a reaction given as a string has no molecule to read ID tags from
		        	for (String tag : DEFAULT_REACTION_ID_TAGS) {
			        	if (reaction != null && reaction.getProperty(tag) != null) {
			        		ridtag = tag;
			        	}
		        	}
		        	if (ridtag == null) {
	    	        	System.out.println("Reaction ID (--reaction-id or --reaction-id-tag) not specified.");
	    	        	return;
		        	}
		        }

		        // Set even when null, i.e. when no ID tag was given or found.
		        reactor.setReactionIDPropertyName(ridtag);
	        	
    			reactor.setIgnoreRules(norules);
    			reactor.setSingle(single);
    			reactor.setShowUnsuccessfulReactions(showUnsuccessfulReactions);
    			// A single requested product set needs no duplicate filtering, so 0 is used for
    			// pieces of 1 or less.
    			reactor.setDuplicateFiltering(pieces > 1 ? duplicateFilteringMethod : 0);
    			reactor.setRemoveDuplicateProductReferences(rmduprefs);
    			reactor.setCached(cached);
    			reactor.setReverse(reverse);
    			reactor.setTransform(transform);
    			reactor.setComponentIDPropertyNames(rtags, ptags);
    			reactor.setMaxNumberOfProductSets(pieces);
    			reactor.setProductIndexes(inds);
    			reactor.setResultType(type);
    			reactor.setOutputReactionMappingStyle(outputReactionMappingStyle);
    			reactor.setRatio(ratios);
    			if (standardizer != null)
    				reactor.setStandardizer(standardizer);
    			if (productStandardizer != null)
    				reactor.setProductStandardizer(productStandardizer);
    	    	
    			t1 = System.currentTimeMillis();

    			run(reactor, reactantIterators, mode, exporter, format, ignoreError, verbose);

    			t2 = System.currentTimeMillis();
    			
    			if (verbose) {
    	            System.err.println("Total running time (ms) : " + (t2-t0));
    	            System.err.println("Reaction setting (ms)   : " + (t1-t0));
    				System.err.println("Reaction processing (ms): " + (t2-t1));
    			}
	        } catch (Exception e) {
	        	// Any failure, including a missing reaction, is logged with its innermost message
	        	// and reported briefly on standard error instead of propagating.
	        	logger.log(Level.SEVERE, LogUtil.getInnermostMessage(e), e);
	        	System.err.println(CRITICAL_ERROR_MESSAGE);
            } finally {
        		// Runs on success and on failure; the exporter is closed only for file output, so
        		// standard output stays open.
        		closeImporters(in, logger, ignoreError);
                if (isExporterCloseable)
                	closeExporter(exporter, logger, ignoreError);
            }
            
        } else {
            System.out.println(helptext);
        }
    }
    
}
