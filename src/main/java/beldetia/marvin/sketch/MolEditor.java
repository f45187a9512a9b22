package beldetia.marvin.sketch;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.marvin.modelling.edit.Mirror;
import beldetia.marvin.modelling.edit.DirectedMerge;
import java.util.Arrays;
import java.io.ObjectInputStream;
import java.io.IOException;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.PageSettings;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.marvin.util.MoleculeUtil;
import beldetia.marvin.sketch.modules.ArrowSM;
import beldetia.marvin.util.MarvinModule;
import java.awt.Graphics2D;
import java.awt.Dimension;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.struc.graphics.MMidPoint;
import beldetia.marvin.util.HourglassHandler;
import beldetia.marvin.util.Environment;
import beldetia.marvin.modelling.edit.Rotate;
import java.util.HashSet;
import java.awt.Rectangle;
import beldetia.marvin.util.ColorSetUtil;
import java.awt.Color;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.MPoint;
import beldetia.marvin.modelling.TextUtils;
import java.util.Vector;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.sketch.modules.SgroupValidate;
import beldetia.marvin.sketch.modules.SgroupUpdate;
import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.RgMoleculeGraphIface;
import java.util.Set;
import java.util.Iterator;
import beldetia.util.iterator.IteratorFactory;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MAssigner;
import beldetia.struc.RxnMolecule;
import beldetia.struc.MObject;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;
import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Sketch editor that keeps the molecule being drawn, its selection and
 * pointer state, and the allowed-symbol lists.
 */
public class MolEditor implements Serializable, StereoConstants {
    private static final long serialVersionUID = 2463379690025911142L;
    public static int ARRANGE_FRONT = 0;
    public static int ARRANGE_BACK = 1;
    public static final int MOD_SHIFT = 1;
    public static final int MOD_CTRL = 2;
    public static final int MOD_ALT = 8;
    public static final int MOD_BUTTON1 = 16;
    public static final int MOV_NONE = 0;
    public static final int MOV_TRANSLATE = 1;
    public static final int MOV_ROTZ = 2;
    public static final int MOV_ROT3D = 3;
    public static final int POINTERPOS = 0;
    public static final int POINTERMOVE = 1;
    public static final int POINTERDRAG = 2;
    public static final int POINTERENTER = 3;
    public static final int POINTEREXIT = 4;
    public static final int BUTTONDOWN = 5;
    public static final int BUTTONDOWN2 = 6;
    public static final int BUTTONUP = 7;
    public static final int MODKEYCHANGE = 8;
    public static final int RESET0 = 10;
    public static final int RESET1 = 11;
    public static final int RESET = 12;
    public static final int SELECTALL = 13;
    public static final int UNSELECTALL = 14;
    public static final int UNSELECTALL_EXCEPT_SUBSELECTION = 15;
    public static final int HFLIP = 16;
    public static final int VFLIP = 17;
    public static final int HMIRROR = 18;
    public static final int VMIRROR = 19;
    public static final int DELSEL = 20;
    public static final int CLEAR = 21;
    public static final int GROUP_CONTRACT_ALL = 22;
    public static final int GROUP_EXPAND_ALL = 23;
    public static final int GROUP_UNGROUP_ALL = 24;
    public static final int MAPATOMS = 25;
    public static final int UNMAPATOMS = 26;
    public static final int MAPATOMS_COMPLETE = 27;
    public static final int MAPATOMS_CHANGING = 28;
    public static final int MAPATOMS_MATCHING = 29;
    public static final int FLIP_GROUP = 30;
    public static final int FLIP_CANVAS = 31;
    public static final int CANVASMIRROR = 32;
    public static final int GROUPMIRROR = 33;
    public static final int PLANE_3D = 34;
    public static final int DIRECTED_3D_MERGE = 35;
    /**
     * Command codes are unique only within their own group. ENDDRAG, HYDROGENIZE, RMNODE,
     * SETATOMSIZE and SGROUP_CREATE_SUP all reuse 10, so a code means nothing without knowing
     * which group it was sent with.
     */
    public static final int ENDDRAG = 10;
    public static final int HYDROGENIZE = 11;
    public static final int LP_ADD_OR_REMOVE = 12;
    public static final int ABSSTEREO = 13;
    public static final int INVERT = 14;
    public static final int RMNODE = 10;
    public static final int RMEDGE = 11;
    public static final int RGROUP_APO = 12;
    public static final int HALIGNTOBOND = 13;
    public static final int VALIGNTOBOND = 14;
    public static final int RXN_GROUPFRAGS = 15;
    public static final int BRANCH = 16;
    public static final int SGROUP_CONTRACT = 17;
    public static final int SGROUP_EXPAND = 18;
    public static final int SGROUP_UNGROUP = 19;
    public static final int SGROUP_REMOVE = 20;
    public static final int AROMATIZE = 21;
    public static final int DEAROMATIZE = 22;
    public static final int RXN_GROUPSPLIT = 23;
    public static final int SETATOMSIZE = 10;
    public static final int SETBONDSPACING = 11;
    public static final int SETMERGEDST = 12;
    public static final int SETSTICKDST = 13;
    public static final int SGROUP_CREATE_SUP = 10;
    public static final int SGROUP_CREATE_MUL = 11;
    public static final int SGROUP_CREATE_DAT = 12;
    public static final int SGROUP_EDIT_DAT = 13;
    public static final int RGROUP_CREATE = 14;
    public static final int SGROUP_CREATE_COM = 15;
    public static final int SGROUP_CREATE_MIX = 16;
    public static final int SGROUP_CREATE_FOR = 17;
    public static final int SGROUP_CREATE_SRU = 18;
    public static final int SGROUP_CREATE_RSRU = 19;
    public static final int SGROUP_CREATE_ANYPOLYMER = 20;
    public static final int SGROUP_CREATE_COPOLYMER = 21;
    public static final int SGROUP_CREATE_ALTERNATING_COPOLYMER = 22;
    public static final int SGROUP_CREATE_BLOCK_COPOLYMER = 23;
    public static final int SGROUP_CREATE_RANDOM_COPOLYMER = 24;
    public static final int SGROUP_CREATE_CROSSLINK = 25;
    public static final int SGROUP_CREATE_GENERIC = 26;
    public static final int SGROUP_CREATE_GRAFT = 27;
    public static final int SGROUP_CREATE_MER = 28;
    public static final int SGROUP_CREATE_MODIFICATION = 29;
    public static final int SGROUP_CREATE_MONOMER = 30;
    public static final int SGROUP_CREATE_LSRU = 31;
    public static final int SGROUP_ATTACH_DATA = 32;
    public static final int SETMOL = 0;
    public static final int SETMOL_CLEANED = 1;
    public static final int SETSKETCHOBJ = 0;
    public static final int SELSETSKETCHOBJ = 1;
    public static final int MOVEOBJECTINSTACK = 0;
    public static final int REMOVEOBJECT = 1;
    public static final int SET_OBJECT_ARROW_HEAD_FLAGS = 2;
    public static final int SET_OBJECT_ARROW_TAIL_FLAGS = 3;
    public static final int SET_OBJECT_LINE_FLAGS = 4;
    public static final int SET_OBJECT_BASE_FONT_STYLE = 5;
    public static final int SET_RECT_TOPTION = 6;
    public static final int SET_RECT_TCENTER = 7;
    public static final int SET_OBJECT_HALIGN = 8;
    public static final int SET_OBJECT_VALIGN = 9;
    public static final int SET_OBJECT_COLOR = 0;
    public static final int SET_OBJECT_LINE_COLOR = 1;
    public static final int SET_OBJECT_BG = 2;
    public static final int SET_OBJECT_LINE_THICKNESS = 0;
    public static final int SET_OBJECT_LINE_ARC_ANGLE = 1;
    public static final int SET_OBJECT_LINE_TAIL_SKIP = 2;
    public static final int SET_OBJECT_LINE_HEAD_SKIP = 3;
    public static final int SET_OBJECT_ARROW_HEAD_LENGTH = 4;
    public static final int SET_OBJECT_ARROW_TAIL_LENGTH = 5;
    public static final int SET_OBJECT_ARROW_HEAD_WIDTH = 6;
    public static final int SET_OBJECT_ARROW_TAIL_WIDTH = 7;
    public static final int SET_OBJECT_FONT_SCALE = 8;
    public static final int SET_OBJECT_BASE_FONT_FAMILY = 0;
    public static final int ATOM_CLEAR_SET_ATNO = 20;
    public static final int ATOM_MASSNO = 21;
    public static final int ATOM_CHARGE = 22;
    public static final int ATOM_RADICAL = 23;
    public static final int ATOM_RGROUP = 24;
    public static final int ATOM_STEREO = 25;
    public static final int ATOM_MAP = 26;
    public static final int ATOM_LINKNODE_MINREP = 27;
    public static final int ATOM_LINKNODE_MAXREP = 28;
    public static final int ATOM_RXNSTEREO = 29;
    public static final int ATOM_ENHANCEDSTEREO = 30;
    public static final int ATOM_VALENCE_PROP = 31;
    public static final int ATOM_QPROP_X = 32;
    public static final int ATOM_QPROP_D = 33;
    public static final int ATOM_QPROP_H = 34;
    public static final int ATOM_QPROP_IMP_H = 35;
    public static final int ATOM_QPROP_RINGS = 36;
    public static final int ATOM_QPROP_SRS = 37;
    public static final int ATOM_QPROP_AROM = 38;
    public static final int ATOM_MDL_SUBST = 39;
    public static final int ATOM_MDL_RBCOUNT = 40;
    public static final int ATOM_MDL_UNSAT = 41;
    public static final int BOND_FLAGS = 42;
    private transient PointedObject pntObject;
    public transient Sgroup[] pntSgroups;
    private int moveMode;
    private boolean persistentMoveMode;
    private int rotMethod;
    private static Map<String, Molecule> bondMolNameHash;
    private static Map<Integer, Molecule> bondMolFlagsHash;
    private static Map<String, String> bondLabelHash;
    private MDocument document;
    private MSelectionDocument selectionDoc;
    private List<Integer> elements = null;
    private List<Integer> queryAtoms = null;
    private List<Integer> extraBonds = null;
    private List<Integer> atomStrings = null;
    private boolean reactionSupported = true;
    private int chiralitySupport = 1;
    private double atomSize;
    private double bondSpacing;
    private double stickdst;
    private double mergedst;
    boolean mouseInside;
    boolean dragged;
    private int modifiers;
    private double ptrX;
    private double ptrY;
    private double ptrZ;
    private double prevPtrX;
    private double prevPtrY;
    private double prevPtrZ;
    private transient List<Sgroup> pntSgroupsV;
    private transient int ptrHistLen;
    private transient double[] ptrHist;
    private transient double ptrPhi;
    private transient int[] atomAtomMaps = null;
    private History history;
    private MolPainter painter;
    private CallbackIface sketchCanvas;
    private transient CTransform3D transformMatrix;
    private MDocument curfrag;
    private MDocument prevCurfrag;
    public MoleculeGraph flyingBondMol;
    boolean curfragMoved;
    boolean canRotCurfrag;
    boolean canMovCurfrag;
    private int atomSelectionMode;
    private double curfragR;
    private DPoint3 rotO;
    private DPoint3 rotAxisPoint;
    private boolean isAxisSet;
    private double rotateZPhi;
    private double rotatePhi;
    private double rotate3dPhiX;
    private double rotate3dPhiY;
    private double rotate3dPhi;
    private double rotate3dx;
    private double rotate3dy;
    private int rotate3direction;
    private int indexToRot;
    private int pointIndexToRot;
    Molecule atomBranchPiece;
    private Molecule piece;
    private Molecule pieceOriginalObject;
    private Molecule showMolecule;
    private boolean paintOnlyShowMolecule;
    private SketchMode sketchMode;
    public boolean bondrawMode;
    private double thisBondlen;
    private int lastBondFlags;
    private String lastQueryBondString;
    MolAtom jointAtom;
    private MolJoin curfragJoin;
    private boolean bondDraggedAlong;
    private boolean historizeEnabled;
    private boolean documentEdited;
    private transient boolean deserializing;
    private boolean isDataSgroupLabelPointed;
    private boolean dataSgroupLabelMoving;
    private DataSgroup dataSgroupObject;
    private transient CallbackIface objectOverwriter;
    private boolean hadSelection;
    private transient double[] cachedMolBounds;
    private transient long cachedMolBoundsInvCC;
    private transient boolean nameTextBoxValid;
    private int[] scrollBarVals;
    private MDocument lastSelectionDoc;
    private Point lastSelectionCorner;
    private double lastSelectionScale;
    private boolean selectionHistorized;
    private boolean historizeUnSelection;
    private boolean deleteRemovesTerminalAtoms;
    private int rotation3DMode;
    public static final int SPEC_ISOTOPE_SYMBOL_FLAG = 4096;
    public static final int MOV_ROT3D_NONE = -1;
    public static final int MOV_ROT3D_ARBITRARY = 0;
    public static final int MOV_ROT3D_X = 1;
    public static final int MOV_ROT3D_Y = 2;
    public static final int MOV_ROT3D_Z = 3;
    public static final int MOV_ROT3D_FREE = 4;
    public static final int MOV_ROT3D_GROUP = 5;
    private final static int NO_SELECTION_MODE = 0;
    private final static int CENTER_SELECTION_MODE = 1;
    private final static int AXIS_SELECTION_MODE = 2;
    

    // label:key:flags triples of the predefined bond templates
    static {
    	// Tokens are read three at a time, so the string must hold complete triples or nextToken
    	// throws. Coordinative and Conjugated share flags 9. Since the later put wins, the flags
    	// map returns the Conjugated template for 9, while the name map keeps both.
    	StringTokenizer st =
            new StringTokenizer("Single:kot1:1:Double:kot2:2:Triple:kot3:3:Single/Double/Triple:kot123:1:Aromatic:kot4:4:Coordinative:coord:9:Single Up:kotup:17:Single Down:kotdn:33:Single Up or Down:kotei:49:Double Cis or Trans:kotct:194:Double C/T or Unspec:kotctu:450:Single or Double:kot5:5:Single or Aromatic:kot6:6:Double or Aromatic:kot7:7:Any:kot0:0:Conjugated:conjugated:9", ":");
        bondMolNameHash = new HashMap<String, Molecule>();
        bondMolFlagsHash = new HashMap<Integer, Molecule>();
        bondLabelHash = new HashMap<String, String>();
        while(st.hasMoreTokens()) {
            String label = st.nextToken();
            String key = st.nextToken();
            String str = st.nextToken();
            int flags = Integer.parseInt(str);
            final Molecule template = BondSM.createBondMol(flags);
            bondMolNameHash.put(key, template);
            bondMolFlagsHash.put(new Integer(flags), template);
            bondLabelHash.put(key, label);
        }
    }
    
    public MolEditor(final MolPainter painter, final CallbackIface sketchCanvas) {
        super();
    	this.moveMode = 0;
        this.persistentMoveMode = false;
        this.rotMethod = 0;
        this.atomSelectionMode = 0;
        this.rotO = new DPoint3();
        this.rotatePhi = 0.0;
        this.indexToRot = -1;
        this.pointIndexToRot = -1;
        this.paintOnlyShowMolecule = false;
        this.lastQueryBondString = null;
        this.jointAtom = null;
        this.bondDraggedAlong = true;
        this.historizeEnabled = true;
        this.documentEdited = false;
        this.deserializing = false;
        this.isDataSgroupLabelPointed = false;
        this.dataSgroupLabelMoving = false;
        this.dataSgroupObject = null;
        this.objectOverwriter = null;
        this.hadSelection = true;
        this.cachedMolBounds = null;
        // -1 marks the cached molecule bounds as not yet computed.
        this.cachedMolBoundsInvCC = -1L;
        this.nameTextBoxValid = true;
        this.scrollBarVals = new int[4];
        this.lastSelectionDoc = null;
        this.lastSelectionCorner = null;
        this.lastSelectionScale = 0.0;
        this.selectionHistorized = false;
        this.historizeUnSelection = false;
        this.deleteRemovesTerminalAtoms = true;
        // -1 equals MOV_ROT3D_NONE, so no 3D rotation mode is active at start.
        this.rotation3DMode = -1;
        this.ptrPhi = 0.0;
        // History, canvas and painter are assigned before initTransient and setMol, so those calls
        // already see them set.
        this.history = new History();
        this.sketchCanvas = sketchCanvas;
        this.painter = painter;
        this.initTransient();
        this.setMol(0, new RgMolecule());
        // curfrag starts as an empty selection document rather than null.
        this.curfrag = new MSelectionDocument(new SelectionMolecule());
    }

    public static String getBondLabel(final String key) {
        return bondLabelHash.get(key);
    }

    public static Molecule getBondMol(final String key) {
        return bondMolNameHash.get(key);
    }

    /**
     * Looks up a template by bond flags. Flags not registered in the static table give null.
     */
    public static Molecule getBondMol(final int key) {
        return bondMolFlagsHash.get(new Integer(key));
    }

    /**
     * Parses a comma-separated symbol list into codes. b picks the atom name table over the bond
     * table, and b2 skips the name table so every token goes through MolAtom.numOf. A null input
     * gives null, which the isAllowed checks read as "no restriction".
     */
    private static List<Integer> readsyms(final String s, final boolean b, final boolean b2) {
        if (s == null) {
            return null;
        }
        final List<Integer> list = new ArrayList<Integer>();
        // The delimiters come back as tokens, so "-" marks a range and "," is skipped.
        final StringTokenizer stringTokenizer = new StringTokenizer(s, ",-", true);
        int n = 0;
        boolean b3 = false;
        while (stringTokenizer.hasMoreTokens()) {
            final String nextToken = stringTokenizer.nextToken();
            if (nextToken.equals("-")) {
                b3 = true;
            }
            else {
                if (!nextToken.equals(",")) {
                    int n2 = 0;
                    if (!b2) {
                        // The name table is scanned to the end without breaking, so a name listed
                        // twice (such as arom, wedge, either, topology or aromany) adds every
                        // matching code to the list, and n2 ends up as the last one. A name that
                        // matches skips the range handling below, so a pending "-" stays set for
                        // the next symbol.
                        final StringTokenizer stringTokenizer2 = new StringTokenizer(b ? "any,131,hetero,132,list,128,notlist,129,Rgroup,134,H,200,val,201,conn,202,rings,203,srs,204,arom,205,arom,206,smarts,207,alias,208,value,209,mdl_subst,211,mdl_rbcnt,212,mdl_unsat,213,imp_hs,214,exp_conn,215,pseudo,136" : "arom,4,any,0,wedge,17,wedge,33,either,49,either,194,ctu,450,1or2,5,aromany,6,aromany,7,coordinate,9,topology,1025,topology,2049,bold_single,1073741825", ",");
                        while (stringTokenizer2.hasMoreTokens()) {
                            final String nextToken2 = stringTokenizer2.nextToken();
                            final int int1 = Integer.parseInt(stringTokenizer2.nextToken());
                            if (nextToken.equals(nextToken2)) {
                                n2 = int1;
                                list.add(new Integer(int1));
                            }
                        }
                    }
                    if (n2 == 0) {
                        n2 = MolAtom.numOf(nextToken);
                        // After a "-", the list gets n+1 through n2, where n is the code of the
                        // previous symbol, which was already added. For example, codes 5 and 9
                        // joined by "-" add 5, then 6, 7, 8 and 9. A leading "-" starts from n =
                        // 0, so it adds 1 through n2. If n2 is not above n, nothing is added, not
                        // even the upper symbol.
                        if (b3) {
                            for (int i = n + 1; i <= n2; ++i) {
                                list.add(new Integer(i));
                            }
                            b3 = false;
                        }
                        else {
                            list.add(new Integer(n2));
                        }
                    }
                    n = n2;
                }
            }
        }
        return list;
    }

    public final boolean isAllowed(final Molecule molecule) {
        if (molecule.isSgroup()) {
            return true;
        }
        if (molecule.isAtom()) {
            final MolAtom atom = molecule.getAtom(0);
            int atno = atom.getAtno();
            final String aliasstr = atom.getAliasstr();
            final String extraLabel = atom.getExtraLabel();
            final String querystr = atom.getQuerystr();
            // An atno of 0 is a query or special atom. The chain below turns its first matching
            // property into the pseudo-code that readsyms gives the same name (H 200, val 201,
            // conn 202, rings 203, srs 204, arom 205/206, alias 208, value 209, mdl_subst 211,
            // mdl_rbcnt 212, mdl_unsat 213, imp_hs 214, exp_conn 215). The order sets the priority
            // when an atom has several.
            if (atno == 0) {
                final int queryAromaticity = atom.getQueryAromaticity();
                // These early returns let charged atoms, atoms with an electron property other
                // than -3, and atoms with radical 0 or 1 through before any list is consulted.
                if (atom.getCharge() != 0) {
                    return true;
                }
                if (atom.getElectronProp() != -3) {
                    return true;
                }
                if (atom.getRadical() == 1 || atom.getRadical() == 0) {
                    return true;
                }
                if (atom.getQProp("H") != null) {
                    atno = 200;
                }
                else if (atom.getValenceProp() >= 0) {
                    atno = 201;
                }
                else if (atom.getQProp("X") != null) {
                    atno = 202;
                }
                else if (atom.getQProp("R") != null) {
                    atno = 203;
                }
                else if (atom.getQProp("r") != null) {
                    atno = 204;
                }
                else if (atom.getQProp("u") != null) {
                    atno = 213;
                }
                else if (atom.getQProp("s") != null) {
                    atno = 211;
                }
                else if (atom.getQProp("rb") != null) {
                    atno = 212;
                }
                else if (atom.getQProp("h") != null) {
                    atno = 214;
                }
                else if (atom.getQProp("D") != null) {
                    atno = 215;
                }
                else if (queryAromaticity == 2) {
                    atno = 205;
                }
                else if (queryAromaticity == 1) {
                    atno = 206;
                }
                else if (aliasstr != null) {
                    atno = 208;
                }
                else if (extraLabel != null) {
                    atno = 209;
                }
                else if (atom.getStereoGroupType() != 0) {
                    return true;
                }
            }
            else if (atno == 6 && querystr != null) {
                atno = 207;
            }
            else {
                if (atno == 130) {
                    return true;
                }
                if (atno == 133) {
                    return true;
                }
                if (atno == 138) {
                    return true;
                }
            }
            final Integer n = new Integer(atno);
            // Only codes 1 to 109 are checked against the element list. Pseudo-codes of 110 and
            // above fall through to the string or query lists.
            if (atno > 0 && atno < 110) {
                return this.elements == null || this.elements.contains(n);
            }
            // This check runs before the 209 and 210 shortcuts, so an atom with an extra label,
            // which maps to 209, is still limited by atomStrings.
            if (aliasstr != null || querystr != null || extraLabel != null) {
                return this.atomStrings == null || this.atomStrings.contains(n);
            }
            if (atno == 209) {
                return true;
            }
            if (atno == 210) {
                return true;
            }
            // Any other code is checked against the query-atom list, and a null list allows
            // everything.
            return this.queryAtoms == null || this.queryAtoms.contains(n);
        }
        else if (molecule.isBond()) {
            final int flags = molecule.getBond(0).getFlags();
            // Single, double and triple bonds are always allowed, and so is any bond with a bit of
            // 0xF000 or 0x200 set. Every other flag value needs the extra-bond list, unless that
            // list is null.
            return (flags >= 1 && flags <= 3) || this.extraBonds == null || this.extraBonds.contains(new Integer(flags)) || (flags & 0xF000) != 0x0 || (flags & 0x200) != 0x0;
        }
        else {
            // Anything that is neither an S-group, an atom nor a bond is allowed, whether or not
            // it is a chain.
            if (ChainSM.isChain(molecule)) {
                return true;
            }
            return true;
        }
    }

    /**
     * The element list is parsed with b2 true, so only element symbols are read there. When both
     * s3 and s4 are given, "any" and "hetero" are always added to the query atoms. If s3 is null,
     * s4 has no effect and query atoms stay unrestricted.
     */
    public void initAllowedSyms(final String s, final String s2, final String s3, final String s4, final String s5) {
        this.elements = readsyms(s, true, true);
        this.extraBonds = readsyms(s2, false, false);
        String s6 = s3;
        if (s3 != null && s4 != null) {
            s6 = "any,hetero," + s3;
        }
        this.queryAtoms = readsyms(s6, true, false);
        this.atomStrings = readsyms(s5, true, false);
    }

    public Point getCorner() {
        return this.painter.getCorner();
    }

    public void setCorner(final Point corner, final boolean b) {
        this.painter.setCorner(corner);
        // The corner is recorded in history only when the caller asks for it and historizing is
        // enabled. The painter's corner changes either way.
        if (b && this.historizeEnabled) {
            this.history.setCorner(this.getCorner());
        }
    }

    public MolPainter getPainter() {
        return this.painter;
    }

    public void setPainter(final MolPainter painter) {
        this.painter = painter;
    }

    public void setReactionSupported(final boolean reactionSupported) {
        this.reactionSupported = reactionSupported;
    }

    public boolean isReactionSupported() {
        return this.reactionSupported;
    }

    public void setChiralitySupport(final int chiralitySupport) {
        this.chiralitySupport = chiralitySupport;
    }

    public int getChiralitySupport() {
        return this.chiralitySupport;
    }

    public int getLastBondFlags() {
        return this.lastBondFlags;
    }

    public MolBond getLastBond(final MolAtom molAtom, final MolAtom molAtom2) {
        MolBond molBond = null;
        // A stored query-bond string takes precedence over the last bond flags.
        if (this.lastQueryBondString == null) {
            molBond = new MolBond(molAtom, molAtom2, this.getLastBondFlags());
        }
        else {
            molBond = new QueryBond(molAtom, molAtom2, this.lastQueryBondString);
        }
        return molBond;
    }

    /**
     * The index is taken over the graph union under the molecule lock, so it counts across all
     * fragments and cannot see the graph changing midway.
     */
    public final int indexOf(final MolAtom molAtom) {
        final Molecule mol = this.getMol();
        synchronized (mol.getLock()) {
            return mol.getGraphUnion().indexOf(molAtom);
        }
    }

    public final int indexOf(final MolBond molBond) {
        final Molecule mol = this.getMol();
        synchronized (mol.getLock()) {
            return mol.getGraphUnion().indexOf(molBond);
        }
    }

    /**
     * Applies one atom or bond edit. param1 is an index into the graph union, or −1 to edit index
     * 0 of getPiece(). Returns true only when something changed, and only then is the step
     * historized. The lock order is the editor monitor, then the molecule lock.
     */
    public synchronized boolean abEdit(int type, int param1, int param2) {
        Molecule mol = this.getMol();
        MoleculeGraph currentFragment = mol;
        if (param1 == -1) { //atom/bond type command
            currentFragment = this.getPiece();
            param1 = 0;
        }
        boolean success = false;
        synchronized (mol.getLock()) {
            MoleculeGraph fu = currentFragment.getGraphUnion();
            // The same index selects both an atom and a bond. Out of range gives null, so cases
            // that test for null do nothing.
            MolAtom atom = (param1 < fu.getAtomCount()) ? fu.getAtom(param1) :
                    null;
            MolBond bond = (param1 < fu.getBondCount()) ? fu.getBond(param1) :
                    null;
            switch (type) {
                case 20: //AB_ATOM_TYPE
                	if (atom != null) {
                        atom.set(new MolAtom(param2));
                        ungroupSgroupOf(atom, true);
                        success = true;
                        atom.valenceCheck();
                	}
                    break;
                case 21: //AB_MASSNO
                	if (atom != null) {
                        // bit 0x1000 marks the preferred isotope symbol
                        atom.setMassno(param2 & ~0x1000);
                        atom.setSpecIsotopeSymbolPreferred((param2 & 0x1000) != 0);
                        ungroupSgroupOf(atom, true);
                        success = true;
                	}
                    break;
                case 22: //AB_ATOM_CHARGE
                	if (atom != null) {
                        atom.setCharge(param2);
                        atom.valenceCheck();
                        ungroupSgroupOf(atom, false);
                        success = true;
                	}
                    break;
                case 23: //AB_ATOM_RADICAL
                	if (atom != null) {
                        atom.setRadical(param2);
                        atom.valenceCheck();
                        ungroupSgroupOf(atom, true);
                        success = true;
                	}
                    break;
                case 24: //AB_ATOM_RGROUP
                	if (atom != null) {
                        // clear() resets the atom, so the repetition counts are saved first and
                        // put back afterwards.
                        int minRep = atom.getMinRepetitions();
                        int maxRep = atom.getMaxRepetitions();
                        atom.clear();
                        atom.setMinRepetitions(minRep);
                        atom.setMaxRepetitions(maxRep);
                        atom.setAtno(134);
                        atom.setMassno(0);
                        atom.setRgroup(param2);
                        atom.valenceCheck();
                        ungroupSgroupOf(atom, true);
                        success = true;
                	}
                    break;
                case 25: //AB_ATOM_CHIRALITY
                	if (atom != null) {
                        // A zero chirality is ignored and success stays false. Otherwise success
                        // is whatever setChirality reports.
                        if (param2 != 0) {
                            ungroupSgroupOf(atom, true);
                            success = fu.setChirality(param1, param2);
                        }
                	}
                    break;
                case 26: //AB_ATOM_MAPPING
                	if (atom != null) {
                        // Setting the same map again is not a change, so it adds no history step.
                        if (atom.getAtomMap() != param2) {
                            atom.setAtomMap(param2);
                            success = true;
                        }
                	}
                    break;
                case 27: //AB_LINK_NODE_PART
    				// Link-node commands always report false here, so abEdit never historizes
    				// them.
    				createLinkNode(type, param1, param2);
    				success = false;
                    break;
                case 28: //AB_UNLINK_NODE
                	createLinkNode(type, param1, param2);
                    success = false;
                    break;
                case 29: //AB_ATOM_REACTION_STEREO
                    if (atom != null) {
                    	int oldStereo = atom.getReactionStereo();
                        if (oldStereo != param2) {
                            ungroupSgroupOf(atom, true);
                            atom.setReactionStereo(param2);
                            success = true;
                        }
                    }
        			break;
                case 30: //AB_ATOM_STEREO_GROUP
                	if (atom != null) {
                		// low 16 bits: group type, high bits: group number
                		int stereoGroup = atom.getStereoGroupType() & 0xFFFF;
                		// Only types 2 and 3 carry a group number. For example, type 3 with number
                		// 2 packs to 3 | (2 << 16) = 0x20003, which is then compared with param2
                		// packed the same way.
                		if (stereoGroup == 2 || stereoGroup == 3) {
                			stereoGroup |= (atom.getStereoGroupNumber() << 16);
                		}
                		if (stereoGroup != param2) {
                			ungroupSgroupOf(atom, true);
                			stereoGroup = param2 & 0xFFFF;
                			atom.setStereoGroupType(stereoGroup);
                			if (stereoGroup == 2 || stereoGroup == 3) {
                    			atom.setStereoGroupNumber(param2 >> 16);
                    		}
                			success = true;
                		}
                		// Runs even when the stereo group did not change.
                		invalidateNameTextBox();
                	}
                	break;
                case 31: //AB_ATOM_VALENCE
                	atom.setValenceProp(param2);
                	atom.valenceCheck();
                	success = true;
                	break;
                case 32: //AB_ATOM_X
                	atom.setQProp("X", param2);
                	atom.valenceCheck();
                	success = true;
                	break;
                case 33: //AB_ATOM_D
                	atom.setQProp("D", param2);
                	atom.valenceCheck();
                	success = true;
                	break;
                case 34: //AB_ATOM_H
                	atom.setQProp("H", param2);
                	atom.valenceCheck();
                	success = true;
                	break;
                case 35: //AB_ATOM_h
                	atom.setQProp("h", param2);
                	atom.valenceCheck();
                	success = true;
                	break;
                case 36: //AB_ATOM_R
                	atom.setQProp("R", param2);
                	atom.valenceCheck();
                	success = true;
                	break;
                case 37: //AB_ATOM_r
                	atom.setQProp("r", param2);
                	atom.valenceCheck();
                	success = true;
                	break;
                case 38: //AB_ATOM_a
                	atom.setQProp("a", param2);
                	atom.valenceCheck();
                	success = true;
                	break;
                case 39: //AB_ATOM_s
                	atom.setQProp("s", param2);
                	atom.valenceCheck();
                	success = true;
                	break;
                case 40: //AB_ATOM_rb
                	atom.setQProp("rb", param2);
                	atom.valenceCheck();
                	success = true;
                	break;
                case 41: //AB_ATOM_u
                	atom.setQProp("u", param2);
                	atom.valenceCheck();
                	success = true;
                	break;
                case 42: //AB_BOND_FLAGS
    				// Flags equal to the current ones are skipped, which adds no history step.
    				if (bond != null && bond.getFlags() != param2) {
    					ungroupSgroupOf(bond);
    					MolBond newbond = setBondFlags(bond, param2); 
    					// Valence is checked on the atoms of the bond that setBondFlags returns.
    					MolAtom a1 = newbond.getAtom1();
    					MolAtom a2 = newbond.getAtom2();
    					a1.valenceCheck();
    					a2.valenceCheck();
    					success = true;
    				}
                	break;
                default:
                    break;

            }
        }
        // Historizing happens after the molecule lock has been released.
        if (success) {
            historize();
        }
        return success;
    }

    /**
     * Commands 10 to 15 return true at once and are never historized. The others return whether
     * something changed, and only then historize.
     */
    public synchronized boolean edit(int com) {
        MDocument doc = this.document;
        Molecule mol = this.getMol();
        boolean somethingChanged = false;
        synchronized (mol.getLock()) {
            switch (com) {
                case 10: // SY_INIT
                    reset0();
                    return true;
                case 11: // UNDO
                    clearCurfrag();
                    bondrawMode = false;
                    return true;
                case 12: //DESELECT
	                clearCurfrag();
	                bondrawMode = false;
	                // The nested edit(14) takes the same monitors again, which Java allows because
	                // locks are reentrant.
	                edit(14);
	                reset0();
	                invokeSelectionChangedEvent();
	                return true;
                case 13: { //SELOBJ_INV
                	// Inverts the object selection: the whole graph union goes into the selection
                	// graph, and every object except the one holding the edited molecule is
                	// selected.
                	MoleculeGraph level = mol.getGraphUnion();
                	selectionDoc.clear();
                	sketchMode.reset();

                	MoleculeGraph selectionLevel = selectionDoc.getMainMoleculeGraph();
                	selectionLevel.fuse(level);

                	List objects = doc.getAllObjects();
                	for (int i = objects.size() - 1; i >= 0; i--) {
                		MObject object = (MObject) objects.get(i);
                		if (object instanceof MChemicalStruct) {
                			if (((MChemicalStruct) object).getMoleculeGraph() != mol) {
                				selectionDoc.addObject(object);
                			}
                		} else {
                			selectionDoc.addObject(object);
                		}
                	}
                	select();
                	invokeSelectionChangedEvent();
                }
                    return true;
              case 14: { //SEL_INV
                    unselect();
                    select();
                    invokeSelectionChangedEvent();
                }
                    return true;
                case 15: { //SELECT_ALL
                    // The selected name text box is read before clear(), so it can be put back
                    // into the new selection.
                    MTextBox nameTextBox = getTheSelectedMTextBox();
                    selectionDoc.clear();
                    selectionDoc.setObjectContainingSelection(getDocument().getObjectContainingSelection());
                    if (nameTextBox != null) {
                        selectionDoc.addObject(nameTextBox);
                    }
                    getDocument().selectAllObjects(false);
                    selectionDoc.selectAllObjects(true);
                }
                    return true;

                // Acts on the selection when there is one, otherwise on the whole document.
                case 16: case 17: case 18: case 19: case 31: case 32: //EB_FLIP_STRUCTURE
                    if (!selectionDoc.isEmpty()) {
                        doc = selectionDoc;
                    }
                    if (!doc.isEmpty()) {
                        flip_Mirror_Structure(com);
                        somethingChanged = true;
                    }
                    break;
                case 20: //MSE_DELETE
                    if (!selectionDoc.isEmpty()) {
                        deleteSelection();
                        somethingChanged = true;
                    }
                    invokeSelectionChangedEvent();
                    break;
                case 21: // MDE_CLEAR
                    // doc is still this.document here, because only the flip cases reassign it.
                    doc.clear();
                    selectionDoc.clear();
                    restoreNonReactionIfPossible();
                    reset0();
                    setIdentityTransform();
                    somethingChanged = true;
                    invokeSelectionChangedEvent();
                    break;
                case 22: { // SGROUP_CONTRACT_ALL
                    somethingChanged = callBoolean("SgroupUtil.contractAll", null);
                    break;
                }
                case 23: //SGROUP_EXPAND_ALL
                case 24: //SGROUP_UNGROUP_ALL
                    // com is passed on so the callee can tell expand from ungroup.
                    somethingChanged = callBoolean("SgroupUtil.expandOrUngroupAll", new Integer(com));
                    break;
                case 25: //MERGE_MAPPED_ATOMS
                case 26: //ATOM_MAP_CLEAR
                    somethingChanged = callBoolean("AtomMapper.mapAtoms", new Integer(com));
                    break;
                case 27: //COPY_ATOMMAPPING_FROM_REACTANTS
                case 28: //COPY_ATOMMAPPING_FROM_PRODUCTS
                case 29: //SMART_ATOMMAPPING
                    somethingChanged = callBoolean("AtomMapper.atomMappingMethod", new Integer(com));
                    break;
                case 30: //SEL_FLIP_STEREO_GROUP
                	somethingChanged = flipSelection();
                	break;
                case 33: //SEL_MIRROR_STEREO_GROUP
                	somethingChanged = mirrorSelection();
                	break;
                case 34: //SEL_PLANE_STEREO_GROUP
                	somethingChanged = plane3DFragment();
                	break;
                case 35: //DIRECTED_MERGE
                	somethingChanged = doDirectedMerge();
                	break;
                default:
                    break;
            }
        }
        if (somethingChanged) {
            historize();
        }
        return somethingChanged;
    }

	/**
	 * Builds a diagonal matrix per command. 16 negates x and z, 17 negates y and z, 31 negates x
	 * and y, 18 negates x only, 19 negates y only, 32 negates z only, and any other command leaves
	 * the identity. Two negations give a 180° rotation that keeps handedness; a single negation is
	 * a mirror.
	 */
	private void flip_Mirror_Structure(int com) {
        MDocument doc = this.document;
		if (!selectionDoc.isEmpty()) {
            doc = selectionDoc;
        }
        if (!doc.isEmpty()) {

            CTransform3D inv = painter.getRTransform();

            CTransform3D trans = new CTransform3D();

            MoleculeGraph mol = doc.getMainMoleculeGraph().getGraphUnion();
            CTransform3D transform = new CTransform3D();
            if (com == 16) { // MSE_HFLIP
                transform.m00 = -1.0;
                transform.m22 = -1.0;
            } else if (com == 17) { // MSE_VFLIP
                transform.m11 = -1.0;
                transform.m22 = -1.0;
            } else if (com == 31) { // MSE_FLIP_4D
                transform.m00 = -1.0;
                transform.m11 = -1.0;
            } else if (com == 18) { // MSE_MIRROR
                transform.m00 = -1.0;
            } else if (com == 19) { // MSE_FLIP
                transform.m11 = -1.0;
            } else if (com == 32) { // MSE_ROTATE_4D
                transform.m22 = -1.0;
            }

            List atoms = getStructureJoinAtoms(doc);

            // With exactly one join atom the whole document turns about that atom. Otherwise each
            // fragment turns about its own center, so fragments keep their places relative to each
            // other.
            if (atoms.size() != 1) {
                int fragCount = mol.getFragCount();

                for (int i = 0; i < fragCount; i++) {
                    SelectionMolecule fragment = new SelectionMolecule();

                    mol.findFragById(i, fragment);

                    DPoint3 center = fragment.calcCenter();
                    // The center is moved into view coordinates, because the flip is applied in
                    // view space and not in stored coordinates.
                    inv.transform(center);

                    // trans was overwritten by getInvRTransform in the previous pass, so it must
                    // be reset before it is reused as the shift to the origin.
                    trans.setIdentity();
                    trans.setTranslation(-center.x, -center.y, -center.z);

                    // The combined map is invR · (+c · M · −c) · R: into view space, shift the
                    // center to the origin, flip, shift back, then leave view space. For a
                    // horizontal flip about x = 2, a point at x = 3 goes to −(3 − 2) + 2 = 1.
                    CTransform3D finalTransform = new CTransform3D();
                    finalTransform.set(transform);
                    finalTransform.setTranslation(center);
                    finalTransform.mul(trans);
                    finalTransform.mul(painter.getRTransformRef());
                    painter.getInvRTransform(trans);
                    trans.mul(finalTransform);
                    fragment.transform(trans);
                }
            } else {
                DPoint3 vector = ((MolAtom) atoms.get(0)).getLocation();
                inv.transform(vector);
                trans.setTranslation(-vector.x, -vector.y, -vector.z);
                transform.setTranslation(vector);
                transform.mul(trans);
                transform.mul(painter.getRTransformRef());
                painter.getInvRTransform(trans);
                trans.mul(transform);
                doc.transform(trans);
            }
        }
    }

    private void deleteSelection() {
        RxnMolecule rxn = RxnMolecule.getReaction(getMol());
        List comps = new ArrayList();
        SelectionMolecule selMol = getSelectionMolecule();
        int aCount = selMol.getAtomCount();
        // Atoms are removed from the highest index down, so the indices still to be visited stay
        // valid.
        for (int i = aCount - 1; i >= 0; i--) {
            MolAtom atom = selMol.getAtom(i);
            removeBrokenSgroup(atom);
            ungroupSgroupOf(atom, true);
            // Both calls run before removeAtom, while the atom still has its parent.
            // updateAttachmentPointOrder does nothing without one.
            updateAttachmentPointOrder(atom);
            removeAtom(document, atom);
            if (rxn != null) {
                long compId = rxn.getComponentID(atom);
                if (compId != -1) {
                    Molecule component = rxn.getComponent(compId);
                    // Each touched reaction component is collected once.
                    if (!comps.contains(component)) {
                        comps.add(component);
                    }
                }
            }
        }
        selMol.removeAll();
        for (int i = selectionDoc.getObjectCount() - 1; i >= 0; i--) {
            MObject mobj = selectionDoc.getObject(i);
            // Chemical structures are not removed as objects; their atoms have already been
            // deleted above.
            if (!(mobj instanceof MChemicalStruct)) {
                removeObject(document, mobj);
            }
        }
        //split the touched reaction components:
        for (int i = comps.size() - 1; i >= 0 && rxn != null; --i) {
            Molecule comp = (Molecule) comps.get(i);
            long compId = rxn.getComponentID(comp);
            if (compId != -1) {
                rxn.splitDisconnectedComponent(compId);
            }
        }
        restoreNonReactionIfPossible();
        rebuildReaction();
        // The view transform resets only when nothing is left in the document.
        if (document.isEmpty()) {
            setIdentityTransform();
        }
        reset0();
    }

    /**
     * Decrements the attachment point orders in the parent molecule of <code>atom</code> that are greater than the
     * order of <code>atom</code>, so that they stay contiguous once <code>atom</code> is removed.
     */
    public void updateAttachmentPointOrder(final MolAtom atom) {
        if (atom.getRgroupAttachmentPointOrder() > 0 && atom.getParent() != null && atom.getParent().isMolecule()) {
            int order = atom.getRgroupAttachmentPointOrder();
            // Only atoms with atno 138 or a nonzero order are visited. For example, orders 1, 2, 3
            // with order 2 removed leave 1 and 2.
            IteratorFactory.AtomIterator iterator = (new IteratorFactory((Molecule) atom.getParent()) {
                public boolean isExcludedAtom(MolAtom a) {
                    return a.getAtno() != 138 && a.getRgroupAttachmentPointOrder() == 0;
                }
            }).createAtomIterator();
            while (iterator.hasNext()) {
                MolAtom a = (MolAtom) iterator.next();
                if (a.getRgroupAttachmentPointOrder() > order) {
                    a.setRgroupAttachmentPointOrder(a.getRgroupAttachmentPointOrder() - 1);
                }
            }
        }
    }

    /**
     * Only assigners that contain the atom trigger renumbering.
     */
    private void updateAtomObjects(MolAtom atom, MDocument document) {
        for (int i = document.getObjectCount() - 1; i >= 0; i--) {
            MObject obj = document.getObject(i);
            if (obj.containsAtom(atom)) {
                if (obj instanceof MAssigner) {
                    updateObjects(obj, document);
                }
            }
        }
    }

    /**
     * After an assigner is removed, every other assigner with a higher order moves down by one.
     * Order 1 never changes. For example, orders 1, 2, 3, 4 with order 2 removed become 1, 2, 3.
     */
    private void updateObjects(MObject obj, MDocument document) {
        if (obj instanceof MAssigner) {
            Iterator it = document.getAllObjects().iterator();
            while (it.hasNext()) {
                MObject mobj = (MObject) it.next();
                if (mobj instanceof MAssigner) {
                    MAssigner assigner = (MAssigner) mobj;
                    if (assigner != obj && assigner.getOrder() > 1) {
                        if (assigner.getOrder() > ((MAssigner) obj).getOrder()) {
                            assigner.setOrder(assigner.getOrder() - 1);
                        }
                    }
                }
            }
        }
    }

    public void removeAtom(MDocument aDocument, MolAtom aAtom) {
        // Renumbering runs before the removal, while the objects still contain the atom.
        updateAtomObjects(aAtom, aDocument);
        aDocument.removeAtom(aAtom);
    }

    public void removeObject(MDocument aDocument, MObject aObject) {
        MObject h = aObject;
        // An internally selectable part is replaced by its container, except for a polyline that
        // is not an arrow, where only the part is removed. The class test is by name, so any class
        // whose name contains "MPolyline" counts.
        if (aObject.isInternalSelectable()) {
            MObject container = getContainerMObject(aObject);
            if (!container.getClass().getName().contains("MPolyline") ||
                    ((MPolyline) container).isArrow()) {
                h = container;
            }
        }
        Sgroup group = null;
        if (h instanceof MBracket) {
            // The group is looked up before the bracket leaves the document.
            group = findContainingSgroup((MBracket) h);
        }
        aDocument.removeObject(h);
        selectionDoc.removeObject(h);
        updateObjects(h, aDocument);
        if(group!=null) {
            if (group.getType() == 2) {
                ((RepeatingUnitSgroup)group).removeStarAtoms();
            }
            // Empty child groups of type 10 are ungrouped before the parent group itself.
            for (int i = 0; i < group.getChildSgroupCount(); i++) {
                if (group.getChildSgroup(i).getType() == 10
                        && group.getChildSgroup(i).isEmpty()) {
                    getMol().ungroupSgroup(group.getChildSgroup(i), 0);
                }
            }
            getMol().ungroupSgroup(group, 0);
        }
        // Removing a reaction arrow may turn the reaction back into a plain molecule.
        if (RxnMolecule.getReaction(getMol()) != null && h instanceof MRArrow) {
            restoreNonReactionIfPossible();
            rebuildReaction();
            simplifyToMolecule();
        }
    }

    public void removeBrokenSgroup(MolAtom atom) {
        MoleculeGraph mol = atom.getParent();
        if (mol != null && mol instanceof Molecule) {
            Molecule molecule = (Molecule) mol;
            // An atom with atno 137 takes its multicenter group with it. For any other atom, a
            // multicenter group left with one atom is ungrouped.
            if (atom.getAtno() == 137) {
                molecule.
                        ungroupSgroup(molecule.findContainingMulticenterSgroup(
                        atom));
            } else {
                Sgroup sgroup = molecule.findSmallestSgroupContaining(atom);
                if (sgroup instanceof MulticenterSgroup &&
                        sgroup.getAtomCount() == 1) {
                    molecule.ungroupSgroup(sgroup);
                }
            }
        }
    }

    public boolean hasMappedAtom() {
        boolean hasMapped = false;
        MoleculeGraph level = selectionDoc.getMainMoleculeGraph();
        // Checks the selection when it is not empty, otherwise the whole molecule. Stops at the
        // first map above zero.
        MoleculeGraph moleculeToBeChecked = level != null && !level.isEmpty() ? level : getMol();
        for(int i=0; !hasMapped && i<moleculeToBeChecked.getAtomCount(); i++){
            if(moleculeToBeChecked.getAtom(i).getAtomMap() > 0){
                hasMapped = true;
            }
        }
        return hasMapped;
    }

    /**
     * isExpanded = true asks whether something can be contracted; false asks whether something can
     * be expanded. With no selection the whole molecule is checked.
     */
    public boolean hasContractableOrExpandableSgroup(boolean isExpanded) {
        boolean hasSgroup = false;
        Molecule mol = getMol();
        MoleculeGraph level = selectionDoc.getMainMoleculeGraph();
        if (mol.getSgroupCount() != 0) {
            if (level.isEmpty()) {
                boolean hasExpandable = (mol.findExpandableSgroup() != null);
                boolean hasContractable = (mol.findContractableSgroup() != null);
                hasSgroup = ((hasExpandable && !isExpanded) || (hasContractable && isExpanded));
            } else {
                boolean hasExpandable = false;
                boolean hasContractable = false;
                for (int i = 0; i < level.getAtomCount(); i++) {
                    MolAtom atom = level.getAtom(i);
                    // A contracted group atom always counts as expandable.
                    if (atom instanceof SgroupAtom) {
                        hasExpandable = true;
                    } else {
                        Sgroup sgroup = mol.findSgroupContaining(atom);
                        if (sgroup != null) {
                            if (sgroup instanceof Expandable) {
                                hasExpandable |= !((Expandable)sgroup).isExpanded();
                            }
                            if (sgroup instanceof Expandable) {
                                hasContractable |= ((Expandable)sgroup).isExpanded();
                            }
                        }
                    }
                }
                hasSgroup = ((hasExpandable && !isExpanded) || (hasContractable && isExpanded));
            }
        }
        return hasSgroup;
    }

    public boolean hasUngroupableGroup() {
        return hasUngroupableGroup(getSetOfAllOrSelectedAtoms());
    }

    /**
     * True for an R-group within the set, a group atom, or any group other than data and
     * multicenter groups.
     */
    public boolean hasUngroupableGroup(Set atomSet) {
        Molecule mol = getMol();
        if ((mol instanceof RgMolecule) &&
                ((RgMolecule)mol).hasRgroupContainedBy(atomSet)) {
            return true;
        }
        for (Iterator it=atomSet.iterator(); it.hasNext();) {
            MolAtom atom = (MolAtom)it.next();
            if (atom instanceof SgroupAtom) {
                return true;
            }
            Sgroup sgroup = mol.findSgroupContaining(atom);
            if (sgroup != null &&
                    !(sgroup instanceof DataSgroup ||
                            sgroup instanceof MulticenterSgroup)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns only selected brackets whose orientation is 4.
     */
    private ArrayList<MBracket> getBrackets() {
        List objList = this.selectionDoc.getAllObjects();
        ArrayList bracketList = new ArrayList();
        if (objList.size() != 0) {
            for (int i = 0; i < objList.size(); i++) {
                if (objList.get(i) instanceof MBracket) {
                    if (((MBracket) objList.get(i)).getBracketOrientation() == 4) {
                        bracketList.add((MBracket) objList.get(i));
                    }
                }
            }
        }
        return bracketList;
    }

    public boolean isBracketMergePossible() {
        ArrayList list = getBrackets();
        Sgroup containateSgr;
        Sgroup containerSgr2;
        // Needs exactly two such brackets belonging to the same group of type 2.
        if (list.size() == 2) {
            containateSgr = findContainingSgroup((MBracket) list.get(0));
            containerSgr2 = findContainingSgroup((MBracket) list.get(1));
            if (containateSgr != null && containateSgr == containerSgr2 && containateSgr.getType() == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first group whose bracket list holds an equal bracket, or null when there is
     * none or the bracket is null.
     */
    public Sgroup findContainingSgroup(MBracket bracket) {
        if (bracket == null) {
            return null;
        }
        Molecule mol = getMol();
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup tmp = mol.getSgroup(i);
            ArrayList containateBracket = tmp.getBrackets();
            if (containateBracket != null) {
                for (int j = 0; j < containateBracket.size(); j++) {
                    if (((MObject) containateBracket.get(j)).equals(bracket)) {
                        return tmp;
                    }
                }
            }
        }
        return null;
    }

    public Sgroup findContainingSgroup(MolAtom[] atoms) {
        Molecule mol = getMol();
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup tmp = mol.getSgroup(i);
            // Matching is by size and membership only, so the order of atoms does not matter.
            if (tmp.getAtomCount() == atoms.length) {
                boolean isEqual = true;
                for (int j = 0; j < atoms.length && isEqual; j++) {
                    isEqual = tmp.indexOf(atoms[j]) >= 0 ? true : false;
                }
                if (isEqual) {
                    return tmp;
                }
            }
        }
        return null;
    }

    /**
     * True only when the selection has atoms and all of them share one parent graph.
     */
    private boolean isMulticenterCreationPossible() {
        MoleculeGraph g = selectionDoc.getMainMoleculeGraph();
        int atomCount = g.getAtomCount();
        boolean possible = atomCount != 0;
        MoleculeGraph parent = null;
        for (int i = 0; i < atomCount && possible; i++) {
            MoleculeGraph gp = (g.getAtom(i)).getParent();
            if (parent == null) {
                parent = gp;
            }
            if (parent != gp) {
                possible = false;
            }
        }
        return possible;
    }

    /**
     * Returns the object a data S-group can be created for.
     * @param obj the selection document
     * @return If 2 objects are in the document: the bracket of an existing S-group
     *   when no atom is selected, or the parent rectangle of a rectangle point.
     *   If 1 object is in the document: the single selected atom or bond.
     *   Otherwise null.
     */
    public Object getDataSgroupObject(Object obj) {
        Object ret = null;
        MSelectionDocument selDoc = (obj instanceof MSelectionDocument) ? (MSelectionDocument) obj : null;
        // Only the object at index 1 is examined. A bracket counts only when no atom is selected
        // and it belongs to an existing S-group.
        if (selDoc.getObjectCount() == 2) {
            if (selDoc.getObject(1) instanceof MBracket
                    && selDoc.getMainMoleculeGraph().getAtomCount() == 0
                    && findContainingSgroup((MBracket) selDoc.getObject(1)) != null) {
                ret = (MBracket) selDoc.getObject(1);
            }
            else if (selDoc.getObject(1) instanceof MRectanglePoint) {
                ret = ((MRectanglePoint) selDoc.getObject(1)).getParentRect();
            }
        }
        else if (selDoc.getObjectCount() == 1) {
            if (selDoc.getMainMoleculeGraph().getAtomCount() == 1) {
                ret = selDoc.getMainMoleculeGraph().getAtom(0);
            }
            else if (selDoc.getMainMoleculeGraph().getBondCount() == 1) {
                ret = selDoc.getMainMoleculeGraph().getBond(0);
            }
        }
        return ret;
    }

    /**
     * @return True if the document is the current selection and no data S-group
     * object is found in it, or if the found object is a bracket, a rectangle point,
     * an atom or a bond.
     */
    public boolean isDataSgroupCreationPossible(MSelectionDocument selDoc) {
        Object selObj = getDataSgroupObject(selDoc);
        // An empty result is accepted only for the editor's own selection document, compared by
        // reference.
        if (selDoc == getSelectionDocument() && selObj == null) {
            return true;
        }
        else if (selObj != null && (selObj instanceof MBracket || selObj instanceof MRectanglePoint)
                || (selObj instanceof MolAtom || selObj instanceof MolBond)) {
            return true;
        }
        return false;
    }

    /** @return always true */
    public boolean isAutoAtomMappingPossible() {
        return true;
    }

    public boolean hasDataSgroup() {
        return getCurrentDataSgroup() != null;
    }

    public DataSgroup getCurrentDataSgroup() {
        DataSgroup ds = getSelectedDataSgroup();
        if (ds == null) {
            ds = getPointedDataSgroup();
        }
        return ds;
    }

    /**
     * Lookup order: an S-group at the pointer position, then the pointed atom, S-group or bond.
     * For a bond, atom1 is tried before atom2.
     */
    public DataSgroup getPointedDataSgroup() {
        Molecule mol = getMol();
        DPoint3 pos = getPointerPos();
        Sgroup sg = findSgroupAt(pos.x, pos.y);
        if (sg instanceof DataSgroup) {
            return (DataSgroup) sg;
        }
        PointedObject po = getPointedObject();
        if (po instanceof AtomPO) {
            DataSgroup ds = getDataSgroupOfAtom(((AtomPO) po).getAtom(), mol);
            if (ds != null) {
                return ds;
            }
        }
        else if (po instanceof SgroupPO) {
            SgroupPO sgPO = (SgroupPO) po;
            if (sgPO.getSgroup() instanceof DataSgroup) {
                return (DataSgroup) sgPO.getSgroup();
            }
        }
        else if (po instanceof BondPO) {
            BondPO boPO = (BondPO) po;
            DataSgroup ds = getDataSgroupOfAtom(boPO.getBond().getAtom1(), mol);
            if (ds != null) {
                return ds;
            }
            ds = getDataSgroupOfAtom(boPO.getBond().getAtom2(), mol);
            if (ds != null) {
                return ds;
            }
        }
        return null;
    }

    /**
     * Returns the first DataSgroup that contains a selected atom, or null.
     */
    public DataSgroup getSelectedDataSgroup() {
        Molecule mol = getMol();
        MoleculeGraph selMol = selectionDoc.getMainMoleculeGraph();
        // Selected atoms are tried in selection order and the first match is returned.
        for (int i = 0; i < selMol.getAtomCount(); i++) {
            DataSgroup ds = getDataSgroupOfAtom(selMol.getAtom(i), mol);
            if (ds != null) {
                return ds;
            }
        }
        return null;
    }

    private DataSgroup getDataSgroupOfAtom(MolAtom atom, Molecule mol) {
        // Atoms of type SgroupAtom never map to a data S-group. Otherwise the first matching
        // S-group in molecule order wins.
        if (atom instanceof SgroupAtom) {
            return null;
        }
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg instanceof DataSgroup && sg.indexOf(atom) != -1) {
                return (DataSgroup) sg;
            }
        }
        return null;
    }

    public boolean isLinkNodeCreationPossible() {
        MoleculeGraph molG = selectionDoc.getMainMoleculeGraph();
        int atoms = molG.getAtomCount();
        // True only for exactly 1 or 3 selected atoms lying in a single fragment.
        return (atoms == 1 || atoms == 3) && molG.getFragCount() == 1;
    }

    public synchronized boolean edit(int editMode, boolean active) {
        boolean ret = true;
        Molecule mol = getMol();

        switch (editMode) {
        case 10:
            sketchMode.buttonUp(0, active);
            dragged = false;
            mouseInside = true;
            // Deactivating restores a clone of the document kept in history and resets the sketch
            // mode. This case returns before the history step, so it never adds an entry.
            if (!active) {
                setDocument(history.getDocument().cloneDocument(), false);
                sketchMode.reset();
            }
            return true;

        case 13:
            synchronized (mol.getLock()) {
                setAbsStereo(mol, active);
                invalidateNameTextBox();
            }
            break;

        case 11:
            try {
                synchronized (mol.getLock()) {
                    if (!hydrogenize(active)) {
                        ret = false;
                        // This break leaves the switch with ret false, so no history entry is made
                        // when hydrogenize reports no change.
                        break;
                    }
                }
            }
            catch (Throwable t) {
                internalError(t);
                ret = false;
            }
            break;

        case 12:
            try {
                synchronized (mol.getLock()) {
                    // Work on the selection if there is one, otherwise on the whole molecule.
                    MoleculeGraph molG = mol;
                    if (this.hasSelection()) {
                        molG = this.getSelectionMolecule();
                    }
                    int atoms = molG.getAtomCount();
                    if (active) {
                        molG.addExplicitLonePairs();
                    }
                    else {
                        molG.removeExplicitLonePairs();
                    }
                    // An unchanged atom count means no lone pair was added or removed, and no
                    // history entry is made.
                    if (molG.getAtomCount() == atoms) {
                        ret = false;
                        break;
                    }
                }
            }
            catch (Throwable t) {
                internalError(t);
                ret = false;
            }
            break;

        case 14:
            synchronized (mol.getLock()) {
                // A history entry is made only when invertSelection returns false.
                ret = !invertSelection(active);
            }
            break;

        default:
            return false;
        }

        // Only a successful edit is recorded in history. The default case and mode 10 return
        // earlier.
        if (ret) {
            historize();
        }
        return ret;
    }

    private void setAbsStereo(Molecule mol, boolean active) {
        SelectionMolecule sel = getSelectionMolecule();
        if (sel.isEmpty()) {
            mol.setAbsStereo(active);
        }
        else {
            setAbsStereoInSelection(mol, sel, active);
        }
    }
    
    /**
     * An empty selection is passed as null, which makes every graph count as selected. The result
     * is true when at least one graph's flag differs from active.
     */
    public boolean canSetAbsStereo(boolean active) {
        final Molecule mol = getMol();
        final SelectionMolecule sel = getSelectionMolecule();
        return canSetAbsStereoInSelection(mol, sel.isEmpty() ? null : sel, active);
    }

    /**
     * Only called with a non-empty selection. With R-groups, the root and every group member are
     * set one by one; in a reaction the components take the place of the root.
     */
    private void setAbsStereoInSelection(Molecule mol, SelectionMolecule sel, boolean active) {
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        RgMoleculeGraphIface rm = (mol instanceof RgMoleculeGraphIface) ? (RgMoleculeGraphIface) mol : null;
        if (rm != null && rm.getRgroupCount() > 0) {
            MoleculeGraph rootG = rm.getRootG();
            if (rxn != null) {
                setAbsStereoForReactionComponent(rxn, sel, active);
            }
            else if (sel.contains(rootG)) {
                rootG.setAbsStereo(active);
            }
            int gc = rm.getRgroupCount();
            for (int g = 0; g < gc; g++) {
                int mc = rm.getRgroupMemberCount(g);
                for (int m = 0; m < mc; m++) {
                    MoleculeGraph memG = rm.getRgroupMemberG(g, m);
                    if (sel.contains(memG)) {
                        memG.setAbsStereo(active);
                    }
                }
            }
        }
        else {
            if (rxn != null) {
                setAbsStereoForReactionComponent(rxn, sel, active);
            }
            else if (sel.contains(mol)) {
                mol.setAbsStereo(active);
            }
        }
    }

    private boolean canSetAbsStereoInSelection(Molecule mol, SelectionMolecule sel, boolean active) {
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        RgMoleculeGraphIface rm = (mol instanceof RgMoleculeGraphIface) ? (RgMoleculeGraphIface) mol : null;
        if (rm != null && rm.getRgroupCount() > 0) {
            MoleculeGraph rootG = rm.getRootG();
            if (rxn != null) {
                if (canSetAbsStereoForReactionComponent(rxn, sel, active)) {
                    return true;
                }
            }
            else if ((sel == null || sel.contains(rootG)) && rootG.isAbsStereo() != active) {
                return true;
            }
            int gc = rm.getRgroupCount();
            for (int g = 0; g < gc; g++) {
                int mc = rm.getRgroupMemberCount(g);
                for (int m = 0; m < mc; m++) {
                    MoleculeGraph memG = rm.getRgroupMemberG(g, m);
                    if ((sel == null || sel.contains(memG)) && memG.isAbsStereo() != active) {
                        return true;
                    }
                }
            }
        }
        else {
            if (rxn != null) {
                return canSetAbsStereoForReactionComponent(rxn, sel, active);
            }
            if (sel == null || sel.contains(mol)) {
                return mol.isAbsStereo() != active;
            }
        }
        return false;
    }

    private void setAbsStereoForReactionComponent(RxnMolecule rxn, SelectionMolecule sel, boolean active) {
        // Component types 0 to 2 are all visited.
        for (int t = 0; t < 3; t++) {
            for (int i = 0; i < rxn.getComponentCount(t); i++) {
                Molecule rcomp = rxn.getComponent(t, i);
                if (sel.contains(rcomp))
                    rcomp.setAbsStereo(active);
            }
        }
    }

    private boolean canSetAbsStereoForReactionComponent(RxnMolecule rxn, SelectionMolecule sel, boolean active) {
        for (int t = 0; t < 3; t++) {
            for (int i = 0; i < rxn.getComponentCount(t); i++) {
                Molecule rcomp = rxn.getComponent(t, i);
                if ((sel == null || sel.contains(rcomp))
                        && rcomp.isAbsStereo() != active) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * With a selection only the selection changes. Without one, piece is changed too, but the
     * result comes only from the molecule call.
     */
    private boolean hydrogenize(boolean active) {
        MoleculeGraph molG = getMol();
        if (hasSelection()) {
            molG = getSelectionMolecule();
        }
        else if (piece != null) {
            piece.hydrogenize(active);
        }
        boolean r = molG.hydrogenize(active);
        molG.valenceCheck();
        return r;
    }

    /**
     * @param param Additional parameter for editing: an atom or bond index,
     * or for 21 the aromatization method.
     */
    public synchronized boolean edit(int editMode, int param) {
        Molecule mol = getMol();
        MoleculeGraph molG = mol.getGraphUnion();
        Object lock = mol.getLock();

        switch (editMode) {

        case 10:
            {
                MolAtom atom = molG.getAtom(param);
                // The atom is taken out of its S-group before removal; if the removal action
                // fails, false is returned and no history is recorded.
                ungroupSgroupOf(atom, true);
                if (!callBoolean("AtomActions.remove", atom)) {
                    return false;
                }
            }
            break;

        case 11:
            synchronized (lock) {
                removeBond(molG, param);
            }
            break;

        case 16:
            // The result of branch is returned directly, so no history entry is made for this
            // mode.
            return branch(molG.getAtom(param)) != 0;

        case 12:
            // The atom is taken out of its S-group before its attach value is changed.
            ungroupSgroupOfAPO(molG.getAtom(param), true);
            changeAttach(param);
            break;

        case 13:
            alignToBond(param, false);
            break;

        case 14:
            alignToBond(param, true);
            break;

        case 15:
            rxnGroupFrags(param, true);
            break;

        case 23:
            rxnGroupFrags(param, false);
            break;

        case 17:
        case 18:
        case 19:
        case 20:
            if (!callBoolean("SgroupUtil.editSgroup", new int[] { editMode, param } )) {
                return false;
            }
            break;

        case 21:
        case 22:
            try {
                synchronized (mol.getLock()) {
                    molG = mol;
                    if (this.hasSelection()) {
                        molG = this.getSelectionMolecule();
                    }
                    // Mode 21 aromatizes with param as the method; mode 22 calls aromatize(false).
                    if (editMode == 21) {
                        molG.aromatize(param);
                    }
                    else {
                        molG.aromatize(false);
                    }
                 }
            }
            catch (Throwable t) {
                internalError(t);
                return false;
            }
            break;
            
        default:
            return false;
        }

        historize();
        return true;
    }

    private void removeBond(MoleculeGraph molG, int index) {
        Molecule mol = getMol();
        MoleculeGraph selMol = selectionDoc.getMainMoleculeGraph();
        MolBond bond = molG.getBond(index);
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        // The component ID is read before the bond is removed. After removal the component may
        // fall apart and is split into separate components.
        long compID = -1;
        if (rxn != null) {
            compID = rxn.getComponentID(bond);
        }
        ungroupSgroupOf(bond);
        // The bond leaves the selection before the molecule so the selection never holds a bond
        // that is no longer in the molecule.
        selMol.removeBond(bond);
        mol.removeBond(bond);
        if (compID != -1) {
            rxn.splitDisconnectedComponent(compID);
        }
    }

    /**
     * Groups or ungroups reaction component parts
     * @param group true to group, false to ungroup
     */
    private void rxnGroupFrags(int atomID, boolean group) {
        Molecule mol = getMol();
        synchronized (mol.getLock()) {
            RxnMolecule rxn = RxnMolecule.getReaction(mol);
            if (rxn != null) {
                MoleculeGraph vertexG = selectionDoc.getMainMoleculeGraph();
                if (group) {
                    rxn.mergeComponentParts(vertexG, atomID, true);
                }
                else {
                    rxn.splitComponentParts(vertexG, atomID);
                }
                // For an R-group molecule the reaction is set as root again after its components
                // change; the selection is cleared afterwards.
                if (mol instanceof RgMolecule) {
                    ((RgMolecule) mol).setRoot(rxn);
                }
                vertexG.removeAll();
            }
        }
    }

    /**
     * fragIDs is indexed like the graph union, so atomIndex must be a valid index of the union,
     * not of a single component.
     */
    private void changeAttach(int atomIndex) { 
        Molecule mol = getMol();
        MoleculeGraph molG = mol.getGraphUnion();
        int[] fragIDs = molG.getFragIds();
        int fragID = fragIDs[atomIndex];
        MolAtom atom = molG.getAtom(atomIndex);
        Sgroup sgroup = mol.findSgroupContaining(atom);
        int attach = atom.getAttach();
        List<MolAtom> aList = new ArrayList<MolAtom>();
        aList.add(atom);

        if (attach != 0) {
            // An atom with attach 1 goes to 3, one with 2 or 3 goes to 0. For example attach 1
            // becomes 3 and any other attached atom in the fragment is cleared, while attach 2
            // becomes 0 and another atom at 2 drops to 1.
            int nAttach = (attach == 1) ? 3 : 0;
            atom.setAttach(nAttach, sgroup);
            int ai = fragIDs.length - 1;
            for (; ai >= 0; ai--) {
                if (fragIDs[ai] == fragID && ai != atomIndex) {
                    sgroup = mol.findSgroupContaining(atom);
                    MolAtom a = molG.getAtom(ai);
                    int attachA = a.getAttach();
                    if (attachA > 0) {
                        if (nAttach == 0) {
                            if (attachA == 2) {
                                attachA = 1;
                            }
                        }
                        else {
                            attachA = 0;
                        }
                        a.setAttach(attachA, sgroup);
                        aList.add(a);
                    }
                }
            }
        }
        else {
            // minA ends as the highest attach value among the other atoms of the same fragment,
            // and nmAtom as the atom holding it; on ties, the highest index wins because the scan
            // runs downward with a strict comparison.
            int minA = 0;
            MolAtom nmAtom = null;
            int ai = fragIDs.length - 1;
            for (; ai >= 0; ai--) {
                if (fragIDs[ai] == fragID && ai != atomIndex) {
                    MolAtom oa = molG.getAtom(ai);
                    int oaa = oa.getAttach();
                    if (oaa > minA) {
                        minA = oaa;
                        nmAtom = oa;
                    }
                }
            }
            // When the atom has no implicit hydrogen, one explicit hydrogen that could be made
            // implicit is removed before the attach value is raised.
            if (atom.getImplicitHcount() == 0) {
                MolAtom hl = getHLigand(atom);
                if (hl != null) {
                    mol.removeAtom(hl);
                }
            }
            // With a highest value of 0 or 1 this atom takes the next value (0 gives 1, 1 gives
            // 2). Otherwise the holder is cleared: a holder at 2 hands 2 to this atom, a holder at
            // 3 leaves this atom with 1.
            if (minA < 2) {
                atom.setAttach(minA + 1, sgroup);
            }
            else {
                nmAtom.setAttach(0);
                atom.setAttach(minA == 2 ? 2 : 1, sgroup);
                aList.add(nmAtom);
            }
        }
        // Every atom whose attach value changed is in aList, so each gets a valence check after
        // the implicit H count is zeroed.
        atom.setImplicitHcount(0);
        for (int i = 0; i < aList.size(); i++) {
            aList.get(i).valenceCheck();
        }
    }

    /**
     * Ligands are scanned from the last bond, so the hydrogen found last in bond order is
     * returned.
     */
    private static MolAtom getHLigand(MolAtom atom) {
        int i = atom.getBondCount() - 1;
        for (; i >= 0; i--) {
            MolAtom l = atom.getLigand(i);
            if (l.isImplicitizableH(0)) {
                return l;
            }
        }
        return null;
    }

    /**
     * Rotates the fragments of the bond and of the selection around the bond center
     * so that the bond becomes axis-aligned on screen.
     * @param bondID bond index(from atom1 to atom2)
     */
    private void alignToBond(int bondID, boolean aligned) {
        MoleculeGraph molG = getMol().getGraphUnion();
        synchronized (molG.getLock()) {
            MoleculeGraph selMol  = selectionDoc.getMainMoleculeGraph();

            MolBond bond = molG.getBond(bondID);
            MolAtom a1 = bond.getAtom1();
            MolAtom a2 = bond.getAtom2();
            SelectionMolecule selection = new SelectionMolecule();
    
            molG.findFrag(molG.indexOf(a1), selection);
            int i = selMol.getAtomCount() - 1;
            for (; i >= 0; i--) {

                molG.findFrag(molG.indexOf(selMol.getAtom(i)), selection);
            }
            DPoint3 p1 = a1.getLocation();
            DPoint3 p2 = a2.getLocation();
            // The bond ends are moved into screen coordinates so that the alignment is judged as
            // the bond appears on screen.
            CTransform3D screen = painter.getRTransform();
            screen.transform(p1);
            screen.transform(p2);
            DPoint3 ctr = new DPoint3((p1.x + p2.x) / 2, (p1.y + p2.y) / 2, (p1.z + p2.z) / 2);
            // The bond angle is measured from the screen y axis when aligned is true and from the
            // x axis otherwise. It is folded so the bond direction does not matter. For example
            // dx=1, dy=1 gives 45 degrees when aligned and -45 degrees when not.
            double angle;
            double a;
            double dx = p2.x - p1.x;
            double dy = p2.y - p1.y;
            if (aligned) {
                if (dy > 0) {
                    angle = dy;
                    a = dx;
                }
                else {
                    angle = -dy;
                    a = -dx;
                }
            }
            else {
                if (dx > 0) {
                    angle = dx;
                    a = -dy;
                }
                else {
                    angle = -dx;
                    a = dy;
                }
            }
            double angl = Math.atan2(a, angle);
            CTransform3D rotation = new CTransform3D();
            rotation.setRotation(0, 0, 1, angl);
            rotation.setRotationCenter(ctr);
            // The inverse screen transform, the rotation and the screen transform are combined so
            // the selected fragments keep model coordinates.
            CTransform3D inv = painter.getInvRTransform();
            inv.mul(rotation);
            inv.mul(painter.getRTransformRef());
            selection.transform(inv);
        }
    }

    /**
     * An unknown valueType changes nothing and no history entry is made.
     */
    public synchronized void edit(int valueType, double value) {
        switch (valueType) {
            case 10:
                atomSize = value;
                break;
            case 11:
                bondSpacing = value;
                break;
            case 12:
                mergedst = value;
                break;
            case 13:
                stickdst = value;
                break;
        }
    }

    private void extendMolGraph(MoleculeGraph extension, Molecule mol) {
        MoleculeGraph molG = mol.getGraphUnion();
        // The loop bound is read on every pass, so atoms added by findFrag are also visited.
        for (int i = 0; i < extension.getAtomCount(); i++) {
            molG.findFrag(molG.indexOf(extension.getAtom(i)), extension);
        }
    }

    /**
     * Unlike the other edit methods, this one never records a history entry itself.
     */
    public synchronized boolean edit(int editMode, String label) {
        boolean ret = true;
        Molecule mol = getMol();
        Object lock = mol.getLock();
        int type = -1;
        // The first character of the label holds a type digit for these modes.
        if (editMode == 11 || editMode >= 15 && editMode <= 31) {
            type = Integer.valueOf(label.substring(0, 1)).intValue();
            label = label.substring(1);
        }

        RxnMolecule rxnMol = RxnMolecule.getReaction(mol);
        // In a reaction, the selection must belong to one component type. Otherwise nothing
        // changes and false is returned; if it does, its parts are merged into one component
        // first.
        if (rxnMol != null) {
            MoleculeGraph mg = selectionDoc.getMainMoleculeGraph();
            int compType = rxnMol.getType(mg);
            if (compType == -1) {
                return false;
            }
            rxnMol.mergeComponentParts(mg, compType, false);
        }

        switch (editMode) {
            case 10:
                synchronized (lock) {
                    createSuperatomSgroup(label);
                }
                break;
            case 11:
                synchronized (lock) {
                    createMultipleSgroup(label, type);
                }
                break;
            case 12:
                synchronized (lock) {
                    createDataSgroup(label);
                }
                break;
            case 13:
            case 32:
                synchronized (lock) {
                    ret = attachData(label, editMode);
                }
                break;
            case 14:
                synchronized (lock) {
                    ret = createRgroup(label);
                }
                break;

            case 15:
                synchronized (lock) {
                    createComponentSgroup(13, label, true, type);
                }
                break;
            case 16:
                synchronized (lock) {
                    createComponentSgroup(8, label, false, type);
                }
                break;
            case 17:
                synchronized (lock) {
                    createComponentSgroup(9, label, false, type);
                }
                break;
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 27:
            case 29:
            case 31:
                synchronized (lock) {
                    createPolymerSgroup(label, editMode, type);
                }
                break;

            case 26:
            case 28:
            case 30:
                synchronized (lock) {
                    createSimpleSgroup(label, editMode, type);
                }
                break;

            default:
                return false;
        }
        return ret;
    }

    private boolean createRgroup(String label) {
        MoleculeGraph mainSer = selectionDoc.getMainMoleculeGraph();
        extendMolGraph(mainSer, (Molecule)mainSer.getAtom(0).getParent());
        MolAtom rgroup = new MolAtom(134);
        int newRgroup = 0;
        if (!label.equals("R")) {
            // A bare "R" keeps group number 0, and "R3" and "3" both give 3. Any other text throws
            // NumberFormatException.
            String number = label.startsWith("R") ? label.substring(1) : label;
            newRgroup = Integer.parseInt(number);
        }
        rgroup.setRgroup(newRgroup);
        // Selection is cleared and history recorded only when the change succeeded. On false
        // nothing is recorded.
        boolean ok = callBoolean("ChangeSelection.changeSelection",
                new Molecule(null, rgroup));
        if (ok) {
            unselect();
            historize();
        }
        return ok;
    }

    private void createSuperatomSgroup(String label) {
        MoleculeGraph selectedMol = selectionDoc.getMainMoleculeGraph();
        // Every selected atom is taken to belong to the molecule of the first one, and an empty
        // selection fails here on getAtom(0).
        Molecule mol = (Molecule)selectedMol.getAtom(0).getParent();
        SuperatomSgroup superSgroup = new SuperatomSgroup(mol);
        addToSgroupHierarchy(mol, superSgroup, null);
        superSgroup.setSubscript(label);
        for (int i = 0; i < selectedMol.getAtomCount(); i++) {
            mol.setSgroupParent(selectedMol.getAtom(i), superSgroup, true);
        }
        setAttachmentPoints(superSgroup);
        unselect();

        historize();
    }

    /**
     * Attachment points are guessed only when no atom of the group has one yet and exactly two
     * bonds cross the boundary. Two bonds from the same inner atom give that atom value 3. Two
     * different atoms get 1 and 2, and the crossing bonds are then re-sorted.
     */
    private void setAttachmentPoints(SuperatomSgroup superSgroup) {
        ArrayList<MolAtom> attachments = new ArrayList<MolAtom>();
        for (int i = 0; i < superSgroup.getAtomCount(); ++i) {
            if (superSgroup.getAtom(i).getAttach() != 0) {
                attachments.add(superSgroup.getAtom(i));
            }
        }
        if (attachments.size() == 0) {
            MolBond[] halfExternalBonds = superSgroup.findCrossingBonds();
            MolAtom[] crossingAtoms = superSgroup.getCrossingAtoms(halfExternalBonds);
            if (halfExternalBonds.length == 2 && crossingAtoms.length == 2) {
                if (crossingAtoms[0] == crossingAtoms[1]) {
                    crossingAtoms[0].setAttach(3, superSgroup);
                } else {
                    crossingAtoms[0].setAttach(1, superSgroup);
                    crossingAtoms[1].setAttach(2, superSgroup);
                    superSgroup.sortXBonds();
                }
            }
        }
    }


    private void createMultipleSgroup(String label, int style) {
        MoleculeGraph selectedMol = selectionDoc.getMainMoleculeGraph();
        Molecule mol = (Molecule)selectedMol.getAtom(0).getParent();
        SgroupUpdate.extendSgroupSelectionToSubgraph(selectedMol, selectionDoc, mol);
        MultipleSgroup multipleSgroup = new MultipleSgroup(mol, false);
        addToSgroupHierarchy(mol, multipleSgroup, null);

        multipleSgroup.setSubscript(label);
        for (int i = 0; i < selectedMol.getAtomCount(); i++) {
            mol.setSgroupParent(selectedMol.getAtom(i), multipleSgroup, true);
        }
        for (int i = 0; i < selectedMol.getAtomCount(); i++) {
            multipleSgroup.setRepeatingUnitAtom(selectedMol.getAtom(i), true);
        }
        CleanUtil.generateBracketCoords(multipleSgroup, style, !getPainter().getCommon().getImplicitH().equals("off"));
        unselect();
        historize();
    }

    private void createSimpleSgroup(String label, int command, int style) {
        MoleculeGraph selectedMol = selectionDoc.getMainMoleculeGraph();
        Molecule mol = (Molecule)selectedMol.getAtom(0).getParent();

        // Command 26 widens the selection to the connected subgraph, 28 and 30 to whole fragments,
        // and any other command keeps the selection as it is.
        switch (command) {
        case 26: {
            SgroupUpdate.extendSgroupSelectionToSubgraph(selectedMol, selectionDoc, mol);
            break;
        }
        case 28:
        case 30:
            SgroupUpdate.extendSgroupSelectionToWholeFragments(selectedMol, selectionDoc, mol);
            break;
        }

        Sgroup simpleSgroup = new Sgroup(mol, getSgroupType(command));
        addToSgroupHierarchy(mol, simpleSgroup, null);
        for (int i = 0; i < selectedMol.getAtomCount(); i++) {
            mol.setSgroupParent(selectedMol.getAtom(i), simpleSgroup, true);
        }
        CleanUtil.generateBracketCoords(simpleSgroup, style, !getPainter().getCommon().getImplicitH().equals("off"));
        // The charge location is the last character of the label, so "ab2" gives 2. A non-digit
        // throws NumberFormatException and an empty label throws StringIndexOutOfBoundsException.
        simpleSgroup.setChargeLocation(Integer.valueOf(label.substring(label.length() - 1, label.length())));
        unselect();
        historize();
    }

    private void createPolymerSgroup(String label, int command, int style) {
        int len = label.length();

        MoleculeGraph selectedMol = selectionDoc.getMainMoleculeGraph();
        Molecule mol = (Molecule)selectedMol.getAtom(0).getParent();
        // The first three characters are the divider, so the label needs at least three of them.
        // For commands 28 and 30 the last character is the charge location and is left out of the
        // subscript. "abcxy2" gives divider "abc", subscript "xy" and charge location 2.
        String divider = label.substring(0, 3);
        RepeatingUnitSgroup polymerSgroup = new RepeatingUnitSgroup(mol, divider, getSgroupType(command));
        addToSgroupHierarchy(mol, polymerSgroup, null);
        if (command == 28 || command == 30) {
            polymerSgroup.setSubscript(label.substring(3, len - 1));
        } else {
            polymerSgroup.setSubscript(label.substring(3));
        }
        for (int i = 0; i < selectedMol.getAtomCount(); i++) {
            mol.setSgroupParent(selectedMol.getAtom(i), polymerSgroup, true);
        }
        // Star atoms are added only after all selected atoms have joined the group.
        polymerSgroup.addStarAtoms();

        //set subtype
        polymerSgroup.setSubType(getSgroupSubType(command));

        //merge the bracket pairs crossing the left and right edges of the selection rectangle
        if (command == 31 || command == 19) {
            // The rectangle is read as x, y, width, height. The left edge runs from (x, y) to (x,
            // y+h), the right edge from (x+w, y) to (x+w, y+h). Pairs are merged only when exactly
            // two bonds cross each edge, and this happens before the bracket coordinates are
            // generated.
            double[] sel = sketchMode.getSelectUtil().getMolSelRect();
            if (sel != null) {
                MolBond[] crossingBonds = polymerSgroup.findCrossingBonds();
                MolBond[] f = DrawingUtil.getCrossingBonds(crossingBonds, new DPoint3(sel[0], sel[1], 0), new DPoint3(sel[0], sel[1] + sel[3], 0), true);
                MolBond[] s = DrawingUtil.getCrossingBonds(crossingBonds, new DPoint3(sel[0] + sel[2], sel[1], 0), new DPoint3(sel[0] + sel[2], sel[1] + sel[3], 0), true);
                if (f.length == 2 && s.length == 2) {
                    polymerSgroup.mergeBrackets(f[0], f[1]);
                    polymerSgroup.mergeBrackets(s[0], s[1]);
                }
            }
        }
        CleanUtil.generateBracketCoords(polymerSgroup, style, !getPainter().getCommon().getImplicitH().equals("off"));
        if (command == 28 || command == 30) {
            polymerSgroup.setChargeLocation(Integer.valueOf(label.substring(len - 1, len)));
        }
        unselect();
        historize();
    }

    private void createDataSgroup(String label) {
        MoleculeGraph selectedModifiedMol = selectionDoc.getMainMoleculeGraph();
        // With nothing selected the data group covers the whole molecule.
        if (selectedModifiedMol.getAtomCount() == 0) {
            selectedModifiedMol = getMol();
        }
        if (label.endsWith("Atom")) {
            // One data group is made per atom, and each atom is dropped from the selection once
            // its group exists.
            MolAtom[] selectedAtoms = selectedModifiedMol.getAtomArray();
            for (int i = 0; i < selectedAtoms.length; ++i) {
                MoleculeGraph selectedSubMol = new SelectionMolecule();
                selectedSubMol.add(selectedAtoms[i]);
                createSgroupForMol(label, selectedSubMol);
                selectedModifiedMol.removeAtom(selectedAtoms[i]);
            }
        } else if (label.endsWith("Single Bond")) {
            createSgroupForBonds(label, selectedModifiedMol, true, 1);
        } else if (label.endsWith("Double Bond")) {
            createSgroupForBonds(label, selectedModifiedMol, true, 2);
        } else if (label.endsWith("\u9999Bond")) {
            createSgroupForBonds(label, selectedModifiedMol, false, -1);
        } else if (label.endsWith("Fragment")) {
            // First data sgroup around the fragments
            Molecule molecule   = getMol();
            SelectionMolecule selectedFragments = new SelectionMolecule();

            // Every whole fragment that holds the first atom of a selected fragment is collected,
            // so a partly selected fragment is taken in full. Each resulting fragment then gets
            // its own data group.
            MoleculeGraph[] allFrags = molecule.findFrags(SelectionMolecule.class);
            MoleculeGraph[] selectedFrags = selectedModifiedMol.findFrags(SelectionMolecule.class);
            for (int i = 0; i < allFrags.length; i++) {
                for (int j = 0; j < selectedFrags.length; j++) {
                    MolAtom[] selectedAtoms = selectedFrags[j].getAtomArray();
                    if ((selectedAtoms.length > 0) && allFrags[i].contains(selectedAtoms[0])) {
                        MolAtom[] atoms = allFrags[i].getAtomArray();
                        MolBond[] bonds = allFrags[i].getBondArray();
                        for (int k = 0; k < atoms.length; k++) {
                            selectedFragments.add(atoms[k]);
                        }
                        for (int k = 0; k < bonds.length; k++) {
                            selectedFragments.add(bonds[k]);
                        }
                    }
                }
            }
            MoleculeGraph frags[] = selectedFragments.findFrags(SelectionMolecule.class);
            unselect();
            for (int i = 0; i < frags.length; i++) {
                MolAtom[] atoms = frags[i].getAtomArray();
                MolBond[] bonds = frags[i].getBondArray();
                MoleculeGraph fragMol = new SelectionMolecule();
                fragMol.fuse(frags[i], false);
                createSgroupForMol(label, fragMol);
                for (int j = 0; j < atoms.length; j++) {
                    selectedModifiedMol.removeAtom(atoms[j]);
                }
                for (int j = 0; j < bonds.length; j++) {
                    selectedModifiedMol.removeBond(bonds[j]);
                }
            }
            selectedModifiedMol = null;
        } else { //Whole
            createSgroupForMol(label, selectedModifiedMol);
        }
        unselect();

        historize();
    }

    private void createSgroupForBonds(String label, MoleculeGraph selectedModifiedMol, boolean filterByType, int type) {
        MoleculeGraph selectedSubMol;
        SelectionMolecule linkedSelectedBonds = new SelectionMolecule();
        // The selection is copied before unselect, and all later bond work reads the copy.
        linkedSelectedBonds.fuse(selectedModifiedMol, false);

        unselect();
        //drop the bonds of other types, and their ends unless another bond of the
        //wanted type keeps them
        MolBond[] bonds = linkedSelectedBonds.getBondArray();
        // A bond of another type is dropped, and so are its end atoms unless a bond of the wanted
        // type still in the set touches them. For C-C=C with type 2 the single bond and the end
        // carbon that has no double bond go, and the double bond is kept.
        for (int i = 0; i < bonds.length; ++i) {
            if (filterByType && bonds[i].getType() != type) {
                linkedSelectedBonds.removeBond(bonds[i]);
                boolean isAtom1Removable = true;
                for (int j = 0; j < bonds[i].getAtom1().getBondCount() && isAtom1Removable; ++j) {
                    if (linkedSelectedBonds.contains(bonds[i].getAtom1().getBond(j)) &&
                            bonds[i].getAtom1().getBond(j).getType() == type) {
                        isAtom1Removable = false;
                    }
                }
                if (isAtom1Removable) {
                    linkedSelectedBonds.removeAtom(bonds[i].getAtom1());
                }
                boolean isAtom2Removable = true;
                for (int j = 0; j < bonds[i].getAtom2().getBondCount() && isAtom2Removable; ++j) {
                    if (linkedSelectedBonds.contains(bonds[i].getAtom2().getBond(j)) &&
                            bonds[i].getAtom2().getBond(j).getType() == type) {
                        isAtom2Removable = false;
                    }
                }
                if (isAtom2Removable) {
                    linkedSelectedBonds.removeAtom(bonds[i].getAtom2());
                }
            }
        }
        bonds = linkedSelectedBonds.getBondArray();
        // Each remaining bond gets its own data group holding the bond and its two atoms.
        for (int i = 0; i < bonds.length; ++i) {
            if (!filterByType || bonds[i].getType() == type) {
                selectedSubMol = new SelectionMolecule();
                selectedSubMol.add(bonds[i]);
                selectedSubMol.add(bonds[i].getAtom1());
                selectedSubMol.add(bonds[i].getAtom2());
                createSgroupForMol(label, selectedSubMol);
                linkedSelectedBonds.removeBond(bonds[i]);
                linkedSelectedBonds.removeAtom(bonds[i].getAtom1());
                linkedSelectedBonds.removeAtom(bonds[i].getAtom2());
            }
        }
    }

    private void createSgroupForMol(String label, MoleculeGraph selectedSubMol) {
        Molecule mol = (Molecule)selectedSubMol.getAtom(0).getParent();
        DataSgroup dataSgroup = new DataSgroup(mol);
        fillDataSgroupFromString(dataSgroup, label);
        addToSgroupHierarchy(mol, dataSgroup, selectedSubMol);
        Vector<DPoint3> midPoints = new Vector<DPoint3>();
        // Midpoints of the existing data groups are gathered before the new group receives its
        // atoms.
        for (int i = 0; i < mol.getSgroupCount(); ++i) {
            if (mol.getSgroup(i) instanceof DataSgroup) {
                DataSgroup dataSgroup2 = (DataSgroup)mol.getSgroup(i);
                DPoint3 p2 = new DPoint3();
                dataSgroup2.getObjectsMiddle(p2);
                midPoints.add(p2);
            }
        }
        for (int i = 0; i < selectedSubMol.getAtomCount(); ++i) {
            mol.setSgroupParent(selectedSubMol.getAtom(i), dataSgroup, true);
        }
        if (dataSgroup.isDataDetached()) {
            DPoint3 p = new DPoint3();
            dataSgroup.getObjectsMiddle(p);
            // Each gathered midpoint closer than 1 moves the label down by 0.77. With two such
            // neighbours n is 1.54, so y changes by 1 - 1.54 = -0.54. The x shift is 0.77 plus
            // half the group width.
            double n = 0;
            for (DPoint3 p2 : midPoints) {
                if (p.distance2D(p2) < 1) {
                    n += 0.77;
                }
            }
            p.x += 0.77 + dataSgroup.getSgroupGraph().calcWidth() / 2;
            p.y += 1 - n;
            dataSgroup.setAbsoluteXY(p);
        }
    }

    private boolean attachData(String label, int command) {
        // dataSgroupObject must be set before this call.
        DataSgroup dataSgroup = dataSgroupObject;
        boolean ok = fillDataSgroupFromString(dataSgroup, label);
        DPoint3 p = null;
        // A detached label keeps its stored absolute position. When there is none it starts from
        // the objects' middle shifted by (0.77, 0.77).
        if (dataSgroup.isDataDetached()) {
            p = dataSgroup.getAbsoluteXY();
        }
        if (ok && dataSgroup.isDataDetached()) {
            if (p == null) {
                p = new DPoint3();
                dataSgroup.getObjectsMiddle(p);
                p.x += 0.77;
                p.y += 0.77;
            }
            //position data sgroup under it's parent sgroup
            if (dataSgroup.getAtomCount() == 0 //is bracket attached
                    && dataSgroup.getParentSgroup() != null
                    && dataSgroup.isAbsolutePlacement()
                    && command == 32) {
                Sgroup parentSgroup = dataSgroup.getParentSgroup();
                // cnt starts at -1, so the first data child gives 0 and each later one moves the
                // label another 0.77 lower. A parent of height 2 with cnt 1 puts y at center - (1
                // + 1.54) - 0.77, which is center - 3.31.
                int cnt = -1;
                for (int i = 0; i < parentSgroup.getChildSgroupCount(); i++) {
                    if (parentSgroup.getChildSgroup(i) instanceof DataSgroup) {
                        cnt++;
                    }
                }
                SelectionMolecule parentSgroupMol = parentSgroup.getSgroupGraph();
                p = parentSgroupMol.calcCenter();
                p.x -= 0.77;
                p.y -= (parentSgroupMol.calcHeight() / 2 + 1.54) + (cnt * 1.54 / 2);
            }

            dataSgroup.setAbsoluteXY(p);
        }
        unselect();
        if (ok) {
            historize();
        }
        return ok;
    }


    //--------------------- SGROUPS---------------------------
    //

    private Sgroup ungroupAncestors(Sgroup sgroup, Molecule parent) {
        boolean needGarbageCollection = false;
        // The walk goes from the given group up to the root and ungroups type 0 groups and
        // expanded multiple groups. The returned group is the nearest one on that path that was
        // not ungrouped, or null.
        for (Sgroup sg = sgroup; sg != null; ) {
            // The parent is read before ungrouping, so the walk goes on from the original parent.
            Sgroup up = sg.getParentSgroup();
            if (sg.getType() == 0 ||
                    (sg.getType() == 1 && ((MultipleSgroup)sg).isExpanded())) {
                if (sgroup == sg) {
                    sgroup = up;
                }
                parent.ungroupSgroup(sg, 0);
                needGarbageCollection = true;
            }
            sg = up;
        }
        // Ungrouped groups are cleared once, after the whole walk.
        if (needGarbageCollection) {
            removeUngroupedSgroups();
        }
        return sgroup;
    }


    /**
     * Commands not listed have subtype 0.
     */
    private int getSgroupSubType(int command) {
        switch (command) {
        case 22:
            return 1;
        case 23:
            return 3;
        case 24:
            return 2;
        }
        return 0;
    }

    /**
     * Commands not listed map to type 0, the same as command 10.
     */
    public static int getSgroupType(int command) {
        switch (command) {
        case 10:
            return 0;
        case 11:
            return 1;
        case 15:
            return 13;
        case 16:
            return 8;
        case 17:
            return 9;
        case 18:
        case 19:
        case 31:
            return 2;
        case 20:
            return 11;
        case 21:
        case 22:
        case 23:
        case 24:
            return 5;
        case 25:
            return 6;
        case 26:
            return 12;
        case 27:
            return 15;
        case 28:
            return 4;
        case 29:
            return 7;
        case 30:
            return 3;
        }
        return 0;
    }



    private void createComponentSgroup(int command, String label, boolean containsCharge, int style) {
        int len = label.length();
        MoleculeGraph selectedMol = selectionDoc.getMainMoleculeGraph();
        Molecule mol = (Molecule)selectedMol.getAtom(0).getParent();
        SgroupUpdate.extendSgroupSelectionToWholeFragments(selectedMol, selectionDoc, mol);

        // The command is passed as the type itself, not through getSgroupType.
        Sgroup compSgroup = new Sgroup(mol, command);
        addToSgroupHierarchy(mol, compSgroup, null);
        // The last character is always cut from the subscript, even when containsCharge is false.
        // With an empty label and containsCharge set, the substring call throws.
        if (len > 0) {
            compSgroup.setSubscript(label.substring(0, len - 1));
        }
        if (containsCharge) {
            compSgroup.setChargeLocation(Integer.valueOf(label.substring(len - 1, len)));
        }
        for (int i = 0; i < selectedMol.getAtomCount(); i++) {
            mol.setSgroupParent(selectedMol.getAtom(i), compSgroup, true);
        }
        CleanUtil.generateBracketCoords(compSgroup, style, !getPainter().getCommon().getImplicitH().equals("off"));
        unselect();
        historize();
    }


    /**
     * A null subgraph means the current selection is used.
     */
    public void addToSgroupHierarchy(Molecule mol, Sgroup newSgroup, MoleculeGraph selectedSubMol) {
        if (selectedSubMol == null) {
            selectedSubMol = selectionDoc.getMainMoleculeGraph();
        }
        int sgCnt = mol.getSgroupCount();
        //first we look for a parent level sgroup that has at least one of the selected atoms
        Sgroup parent = null;
        // The deepest partly selected group wins, because a descendant replaces the one found
        // before it.
        for (int i = 0; i < sgCnt; ++i) {
            Sgroup sg = mol.getSgroup(i);
            if (sg.isPartSelected(selectedSubMol)) {
                if (parent == null || sg.isDescendantOf(parent)) {
                    parent = sg;
                }
            }
        }
        if (parent != null) {
            if (SgroupValidate.isStructureChanging(newSgroup.getType())) {
                parent = ungroupAncestors(parent, mol);
            }
        }
        // The count is read again because ungroupAncestors may have removed groups.
        sgCnt = mol.getSgroupCount();

        if (parent != null) {
            for (int i = 0; i < parent.getChildSgroupCount(); ++i) {
                Sgroup child = parent.getChildSgroup(i);
                if (child.isTotalSelected(selectedSubMol)) {
                    // A type 14 group is never nested directly inside another type 14 group. When
                    // both the new group and the parent are type 14, the new group goes under the
                    // grandparent and under no group at all if there is none.
                    if (!(newSgroup.getType() == 14 && child.getType() == 14)) {
                        parent.removeChildSgroup(child);
                        newSgroup.addChildSgroup(child);
                    }
                }
            }
            if (newSgroup.getType() != 14 || parent.getType() != 14) {
                parent.addChildSgroup(newSgroup);
            } else {
                Sgroup grandParent = parent.getParentSgroup();
                if (grandParent != null) {
                    grandParent.addChildSgroup(newSgroup);
                }
            }
        } else {
            // Without a parent, only the topmost fully selected groups become children: one whose
            // own parent is fully selected is left under that parent.
            for (int i = 0; i < sgCnt; ++i) {
                Sgroup parent2 = mol.getSgroup(i);
                if (parent2.isTotalSelected(selectedSubMol)) {
                    Sgroup grandParent = parent2.getParentSgroup();
                    if (grandParent == null || !grandParent.isTotalSelected(selectedSubMol)) {
                        if (!(newSgroup.getType() == 14 && parent2.getType() == 14)) {
                            newSgroup.addChildSgroup(parent2);
                        }
                    }

                }
            }
        }
    }

    /**
     * Polymer groups pair only with polymer groups. A non-polymer original accepts a polymer only
     * when it has exactly one bracket.
     */
    private boolean canHaveSameBrackets(Sgroup sg, Sgroup origSg) {
        // Generic sgroups never share brackets
        if (origSg.getType() == 0 || sg.getType() == 0) {
            return false;
        }

        // origSg is not polymer
        if (!(origSg instanceof RepeatingUnitSgroup)) {
            if (sg instanceof RepeatingUnitSgroup && sg.getBracketCount() != 1) {
                return false;
            }
        }
        // origSg is polymer
        if (origSg instanceof RepeatingUnitSgroup) {
            if (!(sg instanceof RepeatingUnitSgroup)) {
                return false;
            }
        }
        return true;
    }

    public Sgroup replaceGroup(Sgroup group, int type, int subType, String subscript, String superscript, int chargeLocation, int bracketType) {
        Molecule molecule = group.getParentMolecule();
        // Starts as true when the type changes and either the old or the new type is
        // structure-changing, or when only the subtype changes and the old type is
        // structure-changing. Later steps can only set it to true, never back to false.
        boolean structureChanged = group.getType() != type ? (SgroupValidate.isStructureChanging(type) || SgroupValidate.isStructureChanging(group.getType())) : (group.getSubType() != subType ? SgroupValidate.isStructureChanging(group.getType()) : false);
        // Star atoms come off before the graph is handed to any replacement group, and are added
        // back only after the type, charge location and subscript are settled.
        if (group instanceof RepeatingUnitSgroup) {
            ((RepeatingUnitSgroup)group).removeStarAtoms();
        }
        // The Sgroup is replaced only when the type or subtype differs. Otherwise the same object
        // is edited in place and returned.
        if (group.getType() != type || group.getSubType() != subType) {
            Sgroup newGroup;
            // The listed repeating-unit codes share RepeatingUnitSgroup, and only they keep the
            // subtype. The default branch builds a plain Sgroup without it.
            switch (type) {
                case 1: {
                    newGroup = new MultipleSgroup(molecule, false);
                    break;
                }
                case 0: {
                    newGroup = new SuperatomSgroup(molecule);
                    break;
                }
                case 2: 
                case 5: 
                case 6: 
                case 7: 
                case 11: 
                case 15: {
                    newGroup = new RepeatingUnitSgroup(molecule, type);
                    newGroup.setSubType(subType);
                    break;
                }
                default: {
                    newGroup = new Sgroup(molecule, type);
                }
            }
            // The new group takes over the old group's Sgroup graph, so it covers the same atoms.
            newGroup.setSgroupGraph(group.getSgroupGraph());
            if (newGroup.getType() == 1) {
                int index = 0;
                while (index < newGroup.getAtomCount()) {
                    MolAtom atom = newGroup.getAtom(index);
                    ((MultipleSgroup)newGroup).setRepeatingUnitAtom(atom, true);
                    ++index;
                }
            }
            if (newGroup.getType() == 0) {
                this.setAttachmentPoints((SuperatomSgroup)newGroup);
            }
            // Compatible brackets are moved over as they are. Otherwise fresh bracket coordinates
            // are generated after any merge.
            if (this.canHaveSameBrackets(group, newGroup)) {
                ArrayList brackets = group.getBrackets();
                int index = 0;
                while (index < group.getBracketCount()) {
                    newGroup.addBracket((MObject)brackets.get(index));
                    ++index;
                }
            } else {
                if (newGroup instanceof RepeatingUnitSgroup) {
                    // The enclosing cube of the old graph gives the left edge min..upperLeft and
                    // the right edge lowerRight..max, with z set to 0. For example, min (0,0) and
                    // max (4,2) give a left edge (0,0)-(0,2) and a right edge (4,0)-(4,2).
                    // Brackets are merged only when exactly two crossing bonds meet each edge.
                    MolBond[] crossing = newGroup.findCrossingBonds();
                    DPoint3[] cube = group.getSgroupGraph().getEnclosingCube();
                    DPoint3 min = cube[0];
                    DPoint3 max = cube[1];
                    DPoint3 lowerRight = new DPoint3(max.x, min.y, 0.0);
                    DPoint3 upperLeft = new DPoint3(min.x, max.y, 0.0);
                    MolBond[] leftBonds = DrawingUtil.getCrossingBonds(crossing, min, upperLeft, true);
                    MolBond[] rightBonds = DrawingUtil.getCrossingBonds(crossing, lowerRight, max, true);
                    if (leftBonds.length == 2 && rightBonds.length == 2) {
                        ((RepeatingUnitSgroup)newGroup).mergeBrackets(leftBonds[0], leftBonds[1]);
                        ((RepeatingUnitSgroup)newGroup).mergeBrackets(rightBonds[0], rightBonds[1]);
                    }
                }
                CleanUtil.generateBracketCoords(newGroup, 1);
            }
            // From here on, every edit goes to the replacement group.
            molecule.replaceSgroup(group, newGroup);
            group = newGroup;
        }
        if (group.getChargeLocation() != chargeLocation) {
            group.setChargeLocation(chargeLocation);
            structureChanged = true;
        }
        int groupType = group.getType();
        // For this type the subscript gets a "c" prefix, and "none" becomes just "c". For example,
        // "3" becomes "c3". The comparison below uses the prefixed value.
        if (groupType == 13) {
            subscript = "c" + (subscript.equals("none") ? "" : subscript);
        }
        if (SgroupValidate.canHaveSubScript(groupType) && !group.getSubscript().equals(subscript)) {
            group.setSubscript(subscript);
            structureChanged = true;
        }
        if (group instanceof RepeatingUnitSgroup) {
            ((RepeatingUnitSgroup)group).addStarAtoms();
        }
        // The bracket type is applied to every bracket, whether moved or generated. It never
        // counts as a structure change.
        ArrayList brackets = group.getBrackets();
        int index = 0;
        while (index < group.getBracketCount()) {
            MBracket bracket = (MBracket)brackets.get(index);
            bracket.setType(bracketType);
            ++index;
        }
        // The superscript prefix picks the connectivity: "ht" gives 2, "hh" gives 1, "eu" gives 0,
        // and anything else keeps the current value. A trailing "f" sets flipped and a trailing
        // "n" clears it, so "hhf" gives connectivity 1, flipped.
        if (SgroupValidate.canHavePolymerSuperScript(group.getSgroupGraph(), group.getType())) {
            RepeatingUnitSgroup repeatingUnitSgroup = (RepeatingUnitSgroup)group;
            int connectivity = repeatingUnitSgroup.getConnectivity();
            if (superscript.startsWith("ht")) {
                connectivity = 2;
            } else if (superscript.startsWith("hh")) {
                connectivity = 1;
            } else if (superscript.startsWith("eu")) {
                connectivity = 0;
            }
            if (repeatingUnitSgroup.getConnectivity() != connectivity) {
                repeatingUnitSgroup.setConnectivity(connectivity);
                structureChanged = true;
            }
            if (superscript.endsWith("f") && !repeatingUnitSgroup.isFlipped()) {
                repeatingUnitSgroup.setFlipped(true);
                structureChanged = true;
            }
            if (superscript.endsWith("n") && repeatingUnitSgroup.isFlipped()) {
                repeatingUnitSgroup.setFlipped(false);
                structureChanged = true;
            }
        }
        // Structural edits ungroup the enclosing Sgroups, starting at the parent.
        if (structureChanged) {
            this.ungroupAncestors(group.getParentSgroup(), molecule);
        }
        return group;
    }

    // Fields are separated by '\u9999'; a units field of '\u9998' stands for empty units.
    private boolean fillDataSgroupFromString(DataSgroup dataSgroup, String text) {
        // Fields must arrive in a fixed order of twelve: absolute flag, data, detached flag,
        // displayed chars, displayed lines, field name, query code, query operator, tag,
        // unit-displayed flag, units, context. StringTokenizer drops empty tokens, so an empty
        // field would shift every later one. Fewer than twelve tokens throws
        // NoSuchElementException, and a non-numeric count throws NumberFormatException. Returns
        // true if any field was changed.
        int number;
        boolean changed = false;
        StringTokenizer tokenizer = new StringTokenizer(text, "\u9999", false);
        // Boolean.valueOf yields true only for "true", ignoring case. Any other text gives false.
        boolean absolute = this.booleanValue(tokenizer.nextToken());
        if (dataSgroup.isAbsolutePlacement() != absolute) {
            dataSgroup.setAbsolutePlacement(absolute);
            changed = true;
        }
        String data = tokenizer.nextToken();
        if (dataSgroup.getData() == null || !dataSgroup.getData().equals(data)) {
            dataSgroup.setData(data);
            changed = true;
            // The field type is set only when the data changes and looks like a URL. It is never
            // reset here.
            if (TextUtils.isURL(data)) {
                dataSgroup.setFieldType(4);
            }
        }
        boolean detached = this.booleanValue(tokenizer.nextToken());
        if (dataSgroup.isDataDetached() != detached) {
            dataSgroup.setDataDetached(detached);
            changed = true;
        }
        if (dataSgroup.getDisplayedChars() != (number = Integer.parseInt(tokenizer.nextToken()))) {
            dataSgroup.setDisplayedChars(number);
            changed = true;
        }
        if (dataSgroup.getDisplayedLines() != (number = Integer.parseInt(tokenizer.nextToken()))) {
            dataSgroup.setDisplayedLines(number);
            changed = true;
        }
        String fieldName = tokenizer.nextToken();
        if (dataSgroup.getFieldName() == null || !dataSgroup.getFieldName().equals(fieldName)) {
            dataSgroup.setFieldName(fieldName);
            changed = true;
        }
        String queryCode = tokenizer.nextToken();
        // "none" leaves the stored query code as it is, while "none" for the query operator below
        // stores null.
        if (!queryCode.equals("none") && (dataSgroup.getQueryCode() == null || !dataSgroup.getQueryCode().equals(queryCode))) {
            dataSgroup.setQueryCode(queryCode);
            changed = true;
        }
        String queryOp = tokenizer.nextToken();
        if (queryOp.equals("none")) {
            queryOp = null;
        }
        if (dataSgroup.getQueryOp() == null || !dataSgroup.getQueryOp().equals(queryOp)) {
            dataSgroup.setQueryOp(queryOp);
            changed = true;
        }
        String tag = tokenizer.nextToken();
        // Only the first character of the tag token is used.
        if (dataSgroup.getTag() != tag.charAt(0)) {
            dataSgroup.setTag(tag.charAt(0));
            changed = true;
        }
        boolean unitDisplayed = this.booleanValue(tokenizer.nextToken());
        if (dataSgroup.isUnitDisplayed() != unitDisplayed) {
            dataSgroup.setUnitDisplayed(unitDisplayed);
            changed = true;
        }
        String units = tokenizer.nextToken();
        if (units.equals("\u9998")) {
            units = "";
        }
        if (dataSgroup.getUnits() == null || !dataSgroup.getUnits().equals(units)) {
            dataSgroup.setUnits(units);
            changed = true;
        }
        String context = tokenizer.nextToken();
        if (!context.equals(dataSgroup.getContext())) {
            dataSgroup.setContext(context);
            changed = true;
        }
        return changed;
    }

    private boolean booleanValue(String text) {
        return Boolean.valueOf(text);
    }

    /**
     * Actions 1 and 0 both load the molecule. Only action 0 clears the edited flag in setMol. This
     * overload always returns false.
     */
    public synchronized boolean edit(int action, Molecule molecule) {
        switch (action) {
            case 1: 
            case 0: {
                this.setMol(action, molecule);
                this.invokeSelectionChangedEvent();
                return false;
            }
        }
        return false;
    }

    private void setMol(int action, Molecule molecule) {
        // A null molecule is replaced by an empty RgMolecule. A molecule that already has a
        // document reuses it, and the transform is always reset.
        if (molecule == null) {
            molecule = new RgMolecule();
        }
        if (molecule.getDocument() != null) {
            this.setDocument(molecule.getDocument(), false);
        } else {
            this.setDocument(new MDocument(molecule), false);
        }
        this.reset0();
        // The newly loaded state becomes a history entry.
        this.historize();
        if (action == 0) {
            this.documentEdited = false;
        }
    }

    public synchronized boolean edit(int action, SketchMode sketchMode) {
        switch (action) {
            case 0: {
                return this.setSketchMode(sketchMode, false);
            }
            case 1: {
                return this.setSketchMode(sketchMode, true);
            }
        }
        return false;
    }

    /**
     * Removal (action 1) runs even when the object is not in the document. Other actions need the
     * object to be found.
     */
    public synchronized boolean edit(int action, MObject mObject, int value) {
        int index = this.document.indexOf(mObject);
        if (action != 1 && index < 0) {
            return false;
        }
        if (action == 1) {
            this.removeObject(this.document, mObject);
            this.reset0();
            // Removing the last object resets the view transform.
            if (this.document.isEmpty()) {
                this.setIdentityTransform();
            }
            this.historize();
            return true;
        }
        MObject connected = this.document.getConnectedObject(index);
        if (connected != null) {
            // Only actions 6 and 7 check for MRectangle. The others cast directly, so the action
            // must match the object's class. An unknown action still historizes and returns true.
            switch (action) {
                case 6: {
                    if (connected instanceof MRectangle) {
                        ((MRectangle)connected).setTOption(value);
                    }
                    break;
                }
                case 7: {
                    if (connected instanceof MRectangle) {
                        ((MRectangle)connected).setTCenter(value);
                    }
                    break;
                }
                case 0: {
                    this.document.moveObject(connected, value);
                    break;
                }
                case 5: {
                    ((MTextBox)connected).setBaseFontStyle(value);
                    break;
                }
                case 8: {
                    ((MTextBox)connected).setHorizontalAlignment(value);
                    break;
                }
                case 9: {
                    ((MTextBox)connected).setVerticalAlignment(value);
                    break;
                }
                case 2: {
                    ((MPolyline)connected).setArrowFlags(0, value);
                    break;
                }
                case 3: {
                    ((MPolyline)connected).setArrowFlags(1, value);
                    break;
                }
                case 4: {
                    ((MPolyline)connected).setFlags(value);
                }
            }
            this.historize();
            return true;
        }
        return false;
    }

    public synchronized boolean edit(int action, MObject mObject, Color color) {
        int index = this.document.indexOf(mObject);
        if (index < 0) {
            return false;
        }
        MObject connected = this.document.getConnectedObject(index);
        if (connected != null) {
            switch (action) {
                case 0: {
                    connected.setColor(color);
                    break;
                }
                case 1: {
                    connected.setLineColor(color);
                    break;
                }
                case 2: {
                    connected.setBackground(color);
                }
            }
            this.historize();
            return true;
        }
        return false;
    }

    public synchronized boolean edit(int action, MObject mObject, double value) {
        int index = this.document.indexOf(mObject);
        if (index < 0) {
            return false;
        }
        MObject connected = this.document.getConnectedObject(index);
        if (connected != null) {
            // Paired actions become an end index by subtraction. For example, action 3 gives skip
            // index 1, and action 5 gives arrow-length index 1.
            switch (action) {
                case 8: {
                    ((MTextBox)connected).setFontScale(value);
                    break;
                }
                case 2: 
                case 3: {
                    ((MPolyline)connected).setSkip(action - 2, value);
                    break;
                }
                case 0: {
                    ((MPolyline)connected).setThickness(value);
                    break;
                }
                case 1: {
                    // The arc angle applies only to polylines with exactly two points.
                    if (connected instanceof MPolyline && ((MPolyline)connected).getPointCount() == 2) {
                        ((MPolyline)connected).setArcAngle(value);
                    }
                    break;
                }
                case 4: 
                case 5: {
                    ((MPolyline)connected).setArrowLength(action - 4, value);
                    break;
                }
                case 6: 
                case 7: {
                    ((MPolyline)connected).setArrowWidth(action - 6, value);
                }
            }
            this.historize();
            return true;
        }
        return false;
    }

    void select() {
        synchronized (this.getMol().getLock()) {
            this.getDocument().selectAllObjects(false);
            this.selectionDoc.selectAllObjects(true);
            this.rationalizeSelection();
        }
    }

    public synchronized boolean edit(int action, MObject mObject, String value) {
        int index = this.document.indexOf(mObject);
        if (index < 0) {
            return false;
        }
        // This overload edits the object at the index itself, not its connected object.
        MObject target = this.document.getObject(index);
        if (target != null) {
            switch (action) {
                case 0: {
                    ((MTextBox)target).setBaseFontFamily(value);
                }
            }
            this.historize();
            return true;
        }
        return false;
    }

    public void unselect() {
        MTextBox textBox;
        synchronized (this.getMol().getLock()) {
            textBox = this.getTheSelectedMTextBox();
            // Focus is dropped only when the single selected object is the focused text box.
            if (textBox != null && textBox == this.document.getFocus()) {
                this.setFocus(null);
            }
            this.selectionDoc.selectAllObjects(false);
            this.selectionDoc.clear();
            this.document.setObjectContainingSelection(null);
        }
    }

    public void updateFocus() {
        this.setFocus(null);
    }

    /**
     * A text box that is empty when it loses focus is deleted from both documents. Its reference
     * is then nulled so that no history check runs for it.
     */
    public void setFocus(MObject mObject) {
        MDocument mDocument = this.document;
        MObject oldFocus = mDocument.getFocus();
        if (oldFocus != null && oldFocus != mObject && oldFocus instanceof MTextBox && oldFocus.isEmpty()) {
            mDocument.removeObject(oldFocus);
            this.selectionDoc.removeObject(oldFocus);
            oldFocus = null;
        }
        mDocument.setFocus(mObject);
        MTextBox textBox = mObject != null && mObject instanceof MTextBox ? (MTextBox)mObject : null;
        mDocument.setObjectContainingSelection(textBox != null && textBox.hasSelection() ? textBox : null);
        // A history entry is added when the previous history state has no text box at the same
        // index, or when its text differs. Leaving a box with unchanged text adds nothing.
        if (oldFocus != null && oldFocus != mObject && oldFocus instanceof MTextBox) {
            String text = ((MTextBox)oldFocus).getText();
            int index = mDocument.indexOf(oldFocus);
            MDocument previousDocument = this.history.getPreviousDocument(1);
            if (previousDocument == null || index >= previousDocument.getObjectCount() || !(previousDocument.getObject(index) instanceof MTextBox)) {
                this.historize();
                return;
            }
            MTextBox previousBox = (MTextBox)previousDocument.getObject(index);
            if (!previousBox.getText().equals(text)) {
                this.historize();
            }
        }
    }

    private MTextBox getTheSelectedMTextBox() {
        MObject mObject = this.getTheSelectedMObject();
        return mObject != null && mObject instanceof MTextBox ? (MTextBox)mObject : null;
    }

    /**
     * Returns the single selected non-structure object. Returns null when the selection is empty,
     * when any structure in it is non-empty, when two or more non-structure objects are selected,
     * or when two or more empty structures are present.
     */
    MObject getTheSelectedMObject() {
        MObject selected = null;
        int structCount = 0;
        int index = 0;
        while (index < this.selectionDoc.getObjectCount()) {
            MObject current = this.selectionDoc.getObject(index);
            if ((Object)current instanceof MChemicalStruct) {
                if (!current.isEmpty()) {
                    return null;
                }
                ++structCount;
            } else {
                if (selected != null) {
                    return null;
                }
                selected = current;
            }
            ++index;
        }
        return structCount < 2 ? selected : null;
    }

    public MObject[] getSelectedMObjects() {
        return MolEditor.getMObjects(this.selectionDoc);
    }

    public MObject[] getMObjects() {
        return MolEditor.getMObjects(this.document);
    }

    /**
     * The result is in reverse document order. Chemical structures and internally selectable
     * objects are excluded.
     */
    public static MObject[] getMObjects(MDocument mDocument) {
        List<MObject> result = new ArrayList<MObject>();
        List allObjects = mDocument.getAllObjects();
        int index = allObjects.size() - 1;
        while (index >= 0) {
            MObject mObject = (MObject)allObjects.get(index);
            if (!((Object)mObject instanceof MChemicalStruct) && !mObject.isInternalSelectable()) {
                result.add(mObject);
            }
            --index;
        }
        MObject[] objects = new MObject[result.size()];
        result.toArray(objects);
        return objects;
    }

    public int getSelectedPointCount() {
        MDocument mDocument = this.getSelectionDocument();
        int count = 0;
        int index = 0;
        while (index < mDocument.getObjectCount()) {
            count += mDocument.getObject(index).getPointCount();
            ++index;
        }
        return count;
    }

    public MDocument join(MolJoin lastJoin, MDocument mDocument, int n) {
        MDocument result = null;
        MoleculeGraph graph = mDocument == null ? null : mDocument.getMainMoleculeGraph();
        SelectionMolecule selectionMolecule = lastJoin != null ? lastJoin.join(graph, n) : null;
        // With no joined selection but more than one object, an empty selection molecule is still
        // made so the graphic objects can be carried into the result.
        if (selectionMolecule == null && mDocument.getObjectCount() > 1) {
            selectionMolecule = new SelectionMolecule();
        }
        if (selectionMolecule != null) {
            result = new MSelectionDocument(selectionMolecule);
            int index = 0;
            while (index < mDocument.getObjectCount()) {
                MObject mObject = mDocument.getObject(index);
                if (!((Object)mObject instanceof MChemicalStruct) && !mObject.isInternalSelectable()) {
                    result.addObject(mObject);
                }
                ++index;
            }
            MoleculeGraph selectionGraph = this.selectionDoc.getMainMoleculeGraph();
            Molecule molecule = this.getMol();
            // Prunes atoms that are no longer in the current molecule from this editor's selection
            // document, not from the returned one. It runs backwards so removal does not shift the
            // atoms still to be checked.
            for (int atomIndex = selectionGraph.getAtomCount() - 1; atomIndex >= 0; --atomIndex) {
                if (molecule.contains(selectionGraph.getAtom(atomIndex))) continue;
                selectionGraph.removeAtom(atomIndex);
            }
        }
        return result;
    }

    void rationalizeSelection() {
        MDocument mDocument = this.selectionDoc;
        MoleculeGraph moleculeGraph = mDocument.getMainMoleculeGraph();
        // The containing object is cleared when more than one object or any atom is selected.
        // updateFocus then drops the focus.
        if (mDocument.getObjectCount() > 1 || !moleculeGraph.isEmpty()) {
            this.getDocument().setObjectContainingSelection(null);
            this.selectionDoc.setObjectContainingSelection(null);
        }
        this.updateFocus();
    }

    /**
     * Each bond is added only when its other atom is already in the graph. Selecting atoms one by
     * one therefore builds the bonds among them.
     */
    public static void selectAtom(MolAtom molAtom, MoleculeGraph moleculeGraph) {
        if (!moleculeGraph.contains(molAtom)) {
            moleculeGraph.add(molAtom);
        }
        int index = 0;
        while (index < molAtom.getBondCount()) {
            MolBond molBond = molAtom.getBond(index);
            MolAtom otherAtom = molBond.getOtherAtom(molAtom);
            if (moleculeGraph.contains(otherAtom) && !moleculeGraph.contains(molBond)) {
                moleculeGraph.add(molBond);
            }
            ++index;
        }
    }

    void unselectAtom(MolAtom molAtom) {
        this.selectionDoc.removeAtomFromGraphs(molAtom);
        molAtom.setSelected(false);
    }

    public DPoint3 getO() {
        return this.document.getMainMoleculeGraph().getLocation();
    }

    public Object getObjectAtPointer() {
        PointedObject pointed = this.pntObject;
        return pointed != null ? pointed.getContainedObject() : null;
    }

    public MPoint getMPointerPos(boolean noDefault) {
        PointedObject pointed = this.pntObject;
        MPoint mPoint = pointed != null ? pointed.getContainedObjectMPointerPos() : null;
        if (mPoint == null && !noDefault) {
            mPoint = new MPoint(this.getPointerPos());
        }
        return mPoint;
    }

    public int rgroupIdOf(MolAtom molAtom) {
        int rgroupId = -1;
        Molecule molecule = this.getMol();
        if (molecule instanceof RgMolecule && molAtom != null) {
            RgMolecule rgMolecule = (RgMolecule)molecule;
            synchronized (molecule.getLock()) {
                rgroupId = rgMolecule.rgroupIdOf(molAtom);
            }
        }
        return rgroupId;
    }

    public Molecule getMol() {
        MDocument mDocument = this.document;
        Molecule molecule = mDocument != null ? (Molecule)mDocument.getMainMoleculeGraph() : null;
        // When R-group definitions are hidden, only the root structure is returned. Returns null
        // when there is no document.
        if (!this.painter.getCommon().isRgDefinitionVisible() && molecule instanceof RgMoleculeGraphIface) {
            molecule = (Molecule)((RgMoleculeGraphIface)molecule).getRootG();
        }
        return molecule;
    }

    public MDocument getDocument() {
        return this.document;
    }

    private void setDocument(MDocument mDocument, boolean keepTransform) {
        // The transform is kept only when asked to and the new document is not empty.
        if (!keepTransform || mDocument.isEmpty()) {
            this.setIdentityTransform();
        }
        // A new selection document is made only when the document actually changes. The old one is
        // cleared after the switch.
        if (this.document != mDocument) {
            MDocument oldSelectionDoc = this.selectionDoc;
            this.document = mDocument;
            this.selectionDoc = MolEditor.createSelectionDoc(mDocument);
            if (oldSelectionDoc != null) {
                oldSelectionDoc.clear();
            }
        }
    }

    /**
     * Adds from the end of the list. Lists built by removeExtraObjects are collected
     * last-to-first, so re-adding them restores their original relative order.
     */
    private void addExtraObjects(MDocument mDocument, List<MObject> list) {
        int index = list.size() - 1;
        while (index >= 0) {
            mDocument.addObject(list.get(index));
            --index;
        }
    }

    private List<MObject> removeExtraObjects(MDocument mDocument, Molecule molecule) {
        ArrayList<MObject> removed = new ArrayList<MObject>();
        // Walks backwards so that removing by index does not skip the next object.
        int index = mDocument.getObjectCount() - 1;
        while (index >= 0) {
            MObject mObject = mDocument.getObject(index);
            // Takes out reaction arrows and any bracket that belongs to an Sgroup, returning them
            // last-to-first.
            if (mObject.isReactionArrow(molecule) || mObject instanceof MBracket && this.findContainingSgroup((MBracket)mObject) != null) {
                mDocument.removeObject(index);
                removed.add(mObject);
            }
            --index;
        }
        return removed;
    }

    @SuppressWarnings("unchecked")
    private void deselectReactionArrow(Molecule molecule, List<MObject> list) {
        if (molecule instanceof RxnMolecule) {
            for (MPolyline arrow : (List<MPolyline>)(List)((RxnMolecule)molecule).getReactionArrowList()) {
                if (arrow != null) {
                    arrow.setSelected(false);
                }
            }
        }
        for (MObject mObject : list) {
            if (mObject instanceof MPolyline) {
                MPolyline polyline = (MPolyline)mObject;
                if (polyline != null) {
                    polyline.setSelected(false);
                }
            }
        }
    }
    //--------------------------------------------------------------------------

    /**
     * Get the selected part of the document.
     * Returns an empty molecule if nothing is selected.
     */
    public Molecule getMolSelection() {        
        if (selectionDoc.isEmpty()) {
            return new Molecule();
        }
        Molecule mol = getMol();

        // The objects returned here are passed back to addExtraObjects at the end, after the clone
        // is made.
        List objs = removeExtraObjects(selectionDoc, mol);        
        // Copy all molecules
        Molecule selected = mol.cloneMolecule();
        removeUnselectedSgroup(selected);
        MoleculeGraph selectedgraph = selected.getGraphUnion();
        // Strip the unselected atoms
        for (int i = selectedgraph.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = selectedgraph.getAtom(i);
            if (a.isSelected()) {
                a.setSelected(false);
            } else {
                selected.removeAtom(a);
            }
        }
        
        RgMolecule rgm = null;
        RxnMolecule rmol = null;
        if (selected instanceof RgMolecule) {
            rgm = (RgMolecule) selected;
            Molecule rootMol = rgm.getRoot();
            if (rootMol instanceof RxnMolecule) {
                rmol = (RxnMolecule) rootMol;
            } 
        } else if (selected instanceof RxnMolecule) {
            rmol = (RxnMolecule) selected;            
        }
        if (rmol != null) { //selected is reaction
            rmol.removeEmptyComponents();
            // A single-step reaction whose arrow is not selected is reduced to a plain molecule;
            // an R-group root is replaced rather than the whole result.
            if (rmol.isSingleStepReaction() &&
                    rmol.getReactionArrow(false) != null &&
                    (!rmol.getReactionArrow(false).isSelected())) {
                Molecule mol1 = new Molecule();
                rmol.simplifyToMolecule().clonelesscopy(mol1);
                if (rgm != null) {
                   rgm.setRoot(mol1);
                } else {
                   selected = mol1;
                }
            } else if (!rmol.isSingleStepReaction()) {
                Molecule sm = rmol.simplifyToMolecule();
                if (selected instanceof RgMolecule) {
                   RgMolecule rgselected = (RgMolecule) selected;
                   if (rgselected.getRoot() instanceof RxnMolecule) {
                       rgselected.setRoot(sm);
                   }
                } else if (selected instanceof RxnMolecule) {
                    selected = sm;
                }
            } else if (rmol.isSingleStepReaction() &&
                    rmol.getReactionArrow(false) != null) { //arrow is selected
                rmol.getReactionArrow(false).setSelected(false);
            }
        }
        MDocument seldoc = new MDocument(selectionDoc);
        ColorSetUtil.copySets(seldoc, document);
        seldoc.setMainMoleculeGraph(selected);
        for (int i = 0; i < seldoc.getObjectCount(); i++) {
            seldoc.getObject(i).setSelected(false);
        }
        deselectReactionArrow(mol, objs);
        addExtraObjects(selectionDoc, objs);
        return selected;
    }   
    
    private void removeUnselectedSgroup(Molecule mol) {
        if (mol instanceof RgMolecule) {
            Molecule skeleton = ((RgMolecule)mol).getRoot();
            removeSgroups(skeleton);
            IteratorFactory.RgComponentIterator rgIt = new IteratorFactory(mol).createRgComponentIterator();
            while (rgIt.hasNext()) {
                Molecule fragment = rgIt.nextComponent();
                removeSgroups(fragment);
            }
        } else removeSgroups(mol);
    }
    
    private void removeSgroups(Molecule mol) {
        // Sgroups are ungrouped while iterating, so the loop runs backwards; types 0 and 1 are
        // always kept.
        for (int i = mol.getSgroupCount() - 1; i >= 0; i--) {
            Sgroup group = mol.getSgroup(i);
            if (group.getType() == 1 || group.getType() == 0) {
                continue;
            }
            if (!isSelectedSgroup(group)) {
                mol.ungroupSgroup(group, 0);
            }
        }
    }
    
    /**
     * An Sgroup counts as selected only when all of its atoms are selected, and for a multicenter
     * group, also its central atom when there is one.
     */
    private boolean isSelectedSgroup(Sgroup group) {
        for (int j = group.getAtomCount() - 1; j >= 0; j--) {
            MolAtom a = group.getAtom(j);
            if (!a.isSelected()) {
                return false;
            }
        }
        if (group instanceof MulticenterSgroup) {
            MulticenterSgroup mcs = (MulticenterSgroup) group;
            MolAtom centralAtom = mcs.getCentralAtom();
            if (centralAtom != null) {
                return centralAtom.isSelected();
            }
        }
        return true;
    }    
    

    /**
     * Gets the document containing the selected objects.
     * @return     the selection document.
     */
    public MSelectionDocument getSelectionDocument() {
        return selectionDoc;
    }

    /** @return true if all objects are selected */
    public boolean isAllSelected() {
        MDocument origdoc = this.document;
        MDocument origseldoc = this.selectionDoc;        
        // The object counts are compared first; equal atom counts in the main graphs are then
        // required as well.
        if (origdoc.getConnectedObjectCount() != origseldoc.getObjectCount()) {
            return false;
        }
        MoleculeGraph origg = origdoc.getMainMoleculeGraph().getGraphUnion();
        MoleculeGraph selg = origseldoc.getMainMoleculeGraph().getGraphUnion();
        return (origg.getAtomCount() == selg.getAtomCount());
    }
    
    /**
     * The old fragment is cleared only after the field points at the new one, and passing the
     * current fragment changes nothing.
     */
    public void setCurfrag(MDocument d) {
        if (curfrag != d) {
            MDocument temp = curfrag;
            curfrag = d;
            temp.clear();
        }
    }

    public MDocument getCurfrag() {
        return curfrag;
    }
    
    //-----------------------------------------------------------------------
    
    public MolJoin getCurfragJoin() {
        return curfragJoin;
    }

    public void setCurfragJoin(MolJoin join) {
        curfragJoin = join;
    }
    
    //-----------------------------------------------------------------------

    public int getMoveMode() {
        return moveMode;
    }

    public void setMoveMode(int mode, boolean persistent) {
        this.moveMode = mode;
        this.persistentMoveMode = persistent;
        rotMethod = 0;
        if (mode == 3) {
            List atomsList = getStructureJoinAtoms(getSelectionDocument());        
            if (atomsList.size() == 2) {
                setRotationAxisPoint();            
            }
            setActualRotate3dPhiX_Y(false); //off at the beginning of 3D rotation 
            setRotate3direction(0);         
        }       
        // Entering mode 0 resets the 3D rotation mode to -1, so set3DRotationMode cases that call
        // setMoveMode(0, false) always end with rotation3DMode at -1.
        if (mode == 0) {
            set3DRotationMode(-1, false);
        }
    }
    
    public boolean isMoveModePersistent() {
        return persistentMoveMode;
    }

    public int get3DRotationMode() {
        return rotation3DMode;
    }

    public void set3DRotationMode(int rotation_type, boolean persistent) {
        rotation3DMode = rotation_type;
        this.persistentMoveMode = persistent;
        switch (rotation3DMode) {
            case -1:
                // An axis that has been fixed survives leaving 3D rotation; only case 5 clears
                // isAxisSet.
                if (!isAxisSet) { 
                    this.rotAxisPoint = null;
                }
                break;
            case 0:      
                List atomsList = getStructureJoinAtoms(selectionDoc);
                int size = atomsList.size();
                if (size == 1) { // switch to atom selection mode
                    setAtomSelectionMode(2);
                    SelectionMolecule selMol = getSelectionMolecule();
                    MolAtom atom = (MolAtom) atomsList.get(0);
                    MolEditor.selectAtom(atom, selMol);
                    this.rotO = atom.getLocation();
                    setMoveMode(0, false);
                    this.rotAxisPoint = null;
                } else if (size == 0) {
                    setAtomSelectionMode(2);
                    setMoveMode(0, false);
                    this.rotAxisPoint = null;
                } else if (size == 2) {
                    this.rotO = ((MolAtom) atomsList.get(0)).getLocation();
                    rotAxisPoint = ((MolAtom) atomsList.get(1)).getLocation();
                    setActualRotate3dPhiX_Y(false); //off at the beginning of 3D rotation 
                }               
                break;
            case 1:            
                this.rotAxisPoint = null;
                rotate3dPhiX = 1;
                rotate3dPhiY = 0;
                rotate3direction = 1;
                break;
            case 2:            
                this.rotAxisPoint = null;
                rotate3dPhiX = 0;
                rotate3dPhiY = 1;
                rotate3direction = -1;
                break;
            case 3:
                // This sets moveMode directly, which skips the axis and angle resets that
                // setMoveMode would do.
                this.moveMode = 2;
                break;
            case 4:
                List listAtoms = getStructureJoinAtoms(selectionDoc);                
                if (listAtoms.size() == 1) {
                    this.rotO = ((MolAtom) listAtoms.get(0)).getLocation();
                }                
                this.rotAxisPoint = null;
                break;
            case 5:                
                setActualRotate3dPhiX_Y(false); 
                isAxisSet = false;
                break;
        }
    }

    public SelectionMolecule getSelectionMolecule() {
        return (SelectionMolecule) selectionDoc.getMainMoleculeGraph();
    }

    /**
     * Get the set of all atoms for the edited document or selected atoms for the
     * selection document.
     */
    public Set <MolAtom> getSetOfAllOrSelectedAtoms() {
        Set <MolAtom> result = new HashSet <MolAtom> ();        
        // The selection is used when anything is selected; otherwise every atom of the edited
        // molecule is included.
        MoleculeGraph mg = hasSelection()
                          ? (MoleculeGraph) getSelectionMolecule()
                          : getMol().getGraphUnion();

        for (int i = 0; i < mg.getAtomCount(); i++) {
            result.add(mg.getAtom(i));
        }
        return result;
    }    
    
    public double[] calcMolBoundsInMolCoords() {
        Molecule mol = getDocument().getPrimaryMolecule();
        // Bounds are computed under the primary molecule's lock; null means the document is empty.
        synchronized (mol.getLock()) {
            if (getDocument().isEmpty()) {
                return null;
            }        
            return painter.preCalcBounds(mol);
        }
    }
    
    private synchronized void clearCachedMolBounds() {
        cachedMolBounds = null;
        cachedMolBoundsInvCC = -1;
    }   

    /**
     * The cache is valid only while the molecule's getGrinvCC value matches the stored one;
     * callers get a copy, so they cannot alter the cached array.
     */
    private synchronized double[] getCachedMolBounds() {
        return (cachedMolBounds != null && getMol() != null &&
                getMol().getGrinvCC() == cachedMolBoundsInvCC)
               ? (double[]) cachedMolBounds.clone()
               : null;
    }
    
    private synchronized void setCachedMolBounds(long invCC, double[] mbounds) {
        cachedMolBoundsInvCC = invCC;
        cachedMolBounds = mbounds != null ? (double[]) mbounds.clone() : null;
    }
    
    public java.awt.Rectangle calcMolBoundingRectangle() {
        double[] mbounds = getCachedMolBounds();
        // An empty document gives null bounds, so the bounds are recomputed on every call and the
        // result is a zero-size rectangle.
        if (mbounds == null) {
            mbounds = calcMolBoundsInMolCoords();
            setCachedMolBounds(getMol().getGrinvCC(), mbounds);
        }
        if (mbounds == null) {
            return new Rectangle(0, 0, 0, 0);
        }
            
        Point delta = getCorner();

        // bounds: minimum x, y, z followed by maximum x, y, z
        DPoint3 spx = new DPoint3(mbounds[0],
                mbounds[1],
                mbounds[2]);
        DPoint3 epx = new DPoint3(mbounds[3],
                mbounds[4],
                mbounds[5]);

        painter.calcGP(spx);
        painter.calcGP(epx);
        
        // With the corner at x 5 and transformed x bounds 10 and 50, the rectangle starts at 15
        // and is 40 wide.
        int lx = (int) Math.round(spx.x + delta.x);
        int lw = (int) Math.round(epx.x - spx.x);
        int ly = (int) Math.round(spx.y + delta.y);
        int lh = (int) Math.round(epx.y - spx.y);
        return new Rectangle(lx, ly, lw, lh);
    }    

    /**
     * Returns coordinates of the center of selected objects in Mol coordinate 
     * system and the root mean square distance of the selected elements from their 
     * center.
     * <ul>
     * <li>In case of the structure, it returns the boundary atom 
     * if it is the only one.
     * In the case of the purely geometric objects the center of their 
     * points is used.
     * <li>If there are no selected objects it returns <code>null</code>.
     * </ul>
     * @return <code>Object[]</code>, where 
     * <ul> 
     * <li><code>[0]</code> contains a <code>MolAtom</code> or <code>DPoint3</code> instance,
     * <li><code>[1]</code> is missing if there is only one point, otherwise it is a 
     * <code>Double</code> instance containing the root mean square distance of the elements.
     * <li>Or it returns <code>null</code>.
     * </ul>               
     */
    private Object[] calcRotGeom(MDocument selection) {        
        double sx = 0, sy = 0, sz = 0;
        MolAtom boundaryAtom = null;
        int carbonCount = 0;
        int atomCount = 0;
        int pointCount = 0;

        for (int i = 0; i < selection.getObjectCount(); i++) {
            MObject o = selection.getObject(i);
            if (o instanceof MChemicalStruct) {
                MoleculeGraph g = ((MChemicalStruct) o).getMoleculeGraph().
                                  getGraphUnion();
                for (int j = 0; j < g.getAtomCount(); j++) {
                    MolAtom a = g.getAtom(j);
                    sx += a.getX();
                    sy += a.getY();
                    sz += a.getZ();
                    // Each atom is counted at most once as a boundary atom: setting k to 0 ends
                    // the scan at the first ligand outside the graph.
                    for (int k = a.getBondCount() - 1; k >= 0; k--) {
                        MolAtom b = a.getLigand(k);
                        if (!g.contains(b)) {
                            boundaryAtom = a;
                            carbonCount++;
                            k = 0;
                        }
                    }
                    atomCount++;
                    pointCount++;
                }
            } else {
                DPoint3 p = new DPoint3();
                o.calcCenter(p, null);
                sx += p.x;
                sy += p.y;
                sz += p.z;
                atomCount++;
                pointCount += o.getPointCount();
            }
        }
        if (atomCount == 0) {
            return null;
        }

        double msd; // root mean square distance
        sx /= (double) atomCount;
        sy /= (double) atomCount;
        sz /= (double) atomCount;

        Object[] result = new Object[pointCount == 1 ? 1 : 2];

        // with a single point no distance is computed, so the array has one element

        if (carbonCount == 1) {
            sx = boundaryAtom.getX();
            sy = boundaryAtom.getY();
            sz = boundaryAtom.getZ();
 
            result[0] = boundaryAtom;
        } else {
            result[0] = new DPoint3(sx, sy, sz);
        }

        double dx, dy, dz;
        double msdx = 0.0, msdy = 0.0, msdz = 0.0;
        CTransform3D rt = painter.getRTransformRef();
        CTransform3D irt = painter.getInvRTransformRef();

        for (int i = 0; i < selection.getObjectCount(); i++) {
            MObject o = selection.getObject(i);
            for (int j = 0; j < o.getPointCount(); j++) {
                // Points are taken through the rotation transform and back through its inverse, so
                // the distances are in molecule coordinates.
                DPoint3 mp = o.getPoint(j).getLocation(rt);
                irt.transform(mp);
                dx = mp.x - sx;
                dy = mp.y - sy;
                dz = mp.z - sz;
                msdx += dx * dx;
                msdy += dy * dy;
                msdz += dz * dz;
            }
        }

        if (pointCount != 1) {
            // Two points at (0,0,0) and (2,0,0) with center (1,0,0) give sqrt((1 + 1) / 2) = 1.
            msd = (double) Math.sqrt((msdx + msdy + msdz) / (double) pointCount);
            result[1] = new Double(msd);
        }
        return result;
    }

    /** Translates a coordinate position from <em>molecule</em> system to <em>screen</em> system. */
    DPoint3 getScreenFromMolPos(DPoint3 rv) {
        painter.getRTransformRef().transform(rv);
        return rv;
    }

    /** Returns true if no objects. */
    public boolean isEmpty() {
        // The document must have no molecule content and no objects other than connected ones.
        return document.isEmpty() &&
            document.getObjectCount() == document.getConnectedObjectCount();
    }

    public boolean hasSelection() {
        return !selectionDoc.isEmpty();
    }

    public double getAtomSize() {
        return atomSize;
    }

    public double getBondSpacing() {
        return bondSpacing;
    }

    public double getMergedst() {
        return mergedst;
    }

    public double getStickdst() {
        return stickdst;
    }

    public beldetia.struc.DPoint3 getPointerPos() {
        DPoint3 ptr = getScreenPointerPos();        
        painter.getInvRTransformRef().transform(ptr);
        return ptr;        
    }    
   
    public beldetia.struc.DPoint3 getScreenPointerPos() {
        return new DPoint3(ptrX, ptrY, ptrZ);
    }    

    public beldetia.struc.DPoint3 getPrevPointerPos() {
        DPoint3 ptr = getPrevScreenPointerPos();       
        painter.getInvRTransformRef().transform(ptr);
        return ptr;
    }    
    
    private DPoint3 getPrevScreenPointerPos() {
        return new DPoint3(prevPtrX, prevPtrY, prevPtrZ);
    }    

    public beldetia.struc.DPoint3 getPointerPosDiff() {
        // Both positions are new points converted to molecule coordinates, so the difference is in
        // the molecule system.
        DPoint3 ptr = getPointerPos();
        DPoint3 prevPtr = getPrevPointerPos();
        DPoint3 dif = new DPoint3(ptr.x - prevPtr.x,
                                  ptr.y - prevPtr.y,
                                  ptr.z - prevPtr.z);
        return dif;
    }

    //rotation about rotO point
    public double getPointerAngleDiff() {
        DPoint3 ptr = new DPoint3(rotO); //screen coords about rotO
        painter.getRTransformRef().transform(ptr);
        // The two atan2 results are subtracted without wrapping, so the result lies between -2pi
        // and 2pi and jumps by about 2pi when the pointer crosses the negative x side of rotO.
        return Math.atan2(ptrY - ptr.y, ptrX - ptr.x) -
                    Math.atan2(prevPtrY - ptr.y, prevPtrX - ptr.x);
    }
    
    public double getPointerAngleDiffBy15Degrees(boolean handleAtom) {
        DPoint3 ptr = getScreenPointerPos();
        DPoint3 ptrrotAtom;
        MoleculeGraph mg = curfrag.getMainMoleculeGraph();
        if (handleAtom && !mg.isEmpty()) {            
            MolAtom rotatedAtom = (MolAtom) curfrag.getMainMoleculeGraph().getAtom(indexToRot);
            if (rotatedAtom != null) {
                ptrrotAtom = rotatedAtom.getLocation();
            } else {
                ptrrotAtom = new DPoint3(0, 0, 0);
            }            
        } else if (handleAtom) {
            ptrrotAtom = curfrag.getObject(indexToRot)
                .getPointRef(pointIndexToRot, painter.getRTransform()).getLocation();
        } else {
            ptrrotAtom = curfrag.calcCenter();
        }            
        painter.getRTransformRef().transform(ptrrotAtom); //screen coords
        // rotO is turned into screen coordinates in place and turned back below; both transforms
        // must stay paired or rotO is left in the wrong system.
        painter.getRTransformRef().transform(rotO);
        double angleRotO = ptr.angle2D(rotO.x, rotO.y); 
        double angleRotatedAtom = ptrrotAtom.angle2D(rotO.x, rotO.y); 
        double angleToAlign = Math.PI/12;  
        painter.getInvRTransformRef().transform(rotO);
        // The angle is rounded to a multiple of pi/12 (15 degrees); a raw difference of 0.30 rad
        // gives 0.30 / 0.2618 = 1.15, which rounds to 1, returning 0.2618.
        return (Math.round((angleRotO - angleRotatedAtom) / angleToAlign) * angleToAlign); 
    }  
    
    public double getAngleDiffTo15Degrees() {
        double angleToAlign = Math.PI/12;        
        DPoint3 ptr = new DPoint3(rotO); 
        MoleculeGraph mg = curfrag.getMainMoleculeGraph();
        if (mg != null && mg.getAtomCount() > 1 && mg.contains(jointAtom)) {
            MolAtom rotatedAtom = mg.findAtomClone(jointAtom);
            MolBond joinbond = (rotatedAtom != null) ? rotatedAtom.getBond(0) : null;            
            if (joinbond != null) {
                double angle = joinbond.getOtherAtom(rotatedAtom).getLocation().angle2D(ptr.x, ptr.y);
                // IEEEremainder gives a value within pi/24 of zero, and negating it gives the turn
                // that reaches the nearest 15 degree multiple; an angle of 0.30 rad returns -(0.30
                // - 0.2618) = -0.038.
                return - Math.IEEEremainder(angle, angleToAlign);
            } else {
	       return 0.0;
            }
        } else {
            return 0.0;
        }
    }     

    /**
     * @param pos Requested coordinates in <em>molecule</em> system.
     * @return true if the new coordinates terminates a drawing operation
     * @see #setScreenPointerPos
     */
    public boolean setPointerPos(beldetia.struc.DPoint3 pos) {
        // The caller's pos is overwritten with screen coordinates, and the coordinates are
        // narrowed to float.
        DPoint3 ppos = getScreenFromMolPos(pos);
        return setScreenPointerPos((float) ppos.x, (float) ppos.y, (float) ppos.z);
    }   
    
    public synchronized boolean setScreenPointerPos(float x, float y, float z) {
        return setScreenPointerPos0(x, y, z); 
    }

    /**
     * @param x requested x coordinate in <em>screen</em> system.
     * @param y requested y coordinate in <em>screen</em> system.
     * @param z requested z coordinate in <em>screen</em> system.
     * @return true if the new coordinates terminates a drawing operation
     * @see #setPointerPos        
     */  
    public boolean setScreenPointerPos0(float x, float y, float z) {       
        // ptrHist holds x,y pairs with the newest at index 0 and 1; older pairs shift two slots
        // right and the oldest pair drops off the end.
        System.arraycopy(ptrHist, 0, ptrHist, 2, ptrHist.length - 2);
        // The history length counts points, not doubles, so it stops at half the array length; an
        // array of 8 keeps at most 4 positions.
        if (ptrHistLen < ptrHist.length / 2) {
            ptrHistLen++;
        }
        ptrHist[0] = x;
        ptrHist[1] = y;

        prevPtrX = ptrX;
        prevPtrY = ptrY;
        prevPtrZ = ptrZ;
        ptrX = x;
        ptrY = y;
        ptrZ = z;
        int i;
        // The movement angle comes from the newest older point whose squared distance from the
        // pointer exceeds 1, so sub-pixel jitter does not change the direction.
        for (i = 1; i < ptrHistLen; i++) {
            double dx = ptrX - ptrHist[2 * i];
            double dy = ptrY - ptrHist[2 * i + 1];
            if (dx * dx + dy * dy > 1) {
                ptrPhi = Math.atan2(dy, dx);
                break;
            }
        }
        // When no older point is far enough, the oldest one is used instead, and ptrPhi is updated
        // only if both differences are nonzero; otherwise it keeps its previous value.
        if (i == ptrHistLen && ptrHistLen > 1) {
            double dx = ptrHist[2 * ptrHistLen - 2] - ptrX;
            double dy = ptrHist[2 * ptrHistLen - 1] - ptrY;
            if (dx != 0 && dy != 0) {
                ptrPhi = Math.atan2(dy, dx);
            }
        }      

        // initAtNewPos reads and edits the edited structure, so it runs under the main graph's
        // lock.
        final Object lock = document.getMainMoleculeGraph().getLock();
        synchronized (lock) {
            return initAtNewPos();
        } // end of synchronized
    }

    public boolean setPointerPos0(beldetia.struc.DPoint3 pos) {
        DPoint3 ppos = getScreenFromMolPos(pos);
        return setScreenPointerPos0((float) ppos.x, (float) ppos.y, (float) ppos.z);
    }
    
    private boolean initAtNewPos() {
        Molecule mol = getMol();        
        MoleculeGraph g = curfrag.getMainMoleculeGraph();

        CTransform3D transform = painter.getRTransformRef();
        // The join is rebuilt on every pointer move from the current transform, with both
        // distances scaled by 1.54; it stays null while the fragment is empty.
        curfragJoin = curfrag.isEmpty() ? null :
                          new MolJoin(mol, g, stickdst * 1.54, mergedst * 1.54,
                            jointAtom, transform);


        // Without a piece, the result of pntAB decides whether the drawing operation ends.
        if (piece == null) {
            return pntAB(true);
        }

        MoleculeSM.moveTo(getPointerPos(), piece);
        canMovCurfrag = false;
        canRotCurfrag = false;

        if (bondrawMode) {
            if (piece == null ||
                    (!piece.isBond() &&
                    !ChainSM.isChain(piece) &&
                    !(atomBranchPiece != null &&
                    atomBranchPiece.isAtom()))) {
                clearCurfrag();
                bondrawMode = false;
                return false;
            }
            // In bond draw mode, the type of the piece's first bond is copied onto both the flying
            // bond and the fragment's first bond; true is returned only when the type changed.
            int bt = piece.getBond(0).getType();
            MolBond moveableGraphBond = curfrag.getMainMoleculeGraph().getBond(0);
            if (moveableGraphBond.getType() != bt) { 
                flyingBondMol.getBond(0).setType(bt);
                moveableGraphBond.setType(bt);                
                return true;
            }          
        }
        return false;
    }

    public synchronized int command(int aid, int mf) {
        int cmdCode = command0(aid, mf);
        return cmdCode;
    }

    /**
     * Dispatches a pointer, button or modifier key event to its handler.
     *
     * @return -1 if the event is ignored, otherwise the handler's result
     */
    private int command0(int inCode, int modifiers) {
        int result = -1;
        switch (inCode) {
            case 1:
                result = pointerMove0(modifiers);
                break;
            case 2:
                result = pointerDrag0(modifiers);
                break;
            case 3:
                result = pointerEnterExit0(true);
                break;
            case 4:
                result = pointerEnterExit0(false);
                break;
            case 5:
                result = buttonDown0(false, modifiers);
                break;
            case 6:
                result = buttonDown0(true, modifiers);
                break;
            case 7:
                // dragged is cleared only after buttonUp, so the handler can still see whether the
                // press was dragged.
                result = sketchMode.buttonUp(modifiers, true);
                dragged = false;
                break;
            case 8:
                // The handler runs before this.modifiers is updated, so it can still read the
                // previous modifiers.
                result = sketchMode.modkeyChange(modifiers);
                this.modifiers = modifiers;
                break;
            default:
                break;
        }
        return result;
    }

    private int pointerMove0(int modifiers) {
        // Pointer handlers run under the main molecule graph's lock.
        synchronized (document.getMainMoleculeGraph().getLock()) {
            return (sketchMode.pointerMove(modifiers)) ? 1 : 0;
        }
    }

    boolean moveOrRotateCurfrag(boolean rotIfNotH, int useCurfragInfo) {
        if (!curfrag.isEmpty()) {
            DPoint3 p = getPointerPosDiff();
            // A zero pointer step changes nothing and leaves curfragMoved as it was.
            if (p.x == 0 && p.y == 0) {
                return false;
            }

            // In move mode 2 the rotation is built in screen space and then wrapped by the
            // painter's inverse and forward rotation. This turns the fragment about the screen z
            // axis whatever the current 3D view is. The rotation center is set to rotO again
            // afterwards.
            CTransform3D tr = this.transformMatrix;
            tr.setIdentity();
            if (moveMode == 2) {
                prepareToRotateCurfrag(tr, useCurfragInfo);
                tr = painter.getInvRTransform();
                tr.mul(this.transformMatrix);
                tr.mul(painter.getRTransformRef());
                tr.setRotationCenter(rotO);
            } else if (moveMode == 3) {
                prepare3DRotateCurfrag(tr, useCurfragInfo);
                Molecule m = getMol();
                // A 3D rotation gives the atoms z coordinates, so a 2D molecule is marked as 3D.
                if (m.getDim() < 3) {
                    m.setDim(3);
                }
            } else if (moveMode == 1 || !rotIfNotH) {
                prepareToMoveCurfrag(tr, p);
            } else { //rotate
                prepareToRotateCurfrag(tr, useCurfragInfo);
            }

            int trFlags = 0;
            // Flag 1 is passed only when curfrag holds exactly two objects and an empty main
            // molecule graph.
            if (curfrag.getObjectCount() == 2 &&
                    curfrag.getMainMoleculeGraph().isEmpty()) {
                trFlags |= 1;
            }

            // text boxes being moved lose their automatic sizing
            for (int i = 0; i < curfrag.getObjectCount(); i++) {
                if (curfrag.getObject(i) instanceof MRectanglePoint) {
                    if (((MRectanglePoint) curfrag.getObject(i)).getParentRect()
                            instanceof MTextBox) {
                        ((MTextBox) ((MRectanglePoint) curfrag.getObject(i))
                                .getParentRect()).setAutoSize(false);
                    }
                } else if (curfrag.getObject(i) instanceof MTextBox) {
                    ((MTextBox) curfrag.getObject(i)).setAutoSize(false);
                }
            }
            curfrag.transform(tr, trFlags, getPainter().getRTransformRef());

            this.curfragMoved = true;
            return true;
        }
        return false;
    }

    /**
     * 3D mode: sets the rotation direction for rotation
     *
     * @param r rotation direction: 1 around the x axis, -1 around the y axis
     *          or 0 if not defined
     */
    public void setRotate3direction(int r) {
        rotate3direction = r;
    }

    /**
     * Sets the direction of the angle of the 3D rotation
     *
     * @param center flag that the rotation point is the center or a bond chosen before
     */
    public void setActualRotate3dPhiX_Y(boolean center) {
        // With a chosen bond, the direction is the axis projected on screen, with y negated as in
        // rot3DAtomAxis. Otherwise it defaults to (1, 0).
        if (rotAxisPoint != null && !center) {
            //a bond axis is chosen for the 3D rotation
            DPoint3 r1 = (DPoint3) rotO.clone();
            DPoint3 r2 = (DPoint3) rotAxisPoint.clone();
            CTransform3D tr = painter.getRTransform();
            tr.transform(r1);
            tr.transform(r2);
            rotate3dPhiX = r2.x - r1.x;
            rotate3dPhiY = -(r2.y - r1.y);
        } else {
            //the center of the molecule is defined for the 3D rotation
            rotate3dPhiX = 1;
            rotate3dPhiY = 0;

        }
    }

    /**
     * Prepares the structure for 3D rotation
     *
     * @param useCurfragInfo rotation flags; if bit 1 is set, the rotation is
     *                       around the screen x or y axis
     */
    private void prepare3DRotateCurfrag(CTransform3D tr, int useCurfragInfo) {
        double x;
        double y;
        double phi = 0;

        // Rotation about the chosen bond or a screen axis is applied to the graph directly through
        // Rotate.rotate. Only free rotation is put into tr.
        if ((useCurfragInfo & 1) == 0) {
            // Halving the pointer step halves the 3D rotation speed.
            y = (ptrY - prevPtrY) / 2;
            x = (ptrX - prevPtrX) / 2;
            if (rotAxisPoint != null) {
                phi = rot3DAtomAxis();
            } else {
                switch (rotation3DMode) {
                    case -1:
                    case 4:
                    case 5: {
                        phi = Math.sqrt(x * x + y * y);
                        // The axis (y, -x, 0) is perpendicular to the drag in the screen plane,
                        // and the angle is the drag length. A halved step of (2, 0) turns by 2
                        // around (0, -2, 0).
                        tr.setRotation(y, -x, 0, phi);
                        tr.setRotationCenter(rotO);
                        // Exponential smoothing: each step contributes 5 percent, so the direction
                        // reacts slowly to jitter.
                        rotate3dPhiX = rotate3dPhiX * 0.95 + y * 0.05;
                        rotate3dPhiY = rotate3dPhiY * 0.95 + x * 0.05;
                        rotate3direction = 0;
                        break;
                    }
                    case 1: {
                        phi = y;
                        DPoint3 z = rotO;
                        // zu is one unit from rotO along the screen's -x direction. The inverse
                        // screen rotation, applied about rotO, maps it into model coordinates, so
                        // rotO to zu is a model axis parallel to the screen x axis.
                        DPoint3 zu = new DPoint3(rotO.x - 1, rotO.y, rotO.z);
                        CTransform3D tu = painter.getInvRTransform();
                        CTransform3D tut = new CTransform3D();
                        tut.setTranslation(-z.x, -z.y, -z.z);
                        tu.setTranslation(z);
                        tu.mul(tut);
                        tu.transform(zu);
                        Rotate.rotate(curfrag.getMainMoleculeGraph(),
                                z, zu, phi);
                        break;
                    }
                    case 2: {
                        phi = x;
                        DPoint3 z = rotO;
                        DPoint3 zu = new DPoint3(rotO.x, rotO.y - 1, rotO.z);
                        CTransform3D tu = painter.getInvRTransform();
                        CTransform3D tut = new CTransform3D();
                        tut.setTranslation(-z.x, -z.y, -z.z);
                        tu.setTranslation(z);
                        tu.mul(tut);
                        tu.transform(zu);
                        Rotate.rotate(curfrag.getMainMoleculeGraph(),
                                z, zu, phi);
                        break;
                    }
                    default:
                        break;
                }
            }
        } else { //rotation around the screen x or y axis
            phi = rot3DX_YAxis();
        }
        CTransform3D tu = painter.getInvRTransform();
        tu.mul(tr);
        tu.mul(painter.getRTransformRef());
        tu.setRotationCenter(rotO);
        tr = tu;
        rotate3dPhi += phi;
    }

    /**
     * rotates the selection around the x or y direction
     *
     * @return the rotation angle applied, 0 if none
     */
    private double rot3DX_YAxis() {
    	if (!hasSelection()) {
			return 0;
		}
        double phi = 0;
        // Until a direction is locked, pointer steps accumulate. Vertical travel over 0.2 locks
        // rotation around the x axis, and this is checked before horizontal travel over 0.2, which
        // locks the y axis. Nothing turns and 0 is returned while the direction is undecided.
        if (rotate3direction == 0) {
            double a = ptrX - prevPtrX;
            double b = ptrY - prevPtrY;
            rotate3dx += a;
            rotate3dy += b;
            if (Math.abs(rotate3dy) > 0.2) {
                //rotation is around x axis
                rotate3direction = 1;
            } else if (Math.abs(rotate3dx) > 0.2) {
                //rotation is around y axis
                rotate3direction = -1;
            }
        } else {
            MoleculeGraph m = ((MDocument) selectionDoc).getMainMoleculeGraph();

            DPoint3 z = rotO; //rotation center
            double y = ptrY - prevPtrY; //actual mouse difference y
            double x = ptrX - prevPtrX; //actual mouse difference x

            DPoint3 zu = null;
            if (rotate3direction == -1) {
                // While locked, steps that go mostly across the lock are summed instead of
                // applied. Once that sum exceeds 1, the lock flips to the other axis.
                if (Math.abs(y) > Math.abs(x)) {
                    //actual mouse differece is more vertical then horizontal
                    rotate3dy += y;
                } else {
                    rotate3dy = 0;
                    phi = x;
                    //point on the y axis of the rotation
                    zu = new DPoint3(z.x, z.y - 1, z.z);
                    //a slow moving phi value
                    rotate3dPhiY = rotate3dPhiY * 0.95 + x * 0.05;
                    rotate3dPhiX = 0;
                }
                if (Math.abs(rotate3dy) > 1) {
                    rotate3direction = 1;
                    rotate3dy = 0;
                }
            } else { //rotation around the x axis
                if (Math.abs(x) > Math.abs(y)) {
                    //actual mouse differece is more horizontal then vertical
                    rotate3dx += x;
                } else {
                    rotate3dx = 0;
                    phi = y;
                    //point on the x axis of the rotation
                    zu = new DPoint3(z.x - 1, z.y, z.z);
                    //a slow moving phi value
                    rotate3dPhiX = rotate3dPhiX * 0.95 + y * 0.05;
                    rotate3dPhiY = 0;
                }
                if (Math.abs(rotate3dx) > 1) {
                    rotate3direction = -1;
                    rotate3dx = 0;
                }
            }

            // zu is set whenever phi is nonzero, so this guard also keeps a null axis point out of
            // the transform.
            if (phi != 0) {
                CTransform3D tu = painter.getInvRTransform();
                CTransform3D tut = new CTransform3D();
                tut.setTranslation(-z.x, -z.y, -z.z);
                tu.setTranslation(z);
                tu.mul(tut);
                tu.transform(zu);
                Rotate.rotate(m, z, zu, phi);
            }
        }
        return phi;
    }

    /**
     * Prepares the rotation angle for rotation around an atom axis
     *
     * @return the rotation angle
     */
    private double rot3DAtomAxis() {
        DPoint3 r1 = (DPoint3) rotO.clone();
        DPoint3 r2 = (DPoint3) rotAxisPoint.clone();
        CTransform3D m = painter.getRTransform();
        m.transform(r1);
        m.transform(r2);

        double y = ptrY - prevPtrY;
        double x = ptrX - prevPtrX;
        rotate3dPhiX = r2.x - r1.x;
        rotate3dPhiY = -(r2.y - r1.y);
        // phi is the cross product of the axis' screen projection and the pointer step. Moving
        // across the axis turns the fragment, and moving along it does nothing. With a projected
        // axis of (1, 0), a step of (0, 3) gives phi 3 and a step of (3, 0) gives 0. A longer
        // projection turns faster.
        double phi = rotate3dPhiX * y + rotate3dPhiY * x;
        Rotate.rotate(curfrag.getMainMoleculeGraph(),
                rotO, rotAxisPoint, phi);
        return phi;
    }

    /**
     * Prepares and sets the move matrix to move <CODE>curfrag</CODE>
     */
    private void prepareToMoveCurfrag(CTransform3D tr, DPoint3 p) {
        // rotO moves with the fragment so that a later rotation stays centered on it.
        tr.setTranslation(p);
        rotO.x += p.x;
        rotO.y += p.y;
        rotO.z += p.z;
    }

    /**
     * Prepares and sets the Rotation matrix to rotate <code>curfrag</code>
     */
    private void prepareToRotateCurfrag(CTransform3D tr, int useCurfragInfo) {
        // The rotation center is computed from curfrag only on the first rotation step, and
        // rotMethod 1 makes later steps reuse rotO. rotO is kept if calcRotGeom gives no point.
        if (rotMethod != 1) {
            Object[] ret = calcRotGeom(curfrag);
            if (ret[0] instanceof DPoint3) {
                rotO = (DPoint3) ret[0];
            }
            rotMethod = 1;
            if (ret.length == 2) {
            }
        }
        // From here on, moveOrRotateCurfrag takes the screen-space rotation branch, and the 15
        // degree snap uses rotateZPhi.
        moveMode = 2;

        if ((useCurfragInfo & 1) == 0) {
            double phi = getPointerAngleDiff();

            // Steps below 20 degrees accumulate in rotatePhi. Once the sum passes 15 degrees
            // either way, exactly 15 degrees is applied and the rest is dropped. For steps of 0.1
            // rad, the third step gives 0.3 > 0.2618, a 15 degree turn, and the sum restarts at 0.
            // A single step of 20 degrees or more is ignored.
            double rotX = 0.2617993877991494; // 15 degrees
            if (Math.abs(phi) < 0.3490658503988659) { // 20 degrees
                rotatePhi += phi;
                if (rotatePhi > rotX || rotatePhi < -rotX) {
                    double s = Math.signum(rotatePhi);
                    tr.setRotation(0, 0, 1, s * rotX);
                    tr.setRotationCenter(rotO);
                    rotatePhi = 0;

                    rotateZPhi += s * rotX;
                }
            }
        } else {
            // The angle is damped near the center. Each pointer distance is measured in units of
            // 1.54, and their product is capped at 1. With both distances at 0.77, l is 0.25 and
            // only a quarter of the pointer's angle is applied. Beyond 1.54 the full angle is
            // used. Steps that still reach 20 degrees after damping are skipped.
            double l1 = (rotO.distance(getPointerPos())) / 1.54;
            double l2 = (rotO.distance(getPrevPointerPos())) / 1.54;
            double l = Math.min(l1 * l2, 1);
            double phi = getPointerAngleDiff() * l;
            if (Math.abs(phi) < 0.3490658503988659) { // 20 degrees
                tr.setRotation(0, 0, 1, phi);
                tr.setRotationCenter(rotO);
                rotateZPhi += phi;
            }
        }
    }

    /**
     * Snaps the rotation of the current fragment, the flying bond or the
     * preview molecule to a multiple of 15 degrees.
     */
    public void rotateCurrentMoleculeTo15DegreesLine() {
        CTransform3D tr = transformMatrix;
        tr.setIdentity();
        // With an empty curfrag only the preview molecule is snapped. The flying bond is only
        // considered when curfrag is not empty.
        if (curfrag.isEmpty()) {
            if (showMolecule != null) {
                DPoint3[] dpa = getPointsForRotationAngle();
                // IEEEremainder returns the offset from the nearest multiple of 15 degrees,
                // between -7.5 and 7.5 degrees, and negating it turns to that multiple. An angle
                // of 40 degrees gives -5, so the turn is +5, reaching 45.
                tr.setRotation(0, 0, 1, -1.0 * Math.IEEEremainder(dpa[1].
                        angle2D(dpa[0].x, dpa[0].y), 0.2617993877991494));
                tr.setRotationCenter(dpa[0]);
                showMolecule.transform(tr);
            }
            return;
        } else if (flyingBondMol != null) {
            // Atom 0 is the fixed center, and the bond turns until its direction is a multiple of
            // 15 degrees.
            MolAtom a1 = flyingBondMol.getAtom(1), a2 = flyingBondMol.getAtom(0);
            if (a1 != null && a2 != null) {
                DPoint3 p1 = a1.getLocation();
                DPoint3 p2 = a2.getLocation();
                tr.setRotation(0, 0, 1, -1.0 * Math.IEEEremainder(p1.angle2D(p2.x, p2.y), 0.2617993877991494));
                tr.setRotationCenter(p2);
                flyingBondMol.transform(tr);
            }
            return;
        }

        double rad = 0;
        if (jointAtom != null) {
            rad = getAngleDiffTo15Degrees();
        } else if (moveMode == 2) {
            // Snapping by rotateZPhi happens only in rotation mode. Otherwise rad stays 0, but the
            // identity transform is still applied and curfragMoved is set.
            rad = -1.0 * Math.IEEEremainder(rotateZPhi, 0.2617993877991494);
        }
        tr.setRotation(0, 0, 1, rad);
        tr.setRotationCenter(rotO);
        // Adding rad keeps rotateZPhi a multiple of 15 degrees after the snap.
        rotateZPhi += rad;
        curfrag.transform(tr);
        this.curfragMoved = true;
    }

    public void clearIndexesToRot() {
        indexToRot = -1;
        pointIndexToRot = -1;
    }

    public void setIndexesToRot() {
        MoleculeGraph mol = curfrag.getMainMoleculeGraph();
        boolean atomChoosen = false;
        int last = -1;
        if (mol != null && !mol.isEmpty()) {
            MolAtom[] atoma = mol.getAtomArray();
            double actBLength = Double.MAX_VALUE;
            double nearEnough = Double.MAX_VALUE;

            // Hydrogens are skipped. The distance to each other atom is measured in the same
            // transformed frame as the pointer.
            for (int i = 0; i < atoma.length; i++) {
                MolAtom a = atoma[i];
                if (a.getAtno() != 1) {
                    DPoint3 p = a.getLocation();
                    painter.getRTransformRef().transform(p);
                    double d = Math.hypot(p.x - ptrX, p.y - ptrY);
                    if (d < nearEnough) {
                        nearEnough = d;
                        last = i;
                    }
                }
            }
            // actBLength is never lowered, so any non-hydrogen atom wins. With only hydrogens or
            // no atoms, the closest graphical object is used when curfrag has more than one
            // object; otherwise the indexes stay unchanged.
            if (nearEnough < actBLength) {
                indexToRot = last;
                atomChoosen = true;
            }
        }
        if (!atomChoosen && curfrag.getObjectCount() > 1) {
            int[] tmp = findClosestObjectTo(curfrag, ptrX, ptrY);
            indexToRot = tmp[0];
            pointIndexToRot = tmp[1];
        }
    }

    private int pointerDrag0(int modifiers) {
        boolean repaint;
        synchronized (document.getMainMoleculeGraph().getLock()) {
            repaint = sketchMode.pointerDrag(modifiers);
            dragged = true;
            return (repaint) ? 1 : 0;
        }
    }

    /**
     * Copy-drag is bit 2 of the modifiers on non-Mac systems and bit 8 on macOS.
     */
    public boolean isCopyDrag(int modifiers) {
        return (!Environment.MACOS && (modifiers & 2) != 0) ||
                (Environment.MACOS && (modifiers & 8) != 0);
    }

    /**
     * Creates a sketch mode for dragging a copy of the selection or of the
     * pointed atom, bond or graphical object.
     */
    public SketchMode ctrlOptDrag(HourglassHandler h, int x, int y) {
        PointedObject pobj = getPointedObject();
        Molecule m = null;
        MDocument mdoc = null;
        SketchMode sm = null;
        // Returns null unless there is a selection that may be dragged, or the pointer is on an
        // atom, bond or graphical object.
        if ((hasSelection() && maybeDnDDrag()) || //ctrl clicking on the selection
                (pobj != null && pobj instanceof AtomPO) ||
                (pobj != null && pobj instanceof BondPO) ||
                (pobj != null && pobj instanceof MObjectPO))
        {
            if (hasSelection() && maybeDnDDrag()) {
                m = getMolSelection();
                sm = createSM(m, true, h);
            } else if (pobj != null && pobj instanceof AtomPO) {
                // The atom is cloned and valence-checked before it becomes a one-atom molecule.
                MolAtom a = (MolAtom) ((AtomPO) pobj).getAtom().clone();
                a.valenceCheck();
                m = new Molecule(null, a);
                sm = new MoleculeSM(this, m);
            } else if (pobj != null && pobj instanceof BondPO) {
                MolBond mb = ((BondPO) pobj).getBond();
                MolAtom ma1 = mb.getAtom1();
                MolAtom ma2 = mb.getAtom2();
                m = new Molecule(null, mb);
                m.add(ma1);
                m.add(ma2);
                sm = new MoleculeSM(this, m);
            }
            else if (pobj != null && pobj instanceof MObjectPO) {
                MObject o = ((MObjectPO) pobj).getMObject();
                // A handle point is replaced by the rectangle, line or other object that owns it,
                // so the whole object is copied. A point without an owner gives null.
                if (o instanceof MRectanglePoint) {
                    o = ((MRectanglePoint) o).getParentRect();
                } else if (o instanceof MMidPoint) {
                    o = ((MMidPoint) o).getParentLine();
                } else if (o instanceof MPoint) {
                    MObject t = null;
                    List mol = document.getAllObjects();
                    int i = 0;
                    while (i < mol.size() && t == null) {
                        if (o.isChildOf((MObject) mol.get(i))) {
                            t = (MObject) mol.get(i);
                        }
                        i++;
                    }
                    if (t == null) {
                        return null;
                    }
                    o = t;
                }

                // Extra objects of the document are never copied.
                if (getDocument().isExtraObject(o)) {
                    return null;
                }
                getDocument().unhighlightAll();
                getDocument().setDraggedObject(null);
                getDocument().setFocus(null);
                o = (MObject) o.clone();
                m = new Molecule();
                mdoc = new MDocument(m);
                mdoc.addObject(o);

                sm = (SketchMode) sketchCanvas.callback("createMsm", m);

            }
            if (m != null) {
                mdoc = m.getDocument();
            } else {
                mdoc = null;
            }

            if (m != null) {
                CTransform3D tr = new CTransform3D();
                tr.setIdentity();
                DPoint3 c;
                // Copied graphical objects are placed at the pointer. Molecules are placed at
                // their own center, or at their document's center when they have one.
                if (pobj instanceof MObjectPO) {
                    c = painter.calcMolP(x, y);
                } else {
                    c = (mdoc != null) ? mdoc.calcCenter() : m.calcCenter();
                }
                m.setLocation(c);
            }
            return sm;

        } else {
            return null;
        }

    }

    private int pointerEnterExit0(boolean inside) {
        synchronized (document.getMainMoleculeGraph().getLock()) {
            mouseInside = inside;
            setPointedObject(null);
            setPntbond(null);
            pntSgroups = new Sgroup[0];

            // Pointing state is cleared on both enter and exit, and pntAB(false) is called only
            // for a bond or chain piece. Always returns 1.
            if (piece != null &&
                    (piece.isBond() || ChainSM.isChain(piece))) {
                pntAB(false);
            }
        }
        return 1;
    }

    private int buttonDown0(boolean verifyIfHierarchic, int modifiers) {
        // Reset on every press, so curfragMoved tells whether this press moved the fragment.
        curfragMoved = false;
        return sketchMode.buttonDown(verifyIfHierarchic, modifiers);
    }

    public void rebuildReaction() {
        RxnMolecule rm = RxnMolecule.getReaction(getMol());
        if (rm != null) {
            rm.rebuildStructures();
        }
    }

    public boolean canHaveMoreBonds(MolAtom ma) {
        if (!(ma instanceof SgroupAtom)) {
            return true;
        }
        // An S-group atom accepts another bond only while its S-group has free legal attachment
        // atoms; other atoms always do.
        return ((SgroupAtom) ma).getSgroup().getFreeLegalAttachAtoms().length != 0;
    }

    /**
     * Branches the given atom through the AtomActions module.
     *
     * @return the module's result, or 0 if the module gives none
     */
    int branch(MolAtom ma) {
        // Returns 0 when the module does not load or returns null.
        CallbackIface ca = loadModule("AtomActions", null);
        if (ca != null) {
            Integer i = (Integer) ca.callback("branch", ma);
            if (i != null) {
            	return i.intValue();
            } 
        }
		return 0; 
    }

    public boolean isBranchable(MolAtom ma) {
        if (ma instanceof SgroupAtom) {
            return canHaveMoreBonds(ma);
        }
        // An atom without implicit hydrogens cannot be branched. S-group atoms are handled above
        // and instead need a free legal attachment atom.
        if (ma.getImplicitHcount() == 0) {
            return false;
        }
        double x = ma.getX();
        double y = ma.getY();
        double z = ma.getZ();
        // Distances are compared squared; 0.0154 is one hundredth of the 1.54 used for rotation
        // damping.
        double BUFFER = 0.0154;
        double mindist = BUFFER * BUFFER;
        for (int i = 0; i < ma.getBondCount(); i++) {
            MolAtom ca = ma.getLigand(i);
            double xx = ca.getX();
            double yy = ca.getY();
            double zz = ca.getZ();
            double dx = xx - x;
            double dy = yy - y;
            double dz = zz - z;
            if (dx * dx + dy * dy + dz * dz < mindist) {
                return false; //too close to a neighbor
            }
            for (int j = 0; j < ca.getBondCount(); j++) {
                MolAtom cna = ca.getLigand(j);
                if (cna == ma) {
                    continue;
                }
                double xxx = cna.getX();
                double yyy = cna.getY();
                double zzz = cna.getZ();
                double dxx = xxx - x;
                double dyy = yyy - y;
                double dzz = zzz - z;
                if (dxx * dxx + dyy * dyy + dzz * dzz < mindist) {
                    return false; //too close to its neighbor's neighbor
                }
            }
        }
        return true;
    }

    public Molecule getPiece() {
        return piece;
    }

    /**
     * Returns the {@link AtomPO} chosen for the menu, or, when nothing is
     * selected, the one under the pointer
     */
    public AtomPO getAtomPO() {
        AtomPO apo = getAtomPOForMenu();
        if (apo == null) {
            // The pointed atom is only used when nothing is selected.
            PointedObject po = (selectionDoc.isEmpty()) ?
                    getPointedObject() : null;
            return po instanceof AtomPO ? (AtomPO) po : null;
        }
        return apo;
    }
    
    // -------------- Inner functions ---------------------------------
    
    
    /**
     * Gets the current bond, selection based or mouse based
     * @return the current BondPO or null
     */
    public BondPO getBondPO() {
        // A bond chosen by selection wins. The pointed object is used only when nothing is
        // selected.
        BondPO bondPO = getBondPOForMenu();
        if (bondPO == null) {
            PointedObject po;
            if (selectionDoc.isEmpty()) {
                po = getPointedObject();
            }
            else {
                po = null;
            }
            bondPO = (po instanceof BondPO) ? (BondPO)po : null;
        }
        return bondPO;
    }
    
    
    private SgroupPO getSgroupPOfor(MolAtom atom) {
        return createPOFor(getMol().findSgroupOf(atom));
    }
    
    
    private SgroupPO getSgroupPOForObjects() {
        SgroupPO po;
        // The raw cast views the selection's objects as MObjects. The first one that maps to an
        // Sgroup is returned.
        for (MObject obj : (List<MObject>) (List) selectionDoc.getAllObjects()) {
            po = getSgroupPOFor(obj);
            if (po != null) {
                return po;
            }
        }
        return null;
    }
    
    
    private SgroupPO getSgroupPOFor(MObject obj) {
        SgroupPO po = null;
        if (obj instanceof MRectanglePoint)      {
            // A rectangle point is resolved through its parent rectangle.
            po = getSgroupPOFor(((MRectanglePoint)obj).getParentRect());
        }
        else if (obj instanceof MBracket) {
            po = createPOFor(findContainingSgroup((MBracket)obj));
        }
        return po;
    }
    
    
    private SgroupPO createPOFor(Sgroup sg) {
        return (sg != null) ? new SgroupPO(sg) : null;
    }
    
    
    public SgroupPO getSgroupPOfor(BondPO boPO) {
        MolBond bo = boPO.getBond();
        // The first atom's Sgroup is preferred, and the second atom's is used only when the first
        // has none.
        SgroupPO sgPO = getSgroupPOfor(bo.getAtom1());
        if (sgPO == null) {
            sgPO = getSgroupPOfor(bo.getAtom2());
        }
        return sgPO;
    }
    
    
    /**
     * Gets the current Sgroup, selection based or mouse based
     * @return the current SgroupPO or null
     */
    public SgroupPO getSgroupPO() {
        SgroupPO sgPO = getSgroupPOForMenu();
        if (sgPO == null) {
            sgPO = getPointedSgroupPO();
        }
        return sgPO;
    }
    
    
    private SgroupPO getPointedSgroupPO() {
        PointedObject po = null;
        // Pointer-based lookup applies only when the selection is empty.
        if (!selectionDoc.isEmpty()) {
            return null;
        }
        po = getPointedObject();
        if (po instanceof SgroupPO) {
            return (SgroupPO)po;
        }
        else if (po instanceof  AtomPO) {
            return getSgroupPOfor(((AtomPO)po).getAtom());
        }
        else if (po instanceof BondPO) {
            return getSgroupPOfor((BondPO)po);
        }
        else if (po instanceof MObjectPO) {
            return getSgroupPOFor(((MObjectPO)po).getMObject());
        }
        else {
            return null;
        }
    }
    
    /**
     * Gets the current atom, selection based
     * @return the current AtomPO or null
     */
    public AtomPO getAtomPOForMenu() {
        MoleculeGraph mgt;
        AtomPO atomPO = null;
        if (selectionDoc.isSimpleMolecule()) {
            mgt = selectionDoc.getMainMoleculeGraph();
            if (mgt.isAtom()) {
                atomPO = new AtomPO(mgt.getAtom(0));
            }
        }
        return atomPO;
    }
    
    
    /**
     * Gets the current bond, selection based
     * @return the current BondPO or null
     */
    public BondPO getBondPOForMenu() {
        MoleculeGraph mgt;
        BondPO bondPO = null;
        if (selectionDoc.isSimpleMolecule()) {
            mgt = selectionDoc.getMainMoleculeGraph();
            // Exactly one bond with at most two atoms counts as a single-bond selection.
            if ((mgt.getAtomCount() <= 2) && (mgt.getBondCount() == 1)) {
                bondPO = new BondPO(mgt.getBond(0));
            }
        }
        return bondPO;
    }
    
    
    /**
     * Gets the current group from selection
     * @return the current SgroupPO or null
     */
    public SgroupPO getSgroupPOForMenu() {
        SgroupPO sgPO = getSgroupPO(selectionDoc.getMainMoleculeGraph());
        if (sgPO == null) {
            sgPO = getSgroupPOForObjects();
        }
        return sgPO;
    }
    
    
    // ------------------ Utility --------------------------
    
    /**
     * Gets common SgroupPO for all atoms in the given graph, null if not exist.
     */
    public SgroupPO getSgroupPO(MoleculeGraph mgt) {
        Sgroup sg = null;
        Molecule mol = getMol();
        // Keeps the outer Sgroup when the atoms lie in nested Sgroups. It returns null when two
        // atoms are in unrelated Sgroups, or one is in none while another is in one. An empty
        // graph gives null.
        for (int i = 0; i < mgt.getAtomCount(); i++) {
            Sgroup sg2 = mol.findSmallestSgroupContaining(mgt.getAtom(i));
            if (i == 0) {
                sg = sg2;
            }
            else if (sg != sg2) {
                if ((sg2 != null) && (sg != null)) {
                    if (sg.isDescendantOf(sg2)) { // sg is inside sg2
                        sg = sg2;
                    }
                    else if (sg2.isDescendantOf(sg)) {
                        // sg is ok...
                    }
                    else {
                        return null;
                    }
                }
                else {
                    return null 
;                }
            }
        }
        SgroupPO sgPO = (sg != null) ? new SgroupPO(sg) : null;
        return sgPO;
    }
    
    
    public PointedObject getObjectForMenu() {
        MDocument selectionDoc = this.selectionDoc;
        PointedObject po = null;
        if (selectionDoc.isEmpty()) {
            MTextBox tbox = getFocusedMTextBox();
            po = (tbox != null) ? new MObjectPO(tbox) : null;
        }
        else if (selectionDoc.isSimpleMolecule()) {
            // For a simple selection the order is atom, then bond, then Sgroup.
            if(null != (po = getAtomPOForMenu())) {
                return po;
            }
            if (null != (po = getBondPOForMenu())) {
                return po;
            }
            if (null != (po = getSgroupPOForMenu())) {
                return po;
            }
        }
        // two objects with an empty molecule: the one that is not a chemical struct
        else if (selectionDoc.getObjectCount() == 2) {  
            if (selectionDoc.getMainMoleculeGraph().isEmpty()) {
                // Returns the first object that is not a chemical struct. When both are chemical
                // structs, po stays null.
                for (int i = 0; i < 2; i++) {
                    MObject obj = selectionDoc.getObject(i);
                    if (!(obj instanceof MChemicalStruct)) {
                        po = createMObjectPO(obj);
                        return po;        
                    }
                }
            }
        }
        return po;
    }
    
    
    public PointedObject getObjectForPopup() {
        PointedObject po = getObjectForMenu();
        // The pointed object is used only when the selection is empty and no menu object was
        // found.
        if (po != null)
            return po;
        else if (selectionDoc.isEmpty()) {
            return getPointedObject();
        }
        else {
            return null;
        }
    }
    
    
    // ---------------- Paints the whole document -------------
    
    public synchronized void paint(Graphics2D g, Dimension bounds,
            int dispOpts, boolean painterGraphicsHasClip, boolean printMode,
            double printFactor) {
        
        MolPainterCommon common = painter.getCommon();
        ColorCollection colors = painter.getColors();
        
        // A zero or negative width or height returns here, before the scale, corner or display
        // options are changed, so there is nothing to restore.
        if (bounds.width <= 0 || bounds.height <= 0) {
            return;
        }
        synchronized (this) {
            
            Point savedOrigin = getCorner();
            double enlarge = painter.getScale();
            // Print mode scales the painter and its corner by printFactor, rounding to the nearest
            // pixel. For example, corner (10, 21) with factor 2.5 becomes (25, 53). Both values
            // are put back at the end of this method.
            if (printMode) {
                painter.setScale(enlarge*printFactor);
                painter.setCorner(
                        new Point(
                        (int)(savedOrigin.x*printFactor+0.5),
                        (int)(savedOrigin.y*printFactor+0.5)));
            }
            else {
                g.setColor(colors.getBackground());
                g.fillRect(0, 0, bounds.width, bounds.height);
            }
            
            Molecule mol = getMol();
            Molecule primary = piece;
            MDocument curfr = curfrag;
            Molecule secondary = showMolecule;
            // Both distances are multiplied by 1.54, the same factor passed to regularize for the
            // piece in hand. For example, a stickdst of 0.5 gives 0.77.
            double stickDst = this.stickdst * 1.54, mergeDst = this.mergedst * 1.54;
            boolean mouseInside = this.mouseInside;
            boolean dragged = this.dragged;
            sketchMode.prepareMolPaint();
            // The caller's display options replace the common ones only while painting. The old
            // value is put back near the end of the method.
            int dispOpts0 = common.getDispopts();
            common.setDispopts(dispOpts);
            MDocument doc = mol.getDocument();
            updateName(g, doc);
            
            // without a clip, restrict painting to the bounds
            if (g.getClip() == null) {
                g.setClip(0, 0, bounds.width, bounds.height);
            }
            
            PointedObject po = getPointedObject();
                    
            // In atom selection mode prevCurfrag must not be null. Its atoms and bonds get a
            // shadow before the document is painted over them.
            if (isInAtomSelectionMode() && (!prevCurfrag.isEmpty())) {
                Color c1 = new Color(153, 255, 102);
                paintShadowOnDocument(g, prevCurfrag, c1);
            }
            if ((po != null) && (po instanceof AtomPO) && (secondary != null)) {
                MolAtom a = ((AtomPO)po).getAtom();
                // The shown molecule is only previewed on an atom when its implicit H count minus
                // its bond count is below 2. For example, 3 H and 1 bond gives 2, so the document
                // is painted unchanged.
                if ((a != null) && ((a.getImplicitHcount() - a.getBondCount()) < 2)) {
                    if (a instanceof SgroupAtom) {
                        // For an SgroupAtom the preview is painted on a clone, so the live
                        // molecule is never modified. If the atom has no clone, the plain document
                        // is painted.
                        Molecule clone = mol.cloneMoleculeWithDocument();
                        MolAtom a1 = clone.findAtomClone(a);
                        if (a1 != null) {
                            a1.set(((Molecule)secondary.clone()).getAtom(0));
                            painter.paintDocument(g, clone.getDocument(), selectionDoc);
                        }
                        else {
                            painter.paintDocument(g, doc, selectionDoc);
                        }
                    }
                    else {
                        // 'secondary' should be drawn as attachment point for Sgroup
                        if (secondary.isSgroup()) {
                            // The atom number is set to 0 only for this one paint and then
                            // restored. Painting must stay between the two set calls.
                            int atno = a.getAtno();
                            a.setAtno(0);
                            painter.paintDocument(g, doc, selectionDoc);
                            a.setAtno(atno);
                        }
                        else {
                            // The implicit H count is hidden for this paint only and restored
                            // right after it.
                            int hc = a.getImplicitHcount();
                            a.setImplicitHcount(0);
                            painter.paintDocument(g, doc, selectionDoc);
                            a.setImplicitHcount(hc);
                        }
                    }
                }
                else {
                    painter.paintDocument(g, doc, selectionDoc);
                }
            }
            else {
                painter.paintDocument(g, doc, selectionDoc);
            }

            painter.paintMultipage(g, doc);
            painter.paintMultipageHeader(g, doc);

            // Drawing helpers are painted only on screen, with the mouse inside or a drag going
            // on, and with none of the 0x38 bits set in dispOpts. The block below uses the same
            // test, so keep the two in step.
            if ((mouseInside || dragged) && !printMode && ((dispOpts & 0x38) == 0)) {
                common.setErrorVisible(false);
                
                // The moving fragment takes priority over the piece in hand. curfr must never be
                // null, because isEmpty and getMainMoleculeGraph are called on it unconditionally.
                MoleculeGraph primary_mol = (!curfr.isEmpty()) ?
                    curfr.getMainMoleculeGraph() : (primary != null ? primary : null);
                
                // if the primary molecule is not empty
                MoleculeGraph cuf = curfr.getMainMoleculeGraph();
                MolJoin mj_original = null;
                if ((primary_mol != null) &&
                        sketchMode.isCurrentJoinHighlighted() &&
                        (primary == null || !primary.isBond() || cuf.isBond() || ChainSM.isChain(cuf)))
                {
                    // The joint atom is passed to the join only while rotating (moveMode 2 or
                    // canRotCurfrag). Otherwise the join is computed without one.
                    MolAtom ja = (moveMode == 2
                            || canRotCurfrag) ? jointAtom : null;
                    
                    int size = primary_mol.getAtomCount();
                    
                    // Atom corners are zeroed before the MolJoin is built from this graph.
                    for (int n = 0; n < size; n++) {
                        primary_mol.getAtom(n).setCorners(0, 0, 0, 0);
                    }
                    
                    mj_original = new MolJoin(mol, primary_mol, stickDst, mergeDst, ja, painter.getRTransformRef());
                }
                
                // pointing at an atom or bond while dragging: paint the shown molecule
                if ((po != null) && ((po instanceof AtomPO && ((AtomPO)po).getAtom() != null) || 
                    (po instanceof BondPO && ((BondPO)po).getBond() != null)) && 
                    (secondary != null) && dragged) {
                    paintShowMoleculeWhileDrawing(g, secondary);
                }
                else if (curfr.isEmpty()) {
                    paintAnythingOverSomethingElse(g, primary_mol, mj_original, painterGraphicsHasClip);
                }
                else if ((primary != null)
                && ((primary.isBond() && cuf.isBond())||(ChainSM.isChain(primary) && ChainSM.isChain(cuf))
                || atomBranchPiece != null)) {
                    paintBondWhileDrawing(g, primary_mol, mj_original, painterGraphicsHasClip);
                }
                else {
                    if (mj_original !=null && !painterGraphicsHasClip) {
                        sketchMode.hilitJoins(mj_original, painter, mol, primary_mol, stickDst, g);
                    }
                }
                common.setErrorVisible(true);
                
                if (sketchMode.isTemporaryObjectPaintingNeeded()) {
                    sketchMode.paintTemporaryObject(g);
                }
            }
            
            if ((mouseInside || dragged) && !printMode && ((dispOpts & 0x38) == 0)) {
                MObject obj = null;
                if ((pntObject != null) && (pntObject instanceof MObjectPO)) {
                    obj = ((MObjectPO)pntObject).getMObject();
                }
                // The empty branch means a focused or internally selectable object gets no rotate
                // or move picture.
                if ((obj != null) && (obj == this.document.getFocus() || obj.isInternalSelectable())) {
                    ;
                }
                else if (moveMode == 2 || (moveMode == 0 && canRotCurfrag)) {
                    painter.rot2dPic(rotO, curfragR, rotateZPhi, g, dragged);
                }
                else if (moveMode == 3) {
                    DPoint3 rotOrig = rotO;
                    if (rotAxisPoint != null) {
                        // With an axis point, the 3D picture is centred halfway between it and
                        // rotO. For example, rotO (0,0,0) and axis (2,4,0) give (1,2,0).
                        rotOrig = new DPoint3((rotAxisPoint.x+rotO.x)/2.0, (rotAxisPoint.y+rotO.y)/2.0, (rotAxisPoint.z+rotO.z)/2.0);
                    }
                    painter.rot3dPic(rotOrig, (double)curfragR, (double)rotate3dPhiX, (double)rotate3dPhiY, (double)rotate3dPhi, g, dragged, rotation3DMode);
                }
                else if (moveMode == 1 || (moveMode == 0 && canMovCurfrag)) {
                    painter.movPic(rotO, (double)curfragR, g);
                }
                
                sketchMode.paintTemps1(g);
            }
            common.setDispopts(dispOpts0);
            
            // Undoes the print-mode scaling so later screen paints use the saved scale and corner.
            if (printMode) {
                painter.setScale(enlarge);
                painter.setCorner(savedOrigin);
            }
        }
    }
    
    
    private void paintShadowOnDocument(Graphics2D g, MDocument doc, Color c) {
        MoleculeGraph prevCurFragMol = doc.getMainMoleculeGraph();
        MolAtom atomsArray[] = prevCurFragMol.getAtomArray();
        MolBond bondsArray[] = prevCurFragMol.getBondArray();
        if (atomsArray != null) {
            for (MolAtom atom : atomsArray) {
                painter.paintAtomShadow(g, atom, c);
            }
        }
        if (bondsArray != null) {
            for (MolBond bond : bondsArray) {
                painter.paintBondShadow(g, bond, c);
            }
        }
    }
    
    public void paintAnythingOverSomethingElse(Graphics2D g, MoleculeGraph primaryMol, MolJoin mj, boolean painterGraphicsHasClip) {
        // PAINT hilited stuff over molecules, making color effects
        
        Molecule mol = getMol();
        
        PointedObject po = pntObject;
        painter.getCommon();
        
        // hilit atoms and bonds, atoms-joins, etc
        if (po != null && !(po.getContainedObject() instanceof MObject)) {
            mj = po.highlightMe(g, sketchMode, mj, piece, this);
        }
        
        Sgroup sg = null;
        if (pntSgroups != null) {
            // Falls back to the first Sgroup. The downward loop then leaves sg at the lowest-index
            // Sgroup that has no children. An empty array gives null.
            sg = (pntSgroups.length > 0) ? pntSgroups[0] : null;
            for (int si = pntSgroups.length-1; si >= 0; si--) {
                if (pntSgroups[si].getChildSgroupCount() == 0) {
                    sg = pntSgroups[si];
                }
            }
            // Sgroups of type 14 are never highlighted here.
            if (sg != null && sg.getType() != 14) {
                painter.hilitSgroup(mol, sg, g);
            }
        }
        
        // paint the piece in hand if nothing is pointed at
        if (piece != null && pntObject == null && !painterGraphicsHasClip) {
            MolBond bond = piece.isBond() ? piece.getBond(0) : null;
                    
            if (bondDraggedAlong) {
                if (bond != null) {
                    // The bond in hand is straightened toward the pointer (ptrPhi + PI) only when
                    // there is no flyingBondMol.
                    if (flyingBondMol == null) {
                        regularize(piece.getAtom(0), piece.getAtom(1), 1.54, ptrPhi+Math.PI);
                    }
                }
                else if ((sketchMode instanceof ChainSM && ChainSM.isChainInHand(piece))) {
                    ((ChainSM)sketchMode).regularizeChainInHand(piece, ptrPhi);
                }
            }
            
            MolPainterCommon common = painter.getCommon();
            int dispOpts = common.getDispopts();
            int dispOptsExt = common.getDispoptsExt();
            int dispOpts1 = dispOpts;
            int dispOptsExt1 = dispOptsExt;
            // For a single atom or bond in hand, the 0x2a00 display bits and extended bit 8 are
            // cleared while it is painted. Both option words are restored after the paint.
            if (piece.isAtom() || piece.isBond()) {
                dispOpts1 &= ~0x2a00;
                dispOptsExt1 &= ~8;
            }
            
            if (sketchMode.isFloatingObjectPainted()) {
                common.setDispopts(dispOpts1);
                common.setDispoptsExt(dispOptsExt1);
                MDocument docp = piece.getDocument();
                if (docp != null) {
                    painter.paintDocument(g, docp, null);
                }
                else {
                    // lone pairs are hidden while they are auto-calculated
                    boolean vis = common.areLonePairsVisible();
                    if (common.areLonePairsAutoCalc()) {
                        common.setLonePairsVisible(false);
                    }
                    else {
                        common.setLonePairsVisible(true);
                    }
                    painter.paintMolecule(g, piece);
                    common.setLonePairsVisible(vis);
                }
                
                common.setDispopts(dispOpts);
                common.setDispoptsExt(dispOptsExt);
            }
        }
        if (mj != null && !painterGraphicsHasClip) {
            double stickDst = this.stickdst * 1.54;
            sketchMode.hilitJoins(mj, painter, mol, primaryMol, stickDst, g);
        }
    }
    
    
    private void paintBondWhileDrawing(Graphics2D g, MoleculeGraph primaryMol, MolJoin mj, boolean painterGraphicsHasClip) {
        Molecule mol = getMol();
        double stickDst = this.stickdst * 1.54, mergeDst = this.mergedst * 1.54;
        // The flyingBondMol join replaces the current one when that join found no primary atoms,
        // or when its second primary is the first atom of primaryMol.
        if (sketchMode.isCurrentJoinHighlighted() && (flyingBondMol != null)) {
            MolJoin mjLmlb = new MolJoin(mol, flyingBondMol, stickDst, mergeDst,
            jointAtom, painter.getRTransformRef());
            
            MolAtom foundPrim[] = mj.getPrimary();
            MolAtom foundPrim_lmlb[] = mjLmlb.getPrimary();
            if (foundPrim == null || foundPrim.length == 2 && foundPrim[1] == primaryMol.getAtom(0)) {
                mj = mjLmlb;
                primaryMol = flyingBondMol;
            }
        }
        MolAtom prim = primaryMol.getAtom(0);
        DPoint3 loc = prim.getLocation();
        painter.getRTransformRef().transform(loc);
        
        double dx = ptrX - loc.x, dy = ptrY - loc.y;
        // Squared distances avoid a square root. For example, with stickDst 0.77, dx 0.5 and dy
        // 0.5 give 0.5 < 0.5929, so the atom is highlighted and join highlighting is dropped.
        if (dx * dx + dy * dy < stickDst * stickDst) {
            painter.hilitAtom(prim, stickDst, g);
            mj = null;
        }
        else {
            // temporarily switching off some display options
            MolPainterCommon common = painter.getCommon();
            int dispOpts = common.getDispopts();
            int dispOptsExt = common.getDispoptsExt();
            // Clears the 0xa00 display bits and extended bit 8 for this paint only. Both are
            // restored below.
            int tempDispOpts = dispOpts & ~0xa00;
            int tempDispOptsExt = dispOptsExt & ~8;
            common.setDispopts(tempDispOpts);
            common.setDispoptsExt(tempDispOptsExt);
            painter.paintMolecule(g, primaryMol);
            // The atom count is drawn at the pointer only for chains longer than two atoms.
            if (primaryMol.getAtomCount() > 2) {
                if (ChainSM.isChain(primaryMol)) {
                    paintChainSize(g, primaryMol);
                }
            }
            common.setDispopts(dispOpts);
            common.setDispoptsExt(dispOptsExt);
        }
        if (mj != null && !painterGraphicsHasClip) {
            sketchMode.hilitJoins(mj, painter, mol, primaryMol, stickDst, g);
        }
    }
    
    private void paintChainSize(Graphics2D g, MoleculeGraph cfmg) {
        DPoint3 loc = getPointerPos();
        painter.drawText(g, loc, String.valueOf(cfmg.getAtomCount()));
    }
    
        
    private void paintShowMoleculeWhileDrawing(Graphics2D g, MoleculeGraph secondary) {
        MolPainterCommon common = painter.getCommon();
        // Attachment points are hidden while previewing. Afterwards they are always set visible
        // again, not restored to their earlier state.
        common.setAttachmentPointsVisible(false);
        double stickDst = this.stickdst * 1.54;
        PointedObject po = getPointedObject();
        if (po != null) {
            if ((po instanceof AtomPO) &&
                    ( ((AtomPO)po).getAtom() != null) ) {
                MolAtom a = ((AtomPO)po).getAtom();
                painter.hilitAtom(a, stickDst, g);
            }
            else if ((po instanceof BondPO) && (((BondPO)po).getBond() != null)) {
                MolBond b = ((BondPO)po).getBond();
                painter.hilitBond(document.getMainMoleculeGraph(), b, stickDst, g);
            }
        }
        if (paintOnlyShowMolecule) {
            int dispOpts = common.getDispopts();
            // The 0x40000000 bit is added for this single paint and then removed.
            common.setDispopts(dispOpts | 0x40000000);
            painter.paintMolecule(g, secondary);
            common.setDispopts(dispOpts);
        }
        else {
            painter.paintMolecule(g, secondary);
        }
        common.setAttachmentPointsVisible(true);
    }
    
    // ---------------- Update of UNDO array and document --------------
    
    public int getMolDim() {
        Molecule mol = getMol();
        int molDim = (mol != null) ? mol.getDim() : 0;
        // The result is never below 2. A null molecule or a dimension of 0 or 1 gives 2, and 3
        // stays 3.
        return (molDim >= 2) ? molDim : 2;
    }
    
    
    public int getUndo() {
        return history.getCapacity();
    }
    
    
    public void setUndo(int ms) {
        // The capacity is set before the current state is historized.
        history.setCapacity(ms);
        historize();
    }
    
    
    public void clearHistory() {
        history.clear();
    }
    
    
    public void setHistory(History h) {
        this.history = h;
    }
    
    public History getHistory() {
        return history;
    }
    
    
    public boolean hasChanged() {
        return history.hasChanged();
    }
    
    
    public boolean isModified() {
        return documentEdited;
    }
    
    
    public void setDocumentEdited() {
        documentEdited = true;
    }
    
    
    public boolean isUndoEnabled() {
        return history.isUndoable();
    }
    
    
    public synchronized boolean isRedoEnabled() {
        return history.isRedoable();
    }
    
    
    public synchronized boolean backInHistory() {
        if (history.isUndoable()) {
            history.back();
            return true;
        }
        return false;
    }
    
    
    public synchronized boolean undo() {
        MObject focus = this.document.getFocus();
        // A focused, non-empty text box is historized first, so its typed text becomes an undoable
        // step.
        if (focus != null && focus instanceof MTextBox && !focus.isEmpty()) {
            historize();
        }
        // The corner and scale are read before back(), so the view change can be measured
        // afterwards.
        Point savedOrigin = history.getCorner();
        double savedScale = history.getScale();
        if (history.isUndoable()) {
            // Index 0 holds the molecule before the step back and index 1 the one after. Listeners
            // get both.
            Molecule mols[] = new Molecule[2];
            mols[0] = history.getMolecule();
            MDocument bak = history.back();
            Point newPoint = history.getCorner();
            painter.setCorner(newPoint);
            double newScale = history.getScale();
            painter.setScale(newScale);

            // The document is replaced before the edit notice, the property change and the
            // selection flag, which all read the new state.
            setDocument(bak, true);
            edit(10);
            mols[1] = history.getMolecule();
            fireMolPropertyChange(mols);
            setHistorizeUnSelection(!selectionDoc.isEmpty());
            scrollBarVals = history.getScrollBarHist();
            painter.setRTransform(history.getRotationMatrix());
            // comparison of Point
            double x = savedOrigin.distance(newPoint);
            // The transform is recorded when the corner moves more than 0.1 in scaled units, or
            // when the scale changes. For example, 5 pixels at scale 20 gives 0.25.
            if (x / newScale > 0.1 || savedScale != newScale) {
                setPreviousTransfMatrForUndo();
            }
            invalidateNameTextBox();
            return true;
        }
        return false;
    }

    /**
     * Walks back through the history until it reaches an entry that carries zoom info (a selection
     * or graphs to fit), fits the painter bounds to it, then steps forward again by the same
     * count. The view is framed as it was before the current entry, and the current document is
     * restored.
     */
    private void setPreviousTransfMatrForUndo () {
        MoleculeGraph[] molGraph = history.getMolGraphToZoom();
        boolean sel = history.getSelectionToZoom();

        if (!sel && molGraph == null) {
            MDocument mdoc;
            int bkCount, i;

            molGraph = null;
            // The loop ends at the first entry with zoom info or when no undo remains. bkCount
            // equals the number of back() calls, so forwardWith(bkCount) lands on the starting
            // entry.
            for (bkCount = 0, i = 0; history.isUndoable() && i == 0; bkCount++) {
                // find a document with MolGraph info:
                mdoc = history.back();
                // The document is set so that getSelectionMolecule() reflects that entry's
                // selection.
                setDocument(mdoc, true);
                molGraph = history.getMolGraphToZoom();
                sel = history.getSelectionToZoom();

                if (sel) {
                    molGraph = new MoleculeGraph[1];
                    molGraph[0] = getSelectionMolecule();
                }

                i = (molGraph != null) ? 1 : 0;
            }

            // No entry had zoom info, so the bounds are emptied and the view reset to identity.
            if (i == 0) {
                //no MolGraph at all:
                getPainter().setBoundsXYRR(0, 0, 0, 0);
                getPainter().setIdentityTransform();
            } else {
                getPainter().setBoundsFor(molGraph);
            }

            mdoc = history.forwardWith(bkCount);
            // The rotation is taken from the entry reached after stepping forward, not from the
            // one used for the bounds.
            painter.setRTransform(history.getRotationMatrix());
            setDocument(mdoc, true);
        } else { //molGraph was set:
            MoleculeGraph[] molGraphAsProperArray;
            if (sel) {
                molGraphAsProperArray = new MoleculeGraph[1];
                molGraphAsProperArray[0] = getSelectionMolecule();
            } else {
                molGraphAsProperArray = molGraph;
            }

            getPainter().setBoundsFor(molGraphAsProperArray);
        }
    }

    /**
     * 0: x
     * 1: y
     * 2: xWidth
     * 3: yWidth
     */
    public void setScrollBarValuesToHist(final int x, final int y, final int xWidth, final int yWidth) {
        // The values are stored in the order x, y, xWidth, yWidth.
        if (historizeEnabled) {
            history.setScrollBarHist(x, y, xWidth, yWidth);
        }
    }

    public int[] getScrollBarVals() {
        return scrollBarVals;
    }

    /**
     * i indexes atoms in the graph union of the main graph of the document docI steps back.
     */
    public MolAtom getPreviousAtom(int i, int docI) {
        MDocument doc = history.getPreviousDocument(docI);
        return doc.getMainMoleculeGraph().getGraphUnion().getAtom(i);
    }

    public synchronized boolean redo() {
        if (history.isRedoable()) {

            // The current corner and scale are captured before forward(), so a later check can
            // tell whether redo moved the view.
            Point curHistCorner = history.getCorner();
            double curHistScale = history.getScale();

            Molecule oldMolecule = null;
            Molecule newMolecule = null;

            oldMolecule = history.getMolecule();

            MDocument mdoc = history.forward();
            Point newHistCorner = history.getCorner();
            painter.setCorner(newHistCorner);

            double newHistScale = history.getScale();
            painter.setScale(newHistScale);
            // Replaces the whole array with the one stored in the history entry.
            scrollBarVals = history.getScrollBarHist();

            setDocument(mdoc, true);
            edit(10);
            newMolecule = history.getMolecule();

            fireMolPropertyChange(new Molecule[]{oldMolecule, newMolecule});
            setHistorizeUnSelection(!selectionDoc.isEmpty());
            MoleculeGraph[] molGraphToZoom = history.getMolGraphToZoom();
            boolean zoomSelection = history.getSelectionToZoom();
            painter.setRTransform(history.getRotationMatrix());

            // Bounds are refitted only when the view changed and the entry records what to zoom
            // to.
            if (!curHistCorner.equals(newHistCorner) || curHistScale != newHistScale) {
                if (zoomSelection || molGraphToZoom != null) {
                    //set a new valid corner and scale:
                    MoleculeGraph[] tempBounds;
                    if (zoomSelection) {
                        tempBounds = new MoleculeGraph[1];
                        tempBounds[0] = getSelectionMolecule();
                    } else {
                        tempBounds = molGraphToZoom;
                    }

                    getPainter().setBoundsFor(tempBounds);
                }
            }

            invalidateNameTextBox();
            return true;
        }
        return false;
    }

    private void fireMolPropertyChange(Molecule[] molEvents) {
        clearCachedMolBounds();
        sketchCanvas.callback("fireMolPropertyChange", molEvents);
    }

    /**
     * Restores the document from the history and reports the error.
     */
    public void internalError(final Throwable e) {
        // A clone is installed, so later edits do not alter the stored history entry.
        setDocument(history.getDocument().cloneDocument(), true);
        sketchCanvas.callback("internalError", e);
    }

    /**
     * Returns the previous value so callers can restore it.
     */
    public boolean setHistorizeEnabled(boolean enabled) {
        boolean save = historizeEnabled;
        historizeEnabled = enabled;
        return save;
    }

    /**
     * Zoom: History without change of document
     */
    public void historizeAfterZoom(boolean bAsSelection, MoleculeGraph[] bounds) {
        if (!historizeEnabled) return;

        // historize() resets the zoom flags of the new entry, so the zoom info must be set after
        // it.
        historize();
        history.setSelectionToZoom(bAsSelection);
        history.setMolGraphToZoom(bounds);
    }

    public void clearLastSelection() {
        lastSelectionDoc = null;
        lastSelectionCorner = null;
        lastSelectionScale = 0;
        selectionHistorized = false;
    }

    /**
     * Snapshots the document and view. The next historize() stores this snapshot as a separate
     * undo step.
     */
    public void setLastSelection() {
        if (!historizeEnabled) return;

        lastSelectionDoc = document.cloneDocument();
        lastSelectionCorner = painter.getCorner();
        lastSelectionScale = painter.getScale();
        // The snapshot counts only if the clone is not null.
        selectionHistorized = lastSelectionDoc != null;
    }

    public void setHistorizeUnSelection(boolean b) {
        historizeUnSelection = b;
    }

    public boolean getHistorizeUnSelection() {
        return historizeUnSelection;
    }


    public void historize() {
        if (!historizeEnabled) return;

        Molecule oldMolecule;
        Molecule newMolecule;

        oldMolecule = history.getMolecule(); // cloned Molecule

        MDocument doc = document;
        MoleculeGraph mainMoleculeGraph = doc.getMainMoleculeGraph();
        double scale = painter.getScale();

        // store the state saved at the last selection first
        if (hasSelection() && selectionHistorized) {
            history.historize(lastSelectionDoc, lastSelectionCorner, 0, lastSelectionScale, painter.getRTransform());
            history.setSelectionToZoom(false);
            history.setMolGraphToZoom(null);
            setHistorizeUnSelection(true);
        }
        // Always cleared, so a snapshot is stored at most once.
        clearLastSelection();

        // The main graph's lock is held so the snapshot is not taken while the graph is being
        // changed.
        synchronized (mainMoleculeGraph.getLock()) {
            history.historize(doc, painter.getCorner(), 0, scale, painter.getRTransform());
            history.setSelectionToZoom(false);
            history.setMolGraphToZoom(null);
            newMolecule = history.getMolecule();
        }


        // No change events are fired during deserialization.
        if (!deserializing) {
            fireMolPropertyChange(new Molecule[]{oldMolecule, newMolecule});
        }
        // The document counts as edited whenever any undo or redo step exists.
        documentEdited = (history.isUndoable() || history.isRedoable());
    }

    public void unhistorize() {
        history.unhistorize();
    }

    public void savePerformed() {
        documentEdited = false;
    }

    public boolean isBondDraggedAlong() {
        return bondDraggedAlong;
    }

    public void setBondDraggedAlong(boolean b) {
        bondDraggedAlong = b;
    }

    public void setDragged(boolean b) {
        dragged = b;
    }

    public boolean isDragged() {
        return dragged;
    }

    public int getModifiers() {
        return modifiers;
    }

    public boolean maybeDnDDrag() {
        // True in move mode 1, or in mode 0 when the current fragment can move. Never true while
        // it can be rotated.
        return ((moveMode == 1) ||
                (canMovCurfrag && moveMode == 0)) &&
                !canRotCurfrag;
    }

    public SketchMode createSM(Molecule mol, boolean center, HourglassHandler h) {
        MDocument doc = mol.getDocument();
        // A document-less molecule counts as simple.
        boolean isSimpleMolecule = (doc == null || doc.isSimpleMolecule());

        // Atom, bond and chain modes apply only to simple molecules. Everything else uses
        // MoleculeSM.
        if (mol.isAtom() && isSimpleMolecule) {
            if (mol.isSgroup()) {
                // A clone is contracted, so the caller's molecule keeps its S-groups.
                mol = mol.cloneMolecule();
                mol.contractSgroups();
            }
            return new AtomSM(this, mol.getAtom(0));
        } else if (mol.isBond() && isSimpleMolecule) {
            return new BondSM(this, mol.getBond(0));
        } else if (ChainSM.isChain(mol) && isSimpleMolecule) {
            return new ChainSM(this);
        } else {
            return new MoleculeSM(this, mol);
        }
    }

    public SketchMode loadSM(String name, HourglassHandler h) {
        SketchMode sm = null;
        // Names starting with "beldetia." are loaded as full class names. Others are loaded
        // relative to "sketch.". A failed load returns null without initialising anything.
        if (name.startsWith("beldetia.")) {
            sm = (SketchMode) MarvinModule.loadClass(name, h);
        } else {
            sm = (SketchMode) MarvinModule.load("sketch." + name, h);
        }

        if (sm != null) {
            sm.initSketchMode(this);
        }

        return sm;
    }

    public MObjectSM loadSM(String name, MObject mobj, HourglassHandler h) {
        MObjectSM sm = (MObjectSM) loadSM(name, h);
        if (sm != null) {
            sm.initMObject(mobj);
        }

        return sm;
    }

//////////////////////////////////////////////////////////////////////////////
//
//   CALLBACKS
//
//////////////////////////////////////////////////////////////////////////////

    private CallbackIface getObjectOverwriter() {
        // Loaded once and cached. If loading returns null, it is tried again on the next call.
        CallbackIface m = objectOverwriter;
        if (m == null) {
            objectOverwriter = m = loadModule("ObjectOverwriter", null);
        }
        return m;
    }

    private CallbackIface loadModule(final String name, final HourglassHandler h) {
        CallbackIface m = (CallbackIface) MarvinModule.load("sketch." + name, h);
        if (m != null) {
            m.callback("init", this);
        }
        return m;
    }

    private Object callMethod(final String cname, final Object args) {
        // cname has the form "Module.method", split at the last dot. For example,
        // "ChangeSelection.changeSelection" loads module "sketch.ChangeSelection" and calls
        // "changeSelection". A name without a dot makes substring(0, -1) throw.
        int i = cname.lastIndexOf((int) '.');
        CallbackIface m = loadModule(cname.substring(0, i), null);
        if (m != null) {
            return m.callback(cname.substring(i + 1), args);
        }
        return null;
    }

    public boolean callBoolean(final String cname, final Object args) {
        final Boolean b = (Boolean) callMethod(cname, args);
        // A null result counts as false.
        return (b != null && b);
    }

    public int callInteger(final String cname, final Object args) {
        final Integer i = (Integer) callMethod(cname, args);
        // A null result counts as 0.
        return (i != null) ? i : 0;
    }

    public SketchMode getSketchMode() {
        return sketchMode;
    }

    public boolean setSketchMode(SketchMode sm, boolean unsel) {
        return setSketchMode(sm, unsel, false);
    }

    /**
     * Returns true when a history step was recorded. The current fragment is cleared first in
     * every case.
     */
    public boolean setSketchMode(SketchMode sm, boolean changeSelection, boolean keepSgroup) {
        boolean hist = false;
        Molecule mol = (sm != null) ? sm.getMol() : null;

        clearCurfrag();
        this.bondrawMode = false;

        this.atomBranchPiece = null;
        this.showMolecule = null;

        // A non-empty template first tries to overwrite the pointed atom or bond. When that is
        // handled, the sketch mode is left unchanged.
        if ((mol != null && !mol.isEmpty()) || sm instanceof MoleculeSM) {
            boolean[] b2 = pointToObjectAndChangeItsType(mol, keepSgroup);
            hist |= b2[1];
            if (!b2[0]) {
                this.sketchMode = sm;
                // The piece is a clone, so setPiece0's transform does not touch the caller's
                // molecule.
                setPiece0(MoleculeSM.cloneMol(mol), mol);
                MDocument mdoc = mol.getDocument();
                if (mdoc == null || mdoc.isSimpleMolecule()) {
                    Molecule newPiece = this.piece;

                    if (newPiece.isAtom() || newPiece.isBond()) {
                        if (newPiece.isBond()) {
                            MolAtom atom0 = piece.getAtom(0);
                            MolAtom atom1 = piece.getAtom(1);
                            DPoint3 loc = piece.getLocation();

                            // Lays out the bond template horizontally from the piece location. For
                            // example, a location of (2, 3) gives atoms at (2, 3) and (3.54, 3).
                            atom0.setXY(loc.x, loc.y);
                            atom1.setXY(loc.x + 1.54, loc.y);

                            int flag = newPiece.getBond(0).getFlags();

                            // Query bonds remember their query string. Plain bonds clear it and
                            // remember their flags instead.
                            if (newPiece.getBond(0) instanceof QueryBond) {
                                lastQueryBondString = newPiece.getBond(0).getQuerystr();
                            } else {
                                lastQueryBondString = null;
                                lastBondFlags = flag;
                            }
                        }

                        if (changeSelection && hasSelection()) {
                            hist |= callBoolean("ChangeSelection.changeSelection", newPiece);
                        }
                    }
                }
            }
        } else {
            this.sketchMode = sm;
            setPiece0(null, null);

            // Selection handling runs only when none of the display option bits 0x38 are set.
            if ((painter.getCommon().getDispopts() & 0x38) == 0) {
                if (sm.isRubber()) {
                    if (changeSelection && !selectionDoc.isEmpty()) {
                        this.bondrawMode = false;
                        clearCurfrag();
                        edit(20);
                        // This early return skips initAtNewPos(), historize() and setNotifiy().
                        return true;
                    }
                } else if (!sm.isSelector()) {
                    unselect();
                }
            }

            document.unhighlightAll();
            this.setFocus(null);
        }
        initAtNewPos();
        if (hist) historize();


        if (sketchMode != null)
            sketchMode.setNotifiy();

        return hist;
    }

    // returns {handled, result}
    private boolean[] pointToObjectAndChangeItsType(final Molecule mol, boolean keepSgroup) {
        MDocument mdoc = mol.getDocument();

        boolean handled = false;
        boolean result = false;

        if (this.pntObject != null && (mdoc == null || mdoc.isSimpleMolecule())) {
            Object res = null;
            // With keepSgroup set, an S-group atom over a pointed atom is not handled, so the
            // caller switches to the template instead.
            if (mol.isAtom() && mol.getAtom(0) instanceof SgroupAtom && pntObject instanceof AtomPO && keepSgroup) {
                handled = false;
                result = false;
            } else if (mol.isAtom() && pntObject instanceof AtomPO) {
                res = getObjectOverwriter().callback("overwriteAtom", new Object[]{pntObject, mol.getAtom(0)});
                handled = true;
            } else if (mol.isBond() && pntObject instanceof BondPO) {
                res = getObjectOverwriter().callback("overwriteBond", new Object[]{pntObject, mol.getBond(0)});
                pntAB(false);
                handled = true;
            }
            // A null reply from the overwriter leaves result false.
            if (res != null) {
                result = ((Boolean) res).booleanValue();
            }
        }

        return new boolean[]{handled, result};
    }

    void setPiece0(Molecule p, Molecule po) {

        // Maps the piece through the inverse view rotation, in place, so that painting it with the
        // rotation shows it as drawn.
        if (p != null) p.transform(painter.getInvRTransformRef());
        this.piece = p;
        this.pieceOriginalObject = po;
    }

    public void setPntbond(MolBond b) {
        BondPO bpo = pntObject instanceof BondPO ? (BondPO) pntObject : null;
        // Clears the pointed object only when it is a bond. A pointed atom survives
        // setPntbond(null).
        if (b == null && bpo != null) {
            this.setPointedObject(null);
        } else if (b != null && (bpo == null || bpo.getBond() != b)) {
            this.setPointedObject(new BondPO(b));
        }
    }

    public PointedObject getPointedObject() {
        return pntObject;
    }

    public void setPointedObject(PointedObject ob) {
        pntObject = ob;
    }


    private void reset0() {
        this.setPointedObject(null);
        setPntbond(null);
        this.pntSgroups = new Sgroup[0];

        if (sketchMode != null) {
            sketchMode.reset();
        }

        this.canMovCurfrag = false;
        this.canRotCurfrag = false;
        setMoveMode(0, false);
        this.jointAtom = null;
        this.dragged = false;
        setAtomSelectionMode(0);
        if (prevCurfrag != null) {
            // prevCurfrag is emptied, not dropped.
            prevCurfrag.clear();
        }
    }

    public void clearCurfrag() {
        curfrag.clear();
        this.flyingBondMol = null;
        clearIndexesToRot();
    }

    private void convertBoardMolecule() {
        // A reaction template dropped on a non-reaction document turns the main graph into a
        // reaction with the template's arrow.
        if (RxnMolecule.getReaction(piece) != null && RxnMolecule.getReaction(document.getMainMoleculeGraph()) == null) {
            final RxnMolecule board_rxn = RxnMolecule.getReaction(piece);
            final MoleculeGraph g = document.getMainMoleculeGraph();
            // For an RgMolecule, only its root is wrapped, so the R-group structure is kept. Other
            // graph types are left as they are.
            if (g instanceof RgMolecule) {
                RgMolecule rgm = (RgMolecule) g;
                rgm.setRoot(RxnMolecule.createReaction(rgm.getRoot(), board_rxn.getReactionArrow(), board_rxn.getReactionArrowType()));
            } else if (g instanceof Molecule) {
                RxnMolecule rxn = RxnMolecule.createReaction((Molecule) g, board_rxn.getReactionArrow(), board_rxn.getReactionArrowType());
                document.setMainMoleculeGraph(rxn);
            }
        }
    }

    void putPiece() {
        convertBoardMolecule();
        final Molecule graph = getMol();

        synchronized (graph.getLock()) {

            if (piece == null) {
                return;

            } else if (!piece.isEmpty()) {
                document.moveMainMoleculeGraphToFront();
            }
            // A template with S-group ligands is cloned again from the original and moved to the
            // pointer, instead of using the transformed piece.
            if (pieceOriginalObject != null && pieceOriginalObject.getSgroupLigands() != null) {
                piece = MoleculeSM.cloneMol(pieceOriginalObject);
                MoleculeSM.moveTo(getPointerPos(), piece);
                ColorSetUtil.copyDefaultSetColor(getDocument(), piece);
            }

            Molecule curFrag = MoleculeSM.cloneMol(piece);

            String state = curFrag.getProperty("sgroupState");
            // A sgroupState of "expand" expands the S-groups. Any other non-null value contracts
            // them.
            if (piece.isSgroup() && state != null) {
                if (state.equals("expand")) {
                    curFrag.expandSgroups();
                } else {
                    curFrag.contractSgroups();
                }
            }

            MDocument currfragdoc = curFrag.getDocument();
            if (currfragdoc == null) {
                currfragdoc = new MDocument(curFrag);
            }

            setCurfrag(currfragdoc);
            removeSuperfluousAttachmentPoints(curFrag);
            if (graph.getDocument() != null && curFrag.getDocument() != null) {
                ColorSetUtil.mergeSets(curFrag.getDocument(), graph.getDocument());
            }

            // The capture distances scale the 1.54 template bond length. For example, a stickdst
            // of 0.5 gives 0.77.
            final MolJoin actualCurfragJoin = new MolJoin(graph, curFrag, 1.54 * stickdst, 1.54 * mergedst,
                    jointAtom, painter.getRTransformRef());
            curfragJoin = actualCurfragJoin;
            MolAtom[] primary = (actualCurfragJoin != null) ? actualCurfragJoin.getPrimary() : null;
            boolean bber = false;
            boolean anyatom = piece.isAtom();
            if (anyatom) {
                MolAtom _a = piece.getAtom(0);
                int zn = _a.getAtno();
                // These atom numbers (138 only without an R-group attachment order) need a join
                // partner. With no primary pair, the placement is cancelled.
                bber = zn == 0 || zn == 209 || zn == 210 || (zn == 138 && _a.getRgroupAttachmentPointOrder() == -1);
                if (bber && primary == null) {
                    // nothing to join the placed atom to
                    this.bondrawMode = false;
                    clearCurfrag();
                    curfragJoin = null;
                    return;
                }
            }

            // With a primary pair, atom0 and atom1 are the joined atoms. Otherwise both are the
            // placed atom, or null when the piece is not an atom.
            MolAtom atom0 = !anyatom ? null : (primary != null ? primary[0] : curFrag.getAtom(0));
            MolAtom atom1 = !anyatom ? null : (primary != null ? primary[1] : curFrag.getAtom(0));

            int joinFlag = (piece.isAtom()) ? 9 : 1;
            MDocument parent = join(actualCurfragJoin, curfrag, joinFlag);

            if (parent != null) {
                parent.getMainMoleculeGraph();
                setCurfrag(parent);
                restoreNonReactionIfPossible();

                if (atom1 != null && isAttachmentPointChanged(atom1, atom0)) {
                    addRgroupAttachment(atom0);
                }
            } else {
                if (atom0 != null) {
                    atom0.valenceCheck();
                }
            }

            if (anyatom) {
                // Picks whichever atom of the pair ended up in the document after the join.
                MolAtom refAtom1 = document.getMainMoleculeGraph().contains(atom0) ? atom0 : atom1;

                if (refAtom1 != null && !bber) {
                    if (refAtom1.getBondCount() == 1) correctBondlen1(refAtom1);
                    else if (refAtom1.getBondCount() == 2) correctBondlen2(refAtom1);
                }

                PointedObject actualPO = this.getPointedObject();
                if (actualPO != null && actualPO instanceof AtomPO) {
                    MolAtom refAtom2 = ((AtomPO) actualPO).getAtom();
                    // If the pointed atom was merged away at the same location, the pointer is
                    // moved to the surviving atom.
                    if (refAtom2 != refAtom1 && refAtom2.getLocation().equals(refAtom1.getLocation())) {
                        actualPO = new AtomPO(refAtom1);
                        this.setPointedObject(actualPO);
                    }
                }

            }

            this.setMoveMode(0, false);
            if (primary != null) {
                Object[] o = calcRotGeom(this.curfrag);
                if (o.length > 1) {
                    boolean rotate3d = (graph.getDim() == 3 ||
                            painter.getRTransform().is3d()) ? true : false;
                    final MolAtom[] aa = (actualCurfragJoin != null) ?
                            actualCurfragJoin.getSecondary() : null;
                    // Two primary atoms, no secondary pair, 2D: rotation about primary[1]. 2D
                    // without a secondary pair: mode 1. 3D or a secondary pair: rotation about an
                    // axis.
                    if (primary.length == 2 && aa == null && rotate3d == false) {
                        this.setMoveMode(2, false); // rotation about a point
                    }
                    else if (rotate3d == false && aa == null) {
                        this.setMoveMode(1, false);
                    } else {
                        this.setMoveMode(3, false); // rotation about an axis
                        final MolAtom atom = primary[1];
                        rotO.x = atom.getX();
                        rotO.y = atom.getY();
                        rotO.z = atom.getZ();

                        // The axis runs from primary[1] to either a point derived from the
                        // fragment or the second secondary atom.
                        if (primary.length == 2 && aa == null) {
                            setRotAxisPoint(this.curfrag, primary[1]);
                            setActualRotate3dPhiX_Y(false);
                        } else if (primary.length == 2 && aa.length == 2) {
                            MolAtom axis = aa[1];
                            rotAxisPoint = new DPoint3(axis.getX(), axis.getY(), axis.getZ());
                            setActualRotate3dPhiX_Y(false);
                        }

                    }
                    // Mode 2 starts at zero angle, with primary[1] as both the centre and the
                    // joint atom.
                    if (moveMode == 2) {
                        rotMethod = 0;
                        final MolAtom atom = primary[1];
                        rotO.x = atom.getX();
                        rotO.y = atom.getY();
                        rotO.z = atom.getZ();
                        rotateZPhi = 0.0;
                        jointAtom = atom;
                    } else if (moveMode != 3) {
                        // Outside modes 2 and 3, the centre is calcRotGeom's first element, given
                        // as either a point or an atom.
                        if (o[0] instanceof DPoint3) {
                            final DPoint3 point = (DPoint3) o[0];
                            rotO.x = point.x;
                            rotO.y = point.y;
                            rotO.z = point.z;
                        } else if (o[0] instanceof MolAtom) {
                            MolAtom atom = (MolAtom) o[0];
                            rotO.x = atom.getX();
                            rotO.y = atom.getY();
                            rotO.z = atom.getZ();
                        }
                    }
                    // calcRotGeom's second element holds the fragment radius as a Double.
                    this.curfragR = ((Double) o[1]).doubleValue();
                }
            }

        }
    }

    private boolean isAttachmentPointChanged(MolAtom curhitatom, MolAtom hb) {
        // Because && binds tighter than ||, this is true either for atno 134 whose R-group matches
        // that of hb, or for atno 138 whose attachment point order is still unset (-1).
        return curhitatom.getAtno() == 134 && rgroupIdOf(hb) == curhitatom.getRgroup() || 
        (curhitatom.getRgroupAttachmentPointOrder() == -1 && curhitatom.getAtno() == 138);
    }

    private void removeSuperfluousAttachmentPoints(MoleculeGraph mg) {
        // check attachment points if they are still necessary
		MoleculeGraph mergedMol = mg.getGraphUnion();
        Molecule actMol = mg instanceof Molecule ? (Molecule) mg : null;
        RgMolecule rgMol = mg instanceof RgMolecule ? (RgMolecule) mg : null;
        for (int i = 0; i < mergedMol.getAtomCount(); ++i) {
            MolAtom ma = mergedMol.getAtom (i);
            // Any atom with a nonzero attach value that lies in no Sgroup has it reset to 0 and
            // its valence rechecked. When mg is not a Molecule there is no Sgroup lookup, so every
            // such atom is reset.
            if (ma.getAttach() != 0) {
                boolean inRgroup = rgMol != null? rgMol.rgroupIndexOf(ma) >= 0 : false;
                boolean inSgroup = actMol != null? actMol.findSgroupContaining(ma) != null : false;
                if (!inSgroup) {
                    ma.setAttach(0);
                    ma.valenceCheck();
                }
            }
        }
    }

	/*
	 * sets ma's coordinate of ma connecting only one atom to a good ligand
	 * length
	 */
	private void correctBondlen1(MolAtom ma) {
		// The atom must have at least one bond of nonzero length, and only bond 0 is used. The
		// atom slides along that bond until it sits at the desired length from its neighbour. For
		// example, desired 1.54 over current 3.08 gives a factor of 0.5, so (3.08,0,0) with the
		// neighbour at the origin moves to (1.54,0,0).
		MolBond bond = ma.getBond(0);
		MolAtom fma = bond.getOtherAtom(ma);

		if (fma != null) {
			double fldist = getMol().getDesiredLength(bond) / bond.getLength();

			ma.setXYZ(
					fma.getX() + ((ma.getX() - fma.getX()) * fldist),
					fma.getY() + ((ma.getY() - fma.getY()) * fldist),
					fma.getZ() + ((ma.getZ() - fma.getZ()) * fldist));
		}
	}

	private void correctBondlen2(MolAtom ma) {
	}

	public void setPaintOnlyShowMolecule(boolean paintOnlyShowMolecule) {
		this.paintOnlyShowMolecule = paintOnlyShowMolecule;
	}

	public void showPossibleMolecule(Molecule showmol, boolean dragged) {
		showPossibleMolecule(showmol, dragged, false);
	}

	public void showPossibleMolecule(Molecule showmol, boolean dragged, boolean forcemol) {
		// The rotation only runs when the pointer is over an atom, and forcemol skips it. It turns
		// about z around atom 0, so the free atom keeps its place.
		if (pntObject instanceof AtomPO && !forcemol) {
			MolAtom pointedatom = ((AtomPO) pntObject).getAtom();
			MolAtom freeatom = showmol.getAtom(0);
			DPoint3 freeatoma = freeatom.getLocation();

			// angle of rotation between pointed atom and free atom
			double theta = getInitialRotationAngle(pointedatom, freeatom);

			CTransform3D transf = new CTransform3D();
			transf.setRotation(0.0, 0.0, 1.0, theta);
			transf.setRotationCenter(freeatoma);
			showmol.transform(transf);
		}
		this.dragged = dragged;
		paintOnlyShowMolecule = dragged;
		showMolecule = showmol;
		// The current piece is saved so the end of the drawing can put it back at the pointer.
		atomBranchPiece = getPiece();
	}

	/** Rotates the shown molecule towards the pointer.
	 * @param mode if bit 1 is set, the rotation angle is not rounded to 15 degrees
	 * */
	public boolean beginPossibleMoleculeDrawing(int mode) {
		DPoint3 pos = getPointerPos();

		if (showMolecule != null) {
			dragged = true;
			paintOnlyShowMolecule = false;

			DPoint3[] freeatoma = getPointsForRotationAngle();

			// The view rotation is centred on the free atom, so the angles below are measured as
			// seen on screen without moving the pivot.
			CTransform3D transf0 = painter.getRTransform();
			CTransform3D transf1 = new CTransform3D();
			transf1.setTranslation(- freeatoma[0].x, -freeatoma[0].y, -freeatoma[0].z);
			transf0.setTranslation(freeatoma[0]);
			transf0.mul(transf1);

			transf0.transform(pos);

			transf0.transform(freeatoma[0]);
			transf0.transform(freeatoma[1]);

			// angle of rotation between pointed atom and free atom
			double ptrtheta =
					pos.angle2D(freeatoma[0].x, freeatoma[0].y);

			double stheta =
					freeatoma[1].angle2D(freeatoma[0].x, freeatoma[0].y);

			CTransform3D transf = new CTransform3D();
			// Example of the rounding: a 0.30 rad difference divided by PI/12 (0.2618) is 1.15,
			// which rounds to 1, giving a 15 degree turn.
			if ((mode & 1) != 0) {
				transf.setRotation(0.0, 0.0, 1.0, ptrtheta - stheta);
			} else {
				double roundAngle = Math.PI / 12; //15 deg
				transf.setRotation(0.0, 0.0, 1.0, roundAngle * Math.round((ptrtheta - stheta)/roundAngle));
			}

			transf.setRotationCenter(freeatoma[0]); // this is in rotated coordinate system!

			// The z rotation from the view frame is wrapped between the inverse and forward view
			// transforms, so it acts on model coordinates.
			transf0 = painter.getInvRTransform();
			transf0.mul(transf);
			transf0.mul(painter.getRTransformRef());

			transf0.setRotationCenter(freeatoma[0]);
			showMolecule.transform( transf0 );

			return true;
		} else {
			return false;
		}

	}

	private DPoint3[] getPointsForRotationAngle() {
		DPoint3[] freeatoma = new DPoint3[2];
		// Atoms 0 and 1 are the pivot and the direction point, so at least two atoms are needed
		// unless the contracted-Sgroup case below applies.
		Molecule _showMolecule = showMolecule.cloneMolecule();
		MolAtom freeatom = _showMolecule.getAtom(0);
		MolAtom ligand = _showMolecule.getAtom(1);
		if (_showMolecule.getSgroupCount() > 0) {
			int N_fatoms = _showMolecule.getSgroup(0).getAtomCount();
			// An Sgroup holding every atom of its parent is taken as contracted. The pivot becomes
			// its first free attach atom and that atom's first ligand, so at least one such atom
			// must exist.
			if (_showMolecule.getSgroup(0).getParentMolecule().getAtomCount() == N_fatoms) {
				//Contracted Sgroups have only one atom in their Molecule object.
				// so this must be a contracted Sgroup
				// NOTEME: get the appropriate
				// attachement atom instead if there are more of them!
				MolAtom expLigands[] = ((SuperatomSgroup)_showMolecule.getSgroup(0)).getFreeLegalAttachAtoms();
				freeatom = expLigands[0];
				ligand = freeatom.getLigand(0);
			}
		}
		freeatoma[0] = freeatom.getLocation();
		freeatoma[1] = ligand.getLocation();
		return freeatoma;
	}

	/** Finishes drawing of the shown molecule by joining it to the edited molecule.
	 * @return  2 if the shown molecule was joined, 0 if there was no shown molecule */
	public int endShowMoleculeDrawing() {
		// Even with nothing shown, a saved piece is still restored at the pointer.
		if (showMolecule == null) {
			if (atomBranchPiece != null) {
				atomBranchPiece.moveTo(getPointerPos());
				setPiece0 (atomBranchPiece, null);
				atomBranchPiece = null;
			}
			return 0;
		}

		// join fieldunits
		double stickdst = this.stickdst * 1.54;
		double mergedst = this.mergedst * 1.54;
		Molecule cmol = getMol();
		synchronized(cmol.getLock()){
			CTransform3D transf = painter.getRTransformRef();
			int joinLogic = 5;
			if (showMolecule.getSgroupCount() > 0) {
				// if the molecule we draw is a contracted Sgroup, we have to handle it specially
				if (((SuperatomSgroup)showMolecule.getSgroup(0)).isExpanded()) {
					PointedObject top = getPointedObject();
					MolAtom pointedatom = top instanceof AtomPO ? ((AtomPO) top).getAtom() : null;
					if (pointedatom != null && pointedatom.getBondCount() == 1) {

						if (!dragged) {
							showMolecule.contractSgroups();
							DPoint3 location = new DPoint3();
							// Only when the pointed atom has exactly one bond is the contracted
							// group centred and placed on that atom.
							showMolecule.calcCenter(location);
							showMolecule.setLocation(location);
							showMolecule.moveTo(pointedatom.getLocation());
							MolJoin mjfrag = new MolJoin(cmol, showMolecule, stickdst, mergedst, null, transf);
							mjfrag.join(showMolecule, joinLogic);
							SuperatomSgroup rgroup = (SuperatomSgroup)cmol.getSgroup(cmol.getSgroupCount()-1);
							rgroup.expand(0);
						} else {

							// After a drag, coordinates are saved before contraction and restored
							// onto the expanded group, so the user's rotation survives the join.
							double[] savedCoords = CleanUtil.createSavedCoordsArray(showMolecule);
							CleanUtil.saveCoords(showMolecule, savedCoords);

							showMolecule.contractSgroups();
							DPoint3 location = new DPoint3();
							showMolecule.calcCenter(location);
							showMolecule.setLocation(location);
							showMolecule.moveTo(pointedatom.getLocation());

							MolJoin mjfrag = new MolJoin(cmol, showMolecule, stickdst, mergedst, null, transf);
							mjfrag.join(showMolecule, joinLogic);
							int index = cmol.getSgroupCount();
							SuperatomSgroup rgroup = (SuperatomSgroup)cmol.getSgroup(index-1);
							rgroup.expand(0);

							CleanUtil.restoreCoords(cmol.getSgroup(index-1).getSgroupGraph(), savedCoords);
						}
					} else {
						showMolecule.contractSgroups();
						MolJoin mjfrag = new MolJoin(cmol, showMolecule, stickdst, mergedst, null, transf);
						mjfrag.join(showMolecule, joinLogic);

						SuperatomSgroup rgroup = (SuperatomSgroup)cmol.getSgroup(cmol.getSgroupCount()-1);
						rgroup.expand(0);
					}
				} else {
					MolJoin mjfrag = new MolJoin(cmol, showMolecule, stickdst, mergedst, null, transf);
					mjfrag.join(showMolecule, joinLogic);
				}

			} else {
				MolJoin mjfrag = new MolJoin(cmol, showMolecule, stickdst, mergedst, null, transf);
				mjfrag.join(showMolecule, joinLogic);
			}
		}

		// Return piece to original, and clean its original object
		if (atomBranchPiece != null) {
			atomBranchPiece.moveTo(getPointerPos());
			setPiece0 (atomBranchPiece, null);
			atomBranchPiece = null;
		}

		// This reset makes isShowMoleculeSet false again.
		dragged = false;
		showMolecule = null;

		return 2;
	}

	/** Clear show molecule.
	 */
	public void clearShowMolecule() {
		showMolecule = null;
	}

	public boolean isShowMoleculeSet() {
		return showMolecule != null;
	}

	/** Invoked when the mouse button is pressed on a bond or atom in bond drawing mode.
	 */
	void beginBondDrawing(MolAtom hb, MolAtom hwa) {
		beginBondDrawing(hb, hwa, null);
	}

	/** Invoked when the mouse button is pressed on a bond or atom in bond drawing mode.
	 */
	void beginBondDrawing(Molecule pieceMol) {
		beginBondDrawing(pieceMol.getAtom(0), pieceMol.getAtom(1), pieceMol);
	}

	/** Invoked when the mouse button is pressed on a bond or atom in bond drawing mode.
	 * @param pieceMol   New bond piece (shallow copy). Null if the bond given in piece
	 *                   should be displayed.
	 */
	private void beginBondDrawing(MolAtom hb, MolAtom hwa, Molecule pieceMol) {
		// piece must already hold a bond. An atno of 0 is looked up as 6 for the desired length.
		Molecule cmol = getMol();
		MolBond bond = piece.getBond(0);
		int atno = hwa.getAtno();

		if (atno == 0) {
			atno = 6;
		}

		PointedObject top = pntObject;

		if (top != null && top instanceof AtomPO) {
			MolAtom pointedatom = ((AtomPO) top).getAtom();
			hb.setLocation(pointedatom.getLocation());
			thisBondlen = cmol.getDesiredLength(pointedatom.getAtno(), atno, bond.getType());
		} else {
			thisBondlen = cmol.getDesiredLength(6, atno,  bond.getType());
		}

		if (pieceMol == null) {
			pieceMol = BondSM.createMolFromBond(bond, hb, hwa);
		}

		// curfrag follows the pointer exactly. flyingBondMol is a separate copy that gets the
		// regularized length and angle.
		setCurfrag( new MDocument(pieceMol)); // current fragment in rubber-band mode
		flyingBondMol = pieceMol.cloneMolecule();
		bondrawMode = true;
		doBondDrawing(0);
	}

	/** Moves the dragged atom of the flying bond to the pointer and regularizes the bond;
	 *  unless bit 1 of mode is set, the bond angle is rounded to 15 degrees.
	 *  @return whether the pointer has moved
	 */
	boolean doBondDrawing(int mode) {
		// Atom 1 tracks the pointer and atom 0 of the flying copy is the fixed start. The angle is
		// measured in the view frame.
		MolAtom dragatom = curfrag.getMainMoleculeGraph().getAtom(1);
		dragatom.setLocation(getPointerPos());
		MolAtom mdnoatom = flyingBondMol.getAtom(0);
		DPoint3 l1 = dragatom.getLocation(); // current location
		DPoint3 l2 = mdnoatom.getLocation();   // location of mdnoatom

		if (mdnoatom.isPseudo()) {
			dragatom.setAliasstr(mdnoatom.getAliasstr());
		}

		DPoint3 transf[] = new DPoint3[2];
		transf[0] = l1;
		transf[1] = l2;

		CTransform3D transform = painter.getRTransformRef();
		transform.transform(transf[0]);
		transform.transform(transf[1]);

		double bondAngle = 0;
		double dx = transf[0].x - transf[1].x;
		double dy = transf[0].y - transf[1].y;

		// When there is no displacement the angle stays 0.
		if (dx != 0 || dy != 0)
			bondAngle = Math.atan2(dy, dx);

		double rotationStep = Math.PI / 12; //15 deg
		if ((mode & 1) != 0) {
			regularize(mdnoatom, flyingBondMol.getAtom(1), thisBondlen, bondAngle);
		} else {
			// For example, 50 degrees gives 50/15 = 3.33, which rounds to 3, so the bond is drawn
			// at 45 degrees.
			regularize(mdnoatom, flyingBondMol.getAtom(1), thisBondlen, rotationStep * Math.round(bondAngle / rotationStep));
		}
        return ptrX != prevPtrX || ptrY != prevPtrY;
	}

	public boolean endBondOrChainDrawing() {
	    boolean changed = false;
		// join fieldunits
		double stickdst = this.stickdst * 1.54;
		double mergedst = this.mergedst * 1.54;
		Molecule cmol = getMol();
        synchronized(cmol.getLock()){
            MoleculeGraph bmol = curfrag.getMainMoleculeGraph();
            CTransform3D transf = painter.getRTransformRef();
            MolJoin mjfrag = new MolJoin(cmol, bmol, stickdst, mergedst, jointAtom, transf, 0);
            MolJoin mjnewfrag = new MolJoin(cmol, flyingBondMol, stickdst, mergedst, jointAtom, transf, 0);

            MolAtom[] prim = mjfrag.getPrimary();
            MolAtom[] primnew = mjnewfrag.getPrimary();

            MolAtom[] atoms = bmol.getAtomArray();
            
            MolAtom fatom1 = atoms[0];
            MolAtom fatom2 = atoms[1];
            
            // Primary entries come in pairs, and odd entries are compared with fragment atoms.
            // With no primary atoms, or when the second entry is the rubber-band start atom, the
            // regularized flying bond is joined instead.
            if (prim == null || (prim.length == 2 && prim[1] == fatom1)) {
            		setCurfrag( new MDocument(flyingBondMol)); 
            		bmol = flyingBondMol;
            		mjfrag = mjnewfrag;
            		prim = primnew;
            }
            checkRgroupAttachmentpoints(cmol);
            // This early return skips the cleanup after the lock block, so bondrawMode, curfrag
            // and the saved piece stay as they are.
            if (prim != null && prim.length > 2 && !MolJoin.canBeBound(prim[2])) {
                return false;
            }
            atoms = bmol.getAtomArray();
            
            MolBond fbond = bmol.getBond(0);
            MolAtom Mforbatom = fbond.getAtom1();
            MolAtom Mforfatom = fbond.getAtom2();
            
            // check if new bond is long enough
            DPoint3 l1 = Mforbatom.getLocation();
            DPoint3 l2 = Mforfatom.getLocation();
            transf.transform(l1);
            transf.transform(l2);
            double l1l2dist = l1.distance(l2);        // bondlength
            double de = ptrX - l1.x;
            double fe = ptrY - l1.y;
            double edst = de * de + fe * fe;
            int primCount = prim != null ? prim.length / 2 : 0;
            // The bond is terminal when its end atom appears as a fragment atom in the first or
            // second primary pair.
            boolean terminal = primCount != 0 
            && (prim[1] == Mforfatom || (primCount == 2 && prim[3] == Mforfatom));

            // Nothing is added on a drag whose pointer ends near the start, that is, squared
            // distance at most a quarter of the screen bond length. For a 40 px bond the pointer
            // must be within about 3.2 px.
            if (!(edst <= 0.25 * l1l2dist && dragged)) {
                if (primCount == 0) {
                    if (Mforbatom.getAtno() == 0) {
                        Mforbatom.setAtno(6);
                    }
                    if (Mforfatom.getAtno() == 0) {
                        Mforfatom.setAtno(6);
                        PointedObject po = pntObject;
                        // Set a default direction of bonding if the drop was close and not on an atom
                        if (edst < stickdst * stickdst && (po == null || !(po instanceof AtomPO))) {
                            // This turns the free end 30 degrees from the axis. For a length of 1,
                            // x shifts by -(1-0.866) = -0.134 and y by +0.5, and the inverse view
                            // transform returns the point to model coordinates.
                            l2.x -= l1l2dist - Math.cos(30*Math.PI/180.0) * l1l2dist;
                            l2.y += Math.sin(30*Math.PI/180.0) * l1l2dist;
                            painter.getInvRTransformRef().transform(l2);
                            Mforfatom.setLocation(l2);
                        }
                    }
                } else {
                    if (prim[1] != Mforbatom && (primCount == 1 || prim[3] != Mforbatom)) {
                        if (Mforbatom.getAtno() == 0) {
                            Mforbatom.setAtno(6);
                        }
                    }
                    if (!terminal && Mforfatom.getAtno() == 0) {
                        Mforfatom.setAtno(6);
                    }
                }
                // In a chain every atom after the first that still has atno 0 gets 6.
                if (atoms.length > 2) {
                    for (int i = 1; i < atoms.length; i++) {
                        if (atoms[i].getAtno() == 0) {
                            atoms[i].setAtno(6);
                        }
                    }
                }

                boolean crounded = true;
                MolBond[] crs = mjfrag.getCorrupt();

                // If the join reports the new bond itself as corrupt, no join happens.
                if (crs != null) {
                    for (int i = 0; i < crs.length; i++) {
                        if (crs[i] == fbond) {
                            crounded = false;

                            break;
                        }
                    }
                }

                // join
                if (crounded && l1l2dist > stickdst) {
                    MDocument mret = join(mjfrag, curfrag, 4);

                    if (mret != null) {
                        setCurfrag(mret);
                    }
                    restoreNonReactionIfPossible();

                    for (int i = 0; i < atoms.length; i++) {
                        atoms [i].valenceCheck();
                    }

                    // An unjoined start atom left at Z 0 takes the Z of a joined end atom.
                    if (!mjfrag.isJoin(Mforbatom) && Mforbatom.getZ() == 0.0) {
                        if (mjfrag.isJoin(Mforfatom)) {
                            Mforbatom.setZ(Mforfatom.getZ());
                        }
                    }
                    if (prim != null) {
                        for (int i = 0; i < prim.length; i++) {
                            MolAtom primAtom = prim[i];
                            
                            // Existing atoms reached by the join lose their implicit hydrogen
                            // count and are revalidated.
                            if (primAtom != Mforbatom && primAtom != Mforfatom && primAtom.getParent() != bmol) {
                            		//changing an ligand of a chain - delete implicit hcount   
                                primAtom.setImplicitHcount(0);
                                primAtom.valenceCheck();
                            }
                        }
                    }
                    ungroupSgroupOf(fbond);
                    changed = true;
                }
            }
            	if (cmol.getDim() < 3 && isTransform3D()) {
            		cmol.setDim(3);
            	}
            
		}
        if (changed) {
            historize();
        }
        pntAB(false);
        clearCurfrag();
        curfragJoin = null;
        setPntbond(null);
        
        bondrawMode = false;
        if (atomBranchPiece != null) {
			atomBranchPiece.moveTo(getPointerPos());
			setPiece0 (atomBranchPiece, null);
			atomBranchPiece = null;
		}
        
        return changed;
    }

    private void checkRgroupAttachmentpoints(MoleculeGraph cmol) {
        if (flyingBondMol == null) {
            return;
        }
        // New order numbers continue after the current maximum. With a maximum of 2, two unset
        // atoms get 3 and 4.
        int maxRgroupAttachmentPointOrder = cmol.getMaxRgroupAttachmentPointOrder();
        for (MolAtom ma : flyingBondMol.getAtomArray()) {
            if (ma.getAtno() == 138 && ma.getRgroupAttachmentPointOrder() == -1) {
                ma.setRgroupAttachmentPointOrder(maxRgroupAttachmentPointOrder + 1);
                maxRgroupAttachmentPointOrder++;
            }
        }
    }

    void beginChainDrawing(MolAtom sfa) {
		PointedObject top = pntObject;
		// The clone is taken before sfa moves onto the pointed atom.
		MolAtom fatom1 = (MolAtom) sfa.clone();
		if (top != null && top instanceof AtomPO) {
			MolAtom pointedatom = ((AtomPO) top).getAtom();
			sfa.setLocation(pointedatom.getLocation());
		}
		thisBondlen = 1.54;
		Molecule pieceMol = BondSM.createBondMol(1, sfa, fatom1);
		setCurfrag(new MDocument(pieceMol)); // current fragment in rubber-band mode
		flyingBondMol = pieceMol.cloneMolecule();
		bondrawMode = true;
		doChainDrawing();
	}

	/**
	 * Regenerates the chain towards the pointer and updates the flying copy of it.
	 * @return whether the pointer has moved
	 */
	boolean doChainDrawing() {
		DPoint3 locationToDraw = getPointerPos();
		Molecule chainMol = (Molecule)curfrag.getMainMoleculeGraph();
		int oldAtomCount = chainMol.getAtomCount();
		ChainSM.regenerateChain(chainMol, locationToDraw, painter.getRTransformRef(), painter.getInvRTransformRef() );
		// With an unchanged atom count only coordinates are copied, which assumes the flying copy
		// has the same atoms. Otherwise it is recloned.
		if (chainMol.getAtomCount() == oldAtomCount) {
			for (int i = 0; i < oldAtomCount; i++) {
				DPoint3 newCoords = chainMol.getAtom(i).getLocation();
				flyingBondMol.getAtom(i).setLocation(newCoords);
			}
		} else {
			flyingBondMol = chainMol.cloneMolecule();
		}
		return ptrX != prevPtrX || ptrY != prevPtrY;
	}

	public int endArrowDrawing(MRArrow arrow, DPoint3 spoint, DPoint3 epoint) {
		MoleculeGraph mol_ = getDocument().getMainMoleculeGraph();
        RxnMolecule rxnmol = null;
        DPoint3[] pnts = {spoint, epoint};
		// An R-group root that is already a reaction is rebuilt in place. Any other root is
		// wrapped in a new reaction that becomes the root.
		if (mol_ instanceof RgMolecule) {
            RgMolecule rgMol = (RgMolecule)mol_;
            if (rgMol.getRoot() instanceof RxnMolecule) {
                rxnmol = (RxnMolecule)rgMol.getRoot();
                rxnmol.rebuildStructures(pnts, rxnmol.getReactionArrowType());
            } else {
                rxnmol = RxnMolecule.createReaction(mol_ instanceof RgMolecule ? ((RgMolecule)mol_).getRoot() : mol_, pnts);
                rxnmol.setReactionArrow(arrow);
                rgMol.setRoot(rxnmol);
            }
		} else if (mol_ instanceof RxnMolecule) {
            rxnmol = (RxnMolecule)mol_;
			// In this branch and the next, sketchMode must be an ArrowSM.Reaction, or the cast
			// throws.
			rxnmol.rebuildStructures(pnts, ((ArrowSM.Reaction)sketchMode).getType());
		} else {
			rxnmol = RxnMolecule.createReaction(mol_, pnts);
			rxnmol.setReactionArrow(arrow);
			rxnmol.setReactionArrowType(((ArrowSM.Reaction)sketchMode).getType());
			document.setMainMoleculeGraph(rxnmol);
		}
				
		return 2;
	}

    public boolean canArrangeCrossingBond(MolBond bond, int arrangeMode) {
        // Only 2D molecules are checked. Front looks at bonds after this one in bond order and
        // back at bonds before it. If the bond is not in the graph (index -1), front scans every
        // bond and back scans none.
        if (getMolDim() == 2) {
            MoleculeGraph mg = getMol().getGraphUnion();
            if (arrangeMode == ARRANGE_FRONT) {
                return hasCrossing(bond, mg, mg.indexOf(bond) + 1, mg.getBondCount());
            } else if (arrangeMode == ARRANGE_BACK) {
                return hasCrossing(bond, mg, 0, mg.indexOf(bond));
            }
        }
        return false;
    }

    private static boolean hasCrossing(MolBond bond, MoleculeGraph mg, int start, int end) {
        for (int i = start, n = mg.getBondCount(); i < end; ++i) {
            if (MolPainter.crossing(mg, bond, mg.getBond(i)) != null) {
                return true;
            }
        }
        return false;
    }

    public void arrangeCrossingBond(MolBond b, int arrangeMode) {
        MoleculeUtil.arrangeCrossingBonds(b, getMol(), arrangeMode == ARRANGE_FRONT);
        historize();
    }

    /**
     * This method accepts mouse coordinate. Finds the pointed object
     * on it. Accepts the pointed object and sets selectedobject there.
     * @param group true to check whether the pointer is over a movable
     *        or rotatable fragment, false otherwise
     * @return true if the pointed object is changed
     */
    public boolean pntAB(boolean group) {
        Molecule mol = getMol();
        // The same pick radius, stickdst times 1.54, is used by findObjectAt, findPointAt and
        // findSgroupAt; changing one alone makes the hit tests disagree.
        double groundRadius = stickdst * 1.54;
        boolean changed = false;

        // findSgroupAt takes this same lock again, which Java monitors allow on the same thread.
        synchronized (mol.getLock()) {
            // The old values are captured so the result also reports a change of rotation state,
            // rotation origin, radius or Sgroup count, not only of the pointed object.
            boolean rot_old = canRotCurfrag;
            boolean mov_old = canMovCurfrag;
            double rotateZPhi_old = rotateZPhi;
            double curfragR_old = curfragR;
            double rotO_old_x = rotO.x;
            double rotO_old_y = rotO.y;
            double rotO_old_z = rotO.z;
            PointedObject oldPntObject = pntObject;
            int pntSgroupsL = pntSgroups.length;
            MolAtom atom1 = null;
            MolBond bond = null; MolAtom M[] = null;
            MObject pointedMObject = null;
            MObject containerMObject = null;

            setPointedObject(null);
            document.unhighlightAll();
            MolAtom freejump = null;
            Sgroup pntSgroup = null;
            canMovCurfrag = canRotCurfrag = false;
            SelectUtil selectUtil = sketchMode.getSelectUtil();
            boolean isSelecting = (selectUtil != null ? selectUtil.isSelecting() : false);

            // While moving or selecting no hit test runs, so every candidate stays null and the
            // pointed object ends up cleared.
            if (moveMode == 0 && !isSelecting) {
                CTransform3D tr = painter.getRTransformRef();

                if (sketchMode.canPointToAtom()) {
                    MolAtom[] activePointableAtoms = sketchMode.getPointableAtoms(mol);
                    atom1 = MolJoin.findNearAtom(activePointableAtoms, ptrX,
                                                 ptrY, groundRadius, true,
                                                 tr);
                    freejump = MolJoin.findNearAtom(activePointableAtoms, ptrX,
                                                    ptrY, groundRadius, false,
                                                    tr);
                }

                // An atom found with the false flag stops the bond, atom-pair and fragment checks;
                // one found only with the true flag still lets a pair win.
                if (freejump == null) {

                    // only when we don't point to atom we want to point to bond
                    if(atom1 == null) {
                        if (sketchMode.canPointToBond()) {
                            bond = MolJoin.findNearBond(
                                    sketchMode.getPointableBonds(mol), ptrX,
                                    ptrY, groundRadius, tr);
                        }
                    }

                    if (bond == null && sketchMode.canPointToAtomPair()) {
                        MolAtom[][] pp = sketchMode.getPointableAtomPairs(mol);
                        double minDstRatioToBondPnt = sketchMode.getPointedAtomPairMinDstRatio2();
                        MolAtom[] md_M = MolJoin.findNearAtomPair(pp, ptrX,
                                                                  ptrY,
                                                                  groundRadius,
                                                                  minDstRatioToBondPnt,
                                                                  tr);
                        // a found atom pair takes precedence over the pointed atom
                        if (atom1 == null || (atom1 != null && md_M != null)) {
                            // With no pointed atom, M takes md_M even when it is null; with a
                            // pointed atom, only a found pair replaces it, and freejump is cleared
                            // as well.
                            atom1 = freejump = null;
                            M = md_M;
                        }
                    }

                    if (group && (atom1 == null && !dragged)) {
                        // is it rotate geometry
                        Object[] o = calcRotGeom(selectionDoc);

                        if (o != null && o.length == 2) {
                            rotateZPhi = 0;

                            // With a fixed axis rotO and jointAtom keep their values, while the
                            // thresholds below still use the current pointer distance from rotO.
                            if (o[0] instanceof DPoint3 && !isAxisSet) {
                                DPoint3 p1 = (DPoint3) o[0];
                                rotO.x = p1.x;
                                rotO.y = p1.y;
                                rotO.z = p1.z;
                                jointAtom = null;
                            } else if (o[0] instanceof MolAtom && !isAxisSet) {
                                MolAtom ma = (MolAtom) o[0];
                                rotO.x = ma.getX();
                                rotO.y = ma.getY();
                                rotO.z = ma.getZ();
                                jointAtom = ma;
                            }
                            
                            double dx = ptrX - rotO.x;
                            double dy = ptrY - rotO.y;
                            double dst = Math.sqrt(dx * dx + dy * dy);
                            double area = (Double)o[1];
                            curfragR = Math.sqrt(area);

                            // calculate cleanup, rotate mode
                            if (getTheSelectedMTextBox() == null) {
                                // The thresholds compare a screen distance with the area value
                                // itself, while curfragR holds its square root: with area 4 the
                                // fragment moves for dst below 2, rotates for dst from 2 up to 4,
                                // and curfragR becomes 2.
                                canMovCurfrag = dst < 0.5 * area;
                                canRotCurfrag = 
                                    dst < area &&
                                    !canMovCurfrag &&
                                    canTransformStructure();
                            }

                            // A fragment move or rotation overrides every atom, bond, pair and
                            // Sgroup candidate, and the Sgroup search below is skipped.
                            if (canRotCurfrag || canMovCurfrag) {
                                pntSgroup = null;
                                bond = null;
                                atom1 = freejump = null;
                                M = null;
                            }
                            // end cleanup, rotate mode
                        }
                    }
                }
                
                MObject focus = document.getFocus();
                
                // MObjects are pointable only when nothing has focus or the focused object is
                // selected.
                if (sketchMode.canPointToMObject() &&
                    (focus == null || focus.isSelected())) {
                    
                    // If an object is pointed
                    double[] dist = new double[1];
                    if ((pointedMObject = findObjectAt(ptrX, ptrY, dist)) != null) {
                        // A minimum distance of exactly 0 skips the point lookup and leaves
                        // changed untouched, so the object is pointed as a whole.
                        if (dist[0] != 0) {
                            // If the object's point is pointed
                            MObject pointedObjPoint = findPointAt(pointedMObject, ptrX, ptrY);
                            
                            if (pointedObjPoint != null && pointedObjPoint.isTransformable()) {
                                containerMObject = pointedMObject;
                                pointedMObject = pointedObjPoint;
                            }
                            changed = true;
                        }
                    }
                    
                    // Get the rounded rectangles which pointer is inside.
                    List<MObject> rrList = findRoundedRectanglesPointerIn(ptrX, ptrY);
                    
                    if (!rrList.isEmpty()) {
                        // Walking rrList backwards checks rrList[0], the last rounded rectangle in
                        // document order, last, so its hit point overrides earlier rectangles and
                        // the object found above. Being inside any rectangle marks the state
                        // changed even when none of its points is hit.
                        for (int i = rrList.size() - 1; i >= 0; i--) {
                            MObject obj = rrList.get(i);
                            
                            if (obj != null) {
                                MObject constainerPoint = findPointAt(obj, ptrX, ptrY);
                                
                                if (constainerPoint != null && constainerPoint.isTransformable()) {
                                    containerMObject = obj;
                                    pointedMObject = constainerPoint;
                                }
                                changed = true;
                            }
                        }
                    }
                }

                // find sgroups only if there is no fragment rotation or move
                if (sketchMode.canPointToSgroup() && !canRotCurfrag && !canMovCurfrag) {
                    pntSgroup = findSgroupAt(ptrX, ptrY);
                }
            }

            // jointAtom survives only while a rotation is offered or in move mode 2.
            if (!canRotCurfrag && moveMode != 2) {
                jointAtom = null;
            }

            // a pointed bracket wins over the bond and the sgroup
            if (pointedMObject != null && bond != null) {
                // A bracket, or a point of one, takes over from a bond and drops any Sgroup; atom
                // and atom-pair candidates are unaffected.
                if (pointedMObject instanceof MBracket ||
                    containerMObject instanceof MBracket) {

                    bond = null;
                    pntSgroup = null;
                }
            }

            PointedObject newPntObject = null;

            // Precedence is atom, bond, atom pair, Sgroup, then MObject; an earlier candidate
            // hides every later one, with no distance comparison between kinds.
            if (atom1 != null) {
                newPntObject = new AtomPO(atom1);
            } else if (bond != null) {
                newPntObject = new BondPO(bond);
            } else if (M != null) {
                newPntObject = new AtomPairPO(M,
                                              sketchMode.getAtomPairLocationWeights());
            } else if (pntSgroup != null) { // point to sgroup only if no frag rot....
                newPntObject = new SgroupPO(pntSgroup);
                
                if (isDataSgroupLabelPointed) {
                    ((SgroupPO) newPntObject).isDataLabelPointed = true;
                }
            } else if (pointedMObject != null) {
                newPntObject = createMObjectPO(pointedMObject);
                
                document.highlight(pointedMObject);
                
                if (containerMObject != null) {
                    // For a reaction arrow's midpoint the container becomes the pointed object;
                    // the point and the container are highlighted either way.
                    if (isReactionArrowMidPoint(pointedMObject)) {
                        newPntObject = createMObjectPO(containerMObject);
                    }
                    document.highlight(containerMObject);
                }
            }

            // Changed if:
            // - New pointed object is not null, but old pointed object was null
            // - Old pointed object is not null, but the new one is null or different
            // - The saved param values were changed 
            if ((oldPntObject == null && newPntObject != null)
                    || (oldPntObject != null && (newPntObject == null || 
                            oldPntObject.getContainedObject() 
                            != newPntObject.getContainedObject())) 
                    || (pntSgroupsL != pntSgroups.length
                            || rot_old != canRotCurfrag
                            || mov_old != canMovCurfrag || 
                            rotateZPhi_old != rotateZPhi
                            || rotO_old_x != rotO.x
                            || rotO_old_y != rotO.y
                            || rotO_old_z != rotO.z 
                            || curfragR_old != curfragR)) {

                // Pointed objects are compared by identity of their contained object, so a new PO
                // wrapping the same atom is not a change.
                changed = true;
            }
            
            setPointedObject(newPntObject);
            // The pointed bond is set only for a BondPO and cleared otherwise.
            setPntbond(newPntObject != null && newPntObject instanceof BondPO ?
                                bond : null);
        }

        return changed;
    }

    private MObjectPO createMObjectPO(MObject mObj) {
        return new MObjectPO(mObj);
    }

    public void setFreePieceMap() {
        // sketchMode must be an AtomSM here; the same map, 0 when none is free, goes on the piece,
        // its original and the sketch mode's atom.
        int am = findFreeAtomMap();
        piece.getAtom(0).setAtomMap(am);
        pieceOriginalObject.getAtom(0).setAtomMap(am);
        ((AtomSM)sketchMode).getAtom().setAtomMap(am);
    }

    /**
     * Gives free atom map for the new atom.
     * @return must be a positive number. Return 0 if there is no free mapping.
     */
    public int findFreeAtomMap() {
        MoleculeGraph mol = getMol().getGraphUnion();
        // reset
        for(int i = 0; i < atomAtomMaps.length; i++)
            atomAtomMaps[i] = 0;
        // reinit
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            // Every atom map in the graph union must be below atomAtomMaps.length, which is never
            // grown here, and the array must be allocated before the first call. Example: maps
            // 0,1,1,3 with length 5 give counts 1,2,0,1,0 and the result 2.
            atomAtomMaps[a.getAtomMap()]++;
        }

        // zero intentionaly ignored
        for (int i = 1; i < atomAtomMaps.length; i++) {
            if (atomAtomMaps[i] == 0)
                return i;
        }
        
        return 0;
    }

    /**
     * Gives the MTextBox with mode to edit the text of the box.
     */
    public MTextBox getFocusedMTextBox() {
        MObject focus = document.getFocus();
        if (focus == null || !(focus instanceof MTextBox))
            return null;
        MTextBox tb = (MTextBox) focus;
        if (!tb.isEditable())
            return null;
        return tb;
    }

    /**
     * Search pointed mobject in the document.
     * @param mx The x coordinate of the pointer.
     * @param my The y coordinate of the pointer.
     * @param distBuff If not null this will be filled with
     * minimal distance for the first three dimension.
     * @return The pointed object, null if none pointed.
     */
    public MObject findObjectAt(double mx, double my, double distBuff[]) {
        MDocument doc = getDocument();
        MObject draggedObject = doc.getDraggedObject();
        MObject tmp = null;
        MObject obj = null;
        double minDist = Double.MAX_VALUE;
        double minDist2 = Double.MAX_VALUE;
        CTransform3D tr = painter.getRTransformRef();
        List<MObject> docObjList = doc.getAllObjects();
        
        // Backwards iteration with a strict comparison gives ties to the object later in the list.
        // tmp may be the dragged object, obj never is, and the second test lets the nearest object
        // not containing the dragged one as a child win.
        for (int i = docObjList.size() - 1; i >= 0; i--) {
            MObject mobj = (MObject) docObjList.get(i);
            double dst = mobj.distanceFrom(mx, my, tr);

            if (dst < minDist && dst < stickdst * 1.54) {
                minDist = dst;
                tmp = mobj;
                if (doc.getDraggedObject() != mobj) {
                    obj = mobj;
                }
            }
            
            // select object under dragged object
            if (draggedObject != null && mobj != draggedObject) {
                boolean childOf = draggedObject.isChildOf(mobj);

                if (!childOf && dst < minDist2 && dst < stickdst * 1.54) {
                    minDist2 = dst;
                    obj = mobj;
                }
            }
        }

        // distBuff gets the overall minimum, dragged object included, and Double.MAX_VALUE when
        // nothing lies within the radius.
        if (distBuff != null)
            distBuff[0] = minDist;
        return obj != null ? obj : tmp;
    }

    /**
     * Returns the list of rounded rectangles which pointer is inside.
     * 
     * @param mx The x coordinate of the pointer.
     * @param my The y coordinate of the pointer.
     * @return The list of rounded rectangles which pointer is inside.
     */
    public List<MObject> findRoundedRectanglesPointerIn(double mx, double my) {
        MDocument doc = getDocument();
        CTransform3D tr = painter.getRTransformRef();
        List<MObject> docObjList = doc.getAllObjects();
        List<MObject> rrList = new ArrayList<>();
        
        // The result is in reverse document order.
        for (int i = docObjList.size() - 1; i >= 0; i--) {
            MObject mobj = (MObject) docObjList.get(i);
            
            if (mobj instanceof MRoundedRectangle) {
                boolean containsPoint = mobj.containsPoint(new DPoint3(mx, my, 0), tr);
             
                if (containsPoint) {
                    rrList.add(mobj);
                }
            }
        }
            
        return rrList;
    }

    public MObject getContainerMObject(MObject mObj) {
        MDocument doc = getDocument();
        List<MObject> docObjList = doc.getAllObjects();

        // Returns the first object in document order that mObj is a child of, or mObj itself when
        // there is none.
        for (MObject obj: docObjList) {
            boolean childOf = mObj.isChildOf(obj);
            if (childOf) {
                return obj;
            }
        }

        return mObj;
    }

    public boolean ungroupSgroupOfAPO(MolAtom atom1, boolean ungroupMulticenterSgroup) {
        MoleculeGraph mg = atom1.getParent();

        if (mg instanceof Molecule) {
            Sgroup sp = ((Molecule)mg).findSmallestSgroupContaining(atom1);
            // Only a type 1 Sgroup that is the smallest one containing the atom triggers the
            // ungroup; atoms whose parent is not a Molecule are left as they are.
            if (sp != null && sp.getType() == 1) {
                return ungroupSgroupOf(atom1, ungroupMulticenterSgroup);
            }
        }
        return false;
    }

    public boolean ungroupSgroupOf(MolAtom atom1, boolean ungroupMulticenterSgroup) {
        Molecule mol = getMol();
        Sgroup sgr[] = MolJoin.getRemovableSgroups(atom1, mol);

        if (sgr != null) {
            MolJoin.ungroupSgroupOf(mol, sgr);
        }

        // If atom1 was in a multicenter sgroup and it is requested,
        // dissolve the whole MUL sgroup
        MulticenterSgroup cmul = mol.findContainingMulticenterSgroup(atom1);
        // The return value reflects only the removable Sgroups, not whether a multicenter Sgroup
        // was dissolved.
        if (cmul != null && ungroupMulticenterSgroup) {
            mol.ungroupSgroup(cmul);
        }

        // after ungroup drop the references to the removed sgroups
        removeUngroupedSgroups();
        return sgr != null;
    }

    /**
     * Ungroups both ending atoms of the bond.
     */
    public void ungroupSgroupOf(MolBond bond) {
        MolAtom atom1 = bond.getAtom1();
        MolAtom atom2 = bond.getAtom2();

        // Multicenter Sgroups are never dissolved through this overload.
        ungroupSgroupOf(atom1, false);
        ungroupSgroupOf(atom2, false);
    }

    /**
     * Drops the references to Sgroups that are no longer in the molecule.
     */
    private void removeUngroupedSgroups() {
        Molecule mol = getMol();
        // clean pointed sroup point:
        if (pntObject != null && pntObject instanceof SgroupPO &&
            mol.indexOf(((SgroupPO)pntObject).getSgroup()) < 0) {
            
            // Cleared directly, without going through setPointedObject.
            pntObject = null;
        }

        // clean pntSgroups:
        List<Sgroup> vp = new ArrayList<Sgroup>();
        for (int i = 0; i < pntSgroups.length; i++) {
            if (mol.indexOf(pntSgroups[i]) >= 0)
                vp.add(pntSgroups[i]);
        }
        pntSgroups = new Sgroup[vp.size()];
        vp.toArray(pntSgroups);
    }

    /**
     * Gives back wich object and on wich point it is to the coordinate given.
     * @return points to the found object 0.obj and 1.pt indexes
     * (both 0 if nothing is found)
     */
    public int[] findClosestObjectTo(MDocument mydoc, double x, double y) {
        // {0, 0} is returned both for an empty document and for a hit on point 0 of object 0; ties
        // go to the higher object index and midpoints are never candidates.
        double minDist2 = Double.MAX_VALUE;
        MPoint p = null;
        int indexPt = 0;
        int indexObj = 0;
        CTransform3D tr = painter.getRTransformRef();

        for (int i = mydoc.getObjectCount() - 1; i >= 0; i--) {
            int pcount;
            MObject mobj = mydoc.getObject(i);

            // Only the first 8 points of a rounded rectangle are considered
            if (mobj instanceof MRoundedRectangle) {
                pcount = 8;
            } else {
                pcount = mobj.getPointRefCount();
            }

            for (int j = 0; j < pcount; j++) {
                p = mobj.getPointRef(j, tr);

                if (!((Object) p instanceof MMidPoint)) {
                    DPoint3 d = p.getLocation(tr);
                    double dx = d.x - x;
                    double dy = d.y - y;
                    double dst2 = dx * dx + dy * dy;

                    if (dst2 < minDist2) {
                        minDist2 = dst2;
                        indexObj = i;
                        indexPt = j;
                    }
                }
            }
        }
        return new int[] { indexObj, indexPt };
    }

    MPoint findPointAt(MObject mobj, double mx, double my) {
        double radius = stickdst * 1.54;
        // Only points strictly within the pick radius qualify; the nearest wins, ties go to the
        // lower index, and null means none.
        double minDist2 = radius * radius;
        MPoint pt = null;
        CTransform3D tr = painter.getRTransformRef();
        for (int k = 0; k < mobj.getPointRefCount(); k++) {
            MPoint p = mobj.getPointRef(k, tr);
            DPoint3 d = p.getLocation(tr);
            double dx = d.x - mx;
            double dy = d.y - my;
            double dst2 = dx * dx + dy * dy;

            if (dst2 < minDist2) {
                minDist2 = dst2;
                pt = p;
            }
        }

        return pt;
    }

    /**
     * Gives the group which contains the point with mx, my coordinates.
     */
    private Sgroup findSgroupAt(double mx, double my) {
        // Reset first so a stale label flag never carries into the next pntAB result.
        isDataSgroupLabelPointed = false;
        Molecule mol = getMol();
        double minDist2 = Double.MAX_VALUE;
        Sgroup pnt = null;
        pntSgroupsV.clear();

        synchronized (mol.getLock()) {
            DPoint3 p = new DPoint3();
            CTransform3D tr = painter.getRTransformRef();
            for (int i = 0; i < mol.getSgroupCount(); i++) {
                double minX, minY, maxX, maxY;
                Sgroup sgroup = mol.getSgroup(i);

                // data sroup label handling
                if (sgroup.isVisible() &&
                    !(sgroup instanceof SuperatomSgroup &&
                      mol.contains(((SuperatomSgroup)sgroup).getSuperAtom()))) {

                    // a data Sgroup is pointed when the pointer is on its label
                    if (sgroup instanceof DataSgroup) {
                        DataSgroup ds = (DataSgroup) sgroup;
                        boolean isAtomSelected = isInDataSgroupLabel(ds, mx, my);
                        if (isAtomSelected) {
                            pnt = sgroup;
                            // Setting minDist2 to 0 lets a label hit beat every padded box area
                            // while stickdst is positive; a later data Sgroup whose label is hit
                            // still replaces it.
                            minDist2 = 0;
                            pntSgroupsV.add(sgroup);
                            isDataSgroupLabelPointed = true;
                        }
                    }

                    minX = minY = Double.MAX_VALUE;
                    maxX = maxY = -Double.MAX_VALUE;
                    // An Sgroup without atoms keeps minX at Double.MAX_VALUE and maxX at
                    // -Double.MAX_VALUE, so no pointer falls inside it even after padding.
                    for (int j = 0; j < sgroup.getAtomCount(); j++) {
                        sgroup.getAtom(j).getLocation(p);
                        tr.transform(p);
                        if (p.x < minX)
                            minX = p.x;
                        if (p.y < minY)
                            minY = p.y;
                        if (p.x > maxX)
                            maxX = p.x;
                        if (p.y > maxY)
                            maxY = p.y;
                    }
                    minX -= stickdst * 1.54;
                    minY -= stickdst * 1.54;
                    maxX += stickdst * 1.54;
                    maxY += stickdst * 1.54;
                    if (mx > minX && mx < maxX && my > minY && my < maxY) {
                        pntSgroupsV.add(sgroup);

                        // the sgroup with the smallest enclosing area wins
                        double rectArea = (maxX - minX) * (maxY - minY);
                        if (rectArea < minDist2) {
                            minDist2 = rectArea;
                            pnt = sgroup;
                        }
                    }
                }
            }

            // A fresh array replaces pntSgroups on each call, so arrays held elsewhere keep the
            // previous set.
            pntSgroups = new Sgroup[pntSgroupsV.size()];
            pntSgroupsV.toArray(pntSgroups);
            Sgroup.sort(pntSgroups, 2);

            return pnt;
        }
    }

    /**
     * Determines if the pointer is on the label of the data Sgroup.
     * 
     * @param dataSgroup The data Sgroup whose label is checked
     * @param mx The X position of the pointer
     * @param my The Y position of the pointer
     * @return true if the pointer is on the data Sgroup label
     */
    public boolean isInDataSgroupLabel(DataSgroup dataSgroup, double mx, double my) {
        boolean isAtomSelected = false;
        DPoint3 p = new DPoint3();
        Rectangle r = MolPainter.getDataLabelBounds(dataSgroup, painter.getNormalFontMetrics());

        // A detached label is tested at its absolute position only; an attached one at every atom,
        // and any hit counts.
        if (dataSgroup.isDataDetached()) {
            DPoint3 f = dataSgroup.getAbsoluteXY();
            if (isInThisDataSgroupLabel(f, r, mx, my))
                isAtomSelected = true;
        } else {
            for (int j = 0; j < dataSgroup.getAtomCount(); j++) {
                dataSgroup.getAtom(j).getLocation(p);
                if (isInThisDataSgroupLabel(p, r, mx, my)) {
                    isAtomSelected = true;
                }
            }
        }

        return isAtomSelected;
    }
    
    /**
     * Determines if the pointer is on the data Sgroup label placed at the
     * given location.
     *
     * @param p The location of the label (transformed in place)
     * @param r The bounds of the label
     * @param mx The x position of the pointer
     * @param my The y position of the pointer
     * @return true if the pointer is on the label
     */
    private boolean isInThisDataSgroupLabel(DPoint3 p, Rectangle r, double mx, double my) {
        // p is transformed in place; isInDataSgroupLabel refills it from the atom before each
        // call.
        painter.getRTransformRef().transform(p);

        // size of one pixel measured on the screen
        double nmulti = painter.getScale() / 1.54;
        // rectangle points of the label
        DPoint3 f1 = new DPoint3(p.x + r.x / nmulti, p.y - r.y / nmulti, 0);
        DPoint3 f2 = new DPoint3(p.x + (r.x + r.width) / nmulti,
                p.y - (r.y + r.height) / nmulti, 0);

        // Because y is subtracted, f2.y is the smaller bound; points on the edges do not count.
        return f1.x < mx && mx < f2.x && f2.y < my && my < f1.y;
    }

    /**
     * creates the bond with the same atoms as b.
     * locate the new bond in the molecule
     * and let it in selectionMolecule.
     */
    public MolBond setBondFlags(MolBond b, int btype) {
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        // The new bond takes b's place in both the molecule and the selection, so callers continue
        // with the returned bond.
        MolBond nb = new MolBond(a1, a2, btype);
        Molecule mol = getMol();
        SelectionMolecule sm = getSelectionMolecule();
        mol.replaceBond(b, nb);

        // keep the selection in sync
        sm.replaceBond(b, nb);
        return nb;
    }

    private void regularize(MolAtom ma1, MolAtom ma2, double bondlen,
            double ang) {
        DPoint3 pc = ma1.getLocation();
        painter.getRTransformRef().transform(pc);
        // ma2 goes bondlen from ma1 along ang in the transformed frame, keeping ma1's transformed
        // z, then is mapped back; ang 0 puts it bondlen further along x.
        DPoint3 p = new DPoint3(pc.x + bondlen * Math.cos(ang), pc.y
                + bondlen * Math.sin(ang), pc.z);
        painter.getInvRTransformRef().transform(p);
        ma2.setLocation(p);
    }

    private static double getInitialRotationAngle(MolAtom ma, MolAtom ma0) {
        double[] a = DrawingUtil.getLargestBondAngle2D(ma);
        // Example: a values {0.2, 1.0} for ma and {1.0, 0.6} for ma0 give 0.7 and 1.3, so the
        // result is π + 0.7 − 1.3 = π − 0.6.
        double ang = a[0] + a[1] / 2;
        a = DrawingUtil.getLargestBondAngle2D(ma0);
        ang = Math.PI + ang - (a[0] + a[1] / 2);
        return ang;
    }
    
    public void restoreMolFromReaction() {
        Molecule mol = getMol();

        RxnMolecule rxn = null;
        RgMolecule rg = null;
        if (mol instanceof RxnMolecule) {
            rxn = (RxnMolecule) mol;
        } else if (mol instanceof RgMolecule) {
            rg = (RgMolecule) mol;
            Molecule root = rg.getRoot();
            if (root instanceof RxnMolecule) {
                rxn = (RxnMolecule) root;
            }
        }

        if (rxn == null)
            return;

        // Products, agents and reactants are fused in that order; for an RgMolecule only its root
        // is replaced, so the R-group wrapper remains.
        if (rxn.isSingleStepReaction()) {
            Molecule m = new Molecule();
            rxn.properties();
            for (int i = 0; i < rxn.getProductCount(); i++) {
                m.fuse(rxn.getProduct(i));
            }
            for (int i = 0; i < rxn.getAgentCount(); i++) {
                m.fuse(rxn.getAgent(i));
            }
            for (int i = 0; i < rxn.getReactantCount(); i++) {
                m.fuse(rxn.getReactant(i));
            }
            Molecule molecule = m.cloneMolecule();
            if (rg != null) {
                rg.setRoot(molecule);
            } else {
                document.setMainMoleculeGraph(molecule);
            }
        } else {
            // Multi-step reactions keep their reaction form and only rebuild their structures.
            rxn.rebuildStructures();
        }
    }

    /**
     * Simplifies a molecule containing a single step reaction to a plain
     * molecule.
     */
    public void simplifyToMolecule() {
        Molecule mol = getMol();
        RxnMolecule rxn = null;
        RgMolecule rg = null;
        if (mol instanceof RxnMolecule) {
            rxn = (RxnMolecule) mol;
        } else if (mol instanceof RgMolecule) {
            rg = (RgMolecule) mol;
            Molecule root = rg.getRoot();
            if (root instanceof RxnMolecule) {
                rxn = (RxnMolecule) root;
            }
        }

        if (rxn == null) {
            return;
        }
        // Multi-step reactions are left unchanged.
        if (rxn.isSingleStepReaction()) {
            Molecule simplified = rxn.simplifyToMolecule();
            if (rg != null) {
                rg.setRoot(simplified);
            } else {
                document.setMainMoleculeGraph(simplified);
            }
        }
    }

    
    
    
    /**
     * If the current document contains an RxnMolecule with only one 
     * ReactionStep, the corresponding RMolecule will be converted to
     * this ReactionStep.
     */
    public void restoreNonReactionIfPossible() {
        Molecule mol = getMol();        
        RxnMolecule rmol = null;
        RgMolecule rgmol = null;
        
        if (mol instanceof RxnMolecule) {
            rmol = (RxnMolecule)mol;
            
        } else if (mol instanceof RgMolecule) {
            rgmol = (RgMolecule)mol;
            Molecule root = rgmol.getRoot();
            if (root instanceof RxnMolecule) {
                rmol = (RxnMolecule)root;
            }
        }
        if (rmol != null) {
            if (rmol.isSingleStepReaction()) {
                // A single-step reaction is reduced to a plain molecule only when it has no
                // reactants, products, agents or arrow. A one-step reaction that is not
                // single-step is rebuilt by fusing all its fragments into a new Molecule.
                if (rmol.getReactantCount() == 0 && rmol.getProductCount() == 0 &&
                        rmol.getAgentCount() == 0 && rmol.getReactionArrow(false) == null) {
                    Molecule newmol = rmol.simplifyToMolecule();
                    // For an R-group molecule only the root is replaced, so the R-group
                    // definitions are kept.
                    if (rgmol != null) {
                        rgmol.setRoot(newmol);
                        
                    } else {
                        document.setMainMoleculeGraph(newmol);                    
                    }
                }
                
            } else if (rmol.getReactionSteps().size() == 1) {
                Molecule newmol = new Molecule();
                for (MoleculeGraph frag : rmol.getAllFragments()) {
                    newmol.fuse(frag);
                }
                if (rgmol != null) {
                    rgmol.setRoot(newmol);
                    
                } else {
                    document.setMainMoleculeGraph(newmol);                    
                }
                
            }
        }
    }
    
    public void setIdentityTransform() {
        getPainter().setIdentityTransform();
        transformMatrix.setIdentity();
    }
    
    
    static SelectionMolecule createSelectionMol(MoleculeGraph mol) {
        if (mol instanceof Molecule) {
            // The graph union is used so that selected atoms in every part of the molecule are
            // collected.
            mol = mol.getGraphUnion();
        }
        SelectionMolecule selectionMol = new SelectionMolecule();
        
        for (int i=mol.getAtomCount()-1;i>=0;--i) {
            MolAtom atom = mol.getAtom(i);
            if (atom.isSelected()) {
                selectAtom(atom, selectionMol);
            }
        }
        return selectionMol;
    }
    
    
    static MSelectionDocument createSelectionDoc(MDocument doc) {
        SelectionMolecule selectionMol = createSelectionMol(doc.getMainMoleculeGraph());
        return new MSelectionDocument(selectionMol);
    }
    
    
    public boolean isTransform3D() {
        CTransform3D ct3d = getPainter().getRTransformRef();
        // These entries couple z with x or y. They are all zero for an in-plane rotation, scale or
        // shift, so any nonzero value means the view has been rotated out of the drawing plane.
        return ct3d.m02 != 0.0 || ct3d.m12 != 0.0 ||
            ct3d.m20 != 0.0 || ct3d.m21 != 0.0;
    }
    
    
    private void initTransient() {
        ptrHistLen = 0;
        // Transient fields are null after deserialization, so readObject calls this to rebuild
        // them with fresh buffers and empty group lists.
        ptrHist = new double[200];
        atomAtomMaps = new int[1024];
        transformMatrix = new CTransform3D();
        pntSgroups = new Sgroup[0];
        pntSgroupsV = new ArrayList<Sgroup>();
    }
    
    
    private void readObject(java.io.ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.defaultReadObject();
        // The deserializing flag is true only while the transient fields are being rebuilt.
        deserializing = true;
        initTransient();
        deserializing = false;
    }
    
    
    public void createLinkNode(int mode, int atomIndex, int repetitions) { 
        Molecule mol = getMol();
        MolAtom mnode = null;
        MoleculeGraph frag = mol.getGraphUnion();
        int middleAtomIndex = atomIndex;
        int[] fromToAtomIndex = new int[] {-1, -1};
        boolean atomSpecified = false;
        int nmin = 1;
        int nmax = 1;
        // An index of -1 means the link node comes from the selection. The middle atom is the one
        // bonded to every other selected atom. The first two other selected atoms give its outer
        // ligand indices, and a slot stays -1 if fewer are selected.
        if (atomIndex == -1) {
            SelectionMolecule selectionMol = getSelectionMolecule();
            mnode = getMiddleSelectionAtom();
            middleAtomIndex = frag.indexOf(mnode);             
            int found = 0;
            for (int i = 0; i < selectionMol.getAtomCount() && found < 2; i++) {
                MolAtom parA = selectionMol.getAtom(i);
                if (parA == mnode) {
                    continue;
                }
                fromToAtomIndex[found++] = mnode.getLigandIndex(parA);
            }

        } else {
            atomSpecified = true;
            mnode = frag.getAtom(atomIndex);
        }
        // Mode 27 sets the minimum from repetitions and keeps the stored maximum. Mode 28 does the
        // reverse. Any other mode leaves both bounds at 1.
        switch (mode) {
            case 27:
                nmax = mnode.getMaxRepetitions();
                nmin = repetitions;
                break;
            case 28:
                nmax = repetitions;
                nmin = mnode.getMinRepetitions();
                break;
        }

        boolean updated = false;
        // An explicitly given atom with at least two bonds gets default outer atoms and skips the
        // validity check. Every other case must pass isValidLinkNode or an
        // IllegalArgumentException is thrown before anything is changed.
        if (mnode != null && atomSpecified && mnode.getBondCount() >= 2) {
            frag.setLinkNodeDefaultOuters(mnode);
            updated = true;
        } else {
            if (!frag.isValidLinkNode(middleAtomIndex, fromToAtomIndex[0], fromToAtomIndex[1])) {
                throw new IllegalArgumentException("Link node cannot be created from the specified configuration!");
            }
            if (mnode != null && mnode.getLinkNodeOuterAtom(0) != fromToAtomIndex[0]) {
                mnode.setLinkNodeOuterAtom(0, fromToAtomIndex[0]);
                updated = true;
            }
            if (mnode != null && mnode.getLinkNodeOuterAtom(1) != fromToAtomIndex[1]) {
                mnode.setLinkNodeOuterAtom(1, fromToAtomIndex[1]);
                updated = true;
            }
        }
        if (mnode != null && mnode.getMaxRepetitions() != repetitions) {
            mnode.setMaxRepetitions(nmax);
            updated = true;
        }
        if (mnode != null && mnode.getMinRepetitions() != repetitions) {
            mnode.setMinRepetitions(nmin);
            updated = true;
        }
        // Undo history is recorded only when at least one property was actually written.
        if (updated) {
            historize();
        }
    }
    
    
    
    public MolAtom getMiddleSelectionAtom() {
        SelectionMolecule selectionMol = getSelectionMolecule();
        MolAtom middleAtom = null;
        // Returns the first selected atom that is bonded to all other selected atoms. Returns null
        // for an empty selection or when no such atom exists. A one-atom selection returns that
        // atom.
        for (int i = 0; i < selectionMol.getAtomCount(); i++) {
            MolAtom atom = selectionMol.getAtom(i);
            boolean isMiddle = true;
            for (int j = 0; j < selectionMol.getAtomCount(); j++) {
                MolAtom atom2 = selectionMol.getAtom(j);
                if (atom2 != atom && !atom2.isBoundTo(atom)) {
                    isMiddle = false;
                    break;
                }
            }
            if (isMiddle) {
                middleAtom = atom;
                break;
            }
        }
        return middleAtom;
    }
    
    
    public void setDataSgroupLabelMoving(boolean dataSgroupLabelMoving) {
        this.dataSgroupLabelMoving = dataSgroupLabelMoving;
    }
    
    /**
     *  Returns true if the data sgroup label is moving with the mouse.
     */
    public boolean isDataSgroupLabelMoving() {
        return dataSgroupLabelMoving;
    }
    
    
    public boolean moveDataSgroupLabel() {
        DPoint3 diff = getPointerPosDiff();
        // With zero pointer movement nothing is moved and false is returned. Otherwise
        // dataSgroupObject must be set.
        if (diff.x == 0 && diff.y == 0) {
            return false;
        }
        DPoint3 centerpoint = dataSgroupObject.getAbsoluteXY();
        centerpoint.x += diff.x;
        centerpoint.y += diff.y;
        centerpoint.z += diff.z;
        dataSgroupObject.setAbsoluteXY(centerpoint);
        return true;
    }    
    
    
    public DataSgroup getDataSgroupObject() {
        return dataSgroupObject;
    }
    
    public void setDataSgroupObject(DataSgroup dataSgroupObject) {
        this.dataSgroupObject = dataSgroupObject;
    }
    
    
    public void updateMultipage(Dimension size) {
        if (isMultipageEnabled()) {
            painter.updateMultipage(document.getPageSettings(), size);
        }
    }
    
    
    public double getHeightFitScale(Dimension size) {
        if (isMultipageEnabled()) {
            return  painter.getHeightFitScale(size,document);
        }
        return 1.54;
    }
    
    
    public DPoint3 getSelectedMultipageCell() {
        if (isMultipageEnabled()) {
            PageSettings pageSettings = document.getPageSettings();
            return painter.getSelectedMultipageCell(pageSettings);
        }
        return new DPoint3 (0,0,0);
    }
    
    
    public double getWidthFitScale(Dimension size) {
        if (isMultipageEnabled()) {
            return painter.getWidthFitScale(size, document);
        }
        return 1.54;
    }
    
    
    public Dimension getMultipageCellBounds() {
        Dimension size = new Dimension(0,0);
        if (isMultipageEnabled()) {
            PageSettings pageSettings = document.getPageSettings();
            return painter.getMultipageCellBounds(pageSettings);
        }
        return size;
    }
    
    
    public Rectangle calcMultipageBoundingRectangle () {
        int X;
        int Y;
        int W;
        int H;
        
        PageSettings pageSettings = document.getPageSettings();
        
        Rectangle rect = calcMolBoundingRectangle();
        // With no rows or columns there is no page grid, so only the molecule bounds are returned.
        if (pageSettings.getColumnCount() == 0 || pageSettings.getRowCount() == 0 ) {
            return rect;
        }
        
        Point corner = getCorner();
        DPoint3 p = new DPoint3(pageSettings.getUpperLeftPoint().x, pageSettings.getUpperLeftPoint().y, 0);
        // The grid spans columns times width and rows times height from the upper-left point in
        // model coordinates. Example: 2 columns of width 10 starting at x=5 reach x=25. Both
        // corners are then converted to screen coordinates, and the result covers both the grid
        // and the molecule.
        DPoint3 p2 = new DPoint3(pageSettings.getUpperLeftPoint().x + (pageSettings.getColumnCount() * pageSettings.getWidth()),
                pageSettings.getUpperLeftPoint().y + (pageSettings.getRowCount() * pageSettings.getHeight()), 0);
        painter.calcGP(p);
        painter.calcGP(p2);
        X = (int) Math.round(p.x + corner.x);
        W = (int) Math.round(p2.x - p.x);
        Y = (int) Math.round(p.y + corner.y);
        H = (int) Math.round(p2.y - p.y);
        
        int maxX = Math.max(X + W, rect.x + rect.width);
        int maxY = Math.max(Y + H, rect.y + rect.height);
        int minX = Math.min(X, rect.x);
        int minY = Math.min(Y, rect.y);
        
        return new Rectangle (minX, minY, Math.abs(maxX - minX), Math.abs(maxY - minY)); 
    }
    
    
    public boolean isMultipageEnabled() {
        if (document == null) {
            return false;
        }
        return document.getPageSettings().isMultiPageEnabled();
    }
    
    
    public void mergeBrackets() {
        ArrayList mbrks = getBrackets();
        // Only exactly two brackets are merged. Each must cross exactly one of the group's
        // crossing bonds, measured between its points 0 and 3. The ladder brackets take the first
        // bracket's type. Unselect and history run even when nothing was merged.
        if (mbrks.size() == 2) {
            // The cast requires the group containing the first bracket to be a repeating unit.
            RepeatingUnitSgroup sgroup = (RepeatingUnitSgroup)findContainingSgroup((MBracket)mbrks.get(0));
            MolBond bds[] = sgroup.findCrossingBonds();
            MBracket mbrk1 = (MBracket)mbrks.get(0);
            MBracket mbrk2 = (MBracket)mbrks.get(1);
            MolBond[] frstFrag = DrawingUtil.getCrossingBonds(bds,mbrk1.getPoint(0).getLocation(),mbrk1.getPoint(3).getLocation(),true);
            MolBond[] scndFrag = DrawingUtil.getCrossingBonds(bds,mbrk2.getPoint(0).getLocation(),mbrk2.getPoint(3).getLocation(),true);
            if (frstFrag.length == 1 && scndFrag.length == 1) {
                sgroup.mergeBrackets(frstFrag[0],scndFrag[0]);
                sgroup.removeObject(mbrk1);
                sgroup.removeObject(mbrk2);
                DrawingUtil.generateLadderBrackets(sgroup,frstFrag[0],scndFrag[0],mbrk1.getType());
            }
        }
        unselect();
        historize();
    }
    
    
    public void createMulticenter() {
        MoleculeGraph mol = selectionDoc.getMainMoleculeGraph();
        // The selection must hold at least one atom, because atom 0 is read before
        // isMulticenterCreationPossible is checked.
        Molecule molecule = (Molecule)mol.getAtom(0).getParent();
        
        if (isMulticenterCreationPossible()) {
            MulticenterSgroup mulSgroup = new MulticenterSgroup(molecule);
            addToSgroupHierarchy(molecule, mulSgroup, null);
            
            for (int i=0; i<mol.getAtomCount(); i++) {
                MolAtom atm = mol.getAtom(i);
                if (atm.getAtno() != 137) {
                    molecule.setSgroupParent(atm, mulSgroup, true);
                }
            }
            mulSgroup.addCentralAtom();
        }
        
        unselect();
        historize();
    }
    
    
    
    public void addMarkushBond() {
        MoleculeGraph mol = selectionDoc.getMainMoleculeGraph();
        Molecule molecule = (Molecule)mol.getAtom(0).getParent();
        if (isMulticenterCreationPossible()) {
            MulticenterSgroup mulSgroup = new MulticenterSgroup(molecule);
            addToSgroupHierarchy(molecule, mulSgroup, null);
            for (int i=0; i<mol.getAtomCount(); i++) {
                MolAtom atm = mol.getAtom(i);
                if (atm.getAtno() != 137) {
                    molecule.setSgroupParent(atm, mulSgroup, true);
                }
            }
            GroupUtil.addMarkushBond(mulSgroup);
        }
        
        historize();
    }
    
    
    private void updateName(java.awt.Graphics2D g, MDocument doc) {
        if (doc == null) {
            return;
        }
        MoleculeGraph graph = doc.getMainMoleculeGraph();
        if (graph != null && graph instanceof Molecule) {
            Molecule molecule = (Molecule)graph;
            for (int i = doc.getObjectCount() - 1; i >= 0; i--) {
                if (doc.getObject(i) instanceof MNameTextBox) {
                    MNameTextBox objTb = (MNameTextBox) doc.getObject(i);
                    // The name is regenerated when the box was marked invalid or when the
                    // molecule's change counter has moved past the value stored in the box. The
                    // box is stamped before generation, so a structure that cannot be named is not
                    // retried until it changes again.
                    if (!nameTextBoxValid || molecule.getGrinvCC() > objTb.getGrinv()) {
                            nameTextBoxValid = true;
                            objTb.setGrinv(molecule.getGrinvCC());
                            String name;
                            try {
                                name = molecule.toFormat("name");
                            } catch (IllegalArgumentException iae) {
                                // Name generation reports unsupported structures with
                                // IllegalArgumentException. The box then shows this message
                                // instead of staying stale.
                                name = "A name cannot be generated for this structure";
                            }
                            objTb.setText(name);
                            painter.alignNameBox(g, molecule, objTb);
                    }
                }
            }
        }
    }
    
    /**
     * @return the only bond that exits this fragment or null.
     */
    private MolBond findOutgoingBond() {
        if (getMolSelection().isEmpty()) {
            return null;
        }
        MolBond bond = null;
        // A bond leaves the fragment when only one of its ends is selected. Such a bond is met
        // only from its selected end, so it is counted once. Two or more leaving bonds, or an
        // empty selection, give null.
        Set selectionss = new HashSet(Arrays.asList(getSelectionDocument().getMainMoleculeGraph().getAtomArray()));
        for (Iterator iter=selectionss.iterator();iter.hasNext();) {
            MolAtom atom = (MolAtom)iter.next();
            for (int i = 0; i < atom.getBondCount(); i++) {
                MolBond curBond = atom.getBond(i);
                if (!selectionss.contains(curBond.getAtom1()) || !selectionss.contains(curBond.getAtom2())) {
                    // can the molecule be fragmented twice?
                    if (bond != null) {
                        return null;
                    }
                    bond = curBond;
                }
            }
        }
        return bond;
    }
    
    
    
    /**
     * Invokes the "fireSelectionPropertyChange" method on the 
     * callback object if the selection state has changed since
     * the last selectionChanged event. 
     */
    public void invokeSelectionChangedEvent() {
        boolean hasSelection = !selectionDoc.isEmpty();
        // This fires when a non-empty selection has changed or when the selection switches between
        // empty and non-empty. hadSelection starts true, so the first call with nothing selected
        // reports "unselected".
        if ((hasChanged() && hasSelection) || hadSelection != hasSelection) {
            String state = hasSelection ? "selected":"unselected";
            hadSelection = hasSelection;
            if (hasSelection) {
                selectionDoc.selectAllObjects(true);
            }
            sketchCanvas.callback("fireSelectionPropertyChange", state);
        }
    }
    
    
    public boolean isReactionArrowMidPoint(MObject obj) {
        boolean isArrowMidPoint = false;
        // if the clicked point is a midpoint of the arrow
        if (obj instanceof MMidPoint) {
            MPolyline pline = ((MMidPoint)obj).getParentLine();
            if (pline != null) {
                MoleculeGraph dobj = getDocument().getMainMoleculeGraph();
                if (dobj instanceof RgMolecule) {
                    dobj = ((RgMolecule)dobj).getRoot();
                }
                // The result depends only on whether the midpoint's parent line is a reaction
                // arrow.
                isArrowMidPoint = pline instanceof MRArrow;  
            }
        }
        return isArrowMidPoint;
    }
    
    public boolean canTransformStructure() {
        if (!hasSelection()) {
            return true;
        }
        // Joins are selected atoms bonded to unselected ones. A selection made of several
        // fragments must be fully detached. A single fragment may hang on at most one join, which
        // serves as the pivot. An empty selection means the whole structure, which can always be
        // transformed.
        int joins = getStructureJoinAtoms(selectionDoc).size();
        if (selectionDoc.getMainMoleculeGraph().getFragCount() > 1) {
            return joins == 0;
        } else {
            return joins <= 1;
        }                    
    }
    
    
    public boolean can3DRotateStructure() {
        if (!hasSelection()) {
            return false;
        }
        // 3D rotation needs a selection. A single fragment may have up to two joins, since two
        // joins define the axis directly.
        int joins = getStructureJoinAtoms(selectionDoc).size();
        if (selectionDoc.getMainMoleculeGraph().getFragCount() > 1) {
            return joins == 0;
        } else {
            return joins <= 2;
        }
    }
    
    
    public boolean can3DRotateGroup() {
        if (!hasSelection()) {
            return false;
        }
        if (selectionDoc.getMainMoleculeGraph().getFragCount() > 1) {
            return false;
        }
        // Group rotation needs an anchor: one join, where the axis comes from its outside bonds,
        // or two joins, where it runs between them.
        int join = getStructureJoinAtoms(selectionDoc).size();
        return join == 1 || join == 2;
    }
    
        
    public List<MolAtom> getSelectedStructureJoinAtoms() {
        return getStructureJoinAtoms(getSelectionDocument());
    }
    
    
    public List<MolAtom> getStructureJoinAtoms(MDocument selDoc) {
        List<MolAtom> joinAtoms = new ArrayList<MolAtom>();
        MoleculeGraph graph = selDoc.getMainMoleculeGraph();
        for (int j = 0; j < graph.getAtomCount(); j++) {
            MolAtom atom = graph.getAtom(j);
            // The break adds each atom at most once, however many of its bonds leave the
            // selection.
            for (int i = atom.getBondCount() - 1; i >= 0; i--) {
                if (!graph.contains(atom.getLigand(i))) {
                    joinAtoms.add(atom);
                    break;
                }
            }
        }
        return joinAtoms;
    }    

    
    /**
     * Sets the start point of the rotation axis.
     * @param origo the start point.
     */
    public void setRotationOrigoPoint(DPoint3 origo) {
        rotO = origo;
    }

    
    public DPoint3 getRotationOrigoPoint() {
        return rotO;
    }
    
    /**
     * Sets the end point of the rotation axis.
     * @param point the end point.
     */
    public void setRotationAxisPoint(DPoint3 point) {
        rotAxisPoint = point;
    }

    
    public DPoint3 getRotationAxisPoint() {
        return rotAxisPoint;
    }
    
    
    
    
    /**
     * Finds the rotation axis.
     * @return number of AA joins.
     */
    public int setRotationAxisPoint() {
        // Returns 0 once the axis is fixed, and -1 when the only joining atom has three or more
        // outside bonds. Otherwise it returns the number of joining atoms. With more than two
        // joins the count is returned without touching the axis.
        if (isAxisSet) {
            return 0;
        }
        if (selectionDoc != null) {
            List<MolAtom> joins = getStructureJoinAtoms(selectionDoc);
            int joinsSize = joins.size();
            if (joinsSize == 1) {
                // rotO is set before the donor check, so it has already moved even when -1 is
                // returned.
                rotO = joins.get(0).getLocation();//we have just one join
                // Returns number of donor atoms in the selected structure
                if (setRotAxisPoint(selectionDoc, (MolAtom)joins.get(0)) >= 3) {
                    return -1;
                }
            } 
            if (joinsSize == 2) {//we have two joins
                rotO = joins.get(0).getLocation();
                rotAxisPoint = joins.get(1).getLocation();
            }
            return joinsSize;
        }
        return 0;
    }

    
    /**
     * Finds the rotation axis.
     * @param selDoc the selected structure
     * @param atom the joining atom inside the selected structure
     * @return number of donors.
     */
    private int setRotAxisPoint(MDocument selDoc, MolAtom atom) {
        // Bonds from the joining atom to atoms outside the selection are the donors. One donor
        // gives the axis point at that neighbour; two give a balanced midpoint. Zero or three or
        // more leave rotAxisPoint unchanged, and the caller handles that case through the returned
        // count.
        MoleculeGraph selMolGraph = selDoc.getMainMoleculeGraph();
        List<MolBond> donors = new ArrayList<MolBond>();
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            if (!selMolGraph.contains(atom.getLigand(i))) {
                donors.add(atom.getBond(i));
            }
        }
        int donorSize = donors.size();
        if (donorSize == 1) {
            rotAxisPoint = donors.get(0).getOtherAtom(atom).getLocation();
        } else if (donorSize == 2) {
            //-- we need pairs with the same distance
            MolAtom araidA = donors.get(0).getOtherAtom(atom);
            MolAtom araidB = donors.get(1).getOtherAtom(atom);
            DPoint3 AA = atom.getLocation();
            DPoint3 rai1 = araidA.getLocation();
            DPoint3 rai2 = araidB.getLocation();
            double distRaiA = AA.distance(rai1);
            double distRaiB = AA.distance(rai2);
            
            // When the two outside neighbours sit at different distances, the second one is slid
            // along its bond from the joining atom until it is as far away as the first. The axis
            // point then lies midway between two equidistant neighbours. Example: joining atom at
            // (0,0,0), neighbours at (1,0,0) and (0,2,0), so the second becomes (0,1,0) and the
            // axis point is (0.5,0.5,0).
            if (distRaiA != distRaiB) {
                double dx = AA.x + (rai2.x - AA.x) * distRaiA / distRaiB;
                double dy = AA.y + (rai2.y - AA.y) * distRaiA / distRaiB;
                double dz = AA.z + (rai2.z - AA.z) * distRaiA / distRaiB;
                rai2.set(new DPoint3(dx, dy, dz));
            }
            rotAxisPoint = new DPoint3((rai1.x + rai2.x) / 2.0, (rai1.y + rai2.y) / 2.0, (rai1.z + rai2.z) / 2.0);
        }
        return donorSize;
    }    
    
    
    public boolean canFragmentPlanedIn3D() {
        if (!hasSelection()) {
            return false;
        }
        MolAtom atoms[] = getSelectionDocument().getMainMoleculeGraph().getAtomArray();
        if (atoms.length != 3) {
            return false;
        }
        // Fragment ids come from the whole molecule, so the three selected atoms must belong to
        // one connected fragment even if the atoms between them are not selected.
        MoleculeGraph graph = getMol().getGraphUnion();
        int frags[] = graph.getFragIds();
        int ids[] = new int[] {graph.indexOf(atoms[0]), 
            graph.indexOf(atoms[1]),
            graph.indexOf(atoms[2])};
        if (frags[ids[0]] == frags[ids[1]] && frags[ids[1]] == frags[ids[2]]) {
            return true;
        }
        return false;
    }

    // rotates the fragment of the first selected atom so that the first three
    // selected atoms lie in a plane parallel to the screen
    private boolean plane3DFragment() {
        // The fragment of the first selected atom is moved as a whole, and at least three atoms
        // must be selected. Every step works in screen coordinates from trs, and each transform is
        // wrapped as inverse view, then step, then view, so the step acts on screen axes but is
        // applied to model coordinates.
        CTransform3D tr = new CTransform3D();
        MolAtom a[] = selectionDoc.getMainMoleculeGraph()
                .getAtomArray();
        MoleculeGraph mol = getMol().getGraphUnion();
        int atomnum = mol.indexOf(a[0]);
        SelectionMolecule sm = new SelectionMolecule();
        mol.findFrag(atomnum, sm);
        CTransform3D trs = painter.getRTransform();
        DPoint3[] plea = new DPoint3[3];
        // min keeps the signed z of the atom with the smallest absolute screen z. Translating by
        // -min puts that atom exactly on z = 0.
        double min = Double.MAX_VALUE;
        int mincoord = 0;
        for (int i = 0; i < 3; i++) {
            plea[i] = (DPoint3) a[i].getLocation();
            trs.transform(plea[i]);
            if (Math.abs(plea[i].z) < Math.abs(min)) {
                min = plea[i].z;
                mincoord = i;
            }
        }
        tr.setTranslation(0, 0, -min);
        CTransform3D itr = painter.getInvRTransform();
        itr.mul(tr);
        itr.mul(painter.getRTransformRef());
        sm.transform(itr);
        // the atom with the lowest absolute z coordinate is on the x-y plane
        plea[0] = (DPoint3) a[mincoord].getLocation();
        trs.transform(plea[0]);
        // The atom at index 0 or 1 that is not mincoord. Together with index 2, or index 1 when
        // mincoord is 2, at line 119, this always picks the two other atoms, which are distinct.
        int otherthan0 = mincoord == 0 ? 1 : 0;
        plea[1] = (DPoint3) a[otherthan0].getLocation();
        trs.transform(plea[1]);
        double tetab = Math.atan2(plea[1].z - plea[0].z, plea[1].x - plea[0].x);
        // The angle is folded into [-PI/2, PI/2] so the turn about y is never more than a quarter
        // turn. For example, 3*PI/4 becomes -PI/4. A line is levelled just as well either way.
        if (tetab > Math.PI / 2) {
            tetab -= Math.PI;
        } else if (tetab < -Math.PI / 2) {
            tetab += Math.PI;
        }
        CTransform3D tmp = new CTransform3D();
        tmp.setRotation(0, 1, 0, tetab);
        tmp.setRotationCenter(plea[0]);
        itr = painter.getInvRTransform();
        itr.mul(tmp);
        itr.mul(painter.getRTransformRef());
        sm.transform(itr);
        plea[0] = (DPoint3) a[mincoord].getLocation();
        trs.transform(plea[0]);
        plea[1] = (DPoint3) a[otherthan0].getLocation();
        trs.transform(plea[1]);
        // The in-plane angle of the now level pair. Rotating by -teta lays the pair along the
        // screen x axis, so the following x axis rotation leaves both atoms in place.
        double teta = Math.atan2(plea[0].y - plea[1].y, plea[0].x - plea[1].x);
        tr.setIdentity();
        tr.setRotation(0, 0, 1, -teta);
        tr.setRotationCenter(plea[0]);
        itr = painter.getInvRTransform();
        itr.mul(tr);
        itr.mul(painter.getRTransformRef());
        sm.transform(itr);
        plea[0] = (DPoint3) a[mincoord].getLocation();
        trs.transform(plea[0]);
        plea[2] = (DPoint3) a[mincoord == 2 ? 1 : 2].getLocation();
        trs.transform(plea[2]);
        // The height of the third atom above the x-y plane, seen along x. Rotating by -tetab about
        // x brings it to z = 0, so all three atoms end up in the plane parallel to the screen.
        tetab = Math.atan2(plea[2].z - plea[0].z, plea[2].y - plea[0].y);
        if (tetab > Math.PI / 2) {
            tetab -= Math.PI;
        } else if (tetab < -Math.PI / 2) {
            tetab += Math.PI;
        }
        tmp.setIdentity();
        tmp.setRotation(1, 0, 0, -tetab);
        tmp.setRotationCenter(plea[0]);
        itr = painter.getInvRTransform();
        itr.mul(tmp);
        itr.mul(painter.getRTransformRef());
        sm.transform(itr);
        tr.setIdentity();
        // This undoes the -teta turn, so the pair keeps its original on-screen direction.
        tr.setRotation(0, 0, 1, teta);
        tr.setRotationCenter(plea[0]);
        itr = painter.getInvRTransform();
        itr.mul(tr);
        itr.mul(painter.getRTransformRef());
        sm.transform(itr);
        return true;
    }

    public boolean canMirror(int mode) {
        switch (mode) {
            case 18:
            case 19:
            case 32:
                return canTransformStructure();
            case 33:
                return canMirrorSelection();
        }
        // Only modes 18, 19, 32 and 33 are accepted.
        throw new IllegalArgumentException();
    }

    public boolean canMirrorSelection() {
        if (!hasSelection()) {
            return false;
        }
        SelectionMolecule sm = getSelectionMolecule();
        // Mirroring needs exactly one selected fragment joined to the rest by an outgoing bond.
        if (sm.getFragCount() != 1) {
            return false;
        }
        return findOutgoingBond() != null;
    }

    private boolean mirrorSelection() {
        SelectionMolecule selection = getSelectionMolecule();
        MolAtom refs[] = new MolAtom[3];
        if (createMirrorPlane(selection, refs)) {
            Mirror.mirror(selection, refs);
            return true;
        }
        return false;
    }

    private boolean createMirrorPlane(SelectionMolecule selection,
                                      MolAtom refs[]) {
        MolBond bb = findOutgoingBond();
        if (bb == null) {
            return false;
        }
        refs[0] = bb.getAtom1();
        refs[1] = bb.getAtom2();
        MolAtom sa = selection.contains(refs[0]) ? refs[0] : selection.contains(refs[1]) ? refs[1] : null;
        if (sa == null) {
            return false;
        }
        // Each other neighbour of sa is cloned, so the rotation below never moves a real atom. A
        // neighbour that is collinear with bb clears refs[2] again.
        for (int i = sa.getBondCount(); i > 0; --i) {
            MolBond b = sa.getBond(i - 1);
            if (b == null || b == bb) {
                continue;
            }
            refs[2] = (MolAtom) b.getOtherAtom(sa).clone();
            if (bb.isCollinear(refs[2])) {
                refs[2] = null;
            }
        }
        // can occur if sa has no additional bonds
        if (refs[2] == null) {
            // Otherwise any selected atom that is not collinear with bb is used.
            for (MolAtom a : new HashSet<MolAtom>(Arrays.asList(selection
                    .getAtomArray()))) {
                if (!bb.isCollinear(a)) {
                    refs[2] = (MolAtom) a.clone();
                }
            }
        }
        if (refs[2] != null) {
            // Turning the third point a quarter turn about the bond axis gives a mirror plane that
            // contains bb.
            MoleculeGraph dummyCol = new MoleculeGraph();
            dummyCol.add(refs[2]);
            Rotate.rotate(dummyCol, refs[0].getLocation(), refs[1]
                    .getLocation(), Math.PI / 2);
            return true;
        } else {
            return false;
        }
    }

    public boolean canFlipSelection() {
        if (!hasSelection()) {
            return false;
        }
        return findOutgoingBond() != null;
    }

    private boolean flipSelection() {
        MolBond bb = findOutgoingBond();
        if (bb == null) {
            return false;
        }
        MoleculeGraph reference = getDocument().getMainMoleculeGraph();
        // A half turn about the outgoing bond flips the copied selection atoms and bonds.
        CTransform3D ctr = CleanUtil.createRotationAboutBond(bb, Math.PI);
        SelectionMolecule transformedCol = new SelectionMolecule();
        for (int ii = 0; ii < getSelectionMolecule().getAtomCount(); ii++) {
            transformedCol.add(getSelectionMolecule().getAtom(ii));
        }
        for (int ii = 0; ii < getSelectionMolecule().getBondCount(); ii++) {
            transformedCol.add(getSelectionMolecule().getBond(ii));
        }
        transformedCol.transform(ctr);
        // reset the dimension after the transformation
        reference.setDim(reference.getDim());
        return true;
    }

    public Sgroup getExtraSgroup(MolAtom atom) {
        Sgroup topSgroup = null;
        Molecule mol = getMol();
        // For atoms with atno 137, the containing multicenter group is returned. Otherwise, the
        // parent superatom group is returned only if it covers the smallest group, or is covered
        // by it. null means no such group.
        if (atom.getAtno() == 137) {
            topSgroup = mol.findContainingMulticenterSgroup(atom);
        } else {
            Sgroup smallestSgr = mol.findSmallestSgroupContaining(atom);

            if (smallestSgr != null) {
                Sgroup parentSgr = smallestSgr.getParentSgroup();
                if (parentSgr instanceof SuperatomSgroup) {
                    if (smallestSgr.getType() == 14) {
                        if (parentSgr.containsAllAtomsOf(smallestSgr)
                                && parentSgr.indexOf(((MulticenterSgroup) smallestSgr).getCentralAtom()) > -1) {
                            topSgroup = smallestSgr.getParentSgroup();
                        }
                    } else if (!(smallestSgr instanceof Expandable) && smallestSgr.containsAllAtomsOf(parentSgr)) {
                        topSgroup = smallestSgr.getParentSgroup();
                    }
                }
            }

        }
        return topSgroup;
    }

    public void updateMolecule() {
        Molecule mol = getMol();
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            SgroupUpdate.adjustSgroupContentToBrackets(mol, mol.getSgroup(i));
        }
    }

    private void invalidateNameTextBox() {
        nameTextBoxValid = false;
    }

    public CallbackIface getCanvas() {
        return sketchCanvas;
    }

    private boolean doDirectedMerge() {
        SelectionMolecule first = new SelectionMolecule();
        SelectionMolecule second = new SelectionMolecule();
        Vector assignments = getAssignments(first, second, true);
        if (assignments.size() > 0) {
            return doDirectedMerge(first, second, assignments);
        }
        return false;
    }

    /**
     * Each assignment is {atom of first, atom of second}, and ma2 is merged into ma1. Only 1 to 3
     * assignments succeed, which matches isDirectedMergeEnabled. More than 3 restores the
     * historized document and fails.
     */
    private boolean doDirectedMerge(MoleculeGraph first, MoleculeGraph second, Vector<MolAtom[]> assignments) {
        Molecule mol = getMol();
        if (assignments.size() == 1) // one assignment: shifting
        {
            MolAtom ma1 = assignments.get(0)[0];
            MolAtom ma2 = assignments.get(0)[1];
            DPoint3 dp1 = ma1.getLocation();
            DPoint3 dp2 = ma2.getLocation();
            // This translation moves ma2 onto ma1. For example, ma1 at (2,0,0) and ma2 at (0,1,0)
            // give v = (2,-1,0).
            DPoint3 v = new DPoint3(dp1.x - dp2.x, dp1.y - dp2.y, dp1.z - dp2.z);
            CTransform3D ctr = new CTransform3D();
            ctr.setTranslation(v);
            curfrag = second.getDocument();
            // A graph without a document is wrapped, so curfrag is never null below.
            if (curfrag == null) {
                curfrag = new MDocument(second);
            }
            curfrag.transform(ctr, 0, getPainter()
                    .getRTransformRef());
            mol.mergeAtoms(ma2, ma1);
            selectFragment(curfrag);
        } else if (assignments.size() > 1) // multiple assignments: aligning
        {
            curfrag = second.getDocument();
            if (curfrag == null) {
                curfrag = new MDocument(second);
            }
            double dist = DirectedMerge.align(first, curfrag
                    .getMainMoleculeGraph(), assignments);
            // Both thresholds are scaled by the same factor. dist, the distance left after
            // alignment, decides between joining and direct merging.
            double distS = stickdst * 1.54;
            double distM = mergedst * 1.54;
            if (assignments.size() == 2) // two assignments: rotating about one
            // point
            {
                MolAtom ma1 = assignments.get(0)[0];
                MolAtom ma2 = assignments.get(0)[1];
                // The first merged atom becomes the rotation origin and the second sets the axis,
                // so the user can then rotate about that axis.
                rotO = ma1.getLocation();
                mol.mergeAtoms(ma2, ma1);

                ma1 = assignments.get(1)[0];
                ma2 = assignments.get(1)[1];
                rotAxisPoint = ma1.getLocation();
                isAxisSet = true;
                mol.mergeAtoms(ma2, ma1);
                // After the merge, the clone of ma2 is put exactly on ma1's position.
                MolAtom merged = mol.findAtomClone(ma2);
                merged.setLocation(ma1.getLocation());
                selectFragment(curfrag);

            } else {
                if (assignments.size() != 3) {
                    setDocument(history.getDocument(), true);
                    clearCurfrag();
                    return false;
                }
                // three assignments: rotating about two points
                if (dist < distM) { // join the fragments first
                    MolJoin joiner = new MolJoin(mol, curfrag
                            .getMainMoleculeGraph(), distS, distM,
                            null, (CTransform3D) painter.getRTransformRef(), 40);
                    if (joiner.join(curfrag
                            .getMainMoleculeGraph(), 0) == null) {
                        // A failed join rolls the whole edit back to the last historized document.
                        setDocument(history.getDocument(), true);
                        clearCurfrag();
                        return false;
                    }
                } else { // merge the assigned atoms directly

                    MolAtom ma1 = assignments.get(0)[0];
                    MolAtom ma2 = assignments.get(0)[1];
                    mol.mergeAtoms(ma2, ma1);

                    ma1 = assignments.get(1)[0];
                    ma2 = assignments.get(1)[1];
                    mol.mergeAtoms(ma2, ma1);
                    MolAtom merged = mol.findAtomClone(ma2);
                    merged.setLocation(ma1.getLocation());

                    rotO = assignments.get(0)[0].getLocation();
                    rotAxisPoint = assignments.get(1)[0].getLocation();
                    isAxisSet = true;
                    selectFragment(curfrag);
                }
            }
        }
        // This path returns true without selecting the fragment.
        return (assignments.size() <= 3 && assignments.size() >= 1);
    }

    private void selectFragment(MDocument fragment) {
        // A null or empty fragment leaves the current selection untouched.
        if (fragment == null || fragment.isEmpty()) {
            return;
        }
        selectionDoc.clear();
        MoleculeGraph frag = selectionDoc.getMainMoleculeGraph();
        MoleculeGraph curfragcol = fragment.getMainMoleculeGraph();
        for (int f = 0, fatomcnt = curfragcol.getAtomCount(); f < fatomcnt; ++f) {
            selectAtom(curfragcol.getAtom(f), frag);
        }
        // The event is fired once, after all atoms are selected.
        invokeSelectionChangedEvent();
    }

    public Vector<MolAtom[]> getAssignments(SelectionMolecule selection1, SelectionMolecule selection2, boolean removeObjects) {
        Vector result = new Vector();
        MDocument doc = (MDocument) getMol().getDocument();
        Iterator it = doc.getAllObjects().iterator();
        ArrayList<MAssigner> delObjs = new ArrayList<MAssigner>();
        // Assigners are collected in delObjs and removed only after the loop, so the collection
        // being iterated is never changed.
        while (it.hasNext()) {
            MObject ob = (MObject) it.next();
            if (ob instanceof MAssigner) {
                delObjs.add((MAssigner) ob);
                MolAtom[] atoms = null;
                int pointcount = ob.getPointCount();
                // Points are scanned from last to first, so atoms[0] is the last single-atom point
                // and atoms[1] is the one before it. Points holding several atoms are ignored.
                for (int pp = pointcount - 1; pp >= 0; pp--) {
                    MPoint p = ob.getPoint(pp);
                    if (!(p instanceof MAtomSetPoint)) {
                        continue;
                    }
                    MolAtom[] a = ((MAtomSetPoint) p).getAtoms();
                    if (a.length != 1) {
                        continue;
                    }
                    if (atoms == null) {
                        atoms = new MolAtom[2];
                        atoms[0] = a[0];
                    } else {
                        atoms[1] = a[0];
                    }
                }
                if (atoms != null) {
                    result.add(atoms);
                }
            }
        }
        if (result.size() > 0) {
            // selection1 is filled from the fragment of the first pair's atoms[0] and selection2
            // from that of its atoms[1].
            MolAtom atom = ((MolAtom[]) result.get(0))[0];
            MoleculeGraph mg = atom.getParent();
            mg.findFrag(mg.indexOf(atom), selection1);
            mg.findFrag(mg.indexOf(((MolAtom[]) result.get(0))[1]), selection2);
        }
        // When removeObjects is set, every assigner is removed, including assigners that gave no
        // pair.
        if (removeObjects) {
            for (Iterator<MAssigner> i = delObjs.iterator(); i.hasNext();) {
                doc.removeObject(i.next());
            }
        }
        return result;
    }

    public boolean isDirectedMergeEnabled() {
        int assignCnt = 0;
        for (MObject ob : (List<MObject>) (List) getMol().getDocument().getAllObjects()) {
            if (ob instanceof MPolyline && (MPolyline) ob instanceof MAssigner) {
                assignCnt++;
            }
        }
        // This is the same 1 to 3 range that doDirectedMerge accepts.
        return (assignCnt > 0 && assignCnt < 4);
    }

    public void setDeleteRemovesTerminalAtoms(boolean deleteRemovesTerminalAtoms) {
        this.deleteRemovesTerminalAtoms = deleteRemovesTerminalAtoms;
    }

    public boolean isDeleteRemovesTerminalAtoms() {
        return deleteRemovesTerminalAtoms;
    }

    public void addRgroupAttachment(MolAtom dummyBranch) {
        CallbackIface ac = loadModule("AtomActions", null);
        if (ac != null) {
            ac.callback("rAttachmentBranch", dummyBranch);
        }
        historize();
    }

    public void setRgroupAttachmentPointOrder(MolAtom a, int atomap) {
        GroupUtil.changeAttachmentPointOrder(a, atomap);
        historize();
    }

    private void setAtomSelectionMode(int mode) {
        if (atomSelectionMode == mode) {
            return;
        }
        // On entering any selection mode from mode 0, the current selection is saved to
        // prevCurfrag and cleared. Switching between nonzero modes keeps prevCurfrag.
        if (!isInAtomSelectionMode()) {
            prevCurfrag = (MDocument) selectionDoc.cloneDocument();
            selectionDoc.clear();
        }
        atomSelectionMode = mode;
    }

    /**
     * Mode 1 picks one atom for endCenterSelection and mode 2 picks two for endAxisSelection. Mode
     * 0 allows none.
     */
    private int getMaxSelectedAtomCount() {
        switch (atomSelectionMode) {
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return 0;
        }
    }

    boolean isInAtomSelectionMode() {
        return atomSelectionMode != 0;
    }

    boolean canEndAtomSelectionMode() {
        return getMaxSelectedAtomCount() == getSelectionMolecule()
                .getAtomCount();
    }

    void addToAtomSelection(MolAtom... aa) {
        // A batch that would exceed the limit is ignored as a whole. For example, in mode 2 with
        // one atom already picked, adding two atoms does nothing.
        if (aa.length + getSelectionMolecule().getAtomCount() > getMaxSelectedAtomCount()) {
            return;
        }
        for (MolAtom a : aa) {
            selectAtom(a, getSelectionMolecule());
        }
        getDocument().setObjectContainingSelection(null);
        getSelectionDocument().setObjectContainingSelection(null);
        clearCurfrag();
    }

    void endAtomSelectionMode() {
        if (atomSelectionMode == 0) {
            return;
        }
        // The mode-specific edit runs under the molecule lock, and the mode is reset to 0
        // afterwards.
        synchronized (getMol().getLock()) {
            switch (atomSelectionMode) {
                case 1:
                    endCenterSelection();
                    break;
                case 2:
                    endAxisSelection();
                    break;
                default:
                    throw new IllegalStateException();
            }
        }
        setAtomSelectionMode(0);
    }

    private void endCenterSelection() {
        // The picked atoms are read before fusePrevCurf, because it replaces the selection with
        // the saved fragment. The mirror then acts on the restored fragment through the picked
        // atom.
        MolAtom[] aa = getSelectionMolecule().getAtomArray();
        fusePrevCurf();
        Mirror.mirror(getSelectionMolecule(), aa[0]);
    }

    private void endAxisSelection() {
        // The two picked atoms define the rotation axis before the saved fragment is selected
        // again.
        MolAtom[] aa = getSelectionMolecule().getAtomArray();
        setRotationOrigoPoint(aa[0].getLocation());
        setRotationAxisPoint(aa[1].getLocation());
        fusePrevCurf();
        setMoveMode(3, true);
        setActualRotate3dPhiX_Y(false);
    }

    private void fusePrevCurf() {
        MDocument cf = prevCurfrag;
        unselect();
        MoleculeGraph dst = cf.getMainMoleculeGraph();
        getSelectionMolecule().fuse(dst);
        setCurfrag(cf);
        select();
    }

    private boolean invertSelection(boolean on) {
        if (on) {
            setAtomSelectionMode(1);
        } else {
            // Several fragments are mirrored one by one, each about itself.
            MoleculeGraph[] frags = getSelectionMolecule().getFragCount() > 1 ? (MoleculeGraph[]) getSelectionMolecule()
                    .findFrags(SelectionMolecule.class) : new MoleculeGraph[] {
                    (MoleculeGraph) getSelectionMolecule()
            };
            for (MoleculeGraph m : frags) {
                Mirror.mirror(m);
            }
        }
        return on;
    }

    public void changeLigandOrder(MolAtom start, MolBond ligand, int lo) {
        if (start == null || ligand == null) {
            return;
        }
        if (this.indexOf(start) != -1 && start.indexOf(ligand) != -1) {
            // lo is 1-based and must lie within 1 to the bond count. Unchanged orders and atoms or
            // bonds outside this molecule are ignored, and only real changes are historized.
            if (start.getLigandOrder(ligand.getOtherAtom(start)) == lo || !(lo >= 1 && lo <= start.getBondCount())) {
                return;
            }
            GroupUtil.changeLigandOrder(ligand, start, lo);
            historize();
        } else {
            return;
        }
    }

}
