/*
 * Turns images or documents on the clipboard into a molecule by passing them to the external OSRA
 * recognizer and parsing its SDF output. Import copies the clipboard bytes into a temporary file
 * whose suffix comes from format. It then locates the OSRA installation through the OSRA
 * environment variable, runs OSRA with that directory as the working directory, and reads the
 * result back with MolImporter. Export returns null, so subclasses mainly contribute a flavor, a
 * format and native clipboard names. isInputAvailable lets callers check for the variable before
 * attempting an import.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.modules.datatransfer.MarvinTransferable;
import beldetia.marvin.util.Environment;
import beldetia.struc.Molecule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OSRAImportableTransferable extends MarvinTransferable {
	
	
	/**
	 *  returns the molecule from image data if possible
	 */
	@Override
	protected Object getDataFromClipboard(DataFlavor dataFlavor) {
		Object data = null;
		FileOutputStream imageStream;
		
		try {
			// Reads with this instance's flavor field; the dataFlavor argument is not consulted.
			// Only a ByteArrayInputStream payload goes on to OSRA.
			data = transfer.getTransferData(flavor);
			
			if (!(data instanceof ByteArrayInputStream)) return null;
			
			// The suffix comes from format, for example ".pdf" for PDFTransferable, and the file
			// is deleted when the JVM exits.
			File tempImage = 	File.createTempFile("beldetia", "." + format);
		    tempImage.deleteOnExit();
		    imageStream = new FileOutputStream(tempImage);
		    
		    BufferedOutputStream bos = new BufferedOutputStream(imageStream);

		    BufferedInputStream bis = new BufferedInputStream((ByteArrayInputStream)data);
		    byte[] buff = new byte[256];
		    int bl;
		    
		    //OSRA reads the image from a file, so the data is written to a temp file first
		    while((bl = bis.read(buff)) != -1){
		    	bos.write(buff, 0, bl);
		    }
		    
		    // Close failures are ignored, but the buffered bytes are flushed and the file closed
		    // before OSRA is started on it.
		    try {
			    bos.flush();
			    bos.close();
			    bis.close();
			    imageStream.close();
		    }catch (Exception e) {
			}
		    
		    data = callOsraExe(tempImage);
		} catch (UnsupportedFlavorException e) {
			// Every failure maps to null, the same value that means no molecule was found.
			return null;
		} catch (IOException e) {
			return null;
		} catch (InterruptedException e) {
			return null;
		}
		
		return data;
	}
	

	
	/**
	 * Returns null for a null or missing image file. An OSRA location that cannot be found raises
	 * IOException, and output that cannot be parsed yields a null molecule.
	 */
	protected final Molecule callOsraExe(File img) throws IOException, InterruptedException{
		if (img!=null && img.exists()){
			String osName = System.getProperty("os.name");
			Process pr = null;
			String osraExeDir = null;
			String exec = null;
			if (osName.startsWith("Windows")){
				String check = null;
				// The Windows 95/98/ME family only provides command.com; later versions use cmd.
				if (osName.indexOf("95")>=0 || osName.indexOf("98")>=0 || osName.indexOf("ME")>=0){
					check = "command.com /C \"echo %OSRA%\"";
					exec = "command.com /C osra.bat -f sdf \"" + img.getAbsolutePath()+"\"";
				}else{
					check = "cmd /C \"echo %OSRA%\"";
					exec = "cmd /C osra.bat -f sdf \"" + img.getAbsolutePath()+"\"";
				}
				try {
					// On Windows the variable is resolved by echoing it through the shell and
					// taking the first line of output.
					pr = Runtime.getRuntime().exec(check);
				} catch (IOException e) {
					throw e;
				}
				InputStream tmpIs = pr.getInputStream();
				InputStreamReader tmpIr = new InputStreamReader(tmpIs);
				BufferedReader tmpBr = new BufferedReader(tmpIr);
				osraExeDir = tmpBr.readLine();
				//for use the environmental variable properly when it's not set:
				if (osraExeDir == null || osraExeDir.length() < 1) osraExeDir = null;
				
				// Waits for the echo process to finish before its streams are closed.
				pr.waitFor();
				
				try {
					tmpBr.close();
					tmpIr.close();
					tmpIs.close();
				} catch (Exception e) {}
			} else
			if (Environment.LINUX || Environment.MACOS){
				osraExeDir = System.getenv("OSRA");
				//for use the environmental variable properly when it's not set:
				if(osraExeDir == null || osraExeDir.length()<=0 || osraExeDir.equals("null")){
					osraExeDir = null;
				}
				exec = "bash -c \"./osra -f sdf " + img.getAbsolutePath() + "\"";
			}
			
			// Values shorter than three characters count as unset, so a directory such as "C:\" (3
			// characters) passes while "/" does not.
			if (osraExeDir == null || osraExeDir.length() < 3) throw new IOException("Can not find OSRA environmental variable.");
			// exec only decides whether this block runs; the command actually started is rebuilt
			// below as an argument array, chosen by Environment.MSWINDOWS.
			if (exec != null){
				Runtime runtime = Runtime.getRuntime();
				Process process = null;
				if(Environment.MSWINDOWS){
					process = runtime.exec(new String[]{"cmd","/c","osra.bat -f sdf \"" + img.getAbsolutePath()+"\""}, null, new File(osraExeDir));
				}else{
					// Using the OSRA directory as the working directory is what lets the relative
					// ./osra and osra.bat names resolve. The quotes keep an image path containing
					// spaces as one argument.
					process = runtime.exec(new String[]{"bash", "-c", "./osra -f sdf \"" + img.getAbsolutePath()+"\""}, null, new File(osraExeDir));
				}
			    // Results of running the exec() call.
				final InputStream stderr = process.getErrorStream();
				InputStream stdout = process.getInputStream();

				//to avoid the byte overhead on the streams of the process:
				new Thread() {
			        public void run() {
			            try {
			            	InputStreamReader stderrReader = new InputStreamReader(stderr);
							BufferedReader stderrBReader = new BufferedReader(stderrReader);

							String line = null;
							while ((line = stderrBReader.readLine()) != null) {
								System.err.println(line);
							}

							try {
								stderrBReader.close();
								stderrReader.close();
							} catch (Exception e) {
							}

						} catch (Exception e) {
						}
		            }
		        }.start();
				
				String sdfInp = "";
				InputStreamReader stdoutReader = new InputStreamReader(stdout);
				BufferedReader stdoutBReader = new BufferedReader(stdoutReader);
				
				// Lines are rejoined with '\n' and no trailing newline, so lines A and B become
				// "A\nB".
				String line = stdoutBReader.readLine();
				while (line != null) {
					sdfInp += line;
					line = stdoutBReader.readLine();
					if (line != null) sdfInp += '\n';
				}
				
				ByteArrayInputStream bais = new ByteArrayInputStream(sdfInp.getBytes());
				MolImporter mi = new MolImporter(bais, "sdf");
				Molecule[] mols = new Molecule[1];
				try {
					// The first SDF record becomes the result, and each later record is fused into
					// it, with clean(2, null) run after every fusion. A picture holding several
					// structures therefore yields one molecule, and a format error keeps whatever
					// had been read before it.
					mols[0] = mi.read();
					if (mols[0] != null){
						Molecule mol;
						while ((mol = mi.read()) != null){
							mols[0].fuse(mol);
							mols[0].clean(2, null);
						}
					}
				} catch (MolFormatException e1) {}

				// Waits for OSRA to exit only after stdout has been fully read, so the child never
				// blocks on a full output pipe.
				process.waitFor();
				
				try {
					stderr.close(); stdoutBReader.close(); stdoutReader.close(); stdout.close();
				} catch (Exception e) {}
				
				return mols[0];
			}
		}
		return null;
	}

	
	
	
	/**
	 * Export through this type yields null; it serves only as an import source.
	 */
	@Override
	protected Object getDataToClipboard(DataFlavor paramDataFlavor) {
		return null;
	}

	
	/**
	 * True when the OSRA variable is set and non-empty; it does not check that the directory
	 * actually contains OSRA.
	 */
	public boolean isInputAvailable() {
		final String envVar = System.getenv("OSRA");
		return (envVar == null || envVar.length()<1) ? false : true;
	}
	
	
}
