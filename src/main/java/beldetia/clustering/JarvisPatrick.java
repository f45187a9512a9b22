package beldetia.clustering;

import beldetia.jchem.db.SettingsHandler;
import beldetia.jchem.version.VersionInfo;
import beldetia.util.ArgumentException;
import beldetia.util.CLQ;
import beldetia.util.ConnectionHandler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Vector;

/**
 * This class carries out the actual Jarvis-Patrick clustering. The entry point for starting the algorithm is the
 * {@link #main(String[])} method. The class can also be used from your program by calling the constructor, setting the
 * input and output and the other parameters:
 * <blockquote><pre>
 * JarvisPatrick jp = new JarvisPatrick();
 * jp.setInput(fileNameWhereDescriptorsAreStored);
 * jp.setOutput(fileNameWhereResultsAreStored);
 * jp.setCentralShown(false);
 * jp.setThreshold(0.2f);
 * jp.setMinCommonRatio(0.33f);
 * jp.run();
 * </pre></blockquote>
 */
public class JarvisPatrick extends NearestNeighbors {

    private boolean showCentroids = false; 

    private boolean isNearNeibCalculation = false;

    /**
     * JP's condition.
     */
    private float requiredCommonRatio = 0; 

    /**
     * If only one compound is in a cluster (singleton) this compound gets always negative cluster id. Default value is
     * <code>false</code>.
     */
    private boolean singletonsNegative = false;

    /**
     * Sets the ratio for JP's 'common' parameter.
     * 
     * @param ratio the minimum ratio of common neighbours
     */
    public void setMinCommonRatio(float ratio) {
        this.requiredCommonRatio = ratio;
    }

    /**
     * Returns the ratio for JP's 'common' parameter.
     * 
     * @return the minimum ratio of common neighbours
     */
    public float getMinCommonRatio() {
        return this.requiredCommonRatio;
    }

    /**
     * Sets whether singletons are to be marked by negative cluster identifiers. If this flag is <code>true</code>
     * then a cluster containing only one compound (singleton) gets a negative cluster id.
     * 
     * @param b <code>true</code> if singletons get negative cluster ids
     */
    public void setSingletonNegative(boolean b) {
        this.singletonsNegative = b;
    }

    /**
     * Returns whether singletons are to be marked by a negative cluster identifier or not.
     * 
     * @return <code>true</code> if singletons get negative cluster ids
     */
    public boolean isSingletonNegative() {
        return this.singletonsNegative;
    }

    /**
     * Sets whether or not to show the central point of a cluster.
     * 
     * @param b <code>true</code> if central points are shown
     */
    public void setCentralShown(boolean b) {
        this.showCentroids = b;
    }

    /**
     * Returns <code>true</code> if the centroid of clusters are signed during the clustering.
     * 
     * @return whether central points are shown
     */
    public boolean isCentralShown() {
        return this.showCentroids;
    }


    private class ClusterInfo {

        int id, size, central;

        public ClusterInfo(int id, int size, int central) {
            this.id = id;
            this.size = size;
            this.central = central;
        }
    }


    private class notClusteredCompoundsIterator implements Iterator {

        ListIterator i = null;

        Object current = null;


        notClusteredCompoundsIterator(List space) {
            i = space.listIterator();
            if (i.hasNext()) {
                current = i.next();
            }
        }

        public void nextNotClustered() {
            // Moves past compounds already assigned to a cluster; on reaching the end, current is
            // left as the last element, which the next line clears if it too is clustered.
            while ((current != null) && (((ACompoundInTheSpace) current).getCluster() != null) && i.hasNext()) {
                current = (ACompoundInTheSpace) i.next();
            }
            // Leaves current null when no unclustered compound remains, so hasNext reports false.
            current = ((current != null) && (((ACompoundInTheSpace) current).getCluster() == null)) ? current : null;
        }

        public Object next() {
            // The element in current when next is called is not the one returned; the first
            // unclustered element from current onward is returned, and current then moves one
            // further.
            Object t = current;
            nextNotClustered();
            if (current == null) {
                // Reached only when no unclustered compound remains; the message reads the cluster
                // id of the last element examined.
                throw new NoSuchElementException(t + "(" + ((ACompoundInTheSpace) t).getCluster().getId() + ")");
            }
            Object next = current;
            if (i.hasNext()) {
                current = i.next();
            }
            return next;
        }

        public boolean hasNext() {
            // The test runs again on each call, because compounds may be clustered between calls.
            nextNotClustered();
            return (current != null);
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }


    /**
     * Returns an iterator over the compounds of the space which are not clustered yet.
     * 
     * @return iterator over the not yet clustered compounds
     */
    private Iterator notClusteredYet() {
        return new notClusteredCompoundsIterator(space);
    }

    /**
     * Checks whether two neighbouring compounds share enough common neighbours to belong to the same JP cluster.
     * 
     * @param a the first compound to compare
     * @param b the second compound to compare
     * @param stopAtRatio the required ratio of common neighbours
     * @return whether the ratio of shared nearest neighbours reaches the required level
     * @see #getMinCommonRatio()
     */
    private boolean commonNeighboursRatioOK(ACompoundInTheSpace a, ACompoundInTheSpace b, float stopAtRatio) {
        // A ratio of zero accepts every pair, even ones that are not neighbours of each other.
        if (stopAtRatio == 0) {
            return true;
        }
        // Only direct neighbours of each other can be linked, whatever they share.
        if (!a.isANeighbour(b)) {
            return false;
        }
        int sa = a.neighbours().size();
        int sb = b.neighbours().size();
        // The smaller neighbour list plus one sets the denominator; the two compounds themselves
        // count as two shared members, hence the -2 here and +2 below. Example: sizes 4 and 6,
        // ratio 0.5 gives min 5, temp 0.5, so at least 1 shared neighbour is needed.
        int min = (sa < sb) ? sa + 1 : sb + 1;
        float temp = (stopAtRatio * min) - 2;
        // Rounds temp up to the next whole number, so a fractional requirement is never met by
        // fewer shared neighbours. A negative temp truncates toward zero and is not raised.
        int stopAtCommon = (int) temp;
        if (temp > stopAtCommon) {
            stopAtCommon++;
        }
        Iterator i = a.neighbours().iterator();
        int common = 0;

        // If more shared neighbours are needed than either list holds, the ratio cannot be
        // reached, so the scan is skipped.
        if ((stopAtCommon <= sa) && (stopAtCommon <= sb)) {
            // Counting stops one past the required number, since the ratio test below only needs
            // to know that the bound is reached.
            while (i.hasNext() && (common <= stopAtCommon)) {
                ACompoundInTheSpace c = (ACompoundInTheSpace) i.next();
                if (b.isANeighbour(c)) {
                    common++;
                }
            }
        } else {
            return false;
        }
        // Example: min 5 and common 1 gives (1+2)/5 = 0.6, which passes a ratio of 0.5.
        return (((float) (common + 2)) / min >= stopAtRatio);
    }

    /**
     * Checks whether a compound fits into a cluster, i.e. whether it shares enough common neighbours with at least
     * one member of the cluster (single linkage).
     * 
     * @param cluster the members of the cluster
     * @param c the compound to check
     * @param stopAtRatio the required ratio of common neighbours
     * @return whether the ratio of shared nearest neighbours reaches the required level
     * @see #getMinCommonRatio()
     */
    private boolean commonNeighboursRatioOK(Collection cluster, ACompoundInTheSpace c, float stopAtRatio) {
        // Single linkage: one member that passes the pair test is enough.
        Iterator i = cluster.iterator();
        float max = 0;

        while (i.hasNext()) {
            ACompoundInTheSpace q = (ACompoundInTheSpace) i.next();
            if (commonNeighboursRatioOK(c, q, stopAtRatio)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Carries out the clustering with the parameters set beforehand. The results are passed to the result
     * processor.
     * 
     * @throws ClusteringException
     * @throws IOException
     * @throws SQLException
     * @throws InvalidLicenseKeyException
     */
    @Override
    public void run() throws ClusteringException, IOException, SQLException, InvalidLicenseKeyException {
        startTime = System.currentTimeMillis();

        checkWeights();

        // Fingerprints are handled as 32-bit words, so any other size is rejected before loading.
        if (fpSize % 32 != 0) {
            throw new ClusteringException("Binary fingerprint size must be dividable by 32");
        }

        if (threshold != 0.0f) {
            isNearNeibCalculation = true;
        } else {
            isNearNeibCalculation = false;
        }

        SpaceLoader loader;

        if (input != null) {
            loader = new SpaceInputStream(input);
        } else {
            loader = this.db_input;
        }

        // A zero threshold means the neighbour lists are read from a precomputed file instead of
        // being calculated, which assumes the loader is a SpaceInputStream, so database input is
        // not possible in that mode.
        if (threshold != 0.0f) {
            space = loader.loadSpace(fpSize, dimensions, weights, !generateID);
        } else {
            space = ((SpaceInputStream) loader).loadSpaceFromNNeibFile();
        }

        JPCluster cluster = null;
        ACompoundInTheSpace q = null;
        ACompoundInTheSpace seed = null;
        Vector ciVector = new Vector(); // used for display statistics
        int singletonCounter = 0;

        // If only statistics are ordered then statistics has to be done.
        if (onlyStat) {
            statsNeeded = true;
        }

        // The iterator skips compounds that earlier clusters have taken, so each remaining
        // compound seeds at most one cluster.
        Iterator i = notClusteredYet();

        long retrTime = System.currentTimeMillis();
        long neibTime = retrTime;

        if (isNearNeibCalculation) {

            // Neighbour lists must exist before clustering because every expansion step and ratio
            // test reads them.
            calcNeighbours(threshold);

            neibTime = System.currentTimeMillis();

        }

        if (!onlyStat) {
            output.printHeader(this.showCentroids);
        }
        int clid = 1; // Cluster IDentifier
        int sid = -1; // IDentifier for Singleton clusters
        int i1, cls;
        while (i.hasNext()) {

            long clusterTime = System.currentTimeMillis();

            seed = (ACompoundInTheSpace) i.next();
            cluster = new JPCluster(space, seed, clid++);

            // The size is read on every pass, so members added during the loop are expanded too,
            // growing the cluster until no neighbour qualifies.
            for (int j = 0; j < cluster.size(); j++) {
                ACompoundInTheSpace member = (ACompoundInTheSpace) cluster.elementAt(j);

                Iterator candidates = member.neighbours().iterator();
                while (candidates.hasNext()) {
                    // Already clustered neighbours are skipped; if the list ends on one, the check
                    // below rejects it.
                    do { // skip already clustered compounds
                        q = (ACompoundInTheSpace) candidates.next();
                    } while ((q.getCluster() != null) && candidates.hasNext());
                    // The cluster is given as a collection of its current members, so the
                    // candidate is tested against all of them, not only the member whose list it
                    // came from.
                    if ((q.getCluster() == null) && commonNeighboursRatioOK(cluster, q, requiredCommonRatio)) {
                        cluster.add(q);
                    }
                }
            }

            if (this.singletonsNegative) {
                if (cluster.size() == 1) {
                    // Singletons take ids -1, -2, ... in their own sequence.
                    i1 = sid--;
                    cluster.setId(i1);
                    // Takes back the positive id so that non-singleton clusters stay numbered
                    // without gaps.
                    clid--; // the positive id is not used up by a singleton
                }
            }

            if (!onlyStat) {
                Iterator it = cluster.iterator();
                cls = 0;
                while (it.hasNext()) {
                    ACompoundInTheSpace c = (ACompoundInTheSpace) it.next();

                    if (this.showCentroids) {
                        // Members are numbered from 1 within each cluster; the flag marks the
                        // centroid.
                        output.process(c.getId(), cluster.getId(), ++cls, c.equals(cluster.getCentroid()),
                                c.neighbours().size());
                    } else {
                        output.process(c.getId(), cluster.getId(), ++cls, c.neighbours().size());
                    }
                }
            }

            // If this cluster is not a singleton cluster.
            if (cluster.size() > 1) {
                // We add this cluster to the collection used for statistics.
                ciVector.add(new ClusterInfo(cluster.getId(), cluster.size(), (this.showCentroids
                        ? cluster.getCentroid().getId()
                        : Integer.MIN_VALUE)));
            } else {
                singletonCounter++;
            }

            // Clears the member list after its results are written, so the next cluster starts
            // empty.
            cluster.clear();

        }

        // Printing statistics if needed.
        if (statsNeeded) {
            statStream.println();
            statStream.println("STATISTICS");
            statStream.println();
            statStream.println("Number of objects = " + space.size());
            statStream.println("Number of clusters (without singletons) = " + ciVector.size());
            statStream.println("Number of singletons = " + singletonCounter);
            statStream.println();
            statStream.println("List of clusters (without singletons):");
            statStream.println("clid\tsize" + (this.showCentroids ? "\tcentr" : ""));
            Iterator it = ciVector.iterator();
            while (it.hasNext()) {
                ClusterInfo ci = (ClusterInfo) it.next();
                statStream.println(ci.id + "\t" + ci.size + (this.showCentroids ? "\t" + ci.central : ""));
            }
            statStream.println();
            // Dissimilarity figures exist only when neighbours were calculated here, not when
            // loaded from a file.
            if (isNearNeibCalculation) {
                statStream.println("Average dissimilarity = " + avgDist);
                statStream.println("Minimum dissimilarity = " + minDist);
                statStream.println("Maximum dissimilarity = " + maxDist);
                statStream.println();
            }
        }

        long endTime = System.currentTimeMillis();

    }

    // ----------------------------------------------------------------
    /**
     * Initializes the clustering from the command line parameters.
     * 
     * @param jp the clustering to initialize
     * @param args the command line parameters
     * @return true if the program had to be executed, false if it is sufficient to print the help message.
     * @throws beldetia.util.ArgumentException if some problem occurs during the processing of the command parameters
     * @throws java.io.FileNotFoundException
     * @throws java.sql.SQLException
     * @throws java.lang.ClassNotFoundException
     * @throws java.io.IOException
     * @throws java.lang.InstantiationException
     * @throws java.lang.IllegalAccessException
     */
    private static boolean init(JarvisPatrick jp, String args[]) throws ArgumentException, FileNotFoundException,
            SQLException, ClassNotFoundException, IOException, InstantiationException, IllegalAccessException {
        ConnectionHandler conh = null;

        CLQ.Parameter verbose = null;

        long startMemory = 0;

        Properties p = new Properties();

        try {
            SettingsHandler settingsHandler = new SettingsHandler();
            p = settingsHandler.getSettings();
        } catch (IOException exc) {
        }

        CLQ clq = new CLQ(args, p);

        // Help is checked first so that it prints even when required options are absent.
        if (clq.lookup("-h", "--help", "", 1, false, false) != null) {
            System.out.println(helptext);
            return false;
        }

        SpaceLoader input = null;
        ResultProcessor output = null;

        // Initialisation of input and output.
        verbose = (CLQ.Parameter) clq.lookup("-v", "--verbose", "", 1, false, false);
        if (verbose != null) {
            System.err.println("Jarp started at " + new Date());
            // A collection before reading free memory gives a steadier starting value.
            Runtime.getRuntime().gc();
            startMemory = Runtime.getRuntime().freeMemory();
            System.err.println("Free memory at start: " + startMemory + " bytes ");
        }

        CLQ.Parameter threshold; // general threshold
        threshold = (CLQ.Parameter) clq.lookup("-t", "--threshold", "jarvispatrick.threshold", 2, false, false);

        CLQ.Parameter ratio; // the minimum ratio of neighbours that
        //are required to be in both neighbour
        // lists
        ratio = clq.lookup("-c", "--common", "jarvispatrick.common", 2, true, false);

        CLQ.Parameter inputfile;
        CLQ.Parameter inputquery = null;
        CLQ.Parameter genid = null;

        // Initialization of input
        inputfile = (CLQ.Parameter) clq.lookup("-i", "--input", "", 2, false, false);

        // query input and id generation are only available when a threshold is given
        if (threshold != null) {
            inputquery = (CLQ.Parameter) clq.lookup("-q", "--query", "", 2, false, false);
            genid = (CLQ.Parameter) clq.lookup("-g", "--generate-id", "", 1, false, false);
        }
        // if there are not input file neither query
        if ((inputfile == null) && (inputquery == null)) {
            // With neither a file nor a query, input comes from standard input.
            jp.setInput(System.in);

            // if input file or query is defined
        } else {
            if ((inputfile != null) && (inputquery != null)) {
                throw new ArgumentException("Ambiguous input");

                // if the input is a file
            } else if (inputfile != null) {
                jp.setInput(inputfile.getString());
                // if the input is a query.
            } else if (inputquery != null) {
                conh = openConn(clq);
                jp.setInput(conh, inputquery.getString());
            }
        }

        CLQ.Parameter dimensions = null;
        CLQ.Parameter fpsize = null;
        int wnum;
        CLQ.Parameter pweights = null;
        float[] weights = null;

        if (threshold != null) {
            // Binary fingerprint size
            // must be a multiple of 32, otherwise an exception is thrown.
        	dimensions = (CLQ.Parameter) clq.lookup("-m", "--dimensions", "", 2, false, false);
            // The fingerprint size is required whenever a threshold is given.
            fpsize = (CLQ.Parameter) clq.lookup("-f", "--fingerprint-size", "fingerprint.size", 2, true, true);
            if (fpsize.getInt() % 32 != 0) {
                throw new ArgumentException("Binary fingerprint size must be dividable by 32");
            }

            // Floating point vector
            wnum = (dimensions != null) ? dimensions.getInt() : 0;
            // Up to one entry per dimension is accepted; with no weights given every dimension
            // gets 1.0.
            pweights = (CLQ.Parameter) clq.lookup("-w", "--weights", "", wnum + 1, false, false);

            weights = new float[wnum];

            for (int i = 0; i < wnum; i++) {
                weights[i] = ((pweights != null) ? (float) pweights.getDouble(i) : 1.0f);
            }
        }

        // The willett option is accepted but has no effect.
        clq.lookup("-willett", "--willett", "", 1, false, false);

        CLQ.Parameter centroid = null;
        CLQ.Parameter stat = null;
        CLQ.Parameter onlyStat = null;

        if (threshold != null) {
            centroid = (CLQ.Parameter) clq.lookup("-x", "--central", "", 1, false, false);
        }

        stat = (CLQ.Parameter) clq.lookup("-z", "--statistics", "", 1, false, false);
        onlyStat = (CLQ.Parameter) clq.lookup("-Z", "--only-statistics", "", 1, false, false);

        CLQ.Parameter singletonsNegative;
        singletonsNegative = (CLQ.Parameter) clq.lookup("-y", "--singlet", "", 1, false, false);

        CLQ.Parameter outputfile;
        CLQ.Parameter outputquery;
        // Initialization of output
        outputfile = (CLQ.Parameter) clq.lookup("-o", "--output", "", 2, false, false);
        outputquery = (CLQ.Parameter) clq.lookup("-a", "--statement", "", 2, false, false);

        // if there are no output file neither query
        if ((outputfile == null) && (outputquery == null)) {
            jp.setOutput(System.out);
        } else {
            // if there are output file or query
            if ((outputfile != null) && (outputquery != null)) {
                throw new ArgumentException("Ambiguous output");

                // if the output is a file
            } else if (outputfile != null) {
                jp.setOutput(outputfile.getString());
                // if the output is a query.
            } else if (outputquery != null) {
                // A database connection opened for input is reused for output.
                if (conh == null) {
                    conh = openConn(clq);
                }

                jp.setOutput(conh.getConnection(), outputquery.getString());
            }
        }

        CLQ.Parameter store = clq.lookup("-s", "--saveconf", "", 1, false, false);

        // Saving the config if needed.
        if (store != null) {
            saveConfig(p);
        }

        // Any argument no lookup consumed is rejected, which is why the willett option must still
        // be looked up.
        String s = clq.notUsed();

        if (s != null) {
            throw new ArgumentException("Unknown or unnecessary parameter: " + s);
        }

        jp.setFpSize((fpsize!=null) ? fpsize.getInt() : 0);
        jp.setDimensions((dimensions!=null) ? dimensions.getInt() : 0);
        if (weights != null) {
            jp.setWeights(weights);
        }
        jp.setIdGeneration(genid != null);
        jp.setThreshold((threshold == null) ? 0.0f : (float) threshold.getDouble());
        // The ratio option is looked up as required, so ratio holds a value here.
        jp.setMinCommonRatio((float) ratio.getDouble());
        jp.setCentralShown(centroid != null);
        jp.setSingletonNegative(singletonsNegative != null);
        jp.setStatNeeded(stat != null);
        jp.setOnlyStat(onlyStat != null);

        return true;
    }

    /**
     * The entry point for running the algorithm. Initializes the clustering from the command line parameters, then
     * carries out the clustering.
     * 
     * @param args the command line parameters: call the program with the switch '-h' or '--help' to print the help
     *            message
     */
    public static void main(String[] args) {
        JarvisPatrick jp = new JarvisPatrick();
        
        try {
        	long startTime = System.currentTimeMillis();
            if (init(jp, args)) {
                jp.run();
            }
            // The exit status is 0 after a run or after help, 1 on any error.
            System.exit(0);
        } catch (InvalidLicenseKeyException exi) {
            System.err.println(exi.getMessage());
            System.exit(1);
        } catch (Throwable thr) {
            // Exceptions without a message also get a stack trace, since the message alone would
            // say nothing.
            if (thr.getMessage() != null) {
                System.err.println("Error: " + thr.getMessage());
            } else {
                System.err.println("Unknown error");
                thr.printStackTrace();
            }
            System.exit(1);
        } 
        
    }

    private final static String helptext = ("Jarp " + VersionInfo.JCHEM_VERSION + ", (C) 1999-2011 Example Corp." + lineSep + 
    		"Variable length Jarvis-Patrick clustering." + lineSep + "Usage:" + lineSep + "  jarp [options]" + 
    		lineSep+ lineSep + "General options: " + lineSep + "  -h  --help                    this help message" + 
    		lineSep + "  -d  --driver <JDBC driver>    JDBC driver" + lineSep + "  -u  --dburl <url>             URL of database" + 
    		lineSep + "  -l  --login <login>           login name" + lineSep + "  -p  --password <password>     password" + 
    		lineSep + "  -P  --proptable <table>       property table" + lineSep + "  -s  --saveconf                save settings into" + 
    		lineSep + "\"" + configFile + "\"" + lineSep + lineSep + "Input options (default: standard input):" + lineSep + 
    		"  -i  --input <filepath>        input file to cluster (text file input)" + 
    		lineSep+ "  -q  --query <sql>             SQL query for reading input " + lineSep +
    		"                                (database input)" + lineSep + lineSep + "Output options (default: standard output):" + 
    		lineSep + "  -o  --output <filepath>       output file path (text file output)" + lineSep + "  " + 
    		"-a  --statement <sql>         SQL statement for inserting results" + lineSep + 
    		"                                (database output)" + lineSep + "  " + 
    		"-x  --central                 calculate and sign central objects" + lineSep + "  " + 
    		"-y  --singlet                 singletons get negative cluster ids" + lineSep + "  " +
    		"-z  --statistics              print statistics" + lineSep + "  "+ "-Z  --only-statistics         print only statistics" + 
    		lineSep + "  -v  --verbose                 verbose output" + lineSep + lineSep + "Data properties" + lineSep +
    		"  -m  --dimensions <dim>        number of floating-point descriptors" + lineSep +
    		"  -f  --fingerprint-size <bits> binary fingerprint size in bits." + lineSep + 
    		"                                fpsize should be a multiple of 32" + lineSep +
            "  -w  --weights <w1> <w2> ...   the weights of the floating-point descriptors" + lineSep +
            "  -g  --generate-id             generate id for each compound." + lineSep + lineSep + "Clustering conditions" + lineSep + "  " + 
            "-t  --threshold <threshold>   maximum dissimilarity of two compounds " + lineSep + "  " + 
            "-c  --common <ratio>          minimum ratio of common neighbors of two" + lineSep + 
            "                                compounds" + lineSep);

}
