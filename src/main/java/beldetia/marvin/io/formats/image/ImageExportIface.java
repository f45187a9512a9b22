package beldetia.marvin.io.formats.image;

public interface ImageExportIface {
}
