package beldetia.marvin.io.formats.smiles;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.StereoConstants;
import beldetia.util.BondTable;

/**
 * Writes SMILES and SMARTS strings from a molecule graph.
 */

public class SmilesExport extends MolExportModule implements StereoConstants {    
    
    MoleculeGraph molecule;
    private BondTable origBtab;
    private int[][] origCtab;
    int[] origBtab2;
    int[] smilesAtoms; // indices of the atoms in the smiles string in the right order
    int[] ctab2smi;  //index mapping from ctab to smiles
    int[][] ringNumbers;

    int[][] dbsActiveBonds;
    private boolean[] ringbond;

    private boolean wrdbsEnabled = true;

    boolean wrparinfo = true;

    boolean querySmarts;
    private boolean forceQuerySmarts = false;
    private boolean setTerminalAtomArom = false;

    private boolean simplestForm = false;

    int[] smilesBondIdx = null;
    private int startingIndex = -1;

    private int[] originalQueryAromaticity = null;
    boolean cx = false;
    
    private int SMILES_strictness = 5;

    private int[] dbsActiveAtoms;    
    private int[][] dbsActiveRingAtomFlags;
    long[] atomFlags;
   
    /**
     * Walks the graph depth first from the lowest-ranked unvisited atom, or from startingIndex
     * when set. It fills smilesAtoms and ctab2smi and stores one flag word per SMILES position in
     * smilesOrder: 1 aromatic, 2 has query aromaticity, 4 opens a branch, 8 closes a branch, 16 a
     * '.' follows, 0x20 opens and 0x40 closes a group of components sharing the "c" property, and
     * the bond type from bit 7. It returns the number of positions filled, and ring closures are
     * resolved only when that equals the atom count.
     */
    private int determineSmilesAtomOrder(long[] smilesOrder, int[][] smilesReverseOrder) {
        int atno;
        int cProp;
        int implicitHcount;
        int temp;
        int temp2;
        int temp3;
        boolean aromatic;
        int atomSlot;
        int nextSlot;
        int artial;
        int disty;
        MolAtom atom;
        int atomFlag;
        int tmp;
        MoleculeGraph _molecule = molecule;
        int[][] _origCtab = origCtab;
        int natoms = _origCtab.length;
        originalQueryAromaticity = new int[natoms];
        int[] _origBtab2 = origBtab2;
        int[] ringstack;
        int asptr = 0;
        int bsptr = 0;
        int[] stackedBranchpoints = new int[natoms];

        boolean[] ringVisited;
        boolean[] visited;
        int[] at2dft;
        int[] rank;
        boolean makecis = true;

        // Each pushed ring closure uses two entries, bounded by 2*n*(n-1); for 5 atoms that is 40
        // entries.
        ringstack = new int[(2 * natoms * (natoms - 1))];
        ringVisited = new boolean[natoms];
        visited = new boolean[natoms];
        at2dft = new int[natoms];
        rank = new int[natoms];

        canonicalize(smilesOrder, rank);


        if (startingIndex < 0) {
            atomSlot = findSmallestRankUnvisitedAtom(rank, visited);
        } else {
            if (startingIndex >= natoms) {
                System.err.println("Invalid starting atomindex,you should consider H atoms that removed");
            }
            atomSlot = startingIndex;
        }
        int i = 0;
        while (i < natoms && atomSlot != -1) {
            smilesAtoms[i] = atomSlot;
            ctab2smi[atomSlot] = i;
            atomFlag = 0;

            atom = molecule.getAtom(atomSlot);

            if (((cProp = atom.getQPropAsInt("c")) > 0) && makecis) {
                atomFlag |= 0x20L;
            }

            if ((temp = atom.getQueryAromaticity()) == 1) {
                atomFlag |= 1L;
            }
            if (temp != 0) {
                atomFlag |= 2L;
            }

            // Kept before setQueryAromaticity(3) below can change the atom.
            originalQueryAromaticity[atomSlot] = temp;

            aromatic = false;
            if (temp != 2 && temp != 3) {
                // The bond type is in the low 4 bits of origBtab2[a * natoms + b]. Outside SMARTS
                // the first aromatic bond (4) is enough. In SMARTS the scan goes on, so types 6
                // and 7 can still set aromatic.
                for (int j = _origCtab[atomSlot].length - 1; j >= 0; j--) {
                    if (((_origBtab2[atomSlot * natoms + _origCtab[atomSlot][j]]) & 0xf) == 4) {
                        atomFlag |= 1L;
                        if (!querySmarts) {
                            break;
                        }

                    } else if (((_origBtab2[atomSlot * natoms + _origCtab[atomSlot][j]]) & 0xf) == 6 ||
                            ((_origBtab2[atomSlot * natoms + _origCtab[atomSlot][j]]) & 0xf) == 7) {
                        aromatic = true;
                    }

                }

            }

            //check if it can be aromatic in queries
            atno = atom.getAtno();
            boolean anyAtom = atno == 129;
            int tt = anyAtom ? 128 : atno;
            // The highest valence comes from the first oxidation state, or is 4 when none is
            // listed. The any atom uses the entry of 128.
            int atomValenceMax = MolAtom.numoxstatesOf(tt) > 0 ? Math.abs(MolAtom.oxstateOf(tt, 0)) : 4;

            int twicebondsum = atom.twicesumbonds(true, false) + getQueryBondCount(atom);
            int charge = atom.getCharge();

            if (querySmarts) {
                // Free valence left by drawn bonds and charge, e.g. 4 - 4/2 - 0 = 2 for a carbon
                // with two single bonds.
                int nonAromaticValence = (atomValenceMax - (twicebondsum / 2)) - charge;
                temp2 = atom.getQPropAsInt("X"); // SMARTS connectivity
                implicitHcount = atom.getImplicitHcount();

                if (temp2 >= 0) {
                    // Connections left by X after implicit H and drawn bonds. Any value above 1
                    // becomes 3, so it passes the > 2 test below.
                    temp2 = temp2 - implicitHcount - atom.getBondCount();

                    if (temp2 > 1) {
                        temp2 = 3;
                    }

                    nonAromaticValence = temp2;
                }

                //valence property has precedence
                temp2 = atom.getValenceProp();
                if (temp2 >= 0) {
                    nonAromaticValence = temp2 - (twicebondsum / 2);
                }

                // N, O and S get one extra, and terminal ones another when setTerminalAtomArom is
                // on.
                if (atno == 7 || atno == 8 || atno == 16) {
                    nonAromaticValence += 1;
                    if (setTerminalAtomArom && atom.getBondCount() == 1) {
                        nonAromaticValence += 1;
                    }
                }

                //if it can be aromatic, we have to write its aromaticity property
                if (!anyAtom &&
                        temp == 0 &&
                        (atomFlag & 1L) == 0 &&
                        atom.getQuerystr() == null &&
                        atno != 132 &&
                        (nonAromaticValence > 2 || aromatic || atno == 131)
                        ) {
                    // Marks the atom as possibly aromatic, which changes the molecule.
                    // generateSmilesString then writes it as [#n], with neither aliphatic nor
                    // aromatic form.
                    atom.setQueryAromaticity(3);
                }
            }

            at2dft[atomSlot] = i;
            visited[atomSlot] = true;
            if (countUnvisitedNeighbors(_origCtab[atomSlot], visited) == 0) {
                // Dead end inside a branch: the branch closes and the walk resumes from the last
                // stacked branch point.
                if (bsptr > 0) {
                    atomFlag |= 8L;
                    bsptr--;
                    atomSlot = stackedBranchpoints[bsptr];
                } else {
                    temp3 = 0;
                    // The fragment is finished. Unless this is the last position, a '.' follows
                    // and the next fragment starts from the lowest-ranked unvisited atom.
                    if (i != (natoms - 1)) {
                        atomFlag |= 16L;
                        atomSlot = findSmallestRankUnvisitedAtom(rank, visited);
                        temp3 = _molecule.getAtom(atomSlot).getQPropAsInt("c");
                    }
                    // Equal "c" values keep consecutive fragments in one parenthesized group. A
                    // change closes the current group if it had one and lets the next atom open a
                    // new one. temp3 stays 0 after the last atom, so an open group is always
                    // closed.
                    if (cProp != temp3) {
                        makecis = true;
                        if (cProp > 0) {
                            atomFlag |= 64L;
                        }
                    } else {
                        makecis = false;
                    }
                    smilesOrder[i] = atomFlag;
                    i++;
                    continue;

                }

            }
            int thisC = atomSlot;
            nextSlot = findSmallestRankUnvisitedAtom(rank, visited, _origCtab[thisC]);

            // no unvisited neighbour: the same atom is examined again at the same position
            if (nextSlot == -1) {
                continue;
            }

            makecis = false;
            temp = asptr;

            //unvisited rings and closures
            if ((artial = findUnvisitedRing(thisC, nextSlot, visited, ringVisited, rank)) != -1) {
                // a double or triple ring bond is followed in the chain instead of being closed
                temp3 = ((_origBtab2[thisC * natoms + artial]) & 0xf);
                if (temp3 == 2 || temp3 == 3) {

                    disty = nextSlot;
                    nextSlot = artial;
                    artial = disty;
                }

                asptr = pushRings(thisC, artial, nextSlot,
                        asptr, ringstack, visited, ringVisited, rank);
            }

            // Each ring closure pushed above takes two stack entries, so this counts closures. The
            // atom is a branch point only if more than one unvisited neighbour is left for the
            // chain; for example, 3 neighbours with 1 closed by a ring leaves 2.
            temp2 = asptr - temp;
            temp2 = temp2 / 2;
            if (countUnvisitedNeighbors(_origCtab[thisC], visited) - temp2 > 1) {
                atomFlag |= 4L;
                stackedBranchpoints[bsptr++] = thisC;
            }

            //get rid of unnecessary ring closures
            asptr = removeRingClosure(ringstack, asptr, thisC, nextSlot);

            // The bond type is stored plus one, so 0 in these bits means no bond to the next atom.
            // A double bond (2) is stored as 3 << 7 = 384 and read back as 3 - 1 = 2 in
            // generateSmilesString.
            tmp = ((_origBtab2[thisC * natoms + nextSlot]) & 0xf) + 1;

            //setting bondtype

            tmp = tmp << 7;
            atomFlag |= tmp;

            atomSlot = nextSlot;
            smilesOrder[i] = atomFlag;
            i++;
        }
        atomSlot = removeSuperfluousRings(ringstack, asptr);
        // Ring closures are assigned only when every atom got a position.
        if (natoms == i) {
            closeRings(atomSlot, ringstack, smilesReverseOrder,
                    _origBtab2, at2dft, ringNumbers, smilesAtoms);
        }
        return i;
    }

    /**
     * Appends the SMILES or SMARTS text for the order in smilesAtoms, driven by the per-position
     * bits in atomFlags. stackedBranchpoints is used as a stack of SMILES positions and needs one
     * entry per open branch.
     */
    void generateSmilesString(int[] stackedBranchpoints, int[][] ringOrigins) throws MolExportException {
        int i;
        int ip1;
        int j;
        long flag;
        int bondType;
        int temp;
        int atno;
        boolean aromatic;
        int tst;
        int tmp;
        int tj;
        boolean wildcard;

        MoleculeGraph _molecule = molecule;
        boolean wrParity = this.wrparinfo;
        boolean wrDbs = this.wrdbsEnabled;

        int[] _smilesAtoms = smilesAtoms;
        int natoms = _smilesAtoms.length;
        String tempstr;
        int speciallysubstituted;
        int bsptr = 0;
        boolean valence_ok;

        MolAtom hac;
        int queryarom;
        int eztst;
        int stereoFlags;

        for (i = 0; i < natoms; i++) {
            temp = _smilesAtoms[i];
            hac = _molecule.getAtom(temp);
            atno = hac.getAtno();
            flag = atomFlags[i];

            //is it aromatic?
            aromatic = (flag & 0x01L) != 0;
            wildcard = isAnyType(hac) || (!querySmarts && atno == 136);

            queryarom = 0;
            int tsimphyd = hac.getImplicitHcount();

            // Component groups are SMARTS only, and SMILES export fails here.
            if ((flag & 0x20L) != 0) {
                if (!querySmarts) {
                    throwMolExportExceptionSMILES(_molecule);
                }
                stringBuffer.append('(');
            }


            if (this.simplestForm) {
                if (atno > 0) {
                    tempstr = MolAtom.symbolOf(atno);
                    if (aromatic) {
                        tempstr = tempstr.toLowerCase();
                    }
                    stringBuffer.append(tempstr);
                }

            } else {
                // Feature checks are skipped when forceQuerySmarts is set or strictness is 1 or
                // lower.
                if (!this.forceQuerySmarts && SMILES_strictness > 1) {
                    if (CxsmilesExport.hasNonSupportedCxsmartsAtomFeature(hac)) {
                        throwMolExportException(_molecule);
                    }
                    if (querySmarts) {
                        if (!cx && hasNonSupportedSmartsAtomFeature(hac)) {
                            throwMolExportExceptionSMARTS(_molecule);
                        }
                    } else {
                        if (cx) {
                            if (CxsmilesExport.hasNonSupportedCxsmilesAtomFeature(hac)) {
                                CxsmilesExport.throwMolExportExceptionSMILES(_molecule);
                            }
                        } else {
                            if (hasNonSupportedSmilesAtomFeature(hac)) {
                                throwMolExportExceptionSMILES(_molecule);
                            }
                        }
                    }
                }

                // valence_ok means the atom may go unbracketed, with its hydrogens implied.
                valence_ok = isOrganicSubsetLowestNormalValence(hac, querySmarts, flag)
                        && hac.getRadical() == 0;

                valence_ok = valence_ok && !hac.hasValenceError();

                // Unbracketed N and P are read with valence 3, or 5 with fewer than two implicit
                // H. S is read with valence 2, or 4 or 6 under the same H rule. Any other valence,
                // e.g. 4 for N, needs a bracket.
                if (!querySmarts && valence_ok && !aromatic &&
                        (atno == 7 || atno == 15 || atno == 16)) {
                    int valence = hac.getValence();
                    if (((atno == 15 || atno == 7) && valence != 3 &&
                            (valence != 5 || tsimphyd >= 2))
                            || (atno == 16 && valence != 2 && (valence != 4 || tsimphyd >= 2) &&
                            (valence != 6 || tsimphyd >= 2))) {
                        valence_ok = false;
                    }
                }

                tempstr = wildcard ?
                        (querySmarts ? "A" : "*") :
                        MolAtom.symbolOf(atno);


                queryarom = hac.getQueryAromaticity();
                if (aromatic && queryarom == 0) {
                    // Aromatic N, P, As or B with implicit H in SMILES is not lowercased
                    // unbracketed. valence_ok turns false, so the bracket form carries the H
                    // count.
                    if ((atno != 7 && atno != 15 &&
                            atno != 33
                            && atno != 5
                    ) ||
                            tsimphyd == 0 || querySmarts) {
                        if (atno == 128 || atno == 129) {
                            // Query atom types keep their aromaticity on the atom itself, and this
                            // changes the molecule.
                            hac.setQueryAromaticity(1);
                        } else {
                            if (wildcard) {
                                tempstr = (querySmarts ? "a" : "*"); // depends on query or export
                            } else if (SMILES_strictness > 1 && !MolAtom.isAromaticSMILESSubset(atno)) {
                                if (cx && atno == 5) {
                                    tempstr = tempstr.toLowerCase();
                                } else {
                                    if (querySmarts) {
                                        // For elements outside the aromatic SMILES subset, SMARTS
                                        // states aromaticity with &a and SMILES export fails.
                                        // Boron under CXSMILES is the exception and is simply
                                        // lowercased.
                                        tempstr = "[#" + String.valueOf(atno) + "&a]";
                                    } else {
                                        throw new MolExportException("The following atom cannot be aromatic according to the SMILES definition: " + tempstr);
                                    }
                                }
                            } else {
                                tempstr = tempstr.toLowerCase();
                            }
                        }
                    } else {
                        valence_ok = false;
                    }
                } else if (queryarom == 1) {
                    if (wildcard) {
                        tempstr = (querySmarts ? "a" : "*"); // depends on query or export
                    } else if (SMILES_strictness > 1 && !MolAtom.isAromaticSMILESSubset(atno)) {
                        if (querySmarts) {
                            tempstr = "[#" + String.valueOf(atno) + "&a]";
                        } else {
                            throw new MolExportException("The following atom cannot be aromatic according to the SMILES definition: " + tempstr);
                        }
                    } else {
                        tempstr = tempstr.toLowerCase();
                    }
                } else if (queryarom == 3) {
                    if (wildcard) {
                        tempstr = "*";
                    } else {
                        // The atomic number alone makes the query match both aromatic and
                        // aliphatic forms.
                        tempstr = "[#" + String.valueOf(atno) + "]";
                    }
                }

                /* write double bond stereo slashes */
                if (wrDbs) {
                    eztst = dbsActiveAtoms[i];
                    // Bits of dbsActiveAtoms: 1 means write a slash, 2 means '/' instead of '\',
                    // and 4 means append '?' (SMARTS only). A preceding '-' is replaced, so the
                    // single bond itself carries the direction.
                    if ((eztst & 1) != 0) {

                        j = stringBuffer.length();
                        if ((j - 1 > 0) && (stringBuffer.charAt(j - 1)) == '-') {
                            stringBuffer.setCharAt(j - 1, ((eztst & 2) != 0) ? '/' : '\\');
                        } else {
                            stringBuffer.append(((eztst & 2) != 0) ? '/' : '\\');
                        }
                        if ((eztst & 4) != 0) {
                            if (!querySmarts) {
                                throwMolExportExceptionSMILES(_molecule);
                            }
                            stringBuffer.append('?');
                        }
                    }
                }


                // Keeps the atom's own stereo flag bits. Tetrahedral and allene parity are added
                // only for non-aromatic atoms.
                stereoFlags = (hac.getFlags() & 0xffc0000);
                if (wrParity && !aromatic) {
                    stereoFlags |= tetrahedralMol2Smi(smilesAtoms[i], ringOrigins)
                                    | allenMol2Smi(smilesAtoms[i], ctab2smi, _molecule);
                }


                // Charge, mass number or stereo always force brackets.
                boolean bracketed = hac.getCharge() == 0 && hac.getMassno() == 0 && stereoFlags == 0 ? false
                        : true;

                // Query atom types, query strings and SMARTS properties other than "a" go through
                // getAtomSymbol.
                tj = (atno == 132 || atno == 133 || atno == 128 ||
                        atno == 129 || hac.getQuerystr() != null ||
                        hac.hasSMARTSPropsExcluding("a")) ?
                        1 : 0;
                boolean temp117b = valence_ok && !bracketed && tj == 0 &&
                        (atno <= 109 || wildcard);
                if (temp117b) {
                    stringBuffer.append(tempstr);

                } else if (atno == 134) {
                    // The R-group definitions are looked for on the parent's parent and, failing
                    // that, one level higher.
                    MoleculeGraph p_rlhac = hac.getParent();
                    RgMolecule prlm = null;
                    MoleculeGraph p_rlhac_parent = p_rlhac != null ? p_rlhac.getParent() : null;

                    if (p_rlhac_parent != null &&
                            p_rlhac_parent instanceof RgMolecule) {
                        prlm = (RgMolecule) p_rlhac_parent;
                    }

                    p_rlhac_parent = p_rlhac_parent != null ? p_rlhac_parent.getParent() : null;
                    if (prlm == null && p_rlhac_parent != null &&
                            p_rlhac_parent instanceof RgMolecule) {
                        prlm = (RgMolecule) p_rlhac_parent;
                    }

                    if (prlm == null) {
                        if (!querySmarts) {
                            stringBuffer.append("[*]");
                        } else {
                            stringBuffer.append("[$([#1,*])]");
                        }

                    } else {
                        int nrg = prlm.findRgroupIndex(hac.getRgroup());
                        int recurMemNr = 0;
                        if (nrg >= 0) {
                            recurMemNr = prlm.getRgroupMemberCount(nrg);
                        }
                        // Each member becomes a recursive SMARTS, so two members give
                        // [$(m1),$(m2)]. With no members the atom is written as any atom.
                        if (recurMemNr > 0) {
                            stringBuffer.append("[");
                            for (int q = 0; q < recurMemNr; q++) {
                                stringBuffer.append("$(");
                                if (forceQuerySmarts) {
                                    stringBuffer.append(prlm.getRgroupMember(nrg, q).
                                            toFormat("smarts:S"));
                                } else {
                                    stringBuffer.append(prlm.getRgroupMember(nrg, q).
                                            toFormat("smarts"));
                                }

                                if (q < recurMemNr - 1) {
                                    stringBuffer.append("),");
                                }
                            }
                            stringBuffer.append(")]");
                        } else {
                            if (!querySmarts) {
                                stringBuffer.append("[*]");
                            } else {
                                stringBuffer.append("[$([#1,*])]");
                            }
                        }
                    }
                } else if (atno == 130) {
                    // nothing is written for this atom type
                } else if (atno == 0) {
                    stringBuffer.append("[#0]");
                } else if (atno == 131 && !bracketed && tj == 0) {
                    stringBuffer.append(tempstr);
                } else {
                    if (querySmarts) {
                        stringBuffer.append(hac.getAtomSymbol(17, stereoFlags,
                                null, null));
                    } else {
                        stringBuffer.append(hac.getAtomSymbol(1 | (cx ? 64 : 0), stereoFlags, null, null));
                    }
                }
            }

            int[] _origBtab2 = origBtab2;
            BondTable btab = _molecule.getBondTable();
            // Ring references of this atom, last first. -1 marks an unused slot, and ringOrigins
            // holds the partner atom.
            for (int q = ringNumbers[temp].length - 1; q >= 0; q--) { //ring references
                int ringNumber = ringNumbers[temp][q];
                if (ringNumber == -1) {
                    continue;
                }
                j = ringOrigins[temp][q];
                int bond = _origBtab2[temp * natoms + j];
                tmp = bond & 0xf;

                // the atom may be a terminal aromatic, though its bond is not
                MolAtom tmactom = _molecule.getAtom(j);
                int qq = tmactom.getQueryAromaticity();
                String bondQString = _molecule.getBond(btab.getBondIndex(temp, j)).getQuerystr();
                // In SMARTS an aromatic bond to or from a dummy (131) is always written.
                boolean a1bond_is_single = ((querySmarts && tmp == 4 &&
                        (atno == 131 || tmactom.getAtno() == 131)));
                if (a1bond_is_single) {
                    appendBond(stringBuffer, bond, bondQString, querySmarts, false, _molecule);
                } else
                if ((tmp == 1 || tmp == 4 ||
                        (tmp == 6 &&
                                queryarom == 3 && qq == 3))) {
                    // A single ring-closure bond between two aromatic atoms must be written, since
                    // an implicit one would read as aromatic.
                    if (tmp == 1 &&
                            aromatic &&
                            ((atomFlags[ctab2smi[j]]) & 1L) != 0) {
                        stringBuffer.append('-');
                    } else {
                        // in double bond stereo mode slashes are written over ring closures too
                        if (wrDbs) {
                            eztst = dbsActiveRingAtomFlags[i][q];
                            if ((eztst & 1) != 0) {
                                stringBuffer.append(((eztst & 2) != 0) ? '/' : '\\');
                                if ((eztst & 4) != 0) {
                                    if (!querySmarts) {
                                        throwMolExportExceptionSMILES(_molecule);
                                    }
                                    stringBuffer.append('?');
                                }
                            }
                        }
                    }
                } else {
                    appendBond(stringBuffer, bond, bondQString, querySmarts, false, _molecule);
                }

                // Ring numbers from 10 up need the % prefix, e.g. %12.
                if (ringNumber >= 10) {
                    stringBuffer.append('%');
                }
                stringBuffer.append(ringNumber);
            }
            ip1 = i + 1;
            if (ip1 < natoms) {
                j = _smilesAtoms[ip1];
            } else {
                j = -1; //there's no more atom
            }

            // A stored 0 means no bond, which gives -1 here.
            bondType = (int) ((flag >> 7) & 0xf);
            bondType--;
            speciallysubstituted = 0;
            if ((flag & 0x08L) != 0) {
                stringBuffer.append(')');
                if (this.simplestForm) {
                    int len = stringBuffer.length();
                    // Drops an empty "()" pair.
                    if (stringBuffer.charAt(len - 2) == '(') {
                        stringBuffer.setLength(len - 2);
                    }
                }
                tst = stackedBranchpoints[bsptr - 1];
                // After a branch closes, a single bond between the aromatic branch point and the
                // next aromatic atom is written explicitly, as a slash when one is due.
                // speciallysubstituted then keeps it from being written a second time below.
                if (bondType == 1 &&
                        j != -1 &&
                        (flag & 0x04L) == 0 &&
                        (atomFlags[ip1] & atomFlags[tst] & 0x01L) != 0) {
                    if (wrDbs) {
                        eztst = dbsActiveAtoms[ip1];
                        if ((eztst & 1) != 0) {

                            stringBuffer.append(((eztst & 2) != 0) ? '/' : '\\');

                            if ((eztst & 4) != 0) {
                                if (!querySmarts) {
                                    throwMolExportExceptionSMILES(_molecule);
                                }
                                stringBuffer.append('?');
                            }
                        } else {
                            stringBuffer.append('-');
                        }
                    } else {
                        stringBuffer.append('-');
                    }
                    speciallysubstituted = 1;
                }
            }
            if ((flag & 0x40L) != 0) {
                if (!querySmarts) {
                    throwMolExportExceptionSMILES(_molecule);
                }
                stringBuffer.append(')');
            }

            if (j == -1) {
                break;
            }

            if ((flag & 0x10L) != 0) {
                stringBuffer.append('.');
            } else {

                if ((flag & 0x04L) != 0) {
                    stringBuffer.append('(');
                    if ((flag & 0x08L) == 0) {
                        // The branch point is pushed. If this atom also ends a branch, the outer
                        // branch point is pushed again, so the pop below still leaves it for its
                        // later branches.
                        stackedBranchpoints[bsptr++] = i;
                    } else {
                        stackedBranchpoints[bsptr] = stackedBranchpoints[bsptr - 1];
                        bsptr++;
                    }

                }

                // position of the atom the next bond starts from
                int from;
                // After a closed branch the next bond starts at the branch point, so its atom,
                // aromaticity and atomic number replace those of the current atom.
                if ((flag & 0x08L) != 0) {
                    from = (bsptr - 1) >= 0 ? stackedBranchpoints[bsptr - 1] : stackedBranchpoints[bsptr];
                    bsptr--;
                    temp = _smilesAtoms[from];
                    MolAtom origin = _molecule.getAtom(temp);
                    aromatic = (atomFlags[from] & 0x01L) != 0;
                    queryarom = origin.getQueryAromaticity();
                    atno = origin.getAtno();
                } else {
                    from = i;
                }
                tmp = _origBtab2[temp * natoms + j];
                tst = tmp & 0xf;
                String bondQString = _molecule.getBond(btab.getBondIndex(temp, j)).getQuerystr();
                hac = _molecule.getAtom(j); // hac is next atom
                boolean nextIsDummy = hac.getAtno() == 131;

                // aflag resolves query bond ambiguities next to a dummy atom
                boolean aflag = ((querySmarts && tst == 4 &&
                        ((atno == 131 || nextIsDummy))));

                if (aflag) {
                    appendBond(stringBuffer, tmp, bondQString, querySmarts, false, _molecule);
                } else {
                    boolean nextAromatic = (atomFlags[ip1] & 0x01L) != 0;

                    // terminal aromaticity of the next atom
                    int qjuery = hac.getQueryAromaticity();
                    int bondIndex = origBtab.getBondIndex(_smilesAtoms[from], j);
                    int smilesBond = smilesBondIdx[bondIndex];
                    // The ring bond flag comes from dbsActiveBonds bit 0x10 when slashes are on,
                    // and from ringbond otherwise.
                    boolean bino = this.wrdbsEnabled ? (dbsActiveBonds[smilesBond][0] & 0x10) != 0
                            : ringbond[bondIndex];

                    boolean dbs_virj = this.wrdbsEnabled && (dbsActiveAtoms[ip1] & 1) != 0;
                    // A plain single bond is left out when either end is not aromatic, a slash is
                    // due on the next atom, the bond was already written, or setTerminalAtomArom
                    // is on. In SMARTS between two plain dummies (131) it is still written.
                    // Between two aromatic atoms it is always written, and extra bits above the
                    // type always force it out.
                    if (tst == 1) {
                        if (tmp != 1) {
                            appendBond(stringBuffer, tmp, bondQString, querySmarts, setTerminalAtomArom, _molecule);
                        } else if ((!aromatic && (queryarom <= 0 || queryarom == 2))
                                || (!nextAromatic && (qjuery <= 0 || qjuery == 2))
                                || dbs_virj || speciallysubstituted != 0 || setTerminalAtomArom) {
                            if (querySmarts && atno == 131 && queryarom == 0 &&
                                    nextIsDummy && qjuery == 0) {
                                appendBond(stringBuffer, tmp, bondQString, querySmarts, false, _molecule);
                            }
                        } else {
                            appendBond(stringBuffer, tmp, bondQString, querySmarts, setTerminalAtomArom, _molecule);
                        }

                    } else if (tst == 4 && (!bino || !aromatic || !nextAromatic || tmp != 4)) {
                        // An aromatic bond is implied only when it is a ring bond between two
                        // aromatic atoms with no extra bits.
                        appendBond(stringBuffer, tmp, bondQString, querySmarts, false, _molecule);
                    } else if (tst == 6 && (tmp != 6 ||
                            (!aromatic && queryarom != 1 && queryarom != 3) ||
                            (!nextAromatic && qjuery != 1 && qjuery != 3))) {
                        // Type 6 is implied only when it is plain and both ends are aromatic or
                        // have query aromaticity 1 or 3.
                        appendBond(stringBuffer, tmp, bondQString, querySmarts, false, _molecule);
                    } else if (tst == 0 || tst == 2 || tst == 3 ||
                            tst == 5 || tst == 7) {
                        // These bond types are always written.
                        appendBond(stringBuffer, tmp, bondQString, querySmarts, false, _molecule);
                    }
                }
            }
        }
    }

}
