package beldetia.jchem.cartridge.install.schema;

import java.sql.SQLException;

/**
 * Resolves the missing dependency of a stored program unit from the
 * error message of its failed compilation.
 */
public class FailedDependencyResolver {
    
    //////////////////////////// inner classes //////////////////////////
    private abstract class DependencyErrorHandler {
        
        /**
         * Attempts to resolve the dependency.
         *
         * @return required schema object or <code>null</code> when this method
         *         not qualified for handling <code>errorMsg</code>.
         *
         * @throws SQLException Database or logic error.
         */
        public SchemaObject resolveDep(String errorMsg) throws SQLException {
            
            // A message that does not begin with this handler's prefix yields null so the caller
            // can try the next handler; a null message throws here.
            if (!errorMsg.startsWith(getMsgStart()))
                return null;
            String dependeeId = extractIdentifier(getMsgStart(), errorMsg);
            return resolve(dependeeId);
        }
        
        /**
         * Return the identifier from within the error message. Assumes, that the
         * identifier directly follows the start of the message and ends at the
         * closing single quote.
         */
        protected String extractIdentifier(String template, String text) {
            
            // Text after the prefix up to the first single quote, e.g. "PLS-00201: identifier
            // 'FOO' must be declared" gives "FOO". With no quote, indexOf returns -1 and substring
            // throws.
            String restText = text.substring(template.length());
            int sqPos = restText.indexOf("'");
            return restText.substring(0, sqPos);
        }
        
        protected abstract SchemaObject resolve(String dependeeId)
                throws SQLException;
        
        protected abstract String getMsgStart();
    }
    
    private class UndeclaredIdentifierHandler extends DependencyErrorHandler {
        
        @Override
        protected SchemaObject resolve(String dependeeId) throws SQLException {
            
            return schema.findDbObjectByName(dependeeId);
        }
        
        @Override
        protected String getMsgStart() {
            
            // Only a message starting exactly with this prefix is handled, so case and spacing
            // must match the database text.
            return "PLS-00201: identifier \'";
        }
    }
    
    public class UndeclaredComponentHandler extends DependencyErrorHandler {
        
        @Override
        protected String getMsgStart() {
            
            return "PLS-00302: component \'";
        }
        
        @Override
        protected SchemaObject resolve(String dependeeId) throws SQLException {
            
            return schema.findDbObjectByComponentName(dependeeId);
        }
    }
    
    public class InvalidObjectHanlder extends DependencyErrorHandler {
        
        @Override
        protected String extractIdentifier(String template, String text) {
            
            String restText = text.substring(template.length());
            // Skips the owner part: "JCSCHEMA.NOTY_JCMOL is invalid" gives "NOTY_JCMOL", taken
            // from after the first dot up to the first space.
            int dotPos = restText.indexOf(".");
            // If no space follows, spacePos is -1 and substring throws.
            int spacePos = restText.indexOf(" ");
            return restText.substring(dotPos + 1, spacePos);
        }
        
        @Override
        protected SchemaObject resolve(String dependeeId)
                throws SQLException {
            // PLS-00905: object JCSCHEMA.NOTY_JCMOL is invalid
            return schema.findDbObjectByComponentName(dependeeId);
        }
        
        @Override
        protected String getMsgStart() {
            
            return "PLS-00905: object ";
        }
    }
    
    //////////////////////////// private members //////////////////////////
    private final DependencyErrorHandler[] errorHandlers = {
        new UndeclaredIdentifierHandler(),
        new UndeclaredComponentHandler(),
        new InvalidObjectHanlder()
    };
    
    private Schema schema;
    
    //////////////////////////// methods //////////////////////////
    
    /**
     * Constructor.
     *
     * @param schema Target database schema.
     */
    public FailedDependencyResolver(Schema schema) {
        
        this.schema = schema;
    }
    
    /**
     * Resolves the <code>sqlException</code>.
     *
     * @return New schema object, probably will resolve the dependency.
     */
    public SchemaObject resolve(SQLException sqlException) throws SQLException {
        String text = sqlException.getMessage();
        // Handlers are tried in array order and the first non-null result wins.
        for (DependencyErrorHandler deh : errorHandlers) {
            SchemaObject o = deh.resolveDep(text);
            if (o != null)
                return o;
        }
        // Unchecked so that an unrecognised error stops the caller instead of being retried as a
        // dependency.
        throw new RuntimeException("Error text couldn't be handled `" + text + "`");
    }
}
