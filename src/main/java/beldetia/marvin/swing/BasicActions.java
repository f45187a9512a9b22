package beldetia.marvin.swing;

public class BasicActions {
}
