/*
 * Serves one reactant, parsed once from a US-ASCII structure string. nextReactant returns that
 * same Reactant on its first call and null afterwards, until restart clears the served flag;
 * cleanup has nothing to release.
 */
package beldetia.jchem.interop.core.reactor;

import beldetia.jchem.cartridge.servlets.react.tant_producer.ReactantProducer;

public class SimpleReactantProducer implements ReactantProducer
{
    private Reactant reactant;
    private boolean served;

    public SimpleReactantProducer(final String struct)
        throws Exception
    {
        this.reactant = Reactant.createReactant(struct.getBytes("US-ASCII"));
    }

    public Reactant nextReactant() throws Exception
    {
        if (served) {
            return null;
        }
        served = true;
        return reactant;
    }

    public void restart() throws Exception
    {
        served = false;
    }

    public void cleanup()
    {
    }
}
