/*
 * Abstract build step that gathers conformers until a filtered pool holds the requested number.
 * fetchCoordinates runs a loop over inherited pool fields. Each round first optimizes unoptimized
 * soft-error conformers and moves the non-duplicate results into the filtered pool, then tries a
 * light build once per call, then a build at the caller's effort. The loop ends when enough
 * conformers exist, when the raw pool is empty, or on cancellation. The result is 3 when
 * cancelled, 2 when the filtered pool ends empty, and 1 otherwise.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.FragmentPool;

public abstract class BuildCommand extends BuildCommandBase {
    int mdcount                  =0;
    int fallbackToOld            =200;
    int falsesBeforeMD           =10;
    int mdcountBeforeFallback    =20;
    boolean requestRebuildProxy=false;
    public boolean canFallFAST=false;
    public boolean fallFastOccured=false;

    int invokeBuildCallCounter=0;

    int invokeBuildCallCounterMD=0;

    /**
     * Set to the effort of the last fetchCoordinates call whose filtered pool ended empty.
     */
    BuildEffort lastFailedEffort=null;

    /**
     * Holds freshly optimized conformers between filterOptimize and the move into the filtered
     * pool; it is created lazily and reused across calls.
     */
    FragmentPool tmpPoolForOptimization=null;

    int tryFastFallback(){
        throw new UnsupportedOperationException("FastFallBack is not supported.");
    }

    public BuildCommand(CleanSettings settings){
        super(settings);
    }

    @Override
    protected int fetchCoordinates(int minConf, boolean simpleRebuildFallback, boolean oneGoalConf, boolean quitIfMD, debugPrintout debug, BuildEffort maxEffort){
        if(CleanArgs.doVerbose()) CleanArgs.verbose("fetchCoordinates()", "expectedConformers="+minConf+" effor="+maxEffort.toString());

        // The pools are built from the command's fragment only when still null, so conformers left
        // from earlier calls carry over into this one.
        if(poolHardError == null) poolHardError = new FragmentPool(getFragment());
        if(poolSoftErrorBeforeOptimization == null) poolSoftErrorBeforeOptimization = new FragmentPool(getFragment());
        if(poolSoftErrorAfterOptimization == null) poolSoftErrorAfterOptimization = new FragmentPool(getFragment());
        if(tmpPoolForOptimization == null) tmpPoolForOptimization = new FragmentPool(getFragment());

        // pass1 starts at 1 and is only ever decremented, so the light build runs at most once per
        // call. The loop condition re-checks the filtered pool size before every round.
        for(int pass1=1; poolFilteredConformers.size()<minConf; ) {
            int missing = minConf-poolFilteredConformers.size(); //recomputed on each pass

            if(CleanArgs.doVerbose()) CleanArgs.verbose("Build loop started, needed="+missing);
            if(isCancelled()){
                if(CleanArgs.doVerbose()) CleanArgs.verbose("Cancelled");
                // Cancellation is checked at the top of each round and returns 3, even if some
                // conformers were already collected.
                return 3;
            }

            // If optimization is allowed and unoptimized conformers are available
            if(maxEffort.isAllowOptimization() && poolSoftErrorBeforeOptimization.size()!=0) {
                if(debug != null){
                    debug.println("Optimization allowed, try (pool size="+poolSoftErrorBeforeOptimization.size()+")");
                    poolSoftErrorBeforeOptimization.printout("Soft error before optimization pool", debug);
                }

                int nc_opt = poolSoftErrorBeforeOptimization.
                filterOptimize(missing,
                    tmpPoolForOptimization, //optimized conformers
                    poolSoftErrorAfterOptimization, // where opt cannot be run
                    poolHardError, //invalid conformers
                    poolStereoError, //filtered out, but valid geometry
                    this.getOptLimit(),
                    cleanSettings
                );

                if(nc_opt != 0){
                    if(debug != null) {
                        debug.println("NewConformers="+nc_opt+", new loop");
                        tmpPoolForOptimization.printout("tmp pool afetr opt", debug);
                    }
                    // Optimized conformers equivalent to ones already filtered, judged by energy
                    // difference and RMSD, are dropped before the move. A new round then re-checks
                    // the count.
                    int removed_equiv = tmpPoolForOptimization.removeDuplicates(this, poolFilteredConformers, this.getDenergyLimit(), getMinRMSD(), cleanSettings);
                    if(CleanArgs.doVerbose()) CleanArgs.verbose("Removed "+removed_equiv+" equivalents from new optimizeds");
                    int added       = tmpPoolForOptimization.moveAllTo(poolFilteredConformers);
                    if(CleanArgs.doVerbose()) CleanArgs.verbose("Added "+added+" new to filtered");
                    continue;
                }
            }

            //BUILD FALLBACK
            if(pass1>0) {
                if(CleanArgs.doVerbose()) CleanArgs.verbose("Try light build (max="+pass1+")");
                //try building light fallback
                --pass1;
                int nc = 0;
                int tmp = 0;
                // Repeats the lightest build while each call grows the filtered pool and the
                // target is still unmet. It stops once enough conformers exist or a call adds
                // nothing.
                while(true){
                    int pb = poolFilteredConformers.size();
                    nc = callInvokeBuild(missing, maxEffort.LIGHTEST, simpleRebuildFallback);
                    tmp = poolFilteredConformers.size();
                    if(CleanArgs.doVerbose()) CleanArgs.verbose("NewConformers="+nc+" filtBef="+pb+" filtAft="+tmp);

                    if(tmp >= minConf) {
                        if(CleanArgs.doVerbose()) CleanArgs.verbose("All conformers generated");
                        break;
                    } else if(tmp > pb){
                        if(CleanArgs.doVerbose()) CleanArgs.verbose("Valid, filtered conformer generated, new loop");
                        continue;
                    } else {
                        if(CleanArgs.doVerbose()) CleanArgs.verbose("No new filtered conformer generated");
                    }

                    break;
                }

                // Only nc from the last inner call is checked. New conformers, or a state of 1
                // from the last build, start another round.
                if(nc != 0){
                    if(debug!= null){
                        debug.println("NewConformers="+nc+", new loop");
                    }
                    continue; // If there is new coordinate
                } else if(getStateLastInvokeBuild() == 1){ // last invoke build succeeded
                    if(CleanArgs.doVerbose()) CleanArgs.verbose("Last invoke build succeed, new loop");
                    continue;
                }
                //If new conformers/dist union are not created
            }

            // The given effort is tried only when it differs from LIGHTEST, since the light level
            // was just attempted.
            if(!maxEffort.equals(maxEffort.LIGHTEST)){
                if(CleanArgs.doVerbose()) CleanArgs.verbose("Try given build: "+maxEffort.toString());
                int nc=callInvokeBuild(missing, maxEffort, simpleRebuildFallback);
                if(nc != 0
                || getStateLastInvokeBuild() == 1
                ){
                    if(debug != null){
                        debug.println("nc="+nc+", s="+getStateLastInvokeBuild()+", new loop");
                    }
                    continue; // If there is new coordinate
                }
            } else {
                if(CleanArgs.doVerbose()) CleanArgs.verbose("Effort==LIGHTEST, do not reinvoke build");
            }
            //If new conformers/dist union are not created


            /*
             * Nothing more to do.
             */
            if(poolRawGeneratedConformers.size() == 0){
                // The loop ends when the raw pool is empty; otherwise another round starts with
                // the light build already used up.
                break;
            }
        }

        // Returns 1 whenever at least one filtered conformer exists, even below minConf. For
        // example, with minConf 5 and three filtered conformers when the loop breaks, the result
        // is 1.
        if(poolFilteredConformers.size()==0){
            if(CleanArgs.doVerbose()) CleanArgs.verbose("Filtered pool size is 0, report failed");
            lastFailedEffort=maxEffort;
            return 2;
        }

        return 1;
    }
}
