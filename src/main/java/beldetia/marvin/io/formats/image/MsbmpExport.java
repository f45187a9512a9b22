package beldetia.marvin.io.formats.image;

public class MsbmpExport extends ImageExport {
}
