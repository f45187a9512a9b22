/*
 * Builds reaction examples from three input files and writes a merged reaction library in MRV
 * format. It first groups example molecules by REACTION_ID and indexes the same objects by their
 * PARENT>>CHILD key. Next it annotates the indexed examples from a tab-separated text file. Last,
 * it stores each group in the EXAMPLE property of the library reaction at the matching 1-based
 * position. The index map and the grouped lists hold the same Molecule objects, so annotations
 * made in the text pass show up in the exported groups.
 */
package beldetia.alchemist.metabolizer.migration;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReactionImporter {


	public static void main(String[] args) throws Exception {
		MolImporter importer = new MolImporter("E:\\temp3\\Biotransformation_Aureus.mrv");
		MolExporter exporter = new MolExporter(new FileOutputStream("E:\\temp3\\library2.mrv"), 
											   "mrv");
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("E:\\temp3\\AUREUS2.txt")));
		Map<String,Molecule> exampleMap = new HashMap<String,Molecule>();
		Map<String,List<Molecule>> exampleMap2 = new HashMap<String,List<Molecule>>();
		Molecule tempMolecule;

		while((tempMolecule = importer.read()) != null) {
			// Molecules whose REACTION_ID is empty are skipped, so they are neither indexed nor
			// grouped.
			if(!tempMolecule.getProperty("REACTION_ID").equals("")) {
				// The key is built before PARENT and CHILD are nulled below. For PARENT "A" and
				// CHILD "B" the key is "A>>B". A repeated key keeps only the later molecule in
				// this map, but both stay in the group list.
				exampleMap.put(tempMolecule.getProperty("PARENT")+">>"+tempMolecule.getProperty("CHILD"), tempMolecule);
				tempMolecule.setProperty("CHILD",null);
				tempMolecule.setProperty("PARENT",null);

				// Each REACTION_ID gets one list, which keeps the order in which its molecules
				// were read.
				if(exampleMap2.containsKey(tempMolecule.getProperty("REACTION_ID")))  {
					List<Molecule> moleculeList = exampleMap2.get(tempMolecule.getProperty("REACTION_ID"));
					moleculeList.add(tempMolecule);
				} else {
					List<Molecule> moleculeList = new ArrayList<Molecule>();
					moleculeList.add(tempMolecule);
					exampleMap2.put(tempMolecule.getProperty("REACTION_ID"),moleculeList);
				}
			}
		}
		
		List<Molecule> reactionList = new ArrayList<Molecule>();
		// The library reactions are kept in file order, because their position later selects the
		// group by ID.
		importer = new MolImporter("E:\\temp3\\library.mrv");
		while((tempMolecule = importer.read()) != null) {
			reactionList.add(tempMolecule);
		}
		
		String line = null;
		while((line = reader.readLine()) != null) {
			// The columns used are: 1 parent, 6 child, 2 name, 5 reaction name, 7 publication, 8
			// year, 3 and 4 property name and value, and 9 an optional name suffix.
			String[] fields = line.split("\t");
			String key = null;
			// A line with fewer than seven fields is printed and the program terminates.
			try {
				key = fields[1]+">>"+fields[6];
			} catch(Exception exception) {
				System.out.println(line);
				System.exit(0);
			}
			
			// Lines whose key matches no example are ignored.
			if(exampleMap.containsKey(key)) {
				Molecule tempMol = exampleMap.get(key);
				tempMol.setProperty("Mol_name",fields[2]);
				tempMol.setProperty("AUREUS reaction name",fields[5]);
				tempMol.setProperty("PUBLICATION",fields[7]);
				tempMol.setProperty("PUB_YEAR",fields[8]);
				// With a tenth column the property name gets a suffix. For example,
				// fields[3]="LogP" and fields[9]="_calc" give the property "LogP_calc" set to
				// fields[4].
				if(fields.length >= 10) {
					tempMol.setProperty(fields[3]+fields[9],fields[4]);
				} else {
					tempMol.setProperty(fields[3],fields[4]);
				}
			}
		}
				
		Iterator<Molecule> iterator = reactionList.iterator();
		// i is the 1-based position in the library and is compared with REACTION_ID strings such
		// as "1", "2" and so on.
		int i = 1;
		while(iterator.hasNext()) {
			Molecule molecule = iterator.next();
			String mols = molecule.getProperty("EXAMPLE");
			if(exampleMap2.containsKey(String.valueOf(i))) 	{
				List<Molecule> exampleList = exampleMap2.get(String.valueOf(i));
				
				// Examples already stored in EXAMPLE are parsed and appended after the new ones.
				if(mols != null) {
					MolImporter exampleImporter = new MolImporter(new ByteArrayInputStream(mols.getBytes()));
					Molecule example = null;
					while((example = exampleImporter.read()) != null) {
						exampleList.add(example);
					}
				}
				
				// The whole list is re-serialized to MRV text and replaces EXAMPLE. Reactions with
				// no group are written unchanged.
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				MolExporter exampleExporter = new MolExporter(outputStream, "mrv");
				Iterator<Molecule> exampleIterator = exampleList.iterator();
				while(exampleIterator.hasNext()) {
					exampleExporter.write(exampleIterator.next());
				}
				
				exampleExporter.close();
				molecule.setProperty("EXAMPLE",outputStream.toString());
			}
			exporter.write(molecule);
			// i advances for every reaction, matched or not, so it keeps tracking the file
			// position.
			i++;
		}
		exporter.close();
	}

}
