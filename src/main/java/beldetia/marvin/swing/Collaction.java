package beldetia.marvin.swing;

public class Collaction {
}
