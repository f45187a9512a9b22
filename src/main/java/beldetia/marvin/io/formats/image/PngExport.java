package beldetia.marvin.io.formats.image;

public class PngExport extends ImageExport {
}
