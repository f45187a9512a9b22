package beldetia.marvin.alignment;

public interface Updatable {
}
