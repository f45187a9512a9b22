/*
 * Rebuilds a Metabolizer index file by walking a molecule data file in order and tracking each
 * record's parent synthesis code. A map holds ids, with their depth levels, that have not yet been
 * seen as a parent. Each record's level is its parent's level plus one. Level changes are stored
 * as record positions, and each parent is logged with the 1-based position of its first child.
 * Records must list each parent before its children and keep siblings together. An optional
 * progress monitor follows the read position and is marked canceled on failure or done on success.
 */
package beldetia.alchemist.utils;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Rebuilds an index file for Metabolizer from a data file.
 */
public class MetabolizerIndexGenerator {
	/**
	 * Message used for every format error, whether an id is missing or repeated or the parent
	 * order is broken.
	 */
	private static final String INVALID_FILE = "Not a valid Metabolizer data file";
	
	/**
	 * Rebuilds the index file from the input data file. Uses the parent id to
	 * find the levels.
	 * 
	 * @param inputFilePath the original data file path
	 * @param outputFilePath the rebuilt index file path
	 * @param progressMonitor progress monitor if needed
	 * @return <code>true</code> if successfully rebuilded else <code>false</code>
	 * @throws MolFormatException if got a bad data file
	 */
	@SuppressWarnings("resource")
	public static boolean rebuildIndexFile(String inputFilePath, String outputFilePath, 
			AlchemistProgressMonitor progressMonitor) throws MolFormatException {
		if(progressMonitor != null) {
			// Progress is measured against the file length and advanced with importer.tell() once
			// per record.
			progressMonitor.setTaskLength(new File(inputFilePath).length());
			progressMonitor.setCanceled(false);
			progressMonitor.setDone(false);
		}
		
		MolImporter importer = null;
		BufferedWriter exporter = null;
		
		Map<String, Integer> map = new HashMap<String, Integer>();
		
		try {
			importer = new MolImporter(inputFilePath);
			
			int molCount = 0;
			// Counts the records so the last one can be read directly; its parent code later marks
			// where new ids stop entering the map.
			while(importer.skipRecord()) {
				molCount++;
			}
			
			importer.seekRecord(molCount - 1, null);
			String lastLevelParent = (String) importer.read().getProperty("METABOLIZER_PARENTSYNTHESISCODE");
			importer.seekRecord(0, null);
			
			Molecule mol = importer.read();
			int count = -1;
			List<Integer> seeks = new ArrayList<Integer>();
			List<String> items = new ArrayList<String>();
			String lastRemovedParentId = null;
			int level = 0;
			int lastLevel = 0;
			int lastRemovedParentLevel = -1;
			boolean lastLevelToMap = false;
			boolean noMapInsert = false;
			while(mol != null) {
				count++;
				if(progressMonitor != null) {
					progressMonitor.setTaskValue(importer.tell());
				}
				String id = (String) mol.getProperty("Synthesis Code");
				String parent = (String) mol.getProperty("METABOLIZER_PARENTSYNTHESISCODE");
				// Both an empty parent code and the text "null", in any case, mean a root record
				// at level 0.
				if(parent != null && parent.equalsIgnoreCase("")) {
					parent = null;
				}
				if(parent != null && parent.equalsIgnoreCase("null")) {
					parent = null;
				}
				// A missing or repeated synthesis code makes the whole file invalid.
				if(id == null || map.containsKey(id)) {
					if(progressMonitor != null) {
						progressMonitor.setCanceled(true);
					}
					throw new MolFormatException(INVALID_FILE);
				}
				if(!lastLevelToMap && id.equals(lastLevelParent)) {
					lastLevelToMap = true;
				}
				if(parent == null) {
					level = 0;
				} else {
					Integer pLevel = map.get(parent);
					// A parent absent from the map was removed by an earlier sibling, so the level
					// comes from that removed parent's saved level. For example, with A (root), B
					// (parent A), C (parent A): B removes A, and C gets level 0 + 1 = 1.
					if(pLevel == null) {
						level = lastRemovedParentLevel + 1;
					} else {
						level = pLevel + 1;
					}
				}
				// seeks gets the 0-based index of each record whose level differs from the
				// previous record's level. After the last level's parent has been seen, the first
				// such change also stops further map inserts.
				if(level != lastLevel) {
					if(!noMapInsert) {
						map.put(id, level);
					}
					if(lastLevelToMap && !noMapInsert) {
						seeks.add(count);
						noMapInsert = true;
					} else {
						seeks.add(count);
					}
				} else {
					if(!noMapInsert) {
						map.put(id, new Integer(level));
					}
				}
				lastLevel = level;
				if(parent != null) {
					// The first child of a parent removes the parent from the map and logs
					// "parent<TAB>count+1". A later child is accepted only if its parent was the
					// one removed most recently, so siblings split by other parents fail.
					if(map.containsKey(parent)) {
						lastRemovedParentLevel = map.get(parent);
						map.remove(parent);
						items.add(parent + "\t" + (count + 1));
						lastRemovedParentId = parent;
					} else if(!parent.equals(lastRemovedParentId)) {
						if(progressMonitor != null) {
							progressMonitor.setCanceled(true);
						}
						throw new MolFormatException(INVALID_FILE);
					}
				}
				mol = importer.read();
			}
			
			// Ids left in the map never had children. For each one, every seek from the index
			// equal to its level onward is lowered by one.
			Iterator<Integer> iter = map.values().iterator();
			while(iter.hasNext()) {
				int lvl = iter.next();
				for(int i = lvl; i < seeks.size(); i++) {
					seeks.set(i, seeks.get(i) - 1);
				}
			}
			
			// Output is the seek numbers one per line, a blank line, then the parent lines.
			exporter = new BufferedWriter(new FileWriter(outputFilePath));
			Iterator<Integer> iter1 = seeks.iterator();
			while(iter1.hasNext()) {
				int element = iter1.next();
				exporter.write(String.valueOf(element) + "\n");
			}
			exporter.write("\n");
			
			Iterator<String> iter2 = items.iterator();
			while(iter2.hasNext()) {
				String element = iter2.next();
				exporter.write(element + "\n");
			}
		} catch(MolFormatException e) {
			if(progressMonitor != null) {
				progressMonitor.setCanceled(true);
			}
			throw e;
		} catch(IOException e) {
			if(progressMonitor != null) {
				progressMonitor.setCanceled(true);
			}
			return false;
		} finally {
			// Errors on close are ignored so that both streams are still closed.
			try {
				if(importer != null) {
					importer.close();
				}
			} catch (Exception ex) {
			}
			
			try {
				if(exporter != null) {
					exporter.close();
				}
			} catch (Exception ex) {
			}
		}
		
		if(progressMonitor != null) {
			progressMonitor.setDone(true);
		}
		return true;
	}
	
	/**
	 * Takes the input data path and the output index path. Format errors are printed, and the
	 * boolean result is not used.
	 */
	public static void main(String[] args) {
		try {
			MetabolizerIndexGenerator.rebuildIndexFile(args[0], args[1], null);
		} catch (MolFormatException e) {
			e.printStackTrace();
		}
	}
}
