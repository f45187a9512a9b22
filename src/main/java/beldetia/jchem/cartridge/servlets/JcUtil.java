/*
 * Converts molecules to and from text for the servlet layer, and reads values out of option and
 * parameter strings. Export writes either one record per molecule, each ended by "{OUTMOL_STOP}"
 * and optionally carrying "{molprop}" plus a product id, or one stream written by MolExporter and
 * decoded as US-ASCII. exportProducts builds the same records but puts them on a queue, without
 * the stop marker. importMolecules parses a whole ASCII string back into an array. The option
 * helpers find a name case-insensitively and read the single character that follows it.
 */
package beldetia.jchem.cartridge.servlets;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JcUtil {

    public static final Logger  logger	= Logger.getLogger(JcUtil.class.getName());
    
	private	JcUtil()	{}

	
	/**
	 * Both markers are found by their first occurrence in the whole string, so stop must come
	 * after start. For example, data "a=[x]" with start "[" and stop "]" gives startPos 2+1=3 and
	 * stopPos 4, which returns "x".
	 */
	public	static	String	extractParam(String data, String start, String stop)
	{
		int	startPos	=	data.indexOf(start) + start.length();
		int	stopPos		=	data.indexOf(stop);

		return	data.substring(startPos, stopPos);
	}

	/* ********** Helper functions ********** */

	static char[] getOptionValue(String options, String optionName) {
		if (options == null) {
			return null;
		}

		options = options.toLowerCase();
		optionName = optionName.toLowerCase();
		// This matches the first occurrence anywhere, even inside a longer word. For example,
		// options "quietY" with name "quiet" become "quiety", giving startIx 0, optIx 5 and the
		// value 'y'. If the name ends the string, substring throws
		// StringIndexOutOfBoundsException.
		int startIx = options.indexOf(optionName);
		if (startIx < 0) {
			return null;
		}

		int optIx = startIx + optionName.length();
		String optString = options.substring(optIx, optIx + 1);
		char [] carr = new char[1];
		carr[0] = optString.toCharArray()[0];

		return carr;
	}

	static boolean getBooleanOptionValue(String options, String optionName,
			boolean defaultValue) {

		char [] carr = getOptionValue(options, optionName);
		if (carr == null) {
			return defaultValue;
		}

		// The options were lowercased first, so 'Y' and 'N' count as well. Any other character
		// reaches throwBadOptionValueException, which always throws.
		switch (carr[0]) {
		case 'y':
			return true;
		case 'n':
			return false;
		default:
			throwBadOptionValueException(carr, optionName);
			/* not reached */
			return false;
		}
	}

	static void throwBadOptionValueException(char[] carr, String optionName) {
		throw new IllegalArgumentException("Option " + new String(carr)
				+ " for " + optionName);
	}


	public	static	final	String	extractNormalizedParam(String data, int start, int stop)
	{
		String	param	=	data.substring(start, stop);
		
		return
			checkNormalizeNullParam(param);
	}
	
	
	/**
	 * An empty string and the literal text "null" both become null, so a null sent as text reads
	 * the same as a missing parameter.
	 */
	public	static	final	String	checkNormalizeNullParam(String param)
	{
		if	(param == null)	return	null;
		
		if	(
			(param.length() == 0)
				||
			param.equals("null")
		)
			return	null;

		return	param;		
	}
	
	
	/**
	 * Converts an object (<code>Molecule</code> or <code>Molecule[]</code>) to a (delimited)
	 * string. See exportMolecules(Object,String,boolean)
	 */
	public	static	final	String	exportMolecules(
			Object	molecules,
			String	outFormat
		)
		throws	Exception
	{
		return	exportMolecules(molecules, outFormat, false);
	}
	
	
	/**
	 * Converts an object (<code>Molecule</code> or <code>Molecule[]</code>) to a (delimited)
	 * string.
	 */
	public	static	final	String	exportMolecules(
			Object	molecules,
			String	outFormat,
			boolean	separateOutMols
		)
		throws	Exception
	{
		return
			exportMolecules(molecules, outFormat,separateOutMols, null);
	}
	
	/**
	 * @param productIds if not null, it specifies product ids which will be glued onto their respective product with the separator {molprop}.
	 */
	public	static	final	String	exportMolecules(
			Object	molecules,
			String	outFormat,
			boolean	separateOutMols,
			String[] productIds
		)
		throws	Exception
	{
		String	result	=	null;
		// Product ids can only be attached to per-molecule records. productIds[ix] is paired with
		// mols[ix], so the array needs at least as many entries as there are molecules.
		if (productIds!=null && !separateOutMols) {
			throw new IllegalArgumentException("Mol property can be sent back separately only when mols are in separate records");
		}
		// With null molecules no branch runs, and the method returns (and logs) null.
		if	(molecules != null)
			if	(molecules instanceof Molecule[]) {
				Molecule[]	mols	=	(Molecule[])molecules;

				if	(separateOutMols) {
					StringWriter	stwriter	=	new StringWriter();
					for	(int ix = 0; ix < mols.length; ix++) {
						stwriter.write(mols[ix].toFormat(outFormat));
						if (productIds!=null) {
							stwriter.write("{molprop}");
							stwriter.write(productIds[ix]);
						}
						stwriter.write("{OUTMOL_STOP}");
					}
					result = stwriter.toString();
				} else {
					ByteArrayOutputStream	bout	= new ByteArrayOutputStream();
					MolExporter	exporter	=	null;
					exporter	=	new MolExporter( bout, outFormat);
					for	(int ix = 0; ix < mols.length; ix++) {
						exporter.write(mols[ix]);
					}

					// The exporter writes bytes, and they are read back as US-ASCII.
					result	= new String(bout.toByteArray(), "US-ASCII");
				}
			} // if	(molecules instanceof Molecule[])
			
			else
				if	(molecules instanceof Molecule)
				{
					Molecule	mol	=	(Molecule)molecules;
					
					if	(separateOutMols)
					{
						result	=	mol.toFormat(outFormat);
						result += "{OUTMOL_STOP}";
					}
					else
					{
						ByteArrayOutputStream	bout	= new ByteArrayOutputStream();
						MolExporter	exporter	=	null;
						exporter	=	new MolExporter(bout, outFormat);
						exporter.write(mol);

						result = new String(bout.toByteArray(), "US-ASCII");
					}
				}
				else
				{
					throw	new IllegalArgumentException("Invalid argument type: " + molecules.getClass().getName());
				}
		
        if (logger.isLoggable(Level.FINE)) logger.fine("Returning '"+result+"'");
		return	result;
	}
	
	
	/**
	 * FileWriter truncates an existing file and uses the platform default encoding.
	 */
	public static void writeToFile(String structure, String fileName) throws IOException {
		File f = new File(fileName);
		if	(!f.exists()) {
			f.createNewFile();
		}
		FileWriter fw = new FileWriter(f);
		fw.write(structure);
		fw.close();
	}


	/**
	 * Each queue element is one complete record, so no "{OUTMOL_STOP}" is added. put blocks while
	 * a bounded queue is full. For a single Molecule in separate mode, productIds is not used. A
	 * null or other input type puts nothing on the queue.
	 */
	public	static	final	void	exportProducts(
		LinkedBlockingQueue lbq,
		Object	molecules,
		String	outFormat,
		boolean	separateOutMols,
		String[] productIds
	)
	throws	Exception
	{
		if (productIds!=null && !separateOutMols) {
			throw new IllegalArgumentException("Mol property can be sent back separately only when mols are in separate records");
		}
		if (molecules == null) {
			return;
		}
		String prod = null;
		if	(molecules instanceof Molecule[]) {
			Molecule[]	mols	=	(Molecule[])molecules;
			if	(separateOutMols) {
				for	(int ix = 0; ix < mols.length; ix++) {
					prod = mols[ix].toFormat(outFormat);
					if (productIds!=null) {
						prod += "{molprop}";
						prod += productIds[ix];
					}
					lbq.put(prod);
				}
			} else {
				ByteArrayOutputStream	bout	= new ByteArrayOutputStream();
				MolExporter	exporter	=	null;

				exporter	=	new MolExporter( bout, outFormat);
				for	(int ix = 0; ix < mols.length; ix++) {
					exporter.write(mols[ix]);
				}

				prod = new String(bout.toByteArray(), "US-ASCII");
				lbq.put(prod);
			}
		} else if	(molecules instanceof Molecule) {
			Molecule	mol	=	(Molecule)molecules;
			if	(separateOutMols) {
				prod = mol.toFormat(outFormat);
				lbq.put(prod);
			} else {
				ByteArrayOutputStream	bout	= new ByteArrayOutputStream();
				MolExporter	exporter	=	null;

				exporter	=	new MolExporter(bout, outFormat);
				exporter.write(mol);
				prod = new String(bout.toByteArray(), "US-ASCII");
				lbq.put(prod);
			}
		}
	}


	
	public	static	final	Molecule[]	importMolecules(String structure, boolean isSmart)
		throws	Exception
	{
    	ArrayList	<Molecule>   molList				=	new	ArrayList<Molecule>();

	    // The structure is encoded as US-ASCII before parsing.
	    ByteArrayInputStream	instream	= new ByteArrayInputStream(structure.getBytes("US-ASCII"));
        MolImporter importer;
        importer = new MolImporter(instream);
        // isSmart switches the importer to query mode. The loop keeps reading until read() returns
        // null, collecting the molecules in input order.
        importer.setQueryMode(isSmart);
        for	(
            Molecule	mol = importer.read();
            mol		!=	null;
            mol		=	importer.read()
        )
        {
            molList.add(mol);
        }
        
        return	(Molecule[])molList.toArray( new Molecule[molList.size()] );
	}
	
}
