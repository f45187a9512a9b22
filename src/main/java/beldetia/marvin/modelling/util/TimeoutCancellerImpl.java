package beldetia.marvin.modelling.util;

public class TimeoutCancellerImpl {
}
