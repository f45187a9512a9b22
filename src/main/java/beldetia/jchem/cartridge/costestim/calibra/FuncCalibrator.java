/*
 * Calibrates the function-side CPU cost of COMPARE by running jc_compare over the rows whose
 * primary key is below the current bound, while the index costs stay at fixed values. The planned
 * time comes from explaining the same query, and that plan must not use a domain index scan.
 */
package beldetia.jchem.cartridge.costestim.calibra;

import beldetia.jchem.cartridge.costestim.CostFactors;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class FuncCalibrator extends Calibrator
{
   private static JCartLogger logger = JCartLogger.getLogger(FuncCalibrator.class);
   
   public FuncCalibrator(DbSession dbSession,
                         String structTable, String pkCol, String structCol, 
                         String queries, String options,
                         String lessThanIds, CostFactors funcCosts)
                         throws Exception
   {
      // Fixed index factors are used throughout this calibration; only funcCosts is tuned.
      super(dbSession, structTable, pkCol, structCol, queries, options, lessThanIds,
         new CostFactors(100000, 10000, 10000.0), 
         funcCosts);
   }
 
   protected int getPlannedTime() throws Exception
   {
      // Clears earlier plans so that getTimeFromPlanTable finds a single row with id 0.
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

      sql = "explain plan for " + 
            getSelect(); 
      if (logger.isDebugEnabled())
         logger.debug("getPlannedTime: sql=" + sql);
      pstmt = getConnection().prepareStatement(sql);
      try
      {
         int paramIdx = 1;
         // The bind order follows getSelect: bound, query, options.
         pstmt.setInt(paramIdx++, calibData.getLessThanId());
         pstmt.setString(paramIdx++, calibData.getQuery());
         pstmt.setString(paramIdx++, calibData.options);
         pstmt.execute();
      }
      finally
      {
         dbSession.close(null, pstmt);
      }

      // Requires the absence of a domain index scan, so the estimate comes from the plan without
      // the index.
      checkDomainIdxScanInPlan(false);

      return getTimeFromPlanTable();
   }

   protected int getActualTime() throws Exception
   {
      String sql = getSelect();
      if (logger.isDebugEnabled())
         logger.debug("getActualTime: sql=" + sql);

      ResultSet rset = null;
      PreparedStatement pstmt = this.getConnection().prepareStatement(sql);
      try
      {
         int paramIdx = 1;
         pstmt.setInt(paramIdx++, calibData.getLessThanId());
         pstmt.setString(paramIdx++, calibData.getQuery());
         pstmt.setString(paramIdx++, calibData.options);

         long start = System.currentTimeMillis();
         rset = pstmt.executeQuery();
         // Exactly one count row is expected; its value is read and thrown away, because only the
         // elapsed time matters.
         if (!rset.next())
            throw new Exception("No row result set");
         rset.getInt(1); // Do nothing
         if (rset.next())
            throw new Exception("Too many rows in result set");
         long end = System.currentTimeMillis();
         // Whole seconds, truncated: 1999 ms gives 1, and anything under a second gives 0.
         int actualTime = (int)((end - start) / 1000);
         if (logger.isDebugEnabled())
            logger.debug("actual time: " + actualTime + " sec(s)");
         return actualTime;
      }
      finally
      {
         dbSession.close(null, pstmt);
      }
   }

   private String getSelect()
   {
      // The inner select limits rows to pkCol below the bound before the outer filter calls
      // jc_compare, so a smaller bound means fewer calls.
      return "select count(*) from (" +
             "select " + calibData.structCol + " " +
             "from " + calibData.structTable + " " +
             "where " + calibData.pkCol + " < ?) a " + 
             "where jc_compare(" + calibData.structCol +  ", ?, ?) = 1";
   }

   private String getBasicSelect()
   {
      return "select count(" + calibData.structCol + ") " +
             "from " + calibData.structTable + " " +
             "where " + calibData.pkCol + " < ?";
   }

   /**
    * The tuned factor is the CPU cost of funcCosts; it is read to start each pass and written for
    * each candidate.
    */
   protected double getCostFactor()
   {
      return calibData.funcCosts.getCpuCost();
   }

   protected void setCostFactor(double param)
   {
      calibData.funcCosts.setCpuCost(param);
   }
}
