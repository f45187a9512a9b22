/*
 * Scans every bond of a molecule for a double bond between two three-connected atoms that can be
 * replaced by a fixed-geometry fragment. Each hit is wrapped as a FragmentRetriever build command
 * and collected in a lazily created Vector. The FragmentLookup constructor does all the work: for
 * each bond it first tries the biphenyl-bridge test and builder, and only when that yields nothing
 * tries the sp2-sp2 test and builder. Each builder lays out six atoms in a local frame with the
 * bond on the x axis, giving one or more alternative coordinate sets. A FragmentRetriever passes
 * those sets to registerCoordinates on its first invokeBuild.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.Printouts;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.U;

import java.util.Vector;

public class FragmentLookup
{
  /**
   * Stays null until the constructor finds a fragment or getAvailables is called; it then holds
   * FragmentRetriever objects in ascending bond order.
   */
  Vector availables = null;
  myMolecule mol = null;
  /**
   * Stored by the main constructor; the builders receive the same list directly through their
   * parameters.
   */
  StereoCriteriaList stereo = null;
  public FragmentDistributor fD = null;
  public static boolean storeNewFragments = false;
  debugPrintout debug = null;

  /**
   * Produces debug output only: walks mol.SSSR ring by ring and shows each ring's atoms, so with
   * debugging off it does nothing.
   */
  void lookSSSR()
  {
    if (debug != null)
      debug.printBC("Look for SSSR rings");

    int[][] ringset = mol.SSSR;
    for(int tcc = 0; tcc < ringset.length; tcc++)
    {
      if (debug != null)
      {
        debug.println("Checking SSSR ring " +tcc);
        mol.placeApplet("Ring atoms",U.sel(ringset[tcc]));
      }  //endif
    } // endfor
  }
  
   /**
    * Always throws UnsupportedOperationException, so only the three-argument constructor yields
    * usable instances.
    */
   public FragmentLookup(myMolecule omol,boolean b) {
    throw new UnsupportedOperationException("unsupported FragmentLookup constructor");
    }

  /**
   * Adds at most one FragmentRetriever per bond. A bond that passes neither test, or whose builder
   * returns null, adds nothing, and a molecule with no matching bonds leaves availables null until
   * getAvailables runs.
   */
  public FragmentLookup(myMolecule omol, StereoCriteriaList sl,CleanSettings cSetup) {
    long t1 = System.currentTimeMillis();

    if (CleanArgs.doVerbose())
      CleanArgs.verbose("FragmentLookup initialization");

    mol = omol;
    stereo = sl;
    debug = CleanArgs.getDebug();

    if (debug != null)
    {
      debug.incLevel("Fragment lookup");
      mol.placeApplet("Structure");
    } // endif

    if (CleanArgs.doVerbose())
      CleanArgs.verbose("Check for biphenyl bridge");

    // go through all bonds:

    for(int bcc = 0; bcc < mol.b; bcc++)
    {
      if (CleanArgs.doVerbose())
        CleanArgs.verbose("check bond " +bcc);

      // Biphenyl bridge !
      FragmentRetriever fR = null;
      // The biphenyl test runs first; if it passes but the builder returns null, fR stays null and
      // the sp2-sp2 path below is still tried for the same bond.
      if (FragmentRetriever.checkBiphenylBridge(mol, bcc))
      {
        if (CleanArgs.doVerbose())
          CleanArgs.verbose("Construct biphenyl bridge");
        fR = FragmentRetriever.constructBiphenylBridge(mol,sl,cSetup,bcc);
        if (fR != null)
        {
          if (availables == null)
            availables = new Vector();
            availables.add(fR);
        } // endif
      } // endif

      // Nonring sp2sp2
      if (fR == null)
      if (FragmentRetriever.checkSP2SP2(mol,false,bcc))
      {
        if (CleanArgs.doVerbose())
          CleanArgs.verbose("Construct nrsp2sp2 bridge");
        // Requests the planar-and-twisted type, which builds three coordinate sets.
        fR = FragmentRetriever.constructNRSP2SP2(mol,sl,cSetup,bcc,FragmentRetriever.NRSP2SP2TYPE_PLANAR_TWISTED);
        if (fR != null)
        {
          if (availables == null)
            availables = new Vector();
          availables.add(fR);
        } // endif
      } // endif
    } // endfor


    // Elapsed time is measured only for the verbose report.
    long t2 = System.currentTimeMillis();
    if (CleanArgs.doVerbose())
      CleanArgs.verbose("FragmentLookup initialization was done in " +(t2-t1) +" ms.");
 
    if (debug != null)
      debug.decLevel();
  } // FragmentLookup

  /**
   * Never returns null: when nothing was found, an empty Vector is created and kept, so later
   * calls return that same instance.
   */
  public Vector getAvailables()
  {
    if (availables == null)
      availables = new Vector();
    return availables;
  }

  /**
   * Build command that supplies precomputed fragment coordinates instead of computing them; it
   * keeps the molecule, the atom list and a SimpleBuild built from the same atoms.
   */
  public static class FragmentRetriever extends BuildCommand
  {
    /**
     * Indexed [set][atom][axis]; each set holds the six atoms laid out by one of the construct
     * methods.
     */
    double[][][] coords = null;

    int[] atomlist;
    myMolecule mol;
    BuildSequence.Build cmd = null;
    /**
     * Per instance, so each retriever registers its coordinates at most once.
     */
    boolean reported = false;

    public void initProgressMonitor() {
    }

    myMolecule getOrigMol()
    {
      return mol;
    }

    BuildSequence.Build getCommand()
    {
      return cmd;
    }


    /**
     * Does not consult dir or bq. Returns 1 after handing coords to registerCoordinates and 2 on
     * every later call, without registering again.
     */
    int invokeBuild(int dir, BuildCommandBase.BuildEffort bq)
    {
      // coordinates are registered only on the first call
      if (reported)
        return 2;

      reported = true;
      debugPrintout debug = CleanArgs.getDebug();

      if (debug != null)
      {
        debug.println("Fragment retrieve");

        if (mol != null)
          Printouts.place3DApplet("Retrieved fragment",
          mol.getOriginalMolCopy(),
          atomlist,
          coords);
      }

      registerCoordinates(coords);
      return 1;
    }  // invoke build

    boolean hasDirectBuildChildFailed()
    {
      return false;
    }

    // ---
    public FragmentRetriever(myMolecule mol,
      StereoCriteriaList sCrit,
      CleanSettings cSetup,
      int[] atomlist,
      int[] entryAtoms,
      int[] connectionBond,
      double[][][] newC) {
      super(cSetup);
      this.mol = mol;
      this.atomlist = atomlist;
      this.coords = newC;
      // The construct methods pass the ligand atoms as entryAtoms and the two bond atoms as
      // connectionBond.
      cmd = new BuildSequence.SimpleBuild(atomlist,
        entryAtoms,
        connectionBond,
        mol,
        sCrit);
    } // ctor

    /**
     * Select the sets constructNRSP2SP2 builds: 1 gives one planar set, 2 gives two twisted sets
     * plus a planar one, and 3 gives only the two twisted sets.
     */
    final static public int NRSP2SP2TYPE_PLANARONLY    = 1;
    final static public int NRSP2SP2TYPE_PLANAR_TWISTED= 2;
    final static public int NRSP2SP2TYPE_TWISTEDONLY   = 3;


    /**
     * Accepts cbond only when four tests pass in this order: bond order 2, both atoms sp2, three
     * neighbours on each atom, and the ring condition. The first failing test logs its reason and
     * returns false.
     */
    static public boolean checkSP2SP2(myMolecule mol, boolean ringsOk, int cbond)
    {
      // check if concerned bond is a double bond

      if (mol.getBondOrder(cbond) != 2)
      {
        if (CleanArgs.doVerbose())
          CleanArgs.verbose("!Single");
        return false;
      } // endif

      int atom1 = mol.bat[0][cbond];
      int atom2 = mol.bat[1][cbond];

      if ((! mol.isHybSP2(atom1)) || (! mol.isHybSP2(atom2)))
      {
        if (CleanArgs.doVerbose())
          CleanArgs.verbose("!SP2SP2");
        return false;
      } // endif

      // Three neighbours means exactly two ligands besides the bond partner, matching the six-atom
      // fragment the builders lay out.
      if ((mol.ctab[atom1].length != 3) || (mol.ctab[atom2].length != 3))
      {
        if (CleanArgs.doVerbose())
          CleanArgs.verbose("!3-3 ligands");
        return false;
      } // endif

      // accepted only if the flag is set and the bond is not in a ring
      if ((! ringsOk) || (mol.bondToRing[cbond].length != 0))
      {
        if (CleanArgs.doVerbose())
          CleanArgs.verbose("Ringbond");
        return false;
      } // endif

      return true;
    } // checkSP2SP2


    static public boolean checkPeptideBond()
    {
      return false;
    } // checkPeptideBond

    /**
     * Unlike checkSP2SP2, there is no hybridisation or ring test. The bond must have order 2 and
     * join two atoms with atomic number 6 or 7 and three neighbours each, and each atom's other
     * two bonds must have order 3.
     */
    static public boolean checkBiphenylBridge(myMolecule mol, int cbond)
    {
        // check if concerned bond is a double bond

      if (mol.getBondOrder(cbond) != 2)
      {
        if (CleanArgs.doVerbose())
          CleanArgs.verbose("!Single");
        return false;
      } // endif

      int atom1 = mol.bat[0][cbond];
      int atom2 = mol.bat[1][cbond];

      if (((mol.anum[atom1] != 6) && (mol.anum[atom1] != 7)) ||
          ((mol.anum[atom2] != 6) && (mol.anum[atom2] != 7)))
      {
        if (CleanArgs.doVerbose())
          CleanArgs.verbose("!CC/CN/NN");
        return false;
      } // endif

      if ((mol.ctab[atom1].length != 3) || (mol.ctab[atom2].length != 3))
      {
        if (CleanArgs.doVerbose())
          CleanArgs.verbose("!3-3 ligands");
        return false;
      } // endif

      // check if both partner have aromatic bonds:

      int aro_count1 = 0;
      int aro_count2 = 0;
      // Each atom has three entries in blist, one being cbond itself with order 2, so a count of 2
      // means both remaining bonds have order 3. A count of 1 on either side rejects the bond.
      for(int tcc = 0; tcc < 3; tcc++)
        {
          if (mol.getBondOrder(
            mol.blist[atom1][tcc]) == 3)
            aro_count1++;

          if (mol.getBondOrder(
            mol.blist[atom2][tcc]) == 3)
            aro_count2++;
        } // endfor

      if ((aro_count1 != 2) || (aro_count2 != 2))
        {
          if (CleanArgs.doVerbose())
            CleanArgs.verbose("No 2-2 aromatic bonds");
          return false;
        } // endif

        return true;
    } // checkBiphenyl...


    // nrsp2sp2type: 1 = planar only, 2 = planar and twisted, 3 = twisted only

    static public FragmentRetriever constructBiphenylBridge(myMolecule mol,
      StereoCriteriaList sl,
      CleanSettings cSetup,
      int cmlbond)
    {
      // cml holds the two bond atoms; when either of the checks below fails, null is returned and
      // the caller adds nothing for this bond.
      int[] cml = new int[2];

      cml[0] = mol.bat[0][cmlbond];
      cml[1] = mol.bat[1][cmlbond];

      if (U.hasCommon(cml))
      {
        if (CleanArgs.doVerbose())
          CleanArgs.verbose("ConstructBridge: cml has common: " + U.sel(cml));
        return null;
      }

      int[] anl = U.append(U.removeByValue(mol.ctab[cml[0]],cml[1]),
        U.removeByValue(mol.ctab[cml[1]],cml[0]));

      if (U.hasCommon(anl) || U.hasCommon(cml, anl))
      {
        if (CleanArgs.doVerbose())
          CleanArgs.verbose("ConstructBridge: anl/cml has common: " + U.sel(anl) + "/" + U.sel(cml));
        return null;
      } // endif

      int[] atomlist = U.append(cml,anl);

      // Now construct the new fragment:
      // 'absolute' coordinates are created:

      int la1 = mol.anum[ mol.bat[0][cmlbond] ];
      int la2 = mol.anum[ mol.bat[1][cmlbond] ];

      // 1.42 is the default. It becomes 1.36 when one end has atomic number 7 and the other 6, in
      // either order, and 1.31 when both are 7; for example la1 = 6, la2 = 7 picks 1.36.
      double r1 = 1.42;
      if (la1 == 7 && la2 == 6)
        r1 = 1.36;

      if (la1 == 6 && la2 == 7)
        r1 = 1.36;

      if (la1 == 7 && la2 == 7)
        r1 = 1.31;


      // r2 is each ligand's distance from its bond atom. cos2 evaluates to 0.5 and sin2 to about
      // 0.866, so each ligand's x offset is half of r2, pointing away from the other bond atom.
      // fi2 turns each ligand pair about the x axis.
      double r2 = 1.02;
      double fi2 = 0.5235987755982988;
      double cos2= Math.cos(1.0471975511965976);
      double sin2= Math.sin(1.0471975511965976);
      double cos3= Math.cos(fi2);
      double sin3= Math.sin(fi2);

      // In set 0 the ligand pair of row 0 is turned by +fi2 about the x axis and that of row 1 by
      // -fi2, so the two pairs differ by 2·fi2.
      double[][][] newC = new double[2][6][3];

      newC[0][0][0] = 0.0;
      newC[0][0][1] = 0.0;
      newC[0][0][2] = 0.0;

      newC[0][1][0] = r1;
      newC[0][1][1] = 0.0;
      newC[0][1][2] = 0.0;

      // Rows 2 and 3 lie opposite each other around row 0, each at distance r2, since
      // r2·sqrt(cos2² + sin2²(cos3² + sin3²)) = r2.
      newC[0][2][0] = -cos2 * r2;
      newC[0][2][1] =  cos3 * sin2 * r2;
      newC[0][2][2] =  sin3 * sin2 * r2;

      newC[0][3][0] = -cos2 * r2;
      newC[0][3][1] = -cos3 * sin2 * r2;
      newC[0][3][2] = -sin3 * sin2 * r2;

      // Rows 4 and 5 are placed the same way around row 1 at x = r1, with their x offset pointing
      // in +x.
      newC[0][4][0] = r1+cos2 * r2;
      newC[0][4][1] = cos3 * sin2 * r2;
      newC[0][4][2] = -sin3 * sin2 * r2;

      newC[0][5][0] = r1+cos2 * r2;
      newC[0][5][1] =-cos3 * sin2 * r2;
      newC[0][5][2] = sin3 * sin2 * r2;

      // Set 1 repeats set 0 with every z negated, giving its mirror image through the xy plane.
      newC[1][0][0] = 0.0;
      newC[1][0][1] = 0.0;
      newC[1][0][2] = 0.0;

      newC[1][1][0] = newC[1][0][0] + r1;
      newC[1][1][1] = 0.0;
      newC[1][1][2] = 0.0;

      newC[1][2][0] = -cos2 * r2;
      newC[1][2][1] =  cos3 * sin2 * r2;
      newC[1][2][2] = -sin3 * sin2 * r2;

      newC[1][3][0] = -cos2 * r2;
      newC[1][3][1] = -cos3 * sin2 * r2;
      newC[1][3][2] = sin3 * sin2 * r2;

      newC[1][4][0] = r1+cos2 * r2;
      newC[1][4][1] = cos3 * sin2 * r2;
      newC[1][4][2] = sin3 * sin2 * r2;

      newC[1][5][0] = r1+cos2 * r2;
      newC[1][5][1] =-cos3 * sin2 * r2;
      newC[1][5][2] = -sin3 * sin2 * r2;

      return new FragmentRetriever(mol,sl,cSetup,atomlist,anl,cml,newC);
    } // constructBiphenylBridge

    static public FragmentRetriever constructNRSP2SP2(myMolecule mol,
      StereoCriteriaList sl,
      CleanSettings cSetup,
      int cmlbond,
      int nrsp2sp2type)
    {
      int[] cml = new int[2];

      cml[0] = mol.bat[0][cmlbond];
      cml[1] = mol.bat[1][cmlbond];

      if (U.hasCommon(cml))
      {
        if (CleanArgs.doVerbose())
          CleanArgs.verbose("ConstructBridge: cml has common: " + U.sel(cml));
        return null;
      }

      int[] anl = U.append(U.removeByValue(mol.ctab[cml[0]],cml[1]),
        U.removeByValue(mol.ctab[cml[1]],cml[0]));

      if (U.hasCommon(anl) || U.hasCommon(cml, anl))
      {
        if (CleanArgs.doVerbose())
          CleanArgs.verbose("ConstructBridge: anl/cml has common: " + U.sel(anl) + "/" + U.sel(cml));
        return null;
      } // endif

      int[] atomlist = U.append(cml,anl);

      // Now construct the new fragment:
      // 'absolute' coordinates are created:

      double r1 = mol.blen[cmlbond];
      double r2 = 1.02;
      double fi2 = 0.08726646259971647;
      double cos2= Math.cos(1.0471975511965976);
      double sin2= Math.sin(1.0471975511965976);
      double cos3= Math.cos(fi2);
      double sin3= Math.sin(fi2);

      // The switch below resizes this array to the number of sets the type needs; cur then counts
      // the sets written, ending at 3, 2 or 1 for the three listed types.
      double[][][] newC = new double[3][6][3];

      // one coordinate set per conformation of the requested type

      switch (nrsp2sp2type)
      {

       case NRSP2SP2TYPE_PLANAR_TWISTED:
        newC = new double[3][6][3];
        break;

       case NRSP2SP2TYPE_TWISTEDONLY:
        newC = new double[2][6][3];
        break;

       case NRSP2SP2TYPE_PLANARONLY:
        newC = new double[1][6][3];
        break;

      } // endswitch

      int cur = 0;

      if ((nrsp2sp2type == NRSP2SP2TYPE_PLANAR_TWISTED) ||
          (nrsp2sp2type == NRSP2SP2TYPE_TWISTEDONLY))
      {
      // First twisted set: row 0's ligand pair is turned by -fi2 and row 1's by +fi2 about the x
      // axis.
      newC[cur][0][0] = 0.0;
      newC[cur][0][1] = 0.0;
      newC[cur][0][2] = 0.0;

      newC[cur][1][0] = r1;
      newC[cur][1][1] = 0.0;
      newC[cur][1][2] = 0.0;

      newC[cur][2][0] = -cos2 * r2;
      newC[cur][2][1] =  cos3 * sin2 * r2;
      newC[cur][2][2] =  -sin3 * sin2 * r2;

      newC[cur][3][0] = -cos2 * r2;
      newC[cur][3][1] = -cos3 * sin2 * r2;
      newC[cur][3][2] = sin3 * sin2 * r2;

      newC[cur][4][0] = r1 + cos2 * r2;
      newC[cur][4][1] = cos3 * sin2 * r2;
      newC[cur][4][2] = sin3 * sin2 * r2;

      newC[cur][5][0] = r1 + cos2 * r2;
      newC[cur][5][1] =-cos3 * sin2 * r2;
      newC[cur][5][2] = -sin3 * sin2 * r2;

      cur++;

      // Second twisted set: the mirror of the first, with every z negated.
      newC[cur][0][0] = 0.0;
      newC[cur][0][1] = 0.0;
      newC[cur][0][2] = 0.0;

      newC[cur][1][0] = r1;
      newC[cur][1][1] = 0.0;
      newC[cur][1][2] = 0.0;

      newC[cur][2][0] = -cos2 * r2;
      newC[cur][2][1] =  cos3 * sin2 * r2;
      newC[cur][2][2] = sin3 * sin2 * r2;

      newC[cur][3][0] = -cos2 * r2;
      newC[cur][3][1] = -cos3 * sin2 * r2;
      newC[cur][3][2] = -sin3 * sin2 * r2;

      newC[cur][4][0] = r1 + cos2 * r2;
      newC[cur][4][1] = cos3 * sin2 * r2;
      newC[cur][4][2] = -sin3 * sin2 * r2;

      newC[cur][5][0] = r1 + cos2 * r2;
      newC[cur][5][1] =-cos3 * sin2 * r2;
      newC[cur][5][2] = sin3 * sin2 * r2;

      cur++;
      } // endif

      // The planar set comes last, at index 2 for type 2 and index 0 for type 1. All z values are
      // 0, so the six atoms lie in the xy plane with ligands at y = ±sin2·r2.
      if ((nrsp2sp2type == NRSP2SP2TYPE_PLANAR_TWISTED) ||
          (nrsp2sp2type == NRSP2SP2TYPE_PLANARONLY))
      {
      newC[cur][0][0] = 0.0;
      newC[cur][0][1] = 0.0;
      newC[cur][0][2] = 0.0;

      newC[cur][1][0] = r1;
      newC[cur][1][1] = 0.0;
      newC[cur][1][2] = 0.0;

      newC[cur][2][0] = -cos2 * r2;
      newC[cur][2][1] =  sin2 * r2;
      newC[cur][2][2] =  0.0;

      newC[cur][3][0] = -cos2 * r2;
      newC[cur][3][1] = -sin2 * r2;
      newC[cur][3][2] = 0.0;

      newC[cur][4][0] = r1 + cos2 * r2;
      newC[cur][4][1] = sin2 * r2;
      newC[cur][4][2] = 0.0;

      newC[cur][5][0] = r1 + cos2 * r2;
      newC[cur][5][1] =-sin2 * r2;
      newC[cur][5][2] = 0.0;

      cur++;
      } // endif

    // Uses the same atom list and entry atoms as the biphenyl builder, so both kinds of retriever
    // feed SimpleBuild the same way.
    return new FragmentRetriever(mol,sl,cSetup,atomlist,anl,cml,newC);
    } // constructNRSP2SP2

  } // class Fragment Retriever

} // class Fragment Lookup
