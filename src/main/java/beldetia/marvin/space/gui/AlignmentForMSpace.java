/*
 * Aligns the molecules displayed in a GraphicScene and adds the result to the scene as a new
 * component. align() walks every cell and component, copies each molecule component except earlier
 * alignment results, rejects molecules over 70 atoms, and adds them to an Alignment with rigidity
 * decided by the flex mode. It then requires 2 to 6 molecules, runs the alignment, names the
 * result from the method and mode, and shows it either in the single existing cell (hiding its
 * other components) or in a newly created cell. setAlignmentProperties should be called before
 * align() to use anything other than the default Alignment in ALL_RIGID mode. All failures are
 * reported through the scene's event handler.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.alignment.Alignment;
import beldetia.marvin.alignment.AlignmentProperties;
import beldetia.marvin.space.GraphicCell;
import beldetia.marvin.space.GraphicComponent;
import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.MoleculeComponent;
import beldetia.struc.Molecule;

import javax.swing.JOptionPane;

class AlignmentForMSpace {

    
    private GraphicScene graphicScene;
    /**
     * Created with default settings in the constructor and replaced whenever
     * setAlignmentProperties is called.
     */
    private Alignment al;
    private AlignmentFlexMode afm = AlignmentFlexMode.ALL_RIGID;

    public AlignmentForMSpace(GraphicScene graphicScene) {
        this.graphicScene = graphicScene;
        al = new Alignment();
    }

    public void setAlignmentProperties(AlignmentProperties properties, AlignmentFlexMode afm) {
        al = new Alignment(properties);
        this.afm = afm;
    }


    public void align() {

        try {
            // The same Alignment may be reused by repeated align() calls, so constraints and
            // molecules from an earlier run are cleared first.
            al.removeAllConstraints();
            al.removeAllMolecules();
            int molecule_in_scene = 0;

            for (int cellIndex = 0; cellIndex < graphicScene.getCellCount(); cellIndex++) {
                GraphicCell gc = graphicScene.getCell(cellIndex);

                for (int gcIndex = 0; gcIndex < gc.getComponentCount(); gcIndex++) {

                    if (gc.getComponent(gcIndex) instanceof MoleculeComponent) {
                        // Result components are skipped so a new alignment does not include the
                        // output of an earlier one.
                        if (!(gc.getComponent(gcIndex) instanceof AlignmentResultMoleculeComponent)) {
                            // Don't align the align results

                            MoleculeComponent mc = ((MoleculeComponent) gc.getComponent(gcIndex));
                            // hydrogenize(false) and aromatize(1) are applied to the result of
                            // cloneMolecule, not directly to the molecule held by the component.
                            Molecule m = mc.getMolecule().cloneMolecule();
                            m.hydrogenize(false);
                            m.aromatize(1);

                            // A single molecule over 70 atoms stops the whole run before any
                            // alignment; molecules already added stay in the Alignment until the
                            // next call clears them.
                            if (m.getAtomCount() > 70) {
                                String errorDescription = "The current alignment protocol is "
                                        + " developped for drug sized molecules only. "
                                        + "Proteins and other bigger molecules are not accepted.";

                                graphicScene.getEventHandler().handleMyErrors(errorDescription, "Alignment error", JOptionPane.ERROR_MESSAGE);
                                return;
                            }

                            // ALL_RIGID and ALL_FLEX set every molecule alike; with SELECTED_FLEX
                            // a molecule is flexible when its component is selected and stays
                            // rigid otherwise.
                            boolean isRigid = true;
                            if (afm == AlignmentFlexMode.ALL_RIGID) {
                                isRigid = true;
                            } else if (afm == AlignmentFlexMode.ALL_FLEX) {
                                isRigid = false;
                            } else  if (afm == AlignmentFlexMode.SELECTED_FLEX) {
                                if(mc.isSelected()) {
                                    isRigid = false;
                                }
                            }

                            al.addMolecule(m, true, !isRigid);
                            // Counts only molecules that passed the size check, across all cells.
                            molecule_in_scene++;

                        }
                    }
                }
            }

            // With fewer than 2 or more than 6 molecules, don't align
            if (molecule_in_scene < 2 || molecule_in_scene > 6) {
                String errorDescription = "Molecule count should be between 2 and 6 to align.";
                graphicScene.getEventHandler().handleMyErrors(errorDescription, "Alignment error", JOptionPane.ERROR_MESSAGE);
                return;
            }


            al.align();

            // For example, with MCS orientation and SELECTED_FLEX the name becomes "Align by "
            // plus the node colour label, then " MCS Selected is flexible.".
            String alignName = "Align by " + al.getNodeColor().getLabel();
            if (al.getOrientationType() == AlignmentProperties.OrientationType.MCS) {
                alignName = alignName + " MCS";
            }

            if (afm == AlignmentFlexMode.ALL_RIGID) {
                alignName = alignName + " All rigid.";
            } else if (afm == AlignmentFlexMode.ALL_FLEX) {
                alignName = alignName + " All flexible.";
            } else if (afm == AlignmentFlexMode.SELECTED_FLEX) {
                alignName = alignName + " Selected is flexible.";
            }



            Molecule aligned_state = al.getAlignedMoleculesAsFragments();
            aligned_state.setName(alignName);
            // Wrapping the aligned fragments in this subclass is what lets later align() calls
            // recognise and skip them.
            AlignmentResultMoleculeComponent alrmc = new AlignmentResultMoleculeComponent(aligned_state);

            // With a single cell, hide its components and show the result there; otherwise use a new cell
            if (graphicScene.getCellCount() == 1) {
                GraphicCell gc = graphicScene.getCell(0);
                for (int gcIndex = 0; gcIndex < gc.getComponentCount(); gcIndex++) {
                    // Every component in that cell is hidden, including earlier results, so only
                    // the new result stays visible.
                    gc.getComponent(gcIndex).setVisible(false);
                }
            } else {
                graphicScene.createNewCell();
            }

            // The result is added, then the view is reset and the scene refreshed before the
            // operation is finished on the event handler.
            graphicScene.getEventHandler().addComponent(alrmc, true, (GraphicComponent) null, true);
            graphicScene.getEventHandler().resetView();
            graphicScene.refresh();
            graphicScene.getEventHandler().finishOperation();

        } catch (Exception ex) {
            // Any exception is printed and shown to the user with its message.
            ex.printStackTrace();
            graphicScene.getEventHandler().handleMyErrors(ex.getMessage(), "Alignment error", JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * Marks alignment output in the scene; otherwise it behaves like a MoleculeComponent.
     */
    private class AlignmentResultMoleculeComponent extends MoleculeComponent {

        AlignmentResultMoleculeComponent(Molecule molecule) {
            super(molecule);
    }

        public void setModifiesOrigin(boolean mo) {
            // Sets the modifiesOrigin field inherited from MoleculeComponent.
            this.modifiesOrigin = mo;
        }
    }

    /**
     * Decides per molecule whether it is added to the Alignment as rigid or flexible.
     */
    public enum AlignmentFlexMode {

        ALL_RIGID, ALL_FLEX, SELECTED_FLEX;
    }
}
