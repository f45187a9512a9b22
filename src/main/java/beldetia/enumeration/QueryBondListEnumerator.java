/*
 * Enumerates the possible types of one query bond. findBondList picks the bond, and each
 * generateOutMol call returns a clone in which the bond at the inherited listBond index is
 * replaced by a QueryBond with query string NONAROMATIC. That QueryBond takes the next type from
 * bondTypes, or a random one.
 */
package beldetia.enumeration;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.QueryBond;

/**
 * Enumerates a query bond. Only one bond of the molecule is enumerated.
 */
public class QueryBondListEnumerator extends BondListEnumerator {

    /**
     * Returns the first bond with both ends marked, a query flag and no query string, or -1 if
     * there is none.
     */
    int findBondList(Molecule molP) {
        int count = molP.getBondCount();
        for (int i=0; i<count; i++) {
            MolBond mb = molP.getBond(i);
            if (isMarkedAtom(mb.getAtom1()) && isMarkedAtom(mb.getAtom2())
                    && mb.isQuery() && mb.getQuerystr()==null) {
                return i;
            }
        }
        return -1;
    }

    public QueryBondListEnumerator() {
    }

    public QueryBondListEnumerator(Molecule molP) {
        setMol(molP);
    }

    @Override
    public Object clone() {
        return (QueryBondListEnumerator)super.clone();
    }

    Molecule generateOutMol(boolean random) {
        Molecule outmol = mol.cloneMolecule();
        outmol.setValenceCheckEnabled(false);

        int select;
        if (random) {
            // select random type
            select = (int)(Math.random()*bondTypes.length);
        }
        else {
            // select next type
            select = typeIndex++;
        }

        MolBond mb = outmol.getBond(listBond);
        QueryBond qb = new QueryBond(mb.getAtom1(), mb.getAtom2(), mb.getFlags());
        qb.setType(bondTypes[select]);
        qb.setQuerystr("NONAROMATIC");
        // The bond is replaced rather than retyped, so the new object can carry a query string.
        outmol.removeBond(mb);
        outmol.add(qb);
        return outmol;
    }

    int[] getBondTypes(MolBond bond) {
        int t = bond.getType();
        // Type 0 expands to five types; every other type uses the BOND_TYPES table.
        if (t==0) {
            return new int[]{ 1, 2, 3, 4, 9 };
        }
        return BOND_TYPES[t];
    }

} // QueryBondListEnumerator
