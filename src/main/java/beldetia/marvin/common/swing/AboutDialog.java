package beldetia.marvin.common.swing;

public interface AboutDialog {
}
