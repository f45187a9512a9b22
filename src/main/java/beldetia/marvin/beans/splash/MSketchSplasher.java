/*
 * Shows a splash image, which the splash system property can override, runs the Sketch main with
 * the same arguments, then disposes the splash.
 */
package beldetia.marvin.beans.splash;

public class MSketchSplasher {

	public static void main(String[] args) {
		String splash = System.getProperty("splash");
		
		MarvinSplashScreen.splash(MSketchSplasher.class.getResource(
				splash == null ? "sketch-splash-blue.jpg" : splash));		
		MarvinSplashScreen.invokeMain("beldetia.marvin.Sketch", args);
		MarvinSplashScreen.disposeSplash();
	}

}
