package beldetia.alchemist.reactor;

import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.standardizer.StandardizerAlchemist;
import beldetia.alchemist.utils.AlchemistLaunchable;
import beldetia.marvin.beans.splash.MarvinSplashScreen;

import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;

/**
 * The ReactorAlchemist is the launcher of the Reactor application. 
 */
public class ReactorAlchemist implements AlchemistLaunchable {
	
	/**
	 * Default constructor
	 */
	public ReactorAlchemist() {		
	}

    /**
     * Creates and shows the GUI.
     */
    public static void createAndShowGUI() {

		// The splash is shown on the event dispatch thread before the slow controller construction
		// starts, so it appears at once.
		MarvinSplashScreen.splash(StandardizerAlchemist.class.getResource("/beldetia/alchemist/images/reactor_splash.jpg"));
		
		// Building the controller runs on a separate worker thread so the event dispatch thread
		// stays free to paint the splash. The executor is never shut down.
		Executors.newSingleThreadExecutor().execute(new Runnable() {
			public void run() {
				try {
					ReactorAlchemistController controller = new ReactorAlchemistController();
					controller.getAlchemist().getApplicationFrame().setVisible(true);
				} catch (Exception e) {
					AlchemistError.showError(e);
				} finally {
					// The splash is disposed whether construction succeeded or failed, so an error
					// dialog is never left behind it.
					MarvinSplashScreen.disposeSplash();
				}
			}
		});	

    }
    
    /**
     * Application main entry point 
     * 
     * @param args command line arguments
     */
    public static void main(String[] args) {
        //Schedule a job for the event dispatch thread:
        //creating and showing this application's GUI.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI();
            }
        });
    }

    /**
     * Launching through the interface goes through main, so the GUI is still started on the event
     * dispatch thread.
     */
    public void launch() {
        main(null);
    }
 
}
