package beldetia.marvin.io.formats.image;

public class PpmExport extends ImageExport {
}
