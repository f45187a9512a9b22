/*
 * Builds a nearest-neighbour list for a set of compounds, where each compound gets every other
 * compound whose distance to it is at most a threshold. Compounds come either from a stream or
 * from an SQL query, chosen through the setInput overloads. run loads them into a ChemicalSpace,
 * calls calcNeighbours, then writes one output line per compound. calcNeighbours measures each
 * unordered pair once and appends each compound to the other's list, and also sums and bounds the
 * distances when statsNeeded is set. main reads command-line options, using stored settings as
 * defaults, configures an instance and calls run, exiting with status 0 on success and 1 on any
 * error.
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
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

/**
 * Find compounds in a chemical space that are close to each other
 * according to a predefined distance metric.
 **/
public class NearestNeighbors extends Common
{
    /**
     * Holds the running sum of pair distances during calcNeighbours and becomes the mean only
     * after its final division; like minDist and maxDist it is updated only when statsNeeded is
     * set.
     */
    float avgDist = 0;
    /**
     * Starts at the smallest positive float so that any larger recorded distance replaces it.
     */
    float maxDist = Float.MIN_VALUE;
    /**
     * Starts at the largest float so that the first recorded distance replaces it.
     */
    float minDist = Float.MAX_VALUE;
    /**
     * Largest distance at which two compounds still count as neighbours, since the comparison is
     * inclusive; main overwrites it and uses 0 when no threshold option is given.
     */
    float threshold = 1.0f;

    /**
     * Filled by run from the chosen loader; calcNeighbours and the output loop both read it, so it
     * must be loaded before either runs.
     */
    ChemicalSpace space=null;

    private static final String helptext =
        "NNeib " + VersionInfo.JCHEM_VERSION +
        ", (C) 1999-2011 Example Vendor" +
        lineSep +
        "Generates nearest neighbor list for Jarp." +
        lineSep +
        "Usage:" +
        lineSep +
        "  nneib [options]" +
        lineSep +
        lineSep +
        "General options: " + lineSep +
        "  -h  --help                    this help message" +
        lineSep +
        "  -d  --driver <JDBC driver>    JDBC driver" +
        lineSep +
        "  -u  --dburl <url>             URL of database" +
        lineSep +
        "  -l  --login <login>           login name" +
        lineSep +
        "  -p  --password <password>     password" +
        lineSep +
        "  -s  --saveconf                save settings into" +
        lineSep +
        "\"" + configFile + "\"" +
        lineSep +
        lineSep +
        "Input options (default: standard input):" +
        lineSep +
        "  -i  --input <filepath>        input file to cluster (text file input)" +
        lineSep +
        "  -q  --query <sql>             SQL query for reading input " +
        lineSep +
        "                                (database input)" +
        lineSep +
        lineSep +
        "Output options (default: standard output):" +
        lineSep +
        "  -o  --output <filepath>       output text file" +
        lineSep +
        "  -v  --verbose                 verbose output" +
        lineSep +
        lineSep +
        "Data properties" +
        lineSep +
        "  -m  --dimensions <dim>        number of floating-point descriptors" +
        lineSep +
        "  -f  --fingerprint-size <bits> binary fingerprint size in bits." +
        lineSep +
        "                                fpsize should be a multiple of 32" +
        lineSep +
        "  -w  --weights <w1> <w2> ...   the weights of the floating-point descriptors" +
        lineSep +
        "  -g  --generate-id             generate id for each compound." +
        lineSep +
        lineSep +
        "Clustering conditions" +
        lineSep +
        "  -t  --threshold <threshold>   maximum dissimilarity of two compounds " +
        lineSep;


    /**
     * Clearing the stream matters because run prefers a non-null stream over the database loader.
     */
    public void setInput(ConnectionHandler conh, String querySQL)
        throws SQLException
    {
        input = null;
        db_input = new SpaceDBLoader(conh,querySQL);
    }


    public void setInput(File file)
        throws FileNotFoundException
    {
        input = new FileInputStream(file);
        db_input = null;
    }


    public void setInput(String fileName)
        throws FileNotFoundException
    {
        input = new FileInputStream(fileName);
        db_input = null;
    }


    /**
     * The stream is used as given, and clearing the database loader keeps exactly one input source
     * active.
     */
    public void setInput(InputStream is)
    {
        input = is;
        db_input = null;
    }


    public void setThreshold(float threshold)
    {
        this.threshold = threshold;
    }


    public float getThreshold()
    {
        return threshold;
    }


    /**
     * Pairs are visited only with j > i, so each pair is measured once and added to both lists,
     * which keeps the neighbour lists symmetric; n compounds give n(n-1)/2 measurements, for
     * example 6 for 4 compounds.
     */
    synchronized void calcNeighbours(float threshold)
    {
        // With no floating-point descriptors the space holds only fingerprints, so bit counts can
        // rule pairs out cheaply before the full distance is computed.
        if (space.getDim() == 0)
        {
            for (int i=0;i<space.size();i++)
            {
                ACompoundInTheSpace c=(ACompoundInTheSpace)space.elementAt(i);
                int cb=c.fingerprint().brightness();
                for (int j=i+1;j<space.size();j++)
                {
                    ACompoundInTheSpace q=(ACompoundInTheSpace)space.elementAt(j);
                    int qb=q.fingerprint().brightness();
                    // Example: bit counts 10 and 40 give min 10 and lb = 1 - 10/(10+40-10) = 0.75,
                    // so with threshold 0.5 the exact distance is skipped.
                    int min=(cb<qb)?cb:qb;
                    // lower bound of the Tanimoto distance from the bit counts;
                    // the exact distance is only computed if it may pass the threshold
                    float lb = 1 - ((float)min/(cb+qb-min));
                    // Statistics need every distance, so the shortcut is bypassed whenever
                    // statsNeeded is set.
                    if ((lb<=threshold) || statsNeeded)
                    {
                        float dist = space.distance(q,c);
                        if (dist <= threshold)
                        {
                            c.neighbours().add(q);
                            q.neighbours().add(c);
                        }
                        if (statsNeeded)
                        {
                            avgDist += dist;
                            if (dist<minDist) minDist = dist;
                            if (dist>maxDist) maxDist = dist;
                        }
                    }
                }
            }
        } else {
            // Descriptor spaces have no cheap bound here, so every pair gets its full distance
            // computed.
            for (int i=0;i<space.size();i++)
            {
                ACompoundInTheSpace c=(ACompoundInTheSpace)space.elementAt(i);
                for (int j=i+1;j<space.size();j++)
                {
                    ACompoundInTheSpace q=(ACompoundInTheSpace)space.elementAt(j);
                    float dist = space.distance(q,c);
                    if (dist <= threshold)
                    {
                        c.neighbours().add(q);
                        q.neighbours().add(c);
                    }
                    if (statsNeeded)
                    {
                        avgDist += dist;
                        if (dist<minDist) minDist = dist;
                        if (dist>maxDist) maxDist = dist;
                    }
                }
            }
        }
        // Turns the sum into a mean over all pairs, with the pair count computed in integer
        // arithmetic; for example, 5 compounds give 5*4/2 = 10.
        avgDist /= (space.size()*(space.size()-1))/2;

        for (int i=0;i<space.size();i++)
        {
            ACompoundInTheSpace c=(ACompoundInTheSpace)space.elementAt(i);
            // Trimming and sorting wait until all pairs are done, because a compound keeps gaining
            // neighbours while later compounds are visited by the outer loop.
            c.neighbours().trimToSize();
            Collections.sort(c.neighbours());
        }
    }


    public void run()
        throws ClusteringException,IOException,
               SQLException, InvalidLicenseKeyException
    {
        startTime=System.currentTimeMillis();
        checkWeights();

        // run enforces the 32-bit multiple itself as well, so callers that configure the object
        // without main are also checked.
        if ((fpSize % 32) != 0)
            throw new ClusteringException(
                "Binary fingerprint size must be dividable by 32"
            );

        SpaceLoader loader;
        // A stream set through setInput takes priority; otherwise the SQL loader is used.
        if (input != null)
        {
            loader = new SpaceInputStream(input);
        } else
        {
            loader = db_input;
        }
        // The last argument is true only when id generation is off.
        space = loader.loadSpace(fpSize, dimensions, weights, !generateID);

        long minMemory = startMemory;
        System.currentTimeMillis();
        calcNeighbours(threshold);
        long endTime = System.currentTimeMillis();

        Iterator sit = space.iterator();
        while (sit.hasNext())
        {
            ACompoundInTheSpace c=(ACompoundInTheSpace)sit.next();
            // Each output line starts with the compound's id and then gives each neighbour as its
            // index plus one; for example, a neighbour at index 0 is written as 1.
            output.setInt(c.getId());
            Iterator nit = c.neighbours().iterator();
            while (nit.hasNext())
            {
                ACompoundInTheSpace neib=(ACompoundInTheSpace)nit.next();
                output.setInt(neib.getIndex()+1);
            }
            output.writeln();
        }


        endTime = System.currentTimeMillis();
    }


    public static void main(String[] args)
    {
        ConnectionHandler conh = null;

        long st = System.currentTimeMillis();

        // general parameters
        CLQ.Parameter verbose = null;

        // Starts empty so that option lookups still work when reading stored settings fails, since
        // that IOException is swallowed below.
        Properties p = new Properties();
        SettingsHandler settingsHandler = null;
        NearestNeighbors nn = new NearestNeighbors();

        try {
            settingsHandler = new SettingsHandler();
            p = settingsHandler.getSettings();
        } catch (IOException exc)
        {
        }

        // Stored properties supply defaults for options that name a property key, here the
        // fingerprint size and the threshold.
        CLQ clq=new CLQ(args,p);
        try
        {
            // Help prints and returns before any other option is read, so the remaining arguments
            // go unchecked.
            if (clq.lookup("-h", "--help", "", 1, false, false)!=null)
            {
                System.out.println(helptext);
                return;
            } else if ((verbose=clq.lookup("-v","--verbose","",1,false,false))
                                                    != null)
            {
                System.err.println(
                    "NNeib started at "+new java.util.Date());
                Runtime.getRuntime().gc();
                long startMemory = Runtime.getRuntime().freeMemory();
                System.err.println(
                    "Free memory at start: "+startMemory+" bytes ");
            }

            CLQ.Parameter inputfile = clq.lookup("-i", "--input", "", 2, false, false);
            CLQ.Parameter inputquery = clq.lookup("-q", "--query", "", 2, false, false);
            CLQ.Parameter genid = clq.lookup("-g", "--generate-id", "", 1, false, false);

            // Without -i or -q compounds are read from standard input, and giving both is rejected
            // as ambiguous.
            if ((inputfile == null) && (inputquery == null))
            {
                nn.setInput(System.in);
            } else
            {
                if ((inputfile != null) && (inputquery != null))
                    throw new ArgumentException("Ambiguous input");
                if (inputfile != null)
                    nn.setInput(inputfile.getString());
                else if (inputquery != null)
                {
                    // A database connection is opened only for query input.
                    conh = openConn(clq);
                    nn.setInput(conh, inputquery.getString());
                }
            }
            CLQ.Parameter dimensions =
                clq.lookup("-m", "--dimensions", "",
                           2, false, false
                );

            CLQ.Parameter fpsize = clq.lookup("-f", "--fingerprint-size",
                                              "fingerprint.size", 2, true, true
            );

            // For example, 512 passes, while 500 is rejected because 500 % 32 = 20.
            if (fpsize.getInt()%32!=0)
                throw new ArgumentException(
                    "Binary fingerprint size must be dividable by 32");

            int wnum = (dimensions != null) ? dimensions.getInt() : 0;

            // The lookup count grows with the dimension count, and one weight is then read per
            // descriptor.
            CLQ.Parameter pweights = clq.lookup(
                "-w", "--weights", "",
                wnum+1, false, false
            );

            // Each weight defaults to 1.0 when -w is absent, and with no dimensions the array is
            // empty.
            float[] weights = new float[wnum];
            for (int i=0;i<wnum;i++)
                weights[i] = (pweights != null) ?
                    (float)pweights.getDouble(i) : (float)1.0;

            CLQ.Parameter willett = clq.lookup("-willett","--willett","",
                                             1,false,false);

            CLQ.Parameter outputfile = clq.lookup("-o","--output","",
                                                  2,false,false);
            if (outputfile==null)
                nn.setOutput(System.out);
            else
                nn.setOutput(outputfile.getString());

            CLQ.Parameter threshold =
                clq.lookup("-t", "--threshold", 
                           "NearestNeighbors.threshold",
                           2, true, true
            );

            // Saves the settings as they stand after the lookups above.
            CLQ.Parameter store=clq.lookup("-s","--saveconf","",
                                           1,false,false);
            if (store != null)
                settingsHandler.save(p);
            // Any argument that no lookup consumed is reported as an error, so every accepted
            // option must be looked up before this call.
            String s = clq.notUsed();
            if (s != null)
                throw new beldetia.util.ArgumentException(
                    "Unknown or unnecessary parameter: " + s
                );

            nn.setDimensions((dimensions != null) ? dimensions.getInt() : 0);
            nn.setFpSize((fpsize != null) ? fpsize.getInt() : 0);
            nn.setWeights(weights);
            // Without a threshold 0 is used, so only compounds at distance 0 from each other
            // become neighbours.
            nn.setThreshold((threshold == null) ? 0 : (float)threshold.getDouble());

            nn.setIdGeneration(genid != null);

            nn.run();

            if (verbose != null)
            {
                System.err.println(
                    "NNeib finished at "+new java.util.Date()
                );
                System.err.println(
                    "Elapsed time: "+(nn.getElapsedTime()/1000)+" sec."
                );
            }
        } catch (InvalidLicenseKeyException exi)
        {
            // License errors print only their message, with no stack trace.
            System.err.println(exi.getMessage());
            System.exit(1);
        } catch (Throwable thr)
        {
            // A stack trace is printed only in verbose mode, unless the error has no message, in
            // which case it is always printed.
            if (thr.getMessage() != null) {
                System.err.println("Error: "+thr.getMessage());
                if (verbose != null)
                    thr.printStackTrace();
            } else {
                System.err.println("Unknown error");
                thr.printStackTrace();
            }
            System.exit(1);
        }
        // Exit status 0 is reached only when run returns normally.
        System.exit(0);
    }
}
