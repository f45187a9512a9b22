package beldetia.calculations.training;

/**
 * Creates the trainers of the custom property predictions.
 */
public class TrainerFactory {

    private TrainerFactory() {
    }

    /**
     * Creates a trainer of an atomic contribution based prediction.
     */
    public static AtomicContributionBasedTrainer createAtomicContributionBasedTrainer() {
        return new AtomicContributionBasedTrainer();
    }
}
