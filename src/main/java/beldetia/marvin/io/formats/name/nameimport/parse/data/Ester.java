/*
 * Joins an acid structure with one or more alcohol-side (basic) structures into an ester molecule.
 * With one basic part, getMol builds it, fuses in the acid molecule and bonds the attach atom to
 * an acid chalcogen chosen by getHydroxyIndex. With basic null, getMolOfMultiEster fuses each
 * entry of basics onto the acid molecule in turn. hydroxyAtoms records chalcogen indices already
 * handed out, so successive parts bond at different atoms. Stereo data of all parts is gathered
 * and applied to the result.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;

/**
 * Esters.
 */
public class Ester extends Structure {

    Structure acid;
    Structure basic;
    ArrayList<Structure> basics = new ArrayList<Structure>();
    IntVector hydroxyAtoms = new IntVector();

    public Ester(Structure t, Structure basicPart) {
        acid = t;
        basic = basicPart;
        // The ester takes the basic part's atom map, so its locants resolve to atoms of the basic
        // molecule. It also takes over the basic part's substituents, leaving that part with an
        // empty list.
        atomMap = basicPart.atomMap;
        basics.add(basic);
        this.substituentList.addAll(basicPart.substituentList); //for parsing.
        this.basic.substituentList = new ArrayList<Structure>();
    }

    /**
     * Multi-part form: basic stays null, which sends getMol down the multi-ester path, and the
     * numbering follows the first basic part.
     */
    public Ester(Structure t, ArrayList<Structure> basicPart) {
        acid = t;
        basics.addAll(basicPart);
        atomMap = basicPart.get(0).atomMap;
    }

    @Override
    public boolean checkSyntax(ArrayList<Token> tokens) {
        return true;
    }

    @Override
    public Structure cloneStructure() {
        Structure t = acid.cloneStructure();
        Structure basicpart = basic.cloneStructure();
        Ester ret = new Ester(t, basicpart);
        cloneProperties(ret);
        return ret;
    }

    protected Molecule getMol() {

        Molecule acidic = new Molecule();
        Molecule mainMol = null;
        if (basic == null) {
            mainMol = getMolOfMultiEster();
        } else {
            mainMol = basic.buildMolecule();
            addAcidGroup(mainMol);
            stereoData.addAll(basic.stereoData);
        }
        stereoData.addAll(acid.stereoData);
        setStereoData(stereoData, mainMol, true);
        return mainMol;
    }


    private Molecule getMolOfMultiEster() {
        Structure st;
        Molecule main = acid.buildMolecule();
        for (int ii = 0; ii < basics.size(); ii++) {
            st = basics.get(ii);
            Molecule basic = st.buildMolecule();
            main.fuse(basic);
            // The attach atom is found by locant in each basic part, bonded to an acid chalcogen
            // and then passed to removeGroupFromMol.
            MolAtom bond1 = basic.getAtom(st.getAtomIndex(getAttachPointOfBasicStructure(ii)));
            // Each pass calls getHydroxyIndex again, which skips indices already in hydroxyAtoms,
            // so the second basic part is bonded to the next unused chalcogen.
            MolAtom bond2 = acid.buildMolecule().getAtom(getHydroxyIndex());

            main.add(new MolBond(bond1, bond2));  //NO order check
            this.removeGroupFromMol(bond1);
            stereoData.addAll(st.stereoData);
        }
        return main;
    }

    private int getAttachPointOfBasicStructure(int nthSubstituent) {
        // Attach point for the n-th part, in order of preference: the acid's n-th parent locant if
        // above 1, then a type-2 suffix locant on that part if above 1, else 1. With acid locants
        // 1,3, part 1 gets 3, while part 0's value 1 falls through to the suffix check.
        if (acid.hasLocant() && acid.getLocantInParent().size() > nthSubstituent) {
            int value = acid.getLocantInParent().getLocant(nthSubstituent).getValue();
            if (value > 1) {
                return value;
            }
        }
        Structure bs = basics.get(nthSubstituent);
        for (int ii = 0; ii < bs.suffixCount(); ii++) {
            Suffix s = bs.getSuffix(ii);
            if (s.getType() == 2 && s.hasLocant()) {
                int value = s.getLocant().getLocant(0).getValue();
                if (value > 1) {
                    return value;
                }

            }
        }
        return 1;
    }


    private void addAcidGroup(Molecule mol) {
        mol.fuse(acid.buildMolecule());
        // The basic part attaches at the first locant of the acid's parent locants when they are
        // set, otherwise at locant 1.
        MolAtom bond1 = mol.getAtom(getAtomIndex(acid.getLocantInParent() == null ? 1 : acid.getLocantInParent().getLocant(0).getValue()));
        MolAtom bond2 = acid.buildMolecule().getAtom(getHydroxyIndex());
        mol.add(new MolBond(bond1, bond2));  //NO order check
        this.removeGroupFromMol(bond1);
    }

    /**
     * Scans the acid molecule for O, S, Se or Te atoms with exactly one implicit hydrogen. A
     * candidate is returned at once if its neighbour has at most three bonds, all single apart
     * from at least one double bond to a chalcogen, as in a C(=O)OH group. Otherwise the last
     * unused candidate is recorded and returned, or -1 if there is none.
     */
    private int getHydroxyIndex() {
        Molecule mol = acid.buildMolecule();
        String chalcogens = "OSeSTe";
        int last = -1;
        for (int ii = 0; ii < mol.getAtomCount(); ii++) {
            MolAtom a = mol.getAtom(ii);
            if (chalcogens.indexOf(a.getSymbol()) > -1 && a.getImplicitHcount() == 1) {
                MolAtom n = a.getBond(0).getOtherAtom(a);

                /* check for PART 1. for example for sulfuric acid */
                if (n.getBondCount() <= 3) {
                    boolean ok = true;
                    boolean double1 = false;
                    for (int jj = 0; jj < n.getBondCount() && ok; jj++) {
                        if (n.getBond(jj).getType() == 2) {
                            ok = (chalcogens.indexOf(n.getBond(jj).getOtherAtom(n).getSymbol()) > -1);
                            double1 = true;
                        } else if (n.getBond(jj).getType() != 1) {
                            ok = false;
                        }
                    }
                    if (ok & double1) {
                        // Only indices not yet in hydroxyAtoms qualify, so repeated calls hand out
                        // distinct atoms.
                        if (!(hydroxyAtoms.contains(ii))) {
                            hydroxyAtoms.add(ii);
                            return ii;
                        }
                    }
                }
                if (!hydroxyAtoms.contains(ii)) {
                    last = ii;
                }
            }
        }
        if (last > -1) {
            hydroxyAtoms.add(last);
        }

        return last;
    }


    protected Structure getStructure(int id) {
        return this;
    }

    protected String printValue() {
        return basics.get(0).printValue() + "\t" + acid.printValue();
    }

    protected String toSmiles() {
        // Unlike the other structures, the SMILES here is rendered from the fully built ester
        // molecule.
        return getMolecule().toFormat("smiles");
    }

    @Override
    public boolean hasLocant(Locant l) {
        return false;
    }

    public boolean hasAtom(String symbol) {
        return false;
    }

}
