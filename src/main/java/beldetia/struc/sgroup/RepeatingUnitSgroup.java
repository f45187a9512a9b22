package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Repeating unit S-group of a polymer: source-based (SRU), monomer, mer, copolymer,
 * crosslink, modification, graft or any polymer. It knows how its crossing bonds connect
 * (head-to-tail, head-to-head, either), whether the unit is flipped, the crossing bonds at the
 * head and tail brackets of a ladder-type polymer, the correspondence of crossing bonds, and the
 * star atoms that stand for the open ends.
 */
public class RepeatingUnitSgroup extends Sgroup {
    private static final long serialVersionUID = 3950418117262735019L;

    private transient boolean flipped = false;
    private transient MolBond[] headCrossingBonds = null;
    private transient MolBond[] tailCrossingBonds = null;
    private transient MolBond[] bondCorrespondence = null;
    private transient List<MolAtom> starAtoms = new ArrayList<MolAtom>();

    /**
     * Creates a group of the given type with unknown connectivity.
     */
    public RepeatingUnitSgroup(Molecule mol, int type) {
        super(mol, type);
    }

    /**
     * Creates a group of the given type and connectivity ({@link Sgroup#SCN_HEAD_TO_HEAD} ...).
     */
    public RepeatingUnitSgroup(Molecule mol, int connectivity, int type) {
        super(mol, type);
        setConnectivity(connectivity);
    }

    /**
     * Creates a group of the given type from a superscript code: "ht", "hh" or "eu" for the
     * connectivity, followed by "f" for a flipped unit or "n" for a normal one.
     */
    public RepeatingUnitSgroup(Molecule mol, String superscript, int type) {
        super(mol, type);
        if (superscript != null) {
            if (superscript.startsWith("ht")) {
                setConnectivity(SCN_HEAD_TO_TAIL);
            } else if (superscript.startsWith("hh")) {
                setConnectivity(SCN_HEAD_TO_HEAD);
            } else {
                setConnectivity(SCN_EITHER_UNKNOWN);
            }
            flipped = superscript.endsWith("f");
        }
    }

    protected RepeatingUnitSgroup(RepeatingUnitSgroup src, Molecule mol, Sgroup parent,
                                  int[] atomTraflo) {
        super(src, mol, parent, atomTraflo);
        flipped = src.flipped;
        Molecule srcmol = src.getParentMolecule();
        headCrossingBonds = mapBonds(src.headCrossingBonds, srcmol, mol, atomTraflo);
        tailCrossingBonds = mapBonds(src.tailCrossingBonds, srcmol, mol, atomTraflo);
        bondCorrespondence = mapBonds(src.bondCorrespondence, srcmol, mol, atomTraflo);
        starAtoms = new ArrayList<MolAtom>();
        for (int i = 0; i < src.starAtoms.size(); ++i) {
            MolAtom a = mapAtom(src.starAtoms.get(i), srcmol, mol, atomTraflo);
            if (a != null) {
                starAtoms.add(a);
            }
        }
    }

    protected Sgroup cloneSgroup(Molecule mol, Sgroup parent, int[] atomTraflo) {
        return new RepeatingUnitSgroup(this, mol, parent, atomTraflo);
    }

    private static MolAtom mapAtom(MolAtom a, Molecule srcmol, Molecule mol, int[] traflo) {
        if (a == null || srcmol == null || mol == null) {
            return null;
        }
        int idx = srcmol.indexOf(a);
        if (idx >= 0 && traflo != null) {
            int n = -1;
            for (int i = 0; i < traflo.length; ++i) {
                if (traflo[i] == idx) {
                    n = i;
                    break;
                }
            }
            idx = n;
        }
        return idx >= 0 && idx < mol.getAtomCount() ? mol.getAtom(idx) : null;
    }

    private static MolBond[] mapBonds(MolBond[] bonds, Molecule srcmol, Molecule mol,
                                      int[] traflo) {
        if (bonds == null) {
            return null;
        }
        MolBond[] r = new MolBond[bonds.length];
        for (int i = 0; i < bonds.length; ++i) {
            MolBond b = bonds[i];
            if (b == null) {
                continue;
            }
            MolAtom a1 = mapAtom(b.getAtom1(), srcmol, mol, traflo);
            MolAtom a2 = mapAtom(b.getAtom2(), srcmol, mol, traflo);
            if (a1 == null || a2 == null) {
                return null;
            }
            r[i] = a1.getBondTo(a2);
            if (r[i] == null) {
                return null;
            }
        }
        return r;
    }

    /**
     * Tells whether the repeating unit is flipped (the head and tail exchanged in every second
     * unit).
     */
    public boolean isFlipped() {
        return flipped;
    }

    public void setFlipped(boolean f) {
        flipped = f;
    }

    /**
     * The superscript: the connectivity code, and "f" after it for a flipped unit.
     */
    public String getSuperscript() {
        String s = super.getSuperscript();
        return flipped && s.length() > 0 ? s + "f" : s;
    }

    /**
     * Returns the two crossing bonds at the head bracket of a ladder-type polymer, or null.
     */
    public MolBond[] getHeadCrossingBonds() {
        return headCrossingBonds;
    }

    public void setHeadCrossingBonds(MolBond[] bonds) {
        headCrossingBonds = bonds;
    }

    /**
     * Returns the two crossing bonds at the tail bracket of a ladder-type polymer, or null.
     */
    public MolBond[] getTailCrossingBonds() {
        return tailCrossingBonds;
    }

    public void setTailCrossingBonds(MolBond[] bonds) {
        tailCrossingBonds = bonds;
    }

    /**
     * Tells whether the given bonds are the head crossing bonds (in any order).
     */
    public boolean equalsHead(MolBond[] bonds) {
        return sameBonds(headCrossingBonds, bonds);
    }

    private static boolean sameBonds(MolBond[] a, MolBond[] b) {
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; ++i) {
            boolean found = false;
            for (int j = 0; j < b.length && !found; ++j) {
                found = a[i] == b[j];
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts two crossing bonds under one bracket: the first pair merged becomes the head, the
     * next one the tail.
     */
    public void mergeBrackets(MolBond b1, MolBond b2) {
        MolBond[] pair = new MolBond[] {b1, b2};
        if (headCrossingBonds == null || equalsHead(pair)) {
            headCrossingBonds = pair;
        } else {
            tailCrossingBonds = pair;
        }
    }

    /**
     * Tells whether the polymer is ladder-type: two crossing bonds at the head and two at the
     * tail.
     */
    public boolean containsLadderTypePolymer() {
        return headCrossingBonds != null && tailCrossingBonds != null
            && headCrossingBonds.length == 2 && tailCrossingBonds.length == 2;
    }

    /**
     * Returns the crossing bond correspondence: pairs of bonds, the bond at the head side and
     * the bond of the next unit it is connected to; or null.
     */
    public MolBond[] getBondCorrespondence() {
        return bondCorrespondence;
    }

    public void setBondCorrespondence(MolBond[] bonds) {
        bondCorrespondence = bonds;
    }

    /**
     * Returns the bond correspondence written to files, or null if there is none.
     */
    public MolBond[] getBondConnectionInfo() {
        return bondCorrespondence;
    }

    /**
     * Sets the crossing bond data read from a file: the correspondence pairs, and the head and
     * tail crossing bonds if four bonds are listed (head pair first).
     */
    public void addCrossingBonds(List<MolBond> correspondence, List<MolBond> bonds) {
        if (correspondence != null && correspondence.size() > 0) {
            bondCorrespondence = correspondence.toArray(new MolBond[correspondence.size()]);
        }
        if (bonds != null && bonds.size() == 4) {
            headCrossingBonds = new MolBond[] {bonds.get(0), bonds.get(1)};
            tailCrossingBonds = new MolBond[] {bonds.get(2), bonds.get(3)};
        }
    }

    /**
     * Tells whether a subscript is acceptable for a repeating unit: letters or digits, a range
     * like 1-5, or a comma separated list of these.
     */
    public static boolean isAcceptableSru(String s) {
        return s != null && s.matches("[A-Za-z0-9]+(-[A-Za-z0-9]+)?(,[A-Za-z0-9]+(-[A-Za-z0-9]+)?)*");
    }

    /**
     * Tells whether an atom is a star atom this group added.
     */
    public boolean isStarAtom(MolAtom a) {
        return starAtoms.contains(a);
    }

    /**
     * Adds star atoms for the open ends of the repeating unit: if the unit has fewer than two
     * crossing bonds, a star atom is bonded to each end atom (the group atoms with implicit
     * hydrogens, or with the fewest bonds) that has no crossing bond yet.
     */
    public void addStarAtoms() {
        Molecule mol = getParentMolecule();
        if (mol == null || getAtomCount() == 0) {
            return;
        }
        MolBond[] crossing = findCrossingBonds();
        int missing = 2 - crossing.length;
        if (missing <= 0) {
            return;
        }
        List<MolAtom> ends = new ArrayList<MolAtom>();
        for (int pass = 0; pass < 2 && ends.size() < missing; ++pass) {
            for (int i = 0; i < getAtomCount() && ends.size() < missing; ++i) {
                MolAtom a = getAtom(i);
                if (ends.contains(a) || hasCrossingBond(a, crossing)) {
                    continue;
                }
                boolean ok = pass == 0 ? a.getImplicitHcount() > 0 && isEnd(a) : isEnd(a);
                if (ok) {
                    ends.add(a);
                }
            }
        }
        if (ends.size() < missing && getAtomCount() == 1) {
            ends.add(getAtom(0));
        }
        for (int i = 0; i < ends.size(); ++i) {
            MolAtom a = ends.get(i);
            double dx = 0, dy = 0;
            for (int j = 0; j < a.getBondCount(); ++j) {
                MolAtom o = a.getBond(j).getOtherAtom(a);
                dx += a.getX() - o.getX();
                dy += a.getY() - o.getY();
            }
            double len = Math.sqrt(dx * dx + dy * dy);
            if (len < 1e-6) {
                dx = i == 0 ? -1 : 1;
                dy = 0;
                len = 1;
            }
            double d = MolBond.desiredLength(a.getAtno(), 6, MolBond.SINGLE, mol.getDim());
            MolAtom star = new MolAtom(MolAtom.STAR, a.getX() + d * dx / len,
                                       a.getY() + d * dy / len, a.getZ());
            mol.add(star);
            int h = a.getImplicitHcount();
            mol.add(new MolBond(a, star));
            if (h > 0) {
                a.setImplicitHcount(h - 1);
            }
            starAtoms.add(star);
        }
    }

    private static boolean hasCrossingBond(MolAtom a, MolBond[] crossing) {
        for (int i = 0; i < crossing.length; ++i) {
            if (crossing[i].getAtom1() == a || crossing[i].getAtom2() == a) {
                return true;
            }
        }
        return false;
    }

    private boolean isEnd(MolAtom a) {
        int n = 0;
        for (int j = 0; j < a.getBondCount(); ++j) {
            if (hasAtom(a.getBond(j).getOtherAtom(a))) {
                ++n;
            }
        }
        return n <= 1;
    }

    /**
     * Removes the star atoms this group added, with their bonds.
     */
    public void removeStarAtoms() {
        Molecule mol = getParentMolecule();
        for (int i = starAtoms.size() - 1; i >= 0; --i) {
            MolAtom star = starAtoms.get(i);
            if (mol != null && mol.indexOf(star) >= 0 && star.getAtno() == MolAtom.STAR) {
                mol.removeAtom(star);
            }
        }
        starAtoms.clear();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0); // version
        out.writeBoolean(flipped);
        out.writeObject(headCrossingBonds);
        out.writeObject(tailCrossingBonds);
        out.writeObject(bondCorrespondence);
        out.writeObject(starAtoms.toArray(new MolAtom[starAtoms.size()]));
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        byte version = in.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize repeating unit Sgroup with future version ("
                                  + version + ")");
        }
        flipped = in.readBoolean();
        headCrossingBonds = (MolBond[]) in.readObject();
        tailCrossingBonds = (MolBond[]) in.readObject();
        bondCorrespondence = (MolBond[]) in.readObject();
        MolAtom[] stars = (MolAtom[]) in.readObject();
        starAtoms = new ArrayList<MolAtom>();
        for (int i = 0; i < stars.length; ++i) {
            starAtoms.add(stars[i]);
        }
    }
}
