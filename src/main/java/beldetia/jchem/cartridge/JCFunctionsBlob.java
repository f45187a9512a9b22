package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.util.HTMLTools;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.sql.ARRAY;
import oracle.sql.BLOB;

import sqlj.runtime.RuntimeContext;

/**
 * This class contains the non-SQLJ interfaces of the database cartridge
 * functions that have BLOB input parameters. The BLOB values are converted
 * to strings (or byte arrays) and the calls are delegated to the
 * corresponding methods of JFunctions, JCartDml and JcSimilarity.
 *
 * @see JFunctions
 */
public class JCFunctionsBlob {

    /**
     * All members are static, so the class is never instantiated.
     */
    private JCFunctionsBlob() {
    };

    /**
     * Executes the function specified by the sqlOperator parameter.
     *
     * @param sqlOperator The name of the SQL operator that can be bound by this index.
     * @param target      the target molecule
     * @param query       the query molecule
     * @param options     options of the operation, may be NULL
     * @param rid         ROWID of the row
     * @param idxSchema   the index owner,
     * @param idxName     index name
     * @param idxPartition the partition information string
     * @param tblSchema   the index table owner,
     * @param tblName     index table name
     * @param colName     name of the target molecule column
     * @param result      results are returned in the 0. element of this 1 element array
     * @return  the result of JFunctions.execFunction
     * @throws java.lang.Exception
     * @see JFunctions#execFunction(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String[])
     */
    public static String execFunction(
            String sqlOperator,
            String target,
            BLOB query,
            String options,
            String rid, String idxSchema,
            String idxName, String idxPartition, String tblSchema, String tblName,
            String colName,
            String[] result
    ) throws Exception {
        // Only the query is a BLOB here. A null BLOB is passed on as a null string.
        return JFunctions.execFunction(sqlOperator, target, blobToString(query),
                options, rid, idxSchema, idxName, idxPartition, tblSchema,
                tblName, colName, result);
    }

    /**
     * Executes the function specified by the sqlOperator parameter.
     *
     * @param sqlOperator The name of the SQL operator that can be bound by this index.
     * @param target      the target molecule
     * @param query       the query molecule
     * @param options     options of the operation, may be NULL
     * @param rid         ROWID of the row
     * @param idxSchema   the index owner,
     * @param idxName     index name
     * @param idxPartition the partition information string
     * @param tblSchema   the index table owner,
     * @param tblName     index table name
     * @param colName     name of the target molecule column
     * @param result      results are returned in the 0. element of this 1 element array
     * @return  the result of JFunctions.execFunction
     * @throws java.lang.Exception
     */
    public static String execFunction(
            String sqlOperator,
            BLOB target,
            String query,
            String options,
            String rid, String idxSchema,
            String idxName, String idxPartition, String tblSchema, String tblName,
            String colName,
            String[] result
    ) throws Exception {
        // Only the target is a BLOB in this overload; the query string is passed on unchanged.
        return JFunctions.execFunction(sqlOperator, blobToString(target), query,
                options, rid, idxSchema, idxName, idxPartition, tblSchema,
                tblName, colName, result);
    }

    /**
     * Executes the function specified by the sqlOperator parameter.
     *
     * @param sqlOperator The name of the SQL operator that can be bound by this index.
     * @param target      the target molecule
     * @param query       the query molecule
     * @param options     options of the operation, may be NULL
     * @param rid         ROWID of the row
     * @param idxSchema   the index owner,
     * @param idxName     index name
     * @param idxPartition the partition information string
     * @param tblSchema   the index table owner,
     * @param tblName     index table name
     * @param colName     name of the target molecule column
     * @param result      results are returned in the 0. element of this 1 element array
     * @return  the result of JFunctions.execFunction
     * @throws java.lang.Exception
     */
    public static String execFunction(
            String sqlOperator,
            BLOB target,
            BLOB query,
            String options,
            String rid, String idxSchema,
            String idxName, String idxPartition, String tblSchema, String tblName,
            String colName,
            String[] result
    ) throws Exception {
        // Both molecules are read in full into strings before delegating.
        return JFunctions.execFunction(sqlOperator, blobToString(target),
                blobToString(query), options, rid, idxSchema, idxName,
                idxPartition, tblSchema, tblName, colName, result);
    }

    /**
     * Executes the function specified by the sqlOperator parameter and
     * returns its result in a temporary BLOB.
     *
     * @param sqlOperator The name of the SQL operator that can be bound by this index.
     * @param target      the target molecule
     * @param query       the query molecule
     * @param options     options of the operation, may be NULL
     * @param rid         ROWID of the row
     * @param idxSchema   the index owner,
     * @param idxName     index name
     * @param idxPartition the partition information string
     * @param tblSchema   the index table owner,
     * @param tblName     index table name
     * @param colName     name of the target molecule column
     * @param result      results are returned in the 0. element of this 1 element array
     *                    (only set if no error was returned)
     * @return  the result of JFunctions.execFunction
     * @throws java.lang.Exception
     */
    public static String execFunctionB(
            String sqlOperator,
            BLOB target,
            BLOB query,
            String options,
            String rid, String idxSchema,
            String idxName, String idxPartition, String tblSchema, String tblName,
            String colName,
            BLOB[] result
    ) throws Exception {
        // A local one-element holder receives the string result, which is converted to a BLOB only
        // after the call succeeds.
        String[] r = new String[1];
        String error = JFunctions.execFunction(sqlOperator,
                blobToString(target), blobToString(query), options, rid,
                idxSchema, idxName, idxPartition, tblSchema, tblName, colName, r);
        // A non-null return value is an error message. In that case result[0] is left untouched
        // and no temporary BLOB is created.
        if (error == null) {
            result[0] = stringToTmpBlob(r[0], null);
        }
        return error;

    }

    /**
     * Evaluates a molecule with the "t_evaluate" operation and returns
     * the results in a BLOB_ARRAY.
     *
     * @param target The molecule to be evaluated.
     * @param options Options for the evaluation.
     * @param rid    ROWID of the row.
     * @param idxSchema   the index owner,
     * @param idxName     index name
     * @param idxPartition the partition information string
     * @param tblSchema   the index table owner,
     * @param tblName     index table name
     * @return The list of resulting BLOBs.
     * @throws java.lang.Exception
     * @see JFunctions#evaluateToAny(String, String, String, String, String, String, String, String, int)
     */
    public static ARRAY evaluateArr(BLOB target,
                                    String options,
                                    String rid, String idxSchema,
                                    String idxName, String idxPartition, String tblSchema, String tblName
    ) throws Exception {
        java.lang.Object[] objArray =
                (java.lang.Object[]) JFunctions.evaluateToAny("t_evaluate",
                        blobToString(target), options, rid, idxSchema, idxName, idxPartition,
                        tblSchema, tblName, Types.BLOB);
        String installSchema = JavaStoredProcSession.instance().getCartOwnerSchema();
        // The result type is the BLOB_ARRAY collection in the cartridge owner schema. Types.BLOB
        // asks the evaluation for elements of matching type.
        return JFunctions.convertToARRAY(objArray, installSchema + ".BLOB_ARRAY");
    }

    /**
     * Creates an array of BLOB objects holding the hitColorAndAlign output
     * of the molecules of a given molecule table for a query structure.
     *
     * @param molTableSchemaName database schema name of the table containing the molecules that must be hit.
     * @param molTableName       database table name containing the molecules that must be hit.
     * @param molColumName       name of the column having the molecule data to be hit
     * @param queryStructure     the query structure
     * @param rids               the row id-s of the molecules to process
     * @param options            options of display calculation.
     * @param hitColorAndAlignOptions options string for the hitColorAndAlign calculation
     * @return array of BLOB objects.
     * @throws java.lang.Exception
     * @see JFunctions#hitColorAlignObjecArr(String, String, String, String, String, String, String, int)
     */
    public static ARRAY hitColorAndAlignOptions(
            String molTableSchemaName,
            String molTableName,
            String molColumName,
            BLOB queryStructure,
            String rids,
            String options,
            String hitColorAndAlignOptions
    ) throws Exception {

        // Types.BLOB makes the elements suitable for the BLOB_ARRAY collection built below.
        java.lang.Object[] objArray = JFunctions.hitColorAlignObjecArr(molTableSchemaName, molTableName, molColumName,
                blobToString(queryStructure), rids, options, hitColorAndAlignOptions, Types.BLOB);
        // The array type is resolved in the cartridge owner schema, not the caller's schema.
        String installSchema = JavaStoredProcSession.instance().getCartOwnerSchema();
        return JFunctions.convertToARRAY(objArray, installSchema + ".BLOB_ARRAY");
    }

    /**
     * Returns a result of a calculation.
     *
     * @param structure  the structure in BLOB format based on which the calculation will be done
     * @param rid        ROWID of the row
     * @param options    Parameters of the plugin
     * @param methodClass methodClass of the plugin
     * @param idxSchema   the index owner,
     * @param idxName     index name
     * @param idxPartition index partition information string
     * @param tblSchema   the index table owner,
     * @param tblName     index table name
     * @return the result of the plugin calculation
     * @throws java.lang.Exception
     * @see JFunctions#calcValue(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    public static String calcValue(
            BLOB structure,
            String rid,
            String options,
            String methodClass,
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName
    ) throws Exception {

        // The structure is read into a string, and every other argument is passed on unchanged.
        return JFunctions.calcValue(blobToString(structure), rid, options,
                methodClass, idxSchema, idxName, idxPartition, tblSchema,
                tblName);
    }

    /**
     * Performs the index scan.
     *
     * @param idxSchema          the index owner,
     * @param idxName            cartridge index name
     * @param idxPartition       the partition information string
     * @param tblSchema          the index table owner,
     * @param tblName            index table name
     * @param colName            name of cartridge index column
     * @param optype             Operation type, usually the SQL operator name
     * @param optypeFlavor       is a flavor of the operator
     * @param predInfo           optional predicate information string.
     * @param WHERE_arrayCurrent the query molecule
     * @param options            optional parameter defining the details of the search operation.
     * @param scannum            identifier of the opened index scan
     * @return the result of the index scan
     * @throws java.lang.Exception
     * @see JFunctions#indexScan(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, long)
     */
    public static String indexScan
    (
            String idxSchema,
            String idxName,
            String idxPartition,
            String tblSchema,
            String tblName,
            String colName,
            String optype,
            String optypeFlavor,
            String predInfo,
            BLOB WHERE_arrayCurrent,
            String options,
            long scannum
    ) throws Exception {
        // The query molecule BLOB is read into a string; scannum identifies the open scan on the
        // delegate side.
        return JFunctions.indexScan(idxSchema, idxName, idxPartition, tblSchema,
                tblName, colName, optype, optypeFlavor, predInfo,
                blobToString(WHERE_arrayCurrent), options, scannum);
    }

    /**
     * Performs a search against the index, and gives back the number of matches.
     *
     * @param idxSchema          the index owner,
     * @param idxName            cartridge index name
     * @param idxPartition       the partition information string
     * @param tblSchema          the index table owner,
     * @param tblName            index table name
     * @param colName            name of cartridge index column
     * @param jpName             the name of the JChem parameter
     * @param optype             Operation type, usually the SQL operator name
     * @param optypeFlavor       is a flavor of the operator
     * @param predInfo           optional predicate information string.
     * @param WHERE_arrayCurrent The query molecule
     * @param options            optional parameter defining the details of the search operation.
     * @return the number of hits found
     * @throws java.lang.Exception
     * @see JFunctions#getHitCount(String, String, String, String, String, String, String, String, String, String, String, String)
     */
    public static int getHitCount
    (
            String idxSchema,
            String idxName,
            String idxPartition,
            String tblSchema,
            String tblName,
            String colName,
            String jpName,
            String optype,
            String optypeFlavor,
            String predInfo,
            BLOB WHERE_arrayCurrent,
            String options
    ) throws Exception {
        // The same conversion as indexScan, but the delegate returns only the hit count.
        return JFunctions.getHitCount(idxSchema, idxName, idxPartition, tblSchema,
                tblName, colName, jpName, optype, optypeFlavor, predInfo,
                blobToString(WHERE_arrayCurrent), options);
    }

    /**
     * Gets the similarity of the query molecule.
     *
     * @param queryStructure The query molecule
     * @param searchType     the type of the search
     * @param operator       the operator string
     * @param options        the search options
     * @param idxSchema      the index owner,
     * @param idxName        cartridge index name
     * @param idxPartition   the partition information string
     * @param tblSchema      the index table owner,
     * @param tblName        index table name
     * @param colName        name of cartridge index column
     * @param scannum        identifier of the index scan
     * @return The similarity of the molecules.
     * @throws java.lang.Exception
     * @see JcSimilarity#getSimilarity(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, long)
     */
    public static String getSimilarity(
            BLOB queryStructure,
            String searchType, String operator, String options,
            String idxSchema, String idxName, String idxPartition, String tblSchema,
            String tblName, String colName, long scannum
            ) throws Exception {
        // Only the query structure is converted; JcSimilarity does the work.
        return JcSimilarity.getSimilarity(blobToString(queryStructure), searchType, operator,
                options, idxSchema, idxName, idxPartition, tblSchema, tblName,
                colName, scannum);
    }

    /**
     * Only used for index creation (should not be directly used elsewhere).
     * <b>Do not call it directly!</b>
     *
     * @param structure The molecule to be inserted in BLOB form
     * @param idxSchema the index owner,
     * @param idxName   index name
     * @param tblSchema the index table owner,
     * @param tblName   index table name
     * @param colName   column name of the indexed column
     * @param rid       rid of the indexed entry
     * @throws java.lang.Exception
     * @see JCartDml#insertMolIntoIndexTable(java.lang.String, beldetia.jchem.cartridge.structs.JCartIndexDescriptor, java.lang.String)
     */
    public static void insertMolIntoIndexTable(
            BLOB structure,
            String idxSchema, String idxName, String jpName, String tblSchema,
            String tblName, String colName, String rid
            ) throws Exception {
        // No indexing when JChem table
        if (JFunctions.isJChemTable(idxSchema, idxName, jpName, tblSchema,
                tblName, false)) return;
        // Not reached for JChem tables, because the check above returns first.
        JCartIndexDescriptor idesc = JCartIndexDescriptor.get
                (JavaStoredProcSession.instance(),
                        idxSchema, idxName, jpName, tblSchema, tblName, colName);
        JCartDml.insertMolIntoIndexTable(blobToString(structure), idesc, rid);
    }

    /**
     * Only used for index creation (should not be directly used elsewhere).
     * <b>Do not call it directly!</b>
     *
     * @param oldValue The old value of the molecule to be updated in BLOB form
     * @param newValue The new value of the molecule to be updated in BLOB form
     * @param idxSchema   the index owner,
     * @param idxName     index name
     * @param tblSchema   the index table owner,
     * @param tblName     index table name
     * @param colName     column name of the indexed column
     * @param rid         rid of the indexed entry
     * @throws java.lang.Exception
     */
    public static void updateMolIndexTable(
            BLOB oldValue,
            BLOB newValue,
            String idxSchema,
            String idxName, String jpName, String tblSchema, String tblName,
            String colName, String rid) throws Exception {
        // No indexing when JChem table
        if (JFunctions.isJChemTable(idxSchema, idxName, jpName, tblSchema,
                tblName, false)) return;
        // Both values are read in full before comparing. A null BLOB becomes a null string.
        final String oldv = blobToString(oldValue);
        final String newv = blobToString(newValue);
        // The index is skipped when the content is unchanged, meaning both are non-null and equal,
        // or both are null. If exactly one side is null, the update goes ahead, possibly with a
        // null new value.
        if (oldv != null && newv != null) {
            if (oldv.equals(newv)) {
                return;  // Value did not change, no update needed
            }
        } else if (oldv == null && newv == null) {
            return;
        }
        // The descriptor is looked up only after the JChem-table and no-change checks, so skipped
        // calls never touch it.
        JCartIndexDescriptor idesc = JCartIndexDescriptor.get
                (JavaStoredProcSession.instance(),
                        idxSchema, idxName, jpName, tblSchema, tblName, colName);
        // Only the new value is passed on; the old value served only for the no-change test.
        JCartDml.updateMolIndexTable(newv, idesc, rid);
    }

    /**
     * Inserts a molecule into the chemical table.
     *
     * @param structure the molecule in BLOB
     * @param tblName   the table to insert the molecule
     * @param JCPName   the JChem parameters stored in this namestring
     * @param dupChk    action on duplicate
     * @param hod       what form of duplication is accepted
     * @param options   insertion options
     * @return array of <code>cd_id</code> to be returned as the result.
     * @throws java.lang.Exception
     * @see JCartDml#insertMol(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    public static ARRAY insertMol
    (
            BLOB structure,
            String tblName,
            String JCPName,
            String dupChk,
            String hod,
            String options
    ) throws Exception {
        // A null structure BLOB is passed on as a null string.
        return JCartDml.insertMol(blobToString(structure), tblName, JCPName, dupChk, hod, options);
    }

    /**
     * Updates a molecule in a chemical table.
     *
     * @param newStr      the new structure
     * @param molTableName the name of the molecule table
     * @param id          the id of the molecule which must be updated
     * @param jcpName     the JChemPropertyDefinition
     * @param options
     * @return Number of records affected.
     * @throws java.lang.Exception
     * @see JCartDml#updateMol(java.lang.String, java.lang.String, int, java.lang.String, java.lang.String)
     */
    public static int updateMol
    (
            BLOB newStr,
            String molTableName,
            int id,
            String jcpName,
            String options
    ) throws Exception {
        // The new structure is read in full before the update is delegated.
        return JCartDml.updateMol(blobToString(newStr), molTableName, id, jcpName, options);
    }

    /**
     * Returns the requested properties of the molecule in a temporary BLOB.
     *
     * @param structure The molecule whose properties are calculated
     * @param param     the requested properties, e.g. "molweight,charge,molformula"
     * @return The mol's param properties, or null if there is no result.
     * @throws java.lang.Exception
     * @see JFunctions#calcMolProp(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    public static BLOB calcMolProp(
            BLOB structure,
            String param, String rid, String idxSchema, String idxName, String jpName,
            String tblSchema, String tblName) throws Exception {
        // A null property result gives a null BLOB, because stringToTmpBlob returns null without
        // allocating.
        String prop = JFunctions.calcMolProp(blobToString(structure), param,
                rid, idxSchema, idxName, jpName, tblSchema, tblName);
        return stringToTmpBlob(prop, null);
    }

    /**
     * Returns the requested properties of the molecule in a temporary BLOB.
     *
     * @param rid the rid of the molecule which properties are needed
     * @param param     the requested properties, e.g. "molweight,charge,molformula"
     * @return The mol's param properties, or null if there is no result.
     * @throws java.lang.Exception
     * @see JFunctions#calcMolPropFromRowid(String, String, String, String, String, String, String)
     */
    public static BLOB calcMolPropFromRowid(
            String rid,
            String param,
            String idxSchema, String idxName, String jpName,
            String tblSchema, String tblName
            ) throws Exception {
        // As in calcMolProp, a null result returns null and no temporary BLOB is created.
        String prop = JFunctions.calcMolPropFromRowid(rid, param, idxSchema,
                idxName, jpName, tblSchema, tblName);
        return stringToTmpBlob(prop, null);
    }

    /**
     * Returns the molecule weight.
     *
     * @param structure The molecule record that has to be inspected
     * @return            The molecule's weight
     * @throws java.lang.Exception
     * @see JFunctions#calcMolProp(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    public static String getMolweight(BLOB structure,
                                      String rid, String idxSchema, String idxName, String jpName,
                                      String tblSchema, String tblName) throws Exception {
        // This is calcMolProp with the property list fixed to "molweight", and the result is
        // returned as a string rather than a BLOB.
        return JFunctions.calcMolProp(blobToString(structure), "molweight", rid,
                idxSchema, idxName, jpName, tblSchema, tblName);
    }

    /**
     * Returns the molecule formula.
     *
     * @param structure The molecule record that has to be inspected
     * @return The molecule's formula
     * @throws java.lang.Exception
     * @see JFunctions#calcMolProp(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    public static String getMolformula(BLOB structure,
                                       String rid, String idxSchema, String idxName, String jpName,
                                       String tblSchema, String tblName) throws Exception {
        // This is calcMolProp with the property list fixed to "molformula".
        return JFunctions.calcMolProp(blobToString(structure), "molformula", rid,
                idxSchema, idxName, jpName, tblSchema, tblName);
    }

    /**
     * Returns the molecules selected by a field.
     *
     * @param type          the type of the selection
     * @param idxSchema     the index owner,
     * @param idxName       index name
     * @param idxPartition  the partition information string
     * @param tblSchema     the index table owner,
     * @param tblName       index table name
     * @param param         the parameter of the selection
     * @param str           passed on to JFunctions.getMolsByField
     * @return the result of the selection
     * @throws java.lang.Exception
     * @see JFunctions#getMolsByField(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, int)
     */
    public static String getMolsByField
    (
            String type,
            String idxSchema,
            String idxName,
            String idxPartition,
            String tblSchema,
            String tblName,
            BLOB param,
            int str
    ) throws Exception {
        // The selection parameter arrives as a BLOB and is read into a string.
        return JFunctions.getMolsByField(type, idxSchema, idxName, idxPartition,
                tblSchema, tblName, blobToString(param), str);
    }

    /**
     * Returns the BLOB variable contains the converted input structure
     * according to the target format.
     *
     * @param structure      the structure in BLOB
     * @param sourceFormat   the format of the input structure
     * @param options        Export options.
     * @param rid               ROWID of the row
     * @param idxSchema         the index owner,
     * @param idxName           index name
     * @param idxPartition      the partition information string
     * @param tblSchema         the index table owner,
     * @param tblName           index table name
     * @param tmpBlob           A temporary BLOB for the result; created if null
     * @return                   reference to the resulting structure
     * @throws java.lang.Exception Query cannot be interpreted
     * @see JFunctions#molconvertToBytes(byte[], String, String)
     */
    public static BLOB molconvertb(
            BLOB structure,
            String sourceFormat,
            String options,
            String rid, String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName,
            BLOB tmpBlob
            ) throws Exception {
        // Uses the default SQLJ runtime connection, unlike stringToTmpBlob, which uses the session
        // connection.
        final Connection conn = RuntimeContext.getRuntime().getDefaultConnection();
        // A caller-supplied BLOB is reused. Otherwise a new session-duration temporary BLOB is
        // created, with caching off, and the caller then owns it.
        if (tmpBlob == null) {
            tmpBlob = BLOB.createTemporary(conn, false, oracle.sql.BLOB.DURATION_SESSION);
        }
        OutputStream os = tmpBlob.getBinaryOutputStream();
        try {
            // The structure is passed as bytes, not as a string, so no charset conversion happens
            // on input or output.
            final byte[] bytes = JFunctions.molconvertToBytes(
                    blobToByteArray(structure), sourceFormat, options);
            os.write(bytes);
        } finally {
            // The output stream is closed even if the conversion throws, so the BLOB is not left
            // open for writing.
            os.close();
        }
        return tmpBlob;
    }

    /**
     * Makes a reaction
     *
     * @param reactionDef   the definition of the reaction
     * @param options       Options for reaction calculation.
     * @param lReactant1    the first reactant as molecule
     * @param lReactant2    the second reactant as molecule
     * @param lReactant3    the third reactant as molecule
     * @param lReactant4    the fourth reactant as molecule
     * @param jcReactionDef the cached reaction template if already there
     * @param tempBlob      temporary BLOB to be used
     * @return the first product from the products array, or null if no products
     * @throws java.lang.Exception
     * @see JFunctions#react(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, boolean)
     */
    public static BLOB react(
            BLOB reactionDef,
            BLOB lReactant1, BLOB lReactant2, BLOB lReactant3, BLOB lReactant4,
            String options,
            BLOB tempBlob,
            String jcReactionDef
            ) throws Exception {
        String[] products;
        products = JFunctions.react
                (blobToString(reactionDef),
                        blobToString(lReactant1), // first reactant
                        blobToString(lReactant2),
                        blobToString(lReactant3),
                        blobToString(lReactant4),
                        options, // Optional attached generate product options
                        jcReactionDef, // the cached reaction template if already there
                        false
                );
        // A null or empty product list yields null. Otherwise only the first product is returned,
        // written into tempBlob or into a new temporary BLOB.
        if (products != null && products.length != 0) {
            return stringToTmpBlob(products[0], tempBlob);
        } else {
            return null;
        }
    }

    /**
     * Makes a reaction
     *
     * @param reactionDef the definition of the reaction
     * @param options     Options for reaction calculation.
     * @param lReactant1  the first reactant as molecule
     * @param lReactant2  the second reactant as molecule
     * @param lReactant3  the third reactant as molecule
     * @param lReactant4  the fourth reactant as molecule
     * @param tempBlob    not used
     * @return the products
     * @throws java.lang.Exception
     * @see JFunctions#reactObjArr(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, boolean)
     */
    public static ARRAY reactArr(
            BLOB reactionDef,
            BLOB lReactant1, BLOB lReactant2, BLOB lReactant3, BLOB lReactant4,
            String options,
            BLOB tempBlob
            ) throws Exception {
        // Unlike react, no cached reaction template is passed here; fixed values "f" and true are
        // passed instead, and tempBlob is not used.
        java.lang.Object[] objArray = JFunctions.reactObjArr
                (blobToString(reactionDef),
                        blobToString(lReactant1), // first reactant
                        blobToString(lReactant2),
                        blobToString(lReactant3),
                        blobToString(lReactant4),
                        options, // Optional attached generate product options
                        "f",
                        true
                );
        String installSchema = JavaStoredProcSession.instance().getCartOwnerSchema();
        // The SQL collection type name is qualified with the cartridge owner schema, so it
        // resolves no matter which schema calls the function.
        return JFunctions.convertToARRAY(objArray, installSchema + ".BLOB_PRODUCT_ARRAY");
    }

    /**
     * Standardizes a structure.
     *
     * @param structure the structure to be standardized
     * @param options         Parameters of the standardization
     * @param tempBlob      temporary BLOB to be used
     * @return The BLOB containing the standardized structure.
     * @throws java.lang.Exception
     * @see JFunctions#standardize(java.lang.String, java.lang.String)
     */
    public static BLOB standardize(
            BLOB structure,
            String options,
            BLOB tempBlob)
            throws Exception {

        // A null standardization result returns null, and tempBlob is left unwritten.
        String result =
                JFunctions.standardize(blobToString(structure), options);
        return stringToTmpBlob(result, tempBlob);
    }

    /**
     * <pre> See doc of JFunctions. </pre>
     *
     * @see JFunctions
     * @see JFunctions#sendUserFunc(String, String, String)
     */
    public static BLOB sendUserFunc(String funcname,
                                    String param_separator,
                                    BLOB params
            ) throws Exception {
        // The user function's string result goes into a new temporary BLOB, or is null if the
        // function returned null.
        return stringToTmpBlob(JFunctions.sendUserFunc(funcname, param_separator,
                blobToString(params)), null);
    }

    /**
     * Converts the input text in a way that it may be put into single quotes
     * in a javascript code without side effects on the javascript syntax.
     *
     * @param blob
     * @throws Exception
     */
    public static BLOB convertForJavaScript(BLOB blob) throws Exception {
        // Passing null makes the two-argument form allocate a new temporary BLOB for the result.
        return convertForJavaScript(blob, null);
    }

    /**
     * Converts the input text in a way that it may be put into single quotes
     * in a javascript code without side effects on the javascript syntax.
     *
     * @param blob
     * @param tmpBlob
     * @throws Exception
     */
    public static BLOB convertForJavaScript(BLOB blob, BLOB tmpBlob) throws Exception {
        // A null input reaches HTMLTools as null, since blobToString maps a null BLOB to null.
        String js = HTMLTools.convertForJavaScript(blobToString(blob));
        return stringToTmpBlob(js, tmpBlob);
    }

    /**
     * Converts the input text in a way that it may be put into single quotes
     * in a javascript code without side effects on the javascript syntax.
     *
     * @param blob
     */
    public static String convertForJavaScriptToStr(BLOB blob) throws Exception {
        // The same conversion as convertForJavaScript, but returned as a string, so no temporary
        // BLOB is allocated.
        return HTMLTools.convertForJavaScript(blobToString(blob));
    }

    /**
     * Converts the BLOB to String.
     */
    public static String blobToString(BLOB blob) throws Exception {
        // A null BLOB maps to a null string, so every wrapper in this class passes null on to its
        // delegate instead of failing here.
        if (blob == null) {
            return null;
        }

        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        // The read buffer is sized from the BLOB's own preferred buffer size.
        int bufferSize = blob.getBufferSize();
        byte[] buffer = new byte[bufferSize];

        InputStream instream = blob.getBinaryStream();
        try {
            int readCount;
            while ((readCount = instream.read(buffer)) != -1) {
                bout.write(buffer, 0, readCount);
            }
            // new String(byte[]) decodes with the platform default charset, matching
            // stringToTmpBlob.
            String result = new String(bout.toByteArray());
            return result;
        } finally {
            // The stream is closed even if reading throws.
            instream.close();
        }
    }

    /**
     * Converts the BLOB to byte[].
     */
    public static byte[] blobToByteArray(BLOB blob)
            throws Exception {
        // A null BLOB maps to a null array.
        if (blob == null) {
            return null;
        }

        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        int bufferSize = blob.getBufferSize();
        byte[] buffer = new byte[bufferSize];

        InputStream instream = blob.getBinaryStream();
        try {
            int readCount;
            while ((readCount = instream.read(buffer)) != -1) {
                bout.write(buffer, 0, readCount);
            }
            // Raw bytes are returned with no charset decoding, which keeps binary formats intact.
            byte[] result = bout.toByteArray();
            return result;
        } finally {
            instream.close();
        }
    }

    /**
     * A null string returns null and creates no temporary BLOB. A non-null string is written into
     * tempBlob when given, otherwise into a new session-duration temporary BLOB on the session
     * connection. The caller owns any BLOB created here and can release it with freeTemporary.
     */
    public static BLOB stringToTmpBlob(String string, BLOB tempBlob) throws Exception {
        if (string == null) {
            return null;
        }
        if (tempBlob == null) {
            Connection conn = JavaStoredProcSession.instance().getConnection();
            tempBlob = BLOB.createTemporary(conn, true, BLOB.DURATION_SESSION);
        }
        OutputStream os = tempBlob.getBinaryOutputStream();
        try {
            // String.getBytes() uses the platform default charset, the same one blobToString uses
            // to decode, so a round trip through these two methods is consistent on one JVM.
            os.write(string.getBytes());
        } finally {
            os.close();
        }
        return tempBlob;
    }

    /**
     * Returns 1 or 0 instead of a boolean. If either argument is null the result is 0, so two null
     * BLOBs also compare as different.
     */
    public static int equals(final BLOB b1, final BLOB b2) throws Exception {
        if (b1 == null || b2 == null) {
            return 0;
        }
        // The same locator needs no content comparison and counts as equal.
        if (b1.equals(b2)) {
            return 1;
        }
        final InputStream instream1 = b1.getBinaryStream();
        try {
            final InputStream instream2 = b2.getBinaryStream();
            try {
                // Both buffers share the larger of the two buffer sizes, so each read offers the
                // same capacity to both streams.
                final int bufferSize = Math.max(b1.getBufferSize(), b2.getBufferSize());
                final byte[] buffer1 = new byte[bufferSize];
                final byte[] buffer2 = new byte[bufferSize];

                for (; ; ) {
                    final int readCount1 = instream1.read(buffer1);
                    final int readCount2 = instream2.read(buffer2);

                    // Different counts on the same round mean different content, including the
                    // case where one stream returns -1 before the other. This relies on both
                    // streams filling the same-sized buffers in step; equal content delivered in
                    // different chunk sizes would also return 0.
                    if (readCount1 != readCount2) {
                        return 0;
                    }
                    // Both streams ended on the same read and every earlier chunk matched, so the
                    // contents are equal.
                    if (readCount1 == -1) {
                        return 1;
                    }
                    // Only the first readCount1 bytes are valid this round; older bytes left in
                    // the buffers beyond that point are ignored.
                    if (!compare(buffer1, buffer2, readCount1)) {
                        return 0;
                    }
                }
            } finally {
                instream2.close();
            }
        } finally {
            instream1.close();
        }
    }

    /**
     * Loads the input structure into the database table.
     *
     * @param tableName cartridge table name
     * @param colName      column name
     * @param structure    structure to be loaded (input)
     * @param rid          id of the molecule (row id of the table) (input)
     * @throws java.lang.Exception
     */
    public static void loadBlobContent(String tableName,
                                       String colName,
                                       byte[] structure,
                                       String rid) throws Exception {
        // The column and table names are placed directly into the SQL text, and only rid is bound.
        // FOR UPDATE locks the row so its BLOB locator can be written.
        StringBuilder sqlBuffer = new StringBuilder("select ")
                .append(colName)
                .append(" from ")
                .append(tableName)
                .append(" where rid = ? for update");
        String sql = sqlBuffer.toString();
        PreparedStatement psSelect = JavaStoredProcSession.instance().prepareStatement(sql);
        try {
            psSelect.setString(1, rid);
            ResultSet rs = psSelect.executeQuery();
            rs.next();
            // Writes into the locator of the first selected column of the current row.
            writeStructureToBlob(rs, structure);
        } finally {
            JavaStoredProcSession.instance().close(null, psSelect);
        }
    }

    /**
     * Loads the new structure into the row with the given cd_id.
     *
     * @param tableName cartridge table name
     * @param colName      column name
     * @param newStruct    the new structure
     * @param rid          cd_id of the molecule.
     * @return true if the new struct value was loaded into the database,
     * false if there is no such entry in the table.
     * @throws java.lang.Exception
     */
    public static boolean loadBlobContent(String tableName,
                                          String colName,
                                          byte[] newStruct,
                                          int rid)
            throws Exception {

        // The row is located by cd_id, not by ROWID, and locked with FOR UPDATE for the BLOB write
        // below.
        StringBuffer sqlBuffer =
                new StringBuffer("SELECT ").
                        append(colName).
                        append(" FROM ").
                        append(tableName).
                        append(" WHERE cd_id = ? FOR UPDATE");
        PreparedStatement ps1 = JavaStoredProcSession.instance().prepareStatement(sqlBuffer.toString());
        try {
            ps1.setInt(1, rid);
            ResultSet rs = ps1.executeQuery();
            // A missing cd_id is traced and reported as false, and nothing is written.
            if (!rs.next()) {
                JFunctions.trace("No such cd_id: " + rid);
                return false;
            }

            writeStructureToBlob(rs, newStruct);
        } finally {
            // The statement is closed on every path, including the early return.
            JavaStoredProcSession.instance().close(null, ps1);
        }
        return true;
    }

    protected static void writeStructureToBlob(final ResultSet rs,
                                               final byte[] structure)
            throws Exception {
        // Column 1 is the single selected column. The cast to oracle.sql.BLOB is needed to get the
        // binary output stream.
        Blob blob = rs.getBlob(1);
        BLOB oraBlob = (BLOB) blob;
        OutputStream outstream = oraBlob.getBinaryOutputStream();
        try {
            outstream.write(structure);
        } finally {
            // Closing the stream ends the write; it runs even if the write throws.
            outstream.close();
        }
    }

    /**
     * Compares only the first length bytes. The caller must ensure length is no larger than either
     * array, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public static boolean compare(byte[] b1, byte[] b2, int length) {
        for (int ix = 0; ix < length; ix++) {
            if (b1[ix] != b2[ix]) {
                return false;
            }
        }
        return true;
    }

    public static void freeTemporary(BLOB blob) throws Exception {
        // Releases a temporary BLOB created by this class or by a caller. Pass only temporary
        // BLOBs here.
        BLOB.freeTemporary(blob);
    }

    public static void trace(String msg) throws SQLException {
        // Delegates to the shared trace in JFunctions.
        JFunctions.trace(msg);
    }
}
