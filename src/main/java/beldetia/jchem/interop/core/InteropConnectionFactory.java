/*
 * Contract for objects that receive a ConnectionHandler and may fail with any exception.
 */
package beldetia.jchem.interop.core;

import beldetia.util.ConnectionHandler;

public interface InteropConnectionFactory {
	
	public void setConnection(ConnectionHandler connHandler) throws Exception;

}
