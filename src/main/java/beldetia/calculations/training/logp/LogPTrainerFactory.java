/*
 * Supplies logP trainers through a static method; each call returns a new trainer.
 */
package beldetia.calculations.training.logp;

/**
 * Creates logP trainers.
 */
public class LogPTrainerFactory {

    private LogPTrainerFactory() {
    }

    public static LogPTrainer createLogPTrainer() {
        return new LogPTrainer();
    }
}
