package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.lex.data.ComplexLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;

/**
 * Helpers for building ring systems: writing von Baeyer and spiro skeletons as SMILES with their
 * locants, and joining two atoms into one spiro (or fusion) atom.
 *
 * The skeleton builders write the main chain atom by atom; a bridge is written as a branch after
 * its first bridgehead and closed onto the second one with a ring-closure number. The locants are
 * kept in SMILES atom order, either as a CXSMILES label block ("|$1;2;...") or in an IntVector.
 */
class RingUtil {

    private RingUtil() {
    }

    /**
     * Keeps only the CXSMILES of a dictionary value: the flags in braces are cut off.
     */
    static String dictFormatToSmiles(String value) {
        int i = value.indexOf('{');
        if (i >= 0) {
            value = value.substring(0, i);
        }
        return value.trim();
    }

    /**
     * The highest parent (prime count) among the locants, looking into both halves of complex
     * locants.
     */
    static int getMaxParent(LocantList locants) {
        int max = 0;
        for (Locant l : locants.getLocantsList()) {
            if (l instanceof ComplexLocant) {
                ComplexLocant c = (ComplexLocant) l;
                max = Math.max(max, Math.max(c.getFirstLocant().getParent(), c.getSecondLocant().getParent()));
            } else {
                max = Math.max(max, l.getMaxParent());
            }
        }
        return max;
    }

    /**
     * Makes one atom of the two: the bonds of atom2 are moved to atom1 and atom2 is removed. A bond
     * that would join atom1 to itself or double an existing bond is dropped.
     */
    static void createSpiroConnection(Molecule mol, MolAtom atom1, MolAtom atom2) {
        if (atom1 == atom2) {
            return;
        }
        ArrayList<MolBond> bonds = new ArrayList<MolBond>();
        for (int i = 0; i < atom2.getBondCount(); i++) {
            bonds.add(atom2.getBond(i));
        }
        for (MolBond b : bonds) {
            MolAtom other = b.getOtherAtom(atom2);
            int type = b.getType();
            mol.removeBond(b);
            if (other == atom1 || isBonded(atom1, other)) {
                continue;
            }
            mol.add(new MolBond(atom1, other, type));
        }
        atom1.setCharge(atom1.getCharge() + atom2.getCharge());
        mol.removeAtom(atom2);
    }

    private static boolean isBonded(MolAtom a, MolAtom b) {
        for (int i = 0; i < a.getBondCount(); i++) {
            if (a.getBond(i).getOtherAtom(a) == b) {
                return true;
            }
        }
        return false;
    }

    // ---- SMILES with a CXSMILES label block ----

    static void appendAtom(StringBuffer smiles, StringBuffer coords, String atom, int atomnum) {
        smiles.append(atom);
        coords.append(atomnum).append(';');
    }

    static void appendBridge(StringBuffer smiles, StringBuffer coords, int from, int to, int length, int ringnum,
                             String atom, int atomnum) {
        appendBridge(smiles, coords, from, to, length, ringnum, new String[] {atom, atom}, atomnum, 0);
    }

    /**
     * Adds a bridge of length atoms between the atoms numbered from and to; the bridge atoms are
     * numbered atomnum, atomnum+1, ... and their symbols alternate through atoms starting with
     * atoms[start % 2].
     */
    static void appendBridge(StringBuffer smiles, StringBuffer coords, int from, int to, int length, int ringnum,
                             String[] atoms, int atomnum, int start) {
        ArrayList<String> labels = labels(coords);
        IntVector order = new IntVector();
        for (String l : labels) {
            order.add(parseLabel(l));
        }
        IntVector added = new IntVector();
        insertBridge(smiles, order, from, to, length, ringnum, atoms, atomnum, start, added);
        int pos = order.indexOf(from) + 1;
        for (int i = 0; i < added.size(); i++) {
            labels.add(pos + i, Integer.toString(added.get(i)));
        }
        coords.setLength(0);
        coords.append("|$");
        for (String l : labels) {
            coords.append(l).append(';');
        }
    }

    // ---- SMILES with the locants in an IntVector ----

    static void appendAtom(StringBuffer smiles, IntVector atomMap, String atom, int atomcount) {
        smiles.append(atom);
        atomMap.add(atomcount);
    }

    static void appendBridge(StringBuffer smiles, IntVector atomMap, int from, int to, int length, int ringnum,
                             String atom, int atomnum) {
        appendBridge(smiles, atomMap, from, to, length, ringnum, new String[] {atom, atom}, atomnum, 0);
    }

    static void appendBridge(StringBuffer smiles, IntVector atomMap, int from, int to, int length, int ringnum,
                             String[] atoms, int atomnum, int start) {
        IntVector added = new IntVector();
        insertBridge(smiles, atomMap, from, to, length, ringnum, atoms, atomnum, start, added);
        int pos = atomMap.indexOf(from) + 1;
        for (int i = 0; i < added.size(); i++) {
            atomMap.insertElementAt(added.get(i), pos + i);
        }
    }

    /**
     * Writes "(b b b R)" after the atom numbered from and the closure R after the atom numbered to;
     * a bridge of length 0 is just the ring closure between them.
     */
    private static void insertBridge(StringBuffer smiles, IntVector order, int from, int to, int length, int ringnum,
                                     String[] atoms, int atomnum, int start, IntVector added) {
        String closure = ringnum < 10 ? Integer.toString(ringnum) : "%" + ringnum;
        int toIndex = order.indexOf(to);
        int fromIndex = order.indexOf(from);
        if (fromIndex < 0 || toIndex < 0) {
            throw new IllegalArgumentException("No atom numbered " + (fromIndex < 0 ? from : to));
        }
        if (length <= 0) {
            int pTo = endOfAtom(smiles, toIndex);
            int pFrom = endOfAtom(smiles, fromIndex);
            // insert the later position first so the earlier one stays valid
            if (pTo > pFrom) {
                smiles.insert(pTo, closure);
                smiles.insert(pFrom, closure);
            } else {
                smiles.insert(pFrom, closure);
                smiles.insert(pTo, closure);
            }
            return;
        }
        StringBuilder branch = new StringBuilder("(");
        for (int i = 0; i < length; i++) {
            branch.append(atoms[(start + i) % 2]);
            added.add(atomnum + i);
        }
        branch.append(closure).append(')');
        int pTo = endOfAtom(smiles, toIndex);
        int pFrom = endOfAtom(smiles, fromIndex);
        if (pTo > pFrom) {
            smiles.insert(pTo, closure);
            smiles.insert(pFrom, branch);
        } else {
            smiles.insert(pFrom, branch);
            smiles.insert(pTo, closure);
        }
    }

    /**
     * The position just after the n-th atom (0-based) of the SMILES and its ring-closure digits.
     */
    private static int endOfAtom(StringBuffer smiles, int n) {
        int count = -1;
        int i = 0;
        int len = smiles.length();
        while (i < len) {
            char c = smiles.charAt(i);
            int end = -1;
            if (c == '[') {
                end = smiles.indexOf("]", i) + 1;
            } else if (Character.isUpperCase(c)) {
                end = i + 1;
                if (end < len && (c == 'C' && smiles.charAt(end) == 'l' || c == 'B' && smiles.charAt(end) == 'r')) {
                    end++;
                }
            } else if ("cnospb".indexOf(c) >= 0) {
                end = i + 1;
            }
            if (end < 0) {
                i++;
                continue;
            }
            count++;
            if (count == n) {
                while (end < len) {
                    char d = smiles.charAt(end);
                    if (Character.isDigit(d)) {
                        end++;
                    } else if (d == '%' && end + 2 < len) {
                        end += 3;
                    } else {
                        break;
                    }
                }
                return end;
            }
            i = end;
        }
        return len;
    }

    private static ArrayList<String> labels(StringBuffer coords) {
        String s = coords.toString();
        if (s.startsWith("|$")) {
            s = s.substring(2);
        }
        ArrayList<String> list = new ArrayList<String>();
        for (String l : s.split(";")) {
            if (l.length() > 0) {
                list.add(l);
            }
        }
        return list;
    }

    private static int parseLabel(String l) {
        try {
            return Integer.parseInt(l);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
