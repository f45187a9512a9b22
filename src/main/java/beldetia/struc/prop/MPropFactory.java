package beldetia.struc.prop;

public class MPropFactory {
}
