package beldetia.marvin.util;

public interface PrintControl {
}
