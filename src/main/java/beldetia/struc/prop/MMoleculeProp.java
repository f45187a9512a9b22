package beldetia.struc.prop;

public class MMoleculeProp extends beldetia.struc.MProp {
}
