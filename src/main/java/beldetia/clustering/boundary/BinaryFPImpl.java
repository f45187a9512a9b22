/*
 * Computes dissimilarities between packed binary fingerprints and between their unpacked float
 * forms. A packed fingerprint is an int array holding 32 bits per word. The metric comes from the
 * shared factory field f.m. Packed descriptors can be linearized into one float per bit, which is
 * how a packed descriptor is compared with the float mean built by MeanResultImpl. The class also
 * tests bitwise containment and equality and parses descriptors from whitespace-separated decimal
 * words, while subclasses generate the fingerprints themselves.
 */
package beldetia.clustering.boundary;

import beldetia.clustering.util.RandomAccess;
import beldetia.descriptors.FPRetriever;
import beldetia.descriptors.Metrics;
import beldetia.struc.Molecule;

import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

abstract class BinaryFPImpl implements ComparableDescriptor, LinearDescriptor {
    /**
     * Factory whose metric field m is read on every distance call, so changing it affects all
     * descriptors that share this factory.
     */
    BinaryFPFactory f;
    Log log = LogFactory.getLog(BinaryFPImpl.class);

    public BinaryFPImpl(BinaryFPFactory f)
    {
        this.f = f;
    }

    static enum metrics {tanimoto, manhattan, euclid, euclidsqr, commonbits};

    public double calcDistance(CDescriptor m1, CDescriptor m2)
    {
        if (m1==null||m2==null){
            if (log.isErrorEnabled())
                log.error("null descriptor passed, distance NaN");
            return Double.NaN;
        }
        try{
            // The casts and the index loops throw if a descriptor is not a CDescriptorImpl or if
            // fp2 has fewer words than fp1; the catch below turns that into NaN.
            int[] fp1 = ((CDescriptorImpl)m1).getDesc();
            int[] fp2 = ((CDescriptorImpl)m2).getDesc();
            double dis = 0.0;
            switch (f.m){
            // Counts the differing bits, divides by the total bit count and takes the root; for
            // example, 2 words (64 bits) with 16 differing bits give sqrt(16/64) = 0.5.
            case euclid:
                for (int i=0; i<fp1.length; i++)
                    dis += (double) Metrics.calcBitCount(fp1[i] ^ fp2[i]);
                dis /= 32.0*fp1.length;
                dis = Math.sqrt(dis);
                break;
            // Falls through to manhattan, so on packed fingerprints both give the fraction of
            // differing bits.
            case euclidsqr:

            case manhattan:
                for (int i=0; i<fp1.length; i++)
                    dis += (double) Metrics.calcBitCount(fp1[i] ^ fp2[i]);
                dis /= 32.0*fp1.length;
                break;
            case tanimoto:
                dis = Metrics.binaryTanimoto(fp1, fp2);
                break;
            // Fraction of bits not set in both; for example, one word sharing 8 set bits gives (32
            // - 8) / 32 = 0.75.
            case commonbits:
                dis = 0.0;
                for (int i=0; i<fp1.length; i++)
                    dis += 32 - (double) Metrics.calcBitCount(fp1[i] & fp2[i]);
                dis /= 32.0*fp1.length;
                break;
            }
            // A NaN result is logged and reported as 0.0, while an exception yields NaN.
            if (!Double.isNaN(dis))
                return dis;
            if (log.isErrorEnabled())
                log.error("Dissimilarity is NaN. Return 0.0, fingerprints: " + toString(m1) + " and " + toString(m2));
            return 0.0;
        }catch (Exception e){
            if (log.isErrorEnabled())
                log.error("Exception calculating distance, use NaN", e);
            return Double.NaN;
        }
    }

    public double calcDistance(CDescriptor desc1, LDescriptor desc2)
    {
        // Unpacks the packed side so both are float vectors and the float metrics below apply.
        LDescriptor ld = linearize(desc1);
        return calcDistance(ld,desc2);
    }

    /**
     * Unlike the packed version, manhattan and commonbits are summed over all positions without
     * dividing by length, and there is no catch, so a cast failure propagates to the caller.
     */
    public double calcDistance(LDescriptor desc1, LDescriptor desc2)
    {
        float[] fp1 = ((LDescriptorImpl)desc1).getDesc();
        float[] fp2 = ((LDescriptorImpl)desc2).getDesc();
        double dis = 0.0;
        switch (f.m){
        case euclid:
            dis = Metrics.euclidean(fp1, fp2);
            break;
        case euclidsqr:
            dis = Metrics.euclidean(fp1, fp2);
            dis *= dis;
            break;
        case manhattan:
            for (int i=0; i<fp1.length; i++)
                dis += (double) Math.abs(fp1[i] - fp2[i]);
            break;
        case tanimoto:
            dis = Metrics.tanimoto(fp1, fp2);
            break;
        case commonbits:
            // With 0/1 values, 1 - min is 0 only where both bits are set; with mean frequencies it
            // is 1 minus the smaller frequency.
            for (int i=0; i<fp1.length; i++)
                dis += (double) 1.0 - Math.min(fp1[i], fp2[i]);
            break;
        }
        if (!Double.isNaN(dis))
            return dis;
        if (log.isErrorEnabled())
            log.error("Dissimilarity is NaN. Return 0.0");
        return 0.0;
    }

    public LinearDescriptor.MeanResult calcMean(RandomAccess<CDescriptor> desc)
    {
        // Empty input yields null because MeanResultImpl divides by the count and needs a first
        // descriptor to size its array.
        if (desc.size() == 0)
            return null;
        return new MeanResultImpl(this, desc);
    }
    abstract public CDescriptor constructDescriptor(Molecule m);

    public boolean contains(CDescriptor outer, CDescriptor inner)
    {
        int[] fpO = ((CDescriptorImpl)outer).getDesc();
        int[] fpI = ((CDescriptorImpl)inner).getDesc();
        // True when every bit set in inner is also set in outer, word by word; inner needs at
        // least as many words as outer.
        for (int i=0; i<fpO.length; i++){
            if (fpI[i] != (fpO[i] & fpI[i]))
                return false;
        }
        return true;
    }

    public boolean equals(CDescriptor m1, CDescriptor m2)
    {
        int[] fp1 = ((CDescriptorImpl)m1).getDesc();
        int[] fp2 = ((CDescriptorImpl)m2).getDesc();
        // Only the first fp1.length words are compared.
        for (int i=0; i<fp1.length; i++)
            if (fp1[i] != fp2[i])
                return false;
        return true;
    }

    public ComparableDescriptor.Factory getFactory()
    {
        return f;
    }

    public LDescriptor linearize(CDescriptor desc)
    {
        int[] fp = ((CDescriptorImpl)desc).getDesc();
        float[] ret = new float [32*fp.length];
        int pos = 0;
        for (int i=0; i<fp.length; i++)
            for(int j=0; j<32; j++)
                ret[pos++] = ( (fp[i] & (1<<31-j) ) == 0) ? 0.0f : 1.0f;

         return new LDescriptorImpl(ret);
    }


    public CDescriptor parseString(String s)
    {
        try{
            // Splits on tabs and spaces and parses each token as a decimal int; a bad token or a
            // null string is logged and null is returned.
            StringTokenizer st = new StringTokenizer(s, "\t ");
            int l = st.countTokens();
            int[] fp = new int[l];
            for (int i=0; i<fp.length; i++)
                fp[i] = Integer.parseInt(st.nextToken());
            return new CDescriptorImpl(fp);
        }catch (Exception e){
            if (log.isErrorEnabled())
                log.error("Exception constructing descripptor from " + s, e);
            return null;
        }
    }



    public String toHumanReadableString(CDescriptor desc)
    {
        return FPRetriever.toBinaryString(((CDescriptorImpl)desc).getDesc());
    }

    /**
     * Decimal form, used in the NaN log message above.
     */
    public String toString(CDescriptor desc)
    {
        return FPRetriever.toDecimalString(((CDescriptorImpl)desc).getDesc());
    }

}
