/*
 * Holds the host and port of a JChem RMI server, parsed from a "host" or "host:port" string, with
 * 1099 as the port when none is given.
 */
package beldetia.jchem.cartridge.rmi.client;

public class RmiServerDesc {
	public static final String MASTERPROPERTY_KEY = "rmi.server";

	public String host = "localhost";
	public int port = 1099;

	/**
	 * Splits at the first colon: "db1:2000" gives db1 and 2000, and "db1:" keeps 1099.
	 */
	public RmiServerDesc(String connectString) {
		int colonPos = connectString.indexOf(':');
		if (colonPos == -1) {
			host = connectString;
		} else {
			host = connectString.substring(0, colonPos);
			String portStr = connectString.substring(colonPos + 1);
			if (portStr.length() > 0) {
				port = Integer.parseInt(portStr);
			}
		}

	}
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
       public String toString() {
		return host + ":" + port;
	}

}
