package beldetia.calculations.training.logp;

/**
 * Creates the trainers of the logP prediction.
 */
public class LogPTrainerFactory {

    private LogPTrainerFactory() {
    }

    /**
     * Creates a logP trainer.
     */
    public static LogPTrainer createLogPTrainer() {
        return new LogPTrainer();
    }
}
