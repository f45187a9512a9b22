package beldetia.marvin.modelling.newmd;

import beldetia.marvin.modelling.md.Debug;
import beldetia.marvin.modelling.md.MDException;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * An API for calculating molecular dynamics of molecules.
 *
 */

public class MolecularDynamics {
	private MDSettings settings = null;

	private Molecule mol; // we get the molecule only by parameter and this is the
	// only reference to the molecule

	private int stepno = 1000;
	private int elapsedstep = 0; // stores the number of elapsed steps after the molecule
	// has been given
	private double elapsedtime = 0.0; // stores the time in the current state

	// internal temp values, never fetched

	private double[] c = null; // position vector of all atom in state i+1

	// internal object components

	private ForceField ff = null; // object for calculating potential energy and forces

	private OldIntegrator integrator = null; // object for intergration of the system

	// parameters for fetching with getLast XXX Energy()

	private double lastenergy = 0.0; // stores the total energy of the last state
	private double lastpotenergy = 0.0; // stores the potential energy of the last state
	private double lastkinenergy = 0.0; // stores the kinetic energy of the last state

	public static final int TRAJ_NONE = 0;
	public static final int TRAJ_XTC = 1;
	public static final int TRAJ_MOL = 2;
	/**
	 * TRAJ_SDF has the same value as TRAJ_MOL, so the two trajectory types cannot be told apart
	 * after they are set; both write through trajectorymolexporter.
	 */
	public static final int TRAJ_SDF = 2;
	private int trajectorytype = TRAJ_NONE;
	private String trajectoryfile = "-";
	OutputStream trajectorystream = null;
	MolExporter trajectorymolexporter; // used to write SDF and MOL files

	public MolecularDynamics() { // constructor with no param
		settings = new MDSettings();
	}

	public MolecularDynamics(MDSettings sett) { // constructor
		settings = sett;
	}

	public MolecularDynamics(MDSettings sett, Molecule mol) throws MDException { // constructor
		settings = sett;
		// Fails with MDException on a null or empty molecule, and on success the force field and
		// integrator are already built, so the stepping methods can be called right away.
		setInputMolecule(mol);
	}

	public MolecularDynamics(MDSettings sett, Molecule mol, int stepno) throws MDException { // constructor
		settings = sett;
		setInputMolecule(mol);
		setStepNo(stepno);
	}

	public void setStepNo(int stepno) {
		if (stepno > 0) {
			this.stepno = stepno;
		} else {
			this.stepno = 1;
		}
	}

	public double getTimeStep() {
		return settings.getStepSize();
	}

	public void setTimeStep(String value) {
		if (value != null && value.length() > 0) {
			settings.setStepSize(new Double(value).doubleValue()); //system
			// time, step
			// length in
			// fs
		} else {
			settings.setStepSize(0.1); // defaults to 0.1 fs
		}
	}

	public void setTemperature(double temp) {
		if (temp >= 0) {
			settings.setTemperature(temp); // temp - at which the system is begun as
			// Kelvins
		} else {
			settings.setTemperature(300);
		}
	}

	public void setCenterMolecule(boolean value) {
		settings.setCoolInternals(true); // always enabled, the argument is ignored
	}

	/**
	 * A null, empty or "-" file name, or a file that cannot be opened, sends the trajectory to
	 * System.out. An unknown type, or an exporter that cannot be created, leaves trajectorytype at
	 * TRAJ_NONE and nothing is written.
	 */
	public void setTrajectory(String type, String filename) { // trajectory ->
		// output

		trajectoryfile = filename;
		if (trajectoryfile != null && trajectoryfile.length() > 0 && !trajectoryfile.equals("-")) {
			try {
				trajectorystream = new FileOutputStream(trajectoryfile);
			} catch (IOException e) {
				trajectoryfile = "-";
				trajectorystream = System.out;
			}
		} else {
			trajectoryfile = "-";
			trajectorystream = System.out;
		}
		trajectorytype = TRAJ_NONE; // invalid
		if (type != null && type.length() > 0) {
			if (type.equalsIgnoreCase("mol")) {
				trajectorytype = TRAJ_MOL;
				try {
					trajectorymolexporter = new MolExporter(trajectorystream, "mol");
				} catch (MolFormatException e) {
					trajectorytype = TRAJ_NONE;
				} catch (IllegalArgumentException e) {
					trajectorytype = TRAJ_NONE;
				} catch (IOException e) {
					trajectorytype = TRAJ_NONE;
				}
			}

			// This is a separate if rather than an else-if, but the two names cannot both match,
			// so at most one exporter is created.
			if (type.equalsIgnoreCase("sdf")) {
				trajectorytype = TRAJ_SDF;
				try {
					trajectorymolexporter = new MolExporter(trajectorystream, "sdf");
				} catch (MolFormatException e) {
					trajectorytype = TRAJ_NONE;
				} catch (IllegalArgumentException e) {
					trajectorytype = TRAJ_NONE;
				} catch (IOException e) {
					trajectorytype = TRAJ_NONE;
				}
			}
		}
	}

	public void setDebugLevel(int debuglevel, String filename) { // debug level set

		// The debug level is a bit mask: bit 1 reports the force field choice, bit 4 reports
		// per-step and thermostat output, and bit 8 reports parameters and input atoms. Any level
		// of zero or below resets the stream to System.err.
		Debug.debuglevel = debuglevel;
		if (Debug.debuglevel > 0) {
			// debug stream set
			if ((filename != null) && (filename.length() > 0) && (!filename.equals("-"))) {
				try {
					FileOutputStream fout = new FileOutputStream(filename);
					Debug.debugstream = new PrintStream(fout);
				} catch (IOException e) {
					Debug.debugstream = System.err;
				}
			} else {
				Debug.debugstream = System.err;
			}
			if ((Debug.debuglevel & 8) > 0) {
				Debug.debugstream.println("Calculation parameters:");
				Debug.debugstream.println("TrRot projection: "
						+ (settings.isCoolTranslationRotation() ? "true" : "false"));
				Debug.debugstream.println("Forcefield: "
						+ settings.getForceFieldNames()[settings.getForceFieldType()]);
				Debug.debugstream.println("Integrator code: "
						+ settings.getIntegratorNames()[settings.getIntegratorType()]);
				Debug.debugstream.println("Steptime: " + settings.getStepSize() + " fs");
				Debug.debugstream.println("Stepno: " + stepno);
				Debug.debugstream.println("Debug level: " + Debug.debuglevel);
				Debug.debugstream.println("Debug output: " + filename + "\n\n");
			}
		} else {
			Debug.debuglevel = 0;
			Debug.debugstream = System.err;
		}
	}

	public void setInputMolecule(Molecule m) throws MDException {
		// the molecule is given to the class
		mol = m;

		if (mol == null || mol.isEmpty()) { // empty checked
			throw new MDException("Molecule is empty");
		}

		if ((Debug.debuglevel & 8) > 0) { // debug information output
			int atomno, i;
			MolAtom atom;
			atomno = mol.getAtomCount();
			Debug.debugstream.println("Atom number: " + mol.getName());
			Debug.debugstream.println("No.\tRendszam\tTomeg\tX\tY\tZ\n");
			for (i = 0; i < atomno; i++) { // atom coordinates written out in a table
				atom = mol.getAtom(i);
				Debug.debugstream.println(i + "\t" + atom.getAtno() + "\t" + atom.getMass() + "\t" + atom.getX()
						+ "\t" + atom.getY() + "\t" + atom.getZ());
			}
			Debug.debugstream.println();
		}

		// Rebuilding here means every new molecule restarts the step and time counters from zero.
		InitMD(); // initialize dynamics

		return;
	}

	/*
	 * Methods below are available only when Molecular Dynamics have been initialized.
	 */

	public double getLastTemperature() {
		// The integrator is created only by InitMD, so this and the velocity accessors throw
		// NullPointerException until a molecule has been set.
		return integrator.getRealTemperature();
	}

	public int getStepNo() {
		return stepno;
	}

	public double getCurrentStepNo() {
		return elapsedstep;
	}

	public double getElapsedTime() {
		return elapsedtime;
	}

	public double getLastTotalEnergy() {
		return lastenergy;
	}

	public double getLastPotentialEnergy() {
		return lastpotenergy;
	}

	public double getLastKineticEnergy() {
		return lastkinenergy;
	}

	public double[] getVelocities() {
		return integrator.getVelocities();
	}

	public void setVelocities(double[] vel) throws MDException {
		integrator.setVelocities(vel);
	}

	/**
	 * Initializes the force field and the integrator for the given molecule and resets
	 * the elapsed step and time counters. Needs to be performed to run the dynamics to
	 * the first step.
	 *
	 * @throws MDException
	 */
	public void InitMD() throws MDException {
		// This resets debug output to level 0 on every initialization, and RunMD calls InitMD
		// again, so a debug level set earlier does not survive into a run.
		setDebugLevel(0, null); // for debug

		// Forces thermostat mode 1 on every initialization. In OldThermostat, only modes above 1
		// damp the scaling by step size over time constant, so scaling here is always full.
		settings.setThermostat(1);

		// Force field generating
		switch (settings.getForceFieldType()) {
		// Every code, including the codes whose message names MMFF, currently builds a Dreiding
		// force field; only the debug message differs.
		case 0:
		case 2: {
			Dreiding dff = new Dreiding();
			dff.init(mol);
			ff = dff;
			if ((Debug.debuglevel & 1) > 0) {
				Debug.debugstream.println("MMFF Force field selected");
			}
			break;
		}
		default: {
			Dreiding dff = new Dreiding();
			dff.init(mol);
			ff = dff;
			if ((Debug.debuglevel & 1) > 0) {
				Debug.debugstream.println("Dreiding Force field selected");
			}
			break;
		}
		}

		// Integrator generation
		switch (settings.getIntegratorType()) {
		default: {
			// All integrator codes build ProjectedVelocityVerlet, so the value chosen by
			// setIntegrator has no effect on the run.
			integrator = new ProjectedVelocityVerlet(settings, mol, ff);
		}
		}

		// Al integrators are initalzied with zero and initial velocities here
		integrator.setInitialVelocities();

		// THE DYANMICS IS READY TO RUN

		elapsedstep = 0;
		elapsedtime = 0.0;
	}

	/**
	 * Sets the FFTYPE variable of MolecularDynamics class
	 *
	 * @param ffname
	 */
	public void setForceField(String ffname) {
		if (ffname != null) { // we really have a string set for FFTYPE
			if (ffname.equalsIgnoreCase("newdreiding")) {
				settings.setForceFieldType(0); // int code
			}
			if (ffname.equalsIgnoreCase("dreiding")) {
				settings.setForceFieldType(0); // currently
				// dreiding
				// will be
				// the default
			}
		} else // a default set
		{
			settings.setForceFieldType(0);
		}
	}

	/**
	 * Sets the integrator type property of the MDSettings class to a type coded numeric
	 * value
	 */
	public void setIntegrator(String integratorname) {
		if (integratorname != null) { // we really have a string set for integrator
			if (integratorname.equalsIgnoreCase("positionverlet")) {
				settings.setIntegratorType(0); // int
				// code
			}

			if (integratorname.equalsIgnoreCase("leapfrog")) {
				settings.setIntegratorType(2); // int code
			}
			if (integratorname.equalsIgnoreCase("stabilizedvelocityverlet")) {
				settings.setIntegratorType(1); // int
				// code
			}
		} else // a default set
		{
			settings.setIntegratorType(1); // default integrator
		}
	}

	/**
	 * The main execution loop. Starting at the original atom coordinates performes the
	 * calculation for the set number of steps with an interval of the set time step
	 *
	 * @return Molecule mod
	 * @throws MDException
	 */
	public Molecule RunMD() throws MDException {
		double steplength = 0.0;
		double[] c = new double[mol.getAtomCount() * 3]; // position vector of all
		// atom in state i+1
		MDException merror = null;
		double pe;
		double ke; // energies in state i

		// RunMD always starts from fresh velocities and zeroed counters, and discards any state
		// left by NextStep or setVelocities.
		InitMD();
		if ((Debug.debuglevel & 4) > 0) { // debug information output
			Debug.debugstream.println("Step time: " + settings.getStepSize() + " fs");
			Debug.debugstream.println("Step number: " + stepno);
		}
		for (int iter = 0; iter < stepno; iter++) {
			steplength = settings.getStepSize();
			// The MDException is taken from the first element returned by Update(); a non-null
			// value stops the run with the counters already advanced by earlier steps.
			merror = (MDException) integrator.Update().next();
			if (merror != null) {
				throw merror; // error notification
			}
			elapsedstep++;
			elapsedtime += steplength;

			// debug info output 2
			if ((Debug.debuglevel & 4) > 0 || trajectorytype == TRAJ_MOL || trajectorytype == TRAJ_XTC) { // debug
				// information
				// output
				c = integrator.getCoordinates();
				if ((Debug.debuglevel & 4) > 0) { // debug information
					// output
					pe = integrator.getPotentialEnergy();
					ke = integrator.getKineticEnergy();
					Debug.debugstream.println("Stepno: " + elapsedstep);
					Debug.debugstream.println("Steptime: " + steplength);
					Debug.debugstream.println("Time: " + elapsedtime);
					Debug.debugstream.println("Pot. energy: " + pe + " kcal/mol");
					Debug.debugstream.println("Kin. energy: " + ke + " kcal/mol");
					Debug.debugstream.println("Sum. energy: " + (pe + ke) + " kcal/mol");
					Debug.debugstream.println("Temperature: " + integrator.getTemperature() + " K");
					Debug.debugstream.println("\t\tx\ty\tz");
					for (int i = 0; i < mol.getAtomCount(); i++) {
						Debug.debugstream.println(i + ".\t" + c[i * 3] + "\t" + c[i * 3 + 1] + "\t" + c[i * 3 + 2]);
					}
					Debug.debugstream.println();
				}
				// writting trajectory files
				integrator.storeCoordinates(mol, c);
				saveTrajectory(mol);
			} // debug information output 2
		} // for loop

		// updating energy values

		pe = integrator.getPotentialEnergy();
		ke = integrator.getKineticEnergy();
		lastenergy = pe + ke;
		lastkinenergy = ke;
		lastpotenergy = pe;

		// writting coordinates back to the molecule
		integrator.storeCoordinates(mol, integrator.getCoordinates());
		mol.setComment("Time " + Double.toString(elapsedtime) + " fs");
		mol.setProperty("Energy", Double.toString(lastenergy));

		// returns molecule
		return mol;
	}

	public Molecule NextStep() throws MDException {
		double steplength = settings.getStepSize(); // gives back the normal time step
		// size

		stepno++;
		elapsedstep++;
		elapsedtime += steplength;

		// --------------------------------------------------------------------------------

		if (c == null || c.length != mol.getAtomCount() * 3) {
			c = new double[mol.getAtomCount() * 3]; // position vector of all atom in
			// state i+1
		}
		// The actual calculation - uses properties set by the settings -

		MDException merror = (MDException) integrator.Update().next();
		if (merror != null) {
			throw merror; // error notification
		}

		// updating energy values

		double pe = integrator.getPotentialEnergy();
		double ke = integrator.getKineticEnergy();
		lastenergy = pe + ke;
		lastkinenergy = ke;
		lastpotenergy = pe;

		// debug information output
		if ((Debug.debuglevel & 4) > 0) { // debug information output
			Debug.debugstream.println("Stepno: " + elapsedstep);
			Debug.debugstream.println("Steptime: " + steplength);
			Debug.debugstream.println("Time: " + elapsedtime);
			Debug.debugstream.println("Pot. energy: " + pe + " kcal/mol");
			Debug.debugstream.println("Kin. energy: " + ke + " kcal/mol");
			Debug.debugstream.println("Sum. energy: " + (pe + ke) + " kcal/mol");
			Debug.debugstream.println("Temperature: " + integrator.getTemperature() + " K");

			c = integrator.getCoordinates();
			// i advances by 3, so the printed index is the coordinate offset (0, 3, 6, ...) rather
			// than the atom number, and the header line is repeated for each atom.
			for (int i = 0; i < c.length; i += 3) {
				Debug.debugstream.println("\t\tx\ty\tz");
				Debug.debugstream.println(i + ".\t" + c[i] + "\t" + c[i + 1] + "\t" + c[i + 2]);
			}
		}

		// writting coordinates back to the molecule
		c = integrator.getCoordinates();
		integrator.storeCoordinates(mol, c);

		saveTrajectory(mol);

		// Molecule's comment
		mol.setComment("MD Step " + Double.toString(elapsedstep));
		mol.setProperty("Energy", Double.toString(lastenergy));

		// returns molecule
		return mol;
	}

	private void saveTrajectory(Molecule m) {
		// writting range
		if (trajectorytype == TRAJ_MOL || trajectorytype == TRAJ_SDF) {

			try {
				trajectorymolexporter.write(m);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	public long getProjectionTime() {
		// These timing getters return 0 before initialization instead of failing.
		long t = 0;
		if (integrator != null) {
			t = integrator.getProjectionTime();
		}
		return t;
	}

	public long getBMatrixTime() {
		long t = 0;
		if (integrator != null) {
			t = integrator.getBMatrixTime();
		}
		return t;
	}

	public long getMdTime() {
		long t = 0;
		if (integrator != null) {
			t = integrator.getMdTime();
		}
		return t;
	}
}
