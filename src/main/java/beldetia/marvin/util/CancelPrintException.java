/*
 * A checked exception that carries an optional message and no further state.
 */
package beldetia.marvin.util;

public class CancelPrintException extends Exception
{
    public CancelPrintException()
    {
        super();
    }
    
    public CancelPrintException(String s)
    {
        super(s);
    }
}
