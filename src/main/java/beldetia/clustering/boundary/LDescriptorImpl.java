package beldetia.clustering.boundary;

/**
 * A descriptor as a vector of floats (one a fingerprint bit).
 */
class LDescriptorImpl implements LDescriptor {

    private final float[] desc;

    LDescriptorImpl(float[] desc) {
        this.desc = desc;
    }

    float[] getDesc() {
        return desc;
    }
}
