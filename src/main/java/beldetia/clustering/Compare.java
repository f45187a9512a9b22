/*
 * Compares two sets of molecules: each compound of the second set is used as a query against every
 * compound of the first set, and for each query it finds the closest compound, counts those within
 * the distance threshold and can list, sort and cap them. Each input is either a stream or a
 * database loader, and the setInput methods keep at most one of each pair non-null so run knows
 * which to use. run loads both chemical spaces, writes a header, drives calcNeighbours and setRes
 * per query, and can print overall statistics. calcNeighbours and setRes share the maxDist and
 * maxIdx fields, so calcNeighbours is synchronized and resets them before each scan. main turns
 * command-line options into setter calls, then calls run and exits.
 */
package beldetia.clustering;

import beldetia.jchem.db.SettingsHandler;
import beldetia.jchem.version.VersionInfo;
import beldetia.util.ArgumentException;
import beldetia.util.CLQ;
import beldetia.util.ConnectionHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * Comparing two sets of molecules.
 */

public class Compare extends Common
{
    private boolean onlyDiss = false; // only show dissimilar objects
    private boolean listSimilar = false; // list similar objects
    private boolean diffId = false; // only different IDs is comparable
    private float threshold; // similar if distance <= threshold
    /**
     * mySpace holds the first set, which is scanned for each query; extSpace holds the second set,
     * whose compounds are the queries.
     */
    private ChemicalSpace mySpace;
    private ChemicalSpace extSpace;
    /**
     * run uses a stream when it is non-null and falls back to the matching database loader
     * otherwise.
     */
    private InputStream input1;
    private InputStream input2;
    private SpaceDBLoader db_input1; // used as first input if input1 is null
    private SpaceDBLoader db_input2; // used as second input if input2 is null
    private boolean orderSimilarObjects = false; // should we order the similar 
                                                // objects according their distance 
                                                // from query
    private int maxSimilar = 0;                 // maximum number of similar objects
                                                // listed (0: no limit)


    private static final String helptext =
        "Compr " + VersionInfo.JCHEM_VERSION + ", (C) 1999-2011 Acme Labs" + lineSep +
        "Diversity/dissimarity comparison of two libraries." + lineSep +
        "Usage:" + lineSep +
        "  compr [options]" + lineSep +
        "" + lineSep +
        "General options: " + lineSep +
        "  -h  --help                    this help message" + lineSep +
        "  -d  --driver <JDBC driver>    JDBC driver" + lineSep +
        "  -u  --dburl <url>             URL of database" + lineSep +
        "  -l  --login <login>           login name" + lineSep +
        "  -p  --password <password>     password" + lineSep +
        "  -P  --proptable <table>       property table" + lineSep +
        "  -s  --saveconf                save settings into" + lineSep +
        "\"" + configFile + "\"" + lineSep +
        "" + lineSep +
        "Input options (default: standard input):" + lineSep +
        "  -i  --input <path1> <path2>   input files to compare (text file input)" + lineSep +
        "  -q  --query <sql1> <sql2>     SQL query strings for reading input " + lineSep +
        "                                (database input)" + lineSep +
        "Combined input (table vs. file comparison):" + lineSep +
        "  -i <path> -q <sql>" + lineSep +
        "" + lineSep +
        "Output options (default: standard output):" + lineSep +
        "  -o  --output <filepath>       output file path (text file output)" + lineSep +
        "  -a  --statement <sql>         SQL statement for inserting results" + lineSep +
        "                                (database output)" + lineSep +
        "  -z  --stat                    print statistics on overall dissimilarity" + lineSep +
        "  -Z  --only-stat               statistics only on overall dissimilarity" + lineSep +
        "  -y  --only-dissimilar         print only dissimilar objects" + lineSep +
        "  -L  --list-similar            list similar objects from the first set" + lineSep +
        "" + lineSep +
        "Data properties" + lineSep +
        "  -m  --dimensions <dim>        number of floating-point descriptors" + lineSep +
        "  -f  --fingerprint-size <bits> binary fingerprint size in bits." + lineSep +
        "                                fpsize should be a multiple of 32" + lineSep +
        "  -w  --weights <w1> <w2> ...   the weights of the floating-point descriptors" + lineSep +
        "  -g  --generate-id             generate id for each compound." + lineSep +
        "" + lineSep +
        "Conditions of calculation" + lineSep +
        "  -t  --threshold <threshold>   maximum dissimilarity of two compounds " + lineSep +
        "                                compounds (default: 1)" + lineSep +
        "  -D  --different-ids           don't compare compounds with the same id" + lineSep +
        "  -c  --max-count <count>       maximum number of similar objects listed" + lineSep +
        "  -r  --order                   sort similar objects by distance (closest first)" + lineSep;

    /**
     * Orders compounds by ascending stored distance, so after sorting the closest neighbour comes
     * first.
     */
    private class distanceComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            float dist1 = ((ACompoundInTheSpace)o1).distance;
            float dist2 = ((ACompoundInTheSpace)o2).distance;
            // Equal distances return 0, and Collections.sort is stable, so ties keep the order in
            // which the scan found them.
            return dist1 == dist2 ? 0 : dist1 < dist2 ? -1 :  1;
        }
    }

    /**
     * Sets the first input of the comparison using JDBC query string.
     * 
     * @param conh the ConnectionHandler
     * @param querySQL the JDBC query string
     * @throws SQLException if a query error occurs
     */
    public void setInput1(ConnectionHandler conh, String querySQL) throws SQLException
    {
        // The stream is cleared so that run reads this input through the database loader; building
        // the loader may already throw SQLException.
        input1 = null;
        db_input1 = new SpaceDBLoader(conh, querySQL);
    }

    /**
     * Sets the second input of the comparison using JDBC query string.
     * 
     * @param conh the ConnectionHandler
     * @param querySQL the JDBC query string
     * @throws SQLException if a query error occurs
     */
    public void setInput2(ConnectionHandler conh, String querySQL) throws SQLException
    {
        input2 = null;
        db_input2 = new SpaceDBLoader(conh, querySQL);
    }

    /**
     * Sets the first input of the comparison using a text file.
     * 
     * @param file the new input of the comparison
     * @throws FileNotFoundException if the file doesn't exist, is a directory rather than a regular file, or for some other reason cannot be opened for reading
     */
    public void setInput1(File file) throws FileNotFoundException
    {
        // The database loader is cleared so that run reads this input from the opened file stream.
        input1 = new FileInputStream(file);
        db_input1 = null;
    }

    /**
     * Sets the second input of the comparison using a text file.
     * 
     * @param file the new input of the comparison
     * @throws FileNotFoundException if the file doesn't exist, is a directory rather than a regular file, or for some other reason cannot be opened for reading
     */
    public void setInput2(File file) throws FileNotFoundException
    {
        input2 = new FileInputStream(file);
        db_input2 = null;
    }

    /**
     * Sets the first input of the comparison using a text file.
     * @param fileName
     * @throws FileNotFoundException 
     */
    public void setInput1(String fileName) throws FileNotFoundException
    {
        input1 = new FileInputStream(fileName);
        db_input1 = null;
    }

    /**
     * Sets the second input of the comparison using a text file.
     * @param fileName
     * @throws FileNotFoundException 
     */
    public void setInput2(String fileName) throws FileNotFoundException
    {
        input2 = new FileInputStream(fileName);
        db_input2 = null;
    }

    /**
     * Sets the first input of the comparison using an <code>InputStream</code>.
     * @param is an InputStream
     */
    public void setInput1(InputStream is)
    {
        // The stream is stored as given, and run reads it in place of any database loader.
        input1 = is;
        db_input1 = null;
    }

    /**
     * Sets the second input of the comparison using an <code>InputStream</code>.
     * @param is an InputStream
     */
    public void setInput2(InputStream is)
    {
        input2 = is;
        db_input2 = null;
    }

    /**
     * Distance threshold is a cut value of similarity for comparisons.
     */
    public void setThreshold(float threshold)
    {
        // The bound is inclusive: a pair counts as similar when its distance is less than or equal
        // to this value.
        this.threshold = threshold;
    }

    public float getThreshold()
    {
        return threshold;
    }

    public void setOnlyDissimilarListed(boolean b)
    {
        onlyDiss = b;
    }

    public boolean isOnlyDissimilarListed()
    {
        return onlyDiss;
    }

    public void setSimilarListed(boolean b)
    {
        listSimilar = b;
    }

    public boolean isSimilarListed()
    {
        return listSimilar;
    }

    public void setDifferentIdsOnly(boolean b)
    {
        diffId = b;
    }

    public boolean isDifferentIdsOnly()
    {
        return diffId;
    }

    /**
     * Sets maximum count of similar objects compared to query if
     * this number is greater than 0.
     */ 
    public void setMaxSimilar(int maxSimilar)
    {
        this.maxSimilar = maxSimilar;
    }

    public int getMaxSimilar()
    {
        return maxSimilar;
    }

    public void setOrderSimilarObjects(boolean orderSimilarObjects)
    {
        this.orderSimilarObjects = orderSimilarObjects;
    }

    /**
     * Show if the similar cpompounds are compared to the queyr are ordered
     * according their distance
     */ 
    public boolean isOrderSimilarObjects()
    {
        return orderSimilarObjects;
    }

    /**
     * Per-query results and, in a second instance, running totals across all queries; init resets
     * one between queries.
     */
    private class StatResult
    {
        float avgDist;
        float minDist;
        float maxDist;
        /**
         * mostSimilar stays -1 until some compound passes the check in setRes.
         */
        int mostSimilar; 
        int similarCount; // the number of objects withn the threshold

        public StatResult()
        {
            init();
        }

        public void init()
        {
            avgDist = 0.0f;
            minDist = Float.MAX_VALUE;
            maxDist = Float.MIN_VALUE;
            mostSimilar = -1;
            similarCount = 0;
        }

        /**
         * minDist keeps Float.MAX_VALUE only when setRes accepted no compound, which run reads as
         * no similar compound when statistics are off.
         */
        public boolean isInInitState()
        {
            return minDist == Float.MAX_VALUE;
        }
    }

    
    /**
     * State for the capped, ordered neighbour list, shared by calcNeighbours and setRes: the
     * largest distance kept so far and its index in the list.
     */
    private float maxDist;
    private int maxIdx;

    /**
     * Measures one pair and folds the distance into res. With statistics off, a compound affects
     * nothing unless it is within the threshold.
     */
    private void setRes(StatResult res, Vector neighbours, ACompoundInTheSpace q, ACompoundInTheSpace c)
    {
        float dist = mySpace.distance(q, c);

        // With statistics on, every pair updates the minimum, sum and maximum, even when it is not
        // similar.
        if (statsNeeded || (dist <= threshold)) {

            if (dist < res.minDist) {
                res.minDist = dist;
                res.mostSimilar = c.getId();
            }

            if (dist <= threshold) {

                res.similarCount++;

                c.distance = dist;
                // When the list is both capped and ordered, it keeps only the closest maxSimilar.
                // Example with maxSimilar 2: adding 0.3 and then 0.5 sets maxIdx to 1. Adding 0.1
                // makes the size 3, so 0.5 is removed and a rescan sets maxDist to 0.3 at index 0.
                // A later 0.4 is not below 0.3, so it is not added.
                if (maxSimilar > 0 && orderSimilarObjects) {
                    if (dist < maxDist) {
                        neighbours.add(c);
                        // track the farthest neighbour while the list is filling up
                        if (neighbours.size() <= maxSimilar
                                && dist > ((ACompoundInTheSpace) neighbours.get(maxIdx)).distance) {
                            maxIdx = neighbours.size() - 1;
                        }
                        // Once the list holds one more than the cap, the farthest entry is dropped
                        // and the new farthest is found by a full rescan.
                        if (neighbours.size() >= maxSimilar + 1) {
                            neighbours.removeElementAt(maxIdx);
                            maxDist = Float.MIN_VALUE;
                            for (int x = 0; x < neighbours.size(); x++) {
                                float d = ((ACompoundInTheSpace) neighbours.get(x)).distance;
                                if (d > maxDist) {
                                    maxDist = d;
                                    maxIdx = x;
                                }
                            }
                        }
                    }

                } else {
                    // Without both a cap and ordering, every similar compound is kept, and
                    // calcNeighbours trims the list afterwards.
                    neighbours.add(c);
                }
            }

            // res.avgDist holds a sum here; calcNeighbours divides it by the size of the first
            // set.
            if (statsNeeded) {

                res.avgDist += dist;
                if (dist > res.maxDist) {
                    res.maxDist = dist;
                }
            }
        }
    }

    /**
     * Calculates the object distances from all other compound in the database.
     * Also calculates the total statistical data.
     */
    private synchronized void calcNeighbours(ACompoundInTheSpace query, float threshold, 
                    StatResult res, StatResult allRes, Vector neighbours)
    {
        // The list, the per-query result and the shared maxDist and maxIdx are reset, so results
        // never carry over from the previous query.
        neighbours.clear();
        res.init();
        // maxDist starts at Float.MAX_VALUE, so any similar compound is accepted while the capped
        // list is still filling.
        maxDist = Float.MAX_VALUE;
        maxIdx = 0;

        for (int i = 0; i < mySpace.size(); i++) {
            ACompoundInTheSpace c = (ACompoundInTheSpace) mySpace.elementAt(i);

            // With the different-ids option, a compound whose id equals the query's id is skipped
            // entirely and counted in no statistic.
            if (diffId && c.getId() == query.getId()) {
                continue;
            }

            // A dimension of 0 means the space holds only binary fingerprints, so the bit-count
            // bound applies.
            if (mySpace.getDim() == 0) { // binary fingerpringt
                // speed improvement for binary fingerprints: lower bound
                // of distance can be calculated using brightness
                int qb = query.fingerprint().brightness();
                int cb = c.fingerprint().brightness();
                int min = cb < qb ? cb : qb;
                // The bound is 1 minus the smaller bit count divided by the larger one. Example:
                // counts 10 and 40 give 1 - 10/(50 - 10) = 0.75, so with threshold 0.5 the exact
                // distance is never computed unless statistics are needed.
                float lb = 1.0f - (float) min / (cb + qb - min);

                if (lb <= threshold || statsNeeded) {

                    setRes(res, neighbours, query, c);
                }
            } else {
                setRes(res, neighbours, query, c);
            }
        }

        // Sorting happens before the cap below, so the cap keeps the closest ones; without
        // ordering it keeps the first ones found in scan order.
        if (orderSimilarObjects) {
            Comparator c = new distanceComparator();
            Collections.sort(neighbours, c);
        }

        // Only the list is cut; similarCount still counts every compound within the threshold.
        if (maxSimilar > 0 && maxSimilar < neighbours.size()) {
            neighbours.setSize(maxSimilar);
        }

        // The overall minimum is updated for every query, while the overall sum and maximum are
        // kept only with statistics on.
        if (res.minDist < allRes.minDist) {
            allRes.minDist = res.minDist;
        }
        if (statsNeeded) {

            allRes.avgDist += res.avgDist;
            if (res.maxDist > allRes.maxDist) {
                allRes.maxDist = res.maxDist;
            }
        }

        // The per-query average is the sum divided by the size of the first set, which includes
        // compounds skipped for equal id or by the fingerprint bound.
        res.avgDist /= mySpace.size();
    }

    
    @Override
    public void run() throws ClusteringException, IOException, SQLException,
            InvalidLicenseKeyException {

        // Fails before any loading if the fingerprint size is not a multiple of 32, for example
        // 100.
        startTime = System.currentTimeMillis();
        checkWeights();
        if (fpSize % 32 != 0) {
            throw new ClusteringException(
                    "Binary fingerprint size must be dividable by 32");
        }

        // A stream set by a setter takes precedence; otherwise the database loader stored by the
        // query-based setter is used.
        SpaceLoader loader1;
        if (input1 != null) {
            loader1 = new SpaceInputStream(input1);
        } else {
            loader1 = db_input1;
        }
        SpaceLoader loader2;
        if (input2 != null) {
            loader2 = new SpaceInputStream(input2);
        } else {
            loader2 = db_input2;
        }
        // IDs are read from the input unless ID generation was requested, in which case the loader
        // is told not to read them.
        mySpace = loader1.loadSpace(fpSize, dimensions, weights, !generateID);
        extSpace = loader2.loadSpace(fpSize, dimensions, weights, !generateID);

        // Statistics-only mode forces statistics on, because the totals are built from the
        // per-pair statistics path.
        if (onlyStat) {
            statsNeeded = true;
        }
        if (!onlyStat) {
            if (statsNeeded) {

                output.writeHeader("id\tminD\tnneib\tsimcnt\tavgD\tmaxD"
                        + (listSimilar ? "\tlist_of_similar_objects ..." : ""));
            } else {
                if (onlyDiss) {
                    output.writeHeader("id");
                } else {
                    output.writeHeader("id\tminD\tnneib\tsimcnt"
                            + (listSimilar ? "\tlist_of_similar_objects ..."
                                    : ""));
                }
            }
        }

        // Both results and the list are allocated once and reused for every query, since
        // calcNeighbours resets them each time.
        StatResult res = new StatResult();
        StatResult allRes = new StatResult();
        Vector neighbours = new Vector(100, 100);

        Iterator it = extSpace.iterator();
        while (it.hasNext()) {

            ACompoundInTheSpace query = (ACompoundInTheSpace) it.next();

            // The threshold argument is passed along, but the comparison reads the threshold
            // field.
            calcNeighbours(query, threshold, res, allRes, neighbours);

            // A row is written unless dissimilar-only or statistics-only mode is set; with
            // statistics off, it is written only for queries that have at least one compound
            // within the threshold.
            if (!onlyDiss && !onlyStat
                    && (statsNeeded || !res.isInInitState())) {
                output.setInt(query.getId());
                output.setFloat(res.minDist);
                output.setInt(res.mostSimilar);
                output.setInt(res.similarCount);
                if (statsNeeded) {
                    output.setFloat(res.avgDist);
                    output.setFloat(res.maxDist);
                }

                if (listSimilar) {
                    for (int i = 0; i < neighbours.size(); i++) {
                        output.setInt(((ACompoundInTheSpace) neighbours.get(i))
                                .getId());
                    }
                }

                output.writeln(); // write similars to new line

            } else {
                // In dissimilar-only mode, only the ids of queries with no compound within the
                // threshold are written.
                if (!onlyStat && onlyDiss && res.isInInitState()) {
                    output.setInt(query.getId());
                    output.writeln();
                }
            }
        }

        if (statsNeeded) {

            // The overall sum is divided by both set sizes, which averages over all pairs; for
            // example, sets of 100 and 50 divide the sum by 5000.
            allRes.avgDist /= mySpace.size();
            allRes.avgDist /= extSpace.size();

            statStream.println();
            statStream.println("STATISTICS");
            statStream.println();
            statStream.println("Number of objects in set 1 = " + mySpace.size());
            statStream.println("Number of objects in set 2 = " + extSpace.size());
            statStream.println("Minimum dissimilarity between sets = "
                    + allRes.minDist);
            statStream.println("Average dissimilarity between sets = "
                    + allRes.avgDist);
            statStream.println("Maximum dissimilarity between sets = "
                    + allRes.maxDist);
            statStream.println();
        }
    }

    
    public static void main(String[] args) {

        ConnectionHandler conh = null;
        // Start time for the verbose elapsed-time report, printed in whole seconds, so 2500 ms
        // shows as 2 sec.
        long startTime = System.currentTimeMillis();
        CLQ.Parameter verbose = null;
        Properties p = new Properties();
        Compare cp = new Compare();
        SettingsHandler settingsHandler = null;
        // If the saved settings cannot be read, the IOException is ignored and parsing continues
        // with an empty Properties.
        try {
            settingsHandler = new SettingsHandler();
            p = settingsHandler.getSettings();
        } catch (IOException exc) {
        }
        CLQ clq = new CLQ(args, p);

        try {
            // Help prints the usage text and returns before any input is opened.
            if (clq.lookup("-h", "--help", "", 1, false, false) != null) {
                System.out.println(helptext);
                return; // help
            }
            verbose = clq.lookup("-v", "--verbose", "", 1, false, false);

            long startMemory = 0L;
            if (verbose != null) {
                System.err.println("Compare started at " + new Date());
                Runtime.getRuntime().gc();
                startMemory = Runtime.getRuntime().freeMemory();
                System.err.println("Free memory at start: " + startMemory + " bytes ");

            }

            // With one value each, -i and -q together mean table versus file: the query result
            // becomes set 1 and the file becomes set 2.
            CLQ.Parameter inputfiles = clq.lookup("-i", "--input", "", 2, false, false);
            CLQ.Parameter inputqueries = clq.lookup("-q", "--query", "", 2, false, false);
            if (inputfiles != null && inputqueries != null) {
                conh = openConn(clq);
                cp.setInput1(conh, inputqueries.getString(0));
                cp.setInput2(inputfiles.getString(0));
            } else {
                // Otherwise each option is looked up with two values, and exactly one of -i or -q
                // must be present.
                inputfiles = clq.lookup("-i","--input", "", 3, false, false);
                inputqueries = clq.lookup("-q", "--query", "", 3, false, false);
                if (inputfiles == null && inputqueries == null) {
                    throw new ArgumentException("Input not defined");
                } else if (inputfiles != null && inputqueries != null) {
                    throw new ArgumentException("Ambiguous input");
                } else if (inputfiles != null) {
                    cp.setInput1(inputfiles.getString(0));
                    cp.setInput2(inputfiles.getString(1));
                } else if (inputqueries != null) {
                    conh = openConn(clq);
                    cp.setInput1(conh, inputqueries.getString(0));
                    cp.setInput2(conh, inputqueries.getString(1));
                }
            }
            CLQ.Parameter genid = clq.lookup("-g", "--generate-id", "", 1, false, false);
            CLQ.Parameter dimensions = clq.lookup("-m", "--dimensions", "", 2, false, false);
            CLQ.Parameter fpsize = clq.lookup("-f", "--fingerprint-size", "fingerprint.size", 2, true, true);
            if (fpsize.getInt() % 32 != 0) {
                throw new ArgumentException("Binary fingerprint size must be dividable by 32");
            }

            // Without -m there are no weights. With -m but no -w, every weight is 1, so -m 3 gives
            // {1, 1, 1}.
            int wnum = dimensions != null ? dimensions.getInt() : 0;
            CLQ.Parameter pweights = clq.lookup("-w", "--weights", "", wnum + 1, false, false); 
            float[] weights = new float[wnum];
            for (int i = 0; i < wnum; i++) {
                weights[i] = pweights != null ? (float) pweights.getDouble(i) : 1.0f;
            }
            CLQ.Parameter stat = clq.lookup("-z", "--statistics", "", 1, false, false);
            CLQ.Parameter onlyStat = clq.lookup("-Z", "--only-statistics", "", 1, false, false);
            CLQ.Parameter onlyDiss = clq.lookup("-y", "--only-dissimilar", "", 1, false, false);
            // Dissimilar-only output cannot be combined with either statistics option.
            if (onlyDiss != null && (stat != null || onlyStat != null)) {
                throw new ArgumentException("Ambiguous parameters");
            }
            CLQ.Parameter listSimilar = clq.lookup("-L", "--list-similar", "", 1, false, false);
            CLQ.Parameter diffId = clq.lookup("-D", "--different-ids", "", 1, false, false);
            CLQ.Parameter outputfile = clq.lookup("-o", "--output", "", 2, false, false);
            CLQ.Parameter outputquery = clq.lookup("-a", "--statement", "", 2, false, false);
            // Output goes to standard output unless exactly one of -o or -a is given; the database
            // connection is opened only if no input has opened one already.
            if (outputfile == null && outputquery == null) {
                cp.setOutput(System.out);
            } else if (outputfile != null && outputquery != null) {
                throw new ArgumentException("Ambiguous output");
            } else if (outputfile != null) {
                cp.setOutput(outputfile.getString());
            } else if (outputquery != null) {
                if (conh == null) {
                    conh = openConn(clq);
                }
                cp.setOutput(conh.getConnection(), outputquery.getString());
            }

            CLQ.Parameter threshold = clq.lookup("-t", "--threshold", "compare.threshold", 2, false, false);
            CLQ.Parameter maxsim = clq.lookup("-c", "--max-count", "", 2, false, false);
            CLQ.Parameter ordersim = clq.lookup("-r", "--order", "", 1, false, false);

            CLQ.Parameter store = clq.lookup("-s", "--saveconf", "", 1, false, false);

            // The settings are saved only on request, and this happens before the check for
            // unknown parameters below.
            if (store != null) {
                settingsHandler.save(p);
            }

            // Any command-line argument that no lookup consumed is rejected.
            String s = clq.notUsed();
            if (s != null) {
                throw new ArgumentException("Unknown or unnecessary parameter: " + s);
            }

            cp.setFpSize(fpsize != null ? fpsize.getInt() : 0);
            cp.setDimensions(dimensions != null ? dimensions.getInt() : 0);
            cp.setWeights(weights);
            cp.setIdGeneration(genid != null);
            // Without -t, the threshold is 1.0.
            cp.setThreshold(threshold == null ? 1.0f : (float)threshold.getDouble());
            cp.setStatNeeded(stat != null);
            cp.setOnlyStat(onlyStat != null);
            cp.setOnlyDissimilarListed(onlyDiss != null);
            cp.setSimilarListed(listSimilar != null);
            cp.setMaxSimilar(maxsim == null ? 0 : maxsim.getInt());
            cp.setOrderSimilarObjects(ordersim != null);
            cp.setDifferentIdsOnly(diffId != null);

            // All setters must be applied before run, because run reads the configured fields as
            // it starts.
            cp.run();
            if (verbose != null) {
                System.err.println("Compare finished at " + new Date());
                System.err.println("Elapsed time: " + (System.currentTimeMillis() - startTime) / 1000 + " sec.");
            }

            // On success the process exits with status 0; every error path below exits with 1.
            System.exit(0);

        } catch (InvalidLicenseKeyException exi) {
            System.err.println(exi.getMessage());
            System.exit(1);
        } catch (Throwable thr) {
            // Other errors print their message and a stack trace only in verbose mode, but always
            // print the trace when there is no message.
            if (thr.getMessage() != null) {
                System.err.println("Error: " + thr.getMessage());
                if (verbose != null) {
                    thr.printStackTrace();
                }
            } else {
                System.err.println("Unknown error");
                thr.printStackTrace();
            }
            System.exit(1);
        }
    }
}
