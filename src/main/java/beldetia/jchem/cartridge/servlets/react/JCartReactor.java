/*
 * Runs a chemical reaction over sets of reactants and delivers the products either to a shared
 * queue or into a database table. The constructor takes cached reaction data and options. It turns
 * each reactant string into a literal or SQL-backed producer inside one ReactantSetProducer, then
 * builds one or more ReactProcessor tasks. Each task pulls reactant sets, reacts them and passes
 * the products to its consumer. start() submits a ReactProcessorManager, which runs the
 * processors, waits for them, queues any failure and finally a POISON marker. All of these share
 * the reactant set producer, the volatile cancel flag and the output queue; stop() sets cancel and
 * cleans up.
 */
package beldetia.jchem.cartridge.servlets.react;

import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.servlets.react.cache.ReactDataCache;
import beldetia.jchem.cartridge.servlets.react.prod_consumer.JChemTableProductInserter;
import beldetia.jchem.cartridge.servlets.react.prod_consumer.PlainTableProductInserter;
import beldetia.jchem.cartridge.servlets.react.prod_consumer.ProductConsumer;
import beldetia.jchem.cartridge.servlets.react.prod_consumer.StreamingConsumer;
import beldetia.jchem.cartridge.servlets.react.tant_producer.ReactantProducer;
import beldetia.jchem.cartridge.servlets.react.tant_producer.ReactantSetProducer;
import beldetia.jchem.cartridge.servlets.react.tant_producer.SqlReactantProducer;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.interop.core.InteropUtil;
import beldetia.jchem.interop.core.reactor.CachedReactData;
import beldetia.jchem.interop.core.reactor.InteropReactOption;
import beldetia.jchem.interop.core.reactor.InteropReactor;
import beldetia.jchem.interop.core.reactor.InteropReactorConsts;
import beldetia.jchem.interop.core.reactor.Reactant;
import beldetia.jchem.interop.core.reactor.SimpleReactantProducer;
import beldetia.jchem.interop.core.reactor.SynthCodeInfo;
import beldetia.reaction.ReactionException;
import beldetia.reaction.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.CxOptions;
import beldetia.util.DatabaseTools;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wrapper for reaction servlet specific
 * reaction configuration and for an
 * {@link InteropReactor interop reactor} too.
 */
public class JCartReactor
        implements InteropReactorConsts,
                   ReactDataCache.StandardizerFactory {

    private static Logger logger = Logger.getLogger(JCartReactor.class.getName());

    /**
     * Sentinel always put into the output queue as the last item of a run, so queue readers know
     * the run has ended; a Throwable may come just before it when a processor fails.
     */
    public static Object POISON = new Object();

    /**
     * Parsed from the comma separated REACTANT_IDS option and passed unchanged to every reactCore
     * call.
     */
    private String[] reactantIds;
    private UserInfo userInfo;
    private ReactantSetProducer reactantSetProducer;
    private ReactProcessor[] processors;
    /**
     * Volatile because stop() and the manager thread write it while processor threads read it
     * between reactant sets.
     */
    private volatile boolean cancel = false;
    /**
     * Receives streamed products through StreamingConsumer, plus any task failure and the POISON
     * marker from the manager.
     */
    private LinkedBlockingQueue outputQueue;

    public JCartReactor(String reactionString, String[] reactantArray,
                    CxOptions options, boolean separateOutMols
            , UserInfo userInfo
            , LinkedBlockingQueue lbq
            , boolean oldJcReact) throws Exception {

        // Null entries are dropped, so positions shift: {"CCO", null, "CC(=O)O"} becomes a
        // two-element list and the second reactant gets index 1.
        ArrayList<String> rtantListFromParams = new ArrayList<String>();
        for (int i = 0; i < reactantArray.length; i++) {
            String reactant = reactantArray[i];
            if(reactant != null) {
                rtantListFromParams.add(reactant);
            }
        }

        // Passes this object as the standardizer factory, so a "sql:" standardizer option goes
        // through createStandardizer instead of the default factory.
        CachedReactData rData = ReactDataCache.getInstance().popReactData(reactionString, options, this);
        // Must follow popReactData, because whether splitting happens depends on the method stored
        // in the reaction data.
        defuseReactantsMaybe(rtantListFromParams, rData, oldJcReact); // old jc_react: reactants dot separated in one string: split

        String reactantIdList = InteropReactOption.REACTANT_IDS.getStringValue(options);
        this.reactantIds = InteropUtil.parseStringList(reactantIdList, ",");
        this.userInfo = userInfo;
        this.outputQueue = lbq;

        // initialization
        initReactantSetProducer(rData, options, rtantListFromParams);
        // Runs after initReactantSetProducer, because the thread count depends on whether any SQL
        // reactant producer was added.
        createProcessors(reactionString, rData, options, separateOutMols, lbq, oldJcReact);
    }

    /**
     * Returns null when the option is unset. A value starting with "sql:" in any case, such as
     * "SQL:select cfg from t", has its prefix cut off, and the remaining query supplies the
     * configuration text. Any other value goes to the default factory.
     */
    public Standardizer createStandardizer(InteropReactOption standardizerOption, CxOptions options) throws Exception {
        String stdrString = standardizerOption.getStringValue(options);
        if(stdrString == null) {
            return null;
        }
        String sqlCfg = "sql:";
        if(stdrString.toLowerCase().startsWith(sqlCfg)) {
            // resolve stdr:config from sql
            String sql = stdrString.substring(sqlCfg.length());
            return new Standardizer(resolveSqlConfig(userInfo, stdrString.substring(sqlCfg.length())));
        } else {
            return new ReactDataCache.DefaultStandardizerFactory().createStandardizer(standardizerOption, options);
        }
    }

    /**
     * Runs the query and uses only column 1 of the first row, read as bytes and decoded as
     * US-ASCII. An empty result raises IllegalArgumentException naming the standardizer option.
     * The statement and connection are closed in finally blocks even when reading fails.
     */
    protected String resolveSqlConfig(UserInfo userInfo, String sql) throws Exception {
        String config = null;
        ConnectionHandler ch = JCartConnectionManager.getInstance().createConnectionHandler(userInfo, null, true);
        Connection conn = ch.getConnection();
        try {
            PreparedStatement ps = conn.prepareStatement(sql);
            try {
                ResultSet rs = ps.executeQuery();
                if(!rs.next()) {
                    throw new IllegalArgumentException(sql + " for " + InteropReactOption.STANDARDIZER.getName() + ":config: returned no result");
                }
                config = new String(DatabaseTools.readBytes(rs, 1), "US-ASCII");
            } finally {
                ps.close();
            }
        } finally {
            conn.close();
            if(logger.isLoggable(Level.FINE)) {
                logger.fine("Connection closed");
            }
        }
        return config;
    }

    /**
     * Only with oldJcReact and a reaction method other than 1 or 2: the first reactant string is
     * split on "." and replaces the whole list, and any further entries are discarded. For
     * example, "CCO.CC(=O)O" becomes ["CCO", "CC(=O)O"]. StringTokenizer skips empty tokens, so
     * "A..B" gives two entries, and the list must hold at least one entry for get(0).
     */
    private void defuseReactantsMaybe(ArrayList<String> rtantListFromParams, CachedReactData rData, boolean oldJcReact) {
        if(oldJcReact && (rData.getMethod() != 1 && rData.getMethod() != 2)) {
            String reactants = (String)rtantListFromParams.get(0);
            rtantListFromParams.clear();
            StringTokenizer st = new StringTokenizer(reactants, ".");
            while(st.hasMoreTokens()) {
                rtantListFromParams.add(st.nextToken());
            }
        }
    }

    /**
     * Matching method is 0 unless the REACTANT_MATCHING option equals "seq" ignoring case, which
     * selects 1; any other value keeps 0.
     */
    private void initReactantSetProducer(CachedReactData rData, CxOptions options, ArrayList rtantParamList) throws Exception {
        int matchingMethod = 0;
        String matchingMethodString = InteropReactOption.REACTANT_MATCHING.getStringValue(options);
        if(matchingMethodString != null && matchingMethodString.equalsIgnoreCase("seq")) {
            matchingMethod = 1;
        }
        reactantSetProducer = new ReactantSetProducer(matchingMethod, rData.isIgnoreErrors());
        // Producers are added in list order, so reactant order in the set producer follows
        // parameter order after null filtering and splitting.
        for (int ix = 0; ix < rtantParamList.size(); ix++) {
            String reactant = (String) rtantParamList.get(ix);
            addReactantProducer(rData, ix, reactant);
        }
    }

    private void addReactantProducer(CachedReactData rData, int indexInReaction, String reactantString) throws Exception {
        // The test is case-insensitive, but it needs exactly "SELECT" followed by a space at the
        // very start; leading whitespace or a newline after SELECT makes the string a literal
        // reactant.
        if (reactantString.toUpperCase().startsWith("SELECT ")) {
            addSqlReactantProducer(rData, indexInReaction, reactantString);
        } else {
            reactantSetProducer.addProducer(new SimpleReactantProducer(reactantString));
        }
    }

    private void addSqlReactantProducer(CachedReactData rData, int indexInReaction, String reactantString) throws Exception {
        // On success the open connection is handed to the SqlReactantProducer. Only on failure is
        // it closed here, after logging, and the error is rethrown wrapped in RuntimeException.
        ConnectionHandler ch = JCartConnectionManager.getInstance().createConnectionHandler(userInfo, null, true);
        Connection conn = ch.getConnection();
        try {
            ReactantProducer rp = new SqlReactantProducer(conn, reactantString);
            reactantSetProducer.addProducer(rp);
        } catch (Throwable tbl) {
            if(logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "error", tbl);
            }
            conn.close();
            if(logger.isLoggable(Level.FINEST)) {
                logger.finest("Connection closed");
            }
            throw new RuntimeException(tbl);
        }
    }

    private void createProcessors(String reactionString, CachedReactData rData,
                                      CxOptions options, boolean separateOutMols, LinkedBlockingQueue outputDevice, boolean oldJcReact) throws Exception {
        // Stays at one thread for purely literal reactants; with any SQL producer, the configured
        // per-call thread count decides how many processors are built.
        int threadCount = 1;

        if(reactantSetProducer.hasSqlProducer()) {
            threadCount = JccConfig.getInstance().getJcReactThreadsPerCall();
        }
        processors = new ReactProcessor[threadCount];

        // The single-processor path reuses the data popped in the constructor. The multi-processor
        // path makes each processor pop its own data by reaction string, so no two threads share
        // one instance.
        if (threadCount == 1) {
            createProcessor(rData, options, separateOutMols, outputDevice, oldJcReact);
        } else {
            for (int ix = 0; ix < processors.length; ix++) {
                createProcessor(ix, reactionString, options, separateOutMols, outputDevice, oldJcReact);
            }
        }
    }

    private void createProcessor(CachedReactData rData,
                                CxOptions options, boolean separateOutMols, LinkedBlockingQueue outputDevice, boolean oldJcReact) throws Exception {
        processors[0] = new ReactProcessor(rData, options, separateOutMols, outputDevice, oldJcReact);
    }

    private void createProcessor(int idx, String reactionString, CxOptions options, boolean separateOutMols, LinkedBlockingQueue outputDevice, boolean oldJcReact) throws Exception {
        processors[idx] = new ReactProcessor(reactionString, options, separateOutMols, outputDevice, oldJcReact);
    }

    /**
     * Returns once the manager is submitted; reacting, queueing and poisoning all happen
     * asynchronously afterwards.
     */
    public void start() throws Exception {
        WorkUnitManager.getInstance().submit(new ReactProcessorManager());
    }

    /**
     * Cancels the reaction and cleans up the processors.
     */
    public void stop() throws Exception {
        // Cancel is set before cleanup, so processor loops stop taking new reactant sets while
        // resources are being released.
        cancel = true;
        cleanup();
    }

    private void cleanup() throws Exception {
        try {
            // Each processor's cleanup may block until that processor finishes its current work.
            for(int i=0; processors != null && i < processors.length; i++) {
                ReactProcessor p = processors[i];
                p.cleanup();
            }
        } finally {
            // Runs in finally, so reactant producers are cleaned up even when a processor cleanup
            // throws.
            if(reactantSetProducer != null) {
                reactantSetProducer.cleanup();
            }
        }
    }

    /**
     * Callable run through the manager's completion service. cleanupRData is true only for
     * processors that popped their own reaction data, so only they push it back into the cache.
     */
    private class ReactProcessor implements Callable {
        private CachedReactData rData;
        private boolean cleanupRData;
        private ProductConsumer productConsumer;
        /**
         * Volatile flag that cleanup checks to decide whether to wait for the running call instead
         * of releasing resources itself.
         */
        private volatile boolean running;

        public ReactProcessor(String reactionString, CxOptions options
                , boolean separateOutMols
                , LinkedBlockingQueue outputDevice, boolean oldJcReact) throws Exception {
            rData = ReactDataCache.getInstance().popReactData(reactionString, options, JCartReactor.this);
            cleanupRData = true;
            initProductsConsumer(options, separateOutMols, outputDevice, oldJcReact);
        }

        public ReactProcessor(CachedReactData rData
                            , CxOptions options
                            , boolean separateOutMols
                            , LinkedBlockingQueue outputDevice, boolean oldJcReact) throws Exception {
            this.rData = rData;
            initProductsConsumer(options, separateOutMols, outputDevice, oldJcReact);
        }

        /**
         * Picks the consumer: without a product table, products stream to the queue; with both a
         * product table and a JCP table, a JChem table inserter is used; with only a product
         * table, a plain table inserter is used. The output format defaults to "smiles", and for
         * old jc_react with no format, products are joined as one dot separated SMILES.
         */
        private void initProductsConsumer(CxOptions options, boolean separateOutMols, LinkedBlockingQueue outputDevice, boolean oldJcReact) throws Exception {
            String productTableName = InteropReactOption.PRODUCT_TABLE.getStringValue(options);
            String jcpTableName = InteropReactOption.PRODUCT_TABLE_JCPT.getStringValue(options);

            String outFormat = InteropReactOption.OUTFORMAT.getStringValue(options);
            boolean dotSeparatedSmilesProducts = false;
            if(outFormat == null) {
              outFormat = "smiles";
              if(oldJcReact) {
                  // old jc_react gets the products as one
                  // dot separated smiles by default
                  dotSeparatedSmilesProducts = true;
              }
            }
            SynthCodeInfo synthCodeInfo = rData.getSynthCodeInfo();
            if(productTableName == null) {
                // outputQueue is the same queue the constructor received and passed in as
                // outputDevice.
                productConsumer = new StreamingConsumer(outputQueue, synthCodeInfo, separateOutMols
                                            , outFormat, dotSeparatedSmilesProducts);
            } else if(jcpTableName!=null) {
                String productIdCol = InteropReactOption.PRODUCT_ID_COLNAME.getStringValue(options);
                productConsumer = new JChemTableProductInserter(
                                    userInfo
                                    , productTableName
                                    , outFormat
                                    , jcpTableName
                                    , productIdCol
                                    , synthCodeInfo);
            } else {
                String productCol = InteropReactOption.PRODUCT_COLNAME.getStringValue(options);
                String productIdCol = InteropReactOption.PRODUCT_ID_COLNAME.getStringValue(options);
                productConsumer = new PlainTableProductInserter(
                                        userInfo
                                        , productTableName
                                        , outFormat
                                        , productCol
                                        , productIdCol
                                        , synthCodeInfo);
            }
        }

        /**
         * Any Throwable is wrapped in an Exception, so the manager sees it through Future.get. The
         * finally block makes the processor clean itself up whether it succeeded or failed.
         */
        public Object call() throws Exception {
            try {
                running = true;
                if(logger.isLoggable(Level.FINEST)) {
                    logger.finest("Call starting...");
                }
                run0();
                return null;
            } catch (Throwable tbl) {
                throw new Exception(tbl);
            } finally {
                if(logger.isLoggable(Level.FINEST)) {
                    logger.finest("Call ending...");
                }
                // Cleared before cleanup, otherwise cleanup would see its own call still running
                // and wait.
                running = false;
                cleanup();
            }
        }

        /**
         * Each processor has its own InteropReactor but pulls from the shared reactant set
         * producer. The loop ends when nextSet returns null, cancel is set or the thread is
         * interrupted.
         */
        public void run0() throws Exception {
            InteropReactor interopReactor = new InteropReactor();

            Reactant[]  reactants = reactantSetProducer.nextSet();
            while(reactants != null && !cancel && !Thread.currentThread().isInterrupted()) {
                try {
                    String debugString = null;

                    // The reactant description is built only when FINEST logging is on, since
                    // converting each molecule to cxsmarts costs time.
                    if(logger.isLoggable(Level.FINEST)) {
                        StringBuffer sbReactants = new StringBuffer();
                        for(int i=0; i < reactants.length; i++) {
                            Reactant reactant = reactants[i];
                            if(i > 0) {
                                sbReactants.append(";");
                            }
                            sbReactants.append(reactant.getMolecule().toFormat("cxsmarts"));
                        }
                        debugString = "reaction=" + rData.getReaction() + ", reactants=" + sbReactants.toString();
                        logger.finest("About to process: " + debugString);
                    }

                    Molecule[] products = interopReactor.reactCore(rData, reactants, reactantIds);
                    productConsumer.consume(products);
                    if(logger.isLoggable(Level.FINEST)) {
                        logger.finest(debugString + " successfully consumed");
                    }
                } catch(ReactionException reactionException) {
                    if(!rData.isIgnoreErrors()) {
                        throw reactionException;
                    }
                }
                reactants = reactantSetProducer.nextSet();
            }
        }

        /**
         * Called both from call's finally and from the outer cleanup. While the call is running,
         * an outside caller waits for the notifyAll from the processor's own cleanup and then
         * returns without doing anything. Otherwise the consumer is cleaned up and the reaction
         * data is pushed back once; rData is set to null so later calls skip the push.
         */
        private synchronized void cleanup() throws Exception {
            if(running) {
                this.wait();
                return;
            }
            Exception error = null;
            try {
                if(productConsumer != null) {
                    try {
                        productConsumer.cleanup();
                    } catch (Exception e) {
                        if(logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, "error", e);
                        }
                        error = e;
                    }
                }
                if(cleanupRData && rData != null) {
                    ReactDataCache.getInstance().pushReactData(rData);
                    rData = null;
                }
            } finally {
                // Waiters are woken before any consumer error is rethrown, so a stop() blocked in
                // cleanup is never left waiting.
                this.notifyAll();
                if(error != null) {
                    throw error;
                }
            }
        }
    }

    /**
     * Runnable on the WorkUnitManager that drives all processors through an
     * ExecutorCompletionService over the same manager. It always ends the run with POISON, even
     * when starting or reaping throws.
     */
    private class ReactProcessorManager implements Runnable {
        private ExecutorCompletionService ecs;
        private ArrayList processorFutures = new ArrayList();

        public void run() {
            try {
                try {
                    startTasks();
                } finally {
                    reapTasks();
                }
            } catch (Throwable e) {
                if(logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "error", e);
                }
            }
        }

        private void startTasks() throws Exception {
            WorkUnitManager instance = WorkUnitManager.getInstance();
            ecs = new ExecutorCompletionService(instance);

            for(int i=0; i<processors.length; i++) {
                ReactProcessor proc = processors[i];
                try {
                    // A processor that fails to submit is logged and skipped, so reapTasks waits
                    // only for the futures actually recorded.
                    processorFutures.add(ecs.submit(proc));
                } catch (Exception e) {
                    if(logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "error", e);
                    }
                }
            }
        }

        /**
         * Takes futures in completion order. The first failure sets cancel and queues the
         * Throwable from get, usually an ExecutionException around the Exception from call. For
         * example, with three processors where the second to finish fails: one success leaves
         * taskCount 2, the failure leaves 1, and the loop exits because cancel is set.
         */
        private void reapTasks() throws Exception {

            int taskCount = processorFutures.size();
            while(taskCount > 0 && !cancel) {
                try {
                    Future f = ecs.take();
                    f.get();
                } catch (Throwable e) {
                    // task was completed exceptionally
                    cancel = true;
                    putForced(e);
                }
                taskCount--;
                if(logger.isLoggable(Level.FINEST)) {
                    logger.finest("Reactor processor reaped. Left " + taskCount + " more processor(s)");
                }
            }
            try {
                try {
                    for (Iterator iterator = processorFutures.iterator(); iterator.hasNext();) {
                        Future f = (Future) iterator.next();
                        // cancel(false) does not interrupt processors that are already running;
                        // they stop through the cancel flag, and cleanup below waits for them.
                        f.cancel(false);
                    }
                    if(logger.isLoggable(Level.FINEST)) {
                        logger.finest("No more reactor processor left.");
                    }
                } finally {
                    cleanup();
                }
            } finally {
                // put poison so that the consumer threads finish and record the finish of jcreact
                putForced(POISON);
            }
        }

        /**
         * Retries put after each InterruptedException until the object is stored, so neither a
         * failure nor POISON is lost when the manager thread is interrupted.
         */
        private void putForced(Object obj) {
            while(true) {
                try {
                    outputQueue.put(obj);
                }catch(InterruptedException intr) {
                    continue;
                }
                if(logger.isLoggable(Level.FINEST)) {
                    logger.finest("lbq poisoned.");
                }
                break;
            }
        }
    }
}
