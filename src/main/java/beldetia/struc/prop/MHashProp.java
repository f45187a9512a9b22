package beldetia.struc.prop;

public class MHashProp extends MCollectionProp {
}
