/*
 * Turns the lexer's token list for a chemical name into a Structure tree by rewriting the list in
 * small steps. parse calls rewriteOnce until no rewriter matches. Each call tries the entries of
 * rewriters in array order, applies only the first one that changes the list, and then starts
 * again from the top, so array order is the priority order. Rewriters fold neighbouring tokens
 * into StructureTokens by attaching suffixes, substituents, locants, hydro prefixes and stereo
 * lists, or they replace several tokens with one StructureToken that wraps a ready-made Structure.
 * When a single structure token is left, structure() converts it recursively; every collected
 * component, including ones a rewriter set aside through outsideComponent, then runs through the
 * refactor checkers. Rewriter, GlobalRewriter, BackwardsRewriter and PrettyRewriter differ only in
 * which start positions they try and in how a rewrite reads the list.
 */
package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.IUPACNameReader;
import beldetia.marvin.io.formats.name.nameimport.NameImportException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AtomLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AzaLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.BracketToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.EndingToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Hydro;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.NonStdValenceLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.RingNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Separator;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StereoNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StructureToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.marvin.io.formats.name.nameimport.parse.data.AcetateGroup;
import beldetia.marvin.io.formats.name.nameimport.parse.data.AggregateStructure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.AminoAcid;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Anhydride;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Annulene;
import beldetia.marvin.io.formats.name.nameimport.parse.data.BenzoFusedSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Bridge;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Ester;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Ether;
import beldetia.marvin.io.formats.name.nameimport.parse.data.FusedSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HantzschWidmanSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HeteroAtom;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HeteroChain;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Hydrazone;
import beldetia.marvin.io.formats.name.nameimport.parse.data.MonoCyclicSpiroSytem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.MultipliedSpiroSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.MultipliedSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.NucleoBase;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Oxime;
import beldetia.marvin.io.formats.name.nameimport.parse.data.PhenoIneSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.PolyCane;
import beldetia.marvin.io.formats.name.nameimport.parse.data.PolyCyclicSpiroSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.PolyHelicene;
import beldetia.marvin.io.formats.name.nameimport.parse.data.PolyNaphthylene;
import beldetia.marvin.io.formats.name.nameimport.parse.data.PolyRingSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.PolyaLene;
import beldetia.marvin.io.formats.name.nameimport.parse.data.PolyaPhene;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SaltEnding;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SecChain;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SimpleStructure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Suffix;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SuffixFactory;
import beldetia.marvin.io.formats.name.nameimport.parse.data.TertChain;
import beldetia.marvin.io.formats.name.nameimport.parse.data.VonBaeyerSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the rewriter instances and the per-parse state (components, lastRewriter) on one object;
 * the same rewriter objects are reused in every round of parse, and PrettyRewriter subclasses keep
 * their cursor in fields between helper calls.
 */
public class RevolutionParser {

    /**
     * Order matters: rewriteOnce restarts from the first entry after every successful rewrite, so
     * an earlier entry wins whenever two could match. A class can appear several times; pass(n)
     * marks the copy so its rewrite can be stricter in early passes and looser in late ones (for
     * example LocantsBeforeRewriter pass 0 needs a locant list just before, while pass 2 falls
     * back to addLocantsBefore). BracketRewriter is the only inner class here because it recurses
     * into rewriteOnce and sets lastRewriter.
     */
    final Rewriter[] rewriters = {
        new SpiroLocantsBeforeLocants(),
        new ComplexSpiro(),
        new BracketRewriter(),

        new Epi(),
        new AcidModifier(),
        new Tolyl(),
        new AcidAmide(),
        new Carbox(),
        new Methylene(),
        new EthyleneGlycol(),
        new Phosphoro(),
        new CasMultiplierAtEnd(),
        new MultiplierDash(),
        new OxyRewriter(),
        new AtomModifierRewriter(),
        new Disulfide(),
        new Hydrogen(),
        new DoubleLocantBeforeRewriter(),
        new HeteroChainRewriter(), // diphosphane
        new PhenoIne(),
        new HeterAnthrene(),
        new SpecialPolyFused(),
        new FusedLocantsBeforeLocants(),
        new BenzoFused(),
        new HantzschWidman(),
        new AnnuleneRewriter(),
        new Ano(),
        new SecTert(),
        new Cyclo(),
        new Fused(),
        new SimpleSpiro(),
        new ComplexSpiro(),
        new SpiroMulStruct(),
        new MultiplierDashRemover(),

        new Biphenyl(),
        new LocantsBeforeRewriter().pass(0),
        new StereoRewriter().pass(1),
        new HydroRewriter(),

        new EndingWithoutLocant(),
        new EndingWithLocant(),
        new SubstituentWithLocant(),
        new SubstituentWithoutLocant().pass(0),
        new StereoRewriter().pass(2),

        new ExplicitSalt(),
        new SaltRewriter(),
        new MultipliedSystemRewriter(),
        new ExplicitEster(),
        new ImplicitEsterRewriter(),
        new SpaceClass(),
        new AlcoholRewriter(),
        new StructureSuffixRewriter(),
        new SuffixWithHydro(),

        new Ion(),
        new Lambda(),
        new MultipliedAcid(),
        new NumberAsChain(),
        new EndingAsStructure(),
        new DashRemover(),
        new NbSpRemover(),
        new MonoRemover(), //hack for monoanhydride

        //multiplied and poly
        new MultipliedStructureAfter().pass(0),
        new Poly(),
        new ThiolBreaker(),
        new Benzo(),
        new LocantsBeforeRewriter().pass(1),
        new MultipliedStructure(),
        new DetachedSubstituent(),
        new DetachedSuffix(),
        new SpaceSubstituent(),
        new BracketRewriter().pass(2),
        new BracketedLocants(),
        new LocantsBeforeRewriter().pass(2),
        new MultipliedStructureAfter().pass(1),
        new SubstituentWithoutLocant().pass(1),

        new BracketRemover(),
        new SpaceClass().pass(2),
    };

    /**
     * The rewriter that made the latest change, read only by the debug trace in parse. rewriteOnce
     * does not record a BracketRewriter, so the trace names the rewriter that acted inside the
     * brackets; BracketRewriter records itself only when it unwraps a single token.
     */
    private Rewriter lastRewriter;

    /**
     * Final parts of name, like salt, ester, will be collected here
     */
    List<Structure> components = new ArrayList<Structure>();

    /**
     * sep() treats a separator with this name as equal to " " when a space is asked for, but
     * asking for nbsp matches only this character.
     */
    static final String nbsp = "\u200B"; // zero-width space

    /**
     * Rewrites tokens in place until no rewriter applies, then requires that either nothing is
     * left or a single structure token is left; any other result throws a ParseException listing
     * the remaining tokens and the input.
     */
    public Structure parse(List<Token> tokens) {
        // Captured before the loop because the rewriters change the list in place, and the error
        // message needs the input as it was.
        String orig = tokens.toString();
        // The trace line is printed before each round; the loop ends on the first round in which
        // no rewriter changes the list.
        do {
            if (IUPACParserCore.debug) {
                System.out.println(tokens + (lastRewriter == null ? "" : (" <- " + lastRewriter.getName())));
            }
        } while (rewriteOnce(tokens, false));

        Structure root = null;
        // Only a one-token list yields a root; structure() returns null for anything that is not a
        // StructureToken, for example a leftover separator or locant list.
        if (tokens.size() == 1) {
            root = structure(tokens.get(0));
            if (root != null) {
                components.add(root);
            }
        }

        // Accepts an empty list, where every part was moved into components through
        // outsideComponent, or a single token that produced a root. A single non-structure token
        // or two or more tokens fall through to the exception.
        if (tokens.size() < 2 && (tokens.size() != 1 || root != null)) {
            for (Structure c : components) {
                // Every component is treated as a root before the checkers run, including salt
                // parts collected from outsideComponent.
                c.isRoot = true;
                if (IUPACParserCore.debug) {
                    c.print();
                }
                refactor(c);
            }
            // A single component is returned unwrapped; two or more, such as a salt and its
            // counter part, are wrapped in an AggregateStructure.
            if (components.size() == 1) {
                return components.get(0);
            }
            return new AggregateStructure(components);
        }
        throw new NameImportException.ParseException("Could not parse: " + tokens + " in " + orig);
    }

    /**
     * Performs at most one rewrite on tokens and reports whether anything changed. BracketRewriter
     * calls it on a bracket's inner list with insideBrackets set, so one outer round can be a
     * single step inside a bracket.
     */
    boolean rewriteOnce(List<Token> tokens, boolean insideBrackets) {
        // An empty list, for example an emptied bracket, gives nothing to rewrite and stops the
        // caller's loop.
        if (tokens.isEmpty()) {
            return false;
        }
        // The rightmost token is the one that ends up as the parent, so it is flagged before every
        // round; the flag is copied to the Structure by structure() through setRoot.
        if (tokens.get(tokens.size() - 1) instanceof StructureToken) {
            ((StructureToken) tokens.get(tokens.size() - 1)).isRoot = true;
        }
        // The first rewriter that reports a change ends the round, so later rewriters only get a
        // chance once all earlier ones find nothing to do.
        for (final Rewriter r : rewriters) {
            if (r.rewriteSomewhere(tokens, insideBrackets)) {
                // One static counter shared by every rewriter, counting all successful rewrites.
                Rewriter.applications++;
                // A rewriter can take a finished part out of the token list, as ExplicitSalt does
                // with a salt; the part is kept here so parse can still return it.
                if (r.outsideComponent != null) {
                    components.add(r.outsideComponent);
                }
                if ((r instanceof BracketRewriter) == false) {
                    lastRewriter = r;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a run of hetero-atom prefixes starting at index i, appends one HeteroAtom per atom to
     * heteros, and returns the index of the first token after the run, or -1 when the run cannot
     * be a ring prefix list. Example: a multiplier 3, a monoatomic token "az" and an ending: m is
     * 3, i moves to the "az" token, three HeteroAtoms with that token's value are added, i moves
     * to the ending, the next pass finds no multiplier and no structure token and returns the
     * ending's index.
     */
    static int parseHeteros(List<Token> tokens, int i, ArrayList<HeteroAtom> heteros) {
        while (true) {
            // "imid" stands for a nitrogen
            if (name(tokens, i, "imid")) {
                // An "imid" token stands for a single nitrogen and takes no multiplier.
                heteros.add(new HeteroAtom("N"));
            } else {
                // Without a multiplier the count is 1 and the cursor stays on the atom token; with
                // one, the cursor moves past it.
                int m = multiplier(get(tokens, i));
                if (m == -1) {
                    m = 1;
                } else {
                    String name = tokens.get(i).getName();
                    // Multipliers whose name ends in "s" or is "bi" are refused here, so such
                    // names are left to the multiplying rewriters.
                    if (name.endsWith("s") || name.equals("bi")) {
                        return -1;
                    }
                    i++;
                }
                // The run ends at the first token that is not a structure token, but a multiplier
                // larger than 1 with nothing to multiply makes the whole run invalid.
                if ((get(tokens, i) instanceof StructureToken) == false) {
                    if (m > 1) {
                        return -1;
                    }
                    return i;
                }
                StructureToken st = (StructureToken) tokens.get(i);
                // Only single-atom tokens or "azo" count, and oxy, hydroxy, carbon and radical
                // values are refused because they cannot be ring hetero atoms in this grammar.
                if ((st.isMonoAtomic() || st.is("azo")) == false
                        || st.is("oxy") || st.is("hydroxy") || st.getValue().equals("C")
                        || st.getValue().indexOf("Radical:") != -1) {
                    return -1;
                }
                String name = st.getName();
                // Apart from "thio" and "azo", a name that ends in "o" is refused, so the prefix
                // forms ending in "o" are left for other rewriters; "azo" is always stored as
                // nitrogen.
                if (st.is("thio") || st.is("azo") || name.endsWith("o") == false) {
                    for (int k = 0; k < m; k++) {
                        heteros.add(new HeteroAtom(st.is("azo") ? "N" : st.getValue()));
                    }
                } else {
                    return -1;
                }
            }
            i++;
        }
    }

    /***
     * Add locants to heteros.
     */
    static boolean setLocants(ArrayList<HeteroAtom> heteros, LocantList locs, int rsize) {
        // With explicit locants, expandOMP spreads them over the hetero count first, and a count
        // mismatch fails. Without locants, two heteros in a ring larger than 3 get 1 and 3, and
        // three heteros in a six-ring get 1, 3 and 5; for example two heteros with rsize 5 become
        // 1 and 3.
        if (locs != null) {
            locs = locs.expandOMP(heteros.size());
            if (heteros.size() != locs.size()) {
                return false;
            }
        } else if ((heteros.size() == 2 && rsize > 3)) {
            locs = LocantList.simpleList(1, 3);
        } else if (heteros.size() == 3 && rsize == 6) {
            locs = LocantList.simpleList(1, 3, 5);
        }

        // When locs is still null the heteros are numbered from 1 upward in order, so three
        // heteros in a five-ring get 1, 2 and 3.
        int locIndex = 0;
        for (final HeteroAtom h : heteros) {
            h.addLocant(locs != null ? locs.getLocant(locIndex++) : new SimpleLocant(++locIndex));
        }
        return true;
    }

    /**
     * True only for a LocantList of type 2 whose entries are all StereoNumbers; a type-2 list with
     * no entries also passes because the loop finds nothing to reject.
     */
    static boolean stereo(Token t) {
        if ((t instanceof LocantList) == false) {
            return false;
        }
        LocantList locs = (LocantList) t;
        if (locs.getType() != 2) {
            return false;
        }

        for (final Locant k : locs.getLocantsList()) {
            if ((k instanceof StereoNumber) == false) {
                return false;
            }
        }
        return true;
    }

    public void printStats() {
        for (final Rewriter r : rewriters) {
            System.out.println(r.getName() + "\t" + Rewriter.applications + " apps");
        }
    }

    /**
     * Exact-name list of prefixes that may be attached to something but are never accepted as the
     * parent that receives a substituent; cannotHaveSuffix also builds on it.
     */
    static boolean cannotBeParent(Token t) {
        String n = t.getName();
        return n.equals("epi")
                || n.equals("hydroxy")
                || n.equals("oxo")
                || n.equals("oxa")
                || n.equals("chloro")
                || n.equals("iodo")
                || n.equals("bromo")
                || n.equals("fluoro")
                || n.equals("imido")
                || n.equals("nitro")
                || n.equals("nitroso")
                || n.equals("cyano");
    }

    /**
     * Adds the oxo and oxy tokens, matched through Token.is, to the names that must not receive a
     * suffix ending.
     */
    static boolean cannotHaveSuffix(Token t) {
        if (cannotBeParent(t)) {
            return true;
        }
        return t.is("oxo") || t.is("oxy");
    }

    /**
     * Returns null past the end so callers can test shapes without checking the size first; only
     * the upper bound is checked.
     */
    static Token get(List<Token> tks, int i) {
        if (i < tks.size()) {
            return tks.get(i);
        }
        return null;
    }

    /**
     * Builds the data Structure for one token by the first matching rule: a wrapped token returns
     * its ready structure, then esters, ethers, epi bridges, bare hetero atoms, and finally the
     * kinds chosen by name or value. The multiplicity check applies only on the plain-structure
     * branch.
     */
    static Structure getStructure(StructureToken t) {
        if (t.wrap) {
            return t.structure;
        }
        String sname = t.getValue();
        String sn = t.getName();
        // The last substituent of an ester token is the acid and the others are the alcohols,
        // which is the order ExplicitEster and ImplicitEsterRewriter attach them in. The list is
        // cleared so that structure() does not add them a second time as ordinary substituents.
        if (sn.equals("ester") && t.substituents != null) {
            Structure acid = structure(t.substituents.remove(t.substituents.size() - 1));
            ArrayList<Structure> alcohols = new ArrayList<Structure>(t.substituents.size());
            for (StructureToken as : t.substituents) {
                alcohols.add(structure(as));
            }
            t.substituents.clear();
            return new Ester(acid, alcohols);
        }

        if (sn.endsWith("ether")) {
            return new Ether(t.getValue(), t.getName());
        }

        // Epi expects exactly one substituent, placed by the Epi rewriter; it becomes the bridge,
        // and the token's locantsBefore become the bridge's locants in its parent.
        if (sn.equals("epi")) {
            Bridge b = new Bridge(structure(t.substituents.remove(0)), new LocantList());
            b.setLocantInParent(t.locantsBefore);
            return b;
        }

        // Matches a value whose first '|' is its last character; for example "N|" becomes a
        // HeteroAtom for "N".
        if (sname.indexOf('|') == sname.length() - 1) {
            return new HeteroAtom(sname.substring(0, sname.length() - 1));
        }

        Structure root;
        if (sn.endsWith("ate") || t.hasSuffix("ionat")) {
            root = AcetateGroup.create(sname, sn);
        } else if (sname.indexOf("AminoAcid") > 0) {
            root = new AminoAcid(sname, sn);
        } else if (sname.contains("NucleoBase")) {
            root = new NucleoBase(sname, sn, t.locantsBefore);
        } else if (sn.indexOf("oxim") > -1 && sn.endsWith("yl") == false) {
            root = new Oxime(sname, t.multiplicity, sn);
        } else if (t.is("hydrazone")) {
            root = new Hydrazone(sname, sn, null);
        } else if (sn.indexOf("anhydrid") > -1) {
            root = new Anhydride(sname, sn);
        } else if (t.multiplicity != 1) {
            throw new NameImportException.ParseException("Unexpected multiplicity");
        } else {
            if (t.is("oxy") && t.substituents == null) {
                throw new NameImportException.ParseException("Unsubstituted oxy");
            }
            // Locants given before the name are kept only when present, otherwise the two-argument
            // constructor is used.
            if (t.locantsBefore.hasLocant()) {
                root = new SimpleStructure(sname, sn, t.locantsBefore);
            } else {
                root = new SimpleStructure(sname, sn);
            }
        }
        return root;
    }

    /**
     * Converts a token, and recursively its substituent tokens, into a Structure and copies the
     * token's flags, suffixes, stereo lists and hydro prefixes onto it. Returns null for
     * non-structure tokens, which parse uses to detect a failed parse.
     */
    static Structure structure(Token t) {
        if ((t instanceof StructureToken) == false) {
            return null;
        }
        StructureToken st = (StructureToken) t;
        Structure root = getStructure(st);
        // A token made by cloning points to its original; its structure records the original's
        // structure instead of registering itself on the token, so only the original token holds
        // the link in st.structure. The original has to be converted first for that link to be
        // set.
        if (st.cloneOf != null && st.cloneOf != st) {
            if (st.cloneOf.structure == null) {
            }
            root.cloneOf = st.cloneOf.structure;
        } else {
            st.structure = root;
        }
        root.setSpaceSeparated(st.getSpaceSeparated());
        root.setExplicitSingle(st.explicitSingle);
        root.setRoot(st.isRoot);
        if (st.locantInParent != null) {
            root.setLocantInParent(st.locantInParent);
        }
        // A suffix that carries a locant replaces one matching suffix the built structure already
        // has (same name, or both in the yl family), so an explicit, located suffix takes the
        // place of the default one instead of doubling it.
        if (st.suffixes != null) {
            for (Suffix s : st.suffixes) {
                if (s.hasLocant()) {
                    for (Suffix x : root.getSuffixList()) {
                        if (shouldReplaceSuffix(s.getName(), x.getName())) {
                            // At most one existing suffix is dropped for each incoming one, and
                            // the scan stops right after the removal.
                            root.removeSuffix(x);
                            break;
                        }
                    }
                }
            }
            root.addSuffix(st.suffixes);

            // move the connection point (or radical) suffix to the end
            for (final Suffix s : root.getSuffixList()) {
                if (s == root.getConnectionPoint() || s.getName().equals("rad")) {
                    root.getSuffixList().remove(s);
                    root.getSuffixList().add(s);
                    break;
                }
            }
        }
        // Substituent tokens are converted through this same method, so nested substituents,
        // clones and their flags are handled at every depth.
        if (st.substituents != null) {
            for (final StructureToken subs : st.substituents) {
                root.addSubstituent(structure(subs));
            }
        }
        if (st.stereos != null) {
            root.addStereoLocant(st.stereos);
        }
        if (st.hydros != null) {
            for (final Hydro hydro : st.hydros) {
                root.addHydro(hydro);
            }
        }
        return root;
    }

    /**
     * Two suffixes count as the same kind when their names are equal or both start with "yl", for
     * example "yl" and "ylidene".
     */
    static boolean shouldReplaceSuffix(String s, String x) {
        if (s.equals(x)) {
            return true;
        }
        if (s.startsWith("yl") && x.startsWith("yl")) {
            return true;
        }
        return false;
    }

    /**
     * Builds a Suffix from an ending with the given locants and multiplicity. The radical flag is
     * read from the value and stripped unless it is 1; a "salt" ending keeps an empty value; names
     * ending in "ate" and the name "one" lose their last letter, so "oate" becomes "oat" and "one"
     * becomes "on".
     */
    static Suffix suffix(EndingToken e, LocantList l, int mult) {
        String value = e.getValue();
        int rad = SuffixFactory.getRadical(value);
        if (rad != 1) {
            value = SuffixFactory.remRadicalFlag(value);
        }
        if (e.getName().equals("salt")) {
            value = "";
        }
        int type = SuffixFactory.getSuffixType(e, null, 1);
        Suffix s = new Suffix(value, l, mult, type, 1, rad);
        String name = e.getName();
        if (name.endsWith("ate") || name.equals("one")) {
            name = name.substring(0, name.length() - 1);
        }

        s.setName(name);
        return s;
    }

    /**
     * Only Separator tokens match, so a structure or ending token whose name happens to be "-" is
     * never taken for a dash.
     */
    static boolean sep(Token t, String s) {
        if ((t instanceof Separator) == false) {
            return false;
        }
        String n = ((Separator) t).getName();
        if (n.equals(nbsp) && s.equals(" ")) {
            return true;
        }
        return n.equals(s);
    }

    /**
     * Loose name test at list position i; past the end it is false because get returns null.
     */
    static boolean name(List<Token> tokens, int i, String s) {
        return name(tokens, i, s, false);
    }

    static boolean name(List<Token> tokens, int i, String s, boolean exact) {
        return name(get(tokens, i), s, exact);
    }

    /**
     * The exact form compares names with equals; the loose form defers to Util.isName.
     */
    static boolean name(Token t, String s, boolean exact) {
        if (t == null) {
            return false;
        }
        if (exact) {
            return t.getName().equals(s);
        }
        return Util.isName(t.getName(), s);
    }

    static boolean hetero(List<Token> tokens, int i) {
        return hetero(get(tokens, i));
    }

    /**
     * A single-atom structure token other than carbon.
     */
    static boolean hetero(Token t) {
        if ((t instanceof StructureToken) == false) {
            return false;
        }
        if ("C".equals(t.getValue())) {
            return false;
        }
        return ((StructureToken) t).isMonoAtomic();
    }

    /**
     * Returns the locant only when the list has exactly one entry and it is a SimpleLocant or
     * AtomLocant; otherwise null.
     */
    static Locant simpleLocant(Token t) {
        if ((t instanceof LocantList) == false) {
            return null;
        }
        LocantList l = (LocantList) t;
        if (l.size() != 1) {
            return null;
        }
        final Locant locant = l.getLocant(0);
        if ((locant instanceof SimpleLocant) || (locant instanceof AtomLocant)) {
            return locant;
        }
        return null;
    }

    /**
     * Only locant lists of type 2 or 6 pass; null and other token kinds give false.
     */
    static boolean simpleLocants(Token t) {
        if ((t instanceof LocantList) == false) {
            return false;
        }
        LocantList l = (LocantList) t;
        if (l.getType() != 2 && l.getType() != 6) {
            return false;
        }
        return true;
    }

    /**
     * True when every locant is an AzaLocant; an empty list passes as well.
     */
    static boolean isNLocantList(Token t) {
        if ((t instanceof LocantList) == false) {
            return false;
        }
        for (final Locant l : ((LocantList) t).getLocantsList()) {
            if ((l instanceof AzaLocant) == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when some locant has a non-zero getParent(); an empty list gives false.
     */
    static boolean hasPrime(LocantList l) {
        for (final Locant loc : l.getLocantsList()) {
            if (loc.getParent() != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Number tokens of type 0 or 1 give their value; everything else gives -1, the "no multiplier"
     * mark that callers throughout the file test for and usually replace with 1.
     */
    static int multiplier(Token t) {
        if ((t instanceof beldetia.marvin.io.formats.name.nameimport.lex.data.Number) == false) {
            return -1;
        }
        beldetia.marvin.io.formats.name.nameimport.lex.data.Number n = (beldetia.marvin.io.formats.name.nameimport.lex.data.Number) t;
        int type = n.getType();
        if (type != 1 && type != 0) {
            return -1;
        }
        return n.getData();
    }

    /**
     * Same idea for chain lengths: number types 0 or 2 give their value, so a type-0 number works
     * both as a multiplier and as a chain length.
     */
    static int chainLength(Token t) {
        if ((t instanceof beldetia.marvin.io.formats.name.nameimport.lex.data.Number) == false) {
            return -1;
        }
        beldetia.marvin.io.formats.name.nameimport.lex.data.Number n = (beldetia.marvin.io.formats.name.nameimport.lex.data.Number) t;
        int type = n.getType();
        if (type != 2 && type != 0) {
            return -1;
        }
        return n.getData();
    }

    /**
     * Returns a structure token directly or from a bracket holding exactly that one token, and
     * null otherwise. Unwrapping also marks the inner token as root, since it is the parent within
     * its bracket; this side effect happens even when the caller then rejects the match.
     */
    static StructureToken structureMaybeInBrackets(Token t) {
        if (t == null) {
            return null;
        }
        // an ester token is never taken as a structure here
        if (t.getName().equals("ester")) {
            return null;
        }

        if (t instanceof StructureToken) {
            return ((StructureToken) t);
        }
        if (t instanceof BracketToken) {
            BracketToken b = (BracketToken) t;
            if (b.inside.size() == 1 && b.inside.get(0) instanceof StructureToken) {
                StructureToken s = (StructureToken) b.inside.get(0);
                s.isRoot = true;
                return s;
            }
        }
        return null;
    }

    /**
     * Token kinds after which a following dash is only a joiner and can be removed once the
     * rewrite after it succeeds.
     */
    static boolean beforeDash(Token t) {
        return (t instanceof StructureToken) || (t instanceof BracketToken) || (t instanceof EndingToken);
    }

    /**
     * Ending tokens are endings; a structure token counts only when it is still bare (no suffixes
     * or substituents) and is an amine or one of the amide or hydrazide names, which can be
     * written either way.
     */
    static boolean isEnding(Token t) {
        if (t instanceof EndingToken) {
            return true;
        }
        if (t == null) {
            return false;
        }
        if (t instanceof StructureToken) {
            StructureToken s = (StructureToken) t;
            if (s.suffixes != null || s.substituents != null) {
                return false;
            }
        }
        if (t.is("amine")) {
            return true;
        }
        String name = t.getName();
        if (name.equals("sulfinamide") || name.equals("sulfonamide") || name.equals("carboxamide") || name.equals("carbohydrazide")) {
            return true;
        }
        return false;
    }

    /**
     * Converts a bare structure token into a new EndingToken with the same name and value, so
     * isEnding matches can be treated alike.
     */
    static EndingToken asEnding(Token t) {
        if (t instanceof EndingToken) {
            return (EndingToken) t;
        }
        if (t instanceof StructureToken) {
            StructureToken st = (StructureToken) t;
            return new EndingToken(st.getName(), st.getValue());
        }
        return null;
    }

    /**
     * Removes positions end down to 0 and returns their names joined in left-to-right order; for
     * example tokens "eth" and "ano" with end 1 give "ethano". Removing from the high end keeps
     * the lower indexes valid.
     */
    static String removeAndGetName(List<Token> tokens, int start, int end) {
        String s = "";
        for (int i = end; i >= 0; i--) {
            s = tokens.remove(i).getName() + s;
        }
        return s;
    }

    /**
     * True when some token in subList has every locant in l. The labeled block works as "continue
     * with the next token" once a locant is missing.
     */
    static boolean anyStructureHas(LocantList l, List<Token> subList) {
        for (final Token x : subList) {
            outer:
            {
                for (final Locant loc : l.getLocantsList()) {
                    if (x.hasLocant(loc) == false) {
                        break outer;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Scans only up to the first exact space token and checks structure tokens only, so a locant
     * matches only within the same space-separated part.
     */
    static boolean anyStructureHas(Locant loc, List<Token> subList) {
        for (final Token x : subList) {
            if (name(x, " ", true)) {
                break;
            }
            if ((x instanceof StructureToken) && ((StructureToken) x).hasLocant(loc)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs every checker once over the finished tree, in this fixed order; checkTree's result is
     * used only to print the debug trace.
     */
    static void refactor(Structure s) {
        if (IUPACParserCore.debug) {
            System.out.println();
        }

        final Refactoring[] rs = new Refactoring[]{
            new HantzschWidmanChecker(),
            new SaltChecker(),
            new CarbanilideChecker(),
            new HydrazideChecker(),
            new NumberingChecker(),
            new CarbonicAcidChecker(),
            new NLocantChecker(),
            new DisulfideChecker(),
            new DLConfigChecker(),};

        for (final Refactoring r : rs) {
            if (r.checkTree(s)) {
                if (IUPACParserCore.debug) {
                    System.out.println("Change by " + r.getClass().getSimpleName() + ":");
                    s.print();
                }
            }
        }
    }

    /**
     * Attaches a located ending to the structure before it. Shape [S, "-", L, "-", E] gives E with
     * locants L; shape [S, "-", L, "-", multiplier, E] gives E with that multiplicity. Tokens are
     * removed from the highest index down so the lower indexes stay valid.
     */
    static class EndingWithLocant extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            Token pastt = get(tokens, 1);
            // A structure that cannot carry a suffix, such as a halogen prefix, makes the whole
            // pattern fail.
            if ((tokens.get(0) instanceof StructureToken) == false || sep(pastt, "-") == false) {
                return false;
            }
            StructureToken st = (StructureToken) tokens.get(0);
            if (cannotHaveSuffix(st)) {
                return false;
            }

            // The first shape needs a locant list and a dash after the structure and a bare ending
            // right after them.
            if ((get(tokens, 2) instanceof LocantList) == false || sep(tokens.get(3), "-") == false) {
            } else if (isEnding(tokens.get(4))) {
                // Stereo locants before an ending belong to StereoRewriter, not to the suffix.
                if (((LocantList) get(tokens, 2)).isStereo()) {
                    return false;
                }
                EndingToken e = asEnding(tokens.remove(4));
                tokens.remove(3);
                LocantList loc = (LocantList) tokens.remove(2);
                tokens.remove(1);

                st.addSuffix(suffix(e, loc, 1));
                return true;
            }

            // The second shape allows a multiplier between the dash and the ending.
            if ((get(tokens, 2) instanceof LocantList) == false || sep(tokens.get(3), "-") == false) {
            } else if (multiplier(tokens.get(4)) != -1 && isEnding(tokens.get(5))) {
                // A "yl" followed by another multiplier starts a multiplied system, which is left
                // to MultipliedStructureAfter.
                if (name(tokens, 5, "yl") && multiplier(get(tokens, 6)) != -1) {
                    return false;
                }

                EndingToken e = asEnding(tokens.remove(5));
                int mult = multiplier(tokens.remove(4));
                tokens.remove(3);
                // expandOMP spreads the locants over the multiplier; for [S, "-", "1,6", "-", 2,
                // E] the list keeps two locants, matches mult 2, and S gets E at 1 and 6. Any
                // other count is an error, not a refused match.
                LocantList loc = ((LocantList) tokens.remove(2)).expandOMP(mult);
                tokens.remove(1);
                if (mult != loc.size()) {
                    throw new NameImportException.ParseException("Number of locants (" + loc.size() + ") does not match multiplier (" + mult + ") in " + tokens);
                }
                st.addSuffix(suffix(e, loc, mult));
                return true;
            }
            return false;
        }
    }

    /**
     * Attaches a substituent without locants to the structure right after it, optionally
     * multiplied. Many guards refuse matches that later, locant-aware or class rewriters handle.
     * On success the parent token stays and everything before it is removed.
     */
    static class SubstituentWithoutLocant extends PrettyRewriter {

        @Override
        boolean rewrite() {

            // off is the position of the substituent: 0 without a multiplier, 1 after a
            // multiplier.
            int off = 0;
            int m = multiplier();
            if (m == -1) {
                m = 1;
            } else {
                // A locant list plus dash just before, with as many locants as the multiplier,
                // means the locants belong to this substituent, so SubstituentWithLocant must take
                // it.
                if (sep(get(-1), "-") && get(-2) instanceof LocantList) {
                    LocantList locs = (LocantList) get(-2);
                    if (locs.size() == m && !locs.isStereo()) {
                        return false;
                    }
                }
                off = 1;
            }

            StructureToken substituent = structureMaybeInBrackets(get(off));
            // A bracket holding a multiplier and a structure, such as "(dimethyl)", takes its
            // multiplier from inside the bracket.
            if (substituent == null && m == 1 && get(off) instanceof BracketToken) {
                BracketToken b = (BracketToken) get(off);
                if (b.inside.size() != 2) {
                    return false;
                }
                m = RevolutionParser.multiplier(b.inside.get(0));
                if (m == -1) {
                    return false;
                }
                substituent = structureMaybeInBrackets(b.inside.get(1));
            }

            if (substituent == null || (get(off + 1) instanceof StructureToken) == false) {
                return false;
            }

            StructureToken parent = (StructureToken) get(off + 1);
            // True when more tokens follow the parent, i.e. the parent is not the last token in
            // view.
            boolean last = off + 1 < length() - 1;
            // A prefix-only name may still act as parent at the end of the list, but not in the
            // middle.
            if (cannotBeParent(parent) && last) {
                return false;
            }

            // In pass 0 two chains are not joined while more tokens follow, which leaves
            // chain-plus-suffix forms for the ending rewriters first.
            if (pass == 0 && substituent.isChain() && parent.isChain() && last) {
                return false;
            }

            // A bracketed substituent between a structure and another structure is left alone,
            // since the bracket may belong to the left structure.
            if ((get(off) instanceof BracketToken) && (get(off - 1) instanceof StructureToken)
                    && structureMaybeInBrackets(get(off + 2)) != null) {
                return false;
            }

            // In pass 0 a parent that needs locants waits for the locant rewriters.
            if (pass == 0 && parent.needsLocant()) {
                return false;
            }

            if (m > 1 && (parent.is("oxy") || parent.is("oxo")) && parent.substituents == null) {
                return false;
            }

            if (substituent.is("amino") && parent.is("imino") && last) {
                return false;
            }

            // Before an amine, a preceding N locant list (or a plain "N-") means the substituents
            // go onto the nitrogen, which another rewriter handles. When m is 1 and a multiplier
            // stands right before the start, the check moves one position further left to skip it.
            if (name(off + 2, "amine")) {
                int p = 0;
                if (m == 1 && RevolutionParser.multiplier(get(-1)) != -1) {
                    p = -1;
                }
                if (p == 0 && m == 1) {
                    if (name(-2, "N") && name(-1, "-")) {
                        return false;
                    }
                } else if (isNLocantList(get(p - 2)) && name(p - 1, "-")) {
                    return false;
                }
            }

            // Sulfone tokens and bridge tokens built by Ano (name ending "ano!") are never used as
            // plain substituents.
            if (substituent.is("sulfone") || substituent.getName().endsWith("ano!")) {
                return false;
            }

            // A hydrazone swaps roles: the following structure becomes its space-separated child
            // and the parent token is removed. off is decreased so that the removal loop below
            // keeps the hydrazone token; for example with off 0 the loop does not run at all.
            if (substituent.is("hydrazone") && m == 1) {
                parent.setSpaceSeparated(true);
                substituent.addSubstituent(null, parent);
                remove(off + 1);
                off--;
            } else {
                // With m above 1 every copy is a separate clone; with m equal to 1 the token
                // itself is attached.
                for (int i = 0; i < m; i++) {
                    if (m > 1) {
                        substituent = substituent.cloneMe();
                    }
                    parent.addSubstituent(null, substituent);
                }
            }

            // Removes the substituent and any multiplier, leaving the parent in their place.
            for (int i = off; i >= 0; i--) {
                remove(i);
            }
            return true;
        }
    }

    /**
     * 6-chlorohexanoic acid
     */
    static class SubstituentWithLocant extends PrettyRewriter {

        /**
         * A dash left between a preceding structure and this pattern is removed after a successful
         * rewrite.
         */
        SubstituentWithLocant() {
            removeDashBefore = true;
        }

        /**
         * Reads: locants "-" [stereo "-"] [multiplier] substituent [dash plus zero-width space]
         * parent, and attaches one copy of the substituent per locant. When a locant does not fit
         * the parent, the locant is handed to the substituent instead and only the locant list and
         * dash are consumed.
         */
        @Override
        boolean rewrite() {
            LocantList locs = simpleLocants();
            if (locs == null || locs.isStereo()) {
                return false;
            }

            LocantList stereos = null;
            // Stereo descriptors between the locants and the substituent are kept and later added
            // to the parent.
            if (stereo(get(current)) && sep(get(current + 1), "-")) {
                stereos = (LocantList) get(current);
                current += 2;
            }

            int m = multiplier();
            if (m == -1) {
                m = 1;
            }

            StructureToken substituent = structure();
            boolean bracket = get(current - 1) instanceof BracketToken;

            // A dash followed by a zero-width space between substituent and parent is skipped; a
            // lone zero-width space is consumed by name() in the branch below.
            if (sep(get(current), "-") && sep(get(current + 1), nbsp)) {
                current += 2;
            } else if (name(nbsp)) {
            }

            StructureToken parent = structureNoBracket();
            if (parent == null || parent.is("oxy") || parent.is("oxo") || cannotBeParent(parent)) {
                return false;
            }

            int off = 0;
            // expandOMP spreads the locants over the multiplier before the counts are compared.
            LocantList elocs = locs.expandOMP(m);
            if (m != elocs.size()) {
                // A count mismatch is only repaired when the parent is the last token; otherwise
                // the match is refused.
                if (eol() == false) {
                    return false;
                }

                // Two copies with one locant can borrow a single locant from a list two positions
                // back; off becomes -2 so that list and its dash are removed as well. For "2-"
                // then "3-dimethyl..." style input the locants become 2 and 3.
                if (m == 2 && elocs.size() == 1 && name(-1, "-") && get(-2) instanceof LocantList &&
                        ((LocantList) get(-2)).size() == 1) {
                    off = -2;
                    elocs.addFirstLocant(((LocantList) get(-2)).getLocant(0));
                } else if (elocs.size() == 1 && parent.hasLocant(elocs.getLocant(0))) {
                    for (int i = 1; i < m; i++) {
                        elocs.addLocant(elocs.getLocant(0));
                    }
                } else {
                    // As a last resort the locants are read as belonging to the substituent
                    // itself; elocs null then means "attach without locants".
                    if (substituent.tryAddLocantsBefore(elocs, true)) {
                        elocs = null;
                    } else {
                        throw new NameImportException.ParseException("Number of locants (" + elocs.size() + ") does not match multiplier (" + m +
                                ") in " + tokens());
                    }
                }
            }

            // Each locant is checked against the parent; the first one the parent lacks ends the
            // rewrite early.
            if (elocs != null) {
                for (final Locant loc : elocs.getLocantsList()) {
                    if (parent.hasLocant(loc)) {
                        continue;
                    }
                    // A bracketed substituent, or one that lacks the locant too, cannot take over
                    // the locant, so the match is refused.
                    if (bracket || substituent.hasLocant(loc) == false) {
                        return false;
                    }
                    if (substituent.is("acet") || substituent.is("benzyl") || substituent.is("benzoyl") || substituent.is("phen") || substituent.is("meth")) {
                        return false;
                    }
                    // The locant becomes the substituent's own when it fits strictly; otherwise,
                    // if another structure later in the same space-separated part has it, the
                    // match waits for that structure, and only then is it forced onto this
                    // substituent.
                    if (substituent.tryAddLocantsBefore(LocantList.simpleList(loc), true)) {
                    } else if (anyStructureHas(loc, remainingTokens())) {
                        return false;
                    } else {
                        boolean ok = substituent.tryAddLocantsBefore(LocantList.simpleList(loc), false);
                        if (!ok) {
                            substituent.setLocantBefore(loc);
                        }
                    }
                    // Only the locant list and its dash are removed, leaving the substituent and
                    // parent for a later round.
                    remove(1);
                    remove(0);
                    return true;
                }
            }

            if (stereos != null) {
                parent.addStereo(stereos);
            }

            // remove everything before the parent
            for (int i = current - 2; i >= off; i--) {
                remove(i);
            }

            // Every attached copy is a clone, even for a single copy, one per locant when locants
            // are known.
            if (elocs == null) {
                for (int i = 0; i < m; i++) {
                    parent.addSubstituent(null, substituent.cloneMe());
                }
            } else {
                for (final Locant loc : elocs.getLocantsList()) {
                    parent.addSubstituent(loc, substituent.cloneMe());
                }
            }
            return true;
        }

    }

    /**
     * Attaches an ending without locants to the structure before it: [S, E] or [S, multiplier, E].
     * Many guards leave other readings of the same tokens to other rewriters.
     */
    static class EndingWithoutLocant extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            int off = 1;
            int m = multiplier(get(tokens, 1));
            if (m != -1) {
                off = 2;
            } else {
                m = 1;
            }

            if ((tokens.get(0) instanceof StructureToken) == false || isEnding(get(tokens, off)) == false) {
                return false;
            }
            // A multiplied "yl" followed by another multiplier belongs to
            // MultipliedStructureAfter.
            if (m > 1 && name(tokens, off, "yl") && multiplier(get(tokens, off + 1)) != -1) {
                return false;
            }
            StructureToken st = (StructureToken) tokens.get(0);
            if (cannotHaveSuffix(st)) {
                return false;
            }
            // After an existing "yl" suffix only a real ending token or "amine" may follow; a
            // structure token in ending position is not taken.
            if (st.hasSuffix("yl") && (get(tokens, off) instanceof EndingToken) == false && name(tokens, off, "amine") == false) {
                return false;
            }
            // A structure token that already has substituents is a structure in its own right, not
            // an ending.
            if (get(tokens, off) instanceof StructureToken && ((StructureToken) get(tokens, off)).substituents != null) {
                return false;
            }

            // A single amine is not attached when a multiplier stands before the structure, when
            // the structure is a methyl with a "yl" suffix, or when it is cyclic; those readings
            // are handled elsewhere.
            if (name(tokens, off, "amine") && m == 1 && (multiplier(before) != -1 || (st.is("meth") && st.hasSuffix("yl")) || st.isCyclic())) {
                return false;
            }

            // An "ane" ending cannot be multiplied and only goes onto structures that accept it.
            if (name(tokens, off, "ane")) {
                if (m > 1) {
                    return false;
                }
                if (st.acceptsAne() == false) {
                    return false;
                }
            }

            if (name(tokens, off, "amine") && st.hasSuffix("yl") && m == 1) {
            }

            // The multiplier, when present, sits at index 1 and is removed after the ending so the
            // indexes stay valid.
            EndingToken e = asEnding(tokens.remove(off));
            if (off != 1) {
                tokens.remove(1);
            }

            // Adding a yl-type ending drops one existing "an" or "ane" suffix, since the yl form
            // replaces it; the scan stops right after the removal.
            if (st.suffixes != null && e.getName().startsWith("yl")) {
                for (final Suffix suf : st.suffixes) {
                    if (suf.getName().equals("an") || suf.getName().equals("ane")) {
                        st.suffixes.remove(suf);
                        break;
                    }
                }
            }

            Suffix s = suffix(e, null, m);
            st.addSuffix(s);
            return true;
        }
    }

    static class HydroRewriter extends Rewriter {

        HydroRewriter() {
            // A dash between a preceding structure and the hydro prefix is removed after a
            // successful rewrite.
            removeDashBefore = true;
        }

        /**
         * Handles two shapes: [multiplier] Hydro ["-"] cyclic structure, adding the Hydro m times,
         * and locants "-" multiplier Hydro ["-"] structure, where the number of locants must equal
         * the multiplier.
         */
        static boolean hydro(List<Token> tokens) {
            int off = 0;
            if (multiplier(get(tokens, 0)) != -1) {
                off = 1;
            }
            // dash holds the optional separator between the prefix and the structure; the
            // structure index moves one further when it is present.
            Token dash = sep(get(tokens, off + 1), "-") ? tokens.get(off + 1) : null;
            int structure = dash == null ? off + 1 : off + 2;

            if (get(tokens, off) instanceof Hydro && tokens.get(structure) instanceof StructureToken) {
                StructureToken t = (StructureToken) tokens.get(structure);
                // Hydro prefixes are only attached to cyclic structures.
                if (!t.isCyclic()) {
                    return false;
                }
                if (dash != null) {
                    tokens.remove(off + 1);
                }
                Hydro h = (Hydro) tokens.remove(off);
                // By now the multiplier, if there was one, has moved to index 0; it is removed and
                // read in one step.
                int m = off == 0 ? 1 : multiplier(tokens.remove(0));
                for (int i = 0; i < m; i++) {
                    t.addHydro(h);
                }
                return true;
            }

            if ((get(tokens, 0) instanceof LocantList) == false || sep(get(tokens, 1), "-") == false
                    || multiplier(get(tokens, 2)) == -1 || (get(tokens, 3) instanceof Hydro) == false) {
                return false;
            }
            Hydro h = (Hydro) get(tokens, 3);
            int str = 4;
            if (sep(get(tokens, 4), "-")) {
                str = 5;
            }

            if ((get(tokens, str) instanceof StructureToken) == false) {
                return false;
            }
            StructureToken t = (StructureToken) tokens.get(str);
            int m = multiplier(tokens.get(2));
            LocantList l = (LocantList) tokens.get(0);
            // For example locants 2,3 with multiplier 2 pass, while locants 2,3 with multiplier 4
            // are refused.
            if (m != l.size()) {
                return false;
            }

            for (int i = str - 1; i >= 0; i--) {
                tokens.remove(i);
            }
            t.addHydros(l, h);
            return true;
        }

        @Override
        boolean rewrite(List<Token> tokens) {
            if (hydro(tokens)) {
                return true;
            }
            // Also tries the shape after a leading structure, bracket or ending and its dash; the
            // sub-list is a view, so its removals change tokens directly, and the now-needless
            // dash is removed afterwards.
            if (beforeDash(tokens.get(0)) && sep(get(tokens, 1), "-")) {
                if (hydro(tokens.subList(2, tokens.size()))) {
                    tokens.remove(1);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Reads "spiro" followed by a bracket holding exactly [S, "-", locants, "-", S] whose locants
     * include one with a non-zero parent, and replaces both tokens with a polycyclic spiro system
     * made of the two converted structures.
     */
    static class ComplexSpiro extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (name(tokens, 0, "spiro") == false) {
                return false;
            }
            if ((get(tokens, 1) instanceof BracketToken) == false) {
                return false;
            }
            BracketToken b = (BracketToken) get(tokens, 1);
            List<Token> inside = b.inside;
            if (inside.size() != 5) {
                return false;
            }
            if ((get(inside, 0) instanceof StructureToken) == false || sep(get(inside, 1), "-") == false
                    || (get(inside, 2) instanceof LocantList) == false || sep(get(inside, 3), "-") == false
                    || (get(inside, 4) instanceof StructureToken) == false) {
                return false;
            }

            StructureToken s1 = (StructureToken) get(inside, 0);
            StructureToken s2 = (StructureToken) get(inside, 4);
            LocantList all = (LocantList) get(inside, 2);
            if (hasPrime(all) == false) {
                return false;
            }

            ArrayList<Structure> l = new ArrayList<Structure>();
            l.add(structure(s1));
            l.add(structure(s2));
            PolyCyclicSpiroSystem sp = new PolyCyclicSpiroSystem(l, all);
            tokens.remove(1);
            tokens.remove(0);
            tokens.add(0, new StructureToken(sp));
            return true;
        }
    }

    /**
     * Reads locants, "spiro", a multiplier and a structure, and replaces all of them with a
     * multiplied spiro system built from that structure.
     */
    static class SpiroMulStruct extends PrettyRewriter {

        @Override
        boolean rewrite() {
            LocantList l = locants();
            if (name("spiro") == false) {
                return false;
            }
            int m = multiplier();
            StructureToken st = structure();
            if (l == null || m == -1 || st == null) {
                return false;
            }
            MultipliedSpiroSystem sp = new MultipliedSpiroSystem(RevolutionParser.structure(st), l);
            // current points past the structure, so every consumed token from there down to 0 is
            // removed.
            for (int k = current - 1; k >= 0; k--) {
                remove(k);
            }
            add(0, new StructureToken(sp));
            return true;
        }
    }

    /**
     * Reads [multiplier] "spiro" type-0 locants structure and replaces them with a mono-cyclic
     * spiro system. The ring atom comes from a hetero chain, otherwise carbon.
     */
    static class SimpleSpiro extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            // p walks the expected positions: the "spiro" token at 0, or at 1 after a multiplier;
            // the locant list and structure follow it.
            int p = -1;
            int m = multiplier(tokens.get(0));
            if (m == -1) {
                m = 1;
            } else{
            	p++;
            }
            p++;
            if (name(tokens, p, "spiro") == false) {
                return false;
            }
            p++;
            if ((get(tokens, p) instanceof LocantList) == false) {
                return false;
            }
            LocantList l = (LocantList) get(tokens, p);
            if (l.getType() != 0) {
                return false;
            }

            p++;
            StructureToken h = structureMaybeInBrackets(get(tokens, p));
            if (h == null) {
                return false;
            }
            // The optional multiplier at index 0 is removed together with the rest.
            for (int k = p; k >= 0; k--) {
                tokens.remove(k);
            }
            MonoCyclicSpiroSytem s;
            if (h.structure instanceof HeteroChain) {
                HeteroChain b = (HeteroChain) h.structure;
                if (b.getAtom2() != null) {
                    s = new MonoCyclicSpiroSytem(l, b.getAtom(), b.getAtom2());
                } else {
                    s = new MonoCyclicSpiroSytem(l, b.getAtom());
                }
            } else {
                s = new MonoCyclicSpiroSytem(l, "C");
            }
            tokens.add(0, new StructureToken(s));
            return true;
        }
    }

    /**
     * Joins structure, fusion locants (type 5) and structure into a fused system, allowing a
     * connecting "o" and a space or dash on either side of the locants.
     */
    static class Fused extends PrettyRewriter {

        @Override
        boolean rewrite() {
            StructureToken st = structure();
            if (st == null) {
                return false;
            }

            // optional() always returns true; it only wraps name() so that the token is consumed
            // when it is there and nothing happens when it is not.
            optional(name("o"));
            optional(name(" ") || name("-"));
            LocantList l = fusion();
            if (l == null) {
                return false;
            }
            optional(name(" ") || name("-"));
            StructureToken st2 = structure();
            if (st2 == null) {
                return false;
            }
            // Removes every token up to and including the second structure; the new fused token
            // takes their place.
            while (get(0) != st2) {
                remove(0);
            }
            remove(0);
            FusedSystem f = new FusedSystem(RevolutionParser.structure(st), RevolutionParser.structure(st2), l);
            add(0, new StructureToken(f));
            return true;
        }
    }

    /**
     * Turns type-5 locants followed by a bracket holding only a locant list into type-5 locants,
     * the inner list and a new dash, so the usual locant-dash patterns can read the inner list.
     */
    static class FusedLocantsBeforeLocants extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if ((get(tokens, 0) instanceof LocantList) == false) {
                return false;
            }
            if (((LocantList) get(tokens, 0)).getType() != 5) {
                return false;
            }

            if ((get(tokens, 1) instanceof BracketToken) == false) {
                return false;
            }
            BracketToken b = (BracketToken) get(tokens, 1);
            if (b.inside.size() != 1) {
                return false;
            }
            if ((b.inside.get(0) instanceof LocantList) == false) {
                return false;
            }
            LocantList l = (LocantList) b.inside.get(0);
            tokens.remove(1);
            tokens.add(1, l);
            tokens.add(2, new Separator('-'));
            return true;
        }
    }

    /**
     * Same unwrapping for a primed locant list followed by a dash and a bracketed locant list; the
     * inner list is followed by a new dash.
     */
    static class SpiroLocantsBeforeLocants extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if ((get(tokens, 0) instanceof LocantList) == false || hasPrime((LocantList) get(tokens, 0)) == false) {
                return false;
            }
            if (sep(get(tokens, 1), "-") == false) {
                return false;
            }
            if ((get(tokens, 2) instanceof BracketToken) == false) {
                return false;
            }

            BracketToken b = (BracketToken) get(tokens, 2);
            if (b.inside.size() != 1) {
                return false;
            }
            if ((b.inside.get(0) instanceof LocantList) == false) {
                return false;
            }
            LocantList l = (LocantList) b.inside.get(0);
            tokens.remove(2);
            tokens.add(2, l);
            tokens.add(3, new Separator('-'));
            return true;
        }
    }

    /**
     * Reads [multiplier] "cyclo" [type-0 locants] ring part and builds a von Baeyer ring system.
     * With a multiplier the locants are required.
     */
    static class Cyclo extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            int off = 0;
            int m = multiplier(tokens.get(off));
            if (m != -1) {
                off = 1;
            }
            if (name(tokens, off++, "cyclo") == false) {
                return false;
            }

            LocantList loc = null;
            if (get(tokens, off) instanceof LocantList) {
                loc = (LocantList) get(tokens, off++);
                if (loc.getType() != 0) {
                    return false;
                }
            }
            if (m != -1 && loc == null) {
                return false;
            }

            HeteroChain h = null;
            // A hetero chain as ring part supplies both the ring size and the ring atoms.
            if (get(tokens, off) instanceof StructureToken && ((StructureToken) get(tokens, off)).structure instanceof HeteroChain) {
                h = (HeteroChain) ((StructureToken) get(tokens, off)).structure;
            }
            if (loc == null) {
                int size;
                if (h != null) {
                    size = h.getMultiplicity();
                } else if (get(tokens, off) instanceof StructureToken) {
                    StructureToken t = (StructureToken) tokens.get(off);
                    // "cyclo" before an "ylene" structure without multiplier is only dropped,
                    // leaving the structure.
                    if (m == -1 && t.getName().endsWith("ylene")) {
                        tokens.remove(0);
                        return true;
                    }
                    // Otherwise the ring size is the length of the structure's value; a value of
                    // six characters gives a ring of 6. A bare chain-length number is used next,
                    // and anything else fails.
                    size = t.getValue().length();
                } else {
                    size = chainLength(get(tokens, off));
                    if (size == -1) {
                        return false;
                    }
                }
                // The derived size is stored as a single RingNumber locant, so the system always
                // receives a locant list.
                loc = new LocantList();
                loc.tryAddLocant(new RingNumber(size));
            }
            String arom = "C";
            String arom2 = null;
            // A hetero-atom token after the ring part sets the ring atom and is consumed too,
            // unless the ring part's name ends in "an".
            if (hetero(tokens, off + 1) && get(tokens, off).endsWith("an") == false) {
                ++off;
                arom = tokens.get(off).getValue();
            } else if (h != null) {
                arom = h.getAtom();
                arom2 = h.getAtom2();
            }
            VonBaeyerSystem sys = new VonBaeyerSystem(loc, arom, arom2);

            // off now points at the last consumed token; all tokens from there down to 0 are
            // replaced by the ring system.
            for (int i = off; i >= 0; i--) {
                tokens.remove(i);
            }
            tokens.add(0, new StructureToken(sys));
            return true;
        }
    }

    /**
     * Attaches a stereo locant list, with an optional dash, to the structure after it.
     */
    static class StereoRewriter extends PrettyRewriter {

        @Override
        boolean rewrite() {
            if (stereo(get(0)) == false) {
                return false;
            }
            current++;
            optional(name("-"));
            StructureToken st = structure();
            if (st == null) {
                return false;
            }
            LocantList loc = (LocantList) get(0);
            // In pass 1 the list is kept for a later structure that has all its locants, so only
            // the last candidate receives it.
            if (pass == 1 && anyStructureHas(loc, remainingTokens())) {
                return false;
            }
            st.addStereo(loc);

            // current is past the structure, so current - 2 is the token before it; the stereo
            // list and dash are removed.
            for (int i = current - 2; i >= 0; i--) {
                remove(i);
            }
            return true;
        }
    }

    /**
     * A bracket with several tokens gets one rewrite step inside it through rewriteOnce, with
     * every rewriter available. A bracket with one token is unwrapped when that token is itself a
     * bracket, or a structure token in pass 2 or later, or a token wrapping a multiplied system.
     */
    class BracketRewriter extends PrettyRewriter {

        @Override
        boolean rewrite() {
            if ((get(0) instanceof BracketToken) == false) {
                return false;
            }
            List<Token> inside = ((BracketToken) get(0)).inside;
            if (inside.size() > 1) {
                // The result of one inner step is returned, so the outer loop runs again and the
                // bracket is rewritten step by step until its inside stops changing.
                return rewriteOnce(inside, true);
            }
            Token t = inside.get(0);
            if (canRemoveSingle(t)) {
                remove(0);
                add(0, t);
                // rewriteOnce skips recording BracketRewriter, so it records itself here where it
                // acted directly.
                lastRewriter = this;
                return true;
            }
            return false;
        }

        private boolean canRemoveSingle(Token t) {
            if (t instanceof BracketToken) {
                return true;
            }
            if (t instanceof StructureToken && (pass >= 2 || ((StructureToken) t).structure instanceof MultipliedSystem)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Folds a salt part into the structure before it: [S] [" "] [multiplier] [Hydro] monoatomic
     * token with one type-3 suffix becomes a SaltEnding on S, or a "hydrate" ending becomes a
     * plain suffix.
     */
    static class SaltRewriter extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            // Not applied after a multiplier, and it needs at least three tokens.
            if (multiplier(this.before) != -1 || tokens.size() < 3) {
                return false;
            }

            if ((tokens.get(0) instanceof StructureToken) == false) {
                return false;
            }
            StructureToken valence = (StructureToken) tokens.get(0);
            if (valence.is("hydrogen")) {
                return false;
            }

            int off = 1;
            if (sep(get(tokens, 1), " ")) {
                off++;
            }
            // Hydrate: the ending becomes a suffix and the tokens between S and it are removed.
            if (name(tokens, off, "hydrate")) {
                Suffix s = suffix((EndingToken) tokens.get(off), null, 1);
                valence.addSuffix(s);
                for (int i = off; i > 0; i--) {
                    tokens.remove(i);
                }
                return true;
            }

            boolean hydro = false;
            int m = multiplier(get(tokens, off));
            if (m == -1) {
                m = 1;
            } else {
                off++;
            }

            if (get(tokens, off) instanceof Hydro) {
                hydro = true;
                off++;
            }
            if ((get(tokens, off) instanceof StructureToken) == false) {
                return false;
            }

            StructureToken arom = (StructureToken) get(tokens, off);
            if (!arom.isMonoAtomic()) {
                return false;
            }
            // The salt atom must carry exactly one suffix and no substituents.
            if (arom.suffixes == null || arom.suffixes.size() != 1 || arom.substituents != null) {
                return false;
            }

            Suffix s = arom.suffixes.get(0);
            if (s.getType() != 3) {
                return false;
            }
            // A sulfide part that follows some other token is left for the space-class and
            // disulfide rewriters.
            if (arom.is("sulf") && s.is("ide") && this.before != null) {
                return false;
            }

            // Traced for [S, " ", multiplier, atom]: off is 3, the loop removes the multiplier at
            // index 2, then the atom and the space are removed, leaving S.
            for (int i = 2; i < off; i++) {
                tokens.remove(2);
            }
            tokens.remove(2);
            tokens.remove(1);
            SaltEnding suffix = new SaltEnding(s.getValue(), m, arom.getValue(), 1, hydro);
            suffix.setName(s.getName());
            valence.addSuffix(suffix);
            return true;
        }
    }

    static class ExplicitSalt extends PrettyRewriter {

        /**
         * A space before this pattern is removed after a successful rewrite.
         */
        ExplicitSalt() {
            removeSpaceBefore = true;
        }

        /**
         * Reads [multiplier] structure " " "salt" at the start of the list or after a space, comma
         * or zero-width space, gives the structure the salt suffix, and moves it out of the token
         * list into outsideComponent with the multiplier as multiplicity.
         */
        @Override
        boolean rewrite() {
            if (get(-1) != null && name(-1, " ") == false && name(-1, ",") == false && name(-1, nbsp) == false) {
                return false;
            }
            int m = multiplier();
            if (m == -1) {
                m = 1;
            }
            StructureToken valence = structure();
            if (valence == null || name(" ") == false || name("salt") == false) {
                return false;
            }

            // Steps back onto the "salt" token so ending() reads it as the suffix's ending.
            current--;
            valence.addSuffix(suffix(ending(), null, 1));
            outsideComponent = RevolutionParser.structure(valence);
            outsideComponent.multiplicity = m;
            // current is past the "salt" token, so every consumed token, including it, is removed.
            for (int i = current - 1; i >= 0; i--) {
                remove(i);
            }
            return true;
        }
    }

    /**
     * Reads ["1,1'-"] [multiplier] structure " " followed by "disulfide", or by "di", "selen" or
     * "tellur", and "ide", and attaches the structure, once per multiplier, as a space-separated
     * substituent of the disulfide-type token.
     */
    static class Disulfide extends GlobalRewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            int p = 0;
            // A leading locant list is accepted only when it is exactly 1 and 1'.
            if (get(tokens, 0) instanceof LocantList && sep(get(tokens, 1), "-")) {            	
                LocantList l = (LocantList) get(tokens, 0);
                if (l.size() != 2) {
                	return false;
                }
                if(l.getLocant(0).equals(Locant.One) == false || l.getLocant(1).equals(Locant.OnePrime) == false) {
                	return false;
                }
                p = 2;
            }
        	
            int m = multiplier(get(tokens, p));
            if (m == -1) {
                m = 1;
            } else {        	
                p++;
            }
            if (structureMaybeInBrackets(get(tokens, p)) == null || sep(get(tokens, p + 1), " ") == false) {
                return false;
            }

            StructureToken disu = structureMaybeInBrackets(tokens.get(p));
            StructureToken s;
            if (name(tokens, p + 2, "disulfide")) {
                s = (StructureToken) get(tokens, p + 2);
            } else if (name(tokens, p + 2, "di") && (name(tokens, p + 3, "selen") || name(tokens, p + 3, "tellur")) && name(tokens, p + 4, "ide")) {
                s = (StructureToken) tokens.get(p + 3);
                s.setValue("[*]" + s.getValue() + s.getValue() + "[*] |$_R0;;;_R0$|");
                s.setName("di" + s.getName() + "ide");
                tokens.remove(p + 4);
                tokens.remove(p + 2);
            } else {
                return false;
            }
            // Removes the multiplier, locants, structure and space, leaving the disulfide-type
            // token at index 0.
            for (int i = p + 1; i >= 0; i--) {
                tokens.remove(i);
            }
            for (int i = 0; i < m; i++) {
                if (m > 1) {
                    disu = disu.cloneMe();
                }
                disu.setSpaceSeparated(true);
                s.addSubstituent(null, disu);
            }
            return true;
        }
    }

    /**
     * Attaches a locant list followed by a dash or zero-width space to the structure after it as
     * locants before. Positions are tried from the right, so the rightmost list is taken first.
     */
    static class LocantsBeforeRewriter extends BackwardsRewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            // Pass 0 applies only when the token just before the locant list is itself a locant
            // list; on the whole-list attempt before is null, so pass 0 never matches a list at
            // position 0.
            if (pass == 0 && (before instanceof LocantList) == false) {
                return false;
            }
            if ((tokens.get(0) instanceof LocantList) == false) {
                return false;
            }
            if (sep(get(tokens, 1), "-") == false && sep(get(tokens, 1), nbsp) == false) {
                return false;
            }
            if ((get(tokens, 2) instanceof StructureToken) == false) {
                return false;
            }
            StructureToken st = (StructureToken) get(tokens, 2);
            // Single-atom structures other than oxy do not take locants this way.
            if (st.isMonoAtomic() && st.is("oxy") == false) {
                return false;
            }
            LocantList loc = (LocantList) tokens.get(0);
            // Fusion locants (type 5) are left for the fused-ring rewriters.
            if (loc.getType() == 5) {
                return false;
            }
            // A strict attempt comes first; from pass 2 on addLocantsBefore is used as the
            // fallback.
            if (st.tryAddLocantsBefore(loc, true) == false) {
                if (pass >= 2) {
                    if (st.addLocantsBefore(loc) == false) {
                        return false;
                    }
                } else {
                    return false;
                }
            }

            tokens.remove(1);
            tokens.remove(0);
            return true;
        }
    }

    /**
     * A bracketed locant list directly before the last structure becomes that structure's locants
     * before, and the bracket is removed.
     */
    static class BracketedLocants extends PrettyRewriter {

        @Override
        boolean rewrite() {
            LocantList l = bracketedLocants();
            StructureToken st = structure();
            if (l == null || st == null) {
                return false;
            }
            if (eol() == false) {
                return false;
            }
            if (st.addLocantsBefore(l) == false) {
                return false;
            }
            remove(0);
            return true;
        }

    }

    /**
     * For exactly [cyclic S, "-", single locant, "-", S] an implicit "yl" ending is inserted
     * before the second structure, so EndingWithLocant can then attach it to the first structure
     * at that locant.
     */
    static class StructureSuffixRewriter extends GlobalRewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (tokens.size() != 5) {
                return false;
            }

            if ((get(tokens, 0) instanceof StructureToken) == false
                    || sep(get(tokens, 1), "-") == false
                    || simpleLocant(get(tokens, 2)) == null
                    || sep(get(tokens, 3), "-") == false
                    || (get(tokens, 4) instanceof StructureToken) == false) {
                return false;
            }

            StructureToken t = (StructureToken) get(tokens, 0);
            StructureToken s = (StructureToken) get(tokens, 4);
            if (t.isCyclic() == false) {
                return false;
            }

            tokens.add(4, new EndingToken("yl", "|"));
            return true;
        }
    }

    /**
     * Handles two single locants in a row before a structure that is followed by an ending or
     * separator, from the right. The second locant either moves to just before the ending or
     * becomes the structure's locants before.
     */
    static class DoubleLocantBeforeRewriter extends BackwardsRewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (tokens.size() < 5) {
                return false;
            }

            if (simpleLocant(tokens.get(0)) == null || sep(get(tokens, 1), "-") == false
                    || simpleLocant(tokens.get(2)) == null || sep(get(tokens, 3), "-") == false
                    || (get(tokens, 4) instanceof StructureToken) == false
                    || (get(tokens, 5) instanceof EndingToken == false && get(tokens, 5) instanceof Separator == false)) {
                return false;
            }
            StructureToken aom = (StructureToken) get(tokens, 4);
            // Traced for [L1, "-", L2, "-", S, E]: removing index 3 and then 2 leaves [L1, "-", S,
            // E].
            Token dash = tokens.remove(3);
            LocantList loc = (LocantList) tokens.remove(2);

            // When an ending follows and the structure has no default locants, L2 goes back in
            // after S as "-", L2, "-" (the same dash object twice), giving [L1, "-", S, "-", L2,
            // "-", E] for the suffix rewriters.
            if ((get(tokens, 3) instanceof EndingToken) && aom.hasDefaultLocants() == false) {
                tokens.add(3, dash);
                tokens.add(4, loc);
                tokens.add(5, dash);
            } else {
                aom.addLocantsBefore(loc);
            }
            return true;
        }

    }

    /**
     * Reads "sec" or "tert", a dash and a structure (for "sec" also a following "yl") and replaces
     * them with a secondary or tertiary chain built from the structure's value and name.
     */
    static class SecTert extends PrettyRewriter {

        @Override
        boolean rewrite() {
            boolean sec;
            if (name("sec")) {
                sec = true;
            } else if (name("tert")) {
                sec = false;
            } else {
                return false;
            }

            if (name("-") == false) {
                return false;
            }
            StructureToken st = structure();
            if (st == null) {
                return false;
            }
            if (sec && name("yl") == false) {
                return false;
            }

            // For "sec" the consumed "yl" is removed too; for "tert" a following token stays.
            for (int i = current - 1; i >= 0; i--) {
                remove(i);
            }
            SimpleStructure s = sec ? new SecChain(st.getValue(), st.getName()) : new TertChain(st.getValue(), st.getName());
            add(0, new StructureToken(s));
            return true;
        }
    }

    /**
     * A dash before the pattern is removed after a successful rewrite.
     */
    static class Epi extends Rewriter {
        Epi() {
            removeDashBefore = true;
        }

        /**
         * Reads [locants "-"] "epi" structure and puts the structure inside the "epi" token,
         * renamed with an "epi" prefix; getStructure later turns that token into a bridge using
         * the locants.
         */
        @Override
        boolean rewrite(List<Token> tokens) {
            int off = 0;
            if (get(tokens, off) instanceof LocantList && sep(get(tokens, off + 1), "-")) {
                off = 2;
            }

            if (name(tokens, off, "epi") == false) {
                return false;
            }

            if (structureMaybeInBrackets(get(tokens, off + 1)) == null) {
                return false;
            }
            StructureToken aux = (StructureToken) get(tokens, off);
            // An epi token takes a single bridging structure only.
            if (aux.substituents != null) {
                return false;
            }
            StructureToken st = structureMaybeInBrackets(tokens.remove(off + 1));
            if (off == 2) {
                tokens.remove(1);
                aux.locantsBefore = (LocantList) tokens.remove(0);
            }
            st.setName("epi" + st.getName());
            aux.addSubstituent(null, st);
            return true;
        }
    }

    /**
     * Reads a multiplier or a structure followed by "ano" and replaces both with a token wrapping
     * a bridge. A multiplier m gives a chain of m carbons named m + "ano"; for 2 the value is
     * "CC".
     */
    static class Ano extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (name(tokens, 1, "ano") == false) {
                return false;
            }

            int m = multiplier(tokens.get(0));
            Structure st;
            if (m != -1) {
                String hetero = "";
                for (int i = 0; i < m; i++) {
                    hetero += "C";
                }
                st = new SimpleStructure(hetero, m + "ano");
            } else if (tokens.get(0) instanceof StructureToken) {
                st = structure(tokens.get(0));
            } else {
                return false;
            }

            // The new token's name is the two names joined, plus "!", which
            // SubstituentWithoutLocant looks for to keep bridges out of plain substitution.
            String name = removeAndGetName(tokens, 0, 1) + "!";
            Bridge b = new Bridge(st, new LocantList());
            StructureToken h = new StructureToken(b);
            h.setName(name);
            tokens.add(0, h);
            return true;
        }
    }

    /**
     * Reads a multiplier followed by a polycyclic family name and replaces both with the matching
     * ring system of that size. Only "phene" is compared exactly; the other names use the loose
     * match.
     */
    static class SpecialPolyFused extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            int m = multiplier(tokens.get(0));
            if (m == -1) {
                return false;
            }
            PolyRingSystem s;
            if (name(tokens, 1, "cene")) {
                s = new PolyCane(m, true);
            } else if (name(tokens, 1, "cane")) {
                s = new PolyCane(m, false);
            } else if (name(tokens, 1, "phene", true)) {
                s = new PolyaPhene(m, true);
            } else if (name(tokens, 1, "phane")) {
                s = new PolyaPhene(m, false);
            } else if (name(tokens, 1, "lene")) {
                s = new PolyaLene(m);
            } else if (name(tokens, 1, "naphthylene")) {
                s = new PolyNaphthylene(m);
            } else if (name(tokens, 1, "helicene")) {
                s = new PolyHelicene(m);
            } else {
                return false;
            }
            tokens.remove(1);
            tokens.remove(0);
            tokens.add(0, new StructureToken(s));
            return true;
        }
    }

    /**
     * A hetero atom followed by "anthrene" becomes a pheno-ine ring system with that atom.
     */
    static class HeterAnthrene extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (hetero(tokens, 0) && name(tokens, 1, "anthrene")) {
                tokens.remove(1);
                HeteroAtom h = new HeteroAtom(tokens.remove(0).getValue());
                tokens.add(0, new StructureToken(new PhenoIneSystem(h)));
                return true;
            }
            return false;
        }
    }

    /**
     * Builds a pheno-ine ring system from "pheno" plus a hetero atom, or from "phenox"/"phenoxa"
     * (oxygen), followed by "phosphine", "arsine", or a hetero atom and "ine".
     */
    static class PhenoIne extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {

            HeteroAtom oxy;
            int p;
            if (name(tokens, 0, "pheno")) {
                if (hetero(tokens, 1) == false) {
                    return false;
                }
                oxy = new HeteroAtom(tokens.get(1).getValue());
                p = 2;
            } else if (name(tokens, 0, "phenox") || name(tokens, 0, "phenoxa")) {
                oxy = new HeteroAtom("O");
                p = 1;
            } else {
                return false;
            }

            HeteroAtom next;
            if (name(tokens, p, "phosphine")) {
                next = new HeteroAtom("P");
                // These names are a single token, so p is stepped back; the removal loop then ends
                // exactly at that token. For "phenox" "phosphine", p becomes 0 and tokens 1 and 0
                // are removed.
                p--;
            } else if (name(tokens, p, "arsine")) {
                next = new HeteroAtom("[As]");
                p--;
            } else {
                if (hetero(tokens, p) == false) {
                    return false;
                }
                if (name(tokens, p + 1, "ine")) {
                    next = new HeteroAtom(tokens.get(p).getValue());
                } else {
                    return false;
                }
            }

            for (int i = p + 1; i >= 0; i--) {
                tokens.remove(i);
            }
            tokens.add(0, new StructureToken(new PhenoIneSystem(oxy, next)));
            return true;
        }
    }

    /**
     * Reads ["benz" "o"] then a bracketed single simple locant and "annulene", and builds an
     * annulene whose size is that locant's value.
     */
    static class AnnuleneRewriter extends PrettyRewriter {

        @Override
        boolean rewrite() {
            boolean benzo = false;
            if (name("benz")) {
                if (name("o") == false) {
                    return false;
                }
                benzo = true;
            }
            LocantList brac = bracketedLocants();
            if (brac == null) {
                return false;
            }
            SimpleLocant sloc = brac.getSimpleLocant();
            if (sloc == null) {
                return false;
            }
            if (name("annulene") == false) {
                return false;
            }
            Annulene annulene = new Annulene(sloc.getValue(), benzo);
            for (int i = current - 1; i >= 0; i--) {
                remove(i);
            }
            add(0, new StructureToken(annulene));
            return true;
        }
    }

    /**
     * Builds a Hantzsch-Widman ring from optional locants, a run of hetero prefixes and a
     * ring-size ending.
     */
    static class HantzschWidman extends PrettyRewriter {

        @Override
        boolean rewrite() {

            // "ox" followed by "ine" is replaced by a fixed named structure before the general
            // rules run.
            if (name(0, "ox") && name(1, "ine")) {
                //Special case
                remove(1);
                remove(0);
                add(0, new StructureToken("oxine", "OC1=CC=CC2=C1N=CC=C2 |$;;7;;5;;;;;;$|"));
                return true;
            }

            LocantList l = locants();
            if (l != null && (l.isStereo() || hasPrime(l))) {
                return false;
            }

            ArrayList<HeteroAtom> hetero = new ArrayList<HeteroAtom>();
            // parseHeteros works on the view from the start position, so the index it returns can
            // be used directly as the new cursor; -1 means the run was not valid.
            current = parseHeteros(tokens(), current, hetero);
            if (current == -1 || hetero.isEmpty()) {
                return false;
            }
            int rsize;
            Boolean arom;
            // "imid" plus "azo" followed by fusion locants is a five-membered aromatic part of a
            // fused name. peek() steps the cursor back so the fusion locants stay in place for
            // Fused.
            if (hetero.size() == 2 && name(current - 2, "imid") && name(current - 1, "azo") && peek(fusion())) {
                // imidazo followed by a fusion
                rsize = 5;
                arom = true;
            } else {
                EndingToken e = ending();
                if (e == null) {
                    return false;
                }

                // With an "ane" ending every hetero atom must pass ParserUtil.isVIAAtom.
                if (e.equalsName("ane")) {
                    for (final HeteroAtom h : hetero) {
                        if (ParserUtil.isVIAAtom(h.getValue()) == false) {
                            return false;
                        }
                    }
                }

                rsize = HantzschWidmanSystem.getRingSize(e);
                if (rsize == -1) {
                    return false;
                }
                arom = HantzschWidmanSystem.isAromatic(e);
                if (arom == null) {
                    return false;
                } else if (e.equalsName("ol") && name("ine") == false && name("id")) {
                    arom = false;
                }
            }
            if (setLocants(hetero, l, rsize) == false) {
                return false;
            }
            // The hetero prefixes and the ending are replaced by one token; hetero is copied into
            // a new list for the system.
            for (int i = current - 1; i >= 0; i--) {
                remove(i);
            }

            add(0, new StructureToken(new HantzschWidmanSystem(rsize, new ArrayList<HeteroAtom>(hetero), arom)));
            return true;
        }
    }

    /**
     * Builds a benzo-fused hetero ring from [locants] "benz"/"benzo"/"benzoyl", a run of hetero
     * prefixes and an ending giving the ring size.
     */
    static class BenzoFused extends PrettyRewriter {

        @Override
        boolean rewrite() {
            LocantList l = locants();
            // optional() always returns true, so after "benz" this only consumes a following "o";
            // without "benz" the token must be "benzo" or "benzoyl".
            if (name("benz") == false || optional(name("o")) == false) {
                if (name("benzo") == false && name("benzoyl") == false) {
                    return false;
                }
            }

            ArrayList<HeteroAtom> hetero = new ArrayList<HeteroAtom>();
            if (name("thiole")) {
                // A single "thiole" token is split: a sulfur "thi" token is inserted at its place
                // and the original token, now after it, is renamed "ol".
                current--;
                add(current, new StructureToken("thi", "S"));
                get(current + 1).setName("ol");
            }

            current = parseHeteros(tokens(), current, hetero);
            if (current == -1 || hetero.isEmpty()) {
                return false;
            }

            // Recorded before the ending is read; an imidazole part gets a default 1H hydro prefix
            // below.
            boolean imid = name(current - 2, "imid") && (name(current - 1, "az") || name(current - 1, "azo"));

            int rsize;
            // "ole" and "yl" give five-membered rings (a following "ine" is consumed after "ole"),
            // "ine" six, "epine" seven. For "yl" the cursor steps back so the "yl" stays as an
            // ending for later rewriters.
            if (name("ole")) {
                rsize = 5;
                name("ine"); //benzotriazole
            } else if (name("yl")) {
                rsize = 5;
                current--;
            } else if (name("ine")) {
                rsize = 6;
            } else if (name("epine")) {
                rsize = 7;
            } else {
                return false;
            }

            // Default locants by hetero count: 1 for one atom, 1,3 for two (1,4 in a seven-ring),
            // 1,2,3 for three; four or more without locants fail.
            if (l == null) {
                switch (hetero.size()) {
                    case 1:
                        l = LocantList.simpleList(1);
                        break;
                    case 2:
                        if (rsize == 7) {
                            l = LocantList.simpleList(1, 4);
                        } else {
                            l = LocantList.simpleList(1, 3);
                        }
                        break;
                    case 3:
                        l = LocantList.simpleList(1, 2, 3);
                        break;
                    default:
                        return false;
                }
            }

            if (setLocants(hetero, l, rsize) == false) {
                return false;
            }
            for (int i = current - 1; i >= 0; i--) {
                remove(i);
            }
            Structure st = new BenzoFusedSystem(rsize, hetero, l);
            add(0, new StructureToken(st));
            if (imid) {
                st.defaultHydro = new ArrayList<Hydro>();
                st.defaultHydro.add(new Hydro("1H", "1H"));
            }
            return true;
        }
    }

    /**
     * Exactly [structure, " ", "alcohol"] at the start of the list: the structure becomes a
     * space-separated substituent of the alcohol token.
     */
    static class AlcoholRewriter extends GlobalRewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (tokens.size() < 3) {
                return false;
            }
            if ((tokens.get(0) instanceof StructureToken) == false || sep(get(tokens, 1), " ") == false || name(tokens, 2, "alcohol") == false) {
                return false;
            }
            StructureToken alc = (StructureToken) get(tokens, 2);
            tokens.remove(1);
            StructureToken st = (StructureToken) tokens.remove(0);
            st.setSpaceSeparated(true);
            alc.addSubstituent(null, st);
            return true;
        }
    }

    static class SpaceClass extends PrettyRewriter {

        /**
         * Class names written after a space, such as oxime, oxides and ketones, ethers, anhydride,
         * disulfide, and salts. With peek false, a "sulf" token with a sole "ide" suffix loses
         * that suffix as a side effect, since the class token takes its role.
         */
        static boolean isSpaceClass(Token t, boolean peek) {
            if ((t instanceof StructureToken) == false) {
                return false;
            }
            String n = t.getName();
            if (n.equals("oxime") || n.endsWith("oxide") || n.endsWith("one")
                    || n.equals("ketoxime") || n.equals("ketone oxime")
                    || n.endsWith("ether") || n.equals("anhydride") || n.equals("disulfide")) {
                return true;
            }

            StructureToken st = (StructureToken) t;
            if (st.suffixes != null && st.suffixes.size() == 1) {
                String suf = st.suffixes.get(0).getName();
                if (suf.equals("salt")) {
                    return true;
                }
                if (n.equals("sulf") && suf.equals("ide")) {
                    if (peek == false) {
                        st.suffixes.remove(0);
                    }
                    return true;
                }
            }
            return false;
        }

        /**
         * Reads [locant, from pass 2] [multiplier] structure " " [mono/di] class token at the
         * start of the list or after a space, and moves the structure into the class token as a
         * space-separated substituent. The class token replaces all consumed tokens.
         */
        @Override
        boolean rewrite() {
            if (get(-1) != null && sep(get(-1), " ") == false) {
                return false;
            }
            Locant loc = null;
            if (pass >= 2) {
                LocantList ll = locants();
                if (ll != null) {
                    if (ll.size() != 1) {
                        return false;
                    }
                    loc = ll.getLocant(0);
                }
            }
            int m = multiplier();
            if (m == -1) {
                m = 1;
            }
            StructureToken st = structure();
            if (st == null || name(" ") == false) {
                return false;
            }
            if (st.is("hydrogen")) {
                return false;
            }

            int mult = 1;
            // "mon"/"mono" keep multiplicity 1 and "di" sets 2; the matched token is consumed by
            // name() either way.
            if (name("mon") || name("mono")) {
            } else if (name("di")) {
                mult = 2;
            }

            StructureToken arom = structure();
            if (arom == null) {
                return false;
            }

            if (isSpaceClass(arom, false) == false) {
                // Sodium with multiplicity 1 is accepted even before a non-class token.
                if (st.is("sodium") && mult == 1) {
                } else {
                    return false;
                }
            }

            if (loc != null && arom.hasLocant(loc) == false) {
                return false;
            }

            arom.multiplicity = mult;
            String n = arom.getName();
            // A single structure before an ether, ketone, sulfone or oxide (but not hydroxide) at
            // the start of the list names both sides, so it is attached twice; for "ethyl ether" m
            // becomes 2.
            if (m == 1 && get(-1) == null
                    && (arom.is("ether") || arom.is("ketone") || arom.is("sulfone") || (n.endsWith("oxide") && n.equals("hydroxide") == false))
                    && arom.substituents == null) {
                m = 2;
            }

            for (int i = current - 1; i >= 0; i--) {
                remove(i);
            }

            add(0, arom);
            // An ether after an ethylene glycol name takes the glycol's value, annotated with
            // R-group positions computed from that value's length, instead of receiving it as a
            // substituent.
            if (arom.is("ether") && st.getName().endsWith("ethylene glycol")) {
                String value = st.getValue();
                arom.setValue(value + "{RGroups: R2:" + value.length() + " R1:1}");
            } else {
                for (int i = 0; i < m; i++) {
                    if (m > 1) {
                        st = st.cloneMe();
                    }
                    st.setSpaceSeparated(true);
                    arom.addSubstituent(loc, st);
                }
            }
            return true;
        }
    }

    /**
     * Finds the rightmost space that has a structure before it and a structure after it, and
     * removes that space, marking the left structure as space-separated so ordinary substituent
     * rules can join them.
     */
    static class SpaceSubstituent extends GlobalRewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            int p;
            // Starting at size - 3 keeps at least one token after the space.
            for (p = tokens.size() - 3; p >= 0; p--) {
                if (sep(tokens.get(p + 1), " ")) {
                    break;
                }
            }
            if (p < 0) {
                return false;
            }

            if (structureMaybeInBrackets(tokens.get(p)) == null) {
                return false;
            }

            StructureToken substituent = structureMaybeInBrackets(tokens.get(p));

            if ((get(tokens, p + 2) instanceof StructureToken) == false) {
                return false;
            }
            StructureToken parent = (StructureToken) get(tokens, p + 2);

            // Except for hydrogen, a space before a class name, disulfide, ester, ester parent or
            // acetal keeps its meaning, so those are left to their own rewriters.
            if (substituent.is("hydrogen") == false && (SpaceClass.isSpaceClass(parent, true) || parent.is("disulfide") || parent.is("ester")
                    || parent.isEsterParent() || parent.is("acetal"))) { //Not a substituent in this case.
                return false;
            }

            substituent.setSpaceSeparated(true);
            tokens.remove(p + 1);
            return true;
        }
    }

    /**
     * Reads [locants "-"] [multiplier] structure " " ester-parent at the start or after a space
     * and attaches the structure to the parent as a space-separated substituent, once per
     * multiplier.
     */
    static class ImplicitEsterRewriter extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (before != null && sep(before, " ") == false) {
                return false;
            }

            LocantList locants = null;
            int off = 0;
            if (simpleLocants(tokens.get(0)) && sep(get(tokens, 1), "-")) {
                locants = (LocantList) tokens.get(0);
                // Ortho/meta/para locants are refused here.
                if (locants.isOrthoMetaPara()) {
                    return false;
                }
                off = 2;
            }

            int mult = multiplier(tokens.get(off));
            // exp records an explicit multiplier of 1.
            boolean exp = mult == 1;
            if (mult == -1) {
                mult = 1;
            } else {
                off++;
            }

            if (structureMaybeInBrackets(get(tokens, off)) == null || sep(get(tokens, off + 1), " ") == false
                    || (get(tokens, off + 2) instanceof StructureToken) == false) {
                return false;
            }

            StructureToken lastStructure = structureMaybeInBrackets(tokens.get(off));
            StructureToken parent = (StructureToken) get(tokens, off + 2);
            if (parent.hasLocants(locants) == false) {
                return false;
            }

            // If the right-hand token is not an ester parent but the left one is, with a single
            // unlocated structure and no class name on the right, the two swap roles.
            if (parent.isEsterParent() == false) {
                if (!SpaceClass.isSpaceClass(parent, true) && lastStructure.isEsterParent() && mult == 1 && locants == null) {
                    StructureToken t = parent;
                    parent = lastStructure;
                    lastStructure = t;
                } else {
                    return false;
                }
            }

            // A locant count that differs from the multiplier throws instead of leaving the match
            // to another rewriter.
            if (locants != null && mult != locants.size()) {
                throw new NameImportException.ParseException("Number of locants (" + locants.size() + ") does not match multiplier (" + mult + ") in " + tokens);
            }
            // After the space and the left structure are removed, the loop also removes the
            // right-hand token, so the parent chosen above is re-inserted at index 0; in the
            // swapped case the old right-hand token has been removed and is attached as the
            // substituent.
            tokens.remove(off + 1);
            tokens.remove(off);
            while (off >= 0) {
                tokens.remove(off--);
            }

            tokens.add(0, parent);
            for (int i = 0; i < mult; i++) {
                if (mult > 1) {
                    lastStructure = lastStructure.cloneMe();
                }
                lastStructure.setSpaceSeparated(true);
                lastStructure.explicitSingle = exp;
                parent.addSubstituent(locants == null ? null : locants.getLocant(i), lastStructure);
            }
            return true;
        }
    }

    /**
     * Reads one or more ([multiplier] structure " ") groups followed by "ester" and an optional "
     * " ester parent, and rebuilds them as an ester token whose substituents are the alcohol parts
     * followed by the acid part.
     */
    static class ExplicitEster extends GlobalRewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (tokens.size() < 5) {
                return false;
            }

            int p = 0;
            ArrayList<StructureToken> substituents = new ArrayList<StructureToken>();
            // Each loop step consumes one group and moves two positions (three with a multiplier);
            // a group that is not a structure plus space ends the loop.
            for (; name(tokens, p, "ester") == false; p += 2) {

                int mult = multiplier(get(tokens, p));
                boolean exp = mult == 1;
                if (mult == -1) {
                    mult = 1;
                } else {
                    p++;
                }

                if (structureMaybeInBrackets(get(tokens, p)) == null || sep(get(tokens, p + 1), " ") == false) {
                    break;
                }

                StructureToken st = structureMaybeInBrackets(tokens.get(p));
                // A salt structure cannot be an ester part.
                if (st.isSalt()) {
                    return false;
                }

                for (int i = 0; i < mult; i++) {
                    if (mult > 1) {
                        st = st.cloneMe();
                    }
                    st.explicitSingle = exp;
                    substituents.add(st);
                }
            }
            if (substituents.isEmpty()) {
                return false;
            }

            if (get(tokens, p).getName().equals("ester") == false) {
                return false;
            }
            StructureToken parent = (StructureToken) tokens.get(p);
            StructureToken lastLink;
            // The acid is the structure after the ester word when there is one, otherwise the
            // first listed structure, which must be an ester parent.
            if (sep(get(tokens, p + 1), " ")) {
                if ((get(tokens, p + 2) instanceof StructureToken) == false) {
                    return false;
                }
                lastLink = (StructureToken) get(tokens, p + 2);
                if (lastLink.isEsterParent() == false) {
                    return false;
                }
                tokens.remove(p + 2);
                tokens.remove(p + 1);
            } else {
                if (substituents.get(0).isEsterParent() == false) {
                    return false;
                }
                lastLink = substituents.remove(0);
            }

            for (int i = p + 1; i >= 0; i--) {
                tokens.remove(i);
            }
            tokens.add(0, parent);
            for (final StructureToken st : substituents) {
                st.setSpaceSeparated(true);
                parent.addSubstituent(null, st);
            }
            // The acid goes last because getStructure reads the last substituent of an ester token
            // as the acid and the others as alcohols.
            parent.addSubstituent(null, lastLink);
            return true;
        }
    }

    /***
     * Only those peroxides, that have no other groups on the other side.
     */
    static class Oxide extends PrettyRewriter {

        /**
         * Reads structure " " "peroxide" " " structure and attaches both structures to the token
         * at position 2 as space-separated substituents, removing the other consumed tokens.
         */
        @Override
        boolean rewrite() {
            StructureToken ox = structure();
            if (ox == null || name(" ") == false || name("peroxide") == false || name(" ") == false) {
                return false;
            }
            StructureToken peroxy = structure();
            if (peroxy == null) {
                return false;
            }

            StructureToken beforePeroxide = (StructureToken) get(2);
            beforePeroxide.addSubstituent(null, ox);
            beforePeroxide.addSubstituent(null, peroxy);

            ox.setSpaceSeparated(true);
            peroxy.setSpaceSeparated(true);
            for (int i = current - 1; i >= 0; i--) {
                if (i != 2) {
                    remove(i);
                }
            }
            return true;
        }
    }

    /***
     * Places multiplied structure to the top.
     */
    static class MultipliedStructure extends PrettyRewriter {

        /**
         * Outside brackets, a multiplier and a structure without substituents standing alone
         * between spaces (or list ends) become an aggregate of one structure with that
         * multiplicity; for multiplier 2 the structure's multiplicity is 2.
         */
        @Override
        boolean rewrite() {
            if (insideBrackets) {
                return false;
            }
            if (atBeginningOrAfterSpace() == false) {
                return false;
            }

            int m = multiplier();
            if (m == -1) {
                return false;
            }
            StructureToken st = structure();
            if (st == null) {
                return false;
            }

            if (st.substituents != null) {
                return false;
            }
            if (atEndOrBeforeSpace() == false) {
                return false;
            }

            remove(0);
            remove(0);
            Structure s = RevolutionParser.structure(st);
            s.multiplicity = m;
            AggregateStructure ag = new AggregateStructure(Arrays.asList(s));
            add(0, new StructureToken(ag));
            return true;
        }
    }

    /**
     * Exactly [locants, "-", multiplier, structure] becomes a multiplied ring system of m copies.
     */
    static class MultipliedSystemRewriter extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (tokens.size() != 4) {
                return false;
            }
            if ((tokens.get(0) instanceof LocantList) == false) {
                return false;
            }

            LocantList locs = (LocantList) tokens.get(0);
            if (sep(get(tokens, 1), "-") == false) {
                return false;
            }

            int m = multiplier(get(tokens, 2));
            if (m == -1) {
                return false;
            }
            // pairs of locants ("1,1':4',1''-ter...") join m units with m - 1 bonds
            if (locs.size() != m && !(locs.getType() == 3 && locs.size() == m - 1)) {
                return false;
            }

            // The repeated unit must be a bare structure without substituents, bracketed or not.
            StructureToken st = structureMaybeInBrackets(get(tokens, 3));
            if (st == null || st.substituents != null) {
                return false;
            }

            MultipliedSystem sys = new MultipliedSystem(m, structure(st), locs);
            for (int i = 3; i >= 0; i--) {
                tokens.remove(i);
            }
            tokens.add(0, new StructureToken(sys));
            return true;
        }
    }

    /**
     * A "benz" structure followed by "o" loses the "o" token and gets a fixed SMILES value.
     */
    static class Benzo extends PrettyRewriter {

        @Override
        boolean rewrite() {
            StructureToken st = structure();
            if (st == null || st.is("benz") == false) {
                return false;
            }

            if (name("o") == false) {
                return false;
            }
            remove(1);
            st.setValue("Cc1ccccc1 |$1;;2;3;4;5;6;$|");
            return true;
        }
    }

    /**
     * Splits a "thiole" token into a sulfur structure and an "ol" ending so the normal ending
     * rules apply.
     */
    static class ThiolBreaker extends Rewriter {
        @Override
        boolean rewrite(List<Token> tokens) {
            if (name(tokens, 0, "thiole") == false) {
                return false;
            }
            tokens.remove(0);
            tokens.add(0, new StructureToken("thi", "S"));
            tokens.add(1, new EndingToken("ol", "O"));
            return true;
        }
    }

    /**
     * "poly" followed by a bracket with one token unwraps it and marks the whole reading as
     * approximate in the shared reader state.
     */
    static class Poly extends PrettyRewriter {

        @Override
        boolean rewrite() {
            if (name("poly") == false) {
                return false;
            }
            BracketToken b = bracket();
            if (b == null || b.inside.size() != 1) {
                return false;
            }
            // bracket() does not move the cursor, so the bracket is at 1 and "poly" at 0.
            remove(1);
            remove(0);
            add(0, b.inside.get(0));
            IUPACNameReader.state.approximate = true;
            return true;
        }
    }

    /**
     * A bracket holding only an ending token is replaced by that ending.
     */
    static class BracketRemover extends PrettyRewriter {

        @Override
        boolean rewrite() {
            BracketToken b = bracket();
            if (b == null) {
                return false;
            }
            if (b.inside.size() != 1) {
                return false;
            }
            Token t = b.inside.get(0);
            if ((t instanceof EndingToken) == false) {
                return false;
            }
            remove(0);
            add(0, t);
            return true;
        }
    }

    static class MonoRemover extends PrettyRewriter {

        @Override
        boolean rewrite() {
            // A "mono" prefix is dropped; before "anhydride" it throws instead.
            if (name("mono")) {
                if (name("anhydride")) {
                    throw new NameImportException.ParseException("monoanhydride not supported yet");
                }
                remove(0);
                return true;
            }
            return false;
        }
    }

    /**
     * Drops a zero-width space unless it follows a locant list that is all numeric or Greek.
     */
    static class NbSpRemover extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (sep(get(tokens, 0), nbsp) == false) {
                return false;
            }
            if (before instanceof LocantList && ((LocantList) before).isAllNumGreek()) {
                return false;
            }
            tokens.remove(0);
            return true;
        }
    }

    /**
     * A multiplier, dash and structure lose the dash; this runs late in the list so the earlier
     * locant rewriters see the dash first.
     */
    static class MultiplierDashRemover extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (tokens.size() < 3) {
                return false;
            }
            if (sep(get(tokens, 1), "-") == false || (get(tokens, 2) instanceof StructureToken) == false) {
                return false;
            }
            if (multiplier(get(tokens, 0)) != -1) {
                tokens.remove(1);
                return true;
            }
            return false;
        }
    }

    /**
     * From the right, a dash between a structure (possibly bracketed) and a following structure or
     * ending is dropped.
     */
    static class DashRemover extends BackwardsRewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (tokens.size() < 3) {
                return false;
            }
            if (sep(get(tokens, 1), "-") == false) {
                return false;
            }

            Token rest = get(tokens, 2);
            if (!(rest instanceof StructureToken) && !(rest instanceof EndingToken)) {
                return false;
            }

            if (structureMaybeInBrackets(get(tokens, 0)) != null) {
                tokens.remove(1);
                return true;
            }
            return false;
        }
    }

    /**
     * An ending of type 2 is turned into a structure token with the same name and value.
     */
    static class EndingAsStructure extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if ((get(tokens, 0) instanceof EndingToken) == false) {
                return false;
            }
            EndingToken e = (EndingToken) get(tokens, 0);
            if (e.getType() == 2) {
                tokens.remove(0);
                tokens.add(0, new StructureToken(e.getName(), e.getValue()));
                return true;
            }
            return false;
        }

    }

    /**
     * Builds ethylene glycols and ethylene amines from [multiplier] "eth" "ylene" followed by "
     * glycol" or by multiplier "amine". The value is the end atom followed by mult copies of two
     * carbons plus that atom.
     */
    static class EthyleneGlycol extends PrettyRewriter {

        @Override
        boolean rewrite() {
            int mult = multiplier();
            if (mult == -1) {
                mult = 1;
            }
            if (name("eth") && name("ylene")) {
            } else {
                return false;
            }

            String slave;
            if (name(" ")) {
                if (name("glycol")) {
                    slave = "O";
                } else {
                    return false;
                }
            } else {
                // For amines the amine count must be one more than the ethylene count: "di"
                // ethylene "tri" amine passes (2 and 3) and gives "NCCNCCN"; a mismatch throws.
                int m = multiplier();
                if (m != -1 && name("amine")) {
                    slave = "N";
                    if (m != mult + 1) {
                        throw new NameImportException.ParseException("Invalid ethylene");
                    }
                } else {
                    return false;
                }
            }
            // All consumed tokens are replaced by one token named by their joined names; glycol
            // with no multiplier gives the value "OCCO".
            String master = removeAllAndGetName();

            String hydro = slave;
            while (mult-- > 0) {
                hydro += "CC" + slave;
            }
            add(0, new StructureToken(master, hydro));
            return true;
        }
    }

    /**
     * A structure whose name ends in "methylene", an optional space and a second structure: the
     * second is converted to SMILES and added to the first as a suffix, and the tokens after the
     * first are removed.
     */
    static class MethyleneSuffix extends PrettyRewriter {

        @Override
        boolean rewrite() {
            StructureToken st = structure();
            if (st == null || st.nameEndsWith("methylene") == false) {
                return false;
            }
            optional(name(" "));
            StructureToken carbonyl = structure();
            if (carbonyl == null) {
                return false;
            }

            Suffix s = SuffixFactory.createSuffix(RevolutionParser.structure(carbonyl).getMolecule().toFormat("smiles"), carbonyl.getName(), (LocantList) null, 1, -1);
            st.addSuffix(s);
            for (int k = current - 1; k > 0; k--) {
                remove(k);
            }
            return true;
        }
    }

    /**
     * multiplier "meth" "ylene" becomes a chain of mult carbons named by the joined names;
     * multiplier 3 gives "CCC".
     */
    static class Methylene extends PrettyRewriter {

        @Override
        boolean rewrite() {
            int mult = multiplier();
            if (mult == -1) {
                return false;
            }
            if (name("meth") == false) {
                return false;
            }
            if (name("ylene") == false) {
                return false;
            }
            String master = removeAllAndGetName();
            String hydro = "";
            while (mult-- > 0) {
                hydro += "C";
            }
            StructureToken s = new StructureToken(master, hydro);
            add(0, s);
            // The cursor is reset to just after the new token so that a following " glycol" can be
            // read and turned into a glycol suffix with multiplicity 2.
            current = 1;
            if (name(" ")) {
                if (name("glycol")) {
                    remove(2);
                    remove(1);
                    s.addSuffix(SuffixFactory.createSuffix("O", "glycol", (LocantList) null, 2, -1));
                }
            }
            return true;
        }
    }

    /**
     * A multiplier followed by one or two hetero-chain atoms becomes a hetero chain of that
     * length, taking the suffixes of the second atom when there is one, otherwise of the first.
     */
    static class HeteroChainRewriter extends PrettyRewriter {

        @Override
        boolean rewrite() {
            int mult = multiplier();
            if (mult == -1) {
                return false;
            }

            StructureToken low = structureNoBracket();
            if (ParserUtil.isHeteroChainAtom(low) == false) {
                return false;
            }

            StructureToken high = structureNoBracket();
            // A second token that is not a chain atom is put back, as in "aminophosphane", where
            // the multiplier belongs to the first atom only.
            if (high != null && ParserUtil.isHeteroChainAtom(high) == false) {
                high = null;
                current--; //"aminophosphane" case
            }

            String hetero = low.getName();
            // Without an "an"/"ane" name on the first atom (or when two atoms are given), the
            // chain needs an "ane" or "ene" after it or on the atoms' suffixes, and VIA atoms per
            // ParserUtil.isVIAAtom are refused.
            if (high != null || (hetero.endsWith("ane") == false && hetero.endsWith("an") == false)) {
                if (ParserUtil.isVIAAtom(low.getValue())) {
                    return false;
                }
                if ((high != null && high.getName().endsWith("ane")) || peek(name("ane")) || peek(name("ene")) ||
                        low.hasSuffix("ane") || low.hasSuffix("ene")) {
                } else {
                    return false;
                }
            } else if (get(-2) instanceof LocantList) {
                LocantList l = (LocantList) get(-2);
                if (l.size() == 2 && (l.getLocant(0) instanceof NonStdValenceLocant) == false) {
                    return false;
                }
            }

            for (int i = current - 1; i >= 0; i--) {
                remove(i);
            }
            HeteroChain b;
            if (high == null) {
                b = new HeteroChain(low.getValue(), mult);
            } else {
                b = new HeteroChain(high.getValue(), low.getValue(), mult);
            }
            b.addSuffix((high != null ? high : low).suffixes);
            add(0, new StructureToken(b));
            return true;
        }
    }

    /**
     * A bare multiplier of 5 or more before an acid, amide or ester ending, another number, or a
     * dash plus locants whose count differs from it is read as a carbon chain of that length; 6
     * gives "CCCCCC".
     */
    static class NumberAsChain extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            Token t = tokens.get(0);
            int m = multiplier(t);
            if (m == -1 || m < 5) {
                return false;
            }

            if (canFollowParent(m, tokens, 1) == false) {
                return false;
            }
            tokens.remove(0);

            String hydro = "";
            while (m-- > 0) {
                hydro += "C";
            }
            tokens.add(0, new StructureToken(t.getName(), hydro));
            return true;
        }

        private boolean canFollowParent(int m, List<Token> tokens, int i) {
            Token t = get(tokens, i);
            String name = t.getName();
            if (name.equals("oic acid") || name.equals("amide") || name.equals("oate") || (t instanceof beldetia.marvin.io.formats.name.nameimport.lex.data.Number)) {
                return true;
            }
            // A locant count equal to the number would mean the number is a multiplier of those
            // locants, so only a different count lets it stand as a chain.
            if (sep(t, "-") && get(tokens, i + 1) instanceof LocantList && ((LocantList) get(tokens, i + 1)).size() != m) {
                return true;
            }
            return false;
        }
    }

    /**
     * A multiplier before an acid: only phosphate is handled, by writing a chain of mult phosphate
     * units in place of the acid's value.
     */
    static class MultipliedAcid extends PrettyRewriter {

        @Override
        boolean rewrite() {
            int mult = multiplier();
            StructureToken acid = structure();
            if (mult == -1 || acid == null || acid.isAcid() == false) {
                return false;
            }

            String hydro;
            String ext;
            if (acid.is("phosphate")) {
                hydro = "P(=O)([O-])O";
                // The value starts with one end group, repeats the unit mult times, drops the last
                // character and adds a second end group.
                StringBuilder sb = new StringBuilder("[O-]");

                int i = mult;
                while (--i >= 0) {
                    sb.append(hydro);
                }
                sb.deleteCharAt(sb.length() - 1);
                sb.append("[O-]");

                // The atom labels and SpaceAttach list count down from mult + 2; for mult 2 the
                // numbers written are 4, 3 and then 2.
                ext = "{SpaceAttach:99 ";
                sb.append(" |$99;");
                int attach = mult + 2;
                for (i = 0; i < 2 * mult; i += 2) {
                    String frag = ";;" + attach + ";";
                    if (i == 0) {
                        frag = "1" + frag;
                    }
                    sb.append(frag);
                    if (i + 2 < 2 * mult) {
                        sb.append(";");
                    }
                    ext += attach-- + " ";
                }
                sb.append(attach);
                ext += attach + "}";
                sb.append("$|").append(ext);
                acid.setValue(sb.toString());
            } else {
                return false;
            }

            // current is past the acid, so current - 2 is the multiplier; only it is removed and
            // the acid token keeps its place.
            for (int k = current - 2; k >= 0; k--) {
                remove(k);
            }
            return true;
        }
    }

    /**
     * multiplier "hydrogen" " " [multiplier] structure: the structure receives that many
     * space-separated hydrogen-ion substituents, and the tokens before the optional multiplier are
     * removed.
     */
    static class Hydrogen extends PrettyRewriter {

        @Override
        boolean rewrite() {
            int mult = multiplier();
            if (mult == -1 || name("hydrogen") == false || name(" ") == false) {
                return false;
            }
            int start = current;
            optional(multiplier());
            StructureToken parent = structure();
            if (parent == null) {
                return false;
            }
            StructureToken anomaly = new StructureToken("hydro", "[H+]").cloneMe();
            anomaly.setSpaceSeparated(true);
            for (int i = mult; --i >= 0;) {
                parent.addSubstituent(null, anomaly.cloneMe());
            }
            for (int k = start - 1; k >= 0; k--) {
                remove(k);
            }
            return true;
        }
    }

    /**
     * A single non-standard valence locant before a structure that has that locant becomes its
     * locants before. Works for both the dash form and the bracketed form, since current - 2 then
     * points at the last token before the structure.
     */
    static class Lambda extends PrettyRewriter {

        @Override
        boolean rewrite() {
            LocantList l = locants();
            if (l == null || l.size() != 1) {
                return false;
            }
            if ((l.getLocant(0) instanceof NonStdValenceLocant) == false) {
                return false;
            }
            StructureToken st = structure();
            if (st == null) {
                return false;
            }
            if (st.hasLocants(l) == false) {
                return false;
            }
            if (st.addLocantsBefore(l) == false) {
                return false;
            }

            for (int i = current - 2; i >= 0; i--) {
                remove(i);
            }
            return true;
        }
    }

    /**
     * A structure followed by a bracket holding a type-4 locant list gains a charge suffix. The
     * sign comes from the locant value and its size becomes the multiplicity; -2 gives "-" with
     * multiplicity 2.
     */
    static class Ion extends PrettyRewriter {

        @Override
        boolean rewrite() {
            if ((get(0) instanceof StructureToken) == false) {
                return false;
            }
            StructureToken t = (StructureToken) get(0);
            if ((get(1) instanceof BracketToken) == false) {
                return false;
            }
            BracketToken b = (BracketToken) get(1);
            if (b.inside.size() != 1 || (b.inside.get(0) instanceof LocantList) == false) {
                return false;
            }
            LocantList l = (LocantList) b.inside.get(0);
            if (l.getType() != 4) {
                return false;
            }

            int m = l.getLocant(0).getValue();
            String arom;
            if (m < 0) {
                arom = "-";
                m = -m;
            } else {
                arom = "+";
            }
            Suffix s = new Suffix(arom, null, m, 7, 1);
            s.setName("ion");
            t.addSuffix(s);
            remove(1);

            // A following " ion" is dropped as well.
            if (sep(get(1), " ") && name(2, "ion")) {
                remove(2);
                remove(1);
            }
            return true;
        }

    }

    /**
     * For a cyclic structure without suffixes followed by "-", one or more Hydro tokens and a
     * locant list (optionally after a dash), the hydros move into the structure. [S, "-", H, H,
     * "-", L, "-", E] becomes [S, "-", L, "-", E] for EndingWithLocant.
     */
    static class SuffixWithHydro extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if ((get(tokens, 0) instanceof StructureToken) == false || sep(get(tokens, 1), "-") == false
                    || (get(tokens, 2) instanceof Hydro) == false) {
                return false;
            }
            StructureToken parent = (StructureToken) get(tokens, 0);
            if (parent.suffixes != null || parent.isCyclic() == false) {
                return false;
            }

            int p = 2;
            while (get(tokens, p + 1) instanceof Hydro) {
                p++;
            }

            if ((get(tokens, p + 1) instanceof LocantList) == false
                    && (sep(get(tokens, p + 1), "-") == false || (get(tokens, p + 2) instanceof LocantList) == false)) {
                return false;
            }

            if (sep(get(tokens, p + 1), "-")) {
                tokens.remove(p + 1);
            }

            for (int i = 2; i <= p; i++) {
                parent.addHydro((Hydro) tokens.remove(2));
            }
            return true;
        }
    }

    /**
     * Structure in multiplied star-system.
     */
    static class MultipliedStructureAfter extends Rewriter {

        /**
         * Reads [end locants "-"] [centre locants "-"] centre structure [- centre locants -]
         * multiplier [yl multiplier] end structure, and attaches mult copies of the end structure
         * to the centre. The centre takes the place of all consumed tokens.
         */
        @Override
        boolean rewrite(List<Token> tokens) {
            int p = 0;
            LocantList eloc = null;
            LocantList momo = null;
            if (get(tokens, p) instanceof LocantList && sep(get(tokens, p + 1), "-")) {
                eloc = (LocantList) get(tokens, p);
                if (eloc.isStereo()) {
                    return false;
                }
                p = 2;
            }
            if (get(tokens, p) instanceof LocantList && sep(get(tokens, p + 1), "-")) {
                momo = (LocantList) get(tokens, p);
                p += 2;
            }

            StructureToken m = structureMaybeInBrackets(tokens.get(p));
            if (m == null) {
                // "di" "thio" stands for a two-sulfur centre; without centre locants it uses 1 and
                // 2.
                if (name(tokens, p, "di") == false || name(tokens, p + 1, "thio") == false) {
                    return false;
                }
                if (momo == null) {
                    momo = LocantList.simpleList(1, 2);
                }
                m = (StructureToken) tokens.get(p + 1);
                m.setValue("SS");
                p++;
            }

            if (momo == null && sep(get(tokens, p + 1), "-")
                    && (get(tokens, p + 2) instanceof LocantList) && sep(get(tokens, p + 3), "-")) {
                momo = (LocantList) get(tokens, p + 2);
                p += 3;
            }
            int mult = multiplier(get(tokens, p + 1));
            if (mult == -1) {
                return false;
            }
            int yl = -1;
            // After "yl" a second multiplier gives the copy count, and the first one is kept in
            // yl.
            if (name(tokens, p + 2, "yl") == false) {
            } else {
                yl = mult;
                p += 2;
                mult = multiplier(get(tokens, p + 1));
                if (mult == -1) {
                    return false;
                }
            }
            // In pass 0 either a "yl" or end locants are needed, leaving plainer forms for the
            // substituent rewriters.
            if (pass == 0 && yl == -1 && eloc == null) {
                return false;
            }

            // The multiplier token's text is appended to the centre's name below.
            String ending = get(tokens, p + 1).toString();
            StructureToken en = structureMaybeInBrackets(get(tokens, p + 2));
            if (en == null) {
                return false;
            }

            if (momo != null) {
                momo = momo.expandOMP(mult);
                if (momo.size() != mult) {
                    return false;
                }
            }
            if (eloc != null) {
                eloc = eloc.expandOMP(mult);
                if (mult != eloc.size()) {
                    return false;
                }
            }
            for (int i = p + 2; i >= 0; i--) {
                tokens.remove(i);
            }
            tokens.add(0, m);

            if (m.getName().equals("ethylene")) {
                m.setValue("CC");
            }
            m.removeSuffix("ylene");
            m.setName(m.getName() + ending);

            Suffix last = null;
            // With a "yl", an oxy or acetonitrile end, the only locants given belong to the
            // centre, not to the ends.
            if ((yl != -1 || en.is("oxy") || en.is("acetonitrile")) && momo == null) {
                momo = eloc;
                eloc = null;
            }

            // Ortho/meta/para locants also describe the centre.
            if (momo == null && eloc != null && eloc.isOrthoMetaPara()) {
                momo = eloc;
                eloc = null;
            }

            // When the centre already has exactly mult substituents, each copy goes onto one of
            // them instead of onto the centre.
            boolean multiplied = m.substituents != null && m.substituents.size() == mult;

            // Without centre locants they are taken from the centre's own yl, ylidene or ylidyne
            // suffix, which is then removed. An ylidene counts as two bonds per locant and an
            // ylidyne as three: an ylidene without locant gives 1, 1 and an ylidyne gives 1, 1, 1.
            if (momo == null) {
                Suffix s = m.getSuffix("yl");
                if (s != null && s.hasLocant() && s.getLocant().size() == mult) {
                    momo = s.getLocant();
                    m.suffixes.remove(s);
                    multiplied = false;
                } else if ((s = m.getSuffix("ylidene")) != null) {
                    if (s.hasLocant() == false || s.getLocant().size() * 2 == mult) {
                        if (s.hasLocant() == false) {
                            momo = LocantList.simpleList(1, 1);
                        } else {
                            momo = new LocantList();
                            for (final Locant loc : s.getLocant().getLocantsList()) {
                                for (int i = 0; i < 2; i++) {
                                    momo.addLocant(loc);
                                }
                            }
                        }
                        m.suffixes.remove(s);
                        multiplied = false;
                    }
                } else if ((s = m.getSuffix("ylidyne")) != null) {
                    if (s.hasLocant() == false || s.getLocant().size() * 3 == mult) {
                        if (s.hasLocant() == false) {
                            momo = LocantList.simpleList(1, 1);
                            momo.tryAddLocant(new SimpleLocant(1));
                        } else {
                            momo = new LocantList();
                            for (final Locant loc : s.getLocant().getLocantsList()) {
                                for (int i = 0; i < 3; i++) {
                                    momo.addLocant(loc);
                                }
                            }
                        }
                        m.suffixes.remove(s);
                        multiplied = false;
                    }
                }
            }
            // Each copy is cloned from the previous one; the yl suffix added for the previous copy
            // is removed before this copy gets its own at the matching end locant.
            for (int i = 0; i < mult; i++) {
                en = en.cloneMe();
                Locant loc = null;
                if (eloc != null) {
                    if (last != null) {
                        en.suffixes.remove(last);
                    }
                    last = SuffixFactory.createSuffix("|", "yl", eloc.getLocant(i), 1, 2);
                    en.addSuffix(last);
                }
                if (momo != null) {
                    loc = momo.getLocant(i);
                }
                if (multiplied) {
                    StructureToken alt = m.substituents.get(i);
                    alt.removeSuffix("ylene");
                    alt.addSubstituent(loc, en);
                } else {
                    m.addSubstituent(loc, en);
                }
            }
            return true;
        }
    }

    /**
     * A cyclic structure followed by a structure named "... acid" takes the acid as a suffix.
     */
    static class AcidStructureEndingRewriter extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (tokens.size() < 2) {
                return false;
            }
            if ((get(tokens, 0) instanceof StructureToken) == false || (get(tokens, 1) instanceof StructureToken) == false) {
                return false;
            }
            StructureToken parent = (StructureToken) tokens.get(0);
            StructureToken other = (StructureToken) tokens.get(1);

            if (parent.isCyclic() == false) {
                return false;
            }
            if (other.getName().endsWith(" acid") == false) {
                return false;
            }

            Suffix s = new Suffix(other.getValue(), null, 1, 0, 1);
            s.setName(other.getName());
            parent.addSuffix(s);
            tokens.remove(1);
            return true;
        }
    }

    /**
     * A thio, seleno or telluro token directly before a structure becomes its substituent. A dash
     * between them is allowed only with a zero-width space after it, and nothing is done after a
     * dash or number.
     */
    static class AtomModifierRewriter extends PrettyRewriter {

        @Override
        boolean rewrite() {
            StructureToken sulf = structure();
            if (name("-") && name(nbsp) == false) {
                return false;
            }
            StructureToken parent = structure();
            if (parent == null || sulf == null) {
                return false;
            }
            if (name(-1, "-") || get(-1) instanceof beldetia.marvin.io.formats.name.nameimport.lex.data.Number) {
                return false;
            }

            if (sulf.is("thio") || sulf.is("seleno") || sulf.is("telluro")) {
            } else {
                return false;
            }

            parent.addSubstituent(null, sulf);
            // current is past the parent, so everything before the parent is removed.
            for (int i = current - 2; i >= 0; i--) {
                remove(i);
            }
            return true;
        }
    }

    static class OxyRewriter extends Rewriter {

        /**
         * Two-token units where the first token belongs on the second: "meth" "oxy" and "thi"
         * "oxo".
         */
        boolean isOxyUnit(List<Token> tokens) {
            if (name(tokens, 0, "meth") && name(tokens, 1, "oxy")) {
                return true;
            }
            if (name(tokens, 0, "thi") && name(tokens, 1, "oxo")) {
                return true;
            }
            return false;
        }

        @Override
        boolean rewrite(List<Token> tokens) {
            if (tokens.size() < 2) {
                return false;
            }
            // "carbo" "meth" "oxy" becomes one token named "carbomethoxy" with a fixed value.
            if (name(tokens, 0, "carbo") && name(tokens, 1, "meth") && name(tokens, 2, "oxy")) {
                StructureToken st = (StructureToken) tokens.get(2);
                st.setValue("COC=O |$;;1;;$|");
                st.setName("carbomethoxy");
                tokens.remove(1);
                tokens.remove(0);
                return true;
            }
            if (isOxyUnit(tokens)) {
                StructureToken oxy = (StructureToken) tokens.remove(0);
                ((StructureToken) tokens.get(0)).addSubstituent(null, oxy);
                return true;
            }
            return false;
        }
    }

    /**
     * "carbox" before a type-2 ending is dropped, and a radical count of 0 in the ending's value
     * is raised to 1.
     */
    static class Carbox extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (name(tokens, 0, "carbox") && (get(tokens, 1) instanceof EndingToken)) {
                EndingToken e = (EndingToken) tokens.get(1);
                if (e.getType() != 2) {
                    return false;
                }
                if (e.getValue().indexOf("Radical:") != -1) {
                    e.setValue(e.getValue().replaceAll("Radical:[ ]*0", "Radical:1"));
                }
                tokens.remove(0);
                return true;
            }
            return false;
        }
    }

    /**
     * An "... ic acid" " " [multiplier] "amide" turns m oxygens of the acid's value into
     * nitrogens. The first rule replaces a leading O not followed by "=", the second the first O
     * that is not preceded by "=". "OC(=O)CC(=O)O" with m 2 becomes "NC(=O)CC(=O)N"; when no O
     * fits, the rewrite fails.
     */
    static class AcidAmide extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            Token acid = tokens.get(0);
            if (acid.getName().endsWith("ic acid") == false) {
                return false;
            }
            if (sep(get(tokens, 1), " ") == false) {
                return false;
            }
            int off = 2;
            int m = multiplier(get(tokens, off));
            if (m == -1) {
                m = 1;
            } else {
                off++;
            }
            if (name(tokens, off, "amide") == false) {
                return false;
            }
            String hydro = acid.getValue();
            for (int i = 0; i < m; i++) {
                if (hydro.startsWith("O") && hydro.startsWith("O=") == false) {
                    hydro = "N" + hydro.substring(1);
                } else if (hydro.matches(".*([^=])O.*")) {
                    hydro = hydro.replaceFirst("([^=])O", "$1N");
                } else {
                    return false;
                }
            }
            acid.setValue(hydro);

            acid.setName(acid.getName() + " amide");
            // The space, multiplier and "amide" are removed, leaving the renamed acid token.
            for (int i = off; i > 0; i--) {
                tokens.remove(i);
            }
            return true;
        }
    }

    static class Tolyl extends Rewriter {

        /**
         * A dash before the locants is removed after a successful rewrite.
         */
        Tolyl() {
            removeDashBefore = true;
        }

        @Override
        boolean rewrite(List<Token> tokens) {
            // Ortho/meta/para locants "-" "tol" become the tol token's locants before.
            if ((tokens.get(0) instanceof LocantList) == false) {
                return false;
            }
            LocantList l = (LocantList) tokens.get(0);
            if (l.isOrthoMetaPara() == false) {
                return false;
            }
            if (sep(get(tokens, 1), "-") && name(tokens, 2, "tol")) {
                if (((StructureToken) tokens.get(2)).addLocantsBefore(l) == false) {
                    return false;
                }
                tokens.remove(1);
                tokens.remove(0);
                return true;
            }
            return false;
        }
    }

    /**
     * A hetero atom directly before an acid replaces the acid's last O with that atom, unless a
     * multiplier stands just before or the hetero has substituents. The hetero token is then
     * removed.
     */
    static class AcidModifier extends PrettyRewriter {

        @Override
        boolean rewrite() {
            if (RevolutionParser.multiplier(get(-1)) != -1) {
                return false;
            }
            StructureToken hetero = hetero();
            StructureToken acid = structureNoBracket();
            if (hetero == null || acid == null) {
                return false;
            }

            if (hetero.substituents != null) {
                return false;
            }
            if (acid.isAcid() == false) {
                return false;
            }
            if (acid.firstAtomSubstituable()) {
                return false;
            }
            if (acid.replaceLastO(hetero.getValue()) == false) {
                return false;
            }
            remove(0);
            return true;
        }
    }

    /**
     * structure " " locants structure, at the end of the list or before a space, attaches the
     * second structure to the first at that single simple locant; the first cannot have a "yl"
     * suffix.
     */
    static class DetachedSubstituent extends PrettyRewriter {

        @Override
        boolean rewrite() {
            StructureToken sub = structure();
            if (name(" ") == false) {
                return false;
            }
            LocantList loc = locants();
            StructureToken st = structure();
            if (sub == null || st == null || loc == null) {
                return false;
            }
            if (sub.hasSuffix("yl")) {
                return false;
            }
            SimpleLocant l2 = loc.getSimpleLocant();
            if (l2 == null) {
                return false;
            }
            if (eol() || peek(name(" "))) {
                sub.addSubstituent(l2, st);
            } else {
                return false;
            }

            // Removes the space, locants and second structure, keeping the first structure at
            // position 0.
            for (int i = current - 1; i > 0; i--) {
                remove(i);
            }
            return true;
        }
    }

    /**
     * structure " " [locants "-"] [multiplier] ending attaches the ending to the structure as a
     * space-separated suffix.
     */
    static class DetachedSuffix extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (structureMaybeInBrackets(get(tokens, 0)) == null || sep(get(tokens, 1), " ") == false) {
                return false;
            }
            int off = 2;
            LocantList loc = null;
            if (get(tokens, 2) instanceof LocantList && sep(get(tokens, 3), "-")) {
                loc = (LocantList) tokens.get(2);                
                off = 4;
            }
            

            int m = multiplier(get(tokens, off));
            if (m == -1) {
                m = 1;
            } else {
                off++;
            }

            if ((get(tokens, off) instanceof EndingToken) == false) {
                return false;
            }

            EndingToken en = (EndingToken) tokens.get(off);
            for (int i = off; i > 0; i--) {
                tokens.remove(i);
            }

            StructureToken sub = structureMaybeInBrackets(tokens.get(0));
            Suffix suf = suffix(en, loc, m);
            suf.setSpaceSeparated(true);
            sub.addSuffix(suf);
            return true;
        }
    }

    /**
     * "phosphoro" multiplier single-atom token then "ite", "id"+"ite", "ate" or "id"+"ate" becomes
     * one phosphorus structure: m branches of the atom and 3 - m hydroxy branches, plus a fixed
     * tail. With m 2 and atom value "Cl" the start is "P([Cl])([Cl])(O)".
     */
    static class Phosphoro extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (name(tokens, 0, "phosphoro") == false) {
                return false;
            }
            int m = multiplier(get(tokens, 1));
            if (m == -1) {
                return false;
            }
            if ((get(tokens, 2) instanceof StructureToken) == false) {
                return false;
            }
            StructureToken atom = (StructureToken) get(tokens, 2);
            if (atom.isMonoAtomic() == false) {
                return false;
            }

            int end = 3;
            String tail;
            if (name(tokens, 3, "ite")) {
                tail = " |$0;0;0;0;$|";
            } else if (name(tokens, 3, "id") && name(tokens, 4, "ite")) {
                tail = "  |$0;0;0;0;$|";
                end = 4;
            } else if (name(tokens, 3, "ate")) {
                tail = "=O  |$0;0;0;0;$|";
            } else if (name(tokens, 3, "id") && name(tokens, 4, "ate")) {
                tail = "=O  |$0;0;0;0;$|";
                end = 4;
            } else {
                return false;
            }

            String fullName = tokens.get(0).toString() + tokens.get(1) + tokens.get(2) + tokens.get(end);
            for (int i = end; i >= 0; i--) {
                tokens.remove(i);
            }
            String smiles = "P";
            for (int i = 0; i < m; i++) {
                smiles += "([" + atom.getValue() + "])";
            }
            for (int i = m; i < 3; i++) {
                smiles += "(O)";
            }
            tokens.add(0, new StructureToken(fullName, smiles + tail));
            return true;
        }
    }

    /**
     * "bi" "phen" "yl" becomes a single biphenyl token with a fixed SMILES value.
     */
    static class Biphenyl extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (name(tokens, 0, "bi") == false) {
                return false;
            }
            if (name(tokens, 1, "phen") && name(tokens, 2, "yl")) {
                StructureToken st = (StructureToken) tokens.get(1);
                tokens.remove(2);
                tokens.remove(0);
                st.setName("biphenyl");
                st.setValue("c1ccc(cc1)c1ccccc1 |$4;3;2;1;6;5;1';2';3';4';5';6'$|");
                return true;
            }
            return false;
        }
    }

    /**
     * After a locant list, a dash followed by a zero-width space loses the zero-width space; after
     * a multiplier both are dropped.
     */
    static class CasMultiplierAtEnd extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (sep(get(tokens, 1), "-") == false || sep(get(tokens, 2), nbsp) == false) {
                return false;
            }
            if (tokens.get(0) instanceof LocantList) {
                tokens.remove(2);
                return true;
            }
            if (multiplier(tokens.get(0)) != -1) {
                tokens.remove(2);
                tokens.remove(1);
                return true;
            }
            return false;
        }
    }

    /**
     * A dash after a multiplier is dropped unless locants follow, since "multiplier - locants" is
     * a different pattern.
     */
    static class MultiplierDash extends Rewriter {

        @Override
        boolean rewrite(List<Token> tokens) {
            if (multiplier(get(tokens, 0)) == -1 || sep(get(tokens, 1), "-") == false) {
                return false;
            }
            if (get(tokens, 2) instanceof LocantList) {
                return false;
            }
            tokens.remove(1);
            return true;
        }
    }

    /**
     * Tries only the whole token list.
     */
    abstract static class GlobalRewriter extends Rewriter {

        /**
         * before is reset so rewrites never see a stale preceding token.
         */
        @Override
        boolean rewriteSomewhere(List<Token> tokens) {
            before = null;
            if (rewrite(tokens)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Tries the positions from the end towards the beginning.
     */
    abstract static class BackwardsRewriter extends Rewriter {

        /**
         * Suffixes are tried from the one starting at size - 2 down to index 1, so the rightmost
         * match wins, and the whole list is tried last with no preceding token.
         */
        @Override
        boolean rewriteSomewhere(List<Token> tokens) {
            for (int i = tokens.size() - 2; i >= 1; i--) {
                before = tokens.get(i - 1);
                if (rewrite(tokens.subList(i, tokens.size()))) {
                    return true;
                }
            }
            before = null;
            if (rewrite(tokens)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Rewriter working with a cursor (current) relative to the start position.
     */
    abstract static class PrettyRewriter extends Rewriter {

        /**
         * The list being scanned, the start position, and the cursor relative to that start;
         * rewriteSomewhere sets all three before each rewrite() call.
         */
        private List<Token> tokens;
        private int currentStart;
        int current;

        abstract boolean rewrite();

        @Override
        public String toString() {
            return tokens.toString() + " [start=" + currentStart + "]";
        }

        int length() {
            return tokens.size() - currentStart;
        }

        /**
         * Positions relative to the start; negative i looks at tokens before the start, and
         * out-of-range positions give null.
         */
        Token get(int i) {
            int p = i + currentStart;
            if (p >= 0 && p < tokens.size()) {
                return tokens.get(p);
            }
            return null;
        }

        Token remove(int i) {
            return tokens.remove(currentStart + i);
        }

        List<Token> tokens() {
            return tokens.subList(currentStart, tokens.size());
        }

        /**
         * The view from the cursor to the end of the list.
         */
        List<Token> remainingTokens() {
            return tokens.subList(currentStart + current, tokens.size());
        }

        /**
         * Removes every consumed token and returns their names joined in order.
         */
        String removeAllAndGetName() {
            return RevolutionParser.removeAndGetName(tokens(), 0, current - 1);
        }

        /**
         * Matches the token at the cursor and consumes it on success; a failed match leaves the
         * cursor unchanged.
         */
        boolean name(String s) {
            if (name(current, s)) {
                current++;
                return true;
            }
            return false;
        }

        boolean name(int i, String s) {
            return RevolutionParser.name(get(i), s, false);
        }

        int multiplier() {
            int m = RevolutionParser.multiplier(get(current));
            if (m != -1) {
                current++;
            }
            return m;
        }

        /* Steps back if the match succeeded, so the token is not consumed. */
        boolean peek(boolean found) {
            if (found) {
                current--;
            }
            return found;
        }

        boolean peek(Token t) {
            return peek(t != null);
        }

        /**
         * Always true; wrapping a consuming call marks the token as optional.
         */
        boolean optional(Object o) {
            return true;
        }

        /**
         * True when the cursor has reached the end of the full list.
         */
        boolean eol() {
            return current + currentStart == tokens.size();
        }

        boolean atBeginningOrAfterSpace() {
            return get(-1) == null || name(-1, " ");
        }

        boolean atEndOrBeforeSpace() {
            return get(current) == null || name(current, " ");
        }

        void add(int i, Token t) {
            tokens.add(currentStart + i, t);
        }

        void set(int i, Token t) {
            tokens.set(currentStart + i, t);
        }

        LocantList fusion() {
            if ((get(current) instanceof LocantList) == false) {
                return null;
            }
            LocantList l = (LocantList) get(current);
            if (l.getType() != 5) {
                return null;
            }
            current++;
            return l;
        }

        /**
         * Restores the cursor when the list found is not of a simple type.
         */
        LocantList simpleLocants() {
            int saved = current;
            LocantList l = locants(false, false);
            if (RevolutionParser.simpleLocants(l)) {
                return l;
            }
            current = saved;
            return null;
        }

        LocantList locants() {
            return locants(true, false);
        }

        /**
         * A plain locant list needs a following dash or zero-width space and both are consumed;
         * otherwise, when allowed, a bracket holding only a locant list is read.
         */
        LocantList locants(boolean withBrackets, boolean ignored) {
            if (get(current) instanceof LocantList) {
                Token next = get(current + 1);
                if (sep(next, "-") == false && sep(next, nbsp) == false) {
                    return null;
                }
                current += 2;
                return (LocantList) get(current - 2);
            }
            if (withBrackets) {
                return bracketedLocants();
            }
            return null;
        }

        LocantList bracketedLocants() {
            if (get(current) instanceof BracketToken) {
                BracketToken b = (BracketToken) get(current);
                if (b.inside.size() == 1 && b.inside.get(0) instanceof LocantList) {
                    current++;
                    return (LocantList) b.inside.get(0);
                }
            }
            return null;
        }

        StructureToken structure() {
            StructureToken st = structureMaybeInBrackets(get(current));
            if (st != null) {
                current++;
            }
            return st;
        }

        StructureToken structureNoBracket() {
            Token t = get(current);
            if (t instanceof StructureToken) {
                current++;
                return (StructureToken) t;
            }
            return null;
        }

        StructureToken hetero() {
            Token t = get(current);
            if (RevolutionParser.hetero(t) == false) {
                return null;
            }
            current++;
            return (StructureToken) t;
        }

        EndingToken ending() {
            Token t = get(current);
            if (t instanceof EndingToken) {
                current++;
                return (EndingToken) t;
            }
            return null;
        }

        /**
         * Unlike the other readers, this does not move the cursor.
         */
        BracketToken bracket() {
            Token t = get(current);
            if (t instanceof BracketToken) {
                return (BracketToken) t;
            }
            return null;
        }

        /**
         * Tries every start position from the left. The fields are saved and restored because
         * BracketRewriter's recursion can call the same instance on a bracket's inner list while
         * an outer call is still using them. After a success, a space or dash before the start is
         * removed when the subclass asks for it.
         */
        @Override
        boolean rewriteSomewhere(List<Token> tokens) {
            List<Token> savedTokens = this.tokens;
            int savedStart = this.currentStart;
            int savedCurrent = this.current;
            try {
                this.tokens = tokens;
                for (int i = 0; i < tokens.size(); i++) {
                    this.currentStart = i;
                    this.current = 0;
                    if (rewrite()) {
                        if (removeSpaceBefore && name(-1, " ")) {
                            remove(-1);
                        }
                        if (removeDashBefore && name(-1, "-") && beforeDash(get(-2))) {
                            remove(-1);
                        }
                        return true;
                    }
                }
                return false;
            } finally {
                this.tokens = savedTokens;
                this.currentStart = savedStart;
                this.current = savedCurrent;
            }
        }

        /**
         * PrettyRewriter subclasses are driven only through rewriteSomewhere.
         */
        @Override
        boolean rewrite(List<Token> tokens) {
            throw new NameImportException.Failure("Not used in PrettyRewriter");
        }
    }

    abstract static class Rewriter {

        /**
         * -1 means no pass number; getName shows the pass otherwise.
         */
        int pass = -1;
        static int applications = 0;
        Token before;
        boolean insideBrackets;
        boolean removeDashBefore = false;
        boolean removeSpaceBefore = false;
        /**
         * Set by a rewrite that takes a finished part out of the list; rewriteOnce adds it to the
         * parser's components.
         */
        Structure outsideComponent;

        Rewriter pass(int pass) {
            this.pass = pass;
            return this;
        }

        abstract boolean rewrite(List<Token> tokens);

        /**
         * Sets insideBrackets for the duration of one call and then restores the previous value,
         * so nested bracket calls do not change it for the outer call.
         */
        final boolean rewriteSomewhere(List<Token> tokens, boolean insideBrackets) {
            boolean savedInsideBrackets = this.insideBrackets;
            this.insideBrackets = insideBrackets;
            try {
                return rewriteSomewhere(tokens);
            } finally {
                this.insideBrackets = savedInsideBrackets;
            }
        }

        /**
         * Tries the whole list first, then each suffix view from index 1 with before set to the
         * token just left of it. Changes made through a suffix view write through to tokens, so
         * after a success the dash or space before the match can be removed from the full list.
         */
        boolean rewriteSomewhere(List<Token> tokens) {
            before = null;
            if (rewrite(tokens)) {
                return true;
            }
            for (int i = 1; i < tokens.size(); i++) {
                before = tokens.get(i - 1);
                if (rewrite(tokens.subList(i, tokens.size()))) {
                    // A dash is removed only when it is the first token or follows a structure,
                    // bracket or ending.
                    if (removeDashBefore && sep(before, "-")
                            && (i == 1 || beforeDash(tokens.get(i - 2)))) {
                        tokens.remove(i - 1);
                    }
                    if (removeSpaceBefore && sep(before, " ")) {
                        tokens.remove(i - 1);
                    }
                    return true;
                }
            }
            return false;
        }

        /**
         * The class name plus the pass, used in the debug trace.
         */
        public String getName() {
            return getClass().getSimpleName() + (pass == -1 ? "" : "(pass " + pass + ")");
        }

        @Override
        public String toString() {
            return getName();
        }
    }

}
