package beldetia.util;

import beldetia.struc.MolAtom;

/**
 * The special atom types (the values above the atomic numbers) of {@link MolAtom}.
 */
public interface AtomTypeConstants {
    /** Atom list. */
    int LIST = MolAtom.LIST;
    /** Not list. */
    int NOTLIST = MolAtom.NOTLIST;
    /** Lone pair. */
    int LP = MolAtom.LP;
    /** Any atom. */
    int ANY = MolAtom.ANY;
    /** Hetero atom. */
    int HETERO = MolAtom.HETERO;
    /** Star atom. */
    int STAR = MolAtom.STAR;
    /** R-group atom. */
    int RGROUP = MolAtom.RGROUP;
    /** S-group (superatom) atom. */
    int SGROUP = MolAtom.SGROUP;
    /** Pseudo atom. */
    int PSEUDO = MolAtom.PSEUDO;
    /** Multicenter atom. */
    int MULTICENTER = MolAtom.MULTICENTER;
    /** R-group attachment point. */
    int RGROUP_ATTACHMENT = MolAtom.RGROUP_ATTACHMENT;
}
