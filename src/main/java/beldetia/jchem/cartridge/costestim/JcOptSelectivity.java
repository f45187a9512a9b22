/*
 * Estimates how selective a cartridge search operator will be, as a percentage of the rows in the
 * operator's index table. The public getSelectivity entry points log their arguments and wrap
 * getSelectivity0. getSelectivity0 finds the index for the column and picks an estimator from the
 * operator name. Substructure and similarity estimates run a real hit count through JFunctions and
 * divide it by num_rows from ALL_TABLES. Exact-match estimates use CD_HASH column statistics and
 * may also count the rows that share the query's hash code, MATCHCOUNT and EVALUATE get a fixed
 * default, and unsupported operators or search types yield -1.
 */
package beldetia.jchem.cartridge.costestim;

import beldetia.jchem.cartridge.JCFunctionsBlob;
import beldetia.jchem.cartridge.JCartDml;
import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.rmi.Dml;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.InsertReqData;
import beldetia.jchem.cartridge.tunnel.InsertRespData;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.util.CxOptions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.sql.BLOB;

public class JcOptSelectivity {

   private static final JCartLogger logger = JCartLogger.getLogger(JcOptSelectivity.class);

   /**
    * Blocks instantiation, because every member of the class is static.
    */
   private JcOptSelectivity() {
   }
   
   
   /**
    * Resolves the qualified name of the index table and splits it at the first dot into {owner,
    * table}, both upper-cased so they match dictionary views; for example "scott.idx_t" gives
    * {"SCOTT", "IDX_T"}.
    */
   private static String[] getIdxTableOwnerAndName(String idxSchema, String idxName, String idxPartition) throws Exception {
      String owner = null;
      String tableName = null;
      String idxTableQName = JcMetaDataFunctions.getJspInstance().getIdxTableQName(idxSchema, idxName, idxPartition, true);
      int dotPos = idxTableQName.indexOf('.');
      if (dotPos == -1) {
         // An unqualified name is taken to belong to the session's real user.
         owner = JavaStoredProcSession.instance().getRealUser();
         tableName = idxTableQName.toUpperCase();
      } else {
         owner = idxTableQName.substring(0, dotPos).toUpperCase();
         tableName = idxTableQName.substring(dotPos + 1).toUpperCase(); 
      }
      return new String[] {owner, tableName};
   }
   
   /**
    * Get the numRows column of ALL_TABLES for the index table
    */
   public static int getNumRows(String idxSchema, String idxName, String idxPartition) throws Exception {
      // Returns the num_rows statistic from the data dictionary, so the value reflects gathered
      // statistics rather than a live count.
      String[] ownerAndName = getIdxTableOwnerAndName(idxSchema, idxName, idxPartition);
      String owner = ownerAndName[0];
      String tableName = ownerAndName[1];
      ResultSet rset = null;
      String sql = "select num_rows from all_tables where owner = ? and table_name = ?";
      // The statement is prepared before the try, so the finally can close both it and the result
      // set, which may still be null.
      PreparedStatement pstmt = JavaStoredProcSession.instance().prepareStatement(sql);
      try {
         pstmt.setString(1, owner);
         pstmt.setString(2, tableName);
   
         rset = pstmt.executeQuery();
         // A missing ALL_TABLES row means the index table is not visible to this session, so the
         // method throws instead of returning a count.
         if (!rset.next()) {
            throw new Exception("No index table: " + owner + "." + tableName);
         }
         // The Oracle NUMBER column arrives as a BigDecimal and is narrowed to int.
         int numRows = rset.getBigDecimal(1).toBigInteger().intValue();
         if (logger.isDebugEnabled()) {
            logger.debug("getNumRows: numRows=" + numRows);
         }
         return numRows;
      } finally {
         JavaStoredProcSession.instance().close(rset, pstmt);
      }
   }

   /**
    * External interface for getting operator selectivity with a BLOB query.
    * 
    * Converts the query to a string and calls the string variant.
    */
   public static float getSelectivity(String opSchema, String opName, String tableSchema, String tableName, String tableCol,
         String tablePartLower, String tablePartUpper, String predInfo, BLOB query,
         String options) throws Exception {
      // Reads the BLOB into a string so that both overloads share one code path.
      return getSelectivity(opSchema, opName, tableSchema, tableName, tableCol, tablePartLower, tablePartUpper, predInfo,
            JCFunctionsBlob.blobToString(query), options);

   }

   /**
    * External interface for getting operator selectivity.
    * 
    * This function calls the internal function and maps all the exceptions,
    * message strings and stack traces to exceptions.
    */
   public static float getSelectivity(String opSchema, String opName, String tableSchema, String tableName, String tableCol,
         String tablePartLower, String tablePartUpper, String predInfo, String query, String options) throws Exception {
      if (logger.isDebugEnabled()) {
         logger.debug("getSelectivity called: " + opSchema + ", " + opName + ", " + tableSchema + ", " + tableName
               + ", " + tableCol + ", " + tablePartLower + ", " + tablePartUpper + ", " + predInfo + ", " + query
               + ", " + options);
      }
      // Any Throwable, including errors, is printed and rethrown as a plain Exception that carries
      // only its message.
      try {
         return getSelectivity0(opSchema, opName, tableSchema, tableName, tableCol, tablePartLower,
               tablePartUpper, predInfo, query, options);
      } catch (Throwable t) {
         t.printStackTrace();
         throw new Exception(t.getMessage());
      }
   }

   /**
    * Get constraint selectivity
    * 
    */
   public static float getSelectivity0(String opSchema, String opName, String tableSchema, String tableName, String tableCol,
         String tablePartLower, String tablePartUpper, String predInfo, String query, String options) throws Exception {

      // Looks up the index that serves this table column for the operator's schema, returned as
      // {schema, name}.
      String[] idxSchemaAndName = JcMetaDataFunctions.getJspInstance().getIdxSchemaAndName(tableSchema, tableName, tableCol,
            opSchema);
      String idxSchema = idxSchemaAndName[0];
      String idxName = idxSchemaAndName[1];
      float sel = 50;

      // The tests run in order CONTAINS, COMPARE, EQUALS, MATCHCOUNT, EVALUATE, and the first name
      // that contains the substring decides the estimator.
      if (opName.indexOf("CONTAINS") != -1) {
         sel = getSubstrSearchSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, predInfo,
               query, options);
      } else if (opName.indexOf("COMPARE") != -1) {
         // With no options, COMPARE is estimated as a substructure search; otherwise the "t"
         // option selects the kind of search.
         if (options == null) {
            sel = getSubstrSearchSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, predInfo,
                  query, options);
         } else {
            sel = getGenericSearchSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, predInfo,
                  query, options);
         }
      } else if (opName.indexOf("EQUALS") != -1) {
         sel = getPerfectSearchSelectivity(idxSchema, idxName, query);
      } else if (opName.indexOf("MATCHCOUNT") != -1) {
         sel = getMatchCountSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, query,
               options);
      } else if (opName.indexOf("EVALUATE") != -1) {
         sel = getEvaluateSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, query, options);
      } else {
         if (logger.isInfoEnabled()) {
            logger.info("Operator " + opName + " not supported for cost extimations");
         }
         // -1 tells the caller that no estimate is available for this operator.
         sel = -1;
      }
      if (logger.isDebugEnabled()) {
         logger.debug("Returning: " + sel);
      }
      return sel;
   }

   /**
    * Generic search selectivity. Decides search type.
    *  
    */
   private static float getGenericSearchSelectivity(String idxSchema, String idxName, String tableSchema,
         String tableName, String tableCol, String predInfo, String query, String options) throws Exception {
      if (logger.isDebugEnabled()) {
         logger.debug("getGenericSearchSelectivity called");
      }

      // Dispatches on the "t" option, compared case-insensitively: a missing value, "s" or "na"
      // mean substructure, "t" means similarity, "p" or "d" mean exact match, the listed
      // e/ef/r/f/ff/u types give -1, and any other value throws UnsupportedOperationException.
      CxOptions jcOptions = new CxOptions(options);
      String searchType = jcOptions.getStringValue("t");

      if (searchType == null) {
         return getSubstrSearchSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol,
               predInfo, query, jcOptions);
      } else if (searchType.equalsIgnoreCase("s") || searchType.equalsIgnoreCase("na")) {
         return getSubstrSearchSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol,
               predInfo, query, jcOptions);
      } else if (searchType.equalsIgnoreCase("t")) {
         return getSimilaritySearchSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol,
               predInfo, query, jcOptions);
      } else if (searchType.equalsIgnoreCase("p") || searchType.equalsIgnoreCase("d")) {
         return getPerfectSearchSelectivity(idxSchema, idxName, query);
      } else if (searchType.equalsIgnoreCase("e") || searchType.equalsIgnoreCase("ef")
            || searchType.equalsIgnoreCase("r") || searchType.equalsIgnoreCase("f")
            || searchType.equalsIgnoreCase("ff") || searchType.equalsIgnoreCase("u")) {
         return -1; // no selectivity estimation for these searches
      } else {
         throw new java.lang.UnsupportedOperationException();
      }
   }

   /**
    * Substructure search selectivity
    * 
    */
   private static float getSubstrSearchSelectivity(String idxSchema, String idxName, String tableSchema,
         String tableName, String tableCol, String predInfo, String query, String options) throws Exception {
      if (logger.isDebugEnabled()) {
         logger.debug("getSubstrSearchSelectivity called");
      }

      // Parses the raw option string so that the CxOptions overload can edit it.
      CxOptions jcOptions = new CxOptions(options);
      return getSubstrSearchSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, predInfo,
            query, jcOptions);
   }

   /**
    * Substructure search selectivity
    * 
    */
   private static float getSubstrSearchSelectivity(String idxSchema, String idxName, String tableSchema,
         String tableName, String tableCol, String predInfo, String query, CxOptions jcOptions) throws Exception {
      // Removes ctFilter from the caller's CxOptions object in place before the hit count runs as
      // an "na" search.
      jcOptions.removeOption("ctFilter");
      return getSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, predInfo, query, jcOptions,
            "na");
   }

   /**
    * Perfect search selectivity
    * 
    */
   private static float getPerfectSearchSelectivity(String idxSchema, String idxName, String query) throws Exception {
      // Estimates exact-match selectivity from the hash column: first the average number of rows
      // per hash, then, when that is high, an actual count of the rows matching the query's hash.
      if (logger.isDebugEnabled()) {
         logger.debug("getPerfectSearchSelectivity called");
      }
      // Reads the optimizer's distinct-value count for the CD_HASH column of the index table.
      StringBuffer sqlBuffer = new StringBuffer();
      sqlBuffer.append("SELECT num_distinct ");
      sqlBuffer.append("FROM ALL_TAB_COL_STATISTICS ");
      sqlBuffer.append("WHERE ");
      sqlBuffer.append("owner = ? ");
      sqlBuffer.append("AND table_name = ? ");
      sqlBuffer.append("AND column_name = 'CD_HASH'");
      
      String[] ownerAndName = getIdxTableOwnerAndName(idxSchema, idxName, null);
      String owner = ownerAndName[0];
      String tableName = ownerAndName[1];
      int numDistinct = 0;
      ResultSet rs = null;
      PreparedStatement pstmt = JavaStoredProcSession.instance().prepareStatement(sqlBuffer.toString());
      try {
         pstmt.setString(1, owner);
         pstmt.setString(2, tableName);
         rs = pstmt.executeQuery();
         if (!rs.next()) {
            throw new Exception("No index table: " + owner + "." + tableName);
         }
         // JDBC getInt returns 0 for SQL NULL, so a column without statistics falls into the zero
         // case below.
         numDistinct = rs.getInt(1);
         if (logger.isDebugEnabled()) {
            logger.debug("getPerfectSearchSelectivity: numDistinct=" + numDistinct);
         }
      } finally {
         JavaStoredProcSession.instance().close(rs, pstmt);
      }

      int numRows = getNumRows(idxSchema, idxName, null);
      // If there are no rows or no distinct hashes, the method returns 0 before either value is
      // used as a divisor.
      if ((numRows == 0) || (numDistinct == 0)) {
         return 0;
      }

      // Takes half the average number of rows per hash, in integer arithmetic; for example 1000
      // rows and 100 hashes give 1000/100/2 = 5.
      float estimHitCount = numRows / numDistinct / 2;
      // Converts that to a percentage with a floor of 1; for example 5*100/1000 = 0.5 becomes 1,
      // while 1000 rows and 10 hashes give 50*100/1000 = 5.
      float estimSel = Math.max(1, estimHitCount * 100 / numRows);
      // if the table frequently holds large number of items for the same hashcode,
      // count the rows with the query's hashcode
      if (estimSel > 2) {
         // generate the hashcode of the query structure
         JCartIndexDescriptor idxDescriptor = JCartIndexDescriptor.get(JavaStoredProcSession.instance(), idxSchema,
               idxName);
         InsertReqData requestData = new InsertReqData();
         JCartDml.fillInCommonRequestData(idxDescriptor, requestData);
         requestData.structure = query;
         Dml dmlServer = (Dml) RmiDirectory.instance().getServer("DmlServer");
         InsertRespData respData = dmlServer.createInsertData(requestData);
         int hashCode = respData.hashCode;

         // count the index rows having the same hashcode
         String sql = "select count(*) from " + owner + "." + tableName + " where cd_hash = ?";
         rs = null;
         pstmt = JavaStoredProcSession.instance().prepareStatement(sql);
         try {
            pstmt.setInt(1, hashCode);
            rs = pstmt.executeQuery();
            rs.next();
            // Replaces the estimate with half the matching row count in integer division, floored
            // at 1; for example 7 matching rows give 3.
            estimSel = Math.max(1, rs.getInt(1) / 2);
         } finally {
            JavaStoredProcSession.instance().close(rs, pstmt);
         }
      }

      return estimSel;
   }

   /**
    * Similarity search selectivity
    * 
    */
   private static float getSimilaritySearchSelectivity(String idxSchema, String idxName, String tableSchema,
         String tableName, String tableCol, String predInfo, String query, CxOptions jcOptions) throws Exception {

      // The same hit-count estimator is used, run as a "t" search.
      return getSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, predInfo, query, jcOptions,
            "t");

   }

   /**
    * Substr/Similarity selectivity
    * 
    * If jcOptions is null then a default option string is built from searchType.
    * Otherwise the search type option in jcOptions is replaced by
    * searchType for the hitcount call.
    * 
    */
   private static float getSelectivity(String idxSchema, String idxName, String tableSchema, String tableName,
         String tableCol, String predInfo, String query, CxOptions jcOptions, String searchType)
         throws Exception {

      int hitCount;
      int numRows;
      float realSel;

      // A null partition makes the property table, the hit count and the row count all refer to
      // the whole index.
      String idxPartition = null;
      String jpName = JcMetaDataFunctions.getJspInstance().getPropertyTableName(idxSchema, idxName, idxPartition);
      // Uses "t:<searchType>" when no options were given; otherwise it overwrites "t" in the
      // caller's CxOptions in place and serialises the result.
      String options = "t:" + searchType;
      if (jcOptions != null) {
         jcOptions.setOptionValue("t", searchType);
         options = jcOptions.toString();
      }
      // Runs the actual search count through JFunctions, so the estimate costs a full search
      // execution.
      hitCount = JFunctions.getHitCount(idxSchema, idxName, idxPartition, tableSchema, tableName, tableCol, jpName,
            "search", "generic", predInfo, query, options);
      numRows = getNumRows(idxSchema, idxName, idxPartition);
      // Computed in int before the assignment to float, so 25 hits in 1000 rows give 2500/1000 =
      // 2, and a zero row count makes the division throw ArithmeticException.
      realSel = (100 * hitCount) / numRows; // selectivity is a percentage so we multiply by 100

      return realSel;
   }

   /**
    * Match count operator selectivity
    * 
    */
   private static int getMatchCountSelectivity(String idxSchema, String idxName, String tableSchema,
         String tableName, String tableCol, String query, String options) throws Exception {

      // Always returns the default of 50, because getPredictedSelectivityValue returns its default
      // unchanged.
      return getPredictedSelectivityValue(idxSchema, idxName, "matchcount", 50);
   }

   /**
    * Evaluate operator selectivity
    * 
    */
   private static int getEvaluateSelectivity(String idxSchema, String idxName, String tableSchema,
         String tableName, String tableCol, String query, String options) throws Exception {

      // Always returns the default of 50, the same as for MATCHCOUNT.
      return getPredictedSelectivityValue(idxSchema, idxName, "evaluate", 50);
   }

   /**
    * Get predicted selectivity value for an operator type; currently the default value
    * 
    */
   private static int getPredictedSelectivityValue(String idxSchema, String idxName, String optype, int dfltValue) {
      // The index and operator type arguments are not consulted, so the result is always
      // dfltValue.
      return dfltValue;      
   }

}
