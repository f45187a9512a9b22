/*
 * Holds the settings of one calibration run (table, columns, search queries, options, primary-key
 * bounds and the two CostFactors being tuned) and keeps two cursors that pick the current query
 * and the current bound. Callers advance the cursors with the inc methods and read the current
 * pair with getQuery and getLessThanId.
 */
package beldetia.jchem.cartridge.costestim.calibra;

import beldetia.jchem.cartridge.costestim.CostFactors;
import beldetia.jchem.interop.core.InteropUtil;

/**
 * Data of the cost tuner.
 */
public class CalibData
{
   public String structTable = "plain_nci";
   public String pkCol = "id";
   public String structCol = "structure";
   public String[] queries = { "c1ccccc1", "Clc1ccccc1" };
   public String options = "t:s";
   public int[] lessThanIds = { 10000, 2000, 1000, 500, 100 };

   /**
    * Cursor into queries that starts at 0 and never moves past the last element; queries must be
    * non-empty, or getQuery and toString throw.
    */
   private int queryIndex;
   private int idIndex;
   
   /**
    * Held by reference, so a subclass's setCostFactor changes the very object the caller passed
    * in.
    */
   public CostFactors idxCosts;
   public CostFactors funcCosts;

   public CalibData(String structTable, String pkCol, String structCol,
                    String[] queries, String options, int[] lessThanIds, 
                    CostFactors idxCosts, CostFactors funcCosts)
   {
      this.structTable = structTable;
      this.pkCol = pkCol;
      this.structCol = structCol;
      this.queries = queries;
      this.options = options;
      this.lessThanIds = lessThanIds;
      this.idxCosts = idxCosts;
      this.funcCosts = funcCosts; 
   }

   public CalibData(String structTable, String pkCol, String structCol,
                    String queries, String options, String lessThanIds, 
                    CostFactors idxCosts, CostFactors funcCosts)
   {
      this.structTable = structTable;
      this.pkCol = pkCol;
      this.structCol = structCol;
      // A semicolon is the separator for both list strings.
      this.queries = InteropUtil.parseStringList(queries, ";");
      this.options = options;
      this.lessThanIds = InteropUtil.parseIntList(lessThanIds, ";");
      this.idxCosts = idxCosts;
      this.funcCosts = funcCosts;
   }

   public boolean incQueryIndex()
   {
      // Returns false and leaves the cursor on the last element once it is there; with three
      // queries it returns true twice, then false.
      if (queryIndex == queries.length - 1)
         return false;
      queryIndex++;
      return true;
   }

   public boolean incIdIndex()
   {
      if (idIndex == lessThanIds.length - 1)
         return false;
      idIndex++;
      return true;
   }
   
   public String getQuery()
   {
      return queries[queryIndex];
   }

   public int getLessThanId()
   {
      return lessThanIds[idIndex];
   }
   
   public String toString()
   {
      return "CalibData[" +
             "structTable=" + structTable + "," +
             "pkCol=" + pkCol + "," +
             "structCol=" + structCol + "," +
             "query=" + getQuery() + "," +
             "lessThanId=" + getLessThanId() + "]";
   }
}
