/*
 * Runs a cached reaction on reactant structures and returns the products as strings. react parses
 * the option string, fetches a CachedReactData for the reaction from ReactDataCache, and parses
 * each reactant. It then calls reactCore, which tags the reactant molecules with their id
 * properties through SynthCodeInfo. reactCore then drains the Reactor either once for the given
 * order or once for every order of the reactants. Both loops poll the current thread's interrupt
 * flag and return what they have gathered when it is set.
 */
package beldetia.jchem.interop.core.reactor;

import beldetia.formats.MolExporter;
import beldetia.jchem.cartridge.servlets.react.cache.ReactDataCache;
import beldetia.jchem.interop.core.InteropUtil;
import beldetia.reaction.ReactionException;
import beldetia.reaction.Reactor;
import beldetia.struc.Molecule;
import beldetia.util.CxOptions;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InteropReactor implements InteropReactorConsts
{
    private static final Logger logger =
        Logger.getLogger(InteropReactor.class.getName());
    
    
    public String[] react(final String reactionString,
        final String[] reactantStrings, final String optionString)
        throws Exception
    {
        CxOptions options = new CxOptions(optionString);
        CachedReactData rData =
            ReactDataCache.getInstance().popReactData(reactionString, options);
        String reactantIdList = 
            (InteropReactOption.REACTANT_IDS.getStringValue(options));
        // Splits the reactantIds option on commas. The ids are written onto reactant molecules by
        // index, so the list must not be longer than the reactant list.
        String[] reactantIds =
            InteropUtil.parseStringList(reactantIdList, ",");

        Molecule[] mols = reactCore(rData, createReactants(reactantStrings),
            reactantIds);
            
        String outFormat = InteropReactOption.OUTFORMAT.getStringValue(options);
        
        if (outFormat == null) {
            outFormat = "smiles";
        }
        
        String[] strArray = new String[mols.length];
        // One stream is reused for every product. Each write is decoded as US-ASCII and the stream
        // is then reset; without the reset, every string would also contain all earlier products.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();        
        MolExporter exporter = new MolExporter(bout, outFormat);
        
        for (int ix = 0; ix < mols.length; ix++) {
            // NOTE: now we do it without any standardization
            exporter.write(mols[ix]);
            strArray[ix] = new String(bout.toByteArray(), "US-ASCII");
            bout.reset();
        }
        
        return strArray;
    }

    private Reactant[] createReactants(String[] reactantStrings)
        throws Exception
    {
        Reactant[] rarr = new Reactant[reactantStrings.length];

        for (int i = 0; i < reactantStrings.length; i++) {
            String string = reactantStrings[i];
            // getBytes() uses the platform default charset here, whereas SimpleReactantProducer
            // encodes as US-ASCII; the parsed Reactant carries a null id.
            rarr[i] = Reactant.createReactant(string.getBytes());
        }
        return rarr;
    }
    
    public Molecule[] reactCore(CachedReactData rData, final Reactant[] reactants,
        final String[] reactantIds) throws Exception
    {
        Molecule[] products = null;
        Molecule[] rtantMols = setReactantIdTags(rData, reactants, reactantIds);

        SynthCodeInfo synthCodeInfo = rData.getSynthCodeInfo();

        if (rData.isPermuteReactants()) {            
            // The permuted path puts each reactant into every position in turn. So one reactant-id
            // property name shared by all reactants is registered on the Reactor, instead of one
            // name per position.
            synthCodeInfo.setComponentIDPropertyNamesUnified(
                rData.getReactor(), rtantMols);
            products = reactPermute(rData, rtantMols);
        }
        else {
            products = reactDefault(rData, rtantMols);            
        }
        return products;
    }

    private Molecule[] setReactantIdTags(CachedReactData rData,
        final Reactant[] reactants, final String[] reactantIds)
        throws Exception
    {
        SynthCodeInfo synthCodeInfo = rData.getSynthCodeInfo();
        Molecule[] mols = new Molecule[reactants.length];
        
        for (int i = 0; i < reactants.length; i++) {
            Reactant reactant = reactants[i];
            Molecule mol = reactant.getMolecule();
            mols[i] = mol;
            
            // Ids carried by the Reactant itself are written first, under the tag for its index.
            // reactantIds from the options are written afterwards, so they win when both use the
            // same index's tag.
            String producedId = reactant.getReactantId();
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("producedId=" + producedId);
            }
            if (producedId != null) {
                String tag = synthCodeInfo.getCreateReactantIdTag(i, mol);
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("tag=" + tag);
                }
                mol.setProperty(tag, producedId);
            }
        }

        if (reactantIds != null) {
            synthCodeInfo.setReactantIdsAsTags(mols, reactantIds);
        }
        return mols;
    }

    private static Molecule[] postProcessProducts(CachedReactData rData, final Molecule[] products)
        throws ReactionException
    {
        // Returns its input unchanged; every batch from both react loops passes through here.
        return products;
    }

    private static Molecule[] reactDefault(CachedReactData rData, 
        final Molecule[] reactants) throws Exception
    {
        List products = new ArrayList();
        Reactor reactor = rData.getReactor();
        // The loop below calls react() repeatedly and stops at the first null, flattening every
        // returned product set into one list.
        reactor.setReactants(reactants);
        
        Molecule[] marr = reactor.react();

        if (logger.isLoggable(Level.FINEST)) {
            debugMolecules(marr, "immediate products");
        }

        // For METHOD_COMBINED_PRODUCTSET, only the first react() result is returned, with no
        // further calls.
        if (rData.getMethod() == METHOD_COMBINED_PRODUCTSET) {
            return postProcessProducts(rData, marr);
        }

        // An interrupt stops the loop between product sets; the products collected so far are
        // still returned.
        while (marr != null && !isInterrupted()) {
            marr = postProcessProducts(rData, marr);

            if (logger.isLoggable(Level.FINEST)) {
                debugMolecules(marr, "post-processed products");
            }

            for (int mix = 0; mix < marr.length; mix++) {
                products.add(marr[mix]);
            }
            
            marr = reactor.react();
            
            if (logger.isLoggable(Level.FINEST)) {
                debugMolecules(marr, "immediate products");
            }
        }
        return (Molecule[]) products.toArray(new Molecule[products.size()]);
    }

    private static Molecule[] reactPermute(CachedReactData rData, 
        final Molecule[] reactants) throws Exception
    {
        // Products from all orders go into a HashSet, so entries equal under Molecule.equals and
        // hashCode are kept once, and the result order is the set's iteration order.
        List reactantList = Arrays.asList(reactants);
        Set products = new HashSet();
        Molecule[] aMutation = new Molecule[reactantList.size()];
        ArrayList permutations = new ArrayList();
        // With n pairwise unequal reactants this builds n! orders; for example, 3 reactants give 6
        // runs of the reactor. An empty reactant list gives no orders and an empty result.
        permute(reactantList, aMutation, permutations);

        Reactor reactor = rData.getReactor();
        
        for (int ix = 0; ix < permutations.size() && !isInterrupted(); ix++) {
            Object[] objArr = (Object[]) permutations.get(ix);
            // permute stores Object[] arrays, which cannot be cast to Molecule[], so each order is
            // copied into a new Molecule array before setReactants.
            aMutation = new Molecule[objArr.length];
            System.arraycopy(objArr, 0, aMutation, 0, objArr.length);

            reactor.setReactants(aMutation);

            if (logger.isLoggable(Level.FINEST)) {
                debugMolecules(aMutation, 
                    "reactants[" + ix + "]");
            }
            
            for (Molecule[] marr = reactor.react(); 
                    marr != null && !isInterrupted(); marr = reactor.react()) {

                if (logger.isLoggable(Level.FINEST)) {
                    debugMolecules(marr, "products[" + ix + "]");
                }
                
                marr = postProcessProducts(rData, marr);

                for (int mix = 0; mix < marr.length; mix++) {
                    products.add(marr[mix]);
                }
            }
        }
        return (Molecule[]) products.toArray(new Molecule[products.size()]);
    }

    /**
     * Logs one FINEST line per molecule, giving its SMILES and its properties joined as
     * name=value; name=value. Null entries print as null, and a null array logs nothing.
     */
    private static void debugMolecules(Molecule[] aMutation, String text)
    {
        if (aMutation == null) {
            return;
        }
        
        for (int i = 0; i < aMutation.length; i++) {
            Molecule molecule = aMutation[i];
            String molAsString = "null";
            if (molecule != null) {
                molAsString = molecule.toFormat("smiles");
            }
            
            StringBuffer properties = new StringBuffer();
            
            if (molecule != null) {
                int propCount  = molecule.getPropertyCount();
                
                for (int ix = 0; ix < propCount; ix++) {
                    if (ix > 0) {
                        properties.append("; ");
                    }
                    String propName = molecule.getPropertyKey(ix);
                    String propValue = molecule.getProperty(propName);
                    properties.append(propName).append("=").append(propValue);
                }
            }

            logger.finest(text + "[" + i + "]: " + molAsString +
            ", properties[" + properties.toString() + "]");
        }
    }

    /**
     * Appends to permutations a fresh copy of aPermutation for every order of currentArray.
     * position is the number of slots already fixed; for example, with 4 slots and 2 elements
     * left, slot 2 is filled next. For [0,1,2] the orders come out as 012, 021, 102, 120, 201,
     * 210. Every element equal to the chosen one is left out of the remainder, and an empty list
     * adds nothing.
     */
    public static void permute(List currentArray, Object[] aPermutation,
        ArrayList permutations)
    {
        int origArrayLen = aPermutation.length;
        int currentArrayLen = currentArray.size();
        int position = origArrayLen - currentArrayLen;
        
        if (currentArrayLen == 1) {
            aPermutation[position] = currentArray.get(0);
            // aPermutation is overwritten by later branches, so a snapshot is stored instead of
            // the shared array.
            Object[] aperm = new Object[origArrayLen];
            System.arraycopy(aPermutation, 0, aperm, 0, origArrayLen);
            permutations.add(aperm);
        }
        else {
            for (int ix = 0; ix < currentArray.size() && !isInterrupted(); ix++) {
                Object currentElement = currentArray.get(ix);
                aPermutation[position] = currentElement;
                List newCurrentArray = new ArrayList();

                Iterator iter = currentArray.iterator();
                while (iter.hasNext()) {
                    Object element = iter.next();
                    if (!element.equals(currentElement)) {
                        newCurrentArray.add(element);
                    }
                }
                if (!isInterrupted()) {
                    permute(newCurrentArray, aPermutation, permutations);
                }
            }
        }
    }

    private static boolean isInterrupted()
    {
        // Thread.isInterrupted reads the flag without clearing it, so every later check in the
        // same run also sees it.
        return Thread.currentThread().isInterrupted();
    }

    /**
     * Prints the 24 orders of 0..3, one bracketed, comma-separated line each, starting with
     * [0,1,2,3].
     */
    public static void main(String[] args)
    {
        int arrayLen = 4;
        ArrayList theElements = new ArrayList();
        for (int ix = 0; ix < arrayLen; ix++) {
            theElements.add(new Integer(ix));
        }
        Object[] aPermutation = new Object[arrayLen];
        
        ArrayList permutations = new ArrayList();
        permute(theElements, aPermutation, permutations);

        for (int ix = 0; ix < permutations.size(); ix++) {
            aPermutation = (Object[]) permutations.get(ix);
            System.out.print("[");
            for (int i = 0; i < aPermutation.length; i++) {
                System.out.print(aPermutation[i]);
                
                if (i < aPermutation.length - 1) {
                    System.out.print(",");                
                }
                else {
                    System.out.println("]");
                }
            }
        }
    }
}
