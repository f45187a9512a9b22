/*
 * Builds one ribbon visualizer for each visible protein or nucleic-acid chain of a macromolecule
 * component, then passes drawing, the GL context, label queries and draw-property changes on to
 * all of them. The constructor walks the macromolecule's visualizers and keeps only visible
 * polymer chains that have more than one C-alpha or backbone atom. It keeps a running atom offset
 * so that rainbow colouring carries on from one chain to the next. setDrawProperty stores each
 * "SecondaryStructure" property and turns its string value into the numeric codes or parsed
 * numbers that the ribbon visualizers accept.
 */
package beldetia.marvin.space;

import beldetia.struc.MacroMolecule;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

public class SecondaryStructureComponent extends GraphicComponent implements UsableObject {
    /**
     * Holds RibbonVisualizer instances in the order their chains were met; every forwarding method
     * below iterates this list.
     */
    ArrayList rvisualizers = new ArrayList();
    /**
     * Starts as white and is replaced by SecondaryStructure.Color; onRemoveGraphicComponent sets
     * it to null, so getColor returns null after removal.
     */
    protected Color color = new Color(255, 255, 255);


    public SecondaryStructureComponent(MacroMoleculeComponent macromolecule) {
        // Rainbow offset: the number of C-alpha or backbone atoms already given to earlier chains.
        // For example, chains with 120 and 80 atoms get offsets 0 and 120.
        int index = 0;
        Iterator it = macromolecule.getComponentIterator();
        while (it.hasNext()) {
            MacroMoleculeComponent.MoleculeVisualizer maVis = (MacroMoleculeComponent.MoleculeVisualizer) it.next();
            if ((maVis instanceof PolymerVisualizer) && maVis.isVisible()) {
                MacroMolecule.Polymer polymer = ((PolymerVisualizer) maVis).getPolymer();
                // A chain needs at least two C-alpha atoms to get a ribbon; skipped chains get no
                // visualizer, do not advance index and do not enlarge the bounding box.
                if ((polymer instanceof MacroMolecule.Protein) && (((MacroMolecule.Protein) polymer).getCAlphaAtomIterator().getCount() > 1)) {
                    RibbonVisualizer rv = new RibbonVisualizer((MacroMolecule.Protein) polymer, this);
                    rvisualizers.add(rv);
                    rv.setChainNumber(((PolymerVisualizer) maVis).getChainNumber());
                    rv.setRainbowPalette(index, macromolecule.getRainbowPalette());
                    rv.setBFactorPalette(macromolecule.getBFactorPalette());
                    index += (((MacroMolecule.Protein) polymer).getCAlphaAtomIterator().getCount());
                    // The component's box grows to enclose the box of each chain that got a
                    // visualizer.
                    boundingBox.setWithCondition(maVis.getBoundingBox());
                } else if ((polymer instanceof MacroMolecule.NucleicAcid) && (((MacroMolecule.NucleicAcid) polymer).getBackboneAtomIterator().getCount() > 1)) {
                    RibbonVisualizer rv = new RibbonVisualizer((MacroMolecule.NucleicAcid) polymer, this);
                    rvisualizers.add(rv);
                    rv.setChainNumber(((PolymerVisualizer) maVis).getChainNumber());
                    rv.setRainbowPalette(index, macromolecule.getRainbowPalette());
                    rv.setBFactorPalette(macromolecule.getBFactorPalette());
                    index += (((MacroMolecule.NucleicAcid) polymer).getBackboneAtomIterator().getCount());
                    boundingBox.setWithCondition(maVis.getBoundingBox());
                }
            }
        }
        // Finalises the box after all chains are added; this runs even when no chain qualified and
        // the list is empty.
        boundingBox.ready();
    }


    /**
     * Each visualizer is told of its removal before the list is emptied, so later draw or property
     * calls iterate nothing.
     */
    public void onRemoveGraphicComponent() {
        super.onRemoveGraphicComponent();

        for (Iterator it = rvisualizers.iterator(); it.hasNext(); ) {
            RibbonVisualizer rv = (RibbonVisualizer) it.next();
            rv.onRemove();
        }
        rvisualizers.clear();
        color = null;
    }


    public Color getColor() {
        return color;
    }


    /**
     * Joins the label elements of every visualizer in list order; with no visualizers the result
     * is an empty array.
     */
    public ComponentElement[] getLabelInformation(String type) {
        ArrayList alist = new ArrayList();
        for (int i=0; i<rvisualizers.size(); ++i) {
            alist.addAll(Arrays.asList(((RibbonVisualizer) rvisualizers.get(i)).getLabelInformation(type)));
        }

        return (ComponentElement[]) alist.toArray(new ComponentElement[0]);
    }


    /**
     * The same gl and glu go to every visualizer, so all ribbons draw into this component's
     * context.
     */
    public void setGL(GL gl, GLU glu) {
        this.gl = gl;
        for (Iterator it = rvisualizers.iterator(); it.hasNext(); ) {
            RibbonVisualizer rv = (RibbonVisualizer) it.next();
            rv.setGL(gl, glu);
        }
    }


    /**
     * A hidden component skips all its visualizers; visibility is switched by the
     * SecondaryStructure.Visible property.
     */
    public void draw() {
        if (!visible)
            return;

        for (Iterator it = rvisualizers.iterator(); it.hasNext(); ) {
            RibbonVisualizer rv = (RibbonVisualizer) it.next();
            rv.draw();
        }
    }


    /**
     * Always returns -1, so this component never reports a hit when picking.
     */
    public double locateObject(int ax, int ay) {
        return -1;
    }


    public void setDrawProperty(String feature, String value) throws Exception {
        // A bare "Quality" key is rewritten and handled recursively, so it is stored and applied
        // under the SecondaryStructure.Quality name.
        if (feature.equals("Quality")) {
            setDrawProperty("SecondaryStructure.Quality", value);
            return;
        }

        // Any "Colors." change refreshes every visualizer; because such keys do not start with
        // "SecondaryStructure", the next check then returns without storing them.
        if (feature.startsWith("Colors.")) {
            for (Iterator it = rvisualizers.iterator(); it.hasNext(); ) {
                RibbonVisualizer rv = (RibbonVisualizer) it.next();
                rv.refresh();
            }
        }

        if (!feature.startsWith("SecondaryStructure")) {
            return;
        }
        // The value is stored before it is checked, so unrecognised values and unknown keys are
        // stored as well.
        storeDrawProperty(feature, value);

        // DrawType
        if (feature.equalsIgnoreCase("SecondaryStructure.DrawType")) {
            // Value names map to draw types 1 to 8 in the order listed; an unknown value leaves
            // the visualizers unchanged.
            if (value.equalsIgnoreCase("Wire")) {
                for (Iterator it = rvisualizers.iterator(); it.hasNext(); ) {
                    RibbonVisualizer rv = (RibbonVisualizer) it.next();
                    rv.setDrawType(1);
                }
            } else if (value.equalsIgnoreCase("Trace")) {
                for (Iterator it = rvisualizers.iterator(); it.hasNext(); ) {
                    RibbonVisualizer rv = (RibbonVisualizer) it.next();
                    rv.setDrawType(2);
                }
            } else if (value.equalsIgnoreCase("Tube")) {
                for (Iterator it = rvisualizers.iterator(); it.hasNext(); ) {
                    RibbonVisualizer rv = (RibbonVisualizer) it.next();
                    rv.setDrawType(3);
                }
            } else if (value.equalsIgnoreCase("PipeAndPlank")) {
                for (Iterator it = rvisualizers.iterator(); it.hasNext(); ) {
                    RibbonVisualizer rv = (RibbonVisualizer) it.next();
                    rv.setDrawType(4);
                }
            } else if (value.equalsIgnoreCase("RibbonLines")) {
                for (Iterator it = rvisualizers.iterator(); it.hasNext(); ) {
                    RibbonVisualizer rv = (RibbonVisualizer) it.next();
                    rv.setDrawType(5);
                }
            } else if (value.equalsIgnoreCase("Ribbon")) {
                for (Iterator it = rvisualizers.iterator(); it.hasNext(); ) {
                    RibbonVisualizer rv = (RibbonVisualizer) it.next();
                    rv.setDrawType(6);
                }
            } else if (value.equalsIgnoreCase("CartoonSquare")) {
                for (Iterator it = rvisualizers.iterator(); it.hasNext(); ) {
                    RibbonVisualizer rv = (RibbonVisualizer) it.next();
                    rv.setDrawType(7);
                }
            } else if (value.equalsIgnoreCase("Cartoon")) {
                for (Iterator it = rvisualizers.iterator(); it.hasNext(); ) {
                    RibbonVisualizer rv = (RibbonVisualizer) it.next();
                    rv.setDrawType(8);
                }
            }
        }

        // ColorType
        else if (feature.equalsIgnoreCase("SecondaryStructure.ColorType")) {
            // -1 marks an unrecognised value, which changes nothing; recognised names map to the
            // codes 2, 4, 3, 5, 11 and 12.
            int colorType = -1;
            if (value.equalsIgnoreCase("Constant")) {
                colorType = 2;
            } else if (value.equalsIgnoreCase("Chain")) {
                colorType = 4;
            } else if (value.equalsIgnoreCase("Residue")) {
                colorType = 3;
            } else if (value.equalsIgnoreCase("SecondaryStructure")) {
                colorType = 5;
            } else if (value.equalsIgnoreCase("Rainbow")) {
                colorType = 11;
            } else if (value.equalsIgnoreCase("B-factor")) {
                colorType = 12;
            }
            if (colorType != -1) {
                for (Iterator it = rvisualizers.iterator(); it.hasNext(); ) {
                    RibbonVisualizer rv = (RibbonVisualizer) it.next();
                    rv.setColorType(colorType);
                }
            }
        }

        else if (feature.equals("SecondaryStructure.Color")) {
            // Color.decode accepts forms such as "#FF8000" and throws NumberFormatException out of
            // this method on bad text. Each channel is halved to fit a signed byte, so #FF8000
            // becomes (127, 64, 0).
            color = Color.decode(value);
            for (Iterator it = rvisualizers.iterator(); it.hasNext(); ) {
                RibbonVisualizer rv = (RibbonVisualizer) it.next();
                rv.setConstantColor((byte) (color.getRed() / 2), (byte) (color.getGreen() / 2), (byte) (color.getBlue() / 2));
            }
        }

        // Quality
        else if (feature.equals("SecondaryStructure.Quality")) {
            // low, medium and high map to levels 1, 2 and 3.
            int quality = -1;
            if (value.equalsIgnoreCase("medium")) {
                quality = 2;
            } else if (value.equalsIgnoreCase("high")) {
                quality = 3;
            } else if (value.equalsIgnoreCase("low")) {
                quality = 1;
            }

            // Returns early for an unknown value or an unchanged level, so setQuality is called
            // only when the level really changes.
            if (quality == -1 || quality == renderingQuality) {
                return;
            }

            renderingQuality = quality;
            for (Iterator it = rvisualizers.iterator(); it.hasNext(); ) {
                RibbonVisualizer rv = (RibbonVisualizer) it.next();
                rv.setQuality(quality);
            }
        }

        else if (feature.equals("SecondaryStructure.HelixWidth")) {
            for (Iterator it = rvisualizers.iterator(); it.hasNext(); ) {
                RibbonVisualizer rv = (RibbonVisualizer) it.next();
                // Float.valueOf runs inside the loop and throws NumberFormatException on
                // non-numeric text, which leaves this method; with no visualizers nothing is
                // parsed.
                rv.setHelixWidth(Float.valueOf(value).floatValue());
            }
        }

        else if (feature.equals("SecondaryStructure.HelixDepth")) {
            for (Iterator it = rvisualizers.iterator(); it.hasNext(); ) {
                RibbonVisualizer rv = (RibbonVisualizer) it.next();
                rv.setHelixDepth(Float.valueOf(value).floatValue());
            }
        }

        else if (feature.equals("SecondaryStructure.HelixShift")) {
            for (Iterator it = rvisualizers.iterator(); it.hasNext(); ) {
                RibbonVisualizer rv = (RibbonVisualizer) it.next();
                rv.setHelixShift(Float.valueOf(value).floatValue());
            }
        }

        else if (feature.equals("SecondaryStructure.HelixArrow")) {
            for (Iterator it = rvisualizers.iterator(); it.hasNext(); ) {
                RibbonVisualizer rv = (RibbonVisualizer) it.next();
                // Boolean.valueOf gives true only for "true" in any letter case; any other text
                // gives false.
                rv.setHelixArrow(Boolean.valueOf(value).booleanValue());
            }
        }

        else if (feature.equals("SecondaryStructure.HelixArrowWidth")) {
            for (Iterator it = rvisualizers.iterator(); it.hasNext(); ) {
                RibbonVisualizer rv = (RibbonVisualizer) it.next();
                rv.setHelixArrowWidth(Float.valueOf(value).floatValue());
            }
        }

        else if (feature.equals("SecondaryStructure.SheetWidth")) {
            for (Iterator it = rvisualizers.iterator(); it.hasNext(); ) {
                RibbonVisualizer rv = (RibbonVisualizer) it.next();
                rv.setSheetWidth(Float.valueOf(value).floatValue());
            }
        }

        else if (feature.equals("SecondaryStructure.SheetDepth")) {
            for (Iterator it = rvisualizers.iterator(); it.hasNext(); ) {
                RibbonVisualizer rv = (RibbonVisualizer) it.next();
                rv.setSheetDepth(Float.valueOf(value).floatValue());
            }
        }

        else if (feature.equals("SecondaryStructure.SheetArrow")) {
            for (Iterator it = rvisualizers.iterator(); it.hasNext(); ) {
                RibbonVisualizer rv = (RibbonVisualizer) it.next();
                rv.setSheetArrow(Boolean.valueOf(value).booleanValue());
            }
        }

        else if (feature.equals("SecondaryStructure.SheetArrowWidth")) {
            for (Iterator it = rvisualizers.iterator(); it.hasNext(); ) {
                RibbonVisualizer rv = (RibbonVisualizer) it.next();
                rv.setSheetArrowWidth(Float.valueOf(value).floatValue());
            }
        }

        else if (feature.equals("SecondaryStructure.CoilWidth")) {
            for (Iterator it = rvisualizers.iterator(); it.hasNext(); ) {
                RibbonVisualizer rv = (RibbonVisualizer) it.next();
                rv.setCoilWidth(Float.valueOf(value).floatValue());
            }
        }

        else if (feature.equals("SecondaryStructure.CoilDepth")) {
            for (Iterator it = rvisualizers.iterator(); it.hasNext(); ) {
                RibbonVisualizer rv = (RibbonVisualizer) it.next();
                rv.setCoilDepth(Float.valueOf(value).floatValue());
            }
        }

        else if (feature.equals("SecondaryStructure.CoilUniform")) {
            for (Iterator it = rvisualizers.iterator(); it.hasNext(); ) {
                RibbonVisualizer rv = (RibbonVisualizer) it.next();
                rv.setCoilUniform(Boolean.valueOf(value).booleanValue());
            }
        }

        else if (feature.equals("SecondaryStructure.Threads")) {
            for (Iterator it = rvisualizers.iterator(); it.hasNext(); ) {
                RibbonVisualizer rv = (RibbonVisualizer) it.next();
                // Integer.valueOf throws NumberFormatException on text that is not an integer.
                rv.setThreads(Integer.valueOf(value).intValue());
            }
        }

        else if (feature.equals("SecondaryStructure.Visible")) {
            // Hides or shows the whole component, which draw checks first.
            setVisible(Boolean.valueOf(value).booleanValue());
        }

        else {
            // Unknown SecondaryStructure keys reach here after they have already been stored.
            System.out.println("Undefined draw property: " + feature + ", " + value);
        }
    }


}
