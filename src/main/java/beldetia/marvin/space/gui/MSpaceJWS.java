/*
 * Variant of the standalone MSpace frame with a fixed 800x750 window, shown before the engine is
 * built. It reads the same static option fields as MSpace, also starts animation when -a was
 * given, and only disposes the frame when it is closed.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.space.MSpaceEasy;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class MSpaceJWS extends MSpace{
    public MSpaceJWS() {
    	MSpaceEasy.setIconImage(this);
    	setTitle("MarvinSpace " + version);
		setSize(800,750);
		setLocationRelativeTo(null);
		setVisible(true);

		try {
        	mspace = new MSpaceEasy(rowCount, colCount, false);
        } catch (Exception e) {
        	e.printStackTrace();
        }

        // Verbosity is passed through a setter because this engine constructor takes no verbose
        // argument.
        mspace.setVerbose(verbose);
        mspace.setSize(600, 600);
        mspace.addSelectionPanelAndProgressBar(this);
        mspace.addMenuBar(this);
        mspace.addToolBar(this);
        mspace.addPopupMenu();
		pack();
        try {
	        mspace.processArguments(maxMolCount, infileName, moleculesFromStIn, readStdin, multicell, singleCell, sceneProperties, displayQuality);
        }
        catch (Exception e) {
        	e.printStackTrace();
        }

        // Only this variant acts on the animation flag parsed by processCmdLine.
        if (animation) {
        	mspace.getEventHandler().startAnimation();
        }

        if (idleRotation) {
        	mspace.getEventHandler().idleRotation(true);
        }

        if (processLogFile)
        	mspace.getEventHandler().processLog(logIs, processLogFileRepeat);

        addWindowListener(new WindowAdapter() {
            //Dispose frame when the system closes the window.
            public void windowClosing(WindowEvent w) {
                dispose();
            }
        });
    }
}
