package beldetia.clustering.boundary;

/**
 * A binary fingerprint descriptor, 32 bits in each integer.
 */
class CDescriptorImpl implements CDescriptor {

    private final int[] desc;

    CDescriptorImpl(int[] desc) {
        this.desc = desc;
    }

    int[] getDesc() {
        return desc;
    }
}
