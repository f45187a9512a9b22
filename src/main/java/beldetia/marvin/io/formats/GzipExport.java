package beldetia.marvin.io.formats;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 *  Export filter which applies GZIP compression to the output.
 *  The underlying, non-compressing export filter is specified in
 *  the format string after the first colon.
 *
 *  @see beldetia.marvin.io.formats.GzipRecordReader
 *
 */
public class GzipExport extends MolExportModule
{
	private MolExportModule exporter;
	private ByteArrayOutputStream byteArrayOutputStream;
	private GZIPOutputStream gzipOutputStream;


	/**
	 *  This method is not implemented in the GzipExport class,
     *  options are specified in the format string (after the ':'
     *  character) when the open() method is called.
	 */
	protected void getOptionDescriptors(String format, String options, List v) {
	}

	/**
	 *  Creates a new GZIP output stream and the underlying
     *  export module, and calls the open() method of the
     *  exporter
	 *
	 *  @param  format  the format string; the portion after the first
	 *                  colon, with an optional leading digit removed,
	 *                  names the underlying exporter and its options
     *  @param  header  molecule header
     *
     *  @throws MolExportException on error
	 */
	public Object open(String format, MPropertyContainer header) throws MolExportException {
		String formatId = "Mol";
		String exporterOptions = "";
		int colon;
        // Stays at 57 unless the options start with a digit, so a single digit can only set 0 to
        // 9.
        int wrappingMode = 57;

		// Options are everything after the first colon; "gzip:2sdf:opt" gives "2sdf:opt", then
		// digit 2 and the format "sdf".
		colon = format != null ? format.indexOf(':') : -1;
		exporterOptions = colon >= 0 ? format.substring(colon+1) : "";

		// Never null at this point, because substring and the "" default both give a string.
		if(exporterOptions!=null){
            if(exporterOptions.length()>0){
                char c = exporterOptions.charAt(0);
                if(c>='0' && c<='9'){
                    wrappingMode = c-'0';
                    exporterOptions = exporterOptions.substring(1);
                }
            }
			// The exporter gets the whole remaining string, format id included, as its open()
			// argument.
			colon = exporterOptions.indexOf(':');
			if(colon >= 0) {
				formatId = exporterOptions.substring(0,colon);
			}
			else {
				formatId = exporterOptions;
			}
		}
		
		byteArrayOutputStream = new ByteArrayOutputStream();
	
		try {
			gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);			
		}
		catch (IOException e) {
			// If the GZIP stream cannot be created the failure is only printed and
			// gzipOutputStream stays null, so later writes fail.
			e.printStackTrace();
		}
		
		exporter = MFileFormatUtil.createExportModule(formatId);
		if(exporter!=null){
			Object ret = exporter.open(exporterOptions, header);
			if(ret!=null){
				try {
					// Exporters may return either text or bytes; text is encoded with the platform
					// default charset.
					gzipOutputStream.write(ret instanceof String ? ((String) ret).getBytes() : (byte[]) ret);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// The header data stays in the compressed buffer; nothing is returned here.
		return null;
	}

	/**
	 *  Compresses the molecule using the stored exporter,
     *  and returns the compressed data as a byte vector.
	 *
	 *  @throws MolExportException on error
	 */
	public Object convert(Molecule mol) throws MolExportException {
		Object ret;
		byte[] ba;
		
		if (exporter == null){
			return null;
		}
		
		ret = exporter.convert(mol);
		try {
			ba = ret instanceof String ? ((String) ret).getBytes() : (byte[]) ret;
			gzipOutputStream.write(ba);
		}
		catch (IOException e) {
			throw new MolExportException(e);
		}

		// Data may still sit inside the deflater, so this can be empty even when the molecule
		// produced output.
		ba = byteArrayOutputStream.toByteArray();
		// The buffer is emptied after every call so each result holds only bytes produced since
		// the last call, not the whole stream.
		byteArrayOutputStream.reset();
		return ba;
	}

	/**
	 *  Closes the stored exporter, appends the footer data to the
     *  output stream, then closes the stream itself.
	 *
	 *  @return the remaining compressed data as a byte vector,
	 *          or null if there is none
	 *
	 *  @throws MolExportException on error
	 */
	public Object close() throws MolExportException {
		byte[] ba;
		Object ret;
		
		// Needs a successful open(); if no exporter was created this throws a
		// NullPointerException.
		ret = exporter.close();
		try {
			if (ret != null) {
				gzipOutputStream.write(ret instanceof String ? ((String) ret).getBytes() : (byte[]) ret);										
			}			
			// Closing writes the GZIP trailer and flushes pending compressed data, so this must
			// happen before the buffer is read.
			gzipOutputStream.close();
		}
		catch (IOException e) {
			throw new MolExportException(e.getMessage());			
		}

		if(byteArrayOutputStream.size() == 0){
			ba = null;
		}
		else{
			ba = byteArrayOutputStream.toByteArray();
			byteArrayOutputStream.reset();
		}
		return ba;
	}
}
