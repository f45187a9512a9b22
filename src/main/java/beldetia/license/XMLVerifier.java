/*
 * Checks licenses read from an XML stream against a built-in DSA public key and keeps only those
 * whose signature verifies. verifyXML passes the stream to XMLReader, walks the returned list and
 * calls verify on each license's data and signature. Failures are logged when a logger is given
 * and removed from the list in place. verify rebuilds the public key from the four decimal
 * constants on every call and checks a SHA1withDSA signature over the license data's bytes.
 */
package beldetia.license;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class XMLVerifier {

	/**
	 * Decimal strings that initKey parses and passes to DSAPublicKeySpec as p, q, g and y;
	 * changing any of them changes which signatures verify.
	 */
	private static final String P = "13232376895198612407547930718267435757728527029623408872245156039757713029036368719146452186041204237350521785240337048752071462798273003935646236777459223";
	private static final String Q = "857393771208094202104259627990318636601332086981";
	private static final String G = "5421644057436475141609648488325705128047428394380474376834667300766108262613900542681289080713724597310673074119355136085795982097390670890367185141189796";
	private static final String Y = "10328400754623195006538232250445646173234515198616849995947710377130869330924088628017619811358599344440291439192721234623603691213749518356778136132486588";

	/**
	 * Created once per instance in the constructor; initKey uses it to turn the constant
	 * parameters into a PublicKey.
	 */
	KeyFactory keyFactory;
	
	public static void main(String[] args) throws Exception {
		
		try {
			
			XMLVerifier verifier = new XMLVerifier();
			// Reads the file named by the first argument; with no argument, args[0] throws and the
			// catch below prints the stack trace.
			verifier.verifyXML( new FileInputStream(args[0]), Logger.getLogger(XMLVerifier.class.getName()) );
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public XMLVerifier() throws NoSuchAlgorithmException {
		keyFactory = KeyFactory.getInstance("DSA");
	}

	private PublicKey initKey() throws InvalidKeySpecException {
		BigInteger p = new BigInteger(P);
		BigInteger q = new BigInteger(Q);
		BigInteger g = new BigInteger(G);
		BigInteger y = new BigInteger(Y);
		DSAPublicKeySpec dsaPublicKeySpec = new DSAPublicKeySpec(y, p, q, g);

		// generate a new public key
		PublicKey publicKey = keyFactory.generatePublic(dsaPublicKeySpec);
		return publicKey;
	}

    	public ArrayList verifyXML(InputStream inputStream) throws Exception {
		// With a null logger, unverified or unsigned licenses are dropped without any log output.
		return verifyXML(inputStream, null);
	}

	public ArrayList<License> verifyXML(InputStream inputStream, Logger logger) throws ParserConfigurationException, InvalidKeySpecException, NoSuchAlgorithmException, 
	                                                           InvalidKeyException, SignatureException, IOException, SAXException, LicenseProcessingException {

		ArrayList list = new XMLReader().readXML(inputStream);
		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			License license = (License) iter.next();
			// A failed check removes the license through the iterator, since calling list.remove
			// in mid-loop would make the next iter.next() throw ConcurrentModificationException;
			// an exception from verify aborts the whole call.
			if (!verify(license.getLicenseData(), license.getSignature(), logger)) {
				if (logger != null) {
					logger.severe("License could not be verified:\n" + license.getLicenseData() + "------------------------------");
				}
				iter.remove();
			}
		}
		return list;
    }

	private boolean verify(String licenseData, String signature, Logger logger) throws ParserConfigurationException, InvalidKeySpecException, 
	                                                           NoSuchAlgorithmException, InvalidKeyException, SignatureException, IOException, SAXException, LicenseProcessingException {

		// A missing signature counts as unverified rather than throwing, so the caller simply
		// drops that license.
		if (signature == null) {
			if (logger != null) {
				logger.warning("Signature is missing from the license");
			}
			return false;
		}
		PublicKey publicKey = initKey();
		// The decoded bytes are read as a non-negative magnitude (signum 1), and toByteArray
		// re-encodes them, e.g. {0x80, 0x01} comes back as {0x00, 0x80, 0x01}.
		BigInteger signatureValue = new BigInteger(1, Base64.decode(signature));
		Signature sig = Signature.getInstance("SHA1withDSA");

		sig.initVerify(publicKey);
		// The signed bytes are licenseData in the platform default charset, so verification only
		// succeeds if the signer used the same bytes.
		sig.update(licenseData.getBytes());
		boolean result = sig.verify(signatureValue.toByteArray());
		return result;
	}

}
