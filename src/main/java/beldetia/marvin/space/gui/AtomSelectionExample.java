/*
 * Opens a window with a MarvinSpace canvas, loads one molecule file into it and prints the
 * selected atoms whenever the selection changes. The listener is registered on the scene and reads
 * the selection flags from the loaded molecule component on each "selection" event.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.space.MSpaceEasy;
import beldetia.marvin.space.MoleculeComponent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * MarvinSpace listener for atom selection
 *
 */
public class AtomSelectionExample extends JFrame {

    MSpaceEasy mspace;
    MoleculeComponent mc = null;

  public static void main(String[] args) {
    new AtomSelectionExample();
  }

  public AtomSelectionExample() {
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    setSize(500, 500);
    setTitle("MarvinSpace Atom Selection Example");

    try {
      // The true argument is passed to MSpaceEasy as given; a failure here is printed and
      // construction continues.
      mspace = new MSpaceEasy(true);
    } catch (Exception e1) {
      e1.printStackTrace();
    }
    mspace.setSize(500,500);
    mspace.addCanvas(getContentPane());
    // open files here
    try {
      // openMolecule returns a list; its first element is taken as the component whose atom
      // selection is reported.
      mc = (MoleculeComponent) mspace.openMolecule("C:/data/mol/1ETR_lig.mol").get(0);

        // selection property change listener for primary molecular data manager GraphicScene
        mspace.getGraphicScene().addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // The scene fires other property changes too; only "selection" events are handled.
                if (!evt.getPropertyName().equals("selection")) {
                    return;
                }
                // The array has one flag per atom, and the same index i is passed to
                // getSelectedAtom to fetch the atom's number and symbol.
                boolean[] sel = AtomSelectionExample.this.mc.getAtomSelections();
                for (int i = 0; i < sel.length; i++) {
                    if (sel[i]) {
                        System.out.println(i+"th atom is selected: "+AtomSelectionExample.this.mc.getSelectedAtom(i).getAtno()+
                                " "+AtomSelectionExample.this.mc.getSelectedAtom(i).getSymbol());
                    }
                }
                // Separates the output of consecutive selection events.
                System.out.println("=============");
            }
        });

    } catch (Exception e) {
      e.printStackTrace();
    }

    pack();
    setLocationRelativeTo(null);
    setVisible(true);
    

  }



}
