package beldetia.marvin.modelling.md;

import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * Leap-frog integrator. Each next() call of the iterator from Update() advances coords and
 * velocities, which are inherited from MDTools, by one step of dt.
 */
public class LeapFrog extends MDTools implements Integrator {
	
	/////////////////////////
	// Private variables //
	///////////////////////
		
	/*
		previous velocity
	*/
	double [] v_prev;
	
	/*
		acceleration vector
	*/
	double [] acceleration;
	
	/*
		Force vector
	*/
	double [] grad;
	
	/*
		Potential energy
	*/
	double potenergy = 0.0;
	
	/*
		time step
	*/
	double dt = 1.0;
	
	/*
		force field
	*/
	ForceField ff = null;
	
	/////////////////////
	// Constructors //
	///////////////////
	
	/**
		Creates an instance of LeapFrog with the Molecule parameter and a default 
		Thermostat class instance.
		@param mdmol Molecule
		@param ff force field
		@see MDTools
		
	*/
	public LeapFrog(Molecule mdmol, ForceField ff) throws MDException {
		// The super constructor rejects null, empty or multifragment molecules and zero-mass
		// atoms, so atomcount is positive from here on.
		super(mdmol);
		
		// This check runs after super(mdmol), so MDTools state is already built when a null force
		// field is rejected.
		if(ff == null) {
			throw new MDException("Force field must be initialized before intergrator called.");
		}
		
		acceleration = new double[atomcount * 3];
		grad = new double[atomcount * 3];
		v_prev = new double[atomcount * 3];
	
		this.ff = ff;
		
		for(int i = 0; i < atomcount * 3; i++) {
			
			grad[i] = 0.0;
			v_prev[i] = 0.0;
			acceleration[i] = 0.0;
		}
	}
	
	/////////////////////
	// Public methods //
	///////////////////
	
	/**
		Defines a new time step. It should be significantly less then the shortest oscission period.
		@param timestep double
	*/
	public void setStepTime(double timestep) throws MDException {
		if(timestep <= 0.0) {
			throw new MDException("Time step should be positive.");
		}
		
		dt = timestep;
	}
	
	/**
		Sets current temperature and velocities.
		<p>It also copies the current velocity vector to the previous velocity vector.</p>
		@param temp double [K]
		@throws MDException If cannot define proper velocity vector
	*/
	public void setTemperature(double temp) throws MDException {
		
		// This scales the shared velocities array, and the copy below keeps the leap-frog history
		// in step with it. Without the copy, the next step would start from the old half-step
		// velocity and undo the new temperature.
		super.setTemperature(temp);
		
		System.arraycopy(velocities, 0, v_prev, 0, velocities.length);
		
		if((Debug.debuglevel & 4) > 0) {
			Debug.debugstream.println("Temperature position update");
		}
	}
	
	/**
		Returns potential energy at the latest calculation
		@return energy value [kcal]
	*/
	public double getPotentialEnergy() {
		return potenergy;
	}
	
	/**
	 * Each call returns a fresh iterator, but all of them share this integrator's arrays. Stepping
	 * two of them interleaves one trajectory.
	 */
	public Iterator Update() {
		return new UpdateData();
	}
	
	class UpdateData implements Iterator {
		
		/**
		 * The iterator never ends; the caller decides how many steps to take.
		 */
		public boolean hasNext() { return true; }
		
		/**
		 * Returns null on success. A force field failure is returned as the MDException object
		 * rather than thrown, and in that case coords and velocities are left unchanged.
		 */
		public Object next() {
			
			if((Debug.debuglevel & 1) > 0) {
				Debug.debugstream.println("NEXT MD step...");			
				Debug.debugstream.println("Next atomcount:" + atomcount);
				Debug.debugstream.println("Next length:" + coords.length);
				Debug.debugstream.println("Step time: " + dt + " fs");
				Debug.debugstream.println("Coordinates (x y z) Angstrom");
				
				for(int i = 0; i < atomcount; i++) {
					
					double mass = mdmol.getAtom(i).getMass();
					
					Debug.debugstream.println(
						i + ".\t" + //idx
						mass + "\t" + //mass
						coords[i*3] + "\t" + //x
						coords[i*3 + 1] + "\t" + //y
						coords[i*3 + 2] //z
					);
				}
				
				Debug.debugstream.println();
				Debug.debugstream.println("Next coordinates (x y z) Angstrom");
				Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");
				
				for(int i = 0; i < atomcount; i++) {
					
					Debug.debugstream.println(
						i + ".\t" + //idx
						velocities[i*3] + "\t" + //x
						velocities[i*3 + 1] + "\t" + //y
						velocities[i*3 + 2] //z
					);
				}
				
				Debug.debugstream.println();
			}
			
			try {
				// Force and energy are both taken at the current coords, before the position
				// update below. potenergy therefore belongs to the start of the step.
				grad = ff.Force(coords);	
				potenergy = ff.Energy(coords);
			}
			catch(MDException e) {
				return e;
			}
			
			// Velocities and positions are updated per component in a single pass. This is valid
			// because the forces for the whole step were fixed above.
			for(int i = 0; i < atomcount; i++) {
				/**
					mass in grams/mol
				*/
				double mass = mdmol.getAtom(i).getMass();
				
				/**
					there are three components in this loop for the 
					coordinates of the vectors, g, r, v, dv.
				*/
				for(int j = 0; j < 3; j++) {
					
					int idx = i * 3 + j;
					
					/**
						acceleration (g) converted to: A/fs^2
					*/
					acceleration[idx] = -0.00041868 * grad[idx] / mass;

					/**
						New half-step velocity:
						v' = v_prev + a dt
					*/
					double delta_v = v_prev[idx] + acceleration[idx] * dt;					
					
					/**
						Update the current velocity vector:
					*/					
					velocities[idx] = (delta_v + v_prev[idx]) / 2.0;
					/**
						Update the current coordinate vector:
					*/
					coords[idx] += delta_v * dt;
					
					/**
						for the next step, assigne the current calculated velocities
					*/
					v_prev[idx] = delta_v;
				}
			}
			
			if((Debug.debuglevel & 1) > 0) {
				Debug.debugstream.println("Accelerations (x y z) Angstrom/femtosecond^2");
			
				for(int i = 0; i < atomcount; i++) {
				
					Debug.debugstream.println(
						i + ".\t" + //idx
						acceleration[i * 3] + "\t" + //x
						acceleration[i * 3 + 1] + "\t" + //y
						acceleration[i * 3 + 2] //z
					);
				}
				
				Debug.debugstream.println();
			}
			
			if((Debug.debuglevel & 2) > 0) {
				Debug.debugstream.println("After MD step...");
				Debug.debugstream.println("Coordinates (x y z) Angstrom");
			
				for(int i = 0; i < atomcount; i++) {
				
					Debug.debugstream.println(
						i + ".\t" + //idx
						coords[i * 3] + "\t" + //x
						coords[i * 3 + 1] + "\t" + //y
						coords[i * 3 + 2] //z
					);
				}
				
				Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");
			
				for(int i = 0; i < atomcount; i++) {
				
					Debug.debugstream.println(
						i + ".\t" + //idx
						velocities[i * 3] + "\t" + //x
						velocities[i * 3 + 1] + "\t" + //y
						velocities[i * 3 + 2] //z
					);
				}		
			}
			
			return null;
		}
		
		public void remove() { throw new UnsupportedOperationException(); }
	}
}
