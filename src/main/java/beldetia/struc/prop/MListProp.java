package beldetia.struc.prop;

public class MListProp extends MCollectionProp {
}
