package beldetia.marvin.modelling.forcefield;

public class AngleComponent {
}
