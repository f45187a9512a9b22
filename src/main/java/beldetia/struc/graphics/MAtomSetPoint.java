package beldetia.struc.graphics;

public class MAtomSetPoint extends beldetia.struc.MPoint {
}
