package beldetia.marvin.io.formats.image;

public class JpegExport extends ImageExport {
}
