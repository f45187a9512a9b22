package beldetia.marvin.modelling.build.fafuse;

public class FragmentAtomFinalItem {
}
