package beldetia.marvin.modelling.md;

import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.marvin.modelling.util.Stopper;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/*
	base class for all dynamics
 */
public class MDTools {
	
	Molecule mdmol;
	int atomcount;
	/**
	 * These arrays are allocated once and are final. Setters copy into them, so references handed
	 * out by the getters stay live.
	 */
	final double [] coords;
	final double [] velocities;
	
	Thermostat thermostat = null;

	///////////////////////////
	// Projection variables //
	/////////////////////////

	/**
		keeps track on virtual resistance in the modell.
		VR means force is coupled to the velocity of a particle not to a geometrical constraint.
	*/
	protected boolean virtualResistance = false;
	protected double resistanceCoeff = 0.0;
	
	/**
		keeps track on internal degree of freedom projection
	*/
	protected boolean internalProjection = false;	
	/*
		projection class is instantially only once
	*/
	protected InternalCoordinateProjection icp = null;
	
	/**
		keeps track on the the translation-rotation degree of freedom
	*/
	protected boolean translationRotationProjection = false;
	
	/**
		keeps track on thermostat case
	*/
	protected boolean activeTermostat = false;
	
	/*
		mass weighted B Matrix
	*/
	protected boolean useMassWeightedBMatrix = true;
	protected JLinAlg.Matrix matrixB = null;
	protected JLinAlg.Matrix massWeightedBMatrix = null;
	
	
	/*
		Quaternion pair list
	*/
	protected int [][] qfitpairs = null;
	
	/*
		time step
	*/
	protected double dt = 1.0;
	
	//////////////
	// Stoppers 
	////////////
	
	protected Stopper bMatStopper = null;
	protected Stopper mdStopper = null;
	protected Stopper projectionStopper = null;
	
	//////////////////////
	// Public methods //
	////////////////////
	
	public MDTools(Molecule mdmol) throws MDException {
		
		/**
			Case test
		*/
		if(mdmol == null || mdmol.isEmpty()) {
			throw new MDException("Molecule is empty.");
		}
		// The single-fragment requirement is enforced here, once, at construction time.
		if(mdmol.getFragCount() > 1) {
			throw new MDException("Can't handle multifragment molecules.");
		}
		
		this.mdmol = mdmol;
		
		/**
			atomcount is calculated only at the beginning since it is assumed that
			during the dynamics progress there won't be any atom insertion or deletion.
		*/
		atomcount = mdmol.getAtomCount();
		
		coords = new double [atomcount * 3];
		velocities = new double [atomcount * 3];
								
		/**
			Set up the coordinates...
		*/
		for(int i = 0; i < atomcount; i++) {
			MolAtom atom = this.mdmol.getAtom(i);
			
			// Masses are later used as divisors in the accelerations and the inverse-mass weights,
			// so a zero mass is refused up front.
			if(atom.getMass() == 0) {
				throw new MDException("Molecule is not valid. Atommass can't be zero!");
			}
			
			coords[3*i] = atom.getX();
			coords[3*i + 1] = atom.getY();
			coords[3*i + 2] = atom.getZ();
		}
		
		for(int i = 0; i < velocities.length; i++) {
			velocities[i] = 0.0;
		}
		
		// The thermostat receives the velocities array itself, so it reads and scales the same
		// storage that the integrator updates.
		thermostat = new Thermostat(this.mdmol, velocities);
		
		mdStopper = new Stopper(false, "MD Stopper");
		bMatStopper = new Stopper(false, "BMat Stopper");
		projectionStopper = new Stopper(false, "Projection Stopper");
	}	
	
	
	public void setCoordinates(double [] newCoords) throws MDException {
		if(newCoords == null) {
			throw new MDException("New coordinate array is null.");
		}
		if(coords.length != newCoords.length) {
			throw new MDException("New coordinate array dimension is incompatible with the current molecule.");
		}
		
		// Both the internal array and the molecule atoms are updated, which keeps the two
		// consistent.
		System.arraycopy(newCoords, 0, coords, 0, newCoords.length);
		
		/**
			modify coordinates in molecule originators
		*/
		for(int i = 0; i < atomcount; i++) {
			mdmol.getAtom(i).setXYZ(
				newCoords[i * 3],
				newCoords[i * 3 + 1],
				newCoords[i * 3 + 2]
			);
		}
	}
	
	/**
		Saves new coordinates in parameter molecule
		@param mvmol molecule should be the same as given at initialization
		@param newCoords double array
		@throws MDException if new coordinate matrix size is not compatible with
		the parameter molecule Natom
	*/
	public void storeCoordinates(Molecule mvmol, double [] newCoords) throws MDException {
		if(newCoords == null) {
			throw new MDException("New coordinate array is null.");
		}
		if(mvmol == null) {
			throw new MDException("Molecule parameter is null.");
		}
		// The length is checked against the parameter molecule, not against atomcount. Any
		// molecule of matching size is accepted.
		if(mvmol.getAtomCount() * 3 != newCoords.length) {
			throw new MDException("New coordinate array dimension is incompatible with the parameter molecule.");
		}
		
		int Natom = mvmol.getAtomCount();
		
		/**
			modify coordinates in molecule originators
		*/
		for(int i = 0; i < Natom; i++) {
			mvmol.getAtom(i).setXYZ(
				newCoords[3 * i],
				newCoords[3 * i + 1],
				newCoords[3 * i + 2]
			);
		}
	}
	
	/**
		Center molecule in its geometric center
	*/
	public void centerCoordinates() {
		
		// Only the internal coords array is shifted. The molecule atoms keep their positions until
		// setCoordinates or storeCoordinates is called.
		if(coords == null || coords.length == 0) {
			return;
		}
		
		double sumX = 0.0, sumY = 0.0, sumZ = 0.0;
		
		for(int i = 0; i < atomcount; i++) {
			sumX += coords[i * 3];
			sumY += coords[i * 3 + 1];
			sumZ += coords[i * 3 + 2];
		}
		
		sumX /= atomcount;
		sumY /= atomcount;
		sumZ /= atomcount;
		
		for(int i = 0; i < atomcount; i++) {
			coords[i * 3] -= sumX;
			coords[i * 3 + 1] -= sumY;
			coords[i * 3 + 2] -= sumZ;
		}
	}

	public void setVelocities(double [] newVelocities) throws MDException {
		
		if(newVelocities == null) {
			throw new MDException("Velocity array is null.");
		}
		
		if(velocities.length != newVelocities.length) {
			throw new MDException("New velocity array dimension is incompatible.");
		}
		
		// Without projection the caller's array is copied unchanged. With projection, the
		// projected copy is stored instead.
		double [] vel = newVelocities;
		
		if(internalProjection || translationRotationProjection) {
			vel = getProjectedVelocities(newVelocities);
		}
		
		System.arraycopy(vel, 0, velocities, 0, atomcount * 3);
		
		/**
			if there is Thermostat mode then scale velocities again so that to get correct temperature
		*/
		if(activeTermostat) {
			thermostat.scaleTemperature(velocities);
		}
	}
	
	
	public void setTemperature(double temp) throws MDException {
		thermostat.setTemperature(temp);
	}
	
	public double getTemperature() {
		return thermostat.getTemperature();
	}
	
	/*
		Projects velocity vector
	*/
	protected double [] getProjectedVelocities(double [] vel) {
		
		if(!internalProjection && !translationRotationProjection) {
			return vel;
		}
		
		///////////////////////////
		// Internal projection //
		/////////////////////////
		
		double [] inputVel = null;
		double [] outputVel = null;
		
		if((Debug.debuglevel & 2) > 0) {
			Debug.debugstream.println("Temperature at entering projection: " + thermostat.getTemperature(vel));
		}

		inputVel = vel;
		
		/**
			Initialize pair list
		*/
		if(qfitpairs == null) {
			// Identity pairing: atom i of the reference is fitted to atom i of the moved set. The
			// list is built once and reused.
			qfitpairs = new int [2][atomcount];
			
			for(int i = 0; i < atomcount; i++) {
				qfitpairs[0][i] = i;
				qfitpairs[1][i] = i;
			}
		}

		
		/*
			In order to save time projector is initialized only in first time ...
		*/
		if(internalProjection) {
		
			// The projector is created once. The B matrix is still recomputed from the current
			// coords on every call.
			if(icp == null) {
				icp = new InternalCoordinateProjection(mdmol);
			}
		
			bMatStopper.start();
			
			matrixB = icp.calculateBondLengthB(coords);
			
			bMatStopper.stop();
			
			projectionStopper.start();
			
			// The velocities are multiplied by the mass, projected with B scaled by 1/mass, and
			// then divided by the mass. This turns the plain projection into one weighted by the
			// mass of each atom.
			if(useMassWeightedBMatrix) {
			
				if(massWeightedBMatrix == null) {
					massWeightedBMatrix = new JLinAlg.Matrix(matrixB.nRows, matrixB.nCols);
				}
				
				double [] invbeta = new double [inputVel.length];
			
				for(int i = 0; i < mdmol.getAtomCount(); i++) {
					for(int j = 0; j < 3; j++) {
						invbeta[i*3 + j] = 1.0 / mdmol.getAtom(i).getMass();
					}
				}
				
				for(int i = 0; i < matrixB.nRows; i++) {
					
					int idx = matrixB.rowIndex(i);
					
					for(int j = 0; j < invbeta.length; j++) {
						
						// Each row of B is multiplied column by column by the inverse mass of the
						// matching coordinate.
						massWeightedBMatrix.aVec[idx + j] = matrixB.aVec[idx + j] * invbeta[j];
					}
				}
			
				outputVel = JLinAlg.VectCopy(inputVel, outputVel);
				
				for(int i = 0; i < outputVel.length; i++) {
					outputVel[i] /= invbeta[i];
				}
					
				outputVel = icp.projectVelocities(massWeightedBMatrix, outputVel);
				
				for(int i = 0; i < outputVel.length; i++) {
					outputVel[i] *= invbeta[i];
				}
			}
			else {
				
				double [] beta = new double [inputVel.length];
			
				for(int i = 0; i < mdmol.getAtomCount(); i++) {
					for(int j = 0; j < 3; j++) {
						beta[i*3 + j] = mdmol.getAtom(i).getMass();
					}
				}
				
				outputVel = JLinAlg.VectCopy(inputVel, outputVel);
				
				for(int i = 0; i < outputVel.length; i++) {
					outputVel[i] *= beta[i];
				}
				
				outputVel = icp.projectVelocities(matrixB, outputVel);
			
				for(int i = 0; i < outputVel.length; i++) {
					outputVel[i] /= beta[i];
				}
			}	

			projectionStopper.stop();
			
			if((Debug.debuglevel & 2) > 0) {
				Debug.debugstream.println("Temperature of internal projection: " + thermostat.getTemperature(outputVel));
			}
				
			/**
				subtract velocity components in internal degrees of freedom:
			*/
			for(int i = 0; i < atomcount * 3; i++) {
				// The projector returns the component along the internal coordinates, and this
				// line subtracts it to remove it from the input.
				outputVel[i] = inputVel[i] - outputVel[i];
			}
			
			if((Debug.debuglevel & 2) > 0) {
				Debug.debugstream.println("Temperature after removal projection: " + thermostat.getTemperature(outputVel));
			}
			
			/**
				no need to remove translation-rotation degree of freedom
			*/
			if(!translationRotationProjection) {
				return outputVel;
			}
			
			/**
				prepare next round:
			*/
			inputVel = outputVel;
		}
	
		///////////////////////////////////////
		// Translation-rotation of velocities//
		/////////////////////////////////////
		
		/* 
			1 - calculate new coordinates
			2 - translate-rotate new coordiates back
			3 - get new velocities from : newCoordinates - oldCoordinates
			4 - substract from the actual velocity vector
		*/
		
		/**
			store data in matrices:
		*/
		if(outputVel == null) {
			outputVel = JLinAlg.VectCopy(inputVel);
		}
			
		double [][] old_coords = new double [atomcount][3];
		double [][] new_coords = new double [atomcount][3];
		double [][] new_coords_back = new double [atomcount][3];
		
		for(int i = 0; i < atomcount; i++) {
			old_coords[i][0] = coords[i * 3];
			old_coords[i][1] = coords[i * 3 + 1];
			old_coords[i][2] = coords[i * 3 + 2];
			
			// Each atom is moved one step of dt along its velocity, and this displaced geometry is
			// fitted back onto the current one.
			new_coords[i][0] = old_coords[i][0] + inputVel[i * 3] * dt;
			new_coords[i][1] = old_coords[i][1] + inputVel[i * 3 + 1] * dt;
			new_coords[i][2] = old_coords[i][2] + inputVel[i * 3 + 2] * dt;
			
			new_coords_back[i][0] = new_coords[i][0];
			new_coords_back[i][1] = new_coords[i][1];
			new_coords_back[i][2] = new_coords[i][2];
		}
		
		JQuatFit quatfit = new JQuatFit(old_coords);

		double [] atomweight = new double [mdmol.getAtomCount()];
		
		for(int i = 0; i < atomweight.length; i++) {
			atomweight[i] = mdmol.getAtom(i).getMass();
			// The fit weights are the squared masses. For example, a mass of 12 gives a weight of
			// 144.
			atomweight[i] *= atomweight[i];
		}
						
		// This overwrites new_coords_back with the displaced set fitted onto old_coords. Rigid
		// translation and rotation are removed by the fit.
		quatfit.quatfit(new_coords_back, atomweight, qfitpairs);

		//////////////////////////////
		// Velocity matrix creation //
		////////////////////////////
		
		double [][] new_velocity = new double [atomcount][3];
		
		for(int i = 0; i < atomcount; i++) {		
			// The part of the displacement that the fit removed, divided by dt, is the rigid-body
			// velocity, and it is subtracted below.
			new_velocity[i][0] = (new_coords[i][0] - new_coords_back[i][0]) / dt;
			new_velocity[i][1] = (new_coords[i][1] - new_coords_back[i][1]) / dt;
			new_velocity[i][2] = (new_coords[i][2] - new_coords_back[i][2]) / dt;
			
			outputVel[i * 3] -= new_velocity[i][0];

			outputVel[i * 3 + 1] -= new_velocity[i][1];

			outputVel[i * 3 + 2] -= new_velocity[i][2];
		}

		if((Debug.debuglevel & 2) > 0) {
			Debug.debugstream.println("Temperature after tr-rot removal: " + thermostat.getTemperature(outputVel));
		}
		
		return outputVel;
	}
	
	/**
		Get coordinates directly
	*/
	public double [] getCoordinates() { return coords; }
	
	/**
		Get Velocities direclty
	*/
	public double [] getVelocities() { return velocities; }
	
	/**
		Returns Kinetic energy of the molecule
		@return energy in [kcal/mol]
	*/
	public double getKineticEnergy() {
		
		return thermostat.getKineticEnergy();
	}
	
	public void setActiveTermostat(boolean onoff, double strength) {
		activeTermostat = onoff;
		// A strength outside (0, 1] is ignored silently. The thermostat keeps its previous
		// strength, but the on/off flag is still applied.
		if(activeTermostat && strength > 0.0 && strength <= 1.0) {
			thermostat.setStrength(strength);
		}
	}
	
	/**
		Set internal projection
	*/
	public void setInternalProjection(boolean onoff) {
		internalProjection = onoff;
	}
	
	/**
		Set Translation rotation projection
	*/
	public void setTranslationRotationProjection(boolean onoff) {
		translationRotationProjection = onoff;
	}
	
	/**
		Set Virtual Resistance parameters
	*/
	public void setVirtualResistance(boolean onoff, double strength) {
		
		virtualResistance = onoff;
		resistanceCoeff = strength;
	}
	
	///////////////
	// Stoppers 
	/////////////
	
	public long getProjectionTime() {
		
		return projectionStopper.getElapsedTime();
	}
	
	public long getBMatrixTime() {
		return bMatStopper.getElapsedTime();
	}
	
	public long getMdTime() {
		
		return mdStopper.getElapsedTime();
	}
}
