package beldetia.struc.prop;

public class MIntegerProp extends beldetia.struc.MProp {
}
