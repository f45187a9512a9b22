/*
 * Decides which molecule property names carry reaction, reactant and product ids. The constructor
 * reads reactant tags from the reactantIdTags option, otherwise creating null slots sized by the
 * reactant count. It reads product tags from productIdTag, otherwise using the single name
 * myproductid. InteropReactor fills missing reactant tags while writing ids onto reactants, then
 * hands the tags to the Reactor either per position or as one unified name. The reactant tag array
 * is shared, lazily filled state, so a generated tag is reused for its index.
 */
package beldetia.jchem.interop.core.reactor;

import beldetia.jchem.interop.core.InteropUtil;
import beldetia.reaction.Reactor;
import beldetia.struc.Molecule;
import beldetia.util.CxOptions;

import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SynthCodeInfo
{
    private static Logger logger =
        Logger.getLogger(SynthCodeInfo.class.getName());
    
    private String reactionId;
    private String reactionIdTag;

    private int reactantCount;
    private String[] reactantIdTags;
    private String unifiedReactantIdTag;
    
    private String[] myProductIdTags;
    private String[] productIdTags;

    private Random random = new Random(System.currentTimeMillis());

    public SynthCodeInfo(CxOptions opts, int reactantCount)
    {
        // reactantCount must be set before setReactantIdTags, which sizes the default tag array
        // from it; the check for conflicting reaction-id options runs only after all parsing.
        this.reactantCount = reactantCount;

        reactionId = getReactionId(opts);
        reactionIdTag = getReactionIdTag(opts);

        setReactantIdTags(opts);
        initProductIdTags(opts);

        if (reactionId != null && reactionIdTag != null) {
            throw new IllegalArgumentException("Specify either "
                + InteropReactOption.REACTION_ID.getName() + " or "
                + InteropReactOption.REACTION_ID_TAG.getName()
                + ", not both.");
        }
    }

    private void initProductIdTags(CxOptions opts)
    {
        productIdTags =
            InteropUtil.parseStringList(
            InteropReactOption.PRODUCT_ID_TAG.getStringValue(opts), ",");

        if (myProductIdTags == null) {
            if (productIdTags == null) {
                myProductIdTags = new String[1];
                myProductIdTags[0] = "myproductid";
            }
            else {
                myProductIdTags = new String[productIdTags.length];

                for (int i = 0; i < productIdTags.length; i++) {
                    String productIdTag = productIdTags[i];
                    myProductIdTags[i] = productIdTag;
                }
            }
        }
    }

    public synchronized void setReactantIdTags(CxOptions jcOptions)
    {
        String newReactantIdTagList =
            InteropReactOption.REACTANT_ID_TAGS.getStringValue(jcOptions);
        
        // A missing or empty option keeps any tags already set, or creates reactantCount null
        // slots on the first call. A non-empty list replaces the tags, and its length, not
        // reactantCount, decides how many indexes have slots.
        if (newReactantIdTagList == null || newReactantIdTagList.length() == 0) {
            if (reactantIdTags == null) {
                reactantIdTags = new String[reactantCount];
            }
            return;
        }

        reactantIdTags = InteropUtil.parseStringList(newReactantIdTagList,
            ",");
    }

    public void setReactantIdsAsTags(Molecule[] reactants, String[] reactantIds)
        throws Exception
    {
        // Precondition: reactants and the tag array are at least as long as reactantIds. Each id
        // is written under its index's tag, and the tag is generated first when none is
        // configured.
        if (reactantIds != null) {
            for (int ix = 0; ix < reactantIds.length; ix++) {
                Molecule mol = reactants[ix];
                getCreateReactantIdTag(ix, mol);
                mol.setProperty(reactantIdTags[ix], reactantIds[ix]);
            }
        }
    }

    public String
    getCreateReactantIdTag(int rtantIndex, Molecule reactant)
        throws Exception
    {
        if (reactantIdTags[rtantIndex] != null) {
            return reactantIdTags[rtantIndex];
        }

        // A new tag is built from the current time. On a clash with a property already on this
        // molecule, a random suffix below 100000 is tried; after 1001 such tries an Exception is
        // thrown.
        String myStamp = String.valueOf(System.currentTimeMillis());
        String tag = "__genreactanttagid_" + myStamp;

        String prop = reactant.getProperty(tag);
        int count = 0;

        while (prop != null) {
            if (count++ > 1000) {
                throw new Exception("No free mol property for reactant id tag after " + 
                    "the 1000th trial.");
            }

            tag = "__genreactanttagid_" + myStamp + "_" +
                random.nextInt(100000);
            prop = reactant.getProperty(tag);
        }
        // The tag is cached for this index, so later molecules at the same index reuse it,
        // although it was checked only against this molecule.
        reactantIdTags[rtantIndex] = tag;

        return tag;
    }

    private void unifyReactantIdTags(Molecule[] reactants)
    {
        String tmpIdTag = null;

        // With no tag at index 0, the method returns early and unifiedReactantIdTag keeps its
        // previous value.
        if (reactantIdTags[0] == null) {
            return;
        }
        
        for (int i = 0; i < reactantIdTags.length; i++) {
            String rtantIdTag = reactantIdTags[i];

            if (i == 0) {
                tmpIdTag = rtantIdTag;
            }
            else {
                // Tags equal ignoring case count as one. For example, tags ID and id give the
                // unified tag ID, and the copy below moves reactant 1's value from id to ID.
                if (!tmpIdTag.equalsIgnoreCase(rtantIdTag)) {
                    tmpIdTag = null;
                    break;
                }
            }
        }

        if (tmpIdTag != null) {
            unifiedReactantIdTag = tmpIdTag;
        }

        // Otherwise a name is generated. A clash on the first reactant appends the stamp again,
        // while a clash on a later reactant clears the candidate, so this loop builds a new one
        // with a fresh stamp.
        while (tmpIdTag == null) {
            tmpIdTag = "__genunifiedRtantIdTag";

            String myStamp = (System.currentTimeMillis() + "" +
                random.nextInt(100000));

            for (int i = 0; i < reactants.length; i++) {
                Molecule rtant = reactants[i];

                while (rtant.getProperty(tmpIdTag) != null) {
                    if (i > 0) {
                        tmpIdTag = null;
                        break;
                    }
                    tmpIdTag += myStamp;
                }
            }
        }
        unifiedReactantIdTag = tmpIdTag;
        
        // Copies each reactant's id from its positional tag to the unified tag, so the Reactor can
        // read every reactant's id under one name whatever position the reactant takes. Reactants
        // must not outnumber the tags.
        for (int i = 0; i < reactants.length; i++) {
            Molecule rtant = reactants[i];
            String rtantId = rtant.getProperty(reactantIdTags[i]);
            rtant.setProperty(unifiedReactantIdTag, rtantId);
        }
    }

    public String[] getProductIds(Molecule[] products)
    {
        String[] productIds = new String[products.length];

        for (int i = 0; i < products.length; i++) {
            Molecule product = products[i];
            String productIdTag = myProductIdTags[0];

            // A single product tag applies to every product. With several tags, product i uses tag
            // i; for example, tags a,b give product 0 its id from a and product 1 its id from b.
            if (myProductIdTags.length > 1) {
                productIdTag = myProductIdTags[i];
            }
            productIds[i] = product.getProperty(productIdTag);
            
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("product id '" + productIds[i] + 
                    "' is returned for " + productIdTag);
            }
        }
        return productIds;
    }

    public void setComponentIDPropertyNames(Reactor reactor)
    {
        reactor.setComponentIDPropertyNames(reactantIdTags, myProductIdTags);
    }

    public void setComponentIDPropertyNamesUnified(Reactor reactor, 
        Molecule[] reactants)
    {
        unifyReactantIdTags(reactants);

        if (logger.isLoggable(Level.FINEST)) {
            StringBuffer sb = new StringBuffer();
            
            for (int i = 0; i < myProductIdTags.length; i++) {
                String tag = myProductIdTags[i];
                if (sb.length() > 0) {
                    sb.append(";");
                }
                sb.append(tag);
            }
            logger.finest("Setting " + unifiedReactantIdTag + ", " + 
                sb.toString());
        }
        
        reactor.setComponentIDPropertyNames(new String[]{unifiedReactantIdTag},
            myProductIdTags);
    }

    public synchronized String getReactionId()
    {
        return reactionId;
    }

    public synchronized String getReactionIdTag()
    {
        return reactionIdTag;
    }

    private static String getReactionId(CxOptions options)
    {
        return InteropReactOption.REACTION_ID.getStringValue(options);
    }

    private static String getReactionIdTag(CxOptions options)
    {
        return InteropReactOption.REACTION_ID_TAG.getStringValue(options);
    }

    /**
     * Reads both options on every call. When a tag is configured and mol is non-null, the
     * molecule's property under that tag replaces the fixed id; for example, tag rxid with rxid=R7
     * on the molecule gives R7.
     */
    public static String
    getReactionId(Molecule mol, CxOptions options)
    {
        String reactionId = getReactionId(options);
        String reactionIdTag = getReactionIdTag(options);

        if ((reactionIdTag != null) && (mol != null)) {
            reactionId = mol.getProperty(reactionIdTag);
        }
        return reactionId;
    }
}
