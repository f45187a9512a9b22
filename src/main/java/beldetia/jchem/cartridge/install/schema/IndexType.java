/*
 * Models an Oracle index type owned by the schema user, reading its operator bindings from the
 * data dictionary and turning them into DDL upgrade steps. The constructor queries
 * all_indextype_operators and matches each row to a binding already collected in the schema's
 * allOperatorBindings map, so that map must be filled before an IndexType is built. create queues
 * a full CREATE OR REPLACE INDEXTYPE statement. prepareUpgradePlan compares the bindings with a
 * newer IndexType and splits the change into an ALTER that drops bindings, held until
 * getDropBindingsSteps collects it, and an ALTER that adds bindings, queued at once.
 */
package beldetia.jchem.cartridge.install.schema;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class IndexType extends SchemaObject {
    private final static Logger logger = Logger.getLogger(IndexType.class.getName());
    
    /**
     * Implementation type named in the USING clause of the generated CREATE statement.
     */
    private String implementationName;
    /**
     * Bindings of this index type in query order; filled by putSignature and compared during an
     * upgrade.
     */
    private ArrayList<PlSqlOperatorBinding> operatorBindings = new ArrayList<PlSqlOperatorBinding>();
    /**
     * create accepts only null, meaning no partition clause, or RANGE.
     */
    private String partitioning;
    /**
     * Pending ALTER that drops bindings; set by dropAndAddBindings and cleared when
     * getDropBindingsSteps hands it out.
     */
    private UpgradeStep dropBindingsStep;
    
    public IndexType(Schema schema, String name,
            String implementationName,
            String partitioning)
            throws SQLException {
        super(schema, "INDEXTYPE", name);
        this.implementationName = implementationName;
        this.partitioning = partitioning;
        // The schema user is bound both as index type owner and as operator owner, so only
        // operators in the same schema are picked up.
        String sql = "select operator_name, binding# from all_indextype_operators " +
                "where owner = upper(?) and indextype_name = upper(?) " +
                "and operator_schema = upper(?)";
        PreparedStatement pstmt = schema.conn.prepareStatement(sql);
        try {
            int paramIdx = 1;
            pstmt.setString(paramIdx++, schema.username);
            pstmt.setString(paramIdx++, name);
            pstmt.setString(paramIdx++, schema.username);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                String operatorName = rs.getString("operator_name");
                int bindingNo = rs.getInt("binding#");
                putSignature(operatorName, bindingNo);
            }
        } finally {
            pstmt.close();
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Operator " + schema.username + "." + name + " has " +
                    operatorBindings.size() + " operator binding(s) assigned to it");
        }
    }
    
    /**
     * Looks up the schema-wide bindings by operator name and appends the first one with a matching
     * binding number. An unknown operator name throws, while a known name with no matching number
     * adds nothing. For example, operator OP with bindings numbered 1 and 2 and bindingNo 2
     * appends the second entry and returns.
     */
    private void putSignature(String operatorName, int bindingNo) {
        List<PlSqlOperatorBinding> bindings =
                schema.allOperatorBindings.get(operatorName);
        if (bindings == null)
            throw new RuntimeException("Bindings for " + operatorName +
                    " not found amongst " + operatorBindings.size() + " bindings.");
        Iterator<PlSqlOperatorBinding> iterator = bindings.iterator();
        while (iterator.hasNext()) {
            PlSqlOperatorBinding binding = iterator.next();
            if (bindingNo != binding.bindingNo)
                continue;
            operatorBindings.add(binding);
            return;
        }
    }
    
    public void create() throws SQLException {
        StringBuffer sqlBuffer = new StringBuffer();
        sqlBuffer.append("create or replace indextype ");
        sqlBuffer.append(schema.username).append(".").append(id.getName());
        sqlBuffer.append(" for ");
        boolean startSigList = true;
        Iterator<PlSqlOperatorBinding> iter = operatorBindings.iterator();
        while (iter.hasNext()) {
            PlSqlOperatorBinding signature = iter.next();
            // The first signature gets no leading comma; each later one is preceded by a comma,
            // and every one starts on its own line.
            if (startSigList)
                startSigList = false;
            else
                sqlBuffer.append(",");
            sqlBuffer.append("\n").append(signature.operatorName);
            sqlBuffer.append("(").append(signature).append(")");
        }
        sqlBuffer.append("using ").append(implementationName).append("\n");
        // Any partitioning other than RANGE is rejected before a step is created.
        if (partitioning != null) {
            if (!partitioning.equals("RANGE"))
                throw new IllegalArgumentException(
                        "Unexpected partitioning scheme: " + partitioning);
            sqlBuffer.append("with local range partition");
        }
        // The statement is only queued as an upgrade step and the object registered with the
        // schema; nothing is executed here.
        createUpgradeStep(schema, sqlBuffer.toString());
        schema.add(this);
    }
    
    @Override
    public void prepareCreatePlan(Schema targetSchema) throws SQLException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void prepareUpgradePlan(SchemaObject newVersion)
    throws SQLException {
        ArrayList<PlSqlOperatorBinding> dropList = new ArrayList<PlSqlOperatorBinding>();
        ArrayList<PlSqlOperatorBinding> addList = new ArrayList<PlSqlOperatorBinding>();
        IndexType newIdxTypVersion = (IndexType) newVersion;
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Upgrading index type " + id.getName() +
                    ". Number of current operator signatures: " +
                    operatorBindings.size() +
                    ", number of new operator signatures: " +
                    newIdxTypVersion.operatorBindings.size());
        }
        // remove relies on the binding's equals. A current binding equal to one in the new version
        // is struck from the new list; otherwise it is marked for dropping. Afterwards the new
        // version's list holds only the bindings the current one lacks, which are the additions.
        Iterator<PlSqlOperatorBinding> iterator = operatorBindings.iterator();
        while (iterator.hasNext()) {
            PlSqlOperatorBinding currentBinding = iterator.next();
            if (!newIdxTypVersion.operatorBindings.remove(currentBinding)) {
                dropList.add(currentBinding);
                continue; // only for logging verbosity
            }
            if (logger.isLoggable(Level.FINEST))
                logger.finest(currentBinding + " needs not to be dropped.");
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Index type " + id.getName() +
                    ". Number of current operator signatures: " +
                    operatorBindings.size() +
                    ", number of new operator signatures: " +
                    newIdxTypVersion.operatorBindings.size());
        }
        // Copies the leftovers, which are the bindings that only the new version has.
        iterator = newIdxTypVersion.operatorBindings.iterator();
        while (iterator.hasNext())
            addList.add(iterator.next());
        dropAndAddBindings(dropList, addList);
    }
    
    private void dropAndAddBindings(ArrayList<PlSqlOperatorBinding> dropList, ArrayList<PlSqlOperatorBinding> addList)
    throws SQLException {
        if (logger.isLoggable(Level.FINEST))
            logger.finest("dropList size=" + dropList.size() + ", addList size=" + addList.size());
        // Nothing differs, so no step is produced and dropBindingsStep keeps whatever value it
        // had.
        if (dropList.size() == 0 && addList.size() == 0) {
            return;
        }
        String dropString = dropOrAddList(dropList, "drop");
        String addString = dropOrAddList(addList, "add");
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("dropString=" + dropString +
                    ", addString=" + addString);
        }
        StringBuffer sqlBuffer = new StringBuffer();
        sqlBuffer.append("alter indextype ").append(id.getName()).append("\n");
        if (dropString.length() > 0) {
            // Drop bindings missing from the new version; kept as a separate step
            sqlBuffer.append(dropString);
            // Stored as an UpgradeStep but not queued through createUpgradeStep, so callers
            // receive it only through getDropBindingsSteps.
            dropBindingsStep = new UpgradeStep(schema, id, sqlBuffer.toString());
        }
        // A fresh buffer, so the add statement does not carry the drop clauses.
        sqlBuffer = new StringBuffer();
        sqlBuffer.append("alter indextype ");
        sqlBuffer.append(schema.username).append(".").append(id.getName()).append("\n");
        if (addString.length() > 0) {
            // Add bindings new in the new version
            sqlBuffer.append(addString);
            createUpgradeStep(schema, sqlBuffer.toString());
        }
    }
    
    /**
     * Joins one clause per binding with a comma and a newline, each clause qualified with the
     * schema user. For example, two bindings give drop U.OP1(args),\ndrop U.OP2(args). An empty
     * list gives an empty string, which the caller uses to skip that statement.
     */
    private String dropOrAddList(ArrayList<PlSqlOperatorBinding> dropOrAddList, String dropOrAddCmd) {
        StringBuffer sqlBuffer = new StringBuffer();
        Iterator<PlSqlOperatorBinding> iter = dropOrAddList.iterator();
        while (iter.hasNext()) {
            PlSqlOperatorBinding binding = iter.next();
            if (sqlBuffer.length() > 0)
                sqlBuffer.append(",\n");
            sqlBuffer.append(dropOrAddCmd).append(" ");
            sqlBuffer.append(schema.username).append(".").append(binding.
                    operatorName);
            sqlBuffer.append("(").append(binding.argListString()).append(")");
        }
        return sqlBuffer.toString();
    }
    
    /**
     * Return one UpgradeStep with
     * an ALTER INDEXTYPE command to drop the not used operators.
     * Otherwise the method returns an empty list.
     * The step is handed out only once.
     * 
     * @return List of steps dropping operator bindings.
     */
    public List<UpgradeStep> getDropBindingsSteps() throws Exception {
        // Returns at most one step. Clearing the field makes a second call return an empty list
        // until another upgrade plan sets it again.
        List<UpgradeStep> steps = new ArrayList<UpgradeStep>();
        if (dropBindingsStep != null) {
            steps.add(dropBindingsStep);
            dropBindingsStep = null;
        }
        return steps;
    }
}
