package beldetia.marvin.modelling.newmd;

import beldetia.marvin.modelling.md.Debug;
import beldetia.marvin.modelling.md.MDException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * The Thermostat class initializes atom velocities and scales them to a target
 * temperature.
 *
 */

public class OldThermostat {
	private MDSettings settings = null;

	private Molecule mdmol;

	private int atomcount;
	private double[] atommass;
	private double[] velocities = null;

	private double currentTemperature = 300.0;

	/**
	 * The velocity array is kept by reference, so scaling writes straight into the caller's array.
	 */
	OldThermostat(MDSettings sett, Molecule a, double[] v) {
		settings = sett;
		fillAtomMassTable(a);
		velocities = v;
	}

	OldThermostat(MDSettings sett, Molecule a) {
		settings = sett;
		fillAtomMassTable(a);
		velocities = null;
	}

	/**
	 * This is the only way to supply an array after the two-argument constructor; until then
	 * setInitialVelocities throws.
	 */
	protected void setVelocities(double[] v) {
		velocities = v;
	}

	private void fillAtomMassTable(Molecule a) {
		// Initialize for MD
		mdmol = a;
		atomcount = mdmol.getAtomCount();

		atommass = new double[atomcount];
		MolAtom r;

		for (int i = 0; i < atomcount; i++) {
			r = mdmol.getAtom(i);
			// Masses are read once, here, so later changes to the molecule's atoms are not seen
			// unless a new thermostat is built.
			atommass[i] = r.getMass();
		}
	}

	/**
	 * Sets the atom velocities to random as if it was approximating the
	 * Maxwell-Boltzman distribution. The returned distribution is already scaled to the
	 * current given or read temperature.
	 *
	 * @throws MDException if the velocity array is null
	 */
	public void setInitialVelocities() throws MDException {
		int i;
		int j;

		// DEBUG
		double curtemperature = 0;

		// distribution
		double temperature = settings.getTemperature(); // the target temperature is set
		// in the settings

		if (velocities == null) {
			throw new MDException("Atom velocity array is null.");
		}

		if ((Debug.debuglevel & 4) > 0) {
			Debug.debugstream.println("Target temperature: " + temperature);
		}

		// The sum of 12 uniform random numbers minus 6 approximates a gaussian
		// distribution for each of the 3N coordinates

		double value;
		// Each component is the sum of 12 uniform values in [0,1) minus 6, which has mean 0 and
		// variance 1. It is divided by the mass, and the overall scale is fixed by the rescale
		// below.
		for (i = 0; i < atomcount; i++) {
			for (j = 0; j < 3; j++) {
				value = 0.0;
				int accuracy = 12;
				for (int k = 0; k < accuracy; k++) {
					value += Math.random();
				}
				value -= (double) accuracy / 2.0;
				velocities[i * 3 + j] = value / atommass[i];
			}
		}

		curtemperature = getTemperature(velocities);
		// If the target is 0 K, the scale factor is 0 and all velocities become zero. A draw whose
		// temperature is exactly 0 would divide by zero.
		double scaling = Math.sqrt(temperature / curtemperature);
		if ((Debug.debuglevel & 4) > 0) { // debug information output
			Debug.debugstream.println("Temporary Temperature set to: " + curtemperature);
			Debug.debugstream.println("Scaling: " + scaling);
		}
		for (i = 0; i < atomcount * 3; i++) {
			velocities[i] *= scaling;
		}

		currentTemperature = getTemperature(velocities);
		if ((Debug.debuglevel & 4) > 0) { // debug information output
			Debug.debugstream.println("Current temperature: " + currentTemperature + "K");
		}
	}

	/**
	 * This method scales a set of veloctities to a characteristic temperature which
	 * depends on the stiffness of the thermostat
	 *
	 * @param oldvelocities
	 * @param degreeoffreedoms
	 */
	public void scaleTemperature(double[] oldvelocities, int degreeoffreedoms) {
		scaleTemperature(oldvelocities, settings.getTemperature(), degreeoffreedoms);
	}

	/**
	 * This method scales a set of velocities to a characteristic temperature which
	 * depends on the stiffness of the thermostat.
	 *
	 * @param oldvelocities
	 * @param targettemp
	 * @param degreeoffreedoms
	 */
	public void scaleTemperature(double[] oldvelocities, double targettemp, int degreeoffreedoms) {
		int i;

		// Uses the given degrees of freedom instead of 3N, so constrained motions can be excluded
		// from the temperature.
		double temperature = getRealTemperature(oldvelocities, degreeoffreedoms);
		double temperaturechangelimit = 1.0;
		if (settings.getThermostat() > 1) {
			temperaturechangelimit = settings.getStepSize() / settings.getThermostatTimeConstant();
		}

		// Worked example: with a current 400 K, a target 300 K and a limit of 0.1, sqrt(0.75) is
		// about 0.866, giving a scale of about 0.987. A limit of 1 jumps straight to the target.
		double scaling = (Math.sqrt(targettemp / temperature) - 1.0) * temperaturechangelimit + 1.0;

		if ((Debug.debuglevel & 4) > 0) {
			Debug.debugstream.println("Temperature of the molecule: " + temperature + " K");
			Debug.debugstream.println("Target temperature: " + targettemp + "K");
			Debug.debugstream.println("Scaling: " + scaling);
		}

		for (i = 0; i < atomcount * 3; i++) {
			// Writes into the thermostat's own velocities array, which must be set and at least as
			// long as oldvelocities; the array passed in is not modified unless it is the same
			// one.
			velocities[i] = oldvelocities[i] * scaling;
		}

		currentTemperature = getTemperature(velocities);
		if ((Debug.debuglevel & 4) > 0) { // debug information output
			Debug.debugstream.println("Current temperature: " + currentTemperature + "K");
		}
	}

	/**
	 * This method scales a set of velocties to the target temperature of the settings,
	 * limited by the stiffness of the thermostat. The temperature is calculated with the
	 * given degrees of freedom.
	 *
	 * @param oldvelocities
	 * @param degreeoffreedoms
	 */
	public void scaleToTargetTemperature(double[] oldvelocities, int degreeoffreedoms) {
		// This is the same computation as the three-argument scaleTemperature, using the settings'
		// target.
		scaling(oldvelocities, degreeoffreedoms);
	}

	/**
	 * This method scales a set of velocties to the target temperature of the settings,
	 * limited by the stiffness of the thermostat.
	 *
	 * @param oldvelocities
	 * @param degreeoffreedoms
	 */
	private void scaling(double[] oldvelocities, int degreeoffreedoms) {
		double temperature; // the calculated temperature

		double temperaturechangelimit = 1.0;
		double targettemperature = settings.getTemperature();

		temperature = getRealTemperature(oldvelocities, degreeoffreedoms);

		if (settings.getThermostat() > 1) {
			temperaturechangelimit = settings.getStepSize() / settings.getThermostatTimeConstant();
		}

		double scaling = (Math.sqrt(targettemperature / temperature) - 1.0) * temperaturechangelimit + 1.0;

		if ((Debug.debuglevel & 4) > 0) { // debug information output
			Debug.debugstream.println("Temperature of the molecule: " + temperature + "K");
			Debug.debugstream.println("Target temperature: " + targettemperature + "K");
			Debug.debugstream.println("Scaling: " + scaling);
		}

		for (int i = 0; i < atomcount * 3; i++) {
			velocities[i] = oldvelocities[i] * scaling;
		}

		currentTemperature = getTemperature(velocities);
		if ((Debug.debuglevel & 4) > 0) { // debug information output
			Debug.debugstream.println("Current temperature: " + currentTemperature + "K");
		}
	}

	/**
	 * Gets the temperature from the current velocities array using 3N degrees of
	 * freedom
	 *
	 * @return
	 */
	public double getTemperature() {
		return getTemperature(velocities);
	}

	/**
	 * Gets the temperature from a given velocity array using 3N degrees of freedom
	 *
	 * @param v
	 * @return
	 */
	public double getTemperature(double[] v) {
		double temperature;

		// Computes T = 2·KE / (N_dof·k_B), converting KE from kcal/mol to joules per atom. The
		// fixed divisor of 3N includes overall translation and rotation.
		temperature = 2 * getKineticEnergy(v) * 4186.8
		/* J/kcal */
		/ 6.02214199e+23 /*
							* mol/atom kinetic energy is expressed in kcal/mol, so it is
							* divided by the Avogadro number
							*/
				/ 1.3806505e-23 /*
								 * atom/K
								 */
				/ (mdmol.getAtomCount() * 3); // degrees of freedom

		// K
		return temperature;
	}

	/**
	 * Gets the temperature from a given velocity array using the given degrees of
	 * freedom
	 *
	 * @param velocities
	 * @param degreeoffreedoms
	 * @return
	 */
	public double getRealTemperature(double[] velocities, int degreeoffreedoms) {
		double temperature;

		temperature = 2 * getKineticEnergy(velocities) * 4186.8
		/* J/kcal */
		/ 6.02214199e+23 /*
							* mol/atom kinetic energy is expressed in kcal/mol, so it is
							* divided by the Avogadro number
							*/
				/ 1.3806505e-23 /*
								 * atom/K
								 */
				/ degreeoffreedoms; // degrees of freedom

		// K
		return temperature;
	}

	/**
	 * Returns the sum of kinetic energy of the system from the current velocities
	 *
	 * @return
	 */
	public double getKineticEnergy() {
		return getKineticEnergy(velocities);
	}

	/**
	 * Returns the kinetic energy of a given velocity array
	 *
	 * @param v
	 * @return
	 */
	public double getKineticEnergy(double[] v) {
		double e = 0.0;

		for (int i = 0; i < atomcount; i++) {
			e += (atommass[i] * (v[i * 3] * v[i * 3] + v[i * 3 + 1] * v[i * 3 + 1] + v[i * 3 + 2] * v[i * 3 + 2])) / 2;
		}
		// the kinetic energy expressed in kcal/mol
		return e / 0.00041868;
	}
}
