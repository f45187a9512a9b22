/*
 * Advances atom positions with the position Verlet scheme, holding previous, current and next
 * coordinates in flat x,y,z arrays of length three times the atom count. Each next() on the
 * iterator from Update gets the gradient and energy at the current coordinates, turns the gradient
 * into accelerations, computes next positions from the current and previous ones, and estimates
 * velocities by central difference. It then shifts the current coordinates into the previous slot
 * and installs the next ones as current. setStepTime must precede setTemperature, because the
 * previous positions are back-projected with dt.
 */
package beldetia.marvin.modelling.md;

import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * Position Verlet integrator for Molecular Dynamics steps. Central
 * in-parameter: the force-field algorithm for energy calculation. Optional
 * parameters: the temperature and time step.
 * 
 */

public class PositionVerlet extends MDTools implements Integrator {

	double[] c_next;

	double[] c_prev;

	double[] acceleration;

	double[] grad;

	double potenergy = 0.0; // [kcal/mol]

	/**
	 * The 1 fs default holds until setStepTime replaces it; that setter rejects zero and negative
	 * values.
	 */
	double dt = 1; // [fs]

	ForceField ff=null; 
	
	/**
	 * Previous positions start equal to the current ones, an implied velocity of zero, until
	 * setTemperature back-projects them.
	 */
	public PositionVerlet(Molecule mol,ForceField ff) throws MDException {
		super(mol);

		if(ff==null){
			throw new MDException("Force field must be initialized before intergrator called.");
		}
		
		acceleration = new double[atomcount * 3];
		c_next = new double[atomcount * 3];
		c_prev = new double[atomcount * 3];
		grad = new double[atomcount * 3];

		this.ff = ff;
		
		for (int i = 0; i < atomcount * 3; i++) {
			c_prev[i] = coords[i];
			c_next[i] = coords[i];
			grad[i] = 0.0;
			acceleration[i] = 0.0;
		}
	}
	
	public void setStepTime(double setTimeStep) throws MDException {
		if(setTimeStep<=0.0){
			throw new MDException("Time step should be positive.");
		} else {
			dt=setTimeStep;
		}
	}
	
	/**
	 * Sets the temperature and adjusts the previous coordinates to the new
	 * velocities.
	 */
	@Override
	public void setTemperature(double temperature) throws MDException {
		super.setTemperature(temperature);
		if((Debug.debuglevel & 4)>0) {
			Debug.debugstream.println("Temperature position update");
		}
		// Sets previous = current − v·dt so the first step carries the new velocities; e.g. x=1.0,
		// v=0.01 Å/fs and dt=1 give a previous position of 0.99.
		for(int i=0;i<atomcount*3;i++) {
			double tmp=velocities[i]*dt;
			c_prev[i]=coords[i]-tmp;
		}
	}
	
	public double getPotentialEnergy() {		
		return potenergy;
	}

	/**
	 * Each call returns a new iterator; hasNext is always true and all the work happens in next.
	 */
	public Iterator Update() {
		return new UpdateData();
	}
	
	class UpdateData implements Iterator {

		public boolean hasNext() {
			return true;
		}
		
		public Object next() {

			if((Debug.debuglevel & 1)>0) {
				Debug.debugstream.println("NEXT MD step...");
				Debug.debugstream.println("Next atomcount:" + atomcount);		
				Debug.debugstream.println("Next length:" + coords.length);
				Debug.debugstream.println("Step time: " + dt + " fs");
				Debug.debugstream.println("Previous coordinates (x y z) Angstrom");
				for(int i=0;i<atomcount;i++) {
					Debug.debugstream.println(i+".\t"+"\t"+c_prev[i*3]+"\t"+c_prev[i*3+1]+"\t"+c_prev[i*3+2]);
				}
				Debug.debugstream.println();
				Debug.debugstream.println("Coordinates (x y z) Angstrom");
				for (int i = 0; i < atomcount; i++) {
					double m = mdmol.getAtom(i).getMass();
					Debug.debugstream.println(i+"."+"\t"+m+"\t"+coords[i*3]+"\t"+coords[i*3+1]+"\t"+coords[i*3+2]);
				}
				Debug.debugstream.println();

				Debug.debugstream.println("Next coordinates (x y z) Angstrom");
				for(int i=0;i<atomcount;i++) {
					Debug.debugstream.println(i+".\t"+"\t"+c_next[i*3]+"\t"+c_next[i*3+1]+"\t"+c_next[i*3+2]);
				}
				Debug.debugstream.println();
				Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");
				for (int i = 0; i < atomcount; i++) {
					Debug.debugstream.println(i+".\t"+velocities[i*3]+"\t"+velocities[i*3+1]+"\t"+velocities[i*3+2]);
				}
				Debug.debugstream.println();
			}

			try {
				// A failure here is returned, not thrown, so the caller can rethrow it; the
				// coordinates are left unchanged in that case.
				grad = ff.Force(coords);
				potenergy = ff.Energy(coords);
			} catch (MDException mde) {
				return mde;
			}

			// gradient [kcal/mol/Angstrom] to acceleration [Angstrom/fs^2]
			for (int i = 0; i < atomcount; i++) {
				double mass = mdmol.getAtom(i).getMass();
				for (int k = 0; k < 3; k++) {
					// Negates the gradient and scales it by 0.00041868 over the mass, e.g. a
					// gradient of 10 kcal/mol/Å on mass 12 gives −0.000349 Å/fs².
					acceleration[i *  3 + k] = -0.00041868 * grad[i *  3 + k] / mass;
				}
			}

			if((Debug.debuglevel & 1)>0) {				
				Debug.debugstream.println("Accelerations (x y z) Angstrom/femtosecond^2");
				for (int i = 0; i < atomcount; i++) {								
					Debug.debugstream.println(i+".\t"+acceleration[i*3]+"\t"+acceleration[i*3+1]+"\t"+acceleration[i*3+2]);
				}				
				Debug.debugstream.println();				
			}

			for (int i = 0; i < atomcount; i++) {
				for (int k = 0; k < 3; k++) {
					int place = 3 * i + k;
					// x_next = 2x − x_prev + a·dt²; e.g. x=1.0, x_prev=0.99, a=0.001 and dt=1 give
					// 1.011, and the velocity (1.011−0.99)/2 = 0.0105 Å/fs belongs to the current
					// position, not the new one.
					c_next[place] = 2 * coords[place] - c_prev[place]
							+ acceleration[place] * dt * dt;
					// velocities by finite appoximation of
					// coordinates
					velocities[place] = (c_next[place] - c_prev[place])
							/ (2.0 * dt);
				}
			}

			// Must run before setCoordinates replaces coords, so that previous holds the positions
			// from before this step.
			System.arraycopy(coords, 0, c_prev, 0, coords.length);

			// finished, set the new coordinates to atomlist
			try {
				setCoordinates(c_next);
			} catch (MDException mde) {
				return mde;
			}
			
			if((Debug.debuglevel & 2)>0) {				
				Debug.debugstream.println("After MD step...");				
				Debug.debugstream.println("Coordinates (x y z) Angstrom");
				for (int i = 0; i < atomcount; i++) {				
					Debug.debugstream.println(i+".\t"+coords[i*3]+"\t"+coords[i*3+1]+"\t"+coords[i*3+2]);
				}
				Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");
				for (int i = 0; i < atomcount; i++) {				
					Debug.debugstream.println(i+".\t"+velocities[i*3]+"\t"+velocities[i*3+1]+"\t"+velocities[i*3+2]);
				}				
			}

			// null tells the caller the step succeeded.
			return null;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

	}
	
}
