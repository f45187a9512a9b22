package beldetia.struc.prop;

public class MStringProp extends beldetia.struc.MProp {
}
