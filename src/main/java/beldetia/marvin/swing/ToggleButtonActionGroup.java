package beldetia.marvin.swing;

public class ToggleButtonActionGroup {
}
