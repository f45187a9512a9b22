package beldetia.marvin.modules;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.util.BondTable;
import beldetia.util.IntVector;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class Clean2D extends MarvinModule implements StereoConstants {
    int[][] ctab;

    int[][] cssr;

    /**
     * Cleans g in 2D around heavy atoms whose neighbours each lie in at least two SSSR rings, with
     * neighbours mapped through atomMap. Returns false when there is no such atom, when no
     * remaining fragment has a ring, or when no fragment is linked to a removed atom. Otherwise it
     * returns the result of clean and writes the coordinates back to g.
     */
    static boolean changeToAndCleanMulticenter(MoleculeGraph g, MoleculeGraph tg,
                                        BitSet[] ssrAtoms, int[] atomMap,
                                        PartialOptimization po, int cleanerr) {

        Molecule clone = (Molecule) g.clone();
        int i, nAtoms = clone.getAtomCount();
        for (i = nAtoms - 1;i >= 0;--i) {
            // Each atom's Z holds its own index so atoms can be traced back to g after removals
            // and fragment splitting. Later code reads fragment atoms' Z as their index in g.
            clone.getAtom(i).setZ(i);
        }
        BitSet[] cutAtoms=new BitSet[nAtoms];
        int[][] ctab = g.getCtab();
        int ncut=0;
        boolean[] cut = new boolean[nAtoms];

        //remove atoms (and bonds)
        for (i = nAtoms - 1;i >= 0;--i) {
            MolAtom at = clone.getAtom(i);
            int[] jc=ctab[i];
            int[] ja=convert(jc,atomMap);
            if (isHeavy(at) && idxesInMoreSSSR(ja, ssrAtoms)) {
                BitSet fatomset = new BitSet(nAtoms);
                int k;
                for (k = jc.length - 1;k >= 0;--k) {
                    fatomset.set(jc[k]);
                }
                cut[i]=true;
                clone.removeAtom(i);
                // cutAtoms is filled in descending atom order. The loop that builds na walks the
                // same order with kk, so cutA[kk] belongs to the kk-th cut atom met from the top.
                cutAtoms[ncut++]=fatomset;
            }
        }
        if (ncut<1) return false;
        BitSet[] cutA=new BitSet[ncut];
        System.arraycopy(cutAtoms,0,cutA,0,ncut);
        MoleculeGraph[] fragments = clone.findBasicFrags(SelectionMolecule.
                class);
        int nf = fragments.length;
        int k;
        boolean tmpb = false;
        for (k = 0;k < nf && !tmpb;++k) {
            if (fragments[k].getSSSR().length != 0) {
                tmpb = true;
            }
        }
        if (!tmpb) return false;
        int err = 0;

        if (nf == 1) {
            // only one ring system: detach the heavy atoms, clean, then put them back
            clone = (Molecule) g.clone();
            BitSet atoms = new BitSet();
            List bonds = new ArrayList();
            int ad = 0;
            MolAtom one = null;
            for (i = nAtoms - 1;i >= 0;--i) {
                MolAtom at = clone.getAtom(i);
                if (isHeavy(at)) {
                    ad++;
                    one = at;
                    int[] js = ctab[i];
                    for (int ii = at.getBondCount() - 1;ii >= 0;--ii) {
                        MolBond bond = at.getBond(ii);
                        bonds.add(bond);
                        clone.removeBond(bond);
                        // This relies on ctab[i][ii] being the neighbour across the atom's bond
                        // ii; removeBond runs after getBond, so the index still matches.
                        atoms.set(js[ii]);
                    }
                }
            }
            boolean ret = clone.clean(2, null);
            double[] center=calcCM(atoms,clone);
            // A lone heavy atom is placed at calcCM's point for its former neighbours. With two or
            // more heavy atoms, the bonds are restored and optimized instead.
            if (ad == 1) {
                one.setXYZ(center[0],center[1],0.0);
            } else {
                for (i = bonds.size() - 1;i >= 0;--i) {
                    clone.add((MolBond) bonds.get(i));
                }
                int[] flags=new int[nAtoms];
                for (i = 0;i < nAtoms;++i) {
                    flags[i] = isHeavy(clone.getAtom(i))?0:1;
                }
                optimizeMolecule(clone, flags, po, 8, 1, cleanerr);
            }
	    // The copy is by index, which is valid because clone is a full clone of g.
	    copyMolCoordinates(clone,g);
            return ret;
        }
        else {
            // we have more ring systems
            clone=(Molecule)g.clone();
            for (k=0;k<nf;++k) {
                MoleculeGraph f=fragments[k];
                int na = f.getAtomCount();
                for (i = na-1;i>=0;--i) {
                    // The new clone's atoms get their fragment number as Z. Fragment atoms still
                    // carry their index in g from the first clone, so Z is only a scratch value
                    // here.
                    clone.getAtom( (int) f.getAtom(i).getZ()).setZ(k);
                }
            }
            removeCTStereo(clone);
            MulticenterSgroup[] groups = new MulticenterSgroup[nf];
            BitSet[] fa=new BitSet[nf];
            for (k = 0; k < nf; ++k) {
                groups[k]=new MulticenterSgroup(clone);
                BitSet fset = new BitSet();
                MoleculeGraph f = fragments[k];
                for (i = f.getAtomCount() - 1; i >= 0; --i) {
                    int atn = (int) f.getAtom(i).getZ();
                    fset.set(atn);
                    clone.setSgroupParent(clone.getAtom(atn),groups[k],true);
                }
                groups[k].addCentralAtom();
                fa[k] = fset;
            }
            int kk=0;
            BitSet[] na=new BitSet[ncut];
            BitSet atoms=new BitSet(nAtoms);
            // na[kk] keeps only those neighbours of a cut atom that share a fragment with at least
            // one other neighbour of the same atom. For example, two neighbours in fragment 0 and
            // one in fragment 1 keep just the two.
            for (i=nAtoms-1;i>=0;--i) {
                if (cut[i]) {
                    BitSet atoms1=new BitSet(nAtoms);
                    for (k=nf-1;k>=0;--k) {
                        atoms.clear();
                        atoms.or(fa[k]);
                        atoms.and(cutA[kk]);
                        if (atoms.cardinality()>1) atoms1.or(atoms);
                    }
                    na[kk++]=atoms1;
                }
            }
            int kc=0;
            IntVector toc=new IntVector();
            for (i=nAtoms-1;i>=0;--i) {
                MolAtom at=clone.getAtom(i);
                if (cut[i]) {
                    toc.clear();
                    int[] ja=ctab[i];
                    // Bonds are visited from the last one down, so removing bond k leaves bonds
                    // 0..k-1 and ja[k] aligned.
                    for (k=at.getBondCount()-1;k>=0;--k) {
                        int z = (int)at.getLigand(k).getZ();
                        int i1=ja[k];
                        // The bonds into one fragment are replaced below by a single type 9 bond
                        // to that fragment's central atom. toc keeps each fragment once.
                        if (na[kc].get(i1)) {
                            clone.removeBond(at.getBond(k));
                            if (!cut[i1]) {
                                if (!toc.contains(z)) toc.addElement(z);
                            }
                        }
                    }
                    for (int i1=toc.size()-1;i1>=0;--i1) {
                        MolAtom ca = groups[toc.get(i1)].getCentralAtom();
                        clone.add(new MolBond(at,ca,9));
                    }
                    kc++;
                }
            }
            err=0;
            // Fragments whose central atom got no bond are ungrouped again, and err counts them.
            // When none is linked to a cut atom, the method gives up.
            for (k=nf-1;k>=0;--k) {
                MolAtom ca = groups[k].getCentralAtom();
                if (ca.getBondCount()==0) {
                    groups[k].removeAtom(ca);
                    clone.ungroupSgroup(groups[k]);
                    ++err;
                }
            }
            if (nf==err) return false;
            boolean ret=clone.clean(2, null);
	    copyMolCoordinates(clone,g);
            return ret;
        }
    }

    /**
     * Returns true only if every index of ia is in at least two of the sets. An empty ia gives
     * true.
     */
    static boolean idxesInMoreSSSR(int[] ia,BitSet[] bis) {
        int i,j, v;
        int l=ia.length;
        for (i = 0;i < l;++i) {
            v=0;
            for (j = 0; j<bis.length && v<2; ++j) {
                if (bis[j].get(ia[i])) v++;
            }
            if (v<2) return false;
        }
        return true;
    }

    static boolean inTheSameRing(int i0, int i1,BitSet[] bs) {
        int i;
        for (i=0;i<bs.length;++i) {
            if (bs[i].get(i0) && bs[i].get(i1)) return true;
        }
        return false;
    }

    /**
     * Copies locations by index for every atom of dg, so sg needs at least as many atoms. Every
     * destination Z is reset to 2, overwriting any scratch values.
     */
    static void copyMolCoordinates(MoleculeGraph sg, MoleculeGraph dg) {
        int i, n = dg.getAtomCount();
        DPoint3 dp=new DPoint3();
	for (i=0;i<n;++i) {
	    MolAtom da=dg.getAtom(i);
	    sg.getAtom(i).getLocation(dp);
	    da.setLocation(dp);
	    da.setZ(2);
	}
    }

    static void buildFromSimpleRings(MoleculeGraph g, BitSet cb,
                                      PartialOptimization po, int cleanerr) {
        // If joining from single rings fails, Z is reset to 0 and each ring is placed separately.
        // Either way, a collapsed result is corrected and over-long bonds lead to optimization.
        if (cleanerr > 2) {
            System.err.println("\tTry build system from single rings, common bonds " + cb);
        }
        int[][] cssr = g.getCSSR();
        sortCSSR(cssr);
        if (!joinFromSingleRings(g, cssr, cb, po, cleanerr)) {
            if (cleanerr > 4) {
                System.err.println("\tjoin from single rings failed");
            }
            setZ(g, 0.0);
            singleRingCoordinates(g, cssr, cb, cleanerr);
        } else {
            if (cleanerr > 2) System.err.println("\tjoinFromSingleRings success");
        }
        if (checkMolCollapsion(g)) {
            correctStructure(g);
        }
        // largest accepted bond length
        if (!bondLengthAcceptable(1.8479999999999999, g)) {
            if (cleanerr > 4) System.err.println("\tbuildFromSimpleRings optimalization");
            int n = g.getAtomCount();
            int[] flags = new int[n];

            for (int i = g.getBondCount() - 1; i >= 0; --i) {
                if (!cb.get(i)) {
                    continue;
                }
                MolBond bond = g.getBond(i);
                // Only atoms on the common bonds in cb are flagged with 1.
                flags[g.indexOf(bond.getAtom1())] |= 1;
                flags[g.indexOf(bond.getAtom2())] |= 1;
            }
            optimizeMolecule(g, flags, po, 12, 1, cleanerr);
        }
    }

    static boolean setCoordinatesFromTemplates(BitSet cb,
                                                BitSet bsz, Molecule mol,
                                                IntVector[] invector,
                                                String[] tf, int cleanerr) {
        if (cleanerr > 2) System.err.println("\tTry from templates ");
        int ii = calcInvariant(mol);
        Molecule mt = new Molecule();
        // User files come first, with invector slots from 0. Built-in files follow at offset
        // tf.length, so invector must have room for both lists.
        return checkTemplateFiles(tf, false, 0, ii, mt, mol, cb, bsz, invector,
                                  null, cleanerr) ||
                checkTemplateFiles(TEMPLATEFILES, true, tf.length, ii, mt, mol, cb, bsz,
                                   invector, null, cleanerr);
    }

    static boolean setCoordinatesFromCageTemplates(BitSet cb,
                                                    BitSet bsz, Molecule mol,
                                                    IntVector[] invector,
                                                    boolean[] swap,
                                                    int cleanerr) {
        if (cleanerr > 2) System.err.println("\tTry from cage templates ");
        int ii = calcInvariant(mol);
        Molecule mt = new Molecule();
        return checkTemplateFiles(CAGETEMPLATEFILES, true, 0, ii, mt, mol, cb, bsz,
                                  invector, swap, cleanerr);
    }

    private static final String[] TEMPLATEFILES = {
            "/beldetia/marvin/templates/bicycles.t",
            "/beldetia/marvin/templates/crown_ethers.t",
            "/beldetia/marvin/templates/heterocycles.t",
            "/beldetia/marvin/templates/cleantemplate.cxsmi"
    };

    private static final String[] CAGETEMPLATEFILES = {
            "/beldetia/marvin/templates/bicycles.t",
            "/beldetia/marvin/templates/fullerenes.t",
            "/beldetia/marvin/templates/bridged_polycycles.t",
            "/beldetia/marvin/templates/cleancage.cxsmi",
    };

    private static int Error = 0; // 1: print template file errors

    static boolean checkTemplateFiles(String[] tf,
                                       boolean internal, int off,
                                       int ii, Molecule sal, Molecule mol,
                                       BitSet cb, BitSet bsz,
                                       IntVector[] invector, boolean[] swap, int cleanerr) {
        int[] pos = new int[1];
        try {
            int ntf = tf.length;
            for (int i = 0; i < ntf; ++i) {
                pos[0] = 0;
                InputStream is = null;
                if (internal) {
                    is = Environment.getResourceAsStream(Molecule.class, tf[i]);
                } else {
                    try {
                        is = new FileInputStream(tf[i]);
                    } catch (FileNotFoundException ex) {}
                }
                // A missing file is skipped. The last file of a list is never reported, even with
                // Error set.
                if (is == null) {
                    if (i != ntf - 1 && Error == 1)
                        System.err.println("Cannot find template file " + tf[i]);
                    continue;
                }

                MolInputStream mis = new MolInputStream(is);
                MRecordImporter imp = new MRecordImporter(mis, null);
                if (invector[i + off] == null)
                    invector[i + off] = new IntVector();
                IntVector iv = invector[i + off];
                if (cleanerr > 5) System.err.println("Use template file " + tf[i]);
                while (locateTarget(imp, sal, iv, pos, ii)) {
                    if (cleanerr > 3)
						System.err.println("Found a possible template");
                    if (swap != null)
                        swap[0] = needToRearrangeBond(sal);
                    if (matchTarget(mol, sal, cb, bsz, cleanerr)) {
                        if (cleanerr > 3) System.err.println(
                                "\tCoordinate set from template");
                        mis.close();
                        return true;
                    }
                }
                mis.close();
            }
        } catch (IOException ex) {
            if (Error == 1) {
                System.err.println("Error in template file");
                ex.printStackTrace();
            }
        } catch (MRecordParseException ex) {
            if (Error == 1) {
                System.err.println("Error in template file");
                ex.printStackTrace();
            }
        }
        return false;
    }

    static boolean needToRearrangeBond(Molecule sal) {
        String name = sal.getName();
        // The name comparison ignores case. A null name gives false.
        return name != null && name.toLowerCase().equals("adamantane");
    }

    /**
     * A cheap prefilter, not a proof of match: s is the sum of degrees and p their product, which
     * wraps on overflow and becomes 0 if any atom is isolated. For a six-ring, s = 12 and p = 64.
     * Different graphs can share the value, so matchTarget does the real check.
     */
    static int calcInvariant(MoleculeGraph mol) {
        int n = mol.getAtomCount();
        int nn = mol.getBondCount();
        int s = 0;
        int p = 1;
        for (int i = 0; i < n; ++i) {
            int vz = mol.getAtom(i).getBondCount();
            s += vz;
            p *= vz;
        }
        return s | p | (n * 1013904223) | (1664525 * nn + 1013904223);
    }

    /**
     * iv caches one invariant per record of the current file. 0 means not yet computed, and
     * Integer.MAX_VALUE as the last element marks a file read to its end. pos[0] is the next
     * record index and must match the importer's position. target holds a valid record only when
     * true is returned.
     */
    static boolean locateTarget(MRecordImporter imp, Molecule target, IntVector iv,
                                 int[] pos, int ii)
            throws MRecordParseException, MolFormatException, IOException {
        int i = pos[0];
        if (iv.size() == 0 || iv.lastElement() != Integer.MAX_VALUE) {
            boolean stop = true;
            while (stop) {
                boolean npossible = false;
                int s = iv.size();
                if (i >= s || iv.get(i) == 0) {
                    // An uncached record is always read into target to compute its invariant. Its
                    // contents are kept only if the invariant matches.
                    stop = imp.readMol(target) != null;
                    if (!stop) {
                        iv.setSize(i + 1);
                        iv.setElementAt(Integer.MAX_VALUE, i);
                        return false;
                    }
                    npossible = true;
                    if (i >= s) iv.setSize(i + 1);
                    int ttf = calcInvariant(target);
                    iv.setElementAt(ttf, i);
                }
                if (iv.get(i) == ii) {
                    if (!npossible) stop = imp.readMol(target) != null;
                    if (stop) {
                        pos[0] = i + 1;
                        return true;
                    }
                } else {
                    if (!npossible) stop = imp.skipRecord() != null;
                }
                ++i;
            }
            return false;
        } else {
            int last = iv.size() - 1;
            while (i < last) {
                if (iv.get(i) == ii) {
                    imp.readMol(target);
                    pos[0] = i + 1;
                    return true;
                }
                imp.skipRecord();
                ++i;
            }
            pos[0] = last;
            return false;
        }
    }

    /**
     * Matching is topology only: atom, bond, hybridization and charge types are ignored. A match
     * whose bsz atoms all map onto the template perimeter wins at once. Otherwise the last match
     * that passed cisTransMatch is used.
     */
    static boolean matchTarget(Molecule e, Molecule t, BitSet cb, BitSet bsz,
                                int cleanerr) {
        SubstructureSearch searcher;
        if (cleanerr > 8) System.err.println("Match target start ");
        int nsz = bsz == null ? 0 : bsz.cardinality();
        int n = e.getAtomCount();
        searcher = new SubstructureSearch();
        searcher.setQuery(e);
        searcher.setTarget(t);
        searcher.setIgnoreAtomType(true);
        searcher.setIgnoreBondType(true);
        searcher.setIgnoreHybridization(true);
        searcher.setIgnoreCharge(true);
        boolean cont = true;
        int[] bestMatch = null;
        int[] result = null;
        for (cont = searcher.findFirst(); cont; cont = searcher.findNext()) {
            if (cleanerr > 8) System.err.println("Try  match ");
            result = searcher.getResult();
            if (!cisTransMatch(e, t, result, cb)) {
                continue;
            }
            if (bestMatch == null) {
                bestMatch = new int[n];
            }
            System.arraycopy(result, 0, bestMatch, 0, n);
            if (nsz == 0 || ligandConnectionsAtPerimeter(t, result, bsz) == nsz) {
                if (cleanerr > 7) System.err.println("Match target found");
                setCoordinates(e, t, result);
                return true;
            }
        }
        if (bestMatch != null) {
            setCoordinates(e, t, bestMatch);
            return true;
        }
        if (cleanerr > 8) System.err.println("Match target not found");
        return false;
    }

    static void setCoordinates(Molecule e, Molecule t, int[] result) {
        int i, n;
        for (i = 0, n = e.getAtomCount(); i < n; ++i) {
            e.getAtom(i).setLocation(t.getAtom(result[i]).getLocation());
        }
    }

    static boolean cisTransMatch(MoleculeGraph e, MoleculeGraph t, int[] result,
                                  BitSet cb) {
        BondTable bts = t.getBondTable();
        int i, n;
        MolBond b;
        int[] acomps = new int[4];
        for (i = 0, n = e.getBondCount(); i < n; ++i) {
            b = e.getBond(i);
            acomps[1] = e.indexOf(b.getAtom1());
            acomps[2] = e.indexOf(b.getAtom2());
            if (b.getType() == MolBond.DOUBLE) {
                // cis/trans stereo bits of the bond flags
                int stereo = b.getFlags() & 0xc0;
                if (stereo != 0) {
                    acomps[0] = e.indexOf(b.getCTAtom1());
                    acomps[3] = e.indexOf(b.getCTAtom4());
                    double[][] p = new double[4][2];
                    int j;
                    for (j = 0; j < 4; ++j) {
                        MolAtom atom = t.getAtom(result[acomps[j]]);
                        p[j][0] = atom.getX();
                        p[j][1] = atom.getY();
                    }
                    if (stereo !=
                        getStereo2(p[0], p[1], p[2], p[3])) return false;
                }
            }
            // For bonds in cb, regardless of bond order, the template bond must not cross another
            // bond and getStereo2 must return 128.
            if (cb.get(i)) {
                if (bondCross(t.getBond(bts.getBondIndex(result[acomps[1]],
                        result[acomps[2]])), t)) return false;
                acomps[0] = e.indexOf(b.getCTAtom1());
                acomps[3] = e.indexOf(b.getCTAtom4());
                double[][] p = new double[4][2];
                int j;
                for (j = 0; j < 4; ++j) {
                    MolAtom atom = t.getAtom(result[acomps[j]]);
                    p[j][0] = atom.getX();
                    p[j][1] = atom.getY();
                }
                if (getStereo2(p[0], p[1], p[2], p[3]) != 128)
                    return false;
            }
        }
        return true;
    }

    static int ligandConnectionsAtPerimeter(Molecule e, int[] result, BitSet bsz) {
        BitSet bss = buildEnvelopePolygonIndexes(e);
        int i, n = 0;
        for (i = bsz.nextSetBit(0); i >= 0; i = bsz.nextSetBit(i + 1)) {
            if (bss.get(result[i])) {
                ++n;
            }
        }

        return n;
    }

    /**
     * Starts at the leftmost atom (the first one on ties) and steps to its neighbour with the
     * lowest Y. It then keeps turning by the smallest angle until it reaches an atom already in
     * the set. The leftmost atom must have at least one bond.
     */
    static BitSet buildEnvelopePolygonIndexes(Molecule e) {
        int L = e.getAtomCount();
        BitSet bs = new BitSet(L);
        int i, fi1 = 0;
        double min = Double.MAX_VALUE;
        for (i = 0; i < L; ++i) {
            MolAtom at = e.getAtom(i);
            if (at.getX() < min) {
                fi1 = i;
                min = at.getX();
            }
        }
        bs.set(fi1);
        MolAtom atom = e.getAtom(fi1);
        int bc = atom.getBondCount();
        min = Double.MAX_VALUE;
        MolAtom first = null;
        for (i = 0; i < bc; ++i) {
            MolAtom a = atom.getLigand(i);
            if (a.getY() < min) {
                min = a.getY();
                first = a;
            }
        }
        int endidx = -1;

        // walk along the perimeter until an atom is reached again
        while (true) {
            MolAtom last = atom;
            atom = first;
            first = ligandWithSmallestAngle(atom, last);
            endidx = e.indexOf(first);
            int begidx = e.indexOf(atom);
            bs.set(begidx);
            if (bs.get(endidx))
                break;
        }

        return bs;
    }

/**
 * Returns an atom the direction of which makes the smallest angle with the
 * given atom from the perspective of the center atom.
 */
    static MolAtom ligandWithSmallestAngle(MolAtom center, MolAtom ref) {
        double min, rval, angle;
        int i, n = center.getBondCount();
        DPoint3 p = center.getLocation();
        rval = p.angle2D(ref.getX(), ref.getY());
        min = Double.MAX_VALUE;
        MolAtom bestligand = null;
        for (i = 0;i < n;i++) {
            MolAtom a = center.getLigand(i);
            if (a != ref) {
                angle = p.angle2D(a.getX(), a.getY()) - rval;
                if (angle < min) {
                    min = angle;
                    bestligand = a;
                }
            }
        }
        return bestligand;
    }
}
