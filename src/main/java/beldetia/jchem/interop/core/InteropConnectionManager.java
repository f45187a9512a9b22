package beldetia.jchem.interop.core;

/**
 * An interface used to manage application specific InteropConnections.
 */
public interface InteropConnectionManager extends InteropConnectionFactory {
	
}
