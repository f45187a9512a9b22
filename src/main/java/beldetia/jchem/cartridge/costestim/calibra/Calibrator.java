/*
 * Tunes one cost factor of the COMPARE operator. For each query and primary-key bound it measures
 * the real run time, then lets a FineTuner try candidate values through test, which sets the
 * candidate as volatile cost factors and reads back the planner's estimated time. Subclasses
 * choose which factor is tuned and how actual and planned times are measured, while the shared
 * helpers here read plan_table and send the factors either through a PL/SQL call or directly.
 * calibrateAndStore runs the index calibration and then the function calibration and saves all six
 * factors as one master property; main does the same from the command line.
 */
package beldetia.jchem.cartridge.costestim.calibra;

import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.costestim.CostFactors;
import beldetia.jchem.cartridge.costestim.JcOptCosts;
import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Compare oracle cost factors for one fts index and one Compare operator.
 */
public abstract class Calibrator implements TuningDataTester
{
   private static JCartLogger logger = JCartLogger.getLogger(Calibrator.class);

   public static final double DEFAULT_NETWORK_COST = 1000.0;

   protected DbSession dbSession;
   /**
    * Shared with subclasses: its cursors decide which query and bound the measurements use, and
    * its CostFactors objects receive the tuned value.
    */
   protected CalibData calibData;
   
   public Calibrator(DbSession dbSession, 
                     String structTable, String pkCol, String structCol,
                     String queries, String options, String lessThanIds, 
                     CostFactors idxCosts, CostFactors funcCosts)
                     throws Exception
   {
      this.dbSession = dbSession;
      calibData = new CalibData(
         structTable, pkCol, structCol, 
         queries, options, lessThanIds,
         idxCosts, funcCosts);
   }

   public void calibrate() throws Exception
   {
      TuningData tuningResult = null;
      // The || short-circuits, so the bound cursor is advanced first; once it sits on the last
      // bound, each further pass advances the query instead and keeps that last bound. With the
      // defaults (five bounds, two queries) this gives six passes: the first query with 10000,
      // 2000, 1000, 500 and 100, then the second query with 100.
      do
      {
         // Each pass measures the real time for the current query and bound, and starts tuning
         // from whatever factor value the previous pass left behind.
         int at = getActualTime();
         TuningTarget tt = new TuningTarget(at, 1);
         TuningData startData = new TuningData(getCostFactor(), -1);
         FineTuner fineTuner = new FineTuner(tt, startData, this);
         tuningResult = fineTuner.tune();
         record(tuningResult);
      }
      while (calibData.incIdIndex() || calibData.incQueryIndex());

      // Only the result of the last pass becomes the final factor; earlier passes are only logged
      // by record.
      setCostFactor(tuningResult.param);
   }

   protected abstract void setCostFactor(double param);
   protected abstract double getCostFactor();
   
   protected abstract int getActualTime() throws Exception;
   protected abstract int getPlannedTime() throws Exception;

   /**
    * Rejects candidates above 1e21, stores the candidate in the tuned CostFactors through the
    * subclass, then sends both the index and the function factors for COMPARE.
    */
   private void setVolatileCostEstimation(double newCost) 
      throws Exception
   {
      if (newCost > 1e21)
         throw new Exception("new cost to high: " + newCost);

      setCostFactor(newCost);

      setVolatileCostEstimation("COMPARE", calibData.idxCosts, calibData.funcCosts);
   }
   
   /**
    * Applies the candidate held in tuningData.param and writes the resulting planned time into
    * tuningData.result.
    */
   public void test(TuningData tuningData) throws Exception
   {
      double newCost = tuningData.param;
      setVolatileCostEstimation(newCost);
      tuningData.result = getPlannedTime();
   }
   
   /** 
    * Chech whether the plan table contains a line at operation
    * starting with the string "DOMAIN INDEX" or not. If it does not 
    * matches the expectation exception is thrown containing 
    * access_predicates for troubleshooting.
    * 
    * @param require whether the plan table is expected to contain such a line
    * @throws Exception if plan table contain something else than expected
    */
   protected void checkDomainIdxScanInPlan(boolean require) throws Exception
   {
      String sql = "select operation, access_predicates from plan_table";
      
      ResultSet rset = null;
      PreparedStatement pstmt = getConnection().prepareStatement(sql);
      try
      {
         String operation;
         String accessPredicates = null;
         boolean found = false;
         rset = pstmt.executeQuery();
         while (rset.next())
         {
            operation = rset.getString("operation");
            accessPredicates = rset.getString("access_predicates");
            if (logger.isDebugEnabled())
               logger.debug("Plan table check: " +
                  "operation=" + operation + ", " +
                  "access_predicates=" + accessPredicates);
            // Stops at the first operation starting with DOMAIN INDEX. Without a match every row
            // is read, so the message carries the last row's access_predicates, or null if the
            // table is empty.
            if (operation.startsWith("DOMAIN INDEX"))
            {
               found = true;
               break;
            }
         }
         // Fails both when a required index scan is absent and when an unwanted one is present.
         if (require != found)
            throw new Exception("Incorrect domain index status: " +
                found + ": " + accessPredicates );
      }
      finally
      {
         dbSession.close(rset, pstmt);
      }
   }

   protected int getTimeFromPlanTable() throws Exception
   {
      String sql = "select time from plan_table where id = 0";
      ResultSet rset = null;
      PreparedStatement pstmt = getConnection().prepareStatement(sql);
      try
      {
         rset = pstmt.executeQuery();
         // Exactly one root row with id 0 must exist, which is why the subclasses clear plan_table
         // before each explain plan.
         if (!rset.next())
            throw new Exception("No appropriate row in plan table");
         int pt = rset.getInt(1);
         if (rset.next())
            throw new Exception("Too many rows in plan table with id = 0");
         if (logger.isDebugEnabled())
            logger.debug("Planned time: " + pt + " sec(s)");
         return pt;
      }
      finally
      {
         dbSession.close(rset, pstmt);
      }
   }

   private void record(TuningData td) throws Exception
   {
      logger.info(calibData + ": " + td);
   }

   // //////////
   // helpers
   // //////////
   
   protected Connection getConnection() throws SQLException
   {
      return dbSession.getConnection();
   }

   // ////////////////////////
   // pl sql calls     
   // ////////////////////////

   void setVolatileCostEstimation(String opName, 
                                  CostFactors idxCosts, CostFactors funcCosts)
            throws Exception
   {
      // Unpacks both objects into six values in the order index cpu, io, network, then function
      // cpu, io, network.
      setVolatileCostEstimation(
         opName, 
         idxCosts.getCpuCost(), idxCosts.getIoCost(), idxCosts.getNetworkCost(),
         funcCosts.getCpuCost(), funcCosts.getIoCost(), funcCosts.getNetworkCost());
   }

   void setVolatileCostEstimation(String opName, 
                                  double idxCpuCost, double idxIoCost, double idxNetCost,
                                  double funcCpuCost, double funcIoCost, double funcNetCost)
            throws Exception
   {
      // A client-side session goes through the jchem_opti_pkg procedure on the server; any other
      // session calls JcOptCosts directly.
      if (dbSession instanceof ClientSideSession)
      {
         String sql = 
            "call jchem_opti_pkg.set_volatile_cost_factors(?, ?, ?, ?, ?, ?, ?)";
         if (logger.isDebugEnabled())
            logger.debug("setting volatile cost estimations: sql=" + sql);
         PreparedStatement pstmt = dbSession.prepareStatement(sql);
         try
         {
            // The placeholder order must match the procedure call: the operator name first, then
            // the six factors in the order unpacked above.
            int paramIdx = 1;
            pstmt.setString(paramIdx++, opName);
            pstmt.setDouble(paramIdx++, idxCpuCost);
            pstmt.setDouble(paramIdx++, idxIoCost);
            pstmt.setDouble(paramIdx++, idxNetCost);
            pstmt.setDouble(paramIdx++, funcCpuCost);
            pstmt.setDouble(paramIdx++, funcIoCost);
            pstmt.setDouble(paramIdx++, funcNetCost);
            pstmt.execute();
         }
         finally
         {
            dbSession.close(null, pstmt);
         }
      }
      else
         JcOptCosts.setVolatileCostEstimation(
            opName,
            idxCpuCost, idxIoCost, idxNetCost,
            funcCpuCost, funcIoCost, funcNetCost);
   }

   // ///////////////////////
   // special static methods
   // ///////////////////////

   public static void calibrateAndStore(
                     DbSession dbSession, 
                     JcMetaDataFunctions metaData,
                     String structTable, String pkCol, String structCol,
                     String queries, String options, String lessThanIds, 
                     CostFactors idxCosts, CostFactors funcCosts)
                     throws Exception
   {
      // Index tuning runs first. Each calibrator mutates the CostFactors object passed to it, so
      // after both runs idxCosts and funcCosts hold the tuned values that are read below.
      Calibrator c = new IdxCalibrator(dbSession, 
         structTable, pkCol, structCol, queries, options, 
         lessThanIds, idxCosts);
      c.calibrate();

      c = new FuncCalibrator(dbSession, 
         structTable, pkCol, structCol, queries, options, 
         lessThanIds, funcCosts);
      c.calibrate();

      // Stored as six semicolon-separated numbers, index cpu, io, network then function cpu, io,
      // network; for example 1.0;2.0;3.0;4.0;5.0;6.0.
      metaData.setMasterProperty(
         null, "cost.factors.COMPARE.default",
         idxCosts.getCpuCost() + ";" 
         + idxCosts.getIoCost() + ";"
         + idxCosts.getNetworkCost() + ";"
         + funcCosts.getCpuCost() + ";"
         + funcCosts.getIoCost() + ";"
         + funcCosts.getNetworkCost());
   }

   // /////////////////////////////
   // Command line / debug
   // /////////////////////////////   
   /**
    * Create connection to oracle server.
    */
   private static Connection createTestConnection(
      String host, int port, String dbName,
      String userName, String password)
      throws Exception
   {
      // Builds a thin-driver URL of the form host:port:dbName; autocommit is turned off on the
      // returned connection.
      String url = "jdbc:oracle:thin:@" + host + ":" + port + ":" + dbName;
      Class.forName("oracle.jdbc.OracleDriver");
      System.err.println("Connecting to " + url + "...");
      Connection conn = DriverManager.getConnection(url, userName, password);
      conn.setAutoCommit(false);
      return conn;
   }

   private static void setLogLevelOnConnection(
      DbSession dbSession, String logger, int level) throws Exception
   {
      PreparedStatement pstmt = dbSession.prepareStatement(
         "call jcart_logger.set_log_level(?, ?)");
      try
      {
         pstmt.setString(1, logger);
         pstmt.setInt(2, level);
         pstmt.execute();
      }
      finally
      {
         dbSession.close(null, pstmt);
      }
   }

   private static void setCursorSharingOnConnection(
      DbSession dbSession, String csMode) throws Exception
   {
      PreparedStatement pstmt = dbSession.prepareStatement(
         "alter session set cursor_sharing = " + csMode);
      try
      {
         pstmt.execute();
      }
      finally
      {
         dbSession.close(null, pstmt);
      }
   }

   public static void main(String[] args)
   {
      // The order of these names is the positional order read below, so a properties file and an
      // 18-argument command line fill the same slots.
      final String[] propNames
         = new String[]{
         "db.host", "db.port", "db.name", 
         "db.user", "db.password", "struct.table",
         "pk.col", "struct.col", "search.queries",
         "search.options", "less.than.ids",
         "idx.cpu.cost", "idx.io.cost", "idx.net.cost",
         "func.cpu.cost", "func.io.cost", "func.net.cost",
         "mode"};

      try
      {
         // A single argument is taken as the path of a properties file; any property missing from
         // it becomes null in its slot.
         if (args.length == 1)
         {
            Properties props = new Properties();
            InputStream inStream = new FileInputStream(args[0]);
            try
            {
               props.load(inStream);
            }
            finally
            {
               inStream.close();
            }

            args = new String[propNames.length];
            for (int i = 0; i < propNames.length; i++)
               args[i] = props.getProperty(propNames[i]);
         }

         int argIdx = 0;
         String host = args[argIdx++];
         int port = Integer.parseInt(args[argIdx++]);
         String dbName = args[argIdx++];
         String userName = args[argIdx++];
         String password = args[argIdx++];
         String structTable = args[argIdx++];
         String pkCol = args[argIdx++];
         String structCol = args[argIdx++];
         String queries = args[argIdx++];
         String options = args[argIdx++];
         String lessThanIds = args[argIdx++];
         double idxCpuCost = Double.parseDouble(args[argIdx++]);
         double idxIoCost = Double.parseDouble(args[argIdx++]);
         double idxNetCost = Double.parseDouble(args[argIdx++]);
         double funcCpuCost = Double.parseDouble(args[argIdx++]);
         double funcIoCost = Double.parseDouble(args[argIdx++]);
         double funcNetCost = Double.parseDouble(args[argIdx++]);
         String mode = args[argIdx++];

         // The mode (both, idx or func) picks which calibrators run; any other value throws before
         // a connection is opened.
         boolean doIndex = false;
         boolean doFunc = false;
         if (mode.equals("both"))
         {
            doIndex = true;
            doFunc = true;
         }
         else if (mode.equals("idx"))
            doIndex = true;
         else if (mode.equals("func"))
            doFunc = true;
         else
            throw new IllegalArgumentException("Unexpected mode: " +
                                               mode);
            
         JCartLogger.setLevel("beldetia.jchem.cartridge.costestim", 3);
         DbSession css = new ClientSideSession(
            createTestConnection(host, port, dbName, userName, password));

         setLogLevelOnConnection(css, "beldetia", 3);
         setCursorSharingOnConnection(css, "similar");

         // Both objects are built even when only one side is tuned, so the printed statement
         // always holds all six factors, with the untuned ones as given.
         final CostFactors idxCosts = 
            new CostFactors(idxCpuCost, idxIoCost, idxNetCost);
         final CostFactors funcCosts = 
            new CostFactors(funcCpuCost, funcIoCost, funcNetCost);

         Calibrator c;
         if (doIndex)
         {
            c = new IdxCalibrator(css, 
               structTable, pkCol, structCol, queries, options, 
               lessThanIds, idxCosts);
            c.calibrate();
         }

         if (doFunc)
         {
            c = new FuncCalibrator(css, 
               structTable, pkCol, structCol, queries, options, 
               lessThanIds, funcCosts);
            c.calibrate();
         }

         // The statement is only printed, not executed; it uses the same property name and
         // six-value format that calibrateAndStore stores.
         String cmdString = "update jc_idx_property set prop_value = '"
                            + idxCosts.getCpuCost() + ";" 
                            + idxCosts.getIoCost() + ";"
                            + idxCosts.getNetworkCost() + ";"
                            + funcCosts.getCpuCost() + ";"
                            + funcCosts.getIoCost() + ";"
                            + funcCosts.getNetworkCost() + "' "
                            + "where prop_name = 'cost.factors.COMPARE.default'";
         System.out.println(cmdString);
      }
      catch (Throwable tbl)
      {
         // Any failure, including a bad argument, only prints a stack trace.
         tbl.printStackTrace();
      }
   }
}
