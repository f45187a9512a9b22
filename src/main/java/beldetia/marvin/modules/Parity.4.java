package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.util.ArrayTools;
import beldetia.util.BondTable;
import java.util.ArrayList;
import java.util.BitSet;

public final class Parity extends MarvinModule implements StereoConstants {
   private MoleculeGraph mol = null;
   private MoleculeGraph origmol = null;
   private int[] bondIndexToExpanded = null;
   private int[] atomIndexToExpanded = null;
   private long lastGrinvCC = 0L;
   private int[][] ctab = (int[][])null;
   private BondTable btab = null;
   int[] stereoInfo = null;
   private boolean[] isRingBond = null;
   private int[] grinv = null;
   private int[] parity0D = null;
   private double[] xyz = null;
   private int[] hydrogenInfo = null;
   private boolean[] isLP = null;
   private int[] parity3D = null;
   private MoleculeGraph arommol = null;
   private boolean stereocalculated = false;
   private boolean axchiralityCalculated = false;
   private int[] chirality = null;
   private int[] ringCount = null;
   private int[] atomInSmallestRing = null;
   private boolean useOnlyFirstAtom = true;

   private static int stereoCalculationTH(MoleculeGraph mol, int n, int lig0, int lig1, int lig2, int lig3, int rank0, int rank1, int rank2, int rank3, int[] bondParity, boolean check_wedge_in_ring) {
      MolAtom baseatom = mol.getAtom(n);
      // When lig3 is -1, the centre itself serves as the fourth point, so the vectors are measured
      // from the centre.
      MolAtom fourthAtom = lig3 == -1 ? baseatom : baseatom.getLigand(3);
      MolAtom ligand0 = baseatom.getLigand(0);
      MolAtom ligand1 = baseatom.getLigand(1);
      MolAtom ligand2 = baseatom.getLigand(2);
      double qx = fourthAtom.getX();
      double qy = fourthAtom.getY();
      double qz = fourthAtom.getZ();
      double l0x = ligand0.getX();
      double l0y = ligand0.getY();
      double l0z = ligand0.getZ();
      double l1x = ligand1.getX();
      double l1y = ligand1.getY();
      double l1z = ligand1.getZ();
      double l2x = ligand2.getX();
      double l2y = ligand2.getY();
      double l2z = ligand2.getZ();
      int dim = mol.getDim();
      int[] lbf = new int[4];
      int i = 0;

      while (i < 3) {
         lbf[i] = getBondFlag(baseatom.getBond(i), baseatom, check_wedge_in_ring);
         i++;
      }

      if (lig3 >= 0) {
         lbf[3] = getBondFlag(baseatom.getBond(3), baseatom, check_wedge_in_ring);
      } else {
         // -1 marks the absent fourth bond. It fails every "> 0" and flag test later on.
         lbf[3] = -1;
      }

      if (mol.getDim() == 2) {
         i = 0;

         while (i < 4) {
            if (lbf[i] == 48) {
               return 3;
            }

            i++;
         }
      }

      int vSign = determinantToParity(dim, n, lig0, lig1, lig2, lig3, rank0, rank1, rank2, rank3, lbf, l0x, l0y, l0z, l1x, l1y, l1z, l2x, l2y, l2z, qx, qy, qz, mol, bondParity, 1);
      return vSign;
   }

   private static int determinantToParity(int dim, int n, int lig0, int lig1, int lig2, int lig3, int rank0, int rank1, int rank2, int rank3, int[] lbf, double l0x, double l0y, double l0z, double l1x, double l1y, double l1z, double l2x, double l2y, double l2z, double qx, double qy, double qz, MoleculeGraph mol, int[] bondParity, int fixwedges) {
      int parity = 0;
      int paritySign = 0;
      // Bit 4 of the centre's flags is carried unchanged into the returned parity.
      int flag_of_n = mol.getAtom(n).getFlags() & 4;
      double v0x = l0x - qx;
      double v0y = l0y - qy;
      double v0z = l0z - qz;
      double v1x = l1x - qx;
      double v1y = l1y - qy;
      double v1z = l1z - qz;
      double v2x = l2x - qx;
      double v2y = l2y - qy;
      double v2z = l2z - qz;
      int wedgeparity = 0;
      int hashparity = 0;
      if (dim == 2) {
         // in 2D the z components are derived from the wedge and hash bond flags
         double P = 0.0;
         int lfwd = lbf[3];
         if (lig3 >= 0 && lfwd != 0) {
            if (lfwd == 16) {
               P = 1.0;
               ++wedgeparity;
            } else if (lfwd == 32) {
               P = -1.0;
               ++hashparity;
            } else {
               if (lfwd == 48) {
                  return 3;
               }

               P = 0.0;
            }
         }

         // In 2D, real z values are ignored. Each ligand's z is -P, moved by +1 for flag 16 and -1
         // for flag 32. Example: fourth ligand flag 16 and ligand 0 flag 32 give v0z = -2.
         v0z = -P;
         lfwd = lbf[0];
         if (lfwd != 0) {
            if (lfwd == 16) {
               v0z += 1.0;
               ++wedgeparity;
            } else if (lfwd == 32) {
               v0z -= 1.0;
               ++hashparity;
            } else if (lfwd == 48) {
               return 3;
            }
         }

         v1z = -P;
         lfwd = lbf[1];
         if (lfwd != 0) {
            if (lfwd == 16) {
               ++v1z;
               ++wedgeparity;
            } else if (lfwd == 32) {
               --v1z;
               ++hashparity;
            } else if (lfwd == 48) {
               return 3;
            }
         }

         v2z = -P;
         lfwd = lbf[2];
         if (lfwd != 0) {
            if (lfwd == 16) {
               ++v2z;
               ++wedgeparity;
            } else if (lfwd == 32) {
               --v2z;
               ++hashparity;
            } else if (lfwd == 48) {
               return 3;
            }
         }

         // With three ligands, two vectors may be collinear in 2D. In that case the pair's z is
         // set opposite to the third ligand's nonzero z so the determinant cannot vanish. Example:
         // v0=(1,0,0), v1=(-1,0,0), v2z=1 gives v0z=v1z=-1.
         if (fixwedges == 1 && lig3 < 0) {
            if (v2z != 0.0 && v0x * v1y == v0y * v1x && v0x * v1z == v0z * v1x) {
               v0z = -v2z;
               v1z = -v2z;
            } else if (v1z != 0.0 && v0x * v2y == v0y * v2x && v0x * v2z == v0z * v2x) {
               v0z = -v1z;
               v2z = -v1z;
            } else if (v0z != 0.0 && v1x * v2y == v1y * v2x && v1x * v2z == v1z * v2x) {
               v1z = -v0z;
               v2z = -v0z;
            }
         }

         if (wedgeparity == 0 && hashparity == 0) {
            return 3;
         }

         if (wedgeparity == 4 || hashparity == 4) {
            return 3;
         }

         // Mixed flags go to keepOneWedgeOnly. With three ligands this means any wedge together
         // with any hash. With four ligands it means more than one flag, unless three of them are
         // the same kind.
         if (fixwedges == 1) {
            if (lig3 < 0) {
               if (wedgeparity != 0 && hashparity != 0) {
                  return keepOneWedgeOnly(dim, n, lig0, lig1, lig2, lig3, rank0, rank1, rank2, rank3, lbf, l0x, l0y, l0z, l1x, l1y, l1z, l2x, l2y, l2z, qx, qy, P, mol, bondParity);
               }
            } else if (wedgeparity != 3 && hashparity != 3 && wedgeparity + hashparity > 1) {
               return keepOneWedgeOnly(dim, n, lig0, lig1, lig2, lig3, rank0, rank1, rank2, rank3, lbf, l0x, l0y, l0z, l1x, l1y, l1z, l2x, l2y, l2z, qx, qy, P, mol, bondParity);
            }
         }
      }

      // The geometric sign is combined with the rank permutation sign. A positive result gives 2
      // and a negative one gives 1, each ORed with bit 4 of the atom flags. A zero rank sign gives
      // 3.
      parity = determinantToParity(v0x, v0y, v0z, v1x, v1y, v1z, v2x, v2y, v2z, dim);
      if (parity == 3) {
         return 3;
      } else {
         paritySign = MolAtom.paritySign(rank0, rank1, rank2, rank3);
         if (parity < 0) {
            paritySign = -paritySign;
         }

         return paritySign > 0 ? (2 | flag_of_n) : (paritySign < 0 ? (1 | flag_of_n) : 3);
      }
   }

   static int determinantToParity(double l0x, double l0y, double l0z, double l1x, double l1y, double l1z, double l2x, double l2y, double l2z, int dim) {
      double n0x = l0y * l1z - l0z * l1y;
      double n0y = l0z * l1x - l0x * l1z;
      double n0z = l0x * l1y - l0y * l1x;
      double n1x = l0y * l2z - l0z * l2y;
      double n1y = l0z * l2x - l0x * l2z;
      double n1z = l0x * l2y - l0y * l2x;
      double l0_len = l0x * l0x + l0y * l0y + l0z * l0z;
      double l1_len = l1x * l1x + l1y * l1y + l1z * l1z;
      double l2_len = l2x * l2x + l2y * l2y + l2z * l2z;
      if (dim > 2) {
         double n0_len = n0x * n0x + n0y * n0y + n0z * n0z;
         double n1_len = n1x * n1x + n1y * n1y + n1z * n1z;
         n0_len = Math.sqrt(n0_len);
         n1_len = Math.sqrt(n1_len);
         double dx = n0x / n0_len - n1x / n1_len;
         double dy = n0y / n0_len - n1y / n1_len;
         double dz = n0z / n0_len - n1z / n1_len;
         double dhh = dx * dx + dy * dy + dz * dz;
         double diffLen = Math.sqrt(dhh);
         double diffFromTwo = Math.abs(diffLen - 2.0);
         if (diffLen < diffFromTwo) {
            dhh = diffLen;
         } else {
            dhh = diffFromTwo;
         }

         // the two plane normals are (anti)parallel: the ligands are coplanar
         if (dhh < 0.1) {
            return 3;
         }
      }

      double l2det = n0x * l2x + n0y * l2y + n0z * l2z;
      // The test is relative: |det| < 1e-8 * |l0| * |l1| * |l2|, so it does not depend on scale.
      // With unit vectors, any |det| below 1e-8 gives 3.
      if (l2det * l2det < 1.0E-16 * l0_len * l1_len * l2_len) {
         return 3;
      } else {
         return l2det > 0.0 ? 1 : -1;
      }
   }

   /**
    * Evaluates parity with each flagged bond kept alone. The result is used only if all of these
    * single-bond results agree. A single-flag call never re-enters here, which bounds the
    * recursion.
    */
   private static int keepOneWedgeOnly(int dim, int n, int lig0, int lig1, int lig2, int lig3, int rank0, int rank1, int rank2, int rank3, int[] lbf, double l0x, double l0y, double l0z, double l1x, double l1y, double l1z, double l2x, double l2y, double l2z, double qx, double qy, double qz, MoleculeGraph mol, int[] bondParity) {
      int[] nlbf = new int[4];
      int[] parx = new int[4];
      int pari = 0;
      if (lbf[0] > 0) {
         nlbf[0] = lbf[0];
         nlbf[3] = nlbf[2] = nlbf[1] = 0;
         parx[pari++] = determinantToParity(dim, n, lig0, lig1, lig2, lig3, rank0, rank1, rank2, rank3, nlbf, l0x, l0y, l0z, l1x, l1y, l1z, l2x, l2y, l2z, qx, qy, qz, mol, bondParity, 1);
      }

      if (lbf[1] > 0) {
         nlbf[1] = lbf[1];
         nlbf[3] = nlbf[2] = nlbf[0] = 0;
         parx[pari++] = determinantToParity(dim, n, lig0, lig1, lig2, lig3, rank0, rank1, rank2, rank3, nlbf, l0x, l0y, l0z, l1x, l1y, l1z, l2x, l2y, l2z, qx, qy, qz, mol, bondParity, 1);
      }

      if (lbf[2] > 0) {
         nlbf[2] = lbf[2];
         nlbf[3] = nlbf[1] = nlbf[0] = 0;
         parx[pari++] = determinantToParity(dim, n, lig0, lig1, lig2, lig3, rank0, rank1, rank2, rank3, nlbf, l0x, l0y, l0z, l1x, l1y, l1z, l2x, l2y, l2z, qx, qy, qz, mol, bondParity, 1);
      }

      if (lbf[3] > 0) {
         nlbf[3] = lbf[3];
         nlbf[2] = nlbf[1] = nlbf[0] = 0;
         parx[pari++] = determinantToParity(dim, n, lig0, lig1, lig2, lig3, rank0, rank1, rank2, rank3, nlbf, l0x, l0y, l0z, l1x, l1y, l1z, l2x, l2y, l2z, qx, qy, qz, mol, bondParity, 1);
      }

      int parity = allEquals(parx, pari) ? parx[0] : 3;
      // The retry drops flags on ligands with bondParity > 0, indexing bondParity by atom. It runs
      // only if some flag actually changed, so a repeated call with the same flags cannot happen.
      if (parity == 3 && bondParity != null && bondParity[n] > 1) {
         nlbf[0] = bondParity[lig0] > 0 ? 0 : lbf[0];
         nlbf[1] = bondParity[lig1] > 0 ? 0 : lbf[1];
         nlbf[2] = bondParity[lig2] > 0 ? 0 : lbf[2];
         nlbf[3] = lig3 < 0 ? lbf[3] : (bondParity[lig3] > 0 ? 0 : lbf[3]);
         if (nlbf[0] != lbf[0] || nlbf[1] != lbf[1] || nlbf[2] != lbf[2] || nlbf[3] != lbf[3]) {
            parity = determinantToParity(dim, n, lig0, lig1, lig2, lig3, rank0, rank1, rank2, rank3, nlbf, l0x, l0y, l0z, l1x, l1y, l1z, l2x, l2y, l2z, qx, qy, qz, mol, bondParity, 1);
         }
      }

      return parity;
   }

   /**
    * ligs must hold at least three entries. The result is true if any two of the first three, or
    * four, ligands share an invariant.
    */
   static boolean hasEqualGriv(int[] ligs, int[] grinv) {
      int g0 = grinv[ligs[0]];
      int g1 = grinv[ligs[1]];
      int g2 = grinv[ligs[2]];
      if (ligs.length == 4) {
         int g3 = grinv[ligs[3]];
         if (g0 == g3 || g1 == g3 || g2 == g3) {
            return true;
         }
      }

      return g0 == g1 || g0 == g2 || g1 == g2;
   }

   /**
    * True when at least three ligands share one invariant.
    */
   static boolean isDegenerateRingatom(int[] ligs, int[] grinv) {
      int g0 = grinv[ligs[0]];
      int g1 = grinv[ligs[1]];
      int g2 = grinv[ligs[2]];
      if (ligs.length == 4) {
         int g3 = grinv[ligs[3]];
         if (g0 == g3 && g1 == g3 || g0 == g3 && g2 == g3 || g1 == g3 && g2 == g3) {
            return true;
         }
      }

      return g0 == g1 && g0 == g2;
   }

   /**
    * Returns -1 if two ligands attached by non-ring bonds share an invariant. Otherwise it returns
    * one more than the number of equal-invariant pairs among ring-bonded ligands. A ring/non-ring
    * pair is never counted.
    */
   private static int equalGrinvinRing(int idx, int[] ligs, BondTable ctab, int[] grinv, boolean[] isRingBond) {
      int n = ligs.length;
      int equalGrinVinRing = 0;
      int i = 0;

      while (i < n) {
         int lig = ligs[i];
         int bondi = ctab.getBondIndex(idx, lig);
         int grilig = grinv[lig];
         if (isRingBond[bondi]) {
            for (int j = i + 1; j < n; ++j) {
               int lj = ligs[j];
               if (isRingBond[ctab.getBondIndex(idx, lj)] && grilig == grinv[lj]) {
                  ++equalGrinVinRing;
               }
            }
         } else {
            for (int j = i + 1; j < n; ++j) {
               int lj = ligs[j];
               if (!isRingBond[ctab.getBondIndex(idx, lj)] && grilig == grinv[lj]) {
                  return -1;
               }
            }
         }

         ++i;
      }

      return equalGrinVinRing + 1;
   }

   private void reset() {
      this.mol = null;
      this.xyz = null;
      this.grinv = null;
      this.stereoInfo = null;
      this.parity0D = null;
      this.parity3D = null;
      this.chirality = null;
      this.ctab = (int[][])null;
      this.btab = null;
      this.stereocalculated = false;
      this.axchiralityCalculated = false;
      this.arommol = null;
      this.ringCount = null;
   }

   private void initMolecule(MoleculeGraph origmol) {
      this.reset();
      this.origmol = origmol;
      int dim = origmol.getDim();
      this.bondIndexToExpanded = new int[origmol.getBondCount()];
      this.atomIndexToExpanded = new int[origmol.getAtomCount()];
      this.mol = expandSgroup(origmol, this.bondIndexToExpanded, this.atomIndexToExpanded);
      int n = this.mol.getAtomCount();
      int m = this.mol.getBondCount();
      this.ctab = this.mol.getCtab();
      this.btab = this.mol.getBondTable();
      this.ringCount = new int[n];
      this.isRingBond = new boolean[m];
      this.atomInSmallestRing = new int[n];
      this.hydrogenInfo = new int[n];
      this.stereoInfo = new int[n];
      int[] allenes;
      // Fewer than four atoms cannot hold a centre with three ligands. parity0D stays all zero and
      // grinv stays null in that case. lastGrinvCC is recorded in both branches.
      if (n < 4) {
         if (dim == 0) {
            this.parity0D = new int[n];
         }

         this.lastGrinvCC = this.origmol.getGrinvCC();
      } else {
         int[] lbf = new int[n];
         if (dim == 0) {
            for(int i = 0; i < n; ++i) {
               // For 0D input, lbf holds the atom's low three flag bits, not bond flags.
               lbf[i] = this.mol.getAtom(i).getFlags() & 7;
            }

            this.parity0D = new int[n];
         }

         allenes = new int[m];
         ArrayList<BitSet> fragments = new ArrayList();
         calculateRingCount(this.mol, this.ringCount, this.isRingBond, this.atomInSmallestRing, fragments);
         this.grinv = new int[n];
         this.mol.getGrinv(this.grinv, 3);
         if (dim != 0) {
            this.isLP = new boolean[n];
            // xyz packs three coordinates per atom (n + 2n). Example: with n=5 it has 15 slots,
            // and atom i starts at 3i.
            this.xyz = new double[n + (n << 1)];
            this.parity3D = new int[n];
         }

         this.chirality = new int[n];
         int[] isAlleneCenter = new int[n];

         for(int i = 0; i < n; ++i) {
            MolAtom atom = this.mol.getAtom(i);
            int aNo = atom.getAtno();
            int nHyd = 1;
            int[] ligs = this.ctab[i];
            int nb = ligs.length;
            int nhComp = 0;
            int nDoubleBond = 0;

            for(int j = 0; j < nb; ++j) {
               MolAtom lig = this.mol.getAtom(ligs[j]);
               // Only hydrogens with mass number 0 count. Together with implicit H, at most one
               // hydrogen is allowed.
               if (lig.getAtno() == 1 && lig.getMassno() == 0) {
                  ++nhComp;
               }

               MolBond bond = atom.getBond(j);
               if (aNo == 6 && bond.getType() == 2 && lig.getAtno() == 6) {
                  ++nDoubleBond;
               }
            }

            // A carbon with two neighbours, both joined by C=C double bonds, is an allene centre
            // and skips the tetrahedral test.
            if (nDoubleBond == 2 && nb == 2) {
               isAlleneCenter[i] = 1;
            } else {
               int isp = atom.getImplicitHcount();
               // Three-coordinate S and P count a lone pair as their fourth position.
               int lp = (aNo == 16 || aNo == 15) && ligs.length == 3 ? 1 : 0;
               boolean isStereo = false;
               isStereo = isp + nhComp < 2 && nb + isp + lp == 4;
               isStereo = isStereo && bondConditionForParity(atom);
               if (aNo == 7) {
                  // Nitrogen can become stereo through checkFixedN even when the general test
                  // fails.
                  isStereo |= checkFixedN(atom, i, this.btab, this.ctab, this.ringCount, this.isRingBond, this.atomInSmallestRing, allenes);
               }

               if (isStereo) {
                  this.stereoInfo[i] |= isStereo ? 9 : 0;
                  int rc = this.ringCount[i];
                  if (rc != 0) {
                     this.stereoInfo[i] |= 64;
                     // Ring atoms in more than two rings whose ligands are three-fold equivalent
                     // lose all stereo bits.
                     if (rc > 2 && isDegenerateRingatom(ligs, this.grinv)) {
                        this.stereoInfo[i] = 0;
                        continue;
                     }
                  }

                  if (hasEqualGriv(ligs, this.grinv)) {
                     this.stereoInfo[i] |= 16;
                  } else {
                     this.stereoInfo[i] |= 4;
                  }

                  if (dim == 0) {
                     if ((atom.getFlags() & 7) != 0) {
                        this.stereoInfo[i] |= 512;
                     }
                  } else if (dim == 2) {
                     if (this.useOnlyFirstAtom) {
                        if (hasWedge(atom)) {
                           // 544 sets bits 512 and 32. Bit 32 later decides whether a 2D parity is
                           // computed or left as 3.
                           this.stereoInfo[i] |= 544;
                        }
                     } else if (atom.hasWedgedBond()) {
                        this.stereoInfo[i] |= 544;
                     }
                  } else {
                     this.stereoInfo[i] |= 512;
                  }
               }
            }
         }

         // The order matters here. checkTopographicRingAtoms only considers atoms without bit 8,
         // so it must run after checkTopographicTHAtoms has pruned that bit. It can then restore
         // bit 8 through 136.
         setSpiroAtoms(this.stereoInfo, fragments);
         assignAlleneParity(this.ctab, this.stereoInfo, isAlleneCenter, this.grinv);
         checkTopographicTHAtoms(this.stereoInfo, this.grinv, this.ctab);
         checkTopographicRingAtoms(this.stereoInfo, this.grinv, this.ctab, this.btab, this.isRingBond);

         for(int i = 0; i < n; ++i) {
            MolAtom atom = this.mol.getAtom(i);
            boolean hasChir = (this.stereoInfo[i] & 8) > 0 || (this.stereoInfo[i] & 2048) > 0;
            boolean is2Pair = (this.stereoInfo[i] & 3) == 2;
            if (dim == 0) {
               int f = lbf[i];
               // A stereo atom with no flag bits gets 3. Non-stereo atoms get 0.
               this.parity0D[i] = hasChir || is2Pair ? (f == 0 ? 3 : f) : 0;
            } else {
               this.hydrogenInfo[i] |= isHydrogen(atom) ? 65536 : 0;
               this.isLP[i] = atom.getAtno() == 130;
               if (!hasChir) {
                  this.stereoInfo[i] &= -33;
               }

               int i3 = (i << 1) + i;
               this.xyz[i3] = atom.getX();
               this.xyz[i3 + 1] = atom.getY();
               this.xyz[i3 + 2] = atom.getZ();
            }
         }

         if (dim != 0) {
            boolean isDIM3 = dim == 3;
            int parity = 0;

            for(int ii = 0; ii < n; ++ii) {
               int p = this.stereoInfo[ii] & 3;
               boolean hasChir = (this.stereoInfo[ii] & 8) > 0 || (this.stereoInfo[ii] & 2048) > 0;
               // In 3D, a parity of 0 is stored as 3. In 2D, only atoms carrying bit 32 are
               // computed.
               if (p == 1 && hasChir) {
                  if (isDIM3) {
                     parity = parity3D(ii);
                     this.parity3D[ii] = parity == 0 ? 3 : parity;
                  } else if ((this.stereoInfo[ii] & 32) > 0) {
                     this.parity3D[ii] = parity3D(ii);
                  } else {
                     this.parity3D[ii] = 3;
                  }
               } else if (p == 2) {
                  parity = parity3D(ii);
                  this.parity3D[ii] = parity == 0 ? 3 : parity;
               }
            }
         }

         // Stored so that a later change in origmol's grinvCC can be detected.
         this.lastGrinvCC = this.origmol.getGrinvCC();
      }

   }

   /**
    * Changes mol in place. Every bond of a four-bonded atom becomes type 1, including that bond as
    * seen from the neighbour.
    */
   static void replaceDoubleBondsForTH(MoleculeGraph mol) {
      int n = mol.getAtomCount();

      for(int i = 0; i < n; ++i) {
         MolAtom atom = mol.getAtom(i);
         int nbonds = atom.getBondCount();
         if (nbonds == 4) {
            for(int j = nbonds - 1; j >= 0; --j) {
               MolBond bond = atom.getBond(j);
               if (bond.getType() > 1) {
                  bond.setType(1);
               }
            }
         }
      }

   }

   /**
    * Repeats until no atom loses bit 8. It always ends, because bit 8 is only ever cleared here.
    * Each pass starts again from grinv, not from the previous ranks.
    */
   private static void checkTopographicTHAtoms(int[] stereoInfo, int[] grinv, int[][] ctab) {
      int n = stereoInfo.length;
      int[] propagatedGriv = new int[n];
      int[] index = new int[n];

      boolean changed;
      do {
         changed = false;

         int local;
         for(int i = 0; i < n; ++i) {
            index[i] = i;
            // Multiplying by n leaves room below the next distinct value for offsets of at most
            // n-1. Example: n=5, invariants 2 and 3 become 10 and 15, and a run starting at 10 can
            // grow only to 14.
            propagatedGriv[i] = grinv[i] * n;
         }

         ArrayTools.sortDescending(propagatedGriv, index);

         // equal invariants following a stereo atom get increasing offsets
         for(int i = 0; i < n; ) {
            int idx = index[i];
            local = 1;
            int grvi = propagatedGriv[i];
            boolean flag = (stereoInfo[idx] & 8) > 0 && (stereoInfo[idx] & 512) == 0;
            ++i;

            // Offsets start only after the first atom in a run that has bit 8 and lacks bit 512.
            // If the first atom does not qualify, the next equal atom is tested in its place.
            for(; i < n && flag && grvi == propagatedGriv[i]; ++i) {
               propagatedGriv[i] += local++;
            }
         }

         long[] longGriv = new long[n];

         // propagatedGriv is in sorted order at this point. index maps it back to atom order,
         // which is what hasEqualGriv reads through ctab.
         for(int i = 0; i < n; ++i) {
            longGriv[index[i]] = (long)propagatedGriv[i];
         }

         GraphInvariants.makeRanks(ctab, longGriv, propagatedGriv, true);

         for(int i = 0; i < n; ++i) {
            boolean hasTH = (stereoInfo[i] & 8) > 0;
            if (hasTH && hasEqualGriv(ctab[i], propagatedGriv)) {
               stereoInfo[i] &= -9;
               changed = true;
            }
         }
      } while(changed);

   }

   private static void checkTopographicRingAtoms(int[] stereoInfo, int[] grinv, int[][] ctab, BondTable btab, boolean[] isRingBond) {
      int n = stereoInfo.length;

      int i;
      for(i = 0; i < n; ++i) {
         int si = stereoInfo[i];
         // A value of 2 means exactly one pair of ring-bonded neighbours shares an invariant, and
         // no two non-ring neighbours do.
         if ((si & 64) != 0 && (si & 1) != 0 && (si & 8) == 0 && equalGrinvinRing(i, ctab[i], btab, grinv, isRingBond) == 2) {
            stereoInfo[i] |= 136;
         }
      }

      for(i = 0; i < n; ++i) {
         int si = stereoInfo[i];
         if ((si & 64) != 0 && (si & 128) != 0 && (si & 256) == 0) {
            hasFacingChiralNode(i, ctab, btab, grinv, isRingBond, stereoInfo);
         }

         // Bit 256 is cleared as the loop passes. It never survives this method, and an atom whose
         // bit 256 is set before the loop reaches it is skipped.
         stereoInfo[i] &= -257;
      }

   }
}
