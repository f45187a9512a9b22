/*
 * Holds a table of parent ring systems for name generation. Each entry is parsed once from a
 * CXSMILES string whose atom-label block gives every atom its ring locant, and a new Dictionary
 * sorts the whole table with dictionaryOrder. Entries whose SMILES uses an atom list such as
 * [n,as,p] cover a family of parents. Their getName override reads the element of the matched atom
 * through the atom map and picks the name, or returns null to reject the match. Callers reach the
 * sorted array through getStructures, and each entry's query as a Molecule or as a cached
 * StaticMolecule. fusedCriteria compares two queries by the hetero atoms found once alias labels
 * are turned into locant numbers.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.io.formats.smiles.CxsmilesImport;
import beldetia.marvin.util.JavaLangUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.StaticMolecule;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public class Dictionary {

    /**
     * Every Structure constructor parses with this one importer. It must stay declared above
     * structures: instance field initializers run in textual order, so it is already set when the
     * array initializer builds each entry. Below the array it would still be null while the
     * entries are parsed.
     */
    private CxsmilesImport smiImporter = new CxsmilesImport();

    /**
     * The body runs only after all field initializers, so structures is already filled here. The
     * in-place sort means getStructures hands out the table in dictionaryOrder, not in declaration
     * order. Every new Dictionary parses and sorts the whole table again.
     */
    public Dictionary() {
        Arrays.sort(
            this.structures,
            new Comparator<Object>() {
                @Override
                public int compare(final Object o1, final Object o2) {
                    // The array holds only Structure objects, so the casts hold. Only the query
                    // molecules decide the order; names play no part.
                    return Dictionary.dictionaryOrder(
                        ((Structure) o1).query,
                        ((Structure) o2).query
                    );
                }
            }
        );
    }

    /**
     * Each label block lists one locant per atom in SMILES order. For example, naphthalene
     * "c1ccc2ccccc2c1" gives its first atom locant 7 and the fused atom that follows locant 4a.
     * Labels such as 3a^1 name interior atoms. Entries built with false clear ignoreBondType, and
     * those chained through notSaturated() set notSaturated. Entries with no name rely on their
     * getName override.
     */
    Structure[] structures = {
        new Structure("benzene", "c1ccccc1", false),
        new Structure("pyridazine", "n1ncccc1 |$1;2;3;4;5;6$|").notSaturated(),
        new Structure("pyrimidine", "n1cnccc1 |$1;2;3;4;5;6$|").notSaturated(),
        new Structure("imidazolidine", "N1CNCC1 |$1;2;3;4;5$|", false),
        new Structure("imidazole", "n1cncc1 |$1;2;3;4;5$|"),
        new Structure("piperazine", "C1CNCCN1 |$3;2;1;6;5;4$|", false),
        new Structure("pyrazine", "c1cnccn1 |$3;2;1;6;5;4$|"),
        new Structure("pyrazolidine", "N1NCCC1 |$1;2;3;4;5$|", false),
        new Structure("pyrazole", "n1nccc1 |$1;2;3;4;5$|"),
        new Structure("morpholine", "O1CCNCC1 |$1;2;3;4;5;6$|", false),
        new Structure("thiomorpholine", "S1CCNCC1 |$1;2;3;4;5;6$|", false),
        new Structure("selenomorpholine", "[Se]1CCNCC1 |$1;2;3;4;5;6$|", false),
        new Structure("telluromorpholine", "[Te]1CCNCC1 |$1;2;3;4;5;6$|", false),
        new Structure("adamantane", "C1C2CC3CC1CC(C2)C3 |$9;5;4;3;2;1;8;7;6;10$|"),
        new Structure("ovalene", "c1cc2ccc3cc4ccc5ccc6ccc7cc8ccc1c9c2c3c%10c4c5c6c7c%10c89 |$11;10;9a;9;8;7a;7;6a;6;5;4a;4;3;2a;2;1;14a;14;13a;13;12;11a;11a^1;9a^1;7a^1;6a^2;6a^1;4a^1;2a^1;14a^1;13a^2;13a^1$|"),
        new Structure("pyranthrene", "c1ccc2c(c1)cc3ccc4cc5c6ccccc6cc7ccc8cc2c3c4c8c57 |$10;11;12;12a;8a;9;8;7a;7;6;5a;5;4b;4a;4;3;2;1;16a;16;15a;15;14;13a;13;12b;7a^1;5a^1;13a^1;4b^1$|"),
        new Structure("coronene", "c1cc2ccc3ccc4ccc5ccc6ccc1c7c2c3c4c5c67 |$12;11;10a;10;9;8a;8;7;6a;6;5;4a;4;3;2a;2;1;12a;12a^1;10a^1;8a^1;6a^1;4a^1;2a^1$|"),
        new Structure("rubicene", "c1ccc2c(c1)c3cccc4c5c6ccccc6c7cccc(c2c34)c57 |$12;13;14;14a;10b;11;10a;10;9;8;7c;7b;7a;7;6;5;4;3b;3a;3;2;1;14c;14b;7c^1;3a^1$|"),
        new Structure("perylene", "c1cc2cccc3c4cccc5cccc(c(c1)c23)c45 |$5;4;3a;3;2;1;12b;12a;12;11;10;9a;9;8;7;6b;6a;6;3a^1;6b^1$|"),
        new Structure("picene", "c1ccc2c(c1)ccc3c2ccc4c5ccccc5ccc34 |$10;11;12;12a;8a;9;8;7;6b;12b;13;14;14a;14b;1;2;3;4;4a;5;6;6a$|"),
        new Structure("pleiadene", "c1ccc2cc3cccc4cccc(cc2c1)c34 |$10;9;8;7a;7;6a;6;5;4;3a;3;2;1;12a;12;11a;11;3a^1$|"),
        new Structure("chrysene", "c1ccc2c(c1)ccc3c4ccccc4ccc23 |$8;9;10;10a;6a;7;6;5;4b;4a;4;3;2;1;12a;12;11;10b$|"),
        new Structure("pyrene", "c1cc2ccc3cccc4ccc(c1)c2c34 |$2;1;10a;10;9;8a;8;7;6;5a;5;4;3a;3;3a^1;5a^1$|"),
        new Structure("fluoranthene", "c1ccc2c(c1)c3cccc4cccc2c34 |$8;9;10;10a;6b;7;6a;6;5;4;3a;3;2;1;10b;3a^1$|"),
        new Structure("anthracene", "c1ccc2cc3ccccc3cc2c1 |$7;6;5;10a;10;4a;4;3;2;1;9a;9;8a;8$|"),
        new Structure("phenanthrene", "c1ccc2c(c1)ccc3ccccc23 |$7;6;5;4b;8a;8;9;10;10a;1;2;3;4;4a$|"),
        new Structure("phenalene", "c1ccc2cccc3cccc1c23 |$1;2;3;3a;4;5;6;6a;7;8;9;9a;3a^1$|"),
        new Structure("fluorene", "c1c2ccccc2c3ccccc13 |$9;8a;8;7;6;5;4b;4a;4;3;2;1;9a$|"),
        new Structure("s-indacene", "c1cc2cc3cccc3cc2c1 |$2;3;3a;4;4a;5;6;7;7a;8;8a;1$|"),
        new Structure("as-indacene", "c1cc2ccc3cccc3c2c1 |$2;3;3a;4;5;5a;6;7;8;8a;8b;1$|"),
        new Structure("azulene", "c1cc2cccccc2c1 |$2;1;8a;8;7;6;5;4;3a;3$|"),
        new Structure("naphthalene", "c1ccc2ccccc2c1 |$7;6;5;4a;4;3;2;1;8a;8$|"),
        new Structure("indene", "c1cc2ccccc2c1 |$2;3;3a;4;5;6;7;7a;1$|"),
        new Structure("acenaphthylene", "c1cc2cccc3cccc1c23 |$1;2;2a;3;4;5;5a;6;7;8;8a;2b$|"),
        new Structure("aceanthrylene", "c1cc2c3c1cccc3cc4ccccc24 |$2;1;10b;2a^1;2a;3;4;5;5a;6;6a;7;8;9;10;10a$|"),
        new Structure("acephenanthrylene", "c1cc2cc3ccccc3c4cccc1c24 |$4;5;5a;6;6a;7;8;9;10;10a;10b;1;2;3;3a;3a^1$|"),
        new Structure("1,7-phenanthroline", "c1cnc2c(c1)ccc3ncccc23 |$3;2;1;10b;4a;4;5;6;6a;7;8;9;10;10a$|"),
        new Structure("1,8-phenanthroline", "c1cnc2c(c1)ccc3cnccc23 |$3;2;1;10b;4a;4;5;6;6a;7;8;9;10;10a$|"),
        new Structure("1,9-phenanthroline", "c1cnc2c(c1)ccc3ccncc23 |$3;2;1;10b;4a;4;5;6;6a;7;8;9;10;10a$|"),
        new Structure("1,10-phenanthroline", "c1cnc2c(c1)ccc3cccnc23 |$3;2;1;10b;4a;4;5;6;6a;7;8;9;10;10a$|"),
        new Structure("2,7-phenanthroline", "c1cnc2ccc3ccncc3c2c1 |$9;8;7;6a;6;5;4a;4;3;2;1;10b;10a;10$|"),
        new Structure("2,8-phenanthroline", "c1cc2ccc3cnccc3c2cn1 |$3;4;4a;5;6;6a;7;8;9;10;10a;10b;1;2$|"),
        new Structure("2,9-phenanthroline", "c1cc2ccc3ccncc3c2cn1 |$3;4;4a;5;6;6a;7;8;9;10;10a;10b;1;2$|"),
        new Structure("3,7-phenanthroline", "c1cnc2ccc3cnccc3c2c1 |$9;8;7;6a;6;5;4a;4;3;2;1;10b;10a;10$|"),
        new Structure("3,8-phenanthroline", "c1cc2c(ccc3cnccC23)cn1 |$2;1;10b;4a;5;6;6a;7;8;9;10;10a;4;3$|"),
        new Structure("4,7-phenanthroline", "c1cnc2ccc3ncccc3c2c1 |$2;3;4;4a;5;6;6a;7;8;9;10;10a;10b;1$|"),
        new Structure("perimidine", "c1cc2cccc3nccc(c1)c23 |$5;6;6a;7;8;9;9a;1;2;3;3a;4;3a^1$|"),
        new Structure("c1ccc2[n,as,p]c3ccccc3cc2c1 |$2;3;4;4a;10;10a;5;6;7;8;8a;9;9a;1$|") {
            // aa maps query atom indices to atom indices in the matched molecule. Query index 4 is
            // the [n,as,p] atom with locant 10, so N (7) gives acridine, P (15) acridophosphine
            // and As (33) acridarsine. The default throw is reached only if the matched atom is
            // another element.
            @Override
            String getName(final Molecule mol, final int[] aa) {
                switch (mol.getAtom(aa[4]).getAtno()) {
                    case 7:
                        return "acridine";
                    case 15:
                        return "acridophosphine";
                    case 33:
                        return "acridarsine";
                    default:
                        throw new IUPACNamer.Failure("Unhandled case");
                }
            }
        },
        new Structure("c1ccc2c(c1)c[n,as,p]c3ccccc23 |$8;9;10;10a;6a;7;6;5;4a;4;3;2;1;10b$|") {
            // Query index 7 is the list atom with locant 5. Counting c1,c,c,c2,c(,c1),c gives
            // seven atoms before it.
            @Override
            String getName(final Molecule mol, final int[] aa) {
                switch (mol.getAtom(aa[7]).getAtno()) {
                    case 7:
                        return "phenanthridine";
                    case 15:
                        return "phosphanthridine";
                    case 33:
                        return "arsanthridine";
                    default:
                        throw new IUPACNamer.Failure("Unhandled case");
                }
            }
        },
        new Structure("carbazole", "c1ccc2c(c1)nc3ccccc23 |$2;3;4;4a;9a;1;9;8a;8;7;6;5;4b$|"),
        new Structure("pteridine", "c1cnc2ncncc2n1 |$6;7;8;8a;1;2;3;4;4a;5$|"),
        new Structure("cinnoline", "c1ccc2nnccc2c1 |$6;7;8;8a;1;2;3;4;4a;5$|"),
        new Structure("quinazoline", "c1ccc2ncncc2c1 |$6;7;8;8a;1;2;3;4;4a;5$|"),
        new Structure("quinoxaline", "c1ccc2nccnc2c1 |$6;7;8;8a;1;2;3;4;4a;5$|"),
        new Structure("1,5-naphthyridine", "c1cnc2cccnc2c1 |$3;2;1;8a;8;7;6;5;4a;4$|"),
        new Structure("1,6-naphthyridine", "c1cnc2ccncc2c1 |$3;2;1;8a;8;7;6;5;4a;4$|"),
        new Structure("1,7-naphthyridine", "c1cnc2cnccc2c1 |$3;2;1;8a;8;7;6;5;4a;4$|"),
        new Structure("1,8-naphthyridine", "c1cnc2ncccc2c1 |$3;2;1;8a;8;7;6;5;4a;4$|"),
        new Structure("2,6-naphthyridine", "c1cc2cnccc2cn1 |$3;4;4a;5;6;7;8;8a;1;2$|"),
        new Structure("2,7-naphthyridine", "c1cc2ccncc2cn1 |$3;4;4a;5;6;7;8;8a;1;2$|"),
        new Structure("phthalazine", "c1ccc2cnncc2c1 |$6;7;8;8a;1;2;3;4;4a;5$|"),
        new Structure("c1ccc2[n,as,p]cccc2c1 |$6;7;8;8a;1;2;3;4;4a;5$|") {
            // Query index 4 is the list atom with locant 1, directly after the fused atom c2 at
            // index 3.
            @Override
            String getName(final Molecule mol, final int[] aa) {
                switch (mol.getAtom(aa[4]).getAtno()) {
                    case 7:
                        return "quinoline";
                    case 15:
                        return "phosphinoline";
                    case 33:
                        return "arsinoline";
                    default:
                        throw new IUPACNamer.Failure("Unhandled case");
                }
            }
        },
        new Structure("c1ccc2c[n,as,p]ccc2c1 |$6;7;8;8a;1;2;3;4;4a;5$|") {
            // Query index 5 is the list atom with locant 2, one carbon further along the ring than
            // in the quinoline entry.
            @Override
            String getName(final Molecule mol, final int[] aa) {
                switch (mol.getAtom(aa[5]).getAtno()) {
                    case 7:
                        return "isoquinoline";
                    case 15:
                        return "isophosphinoline";
                    case 33:
                        return "isoarsinoline";
                    default:
                        throw new IUPACNamer.Failure("Unhandled case");
                }
            }
        },
        new Structure("c1cc[n,as,p]2ccccc2c1 |$2;3;4;5;6;7;8;9;9a;1$|") {
            // Query index 3 is the list atom carrying locant 5 at the ring fusion. An unknown
            // element throws a Failure that names it through PeriodicSystem.
            @Override
            String getName(final Molecule mol, final int[] aa) {
                switch (mol.getAtom(aa[3]).getAtno()) {
                    case 7:
                        return "quinolizine";
                    case 15:
                        return "phosphinolizine";
                    case 33:
                        return "arsinolizine";
                    default:
                        throw new IUPACNamer.Failure(
                            "Unhandled case: " +
                            PeriodicSystem.getName(mol.getAtom(aa[3]).getAtno())
                        );
                }
            }
        },
        new Structure("purine", "c1nc2cncnc2n1 |$8;7;5;6;1;2;3;4;9$|"),
        new Structure("indazole", "n1ncc2ccccc12 |$1;2;3;3a;4;5;6;7;7a$|"),
        new Structure("c1cc2ccccc2[n,as,p]1 |$2;3;3a;4;5;6;7;7a;1$|") {
            // Query index 8 is the list atom with locant 1, the last atom of the SMILES, closing
            // ring 1.
            @Override
            String getName(final Molecule mol, final int[] aa) {
                switch (mol.getAtom(aa[8]).getAtno()) {
                    case 7:
                        return "indole";
                    case 15:
                        return "phosphindole";
                    case 33:
                        return "arsindole";
                    default:
                        throw new IUPACNamer.Failure("Unhandled case");
                }
            }
        },
        new Structure("c1[n,as,p]cc2ccccc12 |$3;2;1;7a;7;6;5;4;3a$|") {
            // Query index 1 is the list atom with locant 2, between the carbons with locants 3 and
            // 1.
            @Override
            String getName(final Molecule mol, final int[] aa) {
                switch (mol.getAtom(aa[1]).getAtno()) {
                    case 7:
                        return "isoindole";
                    case 15:
                        return "isophosphindole";
                    case 33:
                        return "isoarsindole";
                    default:
                        throw new IUPACNamer.Failure("Unhandled case");
                }
            }
        },
        new Structure("c1cc2cccc[n,as,p]2c1 |$2;1;8a;8;7;6;5;4;3$|") {
            // Query index 7 is the list atom with locant 4 at the ring fusion.
            @Override
            String getName(final Molecule mol, final int[] aa) {
                switch (mol.getAtom(aa[7]).getAtno()) {
                    case 7:
                        return "indolizine";
                    case 15:
                        return "phosphindolizine";
                    case 33:
                        return "arsindolizine";
                    default:
                        throw new IUPACNamer.Failure("Unhandled case");
                }
            }
        },
        new Structure("pyrrolizine", "c1cc2cccn2c1 |$2;1;7a;7;6;5;4;3$|"),
        new Structure("xanthene", "c1ccc2oc3ccccc3cc2c1 |$2;3;4;4a;10;10a;5;6;7;8;8a;9;9a;1$|"),
        new Structure("thioxanthene", "c1c2ccccc2sc3ccccc13 |$9;9a;1;2;3;4;4a;10;10a;5;6;7;8;8a$|"),
        new Structure("selenoxanthene", "c1c2ccccc2[Se]c3ccccc13 |$9;9a;1;2;3;4;4a;10;10a;5;6;7;8;8a$|"),
        new Structure("telluroxanthene", "c1c2ccccc2[Te]c3ccccc13 |$9;9a;1;2;3;4;4a;10;10a;5;6;7;8;8a$|"),
        new Structure("C1[O,S,Se,Te]c2ccccc2CC1 |$2;1;8a;8;7;6;5;4a;4;3$|") {
            // The variable names follow query indices, not locants: aa[0], aa[9] and aa[8] carry
            // locants 2, 3 and 4. The bond types are taken from the matched molecule, so when
            // bonds 2-3 and 3-4 are both single this template gives no name. Otherwise the element
            // at index 1 (locant 1) decides, e.g. 34 gives selenochromene.
            @Override
            String getName(final Molecule mol, final int[] aa) {
                final MolAtom a0 = mol.getAtom(aa[0]), a9 = mol.getAtom(aa[9]),
                              a8 = mol.getAtom(aa[8]);
                final MolBond b01 = a0.getBondTo(a9), b12 = a9.getBondTo(a8);
                if (b01.getType() == 1 && b12.getType() == 1) {
                    return null;    // both ring bonds single: no match
                }
                switch (mol.getAtom(aa[1]).getAtno()) {
                    case 8:
                        return "chromene";
                    case 16:
                        return "thiochromene";
                    case 34:
                        return "selenochromene";
                    case 52:
                        return "tellurochromene";
                    default:
                        throw new IUPACNamer.Failure("Unhandled case");
                }
            }
        },
        new Structure("C1[O,S,Se,Te]C=Cc2ccccc12 |$1;2;3;4;4a;5;6;7;8;8a$|") {
            // Here a0, a9 and a8 hold query indices 2, 3 and 4, which carry locants 3, 4 and 4a.
            // The same null rule applies to bonds 3-4 and 4-4a. The hetero atom sits at index 1,
            // locant 2.
            @Override
            String getName(final Molecule mol, final int[] aa) {
                final MolAtom a0 = mol.getAtom(aa[2]), a9 = mol.getAtom(aa[3]),
                              a8 = mol.getAtom(aa[4]);
                final MolBond b01 = a0.getBondTo(a9), b12 = a9.getBondTo(a8);
                if (b01.getType() == 1 && b12.getType() == 1) {
                    return null;    // both ring bonds single: no match
                }
                switch (mol.getAtom(aa[1]).getAtno()) {
                    case 8:
                        return "isochromene";
                    case 16:
                        return "isothiochromene";
                    case 34:
                        return "isoselenochromene";
                    case 52:
                        return "isotellurochromene";
                    default:
                        throw new IUPACNamer.Failure("Unhandled case");
                }
            }
        },
        new Structure(
            "c1ccc2[N,O,S,Se,Te,P,As,Si,B]c3ccccc3[N,O,S,Se,Te,P,As,Si,B]c2c1" +
            " |$2;3;4;4a;5;5a;6;7;8;9;9a;10;10a;1$|"
        ) {
            // The two list atoms are query index 4 (locant 5) and query index 11 (locant 10). Both
            // must be the same element before a name is picked.
            @Override
            String getName(final Molecule mol, final int[] aa) {
                final int atno = mol.getAtom(aa[4]).getAtno();
                // For example, N (7) at locant 5 with S (16) at locant 10 makes the atomic numbers
                // differ.
                if (atno != mol.getAtom(aa[11]).getAtno()) {
                    // only named when both hetero atoms are the same element
                    return null;
                }
                switch (atno) {
                    case 7:
                        return "phenazine";
                    case 5:
                        return "boranthrene";
                    case 8:
                        return "oxanthrene";
                    case 14:
                        return "silanthrene";
                    case 15:
                        return "phosphanthrene";
                    case 16:
                        return "thianthrene";
                    case 33:
                        return "arsanthrene";
                    case 34:
                        return "selenanthrene";
                    case 52:
                        return "telluranthrene";
                    default:
                        throw new IUPACNamer.Failure("Unhandled case");
                }
            }
        },
        new Structure("n1c2ccccc2[O,S,Se,Te]c3ccccc13 |$10;10a;1;2;3;4;4a;5;5a;6;7;8;9;9a$|") {
            // The N at index 0 (locant 10) is fixed. The element at query index 7 (locant 5) picks
            // the name, e.g. 16 gives phenothiazine.
            @Override
            String getName(final Molecule mol, final int[] aa) {
                switch (mol.getAtom(aa[7]).getAtno()) {
                    case 8:
                        return "phenoxazine";
                    case 16:
                        return "phenothiazine";
                    case 34:
                        return "phenoselenazine";
                    case 52:
                        return "phenotellurazine";
                    default:
                        throw new IUPACNamer.Failure("Unhandled case");
                }
            }
        },
        new Structure("n1c2ccccc2[P,As]c3ccccc13 |$5;4a;4;3;2;1;10a;10;9a;9;8;7;6;5a$|") {
            // Query index 7 carries locant 10 in this numbering, while the fixed N at index 0 has
            // locant 5.
            @Override
            String getName(final Molecule mol, final int[] aa) {
                switch (mol.getAtom(aa[7]).getAtno()) {
                    case 15:
                        return "phenophosphazinine";
                    case 33:
                        return "phenarsazinine";
                    default:
                        throw new IUPACNamer.Failure("Unhandled case");
                }
            }
        },
        new Structure(
            "[S,Se,Te,P,As,Sb]1~c2ccccc2Oc3ccccc13" +
            " |$10;10a;1;2;3;4;4a;5;5a;6;7;8;9;9a$|"
        ) {
            // The ~ query bond matches any bond type to the list atom at index 0 (locant 10). The
            // O at locant 5 is fixed, so only that first atom's element picks the name.
            @Override
            String getName(final Molecule mol, final int[] aa) {
                switch (mol.getAtom(aa[0]).getAtno()) {
                    case 16:
                        return "phenoxathiine";
                    case 34:
                        return "phenoxaselenine";
                    case 52:
                        return "phenoxatellurine";
                    case 15:
                        return "phenoxaphosphinine";
                    case 33:
                        return "phenoxarsinine";
                    case 51:
                        return "phenoxastibinine";
                    default:
                        throw new IUPACNamer.Failure("Unhandled case");
                }
            }
        },
        new Structure(
            "phenothiarsinine",
            "[As]1~c2ccccc2Sc3ccccc13" +
            " |$10;10a;1;2;3;4;4a;5;5a;6;7;8;9;9a$|"
        ),
        new Structure(
            "phenomercurazine",
            "c1ccc2[hg]c3ccccc3nc2c1" +
            " |$3;2;1;10a;10;9a;9;8;7;6;5a;5;4a;4$|"
        ),
        new Structure("adamantane", "C1C2CC3CC1CC(C2)C3 |$2;3;4;5;9;1;8;7;10;6$|"),
        new Structure("cubane", "C12C3C4C1C5C2C3C45 |$1;2;3;4;7;6;5;8$|"),
        new Structure("prismane", "C12C3C1C4C2C34 |$1;2;6;5;4;3$|"),
    };

    /**
     * Returns the field itself, already sorted by the constructor. Changes made through it affect
     * this Dictionary's table.
     */
    public Structure[] getStructures() {
        return this.structures;
    }

    /**
     * The class is not static because its constructor uses the enclosing Dictionary's smiImporter.
     * Every Structure therefore belongs to one Dictionary instance.
     */
    public class Structure {
        /**
         * Parsed from the CXSMILES string, with each atom's label kept as its alias.
         */
        Molecule query;
        /**
         * Null for family entries, whose overridden getName picks the name per match instead.
         */
        String name;
        /**
         * True unless the three-argument constructor was given false.
         */
        boolean ignoreBondType;
        /**
         * False until notSaturated() is called.
         */
        boolean notSaturated;
        /**
         * Cache for getStaticQuery, null until its first call.
         */
        StaticMolecule sQuery;

        /**
         * Leaves name null, so the base getName and toString return null. Each entry in the table
         * that uses this constructor overrides getName.
         */
        Structure(final String smi) {
            this(null, smi);
        }

        Structure(
            final String name,
            final String smi
        ) {
            this(name, smi, true);
        }

        /**
         * A parse IOException is rethrown unchecked, so one bad table entry makes the whole
         * Dictionary construction fail.
         */
        Structure(
            final String name,
            final String smi,
            final boolean ignoreBondType
        ) {
            this.name = name;

            this.query = new Molecule();
            this.ignoreBondType = ignoreBondType;
            try {
                smiImporter.readMol(smi, this.query);
            } catch (IOException ex) {
                throw JavaLangUtil.newRuntimeException(ex);
            }
        }

        /**
         * Returns the fixed name whatever the match. Overrides read the matched atoms through
         * idxMap and may return null to reject the match.
         */
        String getName(final Molecule mol, final int[] idxMap) {
            return this.name;
        }

        /**
         * Returns this so the flag can be set inline in the array initializer, as the pyridazine
         * and pyrimidine entries do.
         */
        Structure notSaturated() {
            this.notSaturated = true;
            return this;
        }

        @Override
        public String toString() {
            return this.name;
        }

        public Molecule getQuery() {
            return this.query;
        }

        /**
         * The StaticMolecule is built from query on the first call and the same object is returned
         * afterwards.
         */
        public StaticMolecule getStaticQuery() {
            if (this.sQuery == null) {
                this.sQuery = new StaticMolecule(this.query);
            }
            return this.sQuery;
        }
    }

    /**
     * compareCyclic1 (called with true) decides first. Only a tie falls through to compareCyclic2,
     * whose result is negated so that criterion sorts in reverse: a raw 1 becomes -1 and puts q1
     * first. When both give 0 the result is 0, and because the object Arrays.sort is stable, tied
     * entries keep their declaration order.
     */
    public static int dictionaryOrder(final Molecule q1, final Molecule q2) {
        int cmp = ParentFinder.compareCyclic1(q1, q2, true);
        if (cmp != 0) {
            return cmp;
        }
        cmp = ParentFinder.compareCyclic2(q1, q2);
        if (cmp != 0) {
            return -cmp;
        }

        return cmp;
    }

    /**
     * Builds the hetero-atom list for each query with getHA, then delegates the comparison to
     * HeteroAnalyser.
     */
    static int fusedCriteria(final Molecule q1, final Molecule q2) {
        return HeteroAnalyser.compareHeteroAtoms(
            getHA(q1),
            getHA(q2)
        );
    }

    private static HeteroAnalyser.HeteroAtom[] getHA(final Molecule mol) {
        // nb[i] holds the locant number that Util.locant derives from atom i's alias, filled from
        // the last atom down to index 0. An empty molecule yields an empty array, and
        // findHeteroAtoms receives null as its third argument.
        final int[] nb = new int[mol.getAtomCount()];
        int i = nb.length;
        while (--i >= 0) {
            nb[i] = Util.locant(mol.getAtom(i).getAliasstr());
        }
        return HeteroAnalyser.findHeteroAtoms(mol, nb, null);
    }
}

// vim: sw=4:ts=4:et:sts=4
