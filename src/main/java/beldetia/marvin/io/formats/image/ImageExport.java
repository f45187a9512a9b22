package beldetia.marvin.io.formats.image;

public class ImageExport {
}
