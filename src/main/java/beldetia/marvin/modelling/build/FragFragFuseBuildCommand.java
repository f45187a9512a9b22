package beldetia.marvin.modelling.build;

public class FragFragFuseBuildCommand {
}
