package beldetia.marvin.swing;

public class DelegatingAction extends MAction {
}
