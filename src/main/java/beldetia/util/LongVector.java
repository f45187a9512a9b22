package beldetia.util;

public class LongVector implements Cloneable, java.io.Serializable {
}
