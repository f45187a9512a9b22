package beldetia.marvin.alignment;

/**
 * A group of optimization variables stored in a shared array. It starts at getPosition() and takes
 * getLength() entries.
 */
interface DegreeOfFeedom {

    /**
     * @return molecule id
     */
    int getMolID();

    /**
     * extracts interaction related gradients from dest
     *
     * @param dest
     * @param i
     * @return the gradients
     */
    double[] gradient(double[] dest, Interaction i);

    /**
     * extracts this objects' values from dest
     *
     * @param dest storage for the value, The length of them can be longer than getLength() the first getLength() place would be set by
     * the values
     * @return storage for the value, The length of them can be longer than getLength() the first getLength() place would be set by the
     * values
     */
    double[] getVariable(double[] dest);

    /**
     * sets this object's values from the dest array
     *
     * @param dest
     */
    void setVariable(double[] dest);

    /**
     * Like setVariable, but copies only the values and leaves out any dependent update that
     * setVariable would do.
     */
    void setVariableValueOnly(double[] dest);

    /**
     * sets start position in an array
     *
     * @param pos
     */
    void setPosition(int pos);

    /**
     * @return start position inside an array
     */
    int getPosition();

    /**
     * @return number of parameters
     */
    int getLength();

    /**
     * @return false if freezed
     */
    boolean isEnabled();

    /**
     * Reports whether moving to newX would be a small enough step for this variable.
     */
    boolean isSmallStep(double[] newX);
}
