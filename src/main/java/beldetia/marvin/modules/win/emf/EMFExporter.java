package beldetia.marvin.modules.win.emf;

public interface EMFExporter {
}
