package beldetia.marvin.modelling.struc;

public class StereoCriteriaList {
}
