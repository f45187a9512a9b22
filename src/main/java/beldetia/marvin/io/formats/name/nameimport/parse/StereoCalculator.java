package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.calculations.TopologyAnalyser;
import beldetia.marvin.io.formats.name.nameimport.IUPACNameReader;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StereoNumber;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Calculate stereo data for name 
 */
public class StereoCalculator {
	/**
	 * STEREO_s and STEREO_E share the value 64, so these codes can only be told apart by context.
	 */
	public static final int STEREO_R = 8;
	public static final int STEREO_S = 16;
	public static final int STEREO_r = 32;
	public static final int STEREO_s = 64;
	public static final int STEREO_E = 64;
	public static final int STEREO_Z = 128;
	
	
	
	/**
	 * Set E Z stereo descriptor to Molecule bond
	 * @param m Molecule
	 * @param b MolBond
	 * @param direction
	 */
	public static void setBondStereo(Molecule m, MolBond b, int direction){
		MolAtom at1 = b.getAtom1();
		MolAtom at2 = b.getAtom2();
		// A terminal atom with implicit H gets an explicit hydrogen so it has a second neighbour
		// to use as a stereo reference.
		addExplicitHydrogen(m, at1);
		addExplicitHydrogen(m, at2);
		
		ArrayList atomList1 = getAtomsForBondStereo(m, at1);
		ArrayList atomList2 = getAtomsForBondStereo(m, at2);
		
		//dearomatize only for E Z stereo calculation
		m.dearomatize();
		
		// Either end having fewer than two bonds gives no reference atom, so the bond stays
		// without stereo.
		if (atomList1 == null || atomList2 == null){
			return;
		}
		// try the reference atom pairs until the requested stereo is reached
		for (int i = 0; i < atomList1.size(); i ++){
			for (int j = 0; j < atomList2.size(); j ++){
				b.setStereo2Flags((MolAtom)atomList1.get(i), (MolAtom)atomList2.get(j), direction);
				if (m.getStereo2(b) == direction){
					return;
				}
			}
		}
	}

	/**
	 * Get the neighbour atoms that are needed for stereo calculation by atom ligant order
	 * @param m Molecule
	 * @param at1
	 * @return ArrayList
	 */
	private static ArrayList<MolAtom> getAtomsForBondStereo(Molecule m, MolAtom at1) {
		if (at1.getBondCount() < 2){
			return null;
		}
		ArrayList<MolAtom> atomList1 = new ArrayList<MolAtom>();
		for (int i = 0; i < at1.getBondCount(); i ++){
			// Only single-bonded neighbours are collected as references.
			if (at1.getBond(i).getType() == 1){
				atomList1.add(at1.getBond(i).getOtherAtom(at1));
			}
		}
		return atomList1;
	}

	public static MolAtom[][] getAtomsForStereoBond(Molecule m, MolBond b){
		MolAtom at1 = b.getAtom1();
		MolAtom at2 = b.getAtom2();
		addExplicitHydrogen(m, at1);
		addExplicitHydrogen(m, at2);
		// Returns null when the bond cannot carry cis/trans stereo, after any explicit hydrogens
		// have been added.
		if (!m.canBeCT(m.indexOf(at1), m.indexOf(at2))){
			return null;
		}else{
			MolAtom[][] ret = new MolAtom[2][];
			
			ret[0] = new MolAtom[at1.getBondCount()];
			getNeigbourAtomsAndIndexes(m, at1, ret[0], new int[at1.getBondCount()]);
			ret[1] = new MolAtom[at2.getBondCount()];
			getNeigbourAtomsAndIndexes(m, at2, ret[1], new int[at2.getBondCount()]);
			return ret;
		}
	}

	private static MolAtom addExplicitHydrogen(Molecule m, MolAtom at) {
		if (at.getBondCount() == 1 && at.getImplicitHcount() > 0){
			MolAtom hydrogenAtom = new MolAtom(1);
			m.add(hydrogenAtom);
			m.add(new MolBond(hydrogenAtom, at));
			return hydrogenAtom;
		}else{
			return null;
		}
	}

	private static void getNeigbourAtomsAndIndexes(Molecule mol, MolAtom atom, MolAtom[] ret, int[] indexes) {
		if (atom.getBondCount() < 1){
			return;
		}
		for (int i = 0; i < atom.getBondCount(); i ++){
			ret[i] = atom.getBond(i).getOtherAtom(atom);
			indexes[i] = mol.indexOf(ret[i]);
		}
	}
	
	/**
	 * set chiral data
	 * @param m Molecule
	 * @param atomIndex index of the atom
	 * @param stereoNumber
	 * @return
	 */
	public static boolean setAtomStereo(Molecule m, int atomIndex, StereoNumber stereoNumber){
		int code = stereoNumber.getStereoData();
		boolean ret = m.setChirality(atomIndex, code);	
		// When the lowercase code is not accepted as is, the matching uppercase code is used
		// instead.
		if (m.getChirality(atomIndex) != code){
			if (code == STEREO_r){
				ret = m.setChirality(atomIndex, STEREO_R);
			}else if (code == STEREO_s){
				ret = m.setChirality(atomIndex, STEREO_S);
			}
		}
		// Relative stereo marks the atom with group type 2 and group number 1.
		if (IUPACNameReader.options.rel || stereoNumber.relative){
			m.getAtom(atomIndex).setStereoGroupType(2);
			m.getAtom(atomIndex).setStereoGroupNumber(1);
		}
		return ret;
	}
	
	/**
	 * Check if chirality descriptor count and molecule's checarly center count is same. 
	 * @param m Molecule
	 * @param chiralDatas ArrayList
	 * @return
	 */
	public static boolean isChiralDataFit(Molecule m , ArrayList<Structure.StereoInfo> chiralDatas){
		// Fits only for a non-empty list of chiral descriptors that all have the same value and no
		// locant above 1, and whose count equals the molecule's chiral centre count.
		if ( chiralDatas.isEmpty() || !isHomogenChiralData(chiralDatas) || isNumbered(chiralDatas)){
			return false;
		}
		TopologyAnalyser ta = new TopologyAnalyser();
		ta.setMolecule(m);
		return ta.chiralCenterCount() == chiralDatas.size();
	}
	
	private static boolean isHomogenChiralData(ArrayList<Structure.StereoInfo> chiralDatas) {
		int lastValue = -1;
		for (Structure.StereoInfo stereoInfo : chiralDatas){
			if (!stereoInfo.getStereoData().isChiral()){
				return false;
			}else{
				// lastValue starts at -1, so the first descriptor is never compared.
				if (lastValue > 0 && lastValue != stereoInfo.getStereoData().getStereoData()){
					return false;
				}
				//TODO extend for prerank
				lastValue = stereoInfo.getStereoData().getStereoData();
			}
		}
		return true;
	}

	private static boolean isNumbered(ArrayList<Structure.StereoInfo> chiralDatas){
		for (Structure.StereoInfo stereoInfo : chiralDatas){
			if(stereoInfo.getStereoData().getLocant().getValue() > 1){
				return true;
			}
		}
		return false;
	}
}
