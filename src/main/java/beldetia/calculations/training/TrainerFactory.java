package beldetia.calculations.training;

/**
 * Creates trainers of property predictions.
 */
public class TrainerFactory {

    private TrainerFactory() {
    }

    /**
     * Creates a trainer of an atomic contribution based (custom) prediction.
     */
    public static AtomicContributionBasedTrainer createAtomicContributionBasedTrainer() {
        return new AtomicContributionBasedTrainer();
    }
}
