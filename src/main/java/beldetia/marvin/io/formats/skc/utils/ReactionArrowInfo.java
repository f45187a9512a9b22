package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.DPoint3;

/**
 * ReactionArrowInfo.
 *
 */
public class ReactionArrowInfo {

	/**
	 * @uml.property  name="arrowDir"
	 */
	private int arrowDir = 0;

	/**
	 * @uml.property  name="arrowStyle"
	 */
	private int arrowStyle = 0;

	/**
	 * @uml.property  name="reactionArrowStartPoint"
	 */
	private DPoint3 reactionArrowStartPoint = null;

	/**
	 * @uml.property  name="reactionArrowEndPoint"
	 */
	private DPoint3 reactionArrowEndPoint = null;

	/**
	 * @uml.property  name="arrowShaftSpace"
	 */
	private double arrowShaftSpace = 0;

	/**
	 * Gets the arrowDir.
	 *
	 * @return the arrowDir.
	 * @uml.property  name="arrowDir"
	 */
	public int getArrowDir() {
		// Both arrow values start at 0 and are stored exactly as given; this class neither checks
		// nor maps them.
		return arrowDir;
	}

	/**
	 * Sets the arrowDir.
	 *
	 * @param arrowDir the arrowDir to set.
	 * @uml.property  name="arrowDir"
	 */
	public void setArrowDir(int arrowDir) {
		// Any int is accepted, and what each value means is left to the callers that read and
		// write the arrow.
		this.arrowDir = arrowDir;
	}

	/**
	 * Gets the arrowStyle.
	 *
	 * @return the arrowStyle.
	 * @uml.property  name="arrowStyle"
	 */
	public int getArrowStyle() {
		return arrowStyle;
	}

	/**
	 * Sets the arrowStyle.
	 *
	 * @param arrowStyle the arrowStyle to set.
	 * @uml.property  name="arrowStyle"
	 */
	public void setArrowStyle(int arrowStyle) {
		this.arrowStyle = arrowStyle;
	}

	/**
	 * Gets the reactionArrowStartPoint.
	 *
	 * @return the reactionArrowStartPoint.
	 * @uml.property  name="reactionArrowStartPoint"
	 */
	public DPoint3 getReactionArrowStartPoint() {
		// Returns null until a start point is set, so callers must check before using the
		// coordinates.
		return reactionArrowStartPoint;
	}

	/**
	 * Sets the reactionArrowStartPoint.
	 *
	 * @param reactionArrowStartPoint the reactionArrowStartPoint to set.
	 * @uml.property  name="reactionArrowStartPoint"
	 */
	public void setReactionArrowStartPoint(DPoint3 reactionArrowStartPoint) {
		// The point is stored by reference, so later changes to it through the caller's reference
		// show up here.
		this.reactionArrowStartPoint = reactionArrowStartPoint;
	}

	/**
	 * Gets the reactionArrowEndPoint.
	 *
	 * @return the reactionArrowEndPoint.
	 * @uml.property  name="reactionArrowEndPoint"
	 */
	public DPoint3 getReactionArrowEndPoint() {
		// Returns null until an end point is set; the start point and end point are set
		// independently.
		return reactionArrowEndPoint;
	}

	/**
	 * Sets the reactionArrowEndPoint.
	 *
	 * @param reactionArrowEndPoint the reactionArrowEndPoint to set.
	 * @uml.property  name="reactionArrowEndPoint"
	 */
	public void setReactionArrowEndPoint(DPoint3 reactionArrowEndPoint) {
		// The point is stored by reference; nothing here checks that it differs from the start
		// point.
		this.reactionArrowEndPoint = reactionArrowEndPoint;
	}

	/**
	 * Gets the arrowShaftSpace.
	 *
	 * @return the arrowShaftSpace.
	 * @uml.property  name="arrowShaftSpace"
	 */
	public double getArrowShaftSpace() {
		// Defaults to 0 when never set.
		return arrowShaftSpace;
	}

	/**
	 * Sets the arrowShaftSpace.
	 *
	 * @param arrowShaftSpace the arrowShaftSpace to set.
	 * @uml.property  name="arrowShaftSpace"
	 */
	public void setArrowShaftSpace(double arrowShaftSpace) {
		// The value is stored as given, with no range check, so negative values pass through.
		this.arrowShaftSpace = arrowShaftSpace;
	}

}
