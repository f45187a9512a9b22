/*
 * Command-line tool that adds a leading reaction-name column to a tab-separated file. main checks
 * the switch/value pairs, opens the streams and hands them to export. export first maps
 * PARENT>>CHILD to REACTION NAME from the molecule file and then streams the text lines through.
 * Each output line is the name, a tab and the original line, or just a tab and the line when there
 * is no match. Errors raised inside export are written to the log, which is the -l file opened for
 * appending, or standard error when -l is not given.
 */
package beldetia.alchemist.metabolizer.migration;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TabbedTextMigrator {


	public static void main(String[] args) {
		Set<String> set = new HashSet<String>();

		// Only even positions are checked as switches, because odd positions hold their values.
		// For "-m a -t b -o c", i takes 0, 2 and 4.
		for (int i = 0; i < args.length; i += 2) {
			if(!isSwitchCorrect(args[i])) {
				printHelp();
				return;
			}
			set.add(args[i]);
		}

		// The run needs at least three pairs, an even count, and all of -m, -t and -o.
		if(args.length < 6 || args[0].equals("--help") || args.length%2 == 1 || !containsAllNeededSwitch(set)) {
			printHelp();
			return;
		}
		
		InputStream tabbedInput = null;
		InputStream molecules = null;
		OutputStream tabbedOutput = null;
		OutputStream logStream = null;
		

		// Eight arguments means a fourth pair, which is taken as the -l log file and opened for
		// appending.
		if(args.length == 8) {
			try { 
				for (int i = 0; i < args.length; i += 2) {
					if(args[i].equals("-l")) {
						logStream = new FileOutputStream(args[i+1],true);
					}
				}

			} catch (FileNotFoundException e) {
				System.out.println("Error: Can't open logfile, exiting.");
				return;
			}

		} else {
			logStream = System.err;
		}
		
		try { 
			// If a switch is repeated, the stream from its last occurrence is the one kept.
			for (int i = 0; i < args.length; i += 2) {
				if(args[i].equals("-o")) {
					tabbedOutput = new FileOutputStream(args[i+1]);
				} else if(args[i].equals("-m")) {
					molecules = new FileInputStream(args[i+1]);
				} else if(args[i].equals("-t")) {
					tabbedInput = new FileInputStream(args[i+1]);
				}
			}

		} catch (IOException e) {
			System.out.println("Error: Can't open input/output files, exiting.");
			return;
		}
		
		export(molecules,tabbedInput,tabbedOutput,logStream);
	}


	
	private static void export(InputStream molecules,InputStream tabbedInput,OutputStream tabbedOutput,OutputStream logStream) {
		PrintWriter logWriter = new PrintWriter(logStream);
		PrintWriter outputWriter = new PrintWriter(tabbedOutput);
		Map<String,String> reactionNameMap = new HashMap<String,String>();
		
		MolImporter importer = null;
		try {
			// A later molecule with the same key overwrites the earlier name. A read failure is
			// logged, and processing continues with whatever map was built so far.
			importer = new MolImporter(molecules);
			Molecule tempMol = null;
			while((tempMol = importer.read()) != null) {
				reactionNameMap.put(tempMol.getProperty("PARENT") + ">>" + tempMol.getProperty("CHILD"),tempMol.getProperty("REACTION NAME"));
			}
		} catch (Exception exception) {
			exception.printStackTrace(logWriter);
		} finally {
			try {
				if(importer != null) {
					importer.close();
				}
			} catch(IOException e) {}	
		}
		
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(tabbedInput));
		String[] fields = null;
		String key;

		try {
			String line;
			while((line = reader.readLine()) != null) {
				fields = line.split("\t");
				// Text columns 0 and 5 give the parent and the child. For example,
				// "A\t..\t..\t..\t..\tB" gives the key "A>>B".
				key = fields[0] + ">>" + fields[5];
				if(reactionNameMap.containsKey(key)) {
					outputWriter.write(reactionNameMap.get(key) + "\t" + line + '\n');
				} else {
					// The empty leading column keeps unmatched lines aligned with matched ones.
					outputWriter.write("\t" + line + '\n');
				}
			}
		} catch (Exception exception) {
			// Output is flushed before the stack trace is logged, so lines written before the
			// failure are kept.
			outputWriter.flush();
			exception.printStackTrace(logWriter);
		} 
		outputWriter.flush();
		logWriter.flush();
	}


	private static void printHelp() {
		System.out.println("TabbedTextMigrator");
		System.out.println("Usage:");
		System.out.println("TabbedTextMigrator -m <moleculefile> -t <tabbedtextfile> -o <outputfile> [-l <logfile>]");
	}

	private static boolean isSwitchCorrect(String switchString) {
		// Only value-taking flags are valid. Anything else, including "--help", makes main print
		// usage.
		return switchString.equals("-t") || switchString.equals("-o") || switchString.equals("-m") || switchString.equals("-l");
	}


	private static boolean containsAllNeededSwitch(Set<String> set) {
		return set.contains("-o") && set.contains("-m") && set.contains("-t");
	}


}
