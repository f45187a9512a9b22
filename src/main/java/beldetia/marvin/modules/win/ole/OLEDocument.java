package beldetia.marvin.modules.win.ole;

public interface OLEDocument {
}
