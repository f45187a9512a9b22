package beldetia.alchemist.metabolizer.moleculetree;

import beldetia.alchemist.utils.AlchemistProgressMonitor;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Source of tree nodes; open must be called before getTreeData and close afterwards.
 */
public interface AlchemistTreeViewDataProvider {
	
	/**Called to open data source (e.g. DB connection or File)*/
	public void open() throws IOException;
	
	
		
	/**Called to close data source (e.g. DB connection or File)*/
	public void close() throws IOException;
	
	/**
	 * Returns the nodes for the tree; the parent argument may be ignored by implementations that
	 * load everything at once.
	 */
	public AlchemistMoleculeTreeNode[] getTreeData(AlchemistMoleculeTreeNode parent,AlchemistProgressMonitor monitor) throws IOException;

	/**
	 * Called to add substrate molecule
	 * @param molecule
	 */
	public AlchemistMoleculeTreeNode[] addSubstrate(Molecule molecule);
	
	/**
	 * Called to update substrate molecule
	 * @param synthesisCode
	 * @param molecule
	 */
	public AlchemistMoleculeTreeNode[] updateSubstrate(String synthesisCode,Molecule molecule);
	
	/**
	 * Called to remove substrate molecule
	 * @param synthesisCode
	 */
	public void removeSubstrate(String synthesisCode);
}
