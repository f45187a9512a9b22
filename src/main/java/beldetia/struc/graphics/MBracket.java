package beldetia.struc.graphics;

public class MBracket extends MPolyline {
}
