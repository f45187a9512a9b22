/*
 * Checked exception whose four constructors pass an optional message and an optional cause
 * straight to Exception.
 */
package beldetia.marvin.modules;

public class AutoMapperException extends Exception {
    public AutoMapperException() {
    }
    
    public AutoMapperException(String message) {
        super(message);
    }
    
    public AutoMapperException(Throwable ex) {
        super(ex);
    }
    
    public AutoMapperException(String message, Throwable ex) {
        super(message, ex);
    }
}
