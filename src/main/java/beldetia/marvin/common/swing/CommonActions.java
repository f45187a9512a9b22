package beldetia.marvin.common.swing;

public class CommonActions {
}
