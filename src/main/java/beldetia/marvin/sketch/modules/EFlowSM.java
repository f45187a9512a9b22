/*
 * Sketch-editor module that draws curved electron-flow arrows (MEFlow) from a single atom or a
 * bonded atom pair to an atom, a bond or an atom pair. Once a start point is set, the
 * getPointable* methods read the source atoms from that MAtomSetPoint and use them to decide which
 * targets the editor may offer. While the pointer moves, the sampled pointer path in positions
 * decides which side the arc bulges to. Each line created through createLine is then passed to
 * initLine, which lengthens short arcs and sets the end skips. Start points, end points and atom
 * pairs are checked with isAcceptableAtomPair, which keeps both atoms in one graph and out of
 * foreign Sgroups except at a superatom's attach atom.
 */
package beldetia.marvin.sketch.modules;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EFlowSM extends LineSM
{
    private static final long serialVersionUID = 7628926124658632381L;

    /**
     * Typed view of the module's MObject, kept in step with getMObject() by the constructors and
     * by initMObject.
     */
    private transient MEFlow eflow = null;

    /**
     * Pointer locations sampled since the start point was set, with the start location first; null
     * while there is no start point, which also turns off arc tracking in pointerMove and
     * pointerDrag.
     */
    private transient List<DPoint3> positions = null;

    public EFlowSM() {
        // The default arrow carries two electrons.
        this(2);
    }

    public EFlowSM(EFlowSM sm) {
        super(sm);
        this.eflow = (MEFlow)this.getMObject();
        // Copies each sampled point, so later pointer moves on the clone do not append to the
        // original's list.
        if (sm.positions != null) {
            this.positions = new ArrayList<DPoint3>();
            for (int i = 0; i < sm.positions.size(); ++i) {
                final DPoint3 p = sm.positions.get(i);
                this.positions.add((DPoint3)p.clone());
            }
        }
    }

    protected EFlowSM(final int nElectrons) {
        super(new MEFlow(nElectrons), 0);
        this.eflow = (MEFlow)this.getMObject();
        // Arrow-head width and length are set here on the template MEFlow only.
        this.eflow.setArrowWidth(MPolyline.HEAD, 0.4);
        this.eflow.setArrowLength(MPolyline.HEAD, 0.5);
    }

    public void initMObject(final MObject mo) {
        super.initMObject(mo);
        this.eflow = (MEFlow)mo;
    }

    public MEFlow getEFlow() {
        return this.eflow;
    }

    public Object clone() {
        return new EFlowSM(this);
    }

    protected void setStartPoint(final MPoint sp) {
        super.setStartPoint(sp);
        if (sp != null) {
            // A new start restarts the path record and resets the arc to 120 degrees, keeping the
            // sign of the previous arc until the pointer path picks a side.
            this.positions = new ArrayList<DPoint3>();
            this.positions.add(sp.getLocation());
            final double arcAngle = this.getPolyline().getArcAngle();
            this.getPolyline().setArcAngle((arcAngle >= 0.0) ? 120.0 : -120.0);
        }
        else {
            this.positions = null;
        }
    }

    public boolean pointerMove(final int modKey) {
        if (this.positions != null) {
            this.updatePosition();
        }
        return super.pointerMove(modKey);
    }

    public boolean pointerDrag(final int modKey) {
        if (this.positions != null) {
            this.updatePosition();
        }
        return super.pointerDrag(modKey);
    }

    public boolean pointerCopyDrag(final int modKey) {
        // Returns true without delegating to super.
        return true;
    }

    // Records the pointer path and bends the arc toward the side the pointer passed on.
    private void updatePosition() {
        this.positions.add(this.getEditor().getPointerPos());
        final int n = this.positions.size();
        // At least three samples are needed: the start, one intermediate point and the latest
        // pointer position.
        if (n < 3) {
            return;
        }
        final DPoint3 p1 = this.positions.get(0);
        final DPoint3 p2 = this.positions.get(n - 1);
        final double cx = (p1.x + p2.x) / 2.0;
        final double cy = (p1.y + p2.y) / 2.0;
        final double cz = (p1.z + p2.z) / 2.0;
        final double l = p1.distance(p2);
        // When the current pointer coincides with the start there is no chord direction to measure
        // against, so the arc is left as it is.
        if (l < 1.0E-9) {
            return;
        }
        final double lx = (p2.x - p1.x) / l;
        final double ly = (p2.y - p1.y) / l;
        final double lz = (p2.z - p1.z) / l;
        DPoint3 p3 = null;
        double d = Double.MAX_VALUE;
        // Among the intermediate samples only, picks the one whose offset from the chord midpoint,
        // with each component scaled by the matching component of the unit chord direction, is
        // shortest; on ties the earliest sample wins.
        for (int i = 1; i < n - 1; ++i) {
            final DPoint3 mp = this.positions.get(i);
            final double dx = (mp.x - cx) * lx;
            final double dy = (mp.y - cy) * ly;
            final double dz = (mp.z - cz) * lz;
            final double ll = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (p3 == null || ll < d) {
                p3 = mp;
                d = ll;
            }
        }
        // The sign of the central angle from the start, through the chosen sample, to the current
        // pointer gives the bend direction; collinear points return 0 and leave the arc unchanged.
        final double angle = this.calcCentralAngle(p1, p3, p2);
        if (angle != 0.0) {
            this.getPolyline().setArcAngle((angle > 0.0) ? 150.0 : -150.0);
        }
    }

    // Signed central angle from p1 to p3 on the circle through the three points; 0 if they are collinear.
    private double calcCentralAngle(final DPoint3 p1, final DPoint3 p2, final DPoint3 p3) {
        final double h1 = p1.x * p1.x + p1.y * p1.y;
        final double h2 = p2.x * p2.x + p2.y * p2.y;
        final double h3 = p3.x * p3.x + p3.y * p3.y;
        // Circumcentre in the xy plane only, with z ignored: m3 is twice the cross product of (p3
        // - p1) and (p2 - p1), so it is near zero when the points are collinear.
        final double m2 = (h3 - h1) * (p2.y - p1.y) - (h2 - h1) * (p3.y - p1.y);
        final double m3 = 2.0 * ((p3.x - p1.x) * (p2.y - p1.y) - (p3.y - p1.y) * (p2.x - p1.x));
        if (Math.abs(m3) < 1.0E-9) {
            return 0.0;
        }
        final double cx = m2 / m3;
        final double a = p2.y - p1.y;
        final double b = p3.y - p1.y;
        double cy;
        // cy is solved from the equal-distance equation for whichever of p2 or p3 differs more in
        // y from p1, so the divisor is the larger of a and b in magnitude.
        if (Math.abs(a) > Math.abs(b)) {
            cy = (h2 - h1 - 2.0 * (p2.x - p1.x) * cx) / (2.0 * a);
        }
        else {
            cy = (h3 - h1 - 2.0 * (p3.x - p1.x) * cx) / (2.0 * b);
        }
        final double angle1 = Math.atan2(p1.y - cy, p1.x - cx);
        final double angle2 = Math.atan2(p2.y - cy, p2.x - cx);
        final double angle3 = Math.atan2(p3.y - cy, p3.x - cx);
        // angle4 and angle5 are the angular distances from p2 and from p3 to p1 around the centre,
        // normalised into [0, 2π).
        double angle4 = angle1 - angle2;
        if (angle4 < 0.0) {
            angle4 += 6.283185307179586;
        }
        double angle5 = angle1 - angle3;
        if (angle5 < 0.0) {
            angle5 += 6.283185307179586;
        }
        // Returns positive angle5 when p2 comes before p3 in this measure, otherwise its negative
        // complement; e.g. p1 (1,0), p2 (0,1), p3 (-1,0) give centre (0,0), angle4 3π/2 and angle5
        // π, so the result is -π.
        if (angle4 < angle5) {
            return angle5;
        }
        return angle5 - 6.283185307179586;
    }

    public MolAtom[] getPointableAtoms(final Molecule mol) {
        final MolAtom[] sourceAtoms = this.getSourceAtoms();
        // With a two-atom start, only those two atoms are offered as targets.
        if (sourceAtoms != null && sourceAtoms.length == 2) {
            return sourceAtoms;
        }
        final List list = new ArrayList();
        Collections.addAll(list, mol.getGraphUnion().getAtomArray());
        Molecule parentMolecule = RxnMolecule.getReaction(mol);
        if (parentMolecule == null) {
            parentMolecule = mol;
        }
        MoleculeGraph mg = null;
        Sgroup sg = null;
        if (sourceAtoms != null) {
            mg = sourceAtoms[0].getParent();
            sg = getSgroupContaining(sourceAtoms[0]);
        }
        // Walks backwards, so removing index i never shifts entries that are still to be visited.
        for (int i = list.size() - 1; i >= 0; --i) {
            final MolAtom ma = (MolAtom)list.get(i);
            if (sourceAtoms != null) {
                final MoleculeGraph mg2 = ma.getParent();
                // An atom in another graph survives only when both graphs are children of the same
                // reaction molecule.
                if (mg != mg2 && (!(parentMolecule instanceof RxnMolecule) || mg.getParent() != parentMolecule || mg2.getParent() != parentMolecule)) {
                    list.remove(i);
                }
                else {
                    final Sgroup sg2 = getSgroupContaining(ma);
                    // When the Sgroups differ, a candidate outside any Sgroup is kept only if the
                    // source is the attach atom of its superatom, and a candidate inside a
                    // superatom is kept only if it is that superatom's attach atom; any other mix
                    // is removed.
                    if (sg != sg2) {
                        if (sg2 == null) {
                            if (sg instanceof SuperatomSgroup) {
                                if (((SuperatomSgroup)sg).findAttachAtom() != sourceAtoms[0]) {
                                    list.remove(i);
                                }
                            }
                            else {
                                list.remove(i);
                            }
                        }
                        else if (sg2 instanceof SuperatomSgroup) {
                            if (ma != ((SuperatomSgroup)sg2).findAttachAtom()) {
                                list.remove(i);
                            }
                        }
                        else {
                            list.remove(i);
                        }
                    }
                }
            }
        }
        final MolAtom[] a = new MolAtom[list.size()];
        list.toArray(a);
        return a;
    }

    public boolean canPointToBond() {
        return super.canPointToBond();
    }

    /**
     * With one source atom, its own bonds are returned; with two, the bonds of both atoms except
     * the one joining them, which appears in both lists, so 3 + 2 bonds give 3 entries; without a
     * start point, every bond of mol is returned.
     */
    public MolBond[] getPointableBonds(final Molecule mol) {
        final MolAtom[] sourceAtoms = this.getSourceAtoms();
        if (sourceAtoms != null) {
            MolBond[] bonds;
            if (sourceAtoms.length == 1) {
                bonds = new MolBond[sourceAtoms[0].getBondCount()];
                for (int i = 0; i < bonds.length; ++i) {
                    bonds[i] = sourceAtoms[0].getBond(i);
                }
            }
            else {
                bonds = new MolBond[sourceAtoms[0].getBondCount() + sourceAtoms[1].getBondCount() - 2];
                int k = 0;
                for (int j = 0; j < 2; ++j) {
                    for (int l = 0; l < sourceAtoms[j].getBondCount(); ++l) {
                        final MolBond bond = sourceAtoms[j].getBond(l);
                        if (bond.getAtom1() != sourceAtoms[1 - j] && bond.getAtom2() != sourceAtoms[1 - j]) {
                            bonds[k++] = bond;
                        }
                    }
                }
            }
            return bonds;
        }
        return mol.getBondArray();
    }

    /**
     * Atom-pair targets are offered only once an arrow has a start point.
     */
    public boolean canPointToAtomPair() {
        return this.getStartPoint() != null;
    }

    public double getPointedAtomPairMinDstRatio2() {
        return 0.3;
    }

    public double[] getAtomPairLocationWeights() {
        return new double[] { 0.25, 0.75 };
    }

    public MolAtom[][] getPointableAtomPairs(final Molecule mol) {
        final MolAtom[] sourceAtoms = this.getSourceAtoms();
        if (sourceAtoms != null) {
            // Two passes over the same data: the first call only counts, and the second fills an
            // array of exactly that size.
            final MolAtom[][] pairs = new MolAtom[countOrFillAtomPairs(mol, sourceAtoms, null)][];
            countOrFillAtomPairs(mol, sourceAtoms, pairs);
            return pairs;
        }
        return new MolAtom[0][];
    }

    private MolAtom[] getSourceAtoms() {
        final MAtomSetPoint sp = (MAtomSetPoint)this.getStartPoint();
        return (sp != null) ? sp.getAtoms() : null;
    }

    // Counts the acceptable atom pairs; also stores them if pairs is not null.
    private static int countOrFillAtomPairs(final MoleculeGraph mol, final MolAtom[] sourceAtoms, final MolAtom[][] pairs) {
        int numAtomPairs = 0;
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            final MolAtom ma = mol.getAtom(i);
            // Atoms with atomic number 135 are cast to SgroupAtom and considered only when their
            // Sgroup has exactly one free legal attach atom.
            if (ma.getAtno() != 135 || ((SgroupAtom)ma).getSgroup().getFreeLegalAttachAtoms().length == 1) {
                boolean b = false;
                for (int j = 0; j < sourceAtoms.length; ++j) {
                    if (sourceAtoms[j] == ma) {
                        b = true;
                        break;
                    }
                }
                // Source atoms themselves are skipped; a candidate can give one pair for each
                // source atom it is not already bonded to, with the source atom first in each
                // pair.
                if (!b) {
                    for (int j = 0; j < sourceAtoms.length; ++j) {
                        if (!sourceAtoms[j].isBoundTo(ma)) {
                            if (isAcceptableAtomPair(sourceAtoms[j], ma)) {
                                final MolAtom[] atomPair = { sourceAtoms[j], ma };
                                if (pairs != null) {
                                    pairs[numAtomPairs] = atomPair;
                                }
                                ++numAtomPairs;
                            }
                        }
                    }
                }
            }
        }
        return numAtomPairs;
    }

    protected MPolyline createLine(final MPoint sp, final MPoint ep) {
        final MEFlow eflow = this.getEFlow();
        // A new line takes only the electron count from the template MEFlow.
        final MEFlow line = new MEFlow(sp, ep, eflow.getNumElectrons());
        this.initLine(line);
        return line;
    }

    protected void initLine(final MPolyline line) {
        super.initLine(line);
        final CTransform3D t3d = this.getEditor().getPainter().getRTransformRef();
        double arcAngle = line.getArcAngle();
        final double sgn = (arcAngle > 0.0) ? 1.0 : -1.0;
        double arcLength = line.getArcRadius(t3d) * Math.abs(arcAngle * 3.141592653589793 / 180.0);
        // Lengthens short arcs: each pass moves the angle 10% of the way toward 360 degrees until
        // the arc length at the current radius reaches 2; e.g. 150 becomes 171, then 189.9.
        while (arcLength < 2.0) {
            arcAngle = 360.0 - 0.9 * (360.0 - arcAngle);
            line.setArcAngle(sgn * arcAngle);
            arcLength = line.getArcRadius(t3d) * Math.abs(arcAngle * 3.141592653589793 / 180.0);
        }
        final double NORMAL_SKIP = 0.25;
        final double SMALL_SKIP = 0.15;
        // An end on a single atom gets the wider skip, and an end on an atom pair gets the smaller
        // one.
        for (int i = 0; i < 2; ++i) {
            final MPoint mp = line.getPointRef(i, null);
            if (mp instanceof MAtomSetPoint) {
                final MAtomSetPoint asp = (MAtomSetPoint)mp;
                line.setSkip(i, (asp.getAtoms().length == 1) ? NORMAL_SKIP : SMALL_SKIP);
            }
        }
    }

    protected boolean isValidStartPoint(final MPoint mp) {
        if (!super.isValidStartPoint(mp)) {
            return false;
        }
        if (!(mp instanceof MAtomSetPoint)) {
            return false;
        }
        final MolAtom[] ma = ((MAtomSetPoint)mp).getAtoms();
        // A start must be an atom set holding either one atom or two bonded atoms that form an
        // acceptable pair.
        if (ma.length == 2) {
            return ma[0].isBoundTo(ma[1]) && isAcceptableAtomPair(ma[0], ma[1]);
        }
        return ma.length == 1;
    }

    protected boolean isValidEndPoint(final MPoint mp) {
        if (!super.isValidEndPoint(mp)) {
            return false;
        }
        if (!(mp instanceof MAtomSetPoint)) {
            return false;
        }
        final MolAtom[] ma = ((MAtomSetPoint)mp).getAtoms();
        // Unlike the start, an end pair does not need to be bonded.
        if (ma.length == 2) {
            return isAcceptableAtomPair(ma[0], ma[1]);
        }
        return ma.length == 1;
    }

    private static boolean isAcceptableAtomPair(final MolAtom atom1, final MolAtom atom2) {
        if (atom1.getParent() != atom2.getParent()) {
            return false;
        }
        final Sgroup sg1 = getSgroupContaining(atom1);
        final Sgroup sg2 = getSgroupContaining(atom2);
        // Atoms in the same Sgroup, including both being outside any Sgroup, are accepted;
        // otherwise each atom that is in an Sgroup must be the attach atom of a superatom Sgroup.
        if (sg1 == sg2) {
            return true;
        }
        if (sg1 != null) {
            if (!(sg1 instanceof SuperatomSgroup)) {
                return false;
            }
            final SuperatomSgroup sup = (SuperatomSgroup)sg1;
            if (sup.findAttachAtom() != atom1) {
                return false;
            }
        }
        if (sg2 != null) {
            if (!(sg2 instanceof SuperatomSgroup)) {
                return false;
            }
            final SuperatomSgroup sup = (SuperatomSgroup)sg2;
            if (sup.findAttachAtom() != atom2) {
                return false;
            }
        }
        return true;
    }

    private static Sgroup getSgroupContaining(final MolAtom a) {
        final MoleculeGraph g = a.getParent();
        // Only a Molecule parent is searched for Sgroups; any other graph gives null, which is
        // treated as outside any Sgroup.
        if (g instanceof Molecule) {
            return ((Molecule)g).findSgroupContaining(a);
        }
        return null;
    }

    private void writeObject(final ObjectOutputStream out) throws IOException {
        // The serial form is just a version byte; eflow and positions are transient and are not
        // written.
        out.writeByte(0);
    }

    private void readObject(final ObjectInputStream in) throws ClassNotFoundException, IOException {
        final int ver = in.readByte();
        // Only version 0 is understood, and higher versions are rejected.
        if (ver > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version (" + ver + ")");
        }
    }
}
