package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

import java.io.Serializable;

/**
 * Class can store information about the alignment of a molecule
 * 
 * The status can be used to get information about the status of the alignment
 * of the given molecule
 * 
 */
public class StatusMol implements Serializable {
	/**
	 * Each flag is a single bit, so any set of them fits in status via bitwise OR.
	 */
	public static final int BUG = 4;
	public static final int MOL_IS_NOT_3D = 8;
	public static final int RING_VIOLATION = 16;
	public static final int MOL_IS_NOT_ONE_FRAGMENT = 32;
	public static final int MOL_IS_RIGID = 64;
	public static final int PATH_IS_RIGID = 128;
	public static final int PROXIMITY_VIOLATION = 256;
	public static final int LINEAR_BONDANGLE = 512;
	public static final int REOPTIMIZED = 8192;
	public static final int FORCEDRIGID = 16384;
	public static final int TRIPLEBOND_PRESENT = 32768;
	int status = 0;
	double[][] alignedCrd;
	int molID;
	int dihedralCount = 0;
	String info;

	public StatusMol(int molID) {
		this.molID = molID;
	}
	
	@Override
	protected StatusMol clone(){
		StatusMol result = new StatusMol(molID);
		result.info = info;
		result.status = status;
		// The copy shares the same alignedCrd array. setAlignedCrd, by contrast, stores the result
		// of MolGeom.arrayCopy.
		result.alignedCrd = alignedCrd;
		result.dihedralCount = dihedralCount;
		return result;		
	}

	/***
	 * removes status that has to be recalculated each time this is to stay for
	 * FIND_NEXT and change also
	 * 
	 */
	public void resetForFindNext() {
		// Only per-run flags are cleared here. Rigidity, bug, 3D and fragment flags survive.
		int removedStatus = StatusMol.PROXIMITY_VIOLATION | StatusMol.REOPTIMIZED
				| StatusMol.RING_VIOLATION;
		// OR then XOR clears exactly the mask bits and leaves all others. For example, status 272
		// (256+16) with mask 8464 gives 8464, then 0. Status 64 gives 8528, then 64.
		this.status |= removedStatus;
		this.status ^= removedStatus;
	}
	
	/***
	 * forgets about proximity violation
	 * 
	 */
	public void cleanProxViolation(){
		int removedStatus = StatusMol.PROXIMITY_VIOLATION ;			
		this.status |= removedStatus;
		this.status ^= removedStatus;
	}

	/***
	 * forget about ring violation
	 * 
	 */
	public void cleanRingViolation(){
		int removedStatus = StatusMol.RING_VIOLATION ;			
		this.status |= removedStatus;
		this.status ^= removedStatus;
	}

	/***
	 * remove status rigid mol
	 * 
	 */
	public void cleanRigidMol(){
		int removedStatus = StatusMol.MOL_IS_RIGID ;			
		this.status |= removedStatus;
		this.status ^= removedStatus;
	}

	/***
	 * remove status rigid path
	 * 
	 */
	public void cleanRigidPath(){
		int removedStatus = StatusMol.PATH_IS_RIGID ;			
		this.status |= removedStatus;
		this.status ^= removedStatus;
	}
		
	/***
	 * gets called when new map is ordered, we set rigid path to false
	 * 
	 */
	public void resetForNewMap() {
		// Clears the find-next flags plus PATH_IS_RIGID. MOL_IS_RIGID is kept.
		resetForFindNext();
		int removedStatus = StatusMol.PATH_IS_RIGID;
		this.status |= removedStatus;
		this.status ^= removedStatus;
	}
	
	/**
	 * true is molecule is rigid
	 */
	public boolean isRigidMol() {
		return (status & StatusMol.MOL_IS_RIGID) == StatusMol.MOL_IS_RIGID;
	}

	/**
	 * 
	 * true if there proximity violations.
	 * Proximity violations are aligned atoms wich are to far from each other.
	 */
	public boolean isProximityViolated() {
		return (status & StatusMol.PROXIMITY_VIOLATION) == StatusMol.PROXIMITY_VIOLATION;
	}

	boolean isReopt() {
		return (status & StatusMol.REOPTIMIZED) == StatusMol.REOPTIMIZED;
	}

	public boolean isTripleBondPresent() {
		return (status & StatusMol.TRIPLEBOND_PRESENT) == StatusMol.TRIPLEBOND_PRESENT;
	}

	/**
	 * true is path (not the molecule) is rigid
	 */
	public boolean isRigidPath() {
		return (status & StatusMol.PATH_IS_RIGID) == StatusMol.PATH_IS_RIGID;
	}

	/***
	 * Alignment produces internal ring strain
	 */
	public boolean isRingViolated() {
		return (status & RING_VIOLATION) == RING_VIOLATION;
	}

	/**
	 * Only adds bits and never clears them. Use the clean or reset methods to remove flags.
	 */
	public void setStatus(int statusValue) {
		status = status | statusValue;
	}

	private static void integerPrinter(int status) {
		// Prints bits 0 to 30, least significant first. Bit 31 is not printed.
		for (int i = 0; i < 31; i++) {
			int mask = 1 << i;
			if ((status & mask) == mask) {
				System.out.print("1");
			} else {
				System.out.print("0");
			}
		}
		System.out.println("");
	}

	/**
	 * It is an error if 3D molecule is needed, if one fragment molecule is
	 * requested, or if a program bug was flagged.
	 */
	public boolean isError() {
		// Only these three flags count as errors. Rigidity, violations, reoptimization and linear
		// angles do not.
		if ((status & MOL_IS_NOT_ONE_FRAGMENT) == MOL_IS_NOT_ONE_FRAGMENT || (status & MOL_IS_NOT_3D) == MOL_IS_NOT_3D
				|| isBug()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * true if a program bug was flagged for this molecule
	 */
	public boolean isBug() {
		if ((status & BUG) == BUG) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return this.detailedInfo();
	}

	public String detailedInfo() {
		// Messages are tab-separated in this fixed order. info is appended last with no trailing
		// tab.
		String s = "MolID: " + molID + " DihedralCount: " + dihedralCount + "\t";
		if ((status & MOL_IS_NOT_ONE_FRAGMENT) == MOL_IS_NOT_ONE_FRAGMENT) {
			s += "One fragment molecule is requested\t";
		}
		if ((status & MOL_IS_NOT_3D) == MOL_IS_NOT_3D) {
			s += "3D molecule is requested\t";
		}
		if ((status & MOL_IS_RIGID) == MOL_IS_RIGID) {
			s += "Molecule is rigid\t";
		}
		if ((status & PATH_IS_RIGID) == PATH_IS_RIGID) {
			s += "Path is rigid\t";
		}
		if ((status & BUG) == BUG) {
			s += "Program bug, please send bug report.\t";
		}
		if ((status & REOPTIMIZED) == REOPTIMIZED) {
			s += " Reoptimization was performed\t";
		}
		if ((status & PROXIMITY_VIOLATION) == PROXIMITY_VIOLATION) {
			s += " Proximiy violated\t";
		}
		if ((status & RING_VIOLATION) == RING_VIOLATION) {
			s += " Flexible ring violated\t";
		}
		if ((status & LINEAR_BONDANGLE) == LINEAR_BONDANGLE) {
			s += "Linear bondangle found, cannot calculate dihedral\t";
		}
		if ((status & FORCEDRIGID) == FORCEDRIGID) {
			s += "Forced rigid alignment\t";
		}
		if ((status & TRIPLEBOND_PRESENT) == TRIPLEBOND_PRESENT) {
			s += "Triple bond present\t";
		}

		if (info != null) {
			s += info;
		}
		return s;
	}


	/**
	 * Returns the stored array itself, not a copy.
	 */
	public double[][] getAlignedCrd() {
		return alignedCrd;
	}

	public void setAlignedCrd(double[][] alignedCrd) {
		this.alignedCrd = MolGeom.arrayCopy(alignedCrd);
	}

	public int getMolID() {
		return molID;
	}

	public int getDihedralCount() {
		return dihedralCount;
	}

	public void setDihedralCount(int dihedralCount) {
		this.dihedralCount = dihedralCount;
	}

}
