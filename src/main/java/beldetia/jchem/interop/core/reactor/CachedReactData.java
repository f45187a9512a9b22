/*
 * Holds the per-reaction settings that InteropReactor.reactCore reads: the Reactor to run, the
 * SynthCodeInfo that names the id properties, the permute flag that chooses permuted or plain
 * execution, and the method code. The method code decides whether plain execution stops after the
 * first product set. InteropReactor.react obtains an instance from ReactDataCache.popReactData,
 * looked up by the reaction string and options, and passes it straight to reactCore.
 */
package beldetia.jchem.interop.core.reactor;

import beldetia.reaction.Reactor;

/**
 * The data which are needed to do reaction execution with a raw reaction
 * string.
 */
public class CachedReactData implements InteropReactorConsts
{
    private String reaction;
    private Reactor reactor;

    /**
     * One of the METHOD_ codes from InteropReactorConsts; in the shown code, reactDefault is the
     * only reader, and it tests only for METHOD_COMBINED_PRODUCTSET.
     */
    private int method;
    private boolean permuteReactants;
    private SynthCodeInfo synthCodeInfo;
    private boolean ignoreErrors;
    private String key;

    public CachedReactData()
    {
    }

    public Reactor getReactor()
    {
        return reactor;
    }

    public void setReactor(final Reactor reactor)
    {
        this.reactor = reactor;
    }

    public SynthCodeInfo getSynthCodeInfo()
    {
        return synthCodeInfo;
    }

    public void setSynthCodeInfo(final SynthCodeInfo tagInfo)
    {
        this.synthCodeInfo = tagInfo;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(final String key)
    {
        this.key = key;
    }

    public boolean isPermuteReactants()
    {
        return permuteReactants;
    }

    public void setPermuteReactants(final boolean permuteReactants)
    {
        this.permuteReactants = permuteReactants;
    }

    public int getMethod()
    {
        return method;
    }

    public void setMethod(final int method)
    {
        this.method = method;
    }

    public synchronized  boolean isIgnoreErrors()
    {
        return ignoreErrors;
    }

    public synchronized void setIgnoreErrors(final boolean ignoreErrors)
    {
        this.ignoreErrors = ignoreErrors;
    }

    public String getReaction()
    {
        return reaction;
    }

    public void setReaction(final String reaction)
    {
        this.reaction = reaction;
    }
}
