/*
 * Loads every molecule of a file into a flat array of tree nodes that are linked through parent
 * IDs. open must run before getTreeData, and it closes any importer that is already open. While
 * reading, a Swing timer polls the importer's byte position against the file length and reports it
 * to the progress monitor. With addVirtuals set, each node no later node names as its parent gets
 * a placeholder child, so the view can show it as expandable. Adding, updating and removing
 * substrates throw UnsupportedOperationException.
 */
package beldetia.alchemist.metabolizer.moleculetree;

import beldetia.alchemist.utils.AlchemistProgressMonitor;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Timer;

public class AlchemistTreeViewFileDataProvider implements AlchemistTreeViewDataProvider {
	
	private File inputFile = null;
	private MolImporter importer = null;
	private AlchemistProgressMonitor progressMonitor = null;
	private static int PROGRESS_TIMER_INTERVAL = 200;/*in millisecond*/
	private boolean addVirtuals = false;
	
	private Timer progressTimer = new Timer(PROGRESS_TIMER_INTERVAL,
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						// Reads the shared importer and monitor fields. The byte position matches
						// the task length set from the file size.
						progressMonitor.setTaskValue(importer.tell());
					} catch(IOException ioe) {
						//TODO: silence of exception should be revised
					}
				}
			});

	public AlchemistTreeViewFileDataProvider(String inputFilePath) {
		this(new File(inputFilePath));
	}
	
	public AlchemistTreeViewFileDataProvider(String inputFilePath,boolean addVirtuals) {
		this(new File(inputFilePath),addVirtuals);
	}
	
	public AlchemistTreeViewFileDataProvider(File inputFile) {
		this(inputFile,false);
	}
	
	public AlchemistTreeViewFileDataProvider(File inputFile,boolean addVirtuals) {
		this.inputFile = inputFile;
		this.addVirtuals = addVirtuals;
	}
	
	
	
	public void open() throws IOException {
		// Reopening closes the previous importer, so the next read starts at the beginning of the
		// file.
		if(importer != null) {
			close();
		}
		
		importer = new MolImporter(inputFile.getAbsolutePath());
	}
	

	public void close() throws IOException {
		importer.close();
		importer = null;
	}
	

	public synchronized AlchemistMoleculeTreeNode[] getTreeData(
			AlchemistMoleculeTreeNode parent,
			AlchemistProgressMonitor monitor) throws IOException {
		
		// A null monitor skips progress tracking for this read.
		if(monitor != null) {
			progressMonitor = monitor;
			progressMonitor.reset();
			progressMonitor.setTaskLength(inputFile.length());
			progressTimer.start();
		}
		
		List<AlchemistMoleculeTreeNode> list = new ArrayList<AlchemistMoleculeTreeNode>();
		Molecule mol = importer.read();
		// Maps unique ID to list index. An entry is removed when a later node names it as parent.
		// For A followed by B with parent A, only B is left, so B gets a virtual child.
		Map<String,Integer> notParents = new HashMap<String,Integer>();
		
		
		while(mol != null) {
			AlchemistMoleculeTreeNode node = new AlchemistMoleculeTreeNode(mol);
			// Nodes from the file start as fully loaded, because the file holds the whole tree.
			node.setChildrenLoaded(true);
			notParents.put(node.getUniqueID(),list.size());
			if(node.getParentID() != null)
				notParents.remove(node.getParentID());
			list.add(node);
			mol = importer.read();
		}
		
		if(addVirtuals) {
			Iterator<String> iterator = notParents.keySet().iterator();
			
			while(iterator.hasNext()) {
				String name = iterator.next();
				AlchemistMoleculeTreeNode node = list.get(notParents.get(name));
				// Marked not loaded with depth 0, so the placeholder child makes the node look
				// expandable.
				node.setChildrenLoaded(false);
				node.setChildrenDepth(0);
				AlchemistMoleculeTreeNode virtual = new AlchemistMoleculeTreeNode(new Molecule());
				// The "virtual" prefix is what AlchemistMoleculeTreeNode.isLeaf(true) checks for.
				virtual.setUniqueID("virtual" + node.getUniqueID());
				virtual.setParentID(node.getUniqueID());
				list.add(virtual);
			}
		}
		
		AlchemistMoleculeTreeNode[] nodes = list.toArray(new AlchemistMoleculeTreeNode[list.size()]);
		
		// The timer is stopped only after the monitor is marked done.
		if(progressMonitor != null) {
			progressMonitor.setDone(true);
			progressTimer.stop();
		}
		
		return nodes;
	}

	public AlchemistMoleculeTreeNode[] addSubstrate(Molecule mol) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public void removeSubstrate(String synthesisCode) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}


	public AlchemistMoleculeTreeNode[] updateSubstrate(String synthesisCode, Molecule mol) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}
}
