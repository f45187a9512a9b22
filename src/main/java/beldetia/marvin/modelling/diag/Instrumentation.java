/*
 * Collects diagnostic flags raised during a modelling run and writes them onto a molecule as
 * properties. addFlag drops repeats of non-unique flag kinds and keeps the rest in insertion
 * order. storeFlags then turns each kept flag into a property named by its label and numbers
 * repeated labels. Flag defines the label, value and uniqueness, and the nested subclasses are the
 * concrete kinds.
 */
package beldetia.marvin.modelling.diag;

import beldetia.struc.Molecule;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

public class Instrumentation {


    /**
     * Raw Vector of Flag objects, kept in insertion order; that order decides which duplicate
     * label gets which numeric suffix.
     */
    private Vector flags;


    public Instrumentation() {
        flags = new Vector();
    }

    /**
     * A non-unique flag is dropped when a stored flag's class equals its class or is a superclass
     * of it. Unique flags are always appended, so two ExceptionReported flags are both kept.
     */
    public void addFlag(Flag flag) {
        if (!flag.isUnique()) {
            for (int i = 0; i < flags.size(); i++) {
                if (((Flag)(flags.get(i))).getClass().isAssignableFrom(flag.getClass())) {
                    return;
                }
            }
        }

        flags.add(flag);
    }


    public void storeFlags(Molecule m) {
        String[] labels = new String[flags.size()];
        int[] counts = new int[flags.size()];

        for (int i = 0; i < flags.size(); i++) {
            Flag flag = (Flag)(flags.get(i));
            labels[i] = flag.getPropertyLabel();

            // Labels are compared ignoring case, and a repeated label takes the latest earlier
            // match's count plus one. Three flags labelled CLEAN3D.X become CLEAN3D.X, CLEAN3D.X.1
            // and CLEAN3D.X.2, and the first keeps no suffix because its count stays 0.
            for (int j = 0; j < i; j++) {
                if (labels[i].equalsIgnoreCase(labels[j])) {
                    counts[i] = counts[j] + 1;
                }
            }

            String label = labels[i];

            if (counts[i] > 0) {
                label += ("." + counts[i]);
            }

            m.setProperty(label, flag.getValue());
        }
    }


    /**
     * The marker kinds below only override getMessage. Each is stored under CLEAN3D plus its
     * uppercased simple class name with the value set, and addFlag keeps at most one of each
     * class.
     */
    public static class FragmentAnchorInStereoFlag extends Flag {
        public String getMessage() {
            return "Fragment anchor in stereo criteria found";
        }
    }

    public static class MaxBuildCounterReachedFlag extends Flag {
        public String getMessage() {
            return "MaxBuildCounter reached, build failed";
        }
    }


    public static class OptimizerExceptionFlag extends Flag {
        public String getMessage() {
            return "Optimizer exception";
        }
    }


    public static class OptimizedToDefSP3 extends Flag {
        public String getMessage() {
            return "Optimized structure contains deformed SP3 neighborhood situation";
        }
    }


    public static class OptimizedToRC extends Flag {
        public String getMessage() {
            return "Optimized structure has RC situation";
        }
    }


    public static class OABuildCommandFoundFlag extends Flag {
        public String getMessage() {
            return "OA Build situation found in structure";
        }
    }


    public static class StereocheckOnFlawed extends Flag {
        public String getMessage() {
            return "Stereo check on flawed structure";
        }
    }


    public static class OptimizerNotConvergedFlag extends Flag {
        public String getMessage() {
            return "Optimizer not converged";
        }
    }


    public static class FallbackToFastCleanFlag extends Flag {
        public String getMessage() {
            return "Fallback to S{FAST} occured";
        }
    }


    public static class FallbackToFuseBuild extends Flag {
        public String getMessage() {
            return "Fallback to direct fragment build occured";
        }
    }


    public static class OptimizationFlawedFlag extends Flag {
        public String getMessage() {
            return "Optimization resulted in flawed structure";
        }
    }


    public static class OptimizationCorruptedFlag extends Flag {
        public String getMessage() {
            return "Optimization on steric OK structure resulted in steric error";
        }
    }


    public static class ExceptionReported extends Flag {
        String msg;


        public ExceptionReported(Exception e) {
            // Stores the exception message followed by its full printed stack trace; this text
            // serves both as the message suffix and as the stored property value.
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            msg = e.getMessage() + " " + sw.toString();
        }


        public boolean isUnique() {
            return true;
        }


        public String getMessage() {
            return "Exception reported: " + msg;
        }


        public String getValue() {
            return msg;
        }

    }


    public static abstract class Flag {

        public abstract String getMessage();


        public String getPropertyLabel() {
            String name = getClass().getName();
            // Takes the text after the last package dot or nested-class dollar sign, so
            // Instrumentation$OptimizerExceptionFlag yields CLEAN3D.OPTIMIZEREXCEPTIONFLAG. When
            // there is no separator, or at most one character follows it, the full name is
            // uppercased instead.
            int i = Math.max(name.lastIndexOf('.'), name.lastIndexOf('$'));
            String simple = (i < 0 || (i+1) >= name.length() - 1) ? name : name.substring(i+1);
            return "CLEAN3D." + simple.toUpperCase();
        }


        public boolean isUnique() {
            return false;
        }


        public String getValue() {
            return "set";
        }

    }


    /**
     * Flag with a label and value chosen by the caller. It is unique, so every instance is kept,
     * and storeFlags numbers equal labels apart.
     */
    public static class PlainFlag extends Flag {
        String label;
        String value;


        public PlainFlag(String label, String value) {
            this.label = label;
            this.value = value;
        }


        public String getMessage() {
            return "universal flag";
        }


        public String getPropertyLabel() {
            return label;
        }


        public boolean isUnique() {
            return true;
        }


        public String getValue() {
            return value;
        }

    }
}
