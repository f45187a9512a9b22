/*
 * Wraps another function-to-minimize and passes most calls straight to it, but each gradient
 * request is also checked against a forward-difference numeric gradient. setVariables records the
 * last variables set through the wrapper, and checkFFVars throws if the base's variables later
 * differ from that record. On a non-finite value or a gradient gap above 0.01, getFunctionGradient
 * prints step-by-step diagnostics to the err stream and may append an annotated clone of the
 * fragment molecule to a file. The analytic gradient is returned either way.
 */
package beldetia.marvin.modelling.debug;

import beldetia.formats.MolExporter;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.Molecule;

import java.io.FileOutputStream;

public class ForceFieldChecker implements GradientOptimization.FunctionToMinimize
{
    /** The given molecule is cloned and written out to report
     * a gradient error in case it happens.
     */
    public ForceFieldChecker(GradientOptimization.FunctionToMinimize base,
        Molecule fragmol,boolean printall,boolean skipnum)
    {
        this.base = base;
        this.fragmol = fragmol;
        this.printAll = printall;
        this.skipNum = skipnum;
        // Kept only to add force-field energy and gradient properties to the dump; it stays null
        // for other function types.
        if(base instanceof ForceField) baseff = (ForceField)base;
    }

    public boolean isCancelled()
    {
        return base.isCancelled();
    }

    public double[] getVariables()
    {
        return base.getVariables();
    }

    public double getFunctionValue(){ return base.getFunctionValue(); }

    private void checkFFVars()
    {
        // Before any setVariables call there is nothing to compare against, so the check passes.
        if(this.lastVarSet==null) return;
        double[] vars = this.base.getVariables();
        if(vars.length != this.lastVarSet.length)
            throw new UnsupportedOperationException("Variable size mismatch");
        for(int i=0; i < vars.length; i++)
        {
            if(vars[i] != this.lastVarSet[i])
                throw new UnsupportedOperationException("Variable mismatch");
        }
    }

    public static double[] getNumericGradient(
        GradientOptimization.FunctionToMinimize base,double eps)
    {
        double[] vars  = base.getVariables();
        double fvalue0 = base.getFunctionValue();
        double[] grad = new double[vars.length];
        fillNumericGradient(base,eps,fvalue0,vars,grad);
        return grad;
    }

    /**
     * Works in place on vars: each element is shifted by eps and then restored, so vars ends as it
     * started. It calls base.setVariables directly, which leaves lastVarSet unchanged; this is
     * consistent only because the values are restored.
     */
    private static void fillNumericGradient(
        GradientOptimization.FunctionToMinimize base,
        double eps,double fvalue,double[] vars,double[] grad)
    {
        for(int i=0; i < grad.length; i++)
        {
            double vari = vars[i];
            vars[i] += eps;
            base.setVariables(vars);
            // Forward difference: with eps 1.0E-5, if the value rises by 2.0E-5, the gradient
            // entry is 2.0.
            grad[i] = (base.getFunctionValue()-fvalue)/eps;
            vars[i] = vari;
            base.setVariables(vars);
            double fvalueCheck = base.getFunctionValue();
            // Exact comparison: restoring the variables must reproduce the original value bit for
            // bit, or the base keeps hidden state.
            if(fvalueCheck != fvalue)
                throw new UnsupportedOperationException(
                    "Energy mismatch. Before: "+fvalue+" after: "+
                        fvalueCheck);
        }
    }

    public double[] getFunctionGradient()
    {
        checkFFVars();
        double[] vars = this.base.getVariables();
        checkFFVars();
        double fvalue = this.base.getFunctionValue();
        checkFFVars();
        // Buffers are allocated on the first call and reused afterwards, so later calls assume the
        // same variable count.
        if(this.varbf==null)
        {
            this.varbf = U.clone(vars);
            this.gradb = new double[vars.length];
        }
        else U.copyTo(varbf,vars);
        double[] agrad = this.base.getFunctionGradient();
        checkFFVars();
        boolean mismatch = false;
        if(!U.isDoubleOK(fvalue)) mismatch = true;
        if(!skipNum)
        {
            // Uses the watched step, stepeps[2] = 1.0E-5.
            fillNumericGradient(this.base,stepeps[stepepsToWatch],fvalue,vars,gradb);
            checkFFVars();
        }

        if(!U.isDoubleOK(fvalue) ||
           !U.isDoubleOK(agrad)  ||
           !U.isDoubleOK(gradb))  mismatch = true;
        else
        {
            // Any single component differing by more than 0.01 counts as a mismatch.
            if(!skipNum && U.maxDiff(agrad,gradb)>0.01)
                mismatch = true;
        }

        if(mismatch) //dump print out
        {
            Molecule mtodump = null;
            // Unless printAll is set, only the first mismatch dumps a molecule; later ones print
            // to the err stream only.
            if(this.fragmol!=null &&
               (printAll || !this.molSaved))
            {
                molSaved = true;
                mtodump = this.fragmol.cloneMolecule();
            }
            double agradabs = V.vectLen(agrad);
            long timestamp = System.currentTimeMillis();
            System.err.println("Gradient error."+
                "\tagabs="+agradabs+"\tf="+fvalue+"\ttimestamp="+timestamp);
            // Recomputes the numeric gradient for every step size so the error can be compared
            // across scales; the watched step is marked with "*".
            for(int i=0; i < stepeps.length; i++)
            {
                fillNumericGradient(this.base,stepeps[i],fvalue,vars,gradb);
                double ngradabs = V.vectLen(gradb);
                double diffabs = V.vectLen(agrad,gradb);
                System.err.println("\t"+
                                   (i==this.stepepsToWatch?"*":" ")+"eps="+stepeps[i]+
                    "\tngabs="+ngradabs+"\tdabs="+diffabs);

                if(mtodump!=null)
                {
                    // Property names carry the step index, so each step size keeps its own set of
                    // values.
                    mtodump.setProperty("CLEAN3D.EPS"+i,""+stepeps[i]);
                    mtodump.setProperty("CLEAN3D.NGRADABS"+i,""+ngradabs);
                    mtodump.setProperty("CLEAN3D.ANGRDDIFFABS"+i,""+diffabs);
                    mtodump.setProperty("CLEAN3D.AGRAD"+i,U.sel(agrad));
                    mtodump.setProperty("CLEAN3D.NGRAD"+i,U.sel(this.gradb));
                    mtodump.setProperty("CLEAN3D.ANGRADDIFF"+i,U.sel(
                        V.minus(agrad,this.gradb)));
                }
            }
            if(mtodump!=null)
            {
                mtodump.setProperty("CLEAN3D.timestamp",""+timestamp);
                mtodump.setProperty("CLEAN3D.AGRADABS",""+agradabs);
                mtodump.setProperty("CLEAN3D.FVALUE",""+fvalue);
                if(this.baseff!=null)
                {
                    mtodump.setProperty("CLEAN3D.ENERGY",""+baseff.getEnergy());
                    mtodump.setProperty("CLEAN3D.FORCEFIELDGRAD",U.sel(baseff.getForceFieldGradient()));
                }
                // The molecule is written with the variables at the time of the check, split into
                // 3D points.
                ConformersDescriptor.writeCoords(
                    mtodump, U.splitTo3D(vars));

                String appendTo = "gradientMismatch.mrvmultiple";
                System.err.println(
                    "Appending molecule to \""+appendTo+"\".");
                try{
                    // Opened in append mode, so dumps from repeated mismatches and runs accumulate
                    // in one file.
                    FileOutputStream stream = new FileOutputStream(appendTo,true);
                    new MolExporter(stream,"mrv").write(mtodump);
                    stream.flush();
                    stream.close();
                }catch(Exception e){ e.printStackTrace(); }
            }
        }
        return agrad;
    }

    public GradientOptimization.FunctionToMinimize getBase(){ return this.base; }

    public boolean setVariables(double[] vars)
    {
        // The first call fixes the expected variable count; later calls with a different length
        // throw.
        if(this.lastVarSet==null) this.lastVarSet = new double[vars.length];
        if(vars.length != this.lastVarSet.length)
            throw new UnsupportedOperationException("Variable size mismatch");
        U.copyTo(this.lastVarSet,vars);
        return base.setVariables(vars);
    }

    public void print(){ base.print(); }
    public void print(String msg){ base.print(msg); }

    private boolean molSaved = false;
    private GradientOptimization.FunctionToMinimize base = null;
    private ForceField baseff = null;
    private Molecule fragmol = null;
    private double[] lastVarSet = null;
    private boolean printAll = false,skipNum = false;
    private double[] varbf = null,gradb = null;
    /** Step sizes used for the numeric gradient. */
    private double[] stepeps = new double[]    
    {
        0.001,1.0E-4,1.0E-5,1.0E-6,1.0E-7,1.0E-8,1.0E-9,1.0E-10,1.0E-11
    };
    /**
     * Index into stepeps used for the routine check.
     */
    private int stepepsToWatch = 2;
}
