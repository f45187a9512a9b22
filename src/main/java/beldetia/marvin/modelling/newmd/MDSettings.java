package beldetia.marvin.modelling.newmd;

/**
 * Handles molecular dynamics setting options
 */
public class MDSettings {
	
	// public MD options
	public static final int FF_DREIDING = 0;            
	/**
	 * These constants are indices into the names arrays, and the panel combo box uses the index
	 * directly, so the order must match.
	 */
	public static final int FF_UFF = 1; 
    public static final int FF_MMFF94 = 2;
	/**
	 * Private. Only the getter and setter expose the names, and the setter may replace them with
	 * another list.
	 */
	private static final String[] DEFAULT_FF_NAMES = {"CX-Dreiding", "UFF (Not implemented)","MMFF94"}; 

	public static final int INTEGRATOR_POSITIONVERLET = 0;
	public static final int INTEGRATOR_VELOCITYVERLET = 1;
    public static final int INTEGRATOR_LEAPFROG = 2;
	/**
	 * Order follows INTEGRATOR_* values 0..2.
	 */
	public static final String[] DEFAULT_INTEGRATOR_NAMES = {"Position Verlet", "Velocity Verlet", "LeapFrog"};

	public static final int THERMOSTAT_NONE = 0;
    public static final int THERMOSTAT_FORCED = 1;
	public static final int THERMOSTAT_NOSE_HOOVER = 2;
	/**
	 * Order follows THERMOSTAT_* values 0..2. The panel's combo maps its selected index straight
	 * onto these.
	 */
	public static final String[] DEFAULT_THERMOSTAT_NAMES = {"None", 
            "Forced", "Nose-Hoover"};
	
    // default values;
	public static final int DEFAULT_FF = FF_DREIDING;
    public static final int DEFAULT_INTEGRATOR = INTEGRATOR_VELOCITYVERLET;
	public static final int DEFAULT_THERMOSTAT = THERMOSTAT_NONE;
    public static final double DEFAULT_THERMOSTAT_TIME_CONSTANT = 1000.0;
	/**
	 * In fs. The panel's spinner accepts 0 to 3 in 0.5 steps, so this default must stay inside
	 * that range.
	 */
	public static final double DEFAULT_STEPSIZE = 2.0;
	public static final boolean DEFAULT_COOLINTERNALS = false;
	public static final boolean DEFAULT_COOLSTRETCH = true;
	public static final boolean DEFAULT_COOLANGLE = true;
	public static final boolean DEFAULT_ANGLESELECETION = true;
	public static final boolean DEFAULT_COOLTRANSLATIONROTATION = true;
	public static final boolean DEFAULT_COLLECTCONFORMATIONS = false;
	public static final boolean DEFAULT_RESISTANCE = false;
	public static final double DEFAULT_RESISTANCECOEFFICIENT = 100.0;
	/**
	 * In Kelvin. The panel's spinner accepts 0 to 5000.
	 */
	public static final double DEFAULT_MD_TEMPERATURE = 300.0;
	public static final double DEFAULT_MD_TEMPERATUREGRADIENT= 1.0;
	
	//store values
	private int forceFieldType = DEFAULT_FF;            
	/**
	 * The field refers to the shared static array itself. Changing an element through the getter
	 * changes it for every instance and for later setDefaults calls.
	 */
	private String[] forceFieldNames = DEFAULT_FF_NAMES;
	private int integratorType = DEFAULT_INTEGRATOR;
	private String[] integratorNames = DEFAULT_INTEGRATOR_NAMES;
	private int thermostat = DEFAULT_THERMOSTAT;
    private double thermostatTimeConstant = DEFAULT_THERMOSTAT_TIME_CONSTANT;
	private String[] thermostatNames = DEFAULT_THERMOSTAT_NAMES;
	private double stepSize = DEFAULT_STEPSIZE;
	private boolean coolInternals = DEFAULT_COOLINTERNALS;
	private boolean coolStrech=DEFAULT_COOLSTRETCH;
	private boolean coolAngle=DEFAULT_COOLANGLE;
	private boolean coolTranslationRotation = DEFAULT_COOLTRANSLATIONROTATION;
	private boolean angleSelection =DEFAULT_ANGLESELECETION;
	private String trajectoryFileName = null;
	private boolean collectConformations=DEFAULT_COLLECTCONFORMATIONS;
	private String conformationsFileName=null;	
	private boolean resistance=DEFAULT_RESISTANCE;
	private double resistanceCoefficient=DEFAULT_RESISTANCECOEFFICIENT;
	private double temperature = DEFAULT_MD_TEMPERATURE;
		
	/**
	 * Initializes all MD setting parameters to their
	 * corresponding default values.
	 */
	public void setDefaults(){
		forceFieldType = DEFAULT_FF;            
		forceFieldNames = DEFAULT_FF_NAMES;
		integratorType = DEFAULT_INTEGRATOR;
		integratorNames = DEFAULT_INTEGRATOR_NAMES;
		thermostat = DEFAULT_THERMOSTAT;
		thermostatNames = DEFAULT_THERMOSTAT_NAMES;
		stepSize = DEFAULT_STEPSIZE;
		coolInternals = DEFAULT_COOLINTERNALS;
		coolStrech = DEFAULT_COOLSTRETCH;
		coolAngle = DEFAULT_COOLANGLE;
		coolTranslationRotation = DEFAULT_COOLTRANSLATIONROTATION;
		angleSelection = DEFAULT_ANGLESELECETION;
		trajectoryFileName = null;
		collectConformations = DEFAULT_COLLECTCONFORMATIONS;
		conformationsFileName = null;
		resistance = DEFAULT_RESISTANCE;
		resistanceCoefficient = DEFAULT_RESISTANCECOEFFICIENT;
		temperature = DEFAULT_MD_TEMPERATURE;
	}
	
	/**
	 * Returns the type of the Force Field used in MD
	 */
	public int getForceFieldType() {
		return forceFieldType;
	}
	/**
	 * Sets the type of the Force Field used in MD
	 */
	public void setForceFieldType(int forceFieldType) {
		// No range check. A caller is expected to pass one of the FF_* indices.
		this.forceFieldType = forceFieldType;
	}
	
	/**
	 * returns the list of force fields 
	 */
	public String[] getForceFieldNames() {
		return forceFieldNames;
	}
	/**
	 * Sets the list of force fields 
	 */
	public void setForceFieldNames(String[] forceFieldNames) {
		this.forceFieldNames = forceFieldNames;
	}
	/**
	 * Return the type of the thermostat
	 */
	public int getThermostat() {
		return thermostat;
	}
	/**
	 * Sets the type of the thermostat
	 */
	public void setThermostat(int thermostat) {
		// No range check. The panel passes this value to setSelectedIndex, which rejects an index
		// outside the names list.
		this.thermostat = thermostat;
	}
	
	/**
	 * returns the list of available thermostats 
	 */
	public String[] getThermostatNames() {
		return thermostatNames;
	}
	/**
	 * Sets the list of thermostat names
	 */
	public void setThermostatNames(String[] thermostatNames) {
		this.thermostatNames = thermostatNames;
	}
	
	/**
	 * Returns a time step
	 */
	public double getStepSize() {
		return stepSize;
	}
	
	/**
	 * Set time step (in fs)
	 */
	public void setStepSize(double stepSize) {
		// Accepts any value. A value outside 0..3 makes the panel's spinner model throw when the
		// panel is built.
		this.stepSize = stepSize;
	}
	/**
	 * Returns true if the are some internal cool
	 * parameters enabled.
	 */
	public boolean isCoolInternals() {
		return coolInternals;
	}
	
	/**
	 * Enables a dequency cool
	 */
	public void setCoolInternals(boolean coolInternals) {
		this.coolInternals = coolInternals;
	}
	/** 
	 * Returns true if a bond stretching dequency is coolable
	 */
	public boolean isCoolStrech() {
		return coolStrech;
	}
	/** 
	 * Enables or disables the bond stretching dequency cool option
	 */
	public void setCoolStrech(boolean coolStrech) {
		this.coolStrech = coolStrech;
	}
	/**
	 * Returns true if a valency angle vibration frequency is coolable
	 */
	public boolean isCoolAngle() {
		return coolAngle;
	}
	
	/**
	 * Enables a valency angle vibration frequency cooling
	 */
	public void setCoolAngle(boolean coolAngle) {
		this.coolAngle = coolAngle;
	}
	/**
	 * Returns true if the translation and rotation freedoms 
	 * are coolable
	 */
	public boolean isCoolTranslationRotation() {
		return coolTranslationRotation;
	}
	/**
	 * Enables or disables a translation and rotation frequency cool 
	 */
	public void setCoolTranslationRotation(boolean coolTranslationRotation) {
		this.coolTranslationRotation = coolTranslationRotation;
	}
	/**
	 * Returns true if bond angle dequencies selection is enabled
	 */
	public boolean isAngleSelection() {
		return angleSelection;
	}
	/**
	 * Enables or disables bond angle dequencis selection
	 */
	public void setAngleSelection(boolean angleSelection) {
		this.angleSelection = angleSelection;
	}
	/**
	 * returns the trajectory file name, the file
	 * output will use this name.
	 */
	public String getTrajectoryFileName() {
		return trajectoryFileName;
	}
	/**
	 * Sets the trajectory file name, the file
	 * output will use this name.
	 */
	public void setTrajectoryFileName(String trajectoryFileName) {
		this.trajectoryFileName = trajectoryFileName;
	}
	/**
	 * Returns 'true' when the conformation collector
	 * is enabled.
	 */
	public boolean isCollectConformations() {
		return collectConformations;
	}
	/**
	 * Enables or disables the conformation collection
	 */
	public void setCollectConformations(boolean collectConformations) {
		this.collectConformations = collectConformations;
	}
	/**
	 * Returns the conformationsFileName, 
	 * containing all conformations generated by MD.
	 */
	public String getConformationsFileName() {
		return conformationsFileName;
	}
	/**
	 * Sets the conformationFileName to be used to store
	 * all conformations generated by MD.
	 */
	public void setConformationsFileName(String conformationsFileName) {
		this.conformationsFileName = conformationsFileName;
	}
	/**
	 * Returns true if viscose resistance is enabled.
	 */
	public boolean isResistance() {
		return resistance;
	}
	/**
	 * Enables or disables a viscose resistance
	 */
	public void setResistance(boolean resistance) {
		this.resistance = resistance;
	}
	/**
	 * Returns the resistance coefficient
	 */
	public double getResistanceCoefficient() {
		return resistanceCoefficient;
	}
	/**
	 * Sets the resistance coefficient
	 */
	public void setResistanceCoefficient(double resistanceCoefficient) {
		this.resistanceCoefficient = resistanceCoefficient;
	}
	/** Returns the overall temperature to be used in MD */
	public double getTemperature() {
		return temperature;
	}
	/**Set overall Temperature (in Kelvin)*/
	public void setTemperature(double temperature) {
		// Accepts any value. A value outside 0..5000 makes the panel's spinner model throw when
		// the panel is built.
		this.temperature = temperature;
	}
	
	/**Get the type of the integrator to be used**/
	public int getIntegratorType() {
		return integratorType;
	}
	
	/**Set the type of the integrator to be used**/
	public void setIntegratorType(int integratorType) {
		this.integratorType = integratorType;
	}

	/**Get the names of the available integrator algorithms**/
	public String[] getIntegratorNames() {
		return integratorNames;
	}

	/**Set the names of the integrator algorithms**/
	public void setIntegratorNames(String[] integratorNames) {
		this.integratorNames = integratorNames;
	}

	public double getThermostatTimeConstant() {
		return thermostatTimeConstant;
	}

	public void setThermostatTimeConstant(double thermostatTimeConstant) {
		this.thermostatTimeConstant = thermostatTimeConstant;
	}

}
