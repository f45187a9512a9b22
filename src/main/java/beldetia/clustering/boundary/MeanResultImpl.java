/*
 * Holds the per-bit mean of a set of packed fingerprints and lazily finds the member closest to
 * that mean.
 */
package beldetia.clustering.boundary;

import beldetia.clustering.util.RandomAccess;

class MeanResultImpl implements LinearDescriptor.MeanResult  {
    RandomAccess<CDescriptor> desc;
    LDescriptor mean;
    CDescriptor meanRepr = null;
    int menReprIndex = 0;
    double d = 0.0;
    LinearDescriptor dd;

    MeanResultImpl(LinearDescriptor dd, RandomAccess<CDescriptor> desc)
    {
        this.desc = desc;
        this.dd = dd;

        // Each position becomes the fraction of descriptors with that bit set; for example, a bit
        // set in 3 of 4 gives 0.75. The array is sized from the first descriptor, and an empty set
        // would leave m null.
        float[] m = null;
        for (int n=0; n<desc.size(); n++){
            int[] fp = ((CDescriptorImpl)desc.get(n)).getDesc();
            if (m==null)
                m = new float [32*fp.length];
            int k=0;
            for (int i=0; i<fp.length; i++)
                for(int j=0; j<32; j++)
                    m[k++] += ( (fp[i] & (1<<31-j) ) == 0) ? 0.0f : 1.0f;
        }
        for (int i=0; i<m.length; i++)
            m[i] = (float) ((double)m[i]/desc.size());
        mean = new LDescriptorImpl(m);
    }
    
    public LDescriptor getMean()
    {
        return mean;
    }

    
    /**
     * Computed once, on the first call from any getter, using dd's packed-versus-linear distance;
     * the strict less-than keeps the earliest of tied members.
     */
    public CDescriptor getMeanRepresentant()
    {
        if (meanRepr == null){
            for (int i=0; i<desc.size(); i++){
                CDescriptor cd = desc.get(i);
                double dist = dd.calcDistance(cd, mean);
                if (meanRepr==null || dist < d){
                    meanRepr = cd;
                    d = dist;
                    menReprIndex = i;
                }
            }
        }
        return meanRepr;
    }

    public double getRepresentantDistance()
    {
        // Called only for its side effect of filling d and menReprIndex.
        getMeanRepresentant();
        return d;
    }

    public int getMeanRepresentantIndex()
    {
        getMeanRepresentant();
        return menReprIndex;
    }



}
