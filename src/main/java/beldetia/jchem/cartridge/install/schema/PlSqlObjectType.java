/*
 * Models a PL/SQL object type of the schema user as two lists of declaration strings, one for its
 * attributes and one for its methods, read from the data dictionary when the object is built.
 * prepareUpgradePlan compares both lists with those of a newer PlSqlObjectType by exact string
 * equality. For each list that differs, it queues one ALTER TYPE ... CASCADE step that drops the
 * stale declarations and adds the new ones, with attributes handled before methods.
 */
package beldetia.jchem.cartridge.install.schema;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

class PlSqlObjectType extends PlSqlProgram {
    
    private final static Logger logger = Logger.getLogger(PlSqlObjectType.class.getName());
    
    /**
     * Field initializers run after the super constructor returns, so these queries already see the
     * schema and id set there; they run before the constructor body.
     */
    private ArrayList<String> attributes = getAttributes();
    private ArrayList<String> functionDeclarations = getMethodDeclarations();
    
    public PlSqlObjectType(Schema schema, String name) throws SQLException {
        super(schema, "TYPE", name);
    }
    
    /**
     * Turns each attribute into one string of name, type and size in attr_no order. For example,
     * NAME VARCHAR2 with length 20 gives NAME VARCHAR2(20), and AMOUNT NUMBER with precision 10
     * and scale 2 gives AMOUNT NUMBER(10,2). The same strings are compared on upgrade and pasted
     * into ALTER TYPE.
     */
    private ArrayList<String> getAttributes() throws SQLException {
        ArrayList<String> def = new ArrayList<String>();
        String sql = "select attr_name, attr_type_owner, attr_type_name, length, " +
                "precision, scale from all_type_attrs " +
                "where owner = upper(?) and type_name = upper(?) " +
                "order by attr_no";
        PreparedStatement pstmt = schema.conn.prepareStatement(sql);
        try {
            int paramIdx = 1;
            pstmt.setString(paramIdx++, schema.username);
            pstmt.setString(paramIdx++, id.getName());
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append(rs.getString("attr_name")).append(" ");
                String attribTypeOwner = rs.getString("attr_type_owner");
                // Only types owned by SYS get an owner prefix; other owners and a null owner leave
                // the type name bare.
                if (attribTypeOwner != null && attribTypeOwner.equals("SYS"))
                    buffer.append(attribTypeOwner).append(".");
                buffer.append(rs.getString("attr_type_name"));
                // getInt returns 0 for SQL NULL, so wasNull maps NULL to -1; this keeps it apart
                // from a real size of 0 and leaves the parentheses out.
                int length = rs.getInt("length");
                if (rs.wasNull())
                    length = -1;
                if (length > -1)
                    buffer.append("(").append(length).append(")");
                int precision = rs.getInt("precision");
                if (rs.wasNull())
                    precision = -1;
                if (precision > -1) {
                    buffer.append("(").append(precision);
                    // Scale is read only when a precision is present. With precision 5 and a NULL
                    // scale, the result is (5).
                    int scale = rs.getInt("scale");
                    if (rs.wasNull())
                        scale = -1;
                    if (scale > -1)
                        buffer.append(",").append(scale);
                    buffer.append(")");
                }
                def.add(buffer.toString());
            }
        } finally {
            pstmt.close();
        }
        return def;
    }
    
    /**
     * The parameter statement is prepared once and reused for every method row, so both statements
     * stay open across the loop and the nested finally blocks close them in reverse order.
     */
    private ArrayList<String> getMethodDeclarations() throws SQLException {
        ArrayList<String> def = new ArrayList<String>();
        String paramSql = "select distinct param_name, param_no, param_mode, " +
                "param_type_owner, param_type_name from all_method_params " +
                " where owner = upper(?) and type_name = upper(?) " +
                "and method_name = upper(?) and method_no = ? " +
                "order by param_no";
        PreparedStatement paramPstmt = schema.conn.prepareStatement(paramSql);
        try {
            String methodSql = "select method_name, method_no from all_type_methods " +
                    "where owner = upper(?) and type_name = upper(?) " +
                    "order by method_name, method_no";
            PreparedStatement methodPstmt = schema.conn.prepareStatement(methodSql);
            try {
                int paramIdx = 1;
                methodPstmt.setString(paramIdx++, schema.username);
                methodPstmt.setString(paramIdx++, id.getName());
                ResultSet rs = methodPstmt.executeQuery();
                while (rs.next()) {
                    String methodName = rs.getString(1);
                    int methodNo = rs.getInt(2);
                    String methodParams = getMethodParams(paramPstmt, methodName, methodNo);
                    // The return type is fixed to NUMBER; only the method name and its parameters
                    // come from the dictionary.
                    def.add("FUNCTION " + methodName + "(" +
                            methodParams + ") RETURN NUMBER");
                }
            } finally {
                methodPstmt.close();
            }
        } finally {
            paramPstmt.close();
        }
        return def;
    }
    
    /**
     * Binds the four keys on the shared statement and joins the parameters in param_no order, each
     * as name, optional mode and type. For example, two rows give A IN NUMBER, B IN SYS.T.
     * methodNo keeps overloads of one name apart.
     */
    private String getMethodParams(PreparedStatement paramPstmt,
            String methodName, int methodNo)
            throws SQLException {
        
        StringBuffer buffer = new StringBuffer();
        int paramIdx = 1;
        paramPstmt.setString(paramIdx++, schema.username);
        paramPstmt.setString(paramIdx++, id.getName());
        paramPstmt.setString(paramIdx++, methodName);
        paramPstmt.setInt(paramIdx++, methodNo);
        ResultSet rs = paramPstmt.executeQuery();
        
        while (rs.next()) {
            if (buffer.length() > 0)
                buffer.append(", ");
            buffer.append(rs.getString("param_name")).append(" ");
            String paramMod = rs.getString("param_mode");
            if (paramMod != null)
                buffer.append(paramMod).append(" ");
            String paramTypeOwner = rs.getString("param_type_owner");
            if (paramTypeOwner != null && paramTypeOwner.equals("SYS"))
                buffer.append(paramTypeOwner).append(".");
            buffer.append(rs.getString("param_type_name"));
        }
        return buffer.toString();
    }
    
    @Override
    public void prepareUpgradePlan(SchemaObject newVersion)
    throws SQLException {
        // The cast requires newVersion to be a PlSqlObjectType; attributes are compared and queued
        // before methods.
        PlSqlObjectType newObjectType = (PlSqlObjectType) newVersion;
        upgradeAttribOrFuncDeclarations(attributes,
                newObjectType.attributes,
                true);
        upgradeAttribOrFuncDeclarations(functionDeclarations,
                newObjectType.functionDeclarations,
                false);
    }
    
    /**
     * A declaration counts as unchanged only if the identical string appears in the other list. A
     * size change such as VARCHAR2(20) to VARCHAR2(40) therefore shows up as one drop plus one
     * add. Equal lists produce no step.
     */
    private void upgradeAttribOrFuncDeclarations(ArrayList<String> currentDeclarations,
            ArrayList<String> newDeclarations, boolean attributes) throws SQLException {
        ArrayList<String> toAdd = new ArrayList<String>();
        ArrayList<String> toDrop = new ArrayList<String>();
        Iterator<String> iter = currentDeclarations.iterator();
        while (iter.hasNext()) {
            String def = iter.next();
            if (!newDeclarations.contains(def))
                toDrop.add(def);
        }
        iter = newDeclarations.iterator();
        while (iter.hasNext()) {
            String def = iter.next();
            if (!currentDeclarations.contains(def))
                toAdd.add(def);
        }
        if (toAdd.size() == 0 && toDrop.size() == 0) {
            if (logger.isLoggable(Level.FINER))
                logger.finer("Old and new " + id + " definitions are identical");
            return;
        }
        if (logger.isLoggable(Level.INFO))
            logger.info(id + ": " + currentDeclarations.size() +
                    " " + (attributes ? "attributes" : "methods") +
                    " in the old JChem Cartridge version, " +
                    newDeclarations.size() + " " + (attributes ? "attributes" : "methods") +
                    " in the new JChem Cartridge version ; " +
                    toAdd.size() + " " + (attributes ? "attribute(s)" : "method(s)") + " to add, " +
                    toDrop.size() + " " + (attributes ? "attribute(s)" : "method(s)") + " to drop");
        addDropTypeComponentDefs(toAdd, toDrop, attributes);
    }
    
    private void addDropTypeComponentDefs(ArrayList<String> toAdd,
            ArrayList<String> toDrop,
            boolean attrib)
            throws SQLException {
        
        // Builds one ALTER TYPE statement on the owner-qualified type: all drops first, then all
        // adds, separated by commas and ended by CASCADE so that dependent objects follow the
        // change.
        boolean start = true;
        StringBuffer buffer = new StringBuffer("alter type ");
        buffer.append(schema.username).append(".").append(id.getName()).append(" ");
        
        Iterator<String> iter = toDrop.iterator();
        while (iter.hasNext()) {
            if (start)
                start = false;
            else
                buffer.append(", ");
            String typeComponentDef = iter.next();
            buffer.append("drop ");
            if (attrib) {
                buffer.append("attribute ");
                // Only attribute names, not definitions, must be supplied.
                int wordEnd = typeComponentDef.indexOf(' ');
                String attribName = typeComponentDef.substring(0, wordEnd);
                buffer.append(" ").append(attribName);
            } else {
                // A method is dropped by its full declaration, prefixed with member or static as
                // chosen by membershipModifier.
                buffer.append(membershipModifier(typeComponentDef));
                buffer.append(" ").append(typeComponentDef);
            }
        }
        
        iter = toAdd.iterator();
        while (iter.hasNext()) {
            if (start)
                start = false;
            else
                buffer.append(", ");
            String typeComponentDef = iter.next();
            buffer.append("add ");
            if (attrib)
                buffer.append("attribute ");
            else
                buffer.append(membershipModifier(typeComponentDef));
            buffer.append(" ").append(typeComponentDef);
        }
        
        buffer.append(" cascade");
        createUpgradeStep(schema, buffer.toString());
    }
    
    /**
     * A substring test against three names decides the modifier. For example, FUNCTION
     * ODCIINDEXCLOSE(...) gives member, while FUNCTION ODCIINDEXSTART(...) gives static.
     */
    private String membershipModifier(String methodDef) {
        String[] memberFunctions = new String[] {
            "ODCIINDEXFETCH",
            "ODCIINDEXCLOSE",
            "ODCISTATS"
        };
        for (int i = 0; i < memberFunctions.length; i++) {
            String f = memberFunctions[i];
            if (methodDef.indexOf(f) > -1)
                return "member";
        }
        return "static";
    }
}
