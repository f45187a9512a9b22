package beldetia.jchem.cartridge.costestim.calibra;

import beldetia.jchem.cartridge.costestim.CostFactors;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class IdxCalibrator extends Calibrator
{
   private static JCartLogger logger = JCartLogger.getLogger(IdxCalibrator.class);
   
   public IdxCalibrator(DbSession dbSession,
                         String structTable, String pkCol, String structCol, 
                         String queries, String options,
                         String lessThanIds, CostFactors idxCosts)
                         throws Exception
   {
      // Fixed function factors are used throughout this calibration; only idxCosts is tuned.
      super(dbSession, structTable, pkCol, structCol, queries, options, lessThanIds,
         idxCosts, 
         new CostFactors(1e12, 0, 10000.0));

      // The starting factors are sent before the constructor's first query run.
      setVolatileCostEstimation("COMPARE", idxCosts, calibData.funcCosts);

      getActualTime(); // initialization
   }
 
   protected int getPlannedTime() throws Exception
   {
      String sql = "delete from plan_table";
      PreparedStatement pstmt = this.getConnection().prepareStatement(sql);
      try
      {
         pstmt.execute();
      }
      finally
      {
         dbSession.close(null, pstmt);
      }

      String query = calibData.getQuery();
      String options = calibData.options;
      // Query and options are inlined as quoted literals; for example, options a'b become 'a''b'.
      sql = "explain plan for " + 
            "select count(*) " +
            "from " + calibData.structTable + " " +
            "where jc_compare(" + calibData.structCol + ", '" + escapeLiteral(query)
            + "', '" + escapeLiteral(options) + "') = 1";
      if (logger.isDebugEnabled())
         logger.debug("getPlannedTime: sql=" + sql + " (query=" + query + ", options=" + options);

      Statement stmt = getConnection().createStatement();
      try
      {
         stmt.execute(sql);
      }
      finally
      {
         stmt.close();
      }

      // Unlike FuncCalibrator, no check of domain index use is made here.
      return getTimeFromPlanTable();
   }

   // doubles single quotes so the value stays inside its SQL string literal
   private static String escapeLiteral(String value)
   {
      // Null stays null.
      return value == null ? null : value.replace("'", "''");
   }

   protected int getActualTime() throws Exception
   {
      // The first run is not timed; only the second run is measured, in truncated whole seconds.
      executeActualQuery();

      long start = System.currentTimeMillis();
      executeActualQuery();
      long end = System.currentTimeMillis();

      int actualTime = (int)((end - start) / 1000);
      if (logger.isDebugEnabled())
         logger.debug("actual time: " + actualTime + " sec(s)");
      return actualTime;
   }

   private void executeActualQuery() throws Exception
   {
      // Counts over the whole table; the current primary-key bound is not applied, so passes that
      // only change the bound repeat the same measurement.
      String sql = "select count(*) " +
                   "from " + calibData.structTable + " " +
                   "where jc_compare(" + calibData.structCol + ", ?, ?) = 1";
      if (logger.isDebugEnabled())
         logger.debug("getActualTime: sql=" + sql);

      ResultSet rset = null;
      PreparedStatement pstmt = this.getConnection().prepareStatement(sql);
      try
      {
         pstmt.setString(1, calibData.getQuery());
         pstmt.setString(2, calibData.options);

         rset = pstmt.executeQuery();
         if (!rset.next())
            throw new Exception("No row result set");
         rset.getInt(1); // Do nothing
         // Exactly one count row is expected; its value is thrown away.
         if (rset.next())
            throw new Exception("Too many rows in result set");
      }
      finally
      {
         dbSession.close(null, pstmt);
      }
   }

   /**
    * The tuned factor is the I/O cost of idxCosts.
    */
   protected double getCostFactor()
   {
      return calibData.idxCosts.getIoCost();
   }

   protected void setCostFactor(double param)
   {
      calibData.idxCosts.setIoCost(param);
   }

   protected void calcPlannerAdjustment() throws Exception
   {
   }
}
