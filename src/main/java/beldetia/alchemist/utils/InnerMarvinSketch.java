package beldetia.alchemist.utils;

import beldetia.alchemist.AlchemistApplication;
import beldetia.marvin.beans.MSketchPane;

import javax.swing.Action;

/**
 * An inner dialog with Marvin Sketch inside
 */
public class InnerMarvinSketch extends AlchemistApplicationInnerDialog {

	/** silence the deserializer */
	private static final long serialVersionUID = 2046946054931656588L;

	private MSketchPane sketch = new MSketchPane();

	/**
	 * Creates a MarvinSketch window embedded in an inner dialog
	 * 
	 * @param application app
	 * @param acceptAction oked
	 * @param cancelAction cancel
	 */
	public InnerMarvinSketch(AlchemistApplication application, Action acceptAction, 
			Action cancelAction) {
		super(application, acceptAction, cancelAction);
		// Field initializers run after the superclass constructor returns, so sketch already
		// exists when it is passed here.
		setMainComponent(getSketch());
	}

	public MSketchPane getSketch() {
		return sketch;
	}
}
