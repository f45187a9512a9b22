package beldetia.marvin.common;

public interface MDocPasteListener {
}
