/*
 * Build command that makes no geometry of its own. It forwards build requests to a base command
 * and re-reports the base's conformers with the atoms reordered for this command's fragment.
 * reportedConformerCount marks how many base conformers have already been passed on, so each
 * invokeBuild call registers only newer ones. The atom mapping is found once by a 3D substructure
 * search and cached in secondPerm for all later conformers.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.Substructure3DSearch;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.struc.Molecule;

public class BuildCommandProxy extends BuildCommand {
    private BuildCommand baseCommand=null;
    private BuildSequence.Build cmd=null;
    /**
     * Only its length is read here, as a consistency check against secondPerm and the fragment.
     */
    private int[] permTable=null;
    /**
     * Maps each base atom index to a position in this fragment. It is computed on first use and
     * kept for the life of the proxy.
     */
    private int[] secondPerm=null;

    /**
     * Number of base conformers this proxy has already registered as its own.
     */
    int reportedConformerCount=0;

    @Override
    boolean hasDirectBuildChildFailed(){
        return baseCommand.hasDirectFragmentBuildChildFailed_0();
    }

    /**
     * Links the given parent and hangs the base command below this proxy as a subtree.
     */
    public BuildCommandProxy(BuildCommand parent, BuildCommand baseCommand, BuildSequence.ProxyBuild cmd){
        super(baseCommand.cleanSettings);
        this.baseCommand=baseCommand;
        this.cmd=cmd;

        this.permTable=cmd.getAtomperm();
        setParentCommand(parent);
        addSubtree(baseCommand);
        doSkipProxBlenEqCheck();
    }

    @Override
    void initProgressMonitor(){
    }

    @Override
    myMolecule getOrigMol(){
        return baseCommand.getOrigMol();
    }

    @Override
    BuildSequence.Build getCommand(){
        return cmd;
    }

    @Override
    int invokeBuild(int minConf, BuildEffort maxEffort){
        // When verbose output is on, the call is indented and its result state is printed
        // afterwards.
        if(CleanArgs.verboseLevel>0) CleanArgs.verboseInc("Proxy invoked");
        int ret= invokeBuildInternal(minConf, maxEffort);
        if(CleanArgs.verboseLevel>0) CleanArgs.verboseDec("Done:"+getStateString(ret));
        return ret;
    }

    int invokeBuildInternal(int minConf, BuildEffort maxEffort){
        debugPrintout debug=CleanArgs.getDebug();
        if(debug!=null) debug.printB("Proxy invokeBuild()");
        double[][][] oldBaseCoords=baseCommand.getCoordinates();
        int origConformerCount=(oldBaseCoords==null)? 0 : oldBaseCoords.length;

        // The base is asked to build only when it has no unreported conformers. The request is
        // minConf minus (held minus reported), so with 4 held, 4 reported and minConf 2 it asks
        // for 2. Any result other than 1 is passed straight back.
        if(origConformerCount<=reportedConformerCount){
            if(debug!=null) debug.printB("Invoke unerlying build");

            int ret=baseCommand.build(minConf-origConformerCount+reportedConformerCount, maxEffort);
            if(ret!=1) return ret;
        }

        double[][][] baseCoordinates=baseCommand.getCoordinates();
        int basePlaceCount=(baseCoordinates==null)? 0 : baseCoordinates.length;
        // Having still nothing new after building is reported as failure (2).
        if(basePlaceCount<=reportedConformerCount){
            System.err.println("Warning! Inconsystent proxy build command.");
            return 2;
        }

        if(debug!=null) debug.println("Report "+(basePlaceCount-reportedConformerCount)+" cached conformers");

        double[][][] coordinates=new double[basePlaceCount-reportedConformerCount][][];
        double[] energies=new double[basePlaceCount-reportedConformerCount];

        double baseEnergies[]=baseCommand.getEnergies();
        for(int i=0; i<coordinates.length; ++i){
            // The first new conformer's geometry serves as the query that matches the base
            // fragment's original molecule inside this fragment's original molecule.
            if(secondPerm==null){
                if(debug!=null) debug.printBC("Generating second permutation");
                myMolecule m=baseCommand.getFragment().getFragMol();
                Molecule mic=m.getOriginalMolCopy();
                myMolecule currMol=getFragment().getFragMol();
                Molecule origInCurr=currMol.getOriginalMolCopy();

                double copphe[][]=baseCoordinates[reportedConformerCount+i];

                // map the base fragment's atoms onto this fragment using the current geometry
                Substructure3DSearch s3dp=new Substructure3DSearch();
                s3dp.setMolecules(mic, origInCurr);
                s3dp.setQueryCoordinates(copphe);
                s3dp.setIgnoreExactMatching(false);
                s3dp.setIgnoreGeometryConstraints(false);
                if(!s3dp.findFirst()){

                    if(debug!=null){
                        debug.printBC("Remap error");
                        m.place3DApplet("Basemol actual", copphe);
                    }

                    System.err.println("Remap error 1.");
                    // A failed mapping aborts the build with an exception instead of returning a
                    // state code.
                    throw new IndexOutOfBoundsException();
                }

                secondPerm=s3dp.getResult();
                if(debug!=null){
                    debug.printBC("Geometry mapping was succesful.");
                    m.place3DApplet("Basemol actual", copphe);

                    double g[][]=new double[secondPerm.length][];
                    for(int j=0; j<secondPerm.length; ++j)
                        g[j]=(double[])baseCoordinates[reportedConformerCount+i][secondPerm[j]].clone();
                    currMol.place3DApplet("Permutated",g);
                }
            }
            coordinates[i]=new double[permTable.length][];
            // Energies are copied through unchanged, in the same order as the base conformers.
            energies[i]=baseEnergies[reportedConformerCount+i];

            // secondPerm, permTable and the current fragment molecule's a must all agree,
            // otherwise an exception is thrown.
            if(secondPerm.length!=permTable.length || permTable.length!=getFragment().getFragMol().a){
                System.err.println("Consistency error in proxy");
                throw new NullPointerException();
            }
            for(int j=0; j<secondPerm.length; ++j){
                // Base atom j is placed at position secondPerm[j]. The rows are cloned, so the
                // proxy's arrays share no rows with the base command.
                coordinates[i][secondPerm[j]]=(double[])baseCoordinates[reportedConformerCount+i][j].clone();
            }
        }

        registerCoordinates(coordinates);
        registerEnergies(energies);
        // Moving the count up after registering means the next call reports only conformers the
        // base adds later.
        reportedConformerCount=basePlaceCount;

        return 1;
    }
}
