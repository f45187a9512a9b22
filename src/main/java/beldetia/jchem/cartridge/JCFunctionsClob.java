package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.util.HTMLTools;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.sql.ARRAY;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

import sqlj.runtime.RuntimeContext;

/**
 * <p>
 * CLOB variants of the cartridge functions for Java Stored Procedures.
 *
 */

public class JCFunctionsClob {
	
    /** A private constructor to prevent instance creation of this class */
    private JCFunctionsClob() {}
    
    /**
     * Executes an SQL operator.
     *
     * @param sqlOperator - the name of the SQL operator, ie. the name of the
     * cartridge interface method
     * @param target - the target molecule as a String.
     * @param query - the query molecule as a CLOB.
     * @param options - the options string
     * @param rid - the rid of the molecule
     * @param idxSchema - the schema name of the MOL Index
     * @param idxName - the name of the MOL Index
     * @param idxPartition - the name of the MOL Index partition (may be null)
     * @param tblSchema - the schema name of the table
     * @param tblName - the name of the table
     * @param colName - the name of the column
     * @param triggerInfo - the result is written here for a rule trigger
     * @return the result of JFunctions.execFunction
     */
    public static String execFunction(String sqlOperator,
                                      String target,
                                      oracle.sql.CLOB query,
                                      String options,
                                      String rid,
                                      String idxSchema,
                                      String idxName,
                                      String idxPartition,
                                      String tblSchema,
                                      String tblName,
                                      String colName,
                                      String[] triggerInfo)
        throws Exception {
        return JFunctions.execFunction(sqlOperator, target, clobToString(query),
                                       options, rid,
                                       idxSchema, idxName, idxPartition,
                                       tblSchema, tblName, colName,
                                       triggerInfo);
    }
     
    /**
     * Executes an SQL operator.
     *
     * @param sqlOperator - the name of the SQL operator, ie. the name of the
     * cartridge interface method
     * @param target - the target molecule as a CLOB.
     * @param query - the query molecule as a String.
     * @param options - the options string
     * @param rid - the rid of the molecule
     * @param idxSchema - the schema name of the MOL Index
     * @param idxName - the name of the MOL Index
     * @param idxPartition - the name of the MOL Index partition (may be null)
     * @param tblSchema - the schema name of the table
     * @param tblName - the name of the table
     * @param colName - the name of the column
     * @param triggerInfo - the result is written here for a rule trigger
     * @return the result of JFunctions.execFunction
     */
    public static String execFunction(String sqlOperator,
                                      oracle.sql.CLOB target,
                                      String query,
                                      String options,
                                      String rid,
                                      String idxSchema,
                                      String idxName,
                                      String idxPartition,
                                      String tblSchema,
                                      String tblName,
                                      String colName,
                                      String[] triggerInfo)
        throws Exception {
        return JFunctions.execFunction(clobToString(target), query,
                                       options, rid, sqlOperator,
                                       idxSchema, idxName, idxPartition,
                                       tblSchema, tblName, colName,
                                       triggerInfo);
    }
     
    /**
     * Executes an SQL operator.
     *
     * @param sqlOperator - the name of the SQL operator, ie. the name of the
     * cartridge interface method
     * @param target - the target molecule as a CLOB.
     * @param query - the query molecule as a CLOB.
     * @param options - the options string
     * @param rid - the rid of the molecule
     * @param idxSchema - the schema name of the MOL Index
     * @param idxName - the name of the MOL Index
     * @param idxPartition - the name of the MOL Index partition (may be null)
     * @param tblSchema - the schema name of the table
     * @param tblName - the name of the table
     * @param colName - the name of the column
     * @param triggerInfo - the result is written here for a rule trigger
     * @return the result of JFunctions.execFunction
     */
    public static String execFunction(String sqlOperator,
                                      oracle.sql.CLOB target,
                                      oracle.sql.CLOB query,
                                      String options,
                                      String rid,
                                      String idxSchema,
                                      String idxName,
                                      String idxPartition,
                                      String tblSchema,
                                      String tblName,
                                      String colName,
                                      String[] triggerInfo)
        throws Exception {
        return JFunctions.execFunction(sqlOperator, clobToString(target), 
                                       clobToString(query),
                                       options, rid, idxSchema,
                                       idxName, idxPartition, tblSchema,
                                       tblName, colName, triggerInfo);
    }
    
    /**
     * Executes an SQL operator with a CLOB target and a BLOB query.
     *
     * @param sqlOperator - the name of the SQL operator
     * @param target - the target molecule as a CLOB.
     * @param query - the query molecule as a BLOB.
     * @param options - the options string
     * @param rid - the rid of the molecule
     * @param idxSchema - the schema name of the MOL Index
     * @param idxName - the name of the MOL Index
     * @param idxPartition - the name of the MOL Index partition (may be null)
     * @param tblSchema - the schema name of the table
     * @param tblName - the name of the table
     * @param colName - the name of the column
     * @param triggerInfo - the result is written here for a rule trigger
     * @return the result of JFunctions.execFunction
     */
    public static String execFunction(String sqlOperator,
                                      oracle.sql.CLOB target,
                                      oracle.sql.BLOB query,
                                      String options,
                                      String rid,
                                      String idxSchema,
                                      String idxName,
                                      String idxPartition,
                                      String tblSchema,
                                      String tblName,
                                      String colName,
                                      String[] triggerInfo)
        throws Exception {
        return JFunctions.execFunction(sqlOperator, clobToString(target),
                                       JCFunctionsBlob.blobToString(query),
                                       options, rid, idxSchema,
                                       idxName, idxPartition, tblSchema,
                                       tblName, colName, triggerInfo);
    }
    
    /**
     * Executes an SQL operator and returns its result as a temporary CLOB.
     *
     * @param result - on success the result is written into its first element
     * @return the error message, or null on success
     */
    public static String execFunctionC(String sqlOperator,
                                       oracle.sql.CLOB target,
                                       oracle.sql.CLOB query,
                                       String options,
                                       String rid,
                                       String idxSchema,
                                       String idxName,
                                       String idxPartition,
                                       String tblSchema,
                                       String tblName,
                                       String colName,
                                       oracle.sql.CLOB[] result)
        throws Exception {
        String[] r = new String[1];
        String error = JFunctions.execFunction(sqlOperator, clobToString(target),
                                       clobToString(query),
                                       options, rid, idxSchema,
                                       idxName, idxPartition, tblSchema,
                                       tblName, colName, r);
        if (error == null) {
            result[0] = stringToTmpClob(r[0], null);
        }
        return error;
    }
    
    /**
     * Executes the evaluate method on the current row.
     * @param target the target molecule as a CLOB.
     * @param options the options string
     * @param rowid the ROWID of the record.
     * @param indexSchema the schema name of the index belonging to the
     * indexed column
     * @param indexName the name of the index belonging to the indexed
     * column.
     * @param indexPartition the name of the index partition to be used
     * @param tableSchema the schema owner of the table
     * @param tableName the name of the table owning the molecule
     * structure in column.
     * @return the results as a CLOB_ARRAY
     */
    public static oracle.sql.ARRAY evaluateArr(oracle.sql.CLOB target, String options,
                                       String rowid,
                                       String indexSchema, String indexName,
                                       String indexPartition,
                                       String tableSchema, String tableName) 
            throws Exception {
        Object[] objArray = (Object[]) JFunctions.evaluateToAny("t_evaluate",
                        clobToString(target), options, rowid,
                        indexSchema,indexName,indexPartition,
                        tableSchema,tableName, Types.CLOB);
        String cartSchema = JavaStoredProcSession.instance().
                            getCartOwnerSchema();
        return JFunctions.convertToARRAY(objArray,cartSchema+".CLOB_ARRAY");
    }
    
    /**
     * Calculates the highlight / align data.
     *
     * @param tblSchema the schema of the owner of the table
     * @param tblName the name of the table
     * @param colName the name of the column
     * @param query the query structure
     * @param rowids the rowid list of the result records
     * @param options the options string
     * @param mdlParams the hit coloring and alignment options
     * @return the results as a CLOB_ARRAY
     * @exception Exception if there is an error
     */
    public static oracle.sql.ARRAY hitColorAndAlignOptions(String tblSchema,
            String tblName, String colName, oracle.sql.CLOB query,
            String rowids, String options, String mdlParams)
            throws Exception {
          Object[] objArray =JFunctions.hitColorAlignObjecArr(tblSchema, tblName,
                    colName, clobToString(query), rowids, options,
                    mdlParams, Types.CLOB);
          String cartSchema = JavaStoredProcSession.instance().
          getCartOwnerSchema();
          return JFunctions.convertToARRAY(objArray,cartSchema+".CLOB_ARRAY");
    }
    
    /**
     * Calculates the value of the indexed column.
     * @param molstruct the molecule's structure as a CLOB.
     * @param rid the ROWID of the record.
     * @param parameters parameter string for the indexing tool.
     * @param valueName the name of the value
     * @param indexSchema the schema name of the index belonging to the
     * indexed column
     * @param indexName the name of the index belonging to the indexed
     * column.
     * @param indexPartition the name of the index partition to be used
     * @param tableSchema the schema owner of the table
     * @param tableName the name of the table owning the molecule
     * structure in column.
     * @return the calculated value
     * 
     * @throws Exception if an error occurs
     */
    public static String calcValue(oracle.sql.CLOB molstruct, String rid, String parameters,
                                   String valueName, String indexSchema,
                                   String indexName, String indexPartition,
                                   String tableSchema, String tableName)
    throws Exception {
        return JFunctions.calcValue(
            clobToString(molstruct), rid, parameters, valueName, indexSchema, indexName, indexPartition, tableSchema,
            tableName);
    }
    
    /**
     * Executes the search on the molecule index column
     *
     * @param mows the query structure as a CLOB
     * @param searchOptions the search options
     * @param scidx the number of the scan
     * @return the result of JFunctions.indexScan
     * @exception Exception if there is an error
     */
    public static String indexScan(String idxSchema, String idxName,
                                   String idxPartition, String tblSchema,
                                   String tblName, String colName, String jpName,
                                   String subOpt, String operName,
                                   oracle.sql.CLOB mows, String searchOptions, long scidx) 
    throws Exception {      
        String ret = JFunctions.indexScan(idxSchema, idxName, idxPartition,
                               tblSchema, tblName, colName, jpName,
                               subOpt, operName,
                               clobToString(mows), searchOptions, scidx);
        return ret;
    }
    
    /**
     * Returns the number of hits of the search with the given query.
     */
    public static int getHitCount(String idxSchema, String idxName,
                                  String idxPartition, String tblSchema,
                                  String tblName, String colName, String jpName,
                                  String optype, String optypeFlavor,
                                  String predInfo, oracle.sql.CLOB query,
                                  String options)
    throws Exception {
        return JFunctions.getHitCount(idxSchema, idxName, idxPartition,
                               tblSchema, tblName, colName, jpName,
                               optype, optypeFlavor, predInfo,
                               clobToString(query), options);
    }
    
    /**
     * Returns the similarity for the given query.
     */
    public static String getSimilarity(oracle.sql.CLOB query, String searchType,
                                       String op_str, String searchOptions,
                                       String idxSchema, String idxName,
                                       String idxPartition, String tblSchema,
                                       String tblName, String colName,
                                       long scannum)
    throws Exception {
        return JcSimilarity.getSimilarity(clobToString(query), searchType,
                op_str, searchOptions, idxSchema, idxName, idxPartition,
                tblSchema, tblName, colName, scannum);
    }
    
    /**
     * Modify the record of the index table with the new record given
     * (used on INSERT operation).
     *
     * @param molecule the molecule CLOB
     * @param idxSchema the schema of the owner of the index table
     * @param idxName the name of the index
     * @param idxPartition the name of the partition of the index
     * @param tblSchema the schema of the owner of the table
     * @param tblName the name of the table
     * @param colName the name of the column
     * @param rid the rowid
     */
    public static void insertMolIntoIndexTable(oracle.sql.CLOB molecule, String idxSchema,
                                               String idxName, String idxPartition,
                                               String tblSchema, String tblName,
                                               String colName, String rid)
    throws Exception {
        if (JFunctions.isJChemTable(idxSchema, idxName, idxPartition,
                                    tblSchema, tblName, false)) {
            return;
        }
        JCartIndexDescriptor idesc = JCartIndexDescriptor.get(JavaStoredProcSession.instance(),
            idxSchema, idxName, idxPartition, tblSchema, tblName, colName);
        JCartDml.insertMolIntoIndexTable(clobToString(molecule), idesc, rid);        
    }
    
    /**
     * Updates the index table when the molecule has changed.
     *
     * @param oldMolecule the old molecule CLOB
     * @param newMolecule the new molecule CLOB
     * @param idxSchema the schema of the owner of the index table
     * @param idxName the name of the index
     * @param idxPartition the name of the partition of the index
     * @param tblSchema the schema of the owner of the table
     * @param tblName the name of the table
     * @param colName the name of the column
     * @param rid the rowid
     */
    public static void updateMolIndexTable(oracle.sql.CLOB oldMolecule, oracle.sql.CLOB newMolecule,
                                           String idxSchema,
                                           String idxName, String idxPartition,
                                           String tblSchema, String tblName,
                                           String colName, String rid)
    throws Exception {
        if (JFunctions.isJChemTable(idxSchema, idxName, idxPartition,
                                    tblSchema, tblName, false)) {
            return;
        }
        String oldv = clobToString(oldMolecule);
        String newv = clobToString(newMolecule);
        // This is a primitive update check
        if (oldv != null && newv != null) {
            if (oldv.equals(newv)) {
                return;
            }
        } else if (oldv == null && newv == null) {
            return;
        }
        JCartIndexDescriptor idesc = JCartIndexDescriptor.get(JavaStoredProcSession.instance(),
            idxSchema, idxName, idxPartition, tblSchema, tblName, colName);
        JCartDml.updateMolIndexTable(newv, idesc, rid);
    }
    
    /**
     * Inserts molecules to the table specified by tblName.
     * @param smiles the molecules as a CLOB
     * @param tblName the name of the table
     * @param tblSchema the JChem property table name
     * @param dupChk duplication check flag
     * @param par passed on to JCartDml.insertMol
     * @param identityHashCode the options string
     * @return the result of JCartDml.insertMol
     * @exception Exception error
     */
    public static oracle.sql.ARRAY insertMol(oracle.sql.CLOB smiles, String tblName,
                                        String tblSchema, String dupChk,
                                        String par, String identityHashCode) throws Exception {
        return JCartDml.insertMol(clobToString(smiles), tblName, tblSchema, dupChk, par, identityHashCode);
    }
    
    /**
     * Stores the molecule given to the record given by cd_id
     * @param newStr the molecule as CLOB
     * @param tblName the name of the table
     * @param cd_id id of the record of mol table
     * @param tblSchema the JChem property table name
     * @param options the options string
     * @return the result of JCartDml.updateMol
     * @exception Exception error
     */
    public static int updateMol(oracle.sql.CLOB newStr, String tblName,
                                int cd_id, String tblSchema,
                                String options) throws Exception {
        return JCartDml.updateMol(clobToString(newStr), tblName, cd_id, 
                tblSchema, options);
    }
    
    /**
     * Calculates molecule properties.
     * @param molString molstructure as a CLOB
     * @param molPropName the name of the property as a string
     * @param rid the ROWID
     * @param idxSchema the schema of the index
     * @param idxName the name of the index
     * @param idxPartition the name of the partition of the index
     * @param tblSchema the schema of the table
     * @param tblName the name of the table
     * @return the property value as a temporary CLOB
     * @exception Exception error
     */
    public static oracle.sql.CLOB calcMolProp(oracle.sql.CLOB molString, String molPropName,
                                  String rid, String idxSchema,
                                  String idxName, String idxPartition,
                                  String tblSchema, String tblName)
    throws Exception {
        String prop = JFunctions.calcMolProp(clobToString(molString), 
                    molPropName, rid, idxSchema, idxName, idxPartition, 
                    tblSchema, tblName);
        return stringToTmpClob(prop, null);
    }
    
    /**
     * Calculates the given property of the molecule represented by the given rowid.
     *
     * @param rowid table rowid
     * @param molPropName the name of the property to calculate
     * @param idxSchema index schema name
     * @param idxName index name
     * @param idxPartition index partition name
     * @param tblSchema table schema name
     * @param tblName table name
     *
     * @return property value
     * @throws Exception if an error occurs
     */
    public static oracle.sql.CLOB calcMolPropFromRowid(String rowid, String molPropName, String idxSchema,
                                           String idxName, String idxPartition,
                                           String tblSchema, String tblName)
    throws Exception {
        String prop = JFunctions.calcMolPropFromRowid(rowid, molPropName, idxSchema, idxName, idxPartition,
                                           tblSchema, tblName);
        return stringToTmpClob(prop, null);                                
    }
    
    /**
     * Calculates the molweight of the molecule.
     *
     * @param molString the structure of the molecule given as a CLOB
     * @param rid the ROWID
     * @param idxSchema index schema name
     * @param idxName index name
     * @param idxPartition index partition name
     * @param tblSchema table schema name
     * @param tblName table name
     * @return the molweight as a string
     * @throws Exception if an error occurs
     */
    public static String getMolweight(oracle.sql.CLOB molString, String rid,
                                      String idxSchema, String idxName,
                                      String idxPartition,
                                      String tblSchema, String tblName)
    throws Exception {
        String prop = JFunctions.calcMolProp(clobToString(molString), 
                    "molweight", rid, idxSchema, idxName, idxPartition,
                    tblSchema, tblName);
        return prop;
    }
    
    /**
     * Calculates the molformula of the molecule.
     *
     * @param molString the structure of the molecule given as a CLOB
     * @param rid the ROWID
     * @param idxSchema index schema name
     * @param idxName index name
     * @param idxPartition index partition name
     * @param tblSchema table schema name
     * @param tblName table name
     * @return the molformula as a string
     * @throws Exception if an error occurs
     */
    public static String getMolformula(oracle.sql.CLOB molString, String rid,
                                       String idxSchema, String idxName,
                                       String idxPartition,
                                       String tblSchema, String tblName)
    throws Exception {
        String prop = JFunctions.calcMolProp(clobToString(molString), 
                    "molformula", rid, idxSchema, idxName,  
                    idxPartition, tblSchema, tblName);
        return prop;
    }
    
    /**
     * Gets the records whose molecule matches the specified field value
     * @param field field of the molecule
     * @param param value of the field
     * @param str_match the match type
     * @return the result of JFunctions.getMolsByField
     * @exception Exception error
     */
    public static String getMolsByField(String field, String idxSchema,
                                        String idxName, String idxPartition,
                                        String tblSchema, String tblName,
                                        oracle.sql.CLOB param, int str_match)
    throws Exception {
        return JFunctions.getMolsByField(field, idxSchema, idxName, idxPartition,
                tblSchema, tblName, clobToString(param), str_match);
    }
    
    /**
     * Converts a molecule to the given format
     *
     * @param mol the molecule as a CLOB
     * @param fromFormat the format of mol
     * @param options the beldetia style options string, may be null
     * @param tmpClob the CLOB to write into, or null to create a temporary one
     * @return the converted molecule as CLOB
     * @exception Exception if there is an error
     */
    public static oracle.sql.CLOB molconvertc(oracle.sql.CLOB mol, String fromFormat, 
    	String options, String rid, String idxSchema, String idxName, String idxPartition, 
    	String tblSchema, String tblName, oracle.sql.CLOB tmpClob) throws Exception {
        Connection conn = RuntimeContext.getRuntime().getDefaultConnection();
        if (tmpClob == null) {
        	tmpClob = oracle.sql.CLOB.createTemporary(conn, false, oracle.sql.CLOB.DURATION_SESSION);
        }
        Writer writer = tmpClob.getCharacterOutputStream(0);
        try {
            byte[] bytes = JFunctions.molconvertToBytes(clobToByteArray(mol), 
            		fromFormat, options);
            writer.write(new String(bytes, "US-ASCII"));
            return tmpClob;
        } finally {
            writer.close();
        }
    }
    
    /**
     * Converts a molecule to the given format
     *
     * @param mol the molecule as a CLOB
     * @param fromFormat the format of mol
     * @param options the beldetia style options string, may be null
     * @param tmpBlob the BLOB to write into, or null to create a temporary one
     * @return the converted molecule as BLOB
     * @exception Exception if there is an error
     */
    public static oracle.sql.BLOB molconvertb(oracle.sql.CLOB mol, String fromFormat, 
    	String options, String rid, String idxSchema, String idxName, String idxPartition, 
    	String tblSchema, String tblName, oracle.sql.BLOB tmpBlob) throws Exception {
        Connection conn = RuntimeContext.getRuntime().getDefaultConnection();
        if (tmpBlob == null) {
            tmpBlob = oracle.sql.BLOB.createTemporary(conn, false, 
            		oracle.sql.BLOB.DURATION_SESSION);
        }
        OutputStream os = tmpBlob.getBinaryOutputStream();
        try {
            byte[] bytes = JFunctions.molconvertToBytes(clobToByteArray(mol), 
            		fromFormat, options);
            os.write(bytes);
            return tmpBlob;
        } finally {
            os.close();
        }
    }
    
    /**
     * Selects the molecule structure stored in structure table and converts it to
     * the desired format
     *
     * @param rowid the rowid of the record to be converted
     * @param format the beldetia style format string
     * @param idxSchema index schema
     * @param idxName index name
     * @param idxPartition index partition name
     * @param tblSchema table schema
     * @param tblName table name
     * @param tmp the CLOB to write into, or null to create a temporary one
     * @return the converted molecule as a CLOB, or null if the table is not
     * a JChem table
     * @throws Exception if an error occurs
     */
    public static oracle.sql.CLOB molconvertCFromRowid(String rowid, String format,
                                              String idxSchema, 
                                              String idxName,
                                              String idxPartition,
                                              String tblSchema, 
                                              String tblName,
                                              oracle.sql.CLOB tmp)
    throws Exception {
    	Connection conn = RuntimeContext.getRuntime().getDefaultConnection();
        boolean isJChemTable = JFunctions.isJChemTable(idxSchema, idxName, 
        							idxPartition, tblSchema, tblName, false);
        if (isJChemTable == false) {
            return null;
        }
        String stmt = "SELECT cd_structure FROM " + tblSchema + "." + tblName + 
        	" WHERE ROWID = ?";
        PreparedStatement ps = null;
        ResultSet rset = null;
        ps = conn.prepareStatement(stmt);

        try {
            ps.setString(1, rowid);
            rset = ps.executeQuery();
            rset.next();
            byte[] ba = JFunctions.readBytes(rset, "cd_structure");
            return stringToTmpClob(new String(JFunctions.molconvertToBytes(ba, null, format), "US-ASCII"), tmp);
        } finally {
        	JavaStoredProcSession.instance().close(rset, ps);
        }
    }
    
    /**
     * Performs a reaction on the given reactants.
     * @param select the reaction
     * @param reactant1 the first reactant
     * @param reactant2 the second reactant
     * @param reactant3 the third reactant
     * @param reactant4 the fourth reactant
     * @param options the options
     * @param tempClob this CLOB can be reused or can be null. 
     * In the later case a temporary CLOB is created
     * @param oldJcReact passed on to JFunctions.react
     * @return the first product, or null if there is none
     * @exception Exception if there is an error
     */
    public static oracle.sql.CLOB react(oracle.sql.CLOB select, oracle.sql.CLOB reactant1,
                        oracle.sql.CLOB reactant2, oracle.sql.CLOB reactant3,
                        oracle.sql.CLOB reactant4, String options,
                        oracle.sql.CLOB tempClob, String oldJcReact)
    throws Exception {
        String[] products = JFunctions.react(clobToString(select), 
        		clobToString(reactant1), clobToString(reactant2), 
        		clobToString(reactant3), clobToString(reactant4), options, 
        		oldJcReact, false);
        if ((products == null) || (products.length == 0)) return null;
        return stringToTmpClob(products[0], tempClob);
    }
    
    public static oracle.sql.ARRAY reactArr(oracle.sql.CLOB select, oracle.sql.CLOB reactant1,
            oracle.sql.CLOB reactant2, oracle.sql.CLOB reactant3,
            oracle.sql.CLOB reactant4, String options,
            oracle.sql.CLOB tempClob)
            throws Exception {
    Object[] objArray = JFunctions.reactObjArr(clobToString(select),
                        clobToString(reactant1),
                        clobToString(reactant2),
                        clobToString(reactant3),
                        clobToString(reactant4),
                        options,"f",true) ;
    String cartSchema = JavaStoredProcSession.instance().
    getCartOwnerSchema();
    return JFunctions.convertToARRAY(objArray,cartSchema+".CLOB_PRODUCT_ARRAY");
    }

    /**
     * Standardizes the structure according to the parameters.
     * @param mol the given structure as a CLOB.
     * @param param the standardization parameters
     * @param tempClob this CLOB can be reused or can be null. In the later
     * case a temporary CLOB is created
     * @return the standardized structure written into CLOB
     */
    public static oracle.sql.CLOB standardize(oracle.sql.CLOB mol, String param, 
    		oracle.sql.CLOB tempClob) throws Exception {
        String result = JFunctions.standardize(clobToString(mol), param);
        return stringToTmpClob(result, tempClob);
    }
    
    /**
     * Calls a user defined function and returns its result as a temporary CLOB.
     */
    public static oracle.sql.CLOB sendUserFunc(String funcNameAndArgsStr, String encoding, 
    		oracle.sql.CLOB inputData) throws Exception {
        return stringToTmpClob(JFunctions.sendUserFunc(funcNameAndArgsStr, encoding,
            clobToString(inputData)), null);
    }
    
    /**
     * Escapes special characters of the given string such that it can safely be 
     * set to the value of a quoted javascript string. 
     * This is a member of convert functions.
     * @param blob the javascript string to be converted
     * @throws Exception if an error occurs
     * @return the converted string
     */
    public static oracle.sql.CLOB convertForJavaScript(oracle.sql.CLOB blob) 
    		throws Exception {
        return convertForJavaScript(blob, null);
    }
    
    /**
     * Escapes special characters of the given string such that it can safely be 
     * set to the value of a quoted javascript string. 
     * This is a member of convert functions.
     * @param blob the javascript string to be converted
     * @param tempClob this CLOB can be reused of can be null. In the later
     * case a temporary CLOB is created
     * @throws Exception if an error occurs
     * @return the converted string
     */
    public static oracle.sql.CLOB convertForJavaScript(oracle.sql.CLOB blob, oracle.sql.CLOB tempClob) 
    		throws Exception {
    	String js = HTMLTools.convertForJavaScript(clobToString(blob));
        return stringToTmpClob(js, tempClob);
    }
    
    /**
     * Escapes special characters of the given string such that it can safely be 
     * set to the value of a quoted javascript string. 
     * This is a member of convert functions.
     * @param blob the javascript string to be converted
     * @throws Exception if an error occurs
     * @return the converted string
     */
    public static String convertForJavaScriptToStr(oracle.sql.CLOB blob) 
    		throws Exception {
    	return HTMLTools.convertForJavaScript(clobToString(blob));
    }
    
    public static String clobToString(oracle.sql.CLOB clob) throws Exception {
        if (clob == null) return null;
        StringWriter swriter = new StringWriter();
        int bufferSize = clob.getBufferSize();
        char[] buffer = new char[bufferSize];
        Reader reader = clob.getCharacterStream();
        try {
            for (int readCount = reader.read(buffer); readCount != -1; readCount = reader.read(buffer)) {
                swriter.write(buffer, 0, readCount);        
            }
            swriter.flush();
            return swriter.toString();
        } finally {
            reader.close();    
        }
    }
    
    public static byte[] clobToByteArray(oracle.sql.CLOB clob) throws Exception {
        if (clob == null) return null;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        int bufferSize = clob.getBufferSize();
        char[] buffer = new char[bufferSize];
        Reader reader = clob.getCharacterStream();
        try {
            for (int readCount = reader.read(buffer); readCount != -1; readCount = reader.read(buffer)) {
            	String chunk = new String(buffer, 0, readCount);
            	byte[] bytes = chunk.getBytes("US-ASCII");
                bout.write(bytes, 0, bytes.length);
            }
            byte[] result = bout.toByteArray();
            return result;
        } finally {
            reader.close();    
        }
    }

    
    public static oracle.sql.CLOB stringToTmpClob(String string, oracle.sql.CLOB tempClob) throws Exception {
        if (string == null) return null;
        if (tempClob == null) {
            Connection conn = JavaStoredProcSession.instance().getConnection();
            tempClob = CLOB.createTemporary(conn, true, oracle.sql.CLOB.DURATION_SESSION);
        }
        Writer writer = tempClob.getCharacterOutputStream();
        try {
            writer.write(string);
            return tempClob;
        } finally {
            writer.close();
        }
    }
    
    public static int equals(CLOB b1, CLOB b2) throws Exception {
        if (b1 == null || b2 == null) return 0;
        if (b1.equals(b2)) return 1;
        Reader reader1 = b1.getCharacterStream();
        try {
            Reader reader2 = b2.getCharacterStream();
            try {
                int bufferSize = Math.max(b1.getBufferSize(), b2.getBufferSize());
                char[] buffer1 = new char[bufferSize];
                char[] buffer2 = new char[bufferSize];
                for (;;) {    
                    int readCount1 = reader1.read(buffer1);
                    int readCount2 = reader2.read(buffer2);
                    if (readCount1 != readCount2) return 0;    
                    if (readCount1 == -1) return 1;
                    boolean equals = compare(buffer1, buffer2, readCount1);
                    if (!equals) return 0;
                }
            } finally {
                reader2.close();    
            }
        } finally {
            reader1.close();    
        }
    }
    
    public static void insert(String tableName, String columnName, 
                                       String structure, int id) 
    throws Exception {
        String sql = "select " + columnName + " from " + tableName + 
        	" where cd_id = ? for update";
        PreparedStatement psSelect = JavaStoredProcSession.instance().
                                     prepareStatement(sql);
        try {
            psSelect.setInt(1, id);
            ResultSet rs = psSelect.executeQuery();
            rs.next();
            writeStructureToClob(rs, structure);
        } finally {
            JavaStoredProcSession.instance().
            close(null, psSelect);
        }
    }
    
    public static boolean update(String tableName, String columnName, 
                                 String newStruct, int id)
    throws Exception {
        StringBuffer sqlBuffer = new StringBuffer("SELECT ").
                append(columnName).append(" FROM ").append(tableName).
                append(" WHERE cd_id = ?").append(" FOR UPDATE");
        PreparedStatement ps1 = JavaStoredProcSession.instance().
                                prepareStatement(sqlBuffer.toString());
        try {
            ps1.setInt(1, id);
            ResultSet rs = ps1.executeQuery();
            if (!rs.next()) {
                JFunctions.trace("No such cd_id: " + id);
                return false;
            }
            writeStructureToClob(rs, newStruct);
            return true;
        } finally {
            JavaStoredProcSession.instance().
            close(null, ps1);
        }
    }
    
    protected static void writeStructureToClob(ResultSet rs, String structure)
    throws Exception {
        oracle.sql.CLOB oraClob = (oracle.sql.CLOB) rs.getClob(1);
        Writer writer = oraClob.getCharacterOutputStream();
        try {
            writer.write(structure);
        } finally {
            writer.close();
        }
    }
    
    public static boolean compare(char[] b1, char[] b2, int length) {
        for (int ix = 0; ix < length; ix++) {
            if (b1[ix] != b2[ix]) return false;    
        }
        return true;
    }
    
    public static void freeTemporary(oracle.sql.CLOB blob) throws Exception {
        CLOB.freeTemporary(blob);
    }
        
    public static void trace(String msg) throws SQLException {
    	JFunctions.trace(msg);
    }
}
