/*
 * When the class first loads, it reads a list of style file names from a bundled resource and
 * copies each named resource into a styles directory from DotfileUtil, creating that directory if
 * needed. Read and copy problems are printed to standard error rather than thrown. getStyleDir
 * exposes the directory, or null when none was made.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.util.Environment;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Copies the bundled style files into the user's styles directory.
 */
public class InstallStyles {
    static { installStyles(); }

    /** 
     * Called once from the static initializer -- copies the listed style files.
     */
    private static void installStyles() {
	// create the styles dot directory if necessary
	styleDir = createStyleDir();
	// Without a directory there is nowhere to copy to, so the list is not even read.
	if(styleDir == null) {
	    return;
	}

	ArrayList list = new ArrayList();
	InputStream os = 
	    Environment.getResourceAsStream(
		InstallStyles.class,
		"/beldetia/marvin/styles/styleFileList.properties");

	if(os != null) {
	    // read styleFileList.properties 
	    BufferedReader r = new BufferedReader(new InputStreamReader(os));
	    String line;
	    try {
		// Every line, blank ones included, becomes a file name relative to the styles resource
		// folder. If reading fails midway, the lines read so far are still copied.
		while( (line = r.readLine()) != null ) {
		    list.add(line);
		}
		r.close();
		os.close();
	    } catch (IOException ioe) {
		System.err.println("Cannot read " + 
		    "beldetia/marvin/styles/styleFileList.properties");

	    }
	} else {
	    System.err.println("Cannot find " + 
		"beldetia/marvin/styles/styleFileList.properties.");
	}


	// copy style files listed in styleFileList.properties
	int i = -1;
	for(int ii = 0; ii < list.size(); ii++) {
	    InputStream istr = Environment.getResourceAsStream(
		InstallStyles.class,
		"/beldetia/marvin/styles/" + (String)(list.get(ii)));

	    if( istr != null ) {
		File dest = new File(styleDir.getAbsolutePath() +
		    File.separator + (String)(list.get(ii)));
		// Files already present in the directory are left untouched and never replaced.
		if (!dest.exists()) {
		    try {
			OutputStream ostr = new FileOutputStream(dest);
			int read;
			while( (read = istr.read()) != -1) {
			    ostr.write(read);
			}
			istr.close();
			ostr.close();

		    } catch (IOException ioe) {
			System.err.println("Cannot copy " + 
			    ((String)(list.get(ii))) +" to "
			    + dest.getAbsolutePath());
		    }
		}
	    } else {
		System.err.println(
		    "Cannot find \"beldetia/marvin/styles/" + 
		    (String)(list.get(ii)) + "\"");
	    }
	}	
    }

    /**
     * This is declared after the static block and has no initializer, so the value installStyles
     * assigned survives. Adding an initializer here would overwrite that value once the block had
     * run.
     */
    private static File styleDir;

    /**
     * Returns the install directory for style files.
     */
    public static File getStyleDir() { return styleDir; }

    /** 
     * Creates styles dir.
     */
    private static File createStyleDir() {
	// An untrusted environment gets no directory, so nothing is installed and getStyleDir returns
	// null.
	if (Environment.UNTRUSTED) {
	    return null;
	} else {
	    File f = null;
	    if ((f = DotfileUtil.getDotFile("styles")).exists() == false) {
		try {
		    f.mkdirs();
		} catch (SecurityException se) {
		    System.err.println(
			"Cannot create " + f.getAbsolutePath());
		    return null;
		} 
	    }
	    return f;
	}
    }
}
