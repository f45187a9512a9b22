package beldetia.struc.prop;

public class MMoleculeStringProp extends beldetia.struc.MProp {
}
