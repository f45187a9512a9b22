/*
 * Holds a fixed script of scene instructions as a string constant and exposes it as a byte stream.
 * The one-argument constructor hands that stream straight to the given handler's processLog, so
 * building the object plays the script. The no-argument constructor does nothing, which leaves the
 * caller to fetch the stream through getInputStream.
 */
package beldetia.marvin.space;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Contains the code of an Animation Log
 * Used to demo the Marvin Space features
 *
 */
public class AnimationDemo {

    /**
     * Script text: the first line is a header, then there is one instruction per line. Lines
     * starting with -- are timed commands such as wait, rotateAnimated, setVisible, zoomAnimatedTo
     * and shiftAnimated, and the other lines set a named property to a value. The last line has no
     * trailing newline.
     */
    private static final String log =
    	    "MarvinSpace Log File\n\n" +
    	    "load mols-3d/1AID.pdb\n" +
    	    "MacroMolecule.LineWidth 1\n" +
    	    "Background.Color #003333\n" +
    	    "Background.Smooth true\n" +
    	    "--wait 1500\n" +
    	    "--rotateAnimated 0 90 0\n" +
    	    "--rotateAnimated 30 0 0\n" +
    	    "--setVisible false 0 0 3\n" +
    	    "--setVisible false 0 0 5\n" +
    	    "Ligand.DrawType Stick\n" +
    	    "--wait 0\n" +
    	    "ShowSecondaryStructure Cartoon\n" +
    	    "MacroMolecule.ColorType SecondaryStructure\n" +
    	    "--wait 2000\n" +
    	    "--wait 1000\n" +
    	    "--setVisible false 0 0 0\n" +
    	    "--setVisible false 0 0 1\n" +
    	    "--setVisible false 0 0 6\n" +
    	    "--wait 0\n" +
    	    "--rotateAnimated 0 360 0\n" +
    	    "Colors.SheetColor #ffff00\n" +
    	    "Colors.CoilColor #33ff00\n" +
    	    "--rotateAnimated 0 180 0\n" +
    	    "Colors.HelixColor #ccffcc\n" +
    	    "Colors.SheetColor #006600\n" +
    	    "--rotateAnimated 0 180 0\n" +
    	    "SecondaryStructure.ColorType Residue\n" +
    	    "--rotateAnimated 0 360 0\n" +
    	    "SecondaryStructure.ColorType Chain\n" +
    	    "--rotateAnimated 0 360 0\n" +
    	    "SecondaryStructure.ColorType Rainbow\n" +
    	    "--rotateAnimated 0 360 0\n" +
    	    "MacroMolecule.ColorType B-factor\n" +
    	    "SecondaryStructure.ColorType B-factor\n" +
    	    "--wait 2000\n" +
    	    "--wait 1000\n" +
    	    "--setVisible true 0 0 0\n" +
    	    "--setVisible true 0 0 1\n" +
    	    "--setVisible true 0 0 6\n" +
    	    "--setVisible false 0 1 0\n" +
    	    "--wait 2000\n" +
    	    "Water.DrawType Ball\n" +
    	    "Water.BallRadius 0.25\n" +
    	    "ShowSurface Connolly\n" +
    	    "Surface.ColorType B-factor\n" +
    	    "--wait 0\n" +
    	    "--setVisible false 0 0 0\n" +
    	    "--setVisible false 0 0 1\n" +
    	    "--rotateAnimated 0 360 0\n" +
    	    "--wait 2000\n" +
    	    "Ligand.DrawType Stick\n" +
    	    "--zoomAnimatedTo 151 20\n" +
    	    "--shiftAnimated 0 150 30\n" +
    	    "Ligand.Hydrogens true\n" +
    	    "Ligand.StickRadius 0.2\n" +
    	    "--wait 500\n" +
    	    "--zoomAnimatedTo 71 50\n" +
    	    "--shiftAnimated 50 0 25\n" +
    	    "--rotateAnimated 0 -16 0\n" +
    	    "--rotateAnimated 16 0 0\n" +
    	    "--wait 1000\n" +
    	    "--wait 1000\n" +
    	    "--setVisible false 0 0 6\n" +
    	    "--setVisible false 0 0 4\n" +
    	    "--setVisible false 0 0 2\n" +
    	    "--setVisible false 0 2 0";


	/**
	 * Plays nothing, so a caller can obtain the script with getInputStream and process it
	 * elsewhere.
	 */
	public AnimationDemo() {

	}
    /**
     * Constructs an AnimationDemo and plays the animation log
     * @param inp The event handler that processes the animation log
     */
    public AnimationDemo(MSpaceEventHandler inp) {
        // Runs inside the constructor, so playback starts before the object is returned; a fresh
        // stream is created here and passed with the flag true.
        inp.processLog(getInputStream(),true);
    }

	/**
	 * Returns a new stream on each call, positioned at the start of the script, so repeated calls
	 * can replay it independently.
	 */
	public InputStream getInputStream() {
		// getBytes uses the platform default charset; the script is plain ASCII, so its bytes are
		// the same under any ASCII-compatible charset.
		return new ByteArrayInputStream(log.getBytes());
	}
}
