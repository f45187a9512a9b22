package beldetia.marvin.io.formats.name.nameexport;

import beldetia.calculations.TopologyAnalyser;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Names an acyclic part: chooses its principal chain (IUPAC P-44.3, through ChainComparator) and
 * names the rest as branches, recursively. A branch starts at the radical atom, bonded to the root
 * atom of its parent; the parent chain has neither. Hetero atoms hanging on the chain become
 * characteristic groups (hydroxy, oxo, amino, sulfanyl...), halogens and ethers.
 */
class Acyclic {

    final Molecule m;
    final HashMap owners;
    final MolAtom root;
    final MolAtom radical;
    final TopologyAnalyser topologyAnalyser;

    /**
     * Indexes (in m) of the chain atoms that carry a characteristic group that can be a suffix.
     */
    int[] substituted;

    /**
     * Characteristic groups of several atoms that include a chain carbon (carboxylic acid,
     * carbaldehyde, carbonitrile, carboxamide...), found by GroupSearch, by that carbon.
     */
    private final HashMap<MolAtom, GroupMatch> carbonGroups = new HashMap<MolAtom, GroupMatch>();

    /**
     * Characteristic groups of several atoms starting at a hetero atom (nitro, sulfo...), by
     * their first atom.
     */
    private final HashMap<MolAtom, GroupMatch> heteroGroups = new HashMap<MolAtom, GroupMatch>();

    Acyclic(Molecule m, HashMap owners, MolAtom root, MolAtom radical, TopologyAnalyser ta) {
        this.m = m;
        this.owners = owners == null ? new HashMap() : owners;
        this.root = root;
        this.radical = radical;
        this.topologyAnalyser = ta;
        findGroups();
        IntVector subst = new IntVector();
        for (MolAtom c : carbonGroups.keySet()) {
            if (carbonGroups.get(c).group.suffixName != null) {
                subst.add(m.indexOf(c));
            }
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (carbonGroups.containsKey(m.getAtom(i))) {
                continue;
            }
            MolAtom a = m.getAtom(i);
            if (a.getAtno() != 6) {
                continue;
            }
            for (int j = 0; j < a.getBondCount(); j++) {
                MolAtom x = a.getBond(j).getOtherAtom(a);
                if (x != root && suffixGroup(a, x) != null) {
                    subst.add(i);
                    break;
                }
            }
        }
        substituted = subst.size() == 0 ? null : subst.toArray();
    }

    /**
     * The atom of the whole molecule the given atom stands for.
     */
    MolAtom global(MolAtom a) {
        return SubmoleculeBuilder.originalAtom(a);
    }

    /**
     * A one-atom chain of nitrogen is an amine.
     */
    static boolean isAmine(MolAtom[] chain) {
        return chain.length == 1 && chain[0].getAtno() == 7;
    }

    /**
     * {principal groups off the chain (fewer is better), free valence on the chain (1 is better)}.
     */
    int[] chainSeniority(MolAtom[] chain, int length) {
        int off = 0;
        if (substituted != null) {
            for (int s : substituted) {
                MolAtom a = m.getAtom(s);
                boolean on = false;
                for (int i = 0; i < length; i++) {
                    if (chain[i] == a) {
                        on = true;
                        break;
                    }
                }
                if (!on) {
                    off++;
                }
            }
        }
        int rad = 0;
        if (radical != null) {
            for (int i = 0; i < length; i++) {
                if (chain[i] == radical) {
                    rad = 1;
                    break;
                }
            }
        }
        return new int[] {off, rad};
    }

    /**
     * The part of the branch (or of the whole acyclic parent).
     */
    Part branch() {
        RingSystem ring = NamingCentral.ringSystemOf(m, radical);
        if (ring != null) {
            return NamingCentral.ringPart(m, ring, owners, root, radical);
        }
        if (radical != null && radical.getAtno() != 6) {
            return heteroBranch(root, radical);
        }
        if (radical != null && carbonGroups.containsKey(radical) && carbonDegree(radical) == 0) {
            // the whole branch is one group: carboxy, formyl, cyano...
            return group(root, radical, carbonGroups.get(radical));
        }
        for (GroupMatch g : radical == null ? carbonGroups.values() : new ArrayList<GroupMatch>()) {
            MolAtom c = m.getAtom(g.map[0]);
            if (g.group.alwaysParent && carbonDegree(c) == 0) {
                // the whole fragment is named from the group, its atoms labelled with the locants
                // of the group when it bears several substituents: 1,3-dimethylurea, N-methylurea
                CharacteristicGroup parent = (CharacteristicGroup) group(null, c, g);
                if (parent.substituents != null && parent.substituents.length > 1) {
                    g.setSpecialLocants(this, parent);
                }
                return parent;
            }
        }
        MolAtom[] chain = principalChain();
        ArrayList<Part> branches = new ArrayList<Part>();
        for (MolAtom c : chain) {
            GroupMatch g = carbonGroups.get(c);
            if (g != null) {
                branches.add(group(c, c, g));
            }
            for (int j = 0; j < c.getBondCount(); j++) {
                MolAtom x = c.getBond(j).getOtherAtom(c);
                if (x == root || contains(chain, x)) {
                    continue;
                }
                if (x.getAtno() == 1) {
                    continue;
                }
                if (g != null && Util.indexOf(m.indexOf(x), g.map) >= 0) {
                    continue;
                }
                branches.add(new Acyclic(m, owners, c, x, topologyAnalyser).branch());
            }
        }
        Part[] b = branches.isEmpty() ? null : branches.toArray(new Part[branches.size()]);
        Part p = Chain.create(m, owners, null, root, radical, chain, b, false);
        for (MolAtom c : chain) {
            if (!owners.containsKey(SubmoleculeBuilder.originalAtom(c))) {
                owners.put(SubmoleculeBuilder.originalAtom(c), p);
            }
        }
        return p;
    }

    private static boolean contains(MolAtom[] chain, MolAtom a) {
        for (MolAtom c : chain) {
            if (c == a) {
                return true;
            }
        }
        return false;
    }

    /**
     * The senior carbon chain: from the radical for a branch, between any two carbons for a
     * parent; the candidates are compared by ChainComparator.
     */
    private MolAtom[] principalChain() {
        ArrayList<MolAtom[]> paths = new ArrayList<MolAtom[]>();
        MolAtom amine = radical == null ? secondaryAmine() : null;
        if (amine != null) {
            // an amine nitrogen with several carbon groups is the parent (isAmine)
            return new MolAtom[] {amine};
        }
        if (radical != null) {
            collectPaths(radical, new ArrayList<MolAtom>(), paths);
        } else {
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom a = m.getAtom(i);
                if (a.getAtno() == 6 && !inRing(a) && carbonDegree(a) <= 1) {
                    collectPaths(a, new ArrayList<MolAtom>(), paths);
                }
            }
            if (paths.isEmpty()) {
                for (int i = 0; i < m.getAtomCount(); i++) {
                    if (m.getAtom(i).getAtno() == 6 && !inRing(m.getAtom(i))) {
                        collectPaths(m.getAtom(i), new ArrayList<MolAtom>(), paths);
                        break;
                    }
                }
            }
        }
        if (paths.isEmpty()) {
            throw new IUPACNamer.UnsupportedError("no carbon chain");
        }
        Acyclic info = substituted == null ? null : this;
        MolAtom[] best = paths.get(0);
        for (int i = 1; i < paths.size(); i++) {
            MolAtom[] c = paths.get(i);
            if (ChainComparator.compare(best, best.length, c, info) > 0) {
                best = c;
            }
        }
        return best;
    }

    /**
     * The nitrogen of a secondary or tertiary amine when it is the only characteristic group:
     * N,N-dimethylmethanamine is named from the amine. Null otherwise.
     */
    private MolAtom secondaryAmine() {
        if (substituted != null || !carbonGroups.isEmpty() || !heteroGroups.isEmpty()) {
            return null;
        }
        MolAtom found = null;
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            if (a.getAtno() == 6 || a.getAtno() == 1) {
                continue;
            }
            if (a.getAtno() != 7 || a.getCharge() != 0 || found != null) {
                return null;
            }
            int carbons = 0;
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                if (b.getType() != 1) {
                    return null;
                }
                if (b.getOtherAtom(a).getAtno() == 6) {
                    carbons++;
                }
            }
            if (carbons < 2) {
                return null;
            }
            found = a;
        }
        return found;
    }

    /**
     * Whether the atom belongs to a ring system, named as a ring substituent of the chain.
     */
    private boolean inRing(MolAtom a) {
        return NamingCentral.ringSystemOf(m, a) != null;
    }

    /**
     * The skeleton atoms (indexes in m) that bear the principal characteristic group, the one of
     * lowest suffix juniority. A group that includes its carbon is borne by the carbon's
     * neighbour outside the group, an acyclic carbon before a ring atom (3-phenylpropanoic acid
     * from the chain, benzoic acid from the ring), or by the carbon alone.
     */
    IntVector principalGroupBearers() {
        IntVector bearers = new IntVector();
        int[] best = {Integer.MAX_VALUE};
        HashMap<MolAtom, GroupMatch> claimed = new HashMap<MolAtom, GroupMatch>();
        ArrayList<GroupMatch> groups = new ArrayList<GroupMatch>(carbonGroups.values());
        groups.addAll(heteroGroups.values());
        for (GroupMatch g : groups) {
            for (int i : g.map) {
                claimed.put(m.getAtom(i), g);
            }
            if (g.group.suffixName == null) {
                continue;
            }
            MolAtom first = m.getAtom(g.map[0]);
            MolAtom bearer = first.getAtno() == 6 ? first : null;
            for (int j = 0; j < first.getBondCount(); j++) {
                MolAtom y = first.getBond(j).getOtherAtom(first);
                if (y.getAtno() == 1 || Util.indexOf(m.indexOf(y), g.map) >= 0) {
                    continue;
                }
                if (bearer == null || bearer == first || (y.getAtno() == 6 && !inRing(y))) {
                    bearer = y;
                }
            }
            addBearer(bearers, best, g.group.suffixJuniority, bearer);
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            if (a.getAtno() != 6 || claimed.containsKey(a)) {
                continue;
            }
            for (int j = 0; j < a.getBondCount(); j++) {
                MolAtom x = a.getBond(j).getOtherAtom(a);
                GroupDictionary.Structure g = claimed.containsKey(x) ? null
                        : isSubstitutedAmine(x) ? SimpleGroup.AMINE : suffixGroup(a, x);
                if (g != null) {
                    addBearer(bearers, best, g.suffixJuniority, a);
                }
            }
        }
        return bearers;
    }

    private void addBearer(IntVector bearers, int[] best, int juniority, MolAtom bearer) {
        if (bearer == null || juniority <= 0 || juniority > best[0]) {
            return;
        }
        if (juniority < best[0]) {
            bearers.removeAllElements();
            best[0] = juniority;
        }
        bearers.add(m.indexOf(bearer));
    }

    private int carbonDegree(MolAtom a) {
        int n = 0;
        for (int j = 0; j < a.getBondCount(); j++) {
            MolAtom x = a.getBond(j).getOtherAtom(a);
            if (x.getAtno() == 6 && x != root && !inRing(x)) {
                n++;
            }
        }
        return n;
    }

    /**
     * All maximal carbon paths starting with the given prefix.
     */
    private void collectPaths(MolAtom a, ArrayList<MolAtom> path, ArrayList<MolAtom[]> paths) {
        path.add(a);
        boolean extended = false;
        for (int j = 0; j < a.getBondCount(); j++) {
            MolAtom x = a.getBond(j).getOtherAtom(a);
            if (x.getAtno() != 6 || x == root || path.contains(x) || inRing(x)) {
                continue;
            }
            extended = true;
            collectPaths(x, path, paths);
        }
        if (!extended) {
            paths.add(path.toArray(new MolAtom[path.size()]));
        }
        path.remove(path.size() - 1);
    }

    /**
     * The dictionary entry of a one-atom group on a carbon that can be a suffix (ol, one, amine
     * via SimpleGroup, thiol), or null.
     */
    private GroupDictionary.Structure suffixGroup(MolAtom c, MolAtom x) {
        if (heavyDegree(x) != 1) {
            return null;
        }
        MolBond b = c.getBondTo(x);
        int type = b == null ? 1 : b.getType();
        switch (x.getAtno()) {
            case 8:
                return type == 2 ? entry("oxo") : (type == 1 && x.getCharge() == 0 ? entry("hydroxy")
                        : type == 1 && x.getCharge() == -1 ? entry("oxido") : null);
            case 16:
                return type == 1 && x.getCharge() == 0 ? entry("sulfanyl") : null;
            case 7:
                return type == 1 && x.getCharge() == 0 ? SimpleGroup.AMINE : null;
            default:
                return null;
        }
    }

    /**
     * A carbon with a double bond to oxygen or sulfur.
     */
    private static boolean isAcyl(MolAtom y) {
        for (int j = 0; j < y.getBondCount(); j++) {
            MolBond b = y.getBond(j);
            int atno = b.getOtherAtom(y).getAtno();
            if (b.getType() == 2 && (atno == 8 || atno == 16)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A neutral nitrogen with single bonds to two or three carbons.
     */
    private static boolean isSubstitutedAmine(MolAtom x) {
        if (x.getAtno() != 7 || (x.getCharge() != 0 && x.getCharge() != 1) || heavyDegree(x) < 2) {
            return false;
        }
        for (int j = 0; j < x.getBondCount(); j++) {
            MolBond b = x.getBond(j);
            int atno = b.getOtherAtom(x).getAtno();
            if (b.getType() != 1 || (atno != 6 && atno != 1)) {
                return false;
            }
        }
        return true;
    }

    private static int heavyDegree(MolAtom a) {
        int n = 0;
        for (int j = 0; j < a.getBondCount(); j++) {
            if (a.getBond(j).getOtherAtom(a).getAtno() != 1) {
                n++;
            }
        }
        return n;
    }

    private static GroupDictionary.Structure entry(String prefixName) {
        for (GroupDictionary.Structure s : GroupDictionary.structures) {
            if (prefixName.equals(s.prefixName) && s.query.getAtomCount() <= 2) {
                return s;
            }
        }
        return null;
    }

    /**
     * The groups of GroupDictionary on this part, in the order of the dictionary (the senior
     * first); an atom belongs to the first group that matches it. A group that includes a carbon
     * as its first atom stands on that carbon (so "carboxylic acid" on a chain end becomes
     * "oic acid"); its other atoms must have no bonds out of the group.
     */
    private void findGroups() {
        GroupSearch search = new GroupSearch(m);
        HashMap<MolAtom, GroupMatch> claimed = new HashMap<MolAtom, GroupMatch>();
        while (search.findNext()) {
            GroupDictionary.Structure g = search.getMatch();
            Molecule q = g.query;
            if (q.getAtomCount() < 2 || (g.suffixName == null && g.prefixName == null)) {
                continue;
            }
            int[] match = search.getMatchedAtoms().clone();
            boolean ok = true;
            for (int i = 0; i < match.length && ok; i++) {
                MolAtom a = match[i] < 0 ? null : m.getAtom(match[i]);
                int qatno = q.getAtom(i).getAtno();
                ok = a != null && a != root && !claimed.containsKey(a) && qatno == a.getAtno() && !inRing(a);
            }
            if (!ok) {
                continue;
            }
            MolAtom first = m.getAtom(match[0]);
            boolean esterified = false;
            boolean anion = false;
            for (int i = 0; i < match.length && ok && g.ignoreCharge; i++) {
                // an acid group matches with its charges ignored: only its anion (O-) is named
                int charge = m.getAtom(match[i]).getCharge();
                anion |= charge == -1 && m.getAtom(match[i]).getAtno() == 8;
                ok = charge == 0 || (g instanceof Acid && charge == -1 && m.getAtom(match[i]).getAtno() == 8);
            }
            for (int i = 1; i < match.length && ok; i++) {
                MolAtom a = m.getAtom(match[i]);
                for (int j = 0; j < a.getBondCount() && ok; j++) {
                    MolAtom y = a.getBond(j).getOtherAtom(a);
                    if (y.getAtno() == 1 || Util.indexOf(m.indexOf(y), match) >= 0) {
                        continue;
                    }
                    // an acid oxygen bearing a carbon (not an acyl: an anhydride): an ester
                    boolean ester = y != root && g instanceof Acid && a.getAtno() == 8 && y.getAtno() == 6
                            && !isAcyl(y);
                    esterified |= ester;
                    // substituents on the nitrogen of a group named without locants (N-methyl)
                    // a group that is always the parent (urea) takes substituents when it is the
                    // parent of the whole fragment
                    ok = ester || (y != root && (!g.alwaysParent || root == null)
                            && (q.getAtom(i).getAliasstr() == null || g.alwaysParent)
                            && g.checkSubstitutedAtom(a, q.getAtom(i), q, null));
                }
            }
            if (ok && esterified) {
                g = ((Acid) g).ester();
                ok = g != null && !anion;
            } else if (ok && anion) {
                g = ((Acid) g).anion();
                ok = g != null;
            }
            if (!ok) {
                continue;
            }
            // a group's own carbon has one bond out of the group (its attachment point, atom 0 of
            // the query), and to a carbon: not a ketone, not an ester
            int out = 0;
            for (int j = 0; j < first.getBondCount() && ok && first.getAtno() == 6; j++) {
                MolAtom y = first.getBond(j).getOtherAtom(first);
                if (y.getAtno() != 1 && Util.indexOf(m.indexOf(y), match) < 0) {
                    ok = y.getAtno() == 6 && ++out <= 1;
                }
            }
            if (!ok) {
                continue;
            }
            GroupMatch gm = new GroupMatch(g, match, null);
            if (first.getAtno() == 6) {
                carbonGroups.put(first, gm);
            } else {
                heteroGroups.put(first, gm);
            }
            for (int i : match) {
                claimed.put(m.getAtom(i), gm);
            }
        }
    }

    /**
     * The characteristic group of a match, standing on the chain atom c; x is its atom bonded to
     * c, or c itself when the group includes that carbon.
     */
    private Part group(MolAtom c, MolAtom x, GroupMatch match) {
        CharacteristicGroup g = c != null ? CharacteristicGroup.create(c, null, x, match.group, false, null)
                : new CharacteristicGroup(x, null, x, match.group, false, null, false, null) {
                    // the parent of the fragment (c null): no free valence on its atom x
                    boolean hasRadical() {
                        return false;
                    }
                };
        g.originalMolecule = m;
        g.atoms = match.getAtoms(this);
        if (c != x && c != null) {
            g.setRootBond(c.getBondTo(x));
        }
        // substituents on the group's own atoms (N-methyl of an amide), on its first atom too when
        // that is not the carbon on the chain (methylsulfonyl)
        ArrayList<Part> onGroup = new ArrayList<Part>();
        for (int i = m.getAtom(match.map[0]).getAtno() == 6 ? 1 : 0; i < match.map.length; i++) {
            MolAtom a = m.getAtom(match.map[i]);
            if (match.group.getSuffix1() == Acid.ESTER_CLASS && a.getAtno() == 8) {
                // the alkyl of an ester is a separate word: methyl ethanoate
                a.setExtraLabel(" ");
                global(a).setExtraLabel(" ");
            }
            for (int j = 0; j < a.getBondCount(); j++) {
                MolAtom y = a.getBond(j).getOtherAtom(a);
                if (y.getAtno() != 1 && y != root && y != c && Util.indexOf(m.indexOf(y), match.map) < 0) {
                    onGroup.add(new Acyclic(m, owners, a, y, topologyAnalyser).branch());
                }
            }
        }
        if (!onGroup.isEmpty()) {
            g.addSubstituents(onGroup.toArray(new Part[onGroup.size()]));
        }
        match.setOwners(m, owners, g);
        return g;
    }

    /**
     * A branch starting at a hetero atom x bonded to the chain atom c.
     */
    private Part heteroBranch(MolAtom c, MolAtom x) {
        int atno = x.getAtno();
        if ((atno == 9 || atno == 17 || atno == 35 || atno == 53) && heavyDegree(x) == 1) {
            Halogen h = new Halogen(c, x);
            owners.put(SubmoleculeBuilder.originalAtom(x), h);
            return h;
        }
        if (atno == 7 && heavyDegree(x) == 1) {
            SimpleGroup amine = new SimpleGroup(c.getBondTo(x), x);
            amine.originalMolecule = m;
            amine.atoms = new MolAtom[] {x};
            owners.put(SubmoleculeBuilder.originalAtom(x), amine);
            return amine;
        }
        GroupMatch match = heteroGroups.get(x);
        if (match != null && Util.indexOf(m.indexOf(c), match.map) < 0) {
            return group(c, x, match);
        }
        if (isSubstitutedAmine(x)) {
            // an amine with groups on its nitrogen: (dimethylamino), N,N-dimethylaniline
            SimpleGroup amine = new SimpleGroup(c.getBondTo(x), x);
            amine.originalMolecule = m;
            amine.atoms = new MolAtom[] {x};
            owners.put(SubmoleculeBuilder.originalAtom(x), amine);
            ArrayList<Part> onN = new ArrayList<Part>();
            for (int j = 0; j < x.getBondCount(); j++) {
                MolAtom y = x.getBond(j).getOtherAtom(x);
                if (y != c && y.getAtno() != 1) {
                    onN.add(new Acyclic(m, owners, x, y, topologyAnalyser).branch());
                }
            }
            amine.addSubstituents(onN.toArray(new Part[onN.size()]));
            return amine;
        }
        GroupDictionary.Structure group = suffixGroup(c, x);
        if (group != null) {
            CharacteristicGroup g = CharacteristicGroup.create(c, null, x, group, false, null);
            g.originalMolecule = m;
            g.atoms = new MolAtom[] {x};
            g.setRootBond(c.getBondTo(x));
            owners.put(SubmoleculeBuilder.originalAtom(x), g);
            return g;
        }
        if ((atno == 8 || atno == 16 || atno == 34 || atno == 52) && heavyDegree(x) == 2) {
            MolAtom other = null;
            for (int j = 0; j < x.getBondCount(); j++) {
                MolAtom y = x.getBond(j).getOtherAtom(x);
                if (y != c && y.getAtno() != 1) {
                    other = y;
                }
            }
            if (other != null && other.getAtno() == 6) {
                for (int j = 0; j < c.getBondCount(); j++) {
                    MolBond b = c.getBond(j);
                    if (b.getType() == 2 && b.getOtherAtom(c).getAtno() == 8) {
                        // an ester is named by its alkyl and acid parts, not as an ether
                        throw new IUPACNamer.UnsupportedError("esters");
                    }
                }
                Part alkyl = new Acyclic(m, owners, x, other, topologyAnalyser).branch();
                EtherSubstituent e = new EtherSubstituent(c, x, alkyl);
                owners.put(SubmoleculeBuilder.originalAtom(x), e);
                return e;
            }
        }
        throw new IUPACNamer.UnsupportedError("substituent starting with "
                + beldetia.struc.PeriodicSystem.getSymbol(atno));
    }
}
