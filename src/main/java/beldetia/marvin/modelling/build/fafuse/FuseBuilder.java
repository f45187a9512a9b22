/*
 * Builds 3D coordinates and conformers for a molecule by running a fuse command sequence step by
 * step against a shared FragmentStore. A command either seeds two bonded atoms at fixed positions,
 * or fuses one atom onto the conformers of an existing fragment. A fuse step generates candidate
 * placements, finalizes them, optimizes where required, removes duplicates and stereo failures,
 * sorts by energy, trims to the store's multiplicity and merges the result back into the store.
 * makeCoords2 answers empty and one-atom molecules directly and delegates everything else to
 * makeCoords2_0. The result code is kept in lastResult, and after success the getters expose the
 * store's coordinates and energies, with conformer 0 also copied into the molecule. CleanParams
 * carries the per-run conformer limits, and CleanPreferences derives larger limits for reruns.
 */
package beldetia.marvin.modelling.build.fafuse;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.Printouts;
import beldetia.marvin.modelling.debug.Tracer;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.ProgressMonitor;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.marvin.modules.Clean3D;

import java.util.BitSet;
import java.util.Vector;

/**
   class to handle data and actions necessary 
   for 3D coordinate generation
*/

public class FuseBuilder
{
    /**
     * Result codes returned by makeCoords2 and makeCoords2_0 and mirrored in lastResult; the value
     * 0 is used only while a run is in progress.
     */
    public static final int MAKECOORDS_OK=1;
    public static final int MAKECOORDS_FAILED=2;
    /* if the processing is cancelled.. it can't be regarded as failed.. */
    public static final int MAKECOORDS_CANCELLED=3;

   /**
    * Molecule being built; mol.a is its atom count, and its coord array is overwritten when a run
    * succeeds.
    */
   myMolecule mol=null;
   StereoCriteriaList stereo=null;

   /**
    * Reset to 0 at the start of every makeCoords2 call, then set to one of the MAKECOORDS codes on
    * each return path.
    */
   int lastResult=0;
   /**
    * Indexed [conformer][atom][x,y,z]; stays null until a run completes, is set to null by an
    * empty-molecule run, and is kept unchanged by a cancelled or failed run of makeCoords2_0.
    */
   double [][] [] lastCoords=null;
   /**
    * Same order as lastCoords, with one energy per conformer.
    */
   double [] lastEnergy=null;

   /**
    * Set when some fuse step produced more selections than the store's multiplicity and the extra
    * ones were dropped. It is reset only inside makeCoords2_0, so a run on an empty or one-atom
    * molecule leaves the previous value.
    */
   private boolean maxConfCountReached=false;
   
   /**
    * Convergence limit handed to optimizeDreiding for every selection that requires optimization.
    */
   private double optimizationLimit=0.01;

   /**
    * Built on the first makeCoords2_0 call and reused by later calls on the same builder, so
    * reruns with other CleanParams skip rebuilding it.
    */
   FuseCommandSequence seq = null;

   /**
    * Only affects runs started after the call, since the value is read inside the selection loop.
    */
   public void setOptimizationLimit( double lim) {this.optimizationLimit=lim;}

   /**
    * after successful run of makeCoords method
    * this can be used to return energies of the final conformers.
    * The array corresponds to the coordinates array.
    */

   public double [] getEnergies()
       {
	   // Null before any run and after an empty-molecule run; a cancelled or failed run leaves the
	   // previous run's array in place.
	   return lastEnergy;
       }
   
   /**
    * after successful run of makeCoords method
    * this can be used to return the final conformers.
    */
   
   public double [][][] getCoordinates()
       {
	   // The array is the one from the last successful or trivial run, not a per-call snapshot.
	   return lastCoords;
       }
   
   /**
    * Throws NullPointerException when lastCoords is null, and ArrayIndexOutOfBoundsException for i
    * outside 0..getConfCount()-1.
    */
   public double [][] getCoordinates(int i)
       {
	   return lastCoords[i];
       }

    public int getAtomCount()
    {
        return mol.a;
    }
   
    public int getConfCount()
    {
        // Throws NullPointerException after an empty-molecule run or before any run, because
        // lastCoords is then null.
        return lastCoords.length;
    }
   
   
   /**
    * Creates a FuseBuilder object for the given molecule
    */
   
   public FuseBuilder(myMolecule mum, StereoCriteriaList stereo)
       {
	   // Only stores the references; no coordinates are computed until makeCoords2. stereo may be
	   // null, which the debug printout handles.
	   this.mol=mum;
	   this.stereo=stereo;
       }

   public int getLastResult()
   {
       return lastResult;
   }
   
   /**
    * Run the conformer generation process
    */
   
   public int makeCoords2(CleanParams preps, ProgressMonitor progress,
             CleanSettings settings, boolean doConfAnal)
   {
       // The optional stopper brackets the whole call; makeCoords2_0 always returns normally, so
       // stop is reached on success, failure and cancellation alike.
       if (settings.OPT_stopper_Fusebuilder_makecoords != null) settings.OPT_stopper_Fusebuilder_makecoords.start();
       // Clears lastResult so that a reader during the run does not see the previous run's code.
       int returni=0;
       lastResult=returni;
       // No atoms counts as success, with both result arrays null, so getConfCount and
       // getCoordinates(int) will throw afterwards.
       if (mol.a==0) {
           if (CleanArgs.doVerbose()) CleanArgs.verbose("Empty structure");
           returni=MAKECOORDS_OK;
           lastResult=returni;
           lastCoords=null;
           lastEnergy=null;
       } else if (mol.a==1) {
           if (CleanArgs.doVerbose()) CleanArgs.verbose("One-atom structure");
           returni=MAKECOORDS_OK;
           mol.coord[0][0]=0.0;
           mol.coord[0][1]=0.0;
           mol.coord[0][2]=0.0;
           lastResult=returni;
           lastCoords=new double [1][1][3];
           lastEnergy=new double [1];
       } else {
           if (CleanArgs.doVerbose()) CleanArgs.verboseInc("Entering method makeCoords2_0()");
           returni=makeCoords2_0(preps,progress,settings,doConfAnal);
           if (CleanArgs.doVerbose()) CleanArgs.verboseDec("Method makeCoords2_0() returned with "+returni);
           lastResult=returni;
       }
       if (settings.OPT_stopper_Fusebuilder_makecoords != null) settings.OPT_stopper_Fusebuilder_makecoords.stop();
       return returni;
   }

   /**
    *   implements the process
    */
   
   int makeCoords2_0(CleanParams preps, ProgressMonitor progress, CleanSettings settings,
                     boolean doConfAnal)
   {
       // The debug printer may be null; every use of it is guarded by a null check, and most are
       // also guarded by getWillPrint.
       debugPrintout d = CleanArgs.getDebug();

       maxConfCountReached=false;

       // Cancellation is polled before any work, after building the sequence, at the start of
       // every command and inside the per-candidate loops. It returns CANCELLED rather than
       // FAILED, and leaves lastCoords and lastEnergy untouched.
       SimpleCanceller canceller=settings.getCanceller();
       if (canceller!=null&&canceller.isCancelled()) {
	   lastResult=MAKECOORDS_CANCELLED;
	   return MAKECOORDS_CANCELLED;
       }

       /* print parameters */
       if (d!=null&&d.getWillPrint()) {
	       d.incLevel("Parameters");
	       preps.printout(d);
	   d.decLevel();
	   d.println("doConfAnal="+doConfAnal);
	   if (stereo!=null)  {
	       stereo.printout(d,mol);
	   } else {
	       d.println("Stereo = null");
	   }
       }
       
       /* create fragment command sequence */
       
       if (seq == null) {
           if (CleanArgs.doVerbose()) CleanArgs.verbose("Construct FuseCommandSequence");
           // The molecule and stereo criteria are bound here, and the debug printer in use on the
           // first call is the one passed.
           seq=new FuseCommandSequence(mol,stereo,d,3);       
         }

       /* print fragment sequence */
       
       if (d!=null&&d.getWillPrint()) {
	   d.incLevel("Given molecule");
	   mol.printout(d);
	   d.decLevel();
	   d.incLevel("Generated sequence:");
	   seq.printout(d);
	   d.decLevel();
       }


       if (canceller!=null&&canceller.isCancelled()) {
	   lastResult=MAKECOORDS_CANCELLED;
	   return MAKECOORDS_CANCELLED;
       }

       /* Create storage class for coordinates */
       if (CleanArgs.doVerbose())
           CleanArgs.verbose("Construct FragmentStore for " + preps.OPT_CP_FRAGMULTI_MAX);
       // The store is sized from OPT_CP_FRAGMULTI_MAX. fs.multi, read later, sets the capacity of
       // each FragmentAtomFuseStore and the number of selections kept per step.
       FragmentStore fs = new FragmentStore(seq, preps.OPT_CP_FRAGMULTI_MAX);


       if (d!=null&&d.getWillPrint()) d.printBC("Start fusing");
           if (CleanArgs.doVerbose()) CleanArgs.verbose("Start fusing");

       if (progress!=null) {
	   // The monitor counts commands; it is advanced to fcmdindex+1 after each command, so it
	   // reaches seq.cmds when the loop ends.
	   progress.init(seq.cmds);
	   progress.set(0); }


       // With this switch set, no command runs, yet the code below still reads the fresh, unfilled
       // store.
       if (!Clean3D.OPT_DEBUG_SKIPBUILD)
           for (int fcmdindex=0 ; fcmdindex < seq.cmds ; ++fcmdindex)
           {
               if (CleanArgs.doVerbose()) CleanArgs.verbose("Fuse step " + fcmdindex);
               // Start time for the per-step duration printed at the end of the iteration.
               long stime=System.currentTimeMillis();

               if (canceller!=null&&canceller.isCancelled()) {
                   lastResult=MAKECOORDS_CANCELLED;
                   return MAKECOORDS_CANCELLED;
               }

               if (d!=null&&d.getWillPrint())	d.printHR();
               // OP_Type -1 seeds two bonded atoms, -2 fuses atom OP1_Ref onto fragment OP2_Ref,
               // and -3 is tested by a separate if after this chain.
               if ( seq.OP_Type[fcmdindex] == -1)
               {
                   doAtomAtomFusingStep(seq ,fs, d,  fcmdindex);
               } else
                   /* atomfusing itt csak addicionális dolgokat
                      csinál ringfusing, ringsetfusing esetén is
                      egy step my lehet. A jelek: (seq.OP_Flag==2 ||
                      seq.OP_Flag==3 || seq.OP_Flag==4)
                   */
                   if ( seq.OP_Type[fcmdindex] == -2)
               {
                   // i is the atom being placed; j indexes the fragment's command, whose atom list
                   // is fetched with getAtomsForCommand(j).
                   int i=seq.OP1_Ref[fcmdindex];
                   int j=seq.OP2_Ref[fcmdindex];

                   // Saved tracer node ID, restored by decDetail at the end of the step or on
                   // failure; the debug printer is re-fetched after every tracer change.
                   int cl_t_id_bak=0;
                   if (CleanArgs.cltracer!=null) {
                       cl_t_id_bak=CleanArgs.cltracer.getNodeID();
                       CleanArgs.cltracer.incDetail(5,Tracer.getNewIntID());
                       d=CleanArgs.getDebug();
                   }

                   if (d!=null&&d.getWillPrint()) {
                       d.println("Fuse atom "+i);
                       d.println("To fragment "+j);
                       d.printHR();
                       d.println("<CENTER><B>Initialization</B></CENTER>");
                   }

                   /* create WishList */

                   if (d!=null&&d.getWillPrint())  d.incLevel("Generate wishlists info");
                   // The wish list is built from the molecule, the atom, the fragment and the
                   // current store, and its participants are saved before any placement uses it.
                   WishList wl = new WishList(mol, i, j, fs, d);
                   wl.saveParticipants();
                   if (d!=null&&d.getWillPrint())  d.decLevel();

                   int cl_t_rict=0;
                   int cl_t_newd=0;
                   int cl_t_opt=0;

                   if (d!=null&&d.getWillPrint())
                   {
                       d.incLevel("Whistlist generated:");
                       wl.printout();
                       d.decLevel();
                   }

                   if (canceller!=null&&canceller.isCancelled()) {
                       lastResult=MAKECOORDS_CANCELLED;
                       return MAKECOORDS_CANCELLED;
                   }


                   // Capacity is twelve times the store multiplicity; for example, multi 50 gives
                   // room for 600 items.
                   FragmentAtomFuseStore fcl = new FragmentAtomFuseStore(fs,seq,wl, i, j, fs.multi*12);

                   // This fragment is shared by every SelectionTableItem created below and is used
                   // for their optimization.
                   Fragment frag = fcl.getFragment(stereo,settings);

                   // pu holds the atom indices of fragment j; fs2 gets the store's current
                   // coordinates for them and is used here only for the debug applets.
                   int [] pu=seq.getAtomsForCommand(j);
                   FuseStep fs2=new FuseStep(mol,pu,i);
                   fs2.setBaseFragmentCoordinates(fs.getCoordinateArray(pu));

                   if (d!=null&&d.getWillPrint()) {
                       fs2.getBaseFrag(settings).placeApplet("Base fragment 2D");
                       fs2.getBaseFrag(settings).getFragMol().place3DApplets(
                           "Base Fragment 3D",
                           fs2.getBaseFragmentCoordinates(),
                           null
                       );
                   }


                   boolean hin2=false;
                   boolean hin3=false;

                   if (d!=null) d.incLevel("Look for Hin2/3 hack");
                   // Applies only when atom i is a hydrogen with exactly one neighbor atr. hcount
                   // counts terminal hydrogens on atr, i included, whose bond has bit 1 of bdesc
                   // set. For example, if atr has three such hydrogens and one other neighbor,
                   // hcount is 3 and ctab[atr].length is 4, so hin3 is set.
                   if (mol.anum[i]==1&&mol.ctab[i].length==1) {
                       if (d!=null) d.println("This is an H atom with 1 neighbor");
                       int hcount=0;
                       int atr=mol.ctab[i][0];
                       // blist[atr][iz] is read as the bond index of the same neighbor slot iz of
                       // ctab[atr].
                       for (int iz=0;iz<mol.ctab[atr].length;++iz)
                           if (mol.anum[mol.ctab[atr][iz]]==1&&mol.ctab[mol.ctab[atr][iz]].length==1)
                               if ((mol.bdesc[mol.blist[atr][iz]]&1)!=0) hcount++;


                       if (d!=null) d.println("Hcount="+hcount);

                       if (hcount==2) hin2=true;
                       if (hcount==3&&mol.ctab[atr].length==4) hin3=true;
                   }
                   if (d!=null) d.decLevel();

                   // Must run after the wish list exists and before the placement rounds, which
                   // iterate over the items this fills.
                   fcl.initStore(hin2,hin3);

                   // Flag 3 is the case printed as "Ring close" below. Grouping by target is
                   // skipped when atom i belongs to any SSSR ring of fewer than 5 atoms, for
                   // example a four-membered ring.
                   if ( seq.OP_Flags[fcmdindex] == 3)
                   {
                       boolean smallrings=false;
                       /* if in small ring;
                          then do not activate grouping
                       */
                       for(int iz0 = 0 ; iz0 < seq.mol.atomToRing[i].length ; ++iz0 )
                            if (seq.mol.SSSR[seq.mol.atomToRing[i][iz0]].length < 5) smallrings=true;

                       if (!smallrings)
                       {
                           if (d!=null&&d.getWillPrint())	d.incLevel("Make wish group:");
                           wl.groupByTarget(d,fcl);

                           if (d!=null&&d.getWillPrint()) {

                               d.decLevel();
                               d.incLevel("Wishlist after");
                               wl.printout();
                               d.decLevel();
                           }
                       }
                   }

                   if (CleanArgs.cltracer!=null) {
                       CleanArgs.cltracer.changeTaskID(6);
                       d=CleanArgs.cltracer.getDebug();
                   }

                   if (d!=null&&d.getWillPrint()) { d.printHR();
                   d.println("<CENTER><B>Start atom placement</B></CENTER>");

                   d.printBC("ROUND I: triangulations (and in-space place)");
                   d.Tstart();
                   d.Trow();
                   d.TprintBC("#");
                   d.TprintBC("Conf");
                   d.TprintBC("Ready");
                   d.TprintBC("Optreq");
                   d.TprintBC("Fin.");
                   }

                   // Round I: each item is triangulated and then placed in space. Once an item
                   // reports ready, the store's last final is printed as its result.
                   for(int iz=0;iz<fcl.getSize();++iz) {
                       if (canceller!=null&&canceller.isCancelled()) {
                           lastResult=MAKECOORDS_CANCELLED;
                           return MAKECOORDS_CANCELLED;
                       }

                       if (d!=null&&d.getWillPrint()) d.Trow();
                       FragmentAtomFuseItem fcl2=fcl.get(iz);

                       if (d!=null&&d.getWillPrint()) {

                           d.TprintBC(""+iz);
                           d.print("<TD><CENTER>");

                           d.incLevel(""+fcl2.confNo);

                           d.print("</CENTER></TD>");
                       }


                       /* DO TRIANGULATION */

                       if (d!=null&&d.getWillPrint()) d.println("<CENTER><B>Start triangulation</B></CENTER>");



                       /* L:
                          fcl2 is the item placing atom I onto fragment J
                          (FragmentAtomFuseItem)
                       */

                       fcl2.doTriangulation(wl,fcl,d);

                       fcl2.doInSpacePlacement(fcl, wl, d);


                       if (d!=null&&d.getWillPrint()) d.decLevel();


                       if (d!=null&&d.getWillPrint()) d.TprintC( "" + fcl2.getReady() );
                       if (fcl2.getReady())
                       {
                           // The final printed here is the store's last one, read right after this
                           // item became ready.
                           if (d!=null&&d.getWillPrint()) d.TprintBC( ""+fcl.getLastFinal().isOptRequired() );


                           FragmentAtomFinalItem fcl3=fcl.getLastFinal();

                           if (d!=null&&d.getWillPrint()) d.print("<TD><CENTER>");

                           if (d!=null&&d.getWillPrint()) d.incLevel(""+(fcl.getFinalSize()-1));

                           if (d!=null&&d.getWillPrint()) fcl3.printout(d);

                           if (d!=null&&d.getWillPrint()) d.decLevel();

                           if (d!=null&&d.getWillPrint()) d.print("</CENTER></TD>");
                       } else {

                           if (d!=null&&d.getWillPrint())  d.TprintBC("");
                           if (d!=null&&d.getWillPrint()) d.TprintBC("");
                       }
                   }
                   if (d!=null&&d.getWillPrint()) d.Tstop();




                   if (d!=null&&d.getWillPrint()) d.printBC("ROUND II: Place +/- mres in space");
                   // Round II handles only the items still not ready after round I.
                   for(int iz=0;iz<fcl.getSize();++iz)
                   {
                       FragmentAtomFuseItem fcl2=fcl.get(iz);

                       if (!fcl2.getReady())
                       {
                           if (d!=null&&d.getWillPrint()) d.incLevel("Step: "+iz);
                           fcl2.placeMresInSpace(fcl,d);
                           if (d!=null&&d.getWillPrint()) d.decLevel();
                       }
                   }
                   
                   /* RICT algorithm */

                   if (d!=null&&d.getWillPrint()) d.printBC("ROUND II-2: try RICT finalization");

                   /* create a list with all the final candidate atoms sorted by RMSD
                      (calculated for 2 atoms which are already in space)
                   */

                   if (d!=null&&d.getWillPrint()) d.printB("Create list");

                   // Every candidate is given an RMSD computed from the wish list and the store,
                   // and the list is sorted by that value before RICT is attempted in list order.
                   FragmentAtomFuseItem.RICTdescList rlist = new FragmentAtomFuseItem.RICTdescList(fcl);
                   rlist.fillRMSDs(fcl,wl,fs);
                   rlist.sortByRMSD();

                   if (d!=null&&d.getWillPrint()) {
                       d.incLevel("RICT list");
                       rlist.printout(d);
                       d.decLevel();
                   }

                   if (d!=null&&d.getWillPrint()) {
                       d.incLevel("RICT list after clip");
                       rlist.printout(d);
                       d.decLevel();
                   }

                   if (d!=null&&d.getWillPrint()) d.printBC("ROUND II-2: try RICT finalization");

                   if (d!=null&&d.getWillPrint()) {
                       d.Tstart();
                       d.Trow();
                       d.TprintBC("A#");
                       d.TprintBC("Conf");
                       d.TprintBC("Success");

                   }
                   // Only the first rlist.valids entries are tried. Entries whose item is already
                   // ready are skipped, so an item is finalized at most once. The step count
                   // returned by doRICT is stored in the entry, and each success increments
                   // cl_t_rict.
                   for (int iz=0;iz<rlist.valids;++iz)
                   {
                       if (canceller!=null&&canceller.isCancelled()) {
                           lastResult=MAKECOORDS_CANCELLED;
                           return MAKECOORDS_CANCELLED;
                       }

                       int aa=rlist.it[iz].a;

                       FragmentAtomFuseItem fcl2=fcl.get(aa);
                       if (!fcl2.getReady())
                       {
                           if (d!=null&&d.getWillPrint()) {
                               d.Trow();
                               d.TprintBC(""+aa);
                               d.TprintBC(""+(fcl2.confNo));

                               d.print("<TD><CENTER>");

                               d.incLevel("xxxx");
                           }

                           int as=fcl2.doRICT(seq,fs,fcl,wl,d);
                           rlist.it[iz].steps=as;

                           if (d!=null&&d.getWillPrint()) {
                               String qs = (fcl2.getReady() ? ("in " + as) : ("-"));

                               d.decLevel(qs);

                               d.print("</CENTER></TD>");
                           }

                           if (fcl2.getReady())   cl_t_rict++;
                       }
                   }

                   if (d!=null&&d.getWillPrint()) d.Tstop();

                   if (d!=null&&d.getWillPrint()) {
                       d.incLevel("RICT list after RICTS");
                       rlist.printout(d);
                       d.decLevel();
                   }

                   /* ############################################
                      if ready, sort by energy and select the best
                      in finalstore
                      ############################################
                   */

                   if (fcl.getFinalSize() == 0) {
                       // With no final placements, the whole run fails even if earlier steps
                       // succeeded; the tracer detail level is restored before returning.
                       if (CleanArgs.cltracer!=null) {
                           CleanArgs.cltracer.reportError(5,"Makecoords failed");
                           CleanArgs.cltracer.decDetail(cl_t_id_bak);
                           d=CleanArgs.getDebug();
                       }
                       /* kilepes, nem sikerult ilyesmi? */
                       lastResult=MAKECOORDS_FAILED;
                       return MAKECOORDS_FAILED;
                   }

                   if (d!=null&&d.getWillPrint()) d.println("Atom candidates placed.");

                   /* L: mostani lepesben szolgalo minden fragment
                      atomjait bepakoltuk abba a konformerek listajaba,
                      ahova az atomok is indultak
                   */


                   /* ############################################
                      if ready, sort by energy and select
                      the best in finalstore
                      ############################################
                   */


                   if (CleanArgs.cltracer!=null) {
                       CleanArgs.cltracer.changeTaskID(7);
                       d=CleanArgs.getDebug();
                   }

                   if (d!=null&&d.getWillPrint()) d.printHR();

                   if (d!=null&&d.getWillPrint()) d.printBC("Selection");

                   if (d!=null&&d.getWillPrint()) frag.placeApplet("Current fuse step fragment");




                   /*
                     fragmentconformers
                     F0 F1 .. Fn
                     coordinates - atomok, dimensionok, conf_indexek

                     stepcandidatelist
                     F0 F1 .. Fn  F', F'' ,...F''
                     4x12 in_list
                     12 helyen 3 dim atom

                     
                      triangulate

                     
                      selectalign F', F''

                     
                      addbest2final, mres addbase2final (base zart)

                     
                      optimfirst

                     
                      adjustundo

                     
                      optimfinal

                     F0 F1 .. Fn F'final
                   */


                   /* start: new selection */



                   /* open selection container */

                   Vector selections=new Vector();


                   /* fill with finals */

                   Vector v3 = null;
                   Vector v2 = null;
                   // These vectors carry labels and coordinates for the debug applet only; they
                   // stay null otherwise and are touched only under the same guard.
                   if (d!=null&&d.getWillPrint()) {            v3 = new Vector();            v2 = new Vector();          }

                   // Each final contributes one SelectionTableItem per selection, built from its
                   // 3D coordinate array and flagged with that selection's optimization
                   // requirement.
                   for (int fin=0;fin<fcl.getFinalSize();++fin)
                   {
                       FragmentAtomFinalItem f1=fcl.getFinal(fin);

                       for (int iz=0;iz<f1.getSelections();++iz)
                       {
                           double [][] dab=fcl.getFinalCoordArray3D(f1,iz);
                           SelectionTableItem f3 = new SelectionTableItem(frag,dab);
                           f3.setOptReq(f1.isOptRequired(iz));

                           if (d!=null&&d.getWillPrint()) {
                               v2.add("Final "+fin+" sel "+iz);
                               v3.add(f3.getCoordinates());
                           }

                           selections.add(f3);
                       }
                   }

                   if (d!=null&&d.getWillPrint()) Printouts.place3DApplet( "Finals",  frag.getFragMol().getOriginalMolCopy(), v3, v2);


                   /* remove duplicates */

                   SelectionTableItem.removeDuplicates(selections,d);




                   /* optimize items with danglings */

                   BitSet thisiswhatisoptimized=null;

                   // Only items flagged as needing optimization are changed. Each is nudged apart,
                   // optimized with optimizationLimit, and recorded in the BitSet by its index in
                   // the deduplicated vector.
                   for (int iz=0;iz<selections.size();++iz)
                   {
                       SelectionTableItem s1=(SelectionTableItem)selections.get(iz);
                       if (s1.getOptReq())
                       {
                           if (d!=null&&d.getWillPrint()) d.println("Optimize #"+iz+" limit: "+optimizationLimit);
                           if (d!=null&&d.getWillPrint()) s1.placeApplet("Before opt", d);

                           /* examine coordinates.. ez lehet egy kicsit idioszerubb megoldas is kene legyen..
                              egyenlore: ha 2 atom koozel < 0.001 (azaz 0.03 vol taroljuk egybol
                              akkor eltolunk az elsot..

                              hirtelenjaraatok, de az optimum...
                           */

                           double [][] co=s1.getCoordinates();
                           // Every pair (i0, j0) with j0 < i0 is checked, and when the squared
                           // distance is under 0.001 (about 0.032 apart) the later atom is moved
                           // +0.1 along x. An atom coinciding with several earlier atoms is moved
                           // once for each of them.
                           for (int i0=1;i0<co.length;++i0)
                           {
                               for (int j0=0;j0<i0;++j0)
                               {
                                   if (V.vectLenSquare(co[i0],co[j0]) < 0.001 ) co[i0][0]+=0.1;
                               }
                           }

                           /* optimization: section-wise potential field
                              algorithm
                           */

                           s1.getFragment().optimizeDreiding( s1.getCoordinates(), optimizationLimit );
                           // Called after the coordinates are rewritten and before the second
                           // duplicate removal and the energy sort, which read them.
                           s1.notifyCoordinateChange();
                           if (d!=null&&d.getWillPrint()) s1.placeApplet("After opt", d);
                           // The BitSet is created lazily, so the second duplicate removal runs
                           // only if at least one item was optimized.
                           if (thisiswhatisoptimized==null) thisiswhatisoptimized=new java.util.BitSet();
                           thisiswhatisoptimized.set(iz);
                       }
                   }

                   /* second duplicate remove, if optimized (to reduce energy-sort calculations)
                      only if at least 1 element was optimized
                   */

                   if (thisiswhatisoptimized!=null) SelectionTableItem.removeDuplicates(selections,thisiswhatisoptimized,d);

                   /* sort the selection */


                   SelectionTableItem.removeStereoNoks(selections,d);
                   // Stereo failures are removed first, so the energy sort and the trim below work
                   // only on items that passed.
                   SelectionTableItem.sortByEnergy(selections,d);

                   /* trim to output the best */

                   if (selections.size()>fs.multi) {
                       maxConfCountReached=true;
                       for (int i0=selections.size()-1;i0>=fs.multi;--i0)
                           selections.remove(i0);
                   }

                   // The kept selections are merged back into the store, and updateFcmd then
                   // records this command index in the store.
                   fcl.mergeFinalAtoms(selections,d);

                   /* energia/konformer szamok updatelese */

                   fs.updateFcmd(fcmdindex);              

                   if (d!=null&&d.getWillPrint()) {
                       fs.printOut(d);
                       fs.printInnerCoordinates(d);
                   }
                   
                   if (CleanArgs.cltracer!=null) {
                       CleanArgs.cltracer.decDetail(cl_t_id_bak);
                       d=CleanArgs.getDebug();
                   }

                   
                   if (d!=null&&d.getWillPrint()) {

                       d.println("Confs: <B>"+fcl.conformers+"</B>");
                       d.println("Finals: <B>"+fcl.getFinalSize()+"</B>");
                       // fs.confs[i] is the store's conformer count for the placed atom i after
                       // the merge.
                       d.println("Mergeds: <B>"+fs.confs[i]+"</B>");

                       // The step kind is printed from OP_Flags; values outside 1..5 print
                       // nothing.
                       switch (seq.OP_Flags[fcmdindex]) {
                       case 1: d.println("<B>Chain</B>");
                           break;

                       case 2: d.println("<B>Ring</B>");
                           break;

                       case 3: d.println("<B>Ring close</B>");
                           break;

                       case 4: d.println("<B>Interring BB</B>");
                           break;

                       case 5: d.println("<B>Ringset center</B>");
                           break;
                       }

                       if (cl_t_rict!=0) d.println(""+"RICTs: "+cl_t_rict);
                       if (cl_t_newd!=0) d.println(""+"NEWDs: "+cl_t_newd);
                       if (cl_t_opt!=0) d.println(""+"OPTs: "+cl_t_opt);
                   }


                   if (canceller!=null&&canceller.isCancelled()) {
                       lastResult=MAKECOORDS_CANCELLED;
                       return MAKECOORDS_CANCELLED;
                   }



               }



               // Two-fragment fusing only prints debug output here; the store is not changed by
               // this branch.
               if ( seq.OP_Type[fcmdindex] == -3)
               {
                   /* lezart 2 gyuru osszefuzese
                    */
                   int i=seq.OP1_Ref[fcmdindex];
                   int j=seq.OP2_Ref[fcmdindex];
                   if (d!=null&&d.getWillPrint()) d.incLevel("FUSE step "+fcmdindex+" F "+i+" - F "+j);
                   if (d!=null&&d.getWillPrint()) d.println("NOT IMPLEMENTED.");
                   if (d!=null&&d.getWillPrint()) fs.printInnerCoordinates(d);
                   if (d!=null&&d.getWillPrint()) fs.printOut(d);
                   if (d!=null&&d.getWillPrint()) d.decLevel();
               }
               // The applet label is the placed atom's index for atom-fragment steps, and null
               // otherwise.
               String w1s =null;
               if ( seq.OP_Type[fcmdindex] == -2) {w1s=(""+seq.OP1_Ref[fcmdindex]);}

               if (CleanArgs.cltracer!=null) {
                   CleanArgs.cltracer.changeTaskID(4,fcmdindex);
                   CleanArgs.getDebug();
               }
               // The store applet is written only when the tracer exists, visualization is on and
               // debug printing is active.
               if (CleanArgs.cltracer!=null&&CleanArgs.cltracer.getVisualisationState())
               {
                   if (d!=null&&d.getWillPrint())
                       fs.writeConformersApplet(w1s,"State of fragment store after fuseStep <B>"+fcmdindex+"</B>:");
               }

               // Step duration in milliseconds, measured from the start of this command.
               long etime=System.currentTimeMillis();
               if (d!=null&&d.getWillPrint()) d.println("Last step time: "+(etime-stime));


               if (progress!=null)	progress.set(fcmdindex+1);

           } /* fuse commands */

       if (d!=null&&d.getWillPrint()) {
	   d.printHR();
	   d.println("Fuse sequence processed");
	   fs.printOut(d);
	   fs.printInnerCoordinates(d);
       }

       /* check results */

       if (!preps.ACCEPT_STEREO_NOK) {
           // Unless stereo-NOK results are accepted, every bond is checked in conformer 0 only.
           // The step fails when V.dot of the difference of the two atom coordinates exceeds
           // 4*blen*blen; for example, blen 1.5 gives a threshold of 9.0.
           for (int iz=0;iz<seq.mol.b;++iz) {
               int a=seq.mol.bat[0][iz];
               int b=seq.mol.bat[1][iz];
               double max=seq.mol.blen[iz];
               /* +/- 0.5 tole nem lesz tul rossz.. */
               if (V.dot(V.minus(fs.getCoordinate(0,a),fs.getCoordinate(0,b)))>(max*max*4)) {

                   System.err.println("Metrid (bond) mismatch: "+a+" "+b);

                   if (CleanArgs.cltracer!=null) {
                       CleanArgs.cltracer.reportError(5,"Makecoords failed - bond length error");
                   }

                   lastResult=MAKECOORDS_FAILED;
                   return MAKECOORDS_FAILED;
               }
               
           }            
       }


       /* store results */

       lastCoords=fs.getCoordArray();
       lastEnergy=fs.getEnergyArray();

       /* always copy best conformer to internal molecule class.. */

       for (int i=0;i<mol.a;++i)
       {
           mol.coord[i][0]=fs.coords[0].getV(i,0);
           mol.coord[i][1]=fs.coords[0].getV(i,1);
           mol.coord[i][2]=fs.coords[0].getV(i,2);
       }
       
       lastResult=MAKECOORDS_OK;
       return MAKECOORDS_OK;
   }
     
    /** adds atom2 to atom1 using normal terminology 
        d is the debug printout
        fcmdindex is the index of the fuse command
    */
    private void doAtomAtomFusingStep(FuseCommandSequence seq,
				      FragmentStore store,
				      debugPrintout d,
				      int fcmdindex)
    {
	// Guard: this method accepts only OP_Type -1 commands and throws UnsupportedOperationException
	// for any other type.
	if ( seq.OP_Type[fcmdindex] != -1 )
	    throw new UnsupportedOperationException("Not an atom-atom fuse step");
	
	
	int atom1 = seq.OP1_Ref[fcmdindex];
	int atom2 = seq.OP2_Ref[fcmdindex];
	
	// A negative bond index means no bond is recorded, and the default length 1.5 is used;
	// otherwise the molecule's bond length is taken.
	int bondnum = seq.mol.bonds[atom1][atom2];
	
	double bondlen=1.5;
	
	if (bondnum>=0) bondlen = seq.mol.blen[bondnum]; 
	
	// Both atoms get one conformer of dimension 3 in conformer 0. atom1 goes to the origin and
	// atom2 to (bondlen,0,0); for example, a bond length of 1.54 places atom2 at x = 1.54.
	store.confs[atom1]=1;
	store.confs[atom2]=1;
	store.dims[0][atom1]=3;
	store.dims[0][atom2]=3;
	
	store.updateFcmd(fcmdindex);
	
	store.coords[0].putV(atom1, 0,  0.0 );
	store.coords[0].putV(atom1, 1,  0.0 );
	store.coords[0].putV(atom1, 2,  0.0 );

	store.coords[0].putV(atom2, 0,  bondlen );
	store.coords[0].putV(atom2, 1,  0.0 );
	store.coords[0].putV(atom2, 2,  0.0 );
			
	if (d!=null&&d.getWillPrint()) {
	    d.incLevel("FUSE step "+fcmdindex+" A "+atom1+" - A "+atom2);		
	    d.println("Bond number: "+bondnum);		
	    d.println("Bond length: "+bondlen);
	    d.println("A "+atom1+" - A "+atom2);
	    store.printOut(d);
	    store.printInnerCoordinates(d);
	    d.decLevel();
	}
    }
    
    /** tells if the number of conformers generated
        in the last execution reached the maximal defined value for the builder
        (required to decide whether re-execution with multiplied
        number of maximal conformers is useful)
    */
   public boolean isMaxConfCountReached()  {        return this.maxConfCountReached;      }
    
    /**
     * Per-run limits. OPT_CP_FRAGMULTI_MAX sizes the FragmentStore in makeCoords2_0, and
     * ACCEPT_STEREO_NOK there skips the final bond-length check.
     */
    public static class CleanParams implements Cloneable
    {
      public int OPT_CP_FRAGMULTI_MAX = 50;
      public int OPT_CP_FRAGMULTI_RINGBEFORECLOSE = 50;
      public int OPT_CP_FRAGMULTI_RING = 50;
      public int OPT_CP_FRAGMULTI_CHAIN = 20;
      public boolean ACCEPT_STEREO_NOK=false;
      
      /**
       * Sets all four multiplicity fields to hm, which is how CleanPreferences builds every
       * parameter set.
       */
      public void setAllConfCount(int hm ) 
      {
          this.OPT_CP_FRAGMULTI_CHAIN                 = hm;
          this.OPT_CP_FRAGMULTI_MAX                   = hm;
          this.OPT_CP_FRAGMULTI_RING                  = hm;
          this.OPT_CP_FRAGMULTI_RINGBEFORECLOSE       = hm;
      }
      
      public int getMaxConfCount()          {              return this.OPT_CP_FRAGMULTI_MAX;          }
      
      /**
       * A field-by-field copy via Object.clone; every field is a primitive, so the copy is
       * independent. The catch cannot trigger because the class implements Cloneable.
       */
      @Override
      public Object clone()
      {
          try {
              return super.clone();
          } catch (Exception e) {
              return null;
          }
      }

      public void printout(debugPrintout p)
      {
	  p.printB("CleanParams:");
	  p.println("FRAGMULTI CHAIN: "+OPT_CP_FRAGMULTI_CHAIN);
	  p.println("FRAGMULTI RING: "+OPT_CP_FRAGMULTI_RING);
	  p.println("FRAGMULTI RING before close: "+OPT_CP_FRAGMULTI_RINGBEFORECLOSE);
	  p.println("Accept stereo NOK: "+ACCEPT_STEREO_NOK);
      }
    }
 
    /* Simple class storing prescription for successive CleanParams sets
       if last iteration ended with multiple conformers
    */
    public static class CleanPreferences
    {
        /**
         * Defaults come from CleanArgs; each rerun multiplies the previous limit by
         * conformerMultiplication.
         */
        int initialConformersCount = CleanArgs.OPT_FUSEBUILD_DEFAULT_INIT_CONFCOUNT;
        int conformerMultiplication = 3;
        int maxConfCount = CleanArgs.OPT_FUSEBUILD_DEFAULT_MAX_CONFCOUNT;
        
        /** calculates new parameters to use given the previous ones and 
         * the number of remaining 'initconfcount'
        */
        public CleanParams iterateActualParam( CleanParams previous, int initconfcount )
        {
            // The first call starts from initialConformersCount, raised to at least initconfcount
            // and capped at maxConfCount. Later calls return null once the previous limit reached
            // maxConfCount, otherwise triple it with the same raise and cap. For example, initial
            // 10, max 100 and initconfcount 0 give 10, 30, 90, 100 and then null.
            if (previous == null) {
                    int newcount = this.initialConformersCount;
                    if (newcount<initconfcount) newcount = initconfcount;
                    if (newcount >= this.maxConfCount) newcount = this.maxConfCount;
                    CleanParams answ = new CleanParams();
                    answ.setAllConfCount(newcount);   
                    return answ;
            } else {
                    int actcount = previous.getMaxConfCount();
                    if (actcount >= this.maxConfCount) return null;
                    int newcount = actcount * this.conformerMultiplication;
                    if (newcount<initconfcount) newcount = initconfcount;
                    if (newcount >= this.maxConfCount) newcount = this.maxConfCount;
                    CleanParams answ = new CleanParams();
                    answ.setAllConfCount(newcount);   
                    return answ;
            }
        }       
    }
    
}
