/*
 * Drives a molecular dynamics run on one molecule. The setters record the force field, integrator,
 * step count, step time, temperature, centering, trajectory and debug options, and InitMD turns
 * them into a ForceField and an Integrator built over that molecule. RunMD rebuilds both, advances
 * the integrator stepno times by taking one item from its Update iterator per step, and writes
 * coordinates, energy and elapsed time back onto the molecule it returns. NextStep adds one more
 * step to the current state without rebuilding. Options read by InitMD take effect at the next
 * InitMD call, which setInputMolecule and RunMD each make.
 */
package beldetia.marvin.modelling.md;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Main class for Molecular Dynamics steps. Central in-parameter: input
 * molecule. Central out parameter: output molecule. Optional parameters: the
 * number of steps for calculation (default value: 1000).
 * 
 */

public class MolecularDynamics {

	// input-output parameters, automatic set
	private Molecule mol;
	/**
	 * When true, InitMD asks each newly built integrator to center its coordinates; it is
	 * otherwise read only by the debug parameter dump.
	 */
	private boolean centerMolecule = false;

	// parameters, default set
	private double steptime = 0.1; // [femtoseconds]
	/**
	 * Number of steps RunMD performs; setStepNo keeps it at least 1, and NextStep also increments
	 * it, so it counts the extra steps too.
	 */
	private int stepno = 1000;
	/**
	 * Chooses the ForceField subclass InitMD builds; any code other than FF_NEWDREIDING gives
	 * DreidingFF.
	 */
	private int forcefieldtype = FF_DREIDING;

	/**
	 * Chooses the integrator class InitMD builds; any code without its own case falls through to
	 * VelocityVerlet.
	 */
	private int integratortype = INT_VELOCITYVERLET;
	private double temperature = 300;

	/**
	 * Steps taken and simulated femtoseconds since the last InitMD, which zeroes both; each step
	 * adds 1 and steptime.
	 */
	private int elapsedstep=0;
	private double elapsedtime=0.0;
	
	// inner structals
	static final int FF_NOTKNOWN = 0;
	/**
	 * FF_MMFF and FF_NOTKNOWN have no case in InitMD, so they also lead to DreidingFF.
	 */
	static final int FF_DREIDING = 1;
	static final int FF_MMFF = 2;
	static final int FF_NEWDREIDING = 3;

	static final int INT_NOTKNOWN = 0;
	static final int INT_VELOCITYVERLET = 1;
	static final int INT_POSITIONVERLET = 2;
	static final int INT_LEAPFROG = 3;
	static final int INT_STABILIZEDVELOCITYVERLET = 4;
	static final int INT_PROJECTEDVELOCITYVERLET = 5;

	/**
	 * Built by InitMD and passed to each integrator constructor, which keeps it for its per-step
	 * force and energy calls.
	 */
	private ForceField ff=null;
	private Integrator integrator=null;
	

	/**
	 * Energies from the end of the most recent RunMD or NextStep, labelled kcal/mol in the debug
	 * output; they stay 0.0 until one of those runs.
	 */
	private double lastenergy = 0.0;
    private double lastpotenergy = 0.0;
    private double lastkinenergy = 0.0;
    
	// trajectory data

	public static final int TRAJ_NONE = 0;
	public static final int TRAJ_XTC = 1;
	public static final int TRAJ_MOL = 2;
	/**
	 * TRAJ_SDF has the same value 2 as TRAJ_MOL, so any test against either constant matches both
	 * types.
	 */
	public static final int TRAJ_SDF = 2;

	private int trajectorytype = TRAJ_NONE;
	private String trajectoryfile = "-";

	/**
	 * Destination set by setTrajectory: a file, or System.out when the name is null, empty, "-" or
	 * cannot be opened.
	 */
	OutputStream trajectorystream=null;	
	MolExporter trajectorymolexporter;
	XtcExport trajectoryxtcexport;
	
	public MolecularDynamics() {
	};

	/**
	 * Calls setInputMolecule, which runs InitMD, so the force field and integrator are built with
	 * default options unless setters run again before RunMD.
	 */
	public MolecularDynamics(Molecule mol) throws MDException {
		this.setInputMolecule(mol);
	}

	/**
	 * stepno is read only by RunMD, so setting it after the InitMD inside setInputMolecule still
	 * takes effect.
	 */
	public MolecularDynamics(Molecule mol, int setsteps) throws MDException {
		this.setInputMolecule(mol);
		this.setStepNo(setsteps);
	}

	/**
	 * Matching ignores case; a name other than "dreiding" or "newdreiding" leaves forcefieldtype
	 * as it was, while null restores Dreiding.
	 */
	public void setForceField(String ffield){
		if(ffield!=null){
			if(ffield.equalsIgnoreCase("newdreiding"))
				forcefieldtype=FF_NEWDREIDING;
			if(ffield.equalsIgnoreCase("dreiding"))
				forcefieldtype=FF_DREIDING;
		} else {
			forcefieldtype=FF_DREIDING;
		}

	}
	
	/**
	 * Names match ignoring case; an unrecognised name keeps the current choice, and only null
	 * resets to velocity Verlet.
	 */
	public void setIntegrator(String integrator){
		if(integrator!=null){
			if(integrator.equalsIgnoreCase("positionverlet"))
				integratortype=INT_POSITIONVERLET;
			if(integrator.equalsIgnoreCase("leapfrog"))
				integratortype=INT_LEAPFROG;
			if(integrator.equalsIgnoreCase("stabilizedvelocityverlet"))
				integratortype=INT_STABILIZEDVELOCITYVERLET;
			if(integrator.equalsIgnoreCase("projectedvelocityverlet"))
				integratortype=INT_PROJECTEDVELOCITYVERLET;
		} else {
			integratortype=INT_VELOCITYVERLET;
		}
	}	
	
	/**
	 * Zero or negative counts become 1, e.g. setStepNo(-5) leaves one step to run.
	 */
	public void setStepNo(int setstep) {
		if (setstep > 0) {
			stepno = setstep;
		} else {
			stepno = 1;
		}
	}


	/**
	 * Double.valueOf throws NumberFormatException on non-numeric text; null or empty text restores
	 * 0.1 fs. The integrator only sees the new value at the next InitMD.
	 */
	public void setTimeStep(String st) {
		if (st != null && st.length() > 0) {
			this.steptime = Double.valueOf(st).doubleValue();
		} else {
			this.steptime = 0.1;
		}
	}

	
	/**
	 * Negative temperatures fall back to 300 K, while zero is accepted.
	 */
	public void setTemperature(double setemp){
		if(setemp>=0){
			this.temperature=setemp;
		} else {
			this.temperature=300.0;
		}
	}
		
	/**
	 * Opens the output stream before choosing the exporter, since the exporter is built on that
	 * stream; an exporter that fails to build leaves trajectorytype at TRAJ_NONE, so
	 * saveTrajectory writes nothing.
	 */
	public void setTrajectory(String type,String fileName){
		
		trajectoryfile=fileName;
		if(	this.trajectoryfile!=null &&
				this.trajectoryfile.length()>0 &&
				!this.trajectoryfile.equals("-")){
			
			try {
				// Any IOException while opening the file, such as a missing directory, falls back
				// to writing on System.out.
				trajectorystream=new FileOutputStream(this.trajectoryfile);
			} catch(IOException ioe) {
				this.trajectoryfile="-";
				trajectorystream=System.out;
			}
		} else {
			this.trajectoryfile="-";
			trajectorystream=System.out;
		}
	
		// -- Setting trajectory type --
		
		this.trajectorytype=TRAJ_NONE;
		// Types other than "mol" and "sdf", including null or empty, keep TRAJ_NONE.
		if(type!=null && type.length()>0){
			
			if(type.equalsIgnoreCase("mol")) {
				this.trajectorytype=TRAJ_MOL;
				try{				
					trajectorymolexporter=new MolExporter(this.trajectorystream, "mol");
				} catch (MolFormatException mfe) {
					this.trajectorytype=TRAJ_NONE;
				} catch (IllegalArgumentException iae) {
					this.trajectorytype=TRAJ_NONE;
				} catch (IOException ioe){
					this.trajectorytype=TRAJ_NONE;
				}
			}

			if(type.equalsIgnoreCase("sdf")) {
				this.trajectorytype=TRAJ_SDF;
				try{				
					trajectorymolexporter=new MolExporter(this.trajectorystream, "sdf");
				} catch (MolFormatException mfe) {
					this.trajectorytype=TRAJ_NONE;
				} catch (IllegalArgumentException iae) {
					this.trajectorytype=TRAJ_NONE;
				} catch (IOException ioe){
					this.trajectorytype=TRAJ_NONE;
				}
			}
		}		
	}
	
	
	/**
	 * Debug.debuglevel is tested bit by bit with the values 1, 2, 4 and 8, each enabling a
	 * different group of output across these classes; a level of zero or below resets it to 0 and
	 * the stream to System.err.
	 */
	public void setDebugLevel(int level,String debugfile) {
		Debug.debuglevel = level;
		if (Debug.debuglevel > 0) {
			if(debugfile!=null && debugfile.length()>0 && !debugfile.equals("-")){			
				try {
					FileOutputStream fos=new FileOutputStream(debugfile);
					Debug.debugstream=new PrintStream(fos);
				} catch(IOException ioe) {
					Debug.debugstream=System.err;
				}
			} else {
				Debug.debugstream=System.err;
			}
			// The dump shows the options set so far, so options changed after this call do not
			// appear in it.
			if((Debug.debuglevel & 8)>0){
				Debug.debugstream.println("Calculation parameters:");
				Debug.debugstream.println("Center molecule: "+centerMolecule);
				Debug.debugstream.println("Forcefield code: "+forcefieldtype);
				Debug.debugstream.println("Integrator code: "+integratortype);
				Debug.debugstream.println("Steptime: " + this.steptime + " fs");
				Debug.debugstream.println("Stepno: " + this.stepno);
				Debug.debugstream.println("Debuglevel: " + Debug.debuglevel);
				Debug.debugstream.println("Debugoutput: " + debugfile+"\n\n");
			}
		} else {
			Debug.debuglevel=0;
			Debug.debugstream=System.err;
		}
	}


	/**
	 * The reference is stored before the empty check, so a null or empty molecule still replaces
	 * mol before MDException is thrown. On success InitMD rebuilds the force field and integrator;
	 * RunMD and NextStep later set a comment and an Energy property on this same object.
	 */
	public void setInputMolecule(Molecule mol) throws MDException {
		this.mol = mol;
		if (this.mol != null && !this.mol.isEmpty()) {
			if((Debug.debuglevel & 8)>0) {
					int n = this.mol.getAtomCount();
					Debug.debugstream.println("Atom number: " + this.mol.getName());
					Debug.debugstream.println("No.\tRendszam\tTomeg\tX\tY\tZ\n");
					for (int i = 0; i < n; i++) {
						MolAtom a = this.mol.getAtom(i);
						Debug.debugstream.println(i + "\t" + a.getAtno() + "\t"
									+ a.getMass() + "\t" + a.getX() + "\t" + a.getY()
									+ "\t" + a.getZ());
					}
				Debug.debugstream.println();
			}
			InitMD();
		} else {
			throw new MDException("Molecule is empty");
		}
	}

	public void setCenterMolecule(boolean cmd){
		centerMolecule=cmd;
	}
	
	
	public int getStepNo() {
		return stepno;
	}

	public double getTimeStep() {
		return steptime;
	}
	
	// Get parameters
	
	public double getCurrentStepNo(){
		return elapsedstep;
	}

	public double getElapsedTime(){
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

	/**
	 * Delegates to the integrator, which is null until InitMD has run, e.g. on an object built
	 * with the no-argument constructor.
	 */
	public double[] getVelocities(){
		return integrator.getVelocities();
	}
	
	public void setVelocities(double[] v) throws MDException{
		integrator.setVelocities(v);
	}

	/**
	 * The force field is built first because every integrator constructor takes it; the step and
	 * time counters restart at zero on each call.
	 */
	public void InitMD() throws MDException {

		switch(forcefieldtype){
			case FF_NEWDREIDING:
				ff=new NewDreidingFF(mol);
				if((Debug.debuglevel & 1)>0) {
					Debug.debugstream.println("MMFF Force field selected");
				}
				break;
			case FF_DREIDING:
			default:	
				ff=new DreidingFF(mol);
				if((Debug.debuglevel & 1)>0) {
					Debug.debugstream.println("Dreiding Force field selected");
				}
				break;
		}
					
		switch(integratortype){
			case INT_POSITIONVERLET:
				integrator=new PositionVerlet(mol,ff);
				break;
			case INT_LEAPFROG:
				integrator=new LeapFrog(mol,ff);
				break;
			case INT_STABILIZEDVELOCITYVERLET:
				integrator=new StabilizedVelocityVerlet(mol,ff);
				break;
			case INT_PROJECTEDVELOCITYVERLET:
				integrator=new ProjectedVelocityVerlet(mol,ff);
				break;
			case INT_VELOCITYVERLET:
			default:
				integrator=new VelocityVerlet(mol,ff);
				break;
		}		
		// setStepTime must come before setTemperature, because PositionVerlet's setTemperature
		// uses dt to back-project the previous positions.
		integrator.setStepTime(steptime);
		integrator.setTemperature(temperature);
		if(centerMolecule)
			integrator.centerCoordinates();		
	
		elapsedstep=0;
		elapsedtime=0.0;
	}	
	
	/**
	 * Starts with InitMD, so each call restarts from mol's current coordinates with a new force
	 * field and integrator and zeroed counters.
	 */
	public Molecule RunMD() throws MDException {

		double[] crd =null;
		double[] force = new double[mol.getAtomCount()*3];			
		double energy , potentialEnergy , kineticEnergy ;

		InitMD();
		
		if((Debug.debuglevel & 4)>0) {
			Debug.debugstream.println("Step time: " + steptime + " fs");
			Debug.debugstream.println("Step number: " + stepno);
		}	
		
		for(int i=0 ; i<stepno ; i++){

			// A failed step comes back as an MDException returned by next() instead of being
			// thrown, so it is rethrown here; null means the step succeeded.
			MDException ex=(MDException)integrator.Update().next();
			
			if(ex!=null)
				throw ex;

			elapsedstep++;
			elapsedtime+=steptime;
			
			// Coordinates are copied into mol inside the loop only when they will be printed or
			// exported; because TRAJ_MOL equals TRAJ_SDF, sdf trajectories pass this test too.
			// Otherwise mol is updated once, after the loop.
			if((Debug.debuglevel & 4)>0||trajectorytype==TRAJ_MOL||trajectorytype==TRAJ_XTC) {
				crd=integrator.getCoordinates();
				if((Debug.debuglevel & 4)>0) {
					potentialEnergy = integrator.getPotentialEnergy();
					kineticEnergy= integrator.getKineticEnergy();
					energy=kineticEnergy+potentialEnergy;					
					Debug.debugstream.println("Stepno: "+elapsedstep);
					Debug.debugstream.println("Steptime: "+steptime);
					Debug.debugstream.println("Time: "+elapsedtime);
					Debug.debugstream.println("Pot. energy: " + potentialEnergy + " kcal/mol");
					Debug.debugstream.println("Kin. energy: " + kineticEnergy + " kcal/mol");
					Debug.debugstream.println("Sum. energy: " + energy+ " kcal/mol");
					Debug.debugstream.println("Temperature: "+integrator.getTemperature()+" K");
					Debug.debugstream.println("\t\tx\ty\tz");

					for(int j=0;j<mol.getAtomCount();j++)
						Debug.debugstream.println(j+".\t"+crd[j*3]+"\t"+crd[j*3+1]+"\t"+crd[j*3+2]);
					Debug.debugstream.println();
				}
				integrator.storeCoordinates(mol,crd);
				saveTrajectory(mol);	
			}
		}			

		// Energies are read once after the last step and kept for the getLast*Energy getters.
		potentialEnergy = integrator.getPotentialEnergy();
		kineticEnergy = integrator.getKineticEnergy();
		energy = kineticEnergy + potentialEnergy;
		lastenergy = energy;
        lastkinenergy = kineticEnergy;
        lastpotenergy = potentialEnergy;
		crd=integrator.getCoordinates();		
		integrator.storeCoordinates(mol,crd);
		// elapsedtime is a running double sum, so 1000 steps of 0.1 fs give a value just under 100
		// rather than exactly 100.0.
		mol.setComment("Time " + Double.toString(elapsedtime) + " fs");
		mol.setProperty("Energy", Double.toString(energy));
		return mol;
	}

	/**
	 * Continues from the existing integrator without InitMD, so it needs a prior setInputMolecule
	 * or RunMD. The counters and stepno are raised before the step runs, so they stay raised if
	 * the step throws.
	 */
	public Molecule NextStep() throws MDException {

		stepno++;
		elapsedstep++;
		elapsedtime+=steptime;
		double force[] = new double[mol.getAtomCount()*3];
		double energy , potentialEnergy , kineticEnergy ;

		
		MDException ex=(MDException)integrator.Update().next();
			
			if(ex!=null)
				throw ex;
		
		potentialEnergy = integrator.getPotentialEnergy();
		kineticEnergy = integrator.getKineticEnergy();
		energy = kineticEnergy + potentialEnergy;
		lastenergy = energy;
        lastkinenergy = kineticEnergy;
        lastpotenergy = potentialEnergy;
		
		if((Debug.debuglevel & 4)>0) {
			Debug.debugstream.println("Stepno: "+elapsedstep);
			Debug.debugstream.println("Steptime: "+steptime);
			Debug.debugstream.println("Time: "+elapsedtime);
			Debug.debugstream.println("Pot. energy: " + potentialEnergy + " kcal/mol");
			Debug.debugstream.println("Kin. energy: " + kineticEnergy + " kcal/mol");
			Debug.debugstream.println("Sum. energy: " + energy + " kcal/mol");
			Debug.debugstream.println("Temperature: "+integrator.getTemperature()+" K");			
			double[] crd=integrator.getCoordinates();
			for(int i=0;i<crd.length;i+=3){
				Debug.debugstream.println("\t\tx\ty\tz");
				Debug.debugstream.println(i +".\t"+ crd[i]+"\t"+crd[i+1]+"\t"+crd[i+2]);
			}
		}

		double[] crd=integrator.getCoordinates();
		// Unlike RunMD, copies coordinates into mol and writes the trajectory on every call,
		// whatever the debug level.
		integrator.storeCoordinates(mol,crd);
		saveTrajectory(mol);
		// elapsedstep is an int widened for Double.toString, so the comment reads like "MD Step
		// 5.0".
		mol.setComment("MD Step " + Double.toString(elapsedstep) );
		mol.setProperty("Energy", Double.toString(energy));
		return mol;
	}

	/**
	 * Writes frames only for the mol/sdf types; a write IOException is printed and the run carries
	 * on.
	 */
	private void saveTrajectory(Molecule mol){
		
		if(trajectorytype==TRAJ_MOL || trajectorytype==TRAJ_SDF) {
			try{
				trajectorymolexporter.write(mol);
			} catch(IOException ioe ){
				ioe.printStackTrace();
			}
		}		
		
	}
	
	/**
	 * Set active termostat on/off
	 * 
	 * @param enable active termostat if set to true.
	 * @param tao coupling constant
	 * 
	 */
	public void setActiveTermostat(boolean enable,double tao){
		// Acts on the integrator that exists now; RunMD calls InitMD, which replaces it with a new
		// one.
		integrator.setActiveTermostat(enable,tao);
	}

	/**
	 * Set nuclear TR manifold projection on/off 
	 * 
	 * @param enable projection if set to true.
	 * 
	 */
	public void setInternalProjection(boolean enable){
		integrator.setInternalProjection(enable);
	}

	/**
	 * Set velocity TR manifold projection on/off 
	 * 
	 * @param enable projection if set to true.
	 * 
	 */
	public void setTranslationRotationProjection(boolean enable){
		integrator.setTranslationRotationProjection(enable);
	}

	/**
	 * Set velocity virtual resistance on/off 
	 * 
	 * @param enable virtual resistance if set to true.
	 * @param tao coupling constant
	 * 
	 */
	public void setVirtualResistance(boolean enable,double tao){
		integrator.setVirtualResistance(enable,tao);
	}
	
	/**
	 * Returns 0 until an integrator exists, otherwise the integrator's own counter; the two
	 * getters below follow the same pattern.
	 */
	public long getProjectionTime() {
		long pt = 0;
		if (integrator != null)
        pt = integrator.getProjectionTime();
    	return pt;
	}
	
    public long getBMatrixTime() {
		long bt = 0;
		if (integrator != null)
        bt = integrator.getBMatrixTime();
    	return bt;
	}

	public long getMdTime() {
		long mt = 0;
		if (integrator != null)
        mt = integrator.getMdTime();
    	return mt;
	}

	/**
	 * Set the time step
	 * 
	 * @param setTimeStep (fs)
	 * 
	 */
	public void setTimeStep(double setTimeStep){
		// Stores the smaller of the argument and 0.01, e.g. 0.5 stores 0.01 while 0.005 stores
		// 0.005; like the String overload, it reaches the integrator only at the next InitMD.
		this.steptime = Math.min(setTimeStep, 0.01);
	}
	
	
}
