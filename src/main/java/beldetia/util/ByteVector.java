package beldetia.util;

public class ByteVector implements Cloneable, java.io.Serializable {
}
