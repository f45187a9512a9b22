/*
 * Holds a static table of functional-group entries that drive name export. Each entry is built
 * from a SMARTS query plus suffix and prefix names, and an optional seniority key packed into one
 * int. Chained builder calls set its flags when the class loads. Callers get the parsed query
 * through getQuery and filter matches through checkMatchedAtom, checkSubstitutedAtom and
 * checkRadical. Entries that implement Cloneable are copied per molecule by cloneIfNeeded, so
 * their per-match counters are not shared. The table and all of its entries are static and shared
 * by every caller.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.JavaLangUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StaticMolecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Holds only nested entry types and the static table, and is never instantiated here. Its
 * package-private members are read directly by other classes in this package.
 */
abstract class GroupDictionary {
    /**
     * Adds nothing but the Cloneable marker. That marker is the test cloneIfNeeded uses, so
     * anonymous subclasses that count things during a match get a fresh copy instead of mutating
     * the shared table entry.
     */
    static class StatefullStructure extends Structure implements Cloneable {
        /**
         * Only the seniority-keyed form exists here, so every stateful entry has both a packed key
         * and a suffix name slot.
         */
        StatefullStructure(int seniorityClass, int seniorityGroup,
                int seniorityIndex, String suffixName, String prefixName,
                String smarts) {
            super(seniorityClass, seniorityGroup, seniorityIndex, suffixName,
                    prefixName, smarts);
        }
    }

    /**
     * One dictionary entry: a parsed query, its names, a packed seniority int and behaviour flags.
     * The flags are set by builder methods that return this, so table entries can chain them. The
     * non-final methods are hooks that anonymous table entries override.
     */
    static class Structure {

        // packs the ordering keys into one int, one byte each from the top
        static int seniority(int major, int minor, int index) {
            // Example: seniority(11, 16, 100) = 184549376 + 1048576 + 25600 = 185623552, with the
            // low byte left 0. The keys are not masked, so an index of 256 or more spills into the
            // minor byte. A major value of 128 or more makes the result negative.
            return (major << 24) + (minor << 16) + (index << 8);
        }

        /**
         * Same packing, with sub added into the low byte unmasked. It is used by setSuffix3 to
         * rebuild the key with one byte replaced.
         */
        static int seniority(int major, int minor, int index, int sub) {
            return (major << 24) + (minor << 16) + (index << 8) + sub;
        }

        /**
         * Stays -1 for entries built with the prefix-only constructor. All its bits are set, so
         * getSuffix1, getSuffix2 and getSuffix4 each read 255 until a setter changes it.
         */
        int suffixJuniority = -1;
        /**
         * Cleared by noNeedLocant and also by carbonEating. The needsLocants hook below does not
         * read this field.
         */
        boolean needLocant = true;
        /**
         * Set only through carbonEating, which always clears needLocant at the same time.
         */
        boolean eatCarbon = false;
        /**
         * Set by complex(). It is a plain flag and does not alter the query or names.
         */
        boolean complex = false;
        boolean acceptsSubstituents = false;
        boolean alwaysParent = false;
        boolean ignoreCharge = false;
        boolean ignoreQueryProperties = false;
        /**
         * Null for some seniority-keyed entries. checkRadical treats a null prefix as "cannot be a
         * radical".
         */
        String prefixName;
        /**
         * Null for entries built with the prefix-only constructor. toString then falls back to
         * prefixName.
         */
        String suffixName;
        /**
         * Set by asRadical. For example, the peroxol entry stores "dioxidanyl".
         */
        String radicalName;
        /**
         * Set by asTurnedRadical. Only the carboxamide entry sets it, to "amidyl".
         */
        String turnedRadicalName;
        /**
         * Set by turned(). For example, carboxamide stores "amido" and sulfonamide stores
         * "sulfonamido".
         */
        String turnedPrefixName;
        /**
         * Set by suffixPrefix(). Only the N-hydroxy carboximidic entry uses it.
         */
        String suffixPrefix;
        /**
         * Parsed once in the constructor from the SMARTS string. Atom 0 may be altered there
         * before anything else sees it.
         */
        Molecule query;
        /**
         * Built lazily by getQuery and then reused. It is private, so getQuery is the only way to
         * obtain it.
         */
        private StaticMolecule sQuery;
        /**
         * Defaults to 1. Entries whose SMARTS attach through a double or triple bond to * raise
         * it, such as oxo (O=*) to 2 and nitrile oxide ([Nv5](#*)=O) to 3.
         */
        int rootBond = 1;
        /**
         * Holds the lowest-index bond of type 2 in the query, or stays null when the query has no
         * double bond.
         */
        MolBond doubleBond;

        /**
         * Prefix-only form: suffixName stays null and suffixJuniority stays -1. A null smarts
         * throws NullPointerException from getBytes, outside the try block.
         */
        Structure(String prefixName, String smarts) {
            this.prefixName = prefixName;
            try {
                // getBytes uses the platform default charset. The SMARTS strings in the table are
                // plain ASCII, so any common default reads them the same way.
                final MolInputStream mis = new MolInputStream(
                        new ByteArrayInputStream(smarts.getBytes()));
                final MolImporter mi = new MolImporter(mis, "smarts");
                // The text is read as a query, so the valence and H properties that
                // checkMatchedAtom and specificCheckMatchedAtom read stay on the query atoms.
                mi.setQueryMode(true);
                query = mi.read();
                // Assumes the query has at least one atom. Every table SMARTS starts with an atom.
                final MolAtom zero = query.getAtom(0);
                // Turns one implicit hydrogen on the first atom into a radical, so that atom
                // carries one free valence. Example: an atom with no radical and 2 implicit H ends
                // with radical 1 and 1 implicit H. An atom that already has a radical, or has no
                // implicit H, is left as parsed.
                if (zero.getRadical() == 0 && zero.getImplicitHcount() > 0) {
                    zero.setRadical(1);
                    zero.setImplicitHcount(zero.getImplicitHcount() - 1);
                }
            } catch (IOException e) {
                // The IOException is rethrown unchecked. A table entry that fails here aborts
                // static initialisation, which surfaces as ExceptionInInitializerError on first
                // use of the class.
                throw JavaLangUtil.newRuntimeException(e);
            }
            // Runs only after query has been read successfully, because it walks the query's
            // bonds.
            findDoubleBond();
        }

        /**
         * Delegates to the prefix-only constructor first, so the query is parsed before the key
         * and suffix name are set.
         */
        Structure(int seniorityClass, int seniorityGroup, int seniorityIndex,
                String suffixName, String prefixName, String smarts) {
            this(prefixName, smarts);
            suffixJuniority = seniority(seniorityClass, seniorityGroup,
                    seniorityIndex);
            this.suffixName = suffixName;
        }

        void setSuffix1(int group) {
            // Replaces only the top byte. Example: the key of (11,16,100) with setSuffix1(5)
            // becomes (5,16,100,0). On an unset key of -1 the result is (group << 24) + 0xFFFFFF.
            suffixJuniority = (group << 24) + (suffixJuniority & 0xFFFFFF);
        }

        int getSuffix1() {
            // The unsigned shift reads the top byte as 0 to 255, so an unset key of -1 gives 255
            // rather than -1.
            return suffixJuniority >>> 24;
        }

        int getSuffix2() {
            // Second byte of the key. For example, (11,16,100) gives 16.
            return (suffixJuniority >>> 16) & 0xFF;
        }

        /**
         * Low byte, which is 0 for every key built by the three-key constructor.
         */
        int getSuffix4() {
            return suffixJuniority & 0xFF;
        }

        void setSuffix3(int index) {
            // Rebuilds the key with only the third byte replaced. Example: (11,16,100,0) with
            // setSuffix3(3) gives (11,16,3,0). An index of 256 or more would spill into the second
            // byte.
            suffixJuniority = seniority(getSuffix1(), getSuffix2(), index,
                    getSuffix4());
        }

        void setSuffix4(int index) {
            // ORs into the key rather than replacing it. It yields exactly index in the low byte
            // only when that byte is still 0, as the three-key constructor leaves it. On an unset
            // key of -1 it changes nothing.
            suffixJuniority |= index;
        }

        StaticMolecule getQuery() {
            // The wrapper is created on the first call only. Later calls return the same object
            // even when the caller works on a clone, because clone copies this field.
            if (sQuery == null) {
                sQuery = new StaticMolecule(query);
            }
            return sQuery;
        }

        /**
         * Each builder below sets one field and returns this, which lets table entries chain them
         * after construction.
         */
        Structure noNeedLocant() {
            needLocant = false;
            return this;
        }

        Structure carbonEating() {
            // A carbon-eating entry never asks for a locant, so both flags change together.
            eatCarbon = true;
            needLocant = false;
            return this;
        }

        Structure complex() {
            complex = true;
            return this;
        }

        Structure suffixPrefix(String suffixPrefix) {
            this.suffixPrefix = suffixPrefix;
            return this;
        }

        Structure acceptsSubstituents() {
            acceptsSubstituents = true;
            return this;
        }

        Structure alwaysParent() {
            alwaysParent = true;
            return this;
        }

        Structure turned(String turnedPrefixName) {
            this.turnedPrefixName = turnedPrefixName;
            return this;
        }

        @Override
        public String toString() {
            // Suffix-named entries print their suffix. Prefix-only entries print their prefix,
            // which may be an empty string, as with sulfonodithioamide.
            if (suffixName != null) {
                return suffixName;
            }
            return prefixName;
        }

        Structure cloneIfNeeded(Molecule mol) {
            // Only StatefullStructure and its anonymous subclasses pass this test. Every other
            // entry is returned as the shared table instance, so its fields must not be changed
            // per molecule.
            if (this instanceof Cloneable) {
                try {
                    // Object.clone makes a shallow copy. query, sQuery and doubleBond stay shared
                    // with the table entry, while counters such as substitutions are copied at
                    // their current value.
                    Structure t = (Structure) clone();
                    // Gives the copy a chance to bind to the molecule being named. The base hook
                    // does nothing.
                    t.setMolecule(mol);
                    return t;
                } catch (CloneNotSupportedException e) {
                    throw JavaLangUtil.newRuntimeException(e);
                }
            }
            return this;
        }

        /**
         * Base hook called only on clones. Stateful subclasses may override it.
         */
        void setMolecule(Molecule mol) {
        }

        final boolean checkMatchedAtom(MolAtom atom, MolAtom qAtom) {
            // Example: for a query atom [Nv3], the valence property is 3. A target N with valence
            // 2 and one radical gives 3 and passes. Valence 4 fails. A property of 0 or below
            // skips this test.
            final int valence = qAtom.getValenceProp();
            if (valence > 0
                    && atom.getValence() + atom.getRadicalCount() != valence) {
                return false;
            }
            return specificCheckMatchedAtom(atom, qAtom);
        }

        boolean specificCheckMatchedAtom(MolAtom atom, MolAtom qAtom) {
            // Example: for [OH] the H property is 1, so a target atom whose hydrogen count from
            // Chem.getHCount is 0 is rejected. A count of 2 or more still passes.
            final int hCount = qAtom.getQPropAsInt("H");
            if (hCount > 0) {
                if (Chem.getHCount(atom) < hCount) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Default rule: a substituent is accepted when it carries an alias label or hangs off a
         * nitrogen. The hydroxylamine entry overrides this to accept only its first substitution.
         */
        boolean checkSubstitutedAtom(MolAtom parent, MolAtom atom,
                Molecule group, int[] gateAtoms) {
            if (atom.getAliasstr() != null) { // atom carries an alias label
                return true;
            }
            if (parent.getAtno() == 7) { // N-substitution
                return true;
            }
            return false;
        }

        boolean checkRadical(MolAtom radical, MolAtom parentAtom) {
            // An entry without a prefix name has no name to use as a radical, so it is rejected
            // here.
            if (prefixName == null) {
                return false;
            }
            // The guanidine entries refuse to act as a radical when the parent atom carries the
            // alias "2".
            if (suffixName == "guanidine" && "2".equals(parentAtom.getAliasstr())) {
                return false;
            }
            return true;
        }

        /**
         * Base hooks below return fixed defaults. Anonymous table entries override them, as olate
         * does with getCharge and hydroxylamine does with checkAllSubstitutions.
         */
        String getPrefix() {
            return null;
        }

        boolean isAcceptable() {
            return true;
        }

        /**
         * Always returns true here, whatever the needLocant field holds.
         */
        boolean needsLocants() {
            return true;
        }

        /**
         * Base entries are neutral. The olate entry returns -1.
         */
        int getCharge() {
            return 0;
        }

        boolean canHaveSubstituents() {
            return true;
        }

        /**
         * False by default. Hydroxylamine returns true so that every substitution passes through
         * its counting checkSubstitutedAtom.
         */
        boolean checkAllSubstitutions() {
            return false;
        }

        Structure asRadical(String radicalName) {
            this.radicalName = radicalName;
            return this;
        }

        Structure asTurnedRadical(String radicalName) {
            this.turnedRadicalName = radicalName;
            return this;
        }

        /**
         * The parameter is stored as-is into rootBond. The guanidine entries pass 1, which equals
         * the default.
         */
        Structure rootBond(int groupParentIndex) {
            rootBond = groupParentIndex;
            return this;
        }

        private void findDoubleBond() {
            int bc = query.getBondCount();
            // Walks from the last bond down to the first and overwrites on each type-2 bond. It
            // therefore ends holding the lowest-index double bond. Example: S(=O)(=O)N keeps the
            // first of its two S=O bonds.
            while (--bc >= 0) {
                final MolBond bond = query.getBond(bc);
                if (bond.getType() == 2) {
                    doubleBond = bond;
                }
            }
        }
    }

    /**
     * Built once at class load, in the order written, and each SMARTS is parsed as its entry is
     * constructed. Seniority keys are not unique: 7,1,4 and 7,1,11 each appear on two entries, and
     * guanidine appears twice with the same key but mirrored atom labels. Lookups therefore cannot
     * treat a key as identifying a single entry.
     */
    static Structure[] structures = new Structure[] {
            new Acid(2, 1, "pentacarbonic acid", null,
                    "C([OH])(=O)OC(=O)OC(=O)OC(=O)OC(=O)[OH]"),
            new Acid(2, 2, "tetracarbonic acid", null,
                    "C([OH])(=O)OC(=O)OC(=O)OC(=O)[OH]"),
            new Acid(2, 3, "tricarbonic acid", null,
                    "C([OH])(=O)OC(=O)OC(=O)[OH]"),
            new Acid(2, 4, "dicarbonic acid", null, "C([OH])(=O)OC(=O)[OH]"),
            new Acid(2, 5, "oxalic acid", null, "C([OH])(=O)C(=O)[OH]"),
            new Acid(2, 6, "carbonic acid", null, "C([OH])(=O)[OH]"),
            new Acid(2, 7, "cyanic acid", null, "C([OH])#N"),
            new Acid(2, 100, "carbamic acid", null, "C([Nv3])(=O)[OH]")
                    .alwaysParent(),
            new Structure(11, 16, 100,
                    "urea", null, "C(=O)(N)N |$2;;1;3;$|")
                    .alwaysParent(),
            new Structure(11, 16, 101,
                    "carbamimidic acid", "(C-hydroxycarbonimidoyl)amino", "C(N)(O)=N |$;N;;N';$|")
                    .complex(),
            new Structure(11, 16, 102,
                    "thiourea", null, "C(=S)(N)N |$2;;1;3;$|")
                    .alwaysParent(),
            new Structure(11, 16, 103,
                    "carbamimidothioic acid", "(C-sulfanylcarbonimidoyl)amino", "C(N)(S)=N |$;N;;N';$|")
                    .complex(),
            new Structure(11, 16, 104,
                    "selenourea", null, "C(=[Se])(N)N |$2;;1;3;$|")
                    .alwaysParent(),
            new Structure(11, 16, 105,
                    "carbamimidoselenoic acid", "(C-selanylcarbonimidoyl)amino", "C(N)([Se])=N |$;N;;N';$|")
                    .complex(),
            new Structure(11, 16, 106,
                    "tellurourea", null, "C(=[Te])(N)N |$2;;1;3;$|")
                    .alwaysParent(),
            new Structure(11, 16, 107,
                    "carbamimidotelluroic acid", "(C-tellanylcarbonimidoyl)amino", "C(N)([Te])=N |$;N;;N';$|")
                    .complex(),
            new Acid(1, 1, "carboperoxoic acid", "carbonoperoxoyl", "C(=O)O[OH]")
                    .carbonEating(),
            new Structure(7, 1, 2,
                    "carboperoxothioic OO-acid", "(hydroperoxy)carbonothioyl", "C(=S)OO")
                    .complex()
                    .carbonEating(),
            new Structure(7, 1, 3,
                    "carboperoxoselenoic acid", "(hydroperoxy)carbonoselenoyl", "C(=[Se])OO")
                    .complex()
                    .carbonEating(),
            new Structure(7, 1, 4,
                    "carbo(thioperoxoic) SO-acid", "(hydroxysulfanyl)carbonyl", "C(=O)SO")
                    .complex()
                    .carbonEating(),
            new Structure(7, 1, 5,
                    "carbo(thioperoxoic) OS-acid", "(sulfanyloxy)carbonyl", "C(=O)OS")
                    .complex()
                    .carbonEating(),
            new Structure(7, 1, 6,
                    "carbo(selenoperoxoic) SeO-acid", "(hydroxyselanyl)carbonyl", "C(=O)[Se]O")
                    .complex()
                    .carbonEating(),
            new Structure(7, 1, 7,
                    "carbo(selenoperoxoic) OSe-acid", "(selanyloxy)carbonyl", "C(=O)O[Se]")
                    .complex()
                    .carbonEating(),
            new Structure(7, 1, 8,
                    "carbothio(thioperoxoic) SO-acid", "(SO-thiohydroperoxy)carbonothioyl", "C(=S)SO")
                    .complex()
                    .carbonEating(),
            new Structure(7, 1, 9,
                    "carbothio(thioperoxoic) OS-acid", "(OS-thiohydroperoxy)carbonothioyl", "C(=S)OS")
                    .complex()
                    .carbonEating(),
            new Structure(7, 1, 10,
                    "carboseleno(thioperoxoic) OS-acid", "(OS-thiohydroperoxy)carbonoselenoyl", "C(=[Se])OS")
                    .complex()
                    .carbonEating(),
            new Structure(7, 1, 11,
                    "carbo(selenoperoxo)thioic SeO-acid", "(hydroxyselanyl)carbonothioyl", "C(=S)[Se]O")
                    .complex()
                    .carbonEating(),
            new Structure(7, 1, 12,
                    "carbo(selenoperoxo)thioic OSe-acid", "(selanyloxy)carbonothioyl", "C(=S)O[Se]")
                    .complex()
                    .carbonEating(),
            new Structure(7, 1, 13,
                    "carbo(dithioperoxo)thioic acid", "(disulfanyl)carbonothioyl", "C(=S)SS")
                    .complex()
                    .carbonEating(),
            new Structure(7, 1, 14,
                    "carbo(diselenoperoxo)selenoic acid", "(diselanyl)carbonoselenoyl", "C(=[Se])[Se][Se]")
                    .complex()
                    .carbonEating(),
            new Structure(7, 1, 15,
                    "carbo(ditelluroperoxo)telluroic acid", "(ditellanyl)carbonotelluroyl", "C(=[Te])[Te][Te]")
                    .complex()
                    .carbonEating(),
            new Acid(1, 0, "carboxylic acid", "carboxy", "C(=O)[OH]")
                    .carbonEating(),
            new Acid(1, 17, "carbothioic O-acid", "hydroxy(carbonothioyl)", "C(=S)[OH]")
                    .complex()
                    .carbonEating(),
            new Structure(7, 1, 18,
                    "carbothioic S-acid", "sulfanylcarbonyl", "C(=O)S")
                    .complex()
                    .carbonEating(),
            new Structure(7, 1, 19,
                    "carbothioic Se-acid", "selanylcarbonyl", "C(=O)[Se]")
                    .complex()
                    .carbonEating(),
            new Structure(7, 1, 20,
                    "carbothioic Te-acid", "tellanylcarbonyl", "C(=O)[Te]")
                    .complex()
                    .carbonEating(),
            new Structure(7, 1, 21,
                    "carbodithioic acid", "sulfanyl(carbonothioyl)", "C(=S)S")
                    .complex()
                    .carbonEating(),
            new Structure(7, 1, 22,
                    "carboselenothioic S-acid", "sulfanyl(carbonoselenoyl)", "C(=[Se])S")
                    .complex()
                    .carbonEating(),
            new Structure(7, 1, 23,
                    "carboselenothioic Se-acid", "selanyl(carbonothioyl)", "C(=S)[Se]")
                    .complex()
                    .carbonEating(),
            new Structure(7, 1, 24,
                    "carbodiselenoic acid", "selanyl(carbonoselenoyl)", "C(=[Se])[Se]")
                    .complex()
                    .carbonEating(),
            new Structure(7, 1, 25,
                    "carboselenotelluroic Se-acid", "selanyl(carbonothioyl)", "C(=[Te])[Se]")
                    .complex()
                    .carbonEating(),
            new Structure(7, 1, 26,
                    "carboditelluroic acid", "tellanyl(carbonotelluroyl)", "C(=[Te])[Te]")
                    .complex()
                    .carbonEating(),
            new Acid(1, 3, "carbohydrazonic acid", "C-hydroxycarbonohydrazonoyl", "C(=NN)[OH]")
                    .carbonEating(),
            new Structure(7, 1, 4,
                    "carboximidic acid", "dihydroxycarbonimidoyl", "C(=NO)O")
                    .complex()
                    .suffixPrefix("N-hydroxy").carbonEating(),
            new Acid(1, 2, "carboximidic acid", "C-hydroxycarbonimidoyl", "C(=N)[OH]")
                    .carbonEating(),
            new Structure(7, 1, 11,
                    "carboimidothioic acid", "thio(carbonoimidyl)", "C(=N)S")
                    .complex()
                    .carbonEating(),
            new Acid(4, 0, "sulfonoperoxoic acid", null, "S(=O)(=O)O[OH]"),
            new Acid(4, 1, "sulfiniperoxoic acid", null, "S(=O)O[OH]"),
            new Acid(4, 2, "selenonoperoxoic acid", null, "[Se](=O)(=O)O[OH]"),
            new Acid(4, 3, "seleninoperoxoic acid", null, "[Se](=O)O[OH]"),
            new Acid(4, 4, "telluronoperoxoic acid", null,
                    "[Te](=O)(=O)O[OH]"),
            new Acid(4, 5, "tellurinoperoxoic acid", null, "[Te](=O)O[OH]"),
            new Acid(4, 90, "sulfamic acid", null, "S(=O)(=O)(N)[OH]"),
            new Acid(21, 8,
                    "phosphoric acid", null, "P(=O)([OH])([OH])[OH]")
                    .notEster(),
            new Acid(21, 9,
                    "phosphorous acid", null, "[Pv3]([OH])([OH])[OH]")
                    .notEster(),
            new Acid(21, 20,
                    "arsoric acid", null, "[As]([OH])([OH])([OH])=O")
                    .notEster(),
            new Acid(21, 21,
                    "arsorous acid", null, "[As]([OH])([OH])([OH])")
                    .notEster(),
            new Acid(21, 30,
                    "stiboric acid", null, "[Sb]([OH])([OH])([OH])=O")
                    .notEster(),
            new Acid(21, 31,
                    "stiborous acid", null, "[Sb]([OH])([OH])([OH])")
                    .notEster(),
            new Acid(21, 40,
                    "silicic acid", null, "[Si]([OH])([OH])([OH])[OH]")
                    .notEster(),
            new Acid(21, 50, "boric acid", null, "[B]([OH])([OH])[OH]")
                    .notEster(),
            new Acid(21, 70, "sulfuric acid", null, "S(=O)(=O)([OH])[OH]")
                    .notEster(),
            new Acid(21, 71, "sulfurous acid", null, "S(=O)([OH])[OH]")
                    .notEster(),
            new Acid(21, 80, "selenic acid", null,
                    "[Se](=O)(=O)([OH])[OH]")
                    .notEster(),
            new Acid(21, 81, "selenous acid", null, "[Se](=O)([OH])[OH]")
                    .notEster(),
            new Acid(21, 90, "telluric acid", null,
                    "[Te](=O)(=O)([OH])[OH]")
                    .notEster(),
            new Acid(21, 91, "tellurous acid", null,
                    "[Te](=O)([OH])[OH]")
                    .notEster(),
            new Acid(4, 0, "sulfonic acid", "sulfo", "S(=O)(=O)[OH]"),
            new Acid(4, 1, "sulfinic acid", "sulfino", "S(=O)[OH]"),
            new Acid(4, 2, "selenonic acid", "selenono", "[Se](=O)(=O)[OH]"),
            new Acid(4, 3, "seleninic acid", "selenino", "[Se](=O)[OH]"),
            new Acid(4, 4, "telluronic acid", "tellurono", "[Te](=O)(=O)[OH]"),
            new Acid(4, 5, "tellurinic acid", "tellurino", "[Te](=O)[OH]"),
            new Acid(22, 1, "nitric acid", null, "N(=O)(=O)[OH]"),
            new Acid(20, 1,
                    "azonic acid", null, "N(=O)([OH])[OH]")
                    .alwaysParent(),
            new Acid(20, 2,
                    "azinic acid", null, "N(=O)O")
                    .alwaysParent(),
            new Acid(20, 6,
                    "phosphonic acid", "phosphono", "P(=O)([OH])[OH]")
                    .notEster()
                    .alwaysParent(),
            new Acid(20, 10,
                    "phosphonous acid", null, "P([OH])[OH]")
                    .notEster()
                    .alwaysParent(),
            new Acid(20, 11,
                    "phosphinic acid", null, "P(=O)[OH]")
                    .alwaysParent(),
            new Acid(20, 12,
                    "phosphinous acid", null, "P[OH]")
                    .alwaysParent(),
            new Acid(20, 16,
                    "arsonic acid", "arsono", "[Asv5](=O)([OH])[OH]")
                    .alwaysParent(),
            new Acid(20, 20,
                    "arsonous acid", null, "[Asv3]([OH])[OH]")
                    .alwaysParent(),
            new Acid(20, 21,
                    "arsinic acid", null, "[Asv5](=O)[OH]")
                    .alwaysParent(),
            new Acid(20, 22,
                    "arsinous acid", null, "[Asv3][OH]")
                    .alwaysParent(),
            new Acid(20, 80,
                    "stibonous acid", null, "[Sb]([OH])[OH]")
                    .alwaysParent(),
            new Acid(20, 81,
                    "stibinic acid", null, "[Sb](=O)[OH]")
                    .alwaysParent(),
            new Acid(20, 82,
                    "stibinous acid", null, "[Sb][OH]")
                    .alwaysParent(),
            new Acid(20, 90, "boronic acid", null, "B([OH])[OH]")
                    .alwaysParent(),
            new Acid(20, 91, "borinic acid", null, "B[OH]")
                    .alwaysParent(),
            new Acid(22, 2, "nitrous acid", null, "[Nv3](=O)[OH]"),
            new Acid(22, 3, "perfluoric acid", null, "F(=O)(=O)(=O)[OH]"),
            new Acid(22, 4, "fluoric acid", null, "F(=O)(=O)[OH]"),
            new Acid(22, 5, "fluorous acid", null, "F(=O)[OH]"),
            new Acid(22, 6, "hypofluorous acid", null, "F[OH]"),
            new Acid(22, 7, "perchloric acid", null, "[Cl](=O)(=O)(=O)[OH]"),
            new Acid(22, 8, "chloric acid", null, "[Cl](=O)(=O)[OH]"),
            new Acid(22, 9, "chlorous acid", null, "[Cl](=O)[OH]"),
            new Acid(22, 10, "hypochlorous acid", null, "[Cl][OH]"),
            new Acid(22, 11, "perbromic acid", null,
                    "[Br](=O)(=O)(=O)[OH]"),
            new Acid(22, 12, "bromic acid", null, "[Br](=O)(=O)[OH]"),
            new Acid(22, 13, "bromous acid", null, "[Br](=O)[OH]"),
            new Acid(22, 14, "hypobromous acid", null, "[Br][OH]"),
            new Acid(22, 15, "periodic acid", null, "[I](=O)(=O)(=O)[OH]"),
            new Acid(22, 16, "iodic acid", null, "[I](=O)(=O)[OH]"),
            new Acid(22, 17, "iodous acid", null, "[I](=O)[OH]"),
            new Acid(22, 18, "hypoiodous acid", null, "[I][OH]"),
            new Structure("perfluoryl", "[F](=O)(=O)=O"),
            new Structure("fluoryl", "[F](=O)=O"),
            new Structure("fluorosyl", "[F]=O"),
            new Structure("perchloryl", "[Cl](=O)(=O)=O"),
            new Structure("chloryl", "[Cl](=O)=O"),
            new Structure("chlorosyl", "[Cl]=O"),
            new Structure("perbromyl", "[Br](=O)(=O)=O"),
            new Structure("bromyl", "[Br](=O)=O"),
            new Structure("bromosyl", "[Br]=O"),
            new Structure("periodyl", "[I](=O)(=O)=O"),
            new Structure("iodyl", "[I](=O)=O"),
            new Structure("iodosyl", "[I]=O"),
            new Structure("azido", "N=N#N"),
            new Structure("diazo", "[Nv5]#N")
                    .rootBond(2),
            new Structure(6, 0, 0,
                    "diazonium", null, "[N+]#N"),
            new Structure("isocyanato", "N=C=O"),
            new Structure("isothiocyanato", "N=C=S"),
            new Structure("isoselenocyanato", "N=C=[Se]"),
            new Structure("isotellurocyanato", "N=C=[Te]"),
            new Structure(12, 0, 0,
                    "carbohydrazide",
                    "hydrazinecarbonyl",
                    "C(=O)NN |$;;N;N';$|")
                    .complex()
                    .turned("hydrazido")
                    .carbonEating(),
            new Structure(12, 0, 1,
                    "sulfonohydrazide",
                    "hydrazinesulfonyl",
                    "S(=O)(=O)NN |$;;;N;N';$|")
                    .complex(),
            new Structure(12, 0, 2,
                    "sulfinohydrazide",
                    "hydrazinesulfinyl",
                    "S(=O)NN |$;;N;N';$|")
                    .complex(),
            new Structure(12, 0, 3,
                    "selenonohydrazide",
                    "hydrazineselenonyl",
                    "[Se](=O)(=O)NN |$;;;N;N';$|")
                    .complex(),
            new Structure(12, 0, 4,
                    "seleninohydrazide",
                    "hydrazineseleninyl",
                    "[Se](=O)NN |$;;N;N';$|")
                    .complex(),
            new Structure(12, 0, 5,
                    "telluronohydrazide",
                    "hydrazinetelluronyl",
                    "[Te](=O)(=O)NN |$;;;N;N';$|")
                    .complex(),
            new Structure(12, 0, 6,
                    "tellurinohydrazide",
                    "hydrazinetellurinyl",
                    "[Te](=O)NN |$;;N;N';$|")
                    .complex(),
            new Structure(11, 16, 0,
                    "carboxamide", "carbamoyl", "C(=O)N")
                    .turned("amido")
                    .asTurnedRadical("amidyl")
                    .carbonEating(),
            new Structure(6, 16, 0,
                    "carboxamidylium", null, "C(=O)[Nv2+]")
                    .carbonEating(),
            new Structure(6, 16, 1,
                    "carboxamidium", null, "C(=O)[N+]")
                    .carbonEating(),
            new Structure(11, 16, 1,
                    "carbothioamide", "carbamothioyl", "C(=S)N")
                    .turned("thioamido")
                    .carbonEating(),
            new Structure(11, 16, 2,
                    "sulfonodithioamide", "", "S(=S)(=S)N")
                    .turned("sulfonodithioamido")
                    .carbonEating(),
            new Structure(11, 17, 10,
                    "guanidine", "carbamimidamido", "NC(=N)[NH2] |$1;;2;3;$|")
                    .alwaysParent()
                    .rootBond(1),
            new Structure(11, 17, 10,
                    "guanidine", "carbamimidamido", "NC(=N)N |$3;;2;1;$|")
                    .alwaysParent()
                    .rootBond(1),
            new Structure(11, 17, 0,
                    "carboximidamide", "carbamimidoyl", "C(=N)N |$;N';N;$|")
                    .turned("imidamido")
                    .carbonEating(),
            new Structure(11, 17, 1,
                    "sulfonoimidamide", "S-aminosulfonimidoyl", "S(=O)(=N)N")
                    .turned("sulfonoimidamido"),
            new Structure(11, 17, 2,
                    "sulfonodiimidamide", "S-aminosulfonodiimidoyl", "S(=N)(=N)N")
                    .turned("sulfonodiimidamido"),
            new Structure(11, 17, 3,
                    "sulfinimidamide", "S-aminosulfinimidoyl", "S(=N)N")
                    .turned("sulfinimidamido"),
            new Structure(11, 19, 1,
                    "sulfonamide", "sulfamoyl", "S(=O)(=O)N")
                    .turned("sulfonamido"),
            new Structure(11, 19, 2, "sulfinamide", null, "S(=O)N"),
            new Structure(11, 19, 3, "selenonamide", null, "[Se](=O)(=O)N"),
            new Structure(11, 19, 4, "seleninamide", null, "[Se](=O)N"),
            new Structure(11, 19, 5, "telluronamide", null, "[Te](=O)(=O)N"),
            new Structure(11, 19, 6, "tellurinamide", null, "[Te](=O)N"),
            new Structure("sulfonyl", "S(=O)=O")
                    .acceptsSubstituents(),
            new Structure("sulfinyl", "S=O")
                    .acceptsSubstituents(),
            new Structure("selenonyl", "[Se](=O)=O")
                    .acceptsSubstituents(),
            new Structure("seleninyl", "[Se]=O")
                    .acceptsSubstituents(),
            new Aldehyde(0, 0, "carbaldehyde", "formyl", "C(=O)"),
            new Aldehyde(0, 1, "carbothialdehyde", "methanethioyl", "C(=S)")
                    .complex(),
            new Aldehyde(0, 2, "carboselenaldehyde", "methaneselenoyl", "C(=[Se])")
                    .complex(),
            new Aldehyde(0, 3, "carbotelluraldehyde", "methanetelluroyl", "C(=[Te])")
                    .complex(),
            new Structure(18, 0, 0,
                    "peroxol", "hydroperoxy", "O[OH]")
                    .asRadical("dioxidanyl"),
            new Structure(18, 0, 1,
                    "-OS-thioperoxol", "sulfanyloxy", "OS")
                    .complex(),
            new Structure(18, 0, 2,
                    "-OSe-selenoperoxol", "selanyloxy", "O[Se]")
                    .complex(),
            new Structure(18, 0, 3,
                    "-OTe-telluroperoxol", "tellanyloxy", "O[Te]")
                    .complex(),
            new Structure(18, 0, 4,
                    "-SO-thioperoxol", "hydroxysulfanyl", "SO")
                    .complex(),
            new Structure(18, 0, 5,
                    "-SeO-selenoperoxol", "hydroxyselanyl", "[Se]O")
                    .complex(),
            new Structure(18, 0, 6,
                    "-TeO-telluroperoxol", "hydroxytellanyl", "[Te]O")
                    .complex(),
            new Structure(18, 0, 7,
                    "dithioperoxol", "disulfanyl", "SS"),
            new Structure(18, 0, 8,
                    "-SSe-selenothioperoxol", "selanylsulfanyl", "S[Se]")
                    .complex(),
            new Structure(18, 0, 9,
                    "-STe-tellurothioperoxol", "tellanylsulfanyl", "S[Te]")
                    .complex(),
            new Structure(18, 0, 10,
                    "-SeS-selenothioperoxol", "sulfanylselanyl", "[Se]S")
                    .complex(),
            new Structure(18, 0, 11,
                    "-TeS-tellurothioperoxol", "sulfanyltellanyl", "[Te]S")
                    .complex(),
            new Structure(18, 0, 12,
                    "diselenoperoxol", "diselanyl", "[Se][Se]"),
            new Structure(18, 0, 13,
                    "-SeTe-selenotelluroperoxol", "tellanylsulfanyl", "[Se][Te]")
                    .complex(),
            new Structure(18, 0, 14,
                    "-TeSe-selenotelluroperoxol", "selanyltellanyl", "[Te][Se]")
                    .complex(),
            new Structure(18, 0, 15,
                    "ditelluroperoxol", "ditellanyl", "[Te][Te]"),
            new Structure("nitro", "N(=O)=O"),
            new Structure(5, 0, 1,
                    "nitrile oxide", "oxo-$l^{5}-azanylidyne", "[Nv5](#*)=O")
                    .complex()
                    .noNeedLocant()
                    .rootBond(3),
            new Structure(5, 0, 2,
                    "imine oxide", "oxo-$l^{5}-azanylidene", "[Nv5](=*)=O")
                    .complex()
                    .noNeedLocant()
                    .rootBond(2),
            new Structure(5, 0, 3,
                    "amine oxide", "oxo-$l^{5}-azanyl", "[Nv5]=O")
                    .complex()
                    .noNeedLocant(),
            new Structure("nitroso", "N=O"),
            new Structure("phospho", "P(=O)=O"),
            new Structure("phosphonoyl", "[Pv5;H]=O"),
            new Structure("phosphoryl", "[Pv5]=O"),
            new Structure("phosphoroso", "P=O"),
            new Structure("arso", "[As](=O)=O"),
            new Structure("arsoryl", "[As;v5]=O"),
            new Structure("arsoroso", "[As]=O"),
            new Structure("isocyano", "[N+]#[C-]"),
            new Structure(14, 0, 0,
                    "carbonitrile", "cyano", "C#N")
                    .carbonEating(),
            new Structure(6, 0, 1,
                    "carbonitrilium", "cyano", "C#[NH+]")
                    .carbonEating(),
            new StatefullStructure(21, 1, 1,
                    "hydroxylamine", null, "NO |$N;O;$|") {
                        // Starts at 0 on the table instance. Since cloneIfNeeded copies the
                        // current value, the counting is meant to happen on the per-molecule copy.
                        int substitutions = 0;

                        // Forces every substitution of a hydroxylamine match through the counting
                        // check below.
                        @Override
                        boolean checkAllSubstitutions() {
                            return true;
                        }

                        @Override
                        boolean checkSubstitutedAtom(MolAtom parent,
                                MolAtom atom,
                                Molecule group, int[] gateAtoms) {
                            // Example: the first call raises the count to 1 and returns true. The
                            // second raises it to 2 and returns false, as does any later call on
                            // the same copy.
                            ++substitutions;
                            return substitutions < 2;
                        }
                    }
                    .alwaysParent(),
            new Structure(16, 0, 8,
                    "one", "oxo", "O=*")
                    .rootBond(2),
            new Structure(4, 2, 8,
                    "olate", "oxido", "[O-]") {
                        // Makes the olate entry report a charge of -1 instead of the neutral
                        // default of 0.
                        @Override
                        int getCharge() {
                            return -1;
                        }
                    },
            new Structure(17, 0, 8, "ol", "hydroxy", "[OH]"),
            new Structure(17, 0, 9, "thiol", "sulfanyl", "[SH;v2]"),
            new Structure(17, 0, 10, "selenol", "selanyl", "[SeH;v2]"),
            new Structure(17, 0, 11, "tellurol", "tellanyl", "[TeH;v2]")

    };

}
