package beldetia.marvin.modules;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.util.BondTable;
import beldetia.util.IntVector;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.BitSet;

/**
 * Lays out 2D coordinates from internal angles between bonds. Atom z values are compared against
 * 0, 1, 2 and 3 and act as state markers, not as a third coordinate.
 */
public class Clean2D extends MarvinModule implements StereoConstants {

  private long timeLimit = 10000L;

  private static int Error = 0;


  /**
   * Places atoms left over after the main layout. Tag 0x20 atoms are placed first, each from a
   * neighbour without 0x20. Lone atoms with tag 0x10 come second. Only atoms whose z is still 0
   * are touched.
   */
  static void fixIntAngForRestAtoms(MoleculeGraph molecule, int[] vertextags,
    int[][] vneis, BondTable btab, double[][] intAngles, int[] atomdptr,
    int debugLevel) {

    int maxatoms = molecule.getAtomCount();

    if (debugLevel > 2) {
      System.err.println("Fix Rest Atoms");
    }

    for (int i = maxatoms - 1; i >= 0; i--) {
      if ((vertextags[i] & 0x20) != 0) {
        if (molecule.getAtom(i).getZ() == 0.) {
          int fhatfix = atomdptr[i] & 0xffff;
          int fromidx = getOneAtomNotType(0x20, vneis[i], vertextags);

          if (fromidx >= 0) {
            setIntAng(i, fromidx, -1, molecule, intAngles, vneis, btab,
              atomdptr, vertextags, fhatfix, true, debugLevel);
            if (debugLevel > 4) {
              System.err.println("Fix SMALLFRAG " + (i + 1) + " from atom " +
                (fromidx + 1));
            }
          }
        }
      }
    }

    /* Lone atoms */

    for (int i = maxatoms - 1; i >= 0; i--) {
      MolAtom matom = molecule.getAtom(i);

      if ((vertextags[i] & 0x10) != 0)  {

        if (matom.getZ() == 0.) {

          int fhatfix = -1;
          int[] neis = vneis[i];

          // The scan runs backwards and overwrites, so it ends on the first neighbour in vneis
          // order that lacks tag 0x4. If no neighbour qualifies, fhatfix stays -1.
          for (int ii = neis.length - 1; ii >= 0; ii--) {
            int ni = neis[ii];

            if ((vertextags[ni] & 0x4) == 0) {
              fhatfix = ni;
            }
          }

          boolean direction = true;

          if (fhatfix >= 0) {
            // Picks a neighbour of fhatfix other than i. The angle between that bond and the bond
            // to i chooses the side i is placed on.
            int oneneiofi = vneis[fhatfix][0] == i ? vneis[fhatfix][1] :
              vneis[fhatfix][0];
            double cv = intAngles[btab.getBondIndex(fhatfix, i)][
              btab.getBondIndex(fhatfix, oneneiofi)];

            direction = convertToPos(cv) > Math.PI;
          }

          if (debugLevel > 4) {
            System.err.println("Fix LONEATOM " + (i + 1) + " from atom " +
              (fhatfix + 1));
          }
          setIntAng(i, fhatfix, -1, molecule, intAngles, vneis, btab, atomdptr,
            vertextags, -1, direction, debugLevel);
        }
      }
    }
  }


  static boolean generateCoordinates(MoleculeGraph molecule, int[] vertextags,
   int[][] vneis, BondTable btab, double[][] intAngles, int[] atomdptr,
   boolean sameFixed, int mxlimit, int backTrLimit, PartialOptimization opt,
   long starttime, long currTim, long lastTim, long timeLimitpar,
   double bigcollisiondistanceup, int[][] justCppapbfromG,
   int[][] justCppbpafromG, int debugLevel) {

    // A zero backtrack limit skips the search entirely. Angles are applied once, and the call
    // always reports success.
    if (backTrLimit == 0) {
      fixInternalAngles(molecule, intAngles, vertextags, atomdptr,vneis, btab,
        sameFixed);
      return true;
    } else {

      // calculate Coordinates by backtracking method.

      FileOutputStream fos = null;

      if (debugLevel > 3) {
        try {
          fos = new FileOutputStream("save.sdf");
        } catch (IOException e) { }
      }

      int maxatoms = molecule.getAtomCount();
      // Two slots per atom (x, y), in the layout restoreRingCoordinates reads.
      double[] saveCoordinates = new double[maxatoms * 2];

      saveCoordinates(molecule, saveCoordinates);

      // fix the start system or the already fixed systems,
      // depending on sameFixed.

      boolean postprocess = true;

      if (!sameFixed) {
        fixStartSystem(molecule, vertextags, atomdptr, intAngles, vneis, btab,
          debugLevel);
      } else   {
        fixFixedSystems(molecule, vertextags, atomdptr, vneis);
      }

      int bonds = molecule.getBondCount();
      double[][] actIntAngles = new double[bonds][bonds];

      if (debugLevel > 3) {
        System.err.println("    Saving the molecule to save.sdf ");
        saveMoleculeToFile(molecule, atomdptr, fos, "Initial system");
      }
      IntVector startIndexes = new IntVector();

      locateNonfixedLigand(startIndexes, backTrLimit, molecule, vneis,
        vertextags, atomdptr, sameFixed);

      if (debugLevel > 4) {
        System.err.println(" startIndexes: ");
        for (int i = 0; i < startIndexes.size(); i++) {
          System.err.println("     fixed: " + (startIndexes.get(i) + 1));
        }
      }

      int result = 1;
      int[] params = new int[7];

      // mxm[0][0]: smallest distance summ, mxm[1]: best coordinates
      double[][] mxm = {new double[1], null};

      double[][] Summm = new double[bonds][bonds];

      // Repeats until a backtrack pass returns 0. The codes are 0 success, 1 collision, 3 failure,
      // 4 step limit and 5 bt limit. Only 3, or the time limit after a 1 or 4, ends the loop with
      // false.
      while (result != 0) {

        //copy actual angles

        copy(intAngles, actIntAngles);

        if (debugLevel > 1) {
          System.err.println("GenerateCoordinatesBT ");
        }

        params[0] = 0;
        params[1] = 0;
        params[2] = mxlimit;
        params[3] = backTrLimit;
        params[4] = 0;
        params[5] = 1;
        params[6] = 0;

        result = generateCoordinatesBackTrack(startIndexes, 0, molecule,
          vertextags, vneis, btab, actIntAngles, atomdptr,
          sameFixed, debugLevel, fos, params, new BitSet(maxatoms),
          bigcollisiondistanceup);

        if (debugLevel > 2) {
          System.err.println(result == 0 ? "success" : result == 4 ?
            "step limit" : result == 5 ? "bt limit" : result == 1 ?
              "collision" : result == 3 ? "failure" : " valami mas");
        }

        if (result == 3)  {
          return false;
        }

        if ((result == 4) || (result == 1)) {

          if (timeLimit(starttime, currTim, lastTim, timeLimitpar)) {
            return false;
          }

          // The first post-process restores every tag 0x1 atom. Later ones skip atoms with tag
          // 0x800 or z = 2, so positions fixed by earlier post-processing survive.
          if (postprocess) {
            if (debugLevel > 2) {
              System.err.println("Restore all coordinates");
            }

            restoreRingCoordinates(molecule, vertextags, saveCoordinates,
              true);
            postprocess = false;
          } else {
            if (debugLevel > 2) {
              System.err.println("Restore unfixed ring coordinates");
            }
            restoreRingCoordinates(molecule, vertextags, saveCoordinates,
              false);
          }

          if (debugLevel > 1) {
            System.err.println("POSTPROCESS until level " + params[4] +
                               " collision found at level " + params[1]);

            if (debugLevel > 3) {
              saveMoleculeToFile(molecule, atomdptr, fos, "PostProcess start");
            }
          }

          // getBestCoordinates changes the actual coordinates and stores
          // the best arrangement in mxm

          mxm[0][0] = Double.MAX_VALUE;

          params[0] = 0; // startlevel
          // The enumeration depth becomes the level the backtrack pass reached (params[4]).
          // params[3] is left unchanged and serves as mxsumm.
          params[2] = params[4]; // mxlimit
          params[5] = 1;
          params[1] = 0;
          params[4] = 0; // backtr limit

          copy(intAngles, actIntAngles);

          getBestCoordinates(startIndexes, 0, molecule, vertextags, vneis, btab,
           actIntAngles, atomdptr, params, mxm, Summm, sameFixed, debugLevel,
           fos);

          // apply the best arrangement
          double[] bestcoordsptr = mxm[1];
          int nmbOfFixedAtoms = 0;

          for (int i = 0; i < maxatoms; i++)  {

            // mxm[1] stays null only while no arrangement has ever been stored. In that case
            // nothing is copied and the fixed count stays 0.
            if (bestcoordsptr != null) {

              int itimes3 = 3 * i;
              MolAtom matom = molecule.getAtom(i);

              // copy as fix
              if ((bestcoordsptr[itimes3 + 2] == 2) ||
                (bestcoordsptr[itimes3 + 2] == 3))  {

                matom.setX(bestcoordsptr[itimes3]);
                matom.setY(bestcoordsptr[itimes3 + 1]);

                matom.setZ(bestcoordsptr[itimes3 + 2] == 3 ? 0. : 2.);
              }

              if (bestcoordsptr[itimes3 + 2] == 2) {
                nmbOfFixedAtoms++;
              }
            }
          }

          if (debugLevel > 3) {
            System.err.println("mol saved: BestCoord");
            saveMoleculeToFile(molecule, atomdptr, fos, "BestCoord");
          }

          // Summm holds the angles saved together with the best coordinates. They replace the
          // current angles before post-processing.
          copy(Summm, intAngles);

          if (!postProcess(molecule, vertextags, atomdptr, justCppapbfromG,
            justCppbpafromG, vneis, btab, intAngles, nmbOfFixedAtoms, opt,
            debugLevel, fos)) {
            return false;
          }

          generateInternalAngleForFixedLigands(molecule, vneis, btab,
            intAngles);

          params[2] = mxlimit; // mxlimit;

          copy(intAngles, actIntAngles);

          saveCoordinates(molecule, saveCoordinates);

          if (debugLevel > 3) {
            System.err.println("mol saved: after PostProcess ");
            saveMoleculeToFile(molecule, atomdptr, fos, "after PostProcess");
          }
        } // if (result==4) || (result == 1)

        // Angles changed by the backtrack pass become the current ones for the next round.
        copy(actIntAngles, intAngles);

        startIndexes.removeAllElements();

        locateNonfixedLigand(startIndexes, backTrLimit, molecule, vneis,
          vertextags, atomdptr, sameFixed);

        // repeat until the backtrack succeeds
      }

      if (debugLevel > 3 && fos != null) {
        try {
          fos.close();
        } catch (IOException e) { }
      }
    } // if backtrLimit != 0

    return true;
  }

  /*
     Sets the coordinates from the internal angles without backtracking.
   */
  static void fixInternalAngles(MoleculeGraph molecule, double[][] intAngles,
    int[] vertextags, int[] atomdptr, int[][] vneis, BondTable btab,
    boolean sameFixed) {


    // fix the start system or the already fixed systems,
    // depending on sameFixed.

    if (!sameFixed) {

      fixStartSystem(molecule, vertextags, atomdptr, intAngles, vneis, btab, 0);
    } else  {
      fixFixedSystems(molecule, vertextags, atomdptr, vneis);
    }

    IntVector startIndexes = new IntVector();
    int unligcoord;

    // Repeats until no nonfixed ligand is found. Each pass places the ligands around every start
    // atom found.
    do {
      locateNonfixedLigand(startIndexes, 10000, molecule, vneis, vertextags,
        atomdptr, sameFixed);

      unligcoord = startIndexes.size();

      for (int i = 0; i < startIndexes.size(); i++) {
        int fixedatnr = startIndexes.get(i);
        int fromidx = getOneFixedAtom(fixedatnr, vneis[fixedatnr], molecule);

        setCoordsFromIntangRecursively(fixedatnr, fromidx, -1, vneis, btab,
          intAngles, atomdptr, vertextags, molecule, null, false, 0);
      }

      startIndexes.removeAllElements();
    }
    while ((unligcoord > 0));

  }

  /*
     Restore unfixed ring coordinates
   */
  static void restoreRingCoordinates(MoleculeGraph molecule, int[] vertextags,
    double[] saveCoordinates, boolean restoreFixedToo) {

    int maxatoms = molecule.getAtomCount();

    for (int i = 0; i < maxatoms; i++) {
      int itimes2 = 2 * i;
      MolAtom matom = molecule.getAtom(i);
      int ivtags = vertextags[i];

      if ((ivtags & 0x1) != 0) {

        // Only tag 0x1 atoms are restored. Unless restoreFixedToo is set, atoms with tag 0x800 or
        // z = 2 are kept.
        if (restoreFixedToo ||
            ((ivtags & 0x800) == 0 && matom.getZ() != 2.)) {

          matom.setX(saveCoordinates[itimes2]);
          matom.setY(saveCoordinates[itimes2 + 1]);
        }
      }
    }
  }

  /**
   * Exhaustively tries every angle variant at every start atom and keeps the arrangement with the
   * smallest distance sum (mxm). New start ligands are searched only until params[0] reaches
   * params[2].
   */
  static void getBestCoordinates(IntVector startIndexes, int level,
   MoleculeGraph molecule, int[] vertextags, int[][] vneis, BondTable btab,
   double[][] intAngles, int[] atomdptr, int[] params, double[][] mxm,
   double[][] actSummm, boolean sameFixed, int debugLevel,
   FileOutputStream fos) {

    /*
       params[0] --> startlevel
       params[1] --> summary
       params[2] --> mxlimit
       params[3] --> mxsumm
       params[4] --> backtrlimit
       params[5] --> actstep
       params[6] --> not used here
     */
    int maxatoms = molecule.getAtomCount();
    int startlevel = params[0];
    int mxlimit = params[2];
    int mxsumm = params[3];
    int fixedAtNr = startIndexes.get(level);
    int[] fixedAtomNeis = vneis[fixedAtNr];
    int fromidx = getOneFixedAtom(fixedAtNr, fixedAtomNeis, molecule);

    if (fromidx < 0) {
      System.err.println(" no fixed atom found for " + (fixedAtNr + 1));
    }

    // One more than the number of alternatives, so each atom gets at least one arrangement.
    int possibilities = getNumberOfPossibilities(
      fixedAtNr, vertextags, atomdptr, fixedAtomNeis, molecule, sameFixed) + 1;
    boolean lastLevel = level == startIndexes.size() - 1;
    BitSet[] inNeiGrph = new BitSet[1];

    Object arg = null;

    for (int i = 0; i < possibilities; i++) {

      if (i > 0) {
        params[5]++;
      }

      // The first variant records the placed atoms. Later variants reuse that set.
      if (inNeiGrph[0] == null) {

        inNeiGrph[0] = new BitSet(maxatoms);

        setCoordinatesForLigands(fixedAtNr, fromidx, inNeiGrph[0],
          new BitSet(molecule.getBondCount()), atomdptr, vneis, btab, intAngles,
          vertextags, molecule, debugLevel);

      } else {
        setCoordinatesForLigands(fixedAtNr, fromidx, null,null,
          atomdptr, vneis,btab, intAngles, vertextags, molecule, debugLevel);
      }

      if (!lastLevel) {
        getBestCoordinates(startIndexes, level + 1, molecule, vertextags, vneis,
          btab, intAngles, atomdptr, params, mxm, actSummm, sameFixed,
          debugLevel, fos);
      } else {

        if (startlevel == mxlimit) {
          storeCoordinates(molecule, intAngles, mxm, actSummm, vneis,
            vertextags, atomdptr, debugLevel, fos, params[5]);
        } else {

          IntVector newStartIndexes = new IntVector();
          locateNonfixedLigand(newStartIndexes, mxsumm, molecule, vneis,
            vertextags, atomdptr, sameFixed);

          if (newStartIndexes.size() > 0) {
            // Raised only for the nested search and lowered afterwards, so the level is restored
            // once it returns.
            params[0]++;

            getBestCoordinates(newStartIndexes, 0, molecule, vertextags, vneis,
              btab, intAngles, atomdptr, params, mxm, actSummm, sameFixed,
              debugLevel, fos);

            params[0]--;
          } else {
            storeCoordinates(molecule, intAngles, mxm, actSummm, vneis,
              vertextags, atomdptr, debugLevel, fos, params[5]);
          }
        }
      }

      setFragmentTo(1., inNeiGrph[0], molecule);

      // The angle is changed between variants but not after the last, so variant i runs after i
      // changes.
      if (i < possibilities - 1) {
        changeInternalAngleAtFixed(fixedAtNr, vertextags, atomdptr, intAngles,
          vneis, btab, molecule, debugLevel);
      }
    }
  }

  /*
     Compute the distance summ and store the arrangement with the minimum.
     In the stored copy, the atoms of ring systems that have a colliding
     nonfixed atom get z = 3.
   */
  static void storeCoordinates(MoleculeGraph molecule, double[][] intAngles,
    double[][] mxm, double[][] actSummm, int[][] vneis, int[] vertextags,
    int[] atomdptr, int debugLevel, FileOutputStream fos,
    int lastIterationSmallest) {

    double summary;

    summary = getDistanceSqSumms(molecule, vertextags);

    int maxatoms = molecule.getAtomCount();
    // Collects every atom whose low 16 bits of atomdptr match a colliding ring atom that has a
    // nonfixed ring neighbour.
    BitSet
    setzto3 = new BitSet(maxatoms);

    for (int ii = 0; ii < maxatoms; ii++) {
      MolAtom matom = molecule.getAtom(ii);

      if (matom.getZ() == 2.) {  // colliding atom

        int fhatfix = atomdptr[ii] & 0xffff;

        // An atom already collected belongs to a system already handled.
        if (!setzto3.get(ii)) {
          boolean setz = ((vertextags[ii] & 0x1) != 0) &&
            hasNonfixedRingAtom(ii, fhatfix, vneis[ii], vertextags, atomdptr,
            molecule);

          if (setz) {
            for (int iii = 0; iii < maxatoms; iii++) {
              if ((atomdptr[iii] & 0xffff) == fhatfix) {
                setzto3.set(iii);
              }
            }

            /* grep all atoms with this atomdptr
               and Set z to 3
             */
          }
        }
      }
    }


    /* Choosing the arrangement with the
     * minimal distance summ */

    double[] copy;

    // Strict comparison, so on a tie the earlier arrangement is kept.
    if (summary < mxm[0][0]) {

      if (debugLevel > 4) {
        System.err.println("mol saved: possible_bestc_" + lastIterationSmallest);
        saveMoleculeToFile(molecule, atomdptr, fos,
                           "possible_bestc_" + lastIterationSmallest);
      }

      mxm[0][0] = summary;

      copy = mxm[1];

      // The previous buffer is reused when its length already fits 3 values per atom.
      if ((copy == null) || copy.length != 3 * maxatoms) {
        copy = new double[3 * maxatoms];
      }

      for (int i2 = 0; i2 < maxatoms; i2++) {
        MolAtom matom = molecule.getAtom(i2);

        int i2times3 = 3 * i2;

        copy[i2times3] = matom.getX();
        copy[i2times3 + 1] = matom.getY();

        copy[i2times3 + 2] = (((matom.getZ() != 2.) && setzto3.get(
         i2)) ? 3. : matom.getZ());
      }

      mxm[1] = copy;

      copy(intAngles, actSummm);
    }
  }

  /**
   * With backtrakking generates Coordinates.
   */
  static int generateCoordinatesBackTrack(IntVector startIndexes, int level,
     MoleculeGraph molecule, int[] vertextags, int[][] vneis, BondTable btab,
     double[][] intAngles, int[] atomdptr, boolean sameFixed,
     int debugLevel, FileOutputStream fos, int[] params, BitSet inNeiGrph,
     double bigcollisiondistanceup) {

    /*
      Params: 0 - startlevel
            1 - highest level with collision
            2 - mxlimit
            3 - limit for escape
            4 - limit for backtr
            5 - summ act
            6 - actual step
     */

    if (startIndexes.size() == 0) {
      return 0;
    }

    int startlevel = params[0];
    int mxlimit = params[2];
    int mxsumm = params[3];
    int actsumm = params[5];
    int fixedAtNr = startIndexes.get(level);
    int[] fixedAtomNeis = vneis[fixedAtNr];
    int fromidx = getOneFixedAtom(fixedAtNr, fixedAtomNeis, molecule);

    if (fromidx < 0) {

      if (Error == 1) {
        System.err.println(" No from Idx found at level " + startlevel +
                           " fixed " +
                           (fixedAtNr + 1));
      }

      return 3;
    }

    int possibilities = getNumberOfPossibilities(fixedAtNr, vertextags,
      atomdptr, fixedAtomNeis, molecule, sameFixed);

    int possibilitiesPlus1 = possibilities + 1;
    // Running product of (alternatives + 1) over the atoms not yet counted. For example, a count
    // of 6 and 2 alternatives gives 18.
    int comppossible = addToSumm(possibilities, fixedAtNr, inNeiGrph, actsumm);

    if (inNeiGrph != null) {
      inNeiGrph.set(fixedAtNr); // because of recoordinate back if not good tree
    }

    if (debugLevel > 1) {
      System.err.println("   At level " + startlevel +
                         " the number of possible state: " + comppossible +
                         "  actual Step " + params[6]);
    }

    // refresh limit for backtrack bt limit

    if (comppossible < params[3]) {

      if ((startlevel - 1) > params[4]) {
        params[4] = startlevel > 0 ? startlevel - 1 : 0;
      }
    }

    // save the actual summ for steplimit control

    params[5] = comppossible;

    if (debugLevel > 2) {
      System.err.println(" startindexes at level " + startlevel + " : " +
                         toString(startIndexes));

      System.err.println("   Start branch for " + (fixedAtNr + 1) + " fixed " +
                         (fromidx + 1));
    }

    BitSet inNeiGrphi = new BitSet(vneis.length);

    BitSet inNeiBonds = new BitSet(molecule.getBondCount());

    setCoordinatesForLigands(fixedAtNr, fromidx, inNeiGrphi,
      inNeiBonds, atomdptr, vneis, btab, intAngles, vertextags, molecule,
      debugLevel);

    if (debugLevel > 4) {
      String ms1 = "fixed " + (fixedAtNr + 1) + " level " + startlevel;
      String ms3 = ms1 + " poss " + possibilitiesPlus1;

      System.err.println("    Saving the molecule to save.sdf: " + ms3);
      saveMoleculeToFile(molecule, atomdptr, fos, ms3);
    }

    int bestend = 0;
    boolean isCoincidence = false;

    while (true) {

      if (debugLevel > 2) {
        System.err.println("    Coordinate set, around atom  " +
                           (fixedAtNr + 1) +
                           " level " +
                           startlevel + " poss " + possibilitiesPlus1);
      }

      while (true) {

        // checkCoincidence runs only for a fresh arrangement (bestend 0). With no alternatives
        // left, the branch is entered regardless, and a collision then returns 1.
        if ((bestend == 0 &&
             !(isCoincidence = checkCoincidence(inNeiGrphi, inNeiBonds,
                                                atomdptr, molecule,
                                                bigcollisiondistanceup))) ||
            possibilitiesPlus1 <= 1) {

          if ((!isCoincidence && bestend == 0) || (possibilitiesPlus1 > 1)) {

            if (level + 1 < startIndexes.size()) {

              bestend = generateCoordinatesBackTrack(startIndexes, level + 1,
                molecule, vertextags, vneis, btab, intAngles, atomdptr,
                sameFixed, debugLevel, fos, params, inNeiGrph,
                bigcollisiondistanceup);
            } else {

              // Descends into newly found start ligands only below mxlimit. Otherwise the level
              // limit ends the search with 5.
              if (startlevel + 1 < mxlimit) {

                if (debugLevel > 4) {
                  System.err.println("  new Startindexes ");
                  saveMoleculeToFile(molecule, atomdptr, fos,
                                     "new startidxes " + (startlevel + 1));
                }
                IntVector newStartIndexes = new IntVector();
                locateNonfixedLigand(newStartIndexes, mxsumm, molecule, vneis,
                                     vertextags, atomdptr, sameFixed);

                // With no new start atoms, bestend stays 0 and the branch succeeds.
                if (newStartIndexes.size() > 0) {
                  params[0]++;

                  bestend = generateCoordinatesBackTrack(newStartIndexes, 0,
                    molecule, vertextags, vneis, btab, intAngles, atomdptr,
                    sameFixed, debugLevel, fos, params, inNeiGrph,
                    bigcollisiondistanceup);

                  params[0]--;
                }
              } else  {
                return 5;
              }
            }

            // A collision below is turned into a step-limit stop once the combination count in
            // params[5], set by the deepest call, exceeds the escape limit. Any other collision
            // falls through to try the next variant here.
            if (((bestend == 4) || ((bestend == 1) && (params[5] > mxsumm)))) {
              setFragmentTo(1., inNeiGrphi, molecule);
              return 4;
            } else {
              if (bestend == 5) {
                return 5;
              } else if (bestend == 3) {
                return bestend;
              } else if (bestend == 0) {
                return bestend;
              }
            }
            break;
          }

          if (debugLevel > 3) {
            System.err.println("  not successfull arrangement starting from atom " +
                               (fixedAtNr +
                                1) + "  fromidx " +
                               (fromidx + 1));
          }

          setFragmentTo(1., inNeiGrphi, molecule);
          // Records the highest level that ended in a collision.
          params[1] = params[1] < startlevel ? startlevel : params[1];
          return 1;
        }

        if (debugLevel > 3) {
          System.err.println("       Coincidence  fixedIdx " +
                             (fixedAtNr + 1) +
                             " possibilities " + possibilitiesPlus1);
        }

        // Tries the next variant and uses up one alternative. bestend is reset, so the new
        // arrangement is checked for coincidence.
        changeInternalAngleAtFixed(fixedAtNr, vertextags, atomdptr, intAngles,
                                   vneis, btab, inNeiGrphi, molecule,
                                   debugLevel);

        possibilitiesPlus1--;

        setCoordinatesForLigands(fixedAtNr, fromidx, null, null,
                                 atomdptr, vneis, btab, intAngles, vertextags,
                                 molecule, debugLevel);
        if (debugLevel > 4) {
          String ms1 = "fixed " + (fixedAtNr + 1) + " level " + startlevel;
          String ms3 = ms1 + " poss " + possibilitiesPlus1;

          System.err.println("    Saving the molecule to save.sdf: " + ms3);
          saveMoleculeToFile(molecule, atomdptr, fos, ms3);
        }

        bestend = 0;
      }
    }
  }


  /**
     Resets the internal angles of the given branches recursively and
     marks their fixed atoms with z = 2.
     */
  static void setBranchesToIntAngSet(int ii, int ci, IntVector ndpr,
    int[] atomdptr, int[] vertextags, MoleculeGraph molecule, int debugLevel,
    FileOutputStream fos) {

    // ndpr holds pairs (fixed atom, index), read from ii up to ci in steps of 2.
    for (int i = ii; i < ci; i += 2) {
      int fixedidx = ndpr.get(i);
      int fixedindexesidx = ndpr.get(i + 1);
      int fhatfix = atomdptr[fixedindexesidx] & 0xffff;

      recursiveIntangSet(fhatfix, molecule, atomdptr, vertextags);

      // Atoms tagged 0x200 keep their z.
      if ((vertextags[fixedidx] & 0x200) == 0) {
        molecule.getAtom(fixedidx).setZ(2.);
      }

      if (debugLevel > 4 && fos != null) {
        System.err.println(" removed fix around atom " + (fixedidx + 1) +
                           " id " + fhatfix);
        System.err.println("    Saving the molecule to save.sdf ");
        saveMoleculeToFile(molecule, atomdptr, fos, null);
      }
    }
  }


  /**
   * Returns with the number of possibilities to be checked to set up coords.
   */
  private static int getNumberOfPossibilities(int fixedidx, int[] vertextags,
    int[] atomdptr, int[] vneis, MoleculeGraph molecule,
    boolean sameFix) {

    int retv;

    int avt = vertextags[fixedidx];

    // Tag 0x40 atoms have no alternatives. Otherwise the count is free edges minus one. For
    // example, 4 hypothetical edges with 1 fixed ligand give 2.
    if ((avt & 0x40) != 0) {
      retv = 0;
    }
    else {
      MolAtom matom = molecule.getAtom(fixedidx);

      int poss = getHypotheticalEdges(matom);
      int locfi = fixedLigandCount(matom);

      retv = poss - locfi;
      retv--;
    }

    if (retv > 0) {
      setStereoDB(fixedidx, vneis, vertextags, atomdptr);

      // Of a stereo double-bond pair, the partner marked 0x100000 gets no alternatives when it
      // also has tag 0x8.
      if (((avt & 0x8) != 0) && ((avt & 0x100000) != 0)) {
        retv = 0;
      }
    }

    if (retv < 0) {
      retv = 0;
    }

    return retv;
  }

  /**
   * Does Stereo DB upgrade.
   */
  static void setStereoDB(int auna, int[] vneis, int[] vertextags,
    int[] actAtomtags) {

    int vtags = vertextags[auna];

    // Acts once per atom, and only if neither end is marked yet. The atom gets 0x80000, and the
    // first neighbour, scanning from the end, that shares the high 16 bits of atomdptr gets
    // 0x100000.
    if (((vtags & 0x400) != 0) && ((vtags & 0x80000) == 0) &&
        ((vtags & 0x100000) == 0)) {
      vertextags[auna] |= 0x80000;

      int atomtags = actAtomtags[auna] >> 16;

      for (int i = vneis.length - 1; i >= 0; i--) {
        int iv = vneis[i];

        if (atomtags == (actAtomtags[iv] >> 16)) {
          vertextags[iv] |= 0x100000;
          break;
        }

      }
    }
  }


  /*
    Calculates the actual summary, returns the newSummary.
    Summ - factor (summ)
    auna - actual atomnumber
    vtt  - atoms already counted
    actSumm - actual summary
   */
  static int addToSumm(int Summ, int auna, BitSet vtt, int actSumm) {
    int newSumm;

    // A negative atom number always multiplies. An atom already in vtt leaves the sum unchanged.
    if (auna < 0 || !vtt.get(auna)) {

      // The product saturates at Integer.MAX_VALUE instead of overflowing.
      if (actSumm < (Integer.MAX_VALUE / (Summ + 1))) {

        newSumm = actSumm * (Summ < 0 ? 1 : (Summ + 1));
      } else {

        newSumm = Integer.MAX_VALUE;
      }
    } else {
      newSumm = actSumm;
    }

    return newSumm;
  }

  /**
   * Scans pairs from noAct and returns the index of the first pair whose fixed atom differs from
   * actFixedNo. If every pair matches, the size is returned.
   */
  static int getLastLigand(int noAct, int actFixedNo, IntVector actIndexes) {

    int iret = actIndexes.size();

    for (int i = noAct; i < actIndexes.size(); i += 2) {

      if (actFixedNo != actIndexes.get(i)) {
        iret = i;

        return iret;
      }
    }

    return iret;
  }

}
