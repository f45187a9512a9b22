package beldetia.marvin.common.swing;

public class SwingErrorDisplay implements beldetia.marvin.util.ErrorDisplay {
}
