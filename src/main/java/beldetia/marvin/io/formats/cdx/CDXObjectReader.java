/*
 * Builds a molecule document from a tree of CDXObject nodes in two passes over the pages under the
 * root. The preprocess methods record graphics, reaction steps and arrows, alternative-group
 * labels with their boxes, and whether more than one arrow exists. Only after that do the process
 * methods create atoms, bonds, S-groups, R-groups, reaction components and drawn objects. Every
 * created atom and bond is stored in the shared id map under its node ID, so later bonds,
 * brackets, attachments and atom maps can look it up. readMol fixes the order: scale, fonts,
 * colors, preprocess, pages, atom maps, then bracketed groups, smallest first.
 */
package beldetia.marvin.io.formats.cdx;

import beldetia.formats.MolFormatException;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MEllipse;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.IntVector;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * All parse state lives in instance fields that readMol fills and does not reset, so the maps,
 * counters and step arrays of one read are still in place when readMol is called again on the same
 * reader.
 */
public class CDXObjectReader implements CDXConstants {
    /**
     * Keyed by group or node ID, each value is a label followed by the four bounding-box numbers,
     * all separated by spaces. isInRgroup and the anonymous-group branch of processNode split it
     * on spaces and read the label from field 0 and the box from fields 1 to 4.
     */
    private HashMap<Object, Object> altgr = new HashMap<Object, Object>();
    /**
     * Fragment IDs, parsed as ints, taken from the first reaction step that lists reactants.
     * processFragment compares each fragment's ID with them to decide whether it becomes a
     * reactant component.
     */
    private int[] reactants = null;
    private int[] products = null;
    /**
     * Parallel arrays filled from ReactionStepAtomMap. Entry i of atomMapP and entry i of atomMapR
     * are node IDs that both receive map number i + 1 once readMol has processed the pages.
     */
    private int[] atomMapR = null;
    private int[] atomMapP = null;
    /**
     * Becomes true once a second arrow of the six recognised types is seen, or a second step with
     * reactants. While it is true, no reaction components, reaction arrow or reaction root are
     * made, and "+" texts are kept as drawn text.
     */
    private boolean grapArrows = false;
    /**
     * Counts steps that list reactants. readMol turns the root into a reaction only when this is
     * exactly 1.
     */
    private int stepNum = 0;
    private int arrowNum = 0;
    /**
     * Number of filled slots in sgANum and bracketedGroup. With a capacity of 100, at most 100
     * bracketed groups with BracketedObjectIDs fit.
     */
    private int sgNumber = 0;
    /**
     * Entry i holds the number of bracketed object IDs of bracketedGroup[i]. readMol sorts both
     * arrays together by this count.
     */
    private int[] sgANum = new int[100];
    private CDXObject[] bracketedGroup = new CDXObject[100];
    /**
     * Maps a node or bond ID to what it produced: a MolAtom, a MolBond, a superatom, a central
     * atom, or, for an external connection point, the atom at the far end of its bond.
     */
    private HashMap<Object, Object> id = new HashMap<Object, Object>();
    /**
     * Factor from document units to output units, set in readMol before any coordinate is read.
     * addCoord depends on it.
     */
    private double cdxUnitsToMarvin;
    /**
     * The root's LineWidth in document units. processGraphic scales it to size arrow heads.
     */
    private double lineWidth = 0;
    /**
     * Set when an anonymous alternative group is read. readMol then calls
     * CleanUtil.arrangeComponents on the result.
     */
    private boolean cleanFrags = false;
    /**
     * Color table indexed by the "color" and "bgcolor" properties of graphics, spots and text
     * runs.
     */
    private Color[] color = null;
    /**
     * Font definitions keyed by ID. processText looks up a run's "font" property here to get its
     * name.
     */
    private HashMap<Object, Object> fonts = new HashMap<Object, Object>();
    /**
     * Every graphic seen in preprocessing, keyed by ID. Brackets are not drawn in processGraphic;
     * processBracketedGroup and addBracket find their graphics here by GraphicID.
     */
    private HashMap<Object, Object> graphics =
            new HashMap<Object, Object>();
    /**
     * External connection points found outside groups, keyed by node ID. Each entry carries a
     * ConnectionPointOrder property. processFragment turns them into attachment points and then
     * clears the map.
     */
    private Map<Object, Object> connectionPoints = new HashMap<Object, Object>();

    /**
     * IDs of arrows named by reaction steps. processGraphic makes a line listed here the reaction
     * arrow instead of a drawn polyline.
     */
    Vector<String> reactionArrows;
    /**
     * Set from the root's FromCDX property. It changes where fonts and colors come from, divides
     * text sizes by 20, and makes text runs slice the whole string by charstart offsets.
     */
    private boolean fromCDX = false;

    /**
     * Preprocessing walk over a group's children that adds nothing to m. Steps go to processStep,
     * graphics are registered, and nested groups and alternative groups are walked recursively.
     */
    private void preprocessGroup(CDXObject group, Molecule m, double xpos, double ypos) throws MolFormatException {
        CDXObject oBlock = group.firstChild();
        while (oBlock != null) {
            switch (oBlock.Type()) {
            case 32782:
                processStep(oBlock, m);
                oBlock = oBlock.Next();
                break;
            case 32775:
                preprocessGraphic(oBlock, m);
                oBlock = oBlock.Next();
                break;
            case 32770:
                preprocessGroup(oBlock, m, xpos, ypos);
                oBlock = oBlock.Next();
                break;
            case 32778:
                preprocessAltGroup(oBlock, m, xpos, ypos);
                oBlock = oBlock.Next();
                break;
            default:
                oBlock = oBlock.Next();
            }
        }
    }

    /**
     * Only graphics and nested fragments or groups are visited here. Nodes and bonds wait for
     * processFragment in the second pass.
     */
    private void preprocessFragment(CDXObject oFragment, Molecule m, double xpos, double ypos) throws MolFormatException {
        CDXObject oBlock = oFragment.firstChild();
        while (oBlock != null) {
            switch (oBlock.Type()) {
            case 32775:
                preprocessGraphic(oBlock, m);
                oBlock = oBlock.Next();
                break;
            case 32771:
                preprocessFragment(oBlock, m, xpos, ypos);
                oBlock = oBlock.Next();
                break;
            case 32770:
                preprocessGroup(oBlock, m, xpos, ypos);
                oBlock = oBlock.Next();
                break;
            default:
                oBlock = oBlock.Next();
            }
        }
    }

    /**
     * Records the group's label text and bounding box in altgr, so that later fragments lying
     * inside the box can be assigned to that R-group. The label is the Text of the first child of
     * type 32774, and that child must exist.
     */
    private void preprocessAltGroup(CDXObject group, Molecule m, double xpos, double ypos) throws MolFormatException {
        CDXObject oFragment;
        group.getID();
        String bb = (String)group.getProperty("BoundingBox");
        for (oFragment = group.firstChild(); oFragment != null && oFragment.Type() != 32774; oFragment = oFragment.Next());
        String box = (String)oFragment.getProperty("Text");
        // For example, label "R1" with bounding box "10 20 110 80" gives "R1 10 20 110 80", the
        // five-field form that isInRgroup splits.
        box = box + " " + bb;
        // stored as "<label> <bounding box>"
        altgr.put(group.ID(), box);
        // Only nested groups are preprocessed here. The member fragments are read in the main
        // pass, through processAltGroup.
        for (oFragment = group.firstChild(); oFragment != null; oFragment = oFragment.Next()) {
            switch (oFragment.Type()) {
            case 32770:
                preprocessGroup(oFragment, m, xpos, ypos);
                break;
            }
        }
    }

    /**
     * Registers every graphic for the later bracket lookup, then counts lines whose ArrowType is
     * one of six arrow kinds. One such arrow keeps reaction mode; the second sets grapArrows, so a
     * page with two arrows is drawn instead of being read as one reaction.
     */
    private void preprocessGraphic(CDXObject graphic, Molecule m) {
        this.graphics.put(graphic.ID(), graphic);
        String type = (String)graphic.getProperty("GraphicType");
        if (type.equals("Line")) {
            String arrow = (String)graphic.getProperty("ArrowType");
            if (arrow.equals("FullHead") || arrow.equals("HalfHead") || arrow.equals("Hollow") || arrow.equals("Resonance") || arrow.equals("Equilibrium") || arrow.equals("RetroSynthetic")) {
                ++this.arrowNum;
                if (this.arrowNum > 1) {
                    this.grapArrows = true;
                }
            }
        }
    }

    /**
     * Scales a raw value and then shifts it by an offset. With the default bond length of 1966080,
     * the factor is 1.54 / 1966080, so a value of 1966080 with add 2.0 gives 3.54. Callers negate
     * y values before passing them, which flips the vertical axis.
     */
    private double addCoord(double cdxVal, double add) {
        return add + cdxVal * this.cdxUnitsToMarvin;
    }

    /**
     * Creates a bond between the objects registered for the B and E IDs and adds it to m. The
     * order string sets the type, and Display, Topology, RxnParticipation and BS set flags. Both
     * ends must already be in id, or the method throws.
     */
    private void processBond(CDXObject bond, Molecule m, boolean inGroup) throws MolFormatException {
        Object obeg = this.id.get(bond.getProperty("B"));
        Object oend = this.id.get(bond.getProperty("E"));
        // An external connection point handled before the atom across its bond is mapped to null.
        // Running the parent's connection-point scan again, now that more atoms exist, fills those
        // entries in.
        if (obeg == null || oend == null) {
            this.readAgaintExternalConnectionPoints(bond.Parent(), inGroup);
            obeg = this.id.get(bond.getProperty("B"));
            oend = this.id.get(bond.getProperty("E"));
        }
        if (obeg != null && oend != null) {
            // A bond that joins a connection point to the atom it stands for resolves both ends to
            // that same atom. It is dropped here, so no bond from an atom to itself is made.
            if (obeg == oend) {
                return;
            }
            MolAtom beg = null;
            MolAtom end = null;
            // Ends that resolve to something other than an atom stay null in the new bond.
            if (obeg instanceof MolAtom) {
                beg = (MolAtom)obeg;
            }
            if (oend instanceof MolAtom) {
                end = (MolAtom)oend;
            }
            MolBond mb = new MolBond(beg, end);
            if (bond.hasProp("Order")) {
                String bondOrder = (String)bond.getProperty("Order");
                try {
                    int type;
                    // Several space-separated orders are added up and multiplied by ten. For
                    // example "1 2" gives 3, then 30, which is handled as case 30.
                    String[] split = bondOrder.split(" ");
                    double ord = 0.0;
                    if (split.length == 1) {
                        ord = Double.parseDouble(bondOrder);
                    } else {
                        for (int i = 0; i < split.length; ++i) {
                            ord += Double.parseDouble(split[i]);
                        }
                        ord *= 10.0;
                    }
                    // fractional orders are encoded as ten times their value
                    if ((double)(type = (int)ord) != ord) {
                        ord *= 10.0;
                        type = (int)ord;
                    }
                    // Traced through: "2" gives type 2, "1.5" gives 15, "2.5" gives 25, and "3.5"
                    // gives 35. "1 1" gives 20 and "0.5" gives 5; both fall to the default and get
                    // type 0.
                    switch (type) {
                    case 15: {
                        mb.setType(4);
                        // An order of 1.5 gets type 5 instead of 4 when Display2 is Dash and
                        // Display is not Dash.
                        if (bond.hasProp("Display2") && bond.getProperty("Display2").equals("Dash")) {
                            String disp = (String)bond.getProperty("Display");
                            if (disp != null && disp.equals("Dash")) break;
                            mb.setType(5);
                            break;
                        }
                        break;
                    }
                    case 1: 
                    case 2: 
                    case 3: {
                        mb.setType(type);
                        break;
                    }
                    case 30: {
                        mb.setType(5);
                        break;
                    }
                    case 25: {
                        mb.setType(6);
                        break;
                    }
                    case 35: {
                        mb.setType(7);
                        break;
                    }
                    default: {
                        mb.setType(0);
                    }
                    }
                }
                catch (NumberFormatException exception) {
                    if (bondOrder.equals("dative")) {
                        mb.setType(9);
                    } else if (bondOrder.equals("ionic")) {
                        mb.setType(9);
                    } else if (bondOrder.equals("hydrogen")) {
                        mb.setType(9);
                    } else if (bondOrder.equals("threecentre")) {
                        mb.setType(9);
                    } else {
                        mb.setType(0);
                    }
                }
            } else {
                // Without an Order property the bond is single.
                mb.setType(1);
            }
            // Display is read only for single bonds, plus Wavy on double bonds. Every single-bond
            // option writes a different value under the same mask, 48, so only the last one
            // written counts.
            if (mb.getType() == 1 && bond.hasProp("Display")) {
                String dir = (String)bond.getProperty("Display");
                if (dir.equals("WedgeBegin") || dir.indexOf("Hollow") > -1) {
                    mb.setFlags(16, 48);
                } else if (dir.equals("WedgeEnd")) {
                    mb.setFlags(16, 48);
                    // The End variants describe the same mark seen from the other atom, so the
                    // ends are swapped after the flag is set.
                    mb.swap();
                } else if (dir.equals("Bold")) {
                    mb.setFlags(0x40000000, 0x40000000);
                } else if (dir.equals("WedgedHashBegin")) {
                    mb.setFlags(32, 48);
                } else if (dir.equals("WedgedHashEnd")) {
                    mb.setFlags(32, 48);
                    mb.swap();
                } else if (dir.equals("Hash") || dir.equals("Dash")) {
                    mb.setFlags(32, 48);
                } else if (dir.indexOf("Wavy") > -1) {
                    mb.setFlags(48, 48);
                } else if (dir.equals("Dot")) {
                    // A dotted single bond is turned into type 0.
                    mb.setType(0);
                }
            } else if (mb.getType() == 2 && bond.hasProp("Display")) {
                String display = (String)bond.getProperty("Display");
                if (display.equals("Wavy")) {
                    mb.setFlags(192, 448);
                }
            }
            if (bond.hasProp("Topology")) {
                String r_or_ch = (String)bond.getProperty("Topology");
                // The Chain value is 2048 and the Ring value is 1024, both under mask 3072.
                // RingOrChain leaves the flags unchanged.
                if (r_or_ch.equalsIgnoreCase("Chain")) {
                    mb.setFlags(2048, 3072);
                } else if (r_or_ch.equalsIgnoreCase("Ring")) {
                    mb.setFlags(1024, 3072);
                } else if (r_or_ch.equalsIgnoreCase("RingOrChain")) {
                }
            }
            if (bond.hasProp("RxnParticipation")) {
                String part = (String)bond.getProperty("RxnParticipation");
                // The seven values are 1 to 7 shifted left by 12 bits (4096 to 28672) under mask
                // 61440, which is 0xF000. An unknown value leaves the flags unchanged.
                if (part.equals("ReactionCenter")) {
                    mb.setFlags(4096, 61440);
                } else if (part.equals("MakeOrBreak")) {
                    mb.setFlags(8192, 61440);
                } else if (part.equals("ChangeType")) {
                    mb.setFlags(12288, 61440);
                } else if (part.equals("MakeAndChange")) {
                    mb.setFlags(16384, 61440);
                } else if (part.equals("NotReactionCenter")) {
                    mb.setFlags(20480, 61440);
                } else if (part.equals("NoChange")) {
                    mb.setFlags(24576, 61440);
                } else if (part.equals("Unmapped")) {
                    mb.setFlags(28672, 61440);
                }
            }
            if (bond.hasProp("BS")) {
                String stereo = (String)bond.getProperty("BS");
                if (stereo.equals("Z")) {
                    mb.setFlags(128, 512);
                } else if (stereo.equals("E")) {
                    mb.setFlags(64, 512);
                } else if (stereo.equals("N")) {
                }
            }
            // The bond is registered by ID because BondOrdering in processFragment and BondID in
            // bracket attachments look bonds up later.
            this.id.put(bond.ID(), mb);
            m.add(mb);
        } else {
            throw new MolFormatException("Error in file. Can't read bond " + bond.getID());
        }
    }

    /**
     * Scans the children of group for external connection points and maps each one to the atom
     * across any bond that names it, the same way processNode does. processBond calls it when a
     * bond end is not yet resolved. If several bonds touch one point, the last bond in child order
     * decides. Outside a group the point is also queued in connectionPoints with the bond's order,
     * defaulting to "1".
     */
    private void readAgaintExternalConnectionPoints(CDXObject group, boolean inGroup) {
        CDXObject child = group.firstChild();
        while (child != null) {
            if (child.Type() == 32772 && child.hasProp("NodeType")) {
                CDXObject bond;
                String nodeType = (String)child.getProperty("NodeType");
                if (nodeType.equals("ExternalConnectionPoint")) {
                    bond = group.firstChild();
                    while (bond != null) {
                        if (bond.Type() == 32773) {
                            // Each bond child must carry both B and E, since equals is called on
                            // both values.
                            if (bond.getProperty("B").equals(child.ID())) {
                                this.id.put(child.ID(), this.id.get(bond.getProperty("E")));
                                if (!inGroup) {
                                    String co = (String)bond.getProperty("Order");
                                    if (co == null) {
                                        co = "1";
                                    }
                                    child.setProperty("ConnectionPointOrder", co);
                                    this.connectionPoints.put(child.ID(), child);
                                }
                            }
                            else if (bond.getProperty("E").equals(child.ID())) {
                                this.id.put(child.ID(), this.id.get(bond.getProperty("B")));
                                if (!inGroup) {
                                    String co = (String)bond.getProperty("Order");
                                    if (co == null) {
                                        co = "1";
                                    }
                                    child.setProperty("ConnectionPointOrder", co);
                                    this.connectionPoints.put(child.ID(), child);
                                }
                            }
                        }
                        bond = bond.Next();
                    }
                }
            }
            child = child.Next();
        }
    }

    /**
     * Converts one graphic into a drawn object, a reaction arrow, a molecule flag or an electron
     * count, placed in the document of onMol. For a reaction, or an RgMolecule whose root must
     * then be a reaction, that is the reaction's document. A document is created when onMol has
     * none.
     */
    private void processGraphic(CDXObject oGraphic, Molecule onMol, double xpos, double ypos) {
        MObject obj = null;
        MDocument onCont = null;
        RxnMolecule oRxn = null;
        if (onMol instanceof RgMolecule) {
            oRxn = (RxnMolecule)((RgMolecule)onMol).getRoot();
            onCont = oRxn.getDocument();
        } else if (onMol instanceof RxnMolecule) {
            oRxn = (RxnMolecule)onMol;
            onCont = oRxn.getDocument();
        } else {
            onCont = onMol.getDocument();
        }
        if (onCont == null) {
            onCont = new MDocument(onMol);
        }
        String type = (String)oGraphic.getProperty("GraphicType");
        if (type == null) {
            type = "Undefined";
        }
        // Line endpoints come from the first and second corner of BoundingBox. Both the polyline
        // and the reaction arrow run from the second corner to the first.
        if (type.equals("Line")) {
            String bndbox = (String)oGraphic.getProperty("BoundingBox");
            String[] split = bndbox.split(" ");
            MPoint p1 = new MPoint(this.addCoord(Double.parseDouble(split[0]), xpos), this.addCoord(-Double.parseDouble(split[1]), ypos));
            MPoint p2 = new MPoint(this.addCoord(Double.parseDouble(split[2]), xpos), this.addCoord(-Double.parseDouble(split[3]), ypos));
            MPolyline mp = new MPolyline(p2, p1);
            MRArrow rArrow = new MRArrow(p2, p1);
            String arrow = (String)oGraphic.getProperty("ArrowType");
            // A line with no head is added as a plain polyline at once.
            if (arrow == null || arrow.equals("NoHead")) {
                onCont.addObject(mp);
            } else if (arrow.equals("FullHead") || arrow.equals("HalfHead") || arrow.equals("Hollow")) {
                rArrow.setType(0);
                mp.setArrow(true);
                mp.setArrowLength(MPolyline.HEAD, 0.8);
                mp.setArrowWidth(MPolyline.HEAD, 0.5);
            } else if (arrow.equals("Resonance")) {
                rArrow.setType(1);
                mp.setArrow(true);
                mp.setArrowLength(MPolyline.HEAD, 0.8);
                mp.setArrowWidth(MPolyline.HEAD, 0.5);
                mp.setArrowLength(MPolyline.TAIL, 0.8);
                mp.setArrowWidth(MPolyline.TAIL, 0.5);
                mp.setAttribute("tailFlags", "1");
            } else if (arrow.equals("Equilibrium")) {
                rArrow.setType(3);
                mp.setArrow(true);
                mp.setArrowLength(MPolyline.HEAD, 0.8);
                mp.setArrowWidth(MPolyline.HEAD, 0.5);
                mp.setArrowLength(MPolyline.TAIL, 0.8);
                mp.setArrowWidth(MPolyline.TAIL, 0.5);
                mp.setAttribute("tailFlags", "1");
            } else if (arrow.equals("RetroSynthetic")) {
                rArrow.setType(2);
                mp.setArrow(true);
                mp.setArrowLength(MPolyline.HEAD, 0.8);
                mp.setArrowWidth(MPolyline.HEAD, 0.5);
            }
            // The head width of the reaction arrow is lineWidth × HeadSize / 100, scaled. Without
            // HeadSize the multiplier is 10, so HeadSize 1000 gives the same width as the default.
            String el = (String)oGraphic.getProperty("HeadSize");
            if (el == null) {
                rArrow.setArrowWidth(1, this.addCoord(this.lineWidth * 10.0, 0.0));
                rArrow.setArrowLength(1, 0.8);
            } else {
                rArrow.setArrowWidth(1, this.addCoord(this.lineWidth * Double.parseDouble(el) / 100.0, 0.0));
                rArrow.setArrowLength(1, 0.8);
            }
            // An arrow named by a reaction step becomes the reaction's arrow only in reaction
            // mode; any other line is added as a drawn polyline. This branch needs oRxn, so a step
            // arrow can only be read into a reaction.
            if (this.reactionArrows.contains(oGraphic.ID()) && !this.grapArrows) {
                if (!this.grapArrows) {
                    oRxn.setReactionArrow(rArrow);
                }
            } else {
                onCont.addObject(mp);
            }
        } else if (!type.equals("Bracket")) {
            // A rectangle is built from its box, or from its four rotated corners when
            // getCornerPoints finds 3D axis ends. RoundEdge in RectangleType makes a rounded
            // rectangle with corner radius 0.3.
            if (type.equals("Rectangle")) {
                String gb = (String)oGraphic.getProperty("BoundingBox");
                String[] split = gb.split(" ");
                String gp = (String)oGraphic.getProperty("RectangleType");
                if (gp == null) {
                    gp = "Plain";
                }
                MPoint p1 = new MPoint(this.addCoord(Double.parseDouble(split[0]), xpos), this.addCoord(-Double.parseDouble(split[1]), ypos));
                MPoint p2 = new MPoint(this.addCoord(Double.parseDouble(split[2]), xpos), this.addCoord(-Double.parseDouble(split[3]), ypos));
                MPoint pcenter = new MPoint((p1.getLocation().x + p2.getLocation().x) / 2.0, (p1.getLocation().y + p2.getLocation().y) / 2.0);
                if (gp.indexOf("RoundEdge") > -1) {
                    obj = new MRoundedRectangle();
                    ((MRoundedRectangle)obj).setCornersRadius(0.3, 0.3);
                } else {
                    obj = new MRectangle();
                }
                MPoint[] pcorners = this.getCornerPoints(oGraphic, pcenter, xpos, ypos);
                if (pcorners != null) {
                    ((MRectangle)obj).setPoints(pcorners);
                } else {
                    ((MRectangle)obj).setCorners(p1, p2);
                }
                // Color index 3 is the default. It is used only when Filled is set without a color
                // property.
                String c = (String)oGraphic.getProperty("color");
                int cc = 3;
                if (c != null) {
                    cc = Integer.parseInt(c);
                    ((MRectangle)obj).setColor(this.color[cc]);
                }
                // A Filled rectangle uses its outline color as the background. Otherwise the
                // bgcolor index, if present, is used.
                if (gp.indexOf("Filled") > -1) {
                    ((MRectangle)obj).setBackground(this.color[cc]);
                } else if ((c = (String)oGraphic.getProperty("bgcolor")) != null) {
                    cc = Integer.parseInt(c);
                    ((MRectangle)obj).setBackground(this.color[cc]);
                }
                if (gp.indexOf("Bold") > -1) {
                    ((MRectangle)obj).setThickness(0.2);
                }
                onCont.addObject(obj);
            } else if (type.equals("Oval")) {
                double width;
                String gb = (String)oGraphic.getProperty("BoundingBox");
                String[] split = gb.split(" ");
                MPoint p1 = new MPoint(this.addCoord(Double.parseDouble(split[0]), xpos), this.addCoord(-Double.parseDouble(split[1]), ypos));
                MPoint p2 = new MPoint(this.addCoord(Double.parseDouble(split[2]), xpos), this.addCoord(-Double.parseDouble(split[3]), ypos));
                MEllipse ell = new MEllipse();
                String ct = (String)oGraphic.getProperty("OvalType");
                if (ct == null) {
                    ct = "";
                }
                MPoint[] pcorners = this.getCornerPoints(oGraphic, p2, xpos, ypos);
                if (ct.indexOf("Circle") > -1 || pcorners == null) {
                    // p2 is the center, p1 a point on the circle
                    width = p2.getLocation().x - p1.getLocation().x;
                    double height = p2.getLocation().y - p1.getLocation().y;
                    double depth = p2.getLocation().z - p1.getLocation().z;
                    double radius = Math.sqrt(Math.pow(depth, 2.0) + Math.pow(width, 2.0) + Math.pow(height, 2.0));
                    double caleY = p2.getLocation().y + radius;
                    double caleX = p2.getLocation().x - radius;
                    double pe = p2.getLocation().y - radius;
                    double dx = p2.getLocation().x + radius;
                    MPoint start = new MPoint(caleX, caleY);
                    MPoint end = new MPoint(dx, pe);
                    ell.setCorners(start, end);
                } else {
                    ell.setPoints(pcorners);
                }
                String c = (String)oGraphic.getProperty("color");
                int cc = 3;
                if (c != null) {
                    cc = Integer.parseInt(c);
                    ell.setColor(this.color[cc]);
                }
                if (ct != null && ct.indexOf("Filled") > -1) {
                    ell.setBackground(this.color[cc]);
                } else if ((c = (String)oGraphic.getProperty("bgcolor")) != null) {
                    cc = Integer.parseInt(c);
                    ell.setBackground(this.color[cc]);
                }
                if (ct.indexOf("Bold") > -1) {
                    ell.setThickness(0.2);
                }
                // An oval whose four corner points all fall inside circles drawn around onMol's
                // rings is not added to the document.
                if (!this.isInARing(ell.getPoints(), onMol)) {
                    onCont.addObject(ell);
                }
            } else if (type.equals("Symbol")) {
                String st = (String)oGraphic.getProperty("SymbolType");
                if (st == null) {
                    st = "LonePair";
                }
                if (st.equals("Absolute")) {
                    onMol.setAbsStereo(true);
                } else if (st.equals("Relative")) {
                }
                if (st.equals("LonePair")) {
                    CDXObject represent = (CDXObject)oGraphic.getProperty("represent");
                    if (represent != null) {
                        // A lone pair linked through "represent" with attribute 1058 raises by one
                        // the electron property of the atom named in "object". That atom must
                        // already be in id.
                        switch (Integer.parseInt((String)represent.getProperty("attribute"))) {
                        case 1058: {
                            MolAtom ma = (MolAtom)this.id.get(represent.getProperty("object"));
                            int ep = ma.getElectronProp();
                            ma.setElectronProp(++ep);
                            break;
                        }
                        }
                    }
                }
            } else if (type.equals("Arc")) {
                // SupersededBy names a sibling graphic, and when that sibling is found its
                // BoundingBox is used in place of the arc's own box.
                String sb = (String)oGraphic.getProperty("SupersededBy");
                CDXObject oSup = null;
                if (sb != null) {
                    for (oSup = oGraphic.Parent().firstChild(); oSup != null && !oSup.ID().equals(sb); oSup = oSup.Next());
                }
                String gb = null;
                gb = oSup == null ? (String)oGraphic.getProperty("BoundingBox") : (String)oSup.getProperty("BoundingBox");
                String[] split = gb.split(" ");
                MPoint p1 = new MPoint(this.addCoord(Double.parseDouble(split[0]), xpos), this.addCoord(-Double.parseDouble(split[1]), ypos));
                MPoint p2 = new MPoint(this.addCoord(Double.parseDouble(split[2]), xpos), this.addCoord(-Double.parseDouble(split[3]), ypos));
                CTransform3D t = new CTransform3D();
                // The arc angle is the integer part of AngularSize, 90 by default. p0 is p1 turned
                // about p2 by that angle, and the sign of the angle decides which end the polyline
                // starts from.
                int a = 90;
                String ang = (String)oGraphic.getProperty("AngularSize");
                if (ang != null) {
                    a = (int)Double.parseDouble(ang);
                }
                t.setRotation(1.0, 1.0, 1.0, a);
                t.setRotationCenter(p2.getLocation());
                DPoint3 tp = new DPoint3(p1.getLocation());
                t.transform(tp);
                MPoint p0 = new MPoint(tp);
                String arrow = (String)oGraphic.getProperty("ArrowType");
                MPolyline mp = a > 0 ? new MPolyline(p1, p0) : new MPolyline(p0, p1);
                mp.setArcAngle(a);
                String c = (String)oGraphic.getProperty("color");
                if (c != null) {
                    int cc = Integer.parseInt(c);
                    mp.setColor(this.color[cc]);
                }
                if ((c = (String)oGraphic.getProperty("bgcolor")) != null) {
                    int cc = Integer.parseInt(c);
                    mp.setBackground(this.color[cc]);
                }
            }
        }
    }

    /**
     * Gives the four corners of a rotated shape from MajorAxisEnd3D and MinorAxisEnd3D, or null if
     * either is absent. Both axis ends become offsets from center, and the corners are center ±
     * major ± minor. For center (0, 0), major offset (2, 0) and minor offset (0, 1), the slots 0
     * to 3 get (2, 1), (2, -1), (-2, -1), (-2, 1), which walks round the shape.
     */
    private MPoint[] getCornerPoints(CDXObject oGraphic, MPoint center, double xpos, double ypos) {
        String gbm = (String)oGraphic.getProperty("MajorAxisEnd3D");
        if (gbm == null) {
            return null;
        }
        String[] split = gbm.split(" ");
        MPoint mmax = new MPoint(this.addCoord(Double.parseDouble(split[0]), xpos) - center.getLocation().x, -this.addCoord(Double.parseDouble(split[1]), ypos) - center.getLocation().y, this.addCoord(Double.parseDouble(split[2]), 0.0) - center.getLocation().z);
        gbm = (String)oGraphic.getProperty("MinorAxisEnd3D");
        if (gbm == null) {
            return null;
        }
        split = gbm.split(" ");
        MPoint mmin = new MPoint(this.addCoord(Double.parseDouble(split[0]), xpos) - center.getLocation().x, -this.addCoord(Double.parseDouble(split[1]), ypos) - center.getLocation().y, this.addCoord(Double.parseDouble(split[2]), 0.0) - center.getLocation().z);
        double[] x = new double[4];
        x[0] = center.getLocation().x - mmax.getLocation().x - mmin.getLocation().x;
        x[1] = center.getLocation().x + mmax.getLocation().x - mmin.getLocation().x;
        x[2] = center.getLocation().x - mmax.getLocation().x + mmin.getLocation().x;
        x[3] = center.getLocation().x + mmax.getLocation().x + mmin.getLocation().x;
        double[] y = new double[4];
        y[0] = center.getLocation().y - mmax.getLocation().y - mmin.getLocation().y;
        y[1] = center.getLocation().y + mmax.getLocation().y - mmin.getLocation().y;
        y[2] = center.getLocation().y - mmax.getLocation().y + mmin.getLocation().y;
        y[3] = center.getLocation().y + mmax.getLocation().y + mmin.getLocation().y;
        double[] z = new double[4];
        z[0] = center.getLocation().z - mmax.getLocation().z - mmin.getLocation().z;
        z[1] = center.getLocation().z + mmax.getLocation().z - mmin.getLocation().z;
        z[2] = center.getLocation().z - mmax.getLocation().z + mmin.getLocation().z;
        z[3] = center.getLocation().z + mmax.getLocation().z + mmin.getLocation().z;
        MPoint[] pcorners = new MPoint[4];
        pcorners[2] = new MPoint(x[0], y[0], z[0]);
        pcorners[1] = new MPoint(x[1], y[1], z[1]);
        pcorners[3] = new MPoint(x[2], y[2], z[2]);
        pcorners[0] = new MPoint(x[3], y[3], z[3]);
        return pcorners;
    }

    /**
     * Computes the extent of the "p" positions of the node children (type 32772) in raw document
     * units, with no scaling and no axis flip, returned as "left top right bottom". Nodes at (10,
     * 20) and (30, 5) give "10.0 5.0 30.0 20.0". With no nodes the result is four zeros.
     */
    private String getBoundingBox(CDXObject obj) {
        double left = 0.0;
        double right = 0.0;
        double top = 0.0;
        double bottom = 0.0;
        boolean first = true;
        CDXObject node = obj.firstChild();
        while (node != null) {
            if (node.Type() == 32772) {
                double x;
                String p = (String)node.getProperty("p");
                String[] ps = p.split(" ");
                if (first) {
                    first = false;
                    x = Double.parseDouble(ps[0]);
                    double y = Double.parseDouble(ps[1]);
                    left = x;
                    right = x;
                    top = y;
                    bottom = y;
                } else {
                    if ((x = Double.parseDouble(ps[0])) < left) {
                        left = x;
                    }
                    if (x > right) {
                        right = x;
                    }
                    if ((x = Double.parseDouble(ps[1])) < top) {
                        top = x;
                    }
                    if (x > bottom) {
                        bottom = x;
                    }
                }
            }
            node = node.Next();
        }
        return left + " " + top + " " + right + " " + bottom;
    }

    /**
     * Turns one node into model objects according to NodeType, which defaults to Element. The
     * branches create an atom, an atom list, an alias to another atom, a contracted superatom, an
     * R-group atom, or a multicenter group. Each registers its result in id under the node's ID so
     * bonds can find it, and a node with xyz makes m three-dimensional.
     */
    private void processNode(CDXObject node, Molecule m, double xpos, double ypos, boolean inGroup) throws MolFormatException {
        boolean is3D = false;
        String nType = node.hasProp("NodeType") ? (String)node.getProperty("NodeType") : "Element";
        if (nType.equals("Unspecified")) {
            // guess the node type from its children
            CDXObject firstShildEl = null;
            boolean text = false;
            boolean fragment = false;
            CDXObject t = node.firstChild();
            while (t != null) {
                if (t.Type() == 32771) {
                    fragment = true;
                } else if (t.Type() == 32774) {
                    text = true;
                    if (firstShildEl == null) {
                        firstShildEl = t;
                    }
                }
                t = t.Next();
            }
            // A child fragment makes the node a Fragment. Otherwise the first text child decides:
            // "*" keeps Unspecified, "R" followed by digits such as "R12" is a named group, "R'"
            // is anonymous, and any other label is a generic nickname.
            if (fragment) {
                nType = "Fragment";
            } else if (text) {
                String label = (String)firstShildEl.getProperty("Text");
                if (label.equals("*")) {
                } else if (label.startsWith("R") && label.substring(1).matches("[0-9]+")) {
                    nType = "NamedAlternativeGroup";
                } else {
                    nType = label.equals("R'") ? "AnonymousAlternativeGroup" : "GenericNickname";
                }
            }
        }
        if (nType.equals("Element") || nType.equals("LinkNode")) {
            // With no Element property the atom is element 6.
            int n = 6;
            if (node.hasProp("Element")) {
                n = Integer.parseInt((String)node.Property("Element"));
            }
            MolAtom mat = new MolAtom(n);
            boolean z = this.setAtomProperties(node, mat, xpos, ypos);
            this.id.put(node.ID(), mat);
            m.add(mat);
            if (z) {
                is3D = true;
            }
        } else if (nType.equals("ElementList")) {
            String el = null;
            if (node.hasProp("ElementList")) {
                el = (String)node.getProperty("ElementList");
            }
            // A node with GenerickList, or with no ElementList, throws.
            if (node.hasProp("GenerickList") || el == null) {
                throw new MolFormatException("GenerickLists are not supported.");
            }
            MolAtom mat;
            boolean not = false;
            String[] split = el.split(" ");
            // A leading NOT gives atom number 129 instead of 128, and the word itself is skipped.
            // "NOT 7 8" gives atom 129 with the list [7, 8]. Numbers outside 1 to 109 throw.
            if (split[0].equals("NOT")) {
                mat = new MolAtom(129);
                not = true;
            } else {
                mat = new MolAtom(128);
            }
            IntVector iv = new IntVector();
            for (int i = 0; i < split.length; ++i) {
                if (i == 0 && not) continue;
                int n = Integer.parseInt(split[i]);
                if (n < 1 || n > 109) {
                    throw new MolFormatException("unknown element in list");
                }
                iv.add(n);
            }
            mat.setList(iv.toArray());
            this.id.put(node.ID(), mat);
            is3D = this.setAtomProperties(node, mat, xpos, ypos);
            m.add(mat);
        } else if (nType.equals("ExternalConnectionPoint")) {
            CDXObject bond = node.Parent().firstChild();
            while (bond != null) {
                if (bond.Type() == 32773) {
                    if (bond.getProperty("B").equals(node.ID())) {
                        this.id.put(node.ID(), this.id.get(bond.getProperty("E")));
                        if (!inGroup) {
                            String co = (String)bond.getProperty("Order");
                            if (co == null) {
                                co = "1";
                            }
                            node.setProperty("ConnectionPointOrder", co);
                            this.connectionPoints.put(node.ID(), node);
                        }
                    } else if (bond.getProperty("E").equals(node.ID())) {
                        this.id.put(node.ID(), this.id.get(bond.getProperty("B")));
                        if (!inGroup) {
                            String co = (String)bond.getProperty("Order");
                            if (co == null) {
                                co = "1";
                            }
                            node.setProperty("ConnectionPointOrder", co);
                            this.connectionPoints.put(node.ID(), node);
                        }
                    }
                }
                bond = bond.Next();
            }
        } else if (nType.equals("Unspecified")) {
            MolAtom mat = new MolAtom(MolAtom.numOf("*"));
            boolean z = this.setAtomProperties(node, mat, xpos, ypos);
            this.id.put(node.ID(), mat);
            m.add(mat);
            if (z) {
                is3D = true;
            }
        } else if (nType.equals("GenericNickname")) {
            MolAtom mat;
            String gName;
            // The name is taken from the node's first child, whatever its type, or from the
            // GenericNickname property when there are no children. Q gives 132, A gives 131, a
            // name starting with R gives 134, and anything else gives an alias atom 136 holding
            // the name.
            CDXObject text = node.firstChild();
            if (text == null) {
                gName = (String)node.getProperty("GenericNickname");
            } else {
                gName = (String)text.getProperty("Text");
            }
            if (gName.equals("Q")) {
                mat = new MolAtom(132);
            } else if (gName.equals("A")) {
                mat = new MolAtom(131);
            } else if (gName.substring(0, 1).equals("R")) {
                mat = new MolAtom(134);
                String rn = gName.substring(1);
                // "R3" sets R-group 3, and "R'" sets R-group 1. Any other suffix that is not a
                // number leaves the R-group unset.
                try {
                    int ri = Integer.parseInt(rn);
                    mat.setRgroup(ri);
                }
                catch (NumberFormatException e) {
                    if (rn.equals("'")) {
                        mat.setRgroup(1);
                    }
                }
            } else {
                mat = new MolAtom(136);
                mat.setAliasstr(gName);
            }
            boolean z = this.setAtomProperties(node, mat, xpos, ypos);
            this.id.put(node.ID(), mat);
            m.add(mat);
            if (z) {
                is3D = true;
            }
        } else if (nType.equals("Fragment") || nType.equals("Nickname")) {
            // The inner fragment is read with inGroup true, so its connection points are only
            // aliased and not queued as attachment points. The Text of the first text child
            // becomes the superatom subscript.
            CDXObject text;
            SuperatomSgroup sg = new SuperatomSgroup(m);
            for (text = node.firstChild(); text != null && text.Type() != 32774; text = text.Next());
            sg.setSubscript((String)text.getProperty("Text"));
            CDXObject fragment = node.firstChild();
            while (fragment != null && fragment.Type() != 32771) {
                fragment = fragment.Next();
            }
            this.processFragment(fragment, m, xpos, ypos, true);
            CDXObject child = fragment.firstChild();
            SelectionMolecule sel = new SelectionMolecule();
            while (child != null) {
                if (child.Type() == 32772) {
                    sel.add((MolAtom)this.id.get(child.ID()));
                }
                child = child.Next();
            }
            // Nests existing superatom groups. One whose superatom lies in this fragment and that
            // has no parent becomes a child of sg. If its parent is larger than this fragment, for
            // example 10 atoms against 4, sg is placed between the parent and it.
            int n = m.getSgroupCount();
            for (int i = 0; i < n; ++i) {
                Sgroup sg2 = m.getSgroup(i);
                if (sg2 == sg || !(sg2 instanceof SuperatomSgroup) || !sel.contains(((SuperatomSgroup)sg2).getSuperAtom())) continue;
                if (sg2.getParentSgroup() == null) {
                    sg.addChildSgroup(sg2);
                    continue;
                }
                if (sg2.getParentSgroup().getSgroupGraph().getAtomCount() <= sel.getAtomCount()) continue;
                Sgroup np = sg2.getParentSgroup();
                np.removeChildSgroup(sg2);
                sg.addChildSgroup(sg2);
                np.addChildSgroup(sg);
            }
            // Every fragment atom is then put into sg. Connection points, which resolve to the
            // atoms they stand for, mark attachment 1 on the first such atom and attachment 2 on
            // every later one.
            child = fragment.firstChild();
            boolean first = true;
            while (child != null) {
                if (child.Type() == 32772) {
                    MolAtom sa = (MolAtom)this.id.get(child.ID());
                    m.setSgroupParent(sa, sg, true);
                    if (child.hasProp("NodeType") && ((String)child.getProperty("NodeType")).equals("ExternalConnectionPoint")) {
                        if (first) {
                            sa.setAttach(1, sg);
                            first = false;
                        } else {
                            sa.setAttach(2, sg);
                        }
                        sa.valenceCheck();
                    }
                }
                child = child.Next();
            }
            // The superatom takes the node's own position and properties before contraction.
            // Mapping the node ID to it lets outer bonds that name the node connect to the
            // superatom.
            this.setAtomProperties(node, sg.getSuperAtom(), xpos, ypos);
            sg.contract(2);
            this.id.put(node.ID(), sg.getSuperAtom());
        } else if (nType.equals("NamedAlternativeGroup")) {
            CDXObject text;
            MolAtom mat = new MolAtom(134);
            // Needs a text child. Its label without the first character is the R-group number, so
            // "R2" gives 2, and a label such as "Rx" throws NumberFormatException.
            for (text = node.firstChild(); text != null && text.Type() != 32774; text = text.Next());
            String label = (String)text.getProperty("Text");
            if (label != null && label.length() >= 2) {
                mat.setRgroup(Integer.parseInt(label.substring(1)));
            }
            this.id.put(node.ID(), mat);
            boolean z = this.setAtomProperties(node, mat, xpos, ypos);
            m.add(mat);
            if (z) {
                is3D = true;
            }
        } else if (nType.equals("MultiAttachment") || nType.equals("VariableAttachment")) {
            MulticenterSgroup sg = new MulticenterSgroup(m);
            // Attachments lists IDs of atoms already in id, so those nodes must come earlier in
            // the child order. Each listed atom joins the multicenter group, and the node ID is
            // then mapped to the group's central atom.
            String attachments = (String)node.getProperty("Attachments");
            if (attachments == null) {
                throw new MolFormatException("Missing attachments for " + nType + " group");
            }
            String[] split = attachments.split(" ");
            for (int i = 0; i < split.length; ++i) {
                MolAtom ma = (MolAtom)this.id.get(split[i]);
                if (ma == null) {
                    throw new MolFormatException("Null in attachments.");
                }
                m.setSgroupParent(ma, sg, true);
            }
            sg.addCentralAtom();
            this.id.put(node.ID(), sg.getCentralAtom());
        } else if (nType.equals("AnonymousAlternativeGroup")) {
            int grn;
            int topRn = 0;
            // find the highest R-group number used so far
            for (Object label : this.altgr.keySet()) {
                String coord = (String)this.altgr.get(label);
                // Labels whose suffix is not a number, such as "R'", count as 0. Existing labels
                // R1 and R3 make the new group R4.
                String[] split = coord.split(" ");
                String rn = split[0].substring(1);
                try {
                    grn = Integer.parseInt(rn);
                }
                catch (NumberFormatException e) {
                    grn = 0;
                }
                if (topRn >= grn) continue;
                topRn = grn;
            }
            boolean first = true;
            double right = 0.0;
            double bottom = 0.0;
            double left = 0.0;
            double top = 0.0;
            CDXObject fragment = node.firstChild();
            // The stored box is the union of the child fragments' boxes, each from BoundingBox or
            // getBoundingBox. The variables are named crosswise, but the saved order is min field
            // 0, min field 1, max field 2, max field 3, which is what isInRgroup reads.
            while (fragment != null) {
                String gb;
                if (fragment.Type() == 32771) {
                    gb = (String)fragment.getProperty("BoundingBox");
                    if (gb == null) {
                        gb = this.getBoundingBox(fragment);
                    }
                    String[] split = gb.split(" ");
                    double y = Double.parseDouble(split[0]);
                    double x = Double.parseDouble(split[1]);
                    double r = Double.parseDouble(split[2]);
                    double b = Double.parseDouble(split[3]);
                    if (first || y < left) {
                        left = y;
                    }
                    if (first || r > right) {
                        right = r;
                    }
                    if (first || x < bottom) {
                        bottom = x;
                    }
                    if (first || b > top) {
                        top = b;
                    }
                    first = false;
                }
                fragment = fragment.Next();
            }
            String boundingBox = left + " " + bottom + " " + right + " " + top;
            int cRN = ++topRn;
            MolAtom ma = new MolAtom(134);
            ma.setRgroup(cRN);
            is3D = this.setAtomProperties(node, ma, xpos, ypos);
            m.add(ma);
            this.id.put(node.ID(), ma);
            // The entry is stored before the fragments are read. Each child's box lies inside the
            // union, so processFragment's isInRgroup check files every child as a member of this
            // new R-group.
            this.altgr.put(node.ID(), "R" + cRN + " " + boundingBox);
            fragment = node.firstChild();
            while (fragment != null) {
                if (fragment.Type() == 32771) {
                    this.processFragment(fragment, m, xpos, ypos, false);
                }
                fragment = fragment.Next();
            }
            this.cleanFrags = true;
        }
        if (is3D) {
            m.setDim(3);
        }
    }

    /**
     * Copies optional node properties onto an atom: position, hydrogens, isotope, radical, charge,
     * stereo labels and query properties. The result is true only when an xyz property was
     * present. It is also used on superatoms and attachment-point atoms, with the offsets of the
     * caller.
     */
    private boolean setAtomProperties(CDXObject node, MolAtom ma, double xpos, double ypos) throws MolFormatException {
        boolean is3D = false;
        if (node.hasProp("p")) {
            String[] split = ((String)node.getProperty("p")).split(" ");
            ma.setXY(this.addCoord(Double.parseDouble(split[0]), xpos), this.addCoord(-Double.parseDouble(split[1]), ypos));
        }
        // A 3D position overwrites the 2D one. z is scaled but not shifted, because there is no z
        // offset.
        if (node.hasProp("xyz")) {
            is3D = true;
            String tmp = (String)node.getProperty("xyz");
            String[] split = tmp.split(" ");
            ma.setXYZ(this.addCoord(Double.parseDouble(split[0]), xpos), this.addCoord(-Double.parseDouble(split[1]), ypos), this.addCoord(Double.parseDouble(split[2]), 0.0));
        }
        if (node.hasProp("NumHydrogens")) {
            ma.setImplicitHcount(Integer.parseInt((String)node.getProperty("NumHydrogens")));
        }
        if (node.hasProp("Isotope")) {
            String iso = (String)node.getProperty("Isotope");
            int isoi = 0;
            try {
                isoi = Integer.parseInt(iso);
            }
            catch (NumberFormatException numberFormatException) {
            }
            if (isoi != 0) {
                ma.setMassno(isoi);
            }
        }
        if (node.hasProp("Radical")) {
            int rad = 0;
            String radical = (String)node.getProperty("Radical");
            if (radical.equals("Singlet")) {
                rad = 2;
            } else if (radical.equals("Doublet")) {
                rad = 1;
            } else if (radical.equals("Triplet")) {
                rad = 3;
            }
            // Radical is read before Charge, so this test sees the atom's charge before the node's
            // own Charge is applied.
            if (ma.getCharge() == 0) {
                ma.setRadical(rad);
            }
        }
        if (node.hasProp("Charge")) {
            ma.setCharge(Integer.parseInt((String)node.getProperty("Charge")));
        }
        if (node.hasProp("AS")) {
            String abs = (String)node.getProperty("AS");
            // S gives 16 and R gives 8, in either case. Only lowercase "u" gives 24. All three use
            // mask 24.
            if (abs.equalsIgnoreCase("S")) {
                ma.setFlags(16, 24);
            } else if (abs.equalsIgnoreCase("R")) {
                ma.setFlags(8, 24);
            } else if (abs.equals("u")) {
                ma.setFlags(24, 24);
            }
        }
        if (node.hasProp("RxnStereo")) {
            String rs = (String)node.getProperty("RxnStereo");
            // The value must match "Retension" exactly. Any other value besides Inversion resets
            // the reaction stereo to 0.
            if (rs.equals("Inversion")) {
                ma.setReactionStereo(1);
            } else if (rs.equals("Retension")) {
                ma.setReactionStereo(2);
            } else {
                ma.setReactionStereo(0);
            }
        }
        if (node.hasProp("EnhancedStereoType")) {
            String tp = (String)node.getProperty("EnhancedStereoType");
            if (tp.equals("Absolute")) {
                ma.setStereoGroupType(1);
            } else if (tp.equals("Or")) {
                ma.setStereoGroupType(2);
                // A missing or non-numeric group number becomes group 1, since Integer.parseInt
                // throws NumberFormatException on null too. A negative number throws
                // MolFormatException.
                String gn = (String)node.getProperty("EnhancedStereoGroupNum");
                try {
                    int n = Integer.parseInt(gn);
                    if (n < 0) {
                        throw new MolFormatException("negative number for stereo group");
                    }
                    ma.setStereoGroupNumber(n);
                }
                catch (NumberFormatException numberFormatException) {
                    ma.setStereoGroupNumber(1);
                }
            } else if (tp.equals("And")) {
                ma.setStereoGroupType(3);
                String gn = (String)node.getProperty("EnhancedStereoGroupNum");
                try {
                    int n = Integer.parseInt(gn);
                    if (n < 0) {
                        throw new MolFormatException("negative number for stereo group");
                    }
                    ma.setStereoGroupNumber(n);
                }
                catch (NumberFormatException numberFormatException) {
                    ma.setStereoGroupNumber(1);
                }
            } else if (tp.equals("None")) {
                ma.setStereoGroupType(0);
            }
        }
        if (node.hasProp("UnsaturatedBonds") && ((String)node.getProperty("UnsaturatedBonds")).equals("MustBePresent")) {
            ma.setQProp("u", 1);
        }
        // Both substituent counts are capped at 6 and write the same "s" property.
        // SubstituentsExactly is read later, so it wins when both are present.
        if (node.hasProp("SubstituentsUpTo")) {
            try {
                int n = Integer.parseInt((String)node.getProperty("SubstituentsUpTo"));
                if (n > 6) {
                    n = 6;
                }
                ma.setQProp("s", n);
            }
            catch (NumberFormatException numberFormatException) {
            }
        }
        if (node.hasProp("SubstituentsExactly")) {
            try {
                int n = Integer.parseInt((String)node.getProperty("SubstituentsExactly"));
                if (n > 6) {
                    n = 6;
                }
                ma.setQProp("s", n);
            }
            catch (NumberFormatException numberFormatException) {
            }
        }
        if (node.hasProp("FreeSites")) {
            try {
                int n = Integer.parseInt((String)node.getProperty("FreeSites"));
                if (n == 0) {
                    ma.setQProp("s", -2);
                } else {
                    // subtract the bonds of the parent fragment
                    CDXObject o = node.Parent().firstChild();
                    int con = 0;
                    while (o != null) {
                        if (o.Type() == 32773) {
                            ++con;
                        }
                        o = o.Next();
                    }
                    // Every bond in the parent fragment is counted, not only this atom's.
                    // FreeSites 4 in a fragment with 3 bonds gives 1, and the result is kept
                    // between 0 and 6.
                    n -= con;
                    if (n > 6) {
                        n = 6;
                    } else if (n < 0) {
                        n = 0;
                    }
                    ma.setQProp("s", n);
                }
            }
            catch (NumberFormatException numberFormatException) {
            }
        }
        if (node.hasProp("RingBondCount")) {
            String rbc = (String)node.getProperty("RingBondCount");
            // Unknown values give -1.
            int ir = -1;
            if (rbc.equals("NoRingBonds")) {
                ir = 0;
            } else if (rbc.equals("SimpleRing")) {
                ir = 2;
            } else if (rbc.equals("Fusion")) {
                ir = 3;
            } else if (rbc.equals("SpiroOrHigher")) {
                ir = 4;
            } else if (rbc.equals("AsDrawn")) {
                ir = -2;
            }
            ma.setQProp("rb", ir);
        }
        if (node.hasProp("ImplicitHydrogens")) {
            String ih = (String)node.getProperty("ImplicitHydrogens");
            if (ih.equalsIgnoreCase("true")) {
                ma.setQProp("h", 0);
            }
        }
        // The CXN_Query values are parsed with no catch, so a non-numeric value ends the whole
        // read with NumberFormatException.
        if (node.hasProp("CXN_Query_NumberOfHydrogens")) {
            ma.setQProp("H", Integer.parseInt((String)node.getProperty("CXN_Query_NumberOfHydrogens")));
        }
        if (node.hasProp("CXN_Query_Valence")) {
            ma.setValenceProp(Integer.parseInt((String)node.getProperty("CXN_Query_Valence")));
        }
        if (node.hasProp("CXN_Query_NumberOfConnections")) {
            ma.setQProp("X", Integer.parseInt((String)node.getProperty("CXN_Query_NumberOfConnections")));
        }
        if (node.hasProp("CXN_Query_NumberOfRings")) {
            ma.setQProp("R", Integer.parseInt((String)node.getProperty("CXN_Query_NumberOfRings")));
        }
        if (node.hasProp("CXN_Query_SmallestRingSize")) {
            ma.setQProp("r", Integer.parseInt((String)node.getProperty("CXN_Query_SmallestRingSize")));
        }
        return is3D;
    }

    /**
     * Reads one page into the RgMolecule's root, creating a plain Molecule root if none exists.
     * xpos and ypos shift every coordinate read below it. Tables, TLC plates and R-logic receive
     * the RgMolecule itself; the other content goes into the root.
     */
    private void processPage(CDXObject oPage, RgMolecule d, double xpos, double ypos) throws MolFormatException {
        if (d.getRoot() == null) {
            d.setRoot(new Molecule());
        }
        Molecule m = d.getRoot();
        CDXObject oBl = oPage.firstChild();
        while (oBl != null) {
            switch (oBl.Type()) {
            case 32771:
                this.processFragment(oBl, m, xpos, ypos, false);
                oBl = oBl.Next();
                break;
            case 32774:
                this.processText(oBl, m, xpos, ypos);
                oBl = oBl.Next();
                break;
            case 32770:
                this.processGroup(oBl, m, xpos, ypos, false);
                oBl = oBl.Next();
                break;
            case 32790:
                this.processTable(oBl, d, xpos, ypos);
                oBl = oBl.Next();
                break;
            case 32791:
                this.processBracketedGroup(oBl, m, xpos, ypos);
                oBl = oBl.Next();
                break;
            case 32778:
                this.processAltGroup(oBl, m, xpos, ypos);
                oBl = oBl.Next();
                break;
            case 32797:
                this.processTLCPlate(oBl, d, xpos, ypos);
                oBl = oBl.Next();
                break;
            case 32809:
                this.processRLogic(oBl, d);
                oBl = oBl.Next();
                break;
            case 32775:
                this.processGraphic(oBl, m, xpos, ypos);
                oBl = oBl.Next();
                break;
            default:
                oBl = oBl.Next();
            }
        }
    }

    /**
     * Each page inside a table gets a frame rectangle from BoundsInParent, and its contents are
     * shifted to that rectangle's first corner. A page without BoundsInParent is read at offset
     * (0, 0).
     */
    private void processTable(CDXObject oTab, RgMolecule d, double xpos, double ypos) throws MolFormatException {
        CDXObject oObec = oTab.firstChild();
        while (oObec != null) {
            switch (oObec.Type()) {
            case 32769: {
                double x = 0.0;
                double y = 0.0;
                if (oObec.hasProp("BoundsInParent")) {
                    String gb = (String)oObec.getProperty("BoundsInParent");
                    String[] split = gb.split(" ");
                    x = this.addCoord(Double.parseDouble(split[0]), xpos);
                    y = this.addCoord(-Double.parseDouble(split[1]), ypos);
                    MPoint p1 = new MPoint(x, y);
                    MPoint p2 = new MPoint(this.addCoord(Double.parseDouble(split[2]), xpos), this.addCoord(-Double.parseDouble(split[3]), ypos));
                    MRectangle rect = new MRectangle(p1, p2);
                    d.getDocument().addObject(rect);
                }
                this.processPage(oObec, d, x, y);
                oObec = oObec.Next();
                break;
            }
            default: {
                oObec = oObec.Next();
            }
            }
        }
    }

    /**
     * Walks nested bracketed groups first, then records this group with its object count for the
     * later sorted pass in readMol. Only groups with BracketedObjectIDs are recorded. The group
     * needs at least two bracket-attachment children (type 32792) whose graphics were registered
     * in preprocessing, since gr[0] and gr[1] are read.
     */
    private void processBracketedGroup(CDXObject oGrp, Molecule m, double xpos, double ypos) throws MolFormatException {
        CDXObject oBl = oGrp.firstChild();
        while (oBl != null) {
            switch (oBl.Type()) {
            case 32791: {
                this.processBracketedGroup(oBl, m, xpos, ypos);
                oBl = oBl.Next();
                break;
            }
            default: {
                oBl = oBl.Next();
            }
            }
        }
        String bi = (String)oGrp.getProperty("BracketedObjectIDs");
        if (bi != null) {
            String[] ids = bi.split(" ");
            this.sgANum[this.sgNumber] = ids.length;
            this.bracketedGroup[this.sgNumber] = oGrp;
            ++this.sgNumber;
        }
        CDXObject oGr = oGrp.firstChild();
        CDXObject[] gr = new CDXObject[2];
        int c = 0;
        while (oGr != null) {
            if (oGr.Type() == 32792) {
                String bt = (String)oGr.getProperty("GraphicID");
                gr[c] = (CDXObject)this.graphics.get(bt);
                ++c;
                if (c == 2) break;
            }
            oGr = oGr.Next();
        }
        String ttt = (String)gr[0].getProperty("BoundingBox");
        String[] sp1 = ttt.split(" ");
        DPoint3 mts = new DPoint3(this.addCoord(Double.parseDouble(sp1[0]), xpos), this.addCoord(-Double.parseDouble(sp1[1]), ypos), 0.0);
        DPoint3 mte = new DPoint3(this.addCoord(Double.parseDouble(sp1[2]), xpos), this.addCoord(-Double.parseDouble(sp1[3]), ypos), 0.0);
        double l1 = (mts.x - mte.x) * (mts.x - mte.x) + (mts.y - mte.y) * (mts.y - mte.y);
        ttt = (String)gr[1].getProperty("BoundingBox");
        String[] sp2 = ttt.split(" ");
        DPoint3 mes = new DPoint3(this.addCoord(Double.parseDouble(sp2[0]), xpos), this.addCoord(-Double.parseDouble(sp2[1]), ypos), 0.0);
        DPoint3 meb = new DPoint3(this.addCoord(Double.parseDouble(sp2[2]), xpos), this.addCoord(-Double.parseDouble(sp2[3]), ypos), 0.0);
        double l2 = (mes.x - meb.x) * (mes.x - meb.x) + (mes.y - meb.y) * (mes.y - meb.y);
        if (l1 - l2 > 0.01) {
        }
    }

    /**
     * Turns a recorded bracketed group into an S-group once all atoms exist. BracketUsage selects
     * the kind: a missing value means Generic, and an unknown value gets the same group as
     * Anypolymer. The group adopts existing top-level groups inside it, takes the bracketed atoms,
     * and gets its brackets drawn.
     */
    private void postprocessBracketedGroup(CDXObject oGrp, Molecule m, double xpos, double ypos) {
        Object sg;
        String t = (String)oGrp.getProperty("BracketUsage");
        if (t == null) {
            t = "Generic";
        }
        if (t.equals("SRU")) {
            sg = new RepeatingUnitSgroup(m, 2);
        } else if (t.equals("Monomer")) {
            sg = new RepeatingUnitSgroup(m, 3);
        } else if (t.equals("Mer")) {
            sg = new RepeatingUnitSgroup(m, 4);
        } else if (t.equals("Copolymer")) {
            sg = new RepeatingUnitSgroup(m, 5);
        } else if (t.equals("CopolymerAlternating")) {
            sg = new RepeatingUnitSgroup(m, 5);
            ((Sgroup)sg).setSubType(1);
        } else if (t.equals("CopolymerRandom")) {
            sg = new RepeatingUnitSgroup(m, 5);
            ((Sgroup)sg).setSubType(2);
        } else if (t.equals("CopolymerBlock")) {
            sg = new RepeatingUnitSgroup(m, 5);
            ((Sgroup)sg).setSubType(3);
        } else if (t.equals("Crosslink")) {
            sg = new RepeatingUnitSgroup(m, 6);
        } else if (t.equals("Graft")) {
            sg = new RepeatingUnitSgroup(m, 15);
        } else if (t.equals("Modification")) {
            sg = new RepeatingUnitSgroup(m, 7);
        } else if (t.equals("Component")) {
            sg = new Sgroup(m, 13);
        } else if (t.equals("MixtureOrdered")) {
            sg = new Sgroup(m, 9);
        } else if (t.equals("MixtureUnordered")) {
            sg = new Sgroup(m, 8);
        } else if (t.equals("MultipleGroup")) {
            sg = new MultipleSgroup(m, false);
        } else if (t.equals("Generic")) {
            sg = new Sgroup(m, 12);
        } else if (t.equals("Anypolymer")) {
            sg = new RepeatingUnitSgroup(m, 11);
        } else {
            sg = new RepeatingUnitSgroup(m, 11);
        }
        // Only bracketed IDs that resolve to atoms are selected; bonds and other objects are
        // skipped.
        String bi = (String)oGrp.getProperty("BracketedObjectIDs");
        String[] sp = bi.split(" ");
        SelectionMolecule selBlock = new SelectionMolecule();
        for (int i = 0; i < sp.length; ++i) {
            Object o = this.id.get(sp[i]);
            if (!(o instanceof MolAtom)) continue;
            selBlock.add((MolAtom)o);
        }
        // Because readMol handles groups in ascending size, inner groups already exist here. Any
        // top-level superatom group whose superatom is selected, and any group whose whole graph
        // is selected, becomes a child of the new group.
        int sgNum = m.getSgroupCount();
        for (int i = 0; i < sgNum; ++i) {
            Sgroup sgr = m.getSgroup(i);
            if (sgr == sg) continue;
            if (sgr instanceof SuperatomSgroup && selBlock.contains(((SuperatomSgroup)sgr).getSuperAtom())) {
                if (sgr.getParentSgroup() != null) continue;
                ((Sgroup)sg).addChildSgroup(sgr);
                continue;
            }
            if (!selBlock.contains(sgr.getSgroupGraph()) || sgr.getParentSgroup() != null) continue;
            ((Sgroup)sg).addChildSgroup(sgr);
        }
        for (int i = 0; i < sp.length; ++i) {
            Object o = this.id.get(sp[i]);
            if (!(o instanceof MolAtom)) continue;
            MolAtom ma = (MolAtom)o;
            m.setSgroupParent(ma, (Sgroup)sg, true);
        }
        String ptg = null;
        if (sg instanceof RepeatingUnitSgroup) {
            RepeatingUnitSgroup ruSg = (RepeatingUnitSgroup)sg;
            MolBond[] bcr = new MolBond[4];
            int d = 0;
            CDXObject _oGrp = oGrp.firstChild();
            while (_oGrp != null) {
                if (_oGrp.Type() == 32792) {
                    CDXObject oc = _oGrp.firstChild();
                    // the k-th bracket attachment fills slots k, k + 2
                    int init = d;
                    oc = _oGrp.firstChild();
                    while (oc != null) {
                        if (oc.Type() == 32793 && init < 4) {
                            bcr[init] = (MolBond)this.id.get((String)oc.getProperty("BondID"));
                            init += 2;
                        }
                        oc = oc.Next();
                    }
                    ++d;
                }
                _oGrp = _oGrp.Next();
            }
            // The correspondence is set only when all four slots are filled.
            boolean setCorr = true;
            for (int i = 0; i < bcr.length; ++i) {
                if (bcr[i] != null) continue;
                setCorr = false;
                break;
            }
            if (setCorr) {
                ruSg.setBondCorrespondence(bcr);
            }
            if ((ptg = (String)oGrp.getProperty("PolymerFlipType")) != null && ptg.equalsIgnoreCase("Flip")) {
                ruSg.setFlipped(true);
            }
            ((RepeatingUnitSgroup)sg).addStarAtoms();
            if ((ptg = (String)oGrp.getProperty("SRULabel")) != null) {
                ((Sgroup)sg).setSubscript(ptg);
            }
        } else if (sg instanceof MultipleSgroup) {
            // For a multiple group, every bracketed ID must resolve to an atom. RepeatCount is
            // required; a value of 0 leaves the multiplier unchanged, and a fractional value is
            // truncated.
            for (int i = 0; i < sp.length; ++i) {
                MolAtom ma = (MolAtom)this.id.get(sp[i]);
                ((MultipleSgroup)sg).setRepeatingUnitAtom(ma, true);
            }
            String ms = (String)oGrp.getProperty("RepeatCount");
            double mst = Double.parseDouble(ms);
            if (mst != 0.0) {
                ((MultipleSgroup)sg).setMultiplier((int)mst);
            }
        }
        // ComponentOrder "2" gives the subscript "c2", replacing any SRULabel subscript set above.
        if ((ptg = (String)oGrp.getProperty("ComponentOrder")) != null) {
            ((Sgroup)sg).setSubscript("c" + ptg);
        }
        if ((ptg = (String)oGrp.getProperty("PolymerRepeatPattern")) != null) {
            if (ptg.equals("EitherUnknown")) {
                ((Sgroup)sg).setConnectivity(0);
            } else if (ptg.equals("HeadToHead")) {
                ((Sgroup)sg).setConnectivity(1);
            } else {
                ((Sgroup)sg).setConnectivity(2);
            }
        } else {
            ((Sgroup)sg).setConnectivity(2);
        }
        // Every two bracket attachments, in child order, make one bracket. An odd attachment left
        // over draws nothing.
        int c = 0;
        String[] gt = new String[2];
        CDXObject oGr = oGrp.firstChild();
        while (oGr != null) {
            if (oGr.Type() == 32792) {
                gt[c] = (String)oGr.getProperty("GraphicID");
                ++c;
                if (c == 2) {
                    c = 0;
                    this.addBracket(gt, m, (Sgroup)sg, xpos, ypos);
                }
            }
            oGr = oGr.Next();
        }
    }

    /**
     * Collects reactants, products, atom maps and arrow IDs from a step. Only the first step that
     * lists reactants is recorded; a later one sets grapArrows and returns at once. A step without
     * reactants skips that check and still appends its products, maps and arrows.
     */
    private void processStep(CDXObject oStep, Molecule m) throws MolFormatException {
        if (this.reactionArrows == null) {
            this.reactionArrows = new Vector<String>();
        }
        String tmpReact = (String)oStep.getProperty("ReactionStepReactants");
        int init = 0;
        int ii = 0;
        if (tmpReact != null) {
            // only the first step is read as a reaction
            if (this.stepNum != 0) {
                this.grapArrows = true;
                ++this.stepNum;
                return;
            }
            ++this.stepNum;
            String[] split = tmpReact.trim().split(" ");
            init = 0;
            if (this.reactants == null) {
                this.reactants = new int[split.length];
            } else {
                init = this.reactants.length;
                int[] tmpRnum = (int[])this.reactants.clone();
                this.reactants = new int[init + split.length];
                for (int i = 0; i < tmpRnum.length; ++i) {
                    this.reactants[i] = tmpRnum[i];
                }
            }
            // Values are appended after any already stored. Each must be an integer ID, or parsing
            // throws.
            for (ii = init; ii < init + split.length; ++ii) {
                this.reactants[ii] = Integer.parseInt(split[ii - init]);
            }
        }
        String tmpProd = (String)oStep.getProperty("ReactionStepProducts");
        if (tmpProd != null) {
            String[] split = tmpProd.trim().split(" ");
            init = 0;
            if (this.products == null) {
                this.products = new int[split.length];
            } else {
                init = this.products.length;
                int[] tmpPnum = (int[])this.products.clone();
                this.products = new int[init + split.length];
                for (int i = 0; i < tmpPnum.length; ++i) {
                    this.products[i] = tmpPnum[i];
                }
            }
            for (ii = init; ii < init + split.length; ++ii) {
                this.products[ii] = Integer.parseInt(split[ii - init]);
            }
        }
        String tmpAm = (String)oStep.getProperty("ReactionStepAtomMap");
        if (tmpAm != null) {
            String[] split = tmpAm.trim().split(" ");
            init = 0;
            if (this.atomMapP == null) {
                this.atomMapP = new int[split.length / 2];
                this.atomMapR = new int[split.length / 2];
            } else {
                init = this.atomMapP.length;
                int[] tmpPam = (int[])this.atomMapP.clone();
                int[] tmpRam = (int[])this.atomMapR.clone();
                this.atomMapP = new int[split.length / 2 + tmpPam.length];
                this.atomMapR = new int[split.length / 2 + tmpPam.length];
                for (int i = 0; i < tmpPam.length; ++i) {
                    this.atomMapP[i] = tmpPam[i];
                    this.atomMapR[i] = tmpRam[i];
                }
            }
            // The map string is read in pairs. "5 12 6 13" gives atomMapP [5, 6] and atomMapR [12,
            // 13]. With an odd count, the last value is ignored.
            for (ii = init; ii < init + split.length / 2; ++ii) {
                this.atomMapP[ii] = Integer.parseInt(split[2 * (ii - init)]);
                this.atomMapR[ii] = Integer.parseInt(split[1 + 2 * (ii - init)]);
            }
        }
        String arr = (String)oStep.getProperty("ReactionStepArrows");
        if (arr != null) {
            String[] split = arr.trim().split(" ");
            for (String string : split) {
                this.reactionArrows.add(string);
            }
        }
    }

    /**
     * Only step children of a scheme are read. Each goes to processStep in child order.
     */
    private void processScheme(CDXObject oScheme, Molecule m) throws MolFormatException {
        if (this.reactionArrows == null) {
            this.reactionArrows = new Vector<String>();
        }
        CDXObject oObec = oScheme.firstChild();
        while (oObec != null) {
            switch (oObec.Type()) {
            case 32782: {
                this.processStep(oObec, m);
                oObec = oObec.Next();
                break;
            }
            default: {
                oObec = oObec.Next();
            }
            }
        }
    }

    /**
     * Reads a fragment's nodes, bonds and graphics into the right molecule. That is a new R-group
     * member if its box lies inside a recorded alternative group, a new reaction component if the
     * first step lists it, and m otherwise. Afterwards it adds attachment points and explicit
     * hydrogens and applies link counts and ligand order.
     */
    private void processFragment(CDXObject oFragment, Molecule m, double xpos, double ypos, boolean inGroup) throws MolFormatException {
        // isInRgroup needs a BoundingBox, so one is computed from the node positions when the
        // fragment has none.
        if (!oFragment.hasProp("BoundingBox")) {
            oFragment.setProperty("BoundingBox", this.getBoundingBox(oFragment));
        }
        Molecule internalFrag = m;
        boolean agrr = false;
        int rn = -1;
        int isProd = -1;
        if (!this.altgr.isEmpty() && (rn = this.isInRgroup(oFragment)) >= 0) {
            internalFrag = new Molecule();
            agrr = true;
        } else if (!this.grapArrows && this.reactants != null && this.products != null) {
            isProd = -1;
            int fa = Integer.parseInt(oFragment.ID());
            for (int j = 0; j < this.reactants.length; ++j) {
                if (this.reactants[j] != fa) continue;
                isProd = 0;
                internalFrag = new Molecule();
            }
            for (int j = 0; j < this.products.length; ++j) {
                if (this.products[j] != fa) continue;
                isProd = 1;
                internalFrag = new Molecule();
            }
        }
        // Children are handled in order. A bond whose ends are not registered yet, and cannot be
        // resolved through connection points, throws.
        CDXObject oBl = oFragment.firstChild();
        while (oBl != null) {
            switch (oBl.Type()) {
            case 32772: {
                this.processNode(oBl, internalFrag, xpos, ypos, inGroup);
                oBl = oBl.Next();
                break;
            }
            case 32773: {
                this.processBond(oBl, internalFrag, inGroup);
                oBl = oBl.Next();
                break;
            }
            case 32775: {
                this.processGraphic(oBl, internalFrag, xpos, ypos);
                oBl = oBl.Next();
                break;
            }
            default: {
                oBl = oBl.Next();
            }
            }
        }
        // A member fragment is added as R-group rn of the RgMolecule that holds m, so m's parent
        // must be an RgMolecule.
        if (agrr) {
            if (!(m.getParent() instanceof RgMolecule)) {
                throw new MolFormatException("importig rgroup to a non RgMolecule");
            }
            ((RgMolecule)m.getParent()).addRgroup(rn, internalFrag);
        }
        // isProd 0 adds a reactant and 1 adds a product. Both require m to be a reaction.
        if (isProd != -1) {
            if (!(m instanceof RxnMolecule)) {
                throw new MolFormatException("reading reaction into non reaction molecule.");
            }
            ((RxnMolecule)m).addComponent(internalFrag, isProd);
        }
        if (!inGroup) {
            MolAtom ma;
            MolAtom aCp;
            String order;
            int k;
            String[] split;
            CDXObject cP;
            // With ConnectionOrder "12 15", the atom standing for point 12 gets attachment point 1
            // and the atom for 15 gets point 2. The order k comes from each point's
            // ConnectionPointOrder, and a non-numeric value becomes 1. Each listed ID must be
            // queued in connectionPoints.
            String co = (String)oFragment.getProperty("ConnectionOrder");
            if (co != null) {
                split = co.split(" ");
                for (int j = 0; j < split.length; ++j) {
                    ma = (MolAtom)this.id.get(split[j]);
                    cP = (CDXObject)this.connectionPoints.get(split[j]);
                    order = (String)cP.getProperty("ConnectionPointOrder");
                    k = 1;
                    try {
                        k = Integer.parseInt(order);
                    }
                    catch (NumberFormatException numberFormatException) {}
                    aCp = ma.addRgroupAttachmentPoint(j + 1, k);
                    this.setAtomProperties(cP, aCp, xpos, ypos);
                }
                this.connectionPoints.clear();
            }
            // Without ConnectionOrder, every queued point becomes attachment point 1. Clearing the
            // map keeps the points from being applied again to the next fragment.
            if (!this.connectionPoints.isEmpty()) {
                Iterator<?> iter = this.connectionPoints.keySet().iterator();
                while (iter.hasNext()) {
                    String key = (String)iter.next();
                    cP = (CDXObject)this.connectionPoints.get(key);
                    ma = (MolAtom)this.id.get(key);
                    order = (String)cP.getProperty("ConnectionPointOrder");
                    k = 1;
                    try {
                        k = Integer.parseInt(order);
                    }
                    catch (NumberFormatException numberFormatException) {}
                    aCp = ma.addRgroupAttachmentPoint(1, k);
                    this.setAtomProperties(cP, aCp, xpos, ypos);
                }
                this.connectionPoints.clear();
            }
        }
        // This runs after all bonds exist, because it needs bond counts, hydrogen neighbours and
        // ligand bonds. HDash and HDot add an explicit hydrogen and flag the first bond to a
        // hydrogen with 32 or 16 under mask 48.
        CDXObject node = oFragment.firstChild();
        while (node != null) {
            if (node.Type() == 32772) {
                Object o = this.id.get(node.ID());
                if (o instanceof MolAtom) {
                    MolAtom ma = (MolAtom)o;
                    if (node.hasProp("HDash") && Boolean.parseBoolean((String)node.getProperty("HDash"))) {
                        internalFrag.addExplicitHydrogens(0, new MolAtom[]{ma});
                        for (int n = ma.getBondCount(), order = 0; order < n; ++order) {
                            MolBond mh = ma.getBond(order);
                            if (mh.getOtherAtom(ma).getAtno() != 1) continue;
                            mh.setFlags(32, 48);
                            break;
                        }
                    }
                    if (node.hasProp("HDot") && Boolean.parseBoolean((String)node.getProperty("HDot"))) {
                        internalFrag.addExplicitHydrogens(0, new MolAtom[]{ma});
                        for (int n = ma.getBondCount(), i = 0; i < n; ++i) {
                            MolBond mh = ma.getBond(i);
                            if (mh.getOtherAtom(ma).getAtno() != 1) continue;
                            mh.setFlags(16, 48);
                            break;
                        }
                    }
                    if (node.hasProp("LinkCountLow") || node.hasProp("LinkCountHigh")) {
                        // A missing link count stays 1, so only LinkCountHigh 3 gives a range of 1
                        // to 3.
                        int lcl = 1;
                        int lch = 1;
                        try {
                            lcl = Integer.parseInt((String)node.getProperty("LinkCountLow"));
                        }
                        catch (NumberFormatException numberFormatException) {
                        }
                        catch (NullPointerException ne) {
                        }
                        try {
                            lch = Integer.parseInt((String)node.getProperty("LinkCountHigh"));
                        }
                        catch (NumberFormatException numberFormatException) {
                        }
                        catch (NullPointerException ne) {
                        }
                        ma.setMinRepetitions(lcl);
                        ma.setMaxRepetitions(lch);
                        ma.setLinkNodeDefaultOuters();
                    }
                    if (node.hasProp("NodeType") && ((String)node.getProperty("NodeType")).equals("NamedAlternativeGroup")) {
                        MolAtom ra = (MolAtom)this.id.get(node.ID());
                        // BondOrdering lists bond IDs. The atom across bond i becomes ligand i + 1
                        // of the R-group atom.
                        String bo = (String)node.getProperty("BondOrdering");
                        if (bo != null) {
                            String[] split = bo.split(" ");
                            int i = 0;
                            while (i < split.length) {
                                MolBond tmp = (MolBond)this.id.get(split[i]);
                                ra.setLigandOrder(i + 1, tmp.getOtherAtom(ra));
                                ++i;
                            }
                        }
                    }
                }
            }
            node = node.Next();
        }
        for (int i = 0; i < m.getAtomCount(); ++i) {
            int chiralIndex;
            int flags = m.getAtom(i).getFlags() & 0x18;
            if (flags != (chiralIndex = m.getChirality(i) & 0x18)) continue;
        }
    }

    /**
     * Returns the R-group number of an alternative group whose box contains the fragment's box, 0
     * for a non-numeric label, or -1 if none does. Boxes are compared with y negated. Group "0 0
     * 100 100" contains fragment "10 10 50 50". HashMap iteration order is unspecified, so when
     * boxes overlap, which match is found first is not fixed.
     */
    private int isInRgroup(CDXObject frag) {
        Set<?> keys = this.altgr.keySet();
        Iterator<?> iter = keys.iterator();
        while (iter.hasNext()) {
            String key = (String)iter.next();
            String coord = (String)this.altgr.get(key);
            String[] split = coord.split(" ");
            String label = split[0];
            double xmin = Double.parseDouble(split[1]);
            double ymin = -Double.parseDouble(split[2]);
            double xmax = Double.parseDouble(split[3]);
            double ymax = -Double.parseDouble(split[4]);
            String gb = (String)frag.getProperty("BoundingBox");
            split = gb.split(" ");
            double frx = Double.parseDouble(split[0]);
            double fry = -Double.parseDouble(split[1]);
            double frx1 = Double.parseDouble(split[2]);
            double fry1 = -Double.parseDouble(split[3]);
            String number = label.substring(1);
            if (xmin > frx || ymin < fry || ymax > fry1 || xmax < frx1) continue;
            try {
                int n = Integer.parseInt(number);
                return n;
            }
            catch (NumberFormatException e) {
                return 0;
            }
        }
        return -1;
    }

    /**
     * Adds a text box built from BoundingBox, with each run turned into a "{...}" style prefix
     * followed by its characters. A "+" is dropped in reaction mode, where it only joins
     * components.
     */
    private void processText(CDXObject oText, Molecule m, double xpos, double ypos) {
        MDocument cont = m.getDocument();
        if (cont == null) {
            cont = new MDocument(m);
        }
        MTextBox txt = new MTextBox();
        String style = (String)oText.getProperty("BoundingBox");
        String[] split = style.split(" ");
        double x1 = this.addCoord(Double.parseDouble(split[0]), xpos);
        double y1 = this.addCoord(-Double.parseDouble(split[1]), ypos);
        double x2 = this.addCoord(Double.parseDouble(split[2]), xpos);
        double y2 = this.addCoord(-Double.parseDouble(split[3]), ypos);
        String str = (String)oText.getProperty("Text");
        if (str.equals("+") && !this.grapArrows) {
            return;
        }
        txt.setCorners(new MPoint(x1, y1), new MPoint(x2, y2));
        if (oText.hasProp("RotationAngle")) {
            // stored as fixed point degrees
            double angle = Double.parseDouble((String)oText.getProperty("RotationAngle"));
            // For example, 5898240 / 65536 = 90, negated to -90 degrees before being converted to
            // radians.
            angle = -angle / 65536.0;
            CTransform3D t = new CTransform3D();
            t.setRotation(1.0, 1.0, 1.0, Math.toRadians(angle));
            DPoint3 p0 = new DPoint3();
            txt.calcCenter(p0, null);
            t.setRotationCenter(p0);
            txt.transform(t, 0, null);
        }
        txt.setAutoSize(true);
        CDXObject run = oText.firstChild();
        StringBuffer content = new StringBuffer();
        int charstart = 0;
        boolean bold = false;
        boolean italic = false;
        boolean sub = false;
        boolean sup = false;
        while (run != null) {
            StringBuffer sbuf;
            // Only children of type 258 are runs. Style prefixes are emitted only on change, so
            // the sub, sup, bold and italic flags carry over from one run to the next.
            if (run.Type() != 258) {
                run = run.Next();
                continue;
            }
            try {
                sbuf = new StringBuffer("{");
                String font = (String)run.getProperty("face");
                if (font == null || font.equals("")) {
                    font = "0";
                }
                int t = Integer.parseInt(font);
                if ((t & 0x20) != 0) {
                    if (!sub) {
                        sbuf.append("subL=-1,");
                        sbuf.append("scale=0.7,");
                        sbuf.append("dy=-0.4,");
                        sub = true;
                    }
                } else if (sub) {
                    sbuf.append("subL=0,");
                    sbuf.append("scale=1,");
                    sub = false;
                }
                if ((t & 0x40) != 0) {
                    if (!sup) {
                        sbuf.append("subL=1,");
                        sbuf.append("scale=0.7,");
                        sbuf.append("dy=0.6,");
                        sup = true;
                    }
                } else if (sup) {
                    sbuf.append("subL=0,");
                    sbuf.append("scale=1,");
                    sup = false;
                }
                if ((t & 1) != 0) {
                    sbuf.append("bold,");
                    bold = true;
                } else if (bold) {
                    sbuf.append("nobold,");
                    bold = false;
                }
                if ((t & 2) != 0) {
                    sbuf.append("italic,");
                    italic = true;
                } else if (italic) {
                    sbuf.append("noitalic,");
                    italic = false;
                }
                String tfont = (String)run.getProperty("font");
                CDXObject font1 = (CDXObject)this.fonts.get(tfont);
                String fn = "SansSerif";
                if (font1 != null) {
                    fn = (String)font1.getProperty("name");
                }
                sbuf.append("font=" + fn + ",");
                // Document-form sizes are divided by 20, so a size of 240 gives 12. Other sizes
                // are used as they are.
                double fs = this.fromCDX ? Double.parseDouble((String)run.getProperty("size")) / 20.0 : Double.parseDouble((String)run.getProperty("size"));
                sbuf.append("size=" + fs + ",");
                String ch = (String)run.getProperty("color");
                if (ch == null || ch.equals("")) {
                    ch = "0";
                }
                int ti = Integer.parseInt(ch);
                // getRGB returns ARGB, so an opaque red gives "ffff0000". Dropping the first two
                // hex digits removes the alpha and leaves "ff0000".
                t = this.color[ti].getRGB();
                ch = Integer.toHexString(t);
                ch = ch.substring(2, ch.length());
                sbuf.append("fg=#" + ch + "}");
                if (this.fromCDX) {
                    // runs are given by start offsets into the whole text
                    int charend;
                    String t1;
                    // Each run ends where the next child's charstart begins, or at the end of the
                    // text for the last child. For example, "H2O" with runs starting at 0, 1 and 2
                    // gives "H", "2" and "O".
                    if (run.Next() != null) {
                        t1 = (String)run.Next().getProperty("charstart");
                    } else {
                        t1 = Integer.toString(str.length());
                    }
                    charend = Integer.parseInt(t1);
                    t1 = str.substring(charstart, charend);
                    charstart = charend;
                    content.append(sbuf.toString() + t1);
                } else {
                    String t1 = (String)run.getProperty("Text");
                    content.append(sbuf.toString() + t1);
                }
            }
            catch (NumberFormatException e) {
                e.printStackTrace();
            }
            run = run.Next();
        }
        String justification = (String)oText.getProperty("Justification");
        if (justification != null) {
            txt.setAttribute("halign", justification);
        }
        txt.setAttribute("text", content.toString());
        cont.addObject(txt);
    }

    /**
     * Prints an object and then all its descendants, depth first, to stderr.
     */
    private void printToErr(CDXObject obj) {
        System.err.println(obj.toString());
        CDXObject o1 = obj.firstChild();
        while (o1 != null) {
            this.printToErr(o1);
            o1 = o1.Next();
        }
    }

    /**
     * Entry point. It wraps mb in an RgMolecule unless it already is one, reads scale, title,
     * comment, fonts and colors from the root, preprocesses, and then reads the pages. After that
     * it sets atom maps, builds bracketed groups smallest first, and may arrange components. It
     * returns false for a null root, and otherwise whether the document ended up non-empty.
     */
    public boolean readMol(CDXObject root, Molecule mb) throws MolFormatException {
        if (root == null) {
            return false;
        }
        Molecule m = null;
        RgMolecule d;
        if (mb instanceof RgMolecule) {
            d = (RgMolecule)mb;
            m = d;
        } else {
            d = new RgMolecule();
            d.setRoot(mb);
            m = d;
        }
        if (m.getDocument() == null) {
            new MDocument(m);
        }
        if (root.hasProp("FromCDX")) {
            this.fromCDX = true;
        }
        double bondLength = 1966080.0;
        double mbl = 1.54;
        if (root.hasProp("BondLength")) {
            bondLength = Double.parseDouble((String)root.Prop("BondLength"));
        }
        // scale so that the document's bond length becomes 1.54
        this.cdxUnitsToMarvin = mbl / bondLength;
        String molTitle = (String)root.getProperty("Name");
        if (molTitle != null) {
            m.setName(molTitle);
        }
        String cmnt = (String)root.getProperty("Comment");
        if (cmnt != null) {
            m.setComment(cmnt);
        }
        String tst = (String)root.getProperty("LineWidth");
        if (tst != null) {
            this.lineWidth = Double.parseDouble(tst);
        }
        tst = null;
        CDXObject fontTable = null;
        if (this.fromCDX) {
            fontTable = (CDXObject)root.getProperty("fonttable");
        } else {
            // In the other form, the font table is the first root child of type 256.
            for (fontTable = root.firstChild(); fontTable != null && fontTable.Type() != 256; fontTable = fontTable.Next());
        }
        if (fontTable != null) {
            CDXObject ft = fontTable.firstChild();
            while (ft != null) {
                this.fonts.put(ft.ID(), ft);
                ft = ft.Next();
            }
            ft = null;
        }
        CDXObject colorTable = null;
        if (this.fromCDX) {
            this.color = (Color[])root.getProperty("colors");
        } else {
            // In the other form, the color table must be a root child of type 768. Index 0 is
            // black and index 1 is white, and the table's type-769 entries follow from index 2.
            // Their r, g and b values are floats in the range 0 to 1.
            for (colorTable = root.firstChild(); colorTable != null && colorTable.Type() != 768; colorTable = colorTable.Next());
            int numColor = 0;
            CDXObject ct = colorTable.firstChild();
            while (ct != null) {
                ++numColor;
                ct = ct.Next();
            }
            ct = colorTable.firstChild();
            this.color = new Color[numColor + 1];
            this.color[0] = Color.black;
            this.color[1] = Color.white;
            int i = 2;
            while (ct != null) {
                if (ct.Type() == 769) {
                    String red = (String)ct.getProperty("r");
                    String green = (String)ct.getProperty("g");
                    String blue = (String)ct.getProperty("b");
                    this.color[i++] = new Color(Float.parseFloat(red), Float.parseFloat(green), Float.parseFloat(blue));
                }
                ct = ct.Next();
            }
            ct = null;
        }
        this.preprocessCDX(root, m, 0.0, 0.0);
        if (m instanceof RgMolecule) {
            RgMolecule drgMol = (RgMolecule)m;
            Molecule root1 = (Molecule)drgMol.getRoot();
            // A single reaction step with no extra arrows replaces a non-reaction root with a new
            // reaction before any page is read. processFragment can then add components to it.
            if (!this.grapArrows && this.stepNum == 1 && !(root1 instanceof RxnMolecule)) {
                drgMol.setRoot(new RxnMolecule());
            }
        }
        CDXObject oPage = root.firstChild();
        while (oPage != null) {
            switch (oPage.Type()) {
            case 32769: {
                this.processPage(oPage, d, 0.0, 0.0);
                oPage = oPage.Next();
                break;
            }
            default: {
                oPage = oPage.Next();
            }
            }
        }
        // Maps are set after all pages, because both atoms of every pair must already be
        // registered in id.
        if (!this.grapArrows && this.atomMapP != null) {
            for (int i = 0; i < this.atomMapP.length; ++i) {
                MolAtom tmpirst = (MolAtom)this.id.get(Integer.toString(this.atomMapP[i]));
                MolAtom tmpSecond = (MolAtom)this.id.get(Integer.toString(this.atomMapR[i]));
                tmpirst.setAtomMap(i + 1);
                tmpSecond.setAtomMap(i + 1);
            }
        }
        // sort bracketed groups by size so inner groups are processed first
        boolean order = true;
        // A bubble sort on object counts. Counts [5, 2, 3] become [2, 3, 5], with the group array
        // swapped in step so the entries stay paired.
        while (order) {
            order = false;
            for (int i = 1; i < this.sgNumber; ++i) {
                if (this.sgANum[i - 1] <= this.sgANum[i]) continue;
                order = true;
                int tmp = this.sgANum[i];
                this.sgANum[i] = this.sgANum[i - 1];
                this.sgANum[i - 1] = tmp;
                CDXObject tmpO = this.bracketedGroup[i];
                this.bracketedGroup[i] = this.bracketedGroup[i - 1];
                this.bracketedGroup[i - 1] = tmpO;
            }
        }
        // Brackets are placed with offset (0, 0), whatever page or table the group came from.
        for (int i = 0; i < this.sgNumber; ++i) {
            this.postprocessBracketedGroup(this.bracketedGroup[i], m, 0.0, 0.0);
        }
        // Anonymous alternative groups add their fragments without any layout, so the components
        // are rearranged here.
        if (this.cleanFrags) {
            CleanUtil.arrangeComponents(m);
        }
        return !m.getDocument().isEmpty();
    }

    /**
     * First pass over the root: only page children are preprocessed.
     */
    private void preprocessCDX(CDXObject root, Molecule m, double xpos, double ypos) throws MolFormatException {
        CDXObject oPage = root.firstChild();
        while (oPage != null) {
            switch (oPage.Type()) {
            case 32769: {
                this.preprocessPage(oPage, m, xpos, ypos);
                oPage = oPage.Next();
                break;
            }
            default: {
                oPage = oPage.Next();
            }
            }
        }
    }

    /**
     * Unlike the main pass, this also handles schemes and bare steps, so the reaction arrays are
     * complete before any fragment is read.
     */
    private void preprocessPage(CDXObject page, Molecule m, double xpos, double ypos) throws MolFormatException {
        CDXObject oBl = page.firstChild();
        while (oBl != null) {
            switch (oBl.Type()) {
            case 32771:
                this.preprocessFragment(oBl, m, xpos, ypos);
                break;
            case 32781:
                this.processScheme(oBl, m);
                break;
            case 32775:
                this.preprocessGraphic(oBl, m);
                break;
            case 32770:
                this.preprocessGroup(oBl, m, xpos, ypos);
                break;
            case 32778:
                this.preprocessAltGroup(oBl, m, xpos, ypos);
                break;
            case 32782:
                this.processStep(oBl, m);
                break;
            }
            oBl = oBl.Next();
        }
    }

    /**
     * Reads the content of an alternative group in the main pass. Fragments whose boxes lie in the
     * recorded box become R-group members inside processFragment.
     */
    private void processAltGroup(CDXObject group, Molecule m, double xpos, double ypos) throws MolFormatException {
        CDXObject oFragment = group.firstChild();
        while (oFragment != null) {
            switch (oFragment.Type()) {
            case 32770:
                this.processGroup(oFragment, m, xpos, ypos, false);
                break;
            case 32771:
                this.processFragment(oFragment, m, xpos, ypos, false);
                break;
            }
            oFragment = oFragment.Next();
        }
    }

    /**
     * Main-pass group walk. It passes inGroup down to nested groups and fragments, and it draws
     * graphics and texts.
     */
    private void processGroup(CDXObject group, Molecule m, double xpos, double ypos, boolean inGroup) throws MolFormatException {
        CDXObject oBlock = group.firstChild();
        while (oBlock != null) {
            switch (oBlock.Type()) {
            case 32775:
                this.processGraphic(oBlock, m, xpos, ypos);
                oBlock = oBlock.Next();
                break;
            case 32770:
                this.processGroup(oBlock, m, xpos, ypos, inGroup);
                oBlock = oBlock.Next();
                break;
            case 32771:
                this.processFragment(oBlock, m, xpos, ypos, inGroup);
                oBlock = oBlock.Next();
                break;
            case 32774:
                this.processText(oBlock, m, xpos, ypos);
                oBlock = oBlock.Next();
                break;
            default:
                oBlock = oBlock.Next();
            }
        }
    }

    public Molecule createMol() {
        return new RgMolecule();
    }

    /**
     * Reads into a new RgMolecule set as doc's main graph, and returns the molecule's document.
     */
    public MDocument readDocument(CDXObject cdxFile, MDocument doc) throws MolFormatException {
        Molecule m = new RgMolecule();
        doc.setMainMoleculeGraph(m);
        this.readMol(cdxFile, m);
        return m.getDocument();
    }

    /**
     * Draws one bracket from a pair of registered graphics and adds it to sg. The first graphic's
     * BracketType, which is required, picks the type: Curly gives 2, Round gives 0, and anything
     * else gives 1.
     */
    private void addBracket(String[] graphicType, Molecule m, Sgroup sg, double xpos, double ypos) {
        CDXObject gr1 = (CDXObject)this.graphics.get(graphicType[0]);
        CDXObject gr2 = (CDXObject)this.graphics.get(graphicType[1]);
        MPoint[] br = this.getBracketPoints(gr1, gr2, xpos, ypos);
        MBracket bracket = new MBracket();
        bracket.setPoints(br);
        String bt = (String)gr1.getProperty("BracketType");
        if (bt.indexOf("Curly") > -1) {
            bracket.setType(2);
        } else if (bt.indexOf("Round") > -1) {
            bracket.setType(0);
        } else {
            bracket.setType(1);
        }
        sg.addBracket(bracket);
    }

    /**
     * Returns the four box points of both graphics, in an order chosen by which graphic's first
     * corner lies further left.
     */
    private MPoint[] getBracketPoints(CDXObject gr1, CDXObject gr2, double xpos, double ypos) {
        String t1 = (String)gr1.getProperty("BoundingBox");
        String t2 = (String)gr2.getProperty("BoundingBox");
        String[] sp = t1.split(" ");
        MPoint tol = new MPoint(this.addCoord(Double.parseDouble(sp[0]), xpos), this.addCoord(-Double.parseDouble(sp[1]), ypos), 0.0);
        MPoint tor = new MPoint(this.addCoord(Double.parseDouble(sp[2]), xpos), this.addCoord(-Double.parseDouble(sp[3]), ypos), 0.0);
        String[] sp2 = t2.split(" ");
        MPoint bol = new MPoint(this.addCoord(Double.parseDouble(sp2[0]), xpos), this.addCoord(-Double.parseDouble(sp2[1]), ypos), 0.0);
        MPoint bor = new MPoint(this.addCoord(Double.parseDouble(sp2[2]), xpos), this.addCoord(-Double.parseDouble(sp2[3]), ypos), 0.0);
        if (tol.getLocation().x < bol.getLocation().x) {
            return new MPoint[]{tor, bol, bor, tol};
        }
        return new MPoint[]{bor, tol, tor, bol};
    }

    /**
     * True only when every point is inside some ring circle. An empty array gives true.
     */
    private boolean isInARing(MPoint[] p, Molecule m) {
        for (int i = 0; i < p.length; ++i) {
            if (this.isInARing(p[i], m)) continue;
            return false;
        }
        return true;
    }

    /**
     * A point counts as inside when its distance from a ring's centroid is at most that ring's
     * radius plus 1e-7. A molecule with no rings gives false.
     */
    private boolean isInARing(MPoint m, Molecule mol) {
        int[][] ri = mol.getSSSR();
        for (int i = 0; i < ri.length; ++i) {
            DPoint3 ctr = this.calcCenter(ri[i], mol);
            double radius = this.calcRadius(ri[i], mol, ctr);
            for (int j = 0; j < ri[i].length; ++j) {
                if (!(Math.sqrt(Math.pow(m.getLocation().x - ctr.x, 2.0) + Math.pow(m.getLocation().y - ctr.y, 2.0) + Math.pow(m.getLocation().z - ctr.z, 2.0)) <= radius + 1.0E-7)) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * The centroid of the ring's atoms. An empty ring divides by zero.
     */
    private DPoint3 calcCenter(int[] ri, Molecule m) {
        double x = 0.0;
        double y = 0.0;
        double z = 0.0;
        for (int i = 0; i < ri.length; ++i) {
            MolAtom ma = m.getAtom(ri[i]);
            x += ma.getX();
            y += ma.getY();
            z += ma.getZ();
        }
        x /= (double)ri.length;
        y /= (double)ri.length;
        z /= (double)ri.length;
        return new DPoint3(x, y, z);
    }

    /**
     * The largest deviation from the center along each axis forms a vector, whose length is
     * multiplied by √2. A square ring at ±1 gives (1, 1, 0), length √2, and so a radius of 2.
     */
    private double calcRadius(int[] ri, Molecule m, DPoint3 ctr) {
        double x = 0.0;
        double y = 0.0;
        double z = 0.0;
        for (int i = 0; i < ri.length; ++i) {
            MolAtom ma = m.getAtom(ri[i]);
            x = Math.max(x, Math.abs(ma.getX() - ctr.x));
            y = Math.max(y, Math.abs(ma.getY() - ctr.y));
            z = Math.max(z, Math.abs(ma.getZ() - ctr.z));
        }
        double radius = Math.sqrt(Math.pow(x, 2.0) + Math.pow(y, 2.0) + Math.pow(z, 2.0));
        return Math.sqrt(2.0) * radius;
    }

    /**
     * R-logic may only be read into an RgMolecule. Each item child (type 32810) goes to
     * processRLogicItem.
     */
    private void processRLogic(CDXObject rLogic, Molecule m) throws MolFormatException {
        if (!(m instanceof RgMolecule)) {
            throw new MolFormatException("Reading R-Logic to a Molecule");
        }
        CDXObject cRItem = rLogic.firstChild();
        while (cRItem != null) {
            switch (cRItem.Type()) {
            case 32810: {
                this.processRLogicItem(cRItem, m);
                cRItem = cRItem.Next();
                break;
            }
            default: {
                cRItem = cRItem.Next();
            }
            }
        }
    }

    private void processRLogicItem(CDXObject cRItem, Molecule m) {
        RgMolecule d = (RgMolecule)m;
        String group = (String)cRItem.getProperty("RLogicGroup");
        // The number after the first "R" is used, so "R3" gives 3. Without an "R", the whole
        // string is parsed.
        int g = Integer.parseInt(group.substring(group.indexOf("R") + 1));
        boolean rh = false;
        if (cRItem.hasProp("RLogicRestH")) {
            rh = Boolean.parseBoolean((String)cRItem.getProperty("RLogicRestH"));
        }
        String occ = (String)cRItem.getProperty("RLogicOccurrence");
        String ifGroup = (String)cRItem.getProperty("RLogicIfThenGroup");
        int igrp = -1;
        try {
            // A missing or malformed if-then group is caught and leaves igrp at -1.
            igrp = Integer.parseInt(ifGroup.substring(ifGroup.indexOf("R") + 1));
        }
        catch (Exception exc) {
        }
        // group number, if-then group in the upper bits, rest-H in the sign bit
        int gr = g;
        if (igrp > -1) {
            gr |= 32768;
            // For R1 with if-then group R2 and rest-H, 1 | 32768 | (2 << 16) gives 163841, and
            // adding the sign bit makes it -2147319807. This is stored at index g - 1.
            gr |= igrp << 16;
        }
        if (rh) {
            gr |= Integer.MIN_VALUE;
        }
        int i = g - 1;
        d.setRlogic(i, gr);
        if (occ != null) {
            d.setRlogicRange(i, occ);
        }
    }

    /**
     * Adds a circle as an ellipse with equal radii.
     */
    private void addCircle(MPoint center, double radius, Color col, MDocument doc) {
        this.addEllipse(center, radius, radius, col, doc);
    }

    /**
     * The ellipse spans center ± rx horizontally and center ± ry vertically.
     */
    private void addEllipse(MPoint center, double rx, double ry, Color col, MDocument doc) {
        MPoint tl = new MPoint(center.getLocation().x - rx, center.getLocation().y - ry);
        MPoint br = new MPoint(center.getLocation().x + rx, center.getLocation().y + ry);
        doc.addObject(new MEllipse(tl, br, col));
    }

    /**
     * Draws a TLC plate in the RgMolecule's document: the border, dashed origin and solvent-front
     * lines, a tick for each lane, and an ellipse for each visible spot. A Show property that is
     * absent counts as true. Fractions outside 0 to 1 fall back to 0.1.
     */
    private void processTLCPlate(CDXObject oTLCPlate, RgMolecule d, double xpos, double ypos) {
        String ti;
        CDXObject spot;
        ti = (String)oTLCPlate.getProperty("TopLeft");
        String[] sp = ti.split(" ");
        MPoint tlTL = new MPoint(this.addCoord(Double.parseDouble(sp[0]), xpos), this.addCoord(-Double.parseDouble(sp[1]), ypos));
        ti = (String)oTLCPlate.getProperty("TopRight");
        sp = ti.split(" ");
        MPoint trTL = new MPoint(this.addCoord(Double.parseDouble(sp[0]), xpos), this.addCoord(-Double.parseDouble(sp[1]), ypos));
        ti = (String)oTLCPlate.getProperty("BottomRight");
        sp = ti.split(" ");
        MPoint brTL = new MPoint(this.addCoord(Double.parseDouble(sp[0]), xpos), this.addCoord(-Double.parseDouble(sp[1]), ypos));
        ti = (String)oTLCPlate.getProperty("BottomLeft");
        sp = ti.split(" ");
        MPoint blTL = new MPoint(this.addCoord(Double.parseDouble(sp[0]), xpos), this.addCoord(-Double.parseDouble(sp[1]), ypos));
        MDocument ddoc = d.getDocument();
        if (!oTLCPlate.hasProp("ShowBorders") || oTLCPlate.hasProp("ShowBorders") && Boolean.parseBoolean((String)oTLCPlate.getProperty("ShowBorders"))) {
            MRectangle tolc = new MRectangle();
            tolc.setPoints(new MPoint[]{tlTL, trTL, blTL, brTL});
            ddoc.addObject(tolc);
        }
        double origin = 0.1;
        if (oTLCPlate.hasProp("OriginFraction")) {
            origin = Double.parseDouble((String)oTLCPlate.getProperty("OriginFraction"));
            if (origin < 0.0 || origin > 1.0) {
                origin = 0.1;
            }
        }
        if (!oTLCPlate.hasProp("ShowOrigin") || oTLCPlate.hasProp("ShowOrigin") && Boolean.parseBoolean((String)oTLCPlate.getProperty("ShowOrigin"))) {
            this.addFractionLine(tlTL, brTL, blTL, origin, ddoc);
        }
        double front = 0.1;
        if (oTLCPlate.hasProp("SolventFraction")) {
            front = Double.parseDouble((String)oTLCPlate.getProperty("SolventFraction"));
            if (front < 0.0 || front > 1.0) {
                front = 0.1;
            }
        }
        front = 1.0 - front;
        if (!oTLCPlate.hasProp("ShowSolventFront") || oTLCPlate.hasProp("ShowSolventFront") && Boolean.parseBoolean((String)oTLCPlate.getProperty("ShowSolventFront"))) {
            this.addFractionLine(tlTL, brTL, blTL, front, ddoc);
        }
        int numlanes = this.getLineCount(oTLCPlate);
        CDXObject oLane = oTLCPlate.firstChild();
        // Lanes divide the bottom edge into numlanes + 1 equal parts, so 3 lanes sit at the 1/4,
        // 2/4 and 3/4 points.
        double xpluslane = (blTL.getLocation().x - brTL.getLocation().x) / (double)(numlanes + 1);
        double ypluslane = (blTL.getLocation().y - brTL.getLocation().y) / (double)(numlanes + 1);
        DPoint3 vb = new DPoint3(blTL.getLocation().x - trTL.getLocation().x, blTL.getLocation().y - trTL.getLocation().y, 0.0);
        DPoint3 hb = new DPoint3(blTL.getLocation().x - brTL.getLocation().x, blTL.getLocation().y - brTL.getLocation().y, 0.0);
        this.setToUnitLength(vb);
        this.setToUnitLength(hb);
        int offset = 1;
        while (oLane != null) {
            if (oLane.Type() == 32798) {
                // Visibility is read from the plate, not the lane. offset still advances for every
                // lane, so lane positions stay fixed.
                if (!oTLCPlate.hasProp("Visible") || oTLCPlate.hasProp("Visible") && Boolean.parseBoolean((String)oTLCPlate.getProperty("Visible"))) {
                    double xpluscorr = (tlTL.getLocation().y - brTL.getLocation().y) * origin;
                    double ypluscorr = (tlTL.getLocation().x - brTL.getLocation().x) * origin;
                    DPoint3 topleft = new DPoint3(brTL.getLocation().x + ypluscorr + xpluslane * (double)offset, brTL.getLocation().y + xpluscorr + ypluslane * (double)offset, 0.0);
                    Object loic = new MPolyline(new MPoint(topleft.x - vb.x * 0.15, topleft.y - vb.y * 0.15), new MPoint(topleft.x + vb.x * 0.15, topleft.y + vb.y * 0.15));
                    ddoc.addObject((MObject)loic);
                    double frontxpluscorr = (tlTL.getLocation().y - brTL.getLocation().y) * front;
                    double frontypluscorr = (tlTL.getLocation().x - brTL.getLocation().x) * front;
                    DPoint3 frontbotleft = new DPoint3(brTL.getLocation().x + frontypluscorr + xpluslane * (double)offset, brTL.getLocation().y + frontxpluscorr + ypluslane * (double)offset, 0.0);
                    spot = oLane.firstChild();
                    while (spot != null) {
                        if (spot.Type() != 32799 || spot.hasProp("Visible") && !Boolean.parseBoolean((String)spot.getProperty("Visible"))) {
                            spot = spot.Next();
                            continue;
                        }
                        // the spot lies between origin and solvent front at its Rf value
                        double rf = Double.parseDouble((String)spot.getProperty("Rf"));
                        DPoint3 origSpotCenter = new DPoint3(topleft.x * (1.0 - rf) + frontbotleft.x * rf, topleft.y * (1.0 - rf) + frontbotleft.y * rf, 0.0);
                        // Width and Height are halved to give semi-axes. Half of Tail is added to
                        // the height.
                        double width = this.addCoord(Double.parseDouble((String)spot.getProperty("Width")) / 2.0, 0.0);
                        double height = this.addCoord(Double.parseDouble((String)spot.getProperty("Height")) / 2.0, 0.0);
                        double tail = this.addCoord(Double.parseDouble((String)spot.getProperty("Tail")), 0.0);
                        tail /= 2.0;
                        height += tail;
                        String sc = spot.hasProp("color") ? (String)spot.getProperty("color") : "3";
                        int cc = Integer.parseInt(sc);
                        MPoint[] points = new MPoint[]{new MPoint(origSpotCenter.x - vb.x * width - hb.x * width, origSpotCenter.y - vb.y * height - hb.y * height), new MPoint(origSpotCenter.x + vb.x * width - hb.x * width, origSpotCenter.y + vb.y * height - hb.y * height), new MPoint(origSpotCenter.x + vb.x * width + hb.x * width, origSpotCenter.y + vb.y * height + hb.y * height), new MPoint(origSpotCenter.x - vb.x * width + hb.x * width, origSpotCenter.y - vb.y * height + hb.y * height)};
                        MEllipse el = new MEllipse();
                        int style = 0;
                        if (spot.hasProp("CurveType")) {
                            try {
                                style = Integer.parseInt((String)spot.getProperty("CurveType"));
                            }
                            catch (Exception exception) {
                            }
                        }
                        // CurveType bits: 0 gives an outline in the spot color, 4 doubles the
                        // thickness, 0x80 fills the spot, and 0x200 adds a second outline 0.2
                        // larger.
                        if (style == 0) {
                            el.setColor(this.color[cc]);
                        }
                        if ((style & 4) != 0) {
                            el.setThickness(el.getThickness() * 2.0);
                        }
                        if ((style & 0x80) != 0) {
                            el.setBackground(this.color[cc]);
                            el.setColor(this.color[cc]);
                        }
                        el.setPoints(points);
                        ddoc.addObject(el);
                        if ((style & 0x200) != 0) {
                            MEllipse ie = new MEllipse();
                            height += 0.2;
                            width += 0.2;
                            points = new MPoint[]{new MPoint(origSpotCenter.x - vb.x * width - hb.x * width, origSpotCenter.y - vb.y * height - hb.y * height), new MPoint(origSpotCenter.x + vb.x * width - hb.x * width, origSpotCenter.y + vb.y * height - hb.y * height), new MPoint(origSpotCenter.x + vb.x * width + hb.x * width, origSpotCenter.y + vb.y * height + hb.y * height), new MPoint(origSpotCenter.x - vb.x * width + hb.x * width, origSpotCenter.y - vb.y * height + hb.y * height)};
                            ie.setPoints(points);
                            ie.setColor(this.color[cc]);
                            ddoc.addObject(ie);
                        }
                        if (spot.hasProp("ShowRf") && Boolean.parseBoolean((String)spot.getProperty("ShowRf"))) {
                            // The Rf label is the text found at the first grandchild of the spot.
                            this.processText(spot.firstChild().firstChild(), d, xpos, ypos);
                        }
                        spot = spot.Next();
                    }
                }
                ++offset;
            }
            oLane = oLane.Next();
        }
    }

    /**
     * Counts the plate's lane children (type 32798), which sets the lane spacing.
     */
    private int getLineCount(CDXObject oLane) {
        CDXObject oLine = oLane.firstChild();
        int n = 0;
        while (oLine != null) {
            if (oLine.Type() == 32798) {
                ++n;
            }
            oLine = oLine.Next();
        }
        return n;
    }

    private void addFractionLine(MPoint leftPoint, MPoint fromTL, MPoint fromTR, double fract, MDocument ddoc) {
        double ypluscorr = (leftPoint.getLocation().y - fromTL.getLocation().y) * fract;
        double xpluscorr = (leftPoint.getLocation().x - fromTL.getLocation().x) * fract;
        this.addDashedLine(new MPoint(fromTL.getLocation().x + xpluscorr, fromTL.getLocation().y + ypluscorr), new MPoint(fromTR.getLocation().x + xpluscorr, fromTR.getLocation().y + ypluscorr), ddoc, 10);
    }

    /**
     * Steps param from 0 to 1 by 1 / numDash. The 1.000001 bound keeps the final point despite
     * rounding, giving numDash + 1 points, and the first segment runs from topLeft to itself. For
     * a length of 10 with 10 dashes, each 1-unit segment is given a HEAD skip of 0.5.
     */
    private void addDashedLine(MPoint topLeft, MPoint topRight, MDocument ddoc, int numDash) {
        double dx = topRight.getLocation().x - topLeft.getLocation().x;
        double dy = topRight.getLocation().y - topLeft.getLocation().y;
        double delta = 1.0 / (double)numDash;
        double dLengthTo = Math.sqrt(dx * dx + dy * dy) / (double)(2 * numDash);
        MPoint last = topLeft;
        double param = 0.0;
        while (param <= 1.000001) {
            MPoint next = new MPoint(topLeft.getLocation().x + dx * param, topLeft.getLocation().y + dy * param);
            MPolyline dashLine = new MPolyline(last, next);
            dashLine.setSkip(MPolyline.HEAD, dLengthTo);
            last = next;
            ddoc.addObject(dashLine);
            param += delta;
        }
    }

    /**
     * A zero vector becomes NaN in every coordinate, since 0.0 / 0.0 is NaN.
     */
    private void setToUnitLength(DPoint3 l) {
        double normPi = Math.sqrt(l.x * l.x + l.y * l.y + l.z * l.z);
        l.x /= normPi;
        l.y /= normPi;
        l.z /= normPi;
    }

    /**
     * Up to 135 gives 90, above 135 up to 225 gives 180, and above 225 gives 270. For example, 200
     * gives 180 and 300 gives 270.
     */
    private int roundToCDValues(double degrees) {
        int ret = 90;
        if (degrees > 135.0) {
            ret = 180;
        }
        if (degrees > 225.0) {
            ret = 270;
        }
        return ret;
    }
}
