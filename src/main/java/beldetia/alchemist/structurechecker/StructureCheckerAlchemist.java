/*
 * Launcher that wraps a structure-checker controller and exposes its application frame's
 * visibility and its Alchemist. The constructors chain down to a default title and configuration
 * resource. main shows a splash screen on the event thread, then builds a fresh controller on a
 * single-thread executor and shows its frame. Errors are reported through AlchemistError, and the
 * splash is disposed in every case.
 */
package beldetia.alchemist.structurechecker;

import beldetia.alchemist.Alchemist;
import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.utils.AlchemistLaunchable;
import beldetia.marvin.beans.splash.MarvinSplashScreen;

import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;

public class StructureCheckerAlchemist implements AlchemistLaunchable {

	private StructureCheckerController controller = null;
	
	public StructureCheckerAlchemist(){
		this(StructureCheckerController.DEFAULT_TITLE);
	}
	
	public StructureCheckerAlchemist(String title){
		this(title,"/beldetia/alchemist/configbuilder/structurechecker/StructureCheckerConfiguration.xml");
	}
	
	/**
	 * The controller is created at construction; every accessor below delegates to it.
	 */
	public StructureCheckerAlchemist(String title, String elementConfigurationPath){
		controller = new StructureCheckerController(title,elementConfigurationPath);
	}
	
	public void setVisible(boolean visible){
		controller.getAlchemist().getApplicationFrame().setVisible(visible);
	}
	
	public boolean isVisible(){
		return controller.getAlchemist().getApplicationFrame().isVisible();
	}
	
	public Alchemist getAlchemist(){
		return controller.getAlchemist();
	}
	
	public StructureCheckerController getController(){
		return controller;
	}
	
	private static void createAndShowGUI() {
		MarvinSplashScreen.splash(StructureCheckerAlchemist.class.getResource("/beldetia/alchemist/images/structurechecker_splash.jpg"));
		// Building the controller on a separate thread keeps the event thread free while the
		// splash is displayed.
		Executors.newSingleThreadExecutor().execute(new Runnable() {
			public void run() {
				try {
					// Uses the no-argument controller, not the title or configuration of any
					// launcher instance.
					StructureCheckerController controller = new StructureCheckerController();
					controller.getAlchemist().getApplicationFrame().setVisible(true);
				} catch (Exception e) {
					AlchemistError.showError(e);
				} finally {
					// Runs on success and failure alike, so the splash never stays open.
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

	@Override
	public void launch() {
		// main ignores its arguments, so passing null is enough.
		main(null);
	}

}
