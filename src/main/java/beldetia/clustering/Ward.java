/*
 * Performs Ward hierarchical clustering of compounds and writes cluster assignments, a
 * reciprocal-nearest-neighbour (RNN) merge list, statistics and Kelley indexes. run loads the
 * compounds into a ChemicalSpace and then gets the n-1 merges in one of two ways: it builds them
 * by following nearest-neighbour chains through RNN and createNewElement, or it reads a previously
 * written list back. It sorts the merges by Ward distance. It then prints the list, or replays the
 * smallest merges through joinCluster until the requested number of clusters remains. indexCalc
 * replays all merges with its own cluster table to score every level. main maps options to the
 * setters, picks a mode and calls run.
 */
package beldetia.clustering;

import beldetia.jchem.db.SettingsHandler;
import beldetia.jchem.version.VersionInfo;
import beldetia.util.ArgumentException;
import beldetia.util.CLQ;
import beldetia.util.ConnectionHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Ward class implements the Ward clustering method.
 */



public class Ward extends Common
{
  
  /** clustering and RNN list generation mode */
  public static final int RNN_AND_CLUSTERING = 0;

  /** RNN list generation mode only */
  public static final int ONLY_RNN = 1;

  /** clustering mode(input is the RNN list) */
  public static final int ONLY_CLUSTERING = 2;
    

  /**
   * Set in run from weights[0] when fpSize is non-zero, and 0 otherwise; it is passed to every
   * neighbour, Ward distance and centroid call.
   */
  private float fingerprintWeight = 0.0f;  // weight of binary property in distance calculation
  /**
   * Multiplies the cluster count n_c in the Kelley formula in indexCalc; nothing in this class
   * changes it from 1.
   */
  private float kelley_Weight = 1.0f; // weight of number of clusters in the Kelley index
  private boolean singletonsNegative = false; // clusters with only one compound get negative cluster ids
  private boolean showCentroid = false; // shows the centroid compound for each cluster
  /**
   * Number of clusters to cut the hierarchy at; main sets 0 when -c is absent, which also selects
   * ONLY_RNN mode.
   */
  private int clusterCount;
  /**
   * Holds the n input compounds at indices 0..n-1; in the RNN-building path each merge appends a
   * new element, so it ends with 2n-1 entries.
   */
  private ChemicalSpace space; // the whole chemical space
  /**
   * Null disables all Kelley output at the end of run.
   */
  private ResultProcessor indexStream = null;
  /**
   * One of RNN_AND_CLUSTERING, ONLY_RNN or ONLY_CLUSTERING; it chooses how run obtains and uses
   * the merge list.
   */
  private int mode = RNN_AND_CLUSTERING;
  /**
   * Set only in ONLY_CLUSTERING mode, wrapping input, and shared by both RNN-file loaders so the
   * distance block is read from where the id block ended.
   */
  private BufferedReader rnnInput = null;
  
  /**
  * Basic help message for ward.
  */
   private static final String helptext =
      "Ward " + VersionInfo.JCHEM_VERSION+ ", (C) 1999-2011 Example Labs" + lineSep +
      "Ward type clustring using the RNN approach." + lineSep + "Usage:" +
      lineSep + "  ward [options]" + lineSep + "" +
      lineSep + "" +
      "General options: " + lineSep +
      "  -h  --help                    this help message" + lineSep + 
      "  -d  --driver <JDBC driver>    JDBC driver" + lineSep +
      "  -u  --dburl <url>             URL of database" + lineSep +
      "  -l  --login <login>           login name" + lineSep +
      "  -p  --password <password>     password" + lineSep +
      "  -P  --proptable <table>       property table" + lineSep +
      "  -s  --saveconf                save settings into" + lineSep + "\"" + configFile + "\"" + lineSep + 
      ""+ lineSep + "" +
      "Input options (default: standard input):" + lineSep +
      "  -i  --input <filepath>        input file path (text file input)" + lineSep +
      "  -q  --query <sql>             SQL query for reading input " + lineSep +
      "                                (database input)" + lineSep + "" +
      lineSep +
      "" +
      "Output options (default: standard output):" + lineSep +
      "  -o  --output <filepath>       output file path (text file output)" + lineSep +
      "  -a  --statement <sql>         SQL statement for inserting results" + lineSep +
      "                                (database output)" + lineSep +
      "  -x  --central                 calculate and sign central objects" + lineSep +
      "  -y  --singlet                 singletons get negative cluster ids" + lineSep +
      "  -z  --statistics              print statistics" + lineSep +
      "  -Z  --only-statistics         print only statistics" + lineSep +
      "  -K  --Kelley <filepath>       print Kelley statistics into text file" + lineSep +
      "  -v  --verbose                 verbose output" + lineSep +
      ""+ lineSep + "" + 
      "Data properties" + lineSep + "" +
      "  -m  --dimensions <dim>        number of floating-point descriptors" + lineSep +
      "  -f  --fingerprint-size <bits> binary fingerprint size in bits" + lineSep +
      "                                fpsize should be a multiple of 32" + lineSep +
      "  -w  --weights <w1> <w2> ...   the weights of the floating-point descriptors" + lineSep +
      "  -g  --generate-id             generate id for each compound" + lineSep + "" +
      lineSep + "" + "Clustering parameter" + lineSep +
      "  -c  --cluster-count <count>   number of clusters to be generated " + lineSep +
      "  -C  --only-clustering         clusters are generated using input RNN list" + lineSep +
      "  If --cluster-count is not set, then RNN list is generated on output." + lineSep;

   /**
    * Database input: clearing the stream makes run fall back to db_input, a SpaceDBLoader over the
    * query.
    */
   public void setInput(ConnectionHandler conh, String querySQL) throws SQLException {
      input = null;
      db_input = new SpaceDBLoader(conh, querySQL);
   }

   /**
    * Each stream setter clears db_input; run uses the stream whenever input is non-null, so the
    * last setter called decides the source.
    */
   public void setInput(File file) throws FileNotFoundException {
      input = new FileInputStream(file);
      db_input = null;
   }

   public void setInput(String fileName) throws FileNotFoundException {
      input = new FileInputStream(fileName);
      db_input = null;
   }

   /**
    * main uses this for standard input when neither -i nor -q is given.
    */
   public void setInput(InputStream is) {
      input = is;
      db_input = null;
   }

   /**
    * Sets the flag which indicate to calculate central objects
    * for the clusters
    *
    * @param b flag true calculate and save, false do not calculate/save
    */
   public void setCentralShown(boolean b) {
      showCentroid = b;
   }

   /**
    * Returns with the flag which indicate to calculate central objects
    * for the clusters
    *
    * @return boolean flag which indicate to calculate central objects
    */
   public boolean getCentralShown() {
      return showCentroid;
   }

   /**
    * Sets the PrintStream where the Kelley statistic will be written
    * @param ps Stream
    */
   public void setKelleyStats(PrintStream ps) {
      // A null stream turns Kelley output off instead of wrapping null.
      if (ps != null) {
         indexStream = new ResultPrintStream(ps);
      } else {
         indexStream = null;
      }
   }
     
   /**
    * Sets the file where the Kelley statistic will be written
    * @param file File
    * @exception FileNotFoundException File not found
    */
   public void setKelleyStats(File file) throws FileNotFoundException {
      // Opening the file creates or truncates it here, before run; a FileNotFoundException is
      // passed on unchanged.
      if (file != null) {
         try {
            setKelleyStats(new PrintStream(new FileOutputStream(file)));
         } catch (FileNotFoundException e) {
            throw e;
         }
      } else {
         indexStream = null;
      }
   }
     
   /**
    * Sets the file where the Kelley statistic will be written
    * @param fileName File name
    * @exception FileNotFoundException File not found
    */
   public void setKelleyStats(String fileName) throws FileNotFoundException {
      // A null name clears the Kelley output, like the other overloads.
      if (fileName != null) {
         setKelleyStats(new File(fileName));
      } else {
         indexStream = null;
      }
   }

   /**
    * Sets singletons get negative cluster id.
    * Singleton is a cluster with only one element.
    * @param b boolean
    */
   public void setSingletonNegative(boolean b) {
      singletonsNegative = b;
   }

   /**
    * Returns true when singletons get negative cluster id.
    * @return boolean
    */
   public boolean isSingletonNegative() {
      return singletonsNegative;
   }

   /**
    * Read by run only outside ONLY_RNN mode; run performs n - count merges, e.g. 10 compounds and
    * count 3 give 7 merges.
    */
   public void setClusterCount(int count) {
      clusterCount = count;
   }

   public int getClusterCount() {
      return clusterCount;
   }

   /**
    * Takes one of the three mode constants; any other value takes the RNN-building path and then
    * clustering, since run only tests for ONLY_RNN and ONLY_CLUSTERING.
    */
   public void setMode(int mode) {
      this.mode = mode;
   }

   public int getMode() {
      return mode;
   }

   /**
    * One merge step: A and B are the two elements joined, C is the new element created for them,
    * and dist is the Ward distance between A and B; sorting an array of these orders merges by
    * increasing distance.
    */
   private class Distance implements Comparable {
      ACompoundInTheSpace A = null;
      ACompoundInTheSpace B = null;
      ACompoundInTheSpace C = null;
      float dist = 0;

      public Distance(ACompoundInTheSpace a, ACompoundInTheSpace b, ACompoundInTheSpace c, float d) {
         this.A = a;
         this.B = b;
         this.C = c;
         this.dist = d;
      }

      /**
       * Arrays.sort on the raw Comparable calls this overload, which casts and delegates;
       * comparing to anything other than a Distance throws ClassCastException.
       */
      public int compareTo(Object o) {
         return compareTo((Distance)o);
      }

      /**
       * Returns only the sign of the float difference, so small differences still order correctly,
       * e.g. 0.3 against 0.5 gives -1 rather than being lost to an int conversion.
       */
      public int compareTo(Distance o) {
         float d = this.dist - o.dist;
         if (d == 0) {
            return 0;
         } else {
            return (d > 0) ? 1 : -1; 
         }
      }

      /**
       * Uses the ids of A and B, not their indexes, e.g. 7-12:0.25.
       */
      public String toString() {
         return this.A.getId() + "-" + this.B.getId() + ":" + this.dist;  
      }
   }

   /**
    * Runs the clustering.
    * @exception ClusteringException an error occurred
    * @exception IOException IO error
    * @exception SQLException SQL error
    * @exception InvalidLicenseKeyException Invalid license key
    */
   public void run()
          throws ClusteringException, IOException, SQLException,
            InvalidLicenseKeyException {

      startTime = System.currentTimeMillis();

     checkWeights();

      // Repeats main's check so callers using the setters directly get the same rule; e.g. 1024
      // passes and 1000 is rejected.
      if (fpSize % 32 != 0) {
         throw new ClusteringException(
                      "Binary fingerprint size must be dividable by 32");
      }

      // Printing only statistics implies printing them.
      if (onlyStat) {
         statsNeeded = true;
      }

      // The fingerprint weight is the first entry of weights, e.g. fpSize 512 with weights {0.4,
      // 1, 1} gives 0.4; without a fingerprint it stays 0.
      fingerprintWeight = fpSize != 0 ? weights[0] : 0.0f;

      // The RNN list is written as plain numbers; the cast assumes output is a ResultPrintStream.
      if (mode == ONLY_RNN) {
         ((ResultPrintStream)output).setFormating(false);
      }

      final int basespaceNo;
      final Distance[] distances;
      
      // Reads the list from the stream in input, so this mode needs a stream source set through
      // setInput rather than a database query.
      if (mode == ONLY_CLUSTERING) {
         // the input is a previously generated RNN list
         rnnInput = new BufferedReader(new InputStreamReader(input));
         space = loadSpaceFromRNNFile(rnnInput);
         basespaceNo = space.size();

         // Merged placeholders are added to this copy, so space keeps only the n base compounds
         // and basespaceNo stays n.
         ChemicalSpace elements = (ChemicalSpace) space.clone();
         distances = loadDistancesFromRNNFile(rnnInput, elements);
      } else {
         SpaceLoader loader;
         // A non-null stream wins over db_input.
         if (input != null) {
            loader = new SpaceInputStream(input);
         } else {
            loader = db_input;
         }
   
         space = loader.loadSpace(fpSize, dimensions, weights, !generateID);
   
         // Each of the n-1 merges appends one element to space, so room for 2n is reserved up
         // front.
         space.ensureCapacity(space.size() * 2);
         basespaceNo = space.size();
         final int maxSpace = basespaceNo + basespaceNo - 1;
         final int[] counter = new int[1]; counter[0] = 0;
         ACompoundInTheSpace seed = null;
   
         // elements is the working set of elements not yet merged; space keeps everything ever
         // created, so indexes stay stable.
         ChemicalSpace elements = (ChemicalSpace) space.clone();
   
         // n compounds need exactly n-1 merges to reach one cluster, one Distance each; counter[0]
         // is the next free slot, kept in an array so the recursive RNN and createNewElement can
         // advance it.
         distances = new Distance[basespaceNo - 1];
         
         long ctime = System.currentTimeMillis();
         
         // The nearest-neighbour chain, built with the same weights, fingerprint size and
         // dimensions as the space.
         ChemicalSpace RNNChain = new ChemicalSpace(
                                             space.getWeights(),
                                             space.getFpsize(),
                                             space.getDim());
   
         // Each pass starts a new chain from the first remaining element; RNN returns when the
         // chain's root has been merged or only one element is left.
         while (elements.size() > 1) {
            ctime = System.currentTimeMillis();
            seed = (ACompoundInTheSpace) elements.elementAt(0);
            RNNChain.add(seed);
            RNN(seed, RNNChain, elements, distances, counter);
         }
   
         // Merges are found in chain order, not distance order; sorting puts them in increasing
         // Ward distance, so the first k merges give the level with n - k clusters.
         Arrays.sort(distances);
      }
      

      // Writes the two blocks that loadSpaceFromRNNFile and loadDistancesFromRNNFile read back:
      // one compound id per line, a blank separator line, then one line per merge with 1-based
      // indexes A B C and the distance.
      if (mode == ONLY_RNN) {
         for (int i=0; i<basespaceNo; i++) {
            ACompoundInTheSpace c=(ACompoundInTheSpace)space.elementAt(i);
            output.setInt(c.getId());
            output.writeln();
         }
         
         output.writeln();
         
         for (int i=0; i<distances.length; i++) {
            output.setInt(distances[i].A.getIndex() + 1);
            output.setInt(distances[i].B.getIndex() + 1);
            output.setInt(distances[i].C.getIndex() + 1);
            output.setFloat(distances[i].dist);
            output.writeln();
         }
      } else {
         // Indexed by the merged element's index minus n; joinCluster fills one slot per merge.
         WardCluster[] cluster = new WardCluster[distances.length];
         // Next cluster id, kept in a one-element array so joinCluster can advance it.
         int[] clid = new int[1]; 
         clid[0]=1;

         // Performs n - clusterCount merges, each leaving one cluster fewer; e.g. n = 10 and
         // clusterCount = 3 give distances.length 9 and i = 0..6, seven merges leaving three
         // clusters.
         for (int i=0; i<=distances.length - clusterCount; i++) {
            ACompoundInTheSpace a = distances[i].A;
            ACompoundInTheSpace b = distances[i].B;
            ACompoundInTheSpace c = distances[i].C;
            joinCluster(a, b, c, clid, cluster, basespaceNo);   
         }

         if (!onlyStat)
            output.printHeader(showCentroid);

         // Maps a cluster id minus 1 to its output number, numbered by first appearance while
         // compounds are scanned in input order; MIN_VALUE marks ids not yet seen. Ids stay within
         // n-1 because at most one is issued per merge.
         int[] clids = new int[basespaceNo - 1];
         for (int i=0; i<basespaceNo - 1; i++) {
            clids[i]=Integer.MIN_VALUE;
         }

         // Lists the reported clusters in output order, including singletons when they get
         // positive ids; clcounter is how many are stored.
         WardCluster[] clusters = new WardCluster[clusterCount];
         int clcounter = 0;
         // Next negative id for singletons, giving -1, -2, ... in input order.
         int sid = 1;
         for (int i=0; i<basespaceNo; i++) {
            ACompoundInTheSpace c=(ACompoundInTheSpace)space.elementAt(i);
            // A compound without a cluster is handled as a singleton in the else branch.
            WardCluster cl = (WardCluster)c.getCluster();
            if (cl != null) {
               int clindex = cl.getId()-1;
               if (clids[clindex]==Integer.MIN_VALUE) {
                  clusters[clcounter] = cl;
                  clids[clindex] = clcounter++;
               }
               if (!onlyStat)
                  if (showCentroid){
                     output.process(c.getId(), 
                                    clids[clindex]+1,
                                    cl.size(),
                                    c.equals(cl.getCentroid(
                                       fingerprintWeight)),
                                    c.neighbours().size()
                                    );

                  } else {
                     output.process(c.getId(), clids[clindex]+1, 
                                    cl.size(),
                                    c.neighbours().size()
                                    );
                  }
            } else {
               // With positive ids each singleton becomes its own one-member WardCluster with id
               // -1 and takes the next output number; with negative ids it is printed but not
               // stored, so the statistics omit it.
               if (!singletonsNegative) {
                  cl = new WardCluster(c, -1);
                  clusters[clcounter] = cl;
               }
               if (!onlyStat) {
                  if (showCentroid){
                     // A singleton is always its own centroid and has size 1.
                     output.process(c.getId(),
                                 (singletonsNegative)? -(sid++) : clcounter + 1, 
                                 1, 
                                 true, 
                                 c.neighbours().size());
                  } else {
                     output.process(c.getId(), 
                                    (singletonsNegative)? -(sid++) : clcounter + 1, 
                                    1, 
                                    c.neighbours().size());
                  }
               }
               if (!singletonsNegative) {
                  clcounter++;
               }
            }
         }


        // Prints every stored cluster with its output number and size, plus its centroid when
        // requested.
        if (statsNeeded) {
          statStream.println();
          statStream.println("STATISTICS");
          statStream.println();
          statStream.println("Number of objects = " + basespaceNo);
          statStream.println("Number of clusters = " + clusterCount);
          statStream.println();
          statStream.println(
                  "List of clusters" +
                  ((singletonsNegative) ? " (without singletons)" : "") + 
                  ":");
          statStream.println("clid\tsize" +(showCentroid ? "\tcentr" : ""));
          for (int i = 0; i < clcounter; i++) {
             WardCluster cl = clusters[i];
             int size = 0;
             size = cl.size();
             statStream.println((i + 1) + "\t" + size +
                 (showCentroid ? "\t" +
                  cl.getCentroid(fingerprintWeight) : ""));
          }
          statStream.println();
       }
      }

      if (indexStream != null) {
          // One slot per cluster count from 0 to n-1; indexCalc fills slot 0 with Float.MAX_VALUE
          // so it never wins the minimum.
          float[] kelleyIndex = new float[distances.length + 1];
          // These stay null, so indexCalc computes only the Kelley index and the three loops below
          // print nothing.
          float[] pointbis = null;
          float[] wb = null;
          float[] vrc = null;
  
          indexCalc(distances, basespaceNo, kelleyIndex, pointbis, wb, vrc);
        
          if (kelleyIndex != null) {
             // The optimal level is the cluster count with the smallest index; because the loop
             // keeps overwriting kelleymin, ties go to the largest count.
             float kelleyminValue = findmin(kelleyIndex);
             int kelleymin = -1;
             indexStream.writeHeader("Kelley Indexes for All Cluster Levels");
             indexStream.writeln();
             indexStream.writeHeader("level\tindex");
             for (int k = 1; k < kelleyIndex.length; k++) {
               indexStream.setInt(k);
               indexStream.setFloat(kelleyIndex[k]);
               indexStream.writeln();
               if (kelleyminValue == kelleyIndex[k]) {
                  kelleymin = k;
               }
             }
             indexStream.writeln();
             indexStream.writeHeader("Optimal number of clusters: " + kelleymin);
             indexStream.writeln();
          }
          if (pointbis != null) {
             for (int k = 1; k < pointbis.length; k++) {
                indexStream.setInt(k);
                indexStream.setFloat(pointbis[k]);
                indexStream.writeln();
             }
          }
          if (wb != null) {
             for (int k = 1; k < wb.length; k++) {
                indexStream.setInt(k);
                indexStream.setFloat(wb[k]);
                indexStream.writeln();
             }
          }
          if (vrc != null) {
             for (int k = 1; k < vrc.length; k++) {
                indexStream.setInt(k);
                indexStream.setFloat(vrc[k]);
                indexStream.writeln();
             }
          }
       }
   }

    // clid[0] is the next cluster id to assign, cluster holds the clusters
    // indexed by the joined element's index minus basespaceNo
    
    private int joinCluster(ACompoundInTheSpace a,
                             ACompoundInTheSpace b,
                             ACompoundInTheSpace c,
                             int[] clid,
                             WardCluster[] cluster,
                             int basespaceNo) {
        // Returns the change in the number of multi-member clusters: +1 when two base compounds
        // start a cluster, 0 when one joins an existing cluster, -1 when two clusters fuse.
        int cno = -1; // cluster no of current distance 
        int cdiff = 0;  // difference in cluster number (could be 1 or -1)
        int ano = -1; 
        int bno = -1;         

        // Merged element n+k lives in slot k; e.g. with n = 5, element 7 uses cluster[2].
        cno = c.getIndex() - basespaceNo;
            
        // Indexes below n are base compounds, so two of them start a new cluster with the next id.
        if ((a.getIndex() < basespaceNo) && (b.getIndex() < basespaceNo)) {
            cluster[cno] = new WardCluster(a, clid[0]++);
            cluster[cno].add(b); 
            cdiff++;    // only in this case  new cluster is created
         } else if (a.getIndex() < basespaceNo) {
            bno = b.getIndex() - basespaceNo;
            cluster[cno] = cluster[bno];
            cluster[cno].add(a); 
         } else if (b.getIndex() < basespaceNo) {
            ano = a.getIndex() - basespaceNo;
            cluster[cno] = cluster[ano];
            cluster[cno].add(b); 
         } else {
            // Both sides are merged: the cluster with the smaller id absorbs the other, and both
            // slots then point to it, so that id survives; e.g. ids 2 and 5 fuse into cluster 2.
            ano = a.getIndex() - basespaceNo;
            bno = b.getIndex() - basespaceNo;
            int id1 = cluster[ano].getId();
            int id2 = cluster[bno].getId();
            if (id1 < id2) {
               cluster[cno] = cluster[ano];
               cluster[cno].addAll(cluster[bno]);
               cluster[bno] = cluster[cno];
            } else {
               cluster[cno] = cluster[bno];
               cluster[cno].addAll(cluster[ano]);
               cluster[ano] = cluster[cno];
            }
            cdiff--;
         }
         
         cluster[cno].setCluster();
         return cdiff;
    }

   // Extends the nearest neighbour chain from cmp until a reciprocal
   // nearest neighbour pair is found, then merges that pair.
   private int RNN(ACompoundInTheSpace cmp,
                    ChemicalSpace RNNChain,
                    ChemicalSpace elements,
                    Distance[] distances,
                    int[] counter) {

      // Return protocol: -73 means the working set is down to one element, -1 tells the caller to
      // keep extending from its own element, and a merge returns the partner's index.
      int retID = -73;
      int cmpID = cmp.getIndex();

      do {
         // Neighbours are recalculated on every pass because merges further down the chain may
         // have replaced elements in the working set.
         cmp.calcNeighbours(elements, 5, fingerprintWeight);
         ACompoundInTheSpace cmpNN = 
                    cmp.getFirstNeighbour(elements, 5, fingerprintWeight);
         // If cmp's nearest neighbour is the element before it in the chain, the two are
         // reciprocal nearest neighbours and are merged at once.
         if ((RNNChain.size() > 1) &&
                 cmpNN == RNNChain.elementAt(RNNChain.size() - 2)) {
            createNewElement(cmp,
                     cmpNN,
                     space,
                     elements,
                     RNNChain,
                     distances,
                     counter);
            // The recursion level that owns the partner sees its own index come back and returns
            // -1 to its caller.
            return cmpNN.getIndex();
         }
         // Otherwise the chain grows by one element and the search continues from it.
         RNNChain.add(cmpNN);
         retID = RNN(cmpNN, RNNChain, elements, distances, counter);
         // This element has just been merged, so the level below it, whose element is still in the
         // working set, must resume; -1 makes that level loop and search again.
         if (cmpID == retID) return -1;
         // Any other value, including -73, is passed up unchanged.
         if (retID != -1) return retID;
      } while (elements.size() > 1);

      return -73;
   }

   private ACompoundInTheSpace createNewElement(ACompoundInTheSpace e1,
                                    ACompoundInTheSpace e2,
                                    ChemicalSpace sfull,
                                    ChemicalSpace sred,
                                    ChemicalSpace RNNChain,
                                    Distance[] dist,
                                    int[] counter) {
      final ACompoundInTheSpace newElement;
      // The new element gets the next index in the full space, so with n base compounds the first
      // merge creates index n, the second n+1, and so on.
      newElement = new ACompoundInTheSpace(sfull.size(), e1, e2);
      // The Ward distance is measured between the two parts before they are removed.
      Distance d = new Distance(e1, e2, newElement, 
                              e1.wardDistance(e2, fingerprintWeight));
      dist[counter[0]++] = d;
      // Replaces the pair by the new element in the working set and drops both from the chain, so
      // the element before them becomes the chain's top.
      sred.add(newElement);
      sred.removeElement(e1);
      sred.removeElement(e2);
      RNNChain.removeElement(e1);
      RNNChain.removeElement(e2);
      sfull.add(newElement);

      return newElement;
   }

   private static ChemicalSpace loadSpaceFromRNNFile(BufferedReader br) throws IOException {
      // Built without weights, fingerprint size or dimensions; only ids and positions are kept.
      ChemicalSpace space = new ChemicalSpace(null, 0, 0);
      int index=0;
      String line = null;

      // Reads until the blank separator line or end of input, leaving the reader at the first
      // merge line.
      while ((line = br.readLine()) != null && 
             !(line.equals(""))) {
         StringTokenizer st = new StringTokenizer(line);
         // Only the first token is used; the line's position becomes the compound's 0-based index.
         int id = Integer.parseInt(st.nextToken());
         ACompoundInTheSpace c = new ACompoundInTheSpace(index, id, null, 0, null);
         space.add(c);
         index++;
      }
      return space;
   }

   private Distance[] loadDistancesFromRNNFile(BufferedReader br,
                                               ChemicalSpace space)
                throws IOException {
      // Sized for n-1 merges from the n ids read before.
      Distance[] distances = new Distance[space.size() - 1];
      String line = null;
      int index = 0;
      
      while ((line = br.readLine()) != null && !(line.equals(""))) {
         StringTokenizer st = new StringTokenizer(line);
         int indexA = Integer.parseInt(st.nextToken()) - 1;
         int indexB = Integer.parseInt(st.nextToken()) - 1;
         int indexC = Integer.parseInt(st.nextToken()) - 1;
         float d = Float.parseFloat(st.nextToken());
         // The space is extended up to C's index so it can hold the merged element; A and B are
         // looked up as the space stands, so each must be a base compound or a C created by an
         // earlier line.
         if (space.size() <= indexC) {
            space.setSize(indexC + 1);
         }
         // Placeholder for the merged element with id -1; joinCluster uses only its index.
         ACompoundInTheSpace c = new ACompoundInTheSpace(indexC, -1, null, 0, null);
         space.set(indexC, c);
         Distance dist = new Distance(
                    (ACompoundInTheSpace)space.elementAt(indexA),
                    (ACompoundInTheSpace)space.elementAt(indexB),
                    c,
                    d);
         distances[index++] = dist;          
      }
      return distances;
   }

   private void indexCalc(Distance[] distances, 
                         int basespaceNo, 
                         float[] kelley, 
                         float[] pointbis,
                         float[] wb,
                         float[] vrc) {
                            // Only the Kelley branch allocates avg_spread, d_sum and clNo; run
                            // always passes a non-null kelley.
                            boolean KELLEY = kelley != null;
                            boolean POINTBIS = pointbis != null;
                            boolean WB = wb != null;
                            boolean VRC = vrc != null;
      int joinS = distances.length;    
      int Num_of_dist = basespaceNo * (basespaceNo - 1)/2;
      float spread = 0, d_com = 0, d_diff = 0, d_com_avg = 0, d_diff_avg = 0, stddev = 0;
      int n_com = 0, n_diff = 0;
      float[] avg_spread = null, d_sum = null;
      int[] clNo = null;

      // Its own cluster table and id counter, so the merges are replayed from scratch, independent
      // of the cut made in run.
      WardCluster[] cluster = new WardCluster[distances.length];
      int[] clid = new int[1]; 
      clid[0] = 1;
 
      if (KELLEY) {
         avg_spread = new float[joinS];
         d_sum = new float[joinS];
         clNo = new int[joinS];
         // Slot 0 (zero clusters) is never a real level; MAX_VALUE keeps it out of the minimum.
         kelley[0] = Float.MAX_VALUE;
      }
    
      int n_c = basespaceNo; // n_c actual number of clusters
        
      // Replays every merge in sorted order; before joining, it sums into d_sum[cno] the Ward
      // distances of all pairs formed by one member from each side.
      for (int k=0; k<joinS ; k++) {
         ACompoundInTheSpace a = distances[k].A;
         ACompoundInTheSpace b = distances[k].B;
         ACompoundInTheSpace c = distances[k].C;

         Iterator i = null, j = null;
         int ano = -1; 
         int bno = -1;         
         int cno = c.getIndex() - basespaceNo;
         
         // An iterator exists only for a side that is a merged element, and it is taken from that
         // side's cluster before the join changes it.
         if (a.getIndex() >= basespaceNo)
         {
            ano = a.getIndex() - basespaceNo;
            i = cluster[ano].iterator();
         }
         if (b.getIndex() >= basespaceNo)
         {
            bno = b.getIndex() - basespaceNo;
            j = cluster[bno].iterator();
         }
         
         if (i == null) {
             if (j == null) {
                         // distance between two single compounds
                d_sum[cno] = a.wardDistance(b, fingerprintWeight);
                n_com ++;
             } else {
                     // computing distance between a and cluster b
                while (j.hasNext()) {
                   ACompoundInTheSpace tmpb = (ACompoundInTheSpace)j.next();
                   d_sum[cno] += a.wardDistance(tmpb, fingerprintWeight);
                   n_com ++;
                }
             }
         } else {
             while (i.hasNext()) {
                 ACompoundInTheSpace tmpa = (ACompoundInTheSpace)i.next();
                 if (j == null) {
                     // computing distance between cluster a and b
                     d_sum[cno] += tmpa.wardDistance(b, fingerprintWeight);
                     n_com ++;
                 } else {
                     // computing between cluster distance
                     j = cluster[bno].iterator();
                     while (j.hasNext()) {
                        ACompoundInTheSpace tmpb = (ACompoundInTheSpace)j.next();
                        d_sum[cno] += tmpa.wardDistance(tmpb, fingerprintWeight);
                        n_com ++;
                    }

                 }
             }
         }

        // Clusters left after this merge: n - k - 1, e.g. with n = 5 that is 4 after the first
        // merge and 1 after the last.
        n_c = basespaceNo - k - 1;
        int cdiff = joinCluster(a, b, c, clid, cluster, basespaceNo);   
        if (KELLEY) {    
           // clNo counts multi-member clusters: 1 after the first merge, then adjusted by
           // joinCluster's return value.
           if (k == 0) 
               clNo[k] = 1;
           else 
               clNo[k] = clNo[k - 1] + cdiff;
           
           // spread is the sum, over clusters, of d_sum divided by cluster size; the new cluster's
           // term is added and the terms of the merged sides are removed.
           spread += d_sum[cno] / cluster[cno].size();

           if (i != null) {
               spread -= d_sum[ano] / cluster[ano].size();
           }
           if (j != null) {
               spread -= d_sum[bno] / cluster[bno].size();
           }
           // Average spread per multi-member cluster at this level.
           avg_spread[k] = spread / (float)clNo[k];
        }
        }
   
        if (KELLEY) {
            float min_d = findmin(avg_spread);
            float max_d = findmax(avg_spread);
        
            for (int k=0; k < joinS; k++) {
               n_c = basespaceNo - k - 1;
               // Rescales the average spread to the range 1..n-1 and adds kelley_Weight times the
               // cluster count; e.g. n = 5, normalised spread 0.5 and n_c = 2 give 3 * 0.5 + 1 + 2
               // = 4.5.
               kelley[n_c] = (basespaceNo - 2) * ((avg_spread[k] - min_d) / (max_d - min_d)) + 1 + kelley_Weight * n_c; 
            }
        }
    }
    private float findmin(float[] pool) {
         // Returns Float.MAX_VALUE for an empty array.
         float min = Float.MAX_VALUE;

         for (int i=0; i < pool.length; i++) {
               min = (pool[i] < min) ? pool[i] : min;
         }
         return min;
    }
    
     private float findmax(float[] pool) {
         // Starts from Float.MIN_VALUE, the smallest positive float, so the result is never below
         // that value; an empty array returns it.
         float max = Float.MIN_VALUE;

         for (int i=0; i < pool.length; i++) {
               max = (pool[i] > max) ? pool[i] : max;
         }
         return max;
    }

   /**
    * Standalone usage. For parameter list see help text of Ward.
    */
   public static void main(String[] args) {
      ConnectionHandler conh = null;
      long startTime = System.currentTimeMillis();
      CLQ.Parameter verbose = null;
      Properties p = new Properties();
      CLQ clq = new CLQ(args, p);
      SettingsHandler settingsHandler = null;

      // Stored settings replace the empty properties if they can be read; any failure is ignored
      // and p keeps its earlier value.
      try {
         settingsHandler = new SettingsHandler();
         p = settingsHandler.getSettings();
      } catch (Exception exc) {

      }

      try {
         // Help is checked first, so -h prints the text and returns before any other option is
         // validated.
         if (clq.lookup("-h", "--help", "",
                   1,
                   false, false) != null) {
            System.out.println(helptext);
            return;
         }

         SpaceLoader input = null;
         ResultProcessor output = null;
         BufferedReader rnnInput = null;
         ResultProcessor indexStream = null;

         Ward ward = new Ward();
         CLQ.Parameter clusterCount = 
               clq.lookup("-c", "--cluster-count", "",
                                 2, false, false);
         CLQ.Parameter onlyClustering = 
               clq.lookup("-C", "--only-clustering", "",
                                 1, false, false);
         CLQ.Parameter inputfile = 
               clq.lookup("-i", "--input", "",
                                 2, false, false);
         CLQ.Parameter inputquery = 
               clq.lookup("-q", "--query", "",
                                 2, false, false);
         CLQ.Parameter genid = 
               clq.lookup("-g", "--generate-id", "",
                                 1, false, false);
         // Exactly one input source is allowed: none means standard input, and giving both is an
         // error.
         if ((inputfile == null) && (inputquery == null)) {
            ward.setInput(System.in);
         } else if ((inputfile != null) && (inputquery != null)) {
            throw new ArgumentException("Ambiguous input");
         } else if (inputfile != null) {
            ward.setInput(inputfile.getString());
         } else if (inputquery != null) {
            conh = openConn(clq); 
            ward.setInput(conh, inputquery.getString());
         }

         CLQ.Parameter dimensions = null;
         CLQ.Parameter fpsize = null;
         // Descriptor layout options are read only when the input is raw data rather than an RNN
         // list, and -f must be a multiple of 32.
         if (onlyClustering == null) {
            dimensions =
               clq.lookup("-m", "--dimensions", "",
                                 2, false, false);
            fpsize =
               clq.lookup("-f", "--fingerprint-size", 
                                 "fingerprint.size", 2, true, true);
            if (fpsize.getInt() % 32 != 0) {
               throw new ArgumentException(
                      "Binary fingerprint size must be dividable by 32");
            }
         }

         // The -w lookup asks for wnum + 1 items; missing weights default to 1, e.g. -m 3 without
         // -w gives {1, 1, 1}.
         int wnum = (dimensions != null) ? dimensions.getInt() : 0;
         CLQ.Parameter pweights = 
               clq.lookup("-w", "--weights", "",
                                 wnum + 1, false, false);
         float[] weights = new float[wnum];
         for (int i=0; i < wnum; i++) {
            weights[i] = (pweights != null) ? (float)pweights.getDouble(i) : 1.0f;
         }

         CLQ.Parameter centroid = null;
         CLQ.Parameter stat = null;
         CLQ.Parameter onlyStat = null;
         CLQ.Parameter singletonsNegative = null;
         // Statistics and singleton options are looked up only when a cluster count is given.
         if (clusterCount != null) {
            stat = clq.lookup("-z", "--statistics", "", 1, false, false);
            onlyStat = clq.lookup("-Z", "--only-statistics", "",
                               1, false, false);
            singletonsNegative = clq.lookup("-y", "--singlet", "",
                               1, false, false);
         }
         if (onlyClustering == null) {
            centroid = clq.lookup("-x", "--central", "",
                               1, false, false);
         }
         CLQ.Parameter outputfile =  clq.lookup("-o", "--output", "",
                                    2, false, false);
         CLQ.Parameter outputquery =  clq.lookup("-a", "--statement", "",
                                    2, false, false);
         CLQ.Parameter index =  clq.lookup("-K", "--Kelley", "",
                                    2, false, false);
         CLQ.Parameter pKelleyWeight =  clq.lookup("-W", "--KelleyWeight", "",
                                    2, false, false);

         verbose =  clq.lookup("-v", "--verbose", "",
                                       1, false, false);

         // Opens the Kelley file now, before the output is set and before run.
         if (index != null) ward.setKelleyStats(index.getString());

         if ((outputfile == null) && (outputquery == null)) {
            ward.setOutput(System.out);
         } else if ((outputfile != null) && (outputquery != null)) {
            throw new ArgumentException("Ambiguous output");
         } else if (outputfile != null) {
            ward.setOutput(outputfile.getString());
         } else if (outputquery != null) {
            // Reuses the connection opened for a query input, so input and output share one
            // database connection.
            if (conh == null) conh = openConn(clq); 
            ward.setOutput(conh.getConnection(), outputquery.getString());
         }

         CLQ.Parameter store =
                  clq.lookup("-s", "--saveconf", "", 1, false, false);

         if (store != null) {
            settingsHandler.save(p);
         }

         // Rejects any leftover option by name before any work starts.
         String s = clq.notUsed();
         if (s != null) {
            throw new ArgumentException("Unknown or unnecessary parameter: " + s);
         }

         if (verbose != null) {
            System.err.println("Ward started at " + new Date());
         }

         // A missing -m or -f means no descriptors or no fingerprint.
         ward.setDimensions((dimensions != null) ? dimensions.getInt() : 0);
         ward.setFpSize((fpsize != null) ? fpsize.getInt() : 0);
         ward.setWeights(weights);
         ward.setClusterCount((clusterCount == null) ? 0 : clusterCount.getInt());
         ward.setCentralShown((centroid != null) );
         ward.setSingletonNegative((singletonsNegative != null) );
         ward.setStatNeeded((stat != null) );
         ward.setOnlyStat((onlyStat != null) );
         ward.setIdGeneration((genid != null) );
         
         // No -c always means ONLY_RNN, even when -C is given; -C takes effect only together with
         // -c.
         if (clusterCount == null) {
            ward.setMode(ONLY_RNN);
         } else if (onlyClustering != null) {
            ward.setMode(ONLY_CLUSTERING);
         } else {
            ward.setMode(RNN_AND_CLUSTERING);
         }
        
         ward.run();

         if (verbose != null) {
            System.err.println("Ward finished at " + new Date());
            System.err.println("Elapsed time: " + (System.currentTimeMillis() -
                               startTime) / 1000 + " sec.");
         }

      } catch (InvalidLicenseKeyException exi) {
         // A licence error prints only its message; other errors print their message, with a stack
         // trace under -v, and always print the trace when there is no message.
         System.err.println(exi.getMessage());
      } catch (Throwable thr) {
         if (thr.getMessage() != null) {
            System.err.println("Error: " + thr.getMessage());
            if (verbose != null) {
               thr.printStackTrace();
            }
         } else {
            System.err.println("Unknown error");
            thr.printStackTrace();
         }
      }
   }

}
