package beldetia.license;

public interface Licensable {
}
