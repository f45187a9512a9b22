package beldetia.alchemist.standardizer;

import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.utils.AlchemistLaunchable;
import beldetia.marvin.beans.splash.MarvinSplashScreen;

import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;

/**
 * The StandardizerAlchemist is the launcher of the Standardizer application, a wizard that
 * standardizes the structures of molecule files with a configuration built on its second page.
 */
public class StandardizerAlchemist implements AlchemistLaunchable {

	public StandardizerAlchemist() {
	}

	/**
	 * Creates and shows the GUI: the splash is shown at once, and the controller is built on a
	 * worker thread so the splash keeps painting; the splash is disposed even if construction
	 * fails.
	 */
	public static void createAndShowGUI() {
		MarvinSplashScreen.splash(StandardizerAlchemist.class.getResource("/beldetia/alchemist/images/standardizer_splash.jpg"));
		Executors.newSingleThreadExecutor().execute(new Runnable() {
			public void run() {
				try {
					StandardizerAlchemistController controller = new StandardizerAlchemistController();
					controller.getAlchemist().getApplicationFrame().setVisible(true);
				} catch (Exception e) {
					AlchemistError.showError(e);
				} finally {
					MarvinSplashScreen.disposeSplash();
				}
			}
		});
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI();
			}
		});
	}

	public void launch() {
		main(null);
	}

}
