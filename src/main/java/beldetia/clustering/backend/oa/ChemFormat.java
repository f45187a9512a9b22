/*
 * Renders cluster results as text in one of two chemistry formats chosen at construction: a
 * tab-separated SMILES line or an SDF record. setClustor must run before getCluster or the sdf
 * branch of getLeaf, because it supplies the cluster representative retrievers and the short name
 * used in SDF property keys. Leaf data comes from the factory's retrievers.
 */
package beldetia.clustering.backend.oa;

import beldetia.clustering.backend.Clustor;
import beldetia.clustering.backend.Entity;
import beldetia.clustering.backend.EntityGroup;
import beldetia.clustering.backend.HC;
import beldetia.struc.Molecule;

public class ChemFormat implements Format<String> {

	@Override
	public String toString() {
		switch (f) {
			case sdf:
				return "sdf";
			case smiles:
				return "smiles";
		}
		return null;
	}

	public String getHelpString() {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	private HC.RetrievePropertyObject<String> crsmi = null;
	private HC.RetrievePropertyObject<Molecule> crmol = null;
	private format f;
	private ChemFormatFactory ff;
	private Clustor c;

	public void setClustor(Clustor c) {
		crsmi = c.getClusterRepresentantIntermediate();
		crmol = c.getClusterRepresentantRaw();
		this.c = c;
	}

	enum format {

		smiles, sdf
	};

	ChemFormat(ChemFormatFactory ff, format f) {
		this.f = f;
		this.ff = ff;
	}

	/**
	 * Both leaf retrievers are fetched up front, but only the one for the chosen format is used.
	 * For smiles, a leaf with SMILES CCO in group 7 of size 3 gives "CCO\tGID: 7 GSIZE: 3\n".
	 */
	public String getLeaf(int id, EntityGroup g, Entity e) {
		HC.RetrievePropertyObject<String> lsmi = ff.getRetrieveLeaveIntermediate();
		HC.RetrievePropertyObject<Molecule> lmol = ff.getRetrieveLeaveRaw();
		switch (f) {

			case smiles:
				String msmi = lsmi.getPropertyObject(e);
				String ret = msmi + "\tGID: " + id + " GSIZE: " + g.size() + "\n";
				return ret;

			case sdf:
				Molecule rm = lmol.getPropertyObject(e);
				rm = rm.cloneMolecule();
				rm.setName("" + id);
				// Property keys embed the clustor's short name, so results from different clustors
				// can sit on one record.
				rm.setProperty("BELDETIA." + c.getShortName() + ".CLUSTERID", "" + id);
				rm.setProperty("BELDETIA." + c.getShortName() + ".CLUSTERSIZE", "" + g.size());
				rm.setProperty("BELDETIA." + c.getShortName() + ".CLUSTERSMILES", crsmi.getPropertyObject(g.properties()));
				return rm.toFormat("sdf");
			default:
				return null;
		}
	}

	/**
	 * Uses the group's own index as the cluster id.
	 */
	public String getCluster(EntityGroup g) {
		return getCluster(g.getIndex(), g);
	}

	public String getCluster(int id, EntityGroup g) {
		// The representative SMILES is fetched before the switch because both branches use it: as
		// the text line, or as the CLUSTERSMILES property.
		String smi = crsmi.getPropertyObject(g.properties());
		switch (f) {
			case smiles:
				String ret = smi + "\tID: " + id + " SIZE: " + g.size() + "\n";
				return ret;
			case sdf:
				Molecule m = crmol.getPropertyObject(g.properties());
				m = m.cloneMolecule();
				m.setName(id + "");
				m.setProperty("BELDETIA." + c.getShortName() + ".CLUSTERID", id + "");
				m.setProperty("BELDETIA." + c.getShortName() + ".CLUSTERSIZE", g.size() + "");
				m.setProperty("BELDETIA." + c.getShortName() + ".CLUSTERSMILES", smi);
				return m.toFormat("sdf");
			default:
				return null;
		}
	}
}
