package beldetia.util;

public class CLQ {
}
