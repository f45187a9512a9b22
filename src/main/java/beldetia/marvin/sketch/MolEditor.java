package beldetia.marvin.sketch;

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

}
